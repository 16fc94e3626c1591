package mnv.io.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.Future;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import mnv.io.data.client.DatabaseClient;
import mnv.io.data.dialect.DbDialect;
import mnv.io.data.exception.DataAccessException;
import mnv.io.exception.BeanCreationException;

/** Jobs 1 to 5: connect, startup failure, reconnect and close, plain SQL, callback transactions. */
class ClientJobsTest {

    private static final String INSERT = "INSERT INTO person (full_name, score) VALUES (?, ?)";

    @AfterEach
    void clearSettings() {
        TestDb.clear();
    }

    @ParameterizedTest
    @EnumSource(DbDialect.class)
    void connectsReportsAndAppliesInitScript(DbDialect dialect) {
        var db = TestDb.connect(dialect);
        try {
            assertTrue(db.connected());
            assertTrue(db.configured());
            assertEquals(dialect, db.dialect());
            assertTrue(db.status().getBoolean("ok"));
            var ping = db.ping().await();
            assertTrue(ping.getBoolean("ok"));
            assertEquals(dialect.id(), ping.getString("dialect"));
            assertEquals(0L, db.query("SELECT COUNT(*) AS n FROM person").await().rows().getFirst().getLong("n"));
        } finally {
            db.close();
        }
    }

    @Test
    void disabledDatasourceBootsNothing() {
        System.setProperty("datasource.enabled", "false");
        var db = new DatabaseClient(TestDb.VERTX);
        assertFalse(db.connected());
        assertFalse(db.configured());
        var err = assertThrows(DataAccessException.class, () -> db.query("SELECT 1").await());
        assertEquals("Database is not connected", err.getMessage());
        assertThrows(DataAccessException.class, db::pool);
    }

    @ParameterizedTest
    @EnumSource(DbDialect.class)
    void startupFailureKeepsClientAndReportsIt(DbDialect dialect) {
        TestDb.configure(dialect);
        if (dialect.isSqlite()) {
            System.setProperty("datasource.init.script", "schema-postgresql.sql");
        } else {
            System.setProperty("datasource.password", "wrong-password");
        }
        var db = new DatabaseClient(TestDb.VERTX);
        assertFalse(db.connected());
        var summary = db.startupError().orElseThrow();
        assertEquals(summary, db.status().getString("message"));
        var err = assertThrows(DataAccessException.class, () -> db.update("DELETE FROM person").await());
        assertEquals("Database unavailable: " + summary, err.getMessage());

        System.setProperty("datasource.fail-fast", "true");
        var thrown = assertThrows(BeanCreationException.class, () -> new DatabaseClient(TestDb.VERTX));
        assertTrue(thrown.getMessage().contains(dialect.isSqlite() ? "SCRIPT KHỞI TẠO" : "KẾT NỐI"));
    }

    @ParameterizedTest
    @EnumSource(DbDialect.class)
    void reconnectReadsSettingsAgainAndCloseDropsPool(DbDialect dialect) {
        TestDb.configure(dialect);
        System.setProperty("datasource.init.script", "no-such-script.sql");
        var db = new DatabaseClient(TestDb.VERTX);
        assertTrue(db.startupError().orElseThrow().contains("no-such-script.sql"));

        TestDb.configure(dialect);
        var body = db.reconnect().await();
        assertTrue(body.getBoolean("ok"));
        assertTrue(db.connected());
        assertTrue(db.startupError().isEmpty());

        db.close();
        assertFalse(db.connected());
        assertThrows(DataAccessException.class, () -> db.query("SELECT 1").await());
    }

    @ParameterizedTest
    @EnumSource(DbDialect.class)
    void plainSqlWithPositionalAndNamedMarkers(DbDialect dialect) {
        var db = TestDb.connect(dialect);
        try {
            assertEquals(1, db.update(INSERT, "Ann", 5).await());
            assertEquals(1, db.update("INSERT INTO person (full_name, score) VALUES (:name, :score)", "Bob", 7).await());
            var rows = db.query("SELECT full_name FROM person WHERE score > :min AND full_name <> '?' ORDER BY id", 4)
                    .await().rows();
            assertEquals(List.of("Ann", "Bob"), rows.stream().map(r -> r.get("full_name")).toList());

            var err = assertThrows(DataAccessException.class,
                    () -> db.query("SELECT * FROM no_such_table WHERE id = ?", 1).await());
            assertTrue(err.getMessage().startsWith("SQL [SELECT * FROM no_such_table WHERE id = "), err.getMessage());
        } finally {
            db.close();
        }
    }

    @ParameterizedTest
    @EnumSource(DbDialect.class)
    void callbackTransactionCommitsOrRollsBack(DbDialect dialect) {
        var db = TestDb.connect(dialect);
        try {
            db.withTransaction(conn -> conn.update(INSERT, "Ann", 1)).await();
            assertThrows(DataAccessException.class, () -> db.withTransaction(conn -> conn.update(INSERT, "Bob", 2)
                    .compose(n -> Future.failedFuture("abort"))).await());
            var names = db.query("SELECT full_name FROM person").await().rows();
            assertEquals(List.of("Ann"), names.stream().map(r -> r.get("full_name")).toList());
        } finally {
            db.close();
        }
    }
}
