/*
 * Sports news module config: payload key "SportsNewsModule", version "1.0"; its root view name
 * "SportsRootVC" and its tab title drop the word News.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class SportsNewsModule extends ModuleBase {
  
  public static String  moduleName = "SportsNewsModule",
                        rootVcName = "SportsRootVC",
                        tabTitle = "Sports";
  public static String versions[] = new String[] {"1.0"};

  public SportsNewsModule(final Payload payload) {
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    return SportsNewsModule.versions;
  }

  @Override
  protected String getModuleName() {
    // This value, not tabTitle, selects the payload section.
    return SportsNewsModule.moduleName;
  }

}
