/*
 * On Netty 3's ServerBootstrap.bind, records the bound port in the environment service. If
 * play.core.PlayVersion can be loaded, it also records "Play/" plus the version as server info.
 * Unlike PortTracerFactory, it writes the port on every bind call.
 */
package java.com.chronon.apm.instrument.ip.points.appservers.netty;

import java.com.chronon.apm.EnvironmentService;
import java.com.chronon.apm.Log;
import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.net.InetSocketAddress;

import javax.annotation.Nullable;

public class NettyPortIP extends InstrumentationPoint implements INoThreadLocalTxnIP {
    public NettyPortIP() {
        super(new ExactClassPoint("org.jboss.netty.bootstrap.ServerBootstrap"),
                new MethodPoint("bind", "(Ljava/net/SocketAddress;)Lorg/jboss/netty/channel/Channel;"),
                new Factory());
    }

    static class Factory extends MethodTracerFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction nullTxn, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // The bind address must be an InetSocketAddress. This cast and the port write sit
            // outside the try, so a failure here is not caught by it.
            InetSocketAddress socketAddress = (InetSocketAddress) methodArgs[0];
            EnvironmentService environmentService = ServiceManager.INSTANCE.getEnvironmentService();
            environmentService.setAppServerPort(socketAddress.getPort());

            // Get the Play!framework version while we're here
            try {
                ClassLoader classLoader = thisObj.getClass().getClassLoader();
                // Passing false loads the class without running its static initializer. The lookup
                // goes through the class loader that defined the bootstrap class.
                Class<?> cls = Class.forName("play.core.PlayVersion", false, classLoader);
                String version = (String) ReflectionUtils.callPublicStaticMethod(cls, "current");
                // An earlier server info value is kept. For example, if it is already set, a
                // version found here is dropped.
                if (!environmentService.isServerInfoSet()) {
                    environmentService.setServerInfo("Play/" + version);
                }
            } catch (Exception e) {
                // When Play is absent, the lookup failure lands here and is only logged; the port
                // has already been recorded.
                Log.exception(e);
            }
            return null;
        }
    }
}
