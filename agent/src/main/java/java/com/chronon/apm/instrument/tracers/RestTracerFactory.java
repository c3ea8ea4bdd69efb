/*
 * Builds a RestMethodTracer for an outbound REST call, with a metric name from a host and library
 * label that subclasses supply. A call whose current tracer is already a REST or GCD tracer gets
 * null, so a nested client call adds no second REST tracer.
 */
package java.com.chronon.apm.instrument.tracers;

import java.com.chronon.apm.instrument.ip.points.db.gcd.GCDIP;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.RestMethodTracer;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

/**
 * Extend this class in concrete factory which provide HTTP CLIENT metric name 
 */
public abstract class RestTracerFactory extends MethodTracerFactory {

    @Nullable
    @Override
    public MethodTracer newTracer(Transaction txn, String classMethodSig, Object invokedObjectOrNull, Object[] argsOrNull) {
        MethodTracer parent = txn.getCurrentMethodTracer();
        if(parent instanceof RestMethodTracer || parent instanceof GCDIP.GCDTracer){
            return null;
        }

        String lib = getLibrary();
        String host = getHost(invokedObjectOrNull,argsOrNull);
        // Example: host "api.example.com" and library "http" give "Rest/api.example.com/http". A
        // null host appears as the text "null".
        String metric = "Rest/" + host + "/" + lib ;

        return new RestMethodTracer(txn,classMethodSig, metric, host);
    }

    protected abstract String getHost(Object invokedObjectOrNull, Object[] argsOrNull);
    protected abstract String getLibrary();
}
