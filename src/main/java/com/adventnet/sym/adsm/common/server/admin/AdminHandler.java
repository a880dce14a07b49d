/*
 * Stores and reads the connection settings (host, port, protocol) of an integrated product, and
 * whether the current host product trusts it. getAddOnRow turns the stored settings JSON into
 * Properties. addProductDetails tests a connection, can skip saving when the stored server already
 * matches, then saves the settings and keeps the trust row in step with the isTrustedProduct flag.
 * Trust is a row in ADSMTrustedProducts keyed by the host product id and the trusted product id;
 * addToTrustedProduct inserts it and removeFromTrustedProduct deletes it. Failures are printed or
 * logged and come back as null or false rather than being thrown.
 */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AdminHandler {
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	public static String ADSMTRUSTEDPRODUCTS="ADSMTrustedProducts";
	
    /**
     * Each settings entry that has IS_INTEGRATED replaces p, so when several entries match, the
     * last one iterated wins; the result is null when no entry has the flag.
     */
    public static Properties getAddOnRow( String productName ) {
        Properties p = null;

        try {
			JSONObject integratedProducts =JumpToHandler.getProductSettings(productName);
			Iterator it = integratedProducts.keys();
			while(it.hasNext()) {
				String key = (String)it.next();
				JSONObject settings = integratedProducts.getJSONObject(key);
				if(settings.has("IS_INTEGRATED")){
					p = new Properties();
					p.put("HOST",settings.getString("HOST"));
					// PORT must be stored as an Integer, because isSameServer and
					// addProductDetails cast it back to Integer.
					p.put("PORT",(Integer)settings.get("PORT"));
					p.put("PROTOCOL",settings.getString("PROTOCOL"));
					// Kept as the string "true" or "false", because addProductDetails reads this
					// property back with equalsIgnoreCase.
					p.put("isTrustedProduct", isTrustedProduct(productName).toString());
				}
				
		}
        }
		catch (Exception e) {
			e.printStackTrace();
		}

        return p;
    }
    
    /**
     * Saves the settings even when the stored server is the same.
     */
    public static boolean addProductDetails(String productName, Properties prop) {
    	return addProductDetails(productName, prop, false);
    }


    /**
     * Returns true only when the connection test passes and the settings were saved or the
     * same-server skip applied. A null product name or one without a product id returns false and
     * changes nothing. prop must hold PORT as an Integer.
     */
    public static boolean addProductDetails(String productName , Properties prop,Boolean dontUpdateForSameServer){
    	boolean status = false;
		try{
        	Long productId = productName !=null ? CommonUtil.getProductId(productName) : null;
        	if( productId != null )
        	{
    			JSONObject productSettings =new JSONObject(); 
    			productSettings.put("PRODUCT_ID", productId);
    			productSettings.put("PROTOCOL",prop.getProperty("PROTOCOL"));
    			productSettings.put("HOST",prop.getProperty("HOST"));
    			productSettings.put("PORT",(Integer)prop.get("PORT"));
    			
    			if(JumpToHandler.testConnection(productSettings,false)){
    				// Compares against the stored settings; the early return also skips the trust
    				// removal below, so the trust row is left as it is.
    				if(dontUpdateForSameServer && isSameServer(AdminHandler.getAddOnRow(productName),prop)){
    					return true;
    				}else{
    					JumpToHandler.updateSettings(productSettings);
    					if("true".equalsIgnoreCase((String) prop.get("isTrustedProduct"))) {
    						addToTrustedProduct(productName);
    					}
    					status = true;
    				}
    			}
    			else{
    				sIMFLogger.log(Level.SEVERE, "Test connection failed for the given credentials.");
    			}
    			// Runs whether or not the connection test passed, so clearing the trusted flag
    			// always deletes the trust row, unless the same-server return above was taken.
    			if(!"true".equalsIgnoreCase((String) prop.get("isTrustedProduct"))) {
    				removeFromTrustedProduct(productName);
    			}
    		
        	}
		}
		catch(Exception e){
			sIMFLogger.log(Level.SEVERE, "Exception occured while adding product details."+ " Error Message: "+ e.getMessage());
			e.printStackTrace();
		}
		return status;

	}
    
    /**
     * Trusted means a row exists whose PRODUCT_ID is the running product's id and whose
     * TRUSTED_PRODUCT_ID is the given product's id. A DataAccessException yields FALSE.
     */
    public static Boolean isTrustedProduct(String productName) {
      Boolean isTrusted = Boolean.FALSE;
    	try {
			Criteria c = new Criteria(Column.getColumn(ADSMTRUSTEDPRODUCTS, "PRODUCT_ID"), CommonUtil.getProductId(CommonUtil.getProductName()), QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn(ADSMTRUSTEDPRODUCTS, "TRUSTED_PRODUCT_ID"), CommonUtil.getProductId(productName), QueryConstants.EQUAL));
			DataObject dO = CommonUtil.getPersistence().get(ADSMTRUSTEDPRODUCTS, c);
			if(!dO.isEmpty()) {
				isTrusted = Boolean.TRUE;
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
    	return isTrusted;
    }
    
    
    public static void addToTrustedProduct(String productName) {
		try {
			SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable(ADSMTRUSTEDPRODUCTS));
	    	Long hostProductId = CommonUtil.getProductId(CommonUtil.getProductName());
	    	Long trustedProductId = CommonUtil.getProductId(productName);
	    	Criteria crit = null;
	    	crit = new Criteria(Column.getColumn(ADSMTRUSTEDPRODUCTS, "TRUSTED_PRODUCT_ID"), trustedProductId, QueryConstants.EQUAL);
		    crit = crit.and(new Criteria(Column.getColumn(ADSMTRUSTEDPRODUCTS, "PRODUCT_ID"), hostProductId, QueryConstants.EQUAL));
	    	query.addSelectColumn(Column.getColumn(ADSMTRUSTEDPRODUCTS, "*"));
	    	query.setCriteria(crit);
	    	DataObject dO = CommonUtil.getPersistence().get(query);
	    	// No ADSMTrustedProducts rows in the result means the pair is not stored yet; the
	    	// check stops repeated calls from adding duplicate rows.
	    	if(!dO.containsTable(ADSMTRUSTEDPRODUCTS)) {
	    		Row trustedProductRow = new Row(ADSMTRUSTEDPRODUCTS);
	    		trustedProductRow.set("PRODUCT_ID", hostProductId);
	    		trustedProductRow.set("TRUSTED_PRODUCT_ID", trustedProductId);
	    		trustedProductRow.set("PRODUCT_NAME",productName);
	    		dO.addRow(trustedProductRow);
	    		CommonUtil.getPersistence().update(dO);
	    	}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Deletes the host and trusted-product pair by criteria; when no row matches, nothing changes.
     */
    public static void removeFromTrustedProduct(String productName) {
    	try {
    	Long hostProductId = CommonUtil.getProductId(CommonUtil.getProductName());
    	Long trustedProductId = CommonUtil.getProductId(productName);
    	Criteria crit = null;
		crit = new Criteria(Column.getColumn(ADSMTRUSTEDPRODUCTS, "TRUSTED_PRODUCT_ID"), trustedProductId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn(ADSMTRUSTEDPRODUCTS, "PRODUCT_ID"), hostProductId, QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(crit);
		}catch (DataAccessException e) {
			e.printStackTrace();
		}
    	
    }
    
/**
 * False when no existing settings are stored. Host and protocol are compared ignoring case, and
 * port with Integer.equals, so both sides must hold PORT as an Integer. newServerDetails must
 * contain all three keys.
 */
public static Boolean isSameServer(Properties existingServerDetails,Properties newServerDetails){
		
		return (existingServerDetails != null && ((String)existingServerDetails.get("HOST")).equalsIgnoreCase(newServerDetails.get("HOST").toString()) && ((String)existingServerDetails.get("PROTOCOL")).equalsIgnoreCase(newServerDetails.get("PROTOCOL").toString()) && ((Integer)existingServerDetails.get("PORT")).equals(((Integer)newServerDetails.get("PORT"))));
		
		
	}
}
