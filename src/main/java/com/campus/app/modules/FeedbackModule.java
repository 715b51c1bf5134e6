/*
 * Feedback module config: its payload key is "Feedback", not the class name, and its one version
 * is "1.0".
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class FeedbackModule extends ModuleBase {
  
  public static String  moduleName = "Feedback",
                        rootVcName = "FeedbackRootVC",
                        tabTitle = "Feedback";
  public static String versions[] = new String[] {"1.0"};

  public FeedbackModule(final Payload payload) {
    super((payload == null) ? null : PlistDict.cast(payload));
  }

  @Override
  protected String[] getVersions() {
    return FeedbackModule.versions;
  }

  @Override
  protected String getModuleName() {
    // Returns "Feedback", so ModuleBase looks up that key rather than "FeedbackModule".
    return FeedbackModule.moduleName;
  }

}
