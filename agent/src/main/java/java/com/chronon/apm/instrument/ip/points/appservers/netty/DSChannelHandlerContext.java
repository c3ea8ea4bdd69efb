/*
 * Marker type the dispatcher requires before it reflects getChannel.
 */
package java.com.chronon.apm.instrument.ip.points.appservers.netty;

public interface DSChannelHandlerContext {}
