// Stand-in for ObjectBox (io.objectbox:objectbox-java), whose native store is served for Linux x86_64
// only and so can't open on Arm: runs over the box's rows in id order, comparing the entity field
// each condition's property names with the condition's value.
package io.objectbox;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

public class Query<T> {
    private final Box<T> box;
    private final List<Property<T>> properties;
    private final List<Object> values;

    Query(Box<T> box, List<Property<T>> properties, List<Object> values) {
        this.box = box;
        this.properties = properties;
        this.values = values;
    }

    public T findFirst() {
        for (T entity : box.all()) {
            if (matches(entity)) {
                return entity;
            }
        }
        return null;
    }

    private boolean matches(T entity) {
        for (int i = 0; i < properties.size(); i++) {
            if (!Objects.equals(read(entity, properties.get(i)), values.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static Object read(Object entity, Property<?> property) {
        try {
            Field field = entity.getClass().getDeclaredField(property.name);
            field.setAccessible(true);
            return field.get(entity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read " + property.name, e);
        }
    }
}
