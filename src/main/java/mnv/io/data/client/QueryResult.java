package mnv.io.data.client;

import java.util.List;

/**
 * Result of a Vert.x SQL query mapped to portable rows.
 */
public record QueryResult(List<SqlRow> rows, int updateCount) {

    /**
     * Row results always carry updateCount 0, while update results carry an empty row list.
     */
    public static QueryResult ofRows(List<SqlRow> rows) {
        return new QueryResult(rows, 0);
    }

    public static QueryResult ofUpdate(int updateCount) {
        return new QueryResult(List.of(), updateCount);
    }

    /**
     * Tolerates a null list, which the canonical constructor allows.
     */
    public boolean hasRows() {
        return rows != null && !rows.isEmpty();
    }
}
