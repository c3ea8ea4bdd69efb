/*
 * Sends HTTP POST requests to the data server: an init call that trades a license key and
 * environment info for an auth token, and data calls sent with that token. setDataServer must run
 * first, since every URL field stays null until then. Each request gets proxy settings, common
 * headers and timeouts from setStandardHeaders and a deflate-compressed JSON body from
 * RawNetworkReaderWriter. Reading the status code then completes the exchange. Failures are logged
 * and turned into a null token or an ERROR result instead of being thrown.
 */
package java.com.chronon.apm.connection;

import java.com.chronon.apm.EnvironmentInfo;
import java.com.chronon.apm.Log;
import java.com.chronon.apm.libs.com.github.kevinsawicki.http.HttpRequest;
import java.com.chronon.apm.libs.com.google.common.base.Strings;
import java.com.chronon.apm.libs.org.json.simple.JSONObject;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.com.chronon.apm.utils.AgentJarFile;
import java.com.chronon.apm.utils.JSONUtils;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;

class NetworkConnector {
    static final String API_PATH = "/agent/v1";

    private volatile static String BASE_URI;
    private volatile static String URL_INIT;
    private volatile static String URL_MULTIAPPINIT;
    public volatile static String URL_DATA;
    public volatile static String URL_MODULES;
    public volatile static String URL_ENVUDPATE;

    private static final String APPLICATION_JSON = "application/json";
    private static final String X_LICENSE_KEY = "X-License-Key";
    private static final String X_AUTH_TOKEN = "X-Auth-Token";
    private static final String X_APP_NAME = "X-App-Name";
    private static final String KEY_AUTHTOKEN = "authtoken";

    private static final String AGENT_VERSION = AgentJarFile.getVersion();
    private static final String USER_AGENT = "DripStat " + AGENT_VERSION;

    public volatile static boolean auditMode;
    public volatile static boolean useSSL = true;

    public enum DataSendResult {
        OK, AUTH_TOKEN_EXPIRED, ERROR
    }

    public static volatile DSProxy proxy = null;
    private volatile static boolean dataServerSet = false;

    /**
     * For a root R, URL_DATA becomes R/agent/v1/v7/data; the flag is written last, so a thread
     * that sees hasDataServer true also sees every URL.
     */
    static void setDataServer(final String dataServerUri) {
        BASE_URI = dataServerUri + API_PATH;
        URL_INIT = BASE_URI + "/init";
        URL_MULTIAPPINIT = BASE_URI + "/multiappInit";
        URL_DATA = BASE_URI + "/v7/data";
        URL_MODULES = BASE_URI + "/moduleUpdate";
        URL_ENVUDPATE = BASE_URI + "/envUpdate";
        dataServerSet = true;

    }

    public static boolean hasDataServer() {
        return dataServerSet;
    }

    private static HttpRequest createInitialConnectRequest(AppID appID, EnvironmentInfo environmentInfo) {
        // With autoAppNaming the multi-app endpoint is used and no X-App-Name header is sent.
        final String urlInit = appID.autoAppNaming ? URL_MULTIAPPINIT : URL_INIT;
        HttpRequest httpRequest = setStandardHeaders(HttpRequest.post(urlInit));
        httpRequest.header(X_LICENSE_KEY, appID.licenseKey);
        if (!appID.autoAppNaming) {
            httpRequest.header(X_APP_NAME, appID.appName);
        }

        // Logging happens before writeData because request properties can no longer be read or set
        // once the connection is opened for the body.
        if (auditMode) {
            final String headerStr = createHeaderString(httpRequest, X_LICENSE_KEY, X_APP_NAME);
            Log.logger.info(httpRequest + "\n" + headerStr + "\n" + JSONUtils.toJSONString(environmentInfo));
        }

        RawNetworkReaderWriter.writeData(httpRequest, true, environmentInfo);
        return httpRequest;
    }


    private static HttpRequest createDataSendRequest(String authToken, JSONStreamAware data, String url) {
        HttpRequest httpRequest = setStandardHeaders(HttpRequest.post(url));
        httpRequest.header(X_AUTH_TOKEN, authToken);

        if (auditMode) {
            final String headerStr = createHeaderString(httpRequest, X_AUTH_TOKEN);
            Log.logger.info(httpRequest + "\n" + headerStr + "\n" + JSONUtils.toJSONString(data));
        }

        RawNetworkReaderWriter.writeData(httpRequest, true, data);
        return httpRequest;
    }

    private static String createHeaderString(HttpRequest request, String... headerNames) {
        StringBuilder b = new StringBuilder("Headers - ");
        for (String headerName : headerNames) {
            String s = '\t' + headerName + ": " + request.getConnection().getRequestProperty(headerName);
            b.append(s);
        }
        return b.toString();
    }

    private static HttpRequest setStandardHeaders(HttpRequest httpRequest) {
        // Basic proxy authentication is added only when both user and password are non-empty;
        // otherwise the proxy is used without credentials.
        if (proxy != null) {
            httpRequest.useProxy(proxy.host, proxy.port);
            if (!Strings.isNullOrEmpty(proxy.user) && !Strings.isNullOrEmpty(proxy.pass))
                httpRequest.proxyBasic(proxy.user, proxy.pass);
        }

        // Timeouts are 15000 ms to connect and 35000 ms to read; uncompress(true) lets body()
        // decode gzip replies.
        return httpRequest
                .accept(APPLICATION_JSON)
                .contentType(APPLICATION_JSON)
                .userAgent(USER_AGENT)
                .connectTimeout((int) TimeUnit.SECONDS.toMillis(15))
                .readTimeout((int) TimeUnit.SECONDS.toMillis(35))

                .acceptGzipEncoding()
                .uncompress(true);

    }

    public static String fetchInitialAuthToken(AppID appID, EnvironmentInfo environmentInfo) {
        try {
            // A ConnectorHttpException thrown while writing the body is a HttpRequestException, so
            // it lands in the catch below just like a failure in code().
            final HttpRequest httpRequest = createInitialConnectRequest(appID, environmentInfo);

            final int code = httpRequest.code();
            if (code == 200) {
                // A 200 reply must be a JSON object; the token is its "authtoken" value, and null
                // is returned if that key is absent.
                final JSONObject value = (JSONObject) JSONValue.parse(httpRequest.body());
                return (String) value.get(KEY_AUTHTOKEN);
            } else if (code == 401) {
                warn401(httpRequest);
            } else {
                requestWarning(httpRequest, code);
            }
        } catch (HttpRequest.HttpRequestException e) {
            Log.logger.warn("fetchInitialAuthToken() - " + e.getCause());
        }

        return null;
    }

    public static class Response {
        public final DataSendResult result;

        @CheckForNull
        public final String msg;

        public Response(DataSendResult result) {
            this(result, null);
        }

        public Response(DataSendResult result, String msg) {
            this.result = result;
            this.msg = msg;
        }
    }

    /**
     * Maps the outcome to a Response: 200 gives OK, 401 gives AUTH_TOKEN_EXPIRED, and any other
     * status, transport error or read failure gives ERROR.
     */
    static Response sendDataWithUrl(String authKey, JSONStreamAware data, String url) {
        try {
            final HttpRequest httpRequest = createDataSendRequest(authKey, data, url);
            final int code = httpRequest.code();
            if (code == 200) {
                String s = null;
                // Only the main data endpoint has its reply read, as a single line from the raw
                // connection, so msg stays null for the other endpoints.
                if (url.equals(URL_DATA)) {
                    s = RawNetworkReaderWriter.readResponseBody(httpRequest.getConnection());
                    if (auditMode) {
                        Log.logger.info("Response: " + s);
                    }
                }

                return new Response(DataSendResult.OK, s);
            } else if (code == 401) {
                warn401(httpRequest);
                return new Response(DataSendResult.AUTH_TOKEN_EXPIRED);
            } else {
                requestWarning(httpRequest, code);
            }
        } catch (HttpRequest.HttpRequestException e) {
            Log.logger.warn("sendData() " + url + " - " + e.getCause());
        } catch (IOException e) {
            Log.logger.warn("sendData() " + url + " - " + e.getCause());
        }
        return new Response(DataSendResult.ERROR);
    }

    private static void requestWarning(HttpRequest httpRequest, int code) {
        final String msg = code + " " + httpRequest.message() + " " + httpRequest.url();
        Log.logger.warn(msg);
    }

    private static void warn401(HttpRequest httpRequest) {
        Log.logger.warn("401 " + httpRequest.url() + " " + httpRequest.body());
    }
}
