package java.com.chronon.apm.txn.samplers;

import java.com.chronon.apm.db.sql.SqlObfuscator;
import java.com.chronon.apm.txn.TransactionRoot;
import java.com.chronon.apm.txn.TxnTrace;
import java.util.List;

/**
 * An interface for classes that implement a sampling strategy for {@link TxnTrace} objects.
 * 
 * <p>It should be safe to call {@code {@link #processTxn(TransactionRoot)}} and 
 * {@code {@link #drip(SqlObfuscator)}} by different threads</p> 
 *
 */
public interface ITxnTraceSampler {
	/**
	 * This method is called once for every {@link TransactionRoot} object.  Typically, implementations
	 * use the transaction data to update their internal state
	 * 
	 * @param transaction The recorded transaction for this request
	 * @return {@code true} if this transaction was saved by the sampler and {@code false} otherwise
	 */
    boolean processTxn(TransactionRoot transaction);
    
    /**
     * Create a list of {@link TxnTrace} objects to send to the server.  Once this method is called
     * the implementation typically clears it's internal state and starts recording transactions
     * for the next iteration.
     * 
     * @param obfuscator A SQL statement obfuscator
     * @return A list of {@link TxnTrace} objects for the transactions recorded or empty
     * 	list if no transactions have been seen.
     */
    List<TxnTrace> drip(SqlObfuscator obfuscator);
}
