/*
 * Combines several class matchers so that a class matches only when every one of them matches.
 * This holds both for a loaded Class and for bytecode read through ASM.
 */
package java.com.chronon.apm.instrument.ip.clspoints;

import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;

public class AndClassPoint extends MultipleClassPoint {

    public AndClassPoint(ClassPoint... points) {
        super(points);
    }

    @Override
    public boolean matches(Class clazz) {
        // Stops at the first point that fails, and an empty list of points yields true.
        for (ClassPoint point : points) {
            if (!point.matches(clazz)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean matches(ClassLoader loader, ClassReader cr) {
        for (ClassPoint point : points) {
            if (!point.matches(loader, cr)) {
                return false;
            }
        }
        return true;
    }
}
