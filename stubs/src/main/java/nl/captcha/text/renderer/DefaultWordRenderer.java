// Stand-in for the captcha library's word renderer: draws the word character by character with
// java.awt, each in a color and font picked at random from the given lists, from 5% of the width
// on a baseline at 75% of the height.
package nl.captcha.text.renderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class DefaultWordRenderer {

    private static final Random RAND = new SecureRandom();
    private static final double X_OFFSET = 0.05;
    private static final double Y_OFFSET = 0.25;

    private final List<Color> colors;
    private final List<Font> fonts;

    /** With an empty or null list, black and a 40 point bold sans-serif font are used. */
    public DefaultWordRenderer(List<Color> colors, List<Font> fonts) {
        this.colors = colors == null || colors.isEmpty() ? Collections.singletonList(Color.BLACK) : new ArrayList<>(colors);
        this.fonts = fonts == null || fonts.isEmpty() ? Collections.singletonList(new Font(Font.SANS_SERIF, Font.BOLD, 40)) : new ArrayList<>(fonts);
    }

    public void render(String word, BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        int x = (int) Math.round(image.getWidth() * X_OFFSET);
        int y = image.getHeight() - (int) Math.round(image.getHeight() * Y_OFFSET);
        for (char c : word.toCharArray()) {
            char[] one = {c};
            Font font = fonts.get(RAND.nextInt(fonts.size()));
            g.setColor(colors.get(RAND.nextInt(colors.size())));
            g.setFont(font);
            GlyphVector glyph = font.createGlyphVector(g.getFontRenderContext(), one);
            g.drawChars(one, 0, 1, x, y);
            x += (int) Math.ceil(glyph.getVisualBounds().getWidth()) + 1;
        }
        g.dispose();
    }
}
