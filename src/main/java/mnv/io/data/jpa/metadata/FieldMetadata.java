package mnv.io.data.jpa.metadata;

import java.lang.reflect.Field;

import mnv.io.data.exception.DataAccessException;
import mnv.io.data.jpa.annotation.EnumType;
import mnv.io.data.jpa.annotation.GenerationType;

/** One mapped field of an entity: its column and how it takes part in INSERT and UPDATE. */
public record FieldMetadata(
        Field field,
        String columnName,
        boolean id,
        boolean insertable,
        boolean updatable,
        GenerationType strategy,
        boolean generated,
        EnumType enumType) {

    public FieldMetadata {
        // Private fields are read and written as well.
        field.setAccessible(true);
    }

    public Class<?> javaType() {
        return field.getType();
    }

    public boolean isEnum() {
        return field.getType().isEnum();
    }

    public Object read(Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new DataAccessException("Cannot read field " + field.getName(), e);
        }
    }

    /**
     * A null value, such as a column the query did not select, leaves a primitive field at its
     * default, since a primitive cannot hold null.
     */
    public void write(Object entity, Object value) {
        if (value == null && field.getType().isPrimitive()) {
            return;
        }
        try {
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new DataAccessException("Cannot write field " + field.getName(), e);
        }
    }
}
