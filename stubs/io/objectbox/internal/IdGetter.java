// Stand-in for ObjectBox (io.objectbox:objectbox-java), whose native store is served for Linux x86_64
// only and so can't open on Arm: reads an entity's id.
package io.objectbox.internal;

public interface IdGetter<T> {
    long getId(T entity);
}
