/*
 * Handles classes that carry the annotation matched by ServletAnnotationIP's class point. One name
 * is chosen for the whole class. Each instrumentable method named service or one of the doXxx
 * handlers gets a DelegatingIP with that name, at servlet-annotation priority.
 */
package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.instrument.ip.points.servlet.ServletAnnotationIP;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableSet;
import java.com.chronon.apm.txn.TxnNamePriority;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Names the transactions of a servlet annotated with WebServlet after its first url pattern, or its
 * name, or else its class.
 */
public class ServletMatcher extends AnnotationMatcher {
    private static final Set<String> SERVICE_METHODS = ImmutableSet.of("service", "doGet", "doPost", "doPut",
            "doDelete", "doHead", "doOptions", "doTrace");

    @Override
    protected List<DelegatingIP> match(Annotated cls, List<Annotated> methods) {
        List<DelegatingIP> points = new ArrayList<>();
        Map<String, Object> webServlet = annotation(cls, ServletAnnotationIP.INSTANCE.classPoint);
        if (webServlet != null) {
            // Tried in order: the first urlPatterns entry, then the first value entry, then name.
            // For example, urlPatterns {"/orders", "/o"} gives "/orders".
            String url = firstString(webServlet, "urlPatterns", "value", "name");
            if (url == null) {
                // No slash is added here: com/acme/OrderServlet gives "OrderServlet".
                url = simpleName(cls);
            }
            for (Annotated method : methods) {
                // The match is by name alone, so every overload with one of these names gets a
                // point.
                if (SERVICE_METHODS.contains(method.name) && canInstrument(method)) {
                    points.add(point(cls, method, ServletAnnotationIP.INSTANCE, url, TxnNamePriority.SERVLET_ANNOTATION));
                }
            }
        }
        return points;
    }
}
