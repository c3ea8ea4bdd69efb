package java.com.chronon.apm.txn;

import java.com.chronon.apm.db.sql.SqlObfuscator;
import java.com.chronon.apm.libs.com.google.common.base.Strings;
import java.com.chronon.apm.libs.org.json.simple.JSONArray;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TTElement implements JSONStreamAware {

    private final MethodTracer tracer;
    /**
     * Child nodes, written last in the array; each is a TTElement that writes itself through this
     * same method.
     */
    final List<TTElement> children = new ArrayList<>();
    /**
     * Used only for the SQL text of ISQLMethodTracer instances before output.
     */
    private final transient SqlObfuscator sqlObfuscator;

    TTElement(MethodTracer tracer, SqlObfuscator sqlObfuscator) {
        this.tracer = tracer;
        this.sqlObfuscator = sqlObfuscator;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        MethodTracer parent = tracer.getParent();
        // With no parent, or a parent without a trace, the whole own trace is written in the full
        // slot.
        StackTraceElement[] parentStackTrace = parent == null ? null : parent.getStackTrace();
        StackTraceElement[] stackTrace = tracer.getStackTrace();

        List<String> stackTraceString = null;
        boolean parentRemoved = false;

        if (stackTrace != null) {
            List<StackTraceElement> originalTrace = StackTraceHelper.scrubAndTruncate(Arrays.asList(stackTrace)); // scrub first to ensure full stack parent is picked up
            if (parentStackTrace != null) { // check if we need to do parent removal
                // removeParent scrubs and truncates the parent trace itself, so both traces are
                // compared in the same form.
                List<StackTraceElement> postRemovalTrace = StackTraceHelper.removeParent(
                        originalTrace, Arrays.asList(parentStackTrace));
                // A slightly wonky check for parent removal - if the post removal is different than scrubbed
                if (originalTrace.size() != postRemovalTrace.size()) {
                    parentRemoved = true;
                    originalTrace = postRemovalTrace;
                }
            }
            stackTraceString = StackTraceHelper.toString(originalTrace);
        }

        List<String> fullTrace = null;
        List<String> partialTrace = null;
        // Exactly one slot receives the trace, or both stay null when the tracer has none.
        if (parentRemoved) {
            partialTrace = stackTraceString;
        } else {
            fullTrace = stackTraceString;
        }

        // A tracer that is both a REST and an SQL tracer gets both keys.
        Map<String, String> dataMap = new HashMap<>(1);

        if (tracer instanceof RestMethodTracer) {
            String host = ((RestMethodTracer) tracer).getHostName();
            if (!Strings.isNullOrEmpty(host)) {
                dataMap.put("hst", host);
            }
        }

        if (tracer instanceof ISQLMethodTracer) {
            String sql = sqlObfuscator.obfuscateSql(((ISQLMethodTracer) tracer).getSql());
            if (!Strings.isNullOrEmpty(sql)) {
                dataMap.put("sql", sql);
            }
        }
        // An empty map becomes null so that slot is written as JSON null.
        if (dataMap.isEmpty()) {
            dataMap = null;
        }
        // Slots are positional, so null entries stay in place to keep each value at its index.
        JSONArray.writeJSONString(Arrays.asList(
                tracer.getDuration(),
                tracer.getMetricName(),
                tracer.classMethodSig,
                dataMap,
                fullTrace,
                partialTrace,
                children
        ), out);
    }

}
