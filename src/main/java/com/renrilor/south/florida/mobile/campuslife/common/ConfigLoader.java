/*
 * Reads the bundled raw sdk JSON resource and fills two shared static lists from it: home-module
 * objects in PushNotificationStateStore and native-module entries in ModuleConfig. loadFromRaw
 * reads the resource text and hands it to parseConfig. parseConfig clears both lists and sends
 * each top-level key to addModules or addNativeModule. Each list stops growing at MAX_ITEMS. Every
 * method catches and prints its own exceptions, so a failure stops the work without reaching the
 * caller.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

import android.content.Context;

import com.campus.app.modules.NativeModuleConfig;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public class ConfigLoader {

	/**
	 * Cap shared by both lists, and also the largest position accepted from a NativeModule key.
	 */
	private static int MAX_ITEMS = 30;

	public static void loadFromRaw(Context context) {
		try {
			String rawString = String.valueOf(R.raw.sdk);
			int id = context.getApplicationContext().getResources().getIdentifier(rawString, "raw", context.getApplicationContext().getPackageName());
			if(id > 0) {
				InputStream inputStream = context.getApplicationContext().getResources().openRawResource(R.raw.sdk);
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				inputStream.close();
				String config = new String(buffer, "UTF-8");
				
				if(!CommonUtils.isBlank(config)) {
					parseConfig(config);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void addModules(JsonArray homeModule) {
		try {
			for(JsonElement module : homeModule) {
				JsonObject obj = module.getAsJsonObject();
				
				PushNotificationStateStore.googleItemList.add(obj);
				if(PushNotificationStateStore.googleItemList.size() >= MAX_ITEMS) {
					break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void addNativeModule(JsonElement module, String name) {
		try {
			// Drops the 12-character "NativeModule" prefix, so a key such as "NativeModule5" gives
			// position 5. A non-numeric suffix makes parseInt throw, and the entry is skipped.
			String position = name.substring(12);
			if(!CommonUtils.isBlank(position)) {
				int pos = Integer.parseInt(position);
				
				if(pos <= MAX_ITEMS) {
					if(ModuleConfig.frameEntries.size() >= MAX_ITEMS) return;
					
					NativeModuleConfig config = new NativeModuleConfig(null, pos);
					
					JsonObject obj = module.getAsJsonObject();
					
					// Expects the nesting versions, then 1.0, then android. A missing level yields
					// null, the next call throws, and this module is skipped.
					obj = obj.getAsJsonObject("versions");
					obj = obj.getAsJsonObject("1.0");
					obj = obj.getAsJsonObject("android");
					
					config.setLabel(obj.get("package").getAsString());
					config.setPushUrl(obj.get("class").getAsString());
					
					ModuleConfig.frameEntries.add(config);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void parseConfig(String xml) {
		try {
			JsonParser parser = new JsonParser();
			JsonElement config = parser.parse(xml);
			
			if(config != null && config.isJsonObject()) {
				JsonObject obj = (JsonObject) config;
				
				Set<Map.Entry<String, JsonElement>> entries = obj.entrySet();
				
				if(entries != null) {
					// Both lists are cleared only once the text parses as a JSON object, so a
					// failed parse keeps their earlier contents.
					PushNotificationStateStore.googleItemList.clear();
					ModuleConfig.frameEntries.clear();
					
					for(Map.Entry<String, JsonElement> entry : entries) {
						if(entry.getKey().equals("HomeModule")) {
							 addModules(entry.getValue().getAsJsonArray());
						} else if(entry.getKey().startsWith("NativeModule")) {
							addNativeModule(entry.getValue(), entry.getKey());
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
