/*
 * Invokes a ServletConfig's getServletContext and getServletName by reflection, treating the
 * config as a plain Object. Each lookup uses the public no-argument method on its runtime class.
 */
package java.com.chronon.apm.instrument.methods;

import java.com.chronon.apm.instrument.utils.ReflectionUtils;

/**
 * Reflective calls on a ServletConfig object.
 */
public class ServletConfigMethods {

    public static Object getServletContext(Object servletConfig) throws Exception{
        return ReflectionUtils.invoke(servletConfig,servletConfig.getClass(), "getServletContext");
    }

    public static String getServletName(Object servletConfig) throws Exception{
        // The cast throws ClassCastException if the method returns a non-String; reflection
        // failures propagate as Exception.
        return (String) ReflectionUtils.invoke(servletConfig, servletConfig.getClass(), "getServletName");
    }
}
