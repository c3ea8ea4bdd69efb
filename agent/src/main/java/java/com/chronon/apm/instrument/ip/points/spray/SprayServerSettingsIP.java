/*
 * Records spray's server header as the environment's server info. When
 * spray.can.server.ServerSettings is constructed, the first constructor argument is read as the
 * header string. It is stored only if no server info has been set yet.
 */
package java.com.chronon.apm.instrument.ip.points.spray;

import java.com.chronon.apm.EnvironmentService;
import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

public class SprayServerSettingsIP extends InstrumentationPoint implements INoThreadLocalTxnIP {

    public SprayServerSettingsIP() {
        super(new ExactClassPoint("spray.can.server.ServerSettings"),
                new MethodPoint("<init>"),
                new Factory());
    }

    static class Factory extends MethodTracerFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction nullTxn, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // A null argument passes this cast and is handed on as null.
            String serverHeader = (String) methodArgs[0];
            EnvironmentService environmentService = ServiceManager.INSTANCE.getEnvironmentService();
            // The first value to be set wins. If two ServerSettings are built with headers A and
            // then B, only A is kept, unless other code set server info earlier.
            if (!environmentService.isServerInfoSet()) {
                environmentService.setServerInfo(serverHeader);
            }
            return null;
        }
    }
}
