package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcAdditionalCustomAttribute;
import com.adventnet.sym.adsm.common.server.layout.component.FcLogonName;
import com.adventnet.sym.adsm.common.server.layout.component.FcNamingFormat;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.FcSamAccountName;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.CriteriaBuilderUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for building and reading layout fields, tabs, groups and bulk custom attribute rows.
 */
public class FcLayoutUtil  implements FcLayoutRhsConstants, FcLayoutConstants {
	
public static String[] multiValuOuAttribsTables ={"FcBulkUserCustomScriptVals", "FcBulkUserManagerVals", "FcBulkUserSelectContainerVals"};
	
	public static String[] multiValuComputerAttribsTables = {"FcBulkUserMemberOfVals", "FcBulkUserCustomScriptVals", "FcBulkUserManagerVals", "FcBulkUserSelectContainerVals", "FcBulkComputerJoinVals"};
	
	public static HashMap<Long,Boolean> templateCategoryVsType = new HashMap<Long,Boolean>();
	

	    public static Long getFormatId(FcLayoutField fcLayoutField) {
	        // Only these three component ids carry a naming format, and each cast assumes the
	        // component built for that id. Any other component id returns null.
	        final int componentId = fcLayoutField.getComponentId().intValue();
	        if(componentId == 9) {
	            return ((FcNamingFormat) fcLayoutField.getIComponent()).getFormatId();
	        }
	        else if(componentId == 24) {
	            return ((FcLogonName) fcLayoutField.getIComponent()).getFormatId();
	        }
	        else if(componentId == 25) {
	            return ((FcSamAccountName) fcLayoutField.getIComponent()).getFormatId();
	        }
	        return null;
	    }
	    
	    public static String getAttribDisplayText(String fieldName){
	    	String attribDisplayText = fieldName;
	    	int fieldTextLength =18;
	        // Names longer than 18 characters are cut to 15 and given "...", so the result is
	        // exactly 18 long. A 20-character name keeps its first 15 characters. Null is returned
	        // unchanged.
	        if(attribDisplayText != null && attribDisplayText.length() > fieldTextLength){
	        	attribDisplayText = attribDisplayText.substring(0,fieldTextLength-3);
	        	attribDisplayText += "...";
	        	}
	    	
	    	return attribDisplayText;
	    }

	    public static FcOption getDefaultGroupOption(Long templateCategoryId, String domainName, Long loginId) {
	        final FcOption fcOption = new FcOption();
	        try {
	            Properties groupProps = null;
	            String[] columns = new String[]{"DISTINGUISHED_NAME", "GROUP_NAME", "UNIQUE_ID"};
	            if(templateCategoryId != null && (templateCategoryId.equals(FcExecuteActionConstants.computerCreationTemplateCategoryId) || templateCategoryId.equals(FcExecuteActionConstants.computerModificationTemplateCategoryId))) {
	                groupProps = GroupHandler.getDomainComputersGroupProps(domainName, loginId, columns);
	            }
	            else {
	                groupProps = GroupHandler.getDomainUsersGroupProps(domainName, loginId, columns);
	            }
	            // The group cache is refreshed from the domain and read again only for the admin
	            // login. Other logins get an empty option when the lookup finds nothing.
	            if(groupProps == null && loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
	                final String[] refreshList = {"Group"};
	                DomainHandler.updateDomainDatas(domainName, loginId, refreshList);
	                if(templateCategoryId != null && (templateCategoryId.equals(FcExecuteActionConstants.computerCreationTemplateCategoryId) || templateCategoryId.equals(FcExecuteActionConstants.computerModificationTemplateCategoryId))) {
	                    groupProps = GroupHandler.getDomainComputersGroupProps(domainName, loginId, columns);
	                }
	                else {
	                    groupProps = GroupHandler.getDomainUsersGroupProps(domainName, loginId, columns);
	                }
	            }
	            if(groupProps != null && !groupProps.isEmpty()) {
	                fcOption.setValue(groupProps.getProperty("DISTINGUISHED_NAME"));
	                fcOption.setLabel(groupProps.getProperty("GROUP_NAME"));
	            }
	        }
	        catch(Exception e) {
	            e.printStackTrace();
	        }
	        return fcOption;
	    }
	    
	   

	    public static Long getLHScustomFieldGroupId(final Long templateCategoryId) {
	        DataObject dataObj = null;
	        try {
	            // This joins the category's tabs to their sub-tab groups and sub-tabs, so only
	            // sub-tabs of this template category are collected.
	            Criteria crit = new Criteria(Column.getColumn("FcTab", "TEMPLATE_CATEGORY_ID"), (Object)templateCategoryId, 0);
	            crit = crit.and(new Criteria(Column.getColumn("FcTab", "TAB_ID"), (Object)Column.getColumn("FcSubTabGroup", "TAB_ID"), 0));
	            crit = crit.and(new Criteria(Column.getColumn("FcSubTabGroup", "SUB_TAB_GROUP_ID"), (Object)Column.getColumn("FcSubTab", "SUB_TAB_GROUP_ID"), 0));
	            final ArrayList tableList = new ArrayList();
	            tableList.add("FcTab");
	            tableList.add("FcSubTabGroup");
	            tableList.add("FcSubTab");
	            dataObj = CommonUtil.getPersistence().get(tableList, crit);
	            final ArrayList subTabList = new ArrayList();
	            Iterator it = dataObj.getRows("FcSubTab");
	            while (it.hasNext()) {
	                final Row r = (Row)it.next();
	                subTabList.add(r.get("SUB_TAB_ID"));
	            }
	            crit = new Criteria(Column.getColumn("FcFieldGroups", "SUB_TAB_ID"), subTabList.toArray(), 8);
	            crit = crit.and(new Criteria(Column.getColumn("FcFieldGroups", "IS_CUSTOM_ATTR_FIELD_GROUP"), (Object)true, 0));
	            final DataObject dObj = CommonUtil.getPersistence().get("FcFieldGroups", crit);
	            final Iterator it1 = dObj.getRows("FcFieldGroups");
	            // If no custom attribute field group exists, the result is null. If there are
	            // several, the first row returned wins.
	            if(!it1.hasNext()) {
	                return null;
	            }
	            final Row r = (Row)it1.next();
	            return (Long)r.get("FIELD_GROUP_ID");
	        }
	        catch(Exception ex) {
	            ex.printStackTrace();
	            return null;
	        }
	    }
	    
	    /**
	     * The match uses compareTo, so equal values in different Long objects count as found.
	     */
	    public static boolean containsValue(Long[] longArray, Long id){
	    	for(Long val:longArray){
	    		if(val.compareTo(id)==0){
	    			return true;	    			
	    		}
	    	}
	    	return false;
	    }
	    
	    
	    public static Long getCustomLhsSubTabId(Long templateCategoryId){
	    	// This stays 1 when the category has no custom sub-tab group.
	    	Long customLhsSubTabId	= 1L;
	    	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	    	ArrayList<FcTab> tabList = FcLayoutViewHandler.getTabList(templateCategoryId, rb);
	    	
	    	for(FcTab tab:tabList){	    		
	    		ArrayList<FcSubTabGroup> subTabGroupList = tab.fcSubTabGroupList;
	    		for(FcSubTabGroup subTabGroup:subTabGroupList){
	    			// If several groups are custom, the last one seen wins. Its first sub-tab is
	    			// used, so a custom group must contain at least one sub-tab.
	    			if(subTabGroup.isCustomTab){
	    				ArrayList<FcSubTab> subTabList =  subTabGroup.fcSubTabList;
	    				FcSubTab firstSubTab = subTabList.get(0);
	    				customLhsSubTabId = firstSubTab.subTabId;
	    			}
	    		}
	    	} 	    	    	
	    	return customLhsSubTabId;
	    }
	    
	    
	    public static boolean isModifyObjectCategory(Long templateCategoryId){
	    	// This caches the modification flag per category. Two threads may both miss and load
	    	// it, but both store the same value, so the extra put is harmless.
	    	if(!templateCategoryVsType.containsKey(templateCategoryId)){
	    		Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
	    		synchronized(templateCategoryVsType){
	    			templateCategoryVsType.put(templateCategoryId, (Boolean)prop.get("IS_MODIFICATION"));
	    		}
	    	}
	    	
	    	// Unboxing fails if the category details carry no IS_MODIFICATION value.
	    	return templateCategoryVsType.get(templateCategoryId);
	    }
	    
	    
	    public static boolean isOptionTab(FcLayoutTab fcLayoutTab) {
	    	
	    	for(FcLayoutSubTabGroup fcLayoutSubTabGroup : fcLayoutTab.fcLayoutSubTabGroupList) {
	    		if(fcLayoutSubTabGroup.getIsOptionTab()){
	    			return true;
	    		}
	    	}
	    	return false;
	    }
	    
	    
	    public static String getDomainDNSName(String domainName){		
			String upnSuffix = DomainHandler.getDomainDNSName(domainName);
			return upnSuffix;
		}
	    
	    public static FcLayoutField getLayoutFieldObj(Long fieldId) {
			FcLayoutField fcLayoutField = new FcLayoutField();
			try {
				// The field is filled in declaration order. If any key is missing, the exception
				// is swallowed and the field keeps whatever was set before that key.
				JSONObject lhsFieldObj = new JSONObject(FcLayoutViewHandler.getFieldDetails(fieldId));
				
				fcLayoutField.setFieldId(lhsFieldObj.getLong("fieldId"));
				fcLayoutField.setComponentId(lhsFieldObj.getLong("defaultComponentId"));
				fcLayoutField.setIsDomainSpecificField(lhsFieldObj.getBoolean("isDomainSpecificField"));
				fcLayoutField.setDomainSpecificDataProviderClassName(lhsFieldObj.getString("domainSpecificDataProviderClassName"));
				fcLayoutField.setValidationIds(lhsFieldObj.get("validationIds").toString());
				fcLayoutField.setAttribDisplayText(lhsFieldObj.getString("attribDisplayText"));
				fcLayoutField.initComponentObject();
				
			} catch (Exception e) {
				
			}
			return fcLayoutField;
		}
	    
	    /**
	     * Each group object is changed in place and gets a "fields" array of the entries whose
	     * fieldGroupId matches. Fields that match no group are left out. The cost is groups times
	     * fields.
	     */
	    public static void splitFieldsToGroup(JSONArray fieldDetailsArray,JSONArray fieldGroupDetailsJsonArray) {
			try {
				for(int i=0;i<fieldGroupDetailsJsonArray.length();i++) {
					JSONObject fieldGroupObj = fieldGroupDetailsJsonArray.getJSONObject(i);
					Long fieldGroupId = fieldGroupObj.getLong("fieldGroupId");
					
					JSONArray fieldsInArray = new JSONArray();
					for(int j=0;j<fieldDetailsArray.length();j++) {
						JSONObject fieldObj = fieldDetailsArray.getJSONObject(j);
						Long fgId = fieldObj.getLong("fieldGroupId");
						if(fieldGroupId.compareTo(fgId) == 0) {
							fieldsInArray.put(fieldObj);
						}
					}
					fieldGroupObj.put("fields",fieldsInArray);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    
	    /**
	     * An empty status array counts as satisfied. An exception gives false.
	     */
	    public static boolean isConditionsSatisfied(JSONArray critFieldsStatusArray,Boolean isConditionGroupingFlow) {
			boolean returnValue = false;	
			try {
				if(critFieldsStatusArray.length() > 0 ) {
					ArrayList<Boolean> statusList = new ArrayList<Boolean>();
					ArrayList<Integer> criListIndex = new ArrayList<Integer>();
					ArrayList<String> matchList = new ArrayList<String>();
					JSONObject firstFieldObj = critFieldsStatusArray.getJSONObject(0);
					boolean resultStatus = firstFieldObj.getBoolean("status");
					// In grouping mode every entry, including the first, supplies its status,
					// level (default 1) and match criteria, and the grouped expression is
					// evaluated at the end.
					if(isConditionGroupingFlow) {
						statusList.add(resultStatus);
						criListIndex.add(firstFieldObj.optInt("processingLevel",1));
						matchList.add(firstFieldObj.getString("processMatchCriteria"));
					}
					for(int i=1;i<critFieldsStatusArray.length();i++) {
						
						JSONObject secondFieldObj = critFieldsStatusArray.getJSONObject(i);
						boolean secondFieldStatus = secondFieldObj.getBoolean("status");
						if(isConditionGroupingFlow) {
							statusList.add(secondFieldStatus);
							criListIndex.add(secondFieldObj.optInt("processingLevel",1));
							matchList.add(secondFieldObj.getString("processMatchCriteria"));
						}
						else {
							// Without grouping the result folds left to right with no precedence,
							// and the first entry's criteria is ignored. For true, "or" false,
							// "and" false, the result is (true || false) && false = false.
							String nextFieldMatchCriteria = secondFieldObj.getString("processMatchCriteria");
							if(nextFieldMatchCriteria.equalsIgnoreCase("or")) {
								resultStatus = (resultStatus || secondFieldStatus);
							}
							else {
								resultStatus = (resultStatus && secondFieldStatus);
							}
						}
					}
					if(isConditionGroupingFlow) {
						String criteriaString = CriteriaBuilderUtil.getCriteriaString(criListIndex, matchList);
						// An empty criteria string keeps the first entry's status as the result.
						if(!criteriaString.equalsIgnoreCase("")) {
							resultStatus = CriteriaBuilderUtil.evaluateBooleanFilters(criteriaString, statusList);
						}
					}
					returnValue = resultStatus;
				}
				else {
					returnValue = true;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
	    	return returnValue;
	    }
	    
	    /**
	     * Input must be year, month and day in that order, separated by "/" or "-". Any other
	     * separator leaves the tokenizer null, and fewer than three numeric parts also fail.
	     */
	    public static Long getLongValueFromDate(String dateString){
	    	StringTokenizer dateTokenizer = null;
	    	if(dateString.contains("/")) {
			dateTokenizer = new StringTokenizer(dateString, "/");
			}
			else if(dateString.contains("-")) {
				dateTokenizer = new StringTokenizer(dateString, "-");
			}
			int count = dateTokenizer.countTokens();
			int [] dateArray = new int[count];
			for(int i = 0; i < count; i++){
				dateArray[i] = Integer.parseInt(dateTokenizer.nextToken());
			}
			Calendar calendar = Calendar.getInstance();
			// Calendar months are zero-based, so month 1 becomes 0. The time is midnight in the
			// default time zone with milliseconds cleared before conversion to file time.
			calendar.set(dateArray[0],dateArray[1]-1,dateArray[2],0,0,0);
			calendar.set(Calendar.MILLISECOND,0);
			Long fileTime = DateTimeUtil.getFileTimeFromSystemTime(calendar.getTimeInMillis());
			
			return fileTime;
	    }
	    
	    
	    
	    public static Long getMaxFieldId(FcFormDataContainer fcFormDataContainer) {
			Set set = fcFormDataContainer.keySet();
			ArrayList list = new ArrayList(set);
			Collections.sort(list);
			// Keys are expected to be Longs. The result is never below 50000, so generated ids
			// start at 50001. Keys {3, 60012} give 60012; an empty container gives 50000.
			Long returnVal = 50000L;
			if(list.size() > 0) {
				Long maxVal = (Long) list.get(list.size()-1);
				if(maxVal > returnVal) {
					return maxVal;
				}				
			}
			
			return returnVal;
		}
		    
	    public static FcLayoutField createAdditionalCustomField(Long templateCategoryId,FcFormDataContainer fcFormDataContainer,String ldapName,AdventNetResourceBundle rb) {
			Long maxFieldId = getMaxFieldId(fcFormDataContainer);
			FcLayoutField fcLayoutField = new FcLayoutField();
			try {
				Long fieldId = FcLayoutViewHandler.getFieldIdFromComponentId(templateCategoryId,16);
				String fieldDetailsStr = FcLayoutViewHandler.getFieldDetails(fieldId);
				JSONObject  fieldJsonObj = new JSONObject(fieldDetailsStr);
				// The new field gets the next id above every key in the container. The template
				// field's own id is kept separately as the exact field id below.
				fcLayoutField.setFieldId(maxFieldId + 1);
				fcLayoutField.setAttribDisplayText(rb.getString(fieldJsonObj.getString("fieldName")));
				fcLayoutField.setComponentId(fieldJsonObj.getLong("defaultComponentId"));
				fcLayoutField.setIsDomainSpecificField(fieldJsonObj.getBoolean("isDomainSpecificField"));
				fcLayoutField.setIsCustomField(fieldJsonObj.getBoolean("isCustomField"));
				fcLayoutField.setDomainSpecificDataProviderClassName(fieldJsonObj.getString("domainSpecificDataProviderClassName"));
				fcLayoutField.setValidationIds(fieldJsonObj.get("validationIds").toString());
				fcLayoutField.setFieldGroupId(fieldJsonObj.getLong("fieldGroupId"));
				// The component must exist before the cast below, and the cast assumes the
				// component for id 16 is an additional custom attribute.
				fcLayoutField.initComponentObject();
				fcLayoutField.setIamAppId(ACTIVE_DIRECTORY_APPID);
				
				((FcAdditionalCustomAttribute)fcLayoutField.getIComponent()).setExactFieldId(fieldJsonObj.getLong("fieldId"));
				((FcAdditionalCustomAttribute)fcLayoutField.getIComponent()).setLdapName(ldapName);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return fcLayoutField;
		}
	    
	    public static Long getAdditionalCustomAttrActionId(Long templateCategoryId) {
			// A user-creation category flagged as modification falls through and returns null.
			if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId)==0 ) {
				boolean isModificationCategory = isModifyObjectCategory(templateCategoryId);
				if(!isModificationCategory) {
					return 1601L;
				}
				
			}
			else if(templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId)==0 ) {
				return 5131L;
			}
			else if(templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId)==0 ) {
				return 6009L;
			}
			else if(templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId)==0 ) {
				return 5623L;
			}
			else if(templateCategoryId.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId)==0 ) {
				return 53030L;
			}
			else if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId)==0 ) {
				return 1602L;
			}
			
			return null;
		}
	    
	    public static void addCustomAttribRow(DataObject dataObj,Long templateCategoryId,String ldapName,String ldpaValue,Long objectIndexId,Integer objectIndexType) throws DataAccessException {
			
	        String bulkLayoutTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
	        
	        // For these two data types, an existing row with the same object and attribute name is
	        // removed first, so each name holds one value. Other types always append another row.
	        if(objectIndexType.intValue() == FcExecuteActionConstants.userDataId
	        		|| objectIndexType.intValue() == FcExecuteActionConstants.adDataId) {
	        	
				Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), (Object) objectIndexId, 0);
				cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), (Object) objectIndexType, 0));
				cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "CUSTOM_ATTRIB_NAME"), (Object) ldapName, 0));
				dataObj.deleteRows(bulkLayoutTableName, cri);
	        }
			Row customAttribRow = new Row(bulkLayoutTableName);
			customAttribRow.set("OBJECT_INDEX_ID", objectIndexId);
			customAttribRow.set("OBJECT_INDEX_TYPE", objectIndexType);
			customAttribRow.set("CUSTOM_ATTRIB_NAME", ldapName);
			customAttribRow.set("CUSTOM_ATTRIB_VALUE", ldpaValue);	                                                
			dataObj.addRow(customAttribRow);
		
    }
	    
	    /**
	     * This returns the first row matching both id and type, or null when none matches or the
	     * table cannot be read.
	     */
	    public static Row getObjectIndexRow(DataObject dataObj,String tableName,Long objectIndexId,Integer objectIndexType) {
			Row row = null;
			try {
				Iterator it = dataObj.getRows(tableName);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					Long id = (Long) r.get("OBJECT_INDEX_ID");
					Integer indexType = (Integer) r.get("OBJECT_INDEX_TYPE");
	
					if (id.equals(objectIndexId) && indexType.equals(objectIndexType)) {
						return r;
					}
				}
	
			} catch (Exception e) {
				e.printStackTrace();
			}
			return row;
		}
	    
	    /**
	     * Group creation and group modification share one table list. User and OU modification
	     * reuse their creation lists. Unlisted categories get null.
	     */
	    public static String[] getFcBulkMultiValuesTables(Long templateCategoryId){
	    	
	    
	    	if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId)==0 ) {
	    		return multiValuUserAttribsTables;
	    	} else if(templateCategoryId.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId)==0 ){
	    		return multiValuOuAttribsTables;
	    	} else if(templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId)==0 ){
	    		return multiValuComputerAttribsTables;
	    	}  else if(templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId)==0 || templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId)==0){
	    		return multiValuGroupAttribsTables;
	    	}  else if(templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId)==0 ){
	    		return multiValuContactAttribsTables;
	    	} else if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId)==0 ){
	    		return multiValuUserAttribsTables;
	    	} else if(templateCategoryId.compareTo(FcExecuteActionConstants.ouModificationTemplateCategoryId)==0 ){
	    		return multiValuOuAttribsTables;
	    	}  else if(templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId)==0){
	    		return multiValuMailboxAttribsTables;
	    	}
	    	
	    	return null;
	    	
	    }
	    
	    public static String[] getFcBulkMultiValuesTableDisplayNames(Long templateCategoryId){
	    	
		    
	    	// Display names exist only for user creation; every other category gets null.
	    	if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId)==0 ) {
	    		return multiValueUserAttribsDispNames;
	    	} else {
	    		return null;
	    	}	    
	    	
	    	
	    }

}
