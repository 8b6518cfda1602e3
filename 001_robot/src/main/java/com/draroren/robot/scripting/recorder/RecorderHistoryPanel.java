package com.draroren.robot.scripting.recorder;

import com.draroren.robot.gui.project.DeleteAction;
import com.draroren.robot.scripting.project.ProjectBean;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DateFormat;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

/**
 * The recorder history: the screenshots of the rapid recording sessions, one session at a time
 * (chosen in a list, latest first), shown by a {@link RecorderHistoryImageViewer}.
 */
class RecorderHistoryPanel extends JPanel implements ActionListener {

    /**
     * A single panel, shared by the single history window.
     */
    private static RecorderHistoryPanel instance;

    private final DefaultComboBoxModel<SessionItem> sessions = new DefaultComboBoxModel<SessionItem>();
    private final JComboBox<SessionItem> cmbSessions = new JComboBox<SessionItem>(sessions);
    private final RecorderHistoryImageViewer viewer;

    private RecorderHistoryPanel() {
        super(new BorderLayout(5, 5));
        viewer = new RecorderHistoryImageViewer(this);
        JPanel north = new JPanel(new BorderLayout(5, 5));
        north.add(new JLabel("Recording session:"), BorderLayout.WEST);
        north.add(cmbSessions, BorderLayout.CENTER);
        add(north, BorderLayout.NORTH);
        add(viewer, BorderLayout.CENTER);
        cmbSessions.addActionListener(this);
    }

    /** Returns the panel (there is one). */
    static synchronized RecorderHistoryPanel getSharedInstance() {
        if (instance == null) {
            instance = new RecorderHistoryPanel();
        }
        return instance;
    }

    /**
     * Adds a session at the top of the list and shows it (the selection shows it).
     * @param session the session.
     */
    void addSession(RecorderHistorySession session) {
        SessionItem item = new SessionItem(session);
        // Index 0 keeps the latest session first. Changing the selection fires actionPerformed,
        // which shows it.
        sessions.insertElementAt(item, 0);
        cmbSessions.setSelectedItem(item);
    }

    /** Shows the session chosen in the list. */
    @Override
    public void actionPerformed(ActionEvent e) {
        showSelected();
    }

    private void showSelected() {
        SessionItem item = (SessionItem) cmbSessions.getSelectedItem();
        // The selection is null when the list is empty; the viewer then gets null.
        viewer.setRecordBeans(item == null ? null : item.session.getBeans());
    }

    /**
     * Deletes an entry together with its command: the command's line is removed from the
     * script, the template image and its properties are deleted (and the collection folder
     * when the recording created it and it is left empty).
     * @param bean the entry.
     */
    void delete(RecorderHistoryImageBean bean) {
        Element e = bean.getElement();
        // The line is used only while it belongs to the document the script still holds. After the
        // script's document is replaced, the line is left alone.
        if (e != null && bean.getInterpret() != null && e.getDocument() == bean.getInterpret().getDocument()) {
            Document doc = e.getDocument();
            try {
                int start = e.getStartOffset();
                // The last element of a Swing document ends one past its length, so the end is
                // clamped to stay in range.
                int end = Math.min(e.getEndOffset(), doc.getLength());
                // The line must still hold the command; the user may have changed the script
                if (doc.getText(start, end - start).trim().toLowerCase().startsWith(bean.getCommand().toLowerCase())) {
                    doc.remove(start, end - start);
                }
            } catch (BadLocationException ex) {
                ex.printStackTrace();
            }
        }
        File file = bean.getTemplateFile();
        File dir = file.getParentFile();
        // The properties file is named after the whole file name, e.g. "a.png" has
        // "a.png.properties".
        DeleteAction da = new DeleteAction("", new File[] {file, new File(dir, file.getName() + ".properties")}, null, false);
        // No confirmation is asked; any message window belongs to this panel's window.
        da.setInteractive(false);
        da.setMessageWindowOwner(SwingUtilities.getWindowAncestor(this));
        da.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, ""));
        ProjectBean.firePropertyChangeEvent(ProjectBean.PROPERTY_CHANGE_IMAGE_DELETED, null, file);
        // list() gives null when the folder cannot be listed. Only an empty folder that the
        // recording created is removed.
        String[] left = dir.list();
        if (bean.isCollectionCreated() && left != null && left.length == 0 && dir.delete()) {
            ProjectBean.firePropertyChangeEvent(ProjectBean.PROPERTY_CHANGE_IMAGE_DELETED, null, dir);
        }
        bean.setDeleted(true);
        // Shows the selected session again, so the entry's deleted flag is reflected.
        showSelected();
    }

    /** A session in the list, named by its start time and number of images. */
    private static class SessionItem {

        final RecorderHistorySession session;

        SessionItem(RecorderHistorySession session) {
            this.session = session;
        }

        @Override
        public String toString() {
            int n = 0;
            // The list's own lock is held while iterating, so writers that lock it too cannot
            // change it meanwhile.
            synchronized (session.getBeans()) {
                for (RecorderHistoryImageBean b : session.getBeans()) {
                    n += b.isDeleted() ? 0 : 1;
                }
            }
            // Example: three entries, one of them deleted, read "<date and time> (2 images)".
            return DateFormat.getDateTimeInstance().format(session.getStartTime()) + " (" + n + " images)";
        }
    }
}
