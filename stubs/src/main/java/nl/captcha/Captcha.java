// Stand-in for the captcha library's captcha: an image drawn with java.awt and the answer it
// shows. Its Builder draws onto a transparent image in the order of the calls (noise, text and
// distortion at once) and puts the background behind the result in build().
package nl.captcha;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import nl.captcha.backgrounds.GradiatedBackgroundProducer;
import nl.captcha.gimpy.FishEyeGimpyRenderer;
import nl.captcha.noise.CurvedLineNoiseProducer;
import nl.captcha.text.producer.TextProducer;
import nl.captcha.text.renderer.DefaultWordRenderer;

public final class Captcha {

    private final BufferedImage image;
    private final String answer;

    private Captcha(BufferedImage image, String answer) {
        this.image = image;
        this.answer = answer;
    }

    public BufferedImage getImage() {
        return image;
    }

    public String getAnswer() {
        return answer;
    }

    public static class Builder {

        private BufferedImage image;
        private GradiatedBackgroundProducer background;
        private String answer = "";

        public Builder(int width, int height) {
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }

        public Builder addNoise(CurvedLineNoiseProducer noise) {
            noise.makeNoise(image);
            return this;
        }

        public Builder addBackground(GradiatedBackgroundProducer background) {
            this.background = background;
            return this;
        }

        /** Adds the producer's text to the answer and draws the whole answer. */
        public Builder addText(TextProducer text, DefaultWordRenderer renderer) {
            answer += text.getText();
            renderer.render(answer, image);
            return this;
        }

        public Builder gimp(FishEyeGimpyRenderer gimpy) {
            gimpy.gimp(image);
            return this;
        }

        public Captcha build() {
            if (background != null) {
                BufferedImage result = background.getBackground(image.getWidth(), image.getHeight());
                Graphics2D g = result.createGraphics();
                g.drawImage(image, 0, 0, null);
                g.dispose();
                image = result;
            }
            return new Captcha(image, answer);
        }
    }
}
