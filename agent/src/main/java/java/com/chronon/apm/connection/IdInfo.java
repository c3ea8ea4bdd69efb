/*
 * Parses a JSON reply into name-to-id mappings: global metric ids, plus per app plain ids, ids
 * under a parent name, async ids under a parent, and an optional SQL-text-to-id map. parse reads
 * the top-level "metrics" and "appList" keys, and each list is built by jsonArrayToList, which
 * applies a per-element converter and keeps only non-null results. Malformed entries are therefore
 * dropped silently rather than failing the parse. Only parse creates instances, since the
 * constructor is private, and every list it yields is non-null, possibly empty.
 */
package java.com.chronon.apm.connection;

import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.com.chronon.apm.libs.org.json.simple.JSONArray;
import java.com.chronon.apm.libs.org.json.simple.JSONObject;
import java.com.chronon.apm.libs.org.json.simple.parser.JSONParser;
import java.com.chronon.apm.libs.org.json.simple.parser.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serialization class
 */
public class IdInfo {

    public final List<NameToId> metricToIds;
    public final List<AppMetricIds> appMetricIdsList;

    private IdInfo(List<NameToId> metricToIds, List<AppMetricIds> appMetricIdsList) {
        this.metricToIds = metricToIds;
        this.appMetricIdsList = appMetricIdsList;
    }

    /**
     * parseSQLIDMap stores null rather than an empty map, so both null and empty count as no SQL
     * ids here.
     */
    public boolean hasSQLIds() {
        for (AppMetricIds appMetricIds : appMetricIdsList) {
            if (appMetricIds.sqlToIds != null && !appMetricIds.sqlToIds.isEmpty())
                return true;
        }
        return false;
    }

    public static class AppMetricIds {
        public final String appName;
        public List<NameToId> nameToIds;
        public List<NameToIdWithParent> nameToIdWithParents;
        public List<NameToIdWithParent> async;
        public Map<String,Long> sqlToIds;

        public AppMetricIds(String appName) {
            this.appName = appName;
        }

        @Override
        public String toString() {
            return "AppMetricIds{" +
                    "appName='" + appName + '\'' +
                    ", nameToIds=" + nameToIds +
                    ", nameToIdWithParents=" + nameToIdWithParents +
                    ", async=" + async +
                    '}';
        }
    }


    public static IdInfo parse(final JSONParser parser, final String s) throws ParseException {
        // Throws ClassCastException if the top-level value is not a JSON object; a missing
        // "metrics" or "appList" key yields an empty list.
        final JSONObject retObj = (JSONObject) parser.parse(s);

        List<NameToId> metricToIds = nameToIdList(retObj.get("metrics"));
        final List<AppMetricIds> appList = appMetrics(retObj.get("appList"));
        return new IdInfo(metricToIds, appList);
    }


    interface DSFunction<T, R> {
        R apply(T input);
    }

    /**
     * Each "appList" element needs a string "app" and a "data" object whose "noparent",
     * "parented", "async" and "sql" keys fill the four AppMetricIds fields; a missing list key
     * gives an empty list.
     */
    static List<AppMetricIds> appMetrics(Object jsonObj) {
        return jsonArrayToList(jsonObj, new DSFunction<JSONObject, AppMetricIds>() {
            @Override
            public AppMetricIds apply(JSONObject obj) {
                final String app = (String) obj.get("app");
                final JSONObject data = (JSONObject) obj.get("data");
                final AppMetricIds appMetricIds = new AppMetricIds(app);
                appMetricIds.nameToIds = nameToIdList(data.get("noparent"));
                appMetricIds.nameToIdWithParents = nameToIdWithParentList(data.get("parented"));
                appMetricIds.async = nameToIdWithParentList(data.get("async"));
                appMetricIds.sqlToIds = parseSQLIDMap((JSONObject) data.get("sql"));
                return appMetricIds;
            }
        });
    }

    /**
     * Any JSON number is widened with longValue, so a decimal id such as 7.9 becomes 7; returns
     * null, not an empty map, when the object is absent or empty.
     */
    private static Map<String, Long> parseSQLIDMap(JSONObject sqlIdMap) {
        if (sqlIdMap == null || sqlIdMap.isEmpty())
            return null;

        ImmutableMap.Builder<String,Long> builder = ImmutableMap.builder();
        for (Map.Entry<String, Number> e : (Set<Map.Entry<String, Number>>) sqlIdMap.entrySet()) {
            String sql = e.getKey();
            long sqlId = e.getValue().longValue();
            builder.put(sql, sqlId);
        }
        return builder.build();
    }

    /**
     * Non-array input and non-object elements are skipped, and a null from the converter drops
     * that element, so the result keeps the array order of the accepted elements.
     */
    private static <T> List<T> jsonArrayToList(Object jsonObj, DSFunction<JSONObject, T> function) {
        List<T> dataList = new ArrayList<>();
        if (jsonObj instanceof JSONArray) {
            for (Object o : (JSONArray) jsonObj) {
                if (o instanceof JSONObject) {
                    final T ret = function.apply((JSONObject) o);
                    if (ret != null)
                        dataList.add(ret);
                }
            }
        }
        return dataList;
    }


    /**
     * json-simple parses whole numbers as Long and decimals as Double, so {"name":"x","id":5} is
     * kept while {"name":"x","id":5.0} or an entry without a string name is dropped.
     */
    private static List<NameToId> nameToIdList(Object jsonArray) {
        return jsonArrayToList(jsonArray, new DSFunction<JSONObject, NameToId>() {
            @Override
            public NameToId apply(JSONObject obj) {
                final Object name = obj.get("name");
                final Object id = obj.get("id");
                if (name instanceof String && id instanceof Long)
                    return new NameToId((String) name, (Long) id);
                else
                    return null;
            }
        });
    }

    /**
     * Same filtering as nameToIdList, but an entry whose "parent" is missing or not a string is
     * dropped too.
     */
    private static List<NameToIdWithParent> nameToIdWithParentList(Object jsonArray) {
        return jsonArrayToList(jsonArray, new DSFunction<JSONObject, NameToIdWithParent>() {
            @Override
            public NameToIdWithParent apply(JSONObject jsonObject) {
                final Object name = jsonObject.get("name");
                final Object id = jsonObject.get("id");
                final Object parent = jsonObject.get("parent");

                if (name instanceof String && id instanceof Long && parent instanceof String)
                    return new NameToIdWithParent((String) name, (Long) id, (String) parent);
                else
                    return null;
            }
        });
    }

}
