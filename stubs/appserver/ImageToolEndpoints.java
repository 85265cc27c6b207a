package appserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.imageio.ImageIO;

/**
 * The app server's image tools (/king/api/tools/...), doing the work for real.
 * <ul>
 * <li>POST /king/api/tools/imageErase, JSON {"image", "mask"} (base64 PNG or JPEG): fills the pixels
 * where the mask is light from the image around them and answers {"image"} (base64 PNG). The mask
 * is scaled to the image. Anyone may call it; a request that carries a token the server does not
 * know gets 401.</li>
 * </ul>
 */
final class ImageToolEndpoints {
    ImageToolEndpoints(HttpServer server, AccountEndpoints accounts) {
        server.createContext("/king/api/tools/imageErase", exchange -> {
            if (exchange.getRequestHeaders().getFirst("token") != null && accounts.signedIn(exchange) == null) {
                return;
            }
            BufferedImage image;
            BufferedImage mask;
            try {
                JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                image = decode(request.get("image").getAsString());
                mask = decode(request.get("mask").getAsString());
            } catch (RuntimeException e) {
                image = null;
                mask = null;
            }
            if (image == null || mask == null) {
                AppServer.reply(exchange, 400, "图片无效", "null");
                return;
            }
            BufferedImage result = fill(image, mask);
            if (result == null) {
                AppServer.reply(exchange, 400, "擦除区域不能覆盖整张图片", "null");
                return;
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(result, "png", png);
            AppServer.reply(exchange, 200, "ok", "{\"image\":\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}");
        });
    }

    private static BufferedImage decode(String base64) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    /**
     * Fills the masked pixels ring by ring from the outside in: each round gives every masked pixel
     * that touches known pixels the mean colour of those neighbours, which then count as known.
     * Null when the mask covers the whole image (nothing to fill from).
     */
    static BufferedImage fill(BufferedImage image, BufferedImage mask) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
        boolean[] hole = new boolean[w * h];
        int[] remaining = new int[w * h];
        int count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int m = mask.getRGB(x * mask.getWidth() / w, y * mask.getHeight() / h);
                if (((m >> 16 & 255) + (m >> 8 & 255) + (m & 255)) / 3 >= 128) {
                    hole[y * w + x] = true;
                    remaining[count++] = y * w + x;
                }
            }
        }
        if (count == w * h) {
            return null;
        }
        int[] filled = new int[count];
        int[] colours = new int[count];
        while (count > 0) {
            int ring = 0;
            int left = 0;
            for (int i = 0; i < count; i++) {
                int p = remaining[i];
                int x = p % w;
                int y = p / w;
                long a = 0, r = 0, g = 0, b = 0;
                int n = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx;
                        int ny = y + dy;
                        if (nx >= 0 && ny >= 0 && nx < w && ny < h && !hole[ny * w + nx]) {
                            int c = argb[ny * w + nx];
                            a += c >>> 24;
                            r += c >> 16 & 255;
                            g += c >> 8 & 255;
                            b += c & 255;
                            n++;
                        }
                    }
                }
                if (n > 0) {
                    filled[ring] = p;
                    colours[ring++] = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
                } else {
                    remaining[left++] = p;
                }
            }
            for (int i = 0; i < ring; i++) {
                argb[filled[i]] = colours[i];
                hole[filled[i]] = false;
            }
            count = left;
        }
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        result.setRGB(0, 0, w, h, argb, 0, w);
        return result;
    }
}
