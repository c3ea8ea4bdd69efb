/*
 * Only classes that carry the annotation matched by RestXIP's class point are considered. Each
 * method annotation that is a verb in ROUTES and has a non-empty string value produces a
 * DelegatingIP, named by that path at framework priority.
 */
package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.instrument.ip.points.restx.RestXIP;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableSet;
import java.com.chronon.apm.txn.TxnNamePriority;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Names the transactions of the routes of a RESTX resource after the path of their verb annotation.
 */
public class RestXMatcher extends AnnotationMatcher {
    private static final Set<String> ROUTES = ImmutableSet.of("Lrestx/annotations/GET;", "Lrestx/annotations/POST;",
            "Lrestx/annotations/PUT;", "Lrestx/annotations/DELETE;", "Lrestx/annotations/HEAD;");

    @Override
    protected List<DelegatingIP> match(Annotated cls, List<Annotated> methods) {
        List<DelegatingIP> points = new ArrayList<>();
        if (annotation(cls, RestXIP.INSTANCE.classPoint) != null) {
            for (Annotated method : methods) {
                // Each annotation is checked separately, so a method with both GET and POST gets
                // one point per verb, and each point can have a different path.
                for (Map.Entry<String, Map<String, Object>> route : method.annotations.entrySet()) {
                    String path = firstString(route.getValue(), "value");
                    // A verb annotation that has no value string produces no point.
                    if (ROUTES.contains(route.getKey()) && path != null && canInstrument(method)) {
                        points.add(point(cls, method, RestXIP.INSTANCE, path, TxnNamePriority.FRAMEWORK));
                    }
                }
            }
        }
        return points;
    }
}
