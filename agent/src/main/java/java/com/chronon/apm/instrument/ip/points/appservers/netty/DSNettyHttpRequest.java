/*
 * Request type the dispatcher requires; its getUri filters favicon requests.
 */
package java.com.chronon.apm.instrument.ip.points.appservers.netty;

public interface DSNettyHttpRequest {
    String getUri();
}
