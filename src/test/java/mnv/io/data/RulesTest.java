package mnv.io.data;

import static mnv.io.data.dialect.DbDialect.MARIADB;
import static mnv.io.data.dialect.DbDialect.MYSQL;
import static mnv.io.data.dialect.DbDialect.POSTGRESQL;
import static mnv.io.data.dialect.DbDialect.SQLITE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.mysqlclient.MySQLException;
import io.vertx.pgclient.PgException;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import mnv.io.data.TestDb.People;
import mnv.io.data.TestDb.Person;
import mnv.io.data.TestDb.PersonView;
import mnv.io.data.TestDb.Status;
import mnv.io.data.client.DatabaseClient;
import mnv.io.data.client.SqlRow;
import mnv.io.data.dialect.DbDialect;
import mnv.io.data.exception.DataAccessException;
import mnv.io.data.exception.DatasourceStartupError;
import mnv.io.data.jpa.annotation.Entity;
import mnv.io.data.jpa.annotation.EnumType;
import mnv.io.data.jpa.annotation.Enumerated;
import mnv.io.data.jpa.annotation.Id;
import mnv.io.data.jpa.annotation.Table;
import mnv.io.data.jpa.annotation.View;
import mnv.io.data.jpa.mapper.EntityRowMapper;
import mnv.io.data.jpa.metadata.EntityMetadata;
import mnv.io.data.jpa.metadata.FieldMetadata;
import mnv.io.data.sql.RoutineSql;
import mnv.io.data.sql.SqlPlaceholders;
import mnv.io.exception.BeanCreationException;

/** The rules the jobs rest on, without a database. */
class RulesTest {

    @AfterEach
    void clearSettings() {
        TestDb.clear();
    }

    private static void assertFails(String expectedPart, Executable call) {
        var err = assertThrows(DataAccessException.class, call);
        assertTrue(err.getMessage().contains(expectedPart), err.getMessage());
    }

    @Test
    void markersBecomePositionalOutsideQuotesAndCasts() {
        var sql = "SELECT a::text FROM t WHERE b = ? AND c = :name AND d = ':skip ?' AND e = :other_2";
        assertEquals("SELECT a::text FROM t WHERE b = $1 AND c = $2 AND d = ':skip ?' AND e = $3",
                SqlPlaceholders.forPrepared(sql, POSTGRESQL));
        assertEquals("SELECT a::text FROM t WHERE b = ? AND c = ? AND d = ':skip ?' AND e = ?",
                SqlPlaceholders.forPrepared(sql, MYSQL));
    }

    @Test
    void dialectNamesAndAliases() {
        assertEquals(POSTGRESQL, DbDialect.from(" PG "));
        assertEquals(POSTGRESQL, DbDialect.from("postgres"));
        assertEquals(MARIADB, DbDialect.from("Maria"));
        assertEquals(MYSQL, DbDialect.from("mysql"));
        assertThrows(BeanCreationException.class, () -> DbDialect.from(" "));
        assertThrows(BeanCreationException.class, () -> DbDialect.from("oracle"));
    }

    @Test
    void routineCallsPerDialect() {
        assertEquals("SELECT * FROM fn(?, ?)", RoutineSql.call(" fn ", RoutineSql.Kind.FUNCTION, 2, POSTGRESQL, true));
        assertEquals("SELECT fn(?)", RoutineSql.call("fn", RoutineSql.Kind.FUNCTION, 1, MARIADB, true));
        assertEquals("CALL proc()", RoutineSql.call("proc", RoutineSql.Kind.PROCEDURE, 0, MYSQL));
        assertFails("SQLite", () -> RoutineSql.call("fn", RoutineSql.Kind.FUNCTION, 1, SQLITE));
        assertFails("SQLite", () -> RoutineSql.call("proc", RoutineSql.Kind.PROCEDURE, 1, SQLITE));
        assertFails("name is required", () -> RoutineSql.call(" ", RoutineSql.Kind.PROCEDURE, 1, SQLITE));
    }

    @Table(name = "from_table")
    @Entity(name = "from_entity")
    static class Tabled {
        @Id
        String code;
        LocalDateTime createdAt;
    }

    @Entity
    static class NewsItem {
        @Id
        Long id;
    }

    @View(name = "latest_news")
    static class NewsView {
        @Id
        Long id;
    }

    @Table(name = "bar_note", schema = "bars_other")
    @Entity
    static class Schemed {
        @Id
        Long id;
    }

    @Entity
    @View
    static class Both {
        @Id
        Long id;
    }

    static class Neither {
        @Id
        Long id;
    }

    @Entity
    static class NoId {
        Long id;
    }

    private static List<String> columns(List<FieldMetadata> fields) {
        return fields.stream().map(FieldMetadata::columnName).toList();
    }

    @Test
    void metadataNamesColumnsAndMappingErrors() {
        var person = new EntityMetadata<>(Person.class);
        assertEquals("person", person.tableName());
        assertEquals(List.of("full_name", "score", "status", "rank_no", "created_by"),
                columns(person.insertableFields()));
        assertEquals(List.of("full_name", "score", "status", "rank_no"), columns(person.updatableFields()));
        assertFalse(columns(person.fields()).contains("scratch"));
        assertFalse(person.readOnly());
        assertTrue(new EntityMetadata<>(PersonView.class).readOnly());

        var tabled = new EntityMetadata<>(Tabled.class);
        assertEquals("from_table", tabled.tableName());
        assertEquals(List.of("code", "created_at"), columns(tabled.insertableFields()));
        var item = new Tabled();
        item.code = "x";
        assertFalse(tabled.isNew(item));
        assertEquals("news_item", new EntityMetadata<>(NewsItem.class).tableName());
        assertEquals("latest_news", new EntityMetadata<>(NewsView.class).tableName());
        assertEquals("bars_other.bar_note", new EntityMetadata<>(Schemed.class).tableName());

        assertFails("Exactly one of @Entity or @View", () -> new EntityMetadata<>(Both.class));
        assertFails("Exactly one of @Entity or @View", () -> new EntityMetadata<>(Neither.class));
        assertFails("@Id required", () -> new EntityMetadata<>(NoId.class));
    }

    @Entity
    public static class Sample {
        @Id
        long id;
        int count;
        boolean flag;
        Double ratio;
        LocalDateTime at;
        Instant when;
        @Enumerated(EnumType.ORDINAL)
        Status level;
        Status state;
        UUID other;

        public Sample() {
        }
    }

    @Test
    void rowValuesConvertToFieldTypes() {
        var meta = new EntityMetadata<>(Sample.class);
        var row = new SqlRow(Map.of("id", 7, "count", "42", "flag", 2, "ratio", 1, "at", "2024-01-02 03:04:05",
                "when", "2024-01-02T03:04:05Z", "level", 1, "state", "BLOCKED"));
        var s = EntityRowMapper.fromRow(row, meta);
        assertEquals(7L, s.id);
        assertEquals(42, s.count);
        assertTrue(s.flag);
        assertEquals(1.0, s.ratio);
        assertEquals(LocalDateTime.of(2024, 1, 2, 3, 4, 5), s.at);
        assertEquals(Instant.parse("2024-01-02T03:04:05Z"), s.when);
        assertEquals(Status.BLOCKED, s.level);
        assertEquals(Status.BLOCKED, s.state);
        assertArrayEquals(new Object[] {42, true, 1.0, s.at, s.when, 1, "BLOCKED", null, 7L},
                EntityRowMapper.updateParams(meta, s));

        assertFails("Unsupported field type: java.util.UUID",
                () -> EntityRowMapper.fromRow(new SqlRow(Map.of("id", 1, "other", "abc")), meta));
        assertThrows(IllegalArgumentException.class,
                () -> EntityRowMapper.fromRow(new SqlRow(Map.of("id", 1, "state", "blocked")), meta));
    }

    @Test
    void startupReportMasksSecretsAndGivesHints() {
        System.setProperty("datasource.dialect", "mysql");
        System.setProperty("datasource.username", "app");
        System.setProperty("datasource.password", "secret-pw");
        var denied = new RuntimeException("boot", new MySQLException("Access denied", 1045, "28000"));
        var report = DatasourceStartupError.connectionFailed(denied);
        assertTrue(report.contains("Password: **** (9 ký tự)"), report);
        assertTrue(report.contains("  MySQLException: "));
        assertTrue(report.contains("Mã MySQL: 1045  SQLState: 28000"));
        assertTrue(report.contains("Sai username/password"));
        assertTrue(report.contains("DATASOURCE_USERNAME, DATASOURCE_PASSWORD"));
        assertFalse(report.contains("secret-pw"));
        assertFalse(report.contains("Script"));

        System.setProperty("datasource.connection-uri", "mysql://app:secret-pw@db.local:3306/mnvx");
        report = DatasourceStartupError.initScriptFailed("schema.sql", new MySQLException("Unknown", 1049, null));
        assertTrue(report.contains("URI     : mysql://***@db.local:3306/mnvx"), report);
        assertFalse(report.contains("secret-pw"));
        assertTrue(report.contains("Script  : schema.sql"));
        assertTrue(report.contains("datasource.init.script hoặc InitScriptProvider"));
        assertTrue(report.contains("CREATE DATABASE mnvx"));

        System.setProperty("datasource.dialect", "postgresql");
        report = DatasourceStartupError.connectionFailed(new PgException("auth failed", "FATAL", "28P01", null));
        assertTrue(report.contains("SQLState: 28P01"));
        assertTrue(report.contains("Kiểm tra server DB đang chạy"));
        assertFalse(report.contains("datasource.init.script"));
    }

    @Test
    void routineResolverNeedsTheMatchingAnnotation() {
        System.setProperty("datasource.enabled", "false");
        var people = new People(new DatabaseClient(TestDb.VERTX));
        assertFails("runProcedure requires exactly one of @Function or @Procedure on People.bothRoutines()",
                people::bothRoutines);
        assertFails("runFunction* requires @Function on People.procedureAsFunction()", people::procedureAsFunction);
    }
}
