/*
 * Shows the robot's command-line help in a modeless dialog. A background thread starts the robot's
 * Java start command with "-h", reads its standard output and posts the text to the text area on
 * the Swing event thread. The text is kept in the static cli field, so later dialogs show it at
 * once without starting the process again. reset() clears that cache and disposes the dialog that
 * is showing, which is tracked in the static instance field. The Copy button copies only the
 * selected text and is enabled only while there is a selection.
 */
package com.draroren.robot.rap;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * The command help dialog.
 */
class CliDialog extends JDialog implements Runnable, ActionListener, CaretListener {
    
    /** The CLI output. */
    static String cli;
    private final JTextArea txa = new JTextArea();
    private final JButton btnCopy = new JButton();
    private final JButton btnClose = new JButton();
    private final String robotPath;
    
    private static CliDialog instance;
    
    /**
     * Clearing cli makes the next setVisible(true) run the help command again; disposing the open
     * dialog also sets instance to null through the overridden dispose().
     */
    static void reset() {
        cli = null;
        if (instance != null) {
            instance.dispose();
        }
    }

    CliDialog(Window owner, String robotPath) {
        super(owner, Dialog.ModalityType.MODELESS);
        this.robotPath = robotPath;
        init();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // The worker thread starts only when nothing is cached, and the wait cursor stays
            // until the worker resets it on the event thread, after either success or failure.
            if (cli == null) {
                Thread t = new Thread(this);
                t.setDaemon(true);
                t.start();
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
            }
            pack();
            setLocationRelativeTo(getOwner());
            // Records the dialog being shown so that reset() can close it.
            instance = this;
        }
        super.setVisible(visible);
    }
              
    @Override
    public void run() {
        try {
            // Every failure is raised as an IOException with a localized message, so the catch
            // block below reports it to the user and closes the dialog.
            if (robotPath == null || robotPath.trim().isEmpty())
                    throw new IOException(Tools.getInstance().getString("agent.err.homeNotSet",
                        Tools.getInstance().getProperty("appNameShort")));
            
            File startScript = Tools.getInstance().getRobotStartExecutable(robotPath);
            
            if (!startScript.exists())
                throw new IOException(Tools.getInstance().getString("agent.err.scriptNotFound",
                    startScript.getAbsolutePath()));
            List<String> cmd = Tools.getInstance().getJavaStartCommand(startScript);
            // A null or empty command counts as a malformed start script; the returned list must
            // be modifiable because "-h" is appended to it.
            if (cmd == null || cmd.isEmpty())
                throw new IOException(Tools.getInstance().getString("agent.err.scriptFormatError",
                    startScript.getAbsolutePath()));
            cmd.add("-h");
            String[] args = cmd.toArray(new String[cmd.size()]);        
            // The process runs in the start script's directory, and its stderr goes to this
            // process's stderr, so only stdout is collected as the help text.
            ProcessBuilder pb = new ProcessBuilder(args).directory(startScript.getParentFile());
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);
            Process p = pb.start();
            // Reads stdout fully before waiting for exit, so the child never blocks on a full pipe.
            // The \A delimiter makes next() return the whole stream as one token.
            Scanner s = new Scanner(p.getInputStream()).useDelimiter("\\A");
            String result = s.hasNext() ? s.next() : ""; // This should not happen, let's not cause an NPE here
            p.waitFor();
            // Blank output is stored as null, so the next time the dialog opens it tries again
            // instead of caching an empty text.
            cli = result == null || result.trim().isEmpty() ? null : result;
            // Swing components may only be changed on the event thread, so the text and cursor
            // updates are queued there.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    txa.setText(cli);
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
            });
        } catch (final Exception ex) {
            // On failure the cursor is reset, the exception message is shown with this dialog as
            // parent, and the dialog is closed.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    JOptionPane.showMessageDialog(CliDialog.this, ex.getMessage());
                    CliDialog.this.dispose();
                }
            });
        }
    }
    
     @Override
    public void dispose() {
        // Clears the static reference before disposing, so reset() never disposes a dialog that is
        // already gone.
        instance = null;
        super.dispose();
    }

    private void init() {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(Tools.getInstance().getString("agent.params.cliHelpTitle"));
        JPanel pnlContent = new JPanel(new BorderLayout());
        
        txa.setColumns(80);
        txa.setRows(30);
        // Puts in the cached help text at once when it exists; otherwise the text stays empty
        // until the worker fills it.
        txa.setText(cli);
        txa.setEditable(false);
        txa.addCaretListener(this);
        pnlContent.add(new JScrollPane(txa), BorderLayout.CENTER);
        
        JPanel pnlSouth = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnCopy.setText(Tools.getInstance().getString("agent.controls.btnCopy"));
        btnCopy.setIcon(Tools.getInstance().getIcon("copy16.png"));
        btnCopy.setActionCommand("copy");
        btnCopy.addActionListener(this);
        // Starts disabled; caretUpdate enables it once text is selected.
        btnCopy.setEnabled(false);
        pnlSouth.add(btnCopy);
        
        btnClose.setText(Tools.getInstance().getString("agent.controls.btnClose"));
        btnClose.setIcon(Tools.getInstance().getIcon("cancel16.png"));
        btnClose.setActionCommand("close");
        btnClose.addActionListener(this);
        pnlSouth.add(btnClose);
        
        pnlContent.add(pnlSouth, BorderLayout.SOUTH);
        setContentPane(pnlContent);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if ("close".equals(e.getActionCommand()))
            dispose();
        else if ("copy".equalsIgnoreCase(e.getActionCommand())) { 
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // Only the selected text is copied, not the whole help output.
            StringSelection strSel = new StringSelection(txa.getSelectedText());
            clipboard.setContents(strSel, null);
        }
    }


    @Override
    public void caretUpdate(CaretEvent e) {
        // The dot and the mark differ exactly when a non-empty range is selected.
        btnCopy.setEnabled(e.getDot() != e.getMark());
    }
}
