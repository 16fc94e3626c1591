/*
 * Chooses per dialect how a newly inserted row's generated key is read back: through a RETURNING
 * clause where supported, otherwise through a follow-up query whose column is aliased gen_id.
 * resolveIdFromRow pulls the key from whichever row came back, and requireGeneratedId checks
 * afterwards that the entity actually holds one.
 */
package mnv.io.data.sql;

import mnv.io.data.client.SqlRow;
import mnv.io.data.dialect.DbDialect;
import mnv.io.data.exception.DataAccessException;
import mnv.io.data.jpa.metadata.EntityMetadata;

/**
 * Dialect-specific generated id retrieval after INSERT.
 */
public final class InsertIdSupport {

    private InsertIdSupport() {}

    /**
     * Only MySQL reports false; its callers need the separate query from generatedIdSql.
     */
    public static boolean supportsReturning(DbDialect dialect) {
        return switch (dialect) {
            case POSTGRESQL, MARIADB, SQLITE -> true;
            case MYSQL -> false;
        };
    }

    /**
     * PostgreSQL has no fallback query here and throws, while MariaDB still gets LAST_INSERT_ID
     * even though it supports RETURNING.
     */
    public static String generatedIdSql(DbDialect dialect) {
        return switch (dialect) {
            case POSTGRESQL -> throw new IllegalStateException("use RETURNING");
            case MYSQL, MARIADB -> "SELECT LAST_INSERT_ID() AS gen_id";
            case SQLITE -> "SELECT last_insert_rowid() AS gen_id";
        };
    }

    public static Object resolveIdFromRow(SqlRow row, String idColumn) {
        var id = row.get(idColumn);
        // Lookup order is the exact id column, then its lowercase form, then the gen_id alias from
        // generatedIdSql.
        if (id == null) {
            id = row.get(idColumn.toLowerCase());
        }
        if (id == null) {
            id = row.get("gen_id");
        }
        // Last resort: a single-column row such as {ID_=42} yields 42, and with more columns and
        // no match null is returned.
        if (id == null && row.asMap().size() == 1) {
            id = row.asMap().values().iterator().next();
        }
        return id;
    }

    public static <T> void requireGeneratedId(EntityMetadata<T> meta, T entity) {
        if (!meta.idField().generated()) {
            return;
        }
        var id = meta.idValue(entity);
        // A Number whose long value is 0 counts as unassigned, just like null; ids of types other
        // than Number fail only when null.
        if (id == null || (id instanceof Number n && n.longValue() == 0L)) {
            throw new DataAccessException(
                    "Generated id not assigned after save for "
                            + meta.entityClass().getSimpleName()
                            + " — check dialect, RETURNING/LAST_INSERT_ID support, and insert SQL");
        }
    }
}
