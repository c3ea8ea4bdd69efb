/*
 * Gathers one poll cycle's output and writes it as a JSON object with metrics and appMetrics keys.
 * The metrics are plain MetricData entries added through addMetric, and appMetrics is a public
 * list of per-application AppMetrics. createIdMap swaps in ids from the mapping service and
 * belongs before writing.
 */
package java.com.chronon.apm.poll;

import java.com.chronon.apm.connection.IdMappingService;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class MetricCollection implements JSONStreamAware{

    private final List<MetricData> dataList = new ArrayList<MetricData>();

    /**
     * Public and filled by callers directly, unlike dataList, which only grows through addMetric.
     */
    public final List<AppMetrics> appMetrics = new ArrayList<AppMetrics>();

    public void addMetric(MetricData metricData) {
        dataList.add(metricData);
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {

        JSONValue.writeJSONString(
                ImmutableMap.of("metrics", dataList,
                        "appMetrics", appMetrics), out);
    }

    public void createIdMap(IdMappingService mappingService) {
        for(AppMetrics appMetric: appMetrics) {
            appMetric.createIdMap(mappingService);
        }
        for(MetricData metricData: dataList) {
            final Long metricId = mappingService.getMetricId(metricData.name);
            // Names with no mapping keep their text, so the output can mix ids and names; a name
            // mapped to 42 becomes "42".
            if (metricId != null) metricData.name = metricId.toString();
        }
    }
}
