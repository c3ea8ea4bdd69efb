/*
 * Holds the operation and the optional collection that name one Mongo metric, and builds the
 * metric name from them.
 */
package java.com.chronon.apm.instrument.ip.points.db.mongo;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MongoMetricType {

    public final String operation;
    public final String collection;

    public static final MongoMetricType OTHER = new MongoMetricType("other", null);

    public MongoMetricType(@Nonnull String operation, @Nullable String collection) {
        this.operation = operation;
        this.collection = collection;
    }

    public String metricName() {
        // A null collection drops the last segment: ("find", "users") gives Mongo/find/users,
        // while OTHER gives Mongo/other.
        if (collection == null) {
            return "Mongo/" + operation;
        } else {
            return  "Mongo/" + operation + "/" + collection;
        }
    }
}
