/*
 * Instruments com.mongodb.DB.command and names each traced call from the command document itself
 * rather than from a collection instance. The document's first key is taken as the command name
 * and that key's value as the collection, so {count: "orders"} yields Mongo/count/orders. A
 * document without a usable value falls back to the shared OTHER metric.
 */
package java.com.chronon.apm.instrument.ip.points.db.mongo;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MongoMethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.util.NoSuchElementException;
import java.util.Set;

public class MongoDbIP extends InstrumentationPoint {

    //com.mongodb.DB -> public CommandResult command(DBObject cmd, int options, ReadPreference readPrefs, DBEncoder encoder)
    public MongoDbIP() {
        super(new ExactClassPoint("com.mongodb.DB"),
                new MethodPoint("command", "(Lcom/mongodb/DBObject;ILcom/mongodb/ReadPreference;Lcom/mongodb/DBEncoder;)Lcom/mongodb/CommandResult;"),
                new Factory());
    }

    static class Factory extends MongoFactory {

        public Factory() {
            // The operation stays null here; onNewTracer derives it from the command on each call.
            super(null);
        }

        @Override
        protected MethodTracer onNewTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            Object cmd = methodArgs[0];
            try {
                //Command's type is DBObject, not DBObjectBase. so use reflection to get the command
                //firstly get the command key(ex, count, findAndModify, ...)
                //secondly get the value(collection name)
                Set<String> keySet = (Set<String>) ReflectionUtils.invokePublic(cmd, "keySet");
                // This throws NoSuchElementException for an empty document, which the first catch
                // turns into an OTHER tracer.
                String command = keySet.iterator().next();
                MongoMetricType mongoMetricType;

                Object coll = ReflectionUtils.invokePublic(cmd, "get", command);
                // A null value means no collection can be named, so the call is recorded under
                // Mongo/other instead of the command's own name.
                if (coll != null) {
                    mongoMetricType = new MongoMetricType(command, coll.toString());
                } else {
                    mongoMetricType = MongoMetricType.OTHER;
                }

                return new MongoMethodTracer(transaction, classMethodSig, mongoMetricType);
            } catch (NoSuchElementException e) {//ignore keys being empty
                return new MongoMethodTracer(transaction, classMethodSig, MongoMetricType.OTHER);
            } catch (Exception e) {
                // Other failures, such as the argument lacking a public keySet or get method, are
                // logged, and the call gets no tracer.
                Log.exception(e);
            }
            return null;
        }
    }
}
