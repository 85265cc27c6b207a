package appserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the app server stand-in (see AppServer): the older screens' account, code and payment
 * endpoints. Sign-in is plain: accounts live in memory, keyed by phone or QQ openid, and each
 * sign-in gives the account a new token, which the app sends back in the header "token". The
 * password is kept as the app sends it (the upper-case MD5 hex of what the user typed). SMS codes
 * are not sent: they are issued here and readable through {@link #smsCode}. Activation and trial
 * codes are always refused. Orders are created, but nothing pays them: their status stays unpaid.
 * <ul>
 * <li>POST getSmsCode (phone, type "reg" or "findpwd"), phoneReg (phone, pwd, authCode), phoneLogin
 * (phone, pwd), thirdLogin (oid, nickname, sign = lower-case MD5 of oid and the sign salt, type
 * "qq"), findPwd (phone, pwd, authCode); GET logout. A sign-in answers the session {uid, token,
 * vipExpireTime}.</li>
 * <li>POST getActivationCodeInfo, useActivationCode, userUpgrade (code): refused.</li>
 * <li>GET getInviterInfo: the account's coupon, its award (0: no order is ever paid) and the award
 * percent; POST updateCouponCode (coupon); POST isCouponValid (coupon): another account's coupon
 * gives {@link #COUPON_PERCENT} percent off (one's own is refused).</li>
 * <li>POST createPayOrder (vipType = a plan of {@link #VIP_GOODS}, payMethod "alipay", coupon):
 * {payId, payUrl = the Alipay order string}; POST payStatus (payId): {payStatus 0}.</li>
 * </ul>
 */
public final class OlderAccounts {
    static final int COUPON_PERCENT = 5;
    static final int AWARD_PERCENT = 10;
    /** The VIP plans on sale (id = days, 0 = permanent): getUserConfig's vipGoodsList. */
    static final List<Map<String, Object>> VIP_GOODS = Arrays.asList(
            plan(365, "年度会员", "118", "每月￥9", "人气首选"),
            plan(90, "季度会员", "68", "每月￥22", null),
            plan(30, "单月会员", "30", "每月￥30", null),
            plan(0, "永久会员", "268", "永久有效", null));

    private static final class Account {
        String uid;
        String pwd;
        String token;
        String coupon;
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<Integer, Account> orders = new HashMap<>();

    OlderAccounts(HttpServer server) {
        server.createContext("/king/api/getSmsCode", exchange -> {
            Map<String, String> form = AccountEndpoints.form(exchange);
            String phone = form.get("phone");
            String type = form.get("type");
            if (phone == null || !phone.matches("1\\d{10}")) {
                AppServer.reply(exchange, 400, "手机号格式不正确", "null");
                return;
            }
            boolean registered = account("phone:" + phone) != null;
            if ("reg".equals(type) && registered) {
                AppServer.reply(exchange, 400, "该手机号已注册，请直接登录", "null");
                return;
            }
            if ("findpwd".equals(type) && !registered) {
                AppServer.reply(exchange, 400, "该手机号未注册", "null");
                return;
            }
            String code = String.format("%06d", random.nextInt(1_000_000));
            synchronized (this) {
                smsCodes.put(type + ":" + phone, code);
            }
            System.out.println("App server stand-in: " + type + " SMS code for " + phone + ": " + code);
            AppServer.reply(exchange, 200, "验证码已发送", "null");
        });
        server.createContext("/king/api/phoneReg", exchange -> {
            Map<String, String> form = AccountEndpoints.form(exchange);
            String phone = form.get("phone");
            if (isEmpty(form.get("pwd")) || !takeSmsCode("reg", phone, form.get("authCode"))) {
                AppServer.reply(exchange, 400, "验证码错误", "null");
                return;
            }
            Account account;
            synchronized (this) {
                if (accounts.containsKey("phone:" + phone)) {
                    AppServer.reply(exchange, 400, "该手机号已注册，请直接登录", "null");
                    return;
                }
                account = create("phone:" + phone);
                account.pwd = form.get("pwd");
            }
            signIn(exchange, account);
        });
        server.createContext("/king/api/phoneLogin", exchange -> {
            Map<String, String> form = AccountEndpoints.form(exchange);
            Account account = account("phone:" + form.get("phone"));
            if (account == null || account.pwd == null || !account.pwd.equals(form.get("pwd"))) {
                AppServer.reply(exchange, 400, "手机号或密码错误", "null");
                return;
            }
            signIn(exchange, account);
        });
        server.createContext("/king/api/thirdLogin", exchange -> {
            Map<String, String> form = AccountEndpoints.form(exchange);
            String oid = form.get("oid");
            if (isEmpty(oid) || !"qq".equals(form.get("type")) || !OlderAnalysis.md5(oid + OlderAnalysis.SIGN_SALT).equals(form.get("sign"))) {
                AppServer.reply(exchange, 400, "签名错误", "null");
                return;
            }
            Account account;
            synchronized (this) {
                account = accounts.containsKey("qq:" + oid) ? accounts.get("qq:" + oid) : create("qq:" + oid);
            }
            signIn(exchange, account);
        });
        server.createContext("/king/api/findPwd", exchange -> {
            Map<String, String> form = AccountEndpoints.form(exchange);
            Account account = account("phone:" + form.get("phone"));
            if (account == null || isEmpty(form.get("pwd")) || !takeSmsCode("findpwd", form.get("phone"), form.get("authCode"))) {
                AppServer.reply(exchange, 400, "验证码错误", "null");
                return;
            }
            synchronized (this) {
                account.pwd = form.get("pwd");
            }
            AppServer.reply(exchange, 200, "密码重置成功", "null");
        });
        server.createContext("/king/api/logout", exchange -> {
            Account account = signedIn(exchange);
            if (account != null) {
                synchronized (this) {
                    account.token = null;
                }
                AppServer.reply(exchange, 200, "已退出登录", "null");
            }
        });
        server.createContext("/king/api/getActivationCodeInfo", exchange -> AppServer.reply(exchange, 400, "兑换码不存在", "null"));
        server.createContext("/king/api/useActivationCode", exchange -> AppServer.reply(exchange, 400, "兑换码无效", "null"));
        server.createContext("/king/api/userUpgrade", exchange -> AppServer.reply(exchange, 400, "激活码错误或已失效", "null"));
        server.createContext("/king/api/getInviterInfo", exchange -> {
            Account account = signedIn(exchange);
            if (account != null) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("coupon", account.coupon);
                info.put("totalAward", 0);
                info.put("couponAwardPercent", AWARD_PERCENT);
                AppServer.reply(exchange, 200, "ok", gson.toJson(info));
            }
        });
        server.createContext("/king/api/updateCouponCode", exchange -> {
            Account account = signedIn(exchange);
            if (account == null) {
                return;
            }
            String coupon = AccountEndpoints.form(exchange).get("coupon");
            synchronized (this) {
                if (coupon == null || coupon.length() < 4 || (couponOwner(coupon) != null && couponOwner(coupon) != account)) {
                    AppServer.reply(exchange, 400, "该福利码不可用，请换一个", "null");
                    return;
                }
                account.coupon = coupon;
            }
            AppServer.reply(exchange, 200, "修改成功", "null");
        });
        server.createContext("/king/api/isCouponValid", exchange -> {
            String coupon = AccountEndpoints.form(exchange).get("coupon");
            Account owner = couponOwner(coupon);
            String token = exchange.getRequestHeaders().getFirst("token");
            if (owner == null || token != null && token.equals(owner.token)) {
                AppServer.reply(exchange, 400, "无效的福利码", "null");
                return;
            }
            AppServer.reply(exchange, 200, "ok", "{\"coupon\":" + gson.toJson(coupon) + ",\"couponType\":\"percent\",\"couponAmount\":" + COUPON_PERCENT + "}");
        });
        server.createContext("/king/api/createPayOrder", exchange -> {
            Account account = signedIn(exchange);
            if (account == null) {
                return;
            }
            Map<String, String> form = AccountEndpoints.form(exchange);
            Map<String, Object> plan = null;
            for (Map<String, Object> goods : VIP_GOODS) {
                if (String.valueOf(goods.get("id")).equals(form.get("vipType"))) {
                    plan = goods;
                }
            }
            String coupon = form.get("coupon");
            if (plan == null || !"alipay".equals(form.get("payMethod"))) {
                AppServer.reply(exchange, 400, plan == null ? "没有这个会员套餐" : "暂不支持该支付方式", "null");
                return;
            }
            Account owner = couponOwner(coupon);
            if (coupon != null && (owner == null || owner == account)) {
                AppServer.reply(exchange, 400, "无效的福利码", "null");
                return;
            }
            BigDecimal price = (BigDecimal) plan.get("price");
            if (coupon != null) {
                price = price.multiply(new BigDecimal(100 - COUPON_PERCENT)).divide(new BigDecimal(100), 1, RoundingMode.DOWN);
            }
            int payId;
            synchronized (this) {
                payId = orders.size() + 1;
                orders.put(payId, account);
            }
            String payUrl = "out_trade_no=" + payId + "&subject=" + plan.get("name") + "&total_amount=" + price + "&method=alipay.trade.app.pay";
            AppServer.reply(exchange, 200, "ok", "{\"payId\":" + payId + ",\"payUrl\":" + gson.toJson(payUrl) + "}");
        });
        server.createContext("/king/api/payStatus", exchange -> {
            String payId = AccountEndpoints.form(exchange).get("payId");
            boolean known;
            synchronized (this) {
                known = payId != null && payId.matches("\\d+") && orders.containsKey(Integer.parseInt(payId));
            }
            if (!known) {
                AppServer.reply(exchange, 400, "订单不存在", "null");
                return;
            }
            AppServer.reply(exchange, 200, "ok", "{\"payStatus\":0,\"vipExpireTime\":null}");
        });
    }

    /** The SMS code last issued for this purpose ("reg" or "findpwd") and phone, or null. */
    public synchronized String smsCode(String type, String phone) {
        return smsCodes.get(type + ":" + phone);
    }

    private static Map<String, Object> plan(int id, String name, String price, String promotionText, String tag) {
        Map<String, Object> plan = new LinkedHashMap<>();
        plan.put("id", id);
        plan.put("name", name);
        plan.put("price", new BigDecimal(price));
        plan.put("promotionText", promotionText);
        plan.put("tag", tag);
        return plan;
    }

    private synchronized Account account(String key) {
        return accounts.get(key);
    }

    private Account create(String key) {
        Account account = new Account();
        account.uid = String.valueOf(10000 + accounts.size() + 1);
        account.coupon = "K" + account.uid;
        accounts.put(key, account);
        return account;
    }

    private synchronized Account couponOwner(String coupon) {
        for (Account account : accounts.values()) {
            if (account.coupon.equals(coupon)) {
                return account;
            }
        }
        return null;
    }

    private synchronized boolean takeSmsCode(String type, String phone, String code) {
        if (code == null || !code.equals(smsCodes.get(type + ":" + phone))) {
            return false;
        }
        smsCodes.remove(type + ":" + phone);
        return true;
    }

    private void signIn(HttpExchange exchange, Account account) throws IOException {
        synchronized (this) {
            account.token = UUID.randomUUID().toString();
        }
        AppServer.reply(exchange, 200, "登录成功", "{\"uid\":" + gson.toJson(account.uid) + ",\"token\":" + gson.toJson(account.token) + ",\"vipExpireTime\":null}");
    }

    /** The account (its key, e.g. "phone:" and the number) whose current sign-in this token is, or null. */
    synchronized String issued(String token) {
        return accounts.entrySet().stream().filter(entry -> token.equals(entry.getValue().token)).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** The account whose token the request carries; otherwise answers 401 and gives null. */
    private synchronized Account signedIn(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("token");
        for (Account account : accounts.values()) {
            if (token != null && token.equals(account.token)) {
                return account;
            }
        }
        AppServer.reply(exchange, 401, "请先登录", "null");
        return null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
