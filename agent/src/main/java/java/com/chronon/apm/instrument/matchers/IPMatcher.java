package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.ip.IPCollection;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Finds the points of a collection whose class point matches a class given as bytes.
 */
public class IPMatcher {
    private final IPCollection ipCollection;

    public IPMatcher(IPCollection ipCollection) {
        this.ipCollection = ipCollection;
    }

    /**
     * Returns a new, mutable set, empty when nothing matches.
     */
    public Set<InstrumentationPoint> checkIPMatch(byte[] classfileBuffer, ClassLoader loader) {
        // The class is parsed once, and that parse is shared by every point's match check.
        ClassReader classReader = new ClassReader(classfileBuffer);
        Set<InstrumentationPoint> matches = new HashSet<>();
        for (InstrumentationPoint point : ipCollection.points) {
            // Every point is tested, so the cost grows with the collection. The set keeps each
            // point only once.
            if (point.classPoint.matches(loader, classReader)) {
                matches.add(point);
            }
        }
        return matches;
    }
}
