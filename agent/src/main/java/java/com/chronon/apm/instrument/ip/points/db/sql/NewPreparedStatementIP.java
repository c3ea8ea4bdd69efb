/*
 * Traces the calls named prepareStatement or prepareCall, with any descriptor, on a
 * java.sql.Connection. The SQL text, which is their first argument, is kept from the start of the
 * call. When the method returns, the text is handed through _ds_setSql to the returned object if
 * that object implements DSPreparedStatment.
 */
package java.com.chronon.apm.instrument.ip.points.db.sql;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

/**
 * The creation of a prepared or callable statement on a connection: the SQL text is handed to the
 * statement that comes back, when JDBCTransformer gave it the sql field.
 */
public class NewPreparedStatementIP extends InstrumentationPoint {
    public NewPreparedStatementIP() {
        super(new InterfacePoint("java.sql.Connection"),
                new OrMethodPoint(new MethodPoint("prepareStatement"), new MethodPoint("prepareCall")),
                new Factory());
    }

    static class Factory extends MethodTracerFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // The cast assumes that every matched overload takes the SQL String first; a null SQL
            // is passed on as null.
            return new NewStatementTracer(transaction, classMethodSig, (String) methodArgs[0]);
        }
    }

    static class NewStatementTracer extends MethodTracer {
        private final String sql;

        NewStatementTracer(Transaction transaction, String classMethodSig, String sql) {
            super(transaction, classMethodSig);
            this.sql = sql;
        }

        @Override
        protected void finish(@Nullable Object methodReturn) {
            // The base tracer finishes before the SQL is handed over.
            super.finish(methodReturn);
            // A null return, or a statement class without the interface, fails this test and gets
            // no SQL.
            if (methodReturn instanceof DSPreparedStatment) {
                ((DSPreparedStatment) methodReturn)._ds_setSql(sql);
            }
        }
    }
}
