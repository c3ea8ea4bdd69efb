package java.com.chronon.apm.instrument;

import java.com.chronon.apm.ResourceLoadException;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassWriter;
import java.com.chronon.apm.utils.ClassUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;

/**
 * Computes frames and maxs. The common super class of two types is found from their class bytes,
 * read through the loader of the class being written, because the agent cannot load application
 * classes by name.
 */
public class InstrumentedClassWriter extends ClassWriter {
    private static final String OBJECT = "java/lang/Object";

    private final ClassLoader loader;

    public InstrumentedClassWriter(ClassReader classReader, ClassLoader loader) {
        // COMPUTE_FRAMES also computes max stack and locals, so instrumentors can pass zero to
        // visitMaxs. Passing the reader lets ASM copy the original constant pool.
        super(classReader, ClassWriter.COMPUTE_FRAMES);
        this.loader = loader;
    }

    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        if (type1.equals(type2)) {
            return type1;
        }
        List<String> supers1 = superClasses(type1);
        List<String> supers2 = superClasses(type2);
        // Interfaces merge to Object, as the verifier treats them.
        if (supers1 == null || supers2 == null) {
            return OBJECT;
        }
        // Both lists end in Object, so this loop always returns. For example, java/util/ArrayList
        // and java/util/LinkedList first meet at java/util/AbstractList.
        for (String superClass : supers1) {
            if (supers2.contains(superClass)) {
                return superClass;
            }
        }
        return OBJECT;
    }

    /**
     * The type and its super classes up to Object, or null for an interface.
     */
    private List<String> superClasses(String type) {
        List<String> supers = new ArrayList<>();
        String current = type;
        // The walk stops at Object without reading it, and also stops at a null super name.
        while (current != null && !ClassUtils.isObject(current)) {
            ClassReader reader = read(current);
            if (InstrumentationHelper.isInterface(reader.getAccess())) {
                return null;
            }
            supers.add(current);
            current = reader.getSuperName();
        }
        supers.add(OBJECT);
        return supers;
    }

    /**
     * Either read failure becomes a ResourceLoadException, which propagates out of the writer for
     * this class.
     */
    private ClassReader read(String type) {
        try {
            return ClassUtils.readClass(loader, type);
        } catch (IOException e) {
            throw new ResourceLoadException("Could not read class " + type, e);
        } catch (MissingResourceException e) {
            throw new ResourceLoadException(e.getMessage(), new IOException(e));
        }
    }
}
