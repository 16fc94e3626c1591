/*
 * Turns a SQLite database setting into a JDBC URL. Null or blank falls back to ./data/mnvx.db, and
 * a value already starting with jdbc:sqlite: is returned unchanged.
 */
package mnv.io.data.pool;

import java.nio.file.Paths;

/**
 * Resolves SQLite JDBC URLs with absolute paths.
 */
public final class SqliteJdbcUrl {

    private SqliteJdbcUrl() {}

    public static String resolve(String database) {
        String path = database == null || database.isBlank() ? "./data/mnvx.db" : database.trim();
        if (path.startsWith("jdbc:sqlite:")) {
            return path;
        }
        // A relative path resolves against the working directory, and backslashes become forward
        // slashes.
        String filePath = Paths.get(path).toAbsolutePath().normalize().toString()
                .replace('\\', '/');
        return "jdbc:sqlite:" + filePath;
    }
}
