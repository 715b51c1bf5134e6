// Stand-in for ObjectBox (io.objectbox:objectbox-java), whose native store is served for Linux x86_64
// only and so can't open on Arm: the base of the generated cursors. The handle `cursor` is the
// entity type's id; collect313311 assigns the row id the generated put hands back.
package io.objectbox;

public abstract class Cursor<T> {
    protected final long cursor;
    protected final EntityInfo<T> entityInfo;
    protected final BoxStore boxStoreForEntities;

    protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
        this.cursor = cursor;
        this.entityInfo = entityInfo;
        this.boxStoreForEntities = boxStore;
    }

    public abstract long getId(T entity);

    public abstract long put(T entity);

    /**
     * Writes one row of up to 3 strings, 1 byte array, 3 longs, 3 ints, 1 float and 1 double (a
     * property id of 0 leaves its slot out) and returns the row's id: the given one, or a new one
     * when it is 0. The values stay on the entity object the box keeps.
     */
    protected long collect313311(long cursor, long keyId, int flags,
            int idStr1, String valueStr1, int idStr2, String valueStr2, int idStr3, String valueStr3,
            int idBytes1, byte[] valueBytes1,
            int idLong1, long valueLong1, int idLong2, long valueLong2, int idLong3, long valueLong3,
            int idInt1, int valueInt1, int idInt2, int valueInt2, int idInt3, int valueInt3,
            int idFloat1, float valueFloat1, int idDouble1, double valueDouble1) {
        return boxStoreForEntities.boxFor(entityInfo.getEntityClass()).assignId(keyId);
    }
}
