/*
 * Describes LocalFeedEntity to ObjectBox: its name, its four properties with their ordinals and
 * ids, which property is the id, how to read an id from an object and which cursor factory to use.
 * The property ids 1 to 4 and entity id 1 match those declared in LocalFeedModel and the ids
 * cached by LocalFeedEntityCursor.
 */
package com.renrilor.south.florida.mobile.campuslife.database.entities;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class LocalFeedEntityInfo implements EntityInfo<LocalFeedEntity> {
    public static final Class<LocalFeedEntity> entityClass = LocalFeedEntity.class;
    public static final CursorFactory<LocalFeedEntity> cursorFactory = new LocalFeedEntityCursor.Factory();
    static final LocalFeedEntityIdGetter idGetter = new LocalFeedEntityIdGetter();
    /**
     * instance is created before the Property fields below, because each of them takes it as its
     * owning entity.
     */
    public static final LocalFeedEntityInfo instance = new LocalFeedEntityInfo();
    public static final Property<LocalFeedEntity> idProperty = new Property(instance, 0, 1, Long.TYPE, "id", true, "id");
    public static final Property<LocalFeedEntity> feedIdProperty = new Property(instance, 1, 2, String.class, "feedId");
    public static final Property<LocalFeedEntity> isDeletedProperty = new Property(instance, 2, 3, Boolean.TYPE, "isDeleted");
    public static final Property<LocalFeedEntity> isReadProperty = new Property(instance, 3, 4, Boolean.TYPE, "isRead");
    public static final Property<LocalFeedEntity>[] allProperties;
    public static final Property<LocalFeedEntity> primaryKeyProperty;

    @Override
    public int getEntityId() {
        return 1;
    }

    @Override
    public String getEntityName() {
        return "LocalFeedEntity";
    }

    @Override
    public String getDbName() {
        return "LocalFeedEntity";
    }

    @Override
    public Class<LocalFeedEntity> getEntityClass() {
        return entityClass;
    }

    @Override
    public Property<LocalFeedEntity>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Property<LocalFeedEntity> getIdProperty() {
        return primaryKeyProperty;
    }

    @Override
    public IdGetter<LocalFeedEntity> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<LocalFeedEntity> getCursorFactory() {
        return cursorFactory;
    }

    static {
        // This block runs after the field initializers above it, in textual order, so the
        // properties already exist; placed before them, it would fill the array with nulls.
        allProperties = new Property[]{idProperty, feedIdProperty, isDeletedProperty, isReadProperty};
        primaryKeyProperty = idProperty;
    }

    /**
     * Lets the store read an entity's id; LocalFeedEntityCursor.getId delegates here.
     */
    static final class LocalFeedEntityIdGetter implements IdGetter<LocalFeedEntity> {
        LocalFeedEntityIdGetter() {
        }

        @Override
        public long getId(LocalFeedEntity entity) {
            return entity.getId();
        }
    }
}
