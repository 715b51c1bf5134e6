/*
 * Bursar module config for ModuleBase: payload key "BursarModule", sole version "1.0", plus a root
 * view name "BursarRootVC" and a tab title.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class BursarModule extends ModuleBase {
  
  public static String  moduleName = "BursarModule",
                        rootVcName = "BursarRootVC",
                        tabTitle = "Bursar";
  public static String versions[] = new String[] {"1.0"};
  
  public BursarModule(final Payload payload) {
    // Null payloads skip the cast; any other payload is cast to PlistDict.
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    return BursarModule.versions;
  }

  @Override
  protected String getModuleName() {
    return BursarModule.moduleName;
  }

}
