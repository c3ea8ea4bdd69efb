package apm;

import org.junit.Test;

import java.com.chronon.apm.db.sql.SqlObfuscator;
import java.com.chronon.apm.db.sql.parse.SQLParsingManager;
import java.com.chronon.apm.instrument.ip.points.db.sql.DSPreparedStatment;
import java.com.chronon.apm.instrument.ip.points.db.sql.PreparedStatementIP;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.TransactionRoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * SQL metric names from the parser, and the obfuscation of the SQL that is sent.
 */
public class SqlTest {

    /**
     * With null metadata the table name comes from the SQL text alone.
     */
    private static String metric(String sql) {
        return SQLParsingManager.INSTANCE.parse(sql, null).metricName();
    }

    /**
     * Result set metadata as a driver gives it, which the parser reads reflectively.
     */
    public static class MetaData {
        public int getColumnCount() {
            return 2;
        }

        /**
         * Every column reports the same table, so the parser's table does not depend on which
         * column it reads.
         */
        public String getTableName(int column) {
            return "ORDERS";
        }
    }

    @Test
    public void metricsNameTheOperationAndTable() {
        // With a join, the first table after from names the metric, and the alias o is dropped.
        assertEquals("SQL/select/orders", metric("select o.id from orders o join customers c on o.cid = c.id"));
        // The table is found inside a subquery in the from clause, and upper-case keywords give
        // the same lower-case operation.
        assertEquals("SQL/select/users", metric("SELECT count(*) FROM (select id from users where x = 1)"));
        assertEquals("SQL/insert/items", metric("insert into items(id, name) values (?, ?)"));
        // Backquotes around the table name are dropped.
        assertEquals("SQL/update/items", metric("update `items` set name = 'x'"));
        // Brackets are dropped while the schema stays, giving "dbo.items".
        assertEquals("SQL/delete/dbo.items", metric("delete from [dbo].[items] where id = 1"));
        // JDBC's escape syntax for stored procedures is named by the procedure.
        assertEquals("SQL/call/refresh_totals", metric("{call refresh_totals(?)}"));
        // Statements other than select, insert, update, delete and call, such as DDL, fall into
        // SQL/Other.
        assertEquals("SQL/Other", metric("create table t(x int)"));
        // the result set's own table wins
        assertEquals("SQL/select/orders", SQLParsingManager.INSTANCE.parse("select * from v", new MetaData()).metricName());
    }

    @Test
    public void literalValuesAreObfuscatedSoEqualStatementsReadTheSame() {
        SqlObfuscator obfuscator = new SqlObfuscator();
        // The literals are an integer, a signed exponent number, a string with a doubled quote and
        // a string with a backslash-escaped quote; each becomes a single "?".
        String sql = obfuscator.obfuscateSql("select * from t1 where id = 42 and price > -3.5e2 and name = 'it''s' and code = 'a\\'b'");
        assertEquals("select * from t1 where id = ? and price > ? and name = ? and code = ?", sql);
        // Different literal values give the same text, so the two statements are grouped together.
        assertEquals(sql, obfuscator.obfuscateSql("select * from t1 where id = 7 and price > 1 and name = 'x' and code = ''"));
        assertNull(obfuscator.obfuscateSql(null));
        // A 20,000-character literal collapses to one "?" like any other.
        String text = new String(new char[20000]).replace('\0', 'x');
        assertEquals("insert into t1 values (?)", obfuscator.obfuscateSql("insert into t1 values ('" + text + "')"));
    }

    @Test
    public void aStatementWhoseSqlIsUnknownIsOtherAndNoSlowSql() {
        TransactionRoot txn = new TransactionRoot();
        txn.startMethodTrace(new MethodTracer(txn, "root"));
        // A statement whose agent accessor returns null SQL, as when the SQL was never recorded.
        DSPreparedStatment unknown = new DSPreparedStatment() {
            public void _ds_setSql(String sql) {
            }

            public String _ds_getSql() {
                return null;
            }
        };
        MethodTracer tracer = new PreparedStatementIP.PreparedStatementTracerFactory().newTracer(txn, "execute", unknown, new Object[0]);
        txn.startMethodTrace(tracer);
        // Ending the tracer records its metric on the transaction, which lets the asserts below
        // inspect it.
        txn.endMethodTrace(tracer, null);
        assertTrue(txn.getMetricStats().containsKey("SQL/Other"));
        assertTrue(txn.getSlowSQLMethodTracers().isEmpty());
    }
}
