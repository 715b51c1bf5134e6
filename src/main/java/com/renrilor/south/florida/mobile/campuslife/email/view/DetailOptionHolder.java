/*
 * Binds a DetailRowItem to a row that shows the account email as its title and a switch for the
 * push setting held in PushStore. Both the switch and a click anywhere on the row change that
 * setting. Each change also rewrites the row's accessibility description.
 */
package com.renrilor.south.florida.mobile.campuslife.email.view;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.DetailRowItem;
import com.renrilor.south.florida.mobile.campuslife.email.store.PushStore;

public class DetailOptionHolder
    extends BaseViewHolder<DetailRowItem> {

    protected final TextView titleView;
    private final SwitchCompat toggle;

    public DetailOptionHolder(View view) {
        super(view);
        titleView = (TextView) view.findViewById(R.id.detail_option_text);
        toggle = (SwitchCompat) view.findViewById(R.id.detail_switch);
        // This row layout also has a current-value text that is not used here, so it is hidden
        // once at construction.
        hideCurrentText(view);
        ThemeTint.tintSwitch(toggle);
    }

    private void updateDescription(DetailRowItem row, boolean state) {
        String email = row.source.getEmail();
        String currentState = state ? "On" : "Off";
        String action = state ? "Disable" : "Enable";
        // The format string receives the email, the current state and the opposite action; for
        // example, a checked switch gives "On" with "Disable".
        String string = itemView.getContext().getString(R.string.accessibility_notification_filter_screen, email, currentState, action, email);
        itemView.setContentDescription(string);
    }

    private void hideCurrentText(View view) {
        view.findViewById(R.id.detail_current_text).setVisibility(View.GONE);
    }

    @Override
    public void bindItem(DetailRowItem row) {
        titleView.setText(row.source.getEmail());
        // The switch reads one push flag with no account argument, so the state shown does not
        // depend on which account the row holds.
        toggle.setChecked(PushStore.isPushEnabled());
        updateDescription(row, toggle.isChecked());

        toggle.setEnabled(true);
        toggle.setOnCheckedChangeListener(
            (view, checked) -> {
                PushStore.setPushEnabled(checked);
                updateDescription(row, checked);
            });
        // A row click flips the switch, which fires the checked-change listener above and so
        // updates both PushStore and the description.
        itemView.setOnClickListener((view) -> toggle.setChecked(!toggle.isChecked()));
    }

    @Override
    public void clearData() {
        itemView.setContentDescription("");
    }

}
