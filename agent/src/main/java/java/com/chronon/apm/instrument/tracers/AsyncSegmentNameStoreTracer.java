/*
 * A method tracer that also holds a segment name fixed at construction, next to the transaction
 * and signature passed to MethodTracer.
 */
package java.com.chronon.apm.instrument.tracers;

import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;

public class AsyncSegmentNameStoreTracer extends MethodTracer {

    public final String storedSegmentName;

    public AsyncSegmentNameStoreTracer(Transaction txn, String classMethodSig, String storedSegmentName) {
        super(txn, classMethodSig);
        this.storedSegmentName = storedSegmentName;
    }
}
