/*
 * Turns an Atmosphere managed-service class into one DelegatingIP for each handler method. The
 * class must carry the annotation that AtmosphereMsgIP's class point matches. Its path element, or
 * otherwise "/" plus the simple class name, becomes the name of every point, at framework
 * priority.
 */
package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.instrument.ip.points.atmosphere.AtmosphereMsgIP;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableSet;
import java.com.chronon.apm.txn.TxnNamePriority;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Names the transactions of the message and request handlers of an Atmosphere managed service after
 * the service's path.
 */
public class AtmosphereMatcher extends AnnotationMatcher {
    private static final Set<String> HANDLERS = ImmutableSet.of("Lorg/atmosphere/config/service/Message;",
            "Lorg/atmosphere/config/service/Get;", "Lorg/atmosphere/config/service/Post;",
            "Lorg/atmosphere/config/service/Put;", "Lorg/atmosphere/config/service/Delete;");

    @Override
    protected List<DelegatingIP> match(Annotated cls, List<Annotated> methods) {
        Map<String, Object> service = annotation(cls, AtmosphereMsgIP.INSTANCE.classPoint);
        if (service == null) {
            return Collections.emptyList();
        }
        String path = firstString(service, "path");
        if (path == null) {
            // Example: a class com/acme/ChatService with no path element gives "/ChatService".
            path = '/' + simpleName(cls);
        }
        List<DelegatingIP> points = new ArrayList<>();
        for (Annotated method : methods) {
            // A method qualifies when any of its annotation descriptors is in HANDLERS, so a
            // method that carries both Get and Post still produces one point.
            if (!Collections.disjoint(HANDLERS, method.annotations.keySet()) && canInstrument(method)) {
                points.add(point(cls, method, AtmosphereMsgIP.INSTANCE, path, TxnNamePriority.FRAMEWORK));
            }
        }
        return points;
    }
}
