package java.com.chronon.apm.instrument.ip.points.servlet;

/**
 * Marker mixed into the containers' servlet async context classes.
 */
public interface DSAsyncContext {
}
