/*
 * Binds a ModuleOrderItem to a module-management row: the title, an optional caption, and either a
 * right arrow or a rearrange handle. Unchecked, non-expanded rows post a ModuleClickEvent carrying
 * the item on the default EventBus when tapped. Checked or expanded rows have no click listener.
 * clearData undoes the per-item changes so recycled rows start clean.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.common.util.ViewCrossfade;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModuleOrderItem;

public class ModuleItemViewHolder extends BaseViewHolder<ModuleOrderItem> {
    private ImageView rightArrow;
    private ImageView rearrangeHandle;
    private TextView childLabel;
    private TextView textLabel;

    public ModuleItemViewHolder(View itemView) {
        super(itemView);
        childLabel = (TextView) itemView.findViewById(R.id.module_management_child_label);
        textLabel = (TextView) itemView.findViewById(R.id.module_management_text_label);
        rightArrow = (ImageView) itemView.findViewById(R.id.module_management_right_arrow);
        rearrangeHandle = (ImageView) itemView.findViewById(R.id.module_management_handle_rearrange);
    }

    private void bindClickListener(final ModuleOrderItem clickedItem) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new ModuleClickEvent() {{
                    this.item = clickedItem;
                }});
            }
        });
    }

    private void clearClickListener() {
        itemView.setOnClickListener(null);
    }

    @Override
    public void bindItem(ModuleOrderItem item) {
        childLabel.setText(item.module.getTitle());

        // When both movable and pinned are set, the pinned text wins because it is written last.
        boolean hasText = item.movable || item.pinned;
        textLabel.setVisibility(hasText ? View.VISIBLE : View.GONE);

        if (item.movable) {
            textLabel.setText(R.string.module_management_default_text);
        }

        if (item.pinned) {
            textLabel.setText(R.string.module_management_footer_item_text);
        }

        // Checked rows crossfade from the arrow to the rearrange handle and lose their click
        // listener; unchecked rows do the reverse.
        if (item.checked) {
            ViewCrossfade.crossfade(rightArrow, rearrangeHandle, 300);
            clearClickListener();

        } else {
            bindClickListener(item);
            ViewCrossfade.crossfade(rearrangeHandle, rightArrow, 300);
        }
        ThemeTint.tintImage(rightArrow);

        // Expanded rows hide the arrow; the click listener is cleared here only when the checked
        // branch has not already done so.
        if (item.expanded) {
            if (!item.checked) {
                clearClickListener();
            }

            rightArrow.setVisibility(View.GONE);
        }
    }

    @Override
    public void clearData() {
        childLabel.setText("");
        itemView.setOnClickListener(null);
        // Restores the arrow that an expanded item hid, since bindItem only ever hides it
        // directly.
        rightArrow.setVisibility(View.VISIBLE);
    }

    public static class ModuleClickEvent {
        public ModuleOrderItem item;
    }
}
