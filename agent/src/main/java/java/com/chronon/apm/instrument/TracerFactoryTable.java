/*
 * Gives each startup instrumentation point a dense integer id and publishes an array of tracer
 * factories indexed by that id. Instrumented code can then pass a plain int that maps to a
 * factory. create must run before getId.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.instrument.ip.IPCollection;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.util.HashMap;
import java.util.Map;

public class TracerFactoryTable {
    public static final TracerFactoryTable INSTANCE = new TracerFactoryTable();

    private final Map<InstrumentationPoint, Integer> ipToIdMap = new HashMap<InstrumentationPoint, Integer>();

    @SuppressWarnings("MismatchedReadAndWriteOfArray")
    public static volatile MethodTracerFactory[] factoryTable;

    public void create(IPCollection ipCollection) {
        MethodTracerFactory[] methodTracerFactories = new MethodTracerFactory[ipCollection.points.size()];

        int counter = 0;
        // The id is the point's position in iteration order; for example, the third point gets id
        // 2, and its factory is at factoryTable[2].
        for (InstrumentationPoint point : ipCollection.points) {
            methodTracerFactories[counter] = point.methodTracerFactory;
            ipToIdMap.put(point, counter);
            counter++;
        }

        factoryTable = methodTracerFactories;
    }

    /**
     * A point not registered by create has no entry, and unboxing the missing value throws
     * NullPointerException.
     */
    public int getId(InstrumentationPoint point) {
        return ipToIdMap.get(point);
    }
}
