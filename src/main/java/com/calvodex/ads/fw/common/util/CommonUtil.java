package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.product.ProductAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.Provider;
import java.security.Security;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import org.json.JSONObject;

import ua_parser.Client;
import ua_parser.Parser;

public class CommonUtil {

	private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

	private static Long productId = null;
	private static Properties productDetails = null;
	protected static JSONObject productParams = null;
	private static JSONObject productInfos = null;
	private static ProductAdapter productAdapter = null;
	private static String dataCenter = null;

	public static final String TEMP_FILE_PREFIX = "meonefw_upload_";
	public static final String TEMP_FILE_EXTENSION = ".tmp";
	public static final String TEMP_FILE_REQUEST_ATTRIBUTE = "TEMP_FILES";


	private static Boolean isMSSP = null;

	private static Boolean isFIPSMode = null;

	public static String getDataCenter(){
		if(dataCenter == null){
			dataCenter = ObjectFactory.getServiceProperty("product.data_center","");
		}
		return dataCenter;
	}


	public static void resetProductParams() {
		productParams = null;
		productParams = getProductParamValue(false);
	}

	/**
	 *
	 * @return product id Long
	 */
	public static Long getProductId(){
		productId = getProductId( getProductName() );
		return productId;
	}

	/**
	 *
	 * @return The Constant value of product name
	 */
	public static String getProductName(){
		Properties productDetails = getProductDetails();
		return productDetails.getProperty("product.name");
	}


	/**
	 * This method return product Name of the given product Id From ADS.
	 * @param productId
	 * @return
	 */
	public static String getProductName(Long productId){
		try{
			Criteria c = new Criteria( Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, 0 );
			DataObject dO = getPersistence().get("ADSProducts", c);
			if (dO.isEmpty())
				return null;
			return (String) dO.getRow("ADSProducts").get("PRODUCT_NAME");
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while getting product name", e);
		}
		return null;
	}

	public static String getProductDisplayName(Long productId){
		try{
			Criteria c = new Criteria( Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, 0 );
			DataObject dO = getPersistence().get("ADSProducts", c);
			if (dO.isEmpty())
				return null;
			return (String) dO.getRow("ADSProducts").get("DISPLAY_NAME");
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while getting product display name", e);
		}
		return null;
	}

	public static String getProductTagName(Long productId){
		return getProductTagName(productId, false);
	}

	public static String getProductTagName(Long productId, boolean isCachedPersistence){
		try{
			Criteria c = new Criteria( Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, 0 );
			DataObject dO = null;
			if(isCachedPersistence){
				dO = getCachedPersistence().get("ADSProducts", c);
			}
			else {
				dO = getPersistence().get("ADSProducts", c);
			}
			if (dO.isEmpty())
				return null;
			return (String) dO.getRow("ADSProducts").get("TAG_NAME");
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception Occurred while getting product tag name", e);
		}
		return null;
	}


	public static Properties getProductDetails(){
		return getProductDetails(false);
	}

	public static Properties getProductDetails(boolean reloadFile){
		if(productDetails == null || reloadFile){
			synchronized (CommonUtil.class) {
				if(productDetails == null || reloadFile){
					FileInputStream productConf = null;
					try{
						String fileHome = System.getProperty("server.home") + File.separator + "conf";
						File productFile = new File( fileHome + File.separator + "product.conf");
						if(productFile.exists()){
							productConf = new FileInputStream(productFile);
							productDetails = new Properties();
							productDetails.load(productConf);
						}
					}
					catch(Exception ex){
						LOGGER.log(Level.SEVERE,"Exception occurred while getting product details ", ex);
					}
					finally{
						if(productConf != null){
							try {
								productConf.close();
							} catch (Exception e) {
								LOGGER.log(Level.SEVERE,"Exception while closing stream object",e);
							}
						}
					}
				}
			}
		}
		return productDetails;
	}

	/**
	 * PRODUCT_NAME of each product id in the array, in the same order; ids not in ADSProducts are
	 * left out.
	 */
	public static org.json.JSONArray convertProductIDstoNames(org.json.JSONArray productIds){
		org.json.JSONArray productNames = new org.json.JSONArray();
		for(int i = 0; productIds != null && i < productIds.length(); i++){
			String productName = getProductName(Long.valueOf(productIds.getLong(i)));
			if(productName != null){
				productNames.put(productName);
			}
		}
		return productNames;
	}

	/**
	 * PRODUCT_ID of each product name in the array, in the same order; names not in ADSProducts
	 * are left out.
	 */
	public static org.json.JSONArray convertProductNamestoIDs(org.json.JSONArray productNames){
		org.json.JSONArray productIds = new org.json.JSONArray();
		for(int i = 0; productNames != null && i < productNames.length(); i++){
			Long productId = getProductId(productNames.getString(i));
			if(productId != null){
				productIds.put(productId);
			}
		}
		return productIds;
	}

	/**
	 * PRODUCT_ID of every ADSProductDetails row integrated with the named product
	 * (INTEGRATED_PRODUCT_NAME); empty when there is none or the read fails.
	 */
	public static ArrayList<Long> getIntegratedProductDetailsID(String productName){
		ArrayList<Long> productIds = new ArrayList<Long>();
		try{
			Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"), productName, 0);
			DataObject dO = getPersistence().get("ADSProductDetails", c);
			Iterator it = dO.getRows("ADSProductDetails");
			while(it.hasNext()){
				productIds.add((Long) ((Row) it.next()).get("PRODUCT_ID"));
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while getting integrated product ids", e);
		}
		return productIds;
	}

	public static Long getProductId(String productName){
		try{
			Criteria c = new Criteria( Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0 );
			DataObject dO = DBHandler.getPersistenceObject().get("ADSProducts", c);

			if(dO.isEmpty()){
				return null;
			}
			return (Long) dO.getRow("ADSProducts").get("PRODUCT_ID");
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred while getting product id", e);
		}

		return null;
	}

	/**
	 * Always uses the cached persistence.
	 * @param tagName
	 * @return
	 */
	public static Long getProductIdByTagName(String tagName){

		try {
			Criteria c = new Criteria( Column.getColumn("ADSProducts", "TAG_NAME"), tagName, 0 );
			DataObject dO = getCachedPersistence().get("ADSProducts", c);

			if (dO.isEmpty()){
				return null;
			}

			Long productId = (Long) dO.getRow("ADSProducts").get("PRODUCT_ID");

			return productId;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred while getting product id by name", e);
		}

		return null;
	}


	public static String getProductParamValue(Long productId, String paramName) {
		return getProductParamValue(productId, paramName, true);
	}


	public static String getProductParamValue(Long productId, String paramName, boolean useCachedPersistence) {

		try {
			JSONObject params = getProductParamValue(productId , useCachedPersistence);
			if(!params.has(paramName))
				return null;

			return params.optString(paramName,null);
		}
		catch(Exception exp){
			LOGGER.log(Level.SEVERE, "Exception while getting product param values", exp);
		}
		return null;
	}

	/**
	 * Reads the credential stored in ADSCredentials under the given CREDENTIAL_ID, in the form the
	 * service installation takes it (DOMAIN, ACCOUNT_NAME, PASSWORD). Null when there is none.
	 */
	public static JSONObject getServiceCredential(String credentialId) {
		if(credentialId == null || credentialId.trim().isEmpty()) {
			return null;
		}
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSCredentials", "CREDENTIAL_ID"), Long.valueOf(credentialId.trim()), com.adventnet.ds.query.QueryConstants.EQUAL);
			DataObject dataObject = getPersistence().get("ADSCredentials", criteria);
			if(dataObject.isEmpty()) {
				return null;
			}
			Row row = dataObject.getFirstRow("ADSCredentials");
			JSONObject credential = new JSONObject();
			credential.put("DOMAIN", row.get("DOMAIN_NAME"));
			credential.put("ACCOUNT_NAME", row.get("USER_NAME"));
			credential.put("PASSWORD", row.get("PASSWORD"));
			return credential;
		}
		catch(Exception exp){
			LOGGER.log(Level.SEVERE, "Exception while getting service credential", exp);
		}
		return null;
	}

	public static boolean setProductParamValue(String paramName, String paramValue){
		return setProductParamValue(String.valueOf(getProductId()), paramName, paramValue);
	}

	public static boolean setProductParamValue(String productId, String paramName, String paramValue) {
		try {
			String tableName				= "ADSProductParams";
			boolean isNew 	 				= false;

			Criteria c 						= new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productId, 0,false);
			c 								= c.and(new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), paramName, 0));
			DataObject dObj 				= DBHandler.getPersistenceObject().get("ADSProductParams", c);
			Row r 							= dObj.getRow(tableName);

			if ( r == null ) {
				r = new Row(tableName);

				r.set("PRODUCT_ID", productId);
				r.set("PARAM_NAME", paramName);
				isNew = true;
			}

			r.set("PARAM_VALUE", paramValue);

			if (isNew) {

				dObj.addRow(r);
			} else {
				dObj.updateRow(r);
			}

			DBHandler.getPersistenceObject().update(dObj);

			productParams = null;

			return true;
		}
		catch(Exception exp){
			LOGGER.log(Level.SEVERE, "Exception while setting product param values", exp);

		}
		return false;
	}

	/**
	 * Enables or disables the tasks of the given schedule by setting their Scheduled_Task
	 * ADMIN_STATUS (3 enabled, 4 disabled).
	 */
	public static void enableDisableScheduler(Long scheduleId, boolean enable) {
		try {
			Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0);
			DataObject dObj = getPersistence().get("Scheduled_Task", c);
			Iterator rows = dObj.getRows("Scheduled_Task");
			while (rows.hasNext()) {
				Row r = (Row) rows.next();
				r.set("ADMIN_STATUS", enable ? 3 : 4);
				dObj.updateRow(r);
			}
			getPersistence().update(dObj);
		}
		catch(Exception exp){
			LOGGER.log(Level.SEVERE, "Exception while enabling/disabling schedule " + scheduleId, exp);
		}
	}

	/** Deletes the product's ADSProductParams row of the given name and drops the cached params. */
	public static void removeProductParam(Long productId, String paramName) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProductParams", "PRODUCT_ID"), productId, 0);
			c = c.and(new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), paramName, 0));
			DBHandler.getPersistenceObject().delete(c);
			productParams = null;
		}
		catch(Exception exp){
			LOGGER.log(Level.SEVERE, "Exception while removing product param " + paramName, exp);
		}
	}

	/** Deletes the product's ADSProductParams rows of the given names and drops the cached params. */
	public static void removeProductParams(Long productId, String[] paramNames) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProductParams", "PRODUCT_ID"), productId, 0);
			c = c.and(new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), paramNames, QueryConstants.IN));
			DBHandler.getPersistenceObject().delete(c);
			productParams = null;
		}
		catch(Exception exp){
			LOGGER.log(Level.SEVERE, "Exception while removing product params " + String.join(",", paramNames), exp);
		}
	}

	/**
	 * The lowest build of the product that supports the feature (SUPPORTED_BUILD_NO of
	 * ADSFeatureVersions); null when the feature has no version row for the product.
	 */
	public static Long getSupportedVersion(Long productId, String featureName) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSFeatureVersions", "PRODUCT_ID"), productId, 0);
			c = c.and(new Criteria(Column.getColumn("ADSFeatureVersions", "FEATURE_NAME"), featureName, 0));
			DataObject dObj = getPersistence().get("ADSFeatureVersions", c);
			if (!dObj.isEmpty()) {
				Object buildNo = dObj.getFirstRow("ADSFeatureVersions").get("SUPPORTED_BUILD_NO");
				if (buildNo != null) {
					return Long.valueOf(buildNo.toString());
				}
			}
		}
		catch(Exception exp){
			LOGGER.log(Level.SEVERE, "Exception while reading the supported version of " + featureName, exp);
		}
		return null;
	}

	/** The path of the web context in conf/server.xml ("" for the root context). */
	public static String getContextPath() {
		return new com.calvodex.ads.fw.util.XMLHandler("server.xml").getContextPath();
	}

	/**
	 * Where the web client finds this product's help: HELP_PATH, the root that help page paths
	 * (such as "/admin/employee-search.html") are appended to; the product param HELP_PATH when
	 * set, else the help bundled under the web context ("/help").
	 */
	public static JSONObject getHelpPathDetails() {
		JSONObject helpPathDetails = new JSONObject();
		try {
			helpPathDetails.put("HELP_PATH", getProductParamValue("HELP_PATH", getContextPath() + "/help"));
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while getting help path details", e);
		}
		return helpPathDetails;
	}

	public static JSONObject getADSProductDetails(String productName){
		return getADSProductDetails("PRODUCT_NAME", productName);
	}

	/**
	 * The license components known to ADSProducts: each COMPONENT_NAME mapped to its PRODUCT_NAME,
	 * in PRIORITY_ID order. Products without a component name are left out.
	 */
	public static JSONObject getLicenseComponents(){
		JSONObject components = new JSONObject();
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSProducts"));
			sq.addSelectColumn(Column.getColumn("ADSProducts", "*"));
			sq.addSortColumn(new SortColumn("ADSProducts", "PRIORITY_ID", true));
			DataObject dO = DBHandler.getPersistenceObject().get(sq);
			Iterator it = dO.getRows("ADSProducts");
			while(it.hasNext()){
				Row r = (Row) it.next();
				if(r.get("COMPONENT_NAME") != null){
					components.put((String) r.get("COMPONENT_NAME"), r.get("PRODUCT_NAME"));
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occurred while getting license components", e);
		}
		return components;
	}


	public static JSONObject getADSProductDetails(String colName,String colValue){
		JSONObject productDetails = new JSONObject();
		JSONObject integrationDetails = new JSONObject();

		try{
			Criteria c = new Criteria( Column.getColumn("ADSProducts", colName), colValue, 0);
			DataObject dO = DBHandler.getPersistenceObject().get("ADSProducts", c);

			if(!dO.isEmpty()){
				Row r = dO.getFirstRow("ADSProducts");
				List<String> cols = r.getColumns();
				for (final String col : cols) {
					if(r.get(col)!=null){
						productDetails.put(col, r.get(col));
					}
				}
			}

			Long productId = productDetails.getLong("PRODUCT_ID");

			integrationDetails = getADSProductIntegrationDetails(productId);


			JSONUtil.mergeJSON(integrationDetails, productDetails, false);


		}
		catch(Exception e){
			LOGGER.log(Level.FINE, "Exception occurred while getting ads product details", e);
		}
		return productDetails;
	}


	public static JSONObject getADSProductIntegrationDetails(Long productId) {
		JSONObject productDetails = new JSONObject();
		try {

			Criteria 	criteria 	= new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId,0);
			DataObject 	dataObject  = DBHandler.getPersistenceObject().get("ADSProductDetails", criteria);
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("ADSProductDetails");
				List<String> columns = row.getColumns();
				for (final String column : columns) {
					if(row.get(column)!=null && !"PASSWORD".equalsIgnoreCase(column)){
						productDetails.put(column, row.get(column));
					}
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.FINE, "Exception occurred while getting product integration details", e);
		}
		return productDetails;
	}


	public static JSONObject getProductParamValue(Long productId){
		return getProductParamValue(productId,true);
	}

	public static JSONObject getProductParamValue(Long productId, boolean useCachedPersistence){

		JSONObject params = new JSONObject();
		try{
			productParams = getProductParamValue( useCachedPersistence );
			params =  productParams.getJSONObject( String.valueOf(productId) );
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occurred while getting product param value by product id", e);
		}
		return params;
	}

	public static String getProductParamValue(String paramName){
		return getProductParamValue(paramName, null);
	}

	public static String getProductParamValue(String paramName,String defaultValue){
		try{
			JSONObject params = getProductParamValue(getProductId());
			if(!params.has(paramName))
				return defaultValue;

			return params.optString(paramName,defaultValue);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occurred while getting product params", e);
		}
		return defaultValue;
	}

	public static JSONObject getProductParamValue(){
		return getProductParamValue(true);
	}


	public static JSONObject getProductParamValue(boolean useCachedPersistence){

		JSONObject paramsById = new JSONObject();
		JSONObject params = new JSONObject();
		String tableName = "ADSProductParams";

		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(null, "*"));

			SortColumn sortCol = new SortColumn( Column.getColumn(tableName, "PRODUCT_ID"), true ); //Sort by product id naturally
			query.addSortColumn(sortCol);

			DataObject dO = null;
			if( useCachedPersistence ) {

				dO = getCachedPersistence().get(query);
			}
			else{
				dO = getPersistence().get(query);
			}


			if(!dO.isEmpty()){
				Long compareId = 0L;
				Iterator<?> it = dO.getRows(tableName);
				while (it.hasNext()){
					Row row = (Row) it.next();
					Long productId = (Long) row.get("PRODUCT_ID");
					compareId = (compareId == 0)?productId:compareId;

					if( productId.equals(compareId) == false ){
						params.put( String.valueOf( compareId ), paramsById );
						paramsById 	= new JSONObject();
						compareId 	= productId;
					}

					paramsById.put( (String) row.get("PARAM_NAME"), row.get("PARAM_VALUE") );
				}

				params.put( String.valueOf( compareId ), paramsById );
			}
		}
		catch(Exception e){
			LOGGER.log( Level.SEVERE, "Exception occurred while getting product param value", e );
		}
		return params;
	}


	/**
	 * Set response text with content type text/html
	 * @param response
	 * @param text
	 */
	public static void setResponseText(HttpServletResponse response, String text) {
		setResponseText(response, "text/html;charset=UTF-8", text);
	}

	/**
	 * This will return "application/json" content type for REST API calls.
	 * @param response
	 * @param text
	 */
	public static void setResponseJSON( HttpServletResponse response, String text ) {

		try {
			response.setContentType("application/json;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.println(text);
			out.close();

		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred while set response json", e);
		}
	}


	/**
	 * Set custom response text
	 * @param response
	 * @param type
	 * @param value
	 */
	public static void setResponseText(HttpServletResponse response, String type, Object value){
		response.setContentType(type);

		PrintWriter PW = null;
		try {
			PW = response.getWriter();
			PW.write(value.toString());
			PW.close();
		}
		catch (IOException exp){
			LOGGER.log(Level.SEVERE, "Exception occurred while set response as text", exp);
		}
		finally{
			if(PW!=null){
				PW.close();
			}
		}
	}


	public static Persistence getPersistence(boolean...flags) {
		return DBHandler.getPersistenceObject(flags);
	}


	public static ReadOnlyPersistence getCachedPersistence() {
		return DBHandler.getCachedReadPersistence();
	}

	public static Persistence getPersistenceLite() {
		return DBHandler.getPersistenceLiteObject();
	}


	public static ReadOnlyPersistence getCachedPersistence(String...params) {
		return DBHandler.getCachedReadPersistence(params);
	}

	public static Persistence getPersistenceLite(String...params) {
		return DBHandler.getPersistenceLiteObject(params);
	}


	/**
	 * The domain a login is in: the application's own domain for a local (non-domain) login,
	 * else the given domain name.
	 */
	public static String getDomainName(String domainName, Boolean isLocalLogin, JSONObject loginProperties){
		return Boolean.TRUE.equals(isLocalLogin) ? getApplicationDomainName() : domainName;
	}

	public static String getApplicationDomainName(){
		Properties productDetails = getProductDetails();
		return productDetails.getProperty("product.auth.domain.name");
	}

	public static Boolean isDemo(){
		try{
			if(productAdapter == null){
				productAdapter = ObjectFactory.getInstance().getProductAdapter();
			}
			return productAdapter.isDemo();
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in isDemo check",e);
		}
		return false;
	}

	/**
	 * Compare two productId's to check both of them are same
	 * @param productId
	 * @return
	 */
	public static boolean isSameProduct(Long productId) {
		return ( productId.equals( getProductId()) );
	}

	public static boolean isRequestFromReverseProxy(HttpServletRequest request){
		return (request.getHeader("ReverseProxy") != null);
	}


	/**
	 * This method returns formatted date string in mentioned format and TimeZone
	 * @param ms
	 * @param dateFormat
	 * @param timeZone
	 * @return
	 */
	public static String millisecondsToDate(long ms, String dateFormat, TimeZone timeZone){
		Date date = new Date(ms);
		DateFormat formatter = new SimpleDateFormat(dateFormat);
		formatter.setTimeZone(timeZone);
		return formatter.format(date);
	}

	/**
	 * This method is used to conert from date to milliseconds with given time stamp format
	 * @param date
	 * @param datePattern
	 * @return
	 */
	public static long dateToMilliSeconds(String date, String datePattern){
		long time = -1;
		try{
			final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(datePattern);
			Date indexDate = simpleDateFormat.parse(date);
			time = indexDate.getTime();
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception in dateToMilliSeconds ",e);
		}
		return time;
	}

	/**
	 * This method returns true for a valid domain name
	 * @param domainName
	 * @return
	 */
	public static boolean isValidDomainName( String domainName ) {

		boolean matcher = false;
		String regex = null;
		if( domainName != null ) {
			domainName = domainName.toLowerCase();
			if (domainName.indexOf(" ") == -1) {
				regex = "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,64}$";
				Pattern p = Pattern.compile(regex);
				Matcher m = p.matcher( domainName );
				matcher = m.matches();
			}
		}

		return matcher;
	}

	public static boolean isValidSubDomainName( String text ) {

		//RegEx to validate a domain name - ^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\.)+[A-Za-z]{2,64}$
		String subDomainRegEx = "^[a-z0-9-]+[a-z0-9]$";

		Pattern pattern = Pattern.compile(subDomainRegEx);

		Matcher matcher = pattern.matcher(text);

		return matcher.find();
	}


	public static boolean isLoopbackAddress ( String ip ){
		return ((ip != null) && (ip.startsWith("127") || ip.equals("::1")));
	}


	public static void closeSilently (AutoCloseable... closeables) {

		if ( closeables != null && closeables.length > 0 ){
			for ( AutoCloseable autoCloseable : closeables ) {
				try {
					if ( autoCloseable != null )
						autoCloseable.close();
				} catch ( Exception e ) {
					LOGGER.log(Level.SEVERE,"Exception while closing closeable in CommonUtil.closeSilently --: ", e);
				}
			}

		}
	}

	/**
	 * Version text of the database behind the connection: the full banner, or with
	 * isVersionNumber only the version number (for example "13.0.5026.0").
	 */
	public static String getDBVersion(java.sql.Connection conn, String dbType) throws Exception {
		return getDBVersion(conn, dbType, false);
	}

	public static String getDBVersion(java.sql.Connection conn, String dbType, boolean isVersionNumber) throws Exception {
		String query;
		if ("postgres".equalsIgnoreCase(dbType)) {
			query = isVersionNumber ? "SHOW server_version" : "SELECT version()";
		} else {
			query = isVersionNumber ? "SELECT CAST(SERVERPROPERTY('productversion') AS VARCHAR(128))" : "SELECT @@VERSION";
		}
		try (java.sql.Statement stmt = conn.createStatement(); java.sql.ResultSet rs = stmt.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Forcibly ends the process with the given PID; an empty or unknown PID does nothing.
	 */
	public static void killProcess(String pid) {
		if (pid == null || pid.trim().isEmpty()) {
			return;
		}
		try {
			ProcessHandle.of(Long.parseLong(pid.trim())).ifPresent(ProcessHandle::destroyForcibly);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while killing the process " + pid, e);
		}
	}

	public static String getMappedValueFromMappingKey(String key) {
		try {
			Criteria keyCriteria = new Criteria(Column.getColumn("ADSKeyMapper", "UNIQUE_NAME"), key, 0);
			DataObject dataObject = getPersistenceLite().get("ADSKeyMapper", keyCriteria);
			if (dataObject.isEmpty()) {
				return null;
			}

			Row mappedKeyRow = dataObject.getFirstRow("ADSKeyMapper");
			String criteriaTable = (String) mappedKeyRow.get("CRITERIA_TABLE");
			String criteriaColumn = (String) mappedKeyRow.get("CRITERIA_COLUMN");
			String criteriaValue = (String) mappedKeyRow.get("CRITERIA_VALUE");
			String requiredColumn = (String) mappedKeyRow.get("REQUIRED_COLUMN");

			Criteria criteria = new Criteria(Column.getColumn(criteriaTable, criteriaColumn), criteriaValue, 0);
			DataObject criteriaDataObject = getPersistenceLite().get(criteriaTable, criteria);
			Row requiredRow = criteriaDataObject.getFirstRow(criteriaTable);
			String requiredValue = String.valueOf(requiredRow.get(requiredColumn));

			return requiredValue;
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception while getting value from ADSKeyMapper", exp);
		}

		return null;
	}

	public static JSONObject getClientDetails(HttpServletRequest request) {
		JSONObject clientDetails = new JSONObject();
		try {
			String userAgentStr = request.getHeader("User-Agent");
			clientDetails = getClientDetails(userAgentStr);
			clientDetails.put("CLIENT_IP", getClientIp(request));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting client details", e);
		}
		return clientDetails;
	}

	public static JSONObject getClientDetails(String userAgentString) {
		JSONObject clientDetails = new JSONObject();

		try {
			Parser parser = new Parser();

			Client clientInfo = parser.parse(userAgentString);
			String clientOs = clientInfo.os.family;
			if (clientInfo.os.major != null && !"".equals(clientInfo.os.major)) {
				clientOs += ("-" + clientInfo.os.major) + (clientInfo.os.minor != null ? "." + clientInfo.os.minor : "");
			}

			String clientBrowser = clientInfo.userAgent.family;
			if (clientInfo.userAgent.major != null && !"".equals(clientInfo.userAgent.major)) {
				clientBrowser += ("-" + clientInfo.userAgent.major) + (clientInfo.userAgent.minor != null ? "." + clientInfo.userAgent.minor : "");
			}

			String clientDevice = clientInfo.device.family;

			clientDetails.put("CLIENT_OS", clientOs);
			clientDetails.put("CLIENT_BROWSER", clientBrowser);
			clientDetails.put("CLIENT_DEVICE", clientDevice);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting client details", e);
		}
		return clientDetails;
	}

	public static String getClientIp(HttpServletRequest request) {

		String xForwardedForHeader = request.getHeader("X-Forwarded-For");

		if (xForwardedForHeader == null) {
			return request.getRemoteAddr();
		} else {
			// The general format of the field is: X-Forwarded-For: client, proxy1, proxy2 ...
			// we only want the client
			return new StringTokenizer(xForwardedForHeader, ",").nextToken().trim();
		}
	}

	/**
	 * get temp folder path
	 * @return
	 */
	public static String getTempDir() {
		String tempDirPath = System.getProperty("java.io.tmpdir");
		File tempFile = new File(tempDirPath);
		if (!tempFile.exists()) {
			tempFile.mkdirs();
		}
		return tempDirPath;
	}

	private static long lastTempFileTime = 0L;

	/**
	 * get timestamped temp file name
	 * @return
	 */
	public static synchronized String getTempFileName() {
		long now = System.currentTimeMillis();
		lastTempFileTime = now > lastTempFileTime ? now : lastTempFileTime + 1;
		return TEMP_FILE_PREFIX + lastTempFileTime + TEMP_FILE_EXTENSION;
	}

	public static DocumentBuilder getSecurityDocumentBuilder() {
		DocumentBuilder documentbuilderObj = null;
		Properties xmlSafeProps = new Properties();
		xmlSafeProps.setProperty("http://apache.org/xml/features/disallow-doctype-decl", "" + true);
		xmlSafeProps.setProperty("http://xml.org/sax/features/external-general-entities", "" + false);
		xmlSafeProps.setProperty("http://xml.org/sax/features/external-parameter-entities", "" + false);
		xmlSafeProps.setProperty("http://apache.org/xml/features/nonvalidating/load-external-dtd", "" + false);
		xmlSafeProps.setProperty("http://apache.org/xml/features/xinclude", "" + false);
		xmlSafeProps.setProperty("http://apache.org/xml/features/dom/create-entity-ref-nodes", "" + false);
		xmlSafeProps.setProperty("http://xml.org/sax/features/namespaces", "" + true);
		xmlSafeProps.setProperty("http://apache.org/xml/features/include-comments", "" + false);
		documentbuilderObj = SecurityUtil.getDocumentBuilder(false, false, xmlSafeProps);
		return documentbuilderObj;
	}

	public static String getTitleCaseText(String s, String delimitors) {
		final StringBuilder sb = new StringBuilder();
		boolean capNext = true;

		for (char c : s.toCharArray()) {
			c = (capNext) ? Character.toUpperCase(c) : Character.toLowerCase(c);
			sb.append(c);
			capNext = (delimitors.indexOf((int) c) >= 0); // explicit cast not
															// needed
		}
		return sb.toString();
	}

	/**
	 * This method returns true if its running in MSSP mode.
	 */
	public static boolean isMSSP() {
		if (isMSSP == null) {
			Properties productDetails = getProductDetails();
			isMSSP = (productDetails.containsKey("product.type")) ? (productDetails.getProperty("product.type").equalsIgnoreCase("MSSP")) : false;
		}
		return isMSSP;
	}

	public static boolean isFIPSModeEnabled(){
		if(isFIPSMode == null) {
			try {
				isFIPSMode = Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("fips.file.changes.configured"));
			} catch (Exception e) {
				LOGGER.log(Level.INFO,"Exception while Getting FIPS Mode status",e);
			}
		}
		return Boolean.TRUE.equals(isFIPSMode);
	}

	public static void setFIPSModeStatus(boolean isFIPSModeEnabled){
		isFIPSMode = isFIPSModeEnabled;
	}

	/**
	 * This method returns Provider object based on the mode by using reflection
	 * @param isFIPSMode
	 * @return
	 */
	public static Provider getBouncyCastleProvider(boolean isFIPSMode){
		try{
			Class<?> providerClass = null;
			if(isFIPSMode){
				providerClass = Class.forName("org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider");
			}
			else{
				providerClass = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
			}
			Constructor constructor = providerClass.getConstructor();
			return (Provider) constructor.newInstance();
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns IP Address based on passed hostname.
	 *
	 * @param hostName
	 * @return
	 */
	public static String getIPAddress(String hostName) {
		String ip = "";
		try{
			InetAddress address = InetAddress.getByName(hostName);
			if (!address.isAnyLocalAddress() && !address.isLoopbackAddress()){
				ip = address.getHostAddress();
			}
			else {
				ip = InetAddress.getLocalHost().getHostAddress();
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO,"Unable to resolve IP Address of {0} - Exception : {1}", new Object[]{hostName,e.getMessage()});
		}
		return ip;
	}

	/**
	 * This method returns cookie value based on method parameters passed.
	 * @param request
	 * @param name
	 * @return
	 */
	public static String getCookie(HttpServletRequest request, String name) {
		Cookie[] cookies = null;
		String cookieValue = null;
		cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().equals(name)) {
					cookieValue = cookies[i].getValue();
					break;
				}
			}
		}
		return cookieValue;
	}

	/** Sets a cookie for the whole server ("/"). */
	public static void setCookie(HttpServletResponse response, String name, String value) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath("/");
		response.addCookie(cookie);
	}

	/** Expires the cookie of that name set with setCookie. */
	public static void removeCookie(HttpServletRequest request, HttpServletResponse response, String name) {
		Cookie cookie = new Cookie(name, "removed");
		cookie.setMaxAge(0);
		cookie.setPath("/");
		response.addCookie(cookie);
	}

	/**
	 * This method return true if value2 is greater value1
	 * @param value1
	 * @param value2
	 * @param defaultValue
	 * @return
	 */
	public static boolean compareIntegers(Integer value1, Integer value2, Boolean defaultValue){
		if(value1 != null && value2 != null){
			if(value1 < value2){
				return true;
			}
			return false;
		}
		return defaultValue;
	}

	/**
	 * Ads the BouncyCastleProvider to provider list.
	 */
	public static void setBouncyCastleProvider() {
		try {
			Security.addProvider(getBouncyCastleProvider(isFIPSModeEnabled()));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	
	
	private static final char[] HEXCODE = "0123456789ABCDEF".toCharArray();

   public static String printHexBinary(byte[] data) {
       StringBuilder r = new StringBuilder(data.length * 2);
       for (byte b : data) {
           r.append(HEXCODE[(b >> 4) & 0xF]);
           r.append(HEXCODE[(b & 0xF)]);
       }
       return r.toString();
   }
   

	/**
	 * Members of the older com.calvodex.ads.fw.util.CommonUtil, which the framework's callers use
	 * together with the ones above.
	 */
	public static String getBuildNumber(){
		return com.calvodex.ads.fw.util.CommonUtil.getBuildNumber();
	}

	public static String getBuildNumber(boolean reload){
		return com.calvodex.ads.fw.util.CommonUtil.getBuildNumber(reload);
	}

	public static String getProductVerion(){
		return com.calvodex.ads.fw.util.CommonUtil.getProductVerion();
	}

	public static String getProductName(String productId){
		return com.calvodex.ads.fw.util.CommonUtil.getProductName(productId);
	}

	public static String getProductURL(String colName, Object colVal) throws Exception{
		return com.calvodex.ads.fw.util.CommonUtil.getProductURL(colName, colVal);
	}

	public static String getProductURL(String productName){
		return com.calvodex.ads.fw.util.CommonUtil.getProductURL(productName);
	}

	public static String getProductURL(Long productId){
		return com.calvodex.ads.fw.util.CommonUtil.getProductURL(productId);
	}

	/** Download URL of the product as conf/productURLs.conf lists it under the product's tag name; null when it is not listed. */
	public static String getDownloadUrl(Long productId) throws Exception {
		return com.calvodex.ads.server.common.DownloadManager.getDownloadUrl(getProductTagName(productId));
	}

	/** Download URL listed in conf/productURLs.conf under the product tag name; null when it is not listed. */
	public static String getDownloadUrl(String tagName) throws Exception {
		return com.calvodex.ads.server.common.DownloadManager.getDownloadUrl(tagName);
	}

	/** Service pack URL listed in conf/productURLs.conf under the product tag name followed by _SERVICE_PACK; null when it is not listed. */
	public static String getServicePackUrl(Long productId) throws Exception {
		return com.calvodex.ads.server.common.DownloadManager.getDownloadUrl(getProductTagName(productId) + "_SERVICE_PACK");
	}

	public static boolean isProductIntegrated(){
		return com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated();
	}

	public static boolean isProductIntegrated(String colName, Object colVal){
		return com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(colName, colVal);
	}

	public static boolean isProductIntegrated(String productName){
		return com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(productName);
	}

	public static boolean isProductIntegrated(Long productId){
		return com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(productId);
	}

	public static String getJSONString(ArrayList arr){
		return com.calvodex.ads.fw.util.CommonUtil.getJSONString(arr);
	}

	public static String getJSONString(Properties props){
		return com.calvodex.ads.fw.util.CommonUtil.getJSONString(props);
	}

	public static String getFQPURL(String url, HttpServletRequest request){
		return com.calvodex.ads.fw.util.CommonUtil.getFQPURL(url, request);
	}

	public static Long getLoginId(Long userId, String domainFlatName){
		return com.calvodex.ads.fw.util.CommonUtil.getLoginId(userId, domainFlatName);
	}

	public static Long getLoginId(String userName, String domainFlatName){
		return com.calvodex.ads.fw.util.CommonUtil.getLoginId(userName, domainFlatName);
	}

	/**
	 * "application/json" response of a JSON object.
	 */
	public static void setResponseJSON(HttpServletResponse response, JSONObject json) {
		setResponseJSON(response, json.toString());
	}

	public static String getProductDisplayName(){
		return getProductDisplayName(getProductId());
	}

	public static String getProductTagName(){
		return getProductTagName(getProductId());
	}

	/**
	 * DOMAINNAME, NAME and USER_ID of the AaaLogin row of the login id; empty when there is none.
	 */
	public static Properties getUserDetails(Long loginId){
		return com.adventnet.sym.adsm.common.server.util.CommonUtil.getUserDetails(loginId);
	}

	public static Object createClassInstance(String className){
		return com.adventnet.sym.adsm.common.server.util.CommonUtil.createClassInstance(className);
	}

	/**
	 * The AaaLogin row whose column (LOGIN_ID, USER_ID ...) holds the value, each column as text
	 * (NAME, DOMAINNAME, USER_ID, LOGIN_ID); empty when there is none.
	 */
	public static Properties getLoginProperties(Long value, String columnName){
		Properties loginProps = new Properties();
		try {
			Criteria c = new Criteria(Column.getColumn("AaaLogin", columnName), value, 0);
			DataObject dO = getPersistence().get("AaaLogin", c);
			if (!dO.isEmpty()) {
				Row row = dO.getFirstRow("AaaLogin");
				for (String column : row.getColumns()) {
					if (row.get(column) != null) {
						loginProps.setProperty(column, String.valueOf(row.get(column)));
					}
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while getting login properties", e);
		}
		return loginProps;
	}

	/**
	 * USER_ID of the login of that name in the domain (any domain when domainName is null); 0 when
	 * there is no such login.
	 */
	/** USER_ID of the user of the current request; null outside a logged-in request. */
	public static Long getUserID(){
		com.adventnet.authentication.Credential credential = com.adventnet.authentication.util.AuthUtil.getUserCredential();
		return credential == null ? null : credential.getUserId();
	}

	public static Long getUserId(String loginName, String domainName){
		try {
			Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0);
			if (domainName != null) {
				c = c.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
			}
			DataObject dO = getPersistence().get("AaaLogin", c);
			if (!dO.isEmpty()) {
				return (Long) dO.getFirstRow("AaaLogin").get("USER_ID");
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while getting user id", e);
		}
		return 0L;
	}

	/**
	 * True when the host name or address resolves to this machine: a loopback or wildcard address
	 * or an address of one of its network interfaces.
	 */
	public static boolean isSameHost(String host){
		if (host == null || host.trim().isEmpty()) {
			return false;
		}
		try {
			for (InetAddress address : InetAddress.getAllByName(host.trim())) {
				if (address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null) {
					return true;
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.INFO, "Unable to resolve host {0} - Exception : {1}", new Object[]{host, e.getMessage()});
		}
		return false;
	}

	public static boolean isWindows(){
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static String encodeJavaScript(String text){
		return IAMEncoder.encodeJavaScript(text);
	}

	/**
	 * The product the integrated products run under: the ADSParentProducts row marked
	 * IS_PARENT_PRODUCT, else the product named by the PARENT_APP param, else this product.
	 */
	public static Long getParentProductId(){
		try {
			Criteria c = new Criteria(Column.getColumn("ADSParentProducts", "IS_PARENT_PRODUCT"), Boolean.TRUE, 0);
			DataObject dO = getPersistence().get("ADSParentProducts", c);
			if (!dO.isEmpty()) {
				return (Long) dO.getFirstRow("ADSParentProducts").get("PARENT_PRODUCT_ID");
			}
			String parentApp = getProductParamValue("PARENT_APP");
			Long parentId = parentApp == null ? null : getProductId(parentApp);
			if (parentId != null) {
				return parentId;
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while getting parent product id", e);
		}
		return getProductId();
	}

	public static String getParentAppName(){
		return getProductName(getParentProductId());
	}

	/**
	 * Marks the product as the one the integrated products run under: its ADSParentProducts row
	 * gets IS_PARENT_PRODUCT set (the row is added when missing) and every other row loses it.
	 */
	public static void setParentProductId(Long productId){
		try {
			DataObject dO = getPersistence().get("ADSParentProducts", (Criteria) null);
			Row parentRow = dO.getRow("ADSParentProducts", new Criteria(Column.getColumn("ADSParentProducts", "PARENT_PRODUCT_ID"), productId, QueryConstants.EQUAL));
			Iterator<?> rows = dO.getRows("ADSParentProducts");
			List<Row> others = new ArrayList<Row>();
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				if (row != parentRow && Boolean.TRUE.equals(row.get("IS_PARENT_PRODUCT"))) {
					others.add(row);
				}
			}
			for (Row row : others) {
				row.set("IS_PARENT_PRODUCT", false);
				dO.updateRow(row);
			}
			if (parentRow == null) {
				parentRow = new Row("ADSParentProducts");
				parentRow.set("PARENT_PRODUCT_ID", productId);
				parentRow.set("IS_PARENT_PRODUCT", true);
				dO.addRow(parentRow);
			} else {
				parentRow.set("IS_PARENT_PRODUCT", true);
				dO.updateRow(parentRow);
			}
			getPersistence().update(dO);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while setting parent product id", e);
		}
	}

	/**
	 * Writes the display names of the integrated products (ADSProductDetails rows with
	 * IS_INTEGRATED) as the INTEGRATED_PRODUCTS JSON array of conf/product_detail.conf, which the
	 * tray icon reads.
	 */
	public static void storeProductDetails(){
		try {
			DataObject dO = getPersistence().get("ADSProductDetails", new Criteria(Column.getColumn("ADSProductDetails", "IS_INTEGRATED"), true, QueryConstants.EQUAL));
			org.json.JSONArray integratedProducts = new org.json.JSONArray();
			Iterator<?> rows = dO.getRows("ADSProductDetails");
			while (rows.hasNext()) {
				String displayName = getProductDisplayName((Long) ((Row) rows.next()).get("PRODUCT_ID"));
				if (displayName != null) {
					integratedProducts.put(displayName);
				}
			}
			com.calvodex.ads.startup.util.StartupUtil.setProductDetails("INTEGRATED_PRODUCTS", integratedProducts.toString());
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while storing product details", e);
		}
	}

	/** SEQUENCE_ID of the product's ADSProductDetails row, as text; null when it has none. */
	public static String getSequenceNoByProductId(Long productId){
		try {
			DataObject dO = getPersistence().get("ADSProductDetails", new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
			if (!dO.isEmpty()) {
				Object seqNo = dO.getFirstRow("ADSProductDetails").get("SEQUENCE_ID");
				return seqNo == null ? null : String.valueOf(seqNo);
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while getting product sequence number", e);
		}
		return null;
	}

	/**
	 * Records the product as integrated with the named product: its ADSProductDetails row gets
	 * IS_INTEGRATED and INTEGRATED_PRODUCT_NAME.
	 */
	public static void updateIntegratedProduct(Long productId, String integratedProductName){
		try {
			DataObject dO = getPersistence().get("ADSProductDetails", new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
			if (!dO.isEmpty()) {
				Row row = dO.getFirstRow("ADSProductDetails");
				row.set("IS_INTEGRATED", true);
				row.set("INTEGRATED_PRODUCT_NAME", integratedProductName);
				dO.updateRow(row);
				getPersistence().update(dO);
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while updating integrated product", e);
		}
	}

	public static String getParentAppDisplayName(){
		return getProductDisplayName(getParentProductId());
	}

	/**
	 * The AD attributes a login name is matched against (product param LOGIN_ATTRIBUTES, comma
	 * separated, e.g. sAMAccountName,userPrincipalName,mail); null when none are configured.
	 */
	public static ArrayList<String> getLoginAttributes(){
		String value = getProductParamValue("LOGIN_ATTRIBUTES");
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		ArrayList<String> loginAttributes = new ArrayList<String>();
		for (String attribute : value.split(",")) {
			if (!attribute.trim().isEmpty()) {
				loginAttributes.add(attribute.trim());
			}
		}
		return loginAttributes.isEmpty() ? null : loginAttributes;
	}

	/** Whether this product is integrated under a parent product other than itself. */
	public static boolean isParentProductIntegrated(){
		Long parentProductId = getParentProductId();
		return parentProductId != null && !isSameProduct(parentProductId);
	}

	public static boolean isParentProduct(){
		Long parentProductId = getParentProductId();
		return parentProductId != null && isSameProduct(parentProductId);
	}

	private static JSONObject centralizedSettings = null;

	/**
	 * A setting shared by the integrated products (SINGLE_CONSOLE, SINGLE_SIGNOUT,
	 * NTLM_ENABLED_PRODUCTS ...): a column of the one CentralizedSettings row, as text; null when unset.
	 */
	public static String getCentralizedSettings(String settingName){
		Object value = getCentralizedSettings().opt(settingName);
		return (value == null || JSONObject.NULL.equals(value)) ? null : String.valueOf(value);
	}

	private static synchronized JSONObject getCentralizedSettings(){
		if (centralizedSettings == null) {
			JSONObject settings = new JSONObject();
			try {
				DataObject dO = getPersistence().get("CentralizedSettings", (Criteria) null);
				if (!dO.isEmpty()) {
					Row row = dO.getFirstRow("CentralizedSettings");
					for (String column : row.getColumns()) {
						if (row.get(column) != null) {
							settings.put(column, row.get(column));
						}
					}
				}
				centralizedSettings = settings;
			}
			catch(Exception e){
				LOGGER.log(Level.SEVERE, "Exception while getting centralized settings", e);
			}
			return settings;
		}
		return centralizedSettings;
	}

	public static boolean setCentralizedSettings(String settingName, String settingValue){
		JSONObject settings = new JSONObject();
		settings.put(settingName, settingValue == null ? JSONObject.NULL : settingValue);
		return setCentralizedSettings(settings);
	}

	/**
	 * Writes the settings into the CentralizedSettings row. A change made here goes through the
	 * DBSync persistence so the other products receive it; one received from a sync (isFromSync)
	 * is stored only locally.
	 */
	public static boolean setCentralizedSettings(JSONObject settings, boolean... isFromSync){
		boolean fromSync = isFromSync != null && isFromSync.length > 0 && isFromSync[0];
		try {
			Persistence persistence = getPersistence(!fromSync);
			DataObject dO = persistence.get("CentralizedSettings", (Criteria) null);
			boolean isNew = dO.isEmpty();
			Row row = isNew ? new Row("CentralizedSettings") : dO.getFirstRow("CentralizedSettings");
			for (Iterator<String> keys = settings.keys(); keys.hasNext();) {
				String key = keys.next();
				Object value = settings.get(key);
				row.set(key, JSONObject.NULL.equals(value) ? null : value);
			}
			if (isNew) {
				dO.addRow(row);
				persistence.add(dO);
			}
			else {
				dO.updateRow(row);
				persistence.update(dO);
			}
			return true;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while setting centralized settings", e);
		}
		finally {
			resetProductCentralizedSettings();
		}
		return false;
	}

	public static synchronized void resetProductCentralizedSettings(){
		centralizedSettings = null;
	}

	/**
	 * protocol://host:port of a product's PROTOCOL, HOST (or HOST_NAME), PORT and CONTEXT settings.
	 */
	public static StringBuilder constructURL(JSONObject settings){
		String host = settings.optString("HOST", settings.optString("HOST_NAME", null));
		return constructURL(settings.optString("PROTOCOL", "http"), host, settings.optInt("PORT"), settings.optString("CONTEXT", null));
	}

	public static StringBuilder constructURL(String protocol, String host, int port){
		return constructURL(protocol, host, port, null, null);
	}

	public static StringBuilder constructURL(String protocol, String host, int port, String context){
		return constructURL(protocol, host, port, context, null);
	}

	/**
	 * protocol://host:port[/context][path]; an empty context is left out.
	 */
	public static StringBuilder constructURL(String protocol, String host, int port, String context, String path){
		StringBuilder url = new StringBuilder();
		url.append(protocol.toLowerCase()).append("://").append(host).append(":").append(port);
		if (context != null && !context.trim().isEmpty()) {
			String trimmed = context.trim();
			url.append(trimmed.startsWith("/") ? "" : "/").append(trimmed);
		}
		if (path != null && !path.isEmpty()) {
			url.append(path.startsWith("/") ? "" : "/").append(path);
		}
		return url;
	}

	/**
	 * This server's access details: PROTOCOL (upper case), HOST_NAME, PORT (text) and PRODUCT_URL,
	 * from this product's ADSProductDetails row, the host name defaulting to this machine's.
	 */
	public static JSONObject getServerDetails(){
		JSONObject serverDetails = new JSONObject();
		try {
			JSONObject productDetails = getADSProductIntegrationDetails(getProductId());
			String hostName = productDetails.optString("HOST", null);
			if (hostName == null || hostName.isEmpty()) {
				hostName = InetAddress.getLocalHost().getCanonicalHostName();
			}
			serverDetails.put("HOST_NAME", hostName);
			if (productDetails.has("PROTOCOL") && productDetails.has("PORT")) {
				serverDetails.put("PROTOCOL", productDetails.getString("PROTOCOL").toUpperCase());
				serverDetails.put("PORT", String.valueOf(productDetails.get("PORT")));
				serverDetails.put("PRODUCT_URL", constructURL(productDetails.getString("PROTOCOL"), hostName, productDetails.getInt("PORT"), productDetails.optString("CONTEXT", null)).toString());
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while getting server details", e);
		}
		return serverDetails;
	}

	public static boolean getProductParamBooleanValue(Long productId, String paramName){
		return Boolean.parseBoolean(getProductParamValue(productId, paramName));
	}

	public static boolean getProductParamBooleanValue(String paramName){
		return Boolean.parseBoolean(getProductParamValue(paramName));
	}

	public static boolean isSameProduct(String productName){
		return productName != null && productName.equalsIgnoreCase(getProductName());
	}

	public static String getProductHostName(){
		return getServerDetails().optString("HOST_NAME", null);
	}

	/**
	 * "32" or "64": the data model of the Java runtime the product ships and runs on.
	 */
	public static String getBuildArchitecture(){
		String dataModel = System.getProperty("sun.arch.data.model");
		if (dataModel == null) {
			dataModel = System.getProperty("os.arch", "").contains("64") ? "64" : "32";
		}
		return dataModel;
	}

	/**
	 * Escapes the characters that are special in an LDAP search filter value (RFC 4515).
	 */
	public static String escapeSpecialCharacters(String value){
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Runs the command and waits for it; true when it exits with 0.
	 */
	public static boolean processCmd(String[] command){
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			try (java.io.InputStream output = process.getInputStream()) {
				byte[] buffer = new byte[4096];
				while (output.read(buffer) != -1) {
					// drained so the command cannot block on a full pipe
				}
			}
			return process.waitFor() == 0;
		}
		catch(InterruptedException e){
			Thread.currentThread().interrupt();
			LOGGER.log(Level.SEVERE, "Interrupted while running command", e);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while running command", e);
		}
		return false;
	}

	/**
	 * A column (GUID, IS_ACTIVATED, DEFAULT_CONTEXT ...) of the product's ADSProductInfos row, as
	 * text; null when there is none. The rows are cached until resetProductInfos().
	 */
	public static String getProductInfoDetails(Long productId, String columnName){
		JSONObject infos = getProductInfos().optJSONObject(String.valueOf(productId));
		Object value = infos == null ? null : infos.opt(columnName);
		return value == null ? null : String.valueOf(value);
	}

	private static synchronized JSONObject getProductInfos(){
		if (productInfos == null) {
			JSONObject infos = new JSONObject();
			try {
				DataObject dO = getPersistence().get("ADSProductInfos", (Criteria) null);
				for (Iterator<?> it = dO.getRows("ADSProductInfos"); it.hasNext();) {
					Row row = (Row) it.next();
					JSONObject info = new JSONObject();
					for (String column : row.getColumns()) {
						if (row.get(column) != null) {
							info.put(column, row.get(column));
						}
					}
					infos.put(String.valueOf(row.get("PRODUCT_ID")), info);
				}
				productInfos = infos;
			}
			catch(Exception e){
				LOGGER.log(Level.SEVERE, "Exception while getting product infos", e);
			}
			return infos;
		}
		return productInfos;
	}

	/** The product's ADSProductInfos row as JSON (a copy of the cached row); empty when there is none. */
	public static JSONObject getProductInfo(Long productId){
		JSONObject info = getProductInfos().optJSONObject(String.valueOf(productId));
		return info == null ? new JSONObject() : new JSONObject(info.toString());
	}

	/** True when products are integrated with this one, as integrated products or as child products. */
	public static boolean isAnyProductIntegrated(){
		return isProductIntegrated() || isAnyChildProductsIntegrated();
	}

	public static synchronized void resetProductInfos(){
		productInfos = null;
	}

	/**
	 * IS_ACTIVATED of the product's ADSProductInfos row; a product without one counts as activated.
	 */
	public static boolean isProductActivated(Long productId){
		String activated = getProductInfoDetails(productId, "IS_ACTIVATED");
		return activated == null || Boolean.parseBoolean(activated);
	}

	/**
	 * True when this product has child products integrated under it (ADSParentProductsVsChildProducts).
	 */
	public static boolean isAnyChildProductsIntegrated(){
		try {
			Criteria c = new Criteria(Column.getColumn("ADSParentProductsVsChildProducts", "PARENT_PRODUCT_ID"), getProductId(), 0);
			return !getPersistence().get("ADSParentProductsVsChildProducts", c).isEmpty();
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while checking child products", e);
		}
		return false;
	}

	public static String getCustomerId() {
		try {
			return com.calvodex.ads.fw.util.ADSObjectBuilder.getInstance().getProductDataProviderImpl().getCustomerID();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting the customer id", e);
			return null;
		}
	}

	/**
	 * Hands the audit details of the feature to the product's audit implementation; failures are
	 * only logged.
	 */
	public static void updateAuditDetails(HttpServletRequest request, JSONObject auditDetails, String feature) {
		try {
			com.calvodex.ads.fw.util.ADSObjectBuilder.getInstance().getAuditImpl().updateAuditDetails(feature, request, auditDetails);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while updating the audit details", e);
		}
	}

	/**
	 * Sets up the persistence cache for code that runs outside the server (tools started on their
	 * own), before any persistence call.
	 */
	public static void intializeCacheRepository() {
		com.adventnet.persistence.cache.CacheRepository cacheRepository = new com.adventnet.persistence.cache.CacheRepositoryImpl();
		cacheRepository.initialize(-1, true);
		com.adventnet.persistence.cache.CacheManager.setCacheRepository(cacheRepository);
	}

	/**
	 * Fills pagination with totalRecords, currentPage, pageLimit and the one-based startIndex and
	 * endIndex of the page; a page past the last one gives the last page, no records give 0 and 0.
	 */
	public static void getPaginationDetails(long totalRecords, int currentPage, int pageLimit, JSONObject pagination) {
		int page = Math.max(currentPage, 1);
		int limit = Math.max(pageLimit, 1);
		long startIndex = 0;
		long endIndex = 0;
		if (totalRecords > 0) {
			long lastPage = (totalRecords + limit - 1) / limit;
			if (page > lastPage) {
				page = (int) lastPage;
			}
			startIndex = (long) (page - 1) * limit + 1;
			endIndex = Math.min((long) page * limit, totalRecords);
		}
		pagination.put("totalRecords", totalRecords);
		pagination.put("currentPage", page);
		pagination.put("pageLimit", limit);
		pagination.put("startIndex", startIndex);
		pagination.put("endIndex", endIndex);
	}

	/** Sets each key of properties to its value in the properties file, keeping the other entries. */
	public static void updateProperties(String filePath, JSONObject properties) throws IOException {
		Properties fileProperties = new Properties();
		File file = new File(filePath);
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				fileProperties.load(in);
			}
		}
		for (String key : properties.keySet()) {
			fileProperties.setProperty(key, String.valueOf(properties.get(key)));
		}
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			fileProperties.store(out, null);
		}
	}

	/** ICON_STYLE of the product in ADSProducts; null when the product is not there. */
	public static String getProductIconStyle(Long productId) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, 0);
			DataObject dO = getCachedPersistence().get("ADSProducts", c);
			if (dO.isEmpty()) {
				return null;
			}
			return (String) dO.getRow("ADSProducts").get("ICON_STYLE");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting product icon style", e);
		}
		return null;
	}

	/** The database server in use as named in the persistence configuration: mysql, postgres or mssql. */
	public static String getDBServerName() {
		return PersistenceInitializer.getConfigurationValue("DBName");
	}

	/**
	 * Whether cookies shared through the reverse proxy get the secure flag on https; on unless the
	 * product param SECURE_COOKIE_ENABLED is "false".
	 */
	public static boolean isSecureCookieEnabled() {
		return !"false".equalsIgnoreCase(getProductParamValue("SECURE_COOKIE_ENABLED", "true"));
	}

	/**
	 * The access URL configured for this product (ADSProductAccessURL): PROTOCOL, SERVER_NAME,
	 * PORT and CONTEXT when set; empty when none is configured.
	 */
	public static JSONObject getAccessUrlAsJSON() {
		JSONObject accessUrl = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProductAccessURL", "PRODUCT_ID"), getProductId(), 0);
			DataObject dO = getPersistence().get("ADSProductAccessURL", c);
			if (!dO.isEmpty()) {
				Row row = dO.getFirstRow("ADSProductAccessURL");
				accessUrl.put("PROTOCOL", row.get("PROTOCOL"));
				accessUrl.put("SERVER_NAME", row.get("SERVER_NAME"));
				accessUrl.put("PORT", row.get("PORT"));
				if (row.get("CONTEXT") != null) {
					accessUrl.put("CONTEXT", row.get("CONTEXT"));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting product access url", e);
		}
		return accessUrl;
	}

	/** The configured access URL as protocol://server:port[/context]; "" when none is configured. */
	public static String getAccessUrlAsString() {
		return toURLString(getAccessUrlAsJSON());
	}

	private static String toURLString(JSONObject accessUrl) {
		if (accessUrl.isEmpty()) {
			return "";
		}
		StringBuilder url = new StringBuilder();
		url.append(accessUrl.optString("PROTOCOL").toLowerCase()).append("://").append(accessUrl.optString("SERVER_NAME"));
		url.append(":").append(accessUrl.opt("PORT"));
		String context = accessUrl.optString("CONTEXT", "");
		if (!context.isEmpty()) {
			url.append(context.startsWith("/") ? "" : "/").append(context);
		}
		return url.toString();
	}

	/** Stores the access URL of this product (a balancer, virtual host or proxy in front of it). */
	public static void addProductAccessUrl(String protocol, String serverName, int port) {
		JSONObject row = new JSONObject();
		row.put("PROTOCOL", protocol);
		row.put("SERVER_NAME", serverName);
		row.put("PORT", port);
		updateProductAccessURL(row);
	}

	/** Removes this product's configured access URL, so the product's own URL is used again. */
	public static void deleteProductAccessURL() {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProductAccessURL", "PRODUCT_ID"), getProductId(), 0);
			getPersistence().delete(c);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while deleting product access url", e);
		}
	}

	/**
	 * Sets the given PROTOCOL, SERVER_NAME, PORT and CONTEXT of this product's access URL, adding
	 * the row when there is none; false when it could not be stored.
	 */
	public static boolean updateProductAccessURL(JSONObject accessUrl) {
		try {
			Long productId = getProductId();
			Criteria c = new Criteria(Column.getColumn("ADSProductAccessURL", "PRODUCT_ID"), productId, 0);
			DataObject dO = getPersistence().get("ADSProductAccessURL", c);
			boolean isNew = dO.isEmpty();
			Row row = isNew ? new Row("ADSProductAccessURL") : dO.getFirstRow("ADSProductAccessURL");
			if (isNew) {
				row.set("PRODUCT_ID", productId);
			}
			for (String column : new String[]{"PROTOCOL", "SERVER_NAME", "CONTEXT"}) {
				if (accessUrl.has(column)) {
					row.set(column, accessUrl.getString(column));
				}
			}
			if (accessUrl.has("PORT")) {
				row.set("PORT", Integer.valueOf(String.valueOf(accessUrl.get("PORT"))));
			}
			if (isNew) {
				dO.addRow(row);
			} else {
				dO.updateRow(row);
			}
			getPersistence().update(dO);
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while updating product access url", e);
		}
		return false;
	}

	public static String getProductAccessUrl() {
		return getProductAccessUrl(false);
	}

	/**
	 * The URL users reach this product at: the configured access URL, else the product's own URL;
	 * unless excludeReverseProxy is set, the enabled reverse proxy of this product (same protocol)
	 * takes its place, on the same host.
	 */
	public static String getProductAccessUrl(boolean excludeReverseProxy) {
		JSONObject accessUrl = getAccessUrlAsJSON();
		if (accessUrl.isEmpty()) {
			try {
				Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), getProductId(), 0);
				DataObject dO = getPersistence().get("ADSProductDetails", c);
				if (!dO.isEmpty()) {
					Row row = dO.getFirstRow("ADSProductDetails");
					accessUrl.put("PROTOCOL", row.get("PROTOCOL"));
					accessUrl.put("SERVER_NAME", row.get("HOST"));
					accessUrl.put("PORT", row.get("PORT"));
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while getting product url", e);
			}
		}
		if (!excludeReverseProxy && !accessUrl.isEmpty()) {
			String productId = String.valueOf(getProductId());
			if (com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler.isReverseProxyConfigured(productId)) {
				JSONObject reverseProxy = com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler.getReverseProxyDetails(productId, accessUrl.optString("PROTOCOL"));
				if (reverseProxy != null && reverseProxy.has("PORT")) {
					JSONObject proxyUrl = new JSONObject();
					proxyUrl.put("PROTOCOL", reverseProxy.optString("PROTOCOL"));
					proxyUrl.put("SERVER_NAME", accessUrl.optString("SERVER_NAME"));
					proxyUrl.put("PORT", reverseProxy.get("PORT"));
					if (reverseProxy.has("CONTEXT")) {
						proxyUrl.put("CONTEXT", reverseProxy.get("CONTEXT"));
					}
					return toURLString(proxyUrl);
				}
			}
		}
		return toURLString(accessUrl);
	}

	/**
	 * Whether both IPv4 addresses are in the same network under the mask, given dotted
	 * (255.255.255.0) or as a prefix length (24).
	 */
	public static boolean isSameNetwork(String ip, String otherIp, String mask) {
		try {
			byte[] first = InetAddress.getByName(ip).getAddress();
			byte[] second = InetAddress.getByName(otherIp).getAddress();
			if (first.length != 4 || second.length != 4 || mask == null) {
				return false;
			}
			byte[] maskBytes;
			if (mask.trim().matches("\\d{1,2}")) {
				int prefix = Integer.parseInt(mask.trim());
				int bits = prefix == 0 ? 0 : 0xFFFFFFFF << (32 - prefix);
				maskBytes = new byte[]{(byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8), (byte) bits};
			} else {
				maskBytes = InetAddress.getByName(mask.trim()).getAddress();
			}
			for (int i = 0; i < 4; i++) {
				if ((first[i] & maskBytes[i]) != (second[i] & maskBytes[i])) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Unable to compare networks of {0} and {1} : {2}", new Object[]{ip, otherIp, e.getMessage()});
		}
		return false;
	}

	/**
	 * Whether the table has a row whose listed columns all hold the values given for them in
	 * values.
	 */
	public static boolean isRowExist(String tableName, String[] columns, JSONObject values) throws Exception {
		Criteria criteria = null;
		for (String column : columns) {
			Criteria columnCriteria = new Criteria(Column.getColumn(tableName, column), values.opt(column), QueryConstants.EQUAL);
			criteria = (criteria == null) ? columnCriteria : criteria.and(columnCriteria);
		}
		return !getPersistence().get(tableName, criteria).isEmpty();
	}

	/**
	 * Adds one row to the table with the JSON keys as column names, and returns the value of
	 * keyColumn in the added row, such as its generated id.
	 */
	public static Object addJSONToTable(String tableName, String keyColumn, JSONObject values) throws Exception {
		Persistence persistence = getPersistence();
		DataObject dataObject = persistence.constructDataObject();
		Row row = new Row(tableName);
		Iterator<?> columns = values.keys();
		while (columns.hasNext()) {
			String column = (String) columns.next();
			row.set(column, values.get(column));
		}
		dataObject.addRow(row);
		persistence.add(dataObject);
		return row.get(keyColumn);
	}

	private static ua_parser.Parser userAgentParser = null;

	/**
	 * Name of the browser (user agent family, e.g. "Chrome") that sent the request, from its
	 * User-Agent header; "Other" when the header is missing or not recognised.
	 */
	public static String getBrowserName(HttpServletRequest request) {
		String userAgent = request.getHeader("User-Agent");
		if (userAgent == null || userAgent.trim().isEmpty()) {
			return ua_parser.UserAgent.OTHER.family;
		}
		synchronized (CommonUtil.class) {
			if (userAgentParser == null) {
				userAgentParser = new ua_parser.Parser();
			}
		}
		return userAgentParser.parseUserAgent(userAgent).family;
	}

}
