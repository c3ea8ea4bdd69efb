/*
 * Drives transactions on the test thread through naming priority, the API's exception limit, a
 * cause chain that loops and failure isolation in the stats worker. It also covers async children
 * that finish late and servlet async requests. Sending is watched by reading the stats service's
 * private queue, which receives a transaction when it completes. After each test the thread's
 * transaction and the queue are cleared, so that tests do not see each other's transactions.
 */
package apm;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.instrument.InstrumentationCode;
import java.com.chronon.apm.instrument.ip.points.servlet.DSAsyncContext;
import java.com.chronon.apm.instrument.ip.points.servlet.ServletAsyncIP;
import java.com.chronon.apm.poll.MetricCollection;
import java.com.chronon.apm.txn.AsyncTxnState;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MetricMethodTracer;
import java.com.chronon.apm.txn.Stats;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TransactionRoot;
import java.com.chronon.apm.txn.TransactionSegment;
import java.com.chronon.apm.txn.TxnHolder;
import java.com.chronon.apm.txn.TxnNamePriority;
import java.com.chronon.apm.txn.TxnStatsProcessService;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Naming, the API's exception limit, async children and servlet async requests.
 */
public class TransactionRulesTest {
    /**
     * The stats service's own queue, so its size counts the transactions handed on for processing.
     */
    private static Collection<?> sent;

    @BeforeClass
    public static void watchSentTransactions() throws Exception {
        Agents.config("");
        Field queue = TxnStatsProcessService.class.getDeclaredField("queue");
        queue.setAccessible(true);
        sent = (Collection<?>) queue.get(TxnStatsProcessService.INSTANCE);
    }

    @After
    public void clearThread() {
        // The next test on this thread would otherwise reuse the open transaction.
        Transaction txn = TxnHolder.getExistingTransaction();
        if (txn != null) {
            TxnHolder.clearTransaction(txn, null);
        }
        // Clearing the queue lets each test count sends from zero.
        sent.clear();
    }

    /**
     * A request as a container gives it, with attributes.
     */
    public static class Request {
        /**
         * The async point finds the request's async state through these attributes.
         */
        private final Map<String, Object> attributes = new HashMap<>();

        public void setAttribute(String name, Object value) {
            attributes.put(name, value);
        }

        public Object getAttribute(String name) {
            return attributes.get(name);
        }
    }

    /**
     * A container's async context, into which the agent mixes DSAsyncContext.
     */
    public static class AsyncContext implements DSAsyncContext {
        private final Request request;

        AsyncContext(Request request) {
            this.request = request;
        }

        public Request getRequest() {
            return request;
        }
    }

    @Test
    public void aHigherPriorityNameWinsAndAUserNameOutranksTheFrameworks() {
        TransactionRoot txn = new TransactionRoot();
        // A name without a leading slash gets one, so "hello" becomes "/hello".
        txn.setName("hello", TxnNamePriority.SERVLET);
        assertEquals("/hello", txn.getName());
        // SERVLET_ANNOTATION outranks SERVLET and replaces "/hello".
        txn.setName("/annotated", TxnNamePriority.SERVLET_ANNOTATION);
        txn.setName("/Controller/get", TxnNamePriority.FRAMEWORK);
        // A name at the same priority does not replace the first, so "/Controller/get" stays.
        txn.setName("/Other/get", TxnNamePriority.FRAMEWORK);
        assertEquals("/Controller/get", txn.getName());
        // A USER name outranks FRAMEWORK; the later framework name and the ignore call leave
        // "/checkout" in place.
        txn.setName("/checkout", TxnNamePriority.USER);
        txn.setName("/Controller/post", TxnNamePriority.FRAMEWORK);
        txn.ignore(TxnNamePriority.FRAMEWORK);
        assertEquals("/checkout", txn.getName());
    }

    @Test
    public void anExceptionSetThroughTheApiKeepsAtMost25Parameters() {
        Map<String, String> params = new HashMap<>();
        // 25 parameters is the largest count the API accepts.
        for (int i = 0; i < 25; i++) {
            params.put("p" + i, "v");
        }
        TransactionRoot txn = TxnHolder.getTransaction().getRoot();
        IllegalStateException exception = new IllegalStateException();
        InstrumentationCode.api_setException(exception, params);
        assertSame(exception, txn.getThrowable());
        assertEquals(25, txn.getCustomExceptionMap().size());

        TxnHolder.clearTransaction(txn, null);
        TransactionRoot next = TxnHolder.getTransaction().getRoot();
        // Adding p25 makes 26 parameters, and the whole call is ignored, so the throwable stays
        // null.
        params.put("p25", "v");
        InstrumentationCode.api_setException(exception, params);
        assertNull(next.getThrowable());
        // A null parameter map is accepted and sets the exception.
        InstrumentationCode.api_setException(exception, null);
        assertSame(exception, next.getThrowable());
    }

    @Test(timeout = 10000)
    public void aCauseChainThatLoopsBackIsReportedOnce() {
        TransactionRoot txn = TxnHolder.getTransaction().getRoot();
        txn.setName("/loop", TxnNamePriority.SERVLET);
        MethodTracer request = new MethodTracer(txn, "request");
        txn.startMethodTrace(request);
        IllegalStateException first = new IllegalStateException("first");
        // first causes second, which causes first, so walking causes without a check would never
        // end; the timeout fails such a loop.
        first.initCause(new IllegalArgumentException("second", first));
        txn.endMethodTraceWithException(request, first);
        String stack = txn.getExceptionData().toString();
        assertTrue(stack, stack.contains("caused by java.lang.IllegalArgumentException: second"));
        // first appears only as the top exception and is not repeated as a cause.
        assertFalse(stack, stack.contains("caused by java.lang.IllegalStateException: first"));
    }

    @Test
    public void aTransactionThatFailsToProcessIsSkippedAndTheNextIsCounted() throws Exception {
        TxnStatsProcessService.init(AgentConfig.INSTANCE);
        // The test then calls run itself on this thread instead of relying on a worker.
        TxnStatsProcessService.shutDown();
        TransactionRoot failing = new TransactionRoot() {
            @Override
            public Map<String, Stats> getMetricStats() {
                // Throws while the worker processes this transaction, to check that processing
                // goes on to the next.
                throw new IllegalStateException("fails to process");
            }
        };
        failing.setName("/failing", TxnNamePriority.SERVLET);
        TransactionRoot next = new TransactionRoot();
        next.setName("/next", TxnNamePriority.SERVLET);
        TxnStatsProcessService.INSTANCE.addTxn(failing);
        TxnStatsProcessService.INSTANCE.addTxn(next);
        // Both transactions are queued and terminate is requested before run, so the loop run
        // below has work and can stop.
        TxnStatsProcessService.INSTANCE.terminate();
        // the worker's loop, on this thread
        TxnStatsProcessService.INSTANCE.run();
        MetricCollection drip = new MetricCollection();
        // The drip collects the metrics processed so far.
        TxnStatsProcessService.INSTANCE.onDrip(drip);
        StringWriter json = new StringWriter();
        drip.writeJSONString(json);
        // The JSON writer escapes "/" as "\/", so the name of the second transaction appears as
        // "\/next".
        assertTrue(json.toString(), json.toString().contains("\\/next"));
    }

    @Test
    public void anAsyncChildFinishingAfterItsParentStillReportsToIt() {
        TransactionRoot parent = TxnHolder.getTransaction().getRoot();
        parent.setName("/parent", TxnNamePriority.SERVLET);
        MethodTracer request = new MethodTracer(parent, "request");
        parent.startMethodTrace(request);
        // The child segment is created while the parent's request trace is still open.
        TransactionSegment child = AsyncTxnState.ensureAsyncStateAndCreateChild(parent, null);
        parent.endMethodTrace(request, null);
        // The parent is sent when its request ends, without waiting for the child.
        assertEquals(1, sent.size());

        MetricMethodTracer work = new MetricMethodTracer(child, "work", "SQL/select/items");
        child.startMethodTrace(work);
        child.endMethodTrace(work, null);
        // The child finishing sends nothing new.
        assertEquals(1, sent.size());
        // The child's metric is still added to the parent's async stats.
        assertTrue(((AsyncTxnState) parent.getAsyncState()).computeAsyncStats().containsKey("SQL/select/items"));
    }

    @Test
    public void anAsyncRequestIsSentOnceWhenItCompletes() throws Exception {
        // Runs the same request twice, first with completion after the service method returns,
        // then with completion before it.
        for (boolean completeBeforeTheRequestReturns : new boolean[]{false, true}) {
            sent.clear();
            Request request = new Request();
            TransactionRoot txn = TxnHolder.getTransaction().getRoot();
            txn.setName("/async", TxnNamePriority.SERVLET);
            MethodTracer service = new MethodTracer(txn, "service");
            txn.startMethodTrace(service);
            ServletAsyncIP async = new ServletAsyncIP();
            // Only the factory's side effect matters; the receiver is the request that started
            // async processing.
            async.methodTracerFactory.newTracer(null, "Request:startAsync:()V", request, new Object[0]);
            if (completeBeforeTheRequestReturns) {
                async.methodTracerFactory.newTracer(null, "AsyncContextImpl:complete:()V", new AsyncContext(request), new Object[0]);
                // Completion alone does not send while the service trace is still open.
                assertEquals(0, sent.size());
            }
            txn.endMethodTrace(service, null);
            // The transaction is sent when the service ends only if the async work has already
            // completed.
            assertEquals(completeBeforeTheRequestReturns ? 1 : 0, sent.size());
            async.methodTracerFactory.newTracer(null, "AsyncContextImpl:complete:()V", new AsyncContext(request), new Object[0]);
            // A repeated complete call must not send the transaction again, so the count stays at
            // 1.
            async.methodTracerFactory.newTracer(null, "AsyncContextImpl:complete:()V", new AsyncContext(request), new Object[0]);
            assertEquals(1, sent.size());
        }
    }
}
