/*
 * Runs a "tell a friend" prompt that shares the app by email or SMS, gated like the review prompt
 * by a launch count, a launch duration and a show flag kept in PropertyStore under tell_to_friend
 * keys. showTellFriendDialog asks the user; Yes clears the flag and opens showContactMethodDialog,
 * whose buttons hand off to sendEmail or sendSms. Both channels use buildShareMessage, which
 * builds the text from the home-screen settings and string resources and caches it in
 * PushNotificationStateStore.cachedToken. The organization name in the prompts comes from the
 * settings' "organization" value cut at the first '~', or the app name when that value is blank.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;

import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.PlistDict;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

public class TellFriend {

    /**
     * Set to true when showTellFriendDialog builds the prompt, and back to false when any button
     * of it is clicked.
     */
    public static boolean shareDialogShowing;
    public static Dialog shareDialog;

    /**
     * Builds the store-link part of the share text. When appShareUrl is not a dictionary, its
     * plain string value is used as is; when it is a dictionary, the text is two newlines followed
     * by an "Android <url>" line and an "iPhone <url>" line for whichever keys are present, so
     * valueAndroid "A" alone gives "\n\nAndroid A\n".
     */
    public static String getShareText() {
        String shareUrlText = "\n\n";
        final PlistDict module = ModuleConfig.getHomeScreenSettings();

        if (module != null) {
            final PlistDict appShareUrl = module.getDict("appShareUrl");
            if (appShareUrl == null) {
                shareUrlText = module.getString("appShareUrl");
            } else {
                final String androidShareUrl = appShareUrl.getString("valueAndroid");
                String androidUrl = "Android "+androidShareUrl + "\n";
                // A missing URL drops its whole line, so the word "null" never appears in the
                // text.
                if (androidShareUrl == null) {
                    androidUrl = "";
                }
                String shareUrluText2 = androidUrl;
                final String iphoneShareUrl = appShareUrl.getString("valueiPhone");
                String iphoneUrl = "iPhone "+iphoneShareUrl + "\n";
                if (iphoneShareUrl == null) {
                    iphoneUrl = "";
                }
                shareUrluText2 += iphoneUrl;
                shareUrlText += shareUrluText2;

                if (CommonUtils.isBlank(shareUrlText)) {
                    shareUrlText = appShareUrl.getString("value");
                }
            }
        }
        if (CommonUtils.isBlank(shareUrlText)) {
            shareUrlText = " ";
        }
        return shareUrlText;
    }

    /**
     * Stores the number of launches between share prompts; shouldShowTellFriend uses it as the
     * modulus.
     */
    public static void saveLaunchDuration(final int duration) {
        PropertyStore.getInstance().setProperty("tell_to_friend_launch_dur", duration+"");
    }

    /**
     * Shows the first prompt. Both buttons clear show_tell_to_friend, so the prompt does not come
     * back whichever is chosen, and only Yes goes on to the email or SMS choice.
     */
    public static void showTellFriendDialog(final Activity activity) {
        final PlistDict settings = ModuleConfig.getHomeScreenSettings();
        String orgName2 = settings == null ? null : settings.getString("organization");
        if (CommonUtils.isBlank(orgName2)) {
            orgName2 = activity.getString(R.string.app_name);
        } else if (orgName2.indexOf('~') > -1) {
            orgName2  = orgName2.substring(0, orgName2.indexOf('~'));
        }

        final String orgName = orgName2;

        shareDialogShowing = true;
        shareDialog = DialogFactory.createTitledDialog(activity, "", activity.getString(R.string.yes),
                activity.getString(R.string.no_thnks),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        shareDialogShowing = false;

                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                setShowTellFriend(false);
                                showContactMethodDialog(activity);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                setShowTellFriend(false);
                                break;
                            // Any other button id returns without dismissing the dialog.
                            default:
                                return;
                        }
                        dialog.dismiss();
                    }
                }, activity.getString(R.string.ask_for_tell_to_friend_the_app).trim().replace("{0}", orgName));

        shareDialog.setCancelable(false);//back button should work as normal unless this is set to false
        if (!activity.isFinishing()) {
            shareDialog.show();
            DialogFactory.clearMinHeight(shareDialog);
        }
    }

    /**
     * Shares plain text through the system chooser, adding the subject extra only when it is not
     * blank.
     */
    private static void sendShareIntent(final Activity activity, String subject, String bodyText) {
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, bodyText);
        if (!CommonUtils.isBlank(subject)) {
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        activity.startActivity(Intent.createChooser(share, null));
    }

    public static void setShowTellFriend(final boolean enable) {
        PropertyStore.getInstance().setProperty("show_tell_to_friend", enable+"");
    }

    public static void incrementLaunchCount() {
        final int count = getLaunchCount()+1;
        PropertyStore.getInstance().setProperty("tell_to_friend_launch_count", count+"");
    }

    /**
     * Only the value "NONE", ignoring case, disables the feature, and a blank value leaves it
     * enabled; shouldShowTellFriend does not consult this, so callers check both.
     */
    public static boolean isTellFriendEnabled(final Activity activity) {
        final String enabledValue = activity.getString(R.string.ENABLE_TELL_A_FRIEND_APP);
        return CommonUtils.isBlank(enabledValue) || !enabledValue.equalsIgnoreCase("NONE");
    }

    public static int getLaunchCount() {
        return CommonUtil.parseIntOrZero(PropertyStore.getInstance().getProperty("tell_to_friend_launch_count"));
    }

    public static void resetLaunchCount() {
        PropertyStore.getInstance().setProperty("tell_to_friend_launch_count", "0");
    }

    public static int getLaunchDuration() {
        return CommonUtil.parseIntOrZero(PropertyStore.getInstance().getProperty("tell_to_friend_launch_dur"));
    }

    /**
     * Offers email as the positive button and SMS as the negative one; each hands off to its
     * sender before the dialog is dismissed.
     */
    private static void showContactMethodDialog(final Activity activity) {
        final PlistDict settings = ModuleConfig.getHomeScreenSettings();
        String orgName2 = settings == null ? null : settings.getString("organization");
        if (CommonUtils.isBlank(orgName2)) {
            orgName2 = activity.getString(R.string.app_name);
        } else if (orgName2.indexOf('~') > -1) {
            orgName2  = orgName2.substring(0, orgName2.indexOf('~'));
        }

        final String orgName = orgName2;
        Dialog which = DialogFactory.createTitledDialog(activity, "", activity.getString(R.string.email),
                activity.getString(R.string.sms),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                sendEmail(activity);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                sendSms(activity);
                                break;
                            default:
                                return;
                        }
                        dialog.dismiss();
                    }
                }, activity.getString(R.string.ask_for_tell_to_friend_the_app).trim().replace("{0}", orgName));

        which.setCancelable(false);//back button should work as normal unless this is set to false


        if (!activity.isFinishing()) {
            which.show();
            DialogFactory.clearMinHeight(which);
        }
    }

    public static boolean isShowTellFriend() {
        return CommonUtil.parseBooleanOrFalse(PropertyStore.getInstance().getProperty("show_tell_to_friend"));
    }

    /**
     * First tries the mms-sms view intent with the message in sms_body. If no activity handles it,
     * the message is sent as plain text through a chooser, pinned to the default SMS app when one
     * is set, and the chooser title is the message as well.
     */
    private static void sendSms(final Activity activity) {
        final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.putExtra("sms_body", buildShareMessage(activity));
        sendIntent.setType("vnd.android-dir/mms-sms");
        try {
            activity.startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            final String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(activity);
            final Intent tryAgain = new Intent(android.content.Intent.ACTION_SEND);
            tryAgain.setType("text/plain");
            tryAgain.putExtra(android.content.Intent.EXTRA_TEXT, buildShareMessage(activity));

            if (defaultSmsApp != null) {
                tryAgain.setPackage(defaultSmsApp);
            }

            activity.startActivity(Intent.createChooser(tryAgain, buildShareMessage(activity)));
        }
    }

    /**
     * Due when the flag is true, the count is above zero and the count is a multiple of the
     * duration: with duration 3, counts 3, 6 and 9 qualify.
     */
    public static boolean shouldShowTellFriend() {
        return isShowTellFriend() && getLaunchCount() > 0 && getLaunchCount() % getLaunchDuration() == 0;
    }

    /**
     * The message is built only while cachedToken is null and settings exist, and is then reused
     * for every later email and SMS; with no settings the cached value stays null and null is
     * returned. It is shareThisAppContent plus a suffix of sms_email_body_2 and the share text,
     * or, when that content is absent, sms_email_body with "{0}" replaced by the organization
     * name, followed by the same suffix.
     */
    private static String buildShareMessage(final Activity activity) {

        if (PushNotificationStateStore.cachedToken == null) {
            final PlistDict module = ModuleConfig.getHomeScreenSettings();
            if (module != null && PushNotificationStateStore.cachedToken == null) {
                String orgName2 = module.getString("organization");
                if (CommonUtils.isBlank(orgName2)) {
                    orgName2 = activity.getString(R.string.app_name);
                } else if (orgName2.indexOf('~') > -1) {
                    orgName2  = orgName2.substring(0, orgName2.indexOf('~'));
                }
                final String shareText = TellFriend.getShareText();
                PushNotificationStateStore.cachedToken = (ModuleConfig.getHomeScreenSettings().getString("shareThisAppContent"));
                if (PushNotificationStateStore.cachedToken == null) {
                    String sms_body2 = (CommonUtils.isBlank(shareText)) ? "" : activity.getString(R.string.sms_email_body_2).trim()+shareText;
                    // This is used to build dialog strings which require parameter replacement
                    String sms_body1 = activity.getString(R.string.sms_email_body).trim().replace("{0}", orgName2);

                    PushNotificationStateStore.cachedToken = sms_body1+sms_body2;
                } else {
                    String sms_body2 = (CommonUtils.isBlank(shareText)) ? "" : activity.getString(R.string.sms_email_body_2).trim() + shareText;
                    PushNotificationStateStore.cachedToken += sms_body2;
                }
            }
        }
        return PushNotificationStateStore.cachedToken;
    }

    /**
     * The subject is email_subject with "{0}" replaced by the organization name, and the body is
     * the cached share message from buildShareMessage.
     */
    private static void sendEmail(final Activity activity) {
        final PlistDict settings = ModuleConfig.getHomeScreenSettings();
        String orgName2 = settings == null ? null : settings.getString("organization");
        if (CommonUtils.isBlank(orgName2)) {
            orgName2 = activity.getString(R.string.app_name);
        } else if (orgName2.indexOf('~') > -1) {
            orgName2  = orgName2.substring(0, orgName2.indexOf('~'));
        }
        // Subject for email
        final String subjectText = activity.getString(R.string.email_subject).trim().replace("{0}", orgName2);
        sendShareIntent(activity, subjectText, buildShareMessage(activity));
    }
}
