package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.notifications.model.NotificationItem;

import org.greenrobot.eventbus.EventBus;

/**
 * Switch row for one chat channel of the chat settings. A selected item switches the
 * subscription's active flag (hidden channels, blocked members), any other its push flag. The
 * changed flag records whether the switch now differs from what was stored, so ChatNotifier can
 * store or turn back the change; each change is posted as a StateChangedEvent.
 */
public class ChatRowHolder extends BaseViewHolder<NotificationItem> {

    private final TextView titleText;
    private final SwitchCompat optionSwitch;

    public ChatRowHolder(View itemView) {
        super(itemView);
        titleText = (TextView) itemView.findViewById(R.id.detail_option_text);
        optionSwitch = (SwitchCompat) itemView.findViewById(R.id.detail_switch);
        itemView.findViewById(R.id.detail_current_text).setVisibility(View.GONE);
        ThemeTint.tintSwitch(optionSwitch);
    }

    @Override
    public void bindItem(final NotificationItem item) {
        titleText.setText(item.item.getTitle());
        optionSwitch.setOnCheckedChangeListener(null);
        if (item.selected) {
            optionSwitch.setChecked(item.item.isActive());
            optionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                item.item.setActive(isChecked);
                item.item.setHasChanged(!item.item.isHasChanged());
                EventBus.getDefault().post(new StateChangedEvent(item));
            });
        } else {
            optionSwitch.setChecked(item.item.isPushActive());
            optionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                item.item.setPushActive(isChecked);
                item.item.setHasPushChanged(!item.item.isHasPushChanged());
                EventBus.getDefault().post(new StateChangedEvent(item));
            });
        }
        itemView.setOnClickListener(v -> optionSwitch.setChecked(!optionSwitch.isChecked()));
    }

    @Override
    public void clearData() {
        optionSwitch.setOnCheckedChangeListener(null);
    }

    /** The row whose switch changed. */
    public static class StateChangedEvent {
        public final NotificationItem item;

        StateChangedEvent(NotificationItem item) {
            this.item = item;
        }
    }
}
