/*
 * Events module config supplying ModuleBase with the key "EventsModule" and the single version
 * "1.0" for resource selection; its tab title is "Events".
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class EventsModule extends ModuleBase {
  
  public static String  moduleName = "EventsModule",
                        rootVcName = "EventsRootVC",
                        tabTitle = "Events";
  public static String versions[] = new String[] {"1.0"};

  public EventsModule(final Payload payload) {
    // PlistDict.cast runs only for a non-null payload.
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    return EventsModule.versions;
  }

  @Override
  protected String getModuleName() {
    return EventsModule.moduleName;
  }

}
