/*
 * Reads an entity or view class once by reflection and records its table name, its id field and
 * one FieldMetadata per persistent field. The constructor rejects classes that do not carry
 * exactly one of @Entity or @View, and classes that lack an @Id. Later calls derive column subsets
 * for inserts and updates, read and write the id, and decide whether an entity counts as new. The
 * field list is fixed after construction, and its order drives the parameter order the row mapper
 * produces.
 */
package mnv.io.data.jpa.metadata;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import mnv.io.data.exception.DataAccessException;
import mnv.io.data.jpa.annotation.Column;
import mnv.io.data.jpa.annotation.Entity;
import mnv.io.data.jpa.annotation.Enumerated;
import mnv.io.data.jpa.annotation.GeneratedValue;
import mnv.io.data.jpa.annotation.Id;
import mnv.io.data.jpa.annotation.Table;
import mnv.io.data.jpa.annotation.Transient;
import mnv.io.data.jpa.annotation.View;

/** Maps an entity to table, columns, and id field. */
public final class EntityMetadata<T> {

    private final Class<T> entityClass;
    private final String tableName;
    private final boolean readOnly;
    private final FieldMetadata idField;
    private final List<FieldMetadata> fields;

    public EntityMetadata(Class<T> entityClass) {
        var hasEntity = entityClass.isAnnotationPresent(Entity.class);
        var hasView = entityClass.isAnnotationPresent(View.class);
        // Both annotations present and both absent give equal booleans, so this single test
        // rejects either case.
        if (hasEntity == hasView) {
            throw new DataAccessException(
                    "Exactly one of @Entity or @View required on " + entityClass.getName());
        }
        this.entityClass = entityClass;
        // Classes marked @View are flagged read-only; the flag is only stored here for callers to
        // check.
        this.readOnly = hasView;
        this.tableName = resolveTableName(entityClass);

        var parsed = parseFields(entityClass);
        // If several fields carry @Id, the first one in parseFields order becomes the id.
        this.idField = parsed.stream()
                .filter(FieldMetadata::id)
                .findFirst()
                .orElseThrow(() -> new DataAccessException("@Id required on " + entityClass.getName()));
        // The copy is unmodifiable, so callers of fields() cannot add or remove mappings.
        this.fields = List.copyOf(parsed);
    }

    public Class<T> entityClass() {
        return entityClass;
    }

    public String tableName() {
        return tableName;
    }

    public boolean readOnly() {
        return readOnly;
    }

    public String idColumn() {
        return idField.columnName();
    }

    public FieldMetadata idField() {
        return idField;
    }

    public List<FieldMetadata> fields() {
        return fields;
    }

    /**
     * The list is recomputed on each call. The id is left out only when it is generated, so an
     * application-assigned id is still inserted, and fields marked insertable=false are dropped.
     */
    public List<FieldMetadata> insertableFields() {
        return fields.stream()
                .filter(f -> f.insertable() && !(f.id() && f.generated()))
                .toList();
    }

    /**
     * The id is never in the SET list because the row mapper appends it last as the WHERE
     * parameter.
     */
    public List<FieldMetadata> updatableFields() {
        return fields.stream()
                .filter(f -> f.updatable() && !f.id())
                .toList();
    }

    public String columnForField(String javaFieldName) {
        return fields.stream()
                .filter(f -> f.field().getName().equals(javaFieldName))
                .findFirst()
                .map(FieldMetadata::columnName)
                .orElseThrow(() -> new DataAccessException(
                        "Unknown entity field: " + javaFieldName + " on " + entityClass.getSimpleName()));
    }

    public Object idValue(Object entity) {
        return idField.read(entity);
    }

    public void setId(Object entity, Object id) {
        // The raw id, such as a generated key read back from the database, is coerced to the id
        // field's type before the reflective write.
        idField.write(entity, coerceId(id));
    }

    /**
     * Null and numeric zero both mean unsaved, so a primitive long id left at its default 0 counts
     * as new. Any non-null, non-numeric id, such as a String, counts as existing.
     */
    public boolean isNew(Object entity) {
        var id = idValue(entity);
        if (id == null) {
            return true;
        }
        if (id instanceof Number number) {
            return number.longValue() == 0L;
        }
        return false;
    }

    public T newInstance() {
        try {
            return entityClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DataAccessException("Entity needs no-arg constructor: " + entityClass.getName(), e);
        }
    }

    /**
     * Converts only to Long, Integer and String id types; for example, a BigInteger key for a long
     * id becomes its longValue. For any other id type the raw value is returned unchanged.
     */
    private Object coerceId(Object raw) {
        var type = idField.javaType();
        if (raw == null) {
            return null;
        }
        if (type.isInstance(raw)) {
            return raw;
        }
        if (type == Long.class || type == long.class) {
            return raw instanceof Number n ? n.longValue() : Long.parseLong(String.valueOf(raw));
        }
        if (type == Integer.class || type == int.class) {
            return raw instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(raw));
        }
        if (type == String.class) {
            return String.valueOf(raw);
        }
        return raw;
    }

    private static String resolveTableName(Class<?> clazz) {
        var table = clazz.getAnnotation(Table.class);
        // A non-blank @Table schema qualifies the table name as schema.table.
        var schema = table != null && !table.schema().isBlank() ? table.schema().trim() + "." : "";
        // A blank @Table name falls back to the @Entity or @View name, then the snake-case class
        // name.
        if (table != null && !table.name().isBlank()) {
            return schema + table.name().trim();
        }
        // Without a usable @Table name the class must carry @Entity or @View. The constructor
        // checks this before calling here, so the View lookup cannot return null.
        var entity = clazz.getAnnotation(Entity.class);
        var declared = entity != null ? entity.name() : clazz.getAnnotation(View.class).name();
        if (!declared.isBlank()) {
            return schema + declared.trim();
        }
        return schema + Naming.toSnakeCase(clazz.getSimpleName());
    }

    private static List<FieldMetadata> parseFields(Class<?> clazz) {
        var result = new ArrayList<FieldMetadata>();
        // Only fields declared on the class itself are read, so fields inherited from a superclass
        // are not mapped.
        for (var field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Transient.class)) {
                continue;
            }
            var isId = field.isAnnotationPresent(Id.class);
            var column = field.getAnnotation(Column.class);
            var gen = field.getAnnotation(GeneratedValue.class);
            // A @GeneratedValue counts as generated only on the @Id field. On other fields it
            // still records a strategy but does not affect which fields are inserted.
            var generated = isId && gen != null;
            var columnName = column != null && !column.name().isBlank()
                    ? column.name().trim()
                    : Naming.toSnakeCase(field.getName());
            // Without @Column the field takes part in both inserts and updates.
            var insertable = column == null || column.insertable();
            var updatable = column == null || column.updatable();
            var strategy = gen != null ? gen.strategy() : null;
            var enumAnn = field.getAnnotation(Enumerated.class);
            // This is null when @Enumerated is absent, and the row mapper then reads and writes
            // the enum by name.
            var enumType = enumAnn != null ? enumAnn.value() : null;
            result.add(new FieldMetadata(field, columnName, isId, insertable, updatable, strategy, generated, enumType));
        }
        return result;
    }
}
