package com.draroren.robot.scheduler;

import com.draroren.robot.connectors.OutputXMLProvider;
import com.draroren.robot.scripting.ScriptingContext;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 * This class represents script results gathered by the ReportGenerator and used in
 * rendering of the Scheduler Report.
 *
 */
class ScriptResult {
	
	/**
	 * The ScriptingContext prepared to be serialized into XML.
	 */
	ScriptingContext ctx;
	/**
	 * The script's exit code indicating whether the script has finished.
	 * The Integer's value determines status of the script:
	 * <ul>
	 * 	<li> == null: the script is still running</li>
	 *  <li> != null && == 0: the script has successfully finished</li>
	 *  <li> != null && != 0: the script has failed</li>
	 * </ul>
	 */
	Integer result; 
	/** XML representation of the script created from {@link #ctx}. */
	String xml;
	/** The ReportGenerator that created this instance. */
	final WeakReference<ReportGenerator> owner;
	/** The owning task associated with the result. */
	final Task task;
	
	private File report;

	public ScriptResult(ScriptingContext ctx, Task t, ReportGenerator owner) {
		this.ctx = ctx;
		this.task = t;
		// Held weakly so a result does not keep its generator reachable.
		this.owner = new WeakReference<ReportGenerator>(owner);
	}
	
	boolean isFinished() {
		return result != null;
	}
	
	/**
	 * Once finished, the XML is built once and cached, and the context is released. While the
	 * script runs, it is rebuilt on every call.
	 */
	String getXML() throws SAXException, TransformerException, TransformerConfigurationException, URISyntaxException, ParserConfigurationException, IOException {
		if (isFinished()) {
			if (ctx != null) {
				xml = createXML();
				ctx = null; // Forget the ScriptingContext
			}
			return xml;
		}
		else
			return createXML();
	}
	
	/**
	 * Requires ctx to be non-null; after getXML releases it, only the cached XML is valid.
	 */
	private String createXML() throws SAXException, TransformerException, TransformerConfigurationException, URISyntaxException, ParserConfigurationException, IOException {
		ctx.getVariables().putAll(ctx.getVariables());
		List<Integer> types = new ArrayList<Integer>();
    	types.add(52);
		Map<String, Object> xslParams = new HashMap<String, Object>();
		int status = getStatus();
		xslParams.put("XSL_PARAM_STATUS", String.valueOf(status));
		xslParams.putAll(ctx.getVariables());
		return OutputXMLProvider.createXML(ctx, ctx.getOutputObjects(), types, xslParams, null, false, false, true, true);
	}
	
	/**
	 * A set result is checked first and never touches ctx, so status still works after getXML has
	 * released the context. Otherwise ctx must be non-null.
	 */
	int getStatus() {
		if (result != null)
			return result.intValue() == 0 ? 4 : 3; 
		else if (ctx.containsKey("CONTEXT_EXECUTION_DURATION") == false)
			return ctx.getInterpret().isPause() ? 1 : 0;
		else if (ctx.containsKey("CONTEXT_STOP_REASON"))
			return 2;
		else
			return ctx.getExitCode() == 0 ? 4 : 3;
	}

	public File getReport() {
		return report;
	}

	void setReport(File report) {
		this.report = report;
	}
	
}
