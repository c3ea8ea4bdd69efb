package java.com.chronon.apm.db.sql.parse;

import javax.annotation.CheckForNull;

/**
 * Implementations return null for statements they don't recognise, and this lets the next parser
 * try.
 */
interface SQLParser {

    /**
     * Parse the SQL statement and return an ParsedSQL object.
     *
     * @param sql SQL statement to parse
     *
     * @return a ParsedSQL instance, or null if the statement is not recognised.
     */
    @CheckForNull
    ParsedSQL parse(String sql);
}
