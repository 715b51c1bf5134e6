/*
 * Config for a numbered native module: the payload key is "NativeModule" plus the selected
 * version, so version 2 reads the "NativeModule2" section. It also holds a label and a push URL
 * set by callers.
 */
package com.campus.app.modules;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

public class NativeModuleConfig {

  public static String moduleName = "NativeModule";
  public static String rootVcName = "NativeRootVC";
  public static String tabTitle = "Native";
  public static String versions[] = new String[] {"1.0"};
  
  private int version = 1;
  private PlistDict resource;
  private String label, pushUrl;
  
  public NativeModuleConfig(final Payload payload, final int selectedVersion) {
    
    // Assigned before the lookup, since getModuleName builds the key from it.
    this.version = selectedVersion;
    
    resource = (payload == null) ? null : PlistDict.cast(payload).getDict(getModuleName());
    
  }

  public String getModuleName() {
    return moduleName + this.version;
  }
  
  public void setLabel(final String moduleLabel) {
    label = moduleLabel;
  }
  
  public String getLabel() {
    return this.label;
  }
  
  public void setPushUrl(final String moduleUrl) {
    pushUrl = moduleUrl;
  }
  
  public String getPushUrl() {
    return pushUrl;
  }
  
  public int getVersion() {
    return version;
  }
  
}
