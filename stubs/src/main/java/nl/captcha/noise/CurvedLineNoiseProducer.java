// Stand-in for the captcha library's curved-line noise: one random cubic curve across the image,
// drawn with java.awt (black, 3 pixels wide unless given otherwise).
package nl.captcha.noise;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.CubicCurve2D;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Random;

public class CurvedLineNoiseProducer {

    private static final Random RAND = new SecureRandom();

    private final Color color;
    private final float width;

    public CurvedLineNoiseProducer() {
        this(Color.BLACK, 3.0f);
    }

    public CurvedLineNoiseProducer(Color color, float width) {
        this.color = color;
        this.width = width;
    }

    public void makeNoise(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        CubicCurve2D curve = new CubicCurve2D.Float(
                w * 0.1f, h * RAND.nextFloat(),
                w * 0.1f + w * 0.3f * RAND.nextFloat(), h * RAND.nextFloat(),
                w * 0.6f + w * 0.3f * RAND.nextFloat(), h * RAND.nextFloat(),
                w * 0.9f, h * RAND.nextFloat());
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(curve);
        g.dispose();
    }
}
