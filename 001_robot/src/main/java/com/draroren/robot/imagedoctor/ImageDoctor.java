package com.draroren.robot.imagedoctor;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.imgrecords.ImageRecordBean;
import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * This class registers image comparison failures invoked during script execution
 * and controls whether it should record the failed images or try to resolve them
 * in a GUI.
 * <p>
 * When such a failure is detected and the Image Doctor is enabled, it determines
 * whether it should record it or pop up the warning window while executing the
 * running script. The recording is done if any of the following conditions is true:
 *   <li>The Robot is executing in the CLI mode,
 *   <li>The Robot is executing in the GUI mode with the -r CLI option (unattended mode)
 *       and {@link #isWarningInAutoModeEnabled()} returns false.
 * </p>
 * <p>
 * For failure recording the image from the Robot's client is saved to a file of the name with
 * this pattern: <code>"screen" + &lt;hexadecimal millisecond system time&gt; + ".png"</code>
 * into the folder with this path:
 * <code>&lt;USER_DIR&gt;/imgdoctor</code> where <code>&lt;USER_DIR&gt;</code> is either the
 * user's home folder or the currently open project folder (see {@link #getDoctorPath(ProjectBean)}).
 * </p>
 * <p>
 * Otherwise the Image Doctor pops up a warning message.
 * </p>
 * <p>
 * The single instance is obtained through {@link #getInstance()}.
 */
public class ImageDoctor implements Configurable, WindowListener, Runnable, FilenameFilter {

    /**
     * Context key which, when present in the scripting context, makes the Image
     * Doctor skip handling of the image comparison failure.
     */
    public static final String CONTEXT_SKIP_IMAGE_DOCTOR_FLAG = "CONTEXT_SKIP_IMAGE_DOCTOR_FLAG";
    
    // The preference key - controls the running status of the Image Doctor
    private static final String CFG_KEY_IMAGE_DOCTOR_ENABLED = "imgDoctor.enable";

    // The preference controlling whether warning should be shown while Robot runs 
    // with the -r/--run CLI parameter
    public static final String CFG_KEY_IMAGE_DOCTOR_ENABLE_WARNING_IN_RUN_MODE = "imgDoctor.enableWarningInRunMode";
    // The preference key controlling whether failures are logged
    static final String CFG_KEY_IMAGE_DOCTOR_ENABLE_LOG = "imgDoctor.enableLog";
    // The preference that holds information about the newly recorded images
    static final String CFG_KEY_IMAGE_DOCTOR_RECORDS = "imgDoctor.backups";
    // The preference key that enables pop up of the Image Doctor Records list upon the GUI start if
    // there are new records.
    static final String CFG_KEY_IMAGE_DOCTOR_ENABLE_RECORD_POPUP = "imgDoctor.enableRecordPopup";
    // The preference key controlling whether the hint for the Resolve Now action is shown to the user
    static final String CFG_KEY_IMAGE_DOCTOR_SHOW_RESOLVE_HINT = "imgDoctor.enableResolveHint";
    
    // An action constant
    static final int ACTION_RESOLVE = 0;
    // An action constant
    static final int ACTION_RECORD = 1;
    // An action constant
    static final int ACTION_IGNORE = 2;
    // An action constant
    static final int ACTION_STOP = 3;
    
    // The name of the doctor's home folder within the project or user folder (main)
    static final String IMAGE_DOCTOR_FOLDER_NAME = "imgdoctor";
    // The prefix of all semi-generated image files
    static final String IMAGE_DOCTOR_IMAGE_PREFIX = "screen";
    // The format of the images files
    static final String IMAGE_DOCTOR_IMAGE_FORMAT = "png";
    // The record separator for records held as a preference
    static final String IMAGE_DOCTOR_RECORD_SEPARATOR = ";";
    
    // The singleton
    private static ImageDoctor instance;
    
    // Determines whether the Robot was started in unattented mode.
    private final boolean inRunMode;
    
    // Determines whether the Image Doctor is active and can register image comparison failures.
    // The initial value is read from the CFG_KEY_IMAGE_DOCTOR_ENABLED property
    private boolean enabled;
    
    /**
     * Creates a new instance of the Image Doctor
     */
    private ImageDoctor() {
        // A missing preference counts as enabled.
        Boolean b = UserConfiguration.getInstance().getBoolean(CFG_KEY_IMAGE_DOCTOR_ENABLED);
        enabled = b == null || b.booleanValue();
        MainFrame mf = MainFrame.getInstance();
        // With no main frame this behaves like unattended run mode. The value is fixed for the
        // singleton's lifetime.
        inRunMode = mf == null || mf.isStartedInExecMode();
        
        // Check whether there are unresolved records from previous session and show a message in that case.
        if (!inRunMode && mf != null) {
            // A missing or non-positive popup preference means ask or open (see run()). A positive
            // value means never, so no listener is added.
            Integer i = UserConfiguration.getInstance().getInteger(CFG_KEY_IMAGE_DOCTOR_ENABLE_RECORD_POPUP);
            if (i == null || i.intValue() <= 0) {
                String records = UserConfiguration.getInstance().getString(CFG_KEY_IMAGE_DOCTOR_RECORDS);
                if (records != null && !records.isEmpty()) {
                    // The records prompt runs once the main window opens (see windowOpened).
                    mf.addWindowListener(this);
                    // The records move from the configuration into the override table. While an
                    // override entry exists, record() appends there and does not save the
                    // configuration.
                    UserConfiguration.getInstance().remove(CFG_KEY_IMAGE_DOCTOR_RECORDS);
                    UserConfiguration.getInstance().getOverrideTable().put(CFG_KEY_IMAGE_DOCTOR_RECORDS, records);
                }
            }
        }
    }
    
    /**
     * Gets the singleton of the ImageDoctor.
     * @return the single instance.
     */
    public static ImageDoctor getInstance() {
        // Created on first use. Construction reads the configuration and may register a listener
        // on the main frame.
        if (instance == null) instance = new ImageDoctor();
        return instance;
    }

    /**
     * Checks whether the Image Doctor is currently enabled and allowed to record or
     * repair image comparison failures.
     * @return whether the Image Doctor is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enables or disables the Image Doctor to manage additional image comparison
     * failures.
     * @param enabled if true, the Image Doctor can record/process image comparison
     *                failures, otherwise the failures are ignored.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isWarningInAutoModeEnabled() {
        Boolean b = UserConfiguration.getInstance().getBoolean(CFG_KEY_IMAGE_DOCTOR_ENABLE_WARNING_IN_RUN_MODE);
        // A missing preference means no warning in run mode.
        return b != null && b;
    }
    
    public void setWarningInAutoModeEnabled(boolean enabled) {
        Boolean b = UserConfiguration.getInstance().getBoolean(CFG_KEY_IMAGE_DOCTOR_ENABLE_WARNING_IN_RUN_MODE);
        // Written only when the value differs or was never set.
        if (b == null || enabled != b) {
            UserConfiguration.getInstance().setBoolean(CFG_KEY_IMAGE_DOCTOR_ENABLE_WARNING_IN_RUN_MODE, enabled);
        }
    }
    
    /*
     * Invoked when an image comparison failure event occurs so the Image Doctor handles
     * registration of the failure.
     */
    public void handleFailedComparison(ScriptEvent e) throws InterruptedException, InvocationTargetException {
        // Only the two comparison-failure event types, 27 and 28, are accepted.
        if (e.getType() != 27 &&
                e.getType() != 28) {
            throw new IllegalArgumentException("The argument script event must be one of the "+
                    "SCRIPT_CMD_COMPARISON_FAILED_* (code 27 or 28) types!");
        }
        ScriptingContext ctx = e.getContext();
        if (ctx != null) {
            // The skip flag is removed while it is tested, so it suppresses handling of a single
            // failure.
            if (ctx.remove(CONTEXT_SKIP_IMAGE_DOCTOR_FLAG) != null) {
                // Do not handle the image
                return;
            }
        }
        if (enabled) {
            boolean isGUI = MainFrame.getInstance() != null;
            // Run mode records the failure unless a GUI exists and warnings are enabled.
            // Interactive GUI mode always shows the warning and never records.
            if (inRunMode) {
                // In unattended mode the image doctor should by default record all comparison
                // failures as long as it is enabled. If the user wants to enable real time
                // management of the failures, the Script->Enable Image Doctor Warnings menu item
                // should be selected.
                boolean popUpWarning = false;
                if (isGUI) {
                    popUpWarning = isWarningInAutoModeEnabled();
                }
                if (popUpWarning) {
                    popUpWarning(e);
                } else {
                    try {
                        record(e.getContext(), e.getType());
                    } catch (Throwable ex) {
                        // Recording errors are printed and not passed on to the caller.
                        ex.printStackTrace(System.out);
                    }
                }
            } else if (isGUI) {
                popUpWarning(e);
            }
        }
    }

    /*
     * Shows the warning dialog on the event dispatch thread
     */
    void popUpWarning(ScriptEvent e) throws InterruptedException, InvocationTargetException {
        // invokeAndWait blocks the script thread until the warning is handled. It throws if called
        // on the dispatch thread itself, hence the check.
        RuntimeMessageRunnable runnable = new RuntimeMessageRunnable(e);
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeAndWait(runnable);
        }
    }
    
    void record(ScriptingContext ctx, int failureType) throws IOException {
        // The image must be a RenderedImage, such as a BufferedImage, for the cast before
        // ImageIO.write.
        Image img = ctx.getClient().getImage();
        
        // Discover the target folder
        ProjectBean project = ctx.getProject();
        String home;
        if (project != null) {
            home = project.getProjectPath().getAbsolutePath();
        } else {
            home = System.getProperty("user.home");
        }

        // Create the folder if necessary
        File dir = new File(home, IMAGE_DOCTOR_FOLDER_NAME);
        dir.mkdirs();

        // Try to save the screen
        long time = System.currentTimeMillis();
        File f;
        // The hex time is incremented until a free name is found. For example, if screen1a0.png
        // exists, screen1a1.png is tried next.
        do {
            String baseName = IMAGE_DOCTOR_IMAGE_PREFIX+Long.toHexString(time);
            f = new File(dir, baseName+"."+IMAGE_DOCTOR_IMAGE_FORMAT);
            time++;
        } while (f.exists());
        
        ImageIO.write((RenderedImage) img, IMAGE_DOCTOR_IMAGE_FORMAT, f);
        ImageRecordBean bean = ImageRecordBean.create(ctx, f, failureType);
        bean.save();
        
        // An override entry means records were moved there at startup, so new paths stay in
        // memory. Otherwise they go to the stored value, which is saved at once.
        String records = (String) UserConfiguration.getInstance().getOverrideTable().get(CFG_KEY_IMAGE_DOCTOR_RECORDS);
        boolean override = true;
        if (records == null) {
            override = false;
            records = UserConfiguration.getInstance().getString(CFG_KEY_IMAGE_DOCTOR_RECORDS);
        }
        
        if (records != null && !records.isEmpty()) {
            // Paths are joined with the separator, for example "a.png;b.png". getNewBeans splits
            // on the same separator.
            records = records + IMAGE_DOCTOR_RECORD_SEPARATOR + f.getAbsolutePath();
        } else {
            records = f.getAbsolutePath();
        }
        if (override) {
            UserConfiguration.getInstance().getOverrideTable().put(CFG_KEY_IMAGE_DOCTOR_RECORDS, records);
        } else {
            UserConfiguration.getInstance().setString(CFG_KEY_IMAGE_DOCTOR_RECORDS, records);
            UserConfiguration.saveConfiguration();
        }
        
        Boolean b = UserConfiguration.getInstance().getBoolean(CFG_KEY_IMAGE_DOCTOR_ENABLE_LOG);
        // A missing log preference means logging is on.
        if (b == null || b.booleanValue()) {
            ctx.getExecutionLog().logInfo("Image Doctor: Failure recorded for eventual later resolution.");
        }
    }
    
    @Override
    public void setConfiguration(UserConfiguration cfg) {
    }

    @Override
    public List<Preference> getPreferences() {
        // The integer preferences default to -1, the "ask" value run() expects.
        List<Preference> l = new ArrayList<Preference>();
        String container = "Image Doctor Preferences";

        String desc =
                "<html><body>This option enables <b>Image Doctor</b> on Robot start up. " +
                "<ul><li>If Robot runs in the CLI mode (with the <a href=\""+"http://localdoc/cli/clioptions.html#n"+"\">-n/--nodisplay</a> CLI option) " +
                "the status can be only changed from the script through a call of the " +
                "<a href=\""+"http://localdoc/scripting/commref.html#imagedoctor"+"\">ImageDoctor</a> command.</li>" +
                "<li>If Robot runs in the GUI mode you may also enable or disable it manually any time through the menu or tool bar.</li></ul></body></html>.";
        Preference p = new Preference(
                CFG_KEY_IMAGE_DOCTOR_ENABLED,
                3,
                "Start Image Doctor on Robot start up", desc);
        p.setPreferredContainerName(container);
        p.setDefaultValue(Boolean.TRUE, true);
        l.add(p);
        
        desc =
                "<html><body>The <b>Image Doctor</b> pop up window is by default set off when " +
                "Robot is started in the GUI mode with the <a href=\""+"http://localdoc/cli/clioptions.html#r"+"\">-r/--run</a> " +
                "CLI option. Any image comparison failure is then recorded through the " +
                "<a href=\""+"http://localdoc/gui/imgdoctor.html#records"+"\">Image Doctor Records</a> facility as " +
                "long as the Image Doctor is enabled. This allows the script to fail in " +
                "the standard way in unattended mode. To enable the pop up set on this preference or select the " +
                "<b><i>Script->Enable Image Doctor Warning</i></b> menu item.</body></html>.";
        p = new Preference(
                CFG_KEY_IMAGE_DOCTOR_ENABLE_WARNING_IN_RUN_MODE,
                3,
                "Enable the Image Doctor Warning pop up when running with -r/--run in the GUI mode", desc);
        p.setPreferredContainerName(container);
        p.setDefaultValue(Boolean.FALSE, true);
        l.add(p);

        desc =
                "<html><body>When Robot is started without the <a href=\""+"http://localdoc/cli/clioptions.html#r"+"\">-r/--run</a> " +
                "CLI option and there are new image comparison failure record(s), the " +
                "<a href=\""+"http://localdoc/gui/imgdoctor.html"+"\">Image Doctor Records</a> window will pop up " +
                "on the Robot's GUI start up. To disable this behavior set off the check box.</body></html>.";
        p = new Preference(
                CFG_KEY_IMAGE_DOCTOR_ENABLE_RECORD_POPUP,
                7,
                "Show Image Doctor Records on standard start up when new records are available", desc);
        p.setPreferredContainerName(container);
        p.setDefaultValue(-1, false);
        l.add(p);

        desc =
                "<html><body>When the user selects <b>Resolve Now</b> in the <b>Image Doctor</b> " +
                "window, a message with instructions gets displayed. This option allows to suppress it.</body></html>.";
        p = new Preference(
                CFG_KEY_IMAGE_DOCTOR_SHOW_RESOLVE_HINT,
                7,
                "Show the instructions when the user chooses to resolve a record", desc);
        p.setPreferredContainerName(container);
        p.setDefaultValue(-1, false);
        l.add(p);
        
        desc =
                "<html><body>This option controls whether each image comparison failure handled " +
                "through the <b>Image Doctor</b> window will be logged to the execution log.</body></html>.";
        p = new Preference(
                CFG_KEY_IMAGE_DOCTOR_ENABLE_LOG,
                3,
                "Log incidents to the execution log", desc);
        p.setPreferredContainerName(container);
        p.setDefaultValue(Boolean.TRUE, true);
        l.add(p);
        
        return l;
    }

    @Override
    public void windowOpened(WindowEvent e) {
        // The listener is removed first so the prompt appears only on the first opening.
        // invokeLater runs it after the open event has been handled.
        e.getWindow().removeWindowListener(this);
        EventQueue.invokeLater(this);
    }
    
    @Override public void windowClosing(WindowEvent e) {}
    @Override public void windowClosed(WindowEvent e) {}
    @Override public void windowIconified(WindowEvent e) {}
    @Override public void windowDeiconified(WindowEvent e) {}
    @Override public void windowActivated(WindowEvent e) {}
    @Override public void windowDeactivated(WindowEvent e) {}

    /**
     * Same folder rule as record(): the project folder if a project is given, otherwise the user
     * home.
     */
    File getDoctorPath(ProjectBean project) {
        String home;
        if (project != null) {
            home = project.getProjectPath().getAbsolutePath();
        } else {
            home = System.getProperty("user.home");
        }
        return new File(home, ImageDoctor.IMAGE_DOCTOR_FOLDER_NAME);
    }
    
    // Returns beans for new records
    List<ImageRecordBean> getNewBeans(boolean load) {
        // Unreadable paths and records that fail to load are skipped. If no records are stored,
        // the list is empty.
        List<ImageRecordBean> l = new ArrayList<ImageRecordBean>();
        String records = UserConfiguration.getInstance().getString(ImageDoctor.CFG_KEY_IMAGE_DOCTOR_RECORDS);
        if (records != null && !records.isEmpty()) {
            String[] s = records.split(ImageDoctor.IMAGE_DOCTOR_RECORD_SEPARATOR);
            for (String r : s) {
                try {
                    File f = new File(r);
                    if (f.canRead()) l.add(ImageRecordBean.load(f, load));
                } catch (IOException e) {}
            }
        }
        
        return l;
    }

    // Returns beans recorded within the project
    List<ImageRecordBean> getProjectBeans(boolean load) {
        List<ImageRecordBean> l = new ArrayList<ImageRecordBean>();
        File dir = getDoctorPath(ProjectBean.getCurrentProject());
        // Only files ending in .png in any case are loaded. listFiles returns null when the folder
        // is missing.
        File[] ff = dir.listFiles(this);
        if (ff != null && ff.length > 0) {
            for (File f : ff) {
                try {
                    l.add(ImageRecordBean.load(f, load));
                } catch (IOException e) {}
            }
        }
        
        return l;
    }
    
    @Override
    public void run() {
        Integer i = UserConfiguration.getInstance().getInteger(CFG_KEY_IMAGE_DOCTOR_ENABLE_RECORD_POPUP);
        // A missing value is treated as "ask".
        int flag = (i == null) ? -1 : i.intValue();
        
        // Flag <0: ask, flag=0: YES, flag>=1: NO
        if (flag < 0) {
            Object[] options = {"Yes, Open Image Doctor", "Not Now"};

            // Menu item text used to tell the user how to open the records later
            String mi = ApplicationSupport.getString("menu.ImgDoctorRecordsText");
            // A trailing comma plus one character is cut from the menu text, for example
            // "Records,R" becomes "Records".
            if (mi.charAt(mi.length()-2) == ',') {
                mi = mi.substring(0, mi.length() - 2);
            }
            // The chosen option index is stored as the preference. Index 0, "Yes", opens the
            // records below.
            flag = Utils.showConfigurableMessageDialog(
                    MainFrame.getInstance(),
                    "New Image Doctor Records Available",
                    "<html><body>The <b>Image Doctor</b> registered that one or more test scripts executed recently through the " +
                    "<a href=\""+"http://localdoc/cli/clioptions.html#r"+"\">-r/--run</a> CLI option experienced an " +
                    "<b>image comparison failure</b>. Would you like to view the records now?" +
                    "<br/><br/>You may optionally view the records through the " +
                    "<b>Script-&gt;" + mi +"</b> menu item later.</body></html>",
                    "Remember my preference and do not ask again",
                    "imgDoctor.enableRecordPopup",
                    options,
                    0,
                    false);
            
            // Store the user preference
            UserConfiguration.getInstance().setInteger(CFG_KEY_IMAGE_DOCTOR_ENABLE_RECORD_POPUP, flag);
        }
        // Only 0 opens the records dialog. Any positive value does nothing.
        if (flag == 0) {
            ImageDoctorAction a = new ImageDoctorAction();
            a.actionPerformed(null);
        }
    }
    
    @Override
    public boolean accept(File dir, String name) {
        // Null names are rejected. The extension check ignores case.
        return name != null && name.toLowerCase().endsWith("." + ImageDoctor.IMAGE_DOCTOR_IMAGE_FORMAT.toLowerCase());
    }
}
