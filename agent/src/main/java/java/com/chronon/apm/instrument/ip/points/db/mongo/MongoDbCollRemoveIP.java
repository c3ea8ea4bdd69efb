/*
 * Hooks remove on com.mongodb.DBCollectionImpl, matched by its exact descriptor, to the shared
 * Mongo factory with operation "remove". The collection comes from the instance's getName, giving
 * metrics such as Mongo/remove/orders.
 */
package java.com.chronon.apm.instrument.ip.points.db.mongo;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;

public class MongoDbCollRemoveIP extends ExactClassInstrumentationPoint {

    // public WriteResult remove(DBObject query, boolean multi, WriteConcern concern, DBEncoder encoder)
    public MongoDbCollRemoveIP() {
        super("com.mongodb.DBCollectionImpl", new MethodPoint("remove",
                "(Lcom/mongodb/DBObject;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;"),
                new MongoFactory("remove"));
    }
}
