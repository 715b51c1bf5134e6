/*
 * Tints views and buttons with one accent colour, chosen by accentColor, or with a colour or Style
 * value that the caller supplies. Each tint is set through the support-library compat helpers.
 * Plain views get a one-colour list; switches and radio buttons get a two-state list built from
 * CHECKED_STATES, so they change colour when checked.
 */
package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

/**
 * Tints views with the app's accent colour: the configured theme colour when there is one,
 * otherwise the activity theme's colorAccent.
 */
public class ThemeTint {

    /**
     * Android matches state lists in order, so the checked entry must come first; the empty set
     * after it matches every other state.
     */
    private static final int[][] CHECKED_STATES = new int[][] {
            new int[] { android.R.attr.state_checked },
            new int[] {}
    };

    private ThemeTint() {
    }

    public static int accentColor(Context context) {
        if (Style.hasThemeColor()) {
            return Style.getAppThemeColor(context);
        }
        // Reads colorAccent from the context's theme. If the attribute is unset, getColor falls
        // back to the Style theme colour.
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorAccent });
        try {
            return a.getColor(0, Style.getAppThemeColor(context));
        } finally {
            // Recycling in finally returns the TypedArray to the pool even if getColor throws.
            a.recycle();
        }
    }

    public static int dpToPixels(Context context, int dp) {
        // The result is rounded to the nearest pixel, not truncated: at density 1.5, 15 dp is
        // 22.5, which becomes 23 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    private static ColorStateList checkedColors(int checkedColor, int normalColor) {
        // The colour order must match CHECKED_STATES: index 0 is the checked colour and index 1 is
        // used for every other state.
        return new ColorStateList(CHECKED_STATES, new int[] { checkedColor, normalColor });
    }

    public static void tintImage(ImageView view) {
        setImageTintColor(view, accentColor(view.getContext()));
    }

    public static void setImageTintColor(ImageView view, int color) {
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(color));
        // SRC_IN keeps the image's alpha shape and replaces all of its colours with the tint, so
        // multicoloured icons become flat.
        ImageViewCompat.setImageTintMode(view, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Header icons take the action bar overflow colour.
     */
    public static void tintOverflowIcon(ImageView view) {
        setImageTintColor(view, Style.getActionbarOverflowColor(view.getContext()));
    }

    public static void tintText(TextView view) {
        setTextTintColor(view, accentColor(view.getContext()));
    }

    public static void setTextTintColor(TextView view, int color) {
        view.setTextColor(color);
    }

    public static void tintButton(TextView button) {
        tintButtonBackground(button, accentColor(button.getContext()));
    }

    public static void tintButtonBackground(View view, int color) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
    }

    public static void tintEditText(EditText view) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(accentColor(view.getContext())));
    }

    public static void tintSwitch(SwitchCompat view) {
        int accent = accentColor(view.getContext());
        // When checked, the thumb and track both take the accent colour; when unchecked they use
        // fixed light and darker greys.
        view.setThumbTintList(checkedColors(accent, 0xFFECECEC));
        view.setTrackTintList(checkedColors(accent, 0xFFB2B2B2));
    }

    public static void tintCheckBox(CheckBox view) {
        setCheckBoxTintColor(view, accentColor(view.getContext()));
    }

    public static void setCheckBoxTintColor(CheckBox view, int color) {
        CompoundButtonCompat.setButtonTintList(view, ColorStateList.valueOf(color));
    }

    public static void tintRadioButton(AppCompatRadioButton view, int checkedColor, int normalColor) {
        // This uses the caller's two colours rather than the accent, so screens can choose both
        // states themselves.
        CompoundButtonCompat.setButtonTintList(view, checkedColors(checkedColor, normalColor));
    }

    public static void tintFab(FloatingActionButton fab) {
        fab.setBackgroundTintList(ColorStateList.valueOf(accentColor(fab.getContext())));
    }

    public static void setTextBackground(TextView view, Drawable drawable) {
        ViewCompat.setBackground(view, drawable);
    }

    /**
     * A round badge in the module badge colours.
     */
    public static void setCountBadge(TextView view) {
        // A new drawable is made on each call so that badges never share mutable drawable state.
        // The oval fills the view's bounds, so it is a circle only when the view is square.
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Style.getModuleBadgeBackgroundColor(view.getContext()));
        ViewCompat.setBackground(view, background);
        view.setTextColor(Style.getModuleBadgeTextColor(view.getContext()));
    }
}
