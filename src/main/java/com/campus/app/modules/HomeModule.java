/*
 * Home module config: ModuleBase selects the "HomeModule" payload section and, if it has a
 * "versions" map, its "1.0" entry.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class HomeModule extends ModuleBase {
  
  public static String  moduleName = "HomeModule",
                        rootVcName = "HomeRootVC",
                        tabTitle = "Home";
  public static String versions[] = new String[] {"1.0"};
  
  public HomeModule(final Payload payload) {
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    // ModuleBase reads this at resolution time, not at construction.
    return HomeModule.versions;
  }

  @Override
  protected String getModuleName() {
    return HomeModule.moduleName;
  }

}
