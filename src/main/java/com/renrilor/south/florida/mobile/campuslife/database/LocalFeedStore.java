package com.renrilor.south.florida.mobile.campuslife.database;

import com.renrilor.south.florida.mobile.campuslife.database.entities.LocalFeedEntity;
import com.renrilor.south.florida.mobile.campuslife.database.entities.LocalFeedEntityInfo;
import com.renrilor.south.florida.mobile.campuslife.feeds.models.FeedItem;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * What the user did to the public feed items, kept across loads: one LocalFeedEntity row per item
 * (keyed by the item's label) saying whether it was deleted and whether it was read.
 */
public final class LocalFeedStore {

    private final Box<LocalFeedEntity> box;

    public LocalFeedStore(BoxStore boxStore) {
        box = boxStore.boxFor(LocalFeedEntity.class);
    }

    /**
     * Leaves out the items marked deleted; the others get their stored read state.
     */
    public Observable<List<FeedItem>> excludeDismissed(List<FeedItem> items) {
        List<FeedItem> kept = new ArrayList<>();
        for (FeedItem item : items) {
            // One query per item; items with no stored row keep the read state they came with.
            LocalFeedEntity entity = find(item);
            if (entity != null) {
                if (entity.getIsDeleted()) {
                    continue;
                }
                item.setRead(entity.getIsRead());
            }
            kept.add(item);
        }
        // The filtering runs now, on the calling thread, before anyone subscribes.
        return Observable.just(kept);
    }

    public void markDeleted(FeedItem item) {
        LocalFeedEntity entity = findOrCreate(item);
        // A deleted item stays stored so later loads can still leave it out.
        entity.setIsDeleted(true);
        box.put(entity);
    }

    /**
     * A selected (saved) item counts as read.
     */
    public void markSelected(FeedItem item) {
        item.setRead(true);
        markUpdated(item);
    }

    /**
     * Stores the item's current read state.
     */
    public void markUpdated(FeedItem item) {
        LocalFeedEntity entity = findOrCreate(item);
        entity.setIsRead(item.getRead());
        box.put(entity);
    }

    private LocalFeedEntity find(FeedItem item) {
        // Matched by label, so items sharing a label share one row, and a relabelled item loses
        // its stored state.
        return box.query().equal(LocalFeedEntityInfo.feedIdProperty, item.getLabel()).build().findFirst();
    }

    private LocalFeedEntity findOrCreate(FeedItem item) {
        LocalFeedEntity entity = find(item);
        // A new entity is stored only when the caller puts it.
        return entity != null ? entity : new LocalFeedEntity(0, item.getLabel(), false, false);
    }
}
