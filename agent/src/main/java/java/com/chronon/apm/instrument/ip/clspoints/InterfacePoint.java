/*
 * Matches concrete classes that implement a given interface. The interface may be declared
 * directly, reached through an interface that extends it, or inherited from any superclass. For a
 * loaded Class it resolves the interface through that class's loader and uses isAssignableFrom.
 * For bytecode it reads the class, its interfaces and its ancestors through ClassUtils.readClass
 * without loading them. Interfaces themselves never match, and the bytecode check also rejects a
 * null loader.
 */
package java.com.chronon.apm.instrument.ip.clspoints;

import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.com.chronon.apm.libs.org.objectweb.asm.Type;
import java.com.chronon.apm.utils.ClassUtils;
import java.io.IOException;
import java.util.Arrays;
import java.util.MissingResourceException;

public class InterfacePoint extends ClassPoint {
    /**
     * Slash form, compared against the interface lists that ClassReader returns.
     */
    private final String internalInterfaceName;
    /**
     * Dotted form, needed by ClassLoader.loadClass.
     */
    private final String interfaceName;

    public InterfacePoint(String interfaceName) {
        interfaceName = InstrumentationHelper.toInternal(interfaceName);
        this.internalInterfaceName = interfaceName;
        // getClassName turns the internal a/b/Foo back into a.b.Foo.
        this.interfaceName = Type.getObjectType(interfaceName).getClassName();
    }

    @Override
    public boolean matches(Class clazz) {
        try {
            ClassLoader classLoader = clazz.getClassLoader();
            // Bootstrap classes report a null loader, so the system loader is used to resolve the
            // interface name.
            if (classLoader == null) {
                classLoader = ClassLoader.getSystemClassLoader();
            }
            Class interfaceClass = classLoader.loadClass(interfaceName);
            // If the name resolves to a class rather than an interface, nothing matches. Any
            // exception, such as the interface not being visible from that loader, also yields
            // false.
            if (!interfaceClass.isInterface()) {
                return false;
            }
            return !clazz.isInterface() && interfaceClass.isAssignableFrom(clazz);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean matches(ClassLoader loader, ClassReader cr) {
        // Rejects a null loader and any interface declaration before reading anything. This check
        // runs again at each superclass level.
        if (doesntMatch(loader, cr))
            return false;

        String[] interfaces = cr.getInterfaces();
        // Declared interfaces and their super-interfaces are checked before climbing to the
        // superclass.
        if (implementsInterface(loader, interfaces))
            return true;

        String superName = cr.getSuperName();
        if (superName != null && !ClassUtils.isObject(superName)) {
            try {
                // Only MissingResourceException and IOException end the climb as false; other
                // exceptions propagate to the caller.
                cr = ClassUtils.readClass(loader, superName);
                return matches(loader, cr);
            } catch (MissingResourceException | IOException e) {
                return false;
            }
        }
        return false;
    }

    public boolean doesntMatch(ClassLoader loader, ClassReader cr) {
        return loader == null ||
                isInterface(cr.getAccess());
    }

    private static boolean isInterface(int access) {
        return (access & Opcodes.ACC_INTERFACE) != 0;
    }

    /**
     * Searches depth first: an exact name in this list, then each listed interface's own
     * super-interfaces, recursively. Example: a class implementing Sub, where Sub extends Target,
     * fails nameMatches, so Sub is read and its interface list contains Target.
     */
    private boolean implementsInterface(ClassLoader loader, String[] interfaces) {
        if (nameMatches(interfaces))
            return true;

        for (String interfaceName : interfaces) {
            if (interfaceExtendsInterface(loader, interfaceName))
                return true;
        }
        return false;
    }

    /**
     * Any failure reading an interface counts as no match, so the search continues with the
     * remaining interfaces.
     */
    private boolean interfaceExtendsInterface(ClassLoader loader, String interfaceName) {
        try {
            ClassReader cr = ClassUtils.readClass(loader, interfaceName);
            return implementsInterface(loader, cr.getInterfaces());
        } catch (MissingResourceException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean nameMatches(String[] interfaces) {
        return Arrays.asList(interfaces).contains(internalInterfaceName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        InterfacePoint that = (InterfacePoint) o;

        if (interfaceName != null ? !interfaceName.equals(that.interfaceName) : that.interfaceName != null)
            return false;
        if (internalInterfaceName != null ? !internalInterfaceName.equals(that.internalInterfaceName) : that.internalInterfaceName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = internalInterfaceName != null ? internalInterfaceName.hashCode() : 0;
        result = 31 * result + (interfaceName != null ? interfaceName.hashCode() : 0);
        return result;
    }
}
