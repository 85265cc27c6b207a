package appserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the app server stand-in (see AppServer): the endpoints of the older screens. The link
 * analysis fetches the page with {@link PageAnalysis#fetch} and answers in the older shape.
 * <ul>
 * <li>POST /king/api/analysis, form {@code link}, {@code sign}: the media of one page. Several
 * videos with an audio track are the formats of one video ("multi_format_video": each format's
 * height read with ffprobe, its qualityNote that height with "P" (e.g. "1080P"), its size from
 * the host; video and audio apart), several videos
 * without one are "multi_video"; else {@code video}, {@code imgs}, {@code cover}. Also
 * {@code text}, {@code overseas} (1 when the page's language is not Chinese).</li>
 * <li>POST /king/api/analysis/author, form {@code link}, {@code sign}, {@code paging}: an author's
 * page (or the page {@code paging} names): each work page it links to on its site is one entry
 * {"playUrl", "thumb", "describe"} of {@code video}, with {@code has_more} and {@code pcursor}
 * (its rel="next" page).</li>
 * <li>GET /king/api/getUserConfig: the remote settings (the config file's entries, and
 * {@code wx_download_course}: this server's page /king/page/wx_download_course) and the VIP plans
 * ({@link OlderAccounts#VIP_GOODS}).</li>
 * </ul>
 * The sign is the lower-case MD5 of the link and {@link #SIGN_SALT} (code -1 when it does not
 * match). A caller (the account behind a token that the server issued, else its address) has {@link #FREE_PER_DAY} free analyses a day
 * (code -100 past them: the stand-in knows no VIP) and at most {@link #MAX_PER_MINUTE} requests
 * a minute (code -101); a link without media is code -99.
 */
final class OlderAnalysis {
    /** The app's sign secret (ApiClient.SIGN_SALT). */
    static final String SIGN_SALT = "YOUR_SIGN_SALT";
    static final int FREE_PER_DAY = 5;
    static final int MAX_PER_MINUTE = 10;

    private final PageAnalysis.DailyQuota quota = new PageAnalysis.DailyQuota(FREE_PER_DAY);
    private final Map<String, Deque<Long>> recent = new HashMap<>();
    private final Gson gson = new Gson();
    private final OlderAccounts accounts;

    OlderAnalysis(OlderAccounts accounts) {
        this.accounts = accounts;
    }

    void register(HttpServer server, File configFile) {
        server.createContext("/king/api/analysis/author", exchange -> {
            Map<String, String> form = PageAnalysis.form(exchange);
            if (!checked(exchange, form)) return;
            String paging = form.get("paging");
            PageAnalysis.PageMedia listing;
            List<Object> works = new ArrayList<>();
            try {
                listing = PageAnalysis.fetch(paging == null || paging.isEmpty() ? form.get("link") : paging);
                for (Map.Entry<String, String> link : listing.links.entrySet()) {
                    if (works.size() >= PageAnalysis.MAX_GROUPS_PER_PAGE) break;
                    try {
                        PageAnalysis.PageMedia work = PageAnalysis.fetch(link.getKey());
                        if (work.isEmpty()) continue;
                        Map<String, Object> entry = new LinkedHashMap<>();
                        entry.put("playUrl", work.videos.isEmpty() ? null : work.videos.iterator().next());
                        entry.put("thumb", work.cover != null ? work.cover : work.images.isEmpty() ? null : work.images.iterator().next());
                        entry.put("describe", work.title.isEmpty() ? link.getValue() : work.title);
                        works.add(entry);
                    } catch (IOException e) {
                        // a work page that cannot be fetched is left out
                    }
                }
            } catch (IOException e) {
                AppServer.reply(exchange, -99, "暂不支持此类链接", "null");
                return;
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("video", works);
            data.put("has_more", listing.next != null);
            data.put("pcursor", listing.next);
            AppServer.reply(exchange, 200, "ok", gson.toJson(data));
        });
        server.createContext("/king/api/analysis", exchange -> {
            Map<String, String> form = PageAnalysis.form(exchange);
            if (!checked(exchange, form)) return;
            String caller = PageAnalysis.caller(exchange, accounts::issued);
            if (!quota.hasLeft(caller)) {
                AppServer.reply(exchange, -100, PageAnalysis.QUOTA_USED_UP, "null");
                return;
            }
            PageAnalysis.PageMedia page;
            try {
                page = PageAnalysis.fetch(form.get("link"));
            } catch (IOException e) {
                page = null;
            }
            if (page == null || page.isEmpty()) {
                AppServer.reply(exchange, -99, "暂不支持此类链接", "null");
                return;
            }
            quota.use(caller);
            AppServer.reply(exchange, 200, "ok", gson.toJson(result(page)));
        });
        server.createContext("/king/api/getUserConfig", exchange -> {
            // the older app reads the config as texts: the newer app's nested entries (vipConfig, ...) stay out
            com.google.gson.JsonObject config = com.google.gson.JsonParser.parseString(
                    new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            config.entrySet().removeIf(entry -> !entry.getValue().isJsonPrimitive());
            config.addProperty("wx_download_course", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/king/page/wx_download_course");
            AppServer.reply(exchange, 200, "ok", "{\"vipGoodsList\":" + gson.toJson(OlderAccounts.VIP_GOODS) + ",\"config\":" + config + "}");
        });
    }

    /** Checks the sign and the rate; answers the refusal itself. */
    private boolean checked(HttpExchange exchange, Map<String, String> form) throws IOException {
        String caller = PageAnalysis.caller(exchange, accounts::issued);
        long now = System.currentTimeMillis();
        synchronized (recent) {
            Deque<Long> times = recent.computeIfAbsent(caller, key -> new ArrayDeque<>());
            while (!times.isEmpty() && now - times.peekFirst() > 60_000) times.pollFirst();
            times.addLast(now);
            if (times.size() > MAX_PER_MINUTE) {
                AppServer.reply(exchange, -101, "操作太频繁", "null");
                return false;
            }
        }
        String link = form.get("link");
        if (link == null || !md5(link + SIGN_SALT).equals(form.get("sign"))) {
            AppServer.reply(exchange, -1, "签名错误", "null");
            return false;
        }
        return true;
    }

    private Map<String, Object> result(PageAnalysis.PageMedia page) {
        Map<String, Object> data = new LinkedHashMap<>();
        List<String> videos = new ArrayList<>(page.videos);
        data.put("text", page.text);
        data.put("cover", page.cover != null ? page.cover : page.images.isEmpty() ? null : page.images.iterator().next());
        data.put("overseas", page.lang.isEmpty() || page.lang.toLowerCase().startsWith("zh") ? 0 : 1);
        if (videos.size() > 1 && !page.audios.isEmpty()) {
            String audio = page.audios.iterator().next();
            List<Object> formats = new ArrayList<>();
            for (String video : videos) {
                Map<String, Object> format = new LinkedHashMap<>();
                int quality = height(video);
                format.put("quality", quality);
                format.put("qualityNote", quality > 0 ? quality + "P" : "");
                format.put("separate", 1);
                format.put("video", video);
                format.put("vext", extension(video));
                format.put("vsize", size(video));
                format.put("audio", audio);
                format.put("aext", extension(audio));
                format.put("asize", size(audio));
                formats.add(format);
            }
            data.put("type", "multi_format_video");
            data.put("formats", formats);
            data.put("audio", audio);
        } else if (videos.size() > 1) {
            List<Object> items = new ArrayList<>();
            for (String video : videos) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("video", video);
                item.put("cover", page.cover);
                items.add(item);
            }
            data.put("type", "multi_video");
            data.put("videos", items);
            data.put("imgs", new ArrayList<>(page.images));
        } else {
            data.put("video", videos.isEmpty() ? null : videos.get(0));
            data.put("imgs", videos.isEmpty() ? new ArrayList<>(page.images) : new ArrayList<>());
            data.put("audio", page.audios.isEmpty() ? null : page.audios.iterator().next());
        }
        return data;
    }

    /** The video's height in pixels (its quality, e.g. 1080), or -1 when ffprobe cannot tell. */
    static int height(String url) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "stream=height", "-of", "csv=p=0", url).redirectErrorStream(true).start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            process.waitFor();
            return Integer.parseInt(out);
        } catch (IOException | InterruptedException | NumberFormatException e) {
            return -1;
        }
    }

    private static long size(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            long length = connection.getContentLengthLong();
            connection.disconnect();
            return Math.max(length, 0);
        } catch (IOException e) {
            return 0;
        }
    }

    private static String extension(String url) {
        String path = url.split("[?#]")[0];
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(dot + 1).toLowerCase() : "mp4";
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
