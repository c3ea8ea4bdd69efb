package java.com.chronon.apm.db.sql;

import java.util.regex.Pattern;

public class DBUtils {

    private static final Pattern QUOTES = Pattern.compile("[`\"\\[\\]]");
    private static final Pattern METRIC_NAME = Pattern.compile("[\\w.$#@-]+");

    /**
     * Drops the quotes around database names: "users", `users` and [users] give users, and
     * [dbo].[users] gives dbo.users.
     */
    public static String unquoteDatabaseName(String name) {
        return QUOTES.matcher(name).replaceAll("");
    }

    /**
     * A name fit to stand in a metric name: letters, digits and _ . $ # @ - only.
     */
    public static boolean isValidMetricName(String name) {
        return name != null && METRIC_NAME.matcher(name).matches();
    }
}
