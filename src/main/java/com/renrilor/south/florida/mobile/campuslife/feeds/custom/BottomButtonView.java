/*
 * A bottom bar with a positive and a negative action, each shown as a button and an image, built
 * by inflating BottomButtonBinding into this ConstraintLayout. The constructor reads optional XML
 * attributes for the images, labels and text color, tints the positive image, and then wires the
 * clicks. On each side the button and the image run the same callback. That callback is looked up
 * through getPositive or getNegative at click time, so callers can set positive and negative after
 * construction, as long as they do it before the first click.
 */
package com.renrilor.south.florida.mobile.campuslife.feeds.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.bindings.BottomButtonBinding;

public final class BottomButtonView extends ConstraintLayout {
    private BottomButtonBinding binding;
    public Function0<Unit> positive;
    public Function0<Unit> negative;

    public BottomButtonView(Context context) {
        this(context, null, 0);
    }

    public BottomButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors delegate here with a null or zero default, so all setup happens in
     * this three-argument form.
     */
    public BottomButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing true attaches the inflated layout as children of this view, so no addView call
        // is needed afterwards.
        this.binding = BottomButtonBinding.inflate(LayoutInflater.from(context), (ViewGroup) this, true);
        TypedArray array;
        // Without attributes, as from the one-argument constructor, the images and labels keep the
        // values from the layout itself.
        if (attrs != null) {
            array = context.obtainStyledAttributes(attrs, R.styleable.TwoButtonBottomMenu, 0, 0);
            // Each check asks for a resource id with -1 as the fallback, so an image is replaced
            // only when the attribute references a drawable. Index 2 feeds the positive image and
            // index 0 the negative one.
            if (array.getResourceId(2, -1) != -1) {
                this.binding.positiveImage.setImageDrawable(array.getDrawable(2));
            }

            if (array.getResourceId(0, -1) != -1) {
                this.binding.negativeImage.setImageDrawable(array.getDrawable(0));
            }

            // A referenced string is read through getString. Otherwise getText returns the literal
            // text, or null when the attribute is absent, and null leaves the button with empty
            // text.
            if (array.getResourceId(3, -1) != -1) {
                Button button = this.binding.btnPositive;
                button.setText((CharSequence) array.getString(3));
            } else {
                Button button = this.binding.btnPositive;
                button.setText(array.getText(3));
            }

            if (array.getResourceId(1, -1) != -1) {
                Button button = this.binding.btnNegative;
                button.setText((CharSequence) array.getString(1));
            } else {
                Button button = this.binding.btnNegative;
                button.setText(array.getText(1));
            }

            // The color is applied to both buttons only when attribute 4 is a resource reference.
            if (array.getResourceId(4, -1) != -1) {
                int color = array.getColor(4, R.color.feed_black);
                this.binding.btnNegative.setTextColor(color);
                this.binding.btnPositive.setTextColor(color);
            }

            // Recycled after its last read; the TypedArray must not be read again after this.
            array.recycle();
        }

        // Only the positive image is tinted, and the tint is applied whether or not attributes
        // were given.
        ThemeTint.tintImage(this.binding.positiveImage);
        this.bindClickListeners();
    }

    /**
     * Four listeners are registered, and the button and image on each side map to the same
     * callback, so a tap on either one does the same thing.
     */
    private final void bindClickListeners() {
        this.binding.btnPositive.setOnClickListener((OnClickListener) (new OnClickListener() {
            public final void onClick(View it) {
                BottomButtonView.this.getPositive().invoke();
            }
        }));
        this.binding.positiveImage.setOnClickListener((OnClickListener) (new OnClickListener() {
            public final void onClick(View it) {
                BottomButtonView.this.getPositive().invoke();
            }
        }));
        this.binding.btnNegative.setOnClickListener((OnClickListener) (new OnClickListener() {
            public final void onClick(View it) {
                BottomButtonView.this.getNegative().invoke();

            }
        }));
        this.binding.negativeImage.setOnClickListener((OnClickListener) (new OnClickListener() {
            public final void onClick(View it) {
                BottomButtonView.this.getNegative().invoke();

            }
        }));
    }

    public final BottomButtonBinding getBinding() {
        return this.binding;
    }

    /**
     * Only the binding inflated in the constructor received the attribute values and the click
     * listeners; a binding set here does not get them.
     */
    public final void setBinding(BottomButtonBinding binding) {
        this.binding = binding;
    }

    public final Function0<Unit> getNegative() {
        return this.negative;
    }

    public final void setNegative(Function0<Unit> negative) {
        this.negative = negative;
    }

    public final Function0<Unit> getPositive() {
        return this.positive;
    }

    public final void setPositive(Function0<Unit> positive) {
        this.positive = positive;
    }
}
