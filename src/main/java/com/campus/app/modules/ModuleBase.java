/*
 * Shared base for module configs: the constructor keeps the payload section named by
 * getModuleName, and getResource lazily picks the version subsection listed by getVersions and
 * caches it.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;

abstract class ModuleBase {

  private PlistDict rootResource, selectedResource;
  
  /**
   * Calls the abstract getModuleName before any subclass constructor runs; the shown subclasses
   * return static fields, which are already initialized by then.
   */
  protected ModuleBase(final PlistDict root) {
    rootResource = (root == null)
        ? null
        : root.getDict(getModuleName());
  }

  
  
  private PlistDict findVersionedResource() {
    
    PlistDict returnValue = null;
    
    if (rootResource != null) {
      
      final String[] versions = this.getVersions();
      final PlistDict versionedResources = this.rootResource.getDict("versions");
      
      if (versionedResources != null) {
        
        // Scans from the end of the list: with {"1.0","2.0"} it tries "2.0" first; an empty list
        // finds nothing and returns null.
        for (int i = versions.length - 1; i >= 0; --i) {
          
          returnValue = versionedResources.getDict(versions[i]);
          
          if (returnValue != null)
            return returnValue;
          
        } // END for: version match discovery
        
      } else {
        returnValue = this.rootResource;
      }
      
    } // END non-null rootResource
    
    return returnValue;
    
  } // END findVersionedResource()
  

  protected abstract String[] getVersions();
  
  protected abstract String getModuleName();

  public PlistDict getResource() {
    
    // Null is never cached, so a failed lookup reruns on the next call.
    if (selectedResource == null) {
      selectedResource = findVersionedResource();
    }
    
    return selectedResource;
    
  } // END getResource()
  
  public PlistDict getRootResource() {
    return this.rootResource;
  } // END getRootResource()
  
}
