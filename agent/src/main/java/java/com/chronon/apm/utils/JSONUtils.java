/*
 * Renders a JSONStreamAware value to text by having it write itself into a StringWriter and
 * returning what was written.
 */
package java.com.chronon.apm.utils;

import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.io.IOException;
import java.io.StringWriter;

public class JSONUtils {

    public static String toJSONString(JSONStreamAware data) {
        StringWriter writer = new StringWriter();
        try {
            data.writeJSONString(writer);
        } catch (IOException e) {
            // a StringWriter does not throw
        }
        return writer.toString();
    }
}
