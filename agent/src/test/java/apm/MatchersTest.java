/*
 * Generates classes carrying annotations as raw bytes and checks the points that the JAX-RS,
 * servlet and custom-transaction matchers derive from them. The checks cover the URL or
 * class/method name, the name priority, the delegated point and whether the name came from the
 * user. The annotation descriptors for servlets and custom transactions are read from the agent's
 * own points, so the tests follow whatever descriptor those points look for.
 */
package apm;

import org.junit.Test;

import java.com.chronon.apm.instrument.ip.clspoints.AnnotationClassPoint;
import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.instrument.ip.points.dscustom.DSTxnIP;
import java.com.chronon.apm.instrument.ip.points.jaxrs.JaxRSIP;
import java.com.chronon.apm.instrument.ip.points.servlet.ServletAnnotationIP;
import java.com.chronon.apm.instrument.matchers.DSTxnMatcher;
import java.com.chronon.apm.instrument.matchers.JaxRSMatcher;
import java.com.chronon.apm.instrument.matchers.ServletMatcher;
import java.com.chronon.apm.libs.org.objectweb.asm.AnnotationVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassWriter;
import java.com.chronon.apm.libs.org.objectweb.asm.MethodVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.com.chronon.apm.txn.TxnNamePriority;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Transaction names from the annotations of classes given as bytes.
 */
public class MatchersTest {

    /**
     * A class with a class annotation and methods "served" and "helper"; served carries the method
     * annotations given as descriptor, value pairs (a null value: no value).
     */
    private static byte[] annotatedClass(String name, String classAnnotation, String classValueName, Object classValue, String... methodAnnotations) {
        // Flag 0 asks the writer to compute nothing, which is fine because the methods have no
        // code.
        ClassWriter cls = new ClassWriter(0);
        cls.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        // The class annotation is always written as visible at run time, even when it has no
        // value.
        AnnotationVisitor annotation = cls.visitAnnotation(classAnnotation, true);
        // A String array is written as an array value, as for a servlet's urlPatterns.
        if (classValue instanceof String[]) {
            AnnotationVisitor array = annotation.visitArray(classValueName);
            for (String value : (String[]) classValue) {
                array.visit(null, value);
            }
            array.visitEnd();
        } else if (classValue != null) {
            annotation.visit(classValueName, classValue);
        }
        annotation.visitEnd();
        MethodVisitor served = cls.visitMethod(Opcodes.ACC_PUBLIC, "served", "(I)Ljava/lang/String;", null, null);
        // The varargs are read in descriptor and value pairs, so an odd count would index past the
        // end.
        for (int i = 0; i < methodAnnotations.length; i += 2) {
            AnnotationVisitor methodAnnotation = served.visitAnnotation(methodAnnotations[i], true);
            // A null value leaves a marker annotation such as GET.
            if (methodAnnotations[i + 1] != null) {
                methodAnnotation.visit("value", methodAnnotations[i + 1]);
            }
            methodAnnotation.visitEnd();
        }
        served.visitEnd();
        // helper never has annotations, so it shows how each matcher treats an unannotated method.
        cls.visitMethod(Opcodes.ACC_PUBLIC, "helper", "()V", null, null).visitEnd();
        return cls.toByteArray();
    }

    /**
     * Reads the private descriptor that an AnnotationClassPoint looks for, so the tests do not
     * hard-code it.
     */
    private static String annotationDesc(Object classPoint) throws Exception {
        Field desc = AnnotationClassPoint.class.getDeclaredField("annotationDesc");
        desc.setAccessible(true);
        return (String) desc.get(classPoint);
    }

    @Test
    public void jaxRsResourcesAreNamedByClassAndMethodOrByTheirUrls() {
        byte[] items = annotatedClass("res/Items", "Ljavax/ws/rs/Path;", "value", "/items/",
                "Ljavax/ws/rs/GET;", null, "Ljavax/ws/rs/Path;", "{id}");
        // With false, names are built from the simple class name and the method name. Only served
        // carries GET and Path, so helper gets no point.
        List<DelegatingIP> byMethod = new JaxRSMatcher(false).checkAnnotationMatch(items);
        assertEquals(1, byMethod.size());
        DelegatingIP point = byMethod.get(0);
        assertEquals("/Items/served", point.getUrl());
        assertEquals(TxnNamePriority.FRAMEWORK, point.getNamePriority());
        assertSame(JaxRSIP.INSTANCE, point.delegatingPoint);
        // The class point matches on the annotation in the bytes even with a null loader.
        assertTrue(point.classPoint.matches(null, new ClassReader(items)));
        assertTrue(point.methodPoint.matches("served", "(I)Ljava/lang/String;"));

        // With true, the URL joins the class path "/items/" and the method path "{id}" into
        // "/items/{id}" without doubling the slash.
        assertEquals("/items/{id}", new JaxRSMatcher(true).checkAnnotationMatch(items).get(0).getUrl());
        // A class without a Path annotation yields an empty list.
        assertTrue(new JaxRSMatcher(false).checkAnnotationMatch(annotatedClass("res/Plain", "Ljava/lang/Deprecated;", null, null)).isEmpty());
    }

    @Test
    public void servletsAreNamedByTheirFirstUrlPatternAtAnnotationPriority() throws Exception {
        // The class carries the servlet annotation with two URL patterns.
        byte[] servlet = annotatedClass("web/Hello", annotationDesc(ServletAnnotationIP.INSTANCE.classPoint), "urlPatterns", new String[]{"/hi", "/hey"});
        // "served" is no servlet method; a servlet's doGet is
        assertTrue(new ServletMatcher().checkAnnotationMatch(servlet).isEmpty());
        ClassWriter cls = new ClassWriter(0);
        // Copies the class and renames helper to doGet, so it gets a servlet method.
        new ClassReader(servlet).accept(new java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor(Opcodes.ASM9, cls) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                return super.visitMethod(access, name.equals("helper") ? "doGet" : name, desc, signature, exceptions);
            }
        }, 0);
        List<DelegatingIP> points = new ServletMatcher().checkAnnotationMatch(cls.toByteArray());
        assertEquals(1, points.size());
        // Only the first of the two patterns, "/hi", names the transaction.
        assertEquals("/hi", points.get(0).getUrl());
        assertEquals(TxnNamePriority.SERVLET_ANNOTATION, points.get(0).getNamePriority());
    }

    @Test
    public void customTransactionsTakeTheUsersNameWhereTheAnnotationGivesOne() throws Exception {
        String txnAnnotation = annotationDesc(DSTxnIP.INSTANCE.classPoint);
        List<DelegatingIP> points = new DSTxnMatcher().checkAnnotationMatch(
                annotatedClass("jobs/Nightly", txnAnnotation, null, null, txnAnnotation, "Cleanup"));
        // Annotating the class gives each of its two methods a point.
        assertEquals(2, points.size());
        for (DelegatingIP point : points) {
            if (point.methodPoint.matches("served", "(I)Ljava/lang/String;")) {
                assertEquals("Cleanup", point.getUrl());
                assertTrue(point.isUserProvidedName());
            } else {
                // A method without its own name falls back to class and method, and the name is
                // not marked as the user's.
                assertEquals("/Nightly/helper", point.getUrl());
                assertFalse(point.isUserProvidedName());
            }
        }
    }
}
