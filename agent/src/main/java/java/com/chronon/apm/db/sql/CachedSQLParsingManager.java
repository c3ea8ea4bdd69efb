/*
 * Memoizes SQL parsing: each distinct statement string is parsed once by the wrapped manager, and
 * the result is kept in a cache bounded at 100 entries that is created on the first parse. Any
 * failure while loading returns ParsedSQL.NIL instead of propagating.
 */
package java.com.chronon.apm.db.sql;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.db.sql.parse.ParsedSQL;
import java.com.chronon.apm.db.sql.parse.SQLParsingManager;
import java.com.chronon.apm.libs.com.google.common.cache.Cache;
import java.com.chronon.apm.libs.com.google.common.cache.CacheBuilder;
import java.util.concurrent.Callable;

public class CachedSQLParsingManager implements ISQLParsingManager {
    private final SQLParsingManager parsingManager;
    /**
     * Volatile so that the double-checked creation in fetchCache hands other threads a fully built
     * cache.
     */
    private volatile Cache<String, ParsedSQL> cache;

    public CachedSQLParsingManager(SQLParsingManager parsingManager) {
        this.parsingManager = parsingManager;
    }

    private Cache<String, ParsedSQL> fetchCache() {
        if (cache == null) {
            synchronized (this) {
                if (cache == null) {
                    cache = CacheBuilder.newBuilder().maximumSize(100).build();
                }
            }
        }
        return cache;
    }

    public ParsedSQL parse(final String sql, final Object resultSetMetaData){
        try {
            // The key is the SQL text alone, so the metadata given on the first call decides the
            // cached result for that text.
            return fetchCache().get(sql, new Callable<ParsedSQL>() {
                public ParsedSQL call() {
                    return parsingManager.parse(sql, resultSetMetaData);
                }
            });
        } catch (Exception ex) {
            Log.logger.debug("in parsed sql cache", ex);
            return ParsedSQL.NIL;
        }
    }
}
