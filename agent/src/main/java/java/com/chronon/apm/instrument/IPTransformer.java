/*
 * Collects every instrumentation point that applies to one class and, if there are any, rewrites
 * the class so its matching methods call the tracing hooks. Points come from three places: the
 * configured collection, the shared generated collection, and six annotation matchers. All of them
 * go into one set, which ClassInstrumentor then matches against each method.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.instrument.ip.GeneratedIPCollection;
import java.com.chronon.apm.instrument.ip.IPCollection;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.matchers.AtmosphereMatcher;
import java.com.chronon.apm.instrument.matchers.DSSegmentMatcher;
import java.com.chronon.apm.instrument.matchers.DSTxnMatcher;
import java.com.chronon.apm.instrument.matchers.IPMatcher;
import java.com.chronon.apm.instrument.matchers.JaxRSMatcher;
import java.com.chronon.apm.instrument.matchers.RestXMatcher;
import java.com.chronon.apm.instrument.matchers.ServletMatcher;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassWriter;
import java.util.Set;

/**
 * Instruments the given class if its name/annotations or the methods therein match instrumentation points
 * configured in {@link InstrumentationPoint}s.
 *  
 * @see ClassInstrumentor
 * @see MethodInstrumentor
 */
public class IPTransformer extends AbstractTransformer {

	private final IPCollection ipCollection;
    /**
     * Read from the config once, at construction; later config changes do not reach the JAX-RS
     * matcher.
     */
    private final boolean useUrlsForJaxRSTxns;

    public IPTransformer(IPCollection ipCollection, AgentConfig agentConfig) {
		this.ipCollection = ipCollection;
        this.useUrlsForJaxRSTxns = agentConfig.isUseUrlsForJaxRSTxns();
	}

    @Override
    protected byte[] doTransform(ClassLoader loader, String className, byte[] classfileBuffer, ClassReader classReader) {
        // Points are added to this set below, so IPMatcher must return a mutable set.
        Set<InstrumentationPoint> matchingPoints = new IPMatcher(ipCollection).checkIPMatch(classfileBuffer, loader);
        if (GeneratedIPCollection.INSTANCE.hasElements()) {
            for (InstrumentationPoint generatedPoint : GeneratedIPCollection.INSTANCE.getAll()) {
                // Generated points are matched against the parsed class and the loader, not the
                // raw bytes.
                if (generatedPoint.classPoint.matches(loader, classReader)) {
                    matchingPoints.add(generatedPoint);
                }
            }
        }
        matchingPoints.addAll(new ServletMatcher().checkAnnotationMatch(classfileBuffer));
        matchingPoints.addAll(new JaxRSMatcher(useUrlsForJaxRSTxns).checkAnnotationMatch(classfileBuffer));
        matchingPoints.addAll(new RestXMatcher().checkAnnotationMatch(classfileBuffer));
        matchingPoints.addAll(new AtmosphereMatcher().checkAnnotationMatch(classfileBuffer));
        matchingPoints.addAll(new DSTxnMatcher().checkAnnotationMatch(classfileBuffer));
        matchingPoints.addAll(new DSSegmentMatcher().checkAnnotationMatch(classfileBuffer));
        // With no points, the class is left as is and AbstractTransformer records nothing for it.
        if (matchingPoints.size() > 0) {
            ClassWriter classWriter = createWriter(loader, classReader);
            // The instrumentor wraps the writer, so instrument() streams the reader through the
            // method rewriting and into the writer's bytes.
            ClassInstrumentor classVisitor = new ClassInstrumentor(classWriter, matchingPoints);
            return instrument(classReader, classWriter, classVisitor);
        }
        return null;
	}
}
