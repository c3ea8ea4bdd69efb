package java.com.chronon.apm.instrument.ip.points;

/**
 * Interface to identify instrumentation points that must get the current transaction segment
 * from the arguments passed to them
 */
public interface INoThreadLocalTxnIP {
}
