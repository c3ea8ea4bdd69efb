package java.com.chronon.apm.instrument.ip.points.db.mongo;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;

/**
 * Times the low-level find with its full signature, so other find overloads that do not reach it
 * stay untraced.
 */
public class MongoDbCollFindIP extends ExactClassInstrumentationPoint {

    //com.mongodb.DBCollectionImpl -> public QueryResultIterator find(DBObject ref, DBObject fields, int numToSkip,int batchSize, int limit, int options,
    //                                                                ReadPreference readPreference, DBDecoder decoder, DBEncoder encoder)
    public MongoDbCollFindIP() {
        super("com.mongodb.DBCollectionImpl", new MethodPoint("find",
                "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;Lcom/mongodb/DBEncoder;)Lcom/mongodb/QueryResultIterator;"),
                new MongoFactory("find"));
    }
}
