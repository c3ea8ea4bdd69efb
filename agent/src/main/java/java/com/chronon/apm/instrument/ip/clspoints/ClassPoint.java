/*
 * Base for class matchers, with separate checks for loaded classes and ASM-read bytecode;
 * annotation matching defaults to false.
 */
package java.com.chronon.apm.instrument.ip.clspoints;

import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;

public abstract class ClassPoint{

    public abstract boolean matches(Class clazz);

    public abstract boolean matches(ClassLoader loader, ClassReader cr);

    public boolean matchesAnnotation(String desc) {
        return false;
    }
}
