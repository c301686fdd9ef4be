// Stand-in for the game's Parse Cloud server: an in-memory HTTP server on this machine, at the address that the
// manifest's com.parse.SERVER_URL names, answering POST <server>functions/<name> as the Parse SDK expects.
// Every answer is computed from the rank records, profiles and logs that it holds.
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CloudServer {

    /**
     * Records live only in these static maps for the life of the JVM, whereas Parse Server keeps
     * its objects in a database.
     */
    public static final Map<String, JSONObject> Ranks = new LinkedHashMap<String, JSONObject>();
    public static final Map<String, JSONObject> Profiles = new LinkedHashMap<String, JSONObject>();
    public static final List<Object> Deposits = new ArrayList<Object>(), Consumes = new ArrayList<Object>();
    /** Each answer, as "name -> JSON", for whoever waits on the server. */
    public static final List<String> Answered = Collections.synchronizedList(new ArrayList<String>());
    private static HttpServer Http;

    private static class Fail extends Exception {
        final int code;

        Fail(int code, String error) {
            super(error);
            this.code = code;
        }
    }

    /** Starts the server once, on the address that the application's manifest gives Parse. */
    public static void Start() throws Exception {
        if (Http != null) return;
        Context app = RuntimeEnvironment.getApplication();
        URL url = new URL(app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("com.parse.SERVER_URL"));
        Http = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        // Only cloud-function calls are served, and request headers such as the application ID are
        // never checked; Parse Server rejects a request without a valid application ID.
        Http.createContext(url.getPath() + "functions/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
                JSONObject answer = new JSONObject();
                int status = 200;
                try {
                    answer.put("result", Call(name, (JSONObject) new JSONParser().parse(
                            new InputStreamReader(exchange.getRequestBody(), "UTF-8"))));
                } catch (Fail f) {
                    status = 400;
                    answer.put("code", f.code);
                    answer.put("error", f.getMessage());
                } catch (org.json.simple.parser.ParseException e) {
                    status = 400;
                    answer.put("code", 107);
                    answer.put("error", "invalid JSON");
                }
                Answered.add(name + " -> " + answer.toJSONString());
                byte[] body = answer.toJSONString().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        Http.start();
    }

    private static Object Call(String name, JSONObject p) throws Fail {
        switch (name) {
            case "GetData": {
                JSONObject rank = Ranks.get(p.get("ID"));
                if (rank == null) {
                    rank = Make(Ranks, "Rank");
                    rank.put("Name", p.get("Name"));
                    for (String key : new String[] {"Score1", "Score2", "Score3", "Role1", "Role23"}) rank.put(key, 0);
                    rank.put("Score1Update", Now());
                    rank.put("Score23Update", Now());
                }
                return rank;
            }
            case "SetData": {
                JSONObject rank = Ranks.get(p.get("ID"));
                if (rank == null) throw new Fail(101, "no record " + p.get("ID"));
                if (Value(p, "Score1") > Value(rank, "Score1")) {
                    rank.put("Score1", p.get("Score1"));
                    rank.put("Role1", p.get("Role"));
                    rank.put("Score1Update", Now());
                }
                rank.put("Score2", p.get("Score2"));
                rank.put("Score3", p.get("Score3"));
                rank.put("Role23", p.get("Role"));
                rank.put("Score23Update", Now());
                return rank;
            }
            case "GetRank1": case "GetRank2": case "GetRank3": {
                Comparator<Map> order = Order(name.charAt(7));
                Map<String, Object> player = new JSONObject();
                player.put("Score" + name.charAt(7), p.get("Score"));
                player.put(name.endsWith("1") ? "Score1Update" : "Score23Update", p.get("Time"));
                int rank = 1;
                for (JSONObject other : Ranks.values()) if (order.compare(other, player) < 0) rank++;
                return rank;
            }
            case "GetList1": case "GetList2": case "GetList3": {
                List<JSONObject> list = new ArrayList<JSONObject>(Ranks.values());
                Collections.sort(list, Order(name.charAt(7)));
                return list.subList(0, (int) Math.min(Value(p, "Limit"), list.size()));
            }
            case "fbLink": {
                for (JSONObject profile : Profiles.values()) if (profile.get("fbID").equals(p.get("fbID"))) return profile;
                JSONObject profile = Make(Profiles, "Profile");
                profile.put("fbID", p.get("fbID"));
                profile.put("playerName", "");
                profile.put("rankingOID", "");
                profile.put("consume", false);
                for (String key : new String[] {"coin", "diamond", "destiny", "bestRecord", "friendDiamond"}) profile.put(key, 0);
                for (int i = 1; i <= 19; i++) {
                    profile.put("ach" + i, 0);
                    if (i <= 4) profile.put("role" + i, 0);
                }
                return profile;
            }
            case "uploadData": {
                JSONObject profile = Profiles.get(p.remove("oID"));
                if (profile == null) throw new Fail(101, "no profile");
                profile.putAll(p);
                return 1;
            }
            case "getFriendData": {
                List<JSONObject> friends = new ArrayList<JSONObject>();
                for (JSONObject profile : Profiles.values()) {
                    if (((List) p.get("fbID")).contains(profile.get("fbID"))) friends.add(profile);
                }
                return friends;
            }
            case "logDeposit":
                Deposits.add(p.get("value"));
                return Deposits.size();
            case "LogConsume":
                Consumes.add(p.get("roleID"));
                return Consumes.size();
            default:
                throw new Fail(141, "no function " + name);
        }
    }

    private static JSONObject Make(Map<String, JSONObject> table, String className) {
        JSONObject object = new JSONObject();
        object.put("__type", "Object");
        object.put("className", className);
        // Ids here are the class name plus a running count, e.g. Rank1, Rank2; Parse Server gives
        // new objects random ten-character ids and adds createdAt and updatedAt, which these
        // objects lack.
        object.put("objectId", className + (table.size() + 1));
        table.put((String) object.get("objectId"), object);
        return object;
    }

    private static long Value(Map map, String key) {
        return ((Number) map.get(key)).longValue();
    }

    private static JSONObject Now() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject date = new JSONObject();
        date.put("__type", "Date");
        date.put("iso", iso.format(new Date()));
        return date;
    }

    /** Board 1, 2 or 3: the higher score first; of equal scores, the one reached earlier (ISO dates sort as text). */
    private static Comparator<Map> Order(char board) {
        final String score = "Score" + board, time = board == '1' ? "Score1Update" : "Score23Update";
        return new Comparator<Map>() {
            @Override
            public int compare(Map a, Map b) {
                int higher = Long.compare(Value(b, score), Value(a, score));
                return higher != 0 ? higher : ((String) ((Map) a.get(time)).get("iso")).compareTo((String) ((Map) b.get(time)).get("iso"));
            }
        };
    }
}
