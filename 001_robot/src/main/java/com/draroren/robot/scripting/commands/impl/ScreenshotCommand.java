package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;
import com.draroren.robot.scripting.commands.OutputObject;
import com.draroren.robot.scripting.interpret.ScriptLocation;
import com.draroren.robot.util.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The Screenshot command saves the desktop image to a file and puts it to the report:
 * <code>Screenshot &lt;file&gt; [desc="&lt;description&gt;"]</code>. The extension selects the
 * image format; a relative file is resolved against the <code>_REPORT_DIR</code> variable.
 */
public class ScreenshotCommand extends AbstractCommandHandler {

    @Override
    public String[] getCommandNames() {
        return new String[]{"screenshot"};
    }

    @Override
    public void validate(List args, Map values, Map variableContainer, ScriptingContext context) throws SyntaxErrorException {
        // The file must come first; a first token that is a key of the values is a named
        // parameter.
        if (args.isEmpty() || values.containsKey(args.get(0).toString())) {
            throw new SyntaxErrorException("Screenshot file is mandatory.");
        }
        // Named parameter names also appear in args, e.g. Screenshot a.png desc="x" gives [a.png,
        // desc], so only "desc" may follow the file.
        for (int i = 1; i < args.size(); i++) {
            if (!"desc".equals(args.get(i))) {
                throw new SyntaxErrorException("Unknown Screenshot parameter: '" + args.get(i) + "'");
            }
        }
        // A StringBuilder argument has no text to check yet, so the format check is skipped for
        // it.
        if (!(args.get(0) instanceof StringBuilder)) {
            String ext = Utils.getExtension(args.get(0).toString());
            // The extension is compared in lower case, so "A.PNG" passes.
            if (ext == null || !Utils.getSupportedImageExtensions().contains(ext.toLowerCase())) {
                throw new SyntaxErrorException("Unsupported image format of '" + args.get(0) + "'. Supported: "
                        + Utils.getSupportedImageExtensions());
            }
        }
    }

    @Override
    public int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException, IOException {
        // The arguments are validated again at run time.
        validate(args, values, null, context);
        RemoteDesktopClient client = CommandSupport.getClient(context, RemoteDesktopClient.class, "Screenshot");
        String name = args.get(0).toString();
        File f = new File(context.getScriptManager().assembleFileName(name, context, "_REPORT_DIR"));
        // Folders are made only when the path has a parent part.
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        BufferedImage img = client.getImageCopy(false);
        String ext = Utils.getExtension(f).toLowerCase();
        // The JPEG writer takes no alpha channel, so any other image type is first drawn onto a
        // TYPE_INT_RGB copy.
        if ((ext.equals("jpg") || ext.equals("jpeg")) && img.getType() != BufferedImage.TYPE_INT_RGB) {
            BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(img, 0, 0, null);
            img = rgb;
        }
        // ImageIO.write returns false when it has no writer for the format name.
        if (!ImageIO.write(img, ext, f)) {
            throw new IOException("No writer of the " + ext + " format.");
        }
        ScriptLocation loc = context.getExecutionLog().getCurrentPosition();
        Object desc = values.get("desc");
        ScreenshotInfo si = new ScreenshotInfo(f, desc == null ? null : desc.toString(),
                loc.scriptFile == null ? null : loc.scriptFile.getAbsolutePath());
        context.getOutputObjects().add(si);
        // The event lets listeners see the new output object.
        fireCommandEvent(this, context, "OUTPUT_CHANGED_EVENT", si);
        return 0;
    }

    /**
     * A screenshot in the output objects (type 1).
     */
    public static class ScreenshotInfo implements OutputObject {

        /** The result of a comparison with templates, negative when there was none. */
        public float comparisonResult = -1;
        /** The image file. */
        public File imageFile;
        /** The path of the image relative to the report, set when the report does not copy it. */
        public String relPath;
        /** The templates of the comparison, or null. */
        public List<File> comparisonTemplate;
        private final String desc;
        private final String script;
        private final Date date = new Date();

        /**
         * Creates the object.
         * @param imageFile the image file.
         * @param desc the description, may be null.
         * @param script the path of the script that took the screenshot, may be null.
         */
        public ScreenshotInfo(File imageFile, String desc, String script) {
            this.imageFile = imageFile;
            this.desc = desc;
            this.script = script;
        }

        @Override
        public int getType() {
            return 1;
        }

        @Override
        public String getCode() {
            return "screenshot";
        }

        @Override
        public String getDescription() {
            return "Screenshot " + imageFile.getName();
        }

        @Override
        public Date getDate() {
            return date;
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> m = new HashMap<>();
            m.put("type", getType());
            m.put("date", date);
            // relPath wins over the absolute image path when it is set.
            m.put("file", relPath != null ? relPath : imageFile.getAbsolutePath());
            m.put("name", imageFile.getName());
            if (desc != null) {
                m.put("desc", desc);
            }
            if (script != null) {
                m.put("script", script);
            }
            // The default of -1 keeps "result" out of the map until a comparison sets it.
            if (comparisonResult >= 0) {
                m.put("result", comparisonResult);
            }
            if (comparisonTemplate != null) {
                m.put("template", comparisonTemplate);
            }
            return m;
        }
    }
}
