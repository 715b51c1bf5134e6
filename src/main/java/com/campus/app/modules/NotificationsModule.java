/*
 * Notifications module config keyed "NotificationsModule", version "1.0", with a static lookup of
 * the push registration URL. That lookup reads "pushregisterurl" from the resource of
 * ModuleConfig.themeSettings, not from this module's payload, and returns null when a step is
 * missing or blank.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;

public class NotificationsModule extends ModuleBase {
  
  public static String  moduleName = "NotificationsModule",
                        rootVcName = "NotificationsRootVC",
                        tabTitle = "Notifications";
  public static String versions[] = new String[] {"1.0"};
  
  public NotificationsModule(final Payload payload) {
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  /**
   * Static and public, so it is separate from ModuleBase's private method of the same name.
   */
  public static String findVersionedResource() {
    
    String returnValue = null;
    
    if (ModuleConfig.themeSettings != null) {
      
      final PlistDict rootResource = ModuleConfig.themeSettings.getResource();
      
      if (rootResource != null) {
        
        returnValue = rootResource.getString("pushregisterurl");
        
        // Blank values become null so callers test only for null.
        if (CommonUtils.isBlank(returnValue)) {
          returnValue = null;
        }
        
      } // END if: non-null resource

    } // END non-null module
    
    return returnValue;
    
  } // END findVersionedResource()
  
  

  @Override
  protected String[] getVersions() {
    return NotificationsModule.versions;
  }

  @Override
  protected String getModuleName() {
    return NotificationsModule.moduleName;
  }

}
