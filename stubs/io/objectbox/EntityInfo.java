// Stand-in for ObjectBox (io.objectbox:objectbox-java), whose native store is served for Linux x86_64
// only and so can't open on Arm: the generated description of an entity type.
package io.objectbox;

import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public interface EntityInfo<T> {
    int getEntityId();

    String getEntityName();

    String getDbName();

    Class<T> getEntityClass();

    Property<T>[] getAllProperties();

    Property<T> getIdProperty();

    IdGetter<T> getIdGetter();

    CursorFactory<T> getCursorFactory();
}
