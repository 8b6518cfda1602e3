package com.draroren.robot.gui.dialogs;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.connectors.OutputXMLProvider;
import com.draroren.robot.connectors.ResultExporter;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.ImagePreviewComponent;
import com.draroren.robot.gui.components.TableDialog;
import com.draroren.robot.scripting.CommentCollector;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.commands.OutputObject;
import com.draroren.robot.scripting.commands.impl.ScreenshotCommand;
import com.draroren.robot.scripting.commands.impl.ScriptInfo;
import com.draroren.robot.scripting.commands.impl.StepInfo;
import com.draroren.robot.scripting.report.XSLReportProvider;
import com.draroren.robot.util.FileUtils;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helper class to adapt scripting context objects for use in the tree 
 * table model.
 */
class ResultObject {	
	/** The type of the object which wraps the scripting context. The type 
	 * describes the icon in the tree and the way the object is viewed when
	 * double clicked.
	 */
	int type;
	
	/** Type of object which has been identified as a <b>scripting context</b>.
	 */
	static final int CONTEXT = 0;
	
	/** Type of object which has been identified as a <b>schedule</b>
	 * report.
	 */
	static final int SCHEDULE = -1;
	
	/** Type of object which has been identified as a <b>schedule
	 * script</b>.
	 */
	static final int SCHEDULE_SCRIPT = -2;
	
	/** The scripting context associated with this result object, if applicable. */
	ScriptingContext context;
	
	/** The object's name which is displayed in tree nodes. Null if the name has to be
	 * evaluated.
	 */
	String name;
	
	/** The represented object, e.g. a ScriptingContext or an OutputObject. */
	Object value;
	
	/** Tree table model used to load report documents. */
	ResultTreeTableModel outer;
	
	/** A generic table dialog for presenting detailed object information. */
	TableDialog dlg;
	
	private boolean editable = true;
	
	ResultObject(int type, ScriptingContext ctx, String name, Object value, ResultTreeTableModel outer) {
		this.outer = outer;
		this.type = type;
		this.context = ctx;
		this.name = name;
		this.value = value;
	}
	
	Icon getIcon() {
		if (value instanceof ScriptingContext
		|| value instanceof File) {
			// Exit code 0 counts as success; any other value shows the failure icon.
			boolean b = context.getExitCode() == 0;
			if (isSchedule())
				return ApplicationSupport.getImageIcon(b ? "schedule_ok16.png" : "schedule_delete16.png");
			else
				return ApplicationSupport.getImageIcon(b ? "resPass16.png" : "resFail16.png");
		} else if (value instanceof OutputObject 
		|| value instanceof Node) {
			switch (type) {
			case StepInfo.TYPE_STEP: // step
				{
				// A step without a result attribute is treated as passed, and the comparison
				// ignores case.
				String result = (String)toMap(value).get("result");
				if (result == null)
					result = "pass";
				boolean b = "pass".equalsIgnoreCase(result);				
				return ApplicationSupport.getImageIcon(b ? "ok15.gif" : "cancel16.png");
				}
			case 12: // warning
				return ApplicationSupport.getImageIcon("warning16.gif");
			case 1: // screenshot
				return ApplicationSupport.getImageIcon("picture16.png");
			case 55: // timer
				Map<String,Object> m = toMap(value);
				// A timer passes when the reference value is at least the measured time, e.g.
				// refvalue 500 and time 420 passes. refvalue may be a Number or numeric text.
				// Without a reference the timer gets a neutral icon.
				Object refTime = m.get("refvalue");
				if (refTime != null) {
					long rt = refTime instanceof Number ? ((Number)refTime).longValue() : Long.parseLong(refTime.toString());
					long t = Long.parseLong(m.get("time").toString());
					if (rt >= t)
						return ApplicationSupport.getImageIcon("timerPass16.png");
					else
						return ApplicationSupport.getImageIcon("timerFail16.png");
				} else
					return ApplicationSupport.getImageIcon("timer16.png");
			case CommentCollector.TYPE_COMMENT: // comment
				return ApplicationSupport.getImageIcon("comment16.gif");
			case ScriptInfo.TYPE_SCRIPT: // script
				return ApplicationSupport.getImageIcon("tpp.png");
			}
			return null;
		} else
			return null;
	}
	
	@Override
	public String toString() {
		// Any exception is turned into the node text so that one faulty entry cannot break
		// rendering of the tree.
		try {
		String code;
		if (name != null) {
			// The name has been set explicitly; for contexts also append
			// the report file path:
			if (type == ResultObject.CONTEXT) {
				if (isSchedule()) {
					return (String)context.get(OutputXMLProvider.SCHEDULE_NAME);
				}
				if (context.getVariable("_REPORT_FILE") != null) {
					File f = new File(context.getVariableAsString("_REPORT_FILE"));
					return name + " ("+f.getAbsolutePath()+")";
				}
			}
			return name;
		}
		switch (type) {
		case ResultObject.SCHEDULE_SCRIPT:
		case ResultObject.CONTEXT:				
				String path = null;
				if (context.getInterpret() != null) {
					URI uri = context.getInterpret().getURI();
					if (uri != null)
						path = uri.getPath();
				} else {
					// try to evaluate the filename
					String file = context.getVariableAsString("_FILENAME");
					if (file != null)
						path = file;
				}
				if (path != null) {
					if (context.getVariable("_REPORT_FILE") != null) {
						File f = new File(context.getVariableAsString("_REPORT_FILE"));
						path += " ("+f.getAbsolutePath()+")";
					}
					return path;
				} else
					return "Unknown";
			case SCHEDULE:
				return (String)context.get(OutputXMLProvider.SCHEDULE_NAME);
				
			case 1:
				path = (String)toMap(value).get("file");
				path = new File(path).getName();
				return "Screenshot "+path;
			
			case 12:
				return "Warning: "+toMap(value).get("desc");
			case StepInfo.TYPE_STEP:
				Object result = toMap(value).get("result");
				if (result == null)
					result = "pass";
				return "Step \""+toMap(value).get("name")+"\": "+result.toString().toUpperCase();
			case ScriptInfo.TYPE_SCRIPT:
				return "Script \""+toMap(value).get("number")+"\"";
			case 55:
				Map<String,Object> m = toMap(value);
				String change = (String)m.get("percentchange");
				// The percent change is appended only when present, e.g. Timer "login" (1.2s/+5%).
				return "Timer \""+m.get("name")+"\" ("+m.get("displaytime")+(change != null ? "/"+change+"%" : "")+")";
			case CommentCollector.TYPE_COMMENT:
				return "Comment: \""+toMap(value).get("text")+"\"";
			default:
				code = null;
				if (value instanceof OutputObject)
					code = ((OutputObject)value).getCode();
				else if (value instanceof Element)
					code = ((Element)value).getTagName();
				// The first letter of the code or tag name is capitalized, e.g. "warning" becomes
				// "Warning".
				if (code != null && !code.isEmpty())
					code = Character.toUpperCase(code.charAt(0)) + code.substring(1);
			}		
		return code;
		} catch (Exception ex) {
			ex.printStackTrace();
			return "Error getting node text: "+ex.getMessage(); 
		}
	}
	
	boolean delete() {
		if (value instanceof ScriptingContext) {
			return ResultExporter.getContexts().remove(context);
		} else if (value instanceof OutputObject) {
			return context.getOutputObjects().remove(value);
		} else if (value instanceof Node) {
			// A DOM node is detached from its parent; success means removeChild returned the node.
			return ((Node)value).getParentNode().removeChild((Node)value) != null;
		}
		return false;
	}
	
	void view(Component parent) throws IOException {
		if (value instanceof ScriptingContext) {
			File f = ResultExporter.getOrCreateReportFile(context);
			if (f != null)
				Utils.execOpenURL(f.toURI().toURL().toString());
		} else if (value instanceof File) {
			Utils.execOpenURL(((File)value).toURI().toURL().toString());
		} else if (value instanceof OutputObject 
		|| value instanceof Node) {
			switch (type) {
			case 1:
				Map<String,Object> m = toMap(value);
				String path = (String)m.get("file");
				File f = new File(path);
				if (f != null)
					Utils.execOpenURL(f.toURI().toURL().toString());
				break;
			default:
				// The dialog is created on first use and reused on later calls for this object.
				if (dlg == null)
					dlg = new TableDialog(SwingUtilities.getWindowAncestor(parent));
				dlg.setMap(toMap(value), new String[]{"Property name", "Value"}, true);
				dlg.pack();
				Utils.centerOnScreen(dlg);
				dlg.setVisible(true);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	Map<String,Object> toMap(Object o) {
		// OutputObjects supply their own map. DOM nodes are mapped from their attributes, and any
		// other value yields an empty map.
		if (o instanceof OutputObject)
			return ((OutputObject)o).toMap();
		Map<String,Object> m = new HashMap<>();
		if (o instanceof Node) {
			Node n = (Node)o;
			NamedNodeMap nm = n.getAttributes();
			for (int i = 0; i < nm.getLength(); i++) {
				// The variable n is reused for the attribute node; the element is not needed after
				// its attribute map has been read.
				n = nm.item(i);
				m.put(n.getNodeName(), n.getNodeValue());
			}
		}
		return m;
	}
	
	/**
	 * Sets accessory and file extensions for a JFileChooser which 
	 * assigns to this ResultObject; returns the dialog title if set by this method.
	 * @param chooser the file chooser to configure
	 * @return the dialog title or null if not set
	 */
	@SuppressWarnings("unchecked")
	String setChooserForSave(JFileChooser chooser) {
		// Only the filters set below are offered, and exactly one file can be chosen.
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		String title = null;		
		if (value instanceof ScriptingContext 
		|| value instanceof File) {
			File f = null;
			if (value instanceof File)
				f = (File)value;
			else {
				String report = context.getVariableAsString("_REPORT_FILE");
				if (report != null)
					f = new File(report);
			}
			if (f != null) {
				chooser.setCurrentDirectory(f.getParentFile());
				chooser.setSelectedFile(f);
				chooser.setApproveButtonText("Save report as");
				title = "Save report as...";
			} else {
				title = "Save report";				
				chooser.setApproveButtonText("Save report");
				chooser.setCurrentDirectory(context.getOutputDir());
			}
			chooser.setFileFilter(new FileNameExtensionFilter("XML files (*.xml)", "xml", "XML"));
		} else if (value instanceof OutputObject 
		|| value instanceof Node) {
			Map<String,Object> m = toMap(value);
			String path = (String)m.get("file");
			File f = new File(path);
			if (f != null) {
				chooser.setCurrentDirectory(f.getParentFile());
				ImagePreviewComponent preview = new ImagePreviewComponent(chooser, MainFrame.getInstance());
				preview.setImageFile(f);
				chooser.setAccessory(preview);
				chooser.setSelectedFile(f);
				String extension = Utils.getExtension(f);
				title = "Save "+this;
				switch (type) {
				case 1:
					// The filter is limited to the extension of the existing screenshot file, in
					// both upper and lower case.
					chooser.setFileFilter(new FileNameExtensionFilter("Images (*."+extension+")", extension, extension.toUpperCase()));
					title = "Save screen shot image as...";
					chooser.setApproveButtonText("Save image as");
					break;
				}
			}
		}
		return title;
	}
	
	/**
	 * Saves the current ResultObject. If the value is a scripting context, an
	 * XML report is created at the given location. If the value is a report
	 * file, its XML is written to the given location with the stylesheet
	 * reference path updated; for a {@link #SCHEDULE} the referenced paths
	 * inside the report are updated as well. Header images are copied next
	 * to the target file.
	 * 
	 * @param f The file to save to.
	 * @throws IOException
	 */
	void save(File f) throws IOException {
		String ext = Utils.getExtension(f);
		if (value instanceof ScriptingContext) {
			// A target without an extension gets ".xml" appended, e.g. "run1" becomes "run1.xml".
			if (ext == null || ext.isEmpty()) {
				f = new File(f.getParent(), f.getName()+".xml");
			}
			XSLReportProvider provider = new XSLReportProvider();
			provider.setOfflineMode(true);
			Map params = new HashMap();
			params.put("filename", f.getAbsolutePath());
			provider.create(context, params);
			context.setVariable("_REPORT_FILE", f.getAbsolutePath());
			context.setVariable("_REPORT_FILENAME", f.getName());
			
			// After the new report is written and stored in _REPORT_FILE, any report file
			// previously registered for this context is dropped from the map and deleted from
			// disk.
			if (ResultExporter.contextReports.containsKey(context)) {
				f = ResultExporter.contextReports.remove(context);
				f.delete();
			}
		} else if (value instanceof OutputObject || value instanceof Node) {
			if (type == 1) {
				if (ext == null || ext.isEmpty()) {
					ext = "png";
					f = new File(f.getParent(), f.getName()+".png");
				}			
				File source = value instanceof Node ? new File((String)toMap(value).get("file")) : ((ScreenshotCommand.ScreenshotInfo)value).imageFile;
				String ext2 = Utils.getExtension(source);			
				if (ext2.equalsIgnoreCase(ext)) {
					FileUtils.copyFile(source, f);
				} else if (!javax.imageio.ImageIO.write(javax.imageio.ImageIO.read(source), ext, f))
					throw new IOException("Unsupported image format: "+ext);
			}
		} else if (value instanceof File){
			try {
				File source = (File)value;
				String[] toCopy = {"header_left.png", "header_right.png", "header_pad.png"};
				Document doc = outer.getDocument(source);
				String xml = OutputXMLProvider.toString(doc);
				// Schedule reports are reparsed so their embedded relative paths can be rewritten
				// against the new location, then serialized again before the stylesheet fix-up.
				if (type == SCHEDULE) {
					doc = saveScheduleResources(source, f, xml);
					xml = OutputXMLProvider.toString(doc);
				}
				
				// See if there is a XSL stylesheet reference and possibly fix the path
				int startSS = xml.lastIndexOf("<?xml-stylesheet");
				if (startSS > 0) {
					// The search for the closing '>' starts past "<?xml-stylesheet", so a '>'
					// inside the instruction name is never matched.
					int endSS = xml.indexOf('>', startSS+15); 
					if (endSS > 0) {
						// Check if the XML prolog exists
						int insertIndex = xml.indexOf("<?xml ");
						if (insertIndex >= 0) {
							insertIndex = xml.indexOf('>', insertIndex + 5);
							if (insertIndex > 0) {
								// The insertion point is the character after the prolog's closing
								// '>'. Because it lies before startSS, removing the old
								// instruction first does not shift it.
								insertIndex++;
								StringBuilder newXML = new StringBuilder(xml.substring(0, startSS));
								if (endSS + 1 < xml.length())
									newXML.append(xml.substring(endSS + 1));
								String instruction = xml.substring(startSS, endSS+1);
								instruction = fixProcessingInstruction(instruction, (File)value, f);
								// Insert after the prolog
								newXML.insert(insertIndex, "\n" + instruction);
								xml = newXML.toString();
							}
						}
					}
				}
				
				// The report is always written as UTF-8, whatever the platform default encoding
				// is.
				Writer wr = new OutputStreamWriter(new FileOutputStream(f), Charset.forName("UTF-8"));
				wr.write(xml);
				wr.flush();
				wr.close();
				// Header images are copied next to the target only when readable in the source
				// directory. Missing ones are skipped silently.
				for (String file : toCopy) {
					File fc = new File(source.getParent(), file);
					if (fc.canRead())
						FileUtils.copyFile(fc, new File(f.getParent(), file));
				}
			} catch (Exception ex) {
				// Every failure is rethrown as an IOException with the original cause, so callers
				// handle a single exception type.
				throw new IOException(ex.getMessage(), ex);
			}
		}
	}
		
	/**
	 * Indicates whether this ResultObject represents a schedule report, i.e.
	 * not a context.
	 * 
	 * @return True if <tt>type == SCHEDULE</tt>.
	 */
	boolean isSchedule() {
		return type == SCHEDULE;
	}
	
	/**
	 * Indicates whether this ResultObject may be edited in this instance(!).
	 */
	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Parses the schedule report XML and updates the relative paths within it
	 * to point to files relative to the target file's location.
	 * 
	 * @param source The referenced schedule report. 
	 * @param target The target location.
	 * @param xml The XML content of the schedule report.
	 * @return the updated document
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private Document saveScheduleResources(File source, File target, String xml) 
	throws ParserConfigurationException, SAXException, IOException {
		Document doc = OutputXMLProvider.toDocument(xml, true);
		processScheduleNode(doc.getDocumentElement(), source, target);
		return doc;
	}
	
	/**
	 * Children are processed before the node itself. Only relpath on testsuite, background on
	 * table and href on td are rewritten; all other nodes are left as they are.
	 */
	private void processScheduleNode(Node node, File source, File target) {	
		NodeList list = node.getChildNodes();
		int i;
		Node n;
		for (i = 0; i < list.getLength(); i++) {
			n = list.item(i);
			processScheduleNode(n, source, target);
		}
		
		if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
		} else if (node.getNodeType() == Node.ELEMENT_NODE) {
			String name = node.getNodeName();
			if ("testsuite".equals(name)) {
				fixPathAttribute(node, "relpath", source, target);
			} else if ("table".equals(name)) {
				fixPathAttribute(node, "background", source, target);
			} else if ("td".equals(name)) {
				fixPathAttribute(node, "href", source, target);
			}
		}
	}
	
	private String fixProcessingInstruction(String s, File source, File target) {
		int i = s.indexOf("href=\"");
		if (i > 0) {
			// The offset skips the six characters of href=" so that [i, e) covers only the
			// attribute value. For example, href="a/b.xsl" yields a/b.xsl.
			i = i + 6; // length of href="
			int e = s.indexOf('\"', i); 
			if (e > 0) {
				String ref = s.substring(i, e);
				ref = getNewPath(ref, source, target);			
				s = s.substring(0, i)+ref+s.substring(e);
			}
		}
		return s;
	}
	
	private void fixPathAttribute(Node n, String attribute, File source, File target) {
		String path = ((Element)n).getAttribute(attribute);
		if (path != null)
			((Element)n).setAttribute(attribute, getNewPath(path, source, target));
	}
	
	/**
	 * Absolute and blank paths are returned unchanged. A relative path is resolved against the
	 * source file's directory and then made relative to the target. If that fails, the absolute
	 * path is used, so the reference still resolves after the report is moved.
	 */
	private String getNewPath(String path, File source, File target) {
		if (path != null && !path.trim().isEmpty()) {
			File newFile = new File(path);
			if (!newFile.isAbsolute()) {
				// Resolve this file against the source directory
				newFile = new File(source.getParentFile(), path);
				// Now get the relative path to the target location
				path = null;					
				try { 
					path = FileUtils.getRelativePath(newFile, target);
				} catch (IOException ex) { ex.printStackTrace();}
				if (path == null)
					path = Utils.getFullPath(newFile);
			}				
		}
		return path;
	}
}
