/*
 * Hooks the list-based insert of com.mongodb.DBCollectionImpl, matched by its exact descriptor, to
 * the shared Mongo factory, so each call gets a tracer with metric Mongo/insert/<collection name>.
 */
package java.com.chronon.apm.instrument.ip.points.db.mongo;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;

public class MongoDbCollInsertIP extends ExactClassInstrumentationPoint {

    //public WriteResult insert(List<DBObject> list, boolean shouldApply, WriteConcern concern, DBEncoder encoder)
    public MongoDbCollInsertIP() {
        super("com.mongodb.DBCollectionImpl", new MethodPoint("insert",
                    "(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;"),
                new MongoFactory("insert"));
    }
}
