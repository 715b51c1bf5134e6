/*
 * A checkable tile that shows a module's drawable on a check box with its label below, and
 * recolors itself when checked. The constructor only sets a default model. The child views, colors
 * and checked color exist only after onFinishInflate, so setModel, setChecked and toggle need
 * inflation to have finished first. The checked state is kept in the checked field and applied to
 * the text, background, check box and tint together.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui.customviews;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModulePosition;

public class ModuleManagementButton extends LinearLayout implements Checkable {
    private CheckBox imageCheckBox;
    private TextView footerText;
    private ModulePosition model;

    private int activeColor;
    private int inactiveColor;
    private int backgroundColor;
    private int checkedColor;

    private boolean checked = false;

    public ModuleManagementButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default model, shown until setModel replaces it; bindModel reads row as a drawable
        // resource and column as a string resource.
        model = new ModulePosition(R.drawable.module_management_feed_button_selector, R.string.feed);
    }

    private void loadColors() {
        inactiveColor = ContextCompat.getColor(getContext(), R.color.module_management_layout_inactive_color);
        activeColor = ContextCompat.getColor(getContext(), R.color.white);
        backgroundColor = ContextCompat.getColor(getContext(), R.color.module_management_layout_background);
    }

    private void inflateViews() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Attaching to this layout makes the inflated children part of the button itself, so the
        // lookups below search its own subtree.
        View rootView = layoutInflater.inflate(R.layout.module_management_button_view, this, true);
        imageCheckBox = (CheckBox) rootView.findViewById(R.id.module_management_image);
        footerText = (TextView) rootView.findViewById(R.id.module_management_footer_text);
        bindModel();
    }

    private void bindModel() {
        imageCheckBox.setBackground(ContextCompat.getDrawable(getContext(), model.row));
        footerText.setText(model.column);
    }

    // Touches go to the button as a whole, never to its child views.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    public ModulePosition getModel() {
        return model;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadColors();
        inflateViews();
        // A theme color, when one is set, takes precedence; otherwise the header color resource is
        // used for the checked text and tint.
        checkedColor = Style.hasThemeColor() ? Style.getAppThemeColor(getContext()) : ContextCompat.getColor(getContext(),
                R.color.module_management_fragment_header_color);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // When checked, the text and tint use the checked color on the white background; when
        // unchecked, they use the inactive color on the layout background.
        footerText.setTextColor(checked ? checkedColor : inactiveColor);
        setBackgroundColor(checked ? activeColor : backgroundColor);
        imageCheckBox.setChecked(checked);
        ThemeTint.setCheckBoxTintColor(imageCheckBox, checked ? checkedColor : inactiveColor);
        invalidate();
    }

    public void setModel(ModulePosition model) {
        this.model = model;
        // Rebinds at once, so the child views must already be inflated.
        bindModel();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Flips the field first, then setChecked reapplies the new state to every child view.
        checked = !checked;
        setChecked(checked);
    }
}
