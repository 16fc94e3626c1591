/*
 * Carries out the CRUD contract and the raw-SQL bridge for one entity type by building SQL from
 * the entity's metadata and running it asynchronously. Every statement goes through querySql or
 * updateSql, which use the connection bound in TransactionContext when there is one and the shared
 * DatabaseClient otherwise. Writing operations check whether the metadata is read-only first and
 * return a failed future without touching the database. Inserts fill in the generated id either
 * from a RETURNING result or from a follow-up lookup run on the same connection as the insert.
 */
package mnv.io.data.jpa.repository;

import io.vertx.core.Future;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import mnv.io.data.client.DatabaseClient;
import mnv.io.data.client.QueryResult;
import mnv.io.data.client.SqlConnection;
import mnv.io.data.dialect.DbDialect;
import mnv.io.data.exception.DataAccessException;
import mnv.io.data.jpa.mapper.EntityRowMapper;
import mnv.io.data.jpa.metadata.EntityMetadata;
import mnv.io.data.jpa.metadata.EntityMetadataRegistry;
import mnv.io.data.jpa.sql.SqlBuilder;
import mnv.io.data.sql.InsertIdSupport;
import mnv.io.data.tx.TransactionContext;
import mnv.io.data.tx.TransactionResolver;
import mnv.io.data.tx.TransactionRunner;

/**
 * Reactive entity repository.
 */
public abstract class EntityRepository<T, ID> implements CrudRepository<T, ID>, EntityRepositorySql<T> {

    private final DatabaseClient db;
    private final EntityMetadata<T> metadata;

    protected EntityRepository(DatabaseClient db, Class<T> entityClass) {
        this.db = db;
        // Metadata is resolved once here and reused for every SQL build, id check and row mapping.
        this.metadata = EntityMetadataRegistry.of(entityClass);
    }

    @Override
    public EntityMetadata<T> metadata() {
        return metadata;
    }

    protected DatabaseClient db() {
        return db;
    }

    @Override
    public DbDialect dialect() {
        return db.dialect();
    }

    @Override
    public Future<QueryResult> rawQuery(String sql, Object... params) {
        return querySql(sql, params);
    }

    @Override
    public Future<Integer> rawUpdate(String sql, Object... params) {
        // Raw writes are refused for read-only mappings, just like save and delete.
        if (metadata.readOnly()) {
            return readOnlyFailure("rawUpdate");
        }
        return updateSql(sql, params);
    }

    /**
     * Runs on the transaction's connection when one is bound, so the read takes part in that
     * transaction; otherwise it runs directly on the client.
     */
    private Future<QueryResult> querySql(String sql, Object... params) {
        SqlConnection tx = TransactionContext.current();
        if (tx != null) {
            return tx.query(sql, params);
        }
        return db.query(sql, params);
    }

    /**
     * Same routing as querySql, for statements that return an affected-row count.
     */
    private Future<Integer> updateSql(String sql, Object... params) {
        SqlConnection tx = TransactionContext.current();
        if (tx != null) {
            return tx.update(sql, params);
        }
        return db.update(sql, params);
    }

    /**
     * resolveCaller runs first, and its return value is not used here; the work is then handed to
     * TransactionRunner together with this repository's client.
     */
    protected <R> Future<R> runTransactional(Supplier<Future<R>> work) {
        TransactionResolver.resolveCaller();
        return TransactionRunner.run(db, work);
    }

    @Override
    public Future<T> save(T entity) {
        if (metadata.readOnly()) {
            return readOnlyFailure("save");
        }
        // isNew chooses between insert, which also fills a generated id, and an UPDATE built from
        // the metadata. The update count is dropped and the same instance is returned, so an
        // update that matches no row still succeeds.
        if (metadata.isNew(entity)) {
            return insert(entity);
        }
        return updateSql(SqlBuilder.update(metadata, dialect()), EntityRowMapper.updateParams(metadata, entity))
                .map(n -> entity);
    }

    @Override
    public Future<T> saveAndFlush(T entity) {
        if (metadata.readOnly()) {
            return readOnlyFailure("saveAndFlush");
        }
        // Captured before save, because insert may set the id on this same instance and change
        // what isNew reports afterwards.
        boolean wasNew = metadata.isNew(entity);
        return save(entity).map(saved -> {
            if (wasNew) {
                InsertIdSupport.requireGeneratedId(metadata, saved);
            }
            return saved;
        });
    }

    @Override
    public Future<T> flush(T entity) {
        Object rawId = metadata.idValue(entity);
        // An entity with no id, or one that isNew still treats as unsaved, cannot be reloaded, so
        // the call fails without running a query.
        if (rawId == null || metadata.isNew(entity)) {
            return Future.failedFuture(new DataAccessException(
                    "Cannot flush " + metadata.entityClass().getSimpleName() + ": no persisted id"));
        }
        // Flush writes nothing: it reloads the row by id and yields a new instance from the
        // database, failing if the row is gone. The cast to ID is unchecked.
        return findById((ID) rawId).compose(opt -> opt
                .map(Future::succeededFuture)
                .orElseGet(() -> Future.failedFuture(new DataAccessException(
                        "Cannot flush " + metadata.entityClass().getSimpleName()
                                + ": row not found for id=" + rawId))));
    }

    @Override
    public Future<Optional<T>> findById(ID id) {
        return querySql(SqlBuilder.selectById(metadata, dialect()), id)
                .map(r -> EntityRowMapper.first(r, metadata));
    }

    @Override
    public Future<List<T>> findAll() {
        return querySql(SqlBuilder.selectAll(metadata, dialect()))
                .map(r -> EntityRowMapper.fromResult(r, metadata));
    }

    @Override
    public Future<Boolean> deleteById(ID id) {
        if (metadata.readOnly()) {
            return readOnlyFailure("deleteById");
        }
        // Yields true when at least one row was affected, so deleting a missing id gives false,
        // not an error.
        return updateSql(SqlBuilder.deleteById(metadata, dialect()), id).map(n -> n > 0);
    }

    @Override
    public Future<Long> count() {
        // readCount reads the "cnt" column and treats no rows or a null value as 0.
        return querySql(SqlBuilder.countAll(metadata)).map(this::readCount);
    }

    @Override
    public Future<Boolean> existsById(ID id) {
        // Loads and maps the whole row just to test whether it is present.
        return findById(id).map(Optional::isPresent);
    }

    @Override
    public Future<Page<T>> findAll(PageRequest page) {
        // Counts first, then fetches the page, binding size and then offset in that order. For
        // example, size 20 and offset 40 bind (20, 40). The two run as separate statements, one
        // after the other.
        return count().compose(total ->
                querySql(SqlBuilder.selectPaged(metadata, dialect()), page.size(), page.offset())
                        .map(r -> Page.of(EntityRowMapper.fromResult(r, metadata), total, page)));
    }

    public Future<List<T>> findByField(String fieldName, Object value) {
        // Callers pass the Java field name, and it is translated to its column before the SELECT
        // is built.
        String column = metadata.columnForField(fieldName);
        return querySql(
                SqlBuilder.selectByColumn(metadata, column, dialect()),
                value).map(r -> EntityRowMapper.fromResult(r, metadata));
    }

    public Future<Optional<T>> findOneByField(String fieldName, Object value) {
        // Fetches every matching row and keeps only the first, with no row limit added to the SQL.
        return findByField(fieldName, value).map(list -> list.isEmpty()
                ? Optional.empty()
                : Optional.of(list.getFirst()));
    }

    protected Future<List<T>> queryEntities(String sql, Object... params) {
        return queryList(sql, params);
    }

    private Future<T> insert(T entity) {
        DbDialect dialect = dialect();
        String sql = SqlBuilder.insert(metadata, dialect);
        Object[] params = EntityRowMapper.insertParams(metadata, entity);
        // The bound transaction is looked up once, before choosing how to retrieve the generated
        // id.
        SqlConnection tx = TransactionContext.current();

        // With RETURNING support the insert itself returns the id column, so a single query does
        // both jobs.
        if (SqlBuilder.supportsReturning(dialect)) {
            return querySql(sql, params)
                    .map(r -> assignGeneratedId(entity, r, metadata.idColumn()));
        }
        if (tx != null) {
            // Both go onto tx together, so the lookup runs right behind this insert, before the
            // caller's later statements and the commit.
            Future<Integer> inserted = tx.update(sql, params);
            Future<QueryResult> generated = tx.query(InsertIdSupport.generatedIdSql(dialect));
            // The lookup result is read from the "gen_id" column rather than from the entity's id
            // column.
            return inserted.compose(n -> generated)
                    .map(r -> assignGeneratedId(entity, r, "gen_id"));
        }
        // Insert and generated-id lookup must share one connection.
        return db.withTransaction(conn -> conn.update(sql, params)
                .compose(n -> conn.query(InsertIdSupport.generatedIdSql(dialect)))
                .map(r -> assignGeneratedId(entity, r, "gen_id")));
    }

    /**
     * An empty result is an error only when the id field is generated; otherwise the entity keeps
     * the id it was given. A row whose id value is null also fails when the id is generated. A
     * non-null value is written back into the caller's instance.
     */
    private T assignGeneratedId(T entity, QueryResult result, String column) {
        if (!result.hasRows()) {
            if (metadata.idField().generated()) {
                throw new DataAccessException(
                        "Insert returned no generated id for " + metadata.entityClass().getSimpleName());
            }
            return entity;
        }
        Object id = InsertIdSupport.resolveIdFromRow(result.rows().getFirst(), column);
        if (id == null && metadata.idField().generated()) {
            throw new DataAccessException(
                    "Insert missing generated id column '" + column + "' for "
                            + metadata.entityClass().getSimpleName());
        }
        if (id != null) {
            metadata.setId(entity, id);
        }
        return entity;
    }

    private long readCount(QueryResult r) {
        // No rows, or a null count, both give 0.
        if (!r.hasRows()) return 0L;
        Long v = r.rows().getFirst().getLong("cnt");
        return v == null ? 0L : v;
    }

    /**
     * The generic R lets one helper serve as the failed result for any return type; the message
     * names the operation and the entity class.
     */
    private <R> Future<R> readOnlyFailure(String operation) {
        return Future.failedFuture(new DataAccessException(
                "Cannot " + operation + " read-only @View " + metadata.entityClass().getSimpleName()));
    }
}
