/*
 * Holds one shared Vert.x instance and writes the datasource.* system properties that point a
 * DatabaseClient at a chosen dialect, and declares the entity, view, repository and service
 * fixtures that database tests build on. configure always removes earlier datasource.* keys before
 * setting six new ones, so one dialect's settings never carry over to the next. The repositories
 * pair annotated methods with the run* helpers of their base classes. PersonService wraps People
 * saves in TransactionTemplate blocking and async runs, including runs that throw after a save.
 */
package mnv.io.data;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.List;
import java.util.Optional;

import mnv.io.annotation.Repository;
import mnv.io.annotation.Service;
import mnv.io.data.client.DatabaseClient;
import mnv.io.data.client.SqlRow;
import mnv.io.data.config.DataSourceSettings;
import mnv.io.data.config.InitScriptProvider;
import mnv.io.data.dialect.DbDialect;
import mnv.io.data.jpa.annotation.Column;
import mnv.io.data.jpa.annotation.Entity;
import mnv.io.data.jpa.annotation.EnumType;
import mnv.io.data.jpa.annotation.Enumerated;
import mnv.io.data.jpa.annotation.Function;
import mnv.io.data.jpa.annotation.GeneratedValue;
import mnv.io.data.jpa.annotation.Id;
import mnv.io.data.jpa.annotation.Modifying;
import mnv.io.data.jpa.annotation.Procedure;
import mnv.io.data.jpa.annotation.Query;
import mnv.io.data.jpa.annotation.Transaction;
import mnv.io.data.jpa.annotation.Transient;
import mnv.io.data.jpa.annotation.View;
import mnv.io.data.jpa.repository.EntityRepository;
import mnv.io.data.jpa.repository.ViewRepository;
import mnv.io.data.tx.TransactionTemplate;

/**
 * Test settings and the caller's classes: the PostgreSQL and MariaDB servers of
 * scripts/test-servers.sh (mnvx_test, user mnvx), SQLite in target/.
 */
public final class TestDb {

    /**
     * Created once when the class loads and shared by every client that connect builds.
     */
    public static final Vertx VERTX = Vertx.vertx();

    private TestDb() {
    }

    /**
     * Example: SQLITE sets datasource.database to the file path target/test.db, while every other
     * dialect gets the database name mnvx_test. No datasource.init.script is set, so the schema
     * choice falls to SchemaProvider.
     */
    public static void configure(DbDialect dialect) {
        clear();
        System.setProperty("datasource.enabled", "true");
        System.setProperty("datasource.dialect", dialect.id());
        System.setProperty("datasource.init.enabled", "true");
        System.setProperty("datasource.database", dialect.isSqlite() ? "target/test.db" : "mnvx_test");
        System.setProperty("datasource.username", "mnvx");
        System.setProperty("datasource.password", "mnvx");
    }

    /**
     * The properties are written before the client is constructed on the shared VERTX.
     */
    public static DatabaseClient connect(DbDialect dialect) {
        configure(dialect);
        return new DatabaseClient(VERTX);
    }

    /**
     * stringPropertyNames returns a separate set, so clearing properties while streaming it does
     * not disturb the iteration. Only keys with the datasource. prefix are removed, and other
     * system properties stay.
     */
    public static void clear() {
        System.getProperties().stringPropertyNames().stream()
                .filter(key -> key.startsWith("datasource."))
                .forEach(System::clearProperty);
    }

    /** Without datasource.init.script, the boot takes the schema of the configured dialect from here. */
    public static final class SchemaProvider implements InitScriptProvider {

        @Override
        public Optional<String> resolve() {
            // The switch expression has no default branch, so a new DbDialect constant stops
            // compilation until it is mapped. MYSQL and MARIADB share one script. Example:
            // POSTGRESQL gives schema-postgresql.sql. The result is never empty.
            return Optional.of("schema-" + switch (DataSourceSettings.dialect()) {
                case SQLITE -> "sqlite";
                case POSTGRESQL -> "postgresql";
                case MYSQL, MARIADB -> "mysql";
            } + ".sql");
        }
    }

    public enum Status { ACTIVE, BLOCKED, GONE }

    @Entity(name = "person")
    public static class Person {
        @Id
        @GeneratedValue
        public Long id;
        /**
         * Maps to the column full_name, which the hand-written SQL in People filters on.
         */
        @Column(name = "full_name")
        public String name;
        /**
         * A primitive, so a Person built with the no-arg constructor has score 0, not null.
         */
        public int score;
        @Enumerated
        public Status status;
        /**
         * Same enum as status, but stored by position: BLOCKED becomes 1.
         */
        @Enumerated(EnumType.ORDINAL)
        public Status rankNo;
        @Column(updatable = false)
        public String createdBy;
        @Column(insertable = false, updatable = false)
        public String note;
        @Transient
        public String scratch;

        public Person() {
        }

        /**
         * Sets only name and score; id stays null and both enum fields stay null.
         */
        public Person(String name, int score) {
            this.name = name;
            this.score = score;
        }
    }

    /**
     * Reads person_view with the same full_name mapping as Person, but its id has no generator.
     */
    @View(name = "person_view")
    public static class PersonView {
        @Id
        public Long id;
        @Column(name = "full_name")
        public String name;
        public int score;
    }

    @Repository
    public static class People extends EntityRepository<Person, Long> {

        public People(DatabaseClient db) {
            super(db, Person.class);
        }

        /**
         * The single argument fills the named parameter :min. The >= makes a score equal to min
         * count, unlike the strict > in above.
         */
        @Query("SELECT * FROM person WHERE score >= :min ORDER BY id")
        public Future<List<Person>> scoredAtLeast(int min) {
            return runQueryList(min);
        }

        /**
         * Uses a positional ? instead of a named parameter, and yields an Optional for zero or one
         * row.
         */
        @Query("SELECT * FROM person WHERE full_name = ?")
        public Future<Optional<Person>> named(String name) {
            return runQueryOne(name);
        }

        @Query("SELECT SUM(score) FROM person")
        public Future<Long> totalScore() {
            return runQueryScalar();
        }

        /**
         * Example: with delta 5 and limit 10, scores 3 and 12 become 8 and 12.
         */
        @Modifying
        @Query("UPDATE person SET score = score + :delta WHERE score < :limit")
        public Future<Integer> raiseBelow(int delta, int limit) {
            return runModifying(delta, limit);
        }

        @Query("SELECT COUNT(*) FROM person")
        public Future<Integer> wrongMode() {
            return runModifying();
        }

        /**
         * Passes the SQL and argument straight to queryEntities instead of taking them from an
         * annotation. Example: min 10 leaves out a score of exactly 10.
         */
        public Future<List<Person>> above(int min) {
            return queryEntities("SELECT * FROM person WHERE score > ? ORDER BY id", min);
        }

        public Future<List<Person>> noQuery() {
            return runQueryList();
        }

        @Function("add_ints")
        public Future<Long> addInts(int a, int b) {
            return runFunctionScalar(a, b);
        }

        @Function(value = "people_above", tableValued = true)
        public Future<List<Person>> peopleAbove(int min) {
            return runFunctionList(min);
        }

        /**
         * Calls the same table-valued function as peopleAbove but returns raw SqlRow values
         * instead of mapped Person objects.
         */
        @Function(value = "people_above", tableValued = true)
        public Future<List<SqlRow>> peopleAboveRows(int min) {
            return runFunctionRows(min);
        }

        @Procedure("add_score")
        public Future<Integer> addScore(long id, int delta) {
            return runProcedure(id, delta);
        }

        @Function("add_ints")
        @Procedure("add_score")
        public Future<Integer> bothRoutines() {
            return runProcedure();
        }

        @Procedure("add_score")
        public Future<Long> procedureAsFunction() {
            return runFunctionScalar();
        }

        @Transaction
        public Future<Person> saveBothAsync(Person a, Person b) {
            // compose starts saving b only after a's save succeeds, so a failed first save skips
            // the second. map returns a as the result.
            return runTransactional(() -> save(a).compose(x -> save(b)).map(a));
        }
    }

    public static class PeopleView extends ViewRepository<PersonView, Long> {

        public PeopleView(DatabaseClient db) {
            super(db, PersonView.class);
        }

        @Procedure("add_score")
        public Future<Integer> addScore(long id, int delta) {
            return runProcedure(id, delta);
        }

        @Modifying
        @Query("DELETE FROM person_view")
        public Future<Integer> deleteAll() {
            return runModifying();
        }
    }

    /** A view repository built for an @Entity class, which must be refused. */
    public static class WrongView extends ViewRepository<Person, Long> {

        public WrongView(DatabaseClient db) {
            super(db, Person.class);
        }
    }

    /**
     * template and people are built on the same DatabaseClient.
     */
    @Service
    public static class PersonService {

        private final TransactionTemplate template;
        private final People people;

        public PersonService(DatabaseClient db) {
            this.template = new TransactionTemplate(db);
            this.people = new People(db);
        }

        /**
         * Both saves run inside one blocking template.run block, and a is returned from it.
         */
        @Transaction
        public Person saveBoth(Person a, Person b) {
            return template.run(() -> {
                people.save(a);
                people.save(b);
                return a;
            });
        }

        @Transaction
        public void saveThenFail(Person a) {
            // The block throws right after the save, giving tests a run whose body fails after
            // writing.
            template.run(() -> {
                people.save(a);
                throw new IllegalStateException("stop after save");
            });
        }

        @Transaction
        public Future<Person> saveBothAsync(Person a, Person b) {
            // Same chain as People.saveBothAsync, but driven by template.runAsync.
            return template.runAsync(() -> people.save(a).compose(x -> people.save(b)).map(a));
        }

        @Transaction
        public Future<Person> saveThenThrowAsync(Person a) {
            // The supplier throws synchronously before it returns any future.
            return template.runAsync(() -> {
                people.save(a);
                throw new IllegalStateException("stop before a future");
            });
        }

        public Person notTransactional(Person a) {
            return template.run(() -> {
                people.save(a);
                return a;
            });
        }
    }
}
