/*
 * Settings module config: its key "SettingsModule" and version "1.0" drive ModuleBase's one-time
 * section lookup and lazy version choice.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class SettingsModule extends ModuleBase {
  
  public static String  moduleName = "SettingsModule",
                        rootVcName = "SettingsRootVC",
                        tabTitle = "Settings";
  public static String versions[] = new String[] {"1.0"};
  
  public SettingsModule(final Payload payload) {
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    // One entry, so the "versions" map is checked only for "1.0".
    return SettingsModule.versions;
  }

  @Override
  protected String getModuleName() {
    return SettingsModule.moduleName;
  }

}
