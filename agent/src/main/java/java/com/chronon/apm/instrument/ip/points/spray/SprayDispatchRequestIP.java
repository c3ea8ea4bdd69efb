/*
 * Registers the shared FutureRunTracerFactory on spray's
 * DefaultOpenRequest.dispatchInitialRequestPartToHandler(ActorRef) returning void. All tracing
 * behaviour for this call comes from that factory; this class only supplies the class and method
 * match.
 */
package java.com.chronon.apm.instrument.ip.points.spray;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.instrument.ip.points.async.FutureRunTracerFactory;

public class SprayDispatchRequestIP extends InstrumentationPoint implements INoThreadLocalTxnIP {

    public SprayDispatchRequestIP() {
        super(new ExactClassPoint("spray.can.server.OpenRequestComponent$DefaultOpenRequest"),
                new MethodPoint("dispatchInitialRequestPartToHandler", "(Lakka/actor/ActorRef;)V"),
                new FutureRunTracerFactory());
    }
}
