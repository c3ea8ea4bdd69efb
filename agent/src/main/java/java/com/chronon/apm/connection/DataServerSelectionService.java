/*
 * Picks the data server base URL once. If NetworkConnector already has one nothing is done;
 * otherwise DC1 is tried, then DC2, and the first that passes is stored. Behind a proxy no ping is
 * sent, so DC1 is accepted straight away. A false result tells the caller to retry later.
 */
package java.com.chronon.apm.connection;

import java.com.chronon.apm.Log;

public class DataServerSelectionService {

    private static final String DC1 = "datacollector.metricvendor.example";
    private static final String DC2 = "datacollector2.metricvendor.example";

    static boolean setDataServerIfNeeded(boolean ssl, boolean hasProxy) {
        if (NetworkConnector.hasDataServer()) {
            return true;
        }

        String dataServer = chooseDataServer(ssl, hasProxy);
        if (dataServer != null) {
            Log.logger.info("Using Data Server: " + dataServer);
            NetworkConnector.setDataServer(dataServer);
            return true;
        } else {
            Log.logger.warn("Couldn't connect to any valid data server");
            return false;
        }
    }


    private static String chooseDataServer(boolean ssl, boolean hasProxy) {

        String baseUri = checkDataServer(DC1, ssl, hasProxy);
        if (baseUri == null) {
            baseUri = checkDataServer(DC2, ssl, hasProxy);
        }
        return baseUri;
    }

    private static String checkDataServer(String dataServer, boolean ssl, boolean hasProxy) {
        String baseUri = "http" + (ssl ? "s" : "") + "://" + dataServer;

        try {
            if (hasProxy) {
                return baseUri;
            } else {
                String pingResponse = RawNetworkReaderWriter.httpGet(baseUri + NetworkConnector.API_PATH + "/ping");

                // Only the exact body "pinged" is accepted; any other body, including null,
                // rejects this server.
                if (!"pinged".equals(pingResponse)) {
                    return null;
                }
            }
            return baseUri;

        } catch (Exception e) {
            Log.warn("Error checking data server", e);
            return null;
        }
    }
}
