/*
 * Instruments DBCollectionImpl.writeWithCommandProtocol, which carries the write kind as its
 * second argument, and names each traced call by that kind and by the instance's collection.
 * Insert, remove and update keep their own names, and every other kind is folded into "other".
 */
package java.com.chronon.apm.instrument.ip.points.db.mongo;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MongoMethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.util.Locale;

public class MongoCollWriteWithCommandIP extends ExactClassInstrumentationPoint {

    //public BulkWriteResult writeWithCommandProtocol(DBPort dbPort, Type writeType, BaseWriteCommandMessage writeMessage, WriteConcern aWriteConcern)
    public MongoCollWriteWithCommandIP() {
        super("com.mongodb.DBCollectionImpl",
                new MethodPoint("writeWithCommandProtocol",
                        "(Lcom/mongodb/DBPort;Lcom/mongodb/WriteRequest$Type;Lcom/mongodb/BaseWriteCommandMessage;Lcom/mongodb/WriteConcern;)Lcom/mongodb/BulkWriteResult;"),
                new Factory());
    }


    static class Factory extends MongoFactory {

        public Factory() {
            // No fixed operation is passed, because onNewTracer below chooses it for each call.
            super(null);
        }

        @Override
        protected MethodTracer onNewTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            Object requestType = methodArgs[1];
            // The argument's toString is lowercased with Locale.ROOT, so a value such as INSERT
            // becomes "insert" whatever the default locale is. This step runs before the try
            // block.
            String type = requestType.toString().toLowerCase(Locale.ROOT);
            String op;
            if (type.equals("insert") || type.equals("remove") ||  type.equals("update")) {
                op = type;
            } else {
                op = "other";
            }

            try {
                // The getName lookup runs inside the try block; if it cannot be invoked, the error
                // is logged and no tracer is made.
                String collection = currentCollectionName(thisObj);
                return new MongoMethodTracer(transaction, classMethodSig, new MongoMetricType(op, collection));
            } catch (Exception e) {
                Log.exception(e);
            }
            return null;
        }
    }
}
