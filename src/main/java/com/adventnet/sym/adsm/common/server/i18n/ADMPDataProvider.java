package com.adventnet.sym.adsm.common.server.i18n;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides product domain related information for ADMP.
 * </br></br>
 * It contains methods that performs different functionalities required by the product domain to serve its 
 * specific purpose. The primary objective of methods implemented in it are like,
 * <ul>
 * <li>Checking if server start up is cold.</li>
 * <li>Getting the application domains name and locale information of the admin user.</li>
 * <li>Checking for license expiry message's.</li>
 * <li>Regenerating secrets for product objects like mobile.</li>
 * </ul>
 *
 */
public class ADMPDataProvider extends ProductDataProvider
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Creates a JSONObject containing information about user accounts required
	 * @param userName name of the account
	 * @param domainName domain of the account
	 * @param isDefaultAdmin whether the account is the default admin
	 * @param forceLoginChangePasswordEnabled whether a password change is forced at login
	 * @return the account details
	 */
	public JSONObject createUserJson(String userName,String domainName,boolean isDefaultAdmin,boolean forceLoginChangePasswordEnabled){
		JSONObject userJson = new JSONObject();
		try {
			userJson.put("USER_NAME", userName);
			userJson.put("SERVICE_NAME", "System");		
			userJson.put("DOMAIN_NAME",domainName);
			// Every account built here reports the same fixed default password, whatever the user
			// name.
			userJson.put("DEFAULT_PASSWORD","admin");
			userJson.put("IS_DEFAULT_ADMIN", isDefaultAdmin);
			userJson.put("FORCE_LOGIN_CHANGE_PASSWORD_ENABLED", forceLoginChangePasswordEnabled);
			// If the user lookup throws DataAccessException, the JSON is still returned but
			// without IS_ACTIVE, since the earlier keys were already put.
			userJson.put("IS_ACTIVE", TechnicianUtil.isUserActive(CommonUtil.getUserId(userName, domainName)));
		} catch (DataAccessException e) {			
			logger.log(Level.INFO, "error in getting default accounts ",e);
		}
		return userJson;
	}
	
	/**
	 * Get all the default accounts with their default password
	 */
	public JSONArray getAllDefaultAccounts() {
		JSONArray defaultAccounts = new JSONArray();
		String domainName = CommonUtil.getApplicationDomainName();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		boolean forceLoginChangePasswordEnabled = true;
		Hashtable licenseProps = LicenseUtil.checkForLicenseExpiryMessage(rb);
		// The cast unboxes without a check, so a missing "daysToExpire" entry throws a
		// NullPointerException here and no accounts are returned.
		int daysToExpire = (Integer)licenseProps.get("daysToExpire");
		// Only a trial edition with more than 15 days left skips the forced password change; at
		// exactly 15 days, or on any other edition, the change stays forced.
		if(LicenseMgr.getInstance().isTrailEdition() && daysToExpire > 15){
			forceLoginChangePasswordEnabled = false;
		}
		// The three default accounts are always returned in this order with the same domain and
		// force flag; only IS_DEFAULT_ADMIN differs.
		defaultAccounts.put(createUserJson("admin", domainName, true, forceLoginChangePasswordEnabled));
		defaultAccounts.put(createUserJson("helpdesk", domainName, false, forceLoginChangePasswordEnabled));
		defaultAccounts.put(createUserJson("hrassociate", domainName, false, forceLoginChangePasswordEnabled));
		return defaultAccounts;
	}
	
	
	
	/**
	 * Returns the server locale.
	 * @return Locale
	 */
	public Locale getAdminLocale() {
		return I18NUtil.getServerLocale();
	}

	/**
	 * Sets the CORS headers on the response through ADMPAPIUtil, which is looked up reflectively.
	 * @param request
	 * @param response
	 */
	public void preResponseAction(HttpServletRequest request,HttpServletResponse response) 
	{   
		try 
		{
			// The class is loaded by name at call time, so this compiles without that class on the
			// classpath; if it is absent, the exception is printed and the response goes out
			// without CORS headers.
			Class className = Class.forName("com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil");
			Method setAllowCORSHeaderMethod = className.getMethod("setAllowCORSHeader",HttpServletRequest.class,HttpServletResponse.class);
			// A null target is passed, so setAllowCORSHeader must be static or invoke fails.
			setAllowCORSHeaderMethod.invoke(null, request, response);
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * This method returns the flag to indicate whether the current server start up is cold or not.
	 * @return
	 */
	public boolean isColdStart() 
	{
		String isColdStart = com.calvodex.ads.fw.common.util.CommonUtil.getProductParamValue("COLD_START");
		// Only the exact lowercase "true" counts; a null or differently cased value reads as a
		// warm start.
		return "true".equals(isColdStart);
	}

	/**
	 * This method returns the display name of the ADMP product's application domain.
	 * @return String
	 */
	public String getProductApplicationDomainDisplayName()
	{
		String domainProductDisplayName="ADManager Plus Authentication";
		// parseBoolean treats null and any value other than a case-insensitive "true" as false,
		// keeping the default name.
		boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
		if(isZMONITEnabled) 
		{
			domainProductDisplayName = "ZMONIT ADMP Authentication";
		}
		return domainProductDisplayName;
	}
	
	@Override
	public void regenerateADSSecretKeys() 
	{
		// The mobile application rows are rebuilt before the inherited regeneration runs, so that
		// step sees the freshly loaded rows.
		repopulateADSSecret();
		super.regenerateADSSecretKeys();
	}
	
	public void repopulateADSSecret()
	{
		String tableName = "ADSMobileApplications";
		String filePath = "adsf" + File.separator + "mobile" + File.separator + "ADSPushNotificationSettings.xml";
		DataObject dataObject = null, xmlDo = null;
		String xmlPath = null;
		try
		{
			// Every row of the table is deleted, with no criteria, along with its UVHValues
			// entries, before reloading from the XML file.
			DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
			DataAccess.delete(deleteQuery);
			// Comparator 0 selects UVHValues rows whose TABLE_NAME matches this table; the same
			// filter is used on the XML side.
			Criteria critApps = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), tableName, 0);
			DataAccess.delete("UVHValues", critApps);
			dataObject = DataAccess.constructDataObject();
			xmlPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + filePath;
			xmlDo = Xml2DoConverter.transform(xmlPath);
			Iterator itr = xmlDo.getRows(tableName,(Criteria) null);
			while(itr.hasNext()){
				Row row = (Row)itr.next();
				dataObject.addRow(row);
			}
			itr = xmlDo.getRows("UVHValues", new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), tableName, 0));
			while(itr.hasNext()){
				Row row = (Row)itr.next();
				dataObject.addRow(row);
			}
			// If the XML cannot be read, the deletes above have already happened and are not
			// undone, leaving the table empty.
			DataAccess.add(dataObject);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
