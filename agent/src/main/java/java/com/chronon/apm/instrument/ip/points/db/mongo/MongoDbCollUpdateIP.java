package java.com.chronon.apm.instrument.ip.points.db.mongo;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;

/**
 * Instruments the six-argument update overload, recorded as "Mongo/update/<collection>".
 */
public class MongoDbCollUpdateIP extends ExactClassInstrumentationPoint {

    //com.mongodb.DBCollectionImpl -> public WriteResult update(DBObject query, DBObject object, boolean upsert, boolean multi,WriteConcern concern, DBEncoder encoder)
    public MongoDbCollUpdateIP() {
        super("com.mongodb.DBCollectionImpl", new MethodPoint("update",
                "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;"),
                new MongoFactory("update"));
    }
}
