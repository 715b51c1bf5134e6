/*
 * Reads the raw "email" properties resource once into a static map. Provider-specific lookups then
 * prefix their keys with the lower-cased source type label and a dot. Static methods read keys
 * shared by every provider, and instance methods read the prefixed keys. For example, a GOOGLE
 * instance looks up "google.client.id", and with index 2 it looks up "2.google.client.id".
 */
package com.renrilor.south.florida.mobile.campuslife.email.accounts;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class EmailProperties {

    private EmailSourceConfig.SourceType type;
    /**
     * Shared by all instances and filled on first use; while it is still null, each getProperties
     * call tries to load it again.
     */
    private static Map<String, String> properties;

    private String prefix;

    public EmailProperties(EmailSourceConfig.SourceType type) {
        this.type = type;
        // The label comes from the SourceType constant, so "Exchange" gives the prefix
        // "exchange.".
        prefix = this.type.label.toLowerCase() + ".";
    }

    public static String getIndexedServiceUrl(int index) {
        return getProperties().get(index + ".service.url");
    }

    public static String getServiceUrl() {
        return getProperties().get("service.url");
    }

    public static Map<String, String> getProperties() {
        if (properties != null) {
            return properties;
        }

        loadProperties();
        return properties;
    }

    private static void loadProperties() {
        try {
            Context context = Main.getAppContext();
            Resources resources = context.getResources();
            // getIdentifier returns 0 when no such resource exists, hence the positive check.
            int resId = resources.getIdentifier("raw/email", null, context.getPackageName());
            if (resId > 0) {
                // Read the properties file
                InputStream rawResource = resources.openRawResource(resId);
                Properties p = new Properties();
                p.load(rawResource);
                // Property names are cast to String and copied with their values into a plain map,
                // so later lookups are simple map gets.
                Enumeration<?> e = p.propertyNames();
                // Store property keys & values in a map
                properties = new HashMap<>();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    properties.put(key, p.getProperty(key));
                }
            } else {
                Log.e("DubLabs", "EmailProperties.load: Error loading raw/email.properties");
            }
        } catch (Exception e) {
            // Any failure, including one from getting the context or reading the stream, is only
            // printed.
            ThrowableExtension.printStackTrace(e);
        }
    }

    public boolean isMicrosoft() {
        return (type == EmailSourceConfig.SourceType.MICROSOFT) ? true : false;
    }

    public String getIndexedClientId(int index) {
        return getProperties().get(index + "." + prefix + "client.id");
    }

    public Uri getAuthorizeUri() {
        return Uri.parse(getProperties().get(prefix + "authorize.uri"));
    }

    public String getClientId() {
        return getProperties().get(prefix + "client.id");
    }

    public Uri getRedirectUri() {
        return Uri.parse(getProperties().get(prefix + "redirect.uri"));
    }

    public String getScope() {
        return getProperties().get(prefix + "scope");
    }

    public EmailSourceConfig.SourceType getProviderType() {
        return type;
    }

}
