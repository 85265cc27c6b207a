package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The app server's account endpoints (/king/api/user/...), as a plain stand-in: sign-in is not
 * rebuilt. Accounts live in memory, keyed by their way in ("phone:", "qq:" or "wechat:" and the
 * number or openid); a sign-in gives the account a new token, which the app sends back in the
 * header "token". SMS codes are not sent: they are issued here, printed, and readable through
 * {@link #smsCode}. A WeChat code stands for a WeChat user's openid; the WeChat side (a test or the
 * example) asks for one with {@link #wechatCode}. A QQ openid and access token are taken as they
 * come. Redeem codes are always refused. /king/page/agreement and /king/page/privacy are the pages
 * that the login screen links to; /king/page/wx_download_course is the WeChat cache screens' 使用说明.
 */
public final class AccountEndpoints {
    static final class Account {
        final String id = UUID.randomUUID().toString();
        String nickname;
        String phone;
        long vipExpireTime;
        String token;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> wechatCodes = new HashMap<>();

    AccountEndpoints(HttpServer server) {
        // The user agreement, the privacy policy and the WeChat cache screens' instructions, as plain pages.
        server.createContext("/king/page/", exchange -> {
            String page = exchange.getRequestURI().getPath().substring("/king/page/".length());
            String title = page.equals("agreement") ? "用户协议" : page.equals("privacy") ? "隐私政策"
                    : page.equals("wx_download_course") ? "使用说明" : null;
            byte[] html = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + (title == null ? "404" : title)
                    + "</title></head><body><h1>" + (title == null ? "404" : title) + "</h1>"
                    + (title == null ? "" : "<p>" + title + "的正文由运营方提供。</p>") + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(title == null ? 404 : 200, html.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(html);
            }
        });
        server.createContext("/king/api/user/sendSmsCode", exchange -> {
            String phone = form(exchange).get("phone");
            if (phone == null || !phone.matches("1\\d{10}")) {
                AppServer.reply(exchange, 400, "手机号格式不正确", "null");
                return;
            }
            String code = String.format("%06d", random.nextInt(1_000_000));
            synchronized (this) {
                smsCodes.put(phone, code);
            }
            System.out.println("App server stand-in: SMS code for " + phone + ": " + code);
            AppServer.reply(exchange, 200, "验证码已发送", "null");
        });
        server.createContext("/king/api/user/smsLogin", exchange -> {
            Map<String, String> form = form(exchange);
            String phone = form.get("phone");
            if (!takeSmsCode(phone, form.get("code"))) {
                AppServer.reply(exchange, 400, "验证码错误", "null");
                return;
            }
            signIn(exchange, "phone:" + phone, "用户" + phone.substring(phone.length() - 4), phone);
        });
        server.createContext("/king/api/user/qqLogin", exchange -> {
            Map<String, String> form = form(exchange);
            String openid = form.get("openid");
            if (isEmpty(openid) || isEmpty(form.get("accessToken"))) {
                AppServer.reply(exchange, 400, "QQ授权信息无效", "null");
                return;
            }
            signIn(exchange, "qq:" + openid, "QQ用户" + openid.substring(Math.max(0, openid.length() - 4)), null);
        });
        server.createContext("/king/api/user/wechatLogin", exchange -> {
            String openid;
            synchronized (this) {
                openid = wechatCodes.remove(String.valueOf(form(exchange).get("code")));
            }
            if (openid == null) {
                AppServer.reply(exchange, 400, "微信授权码无效", "null");
                return;
            }
            signIn(exchange, "wechat:" + openid, "微信用户" + openid.substring(Math.max(0, openid.length() - 4)), null);
        });
        server.createContext("/king/api/user/info", exchange -> {
            Account account = signedIn(exchange);
            if (account != null) {
                AppServer.reply(exchange, 200, "ok", json(account));
            }
        });
        server.createContext("/king/api/user/bindPhone", exchange -> {
            Account account = signedIn(exchange);
            if (account == null) {
                return;
            }
            Map<String, String> form = form(exchange);
            String phone = form.get("phone");
            if (!takeSmsCode(phone, form.get("code"))) {
                AppServer.reply(exchange, 400, "验证码错误", "null");
                return;
            }
            synchronized (this) {
                Account owner = accounts.get("phone:" + phone);
                if (owner != null && owner != account) {
                    AppServer.reply(exchange, 400, "该手机号已绑定其他账号", "null");
                    return;
                }
                accounts.values().remove(account);
                accounts.put("phone:" + phone, account);
                account.phone = phone;
            }
            AppServer.reply(exchange, 200, "绑定成功", json(account));
        });
        server.createContext("/king/api/user/redeem", exchange -> {
            if (signedIn(exchange) != null) {
                AppServer.reply(exchange, 400, "兑换码无效", "null");
            }
        });
        server.createContext("/king/api/user/logOff", exchange -> {
            Account account = signedIn(exchange);
            if (account != null) {
                synchronized (this) {
                    accounts.values().remove(account);
                }
                AppServer.reply(exchange, 200, "账号已注销", "null");
            }
        });
    }

    /** The SMS code last issued to this phone, or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Issues a WeChat sign-in code for the WeChat user with this openid, as WeChat would. */
    public synchronized String wechatCode(String openid) {
        String code = UUID.randomUUID().toString();
        wechatCodes.put(code, openid);
        return code;
    }

    private synchronized boolean takeSmsCode(String phone, String code) {
        if (phone == null || code == null || !code.equals(smsCodes.get(phone))) {
            return false;
        }
        smsCodes.remove(phone);
        return true;
    }

    private void signIn(HttpExchange exchange, String key, String nickname, String phone) throws IOException {
        Account account;
        synchronized (this) {
            account = accounts.get(key);
            if (account == null) {
                account = new Account();
                account.nickname = nickname;
                account.phone = phone;
                accounts.put(key, account);
            }
            account.token = UUID.randomUUID().toString();
        }
        AppServer.reply(exchange, 200, "登录成功", json(account));
    }

    /** The account whose token the request carries; otherwise answers 401 and gives null. */
    synchronized Account signedIn(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("token");
        for (Account account : accounts.values()) {
            if (token != null && token.equals(account.token)) {
                return account;
            }
        }
        AppServer.reply(exchange, 401, "登录已过期，请重新登录", "null");
        return null;
    }

    /** The account (its key, e.g. "phone:" and the number) whose current sign-in this token is, or null. */
    synchronized String issued(String token) {
        return accounts.entrySet().stream().filter(entry -> token.equals(entry.getValue().token)).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    private static String json(Account account) {
        return "{\"token\":" + quote(account.token) + ",\"id\":" + quote(account.id) + ",\"nickname\":" + quote(account.nickname)
                + ",\"phone\":" + quote(account.phone) + ",\"vipExpireTime\":" + account.vipExpireTime + "}";
    }

    private static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** The request's form fields (application/x-www-form-urlencoded body). */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
