/*
 * Loads, for one template category, the IAM apps linked to it, together with each app's mandatory
 * fields, parent and child field mappings and left-hand tabs, then answers lookups over the
 * result. The first constructor calls initIamAppsList, which builds one FcIamApp per kept category
 * row and fills it through initMandatoryFieldsList and initLhsTabList; when a layout id is given,
 * setSelectedPropertiesToIamApps then flags the apps linked to that layout. The second constructor
 * runs no query and leaves an empty list, so lookups find nothing until the list is filled. All
 * methods share iamAppsList, and each query failure is caught and printed, which can leave data
 * partly loaded.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;

/**
 * Implements the constant interfaces so that names such as ACTIVE_DIRECTORY_APPID can be used
 * unqualified.
 */
public class FcIamApps implements FcLayoutRhsConstants,FcLayoutConstants {
	/**
	 * Both constructors assign this field, so the default of 5 is never what gets read.
	 */
	private Long templateCategoryId=5L;
	private Long layoutId=null;
	/**
	 * Stays null if the category query returns no rows or fails, and every lookup method checks
	 * for that null.
	 */
	private ArrayList<FcIamApp> iamAppsList=null;
	private AdventNetResourceBundle rb=null;
	
	public FcIamApps(Long templateCategoryId , Long layoutId , AdventNetResourceBundle rb){
		this.templateCategoryId=templateCategoryId;
		this.rb=rb;
		this.layoutId=layoutId!=null?layoutId:null;
		// The list has to be built before the selection step, because that step only flags entries
		// that already exist.
		initIamAppsList();
		if(this.layoutId!=null){
			setSelectedPropertiesToIamApps();
		}
	}
	
	public FcIamApps(Long templateCategoryId , Long layoutId , AdventNetResourceBundle rb,Boolean isBulkEditLayout ){
		this.templateCategoryId=templateCategoryId;
		this.rb=rb;
		this.layoutId=layoutId!=null?layoutId:null;
		// Runs no database query and does not read isBulkEditLayout, so this instance starts with
		// an empty, non-null list.
		iamAppsList = new ArrayList();
	}
	
	/**
	 * Reads every FcLayoutToIAMAppId row for the layout and flags each list entry whose app id
	 * matches. Existing flags are never cleared, so an app preselected in initIamAppsList stays
	 * selected. For example, layout rows with ids 3 and 7 flag those two apps, and an id that is
	 * not in the list is ignored.
	 */
	public void setSelectedPropertiesToIamApps(){
		if(layoutId!=null){
			Table table=Table.getTable("FcLayoutToIAMAppId");
			SelectQuery selectQuery=new SelectQueryImpl(table);
			Column column=Column.getColumn("FcLayoutToIAMAppId", "*");
			selectQuery.addSelectColumn(column);
			
			Criteria criteria=new Criteria(Column.getColumn("FcLayoutToIAMAppId", "LAYOUT_ID"),layoutId, 0);
			selectQuery.setCriteria(criteria);
			try {
				DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
				Row r;
				if(dataObject!=null && !dataObject.isEmpty()){
					Iterator itr=dataObject.getRows("FcLayoutToIAMAppId");
					FcIamApp fcIamApp;
					while(itr.hasNext()){
						r=(Row) itr.next();
						Integer iamAppId=(Integer)r.get("IAMAPP_ID");
						if(iamAppsList!=null){
							for(Iterator itr2=iamAppsList.iterator();itr2.hasNext();){
								fcIamApp=(FcIamApp) itr2.next();
								Integer iamAppIdTemp=fcIamApp.getIamAppId();
								if(iamAppId.intValue()==iamAppIdTemp.intValue()){
									fcIamApp.setIsSelected(true);
								}
							}
						}else{
							System.out.println("Before calling setSelectedPropertiesToIamApps, we should initialize iamAppsList. It looks you haven't initialized");
						}
						
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Joins the category-to-app mapping with IAMApps on IAMAPP_ID and turns each mapping row into
	 * an FcIamApp. The list is replaced only when the query returns rows; otherwise iamAppsList
	 * keeps its earlier value.
	 */
	public void initIamAppsList(){
		Table table=Table.getTable("FcTemplateCategoryToIAMApps");
		SelectQuery selectQuery=new SelectQueryImpl(table);
		Column column=Column.getColumn("FcTemplateCategoryToIAMApps", "*");
		Column iamAppsColumn=Column.getColumn("IAMApps", "*");
		Criteria criteria=new Criteria(Column.getColumn("FcTemplateCategoryToIAMApps", "TEMPLATE_CATEGORY_ID"),templateCategoryId, 0);
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(column);
		selectQuery.addSelectColumn(iamAppsColumn);
		String[]  baseTableColumns ={"IAMAPP_ID"};
		String[]  referenceTableColumns ={"IAMAPP_ID"};
		Join join = new Join("FcTemplateCategoryToIAMApps", "IAMApps", baseTableColumns, referenceTableColumns,1);
		selectQuery.addJoin(join);
		try {
			DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
			Row r;
			if(dataObject!=null &&!dataObject.isEmpty()){
				Iterator itr=dataObject.getRows("FcTemplateCategoryToIAMApps");
				iamAppsList=new ArrayList<FcIamApp>();
				while(itr.hasNext()){
					r=(Row) itr.next();
					FcIamApp fcIamApp=new FcIamApp();
					Long templateCategoryId=(Long)r.get("TEMPLATE_CATEGORY_ID");
					fcIamApp.setTemplateCategoryId(templateCategoryId);
					
					Integer iamAppId=(Integer)r.get("IAMAPP_ID");
					// The Active Directory app is preselected for every category except the five
					// creation categories. For example, it is selected in a modification category,
					// but in the user creation category it is selected only if a layout links it.
					if(iamAppId.intValue()==ACTIVE_DIRECTORY_APPID.intValue() && 
							(
									!templateCategoryId.equals(FcExecuteActionConstants.userCreationTemplateCategoryId) && 
									!templateCategoryId.equals(FcExecuteActionConstants.contactCreationTemplateCategoryId) &&
									!templateCategoryId.equals(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) &&
									!templateCategoryId.equals(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId) &&
									!templateCategoryId.equals(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId)
							)
							){
						fcIamApp.setIsSelected(true);
					}
					// Only apps that FcIamAppsConfiguration reports as configured, or the Active
					// Directory app, are kept; any other row's FcIamApp is dropped without being
					// added.
					if(FcIamAppsConfiguration.getInstance().isConfiguredIamApps(iamAppId) ||(iamAppId.intValue()==ACTIVE_DIRECTORY_APPID.intValue())){
						fcIamApp.setIamAppId(iamAppId);
						
						String attrDetailFetcherClassName=(String)r.get("ATTR_DETAIL_FETCHER_CLASSNAME");
						fcIamApp.setAttrDetailFetcherClassName(attrDetailFetcherClassName);
						
						String listenerClassName=(String)r.get("LISTENER_CLASS_NAME");
						fcIamApp.setListenerClassName(listenerClassName);
						
						Long actionID=(Long)r.get("IAMAPP_ACTION_ID");
						fcIamApp.setActionID(actionID);
						
						String bulkListenerClassName=(String)r.get("BULK_LISTENER_CLASS_NAME");
						fcIamApp.setBulkListenerClassName(bulkListenerClassName);
						
						String mgmtHandlerClassName=(String)r.get("MGMT_HANDLER_CLASS_NAME");
						fcIamApp.setMgmtHandlerClassName(mgmtHandlerClassName);
						
						Boolean isModification=(Boolean)r.get("IS_MODIFICATION");
						fcIamApp.setIsModification(isModification);

						Boolean isRuleAvailable=(Boolean)r.get("IS_RULE_AVAILABLE");
						fcIamApp.setIsRuleAvailable(isRuleAvailable);

						Boolean isRuleLoadingFirst=(Boolean)r.get("IS_RULE_LOADING_FIRST");
						fcIamApp.setIsRuleloadingFirst(isRuleLoadingFirst);
												
						// Reads the joined IAMApps row from the same DataObject. If no matching
						// row is present, the resulting exception ends the loop and only the apps
						// added so far stay in the list.
						Row appRow = dataObject.getRow("IAMApps",new Criteria(Column.getColumn("IAMApps", "IAMAPP_ID"), iamAppId, 0));
						
						String iamAppName=(String)appRow.get("IAM_APP_NAME");
						
						// The stored name is a resource key, which rb turns into display text.
						fcIamApp.setIamAppName(rb.getString(iamAppName));
						
						Integer iamCategoryId=(Integer)appRow.get("IAM_CATEGORY_ID");
						fcIamApp.setIamCategoryId(iamCategoryId);
						
						String appIconFileName=(String)appRow.get("IAM_APP_SMALL_ICON_NAME");
						fcIamApp.setAppIconFileName(appIconFileName);
						
						// Each of these two calls runs its own query for the current app.
						initMandatoryFieldsList(fcIamApp);
						initLhsTabList(fcIamApp);
						iamAppsList.add(fcIamApp);
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs one query over the whole category that joins its fields with FcFields and with the
	 * AD-to-IAM field map, then keeps only this app's rows. It builds three lists: fieldsList
	 * holds Hashtables for the mandatory fields, childFieldsList holds the destination fields
	 * mapped from any of this app's fields, and allFieldsList holds every field of the app with
	 * its parent id.
	 */
	public void initMandatoryFieldsList(FcIamApp fcIamApp){
		try {
			Table table=Table.getTable("FcTemplateCategoryToFields");
			SelectQuery selectQuery=new SelectQueryImpl(table);
			Column column=Column.getColumn(null, "*");
			selectQuery.addSelectColumn(column);
			
			Join join=new Join("FcTemplateCategoryToFields","FcFields",new String[]{"FIELD_ID"},new String[]{"FIELD_ID"},1);
			selectQuery.addJoin(join);
			Join table3Join=new Join("FcTemplateCategoryToFields","FcADFieldsToIAMFieldsMap",new String[]{"FIELD_ID"},new String[]{"SOURCE_FIELD_ID"},1);
			selectQuery.addJoin(table3Join);

			Criteria criteria=new Criteria(Column.getColumn("FcTemplateCategoryToFields", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
			selectQuery.setCriteria(criteria);
			
			DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
			if(dataObject!=null && !dataObject.isEmpty()){
				Row r;
				ArrayList<Hashtable> fieldsList=new ArrayList<Hashtable>();
				
				// Restricts the rows to the app being filled; rows of other apps stay in the
				// DataObject and are still used for the mapping lookups.
				Iterator itr=dataObject.getRows("FcTemplateCategoryToFields", new Criteria(Column.getColumn("FcTemplateCategoryToFields", "IAMAPP_ID"), fcIamApp.getIamAppId(), 0));
				Long childFieldId=null;
				ArrayList<FcFields> childFieldsList=new ArrayList<FcFields>();
				ArrayList<FcFields> allFieldsList=new ArrayList<FcFields>();
				boolean isChildFieldAvailable=false;
				FcFields fcFields=null;
				while(itr.hasNext()){
					r=(Row)itr.next();
					Long fieldId= (Long)r.get("FIELD_ID");
					Boolean isMandatory =(Boolean)r.get("IS_MANDATORY");
					// A null IS_MANDATORY counts as not mandatory.
					if(isMandatory!=null && isMandatory){
						String fieldName=(String)r.get("FIELD_NAME");
						Long lhsSubTabId=(Long)r.get("LHS_SUB_TAB_ID");
						Hashtable hash=new Hashtable();
						hash.put("FIELD_ID",fieldId);
						// Uses "-" in place of a localized name when FIELD_NAME is null.
						hash.put("FIELD_NAME", fieldName!=null?rb.getString(fieldName):"-");
						hash.put("IS_MANDATORY",isMandatory);
						hash.put("LHS_SUB_TAB_ID",lhsSubTabId);
						fieldsList.add(hash);
					}
					
					//checking entire fields which are having child fields are added into the childFieldsList for displaying into right panel.
					 //here source fieldID refers to AD field ID and destination field ID refers to service specific field.
					Criteria parentFieldIdMatchCriteria = new Criteria(Column.getColumn("FcADFieldsToIAMFieldsMap", "SOURCE_FIELD_ID"), fieldId, 0);
					parentFieldIdMatchCriteria.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0));
					Iterator parentFieldIdMatchIterator=dataObject.getRows("FcADFieldsToIAMFieldsMap", parentFieldIdMatchCriteria);
					// Reset for each field so that one field's children do not carry over to the
					// next.
					isChildFieldAvailable=false;
					Long parentFieldIdForDestination=null;
					// Every mapping whose source is this field adds its destination as a child
					// with this field as its parent. For example, if field 10 maps to 42 and 43,
					// both are added with parent 10. A child can belong to another app, because
					// its app id is read from that child's own row.
					while(parentFieldIdMatchIterator.hasNext()){
						Row parentFieldMatchRow=(Row)parentFieldIdMatchIterator.next();
						childFieldId=(Long)parentFieldMatchRow.get("DESTINATION_FIELD_ID");
						fcFields= getFcField(dataObject, childFieldId,fieldId);
						if(fcFields!=null){
							childFieldsList.add(fcFields);
						}
						isChildFieldAvailable = true;
					}
					if(isChildFieldAvailable){
						fcFields= getFcField(dataObject, fieldId,null);
					}else{
						
						// A field with no children is looked up as a destination instead, and the
						// SOURCE_FIELD_ID of the mapping row that getRow returns becomes its
						// parent.
						Criteria childFieldIdMatchCriteria = new Criteria(Column.getColumn("FcADFieldsToIAMFieldsMap", "DESTINATION_FIELD_ID"), fieldId, 0);
						childFieldIdMatchCriteria.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0));
						Row parentFieldIdForDestinationRow=dataObject.getRow("FcADFieldsToIAMFieldsMap", childFieldIdMatchCriteria);
						if(parentFieldIdForDestinationRow!=null){
							parentFieldIdForDestination = (Long) parentFieldIdForDestinationRow.get("SOURCE_FIELD_ID");	
						}
						
					}					
					// A field with children, or one with no mapping at all, gets a null parent
					// here, which getFcField stores as 0. For example, field 42 mapped from 10
					// gets parent 10, while field 10 gets 0.
					fcFields= getFcField(dataObject, fieldId,parentFieldIdForDestination);
					if(fcFields!=null){
						allFieldsList.add(fcFields);
					}					
				}
				// These lists are set only when the query returned rows; otherwise the app's lists
				// are left untouched.
				fcIamApp.setFieldsList(fieldsList);
				fcIamApp.setChildFieldsList(childFieldsList);
				fcIamApp.setAllFieldsList(allFieldsList);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds an FcFields from rows already in the fetched DataObject and localizes the field name
	 * and display text through rb. Only DataAccessException is caught here, so a missing row
	 * raises an exception that reaches the caller's catch, which stops loading that app's fields
	 * before its lists are set.
	 */
	private FcFields getFcField(DataObject dataObject,Long childFieldId,Long parentFieldId){
		FcFields fcFields=null;
		try{
			Criteria childFieldCriteria = new Criteria(Column.getColumn("FcFields", "FIELD_ID"), childFieldId, 0);
			Row childFieldRow=dataObject.getRow("FcFields",childFieldCriteria);
			
			String fieldNamee=(String)childFieldRow.get("FIELD_NAME");
			fieldNamee=rb.getString(fieldNamee);
			
			Long defaultComponentId=(Long) childFieldRow.get("DEFAULT_COMPONENT_ID");
			
			String attribDisplayText=(String) childFieldRow.get("ATTRIB_DISPLAY_TEXT");
			attribDisplayText = rb.getString(attribDisplayText);
			
			Boolean isDomainSpecificField=(Boolean)childFieldRow.get("IS_DOMAIN_SPECIFIC_FIELD");
			String domainSpecificDataProviderClassName=(String)childFieldRow.get("DOMAIN_SPECIFIC_DP_CLASS");
			
			String validationIds=(String)childFieldRow.get("VALIDATION_IDS");
			
			Criteria criteria2 = new Criteria(Column.getColumn("FcTemplateCategoryToFields", "FIELD_ID"), childFieldId, 0);
			// The app id comes from the field's own category row, so a child field keeps its own
			// app id, not its parent's.
			Row fcTemplateCategoryRow=dataObject.getRow("FcTemplateCategoryToFields",criteria2);
			Integer childFieldIamAppId=(Integer)fcTemplateCategoryRow.get("IAMAPP_ID"); 
			
			// 0 stands for "no parent" in the stored FcFields.
			if(parentFieldId==null){
				parentFieldId=0L;
			}
			fcFields=new FcFields(childFieldId, childFieldIamAppId, fieldNamee, defaultComponentId, attribDisplayText, isDomainSpecificField, domainSpecificDataProviderClassName, validationIds, false, null, parentFieldId, null);
		}catch (DataAccessException e) {
			e.printStackTrace();
		}
		return fcFields;
	}
	
	/**
	 * Collects the FcTab rows that match both this app and its template category. Each row becomes
	 * a Hashtable with a localized name and a description that falls back to "-". PRIORITY is
	 * stored but not used for sorting, and the tab list is set only when rows exist.
	 */
	public void initLhsTabList(FcIamApp fcIamApp){
		
		Table table=Table.getTable("FcTab");
		SelectQuery selectQuery=new SelectQueryImpl(table);
		Column column=Column.getColumn("FcTab", "*");
		selectQuery.addSelectColumn(column);
		
		Criteria criteria =new Criteria(Column.getColumn("FcTab", "IAMAPP_ID"),fcIamApp.getIamAppId(), 0);
		criteria = criteria.and(new Criteria(Column.getColumn("FcTab", "TEMPLATE_CATEGORY_ID"),fcIamApp.getTemplateCategoryId(), 0));
		selectQuery.setCriteria(criteria);
		
		try {
			DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
			Row r;
			if(dataObject!=null&&!dataObject.isEmpty()){
				ArrayList<Hashtable> fcTabList=new ArrayList<Hashtable>();
				Iterator itr=dataObject.getRows("FcTab");
				while(itr.hasNext()){
					r=(Row)itr.next();
					Long tabId = (Long)r.get("TAB_ID");
					
					Long templateCategoryId = (Long)r.get("TEMPLATE_CATEGORY_ID");
					
					String tabName = (String)r.get("TAB_NAME");
					
					Long priority =(Long) r.get("PRIORITY");
					
					String description = (String)r.get("DESCRIPTION");
					Hashtable hash=new Hashtable();
					hash.put("TAB_ID",tabId);
					hash.put("TEMPLATE_CATEGORY_ID", templateCategoryId);
					hash.put("TAB_NAME", rb.getString(tabName));
					hash.put("PRIORITY",priority);
					hash.put("DESCRIPTION", description!=null?rb.getString(description):"-");
					fcTabList.add(hash);
					
				}
				fcIamApp.setFcTabList(fcTabList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Includes only the apps for which FcJSONUtility.isAvailable reports their id in the given
	 * array; a null array or a null list gives "[]".
	 */
	public String serializeToJSONString(JSONArray tempSelectedIamAppsJsonArray){
		JSONArray jsonArray=new JSONArray();
		if(tempSelectedIamAppsJsonArray!=null && iamAppsList!=null){
			for(Iterator itr=iamAppsList.iterator();itr.hasNext();){
				FcIamApp fcIamApp=(FcIamApp)itr.next();
				if(FcJSONUtility.isAvailable(tempSelectedIamAppsJsonArray, fcIamApp.getIamAppId())){
					jsonArray.put(fcIamApp.serializeToJsonObject());
				}
			}
		}
		return jsonArray.toString();
	}
	
	/**
	 * Serializes every loaded app in list order, or returns "[]" when the list is null.
	 */
	public String serializeToJSONString(){
		JSONArray jsonArray=new JSONArray();
		if(iamAppsList!=null){
			for(Iterator itr=iamAppsList.iterator();itr.hasNext();){
				FcIamApp fcIamApp=(FcIamApp)itr.next();
				jsonArray.put(fcIamApp.serializeToJsonObject());
			}
		}
		return jsonArray.toString();
	}
	
	public ArrayList<FcIamApp> getIamAppsList(){
		return iamAppsList;
	}
	
	/**
	 * Returns null when the list is null and an empty list when no app is selected, keeping list
	 * order otherwise.
	 */
	public  ArrayList<FcIamApp> getSelectedFcIamApp(){
		ArrayList<FcIamApp> fcIamAppList = null;
		if(iamAppsList!=null){
			fcIamAppList = new ArrayList();
			for(Iterator itr=iamAppsList.iterator();itr.hasNext();){
				FcIamApp fcIamApp=(FcIamApp)itr.next();
				if(fcIamApp.getIsSelected()){
					fcIamAppList.add(fcIamApp);
				}
			}
		}
		return fcIamAppList;
	}
	
	/**
	 * Returns the first app with a matching id; the argument must be non-null because it is
	 * unboxed.
	 */
	public FcIamApp getIamApp(Integer iamAppId){
		if(iamAppsList!=null){
			for(Iterator itr=iamAppsList.iterator();itr.hasNext();){
				FcIamApp fcIamApp=(FcIamApp)itr.next();
				if(fcIamApp.getIamAppId().intValue()==iamAppId.intValue()){
					return fcIamApp;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Searches each app's childFieldsList and returns the app id stored on the first matching
	 * child, which can differ from the app whose list held it. Ids are compared as int values.
	 */
	public Integer getIamAppIdForChildFieldId(Long childFieldId){
		if(iamAppsList!=null){
			for(Iterator itr=iamAppsList.iterator();itr.hasNext();){
				FcIamApp fcIamApp=(FcIamApp)itr.next();
				if(fcIamApp.childFieldsList!=null){
					for(Iterator itrr=fcIamApp.childFieldsList.iterator();itrr.hasNext();){
						FcFields fcFields=(FcFields)itrr.next();
						if(fcFields.fieldId.intValue()==childFieldId.intValue()){
							return fcFields.iamAppId;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Reports whether any app lists the field as a child; the ids are compared as int values, as
	 * in the other lookups.
	 */
	public boolean isAvailableInChildFieldsList(Long fieldId){
		if(iamAppsList!=null){
			for(Iterator itr=iamAppsList.iterator();itr.hasNext();){
				FcIamApp fcIamApp=(FcIamApp)itr.next();
				if(fcIamApp.childFieldsList!=null && !fcIamApp.childFieldsList.isEmpty()){
					for(Iterator itr2=fcIamApp.childFieldsList.iterator();itr2.hasNext();){
						FcFields fcFields = (FcFields)itr2.next();
						if(fcFields.getFieldId().intValue() == fieldId.intValue()){
							return true;
						}
						
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Same search as isAvailableInChildFieldsList, but it returns the first matching FcFields or
	 * null.
	 */
	public FcFields getChildLayoutFieldObject(Long fieldId){
		if(iamAppsList!=null){
			for(Iterator itr=iamAppsList.iterator();itr.hasNext();){
				FcIamApp fcIamApp=(FcIamApp)itr.next();
				if(fcIamApp.childFieldsList!=null && !fcIamApp.childFieldsList.isEmpty()){
					for(Iterator itr2=fcIamApp.childFieldsList.iterator();itr2.hasNext();){
						FcFields fcFields = (FcFields)itr2.next();
						if(fcFields.getFieldId().intValue() == fieldId.intValue()){
							return fcFields;
						}
						
					}
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Checks only the mandatory-field Hashtables built in initMandatoryFieldsList, matching on
	 * their FIELD_ID entry.
	 */
	public boolean isAvailableInMandatoryFieldsList(Long parentFieldId){
		if(iamAppsList!=null){
			for(Iterator itr=iamAppsList.iterator();itr.hasNext();){
				FcIamApp fcIamApp=(FcIamApp)itr.next();
				if(fcIamApp.fieldsList!=null && !fcIamApp.fieldsList.isEmpty()){
					for(Iterator itr2=fcIamApp.fieldsList.iterator();itr2.hasNext();){
						Hashtable fcFieldsHash=(Hashtable)itr2.next();
						Long fieldId = (Long) fcFieldsHash.get("FIELD_ID");
						if(fieldId.intValue() == parentFieldId.intValue()){
							return true;
						}
						
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Searches every app's allFieldsList, which includes fields that are not mandatory, and
	 * returns the first match or null.
	 */
	public FcFields getFieldObjectFromAllFieldsList(Long parentFieldId){
		if(iamAppsList!=null){
			for(Iterator itr2=iamAppsList.iterator();itr2.hasNext();){
				FcIamApp fcIamApp=(FcIamApp)itr2.next();
				if(fcIamApp.allFieldsList!=null && !fcIamApp.allFieldsList.isEmpty()){
					for(Iterator itr21=fcIamApp.allFieldsList.iterator();itr21.hasNext();){
						FcFields fcFields=(FcFields)itr21.next();
						if(fcFields.getFieldId().intValue() == parentFieldId.intValue()){
							return fcFields;
						}
						
					}
				}
			}
		}
		return null;
	}
	
	public Long getLayoutId(){
		return layoutId;
	}
}
