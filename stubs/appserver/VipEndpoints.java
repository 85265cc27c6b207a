/*
 * Orders are kept only in memory, in a map from order number to the account that made it; both
 * contexts share it and lock on it, and orderStatus answers only that same account object, while
 * each createOrder rereads the config file to check the plan id.
 */
package appserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The app server's VIP orders (/king/api/vip/...), as a plain stand-in: billing is not rebuilt. A
 * signed-in user orders one of the app config's plans (vipConfig.plans) with "alipay" or "wxpay"
 * and gets what that pay method needs (Alipay's order string, or WeChat Pay's request fields,
 * signed with an MD5 of their values); no order is ever paid, so its status always answers unpaid.
 */
final class VipEndpoints {
    private final Map<String, AccountEndpoints.Account> orders = new HashMap<>();

    VipEndpoints(HttpServer server, AccountEndpoints accounts, File configFile) {
        server.createContext("/king/api/vip/createOrder", exchange -> {
            AccountEndpoints.Account account = accounts.signedIn(exchange);
            if (account == null) {
                return;
            }
            Map<String, String> form = AccountEndpoints.form(exchange);
            String planId = form.get("planId");
            String payType = form.get("payType");
            if (!hasPlan(configFile, planId) || !("alipay".equals(payType) || "wxpay".equals(payType))) {
                AppServer.reply(exchange, 400, "套餐或支付方式不存在", "null");
                return;
            }
            String orderNo = UUID.randomUUID().toString().replace("-", "");
            synchronized (orders) {
                orders.put(orderNo, account);
            }
            String nonce = UUID.randomUUID().toString().replace("-", "");
            String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
            String prepayId = "wx" + orderNo;
            String orderInfo = "out_trade_no=" + orderNo + "&subject=VIP&plan_id=" + planId;
            // The sign here is the lowercase MD5 hex of prepayId, nonce and timestamp run
            // together, unlike WeChat Pay, whose app-pay sign covers the sorted key=value fields
            // plus the merchant key.
            AppServer.reply(exchange, 200, "ok", "{\"orderNo\":\"" + orderNo + "\",\"payType\":\"" + payType
                    + "\",\"orderInfo\":\"" + orderInfo + "\",\"partnerId\":\"stand-in\",\"prepayId\":\"" + prepayId
                    + "\",\"nonceStr\":\"" + nonce + "\",\"timeStamp\":\"" + timeStamp + "\",\"packageValue\":\"Sign=WXPay\",\"sign\":\""
                    + md5(prepayId + nonce + timeStamp) + "\"}");
        });
        server.createContext("/king/api/vip/orderStatus", exchange -> {
            AccountEndpoints.Account account = accounts.signedIn(exchange);
            if (account == null) {
                return;
            }
            String orderNo = AccountEndpoints.form(exchange).get("orderNo");
            AccountEndpoints.Account owner;
            synchronized (orders) {
                owner = orders.get(orderNo);
            }
            if (owner != account) {
                AppServer.reply(exchange, 400, "订单不存在", "null");
                return;
            }
            AppServer.reply(exchange, 200, "ok", "{\"orderNo\":\"" + orderNo + "\",\"paid\":false}");
        });
    }

    private static boolean hasPlan(File configFile, String planId) throws IOException {
        JsonElement plans = JsonParser.parseString(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("vipConfig").get("plans");
        for (JsonElement plan : plans.getAsJsonArray()) {
            if (plan.getAsJsonObject().get("id").getAsString().equals(planId)) {
                return true;
            }
        }
        return false;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
