/*
 * Directory module config listing versions "1.0" and "2.0"; under the "DirectoryModule" payload
 * section ModuleBase prefers "2.0" and falls back to "1.0".
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class DirectoryModule extends ModuleBase {
  
  public static String  moduleName = "DirectoryModule",
                        rootVcName = "DirectoryRootVC",
                        tabTitle = "Directory";
  /**
   * If neither version key exists under "versions", getResource returns null.
   */
  public static String versions[] = new String[] {"1.0", "2.0" };

  public DirectoryModule(final Payload payload) {
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    return DirectoryModule.versions;
  }

  @Override
  protected String getModuleName() {
    return DirectoryModule.moduleName;
  }

}
