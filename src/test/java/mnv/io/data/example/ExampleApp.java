/*
 * Builds a DatabaseClient on a fresh Vert.x instance, saves two Note rows through NoteService
 * inside one TransactionTemplate run, then reads them back with findAll, count and a LIKE query
 * and prints each result. The finally block closes Vert.x even when a step throws, while db.close
 * runs only when every step has succeeded.
 */
package mnv.io.data.example;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.List;

import mnv.io.annotation.Service;
import mnv.io.data.client.DatabaseClient;
import mnv.io.data.jpa.annotation.Entity;
import mnv.io.data.jpa.annotation.GeneratedValue;
import mnv.io.data.jpa.annotation.Id;
import mnv.io.data.jpa.annotation.Query;
import mnv.io.data.jpa.annotation.Transaction;
import mnv.io.data.jpa.repository.EntityRepository;
import mnv.io.data.tx.TransactionTemplate;

/**
 * Example on SQLite with no server: saves two notes in one transaction and reads them back.
 * Settings come from src/test/example/application.yml. Run: mvn -q test-compile exec:java
 */
public final class ExampleApp {

    @Entity(name = "note")
    public static class Note {
        /**
         * Left null by the title constructor; main prints it after saveBoth returns.
         */
        @Id
        @GeneratedValue
        Long id;
        String title;

        public Note() {
        }

        Note(String title) {
            this.title = title;
        }

        /**
         * Used when println prints the lists returned by findAll and the LIKE query.
         */
        @Override
        public String toString() {
            return "Note{id=" + id + ", title=" + title + "}";
        }
    }

    static final class NoteRepository extends EntityRepository<Note, Long> {

        NoteRepository(DatabaseClient db) {
            super(db, Note.class);
        }

        /**
         * The argument fills :pattern. With "%second%", only the title "second note" from main
         * matches.
         */
        @Query("SELECT id, title FROM note WHERE title LIKE :pattern ORDER BY id")
        Future<List<Note>> findByTitleLike(String pattern) {
            return runQueryList(pattern);
        }
    }

    @Service
    static final class NoteService {

        private final TransactionTemplate template;
        private final NoteRepository notes;

        /**
         * Takes both collaborators from outside, so main can wire them to the same client.
         */
        NoteService(TransactionTemplate template, NoteRepository notes) {
            this.template = template;
            this.notes = notes;
        }

        /**
         * Returns a and b as given to the saves, in save order.
         */
        @Transaction
        List<Note> saveBoth(String first, String second) {
            return template.run(() -> {
                var a = new Note(first);
                var b = new Note(second);
                notes.save(a);
                notes.save(b);
                return List.of(a, b);
            });
        }
    }

    public static void main(String[] args) {
        Vertx vertx = Vertx.vertx();
        try {
            var db = new DatabaseClient(vertx);
            // Prints the client status before any query runs.
            System.out.println("status: " + db.status().encode());
            var notes = new NoteRepository(db);
            var service = new NoteService(new TransactionTemplate(db), notes);
            var saved = service.saveBoth("first note", "second note");
            System.out.println("saved ids: " + saved.stream().map(n -> n.id).toList());
            // await blocks main until each future completes and hands back its value.
            System.out.println("findAll: " + notes.findAll().await());
            System.out.println("count: " + notes.count().await());
            System.out.println("@Query: " + notes.findByTitleLike("%second%").await());
            db.close();
        } finally {
            // Waits for Vert.x to finish closing before main returns.
            vertx.close().await();
        }
    }
}
