// Stand-in for the captcha library's fish-eye distortion: draws a grid of horizontal and vertical
// lines in the given colors, then magnifies the middle of the image and squeezes its edges.
package nl.captcha.gimpy;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class FishEyeGimpyRenderer {

    private final Color hColor;
    private final Color vColor;

    public FishEyeGimpyRenderer() {
        this(Color.BLACK, Color.BLACK);
    }

    public FishEyeGimpyRenderer(Color hColor, Color vColor) {
        this.hColor = hColor;
        this.vColor = vColor;
    }

    public void gimp(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        if (w < 2 || h < 2) {
            return;
        }

        Graphics2D g = image.createGraphics();
        int hLines = Math.max(1, h / 7);
        int vLines = Math.max(1, w / 7);
        g.setColor(hColor);
        for (int i = 1; i <= hLines; i++) {
            int y = i * h / (hLines + 1);
            g.drawLine(0, y, w, y);
        }
        g.setColor(vColor);
        for (int i = 1; i <= vLines; i++) {
            int x = i * w / (vLines + 1);
            g.drawLine(x, 0, x, h);
        }
        g.dispose();

        // Each pixel at relative distance r from the centre (0..1) takes the pixel at distance
        // r^1.5, nearer the centre, so the middle is enlarged.
        int[] src = image.getRGB(0, 0, w, h, null, 0, w);
        int[] dst = new int[src.length];
        double cx = (w - 1) / 2.0;
        double cy = (h - 1) / 2.0;
        double maxR = Math.hypot(cx, cy);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double dx = x - cx;
                double dy = y - cy;
                double r = Math.hypot(dx, dy) / maxR;
                double scale = r == 0 ? 0 : Math.pow(r, 1.5) / r;
                int sx = (int) Math.round(cx + dx * scale);
                int sy = (int) Math.round(cy + dy * scale);
                dst[y * w + x] = src[Math.min(h - 1, Math.max(0, sy)) * w + Math.min(w - 1, Math.max(0, sx))];
            }
        }
        image.setRGB(0, 0, w, h, dst, 0, w);
    }
}
