/*
 * Stylesheet config with no versions listed, keyed by "Stylesheet"; ModuleBase returns that whole
 * section unless it holds a "versions" entry.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class StylesheetModule extends ModuleBase {
  
  public static String  moduleName = "Stylesheet",
      rootVcName = "StylesheetRootVC",
      tabTitle = "Stylesheet";
  /**
   * Empty list: a present "versions" entry makes getResource return null.
   */
  public static String versions[] = new String[] {};
  
  public StylesheetModule(final Payload payload) {
    super((payload == null) ? null : PlistDict.cast(payload));
  }
  
  @Override
  protected String[] getVersions() {
    return StylesheetModule.versions;
  }
  
  @Override
  protected String getModuleName() {
    return StylesheetModule.moduleName;
  }
  
}
