/*
 * Matches a class by an annotation descriptor rather than by its name or hierarchy. Both matches
 * overloads always return false, so only matchesAnnotation can report a hit. It compares the
 * descriptor it is given with one built once at construction, which means callers must query
 * annotation descriptors separately for this point to ever match.
 */
package java.com.chronon.apm.instrument.ip.clspoints;

import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.Type;

public class AnnotationClassPoint extends ClassPoint {
    private final String annotationDesc;

    public AnnotationClassPoint(String annotationClassName) {

        // Builds the JVM type descriptor (the L...; form) from the internal slash name, so it can
        // be compared directly with descriptors passed to matchesAnnotation.
        this.annotationDesc = Type.getObjectType(InstrumentationHelper.toInternal(annotationClassName)).getDescriptor();
    }

    @Override
    public boolean matches(Class clazz) {
        return false;
    }

    @Override
    public boolean matches(ClassLoader loader, ClassReader cr) {
        return false;
    }

    @Override
    public boolean matchesAnnotation(String desc) {
        return annotationDesc.equals(desc);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        AnnotationClassPoint that = (AnnotationClassPoint) o;

        if (annotationDesc != null ? !annotationDesc.equals(that.annotationDesc) : that.annotationDesc != null)
            return false;

        return true;
    }

    /**
     * Hashes the same single field that equals compares, so equal points hash equally.
     */
    @Override
    public int hashCode() {
        return annotationDesc != null ? annotationDesc.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "AnnotationClassPoint{" +
                "annotationDesc='" + annotationDesc + '\'' +
                '}';
    }
}
