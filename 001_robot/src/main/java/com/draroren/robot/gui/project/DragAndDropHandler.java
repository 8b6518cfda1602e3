package com.draroren.robot.gui.project;

import com.draroren.robot.gui.MainFrame;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Project tree drag and drop handler. 
 */
class DragAndDropHandler extends TransferHandler {
	/** Mixed node type (no actual dragging supported). */
	static final int NODE_TYPE_MIX = 0;
	
	/** Script node type. */
	static final int NODE_TYPE_SCRIPTS = 1;
	
	/** Image node type. */
	static final int NODE_TYPE_IMAGES = 2;
	
	/** DnD-supported node classes. */
	Class[] nodeClasses = {
			ImageNode.class, ImageCollectionNode.class 
	};
	
    /** Data flavors. */
	DataFlavor[] flavors; 

	private static DragAndDropHandler instance = null;
	
	/**
	 * A single shared instance, created on the first call.
	 */
	static DragAndDropHandler getInstance() {
		if (instance == null)
			instance = new DragAndDropHandler();
		return instance;
	}
	
	
    @SuppressWarnings("CallToThreadDumpStack")
	private DragAndDropHandler() {
        try {
        	// One flavor per entry of nodeClasses, in the same order, so flavors[0] is the
        	// ImageNode flavor.
        	flavors = new DataFlavor[nodeClasses.length];
			for (int i = 0; i < nodeClasses.length; i++) {
				Class nodeClass = nodeClasses[i];
				// A JVM-local flavor passes the node array by reference inside this JVM instead of
				// serializing it.
				String mimeType = DataFlavor.javaJVMLocalObjectMimeType + ";class=\""+nodeClass.getName()+"\"";
				flavors[i] = new DataFlavor(mimeType);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Returns the {@link ScriptTypeBranchNode} to which the specified node belongs.
     * @param node The node for which to get the parent.
     * @return The {@link ScriptTypeBranchNode} to which the specified node belongs.
     * @throws IllegalArgumentException When the node is not a <em>ScriptNode</em>,
     *         <em>ScriptFolderNode</em> or <em>ScriptTypeBranchNode</em>.
     */
    private ScriptTypeBranchNode getScriptTypeNode(AbstractProjectTreeNode node) {
    	if (!(node instanceof ScriptNode) && 
        		!(node instanceof ScriptFolderNode) && 
        		!(node instanceof ScriptTypeBranchNode))
        	throw new IllegalArgumentException("Invalid node: " + node);
    	DefaultMutableTreeNode p = node;
    	// Matches the exact class only, so subclasses are walked past; returns null if the root is
    	// reached without a match.
    	while (p != null && !p.getClass().equals(ScriptTypeBranchNode.class)) {
			p = (DefaultMutableTreeNode) p.getParent();
		}
    	return (ScriptTypeBranchNode) p;
    }
    
    /**
     * Returns the {@link ImageBranchNode} to which the specified node belongs.
     * @param node The node for which to get the parent.
     * @return The {@link ImageBranchNode} to which the specified node belongs.
     * @throws IllegalArgumentException When the node is not an <em>ImageCollectionNode</em>
     *         or <em>ImageNode</em>.
     */
    private ImageBranchNode getImageBranchNode(AbstractProjectTreeNode node) {
    	if (!(node instanceof ImageCollectionNode) && 
        		!(node instanceof ImageNode))
        	throw new IllegalArgumentException("Invalid node: " + node);
    	DefaultMutableTreeNode p = node;
    	while (p != null && !p.getClass().equals(ImageBranchNode.class)) {
			p = (DefaultMutableTreeNode) p.getParent();
		}
    	return (ImageBranchNode) p;
    }

    /** 
     * Gets node type.
     * @param nodes the node array to determine the group type.
     * @return {@link #NODE_TYPE_SCRIPTS}, {@link #NODE_TYPE_IMAGES} or {@link #NODE_TYPE_MIX}. 
     */
    private int getNodeType(AbstractProjectTreeNode[] nodes) {
    	// Nodes must be all scripts or all images; any other node, a mix of both, or a null or
    	// empty array gives NODE_TYPE_MIX.
    	if (nodes != null) {
    		Boolean scripts = null, images = null;
    		for (AbstractProjectTreeNode node : nodes) {
    			if (!(node instanceof ScriptNode) && !(node instanceof ScriptFolderNode)) {
	    			if (!(node instanceof ImageNode) && !(node instanceof ImageCollectionNode)) 
	    				return DragAndDropHandler.NODE_TYPE_MIX;
	    			images = true;
    			}
    			else
    				scripts = true;
    		}
    		if (scripts != null && images == null) 
    			return DragAndDropHandler.NODE_TYPE_SCRIPTS;
    		else if (scripts == null && images != null) 
    			return DragAndDropHandler.NODE_TYPE_IMAGES;
    	}
    	return DragAndDropHandler.NODE_TYPE_MIX;
    }
    
    public boolean canImport(TransferHandler.TransferSupport support) {
    	if (!support.isDrop()) 
    	    return false;

    	// Support just one node type per transfer
    	int nodeType = DragAndDropHandler.NODE_TYPE_MIX;
    	
    	final AbstractProjectTreeNode[] nodes;
    	try {
    	    // Reads only the first flavor; NodesTransferable returns the same array for every
    	    // flavor it supports.
    	    nodes = 
	    		(AbstractProjectTreeNode[])
	    		support.getTransferable().getTransferData(flavors[0]);
    	    nodeType = getNodeType(nodes);
    	    if (nodeType == DragAndDropHandler.NODE_TYPE_MIX) 
    	    	return false;
    	} catch (UnsupportedFlavorException ex) {
    		return false;
    	} catch (IOException ex) {
    		return false;
    	}
    	
    	support.setShowDropLocation(true);
    	// The transfer must support every flavor of this handler, not just one.
    	for (DataFlavor flavor : flavors) {
    		if (!support.isDataFlavorSupported(flavor)) {
    			return false;
    		}
    	}

    	// A) Must not drop on original locations
    	// B) Must drop only on suitable targets
    	JTree.DropLocation dl =
    			(JTree.DropLocation)support.getDropLocation();

    	JTree tree = (JTree)support.getComponent();
    	TreePath path = dl.getPath();
    	if (path == null)
    		return false;
    	int[] selRows = tree.getSelectionRows();
    	if (selRows != null) {
	    	int dropRow = tree.getRowForPath(path);
	    	// Dropping onto any selected row, including the dragged nodes themselves, is refused.
	    	for (int i = 0; i < selRows.length; i++) {
	    		if (selRows[i] == dropRow) 
	    			return false;
	    	}
    	
	    	Object target = path.getLastPathComponent();
	    	switch (nodeType) {
	    		case DragAndDropHandler.NODE_TYPE_SCRIPTS:
	    			// Scripts may land only on a folder or type branch belonging to the same
	    			// ScriptTypeBranchNode as the first dragged node.
	    			if (!(target instanceof ScriptFolderNode) && !(target instanceof ScriptTypeBranchNode))
	    				return false;
	    			ScriptTypeBranchNode p1 = getScriptTypeNode((AbstractProjectTreeNode)target);
	    			ScriptTypeBranchNode p2 = getScriptTypeNode(nodes[0]);
	    			if (p1 == null || !p1.equals(p2))
	    				return false;
	    			break;

	    		case DragAndDropHandler.NODE_TYPE_IMAGES:
	    			// Images may land only on a collection or image branch; no same-branch check
	    			// is made.
	    			if (!(target instanceof ImageCollectionNode) && !(target instanceof ImageBranchNode))
	    				return false;
	    			break;
	    	}

	    	return true;
    	}
    	// With no selection the drop is refused.
    	return false;
    }
    
    @Override
    protected Transferable createTransferable(JComponent c) {
    	JTree tree = (JTree)c;
    	TreePath[] paths = tree.getSelectionPaths();
    	if (paths != null) {
    		List<DefaultMutableTreeNode> copies = new ArrayList<DefaultMutableTreeNode>();
    		// The first selected node sets the reference level: a shallower node ends the scan,
    		// siblings are transferred, and deeper nodes are skipped rather than being
    		// transferred themselves.
    		DefaultMutableTreeNode node = (DefaultMutableTreeNode)paths[0].getLastPathComponent();
    		copies.add(node);
    		for (int i = 1; i < paths.length; i++) {
    		    DefaultMutableTreeNode next = (DefaultMutableTreeNode)paths[i].getLastPathComponent();
    		    // Do not allow higher level nodes in nodes
    		    if (next.getLevel() < node.getLevel()) {
    		    	break;
    		    }
    		    else if (next.getLevel() > node.getLevel()) {  // child node
    		    	continue;
    	        }
    		    else {                                      // sibling
      	    	copies.add(next);
    	        }
    	    }
    		final AbstractProjectTreeNode[] nodes = copies.toArray(new AbstractProjectTreeNode[copies.size()]);

    		return new NodesTransferable(nodes);
    	}
    	return null;
    }
    
    public int getSourceActions(JComponent c) {
	// Both copy and move are offered; importData() tells them apart by the drop action.
	return TransferHandler.COPY_OR_MOVE;
    }
    
    
    public boolean importData(TransferHandler.TransferSupport support) {
    // Checked again because the drop may happen after canImport() last ran.
    if (!canImport(support)) {
        return false;
    }
    
    // Extract transferable object
    AbstractProjectTreeNode[] nodes = null;
    try {
        Transferable t = support.getTransferable();
        nodes = (AbstractProjectTreeNode[])
            t.getTransferData(flavors[0]);
    } catch (UnsupportedFlavorException ufe) {
    	System.out.println("UnsupportedFlavor: " + ufe.getMessage());
    } catch (java.io.IOException ioe) {
        System.out.println("I/O error: " + ioe.getMessage());
    }

    // Get drop location
    JTree.DropLocation dl =
            (JTree.DropLocation)support.getDropLocation();

    // Move files in DnD objects to the target path
    File targetPath = ((FileOwner)dl.getPath().getLastPathComponent()).getFile();
    // Each node must implement FileOwner; a COPY drop copies and any other action moves.
    for (AbstractProjectTreeNode node : nodes) {
    	((FileOwner)node).move(targetPath,  support.getDropAction() == TransferHandler.COPY);
    }
    
    // Reports success whatever the individual move() calls returned.
    return true;
    }
    
    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
		// Finish the exports originated in this DnD handler
		AbstractProjectTreeNode[] nodes = null;
    	try {
            nodes = (AbstractProjectTreeNode[])data.getTransferData(flavors[0]);
        } catch (UnsupportedFlavorException ufe) {
        	System.out.println("UnsupportedFlavor: " + ufe.getMessage());
        } catch (java.io.IOException ioe) {
            System.out.println("I/O error: " + ioe.getMessage());
        }
		// If the data could not be read, nodes is null, which gives NODE_TYPE_MIX, so nothing is
		// refreshed.
		finishFileChange(nodes);
    }
    
    /**
     * Create the respective branch nodes and fresh children, then create
     * and perform the refactoring tasks if needed.
     * @param nodes the nodes of which parent branch to find.
     */
    void finishFileChange(AbstractProjectTreeNode[] nodes) {
    	int type = getNodeType(nodes);
    	AbstractProjectTreeNode root = null;
    	switch (type) {
    	case NODE_TYPE_SCRIPTS:
    		root = getScriptTypeNode(nodes[0]);
    		break;
    	case NODE_TYPE_IMAGES:
    		root = getImageBranchNode(nodes[0]);
    		break;
    	}
		if (root != null) {
			// Children are rebuilt from the project first, so the refactoring sees the files at
			// their new locations.
			root.createChildren(root.project, null);
	    	RefactoringManager.refactor(root, MainFrame.getInstance(), true);
		}
    }
    
    public String toString() {
	return getClass().getName();
    }

    
    public class NodesTransferable implements Transferable {
        AbstractProjectTreeNode[] nodes;
        
	public NodesTransferable(AbstractProjectTreeNode[] nodes) {
	    this.nodes = nodes;
	}

	public Object getTransferData(DataFlavor flavor)
	                             throws UnsupportedFlavorException {
	    // The same array is returned for every supported flavor.
	    if (!isDataFlavorSupported(flavor))
		throw new UnsupportedFlavorException(flavor);
	    return nodes;
	}

	public DataFlavor[] getTransferDataFlavors() {
	    // Returns the handler's shared flavors array.
	    return flavors;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
	    for (DataFlavor fl : flavors) {
	        if (fl.equals(flavor))
	        	return true;
	    }
	    return false;
	}
    }
}
