/*
 * Behaves exactly as DefaultSQLParser and adds nothing beyond its constructor.
 */
package java.com.chronon.apm.db.sql.parse;

import java.util.regex.Pattern;

class DDLSQLParser extends DefaultSQLParser {

    public DDLSQLParser(SQLOperation sqlOperation, Pattern pattern) {
        super(sqlOperation, pattern);
    }
}
