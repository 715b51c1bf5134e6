/*
 * Backs a feed list whose rows are drawn by per-item delegates: bookmarked rows by
 * SelectedItemDelegate and the others by UnselectedItemDelegate, both sharing one swipe helper.
 * Search runs through FeedFilter. getFilter copies originalItems, performFiltering matches titles,
 * and publishResults either swaps mDatas for the matches or restores the full list. Each outcome
 * is pushed to the subject given to setFilterSubject, which must be called before the first search
 * publishes, because the lateinit field throws otherwise.
 */
package com.renrilor.south.florida.mobile.campuslife.feeds.delegates

import android.content.Context
import android.widget.Filterable
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.renrilor.south.florida.mobile.campuslife.feeds.custom.SearchObservable
import com.renrilor.south.florida.mobile.campuslife.feeds.models.FeedItem
import com.multitype.adapter.AdapterDelegateAdapter
import io.reactivex.subjects.PublishSubject

class FeedAdapter(context: Context?, list: List<FeedItem>?, vararg actionDelegate: (FeedItem, Int) -> Unit): AdapterDelegateAdapter<FeedItem>(context, list), Filterable {

    private val swipeBinder = ViewBinderHelper()
    private lateinit var onFilteringSubscribe: PublishSubject<SearchObservable>
    /**
     * Full list used to restore after a search. init makes it the same list object as mDatas, so
     * addItems before any search also grows it, while after applyFilter new items go only into the
     * filtered list.
     */
    private var originalItems : List<FeedItem> = mutableListOf()

    /** Delegates */
    init {
        originalItems = mDatas
        // The same helper is handed to both item delegates, so swiping one row open closes any
        // other open row.
        swipeBinder.setOpenOnlyOne(true)
        addDelegate(UnselectedItemDelegate(context, actionDelegate, swipeBinder))
        addDelegate(PublicFeedHeaderDelegate(context))
        addDelegate(SelectedItemDelegate(context, actionDelegate, swipeBinder))
    }

    /** Active Searching Filter */
    private fun applyFilter(results: MutableList<FeedItem>, seq: CharSequence?) {
        mDatas = results
        notifyDataChanged()
        onFilteringSubscribe.onNext(SearchObservable(this.hasItems(), false, seq?.toString()))
    }

    override fun getFilter(): android.widget.Filter {
        return FeedFilter(originalItems.toMutableList(), this)
    }

    class FeedFilter(private val items: MutableList<FeedItem>, private val adapter: FeedAdapter): android.widget.Filter() {

        override fun performFiltering(constraint: CharSequence?) : FilterResults {

            var filtered: MutableList<FeedItem> = java.util.ArrayList<FeedItem>()
            val filter = constraint.toString()

            if (filter.isEmpty()) {
                filtered = items
            }
            else {
                for(item in items) {
                    // Case-insensitive substring match on title: the query "bus" keeps "Campus Bus
                    // Map" and drops "Dining Hours", while an empty query keeps every item.
                    if(item.title?.contains(filter.lowercase(), ignoreCase = true)!!) {
                        filtered.add(item)
                    }
                }
            }

            val filterResults = FilterResults()
            filterResults.count = filtered.size
            filterResults.values = filtered

            return filterResults
        }

        override fun publishResults(seq: CharSequence?, results: FilterResults?) {
            // An empty query restores originalItems instead of showing the filtered copy, and
            // reports true with no query text.
            if(seq == "") {
                adapter.restoreItems()
            } else {
                val filteredResults: MutableList<FeedItem> = results?.values as MutableList<FeedItem>
                adapter.applyFilter(filteredResults, seq)
            }
        }
    }

    /** Re-initialize Filtered State */
    private fun restoreItems() {
        mDatas = originalItems
        notifyDataChanged()
        onFilteringSubscribe.onNext(SearchObservable(this.hasItems(), true, null))
    }

    /** Public API Functions */
    fun setFilterSubject(subject: PublishSubject<SearchObservable>) {
        onFilteringSubscribe = subject
    }

    fun addItems(data: List<FeedItem>) {
        mDatas.addAll(data)
        notifyDataChanged()
    }

    fun clearItems() {
        mDatas.clear()
        notifyDataChanged()
    }

    fun hasItems() : Boolean {
        return mDatas.size > 0
    }

    fun clearSelections() {
        mDatas.forEach {
            it.bookmarked = false
        }
        notifyDataChanged()
    }

    /** Bookmarks the item, moving it over to SelectedItemDelegate when the row is rebound. */
    fun selectItem(item: FeedItem, position: Int) {
        item.bookmarked = true
        notifyItemChanged(position)
    }

    fun removeItem(item: FeedItem, position: Int) {
        mDatas.remove(item)
        notifyItemRemoved(position)
        // Rebinds the rows after the removed one, so the position each delegate passes to its
        // action callbacks matches the shifted index.
        notifyItemRangeChanged(position, mDatas.size)
    }
}
