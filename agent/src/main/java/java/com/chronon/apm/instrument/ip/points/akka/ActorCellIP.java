/*
 * Continues a transaction in akka's ActorCell.invoke. The factory looks for a TxnCarrier message
 * and passes it, with the method signature, to the inherited newTracerForCarrier. When no carrier
 * is found, no tracer is made.
 */
package java.com.chronon.apm.instrument.ip.points.akka;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.TxnCarrier;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.instrument.ip.points.async.FutureRunTracerFactory;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.utils.ReflectionUtils;

import javax.annotation.Nullable;

/**
 *  Instruments akka ActorCell.invoke to continue the transaction carried by the message
 */
public class ActorCellIP extends ExactClassInstrumentationPoint implements INoThreadLocalTxnIP {
    public ActorCellIP() {
        super("akka.actor.ActorCell", new MethodPoint("invoke"), new Factory());
    }

    static class Factory extends FutureRunTracerFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction nullTxn, String classMethodSig,
                                                     Object thisObj, Object[] methodArgs) {
            // The first invocation argument is taken as the message, so this expects at least one
            // argument.
            Object curMsg = methodArgs[0];
            if (!(curMsg instanceof TxnCarrier)) {
                // Fall back to the message currently held by the actor cell
                curMsg = ReflectionUtils.fetchRestrictedField(thisObj, "currentMessage");
            }
            // The field fallback may give null or a message that is not a carrier. instanceof is
            // false for null, so both cases fall through to null.
            if (curMsg instanceof TxnCarrier) {
                return newTracerForCarrier((TxnCarrier) curMsg, classMethodSig);
            }
            // Null means this invoke runs untraced.
            return null;
        }
    }
}
