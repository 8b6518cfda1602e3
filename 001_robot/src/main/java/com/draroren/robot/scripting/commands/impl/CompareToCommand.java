package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;
import com.draroren.robot.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The CompareTo command compares the desktop with template images:
 * <code>CompareTo &lt;template&gt;[;&lt;template&gt;...] [passrate=&lt;0-100&gt;]
 * [method=&lt;module&gt;]</code>. A template is an image file or a folder of images (a
 * collection), relative ones are resolved against the <code>_TEMPLATE_DIR</code> variable. The
 * command is validated; the comparison itself needs an image comparison module.
 */
public class CompareToCommand extends AbstractCommandHandler {

    @Override
    public String[] getCommandNames() {
        return new String[]{"compareto"};
    }

    /**
     * Returns the images of a template folder (a collection), sorted by name.
     * @param folder the folder.
     * @return the image files, empty when there is none.
     */
    public static List<File> retrieveImagesFromFolder(File folder) {
        List<File> l = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            List<String> ext = Utils.getSupportedImageExtensions();
            for (File f : files) {
                String e = Utils.getExtension(f);
                if (f.isFile() && e != null && ext.contains(e.toLowerCase())) {
                    l.add(f);
                }
            }
            l.sort(null);
        }
        return l;
    }

    @Override
    public void validate(List args, Map values, Map variableContainer, ScriptingContext context) throws SyntaxErrorException {
        if (args.isEmpty() || values.containsKey(args.get(0).toString())) {
            throw new SyntaxErrorException("CompareTo requires the template image.");
        }
        validateTemplates(args.get(0), context);
        for (int i = 1; i < args.size(); i++) {
            String p = args.get(i).toString();
            if (p.equals("passrate")) {
                validatePassRate(values.get(p));
            } else if (!p.equals("method")) {
                throw new SyntaxErrorException("Unknown CompareTo parameter: '" + p + "'");
            }
        }
    }

    @Override
    public int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException {
        validate(args, values, null, context);
        CommandSupport.getClient(context, com.draroren.robot.remoteclient.RemoteDesktopClient.class, "CompareTo");
        throw new SyntaxErrorException("Comparing images needs an image comparison module, which is not available.");
    }

    /**
     * Checks that the templates exist and that every folder among them holds images.
     */
    static void validateTemplates(Object spec, ScriptingContext context) throws SyntaxErrorException {
        if (spec instanceof StringBuilder) {
            return;
        }
        for (File f : CommandSupport.parseTemplates(spec, context)) {
            if (f.isDirectory() && retrieveImagesFromFolder(f).isEmpty()) {
                throw new SyntaxErrorException("The template folder " + f.getPath() + " holds no images.");
            }
        }
    }

    /**
     * Checks a pass rate: a number from 0 to 100, optionally followed by %.
     */
    static void validatePassRate(Object v) throws SyntaxErrorException {
        if (v instanceof StringBuilder) {
            return;
        }
        try {
            float f = Float.parseFloat(String.valueOf(v).trim().replace("%", ""));
            if (f < 0 || f > 100) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException ex) {
            throw new SyntaxErrorException("Invalid pass rate '" + v + "', expected 0 to 100.");
        }
    }
}
