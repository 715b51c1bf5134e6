/*
 * Info module config: ModuleBase reads the "InfoModule" payload section and resolves version "1.0"
 * from it on the first getResource call.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class InfoModule extends ModuleBase {
  
  public static String  moduleName = "InfoModule",
                        rootVcName = "InfoRootVC",
                        tabTitle = "Info";
  public static String versions[] = new String[] {"1.0"};
  
  public InfoModule(final Payload payload) {
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    return InfoModule.versions;
  }

  @Override
  protected String getModuleName() {
    // Key used by ModuleBase's constructor to pick this module's section.
    return InfoModule.moduleName;
  }

}
