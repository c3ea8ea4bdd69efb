/*
 * Attaches each Play route's handler definition to the invoker the router builds for it. The class
 * point matches either the Router$Routes interface or the exact GeneratedRouter class, and
 * createInvoker matches either of two descriptors, one for each package layout. Factory takes the
 * definition from argument 1 and keeps it in a Tracer. When the call returns, finish stores it on
 * the returned invoker through DSTaggingInvoker, where TaggingInvokerIP later reads it to name the
 * transaction.
 */
package java.com.chronon.apm.instrument.ip.points.play;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.clspoints.OrClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

public class RouterCreateInvokerIP extends InstrumentationPoint {

    public RouterCreateInvokerIP() {
        super(new OrClassPoint(
                new InterfacePoint("play/core/Router$Routes"),
                new ExactClassPoint("play/core/routing/GeneratedRouter")
        ),
                new MethodPoint("createInvoker", new String[] {
                    "(Lscala/Function0;Lplay/core/Router$HandlerDef;Lplay/core/Router$HandlerInvokerFactory;)Lplay/core/Router$HandlerInvoker;",
                    "(Lscala/Function0;Lplay/core/routing/HandlerDef;Lplay/core/routing/HandlerInvokerFactory;)Lplay/core/routing/HandlerInvoker;"} ),
                new Factory());
    }

    static class Factory extends MethodTracerFactory {

        @Nullable
        @Override
        public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // Index 1 holds the definition in both descriptors: a Function0, the HandlerDef, then
            // the invoker factory.
            Object handlerDef = methodArgs[1]; //HandlerDef
            return new Tracer(transaction, classMethodSig, handlerDef);
        }
    }

    static class Tracer extends MethodTracer {

        private final Object handlerDef;

        public Tracer(Transaction transaction, String classMethodSig, Object handlerDef) {
            super(transaction, classMethodSig);
            this.handlerDef = handlerDef;
        }

        @Override
        protected void finish(@Nullable Object returnValue) {
            // The handoff must wait until createInvoker has returned, because the invoker exists
            // only as its return value.
            super.finish(returnValue);

            // Hand the route's handler definition to the created invoker so it can name the transaction later
            if (returnValue instanceof DSTaggingInvoker) {
                // A null definition is not stored, so the invoker keeps whatever value its field
                // already holds.
                if (handlerDef != null) {
                    ((DSTaggingInvoker) returnValue)._ds_setHandlerDef(handlerDef);
                }
            }
        }
    }
}
