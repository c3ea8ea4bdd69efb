/*
 * Runs one job per request, chosen by the name this instance was registered under and not by the
 * path, so every mapped name gets the same class with different behavior. doGet writes the result
 * of work when there is one. The status job answers through sendError and async through an
 * AsyncContext, so both return null. Jobs reach ExampleApp's pongUrl and mongo fields, an
 * in-memory H2 database opened per call, Redis at localhost:6379, and the api_ methods of
 * InstrumentationCode. Checked exceptions other than IOException are wrapped to fit doGet's
 * signature.
 */
package example;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.service.invoker.BeanInvoker;
import org.springframework.web.client.RestTemplate;

import java.com.chronon.apm.instrument.InstrumentationCode;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.client.ClientBuilder;

import redis.clients.jedis.Jedis;

/**
 * Serves each of the example's jobs under the name it is registered with.
 */
public class WorkServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            String result = work(getServletName(), req, resp);
            if (result != null) {
                resp.getWriter().write(result);
            }
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private String work(String name, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Any name not listed falls to default, which covers api-exception and
        // api-exception-dropped.
        switch (name) {
            case "hello":
                try (CloseableHttpClient client = HttpClients.createDefault()) {
                    // The result is the two bodies followed by the status code, for example
                    // "pongpong200".
                    return call(ExampleApp.pongUrl) + call(ExampleApp.pongUrl)
                            + client.execute(new HttpGet(ExampleApp.pongUrl)).getStatusLine().getStatusCode();
                }
            case "error":
                throw new IllegalStateException("the example's failing request");
            case "status":
                // A missing code parameter means 500, and /status?code=404 sends 404. A
                // non-numeric code throws NumberFormatException out of doGet.
                resp.sendError(Integer.parseInt(req.getParameter("code") == null ? "500" : req.getParameter("code")));
                return null;
            case "sql":
                return sql();
            case "redis":
                // Connects to a Redis server at localhost:6379 and closes the connection after the
                // reply.
                try (Jedis jedis = new Jedis("localhost", 6379)) {
                    jedis.set("example", "value");
                    return "redis " + jedis.get("example");
                }
            case "mongo":
                DBCollection items = ExampleApp.mongo.getDB("example").getCollection("items");
                items.insert(new BasicDBObject("name", "book"));
                // Counts all documents. The count grows by one per request because each call
                // inserts another document.
                return "mongo " + items.find().toArray().size();
            case "async":
                // startAsync lets doGet return while the thread below writes, and returning null
                // keeps doGet from writing. complete runs after the catch, so the response is
                // finished even when the write fails.
                final AsyncContext async = req.startAsync();
                new Thread(() -> {
                    try {
                        Thread.sleep(100);
                        async.getResponse().getWriter().write("async done");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    async.complete();
                }).start();
                return null;
            case "work":
                // One worker each, so both queries run off the request thread. After the sql job
                // has inserted row 1, the result is "book none", because no row has id 2.
                ExecutorService pool = Executors.newFixedThreadPool(1);
                ForkJoinPool forkJoinPool = new ForkJoinPool(1);
                try {
                    Future<String> submitted = pool.submit(() -> query("select name from items where id = 1"));
                    CompletableFuture<String> supplied = CompletableFuture.supplyAsync(() -> query("select name from items where id = 2"), forkJoinPool);
                    return submitted.get() + ' ' + supplied.get();
                } finally {
                    // a task's trace ends when its run or exec returns, after get() has its result:
                    // the pools terminate only once their workers are past that, so both reach the request's async stats
                    pool.shutdown();
                    forkJoinPool.shutdown();
                    // Waits up to a minute for each pool, because shutdown alone only refuses new
                    // tasks.
                    pool.awaitTermination(1, TimeUnit.MINUTES);
                    forkJoinPool.awaitTermination(1, TimeUnit.MINUTES);
                }
            case "unreachable":
                // clients whose server does not run are traced up to their failure
                String closed = "http://localhost:" + closedPort() + "/items";
                try {
                    new RestTemplate().getForObject(closed, String.class);
                } catch (RuntimeException e) {
                    System.out.println("RestTemplate failed: " + e);
                }
                try {
                    ClientBuilder.newClient().target(closed).request().get();
                } catch (RuntimeException e) {
                    System.out.println("Jersey client failed: " + e);
                }
                try {
                    // Uses the same URL over https and only connects, without sending a request.
                    new URL(closed.replace("http:", "https:")).openConnection().connect();
                } catch (IOException e) {
                    System.out.println("HTTPS connection failed: " + e);
                }
                return "unreachable";
            case "xfire":
                // Calls greet with no arguments on a new Greeter through XFire's invoker, and the
                // returned string becomes the body.
                return (String) new BeanInvoker(new Greeter()).invoke(Greeter.class.getMethod("greet"), new Object[0], new MessageContext());
            case "rename":
                // Sets the transaction name through the API, and the body is just "renamed".
                InstrumentationCode.api_setTxnName("/renamed-by-api");
                return "renamed";
            case "ignored":
                InstrumentationCode.api_ignoreTxn();
                return "ignored";
            default:
                Map<String, String> params = new HashMap<>();
                // api-exception attaches 2 parameters, param0 and param1. Any other name here,
                // such as api-exception-dropped, attaches 26, param0 to param25.
                int count = name.equals("api-exception") ? 2 : 26;
                for (int i = 0; i < count; i++) {
                    params.put("param" + i, "value" + i);
                }
                InstrumentationCode.api_setException(new IllegalArgumentException("set through the api"), params);
                return "exception set";
        }
    }

    /**
     * A service that XFire's invoker calls.
     */
    public static class Greeter {
        public String greet() {
            return "greetings";
        }
    }

    private static int closedPort() throws IOException {
        // Binds to port 0 for a free port, then closes it and returns the number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String call(String url) throws IOException {
        try (InputStream in = new URL(url).openConnection().getInputStream()) {
            // Decodes with the platform default charset, while ExampleApp.get uses UTF-8.
            return new String(in.readAllBytes());
        }
    }

    private static Connection connect() throws SQLException {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
        // closes, so the table and its rows persist across calls.
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        try (Statement statement = connection.createStatement()) {
            // With "if not exists", every connect can run this without failing once the table
            // exists.
            statement.execute("create table if not exists items(id int, name varchar(50))");
        }
        return connection;
    }

    private static String sql() throws SQLException {
        try (Connection connection = connect()) {
            // Each call adds another row (1, "book"). The table has no key, so duplicate rows are
            // allowed.
            try (PreparedStatement insert = connection.prepareStatement("insert into items(id, name) values (?, ?)")) {
                insert.setInt(1, 1);
                insert.setString(2, "book");
                insert.executeUpdate();
            }
            try (PreparedStatement select = connection.prepareStatement("select name from items where id = ?")) {
                select.setInt(1, 1);
                // The result set is closed without being read.
                select.executeQuery().close();
            }
        }
        // Runs on a new connection after the first one closes. The rows remain because the
        // database outlives it.
        return query("select name from items where name = 'book' and id = 1");
    }

    private static String query(String sql) {
        try (Connection connection = connect(); Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(sql)) {
            // Returns the first column of the first row, or "none" when there are no rows.
            // SQLException becomes IllegalStateException so query can be used in the lambdas of
            // the work job.
            return rows.next() ? rows.getString(1) : "none";
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
