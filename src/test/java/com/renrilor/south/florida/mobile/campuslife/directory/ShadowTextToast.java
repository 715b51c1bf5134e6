package com.renrilor.south.florida.mobile.campuslife.directory;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, as a text toast is made for the app's target SDK (28): it has its view, the
 * framework's text toast layout with the text in android.R.id.message, which the app may restyle
 * (the co-requisite screen colours it). Robolectric's toast stand-in, like the framework for apps
 * that target SDK 30 and later, gives a text toast no view. Registered for every run in
 * robolectric.properties.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // The toast is first built as Robolectric builds it, then given the framework's text view.
        Toast toast = ShadowToast.makeText(context, text, duration);
        toast.setView(ToastPresenter.getTextToastView(context, text));
        return toast;
    }

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        // The resource is turned into text first, so both overloads give the toast a view; getText
        // keeps any styling.
        return makeText(context, context.getResources().getText(resId), duration);
    }
}
