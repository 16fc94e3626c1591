package mnv.io.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.Future;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import mnv.io.data.TestDb.People;
import mnv.io.data.TestDb.PeopleView;
import mnv.io.data.TestDb.Person;
import mnv.io.data.TestDb.PersonService;
import mnv.io.data.TestDb.Status;
import mnv.io.data.TestDb.WrongView;
import mnv.io.data.client.DatabaseClient;
import mnv.io.data.client.SqlConnection;
import mnv.io.data.dialect.DbDialect;
import mnv.io.data.exception.DataAccessException;
import mnv.io.data.jpa.repository.PageRequest;
import mnv.io.data.tx.TransactionContext;

/** Jobs 6 to 10: entity CRUD, views, declared queries, stored routines, service transactions. */
class RepositoryJobsTest {

    private DatabaseClient db;
    private People people;

    private void open(DbDialect dialect) {
        db = TestDb.connect(dialect);
        people = new People(db);
    }

    @AfterEach
    void close() {
        if (db != null) {
            db.close();
        }
        TestDb.clear();
    }

    private static Set<String> names(Collection<Person> list) {
        return list.stream().map(p -> p.name).collect(Collectors.toSet());
    }

    @ParameterizedTest
    @EnumSource(DbDialect.class)
    void entityCrud(DbDialect dialect) {
        open(dialect);
        var ann = new Person("Ann", 5);
        ann.status = Status.ACTIVE;
        ann.rankNo = Status.GONE;
        ann.createdBy = "setup";
        ann.scratch = "not stored";
        people.save(ann).await();
        assertTrue(ann.id > 0);
        var bob = people.saveAndFlush(new Person("Bob", 7)).await();
        assertTrue(bob.id > ann.id);

        var read = people.findById(ann.id).await().orElseThrow();
        assertEquals("Ann", read.name);
        assertEquals(Status.ACTIVE, read.status);
        assertEquals(Status.GONE, read.rankNo);
        assertEquals("none", read.note);
        assertNull(read.scratch);
        var stored = db.query("SELECT status, rank_no FROM person WHERE id = ?", ann.id).await().rows().getFirst();
        assertEquals("ACTIVE", stored.get("status"));
        assertEquals(2L, stored.getLong("rank_no"));

        read.score = 9;
        read.createdBy = "changed";
        assertEquals(ann.id, people.save(read).await().id);
        var flushed = people.flush(read).await();
        assertEquals(9, flushed.score);
        assertEquals("setup", flushed.createdBy);

        assertEquals(2L, people.count().await());
        assertEquals(Set.of("Ann", "Bob"), names(people.findAll().await()));
        var page = people.findAll(new PageRequest(1, 1)).await();
        assertEquals(2L, page.total());
        assertEquals(1, page.content().size());
        assertEquals(bob.id, people.findOneByField("name", "Bob").await().orElseThrow().id);
        assertEquals(Set.of("Ann"), names(people.findByField("score", 9).await()));

        assertTrue(people.existsById(bob.id).await());
        assertTrue(people.deleteById(bob.id).await());
        assertFalse(people.deleteById(bob.id).await());
        assertFalse(people.existsById(bob.id).await());
    }

    @ParameterizedTest
    @EnumSource(DbDialect.class)
    void viewsAreReadOnly(DbDialect dialect) {
        open(dialect);
        people.save(new Person("Ann", 5)).await();
        var view = new PeopleView(db);
        var row = view.findAll().await().getFirst();
        assertEquals("Ann", row.name);
        assertEquals(1L, view.count().await());
        assertEquals(5, view.findById(row.id).await().orElseThrow().score);

        for (var write : List.of(view.save(row), view.deleteById(row.id), view.rawUpdate("DELETE FROM person"),
                view.deleteAll())) {
            assertThrows(DataAccessException.class, write::await);
        }
        assertThrows(DataAccessException.class, () -> view.addScore(row.id, 1).await());
        assertThrows(DataAccessException.class, () -> new WrongView(db));
        assertEquals(5, people.findById(row.id).await().orElseThrow().score);
    }

    @ParameterizedTest
    @EnumSource(DbDialect.class)
    void declaredAndRawQueries(DbDialect dialect) {
        open(dialect);
        for (var p : List.of(new Person("Ann", 5), new Person("Bob", 7), new Person("Cy", 1))) {
            people.save(p).await();
        }
        assertEquals(Set.of("Ann", "Bob"), names(people.scoredAtLeast(5).await()));
        assertEquals(7, people.named("Bob").await().orElseThrow().score);
        assertEquals(13L, people.totalScore().await());
        assertEquals(1, people.raiseBelow(10, 2).await());
        assertEquals(Set.of("Cy"), names(people.above(10).await()));

        assertEquals(3L, people.queryScalar("SELECT COUNT(*) AS cnt FROM person").await());
        assertEquals("Bob", people.queryOne("SELECT * FROM person WHERE score = ?", 7).await().orElseThrow().name);
        assertEquals(2, people.queryList("SELECT * FROM person WHERE score < :max", 10).await().size());
        assertEquals("Cy", people.queryRows("SELECT full_name FROM person WHERE score = 11").await()
                .getFirst().get("full_name"));
        assertEquals(1, people.executeModifying("DELETE FROM person WHERE score = ?", 11).await());

        assertThrows(DataAccessException.class, people::wrongMode);
        assertThrows(DataAccessException.class, people::noQuery);
    }

    @ParameterizedTest
    @EnumSource(DbDialect.class)
    void storedRoutines(DbDialect dialect) {
        open(dialect);
        if (dialect.isSqlite()) {
            assertThrows(DataAccessException.class, () -> people.addInts(2, 3));
            assertThrows(DataAccessException.class, () -> people.addScore(1L, 1));
            return;
        }
        assertEquals(5L, people.addInts(2, 3).await());
        var ann = people.save(new Person("Ann", 5)).await();
        people.save(new Person("Bob", 1)).await();
        people.addScore(ann.id, 10).await();
        assertEquals(15, people.findById(ann.id).await().orElseThrow().score);
        if (dialect == DbDialect.POSTGRESQL) {
            assertEquals(Set.of("Ann"), names(people.peopleAbove(10).await()));
            assertEquals("Ann", people.peopleAboveRows(10).await().getFirst().get("full_name"));
        }
    }

    @ParameterizedTest
    @EnumSource(DbDialect.class)
    void serviceTransactionsShareOneConnection(DbDialect dialect) {
        open(dialect);
        var service = new PersonService(db);
        var ann = service.saveBoth(new Person("Ann", 1), new Person("Bob", 2));
        assertEquals("Ann", people.findById(ann.id).await().orElseThrow().name);

        assertThrows(DataAccessException.class, () -> service.saveThenFail(new Person("Cy", 3)));
        assertEquals(2L, people.count().await());

        var dee = service.saveBothAsync(new Person("Dee", 4), new Person("Eve", 5)).await();
        assertEquals("Dee", people.findById(dee.id).await().orElseThrow().name);
        var fay = people.saveBothAsync(new Person("Fay", 6), new Person("Gus", 7)).await();
        assertEquals("Fay", people.findById(fay.id).await().orElseThrow().name);
        assertEquals(6L, people.count().await());

        // A supplier that throws leaves no connection bound on the thread that ran it.
        var context = TestDb.VERTX.getOrCreateContext();
        var leftBound = Future.<SqlConnection>future(done -> context.runOnContext(v ->
                service.saveThenThrowAsync(new Person("Ida", 9))
                        .onComplete(ar -> done.complete(TransactionContext.current())))).await();
        assertNull(leftBound);
        assertEquals(6L, people.count().await());

        assertThrows(DataAccessException.class, () -> service.notTransactional(new Person("Hal", 8)));
    }
}
