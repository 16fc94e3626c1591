/*
 * Converts between database rows and entity objects, using the field list from EntityMetadata.
 * Reading goes through fromResult or first into fromRow. fromRow builds an instance with the
 * no-arg constructor and fills each field after looking up its column and converting the raw value
 * to the field's Java type or enum. Writing goes the other way: insertParams and updateParams read
 * field values and turn enums into their name or ordinal. They produce positional parameter arrays
 * whose order follows the metadata's field order.
 */
package mnv.io.data.jpa.mapper;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mnv.io.data.client.QueryResult;
import mnv.io.data.client.SqlRow;
import mnv.io.data.exception.DataAccessException;
import mnv.io.data.jpa.annotation.EnumType;
import mnv.io.data.jpa.metadata.EntityMetadata;
import mnv.io.data.jpa.metadata.FieldMetadata;

/** Maps SQL result rows to entity fields / insert-update parameter arrays. */
public final class EntityRowMapper {

    private EntityRowMapper() {
    }

    /**
     * Every mapped field is written, including fields whose column is absent from the row; those
     * fields receive null.
     */
    public static <T> T fromRow(SqlRow row, EntityMetadata<T> meta) {
        var entity = meta.newInstance();
        for (var field : meta.fields()) {
            Object raw = readColumn(row, field.columnName());
            // Enum fields bypass convert, because convert has no enum branch and would reach its
            // unsupported-type exception.
            Object value = field.isEnum()
                    ? toEnum(raw, field.javaType(), field.enumType())
                    : convert(raw, field.javaType());
            field.write(entity, value);
        }
        return entity;
    }

    public static <T> List<T> fromResult(QueryResult result, EntityMetadata<T> meta) {
        // The list is presized to the row count and keeps the rows in their original order.
        var list = new ArrayList<T>(result.rows().size());
        for (var row : result.rows()) {
            list.add(fromRow(row, meta));
        }
        return list;
    }

    public static <T> Optional<T> first(QueryResult result, EntityMetadata<T> meta) {
        if (!result.hasRows()) {
            return Optional.empty();
        }
        // Only the first row is mapped and any further rows are ignored, so a query that returns
        // several rows raises no error here.
        return Optional.of(fromRow(result.rows().getFirst(), meta));
    }

    /**
     * Values come out in insertableFields order, which skips a generated id. The INSERT column
     * list must come from the same list for the placeholders to line up.
     */
    public static Object[] insertParams(EntityMetadata<?> meta, Object entity) {
        return meta.insertableFields().stream()
                .map(f -> toColumnValue(f, f.read(entity)))
                .toArray();
    }

    public static Object[] updateParams(EntityMetadata<?> meta, Object entity) {
        var cols = meta.updatableFields();
        // One slot beyond the SET values holds the id for the WHERE clause. With three updatable
        // fields the array has four entries and the id sits at index 3.
        var params = new Object[cols.size() + 1];
        for (int i = 0; i < cols.size(); i++) {
            var f = cols.get(i);
            params[i] = toColumnValue(f, f.read(entity));
        }
        params[cols.size()] = meta.idValue(entity);
        return params;
    }

    private static Object convert(Object raw, Class<?> targetType) {
        if (raw == null) {
            return null;
        }
        // Values already of the target type, such as a Long for a Long field, pass through
        // unchanged. A primitive target such as long.class never matches isInstance, so those
        // values take the numeric branches below.
        if (targetType.isInstance(raw)) {
            return raw;
        }
        if (targetType == String.class) {
            return String.valueOf(raw);
        }
        if (targetType == Long.class || targetType == long.class) {
            // A Number is narrowed or widened with its xxxValue method, so a Double 2.9 becomes
            // 2L. Any other value is parsed from its text, and non-numeric text throws
            // NumberFormatException.
            return raw instanceof Number n ? n.longValue() : Long.parseLong(String.valueOf(raw));
        }
        if (targetType == Integer.class || targetType == int.class) {
            return raw instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(raw));
        }
        if (targetType == Boolean.class || targetType == boolean.class) {
            if (raw instanceof Boolean b) return b;
            // Numeric flags count any nonzero value as true, so 1 or -1 give true and 0 gives
            // false. Text goes through Boolean.parseBoolean, where only "true", ignoring case,
            // gives true.
            if (raw instanceof Number n) return n.intValue() != 0;
            return Boolean.parseBoolean(String.valueOf(raw));
        }
        if (targetType == Double.class || targetType == double.class) {
            return raw instanceof Number n ? n.doubleValue() : Double.parseDouble(String.valueOf(raw));
        }
        if (targetType == Float.class || targetType == float.class) {
            return raw instanceof Number n ? n.floatValue() : Float.parseFloat(String.valueOf(raw));
        }
        if (targetType == LocalDateTime.class) {
            return parseLocalDateTime(raw);
        }
        if (targetType == Instant.class) {
            // The value's String.valueOf text must be in ISO instant form with a UTC offset such
            // as Z.
            return Instant.parse(String.valueOf(raw));
        }
        // Any other target type, for example LocalDate or BigDecimal, stops mapping with
        // DataAccessException.
        throw new DataAccessException("Unsupported field type: " + targetType.getName());
    }

    @SuppressWarnings("unchecked")
    private static Object toEnum(Object raw, Class<?> enumType, EnumType mapping) {
        if (raw == null) {
            return null;
        }
        var clazz = (Class<? extends Enum>) enumType;
        // Without an @Enumerated mapping the enum is read by constant name, which is the same
        // default toColumnValue uses when writing.
        var mode = mapping != null ? mapping : EnumType.STRING;
        if (mode == EnumType.ORDINAL) {
            int ordinal = raw instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(raw));
            // The stored number indexes declaration order directly, so reordering the constants
            // changes which one is read. A number outside 0 to count-1 throws
            // ArrayIndexOutOfBoundsException.
            return clazz.getEnumConstants()[ordinal];
        }
        // Name lookup is exact and case-sensitive, and unknown text throws
        // IllegalArgumentException from Enum.valueOf.
        return Enum.valueOf(clazz, String.valueOf(raw));
    }

    private static Object toColumnValue(FieldMetadata field, Object value) {
        if (value == null) {
            return null;
        }
        if (field.isEnum()) {
            var e = (Enum<?>) value;
            var mode = field.enumType() != null ? field.enumType() : EnumType.STRING;
            // This mirrors toEnum: ORDINAL gives the int position, and STRING or no mapping gives
            // name(), so a value written here reads back as the same constant.
            return mode == EnumType.ORDINAL ? e.ordinal() : e.name();
        }
        return value;
    }

    private static Object readColumn(SqlRow row, String column) {
        Object raw = row.get(column);
        // A null from the exact name triggers a retry with the lower-cased name, so a column
        // "userId" also matches a row key "userid". A column that really holds NULL just costs a
        // second lookup.
        if (raw == null && column != null) {
            raw = row.get(column.toLowerCase());
        }
        return raw;
    }

    private static LocalDateTime parseLocalDateTime(Object raw) {
        if (raw instanceof LocalDateTime ldt) {
            return ldt;
        }
        var text = String.valueOf(raw);
        try {
            return LocalDateTime.parse(text);
        } catch (DateTimeParseException ignored) {
            // fall back to a space between date and time
        }
        // Every space becomes T, which turns date and time separated by a space into the form
        // LocalDateTime.parse accepts. If parsing still fails, the DateTimeParseException
        // propagates.
        return LocalDateTime.parse(text.replace(' ', 'T'));
    }
}
