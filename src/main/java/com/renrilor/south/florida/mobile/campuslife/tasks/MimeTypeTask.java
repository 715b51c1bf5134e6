package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Finds the MIME type of a link (asking the server for http/https links, else from the file
 * extension) and opens the link with an app that handles that type.
 */
public class MimeTypeTask extends AsyncTask<Object, Void, String> {

    private Context context;
    private Uri uri;

    public MimeTypeTask(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * The type implied by the URL's file name, or null.
     */
    public static String mimeTypeFor(String url) {
        if (url == null) {
            return null;
        }
        String path = Uri.parse(url).getPath();
        return path == null ? null : URLConnection.guessContentTypeFromName(path);
    }

    /**
     * The type registered for the URL's extension, or null.
     */
    public static String mimeTypeFromExtension(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.length() == 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    @Override
    protected String doInBackground(Object... params) {
        String url = uri.toString();
        String scheme = uri.getScheme();
        String type = null;
        // Only http and https links are asked. Other schemes rely on the name-based guesses below.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // HEAD fetches only the headers, so the type is learned without downloading the
                // body.
                connection.setRequestMethod("HEAD");
                // HttpURLConnection follows redirects only within the same protocol, not from http
                // to https.
                connection.setInstanceFollowRedirects(true);
                connection.connect();
                type = connection.getContentType();
            } catch (IOException e) {
                // A failed request falls back to the name-based guesses rather than failing the
                // task.
                type = null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        if (type == null) {
            // Fallbacks in order: the JDK's file-name table, then Android's extension map.
            type = mimeTypeFor(url);
        }
        if (type == null) {
            type = mimeTypeFromExtension(url);
        }
        // drop parameters such as "; charset=UTF-8"
        if (type != null && type.indexOf(';') > 0) {
            // e.g. "application/pdf; charset=UTF-8" becomes "application/pdf". A ';' at index 0 is
            // left as it is.
            type = type.substring(0, type.indexOf(';')).trim();
        }
        return type;
    }

    @Override
    protected void onPostExecute(String mimeType) {
        // A cancelled task, or one with no context, opens nothing.
        if (isCancelled() || context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // An html or unknown type is left off the intent, so the system picks an app from the link
        // alone.
        if (mimeType != null && !mimeType.contains("text/html")) {
            intent.setDataAndType(uri, mimeType);
        } else {
            intent.setData(uri);
        }
        // NEW_TASK lets this start an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app for the type: let the browser have the link
            Intent browse = new Intent(Intent.ACTION_VIEW, uri);
            browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(browse);
            } catch (ActivityNotFoundException ignored) {
                // nothing can open it
            }
        }
    }
}
