package com.draroren.robot.scripting.wrappers;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.scripting.ExecOrCompileThread;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.interpret.TestScriptInterpretFactory;
import com.draroren.robot.scripting.interpret.java.JavaTestScriptInterpret;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;
import javax.swing.text.Element;

/**
 * Gathers the block associated with the passed element, converts it to
 * Java class, opens it in a new tab in Java interpret mode and
 * passes it to an execute-or-compile thread.
 *
 */
class JavaCodeBlockViewAction extends AbstractAction {

	/**
	 * Weak references let the editor element and the manager be collected while this action still
	 * exists; either one may be null by the time it runs.
	 */
	WeakReference<Element> elementRef;
	WeakReference<ScriptManager> managerRef;

	JavaCodeBlockViewAction(Element startElement, ScriptManager sm) {
		elementRef = new WeakReference<Element>(startElement);
		managerRef = new WeakReference<ScriptManager>(sm);
		putValue(NAME, "Open the block as Java class");
	}
	/**
	 * Performs the conversion, opening and executing.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		try {

			// Retrieve the data
			Element element = elementRef == null ? null : elementRef.get();
			ScriptManager manager = managerRef == null ? null : managerRef.get();

			// Convert
			StringBuilder builder = new StringBuilder();
			// A collected element or manager reaches these calls as null.
			JavaWrapper.getBlockText(element, builder);
			String text = builder.toString();
			builder = new StringBuilder();
			JavaWrapper.createJavaClass(text, null, builder, element);

			// Open (type 2 is the Java interpret)
			JavaTestScriptInterpret ti =
				(JavaTestScriptInterpret)TestScriptInterpretFactory.
					getInstance().createByType(JavaTestScriptInterpret.TYPE);
			// The generated class is inserted at offset 0 of the new interpret's document.
			ti.getDocument().insertString(0, builder.toString(), null);
			ti.setScriptManager(manager);

			MainFrame.getInstance().getDocumentTabbedPane().getEditorForTestScript(
				ti, true, true);

			// Run
			new ExecOrCompileThread(ti, false, MainFrame.getInstance()).start();
		} catch (Exception ex) {
			// Any failure is only printed; the user gets no other feedback.
			ex.printStackTrace();
		}
	}
}
