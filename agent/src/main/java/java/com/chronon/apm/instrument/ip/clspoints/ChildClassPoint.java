/*
 * Matches classes that extend a given superclass, anywhere up the superclass chain. It climbs the
 * chain by reading each ancestor's bytecode through the loader with ClassUtils.readClass, without
 * loading any class. The named class itself matches unless childOnly is set. The loaded-Class
 * overload always returns false, so this point only works at bytecode level.
 */
package java.com.chronon.apm.instrument.ip.clspoints;

import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.utils.ClassUtils;

import javax.annotation.Nonnull;

public class ChildClassPoint extends ClassPoint {
    /**
     * Ancestors whose chain is not followed: a class that reaches one of these without having
     * matched is reported as not matching.
     */
    private static final String[] excludedSuperClasses = new String[]{
            "sun/net/www/URLConnection",
            "java/net/JarURLConnection"};

    @Nonnull
    private final String superClassName;
    private final boolean childOnly;

    public ChildClassPoint(String superClassName, boolean childOnly) {
        // Kept in internal slash form so it compares directly with the names ClassReader returns.
        this.superClassName = InstrumentationHelper.toInternal(superClassName);
        this.childOnly = childOnly;
    }

    @Override
    public boolean matches(Class clazz) {
        return false;
    }

    @Override
    public boolean matches(ClassLoader loader, ClassReader cr) {
        String curClassName = cr.getClassName();
        // A direct superclass match returns true at the next check before any recursion happens.
        // So this branch only fires for the class first passed in, and childOnly decides whether
        // the target class itself counts.
        if (curClassName.equals(superClassName)) {
            return !childOnly;
        }
        String superName = cr.getSuperName();
        if (superName != null && superName.equals(superClassName)) {
            return true;
        }
        // Each call climbs one level, stopping at Object, an excluded ancestor or a null super
        // name, and any failure to read the ancestor gives false. Example: C extends B extends A
        // with target A; C's super B is not A, so B is read, and B's super A returns true.
        if (superName != null && !ClassUtils.isObject(superName) && !isSuperClassExcluded(superName)) {
            try {
                cr = ClassUtils.readClass(loader, superName);
                return matches(loader, cr);
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }

    private static boolean isSuperClassExcluded(String superClassName) {
        for (String excludedSuperClass : excludedSuperClasses) {
            if (superClassName.equals(excludedSuperClass)) {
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

        ChildClassPoint that = (ChildClassPoint) o;

        if (childOnly != that.childOnly)
            return false;
        if (!superClassName.equals(that.superClassName))
            return false;

        return true;
    }

    /**
     * Combines both fields that equals compares.
     */
    @Override
    public int hashCode() {
        int result = superClassName.hashCode();
        result = 31 * result + (childOnly ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ChildClassPoint{" +
                "superClassName='" + superClassName + '\'' +
                '}';
    }
}
