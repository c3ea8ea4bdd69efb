/*
 * Attaches the shared Mongo tracer factory to the createIndex method of
 * com.mongodb.DBCollectionImpl, matched by its exact JVM descriptor, under the operation
 * "createindex". Each call gets a tracer with metric Mongo/createindex/<collection>.
 */
package java.com.chronon.apm.instrument.ip.points.db.mongo;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;

public class MongoCollCreateIndexIP extends ExactClassInstrumentationPoint {

    //com.mongodb.DBCollectionImpl -> public void createIndex(DBObject keys, DBObject options, DBEncoder encoder)
    public MongoCollCreateIndexIP() {
        super("com.mongodb.DBCollectionImpl", new MethodPoint("createIndex",
                "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBEncoder;)V"),
                new MongoFactory("createindex"));
    }
}
