// Stand-in for ObjectBox (io.objectbox:objectbox-java), whose native store is served for Linux x86_64
// only and so can't open on Arm: gathers the entity types and builds the in-memory store (the model
// bytes and the context are not needed in memory).
package io.objectbox;

import java.util.ArrayList;
import java.util.List;

public class BoxStoreBuilder {
    private final List<EntityInfo<?>> entities = new ArrayList<>();

    public BoxStoreBuilder(byte[] model) {
    }

    public void entity(EntityInfo<?> entityInfo) {
        entities.add(entityInfo);
    }

    public BoxStoreBuilder androidContext(Object context) {
        return this;
    }

    public BoxStore build() {
        return new BoxStore(entities);
    }
}
