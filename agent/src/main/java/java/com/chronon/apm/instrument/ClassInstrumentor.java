package java.com.chronon.apm.instrument;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.AnnotationClassPoint;
import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.instrument.ip.points.dscustom.DSTxnIP;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.com.google.common.collect.Sets;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.MethodVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.com.chronon.apm.libs.org.objectweb.asm.commons.JSRInlinerAdapter;
import java.util.Set;

/**
 * Wraps each matching method in a MethodInstrumentor; every method gets at most one
 * instrumentation point.
 */
public class ClassInstrumentor extends ClassVisitor {
	
	private final Set<InstrumentationPoint> matchedPoints;
    private String className;

	public ClassInstrumentor(final ClassVisitor cv, Set<InstrumentationPoint> matchPoints) {
		super(Opcodes.ASM9, cv);
		this.matchedPoints = matchPoints;
	}
	
	@Override
	public void visit(int version, int access, String name, String signature,
			String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
        // ASM calls visit before any visitMethod, so className is set by the time methods are
        // wrapped.
        className = name;
    }

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// JSR/RET subroutines are inlined into plain code before the instrumentor sees the method.
		mv = new JSRInlinerAdapter(mv, access, name, desc, signature, exceptions);
        // Methods rejected by their access flags still pass through the JSR inliner but get no
        // tracer.
        if (InstrumentationHelper.canInstrumentMethod(access)) {
			Set<InstrumentationPoint> currentMatches = Sets.newHashSet();
			for(InstrumentationPoint point: matchedPoints) {
				if (point.methodPoint.matches(name, desc)) {
					currentMatches.add(point);
				}
			}
			if (!currentMatches.isEmpty()) {
				// Several points may match one method, but only one is applied.
				InstrumentationPoint instrumentationPoint = chooseMostRelevantMatch(currentMatches);
				return new MethodInstrumentor(mv, access, name, desc, instrumentationPoint, className);
			}
		}
		return mv;
	}

	/*
	 * Choose the most relevant match - if a bigger txn match was found, lets record the name of that match (like a servlet)
	 * If a CustomTxnMethodTracer was found we need to record annotation based name (like @DSTxn)
	 *  (if both can be recorded, we should take both - this is a TODO)
	 */
	private static InstrumentationPoint chooseMostRelevantMatch(Set<InstrumentationPoint> currentMatches) {
		// The first match is kept unless a later one has an AnnotationClassPoint class point or is
		// a DelegatingIP. Neither can replace a DelegatingIP that wraps a DSTxnIP. With several
		// replaceable matches, the winner depends on HashSet iteration order.
		InstrumentationPoint match = null;
		for(InstrumentationPoint currentMatch: currentMatches) {
			// if delegating point, we need to prefer that over annotation point
			boolean alreadyTxnPoint = match instanceof DelegatingIP && ((DelegatingIP)match).delegatingPoint instanceof DSTxnIP;
			if (match == null) {
				match = currentMatch;
			} else if (currentMatch.classPoint instanceof AnnotationClassPoint) {
				if (!alreadyTxnPoint) {
					match = currentMatch;
				}
			} else if (currentMatch instanceof DelegatingIP) {
				if (!alreadyTxnPoint) {
					match = currentMatch;
				}
			}
		}
		return match;
	}

	private static boolean isAbstract(int access) {
		return (access & Opcodes.ACC_ABSTRACT) != 0;
	}
}
