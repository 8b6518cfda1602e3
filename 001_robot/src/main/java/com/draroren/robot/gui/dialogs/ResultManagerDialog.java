package com.draroren.robot.gui.dialogs;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The result manager: a window that shows the structure of XML result reports as a tree, one
 * branch per report, with the elements and their attributes.
 */
public class ResultManagerDialog extends JDialog {

    private ResultManagerDialog(File[] files) {
        super(MainFrame.getInstance(), "Result Manager", ModalityType.MODELESS);
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Results");
        for (File f : files) {
            DefaultMutableTreeNode n = new DefaultMutableTreeNode(f.getAbsolutePath());
            try {
                DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
                fac.setNamespaceAware(true);
                addElement(n, fac.newDocumentBuilder().parse(f).getDocumentElement());
            } catch (Exception ex) {
                n.add(new DefaultMutableTreeNode("Failed to read the report: " + ex.getMessage()));
            }
            root.add(n);
        }
        JTree tree = new JTree(new DefaultTreeModel(root));
        for (int i = 0; i < Math.min(tree.getRowCount(), 3); i++) {
            tree.expandRow(i);
        }
        JScrollPane sc = new JScrollPane(tree);
        sc.setPreferredSize(new Dimension(600, 400));
        JButton btnClose = new JButton(ApplicationSupport.getString("help.About.buttonClose"));
        btnClose.addActionListener(e -> dispose());
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.add(btnClose);
        JPanel content = new JPanel(new BorderLayout());
        content.add(sc, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);
        Utils.registerDialogForEscape(this, btnClose);
        pack();
        setLocationRelativeTo(getOwner());
    }

    /** Adds a node of an element with its attributes and child elements. */
    private static void addElement(DefaultMutableTreeNode parent, Element e) {
        StringBuilder sb = new StringBuilder(e.getLocalName() == null ? e.getTagName() : e.getLocalName());
        NamedNodeMap atts = e.getAttributes();
        for (int i = 0; i < atts.getLength(); i++) {
            Node a = atts.item(i);
            if (!a.getNodeName().startsWith("xmlns")) {
                sb.append(' ').append(a.getNodeName()).append("=\"").append(a.getNodeValue()).append('"');
            }
        }
        DefaultMutableTreeNode n = new DefaultMutableTreeNode(sb.toString());
        parent.add(n);
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                addElement(n, (Element) c);
            } else if (c.getNodeType() == Node.TEXT_NODE && !c.getNodeValue().trim().isEmpty()) {
                n.add(new DefaultMutableTreeNode(c.getNodeValue().trim()));
            }
        }
    }

    /**
     * Creates an action that opens the result manager on XML result reports.
     * @param files the report files.
     * @return the action.
     */
    public static Action createFileAction(final File[] files) {
        return new AbstractAction("Open in Result Manager...", ApplicationSupport.getImageIcon("results16.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                new ResultManagerDialog(files).setVisible(true);
            }
        };
    }
}
