/*
 * When Netty 3's HttpResponseEncoder encodes a DSNettyHttpResponse on a channel that is a
 * TxnCarrier, ends that channel's fully async transaction. It never returns a tracer, so encode
 * itself is not traced.
 */
package java.com.chronon.apm.instrument.ip.points.appservers.netty;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.TxnCarrier;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.txn.AsyncTxnState;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

public class NettyEncodeIP extends ExactClassInstrumentationPoint implements INoThreadLocalTxnIP {
    public NettyEncodeIP() {
        super("org.jboss.netty.handler.codec.http.HttpMessageEncoder",
                new MethodPoint("encode",
                        "(Lorg/jboss/netty/channel/ChannelHandlerContext;Lorg/jboss/netty/channel/Channel;Ljava/lang/Object;)Ljava/lang/Object;"),
                new Factory());
    }

    static class Factory extends MethodTracerFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction nullTxn, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // The exact class-name match skips any other subclass of HttpMessageEncoder, even one
            // that extends HttpResponseEncoder. All three conditions must hold, or nothing is
            // ended.
            if (thisObj.getClass().getName().equals("org.jboss.netty.handler.codec.http.HttpResponseEncoder") &&
                    (methodArgs[1] instanceof TxnCarrier) && (methodArgs[2] instanceof DSNettyHttpResponse)) {
                TxnCarrier txnCarrier = (TxnCarrier) methodArgs[1];
                AsyncTxnState.fullyAsyncTxnEnd(txnCarrier);
            }
            return null;
        }
    }
}
