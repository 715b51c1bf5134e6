/*
 * Dashboard module config: names payload key "DashboardModule" and version "1.0", which ModuleBase
 * uses to select and cache the module's resource.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class DashboardModule extends ModuleBase {
  
  public static String  moduleName = "DashboardModule",
                        rootVcName = "DashboardRootVC",
                        tabTitle = "Dashboard";
  public static String versions[] = new String[] {"1.0"};

  public DashboardModule(final Payload payload) {
    // Passing null up leaves getRootResource and getResource both returning null.
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    return DashboardModule.versions;
  }

  @Override
  protected String getModuleName() {
    return DashboardModule.moduleName;
  }

}
