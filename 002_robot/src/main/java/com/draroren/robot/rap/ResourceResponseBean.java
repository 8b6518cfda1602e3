package com.draroren.robot.rap;

import java.util.List;

/** A class representing the main response with list of Resources.
 */
class ResourceResponseBean {
    
    String status;
    List<ResourceBean> data;

    /** Returns the Resource that matches the passed resource id or the current host. If no such resource is found,
     * null is returned.
     * @param guid The GUID to be searched.
     * @param includeArchived determines if also archived items should be considered.
     * @return The <code>ResourceBean</code> with the matching GUID id or null if there is no such resource.
     */
    ResourceBean getResourceForGUID(String guid, boolean includeArchived) {

        if (data != null) {
            
            // If we know exact GUID - return the first ResourceBean matching it.
            if (guid != null) {
                for (ResourceBean b : data) {
                    // The comparison ignores case. An archived match with includeArchived false
                    // is skipped and the search goes on.
                    if (guid.equalsIgnoreCase(b.uid)) {
                        if (b.archived) {
                            if (includeArchived) {
                                return b;
                            }
                        }
                        else {
                            return b;
                        }
                    }
                }
                
            }
            // If we don't know any GUID, try to find a resource that matches the MAC address GUID up to its last segment
            else {
                String macUid = RegistrationRequest.createUniqueMacAddressGUID(0);
                String macPrefix = null;
                if (macUid != null) {
                    // The prefix drops the last segment, the one that createUniqueMacAddressGUID
                    // overwrites with its index, so a GUID made with any index matches.
                    macPrefix = macUid.substring(0, macUid.lastIndexOf('-'));
                }

                if (macPrefix != null) {
                    for (ResourceBean b : data) {
                        // A resource with a null uid would throw here.
                        if (b.uid.startsWith(macPrefix)) {
                            if (b.archived) {
                                if (includeArchived) {
                                    return b;
                                }
                            }
                            else {
                                return b;
                            }
                        }
                    }
                }
            }
        }
        
        return null;
    }
}
