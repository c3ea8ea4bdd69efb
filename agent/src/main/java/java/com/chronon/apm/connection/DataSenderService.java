/*
 * Sends collected metrics once a minute, aligned to wall-clock minute boundaries, on a single
 * scheduled thread, and also sends one-off payloads for modules and app-server details. The
 * constructor copies the SSL, audit and proxy settings into NetworkConnector statics and builds
 * the AuthService. initDataSender must then be called to start authentication and the schedule. On
 * each tick without a token, only authentication is restarted. With a token, the poller's data is
 * sent, ids in a successful response go to IdMappingService and TxnStatsProcessService, and the
 * poller's afterDrip runs. A token-expired result resets authentication, and an expired or failed
 * send yields null or false to the caller.
 */
package java.com.chronon.apm.connection;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.jarinfo.JarInfo;
import java.com.chronon.apm.libs.com.google.common.base.Strings;
import java.com.chronon.apm.libs.org.json.simple.JSONArray;
import java.com.chronon.apm.libs.org.json.simple.JSONObject;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.libs.org.json.simple.parser.JSONParser;
import java.com.chronon.apm.libs.org.json.simple.parser.ParseException;
import java.com.chronon.apm.poll.MetricCollection;
import java.com.chronon.apm.poll.Poller;
import java.com.chronon.apm.txn.TxnStatsProcessService;
import java.com.chronon.apm.utils.APMThreadFactory;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;

public class DataSenderService {

    private final Poller poller;
    private final ScheduledExecutorService dataSenderServiceExecutor;
    @CheckForNull
    private final AuthService authService;
    private final JSONParser jsonParser = new JSONParser();
    /**
     * Filled from the ids in each response and handed to the next collection's createIdMap.
     */
    private final IdMappingService idMappingService = new IdMappingService();

    public DataSenderService(Poller poller, AgentConfig agentConfig) {
        this.poller = poller;

        // These statics are shared by every NetworkConnector call; constructing another
        // DataSenderService overwrites them.
        NetworkConnector.auditMode = agentConfig.isAuditMode();
        NetworkConnector.useSSL = agentConfig.isUseSSL();

        // Both a non-empty host and a port above zero are needed; otherwise NetworkConnector.proxy
        // is left unchanged.
        if (!Strings.isNullOrEmpty(agentConfig.getProxyHost()) && agentConfig.getProxyPort() > 0) {
            NetworkConnector.proxy = new DSProxy(agentConfig.getProxyHost(), agentConfig.getProxyPort(), agentConfig.getProxyUser(), agentConfig.getProxyPassword());
            Log.logger.info("Metricvendor - Using proxy " + NetworkConnector.proxy.host + ":" + NetworkConnector.proxy.port);
        }


        // With one thread the ticks run one after another, so a slow send delays the next tick
        // rather than overlapping it.
        this.dataSenderServiceExecutor = Executors.newSingleThreadScheduledExecutor(new APMThreadFactory
                ("Data Sender Service"));


        this.authService = new AuthService(new AppID(agentConfig.getLicenseKey(), agentConfig.getAppName(), agentConfig.isEnableAppAutoName()));
    }


    public void initDataSender() {
        authService.initAuth();

        Date curentTime = new Date();

        // For example, at 10:15:42.300 the first send is at 10:16:00.000, a delay of 17,700 ms.
        Date initialSendTime = roundToNextWholeMinute(curentTime);

        long intervalInMillis = initialSendTime.getTime() - curentTime.getTime();

        // The delay lies between 1 and 60,000 ms; this check only runs when assertions are
        // enabled.
        assert intervalInMillis > -1;

        Log.logger.trace("Starting Data Sender Service");

        dataSenderServiceExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // A periodic task that throws is never run again by ScheduledExecutorService, so
                // catching here keeps later ticks running.
                try {
                    drip();
                } catch (Exception e) {
                    Log.exception(e);
                }
            }
        }, intervalInMillis, TimeUnit.MINUTES.toMillis(1), TimeUnit.MILLISECONDS);

    }

    private void drip() {
        String token = authService.getAuthToken();

        // No data is collected for this minute; initAuth starts a thread only if none is running.
        if (token == null) {
            authService.initAuth();
        } else {
            MetricCollection metricCollection = poller.collectDripData();
            metricCollection.createIdMap(idMappingService);
            NetworkConnector.Response response = doSendDataEx(token, metricCollection, NetworkConnector.URL_DATA);

            // A null response means an error or an expired token, so afterDrip is skipped for this
            // tick.
            if (response != null) {
                parseReturnedIds(response);
                poller.afterDrip(this);
            }
        }
    }

    private void parseReturnedIds(NetworkConnector.Response response) {
        try {
            // On a ParseException the ids and transaction stats are skipped, but drip still calls
            // afterDrip afterwards.
            IdInfo idInfo = IdInfo.parse(jsonParser, response.msg);
            idMappingService.addAll(idInfo);
            TxnStatsProcessService.INSTANCE.processReturnedData(idInfo);
        } catch (ParseException e) {
            Log.exception(e);
        }
    }

    /**
     * Returns false without a token and does not retry here; it returns true only for a response
     * that is neither an error nor an expired token.
     */
    public boolean sendModules(List<JarInfo> jarInfos) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.addAll(jarInfos);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("jars", jsonArray);
        String authToken = authService.getAuthToken();
        if (authToken != null) {
            return doSendData(authToken, jsonObject, NetworkConnector.URL_MODULES);
        }
        return false;
    }

    public boolean sendAppServerData(String name, String version) {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appServerName", name);
        jsonObject.put("appServerVersion", version);

        String authToken = authService.getAuthToken();
        if (authToken != null) {
            return doSendData(authToken, jsonObject, NetworkConnector.URL_ENVUDPATE);
        }

        return false;
    }


    private boolean doSendData(String token, JSONStreamAware dataToSend, String url) {
        // A null payload counts as sent, without any network call.
        if (dataToSend == null) {
            return true;
        }
        NetworkConnector.Response response = doSendDataEx(token, dataToSend, url);
        return response != null;
    }

    /**
     * Maps AUTH_TOKEN_EXPIRED to an auth reset plus null and ERROR to null; any other result
     * returns the response itself.
     */
    private NetworkConnector.Response doSendDataEx(String token, JSONStreamAware dataToSend, String url) {
        NetworkConnector.Response response = NetworkConnector.sendDataWithUrl(token, dataToSend, url);
        NetworkConnector.DataSendResult result = response.result;
        if (result == NetworkConnector.DataSendResult.AUTH_TOKEN_EXPIRED) {
            authService.resetAuthToken();
            return null;
        }

        if (result == NetworkConnector.DataSendResult.ERROR) {
            return null;
        }
        return response;
    }


    /**
     * @param d Any datetime
     * @return The datetime rounded to next whole minute. Trailing seconds/milliseconds are dropped
     */
    private static Date roundToNextWholeMinute(Date d) {
        Calendar c = new GregorianCalendar();
        c.setTime(d);
        // Adding a minute before clearing seconds means an exact minute such as 10:15:00.000 maps
        // to 10:16:00.000, not to itself, which keeps the first delay above zero.
        c.add(Calendar.MINUTE, 1);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    public AuthService getAuthService() {
        return authService;
    }
}
