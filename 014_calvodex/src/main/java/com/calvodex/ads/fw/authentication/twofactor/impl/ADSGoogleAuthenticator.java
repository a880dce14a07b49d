/*
 * Handles two-factor login through a time-based one-time-password app. getEnrollmentDetails gives
 * the user a secret, either reusing an enrolled one or calling getNewKey, which creates a random
 * Base32 secret, writes a QR image of its otpauth URI and stores the pending key with putKey.
 * validate reads the user from the session, looks the key up again, checks the typed code with
 * verifyCode and getCode, enrolls the user and sets the session flag TFA_SUCCESS. authenticate
 * only consumes that flag, so validate must succeed in the same session first.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.ByteMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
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
import org.json.JSONObject;

/**
 * Class for Google Authenticator
 */
public class ADSGoogleAuthenticator extends ADSTwoFactorAuthenticator {

	@Override
	public boolean authenticate() throws LoginException {
		logger.log(Level.FINE, "ADS Google Authenticator authenticate invoked with loginName {0}, domainName {1}", new Object[]{loginName, domainName});
		try {
			HttpSession session        = request.getSession();
			// A missing flag counts as false. Removing it on success lets one validation pass
			// exactly one authenticate call.
			boolean     isTFASuccess   = session.getAttribute("TFA_SUCCESS") != null ? ((Boolean)session.getAttribute("TFA_SUCCESS")).booleanValue() : false;
			if(isTFASuccess){
				session.removeAttribute("TFA_SUCCESS");
				return true;
			} else {
				throw new LoginException("ads.login.twofactor.invalid_secret_key");
			}
		}
		catch (Exception e) {
			// The LoginException thrown just above is caught here too and rewrapped, so callers
			// always see the message key as the exception message.
			throw new LoginException(e.getMessage());
		}
	}

	@Override
	public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception {
		JSONObject details = new JSONObject();
		try {
			HttpSession     session             = request.getSession();
			boolean         isSelfEnrollment    = false;
			String          loginName = null,domainName=null;
			// A login id in the session means the user is already signed in and is enrolling from
			// their own account. Otherwise the pending two-factor login name and domain come from
			// the session.
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
				Long      loginId         = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties	 prop         = CommonUtil.getUserDetails(loginId);
				loginName     =  prop.getProperty("NAME");
				domainName    =  prop.getProperty("DOMAINNAME");
				isSelfEnrollment     = true;
			}else{
				loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			JSONObject userdetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName, "TFA_GOOGLE_AUTHENTICATOR");
			// Self-enrollment always gets a fresh key, even if the user is already enrolled. A
			// user who is not yet enrolled also gets one.
			if(isSelfEnrollment || !(userdetails.has("IS_ENROLLED") && userdetails.getBoolean("IS_ENROLLED"))) {
				details = getNewKey(loginName, domainName);
			} else {
				String key = userdetails.getString("ATTRIBUTE_VALUE");
				details.put("AUTH_SECRET_KEY", key);
				// The enrolled key is stored again as the pending key, so validate's getKey call
				// finds it.
				putKey(loginName,domainName,key,new String(), "TFA_GOOGLE_AUTHENTICATOR");
			}
			details.put("IS_SELF_ENROLLMENT", isSelfEnrollment);
		} catch (Exception e) {
			// Errors are only logged, so the caller can get an empty or partly filled object.
			logger.log(Level.INFO,"",e);
		}
		return details;
	}

	public static JSONObject getNewKey(String loginName,String domainName) throws Exception{

		JSONObject  jObject = new JSONObject();
		String      issuer  = CommonUtil.getProductName();
		try {
			String      path     = domainName.trim().replace(" ", "") + "_" + loginName.trim().replace(" ", "");
			// A random part keeps the served file's name from being guessed; older images of the user go first.
			deleteQRCodeFile(loginName, domainName);
			// Ten random bytes Base32-encode to exactly 16 characters from A-Z and 2-7, since 80
			// bits make 16 five-bit groups. deleteQRCodeFile's pattern relies on this length.
			byte[] nameBuffer = new byte[10];
			new SecureRandom().nextBytes(nameBuffer);
			// For domain "corp" and login "user1" this gives "images/QR/corp_user1_" plus 16
			// Base32 characters and ".jpg".
			path = "images/QR/"+URLEncoder.encode(path) + "_" + new String(new Base32().encode(nameBuffer)) + ".jpg";
			byte[] buffer = new byte[10];
			new SecureRandom().nextBytes(buffer);
			String secret = new String(new Base32().encode(buffer));
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET,"UTF-8");
			// Spaces are stripped from the names and the issuer so they cannot break the URI.
			String secretkey = "otpauth://totp/" +URLEncoder.encode(loginName.trim().replace(" ", "")) + "@" + URLEncoder.encode(domainName.trim().replace(" ", ""))  + "?secret=" + secret +"&issuer="+ issuer.trim().replace(" ", "");
			QRCodeWriter QRWrite    = new QRCodeWriter();
			ByteMatrix bm           = QRWrite.encode(secretkey, BarcodeFormat.QR_CODE, 200, 200,hints);
			int width               = bm.getWidth();
			int height              = bm.getHeight();
			byte[][] array          = bm.getArray();
			BufferedImage image     = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			BufferedImage finalImage= new BufferedImage(150, 150, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// A zero module becomes black and any other value becomes white.
					int grayValue = (array[y][x] & 0xff);
					image.setRGB(x, y, (grayValue == 0 ? 0 : 0xFFFFFF));
				}
			}
			Graphics g = finalImage.getGraphics();
			// Crops 20 pixels from each side of the 200x200 render. The remaining 160x160 area is
			// scaled down into the 150x150 image.
			g.drawImage(image, 0, 0, 150, 150, 20,20, 180,180,null);
			g.dispose();
			// PATH is set before the file is written. If writing fails, the result keeps PATH but
			// has no AUTH_SECRET_KEY, and no key is stored.
			jObject.put("PATH", path);
			String googleQRDir = CommonUtil.getProductParamValue("TFA_GOOGLE_QR_DIRECTORY");
			if(googleQRDir == null) {
				googleQRDir = "webapps/ads";
			}
			File outputfile = getQRCodeFile(path, googleQRDir);
			File outputDir = outputfile.getParentFile();
			if(outputDir != null && !outputDir.exists()){
				outputDir.mkdirs();
			}
			// The parent directories are created just above, so a missing directory does not make
			// this write fail.
			ImageIO.write(finalImage, "jpg", outputfile);
			jObject.put("AUTH_SECRET_KEY", secret);
			// The key is stored only as pending here. Enrollment happens in validate after a
			// correct code.
			putKey(loginName,domainName,secret,new String(), "TFA_GOOGLE_AUTHENTICATOR");
		}
		catch (Exception e) {
			logger.log(Level.INFO,"",e);
		}
		return jObject;
	}

	@Override
	public JSONObject validate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception
	{
		JSONObject json             = new JSONObject();
		Boolean     isValidCode     = Boolean.FALSE;
		Boolean     isAdmin         = Boolean.FALSE;
		ADSResourceBundle rb        = I18N.getInstance().getBundle(request);
		try {
			HttpSession     session         = request.getSession();
			String          loginName       = null,domainName=null;
			boolean         isSelfEnrollment = false;
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
				Long          loginId         = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties	     prop         = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName=prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			}else{
				loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			if(request.getSession().getAttribute("isAdmin") != null && (Boolean)request.getSession().getAttribute("isAdmin")){
				isAdmin = Boolean.TRUE;
			}
			// A skipped user is marked successful without any code being checked.
			if(isSkipped(loginName, domainName, modeDetails, isAdmin)) {
				session.setAttribute("TFA_SUCCESS", true);
				json.put("IS_VALID", Boolean.TRUE);
				return json;
			}
			// SECRET_KEY holds the code the user typed, not the secret. getBoolean throws if
			// TRUSTED_BROWSER is absent, and the generic catch below then reports that error.
			String   confirmCode    =  modeDetails.getString("SECRET_KEY"),secretKey = null;
			Boolean  trustedBrowser =  modeDetails.getBoolean("TRUSTED_BROWSER");
			JSONObject secretjson =  getKey(loginName,domainName);
			if(secretjson != null && secretjson.has("KEY")){
				secretKey = ((String)secretjson.get("KEY"));
			}
			// Falls back to the stored enrolled key when there is no pending key. If neither
			// exists, IS_VALID stays false and no error message is set.
			if(secretKey == null || secretKey.equals("")){
				JSONObject details = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName,domainName);
				if(details.has("ATTRIBUTE_VALUE")){
					secretKey = details.getString("ATTRIBUTE_VALUE");
				}
			}
			// A non-numeric code throws NumberFormatException, which the catch below maps to the
			// invalid-code message.
			Long confirmCodeL = new Long(confirmCode);
			if (secretKey != null) {
				Calendar cal   = Calendar.getInstance();
				cal.setTimeZone(TimeZone.getTimeZone(TimeUtil.getConfiguredTimeZone()));
				long     time  = cal.getTimeInMillis();
				// A variance of 5 accepts 11 thirty-second steps, which is up to 150 seconds of
				// clock drift either way.
				isValidCode    = verifyCode(secretKey, confirmCodeL,time, 5);
				if(isValidCode) {
					if(isSelfEnrollment){
						// After a successful self-enrollment, all browsers trusted under the old
						// key are dropped.
						ADSTwoFactorHandler.deleteAllTrustedBrowsers(loginName, domainName);
					}
					session.setAttribute("TFA_SUCCESS", true);
					ADSTwoFactorHandler.enrollUserDetails(loginName, domainName,"TFA_GOOGLE_AUTHENTICATOR", true,secretKey);
					if(trustedBrowser){
						ADSTwoFactorAuthenticatorUtil.addCookie(request, response, loginName, domainName,"TFA_GOOGLE_AUTHENTICATOR");
					}
					// The QR image is no longer needed once the code is confirmed.
					deleteQRCodeFile(loginName, domainName);
				}
				else {
					json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_secret_key"));
				}
			}
		}
		catch (NumberFormatException e) {
			json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_secret_key"));
		}
		catch (Exception e) {
			logger.log(Level.INFO,"",e);
			json.put("ERROR_MESSAGE", e.getMessage());
		}
		json.put("IS_VALID", isValidCode);
		return json;
	}

	public static boolean verifyCode(String secret, long code, long time,int variance) throws Exception
	{
		// Converts milliseconds to 30-second steps. For example, 90,000 ms gives step 3, and a
		// variance of 5 then tries steps -2 through 8.
		long        timeUnit    = time / 1000L / 30L;
		byte[]      secretBytes = new Base32().decode(secret);
		// Keys valid in our window
		for (int i = -variance; i <= variance; i++) {
			if (getCode(secretBytes, timeUnit + i) == code) {
				return true;
			}
		}
		return false;
	}

	private static long getCode(byte[] secret, long timeUnit) throws NoSuchAlgorithmException,InvalidKeyException
	{
		// The step is written as 8 big-endian bytes, and HMAC-SHA1 is computed over those bytes.
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putLong(timeUnit);
		byte[] timeBytes= buffer.array();
		Mac hmac        = Mac.getInstance("HmacSHA1");
		SecretKeySpec macKey = new SecretKeySpec(secret, "RAW");
		hmac.init(macKey);
		byte[] hash     = hmac.doFinal(timeBytes);
		// HMAC-SHA1 yields 20 bytes. The offset is 0 to 15, so the four bytes read from offset up
		// to offset+3 (at most 18) stay in range.
		int offset      = hash[hash.length - 1] & 0xF;
		// We're using a long because Java hasn't got unsigned int
		long truncatedHash = hash[offset] & 0x7f;
		for (int i = 1; i < 4; i++) {
			truncatedHash <<= 8;
			truncatedHash |= (hash[offset + i] & 0xFF);
		}
		// Masking the top byte with 0x7f leaves a 31-bit value. Taking it modulo 1,000,000 gives a
		// six-digit code from 0 to 999999.
		return (truncatedHash %= 1000000);
	}

	private static void deleteQRCodeFile(String loginName,String domainName){
		try{
			String      path     = domainName.trim().replace(" ", "") + "_" + loginName.trim().replace(" ", "");
			String namePattern = java.util.regex.Pattern.quote(URLEncoder.encode(path) + "_") + "[A-Z2-7]{16}\\.jpg";
			// Besides the randomly named images, an image named without the random suffix is also
			// removed.
			path = "images/QR/"+URLEncoder.encode(path) + ".jpg";
			String googleQRDir = CommonUtil.getProductParamValue("TFA_GOOGLE_QR_DIRECTORY");
			if(googleQRDir == null) {
				googleQRDir = "webapps/ads";
			}
			File deleteFile = getQRCodeFile(path, googleQRDir);
			if(deleteFile.exists()){
				deleteFile.delete();
			}
			// listFiles returns null when the directory is missing, which is treated as finding no
			// files.
			File[] qrFiles = deleteFile.getParentFile().listFiles((dir, name) -> name.matches(namePattern));
			for(File qrFile : qrFiles == null ? new File[0] : qrFiles) {
				qrFile.delete();
			}
		}catch(Exception e){
			// Errors are printed and swallowed, so a failed delete never stops enrollment or
			// validation.
			e.printStackTrace();
		}
	}

	private static File getQRCodeFile(String path, String googleQRDir) throws IOException {
		// The base directory is built from the server.home system property and the configured
		// directory.
		String baseDir = System.getProperty("server.home") + "/" + googleQRDir + "/";
		File qrDir = new File(baseDir + "images/QR").getCanonicalFile();
		// The path is URL-decoded back to the real file name. A decoded name with "../" that
		// resolves outside images/QR fails the canonical prefix check and throws. Adding the
		// separator also rejects sibling directories whose names merely start with "QR".
		File qrFile = new File(baseDir + URLDecoder.decode(path));
		if (!qrFile.getCanonicalPath().startsWith(qrDir.getPath() + File.separator)) {
			throw new IOException("QR code file is outside the QR code directory: " + path);
		}
		return qrFile;
	}
}
