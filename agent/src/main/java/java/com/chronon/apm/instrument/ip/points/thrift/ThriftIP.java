/*
 * Instruments process on Thrift's ProcessFunction. The factory reads the function name by
 * reflection from the ProcessFunction instance and names the transaction "/Thrift/" plus that name
 * at framework priority. It then delegates to the plain MethodTracerFactory.
 */
package java.com.chronon.apm.instrument.ip.points.thrift;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.IErrorGeneratingIP;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnNamePriority;

import javax.annotation.Nullable;

/**
 * A Thrift processor function processing a call. With no servlet in front it is usually the
 * transaction's root, named "/Thrift/function".
 */
public class ThriftIP extends ExactClassInstrumentationPoint implements IErrorGeneratingIP {

    public ThriftIP() {
        super("org.apache.thrift.ProcessFunction",
                new MethodPoint("process", "(ILorg/apache/thrift/protocol/TProtocol;Lorg/apache/thrift/protocol/TProtocol;Ljava/lang/Object;)V"),
                new Factory());
    }

    static class Factory extends MethodTracerFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            try {
                String function = (String) ReflectionUtils.invokePublic(thisObj, "getMethodName");
                // Example: a function named getUser gives "/Thrift/getUser". A null result from
                // getMethodName gives "/Thrift/null" through string concatenation.
                transaction.setName("/Thrift/" + function, TxnNamePriority.FRAMEWORK);
            } catch (Exception e) {
                // A failure here only logs a warning, and the tracer is still built below.
                Log.warn("Error naming Thrift transaction", e);
            }
            // The tracer comes from the base factory, so no Thrift-specific state is kept past
            // naming.
            return super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
        }
    }
}
