package java.com.chronon.apm.instrument.ip;

import java.com.chronon.apm.instrument.adapters.FieldAccessor;
import java.com.chronon.apm.txn.Transaction;

/**
 * Objects that carry a transaction.
 */
public interface TxnCarrier {


    /**
     * Gets the transaction being carried.
     */
    @FieldAccessor(fieldName = "transaction")
    Transaction _ds_getTransaction();

    /**
     * Sets the transaction being carried.
     */
    @FieldAccessor(fieldName = "transaction")
    void _ds_setTransaction(Transaction txn);

}
