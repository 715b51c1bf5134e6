/*
 * News module config giving ModuleBase the key "NewsModule" and version "1.0" for selecting its
 * payload resource.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class NewsModule extends ModuleBase {
  
  public static String  moduleName = "NewsModule",
      rootVcName = "NewsRootVC",
      tabTitle = "News";
  public static String versions[] = new String[] {"1.0"};

  public NewsModule(final Payload payload) {
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    // Single entry, so only "1.0" is tried under "versions".
    return NewsModule.versions;
  }

  @Override
  protected String getModuleName() {
    return NewsModule.moduleName;
  }
  
}
