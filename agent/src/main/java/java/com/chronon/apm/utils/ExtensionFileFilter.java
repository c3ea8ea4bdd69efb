package java.com.chronon.apm.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose name ends with the extension, in any case.
 */
public class ExtensionFileFilter implements FileFilter {
    private final String ext;

    public ExtensionFileFilter(String ext) {
        // Lowercased once, so "JAR" accepts "lib.Jar". Without a dot, "jar" also accepts "xjar".
        this.ext = ext.toLowerCase();
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().toLowerCase().endsWith(ext);
    }
}
