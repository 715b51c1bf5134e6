/*
 * Adapter delegate that renders featured feed items as header rows: isForItem claims items whose
 * featured flag is set, getItemLayoutId supplies the header layout, and bindItem writes the item's
 * title into that layout's title view.
 */
package com.renrilor.south.florida.mobile.campuslife.feeds.delegates;

import android.content.Context;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.feeds.models.FeedItem;
import com.multitype.adapter.base.AdapterItemDelegate;
import com.multitype.adapter.base.DelegateViewHolder;

public final class PublicFeedHeaderDelegate implements AdapterItemDelegate<FeedItem> {

    private Context context;

    public PublicFeedHeaderDelegate(Context context) {
        this.context = context;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.view_public_feed_item_header;
    }

    @Override
    public void bindItem(DelegateViewHolder holder, FeedItem item, int position) {
        // A null holder or a missing title view skips binding, and a null item sets the text to
        // null instead of a title.
        if (holder != null) {
            TextView viewById = (TextView) holder.findView(R.id.title);
            if (viewById != null) {
                viewById.setText(item != null ? item.getTitle() : null);
            }
        }
    }

    @Override
    public boolean isForItem(FeedItem item, int position) {
        return item.getFeatured();
    }
}
