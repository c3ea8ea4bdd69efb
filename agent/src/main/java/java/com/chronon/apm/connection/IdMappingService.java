/*
 * Keeps the ids from IdInfo batches in concurrent lookup maps: global metric ids by name, and per
 * app plain ids by name plus parented and async ids nested by parent and then name. addAll merges
 * each batch in, overwriting the id of a name already present, and the getters return null when
 * the app, parent or name is unknown. SQL ids carried in IdInfo are not stored here.
 */
package java.com.chronon.apm.connection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IdMappingService {

    static class AppIds {
        final Map<String, Long> nameToIdMap = new ConcurrentHashMap<>();
        final Map<String, Map<String, Long>> parentedNameToIdMap = new ConcurrentHashMap<>();
        final Map<String, Map<String, Long>> asyncIdMap = new ConcurrentHashMap<>();
    }

    private final Map<String, Long> metricToIdMap = new ConcurrentHashMap<>();
    private final Map<String, AppIds> appToIdsMap = new ConcurrentHashMap<>();


    public void addAll(IdInfo idInfo) {
        for (NameToId nameToId : idInfo.metricToIds) {
            metricToIdMap.put(nameToId.name, nameToId.id);
        }

        for (IdInfo.AppMetricIds appMetricIds : idInfo.appMetricIdsList) {
            final String appName = appMetricIds.appName;
            // An app's maps are created the first time it appears; later batches for the same app
            // add into the same AppIds.
            AppIds curAppIds = appToIdsMap.get(appName);
            if (curAppIds == null) {
                curAppIds = new AppIds();
                appToIdsMap.put(appName, curAppIds);
            }

            for (NameToId nameToId : appMetricIds.nameToIds) {
                curAppIds.nameToIdMap.put(nameToId.name, nameToId.id);
            }

            storeParentedIds(curAppIds.parentedNameToIdMap, appMetricIds.nameToIdWithParents);
            storeParentedIds(curAppIds.asyncIdMap, appMetricIds.async);

        }
    }

    /**
     * Groups entries by parent, creating the inner map on first use; an entry (name "b", id 3,
     * parent "a") ends up as storedIdMap["a"]["b"] = 3.
     */
    private static void storeParentedIds(Map<String, Map<String, Long>> storedIdMap, List<NameToIdWithParent> idList) {
        for (NameToIdWithParent nameToIdWithParent : idList) {
            final String parent = nameToIdWithParent.parent;
            Map<String, Long> nameIdMap = storedIdMap.get(parent);
            if (nameIdMap == null) {
                nameIdMap = new ConcurrentHashMap<>();
                storedIdMap.put(parent, nameIdMap);
            }
            nameIdMap.put(nameToIdWithParent.name, nameToIdWithParent.id);
        }
    }

    public Long getMetricId(String name) {
        return metricToIdMap.get(name);
    }

    public Long getId(String app, String name) {
        final AppIds appIds = appToIdsMap.get(app);
        if (appIds != null) {
            return appIds.nameToIdMap.get(name);
        }
        return null;
    }

    /**
     * The async flag picks which nested map is searched, so the same parent and name can hold
     * different ids in the two.
     */
    public Long getParentedId(String app, String name, String parent, boolean async) {
        final AppIds appIds = appToIdsMap.get(app);
        if (appIds != null) {
            final Map<String, Map<String, Long>> parentedIdMap = async ? appIds.asyncIdMap : appIds.parentedNameToIdMap;

            final Map<String, Long> nameIdMap = parentedIdMap.get(parent);
            if (nameIdMap != null) {
                return nameIdMap.get(name);
            }
        }
        return null;
    }

}
