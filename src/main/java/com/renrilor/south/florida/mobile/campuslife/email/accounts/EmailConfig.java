/*
 * Reads the stored app configuration, parses it with PlistParser and keeps only its "EmailModule"
 * object. isConfigured reports whether that object was found. getSources and getUrl both return
 * null when it was not, so callers check isConfigured before reading the enabled sources or the
 * service url.
 */
package com.renrilor.south.florida.mobile.campuslife.email.accounts;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.common.util.PlistParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailConfig {
    private JSONObject config;

    public EmailConfig() {
        // Extract the email configurations from the JSON.
        String configJson = PushNotificationStateStore.getStoredValueSafely("com.dub.app.config");
        JSONObject jsonObject = PlistParser.parseJson(configJson);
        // optJSONObject gives null when the key is missing or is not an object, and isConfigured
        // tests exactly that null.
        config = jsonObject.optJSONObject("EmailModule");
    }

    public boolean isConfigured() {
        if (config != null) {
            return true;
        }
        return false;
    }

    public List<EmailSourceConfig> getSources() {
        EmailSourceConfig emailSourceConfig;
        JSONObject config = null;
        // A null return means there is no module config, while an empty list means the module is
        // configured but has no enabled sources.
        if (!isConfigured()) {
            return null;
        }

        List<EmailSourceConfig> sourceConfigs = new ArrayList<>();
        JSONArray sourcesJson = this.config.optJSONArray("sources");
        if (sourcesJson != null) {
            for (int i = 0; i < sourcesJson.length(); i++) {
                // Array entries that are not JSON objects are skipped, and disabled sources are
                // dropped once they are wrapped.
                config = sourcesJson.optJSONObject(i);
                if (config != null) {
                    emailSourceConfig = new EmailSourceConfig(config);
                    if (emailSourceConfig.isEnabled()) {
                        sourceConfigs.add(emailSourceConfig);
                    }
                }
            }
        }

        return sourceConfigs;
    }

    public String getUrl() {
        if (!isConfigured()) {
            return null;
        }
        return config.optString("url");
    }
}
