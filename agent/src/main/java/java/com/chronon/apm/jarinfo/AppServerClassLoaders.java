/*
 * Maps the class name of a class loader to the application server that uses it, for loaders that
 * are not URL class loaders. getNonUrlType does the lookup and returns null for a name it does not
 * know.
 */
package java.com.chronon.apm.jarinfo;

import java.com.chronon.apm.libs.com.google.common.collect.ImmutableSet;
import java.util.Set;

import javax.annotation.CheckForNull;

/**
 * The class loaders of application servers that are not URL class loaders, by class name.
 */
public enum AppServerClassLoaders {
    JBOSS_6("org.jboss.classloader.spi.base.BaseClassLoader"),
    JBOSS_7("org.jboss.modules.ModuleClassLoader"),
    /**
     * WebLogic uses two loader classes, so a constant can list several names.
     */
    WEBLOGIC("weblogic.utils.classloaders.GenericClassLoader", "weblogic.utils.classloaders.ChangeAwareClassLoader"),
    WEBSHPERE_8("com.ibm.ws.classloader.CompoundClassLoader");

    private final Set<String> loaderClassNames;

    AppServerClassLoaders(String... loaderClassNames) {
        this.loaderClassNames = ImmutableSet.copyOf(loaderClassNames);
    }

    @CheckForNull
    public static AppServerClassLoaders getNonUrlType(String loaderClassName) {
        // A linear scan with exact, case-sensitive matching on names, so a subclass of a listed
        // loader is not recognised.
        for (AppServerClassLoaders type : values()) {
            if (type.loaderClassNames.contains(loaderClassName)) {
                return type;
            }
        }
        return null;
    }
}
