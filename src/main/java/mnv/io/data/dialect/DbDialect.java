/*
 * Lists the supported databases, each tied to the client kind behind its pool and a default port
 * used when datasource.port is not positive. from() maps configuration text to a constant.
 */
package mnv.io.data.dialect;

import java.util.Locale;

import mnv.io.exception.BeanCreationException;

public enum DbDialect {
    MYSQL("mysql", ClientKind.NATIVE_MYSQL, 3306),
    MARIADB("mariadb", ClientKind.NATIVE_MYSQL, 3306),
    POSTGRESQL("postgresql", ClientKind.NATIVE_PG, 5432),
    /**
     * SQLite is file-based, so its default port is 0.
     */
    SQLITE("sqlite", ClientKind.JDBC_POOL, 0);

    public enum ClientKind {
        NATIVE_MYSQL,
        NATIVE_PG,
        JDBC_POOL
    }

    private final String id;
    private final ClientKind clientKind;
    private final int defaultPort;

    DbDialect(String id, ClientKind clientKind, int defaultPort) {
        this.id = id;
        this.clientKind = clientKind;
        this.defaultPort = defaultPort;
    }

    public String id() {
        return id;
    }

    public ClientKind clientKind() {
        return clientKind;
    }

    public int defaultPort() {
        return defaultPort;
    }

    public boolean isSqlite() {
        return this == SQLITE;
    }

    public boolean usesNativeClient() {
        return clientKind != ClientKind.JDBC_POOL;
    }

    public static DbDialect from(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new BeanCreationException("datasource.dialect is required when datasource.enabled=true");
        }
        // Matching ignores case and surrounding spaces, so " PG " gives POSTGRESQL; any other
        // text, including null or blank, throws BeanCreationException.
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "mysql" -> MYSQL;
            case "mariadb", "maria" -> MARIADB;
            case "postgresql", "postgres", "pg" -> POSTGRESQL;
            case "sqlite" -> SQLITE;
            default -> throw new BeanCreationException("Unsupported datasource.dialect: " + raw
                    + " (use mysql | mariadb | postgresql | sqlite)");
        };
    }
}
