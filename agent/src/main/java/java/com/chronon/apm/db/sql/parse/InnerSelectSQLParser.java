/*
 * Finds the table of a select, descending into parenthesised subselects. It repeatedly narrows the
 * statement to the innermost parenthesised SELECT, then applies the plain select pattern to that,
 * or to the whole statement when there is no subselect.
 */
package java.com.chronon.apm.db.sql.parse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class InnerSelectSQLParser implements SQLParser {

    private final DefaultSQLParser selectStatementParser =
            new DefaultSQLParser(SQLOperation.select, Pattern.compile("^\\s*select.*?\\sfrom[\\s\\[]+([^\\]\\s,)(;]*).*", SQLParsingManager.FLAGS));

    private final Pattern innerSelectPattern = Pattern.compile("^\\s*SELECT.*?\\sFROM\\s*.*?\\(\\s*(SELECT.*)\\)", SQLParsingManager.FLAGS);

    public ParsedSQL parse(String sqlStatement) {
        String select = sqlStatement;
        String innerSelect = null;
        // Example: "select * from (select a from t)" matches once and gives "select a from t".
        // That text does not end in ")", so the loop stops and the table found is t.
        while (true) {
            String matchInSelect = findMatch(select);
            if (matchInSelect == null) {
                break;
            }
            select = matchInSelect;
            innerSelect = matchInSelect;
        }

        if(innerSelect != null){
            return selectStatementParser.parse(innerSelect);
        }

        return selectStatementParser.parse(sqlStatement);
    }

    private String findMatch(String statement) {
        Matcher matcher = innerSelectPattern.matcher(statement);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }
}
