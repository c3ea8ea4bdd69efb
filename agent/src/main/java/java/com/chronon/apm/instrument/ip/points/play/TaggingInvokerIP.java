/*
 * Names the transaction when Play calls a tagging invoker, using the route definition that
 * RouterCreateInvokerIP stored on it. The class point accepts either of two exact class names, one
 * for each package layout. Factory reads the stored definition through DSTaggingInvoker and passes
 * it to HandlerDef for naming. It then lets the base factory build the tracer.
 */
package java.com.chronon.apm.instrument.ip.points.play;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.clspoints.OrClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

public class TaggingInvokerIP extends InstrumentationPoint {

    public TaggingInvokerIP() {
        super(new OrClassPoint(
                        new ExactClassPoint("play.core.Router$Routes$TaggingInvoker"),
                        new ExactClassPoint("play.core.routing.TaggingInvoker")
                ),
                new MethodPoint("call", "(Lscala/Function0;)Lplay/api/mvc/Handler;"),
                new Factory());
    }

    static class Factory extends MethodTracerFactory {

        @Nullable
        @Override
        public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // Invokers that do not expose the accessor are still traced, but the transaction name
            // is left unchanged.
            if (thisObj instanceof DSTaggingInvoker) {
                Object handlerDef = ((DSTaggingInvoker) thisObj)._ds_getHandlerDef();
                // A null stored definition still sets a name, namely "/Unknown".
                HandlerDef.setTransactionNameFromHandlerDef(transaction, handlerDef);
            }

            return super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
        }
    }
}
