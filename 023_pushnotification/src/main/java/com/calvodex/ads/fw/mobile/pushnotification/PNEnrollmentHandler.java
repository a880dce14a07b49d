/*
 * Keeps push-notification device registrations in the ADSMobileRegistration table, where each row
 * ties a login, an app token, a device installation id, device details and an active or inactive
 * status to an application row in ADSMobileApplications through MAPP_ID. Enrollment and
 * token-refresh methods create or rewrite those rows, and clean-up methods deactivate or delete
 * them. Lookup methods build criteria that all pass through getPushConfigMobileData, which returns
 * the recipient list that the provider-key and message helpers further down work with. Every
 * method is static and the class keeps no state beyond the logger. Most methods catch their own
 * exceptions, log them and return a fallback such as false, null, 0 or an empty result instead of
 * failing.
 */
package com.calvodex.ads.fw.mobile.pushnotification;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PNEnrollmentHandler implements PushNotificationConstants{
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Looks up the registration by the old token and rewrites that row in place with the new
	 * token, login and device details, keeping its MAPP_ID. If no row has the old token, it finds
	 * the application by platform and bundle id and inserts a fresh active row. Both paths mark
	 * the device active. Any exception leaves the result false.
	 */
	public static Boolean enrollDevice(Long loginId, String oldAppToken, String newAppToken, String platform, String deviceUniqueId, String deviceModel, String osVersion, String appBundleId)
	{
		Boolean mDeviceEnrolled = false;
		try{
			Criteria appTokenMatchCrit = new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_TOKEN"),
					oldAppToken, QueryConstants.EQUAL);
			DataObject appRegdataObject = CommonUtil.getPersistence().get("ADSMobileRegistration", appTokenMatchCrit);
		 	Iterator appRegistrationIterator = appRegdataObject.getRows("ADSMobileRegistration");
	        if(appRegistrationIterator.hasNext())
	        {
	        	Row oldAppRegRow = (Row) appRegistrationIterator.next();
	        	oldAppRegRow.set("LOGIN_ID", loginId);
	        	oldAppRegRow.set("MAPP_TOKEN", newAppToken);
	        	// Writes back the row's existing application id, so re-enrollment never moves a
	        	// device to another application.
	        	oldAppRegRow.set("MAPP_ID", oldAppRegRow.get("MAPP_ID"));
	        	oldAppRegRow.set("DEVICE_INSTALLATION_ID", deviceUniqueId);
	        	oldAppRegRow.set("MREG_TIME", System.currentTimeMillis());
	        	oldAppRegRow.set("DEVICE_MODEL", deviceModel);
	        	oldAppRegRow.set("DEVICE_OS_VERSION", osVersion);
	        	oldAppRegRow.set("MAPP_STATUS", "ads.push_notification.push_device_status.active");
	        	// The row is changed in the in-memory DataObject first, and update then persists
	        	// that DataObject, so both calls are needed.
	        	appRegdataObject.updateRow(oldAppRegRow);
	        	CommonUtil.getPersistence().update(appRegdataObject);
	        	mDeviceEnrolled = true;
	        }
			else{
				Criteria platformCrit = new Criteria(Column.getColumn("ADSMobileApplications", "MAPP_PLATFORM"), platform, QueryConstants.EQUAL);
				Criteria bundleIdCrit = new Criteria(Column.getColumn("ADSMobileApplications", "MAPP_BUNDLE_ID"), appBundleId, QueryConstants.EQUAL);
				platformCrit = platformCrit.and(bundleIdCrit);
	 			DataObject mobAppDataObject = CommonUtil.getPersistence().get("ADSMobileApplications", platformCrit);
	 			// The new registration takes its MAPP_ID from the first application row that
	 			// matches both platform and bundle id.
	 			Row appDetRow = mobAppDataObject.getFirstRow("ADSMobileApplications");
				logger.log(Level.INFO, "TABLE New entry");
				DataObject appRegistrationObject = CommonUtil.getPersistence().constructDataObject();
		   		Row newAppRegRow =  new Row("ADSMobileRegistration") ;
		   		newAppRegRow.set("LOGIN_ID", loginId);
		   		newAppRegRow.set("MAPP_ID", appDetRow.get("MAPP_ID"));
		   		newAppRegRow.set("MAPP_TOKEN", newAppToken);
		   		newAppRegRow.set("DEVICE_INSTALLATION_ID", deviceUniqueId);
		   		newAppRegRow.set("MREG_TIME", System.currentTimeMillis());
		   		newAppRegRow.set("DEVICE_MODEL", deviceModel);
		   		newAppRegRow.set("DEVICE_OS_VERSION", osVersion);
		   		newAppRegRow.set("MAPP_STATUS", "ads.push_notification.push_device_status.active");
			    appRegistrationObject.addRow(newAppRegRow);
			    CommonUtil.getPersistence().add(appRegistrationObject);
			    mDeviceEnrolled = true;
			}
		}catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
			logger.log(Level.INFO, "TABLE exception throws");
		}
		return mDeviceEnrolled;
	}
	/**
	 * Returns true with no database access when the new token is null or empty. Returns false when
	 * no row has the old token. When a row exists it returns true, and first re-activates the row
	 * and stores the new token if the token changed or the row was inactive. For example, old "a",
	 * new "b" and an active row: the row is rewritten to token "b" and true is returned.
	 */
	public static Boolean isPushConfigured(String oldAppToken, String newAppToken)
	{
		Long loginId = null;
		Boolean isPushConfiguredFlag = true;
		try
		{
			if(newAppToken== null || newAppToken.equals(""))
			{
				return true;
			}
    		Criteria appTokenMatchCrit = new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_TOKEN"),
		oldAppToken, QueryConstants.EQUAL);
	    	DataObject appRegdataObject = CommonUtil.getPersistence().get("ADSMobileRegistration", appTokenMatchCrit);
	    	if(appRegdataObject.isEmpty())
    		{
		isPushConfiguredFlag = false;
    		}
        	else
        	{
		Iterator regDetIterator = appRegdataObject.getRows("ADSMobileRegistration");
		    	 if(regDetIterator.hasNext())
		    	 {
			Row appRegistrationRow = (Row) regDetIterator.next();
			String status = appRegistrationRow.get("MAPP_STATUS").toString();
			// An unchanged token on an active row needs no write, so the update is skipped in that
			// case only.
			if(!oldAppToken.equals(newAppToken) || status.equals("ads.push_notification.push_device_status.inactive") )
	    		{
			appRegistrationRow.set("MAPP_STATUS", "ads.push_notification.push_device_status.active");
                		appRegistrationRow.set("MAPP_TOKEN",newAppToken);
             		appRegdataObject.updateRow(appRegistrationRow);
			 		CommonUtil.getPersistence().update(appRegdataObject);  	
				}
		        }
    		}
		}
		catch(Exception e)
		{
	logger.log(Level.INFO, " ",e);
		}
		logger.log(Level.INFO, "PushNotification isPushConfigured:"+isPushConfiguredFlag);
		return isPushConfiguredFlag;		
    }
	/**
	 * Deletes every registration row for the installation id. The existence check runs first, so
	 * the full-table load below happens only when at least one row matches.
	 */
	public static void removeOldTokenEntry(String deviceUniqueId)
	{
		 try{
			  if(isDeviceRegistered(deviceUniqueId))
			  {
				  	// Loads the whole table with a null criteria. deleteRows then marks the
				  	// matching rows, and update persists only those deletions.
				  	DataObject appRegdataObject = CommonUtil.getPersistence().get("ADSMobileRegistration", (Criteria)null);
			  		Criteria removeCriteria = new Criteria(new Column("ADSMobileRegistration", "DEVICE_INSTALLATION_ID"), deviceUniqueId, QueryConstants.EQUAL);
			  		appRegdataObject.deleteRows("ADSMobileRegistration", removeCriteria);
			  		CommonUtil.getPersistence().update(appRegdataObject); 
			  		logger.log(Level.INFO, " Entry Deleted for IMEI="+deviceUniqueId);
			  }
		  }catch(Exception e)
		  {
			  logger.log(Level.INFO, " ",e);
			  logger.log(Level.INFO, "TABLE exception throws in Deleting row");
		  }
	}
	/**
	 * True when the login has at least one registration row in any status. Errors are logged and
	 * give false.
	 */
	public static boolean isUserConfigPN(Long loginID)
	{
		boolean userConfigPN = false;
		try
		{
			Criteria loginIdMatchCrit = new Criteria(new Column("ADSMobileRegistration", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
					
			DataObject appRegdataObject = CommonUtil.getPersistence().get("ADSMobileRegistration", loginIdMatchCrit);
		 	
		 	if(!appRegdataObject.isEmpty())
		 	{
		 		userConfigPN = true;
		 	}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
		return userConfigPN;
	}
	/**
	 * True when at least one registration row has this installation id. A lookup error is logged
	 * and reported as false.
	 */
	public static boolean isDeviceRegistered(String deviceUniqueId)
	{
		boolean deviceExistence = false;
		try
		{
			Criteria deviceIdMatchCrit = new Criteria(new Column("ADSMobileRegistration", "DEVICE_INSTALLATION_ID"), deviceUniqueId, QueryConstants.EQUAL);
					
			DataObject appRegdataObject = CommonUtil.getPersistence().get("ADSMobileRegistration", deviceIdMatchCrit);
		 	
		 	if(!appRegdataObject.isEmpty())
		 	{
		 		deviceExistence = true;
		 	}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
		return deviceExistence;
	}
	/**
	 * Finds the registration that holds this token. If it belongs to a different login, the row is
	 * moved to the current login and true is returned. The result is false when the login already
	 * matches or no row has the token.
	 */
	public static boolean updatePushConfigure(Long currentLoginID,String appToken)
	{
		Long loginID = null;
		boolean newUser = false;
		
		try{
			
			Criteria appTokenMatchCrit = new Criteria(new Column("ADSMobileRegistration", "MAPP_TOKEN"), appToken, QueryConstants.EQUAL);
					
	    	DataObject appRegdataObject = CommonUtil.getPersistence().get("ADSMobileRegistration", appTokenMatchCrit);
	    	
	    	Iterator appRegIterator = appRegdataObject.getRows("ADSMobileRegistration"); 
	    	
	        if(appRegIterator.hasNext()){
	        	
	        	Row appRegistrationRow = (Row) appRegIterator.next();
	        	loginID = (Long) appRegistrationRow.get("LOGIN_ID");
	        	// compareTo instead of == compares the Long values, not the object references.
	        	if(loginID.compareTo(currentLoginID) != 0)
	        	{
	        		newUser = true;
	        		appRegistrationRow.set("LOGIN_ID", currentLoginID);
	        	}
	        	appRegdataObject.updateRow(appRegistrationRow);
	        }
	        // Runs even when no row matched. In that case the DataObject has no changes to
	        // persist.
	        CommonUtil.getPersistence().update(appRegdataObject);  
	       
		}catch(Exception e)
		{
			  logger.log(Level.INFO, "Exception: updatePushConfigure -"+e.getMessage());
			  logger.log(Level.INFO, " ",e);
		}
		return newUser;
	}

	/**
	 * Each getAppData overload restricts to active registrations and lets getPushConfigMobileData
	 * build the recipient list. This one matches a single login.
	 */
	public static JSONArray getAppData(Long loginId)
	{
		Criteria loginIdMatchCrit = new Criteria(Column.getColumn("ADSMobileRegistration", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		Criteria activeDeviceOnly = new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_STATUS"), "ads.push_notification.push_device_status.active", QueryConstants.EQUAL);
		loginIdMatchCrit = loginIdMatchCrit.and(activeDeviceOnly);
		
		return getPushConfigMobileData(loginIdMatchCrit);
	}
	
	/**
	 * Same as the single-login form but matches any of the given logins through an IN criteria.
	 */
	public static JSONArray getAppData(Long loginIds[])
	{
		Criteria loginIdsMatchCrit = new Criteria(Column.getColumn("ADSMobileRegistration", "LOGIN_ID"), loginIds, QueryConstants.IN);
		Criteria activeDeviceOnly = new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_STATUS"), "ads.push_notification.push_device_status.active", QueryConstants.EQUAL);
		loginIdsMatchCrit = loginIdsMatchCrit.and(activeDeviceOnly);
		
		return getPushConfigMobileData(loginIdsMatchCrit);
	}
	
	/**
	 * The list must hold Long values, because toArray into a Long array throws ArrayStoreException
	 * for any other element type. Only the login-and-active criteria is passed on.
	 */
	public static JSONArray getAppData(ArrayList mobUserList)
	{
		Long [] loginId = (Long[]) mobUserList.toArray(new Long[mobUserList.size()]);
		Criteria loginIdsMatchCrit = new Criteria(Column.getColumn("ADSMobileRegistration", "LOGIN_ID"), loginId, QueryConstants.IN);
		Criteria activeDeviceOnly = new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_STATUS"), "ads.push_notification.push_device_status.active", QueryConstants.EQUAL);
		loginIdsMatchCrit = loginIdsMatchCrit.and(activeDeviceOnly);
		
		Criteria installationIDAvailableCrit = new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_TOKEN"), "", QueryConstants.NOT_EQUAL);
		
		return getPushConfigMobileData(loginIdsMatchCrit);
	}
	
	/**
	 * Selects active registrations by installation id instead of login. The list must contain
	 * Strings for the array copy to succeed.
	 */
	public static JSONArray getAppDataForDevice(ArrayList deviceList)
	{
		String [] deviceInstallationId = (String []) deviceList.toArray(new String[deviceList.size()]);
		Criteria deviceIdsMatchCri = new Criteria(Column.getColumn("ADSMobileRegistration", "DEVICE_INSTALLATION_ID"), deviceInstallationId, QueryConstants.IN);
		Criteria activeDeviceOnly = new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_STATUS"), "ads.push_notification.push_device_status.active", QueryConstants.EQUAL);
		deviceIdsMatchCri = deviceIdsMatchCri.and(activeDeviceOnly);
		return getPushConfigMobileData(deviceIdsMatchCri);
	}
	
	/**
	 * Fetches registrations together with their application rows in one multi-table get. It emits
	 * one JSON object per registration with LOGIN_ID, MAPP_TOKEN and MAPP_BUNDLE_ID. It returns
	 * null, not an empty array, when nothing matches or an exception occurs, so callers must check
	 * for null.
	 */
	public static JSONArray getPushConfigMobileData(Criteria retrievCrit)
	{
		JSONArray finalData = null;
		JSONObject fetchMobileDataObject = null;		
		DataObject combinedTableObject;
		ArrayList tablesList = new ArrayList();
		tablesList.add("ADSMobileRegistration");
		tablesList.add("ADSMobileApplications");
		try
		{
			combinedTableObject = CommonUtil.getPersistence().get(tablesList, retrievCrit);
			
			if(!combinedTableObject.isEmpty())
		 	{
				finalData = new JSONArray();
				Iterator regDetIterator = combinedTableObject.getRows("ADSMobileRegistration");
				while(regDetIterator.hasNext())
	            {
					Row appRegistrationRow = (Row) regDetIterator.next();
					fetchMobileDataObject = new JSONObject();
					fetchMobileDataObject.put("LOGIN_ID", appRegistrationRow.get("LOGIN_ID"));
					fetchMobileDataObject.put("MAPP_TOKEN", appRegistrationRow.get("MAPP_TOKEN"));
			 		
					// The application row is found inside the already-loaded DataObject by the
					// registration's MAPP_ID, so the loop makes no database call per row.
					Criteria appIdMatchCrit = new Criteria(Column.getColumn("ADSMobileApplications", "MAPP_ID"), appRegistrationRow.get("MAPP_ID"), QueryConstants.EQUAL);
					Row appDetRow = combinedTableObject.getRow("ADSMobileApplications", appIdMatchCrit);
					// Joins bundle id and platform with a dash, giving "bundleId-PLATFORM". Later
					// helpers split provider keys on "-" and read the second segment as the
					// platform.
					fetchMobileDataObject.put("MAPP_BUNDLE_ID", appDetRow.get("MAPP_BUNDLE_ID")+"-"+appDetRow.get("MAPP_PLATFORM"));
					finalData.put(fetchMobileDataObject);
	            }
				logger.log(Level.INFO, "Mobile handler token length=" +finalData.length());
		 	}
			
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
		if(finalData==null)
		{
			logger.log(Level.INFO, "No data found for Push notification");
		}
		return finalData;
	}
	
	/**
	 * Scans the provider table and uses the implementation class name from the first row whose
	 * IS_ENABLED is true. It then instantiates that class through its public no-argument
	 * constructor. If no enabled row exists or the read fails, the name stays empty and the
	 * reflective lookup's exception reaches the caller.
	 */
	public static PNServiceProviderInterface getServiceProviderInstance() throws Exception
	{
		String providerInterfaceClass = "";
		Row providerDetRow = null;
		try
		{
			DataObject serviceProviderDataObject = CommonUtil.getPersistence().get("ADSPNServiceProvider", (Criteria)null);
			if(!serviceProviderDataObject.isEmpty()){
				Iterator providerIterator = serviceProviderDataObject.getRows("ADSPNServiceProvider");
				while(providerIterator.hasNext())
				{
					providerDetRow = (Row) providerIterator.next();
					Boolean enabledService = (Boolean) providerDetRow.get("IS_ENABLED");
					// Unboxes the Boolean, so IS_ENABLED must be non-null on each row visited
					// before a match.
					if(enabledService) 
					{
						providerInterfaceClass =(String) providerDetRow.get("PN_IMPL_CLASS");
						break;
					}
													
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
		return (PNServiceProviderInterface)Class.forName(providerInterfaceClass).getConstructor(null).newInstance(null);
	}

	/**
	 * Counts distinct LOGIN_ID values in a recipient array with a linear scan of the ids seen so
	 * far.
	 */
	public static int getUniqueLoginIdCount(JSONArray mobileData)
	{
		ArrayList<Long> uniqueUserList = new ArrayList<Long>(); 
		
		for(int i=0; i<mobileData.length(); i++)
		{
			Long loginId = null;
			try{
				JSONObject mobileDeviceDataObject = mobileData.getJSONObject(i);
				if(mobileDeviceDataObject != null)
				{
					loginId = mobileDeviceDataObject.getLong("LOGIN_ID");
				}
			}catch(Exception e)
			{
				logger.log(Level.INFO, " ",e);
			}
			// flag counts list entries that differ from the id, and the scan stops at the first
			// equal entry. The id is new only if flag reaches the list size. For example, with [5,
			// 7] and id 7, flag stops at 1, which is not 2, so 7 is not added. With an empty list,
			// 0 equals 0, so the first id is always added.
			int flag = 0;
			for(int j=0; j<uniqueUserList.size(); j++)
    		{
    			if(!loginId.equals(uniqueUserList.get(j)))
    			{
    				flag++;
    			}
    			else
    			{
    				break;
    			}
    		}
    		if(flag == uniqueUserList.size()) 
    		{
    			uniqueUserList.add(loginId);
    		}	
		}
		return uniqueUserList.size();
		
	}
	
	/**
	 * Marks the registrations for the given tokens inactive with a single bulk update query
	 * instead of loading rows. The rows are kept, so isPushConfigured can reactivate them later.
	 */
	public static void deactivateUninstalledDevices(List<String> mUninstalledDevices){
	   String appTokens[] = (String []) mUninstalledDevices.toArray(new String[mUninstalledDevices.size()]);
	   try {
			   Criteria appTokensMatchCrit = new Criteria(new Column("ADSMobileRegistration", "MAPP_TOKEN"), appTokens, QueryConstants.IN);
			   UpdateQuery updateDeactivateDeviceQuery = new UpdateQueryImpl("ADSMobileRegistration");
			   updateDeactivateDeviceQuery.setCriteria(appTokensMatchCrit);
			   updateDeactivateDeviceQuery.setUpdateColumn("MAPP_STATUS", "ads.push_notification.push_device_status.inactive");
			   CommonUtil.getPersistence().update(updateDeactivateDeviceQuery);
		   } catch(Exception e){
			   logger.log(Level.INFO, " ",e);
			   logger.log(Level.INFO, "Exception throws at removing uninstalled devices entry");
		   }
	}
	
	/**
	 * Counts registrations joined to their applications. An empty argument applies no criteria and
	 * counts all joined rows. Any other value counts only that platform. Returns 0 when the query
	 * yields no row or fails.
	 */
	public static int getPushRegisteredDeviceCount(String criteriavalue) 
	{
		DataSet dataset = null;
		Connection connection = null;
		try
		{
			Table table = new Table("ADSMobileRegistration");
			Criteria criteria=null;
			if(!criteriavalue.equals(""))
			{
				 criteria= new Criteria(new Column("ADSMobileApplications","MAPP_PLATFORM"),
							criteriavalue, QueryConstants.EQUAL);
			}
			SelectQuery sq=new SelectQueryImpl(table);
			// The inner join drops registrations whose MAPP_ID has no application row, and it
			// makes the platform column available to the criteria.
			sq.addJoin(new Join(Table.getTable("ADSMobileRegistration"), Table.getTable("ADSMobileApplications"), new String[] {"MAPP_ID"}, new String[] {"MAPP_ID"}, Join.INNER_JOIN));
			Column countColumn = Column.getColumn(null, "*");
			sq.addSelectColumn(countColumn.count());
			sq.setCriteria(criteria);
			RelationalAPI relational = RelationalAPI.getInstance();
			connection = relational.getConnection();
			dataset = relational.executeQuery(sq, connection);
			if(dataset.next())
			{
				// The count's column type depends on the database, so it goes through its string
				// form before parsing.
				int count= Integer.parseInt("" + dataset.getValue(1));
				return count;
			}		
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
		finally
		{
			try
			{
				if(connection != null)
				{
					connection.close();
				}
				
				if(dataset != null)
				{
					dataset.close();
				}
			}
			catch(Exception e)
			{
				logger.log(Level.INFO, " ",e);
			}
		}
		return 0;
	}

	/**
	 * Replaces each expired token with the new value that expiredDevices maps it to, one row per
	 * token. Each token is handled in its own try block, so one failure is logged and the loop
	 * moves on to the next token.
	 */
	public static void updateCanonicalIds(List<String> expiredDeviceTokens, JSONObject expiredDevices) 
	{
		String oldToken;
		String newToken;
		int length = expiredDeviceTokens.size();
		for(int index=0; index<length; index++)
		{
			try
			{
				oldToken = expiredDeviceTokens.get(index).toString();  
	        	// optString with a null default gives null when the map has no entry for this
	        	// token.
	        	newToken = expiredDevices.optString(oldToken, null);
	        	Criteria oldTokenMatchCrit = new Criteria(new Column("ADSMobileRegistration", "MAPP_TOKEN"), oldToken, QueryConstants.EQUAL);
				DataObject appRegdataObject = CommonUtil.getPersistence().get("ADSMobileRegistration", oldTokenMatchCrit);
		 		Iterator regDetIterator = appRegdataObject.getRows("ADSMobileRegistration");
		        if(regDetIterator.hasNext())
		        {
		        	Row appRegistrationRow = (Row) regDetIterator.next();
		        	appRegistrationRow.set("MAPP_TOKEN",newToken);
		        	appRegdataObject.updateRow(appRegistrationRow);
		        }
		        CommonUtil.getPersistence().update(appRegdataObject);
			}
			catch(Exception err)
			{
				logger.log(Level.INFO, "Error at canonical ID updation ");
				err.printStackTrace();
			}
		}
	}

	/**
	 * For each registration holding one of the tokens, loads that login from AaaLogin and adds one
	 * entry with the user's name, domain and the device model. One query runs per registration
	 * row. On an exception the array is returned holding whatever was added before it.
	 */
	public static JSONArray getUserList(List<String> tokenList) 
	{
		JSONArray userList = new JSONArray();
		try
		{
			int size = tokenList.size();
			String deviceTokens[] = tokenList.toArray(new String [size] );
			Criteria deviceTokensMatchCrit = new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_TOKEN"), deviceTokens, QueryConstants.IN);
			
		 	DataObject pushConfigDataObj = CommonUtil.getPersistence().get("ADSMobileRegistration", deviceTokensMatchCrit);
		 	Iterator mobileRegTableIterator = pushConfigDataObj.getRows("ADSMobileRegistration");
		 	while(mobileRegTableIterator.hasNext())
		 	{
		 		Row mobileRegRow = (Row) mobileRegTableIterator.next();
		 		Long loginId = (Long) mobileRegRow.get("LOGIN_ID");
		 		String model = (String) mobileRegRow.get("DEVICE_MODEL");
		 		Criteria loginIdMatchCrit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		 		DataObject aaaLoginDataObj = CommonUtil.getPersistence().get("AaaLogin", loginIdMatchCrit);
			 	Iterator aaaLoginTableIterator = aaaLoginDataObj.getRows("AaaLogin");
			 	while(aaaLoginTableIterator.hasNext())
			 	{
			 		JSONObject userProp = new JSONObject();
			 		Row aaaLoginRow = (Row) aaaLoginTableIterator.next();
			 		userProp.put("NAME", (String) aaaLoginRow.get("NAME"));
			 		userProp.put("DOMAIN_NAME", (String) aaaLoginRow.get("DOMAINNAME"));
			 		userProp.put("DEVICE_MODEL", model);
			 		userList.put(userProp);
			 	}
		 	}
		}
		catch(Exception e)
		{
				logger.log(Level.INFO, "TABLE getlogin EXCEPTION .." + e);
		}
		return userList;
	}
	
	/**
	 * Uses LOGIN_ID as the column that the id list is matched against.
	 */
	public static List<String> filterProviderBasedDevices(ArrayList mobUserList, String providerKey)
	{
		return filterProviderBasedDevices(mobUserList, providerKey, "LOGIN_ID");
	}
	
	/**
	 * Reads the platform from the second dash-separated segment of the provider key. It takes the
	 * MAPP_ID of the first application row for that platform and returns the tokens of
	 * registrations on that application whose given column matches any listed value. Returns null
	 * when the platform or the registrations are not found, or on error. Status is not filtered
	 * here.
	 */
	public static List<String> filterProviderBasedDevices(ArrayList mobUserList, String providerKey, String columnName)
	{
		List<String> deviceTokens = null;
		
		try
		{
			String keys[] = providerKey.split("-");
			String platformName = keys[1];
			
			Criteria platformCrit = new Criteria(Column.getColumn("ADSMobileApplications", "MAPP_PLATFORM"), platformName, QueryConstants.EQUAL);
		 	DataObject applicationDataObj = CommonUtil.getPersistence().get("ADSMobileApplications", platformCrit);
		 	if(!applicationDataObj.isEmpty())
		 	{
			 	Row firstAppDet = applicationDataObj.getFirstRow("ADSMobileApplications");
			 	// The id goes through its string form so that any numeric column type can be
			 	// parsed to int.
			 	int platformid = Integer.parseInt(String.valueOf(firstAppDet.get("MAPP_ID")));
	
				Long [] loginIds = (Long[]) mobUserList.toArray(new Long [mobUserList.size()]);
				Criteria loginIdsMatchCrit = new Criteria(Column.getColumn("ADSMobileRegistration", columnName), loginIds, QueryConstants.IN);
	        	Criteria appIdCrit = new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_ID"), platformid, QueryConstants.EQUAL);
	        	loginIdsMatchCrit = loginIdsMatchCrit.and(appIdCrit);
	        	
	        	// This read uses the lite persistence handle, unlike the other methods in this
	        	// file.
	        	DataObject pushConfigDataObj = CommonUtil.getPersistenceLite().get("ADSMobileRegistration", loginIdsMatchCrit);
		 		if(!pushConfigDataObj.isEmpty())
		 		{
			 		deviceTokens = new ArrayList<>();
			 		Iterator regDetIterator = pushConfigDataObj.getRows("ADSMobileRegistration");
			        while(regDetIterator.hasNext())
			        {
			        	Row appRegistrationRow = (Row) regDetIterator.next();
			        	deviceTokens.add(appRegistrationRow.get("MAPP_TOKEN").toString());
			        }
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
		
		return deviceTokens;
	}
	
	/**
	 * Maps a provider key and error code to a message key chosen by platform. Returns null for an
	 * unknown code under a known platform, and the empty string when the lookup throws, for
	 * example for a platform missing from the map or a key with no dash.
	 */
	public static String getAuthenticationFailureMsg(String providerKey, String errorCode)
	{
		JSONObject failureStatusMsg = null;
		String status = "";
		try
		{
			failureStatusMsg  = new JSONObject("{"
					+ "\"ANDROID\":"
					+ "{\"ERROR_CODE:70050A\":\"ads.push_notification.android_authentication_failure\","
					+ "\"ERROR_CODE:70050CF\":\"ads.push_notification.android_push_certificate_failed\","
					+ "\"ERROR_CODE:70050PF\":\"ads.push_notification.android_server_communication_failure\"},"
					+ "\"IOS\":{\"ERROR_CODE:70050A\":\"ads.push_notification.ios_authentication_failure\","
					+ "\"ERROR_CODE:70050CF\":\"ads.push_notification.ios_push_certificate_failed\","
					+ "\"ERROR_CODE:70050PF\":\"ads.push_notification.ios_server_communication_failure\"}  }");
			
			String keys[] = providerKey.split("-");
			String platformName = keys[1];
			
			// getJSONObject throws for a platform that is not in the map, which sends control to
			// the catch block and the empty result.
			return failureStatusMsg.getJSONObject(platformName).optString(errorCode, null);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
		return status;
	}
	
	/**
	 * Builds the MESSAGE, TITLE and CUSTOM_ATTRIBUTES body. The message is truncated first,
	 * measured together with the title and attributes. The title is truncated only when the
	 * original message has fewer bytes than the title, and then it is measured alongside the
	 * already-truncated message. For example, a 10-byte message and a 40-byte title take that
	 * second path.
	 */
	public static JSONObject getMessageBody(String title, String message, JSONObject customAttribs) throws Exception
	{
		int messageLen = message.getBytes().length;
		int titleLen = title.getBytes().length;
		JSONObject messageBody = new JSONObject();
		String truncatedMsg = truncateMsgAsCriteria(message, title, customAttribs);
		messageBody.put("MESSAGE", truncatedMsg);
		if(messageLen<titleLen)
		{
			messageBody.put("TITLE", truncateMsgAsCriteria(title, truncatedMsg, customAttribs));
		}
		else
		{
			messageBody.put("TITLE", title);
		}
		messageBody.put("CUSTOM_ATTRIBUTES", customAttribs);
		return messageBody;
	}
	
	/**
	 * Wraps the text under aps.alert.body with the other text as the alert title and every custom
	 * attribute copied as a string. It returns the body trimmed so the whole payload fits the byte
	 * limit.
	 */
	public static String truncateMsgAsCriteria(String message, String title, JSONObject customAttribs) throws Exception
	{
		JSONObject payLoad = new JSONObject();
		JSONObject alert = new JSONObject();
		alert.put("body", message);
		alert.put("title", title);
		Iterator it = customAttribs.keys();
		while(it.hasNext())
		{
			String key = (String) it.next();
			alert.put(key, customAttribs.optString(key, null));
		}
		payLoad.put("aps", new JSONObject().put("alert", alert));
		String truncatedMsg = truncatePayloadMsg(payLoad);
		return truncatedMsg;
	}
	
	/**
	 * Measures the complete payload first, then blanks the body inside the given payload. The
	 * caller's JSON is modified, which is harmless here because truncateMsgAsCriteria builds a
	 * fresh payload for each call.
	 */
	public static String truncatePayloadMsg( JSONObject payload ) throws Exception
	{
		JSONObject aps = payload.getJSONObject( "aps" );
		int occupiedLen = payload.toString().getBytes().length;
		JSONObject alert = aps.getJSONObject( "alert" );
		String message = alert.optString( "body" , null );
		alert.remove( "body" );
		alert.put( "body" , "" );
		aps.put( "alert" , alert );
		payload.put( "aps" , aps );
		byte []originalMsgArr = message.getBytes();
		int len = originalMsgArr.length;
		// bytes by which the payload exceeds the 256 byte limit
		int trimLen = occupiedLen - 256;
		String truncatedMsg;
		if( trimLen > 0)
		{
			// Subtracts the overflow from the body's byte length. For example, a 300-byte payload
			// with a 100-byte body gives an overflow of 44 and keeps 56 bytes. A 400-byte payload
			// gives -44, which falls back to at most 20 bytes.
			len -= trimLen; 
			if( len <= 0 ) 
			{
				len = Math.min( 20 , originalMsgArr.length );
			}
			byte []truncatedMsgArr = new byte[len];
			System.arraycopy( originalMsgArr, 0, truncatedMsgArr, 0, len );
			// Builds the string from the cut bytes with the platform default charset, the same
			// charset getBytes used above.
			truncatedMsg = new String( truncatedMsgArr );
		}
		else
		{
			truncatedMsg = message;	
		}
		return truncatedMsg;
	}
	
	/**
	 * Maps an error code to a platform-independent failure message key, returning null for an
	 * unknown code or on error.
	 */
	public static String getNotificationStatusFailureMsg(String errorCode)
	{
		try
		{
			JSONObject notificationFailureMsg = new JSONObject("{\"ERROR_CODE:70050A\":\"ads.common.push_notification_failed\","
					+ "\"ERROR_CODE:70050CF\":\"ads.push_notification.push_certificate_failed\","
					+ "\"ERROR_CODE:70050PF\":\"ads.push_notification.push_communication_failed\"  }");
			return notificationFailureMsg.optString(errorCode, null);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
		return null;
	}
	
	/**
	 * Counts distinct elements of a login-id list by loading them into a HashSet.
	 */
	public static int getUniqueLoginIdCount(ArrayList mobUserList)
	{ 
		HashSet<Long> uniqueUsersArray = new HashSet<Long>();
		uniqueUsersArray.addAll( mobUserList ); 
		return uniqueUsersArray.size();
	}
	
	/**
	 * Treats the argument as a single installation id and returns the first token registered for
	 * it. Returns null when there is none or on error.
	 */
	public static String getDeviceTokenFromDeviceId(String deviceToken){
		try
		{
			JSONArray deviceTokens = getDeviceTokensFromDeviceIds(new String[]{deviceToken});
			if(deviceTokens==null){
				return null;
			}
			return (String) deviceTokens.get(0);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
		return null;
	}
	
	/**
	 * Returns the tokens of every registration whose installation id is in the array, in any
	 * status. The result is null for a null or empty array, when no rows match, or on error, and
	 * never an empty array.
	 */
	public static JSONArray getDeviceTokensFromDeviceIds(String []deviceTokens) 
	{
		try
		{
			if(deviceTokens==null || deviceTokens.length<=0){
				return null;
			}
			Criteria deviceTokensMatch = new Criteria(Column.getColumn("ADSMobileRegistration", "DEVICE_INSTALLATION_ID"), deviceTokens, QueryConstants.IN);
			DataObject appRegdataObject = CommonUtil.getPersistence().get("ADSMobileRegistration", deviceTokensMatch);
			if(appRegdataObject.isEmpty()){
				return null;
			}
			JSONArray deviceTokensList = new JSONArray(); 
		 	Iterator regDetIterator = appRegdataObject.getRows("ADSMobileRegistration");
		 	while(regDetIterator.hasNext())
	        {
	        	Row appRegistrationRow = (Row) regDetIterator.next();
	        	deviceTokensList.put(appRegistrationRow.get("MAPP_TOKEN").toString());
	        }
		 	return deviceTokensList;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "",e);
		}
		return null;
	}
	
	/**
	 * Deletes every registration row that holds the token. It loads the whole table and deletes in
	 * memory like removeOldTokenEntry, but without the existence pre-check.
	 */
	public static void removeRegisteredToken(String token)
	{
		 try{
			  	DataObject appRegdataObject = CommonUtil.getPersistence().get("ADSMobileRegistration", (Criteria)null);
		  		Criteria removeCriteria = new Criteria(new Column("ADSMobileRegistration", "MAPP_TOKEN"), token, QueryConstants.EQUAL);
		  		appRegdataObject.deleteRows("ADSMobileRegistration", removeCriteria);
		  		CommonUtil.getPersistence().update(appRegdataObject); 
		  		logger.log(Level.INFO, " Entry Deleted for token="+token);
		  }catch(Exception e)
		  {
			  logger.log(Level.INFO, " ",e);
			  logger.log(Level.INFO, "TABLE exception throws in Deleting row");
		  }
	}

}
