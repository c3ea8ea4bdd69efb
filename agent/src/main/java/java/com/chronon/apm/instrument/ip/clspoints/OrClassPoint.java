/*
 * Combines class matchers so that a class matches when any one of them does, in both overloads.
 * The first hit ends the search, and an empty list matches nothing.
 */
package java.com.chronon.apm.instrument.ip.clspoints;

import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.util.ArrayList;

public class OrClassPoint extends MultipleClassPoint {

    public OrClassPoint(ClassPoint... points) {
        super(points);
    }

    @Override
    public boolean matches(Class clazz) {
        for (ClassPoint point : points) {
            if (point.matches(clazz)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean matches(ClassLoader loader, ClassReader cr) {
        for (ClassPoint point : points) {
            if (point.matches(loader, cr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an any-of matcher from plain class names by wrapping each name in an ExactClassPoint.
     * Passing no names gives a point that never matches.
     */
    public static OrClassPoint forExactClassPoints(String... points) {
        ArrayList<ExactClassPoint> exactClassPoints = new ArrayList<ExactClassPoint>();
        for(String point: points) {
            exactClassPoints.add(new ExactClassPoint(point));
        }
        return new OrClassPoint(exactClassPoints.toArray(new ClassPoint[exactClassPoints.size()]));
    }
}
