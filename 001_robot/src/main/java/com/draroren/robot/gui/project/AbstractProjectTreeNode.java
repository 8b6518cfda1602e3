package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.FileUtils;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Base of every project tree node. The node is its own user object and shows getName() as its
 * text. Attaching a node to a parent registers it as a weakly held ProjectBean property change
 * listener, and as a tree-will-expand listener if it implements that interface; detaching it
 * undoes both.
 */
abstract class AbstractProjectTreeNode extends javax.swing.tree.DefaultMutableTreeNode implements PropertyChangeListener{

    ProjectBean project;
    DefaultTreeModel model;
    javax.swing.JTree tree;
    /**
     * Set by removeAllChildren() and read by insert(), so a node that was expanded before its
     * children were rebuilt is expanded again when new children arrive. Only the next
     * removeAllChildren() resets it.
     */
    boolean wasExpanded=false;
    static Icon refreshIcon = ApplicationSupport.getImageIcon("restart16.gif");

    AbstractProjectTreeNode(DefaultTreeModel model,javax.swing.JTree tree){
        this.model=model;
        this.tree=tree;
    }

    abstract javax.swing.Icon getIcon();
    abstract String getName();
    /**
     * Creates sub nodes of this node based on the current object contents
     */
    abstract void createChildren(ProjectBean project, Object toSelect);

    abstract Object getOwnedObject(Object o);

    /**
     * Returns the context menu for this object type or null if no context menu is available.
     */
    abstract javax.swing.JPopupMenu createContextMenu();

    /**
     * Invoked from the JTree mouse listener after a double click on this object.
     * @param comp  the JTree component
     * @param pt    the location of the click on the JTree component
     */
    abstract void doubleClick(Component comp, Point pt);

    /**
     * Invoked when this tree node is selected to display a temporary pop up
     * with further options for this tree node.
     * The default implementation does nothing.
     */
    void timedPopUp(Rectangle pathRect){}
    /**
     * Releases resources used by this node.
     * The default implementation does nothing.
     */
    void timedDispose(){

    }
    
    public void setProject(ProjectBean project){
        this.project=project;
        // Rebuilds the children at once, with nothing to select.
        createChildren(project,null);
    }

    /**
     * Removes all children and notifies the tree model.
     */
    @Override
    public void removeAllChildren(){
        int n,i;
        // Recorded before the children go, and also when there are none to remove.
        wasExpanded=tree.isExpanded(new TreePath(getPath()));
        n=getChildCount();
        if (n<=0) return;
        // Nodes and indices are captured before removal, because nodesWereRemoved() needs the old
        // positions. For example, three children give indices {0,1,2}.
        Object[] children=new Object[n];
        int[] indices=new int[n];
        for (i=0;i<n;i++) {
            children[i]=getChildAt(i);
            indices[i]=i;
        }
        super.removeAllChildren();
        model.nodesWereRemoved(this,indices,children);
    }

    /**
     * Removes the child together with its sub nodes and unregisters its property change listener.
     */
    @Override
    public void remove(int childIndex){
        // Every child must be an AbstractProjectTreeNode, or the cast throws. Grandchildren are
        // removed from the last index down, so the remaining indices stay valid. This method does
        // not notify the model.
        AbstractProjectTreeNode child = (AbstractProjectTreeNode)getChildAt(childIndex);
        for (int i=child.getChildCount()-1;i>=0;i--) child.remove(i);
        Object o = ProjectBean.removePropertyChangeListener(child);
        if (o instanceof WeakReference) ((WeakReference)o).enqueue();
        super.remove(childIndex);
    }

    /**
     * Removes the specified node and notifies the tree model about the change.
     * @param node leaf to remove
     */
    public void removeAndNotifyTree(MutableTreeNode node){
        try{
            // Only the first child equal to 'node' is removed. The index is taken before removal
            // for the model event. If 'node' is not a child, nothing changes.
            int i,n=getChildCount(),indices[];
            MutableTreeNode child[];
            if (n>0){
                child = new MutableTreeNode[1];
                indices=new int[1];
                for (i=0;i<n;i++){
                    TreeNode n2=(TreeNode)getChildAt(i);                    
                    if (n2.equals(node)){
                        child[0]=(MutableTreeNode)n2;
                        indices[0]=i;
                        break;
                    }
                }
                if (child[0]!=null){
                    remove(child[0]);
                    model.nodesWereRemoved(this,indices,child);
                }
            }
        }catch(IllegalArgumentException ie){
            ie.printStackTrace();
        }
    }

    /**
     * Removes a leaf (or a parent of a leaf) from the tree - if found - that corresponds to the specified
     * object. The method traverses the tree depth first and compares the object with the files to delete of every
     * non-fixed FileOwner node until a match is found (using the Object#equals() method).
     * @param node node to start the search in
     * @param toRemove object to identify the leaf to remove.
     * @param selectionCandidate an array whose item at index 0 will contain a candidate
     *  that should be selected on the tree after calling this method.
     */
    public void removeObjectOwner(MutableTreeNode node, Object toRemove, MutableTreeNode[] selectionCandidate){
        // Fixed FileOwner nodes are never removed, but their subtrees are still searched. On a
        // match, only that node is removed, its subtree is not visited, and the search of this
        // branch ends.
        if (node instanceof FileOwner && !((FileOwner)node).isFixed()){
            File[] ff = ((FileOwner)node).getFilesToDelete();
            if (ff!=null){
                // The node matches if 'toRemove' appears among the files returned by getFilesToDelete()
                boolean fits = false;
                for (File f:ff){
                    if (f.equals(toRemove)){
                        fits = true;
                        break;
                    }
                }
                if (fits){
                    MutableTreeNode parent = (MutableTreeNode)node.getParent();
                    int index=parent.getIndex(node);
                    // Set a new candidate for selection
                    if (selectionCandidate!=null && selectionCandidate.length > 0 && node.equals(tree.getLastSelectedPathComponent())){
                        if (index<parent.getChildCount()-1){
                            selectionCandidate[0] = (MutableTreeNode)parent.getChildAt(index+1);
                        }else{
                            if (index>0) selectionCandidate[0] = (MutableTreeNode)parent.getChildAt(index-1);
                            else selectionCandidate[0] = null;
                        }
                    }
                    // A virtual parent left with just this child is removed in its place. Its own
                    // parent then becomes the selection candidate, even when the removed node was
                    // not selected.
                    if (parent instanceof AbstractProjectTreeNode && ((AbstractProjectTreeNode)parent).isVirtual() && parent.getChildCount()==1 && parent.getParent() instanceof MutableTreeNode){
                        node=parent;
                        parent=(MutableTreeNode)parent.getParent();
                        index=parent.getIndex(node);
                        if (selectionCandidate!=null && selectionCandidate.length > 0) selectionCandidate[0]=parent;
                    }
                    node.removeFromParent();
                    model.nodesWereRemoved(parent,new int[]{index},new Object[]{node});
                    return;
                }
            }
        }
        for (int i=0;i<node.getChildCount();i++) removeObjectOwner((MutableTreeNode)node.getChildAt(i),toRemove,selectionCandidate);
    }

    /**
     * Removes the FileOwner nodes that represent the specified files.
     * If the 'findCandidateForSelection' argument is set to true, the method
     * looks up a tree node that should be selected after the specified file
     * nodes are removed and selects it.</p>
     * If 'findCandidateForSelection' is set to false, no selection candidate
     * will be looked up or selected.</p>
     */
    public void removeFileOwners(MutableTreeNode node, java.io.File[] files, boolean findCandidateForSelection){
        MutableTreeNode[] selectionCandidate;
        MutableTreeNode s = null;
        if (files!=null && files.length > 0){
            // A null array turns off candidate lookup in removeObjectOwner(). The array is reused
            // across files, so 's' ends up holding the last candidate found.
            selectionCandidate = findCandidateForSelection ? new MutableTreeNode[1] : null;
            for (java.io.File f:files){
                removeObjectOwner(node,f,selectionCandidate);
                if (selectionCandidate!=null && selectionCandidate[0]!=null) s=selectionCandidate[0];
            }
            if (s!=null) tree.setSelectionPath(new TreePath(((AbstractProjectTreeNode)s).getPath()));
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) { }

    /**
     * Called when the node is added or removed to its parent tree node.
     */
    @Override
    public void setParent(MutableTreeNode parent){
        if( parent == null )
        {
          ProjectBean.removePropertyChangeListener(this);
          if( this instanceof javax.swing.event.TreeWillExpandListener )
              tree.removeTreeWillExpandListener( (javax.swing.event.TreeWillExpandListener) this );
        }
        else
        {
          ProjectBean.addPropertyChangeListener(new WeakReference(this));
          if( this instanceof javax.swing.event.TreeWillExpandListener )
              tree.addTreeWillExpandListener( (javax.swing.event.TreeWillExpandListener) this );
        }
        super.setParent(parent);
    }

    @Override
    public void insert(MutableTreeNode newChild, int childIndex){
        super.insert(newChild,childIndex);
        // The model is told before the path is expanded again, so the tree knows the new child
        // first.
        model.nodesWereInserted(this,new int[]{childIndex});
        TreePath path = new TreePath(getPath());
        if (wasExpanded && !tree.isExpanded(path)) tree.expandPath(path);
    }

    @Override
    public String toString(){
        return getName();
    }

    public String getToolTipText(){
        return null;
    }

    @Override
    public Object getUserObject(){
        // Any object passed to setUserObject() is ignored; the node always stands for itself.
        return this;
    }

    int[] createIndexArray(int size){
        int[] array=new int[size];
        for (int i=0;i<size;i++) array[i]=i;
        return array;
    }

    public boolean isVirtual(){
        return false;
    }

    protected boolean move(File[] files, File targetPath, boolean copy){
        return move(files,targetPath,copy,false);
    }

    protected boolean move(File[] files, File targetPath, boolean copy, boolean refactorWithParent){
        Map<File,File> m = new HashMap<File,File>();
        // 'm' is filled with source-to-target pairs. They are registered for refactoring only when
        // the whole operation reports success.
        boolean result = FileUtils.moveOrCopy(MainFrame.getInstance(),files,targetPath,copy,true,true,m);
        if (result){
            for (File f:m.keySet()) RefactoringManager.registerMoveOrCopy(f,m.get(f),refactorWithParent);
        }
        return result;
    }

    protected Map<File,AbstractProjectTreeNode> getFileOwnerChildren(AbstractProjectTreeNode root){
        // Keys follow child order, and only FileOwner children are included. A FileOwner child
        // must also be an AbstractProjectTreeNode. If two children share a file, the later one is
        // kept.
        Map<File,AbstractProjectTreeNode> map = new LinkedHashMap<File,AbstractProjectTreeNode>();
        AbstractProjectTreeNode n;
        TreeNode tn;
        for (int i=0;i<root.getChildCount();i++){
            tn = root.getChildAt(i);
            if (tn instanceof FileOwner){
                n = (AbstractProjectTreeNode)tn;
                map.put(((FileOwner)n).getFile(),n);
            }
        }
        return map;
    }

    /**
     * Assumes the children are ordered by 'comparator'. The result is the index of the first
     * existing file that sorts after 'file'. For example, existing [a,c,e] and new d give 2. If no
     * file sorts after it, the child count is returned, which appends.
     */
    protected int getBestChildIndex(AbstractProjectTreeNode parent, File file, List<File> nodes, Comparator<File> comparator){
        int i=0,cmp;
        for (File f:nodes){
            cmp = comparator.compare(f,file);
            if (cmp>0) return i;
            else i++;
        }
        return parent.getChildCount();
    }

    protected AbstractProjectTreeNode createFileChild(File f){
        // Returning null means createFileChildren() adds no new nodes. Subclasses that show files
        // override this.
        return null;
    }

    /**
     * Syncs the children of 'parent' with path.listFiles(filter). Existing nodes are kept and
     * refreshed, new ones are inserted in comparator order, and stale ones are removed. A null
     * project clears every child. A parent that is not a FileOwner is rejected.
     */
    void createFileChildren(ProjectBean project, AbstractProjectTreeNode parent, File path, FileFilter filter, Object toSelect, Comparator<File> comparator){
        if (parent instanceof FileOwner){
            Map<File,AbstractProjectTreeNode> nodes;
            List<File> nodeFiles,fileList,nfCopy;
            int index;
            AbstractProjectTreeNode nd;
            if (project!=null){
                // Collect the files of the existing child nodes
                nodes = getFileOwnerChildren(parent);
                nodeFiles = new ArrayList<File>(nodes.keySet());
                Collections.sort(nodeFiles,comparator);
                nfCopy = new ArrayList<File>(nodeFiles); // We need a copy to set the correct insert index (that increases during the file iteration with new files)
                // Select and iterate through project files, if any
                java.io.File[] files = path.listFiles(filter);
                // listFiles() gives null when the path is not a readable directory. Then nothing
                // is added, and every existing node stays in nodeFiles and is removed as stale.
                if (files!=null && files.length>0){
                    fileList = Arrays.asList(files);
                    // Arrays.asList() is backed by the array, so this sorts 'files' in place.
                    java.util.Collections.sort(fileList,comparator); // keep the children sorted
                    AbstractProjectTreeNode sn=null;
                    // Synchronize with the tree
                    for (File file:fileList){
                        if (nodeFiles.contains(file)){
                            // Append changes of the already existing object file
                            nodeFiles.remove(file);
                            nd = nodes.get(file);
                            nd.createChildren(project,toSelect);
                        }else{
                            // Create a new node
                            index = getBestChildIndex(parent,file,nfCopy,comparator);
                            nd = parent.createFileChild(file);
                            if (nd!=null){
                                parent.insert(nd,index);
                                nd.createChildren(project,toSelect);
                            }

                        }
                        // 'nd' is null when createFileChild() declined the file, so such a file
                        // never becomes selected.
                        if (toSelect!=null && file.equals(toSelect)) sn=nd;
                    }

                    if (sn!=null){
                        final TreePath tp = new TreePath(sn.getPath());
                        tree.setSelectionPath(tp);
                        // Scrolling is deferred until the events already queued, such as those
                        // from the inserts, have run.
                        SwingUtilities.invokeLater(new Runnable(){
                            @Override
                            public void run(){
                                tree.scrollPathToVisible(tp);
                            }
                        });
                    }
                }
                // Remove nodes whose files no longer exist
                if (!nodeFiles.isEmpty()){
                    // Candidate lookup is on, so removing a selected stale node moves the
                    // selection to a sibling.
                    removeFileOwners(parent,nodeFiles.toArray(new File[nodeFiles.size()]),true);
                }
            }else if (parent.getChildCount()>0) parent.removeAllChildren();
        }else{
            throw new IllegalArgumentException("The parent node is not a FileOwner instance!");
        }
    }

    /**
     * AbstractAction extension wrapping a specific action from the application menu.
     * This allows to invoke menu actions from the GUI tree component without using the
     * menu, e.g. when running the actions with a mouse click on a pop-up menu item.</p>
     * The command to be displayed or run is specified to the constructor.
     */
    protected class AppMenuAction extends AbstractAction{

        String command;
        ChangeListener listener;
        ActionListener actionListener;
        Object eventSource;

        AppMenuAction(String command){
            this(command,null,null,null,null);
        }

        AppMenuAction(String command, ChangeListener listener){
            this(command,null,null,listener,null);
        }

        /**
         * Name, icon and mnemonic are copied from the menu item registered for 'command'. The item
         * must have an accelerator, whose key code becomes the mnemonic. A non-JMenuItem is
         * rejected.
         */
        AppMenuAction(String command, String customLabel, Object eventSource, ChangeListener listener, ActionListener actionListener){
            super();
            this.command=command;
            this.listener=listener;
            this.actionListener=actionListener;
            this.eventSource=eventSource;
            MainFrame mf = MainFrame.getInstance();
            Object item=mf.getActionManager().getMenuItem(command);
            if (item instanceof JMenuItem){
                JMenuItem mi = (JMenuItem)item;
                putValue(AbstractAction.NAME,customLabel==null?mi.getText():customLabel);
                putValue(AbstractAction.SMALL_ICON,mi.getIcon());
                putValue(AbstractAction.MNEMONIC_KEY,mi.getAccelerator().getKeyCode());
                putValue(AbstractAction.ACTION_COMMAND_KEY,command);
            }else throw new IllegalArgumentException("Command '"+command+"' is not supported (item="+item+")");
        }

        /**
         * Delegate the action call to the MainFrame action listener.
         */
        @Override
        public void actionPerformed(ActionEvent e){
            // Order: the extra listener sees the command first, then MainFrame runs it, then the
            // change listener is told. MainFrame receives 'eventSource' as the source when one was
            // given.
            if (actionListener!=null) actionListener.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,command));
            MainFrame.getInstance().actionPerformed(new ActionEvent(eventSource==null?this:eventSource,ActionEvent.ACTION_PERFORMED,command));
            if (listener!=null) listener.stateChanged(new ChangeEvent(this));
        }
    }
 }
