package java.com.chronon.apm.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Hostname {

    /**
     * The local host's name, or "unknown" when it cannot be resolved.
     */
    public static String getHostname() {
        try {
            // Resolving the local host may query name services and take time.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "unknown";
        }
    }
}
