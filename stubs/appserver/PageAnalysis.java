package appserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.internal.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the app server stand-in (see AppServer): link analysis. It fetches the page that a share
 * link points at and returns the media that the page holds: its video, image and audio URLs (from
 * the video/audio/img elements, the og: meta tags and links to media files) and its text. A link
 * straight to a media file is that one item.
 * <ul>
 * <li>POST /king/api/resource/extract, form {@code link}: the media of one page,
 * {"type" (1 when the page declares a language other than Chinese), "text", "items"}.</li>
 * <li>POST /king/api/resource/extractMulti, form {@code link} and {@code cursor} (absent for the
 * first page): a profile or collection page; each page that it links to on its own site is one
 * group {"title", "url", "mediaList": its videos and images} (the listing page itself too when it
 * holds media), with {"hasMore", "cursor"} from its rel="next" link.</li>
 * </ul>
 * Each item is {"type": "video"|"image"|"audio", "url", "cover", "headers" (the Referer that the
 * media host may ask for), "detail": {"url": the page}}. A new link costs one of the caller's free
 * extractions of the day ({@link DailyQuota}; a caller is the account behind a token that the server
 * issued, else its address); past them the answer is code -102. Loading more pages of the same link
 * with a cursor that an answer gave the caller for it costs none; any other cursor is a first page.
 */
public final class PageAnalysis {
    public static final String QUOTA_USED_UP = "今天的免费提取次数已经用完了，开通会员无限制提取哦~";
    /** Links followed from one listing page. */
    static final int MAX_GROUPS_PER_PAGE = 30;

    private static final Pattern LINK = Pattern.compile("https?://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+");
    private static final Pattern VIDEO_FILE = Pattern.compile("(?i).+\\.(mp4|m4v|mov|webm|m3u8|flv)$");
    private static final Pattern IMAGE_FILE = Pattern.compile("(?i).+\\.(jpe?g|png|gif|webp|bmp)$");
    private static final Pattern AUDIO_FILE = Pattern.compile("(?i).+\\.(mp3|m4a|aac|wav|ogg|flac)$");
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    /** What one page holds. */
    public static final class PageMedia {
        public String url;
        public String title = "";
        public String text = "";
        public String lang = "";
        public String cover;
        /** The next page of a listing (rel="next"), or null. */
        public String next;
        public final Set<String> videos = new LinkedHashSet<>();
        public final Set<String> images = new LinkedHashSet<>();
        public final Set<String> audios = new LinkedHashSet<>();
        /** Links to other pages of the same site, with their link text. */
        public final Map<String, String> links = new LinkedHashMap<>();

        public boolean isEmpty() {
            return videos.isEmpty() && images.isEmpty() && audios.isEmpty();
        }
    }

    /** Free extractions per caller and day. */
    public static final class DailyQuota {
        private final int perDay;
        private final Map<String, Integer> used = new HashMap<>();
        private LocalDate day = LocalDate.now();

        public DailyQuota(int perDay) {
            this.perDay = perDay;
        }

        /** Whether the caller has a free use left today. */
        public synchronized boolean hasLeft(String caller) {
            if (!LocalDate.now().equals(day)) {
                day = LocalDate.now();
                used.clear();
            }
            return used.getOrDefault(caller, 0) < perDay;
        }

        /** Counts one use (a successful one) for the caller. */
        public synchronized void use(String caller) {
            used.merge(caller, 1, Integer::sum);
        }
    }

    private final DailyQuota quota = new DailyQuota(5);
    /** The cursors handed out, as (caller, link, cursor): paging on with one of them is free. */
    private final Set<List<String>> cursors = Collections.synchronizedSet(new HashSet<>());
    private final Gson gson = new Gson();
    private final AccountEndpoints accounts;

    PageAnalysis(AccountEndpoints accounts) {
        this.accounts = accounts;
    }

    void register(HttpServer server) {
        server.createContext("/king/api/resource/extract", exchange -> {
            String link = findLink(form(exchange).get("link"));
            if (link == null) {
                AppServer.reply(exchange, 400, "请输入正确的分享链接", "null");
                return;
            }
            String caller = caller(exchange, accounts::issued);
            if (!quota.hasLeft(caller)) {
                AppServer.reply(exchange, -102, QUOTA_USED_UP, "null");
                return;
            }
            PageMedia page;
            try {
                page = fetch(link);
            } catch (IOException e) {
                AppServer.reply(exchange, 500, "提取失败，请检查链接是否正确", "null");
                return;
            }
            if (page.isEmpty() && page.text.isEmpty()) {
                AppServer.reply(exchange, 500, "提取失败，链接中没有找到视频或图片", "null");
                return;
            }
            quota.use(caller);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("type", page.lang.isEmpty() || page.lang.toLowerCase().startsWith("zh") ? 0 : 1);
            data.put("text", page.text);
            data.put("items", items(page, true));
            AppServer.reply(exchange, 200, "ok", gson.toJson(data));
        });
        server.createContext("/king/api/resource/extractMulti", exchange -> {
            Map<String, String> form = form(exchange);
            String link = findLink(form.get("link"));
            String cursor = form.get("cursor");
            if (link == null) {
                AppServer.reply(exchange, 400, "请输入正确的主页分享链接", "null");
                return;
            }
            String caller = caller(exchange, accounts::issued);
            boolean firstPage = cursor == null || !cursors.contains(Arrays.asList(caller, link, cursor));
            if (firstPage && !quota.hasLeft(caller)) {
                AppServer.reply(exchange, -102, QUOTA_USED_UP, "null");
                return;
            }
            List<Object> groups = new ArrayList<>();
            PageMedia listing;
            try {
                listing = fetch(firstPage ? link : cursor);
                if (!listing.isEmpty()) groups.add(group(listing.title, listing.url, listing));
                for (Map.Entry<String, String> entry : listing.links.entrySet()) {
                    if (groups.size() >= MAX_GROUPS_PER_PAGE) break;
                    try {
                        PageMedia work = fetch(entry.getKey());
                        if (!work.isEmpty()) groups.add(group(work.title.isEmpty() ? entry.getValue() : work.title, work.url, work));
                    } catch (IOException e) {
                        // a work page that cannot be fetched is left out
                    }
                }
            } catch (IOException e) {
                AppServer.reply(exchange, 500, "提取失败，请检查链接是否正确", "null");
                return;
            }
            if (groups.isEmpty() && firstPage) {
                AppServer.reply(exchange, 500, "提取失败，主页中没有找到作品", "null");
                return;
            }
            if (firstPage) quota.use(caller);
            if (listing.next != null) cursors.add(Arrays.asList(caller, link, listing.next));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("groupList", groups);
            data.put("hasMore", listing.next != null);
            data.put("cursor", listing.next);
            AppServer.reply(exchange, 200, "ok", gson.toJson(data));
        });
    }

    /** The caller whose quota a request uses: the account behind a token that the server issued, else its address. */
    static String caller(HttpExchange exchange, Function<String, String> issued) {
        String token = exchange.getRequestHeaders().getFirst("token");
        String account = token == null ? null : issued.apply(token);
        return account != null ? account : exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    /** The form fields of a POST body (application/x-www-form-urlencoded) and of the query. */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pairs : new String[]{query, body}) {
            if (pairs == null || pairs.isEmpty()) continue;
            for (String pair : pairs.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The first http(s) URL in a share text, or null. */
    public static String findLink(String text) {
        if (text == null) return null;
        Matcher matcher = LINK.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /** Fetches the page at the link and collects its media. */
    public static PageMedia fetch(String link) throws IOException {
        Connection.Response response = Jsoup.connect(link).userAgent(USER_AGENT).timeout(10_000)
                .ignoreContentType(true).followRedirects(true).execute();
        PageMedia page = new PageMedia();
        page.url = response.url().toString();
        String type = String.valueOf(response.contentType()).toLowerCase();
        if (type.startsWith("video/") || type.startsWith("image/") || type.startsWith("audio/")) {
            response.bodyStream().close();
            (type.startsWith("video/") ? page.videos : type.startsWith("image/") ? page.images : page.audios).add(page.url);
            return page;
        }
        Document doc = response.parse();
        page.title = doc.title();
        page.lang = doc.selectFirst("html") == null ? "" : doc.selectFirst("html").attr("lang");
        String description = meta(doc, "og:description");
        if (description.isEmpty()) description = meta(doc, "description");
        page.text = description.isEmpty() ? doc.body() == null ? "" : doc.body().text() : description;

        for (Element video : doc.select("video")) {
            add(page.videos, video.absUrl("src"));
            for (Element source : video.select("source")) add(page.videos, source.absUrl("src"));
            if (page.cover == null && !video.absUrl("poster").isEmpty()) page.cover = video.absUrl("poster");
        }
        for (String property : new String[]{"og:video", "og:video:url", "og:video:secure_url"}) {
            add(page.videos, absolute(doc, meta(doc, property)));
        }
        for (Element audio : doc.select("audio")) {
            add(page.audios, audio.absUrl("src"));
            for (Element source : audio.select("source")) add(page.audios, source.absUrl("src"));
        }
        add(page.audios, absolute(doc, meta(doc, "og:audio")));
        String ogImage = absolute(doc, meta(doc, "og:image"));
        // a video's og:image is its cover, not an image of its own
        if (!page.videos.isEmpty() && page.cover == null && !ogImage.isEmpty()) page.cover = ogImage;
        else add(page.images, ogImage);
        for (Element img : doc.select("img")) add(page.images, img.absUrl("src"));
        if (page.cover != null) page.images.remove(page.cover);

        String host = response.url().getHost();
        for (Element anchor : doc.select("a[href]")) {
            String href = anchor.absUrl("href");
            if (!href.startsWith("http")) continue;
            URL target = new URL(href);
            String path = target.getPath();
            if (VIDEO_FILE.matcher(path).matches()) add(page.videos, href);
            else if (IMAGE_FILE.matcher(path).matches()) add(page.images, href);
            else if (AUDIO_FILE.matcher(path).matches()) add(page.audios, href);
            else if (anchor.attr("rel").equalsIgnoreCase("next")) page.next = href;
            else if (host.equals(target.getHost()) && !href.split("#")[0].equals(page.url)) {
                page.links.putIfAbsent(href.split("#")[0], anchor.text());
            }
        }
        Element next = doc.selectFirst("link[rel=next]");
        if (next != null && !next.absUrl("href").isEmpty()) page.next = next.absUrl("href");
        if (page.next != null) page.links.remove(page.next);
        return page;
    }

    private static String meta(Document doc, String name) {
        Element meta = doc.selectFirst("meta[property=" + name + "], meta[name=" + name + "]");
        return meta == null ? "" : meta.attr("content").trim();
    }

    private static String absolute(Document doc, String url) {
        return url.isEmpty() ? url : StringUtil.resolve(doc.location(), url);
    }

    private static void add(Set<String> urls, String url) {
        if (url != null && url.startsWith("http")) urls.add(url);
    }

    /** The page's media as the app's items; a work of a listing shows its videos and images only. */
    static List<Object> items(PageMedia page, boolean withAudio) {
        List<Object> items = new ArrayList<>();
        for (String url : page.videos) items.add(item("video", url, page.cover, page.url));
        for (String url : page.images) items.add(item("image", url, url, page.url));
        if (withAudio) for (String url : page.audios) items.add(item("audio", url, page.cover, page.url));
        return items;
    }

    private static Map<String, Object> item(String type, String url, String cover, String pageUrl) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", type);
        item.put("url", url);
        item.put("cover", cover);
        item.put("headers", Collections.singletonMap("Referer", pageUrl));
        item.put("detail", Collections.singletonMap("url", pageUrl));
        return item;
    }

    private static Map<String, Object> group(String title, String url, PageMedia page) {
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("title", title);
        group.put("url", url);
        group.put("mediaList", items(page, false));
        return group;
    }
}
