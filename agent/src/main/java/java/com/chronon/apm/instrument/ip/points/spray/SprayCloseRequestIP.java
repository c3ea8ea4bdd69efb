/*
 * Finishes the transaction of a spray request when its response ends. The hook is
 * DefaultOpenRequest.handleResponseEndAndReturnNextOpenRequest, and the request object must itself
 * be the TxnCarrier. The status code of the response is checked first, and an error status marks
 * the carried transaction's root as a response error. The fully async transaction is then ended on
 * that carrier. This pairs with SprayOpenRequestInitIP, which begins the transaction when the same
 * class is constructed.
 */
package java.com.chronon.apm.instrument.ip.points.spray;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.TxnCarrier;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.instrument.ip.points.async.TxnCarrierFactory;
import java.com.chronon.apm.instrument.utils.HttpHelper;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.AsyncTxnState;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

public class SprayCloseRequestIP extends InstrumentationPoint implements INoThreadLocalTxnIP {

    public SprayCloseRequestIP() {
        super(new ExactClassPoint("spray.can.server.OpenRequestComponent$DefaultOpenRequest"),
                new MethodPoint("handleResponseEndAndReturnNextOpenRequest"),
                new Factory());
    }

    static class Factory extends TxnCarrierFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction nullTxn, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // A request object that is not a TxnCarrier gets no status check and no end.
            if (thisObj instanceof TxnCarrier) {
                TxnCarrier txnCarrier = (TxnCarrier) thisObj;
                // check the response status of the request
                Object httpResponse = methodArgs[0];
                // Only responses that match the DSSprayHttpResponse marker are inspected. Any
                // other argument skips straight to ending the transaction.
                if (httpResponse instanceof DSSprayHttpResponse) {
                    try {
                        // The status is read by reflection in two steps: status() on the response,
                        // then intValue() on its result. For example, a status whose intValue is
                        // 500 is passed to HttpHelper.isErrorStatus.
                        Object status = ReflectionUtils.invokePublic(httpResponse, "status");
                        Integer statusCode = (Integer) ReflectionUtils.invokePublic(status, "intValue");
                        if (HttpHelper.isErrorStatus(statusCode)) {
                            Transaction transaction = txnCarrier._ds_getTransaction();
                            if (transaction != null) {
                                transaction.getRoot().setResponseError();
                            }
                        }
                    } catch (Exception e) {
                        // Any reflection or cast failure is only logged. Control still reaches the
                        // end call below, so the transaction is closed either way.
                        Log.exception(e);
                    }
                }
                return newTracerForCarrier(txnCarrier, classMethodSig);
            } else {
                return null;
            }
        }

        @Override
        public MethodTracer newTracerForCarrier(TxnCarrier txnCarrier, String classMethodSig) {
            // Ending happens here, for every carrier request, whether or not an error was flagged.
            AsyncTxnState.fullyAsyncTxnEnd(txnCarrier);
            return null;
        }
    }
}
