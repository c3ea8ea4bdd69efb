/*
 * Combines method points with a logical or: a method matches as soon as one point accepts its name
 * and descriptor, and the combination counts as static if any member does. Equality and hash
 * follow the array, so the same points in another order make an unequal point.
 */
package java.com.chronon.apm.instrument.ip.methodpoints;

import java.util.Arrays;

/**
 * Matches a method when any of its points matches it.
 */
public class OrMethodPoint implements IMethodPoint {
    private final MethodPoint[] points;

    public OrMethodPoint(MethodPoint... points) {
        this.points = points;
    }

    @Override
    public boolean matches(String name, String desc) {
        // An empty array matches no method and is never static.
        for (MethodPoint point : points) {
            if (point.matches(name, desc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static when any of its points is.
     */
    @Override
    public boolean isStatic() {
        for (MethodPoint point : points) {
            if (point.isStatic()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        return Arrays.equals(points, ((OrMethodPoint) o).points);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(points);
    }

    @Override
    public String toString() {
        return "OrMethodPoint" + Arrays.toString(points);
    }
}
