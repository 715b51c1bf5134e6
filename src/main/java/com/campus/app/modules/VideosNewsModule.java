/*
 * Videos news module config: ModuleBase reads payload key "VideosNewsModule" and version "1.0";
 * the root view and tab names use the shorter "Videos".
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class VideosNewsModule extends ModuleBase {
  
  public static String  moduleName = "VideosNewsModule",
                        rootVcName = "VideosRootVC",
                        tabTitle = "Videos";
  public static String versions[] = new String[] {"1.0"};

  public VideosNewsModule(final Payload payload) {
    // A null payload is passed on as null rather than cast.
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    return VideosNewsModule.versions;
  }

  @Override
  protected String getModuleName() {
    return VideosNewsModule.moduleName;
  }

}
