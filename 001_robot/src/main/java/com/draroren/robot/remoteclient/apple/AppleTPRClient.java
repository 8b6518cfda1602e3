package com.draroren.robot.remoteclient.apple;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.preferences.ConfigurationChangeEvent;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClientEvent;
import com.draroren.robot.remoteclient.RemoteDesktopServerEvent;
import com.draroren.robot.remoteclient.capabilities.IOConfigurationCapable;
import com.draroren.robot.remoteclient.capabilities.MultiPointerTransferCapable;
import com.draroren.robot.remoteclient.rfb.RfbClientImpl;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.KeyStroke;

class AppleTPRClient extends RfbClientImpl implements 
        TPRProtocolConstants, IOConfigurationCapable, MultiPointerTransferCapable {

    /**  The session type - true for RFB, false for pure TPR. The default one is RFB. **/
    protected boolean actAsRFB = true;
    
    /** The current orientation of the remote desktop. **/
    protected ScreenOrientation orientation = ScreenOrientation.OrientationPortrait;

    /** The current retina factor of the screen. **/
    protected int retinaFactor = 100;

    private Component evtSource;
    
    // Options in the library SetMirror command
    protected static final int MATCH_MODE_EXACT = 0;    
    protected static final int MATCH_MODE_CONTAINS = 1;    
    protected static final int MATCH_MODE_REGEXP = 2;    
    
    /** 
     * The version of the library on the iOS device multiplied by 100, eg. 104 stands for 1.4. 
     * A value of -1 means that the server didn't report any.
     */
    private int libVersion = 0;
    
    /**
     * A flag whether the coordinates need to be adjusted on retina devices, or not.
     */
    protected boolean isCoordinateConversionRequired = true;
    
    protected String libBuildDate = null;
    
    /**
     * Starts the standard session for an RFB server. Otherwise the handshake is performed
     * over the TPR protocol of the T-Plan library on iOS.
     */
    @Override
    protected Thread startSession(String serverVersion) throws Exception {
        // Any server greeting not starting with "RFB" is handled as a TPR session.
        if (serverVersion.startsWith("RFB"))
            return super.startSession(serverVersion);

        rfbThread = null;
        actAsRFB = false;
        
        // Plain T-Plan Library implementation communication
        String protocol = UserConfiguration.getInstance().getString("apple.protocolVersion");
        if (protocol == null)
            protocol = "TPR 006.000\n";

        // Format: we have the mandatory "TPR 006.000\n" text.
        int clientMajorVersion = Integer.parseInt(protocol.substring(4, 7));
        // The protocol string must keep the fixed-width "TPR MMM.mmm" layout; a configured value
        // of another shape makes substring or parseInt throw before anything is sent.
        int clientMinorVersion = Integer.parseInt(protocol.substring(8, 11));
        
        // Announce that the client supports TPR protocol
        synchronized (outStream) {
            outStream.write(protocol.getBytes());
        }
    
        if (canLog(1))
                System.out.println("C2S/ProtocolVersion: Client requested communication in TPR version "+clientMajorVersion+"."+clientMinorVersion);

        // Read the screen size, model etc.
        readServerInit();
        
        // Cleared before the reader thread starts and before the connected events are fired.
        connecting = false;

        // Default response if everything went fine...        
        if (socket != null && socket.isConnected()) {
            if (fireConnectedEvent) {
                // Fired only when fireConnectedEvent is set: first the connection notice, then an
                // event covering the full screen rectangle.
                fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 102));
                fireRemoteServerEvent(new RemoteDesktopServerEvent(this, new Rectangle(screenSize)));
            }
                
            // simply run the rfb thread to start handling incoming events
            Thread t = new Thread(this, desktopName + " connection");
            t.start();
            rfbThread = t;
            return rfbThread;
        }
        // Reached when the socket was dropped or never connected while the server init was read.
        throw new IOException("Failed to connect!");
    }

    private void readServerInit() throws IOException {        
        // Resets the values that older protocol versions do not send, so nothing is kept from a
        // previous connection.
        libBuildDate = null;
        libVersion = -1;
        isCoordinateConversionRequired = true;
        int w = inStream.readUnsignedShort();
        int h = inStream.readUnsignedShort();
        screenSize = new Dimension(w, h);
        
        // Retina factor
        int retinaFactor = inStream.readUnsignedShort();
        this.retinaFactor = retinaFactor;
        
        // Get the device name
        desktopName = null;
        int len = inStream.readUnsignedShort();
        if (len > 0) {
            byte[] buf = new byte[len];
            inStream.readFully(buf);
            desktopName = new String(buf);
            
            // Validate the screen size and retina against the device table 
            // as they may have been reported wrong by the plugin.
            int r[] = IOSDeviceTable.getScreenSizeAndRetina(desktopName);
            // Table values replace the reported ones when any of width, height or retina differ;
            // r[0], r[1] and r[2] are width, height and retina factor. The log below still prints
            // the reported retina factor held in the local variable.
            if (r != null && (screenSize.width != r[0] || screenSize.height != r[1] || retinaFactor != r[2])) {
                if (canLog(1))
                    System.out.println("S2C/ServerInit: Screen size and retina of "
                    + w + "x" + h + "/" + retinaFactor + " is different from "
                    + "table ones of " + r[0] + "x" + r[1] + "/" + r[2]
                    + " for " + desktopName);
                screenSize.width = r[0];
                screenSize.height = r[1];
                this.retinaFactor = r[2];
            }
        }
        else
            desktopName = "Unknown device";
        
        // Get the OS version
        len = inStream.readUnsignedShort();
        if (len > 0) {
            byte[] buf = new byte[len];
            inStream.readFully(buf);
            // desktopName is never null here, since the device name branch sets a fallback, so the
            // version is always appended.
            desktopName = desktopName == null ? new String(buf) :
                desktopName + " with iOS v"+ new String(buf);
        }
        
        // Robot library on iOS version, sent since TPR 4
        int libVersion = -1;
        // The version-dependent tail is read only when the protocol is new enough. Reading it from
        // an older server would consume bytes of the next message.
        if (majorVersion > 3) {
            libVersion = inStream.readUnsignedShort();
        }        
        this.libVersion = libVersion;

        // Since TPR 5 the library build date and the coordinate conversion 
        // flag follow
        if (majorVersion > 4) {
            // Six characters, printed in the log as three two-digit groups with "20" before the
            // last one.
            byte[] buf = new byte[6];
            inStream.readFully(buf);        
            libBuildDate = new String(buf);        
            
            int flag = inStream.readUnsignedShort();
            // A zero flag from the server means coordinates do need conversion.
            isCoordinateConversionRequired = (flag == 0);
        }
        
        // Follow Vnc viewer and log the desktop name
        if (canLog(1)) {
            String msg = "S2C/ServerInit: Connected to '"+desktopName+"' ("+
                    screenSize.width+"x"+screenSize.height+", retina factor="+retinaFactor
                    +", cconv="+isCoordinateConversionRequired+")";
            if (libVersion > 0) {
                int major = libVersion / 100;
                int minor = libVersion %100;
                msg += "\nS2C/ServerInit: The server is built on T-Plan Library version "+major+"."+minor;
                if (libBuildDate != null) {
                    try {
                        msg += " from "+libBuildDate.substring(0,2)+"."+libBuildDate.substring(2,4)+".20"+libBuildDate.substring(4);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            System.out.println(msg);
        }        
        
        fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 103));
    }
    
    @Override
    public void run() {
        Socket socket = this.socket;
        try {
            try {
                if (actAsRFB)
                    handleS2cMessages();
                else
                    handleS2cMessagesTPR();
            } catch (Throwable t) {
                // Short pause before the failure gets handled
                Utils.sleep(1L);
                // Rethrown so that the handlers below sort the failure by its type.
                throw t;
            }
        } catch (EOFException ex) { 
            if (socket != null) {
                connectionError = ex;
                if (canLog(1)) {
                    ex.printStackTrace();
                    System.out.println(ex.getMessage());          
                    if (!isConsoleMode())
                        fireRemoteServerEvent(new RemoteDesktopServerEvent(this, ex));
                    else {
                        System.out.println(MessageFormat.format(ApplicationSupport.getString(
                            "com.draroren.robot.rfb.RfbModule.cli.exceptionMsg"), ex.getMessage())); 
                    }
                }
            }
        } catch (IOException e) {
            if (socket != null) {
                connectionError = e;
                if (isConnected()) {
                    if (canLog(1)) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());          
                    }
                    if (!isConsoleMode())
                        fireRemoteServerEvent(new RemoteDesktopServerEvent(this, e));
                    else {
                        System.out.println(MessageFormat.format(ApplicationSupport.getString(
                            "com.draroren.robot.rfb.RfbModule.cli.IOexceptionMsg"), e.getMessage()));  
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) { 
            if (socket != null) {
                connectionError = ex;
                if (canLog(1))
                    System.out.println(ex.getMessage());          
                if (!isConsoleMode())
                    fireRemoteServerEvent(new RemoteDesktopServerEvent(this, ex));
                else {
                    System.out.println(MessageFormat.format(ApplicationSupport.getString(
                        "com.draroren.robot.rfb.RfbModule.cli.unknownExceptionMsg"), ex.getMessage()));  
                    ex.printStackTrace();
                }
            }
            
        } catch (Throwable ex) { 
           if (socket != null)
                connectionError = ex;
        }finally {
            try {
                // Closes only when the client's socket is still the one this thread started
                // with.
                if ((socket != null) && socket.equals(this.socket))
                    close(false);
            } catch (IOException ex) {
            }
        }
    }
    
    protected boolean isTPRProtocol() {
        return !actAsRFB;
    }
    
    private void sendLogFlag(boolean canLog) throws IOException {
        byte[] buf = new byte[3];
        // Layout: type 5, 0, then 1 when level 2 logging is on, else 0.
        buf[0] = TPR_MSG_TYPE_CONFIGURE_EVENT;
        buf[1] = 0;
        buf[2] = canLog(2) ? (byte)1 : (byte)0;
        synchronized(outStream) {
            outStream.write(buf, 0, buf.length);
        }
    }
    
    protected void sendManageMirror(boolean start, int matchMode, String mirrorName) throws IOException {
        int len = mirrorName.length();
        byte[] buf = new byte[4+len];
        // Layout: type 6, start flag, match mode, name length as one byte, then the name bytes.
        buf[0] = TPR_MSG_TYPE_MANAGE_MIRROR;
        buf[1] = (byte)(start ? 1 : 0);
        buf[2] = (byte)matchMode;
        buf[3] = (byte)len;
        System.arraycopy(mirrorName.getBytes(), 0, buf, 4, len);
        synchronized(outStream) {
            outStream.write(buf, 0, buf.length);
        }
    }
    
    @Override
    public void sendPointerEvent(MouseEvent evt, boolean sendModifiers) throws IOException {
        if (actAsRFB)
            super.sendPointerEvent(evt, sendModifiers);
        else
            sendPointerEventInternal(evt, sendModifiers);
    }
       
    /**
     * Sends a zoom gesture event to the server. 
     * 
     * @param centerX the X screen coordinate of the center around which the 
     *      fingers spread or pinch.
     * @param centerY the Y screen coordinate of the center around which the
     *      fingers spread or pinch.
     * @param startDistance  a non-negative number of pixels measured between 
     *      the center and the two fingers at the beginning. If it is higher 
     *      than the end distance a pinch is performed, otherwise a zoom.
     * @param endDistance    a non-negative number of pixels measured between 
     *      the center and the two fingers at the end. If equal to the 
     *      <code>startDistance</code> the zoom does not occur.
     * @param durationMs the number of milliseconds the zooming will run. This 
     *      must be a non-negative number.
     * @param stepMs the number of milliseconds between two sent frames. This
     *      must be a non-negative number.
     */    
    @Override
    public void sendZoomEvent(int centerX, int centerY, int startDistance, int endDistance, int durationMs, int stepMs) throws IOException {
        if (isFreeze())
            return;
        
        // Layout: type 4, event type 3, then 3, then six 16-bit big-endian values. Values outside
        // 0 to 65535 keep only their low 16 bits, so a centerX of 70000 arrives as 4464.
        byte[] buf = new byte[15];
        int off = 0;
        buf[off] = (byte)TPR_MSG_TYPE_TOUCH_EVENT;
        off++;
        buf[off] = (byte)TPR_MSG_TYPE_TOUCH_EVENT_TOUCHES_ZOOM; // Event type = pinch/zoom
        off++;
        buf[off] = (byte)3;
        off++;
        buf[off] = (byte)((centerX >> 8) & 0xFF); // X, 2 bytes
        off++;
        buf[off] = (byte)(centerX & 0xFF);
        off++;
        buf[off] = (byte)((centerY >> 8) & 0xFF); // Y, 2 bytes
        off++;
        buf[off] = (byte)(centerY & 0xFF);
        off++;
        buf[off] = (byte)((startDistance >> 8) & 0xFF); // startDistance, 2 bytes
        off++;
        buf[off] = (byte)(startDistance & 0xFF);
        off++;
        buf[off] = (byte)((endDistance >> 8) & 0xFF); // endDistance, 2 bytes
        off++;
        buf[off] = (byte)(endDistance & 0xFF);
        off++;
        buf[off] = (byte)((durationMs >> 8) & 0xFF); // duration, 2 bytes
        off++;
        buf[off] = (byte)(durationMs & 0xFF);
        off++;
        buf[off] = (byte)((stepMs >> 8) & 0xFF); // step, 2 bytes
        off++;
        buf[off] = (byte)(stepMs & 0xFF);
        off++;
        synchronized(outStream) {
            outStream.write(buf, 0, buf.length);
        }
        if (this.canLog(2))
            System.out.println("C2S: Requested "+
                (startDistance > endDistance ? "pinch" : "zoom")+" [center="
                +centerX+","+centerY+" startDist="+startDistance+" endDist="+endDistance
                +" duration="+durationMs+"ms step="+stepMs+"ms] X " + Utils.toString(buf, 0, buf.length));        
    }
 
    private void sendPointerEventInternal(MouseEvent evt, boolean sendModifiers) throws IOException {
        if (isFreeze())
            return;
        
        // The type of the recorded event
        int type = -1;
        // Clicking with the right mouse button simulates a press and release
        // of the Home key.
        if (evt.getButton() == MouseEvent.BUTTON3 && evt.getID() == MouseEvent.MOUSE_PRESSED) {
            // A right-button press becomes a Home key press and release 100 ms apart. The matching
            // right-button release is dropped below because only left-button events are forwarded.
            KeyEvent e = new KeyEvent(this.getEvtSource(), KeyEvent.KEY_PRESSED, 
                System.currentTimeMillis(), 0, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED, 
                KeyEvent.KEY_LOCATION_STANDARD);
            sendKeyEvent(e);
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException ex) {}
            e = new KeyEvent(this.getEvtSource(), KeyEvent.KEY_RELEASED, 
                System.currentTimeMillis(), 0, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED, 
                KeyEvent.KEY_LOCATION_STANDARD);
            sendKeyEvent(e);            
            return;
        }

        if (evt instanceof MouseWheelEvent) {
            MouseWheelEvent mwe = (MouseWheelEvent)evt;
            sendDragFromWheelEvent(mwe);
            return;
        }
        
        // Only events of the left mouse button are forwarded.
        if ((evt.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0 
                || evt.getButton() == 1) {
            // Other left-button events such as clicks and moves are not sent.
            switch(evt.getID()) {
                            case MouseEvent.MOUSE_PRESSED :
                                type = TPR_MSG_TYPE_TOUCH_EVENT_TOUCHES_BEGAN;
                                break;
                            case MouseEvent.MOUSE_RELEASED :
                                type = TPR_MSG_TYPE_TOUCH_EVENT_TOUCHES_ENDED;
                                break;
                            case MouseEvent.MOUSE_DRAGGED :
                                type = TPR_MSG_TYPE_TOUCH_EVENT_TOUCHES_MOVED;
                                break;
                            default:
                                return;
            }
            sendPointerEvent(evt, type);
        }
    }

    private void sendDragFromWheelEvent(MouseWheelEvent mwe) throws IOException {
        // Map the wheel event to a mouse drag.
        Point from = mwe.getPoint();
        Point to = new Point(from);

        int h = getDesktopHeight();
        int clicks = mwe.getWheelRotation();
        int dragDistance = UserConfiguration.getInstance().getInteger("MouseCommand.dragDistance");
        Integer i = UserConfiguration.getInstance().getInteger("ios.local.wheelScrollSpeed");
        int speed = i == null ? 12 : i.intValue();
        // With the default speed of 12 the first term is 30, so a 1136-pixel screen gives max(30,
        // 94) = 94 pixels per wheel event. Only one drag is made however many clicks the event
        // carries.
        int deltaY = (int)Math.max((30d * (12/speed)), h/12);
        
        // Make sure the distance doesn't go out of the screen
        int sideSpan = 10;
        // Wheel up, a negative rotation, drags downward. Both ends stay 10 pixels from the edge:
        // on a 1136 screen from y 1100 is moved to 1032 and the drag ends at 1126.
        if (clicks < 0) {
            to.y = from.y + deltaY;
            if (to.y + sideSpan >= h) {
                from.y = h - deltaY - sideSpan;
                to.y = h - sideSpan;
            }
            clicks = Math.abs(clicks);
        }
        else {
            to.y = from.y - deltaY;
            if (to.y < sideSpan) {
                from.y = deltaY + sideSpan;
                to.y = sideSpan;
            }            
        }
        if (canLog(2)) {
            String es = mwe.getWheelRotation() < 0 ? "up" : "down";
            System.out.println("C2S: Mapping wheel "+es+" ("+clicks+" clicks) at [" + mwe.getX()+","+mwe.getY()+"] to a drag from [" + from.x+","+from.y+"] to ["+to.x+","+to.y+"]");
        }        
        
        int dragDelay = UserConfiguration.getInstance().getInteger("MouseCommand.dragDelay");
        List<Point> pts = Utils.createSmoothMoveCoords(
            from.x, from.y, to.x, to.y, 
            dragDistance);
        
        
        // Press, drag and release use TPR pointer types 0, 2 and 1.
        MouseEvent e = new MouseEvent(getEvtSource(), MouseEvent.MOUSE_PRESSED, 
            System.currentTimeMillis(), 0, from.x, from.y, 1, false, MouseEvent.BUTTON1);
        sendPointerEvent(e, 0);

        // Smoothly drag until the destination is reached
        try {
            for (Point p : pts) {
                e = new MouseEvent(getEvtSource(), MouseEvent.MOUSE_DRAGGED, 
                    System.currentTimeMillis(), 0, p.x, p.y, 0, false, MouseEvent.BUTTON1);
                sendPointerEvent(e, 2);    
                
                try {
                    Thread.sleep(dragDelay);
                }
                catch (InterruptedException ex) {}
            }
        }
        finally {
            // End the drag
            e = new MouseEvent(getEvtSource(), MouseEvent.MOUSE_DRAGGED, 
                System.currentTimeMillis(), 0, to.x, to.y, 0, false, MouseEvent.BUTTON1);
            sendPointerEvent(e, 2);    
            e = new MouseEvent(getEvtSource(), MouseEvent.MOUSE_RELEASED, 
                System.currentTimeMillis(), 0, to.x, to.y, 0, false, MouseEvent.BUTTON1);
            sendPointerEvent(e, 1);
        }        
    }

    /**
     * Sends a mouse event to the server.
     *
     * @param e the <CODE>MouseEvent</CODE> object which contains all mouse
     * event information.
     * @param eventType the TPR pointer event type.
     *
     * @exception IOException  if an I/O error occurs.
     */    
    private void sendPointerEvent(MouseEvent e, int eventType) throws IOException {
        // Audit the event
        fireRemoteClientEvent(new RemoteDesktopClientEvent(this, e, true));
    
        // Send the event
        byte[] buf = new byte[7];
        int off = 0;
        // Layout: type 4, the pointer event type, then 1, then x and y as 16-bit big-endian
        // values. Coordinates outside 0 to 65535 keep only their low 16 bits.
        buf[off] = (byte)TPR_MSG_TYPE_TOUCH_EVENT;
        off++;
        buf[off] = (byte)eventType;
        off++;
        buf[off] = (byte)1;
        off++;
        int x = e.getX();
        int y = e.getY();
        buf[off] = (byte)((x >> 8) & 0xFF); // X, 2 bytes
        off++;
        buf[off] = (byte)(x & 0xFF);
        off++;
        buf[off] = (byte)((y >> 8) & 0xFF); // Y, 2 bytes
        off++;
        buf[off] = (byte)(y & 0xFF);
        off++;
        synchronized(outStream) {
            outStream.write(buf, 0, buf.length);
        }
                    
        // Audit and fire event
        recordClientEvent(e);
        fireRemoteClientEvent(new RemoteDesktopClientEvent(this, e));
        
        // Debug logging
        if (canLog(2))
            System.out.println("C2S: Mouse event sent ["+e.paramString()+"] X " + Utils.toString(buf, 0, buf.length));
            
    }
    
    /**
     * Checks if the generic touch event is supported by the T-Plan Server on the remote device. 
     * @param err An optional buffer to append the error message to if the generic touch events 
     *          are unsupported. May be {@code null}.
     * @return A flag whether the generic touch events are supported.
     */
    public boolean isGenericTouchEventSupported(StringBuilder err) {
        // Both the plugin version and the protocol version must be high enough. The error text
        // shows the plugin version as libVersion / 100 and libVersion % 100, so 104 reads as 1.4.
        if (libVersion >= 105 && majorVersion >= 6)
            return true;
        else {
            if (err != null) {
                err.append("Generic touch events require the app on the iOS device to run the T-Plan plugin v1.5 (TPR 6.0)");
                err.append(" or higher while this one is v");
                err.append(libVersion/100).append(".").append(libVersion % 100);
                err.append(" (TPR ").append(majorVersion).append('.').append(minorVersion).append(")!");
            }
            return false;
        }
    }
    
    /**
     * Sends a generic touch event carrying information about finger positions and identifiers to the server.
     * @param ids The array of assigned touch identifiers. This must have the same length as {@code coords}
     *      argument and the ids must be unique in the set.
     * @param coords The array of coordinates for every unique finger of the gesture to be recorded
     *      as a single event.
     * @throws IOException If any network I/O error occurs.
     */
    public void sendGenericTouchEvent(int[] ids, Point ... coords) throws IOException {
        // Invalid arguments fail before the version check, so they are rejected even when the
        // server lacks support.
        if (ids == null || coords == null || ids.length != coords.length)
            throw new IllegalArgumentException("There ids and coords arguments may not be null and must be of the same length!");
        
        if (!isGenericTouchEventSupported(null)) {
            StringBuilder b = new StringBuilder();
            isGenericTouchEventSupported(b);
            throw new IOException(b.toString());
        }
        final int coordCnt = coords == null ? 0 : coords.length;
        // Layout: type 7, point count, then per point a 4-byte big-endian id and 16-bit big-endian
        // x and y. The count is a single byte, so it is sent modulo 256.
        byte[] buf = new byte[2+coordCnt * 8];
        buf[0] = TPR_MSG_TYPE_GENERIC_TOUCH_EVENT;
        buf[1] = (byte)coordCnt; // Point count
        // off starts at the count byte and is advanced before each write, so it always points at
        // the last byte written, never at the next free one.
        int off = 1;
        if (coordCnt > 0) {
            for (int i=0; i<ids.length; i++) {
                // touch identifier, 4 bytes
                int id = ids[i];
                off++;
                buf[off] = (byte)((id >> 24) & 0xFF);
                off++;
                buf[off] = (byte)((id >> 16) & 0xFF);
                off++;
                buf[off] = (byte)((id >> 8) & 0xFF);
                off++;
                buf[off] = (byte)(id & 0xFF);

                // point
                Point p = coords[i];
                int x = p.x;
                int y = p.y;
                off++;
                buf[off] = (byte)((x >> 8) & 0xFF); // X, 2 bytes
                off++;
                buf[off] = (byte)(x & 0xFF);
                off++;
                buf[off] = (byte)((y >> 8) & 0xFF); // Y, 2 bytes
                off++;
                buf[off] = (byte)(y & 0xFF);
            }
        }
        synchronized(outStream) {
            // Writes off + 1 bytes, so the header plus 8 bytes per point. For two points the
            // buffer holds 2 + 16 = 18 bytes, off ends at 17 and all 18 bytes are sent.
            outStream.write(buf, 0, off + 1);
        }
        if (canLog(2)) {
            StringBuilder b = new StringBuilder("C2S: Generic touch event sent, points=");
            b.append(coordCnt);
            if (coordCnt > 0) {
                for (int i=0; i<coordCnt; i++) {
                    Point p = coords[i];
                    b.append(" id(").append(ids[i]).append(")=[").append(p.x).append(", ").append(p.y).append("]");
                }
            }
            b.append(" X ").append(Utils.toString(buf, 0, buf.length));
            System.out.println(b);
        }
    }    
    
    @Override
    public void sendKeyEvent(KeyEvent evt) throws IOException {
        if (actAsRFB)
            super.sendKeyEvent(evt);
        else {
            // Typed events are skipped because press and release already carry the character.
            if (isFreeze() || evt.getID() == KeyEvent.KEY_TYPED)
                return;

            boolean debug = canLog(2);
            if (debug)
                System.out.println("\nC2S: Processing key event: ["+evt.paramString()+"]");

            // Map the key to VNC-compatible one
            int keyCode = convertJavaKeyEventToUTF8KeyCode(evt);
            if (keyCode < 0)
                return;
            boolean allowJustModifiers = true;
            int eventKeyCode = evt.getKeyCode();
            boolean justModifiers = (eventKeyCode == KeyEvent.VK_CONTROL ||
                eventKeyCode == KeyEvent.VK_ALT ||
                eventKeyCode == KeyEvent.VK_SHIFT ||
                eventKeyCode == KeyEvent.VK_META);

            // Check the allowed state in case that the key is a modifier            
            if (justModifiers && !allowJustModifiers)
                return;

            // Send the key event to the server
            byte[] buf = new byte[6];
            // Layout: type 3, 0 for a press or 1 for a release, then the key code as a 32-bit
            // big-endian value.
            buf[0] = (byte)TPR_MSG_TYPE_KEY_EVENT;
            buf[1] = (byte)(evt.getID() == KeyEvent.KEY_PRESSED ? 0 : 1);
            buf[2] = (byte)((keyCode >> 24) & 0xFF);
            buf[3] = (byte)((keyCode >> 16) & 0xFF);
            buf[4] = (byte)((keyCode >> 8) & 0xFF);
            buf[5] = (byte)(keyCode & 0xFF);
            synchronized(outStream) {
                outStream.write(buf, 0, buf.length);
            }
                            
            // Audit and fire event            
            recordClientEvent(evt);
            fireRemoteClientEvent(new RemoteDesktopClientEvent(this, evt));
            if (debug)
                System.out.println("C2S: KeyEvent sent: " + 
                    KeyStroke.getKeyStrokeForEvent(evt).toString()+", " + Utils.toString(buf, 0, buf.length-1));
        }
    }
    
    @Override    
    public void sendClientCutText(String text) throws IOException {
        // Clipboard text is sent only in RFB mode; in TPR mode it is dropped.
        if (actAsRFB)
            super.sendClientCutText(text);
    }    
    
    @Override
    public boolean isLocalDisplay() {
        // A TPR session always reports a local display.
        return actAsRFB ? super.isLocalDisplay() : true;
    }

    
    private void handleS2cMessagesTPR() throws IOException {
        boolean debug = canLog(1);
        if (debug) 
            System.out.println("C2S: Connection with the T-Plan server on iOS established");

        int type;
        debug = canLog(3);
        // Sync. configurable log level to the one set on the iOS plugin
        sendLogFlag(canLog(2));
        
        while (super.isConnected() && !Thread.interrupted()) {
            
            // Read the server type of the message
            type = inStream.readUnsignedByte();
            // Process according to the type...
            switch (type) {
                                
                case TPR_MSG_TYPE_EVENT_RESULT :
                    int result = inStream.readUnsignedByte();
                    int len = inStream.readUnsignedShort();
                    String err = null;
                    if (len > 0) {
                        byte[] data = new byte[len];
                        inStream.readFully(data);
                        err = new String(data);
                    }
                    if (canLog(1)) {                        
                        if (result == 0)
                            System.out.println("S2C/Log: "+err);
                        else {
                            System.out.println("S2C: Event failed"+(err == null ? "" : ": "+err));
                        }
                    }
                    break;
                case TPR_MSG_TYPE_STATUS_CHANGE :
                    // Sent when the server asynchronously notifies that some state
                    // has changed, for example the display has been rotated
                    int param = inStream.readUnsignedByte();
                    int value = inStream.readUnsignedByte();
                    switch(param) {
                        case TPR_STATUS_PARAM_ORIENTATION :
                            ScreenOrientation old = orientation;
                            // Parameter 0 is the orientation; the previous value is kept for the
                            // notification.
                            orientation = ScreenOrientation.getOrientation(value);

                            // Fire the notification...
                            orientationChanged(old, orientation);
                            if (canLog(1))
                                System.out.println("S2C: Display changed orientation to "+orientation);
                            break;
                        default:
                                // Both bytes of the message are already consumed, so an unknown
                                // parameter is only logged and the stream stays aligned.
                                System.out.println("TPR client error: Unknown StatusChange parameter code "+param+" value "+value);
                    }
                    break;
                default:
                    // The messages carry no overall length, so an unknown type cannot be skipped.
                    // Throwing ends the loop instead of reading the following bytes at a wrong
                    // offset.
                    throw new IOException("Unknown server message type "+type+" received.");
            }
        }
    }
    
    /**
     * Notifies that the orientation of the remote device has changed.
     * @param oldO  The orientation before the rotation occurred.
     * @param newO The new orientation.
     */
    protected void orientationChanged(ScreenOrientation oldO, ScreenOrientation newO) {        
    }
    
    // Maps the Java key event to the key code understood by the TPR plugin.
    private int convertJavaKeyEventToUTF8KeyCode(KeyEvent evt) {
        char c = evt.getKeyChar();
        // A defined key character takes priority over the key code and is sent as its UTF-16
        // value.
        if (c != KeyEvent.CHAR_UNDEFINED)
            return (int)c;

        int code = evt.getKeyCode();
        switch (code) {            
            // Special keys use X11 keysym values as in RFB; arrows, Backspace and Delete pass
            // their Java key codes unchanged.
            case KeyEvent.VK_HOME : return TPR_KEY_CODE_HOME;     
            case KeyEvent.VK_LEFT : return code;     
            case KeyEvent.VK_RIGHT : return code;     
            case KeyEvent.VK_UP : return code;     
            case KeyEvent.VK_DOWN : return code;     
            case KeyEvent.VK_CONTROL : return 0xFFE3;     
            case KeyEvent.VK_ALT : return 0xFFE9;     
            case KeyEvent.VK_META : return 0xFFE7;     
            // F1 and F2 are sent only on press; their releases map to -1 and are dropped.
            case KeyEvent.VK_F1 : return evt.getID() == KeyEvent.KEY_PRESSED ? 0xFFBE : -1;
            case KeyEvent.VK_F2 : return evt.getID() == KeyEvent.KEY_PRESSED ? 0xFFBF : -1;
            case KeyEvent.VK_F11 : return 0xFFC8;
            case KeyEvent.VK_F12 : return 0xFFC9;
                
            case KeyEvent.VK_BACK_SPACE :
            case KeyEvent.VK_DELETE : return code;
                
            case KeyEvent.VK_TAB: return 0x0009;
            case KeyEvent.VK_ENTER: return '\n';
                
            case KeyEvent.VK_SHIFT : return 0xFFE1;
                
                
            default:
                System.out.println("Unsupported key: "+evt);
                return -1;
        }                            
    } 
    
    /**
     * Overrides the method from super-class to run some additional operations required by the 
     * iOS T-Plan plugin protocol like the logging configuration.
     */
    @Override
    public void configurationChanged(ConfigurationChangeEvent evt) {
        super.configurationChanged(evt);
        // A log level change is sent to the plugin only on a live TPR session; if that send fails
        // the connection is closed.
        if (evt != null && "rfb.logLevel".equals(evt.getPropertyName()) && isConnected() && !actAsRFB) {
            try {
                sendLogFlag(canLog(2));
            }
            catch (IOException ex) {
                try { close(); } catch (IOException ex1) { }
            }
        }
    }

    //=============================================================================
    // IOConfigurationCapable
    //=============================================================================
    /**
     * @return Preferred config
     */
    @Override
    public Integer getKeyPressReleaseDelayMs() {
        return null;
    }
    /**
     * @return Preferred config
     */
    @Override
    public Integer getMultiKeyDelayMs() {
        return 5;
    }
    
    /**
     * @return Preferred config
     */
    @Override
    public Integer getClickPressReleaseDelayMs() {
        return null;
    }
    /**
     * @return Preferred config
     */
    @Override
    public Integer getMultiClickDelayMs() {
        return null;
    }
    /**
     * @return Preferred config
     */
    @Override
    public Boolean isGenerateMoveBeforePressEnabled() {
        return false;
    }    
    
    //=============================================================================
    // MultiPointerTransferCapable
    //=============================================================================
    @Override
    public Integer getMaximumDragDistance() {        
        return 25;
    }
    @Override
    public Integer getDragDelayMs() {        
        return 25;
    }    
    @Override
    public Boolean isSmoothMouseMoveEnabled() {        
        return false;
    }    
    @Override
    public Integer getMaximumMoveDistance() {        
        return null;
    }
    @Override
    public Integer getMoveDelayMs() {        
        return null;
    }
    @Override
    public Boolean isMouseMoveRecordingEnabled() {        
        return false;
    }        

    /**
     * The method implements {@code MultiPointerTransferCapable.setTextBeingTyped} for compatibility. The
     * implementation does nothing.
     * */
    @Override
    public void setTextBeingTyped(boolean b) {
    }
    
    @Override
    public boolean isServerSideZoomSupported(String[] reason) {
        if (actAsRFB) {
            if (reason != null && reason.length > 0)
                reason[0] = "The iOS Mirror connection relying on a VNC server does not support the pinch and "
                    + "zoom events.";
            return false;
        }
        // Returns true when not connected, because the plugin version is known only after the
        // server init. A libVersion of -1 or 0 gives the generic message.
        if (isConnected() && libVersion < 104) {
            if (reason != null && reason.length > 0) {
                if (libVersion > 0)
                    reason[0] = "Pinch and zoom gestures are supported by the T-Plan Server plugin "
                        + "v1.4 or higher while your iOS application runs version "+libVersion/100+"."+libVersion % 100+"."; 
                else
                    reason[0] = "Pinch and zoom gestures are supported by the T-Plan Server plugin "
                        + "version 1.4 or higher while your application runs a lower one.";
            }
            return false;
        }
        else 
            return true;
    }
    
    protected boolean isRFB() {
        return actAsRFB;
    }
    
    /** Returns the current orientation of the remote device. */
    protected ScreenOrientation getScreenOrientation() {
        return orientation;
    }
    
    /** 
     * A helper method checking the client mode and returning default parameters when not
     * in RFB mode. When there is a TPR protocol active, this never ends with IllegalStateException. 
     * @throws IllegalStateException If there is no live TPR connection.
     */
    @Override
    public void getDefaultParameters(Point center, int[] distances) {
        // A negative center coordinate means "use the screen centre". Center is changed in place,
        // and distances too if it holds at least two slots.
        if (isConnected() && !actAsRFB) {
            final int w = getDesktopWidth();
            final int h = getDesktopHeight();
            
            if (center.x < 0)
                center.x = w/2;
            if (center.y < 0)
                center.y = h/2;

            if (distances != null && distances.length >= 2) {
                
                // End distance, usually the higher one
                int higher = Math.min(center.y, h-center.y) - 20;
                
                // Try to get nothing on the border, if the half to bottom/top fits..
                higher = Math.min(2 * higher, h/3);
                
                // Begin distance
                int lower = (int)(0.7d * higher);
                if (higher - lower < 70)
                    lower = Math.max(higher - 70, 5);
                
                distances[0] = lower;
                distances[1] = higher;
            }
        }
        else
            throw new IllegalStateException("Default parameters can be provided just on a live T-Plan Server connection!");
    }     
    
    @Override
    public void checkDistances(Point center, int[] distances, boolean pinch) throws IllegalArgumentException {
        final int h = getDesktopHeight();
        // Only the vertical room and only distances[1] are checked. For a center y of 100 on a
        // 1136 screen max is 80, so an end distance of 200 becomes 80 and the start becomes at
        // most 50.
        final int max = Math.min(center.y, h-center.y) - 20;
        if (max < distances[1]) {
            // Set the max and make sure that the lower one is always lower,
            // then reject the previous value.
            distances[1] = max;
            // The arrays are corrected before throwing, so a caller may catch the exception and
            // retry with the adjusted values.
            distances[0] = Math.min(Math.max(5, max - 30), distances[0]);
            throw new IllegalArgumentException("The "+(pinch ? "start" : "end")+" distance is too high "
                + "and makes the "+(pinch ? "pinch" : "zoom")+" start out of the screen.");
        }
    }    
       
    private Component getEvtSource() {
        // AWT events reject a null source, so one shared label is created on first use and kept as
        // the source of every synthesised event.
        if (evtSource == null)
            evtSource = new JLabel();
        return evtSource;
    }

}
