/*
 * Stand-in: the image host of the viewer's remote pictures (the real one is an outside CDN).
 * GET /images/WxH/NAME.png answers a PNG of W by H pixels in one colour made from NAME;
 * any other path under /images/ is not found.
 */
package stub.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class ImageRoutes {
    private static final Pattern PATH = Pattern.compile("/images/(\\d{1,4})x(\\d{1,4})/([\\w.-]+)\\.png");

    private ImageRoutes() {
    }

    static void install() {
        ApiServer.route("GET", "/images/", call -> {
            Matcher m = PATH.matcher(call.path);
            if (!m.matches()) {
                return ApiServer.Reply.status(404, "no image " + call.path);
            }
            return ApiServer.Reply.bytes(png(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), m.group(3)),
                    "image/png");
        });
    }

    static byte[] png(int w, int h, String name) throws java.io.IOException {
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Color c = new Color(name.hashCode() & 0xFFFFFF);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
