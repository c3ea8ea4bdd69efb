/*
 * Traces the execute, executeQuery and executeUpdate calls on a java.sql.Statement that take the
 * SQL text as their first argument. The factory builds a SQLStatementMethodTracer from that text.
 * Before that, it checks the tracer already running on the thread so that nested statement calls
 * are not counted twice.
 */
package java.com.chronon.apm.instrument.ip.points.db.sql;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.CheckParentOnlyMethodTracerFactory;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.SQLStatementMethodTracer;
import java.com.chronon.apm.txn.Transaction;

/**
 * The execute methods of java.sql.Statement that take the SQL text.
 */
public class SQLStatementIP extends InstrumentationPoint {
    public SQLStatementIP() {
        // Descriptors are listed rather than matching by name alone. The overloads with an int or
        // an array still carry the SQL first. The parameterless execute methods of
        // PreparedStatement have no first argument for onNewTracer to read.
        super(new InterfacePoint("java.sql.Statement"), new OrMethodPoint(
                new MethodPoint("execute", "(Ljava/lang/String;)Z", "(Ljava/lang/String;I)Z", "(Ljava/lang/String;[I)Z",
                        "(Ljava/lang/String;[Ljava/lang/String;)Z"),
                new MethodPoint("executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;"),
                new MethodPoint("executeUpdate", "(Ljava/lang/String;)I", "(Ljava/lang/String;I)I", "(Ljava/lang/String;[I)I",
                        "(Ljava/lang/String;[Ljava/lang/String;)I")),
                new Factory());
    }

    static class Factory extends CheckParentOnlyMethodTracerFactory {
        @Override
        protected boolean checkTracerInstance(MethodTracer currentMethodTracer) {
            // A statement nested inside another statement tracer, as a pool wrapper delegating to
            // the driver's statement, is counted once.
            return currentMethodTracer instanceof SQLStatementMethodTracer;
        }

        @Override
        protected MethodTracer onNewTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // Each listed descriptor starts with a String, so this cast holds for every matched
            // call.
            return new SQLStatementMethodTracer(transaction, classMethodSig, (String) methodArgs[0]);
        }
    }
}
