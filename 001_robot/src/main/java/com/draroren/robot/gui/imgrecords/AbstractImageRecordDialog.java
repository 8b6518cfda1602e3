package com.draroren.robot.gui.imgrecords;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.gui.project.DeleteAction;
import com.draroren.robot.gui.project.ProjectGUIFacade;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.DocumentUtils;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A base dialog for showing image records.
 */
public abstract class AbstractImageRecordDialog extends JDialog implements 
        ActionListener, TreeSelectionListener, ChangeListener, WindowListener {    
    
    /** The tree containing all image records. */
    protected JTree tree = new JTree();

    /** The content description. */
    protected JEditorPane description;

    /** A panel with buttons. */
    protected JPanel pnlSouth = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    
    /** A panel with buttons in the right part of the dialog. */
    protected JPanel pnlRight = new JPanel(new GridBagLayout());

    /** The currently selected records in the tree. */
    protected List<ImageRecordBean> selected = new ArrayList<>();
    
    /** An empty HTML text to be used whenever the description should be cleared. */    
    protected static final String EMPTY_HTML = "<html><body></body></html>";
    
    // A map containing all created buttons and their associated commands
    private final Map<String, JButton> buttons = new HashMap<>();

    // The list of all opened editors which got modified in order to highlight the 
    // requested code line. These editors will be reset when this dialog closes.
    private final List<EditorPnl> highlights = new ArrayList<>();
    
    /**
     * Creates a new instance of this class.
     * @param owner         the owner of this dialog.
     * @param modalityType  the modality of this dialog.
     */
    protected AbstractImageRecordDialog(Window owner, Dialog.ModalityType modalityType) {
        // The base constructor calls init(), which calls the abstract createBottomComponent()
        // before any subclass field initializers or constructor body have run. Implementations
        // must not rely on their own instance fields there.
        super(owner, modalityType);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        init();
    }
    
    /**
     * Creates a new button.
     * @param label         the button label.
     * @param icon          the button icon.
     * @param actionCommand the action command.
     * @return the created button.
     * @throws IllegalArgumentException if there's already a button created for the specified action command.
     */
    private JButton createButton(String label, Icon icon, String actionCommand) {
        // Each action command maps to exactly one button, which keeps getButton() lookups
        // unambiguous.
        if (buttons.containsKey(actionCommand)) {
            throw new IllegalArgumentException("There's already a button for the command of '" + actionCommand + "'!");
        }
        JButton b = new JButton(label, icon);
        b.setActionCommand(actionCommand);
        b.addActionListener(this);
        buttons.put(actionCommand, b);
        return b;
    }
    
    /**
     * Creates a new button and adds it to the pane with buttons in the bottom part 
     * of the dialog.
     * @param label         the button label.
     * @param icon          the button icon.
     * @param actionCommand the action command.
     * @return the created button.
     * @throws IllegalArgumentException if there's already a button created for the specified action command.     
     */
    protected JButton createBottomButton(String label, Icon icon, String actionCommand) {
        JButton b = createButton(label, icon, actionCommand);
        pnlSouth.add(b);
        return b;
    }
    
    /**
     * Creates a new button and adds it to the pane with buttons in the right 
     * part of the dialog.
     * @param label         the button label.
     * @param icon          the button icon.
     * @param actionCommand the action command.
     * @return the created button.
     * @throws IllegalArgumentException if there's already a button created for the specified action command.     
     */    
    protected JButton createRightButton(String label, Icon icon, String actionCommand) {
        JButton b = createButton(label, icon, actionCommand);
        // The row index is the panel's component count, so buttons stack in the order they are
        // created.
        pnlRight.add(b, new GridBagConstraints(0, pnlRight.getComponentCount(), 1,1,1,0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
                new Insets(5,5,2,2), 0,0));
        return b;
    }    
    
    /**
     * Returns the button which is by default registered on the specified action command.
     * @param actionCommand the action command to be checked.
     * @return the registered button, or {@code null}.
     */
    protected JButton getButton(String actionCommand) {
        return buttons.get(actionCommand);
    }
    
    /**
     * Creates / recreates the tree of image records.
     */
    protected abstract void createTree();
    
    /**
     * Creates the component in the lower part of the dialog. This component should
     * usually show the details of the selected record / folder. 
     * This component will be added as the bottom component of a JSplitPane.
     * @param pane      the split pane to which the component will be added.
     */
    protected abstract void createBottomComponent(JSplitPane pane);
    
    /**
     * This method is called whenever the tree selection changes. Implementors should
     * transmit the details of the selection to the component created before in the
     * method createBottomComponent().
     * @param paths     the currently selected tree paths.
     */
    protected abstract void updateContent(TreePath[] paths);    
    
    /**
     * This method is called whenever the tree selection changes. Implementors should
     * update the buttons created using createBottomButton or createRightButton according
     * to the selection conditions.
     */
    protected abstract void updateButtons();
    
    /**
     * Sets the HTML description of an item being displayed on the top of the dialog.
     * @param desc      the description to be set as a HTML text.
     */
    protected void setHTMLDescription(String desc) {
        description.setText(desc);
    }
    
    /**
     * Initializes the dialog, make the necessary changes in the userinterface.
     */
    private void init() {
        JPanel content = new JPanel(new BorderLayout());
        JPanel pnlCenter = new JPanel(new BorderLayout()); 
        pnlCenter.setBorder(BorderFactory.createEtchedBorder());
        description = Utils.createHTMLMessagePane(EMPTY_HTML);
        pnlCenter.add(description, BorderLayout.NORTH);   
        
        // This empty filler takes all the extra vertical space (weighty 1), so the right-hand
        // buttons stay packed at the top. It sits at gridy 100, and createRightButton places each
        // button at the current component count, which already includes the filler. The first
        // button therefore lands at row 1, and buttons stay above the filler only while fewer than
        // 99 are added.
        pnlRight.add(new JPanel(), new GridBagConstraints(0, 100,1,1,1,1,GridBagConstraints.CENTER, 
                GridBagConstraints.BOTH, new Insets(0,0,0,0), 0,0));
        pnlCenter.add(pnlRight, BorderLayout.EAST);
        
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        split.setTopComponent(new JScrollPane(tree));
        split.setResizeWeight(0.8); // give 80% of extra space to the top part
        createBottomComponent(split); 
        pnlCenter.add(split, BorderLayout.CENTER);
        
        content.add(pnlCenter, BorderLayout.CENTER);
        content.add(pnlSouth, BorderLayout.SOUTH);
        setContentPane(content);
        tree.addTreeSelectionListener(this);
        addWindowListener(this);
    }

    @Override
    public void setVisible(boolean flag) {
        if (flag) {
            // Packing first computes the preferred size from the current layout. The dialog then
            // grows by 100 pixels each way, capped at 680x600. For example, a preferred 500x450
            // becomes 600x550, while 700x520 becomes 680x600.
            pack();
            // Buttons are updated before the size is taken, so their enabled state matches the
            // selection when the dialog first shows.
            updateButtons();
            Dimension d = getPreferredSize();
            d.width = Math.min(d.width + 100, 680);
            d.height = Math.min(d.height + 100, 600);
            setSize(d);
            Utils.centerOnScreen(this);
            Utils.adjustSizeAndLocation(this);
        }
        super.setVisible(flag);
    }
    
    /** Deletes the selected records and / or folders. */
    protected void delete(ActionEvent e) {
        List<File> files = new ArrayList<>();
        getSelectedRecords(null, files, null);
        // An empty selection deletes nothing and shows no dialog.
        if (!files.isEmpty()) {
            // Both the image and the record file of each selected record are passed for deletion.
            DeleteAction da = new DeleteAction("", 
                    files.toArray(new File[files.size()]), this, false);
            da.setMessageWindowOwner(this);
            da.actionPerformed(e);
        }
    }    
    
    /**
     * Opens the code associated with the selected record and highlights its line
     * for 2500 milliseconds.
     * @return the element of the highlighted line, or {@code null}.
     * @throws IOException if the script can't be opened.
     */
    protected Element open() throws IOException {
        return open(2500);
    }
    
    /**
     * Opens the code associated with the selected record.
     * @param time          the number of milliseconds to highlight the code.
     * @return the element of the highlighted line, or {@code null}.
     * @throws IOException if the script can't be opened.
     */
    protected Element open(long time) throws IOException {
        ImageRecordBean rb = getSelectedBean();
        if (rb != null) {
            
            // Open the script in the integrated editor
            EditorPnl ed = MainFrame.getInstance().getDocumentTabbedPane().
                    getEditorForFile(rb.getScriptFile(false), true, true);
            if (ed != null) {

                // Highlight the respective line
                Document doc = ed.getEditor().getDocument();
                // The record's line is treated as 1-based, so 1 is subtracted to address the
                // document's lines.
                Element elem = DocumentUtils.getElementForLine(doc, rb.getLine() - 1, 
                        doc.getDefaultRootElement());
                if (elem != null) {
                    ed.getEditor().setCaretPosition(elem.getStartOffset());
                    // Each editor is kept once, so resetCodeHighlights() clears it exactly once
                    // however many times open() is called.
                    if (!highlights.contains(ed)) {
                        highlights.add(ed);
                    }
                }
                ed.getEditor().highlight(elem, time);
                return elem;
            }
        }
        
        // Reached when there is no single selected record or no editor could be obtained, and any
        // earlier highlights are cleared.
        resetCodeHighlights();
        return null;
    }
    
    /**
     * Resets the code highlights in all editors in which highlights have been set.
     */
    protected void resetCodeHighlights() {
        for (EditorPnl ed : highlights) {
            // A null element with a 1 ms duration clears the highlight in that editor.
            ed.getEditor().highlight(null, 1L);
        }
        highlights.clear();
    }
    

    /**
     * Returns the TreePath which has ImageRecordBean as its last path component. 
     * @param bean      the bean to be found.
     * @return a TreePath composed of nodes going to the root, or {@code null}
     * if the specified bean is not part of the tree / model.
     */
    protected TreePath getPathForBean(ImageRecordBean bean) {
        
        // Find the bean in the tree
        DefaultMutableTreeNode n = findBean((DefaultMutableTreeNode)tree.getModel().getRoot(), bean);
        if (n != null) {
            return new TreePath(n.getPath());
        }
        
        return null;
    }
        
    /**
     * Finds the specified bean in the tree model.
     * @param node      the node to be checked for a matching bean.
     * @param bean      the bean to be found.
     * @return a found node, or {@code null} if the bean has not been found.
     */
    protected DefaultMutableTreeNode findBean(DefaultMutableTreeNode node, ImageRecordBean bean) {
        Object o = node.getUserObject();
        // Nodes are matched by the record file rather than by object identity. This lets a bean
        // captured before createTree() rebuilds the model still be found among the new nodes.
        if (o instanceof ImageRecordBean && bean.getFile().equals(((ImageRecordBean)o).getFile())) {
            return node;
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            DefaultMutableTreeNode n = findBean((DefaultMutableTreeNode)node.getChildAt(i), bean);
            if (n != null) {
                return n;
            }
        }
        
        return null;
    }
    
    /** 
     * Opens the project associated with the selected record. 
     * If the project is already open, do nothing.
     * @param refreshTree               whether the tree should be refreshed after 
     *        the project has been opened.
     */
    protected void openProject(boolean refreshTree) {
        File project = fetchProject();
        if (project != null) {
            // The bean is read before the project reopens and the tree is rebuilt, because the
            // rebuild discards the current selection.
            ImageRecordBean bean = getSelectedBean();
            AbstractAction action = ProjectGUIFacade.getReopenAction(project, true);
            action.actionPerformed(null);
            if (refreshTree) {
                // The tree is rebuilt only on request, then the previous record is expanded and
                // reselected if it still exists.
                createTree();
                TreePath tp = getPathForBean(bean);
                if (tp != null) {
                    tree.expandPath(tp);
                    tree.setSelectionPath(tp);
                }
            }
        }
    }
    
    /**
     * Fetches the project for the currently selected image record bean. Returns {@code null}
     * if either there is no project to open, or the associated project is already opened.
     * @return the project to be opened, or {@code null}.
     */
    protected File fetchProject() {
        try {
            ImageRecordBean rb = getSelectedBean();
            if (rb == null) {
                return null;
            }
            File project = rb.getProject();
            // A record whose project is already the current one yields null, so openProject() does
            // nothing.
            if (project != null && ProjectBean.getCurrentProject() != null) {
                File current = ProjectBean.getCurrentProject().getProjectPath();
                if (current.equals(project)) {
                    project = null;
                }
            }        
            return project;
        } catch (IllegalStateException e) {
            return null;
        }
    }
    
    /**
     * Collects the image record beans from the currently selected tree nodes. 
     * If the folders have been selected, all children records will be returned. 
     * Use this method to collect the selected records or files for further processing.
     * @param l             the list into which the image records will be added.
     *        If this is {@code null}, only the files will be added. If no file list
     *        is specified using the next parameter, this parameter should not be null.
     * @param files         the list into which the files will be added. 
     * @param imageOnly     whether only image files (true), only record files (false),
     *        or both (if null) should be returned. If set to null, the image file
     *        will always precede the associated record file.
     */
    protected void getSelectedRecords(List<ImageRecordBean> l, List<File> files, 
            Boolean imageOnly) {
        TreePath[] sel = tree.getSelectionPaths();
        if (sel != null && sel.length > 0) {
            for (TreePath p : sel) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode)p.getLastPathComponent();
                getSelectedRecords(n, l, files, imageOnly);
            }
        }        
    }
    
    /**
     * Collects the beans of image records from the specified node. 
     * @param node        the node from which te beans will be collected.
     * @param l           the list into which the image records will be added.
     *        If this null, only the files will be added. If no file list
     *        is specified using the next parameter, this parameter should not be null.
     * @param files       the list into which the files will be added. 
     * @param imageOnly   whether only image files (true), only record files (false),
     *        or both (if null) should be returned. If set to null, the image file
     *        will always precede the associated record file.
     */
    protected void getSelectedRecords(DefaultMutableTreeNode node, 
            List<ImageRecordBean> l, List<File> files, Boolean imageOnly) {
        Object o = node.getUserObject();
        if (o instanceof ImageRecordBean) {
            ImageRecordBean rb = (ImageRecordBean)o;
            if (l != null) {
                l.add(rb);
            }
            if (files != null) {
                // A null imageOnly adds both files, with the image file first and then the record
                // file.
                if ((imageOnly == null) || (imageOnly)) {
                    files.add(rb.getImageFile());
                }
                if ((imageOnly == null) || !imageOnly) {
                    files.add(rb.getFile());
                }
            }
        } 
        // Children are always visited, so selecting a folder collects every record beneath it. A
        // record selected both directly and through its folder is added twice.
        for (int i = 0; i < node.getChildCount(); i++) {
            getSelectedRecords((DefaultMutableTreeNode)node.getChildAt(i), l, files, imageOnly);
        }
    }    
    
    /**
     * Returns the currently selected image record, or {@code null}.
     * @return the currently selected image record, or {@code null}.
     */
    protected ImageRecordBean getSelectedBean() {
        TreePath[] sel = tree.getSelectionPaths();
        // Only an exact single selection counts; no selection or a multiple selection returns
        // null.
        if (sel != null && sel.length == 1) {
            // With exactly one path selected, getSelectionPath() returns that same path.
            DefaultMutableTreeNode n = (DefaultMutableTreeNode)tree.getSelectionPath().
                    getLastPathComponent();
            Object o = n.getUserObject();
            if (o instanceof ImageRecordBean) {
                return (ImageRecordBean)o;
            }
            return null;
        }
        return null;
    }    
    
    /** Updates the content on tree selection change. */
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // The list is cleared first so it mirrors only the current selection. Passing null for
        // files collects beans only.
        selected.clear();
        getSelectedRecords(selected, null, null);
        updateContent(tree.getSelectionPaths());
        updateButtons();
    }       
    
    /**
     * Collects the statistics for the records contained in this tree.
     * @param node    the node to be analyzed.
     * @return an array with the following items:
     * <p>- number of distinct image files
     * <p>- total size of the distinct image files
     * <p>- number of records whose parent node holds a {@code StringBuilder}
     * <p>- size of those records
     * <p>- number of the remaining records
     * <p>- size of the remaining records
     */
    protected long[] getStats(TreeNode node) {
        long[] data = new long[6];
        List<File> l = new ArrayList<>();
        getStats(node, data, l);
        return data;
    }
    
    private void getStats(TreeNode node, long[] data, List<File> processed) {
        DefaultMutableTreeNode dn = (DefaultMutableTreeNode)node;
        // Only leaf nodes are counted as records. Inner nodes are only descended into, even if
        // they hold a bean.
        if (node.isLeaf()) {
            if (dn.getUserObject() instanceof ImageRecordBean) {
                ImageRecordBean b = (ImageRecordBean)dn.getUserObject();
                // An image shared by several records is counted and sized once in slots 0 and 1.
                // Slots 2 to 5 still count every record. The lookup in the list is linear, so
                // large trees cost quadratic time here.
                if (!processed.contains(b.getImageFile())) {
                    data[0] ++;
                    data[1] += b.getSize();
                    processed.add(b.getImageFile());
                }
                DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
                // A root-level leaf has no parent and goes to the "remaining" slots.
                if (parent != null && parent.getUserObject() instanceof StringBuilder) {
                    data[2] ++;
                    data[3] += b.getSize();
                } else {
                    data[4] ++;
                    data[5] += b.getSize();
                }
            }
            
        } else {
            for (int i = 0; i < node.getChildCount(); i++) {
                getStats(node.getChildAt(i), data, processed);
            }
        }
    }
    
    /** Recreates the tree and updates the buttons on a state change. */
    @Override
    public void stateChanged(ChangeEvent e) {
        // The rebuild is deferred to the event dispatch thread, after the listener returns,
        // because tree and button changes must happen on that thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createTree();
                updateButtons();
            }
        });
    }  

    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void windowClosing(WindowEvent e) {
        resetCodeHighlights();
    }

    @Override
    public void windowClosed(WindowEvent e) {
        // A dispose() call, including the one DISPOSE_ON_CLOSE makes, fires windowClosed without
        // windowClosing, so highlights are reset on both paths. Running it twice is harmless
        // because the list is cleared after the first reset.
        windowClosing(e);
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }
    
}
