/*
 * Hooks the no-argument boolean exec method on each class in
 * InterfaceAdapterTransformer.Java_CompletableFuture_Classes, using FutureRunTracerFactory so that
 * the run is traced under the transaction carried by the future.
 */
package java.com.chronon.apm.instrument.ip.points.async;

import java.com.chronon.apm.instrument.adapters.InterfaceAdapterTransformer;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.OrClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;

public class CFAsynSupplyExecIP extends InstrumentationPoint implements INoThreadLocalTxnIP {

	public CFAsynSupplyExecIP() {
		super(OrClassPoint.forExactClassPoints(InterfaceAdapterTransformer.Java_CompletableFuture_Classes),
			  new MethodPoint("exec", "()Z"),
			  new FutureRunTracerFactory());
	}
}
