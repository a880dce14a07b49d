/*
 * Builds and caches one sequence string per product, and separately makes one-off identifiers.
 * getCurrentSeqNumber fills a static cache on first use through rePopulateProductSeqNumber, which
 * reads the PRODUCT_SEQ_NO row of ADSProductParams. When no row exists, it builds a value from the
 * product tag, product ID, eight random characters and a nanosecond reading, then stores it so
 * later loads read the same value. Load failures are only logged and leave the cache as it was, so
 * getCurrentSeqNumber can return null. generateUniqueIdentifier shares no state with the rest and
 * returns the SHA-1 hex digest of the current time plus a random UUID.
 */
package com.calvodex.ads.fw.common.service.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.security.SecureRandom;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductUniqueSeqGenerator
{
    private static final Logger LOGGER = Logger.getLogger(ProductUniqueSeqGenerator.class.getName());
    /**
     * Shared by all callers in the JVM; stays null until a load succeeds.
     */
    private static String seqNumber = null;
    private static final String SEQ_PARAM_NAME = "PRODUCT_SEQ_NO";
    /**
     * Example result with tag ADS, product 1001 and random text K3Q9Z0AB:
     * "ADS-1001-K3Q9Z0AB-123456789012"; a negative nano reading gives a double hyphen before the
     * last field.
     */
    protected static final String FORMAT = "%s-%d-%s-%d"; // TAG_NAME-PRODUCT_ID-RANDOM_STRING-NANO_TIME
    protected static final String LIMITEDSTR = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    protected static final Integer LENGTH = 8;
    private static final SecureRandom RAMDOM = new SecureRandom();

    public static String getCurrentSeqNumber()
    {
        // This check is not synchronized, so two threads can both see null and both reload; the
        // synchronized loader makes them run one after the other.
        if (ProductUniqueSeqGenerator.seqNumber == null)
        {
            ProductUniqueSeqGenerator.rePopulateProductSeqNumber();
        }
        return ProductUniqueSeqGenerator.seqNumber;
    }

    public static void rePopulateProductSeqNumber()
    {
        try
        {
            ProductUniqueSeqGenerator.checkAndLoadSeqNumber();
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.SEVERE, "Exception while re-populating product sequence No. :", exp);
        }
    }

    /**
     * Synchronized on the class so that the read, create and store steps of one caller do not
     * interleave with another caller's in this JVM.
     */
    private static synchronized void checkAndLoadSeqNumber() throws DataAccessException, JSONException
    {
        Criteria criteria = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), ProductUniqueSeqGenerator.SEQ_PARAM_NAME, 0);
        DataObject dobj = DBHandler.getPersistenceObject().get("ADSProductParams", criteria);
        // A new value is made only when no row exists; otherwise the stored value wins, so the
        // number is created once and reused after restarts.
        if (dobj.isEmpty() == true)
        {
            Long productID = CommonUtil.getProductId();
            ProductUniqueSeqGenerator.seqNumber = ProductUniqueSeqGenerator.createNewSequenceNumber(productID);
            CommonUtil.setProductParamValue(String.valueOf(productID), ProductUniqueSeqGenerator.SEQ_PARAM_NAME, ProductUniqueSeqGenerator.seqNumber);
        }
        else
        {
            // Takes PARAM_VALUE from the first matching row.
            ProductUniqueSeqGenerator.seqNumber = dobj.getFirstValue("ADSProductParams", "PARAM_VALUE").toString();
        }
    }

    private static String createNewSequenceNumber(Long productID) throws DataAccessException, JSONException
    {
        String tag_Name=null;
        JSONObject productDetails = CommonUtil.getADSProductDetails(CommonUtil.getProductName());
        // Falls back to "ADS" when the details are missing, lack TAG_NAME, or hold a null value
        // for it.
        if((productDetails != null) && productDetails.has("TAG_NAME"))
        {
        	tag_Name = productDetails.optString("TAG_NAME",null);
        }
        // nanoTime is not wall-clock time; it only adds variation between values made in the same
        // process.
        Long decimal = System.nanoTime();
        char[] fields = ProductUniqueSeqGenerator.LIMITEDSTR.toCharArray();
        String formatedString = String.format(ProductUniqueSeqGenerator.FORMAT, (tag_Name!=null?tag_Name:"ADS"), productID, getRandomText(ProductUniqueSeqGenerator.LENGTH, fields, ProductUniqueSeqGenerator.RAMDOM), decimal);
        return formatedString;
    }
    
    /**
     * Picks count characters from chars, uniformly and with repeats; for example, count 3 over
     * "AB" can give "BAB". An empty chars array makes nextInt(0) throw IllegalArgumentException.
     */
    public static String getRandomText(int count, char[] chars, SecureRandom random) {
    	  int start = 0;
    	  int end = chars.length;
    	  if (count == 0) {
    	    return "";
    	    }
    	 StringBuffer buffer = new StringBuffer();
    	  int gap = (end - start);

    	 while (count-- != 0) {
    	      char ch;
    	      ch = chars[random.nextInt(gap) + start];
    	      buffer.append(ch);
    	  }
    	  return buffer.toString();
    }
    
    public static String generateUniqueIdentifier() 
    {
        String uniqueIdentifier = null;
        try
        {
            String timestamp = String.valueOf(System.currentTimeMillis());
            String randNumber = UUID.randomUUID().toString();
            // The result is 40 hex characters; if anything throws, the method returns null.
            uniqueIdentifier = DigestUtils.shaHex(timestamp + randNumber);
        }
        catch (Exception exp) 
        {
            LOGGER.log(Level.SEVERE, "Exception while generating UID", exp);
        }
        return uniqueIdentifier;
    }
}
