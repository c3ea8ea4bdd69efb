/*
 * Sets up the agent's bytecode rewriting. It builds the startup instrumentation points, registers
 * their tracer factories by id, and adds the JDBC, interface-adapter and point-matching
 * transformers to the JVM. It then preloads the CompletableFuture task classes. The factory table
 * is filled first because MethodInstrumentor asks TracerFactoryTable for point ids while it
 * rewrites methods.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.instrument.adapters.InterfaceAdapterTransformer;
import java.com.chronon.apm.instrument.ip.IPCollection;
import java.com.chronon.apm.instrument.ip.points.db.sql.JDBCTransformer;
import java.lang.instrument.Instrumentation;

public class InstrumentationService {

    public void init(Instrumentation instrumentation, AgentConfig agentConfig) {
        IPCollection ipCollection = new IPCollection();
        // This must run before the transformers are added, so every point in ipCollection has an
        // id before any class is rewritten.
        TracerFactoryTable.INSTANCE.create(ipCollection);

        instrumentation.addTransformer(new JDBCTransformer());

        instrumentation.addTransformer(new InterfaceAdapterTransformer());
        // transformer which can be used with retransformation
        instrumentation.addTransformer(new IPTransformer(ipCollection, agentConfig), true);

        // Runs after the transformers are registered, so any of these classes not yet loaded pass
        // through InterfaceAdapterTransformer as they load.
        loadClasses();
    }

    private static void loadClasses() {
        for (String clsName : InterfaceAdapterTransformer.Java_CompletableFuture_Classes) {
            try {
                // load these classes up front
                Class.forName(clsName);
            } catch (Throwable t) {
                // possible and ok
            }
        }
    }
}
