/*
 * Both classes go to a new temporary directory under a custom folder that matches their package. A
 * new URLClassLoader over that directory loads them, so they exist only at run time. Pricing.price
 * sleeps 5 ms, which gives the segment a measurable time. The annotation descriptors are read by
 * reflection from the annotationDesc field of AnnotationClassPoint. A 500 ms sleep after the last
 * call keeps the JVM running a little longer.
 */
package example;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.com.chronon.apm.instrument.ip.clspoints.AnnotationClassPoint;
import java.com.chronon.apm.instrument.ip.points.dscustom.DSSegmentIP;
import java.com.chronon.apm.instrument.ip.points.dscustom.DSTxnIP;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes, with ASM, a class carrying the custom transaction annotation and a class carrying the
 * custom segment annotation, whose descriptors come from the agent's own points, then calls them:
 * Checkout.run, which calls Pricing.price, twice, and Checkout.named, whose own annotation names it.
 */
public class CustomMain {
    public static void main(String[] args) throws Exception {
        String txnAnnotation = annotationDesc(DSTxnIP.INSTANCE.classPoint);
        String segmentAnnotation = annotationDesc(DSSegmentIP.INSTANCE.classPoint);
        Path dir = Files.createTempDirectory("custom");
        // The class loader finds custom.Checkout only in a directory per package segment.
        Files.createDirectories(dir.resolve("custom"));

        ClassWriter pricing = newClass("custom/Pricing", segmentAnnotation);
        MethodVisitor price = pricing.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "price", "()V", null, null);
        // 5L is loaded as a long to match the (J)V descriptor of sleep.
        price.visitLdcInsn(5L);
        price.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Thread", "sleep", "(J)V", false);
        end(price);
        Files.write(dir.resolve("custom/Pricing.class"), pricing.toByteArray());

        ClassWriter checkout = newClass("custom/Checkout", txnAnnotation);
        MethodVisitor run = checkout.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "run", "()V", null, null);
        // Checkout refers to Pricing only by name, and the reference resolves through the same
        // loader at run time.
        run.visitMethodInsn(Opcodes.INVOKESTATIC, "custom/Pricing", "price", "()V", false);
        end(run);
        MethodVisitor named = checkout.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "named", "()V", null, null);
        // visible=true keeps the annotation visible at run time, and its value element carries the
        // name.
        AnnotationVisitor name = named.visitAnnotation(txnAnnotation, true);
        name.visit("value", "CheckoutByUser");
        name.visitEnd();
        end(named);
        Files.write(dir.resolve("custom/Checkout.class"), checkout.toByteArray());

        Class<?> checkoutClass = new URLClassLoader(new URL[]{dir.toUri().toURL()}).loadClass("custom.Checkout");
        checkoutClass.getMethod("run").invoke(null);
        checkoutClass.getMethod("run").invoke(null);
        checkoutClass.getMethod("named").invoke(null);
        Thread.sleep(500);
    }

    private static String annotationDesc(Object classPoint) throws Exception {
        // setAccessible lets the value be read whatever the field's access.
        Field desc = AnnotationClassPoint.class.getDeclaredField("annotationDesc");
        desc.setAccessible(true);
        return (String) desc.get(classPoint);
    }

    private static ClassWriter newClass(String name, String annotation) {
        // COMPUTE_FRAMES makes ASM compute the stack frames and the max sizes, which is why end
        // passes 0, 0 to visitMaxs.
        ClassWriter cls = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        cls.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        // A class-level annotation without elements, visible at run time.
        cls.visitAnnotation(annotation, true).visitEnd();
        return cls;
    }

    private static void end(MethodVisitor method) {
        // Every generated method is void with no arguments, so a plain return ends it.
        method.visitInsn(Opcodes.RETURN);
        method.visitMaxs(0, 0);
        method.visitEnd();
    }
}
