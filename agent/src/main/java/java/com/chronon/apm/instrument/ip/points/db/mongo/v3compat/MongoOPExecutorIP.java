/*
 * Instruments both execute overloads of com.mongodb.Mongo$2, one for read operations and one for
 * write operations, and names each call from the operation object passed first. The operation name
 * comes from that object's class name and the collection from its namespace, both looked up
 * reflectively. Calls whose operation cannot be named get no tracer.
 */
package java.com.chronon.apm.instrument.ip.points.db.mongo.v3compat;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.ip.points.db.mongo.MongoMetricType;
import java.com.chronon.apm.instrument.tracers.CheckParentOnlyMethodTracerFactory;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MongoMethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.util.Locale;

public class MongoOPExecutorIP extends ExactClassInstrumentationPoint {

    //com.mongodb.Mongo$2 -> <T, D extends DBCursor> T execute(ReadOperation<T> op, ReadPreference readPreference)
    //                    -> <T> T execute(WriteOperation<T> writeOperation)
    public MongoOPExecutorIP() {
        super("com.mongodb.Mongo$2", new OrMethodPoint(
                new MethodPoint("execute", "(Lcom/mongodb/operation/ReadOperation;Lcom/mongodb/ReadPreference;)Ljava/lang/Object;"),
                new MethodPoint("execute", "(Lcom/mongodb/operation/WriteOperation;)Ljava/lang/Object;")),
                new Factory());
    }

    private static class Factory extends CheckParentOnlyMethodTracerFactory {

        @Override
        protected boolean checkTracerInstance(MethodTracer currentMethodTracer) {
            // Only MongoMethodTracer instances count as matching tracers.
            return (currentMethodTracer instanceof MongoMethodTracer);
        }

        @Override
        protected MethodTracer onNewTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            try {
                Object operation = methodArgs[0];
                String simpleName = operation.getClass().getSimpleName();
                // For example, FindOperation gives index 4 and opName "find". A name lacking
                // "Operation" gives -1, and an anonymous class has an empty simple name, so both
                // return null, as does a name that starts with "Operation".
                int index = simpleName.indexOf("Operation");
                if (index <= 0) return null;

                String opName = simpleName.substring(0, index).toLowerCase(Locale.ROOT);
                Object namespace = ReflectionUtils.invokePublic(operation, "getNamespace");
                // Without a namespace there is no collection to report, so no tracer is made.
                if (namespace == null) return null;

                String collectionName = (String) ReflectionUtils.invokePublic(namespace, "getCollectionName");
                return new MongoMethodTracer(transaction, classMethodSig, new MongoMetricType(opName, collectionName));
            } catch (Exception e) {
                // Any reflection failure, including a missing public getNamespace or
                // getCollectionName method, is logged, and the call goes untraced.
                Log.exception(e);
                return null;
            }
        }
    }
}
