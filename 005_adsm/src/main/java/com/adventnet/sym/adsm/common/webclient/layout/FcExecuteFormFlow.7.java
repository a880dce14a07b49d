package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcPhotoFileUpload;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class FcExecuteFormFlow implements FcLayoutRhsConstants {
	
	
	/*
	 * Description :: This method will return the properties of multiple objects
	 * 
	 * Param : Hashtable - Detail tables of objects. audit object id as key and table as its value
	 * loginId
	 * columnNameList - ArrayList.
	 */
	public static Hashtable getMultipleObjPropsForAudit(Hashtable detailsTable, Long loginId ,AdventNetResourceBundle rb ,ArrayList columnNameList ,boolean fetchArchiveData, Long archiveTime, Hashtable resultList)
	{
		Hashtable objToResult = new Hashtable();
		Long objectId = null;
		String domainName = null;
		
		ArrayList<Long> userIndexVals = new ArrayList<Long>();
		ArrayList<String> objectDomainsList = new ArrayList<String>(); 
		for(Object ent : detailsTable.entrySet()) {
			Map.Entry<Long, Hashtable> entry = (Map.Entry<Long, Hashtable>) ent;
			Long key = entry.getKey();			
			Hashtable value = entry.getValue();	
			// Only entries with a USER_INDEX supply indexes and domains for the batch fetch; each
			// domain is listed once.
			if(value.get("USER_INDEX") != null){
				userIndexVals.add((Long)value.get("USER_INDEX"));
				if(!objectDomainsList.contains((String)value.get("OBJECT_DOMAIN"))) {
					objectDomainsList.add((String)value.get("OBJECT_DOMAIN"));
				}
			}
		}
		
		String[] objectDomains = new String[objectDomainsList.size()];
		objectDomains = objectDomainsList.toArray(objectDomains);
		
		Long[] userIndexArray = new Long[userIndexVals.size()];
		userIndexArray = userIndexVals.toArray(userIndexArray);
		
		Hashtable dataObjects = getObjectDetailsFromDB(userIndexArray, new Integer[]{FcExecuteActionConstants.resultDataId},FcExecuteActionConstants.userCreationTemplateCategoryId, fetchArchiveData, archiveTime);
		Hashtable dpValuesList = FcLayoutUtil.getDPValues(new Long[] {FcExecuteActionConstants.userCreationTemplateCategoryId,FcExecuteActionConstants.groupCreationTemplateCategoryId,FcExecuteActionConstants.contactCreationTemplateCategoryId,FcExecuteActionConstants.userModificationTemplateCategoryId, FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId}, loginId, objectDomains, rb,false);
		for(Object ent : detailsTable.entrySet()) {
			Map.Entry<Long, Hashtable> entry = (Map.Entry<Long, Hashtable>) ent;
			Long key = entry.getKey();			
			Hashtable detailsHash = entry.getValue();	

			ArrayList objectProperties = new ArrayList();
			
			// Results are keyed as "<USER_INDEX>_<resultDataId>", matching the keys from
			// getObjectDetailsFromDB; an entry without USER_INDEX looks up "null_<id>" and gets no
			// DataObject.
			DataObject dataObj = (DataObject) dataObjects.get(detailsHash.get("USER_INDEX")+"_"+(new Integer(FcExecuteActionConstants.resultDataId)).toString());			
			
			Long userIndexId = null;
			Long tempCategoryId = null;
			userIndexId = (Long)detailsHash.get("USER_INDEX");
			try {
				//fetching template category id; defaults to user creation
				objectId = key;
				domainName = (String) detailsHash.get("OBJECT_DOMAIN");
				tempCategoryId = (Long) detailsHash.get("TEMPLATE_CATEGORY_ID");
				if(tempCategoryId==null) {
					tempCategoryId = FcExecuteActionConstants.userCreationTemplateCategoryId;
				}
				// DP values are keyed as "<templateCategoryId>_<domain>"; only the five categories
				// passed to getDPValues can be found, so any other category gets null here.
				Hashtable dpValues = (Hashtable) dpValuesList.get(tempCategoryId.toString()+"_"+domainName);
				FcFormDataContainer resultDataContainer = FcBulkExecuteFormFlow.getResultDataContainer(userIndexId, tempCategoryId, rb , domainName, loginId, null, null, null, null, false, dpValues ,fetchArchiveData, archiveTime);
				Properties prop = new Properties();
				prop.put("domainName", domainName);
				prop.put("loginId", loginId);
				prop.put("dpValues", dpValues);
				FcBulkExecuteFormFlow.fillFieldsFromBulkLayoutTables(resultDataContainer, dataObj, tempCategoryId, prop, rb);
				IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(tempCategoryId);
	            iMgmtHandler.updateFieldsAttributes(resultDataContainer);
				
				// Starts from 0x0200 and ORs in every userAccountControl value found, so the
				// result is never below 0x0200 and the account status row below is always written
				// for the four user and computer categories.
				long userAccountControl = 0x0200L;
				long lcsOptionFlags = 0x000L;
				
				Criteria uacCri = new Criteria(new Column("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), userIndexId, 0);
				Row uacRow = dataObj.getRow("FcBulkUserSingleVals", uacCri);
				String uacDBValue = "";
				if(uacRow != null && uacRow.get("ACCOUNT_STATUS") != null) {
					uacDBValue = (String) uacRow.get("ACCOUNT_STATUS");
				}
				boolean isModification = tempCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0;
				Enumeration<FcLayoutField> e = resultDataContainer.elements();
				while(e.hasMoreElements()) {
					FcLayoutField fcLayoutField  = e.nextElement();
					int componentId = fcLayoutField.getComponentId().intValue();
					// Fields judged empty are skipped from the audit, except component 4, which is
					// always processed.
					if(fcLayoutField.getIComponent().hasEmptyValue(isModification) && componentId!=4){
						continue;
					}
					fcLayoutField.setValueForAuditDisplay(prop, resultDataContainer);
					ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
					for(FcAttributes fcAttribute:fcAttributeList) { 
						String ldapName = fcAttribute.getAttribLdapName();
						String columnName = fcAttribute.getAttribColumnName(); 
						String keyForHashMap = rb.getString(fcAttribute.getAttribDisplayName());
						// Custom fields are keyed by their LDAP name because their display name is
						// not a resource bundle key.
						if(fcLayoutField.getIsCustomField()) {
							keyForHashMap = fcAttribute.getAttribLdapName();
						}
						// Component 159 is the photo upload; its key is the photo attribute
						// instead of the display name.
						if(fcLayoutField.getComponentId().longValue() == 159L){
							keyForHashMap = ((FcPhotoFileUpload)fcLayoutField.getIComponent()).getPhotoAttribute();
						}
						Object object = fcAttribute.getAttribValue();
						
						if( (object != null) && ((columnNameList == null)||(columnNameList.contains(columnName))) ) {
							if(ldapName.equals("userAccountControl")) {//NO I18N
								userAccountControl = userAccountControl | Long.parseLong(object.toString());
							}else if (ldapName.equals("msRTCSIP-OptionFlags")){//No I18N
								// Option flags are added, not ORed, so two values sharing a bit
								// are counted twice; e.g. 0x10 from two attributes gives 0x20.
								lcsOptionFlags = lcsOptionFlags + Long.parseLong(object.toString()); 
							}
							else if(ldapName.equals("userFlags")) {//NO I18N
								Hashtable objectPropertiesRow = new Hashtable();
								objectPropertiesRow.put(new String("AttrName"), rb.getString("admp.common.attrib_disp_name.user_flags"));
								objectPropertiesRow.put(new String("AttrValue"), object.toString());
								objectProperties.add(objectPropertiesRow);
							}
							else if(ldapName.equals("password")) {//NO I18N
								// When passwords are not saved, no password row is added at all.
								if(PasswordUtil.getSavePasswordValue()) {
									Hashtable objectPropertiesRow = new Hashtable();
									objectPropertiesRow.put(new String("AttrName"), keyForHashMap);
									if(PasswordUtil.getHidePasswordValue()){
										String propValue = object.toString().trim();
										// The password stays visible only when a result list is
										// given and the SHARE_PASSWORD_AFTER_WFTASK_EXECUTION
										// parameter is true; otherwise it is replaced by the mask
										// value.
										if((resultList == null) || ( (resultList != null) && !Boolean.valueOf(ADSMPersUtil.getSyMParameter("SHARE_PASSWORD_AFTER_WFTASK_EXECUTION")) ) ) {
											propValue = CommonUtil.getMaskValue();
										}
										objectPropertiesRow.put("AttrValue", propValue); 
									}
									else {
										objectPropertiesRow.put(new String("AttrValue"), object.toString().trim());
									}
									objectProperties.add(objectPropertiesRow);
								}
							}
							else if(object instanceof ArrayList){
								// Lists are shown as "[a], [b], [c]"; an empty list adds no row.
								String value="";
								ArrayList ar = (ArrayList)object;
								if(ar.size()>0) {
									value = "[" + ar.get(0) +"]";
								}
								for(int i=1;i<ar.size();i++) {
									value = value + ", ["+ ar.get(i) + "]";//No I18N
								}
								if(value.length()>0) {
									Hashtable objectPropertiesRow = new Hashtable();
									objectPropertiesRow.put(new String("AttrName"), keyForHashMap);
									objectPropertiesRow.put(new String("AttrValue"), value);
									objectProperties.add(objectPropertiesRow);
								}
							}
							else if(object instanceof String) {
								String value = ((String) object).toString().trim();
								if(value.length()>0) {
									// Logon hours are stored as raw text and turned into readable
									// form before display.
									if(columnName.equalsIgnoreCase("LOGON_HOURS")) {
										value = convertlogonHoursText(loginId, value, rb);
									}
									Hashtable objectPropertiesRow = new Hashtable();
									objectPropertiesRow.put(new String("AttrName"), keyForHashMap);
									objectPropertiesRow.put(new String("AttrValue"), value);
									objectProperties.add(objectPropertiesRow);	
								}
							}
							else {
								Hashtable objectPropertiesRow = new Hashtable();
								objectPropertiesRow.put(new String("AttrName"), keyForHashMap);
								objectPropertiesRow.put(new String("AttrValue"), object.toString());
								objectProperties.add(objectPropertiesRow);
							}
						}
					}
				}
				//setting user account control
				if(userAccountControl>0 && ((tempCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0)||(tempCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0)||(tempCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId)==0)||(tempCategoryId.compareTo(FcExecuteActionConstants.computerModificationTemplateCategoryId)==0))) {					
					Hashtable objectPropertiesRow = new Hashtable();
					objectPropertiesRow.put(new String("AttrName"), rb.getString("admp.common.attrib_disp_name.account_status"));
					// A stored ACCOUNT_STATUS string wins over the computed userAccountControl
					// number.
					if((uacDBValue != null) && !uacDBValue.isEmpty()) {
						objectPropertiesRow.put(new String("AttrValue"), uacDBValue);
					}else {
						objectPropertiesRow.put(new String("AttrValue"), userAccountControl);
					}
					objectProperties.add(objectPropertiesRow);				
				}
				//Set Template Name in Audit Data
				if(tempCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
					Long layoutId = FcLayoutBulkViewHandler.getLayoutIdForObjectIndexId(userIndexId, fetchArchiveData, archiveTime);					
					String templateName = FcLayoutViewHandler.getLayoutName(layoutId,rb); 
					// If the layout has no name, the name is read back from the audit props table
					// for this audit object.
					if((templateName == null) || (templateName.isEmpty())) {
						templateName = getTemplateNameFromPropTable(fetchArchiveData, archiveTime, objectId); 
					}
					Hashtable objectPropertiesRow = new Hashtable();
					objectPropertiesRow.put(new String("AttrName"), rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
					objectPropertiesRow.put(new String("AttrValue"), templateName);
					objectProperties.add(objectPropertiesRow);
				}
				if(lcsOptionFlags > 0) {
					Hashtable objectPropertiesRow = new Hashtable();
					objectPropertiesRow.put(new String("AttrName"), rb.getString("reports.user.option_flag"));
					objectPropertiesRow.put(new String("AttrValue"), lcsOptionFlags);
					objectProperties.add(objectPropertiesRow);
				}
				Criteria criteria = null;
				if(objectId != null) {
					criteria = new Criteria(Column.getColumn("ADSMAuditDetails", "AUDIT_ID"), objectId, 0 );//No I18N
				 
					// Looks up the audit row for this object; an auth token row is added only when
					// AUTHTOKEN_USED is set.
					DataObject dataObject = CommonUtil.getPersistence(new boolean[]{}).get("ADSMAuditDetails", criteria);
					Row row = dataObject.getRow("ADSMAuditDetails");
					
					if(row != null && row.get("AUTHTOKEN_USED") != null){ //No I18N
						String authToken = (String) row.get("AUTHTOKEN_USED"); //No I18N
						Hashtable<String, String> details = new Hashtable();
						details.put("AttrName", rb.getString("admp.auth_token_audit"));
						details.put("AttrValue", authToken);
						objectProperties.add(details);
					}	
					
				}				
				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// objectId is assigned inside the try, so if an exception is thrown before that
			// assignment the previous entry's id is reused and its list is overwritten with the
			// partial list of this one.
			objToResult.put(objectId, objectProperties);
		}
		
		return objToResult;
	}
	
	/**
	 * Returns the template name stored for the audit object, or "" if none is found or the query
	 * fails.
	 */
	public static String getTemplateNameFromPropTable(boolean fetchArchiveData, Long archiveTime, Long objectId) {
		String templateName = "";
		Connection connection = null;
		DataSet dataSet = null; 
		try {
			// Archived audit data lives in a table suffixed with the archive time.
			String propsTable = fetchArchiveData ? "ADSMAuditObjProps_"+archiveTime : "ADSMAuditObjProps";
			SelectQuery sq = new SelectQueryImpl(Table.getTable(propsTable));
			sq.addSelectColumn(Column.getColumn(propsTable, "OBJECT_ID"));
			sq.addSelectColumn(Column.getColumn(propsTable, "PROP_VALUE"));
			Criteria crit = new Criteria(Column.getColumn(propsTable, "OBJECT_ID"), objectId, 0); 
			sq.setCriteria(crit);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			// If several rows match, the last PROP_VALUE read wins; with none, the empty string is
			// returned.
			while(dataSet.next()) {
				templateName = (String) dataSet.getValue("PROP_VALUE"); 
			}
			templateName = EscapeUtil.deEscapeNewLineChars(templateName);

		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			// Closes the data set and connection even when the query fails.
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return templateName;
	}
	/**
     * Description :: This method will get the objects values list in the execution result
     **/
    public static JSONArray getValuesList (JSONArray objectDetailsArray,AdventNetResourceBundle rb) 
    {
    	JSONArray objectsList = new JSONArray();
		try
		{
			for(int i=0; i< objectDetailsArray.length(); i++)
			{

				JSONObject objectDetailsObj = objectDetailsArray.getJSONObject(i);
				JSONObject singleObjectDetails = new JSONObject();
				FcFormDataContainer fcFormDataContainer = (FcFormDataContainer) objectDetailsObj.get("objectDetails");
				//objectIndexId
				Long objectIndexId = objectDetailsObj.getLong("objectIndexId");
				String objectGuid = "";
				// A missing GUID is sent as "".
				if(objectDetailsObj.has("objectGuid") && objectDetailsObj.getString("objectGuid") != null) {
					objectGuid = objectDetailsObj.getString("objectGuid");
				}
				
				JSONObject objectRowDetails = getSingleObjValuesList(fcFormDataContainer,rb);
				singleObjectDetails.put("objectIndexId", objectIndexId);
				singleObjectDetails.put("objectGuid", objectGuid);
				singleObjectDetails.put("validationStatusMsg", objectDetailsObj.getString("validationStatusMsg"));
				singleObjectDetails.put("creationMessage", objectDetailsObj.getString("creationMessage"));
				singleObjectDetails.put("objectRowDetails",objectRowDetails);
				objectsList.put(singleObjectDetails);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return objectsList;
    }
	
    public static JSONArray getValuesJSON(JSONArray objectDetailsArray,int startIndex,int range,AdventNetResourceBundle rb)
    {
    	JSONArray objectsList = new JSONArray();
		try
		{
			if(startIndex < 1) {
				startIndex = 1;
			}
			int toIndex = startIndex+range-1;
			for(int i=startIndex-1; (i< objectDetailsArray.length() && i<toIndex); i++)
			{

				JSONObject objectDetailsObj = objectDetailsArray.getJSONObject(i);
				JSONObject singleObjectDetails = new JSONObject();
				FcFormDataContainer fcFormDataContainer = (FcFormDataContainer) objectDetailsObj.get("objectDetails");
				Long objectIndexId = objectDetailsObj.getLong("objectIndexId");
				JSONObject objectRowDetails = getSingleObjValuesJSON(fcFormDataContainer, rb);
				String creationMessage = objectDetailsObj.optString("creationMessage","-");
				// An empty creation message is shown as "-", the same as a missing one.
				if(creationMessage != null && creationMessage.equals("")) {
					creationMessage = "-";
				}
				objectRowDetails.put("creationMessage", creationMessage);
				objectRowDetails.put("objectIndexId", objectIndexId);
				objectRowDetails.put("validationStatusMsg", objectDetailsObj.getString("validationStatusMsg"));
				objectsList.put(objectRowDetails);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return objectsList;
    }
    
	/**
	 * The overloads below fill in missing arguments with null layout cache, null OU DN, not
	 * read-only and TRUE, and pass them on to the fullest form.
	 */
	public static void fillAuthorizedFields(HttpServletRequest request,FcFormDataContainer fcFormDataContainer,Long templateCategoryId, String domainName, Long parentactionId) {
		fillAuthorizedFields(request, fcFormDataContainer, templateCategoryId, domainName, parentactionId, null);
	}

	public static void fillAuthorizedFields(HttpServletRequest request, FcFormDataContainer fcFormDataContainer, Long templateCategoryId, String domainName, Long parentactionId, Hashtable layoutCache) {
		fillAuthorizedFields(ClientUtil.getAuthObject(request), fcFormDataContainer, templateCategoryId, domainName, parentactionId, layoutCache, null);
	}
	
	public static void fillAuthorizedFields(ADMPAuthObject authObject,FcFormDataContainer fcFormDataContainer,Long templateCategoryId, String domainName, Long parentactionId) {
		fillAuthorizedFields(authObject, fcFormDataContainer, templateCategoryId, domainName, parentactionId, null, null);
	}
	
	// ouDN is the DN of the OU
	public static ArrayList<FcLayoutField> fillAuthorizedFields(ADMPAuthObject authObject,FcFormDataContainer fcFormDataContainer,Long templateCategoryId, String domainName, Long parentactionId,Hashtable layoutCache, String ouDN) {
		return fillAuthorizedFields(authObject, fcFormDataContainer, templateCategoryId, domainName, parentactionId, layoutCache, ouDN, false);
	}

	public static ArrayList<FcLayoutField> fillAuthorizedFields(ADMPAuthObject authObject, FcFormDataContainer fcFormDataContainer, Long templateCategoryId, String domainName, Long parentactionId, Hashtable layoutCache, String ouDN, boolean isUnAuthButReadOnly) {
		return fillAuthorizedFields(authObject, fcFormDataContainer, templateCategoryId, domainName, parentactionId, layoutCache, ouDN, isUnAuthButReadOnly, Boolean.TRUE);
	}	
}
