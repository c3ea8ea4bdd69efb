package java.com.chronon.apm.instrument.tracers;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.instrument.methods.ServletConfigMethods;
import java.com.chronon.apm.instrument.methods.ServletMethods;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnNamePriority;

/**
 * Calls in Servlet objects.
 */
public class ServletMethodTracerFactory extends MethodTracerFactory {

    /**
     * Both naming steps catch their own exceptions, so the tracer is created even when reflection
     * fails.
     */
    @Override
    public MethodTracer newTracer(Transaction txn, String classMethodSig, Object servletObj, Object[] argsOrNull) {

        // set transaction name
        setTxnName(txn, servletObj);

        // set application name
        setAppName(txn, servletObj);
        
        return super.newTracer(txn, classMethodSig, servletObj, argsOrNull);
    }

    /**
     * The servlet priority is used for both the check and the set, so the servlet name is applied
     * only where canSetName allows that priority.
     */
    private static void setTxnName(Transaction txn, Object servletObj) {
        // if transaction name can still be set at servlet priority
        if (txn.canSetName(TxnNamePriority.SERVLET)) {
            try {
                Object servletConfig = ServletMethods.getServletConfig(servletObj);
                if (servletConfig != null) {
                    String servletName = ServletConfigMethods.getServletName(servletConfig);
                    // A null or empty servlet name leaves the current transaction name unchanged.
                    if (servletName != null && !servletName.isEmpty()) {
                        txn.setName(servletName, TxnNamePriority.SERVLET);
                    }
                }
            } catch (Exception e) {
                Log.logger.warn("Error setting transaction name ", e);
            }
        }
    }

    public static void setAppName(Transaction txn, Object servletObj) {
        // config enabled and no application name was set
        if (AgentConfig.INSTANCE.isEnableAppAutoName() && txn.getAppName() == null) {
            try {
                Object servletConfig = ServletMethods.getServletConfig(servletObj);
                if (servletConfig == null) {
                    return;
                }

                // With no config or context, none of the sources are read and the agent default
                // name is not applied either.
                Object servletContext = ServletConfigMethods.getServletContext(servletConfig);
                if (servletContext == null) {
                    return;
                }

                // application name best guess as: init parameter, servlet context name, servlet context path, default agent app name
                // init parameter
                String appName = (String)ReflectionUtils.invokePublic(servletContext, "getInitParameter", "dripstat.APPNAME");
                // The sources are tried in order, and a false return from setAppName moves on to
                // the next one.
                if (txn.setAppName(appName)) {
                    return;
                }
                // servlet context name
                appName = (String)ReflectionUtils.invokePublic(servletContext, "getServletContextName");
                if (txn.setAppName(appName)) {
                    return;
                }
                // servlet context path
                appName = (String)ReflectionUtils.invokePublic(servletContext, "getContextPath");
                if (txn.setAppName(appName)) {
                    return;
                }
                // agent default name
                appName = AgentConfig.INSTANCE.getAppName();
                // The agent default is the last source, and if it fails only a warning is logged.
                if (!txn.setAppName(appName)) {
                    Log.warn("No application name found in context to apply to transaction");
                }
            } catch (Exception e) {
                Log.logger.warn("Error setting transaction application name ", e);
            }
        }
    }

}
