/*
 * Times Neo4j Cypher query execution by hooking one execute overload of
 * org.neo4j.cypher.ExecutionEngine and recording every matched call under the single metric
 * Neo4j/all, so queries are not separated by their text or parameters.
 */
package java.com.chronon.apm.instrument.ip.points.db.neo4j;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.MetricMethodTracer;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

public class CypherExecutionIP extends InstrumentationPoint {
    public CypherExecutionIP() {
        // The descriptor pins the overload taking a String and a Scala immutable Map and returning
        // ExecutionResult; execute overloads with any other signature do not match.
        super(new ExactClassPoint("org.neo4j.cypher.ExecutionEngine"),
                new MethodPoint("execute",
                        "(Ljava/lang/String;Lscala/collection/immutable/Map;)Lorg/neo4j/cypher/ExecutionResult;"),
                new TracerFactory()
        );
    }

    private static class TracerFactory extends MethodTracerFactory {
        @Override
        @Nullable
        public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // Builds a new tracer on each call and ignores thisObj and methodArgs, so the metric
            // name never varies.
            return new CypherMethodTracer(transaction, classMethodSig, "Neo4j/all");
        }
    }

    static class CypherMethodTracer extends MetricMethodTracer {
        public CypherMethodTracer(Transaction transaction, String classMethodSig, String metricName) {
            super(transaction, classMethodSig, metricName);
        }
    }

}
