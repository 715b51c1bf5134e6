// Stand-in for ObjectBox (io.objectbox:objectbox-java), whose native store is served for Linux x86_64
// only and so can't open on Arm: the store keeps one in-memory box per registered entity type, for
// as long as the run lasts.
package io.objectbox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoxStore {
    private final Map<Class<?>, Box<?>> boxes = new HashMap<>();

    BoxStore(List<EntityInfo<?>> entities) {
        for (EntityInfo<?> info : entities) {
            boxes.put(info.getEntityClass(), new Box<>(this, info));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Box<T> boxFor(Class<T> entityClass) {
        Box<T> box = (Box<T>) boxes.get(entityClass);
        if (box == null) {
            throw new IllegalArgumentException(entityClass + " is not an entity of this store");
        }
        return box;
    }

    public void close() {
    }

    /**
     * There are no files: drops every stored row.
     */
    public boolean deleteAllFiles() {
        for (Box<?> box : boxes.values()) {
            box.removeAll();
        }
        return true;
    }
}
