/*
 * Drives a two-stage in-app review prompt that is gated by values kept in PropertyStore. Callers
 * bump the launch count with incrementLaunchCount and ask shouldShowReviewPrompt whether the count
 * has reached a multiple of the stored duration while the show_rate flag is on. showReviewDialog
 * then asks whether the user likes the app. "Yes" leads to showRateDialog, which can open the
 * store page, stop future prompts, or reset the count and wait five more launches; "No" leads to
 * showFeedbackDialog, which can start a feedback email. The static fields dialogShowing and
 * currentDialog expose the first dialog's state to other code.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.Toast;

import com.campus.app.core.storage.PropertyStore;
import com.campus.app.analytics.Analytics;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.FeedActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

public class AppRater {

    /**
     * Set to true when showReviewDialog builds the first prompt, and back to false when any button
     * of that prompt is clicked; it is set even when the activity is finishing and the dialog is
     * never shown.
     */
    public static boolean dialogShowing;
    /**
     * Holds the analytics event name of the most recent choice in the rate or feedback dialog; it
     * is written just before each trackEvent call that sends it.
     */
    private static String lastAction = "";

    /**
     * Reads the stored launch_count, adds one and writes it back as a decimal string, so a stored
     * "4" becomes "5".
     */
    public static void incrementLaunchCount() {
        final int count = getLaunchCount()+1;
        PropertyStore.getInstance().setProperty("launch_count", count+"");
    }

    /**
     * Stores how many launches separate prompts; shouldShowReviewPrompt uses it as the modulus,
     * and the "remind me later" button writes 5 here.
     */
    public static void saveLaunchDuration(final int duration) {
        PropertyStore.getInstance().setProperty("launch_dur", duration+"");
    }

    /**
     * The first-stage dialog built by showReviewDialog; showRateDialog and showFeedbackDialog set
     * it back to null, so a non-null value means the love-the-app prompt was created and no
     * follow-up dialog has been opened since.
     */
    public static Dialog currentDialog;

    /**
     * Builds the Yes/No love-the-app prompt, whose message is ask_for_love_the_app with "{0}"
     * replaced by the app name, records it in currentDialog and shows it only while the activity
     * is not finishing.
     */
    public static void showReviewDialog(final Activity activity) {
        dialogShowing = true;

        currentDialog = DialogFactory.createTitledDialog(activity, "", activity.getString(R.string.yes),
                activity.getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialogShowing = false;

                        // Only the positive and negative buttons lead anywhere; in each branch the
                        // follow-up dialog is created and shown before this one is dismissed, and
                        // the answer is sent to Analytics.
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                showRateDialog(activity);
                                Analytics.getInstance().trackEvent(Analytics.LOVE_APP_YES);
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                showFeedbackDialog(activity);
                                Analytics.getInstance().trackEvent(Analytics.LOVE_APP_NO);
                                dialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                }, activity.getString(R.string.ask_for_love_the_app).trim().replace("{0}", activity.getString(R.string.app_name)));

        // With cancelling off, back presses and outside taps do not close the prompt, so the flow
        // ends only through one of the button branches above.
        currentDialog.setCancelable(false);//back button should work as normal unless this is set to false

        // The dialog is built either way, but it is shown, and clearMinHeight applied to it, only
        // while the activity is not finishing.
        if (!activity.isFinishing()) {
            currentDialog.show();
            DialogFactory.clearMinHeight(currentDialog);
        }
    }

    /**
     * Persists the flag as "true" or "false"; every choice in the rate and feedback dialogs except
     * "remind me later" writes false, which keeps shouldShowReviewPrompt from returning true
     * again.
     */
    public static void setShowRate(final boolean enable) {
        PropertyStore.getInstance().setProperty("show_rate", enable+"");
    }

    /**
     * Restarts the counter at "0", so the next prompt is due only once incrementLaunchCount has
     * brought the count up to the next multiple of the launch duration.
     */
    public static void resetLaunchCount() {
        PropertyStore.getInstance().setProperty("launch_count", "0");
    }

    /**
     * The string resource ENABLE_REVIEW_APP set to "NONE" in any case turns the prompt off.
     * Otherwise it is due when show_rate is true, the count is above zero and the count is an
     * exact multiple of the duration: with duration 5, counts 5, 10 and 15 qualify while 0 and 7
     * do not.
     */
    public static boolean shouldShowReviewPrompt(Activity activity) {
        final String enabledValue = activity.getString(R.string.ENABLE_REVIEW_APP);
        if (!CommonUtils.isBlank(enabledValue) && enabledValue.equalsIgnoreCase("NONE")) {
            return false;
        }
        return isShowRate() && getLaunchCount() > 0 && getLaunchCount() % getLaunchDuration() == 0;
    }

    public static boolean isShowRate() {
        return CommonUtil.parseBooleanOrFalse(PropertyStore.getInstance().getProperty("show_rate"));
    }
    private static int getLaunchCount() {
        return CommonUtil.parseIntOrZero(PropertyStore.getInstance().getProperty("launch_count"));
    }
    private static int getLaunchDuration() {
        return CommonUtil.parseIntOrZero(PropertyStore.getInstance().getProperty("launch_dur"));
    }
    /**
     * Shows the three-button rating dialog, titled rateapp_track followed by the app name. "Rate
     * now" clears show_rate and opens the store page, "No thanks" only clears show_rate, and
     * "Remind later" leaves the flag on but restarts the count.
     */
    private static void showRateDialog(final Activity activity) {
        currentDialog = null;
        Dialog dialog = DialogFactory.createThreeButtonDialog(activity, activity.getString(R.string.ask_for_rate_yes).trim().replace("{0}", activity.getString(R.string.app_name)),
                activity.getString(R.string.rate_now), activity.getString(R.string.no_thnks),
                activity.getString(R.string.remind_later),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                lastAction = "Rate-App Store Open";
                                Analytics.getInstance().trackEvent(lastAction);
                                // show_rate is cleared before the store page is opened, so the
                                // user is not asked again even when no market app can open the
                                // page.
                                setShowRate(false);
                                openMarketPage(activity);
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                lastAction = "Rate-No Thanks";
                                Analytics.getInstance().trackEvent(lastAction);
                                setShowRate(false);
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                lastAction = "Rate-Remind Me Later";
                                Analytics.getInstance().trackEvent(lastAction);
                                // With the count at 0 and the duration at 5,
                                // shouldShowReviewPrompt next returns true after five more calls
                                // to incrementLaunchCount.
                                resetLaunchCount();
                                saveLaunchDuration(5);
                                dialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                }, activity.getString(R.string.rateapp_track) + " " + activity.getString(R.string.app_name));

        dialog.setCancelable(false);//back button should work as normal unless this is set to false

        if (!activity.isFinishing()) {
            dialog.show();
            DialogFactory.clearMinHeight(dialog);

            // AlertDialog.getButton gives the buttons only after the dialog has been shown, so
            // this styling runs inside the show branch; each label may wrap onto several lines and
            // each button is made 6 ems wide.
            AlertDialog alertDialog = (AlertDialog)dialog;
            Button button = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            button.setSingleLine(false);
            button.setEms(6);

            Button btnRate = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnRate.setSingleLine(false);
            btnRate.setEms(6);

            Button btnNo = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            btnNo.setSingleLine(false);
            btnNo.setEms(6);
        }
    }

    /**
     * Asks a user who answered No whether to send feedback; both buttons clear show_rate, and only
     * "Give feedback" goes on to start the email.
     */
    private static void showFeedbackDialog(final Activity activity) {
        currentDialog = null;
        Dialog dialog = DialogFactory.createTitledDialog(activity,
                activity.getString(R.string.ask_for_rate_no).trim().replace("{0}", activity.getString(R.string.app_name)),
                activity.getString(R.string.give_feedback), activity.getString(R.string.no_thnks),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                lastAction = "Feedback";
                                Analytics.getInstance().trackEvent(lastAction);
                                setShowRate(false);
                                sendFeedbackEmail(activity);
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                lastAction = "Feedback-No Thanks";
                                Analytics.getInstance().trackEvent(lastAction);
                                setShowRate(false);
                                dialog.dismiss();
                                break;
                        }
                    }
                }, activity.getString(R.string.rate_app_send_mail_title));

        dialog.setCancelable(false);//back button should work as normal unless this is set to false

        if (!activity.isFinishing()) {
            dialog.show();
            DialogFactory.clearMinHeight(dialog);
        }
    }

    /**
     * Builds a mailto intent whose subject is the app name plus " Feedback" and whose body opens
     * with blank lines for the user's text, followed by a separator and the app name, app version
     * and Android release.
     */
    private static void sendFeedbackEmail(final Activity activity) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(
                "mailto:feedback@app.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name)+" Feedback");
        final String message = "\n\n\n\n_________________\n" +
                "App Name : "+activity.getString(R.string.app_name)+"\n"+
                "App Version : "+ CommonUtil.getAppVersionName(activity)+"\n"+
                "OS: Android " + android.os.Build.VERSION.RELEASE;
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                message);
        // For FeedActivity the chooser is started from the application context, which has no task
        // of its own, so both the email intent and the chooser carry FLAG_ACTIVITY_NEW_TASK; any
        // other activity starts the chooser itself.
        if (activity instanceof FeedActivity) {
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooser = Intent.createChooser(emailIntent, activity.getString(R.string.send_email));
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplicationContext().startActivity(chooser);
        } else {
            activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_email)));
        }
    }

    private static void openMarketPage(final Activity activity) {
        Uri uri = Uri.parse("market://details?id=" + activity.getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(goToMarket);
        } catch (Exception e) {
            Toast.makeText(activity, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }
}
