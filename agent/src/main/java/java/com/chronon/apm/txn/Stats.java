/*
 * Accumulates duration samples for one metric as a count, minimum, maximum and total, and writes
 * them as a four-number JSON array. Transaction keeps one Stats per metric name and calls add once
 * per sample, while merge folds in another instance. Values are treated as nanoseconds, and the
 * AgentConfig debug flag switches the output to milliseconds through TimeUnit.NANOSECONDS.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.com.chronon.apm.libs.org.json.simple.JSONArray;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.TimeUnit;

public class Stats implements JSONStreamAware {

    private int count;

    /**
     * A minTime of 0 means no sample yet, and both add and merge rely on that.
     */
    private long minTime;
    private long maxTime;
    private long totalTime;

    public void add(long totalDuration) {
        this.count++;
        this.maxTime = Math.max(this.maxTime, totalDuration);

        // Example: add(5) then add(3) sets minTime to 5, then 3; a sample of 0 leaves minTime at
        // 0, so a following sample of 4 becomes the minimum.
        this.minTime = (this.minTime == 0) ? totalDuration : Math.min(totalDuration, this.minTime); // this will smartly  handle initialized 0
        this.totalTime += totalDuration;
    }

    public long getMaxTime() {
        return maxTime;
    }

    /**
     * Counts and totals add up, and max keeps the larger value.
     */
    void merge(Stats stats) {
        this.count += stats.count;
        this.totalTime += stats.totalTime;
        this.maxTime = Math.max(maxTime, stats.maxTime);

        if (this.minTime == 0) { // case: need to set minTime to other's one (like just initialized)
            this.minTime = stats.minTime;
        } else if (stats.minTime > 0) {
            this.minTime = Math.min(minTime, stats.minTime);
        }
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        if (AgentConfig.INSTANCE.isDebug_statsInMillis()) {
            JSONArray.writeJSONString(debugJsonList(), out);
        } else {
            JSONArray.writeJSONString(jsonList(), out);
        }
    }

    ImmutableList<? extends Number> debugJsonList() {
        // Conversion truncates, so 1,999,999 ns is reported as 1 ms; count is passed through
        // unchanged.
        return ImmutableList.of(count, TimeUnit.NANOSECONDS.toMillis(minTime), TimeUnit.NANOSECONDS.toMillis(maxTime), TimeUnit.NANOSECONDS.toMillis(totalTime));
    }

    public ImmutableList<? extends Number> jsonList() {
        // Order is count, min, max, total, in the raw stored units.
        return ImmutableList.of(count, minTime, maxTime, totalTime);
    }

    @Override
    public String toString() {
        return "Stats{" +
               "count=" + count +
               ", minTime=" + minTime +
               ", maxTime=" + maxTime +
               ", totalTime=" + totalTime +
               '}';
    }
}
