/*
 * Image gallery module config: payload key "ImagesGalleryModule", version "1.0", tab title
 * "Images"; ModuleBase does the lookup and caching.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class ImagesGalleryModule extends ModuleBase {
  
  public static String  moduleName = "ImagesGalleryModule",
                        rootVcName = "ImagesGalleryRootVC",
                        tabTitle = "Images";
  public static String versions[] = new String[] {"1.0"};
  
  public ImagesGalleryModule(final Payload payload) {
    // With a null payload the superclass stores null and no lookup is attempted.
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    return ImagesGalleryModule.versions;
  }

  @Override
  protected String getModuleName() {
    return ImagesGalleryModule.moduleName;
  }

}
