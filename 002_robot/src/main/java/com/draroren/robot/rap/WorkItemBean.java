package com.draroren.robot.rap;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/**
 * Emulates a work item stored in the repository.
 * 
 */
public class WorkItemBean {
  
  /**
   * Subtype strings are "_"-separated tokens, the first being the package id starting with "ep",
   * e.g. "ep12_win_inst".
   */
  static final String SUBTYPE_PACKAGE_PREFIX = "ep";
  static final String SUBTYPE_DELIMETER = "_";
  static final String SUBTYPE_ENCRYPTED = "enc";
  static final String SUBTYPE_ROBOT = "inst"; // Instance
  static final String SUBTYPE_JAVA = "java";
  static final String SUBTYPE_WINDOWS = "win";
  static final String SUBTYPE_MAC = "mac";
  static final String SUBTYPE_LINUX = "lin";
  
  Integer id;
  Integer providerId;
  String providerName;
  String name;
  Integer workitemTypeId;
  String workitemType;
  String workitemML;
  String metadata;
  String uid;
  Integer version;
  Integer previousVersionWorkitemId;
  String workitemPayloadId;
  String nativeUid;
  String diagram;
  AuditBean audit;
  boolean archived;
  private transient Map<String, Object> metadataInternal;
  private transient WorkItemMLBean model;
    
  enum TYPE implements Serializable {
      RAP, RAW, EXECUTABLE_PACKAGE;
  }
  
  /**
   * Parsed lazily once and cached; the raw JSON string is never parsed again, even if it changes.
   */
  Map<String, Object> getMetadata() throws IOException {
      if (metadataInternal == null && metadata != null) {
          metadataInternal = (Map<String, Object>)AbstractRequest.GSON.fromJson(metadata, Object.class);
      }
      return metadataInternal;
  }
  
  WorkItemMLBean getWorkitemML() throws IOException {
      if (workitemML != null) {
          if (model == null)
            model = AbstractRequest.GSON.fromJson(workitemML, WorkItemMLBean.class);
          return model;
      }
      return null;
  }
  
  TYPE getType() {
      return TYPE.RAP;
  }
  
  String getLabel() {
      return name;
  }
  
  boolean isLocal() {
      return false;
  }
  
  String getVersion() {
      return version == null ? null : String.valueOf(version);
  }
    
  boolean isPackage() {
      // Test if the subtype of the work item beans's model exists and
      // begins with SUBTYPE_PACKAGE_PREFIX.
      try {
          WorkItemMLBean model = getWorkitemML();
          return model != null && 
                  model.subtype != null &&
                  model.subtype.startsWith(SUBTYPE_PACKAGE_PREFIX);
      } catch (IOException e) {
          return false;
      }
  }

  private boolean hasSubtype (String flag) {
      try {
          WorkItemMLBean model = getWorkitemML();
          if (model != null && model.subtype != null) {
              // Split subtype to parts delimited by SUBTYPE_DELIMETER and test
              // each one
              String[] parts = model.subtype.split(SUBTYPE_DELIMETER);
              for (String part: parts) {
                  if (part.equals(flag))
                      return true;
              }
              return false;
          }
          return false;
      } catch (IOException e) {
          return false;
      }
  }
    
    /**
     * Retrieves the Package UID - if <code>this</code> bean is a package.
     * @return the package UID or <code>null</code> if <code>this</code> bean 
     * does not represent a package.
     */
    String getPackageUID() {
        try {
            WorkItemMLBean model = getWorkitemML();
            if (model != null && model.subtype != null) {
                // Split subtype to parts delimited by SUBTYPE_DELIMETER and check
                // if the first part starts with the reserved prefix.
                String[] parts = model.subtype.split(SUBTYPE_DELIMETER);
                // "ep" alone is not a package id; at least one character must follow the prefix.
                if (parts[0].startsWith(SUBTYPE_PACKAGE_PREFIX) && 
                    parts[0].length() > SUBTYPE_PACKAGE_PREFIX.length()) {
                    // Yes, return the whole first part
                    return parts[0];
                } 
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
     * @return <code>true</code> if the package contains Windows instance, 
     * <code>false</code> otherwise. It returns <code>null</code> if the 
     * information is not available.    
     */
    Boolean isWindowsSupported() {
        // hasSubtype() runs first because it fills the cached model that the null check reads.
        boolean hasWindows = hasSubtype(SUBTYPE_WINDOWS);
        return model == null || model.subtype == null ? 
                null : hasWindows;
    }

    /**
     * @return <code>true</code> if the package contains macOS instance, 
     * <code>false</code> otherwise. It returns <code>null</code> if the 
     * information is not available.    
     */
    Boolean isMacSupported() {
        boolean hasMac = hasSubtype(SUBTYPE_MAC);
        return model == null || model.subtype == null ? 
                null : hasMac;        
    }
    
    /**
     * @return <code>true</code> if the package contains Linux instance, 
     * <code>false</code> otherwise. It returns <code>null</code> if the 
     * information is not available.    
     */
    Boolean isLinuxSupported() {
        boolean hasLinux = hasSubtype(SUBTYPE_LINUX);
        return model == null || model.subtype == null ? 
                null : hasLinux;        
    }
    
    /**
     * A package flagged for no OS runs anywhere; otherwise it must be flagged for the OS it runs
     * on, and non-Windows, non-Mac systems count as Linux.
     */
    boolean isLocalOSSupported() {
        Boolean windows = isWindowsSupported();
        Boolean mac = isMacSupported();
        Boolean linux = isLinuxSupported();
        if ((windows == null || !windows) && 
            (mac == null || !mac) && 
            (linux == null || !linux)) {            
            // All are false or null so the package can be executed on any OS
            return true;
        }                   
        if (Tools.isWindows())
            return windows != null && windows;
        if (Tools.isMac())
            return mac != null && mac;
        return linux != null && linux;
    }
        
    boolean isEncrypted() {
        return hasSubtype(SUBTYPE_ENCRYPTED);
    }
 
    boolean hasJava() {
        return hasSubtype(SUBTYPE_JAVA);
    }
    
    boolean hasInstance() {
        return hasSubtype(SUBTYPE_ROBOT);
    } 
    
}
