package java.com.chronon.apm.db.sql;

import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.util.regex.Pattern;

public class DBUtils {

    private static final Pattern QUOTES = Pattern.compile("[`\"\\[\\]]");
    /**
     * Spaces, slashes and quotes make a name invalid. So does an empty string, since + needs at
     * least one character.
     */
    private static final Pattern METRIC_NAME = Pattern.compile("[\\w.$#@-]+");

    /**
     * Drops the quotes around database names: "users", `users` and [users] give users, and
     * [dbo].[users] gives dbo.users.
     */
    public static String unquoteDatabaseName(String name) {
        // Each quote character is removed wherever it appears, not only at the ends. A null name
        // throws NullPointerException.
        return QUOTES.matcher(name).replaceAll("");
    }

    /**
     * The metadata of a ResultSet that a statement returned, or null for any other result or when it
     * can't be read. It is read reflectively: the java.sql types are not visible to the boot loader
     * that defines the agent.
     */
    public static Object resultSetMetaData(Object result) {
        if (result != null) {
            try {
                return ReflectionUtils.invokePublic(result, "getMetaData");
            } catch (Exception e) {
                // not a result set
            }
        }
        return null;
    }

    /**
     * A name fit to stand in a metric name: letters, digits and _ . $ # @ - only.
     */
    public static boolean isValidMetricName(String name) {
        return name != null && METRIC_NAME.matcher(name).matches();
    }
}
