package java.com.chronon.apm.db.sql.parse;

/**
 * Produces a metric name based on the SQL Operation and database table it works against.
 */
public class ParsedSQL {
    /**
     * A null operation marks an unparsed statement. Its table is ignored.
     */
    final SQLOperation operation;
    final String table;

    public static final ParsedSQL NIL = new ParsedSQL(null, null);

    public ParsedSQL(SQLOperation operation, String table) {
        this.operation = operation;
        this.table = table;
    }

    public String metricName(){
        return metricNameForCategory("SQL");
    }

    public String metricNameForCQL(){
        return metricNameForCategory("CQL");
    }

    /**
     * For example, select on users gives "SQL/select/users", and NIL gives "SQL/Other".
     */
    private String metricNameForCategory(String category) {
        if (operation == null) {
            return category + "/Other";
        }
        return category + '/' + operation.name() + '/' + table;
    }
}
