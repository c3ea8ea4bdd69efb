/*
 * Selects finished transactions for detailed trace sampling and hands back the sampled traces.
 * Only named transactions longer than the shared THRESHOLD are offered, first to the
 * most-expensive sampler and, if it declines, to the random list. drip collects from both samplers
 * in that order.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.db.sql.SqlObfuscator;
import java.com.chronon.apm.txn.samplers.MostExpensiveTxn;
import java.com.chronon.apm.txn.samplers.RandomTraceList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TracingService {

    /**
     * Nanoseconds, shared by all instances; it is 0 until setThreshold runs, so any named
     * transaction with a positive duration passes.
     */
    private static volatile long THRESHOLD;

    public static void setThreshold(int durationInMs) {
        THRESHOLD = TimeUnit.MILLISECONDS.toNanos(durationInMs);
    }

    private final MostExpensiveTxn expensiveTxnProcessor = new MostExpensiveTxn();
    private final RandomTraceList randomTraceList = new RandomTraceList();

    public void processTxn(TransactionRoot transaction) {
        // A null name means the transaction was ignored or never named, and it is never sampled.
        if (transaction.getName() != null && transaction.getTotalDuration() > THRESHOLD) {
            if (!expensiveTxnProcessor.processTxn(transaction)) {
                randomTraceList.processTxn(transaction);
            }
        }
    }

    public List<TxnTrace> drip(SqlObfuscator sqlObfuscator) {
        List<TxnTrace> traces = expensiveTxnProcessor.drip(sqlObfuscator);
        // The list from the expensive sampler is extended in place, so it must be modifiable.
        traces.addAll(randomTraceList.drip(sqlObfuscator));
        return traces;
    }
}
