/*
 * Uploads each file in files to the WorkitemImports endpoint, together with a JSON part naming the
 * resource from the "resname" and "resid" properties, and collects the work items the server
 * returns into importedWorkItems. Each imported item that has metadata is then matched to an entry
 * of locals. Each matched item is linked to the resource when "resid" is set, and gets a diagram
 * image rendered from its local file and sent with a WorkItemUpdateRequest. setFiles must be
 * called before perform, and setLocals must be too once any returned item has metadata.
 */
package com.draroren.robot.rap;

import com.draroren.robot.rap.schedule.WorkitemFacade;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WorkItemImportRequest extends AbstractRequest {
    /**
     * Each file is uploaded in its own request, in list order.
     */
    private List<File> files;
    /**
     * Candidates matched against the import results by uid, and by schedule file name for plain
     * XML files.
     */
    private List<LocalWorkItemBean> locals;
    private List<WorkItemBean> importedWorkItems = new ArrayList<WorkItemBean>();
    private final boolean UPDATE_WORKITEM_ML = false;
    
    @Override
    protected void perform() throws Exception {
        // An empty list is allowed: no request is sent and importedWorkItems ends up empty.
        if (getFiles() == null) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " error: no files to import!");
        }

        String url = getURL(properties, "/api/v3/rap/WorkitemImports");
        
        importedWorkItems.clear(); // In case the request is reused
        for (File f : getFiles()) {
            // A one-element array lets postFileAndJSON hand back the HTTP status alongside the
            // response body.
            int[] httpCode = new int[1];
            String name = (String)properties.get("resname");
            // The resource ID is optional; without it the JSON carries only the name and the
            // resource link step later is skipped.
            Integer resourceId = (Integer)properties.get("resid");
            Map m = new HashMap();
            m.put("name", name);
            if (resourceId != null) {
                m.put("resourceId", resourceId);
            }
            String response = postFileAndJSON(url, new StringBuilder(toJson(m)), 
                    "uploadedBy", httpCode, true, properties, f, "files").toString();
            // Only a 200 whose body starts with "{" is parsed; a 200 with any other body falls
            // through to the generic error below.
            if (httpCode[0] == 200 && response.startsWith("{")) {
                WorkItemsResponseBean bean = GSON.fromJson(response.toString(), WorkItemsResponseBean.class);
                List<WorkItemBean> imported = bean.getWorkItems();
                if (imported != null && !imported.isEmpty()) {
                    importedWorkItems.addAll(imported);
                }
            } else if (httpCode[0] == 502) {
                throw new IOException(Tools.getInstance().getString("agent.fileTooLarge"));
            } else {
                // Any other status, e.g. 404, aborts the remaining files, while items from files
                // already imported stay in importedWorkItems.
                throw new IOException(Tools.getInstance().getString("project.actionError", 
                        "exportWorkitem", "HTTP " + httpCode[0] + ": " + response));
            }
        }
        
        if (debug) Tools.log("Imported " + importedWorkItems.size() + " workitems.");
        
        // Update the local and imported workitems
        if (!importedWorkItems.isEmpty()) {
            Integer resourceId = (Integer)properties.get("resid");
            Map<WorkItemBean, LocalWorkItemBean> notified = new HashMap<WorkItemBean, LocalWorkItemBean>();
            for (WorkItemBean wi : importedWorkItems) {
                Map<String, Object> metadata = wi.getMetadata();
                if (metadata != null) {
                    boolean found = false;
                    for (LocalWorkItemBean wl : locals) {
                        // A package matches on uid alone; a plain XML file must also have the same
                        // file name as the metadata "schedule" value. Only the first matching
                        // local is used.
                        if (wl.uid != null && wl.uid.equals(wi.uid) && 
                                (wl.isPackage() || wl.getFile().getName().equals(metadata.get("schedule")))) {
                            found = true;
                            if (debug) System.out.println("    The workitem corresponds to " + wl.getFile());
                            notified.put(wi, wl);
                            break;
                        }
                    }
                    if (!found && debug) {
                        System.out.println("WARNING: Failed to find local file for imported work item " + wi.id + "!");;
                    }
                }
            }

            // Associate the imported workitem with the export project resource
            // and populate its diagram image
            for (WorkItemBean wi : notified.keySet()) {
                LocalWorkItemBean wl = notified.get(wi);
                if (debug) System.out.println("Configuring imported workitem #" + wi.id + "...");
                // Linking is skipped when no "resid" property is set, but the diagram is still
                // populated.
                if (resourceId != null) {
                    WorkItemResourceRequest rr = new WorkItemResourceRequest(wi.id, resourceId);
                    rr.setProperties(properties);
                    rr.setDebug(debug);
                    rr.run();
                    if (debug) System.out.println("  Associated the work item with this resource #" + resourceId);
                }
            
                if (debug) System.out.println("  Going to populate the diagram image...");
                StringBuilder json = new StringBuilder();
            
                // The bean sent in the update has only its id and diagram set here, not a copy of
                // the imported item.
                WorkItemBean nwi = new WorkItemBean();
                nwi.id = wi.id;
                if (json.length() > 0) nwi.workitemML = json.toString();
            
                if (wl.isPackage()) {
                    // The temp file is deleted right after creation so only its unique path is
                    // kept for extracting the package's workitem.xml into.
                    File wf = File.createTempFile("workitem", ".xml");
                    wf.delete();
                    Tools.extract(wl.getFile(), "workitem.xml", true, wf);
                    nwi.diagram = WorkitemFacade.createWorkitemImageAsBase64(null, wf);
                    // The extracted XML is removed once the image has been rendered from it.
                    wf.delete();
                } else {
                    nwi.diagram = WorkitemFacade.createWorkitemImageAsBase64(null, wl.getFile());
                }
                WorkItemUpdateRequest wr = new WorkItemUpdateRequest();
                wr.setProperties(properties);
                wr.setDebug(debug);
                wr.setWorkItem(nwi);
                wr.run();
            }
        }
    }
    
    public List<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }
    
    /**
     * The list is cleared by {@link #perform() } and filled 
     * with {@link WorkItemBean} instances containing information about
     * the imported workitems.
     * @return a list of information about the imported workitems.
     */
    public List<WorkItemBean> getImportedWorkItems() {
        return importedWorkItems;
    }

    /**
     * List of locally imported zip projects or work item XML files.
     * @return list of locally imported zip projects or work item XML files.
     */
    public List<LocalWorkItemBean> getLocals() {
        return locals;
    }

    public void setLocals(List<LocalWorkItemBean> locals) {
        this.locals = locals;
    }
    
}
