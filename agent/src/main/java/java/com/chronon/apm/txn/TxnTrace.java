/*
 * Builds a serializable snapshot of one transaction's trace: a name with a leading slash, the
 * start time, the total duration, a partial-trace flag, a TTElement tree rebuilt from the flat
 * tracer list through parent links, and optional async stats. writeJSONString emits these as a
 * positional array that begins with format version 3.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.db.sql.SqlObfuscator;
import java.com.chronon.apm.libs.org.json.simple.JSONArray;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TxnTrace implements JSONStreamAware {
    private static final int TXNTRACE_VERSION = 3;

    private final TTElement rootTTElement;
    private final long totalDuration;
    private final String name;
    private final boolean isPartialTrace;
    private final long timestamp;
    private final Map<String, Stats> asyncStats;

    public TxnTrace(TransactionRoot transaction, SqlObfuscator sqlObfuscator) {
        String txnName = transaction.getName();
        // Example: "orders" becomes "/orders", and "/orders" is kept as is. The name must be
        // non-null here.
        name = txnName.startsWith("/") ? txnName : ('/' + txnName); // add slash only if missing
        timestamp = transaction.startTimeInMs;
        totalDuration = transaction.getTotalDuration();
        isPartialTrace = transaction.isPartialStackTrace;
        // The parent-to-children index is built once, then the tree is built recursively from the
        // root tracer.
        rootTTElement = createTTElemTree(transaction.getRootMethodTracer(), buildChildrenTree(transaction.getMethodTracers()), sqlObfuscator);
        if (transaction.getAsyncState() instanceof AsyncTxnState) {
            asyncStats = ((AsyncTxnState) transaction.getAsyncState()).computeAsyncStats();
        } else {
            asyncStats = null;
        }
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        // Array position is the format. asyncStats is written as JSON null when the transaction
        // had no async state.
        JSONArray.writeJSONString(Arrays.asList(TXNTRACE_VERSION, name, totalDuration, isPartialTrace, rootTTElement, timestamp, asyncStats), out);
    }

    // Build simplified tree for sending (TTElement)
    private static TTElement createTTElemTree(MethodTracer parentTracer, Map<MethodTracer, Collection<MethodTracer>> childrenTree, SqlObfuscator sqlObfuscator) {
        TTElement ttElement = new TTElement(parentTracer, sqlObfuscator);
        // Tracers with no entry in the index become leaves.
        Collection<MethodTracer> children = childrenTree.get(parentTracer);
        if (children != null) {
            for (MethodTracer child : children) {
                TTElement childElem = createTTElemTree(child, childrenTree, sqlObfuscator);
                ttElement.children.add(childElem);
            }
        }
        return ttElement;
    }

    /**
     * Groups tracers by their parent, keeping input order within each group. A tracer with a null
     * parent is nobody's child.
     */
    private static Map<MethodTracer, Collection<MethodTracer>> buildChildrenTree(Collection<MethodTracer> tracers) {
        if (tracers != null && !tracers.isEmpty()) {
            Map<MethodTracer, Collection<MethodTracer>> children = new HashMap<>();
            for (MethodTracer tracer : tracers) {
                MethodTracer parent = tracer.getParent();
                if (parent != null) {
                    Collection<MethodTracer> kids = children.get(parent);
                    if (null == kids) {
                        kids = new ArrayList<>();
                        children.put(parent, kids);
                    }
                    kids.add(tracer);
                }
            }

            return children;
        }

        // With no tracers, the root gets no children.
        return Collections.emptyMap();
    }
}
