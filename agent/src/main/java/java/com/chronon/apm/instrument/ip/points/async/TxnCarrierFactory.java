/*
 * Base class for factories that act only when the instrumented object carries a transaction:
 * newTracer filters on TxnCarrier and hands matching objects to newTracerForCarrier.
 */
package java.com.chronon.apm.instrument.ip.points.async;

import java.com.chronon.apm.instrument.ip.TxnCarrier;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

public abstract class TxnCarrierFactory extends MethodTracerFactory {

	@Nullable
	@Override
	public MethodTracer newTracer(Transaction nullTxn, String classMethodSig, Object thisObj, Object[] methodArgs) {
		// A null or non-carrier object yields no tracer, so subclasses only ever receive carriers.
		if (thisObj instanceof TxnCarrier) {
			TxnCarrier txnCarrier = (TxnCarrier) thisObj;
			return newTracerForCarrier(txnCarrier, classMethodSig);
		}
		return null;
	}

	/**
	 * Implementations here return null to attach no tracer, as in the init and done points.
	 */
	public abstract MethodTracer newTracerForCarrier(TxnCarrier txnCarrier, String classMethodSig);
}
