/*
 * Builds DelegatingIPs for JAX-RS resource methods, which are methods carrying Path or an
 * HTTP-method annotation in a class carrying the annotation that JaxRSIP's class point matches.
 * The constructor flag chooses the name: either the joined class and method Path values, or
 * "/Class/method". Points use framework priority. For an interface, the points target implementing
 * classes through an InterfacePoint and go to the retransform service, and the caller receives an
 * empty list.
 */
package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.instrument.ip.clspoints.ClassPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.instrument.ip.points.jaxrs.JaxRSIP;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableSet;
import java.com.chronon.apm.txn.TxnNamePriority;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Names the transactions of the resource methods of a class annotated with Path: "/Class/method",
 * or the joined class and method paths when urls are used for names. Resources declared on an
 * interface are handed to the retransform service, which instruments the implementing classes.
 */
public class JaxRSMatcher extends AnnotationMatcher {
    private static final String PATH = "Ljavax/ws/rs/Path;";
    private static final Set<String> HTTP_METHODS = ImmutableSet.of("Ljavax/ws/rs/GET;", "Ljavax/ws/rs/POST;",
            "Ljavax/ws/rs/PUT;", "Ljavax/ws/rs/DELETE;", "Ljavax/ws/rs/HEAD;", "Ljavax/ws/rs/OPTIONS;");

    /**
     * Set once at construction; when true, names come from Path values instead of from class and
     * method names.
     */
    private final boolean useUrlsForJaxRSTxns;

    public JaxRSMatcher(boolean useUrlsForJaxRSTxns) {
        this.useUrlsForJaxRSTxns = useUrlsForJaxRSTxns;
    }

    @Override
    protected List<DelegatingIP> match(Annotated cls, List<Annotated> methods) {
        Map<String, Object> classPath = annotation(cls, JaxRSIP.INSTANCE.classPoint);
        if (classPath == null) {
            return Collections.emptyList();
        }
        boolean isInterface = InstrumentationHelper.isInterface(cls.access);
        // Interface methods are abstract and would fail canInstrument, so interfaces skip that
        // check below and get an InterfacePoint that targets implementing classes.
        ClassPoint classPoint = isInterface ? new InterfacePoint(cls.name) : new ExactClassPoint(cls.name);
        List<DelegatingIP> points = new ArrayList<>();
        for (Annotated method : methods) {
            if (isResourceMethod(method) && (isInterface || canInstrument(method))) {
                String name;
                if (useUrlsForJaxRSTxns) {
                    // Example: class Path "/orders" and a method that has only GET give "/orders".
                    // The get call returns null for that method, and firstString passes the null
                    // through.
                    name = joinPaths(firstString(classPath, "value"), firstString(method.annotations.get(PATH), "value"));
                } else {
                    // Example: the method list in com/acme/OrderResource gives
                    // "/OrderResource/list".
                    name = '/' + simpleName(cls) + '/' + method.name;
                }
                points.add(point(classPoint, method, JaxRSIP.INSTANCE, name, TxnNamePriority.FRAMEWORK));
            }
        }
        if (isInterface && !points.isEmpty()) {
            // Interface points are applied by retransformation rather than returned, because they
            // target classes other than the one being read. An interface with no resource methods
            // falls through and returns its empty list.
            ServiceManager.INSTANCE.getRetransformService().retransformWith(points);
            return Collections.emptyList();
        }
        return points;
    }

    private static boolean isResourceMethod(Annotated method) {
        // A Path annotation alone qualifies a method, so a sub-resource locator without an HTTP
        // verb is named too.
        if (method.annotations.containsKey(PATH)) {
            return true;
        }
        for (String desc : method.annotations.keySet()) {
            if (HTTP_METHODS.contains(desc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example "items/" and "/{id}" give "/items/{id}".
     */
    static String joinPaths(String classPath, String methodPath) {
        StringBuilder url = new StringBuilder();
        for (String path : new String[]{classPath, methodPath}) {
            if (path != null) {
                // Splitting on "/" and skipping empty parts removes leading, trailing and repeated
                // slashes: "a//b/" becomes "/a/b".
                for (String part : path.split("/")) {
                    if (!part.isEmpty()) {
                        url.append('/').append(part);
                    }
                }
            }
        }
        // When both paths are null or contain only slashes, the result is "/".
        return url.length() == 0 ? "/" : url.toString();
    }
}
