/*
 * Wraps a matched method's body with calls to static hooks on InstrumentationCode. On entry it
 * pushes the receiver (or null when static), the point id, a "class:method:desc" string and the
 * boxed arguments, then keeps the returned tracer in a new local. Each normal exit passes a copy
 * of the return value and the tracer to an end hook. A catch-all handler added in visitMaxs sends
 * thrown exceptions through the same end hook and rethrows them. The type of the matching point
 * selects the hook variants: a transaction name, a segment name or no thread-local transaction. A
 * delegating point is resolved to its delegate for the id and for error handling.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.instrument.ip.points.IErrorGeneratingIP;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.instrument.ip.points.IURLPoint;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.com.google.common.base.Strings;
import java.com.chronon.apm.libs.org.objectweb.asm.Label;
import java.com.chronon.apm.libs.org.objectweb.asm.MethodVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.com.chronon.apm.libs.org.objectweb.asm.Type;
import java.com.chronon.apm.libs.org.objectweb.asm.commons.AdviceAdapter;
import java.com.chronon.apm.libs.org.objectweb.asm.commons.Method;
import java.com.chronon.apm.txn.TxnNamePriority;

import javax.annotation.CheckForNull;

public class MethodInstrumentor extends AdviceAdapter {
    /**
     * Placed right after the entry hook, so the catch handler covers only the original body and
     * never runs before localTracer is stored.
     */
    private final Label startFinally = new Label();
    /**
     * Marks where the catch handler starts; visitMaxs places it after the whole body.
     */
    private final Label endFinally = new Label();
    private final InstrumentationPoint matchingIp;
    private final boolean isStatic;
    private final String className;
    private final @CheckForNull
    String txnName;
    private final @CheckForNull
    String segmentName;
    private final int txnNamePriority;
    private final String methodName;
    /**
     * Slot index of the tracer local; set in onMethodEnter and read by every exitMethod call.
     */
    private int localTracer;

    protected MethodInstrumentor(MethodVisitor mv, int access, String name, String desc, InstrumentationPoint matchingIp, String className) {
        super(Opcodes.ASM9, mv, access, name, desc);

        methodName = name;
        this.matchingIp = matchingIp;
        this.className = className;

        // Only URL points carry a transaction name, priority or segment name; all other points
        // leave them null and 0, so onMethodEnter uses a plainer hook.
        if (matchingIp instanceof IURLPoint) {
            txnName = ((IURLPoint) matchingIp).getUrl();
            txnNamePriority = ((IURLPoint) matchingIp).getNamePriority();
            segmentName = ((IURLPoint) matchingIp).getSegmentName();
        } else {
            segmentName = txnName = null;
            txnNamePriority = 0;
        }

        isStatic = InstrumentationHelper.isStatic(access);
    }

    @Override
    public void onMethodEnter() {
        int ipId = getPointId();
        localTracer = newLocal(InstrumentationConstants.Type_MethodTracer);

        if (!isStatic) {
            loadThis();
        } else {
            // A static method has no receiver, so null takes its place and every hook keeps the
            // same leading parameter.
            push((Type) null);
        }

        push(ipId);

        // For example, className "Foo", method "bar" and desc "(I)V" give "Foo:bar:(I)V".
        String clsMethodSig = className + ':' + methodName + ':' + methodDesc;
        push(clsMethodSig);

        // Boxes every argument into one Object[], so the hooks take a fixed signature whatever the
        // method's parameters are.
        loadArgArray();

        Method method = InstrumentationConstants.Method_onMethodBegin;

        // Checks run in this order: a transaction name wins over a segment name, which wins over
        // the no-thread-local marker, even when a point matches more than one case.
        if (!Strings.isNullOrEmpty(txnName)) {
            method = InstrumentationConstants.Method_onMethodBeginWithTxnName;

            push(txnName);
            int priority = fetchPriority();
            push(priority);
        } else if (!Strings.isNullOrEmpty(segmentName)) {
            method = InstrumentationConstants.Method_onMethodBeginWithSegmentName;
            push(segmentName);
        } else if (matchingIp instanceof INoThreadLocalTxnIP) {
            method = InstrumentationConstants.Method_onMethodBeginNoTxn;
        }

        // The values pushed above must match, in order, the parameters of the chosen hook method.
        invokeStatic(InstrumentationConstants.Type_InstrumentationCode, method);
        storeLocal(localTracer);

        visitLabel(startFinally);
    }

    /**
     * A user-provided name on a delegating point always gets the user priority, whatever the point's own
     * priority is.
     */
    private int fetchPriority() {
        int priority = txnNamePriority;
        if (matchingIp instanceof DelegatingIP && ((DelegatingIP) matchingIp).isUserProvidedName()) {
            priority = TxnNamePriority.USER;
        }
        return priority;
    }

    /**
     * Ids are assigned only by TracerFactoryTable.create, so a delegating point uses the id of the
     * point it delegates to.
     */
    private int getPointId() {
        InstrumentationPoint point = matchingIp;
        if (matchingIp instanceof DelegatingIP) {
            point = ((DelegatingIP) matchingIp).delegatingPoint;
        }
        return TracerFactoryTable.INSTANCE.getId(point);
    }

    @Override
    protected void onMethodExit(int opcode) {
        // athrow is handled by finally block
        if (opcode != Opcodes.ATHROW) {
            // An explicit throw is skipped here because the catch handler ends it; handling it
            // here too would call the end hook twice.
            exitMethod(false, opcode);
        }
    }

    private void debugPrint(String msg) {
        push(msg);
        invokeStatic(InstrumentationConstants.Type_InstrumentationCode, InstrumentationConstants.Method_debugMsg);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // finally block to capture exception
        visitTryCatchBlock(startFinally, endFinally, endFinally, "java/lang/Throwable");
        super.visitLabel(endFinally);
        exitMethod(true, ATHROW);

        super.visitMaxs(0, 0);
    }

    /**
     * Pushes a copy of the result (or null), then the tracer, then calls the end hook, which
     * leaves the original return value below for the method's own return. For a long return of 5
     * the stack goes [5L] → dup2 → [5L, 5L] → valueOf → [5L, Long(5)] → [5L, Long(5), tracer].
     */
    private void exitMethod(boolean throwing, int opcode) {
        if (opcode == Opcodes.ARETURN) {
            dup(); // return argument
        } else if (opcode == ATHROW) {
            // On the throw path, the caught exception is passed on only for error-generating
            // points; other points pass null, so the end hook records no error.
            if (isErrorGenerating()) {
                dup(); // throw argument
            } else {
                push((Type) null); // no error
            }
        } else if (opcode == Opcodes.RETURN) {
            push((Type) null);
        } else if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.DRETURN) {
            if (opcode == Opcodes.LRETURN || opcode == Opcodes.DRETURN) {
                // Long and double values take two stack slots, so dup2 is needed to copy them
                // whole.
                dup2();
            } else {
                dup();
            }

            valueOf(Type.getReturnType(methodDesc));
        }

        loadLocal(localTracer);
        Method method;
        if (throwing && isErrorGenerating()) {
            method = InstrumentationConstants.Method_onMethodEndWithException;
        } else {
            method = InstrumentationConstants.Method_onMethodEnd;
        }

        invokeStatic(InstrumentationConstants.Type_InstrumentationCode, method);

        if (throwing) {
            // Goes to mv directly, not through AdviceAdapter's visitInsn, so this rethrow doesn't
            // fire onMethodExit again.
            mv.visitInsn(Opcodes.ATHROW); // rethrow exception
        }
    }

    private boolean isErrorGenerating() {
        InstrumentationPoint point = matchingIp instanceof DelegatingIP ? ((DelegatingIP) matchingIp).delegatingPoint : matchingIp;
        return point instanceof IErrorGeneratingIP;
    }
}
