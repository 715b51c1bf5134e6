package com.renrilor.south.florida.mobile.campuslife.email;

import com.c.a.courses.Response;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Updatable;

import java.util.concurrent.Future;

/**
 * Starts the request for one page (by index) and is told when the loaded data arrives.
 *
 * @param <T> the type of the loaded data
 */
public abstract class PagedSource<T> implements Updatable<T> {

    /**
     * Starts the request for the given page.
     *
     * @return the pending request, or null when there is no such page
     */
    public abstract Future<Response> loadPage(int page);

    /**
     * Called with the loaded data.
     */
    public abstract void onLoaded(T data);

    /**
     * Updatable's setData hands the data straight to onLoaded, so a subclass implements only
     * onLoaded. Overriding setData would bypass it.
     */
    @Override
    public void setData(T data) {
        onLoaded(data);
    }
}
