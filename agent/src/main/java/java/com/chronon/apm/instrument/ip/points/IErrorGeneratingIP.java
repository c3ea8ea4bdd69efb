package java.com.chronon.apm.instrument.ip.points;

/**
 * Interface to identify instrumentation points that could produce errors.
 *
 */
public interface IErrorGeneratingIP {
}
