/*
 * Binds one NotificationItem to a row with a title and a switch. Depending on the item's selected
 * field, the switch toggles either its active flag or its push-active flag, and the row's spoken
 * description is kept in step with the switch.
 */
package com.renrilor.south.florida.mobile.campuslife.notifications.ui;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.util.DirectoryStore;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.notifications.model.NotificationItem;

public class DetailOptionViewHolder extends BaseViewHolder<NotificationItem> {

    private final TextView detailText;
    private final SwitchCompat detailSwitch;

    public DetailOptionViewHolder(View v) {
        super(v);
        detailText = (TextView) v.findViewById(R.id.detail_option_text);
        detailSwitch = (SwitchCompat) v.findViewById(R.id.detail_switch);
        hideCurrentText(v);
        ThemeTint.tintSwitch(detailSwitch);
    }

    /**
     * Formats the accessibility string with the title, the current state and the opposite action.
     * For example, a checked switch gives "On" and "Disable", with the title used twice.
     */
    private void updateContentDescription(NotificationItem item, boolean state) {
        final String sourceName = item.item.getTitle();
        final String switchState = state ? "On" : "Off";
        final String descriptionState = state ? "Disable" : "Enable";

        final String accessibility = itemView.getContext().getString(R.string.accessibility_notification_filter_screen, sourceName, switchState, descriptionState, sourceName);
        itemView.setContentDescription(accessibility);
    }

    private void hideCurrentText(View v) {
        v.findViewById(R.id.detail_current_text).setVisibility(View.GONE);
    }

    private void refreshSource(NotificationItem item) {
        DirectoryStore.put(item.item);
    }

    @Override
    public void bindItem(NotificationItem item) {
        detailText.setText(item.item.getTitle());
        // Clearing the old listener first stops the setChecked calls below from firing the
        // listener of the item this recycled holder showed before.
        detailSwitch.setOnCheckedChangeListener(null);
        // Selected items only change the in-memory active flag and mark it changed. The other
        // branch also writes the source back to DirectoryStore on every toggle.
        if (item.selected) {
            detailSwitch.setChecked(item.item.isActive());
            updateContentDescription(item, detailSwitch.isChecked());
            detailSwitch.setEnabled(item.item.isKeyValid());
            detailSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                item.item.setActive(isChecked);
                item.item.setHasChanged(true);
                updateContentDescription(item, isChecked);
            });
        } else {
            detailSwitch.setChecked(item.item.isPushActive());
            updateContentDescription(item, detailSwitch.isChecked());
            detailSwitch.setEnabled(item.item.isPushKeyValid());
            detailSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                item.item.setPushActive(isChecked);
                item.item.setHasPushChanged(true);
                refreshSource(item);
                updateContentDescription(item, isChecked);
            });
        }
        // Tapping anywhere on the row flips the switch, which then runs through the listener set
        // above.
        itemView.setOnClickListener(v -> detailSwitch.setChecked(!detailSwitch.isChecked()));
    }

    @Override
    public void clearData() {
        // Only the description is reset; the listeners stay until the next bindItem replaces them.
        itemView.setContentDescription("");
    }
}
