/*
 * Base factory for the Spring instrumentation points. It builds transaction names of the form
 * "/Class/method", cuts CGLIB proxy suffixes from class names, and sets each name with FRAMEWORK
 * priority.
 */
package java.com.chronon.apm.instrument.ip.points.spring;

import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnNamePriority;

public abstract class SpringMethodTracerFactory extends MethodTracerFactory {

    // strips the CGLIB proxy suffix from a class name
    private static String springClassName(String clsName) {
        // The Spring-specific marker is searched first and the plain CGLIB one only if it is
        // absent. For example, "FooController$$EnhancerBySpringCGLIB$$abc" becomes
        // "FooController".
        int indexOf = clsName.indexOf("$$EnhancerBySpringCGLIB");
        if (indexOf == -1) {
            indexOf = clsName.indexOf("$$EnhancerByCGLIB");
        }
        // The test is greater than zero, so a name that starts with the marker is kept whole.
        if (indexOf > 0) {
            clsName = clsName.substring(0, indexOf);
        }
        return clsName;
    }

    protected static void txnName(Transaction transaction, Class<?> controllerCls, String methodName) {
        String clsName = springClassName(controllerCls.getSimpleName());
        String trname = '/' + clsName + '/' + methodName;
        transaction.setName(trname, TxnNamePriority.FRAMEWORK);
    }

    protected static void txnName(Transaction transaction, String clsName, String methodName, String suffix) {
        clsName = springClassName(clsName);
        // The package is removed after the proxy suffix is stripped. For example, "a.b.Foo" with
        // method bar and suffix " (PUSH)" gives "/Foo/bar (PUSH)".
        clsName = InstrumentationHelper.classNameWithoutPackage(clsName);
        String trname = '/' + clsName + '/' + methodName;
        if (suffix != null) {
            trname = trname + suffix;
        }
        transaction.setName(trname, TxnNamePriority.FRAMEWORK);
    }
}
