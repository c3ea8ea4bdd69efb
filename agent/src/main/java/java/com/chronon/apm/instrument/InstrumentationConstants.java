/*
 * ASM types and method descriptors that rewritten code uses to call InstrumentationCode's static
 * hooks. Each name and parameter list must match the hook of the same name there, or the call
 * fails at run time.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.libs.org.objectweb.asm.Type;
import java.com.chronon.apm.libs.org.objectweb.asm.commons.Method;
import java.com.chronon.apm.txn.MethodTracer;

/**
 * Types and method descriptors used to call into {@link InstrumentationCode} from instrumented code.
 */
public interface InstrumentationConstants {

    /**
     * MethodTracer must be named in full because Method.getMethod resolves bare names such as
     * Object, String and Throwable to java.lang.
     */
    public static final String MethodTracer_CLS_NAME = MethodTracer.class.getName();

    public static final Type Type_MethodTracer = Type.getType(MethodTracer.class);
    public static final Type Type_InstrumentationCode = Type.getType(InstrumentationCode.class);

    public static final Method Method_onMethodBegin = Method.getMethod(MethodTracer_CLS_NAME + " onMethodBegin(Object, int, String, Object[])");
    public static final Method Method_onMethodBeginNoTxn = Method.getMethod(MethodTracer_CLS_NAME + " onMethodBeginNoTxn(Object, int, String, Object[])");
    public static final Method Method_onMethodBeginWithTxnName = Method.getMethod(MethodTracer_CLS_NAME + " onMethodBeginWithTxnName(Object, int, String, Object[]," +
            "String, int)");
    public static final Method Method_onMethodBeginWithSegmentName = Method.getMethod(MethodTracer_CLS_NAME + " onMethodBeginWithSegmentName(Object, int, String, Object[],"
            + "String)");

    /**
     * The end hooks return void and take the tracer last, after the return value or the throwable.
     */
    public static final Method Method_onMethodEnd = Method.getMethod("void onMethodEnd(Object," + MethodTracer_CLS_NAME + ")");

    public static final Method Method_onMethodEndWithException = Method.getMethod("void onMethodEndWithException(Throwable," + MethodTracer_CLS_NAME + ")");
    public static final Method Method_debugMsg = Method.getMethod("void debugMsg(String)");
}
