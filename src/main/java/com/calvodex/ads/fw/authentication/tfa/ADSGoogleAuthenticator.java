/*
 * Implements a time-based one-time code second factor for a servlet login. getKey makes a Base32
 * secret, or reuses the user's existing valid one, and writes a QR image of an otpauth URI under
 * the web app folder; it returns the image path and the secret, which the enrollment methods pass
 * to putKey. The three-argument validate first handles cookie, skip, logout and lockout cases,
 * then delegates to the four-argument validate. That method reads the confirmationCode parameter,
 * picks the pending or enrolled key and checks the code with verifyCode, which uses getCode. On
 * success the user is enrolled if not yet verified, marked verified and given a cookie, and the
 * configured audit class is called.
 */
package com.calvodex.ads.fw.authentication.tfa;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONObject;

public class ADSGoogleAuthenticator extends TFABaseAuthenticator {
    /**
     * Read once per instance; when set it names a class that is loaded by reflection and created
     * with its no-argument constructor to record a successful logon.
     */
    String logonAuditClass = CommonUtil.getProductParamValue("LOGON_AUDIT_CLASS");
	
	 @Override
	 public boolean validate(Long userId,HttpServletRequest request, HttpServletResponse response ) throws Exception {
	        // A cookie login or a skipped check goes to the else branch, which only audits and
	        // returns true without reading any code.
	        if (!loginWithCookie(userId,request)&& !isSkipped(userId,request)) {
	        	if(isLogOut(request, response)){
	        		return Boolean.FALSE;
	        	}
	        	else if (isTFALockedOut(userId, request)) {
					ADSResourceBundle rb = I18N.getInstance().getBundle(request);
					// A locked-out user is redirected with the lockout message and the code is
					// never checked.
					redirect(request, response,rb.getString("ads.login.authentication_error.accnt_locked_out"),userId,"TFA_GOOGLE_AUTHENTICATOR");
					return Boolean.FALSE;
				}
	        	else { 
	        		Boolean isValidCode = Boolean.FALSE;
		        	try 
		        	{
		        		JSONObject jsonobj = validate(userId, request, response, Boolean.FALSE);
		        		// An error message causes a redirect, but IS_VALID is still read and
		        		// returned below.
		        		if(jsonobj.has("ERROR_MESSAGE"))
		        		{
		        			redirect(request, response, jsonobj.getString("ERROR_MESSAGE"),userId,"TFA_GOOGLE_AUTHENTICATOR");
		        		}
		        		isValidCode = (Boolean) jsonobj.get("IS_VALID");
		        	} 
		        	catch (Exception e) 
		        	{
		        		// Any exception here leaves isValidCode false, so false is returned.
		        		e.printStackTrace();
		        	}
	        		return isValidCode;
	        	}
	        } else {
	        	if(logonAuditClass != null)
	 		   {
	 			  // This branch has no catch, so a failing Class.forName or newInstance propagates
	 			  // out of validate.
	 			  Class classToInvoke = Class.forName(logonAuditClass.trim());
	 			  ADSLogonAuditInterface logonClass =(ADSLogonAuditInterface)classToInvoke.newInstance();
	 			  JSONObject properties = new JSONObject();
	 			  properties.put("authenticationMethod","admp.login.domain_name_google_authentication");
	 			  properties.put("request",request);
	 			  properties.put("userId",userId);
	 			  Properties p = CommonUtil.getLoginProperties(userId,"USER_ID");
	 			  properties.put("userId",userId);
	 			  properties.put("name",p.getProperty("NAME"));
	 			  properties.put("domainName",p.getProperty("DOMAINNAME"));
	 			  logonClass.updateLogonDetails(properties);
	 		   }
	        	
	        	
	        	return Boolean.TRUE;
	        }
	    }

	  
	    @Override
	    public JSONObject validate(Long userId, HttpServletRequest request, HttpServletResponse response,Boolean isSelfUpdate) throws Exception {
	          
	    	JSONObject json = new JSONObject();
	        JSONObject jsonProp = new JSONObject();
	        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
	        Boolean isValidCode = Boolean.FALSE;
	        try{
	             JSONObject tfaUserJson = ADSTFAHandler.getTFAUserDetails(userId);
	             Properties prop = CommonUtil.getLoginProperties(userId,"USER_ID");
	             String loginName = prop.getProperty("NAME");
		         String domainName = prop.getProperty("DOMAINNAME");
		         String confirmCode = request.getParameter("confirmationCode");
		         // A pending key from getKey(userId) takes priority; if it is absent or empty, the
		         // enrolled value from getUserValue is used.
		         JSONObject secretjson = getKey(userId);
		         String secretKey = null;
		         if(secretjson != null && secretjson.has("KEY")){
		     		secretKey = (String)secretjson.get("KEY");
		         }
		         if(secretKey == null || secretKey.equals("")){
		        	secretKey = ADSTFAHandler.getUserValue(userId);
		         }
		        
		         // A null or non-numeric parameter throws NumberFormatException, which is caught
		         // below and reported as an invalid code.
		         Long code = new Long(confirmCode); 
	
		         // With no key at all, nothing is checked, no error message is set and IS_VALID
		         // stays false.
		         if(secretKey != null){
		        	 // A variance of 5 accepts codes from 5 steps before to 5 steps after now, 11
		        	 // steps of 30 seconds, about 150 seconds either way.
		        	 isValidCode = verifyCode(secretKey,code,System.currentTimeMillis(),5);	
		        	 if(isValidCode) {
		        		 // Only the first accepted code enrolls the user with the mode ID and key;
		        		 // the verified flag is set on every success.
		        		 if(!tfaUserJson.getBoolean("IS_VERIFIED")){
								ADSTFAHandler.enrollUser(userId, ADSTFAHandler.getTFAModeID("TFA_GOOGLE_AUTHENTICATOR").toString(),secretKey);
							}
		        		 ADSTFAHandler.setIsVerified(userId,Boolean.TRUE,"TFA_GOOGLE_AUTHENTICATOR");
		        		 addCookie(request,response,loginName,domainName);
                            	if(logonAuditClass != null){
	           				  		Class classToInvoke = Class.forName(logonAuditClass.trim());
	           				  		ADSLogonAuditInterface logonClass =(ADSLogonAuditInterface)classToInvoke.newInstance();
	           				  		jsonProp.put("authenticationMethod","admp.login.domain_name_google_authentication");
	           				  		jsonProp.put("request",request);
	           				  		jsonProp.put("userId",userId);
					   			    jsonProp.put("name", prop.getProperty("NAME"));
					   			    jsonProp.put("domainName", prop.getProperty("DOMAINNAME"));
					    		    logonClass.updateLogonDetails(jsonProp);
	           			    	}
		        	 }
		        	 else {
		        		 json.put("ERROR_MESSAGE", rb.getString("ads.authentication.tfa.invalid_code"));
		        	 }
		         }
			} catch (NumberFormatException ne) {
				json.put("ERROR_MESSAGE", rb.getString("ads.authentication.tfa.invalid_code"));
			} catch (Exception e) {
				e.printStackTrace();
				json.put("ERROR_MESSAGE", e.getMessage());
			}
	       // Set after the catches, so every path returns IS_VALID.
	       json.put("IS_VALID",isValidCode);
	       return json;
	      
	    }

		@Override
		public JSONObject getTFAEnrollmentJSON(HttpServletRequest request)throws Exception {
			JSONObject json = new JSONObject();
	    	try{
	    		HttpSession session = request.getSession();
	            Long loginId = (Long)session.getAttribute("SESSION_LOGIN_ID");
	          
	            String modeId = request.getParameter("modeId");
	            String errorcode = request.getParameter("errorcode");
	    		Properties prop = CommonUtil.getUserDetails(loginId);
		        Long userId = (Long) prop.get("USER_ID");
	           
		        String key = new String();
		        // Only an unverified user gets a new key and QR image; for a verified user key
		        // stays empty when passed to putKey.
		        if(!ADSTFAHandler.getTFAUser(loginId).getBoolean("IS_VERIFIED")){
		        	JSONObject keyJson = getKey(request);
		        	key = keyJson.getString("AUTH_SECRET_KEY");
	        		json.put("MODE_JSON", keyJson);
		        	ADSTFAHandler.enrollTFAMode(userId, "TFA_GOOGLE_AUTHENTICATOR");
		        }
		        putKey(userId,key,new String(),"TFA_GOOGLE_AUTHENTICATOR");
		        ADSTFAHandler.fillDefaultJSONDetails(json,modeId,"TFA_GOOGLE_AUTHENTICATOR",loginId,errorcode);
	    	} catch(Exception ex){
	    		ex.printStackTrace();
	    	}
			return json;
		}
		
		@Override
		public JSONObject getSelfUpdateEnrollmentJSON(HttpServletRequest request)throws Exception {
			JSONObject json = new JSONObject();
	    	try{
	    		HttpSession session = request.getSession();
				Long loginId = (Long) session.getAttribute("SESSION_LOGIN_ID");
	    		
				Properties prop = CommonUtil.getUserDetails(loginId);
		        Long userId = (Long) prop.get("USER_ID");
		        String key = new String();
		        String modeId  = request.getParameter("modeId");
	            String modeName = request.getParameter("modeName");
	            
		    	json.put("USER_ID", userId);
	        	String value = new String();
	        	JSONObject keyJson = getKey(request);
	        	key = keyJson.getString("AUTH_SECRET_KEY");
	        	json.put("MESSAGE_JSON", keyJson);
	        	TFABaseAuthenticator.putKey(userId, key, value,modeName);
			    // The filled JSON is also exposed to the request as RESPONSE_JSON.
			    request.setAttribute("RESPONSE_JSON",ADSTFAHandler.fillDefaultJSONDetails(json,modeId,modeName,loginId,null));
	    	} catch(Exception ex){
	    		ex.printStackTrace();
	    	}
			return json;
		}
	
		public static JSONObject getKey(HttpServletRequest request) throws Exception{
	        JSONObject jObject = new JSONObject();
	    	HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("SESSION_LOGIN_ID");
			I18N.getInstance().getBundle(request);
			String issuer = CommonUtil.getProductName();
			try
			{
				Properties prop = CommonUtil.getUserDetails(loginId);
				String loginName = prop.getProperty("NAME");
				// Names longer than 8 characters lose their spaces and are cut to 7, e.g.
				// "Administrator" becomes "Adminis"; a name of exactly 8 is kept whole.
				if(loginName.length() > 8){
					loginName = loginName.trim().replace(" ", "").substring(0,7);
				}
				String domainName = prop.getProperty("DOMAINNAME");
				Long userId = (Long) prop.get("USER_ID");
				// The prefix is the domain and login name joined by an underscore with spaces
				// removed; it is reused to find this user's older images.
				String path = domainName.trim().replace(" ", "")+"_"+loginName.trim().replace(" ", "");
				String qrPrefix = path + "_";
				
				byte[] nameBuffer = new byte[10];
				// 10 random bytes encode to 16 Base32 characters, so every image name is the
				// prefix plus 20 characters including ".jpg", which the filter below relies on.
				new SecureRandom().nextBytes(nameBuffer);
				path ="images/QR/" + path + "_" + new String(new Base32().encode(nameBuffer)) + ".jpg";
				
				byte[] buffer = new byte[10];
				new SecureRandom().nextBytes(buffer);
				// 10 random bytes give an 80-bit secret of 16 Base32 characters.
				String secret = new String(new Base32().encode(buffer));
				// A non-empty existing key replaces the fresh secret, so the new QR carries the
				// same secret as before.
				String oldValidKey = getExistingValidKey(userId, "TFA_GOOGLE_AUTHENTICATOR");
				if(!oldValidKey.equalsIgnoreCase(""))
				{
					secret = oldValidKey;
				}
				Hashtable hints = new Hashtable();
				hints.put(EncodeHintType.CHARACTER_SET,"UTF-8");
				// The authenticator app reads the issuer, account label and secret from this URI;
				// spaces are removed from the issuer and name.
				String secretkey ="otpauth://totp/"+ issuer.trim().replace(" ", "")+":"+loginName.trim().replace(" ", "")+"?secret=" + secret;
				QRCodeWriter QRWrite = new QRCodeWriter();
				BitMatrix bm = QRWrite.encode(secretkey,BarcodeFormat.QR_CODE,200,200,hints);
				int width = bm.getWidth();
				int height = bm.getHeight();
				BufferedImage image = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
				BufferedImage finalImage = new BufferedImage(140,140,BufferedImage.TYPE_INT_RGB);

				int grey;
				for(int y = 0; y < height; y++) {
			    	for(int x = 0; x < width; x++) {
			    		// Set modules become black pixels and all others white.
			    		grey = bm.get(x,y) ? 0 : 0xff;
			    		image.setRGB(x,y,(grey == 0 ? 0 : 0xFFFFFF));
			    	}
			    }

				// crop the quiet zone to 4 pixels around the code and fit it into 140x140
				int[] code = bm.getEnclosingRectangle();
				Graphics g = finalImage.getGraphics();
				// The enclosing rectangle is left, top, width and height of the dark modules; that
				// area widened by 4 pixels on each side is scaled into the 140x140 image.
				g.drawImage(image,0,0,140,140,code[0]-4,code[1]-4,code[0]+code[2]+4,code[1]+code[3]+4,null);
				g.dispose();
				// The client gets the relative path; the file itself is written under the
				// server.home system property.
				jObject.put("path", path);
				path = System.getProperty("server.home")+ "/webapps/adsm/" + path;
				File outputfile = new File(path);
				if(!outputfile.exists()){
				outputfile.mkdirs();
				}
				// Each call writes under a new random name, so this user's earlier QR images are removed.
				File[] oldImages = outputfile.getParentFile().listFiles((dir, name) -> name.startsWith(qrPrefix) && name.length() == qrPrefix.length() + 20 && !name.equals(outputfile.getName()));
				if (oldImages != null) {
					for (File oldImage : oldImages) {
						oldImage.delete();
					}
				}
				ImageIO.write(finalImage, "jpg", outputfile);
			    // Added only after the image is written, so after any error the object lacks
			    // AUTH_SECRET_KEY and callers' getString throws.
			    jObject.put("AUTH_SECRET_KEY", secret);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
				
				return jObject;
		}

		/**
		 * Computes one code for a step: HMAC-SHA1 over the step number, then dynamic truncation to
		 * six digits.
		 */
		private static long getCode(byte[] secret, long timeUnit)throws NoSuchAlgorithmException, InvalidKeyException {
			ByteBuffer buffer = ByteBuffer.allocate(8);
			// ByteBuffer writes big-endian, so the step fills the 8-byte counter with its high
			// bytes first.
			buffer.putLong(timeUnit);
			byte[] timeBytes = buffer.array();

			Mac hmac = Mac.getInstance("HmacSHA1");
			SecretKeySpec macKey = new SecretKeySpec(secret, "RAW");
			hmac.init(macKey);
			byte[] hash = hmac.doFinal(timeBytes);

			// The low 4 bits of the last byte pick an offset from 0 to 15; reading 4 bytes from
			// there stays inside the 20-byte SHA-1 hash.
			int offset = hash[hash.length - 1] & 0xF;
			// Masking the top bit keeps the 31-bit result non-negative.
			long truncatedHash = hash[offset] & 0x7F;
			for (int i = 1; i < 4; i++) {
				truncatedHash <<= 8;
				truncatedHash |= hash[offset + i] & 0xFF;
			}
			// Reducing by 1,000,000 gives six digits; a code such as 012345 becomes 12345, which
			// matches the Long parsed from the input.
			truncatedHash %= 1000000;
			return truncatedHash;
		}
		
		public static boolean verifyCode(String secret, long code, long time,int variance) throws Exception {
			// Converts milliseconds to 30-second steps, e.g. 90,000 ms is 90 seconds and step 3.
			long timeUnit = (time / 1000L) / 30L;
			byte[] secretBytes = new Base32().decode(secret);
			for(int i = -variance; i <= variance; i++) {
				// Steps are tried from oldest to newest, and the first match returns true.
				if(getCode(secretBytes, timeUnit + i) == code)
			    return true;
			}
			return false;
		}

}
