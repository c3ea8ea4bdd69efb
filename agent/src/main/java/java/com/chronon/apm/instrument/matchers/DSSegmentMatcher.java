package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.instrument.ip.points.dscustom.DSSegmentIP;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Makes each method of a class carrying the custom segment annotation a segment of the current
 * transaction, named "Class/method", or by the name that the annotation gives on the method or else
 * on the class.
 */
public class DSSegmentMatcher extends AnnotationMatcher {

    @Override
    protected List<DelegatingIP> match(Annotated cls, List<Annotated> methods) {
        List<DelegatingIP> points = new ArrayList<>();
        Map<String, Object> segmentContainer = annotation(cls, DSSegmentIP.INSTANCE.classPoint);
        if (segmentContainer != null) {
            for (Annotated method : methods) {
                if (canInstrument(method)) {
                    String name = userName(method, segmentContainer, DSSegmentIP.INSTANCE.classPoint);
                    // There is no url and the priority is 0; the name goes through setSegmentName
                    // below instead.
                    DelegatingIP point = point(cls, method, DSSegmentIP.INSTANCE, null, 0);
                    // Example: class "com/x/Dao" and method "load", with no annotation name, give
                    // "Dao/load".
                    point.setSegmentName(name == null ? simpleName(cls) + '/' + method.name : name);
                    points.add(point);
                }
            }
        }
        return points;
    }
}
