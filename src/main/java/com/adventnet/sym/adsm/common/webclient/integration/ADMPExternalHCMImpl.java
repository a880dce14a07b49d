/*
 * Manages custom HCM applications stored in ADSMExternalApps. It adds and renames them, reads
 * their details and authentication settings, deletes them only when nothing uses them, and keeps
 * naming formats tied to an app instance. Most methods return a JSONObject with a status value and
 * report caught failures through it. A rename flows from addApplication into
 * checkAndUpdateHCMName, which rewrites the old name wherever other tables store it as text.
 * getApplicationDetails calls getAuthDetails, which calls getAuthFieldDetails, with secret masking
 * chosen per call. Naming-format rows are mirrored by ADSMExternalAppConfigAttrMapping rows whose
 * PARAM_ID is the format id and whose IS_MATCHING_ATTRIB is "NamingFormat"; update and delete keep
 * both tables in step.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.ADMPConstants;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.URI;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPExternalHCMImpl {

    /**
     * The logger takes its name from ADMPExternalHCMUtil, so records from this class appear under
     * that name; only addApplication and getApplicationDetails write to it.
     */
    private static Logger logg = Logger.getLogger(ADMPExternalHCMUtil.class.getName());

	/**
	 * Either edits an existing app or adds a new one, and returns status "success" or "error" with
	 * the resulting appid. The edit path needs a positive appid with a matching row. Any other
	 * appid, including an empty one (kept at -1) or one with no row, falls to the add path, which
	 * creates a new row with a generated id.
	 */
	public static JSONObject addApplication(JSONObject authJSON){
        
        String status = "error";
        // -1 stays in the response when the add path fails before the generated APP_ID is read
        // back.
        Long appid = -1L;
        JSONObject responseObj = new JSONObject();
        try
        {
            String appName = (String) authJSON.get("appName");
            String appDescription = (String) authJSON.get("appDescription");
            // org.json's get throws a JSONException when the appid key is absent; the outer catch
            // turns that into status "error".
            if(authJSON.get("appid").toString()!=null && !authJSON.get("appid").toString().isEmpty())
            {
            	// Text that is not an integer throws NumberFormatException, which is caught, and
            	// the response carries -1.
            	appid = (long)Integer.parseInt(authJSON.get("appid").toString());
            }
            Criteria c = new Criteria(Column.getColumn("ADSMExternalApps","APP_ID"), (Object) appid, QueryConstants.EQUAL);

            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalApps", c);
            // For example, appid 5 with no stored row takes the add branch and the response
            // returns the newly generated id, not 5.
            if(appid>0 && !dataObject.isEmpty())
            {
            	 // The duplicate-name check excludes the app's own id, so saving an edit with an
            	 // unchanged name is not rejected.
            	 Criteria nameCrit = new Criteria(Column.getColumn("ADSMExternalApps","APP_NAME"), (Object) appName, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSMExternalApps","APP_ID"), (Object) appid, QueryConstants.NOT_EQUAL));
            	 DataObject nameObj = CommonUtil.getPersistence().get("ADSMExternalApps", nameCrit);
            	 // The reference rename runs before this app's row is rewritten because
            	 // checkAndUpdateHCMName reads the old APP_NAME from that row to find matching
            	 // references. Because of the short-circuit, a duplicate name returns an error
            	 // without renaming anything.
            	 if((nameObj != null && !nameObj.isEmpty()) || !checkAndUpdateHCMName(appid,appName))
                 {
             		status = "error";
             		responseObj.put("status",status);
             		responseObj.put("appid",appid);
                    return responseObj;
                 }
                 Row newRow = dataObject.getFirstRow("ADSMExternalApps");
                 newRow.set("APP_NAME", (Object)appName);
                 newRow.set("DESCRIPTION", (Object)appDescription);
                 dataObject.updateRow(newRow);
                 CommonUtil.getPersistence().update(dataObject);

        		 // Schedule mappings store the app name in CONFIG_TYPE, so each mapping whose
        		 // DATASOURCE_ID is this app gets the new name; the hasNext guard skips the update
        		 // call when there are none.
        		 Criteria c1 = new Criteria(Column.getColumn("TPIntegrationScheduleMapping","DATASOURCE_ID"), (Object) appid, QueryConstants.EQUAL);
        		 DataObject dataObject1 = CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", c1);
        		 Iterator it1 = dataObject1.getRows("TPIntegrationScheduleMapping");
        		 if(it1.hasNext())
        		 {
        			 while(it1.hasNext()){
        				 Row r = (Row) it1.next();
        				 r.set("CONFIG_TYPE",(Object)appName);
        				 dataObject1.updateRow(r);
        			 }
        			 CommonUtil.getPersistence().update(dataObject1);
        		 }
            }
            else //add case
            {
                 // The add path rejects any existing app whose APP_NAME is exactly equal to the
                 // new name.
                 Criteria criteria = new Criteria(Column.getColumn("ADSMExternalApps","APP_NAME"), (Object) appName, QueryConstants.EQUAL);
                 DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalApps", criteria);
                 
                 if(dObj != null && !dObj.isEmpty())
                 {
                 	status = "error";
                 	responseObj.put("status",status);
                    responseObj.put("appid",appid);
                    return responseObj;
                 }

                 DataObject dataObject2 = CommonUtil.getPersistence().constructDataObject();
                 Row newRow1 = new Row("ADSMExternalApps");
                 newRow1.set("APP_NAME", (Object)appName);
                 newRow1.set("DESCRIPTION", (Object)appDescription);
                 newRow1.set("APP_TYPE", (Object)'2');
                 // New apps start enabled.
                 newRow1.set("IS_ENABLED", (Object)true);
                 dataObject2.addRow(newRow1);
                 CommonUtil.getPersistence().add(dataObject2);

                 // Reads the generated APP_ID back into newRow1; the instance row below needs that
                 // id, so this must run after add and before the get.
                 DataAccess.fillGeneratedValues(dataObject2);
                 appid = (Long) newRow1.get("APP_ID");

                 DataObject dataObject1 = CommonUtil.getPersistence().constructDataObject();
                 // Creates the instance row that links the new APP_ID to a generated
                 // APP_INSTANCE_ID; auth details and naming formats elsewhere in this class are
                 // keyed by instance id.
                 Row newRow2 = new Row("adsmexternalappdetails");
                 newRow2.set("APP_ID", (Object)appid);
                 dataObject1.addRow(newRow2);
                 CommonUtil.getPersistence().add(dataObject1);

                 DataAccess.fillGeneratedValues(dataObject1);
                 Long appInstanceIdValue = (Long) newRow2.get("APP_INSTANCE_ID");
            }
            // Only reached when nothing threw; both early returns above skip it and report
            // "error".
            status = "success";
        }
        catch(Exception e)
        {
        	// Logs at INFO and prints the trace; the response still carries status "error" and
        	// whatever appid was set by then.
        	logg.log(Level.INFO, "Error in saving custom app details. Exception:"+e.getMessage());
            e.printStackTrace();
        }
        responseObj.put("status",status);
        responseObj.put("appid",appid);
        return responseObj;
	}


	/**
	 * Builds the app's editable details from its ADSMExternalApps row plus auth and header data
	 * for its instance. Keys are put one at a time, so an exception part-way leaves a partly
	 * filled object, which is still returned.
	 */
	public static JSONObject getApplicationDetails(Long appid){
        
        JSONObject values = new JSONObject();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ADSMExternalApps","APP_ID"), (Object) appid, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalApps", criteria);
            Row firstRow = dataObject.getFirstRow("ADSMExternalApps");
            String appName = (String) firstRow.get("APP_NAME");
            String content = (String) firstRow.get("HELP_DIV_CONTENT");
            String appDescription = (String) firstRow.get("DESCRIPTION");
            values.put("appName",appName);
            values.put("appDescription",appDescription);
            values.put("helpContent",content);
            values.put("appid",appid);
            values.put("IS_ENABLED",(Boolean)firstRow.get("IS_ENABLED"));
            values.put("logoPath","");
            Long appInstanceId = ADMPExternalHCMUtil.getAppInstanceIdForAppId(appid);
            // For a saved instance, secrets are fetched with masking on, so the plain secret
            // fields come back empty beside the "********" placeholders. For an unsaved instance,
            // the stored values are returned.
            if(ADMPExternalHCMUtil.checkSaved(appInstanceId)){
            	values.put("authDetails",getAuthDetails(appInstanceId, true));
            	values.put("headerData",ADMPExternalHCMUtil.getHeaderData(appInstanceId, true));
            }
            else
            {
            	values.put("authDetails",getAuthDetails(appInstanceId, false));
            	values.put("headerData",ADMPExternalHCMUtil.getHeaderData(appInstanceId, false));
            }
        }
        catch(Exception e)
        {
        	logg.log(Level.INFO, "Error in getting custom app details. Exception:"+e.getMessage());
            e.printStackTrace();
        }
        return values;
	}

	/**
	 * Deletes the app only when no automation schedule maps to it and none of its outbound
	 * webhooks has response parameters configured. Otherwise it reports why and, for automations,
	 * which ones. The message variable holds a resource key that is resolved through rb only at
	 * the end.
	 */
	public static JSONObject deleteApplication(Long appid, AdventNetResourceBundle rb)
	{
		 JSONObject response = new JSONObject();
		 JSONArray automationsUsedInArray = new JSONArray();
		 
		 String status = "error";
		 String message = "admp.admin.integrations.customHR.app_deleted_unsuccessful";
		 try
		 {
			 DataObject dObj;
			 // 0 means the app may be deleted; 1 means something blocks it.
			 int flag = 0;

			 //Check if used in Automations
			 Criteria cri = new Criteria(Column.getColumn("TPIntegrationScheduleMapping","DATASOURCE_ID"), (Object) appid, QueryConstants.EQUAL);	
			 dObj = CommonUtil.getPersistence().get("TPIntegrationScheduleMapping",cri);
			 Iterator it1 = dObj.getRows("TPIntegrationScheduleMapping");

			 if(it1.hasNext())
			 {
				 while(it1.hasNext())
				 {
					 Row r = (Row) it1.next();
					 // Automation names are collected without case-sensitive duplicates. For
					 // example, schedules named "Daily Sync" and "daily sync" produce a single
					 // entry.
					 String autmName = ScheduledMgmtUtil.getAutomationName((Long) r.get("SCHEDULE_ID"));
					 Boolean exists = false;

					 for(int i=0;i<automationsUsedInArray.length();i++)
					 {
						 String automation = (String)(automationsUsedInArray.get(i));
						 if(autmName.equalsIgnoreCase(automation))
						 {
							 exists = true;
							 break;
						 }
					 }

					 if(!exists)
					 {
						 automationsUsedInArray.put(autmName);
					 }
					 // One mapping is enough to block deletion; status stays "error" with the
					 // default message, and the collected names go back in automationsUsedInArray.
					 flag = 1;
				 }
			 }

			 // The webhook check runs only when no automation uses the app.
			 if(flag!=1)
			 {
			 //Check if used in Outbound Webhook
			 cri = new Criteria(Column.getColumn("ADSMWebHooks","APP_ID"), (Object) appid, QueryConstants.EQUAL);
             cri = cri.and(new Criteria(Column.getColumn("ADSMWebHooks","WEBHOOK_TYPE"), (Object) ADMPConstants.WEBHOOK_TYPE_OUTBOUND, QueryConstants.EQUAL));
             
             dObj = CommonUtil.getPersistence().get("ADSMWebHooks",cri);

             if(!dObj.isEmpty())
             {
        		 Iterator rows = dObj.getRows("ADSMWebHooks");

        		 while(rows.hasNext())
        		 {
        			 Row row = (Row)rows.next();
        			 Long webhookId = (Long) row.get("WEBHOOK_ID");
		        	 DataObject dObj1 = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), (Object) webhookId, QueryConstants.EQUAL));
	                 // A webhook with no response parameters does not block deletion. The first
	                 // one that has them sets "webhook_error" and stops the scan.
	                 if(!dObj1.isEmpty())
	                 {
	                	 flag = 1;
	                	 message = "admp.admin.integrations.customHR.app_deleted_unsuccessful_webhookconfigured";
	                	 status = "webhook_error";
	                	 break;
	                 }
        		 }
             }
			 }

             //delete App
			 if(flag==0)
			 {
				 Criteria crit = new Criteria(Column.getColumn("adsmexternalapps","APP_ID"), (Object) appid, QueryConstants.EQUAL);
				 // Only the app's own row is deleted here, keyed by APP_ID.
				 DataAccess.delete("adsmexternalapps", crit);

				 status = "success";
				 message = "admp.admin.integrations.customHR.app_deleted_successful";
			 }
		 }
		 catch(Exception e)
		 {	
	         e.printStackTrace();
	         // The puts after the catch replace these values, so the caller receives the status
	         // reached so far, normally "error", never "failure".
	         response.put("status", "failure");
	         response.put("message", rb.getString("admp.admin.integrations.customHR.app_deleted_unsuccessful"));
		 }
        
         response.put("status", status);	   	
         response.put("message", rb.getString(message));
         response.put("automationsUsedInArray", automationsUsedInArray);	   	

        return response;
	}
	

	/**
	 * Reads the instance's auth type from the first ADSMExternalAppAuthDetails row and attaches
	 * its fields from getAuthFieldDetails, which queries the same table again. With no row, it
	 * reports "noAuth" and an empty field object.
	 */
	public static JSONObject getAuthDetails(Long appInstanceId, boolean getMaskedValue)
	{
		JSONObject obj = new JSONObject();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSMExternalAppAuthDetails","APP_INSTANCE_ID"), (Object) appInstanceId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppAuthDetails", criteria);
            if(dataObject !=null && !dataObject.isEmpty()){
            	Row firstRow = dataObject.getFirstRow("ADSMExternalAppAuthDetails");
            	String authType = (String)firstRow.get("AUTH_TYPE");
            	obj.put("authType",authType);
            	obj.put("authFields",getAuthFieldDetails(authType,appInstanceId,getMaskedValue));
            }
            else
            {
            	obj.put("authType","noAuth");
            	obj.put("authFields",new JSONObject());
            }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return obj;
	}
	
	/**
	 * Builds the parts of the OAuth callback address: protocol with "://", host with port, and the
	 * fixed path /OAuthCode.do.
	 */
	public static JSONObject getCallbackUrlObject(HttpServletRequest request)
	{
		JSONObject obj = new JSONObject();
		try {
			
			if (ClusterUtil.isRequestFromLoadBalancer(request)) {
				
				URI uri = new URI(ClusterUtil.getLoadBalancerUrl());
                obj.put("protocol", uri.getScheme() + "://");
                obj.put("hostName", uri.getPort() == -1 ? uri.getHost() : uri.getHost()+":"+String.valueOf(uri.getPort()));

            } 
			else
			{
				JSONObject serverDetails = CommonUtil.getServerDetails();
	            // Only an exact "HTTP" value selects http; any other value, including a missing
	            // one, gives https.
	            String protocol = (serverDetails.optString("PROTOCOL").equals("HTTP")) ? "http" : "https";
	            String port = serverDetails.optString("PORT", null);
	            String hostName = serverDetails.optString("HOST_NAME", null);
	            obj.put("protocol", protocol+"://");
	            // The port is always appended here; a missing HOST_NAME or PORT appears as the
	            // text null.
	            obj.put("hostName", hostName+":"+port);
			}
			obj.put("redirectLink", "/OAuthCode.do");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Returns the stored auth fields for one instance, shaped by authType, which is matched
	 * ignoring case. The masked placeholders are always "********". When getMaskedValue is true,
	 * the real secret field is blanked instead of returned. A null authType throws inside the try
	 * and yields an empty object.
	 */
	public static JSONObject getAuthFieldDetails(String authType,Long appInstanceId, boolean getMaskedValue)
	{
		JSONObject obj = new JSONObject();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSMExternalAppAuthDetails","APP_INSTANCE_ID"), (Object) appInstanceId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppAuthDetails", criteria);
            // With no stored row, the result is empty and has no addTo key.
            if(dataObject == null || dataObject.isEmpty()){
            	return obj;
            }
            Row firstRow = dataObject.getFirstRow("ADSMExternalAppAuthDetails");
			if(authType.equalsIgnoreCase("apiKey"))
            {
				obj.put("key",(String)firstRow.get("AUTH_KEY"));
				obj.put("maskedAuthValue", "********");
				obj.put("value",(String)firstRow.get("AUTH_VALUE"));
				if(getMaskedValue){
					obj.put("value","");
				}
            }
            else if(authType.equalsIgnoreCase("bearer"))
            {
            	obj.put("maskedToken", "********");
            	obj.put("token",(String)firstRow.get("AUTH_TOKEN"));
            	if(getMaskedValue){
            		obj.put("token","");
            	}
            }
            else if(authType.equalsIgnoreCase("basicAuth"))
            {
            	obj.put("uname",(String)firstRow.get("USERNAME"));
            	obj.put("maskedPwd", "********");
            	obj.put("pwd",(String)firstRow.get("PASSWORD"));
            	if(getMaskedValue){
            		obj.put("pwd","");
            	}
            }
            else if(authType.equalsIgnoreCase("oauth"))
            {
            	obj.put("headerPrefix", (String)firstRow.get("HEADER_PREFIX"));
            	obj.put("grantType", (String)firstRow.get("GRANT_TYPE"));
            	obj.put("callBackURL", (String)firstRow.get("CALLBACK_URL"));
            	obj.put("authURL", (String)firstRow.get("AUTH_URL"));
            	obj.put("accessTokenURL", (String)firstRow.get("ACCESS_TOKEN_URL"));
            	obj.put("clientId", (String)firstRow.get("CLIENT_ID"));
            	obj.put("clientSecret", (String)firstRow.get("CLIENT_SECRET"));
            	obj.put("maskedClientSecret", "********");
            	obj.put("scope", (String)firstRow.get("SCOPE"));
            	// CLIENT_AUTHENTICATION_COLUMN is read as a Long, unlike the text columns around
            	// it.
            	obj.put("clientAuthentication", (Long)firstRow.get("CLIENT_AUTHENTICATION_COLUMN"));
            	if(getMaskedValue){
            		obj.put("clientSecret","");
            	}
            }
            else if(authType.equalsIgnoreCase("jwtAuth"))
            {
            	String authString = (String)firstRow.get("AUTH_OBJECT");
            	// JWT settings are stored as JSON text in AUTH_OBJECT. A missing key makes
            	// getString or getBoolean throw, and the caught exception returns the fields put
            	// so far.
            	JSONObject authObject = new JSONObject(authString);
            	obj.put("PAYLOAD",authObject.getString("PAYLOAD"));
            	obj.put("ALGORITHM",authObject.getString("ALGORITHM"));
            	// SECRET_KEY and PRIVATE_KEY are always the placeholder here, whatever
            	// getMaskedValue is.
            	obj.put("SECRET_KEY","********");
            	obj.put("JOSE_HEADERS",authObject.getString("JOSE_HEADERS"));
            	obj.put("IS_PRIVATE_KEY", authObject.getBoolean("IS_PRIVATE_KEY"));
            	obj.put("PREFIX", authObject.getString("PREFIX"));
            	obj.put("KEY_TYPE", authObject.getString("KEY_TYPE"));
            	obj.put("PRIVATE_KEY","********");
            	obj.put("IS_ENCODED", authObject.getBoolean("IS_ENCODED"));
            	if(getMaskedValue) {
            		obj.put("SECRET_KEY","");
            	}
            }
            else if(authType.equalsIgnoreCase("awsAuth")) 
            {
            	String authString = (String)firstRow.get("AUTH_OBJECT");
            	// AWS settings are also stored as JSON text in AUTH_OBJECT; only secretKey is
            	// blanked when masking, and accessKey is always returned.
            	JSONObject authObject = new JSONObject(authString);
            	obj.put("region", authObject.getString("region"));
            	obj.put("serviceName", authObject.getString("serviceName"));
            	obj.put("secretKey", authObject.getString("secretKey"));
            	obj.put("accessKey", authObject.getString("accessKey"));
            	if(getMaskedValue){
            		obj.put("secretKey","");
            	}
            }
			
			// addTo is added for every type except "noAuth", including types none of the branches
			// above recognise.
			if(!authType.equalsIgnoreCase("noAuth"))
			{
				obj.put("addTo",(String)firstRow.get("ADD_AUTH_TO"));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Replaces the app's current stored name with appName wherever other tables hold it as text:
	 * automation inputs whose variable is dataSourceType, multi-value inputs keyed by
	 * dataSourceType, preview report CONFIG_TYPE, and schedule mappings for this app. It must run
	 * before ADSMExternalApps itself is renamed, because the old name is read from there.
	 */
	public static boolean checkAndUpdateHCMName(Long appId, String appName)
	{
		String oldAppName = "";
		try
		{
			 Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalApps","APP_ID"), (Object) appId, QueryConstants.EQUAL);	
			 DataObject dObj1 = CommonUtil.getPersistence().get("ADSMExternalApps",cri1);
       		 if(!dObj1.isEmpty()){
       			 Row r=dObj1.getFirstRow("ADSMExternalApps");	
       			 oldAppName=(String)r.get("APP_NAME");
       		 }
			 Criteria cri2 = new Criteria(Column.getColumn("AutoReqActionInputDetails","VARIABLE_NAME"), (Object) "dataSourceType", QueryConstants.EQUAL);	
			 cri2=cri2.and(new Criteria(Column.getColumn("AutoReqActionInputDetails","VALUE"), (Object) oldAppName, QueryConstants.EQUAL));
			 DataObject dObj2 = CommonUtil.getPersistence().get("AutoReqActionInputDetails",cri2);
			 Iterator iter1 = dObj2.getRows("AutoReqActionInputDetails");

			 if(iter1.hasNext()){
       			 while(iter1.hasNext()){
           				 Row r = (Row) iter1.next();
           				 r.set("VALUE", (Object)appName);
           				 dObj2.updateRow(r);
           		 }
       			 // Each table is written with its own update call, so a later failure does not
       			 // undo the tables already written.
       			 CommonUtil.getPersistence().update(dObj2);
			 }

			Criteria cri3 = new Criteria(Column.getColumn("AutoReqActionMultiInputDetails","SERVER_VALUE"), (Object) "dataSourceType", QueryConstants.EQUAL);	
			cri3=cri3.and(new Criteria(Column.getColumn("AutoReqActionMultiInputDetails","CLIENT_VALUE"), (Object) oldAppName, QueryConstants.EQUAL));
			DataObject dObj3 = CommonUtil.getPersistence().get("AutoReqActionMultiInputDetails",cri3);
			Iterator iter2 = dObj3.getRows("AutoReqActionMultiInputDetails");
			
			if(iter2.hasNext()){
       			 while(iter2.hasNext()){
           				 Row r = (Row) iter2.next();
           				r.set("CLIENT_VALUE",(Object)appName);
           				dObj3.updateRow(r);
           		 }
       			CommonUtil.getPersistence().update(dObj3);
			 }

			Criteria cri4 = new Criteria(Column.getColumn("ADSMIntegrationPreviewReportDetails","CONFIG_TYPE"), (Object) oldAppName, QueryConstants.EQUAL);	
			DataObject dObj4 = CommonUtil.getPersistence().get("ADSMIntegrationPreviewReportDetails",cri4);
			Iterator itr3 = dObj4.getRows("ADSMIntegrationPreviewReportDetails");
			
			if(itr3.hasNext()){
       			 while(itr3.hasNext()){
           				 Row r = (Row) itr3.next();
           				r.set("CONFIG_TYPE",(Object)appName);
           				dObj4.updateRow(r);
           		 }
       			CommonUtil.getPersistence().update(dObj4);
			 }
			
			
    		 Criteria c1 = new Criteria(Column.getColumn("TPIntegrationScheduleMapping","DATASOURCE_ID"), (Object) appId, QueryConstants.EQUAL);
    		 DataObject dataObject1 = CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", c1);
    		 Iterator it1 = dataObject1.getRows("TPIntegrationScheduleMapping");
    		 if(it1.hasNext())
    		 {
    			 while(it1.hasNext()){
    				 Row r = (Row) it1.next();
    				 r.set("CONFIG_TYPE",(Object)appName);
    				 dataObject1.updateRow(r);
    			 }
    			 CommonUtil.getPersistence().update(dataObject1);
    		 }
			return true;	
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// false makes addApplication reject the edit with status "error", although any earlier
			// updates have already been written.
			return false;	
		}
	}
	
	/**
	 * Stores a logo path on the app's row; the appId text is parsed with Long.parseLong, and
	 * non-numeric text is caught and printed.
	 */
	public static void updateLogoImage(String logoPath,String appId)
	{
		try
		{
			Long appid=Long.parseLong(appId);
			Criteria c = new Criteria(Column.getColumn("ADSMExternalApps","APP_ID"), (Object) appid, QueryConstants.EQUAL);

            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalApps", c);
            if(dataObject!=null){
     			 Row r = dataObject.getFirstRow("ADSMExternalApps");
     			 r.set("LOGO_PATH", logoPath);
     			 dataObject.updateRow(r);
            }
            CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts a new naming format for the app's instance and returns its generated
	 * NAMING_FORMAT_ID as namingFormatId. The format fields are cast to String, so a non-string
	 * value throws inside the try and yields the failure message.
	 */
	public static JSONObject saveHCMNamingFormat(JSONObject requestObj,AdventNetResourceBundle rb)
	{
		String status ="error";
        String message = "";
        Long appid = -1L;
        Long appInstanceId = -1L;
        Long customAttrId = -1L;
        JSONObject responseObj = new JSONObject();
        
        try {
        	String formatName = (String) requestObj.get("formatName");
        	String customWebHookID=(String) requestObj.get("customWebHookID");
            String formatValue = (String) requestObj.get("formatValue");
            String formatColValue = (String) requestObj.get("formatColumnValue");
            
            if(requestObj.get("appid").toString()!=null && !requestObj.get("appid").toString().isEmpty())
            {
            	appid = Long.parseLong(requestObj.getString("appid"));
            	// With an empty appid, APP_INSTANCE_ID stays -1 and the format row is stored with
            	// that value.
            	appInstanceId =  ADMPExternalHCMUtil.getAppInstanceIdForAppId(appid);
            }
            DataObject dataObject2 = CommonUtil.getPersistence().constructDataObject();
            Row newRow1 = new Row("ADSMExternalAppNamingFormat");
            newRow1.set("FORMAT_NAME", (Object)formatName);
            newRow1.set("FORMAT_VALUE",(Object) formatValue);
            newRow1.set("FORMAT_COLUMN_VALUE",(Object) formatColValue);
            newRow1.set("APP_INSTANCE_ID",(Object) appInstanceId);
            newRow1.set("WEBHOOK_IDS",(Object) customWebHookID);
            dataObject2.addRow(newRow1);
            CommonUtil.getPersistence().add(dataObject2);
            
            DataAccess.fillGeneratedValues(dataObject2);
            // Read only after fillGeneratedValues; on any failure the response keeps -1.
            customAttrId = (Long) newRow1.get("NAMING_FORMAT_ID");
            status = "success";
            message = rb.getString("admp.admin.integ.hcm_namingFormat.text_save_message_success");
		} catch (Exception e) {
			e.printStackTrace();
        	status ="error";
        	message=rb.getString("admp.admin.integ.hcm_namingFormat.text_save_message_failure");
		}
        responseObj.put("status", status);
        responseObj.put("message", message);
        responseObj.put("appid", appid);
        responseObj.put("namingFormatId", customAttrId);
        return responseObj;
	}
	/**
	 * Edits a naming format unless ADMPExternalHCMUtil.isCustomAttributesInAdvFilter reports it in
	 * use for the old format name, then renames PARAM_DB_COLUMN_NAME in its mirrored mapping rows.
	 * The getLong after the catch runs outside the try, so a missing or non-numeric namingFormatId
	 * propagates to the caller.
	 */
	public static JSONObject updateHCMNamingFormat(JSONObject requestObj,AdventNetResourceBundle rb) throws DataAccessException
	{
		JSONObject responseObj = new JSONObject();
		String status ="error";
        String message = "";
        try {
        	Criteria c = new Criteria(Column.getColumn("ADSMExternalAppNamingFormat","NAMING_FORMAT_ID"), (Object) requestObj.getLong("namingFormatId"), QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppNamingFormat", c);
            String formatName = (String) requestObj.get("formatName");
        	String formatValue = (String) requestObj.get("formatValue");
            String formatColValue = (String) requestObj.get("formatColumnValue");
                        
            if(dataObject!=null){
	   			 Row newRow1 = dataObject.getRow("ADSMExternalAppNamingFormat");
	   			 String webhookIds = (String) newRow1.get("WEBHOOK_IDS");
	   			 // The old name must be read before the row is overwritten, because the in-use
	   			 // check below is made against it.
	   			 String oldNamingFormat = (String) newRow1.get("FORMAT_NAME");
	   			//Block to stop edit if advance filter is configured
	   			if(ADMPExternalHCMUtil.isCustomAttributesInAdvFilter(requestObj.getLong("namingFormatId"),oldNamingFormat))
	   			{
	   				// The blocked edit returns before any column changes, so neither the format
	   				// row nor the mapping rows are touched.
	   				status="error";
	   				message=rb.getString("admp.admin.integ.hcm_namingFormat.text_update_message_failure");
	   				responseObj.put("status", status);  	   	
		       		responseObj.put("message", message);
		       		responseObj.put("namingFormatId",requestObj.getLong("namingFormatId") );
		            return responseObj;
	   			}
	   			 newRow1.set("FORMAT_NAME",(Object) formatName);
	   			 newRow1.set("FORMAT_VALUE",(Object) formatValue);
	   			 newRow1.set("FORMAT_COLUMN_VALUE",(Object) formatColValue);
	   			 dataObject.updateRow(newRow1);
	   			 CommonUtil.getPersistence().update(dataObject);
	   		}
            
            // Mapping rows carry the format's name in PARAM_DB_COLUMN_NAME, so they are renamed to
            // match the new FORMAT_NAME.
            Criteria crit2 = new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping","PARAM_ID"), (Object) requestObj.getLong("namingFormatId"), QueryConstants.EQUAL);
			Criteria crit3=crit2.and(new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping","IS_MATCHING_ATTRIB"), (Object) "NamingFormat", QueryConstants.EQUAL));
            DataObject dataObject1 = CommonUtil.getPersistence().get("ADSMExternalAppConfigAttrMapping", crit3);
            Iterator rows = dataObject1.getRows("ADSMExternalAppConfigAttrMapping");
    		 while(rows.hasNext())
    		 {
    			 Row r = (Row) rows.next();
				 r.set("PARAM_DB_COLUMN_NAME",(Object) formatName);
				 dataObject1.updateRow(r);
				 CommonUtil.getPersistence().update(dataObject1);
    		 }
            status = "success";
            message = rb.getString("admp.admin.integ.hcm_namingFormat.text_update_message_success");
		} catch (Exception e) {
			e.printStackTrace();
        	status ="error";
        	message=rb.getString("admp.admin.integ.hcm_namingFormat.text_save_message_failure");
		}
        responseObj.put("status", status);  	   	
   		responseObj.put("message", message);
   		responseObj.put("namingFormatId",requestObj.getLong("namingFormatId") ); 
        return responseObj;
	}
	/**
	 * Deletes a naming format unless an automation uses it, in which case the message lists those
	 * automations. Only DataAccessException is caught, so other exceptions propagate to the
	 * caller.
	 */
	public static JSONObject deleteHCMNamingFormat(JSONObject requestObj,AdventNetResourceBundle rb)
	{
		JSONObject responseObj = new JSONObject();
		String status ="error";
		String statusMsg = "";
		try {
			// namingFormatId must hold an Integer; a value of any other type throws
			// ClassCastException, which the catch here does not handle.
			Long paramId = ((Integer) requestObj.get("namingFormatId")).longValue();
			boolean deleteFlag = true; //to toggle the delete flag to stop deletion of an already used attribute
			SelectQuery sq = new SelectQueryImpl(new Table("ADSMExternalAppConfigAttrMapping"));
			sq.addSelectColumn(new Column(null,"*"));

			Criteria crit = new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping", "PARAM_ID"), (Object) paramId, QueryConstants.EQUAL);
			Criteria crit1 = crit.and(new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping","IS_MATCHING_ATTRIB"), (Object) "NamingFormat", QueryConstants.EQUAL));

			// Both joins are inner joins, so a mapping counts as used only when it reaches a
			// schedule mapping that has an ADSMAutomation row.
			Join join = new Join(new Table("ADSMExternalAppConfigAttrMapping"), new Table("TPIntegrationScheduleMapping"), new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, Join.INNER_JOIN);
			Join join1 = new Join(new Table("TPIntegrationScheduleMapping"), new Table("ADSMAutomation"), new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.INNER_JOIN);
			sq.addJoin(join);
			sq.addJoin(join1);
			sq.setCriteria(crit1);

			JSONArray configUsedInArray = new JSONArray();

			DataObject dataObject1 = CommonUtil.getPersistence().get(sq);	
			if(dataObject1 == null)
			{
				deleteFlag = true;
			}
			else
			{
				Iterator it1 = dataObject1.getRows("ADSMAutomation");
				while(it1.hasNext())
				{
					Row usedRow = (Row)it1.next();
					// Names are HTML-escaped before they are added to the list that the message is
					// built from.
					configUsedInArray.put(EscapeUtil.htmlEscape((String) usedRow.get("AUTOMATION_NAME")));
				}

				if(configUsedInArray.length() > 0)
				{
					responseObj.put("status", "error");						
			           
					JSONArray usedElems  = configUsedInArray;
					// For automations X and Y, the message is the bundle text followed by "X, Y".
					statusMsg = rb.getString("admp.admin.integration.naming.format.cant_delete_message") + usedElems.getString(0);
					for(int i=1; i<usedElems.length(); i++)
					{
						statusMsg = statusMsg + ", " + usedElems.getString(i);
					}
					responseObj.put("message", statusMsg);
					// A blocked delete returns status "error" and the message only, without a
					// namingFormatId.
					deleteFlag = false;
				}
			}
			if(deleteFlag == true)
			{
				Criteria crit4 = new Criteria(Column.getColumn("ADSMExternalAppNamingFormat","NAMING_FORMAT_ID"), (Object) requestObj.getLong("namingFormatId"), QueryConstants.EQUAL);
				// The format row and its mirrored mapping rows are deleted by the same id, so
				// neither is left behind on success.
				DataAccess.delete("ADSMExternalAppNamingFormat", crit4);
	            
	            Criteria crit2 = new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping","PARAM_ID"), (Object) paramId, QueryConstants.EQUAL);
				Criteria crit3=crit2.and(new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping","IS_MATCHING_ATTRIB"), (Object) "NamingFormat", QueryConstants.EQUAL));
				DataAccess.delete("ADSMExternalAppConfigAttrMapping", crit3);
	            status = "success";
        		responseObj.put("status", status);
        		statusMsg = rb.getString("admp.admin.integ.hcm_namingFormat.text_delete_message_success");
        		responseObj.put("message", statusMsg);  	   	
        		responseObj.put("namingFormatId",requestObj.getLong("namingFormatId") ); 
			}
                
     		} catch (DataAccessException e) {
			// When a DataAccessException is caught, the response may have no status key at all.
			e.printStackTrace();
		}
		return responseObj;
	}
}
