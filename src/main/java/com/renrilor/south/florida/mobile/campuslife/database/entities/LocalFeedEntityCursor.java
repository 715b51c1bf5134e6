/*
 * Writes LocalFeedEntity objects into the store within one transaction. put flattens the entity's
 * fields into a single fixed-slot native collect call, using the property ids cached from
 * LocalFeedEntityInfo, and copies the returned id back into the entity. LocalFeedEntityInfo hands
 * out the nested Factory so that the store can create a cursor for each transaction.
 */
package com.renrilor.south.florida.mobile.campuslife.database.entities;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class LocalFeedEntityCursor extends Cursor<LocalFeedEntity> {
    private static final LocalFeedEntityInfo.LocalFeedEntityIdGetter ID_GETTER = LocalFeedEntityInfo.idGetter;
    private static final int FEED_ID_PROPERTY_ID = LocalFeedEntityInfo.feedIdProperty.id;
    private static final int IS_DELETED_PROPERTY_ID = LocalFeedEntityInfo.isDeletedProperty.id;
    private static final int IS_READ_PROPERTY_ID = LocalFeedEntityInfo.isReadProperty.id;

    public LocalFeedEntityCursor(Transaction transaction, long cursor, BoxStore boxStore) {
        super(transaction, cursor, LocalFeedEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(LocalFeedEntity entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(LocalFeedEntity entity) {
        String feedId = entity.getFeedId();
        // A null feedId is paired with property id 0, the same value passed for every unused slot
        // in the call below.
        int feedIdPropertyId = feedId != null ? FEED_ID_PROPERTY_ID : 0;
        // Booleans travel as longs, 1 for true and 0 for false; the remaining slots are filled
        // with zeros and nulls.
        long assignedId = collect313311(cursor, entity.getId(), 3, feedIdPropertyId, feedId, 0, null, 0, null, 0, null, IS_DELETED_PROPERTY_ID, entity.getIsDeleted() ? 1L : 0L, IS_READ_PROPERTY_ID, entity.getIsRead() ? 1L : 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        entity.setId(assignedId);
        return assignedId;
    }

    static final class Factory implements CursorFactory<LocalFeedEntity> {
        Factory() {
        }

        @Override
        public Cursor<LocalFeedEntity> createCursor(Transaction transaction, long cursor, BoxStore boxStore) {
            return new LocalFeedEntityCursor(transaction, cursor, boxStore);
        }
    }
}
