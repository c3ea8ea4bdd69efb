/*
 * Accumulates one app's per-transaction-name statistics: total durations and error counts per
 * name, child metric stats grouped under each name, async child stats, and up to 20 distinct
 * exceptions keyed by name and class. Each processTxn call folds one transaction into these maps.
 * createIdMap later moves every entry whose name the mapping service resolves into an id-keyed
 * form. writeJSONString emits both the named and id-keyed maps. The maps are plain HashMaps, and
 * this class does no locking of its own.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.connection.IdMappingService;
import java.com.chronon.apm.errors.ExceptionData;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.com.chronon.apm.libs.com.google.common.collect.Maps;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TxnStatsCollection implements JSONStreamAware {
    /**
     * Custom segments are collapsed only when a transaction has more than 15 child metric entries;
     * at exactly 15 nothing changes.
     */
    private static final int MAX_CHILD_SEGMENTS = 15;
    private final String appName;
    private final boolean dbg_instantPrintTxns;
    /**
     * Keyed by transaction name until createIdMap, after which resolved names are re-keyed by
     * their id string.
     */
    private final Map<String, ErrorCountedStats> statsMap = Maps.newHashMap();
    /**
     * Transaction name to scope to stats; an entry stays here until createIdMap resolves it.
     */
    private final Map<String, Map<String, Stats>> scopedStatsNamedMap = Maps.newHashMap();
    /**
     * Flat map from id string to stats, since one id from getParentedId stands for both the parent
     * and the scope.
     */
    private final Map<String, Stats> scopedStatsIdMap = Maps.newHashMap();

    /**
     * Same layout as the scoped maps, but scope keys carry an "Async" prefix.
     */
    private final Map<String, Map<String, Stats>> asyncStatsNamedMap = Maps.newHashMap();
    private final Map<String, Stats> asyncStatsIdMap = Maps.newHashMap();

    private static final int EXCEPTION_LIST_MAX = 20;
    /**
     * The list and exceptionMap hold the same ExceptionData objects; the list keeps insertion
     * order and is capped at 20.
     */
    private final List<ExceptionData> exceptionList = new ArrayList<>(EXCEPTION_LIST_MAX);
    private final HashMap<String, ExceptionData> exceptionMap = new HashMap<>();

    /**
     * Exception class names that are neither counted as errors nor recorded.
     */
    private final Set<String> excludedExceptions;

    public TxnStatsCollection(String appName, Set<String> excludedExceptions, AgentConfig agentConfig) {
        this.appName = appName;
        this.excludedExceptions = excludedExceptions;
        this.dbg_instantPrintTxns = agentConfig.isDebug_instantPrintTxnStats();
    }

    private boolean validException(ExceptionData exceptionData) {
        return exceptionData != null //
                && !excludedExceptions.contains(exceptionData.exceptionCls);
    }

    private void addException(ExceptionData exceptionData) {
        // The key joins transaction name and exception class, so the same class thrown in two
        // transactions gives two entries.
        String id = exceptionData.txName + exceptionData.exceptionCls;
        ExceptionData data = exceptionMap.get(id);
        // A new key is stored only while the list has room; after 20 distinct keys, new kinds are
        // dropped but already stored ones keep counting.
        if (data == null && exceptionList.size() < EXCEPTION_LIST_MAX) {
            exceptionMap.put(id, exceptionData);
            exceptionList.add(exceptionData);
            data = exceptionData;
        }
        if (data != null) {
            // The count is incremented on the stored instance, so repeats add to the first object
            // recorded, not to the one passed in.
            data.count++;
        }
    }

    /**
     * when txn is unnamed, errors and async stats are not processed.
     */
    void processTxn(TransactionRoot transaction) {
        String txnName = transaction.getName();
        long totalDuration = transaction.getTotalDuration();
        // Null names are grouped under one bucket; the same constant is what isUnNamed recognizes.
        if (txnName == null) {
            txnName = TransactionRoot.UNNAMED_TXN;
        }
        ErrorCountedStats txnStats = statsMap.get(txnName);
        if (txnStats == null) {
            txnStats = new ErrorCountedStats();
            statsMap.put(txnName, txnStats);
        }

        // The unnamed bucket records duration and child metrics but never errors.
        if (!isUnNamed(txnName)) {
            handleError(transaction, txnStats);
        }

        // Duration is added for every transaction, named or not, after any error has been counted.
        txnStats.add(totalDuration);

        Map<String, Stats> childStats = transaction.getMetricStats();
        if (!childStats.isEmpty()) {
            // This edits the map returned by getMetricStats in place before it is merged.
            collapseCustomSegments(childStats);
            addChildStats(scopedStatsNamedMap, txnName, childStats, false);
        }

        // Async stats are taken only for named transactions whose async state is an AsyncTxnState.
        if (!isUnNamed(txnName) && transaction.getAsyncState() instanceof AsyncTxnState) {
            Map<String, Stats> asyncStats = ((AsyncTxnState) transaction.getAsyncState()).computeAsyncStats();
            if (asyncStats != null && !asyncStats.isEmpty()) {
                addChildStats(asyncStatsNamedMap, txnName, asyncStats, true);
            }
        }

        if (dbg_instantPrintTxns) {
            // Prints the whole collection after every transaction, not just this one.
            dbgPrint();
        }
    }

    private static boolean isUnNamed(String txnName) {
        // Reference comparison works only because processTxn assigns this exact constant, and Java
        // interns constant strings; a transaction whose own name equals this text but is built at
        // runtime is not treated as unnamed.
        return txnName == TransactionRoot.UNNAMED_TXN;
    }

    /**
     * counts an error for a non-excluded exception or a response error; only the exception is recorded.
     */
    private void handleError(TransactionRoot transaction, ErrorCountedStats txnStats) {
        ExceptionData exceptionData = transaction.getExceptionData();
        boolean validException = validException(exceptionData);

        // A response error counts as an error even when there is no exception or the exception
        // class is excluded.
        boolean hasError = validException || transaction.hasResponseError();

        if (hasError) {
            txnStats.addError();
            if (validException) {
                addException(exceptionData);
            }
        }
    }

    /**
     * The map argument may be either the scoped or the async named map; the parameter name hides
     * the field of the same name.
     */
    private static void addChildStats(Map<String, Map<String, Stats>> scopedStatsNamedMap, String txnName,
            Map<String, Stats> childStats, boolean isAsync) {
        Map<String, Stats> scopedStats = scopedStatsNamedMap.get(txnName);
        if (scopedStats == null) {
            scopedStats = new HashMap<>();
            scopedStatsNamedMap.put(txnName, scopedStats);
        }
        for (Map.Entry<String, Stats> entry : childStats.entrySet()) {
            String scope = entry.getKey();
            if (isAsync) {
                // Both forms land on one key: "/db" becomes "Async/db", and "db" also becomes
                // "Async/db".
                if (scope.startsWith("/")) {
                    scope = "Async" + scope;
                } else {
                    scope = "Async/" + scope;
                }
            }
            Stats stats = scopedStats.get(scope);
            if (stats == null) {
                stats = new Stats();
                scopedStats.put(scope, stats);
            }
            // Merges into the running total, so repeated transactions with the same name and scope
            // accumulate in one Stats.
            stats.merge(entry.getValue());
        }
    }

    private void dbgPrint() {
        try {
            StringWriter stringWriter = new StringWriter();
            // Any failure while serializing or printing is swallowed, so debug output never
            // interrupts processing.
            writeJSONString(stringWriter);
            System.out.println(stringWriter.toString());
        } catch (Exception e) {
            // be silent
        }
    }

    /**
     * Example: 16 entries, 5 of them starting with "Custom/", become 11 entries plus one
     * "Custom/all" holding the merged 5, or 12 in total.
     */
    private static void collapseCustomSegments(Map<String, Stats> childStats) {
        if (childStats.size() > MAX_CHILD_SEGMENTS) {
            // Matching entries are collected first and removed afterwards, so the map is not
            // changed while its entry set is being iterated.
            List<Map.Entry<String, Stats>> customEntries = new ArrayList<>();

            for (Map.Entry<String, Stats> entry : childStats.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("Custom/")) {
                    customEntries.add(entry);
                }
            }

            if (!customEntries.isEmpty()) {
                Stats stats = new Stats();
                for (Map.Entry<String, Stats> entry : customEntries) {
                    childStats.remove(entry.getKey());
                    stats.merge(entry.getValue());
                }
                // An existing "Custom/all" key also starts with "Custom/", so it is merged into
                // the new total rather than overwritten.
                childStats.put("Custom/all", stats);
            }
        }
    }

    // util methods for id mapping
    public void createIdMap(IdMappingService mappingService) {
        replaceWithId(mappingService, statsMap);
        putIdIntoMap(mappingService, scopedStatsNamedMap, scopedStatsIdMap, false);
        putIdIntoMap(mappingService, asyncStatsNamedMap, asyncStatsIdMap, true);
        // Exception transaction names are swapped for their id string when one exists; the
        // exceptionMap keys are left as built.
        for (ExceptionData exceptionData : exceptionList) {
            Long txId = mappingService.getId(appName, exceptionData.txName);
            if (txId != null) {
                exceptionData.txName = txId.toString();
            }
        }
    }


    private void putIdIntoMap(IdMappingService mappingService, Map<String, Map<String, Stats>> parentedNamedMap, Map<String, Stats> parentedIdMap,
            boolean isAsync) {
        // Matches are removed only after the loop ends, so neither the outer nor the inner map is
        // changed during iteration.
        List<String[]> matchedParentedKeys = new ArrayList<>();
        for (Map.Entry<String, Map<String, Stats>> entry : parentedNamedMap.entrySet()) {
            String parent = entry.getKey();
            for (Map.Entry<String, Stats> nameToStats : entry.getValue().entrySet()) {
                String name = nameToStats.getKey();
                // The id depends on app, scope name, parent name and the async flag, so one scope
                // under two parents can map to two ids.
                Long idForScoped = mappingService.getParentedId(appName, name, parent, isAsync);
                if (idForScoped != null) {
                    matchedParentedKeys.add(new String[]{name, parent});
                    parentedIdMap.put(idForScoped.toString(), nameToStats.getValue());
                }
            }
        }

        for (String[] matchedParentedKey : matchedParentedKeys) {
            String name = matchedParentedKey[0];
            String parent = matchedParentedKey[1];
            Map<String, Stats> nameToStatsMap = parentedNamedMap.get(parent);
            if (nameToStatsMap != null) {
                nameToStatsMap.remove(name);
                // A parent whose scopes have all been resolved is dropped from the named map.
                if (nameToStatsMap.isEmpty()) {
                    parentedNamedMap.remove(parent);
                }
            }
        }

    }

    public List<ExceptionData> getExceptionList() {
        return exceptionList;
    }


    private <T> void replaceWithId(IdMappingService mappingService, Map<String, T> map) {
        // Resolved entries go into a separate map first, so the source map is not modified while
        // it is iterated. Matched names are then removed and the id keys added.
        Map<String, T> idMap = Maps.newHashMap();
        HashSet<String> matchedKeys = new HashSet<>();

        for (Map.Entry<String, T> entry : map.entrySet()) {
            String key = entry.getKey();
            Long id = mappingService.getId(appName, key);
            if (id != null) {
                idMap.put(id.toString(), entry.getValue());
                matchedKeys.add(key);
            }
        }
        for (String key : matchedKeys) {
            map.remove(key);
        }
        for (Map.Entry<String, T> entry : idMap.entrySet()) {
            map.put(entry.getKey(), entry.getValue());
        }
    }


    @Override
    public void writeJSONString(Writer out) throws IOException {
        // Output shape: noParent holds per-name totals, while parent and async each hold a named
        // part and an id part.
        JSONValue.writeJSONString(ImmutableMap.of(
                "noParent", statsMap,
                "parent", ImmutableMap.of("named", scopedStatsNamedMap, "id", scopedStatsIdMap),
                "async", ImmutableMap.of("named", asyncStatsNamedMap, "id", asyncStatsIdMap))
                , out);
    }
}
