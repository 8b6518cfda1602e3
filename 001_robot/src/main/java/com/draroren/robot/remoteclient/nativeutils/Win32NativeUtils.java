/*
 * Wraps the Windows user32 and kernel32 APIs through JNA to provide the NativeUtils window and
 * process operations on Windows. Window listing runs EnumWindows with a callback that collects
 * visible top-level handles as Win32NativeWindow objects. Title search, the robot-window lookup
 * and grouping by executable all start from that list. Process lookup walks a Toolhelp snapshot to
 * map process IDs to executable names, and getWindowByExecutableName joins that map against each
 * window's owning process ID. Win32NativeWindow reads geometry, restores windows reported at x <=
 * -32000 before measuring or moving them, and caches whether the window was topmost.
 */
package com.draroren.robot.remoteclient.nativeutils;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;
import com.draroren.robot.gui.MainFrame;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.event.ChangeEvent;

class Win32NativeUtils extends NativeUtils {
	
    /**
     * Cached result of getRobotWindow. It stays null until a MainFrame instance exists and the
     * title search finds a window; once set, it is returned without being checked again.
     */
    static NativeWindow robotWindow;
	
	/**
	 * Win32 constants passed to SetWindowPos, ShowWindow and SendMessageA; setTopMost uses
	 * HWND_TOPMOST as the insert-after value together with the NOMOVE and NOSIZE flags.
	 */
	private static final int SWP_NOSIZE = 0x0001;
	private static final int SWP_NOMOVE = 0x0002;
	private static final int WS_EX_TOPMOST = 0x00000008;
	private static final int HWND_BOTTOM = 0x00000001;
	private static final int HWND_NOTOPMOST = -2;
	private static final int HWND_TOP = 0x00000000;
	private static final int HWND_TOPMOST= -1;
	private static final int GW_HWNDNEXT = 0x00000002;
	private static final int SW_RESTORE = 9;
	private static final int WM_CLOSE = 0x0010;
	
    /**
     * Each call runs a fresh enumeration. EnumWindows calls the callback synchronously for every
     * top-level window, so the list is complete when it returns; the 0 arrives as lParam and the
     * callback ignores it.
     */
    public List<NativeWindow> getWindows() {
        EnumWindowsCallback cb = new EnumWindowsCallback();
        User32.instance.EnumWindows(cb,0);
        return cb.l;
    }

    public NativeWindow getWindowByTitle(String regexp) {
        // Delegates with regexp set to true, so the argument is compiled as a regular expression.
        return getWindowByTitle(regexp, true);
    }

    /**
     * Returns the first window in enumeration order whose title fits, or null if none does. A
     * pattern must match the whole title because matches() is used, not find(). Without a pattern
     * the title must be exactly equal. A malformed pattern throws PatternSyntaxException to the
     * caller.
     */
    public NativeWindow getWindowByTitle(String title, boolean regexp) {
        List<NativeWindow> l = getWindows();
        Pattern p = null;
        if (regexp) p = Pattern.compile(title);
        for (NativeWindow w : l) {
            if (p != null) {
                if (p.matcher(w.getTitle()).matches()) return w;
            } else if (title.equals(w.getTitle())) return w;
        }
        return null;
    }

    public NativeWindow getTopWindow() {
        // Passing 0 asks for the top child of the desktop, which is the highest window in the
        // z-order. A result of zero or less yields null.
        int top = User32.instance.GetTopWindow(0);
        return top > 0 ? new Win32NativeWindow(top) : null;
    }

    public NativeWindow getRobotWindow() {
        // The title search runs only once MainFrame.getInstance() returns non-null. If it finds
        // nothing, the field stays null and the next call searches again.
        if (robotWindow == null) {
            MainFrame mf = com.draroren.robot.gui.MainFrame.getInstance();
            if (mf != null) {
                robotWindow = getWindowByTitle("T-Plan Robot Enterprise.*");
                return robotWindow;
            }
        }
        return robotWindow;
    }
	
    public Map<String , List<NativeWindow>> getWindowByExecutableName(String[] names) {
        // Returns null rather than an empty map when no process matched. Otherwise, windows whose
        // owning process ID is a key in pids are grouped under that process's executable name. The
        // lookup works because both sides are boxed Integers: the keys come from intValue() and
        // getProcessID returns IntByReference.getValue().
        Map<Object,String> pids = getProcessesForExecutableName(names);
        if (pids == null || pids.isEmpty())
            return null;
        Map<String,List<NativeWindow>> m = new HashMap();
        List<NativeWindow> l = getWindows();
        for (NativeWindow w : l) {
            Integer pid = (Integer)w.getProcessID();
            if (pids.containsKey(pid)) {
                String executable = pids.get(pid);
                List<NativeWindow> out = m.get(executable);
                if (out == null) {
                    out = new ArrayList();
                    m.put(executable, out);
                }
                out.add(w);
            }
        }
        return m;
    }

    /**
     * Builds a map from process ID to executable name, in snapshot order because a LinkedHashMap
     * is used. Each name is compared with equals against the trimmed image name. For example,
     * "notepad.exe" matches only that exact, case-sensitive string. A name that appears twice in
     * the array just puts the same entry again.
     */
    public Map<Object,String> getProcessesForExecutableName(String[] names) {
        if (names == null || names.length < 1)
            throw new IllegalArgumentException("The argument array of executable regular expressions is either null or empty!");
        Map<Object,String> pid = new LinkedHashMap();
            // Load the Kernel32 library
            Kernel32 kernel32 = (Kernel32)Native.loadLibrary(Kernel32.class,
                W32APIOptions.UNICODE_OPTIONS);
            Tlhelp32.PROCESSENTRY32.ByReference processEntry = new Tlhelp32.PROCESSENTRY32.ByReference();
            // TH32CS_SNAPPROCESS captures every running process, so the process ID argument of 0
            // does not narrow the snapshot.
            WinNT.HANDLE snapshot = kernel32.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, new WinDef.DWORD(0));
            try {

                while (kernel32.Process32Next(snapshot, processEntry)) {

                    // szExeFile is a fixed-size char array. String.valueOf copies all of it,
                    // including the trailing NUL characters, and trim() strips them because it
                    // removes every char up to U+0020.
                    String executable = String.valueOf(processEntry.szExeFile).trim();
                    for (String name : names) {
                        if (name.equals(executable)) {
                            pid.put(processEntry.th32ProcessID.intValue(),executable);
                        }

                    }
                }

            } finally {
                // The snapshot handle is closed even if the iteration throws.
                kernel32.CloseHandle(snapshot);
            }
        return pid;
    }

    /**
     * Accepts either a NativeWindow, whose owning process is used, or any Number taken as a PID.
     * Any other argument type throws ClassCastException, which is caught below. On success it
     * returns the result of TerminateProcess, called with exit code 0.
     */
    public boolean killProcess(Object pidOrWindow) {
        Integer pid = null;
        try {
            if (pidOrWindow instanceof NativeWindow)
                pid = ((Number)((NativeWindow)pidOrWindow).getProcessID()).intValue();
            else
                pid = ((Number)pidOrWindow).intValue();
            Kernel32 kernel32 = (Kernel32)Native.loadLibrary(Kernel32.class,
                W32APIOptions.UNICODE_OPTIONS);
            WinNT.HANDLE handle = kernel32.OpenProcess(0x0001, false, pid);
            return kernel32.TerminateProcess(handle, 0);
        } catch (Throwable t) {
            // Every failure, including a bad cast or a native error, is printed to stdout and
            // reported as false. The pid in the message is still null if the failure happened
            // while reading it.
            System.out.println("Failed to kill process PID "+pid+" for "+t.getClass().getName()+": "+t.getCause());
        }
        return false;

    }

    /**
     * JNA callback shape for EnumWindows; a true return lets the enumeration continue.
     */
    public static interface WndEnumProc extends StdCallLibrary.StdCallCallback {
        boolean callback(int hWnd, int lParam);
    }

    private static class EnumWindowsCallback implements WndEnumProc {
        private List<NativeWindow> l = new ArrayList();
        public boolean callback(int hWnd, int lParam) {
            // Only windows that IsWindowVisible accepts are collected, so hidden windows never
            // appear in getWindows or the lookups built on it.
            if (User32.instance.IsWindowVisible(hWnd)) {
                l.add(new Win32NativeWindow(hWnd));
            }
            return true;
        }
    }

    public static interface User32 extends StdCallLibrary {
        /**
         * The library is loaded once, when the interface is initialised. Window handles are mapped
         * as plain int throughout.
         */
        User32 instance = (User32) Native.loadLibrary("user32",User32.class);
        int GW_HWNDNEXT = 2;
        boolean EnumWindows(WndEnumProc lpEnumFunc,int userData);
        boolean IsWindowVisible(int hWnd);
        int GetWindowRect(int hWnd, RECT rect);
        int GetClientRect(int hWnd, RECT rect);
        void GetWindowTextA(int hWnd,byte[] buffer, int buflen);
        int GetTopWindow(int hWnd);
        int GetWindow(int hWnd, int uCmd);
        boolean MoveWindow(int hWnd, int x, int y, int width, int height, boolean repaint);
        boolean BringWindowToTop(int hWnd);
        boolean SetForegroundWindow(int hWnd);
        boolean GetWindowInfo(int hWnd, WINDOWINFO info);
        boolean SetWindowPos(int hWnd, int hWndInsertAfter, int x, int y, int cx, int cy, int flags);
        boolean ShowWindow(int hWnd, int nCmdShow);
        int GetWindowThreadProcessId (int hWnd, IntByReference pbr);
        int SendMessageA(int hWnd, int msg, int wParam, int lParam);
        boolean CloseWindow(int hWnd);
        boolean DestroyWindow(int hWnd);
    }

    /**
     * Rectangle stored as edges; the width and height are differences. For example, left=10 and
     * right=110 gives a width of 100. getFieldOrder must list the fields in native layout order so
     * that JNA marshals them correctly.
     */
    public static class RECT extends Structure {
        public int left;
        public int top;
        public int right;
        public int bottom;
        public int getWidth() { return right-left; }
        public int getHeight() { return bottom-top; }
        public Rectangle toRectangle() { return new Rectangle(left, top, getWidth(), getHeight()); }
        protected List getFieldOrder() {
            List l = new ArrayList(4);
            l.add("left");
            l.add("top");
            l.add("right");
            l.add("bottom");
            return l;
        }
    }

    /**
     * Layout that GetWindowInfo fills in. The nested RECTs are embedded by value, and
     * getFieldOrder fixes their order. toString prints only the geometry, border and status
     * fields.
     */
    public static class WINDOWINFO extends Structure {
        public int    cbSize;
        public RECT   rcWindow;
        public RECT   rcClient;
        public int    dwStyle;
        public int    dwExStyle;
        public int    dwWindowStatus;
        public int    cxWindowBorders;
        public int    cyWindowBorders;
        public int    atomWindowType;
        public int    wCreatorVersion;
        protected List getFieldOrder() {
            List l = new ArrayList(4);
            l.add("cbSize");
            l.add("rcWindow");
            l.add("rcClient");
            l.add("dwStyle");
            l.add("dwExStyle");
            l.add("dwWindowStatus");
            l.add("cxWindowBorders");
            l.add("cyWindowBorders");
            l.add("atomWindowType");
            l.add("wCreatorVersion");
            return l;
        }

        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("cbSize=").append(cbSize).append("\n");
            b.append("rcWindow=").append(rcWindow.toRectangle()).append("\n");
            b.append("rcClient=").append(rcClient.toRectangle()).append("\n");
            b.append("cxWindowBorders=").append(cxWindowBorders).append("\n");
            b.append("cyWindowBorders=").append(cyWindowBorders).append("\n");
            b.append("dwWindowStatus=").append(Integer.toHexString(dwWindowStatus)).append("\n");
            return b.toString();
        }
    }

    /**
     * Wraps an int window handle. wasOnTop stays null until the first WINDOWINFO read records the
     * WS_EX_TOPMOST bit, and later reads do not overwrite it.
     */
    private static class Win32NativeWindow extends AbstractNativeWindow {
        Integer id;
        Boolean wasOnTop;

        Win32NativeWindow(int handle) {
            this.id = handle;
        }

        public Object getId() {
            return id;
        }

        public String getTitle() {
            // Reads at most 1024 bytes of ANSI title text. Native.toString stops at the first zero
            // byte.
            byte[] buffer = new byte[1024];
            User32.instance.GetWindowTextA(id, buffer, buffer.length);
            return Native.toString(buffer);
        }

        public Rectangle getRect() {
            return getRect(null);
        }

        /**
         * Passing a rectangle selects the GetWindowInfo path, which fills outClientRect with the
         * client area and returns the outer rectangle. After a restore it reads once more. A
         * ChangeEvent is fired when either rectangle is empty or the window is not visible, so
         * that listeners are told the window can't be used as it stands.
         */
        public Rectangle getRect(Rectangle outClientRect) {
            if (outClientRect != null) {
                WINDOWINFO info = new WINDOWINFO();
                User32.instance.GetWindowInfo(id, info);
                outClientRect.setRect(info.rcClient.toRectangle());
                Rectangle r = info.rcWindow.toRectangle();
                if (r.x <= -32000) {
                    // Restore minimized
                    User32.instance.ShowWindow(id, SW_RESTORE);
                    User32.instance.GetWindowInfo(id, info);
                    outClientRect.setRect(info.rcClient.toRectangle());
                    r = info.rcWindow.toRectangle();
                }
                if (r.isEmpty() || outClientRect.isEmpty() || !isVisible())
                    getSupport().fireEvent(this, new ChangeEvent(this), null);
                if (wasOnTop == null) wasOnTop = (info.dwExStyle & WS_EX_TOPMOST) != 0;
                return r;
            }
            // Without an out rectangle, only GetWindowRect is used. If the rectangle is still
            // empty after a restore, a second restore and a 50 ms pause give the window time to
            // lay out. An interrupt is swallowed, and the last rectangle read is returned.
            RECT r = new RECT();
            User32.instance.GetWindowRect(id, r);
            Rectangle rect = r.toRectangle();
            if (rect.x <= -32000) {
                // Restore minimized
                User32.instance.ShowWindow(id, SW_RESTORE);
                try {
                    User32.instance.GetWindowRect(id, r);
                    rect = r.toRectangle();
                    if (rect.isEmpty()) {
                        // Restore minimized
                        User32.instance.ShowWindow(id, SW_RESTORE);
                        Thread.sleep(50);
                        User32.instance.GetWindowRect(id, r);
                        rect = r.toRectangle();
                    }
                } catch (InterruptedException e) {}
            }
            if (rect.isEmpty() || !isVisible())
                getSupport().fireEvent(this, new ChangeEvent(this), null);
            return rect;
        }

        public Rectangle getClientRect() {
            WINDOWINFO info = new WINDOWINFO();
            User32.instance.GetWindowInfo(id, info);
            // If the client rectangle reports x <= -32000, the window is restored and the full
            // window rectangle from getRect(null) is returned in place of the client area.
            if (wasOnTop == null) wasOnTop = (info.dwExStyle & WS_EX_TOPMOST) != 0;
            Rectangle rect = info.rcClient.toRectangle();
            if (rect.x <= -32000) {
                User32.instance.ShowWindow(id, SW_RESTORE);
                rect = getRect(null);
            }
            if (rect.isEmpty())
                getSupport().fireEvent(this, new ChangeEvent(this), null);
            return rect;
        }

		/**
		 * Moves this window to the given position, keeping its size.
		 * @param x
		 * @param y
		 * @return the result of the native MoveWindow call.
		 */
        public boolean move(int x,int y) {
            // The window is restored first so that the width and height kept by MoveWindow are its
            // real size, not the values reported while it sits at x <= -32000.
            Rectangle r = getRect(null);
            if (r.x <= -32000) {
                // Restore minimized
                User32.instance.ShowWindow(id, SW_RESTORE);
                r = getRect(null);
            }
            return User32.instance.MoveWindow(id, x, y, r.width, r.height, true);
        }
        
        /**
         * Moves and resizes this window.
         * @param x
         * @param y
         * @param width
         * @param height
         * @return the result of the native MoveWindow call.
         */
        public boolean move(int x,int y, int width, int height) {
        	return User32.instance.MoveWindow(id, x, y, width, height, true);
        }

        public boolean bringToBack(Object handle) {
            // On the first call, the topmost flag and the left edge come from a single WINDOWINFO
            // read. Later calls use getRect(). The window is then restored if needed, made topmost
            // and raised, and the method returns false.
            int x = 0;
            if (wasOnTop == null) {
                WINDOWINFO info = new WINDOWINFO();
                User32.instance.GetWindowInfo(id, info);
                wasOnTop = (info.dwExStyle & WS_EX_TOPMOST) != 0;
                x = info.rcWindow.left;
            } else {
                x = getRect().x;
            }
            if (x <= -32000) {
                User32.instance.ShowWindow(id, SW_RESTORE);
            }
            setTopMost();
            bringToFront();
            return false;
        }

        public boolean bringToFront() {
            // SetForegroundWindow gives the window input focus, and BringWindowToTop raises it in
            // the z-order. It reports true whatever the native results are.
            User32.instance.SetForegroundWindow(id);
            User32.instance.BringWindowToTop(id);
            return true;
        }

        public boolean isVisible() {
            // Counts as visible only when the window style is visible and its left edge is above
            // -32000.
            if (User32.instance.IsWindowVisible(id)) {
                RECT r = new RECT();
                User32.instance.GetWindowRect(id, r);
                return r.left > -32000;
            }
            return false;
        }

        public void lock(Object owner) {
            // After the base class records the owner, the window is restored if needed and raised
            // through bringToBack.
            super.lock(owner);
            bringToBack(null);
        }

        public void release(Object owner) {
            if (wasOnTop != null && !wasOnTop) {
            }
            super.release(owner);
        }

        public Object getProcessID() {
            // Returns the owning process ID as a boxed Integer, which getWindowByExecutableName
            // and killProcess both rely on.
            IntByReference pbr = new IntByReference();
            User32.instance.GetWindowThreadProcessId(id, pbr);
            return pbr.getValue();
        }

        public void setTopMost() {
            // With SWP_NOMOVE and SWP_NOSIZE the zero coordinates are ignored, so only the z-order
            // changes.
            User32.instance.SetWindowPos(id, HWND_TOPMOST, 0,0,0,0, SWP_NOMOVE | SWP_NOSIZE);
        }

        public void close() {
            // WM_CLOSE is sent only to a visible window. SendMessageA blocks until the window
            // procedure has handled the message.
            if (isVisible()) {
                User32.instance.SendMessageA(id, WM_CLOSE, 0,0);
            }
        }

        /**
         * w and h are client-area sizes; the border overhead is added back. For example, a 816x639
         * window with an 800x600 client area and w=1024 gives nw=1024+16=1040. A null argument
         * keeps that outer dimension, and the position stays the same.
         */
        public void setSize(Integer w, Integer h) {
            Rectangle cr = new Rectangle();
            Rectangle r = getRect(cr);
            int nw = r.width;
            if (w != null) nw = w + (r.width-cr.width);
            int nh = r.height;
            if (h != null) nh = h + (r.height-cr.height);
            User32.instance.MoveWindow(id, r.x, r.y, nw, nh, true);
        }

    }
}
