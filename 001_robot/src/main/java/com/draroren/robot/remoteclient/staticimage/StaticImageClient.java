package com.draroren.robot.remoteclient.staticimage;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.remoteclient.AbstractRemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopServerEvent;
import com.draroren.robot.remoteclient.rfb.PasswordRequiredException;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The static image client: a desktop that is an image file ("file://" followed by the file
 * path), e.g. a screenshot to build or check templates against. It takes no input.
 */
public class StaticImageClient extends AbstractRemoteDesktopClient {

    /**
     * Set by setLoginParams; connect needs it to be non-null.
     */
    private File file;
    /**
     * Non-null exactly while connected. It is volatile so other threads see connect and close; the
     * getters read it once into a local so a close in between can't turn it null under them.
     */
    private volatile BufferedImage image;

    /**
     * Loads the image file.
     * @return null, there is no connection thread.
     * @throws IOException if the file can't be read or is not an image.
     */
    @Override
    public Thread connect() throws Exception, PasswordRequiredException {
        // No file means setLoginParams was not called with a "URI" parameter.
        if (file == null) {
            throw new IllegalStateException("No image file to open.");
        }
        // This event is fired before the file is checked, so listeners get it even when the file
        // is missing.
        fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 101));
        if (!file.isFile()) {
            throw new FileNotFoundException("The image file " + file.getAbsolutePath() + " does not exist.");
        }
        // ImageIO.read returns null when no installed reader handles the format rather than
        // throwing.
        BufferedImage img = ImageIO.read(file);
        if (img == null) {
            throw new IOException("The file " + file.getAbsolutePath() + " is not an image in a supported format.");
        }
        // The image is redrawn into TYPE_INT_RGB so the desktop has one pixel type whatever the
        // file holds. Any transparency is lost and transparent areas come out black.
        BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.getGraphics().drawImage(img, 0, 0, null);
        // The field is set only after the copy is complete, so isConnected never turns true with a
        // half-drawn image.
        image = rgb;
        fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 102));
        // One update covering the whole image, e.g. (0, 0, 800, 600) for an 800x600 file.
        fireRemoteServerEvent(new RemoteDesktopServerEvent(this, new Rectangle(rgb.getWidth(), rgb.getHeight()), true));
        return null;
    }

    @Override
    public Thread close() throws IOException {
        // Events fire only when connected, so a second close does nothing.
        if (image != null) {
            fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 104));
            image = null;
            fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 105));
        }
        return null;
    }

    @Override
    public boolean isConnected() {
        return image != null;
    }

    @Override
    public boolean isConnecting() {
        return false;
    }

    /**
     * Sets the image file from the "URI" parameter ("file://" followed by the path).
     */
    @Override
    public void setLoginParams(Map<String, Object> params) {
        if (params.containsKey("URI")) {
            Object o = params.get("URI");
            if (o instanceof File) {
                file = (File) o;
            } else {
                String s = String.valueOf(o);
                if (s.regionMatches(true, 0, "file://", 0, 7)) {
                    s = s.substring(7);
                }
                file = new File(s);
            }
        }
    }

    @Override
    public boolean hasSufficientConnectInfo() {
        return file != null;
    }

    @Override
    public List<Preference> getLoginParamsSpecification() {
        List<Preference> l = new ArrayList<Preference>();
        Preference p = new Preference("URI", 8, "Image file", null);
        p.setRemoveProtocol(true);
        l.add(p);
        return l;
    }

    /**
     * Returns "file://" followed by the image file path.
     */
    @Override
    public String getConnectString() {
        // Gives back a string that setLoginParams turns into the same file.
        return file == null ? null : "file://" + file.getPath();
    }

    /**
     * Returns false: the image never changes, so no update comes.
     */
    @Override
    public boolean shouldWaitForImageEvent() {
        return false;
    }

    /**
     * Does nothing: an image has no clipboard.
     */
    @Override
    public void sendClientCutText(String text) throws IOException {
    }

    @Override
    public Image getImage() {
        return image;
    }

    @Override
    public int getDesktopWidth() {
        BufferedImage img = image;
        return img == null ? 0 : img.getWidth();
    }

    @Override
    public int getDesktopHeight() {
        BufferedImage img = image;
        return img == null ? 0 : img.getHeight();
    }

    @Override
    public String getDesktopName() {
        return file == null ? null : file.getName();
    }

    @Override
    public boolean isLocalDisplay() {
        return false;
    }

    @Override
    public String getProtocol() {
        return "FILE";
    }

    @Override
    public String getHost() {
        return file == null ? null : file.getPath();
    }

    @Override
    public int getPort() {
        // -1 as there is no port.
        return -1;
    }

    @Override
    public int getDefaultPort() {
        return -1;
    }

    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public String getUser() {
        return null;
    }

    @Override
    public String getCode() {
        return getProtocol();
    }

    @Override
    public String getDisplayName() {
        return "Static Image";
    }

    @Override
    public String getDescription() {
        return "Shows an image file as the desktop.";
    }

    @Override
    public String getUniqueId() {
        return ApplicationSupport.APPLICATION_NAME + "_native_static_image_client";
    }
}
