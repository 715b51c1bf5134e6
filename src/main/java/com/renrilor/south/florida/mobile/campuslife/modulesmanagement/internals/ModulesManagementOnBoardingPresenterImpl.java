/*
 * Runs the onboarding step that lets the user reorder feed modules. onStart loads the FeedLayout
 * modules on a background thread, switches their display items, then passes the list to the view
 * on the main thread. onNextStep only posts SkipEvent. onSkip stores FeedLayout as the user
 * layout, rebuilds the module tables through the feed path, then posts TextHolder.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Handler;
import android.os.Looper;

import com.renrilor.south.florida.mobile.campuslife.common.BasePresenter;
import com.renrilor.south.florida.mobile.campuslife.common.events.SkipEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.TextHolder;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ModulesManagementOnBoardingPresenter;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ModulesManagementView;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModuleOrderItem;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class ModulesManagementOnBoardingPresenterImpl extends BasePresenter implements ModulesManagementOnBoardingPresenter {

    private ModulesManagementView view;
    /**
     * A single worker thread, so loads from repeated starts run one at a time, in order.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Used to move the view calls back onto the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private ModuleLayoutCache layoutCache;
    private LayoutPreferenceStore preferenceStore;
    private EventBus eventBus;

    public ModulesManagementOnBoardingPresenterImpl(ModulesManagementView view,
                                                    ModuleLayoutCache layoutCache,
                                                    LayoutPreferenceStore preferenceStore,
                                                    EventBus eventBus) {
        this.view = view;
        this.layoutCache = layoutCache;
        this.preferenceStore = preferenceStore;
        this.eventBus = eventBus;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        view.showMessage(R.string.title_feed_on_boarding);

        // modules are loaded off the main thread, then shown on it
        executor.execute(() -> {
            List<ListItem> modulesItem = layoutCache.getModules("FeedLayout");
            // Must follow getModules in the same task, because setLoading acts on the pair that
            // call just cached.
            layoutCache.setLoading(true);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    view.setItems(modulesItem);
                    view.showLoading();
                }
            });
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        // Undone on each pause; the next onStart shows it again.
        view.hideLoading();
    }

    /**
     * Overridden to do nothing, so this presenter gets no bus events, though it still posts to
     * eventBus.
     */
    @Override
    protected void registerBus() {
        //prevent register
    }

    @Override
    public void merge(MenuItem2 current, MenuItem2 target) {
        if (current instanceof ModuleOrderItem && target instanceof ModuleOrderItem) {
            ModuleOrderItem currentItem = (ModuleOrderItem) current;
            ModuleOrderItem targetItem = (ModuleOrderItem) target;
            currentItem.swapWith(targetItem);
        }
    }

    @Override
    public void onNextStep() {
        // Saves nothing. Only onSkip stores the layout.
        eventBus.post(new SkipEvent());
    }

    @Override
    public void onSkip() {
        // Stored before onLayoutChanged, the same order the phone presenter uses when saving.
        preferenceStore.saveLayoutPref("FeedLayout");
        preferenceStore.onLayoutChanged("FeedLayout");
        eventBus.post(new TextHolder());
    }
}
