/*
 * Binds a ListItem group header row. bindGroup fills the label, colour, checkbox state, height and
 * content description, and wires a row click that flips the item's visible flag. That click also
 * passes the item to the Attachable received through onAttached. Nothing is filled unless
 * item.hidden is true.
 */
package com.renrilor.south.florida.mobile.campuslife.common.decor;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Attachable;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.c.a.util.CommonUtils;

public class GroupHeaderViewHolder
        extends BaseViewHolder
        implements Attachable.AttachListener
{
    private TextView headerText;
    @SuppressWarnings("WeakerAccess")
    protected CheckBox checkBox;
    private Attachable listener;

    public GroupHeaderViewHolder(View itemView) {
        super(itemView);
        headerText = (TextView) itemView.findViewById(R.id.module_management_group_header_text);
        checkBox = (CheckBox) itemView.findViewById(R.id.module_management_image_button);
    }

    @Override
    public void bindItem(MenuItem2 baseItem) {
        // Only a ListItem may be passed; any other MenuItem2 fails the cast with
        // ClassCastException.
        bindGroup((ListItem) baseItem);
    }

    @Override
    public void onAttached(Attachable attachable) {
        listener = attachable;
    }

    public void bindGroup(final ListItem item) {
        // setContentVisible is given item.hidden itself, and the same flag gates all the binding
        // below.
        setContentVisible(item.hidden);

        if (item.hidden) {
            if (item.pinned) {
                SpannableString str = new SpannableString(item.label);
                // The bold span covers the whole label, from index 0 to its length.
                str.setSpan(new StyleSpan(Typeface.BOLD), 0, item.label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                headerText.setText(str);
            } else {
                headerText.setText(item.label);
            }

            // position is used as a colour resource id; 0 or less keeps the current text colour.
            if (item.position > 0) {
                headerText.setTextColor(ContextCompat.getColor(itemView.getContext(), item.position));
            }

            // The checkbox only mirrors state; clicks are taken by the whole row.
            checkBox.setClickable(false);
            checkBox.setChecked(item.visible);

            itemView.setOnClickListener(null);
            if (item.enabled) {
                // The row listener of an earlier item is removed above, so only an enabled item
                // gets a click listener on a recycled holder.
                itemView.setOnClickListener(v -> {
                    // expanded items always end up unchecked
                    item.visible = !item.expanded && !item.visible;
                    checkBox.setChecked(item.visible);

                    if (listener != null) {
                        listener.bindItem(item);
                    }
                });
            }

            if (item.depth > 0) {
                // Depth is used as a dimension resource for the row height.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, itemView.getContext().getResources().getDimensionPixelSize(item.depth));
                // The new params replace any the view had, and its width becomes wrap-content.
                itemView.setLayoutParams(params);
            }

            if (!CommonUtils.isBlank(item.tag)) {
                itemView.setContentDescription(item.tag);
            }
        }
    }

    @Override
    public void clearData() {
        headerText.setText("");
        checkBox.setOnClickListener(null);
        // Releasing the Attachable stops a recycled holder from reporting clicks to its previous
        // owner.
        listener = null;
    }
}
