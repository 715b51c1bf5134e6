/*
 * Drives first-run onboarding as a chain of screens, opening at most one screen per call to
 * startFlow and saving progress in a private SharedPreferences file. Each call first records
 * completion for whichever step screen the calling activity is, then asks the ordered steps for an
 * Intent. The first step that returns one is launched with an "ONBOARDING" extra of true, and the
 * caller finishes. When no step returns an Intent, the whole flow is flagged complete and
 * OnboardingStarter opens the main screen; later calls go there directly unless the chat check
 * reopens the flow. A step is recorded as complete only when startFlow receives that step's
 * activity, or through the public mark methods.
 */
package com.renrilor.south.florida.mobile.campuslife.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.DirectoryStore;
import com.renrilor.south.florida.mobile.campuslife.common.util.OrientationHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ChatOnBoardingActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ChatOnBoardingProfileActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.FeedOnBoardingActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.FingerPrintActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.LoginScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NotificationManagementScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NotificationTutorialEntryActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebLoginScreen;
import com.renrilor.south.florida.mobile.campuslife.email.store.OnboardingStore;
import com.renrilor.south.florida.mobile.campuslife.email.ui.EmailOnboardingActivity;
import com.renrilor.south.florida.mobile.campuslife.onboarding.activities.LocationOnboardingActivity;
import com.renrilor.south.florida.mobile.campuslife.settings.internals.BiometricLoginChecker;

import java.util.ArrayList;
import java.util.List;

public class OnboardingFlow {

    /**
     * Every key below is stored in this one preferences file; the email step keeps its state in
     * OnboardingStore instead.
     */
    private static final String STORAGE_NAME = "STORAGE_NAME";
    private static final String LOGIN_SCREEN_FLOW_COMPLETED_KEY = "LOGIN_SCREEN_FLOW_COMPLETED";
    private static final String LOGIN_TOUCH_ID_FLOW_COMPLETED_KEY = "LOGIN_TOUCH_ID_FLOW_COMPLETED";
    private static final String IS_ONBOARDING_FLOW_COMPLETED_KEY = "IS_ONBOARDING_FLOW_COMPLETED";
    private static final String FEED_FLOW_COMPLETED_KEY = "FEED_FLOW_COMPLETED";
    private static final String PUSH_NOTIFICATION_FLOW_COMPLETED_KEY = "PUSH_NOTIFICATION_FLOW_COMPLETED";
    private static final String CHAT_FLOW_COMPLETED_KEY = "CHAT_FLOW_COMPLETED";
    private static final String CHAT_FLOW_SKIPPED_KEY = "CHAT_FLOW_SKIPPED";
    private static final String LOCATION_FLOW_COMPLETED_KEY = "LOCATION_FLOW_COMPLETED";


    /**
     * Built once in the constructor; its order is the order in which screens are offered.
     */
    private final List<OnboardingStep> steps;
    private final SharedPreferences prefs;
    /**
     * Held in memory only, per instance. Once markTouchIdCompleted runs, startFlow stops checking
     * whether the caller is the biometric screen, because the preference is already true.
     */
    private boolean touchIdCompleted;

    interface OnboardingStep {
        Intent createIntent(Activity activity);
    }

    public OnboardingFlow(Context context, OrientationHelper orientationHelper) {
        prefs = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
        steps = createSteps(orientationHelper);
    }

    /**
     * Gives six steps in portrait and seven otherwise, because the feed step is added only when
     * the orientation reported at construction is not portrait. A later rotation does not change
     * the list.
     */
    private List<OnboardingStep> createSteps(final OrientationHelper orientationHelper) {
        return new ArrayList<OnboardingStep>() {{
            add(new LoginStep());
            add(new TouchIdStep());
            add(new NotificationStep());
            add(new EmailStep());
            add(new ChatStep());
            if (orientationHelper.getOrientation() != Configuration.ORIENTATION_PORTRAIT) {
                add(new FeedStep());
            }
            add(new LocationStep());
        }};
    }

    class LoginStep implements OnboardingStep {
        @Override
        public Intent createIntent(Activity activity) {
            boolean loginScreenFlowCompleted = prefs.getBoolean(LOGIN_SCREEN_FLOW_COMPLETED_KEY, false);

            // An SSO URL in the auto-logout settings sets a static flag on
            // PushNotificationStateStore that is shared beyond this class. If that flag is set and
            // custom tabs are usable, login is marked done and saved, so the login screen is
            // skipped.
            if(ModuleConfig.autoLogoutSettings.getResource()!=null &&
                    !CommonUtils.isBlank(ModuleConfig.autoLogoutSettings.getResource().getString("ssoUrl"))) {
                PushNotificationStateStore.isUpdateAvailable = true;
            }

            if(PushNotificationStateStore.isUpdateAvailable && Util.shouldUseCustomTabs(activity)){
                prefs.edit().putBoolean(LOGIN_SCREEN_FLOW_COMPLETED_KEY, true).apply();
                loginScreenFlowCompleted = true;
            }

            // A login screen is offered only when login is not yet done and ModuleFlowChecker
            // finds at least one private module. A null resource or empty ssoUrl picks
            // LoginScreen; otherwise WebLoginScreen is used.
            if (!loginScreenFlowCompleted && new ModuleFlowChecker().hasPrivateModule()) {
                Class activityClass;
                if(ModuleConfig.autoLogoutSettings.getResource() == null
                        || TextUtils.isEmpty(ModuleConfig.autoLogoutSettings.getResource().getString("ssoUrl"))) {
                    activityClass = LoginScreen.class;
                } else {
                    activityClass = WebLoginScreen.class;
                }
                Intent intent = new Intent(activity, activityClass);
                intent.putExtra("com.dub.app.banner_button_label", "Skip");
                return intent;
            }
            return null;
        }
    }

    class TouchIdStep implements OnboardingStep {
        @Override
        public Intent createIntent(Activity activity) {
            boolean flowCompleted = prefs.getBoolean(LOGIN_TOUCH_ID_FLOW_COMPLETED_KEY, false);
            // The biometric screen opens only when the device has a fingerprint set up and
            // biometric login is available. Otherwise nothing is recorded, so the step is asked
            // again on the next call.
            if (!flowCompleted) {
                BiometricLoginChecker checker = new BiometricLoginChecker(activity);
                if (checker.hasFingerPrintSetup() && checker.isBiometricLoginAvailable()) {
                    return new Intent(activity, FingerPrintActivity.class);
                }
            }
            return null;
        }
    }

    class NotificationStep implements OnboardingStep {
        @Override
        public Intent createIntent(Activity activity) {
            boolean isCompleted = prefs.getBoolean(PUSH_NOTIFICATION_FLOW_COMPLETED_KEY, false);
            // Needs an active data source and push subscriptions to manage; otherwise the step is
            // skipped this time but not marked done.
            boolean shouldStart = CommonUtil.hasActiveDataSource() && !DirectoryStore.isEmpty();
            if (!isCompleted && shouldStart) {
                Intent intent = new Intent(activity, NotificationTutorialEntryActivity.class);
                intent.putExtra("com.dub.app.vanilla.app.design.layout", CommonUtil.getDesignLayout(activity));
                return intent;
            }
            return null;
        }
    }

    class FeedStep implements OnboardingStep {
        @Override
        public Intent createIntent(Activity activity) {
            boolean isFlowComplete = prefs.getBoolean(FEED_FLOW_COMPLETED_KEY, false);
            // Only a "UserLayoutOverride" value of "true", in any letter case, opens the feed
            // screen. A null settings resource yields the empty string and so false.
            boolean isUserSetFeedLayout = Boolean.valueOf(ModuleConfig.moduleSettings.getResource() != null ? ModuleConfig.moduleSettings.getResource().getString("UserLayoutOverride"):"");

            if(!isFlowComplete && isUserSetFeedLayout){
                Intent intent = new Intent(activity, FeedOnBoardingActivity.class);
                intent.putExtra("com.dub.app.vanilla.app.design.layout", CommonUtil.getDesignLayout(activity));
                return intent;
            }
            return null;
        }
    }

    class ChatStep implements OnboardingStep {
        @Override
        public Intent createIntent(Activity activity) {
            boolean chatFlowCompleted = prefs.getBoolean(CHAT_FLOW_COMPLETED_KEY, false);
            boolean chatFlowSkipped = prefs.getBoolean(CHAT_FLOW_SKIPPED_KEY, false);
            boolean isChatEnabled = CommonUtil.isChatEnabled();
            // If no user is logged in when this step is reached, the skip flag is saved. Nothing
            // in this class clears it, and isOnboardingFlowCompleted also treats it as final, so
            // chat onboarding is not offered after a later login.
            if (!CommonUtil.isLoggedIn()) {
                prefs.edit().putBoolean(CHAT_FLOW_SKIPPED_KEY, true).apply();
                chatFlowSkipped = true;
            }
            if (!chatFlowCompleted && !chatFlowSkipped && isChatEnabled) {
                Intent intent = new Intent(activity, ChatOnBoardingActivity.class);
                intent.putExtra("com.dub.app.banner_button_label", "Skip");
                intent.putExtra("key_no_back_button", true);
                return intent;
            }
            return null;
        }
    }
    class EmailStep implements OnboardingStep {
        @Override
        public Intent createIntent(Activity activity) {
            // Each guard returns null without storing anything, so the email screen can still
            // appear on a later call once the user is logged in and has an email account.
            if (!CommonUtil.isLoggedIn()) {
                return null;
            }

            if (!Util.hasEmailAccount()) {
                return null;
            }

            if (OnboardingStore.isOnboardingDone()) {
                return null;
            }

            return new Intent(activity, EmailOnboardingActivity.class);
        }
    }

    class LocationStep implements OnboardingStep {
        @Override
        public Intent createIntent(Activity activity) {
            boolean locationFlowCompleted = prefs.getBoolean(LOCATION_FLOW_COMPLETED_KEY, false);
            // If location permission is already granted, the step returns null but leaves the flag
            // unset, so it is checked again on every run.
            if (!locationFlowCompleted && !Util.hasLocationPermission(activity)) {
                return new Intent(activity, LocationOnboardingActivity.class);
            }
            return null;
        }
    }

    /**
     * Marks login done when the caller is one of the login screens or a user is already logged in.
     * Being logged in also marks the biometric step done, so a user who comes back logged in from
     * the web login skips the fingerprint prompt.
     */
    private void markLoginCompleted(Activity activity) {
        if(activity instanceof LoginScreen || activity instanceof WebLoginScreen || CommonUtil.isLoggedIn()) {
            // Resets the caller's own ONBOARDING extra to false once its step is recorded.
            activity.getIntent().putExtra("ONBOARDING", false);
            prefs.edit().putBoolean(LOGIN_SCREEN_FLOW_COMPLETED_KEY, true).apply();
            if(CommonUtil.isLoggedIn()) {
                markTouchIdCompleted();
            }
        }
    }

    private void markTouchIdFlowCompleted(Activity activity) {
        if (activity instanceof FingerPrintActivity) {
            activity.getIntent().putExtra("ONBOARDING", false);
            prefs.edit().putBoolean(LOGIN_TOUCH_ID_FLOW_COMPLETED_KEY, true).apply();
        }
    }

    private void markPushNotificationCompleted(Activity activity) {
        // Completion is recorded only for NotificationManagementScreen, not for the tutorial
        // screen that NotificationStep launches. Until a management screen passes through
        // startFlow, the step keeps being offered while its conditions hold.
        if (activity instanceof NotificationManagementScreen) {
            prefs.edit().putBoolean(PUSH_NOTIFICATION_FLOW_COMPLETED_KEY, true).apply();
        }
    }

    /**
     * A finished flow reopens when chat is enabled but neither done nor skipped and no chat id
     * exists; a token refresh is then scheduled.
     */
    private boolean isOnboardingFlowCompleted() {
        boolean flowCompleted = prefs.getBoolean(IS_ONBOARDING_FLOW_COMPLETED_KEY, false);
        if(flowCompleted) {
            boolean chatCompleted =  prefs.getBoolean(CHAT_FLOW_COMPLETED_KEY, false);
            boolean chatSkipped =  prefs.getBoolean(CHAT_FLOW_SKIPPED_KEY, false);
            boolean chatEnabled = CommonUtil.isChatEnabled();
            // chat was enabled after onboarding finished: run the flow again
            if(!chatCompleted && !chatSkipped
                    && chatEnabled
                    && !ChatHelper.hasChatId()){
                ChatHelper.scheduleTokenRefresh();
                // The stored completion flag stays true; only the returned value changes. This
                // recheck and the token refresh therefore repeat on every startFlow until chat is
                // completed or skipped, chat is disabled, or a chat id exists.
                flowCompleted = false;
            }
        }
        return flowCompleted;
    }

    private void markFeedCompleted(Activity activity) {
        if (activity instanceof FeedOnBoardingActivity) {
            prefs.edit().putBoolean(FEED_FLOW_COMPLETED_KEY, true).apply();
        }
    }

    private void markChatOnboardingCompleted(Activity activity) {
        if (activity instanceof ChatOnBoardingActivity || activity instanceof ChatOnBoardingProfileActivity) {
            activity.getIntent().putExtra("ONBOARDING", false);
            prefs.edit().putBoolean(CHAT_FLOW_COMPLETED_KEY, true).apply();
        }
    }

    private void handleEmailOnboarding(Activity activity) {
        if (activity instanceof EmailOnboardingActivity) {
            // Email completion lives in OnboardingStore rather than in this class's preferences,
            // and that is where EmailStep reads it.
            OnboardingStore.setOnboardingDone(true);
        }
    }
    private void markLocationCompleted(Activity activity) {
        if (activity instanceof LocationOnboardingActivity) {
            prefs.edit().putBoolean(LOCATION_FLOW_COMPLETED_KEY, true).apply();
        }
    }

    /**
     * Public hook that saves biometric completion and sets the in-memory field, so later startFlow
     * calls skip the biometric-screen check.
     */
    public void markTouchIdCompleted() {
        touchIdCompleted = true;
        prefs.edit().putBoolean(LOGIN_TOUCH_ID_FLOW_COMPLETED_KEY, true).apply();
    }

    public void startFlow(Activity activity) {
        if (isOnboardingFlowCompleted()) {
            new OnboardingStarter(activity).start();
            return;
        }

        // Recording runs before the step loop, so the step whose screen just called in returns
        // null and the next pending step opens.
        markLoginCompleted(activity);
        if (!touchIdCompleted) {
            markTouchIdFlowCompleted(activity);
        }
        markChatOnboardingCompleted(activity);
        handleEmailOnboarding(activity);
        markPushNotificationCompleted(activity);
        markFeedCompleted(activity);
        markLocationCompleted(activity);

        // open the first step that still has to be shown
        for (OnboardingStep step : steps) {
            Intent intent = step.createIntent(activity);
            if (intent != null) {
                // The launched screen carries ONBOARDING true; when that screen calls startFlow,
                // the login, biometric and chat mark methods set it back to false on its intent.
                intent.putExtra("ONBOARDING", true);

                activity.startActivity(intent);
                // Launches the step, then finishes the caller and returns, so one call advances by
                // exactly one screen.
                activity.finish();

                return;
            }
        }

        // Reached only when every step returns null. One example is a logged-out portrait user
        // with no private modules, no fingerprint set up, no active data source, and location
        // permission already granted. Later calls then go straight to OnboardingStarter.
        prefs.edit().putBoolean(IS_ONBOARDING_FLOW_COMPLETED_KEY, true).apply();

        new OnboardingStarter(activity).start();
    }

    /**
     * Public hooks that write the chat flags directly, outside the activity check in startFlow; a
     * skip also keeps isOnboardingFlowCompleted from reopening the flow for chat.
     */
    public void markChatSkipped() {
        prefs.edit().putBoolean(CHAT_FLOW_SKIPPED_KEY, true).apply();
    }
    public void markChatCompleted() {
        prefs.edit().putBoolean(CHAT_FLOW_COMPLETED_KEY, true).apply();
    }
}
