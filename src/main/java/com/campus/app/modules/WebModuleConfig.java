/*
 * Config for a numbered web module, resolving its resource like ModuleBase without extending it.
 * The constructor keeps the payload section keyed "WebModule" plus the selected version, so
 * version 2 reads "WebModule2"; getResource then picks the "1.0" subsection if a "versions" map
 * exists and caches the result.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class WebModuleConfig {

  public static String moduleName = "WebModule";
  public static String rootVcName = "WebRootVC";
  public static String tabTitle = "Web";
  public static String versions[] = new String[] {"1.0"};
  
  private int version = 1;
  private PlistDict rootResource, resource;
  
  public WebModuleConfig(final Payload payload, final int selectedVersion) {
    
    // Set first: getModuleName reads it when building the key below.
    this.version = selectedVersion;
    
    rootResource = (payload == null)
        ? null
        : PlistDict.cast(payload).getDict(getModuleName());
        
  }
  
  private PlistDict findVersionedResource() {
    
    PlistDict returnValue = null;
    
    if (rootResource != null) {
      
      final String[] versions = this.getVersions();
      final PlistDict versionedResources = this.rootResource.getDict("versions");
      
      if (versionedResources != null) {
        
        // Later list entries win; the only entry here is "1.0".
        for (int i = versions.length - 1; i >= 0; --i) {
          
          returnValue = versionedResources.getDict(versions[i]);
          
          if (returnValue != null)
            return returnValue;
          
        } // END for: version match discovery
        
      } else {
        // Without a "versions" map the section itself is returned.
        returnValue = this.rootResource;
      }
      
    } // END non-null rootResource
    
    return returnValue;
    
  } // END findVersionedResource()
  
  public String[] getVersions() {
    return WebModuleConfig.versions;
  }

  public String getModuleName() {
    return moduleName + this.version;
  }

  public int getVersion() {
    return this.version;
  }
  
  public PlistDict getResource() {
    
    // Null results are not stored, so each call repeats the search until something is found.
    if (resource == null) {
      resource = findVersionedResource();
    }
    
    return resource;
    
  } // END getResource()
  
}
