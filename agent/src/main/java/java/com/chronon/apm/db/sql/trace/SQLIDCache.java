/*
 * Keeps an id per statement string, bounded at 300 entries; getId returns 0 for any statement that
 * is absent, including evicted ones.
 */
package java.com.chronon.apm.db.sql.trace;

import java.com.chronon.apm.libs.com.google.common.cache.Cache;
import java.com.chronon.apm.libs.com.google.common.cache.CacheBuilder;

public class SQLIDCache {

	private final Cache<String, Long> cache;
	
	public SQLIDCache() {
		this.cache = CacheBuilder.newBuilder().maximumSize(300).build();
	}

	public long getId(String statement){
		Long id = cache.getIfPresent(statement);
		if(id!=null){
			return id;
		}
		return 0l;
	}

	public void putId(String statement, long id){
		cache.put(statement, id);
	}

}
