/*
 * Layout data provider that carries per-template context: primary app and config ids, action and
 * entity names, and the selected application config details. Most derived data is built lazily on
 * first request and cached in fields: excluded component ids, the app id set, the app icon map,
 * naming formats and the default password policy. Replacing the app config details clears only the
 * app id set. The password policy is fetched by reflection, and a failed lookup leaves the cache
 * null so that the next call tries again.
 */
package com.calvodex.wsmfw.apf.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.templates.LayoutDataProvider;
import com.calvodex.ads.fw.common.templates.TemplateComponentService;
import com.calvodex.wsmfw.apf.templates.namingformat.NamingFormatUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFLayoutDataProvider extends LayoutDataProvider {
	
	
	/**
	 * Source for getAppIdSet, getAppIconMap and APFTemplate.addCriteria. May be null until a
	 * setter runs.
	 */
	private APFTemplateAppConfigDetails apfTemplateAppConfigDetails;
	
	private Long primaryAppId;
	
	private Long primaryAppConfigId;
	
	private HashMap<Long, String> appIconMap;
	
	private HashSet<Long> appIdSet;
	
	public String actionName;

	public String entityName;

	private JSONObject pwdPolicyProps;
	
	/**
	 * APFTemplate reads this when listing required tables, to decide whether to load
	 * APFSystemTemplateExcludedComponents.
	 */
	public Boolean checkExcludedComponents = true;
	

	/**
	 * Null means not yet computed. After the first call it holds the ids read from that call's
	 * DataObject.
	 */
	protected HashSet<Long> removedComponentIds = null;


	public Long objectID;
	
	/**
	 * Computed only on the first call. Later calls return the cached set and ignore the templateDO
	 * passed in. Repeated mapping ids collapse into one entry.
	 */
	public HashSet<Long> getExcludedComponents(DataObject templateDO) throws DataAccessException {
		if (removedComponentIds == null) {
			removedComponentIds = new HashSet<>();

			Iterator<Row> removedComponents = templateDO.getRows("APFSystemTemplateExcludedComponents");

			while (removedComponents.hasNext()) {
				Row c_row = removedComponents.next();
				Long tabGroupingID = (Long) c_row.get("COMPONENT_MAPPING_ID");
				removedComponentIds.add(tabGroupingID);
			}
			
		}
		return removedComponentIds;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	
	public String getActionName() {
        return actionName;
    }

	public String getEntityName() {
        return entityName;
    }
	
	public void setPrimaryAppId(Long primaryAppId) {
		this.primaryAppId = primaryAppId;
	}

	public void setPrimaryAppConfigId(Long primaryAppConfigId) {
		this.primaryAppConfigId = primaryAppConfigId;
	}

	public Long getPrimaryAppId() {
		return primaryAppId;
	}

	public Long getPrimaryAppConfigId() {
		return primaryAppConfigId;
	}
	
	@Deprecated
	public ArrayList<HashMap<String, Object>> getTemplateAppDetails() {
		return apfTemplateAppConfigDetails != null ? apfTemplateAppConfigDetails.getAppConfigDetails(): null;
	}

	public APFTemplateAppConfigDetails getAPFTemplateAppConfigDetails() {
		return apfTemplateAppConfigDetails;
	}
	
	@Deprecated
	public void setTemplateAppConfigDetails(ArrayList<HashMap<String, Object>> templateAppDetails) {
		apfTemplateAppConfigDetails = APFTemplateAppConfigDetails.getAPFTemplateAppConfigDetails(templateAppDetails);
		// Cleared so that the next getAppIdSet rebuilds from the new details.
		appIdSet = null;
	}
	
	public void setTemplateAppConfigDetails(APFTemplateAppConfigDetails apfTemplateAppConfigDetails) {
		this.apfTemplateAppConfigDetails = apfTemplateAppConfigDetails;
		appIdSet = null;
	}
	
	public HashSet<Long> getAppIdSet() {
		// Built from the current details, so the details must be set first; a null
		// apfTemplateAppConfigDetails throws NullPointerException here.
		if(appIdSet==null) {
			appIdSet = new HashSet<Long>();
			apfTemplateAppConfigDetails.forEach(appDetail->appIdSet.add(appDetail.appId));
		}
		return appIdSet;
	}
	

	/**
	 * Each table is added both as required and as optional.
	 */
	protected void fillValidationTables(List<String> tables, List<String> optional) {
		tables.add("ADSTemplateComponentValidationMap");
		tables.add("ADSValidations");
		tables.add("APFTemplateApplicationFieldValidationMapping");
		tables.add("APFTemplateApplicationFields");
		
		optional.add("ADSTemplateComponentValidationMap");
		optional.add("ADSValidations");
		optional.add("APFTemplateApplicationFieldValidationMapping");
		optional.add("APFTemplateApplicationFields");
	}

	@Override
	public JSONArray getNamingFormats() {
		// namingFormats is inherited; the format list is fetched once per provider.
		if (namingFormats == null) {
			namingFormats = NamingFormatUtil.getAllFormats();
		}
		return namingFormats;
	}
	
	public HashMap<Long, String> getAppIconMap(){
		// Built once. Unlike appIdSet, it is not cleared by setTemplateAppConfigDetails, so it
		// keeps the icons of the details present at its first call. It stays empty if no details
		// existed then.
		if(appIconMap == null){
			appIconMap = new HashMap<Long, String>();
			if (apfTemplateAppConfigDetails != null) {
				for (APFTemplateAppConfigDetails.APFTemplateAppConfigDetail apfTemplateAppConfigDetail : apfTemplateAppConfigDetails) {
					appIconMap.put(apfTemplateAppConfigDetail.appId, apfTemplateAppConfigDetail.logoClass);
				}
			}
		}
		return appIconMap;
	}
	
	public TemplateComponentService getComponentService() {
		return APFTemplateComponentService.getInstance();
	}
	

	public JSONObject getPwdPolicyProps() {
		if(pwdPolicyProps == null){
			// Looks up the POLICY_ID of the ADSPasswordPolicy row named DEFAULT_POLICY. This id is
			// passed to the reflective call below.
			Long policyId = (Long) DBUtil.getColumnValue("ADSPasswordPolicy", "POLICY_ID", new Criteria(Column.getColumn("ADSPasswordPolicy", "POLICY_NAME"), "DEFAULT_POLICY", 0));
			
			try {
				@SuppressWarnings("unchecked")
				Class<?> cls = Class.forName("com.calvodex.ads.fw.ids.selfservice.passwordpolicy.PasswordGenerator");
				Method method=cls.getMethod("getPasswordPolicyProps", new Class[]{Long.class});
				// The null receiver means getPasswordPolicyProps is invoked as a static method.
				Object result = method.invoke(null, policyId);
				pwdPolicyProps = (JSONObject) result;
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// On any of these failures the trace is printed and pwdPolicyProps stays null, so
				// the method returns null and retries on the next call.
				e.printStackTrace();
			}
		}
		return pwdPolicyProps;
	}
}
