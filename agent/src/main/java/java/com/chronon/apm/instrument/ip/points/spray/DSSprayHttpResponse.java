package java.com.chronon.apm.instrument.ip.points.spray;

/**
 * Marker used for matching spray HttpResponse objects.
 */
public interface DSSprayHttpResponse {
}
