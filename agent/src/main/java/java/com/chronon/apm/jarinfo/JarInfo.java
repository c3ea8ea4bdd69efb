/*
 * Holds a jar name and a version. It writes them through json-simple as a two-entry JSON object,
 * and toString gives the same pair separated by a space.
 */
package java.com.chronon.apm.jarinfo;

import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.io.IOException;
import java.io.Writer;

/**
 * A jar and its version, written as {"name": ..., "version": ...}.
 */
public class JarInfo implements JSONStreamAware {
    private final String jarName;
    private final String version;

    public JarInfo(String jarName, String version) {
        this.jarName = jarName;
        this.version = version;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        // Guava's ImmutableMap.of rejects null values, so both fields must be non-null when this
        // is written.
        JSONValue.writeJSONString(ImmutableMap.of("name", jarName, "version", version), out);
    }

    @Override
    public String toString() {
        // jarName is a String, so the char ' ' is appended as a space rather than added as a
        // number.
        return jarName + ' ' + version;
    }
}
