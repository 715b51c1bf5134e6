/*
 * Opens a mail app for a mailto URI and checks whether text is a well-formed mailto address.
 * sendEmail builds an ACTION_SENDTO intent, starts it through the sidebar activity when one is set
 * and otherwise through the given activity, and shows a toast when no app can take it.
 */
package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

/**
 * Simple helper for sending emails
 */
public class EmailIntentHelper {

    private FragmentActivity activity;

    public EmailIntentHelper(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Reads the shared sideBarActivity on each call, so whichever activity is set at that moment
     * is used.
     */
    private Activity resolveActivity() {
        return PushNotificationStateStore.sideBarActivity == null ?
                this.activity : PushNotificationStateStore.sideBarActivity;
    }

    public void sendEmail(final String mailto) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // Required because the intent is started from the application context, which is not an
        // activity.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setData(Uri.parse(mailto));
        try {
            if (Util.canHandleIntent(resolveActivity(), emailIntent)) {
                resolveActivity().getApplicationContext().startActivity(emailIntent);
            } else {
                //handle error
                String noAppMsg = activity.getString(R.string.no_app_found_msg);
                if(noAppMsg.length() > 0){
                    // Drops the last character and appends ": ", e.g. "abc." becomes "abc: "; the
                    // length check keeps substring from getting -1.
                    noAppMsg = noAppMsg.substring(0, noAppMsg.length() -1);
                    noAppMsg += ": ";
                    Toast.makeText(activity, noAppMsg, Toast.LENGTH_LONG).show();
                }
            }
        } catch (ActivityNotFoundException anfe) {
            //handle error
            Toast.makeText(activity, "We are sorry, but we can't find any suitable app for send an email", Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isMailto(final String text) {
        return isValidMailto(text);
    }

    public boolean isValidMailto(final String text) {
        if (text.startsWith("mailto:")) {
            String[] parts = text.split(":");
            String emailAddress = parts.length > 1 ? parts[1] : null;
            return !TextUtils.isEmpty(emailAddress) && Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
        }
        return false;
    }

}
