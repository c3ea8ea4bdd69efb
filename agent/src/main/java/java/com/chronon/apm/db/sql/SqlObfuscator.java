package java.com.chronon.apm.db.sql;

import java.util.regex.Pattern;

/**
 * Replaces the literal values of SQL, quoted strings and numbers, with '?', so no data leaves the
 * application and equal statements with other values read the same.
 */
public class SqlObfuscator {

    /**
     * A single-quoted string, with '' or a backslash escaping a quote inside it, or a number that
     * is not part of a name. The string's loop is possessive, so a long string does not overflow
     * the stack.
     */
    private static final Pattern LITERALS = Pattern.compile(
            "'(?:[^'\\\\]|\\\\.|'')*+'|(?<![\\w$.])[-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?(?![\\w$])");

    /**
     * A null SQL, of a statement whose text is unknown, gives null.
     */
    public String obfuscateSql(String sql) {
        if (sql == null) {
            return null;
        }
        // For example, id = 42 AND name = 'O''Brien' becomes id = ? AND name = ?, while t1.col2
        // and x$1 keep their digits.
        return LITERALS.matcher(sql).replaceAll("?");
    }
}
