/*
 * Builds a tracking request carrying the user id, tracking id, profile and page views, which the
 * constructor appends once to the envelope.
 */
package com.campus.app.request;

import com.campus.app.AppConfig;
import org.json.JSONArray;
import org.json.JSONObject;
import java.util.Hashtable;

public class PageViewRequest extends ApiRequest {

	public PageViewRequest(String serviceLocation, StringBuffer pageViews,
			Hashtable profile, String trackingId) {
		super(serviceLocation);
		sendPageView(pageViews, profile, trackingId);
	}

	private void sendPageView(StringBuffer pageViews, Hashtable profile, String trackingId) {
		JSONObject req = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			// A missing profile or UserId is sent as an empty string. pageViews must hold JSON
			// array text; any parse error is printed and nothing is sent.
			String userId = profile == null ? null : (String)profile.get("UserId");
			data.put("UserId", userId == null ? "" : userId);
			data.put("TrackingId", trackingId);
			if (profile != null) data.put("Profile", new JSONObject(profile));
			if (pageViews != null) data.put("PageViews", new JSONArray(pageViews.toString()));
			// The data object is stored as an escaped string, not as a nested object.
			req.put(AppConfig.dataKey, escapeDateJson(data.toString()));
			req.put(AppConfig.typeKey, "TrackingData");
			send(req);
		}catch (Throwable ex) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
		}
	}
}
