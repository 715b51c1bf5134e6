/*
 * Config for a numbered RSS feed module that resolves its payload resource the same way ModuleBase
 * does, without extending it. The constructor stores the section keyed "RSSFeedModule" plus the
 * selected version, for example "RSSFeedModule3" for 3; getResource then picks and caches a
 * version subsection.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class RssFeedModuleConfig {

  public static String moduleName = "RSSFeedModule";
  public static String rootVcName = "RSSFeedRootVC";
  public static String tabTitle = "RSSFeed";
  public static String versions[] = new String[] {"1.0"};
  
  private int version = 1;
  private PlistDict rootResource, resource;
  
  public RssFeedModuleConfig(final Payload payload, final int selectedVersion) {
    
    // Must precede the lookup, since getModuleName appends this version to the key.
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
        
        // Walks the version list from the end; with only "1.0" listed, that is the one key tried.
        for (int i = versions.length - 1; i >= 0; --i) {
          
          returnValue = versionedResources.getDict(versions[i]);
          
          if (returnValue != null)
            return returnValue;
          
        } // END for: version match discovery
        
      } else {
        // No "versions" map: the whole section is the resource.
        returnValue = this.rootResource;
      }
      
    } // END non-null rootResource
    
    return returnValue;
    
  } // END findVersionedResource()
  
  public String[] getVersions() {
    return RssFeedModuleConfig.versions;
  }

  public String getModuleName() {
    return moduleName + this.version;
  }

  public int getVersion() {
    return this.version;
  }
  
  public PlistDict getResource() {
    
    // A null result is not cached, so later calls retry the lookup.
    if (resource == null) {
      resource = findVersionedResource();
    }
    
    return resource;
    
  } // END getResource()
  
}
