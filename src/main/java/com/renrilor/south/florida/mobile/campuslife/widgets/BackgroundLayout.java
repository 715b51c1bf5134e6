/*
 * Builds view backgrounds from Style colors: plain top-to-bottom gradient rectangles,
 * StateListDrawables that swap gradients by pressed, focused, selected and enabled state, and
 * LayerDrawables that stack such a list under an icon or border. The static dispatcher
 * createLayeredBackground chooses first on render style (6 gradient, 7 state list, 8 layers) and
 * then on background type; styles 7 and 8 call back into it through createStyledBackground to
 * build their layers. The nested view classes call these builders from their constructors, some
 * passing XML-read corner radii and some passing none. The two public static colors are read each
 * time a drawable is built, so changing them affects only later drawables.
 */
package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renrilor.south.florida.mobile.campuslife.IntArrayBuffer;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class BackgroundLayout {

    /**
     * Stroke color for every gradient in the render-style-7, type-5 state list; mutable, so it is
     * read at build time.
     */
    public static int shadowColor = 0xbb000000;
    /**
     * Stroke color for render-style-7 type 11 and for createPressedStateList. The local Integer of
     * the same name in createButtonBackground and createStateListWithDefault hides this field, so
     * those two use a transparent stroke instead.
     */
    public static int highlightColor = 0x40000000;

    /**
     * Background type 0 with render style 6: one gradient over all of
     * Style.getBackgroundGradientColors, with no corner radii passed, so the corners stay square.
     */
    public static Drawable createBackground(Context context) {
        return createStyledBackground(context, 0, 6);
    }

    /**
     * Passes null corner radii, so style-6 gradients stay square, while the state-list types (4,
     * 13, 15) reach createGradientDrawable with null and fall back to a uniform
     * Constants.defaultSpacing radius.
     */
    public static Drawable createStyledBackground(Context context, int backgroundType, int renderStyle) {
        return createLayeredBackground(context, backgroundType, renderStyle, null);
    }


    /**
     * StateListDrawable uses the first entry whose state set matches, so the order of addState
     * calls decides priority: pressed, then focused, then disabled, then resting, then selected.
     * Null arguments add no entry; if no entry matches, nothing is drawn.
     */
    private static Drawable createStateDrawable (Context context, Drawable defaultState, Drawable pressedState, Drawable focusState, Drawable disabledState, Drawable selectedState) {

        StateListDrawable mStateDrawable = new StateListDrawable();

        if (pressedState != null) {
            mStateDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressedState);
        }

        if (focusState != null) {
            mStateDrawable.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_enabled}, focusState);
        }

        if (disabledState != null) {
            // Placed after the pressed and focused entries, but those both require state_enabled,
            // so a disabled view always falls through to this one.
            mStateDrawable.addState(new int[]{ -android.R.attr.state_enabled }, disabledState);
        }

        if (defaultState != null) {
            // Matches only when the view is not selected, focused or pressed, so it never shadows
            // the selected entry added below it.
            mStateDrawable.addState(new int[]{-android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed}, defaultState);
        }

        if (selectedState != null) {
            mStateDrawable.addState(new int[]{android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed}, selectedState);
        }

        return mStateDrawable;
    }


    /**
     * Always draws a two-stop top-to-bottom gradient, whatever the input length: {a, b, c} becomes
     * {a, c}, and a one-element {a} becomes {a, a}, a solid fill. The colors array must be
     * non-null and non-empty, or the index lookups throw.
     */
    public static Drawable createGradientDrawable(Context context, int[] gradientColors, float[] radii, int borderColor) {

        //Must use the first and last color stops
        int[] colorStops = new int[]{
                gradientColors[0],
                gradientColors[gradientColors.length - 1]
        };

        GradientDrawable mDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorStops);

        mDrawable.setDither(true);
        mDrawable.setShape(GradientDrawable.RECTANGLE);

        // One-pixel border; with Color.TRANSPARENT, as the button builders pass, the border is
        // invisible.
        mDrawable.setStroke(1, borderColor);

        // Eight floats are the x and y radius for each corner in turn; any other length, including
        // null, gives a uniform Constants.defaultSpacing radius instead of square corners.
        if (radii != null && radii.length == 8) {
            mDrawable.setCornerRadii(radii);
        } else {
            mDrawable.setCornerRadius(Constants.defaultSpacing);
        }

        return mDrawable;

    }

    /**
     * Builds a four-state button list with every corner rounded by Constants.defaultSpacing and a
     * transparent stroke on each gradient. The resting gradient's colors come from whatever array
     * the buffer's getCurrent returns after one transparent push.
     */
    public static Drawable createButtonBackground(Context context) {

        Integer highlightColor = Color.TRANSPARENT;
        IntArrayBuffer mIntArrayBuffer = new IntArrayBuffer();
        mIntArrayBuffer.push(highlightColor.intValue());

        float[] cornerRadii = new float[8];
        cornerRadii[0] = cornerRadii[1] = Constants.defaultSpacing;
        cornerRadii[2] = cornerRadii[3] = Constants.defaultSpacing;
        cornerRadii[4] = cornerRadii[5] = Constants.defaultSpacing;
        cornerRadii[6] = cornerRadii[7] = Constants.defaultSpacing;

        StateListDrawable mStateListDrawable = new StateListDrawable();

        // The "normal" drawable is built from the focus gradient colors and is later used for the
        // focused-and-enabled entry.
        Drawable drawablePressed = createGradientDrawable(context, Style.getButtonPressedGradientColors(context), cornerRadii, highlightColor.intValue());
        Drawable drawableNormal = createGradientDrawable(context, Style.getButtonFocusGradientColors(context), cornerRadii, highlightColor.intValue());
        Drawable drawableFocus = createGradientDrawable(context, mIntArrayBuffer.getCurrent(), cornerRadii, highlightColor.intValue());
        Drawable drawableDisabled = createGradientDrawable(context, Style.getButtonDisabledGradientColors(context), cornerRadii, highlightColor.intValue());

        if (drawableDisabled != null) {
            // Added first, so a disabled view shows this gradient whatever its other states.
            mStateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, drawableDisabled);
        }

        mStateListDrawable.addState(new int[]{ android.R.attr.state_pressed, android.R.attr.state_enabled }, drawablePressed);
        // The resting entry (not selected, focused or pressed) draws the buffer-derived gradient.
        // An enabled view that is selected but neither focused nor pressed matches no entry in
        // this list.
        mStateListDrawable.addState(new int[]{-android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed}, drawableFocus);

        mStateListDrawable.addState(new int[]{ android.R.attr.state_focused, android.R.attr.state_enabled }, drawableNormal);

        return mStateListDrawable;
    }


    /**
     * Central dispatcher. Render style 6 returns a single gradient (or, for types 4, 13 and 15, a
     * button state list); 7 returns a StateListDrawable; 8 returns a LayerDrawable; any other
     * render style returns null. Callers with XML attributes pass an eight-entry cornerRadii;
     * createStyledBackground passes null.
     */
    private static Drawable createLayeredBackground(Context context, int backgroundType, int renderStyle, float[] cornerRadii) {
        Drawable result = null;
        Drawable[] layers = null;

        int[] colorStops = null;

        // For render style 6, a background type with no case below leaves colorStops null, and the
        // gradient is built with null colors.
        switch (renderStyle) {

            case 6: {

                switch (backgroundType) {

                    case 0:
                        // Uses every stop in the array, unlike types 1 and 2, which keep only the
                        // ends.
                        colorStops = Style.getBackgroundGradientColors(context);
                        break;

                    case 1: {

                        // Keeps only the first and last banner-background colors: stops {a, b, c}
                        // become {a, c}.
                        int[] mTempColorStops = Style.getBannerBackgroundGradientColors(context);
                        colorStops = new int[] {
                                mTempColorStops[0],
                                mTempColorStops[mTempColorStops.length - 1]
                        };

                        break;
                    }

                    case 2: {

                        // Same reduction to end stops as type 1, applied to the banner colors.
                        int[] mTempColorStops = Style.getBannerGradientColors(context);
                        colorStops = new int[] {
                                mTempColorStops[0],
                                mTempColorStops[mTempColorStops.length - 1]
                        };

                        break;
                    }

                    case 3:
                        colorStops = Style.getDefaultShadowColors();
                        break;

                    // Both types return before the radii step below; createPressedStateList adds
                    // an extra selected entry only for type 13. Null radii give the default
                    // rounded corners there.
                    case 4:
                    case 13:
                        return CustomButton.createPressedStateList(context, cornerRadii, backgroundType);

                    case 15:
                        // Passing 15 means the type-13 selected entry in
                        // createStateListWithDefault is not added on this path.
                        return CustomButton.createStateListWithDefault(context, cornerRadii, backgroundType);


                    case 9: {
                        // This gradient also forms the layers of render-style-7 type 9, which
                        // render-style-8 types 9, 10 and 14 stack in turn.
                        colorStops = Style.getListItemFocusGradientColors(context);
                        break;
                    }

                    case 12: {
                        // Overwrites every stop with the last one, in the array Style returned,
                        // giving a flat color: {a, b, c} becomes {c, c, c}.
                        colorStops = Style.getBannerBackgroundGradientColors(context);

                        for (int i = 0; i < colorStops.length; i++) {
                            colorStops[i] = colorStops[colorStops.length - 1];
                        }

                        // Replaces the caller's radii with zeros, so this type stays square even
                        // when XML sets corner attributes.
                        cornerRadii = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };

                        break;
                    }

                    case 16: {
                        colorStops = Style.getDefaultColorStops(context);
                        break;
                    }

                }

                // All stops in colorStops are used here, spread evenly top to bottom.
                GradientDrawable mGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorStops);

                mGradientDrawable.setDither(true);
                mGradientDrawable.setShape(GradientDrawable.RECTANGLE);

                // Without eight radii the gradient keeps GradientDrawable's default square
                // corners; there is no defaultSpacing fallback on this path.
                if ( cornerRadii != null && cornerRadii.length == 8 ) {
                    mGradientDrawable.setCornerRadii(cornerRadii);
                }

                result = mGradientDrawable;

                break;

            }

            case 7: {

                Drawable topDrawable;
                Drawable middleDrawable;
                Drawable bottomDrawable;
                Drawable focusDrawable;
                Drawable disabledDrawable;

                // All slots start null, so createStateDrawable adds only the states a type fills
                // in; an unlisted type yields an empty list.
                topDrawable = middleDrawable = bottomDrawable = null;
                focusDrawable = disabledDrawable = null;


                switch (backgroundType) {

                    case 5: {

                        // createStateDrawable takes (default, pressed, focus, disabled, selected),
                        // so these map as: middle to default, top to pressed, bottom to focus,
                        // focus to selected, disabled to disabled.
                        topDrawable = createGradientDrawable(context, Style.getActiveButtonColors(context), cornerRadii, shadowColor);
                        bottomDrawable = createGradientDrawable(context, Style.getFocusButtonColors(context), cornerRadii, shadowColor);
                        middleDrawable = createGradientDrawable(context, Style.getNormalButtonColors(context), cornerRadii, shadowColor);
                        focusDrawable = createGradientDrawable(context, Style.getFocusButtonColors(context), cornerRadii, shadowColor);
                        disabledDrawable = createGradientDrawable(context, Style.getDisabledButtonColors(context), cornerRadii, shadowColor);

                        return createStateDrawable(context, middleDrawable, topDrawable, bottomDrawable, disabledDrawable, focusDrawable);
                    }

                    case 11: {

                        // Builds its own list rather than using createStateDrawable, so the order
                        // here is pressed, selected, resting, focused.
                        StateListDrawable mStateListDrawable = new StateListDrawable();

                        Drawable pressedDrawable = createGradientDrawable(context, Style.getActiveButtonColors(context), cornerRadii, highlightColor);
                        Drawable defaultDrawable = createGradientDrawable(context, Style.getBackgroundGradientColors(context), cornerRadii, highlightColor);
                        Drawable selectedDrawable = createGradientDrawable(context, Style.getFocusButtonColors(context), cornerRadii, highlightColor);

                        mStateListDrawable.addState(new int[]{ android.R.attr.state_pressed, android.R.attr.state_enabled }, pressedDrawable);
                        mStateListDrawable.addState(new int[]{android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed}, selectedDrawable);
                        mStateListDrawable.addState(new int[]{-android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed}, defaultDrawable);
                        // Reuses the pressed gradient for the focused-and-enabled state, and comes
                        // last, so a focused view that is also selected but not pressed matches
                        // the selected entry first.
                        mStateListDrawable.addState(new int[]{ android.R.attr.state_focused, android.R.attr.state_enabled }, pressedDrawable);

                        return mStateListDrawable;
                    }

                    case 16: {
                        // Three separate style-6 type-16 gradients, each built with null radii,
                        // fill the pressed, focus and selected slots; middleDrawable stays null,
                        // so no resting entry is added.
                        topDrawable = createStyledBackground (context, 16, 6);
                        bottomDrawable = createStyledBackground (context, 16, 6);
                        focusDrawable = createStyledBackground (context, 16, 6);
                        break;
                    }

                    case 9 : {

                        // Same pattern as type 16, using the list-item focus gradient from style-6
                        // type 9.
                        topDrawable = createStyledBackground (context, 9, 6);
                        bottomDrawable = createStyledBackground (context, 9, 6);
                        focusDrawable = createStyledBackground (context, 9, 6);
                        break;
                    }

                    default:{}
                }

                result = createStateDrawable(context, middleDrawable, topDrawable, bottomDrawable, disabledDrawable, focusDrawable);

                break;

            }

            case 8: {

                switch (backgroundType) {

                    case 9: {

                        // The icon is tinted with the app theme color only when
                        // Style.hasThemeColor is true; SRC_ATOP recolors only the icon's opaque
                        // pixels.
                        Drawable shadowButtonBackground = ContextCompat.getDrawable(context, R.drawable.arrow_circle_right);

                        if (Style.hasThemeColor()) {
                            shadowButtonBackground.setColorFilter(Style.getAppThemeColor(context), PorterDuff.Mode.SRC_ATOP);
                        }

                        // LayerDrawable draws the first element below the second, so the style-7
                        // state list is the backing and the icon sits on top.
                        layers = new Drawable[] {
                                createStyledBackground(context, 9, 7),
                                shadowButtonBackground
                        };

                        break;
                    }

                    case 10: {

                        // renderStyle is 8 here, so the second layer is itself the type-9 layer
                        // stack: a black border beneath a (state list plus arrow icon)
                        // LayerDrawable.
                        layers = new Drawable[] {
                                ContextCompat.getDrawable(context, R.drawable.black_border),
                                createStyledBackground(context, 9, renderStyle)
                        };

                        break;
                    }

                    case 14: {

                        // Same backing as type 9, but with the empty drawable resource in place of
                        // the tinted arrow.
                        layers = new Drawable[] {
                                createStyledBackground(context, 9, 7),
                                ContextCompat.getDrawable(context, R.drawable.empty)
                        };

                        break;
                    }

                    case 16: {

                        // Same icon tinting as type 9, laid over the type-16 state list.
                        Drawable shadowButtonBackground = ContextCompat.getDrawable(context, R.drawable.arrow_circle_right);

                        if (Style.hasThemeColor()) {
                            shadowButtonBackground.setColorFilter(Style.getAppThemeColor(context), PorterDuff.Mode.SRC_ATOP);
                        }

                        layers = new Drawable[] {
                                createStyledBackground(context, 16, 7),
                                shadowButtonBackground
                        };

                        break;
                    }

                    default:{}
                }

                // Returns directly and bypasses result.
                return new LayerDrawable(layers);
            }

            // Any other render style leaves result null, so the calling view gets no background.
            default:

        }

        return result;

    }

    /**
     * Builds the same flat, square banner color as render-style-6 type 12. If anything in the try
     * block throws, such as a null array from Style causing a NullPointerException at
     * colorStops.length, it falls back to the type-4 pressed state list with eight zero radii.
     */
    public static Drawable createFallbackBackground (Context context) {


        float[] cornerRadii = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        int[] colorStops;

        try {

            colorStops = Style.getBannerBackgroundGradientColors(context);

            // An empty array skips the loop, so index length - 1 is never read.
            for (int i = 0; i < colorStops.length; i++) {
                colorStops[i] = colorStops[colorStops.length - 1];
            }

            cornerRadii = new float[8];
            cornerRadii[0] = cornerRadii[1] = 0;
            cornerRadii[2] = cornerRadii[3] = 0;
            cornerRadii[4] = cornerRadii[5] = 0;
            cornerRadii[6] = cornerRadii[7] = 0;

            GradientDrawable mGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorStops);

            mGradientDrawable.setDither(true);
            mGradientDrawable.setShape(GradientDrawable.RECTANGLE);

            if ( cornerRadii != null && cornerRadii.length == 8 ) {
                mGradientDrawable.setCornerRadii(cornerRadii);
            }

            return mGradientDrawable;

        }
        catch (Exception ignored) { }

        // cornerRadii holds eight zeros on either path, so the fallback's gradients get square
        // corners rather than the defaultSpacing rounding.
        return CustomButton.createPressedStateList(context, cornerRadii, 4);

    }


    /**
     * Only the two-argument constructor reads attributes; the one- and three-argument constructors
     * always use the type-0, style-6 default and pass no radii.
     */
    public static class CustomImageView extends AppCompatImageView {

        public CustomImageView(Context context) {
            super(context);
            setBackground(createBackground(context));
        }

        public CustomImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // The TypedArray must be recycled after its values are read; recycle is called only
            // after setBackground has consumed them.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.View);
            // background type and render style attributes
            setBackground(createStyledBackground(context, typedArray.getInt(5, 0), typedArray.getInt(2, 6)));
            typedArray.recycle();
        }

        public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setBackground(createBackground(context));
        }

    }

    /**
     * The constructors that take attributes read four corner radii and pass them straight to
     * createLayeredBackground, so rounding applies to every render style except style-6 type 12,
     * which zeros it.
     */
    public static class CustomImageButton extends AppCompatImageButton {

        public CustomImageButton(Context context) {
            super(context);
            setBackground(createBackground(context));
        }

        public CustomImageButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.View);

            // corner radii: top-left, top-right, bottom-right, bottom-left
            float[] cornerRadii = new float[8];
            // Each corner's x and y radius share one value: if index 8 is set to 12,
            // cornerRadii[0] and [1] become 12 and the other corners keep
            // Constants.defaultSpacing.
            cornerRadii[0] = cornerRadii[1] = typedArray.getFloat(8, Constants.defaultSpacing);
            cornerRadii[2] = cornerRadii[3] = typedArray.getFloat(9, Constants.defaultSpacing);
            cornerRadii[4] = cornerRadii[5] = typedArray.getFloat(7, Constants.defaultSpacing);
            cornerRadii[6] = cornerRadii[7] = typedArray.getFloat(6, Constants.defaultSpacing);

            setBackground(createLayeredBackground(context, typedArray.getInt(5, 0), typedArray.getInt(2, 6), cornerRadii));

            typedArray.recycle();
        }

        public CustomImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
            // Unlike CustomImageView, this constructor reads the same attributes as the
            // two-argument one, so style attributes apply here too.
            super(context, attrs, defStyleAttr);

            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.View);

            float[] cornerRadii = new float[8];
            cornerRadii[0] = cornerRadii[1] = typedArray.getFloat(8, Constants.defaultSpacing);
            cornerRadii[2] = cornerRadii[3] = typedArray.getFloat(9, Constants.defaultSpacing);
            cornerRadii[4] = cornerRadii[5] = typedArray.getFloat(7, Constants.defaultSpacing);
            cornerRadii[6] = cornerRadii[7] = typedArray.getFloat(6, Constants.defaultSpacing);

            setBackground(createLayeredBackground(context, typedArray.getInt(5, 0), typedArray.getInt(2, 6), cornerRadii));

            typedArray.recycle();
        }

    }


    /**
     * Builds its background exactly as CustomImageButton does: the same attribute indices,
     * defaults and radii.
     */
    public static class CustomBorderLessImageButton extends AppCompatImageButton {

        public CustomBorderLessImageButton(Context context) {
            super(context);
            setBackground(createBackground(context));
        }

        public CustomBorderLessImageButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.View);

            float[] cornerRadii = new float[8];
            cornerRadii[0] = cornerRadii[1] = typedArray.getFloat(8, Constants.defaultSpacing);
            cornerRadii[2] = cornerRadii[3] = typedArray.getFloat(9, Constants.defaultSpacing);
            cornerRadii[4] = cornerRadii[5] = typedArray.getFloat(7, Constants.defaultSpacing);
            cornerRadii[6] = cornerRadii[7] = typedArray.getFloat(6, Constants.defaultSpacing);

            setBackground(createLayeredBackground(context, typedArray.getInt(5, 0), typedArray.getInt(2, 6), cornerRadii));

            typedArray.recycle();
        }

        public CustomBorderLessImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.View);

            float[] cornerRadii = new float[8];
            cornerRadii[0] = cornerRadii[1] = typedArray.getFloat(8, Constants.defaultSpacing);
            cornerRadii[2] = cornerRadii[3] = typedArray.getFloat(9, Constants.defaultSpacing);
            cornerRadii[4] = cornerRadii[5] = typedArray.getFloat(7, Constants.defaultSpacing);
            cornerRadii[6] = cornerRadii[7] = typedArray.getFloat(6, Constants.defaultSpacing);

            setBackground(createLayeredBackground(context, typedArray.getInt(5, 0), typedArray.getInt(2, 6), cornerRadii));

            typedArray.recycle();
        }

    }


    /**
     * Same construction as CustomImageView: only the two-argument constructor reads background
     * type (index 5) and render style (index 2); radii are never passed, so style-6 gradients stay
     * square.
     */
    public static class CustomTextView extends AppCompatTextView {

        public CustomTextView(Context context) {
            super(context);
            setBackground(createBackground(context));
        }

        public CustomTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.View);
            setBackground(createStyledBackground(
                    context,
                    typedArray.getInt(5, 0),
                    typedArray.getInt(2, 6)
            ));

            typedArray.recycle();
        }

        public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setBackground(createBackground(context));
        }
    }

    /**
     * Changes only the text color from Style; it leaves the platform background in place.
     */
    public static class CustomColorTextView extends AppCompatTextView {

        public CustomColorTextView(Context context) {
            super(context);
            setTextColor(Style.getTextButtonNormalColor(context));
        }

        public CustomColorTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setTextColor(Style.getTextButtonNormalColor(context));
        }

        public CustomColorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setTextColor(Style.getTextButtonNormalColor(context));
        }
    }


    /**
     * Background handling matches CustomTextView: attributes are read only with the two-argument
     * constructor, with no corner radii.
     */
    public static class CustomRelativeLayout extends RelativeLayout {

        public CustomRelativeLayout(Context context) {
            super(context);
            setBackground(createBackground(context));
        }

        public CustomRelativeLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.View);
            setBackground(createStyledBackground(
                    context,
                    typedArray.getInt(5, 0),
                    typedArray.getInt(2, 6)
            ));
            typedArray.recycle();
        }

        public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setBackground(createBackground(context));
        }

    }


    /**
     * Has no three-argument constructor, so inflation goes through the two-argument one, which
     * reads attributes.
     */
    public static class CustomLinearLayout extends LinearLayout {

        public CustomLinearLayout(Context context) {
            super(context);
            setBackground(createBackground(context));
        }

        public CustomLinearLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.View);
            setBackground(createStyledBackground(
                    context,
                    typedArray.getInt(5, 0),
                    typedArray.getInt(2, 6)
            ));

            typedArray.recycle();
        }

    }


    /**
     * Builds its background like CustomImageButton and then sets the Style text color; radii from
     * XML reach every render style.
     */
    public static class CustomButton extends AppCompatButton {

        public CustomButton(Context context) {
            super(context);
            setBackground(createBackground(context));
            setTextColor(Style.getTextButtonNormalColor(context));
        }

        public CustomButton(Context context, AttributeSet attrs) {
            super(context, attrs);

            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.View);

            float[] cornerRadii = new float[8];
            cornerRadii[0] = cornerRadii[1] = typedArray.getFloat(8, Constants.defaultSpacing);
            cornerRadii[2] = cornerRadii[3] = typedArray.getFloat(9, Constants.defaultSpacing);
            cornerRadii[4] = cornerRadii[5] = typedArray.getFloat(7, Constants.defaultSpacing);
            cornerRadii[6] = cornerRadii[7] = typedArray.getFloat(6, Constants.defaultSpacing);

            setBackground(createLayeredBackground(context, typedArray.getInt(5, 0), typedArray.getInt(2, 6), cornerRadii));

            typedArray.recycle();

            setTextColor(Style.getTextButtonNormalColor(context));

        }

        public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.View);

            float[] cornerRadii = new float[8];
            cornerRadii[0] = cornerRadii[1] = typedArray.getFloat(8, Constants.defaultSpacing);
            cornerRadii[2] = cornerRadii[3] = typedArray.getFloat(9, Constants.defaultSpacing);
            cornerRadii[4] = cornerRadii[5] = typedArray.getFloat(7, Constants.defaultSpacing);
            cornerRadii[6] = cornerRadii[7] = typedArray.getFloat(6, Constants.defaultSpacing);

            setBackground(createLayeredBackground(context, typedArray.getInt(5, 0), typedArray.getInt(2, 6), cornerRadii));

            typedArray.recycle();

            setTextColor(Style.getTextButtonNormalColor(context));

        }


        /**
         * Like createButtonBackground but with caller-supplied radii: null or a length other than
         * eight gives uniform defaultSpacing corners in each gradient. Transparent strokes come
         * from the local Integer that hides the class field.
         */
        public static Drawable createStateListWithDefault(Context context, float[] buttonRadii, int backgroundType) {

            Integer highlightColor = Color.TRANSPARENT;
            IntArrayBuffer mIntArrayBuffer = new IntArrayBuffer();
            mIntArrayBuffer.push(highlightColor.intValue());

            StateListDrawable mStateListDrawable = new StateListDrawable();

            Drawable drawablePressed = createGradientDrawable(context, Style.getButtonPressedGradientColors(context), buttonRadii, highlightColor.intValue());
            Drawable drawableNormal = createGradientDrawable(context, Style.getButtonFocusGradientColors(context), buttonRadii, highlightColor.intValue());
            Drawable drawableFocus = createGradientDrawable(context, mIntArrayBuffer.getCurrent(), buttonRadii, highlightColor.intValue());
            Drawable drawableDisabled = createGradientDrawable(context, Style.getButtonDisabledGradientColors(context), buttonRadii, highlightColor.intValue());

            if (drawableDisabled != null) {
                mStateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, drawableDisabled);
            }

            mStateListDrawable.addState(new int[]{ android.R.attr.state_pressed, android.R.attr.state_enabled }, drawablePressed);
            mStateListDrawable.addState(new int[]{-android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed}, drawableFocus);

            mStateListDrawable.addState(new int[]{ android.R.attr.state_focused, android.R.attr.state_enabled }, drawableNormal);
            // Appended last, so it applies only when nothing earlier matched: an enabled view that
            // is selected but not focused or pressed. A selected and focused view hits the focused
            // entry first, which draws the same gradient.
            if (backgroundType == 13) {
                mStateListDrawable.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_enabled}, drawableNormal);
            }

            return mStateListDrawable;
        }


        /**
         * Resting state uses the normal gradient and focused state the focus gradient; strokes use
         * the class highlightColor. Used for types 4 and 13 and by createFallbackBackground.
         */
        public static Drawable createPressedStateList(Context context, float[] buttonRadii, int backgroundType) {

            StateListDrawable mStateListDrawable = new StateListDrawable();

            Drawable drawablePressed = createGradientDrawable(context, Style.getButtonPressedGradientColors(context), buttonRadii, highlightColor);
            Drawable drawableFocus = createGradientDrawable(context, Style.getButtonFocusGradientColors(context), buttonRadii, highlightColor);
            Drawable drawableNormal = createGradientDrawable(context, Style.getButtonNormalGradientColors(context), buttonRadii, highlightColor);
            Drawable drawableDisabled = createGradientDrawable(context, Style.getButtonDisabledGradientColors(context), buttonRadii, highlightColor);

            if (drawableDisabled != null) {
                mStateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, drawableDisabled);
            }

            mStateListDrawable.addState(new int[]{ android.R.attr.state_pressed, android.R.attr.state_enabled }, drawablePressed);
            mStateListDrawable.addState(new int[]{-android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed}, drawableNormal);

            mStateListDrawable.addState(new int[]{ android.R.attr.state_focused, android.R.attr.state_enabled }, drawableFocus);
            // Type 4 gets no selected entry, so an enabled view that is selected but neither
            // focused nor pressed matches nothing in that list.
            if (backgroundType == 13) {
                mStateListDrawable.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_enabled}, drawableFocus);
            }

            return mStateListDrawable;
        }

    }

}
