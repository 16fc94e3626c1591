/*
 * Each datasource setting is read from ConfigLoader when called; nothing is stored here. Defaults
 * fill absent keys, and a few values are derived: the port falls back to the dialect's default,
 * the pool size has a floor of one, and the connection URI and init script try an explicit key
 * before a fallback.
 */
package mnv.io.data.config;

import mnv.io.config.ConfigLoader;
import mnv.io.data.dialect.DbDialect;

/**
 * Vert.x SQL settings read from the {@code datasource.*} configuration keys.
 *
 * <p>Optional init SQL is controlled via {@link #initEnabled()} / {@link #initScript()}.
 */
public final class DataSourceSettings {

    private DataSourceSettings() {
    }

    public static boolean enabled() {
        return ConfigLoader.getBoolean("datasource.enabled", false);
    }

    public static boolean failFast() {
        return ConfigLoader.getBoolean("datasource.fail-fast", false);
    }

    public static DbDialect dialect() {
        return DbDialect.from(ConfigLoader.getString("datasource.dialect", "sqlite"));
    }

    /**
     * Full connection URI, falling back to the legacy {@code datasource.jdbc-url} key.
     */
    public static String connectionUri() {
        // A blank value counts as absent, so an empty connection-uri still falls back to jdbc-url;
        // both are trimmed, and null comes back when neither is set.
        String uri = ConfigLoader.getString("datasource.connection-uri");
        if (uri != null && !uri.isBlank()) {
            return uri.trim();
        }
        String legacy = ConfigLoader.getString("datasource.jdbc-url");
        return legacy != null && !legacy.isBlank() ? legacy.trim() : null;
    }

    public static String host() {
        return ConfigLoader.getString("datasource.host", "localhost");
    }

    public static int port() {
        // Zero or negative, including the -1 default, means use the dialect's port, which is 0 for
        // sqlite.
        int configured = ConfigLoader.getInt("datasource.port", -1);
        if (configured > 0) {
            return configured;
        }
        return dialect().defaultPort();
    }

    public static String database() {
        return ConfigLoader.getString("datasource.database", "mnvx");
    }

    public static String username() {
        return ConfigLoader.getString("datasource.username", "");
    }

    public static String password() {
        return ConfigLoader.getString("datasource.password", "");
    }

    public static int maxPoolSize() {
        // Clamped to at least 1: a configured 0 or -5 becomes 1.
        return Math.max(1, ConfigLoader.getInt("datasource.pool.max-size", 10));
    }

    public static int connectTimeoutMs() {
        return ConfigLoader.getInt("datasource.pool.connection-timeout-ms", 30000);
    }

    /**
     * When true, run {@link #initScript()} after pool creation.
     */
    public static boolean initEnabled() {
        return ConfigLoader.getBoolean("datasource.init.enabled", false);
    }

    /**
     * Configured init script, otherwise the one from the first discovered {@link InitScriptProvider}.
     */
    public static String initScript() {
        String configured = ConfigLoader.getString("datasource.init.script");
        if (configured != null && !configured.isBlank()) {
            return configured.trim();
        }
        // A missing or blank script key defers to the first provider ServiceLoader finds; null
        // when there is none or it resolves empty.
        return InitScriptProvider.discover().orElse(null);
    }

    public static String poolName() {
        return ConfigLoader.getString("datasource.pool.name", "mnvx-sql-pool");
    }
}
