/*
 * Hooks run() on FutureTask and Scala's CallbackRunnable so the transaction stored at construction
 * is bound to the executing thread and the run is traced under it.
 */
package java.com.chronon.apm.instrument.ip.points.async;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.OrClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;

public class FutureTaskRunIP extends InstrumentationPoint implements INoThreadLocalTxnIP {

	public FutureTaskRunIP() {
		super(OrClassPoint.forExactClassPoints("java.util.concurrent.FutureTask",
											   "scala.concurrent.impl.CallbackRunnable"),
			  new MethodPoint("run", "()V"),
			  new FutureRunTracerFactory());
	}
}
