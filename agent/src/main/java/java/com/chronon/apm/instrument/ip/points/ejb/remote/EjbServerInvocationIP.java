/*
 * Names otherwise unnamed transactions after the EJB bean reached through an interceptor's
 * InvocationContext.proceed call. The factory reads the context reflectively and derives the bean
 * name from the target's toString text. It sets that name with framework priority before creating
 * the tracer.
 */
package java.com.chronon.apm.instrument.ip.points.ejb.remote;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnNamePriority;

import javax.annotation.Nullable;

public class EjbServerInvocationIP extends InstrumentationPoint {

	public EjbServerInvocationIP() {
		super(new InterfacePoint("javax.interceptor.InvocationContext"), 
				new MethodPoint("proceed", "()Ljava/lang/Object;"), 
				new Factory());
	}
	
	static class Factory extends MethodTracerFactory {
		
		@Override
		@Nullable
		public MethodTracer newTracer(Transaction transaction, String methodSignature, Object thisObj, Object[] methodArgs) {
			final String name = transaction.getName();
			
			// A transaction that already has a name gets no tracer here.
			if (name == null) {
				try {
					final Object targetMethod = ReflectionUtils.invokeNonPublic(thisObj, "getMethod");
					// No target method means no tracer and no renaming.
					if (targetMethod == null) {
						return null;
					}
					
					final Object target = ReflectionUtils.invokeNonPublic(thisObj, "getTarget");
					if (target != null) {
						final String targetName = target.toString();
						if (targetName.contains("@")) {
							final int atIndex = targetName.indexOf("@");
							// An @ at position zero leaves no class name, so the name stays unset,
							// yet a tracer is still made.
							if (atIndex > 0) {
								final String beanName = targetName.substring(0, atIndex);
								final String txnName = "/EJB/" + InstrumentationHelper.classNameWithoutPackage(beanName);
								// "com.x.OrderBean@1a2b" names the transaction "/EJB/OrderBean",
								// with the framework priority.
								transaction.setName(txnName, TxnNamePriority.FRAMEWORK);
							}
						}
					}
					
					return super.newTracer(transaction, methodSignature, thisObj, methodArgs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}
}
