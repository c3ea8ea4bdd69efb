package java.com.chronon.apm.instrument.ip;

import java.com.chronon.apm.instrument.ip.clspoints.ClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.IMethodPoint;
import java.com.chronon.apm.txn.MethodTracerFactory;

/**
 * Contains an instrumentation point; that is, a (type, method) tuple and the method tracer factory that should be used
 * to create a method tracer for the specified method of the specified type.
 */
public abstract class InstrumentationPoint {
    public final ClassPoint classPoint;
    public final IMethodPoint methodPoint;
    public final MethodTracerFactory methodTracerFactory;

    public InstrumentationPoint(ClassPoint clsPoint,
                                IMethodPoint methodPoint,
                                MethodTracerFactory methodTracerFactory) {
        this.classPoint = clsPoint;
        this.methodPoint = methodPoint;
        this.methodTracerFactory = methodTracerFactory;
    }

    /**
     * Uses the default MethodTracerFactory ({@link MethodTracerFactory})
     */
    public InstrumentationPoint(ClassPoint clsPoint, IMethodPoint methodPoint) {
        // Each point built this way gets its own new factory instance.
        this(clsPoint, methodPoint, new MethodTracerFactory());
    }


    /**
     * Equality uses only the class point and method point, plus the exact runtime class; the
     * tracer factory is ignored, so two points differing only in factory are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than instanceof keeps equals symmetric between a subclass and
        // its parent.
        if (o == null || getClass() != o.getClass()) return false;

        InstrumentationPoint that = (InstrumentationPoint) o;

        if (classPoint != null ? !classPoint.equals(that.classPoint) : that.classPoint != null)
            return false;
        if (methodPoint != null ? !methodPoint.equals(that.methodPoint) : that.methodPoint != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals: same two fields, null counted as 0, combined as 31 *
        // class hash + method hash.
        int result = classPoint != null ? classPoint.hashCode() : 0;
        result = 31 * result + (methodPoint != null ? methodPoint.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Only the simple class name is printed, so different points of one subclass print the
        // same text.
        return this.getClass().getSimpleName();
    }
}
