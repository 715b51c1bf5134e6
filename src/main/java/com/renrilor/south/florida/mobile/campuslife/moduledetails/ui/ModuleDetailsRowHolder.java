/*
 * Binds one ModuleDetailsItem to a row that has a title, an optional "current" line and a
 * theme-tinted switch, and reports switch changes on the default EventBus. bindItem keeps the
 * model and sets the switch state. It attaches this holder as the change listener only after that,
 * and clearData detaches it again before the holder is reused. On a toggle, the model's selected
 * flag is changed in place and a RowCheckedEvent carrying that same model is posted.
 */
package com.renrilor.south.florida.mobile.campuslife.moduledetails.ui;

import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.moduledetails.model.ModuleDetailsItem;

import org.greenrobot.eventbus.EventBus;

public class ModuleDetailsRowHolder extends BaseViewHolder<ModuleDetailsItem> implements CompoundButton.OnCheckedChangeListener {

    private TextView        currentText;
    private TextView        optionText;
    private SwitchCompat    optionSwitch;
    private ModuleDetailsItem   model;

    public ModuleDetailsRowHolder(final View itemView) {
        super(itemView);
        optionText      = (TextView) itemView.findViewById(R.id.detail_option_text);
        optionSwitch    = (SwitchCompat) itemView.findViewById(R.id.detail_switch);
        currentText     = (TextView) itemView.findViewById(R.id.detail_current_text);
        ThemeTint.tintSwitch(optionSwitch);
    }

    @Override
    public void bindItem(final ModuleDetailsItem model) {
        this.model = model;

        optionSwitch.setChecked(model.selected);
        optionSwitch.setEnabled(model.enabled);
        // The model's visible flag controls whether the switch takes clicks, separately from
        // enabled.
        optionSwitch.setClickable(model.visible);

        // A positive titleResId is used as a string resource. A non-empty value is set afterwards
        // and wins: with both a title id and value "X", the row shows "X".
        if(model.titleResId > 0){
            optionText.setText(model.titleResId);
        }
        if(!TextUtils.isEmpty(model.value)) {
            optionText.setText(model.value);
        }
        // A non-empty ownerId is formatted into the prefix string resource. A null or empty one
        // hides the line with GONE, so it takes no space.
        if(!TextUtils.isEmpty(model.ownerId)) {
            currentText.setVisibility(View.VISIBLE);
            currentText.setText(itemView.getContext().getString(R.string.module_details_current_title_prefix, model.ownerId));
        }
        else {
            currentText.setVisibility(View.GONE);
        }
        // The listener is attached last, so the setChecked call above cannot post an event for
        // this bind while clearData has removed the earlier listener.
        optionSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // The shared model is changed in place, so a later bind of the same item shows the new
        // switch state.
        model.selected = isChecked;
        EventBus.getDefault().post(new RowCheckedEvent(model));
    }

    @Override
    public void clearData() {
        currentText.setText("");
        // Detaching here stops a recycled holder from posting events for the model it showed
        // before.
        optionSwitch.setOnCheckedChangeListener(null);
    }


    /**
     * The event carries the item that was toggled, with selected already updated. Its constructor
     * is package-private, so it can only be created within this package.
     */
    public static class RowCheckedEvent {
        public final ModuleDetailsItem model;

        RowCheckedEvent(final ModuleDetailsItem model) {
            this.model = model;
        }
    }

}
