package java.com.chronon.apm.instrument.ip.points.appservers;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

public abstract class PortTracerFactory extends MethodTracerFactory {
    /**
     * Volatile so a successful set on one thread stops the lookup on others; two threads may still
     * both set it once.
     */
    private volatile boolean portWasSet = false;

    @Override
    public @Nullable MethodTracer newTracer(Transaction transaction, String classMethodSig,
                                            Object thisObj, Object[] methodArgs) {
        // port will only be set once
        if (!portWasSet) {
            try {
                int port = fetchPort(thisObj, methodArgs);
                ServiceManager.INSTANCE.getEnvironmentService().setAppServerPort(port);
                portWasSet = true;
            } catch (Exception e) {
                Log.warn("Error getting port", e);
            }
        }
        // This factory never traces anything; it only records the port.
        return null;
    }

    /**
     * sub-classes must implement this. If the port can't be found, 0 should be returned. An exception leaves 'portWasSet' false.
     * This will ensure we keep trying each time the instrumentation point is hit
     *
     * @param thisObj thisObj from the original instrumentation point invocation
     * @param methodArgs the method args from the original instrumentation point invocation
     * @return the port number. 0 if port number could not be found
     * @throws Exception
     */
    protected abstract int fetchPort(Object thisObj, Object[] methodArgs) throws Exception;
}
