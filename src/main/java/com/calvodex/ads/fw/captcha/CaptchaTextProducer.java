/*
 * Produces captcha text of a set length by drawing characters from a given pool with SecureRandom.
 */
package com.calvodex.ads.fw.captcha;

import java.security.SecureRandom;
import java.util.Random;

import nl.captcha.text.producer.TextProducer;

public class CaptchaTextProducer implements TextProducer
{
  private Random generator = new SecureRandom();
  private static final int DEFAULT_LENGTH = 5;
  /**
   * Static, so it holds the last text produced by any instance.
   */
  public static String renderedText;
  private String captchatext;
  private int len;

  public CaptchaTextProducer(String text)
  {
    this.len = DEFAULT_LENGTH;
    this.captchatext=text;
  }

  public CaptchaTextProducer(int length, String text)
  {
    this.len = length;
    this.captchatext=text;
  }

  public String getText()
  {
    // With pool "xABC", car is 3 and nextInt(3)+1 gives 1 to 3, so "x" is never drawn. A pool
    // shorter than two characters makes nextInt throw.
    int car=captchatext.length()-1;
    String finaltext = "";

    // characters are picked from index 1 to the end of captchatext
    for (int i = 0; i < this.len; ++i) {
      finaltext+=captchatext.charAt(generator.nextInt(car)+1);
    }
    renderedText=finaltext;
    return finaltext;
  }
}
