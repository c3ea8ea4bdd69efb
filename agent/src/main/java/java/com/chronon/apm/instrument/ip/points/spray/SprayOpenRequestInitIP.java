/*
 * Begins a fully asynchronous transaction whenever a spray DefaultOpenRequest is constructed,
 * using the new request object as its TxnCarrier. SprayCloseRequestIP ends that transaction on the
 * same object when the response finishes.
 */
package java.com.chronon.apm.instrument.ip.points.spray;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.TxnCarrier;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.instrument.ip.points.async.TxnCarrierFactory;
import java.com.chronon.apm.txn.AsyncTxnState;
import java.com.chronon.apm.txn.MethodTracer;

public class SprayOpenRequestInitIP extends InstrumentationPoint implements INoThreadLocalTxnIP {

    public SprayOpenRequestInitIP() {
        super(new ExactClassPoint("spray.can.server.OpenRequestComponent$DefaultOpenRequest"),
                new MethodPoint("<init>"),
                new Factory());
    }

    static class Factory extends TxnCarrierFactory {
        @Override
        public MethodTracer newTracerForCarrier(TxnCarrier txnCarrier, String classMethodSig) {
            // The hooked class and method signature is passed to the begin call. The
            // TxnCarrierFactory base decides when this method runs, so only this step is
            // overridden.
            AsyncTxnState.fullyAsyncTxnBegin(txnCarrier, classMethodSig);
            return null;
        }
    }
}
