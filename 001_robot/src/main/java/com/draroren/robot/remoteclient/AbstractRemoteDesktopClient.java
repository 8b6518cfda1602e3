package com.draroren.robot.remoteclient;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.plugin.DependencyMissingException;
import com.draroren.robot.plugin.PluginManager;
import com.draroren.robot.util.Utils;

import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the desktop clients: the listeners and the events, the last mouse event sent, and the
 * defaults of the optional members.
 */
public abstract class AbstractRemoteDesktopClient implements RemoteDesktopClient {

    /** Whether errors are printed to the console rather than shown in dialogs. */
    private boolean consoleMode;

    /**
     * A copy-on-write list lets fireRemoteServerEvent run while a listener adds or removes
     * listeners during delivery. The loop sees the list as it was when delivery began, and no
     * ConcurrentModificationException is thrown.
     */
    private final List<RemoteDesktopServerListener> listeners = new CopyOnWriteArrayList<RemoteDesktopServerListener>();

    /**
     * Volatile because it may be written and read on different threads; a reader always sees the
     * latest sent mouse event.
     */
    private volatile MouseEvent lastMouseEvent;

    @Override
    public void addServerListener(RemoteDesktopServerListener listener) {
        // Null is ignored, and so is a listener already present. A listener added twice still gets
        // each event once, and one remove takes it out.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeServerListener(RemoteDesktopServerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Delivers an event to the listeners of this client.
     * @param evt the event.
     */
    protected void fireRemoteServerEvent(RemoteDesktopServerEvent evt) {
        // A listener that throws ends the delivery, so the listeners after it miss that event.
        for (RemoteDesktopServerListener l : listeners) {
            l.serverMessageReceived(evt);
        }
    }

    /**
     * Tells about an input event sent to the desktop; a sent mouse event becomes the
     * {@link #getLastMouseEvent() last mouse event}.
     * @param evt the event.
     */
    protected void fireRemoteClientEvent(RemoteDesktopClientEvent evt) {
        // Pre-events are skipped, so this only ever holds a mouse event that was actually sent.
        // Key events never change it.
        if (!evt.isPreEvent() && evt.getInputEvent() instanceof MouseEvent) {
            lastMouseEvent = (MouseEvent) evt.getInputEvent();
        }
    }

    @Override
    public MouseEvent getLastMouseEvent() {
        return lastMouseEvent;
    }

    /**
     * Returns a copy of {@link #getImage()}; the image is always up to date, so refresh is not
     * used.
     */
    @Override
    public BufferedImage getImageCopy(boolean refresh) {
        Image img = getImage();
        if (img == null) {
            return null;
        }
        // The copy is always TYPE_INT_RGB whatever the source type, so any alpha is dropped.
        // Drawing into a new image keeps the copy apart from later changes to the desktop image.
        BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(img, 0, 0, null);
        return copy;
    }

    /**
     * Returns true: desktop updates are told through events.
     */
    @Override
    public boolean shouldWaitForImageEvent() {
        return true;
    }

    /**
     * Returns false: nothing must be disposed of by the GUI.
     */
    @Override
    public boolean requiresGUIDisposal() {
        return false;
    }

    /**
     * Returns the connect string as a URI.
     */
    @Override
    public URI getExtendedConnectString() {
        // A null or unparsable connect string gives null rather than an exception.
        try {
            String s = getConnectString();
            return s == null ? null : new URI(s);
        } catch (URISyntaxException ex) {
            return null;
        }
    }

    /**
     * Returns null: the user's drag setting applies.
     * @return null.
     */
    public Integer getMaximumDragDistance() {
        return null;
    }

    /**
     * Returns null: the user's drag setting applies.
     * @return null.
     */
    public Integer getDragDelayMs() {
        return null;
    }

    /**
     * Returns null: the user's setting applies.
     * @return null.
     */
    public Boolean isSmoothMouseMoveEnabled() {
        return null;
    }

    /**
     * Returns null: the user's setting applies.
     * @return null.
     */
    public Integer getMaximumMoveDistance() {
        return null;
    }

    /**
     * Returns null: the user's setting applies.
     * @return null.
     */
    public Integer getMoveDelayMs() {
        return null;
    }

    /**
     * Returns null: the user's setting applies.
     * @return null.
     */
    public Boolean isMouseMoveRecordingEnabled() {
        return null;
    }

    /**
     * Does nothing: typing needs no preparation.
     * @param b true while typing.
     */
    public void setTextBeingTyped(boolean b) {
    }

    @Override
    public String getVendorName() {
        return ApplicationSupport.APPLICATION_NAME;
    }

    @Override
    public String getSupportContact() {
        return ApplicationSupport.APPLICATION_SUPPORT_CONTACT;
    }

    @Override
    public int[] getVersion() {
        return Utils.getVersion();
    }

    @Override
    public Class getImplementedInterface() {
        return RemoteDesktopClient.class;
    }

    @Override
    public boolean requiresRestart() {
        return false;
    }

    @Override
    public String getVendorHomePage() {
        return ApplicationSupport.APPLICATION_HOME_PAGE;
    }

    @Override
    public Date getDate() {
        return Utils.getReleaseDate();
    }

    @Override
    public int[] getLowestSupportedVersion() {
        return new int[] {3, 0};
    }

    @Override
    public String getMessageBeforeInstall() {
        return null;
    }

    @Override
    public String getMessageAfterInstall() {
        return null;
    }

    @Override
    public void checkDependencies(PluginManager manager) throws DependencyMissingException {
    }

    @Override
    public boolean isConsoleMode() {
        return consoleMode;
    }

    @Override
    public void setConsoleMode(boolean consoleMode) {
        this.consoleMode = consoleMode;
    }
}
