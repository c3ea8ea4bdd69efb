/*
 * Applies the same exception capture as ApplicationErrorHandlerIP to onServerError on exactly
 * play.api.http.DefaultHttpErrorHandler. MyFactory changes only which argument holds the
 * exception.
 */
package java.com.chronon.apm.instrument.ip.points.play;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;

public class HttpErrorHandlerIP extends ExactClassInstrumentationPoint implements INoThreadLocalTxnIP {

    public HttpErrorHandlerIP() {
        super("play.api.http.DefaultHttpErrorHandler", new MethodPoint("onServerError",
                "(Lplay/api/mvc/RequestHeader;Ljava/lang/Throwable;)Lscala/concurrent/Future;"), new MyFactory());
    }

    static class MyFactory extends ApplicationErrorHandlerIP.Factory {

        @Override
        protected Object getThrowable(Object[] methodArgs) {
            // Index 1 follows the descriptor: the RequestHeader comes first, then the Throwable.
            return methodArgs[1];
        }
    }
}
