/*
 * Login module config with no versions listed; its resource is the whole "LoginModule" payload
 * section when that section has no "versions" entry.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class LoginModule extends ModuleBase {
  
  public static String  moduleName = "LoginModule",
                        rootVcName = "LoginRootVC",
                        tabTitle = "Login";
  /**
   * With a "versions" entry present, the empty list matches nothing and getResource returns null.
   */
  public static String versions[] = new String[] {};
  
  public LoginModule(final Payload payload) {
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    return LoginModule.versions;
  }

  @Override
  protected String getModuleName() {
    return LoginModule.moduleName;
  }

}
