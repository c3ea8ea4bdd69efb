/*
 * Traces synchronous Cassandra queries at AbstractSession.execute(Statement) using the shared
 * CassandraTracerFactory, which names the metric from the statement's CQL.
 */
package java.com.chronon.apm.instrument.ip.points.cassandra;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;

public class CassandraExecuteIP extends InstrumentationPoint {
	public CassandraExecuteIP() {
		super(
				new ExactClassPoint("com.datastax.driver.core.AbstractSession"),
				new MethodPoint("execute", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;"),
				new CassandraTracerFactory()
		);
	}
}
