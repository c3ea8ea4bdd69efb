package java.com.chronon.apm.utils;

import java.util.concurrent.ThreadFactory;

import javax.annotation.Nonnull;

/**
 * This class implements {@code ThreadFactory} interface to create {@link Thread} objects geared
 * towards their role in the agent.  This helps in separating out the agent threads
 * from those of the instrumented application.
 * 
 */
public class APMThreadFactory implements ThreadFactory {
    /**
     * This interface is just a marker.  This allows agent threads to be identified from 
     * a different copy of the agent jar file.
     *
     */
    public interface APMThread {}
    
    /**
     * A daemon thread.  
     * 
     * Daemon threads do not keep the JVM from exiting.
     *
     */
    private static class APMDaemonThread extends Thread implements APMThread {

        /**
         * Every thread from one factory gets the same name, for example "Tracewell " plus the
         * given name.
         */
        public APMDaemonThread(final Runnable r, final String threadName) {
            super(r, threadName);
            // Must be set before start; these threads then never keep the JVM alive after the
            // application ends.
            setDaemon(true);
        }
    }

    /** The name that all threads from this factory will have */
    private final String name;

    /**
     * Create a new thread factory.  All threads created by this factory will have a common name
     * with a fixed prefix prepended
     * 
     * @param name The name of the threads created with this factory instance
     */
    public APMThreadFactory(final String name) {
        super();
        // The fixed prefix lets agent threads be told apart by name as well as by the marker
        // interface.
        this.name = "Tracewell " + name;
    }

    @Override
    @Nonnull public Thread newThread(@Nonnull final Runnable r) {
        return new APMDaemonThread(r, name);
    }

}
