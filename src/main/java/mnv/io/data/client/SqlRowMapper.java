/*
 * Copies each row of a Vert.x RowSet into a SqlRow whose map keeps column order, and gathers them
 * into a QueryResult with update count 0.
 */
package mnv.io.data.client;

import io.vertx.sqlclient.Row;
import io.vertx.sqlclient.RowIterator;
import io.vertx.sqlclient.RowSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SqlRowMapper {

    private SqlRowMapper() {
    }

    static QueryResult fromRowSet(RowSet<Row> rowSet) {
        List<SqlRow> rows = new ArrayList<>();
        RowIterator<Row> iterator = rowSet.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            rows.add(mapRow(row));
        }
        return QueryResult.ofRows(rows);
    }

    static SqlRow mapRow(Row row) {
        Map<String, Object> columns = new LinkedHashMap<>();
        // Duplicate column names, as in an unaliased join, keep only the last value.
        for (int i = 0; i < row.size(); i++) {
            columns.put(row.getColumnName(i), row.getValue(i));
        }
        return new SqlRow(columns);
    }
}
