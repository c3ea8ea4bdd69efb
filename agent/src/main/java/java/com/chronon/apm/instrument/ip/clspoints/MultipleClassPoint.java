package java.com.chronon.apm.instrument.ip.clspoints;

import java.util.Arrays;

/**
 * Base of the points that combine other class points; equal when they combine equal points in the
 * same order.
 */
public abstract class MultipleClassPoint extends ClassPoint {

    protected final ClassPoint[] points;

    public MultipleClassPoint(ClassPoint... points) {
        // The array is kept as given, so changing the caller's array afterwards changes matching,
        // equality and hash.
        this.points = points;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // The getClass check keeps two different subclasses over the same points unequal.
        if (o == null || getClass() != o.getClass())
            return false;

        MultipleClassPoint that = (MultipleClassPoint) o;
        return Arrays.equals(points, that.points);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(points);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.toString(points);
    }
}
