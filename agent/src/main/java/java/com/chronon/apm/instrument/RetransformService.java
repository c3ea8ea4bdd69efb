/*
 * Retransforms loaded classes whenever new delegating points are added. retransformWith stores the
 * points in GeneratedIPCollection and schedules at most one pending run, 5 seconds later, on a
 * single background thread. Calls made while a run is pending share it. init must be called first.
 * Classes whose retransformation throws are put on a blacklist by canonical name and are not tried
 * again.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.instrument.ip.GeneratedIPCollection;
import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.com.google.common.base.Strings;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.com.chronon.apm.utils.APMThreadFactory;
import java.lang.instrument.Instrumentation;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RetransformService {

    private Set<String> blackList = new HashSet<>();
    private ScheduledExecutorService executorService;
    private Instrumentation instrumentation;
    /**
     * Set inside the synchronized retransformWith but cleared on the executor thread; volatile
     * makes that clear visible to the next caller.
     */
    private volatile boolean scheduledRetransform;
    private static final int DELAY = 5;

    public void init(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;

        executorService = Executors.newSingleThreadScheduledExecutor(
                new APMThreadFactory("Retransform Service"));
    }

    public synchronized void retransformWith(List<DelegatingIP> points) {
        GeneratedIPCollection.INSTANCE.addPoints(points);

        if (!scheduledRetransform) {
            scheduledRetransform = true;

            executorService.schedule(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the cycle starts, so points added while it runs schedule a
                    // new cycle rather than being missed by this one.
                    scheduledRetransform = false;
                    Log.logger.trace("Retransform cycle begin");
                    retransform(instrumentation);
                    Log.logger.trace("Retransform cycle end");
                }
            }, DELAY, TimeUnit.SECONDS);
        }
    }

    private void retransform(Instrumentation instrumentation) {
        ImmutableList<DelegatingIP> ips = GeneratedIPCollection.INSTANCE.getAll();
        // Collects every generated point, not just the new ones, so each cycle checks classes
        // against all points added so far.
        if (ips.isEmpty()) return;

        Class<?>[] allLoadedClasses = instrumentation.getAllLoadedClasses();
        for (Class<?> cls : allLoadedClasses) {
            if (canRetransform(cls)) {
                boolean matches = false;
                for (DelegatingIP ip : ips) {
                    // A class is retransformed once if any point matches it, however many match.
                    if (ip.classPoint.matches(cls)) {
                        matches = true;
                    }
                }

                if (matches) {
                    try {
                        instrumentation.retransformClasses(cls);
                    } catch (Throwable e) {
                        // Keyed by canonical name, so a same-named class in another class loader
                        // is skipped too.
                        blackList.add(cls.getCanonicalName());
                        Log.logger.trace("Retransform blacklist " + cls.getCanonicalName());
                    }
                }
            }
        }
    }

    /**
     * Excludes classes with no canonical name (anonymous and local classes), arrays, java.lang
     * classes, classes already instrumented in their loader, and blacklisted ones.
     */
    private boolean canRetransform(Class cls) {
        String canonicalName = cls.getCanonicalName();
        return !Strings.isNullOrEmpty(canonicalName) && !cls.isArray() &&
                !canonicalName.startsWith("java.lang.") &&
                !InstrumentationHistory.INSTANCE.isInstrumented(cls.getClassLoader(), InstrumentationHelper.toInternal(canonicalName)) &&
                !blackList.contains(canonicalName);
    }
}
