package java.com.chronon.apm.txn;

import java.com.chronon.apm.errors.ExceptionData;

/**
 * An interface implemented by classes that can a return data for Stats and exceptions.
 *
 */
public interface ITxnStatsProvider {

    /**
     * Returns the exception data for a transaction.
     */
    ExceptionData getExceptionData();

    /**
     * Returns the total duration for stats.
     */
    long getTotalDuration();

}
