package example;

import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs the example once with the agent attached and checks the transactions that the agent
 * printed for its requests.
 */
public class ExampleTest {
    /**
     * Shared by every test and written only by runExample, so the tests must read it and never
     * change it.
     */
    private static AgentRun example;

    /**
     * Runs once for the whole class; if it throws, every test here fails with it.
     */
    @BeforeClass
    public static void runExample() throws Exception {
        // staying up 5 s lets the agent retransform the resource class loaded before its interface
        example = new AgentRun().run(AgentRun.config(), "example.ExampleApp", "5");
    }

    /**
     * Element 0 of a stats list is its count. A metric that is absent gives a null list, so this
     * throws NullPointerException instead of failing an assertion.
     */
    private static long count(List<Number> stats) {
        return stats.get(0).longValue();
    }

    /**
     * Element 4 of a transaction's stats list is its error count.
     */
    private static long errors(List<Number> txnStats) {
        return txnStats.get(4).longValue();
    }

    @Test
    public void agentStartsLogsAndInstrumentsWhileTheExampleRuns() throws Exception {
        assertTrue(example.output, example.output.contains("version 1.0.0"));
        assertTrue(example.output, example.output.contains("example done"));
        // Try-with-resources closes the directory stream even when an assertion fails.
        try (DirectoryStream<Path> logs = Files.newDirectoryStream(example.dir.resolve("logs"))) {
            // Only the first entry the stream yields is read. Directory order is unspecified, so
            // this relies on that file holding the version line. An empty logs directory throws
            // NoSuchElementException.
            String log = new String(Files.readAllBytes(logs.iterator().next()));
            assertTrue(log, log.contains("version 1.0.0"));
        }
        // the JDK's HttpURLConnection was rewritten to trace its connect
        assertNotNull(example.scoped("/hello").get("Rest/127.0.0.1/HttpURLConnection"));
    }

    @Test
    public void outgoingCallsAreExternalMetricsOfTheirHostAndLibrary() {
        JSONObject hello = example.scoped("/hello");
        assertEquals(2, count((List<Number>) hello.get("Rest/127.0.0.1/HttpURLConnection")));
        assertEquals(1, count((List<Number>) hello.get("Rest/127.0.0.1/CommonsHttp")));
    }

    @Test
    public void requestsAreTransactionsNamedAfterWhatServedThem() {
        assertEquals(1, count(example.txn("/hello")));
        // named by its WebServlet annotation rather than its servlet name
        assertNotNull(example.txn("/annotated-servlet"));
        // The path itself must not name a transaction, since the annotation takes its place.
        assertNull(example.txn("/annotated"));
        assertNotNull(example.txn("/ItemsResource/item"));
        // OrdersResource takes its resource methods from the interface OrdersApi
        assertNotNull(example.txn("/OrdersApi/list"));
        // The servlet path must not name the transaction once the resource method has named it.
        assertNull(example.txn("/jersey"));
        // timed to its completion on another thread, once
        List<Number> async = example.txn("/async");
        assertEquals(1, count(async));
        assertTrue(async.get(3).longValue() >= 100_000_000L);
        assertNotNull(example.scoped("/async").get("SAsync/all"));
    }

    @Test
    public void failedRequestsAndErrorStatusesCountErrors() {
        assertEquals(1, errors(example.txn("/error")));
        // 500 counts, 404 is in ignoredHttpCodes
        assertEquals(2, count(example.txn("/status")));
        assertEquals(1, errors(example.txn("/status")));
        // A successful request serves as the control: it counts no error.
        assertEquals(0, errors(example.txn("/hello")));
    }

    @Test
    public void springControllersNameTransactionsAndCountTheirErrors() {
        assertEquals(0, errors(example.txn("/ExampleController/hello")));
        assertEquals(0, errors(example.txn("/ExampleController/bye")));
        assertEquals(1, errors(example.txn("/ExampleController/fail")));
    }

    @Test
    public void thriftCallsAreTransactionsOfTheirOwn() {
        assertEquals(2, count(example.txn("/Thrift/ping")));
    }

    @Test
    public void xfireServiceCallsNameTheTransactionAfterTheServiceMethod() {
        assertEquals(1, count(example.txn("/Greeter/greet")));
        // The service method takes the name instead of the servlet path.
        assertNull(example.txn("/xfire"));
    }

    @Test
    public void clientsWhoseServerDoesNotRunAreTracedUpToTheirFailure() {
        JSONObject unreachable = example.scoped("/unreachable");
        assertEquals(1, count((List<Number>) unreachable.get("Rest/localhost/SpringRestClient")));
        assertEquals(1, count((List<Number>) unreachable.get("Rest/localhost/Jersey")));
        assertEquals(1, count((List<Number>) unreachable.get("Rest/localhost/HttpURLConnection")));
    }

    @Test
    public void statementsAreSqlMetricsOfTheirOperationAndTable() {
        JSONObject sql = example.scoped("/sql");
        assertEquals(2, count((List<Number>) sql.get("SQL/select/items")));
        assertEquals(1, count((List<Number>) sql.get("SQL/insert/items")));
    }

    @Test
    public void redisCallsAreRecordedUnderTheirCommands() {
        JSONObject redis = example.scoped("/redis");
        assertEquals(1, count((List<Number>) redis.get("Redis/SET")));
        assertEquals(1, count((List<Number>) redis.get("Redis/GET")));
    }

    @Test
    public void mongoCallsAreRecordedUnderTheirOperationAndCollection() {
        JSONObject mongo = example.scoped("/mongo");
        assertEquals(1, count((List<Number>) mongo.get("Mongo/insert/items")));
        assertEquals(1, count((List<Number>) mongo.get("Mongo/find/items")));
    }

    @Test
    public void theApiRenamesIgnoresAndSetsExceptions() {
        assertNotNull(example.txn("/renamed-by-api"));
        // After the rename, the request path must no longer appear as a transaction.
        assertNull(example.txn("/rename"));
        assertNull(example.txn("/ignored"));
        assertEquals(1, errors(example.txn("/api-exception")));
        // more than 25 custom parameters drop the exception
        assertEquals(0, errors(example.txn("/api-exception-dropped")));
    }

    @Test
    public void workOnOtherThreadsShowsInTheRequestsAsyncStats() {
        // If any level is absent, a get on null throws NullPointerException before an assertion
        // can report it.
        JSONObject async = (JSONObject) ((JSONObject) ((JSONObject) example.stats().get("async")).get("named")).get("/work");
        // one query from the executor's task, one from CompletableFuture.supplyAsync
        assertEquals(2, count((List<Number>) async.get("Async/SQL/select/items")));
        // and the wait in the executor's FutureTask.get
        assertEquals(1, count((List<Number>) example.scoped("/work").get("Asyncwait/all")));
    }
}
