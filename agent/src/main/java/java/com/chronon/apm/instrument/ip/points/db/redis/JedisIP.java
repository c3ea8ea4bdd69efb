/*
 * Times calls to the command methods of redis.clients.jedis.Jedis. Each listed method name is one
 * MethodPoint, and OrMethodPoint joins them into the single method matcher this point passes to
 * its superclass. Each tracer request is handed to SpringRedisIP.RedisFactory, the same factory
 * JedisProtocolIP and SpringRedisIP use, whose onNewTracer creates a RedisTracer under the metric
 * Redis/Other. If JedisConnectionIP then sees sendCommand while such a RedisTracer is the
 * transaction's current tracer, it renames that tracer to Redis/ plus the command and returns no
 * tracer of its own, so the Jedis-level call carries the command name.
 */
package java.com.chronon.apm.instrument.ip.points.db.redis;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;

/**
 * Holds no state of its own: the superclass receives the class name, the combined method matcher
 * and the factory, and all per-call behaviour lives in SpringRedisIP.RedisFactory and the
 * RedisTracer instances it creates. Adding a Redis command needs only another MethodPoint in the
 * list below and no tracer code, because no metric name is built from the Jedis method name; it
 * starts as Redis/Other and may change only through the sendCommand rename in JedisConnectionIP,
 * which reads the command argument rather than the method called.
 */
public class JedisIP extends ExactClassInstrumentationPoint {

    /**
     * The blank lines in the list only group the entries for reading: keys and expiry, strings and
     * counters, hashes, lists, sets, sorted sets, then watch, sort and blocking pops, sorted-set
     * range, remove and lexicographic calls, bit, config, scripting and pubsub calls, slowlog,
     * object and sentinel calls, millisecond expiry, scan variants, cluster administration and
     * pubsub introspection. Keep any new entry inside the OrMethodPoint call, since only the
     * matcher passed there reaches the superclass.
     */
    public JedisIP() {
        // Each MethodPoint here gives only a method name and no descriptor, unlike the
        // descriptor-pinned points in JedisProtocolIP and SpringRedisIP. RedisFactory's
        // checkTracerInstance reports true when the transaction's current tracer is already a
        // RedisTracer, and its onNewTracer gives every new tracer the same name, Redis/Other, so
        // calls to different Jedis methods are not told apart by this point alone. For example, a
        // get call that reaches Connection.sendCommand with a first argument whose toString is GET
        // ends up recorded as Redis/GET; a call that never reaches sendCommand stays Redis/Other.
        super("redis.clients.jedis.Jedis",
                new OrMethodPoint(
                        new MethodPoint("set"),
                        new MethodPoint("get"),
                        new MethodPoint("exists"),
                        new MethodPoint("del"),
                        new MethodPoint("type"),
                        new MethodPoint("keys"),
                        new MethodPoint("randomKey"),
                        new MethodPoint("rename"),
                        new MethodPoint("renamenx"),
                        new MethodPoint("expire"),
                        new MethodPoint("expireAt"),
                        new MethodPoint("ttl"),
                        new MethodPoint("move"),

                        new MethodPoint("getSet"),
                        new MethodPoint("mget"),
                        new MethodPoint("setnx"),
                        new MethodPoint("setex"),
                        new MethodPoint("mset"),
                        new MethodPoint("msetnx"),
                        new MethodPoint("decrBy"),
                        new MethodPoint("decr"),
                        new MethodPoint("incrBy"),
                        new MethodPoint("incrByFloat"),
                        new MethodPoint("incr"),
                        new MethodPoint("append"),
                        new MethodPoint("substr"),

                        new MethodPoint("hset"),
                        new MethodPoint("hget"),
                        new MethodPoint("hsetnx"),
                        new MethodPoint("hmset"),
                        new MethodPoint("hmget"),
                        new MethodPoint("hincrBy"),
                        new MethodPoint("hincrByFloat"),
                        new MethodPoint("hexists"),
                        new MethodPoint("hdel"),
                        new MethodPoint("hlen"),
                        new MethodPoint("hkeys"),
                        new MethodPoint("hvals"),
                        new MethodPoint("hgetAll"),

                        new MethodPoint("rpush"),
                        new MethodPoint("lpush"),
                        new MethodPoint("llen"),
                        new MethodPoint("lrange"),
                        new MethodPoint("ltrim"),
                        new MethodPoint("lindex"),
                        new MethodPoint("lset"),
                        new MethodPoint("lrem"),
                        new MethodPoint("lpop"),
                        new MethodPoint("rpop"),
                        new MethodPoint("rpoplpush"),

                        new MethodPoint("sadd"),
                        new MethodPoint("smembers"),
                        new MethodPoint("srem"),
                        new MethodPoint("spop"),
                        new MethodPoint("smove"),
                        new MethodPoint("scard"),
                        new MethodPoint("sismember"),
                        new MethodPoint("sinter"),
                        new MethodPoint("sinterstore"),
                        new MethodPoint("sunion"),
                        new MethodPoint("sunionstore"),
                        new MethodPoint("sdiff"),
                        new MethodPoint("sdiffstore"),
                        new MethodPoint("srandmember"),

                        new MethodPoint("zadd"),
                        new MethodPoint("zrange"),
                        new MethodPoint("zrem"),
                        new MethodPoint("zincrby"),
                        new MethodPoint("zrank"),
                        new MethodPoint("zrevrank"),
                        new MethodPoint("zrevrange"),
                        new MethodPoint("zrangeWithScores"),
                        new MethodPoint("zrevrangeWithScores"),
                        new MethodPoint("zcard"),
                        new MethodPoint("zscore"),

                        new MethodPoint("watch"),
                        new MethodPoint("sort"),
                        new MethodPoint("blpop"),
                        new MethodPoint("brpop"),

                        new MethodPoint("sort"),
                        new MethodPoint("zcount"),

                        new MethodPoint("zrangeByScore"),
                        new MethodPoint("zrangeByScoreWithScores"),
                        new MethodPoint("zrevrangeByScore"),
                        new MethodPoint("zrevrangeByScoreWithScores"),

                        new MethodPoint("zremrangeByRank"),
                        new MethodPoint("zremrangeByScore"),

                        new MethodPoint("zunionstore"),
                        new MethodPoint("zinterstore"),

                        new MethodPoint("zlexcount"),
                        new MethodPoint("zrangeByLex"),
                        new MethodPoint("zrevrangeByLex"),
                        new MethodPoint("zremrangeByLex"),

                        new MethodPoint("strlen"),
                        new MethodPoint("lpushx"),
                        new MethodPoint("persist"),
                        new MethodPoint("rpushx"),
                        new MethodPoint("echo"),
                        new MethodPoint("linsert"),

                        new MethodPoint("brpoplpush"),
                        new MethodPoint("setbit"),
                        new MethodPoint("getbit"),
                        new MethodPoint("setrange"),
                        new MethodPoint("getrange"),

                        new MethodPoint("bitpos"),
                        new MethodPoint("configGet"),
                        new MethodPoint("configSet"),

                        new MethodPoint("eval"),
                        new MethodPoint("subscribe"),
                        new MethodPoint("publish"),
                        new MethodPoint("psubscribe"),
                        new MethodPoint("evalsha"),
                        new MethodPoint("scriptExists"),
                        new MethodPoint("scriptLoad"),

                        new MethodPoint("slowlogGet"),
                        new MethodPoint("objectRefCount"),
                        new MethodPoint("objectEncoding"),
                        new MethodPoint("objectIdleTime"),
                        new MethodPoint("bitcount"),
                        new MethodPoint("bitop"),
                        new MethodPoint("sentinelMasters"),
                        new MethodPoint("sentinelGetMasterAddrByName"),
                        new MethodPoint("sentinelReset"),
                        new MethodPoint("sentinelSlaves"),
                        new MethodPoint("sentinelFailover"),
                        new MethodPoint("sentinelMonitor"),
                        new MethodPoint("sentinelRemove"),
                        new MethodPoint("sentinelSet"),

                        new MethodPoint("pexpire"),
                        new MethodPoint("pexpireAt"),
                        new MethodPoint("pttl"),

                        new MethodPoint("psetex"),
                        new MethodPoint("scan"),
                        new MethodPoint("hscan"),
                        new MethodPoint("sscan"),
                        new MethodPoint("zscan"),

                        new MethodPoint("clusterNodes"),
                        new MethodPoint("clusterMeet"),
                        new MethodPoint("clusterReset"),
                        new MethodPoint("clusterAddSlots"),
                        new MethodPoint("clusterDelSlots"),
                        new MethodPoint("clusterInfo"),
                        new MethodPoint("clusterGetKeysInSlot"),
                        new MethodPoint("clusterSetSlotNode"),
                        new MethodPoint("clusterSetSlotMigrating"),
                        new MethodPoint("clusterSetSlotImporting"),
                        new MethodPoint("clusterSetSlotStable"),
                        new MethodPoint("clusterForget"),
                        new MethodPoint("clusterFlushSlots"),
                        new MethodPoint("clusterKeySlot"),
                        new MethodPoint("clusterCountKeysInSlot"),
                        new MethodPoint("clusterSaveConfig"),
                        new MethodPoint("clusterReplicate"),
                        new MethodPoint("clusterSlaves"),
                        new MethodPoint("clusterFailover"),
                        new MethodPoint("clusterSlots"),
                        new MethodPoint("asking"),

                        new MethodPoint("pubsubChannels"),
                        new MethodPoint("pubsubNumPat"),
                        new MethodPoint("pubsubNumSub")
                ),
                new SpringRedisIP.RedisFactory()
        );
    }
}
