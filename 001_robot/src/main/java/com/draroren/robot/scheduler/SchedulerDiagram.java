package com.draroren.robot.scheduler;

import com.draroren.robot.ApplicationSupport;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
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

/** 
 * Component displaying the tasks organized in suites according to their schedule.
 * The general structure of the diagram is a test suite followed by a list
 * of tasks. The dependencies are shown as a line connecting the tasks.
 * The even columns are used with a width large enough to display the test suite or task.
 * The odd columns are used to show the area where the dependency is drawn.
 * 
 * The component permits selection of tasks and test suites only.
 * 
 * The row and column indexes of the elements are provided by the schedule.
 * Tasks without dependencies are connected with the start of their test suite.
 */
class SchedulerDiagram extends JTable
	implements MouseListener, MouseMotionListener, Runnable, ScheduleComponent, ScheduleListener {

	private Schedule schedule;
	
	private final ScheduleRenderer renderer = new ScheduleRenderer();
	
	private AbstractScheduleElement currentElement;
	
	/** The dependencies are drawn as 2 pixels wide line. */
	private static final int DEPENDENCY_LINE_THICKNESS = 2;
	
	/** The finish dependency is drawn in black. */
	private static final Color DEPENDENCY_TYPE_FINISH_COLOR = Color.BLACK;
	
	/** The pass dependency is drawn in dark green. */
	private static final Color DEPENDENCY_TYPE_PASS_COLOR = Color.GREEN.darker();
	
	/** The fail dependency is drawn in dark red. */
	private static final Color DEPENDENCY_TYPE_FAIL_COLOR = Color.RED.darker();
	
	/** The dependencies are drawn as 2 pixels wide line. */
	private static final Stroke DEPENDENCY_STROKE 
		= new BasicStroke(DEPENDENCY_LINE_THICKNESS, BasicStroke.CAP_SQUARE,
						BasicStroke.JOIN_BEVEL);
	
	/** Red colored background for test suites. */
	static final Color START_COLOR = new Color(255, 102, 102);
	
	/** Green colored background for tasks. */
	static final Color TASK_COLOR = new Color(102, 255, 102);
	
	/** The width of the cell border for a selected cell. */
	static final int FOCUS_BORDER_THICKNESS = 1;
	
	/** The border color used for selected cells. */
	static final Color BORDER_COLOR = Color.BLUE;
	
	/** 
	 * A safe {@code EmptyBorder} used as a no-focus border. We need to keep this separate from
	 * the standard {@code DefaultTableCellRenderer#noFocusBorder} in order to be able to detect
	 * a change of the border.
	 */
	static final EmptyBorder SAFE_NO_FOCUS_BORDER = new EmptyBorder(2, 2, 2, 2);

	/** The default focus border. */
	static final Border SAFE_FOCUS_BORDER = BorderFactory.createLineBorder(BORDER_COLOR, FOCUS_BORDER_THICKNESS);
	
	/** The default insets of the cell renderer. */
	static final Insets INSETS = new Insets(0, 1, 0, 1);

	/** The icon displayed for the tasks that are executing. */
	static final Icon ICON_EXECUTING = ApplicationSupport.getImageIcon("play16.gif");
	
	/**
	 * Creates a new diagram component with drag&drop enabled. 
	 */
	SchedulerDiagram() {
		// Passing false keeps drag and drop enabled for the interactive diagram.
		this(false);
	}

	/**
	 * Creates a new diagram component. 
	 * @param headlessMode If {@code true} then the drag&drop feature is ignored.
	 * This is used for printing purposes.
	 */
	SchedulerDiagram(boolean headlessMode) {
		// Configure the JTable settings
        setShowGrid(false);

        // Only one cell can be selected at a time, so the current element is always a single suite
        // or task.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setRowSelectionAllowed(false);
        setColumnSelectionAllowed(false);
        setCellSelectionEnabled(true);

        // Hide the table header        
        setTableHeader(null);

        // Enable mouse listener, which handles the cell activation
        addMouseListener(this);
        
        // Set the correct row height.
        setRowHeight(renderer.getPreferredHeight());
        
        // Printing instances get no transfer handler, so they neither start nor accept drags.
        if (!headlessMode) {
            setDragEnabled(true);
            setTransferHandler(SchedulerDragAndDropHandler.getInstance());
            setDropMode(DropMode.ON);
        }
	}

	@Override
	public Schedule getSchedule() {
		return schedule;
	}
	
	@Override
	public void setSchedule(Schedule schedule) {
		// Detach from the old schedule so its events no longer repaint or resize this component.
		if (this.schedule != null)
			this.schedule.removeScheduleListener(this);
		this.schedule = schedule;
		
		// The schedule is itself the table model; with no schedule an empty model leaves the table
		// with zero rows and columns.
		setModel(schedule == null ? new DefaultTableModel() : schedule);
		if (schedule != null) {
			schedule.addScheduleListener(this);
			getSelectionModel().clearSelection();
			// Tries to select the first cell of the middle row, e.g. row 2 of 5; the
			// changeSelection override ignores it unless that cell is a suite or task.
			changeSelection(getRowCount() / 2, 0, true, false);
		}
	}
	
	
	@Override
	public void setModel(TableModel dataModel) {
		super.setModel(dataModel);
		// Every model change can alter the column count, so widths are recomputed here.
		resetColumnSizes();
	}
	
	/**
	 * Even columns hold elements (100 px), odd columns are the dependency gaps (30 px); only
	 * preferred widths are set, so the table may still resize them.
	 */
	private void resetColumnSizes() {
        TableColumn column = null;
        for (int i = 0; i < getColumnCount(); i++) {
            column = getColumnModel().getColumn(i);
            if (i%2==0) {
            	column.setPreferredWidth(100);
            } else {
            	column.setPreferredWidth(30);
            }
        }
	}

	/** 
	 * Resets the column sizes to a fixed value.
	 * @param boxWidth The column width for tasks
	 * @param dependencyWidth The column width for dependencies
	 */
	void resetColumnSizes(int boxWidth, int dependencyWidth) {
        // Minimum, maximum and preferred are all pinned to one value so the layout cannot stretch
        // columns; setWidth applies it at once.
        TableColumn column = null;
        for (int i = 0; i < getColumnCount(); i++) {
            column = getColumnModel().getColumn(i);
            if (i%2==0) {
            	column.setPreferredWidth(boxWidth);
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

	
	/**
	 * Adds a task for each of the dropped test scripts to the element they are dropped on.
	 * The return value is {@code true} if the drop is successful.
	 */
	@Override
	public boolean drop(Point location, File[] scripts) {
		if (schedule != null) {
			int col = columnAtPoint(location);
			int row = rowAtPoint(location);

			// Cells are read from the schedule model, so a drop on a gap column yields null.
			Object o = getValueAt(row, col);
			// The task can be also dropped on empty space. 
			if (o == null)
				o = schedule.getTestSuite();
			// Each file becomes its own task under the same target element, in array order.
			for (File script : scripts) {
				AddTaskAction aa = new AddTaskAction(this, (AbstractScheduleElement)o, script);
				aa.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
			}
			
			// Reports success even when the array is empty.
			return true;
		}
		return false;
	}
	
	@Override
	public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
		// One shared renderer draws every cell, whatever the column class.
		return renderer;
	}
	
	@Override
	public void paint(Graphics g) {
		
		// Cells are painted first so the dependency lines end up on top of them.
		super.paint(g);
		
		// Now check all tasks that have dependencies and paint them.
		if (schedule != null) {
			Graphics2D g2 = (Graphics2D)g;
			g2.setStroke(DEPENDENCY_STROKE);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		
			for (TestSuite ts : schedule.getSuites()) {
				// Coordinates come back as {row, column}.
				int suiteCoords[] = schedule.getElementRowAndColumn(ts);
				// This is the rectangle where the startType icon is displayed later
				Rectangle suiteRect = this.getCellRect(suiteCoords[0], suiteCoords[1], true);
				for (Task t : ts.getTasks()) {
					int[] taskCoords = schedule.getElementRowAndColumn(t);
					// Tasks the schedule has not placed in a cell are not drawn.
					if (taskCoords != null) {
						Rectangle taskRect = this.getCellRect(taskCoords[0], taskCoords[1], true);
						List<Dependency> l = t.getDependencies();
						if (l != null && !l.isEmpty()) {
							for (Dependency d : l) {
								
								// Find the dependent element and paint it.
								AbstractScheduleElement e = ts.getElementByUID(d.getDependencyUID());
								if (e != null) {
									int task2Coords[] = schedule.getElementRowAndColumn(e);
									if (task2Coords != null) {
										Rectangle task2Rect = this.getCellRect(task2Coords[0], task2Coords[1], true);
										drawDependency(g2, getDependencyColor(d), getDependencyIcon(d), taskRect, task2Rect);
									}
								}
							}
						} else {
							// Connect all tasks without dependencies with the start icon of the task 
							drawDependency(g2, DEPENDENCY_TYPE_FINISH_COLOR, getStartTypeIcon(ts.getStartType()), suiteRect, taskRect);
						}
					}
				}
			}		
		}	
	}
	
	/**
	 * The dependency color depends on its type.
	 * @see #DEPENDENCY_TYPE_FINISH_COLOR
	 * @see #DEPENDENCY_TYPE_PASS_COLOR
	 * @see #DEPENDENCY_TYPE_FAIL_COLOR
	 */
	private Color getDependencyColor(Dependency d) {
		switch (d.getType()) {
		case PASS : return DEPENDENCY_TYPE_PASS_COLOR;
		case FAIL : return DEPENDENCY_TYPE_FAIL_COLOR;
		// FINISH and any other type are drawn in black.
		default : return DEPENDENCY_TYPE_FINISH_COLOR;
		}
	}

	/**
	 * The dependency icon depends on its type.
	 */
	private ImageIcon getDependencyIcon(Dependency d) {
		switch (d.getType()) {
		case PASS : return ApplicationSupport.getImageIcon("dependency_pass16.png");
		case FAIL : return ApplicationSupport.getImageIcon("dependency_fail16.png");
		// Only PASS and FAIL dependencies carry an icon; drawDependency skips a null icon.
		default : return null;
		}
	}
	
	/**
	 * The start icon depends on the type of the test suite start.
	 */
	private ImageIcon getStartTypeIcon(TestSuite.StartType d) {
		switch (d) {
		case CRON : return ApplicationSupport.getImageIcon("starttype_cron16.png");
		case DATE : return ApplicationSupport.getImageIcon("starttype_date16.png");
		case DELAYED : return ApplicationSupport.getImageIcon("starttype_delay16.png");
		// Other start types connect tasks with a plain line.
		default : return null;
		}
	}
	
	/**
	 * Draws a line connecting two tasks.
	 */
	private void drawDependency(Graphics2D g, Color c, ImageIcon img, Rectangle r1, Rectangle r2) {
		// The rectangles may arrive in either order; the swap makes r1 the left one.
		g.setColor(c);
		// The r1 is always the left rectangle
		if (r1.x > r2.x) {
			Rectangle r = r1;
			r1 = r2;
			r2 = r;
		}
		
		// Take the right and vertical middle point of r1
		int x = r1.x + r1.width - 1;
		int y1 = r1.y + r1.height / 2;
		
		// Also the vertical middle point of r2
		int y2 = r2.y + r2.height / 2;
		
		int tx1 = x;
		int ty1 = y1;
		int tx2;
		int ty2;
		
		// The ideal case - both elements on the same row. Just connect them with a line
		if (y1 == y2) {
			// Same row: a horizontal line ending one pixel left of r2.
			tx2 = r2.x - 1;
			ty2 = y1;
		} else {
			// In the same-column case this is negative, e.g. x=0, width=100: x=99,
			// mid=(0-99)/2=-49, then 99-49=50, the column centre.
			int mid = (r2.x - x) / 2;
			if (r1.x == r2.x) {
				// Both elements are in the same column, draw a line in the middle of the column
				mid = x + mid;
				
				tx2 = mid;
				tx1 = mid;

				// Vertical line from the bottom edge of the upper cell to the top edge of the
				// lower one.
				if (r1.y > r2.y) {
					// r1 below r2
					ty1 = r2.y + r2.height - 1;
					ty2 = r1.y - 1;
				} else {
					// r1 above r2
					ty1 = r1.y + r1.height - 1;
					ty2 = r2.y - 1;
				}
				
			} else {
				// Different row and column: a diagonal from r1's right middle to r2's left middle.
				tx2 = r2.x;
				ty2 = y2;
			}
		}

		g.setStroke(DEPENDENCY_STROKE);
		Arrow.draw(g, tx1, ty1, tx2, ty2, c);
		if (img != null) {
			int iw = img.getIconWidth();
			int ih = img.getIconHeight();
            // Paint the dependency icon in the middle of the line
			double distance = Math.sqrt(Math.pow(tx2-tx1, 2)+Math.pow(ty2-ty1, 2));
			// The icon is only drawn when the line is longer than twice its larger side, e.g. more
			// than 32 px for a 16x16 icon.
			if (distance > 2*Math.max(iw, ih)) {
				// Position at the middle of the line
				int ix = 0;
				int iy = 0;
				
				// Distance from the start point one half
				int dist = (tx2-tx1)/2;
				// ix is halfway along x and iy is interpolated on the line, e.g.
				// (100,10)->(140,50): dist=20, ix=120, iy=10+20*40/40=30.
				ix = tx1 + dist;
				if (tx2 == tx1) {
					// Vertical line
					iy = (ty1 + ty2) / 2;
				} else {
					iy = (int)((float)ty1 + dist*(ty2-ty1)/(tx2-tx1));
				}
				if (ix > 0 || iy > 0)
					g.drawImage(img.getImage(), ix-iw/2, iy-ih/2, this);
			}
		}
	}
	
	@Override
	public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
		// Allow focus only on the tasks and test suites, not on the empty spaces between.
		Object o = getValueAt(rowIndex, columnIndex);
		// Clicks on gaps or empty cells are ignored and the previous selection stays.
		if (o instanceof TestSuite || o instanceof Task) {
			super.changeSelection(rowIndex, columnIndex, toggle, extend);
		}
	}
	
	/**
	 * Updates the current element according to the selected cell.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {

		// currentElement is refreshed before listeners are notified by super.
		int row = this.getSelectedRow();
		int column = this.getSelectedColumn();
		if (row >= 0 && column >= 0) {
			Object o = getValueAt(row, column);
			currentElement = o instanceof AbstractScheduleElement ? (AbstractScheduleElement)o : null;
		} else {
			currentElement = null;
		}

		super.valueChanged(e);
	}
	
	/**
	 * Updates the current element instance and repaints the diagram.
	 */
	@Override
	public void run() {
		// Runs after a mouse release; with no selected cell the previous current element is kept.
		int row = this.getSelectedRow();
		int column = this.getSelectedColumn();
		if (row >= 0 && column >= 0) {
			Object o = getValueAt(row, column);
			currentElement = o instanceof AbstractScheduleElement ? (AbstractScheduleElement)o : null;
			repaint();
		}
	}


	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Make sure the selection is done already
		SwingUtilities.invokeLater(this);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}
	
	/**
	 * The drag handler reads this to decide what is being dragged.
	 */
	AbstractScheduleElement getCurrentElement() {
		return currentElement;
	}
	
	@Override
	public void scheduleEvent(ScheduleEvent e) {
		// Type 2 resets column widths, the listed types only repaint, and all other event types
		// are ignored.
		switch (e.getType()) {
		case 2 :
			// The column sizes need to be reset later on the event thread
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					resetColumnSizes();
				}
			});
			break;
		case 10 :
		case 14 :
		case 16 :
		case 17 :
		case 19 :
		case 20 :
			repaint();
		}
	}

	ScheduleRenderer getRenderer() {
		return renderer;
	}
}
