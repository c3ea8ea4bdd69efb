/*
 * Names the transaction of a Railo or Lucee REST call after the listener's path field, then traces
 * execute, which is matched by name alone with any descriptor. The field is read with
 * ReflectionUtils.fetchRestrictedField on the listener instance.
 */
package java.com.chronon.apm.instrument.ip.points.railo;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.OrClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnNamePriority;
import java.com.chronon.apm.utils.ReflectionUtils;

import javax.annotation.Nullable;

/**
 * The Railo or Lucee REST request listener executing a REST call: the transaction is named after
 * the listener's path.
 */
public class RestRequestListenerIP extends InstrumentationPoint {

    public RestRequestListenerIP() {
        super(OrClassPoint.forExactClassPoints("railo.runtime.rest.RestRequestListener", "lucee.runtime.rest.RestRequestListener"),
                new MethodPoint("execute"),
                new Factory());
    }

    static class Factory extends MethodTracerFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            Object path = ReflectionUtils.fetchRestrictedField(thisObj, "path");
            // A null, non-String or empty value leaves the earlier name in place; the tracer is
            // created either way.
            if (path instanceof String && !((String) path).isEmpty()) {
                transaction.setName((String) path, TxnNamePriority.FRAMEWORK);
            }
            return super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
        }
    }
}
