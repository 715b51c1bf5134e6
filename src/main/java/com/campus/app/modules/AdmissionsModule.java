/*
 * Admissions module config: its section of the payload sits under the key "AdmissionsModule", with
 * one resource version, "1.0", that ModuleBase looks for.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class AdmissionsModule extends ModuleBase {
  
  public static String  moduleName = "AdmissionsModule",
                        rootVcName = "AdmissionsRootVC",
                        tabTitle = "Admissions";
  public static String versions[] = new String[] {"1.0"};

  public AdmissionsModule(final Payload payload) {
    // A null payload leaves no root resource, so getResource returns null.
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    return AdmissionsModule.versions;
  }

  @Override
  protected String getModuleName() {
    return AdmissionsModule.moduleName;
  }

}
