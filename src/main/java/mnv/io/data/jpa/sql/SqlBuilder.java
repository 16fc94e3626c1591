/*
 * Builds SQL strings for an entity's table from its metadata. Column names and the id or lookup
 * column go through SqlIdentifiers.quote for the dialect, while the table name is used as given.
 * Every value slot is a "?" placeholder that the caller must bind in order. The filtered and paged
 * selects all extend selectAll, and insert and update take their columns from the insertable and
 * updatable field sets.
 */
package mnv.io.data.jpa.sql;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import mnv.io.data.dialect.DbDialect;
import mnv.io.data.jpa.metadata.EntityMetadata;
import mnv.io.data.jpa.metadata.FieldMetadata;
import mnv.io.data.sql.InsertIdSupport;
import mnv.io.data.sql.SqlIdentifiers;

/**
 * Builds dialect-aware CRUD SQL from {@link EntityMetadata}.
 */
public final class SqlBuilder {

    private SqlBuilder() {}

    public static String selectAll(EntityMetadata<?> meta, DbDialect dialect) {
        return "SELECT " + columnList(meta.fields(), dialect)
                + " FROM " + meta.tableName();
    }

    public static String selectById(EntityMetadata<?> meta, DbDialect dialect) {
        return selectAll(meta, dialect) + " WHERE "
                + SqlIdentifiers.quote(meta.idColumn(), dialect) + " = ?";
    }

    public static String selectByColumn(EntityMetadata<?> meta, String column, DbDialect dialect) {
        return selectAll(meta, dialect) + " WHERE "
                + SqlIdentifiers.quote(column, dialect) + " = ?";
    }

    public static String selectPaged(EntityMetadata<?> meta, DbDialect dialect) {
        // Adds two parameters after any bound earlier: the limit first, then the offset. For
        // example, a page size of 20 starting at row 40 binds 20 and then 40.
        return selectAll(meta, dialect) + " LIMIT ? OFFSET ?";
    }

    public static String countAll(EntityMetadata<?> meta) {
        // The count column is aliased cnt so callers can read it by name; no dialect is needed
        // because nothing here is quoted.
        return "SELECT COUNT(*) AS cnt FROM " + meta.tableName();
    }

    public static String deleteById(EntityMetadata<?> meta, DbDialect dialect) {
        return "DELETE FROM " + meta.tableName() + " WHERE "
                + SqlIdentifiers.quote(meta.idColumn(), dialect) + " = ?";
    }

    public static String insert(EntityMetadata<?> meta, DbDialect dialect) {
        var cols = meta.insertableFields();
        String names = columnList(cols, dialect);
        String placeholders = placeholders(cols.size());
        String sql = "INSERT INTO " + meta.tableName() + " ("
                + names + ") VALUES (" + placeholders + ")";
        // When the dialect supports RETURNING, the generated id comes back as a result row of the
        // insert itself; otherwise the plain statement is returned.
        if (supportsReturning(dialect)) {
            return sql + " RETURNING " + SqlIdentifiers.quote(meta.idColumn(), dialect);
        }
        return sql;
    }

    public static String update(EntityMetadata<?> meta, DbDialect dialect) {
        var cols = meta.updatableFields();
        String sets = cols.stream()
                .map(f -> SqlIdentifiers.quote(f.columnName(), dialect) + " = ?")
                .collect(Collectors.joining(", "));
        // Binding order is one value per updatable field in list order, then the id last. For
        // example, fields name and email give "SET name = ?, email = ? WHERE id = ?" with three
        // values.
        return "UPDATE " + meta.tableName() + " SET " + sets + " WHERE "
                + SqlIdentifiers.quote(meta.idColumn(), dialect) + " = ?";
    }

    public static boolean supportsReturning(DbDialect dialect) {
        return InsertIdSupport.supportsReturning(dialect);
    }

    private static String columnList(List<FieldMetadata> fields, DbDialect dialect) {
        return fields.stream()
                .map(f -> SqlIdentifiers.quote(f.columnName(), dialect))
                .collect(Collectors.joining(", "));
    }

    /**
     * Gives count comma-separated marks, for example 3 yields "?, ?, ?", and 0 yields an empty
     * string.
     */
    private static String placeholders(int count) {
        return IntStream.range(0, count)
                .mapToObj(i -> "?")
                .collect(Collectors.joining(", "));
    }
}
