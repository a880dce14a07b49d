/*
 * Runs TOTP-based two-factor login. Enrollment makes a random Base32 secret, stores it with
 * putKey, and returns it with a QR code image. validate finds the stored secret and checks the
 * submitted code against HMAC-SHA1 codes for nearby 30-second steps. On success it sets the
 * session flag TFA_SUCCESS, enrolls the user and may add a trusted-browser cookie. authenticate
 * only consumes that flag, so validate (or its skip path) must run first in the same session. The
 * user comes from ADS_SESSION_LOGIN_ID when that is set, otherwise from TFA_LOGIN_NAME and
 * TFA_DOMAIN_NAME.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.ByteMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class ADSGoogleAuthenticator extends ADSTwoFactorAuthenticator{
	/**
	 * Number of 30-second steps accepted on each side of the current step when TOTP_TIME_VARIANCE
	 * is not configured; 5 gives 11 candidate codes, about 150 seconds either way.
	 */
	private static final int DEFAULT_VARIANCE = 5;
	@Override
	public boolean authenticate() throws LoginException {
		logger.log(Level.FINE, "ADS Google Authenticator authenticate invoked with loginName {0}, domainName {1}",new Object[]{loginName,domainName});
		try {
			HttpSession session = request.getSession();
			// A missing attribute counts as not validated.
			boolean isTFASuccess = session.getAttribute("TFA_SUCCESS") != null ? (Boolean) session.getAttribute("TFA_SUCCESS") : false;
			if(!isTFASuccess) {
				throw new LoginException("ads.login.twofactor.invalid_secret_key"); 
			}
			// Clearing the flag means one successful validate permits one authenticate call.
			session.removeAttribute("TFA_SUCCESS");
			return true;
		} catch (Exception e) {
			// Every exception, including the one thrown above, is rethrown as a LoginException
			// carrying the same message key.
			throw new LoginException(e.getMessage());
		}
	}

	@Override
	public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception {
		JSONObject details = new JSONObject();
		try {
			HttpSession session = request.getSession();				
			
			boolean isSelfEnrollment = false;
			String loginName = null;
			String domainName = null;
			// A logged-in session means the user is enrolling themselves, so the name and domain
			// come from the stored user record.
			if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
				Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			}else {
				loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			JSONObject userdetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName,"TFA_GOOGLE_AUTHENTICATOR");
			// Self-enrollment always gets a fresh key. An already enrolled user outside a session
			// keeps the stored ATTRIBUTE_VALUE, which putKey registers again so validate's getKey
			// finds it. In that branch details holds only IS_SELF_ENROLLMENT.
			if(isSelfEnrollment || (!userdetails.has("IS_ENROLLED") || !userdetails.getBoolean("IS_ENROLLED"))) {
				details = getNewKey(loginName, domainName);
			}
			else {
				String key = userdetails.optString("ATTRIBUTE_VALUE",null);
				putKey(loginName, domainName, key, new String(),"TFA_GOOGLE_AUTHENTICATOR");
			}
			details.put("IS_SELF_ENROLLMENT", isSelfEnrollment);
		} catch (Exception e) {
			// Failures are only logged, so the caller may get an object without PATH or
			// AUTH_SECRET_KEY.
			logger.log(Level.INFO,"",e);
		}
		return details;
	}
	
	public static JSONObject getNewKey(String loginName, String domainName) throws Exception {
		JSONObject jObject = new JSONObject();
		String issuer = CommonUtil.getProductName();
		try {			
			// 10 random bytes (80 bits) encode to exactly 16 Base32 characters with no padding.
			byte[] buffer = new byte[10];
			new SecureRandom().nextBytes(buffer);
			String secret = new String(new Base32().encode(buffer));
			
			Hashtable hints = new Hashtable();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			// The otpauth URI labels the account as loginName@domainName with spaces removed; the
			// secret is embedded as plain Base32.
			String secretkey = "otpauth://totp/" + URLEncoder.encode(loginName.trim().replace(" ", "")) + "@" +
			URLEncoder.encode(domainName.trim().replace(" ", "")) + "?secret=" + secret + "&issuer=" +
			issuer.trim().replace(" ", "");
			QRCodeWriter QRWrite = new QRCodeWriter();
			// Requests a 200x200 QR matrix.
			ByteMatrix bm = QRWrite.encode(secretkey, BarcodeFormat.QR_CODE, 200, 200, hints);
			int width = bm.getWidth();
			int height =  bm.getHeight();
			byte[][] array = bm.getArray();
			BufferedImage image=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
			BufferedImage finalImage=new BufferedImage(150,150,BufferedImage.TYPE_INT_RGB);
			for(int y = 0; y < height; y++) {
				for(int x = 0; x < width; x++) {
					// A cell value of 0 becomes a black pixel and any other value a white one.
					int grayValue = (array[y][x] & 0xff);
					image.setRGB(x, y, (grayValue == 0 ? 0 : 0xFFFFFF));
				}
			}
			Graphics g= finalImage.getGraphics();
			// Copies the source region from (20,20) to (180,180), a 160-pixel square, scaled into
			// the 150x150 target. This trims 20 pixels of margin from each side of the 200-pixel
			// image.
			g.drawImage(image,0,0,150,150,20,20,180,180,null);
			g.dispose();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// The encoded bytes are returned as a base64 data URI for direct display.
			ImageIO.write(finalImage, "jpg", outputStream);
			String base64 = new String(Base64.encodeBase64(outputStream.toByteArray()));
			jObject.put("PATH", "data:image/png;base64,"+base64);
			jObject.put("AUTH_SECRET_KEY", secret);
			// Stores the new secret under the mode name so validate can read it back through
			// getKey.
			putKey(loginName, domainName, secret ,new String(),"TFA_GOOGLE_AUTHENTICATOR");	
		} catch (Exception e) {
			logger.log(Level.INFO,"", e);
		}
		return jObject;
	}
	
	@Override
	public JSONObject validate(HttpServletRequest request, HttpServletResponse response,JSONObject modeDetails) throws Exception {
		JSONObject json = new JSONObject();
		Boolean isValidCode = Boolean.FALSE;
		Boolean isAdmin = Boolean.FALSE;
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try {
			HttpSession session = request.getSession();		
			String loginName = null;
			String domainName = null;
			String statusMessage = null;
			boolean isSelfEnrollment = false;
			if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
				Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			}else {
				loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			if(( request.getSession().getAttribute("isAdmin")!=null) && (Boolean)request.getSession().getAttribute("isAdmin"))
            {
				isAdmin=Boolean.TRUE;
            }
			// The skip path sets the success flag without checking any code.
			if(isSkipped(loginName,domainName,modeDetails,isAdmin)) {
				session.setAttribute("TFA_SUCCESS", true);
				json.put("IS_VALID",Boolean.TRUE);
				return json;
			}
			String confirmCode = modeDetails.optString("SECRET_KEY", null);
			Boolean trustedBrowser = modeDetails.getBoolean("TRUSTED_BROWSER");
			JSONObject secretjson = getKey(loginName, domainName);
			String secretKey =  null;
			if(secretjson!=null && secretjson.has("KEY")){
				secretKey = (String)secretjson.get("KEY");
			}
			// Falls back to the enrolled attribute value when no key was stored for this login.
			if(secretKey == null || secretKey.equals("")) {
				JSONObject details = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
				if(details.has("ATTRIBUTE_VALUE")) {
					secretKey= details.optString("ATTRIBUTE_VALUE",null);
				}
			}
			// A null or non-numeric code throws NumberFormatException, which is answered below
			// with the invalid-key message. Leading zeros are dropped, so "012345" becomes 12345.
			Long code = new Long(confirmCode);
			// With no secret at all, nothing is audited and the result is IS_VALID false with no
			// error message.
			if(secretKey != null)
			{
				Calendar cal = Calendar.getInstance();
				cal.setTimeZone(TimeZone.getTimeZone(TimeUtil.getConfiguredTimeZone()));
				// getTimeInMillis returns epoch milliseconds whatever time zone is set.
				long time = cal.getTimeInMillis();
				JSONObject modeParams = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_GOOGLE_AUTHENTICATOR");
				isValidCode = verifyCode(secretKey, code, time , modeParams.optInt("TOTP_TIME_VARIANCE", DEFAULT_VARIANCE));
				if(isValidCode) {
					statusMessage = "ads.login.twofactor.success";
					if(isSelfEnrollment) {
						// A new secret is being confirmed, so browsers trusted under earlier
						// enrollments are removed.
						ADSTwoFactorHandler.deleteAllTrustedBrowsers(loginName, domainName);//deleting previous trusted browsers
					}
					session.setAttribute("TFA_SUCCESS", true);
					ADSTwoFactorHandler.enrollUserDetails(loginName, domainName,"TFA_GOOGLE_AUTHENTICATOR",true,secretKey);//manually enrolling
					if(trustedBrowser){
						ADSTwoFactorAuthenticatorUtil.addCookie(request,response,loginName,domainName,"TFA_GOOGLE_AUTHENTICATOR");
					}
				}else {
					statusMessage = "ads.login.twofactor.invalid_secret_key"; 
					json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_secret_key"));
				}
				// Both successful and failed attempts are audited with their message key.
				updateTwoFactorAudit(request,loginName,domainName,"TFA_GOOGLE_AUTHENTICATOR",isValidCode,statusMessage);
			}
		}catch (NumberFormatException e) {
			json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_secret_key"));
		}catch (Exception e) {
			logger.log(Level.INFO,"",e);
			json.put("ERROR_MESSAGE", e.getMessage());
		}
		json.put("IS_VALID", isValidCode);
		return json;		
	}
	
	public static boolean verifyCode(String secret, long code, long time, int variance)throws Exception
	{
		// Converts milliseconds to 30-second steps. For example, 1,000,000,000 ms gives 1,000,000
		// s / 30 = step 33333, so with variance 5 the loop checks steps 33328 through 33338.
		long timeUnit = time / 1000L / 30L;
		byte[] secretBytes = new Base32().decode(secret);
		
		// Returns on the first match. A variance of 0 checks only the current step, and a negative
		// variance checks none and returns false.
		for (int i = -variance; i <= variance; i++) {
			if (getCode(secretBytes, timeUnit + i) == code)
			{
				return true;
			}
		}
		return false;
	}

	private static long getCode(byte[] secret, long timeUnit)throws NoSuchAlgorithmException, InvalidKeyException
	{
		// The step counter is written as an 8-byte big-endian value, as the HOTP/TOTP standards
		// require.
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putLong(timeUnit);

		byte[] timeBytes = buffer.array();

		Mac hmac = Mac.getInstance("HmacSHA1");
		SecretKeySpec macKey = new SecretKeySpec(secret, "RAW");
		hmac.init(macKey);
		byte[] hash = hmac.doFinal(timeBytes);

		// Dynamic truncation takes the low 4 bits of the last byte, 0 to 15. With a 20-byte SHA-1
		// hash, offset+3 is at most 18, so reads stay in range.
		int offset = hash[hash.length - 1] & 0xF;

		// Masking the top bit gives a non-negative 31-bit value.
		long truncatedHash = hash[offset] & 0x7F;
		for (int i = 1; i < 4; i++) {
			truncatedHash <<= 8;
			truncatedHash |= hash[offset + i] & 0xFF;
		}

		// Taking the value modulo 1,000,000 keeps six decimal digits (0 to 999999), compared
		// numerically against the submitted code.
		return truncatedHash %= 1000000;
	}
}
