package java.com.chronon.apm.txn;

/**
 * An interface implemented by the {@link MethodTracer} decorators that handles the collection
 * of SQL transaction traces
 *
 */
public interface ISQLMethodTracer {
    /**
     * Returns the SQL text being traced.
     */
    String getSql();
}
