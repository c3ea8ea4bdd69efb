/*
 * Inverts another class matcher, at bytecode level only. The loaded-Class overload always returns
 * false whatever the wrapped point would say.
 */
package java.com.chronon.apm.instrument.ip.clspoints;

import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;

public class NotClassPoint extends ClassPoint {

    private final ClassPoint classPoint;

    public NotClassPoint(ClassPoint classPoint) {
        this.classPoint = classPoint;
    }

    @Override
    public boolean matches(Class clazz) {
        return false;
    }

    @Override
    public boolean matches(ClassLoader loader, ClassReader cr) {
        // Wrapping a point that matches one class makes every other class read from bytecode
        // match, including classes the wrapped point fails to read.
        return !classPoint.matches(loader, cr);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        NotClassPoint that = (NotClassPoint) o;

        if (classPoint != null ? !classPoint.equals(that.classPoint) : that.classPoint != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return classPoint != null ? classPoint.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "NotClassPoint{" +
                "classPoint=" + classPoint +
                '}';
    }
}
