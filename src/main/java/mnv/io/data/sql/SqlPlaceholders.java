package mnv.io.data.sql;

import mnv.io.data.dialect.DbDialect;

/**
 * Rewrites the parameter markers of a prepared statement for the dialect's client.
 */
public final class SqlPlaceholders {

    private SqlPlaceholders() {}

    /**
     * Each {@code ?} and each named {@code :name} becomes the next positional marker: {@code $1, $2, …}
     * on PostgreSQL, {@code ?} elsewhere. Text inside single quotes and {@code ::type} casts are
     * copied unchanged.
     */
    public static String forPrepared(String sql, DbDialect dialect) {
        var out = new StringBuilder(sql.length() + 8);
        boolean quoted = false;
        int index = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
                out.append(c);
            } else if (quoted) {
                out.append(c);
            } else if (c == ':' && i + 1 < sql.length() && sql.charAt(i + 1) == ':') {
                out.append("::");
                i++;
            } else if (c == '?') {
                out.append(marker(++index, dialect));
            } else if (c == ':' && i + 1 < sql.length() && isNameStart(sql.charAt(i + 1))) {
                int end = i + 1;
                while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end))) {
                    end++;
                }
                out.append(marker(++index, dialect));
                i = end - 1;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static String marker(int index, DbDialect dialect) {
        return dialect == DbDialect.POSTGRESQL ? "$" + index : "?";
    }
}
