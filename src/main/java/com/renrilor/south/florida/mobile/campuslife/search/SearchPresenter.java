/*
 * Presenter contract: search(term) starts a search; cancelPendingSearch drops one not yet run.
 */
package com.renrilor.south.florida.mobile.campuslife.search;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;

public interface SearchPresenter extends Presenter{
    void search(String term);
    void cancelPendingSearch();
}
