package mnv.io.data.client;

import java.util.Collections;
import java.util.Map;

/**
 * One result row: column name to value, in the order the database returned the columns.
 */
public record SqlRow(Map<String, Object> columns) {

    /**
     * Returns null for a missing column as well as for an SQL NULL.
     */
    public Object get(String column) {
        return columns.get(column);
    }

    /**
     * Any Number is narrowed with longValue (SQLite's COUNT(*) arrives as Integer); other values
     * are parsed from their text.
     */
    public Long getLong(String column) {
        Object value = columns.get(column);
        if (value == null) {
            return null;
        }
        if (value instanceof Number n) {
            return n.longValue();
        }
        return Long.parseLong(String.valueOf(value).trim());
    }

    public Map<String, Object> asMap() {
        return Collections.unmodifiableMap(columns);
    }
}
