// Stand-in for the captcha library's gradient background: a diagonal gradient from dark gray to
// white, drawn with java.awt.
package nl.captcha.backgrounds;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class GradiatedBackgroundProducer {

    private final Color fromColor;
    private final Color toColor;

    public GradiatedBackgroundProducer() {
        this(Color.DARK_GRAY, Color.WHITE);
    }

    public GradiatedBackgroundProducer(Color fromColor, Color toColor) {
        this.fromColor = fromColor;
        this.toColor = toColor;
    }

    public BufferedImage getBackground(int width, int height) {
        BufferedImage background = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = background.createGraphics();
        g.setPaint(new GradientPaint(0, 0, fromColor, width, height, toColor));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return background;
    }
}
