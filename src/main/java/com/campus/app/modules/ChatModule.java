/*
 * Chat module config: ModuleBase reads the "ChatModule" section of the payload and looks for
 * version "1.0" under its "versions" entry.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class ChatModule extends ModuleBase {
  
  public static String  moduleName = "ChatModule",
                        rootVcName = "ChatRootVC",
                        tabTitle = "Chat";
  public static String versions[] = new String[] {"1.0"};
  
  public ChatModule(final Payload payload) {
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    // Returns the shared static array, so a change to it affects every instance.
    return ChatModule.versions;
  }

  @Override
  protected String getModuleName() {
    return ChatModule.moduleName;
  }

}
