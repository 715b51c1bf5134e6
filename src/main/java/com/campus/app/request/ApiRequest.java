/*
 * Builds one JSON request envelope. The constructor fills in the service location, the AppConfig
 * settings and an empty collection array; send adds payload objects to that array; serialize
 * returns the whole envelope as text. escapeDateJson is used by PageViewRequest for date strings.
 */
package com.campus.app.request;

import com.campus.app.AppConfig;
import com.campus.app.courses.dto.DtoCollection;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApiRequest implements Payload {

	public ApiRequest(String serviceLocation) {
		this.serviceLocation = serviceLocation;
		buildParams();
	}
	
	private String serviceLocation;
	
	private JSONObject params;
	
	/**
	 * The null check makes repeated calls keep the existing parameters; any JSON error is printed
	 * and keeps the parameters built so far.
	 */
	private void buildParams() {
		if (params != null) return;
		params = new JSONObject();
		try {
			params.put("ExternalAPIKey", AppConfig.apiKey);
			params.put("ServiceLocation", serviceLocation);
			params.put("ActionVerb", AppConfig.actionVerb);
			params.put("APIVersion", AppConfig.apiVersion);
			params.put("Source", AppConfig.source);
			params.put("Stage", AppConfig.stage);
			// We put the collection in to be populated later...
			params.put(DtoCollection.collectionName, new JSONArray());
		} catch (Throwable ex) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
		}
	}
	
	@Override
	public String serialize() {
		return params.toString();
	}
	
	/**
	 * JSONObject.append adds payload to the JSONArray already under the collection key, so
	 * repeated calls gather entries in order.
	 */
	void send(JSONObject payload) {
		try {
			params.append(DtoCollection.collectionName, payload);
		} catch (Throwable ex) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
		}
	}
	
	// Escapes the slashes of "/Date(...)/" values so they read as "\/Date(...)\/".
	static String escapeDateJson(String json) {
		if (json == null) return null;
		String tempString = json;
		String dateTarget = "\"/Date";
		StringBuffer buffer = new StringBuffer(tempString);
		int index = 0;
		int offsetIndex = tempString.indexOf(dateTarget, index);
		// offset counts the backslashes already inserted, so indices found in the unchanged source
		// string map correctly into the buffer. Example: {"d":"/Date(5)/"} becomes
		// {"d":"\/Date(5)\/"}.
		int offset = 0;
		while(offsetIndex > 0 && offsetIndex < (tempString.length()-3)) {
			buffer.insert((++offsetIndex + offset++), '\\');
			int localOffsetIndex = tempString.indexOf(")/\"", offsetIndex);
			if (localOffsetIndex > 0) {
				buffer.insert((++localOffsetIndex + offset++), '\\');	
			}
			offsetIndex = tempString.indexOf(dateTarget, localOffsetIndex > 0 ? localOffsetIndex : offsetIndex + 1);
		}
		return buffer.toString();
	}
}
