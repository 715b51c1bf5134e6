/*
 * Maps module config: payload key "MapsModule", single version "1.0", root view name "MapsRootVC",
 * tab title "Maps".
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class MapsModule extends ModuleBase {
  
  public static String  moduleName = "MapsModule",
      rootVcName = "MapsRootVC",
      tabTitle = "Maps";
  public static String versions[] = new String[] {"1.0"};
  
  public MapsModule(final Payload payload) {
    // A null payload stays null, so the module ends up with no resources.
    super((payload == null) ? null : PlistDict.cast(payload));
  }
  
  @Override
  protected String[] getVersions() {
    return MapsModule.versions;
  }
  
  @Override
  protected String getModuleName() {
    return MapsModule.moduleName;
  }
  
}
