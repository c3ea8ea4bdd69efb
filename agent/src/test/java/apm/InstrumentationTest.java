/*
 * Checks the class writer's common-superclass lookup and the transformer built from the agent's
 * instrumentation points. Test classes are generated with ASM and written as class files into a
 * temporary directory. An isolated loader then has to read those files back to find a common
 * superclass. The transformer must return rewritten, parsable bytes for a class that a point
 * matches, and null for a class no point matches.
 */
package apm;

import org.junit.BeforeClass;
import org.junit.Test;

import java.com.chronon.apm.ResourceLoadException;
import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.instrument.IPTransformer;
import java.com.chronon.apm.instrument.InstrumentedClassWriter;
import java.com.chronon.apm.instrument.TracerFactoryTable;
import java.com.chronon.apm.instrument.ip.IPCollection;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassWriter;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The class writer and the transformer that rewrites the classes matching the points.
 */
public class InstrumentationTest {
    private static IPTransformer transformer;

    @BeforeClass
    public static void createPoints() throws Exception {
        IPCollection points = new IPCollection();
        // Fills the tracer factory table from the same point collection the transformer is built
        // with.
        TracerFactoryTable.INSTANCE.create(points);
        transformer = new IPTransformer(points, Agents.config(""));
    }

    private static byte[] classBytes(String internalName) throws Exception {
        // Reads a JDK class file through the system loader; a missing resource makes the stream
        // null and fails at readAllBytes.
        try (InputStream in = ClassLoader.getSystemResourceAsStream(internalName + ".class")) {
            return in.readAllBytes();
        }
    }

    /**
     * Generates a class file with only a header and no members, which is enough for superclass
     * lookups.
     */
    private static byte[] newClass(String name, String superName, int access) {
        ClassWriter cls = new ClassWriter(0);
        cls.visit(Opcodes.V1_8, access, name, null, superName, null);
        return cls.toByteArray();
    }

    private static String commonSuperClass(ClassLoader loader, String type1, String type2) {
        // The anonymous subclass exposes the protected getCommonSuperClass; the generated app/Any
        // class only gives the writer a valid reader to start from.
        return new InstrumentedClassWriter(new ClassReader(newClass("app/Any", "java/lang/Object", Opcodes.ACC_PUBLIC)), loader) {
            String common() {
                return getCommonSuperClass(type1, type2);
            }
        }.common();
    }

    @Test
    public void theCommonSuperClassIsFoundFromClassBytesReadThroughTheClassesLoader() throws Exception {
        Path dir = Files.createTempDirectory("app");
        Files.createDirectories(dir.resolve("app"));
        Files.write(dir.resolve("app/Base.class"), newClass("app/Base", "java/lang/Object", Opcodes.ACC_PUBLIC));
        Files.write(dir.resolve("app/A.class"), newClass("app/A", "app/Base", Opcodes.ACC_PUBLIC));
        Files.write(dir.resolve("app/B.class"), newClass("app/B", "app/Base", Opcodes.ACC_PUBLIC));
        Files.write(dir.resolve("app/I.class"), newClass("app/I", "java/lang/Object", Opcodes.ACC_PUBLIC | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT));
        // A null parent leaves only the bootstrap classes and the temporary directory visible, so
        // the app classes can only be found as files in that directory.
        ClassLoader app = new URLClassLoader(new URL[]{dir.toUri().toURL()}, null);

        // A and B both extend Base, so Base is the first shared ancestor.
        assertEquals("app/Base", commonSuperClass(app, "app/A", "app/B"));
        assertEquals("app/Base", commonSuperClass(app, "app/A", "app/Base"));
        // When one of the types is an interface, the result is java/lang/Object.
        assertEquals("java/lang/Object", commonSuperClass(app, "app/A", "app/I"));
        // The result is Object because ArrayList's chain runs AbstractList, AbstractCollection,
        // Object and never reaches app/Base.
        assertEquals("java/lang/Object", commonSuperClass(app, "app/A", "java/util/ArrayList"));
    }

    @Test(expected = ResourceLoadException.class)
    public void aTypeWhoseBytesCantBeReadIsAResourceLoadException() {
        // No app/Missing.class exists for this loader, so reading its bytes fails.
        commonSuperClass(getClass().getClassLoader(), "app/Missing", "java/util/ArrayList");
    }

    @Test
    public void onlyClassesMatchingAPointAreRewritten() throws Exception {
        String httpConnection = "sun/net/www/protocol/http/HttpURLConnection";
        // The JDK's HttpURLConnection implementation matches an instrumentation point, so new
        // bytes come back.
        byte[] rewritten = transformer.transform(null, httpConnection, null, null, classBytes(httpConnection));
        assertNotNull(rewritten);
        // Parsing the rewritten bytes with an empty visitor throws if the output is not a
        // well-formed class file.
        new ClassReader(rewritten).accept(new java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor(Opcodes.ASM9) {
        }, 0);
        // No point matches CRC32, and a null result means the class is left as it was.
        assertNull(transformer.transform(null, "java/util/zip/CRC32", null, null, classBytes("java/util/zip/CRC32")));
    }
}
