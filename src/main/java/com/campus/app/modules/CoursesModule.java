/*
 * Courses module config with two versions; ModuleBase tries "2.0" before "1.0" under the
 * "CoursesModule" payload section and keeps the first one found.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class CoursesModule extends ModuleBase {
  
  public static String  moduleName = "CoursesModule",
                        rootVcName = "CoursesRootVC",
                        tabTitle = "Courses";
  /**
   * Order matters: the last entry is preferred when several versions exist.
   */
  public static String versions[] = new String[] {"1.0", "2.0" };
  
  public CoursesModule(final Payload payload) {
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    return CoursesModule.versions;
  }

  @Override
  protected String getModuleName() {
    return CoursesModule.moduleName;
  }

}
