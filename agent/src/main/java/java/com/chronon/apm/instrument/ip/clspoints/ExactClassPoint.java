/*
 * Matches one class by its internal name, either from a loaded Class or from class bytes read by a
 * ClassReader before loading. Both paths compare against the name fixed at construction, so a
 * dotted and an internal spelling of the same class build equal points with equal hashes.
 */
package java.com.chronon.apm.instrument.ip.clspoints;

import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;

/**
 * Matches exactly one class. The name may come dotted or in internal form and is kept internal.
 */
public class ExactClassPoint extends ClassPoint {
    private final String internalClassName;

    public ExactClassPoint(String className) {
        // Kept in slash form because cr.getClassName gives the internal name, so "a.b.C" and
        // "a/b/C" both compare as "a/b/C".
        this.internalClassName = InstrumentationHelper.toInternal(className);
    }

    @Override
    public boolean matches(Class clazz) {
        return internalClassName.equals(InstrumentationHelper.toInternal(clazz.getName()));
    }

    @Override
    public boolean matches(ClassLoader loader, ClassReader cr) {
        return internalClassName.equals(cr.getClassName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ExactClassPoint that = (ExactClassPoint) o;
        return internalClassName.equals(that.internalClassName);
    }

    @Override
    public int hashCode() {
        return internalClassName.hashCode();
    }

    @Override
    public String toString() {
        return "ExactClassPoint{" +
                "className='" + internalClassName + '\'' +
                '}';
    }
}
