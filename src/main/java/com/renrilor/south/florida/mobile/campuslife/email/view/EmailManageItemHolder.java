/*
 * Shows an EmailAddress row whose selection is marked by striking through the email and changing
 * the icon tint. The warning color means unselected and the active color means selected. Clicking
 * the row flips the item's selected flag and updates the span and the tint in place.
 */
package com.renrilor.south.florida.mobile.campuslife.email.view;

import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailManageItem;

public class EmailManageItemHolder
    extends BaseViewHolder<EmailManageItem> {

    private final TextView titleView;
    private final ImageView iconView;
    /**
     * One span instance per holder, so setting it again moves it rather than adding a second one,
     * and removeSpan clears it completely.
     */
    private CharacterStyle strikeSpan;
    private Integer activeColor;
    private Integer warningColor;

    EmailManageItemHolder(View root) {
        super(root);
        titleView = (TextView) root.findViewById(R.id.email_manage_item_text);
        iconView = (ImageView) root.findViewById(R.id.email_manage_item_icon);
        strikeSpan = new StrikethroughSpan();
        activeColor = ContextCompat.getColor(root.getContext(), R.color.fab_text_color);
        warningColor = ContextCompat.getColor(root.getContext(), R.color.warning_color);
        ThemeTint.setImageTintColor(iconView, warningColor);
    }

    @Override
    public void bindItem(EmailManageItem item) {
        final String title = item.address.getEmail();
        // The SPANNABLE buffer type is what allows getText to be cast to Spannable for the strike
        // span.
        titleView.setText(title, TextView.BufferType.SPANNABLE);
        // Binding sets fresh text, so the strike is added only for an already selected item and
        // covers the whole email, from 0 to its length.
        if (item.selected) {
            ((Spannable) titleView.getText()).setSpan(strikeSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ThemeTint.setImageTintColor(iconView, activeColor);
        } else {
            // The tint is set in both branches because a holder may be bound again after showing a
            // different item.
            ThemeTint.setImageTintColor(iconView, warningColor);
        }
        itemView.setOnClickListener(
            (view) -> {
                // The flag lives on the item rather than the holder, so the choice is kept when
                // the row is bound again.
                item.selected = !item.selected;
                if (!item.selected) {
                    ((Spannable) titleView.getText()).removeSpan(strikeSpan);
                    ThemeTint.setImageTintColor(iconView, warningColor);
                } else {
                    ((Spannable) titleView.getText()).setSpan(strikeSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ThemeTint.setImageTintColor(iconView, activeColor);
                }
            });
    }

    @Override
    public void clearData() {
        itemView.setContentDescription("");
    }

}
