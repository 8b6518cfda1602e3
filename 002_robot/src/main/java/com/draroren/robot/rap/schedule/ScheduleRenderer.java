/*
 * Draws each schedule table cell as a shaded card with an icon and one or two lines of text. One
 * instance is reused for every cell: getTableCellRendererComponent records the cell's icon, texts,
 * colours, font and focus in fields, and paint then draws from those fields, so the two must run
 * in that order for each cell. TestSuite cells show the suite name over a fixed settings label.
 * Task cells show the task and script names and are marked broken when the script file is missing.
 * The settings (underline list, selection border, bottom text, broken-link check) are plain fields
 * read on every render.
 */
package com.draroren.robot.rap.schedule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * A cell renderer for the Scheduler.
 */
class ScheduleRenderer extends JPanel implements TableCellRenderer {

    /**
     * Computed once in the constructor; getPreferredHeight reports it so the table can size its
     * rows.
     */
    private final int height;
    private final Font fontTop;
    private final Font fontBottom;
    private final Font fontUnderlined;
    /**
     * Chosen per cell as either fontTop or fontUnderlined.
     */
    private Font topFont;

    private static final ImageIcon ICON_SCHEDULE = ApplicationSupport.getImageIcon("schedule32.png"); //$NON-NLS-1$
    private static final ImageIcon ICON_WORKITEM = ApplicationSupport.getImageIcon("workitem32.png"); //$NON-NLS-1$
    private static final ImageIcon ICON_TASK = ApplicationSupport.getImageIcon("schedtask32.png"); //$NON-NLS-1$
    private static final ImageIcon ICON_TASK_BROKEN = ApplicationSupport.getImageIcon("schedtask_broken32.png"); //$NON-NLS-1$
    private static final Color BORDER_COLOR_SUITE = Color.BLUE.brighter();
    private static final Color BORDER_COLOR_TASK = Color.GREEN.darker().darker();
    private static final Color TEXT_COLOR_SUITE = Color.BLACK;
    private static final Color TEXT_COLOR_TASK = Color.BLACK;
    private static final Color TEXT_COLOR_TASK_BROKEN = Color.RED.darker();
    private static final boolean USE_GRADIENT = true;
    private static final Color SHADE_COLOR = Color.GRAY;
    final static Color EXECUTING_COLOR = Color.MAGENTA;
    final static Color PENDING_COLOR = new Color(0x88, 0x88, 0xFF);
    final static Color PAUSE_COLOR = Color.ORANGE;
    final static Color PASS_COLOR = new Color(0x33, 0xFF, 0x33);
    final static Color FAIL_COLOR = new Color(0xFF, 0x33, 0x33);
    
    private ImageIcon icon;
    private String textTop;
    private String textBottom;
    private boolean hasFocus;
    private Color bgColor;
    private Color textColor;
    /**
     * Stored by reference from setUnderlines and matched with contains, so by equals. dispose
     * clears this list in place, which also empties the list the caller passed in.
     */
    private List<AbstractScheduleElement> underlines;
    private boolean drawSelectionBorder = true;
    private boolean drawBottomText = true;
    private String testSuiteBottomText = ApplicationSupport.getString("schedule.startSettingsLabel");
    private boolean ignoreBrokenLinks = false;
    
    /**
     * Held weakly so the renderer does not keep the diagram reachable.
     */
    private WeakReference<SchedulerDiagram> owner;
    
    final static EmptyBorder SAFE_NO_FOCUS_BORDER = SchedulerDiagram.SAFE_NO_FOCUS_BORDER; 
    final static Insets INSETS = SchedulerDiagram.INSETS;

    /**
     * Constructs the renderer for a SchedulerDiagram instance.
     */
    public ScheduleRenderer(SchedulerDiagram owner) {
        this();
        this.owner = new WeakReference<SchedulerDiagram>(owner);
    }
    
    /**
     * Constructs a standalone renderer.
     */
    public ScheduleRenderer() {

        // Sizes and family come from a fresh JLabel's default font, so they follow the installed
        // look and feel.
        Font f = new JLabel().getFont();
        fontTop = new Font(f.getName(), Font.PLAIN, f.getSize());
        Map fontAttributes = fontTop.getAttributes();
        // The underlined variant is the top font with underline and a dark blue foreground
        // attribute added.
        fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        fontAttributes.put(TextAttribute.FOREGROUND, Color.BLUE.darker());
        fontUnderlined = fontTop.deriveFont(fontAttributes);
        
        fontBottom = new Font(f.getName(), Font.PLAIN, f.getSize()-2);
        // Example: border 2+2, fonts 12 and 10, insets 2+2 give 4+22+8+6 = 40. A 32-pixel icon
        // gives 44, and the larger value, 44, wins.
        int h = SAFE_NO_FOCUS_BORDER.getBorderInsets().top + SAFE_NO_FOCUS_BORDER.getBorderInsets().bottom + 
                    fontTop.getSize() + fontBottom.getSize() + 2*INSETS.top + 2*INSETS.bottom +6;
        height = Math.max(ICON_SCHEDULE.getIconHeight() + 12, h);
        setBackground(Color.WHITE);
    }

    void dispose() {
        if (underlines != null) {
            underlines.clear();
            underlines = null;
        }
    }
    
    public int getPreferredHeight() {
        return height;
    }

    @Override
    public Component getTableCellRendererComponent(
            JTable table, Object value, 
            boolean isSelected, 
            boolean hasFocus, int row, int column) {

        // Empty cells never show selection or focus.
        if (value == null) {
            isSelected = false;
            hasFocus = false;
        } else {
            // The diagram's current element is drawn focused even when Swing does not report focus
            // for its cell.
            if (table instanceof SchedulerDiagram && 
                    value.equals(((SchedulerDiagram) table).getCurrentElement())){
                hasFocus = true;
            }
        }
        if (!drawSelectionBorder) {
            isSelected = false;
            hasFocus = false;
        }
        String names[] = null;
        // Reset for every cell because the instance is shared; a null icon makes paint draw
        // nothing beyond the background and border.
        icon = null;
        setOpaque(false);
        this.topFont = fontTop;

        if (value != null) {

            // Checked before the type branches, so underlining applies to suites and tasks alike.
            if (underlines != null && underlines.contains(value)) {
                this.topFont = fontUnderlined;
            }

            if (value instanceof TestSuite) { // Testsuite/Schedule

                TestSuite ts = (TestSuite) value;

                // This colour feeds both the gradient and the outline in paint.
                if (ts.getSchedule().isExecuting()) {
                    bgColor = EXECUTING_COLOR;
                } else {
                    bgColor = BORDER_COLOR_SUITE;
                }

                icon = (ts.getSchedule().isSchedule() ? ICON_SCHEDULE : ICON_WORKITEM);
                // Every suite shows the same configurable settings text as its second line.
                names = new String[] {ts.getDisplayName(), testSuiteBottomText};
                textColor = TEXT_COLOR_SUITE;
                setOpaque(true);

            } else if (value instanceof Task) { // Test script

                    icon = ICON_TASK;
                    bgColor = PENDING_COLOR;
                    textColor = TEXT_COLOR_TASK;
                    
                    Task task = (Task) value;
                    
                    // Checks the file system on every render. With ignoreBrokenLinks set, the task
                    // always keeps the normal icon and colour.
                    if (!ignoreBrokenLinks && !new File(task.getFullScriptPath()).exists()) {
                        icon = ICON_TASK_BROKEN;
                        textColor = TEXT_COLOR_TASK_BROKEN;
                    } else {
                        task.getLastResult();
                    }
                    
                    // Text
                    String name1 = task.getName();
                    String name2 = null;
                    // A task with a non-blank name shows it above the script's file name without
                    // directories. Otherwise the display name is shown alone, and paint centres
                    // it.
                    if (name1 != null && !name1.trim().isEmpty()) {
                            name2 = new File(task.getScript()).getName();
                    } else {
                        name1 = task.getDisplayName();
                    }
                    names = new String[]{name1, name2};
                    setOpaque(true);

            }
        }
        textTop = names == null ? null : names[0];
        // With drawBottomText off, the bottom text is null, so paint draws the top line vertically
        // centred.
        textBottom = drawBottomText && names != null ? names[1] : null;
        this.hasFocus = hasFocus;
        if (hasFocus) {
            setBorder(
                    new CompoundBorder(
                    BorderFactory.createLineBorder(Color.BLUE, 1),
                    SchedulerDiagram.SAFE_FOCUS_BORDER));
        } else {
            setBorder(SAFE_NO_FOCUS_BORDER);
        }
        return this;
    }

    @Override
    public void paint(Graphics g) {
        // super.paint draws the background and border first; the card is painted over them.
        super.paint(g);
        Graphics2D g2 = (Graphics2D) g;
        int w = getWidth();
        int h = getHeight();
        Rectangle workSpace;

        // Cells whose value is null or neither TestSuite nor Task have no icon and get nothing
        // more.
        if (icon != null) {

            int iconWidth = icon.getIconWidth();
            int iconHeight = icon.getIconHeight();
            int iconY = (h - iconHeight) / 2;
            int shade = 2;

            // Leaves 2 plus the shade width free on the right and bottom for the shadow; a 200x50
            // cell gives a 196x46 card.
            workSpace = new Rectangle(0, 0, w - 2 - shade, h - 2 - shade);
            // The gradient spans twice the card width, so at the card's right edge the blend from
            // background to the brighter bgColor is only halfway.
            g2.setPaint(new GradientPaint(new Point(workSpace.x, workSpace.y + workSpace.height / 2),
                    getBackground(), new Point(workSpace.x + 2 * workSpace.width, workSpace.y + workSpace.height / 2),
                    bgColor.brighter()));
            // Unfocused cards get a fill, a bgColor outline and two grey shadow lines offset by 3
            // and then 2 pixels. Focused cards are only filled, shifted by 2,2 inside the focus
            // border.
            if (!hasFocus) {
                g2.fill(workSpace);
                g2.setColor(bgColor);
                g2.drawRect(workSpace.x, workSpace.y, workSpace.width, workSpace.height);
                g2.setColor(SHADE_COLOR);
                workSpace.translate(3, 3);
                for (int i = 0; i < shade; i++) {
                    // Right border
                    g2.drawLine(workSpace.x + workSpace.width, workSpace.y,
                            workSpace.x + workSpace.width, workSpace.y + height);
                    // Bottom border
                    g2.drawLine(workSpace.x, workSpace.y + workSpace.height,
                            workSpace.x + workSpace.width, workSpace.y + workSpace.height);
                    workSpace.translate(-1, -1);
                }
            } else {
                workSpace.translate(2, 2);
                g2.fill(workSpace);
            }

            // Centred vertically: with h 50 and a 32-pixel icon, y is 9.
            g2.drawImage(icon.getImage(), 3, iconY, this);

            if (textTop != null) {

                // Text starts 5 pixels past the icon width, measured from x 0 rather than the
                // icon's x of 3.
                int textWidth = iconWidth + 5;
                g2.setColor(textColor);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setFont(topFont);
                if (textBottom != null) {
                    // With h 50, a 12-point top font and a 10-point bottom font, the top baseline
                    // is 25-3 = 22 and the bottom one is (int)(50-6.67) = 43.
                    g2.drawString(textTop, textWidth, (h / 2) - (topFont.getSize() / 4));
                    g2.setFont(fontBottom);
                    g2.drawString(textBottom, textWidth, (int) (h - fontBottom.getSize() / 1.5f));
                } else {
                    // A single line is centred: with h 50 and a 12-point font, the baseline is
                    // 25+6-1 = 30.
                    g2.drawString(textTop, textWidth, (h / 2) + (topFont.getSize() / 2) - 1);
                }
            }

        }
    }

    /**
     * Returns a list of elements whose texts will be drawn underlined.
     * @return The {@code List} containing all underlined items, or null
     * if no items have been set as underlined
     */
    public List<AbstractScheduleElement> getUnderlines() {
        return underlines;
    }

    /**
     * Sets the list of elements whose texts will be drawn underlined.
     * 
     * @param underlines A {@code List} containing all underlined items, or null
     * if no items will be drawn underlined.
     */
    public void setUnderlines(List<AbstractScheduleElement> underlines) {
        this.underlines = underlines;
    }

    /**
     * Returns whether selection elements should be drawn with a colored border.
     */
    public boolean isDrawSelectionBorder() {
        return drawSelectionBorder;
    }

    /**
     * Sets whether selection elements should be drawn with a colored border.
     */
    public void setDrawSelectionBorder(boolean drawSelectionBorder) {
        this.drawSelectionBorder = drawSelectionBorder;
    }

    /**
     * Returns whether the elements should draw the secondary description text.
     */
    public boolean isDrawBottomText() {
        return drawBottomText;
    }

    /**
     * Sets whether the elements should draw the secondary description text:
     * for a Task - the name of the script, for a TestSuite - the start settings. 
     * By default true.
     */
    public void setDrawBottomText(boolean drawSecondaryText) {
        this.drawBottomText = drawSecondaryText;
    }

    /**
     * Shown as the second line of every TestSuite cell. It starts as the localized settings label.
     */
    public String getTestSuiteBottomText() {
        return testSuiteBottomText;
    }

    public void setTestSuiteBottomText(String testSuiteBottomText) {
        this.testSuiteBottomText = testSuiteBottomText;
    }
    
    /**
     * When true, Task cells skip the script existence check and never use the broken icon or
     * colour.
     */
    public boolean isIgnoreBrokenLinks() {
        return ignoreBrokenLinks;
    }

    public void setIgnoreBrokenLinks(boolean ignoreBrokenLinks) {
        this.ignoreBrokenLinks = ignoreBrokenLinks;
    }
    
}
