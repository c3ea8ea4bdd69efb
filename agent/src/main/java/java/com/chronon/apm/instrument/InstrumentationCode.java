/*
 * Static entry points that rewritten methods and public API calls reach at run time. A rewritten
 * method calls an onMethodBegin variant on entry, keeps the tracer it returns, and passes it to
 * onMethodEnd or onMethodEndWithException on exit. A null tracer makes both end calls do nothing.
 * pointCutId indexes TracerFactoryTable.factoryTable to pick the factory that builds the tracer.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.instrument.ip.points.dscustom.DSSegmentIP;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnHolder;
import java.com.chronon.apm.txn.TxnNamePriority;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Station for all instrumentation code invoked from instrumented code i.e. methods called on Transaction state
 * and {@link MethodTracer}s.
 */
public class InstrumentationCode {

    /**
     * Sets a transaction name supplied by the user.
     */
    public static void api_setTxnName(String txnName) {
        // A null or blank name is ignored; surrounding spaces are trimmed, so " checkout " becomes
        // "checkout".
        if (txnName != null) {
            txnName = txnName.trim();
            if (! txnName.isEmpty()) {
                // When no transaction is returned, the name is dropped.
                Transaction txn = TxnHolder.getExistingTransaction();
                if (txn != null) {
                    txn.getRoot().setName(txnName, TxnNamePriority.USER);
                }
            }
        }
    }

    /**
     * Prevents the current transaction from being recorded.
     */
    public static void api_ignoreTxn() {
        Transaction txn = TxnHolder.getExistingTransaction();
        if (txn != null) {
            txn.getRoot().ignore(TxnNamePriority.USER);
        }
    }

    public static void api_setException(Throwable e) {
        Transaction txn = TxnHolder.getExistingTransaction();
        if (txn != null && e != null) {
            // Recorded with no custom parameters.
            txn.getRoot().setCustomThrowable(e, null);
        }
    }

    public static void api_setException(Throwable e, Map<String, String> customParams) {
        Transaction txn = TxnHolder.getExistingTransaction();
        // A map with more than 25 entries drops the whole exception; it is never truncated. A
        // null map records the exception without parameters.
        if (txn != null && e != null && !(customParams != null && customParams.size() > 25)) {
            txn.getRoot().setCustomThrowable(e, customParams);
        }
    }

    @Nullable
    public static MethodTracer onMethodBegin(Object thisObj, int pointCutId, String classMethodSig, Object[] methodArgs) {
        Transaction txn = TxnHolder.getTransaction();
        if (txn != null) {
            MethodTracerFactory tracerFactory = TracerFactoryTable.factoryTable[pointCutId];
            MethodTracer tracer = tracerFactory.newTracer(txn, classMethodSig, thisObj, methodArgs);
            if (tracer != null) {
                // The tracer is registered with the transaction so that the matching end call can
                // close it.
                TxnHolder.getTransaction().startMethodTrace(tracer);
                return tracer;
            }
        }
        return null;
    }

    /**
     * Builds a tracer with a null transaction and never registers it, so nothing is started on any
     * transaction.
     */
    public static MethodTracer onMethodBeginNoTxn(Object thisObj, int pointCutId, String classMethodSig, Object[] methodArgs) {
        MethodTracerFactory tracerFactory = TracerFactoryTable.factoryTable[pointCutId];
        return tracerFactory.newTracer(null, classMethodSig, thisObj, methodArgs);
    }

    @Nullable
    public static MethodTracer onMethodBeginWithSegmentName(Object thisObj, int pointCutId, String classMethodSig, Object[] methodArgs, String segmentName) {
        Transaction txn = TxnHolder.getTransaction();
        if (txn != null) {
            // The factory at this id must be a segment factory, or the cast fails. thisObj and
            // methodArgs are not used on this path.
            DSSegmentIP.CustomSegmentMethodTracerFactory tracerFactory = (DSSegmentIP.CustomSegmentMethodTracerFactory) TracerFactoryTable.factoryTable[pointCutId];
            MethodTracer tracer = tracerFactory.newTracerForSegment(txn, classMethodSig, segmentName);
            if (tracer != null) {
                txn.startMethodTrace(tracer);
                return tracer;
            }
        }
        return null;
    }

    @Nullable
    public static MethodTracer onMethodBeginWithTxnName(Object thisObj, int pointCutId, String classMethodSig, Object[] methodArgs,
                                                        String txnName, int priority) {
        // The name is set only when a tracer was made, which requires a transaction; priority is
        // passed through unchanged.
        MethodTracer tracer = onMethodBegin(thisObj, pointCutId, classMethodSig, methodArgs);
        if (tracer != null) {
            Transaction txn = TxnHolder.getExistingTransaction();
            txn.setName(txnName, priority);
        }
        return tracer;
    }

    public static void onMethodEndWithException(@Nullable Throwable throwable, @Nullable MethodTracer tracer) {
        if (tracer != null) {
            // Both end calls look the transaction up again through TxnHolder instead of taking it
            // from the tracer. They rely on TxnHolder still returning the transaction the trace
            // was started on.
            TxnHolder.getTransaction().endMethodTraceWithException(tracer, throwable);
        }
    }

    public static void onMethodEnd(@Nullable Object returnValue, @Nullable MethodTracer tracer) {
        if (tracer != null) {
            TxnHolder.getTransaction().endMethodTrace(tracer, returnValue);
        }
    }

    public static void debugMsg(String msg) {
        // Writes straight to standard output.
        System.out.println(msg);
    }
}
