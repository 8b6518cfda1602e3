package com.draroren.robot.gui.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.Editor;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.scripting.ScriptManagerImpl;
import com.draroren.robot.scripting.ScriptTestSupport;
import com.draroren.robot.scripting.TemplateImageBean;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.tpr.TprTestScriptInterpret;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The code and template images of the component capture, without the GUI: the
 * actions generate the lines the wizard and the legacy dialog insert, the template images keep
 * their click point, and the generated commands run against a static desktop image.
 */
class CaptureCodeTest {

    @TempDir
    File dir;

    /**
     * Only renders command maps into script lines; nothing here runs.
     */
    private final EditorFriendlyInterpret tpr = new TprTestScriptInterpret();

    /** Writes the code as CaptureWizard.insert does: commands through the interpret, lines as they are. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<String> render(List<Object> code) {
        List<String> l = new ArrayList<>();
        for (Object o : code) {
            if (o instanceof LinkedHashMap) {
                LinkedHashMap m = (LinkedHashMap) o;
                String cmd = (String) m.keySet().iterator().next();
                m.remove(cmd);
                l.add((String) tpr.create(0, cmd, m));
            } else {
                l.add((String) o);
            }
        }
        return l;
    }

    /**
     * Collects the lines of one action into a new list.
     */
    private static List<Object> gen(CaptureAction a, ParamMap p, EditorFriendlyInterpret efi) {
        List<Object> l = new ArrayList<>();
        a.generateCode(p, l, efi);
        return l;
    }

    /** A wait with the failure exit and the click of the component, as the wizard builds it. */
    @Test
    void waitforWithFailureAndClickBlocks() {
        ParamMap p = new ParamMap();
        // The list of templates is written joined by ';'.
        p.setListOfObjects("template", Arrays.asList("okay.png", "coll1"));
        p.put("timeout", "20s");
        // The variable names of search2 give the click its coordinates, {_COMPARETO_CLICK_X} and
        // {_COMPARETO_CLICK_Y}.
        p.put("varNames", GenericAction.getVariableNames(1, "search2"));
        ParamMap fail = new ParamMap(p);
        fail.put("exitcode", 3);
        p.put("onfail", gen(new ExitAction(), fail, tpr));
        // Built from p, which carries the variable names, not from fail.
        p.put("componentAction", gen(new MouseAction("click btn=right", "mrightclick", "Right click it"), p, tpr));
        List<String> l = render(gen(new WaitforAction("wait", "Wait", "search2", "match", true), p, tpr));
        // The failure block runs when the wait sets an exit code above 0; otherwise the component
        // is clicked.
        assertEquals(Arrays.asList("Waitfor match template=okay.png;coll1 method=search2 timeout=20s",
                "if ({_EXIT_CODE} > 0) {", "Exit 3", "} else {",
                "Mouse click btn=right to=x:{_COMPARETO_CLICK_X},y:{_COMPARETO_CLICK_Y}", "}"), l);
    }

    /** The click point is stored relative to the image and read back as the capture does. */
    @Test
    void templateImageKeepsRelativeClickPoint() throws Exception {
        File f = new File(dir, "btn.png");
        // The rectangle and click point are in screen coordinates: the click (110,65) in the
        // rectangle at (100,50) is stored as (10,15).
        TemplateImageBean.saveImage(f, new Dimension(800, 600), new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB),
                new Rectangle(100, 50, 40, 20), new Point(110, 65));
        TemplateImageBean b = new TemplateImageBean();
        assertEquals(true, b.loadImageProperties(f));
        assertEquals(new Rectangle(100, 50, 40, 20), b.getSourceRectangle());
        assertEquals(new Point(10, 15), b.getClickPoint());
        assertEquals(new Dimension(800, 600), b.getScreenSize());
    }

    /** The images of the code-only action become paths relative to the template folder. */
    @Test
    void existingImagesBecomeRelative() {
        List<String> l = new ArrayList<>(Arrays.asList(new File(dir, "a/b.png").getAbsolutePath(), "/elsewhere/c.png"));
        CaptureWizard.convertImagesToRelative(l, dir);
        // A path under the folder becomes relative with the platform separator; one outside is
        // left as is.
        assertEquals(Arrays.asList("a" + File.separator + "b.png", "/elsewhere/c.png"), l);
    }

    /** The recorder's "wait for image, then click" code (DefaultRecorderAction) with its exit code 1. */
    @Test
    void recorderWaitThenClick() {
        ParamMap fail = new ParamMap();
        fail.put("exitcode", 1);
        ParamMap p = new ParamMap();
        p.setListOfObjects("template", Arrays.asList("x.png"));
        p.put("timeout", "10s");
        p.put("onfail", gen(new ExitAction(), fail, tpr));
        ParamMap click = new ParamMap();
        click.put("varNames", GenericAction.getVariableNames(1, "search2"));
        // Here the variable names sit in the click's own map, not in p, and still give the same
        // coordinates.
        p.put("componentAction", gen(new MouseAction("click btn=right count=2", "", ""), click, tpr));
        List<String> l = render(gen(new WaitforAction("", "", "search2", "match", true), p, tpr));
        // The lines are Waitfor, if, Exit, else, Mouse, so index 2 is the exit and 4 the click.
        assertEquals("Exit 1", l.get(2));
        assertEquals("Mouse click btn=right count=2 to=x:{_COMPARETO_CLICK_X},y:{_COMPARETO_CLICK_Y}", l.get(4));
    }

    /** The generated wait and click lines run; the click point comes from the captured template. */
    @Test
    void generatedCommandsRunOnStaticDesktop() throws Exception {
        // A white desktop with a red block at (60,30) holding a small blue square, so the red area
        // is not a uniform colour.
        BufferedImage desk = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = desk.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 100);
        g.setColor(Color.RED);
        g.fillRect(60, 30, 30, 20);
        g.setColor(Color.BLUE);
        g.fillRect(70, 35, 5, 5);
        g.dispose();
        ImageIO.write(desk, "png", new File(dir, "desk.png"));
        // Cut at (55,25) with the click at (62,33), stored as (7,8); found at the same place, the
        // click X is 55 + 7 = 62.
        TemplateImageBean.saveImage(new File(dir, "red.png"), new Dimension(200, 100), desk.getSubimage(55, 25, 40, 30),
                new Rectangle(55, 25, 40, 30), new Point(62, 33));
        ParamMap p = new ParamMap();
        p.put("template", "red.png");
        p.put("timeout", "2s");
        ParamMap moved = new ParamMap();
        moved.put("exitcode", 9);
        // Exit 9 would show that the template was found somewhere else.
        p.put("onmove", gen(new ExitAction(), moved, tpr));
        // The template is where it was cut from, so the "moved" block is skipped
        String cmd = String.join("\n", render(gen(new WaitforAction("w", "w", "search2", "match", true), p, tpr)));
        ScriptTestSupport s = new ScriptTestSupport();
        // _TEMPLATE_DIR lets "red.png" resolve, -c connects to the still image, and the last Exit
        // returns the click X as the exit code.
        int code = s.run(dir, "t.tpr", "Var _TEMPLATE_DIR=\"" + dir.getAbsolutePath() + "\"\n" + cmd
                + "\nExit {_COMPARETO_CLICK_X}\n", "-c", "file://" + new File(dir, "desk.png").getAbsolutePath());
        assertEquals(62, code, s.output);
    }

    /** The wizard inserts the code on a new line after a last line without a line break; needs a display. */
    @Test
    void insertsAfterTheLastLine() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        TprTestScriptInterpret ti = new TprTestScriptInterpret();
        ti.setScriptManager(new ScriptManagerImpl(false));
        String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            MainFrame mf = new MainFrame(ti.getScriptManager(), false); // the editor's actions need it
            Editor ed = new EditorPnl(ti).getEditor();
            ed.setText("Wait 1s");
            // The caret sits after a last line with no line break.
            ed.setCaretPosition(ed.getDocument().getLength());
            CaptureWizard.insert(new ArrayList<>(Arrays.asList("Mouse click to=x:10,y:20")), tpr, ed);
            text[0] = ed.getText();
            mf.dispose();
        });
        assertEquals("Wait 1s\nMouse click to=x:10,y:20\n", text[0]);
    }
}
