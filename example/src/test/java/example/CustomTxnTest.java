package example;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Classes that carry the custom annotations are traced as the user marked them.
 */
public class CustomTxnTest {

    @Test
    public void customTransactionsAndSegmentsAreTracedUnderTheirNames() throws Exception {
        AgentRun run = new AgentRun().run(AgentRun.config(), "example.CustomMain");
        // Element 0 is the count: two calls to run give 2.
        assertEquals(run.output, 2, run.txn("/Checkout/run").get(0).longValue());
        // price is called once per run, so its scoped count is also 2.
        assertEquals(2, ((List<Number>) run.scoped("/Checkout/run").get("Custom/Pricing/price")).get(0).longValue());
        // named is recorded under its annotation's value, not its method name.
        assertEquals(1, run.txn("/CheckoutByUser").get(0).longValue());
    }
}
