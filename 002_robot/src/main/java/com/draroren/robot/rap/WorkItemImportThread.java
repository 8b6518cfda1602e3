package com.draroren.robot.rap;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A thread that imports local work items using the CI/RAP 3.0 API.
 */
class WorkItemImportThread extends AbstractGUIThread {
    private final List<LocalWorkItemBean> workItems;
    private List<WorkItemBean> exported;
    private Exception error;
    
    /**
     * The listener receives start, failure and finish events; progress runs from 0.03 to 1.
     */
    WorkItemImportThread(PropertyChangeListener l, List<LocalWorkItemBean> items) {
        workItems = items;
        setListener(l);
    }
    
    @Override
    public void run() {
        fireStart();
        progress = 0.03f; // 3% until all files are ready to import
        
        try {
            export(workItems);
        } catch (Exception ex) {
            // Kept so the caller can read it through getError after the thread ends.
            error = ex;
            fireFailure(ex);
        } finally {
            fireFinish();
            progress = 1f;
        }
    }
    
    /**
     * Exports the specified list of local work items into the remote CI/RAP
     * using the {@link WorkItemImportRequest}.
     * <p>Package work items are exported as they are, for the rest of the 
     * work items a temporary ZIP file is created for each CI project that 
     * the work items belong to.
     * @param l a list of work items to export.
     * @throws Exception if the request fails.
     */
    private void export(List<LocalWorkItemBean> l) throws Exception {
        
        // Fill a list of package work items and a map of project
        // bound work items
        Map<File, List<File>> projects = new HashMap<File, List<File>> ();
        // Package work items are uploaded as they are; project-bound ones are grouped per project
        // directory and zipped.
        List<File> zips = new ArrayList<File>();

        List<File> zipsToDelete = new ArrayList<File>();
        for (LocalWorkItemBean b : l) {
            if (!b.isPackage()) {
                List<File> wis = projects.get(b.getProject());
                if (wis == null) {
                    wis = new ArrayList<File>();
                    projects.put(b.getProject(), wis);
                } 
                wis.add(b.getFile());
            } else {
                zips.add(b.getFile()); 
            }
        }
        
        float zipProgress = 0.3F; // Creation of the ZIP files should occupy 30% of the progress
        Exception e = null;
        try {
            // Splits the 30% zip share across projects, e.g. 3 projects give 0.1 each. With no
            // projects this yields Infinity, capped by min to 0.3, and the loop does not run.
            float loopProgress = Math.min(zipProgress, (zipProgress / projects.size()));

            // Create a ZIP for each project that contains only the work items
            // to be exported from that project
            for (File project : projects.keySet()) {
                File zip = createProjectZIP(project, projects.get(project));
                zips.add(zip);
                zipsToDelete.add(zip);
                zip.deleteOnExit();
                progress = Math.min(progress + loopProgress, zipProgress);
            }
            
            // Report progress
            float exportProgress = (1f - progress) / zips.size(); // each export will push the progress
            
            List<File> lf;
            exported = new ArrayList<WorkItemBean>();
            for (File zip : zips) {
                lf = new ArrayList<File>();
                lf.add(zip);
                try {
                    // A failing upload does not stop the others; only the last exception is kept
                    // and rethrown after cleanup.
                    RAP3Client.getInstance().exportWorkItems(lf, l, exported);
                } catch (Exception ex) {
                    e = ex;
                }
                progress = Math.min(0.99F, progress + exportProgress);
            }
        } finally {

            // Remove the temporary ZIP files
            for (File f : zipsToDelete) {
                // Only the generated project ZIPs are deleted, never the user's package files.
                f.delete();
            }
        }
        
        // Rethrown after the temp files are removed, so run() reports the failure.
        if (e != null) throw e;
    }
    
    /**
     * Creates a ZIP file with the given project where only the work items
     * from the <code>workitems</code> list are added to the ZIP. 
     * @param project project to zip.
     * @param workitems a list of workitem files to add to the ZIP archive.
     * @return a temporary ZIP file for the export.
     */
    private File createProjectZIP(File project, List<File> workitems) throws IOException {
        File f = File.createTempFile(project.getName(), ".zip");
        List<File> exclude = new ArrayList<File>();
        // Project content left out of the ZIP, together with any schedule XML that is not selected
        // for export.
        exclude.add(new File(project, "imgdoctor"));
        exclude.add(new File(project, "reports"));
        String[] dirs = new String[] {"schedules"};
        for (String dir : dirs) {
            File d = new File(project, dir);
            File[] files = d.listFiles(new LocalWorkitemDiscoveryThread(null));
            if (files != null) {
                for (File xml : files) {
                    // Relies on File.equals, so the selected files and listed files must use the
                    // same path form.
                    if (!workitems.contains(xml)) {
                        exclude.add(xml);
                    }
                }
            }
        }

        // Work items without a subtype get a generated one for the time of
        // zipping; the original files are restored afterwards.
        Map<Document, File> docsToRestore = new HashMap<Document, File>();
        for (File workitem : workitems) {
            try {
                Document doc = Tools.getInstance().toDocument(workitem, true);
                NodeList nl = doc.getElementsByTagName("testsuite");
                // Only documents with exactly one testsuite element are changed; parse or write
                // errors are ignored and the file is zipped as it is.
                if (nl.getLength() == 1) {
                    Element e = (Element)nl.item(0);
                    String subtype = e.getAttribute("subtype");
                    if (subtype == null || subtype.isEmpty()) {
                        Random r = new Random();
                        // Random hex plus the current time in hex, giving a subtype unlikely to
                        // repeat across runs.
                        String puid = "pw" + Integer.toHexString(r.nextInt()) + Long.toHexString(System.currentTimeMillis());
                        e.setAttribute("subtype", puid);
                        System.out.println("Injecting subtype");
                        Tools.getInstance().writeXML(doc, workitem, 3);
                        docsToRestore.put(doc, workitem);
                    }
                }
            } catch (Exception e) {
            }
        }
        
        Tools.getInstance().createZIP(f, exclude, project);

        // Remove the subtype after zipping
        if (!docsToRestore.isEmpty()) {
            for (Document doc : docsToRestore.keySet()) {
                try {
                    NodeList nl = doc.getElementsByTagName("testsuite");
                    if (nl.getLength() == 1) {
                        Element e = (Element)nl.item(0);
                        e.getAttributes().removeNamedItem("subtype");
                        Tools.getInstance().writeXML(doc, docsToRestore.get(doc), 3);
                    }
                } catch (Exception e) {
                }
            }
        }
        
        return f;
    }

    /**
     * Returns a list of the RAP workitems that have been exported.
     * @return list of RAP workitems.
     */
    public List<WorkItemBean> getExportedItems() {
        return exported;
    }

    /**
     * Returns an exception thrown during the import, or null if no exception
     * was thrown.
     * @return exception thrown during the import.
     */
    public Exception getError() {
        return error;
    }

}
