/*
 * Parses a class file once with ASM, skipping code, debug information and frames. The result is a
 * list of Annotated records: the first is the class and the rest are its methods in class-file
 * order, and each record holds the element values of its annotations. A class with no annotations
 * of its own yields an empty list; otherwise the subclass's match turns the records into
 * DelegatingIPs. The static helpers find an annotation by class point, extract a string value,
 * choose a method-level or class-level name, filter out methods that cannot be instrumented and
 * build points with a name priority.
 */
package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ClassPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.org.objectweb.asm.AnnotationVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.MethodVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the annotations of a class and of its methods with ASM; subclasses turn them into
 * DelegatingIPs that name the transaction or segment of each matching method.
 */
abstract class AnnotationMatcher {

    /**
     * A class or a method, with the values of each of its annotations by annotation descriptor.
     */
    static class Annotated {
        final String name;
        /**
         * desc is the method descriptor, or null for the class record.
         */
        final String desc;
        final int access;
        /**
         * Each value maps element names to the values ASM reports, and an array element becomes a
         * List. If a descriptor appears again, the later map replaces the earlier one.
         */
        final Map<String, Map<String, Object>> annotations = new HashMap<>();

        Annotated(String name, String desc, int access) {
            this.name = name;
            this.desc = desc;
            this.access = access;
        }
    }

    public List<DelegatingIP> checkAnnotationMatch(byte[] classfileBuffer) {
        final List<Annotated> classAndMethods = new ArrayList<>();
        // ClassReader calls visit before visitAnnotation or visitMethod, so index 0 is already the
        // class record when the class's annotations arrive.
        new ClassReader(classfileBuffer).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                // access holds the class flags here; matchers test it, for example, to detect an
                // interface.
                classAndMethods.add(new Annotated(name, null, access));
            }

            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                return collect(classAndMethods.get(0), desc);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                final Annotated method = new Annotated(name, desc, access);
                classAndMethods.add(method);
                // Only visitAnnotation is overridden, so parameter annotations and type
                // annotations on a method are not recorded.
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotationDesc, boolean visible) {
                        return collect(method, annotationDesc);
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

        Annotated cls = classAndMethods.get(0);
        // A class with no annotations produces no points even when its methods carry annotations.
        if (cls.annotations.isEmpty()) {
            return Collections.emptyList();
        }
        // subList is a view of the same list that holds only the method records.
        return match(cls, classAndMethods.subList(1, classAndMethods.size()));
    }

    protected abstract List<DelegatingIP> match(Annotated cls, List<Annotated> methods);

    private static AnnotationVisitor collect(Annotated annotated, String desc) {
        final Map<String, Object> values = new HashMap<>();
        // The map is stored before ASM reports the element values, and the returned visitor then
        // fills it in.
        annotated.annotations.put(desc, values);
        return new AnnotationVisitor(Opcodes.ASM9) {
            @Override
            public void visit(String name, Object value) {
                // visitEnum and nested visitAnnotation are not overridden, so enum values and
                // nested annotations are not recorded.
                values.put(name, value);
            }

            @Override
            public AnnotationVisitor visitArray(String name) {
                // Array elements keep their order, and only plain values are added to the list.
                final List<Object> array = new ArrayList<>();
                values.put(name, array);
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        array.add(value);
                    }
                };
            }
        };
    }

    /**
     * The values of the first annotation of the element that the class point names, or null.
     */
    static Map<String, Object> annotation(Annotated annotated, ClassPoint classPoint) {
        // "First" means first in HashMap iteration order, which does not follow the order in the
        // class file.
        for (Map.Entry<String, Map<String, Object>> entry : annotated.annotations.entrySet()) {
            if (classPoint.matchesAnnotation(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * The first non-empty string among the named values (the first element of an array value);
     * with no names given, among all values. Null when there is none.
     */
    static String firstString(Map<String, Object> values, String... names) {
        // The null that annotation returns when nothing matches therefore passes through as null.
        if (values == null) {
            return null;
        }
        List<Object> candidates = new ArrayList<>();
        // With no names, every value is a candidate. With names, only the named values are
        // candidates, in the order given, and a name that is absent adds a null candidate that
        // asString skips.
        if (names.length == 0) {
            candidates.addAll(values.values());
        }
        for (String name : names) {
            candidates.add(values.get(name));
        }
        for (Object candidate : candidates) {
            String value = asString(candidate);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static String asString(Object value) {
        // Example: ["/a", "/b"] gives "/a". An empty list, an empty string or a non-string such as
        // an Integer gives null.
        if (value instanceof List && !((List) value).isEmpty()) {
            value = ((List) value).get(0);
        }
        return value instanceof String && !((String) value).isEmpty() ? (String) value : null;
    }

    /**
     * The name that the annotation of the point gives on the method, or else on the class; null when
     * it gives none.
     */
    static String userName(Annotated method, Map<String, Object> classAnnotation, ClassPoint classPoint) {
        // Example: if the method's annotation gives "checkout", that name wins; otherwise any
        // non-empty string on the class annotation is used. Both lookups call firstString with no
        // names, so any string element counts.
        String name = firstString(annotation(method, classPoint));
        return name == null ? firstString(classAnnotation) : name;
    }

    /**
     * Constructors, class initialisers, synthetic, native and abstract methods are left alone.
     */
    static boolean canInstrument(Annotated method) {
        return InstrumentationHelper.canInstrumentMethod(method.access) && !method.name.startsWith("<")
                && (method.access & Opcodes.ACC_SYNTHETIC) == 0;
    }

    static String simpleName(Annotated cls) {
        // Converts the internal name to its normal form and drops the package, giving the simple
        // name used in the default names.
        return InstrumentationHelper.classNameWithoutPackage(InstrumentationHelper.toNormal(cls.name));
    }

    static DelegatingIP point(ClassPoint classPoint, Annotated method, InstrumentationPoint delegate, String url, int priority) {
        // The point is built from the method's name and its descriptor, so each overload gets a
        // point of its own.
        DelegatingIP ip = new DelegatingIP(classPoint, new MethodPoint(method.name, method.desc), delegate, url);
        ip.setNamePriority(priority);
        return ip;
    }

    static DelegatingIP point(Annotated cls, Annotated method, InstrumentationPoint delegate, String url, int priority) {
        // This overload targets only the class that was read; JaxRSMatcher calls the ClassPoint
        // overload directly so that it can target an interface.
        return point(new ExactClassPoint(cls.name), method, delegate, url, priority);
    }
}
