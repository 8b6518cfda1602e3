/*
 * Lays a schedule out as a layered grid for the diagram. load puts the test suite at the root and
 * dependency-free tasks at level 1. Each dependent task goes under the deepest of its already
 * placed dependencies, and every node is recorded in a per-level list. Columns are levels, with
 * column 0 holding only the suite, and rows are positions within a level. getValueAt, getRows,
 * getColumns and getElementRowAndColumn all read that map. Tasks whose dependencies never resolve
 * are left out.
 */
package com.draroren.robot.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/** This class extends the DefaultMutableTreeNode so that the nodes can be easily inserted to the proper 
 * depth level, regardless of how many dependencies the tasks have. Because the 
 * SchedulerDiagram class shows the nodes and not a regular visual tree, the channels descending from
 * each node are not important and do not appear on the screen.
 */
class ScheduleTreeModel extends DefaultMutableTreeNode {
    
    /**
     * Maps each level number to its nodes in insertion order. Level 0, the root itself, is never
     * stored here.
     */
    private final Map<Integer,List<TreeNode>> levels = new LinkedHashMap();
    /**
     * Null until getRows computes it. removeAllChildren sets it back to null.
     */
    Integer rows; // Cached row count
    
    ScheduleTreeModel() {
        // This label is replaced by the suite when load runs.
        super("Start");
    }
    
    @Override
    public void removeAllChildren() {
        // The level lists and the cached row count must be dropped together with the children, or
        // the grid would still show the removed nodes.
        super.removeAllChildren();
        levels.clear();
        rows = null;
    }
    
    void load(Schedule schedule) {
        
        TestSuite suite = schedule.getTestSuite();
        setUserObject(suite);
        levels.clear();

        Map<Integer,DefaultMutableTreeNode> processed = new LinkedHashMap();
        List<Task> dependencies = new ArrayList();
        // First pass: tasks with no dependencies hang directly off the root at level 1.
        for (Task task: suite.getTasks()) {
            if (task.getDependencies().isEmpty()) {
                DefaultMutableTreeNode node = new DefaultMutableTreeNode(task);
                add(node);
                addToLevelMap(node, 1);
                // Placed nodes are indexed by UID so that dependency UIDs can find them.
                processed.put(task.getUID(true), node);
            }
            else {
                dependencies.add(task);
            }
        }

        // Each pass places the tasks whose dependencies are all placed. A task can follow one
        // placed earlier in the same pass, because processed is updated immediately.
        while (!dependencies.isEmpty()) {
            
            // Iterates over a copy, because placed tasks are removed from dependencies inside the
            // loop.
            List<Task> pending = new ArrayList(dependencies);
            int lastSize = pending.size();
            
            for (Task task: pending) {
                
                List<Dependency> deps = task.getDependencies();
                boolean add = true;
                DefaultMutableTreeNode bestParent = null;
                
                for (Dependency d: deps) {
                    DefaultMutableTreeNode node = processed.get(d.getDependencyUID());
                    // Any unplaced dependency postpones the whole task to a later pass.
                    if (node == null) {
                        add = false;
                        break;
                    }
                    else if (bestParent != null && getDepth(node) <= getDepth(bestParent)) {
                        continue;
                    }
                    bestParent = node;
                }
                    
                if (add) {
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(task);
                    bestParent.add(node);
                    addToLevelMap(node, getDepth(bestParent)+1);
                    processed.put(task.getUID(true), node);
                    dependencies.remove(task);
                }
            }
            // A pass that places nothing means the rest depend on cycles or on UIDs that were
            // never placed. Those tasks are dropped.
            if (dependencies.size() == lastSize) {
                // We are stuck and cannot transfer any task, get out
                break;
            }
        }
    }
    
    /**
     * Counts ancestors: the root is 0 and top-level tasks are 1, which matches the level keys.
     */
    private int getDepth(TreeNode node) {
        int depth = 0;
        while ((node = node.getParent()) != null) {
            depth++;
        }
        return depth;
    }
    
    int getLevelCount(int level) {

        // Level 0 holds only the root.
        if (level == 0) {
            return 1;
        }
        
        List<TreeNode> nodes = levels.get(level);
        return nodes == null? 0 : nodes.size();
    }
    
    List<TreeNode> getLevelSibblings(int level) {
        
        List<TreeNode> siblings;
        
        if (level == 0) {
            siblings = new ArrayList();
            siblings.add(this);
        }
        else {
            // Returns the stored list itself, or null for a level that has no entry.
            siblings = levels.get(level);
        }
        
        return siblings;
    }
    
    int getColumns() {
        // Levels are consecutive from 1, so this is the deepest level plus the root's column.
        return levels.size() + 1;
    }
    
    int getRows() {
        
        if (rows != null) {
            return rows;
        }
        
        // Starts at 1, so a schedule with no tasks still has the suite's row.
        int max = 1;
        for (List<TreeNode> nodes: levels.values()) {
            max = Math.max(nodes.size(), max);
        }
        rows = max;
        
        return max;
    }
    
    Object getValueAt(int row, int column) {

        if (row == 0 && column == 0) {
            return getUserObject();
        }
        
        // The column selects the level and the row indexes into it. Cells past a level's end are
        // null.
        List<TreeNode> nodes = levels.get(column);
        if (nodes != null && nodes.size() > row) {
            TreeNode tn = nodes.get(row);
            
            // If this is a tree node, pass its user object
            if (tn instanceof DefaultMutableTreeNode) {
                return ((DefaultMutableTreeNode) tn).getUserObject();
            }
            
            return tn;
        }
        
        return null;
    }

    /**
     * Returns {row, column} as in getValueAt, or null if the element is not in the layout.
     */
    int[] getElementRowAndColumn(AbstractScheduleElement e) {

        if (e instanceof TestSuite) {
            // The test suite is always in the top left cell
            return new int[]{0, 0};
        }

        for (Integer level: levels.keySet()) {
            List<TreeNode> nodes = levels.get(level);

            if (nodes != null && !nodes.isEmpty()) {
                for (int i=0; i<nodes.size(); i++) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.get(i);
                    if (e.equals(node.getUserObject())) {
                        return new int[]{i, level};
                    }
                }
            }
        }
        return null;
    }
    
    private void addToLevelMap(TreeNode node, int level) {
        // Creates a level's list the first time a node is added at that depth.
        List<TreeNode> list = levels.get(level);
        if (list == null) {
            list = new ArrayList();
            levels.put(level, list);
        }
        list.add(node);
    }
}
