/*
 * Instruments three DBCollectionImpl methods (bulk write, aggregate and parallel scan) with one
 * factory that gives every matched call the same metric. Unlike the shared Mongo factory, it reads
 * nothing from the collection instance, so the metric carries no collection name and comes out as
 * Mongo/other.
 */
package java.com.chronon.apm.instrument.ip.points.db.mongo;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MongoMethodTracer;
import java.com.chronon.apm.txn.Transaction;

public class MongoCollOtherOpsIP extends ExactClassInstrumentationPoint {

    //com.mongodb.DBCollectionImpl ->
    //public BulkWriteResult executeBulkWriteOperation(boolean ordered, List<WriteRequest> requests, WriteConcern aWriteConcern, DBEncoder encoder)
    //public Cursor aggregate(List<DBObject> pipeline, AggregationOptions options, ReadPreference readPreference)
    //public List<Cursor> parallelScan(ParallelScanOptions options)
    public MongoCollOtherOpsIP() {
        // The OrMethodPoint bundles the three name-and-descriptor pairs so that one
        // instrumentation point covers all of them.
        super("com.mongodb.DBCollectionImpl",
                new OrMethodPoint(
                        new MethodPoint("executeBulkWriteOperation", "(ZLjava/util/List;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/BulkWriteResult;"),
                        new MethodPoint("aggregate", "(Ljava/util/List;Lcom/mongodb/AggregationOptions;Lcom/mongodb/ReadPreference;)Lcom/mongodb/Cursor;"),
                        new MethodPoint("parallelScan", "(Lcom/mongodb/ParallelScanOptions;)Ljava/util/List;")
                ),
                new Factory());
    }

    static class Factory extends MongoFactory {

        public Factory() {
            super("other");
        }

        @Override
        protected MethodTracer onNewTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // No reflection is done here, so this override has no collection lookup that can fail,
            // and it never returns null. The operation is "other" from the constructor, and the
            // null collection makes metricName give "Mongo/other".
            return new MongoMethodTracer(transaction, classMethodSig,
                    new MongoMetricType(operation, null));
        }
    }
}
