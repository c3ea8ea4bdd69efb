/*
 * Keeps the current Transaction for each thread in a ThreadLocal. getTransaction creates a
 * TransactionRoot on first use, except on the agent's own threads, while getExistingTransaction
 * and hasTransaction only look. Transaction uses setTxn and clearTransaction to place itself on a
 * thread and later restore the one it displaced.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.utils.APMThreadFactory;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public class TxnHolder {

    private static final ThreadLocal<Transaction> txnPerThread = new ThreadLocal<>();

    public static void clearTransaction(@Nonnull Transaction curTxn, @CheckForNull Transaction replaceTxn) {
        // Only the transaction that holds the slot can clear it, so a late finish cannot remove a
        // newer transaction.
        if (txnPerThread.get() == curTxn) {
            txnPerThread.remove();
            if (replaceTxn != null) {
                txnPerThread.set(replaceTxn);
            }
        }
    }

    @CheckForNull
    public static Transaction getTransaction() {
        // Can still return null on an agent thread.
        return getOrCreateTransaction(true);
    }

    /* get the txn and do not create if not present */
    public static Transaction getExistingTransaction() {
        return getOrCreateTransaction(false);
    }

    public static boolean hasTransaction() {
        return getOrCreateTransaction(false) != null;
    }

    public static void setTxn(Transaction transaction) {
        txnPerThread.set(transaction);
    }

    @CheckForNull
    private static Transaction getOrCreateTransaction(boolean create) {
        Transaction tx = txnPerThread.get();
        if (create) {
            // Do not create a transaction inside the agent's own threads
            if (tx == null && !(Thread.currentThread() instanceof APMThreadFactory.APMThread)) {
                tx = new TransactionRoot();
                setTxn(tx);
            }
        }
        return tx;
    }

    public static TransactionRoot createTxnNoThreadAffinity() {
        // Not stored in the ThreadLocal, so the caller manages the returned root.
        return new TransactionRoot();
    }

}
