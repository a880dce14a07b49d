/*
 * Generates and checks time-based one-time passwords and keeps a database buffer of codes already
 * claimed. getNewKey makes a random Base32 secret and a QR image of its otpauth URI for
 * enrollment. checkTOTPValidity and verifyCode recompute codes with getCode over a window of time
 * steps around the given time. isTOTPUsed, addUsedTOTPToBuffer and both clearUsedTOTPBuffer
 * overloads share the ADSTFAClaimedOTPBuffer table, which stores the login name, domain, mode,
 * code and a timestamp in seconds. A caller can thus refuse a code seen before, record one after
 * acceptance, and prune old rows.
 */
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public  class ADSTwoFactorTOTPUtil {
    
    /**
     * Powers of ten indexed by digit count, used by getCode to cut its value to codeDigits digits;
     * a digit count above 8 falls outside the array.
     */
    public static final Long[] DIGITS_POWER = {1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L, 100000000L};
    
    /**
     * Largest variance and step in seconds that clearUsedTOTPBuffer plugs into its cutoff when
     * pruning claimed codes.
     */
    public static final int MAX_ALLOWED_VARIANCE = 5;

    public static final int MAX_TOTP_TIME_STEP = 60;
    
    /**
     * Returns AUTH_SECRET_KEY, the Base32 secret to keep, and PATH, a data URI holding the Base64
     * QR image that encodes the otpauth URI.
     */
    public static JSONObject getNewKey(int digits, int timeout, String algorithm, String accountName) throws Exception {
        JSONObject jObject = new JSONObject();
        String issuer = getTOTPIssuerName();
        // Spaces are removed from the issuer and the account name before they go into the URI, and
        // the account name is also URL-encoded.
        issuer = issuer.trim().replace(" ", "");
        // 15 random bytes are 120 bits, which Base32 encodes as exactly 24 characters with no
        // padding.
        byte[] buffer = new byte[15];
        (new SecureRandom()).nextBytes(buffer);
        String secret = new String(new Base32().encode(buffer));
        jObject.put("AUTH_SECRET_KEY", secret);
        // The URI carries the algorithm, period and digits, so the scanning app computes codes
        // with the same parameters that checkTOTPValidity must later be given.
        String secretkey = "otpauth://totp/" + issuer + ":" + URLEncoder.encode(accountName.trim().replace(" ", "")) + "?secret=" + secret + "&issuer=" + issuer + "&algorithm=" + algorithm + "&period=" + timeout + "&digits=" + digits;
        String qrCodeImage = getQRImageAsString(secretkey, 150);
        jObject.put("PATH", "data:image/png;base64," + qrCodeImage);
        return jObject;
    }
    
    /**
     * 6 digits, a 30-second step and SHA1 are also the defaults of the four-argument
     * checkTOTPValidity, so keys made here verify with it.
     */
    public static JSONObject getNewKey(String accountName) throws Exception {
        return getNewKey(6, 30, "SHA1", accountName);
    }
    

    /**
     * time is in milliseconds and timeout in seconds; STATUS stays false unless some step in the
     * window matches, and only a match adds VERIFIED_TIMESTAMP.
     */
    public static JSONObject checkTOTPValidity(String secretKey, long code, long time, int digits, int timeout, String algorithm, int variance) throws Exception {
        JSONObject result = new JSONObject();
        result.put("STATUS", false);
        // Example: time 95,000 ms with timeout 30 gives step 3, and variance 1 then tries steps 2,
        // 3 and 4.
        long timeUnit = time / 1000 / timeout;
        Base32 b32 = new Base32();
        byte[] secret = b32.decode(secretKey);
        // Steps are tried oldest first and the first match returns; VERIFIED_TIMESTAMP shifts time
        // by the matched offset, e.g. offset -1 with timeout 30 gives time - 30,000.
        for (int i = -variance; i <= variance; ++i) {
            // Codes are compared as numbers, so a displayed code with leading zeros such as 012345
            // matches 12345.
            if (code == getCode(secret, timeUnit + i, algorithm, digits)) {
                result.put("STATUS", true);
                result.put("VERIFIED_TIMESTAMP", time + (i*timeout*1000));
                return result;
            }
        }
        return result;
    }

    public static JSONObject checkTOTPValidity(String secretKey, long code, long time, int varience) throws Exception {
        return checkTOTPValidity(secretKey, code, time, 6, 30, "SHA1",varience);
    }

    /**
     * Whether the code is the TOTP of the secret at the given time, within the variance in steps,
     * with the default digits, step and algorithm.
     */
    public static boolean verifyCode(String secretKey, Long code, long time, int variance) throws Exception {
        return checkTOTPValidity(secretKey, code, time, variance).getBoolean("STATUS");
    }

    /**
     * Computes one code: an HMAC of the step number written as 8 big-endian bytes, cut to a 31-bit
     * integer at a hash-chosen offset, then reduced to codeDigits decimal digits.
     */
    private static long getCode(byte[] secret, long timeUnit, String algorithm, int codeDigits) throws NoSuchAlgorithmException, InvalidKeyException {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(timeUnit);
        byte[] timeBytes = buffer.array();
        // The algorithm name is appended to Hmac, e.g. SHA1 gives HmacSHA1; an unknown name throws
        // NoSuchAlgorithmException.
        Mac hmac = Mac.getInstance("Hmac" + algorithm);
        SecretKeySpec macKey = new SecretKeySpec(secret, "RAW");
        hmac.init(macKey);
        byte[] hash = hmac.doFinal(timeBytes);
        // The low four bits of the last byte pick an offset from 0 to 15; the four bytes from
        // there form the value, and masking the first with 127 keeps it non-negative.
        int offset = hash[hash.length - 1] & 15;
        long truncatedHash = hash[offset] & 127;
        for (int i = 1; i < 4; ++i) {
            truncatedHash <<= 8;
            truncatedHash |= (long) (hash[offset + i] & 255);
        }
        // Example: a value of 1,234,567,890 with 6 digits gives 1,234,567,890 % 1,000,000 =
        // 567,890.
        return truncatedHash % DIGITS_POWER[codeDigits];
    }
    
    /**
     * Encodes the text as a qrSize-square QR matrix, paints each set module as a black pixel on a
     * white background, and returns the written image bytes as Base64.
     */
    private static String getQRImageAsString(String secretkey, int qrSize) throws WriterException, IOException {
        String imageFormat = "jpg";
        Hashtable hints = new Hashtable();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        QRCodeWriter QRWrite = new QRCodeWriter();
        BitMatrix bm = null;
        bm = QRWrite.encode(secretkey, BarcodeFormat.QR_CODE, qrSize, qrSize, hints);
        int width = bm.getWidth();
        int height = bm.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.createGraphics();
        Graphics2D graphics = (Graphics2D) image.getGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.BLACK);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                if (bm.get(x, y)) {
                    graphics.fillRect(x, y, 1, 1);
                }
            }
        }
        graphics.dispose();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ImageIO.write(image, imageFormat, outputStream);
        return Base64.encodeBase64String(outputStream.toByteArray());
    }
    
    /**
     * Each argument is trimmed, so none may be null; the product's data provider fills in the
     * format.
     */
    public static String getTOTPAccountName(String loginname, String domainName, String accountNameFormat) throws Exception {
        ProductDataProvider productData = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
        return productData.getTOTPAccountName(loginname.trim(), domainName.trim(), accountNameFormat.trim());
        
    }
    public static String getTOTPAccountName(String loginname, String domainName) throws Exception {
        return getTOTPAccountName(loginname, domainName, "%userName%%@%%domainDNSName%");
        
    }
    
    public static String getTOTPIssuerName() throws Exception {
        ProductDataProvider productData = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
        return productData.getTOTPIssuerName();
        
    }

    /**
     * Reports whether the same user, domain and mode already claimed this exact code with a stored
     * timestamp compared against a cutoff derived from the window size.
     */
    public static Boolean isTOTPUsed(String inputTotp, int variance, long currentTime, int totpTimeStep, long modeId, String loginName, String domainName) throws Exception {
        // The cutoff is in seconds, matching what addUsedTOTPToBuffer stores. For example,
        // currentTime 1,000,000,000 ms with step 30 gives 1,000,000 - 60 = 999,940 for variance 1
        // and 1,000,000 - 30 for variance 0. currentTime / 1000 is already long division, so the
        // floor changes nothing.
        long currentTotpValidityTime = (long) Math.floor(currentTime / 1000) - ((variance > 0) ? (totpTimeStep * (variance + 1)) : totpTimeStep);
        Criteria usedotpCheckcriteria = new Criteria(Column.getColumn("ADSTFAClaimedOTPBuffer", "LOGIN_NAME"), loginName, 0, false);
        usedotpCheckcriteria = usedotpCheckcriteria.and(new Criteria(Column.getColumn("ADSTFAClaimedOTPBuffer", "DOMAIN_NAME"), domainName, 0, false));
        usedotpCheckcriteria = usedotpCheckcriteria.and(new Criteria(Column.getColumn("ADSTFAClaimedOTPBuffer", "MODE_ID"), modeId, 0));
        usedotpCheckcriteria = usedotpCheckcriteria.and(new Criteria(Column.getColumn("ADSTFAClaimedOTPBuffer", "OTP"), inputTotp, 0));
        usedotpCheckcriteria = usedotpCheckcriteria.and(new Criteria(Column.getColumn("ADSTFAClaimedOTPBuffer", "TIME_STAMP"), currentTotpValidityTime, 5));
        DataObject dobj = CommonUtil.getPersistence().get("ADSTFAClaimedOTPBuffer", usedotpCheckcriteria);
        // Any matching row counts as used.
        if (dobj.isEmpty() == false) 
        {
            return true;
        }
        else 
        {
            return false;
        }
    }
    
    /**
     * Records a claimed code; timeStamp is in milliseconds and is stored in seconds, e.g.
     * 123,456,789 ms becomes 123,456, which the cutoff in isTOTPUsed compares against.
     */
    public static void addUsedTOTPToBuffer(String loginName, String domainName, Long modeId, Long timeStamp, String code) throws Exception {
        JSONObject otpBufferDetails = new JSONObject();
        otpBufferDetails.put("LOGIN_NAME", loginName);
        otpBufferDetails.put("DOMAIN_NAME", domainName);
        otpBufferDetails.put("MODE_ID", modeId);
        otpBufferDetails.put("TIME_STAMP",  (long) Math.floor(timeStamp / 1000));
        otpBufferDetails.put("OTP", code);
        DBUtil.addRow("ADSTFAClaimedOTPBuffer", otpBufferDetails);
    }
    
    public static void clearUsedTOTPBuffer() throws Exception{
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone(TimeUtil.getConfiguredTimeZone()));
        long currentTime = cal.getTimeInMillis();
        // Uses the same formula as isTOTPUsed with the largest step and variance constants: 60 *
        // (5 + 1) = 360 seconds before now.
        long currentTotpValidityTime = (long) Math.floor(currentTime / 1000) - (MAX_TOTP_TIME_STEP * (MAX_ALLOWED_VARIANCE+1));
        Criteria crit = new Criteria(Column.getColumn("ADSTFAClaimedOTPBuffer", "TIME_STAMP"), currentTotpValidityTime, 6);
        DeleteQuery deleteQuery = new DeleteQueryImpl("ADSTFAClaimedOTPBuffer");
        deleteQuery.setCriteria(crit);
        DBHandler.getPersistenceObject().delete(deleteQuery);
    }
    
    /**
     * Removes every claimed code for this login name and domain, across all modes and timestamps.
     */
    public static void clearUsedTOTPBuffer(String loginName, String domainName) throws Exception {
        Criteria clearUsedTOTPCriteria = new Criteria(Column.getColumn("ADSTFAClaimedOTPBuffer", "LOGIN_NAME"), loginName, 0, false);
        clearUsedTOTPCriteria = clearUsedTOTPCriteria.and(new Criteria(Column.getColumn("ADSTFAClaimedOTPBuffer", "DOMAIN_NAME"), domainName, 0, false));
        DeleteQuery deleteQuery = new DeleteQueryImpl("ADSTFAClaimedOTPBuffer");
        deleteQuery.setCriteria(clearUsedTOTPCriteria);
        DBHandler.getPersistenceObject().delete(deleteQuery);
    }
}
