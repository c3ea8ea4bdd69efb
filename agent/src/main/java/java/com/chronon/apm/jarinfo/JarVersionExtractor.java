/*
 * Turns jar URLs and file paths into JarInfo name/version records by opening each jar and reading
 * its manifest. Every pair seen is remembered in jarNameToVersionsMap. processModuleData returns
 * only pairs not seen before, plus all remembered pairs when sendExisting is set. It is
 * synchronized because this map persists across calls. Each path is tried first as a jar, by
 * ending in or containing ".jar", then as a directory whose jar files are scanned one level deep.
 * Errors on a single path are swallowed, so the remaining paths are still processed.
 */
package java.com.chronon.apm.jarinfo;

import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.com.chronon.apm.libs.com.google.common.collect.Lists;
import java.com.chronon.apm.libs.com.google.common.collect.Maps;
import java.com.chronon.apm.utils.ExtensionFileFilter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * This class is responsible to process the given list of urls and extract their jar information
 */
public class JarVersionExtractor {

    /**
     * Limit on distinct jar names. Once it is reached, no new pair is recorded, not even a new
     * version of a known name.
     */
    private static final int MAX_JAR_COUNT = 1000;
    /**
     * Version used when a manifest has none of the three version attributes checked.
     */
    private static final String VERSION_UNKNOWN = " ";
    private static final String JAR_EXT = ".jar";

    /**
     * Compared exactly, case-sensitively, with the file name after everything up to the last '/'
     * is removed.
     */
    public final List<String> excludedJars =
            ImmutableList.of("tools.jar", "rt.jar", "dripstat.jar", "charsets.jar", "javaws.jar");

    private final Map<String, List<String>> jarNameToVersionsMap = Maps.newHashMap();

    synchronized List<JarInfo> processModuleData(final List<URL[]> pUrlsToProcess,
            final List<String[]> filePathsToProcess,
            final boolean sendExisting) {
        List<JarInfo> jarInfosContainer = new ArrayList<JarInfo>();

        if (sendExisting) {
            addAllExistingJars(jarInfosContainer);
        }

        // When the map is full, the arrays passed in are dropped, since the caller has already
        // removed them from its queues.
        if (jarNameToVersionsMap.size() < MAX_JAR_COUNT) {

            for (URL[] urls : pUrlsToProcess) {
                processUrls(urls, jarInfosContainer);
            }

            for (String[] strings : filePathsToProcess) {
                processStrings(strings, jarInfosContainer);
            }

        }

        return jarInfosContainer;
    }

    private void addAllExistingJars(final List<JarInfo> jarsContainer) {
        for (Map.Entry<String, List<String>> next: jarNameToVersionsMap.entrySet()) {
            for (String version: next.getValue()) {
                jarsContainer.add(new JarInfo(next.getKey(), version));
            }
        }
    }

    private void processStrings(final String[] pStrings, final List<JarInfo> jarsContainer) {
        if (pStrings != null) {
            for (String address: pStrings) {
                processFilePath(address, jarsContainer);
            }
        }
    }

    private void processUrls(final URL[] pUrls, final List<JarInfo> jarsContainer) {
        if (pUrls != null) {
            for (URL address: pUrls) {
                processUrl(address, jarsContainer);
            }
        }
    }

    private void processUrl(final URL address, final List<JarInfo> jarsContainer) {
        if (address != null) {
            // URL.getFile returns the path plus any query, as written in the URL, without decoding
            // escapes.
            String file = address.getFile();
            processFilePath(file, jarsContainer);
        }
    }

    private void processFilePath(final String address, final List<JarInfo> jarsContainer) {
        try {
            if (address != null) {
                if (!checkAndHandleJar(address, jarsContainer)) {
                    checkAndHandleDirectory(address, jarsContainer);
                }
            }
        }
        catch (Exception e) {
            // ignored
        }
    }

    private boolean checkAndHandleDirectory(final String directory, final List<JarInfo> jarsContainer) {
        boolean wasDir = false;
        try {
            // Only paths ending in the file separator are treated as directories. A directory path
            // without it yields nothing.
            if (directory.endsWith(File.separator)) {
                File dir = new File(directory);
                if (dir.isDirectory()) {
                    wasDir = true;
                    File[] jarFiles = dir.listFiles(new ExtensionFileFilter(JAR_EXT));
                    if (jarFiles != null) {
                        for (File jFile: jarFiles) {
                            processJar(jFile.getAbsolutePath(), jarsContainer);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // ignored
        }

        return wasDir;
    }

    private boolean checkAndHandleJar(final String filePath, final List<JarInfo> jarsContainer) {
        boolean wasJar = false;
        try {
            if (filePath.endsWith(JAR_EXT)) {
                processJar(filePath, jarsContainer);
                wasJar = true;
            }
            else {
                // Handles a path with ".jar" inside it. "file:/opt/app.jar!/x/" has a colon at 4,
                // so the name is "/opt/app.jar". "/opt/app.jar!/" has no colon and gives the same
                // name. A ".jar" at index 0 is not matched.
                int jarIndex = filePath.indexOf(JAR_EXT);
                if (jarIndex > 0) {
                    int colonIndex = filePath.indexOf(':');
                    String name;
                    if (colonIndex > 0) {
                        name = filePath.substring(colonIndex + 1, jarIndex + JAR_EXT.length());
                    }
                    else {
                        name = filePath.substring(0, jarIndex + JAR_EXT.length());
                    }

                    processJar(name, jarsContainer);
                    wasJar = true;
                }
            }
        }
        catch (Exception e) {
            // ignored
        }

        return wasJar;
    }

    /**
     * Tries Implementation-Version, then Specification-Version, then Bundle-Version, then
     * VERSION_UNKNOWN. It returns null only when the jar has no manifest, in which case processJar
     * records nothing.
     */
    private static String extractVersionFromManifest(final JarFile jarFile) throws IOException {
        String version = null;
        Manifest manifest = jarFile.getManifest();
        if (manifest != null) {
            Attributes attributes = manifest.getMainAttributes();
            if (attributes != null) {
                version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                if (version == null) {
                    version = attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
                    if (version == null) {
                        version = attributes.getValue(new Attributes.Name("Bundle-Version"));
                        if (version == null) {
                            version = VERSION_UNKNOWN;
                        }
                    }
                }
            }
        }

        return version;
    }

    private void processJar(final String fileName, final List<JarInfo> jarsContainer) {
        try {
            File file = new File(fileName);
            // Missing files are skipped before JarFile would throw.
            if (!file.exists()) {
                return;
            }
            JarFile jarFile = new JarFile(file);
            try {
                String versionFromManifest = extractVersionFromManifest(jarFile);
                if (versionFromManifest != null) {
                    addJarAndVersion(fileName, versionFromManifest, jarsContainer);
                }
            }
            finally {
                jarFile.close();
            }
        }
        catch (Exception e) {
            // ignored
        }
    }

    private void addJarAndVersion(final String jarFile, final String version, final List<JarInfo> jarsContainer) {
        if (jarFile != null) {
            String theVersion = (version == null ? VERSION_UNKNOWN : version);
            // Only the final '/'-separated segment, trimmed, is kept. For example,
            // "/opt/lib/a.jar" becomes "a.jar".
            String jarName = parseJarName(jarFile);

            if (canAddJar()) {
                doAdd(jarName, theVersion, jarsContainer);
            }
        }
    }

    private boolean canAddJar() {
        return jarNameToVersionsMap.size() < MAX_JAR_COUNT;
    }

    private static String parseJarName(final String jarName) {
        String jar = null;

        if (jarName != null) {
            int index = jarName.lastIndexOf('/');
            if (index > 0 && index < jarName.length()) {
                jar = jarName.substring(index + 1);
            }
            else {
                jar = jarName;
            }

            jar = jar.trim();
        }

        return jar;
    }

    /**
     * Each name/version pair is added to the output only the first time it is seen. Excluded names
     * are never recorded.
     */
    private void doAdd(final String jarFile, final String version, final List<JarInfo> jarsContainer) {
        if (!excludedJars.contains(jarFile)) {
            List<String> versionList = jarNameToVersionsMap.get(jarFile);

            if (versionList == null) {
                versionList = Lists.newArrayList();
                jarNameToVersionsMap.put(jarFile, versionList);
            }

            if (!versionList.contains(version)) {
                versionList.add(version);
                jarsContainer.add(new JarInfo(jarFile, version));
            }
        }
    }

}
