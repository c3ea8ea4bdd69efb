/*
 * Covers three parts of what the agent reports. It parses the collector's id lists and drops
 * malformed entries. It reports RAM in bytes and rounds drip start times to the next whole minute.
 * It also extracts jar names and versions from classpath URLs, file URLs that point into jars, and
 * directories, reaching the two private helpers through reflection.
 */
package apm;

import org.junit.Test;

import java.com.chronon.apm.HardwareService;
import java.com.chronon.apm.connection.DataSenderService;
import java.com.chronon.apm.connection.IdInfo;
import java.com.chronon.apm.jarinfo.JarVersionExtractor;
import java.com.chronon.apm.libs.org.json.simple.parser.JSONParser;
import java.com.chronon.apm.libs.org.json.simple.parser.ParseException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Reading the collector's ids, the drip schedule and the jar versions that are reported.
 */
public class ReportingTest {

    @Test
    public void idsAreReadFromWellFormedEntriesOnly() throws Exception {
        // The metrics list has a valid entry, one without an id, one with a fractional id and a
        // bare number. Under parented, only the first entry has a parent.
        IdInfo ids = IdInfo.parse(new JSONParser(), "{\"metrics\":[{\"name\":\"JVM/Threads/daemon\",\"id\":3},"
                + "{\"name\":\"no id\"},{\"name\":\"fractional\",\"id\":5.0},7],"
                + "\"appList\":[{\"app\":\"shop\",\"data\":{\"noparent\":[{\"name\":\"/cart\",\"id\":9}],"
                + "\"parented\":[{\"name\":\"SQL/select/items\",\"id\":10,\"parent\":\"/cart\"},{\"name\":\"orphan\",\"id\":11}]}}]}");
        // Of the four metric entries only the first has an integral id and is kept.
        assertEquals(1, ids.metricToIds.size());
        assertEquals("JVM/Threads/daemon", ids.metricToIds.get(0).name);
        assertEquals(3, ids.metricToIds.get(0).id);
        IdInfo.AppMetricIds shop = ids.appMetricIdsList.get(0);
        assertEquals(9, shop.nameToIds.get(0).id);
        // The orphan entry has no parent, so the parented list keeps only the "/cart" child.
        assertEquals(1, shop.nameToIdWithParents.size());
        assertEquals("/cart", shop.nameToIdWithParents.get(0).parent);
        assertTrue(shop.async.isEmpty());
        // A missing async key gives an empty list, while missing SQL ids leave sqlToIds null.
        assertNull(shop.sqlToIds);
        assertFalse(ids.hasSQLIds());
        // An empty object parses to empty lists, not to null.
        assertTrue(IdInfo.parse(new JSONParser(), "{}").metricToIds.isEmpty());
    }

    @Test
    public void theRamIsReportedInBytes() {
        // The bound of half the physical memory fails any value given in kilobytes or megabytes,
        // while allowing some difference in how the memory is measured.
        long physical = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
        long ram = HardwareService.INSTANCE.getRam();
        assertTrue(ram + " of " + physical, ram >= physical / 2);
    }

    @Test(expected = ParseException.class)
    public void malformedIdsAreAParseException() throws Exception {
        // Truncated JSON must raise the parser's ParseException and not be read partly.
        IdInfo.parse(new JSONParser(), "{\"metrics\":[");
    }

    @Test
    public void dripsStartOnTheNextWholeMinute() throws Exception {
        // The method is private and static, hence setAccessible and invoke with a null target.
        Method round = DataSenderService.class.getDeclaredMethod("roundToNextWholeMinute", Date.class);
        round.setAccessible(true);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss.SSS");
        // 10:15:42.300 has its seconds and milliseconds cleared and is moved to 10:16:00.000.
        assertEquals("10:16:00.000", time.format(round.invoke(null, time.parse("10:15:42.300"))));
        // A time already on a whole minute still moves to the next minute, not to itself.
        assertEquals("10:16:00.000", time.format(round.invoke(null, time.parse("10:15:00.000"))));
    }

    /**
     * Writes a jar holding only a manifest; a null attribute name gives a manifest without a
     * version.
     */
    private static Path jar(Path dir, String name, String versionAttribute, String version) throws Exception {
        Path jar = dir.resolve(name);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (versionAttribute != null) {
            manifest.getMainAttributes().put(new Attributes.Name(versionAttribute), version);
        }
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.flush();
        }
        return jar;
    }

    @Test
    public void jarVersionsComeFromTheManifestAndNamesFromThePath() throws Exception {
        Path dir = Files.createTempDirectory("jars");
        Path implementation = jar(dir, "lib-a.jar", "Implementation-Version", "1.2");
        Path bundle = jar(dir, "lib-b.jar", "Bundle-Version", "3.0");
        Path lib = Files.createDirectories(dir.resolve("lib"));
        // lib holds a jar without a version and a zero-byte file that is not a valid jar.
        jar(lib, "lib-c.jar", null, null);
        Files.write(lib.resolve("no-manifest.jar"), new byte[0]);

        Method process = JarVersionExtractor.class.getDeclaredMethod("processModuleData", List.class, List.class, boolean.class);
        process.setAccessible(true);
        // The first list gives URL arrays; the second gives a file URL inside lib-b.jar (cut at
        // "!/") and the lib directory, whose jars are scanned.
        List<?> jars = (List<?>) process.invoke(new JarVersionExtractor(),
                Collections.singletonList(new URL[]{implementation.toUri().toURL()}),
                Collections.singletonList(new String[]{"file:" + bundle + "!/org/x/Y.class", lib + "/"}), false);
        HashSet<String> reported = new HashSet<>();
        for (Object jar : jars) {
            reported.add(jar.toString());
        }
        // lib-b's version comes from Bundle-Version, lib-c is reported with no version and
        // no-manifest.jar not at all.
        assertEquals(new HashSet<>(Arrays.asList("lib-a.jar 1.2", "lib-b.jar 3.0", "lib-c.jar  ")), reported);
    }
}
