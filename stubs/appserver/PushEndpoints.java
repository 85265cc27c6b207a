package appserver;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The push endpoint of the app server stand-in: POST /king/api/receivedPushId (form field pushId)
 * keeps the push client id of the session whose token the request carries; readable with
 * {@link #pushId}.
 */
public final class PushEndpoints {
    private final Map<String, String> pushIds = new ConcurrentHashMap<>();

    PushEndpoints(HttpServer server) {
        server.createContext("/king/api/receivedPushId", exchange -> {
            String token = exchange.getRequestHeaders().getFirst("token");
            String pushId = AccountEndpoints.form(exchange).get("pushId");
            if (token == null) {
                AppServer.reply(exchange, 401, "登录已过期，请重新登录", "null");
            } else if (pushId == null || pushId.isEmpty()) {
                AppServer.reply(exchange, 400, "pushId 不能为空", "null");
            } else {
                pushIds.put(token, pushId);
                AppServer.reply(exchange, 200, "ok", "null");
            }
        });
    }

    /** The push client id last reported for the session with this token, or null. */
    public String pushId(String token) {
        return pushIds.get(token);
    }
}
