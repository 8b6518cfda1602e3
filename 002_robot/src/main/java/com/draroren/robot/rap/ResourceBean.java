/*
 * Holds one Resource record as exchanged with the server in JSON, and builds its metadata text.
 * createMetaData reads Java and OS system properties, puts placeholder text in place of any that
 * are missing or empty, and stores them together with the product names from Tools as a JSON
 * object string in metadata. robotName and robotVersion must be set before that call to be
 * included; otherwise empty strings are stored. isOS64Bit supplies the OS architecture entry.
 */
package com.draroren.robot.rap;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/** A class representing the Resource table of RAP DB model.
 */
class ResourceBean {
    
    /**
     * Numeric server id; ResourceUpdateRequest builds its update URL from it, so it must be set
     * before such an update.
     */
    Integer id;
    
    String name;
    
    /**
     * Resource GUID, matched ignoring case by ResourceResponseBean.getResourceForGUID.
     */
    String uid;
    
    // Foreign key to ProviderBean
    Integer providerId;
    
    String location;
    
    String providerName;
    
    String url;
    
    String metadata;
    
    String lastKnownStatus;
    
    String uiColour;
    
    String version;
    
    /**
     * Archived resources are skipped by getResourceForGUID unless archived ones are requested.
     */
    boolean archived;
    
    /** The version of Robot to be added to the metadata. */
    transient String robotVersion = null;
    
    /** The name of Robot Module added to the metadata. */
    transient String robotName = null;
    
    /** Creates the resource metadata describing the OS, Java and product as a JSON map.
     */
    void createMetaData() {
        
        String javaName = System.getProperty("java.runtime.name");
        if (javaName == null || javaName.length()==0) {
            javaName = "Unknown Java";
        }

        String javaVersion = System.getProperty("java.version");
        if (javaVersion == null || javaVersion.length()==0) {
            javaVersion = "unknown";
        }

        String javaVendor = System.getProperty("java.vendor");
        if (javaVendor == null || javaVendor.length()==0) {
            javaVendor = "unknown vendor";
        }

        // A value of "64" becomes "64-bit"; when the property is absent or empty, the raw os.arch
        // value, such as "amd64", is used instead.
        String jarch = System.getProperty("sun.arch.data.model");
        if (jarch != null && !jarch.isEmpty()) {
            jarch += "-bit";
        }
        else {
            jarch = System.getProperty("os.arch");
        }

        String javaDescription = Tools.getInstance().getString("agent.javaVersionAndVendor", javaName, javaVersion, javaVendor, jarch);

        String osName = System.getProperty("os.name");
        if (osName == null || osName.length()==0) {
            osName = "Unknown system";
        }

        String osVersion = System.getProperty ("os.version");
        if (osVersion == null || osVersion.length()==0) {
            osVersion = "unknown";
        }

        String osArch = isOS64Bit() ? "64-bit" : "32-bit";
        if (osArch == null || osArch.length()==0) {
            osArch = "unknown architecture";
        }

        String os = MessageFormat.format("{0} version {1} ({2})", osName, osVersion, osArch);
        
        // Construct metadata
        Map m = new HashMap();
        m.put("os"           , os);
        m.put("osName"       , osName);
        m.put("osVersion"    , osVersion);
        m.put("osArch"       , osArch);
        m.put("java"         , javaDescription);
        m.put("product"      , Tools.getInstance().getProperty("agentName"));
        m.put("productShort" , Tools.getInstance().getProperty("agentNameShort"));
        m.put("robotName"    , robotName == null ? "" : robotName);
        m.put("robotVersion" , robotVersion == null ? "" : robotVersion);
        m.put("version"      , "3.1.3-20230224.1");
        
        // The map is kept as a string, so it is sent as one string value when the bean itself is
        // serialized.
        metadata = AbstractRequest.GSON.toJson(m);
        
    }
    
     /** Returns true if this OS is 64-bit. */
    static boolean isOS64Bit() {
        
       boolean os64bit = System.getProperty ("os.arch").contains("64");
       // A 32-bit JVM on 64-bit Windows can report an os.arch without "64", so the existence of
       // the x86 program folder serves as a second check; a SecurityException leaves the result
       // false.
       if (!os64bit && System.getProperty ("os.name").contains ("Windows")) {
           try {
                os64bit = new File ("C:\\Program Files (x86)").exists ();
           }
           catch (SecurityException e) {}
       }
       return os64bit;
        
    }
    
}
