/*
 * Starts a local HTTP pong service, an in-memory Mongo server and embedded Tomcat, requests every
 * mapped path once through get, and runs two Thrift pings. It then waits and requests /api/orders
 * before stopping everything. The pong URL and the Mongo client sit in static fields that
 * WorkServlet reads, so both are set before Tomcat starts. Each job in WORK is its own WorkServlet
 * mapped to /name, and the servlet picks its job from that registered name. Shutdown runs in
 * reverse order of startup, with Tomcat first.
 */
package example;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A short web application on embedded Tomcat: servlets, a filter, a JAX-RS resource and a Spring MVC
 * controller that call an HTTP service, H2, Redis and Mongo, and a Thrift service. It serves its own
 * requests once, stays up for the seconds given as its argument, requests a resource declared on an
 * interface, and stops.
 */
public class ExampleApp {
    /**
     * Each name is both a servlet name and its path. WorkServlet.work switches on it, and
     * "api-exception" and "api-exception-dropped" reach its default case.
     */
    static final String[] WORK = {"hello", "error", "status", "sql", "redis", "mongo", "async", "work",
            "unreachable", "xfire", "rename", "ignored", "api-exception", "api-exception-dropped"};

    static String pongUrl;
    static MongoClient mongo;

    public static void main(String[] args) throws Exception {
        // Seconds to stay up before the last request. With no argument it is 0, so the wait below
        // is 500 ms.
        int stay = args.length > 0 ? Integer.parseInt(args[0]) : 0;

        // an HTTP service of its own, called as an outside service would be
        HttpServer pong = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pong.createContext("/pong", exchange -> {
            // The length 4 is the byte count of "pong" in UTF-8 and must match the bytes written.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("pong".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        pong.start();
        // Port 0 above lets the system pick a free port, so the URL is built only after start,
        // from the bound address.
        pongUrl = "http://127.0.0.1:" + pong.getAddress().getPort() + "/pong";

        MongoServer mongoServer = new MongoServer(new MemoryBackend());
        mongo = new MongoClient(new ServerAddress(mongoServer.bind()));

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("example-tomcat").toString());
        // The port comes from the system property example.port and defaults to 18080.
        tomcat.setPort(Integer.getInteger("example.port", 18080));
        Context ctx = tomcat.addContext("", null);
        for (String name : WORK) {
            Wrapper servlet = Tomcat.addServlet(ctx, name, new WorkServlet());
            servlet.setAsyncSupported(true);
            ctx.addServletMappingDecoded("/" + name, name);
        }
        Tomcat.addServlet(ctx, "annotated", new AnnotatedServlet());
        ctx.addServletMappingDecoded("/annotated", "annotated");
        Tomcat.addServlet(ctx, "jersey", new ServletContainer(new ResourceConfig(ItemsResource.class, OrdersResource.class)));
        ctx.addServletMappingDecoded("/api/*", "jersey");
        AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        spring.register(ExampleController.class);
        Tomcat.addServlet(ctx, "spring", new DispatcherServlet(spring));
        ctx.addServletMappingDecoded("/spring/*", "spring");

        FilterDef filter = new FilterDef();
        filter.setFilterName("example");
        filter.setFilter(new ExampleFilter());
        ctx.addFilterDef(filter);
        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName("example");
        filterMap.addURLPattern("/hello");
        ctx.addFilterMap(filterMap);

        // getConnector creates the default connector, which Tomcat needs before start in order to
        // listen.
        tomcat.getConnector();
        tomcat.start();
        String base = "http://localhost:" + tomcat.getConnector().getLocalPort();

        // Requests run one after another on the main thread. get does not throw on error codes, so
        // jobs such as error and status do not end the run.
        for (String name : WORK) {
            get(base + "/" + name);
        }
        get(base + "/status?code=404");
        get(base + "/annotated");
        get(base + "/api/items/7");
        get(base + "/spring/hello");
        get(base + "/spring/bye");
        get(base + "/spring/fail");
        // Two calls with sequence numbers 1 and 2, to a Thrift server that runs only during this
        // call.
        ThriftService.serveAndCall(2);

        // the agent has instrumented OrdersResource, loaded before its interface, by now
        Thread.sleep(stay * 1000L + 500);
        get(base + "/api/orders");
        tomcat.stop();
        tomcat.destroy();
        mongo.close();
        mongoServer.shutdown();
        pong.stop(0);
        System.out.println("example done");
    }

    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        // For codes of 400 and up the body comes from the error stream, because getInputStream
        // would throw there. A null error stream is read as an empty body.
        InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
        // Only the first line of the body is printed, so a multi-line error page shows a single
        // line.
        System.out.println("GET " + url + " -> " + code + " " + text.split("\n")[0]);
        return text;
    }
}
