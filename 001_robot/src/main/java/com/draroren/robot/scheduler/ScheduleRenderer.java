/*
 * Draws one cell of the scheduler diagram. getTableCellRendererComponent reads the cell value,
 * which is a TestSuite, a Task or null. It stores the icon, the two text lines, the fonts, the
 * colors and the focus state in fields, and paint later draws from those fields. paint draws a
 * gradient box, a drop shade, the icon and one or two lines of text. The same panel is returned
 * for every cell, so each call first resets the icon, the top font and opacity. Task colors come
 * from whether the script file exists and from the last result status. Setters control underlining
 * of listed tasks, the selection border, the bottom line and the suite caption.
 */
package com.draroren.robot.scheduler;

import com.draroren.robot.ApplicationSupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.table.TableCellRenderer;

/**
 * This class provides the cell renderer for tasks and test suites in the Scheduler diagram.
 * The cell renderer is a JPanel. The rendered text is painted directly on it
 * rather than placed into child components. See the
 * Java documentation for <code>TableCellRenderer</code>.
 *
 */

class ScheduleRenderer extends JPanel implements TableCellRenderer {
    
    /**
     * Row height, computed once in the constructor and returned by getPreferredHeight.
     */
    private final int height;
    private final Font fontTop;
    private final Font fontBottom;
    /**
     * Same face as fontTop but underlined and dark blue. It is used for tasks found in underlines.
     */
    private final Font fontUnderlined;
    /**
     * Font for the current cell's top line: either fontTop or fontUnderlined.
     */
    private Font topFont;

    private static final ImageIcon ICON_SCHEDULE = ApplicationSupport.getImageIcon("schedule32.png");
    private static final ImageIcon ICON_TASK = ApplicationSupport.getImageIcon("schedtask32.png");
    private static final ImageIcon ICON_TASK_RUNNING = ApplicationSupport.getImageIcon("schedtask_play32.png");
    private static final ImageIcon ICON_TASK_PAUSED = ApplicationSupport.getImageIcon("schedtask_pause32.png");
    private static final ImageIcon ICON_TASK_PASS = ApplicationSupport.getImageIcon("schedtask_pass32.png");
    private static final ImageIcon ICON_TASK_FAIL = ApplicationSupport.getImageIcon("schedtask_fail32.png");
    private static final ImageIcon ICON_TASK_BROKEN = ApplicationSupport.getImageIcon("schedtask_broken32.png");
    private static final Color BORDER_COLOR_SUITE = Color.BLUE.brighter();
    private static final Color BORDER_COLOR_TASK = Color.GREEN.darker().darker();
    private static final Color TEXT_COLOR_SUITE = Color.BLACK;
    private static final Color TEXT_COLOR_TASK = Color.BLACK;
    private static final Color TEXT_COLOR_TASK_BROKEN = Color.RED.darker();
    private static final boolean USE_GRADIENT = true;
    private static final Color SHADE_COLOR = Color.GRAY;
    
    /**
     * Package-visible status colors, used here as task and suite backgrounds.
     */
    static final Color EXECUTING_COLOR = Color.MAGENTA;
    static final Color PENDING_COLOR = new Color(0x88, 0x88, 0xFF);
    static final Color PAUSE_COLOR = Color.ORANGE;
    static final Color PASS_COLOR = new Color(0x33, 0xFF, 0x33);
    static final Color FAIL_COLOR = new Color(0xFF, 0x33, 0x33);
    
    /**
     * Cell state written by getTableCellRendererComponent and read by paint. bgColor and textColor
     * keep their old values for a null cell. paint draws nothing of its own there, because icon is
     * null.
     */
    private ImageIcon icon;
    private String textTop;
    private String textBottom;
    private boolean hasFocus;
    private Color bgColor;
    private Color textColor;
    /**
     * Tasks whose top line is drawn underlined. Null means no task is underlined.
     */
    private List<Task> underlines;
    private boolean drawSelectionBorder = true;
    private boolean drawBottomText = true;
    /**
     * Second line shown under the suite name unless drawBottomText is false.
     */
    private String testSuiteBottomText = "Start settings";
    
    public ScheduleRenderer() {
        
        Font labelFont = new JLabel().getFont();
        
        // A plain font at the label size. Deriving it with underline and foreground attributes
        // gives the link-style variant.
        fontTop = new Font(labelFont.getName(), Font.PLAIN, labelFont.getSize());
        Map attributes = fontTop.getAttributes();
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        attributes.put(TextAttribute.FOREGROUND, Color.BLUE.darker());
        fontUnderlined = fontTop.deriveFont(attributes);
        
        // The bottom line is two points smaller than the top line.
        fontBottom = new Font(labelFont.getName(), Font.PLAIN, labelFont.getSize() - 2);
        // Text stack height: the vertical border insets, both font sizes, twice the top and bottom
        // diagram insets, and 6 spare pixels.
        int minHeight = SchedulerDiagram.SAFE_NO_FOCUS_BORDER.getBorderInsets().top 
                + SchedulerDiagram.SAFE_NO_FOCUS_BORDER.getBorderInsets().bottom
                + fontTop.getSize() + fontBottom.getSize() 
                + 2 * SchedulerDiagram.INSETS.top + 2 * SchedulerDiagram.INSETS.bottom
                + 6;
        // An icon 32 pixels high gives 44. The larger of that and the text stack wins.
        height = Math.max(ICON_SCHEDULE.getIconHeight() + 12, minHeight);
        
        setBackground(Color.WHITE);
    }
    
     public int getPreferredHeight() {
        return height;
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    
        // Empty cells never show selection or focus.
        if (value == null) {
            isSelected = false;
            hasFocus = false;
        }
        else if (table instanceof SchedulerDiagram 
                && value.equals(((SchedulerDiagram) table).getCurrentElement()))  {
            hasFocus = true;
        }

        // With the selection border turned off, no cell gets the focus border.
        if (!drawSelectionBorder) {
            isSelected = false;
            hasFocus = false;
        }

        String top = null;
        String bottom = null;
        // Reset per call, because the panel is shared by all cells.
        icon = null;
        setOpaque(false);
        topFont = fontTop;
        
        if (value != null) {
            if (value instanceof TestSuite) {
                TestSuite suite = (TestSuite) value;
                
                // A suite cell turns EXECUTING_COLOR while its schedule runs.
                if (suite.getSchedule().isExecuting()) {
                    bgColor = EXECUTING_COLOR;
                }
                else {
                    bgColor = BORDER_COLOR_SUITE;
                }
                icon = ICON_SCHEDULE;
                top = suite.getDisplayName();
                bottom = testSuiteBottomText;
                textColor = TEXT_COLOR_SUITE;
                setOpaque(true);
            }
            else if (value instanceof Task) {
                icon = ICON_TASK;
                bgColor = PENDING_COLOR;
                textColor = TEXT_COLOR_TASK;
                
                // An underlined task uses the blue underlined top font.
                if (underlines != null && underlines.contains(value)) {
                    topFont = fontUnderlined;
                }
                
                Task task = (Task) value;
                // If the script is missing, the task is marked broken in red text. Its result is
                // ignored and it keeps PENDING_COLOR.
                if (!new File(task.getFullScriptPath()).exists()) {
                    icon = ICON_TASK_BROKEN;
                    textColor = TEXT_COLOR_TASK_BROKEN;
                }
                else {
                    ScriptResult result = task.getLastResult();
                    if (result != null) {
                        // Status -1 gives pending, 1 paused, 2 or 3 fail, and 4 pass. Any other
                        // value, including 0, shows as running.
                        switch (result.getStatus()) {
                            case -1: bgColor = PENDING_COLOR; break;
                            case 1: bgColor = PAUSE_COLOR; icon = ICON_TASK_PAUSED; break;
                            case 2:
                            case 3: bgColor = FAIL_COLOR; icon = ICON_TASK_FAIL; break;
                            case 4: bgColor = PASS_COLOR; icon = ICON_TASK_PASS; break;
                            default: bgColor = EXECUTING_COLOR; icon = ICON_TASK_RUNNING;
                        }
                    }
                }

                // Use the task name and the script file name for text
                String name = task.getName();
                // A blank name shows only the display name, on one line. Otherwise the name goes
                // on top and the script's file name below.
                if (name == null || name.trim().isEmpty()) {
                    top = task.getDisplayName();
                }
                else {
                    top = name;
                    bottom = new File(task.getScript()).getName();
                }
                
                setOpaque(true);
            }
        }

        textTop = top;
        // With drawBottomText false, every cell gets one centered line.
        textBottom = drawBottomText? bottom : null;
        this.hasFocus = hasFocus;

        if (hasFocus) {
            // The focus border is a one-pixel blue line around SAFE_FOCUS_BORDER.
            setBorder(new CompoundBorder(BorderFactory.createLineBorder(Color.BLUE, 1), SchedulerDiagram.SAFE_FOCUS_BORDER));
        }
        else {
            setBorder(SchedulerDiagram.SAFE_NO_FOCUS_BORDER);
        }
 
        return this;
    }
    
    @Override
    public void paint(Graphics graphics) {
        // Runs first, so the opaque background and border are painted before the custom box is
        // drawn over them.
        super.paint(graphics);
        
        Graphics2D g2 = (Graphics2D) graphics;
        int w = getWidth();
        int h = getHeight();
        
        // Only suite and task cells set an icon, so empty cells show just what super.paint drew.
        if (icon != null) {

            int iw = icon.getIconWidth();
            int ih = icon.getIconHeight();
            int iy = (h - ih) / 2;
            int shadeWidth = 2;

            // Leaves room at the right and bottom for the shade. A 200x44 cell gives a 196x40 box
            // at the origin.
            Rectangle bounds = new Rectangle(0, 0, w - shadeWidth - 2, h - shadeWidth - 2);

            if (USE_GRADIENT) {
                // The blend runs from the panel background to a lighter bgColor across twice the
                // box width. The box therefore shows only about the first half of it.
                g2.setPaint(new GradientPaint(
                        new Point(bounds.x, bounds.y + bounds.height / 2),
                        getBackground(),
                        new Point(bounds.x + 2 * bounds.width, bounds.y + bounds.height / 2),
                        bgColor.brighter()));
            }

            // Unfocused cells get a filled box outlined in bgColor, then a two-pixel gray shade
            // drawn after shifting the box 3 pixels down and right.
            if (!hasFocus) {
                g2.fill(bounds);
                g2.setColor(bgColor);
                g2.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
                g2.setColor(SHADE_COLOR);
                bounds.translate(3, 3);
                for (int i=0; i<shadeWidth; i++) {
                    g2.drawLine(bounds.x + bounds.width, bounds.y, bounds.x + bounds.width, bounds.y + height);
                    g2.drawLine(bounds.x, bounds.y + bounds.height, bounds.x + bounds.width, bounds.y + bounds.height);
                    bounds.translate(-1, -1);
                }
            }
            else {
                // A focused cell fills the box shifted by the shade width, with no outline or
                // shade.
                bounds.translate(shadeWidth, shadeWidth);
                g2.fill(bounds);
            }

            // Draw the icon
            g2.drawImage(icon.getImage(), 3, iy, this);

            if (textTop != null) {
                // Text starts 5 pixels right of the icon's width.
                int x = iw + 5;
                int y;
                g2.setColor(textColor);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setFont(topFont);
                // Clipping keeps long text out of the right-hand 6 pixels.
                g2.setClip(0, 0, w - 6, h);

                if (textBottom != null) {
                    // With h 44 and font sizes 12 and 10, the top baseline is at 22 - 3 = 19. The
                    // bottom baseline is at (int)(44 - 6.67) = 37.
                    g2.drawString(textTop, x, h/2 - topFont.getSize() / 4);
                    g2.setFont(fontBottom);
                    y = (int) (h - fontBottom.getSize() / 1.5F);
                    g2.drawString(textBottom, x, y);
                }
                else {
                    // A single line is centered: with h 44 and size 12, the baseline is at 22 + 6
                    // - 1 = 27.
                    y = h / 2 + topFont.getSize() / 2 - 1;
                    g2.drawString(textTop, x, y);
                }
            }
        }
    }

    public List<Task> getUnderlines() {
        return underlines;
    }

    public void setUnderlines(List<Task> underlines) {
        // Only the reference is stored, so later changes to the list affect the next render.
        this.underlines = underlines;
    }

    public boolean isDrawSelectionBorder() {
        return drawSelectionBorder;
    }

    public void setDrawSelectionBorder(boolean drawSelectionBorder) {
        this.drawSelectionBorder = drawSelectionBorder;
    }

    public boolean isDrawBottomText() {
        return drawBottomText;
    }

    public void setDrawBottomText(boolean drawBottomText) {
        this.drawBottomText = drawBottomText;
    }

    public String getTestSuiteBottomText() {
        return testSuiteBottomText;
    }

    public void setTestSuiteBottomText(String testSuiteBottomText) {
        this.testSuiteBottomText = testSuiteBottomText;
    }
}
