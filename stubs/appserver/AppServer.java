package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app's server (its endpoints under /king/api/), which cannot be had here. It
 * listens on this machine only (127.0.0.1, a free port); point the app at {@link #baseUrl()}
 * through the setting AppModule.BASE_URL_KEY. Every reply is the app's envelope
 * {"code", "msg", "data"}, code 200 meaning success.
 * <ul>
 * <li>GET /king/api/appConfig: the app config, read from a JSON file (app-config.json beside this
 * file).</li>
 * <li>link analysis (/king/api/resource/...): see {@link PageAnalysis}.</li>
 * <li>POST /king/api/receivedPushId: see {@link PushEndpoints}.</li>
 * <li>the older screens' analysis and user config (/king/api/analysis...): see {@link OlderAnalysis}.</li>
 * <li>the older screens' accounts, codes, invitations and orders: see {@link OlderAccounts}.</li>
 * </ul>
 */
public final class AppServer implements Closeable {
    private final HttpServer server;
    private final File configFile;
    /** The account endpoints: accounts in memory, SMS and WeChat codes readable here. */
    public final AccountEndpoints accounts;
    /** The older screens' accounts, codes and orders: their SMS codes are readable here. */
    public final OlderAccounts olderAccounts;
    /** The push endpoint: the push client id reported for each session. */
    public final PushEndpoints push;

    public AppServer(File configFile) throws IOException {
        this.configFile = configFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/king/api/appConfig", exchange -> {
            String config = new String(Files.readAllBytes(this.configFile.toPath()), StandardCharsets.UTF_8);
            reply(exchange, 200, "ok", config);
        });
        // -- account
        accounts = new AccountEndpoints(server);

        // -- vip
        new VipEndpoints(server, accounts, configFile);

        // -- extraction
        new PageAnalysis(accounts).register(server);

        // -- tools
        new ImageToolEndpoints(server, accounts);

        // -- older screens
        olderAccounts = new OlderAccounts(server);
        new OlderAnalysis(olderAccounts).register(server, configFile);

        // -- push
        push = new PushEndpoints(server);

        server.createContext("/", exchange -> reply(exchange, 404, "no such endpoint: " + exchange.getRequestURI().getPath(), "null"));
        server.start();
    }

    /** The server's address, as the app's base URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static void reply(HttpExchange exchange, int code, String msg, String dataJson) throws IOException {
        String body = "{\"code\":" + code + ",\"msg\":\"" + msg.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"data\":" + dataJson + "}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
