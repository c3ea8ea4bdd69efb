/*
 * Stores the server info string in the shared EnvironmentService when an instrumented method
 * receives a ServletConfig as its first argument. It reflects from the config through
 * getServletContext to getServerInfo. No tracer is ever produced, so the hook exists only for this
 * side effect. The isServerInfoSet check stops later calls from overwriting a value already
 * stored.
 */
package java.com.chronon.apm.instrument.tracers;

import java.com.chronon.apm.EnvironmentService;
import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.instrument.methods.ServletConfigMethods;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

/**
 * Calls in Servlet CONFIG objects.
 */
public class ServletConfigTracerFactory extends MethodTracerFactory {

    @Nullable
    @Override
    public MethodTracer newTracer(Transaction txn, String classMethodSig, Object invokedObjectOrNull, Object[] argsOrNull) {

        // set server info to EnvironmentService
        serverConfig(argsOrNull[0]);

        // Always null, so no method tracer is added for this call.
        return null;
    }

    /**
     * Get server Information from ServletConfig and update to EnvironmentService
     */
    private static void serverConfig(Object servletConfig){

        EnvironmentService environmentService = ServiceManager.INSTANCE.getEnvironmentService();

        // Skips a null config, and skips all work once server info is already set.
        if(servletConfig!=null &&  !environmentService.isServerInfoSet()){
            try {
                // get servletContext
                Object servletContext = ServletConfigMethods.getServletContext(servletConfig);

                // get serverInfo
                String serverInfo = getServerInfoFromServletContext(servletContext);

                // Receives null when the servlet context was null.
                environmentService.setServerInfo(serverInfo);

            } catch (Exception e) {
                // Reflection failures are printed to standard error and swallowed, so they never
                // reach the instrumented method.
                e.printStackTrace();
            }
        }
    }

    /**
     * Get server info from servlet context
     */
    private static String getServerInfoFromServletContext(Object servletContext) throws Exception {

        if(servletContext != null){
            // invoke
            return (String) ReflectionUtils
                    .invoke(servletContext, servletContext.getClass(), "getServerInfo");
        }

        return null;
    }


}
