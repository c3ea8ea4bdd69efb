/*
 * Finds the jar that holds the Agent class and reads attributes from its manifest. getJarLocation
 * asks the system class loader for the Agent class file's URL and takes the file path from it;
 * getManifestAttribute opens that jar, reads one main attribute and closes it again, and
 * getVersion uses it for the version. In debug mode no jar is looked up: the location is null and
 * the version is fixed.
 */
package java.com.chronon.apm.utils;

import java.com.chronon.apm.Agent;
import java.com.chronon.apm.Log;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.jar.JarFile;

public class AgentJarFile {

	public static File getJarLocation() {
	    if (Log.DEBUG_MODE) {
	        System.err.println("ERROR: getJarLocation() should NOT be called in debug mode");
	        return null;
	    }
	    
		final String clsName = Agent.class.getName().replace('.', '/');
		final String resourceString = ClassLoader.getSystemClassLoader()
				.getResource(clsName + ".class").toString();
		// Keeps the text between "file:" and the first '!', so
		// jar:file:/opt/agent.jar!/x/Agent.class gives /opt/agent.jar.
		String path = resourceString.substring(resourceString.indexOf("file:") +
				"file:".length());
		path = path.substring(0, path.indexOf('!'));
		
		try {
            // Decodes percent escapes such as %20 to a space, keeping a plus sign, which a file
            // URL leaves as is; on failure the undecoded path is used.
            path = URLDecoder.decode(path.replace("+", "%2B"), "utf-8");
        } catch (final UnsupportedEncodingException e) {
            Log.exception(e);
        }

		return new File(path);
	}

	public static String getVersion() {
	    if (Log.DEBUG_MODE) {
	        return "1.0.0";
	    }
	    
	    return getManifestAttribute("APM-Agent-Version");
	}

	private static JarFile getAgentJarFile() throws IOException {
		return new JarFile(getJarLocation());
	}

	private static String getManifestAttribute(final String name) {
		try (final JarFile jarFile = getAgentJarFile()) {
			return jarFile.getManifest().getMainAttributes().getValue(name);
		} catch (final IOException e) {
			Log.exception(e);
		}

		return null;
	}
}
