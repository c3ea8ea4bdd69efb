/*
 * Holds a single process-wide, in-memory list of DelegatingIP points added at runtime: callers
 * append batches and read snapshots, and each method synchronizes on INSTANCE so appends and reads
 * never interleave.
 */
package java.com.chronon.apm.instrument.ip;

import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds instrumentation points that are registered at runtime.
 *
 * Points are stored in memory only.
 *
 */
public class GeneratedIPCollection {

    public static final GeneratedIPCollection INSTANCE = new GeneratedIPCollection();

    private final List<DelegatingIP> points = new ArrayList<>();

    private GeneratedIPCollection() {
    }

    public synchronized void addPoints(List<DelegatingIP> points) {
        this.points.addAll(points);
    }

    public synchronized ImmutableList<DelegatingIP> getAll() {
        // The copy is taken under the lock, so a snapshot already returned is not changed by later
        // addPoints calls.
        return ImmutableList.copyOf(points);
    }

    public synchronized boolean hasElements() {
        return !points.isEmpty();
    }
}
