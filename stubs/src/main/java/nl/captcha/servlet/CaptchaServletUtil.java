// Stand-in for the captcha library's servlet helper: sends a captcha image as an uncached PNG.
package nl.captcha.servlet;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

public final class CaptchaServletUtil {

    private CaptchaServletUtil() {
    }

    public static void writeImage(HttpServletResponse response, BufferedImage image) throws IOException {
        response.setHeader("Cache-Control", "private,no-cache,no-store");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        response.setContentType("image/png");
        try (OutputStream out = response.getOutputStream()) {
            ImageIO.write(image, "png", out);
        }
    }
}
