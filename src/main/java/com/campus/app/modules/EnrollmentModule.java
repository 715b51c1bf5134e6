/*
 * Enrollment module config: the payload section "EnrollmentModule" is read once at construction,
 * and version "1.0" is resolved later by getResource.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class EnrollmentModule extends ModuleBase {
  
  public static String  moduleName = "EnrollmentModule",
                        rootVcName = "EnrollmentRootVC",
                        tabTitle = "Enrollment";
  public static String versions[] = new String[] {"1.0"};

  public EnrollmentModule(final Payload payload) {
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    return EnrollmentModule.versions;
  }

  @Override
  protected String getModuleName() {
    // Serves as the payload key read in ModuleBase's constructor.
    return EnrollmentModule.moduleName;
  }

}
