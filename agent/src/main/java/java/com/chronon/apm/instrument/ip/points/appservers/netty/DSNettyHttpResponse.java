/*
 * Response type the encoder requires before it ends a transaction.
 */
package java.com.chronon.apm.instrument.ip.points.appservers.netty;

public interface DSNettyHttpResponse {}
