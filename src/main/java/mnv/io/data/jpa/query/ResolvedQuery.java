package mnv.io.data.jpa.query;

/** SQL and write mode from @Query / @Modifying on the caller method. */
public record ResolvedQuery(String sql, boolean modifying) {
}
