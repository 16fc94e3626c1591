package mnv.io.data.jpa.metadata;

import java.util.Locale;

/** Java names to SQL names. */
public final class Naming {

    private Naming() {}

    /**
     * NewsItem gives news_item and createdAt gives created_at: an underscore goes before each
     * upper-case letter that follows a lower-case letter or a digit.
     */
    public static String toSnakeCase(String name) {
        var out = new StringBuilder(name.length() + 4);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c) && i > 0
                    && (Character.isLowerCase(name.charAt(i - 1)) || Character.isDigit(name.charAt(i - 1)))) {
                out.append('_');
            }
            out.append(c);
        }
        return out.toString().toLowerCase(Locale.ROOT);
    }
}
