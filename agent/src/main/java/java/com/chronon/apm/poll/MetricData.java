package java.com.chronon.apm.poll;

import java.com.chronon.apm.libs.org.json.simple.JSONArray;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

/**
 * One metric, written as [name, value]. The name is replaced by its id once the collector has
 * answered one.
 */
public class MetricData implements JSONStreamAware {
    /**
     * Not final, so the name can be swapped for the collector's id in place. The value is never
     * changed.
     */
    public String name;
    public final Number value;

    public MetricData(String name, Number value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        // The pair is always written in name, value order.
        JSONArray.writeJSONString(Arrays.asList(name, value), out);
    }
}
