/*
 * Starts a fully async transaction for decoded HTTP requests passed through the Netty 3
 * FrameDecoder.unfoldAndFireMessageReceived. The factory first filters the call by decoder class,
 * message type, a one-time skip, an existing transaction, the URI and the context type. It then
 * asks the channel for itself through getChannel and begins a transaction segment on that channel
 * as a TxnCarrier. The segment is stored in TxnHolder and a root tracer is started on it.
 * NettyEncodeIP ends such transactions through the channel argument of encode.
 */
package java.com.chronon.apm.instrument.ip.points.appservers.netty;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.TxnCarrier;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.AsyncTxnState;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TransactionSegment;
import java.com.chronon.apm.txn.TxnHolder;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

/**
 * This identifies each request dispatched to netty
 */
public class NettyDispatcherIP extends ExactClassInstrumentationPoint implements INoThreadLocalTxnIP {
    public NettyDispatcherIP() {
        super("org.jboss.netty.handler.codec.frame.FrameDecoder",
                new MethodPoint("unfoldAndFireMessageReceived",
                        "(Lorg/jboss/netty/channel/ChannelHandlerContext;Ljava/net/SocketAddress;Ljava/lang/Object;)V"),
                new Factory());
    }

    static class Factory extends MethodTracerFactory {
        /**
         * Starts true. compareAndSet succeeds only once across all threads, so exactly one call is
         * skipped. Because the condition short-circuits, that call is the first one that already
         * passed the class and message checks.
         */
        private final AtomicBoolean firstRun = new AtomicBoolean(true);

        @Override
        public @Nullable MethodTracer newTracer(Transaction nullTxn, String classMethodSig,
                                                Object thisObj, Object[] methodArgs) {
            // Only decoded http requests start a transaction. The very first call is skipped,
            // as are calls that already have a transaction
            if (!thisObj.getClass().getName().equals("org.jboss.netty.handler.codec.http.HttpRequestDecoder") ||
                        !(methodArgs[2] instanceof DSNettyHttpRequest) ||
                         firstRun.compareAndSet(true, false) ||
                         TxnHolder.getExistingTransaction() != null) {
                return null;
            }

            String uri = ((DSNettyHttpRequest)methodArgs[2]).getUri();
            // Favicon paths and contexts that are not DSChannelHandlerContext return before any
            // transaction state is touched.
            if (uri.equals("/favicon.ico") || uri.equals("/assets/images/favicon.png") || !(methodArgs[0] instanceof DSChannelHandlerContext)) {
                return null;
            }
            DSChannelHandlerContext handlerContext = (DSChannelHandlerContext) methodArgs[0];
            try {
                // If this reflective call throws, the exception is logged and null is returned, so
                // no transaction begins.
                Object channel = ReflectionUtils.invokePublic(handlerContext, "getChannel");
                if (!(channel instanceof TxnCarrier)) {
                    // Only channels that can carry a transaction can begin one
                    return null;
                }
                return asyncTxnBegin((TxnCarrier) channel, classMethodSig);
            } catch (Exception e) {
                Log.exception(e);
            }
            return null;
        }

        /**
         * The order matters. fullyAsyncTxnBegin creates the segment tied to the carrier.
         * TxnHolder.setTxn makes it the current transaction, so later calls on this thread see it
         * as the existing transaction and skip. Then the root tracer is registered with
         * startMethodTrace and returned for this invocation.
         */
        private static MethodTracer asyncTxnBegin(TxnCarrier txnCarrier, String classMethodSig) {
            TransactionSegment childTxn = AsyncTxnState.fullyAsyncTxnBegin(txnCarrier, classMethodSig);
            TxnHolder.setTxn(childTxn);
            MethodTracer childRootTracer = new MethodTracer(childTxn, classMethodSig);
            childTxn.startMethodTrace(childRootTracer);
            return childRootTracer;
        }
    }
}
