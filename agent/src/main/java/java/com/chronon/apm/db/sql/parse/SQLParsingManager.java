package java.com.chronon.apm.db.sql.parse;

import java.com.chronon.apm.db.sql.ISQLParsingManager;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.libs.com.google.common.base.Strings;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;

public class SQLParsingManager implements ISQLParsingManager {

    /**
     * DOTALL lets ".*" span line breaks in multi-line statements.
     */
    static final int FLAGS = Pattern.DOTALL | Pattern.CASE_INSENSITIVE;

    /**
     * Block comments are stripped before matching so that leading comments don't defeat the
     * "^\\s*" anchors.
     */
    private static final Pattern SQL_COMMENT = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
    public static final SQLParsingManager INSTANCE = new SQLParsingManager();

    private final List<SQLParser> parsers;

    /**
     * Order matters because the first non-null result wins. The sub-select parser runs first. The
     * call and exec patterns can match anywhere in the text, so they come last, after the anchored
     * insert, update and delete patterns.
     */
    private static ImmutableList<SQLParser> create(){
        return ImmutableList.of(new InnerSelectSQLParser(),
                                new DefaultSQLParser(SQLOperation.insert, Pattern.compile("^\\s*insert(?:\\s+ignore)?\\s+into\\s+([^\\s(,;]*).*", FLAGS)),
                                new DefaultSQLParser(SQLOperation.update, Pattern.compile("^\\s*update\\s+([^\\s,;]*).*", FLAGS)),
                                new DefaultSQLParser(SQLOperation.delete, Pattern.compile("^\\s*delete\\s+from\\s+([^\\s,(;]*).*", FLAGS)),
                                new DefaultSQLParser(SQLOperation.call, Pattern.compile(".*call\\s+([^\\s(,]*).*", FLAGS)),
                                new DefaultSQLParser(SQLOperation.exec, Pattern.compile(".*(?:exec|execute)\\s+([^\\s(,]*).*", FLAGS)));
    }


    public SQLParsingManager() {
        this.parsers = create();
    }


    /**
     * Parses the given SQL statement, returning the table and operation it touches.
     *
     * @param statement SQL statement to parse.
     * @param metaData result set metadata, if available.
     *
     * @return Operation and table touched by this SQL statement, ParsedSQL.NIL if it couldn't be parsed.
     */
    public ParsedSQL parse(String statement, @CheckForNull Object metaData) {

        // prefer the table name reported by the result set metadata
        try {
            // A non-blank table name from the first column wins and is always recorded as a
            // lowercased select. Any exception from the metadata falls through to text parsing.
            // ResultSetMetaData is called reflectively: the java.sql types are not visible to the
            // boot loader that defines the agent.
            if (metaData != null && (Integer) ReflectionUtils.invokePublic(metaData, "getColumnCount")>0) {
                Method getTableName = metaData.getClass().getMethod("getTableName", int.class);
                getTableName.setAccessible(true);
                String tableName = (String) getTableName.invoke(metaData, 1);
                if (!Strings.isNullOrEmpty(tableName)) {
                    return new ParsedSQL(SQLOperation.select, tableName.toLowerCase());
                }
            }
        } catch(Exception e){
            //no-op
        }
        return parseStatement(statement);
    }

    private ParsedSQL parseStatement(String sql) {

        sql = SQL_COMMENT.matcher(sql).replaceAll("");

        for (SQLParser parser : parsers) {
            ParsedSQL parsedSQL = parser.parse(sql);
            if (parsedSQL != null) {
                return parsedSQL;
            }
        }

        // Statements no parser recognises get NIL, which reports as "SQL/Other".
        return ParsedSQL.NIL;
    }
}
