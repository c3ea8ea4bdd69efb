package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.instrument.ip.points.dscustom.DSTxnIP;
import java.com.chronon.apm.txn.TxnNamePriority;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Makes each method of a class carrying the custom transaction annotation a transaction of its own,
 * named "/Class/method", or by the name that the annotation gives on the method or else on the
 * class; such a user-provided name takes the user priority.
 */
public class DSTxnMatcher extends AnnotationMatcher {

    @Override
    protected List<DelegatingIP> match(Annotated cls, List<Annotated> methods) {
        List<DelegatingIP> points = new ArrayList<>();
        Map<String, Object> txnContainer = annotation(cls, DSTxnIP.INSTANCE.classPoint);
        if (txnContainer != null) {
            for (Annotated method : methods) {
                if (canInstrument(method)) {
                    String userName = userName(method, txnContainer, DSTxnIP.INSTANCE.classPoint);
                    // Example: class "com/x/Jobs" and method "run", with no name given, give
                    // "/Jobs/run".
                    String name = userName == null ? '/' + simpleName(cls) + '/' + method.name : userName;
                    DelegatingIP point = point(cls, method, DSTxnIP.INSTANCE, name, TxnNamePriority.FRAMEWORK);
                    // Only names taken from an annotation are flagged; the generated default is
                    // not.
                    point.setUserProvidedName(userName != null);
                    points.add(point);
                }
            }
        }
        return points;
    }
}
