// Stand-in for ObjectBox (io.objectbox:objectbox-java), whose native store is served for Linux x86_64
// only and so can't open on Arm: one entity type's rows, kept in memory by id. put goes through the
// entity's generated cursor, which gets the row id (a new one for id 0) and writes it back.
package io.objectbox;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class Box<T> {
    private final BoxStore store;
    private final EntityInfo<T> entityInfo;
    private final TreeMap<Long, T> rows = new TreeMap<>();
    private long lastId;

    Box(BoxStore store, EntityInfo<T> entityInfo) {
        this.store = store;
        this.entityInfo = entityInfo;
    }

    public synchronized long put(T entity) {
        Cursor<T> cursor = entityInfo.getCursorFactory()
                .createCursor(new Transaction(), entityInfo.getEntityId(), store);
        long id = cursor.put(entity);
        rows.put(id, entity);
        return id;
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    synchronized long assignId(long id) {
        if (id == 0) {
            return ++lastId;
        }
        lastId = Math.max(lastId, id);
        return id;
    }

    synchronized List<T> all() {
        return new ArrayList<>(rows.values());
    }

    synchronized void removeAll() {
        rows.clear();
    }
}
