/*
 * Fetches a servlet's config by reflectively calling the public no-argument getServletConfig on
 * the servlet's runtime class; errors propagate.
 */
package java.com.chronon.apm.instrument.methods;

import java.com.chronon.apm.instrument.utils.ReflectionUtils;

/**
 * Reflective calls on a Servlet object.
 */
public class ServletMethods {
    public static Object getServletConfig(Object servlet) throws Exception {
        return ReflectionUtils.invoke(servlet, servlet.getClass(), "getServletConfig");
    }
}
