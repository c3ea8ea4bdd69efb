package java.com.chronon.apm.instrument.ip.points.servlet;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.ITxnState;
import java.com.chronon.apm.txn.ServletAsyncState;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TransactionRoot;

/**
 * Joins a servlet 3 async request to its transaction through the request attribute that
 * ServletAsyncState sets.
 */
public class AsyncHelper {

    /**
     * A request dispatched again after startAsync resumes its suspended transaction, which then
     * replaces the given one on this thread.
     */
    public static Transaction checkTxnAsyncDispatchStatus(Transaction txn, Object request) {
        // Only a request whose attribute holds a root with a ServletAsyncState counts. Any other
        // request returns the caller's txn unchanged.
        ServletAsyncState asyncState = asyncState(request);
        if (asyncState != null) {
            return asyncState.resume(request);
        }
        return txn;
    }

    /**
     * startAsync on a request suspends its transaction, which then ends on complete rather than
     * when the request thread returns.
     */
    static void startAsync(Transaction txn, Object request) {
        TransactionRoot root = txn.getRoot();
        ITxnState state = root.getAsyncState();
        // An existing ServletAsyncState is reused, so a repeated startAsync suspends the same
        // state rather than replacing it.
        if (!(state instanceof ServletAsyncState)) {
            state = new ServletAsyncState(root, request);
            root.setAsyncState(state);
        }
        state.suspend();
    }

    /**
     * complete on an async context completes the suspended transaction of its request.
     */
    static void complete(Object asyncContext) {
        try {
            // If getRequest fails, this is logged at debug level and nothing is completed.
            ServletAsyncState asyncState = asyncState(ReflectionUtils.invokePublic(asyncContext, "getRequest"));
            if (asyncState != null) {
                asyncState.complete();
            }
        } catch (Exception e) {
            Log.debug("Async context without request: " + e);
        }
    }

    /**
     * Returns null when the object has no getAttribute, the attribute is missing, or the root's
     * async state is of another kind.
     */
    private static ServletAsyncState asyncState(Object request) {
        try {
            Object txn = ReflectionUtils.invokePublic(request, "getAttribute", ServletAsyncState.TXN_ATTRIBUTE);
            if (txn instanceof TransactionRoot && ((TransactionRoot) txn).getAsyncState() instanceof ServletAsyncState) {
                return (ServletAsyncState) ((TransactionRoot) txn).getAsyncState();
            }
        } catch (Exception e) {
            // not a servlet request
        }
        return null;
    }
}
