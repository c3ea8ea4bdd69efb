/*
 * Rewrites a class header during an ASM visit so the class also declares one given interface,
 * while every other visit event passes unchanged to the wrapped visitor cv.
 */
package java.com.chronon.apm.instrument.adapters;

import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.com.chronon.apm.libs.org.objectweb.asm.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * ASM adapter that adds a new interface to a class.
 */
public class InterfaceAdder extends ClassVisitor {

    private final Class<?> newInterface;

    public InterfaceAdder(ClassVisitor cv, Class<?> newInterface) {
        super(Opcodes.ASM9, cv);
        this.newInterface = newInterface;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, addInterface(interfaces));
    }

    @Override
    public void visitEnd() {
        super.visitEnd();
    }

    private String[] addInterface(String[] currentInterfaces) {
        // copy into a set so the interface is added only once
        Set<String> set = new HashSet<>(Arrays.asList(currentInterfaces));
        // Type gives the slash-separated internal name, e.g. java.lang.Runnable becomes
        // "java/lang/Runnable", the form ASM expects in the interfaces array.
        set.add(Type.getType(newInterface).getInternalName());
        // The HashSet keeps a single entry when the class already declares the interface, but the
        // resulting array order follows hashing, not the original declaration order.
        return set.toArray(new String[set.size()]);
    }
}
