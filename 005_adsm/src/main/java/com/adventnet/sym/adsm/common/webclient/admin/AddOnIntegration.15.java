package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil;
import com.adventnet.sym.adsm.common.webclient.integration.CSVDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.integration.PreviewInputDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnIntegration extends DispatchAction
{
    private static Logger logg = Logger.getLogger(AddOnIntegration.class.getName());
	
	/**
	 * Builds a summary of the automations whose schedules map to the given config id and type.
	 * Schedules with no automation name are skipped. The joined names are cut to 30 characters
	 * plus "..." and isMoreExists set true; for example, three 12-character names make 40
	 * characters, so only the first 30 are kept. When no name is found, the localized "no
	 * associated automations" text is used instead. On any exception the partly filled object is
	 * returned as it stands.
	 */
	public static JSONObject getAutomationName(Integer configId, String configType,AdventNetResourceBundle rb)
    {
        JSONObject automationObj = new JSONObject();
        try
        {
			String valueStr = "";
			JSONArray values = new JSONArray();
			Criteria crit = new Criteria(Column.getColumn("TpIntegrationScheduleMapping", "CONFIG_ID"),configId,0);
			crit = crit.and(new Criteria(Column.getColumn("TpIntegrationScheduleMapping", "CONFIG_TYPE"),configType, 0));
			DataObject dob = CommonUtil.getPersistence().get("TpIntegrationScheduleMapping", crit);
			if (!dob.isEmpty()) {
				Iterator it = dob.getRows("TpIntegrationScheduleMapping");					
				while (it.hasNext()) {
					Row row = (Row) it.next();
					String automationName = ScheduledMgmtUtil.getAutomationName((Long) row.get("SCHEDULE_ID"));
					JSONObject obj = new JSONObject();
					obj.put("automationName", automationName);
					if (automationName != null) {
						if (valueStr.isEmpty()) {
							valueStr = automationName;
						} else {
							valueStr = valueStr + ", " + automationName;
						}
						values.put(obj);
					}
				}
			}
			if (valueStr.length() > 30) {
				valueStr = valueStr.substring(0, 30) + "...";				
				automationObj.put("isMoreExists", true);
			} else {				
				if (valueStr.isEmpty()) {
					valueStr = rb.getString("admp.admin.ms_sql_server.no_associated_automations");
				}				
				automationObj.put("isMoreExists", false);
			}
			automationObj.put("valueStr", valueStr);
			automationObj.put("values", values);					
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return automationObj;
    }
	
	/**
	 * Saves a custom endpoint, or updates it when webhookId is zero or more. A negative id, such
	 * as -1, creates a new endpoint, and the new id is taken from the util's reply.
	 */
	public void saveCustomEndpointConfig(HttpServletRequest request, HttpServletResponse response) throws Exception
    {	
		JSONObject responseObj = new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L)))
		{
			responseObj.put("isAuthorized", false);		
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		
		Long webhookID = Long.parseLong(String.valueOf(requestObj.get("webhookId")));
		JSONObject responsemsg = new JSONObject();

		if(webhookID > -1L)
		{
			logg.log(Level.INFO,"Updating Endpoint: "+webhookID);
			responsemsg = ADMPExternalHCMUtil.updateEndpointConfs(requestObj,rb);
			responseObj.put("webhookId",webhookID);
		}
		else
		{
			logg.log(Level.INFO,"Saving Endpoint: "+webhookID);
			responsemsg = ADMPExternalHCMUtil.saveCustomEndpointConfig(requestObj,false,rb);
			responseObj.put("webhookId",responsemsg.get("webhookId"));
		}
		responseObj.put("statusMessage",responsemsg.get("message"));
		responseObj.put("status",responsemsg.get("status"));

		ClientUtil.writeJSONResponse(response,responseObj);
		
	}
	
	/**
	 * Copies the endpoint given by webhookId under newCopyName. It uses the save path with the
	 * copy flag set, so only these two keys are passed on.
	 */
	public void copyCustomEndpointConfig(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject responseObj = new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L)))
		{
			responseObj.put("isAuthorized", false);		
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		
		Long webhookID = Long.parseLong(String.valueOf(requestObj.get("webhookId")));
		String newCopyName = (String)requestObj.get("newCopyName");

		JSONObject copyJSON = new JSONObject().put("webhookId", webhookID).put("newCopyName",newCopyName);

		logg.log(Level.INFO,"Copying Endpoint: "+webhookID);
		JSONObject responsemsg = ADMPExternalHCMUtil.saveCustomEndpointConfig(copyJSON,true,rb);

		responseObj.put("statusMessage",responsemsg.get("message"));
		responseObj.put("status",responsemsg.get("status"));
		ClientUtil.writeJSONResponse(response,responseObj);
		
	}
	
	public void getCustomEndpointResponseFields(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		// Either of the two permissions is enough for reading response fields, while create, copy
		// and delete ask for 5361 alone.
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L)) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.WEBHOOK_ACTION_ID))
		{
			responseObj.put("isAuthorized", false);		
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		Long webhookID = Long.parseLong(request.getParameter("webhookId"));
		logg.log(Level.INFO,"Get custom endpoint's response fields for: "+webhookID);
		responseObj = ADMPExternalHCMUtil.getCustomEndpointResponseFields(webhookID);	
		ClientUtil.writeJSONResponse(response,responseObj);	
	}

	public void saveCustomEndpointResponseFields(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L)) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.WEBHOOK_ACTION_ID))
		{
			responseObj.put("isAuthorized", false);		
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		Long webhookID = Long.parseLong(String.valueOf(requestObj.get("webhookId")));
		String webhookParamVsDataTypeStr = requestObj.optString("webhookParamVsDataType");
		logg.log(Level.INFO,"Save custom endpoint's response field's datatype values: "+webhookID);
		JSONObject responsemsg = ADMPExternalHCMUtil.saveCustomEndpointResponseFields(webhookID,webhookParamVsDataTypeStr,rb);
		responseObj.put("statusMessage",responsemsg.get("message"));
		responseObj.put("status",responsemsg.get("status"));
		ClientUtil.writeJSONResponse(response,responseObj);
	}
	
	/**
	 * On failure the names of the configs that use the endpoint are joined into the message. The
	 * message is HTML-encoded because those names come from stored data.
	 */
	public void deleteCustomEndpointConfig(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		JSONObject responseObj = new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L)))
		{
			responseObj.put("isAuthorized", false);		
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		
        String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		JSONObject status = ADMPExternalHCMUtil.deleteCustomEndpointConfig(requestObj,rb);
	
        String statusMsg = status.getString("message");
        if (statusMsg.equalsIgnoreCase("success"))
        {
            responseObj.put("status", "success");
            responseObj.put("statusMessage",rb.getString("admp.admin.integrations.customHR.endpoint_deleted_successful"));
        }
        else
        {
            responseObj.put("status", "error");
            JSONArray usedElems = status.getJSONArray("mappingUsedInArray");
            // This assumes a non-success reply always carries at least one entry in
            // mappingUsedInArray; an empty array makes getString(0) throw.
            statusMsg = usedElems.getString(0);
            for(int i = 1; i < usedElems.length(); i++)
            {
                statusMsg = statusMsg + ", " +usedElems.getString(i);
            }
            statusMsg = MessageFormat.format(rb.getString("admp.admin.integrations.customHR.endpoint_cannot_be_delete"), statusMsg );
            responseObj.put("statusMessage", ADMPEncoder.encodeHTML(statusMsg));
        
        }

        ClientUtil.writeJSONResponse(response, responseObj);
        return;
	}
	
	/**
	 * Validates and saves an attribute-mapping configuration with its matching attributes. Any
	 * exception is reported as a generic save failure, and writes already done before it are kept.
	 */
	public void saveCustomConfigAttrMapping(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		JSONObject responseObj = new JSONObject();
		if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) 
		{
			responseObj.put("isAuthorized", false);		
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		try
		{
			String params = request.getParameter("params");
			JSONObject configDetails = new JSONObject(params);
			
			Long appid = configDetails.getLong("appid"); 
			Long appInstanceId = ADMPExternalHCMUtil.getInstanceId(appid); 
			
			String configDesc = "";
			String configName = configDetails.getString("configName");
			Integer automationCategory = Integer.parseInt(configDetails.getString("automationCategory"));
			configName.replace("_", " ");
			Long configId = -1l;
			// Once toString() runs its result is never null; an empty configId string means a new
			// config.
			if ((configDetails.get("configId").toString() != null) && (!configDetails.get("configId").toString().isEmpty())) {
				// The value is parsed as an int and then widened, so ids above Integer.MAX_VALUE
				// throw and end in the generic failure message.
				configId = (long) Integer.parseInt(configDetails.get("configId").toString());
				Criteria cri1 = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_ID"),
						configId, 0);
				DataObject obj1 = CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", cri1);
				// The automation category may change only while no schedule maps to this config; a
				// mapped config keeps its stored category.
				if (!obj1.isEmpty()) {
					Criteria c = new Criteria(Column.getColumn("ADSMExternalAppConfigurations", "CONFIG_ID"),
							configId, 0);
					DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppConfigurations", c);
					Row row = dataObject.getFirstRow("ADSMExternalAppConfigurations");
					Integer autCat = (Integer) row.get("AUTOMATION_CATEGORY");
					if (!autCat.equals(automationCategory)) {
						responseObj.put("status", "error");
						responseObj.put("statusMessage", rb.getString("admp.admin.integrations.customHR.mapp_used_in_aut_unable_change_autCat"));
						ClientUtil.writeJSONResponse(response, responseObj);
						return;
					}
				}
			} else if(ADMPExternalHCMUtil.isDuplicateConfigName(appInstanceId,configName)){
				responseObj.put("status", "error");
				responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.duplicate_configuration_name"));
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			
			Long csvAppID = ADMPExternalHCMUtil.getAppIdForHCM("integratedCSV");
			// For the CSV app the first matching attribute names the file through its webhook, and
			// that file has to exist and hold the unique column before anything is saved.
			if( appid.equals(csvAppID) )
			{
				String uniqueAttrName = configDetails.getJSONArray("matchingAttrList").getJSONObject(0).getString("matchingAttrName");
				Long selectedWebhookID = configDetails.getJSONArray("matchingAttrList").getJSONObject(0).getLong("webhookId");
				String csvPath = ADMPExternalHCMUtil.getWebhookURL(selectedWebhookID);
				
				if(!(new File(csvPath)).exists())
				{
					responseObj.put("status", "error");
					responseObj.put("statusMessage", ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.admin.integraton.csv.csv_files_missing_while_updating"),csvPath)));
					ClientUtil.writeJSONResponse(response, responseObj);
					return;
				}

				if(!CSVDataSourceUtil.isColumnsExistsInFile(csvPath,uniqueAttrName,rb))
				{
					responseObj.put("status", "error");
					responseObj.put("statusMessage", ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.admin.integration.csv.unique_attribute_missing_in_file"),uniqueAttrName)));
					ClientUtil.writeJSONResponse(response, responseObj);
					return;
				}
			}

			// getString throws when configDesc is missing instead of returning null, so an absent
			// key ends in the generic failure message.
			if(configDetails.getString("configDesc") != null )
			{
				configDesc = configDetails.getString("configDesc");
			}

			// When configId is still -1 (a new config), this lookup is expected to find nothing,
			// so the block below leaves the status untouched.
			Criteria c  = new Criteria(Column.getColumn("ADSMExternalAppConfigurations", "CONFIG_ID"),configId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppConfigurations",c);
            if(dataObject != null && !dataObject.isEmpty())
            {
                Row  row1 = dataObject.getFirstRow("ADSMExternalAppConfigurations");
                // Only error fields are set here and the method keeps going, so a later branch can
                // overwrite this status.
                if(!configId.equals(row1.get("CONFIG_ID")))
                {
                    responseObj.put("status", "error");
                    responseObj.put("statusMessage", rb.getString("admp.admin.integrations.customHR.ldap_configuration_saved_unsuccessful"));
                }
            }

			JSONArray configList= (JSONArray) configDetails.get("configList");
			JSONArray matchingAttrList = (JSONArray) configDetails.get("matchingAttrList");
			
			// Duplicate entries are rejected before any row is written.
			if(!containsDuplicateLDAPAtrributes(configList))
			{
				Row row;
				
				row = new Row("ADSMExternalAppConfigurations");
				row.set("CONFIG_NAME", configName);
				row.set("CONFIG_DESCRIPTION", configDesc);
				row.set("AUTOMATION_CATEGORY", automationCategory);
				row.set("APP_INSTANCE_ID", appInstanceId);
				// The same criteria is read again so that an update can call updateRow on a fresh
				// DataObject holding the current row.
				dataObject = CommonUtil.getPersistence().get("ADSMExternalAppConfigurations",c);

				// Only ids above zero count as existing configs; -1 and 0 both fall to the insert
				// branch.
				if (configId > 0)
				{
					// Both checks run before any write, so a column still in use by an advanced
					// filter or a user-modify action stops the save with nothing changed.
					if (checkIsColumnInUse(rb, configId, configList,"paramDBColumnName",ADMPExternalHCMUtil.getExternalAppName(appid),"advancedFilter",responseObj)) {
						ClientUtil.writeJSONResponse(response, responseObj);
						return;
					}
					if (checkIsColumnInUse(rb, configId, configList,"ldapName",ADMPExternalHCMUtil.getExternalAppName(appid),"modifyUserAttributes",responseObj)) {
						ClientUtil.writeJSONResponse(response, responseObj);
						return;
					}

					// Old attribute and matching rows are removed after the config row is updated;
					// the loops below rebuild them, so an exception between the two steps leaves
					// the config with no mappings.
					row.set("CONFIG_ID", configId);
                    dataObject.updateRow(row);
					CommonUtil.getPersistence().update(dataObject);
					c = new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping","CONFIG_ID"),configId,0);
					DataAccess.delete(c);
					c = new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails","CONFIG_ID"),configId,0);
					DataAccess.delete(c);
					responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.configuration_update_success"));
				} else{
					dataObject.addRow(row);
					// Generated values have to be filled before the add so the new CONFIG_ID can
					// be read back from the row.
					DataAccess.fillGeneratedValues(dataObject);
					CommonUtil.getPersistence().add(dataObject);
					row = dataObject.getRow("ADSMExternalAppConfigurations");
					configId = (Long) row.get("CONFIG_ID");
					responseObj.put("statusMessage", rb.getString("admp.admin.integrations.customHR.ldap_configuration_saved_successful"));
				}
				
				dataObject = CommonUtil.getPersistence().constructDataObject();
				
				// Every mapping row for the config is written again, because an update has already
				// deleted the old attribute and matching rows.
				for(int i = 0;i<configList.length();i++)
				{
					JSONObject configObj = configList.getJSONObject(i);
					row = new Row("ADSMExternalAppConfigAttrMapping");
					if (configObj.getBoolean("isCustom")) {
						row.set("CONFIG_ID", configId);
						row.set("PARAM_DB_COLUMN_NAME", configObj.getString("paramDBColumnName"));
						row.set("LDAP_NAME", configObj.get("ldapName"));
						row.set("PARAM_ID", Long.valueOf(configObj.getLong("paramId")));
						row.set("SYNC_DIR", "");
						row.set("IS_MATCHING_ATTRIB", "NamingFormat");
					} else {
						row.set("CONFIG_ID", configId);
						row.set("PARAM_DB_COLUMN_NAME", configObj.getString("paramDBColumnName"));
						row.set("LDAP_NAME", configObj.getString("ldapName"));
						row.set("PARAM_ID", Long.valueOf(configObj.getLong("paramId")));
						row.set("SYNC_DIR", "");
						row.set("IS_MATCHING_ATTRIB", "");
					}
					dataObject.addRow(row);
				}
				CommonUtil.getPersistence().add(dataObject);

				dataObject = CommonUtil.getPersistence().constructDataObject();
				
				// The matching attribute name and id are stored as both the IS_MATCHING and the
				// PRIMARY values, so the two pairs always agree when saved here.
				for(int i = 0;i<matchingAttrList.length();i++)
				{
					JSONObject matchObj = matchingAttrList.getJSONObject(i);
					row = new Row("ADSMExternalAppConfMatchingAttrDetails");
					row.set("CONFIG_ID",configId);
					row.set("WEBHOOK_ID",Long.valueOf(matchObj.getLong("webhookId")));
					row.set("IS_MATCHING_ATTR_NAME",matchObj.getString("matchingAttrName"));
					row.set("IS_MATCHING_ATTR_ID",Long.valueOf(matchObj.getLong("matchingAttribId")));
					row.set("PRIMARY_ATTR_NAME",matchObj.getString("matchingAttrName"));
					row.set("PRIMARY_ATTR_ID",Long.valueOf(matchObj.getLong("matchingAttribId")));
					dataObject.addRow(row);
				}

				List<String> columnList = new ArrayList<>();
				// Only names the request mapped; advanced-filter details whose COLUMN_NAME is not
				// among them are deleted below.
				List<Long> valuesList = new ArrayList<>();
				for(int i = 0;i<configList.length();i++)
				{
					JSONObject configObj = configList.getJSONObject(i);
					columnList.add(configObj.getString("paramDBColumnName"));
				}
				// Remove advanced filter criteria that refer to columns no longer in the mapping
				SelectQuery sq = new SelectQueryImpl(new Table("AutoIntegAdvancCriteriaDetails"));
            	sq.addSelectColumn(new Column(null, "*"));
            	Criteria crit = new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "CONFIG_ID"), configId, 0);
            	Join join = new Join(new Table("AutoIntegAdvancCriteriaDetails"), new Table("AutoIntegAdvancCriteria"),
                    new String[]{"CRITERIA_ID"}, new String[]{"CRITERIA_ID"}, 2);
            	sq.addJoin(join);
			    sq.setCriteria(crit);
            	DataObject dObj = CommonUtil.getPersistence().get(sq);
            	if (dObj != null)
            	{
            	    Iterator it = dObj.getRows("AutoIntegAdvancCriteriaDetails");
                    while (it.hasNext()) {
                        Row r = (Row) it.next();
                        if(!columnList.contains((String)r.get("COLUMN_NAME")))
                        {
                            Long id = (Long) r.get("SUB_CRITERIA_ID");
                            Criteria crit1 = new Criteria(Column.getColumn("AutoIntegAdvancCriteriaDetails", "SUB_CRITERIA_ID"), id, 0);
                            DataAccess.delete("AutoIntegAdvancCriteriaDetails", crit1);
                        }
                    }
            	}

				// Matching rows are added only after the advanced-filter cleanup, so that cleanup
				// sees only the criteria tables and not these new rows.
				CommonUtil.getPersistence().add(dataObject);
				PreviewInputDataSourceUtil.checkAndRemovePreviewGenerationDetails(configId.intValue(),ADMPExternalHCMUtil.getExternalAppName(appid),configList);
				responseObj.put("status", "success");
			}else
			{
				responseObj.put("status", "error");
				responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.duplicate_ldap_entries"));
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
			responseObj.put("status", "error");
            responseObj.put("statusMessage", rb.getString("admp.admin.integrations.customHR.ldap_configuration_saved_unsuccessful"));
		}
		ClientUtil.writeJSONResponse(response, responseObj);

	}
	
}
