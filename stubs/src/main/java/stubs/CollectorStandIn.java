/*
 * STAND-IN for the data collector that the agent reports to, which can't be had here. An HTTP
 * server on localhost that the agent reaches through its proxy settings (useSSL=false), so requests
 * arrive in absolute form for the collector's host, under /agent/v1/.
 * - GET ping answers "pinged".
 * - POST init and multiappInit are the licence check: they ALWAYS refuse, with 401 and a reason;
 *   the environment that the agent sends with them is printed.
 * - POST v7/data, moduleUpdate and envUpdate need an X-Auth-Token among the tokens given on the
 *   command line (none by default, so every send is refused with 401). They inflate the body,
 *   parse its JSON and print "<endpoint> <json>" on stdout; v7/data answers ids for the metric,
 *   transaction and SQL names it received.
 * Usage: java -jar collector-stand-in.jar <port> [accepted token...]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.InflaterInputStream;

public class CollectorStandIn {
    private static final String API_PATH = "/agent/v1/";

    private final Set<String> acceptedTokens;
    private final Map<String, Long> ids = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);

    CollectorStandIn(List<String> acceptedTokens) {
        this.acceptedTokens = new HashSet<>(acceptedTokens);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        CollectorStandIn collector = new CollectorStandIn(Arrays.asList(args).subList(1, args.length));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(API_PATH, collector::handle);
        server.start();
        System.out.println("collector stand-in listening on " + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(API_PATH.length());
        try {
            if (endpoint.equals("ping")) {
                answer(exchange, 200, "pinged");
            } else if (endpoint.equals("init") || endpoint.equals("multiappInit")) {
                System.out.println(endpoint + " refused licence key " + exchange.getRequestHeaders().getFirst("X-License-Key")
                        + " of " + new JSONParser().parse(body(exchange)));
                answer(exchange, 401, "Licence key refused: this collector stand-in accepts no licence key");
            } else if (!acceptedTokens.contains(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
                System.out.println(endpoint + " refused auth token");
                answer(exchange, 401, "Auth token expired");
            } else {
                Object json = new JSONParser().parse(body(exchange));
                System.out.println(endpoint + " " + json);
                answer(exchange, 200, endpoint.equals("v7/data") ? idsFor((JSONObject) json).toJSONString() : "{}");
            }
        } catch (ParseException | RuntimeException e) {
            System.out.println(endpoint + " bad request " + e);
            answer(exchange, 400, "Bad request: " + e);
        } finally {
            System.out.flush();
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("deflate".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new InflaterInputStream(in);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Ids, in the shape that the agent's IdInfo reads, for the names of the metrics, transactions,
     * scoped and async metrics and SQL statements received; names already sent as ids get none.
     */
    @SuppressWarnings("unchecked")
    JSONObject idsFor(JSONObject data) {
        JSONArray metrics = new JSONArray();
        for (Object metric : (JSONArray) data.get("metrics")) {
            addId(metrics, "metric", (String) ((JSONArray) metric).get(0), null);
        }
        JSONArray appList = new JSONArray();
        for (Object app : (JSONArray) data.get("appMetrics")) {
            String appName = (String) ((JSONObject) app).get("appName");
            JSONObject metricData = (JSONObject) ((JSONObject) app).get("metricData");
            JSONObject txns = (JSONObject) metricData.get("txns");
            JSONArray noParent = new JSONArray();
            for (Object txnName : ((JSONObject) txns.get("noParent")).keySet()) {
                addId(noParent, appName, (String) txnName, null);
            }
            JSONObject sql = new JSONObject();
            for (Object trace : (JSONArray) metricData.get("sql")) {
                // [version, id, statement, metric, stats, transaction, stack]; a known id has no statement
                String statement = (String) ((JSONArray) trace).get(2);
                if (statement != null) {
                    sql.put(statement, id(appName + "\nsql\n" + statement));
                }
            }
            JSONObject appIds = new JSONObject();
            appIds.put("noparent", noParent);
            appIds.put("parented", parentedIds(appName, (JSONObject) ((JSONObject) txns.get("parent")).get("named")));
            appIds.put("async", parentedIds(appName + "\nasync", (JSONObject) ((JSONObject) txns.get("async")).get("named")));
            appIds.put("sql", sql);
            JSONObject appEntry = new JSONObject();
            appEntry.put("app", appName);
            appEntry.put("data", appIds);
            appList.add(appEntry);
        }
        JSONObject answer = new JSONObject();
        answer.put("metrics", metrics);
        answer.put("appList", appList);
        return answer;
    }

    private JSONArray parentedIds(String scope, JSONObject named) {
        JSONArray parented = new JSONArray();
        for (Object parent : named.keySet()) {
            for (Object name : ((JSONObject) named.get(parent)).keySet()) {
                addId(parented, scope + '\n' + parent, (String) name, (String) parent);
            }
        }
        return parented;
    }

    @SuppressWarnings("unchecked")
    private void addId(JSONArray into, String scope, String name, String parent) {
        if (name.chars().allMatch(Character::isDigit)) {
            return;
        }
        JSONObject entry = new JSONObject();
        entry.put("name", name);
        entry.put("id", id(scope + '\n' + name));
        if (parent != null) {
            entry.put("parent", parent);
        }
        into.add(entry);
    }

    private long id(String key) {
        return ids.computeIfAbsent(key, k -> nextId.getAndIncrement());
    }
}
