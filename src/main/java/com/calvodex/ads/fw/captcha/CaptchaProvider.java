/*
 * Servlet that renders a new captcha image on each GET and keeps its answer in the HTTP session
 * for later checking. It first picks the prompt text, either the text or the audio variant, from
 * the request's resource bundle, based on the User-agent and an audio flag. It then builds the
 * image from size, noise, background and length settings supplied by CaptchaUtil. Any failure is
 * logged at INFO and nothing is written.
 */
package com.calvodex.ads.fw.captcha;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.captcha.Captcha;
import nl.captcha.backgrounds.GradiatedBackgroundProducer;
import nl.captcha.gimpy.FishEyeGimpyRenderer;
import nl.captcha.noise.CurvedLineNoiseProducer;
import nl.captcha.servlet.CaptchaServletUtil;
import nl.captcha.text.renderer.DefaultWordRenderer;

import org.json.JSONObject;

public class CaptchaProvider extends HttpServlet implements Servlet {
    public static final String SIMPLE_CAPTCHA_SESSION_KEY = "SIMPLE_CAPTCHA_SESSION_KEY";
    private static Logger out = Logger.getLogger("ADSLogger");

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            // A request without this header makes toLowerCase throw, so it ends in the catch with
            // no image.
            String ua = request.getHeader("User-agent").toLowerCase();
            String captchaText = rb.getString("ads.captcha.text_captcha_text");
            String audioCaptchaStatus = request.getParameter("audioCaptchaStatus");
            // A user agent containing "mac" but none of the listed browser or mobile tokens gets
            // audio turned off in the session and keeps the text prompt, whatever the request
            // parameter says.
            if ((ua.indexOf("mac") != -1) && (ua.indexOf("safari") == -1) && (ua.indexOf("chrome") == -1) && (ua.indexOf("firefox") == -1) && (ua.indexOf("mobile") == -1) && (ua.indexOf("edge") == -1) && (ua.indexOf("msie") == -1)) {
                request.getSession().setAttribute("audioCaptchaStatus", "false");
            } else {
                // The configured default is read and stored in the session only when the request
                // has no audioCaptchaStatus. An explicit parameter is used for this request but
                // not stored.
                if (audioCaptchaStatus == null) {
                    audioCaptchaStatus = String.valueOf(CaptchaUtil.getCaptchaParam("IS_AUDIO_CAPTCHA_ENABLED"));
                    request.getSession().setAttribute("audioCaptchaStatus", audioCaptchaStatus);
                }
                if ("true".equalsIgnoreCase(audioCaptchaStatus)) {
                    captchaText = rb.getString("ads.captcha.audio_captcha_text").trim();
                }
            }
            List<Color> COLOR = CaptchaUtil.setCaptchaColors(CaptchaUtil.getCaptchaColors());
            List<Font> FONT = CaptchaUtil.setCaptchaFont(CaptchaUtil.getCaptchaFonts());
            DefaultWordRenderer wordRenderer = new DefaultWordRenderer(COLOR, FONT);

            JSONObject captchaConfig = CaptchaUtil.getCaptchaSettings();
            // getInt throws when IMAGE_WIDTH, IMAGE_HEIGHT, NOISE_LEVEL or CAPTCHA_LENGTH is
            // missing, which aborts generation. IS_BG_APPLIED is read with optBoolean and defaults
            // to false.
            Captcha.Builder captchaBuilder = new Captcha.Builder(captchaConfig.getInt("IMAGE_WIDTH"), captchaConfig.getInt("IMAGE_HEIGHT"));
            // add noise
            int noiseIntensity = captchaConfig.getInt("NOISE_LEVEL");
            // One curved-line noise producer is added per level, so NOISE_LEVEL 3 adds three and 0
            // or less adds none.
            for (int i = 0; i < noiseIntensity; i++) {
                captchaBuilder.addNoise(new CurvedLineNoiseProducer());
            }
            // add gradient background
            if (captchaConfig.optBoolean("IS_BG_APPLIED")) {
                captchaBuilder.addBackground(new GradiatedBackgroundProducer());
            }
            // add gimpy text
            Color transparent = new Color(0.0F, 0.0F, 0.0F, 0.0F);
            Captcha captcha = captchaBuilder.addText(new CaptchaTextProducer(captchaConfig.getInt("CAPTCHA_LENGTH"), captchaText), wordRenderer).gimp(new FishEyeGimpyRenderer(transparent, transparent)).build();
            // The answer is read from the captcha that build() has just returned.
            String renderedCaptcha = captcha.getAnswer();
            // The key is the same string as SIMPLE_CAPTCHA_SESSION_KEY. It is set before the image
            // is written, so the session holds the answer for this image and replaces any earlier
            // one.
            request.getSession().setAttribute("SIMPLE_CAPTCHA_SESSION_KEY", renderedCaptcha);
            CaptchaServletUtil.writeImage(response, captcha.getImage());
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while generating Captcha:", e);
        }
    }
}
