package com.draroren.robot.connectors;

import com.draroren.robot.scripting.commands.impl.ScriptCommand;
import com.draroren.robot.scripting.interpret.AbstractTestScriptDocument;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * In general, the StructureConverter converts the XML data representing specific structures
 * into Robot scripts. This class creates script skeletons by browsing the XML data
 * containing the script instructions.
 * <p>
 * Note that the class implements the conversion methods for particular structures only.
 * The conversion direction is always from XML to text and the target structures are artifacts 
 * such as test scripts. <i>It doesn't attempt to fully convert the complete document</i>.
 */
public class StructureConverter {

    private static Map<String, String> stepConversionMap;
    
    /**
     * Initializes mapping between the XML element local names and equivalent supported
     * parameter names.
     * The key are names found in the XML structure and values are Robot parameter names.
     */
    private static Map<String, String> getStepConversionMap() {
        // Built lazily on first use. Nothing here synchronizes the check, so two threads could
        // each build their own map.
        if (stepConversionMap == null) {
            stepConversionMap = new HashMap<String, String>();
            stepConversionMap.put("Name", "name");
            stepConversionMap.put("InputData", "instruct");
            stepConversionMap.put("ExpectedResults", "expected");
            stepConversionMap.put("Notes", "notes");
        }
        return stepConversionMap;
    }
    
    
    /**
     * Creates a script skeleton from the XML data containing script instructions.
     * @param scriptNumber the script number to be used in the Script command.
     * @param scriptName the script name to be used in Script command or null if no
     * name has been set.
     * @param xmlDoc the XML document containing the script instructions.
     * @param writer the writer where the skeleton will be written to.
     */
    public static void createSkeleton(String scriptNumber, String scriptName, Document xmlDoc, Writer writer) throws Exception {
        ScriptCommand scriptCmd = new ScriptCommand();
        String scriptCmdName = scriptCmd.getCommandNames()[0];
        String line = scriptCmdName+" "+scriptNumber+" start";
        if (scriptName != null)
            line+=" name=\""+scriptName+"\"";
        writer.write(line+"\n");
        
        // Find ScriptInstruction in the XML document
        final String ns = "http://schemas.datacontract.org/2004/07/TPlan.SOA";
        NodeList scriptInstructions = xmlDoc.getElementsByTagNameNS(ns, "ScriptInstruction");
        if (scriptInstructions != null & scriptInstructions.getLength() > 0) {
            Map<String, String> map = getStepConversionMap();
            Map<String, String> outMap = new HashMap<String, String>();
            for (int j=0; j<scriptInstructions.getLength(); j++) {
                outMap.clear();
                NodeList children = scriptInstructions.item(j).getChildNodes();
                for (int i=0; i<children.getLength(); i++) {
                    Node n = children.item(i);
                    String param = n.getLocalName();
                    if (map.containsKey(param)) {
                        String text = n.getTextContent();     
                        // Elements whose text is blank are skipped, so they produce no parameter
                        // and cannot override a value found earlier.
                        if (text != null && text.trim().length() > 0) {
                            outMap.put(map.get(param), text);
                        }
                    }
                }
                // Removing name keeps it out of the suffix built below. If the instruction has no
                // usable Name element, name is null and the step is written with the text null.
                String name = outMap.remove("name");
                line = "# >>>>> START: Step \""+name+"\" ";
                line = pad(line, '<', 60);
                writer.write(line+"\n");
                writer.write("# Insert or record automated step commands in here and use\n"+
                              "# the Step commands generated below to indicate the result.\n\n");
                line = "Step \""+name+"\"";
                String suffix = "";
                // HashMap iteration order is unspecified, so the order of instruct, expected and
                // notes on the Step line can vary.
                for (String key: outMap.keySet()) {
                    suffix+=" "+key+"=\""+outMap.get(key)+"\"";
                }
                writer.write(line+" "+"pass"+suffix+"\n");
                // The fail variant is written commented out, so the pass line is the active
                // default and a user can swap them.
                writer.write("# "+line+" "+"fail"+suffix+"\n");
                line = "# >>>>> END: Step \""+name+"\" ";
                line = pad(line, '<', 60);
                writer.write(line+"\n\n");
            }
        }
        
        line = scriptCmdName+" "+scriptNumber+" end";
        if (scriptName != null)
            line+=" name=\""+scriptName+"\"";
        writer.write(line);
        writer.flush();
    }
    
    
 /**
     * Creates a script skeleton from the XML data containing script instructions.
     * This version gets an EditorFriendlyInterpret as an argument and creates a skeleton in its document.
     * @param scriptNumber the script number to be used in the Script command.
     * @param scriptName the script name to be used in Script command or null if no
     * name has been set.
     * @param xmlDoc the XML document containing the script instructions.
     * @param interpret the interpret whose document the skeleton will be created in.
     * @param offset the document offset to start inserting at.
     */
    public static void createSkeleton2(String scriptNumber, String scriptName, Document xmlDoc, EditorFriendlyInterpret interpret, int offset) throws Exception {
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
        int[] range = new int[2];
        ScriptCommand scriptCmd = new ScriptCommand();
        String scriptCmdName = scriptCmd.getCommandNames()[0];
        StyledDocument doc = interpret.getInterpret().getDocument();
        params.put("argument", scriptNumber);
        params.put("start", null);
        if (scriptName != null)
            params.put("name", scriptName);
        offset = interpret.modifyOrInsert(offset, false, scriptCmdName, params, range);
        // The next insert goes right after the Script start command, at its start plus its length
        // as reported in range.
        offset = range[0]+range[1];
        offset = insertString(doc, offset, "");
        
        List<Integer> toComment = new ArrayList<Integer>();
        
        // Find ScriptInstruction in the XML document
        final String ns = "http://schemas.datacontract.org/2004/07/TPlan.SOA";
        NodeList scriptInstructions = xmlDoc.getElementsByTagNameNS(ns, "ScriptInstruction");
        
        if (scriptInstructions != null & scriptInstructions.getLength() > 0) {
            Map<String, String> map = getStepConversionMap();
            Map<String, String> outMap = new HashMap<String, String>();
            for (int j=0; j<scriptInstructions.getLength(); j++) {
                outMap.clear();
                NodeList children = scriptInstructions.item(j).getChildNodes();
                for (int i=0; i<children.getLength(); i++) {
                    Node n = children.item(i);
                    String param = n.getLocalName();
                    if (map.containsKey(param)) {
                        String text = n.getTextContent();     
                        if (text != null && text.trim().length() > 0) {
                            outMap.put(map.get(param), text);
                        }
                    }
                }
                
                String name = outMap.remove("name");
                String line = "// >>>>> START: Step \""+name+"\" ";
                line = pad(line, '<', 60);
                // The offset is capped at the document length because an insert past the end would
                // throw BadLocationException.
                offset = insertString(doc, Math.min(offset, doc.getLength()), line);
                offset = insertString(doc, Math.min(offset, doc.getLength()), "// Insert or record automated step commands in here and use");
                offset = insertString(doc, Math.min(offset, doc.getLength()), "// the Step commands generated below to indicate the result.");
                offset = insertString(doc, offset, "");
                
                params.clear();
                params.put("argument", name);
                // The pass step is inserted at the current offset; its end, taken from range,
                // becomes the place where the fail variant goes.
                params.put("result", "pass");
                // Insertion order puts argument and result first, then the remaining step
                // parameters in the order outMap yields them.
                params.putAll(outMap);
                interpret.modifyOrInsert(offset, false, "step", params, range);
                offset = range[0]+range[1];

                // Add the "failed" step. This one will be commented out
                params.put("result", "fail");
                offset = interpret.modifyOrInsert(offset, false, "step", params, range);
                offset = range[0]+range[1];
                // Only the start offsets are remembered here, and the fail lines are commented out
                // after everything is inserted, last first, so that no comment moves the offsets
                // still to come.
                toComment.add(0, range[0]);
                
                line = "// >>>>> END: Step \""+name+"\" ";
                line = pad(line, '<', 60);
                offset = insertString(doc, offset, line);
                offset = insertString(doc, offset, "");
            }
        }
        
        params.clear();
        params.put("argument", scriptNumber);
        params.put("end", null);
        if (scriptName != null)
            params.put("name", scriptName);
        interpret.modifyOrInsert(offset, false, scriptCmdName, params, range);

        for (Integer off: toComment)
            interpret.toggleComment(off, true);
    }
        
        
    /**
     * A script document inserts the line with indentation and returns its own next offset. Any
     * other document gets the text plus a newline, and the offset moves past both.
     */
    private static int insertString(StyledDocument doc, int offset, String text) throws BadLocationException {
        if (doc instanceof AbstractTestScriptDocument) {
            return ((AbstractTestScriptDocument)doc).insertLineWithIndent(text, offset, true, false);
        } else {
            text = text+"\n";
            doc.insertString(offset, text, null);
            return offset+text.length();
        }
    }
    
    
    /**
     * Pads the text with the padding char.
     *
     * @param text the String to be padded. Cannot be null.
     * @param c the char that will be appended to the text.
     * @param maxSize the total length of the resulting String. The String will be
     * padded until the total length is reached.
     */
    private static String pad(String text, char c, int maxSize) {
        // A text that is already maxSize or longer gives a negative len and is returned unchanged.
        int len = maxSize-text.length();
        for (int i=0; i<len; i++)
            text+=c;
        return text;
    }
    
}
