// Stand-in for the captcha library's text producer: gives the text a captcha shows and expects.
package nl.captcha.text.producer;

public interface TextProducer {

    String getText();
}
