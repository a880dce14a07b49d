/*
 * Static helpers for the ADS framework: they read the product identity from
 * server.home/conf/product.conf, resolve it against the ADSProducts and ADSProductParams tables,
 * and also write servlet responses, inspect request clients, validate names and build temp file
 * names. The product name from the properties file feeds getProductId(), whose result selects an
 * entry from the per-product parameter map, so the file must load before these lookups work. The
 * loaded properties, data center, product adapter and last temp file timestamp sit in static
 * fields shared by all callers.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.product.ProductAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import ua_parser.Client;
import ua_parser.Parser;

public class CommonUtil {
    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Holds only the last value computed by getProductId().
     */
    private static Long productId=null;
    private static Properties productDetails = null;
    /**
     * Holds the last map built by getProductParamValue(Long); setProductParamValue resets it to
     * null.
     */
    private static JSONObject productParams = null;
    private static JSONObject productInfos = null;
    private static ProductAdapter productAdapter = null;
    private static String dataCenter = null;
	public static final String TEMP_FILE_PREFIX = "meonefw_upload_";
	public static final String TEMP_FILE_EXTENSION = ".tmp";
	public static final String TEMP_FILE_REQUEST_ATTRIBUTE = "TEMP_FILES";

    /**
     * Reads the property once and keeps it; a null result leaves the field null, so the next call
     * reads again.
     */
    public static String getDataCenter() {
        if (dataCenter == null) {
            dataCenter = ObjectFactory.getServiceProperty("product.data_center", "");
        }
        return dataCenter;
    }

    /**
     * Queries on every call: the name from product.conf is looked up in ADSProducts and the field
     * is overwritten with the result, which is null when no row matches.
     */
    public static Long getProductId(){
        productId=getProductId(getProductName());
        return productId;
    }
    
    /**
     * Throws NullPointerException when product.conf was never loaded, because getProductDetails()
     * then returns null.
     */
    public static String getProductName(){
        Properties productDetails = getProductDetails();
        return productDetails.getProperty("product.name");
    }
    
    /**
     * This and the two ID lookups below share one pattern: null when no ADSProducts row has the ID
     * or when the query fails, which is logged at INFO.
     */
    public static String getProductName(Long productId) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, 0);
            DataObject dO = getPersistence().get("ADSProducts", c);
            if (dO.isEmpty()) {
                return null;
            }

            return ((String) dO.getRow("ADSProducts").get("PRODUCT_NAME"));
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
            return null;
        }
    }

    public static String getProductDisplayName(Long productId) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, 0);
            DataObject dO = getPersistence().get("ADSProducts", c);
            if (dO.isEmpty()) {
                return null;
            }

            return ((String) dO.getRow("ADSProducts").get("DISPLAY_NAME"));
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
            return null;
        }
    }

    public static String getProductTagName(Long productId) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, 0);
            DataObject dO = getPersistence().get("ADSProducts", c);
            if (dO.isEmpty()) {
                return null;
            }

            return ((String) dO.getRow("ADSProducts").get("TAG_NAME"));
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
            return null;
        }
    }
    
    public static Properties getProductDetails(){
        return getProductDetails(false);
    }
    
    /**
     * Double-checked: the unsynchronized test skips the lock once loaded, and the second test
     * inside the lock keeps two threads from both reading the file; reloadFile forces a fresh read
     * each time.
     */
    public static Properties getProductDetails(boolean reloadFile) {

        if (productDetails == null || reloadFile) {
            synchronized (CommonUtil.class) {
                if (productDetails == null || reloadFile) {
                    FileInputStream productConf = null;
                    try {
                        String fileHome = System.getProperty("server.home") + File.separator + "conf";
                        File productFile = new File(fileHome + File.separator + "product.conf");

                        // When the file is absent nothing is assigned, so the first load yields
                        // null while a reload keeps the earlier Properties.
                        if (productFile.exists()) {
                            productConf = new FileInputStream(productFile);
                            productDetails = new Properties();
                            productDetails.load(productConf);
                        }
                    } catch (Exception ex) {
                        out.log(Level.INFO, " ", ex);
                    }
                    finally {
                        if(productConf != null){
                            try{
                            productConf.close();
                            } catch(Exception e){
                                out.log(Level.INFO, " ", e);
                            }
                        }
                    }
                }
            }
        }
        return productDetails;
    }
        
    /**
     * Returns null for an unknown name or a failed query.
     */
    public static Long getProductId(String productName){
        try{
            Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
            DataObject dO = DBHandler.getPersistenceObject().get("ADSProducts", c);
            if(dO.isEmpty()){
                return null;
            }
            return (Long)dO.getRow("ADSProducts").get("PRODUCT_ID");   
        }catch(Exception e){
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    /**
     * Returns null both when the product has no entry, because the map lookup then yields an empty
     * object, and when the entry lacks the parameter.
     */
    public static String getProductParamValue(Long productId, String paramName) {
        try {
            JSONObject params = getProductParamValue(productId);
            if (!params.has(paramName)) {
                return null;
            }

            return params.optString(paramName, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Upsert keyed by product ID and parameter name: an existing row gets its value updated,
     * otherwise a new row is added, and the data object is written back in one update call.
     */
    public static boolean setProductParamValue(String productId, String paramName, String paramValue) {
        try {
            String tableName = "ADSProductParams";
            boolean isNew = false;

            Criteria c = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productId, 0, false);
            c = c.and(new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), paramName, 0));

            DataObject dObj = DBHandler.getPersistenceObject().get("ADSProductParams", c);
            Row r = dObj.getRow(tableName);
            if (r == null) {
                r = new Row(tableName);

                r.set("PRODUCT_ID", productId);
                r.set("PARAM_NAME", paramName);

                isNew = true;
            }

            r.set("PARAM_VALUE", paramValue);
            
            if(isNew) {
                dObj.addRow(r);
            }
            else {
                dObj.updateRow(r);
            }

            DBHandler.getPersistenceObject().update(dObj);

            /* clear the cached value */
            productParams = null;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static JSONObject getADSProductDetails(String productName) {

        return getADSProductDetails("PRODUCT_NAME", productName);
    }

    /**
     * colName is the ADSProducts column to match, such as PRODUCT_NAME; only the non-null columns
     * of the first matching row are copied, keyed by column name.
     */
    public static JSONObject getADSProductDetails(String colName, String colValue) {

        JSONObject productDetails = new JSONObject();
        JSONObject productConf = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSProducts", colName), colValue, 0);
            DataObject dO = DBHandler.getPersistenceObject().get("ADSProducts", c);
            if (!dO.isEmpty()) {
                Row r = dO.getFirstRow("ADSProducts");
                    List<String> cols = r.getColumns();

                    for(String col : cols) {
                        if(r.get(col) != null) {
                            productDetails.put(col, r.get(col));
                        }
                    }
            }
            // With no matching product PRODUCT_ID is absent, getLong throws JSONException, and the
            // still empty object is returned after logging at FINE.
            Long productId = productDetails.getLong("PRODUCT_ID");
            // The ADSProductDetails row and the product row are combined by JSONUtil.mergeJSON;
            // the object returned is productDetails.
            JSONObject productConfig = CommonUtil.getADSProductIntegrationDetails(productId);
            JSONUtil.mergeJSON(productConfig, productDetails, false);
        } catch (Exception e) {
            out.log(Level.FINE, " ", e);
        }
        return productDetails;
    }

    /**
     * Returns an empty object when the product has no ADSProductDetails row or the query fails.
     */
    private static JSONObject getADSProductIntegrationDetails(Long productId) {	
		JSONObject productDetails = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0);
			DataObject dataObject = DBHandler.getPersistenceObject().get("ADSProductDetails", criteria);
        
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSProductDetails");
				List<String> columns = row.getColumns();                
				for (String column : columns) {
					if (row.get(column) != null) {
						productDetails.put(column, row.get(column));
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.FINE, " ", e);
		}
		return productDetails;
	}
    
    /**
     * Rebuilds the whole map from the database on each call and stores it in productParams; an ID
     * without parameters makes getJSONObject throw, which is logged, and the empty object is
     * returned, so callers never get null.
     */
    public static JSONObject getProductParamValue(Long productId) {
        JSONObject params = new JSONObject();
        try {
            productParams = getProductParamValue();
            params = productParams.getJSONObject(String.valueOf(productId));
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }

        return params;
    }

    public static String getProductParamValue(String paramName) {
        try {
            JSONObject params = getProductParamValue(getProductId());
            if (!params.has(paramName)) {
                return null;
            }

            return params.optString(paramName, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads all ADSProductParams rows sorted by PRODUCT_ID and groups them into one object per
     * product, keyed by the ID as a string.
     */
    public static JSONObject getProductParamValue() {

        JSONObject paramsById = new JSONObject();
        JSONObject params = new JSONObject();
        String tableName = "ADSProductParams";

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(null, "*"));
            SortColumn sortCol = new SortColumn(Column.getColumn(tableName, "PRODUCT_ID"), true);
            query.addSortColumn(sortCol);

            DataObject dO = getPersistence().get(query);
            if (!dO.isEmpty()) {
                // A compareId of 0 means no group has started, so the first row adopts its own ID.
                // Example: rows (5,a,1), (5,b,2), (7,a,3) fill group 5, the ID change at the third
                // row stores it and starts 7, giving {"5":{"a":1,"b":2},"7":{"a":3}}.
                Long compareId = 0l;
                Iterator it = dO.getRows(tableName);
                while (it.hasNext()) {
                    Row row = (Row) it.next();

                    Long productId = (Long) row.get("PRODUCT_ID");
                    compareId = compareId != 0 ? compareId : productId;
                    // The grouping relies on the sort keeping each product's rows adjacent; a
                    // later run of the same ID would replace the earlier group.
                    if (!productId.equals(compareId)) {
                        params.put(String.valueOf(compareId), paramsById);
                        paramsById = new JSONObject();
                        compareId = productId;
                    }

                    // A parameter name repeated within one product keeps the value of the later
                    // row.
                    paramsById.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
                }

                // Stores the last group, which the loop never flushes because no ID change follows
                // it.
                params.put(String.valueOf(compareId), paramsById);
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return params;
    }
    
    public static void setResponseText(HttpServletResponse response, String text) {
        setResponseText(response, "text/html", text);
    }

    /**
     * Only IOException is caught; a null value throws NullPointerException from toString().
     */
    public static void setResponseText(HttpServletResponse response, String type,  Object value) {
        
        response.setContentType(type);
        PrintWriter PW = null;
        try {
            PW = response.getWriter();
            PW.write(value.toString());
            PW.close();
        }
        catch(IOException exp) {
            out.log(Level.INFO, " ", exp);
        }
        finally {
            if(PW != null) {
                PW.close();
            }
        }
    }
    
    /**
     * The flags are passed through unchanged to DBHandler.
     */
    public static Persistence getPersistence(boolean ...isSlave) {
        return DBHandler.getPersistenceObject(isSlave);
    }

    public static ReadOnlyPersistence getCachedPersistence() {
        return DBHandler.getCachedReadPersistence();
    }
    
    public static Persistence getPersistenceLite() {
        return DBHandler.getPersistenceLiteObject();
    }
    
    
    public static String getApplicationDomainName() {
        Properties productDetails = CommonUtil.getProductDetails();
        return productDetails.getProperty("product.auth.domain.name");
    }

    /**
     * The adapter is fetched once and kept; any failure, including one from isDemo itself, is
     * logged and answered with false.
     */
    public static Boolean isDemo() {
        try {
            if (productAdapter == null) {
                productAdapter = ObjectFactory.getInstance().getProductAdapter();
            }
            return productAdapter.isDemo();
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in isDemo check", e);
            return false;
        }
    }
    
    
    /**
     * Checks if the current product ID is same as of the productId passed as argument
     * @param productId Product ID to be compared
     */
    public static boolean isSameProduct(Long productId){
        // A null argument throws NullPointerException; when the current product ID cannot be
        // resolved the result is false.
        return productId.equals(CommonUtil.getProductId());
    }

    public static boolean isRequestFromReverseProxy(HttpServletRequest request) {
        return request.getHeader("ReverseProxy") != null;
    }

    /**
     * A new formatter is made per call. Example: 0 ms with "yyyy-MM-dd" in UTC gives "1970-01-01".
     */
    public static String millisecondsToDate(long ms, String dateFormat, TimeZone timeZone){
        Date date = new Date(ms);
        DateFormat formatter = new SimpleDateFormat(dateFormat);
        formatter.setTimeZone(timeZone);
        String dataFull = formatter.format(date);
        return dataFull;
    }

    /**
     * Accepts one or more dot-terminated labels of 1 to 63 letters, digits or hyphens that neither
     * start nor end with a hyphen, then a 2 to 6 letter final part: "mail.example.com" passes,
     * "-mail.example.com" and "localhost" fail. Null input or any space gives false.
     */
    public static boolean isValidDomainName(String domainName) {

        boolean matcher = false;
        if (domainName != null) {
            domainName = domainName.toLowerCase();
            if (domainName.indexOf(" ") == -1) {
                Pattern p = Pattern.compile("^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}$");
                Matcher m = p.matcher(domainName);
                matcher = m.matches();
            }
        }
        return matcher;
    }

    /**
     * The anchors make find() test the whole string: lowercase letters, digits and hyphens, at
     * least two characters, ending in a letter or digit, so "ab" passes while "a" and "ab-" fail.
     * Null throws NullPointerException.
     */
    public static boolean isValidSubDomainName(String str) {
        Pattern pattern = Pattern.compile("^[a-z0-9-]+[a-z0-9]$");
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }
    public static boolean isLoopbackAddress(String ip){
        return (ip!=null && (ip.startsWith("127")||ip.equals("::1")));
    }

    /**
     * Closes in argument order; the first exception, including a NullPointerException from a null
     * element, is logged and ends the loop, leaving the rest unclosed.
     */
    public static void closeSilently(AutoCloseable... closeables) {
        try {
            if (closeables == null || closeables.length <= 0) {
                return;
            }

            for (AutoCloseable autoCloseable : closeables) {
                autoCloseable.close();
            }
        } catch (Exception e) {
            out.info("Exception while closing closeable in CommonUtil.closeSilently --" + e.getMessage());
        }
    }

    /**
     * Two-step lookup: the ADSKeyMapper row for the key names a table, a column and value to match
     * there, and the column to read. String.valueOf turns a null column into "null"; an unknown
     * key or any exception gives null.
     */
    public static String getMappedValueFromMappingKey(String key) {
        try{
            Criteria keyCriteria = new Criteria(Column.getColumn("ADSKeyMapper", "UNIQUE_NAME"), key, 0);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSKeyMapper",keyCriteria);
            if(dataObject.isEmpty()){
                return null;
            }
            Row mappedKeyRow = dataObject.getFirstRow("ADSKeyMapper");
            String criteriaTable = (String) mappedKeyRow.get("CRITERIA_TABLE");
            String criteriaColumn = (String) mappedKeyRow.get("CRITERIA_COLUMN");
            String criteriaValue = (String) mappedKeyRow.get("CRITERIA_VALUE");
            String requiredColumn = (String) mappedKeyRow.get("REQUIRED_COLUMN");

            Criteria criteria = new Criteria(Column.getColumn(criteriaTable, criteriaColumn), criteriaValue, 0);
            DataObject criteriaDataObject = CommonUtil.getPersistenceLite().get(criteriaTable,criteria);
            Row requiredRow = criteriaDataObject.getFirstRow(criteriaTable);
            String requiredValue = String.valueOf(requiredRow.get(requiredColumn));

            return requiredValue;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * OS and browser are written as family, then "-major" and ".minor" when present, so "Windows"
     * with major "10" and a null minor gives "Windows-10". Any exception is logged at SEVERE and
     * whatever was added so far is returned.
     */
    public static JSONObject getClientDetails(HttpServletRequest request) {
        JSONObject clientDetails=new JSONObject();
        try {
            String userAgentStr = request.getHeader("User-Agent");
            Parser parser = new Parser();
            Client clientInfo = parser.parse(userAgentStr);
            String clientOs = clientInfo.os.family;
            if (clientInfo.os.major != null && !"".equals(clientInfo.os.major)) {
                clientOs += ("-" + clientInfo.os.major+(clientInfo.os.minor != null ? "." + clientInfo.os.minor : ""));
            }
            String clientBrowser = clientInfo.userAgent.family;
            if (clientInfo.userAgent.major != null && !"".equals(clientInfo.userAgent.major)) {
                clientBrowser += ("-" + clientInfo.userAgent.major+(clientInfo.userAgent.minor != null ? "." + clientInfo.userAgent.minor : ""));
            }
            String clientDevice = clientInfo.device.family;
            clientDetails.put("CLIENT_OS",clientOs);
            clientDetails.put("CLIENT_BROWSER",clientBrowser);
            clientDetails.put("CLIENT_DEVICE",clientDevice);
            clientDetails.put("CLIENT_IP",getClientIp(request));
        } catch (Exception e) {
            out.log(Level.SEVERE, e.getMessage(), e);
        }
        return clientDetails;
    }

    public static String getClientIp(HttpServletRequest request) {
        String remoteAddr = request.getHeader("X-Forwarded-For");
        if (remoteAddr == null) {
            remoteAddr = request.getRemoteAddr();
        } else {
            StringTokenizer st = new StringTokenizer(remoteAddr, ",");
            remoteAddr = st.nextToken().trim();
        }
        return remoteAddr;
    }
	
	/**
	 * Creates the directory named by java.io.tmpdir when missing; the path is returned whether or
	 * not creation succeeded.
	 */
	public static String getTempDir() {
		String tempDirPath = System.getProperty("java.io.tmpdir");
		
		File tempFile = new File(tempDirPath);
		if(!tempFile.exists()){
			tempFile.mkdirs(); 
		}
		return tempDirPath;
	}

	/**
	 * Last timestamp handed out, guarded by the class lock that getTempFileName holds.
	 */
	private static long lastTempFileTime = 0L;

	/**
	 * Names rise strictly within this process even when calls share a millisecond or the clock
	 * steps back: two calls at 1000 ms give "meonefw_upload_1000.tmp" and
	 * "meonefw_upload_1001.tmp", and a third at 1000 gives 1002.
	 */
	public static synchronized String getTempFileName() {
		long now = System.currentTimeMillis();
		lastTempFileTime = now > lastTempFileTime ? now : lastTempFileTime + 1;
		return TEMP_FILE_PREFIX+lastTempFileTime+TEMP_FILE_EXTENSION;
    }
        
}
