/*
 * Builds the ObjectBox model for the single LocalFeedEntity type and returns a store builder
 * already registered with LocalFeedEntityInfo. Main.createBoxStore adds the Android context to
 * that builder and builds the store from it.
 */
package com.renrilor.south.florida.mobile.campuslife.database.entities;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class LocalFeedModel {
    public static BoxStoreBuilder createModel() {
        BoxStoreBuilder modelBuilder = new BoxStoreBuilder(createModelBytes());
        modelBuilder.entity(LocalFeedEntityInfo.instance);
        return modelBuilder;
    }

    private static byte[] createModelBytes() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // The last entity, index and relation ids must stay in step with the highest ids declared
        // below; each id is paired with a fixed long value.
        modelBuilder.lastEntityId(1, 137367732559015232L);
        modelBuilder.lastIndexId(1, 7066037877213667811L);
        modelBuilder.lastRelationId(0, 0L);
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("LocalFeedEntity");
        entityBuilder.id(1, 137367732559015232L).lastPropertyId(4, 3723713694960426202L);
        entityBuilder.property("id", 6).id(1, 4336960276676601490L).flags(1);
        entityBuilder.property("feedId", 9).id(2, 7906452642980119342L).flags(2080).indexId(1, 7066037877213667811L);
        entityBuilder.property("isDeleted", 1).id(3, 3688801073405173812L).flags(4);
        entityBuilder.property("isRead", 1).id(4, 3723713694960426202L).flags(4);
        entityBuilder.entityDone();
        return modelBuilder.build();
    }
}
