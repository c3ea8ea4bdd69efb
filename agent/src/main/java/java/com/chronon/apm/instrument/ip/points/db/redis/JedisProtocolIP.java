/*
 * Times the static Jedis Protocol.sendCommand and Protocol.read methods, each pinned by an exact
 * descriptor, through the shared RedisFactory, so writes to and reads from the Redis streams get
 * RedisTracer instances named Redis/Other.
 */
package java.com.chronon.apm.instrument.ip.points.db.redis;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;

public class JedisProtocolIP extends InstrumentationPoint {

    /**
     * Both descriptors must match the Jedis build exactly, including the redis/clients/util stream
     * types; a method with any other signature is not matched.
     */
    public JedisProtocolIP() {
        // The trailing true marks each Protocol method as static.
        super(new ExactClassPoint("redis.clients.jedis.Protocol"),
                new OrMethodPoint(
                        new MethodPoint("sendCommand",
                                "(Lredis/clients/util/RedisOutputStream;Lredis/clients/jedis/Protocol$Command;[[B)V",
                                true),
                        new MethodPoint("read",
                                "(Lredis/clients/util/RedisInputStream;)Ljava/lang/Object;",
                                true)
                ),
                new SpringRedisIP.RedisFactory()
        );
    }
}
