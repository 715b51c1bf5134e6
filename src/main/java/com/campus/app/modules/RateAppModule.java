/*
 * Rate-app module config: ModuleBase reads the "RateAppModule" payload section and looks for
 * version "1.0" in it.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class RateAppModule extends ModuleBase {
  
  public static String  moduleName = "RateAppModule",
                        rootVcName = "RateAppRootVC",
                        tabTitle = "Rate App";
  public static String versions[] = new String[] {"1.0"};
  
  public RateAppModule(final Payload payload) {
    // A null payload leaves the root resource null and getResource returning null.
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    return RateAppModule.versions;
  }

  @Override
  protected String getModuleName() {
    return RateAppModule.moduleName;
  }

}
