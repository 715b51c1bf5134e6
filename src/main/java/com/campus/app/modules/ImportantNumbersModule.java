/*
 * Important-numbers module config giving ModuleBase the payload key "ImportantNumbersModule" and
 * version "1.0"; the tab title is the short form "Important #'s".
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class ImportantNumbersModule extends ModuleBase {
  
  public static String  moduleName = "ImportantNumbersModule",
                        rootVcName = "ImportantNumbersRootVC",
                        tabTitle = "Important #'s";
  public static String versions[] = new String[] {"1.0"};
  
  public ImportantNumbersModule(final Payload payload) {
    // Only a non-null payload is cast; null passes straight through to ModuleBase.
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    return ImportantNumbersModule.versions;
  }

  @Override
  protected String getModuleName() {
    return ImportantNumbersModule.moduleName;
  }

}
