/*
 * A modal dialog moves or copies an image node's file into a "collection", which is a subdirectory
 * of the folder the image lives in. The combo box lists the existing sibling subdirectories plus
 * the image name without its extension, and the user can edit it. Every combo action, text edit
 * and copy-checkbox toggle calls updateFields, which keeps the label, the OK button state and the
 * status message in step. On OK, the target directory is created if it is missing and image.move
 * runs; only a successful move notifies DragAndDropHandler and closes the dialog.
 */
package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Moves/copies the selected ImageNode to a new or existing collection.
 */
class ConvertToCollectionAction extends AbstractAction{

    /**
     * Node whose file is moved; its parent directory is the base against which every collection
     * name is resolved.
     */
    final ImageNode image;

    ConvertToCollectionAction(ImageNode image){
        this.image=image;
        this.putValue(AbstractAction.NAME,"To collection...");
        this.putValue(AbstractAction.SMALL_ICON,ImageCollectionNode.icon1);
    }

    @Override
    public void actionPerformed(ActionEvent e){
        // A fresh dialog is built on each invocation; it is modal, so setVisible blocks until the
        // dialog is disposed.
        CollDialog dlg = new CollDialog(image);
        dlg.setVisible(true);
    }

    /**
     * The dialog is its own listener for the buttons, the combo box, the editor document and the
     * checkbox. It is also the FileFilter that selects the directories listed in the combo box.
     */
    private class CollDialog extends JDialog implements ActionListener,DocumentListener,ItemListener,FileFilter{

        JComboBox box = new JComboBox();
        JButton btnOK = new JButton(ApplicationSupport.getString("btnOk"),ApplicationSupport.getImageIcon("ok15.gif"));
        JCheckBox cbCopy = new JCheckBox("Copy the image");
        JLabel label = new JLabel("Move to collection");
        JLabel msg = new JLabel();

        CollDialog(ImageNode image){
            super(MainFrame.getInstance(),true);
            setTitle("Move/Copy Image To Collection");
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            JPanel pnlCenter = new JPanel(new GridBagLayout());
            pnlCenter.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),getTitle()));
            pnlCenter.add(label, new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,5,0,5),0,0));
            pnlCenter.add(box, new GridBagConstraints(1,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,5),0,0));
            pnlCenter.add(msg, new GridBagConstraints(1,1,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,5),40,0));
            pnlCenter.add(cbCopy, new GridBagConstraints(0,2,2,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,5),0,0));
            File f=image.getFile();
            File parent=f.getParentFile();
            // listFiles(this) applies accept() below, so only subdirectories are offered; a null
            // result leaves the list empty.
            File[] dirs = parent.listFiles(this);
            List<String> colls = new ArrayList<String>();
            if (dirs!=null) for (File dir:dirs) colls.add(dir.getName());
            // Offer the image name without extension as a new collection name
            String name=f.getName();
            int i = name.lastIndexOf('.');
            // The i>0 check keeps a name that only starts with a dot unchanged. For example,
            // "button.png" becomes "button", while ".png" stays ".png".
            if (i>0) name=name.substring(0,i);
            // Prevents a duplicate entry when a directory with that name already exists.
            if (!colls.contains(name)) colls.add(name);
            Collections.sort(colls);
            box.setModel(new DefaultComboBoxModel(colls.toArray()));
            box.setEditable(true);
            box.setSelectedItem(name);
            box.addActionListener(this);
            ((JTextField)box.getEditor().getEditorComponent()).getDocument().addDocumentListener(this);
            cbCopy.addItemListener(this);
            Font font=msg.getFont();
            // The status message uses a plain font two points smaller than the label default.
            font = new Font(font.getName(),Font.PLAIN,font.getSize()-2);
            msg.setFont(font);
            btnOK.addActionListener(this);
            btnOK.setActionCommand("ok");
            JButton btnCancel = new JButton(ApplicationSupport.getString("btnCancel"),ApplicationSupport.getImageIcon("cancel16.png"));
            btnCancel.addActionListener(this);
            btnCancel.setActionCommand("cancel");
            JPanel pnlSouth = new JPanel(new FlowLayout(FlowLayout.CENTER));
            pnlSouth.add(btnOK);
            pnlSouth.add(btnCancel);
            JPanel content = new JPanel(new BorderLayout());
            content.add(pnlSouth,BorderLayout.SOUTH);
            content.add(pnlCenter,BorderLayout.CENTER);
            setContentPane(content);
            // Running this before pack() sizes the dialog to the initial label and message texts.
            updateFields(null);
            pack();
            Utils.centerOnScreen(this);
            Utils.registerDialogForEscape(this,btnCancel);
        }

        @Override
        public void actionPerformed(ActionEvent e){
            if (box.equals(e.getSource())) updateFields(null);
            else if ("ok".equals(e.getActionCommand())){
                // The name is resolved against the same parent as in updateFields, so the
                // "new"/"existing" message describes this exact directory.
                File dir = new File(image.getFile().getParentFile(),box.getSelectedItem().toString());
                if (!dir.exists()) dir.mkdirs();
                // If the move fails, the dialog stays open so the user can pick another name.
                if (image.move(dir,cbCopy.isSelected())){
                    DragAndDropHandler.getInstance().finishFileChange(new AbstractProjectTreeNode[]{image});
                    dispose();
                }
            }
            else dispose();
        }

        /**
         * The event argument is not used; every trigger leads to the same full recomputation.
         */
        private void updateFields(DocumentEvent e){
            String action = cbCopy.isSelected() ? "Copy" : "Move";
            StringBuilder sb = new StringBuilder();
            sb.append(action).append(" to collection");
            String s = sb.toString();
            // The text is set only when it differs, so an unchanged label is not reassigned on
            // every keystroke.
            if (!s.equals(label.getText())) label.setText(s);
            Object name = box.getSelectedItem();
            // OK is enabled only when the editor text is non-empty and the combo box has a
            // selected item.
            boolean enable = ((JTextField)box.getEditor().getEditorComponent()).getDocument().getLength() > 0 && name!=null;
            if (btnOK.isEnabled()!=enable) btnOK.setEnabled(enable);
            // Clears the builder so it can be reused for the status message.
            sb.replace(0,sb.length(),"");
            if (enable){
                File dir = new File(image.getFile().getParentFile(),name.toString());
                sb.append(cbCopy.isSelected()?"Copying to":"Moving to");
                // For example, the name "button" with an existing "button" subdirectory and copy
                // unchecked gives "Moving to an existing collection".
                if (dir.exists()) sb.append(" an existing"); else sb.append(" a new");
                sb.append(" collection");
                msg.setForeground(Color.BLACK);
            }else{
                msg.setForeground(Color.RED);
                sb.append("Invalid collection name!");
            }
            s=sb.toString();
            if (!s.equals(msg.getText())) msg.setText(s);
        }

        @Override
        public void insertUpdate(DocumentEvent e){
            updateFields(e);
        }

        @Override
        public void removeUpdate(DocumentEvent e){
            updateFields(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e){
            updateFields(e);
        }

        @Override
        public void itemStateChanged(ItemEvent e){
            // Toggling copy switches the wording between Move/Copy and Moving/Copying.
            updateFields(null);
        }

        @Override
        public boolean accept(File pathname){
            // Directories only, so plain sibling files never appear as collections.
            return pathname.isDirectory();
        }
    }
}
