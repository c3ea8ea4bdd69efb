/*
 * Recognises one SQL operation with a regex that must match the whole statement, takes the table
 * from the first capture group, and returns null when the statement does not match.
 */
package java.com.chronon.apm.db.sql.parse;

import java.com.chronon.apm.db.sql.DBUtils;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DefaultSQLParser implements SQLParser {

    private final SQLOperation sqlOperation;
    private final Pattern pattern;

    public DefaultSQLParser(SQLOperation sqlOperation, Pattern pattern) {
        this.sqlOperation = sqlOperation;
        this.pattern = pattern;
    }

    public ParsedSQL parse(String sql) {
        Matcher matcher = pattern.matcher(sql);

        if (matcher.matches()) {
            // A pattern without a group yields "unknown". A blank capture, as in "update ;",
            // leaves the table empty, so the method returns null.
            String table = matcher.groupCount() > 0 ? matcher.group(1).trim() : "unknown";

            if (!table.isEmpty()) {
                table = DBUtils.unquoteDatabaseName(table);

                // Names that fail the metric-name check are reported as UnknownTable rather than
                // rejected.
                if (!isValidName(table)) {
                    table = "UnknownTable";
                }

                return new ParsedSQL(sqlOperation, table);
            }
        }

        return null;
    }

    static boolean isValidName(String table){
		return DBUtils.isValidMetricName(table);
	}
}
