package com.draroren.robot.rap.schedule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A utility class that transforms the task dependency hierarchy of a schedule
 * into a tabular format.
 * <p>
 * The root node holds the TestSuite and is displayed at row 0, column 0.
 * Tasks without dependencies are placed into column 1. A task that depends
 * on other tasks becomes a child of its deepest dependency and is placed
 * into the column following that dependency's column. Tasks whose
 * dependencies cannot be resolved are left out.
 * <p>
 * Usage:<br>
 * <pre>
 * ScheduleTreeModel model = new ScheduleTreeModel();
 * model.load(schedule);
 * Object suite = model.getValueAt(0, 0);
 * Object task = model.getValueAt(0, 1);
 * </pre>
 */
class ScheduleTreeModel extends DefaultMutableTreeNode {

    /**
     * An internal map that maps depth levels to lists of nodes.
     */
    private final Map<Integer, List<TreeNode>> levels = new LinkedHashMap<Integer, List<TreeNode>>();
    /**
     * A cached row count.
     */
    Integer rows;

    ScheduleTreeModel() {
        super(ApplicationSupport.getString("schedule.startBoxLabel"));
    }

    @Override
    public void removeAllChildren() {
        super.removeAllChildren();
        levels.clear();
        rows = null;
    }

    /**
     * Loads the model with content from a schedule. The user object of the root node will
     * contain the TestSuite instance.
     */
    void load(Schedule schedule) {

        // load clears levels but does not remove existing children, so callers reloading should
        // call removeAllChildren first.
        TestSuite suite = schedule.getTestSuite();
        setUserObject(suite);

        levels.clear();
        Map<Integer, DefaultMutableTreeNode> idMap = new LinkedHashMap<Integer, DefaultMutableTreeNode>();
        List<Task> circulars = new ArrayList<Task>(); // Tasks that cannot yet be added

        // Add Task objects that have no dependencies on any other task
        for (Task task : suite.getTasks()) {
            List<Dependency> deps = task.getDependencies();
            if (deps.isEmpty()) {

                // The task is positioned to the first level
                DefaultMutableTreeNode nd = new DefaultMutableTreeNode(task);
                add(nd);
                addToLevelMap(nd, 1);
                // Nodes are keyed by task UID so that dependencies can be resolved by UID later.
                idMap.put(task.getUID(true), nd);
            } else {
                circulars.add(task);
            }
        }

        // Add tasks that require other dependencies
        while (!circulars.isEmpty()) {

            // Iterates over a copy because resolved tasks are removed from circulars inside the
            // loop.
            List<Task> tmp = new ArrayList<Task>(circulars);
            int cnt = tmp.size();

            for (Task task : tmp) {
                List<Dependency> deps = task.getDependencies();
                // A task is placed only after every one of its dependencies has been placed; a
                // dependency resolved later in this same pass counts immediately.
                boolean dependenciesAvailable = true;
                DefaultMutableTreeNode deepest = null; // The lowest top node in the hierarchy
                // Find the deepest node that has all dependencies for this item.
                for (Dependency dep : deps) {

                    DefaultMutableTreeNode nd = idMap.get(dep.getDependencyUID());
                    if (nd == null) {
                        dependenciesAvailable = false;
                        break;
                    } else {
                        // Ties keep the first dependency found at the deepest level.
                        if (deepest == null || getDepth(nd) > getDepth(deepest)) {
                            deepest = nd;
                        }
                    }
                }
                if (dependenciesAvailable) {
                    DefaultMutableTreeNode nd = new DefaultMutableTreeNode(task);
                    deepest.add(nd);
                    // The depth is measured from this root, so a level-1 node's child goes into
                    // column 2, and so on.
                    addToLevelMap(nd, getDepth(deepest) + 1);
                    idMap.put(task.getUID(true), nd);
                    circulars.remove(task);
                }
            }

            // Prevent infinite loops
            if (circulars.size() == cnt) {
                break;
            }
        }
    }

    /**
     * Returns depth of a TreeNode.
     */
    private int getDepth(TreeNode nd) {
        int count = 0;
        // Counts ancestors up to the root, which has depth 0.
        while ((nd = nd.getParent()) != null) {
            count++;
        }
        return count;
    }

    /**
     * Returns count of nodes at a given level.
     */
    int getLevelCount(int level) {
        // Level 0 is always just the root.
        if (level == 0) {
            return 1;
        } else {
            List<TreeNode> sibblings = levels.get(level);
            return sibblings == null ? 0 : sibblings.size();
        }
        
    }

    /**
     * Returns sibblings at a given level.
     */
    List<TreeNode> getLevelSibblings(int level) {
        List<TreeNode> sibblings;
        if (level == 0) {
            sibblings = new ArrayList<TreeNode>();
            sibblings.add(this);
        } else {
            // Returns the live internal list, or null for an empty level; changes made by callers
            // alter the model.
            sibblings = levels.get(level);
        }
        return sibblings;
    }

    /**
     * Returns count of columns required to render the structure
     */
    int getColumns() {
        // The number of populated levels plus the root column; this assumes the levels are
        // contiguous starting at 1, which load guarantees.
        return levels.size() + 1;
    }

    /**
     * Returns count of rows required to render the structure
     */
    int getRows() {

        if (rows != null) {
            return rows;
        }
        // At least 1 row, for the root, even with no tasks.
        int rowCount = 1;
        for (List<TreeNode> list : levels.values()) {
            rowCount = Math.max(list.size(), rowCount);
        }
        rows = rowCount;
        return rowCount;
    }

    /**
     * Returns a value that should be displayed in the given cell if treated as a table.
     */
    Object getValueAt(int row, int column) {

        Object value;
        if (row == 0 && column == 0) {
            value = getUserObject();
        } else {
            List<TreeNode> colNodes = levels.get(column);
            // Rows past a short column, or a column with no nodes, read as null, which the
            // renderer shows as an empty cell.
            if (colNodes == null || colNodes.size() <= row) {
                value = null;
            } else {
                TreeNode nd = colNodes.get(row);
                if (nd instanceof DefaultMutableTreeNode) {
                    value = ((DefaultMutableTreeNode) nd).getUserObject();
                } else {
                    value = nd;
                }
            }
        }
        return value;
    }

    /**
     * A convenience method that returns [row,column] of a given element. If the element is not a part of the hierarchy,
     * null is returned.
     */
    int[] getElementRowAndColumn(AbstractScheduleElement element) {

        if (element instanceof TestSuite) {
            return new int[]{0, 0};
        }

        // A linear scan; levels are walked in insertion order, so the first matching row is
        // returned.
        for (Integer column : levels.keySet()) {
            List<TreeNode> colNodes = levels.get(column);
            if (colNodes != null && !colNodes.isEmpty()) {
                for (int row = 0; row < colNodes.size(); row++) {
                    // The cast is valid because load only inserts DefaultMutableTreeNode
                    // instances.
                    DefaultMutableTreeNode nd = (DefaultMutableTreeNode) colNodes.get(row);
                    if (element.equals(nd.getUserObject())) {
                        return new int[]{row, column};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Internal method that adds a TreeNode to a map mapping depth levels with the nodes.
     */
    private void addToLevelMap(TreeNode nd, int level) {
        List<TreeNode> levelNodes = levels.get(level);
        if (levelNodes == null) {
            levelNodes = new ArrayList<TreeNode>();
            levels.put(level, levelNodes);
        }
        levelNodes.add(nd);
    }
}
