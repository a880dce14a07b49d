/*
 * Keeps track of which devices can receive push notifications, using ADSMobileRegistration rows
 * that link to ADSMobileApplications through MAPP_ID, and builds payloads for them. Enrollment and
 * token refresh create or update a registration row and mark it active. Delivery feedback then
 * marks rows inactive, rewrites their tokens or deletes them. Read methods return only active rows
 * as JSON entries whose MAPP_BUNDLE_ID is "bundle-platform", and the provider-key methods split
 * that value again at its last hyphen. Most methods log exceptions at INFO level and return false,
 * null, 0 or an empty result instead of throwing.
 */
package com.calvodex.ads.fw.mobile.pushnotification;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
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

/**
 * Holds no instance state: every member is static and works straight against the persistence layer
 * returned by CommonUtil.
 */
public class PNEnrollmentHandler implements PushNotificationConstants
{
    /**
     * One logger shared by every method, so all of this class's messages go to the "ADSLogger"
     * channel.
     */
    private static Logger logger=Logger.getLogger("ADSLogger");

    /**
     * Adds a device/mobile row to ADSMobileRegistration table if the device is not already present. If the device is already present, updates the same.
     * @param loginId Login Id of the user.
     * @param oldAppToken Exisitng Registration Token of the Device.
     * @param newAppToken New registration token to be added.
     * @param platform Mobile platform.
     * @param deviceUniqueId The registered device's installation Id.
     * @param deviceModel Device model.
     * @param osVersion Android/iOS Version.
     * @param appBundleId APP Identifier
     * @return True is successfully added to DB, else returns false.
     */
    public static Boolean enrollDevice(Long loginId, String oldAppToken,String newAppToken,String platform,String deviceUniqueId,String deviceModel,String osVersion,String appBundleId)
    {
        Boolean mDeviceEnrolled=false;
        try
        {
            // The existing row is found by the device's previous token, so a token refresh updates
            // that row in place rather than adding a second row for the same device.
            Criteria appTokenMatchCrit=new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_TOKEN"),oldAppToken,0);
            DataObject appRegdataObject=CommonUtil.getPersistence().get("ADSMobileRegistration",appTokenMatchCrit);
            Iterator appRegistrationIterator=appRegdataObject.getRows("ADSMobileRegistration");
            // Only the first row matching the old token is rewritten; any further rows with the
            // same token are left as they are.
            if (appRegistrationIterator.hasNext())  // device token already registered , under this application.
            {
                Row oldAppRegRow=(Row)appRegistrationIterator.next();
                oldAppRegRow.set("LOGIN_ID",loginId);
                oldAppRegRow.set("MAPP_TOKEN",newAppToken);
                // MAPP_ID is written back with its current value, so a refreshed device stays
                // bound to the application it first enrolled with.
                oldAppRegRow.set("MAPP_ID", oldAppRegRow.get("MAPP_ID"));
                oldAppRegRow.set("DEVICE_INSTALLATION_ID",deviceUniqueId);
                oldAppRegRow.set("MREG_TIME",System.currentTimeMillis());
                oldAppRegRow.set("DEVICE_MODEL",deviceModel);
                oldAppRegRow.set("DEVICE_OS_VERSION",osVersion);
                // Re-enrolling always reactivates the row, which undoes an earlier
                // deactivateUninstalledDevices call for this device.
                oldAppRegRow.set("MAPP_STATUS","ads.push_notification.push_device_status.active");
                appRegdataObject.updateRow(oldAppRegRow);
                CommonUtil.getPersistence().update(appRegdataObject);
                mDeviceEnrolled=true;
            }
            else
            {
                // A new device is bound to the application whose platform and bundle id both
                // match, and the first such row supplies MAPP_ID.
                Criteria platformCrit=new Criteria(Column.getColumn("ADSMobileApplications", "MAPP_PLATFORM"),platform,0);
                Criteria bundleIdCrit=new Criteria(Column.getColumn("ADSMobileApplications", "MAPP_BUNDLE_ID"),appBundleId,0);
                platformCrit=platformCrit.and(bundleIdCrit);
                DataObject mobAppDataObject=CommonUtil.getPersistence().get("ADSMobileApplications",platformCrit);
                Row appDetRow=mobAppDataObject.getFirstRow("ADSMobileApplications");
                logger.log(Level.INFO, "TABLE New entry");
                DataObject appRegistrationObject = CommonUtil.getPersistence().constructDataObject();
                Row newAppRegRow = new Row("ADSMobileRegistration");
                newAppRegRow.set("LOGIN_ID", loginId);
                newAppRegRow.set("MAPP_ID", appDetRow.get("MAPP_ID"));
                newAppRegRow.set("MAPP_TOKEN", newAppToken);
                newAppRegRow.set("DEVICE_INSTALLATION_ID",deviceUniqueId);
                newAppRegRow.set("MREG_TIME",System.currentTimeMillis());
                newAppRegRow.set("DEVICE_MODEL",deviceModel);
                newAppRegRow.set("DEVICE_OS_VERSION",osVersion);
                newAppRegRow.set("MAPP_STATUS","ads.push_notification.push_device_status.active");
                appRegistrationObject.addRow(newAppRegRow);
                CommonUtil.getPersistence().add(appRegistrationObject);
                mDeviceEnrolled=true;
            }
        }
        catch (Exception e)
        {
            // Any persistence failure lands here, so mDeviceEnrolled stays false and the caller
            // gets false instead of an exception.
            logger.log(Level.INFO," ",e);
            logger.log(Level.INFO, "TABLE exception throws");
        }
        return mDeviceEnrolled;
    }

    /**
     * Returns whether a registration exists for oldAppToken and, when it does, brings that row up
     * to date with newAppToken.
     */
    public static Boolean isPushConfigured(String oldAppToken,String newAppToken)
    {
        Long loginId=null;
        Boolean isPushConfiguredFlag = true;
        try
        {
            // An absent or empty new token counts as configured without any database access.
            if(newAppToken==null || newAppToken.equals(""))
            {
                return true;
            }
            Criteria appTokenMatchCrit=new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_TOKEN"),oldAppToken,0);
            DataObject appRegdataObject=CommonUtil.getPersistence().get("ADSMobileRegistration",appTokenMatchCrit);
            // With no row for the old token, the device was never enrolled, so the result is false
            // and nothing is written.
            if (appRegdataObject.isEmpty())
            {
                isPushConfiguredFlag = false;
            }
            else
            {
                Iterator regDetIterator=appRegdataObject.getRows("ADSMobileRegistration");
                if(regDetIterator.hasNext())
                {
                    Row appRegistrationRow=(Row)regDetIterator.next();
                    String status = appRegistrationRow.get("MAPP_STATUS").toString();
                    // The row is written only when the token changed or the row was deactivated.
                    // For example, an unchanged token on an inactive row is just flipped back to
                    // active.
                    if(!oldAppToken.equals(newAppToken) || (status.equals("ads.push_notification.push_device_status.inactive")))
                    {
                        appRegistrationRow.set("MAPP_STATUS","ads.push_notification.push_device_status.active");
                        appRegistrationRow.set("MAPP_TOKEN", newAppToken);
                        appRegdataObject.updateRow(appRegistrationRow);
                        CommonUtil.getPersistence().update(appRegdataObject);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // On an exception the flag keeps its initial true, so callers see "configured".
            logger.log(Level.INFO," ",e);
        }
        logger.log(Level.INFO,"PushNotification isPushConfigured:"+isPushConfiguredFlag);
        return isPushConfiguredFlag;
    }

    /**
     * Removes old token entry from mobileregistration tabel
     * @param deviceUniqueId Device Installation Id of the device
     * @return void
     */
    public static void removeOldTokenEntry(String deviceUniqueId){

        try
        {
            // The delete runs only when some row carries this installation id.
            if (isDeviceRegistered(deviceUniqueId))
            {
                // The whole registration table is loaded, the matching rows are removed from the
                // in-memory DataObject, and update() then writes that deletion to the database.
                DataObject appRegdataObject=CommonUtil.getPersistence().get("ADSMobileRegistration",(Criteria) null);
                Criteria removeCriteria = new Criteria(new Column("ADSMobileRegistration", "DEVICE_INSTALLATION_ID"), deviceUniqueId,0);
                appRegdataObject.deleteRows("ADSMobileRegistration",removeCriteria);
                CommonUtil.getPersistence().update(appRegdataObject);
                logger.log(Level.INFO," Entry Deleted for IMEI="+deviceUniqueId);
            }
        }catch (Exception e)
        {
            logger.log(Level.INFO," ",e);
            logger.log(Level.INFO, "TABLE exception throws in Deleting row");
        }
    }

    /**
     * True when the login has at least one registration row of any status, active or inactive.
     * False when it has none or the lookup fails.
     */
    public static boolean isUserConfigPN(Long loginID)
    {
        boolean userConfigPN = false;
        try
        {
            Criteria loginIdMatchCrit=new Criteria(new Column("ADSMobileRegistration","LOGIN_ID"),loginID,0);
            DataObject appRegdataObject=CommonUtil.getPersistence().get("ADSMobileRegistration",loginIdMatchCrit);
            if(!appRegdataObject.isEmpty()){
                userConfigPN = true;
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO," ",e);
        }
        return userConfigPN;
    }

    /**
     * True when at least one registration row, active or not, carries the given installation id.
     * removeOldTokenEntry uses it as a guard.
     */
    public static boolean isDeviceRegistered(String deviceUniqueId)
    {
      boolean deviceExistence = false;
      try
      {
          Criteria deviceIdMatchCrit=new Criteria(new Column("ADSMobileRegistration","DEVICE_INSTALLATION_ID"),deviceUniqueId,0);
          DataObject appRegdataObject=CommonUtil.getPersistence().get("ADSMobileRegistration",deviceIdMatchCrit);
          if(!appRegdataObject.isEmpty()){
              deviceExistence = true;
          }
      }
      catch (Exception e)
      {
         logger.log(Level.INFO," ",e);
      }
      return deviceExistence;
    }

    /**
     * Moves the registration row for appToken to currentLoginID and returns true only when it
     * previously belonged to a different login.
     */
    public static boolean updatePushConfigure(Long currentLoginID, String appToken)
    {
        Long loginID=null;
        boolean newUser = false;
        try
        {
            Criteria appTokenMatchCrit=new Criteria(new Column("ADSMobileRegistration", "MAPP_TOKEN"),appToken,0);
            DataObject appRegdataObject=CommonUtil.getPersistence().get("ADSMobileRegistration",appTokenMatchCrit);
            Iterator appRegIterator=appRegdataObject.getRows("ADSMobileRegistration");
            if(appRegIterator.hasNext())
            {
                Row appRegistrationRow=(Row)appRegIterator.next();
                loginID = (Long)appRegistrationRow.get("LOGIN_ID");
                // compareTo returns 0 for the same login, so a device already owned by this login
                // gives false and keeps its LOGIN_ID.
                if(loginID.compareTo(currentLoginID) != 0)
                {
                    newUser = true;
                    appRegistrationRow.set("LOGIN_ID", currentLoginID);
                }
                appRegdataObject.updateRow(appRegistrationRow);
            }
            // update() runs even when no row matched, in which case the DataObject carries no
            // changes.
            CommonUtil.getPersistence().update(appRegdataObject);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,"Exception: updatePushConfigure -"+e.getMessage());
            logger.log(Level.INFO," ",e);
        }
        return newUser;
    }

    /**
     * Method to get mobile data of the given login.
     * @param loginId Login Id of the user.
     * @return The JSONArray containing {loginId, appToken, bundleId} entries.
     */
    public static JSONArray getAppData(Long loginId)
    {
        // Only active rows are returned, so devices marked inactive by
        // deactivateUninstalledDevices receive nothing until they are re-enrolled.
        Criteria loginIdMatchCrit=new Criteria(Column.getColumn("ADSMobileRegistration", "LOGIN_ID"),loginId,0);
        Criteria activeDeviceOnly = new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_STATUS"),"ads.push_notification.push_device_status.active",0);
        loginIdMatchCrit=loginIdMatchCrit.and(activeDeviceOnly);
        return getPushConfigMobileData(loginIdMatchCrit);
    }

    /**
     * Method to get mobile data of the given login IDs.
     * @param loginIds Array of Login Ids of the user.
     * @return The JSONArray containing {loginId, appToken, bundleId} entries.
     */
    public static JSONArray getAppData(Long[] loginIds)
    {
        // Same active-only filter as the single-login overload, applied to a set of logins at
        // once.
        Criteria loginIdsMatchCrit=new Criteria(Column.getColumn("ADSMobileRegistration", "LOGIN_ID"),loginIds,8);
        Criteria activeDeviceOnly = new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_STATUS"),"ads.push_notification.push_device_status.active",0);
        loginIdsMatchCrit=loginIdsMatchCrit.and(activeDeviceOnly);
        return getPushConfigMobileData(loginIdsMatchCrit);
    }

    /**
     * Method to get mobile data of the given login IDs.
     * @param mobUserList ArrayList of Login Ids of the user.
     * @return The JSONArray containing {loginId, appToken, bundleId} entries.
     */
    public static JSONArray getAppData(ArrayList mobUserList)
    {
        // Every list element must be a Long, because toArray into a Long[] throws
        // ArrayStoreException for any other element type, and this overload does not catch it.
        Long[] loginId=(Long[])mobUserList.toArray(new Long[mobUserList.size()]);
        Criteria loginIdsMatchCrit=new Criteria(Column.getColumn("ADSMobileRegistration", "LOGIN_ID"),loginId,8);
        Criteria activeDeviceOnly = new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_STATUS"),"ads.push_notification.push_device_status.active",0);
        loginIdsMatchCrit=loginIdsMatchCrit.and(activeDeviceOnly);
        Criteria nullTokenCriteria=new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_TOKEN"),"",1);
        return getPushConfigMobileData(loginIdsMatchCrit);
    }
    /**
     * Method to get mobile data of the given IMEI IDs.
     * @param deviceList ArrayList of IMEI Ids of the user.
     * @return The JSONArray containing {loginId, appToken, bundleId} entries.
     */
    public static JSONArray getAppDataForDevice(ArrayList deviceList)
    {
        // Elements must be Strings holding installation ids. Results are limited to active rows,
        // as in the login-based lookups.
        String[] deviceInstallationId = (String[])deviceList.toArray(new String[deviceList.size()]);
        Criteria deviceIdsMatchCri = new Criteria(Column.getColumn("ADSMobileRegistration", "DEVICE_INSTALLATION_ID"), deviceInstallationId, 8);
        Criteria activeDeviceOnly = new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_STATUS"),"ads.push_notification.push_device_status.active",0);
        deviceIdsMatchCri = deviceIdsMatchCri.and(activeDeviceOnly);
        return getPushConfigMobileData(deviceIdsMatchCri);
    }

    /**
     * Retrieves Push Configured Mobile data from the db using the Criteria passed.
     * @param retrievCrit Criteria to be used for retrieving data from db.
     * @return The JSONArray containing {loginId, appToken, bundleId} entries, or null if nothing was found.
     */
    public static JSONArray getPushConfigMobileData(Criteria retrievCrit)
    {
        JSONArray finalData=null;
        JSONObject fetchMobileDataObject=null;
        ArrayList tablesList=new ArrayList();
        tablesList.add("ADSMobileRegistration");
        tablesList.add("ADSMobileApplications");
        try
        {
            //fetch registration rows together with their application rows
            DataObject combinedTableObject=CommonUtil.getPersistence().get(tablesList,retrievCrit);
            // finalData stays null when nothing matches or the read fails, so callers must test
            // for null rather than for an empty array.
            if(!combinedTableObject.isEmpty())
            {
                finalData = new JSONArray();
                Iterator regDetIterator=combinedTableObject.getRows("ADSMobileRegistration");
                while(regDetIterator.hasNext())
                {
                    Row appRegistrationRow=(Row)regDetIterator.next();
                    fetchMobileDataObject = new JSONObject();
                    fetchMobileDataObject.put("LOGIN_ID",appRegistrationRow.get("LOGIN_ID"));
                    fetchMobileDataObject.put("MAPP_TOKEN",appRegistrationRow.get("MAPP_TOKEN"));
                    Criteria appIdMatchCrit=new Criteria(Column.getColumn("ADSMobileApplications", "MAPP_ID"),appRegistrationRow.get("MAPP_ID"),0);
                    Row appDetRow=combinedTableObject.getRow("ADSMobileApplications",appIdMatchCrit);
                    // Bundle id and platform are joined with a hyphen, for example "com.x.app" and
                    // "IOS" become "com.x.app-IOS". filterProviderBasedDevices and
                    // getAuthenticationFailureMsg take the platform back by splitting at the last
                    // hyphen.
                    fetchMobileDataObject.put("MAPP_BUNDLE_ID",appDetRow.get("MAPP_BUNDLE_ID")+"-"+appDetRow.get("MAPP_PLATFORM"));
                    finalData.put(fetchMobileDataObject);
                }
                logger.log(Level.INFO,"Mobile handler token length="+finalData.length());
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO," ",e);
        }
        if(finalData==null)
        {
            logger.log(Level.INFO,"No data found for Push notification");
        }
        return finalData;
    }

    /**
     * Method to get the service provider interface instance.
     * @return The Service Provider instance.
     * @throws Exception Exception Thrown during Service Provider instance creation.
     */
    public static PNServiceProviderInterface getServiceProviderInstance() throws Exception
    {
        String providerInterfaceClass="";
        try
        {
            // The first row, in iteration order, whose IS_ENABLED is true selects the
            // implementation, and any later enabled rows are ignored.
            DataObject serviceProviderDataObject=CommonUtil.getPersistence().get("ADSPNServiceProvider",(Criteria) null);
            if(!serviceProviderDataObject.isEmpty())
            {
                Iterator providerIterator=serviceProviderDataObject.getRows("ADSPNServiceProvider");
                while (providerIterator.hasNext())
                {
                    Row providerDetRow=(Row)providerIterator.next();
                    Boolean enabledService=(Boolean) providerDetRow.get("IS_ENABLED");
                    if(enabledService)
                    {
                        providerInterfaceClass=(String) providerDetRow.get("PN_IMPL_CLASS");
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO," ",e);
        }
        // The class is loaded by name and built through its public no-argument constructor.
        // Reflection failures here are not caught and reach the caller.
        return (PNServiceProviderInterface)Class.forName(providerInterfaceClass).getConstructor(null).newInstance(null);
    }

    /**
     * Method to get the number of unique login Ids of the given JSONArray.
     * @param mobileData Mobile data containing the login ids.
     * @return The number of unique login IDs.
     */
    public static int getUniqueLoginIdCount(JSONArray mobileData)
    {
        //Filter and get no of unique users
        ArrayList<Long> uniqueUserList=new ArrayList<Long>();
        // Entries are deduplicated by a linear scan of the ids seen so far. For example, LOGIN_ID
        // values 5, 7, 5 give a list of [5, 7] and a count of 2.
        for (int i=0;i<mobileData.length();i++)
        {
            int flag=0;
            Long loginId=null;
            try
            {
                JSONObject mobileDeviceDataObject=mobileData.getJSONObject(i);
                if (mobileDeviceDataObject != null)
                {
                    loginId = mobileDeviceDataObject.getLong("LOGIN_ID");
                }
            }
            catch (Exception e)
            {
                logger.log(Level.INFO," ",e);
            }
            // The scan stops at the first equal id; reaching the end of the list means the id is
            // new and gets added.
            while (flag<uniqueUserList.size() && !loginId.equals(uniqueUserList.get(flag)))
            {
                flag++;
            }
            if (flag==uniqueUserList.size())
            {
                uniqueUserList.add(loginId);
            }
        }
        return uniqueUserList.size();
    }

    /**
     * Method to mark the devices of the given tokens as inactive.
     * @param mUninstalledDevices Tokens of the uninstalled applications.
     */
    public static void deactivateUninstalledDevices(List<String> mUninstalledDevices)
    {
        String[] appTokens=mUninstalledDevices.toArray(new String[mUninstalledDevices.size()]);
        try
        {
            //Deactivating the invalid (Uninstalled) app registration tokens

            Criteria appTokensMatchCrit = new Criteria(new Column("ADSMobileRegistration", "MAPP_TOKEN"), appTokens, 8);
            // One bulk UPDATE sets every listed token's row to inactive without loading the rows.
            // The rows are kept, so isPushConfigured or enrollDevice can reactivate them later.
            UpdateQuery updateDeactivateDeviceQuery = new UpdateQueryImpl("ADSMobileRegistration");
            updateDeactivateDeviceQuery.setCriteria(appTokensMatchCrit);
            updateDeactivateDeviceQuery.setUpdateColumn("MAPP_STATUS","ads.push_notification.push_device_status.inactive");
            CommonUtil.getPersistence().update(updateDeactivateDeviceQuery);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO," ",e);
            logger.log(Level.INFO, "Exception throws at removing uninstalled devices entry");
        }
    }

    /**
     * Counts registration rows joined to their application on MAPP_ID. An empty criteriavalue
     * counts all platforms, and any other value restricts the count to that MAPP_PLATFORM.
     */
    public static int getPushRegisteredDeviceCount(String criteriavalue)
    {
        DataSet dataset = null;
        Connection connection = null;
        int i=0;
        try
        {
            Table table = new Table("ADSMobileRegistration");
            Criteria criteria=null;
            if(!criteriavalue.equals("")){
                criteria = new Criteria(new Column("ADSMobileApplications","MAPP_PLATFORM"),criteriavalue, 0);
            }
            SelectQuery sq = new SelectQueryImpl(table);
            sq.addJoin(new Join(Table.getTable("ADSMobileRegistration"),Table.getTable("ADSMobileApplications"),new String[]{"MAPP_ID"},new String[]{"MAPP_ID"},2));
            Column countColumn = Column.getColumn(null, "*");
            sq.addSelectColumn(countColumn.count());
            sq.setCriteria(criteria);
            RelationalAPI relational = RelationalAPI.getInstance();
            connection = relational.getConnection();
            dataset = relational.executeQuery(sq, connection);        //query to execute
            if (dataset.next())
            {
                // The COUNT(*) value is turned into a string and parsed, so any numeric type the
                // driver returns becomes an int.
                int count = Integer.parseInt(""+dataset.getValue(1));
                i = count;
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO," ",e);
        }
        finally
        {
            // Both resources are released even when the query fails, and on failure the method
            // returns 0.
            try
            {
                if (connection !=null){
                    connection.close();
                }
                if (dataset !=null){
                    dataset.close();
                }
            }
            catch(Exception e)
            {
                logger.log(Level.INFO," ",e);
            }
        }
        return i;
    }

    /**
     * expiredDevices maps each old token to its replacement; each entry of expiredDeviceTokens is
     * looked up there and written to the row holding the old token.
     */
    public static void updateCanonicalIds(List<String>expiredDeviceTokens, JSONObject expiredDevices)
    {
        int length=expiredDeviceTokens.size();
        for(int index=0;index<length;index++)
        {
            // Each token has its own try block, so a failure on one token is logged and the loop
            // continues with the rest.
            try
            {
                String oldToken=expiredDeviceTokens.get(index).toString();
                // If the map has no entry for an old token, optString returns the null default,
                // and that null is what gets written to MAPP_TOKEN.
                String newToken=expiredDevices.optString(oldToken,null);
                Criteria oldTokenMatchCrit=new Criteria(new Column("ADSMobileRegistration","MAPP_TOKEN"),oldToken,0);
                DataObject appRegdataObject=CommonUtil.getPersistence().get("ADSMobileRegistration",oldTokenMatchCrit);
                Iterator regDetIterator=appRegdataObject.getRows("ADSMobileRegistration");
                if(regDetIterator.hasNext())
                {
                    Row appRegistrationRow=(Row)regDetIterator.next();
                    appRegistrationRow.set("MAPP_TOKEN", newToken);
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

    // Returns the user's login name and their mobile device.
    public static JSONArray getUserList(List<String> tokenList)
    {
        JSONArray userList = new JSONArray();
        try
        {
            int size=tokenList.size();
            String[] deviceTokens=tokenList.toArray(new String[size]);
            Criteria deviceTokensMatchCrit=new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_TOKEN"),deviceTokens,8);
            DataObject pushConfigDataObj=CommonUtil.getPersistence().get("ADSMobileRegistration",deviceTokensMatchCrit);
            Iterator mobileRegTableIterator = pushConfigDataObj.getRows("ADSMobileRegistration");
            while (mobileRegTableIterator.hasNext())
            {
                Row mobileRegRow = (Row) mobileRegTableIterator.next();
                Long loginId=(Long) mobileRegRow.get("LOGIN_ID");
                String model=(String) mobileRegRow.get("DEVICE_MODEL");
                // AaaLogin is queried once per matching registration row, so a login with several
                // registered tokens shows up once for each of its devices.
                Criteria loginIdMatchCrit=new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),loginId,0);
                DataObject aaaLoginDataObj=CommonUtil.getPersistence().get("AaaLogin", loginIdMatchCrit);
                Iterator aaaLoginTableIterator = aaaLoginDataObj.getRows("AaaLogin");
                while (aaaLoginTableIterator.hasNext())
                {
                    JSONObject userProp = new JSONObject();
                    Row aaaLoginRow = (Row) aaaLoginTableIterator.next();
                    userProp.put("NAME",(String) aaaLoginRow.get("NAME"));
                    userProp.put("DOMAIN_NAME",(String) aaaLoginRow.get("DOMAINNAME"));
                    userProp.put("DEVICE_MODEL",model);
                    userList.put(userProp);
                }
            }
        }
        catch(Exception e)
        {
            // On an exception the entries built so far are still returned.
            logger.log(Level.INFO, "TABLE getlogin EXCEPTION .." + e);
        }
        return userList;
    }

    /**
     * Uses LOGIN_ID as the match column, so mobUserList holds login ids.
     */
    public static List<String> filterProviderBasedDevices(ArrayList mobUserList, String providerKey)
    {
        return filterProviderBasedDevices(mobUserList, providerKey, "LOGIN_ID");
    }

    public static List<String> filterProviderBasedDevices(ArrayList mobUserList, String providerKey , String columnName)
    {
        List<String> deviceTokens = null;
        try
        {
            // The regex splits only at the last hyphen. For example, "com.x-app-ANDROID" gives
            // ["com.x-app", "ANDROID"], so keys[1] is the platform even when the bundle id
            // contains hyphens.
            String[] keys = providerKey.split("-(?=[^-]*$)");
            String platformName=keys[1];
            Criteria platformCrit=new Criteria(Column.getColumn("ADSMobileApplications", "MAPP_PLATFORM"),platformName,0);
            DataObject applicationDataObj=CommonUtil.getPersistence().get("ADSMobileApplications",platformCrit);
            if(!applicationDataObj.isEmpty())
            {
                // Only the first application row for the platform is used, and its MAPP_ID decides
                // which registrations are returned.
                Row firstAppDet=applicationDataObj.getFirstRow("ADSMobileApplications");
                int platformid = Integer.parseInt(String.valueOf(firstAppDet.get("MAPP_ID")));
                Object[] loginIds=mobUserList.toArray();
                // columnName picks the ADSMobileRegistration column that the values in mobUserList
                // are matched against. This method does not filter by MAPP_STATUS, so inactive
                // rows are included.
                Criteria loginIdsMatchCrit=new Criteria(Column.getColumn("ADSMobileRegistration", columnName),loginIds,8);
                Criteria appIdCrit=new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_ID"),platformid,0);
                loginIdsMatchCrit=loginIdsMatchCrit.and(appIdCrit);
                DataObject pushConfigDataObj=CommonUtil.getPersistenceLite().get("ADSMobileRegistration",loginIdsMatchCrit);
                if(!pushConfigDataObj.isEmpty())
                {
                    deviceTokens = new ArrayList<String>();
                    Iterator regDetIterator = pushConfigDataObj.getRows("ADSMobileRegistration");
                    while (regDetIterator.hasNext()) {
                        Row appRegistrationRow = (Row) regDetIterator.next();
                        deviceTokens.add(appRegistrationRow.get("MAPP_TOKEN").toString());
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO," ",e);
        }
        // null means no application for the platform, no matching registration, or a failure. A
        // non-null list always has at least one token.
        return deviceTokens;
    }

    public static String getAuthenticationFailureMsg(String providerKey,String errorCode)
    {
        JSONObject failureStatusMsg=null;
        String status = "";
        try
        {
            // Error-code keys map to message keys separately for the ANDROID and IOS platforms, so
            // the same code gives a platform-specific message.
            failureStatusMsg=new JSONObject("{\"ANDROID\":{\"ERROR_CODE:70050A\":\"ads.push_notification.android_authentication_failure\",\"ERROR_CODE:70050CF\":\"ads.push_notification.android_push_certificate_failed\",\"ERROR_CODE:70050PF\":\"ads.push_notification.android_server_communication_failure\"},\"IOS\":{\"ERROR_CODE:70050A\":\"ads.push_notification.ios_authentication_failure\",\"ERROR_CODE:70050CF\":\"ads.push_notification.ios_push_certificate_failed\",\"ERROR_CODE:70050PF\":\"ads.push_notification.ios_server_communication_failure\"}  }");
            String[] keys = providerKey.split("-(?=[^-]*$)");
            String platformName = keys[1];
            // An unknown error code gives null. An unknown platform, or a provider key without a
            // hyphen, throws, is logged, and the method returns the empty status string.
            return failureStatusMsg.getJSONObject(platformName).optString(errorCode,null);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, " ", e);
        }
        return status;
    }
    /**
     * Truncates the message to fit the 256-byte payload next to the title. The title is truncated
     * only when the message is shorter in bytes than the title, and then it is fitted next to the
     * already truncated message.
     */
    public static JSONObject getMessageBody(String title,String message,JSONObject customAttribs) throws Exception
    {
        int messageLen=message.getBytes().length;
        int titleLen=title.getBytes().length;
        JSONObject messageBody=new JSONObject();
        String truncatedMsg=truncateMsgAsCriteria(message,title,customAttribs);
        messageBody.put("MESSAGE",truncatedMsg);
        if(messageLen<titleLen)
        {
            // The title is passed as the first argument, so truncateMsgAsCriteria puts it in the
            // body slot and trims it against the truncated message.
            messageBody.put("TITLE",truncateMsgAsCriteria(title,truncatedMsg,customAttribs));
        }
        else
        {
            messageBody.put("TITLE",title);
        }
        messageBody.put("CUSTOM_ATTRIBUTES",customAttribs);
        return messageBody;
    }

    /**
     * Builds an {"aps":{"alert":{...}}} payload holding the body, the title and every custom
     * attribute as a string. The body text is then trimmed so the payload fits within 256 bytes.
     */
    public static String truncateMsgAsCriteria(String message,String title,JSONObject customAttribs) throws Exception
    {
        JSONObject payLoad=new JSONObject();
        JSONObject alert=new JSONObject();
        alert.put("body",message);
        alert.put("title",title);
        Iterator it = customAttribs.keys();
        while (it.hasNext())
        {
            String key = (String)it.next();
            alert.put(key, customAttribs.optString(key,null));
        }
        payLoad.put("aps",new JSONObject().put("alert",alert));
        String truncatedMsg=truncatePayloadMsg(payLoad);
        return truncatedMsg;
    }

    /**
     * The byte size is measured while the body is still in place, and the body is then set to
     * empty in the caller's payload object, which is changed by this call.
     */
    public static String truncatePayloadMsg(JSONObject payload) throws Exception
    {
            JSONObject aps=payload.getJSONObject("aps");
            int occupiedLen=payload.toString().getBytes().length;
            JSONObject alert=aps.getJSONObject("alert");
            String message=alert.optString("body",null);
            alert.remove("body");
            alert.put("body","");
            aps.put("alert",alert);
            payload.put("aps",aps);
            byte[] originalMsgArr=message.getBytes();
            int len=originalMsgArr.length;
            // The overflow is taken from the body alone. For example, a 300-byte payload with a
            // 100-byte body gives trimLen 44 and a 56-byte body.
            int trimLen=occupiedLen-256;  //Trimming the Payload Message Length maintaining within 256 Bytes.
            String truncatedMsg;
            if(trimLen>0)
            {
                len=len-trimLen;
                // When the overflow is larger than the body, the body keeps its first 20 bytes, or
                // all of it if it is shorter. For example, a 400-byte payload with a 100-byte body
                // gives len -44, so 20 bytes are kept.
                if(len<=0)
                {
                    len=Math.min(20,originalMsgArr.length); //Truncating to atleast 20 bytes length.
                }
                byte[] truncatedMsgArr=new byte[len];
                System.arraycopy(originalMsgArr,0,truncatedMsgArr,0,len);
                // The cut is made on bytes from getBytes() and decoded with the same default
                // charset.
                truncatedMsg=new String(truncatedMsgArr);
            }
            else
            {
                truncatedMsg=message;
            }
            return truncatedMsg;
    }
    public static String getNotificationStatusFailureMsg(String errorCode)
    {
        try
        {
            // Maps the same error-code keys as getAuthenticationFailureMsg to platform-independent
            // message keys, and an unknown code gives null.
            JSONObject notificationFailureMsg = new JSONObject("{\"ERROR_CODE:70050A\":\"ads.common.push_notification_failed\",\"ERROR_CODE:70050CF\":\"ads.push_notification.push_certificate_failed\",\"ERROR_CODE:70050PF\":\"ads.push_notification.push_communication_failed\"  }");
            return notificationFailureMsg.optString(errorCode,null);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    /**
     * Counts distinct ids through a HashSet; unlike the JSONArray overload, no database or JSON
     * values are involved.
     */
    public static int getUniqueLoginIdCount(ArrayList mobUserList)
    {
        HashSet<Long> uniqueUsersArray = new HashSet<Long>();
        uniqueUsersArray.addAll(mobUserList);
        return uniqueUsersArray.size();
    }

    /**
     * The argument is used as a device installation id. The first token found for it is returned,
     * or null when there is none.
     */
    public static String getDeviceTokenFromDeviceId(String deviceToken)
    {
        try {
            JSONArray deviceTokens=getDeviceTokensFromDeviceIds(new String[]{deviceToken});
            if(deviceTokens==null)
                return null;
            return (String) deviceTokens.get(0);
        }
        catch(Exception e) {
            logger.log(Level.INFO," ",e);
        }
        return null;
    }

    public static JSONArray getDeviceTokensFromDeviceIds(String[] deviceTokens)
    {
        try
        {
            // A null or empty array returns null before any query is made.
            if(deviceTokens==null || deviceTokens.length<=0)
                return null;
            Criteria deviceTokensMatch = new Criteria(Column.getColumn("ADSMobileRegistration", "DEVICE_INSTALLATION_ID"), deviceTokens, 8);
            DataObject appRegdataObject = CommonUtil.getPersistence().get("ADSMobileRegistration", deviceTokensMatch);
            if (appRegdataObject.isEmpty())
                return null;
            JSONArray deviceTokensList = new JSONArray();
            Iterator regDetIterator = appRegdataObject.getRows("ADSMobileRegistration");
            while (regDetIterator.hasNext()) {
                Row appRegistrationRow = (Row) regDetIterator.next();
                // Tokens are collected from every matching row, whatever its MAPP_STATUS.
                deviceTokensList.put(appRegistrationRow.get("MAPP_TOKEN").toString());
            }
            return deviceTokensList;
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"",e);
        }
        return null;
    }

    public static void removeRegisteredToken(String token)
    {
        try
        {
            // Unlike removeOldTokenEntry, there is no existence check first. The full table is
            // loaded, the rows holding the token are deleted in memory, and update() commits the
            // deletion.
            DataObject appRegdataObject=CommonUtil.getPersistence().get("ADSMobileRegistration",(Criteria) null);
            Criteria removeCriteria = new Criteria(new Column("ADSMobileRegistration", "MAPP_TOKEN"), token,0);
            appRegdataObject.deleteRows("ADSMobileRegistration",removeCriteria);
            CommonUtil.getPersistence().update(appRegdataObject);
            logger.log(Level.INFO," Entry Deleted for token="+token);
        }catch (Exception e)
        {
            logger.log(Level.INFO," ",e);
            logger.log(Level.INFO, "TABLE exception throws in Deleting row");
        }
    }
}
