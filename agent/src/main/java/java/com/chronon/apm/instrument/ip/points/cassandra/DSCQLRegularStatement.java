package java.com.chronon.apm.instrument.ip.points.cassandra;

import java.com.chronon.apm.instrument.adapters.InterfaceAdapter;

/**
 * Adapter for the driver's RegularStatement, used for instanceof checks.
 */
@InterfaceAdapter(
		originalClassName = "com.datastax.driver.core.RegularStatement"
)
@SuppressWarnings({"JavaDoc", "unused"})
public interface DSCQLRegularStatement {
}
