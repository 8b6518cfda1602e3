package com.draroren.robot.gui.update;

import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.update.UpdateManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The tree of releases in the release descriptor. The releases are grouped by version,
 * the newest first, and filtered by the <code>update.filterBeta</code> and
 * <code>update.filterByOS</code> settings.
 */
public class ReleaseTreeModel extends DefaultTreeModel {

    /**
     * Creates the model.
     *
     * @param root The root node.
     */
    public ReleaseTreeModel(DefaultMutableTreeNode root) {
        super(root);
    }

    /**
     * Returns <code>true</code> if beta releases are hidden (<code>update.filterBeta</code>).
     *
     * @return true or false.
     */
    public static boolean isFilterBeta() {
        Boolean b = UserConfiguration.getInstance().getBoolean("update.filterBeta");
        // An unset setting shows beta releases.
        return b != null && b;
    }

    /**
     * Rebuilds the tree from the release descriptor.
     *
     * @param descriptor The release descriptor.
     */
    public void refresh(Document descriptor) {
        UpdateManager um = UpdateManager.getInstance();
        boolean filterBeta = isFilterBeta();
        Boolean b = UserConfiguration.getInstance().getBoolean("update.filterByOS");
        // Unlike the beta filter, an unset setting turns the OS filter on.
        boolean filterOS = b == null || b;
        Map<String, List<ReleaseObject>> versions = new LinkedHashMap<String, List<ReleaseObject>>();
        NodeList nl = descriptor.getElementsByTagName("release");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element)nl.item(i);
            String build = e.getAttribute("build");
            // DOM getAttribute returns "" for a missing attribute, so a release without a product
            // is skipped.
            if (!UpdateManager.PRODUCT_NAME.equalsIgnoreCase(e.getAttribute("product"))
                    || (filterBeta && !um.isStable(build))) {
                continue;
            }
            Map<String, String> atts = new HashMap<String, String>();
            NamedNodeMap nm = e.getAttributes();
            for (int j = 0; j < nm.getLength(); j++) {
                Node a = nm.item(j);
                atts.put(a.getNodeName(), a.getNodeValue());
            }
            NodeList desc = e.getElementsByTagName("desc");
            // The first desc element found anywhere below the release is used; without one, desc
            // is "" rather than null.
            atts.put("desc", desc.getLength() > 0 ? desc.item(0).getTextContent() : "");
            ReleaseObject ro = new ReleaseObject(atts);
            // Checked after the ReleaseObject is built, because isForThisOS reads its attribute
            // map.
            if (filterOS && !ro.isForThisOS()) {
                continue;
            }
            // The version is the build up to the first dash, e.g. "2.3-20" gives "2.3". A build
            // without a dash is its own version.
            String version = build.split("-")[0];
            // The LinkedHashMap keeps the order in which versions first appear; they are sorted
            // below.
            if (!versions.containsKey(version)) {
                versions.put(version, new ArrayList<ReleaseObject>());
            }
            versions.get(version).add(ro);
        }

        // The update manager compares versions the newest first
        List<String> keys = new ArrayList<String>(versions.keySet());
        keys.sort(um);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)getRoot();
        root.removeAllChildren();
        for (String version : keys) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode("Version " + version);
            List<ReleaseObject> l = versions.get(version);
            // Builds within a version use the same comparator as the versions.
            l.sort((r1, r2) -> um.compare(r1.getAttribute("build"), r2.getAttribute("build")));
            for (ReleaseObject ro : l) {
                // false: releases are leaves and cannot have children.
                node.add(new DefaultMutableTreeNode(ro, false));
            }
            root.add(node);
        }
        // Children were changed on the nodes directly, so listeners are told the whole structure
        // changed.
        reload();
    }

    /**
     * Returns the path to the node of a build.
     *
     * @param build The build.
     * @return The path from the root or <code>null</code> if the build is not in the tree.
     */
    public TreeNode[] getBuildPath(String build) {
        Enumeration<TreeNode> en = ((DefaultMutableTreeNode)getRoot()).preorderEnumeration();
        while (en.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)en.nextElement();
            Object o = node.getUserObject();
            // The first match in preorder wins; a null build never matches.
            if (o instanceof ReleaseObject && build != null && build.equals(((ReleaseObject)o).getAttribute("build"))) {
                return node.getPath();
            }
        }
        return null;
    }
}
