package mnv.io.data.pool;

import io.vertx.core.Future;
import io.vertx.sqlclient.Pool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import mnv.io.data.exception.DataAccessException;

/**
 * Runs an SQL script from the classpath, one statement after another.
 */
public final class SqlScriptRunner {

    private SqlScriptRunner() {}

    /**
     * Blank lines and {@code --} comment lines are dropped, then the text is split on ';'. The
     * future fails when the file is missing or at the first failing statement; the statements
     * before it stay applied.
     */
    public static Future<Void> runClasspathScript(Pool pool, String script) {
        List<String> statements;
        try {
            statements = statements(read(script));
        } catch (IOException | DataAccessException e) {
            return Future.failedFuture(e);
        }
        Future<Void> chain = Future.succeededFuture();
        for (String statement : statements) {
            chain = chain.compose(v -> pool.query(statement).execute().<Void>mapEmpty());
        }
        return chain;
    }

    private static String read(String script) throws IOException {
        String path = script.startsWith("/") ? script.substring(1) : script;
        try (InputStream in = SqlScriptRunner.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new DataAccessException("Init script not found on classpath: " + script);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static List<String> statements(String text) {
        String kept = text.lines()
                .filter(line -> !line.isBlank() && !line.trim().startsWith("--"))
                .collect(Collectors.joining("\n"));
        return Arrays.stream(kept.split(";"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }
}
