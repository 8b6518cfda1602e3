/*
 * Displays a Schedule as a grid in a JTable, with test suites and tasks in the cells and
 * dependency arrows painted over them once the table itself is drawn. The Schedule serves as the
 * table model. setSchedule registers this diagram as its listener, and schedule events then either
 * re-apply column widths or repaint. The default renderer for every column class is one
 * ScheduleRenderer. Selection is limited to single suite or task cells, and the selected element
 * is cached in currentElement on selection events and again on a later event-queue pass after each
 * mouse release. prepareDiagram builds a headless, fixed-width instance for drawing a whole
 * schedule.
 */
package com.draroren.robot.rap.schedule;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

class SchedulerDiagram extends JTable implements MouseListener, MouseMotionListener, Runnable, ScheduleComponent, ScheduleListener{

    private Schedule schedule;
    private ScheduleRenderer renderer;
    /**
     * Element held by the selected cell, or null; refreshed by valueChanged and run, and read
     * through getCurrentElement.
     */
    private AbstractScheduleElement currentElement;
    private static final int DEPENDENCY_LINE_THICKNESS = 2;
    private static final Color DEPENDENCY_TYPE_FINISH_COLOR = Color.BLACK;
    private static final Color DEPENDENCY_TYPE_PASS_COLOR = Color.GREEN.darker();
    private static final Color DEPENDENCY_TYPE_FAIL_COLOR = Color.RED.darker();
    private static final Stroke DEPENDENCY_STROKE = new BasicStroke(DEPENDENCY_LINE_THICKNESS, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL);
    static final Color START_COLOR = new Color(255, 102, 102);
    static final Color TASK_COLOR = new Color(102, 255, 102);
    static final int FOCUS_BORDER_THICKNESS = 1;
    static final Color BORDER_COLOR = Color.BLUE;
    static final EmptyBorder SAFE_NO_FOCUS_BORDER = new EmptyBorder(2,2,2,2);
    static final Border SAFE_FOCUS_BORDER = BorderFactory.createLineBorder(BORDER_COLOR,FOCUS_BORDER_THICKNESS);
    static final Insets INSETS = new Insets(0,FOCUS_BORDER_THICKNESS,0,FOCUS_BORDER_THICKNESS);
    static final Icon ICON_EXECUTING = ApplicationSupport.getImageIcon("play16.gif");
    /**
     * Set only by resetColumnSizes(int,int); both stay zero until that is called, and the default
     * widths applied by setModel do not change them.
     */
    private int boxWidth,dependencyWidth;

    SchedulerDiagram() {
        this(false);
    }

    /**
     * In headless mode drag and drop is left off. The row height comes from the renderer so each
     * row fits one rendered box.
     */
    SchedulerDiagram(boolean headlessMode) {
        super();
        renderer = new ScheduleRenderer(this);
        setShowGrid(false);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setRowSelectionAllowed(false);
        setColumnSelectionAllowed(false);
        setCellSelectionEnabled(true);
        setTableHeader(null);
        addMouseListener(this);
        setRowHeight(renderer.getPreferredHeight());
        if (!headlessMode) {
            setDragEnabled(true);
            setDropMode(DropMode.ON);
        }
    }

    @Override
    public Schedule getSchedule() {
        return schedule;
    }

    /** Sets the plan data model. */
    @Override
    public void setSchedule(Schedule schedule) {
        // Detach from the previous schedule first so it stops sending events to this diagram.
        if (this.schedule != null)
            this.schedule.removeScheduleListener(this);
        this.schedule = schedule;
        // A null schedule installs an empty DefaultTableModel, so no cells from the old schedule
        // remain.
        setModel(schedule == null ? new DefaultTableModel() : schedule);
        if (schedule != null) {
            schedule.addScheduleListener(this);
            getSelectionModel().clearSelection();
            // Preselects column 0 of the middle row, e.g. row 2 of 5; changeSelection ignores it
            // unless that cell holds a suite or a task.
            changeSelection(getRowCount()/2, 0, true, false);
        }
    }

    @Override
    public void setModel(TableModel dataModel) {
        // Every model change restores the default widths of 100 and 30, discarding widths fixed by
        // resetColumnSizes(int,int); prepareDiagram re-applies them after setSchedule for this
        // reason.
        super.setModel(dataModel);
        resetColumnSizes();
    }

    /**
     * Sets preferred widths only, so these columns can still be resized, unlike those fixed by the
     * two-argument overload.
     */
    private void resetColumnSizes() {
        TableColumn column = null;
        for (int i = 0; i < getColumnCount(); i++) {
            column = getColumnModel().getColumn(i);
            if (i % 2 == 0) {
                column.setPreferredWidth(100);
            } else {
                column.setPreferredWidth(30);
            }
        }
    }

    /**
     * setSchedule(null) both unregisters the listener and swaps in an empty model; the renderer is
     * released last.
     */
    void dispose() {
        setSchedule(null);
        removeMouseListener(this);
        setTransferHandler(null);
        currentElement = null;
        ScheduleRenderer r = renderer;
        if (r != null)
            r.dispose();
    }

    /** Fixes the widths of the box columns (even) and dependency columns (odd) to the given values. */
    void resetColumnSizes(int boxWidth, int dependencyWidth) {
        this.boxWidth = boxWidth;
        this.dependencyWidth = dependencyWidth;
        TableColumn column = null;
        for (int i = 0; i < getColumnCount(); i++) {
            column = getColumnModel().getColumn(i);
            if (i % 2 == 0) {
                column.setPreferredWidth(boxWidth);
                // Equal minimum, maximum, preferred and current widths keep JTable from resizing
                // the column.
                column.setMinWidth(boxWidth);
                column.setMaxWidth(boxWidth);
                column.setWidth(boxWidth);
            } else {
                column.setPreferredWidth(dependencyWidth);
                column.setMinWidth(dependencyWidth);
                column.setMaxWidth(dependencyWidth);
                column.setWidth(dependencyWidth);
            }
        }
    }

    /** Dropping script files is not accepted by the diagram. */
    @Override
    public boolean drop(Point location, File[] scripts) {
        return false;
    }

    @Override
    public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
        return renderer;
    }

    @Override
    public void paint(Graphics g) {
        // Arrows are drawn after the cells so they stay on top of them.
        super.paint(g);
        if (schedule != null) {
            Graphics2D g2 = (Graphics2D)g;
            g2.setStroke(DEPENDENCY_STROKE);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            for (TestSuite ts : schedule.getSuites()) {
                int[] suiteCoords = schedule.getElementRowAndColumn(ts);
                Rectangle suiteRect = getCellRect(suiteCoords[0], suiteCoords[1], true);
                // Each task is linked to its suite's cell when it has no dependencies, or
                // otherwise to each element its dependencies name; tasks without a grid position
                // are skipped.
                for (Task t : ts.getTasks()) {
                    int[] taskCoords = schedule.getElementRowAndColumn(t);
                    if (taskCoords != null) {
                        Rectangle taskRect = getCellRect(taskCoords[0], taskCoords[1], true);
                        List<Dependency> l = t.getDependencies();
                        if (l == null || l.isEmpty()) {
                            // Draw the "StartType" dependency
                            drawDependency(g2, DEPENDENCY_TYPE_FINISH_COLOR, getStartTypeIcon(ts.getStartType()), suiteRect, taskRect);
                        } else {
                            for (Dependency d : l) {
                                // Dependencies are resolved through the suite ts; an unresolved
                                // UID (null) or an element with no grid position draws nothing.
                                AbstractScheduleElement e = ts.getElementByUID(d.getDependencyUID());
                                if (e != null) {
                                    int[] task2Coords = schedule.getElementRowAndColumn(e);
                                    if (task2Coords != null) {
                                        Rectangle task2Rect = getCellRect(task2Coords[0], task2Coords[1], true);
                                        drawDependency(g2, getDependencyColor(d), getDependencyIcon(d), taskRect, task2Rect);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private Color getDependencyColor(Dependency d) {
        // PASS and FAIL get their own darker colors; any other type, such as FINISH, is drawn
        // black.
        switch(d.getType()) {
            case PASS: return DEPENDENCY_TYPE_PASS_COLOR;
            case FAIL: return DEPENDENCY_TYPE_FAIL_COLOR;
            default: return DEPENDENCY_TYPE_FINISH_COLOR;
        }
    }

    /**
     * Only PASS and FAIL lines carry an icon; null makes drawDependency skip the image.
     */
    private ImageIcon getDependencyIcon(Dependency d) {
        switch(d.getType()) {
            case PASS: return ApplicationSupport.getImageIcon("dependency_pass16.png");
            case FAIL: return ApplicationSupport.getImageIcon("dependency_fail16.png");
            default: return null;
        }
    }

    private ImageIcon getStartTypeIcon(TestSuite.StartType d) {
            return null;
    }

    /** Draws the connection between two tasks on the Graphics.
     * @param g the Graphics object to draw on
     * @param c the color the connection will have
     * @param img a description image to be shown near the center of the line or null if no image should be drawn
     * @param r1 the first rectangle of a start or task
     * @param r2 the second rectangle of a start or task.
     */
    private void drawDependency(Graphics2D g, Color c, ImageIcon img, Rectangle r1, Rectangle r2) {
        g.setColor(c);
        // After the swap r1 is never to the right of r2, so arrows between columns start at the
        // left box's right edge.
        if (r1.x > r2.x) {
            Rectangle r = r1;
            r1 = r2;
            r2 = r;
        }
        // x is the right edge of the left box; y1 and y2 are the vertical centres of both boxes.
        int x = r1.x + r1.width-1;
        int y1 = r1.y + r1.height/2;
        int y2 = r2.y + r2.height/2;
        int tx1 = x;
        int ty1 = y1;
        int tx2,ty2;
        // Same row: a horizontal line from r1's right edge to just before r2, e.g. boxes at x 0
        // (width 100) and x 130 give a line from 99 to 129.
        if (y1 == y2) {
            tx2 = r2.x - 1;
            ty2 = y1;
        } else {
            // Same column: with r1.x 0 and width 100, x is 99 and mid is (0-99)/2 = -49, plus 99
            // gives 50, the box centre. The vertical line then runs from the bottom of the upper
            // box to the top of the lower one, whichever argument came first.
            int mid = (r2.x-x)/2;
            if (r1.x == r2.x) {
                mid += x;
                tx1 = tx2 = mid;
                if (r1.y > r2.y) {
                    ty1 = r2.y + r2.height - 1;
                    ty2 = r1.y - 1;
                } else {
                    ty1 = r1.y+ r1.height - 1;
                    ty2 = r2.y - 1;
                }
            } else {
                // Different row and column: a diagonal from the centre of r1's right edge to the
                // centre of r2's left edge.
                tx2 = r2.x;
                ty2 = y2;
            }
        }
        g.setStroke(DEPENDENCY_STROKE);
        Arrow.draw(g, tx1,ty1,tx2,ty2, c);
        if (img != null) {
            int iw = img.getIconWidth();
            int ih = img.getIconHeight();
            // The icon is drawn only when the line is longer than twice its larger side, e.g. more
            // than 32 px for a 16 by 16 icon.
            if (Math.sqrt(Math.pow(tx2-tx1,2)+Math.pow(ty2-ty1,2)) > 2*Math.max(iw,ih)) {
                int ix = 0;
                int iy = 0;
                // ix is the horizontal midpoint, and iy follows the line's slope to that x, so the
                // icon is centred on the line.
                int dist = (tx2-tx1)/2;
                ix = tx1 + dist;
                // A vertical line has no slope, use its middle point
                iy = tx2 == tx1 ? ty1 + (ty2-ty1)/2 : (int)((float)ty1 + dist * (ty2-ty1)/ (tx2-tx1));
                if (ix > 0 || iy > 0)
                    g.drawImage(img.getImage(),ix-iw/2,iy-ih/2,this);
            }
        }
    }

    /** Scheduler only accepts the Test Suite and Task cells. */
    @Override
    public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
        // Cells holding any other value, including null, are ignored, so a click there keeps the
        // current selection.
        Object o = getValueAt(rowIndex, columnIndex);
        if (o instanceof TestSuite || o instanceof Task)
            super.changeSelection(rowIndex, columnIndex, toggle, extend);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        int row = getSelectedRow();
        int column = getSelectedColumn();
        // An empty selection, where row or column is -1, clears currentElement.
        if (row >= 0 && column >= 0) {
            Object o = getValueAt(row, column);
            currentElement = o instanceof AbstractScheduleElement ? (AbstractScheduleElement)o : null;
        } else
            currentElement = null;
        super.valueChanged(e);
    }

    @Override
    public void run() {
        // Runs on the event queue after a mouse release. Unlike valueChanged, it leaves
        // currentElement untouched when nothing is selected, and it repaints the table.
        int row = getSelectedRow();
        int column = getSelectedColumn();
        if (row >= 0 && column >= 0) {
            Object o = getValueAt(row, column);
            currentElement = o instanceof AbstractScheduleElement ? (AbstractScheduleElement)o : null;
            repaint();
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) { }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Synch for the selection
        SwingUtilities.invokeLater(this);
    }

    @Override
    public void mouseEntered(MouseEvent e) { }

    @Override
    public void mouseExited(MouseEvent e) { }

    AbstractScheduleElement getCurrentElement() {
        return currentElement;
    }
    
    // ScheduleListener implementation

    @Override
    public void scheduleEvent(ScheduleEvent e) {
        // Type 2 re-applies the default column widths later on the event queue; the listed types
        // only repaint, and any other type is ignored.
        switch(e.getType()) {
            case 2: SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    resetColumnSizes();
                }
            }); break;
            case 10:
            case 14:
            case 16:
            case 17:
            case 19:
            case 20: repaint(); break;
            default: break;
        }
    }

    @Override
    public void mouseDragged(MouseEvent me) {
    }

    @Override
    public void mouseMoved(MouseEvent me) {
    }
    
    ScheduleRenderer getRenderer() {
        return renderer;
    }

    public int getBoxWidth() {
        return boxWidth;
    }

    public int getDependencyWidth() {
        return dependencyWidth;
    }

    public int getRendererPreferredHeight() {
        return getRenderer().getPreferredHeight();
    }

    public void setIgnoreBrokenLinks(boolean ignore) {
        getRenderer().setIgnoreBrokenLinks(ignore);
    }

    /**
     * Builds a headless diagram sized to hold the whole schedule: its height is rows times the
     * renderer's row height, and its width is columns times boxWidth.
     */
    public static SchedulerDiagram prepareDiagram(Schedule s, List<AbstractScheduleElement> links, int boxWidth, int dependencyWidth) {
        SchedulerDiagram d = new SchedulerDiagram(true);
        ScheduleRenderer renderer = d.getRenderer();
        Dimension size = new Dimension();
        int cc = s.getColumnCount();
        int rc = s.getRowCount();
        int rh = renderer.getPreferredHeight();
        size.height = rc*rh;
        size.width = cc*boxWidth;
        d.setOpaque(false);
        d.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        d.setSize(size);
        d.setPreferredSize(size);
        d.setMinimumSize(size);
        // The renderer gets the links as underlines only when the list is non-empty. It also draws
        // no selection border and no suite bottom text, and ignores broken links.
        if (links != null && !links.isEmpty())
            renderer.setUnderlines(links);
        renderer.setDrawSelectionBorder(false);
        renderer.setTestSuiteBottomText(null);
        renderer.setIgnoreBrokenLinks(true);
        int depW = dependencyWidth;
        // The total width is shared out again: dependency columns keep depW and the rest is split
        // evenly among the boxes. With 5 columns, boxWidth 100 and depW 30, the width is 500 and
        // boxW is (500 - 2*30) / 3 = 146.
        int boxW = (size.width - (cc/2*depW)) / (cc/2+1);
        
        // Before the schedule is set the table still has its default model, so this call mainly
        // stores the widths. setSchedule then resets them to 100 and 30 through setModel, so the
        // second call fixes them again.
        d.resetColumnSizes(boxW,depW);
        d.setSchedule(s);
        d.resetColumnSizes(boxW,depW);
        return d;
    }
}
