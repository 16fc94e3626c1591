package mnv.io.data.sql;

import mnv.io.data.dialect.DbDialect;

/**
 * Quotes identifiers for the dialect.
 */
public final class SqlIdentifiers {

    private SqlIdentifiers() {}

    /**
     * Backticks on MySQL and MariaDB, double quotes on PostgreSQL and SQLite.
     */
    public static String quote(String name, DbDialect dialect) {
        return switch (dialect) {
            case MYSQL, MARIADB -> "`" + name + "`";
            case POSTGRESQL, SQLITE -> "\"" + name + "\"";
        };
    }
}
