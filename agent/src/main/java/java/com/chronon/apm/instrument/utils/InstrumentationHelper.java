/*
 * Static helpers for bytecode instrumentation: tests on ASM access flags and method names,
 * conversion between dotted and slash class names, and capturing the current stack as text.
 */
package java.com.chronon.apm.instrument.utils;

import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.io.PrintWriter;
import java.io.StringWriter;

public class InstrumentationHelper {

    private static final String CONSTRUCTOR = "<init>";

    public static boolean isConstructor(String name) {
        return CONSTRUCTOR.equals(name);
    }

    public static boolean isStatic(int access) {
        return (access & Opcodes.ACC_STATIC) != 0;
    }

    public static boolean isNative(int access) {
        return (access & Opcodes.ACC_NATIVE) != 0;
    }

    public static boolean isAbstract(int access) {
        return (access & Opcodes.ACC_ABSTRACT) != 0;
    }

    /**
     * Native and abstract methods have no bytecode body, so there is nothing to instrument.
     */
    public static boolean canInstrumentMethod(int access) {
        return !isNative(access) && !isAbstract(access);
    }

    public static boolean isInterface(int access) {
        return (access & Opcodes.ACC_INTERFACE) != 0;
    }

    public static String toInternal(String className) {
        // Example: java.lang.String becomes java/lang/String, the form used inside class files.
        return className.replace('.', '/');
    }

    public static String toNormal(String className) {
        return className.replace('/', '.');
    }

    public static String stackTrace() {
        // The exception is created here, so the first frame of the returned trace is this method
        // itself.
        Exception e = new Exception("stacktrace");
        e.fillInStackTrace();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    public static String classNameWithoutPackage(String className) {
        int indexOfDot = className.lastIndexOf('.');
        // A name with no dot, or ending in a dot, is returned unchanged. For example, "a.b.C"
        // gives "C", while "a.b." stays "a.b.".
        boolean dotExists = indexOfDot > -1 && indexOfDot<className.length()-1;
        return dotExists ? className.substring(indexOfDot+1) : className;
    }
}
