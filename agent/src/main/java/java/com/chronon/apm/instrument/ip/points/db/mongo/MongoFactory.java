/*
 * Shared tracer factory for the Mongo collection points. Each instance fixes one operation name,
 * and each new tracer pairs that name with the collection name read reflectively from the
 * instrumented object. Subclasses override onNewTracer when the operation or the collection must
 * come from the call's arguments.
 */
package java.com.chronon.apm.instrument.ip.points.db.mongo;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.instrument.tracers.CheckParentOnlyMethodTracerFactory;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MongoMethodTracer;
import java.com.chronon.apm.txn.Transaction;

class MongoFactory extends CheckParentOnlyMethodTracerFactory {

    final String operation;

    public MongoFactory(String operation) {
        this.operation = operation;
    }

    @Override
    protected boolean checkTracerInstance(MethodTracer currentMethodTracer) {
        // A tracer counts as a match only when it is a MongoMethodTracer.
        return currentMethodTracer instanceof MongoMethodTracer;
    }

    @Override
    protected MethodTracer onNewTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
        try {
            String collectionName = currentCollectionName(thisObj);
            return new MongoMethodTracer(transaction, classMethodSig,
                    new MongoMetricType(operation, collectionName));
        } catch (Exception e) {
            // A failed getName lookup is logged, and null is returned instead of a tracer.
            Log.exception(e);
        }
        return null;
    }

    static String currentCollectionName(Object thisObj) throws Exception {
        return (String) ReflectionUtils.invokePublic(thisObj, "getName");
    }
}
