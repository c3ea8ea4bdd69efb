/*
 * Targets the service method of CoyoteAdapter under two package names, accepting either a Coyote
 * or a Grizzly request/response signature, and attaches RequestDispatcherTracerFactory; the class
 * also implements IErrorGeneratingIP.
 */
package java.com.chronon.apm.instrument.ip.points.appservers.tomcat;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.clspoints.OrClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.IErrorGeneratingIP;
import java.com.chronon.apm.instrument.tracers.RequestDispatcherTracerFactory;

public class TomcatDispatcherPointcut extends InstrumentationPoint implements IErrorGeneratingIP {

	public TomcatDispatcherPointcut() {
		// Both adapter class names sit in one OrClassPoint, and both descriptors in one
		// MethodPoint, so a single point is registered for these server variants.
		super(new OrClassPoint(new ExactClassPoint("org.apache.coyote.tomcat5.CoyoteAdapter"),
							   new ExactClassPoint("org.apache.catalina.connector.CoyoteAdapter")),
			  new MethodPoint("service", new String[] {"(Lorg/apache/coyote/Request;Lorg/apache/coyote/Response;)V",
							  "(Lcom/sun/grizzly/tcp/Request;Lcom/sun/grizzly/tcp/Response;)V"}),
			  new RequestDispatcherTracerFactory());
	}
}
