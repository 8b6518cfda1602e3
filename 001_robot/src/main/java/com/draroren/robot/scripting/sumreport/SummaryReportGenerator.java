package com.draroren.robot.scripting.sumreport;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.connectors.OutputXMLProvider;
import com.draroren.robot.scripting.commands.ScriptLogger;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.SAXException;

/**
 * This class provides support for generating an XML document with a summary of
 * executed test cases and script results.
 * 
 */
public class SummaryReportGenerator {

    /**
     * The name of the root tag in the Summary XML.
     */
    public static final String  TAG_TESTCOLLECTION = "testcollection";
    
    /**
     * An attribute containing number of executed test cases. 
     */
    public static final String  ATTR_TEST_CASE_CNT = "tccount";
    
    /**
     * An attribute containing number of failed test cases.
     */
    public static final String  ATTR_TEST_CASE_FAILED = "tcfailed";
    
    /**
     * A default XSL template name.
     */
    public static final String  SUMMARY_XSL_NAME = "sumtemplate.xsl";
    
    /**
     * A property name for remembering the fact that the summary document has
     * been created already.
     */
    public static final String  PROPERTY_NAME_DOCUMENT_CREATED =
        "summaryDocumentCreated";
    
    /**
     * Creates a DOM tree structure of the summary report. This method accepts
     * a variable number of sfl or jsl script results which will be loaded into
     * the DOM tree.
     * 
     * @param parameters the parameters to be added to the report as a map where
     *    keys are parameter names and values are the appropriate values for 
     *    them. Can be <code>null</code>
     * @param relativeTo the base where the paths of the resulting SFL should be
     * related to. If given as a file, the file's parent directory is considered.
     * If <code>null</code>, the relative paths will not be added. 
     * @param xmls the variable number of SFL or JSL XML documents. The value can
     *    be <code>File</code>, <code>String</code> with the full XML representation
     *    or {@link org.w3c.dom.Document} instance. The documents has to have 
     *    target SFL schema.
     * @throws javax.xml.parsers.ParserConfigurationException if the XML
     *    parser could not be configured.
     * @throws SAXException if the XML document parsing failed.
     * @throws IOException also the documents parsing may fail due to
     *    I/O errors when files are used.
     * @throws javax.xml.transform.TransformerConfigurationException the DOM
     *    tranformer to convert individual projects' documents failed to initialise.
     * @return a DOM document
     */
    public static Document createSummaryXML(
        Map<String, String> parameters, 
        File relativeTo, 
        Object... xmls) 
        throws ParserConfigurationException, SAXException, IOException,
               TransformerConfigurationException {
        return createSummaryXML(null, parameters, null, 
            SUMMARY_XSL_NAME, relativeTo, xmls);
    }
    
    /**
     * Creates a DOM (org.w3c.dom) tree structure of the summary report. This 
     * method accepts a variable number of SFL or JSL XML documents which will 
     * be parsed and the results added to the report structure.
     * 
     * @param src the source of the SFL or JSL information added to the report.
     * @param parameters a collection of parameters of the run. Keys are parameter
     *    names and the values are string representation of those parameters
     * @param props a collection of properties
     * @param xslUrl a URL of the XSL template to be referenced from the
     *    document. Can be <code>null</code>, meaning the default template
     *    name is used.
     * @param relativeTo the base where the paths of the resulting SFL should be
     * related to. If given as a file, the file's parent directory is considered.
     * If <code>null</code>, the relative paths will not be added.
     * @param xmls a family of XML documents - SFL or JSL reports - to be added
     *    to the summary report. 
     * @return a DOM document
     * @throws javax.xml.parsers.ParserConfigurationException if the XML
     *    parser could not be configured.
     * @throws SAXException if the XML document parsing failed.
     * @throws IOException also the documents parsing may fail due to
     *    I/O errors when files are used.
     * @throws javax.xml.transform.TransformerConfigurationException the DOM
     *    tranformer to convert individual projects' documents failed to initialise.
     */
    public static Document createSummaryXML(
    		String src,
    		Map<String, String> parameters, 
            Map<String, String> props, 
            String xslUrl,
            File relativeTo,
    		Object ...xmls) 
    		throws ParserConfigurationException, SAXException, IOException,
               TransformerConfigurationException {
    	
    	// A null URL falls back to the default template name, which is written into the stylesheet
    	// reference as it stands.
    	if (xslUrl == null) xslUrl = SUMMARY_XSL_NAME;

    	// Create the resulting document
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // Entity references are not expanded into their replacement text by this factory.
        docFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document resultDoc = docBuilder.newDocument();
        
        // Create the mandatory <testcollection> element
        Element root = resultDoc.createElement(TAG_TESTCOLLECTION);
        if (src != null) root.setAttribute("source", src);
        resultDoc.appendChild(root);

        // Add the properties
        Element properties = resultDoc.createElement("properties");
        root.appendChild(properties);
        
        // LinkedHashMap keeps insertion order, so built-in properties come first. Caller props
        // with the same key replace the value but keep the original position.
        Map<String, String> pps = new LinkedHashMap<String, String>(); 
        pps.put("_SUMMARY_DATE", new Date().toString());
        
        String ip = Utils.getInstallPath();
        if (ip != null) pps.put("_INSTALL_DIR", ip);
        pps.put("_PRODUCT_HOME_PAGE", 
            ApplicationSupport.APPLICATION_HOME_PAGE);
        pps.put("_PRODUCT_NAME", 
            ApplicationSupport.APPLICATION_NAME);
        pps.put("_PRODUCT_VERSION_SHORT", 
            "4.1.4Beta");
        pps.put("_PRODUCT_VERSION_LONG", 
            ApplicationSupport.APPLICATION_VERSION);
        if (props != null) pps.putAll(props);

        for (String key: pps.keySet())
            addProperty(properties, key, pps.get(key));
        // Added without a value; the value is filled in with the failure count once all suites are
        // processed.
        Element exitCode = addProperty(properties, "_EXIT_CODE", null);

        Element params = resultDoc.createElement("params");
        root.appendChild(params);
        if (parameters != null) {
        	for (String name: parameters.keySet()) {
        		String value = parameters.get(name);
        		addParam(params, name, value);
        	}
        }
        
        // Parse individual reports and insert the results to the resulting
        // DOM structure
        int testCaseCnt = 0;
        int failed = 0;
        File log = null;
        Map<String, Element> projects = new HashMap<String, Element>();
        Element defaultProjectElement = null;
        
        // Normalise relativeTo
        File relativeTarget = relativeTo != null && relativeTo.isFile() ?
        		relativeTo.getParentFile() : relativeTo;
        
        // With no documents, the result has counts of 0, no project elements and an exit code of
        // 0.
        for (Object xml: xmls) {
        	File source = null;
            Document doc;
        	if (xml instanceof String) {
        		doc = OutputXMLProvider.toDocument(xml.toString(), true);
        	}
        	else if (xml instanceof Document) {
        		doc = (Document)xml;
        	}
        	else if (xml instanceof File) {			
        		source = (File)xml;
                doc = OutputXMLProvider.toDocument(source, true);
        	}
        	else
        		throw new IllegalArgumentException("Unsupported source XML type: "
        			+ (xml == null ? "null" : xml.getClass().getName()));
        
        	NodeList testsuites = doc.getElementsByTagName("testsuite");
        
	        // Documents with no testsuite element add nothing.
	        if (testsuites.getLength() > 0) {
	        	
	            // Import individual SFL/JSL scripts into the resulting report
	            for (int i = 0; i < testsuites.getLength(); i++) {
	
	                Node testSuite = testsuites.item(i);
	                Element testSuiteCopy = resultDoc.createElement("testsuite");
	                
	                // Get the exit code from the property with
	                // the name "_EXIT_CODE"
	                int scriptResult = 0; // Zero result
	                // Stays -1 when the suite has no valid XSL_PARAM_STATUS property; -1 also
	                // turns off the log-file fallback further down.
	                int status = -1;
	                Node temp;
	                NodeList tempList = ((Element)testSuite).getElementsByTagName("property");	                
	                if (tempList != null && tempList.getLength() > 0) {
	                	for (int j = 0; j < tempList.getLength(); j++) {
	                		
	                		// Get the property name and value
	                		temp = tempList.item(j);
	                		NamedNodeMap attrs = temp.getAttributes();
	                		if (attrs != null) {
		                		temp = attrs.getNamedItem("name");
		            			if (temp != null) {
		            				String s = temp.getNodeValue();
		            				if ("_EXIT_CODE".equals(s)) {
		            					try {
		            						temp = attrs.getNamedItem("value");
		            						// A missing or non-numeric value leaves the result at
		            						// 0, so the suite counts as passed.
		            						scriptResult = Integer.parseInt(temp.getNodeValue());
		            					} catch (Exception ex) {}
		            				} else if ("XSL_PARAM_STATUS".equals(s)) {
		            					try {
		            						temp = attrs.getNamedItem("value");
		            						status = Integer.parseInt(temp.getNodeValue());
		            					} catch (Exception ex) {}
		            				} else if (source == null
		            						&& 
		            					"_REPORT_FILE".equals(s)) {
		            					try {
		            						temp = attrs.getNamedItem("value");
		            						source = new File(temp.getNodeValue());
		            					} catch (Exception ex) {}
		            				} else if (s.startsWith("_OUTPUT_PARAM_")) {
		            					// The scripts' output parameters are summary properties (the agent reads them)
		            					addProperty(properties, s, attrs.getNamedItem("value") == null ? null : attrs.getNamedItem("value").getNodeValue());
		            				} else if ("_REPORT_DIR".equals(s)) {
		            					try {
		            						temp = attrs.getNamedItem("value");
		            						// The log is kept outside the input loop, so a later
		            						// document with no _REPORT_DIR still uses the log path
		            						// found in an earlier one.
		            						log = new File(temp.getNodeValue(), ScriptLogger.LOG_FILE_NAME);
		            					} catch (Exception ex) {}
		            				}
		                		}
	                		}
	                	}
	                }	                
	
	                // Some test suites include more test cases, some doesn't.
	                // If they don't, we need to create an artificial test case
	                // and mark its index as 1. Otherwise, we have to index the
	                // appropriate test cases with the appropriate 'index' value
	                // and mark the last test case of each test suite with the
	                // same exit value as was for the script.
	                tempList = ((Element)testSuite).getElementsByTagName("testcase");
	                int tempInt = 1;
	                Element testCaseElement = null;
	                if (tempList != null && tempList.getLength() > 0) {
	                	// Each suite adds at least 1 to the case count. A suite with 3 test cases
	                	// adds 3, and a suite with none adds 1 for its dummy case.
	                	tempInt = tempList.getLength();
	                	for (int j = 0; j < tempInt; j++) {
	                		testCaseElement = (Element)tempList.item(j);
	                		testCaseElement = (Element)resultDoc.
	                			importNode(testCaseElement, false);
	                		testCaseElement.setAttribute("index", String.valueOf(
	                		    testCaseCnt + j + 1));
	                		
	                		// Mark the result of the last test case as the 
	                		// script result
	                		testCaseElement.setAttribute("exitcode", String.valueOf(
	                		    j < tempInt - 1 ? 0 : scriptResult));
	                		testSuiteCopy.appendChild(testCaseElement);
	                	}
	                } else {
	                	
	                	// Create dummy test case
	                	testCaseElement = resultDoc.createElement("testcase");
	                	testCaseElement.setAttribute("index", String.valueOf(
	                	    testCaseCnt + 1));
	                	testSuiteCopy.appendChild(testCaseElement);
	                	tempInt = 1;
	                }
	                
	                // Number of test cases and number of failed test cases
	                testSuiteCopy.setAttribute(ATTR_TEST_CASE_CNT, 
	                    Integer.toString(tempInt));
	                // A failing suite counts as one failure however many test cases it holds.
	                testSuiteCopy.setAttribute(ATTR_TEST_CASE_FAILED, 
	                    Integer.toString(scriptResult == 0 ? 0 : 1));
	                testSuiteCopy.setAttribute("status", String.valueOf(
	                    status));
	                
	                // Get the script file name attribute
	                NamedNodeMap attrs = testSuite.getAttributes();
	                ProjectBean pb = null;
	                if (attrs != null) {
	                	Node temp1 = attrs.getNamedItem("name");
	                	if (temp1 != null) {
	                		testSuiteCopy.setAttribute("name", temp1.getNodeValue());
	                		try {
	                			// Only names that parse as a URL and map to a file URI get a
	                			// filename, relpath or project; anything else ends in the catch
	                			// below.
	                			URL url = new URL(temp1.getNodeValue());
	                			File f = new File(url.toURI());
	                			testSuiteCopy.setAttribute("filename", f.getName());
	                			pb = ProjectBean.getFileOwner(f, false);
	                			
	                			// Try to use the log file in case no report file is
	                			// found
	                			if (source == null && status != -1 
	                					&& 
	                				log != null && log.canRead()) {
	                				source = log;
	                			}
	                			
	                			// See if we can get relative path for this report
	                			if (relativeTarget != null && source != null) {
	                				String s = Utils.getRelativePath(source, relativeTarget);		                				
	                				if (s != null) 
	                					testSuiteCopy.setAttribute("relpath", s);
	                			}
	                		}
	                		
	                		// Tolerate any error in here ending with the 'filename' 
	                		// attribute set to N/A
	                		catch (Exception ex) {
	                           	// The name attribute was already set before the try, so only the
	                           	// filename is replaced here.
	                           	testSuiteCopy.setAttribute("filename", "N/A");
	                		}
	                	}
	                }
	                
	                // If the script file referenced from the <testsuite> element
	                // belongs to a particular project, get the element assigned
	                // to that project and append the <testsuite> element there.
	                // If the project is not in the collection yet, the element
	                // will be created and added. If the project of the
	                // corresponding script cannot be found, the default project
	                // element is used.
	                Element projectElement = null;
	                // Suites with no owning project all share one default project element, created
	                // lazily.
	                if (pb == null) {
	                	projectElement = defaultProjectElement;
	                	if (projectElement == null) {
	                		defaultProjectElement = resultDoc.createElement("project");
	                		projectElement = defaultProjectElement;
	                	}	                
	                } else {
	                	// Projects are keyed by absolute path, so suites from the same project
	                	// merge into one element across all input documents.
	                	String path = pb.getProjectPath().getAbsolutePath();
	                	projectElement = projects.get(path);
	                	if (projectElement == null) {
	                		projectElement = resultDoc.createElement("project");
	                		File pf = pb.getProjectPath();
	                		projectElement.setAttribute("path", path);
	                		projectElement.setAttribute("name", pf.getName());
	                		projects.put(path, projectElement);
	                	}
	                }
	                projectElement.appendChild(testSuiteCopy);
	                
	                // Add and increment number of test cases in the corresponding project
	                String s = projectElement.getAttribute(ATTR_TEST_CASE_CNT);
	                // Totals are kept in the element's own attributes; an empty attribute means
	                // this is the first suite added to the project.
	                int c = (s != null && s.length() > 0 ? Integer.parseInt(s) : 0);
	                projectElement.setAttribute(ATTR_TEST_CASE_CNT, 
	                    Integer.toString(c + tempInt));
	                
	                if (scriptResult != 0) {
	                	s = projectElement.getAttribute(ATTR_TEST_CASE_FAILED);
	                	c = (s != null && s.length() > 0 ? Integer.parseInt(s) : 0);
	                	projectElement.setAttribute(ATTR_TEST_CASE_FAILED, 
	                			Integer.toString(c + 1));
	                }
	                
	                // Update the total numbers
	                testCaseCnt += tempInt;
	                if (scriptResult != 0) failed++;
	            }
	        }
        }
        
        // Now add all projects to the root element
        String project;
        Element projectElement;
        // HashMap iteration order is unspecified, so project elements may appear in any order.
        for (Object o: projects.keySet()) {
        	project = (String)o;
        	projectElement = projects.get(project);
        	root.appendChild(projectElement);
        }
        
        // The default project always comes after all named projects.
        if (defaultProjectElement != null) root.appendChild(defaultProjectElement);

        // Add the statistics
        root.setAttribute(ATTR_TEST_CASE_CNT, Integer.toString(testCaseCnt));
        root.setAttribute(ATTR_TEST_CASE_FAILED, Integer.toString(failed));
        // The summary exit code is the number of failed suites, so 0 means that every suite
        // passed.
        exitCode.setAttribute("value", String.valueOf(failed));

        // Add the XSL reference in the StyleSheet processing instruction
    	ProcessingInstruction xslPi = 
    		resultDoc.createProcessingInstruction(
    			"xml-stylesheet", 
    			"type=\"text/xsl\" href=\"" + xslUrl + "\"");
    	Element element = resultDoc.getDocumentElement();
    	// The stylesheet instruction has to come before the root element to be applied.
    	element.getParentNode().insertBefore(xslPi, element);

        return resultDoc;
    }
    
    private static Element addProperty(Element parent, String name, String value) {
        return addNameValueNode(parent, "property", name, value);
    }

    private static Element addParam(Element parent, String name, String value) {
        return addNameValueNode(parent, "param", name, value);
    }
    
    
    private static Element addNameValueNode(Element parent, String tagName,
                                      String name, String value) {
    	Element prop = parent.getOwnerDocument().createElement(tagName);
        prop.setAttribute("name", name);
        // A null value leaves out the value attribute entirely instead of writing an empty one.
        if (value != null) prop.setAttribute("value", value);
        parent.appendChild(prop);
        return prop;
    }
    
    /**
     * Creates the summary report document from the specified script reports
     * and saves it to the specified file.
     * 
     * @param source the source of the SFL or JSL information added to the report.
     * @param out a file to store the resulting document to.
     * @param relativeTo the base where the paths of the resulting SFL should be
     * related to. If given as a file, the file's parent directory is considered.
     * If <code>null</code>, the relative paths will not be added.
     * @param xsl the URL of the XSL template referenced from the document. If 
     *    <code>null</code>, the default template name is used.
     * @param parameters the parameters to be added to the report as a map where
     *    keys are parameter names and values are the appropriate values for 
     *    them. Can be <code>null</code>
     * @param properties properties reported by the individual script run
     * @param xmls varargs with script reports - the values can be SFL, JSL as 
     *    {@link java.io.File} or {@link String} or the already created 
     *    {@link org.w3c.dom.Document} tree.
     * @throws javax.xml.parsers.ParserConfigurationException if the XML
     *    parser could not be configured.
     * @throws SAXException if the XML document parsing failed.
     * @throws IOException also the documents parsing may fail due to
     *    I/O errors when files are used.
     * @throws javax.xml.transform.TransformerConfigurationException the DOM
     *    tranformer to convert individual projects' documents failed to initialise.
     * @throws javax.xml.transform.TransformerException error when saving
     *    the summary document
     */
    public static void createSummaryXML(
    		String source,
    		File out, 
    		String xsl,
    		File relativeTo,
    		Map<String, String> parameters,
    		Map<String, String> properties,
    		Object ...xmls) 
    		throws ParserConfigurationException, SAXException, IOException,
    		       TransformerConfigurationException, TransformerException {
    	// Delegates with no listener.
    	createSummaryXML(source, null, out, xsl, relativeTo, 
    	    parameters, properties, xmls);
    }
    
    /**
     * Creates the summary report document from the specified script reports,
     * notifies the listener and saves the document to the specified file.
     * 
     * @param source the source of the SFL or JSL information added to the report.
     * @param out a file to store the resulting document to.
     * @param listener a class that will be notified once the document tree has
     *    been created but before is saved.
     * @param relativeTo the base where the paths of the resulting SFL should be
     * related to. If given as a file, the file's parent directory is considered.
     * If <code>null</code>, the relative paths will not be added.     
     * @param xsl the URL of the XSL template referenced from the document. If 
     *    <code>null</code>, the default template name is used.
     * @param parameters the parameters to be added to the report as a map where
     *    keys are parameter names and values are the appropriate values for 
     *    them. Can be <code>null</code>
     * @param properties a collection of properties to be added to the SFL root.
     * @param xmls varargs with script reports - the values can be SFL, JSL as 
     *    {@link java.io.File} or {@link String} or the already created 
     *    {@link org.w3c.dom.Document} tree.
     * @throws javax.xml.parsers.ParserConfigurationException if the XML
     *    parser could not be configured.
     * @throws SAXException if the XML document parsing failed.
     * @throws IOException also the documents parsing may fail due to
     *    I/O errors when files are used.
     * @throws javax.xml.transform.TransformerConfigurationException the DOM
     *    tranformer to convert individual projects' documents failed to initialise.
     * @throws javax.xml.transform.TransformerException error when saving
     *    the summary document
     */
    public static void createSummaryXML(
    		String source,
    		SummaryReportListener listener,
    		File out, 
    		String xsl,
    		File relativeTo,
    		Map<String, String> parameters,
            Map<String, String> properties,
        		Object ...xmls) 
    		throws ParserConfigurationException, SAXException, IOException,
    		TransformerConfigurationException, TransformerException {
		
		// Build DOM tree document of the summary report
		Document doc = createSummaryXML(
    		source,
			parameters,
			properties,
			xsl, 
			relativeTo,
			xmls);
		
	    // Callback the listener
	    if (listener != null) listener.summaryDocumentCreated(doc);
		
		// Save the DOM tree to the output file
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		Result output = new StreamResult(out);
		Source input = new DOMSource(doc);

		// Uses the default identity transformer to write the tree to the file unchanged.
		transformer.transform(input, output);
    }
}
