/*
 * Captures the port a spray server binds to. When spray.can.Http$Bind is constructed, the second
 * constructor argument is taken as the endpoint and its port is stored as the app server port in
 * the environment service.
 */
package java.com.chronon.apm.instrument.ip.points.spray;

import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.net.InetSocketAddress;

import javax.annotation.Nullable;

public class SprayHttpBindIP extends InstrumentationPoint implements INoThreadLocalTxnIP {

    public SprayHttpBindIP() {
        super(new ExactClassPoint("spray.can.Http$Bind"),
                new MethodPoint("<init>"),
                new Factory());
    }

    static class Factory extends MethodTracerFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction nullTxn, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // This assumes argument 1 is an InetSocketAddress. Another type throws
            // ClassCastException here, and null throws at getPort; neither is caught in this
            // method.
            InetSocketAddress endpoint = (InetSocketAddress) methodArgs[1];
            // This runs for every Bind constructed, with no check for an earlier value, unlike the
            // first-set check in SprayServerSettingsIP.
            ServiceManager.INSTANCE.getEnvironmentService().setAppServerPort(endpoint.getPort());
            return null;
        }
    }
}
