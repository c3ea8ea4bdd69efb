package java.com.chronon.apm.instrument.ip.points.cassandra;

import java.com.chronon.apm.instrument.adapters.InterfaceAdapter;

/**
 * Adapter for the driver's BoundStatement, used for instanceof checks.
 */
@InterfaceAdapter(
		originalClassName = "com.datastax.driver.core.BoundStatement"
)
@SuppressWarnings({"JavaDoc", "unused"})
public interface DSCQLBoundStatement {
}
