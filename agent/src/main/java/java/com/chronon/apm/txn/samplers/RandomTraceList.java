package java.com.chronon.apm.txn.samplers;

import java.com.chronon.apm.db.sql.SqlObfuscator;
import java.com.chronon.apm.txn.TransactionRoot;
import java.com.chronon.apm.txn.TxnTrace;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * An implementation of {@link ITxnTraceSampler} that records a list of randomly chosen
 * (unique by transaction name) {@link TransactionRoot} instances for each iteration.
 * 
 */
public class RandomTraceList implements ITxnTraceSampler {
	/** The maximum number of transactions to save */
	private static final int CAPACITY = 4;
	
	/** The list of transactions */
    private List<TransactionRoot> txns = new ArrayList<TransactionRoot>(CAPACITY);
    
    /** A set of the transaction names in {@link #txns}.  Used to ensure uniqueness */
    private Set<String> usedTxnNames = new HashSet<String>(CAPACITY);
    
    /** The PRNG used to select randomly from the transactions recorded in an iteration */
    private final Random random = new Random();

    @Override
    public synchronized boolean processTxn(final TransactionRoot transaction) {
        final String name = transaction.getName();
        // Names already held are always rejected, even when this transaction is longer.
        if(!usedTxnNames.contains(name)) {
            if(txns.size() < CAPACITY) {
                txns.add(transaction);
                usedTxnNames.add(name);
                return true;
            }
            
            // Yields 1 to 9; values 6 to 9 replace, so a new name wins 4 times in 9 once the list
            // holds four.
            final int coinToss = random.nextInt(9) + 1;
            if(coinToss > 5) {
                // Only the last slot is ever replaced, so the first three names kept stay until
                // the next drip.
                final TransactionRoot prev = txns.set(txns.size() - 1, transaction);
                usedTxnNames.remove(prev.getName());
                usedTxnNames.add(transaction.getName());
                return true;
            }
        }
        
        return false;
    }

    @Override
    public synchronized List<TxnTrace> drip(final SqlObfuscator sqlObfuscator) {
        // Returns an immutable shared empty list when nothing was recorded, so callers must not
        // add to the result.
        if(!txns.isEmpty()) {
            final List<TxnTrace> txnTrcs = new ArrayList<TxnTrace>();
            for (final TransactionRoot txn : txns) {
                txnTrcs.add(new TxnTrace(txn, sqlObfuscator));
            }
            
            // Both collections are cleared together so the name set keeps matching the list for
            // the next iteration.
            txns.clear();
            usedTxnNames.clear();
            return txnTrcs;
        } else {
            return Collections.emptyList();
        }
    }
}
