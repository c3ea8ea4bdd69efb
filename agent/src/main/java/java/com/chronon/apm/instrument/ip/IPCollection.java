/*
 * Builds the fixed, ordered list of built-in instrumentation points for servlet containers,
 * application servers, HTTP and REST clients, SQL and NoSQL stores, async executors, messaging and
 * web frameworks. Each element is an InstrumentationPoint, which exposes its class point, method
 * point and tracer factory as public final fields. Its equals compares only the class and method
 * points, so two entries with different tracer factories count as equal. The list is created once
 * per IPCollection object, when the field initializer runs during construction.
 */
package java.com.chronon.apm.instrument.ip;

import java.com.chronon.apm.instrument.ip.points.akka.ActorCellIP;
import java.com.chronon.apm.instrument.ip.points.appservers.jetty.JettyServerIP;
import java.com.chronon.apm.instrument.ip.points.appservers.netty.NettyDispatcherIP;
import java.com.chronon.apm.instrument.ip.points.appservers.netty.NettyEncodeIP;
import java.com.chronon.apm.instrument.ip.points.appservers.netty.NettyPortIP;
import java.com.chronon.apm.instrument.ip.points.appservers.tomcat.TomcatConnectorIP;
import java.com.chronon.apm.instrument.ip.points.appservers.tomcat.TomcatDispatcherPointcut;
import java.com.chronon.apm.instrument.ip.points.appservers.weblogic.WeblogicDynamicThreadIP;
import java.com.chronon.apm.instrument.ip.points.appservers.wildfly.WildflyHttpListenerIP;
import java.com.chronon.apm.instrument.ip.points.async.CFAsynSupplyExecIP;
import java.com.chronon.apm.instrument.ip.points.async.FutureTaskDoneIP;
import java.com.chronon.apm.instrument.ip.points.async.FutureTaskGetIP;
import java.com.chronon.apm.instrument.ip.points.async.FutureTaskInitIP;
import java.com.chronon.apm.instrument.ip.points.async.FutureTaskRunIP;
import java.com.chronon.apm.instrument.ip.points.async.ScalaPromiseRunnableIP;
import java.com.chronon.apm.instrument.ip.points.atmosphere.AtmosphereMsgIP;
import java.com.chronon.apm.instrument.ip.points.atmosphere.AtmosphereServletIP;
import java.com.chronon.apm.instrument.ip.points.cassandra.CassandraExecuteAsyncIP;
import java.com.chronon.apm.instrument.ip.points.cassandra.CassandraExecuteIP;
import java.com.chronon.apm.instrument.ip.points.cassandra.DataResultSetFutureInitIP;
import java.com.chronon.apm.instrument.ip.points.cassandra.DataResultSetSetIP;
import java.com.chronon.apm.instrument.ip.points.db.gcd.GCDIP;
import java.com.chronon.apm.instrument.ip.points.db.mongo.MongoCollCreateIndexIP;
import java.com.chronon.apm.instrument.ip.points.db.mongo.MongoCollOtherOpsIP;
import java.com.chronon.apm.instrument.ip.points.db.mongo.MongoCollWriteWithCommandIP;
import java.com.chronon.apm.instrument.ip.points.db.mongo.MongoDbCollFindIP;
import java.com.chronon.apm.instrument.ip.points.db.mongo.MongoDbCollInsertIP;
import java.com.chronon.apm.instrument.ip.points.db.mongo.MongoDbCollRemoveIP;
import java.com.chronon.apm.instrument.ip.points.db.mongo.MongoDbCollUpdateIP;
import java.com.chronon.apm.instrument.ip.points.db.mongo.MongoDbIP;
import java.com.chronon.apm.instrument.ip.points.db.mongo.v3compat.MongoOPExecutorIP;
import java.com.chronon.apm.instrument.ip.points.db.neo4j.CypherExecutionIP;
import java.com.chronon.apm.instrument.ip.points.db.redis.JedisConnectionIP;
import java.com.chronon.apm.instrument.ip.points.db.redis.JedisIP;
import java.com.chronon.apm.instrument.ip.points.db.redis.JedisProtocolIP;
import java.com.chronon.apm.instrument.ip.points.db.redis.SpringRedisIP;
import java.com.chronon.apm.instrument.ip.points.db.sql.NewPreparedStatementIP;
import java.com.chronon.apm.instrument.ip.points.db.sql.PreparedStatementIP;
import java.com.chronon.apm.instrument.ip.points.db.sql.SQLStatementIP;
import java.com.chronon.apm.instrument.ip.points.dscustom.DSSegmentIP;
import java.com.chronon.apm.instrument.ip.points.dscustom.DSTxnIP;
import java.com.chronon.apm.instrument.ip.points.ejb.remote.EjbServerInvocationIP;
import java.com.chronon.apm.instrument.ip.points.ejb.remote.JBossRemoteEJBClientIP;
import java.com.chronon.apm.instrument.ip.points.external.AbstractDelegatingHttpsUrlConnectionIP;
import java.com.chronon.apm.instrument.ip.points.external.AsyncRestTemplateIP;
import java.com.chronon.apm.instrument.ip.points.external.HttpCommons4IP;
import java.com.chronon.apm.instrument.ip.points.external.HttpCommons4xIP;
import java.com.chronon.apm.instrument.ip.points.external.HttpCommonsIP;
import java.com.chronon.apm.instrument.ip.points.external.HttpURLConnectionIP;
import java.com.chronon.apm.instrument.ip.points.external.Jersey1xClientIP;
import java.com.chronon.apm.instrument.ip.points.external.Jersey2xClientIP;
import java.com.chronon.apm.instrument.ip.points.external.RestEasyClient;
import java.com.chronon.apm.instrument.ip.points.external.RestyIP;
import java.com.chronon.apm.instrument.ip.points.external.SpringRestTemplateIP;
import java.com.chronon.apm.instrument.ip.points.external.amazon.JetS3tIP;
import java.com.chronon.apm.instrument.ip.points.external.amazon.S3IP;
import java.com.chronon.apm.instrument.ip.points.grails.Grails1xIP;
import java.com.chronon.apm.instrument.ip.points.grails.GrailsIP;
import java.com.chronon.apm.instrument.ip.points.jaxrs.JaxRSIP;
import java.com.chronon.apm.instrument.ip.points.kafka.KafkaSendIP;
import java.com.chronon.apm.instrument.ip.points.play.ApplicationErrorHandlerIP;
import java.com.chronon.apm.instrument.ip.points.play.HttpErrorHandlerIP;
import java.com.chronon.apm.instrument.ip.points.play.RouterCreateInvokerIP;
import java.com.chronon.apm.instrument.ip.points.play.TaggingInvokerIP;
import java.com.chronon.apm.instrument.ip.points.railo.CFEngineIP;
import java.com.chronon.apm.instrument.ip.points.railo.LuceePageContextIP;
import java.com.chronon.apm.instrument.ip.points.railo.PageContextIP;
import java.com.chronon.apm.instrument.ip.points.railo.RestRequestListenerIP;
import java.com.chronon.apm.instrument.ip.points.restlet.RestletIP;
import java.com.chronon.apm.instrument.ip.points.restx.RestXIP;
import java.com.chronon.apm.instrument.ip.points.servlet.HttpServletIP;
import java.com.chronon.apm.instrument.ip.points.servlet.ServletAnnotationIP;
import java.com.chronon.apm.instrument.ip.points.servlet.ServletAsyncIP;
import java.com.chronon.apm.instrument.ip.points.servlet.ServletFilterDoFilterIP;
import java.com.chronon.apm.instrument.ip.points.servlet.ServletFilterIP;
import java.com.chronon.apm.instrument.ip.points.servlet.ServletInitIP;
import java.com.chronon.apm.instrument.ip.points.servlet.ServletServicePoint;
import java.com.chronon.apm.instrument.ip.points.spray.Spray132ExceptionHandlerIP;
import java.com.chronon.apm.instrument.ip.points.spray.SprayCloseRequestIP;
import java.com.chronon.apm.instrument.ip.points.spray.SprayDispatchRequestIP;
import java.com.chronon.apm.instrument.ip.points.spray.SprayExceptionHandlerIP;
import java.com.chronon.apm.instrument.ip.points.spray.SprayHttpBindIP;
import java.com.chronon.apm.instrument.ip.points.spray.SprayOpenRequestInitIP;
import java.com.chronon.apm.instrument.ip.points.spray.SprayServerSettingsIP;
import java.com.chronon.apm.instrument.ip.points.spring.SpringExceptionHandlingIP;
import java.com.chronon.apm.instrument.ip.points.spring.SpringHandlerAdapterIP;
import java.com.chronon.apm.instrument.ip.points.spring.SpringHandlerMethodInvokerIP;
import java.com.chronon.apm.instrument.ip.points.spring.SpringSockJSHandlerIP;
import java.com.chronon.apm.instrument.ip.points.spring.SpringWebsocketHandlerIP;
import java.com.chronon.apm.instrument.ip.points.spring.SpringWebsocketPushIP;
import java.com.chronon.apm.instrument.ip.points.thrift.ThriftIP;
import java.com.chronon.apm.instrument.ip.points.xfire.XfireServiceInvokerIP;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.util.List;

/**
 * Entries created with new are fresh objects for each IPCollection instance. The six taken from an
 * INSTANCE field (JaxRSIP, ServletAnnotationIP, RestXIP, DSTxnIP, DSSegmentIP, AtmosphereMsgIP)
 * are read through their class names, so every IPCollection shares those same objects. GCDIP is
 * the only entry constructed with arguments.
 */
public class IPCollection {

    /**
     * ImmutableList.Builder keeps insertion order, so the order of the add calls is the order of
     * the list. The builder does not remove duplicates, even though InstrumentationPoint defines
     * equals. Guava rejects null elements, so a null entry makes add throw NullPointerException
     * and construction of IPCollection fails. build() returns an unmodifiable list, so add or
     * remove on points throws UnsupportedOperationException even though the field is declared as a
     * plain List.
     */
    public final List<InstrumentationPoint> points = new ImmutableList.Builder<InstrumentationPoint>()
            .add(new ServletInitIP())
            .add(new ServletFilterIP())
            .add(new ServletFilterDoFilterIP())
            .add(new ServletServicePoint())
            .add(new HttpServletIP())
            .add(new TomcatDispatcherPointcut())
            .add(new SpringHandlerAdapterIP())
            .add(JaxRSIP.INSTANCE)
            .add(ServletAnnotationIP.INSTANCE)
            .add(new HttpURLConnectionIP())
            .add(new HttpCommons4xIP())
            .add(new HttpCommons4IP())
            .add(new HttpCommonsIP())
            .add(RestXIP.INSTANCE)
            .add(new SpringHandlerMethodInvokerIP())
            .add(new AbstractDelegatingHttpsUrlConnectionIP())
            .add(new AsyncRestTemplateIP())
            .add(new SpringRestTemplateIP())
            .add(new RestyIP())
            .add(new JetS3tIP())
            .add(new S3IP())
            .add(new MongoDbIP())
            .add(new MongoDbCollFindIP())
            .add(new MongoDbCollInsertIP())
            .add(new MongoDbCollUpdateIP())
            .add(new MongoDbCollRemoveIP())
            .add(new MongoCollCreateIndexIP())
            .add(new MongoCollOtherOpsIP())
            .add(new MongoCollWriteWithCommandIP())
            .add(new MongoOPExecutorIP())
            .add(new SQLStatementIP())
            .add(new NewPreparedStatementIP())
            .add(new PreparedStatementIP())
            .add(new RestletIP())
            .add(DSTxnIP.INSTANCE)
            .add(DSSegmentIP.INSTANCE)
            .add(new SpringExceptionHandlingIP())
            .add(new Jersey1xClientIP())
            .add(new Jersey2xClientIP())
            .add(new RestEasyClient())
            .add(new GrailsIP())
            .add(new Grails1xIP())
            .add(new ThriftIP())
            .add(new CassandraExecuteIP())
            .add(new CassandraExecuteAsyncIP())
            .add(new DataResultSetFutureInitIP())
            .add(new DataResultSetSetIP())
            .add(new KafkaSendIP())
            .add(new JBossRemoteEJBClientIP())
            .add(new TomcatConnectorIP())
            .add(new WildflyHttpListenerIP())
            .add(new JettyServerIP())
            .add(new WeblogicDynamicThreadIP())
            .add(new ServletAsyncIP())
            .add(new EjbServerInvocationIP())
            .add(new FutureTaskInitIP())
            .add(new FutureTaskRunIP())
            .add(new FutureTaskDoneIP())
            .add(new FutureTaskGetIP())
            .add(new JedisConnectionIP())
            .add(new SpringRedisIP())
            .add(new JedisIP())
            .add(new JedisProtocolIP())
            .add(new CypherExecutionIP())
            .add(new CFAsynSupplyExecIP())
            .add(new RouterCreateInvokerIP())
            .add(new TaggingInvokerIP())
            .add(new ApplicationErrorHandlerIP())
            .add(new HttpErrorHandlerIP())
            .add(new NettyPortIP())
            .add(new NettyDispatcherIP())
            .add(new NettyEncodeIP())
            .add(new ScalaPromiseRunnableIP())
            .add(new ActorCellIP())
            .add(new SprayOpenRequestInitIP())
            .add(new SprayCloseRequestIP())
            .add(new SprayDispatchRequestIP())
            .add(new SprayExceptionHandlerIP())
            .add(new SprayHttpBindIP())
            .add(new SprayServerSettingsIP())
            .add(new Spray132ExceptionHandlerIP())
            .add(new CFEngineIP())
            .add(new PageContextIP())
            .add(new RestRequestListenerIP())
            .add(new LuceePageContextIP())
            .add(new GCDIP("com.", "google"))
            .add(new XfireServiceInvokerIP())
            .add(new SpringWebsocketHandlerIP())
            .add(new SpringWebsocketPushIP())
            .add(new SpringSockJSHandlerIP())
            .add(AtmosphereMsgIP.INSTANCE)
            .add(new AtmosphereServletIP())
            .build();
}
