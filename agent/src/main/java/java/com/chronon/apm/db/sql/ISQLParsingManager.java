package java.com.chronon.apm.db.sql;

import java.com.chronon.apm.db.sql.parse.ParsedSQL;
import java.sql.ResultSetMetaData;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Maps a SQL statement to the operation and table it touches. The result is never null.
 */
public interface ISQLParsingManager {

    @Nonnull
    ParsedSQL parse(String sql, @CheckForNull ResultSetMetaData resultSetMetaData);
}
