package java.com.chronon.apm.utils;

import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;

/**
 * Reads class bytes through a class loader without loading the class.
 */
public class ClassUtils {

    /**
     * Matches only the slash form; "java.lang.Object" gives false.
     */
    public static boolean isObject(String internalName) {
        return "java/lang/Object".equals(internalName);
    }

    /**
     * A null loader stands for the bootstrap loader, whose classes the system loader finds through
     * its parents.
     */
    public static ClassReader readClass(ClassLoader loader, String internalName) throws IOException {
        // The internal name uses slashes, so java/util/HashMap becomes java/util/HashMap.class.
        String resource = internalName + ".class";
        InputStream in = loader == null ? ClassLoader.getSystemResourceAsStream(resource) : loader.getResourceAsStream(resource);
        if (in == null) {
            // Unchecked, so callers that catch only IOException will not catch it.
            throw new MissingResourceException("Class bytes not found: " + resource, internalName, resource);
        }
        try {
            return new ClassReader(in);
        } finally {
            // ClassReader reads the whole stream in its constructor, so closing here is done after
            // reading.
            in.close();
        }
    }
}
