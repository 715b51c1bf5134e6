/*
 * Binds non-featured feed rows that are not bookmarked to the default layout. It registers each
 * swipe view with the adapter's shared helper, then hands the item, callbacks and position to
 * FeedItemCustomView.
 */
package com.renrilor.south.florida.mobile.campuslife.feeds.delegates

import android.content.Context
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.renrilor.south.florida.mobile.campuslife.directory.R
import com.renrilor.south.florida.mobile.campuslife.feeds.FeedItemCustomView
import com.renrilor.south.florida.mobile.campuslife.feeds.models.FeedItem
import com.multitype.adapter.base.AdapterItemDelegate
import com.multitype.adapter.base.DelegateViewHolder

class UnselectedItemDelegate(private var context: Context?, private var actionDelegates: Array<out (FeedItem, Int) -> Unit>, private val swipeBinder: ViewBinderHelper): AdapterItemDelegate<FeedItem> {
    override fun getItemLayoutId(): Int {
        return R.layout.view_public_feed_layout
    }

    override fun bindItem(viewHolder: DelegateViewHolder?, item: FeedItem?, position: Int) {
        if (item != null) {
            val layout = viewHolder?.findView<FeedItemCustomView>(R.id.feed_custom_view) as FeedItemCustomView
            val swipe = viewHolder.findView<SwipeRevealLayout>(R.id.swipeLayout)
            // Keyed by title, the same key SelectedItemDelegate uses, so the helper treats a row
            // as one entry whichever layout shows it.
            swipeBinder.bind(swipe, item.title)
            layout.setData(item, actionDelegates, position, swipeBinder)
        }
    }

    override fun isForItem(item: FeedItem, position: Int): Boolean {
        // Featured items match neither this delegate nor SelectedItemDelegate, which leaves them
        // to another registered delegate.
        return !item.featured && !item.bookmarked
    }
}
