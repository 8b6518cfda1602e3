package com.draroren.robot.gui.imgrecords;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptManagerImpl;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;
import com.draroren.robot.scripting.commands.impl.CompareToCommand;
import com.draroren.robot.scripting.interpret.tpr.TprTestScriptInterpret;
import com.draroren.robot.scripting.TokenParserImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A failed comparison is reported as script event 27 with the command in the context, and
 * the Image Doctor record of it (the screen shot with its .properties) names the command, line,
 * script and templates.
 */
class ImageDoctorRecordTest {

    @TempDir
    File dir;

    @Test
    void failedComparisonIsReportedAndRecorded() throws Exception {
        File script = new File(dir, "s.tpr");
        Files.write(script.toPath(), "Log \"a\"\nCompareto img/a.png method=search2\n".getBytes("UTF-8"));
        new File(dir, "img").mkdirs();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "img/a.png"));
        TprTestScriptInterpret ti = new TprTestScriptInterpret();
        ti.setURI(script.toURI(), true);
        ScriptManagerImpl sm = new ScriptManagerImpl(true);
        ScriptingContext ctx = sm.createDefaultContext(ti);
        // With the script folder as template dir, img/a.png resolves to the image written above.
        ctx.setTemplateDir(dir);
        ctx.put(ScriptingContext.CONTEXT_CURRENT_ELEMENT, ti.getDocument().getDefaultRootElement().getElement(1));
        List<ScriptEvent> events = new ArrayList<>();
        sm.addScriptListener(events::add);
        Map<String, Object> values = new HashMap<>();
        values.put("method", "search2");
        List<Object> args = new ArrayList<>(Arrays.asList("img/a.png", "method"));
        // Fires script event 27 with an int array as its custom object. The bare "method" argument
        // takes its value from the map.
        CompareToCommand.reportFailure("compareto", args, values, ctx, false);
        assertEquals(27, events.get(0).getType());
        assertTrue(events.get(0).getCustomObject() instanceof int[]);
        // The command is spelled as in the script line, not as the lower-case name passed.
        assertEquals("<b>Compareto</b> img/a.png method=search2", ScriptUtils.getCommandHTML(ctx));

        File png = new File(dir, "imgdoctor/screen1.png");
        png.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // save() writes screen1.properties next to the PNG, with the same base name.
        ImageRecordBean.create(ctx, png, 27).save();
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "imgdoctor/screen1.properties"))) {
            p.load(in);
        }
        assertEquals("Compareto img/a.png method=search2", p.getProperty("command"));
        assertEquals("2", p.getProperty("line"));
        // The script path is relative to the imgdoctor folder.
        assertEquals(".." + File.separator + "s.tpr", p.getProperty("script"));
        assertEquals("img/a.png", p.getProperty("templates"));
        assertEquals("27", p.getProperty("failureType"));

        List<String> a = new ArrayList<>();
        // parse fills a with the arguments, the command name first. toLinkedMap and getCommand
        // must give back the same text.
        Map<String, String> v = TokenParserImpl.getParser().parse("Waitfor match template=x.png", a);
        LinkedHashMap<String, Object> m = AbstractCommandHandler.toLinkedMap(a.get(0), a, v);
        assertEquals("Waitfor match template=x.png", ScriptUtils.getCommand(m));
    }
}
