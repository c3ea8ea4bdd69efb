/*
 * Base class-file transformer that skips excluded or already handled classes and hands the rest to
 * a subclass's doTransform. It records each class it changed so the same loader does not change it
 * again. Returning null tells the JVM to keep the original bytes, and every skip path and every
 * caught exception returns null.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.ResourceLoadException;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public abstract class AbstractTransformer implements ClassFileTransformer {

	@Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {

        if (isIgnoredClassName(className)) return null;

        // History is consulted only while useInstrumentationHistory stays true; a subclass
        // returning false has every load transformed again.
        boolean instrument = !useInstrumentationHistory() || !InstrumentationHistory.INSTANCE.isInstrumented(loader, className);
        if(!instrument) return null;

        ClassReader classReader = new ClassReader(classfileBuffer);
        try {
            byte[] transformedBytes = doTransform(loader, className, classfileBuffer, classReader);
            if (transformedBytes == null) return null;
            // A class is recorded only after doTransform returns bytes, so a class that matched
            // nothing is checked again if it is offered later.
            if (useInstrumentationHistory()) InstrumentationHistory.INSTANCE.addInstrumentedClass(loader, className);
            return transformedBytes;
        } catch (ResourceLoadException e) {
            Log.logger.warn("DripStat - Skipped class " + className + " due to: \"" + e.getMessage() + "\". Dont worry, your program is not impacted.");
            return null;
        } catch (Exception e) {
			e.printStackTrace();
			// We obviously don't want a failure to throw an exception
            return null;
		}
	}

    private boolean isIgnoredClassName(String className) {
        // Skips a null name and every class under one fixed package prefix.
        return className == null || className.startsWith("com/newrelic/");
    }

    protected InstrumentedClassWriter createWriter(ClassLoader loader, ClassReader classReader) {
        return new InstrumentedClassWriter(classReader, loader);
    }

    protected abstract byte[] doTransform(ClassLoader loader, String className, byte[] classfileBuffer, ClassReader classReader);

    protected byte[] instrument(ClassReader classReader, ClassWriter classWriter, ClassVisitor classVisitor) {
        // EXPAND_FRAMES gives the visitors expanded stack map frames.
        classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
        return classWriter.toByteArray();
    }

    protected boolean useInstrumentationHistory() {
        return true;
    }
}
