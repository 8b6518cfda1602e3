/*
 * Renders a schedule's diagram to an image, reading the schedule from an XML string or else from a
 * file. createWorkitemImage parses the schedule, lets SchedulerDiagram lay it out, then paints it
 * into an image of the diagram's size; createWorkitemImageAsBase64 turns that image into Base64
 * PNG text.
 */
package com.draroren.robot.rap.schedule;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class WorkitemFacade {

    public static String createWorkitemImageAsBase64(String xml, File workitemFile) throws Exception {
        BufferedImage bi = createWorkitemImage(xml, workitemFile);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", output);
        return Base64.getEncoder().encodeToString(output.toByteArray());
    }

    public static Schedule getSchedule(File f) throws IOException, ParserConfigurationException, SAXException {
        Schedule s = new Schedule();
        s.read(f);
        return s;
    }

    public static BufferedImage createWorkitemImage(String xml, File workitemFile) throws Exception {
        Schedule s = new Schedule();
        // A non-null XML string wins over the file.
        if (xml != null) {
            s.read(xml);
        } else {
            s.read(workitemFile);
        }
        // Set even after parsing the string, so unnamed test suites can take their display name
        // from this file.
        s.setFile(workitemFile);
        SchedulerDiagram d = SchedulerDiagram.prepareDiagram(s, null, 100, 40);
        d.setSchedule(s);
        // Read only after prepareDiagram, which sets the size the image needs.
        int w = d.getWidth();
        int h = d.getHeight();
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        d.paint(g);
        g.dispose();
        return bi;
    }



}
