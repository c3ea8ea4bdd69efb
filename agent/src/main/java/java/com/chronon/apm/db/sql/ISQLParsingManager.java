package java.com.chronon.apm.db.sql;

import java.com.chronon.apm.db.sql.parse.ParsedSQL;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Maps a SQL statement to the operation and table it touches. The result is never null. The result
 * set metadata is passed as an Object, because the boot loader that defines the agent does not see
 * the java.sql types.
 */
public interface ISQLParsingManager {

    @Nonnull
    ParsedSQL parse(String sql, @CheckForNull Object resultSetMetaData);
}
