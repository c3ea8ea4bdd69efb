package java.com.chronon.apm.txn.samplers;

import java.com.chronon.apm.db.sql.SqlObfuscator;
import java.com.chronon.apm.txn.TransactionRoot;
import java.com.chronon.apm.txn.TxnTrace;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An implementation of {@link ITxnTraceSampler} that saves the most expensive transaction
 * in an iteration.
 * 
 */
public class MostExpensiveTxn implements ITxnTraceSampler {
	/** The most expensive transaction in the current iteration */
    private final AtomicReference<TransactionRoot> expensiveTxn = 
    		new AtomicReference<TransactionRoot>();
    
    /** The cost of the most expensive transaction in the current iteration */
    private volatile long currentMaxDuration;

    @Override
    public boolean processTxn(final TransactionRoot transaction) {
        // Strictly greater, so a transaction whose duration ties the current maximum is never
        // saved; reading the volatile field first skips the compare-and-set loop for most calls.
        // With nothing stored, a maximum written after a drip's reset is stale and not used.
        if (transaction.getTotalDuration() > currentMaxDuration || expensiveTxn.get() == null) {
            return saveTxn(transaction);
        }
        
        return false;
    }

    /**
     * Create a `drip` that the server can consume.
     * 
     * @return A {@link List} containing a single {@link TxnTrace} object if this
     * 	iteration saw transactions and an empty list otherwise
     */
    @Override
    public List<TxnTrace> drip(final SqlObfuscator sqlObfuscator) {
        // Taking the transaction and nulling it in one step means each saved transaction is
        // dripped at most once.
        final TransactionRoot txn = expensiveTxn.getAndSet(null);
        currentMaxDuration = 0L;
        final List<TxnTrace> traces = new ArrayList<TxnTrace>(1);
        if (txn != null) {
            traces.add(new TxnTrace(txn, sqlObfuscator));
        }
        
        return traces;
    }

	private boolean saveTxn(final TransactionRoot transaction) {
		TransactionRoot stored;
		// Retries until this transaction is stored or a stored one is at least as long; on a tie
		// the stored one is kept.
		do {
		    stored = expensiveTxn.get();
		    if (stored != null &&
		            stored.getTotalDuration() >= transaction.getTotalDuration()) {
		        return false;
		    }
		} while (!expensiveTxn.compareAndSet(stored, transaction));
		
		// Written after the swap, so another thread may briefly see the old maximum; saveTxn
		// rechecks against the stored transaction, so only the cheaper check is affected.
		currentMaxDuration = transaction.getTotalDuration();
		return true;
	}
}
