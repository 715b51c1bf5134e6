/*
 * Holds one snapshot of the search state. Its three fields are set only by the constructor and are
 * compared together as a single value.
 */
package com.renrilor.south.florida.mobile.campuslife.feeds.custom;

import kotlin.jvm.internal.Intrinsics;

/**
 * Search state: whether there are items, whether filtering has completed,
 * and the current search term.
 */
public final class SearchObservable {
    private boolean hasItems;
    private boolean filteringComplete;
    private String searchTerm;

    public SearchObservable(boolean hasItems, boolean filteringComplete, String searchTerm) {
        this.hasItems = hasItems;
        this.filteringComplete = filteringComplete;
        this.searchTerm = searchTerm;
    }

    public final boolean getHasItems() {
        return this.hasItems;
    }

    public final boolean isFilteringComplete() {
        return this.filteringComplete;
    }

    public final String getSearchTerm() {
        return this.searchTerm;
    }

    /**
     * Two instances are equal when both flags match and the search terms are equal; two null terms
     * count as equal.
     */
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof SearchObservable) {
                SearchObservable observable = (SearchObservable) other;
                if (this.hasItems == observable.hasItems && this.filteringComplete == observable.filteringComplete && Intrinsics.areEqual(this.searchTerm, observable.searchTerm)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * The fields are combined as ((hasItems * 31) + filteringComplete) * 31 + the term's hash. For
     * true, false and a null term this gives (31 + 0) * 31 + 0 = 961.
     */
    public int hashCode() {
        int result = (this.hasItems ? 1 : 0) * 31;
        result = (result + (this.filteringComplete ? 1 : 0)) * 31;
        String term = this.searchTerm;
        return result + (term != null ? term.hashCode() : 0);
    }

    public String toString() {
        return "SearchObservable(hasItems=" + this.hasItems + ", isFilteringComplete=" + this.filteringComplete + ", searchTerm=" + this.searchTerm + ")";
    }
}
