/*
 * Stats that also count errors; the count is merged along with the base stats and written as one
 * extra number at the end of the JSON array.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.com.chronon.apm.libs.org.json.simple.JSONArray;
import java.io.IOException;
import java.io.Writer;

/**
 * Extends Stats to include the count of errors
 */
public class ErrorCountedStats extends Stats {

    private int errorCount;

    void addError() {
        errorCount++;
    }

    @Override
    void merge(Stats stats) {
        super.merge(stats);

        // Merging a plain Stats adds nothing to the error count.
        if (stats instanceof ErrorCountedStats)
            errorCount += ((ErrorCountedStats)stats).errorCount;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {

        final ImmutableList.Builder<Number> builder = ImmutableList.builder();
        // With the debug stats-in-millis setting on, debugJsonList supplies the base values
        // instead of jsonList; either way the count goes last, so base [a, b, c] becomes [a, b, c,
        // errorCount].
        if (AgentConfig.INSTANCE.isDebug_statsInMillis())
            builder.addAll(debugJsonList());
        else
            builder.addAll(jsonList());

        builder.add(errorCount);
        JSONArray.writeJSONString(builder.build(), out);
    }
}
