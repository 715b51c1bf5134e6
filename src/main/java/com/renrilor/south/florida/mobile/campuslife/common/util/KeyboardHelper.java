package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;

/**
 * Simple utility for hiding and showing keyboards.
 */
public class KeyboardHelper {

    private Activity activity;

    private KeyboardHelper(Activity a) {
        this.activity = a;
    }

    /**
     * The side bar activity, when set, always takes precedence over the given activity, so the
     * helper may act on a different window than the caller's.
     */
    public static KeyboardHelper from(Activity activity){
        // If the sidemenu activity is set, the keyboard is handled on that activity instead.
        activity = (PushNotificationStateStore.sideBarActivity == null ? activity : PushNotificationStateStore.sideBarActivity);
        return new KeyboardHelper(activity);
    }

    /**
     * Toggles the state of the soft input keyboard.
     */
    public void toggleKeyboard(){
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, and toggling a
            // shown keyboard hides it again.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Explicitly showing the keyboard will bypass the toggle behavior on the keyboard as it will continue to
     * be displayed always regardless of any other states preceding the statement.
     */
    public void showKeyboard(View focused){
        // With no focused view there is nothing to attach the keyboard to, so it falls back to
        // toggling.
        if (focused == null){
            toggleKeyboard();
        }else{
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(focused, InputMethodManager.SHOW_FORCED);
            }
        }
    }

    /**
     * Hides the keyboard from the current activity
     */
    public void hideKeyboard(){
        // Without a focused view there is no window token to hide from, so nothing happens.
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }
}
