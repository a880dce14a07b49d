/*
 * Derives numeric one-time passwords from an HMAC over the given message bytes. The key is given
 * either as raw bytes or as comma-separated decimal byte values. getOTP hashes and truncates,
 * while the public overloads only convert the key or zero-pad the result. Failures are logged and
 * become 0 or an empty string instead of an exception.
 */
package com.calvodex.ads.fw.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class OTPUtil {
	private static Logger logger = Logger.getLogger(OTPUtil.class.getName());
	/**
	 * Powers of ten indexed by OTP length, which limits lengths to 0 through 16. A larger length
	 * indexes past the end and yields 0.
	 */
	public static final Long[] DIGITS_POWER = {
			// 0 1 2 3 4 5 6 7 8 9 10
					1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L,
					10000000L, 100000000L, 1000000000L, 10000000000L, 100000000000L, 1000000000000L,
					10000000000000L, 100000000000000L, 1000000000000000L, 10000000000000000L };

	private static long getOTP(String algoType, byte[] message, byte[] secretKey, int otpLength){
		try{

		Mac hmac = Mac.getInstance(algoType);
		SecretKeySpec algoKey = new SecretKeySpec(secretKey, hmac.getAlgorithm());
		hmac.init(algoKey);
		byte[] hash = hmac.doFinal(message);
		String encodedString = new String(Base64.encodeBase64(hmac.doFinal(message)));

		// put selected bytes into result long
		int offset = hash[hash.length - 1] & 0xf;		
		long truncatedHash = hash[offset] & 0x7f;
		// Each step shifts by otpLength + 2 bits before OR-ing in the next byte. For length 6 that
		// is 8 bits, so the bytes 0x12, 0x34, 0x56, 0x78 give 0x12345678 = 305419896, and %
		// 1000000 leaves 419896.
		int position = otpLength + 2;
		
		for (int i = 1; i < 4; i++) {
			truncatedHash <<= position;
			truncatedHash |= (long)(hash[offset + i] & 0xff);
		}

		return truncatedHash % DIGITS_POWER[otpLength];
		
		
		} catch (Exception e) {
			logger.log(Level.SEVERE, "OTPUtil :: getOTP : failed in generating OTP"+e.getMessage(), e); 
		}
		return 0;
	}

	/**
	 * The 6-digit OTP, whose truncation packs 8 bits per step as in HOTP.
	 */
	public static long generateOTP(byte[] timeBytes, String algoType, String secretString) throws NoSuchAlgorithmException, InvalidKeyException {
		return generateOTP(timeBytes, algoType, secretString, 6);
	}

	public static long generateOTP(byte[] timeBytes, String algoType, String secretString, int otpLen) throws NoSuchAlgorithmException, InvalidKeyException {
		try{
			// The key array is always 32 bytes. More than 32 values, or a non-numeric value,
			// throws and returns 0. Each value is cast to a byte, so 200 becomes -56.
			byte[] secretKey = new byte[32];
			int i=0;
			for(String val : secretString.split(",")){
				secretKey[i++] =(byte) Integer.parseInt(val);
			}
			return getOTP(algoType, timeBytes, secretKey, otpLen);
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "OTPUtil :: generateOTP : Exception - "+ e.getMessage(), e);
			return 0;

		}
	}
	
	public static String generateOTP(byte[] timeBytes, String algoType, byte[] secretKey, int otpLen) throws NoSuchAlgorithmException, InvalidKeyException {
		try{
			// Left-pads with zeros to otpLen digits, so 4321 at length 6 becomes "004321".
			String otp = String.valueOf(getOTP(algoType, timeBytes, secretKey, otpLen));
			while(otp.length() < otpLen) {
				otp = "0" + otp;
			}
			return otp;
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "OTPUtil :: generateOTP : Exception - "+ e.getMessage(), e);
			return "";

		}
	}

}
