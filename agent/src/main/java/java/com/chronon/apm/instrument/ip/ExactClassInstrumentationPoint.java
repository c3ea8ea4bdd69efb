package java.com.chronon.apm.instrument.ip;

import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.IMethodPoint;
import java.com.chronon.apm.txn.MethodTracerFactory;

/**
 * Contains an instrumentation point to be applied to an exactly specified class.
 *
 */
public class ExactClassInstrumentationPoint extends InstrumentationPoint {

    public ExactClassInstrumentationPoint(String clsToInst, IMethodPoint methodPoint, MethodTracerFactory methodTracerFactory) {
        // The class name is matched exactly, not as a prefix or supertype, by ExactClassPoint.
        super(new ExactClassPoint(clsToInst), methodPoint, methodTracerFactory);
    }

}
