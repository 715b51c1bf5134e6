/*
 * Dining hall module config: ModuleBase takes the "DiningHallModule" payload section, and its
 * "1.0" version subsection when a "versions" entry exists.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class DiningHallModule extends ModuleBase {
  
  public static String  moduleName = "DiningHallModule",
                        rootVcName = "DiningHallRootVC",
                        tabTitle = "Dining Hall";
  public static String versions[] = new String[] {"1.0"};

  public DiningHallModule(final Payload payload) {
    // A null payload yields no section, so getResource and getRootResource both return null.
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    return DiningHallModule.versions;
  }

  @Override
  protected String getModuleName() {
    return DiningHallModule.moduleName;
  }

}
