/*
 * Builds an error record from a finished transaction and writes it as one JSON object. create
 * takes the transaction's name and throwable and unwraps one level of known wrapper exceptions. It
 * flattens the cause chain into text lines and passes them, with the transaction's custom
 * parameters, to the constructor. txName and count are public, so writeJSONString emits whatever
 * they hold when it runs; count starts at 0 because nothing here sets it.
 */
package java.com.chronon.apm.errors;

import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.com.chronon.apm.txn.StackTraceHelper;
import java.com.chronon.apm.txn.TransactionRoot;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExceptionData implements JSONStreamAware {

    public String txName;
    public final String exceptionCls;
    private final Collection<String> stackTrace;
    private final String message;
    private final Map<String, String> customParams;
    public int count;

    public ExceptionData(String name, Collection<String> stackTrace, String message, String clsName, Map<String, String> customParams) {
        this.txName = name;
        this.stackTrace = stackTrace;
        this.customParams = customParams;
        // A null message becomes the empty string, so "ms" always has a value.
        this.message = message == null ? "" : message;
        this.exceptionCls = clsName;
    }

    /**
     * For A caused by B, the list is A's frames, then a lone space, then " caused by " plus B's
     * toString(), then B's frames. A null throwable gives an empty list with no placeholder.
     */
    private static Collection<String> stackTrace(Throwable throwable) {
        List<String> traceStrings;
        Throwable t = throwable;
        ArrayList<String> stackTrace = new ArrayList<String>();
        boolean inner = false;
        boolean traceGotten = false;
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());

        // A throwable already walked ends the walk, so a cause chain that loops back, or a throwable
        // that is its own cause, stops there.
        while (t != null && seen.add(t)) {
            if (inner) {
                stackTrace.add(" ");
                stackTrace.add(" caused by " + t.toString());
            }

            traceStrings = StackTraceHelper.toString(Arrays.asList(t.getStackTrace()));
            stackTrace.addAll(traceStrings);
            traceGotten = true;
            t = t.getCause();
            inner = true;
        }


        // This placeholder is added only when at least one throwable was walked and none of them
        // had any frames.
        if (traceGotten && stackTrace.isEmpty()) {
            stackTrace.add("<No stacktrace generated. Stacktrace was optimized out by JVM.>");
        }

        return stackTrace;
    }

    @Override
    public String toString() {
        return "ExceptionData{" +
                "txName='" + txName + '\'' +
                ", stackTrace=" + stackTrace +
                '}';
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {

        // The Guava builder rejects null keys and values, so txName, exceptionCls and stackTrace
        // must be non-null by the time this runs.
        ImmutableMap.Builder<Object, Object> builder = ImmutableMap.builder();
        builder.put("ms", message);
        builder.put("cl", exceptionCls);
        builder.put("ct", count);
        builder.put("tx", txName);
        builder.put("stack", stackTrace);
        // With no custom parameters, the "cPrms" key is left out rather than written as null.
        if (customParams != null) {
            builder.put("cPrms", customParams);
        }

        JSONValue.writeJSONString(builder.build(), out);
    }

    /**
     * Returns null when the transaction has no name or no throwable.
     */
    public static ExceptionData create(TransactionRoot transaction) {
        String name = transaction.getName();
        Throwable throwable = transaction.getThrowable();

        if (name != null && throwable != null) {
            throwable = getRootException(throwable);
            String message = throwable.getMessage();
            String clsName = throwable.getClass().getName();
            return new ExceptionData(name,
                    stackTrace(throwable),
                    message, clsName, transaction.getCustomExceptionMap());
        } else {
            return null;
        }
    }

    /**
     * Unwraps only when the class name exactly equals one of the three wrappers, and only one
     * level. A subclass, or a wrapper inside a wrapper, is kept as found, and a wrapper with no
     * cause is returned as is.
     */
    private static Throwable getRootException(Throwable throwable) {
        if(throwable != null) {
            String name = throwable.getClass().getName();
            if ("javax.servlet.ServletException".equals(name) || "java.lang.reflect.InvocationTargetException".equals(name) || "org.springframework.web.util.NestedServletException".equals(name)) {
                Throwable cause = throwable.getCause();
                return cause == null ? throwable : cause;
            }
        }
        return throwable;
    }
}
