/*
 * Remembers, for each class loader, the internal names of classes already rewritten. Both methods
 * synchronize on the single instance, so one call never sees another half done.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.Log;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stores a record of instrumented classes and can be used to determine whether a class has been instrumented already.
 * This is used to prevent applying the same instrumentation to a class twice.
 */
public class InstrumentationHistory {

    public static final InstrumentationHistory INSTANCE = new InstrumentationHistory();

    /**
     * Classes of the bootstrap loader, which callers pass as a null loader.
     */
    private final Set<String> bootstrapLoaderClasses = new HashSet<>();
    /**
     * Weak keys let a loader's entry disappear once the loader is garbage-collected, so a new
     * loader starts with an empty record.
     */
    private final WeakHashMap<ClassLoader, Set<String>> loaderToInstrumented = new WeakHashMap<>();

    private InstrumentationHistory() {
    }

    public synchronized void addInstrumentedClass(ClassLoader classLoader, String clsNameInternal) {
        // A null name is neither recorded nor logged, and isInstrumented answers false for it.
        if (clsNameInternal != null) {
            if (classLoader == null) {
                bootstrapLoaderClasses.add(clsNameInternal);
            } else {
                Set<String> instrumentedClasses = loaderToInstrumented.get(classLoader);
                if (instrumentedClasses == null) {
                    instrumentedClasses = new HashSet<>();
                    loaderToInstrumented.put(classLoader, instrumentedClasses);
                }
                instrumentedClasses.add(clsNameInternal);
            }
            Log.logger.trace("Instrumented class " + clsNameInternal);
        }
    }

    public synchronized boolean isInstrumented(ClassLoader classLoader, String clsNameInternal) {
        if (clsNameInternal != null) {
            if (classLoader == null) {
                return bootstrapLoaderClasses.contains(clsNameInternal);
            } else {
                Set<String> instrumentedClasses = loaderToInstrumented.get(classLoader);
                if (instrumentedClasses != null) {
                    return instrumentedClasses.contains(clsNameInternal);
                }
            }
        }
        return false;
    }
}
