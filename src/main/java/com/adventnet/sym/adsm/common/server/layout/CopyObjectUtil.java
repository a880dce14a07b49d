package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CopyObjectUtil {
	
	/**
	 * Gets all the copy object fields available for the current object category, mapped to whether they are selected.
	 * @param templateCategoryId The object category.
	 * @param loginId The login id of the current user.
	 */
	private static Hashtable getCopyObjectAvailableFields(Long templateCategoryId, Long loginId) {
		// Maps each field id of the category to a Boolean: true when it is selected for copying,
		// false otherwise. If the lookup fails or finds no rows, the map stays empty.
		Hashtable copyFields = new Hashtable();
		try {
			DataObject dataObject = getCopyObjectSavedDO(templateCategoryId);
			if(dataObject != null && !dataObject.isEmpty()) {
				// Rows of the mapping table exist only when this user has saved a selection for
				// the category. Their presence switches every field from its default flag to the
				// user's own saved choice.
				DataObject mappingDO = getCopyObjectMappingDO(templateCategoryId, loginId);
				boolean isCustomized = !mappingDO.isEmpty();
				Iterator it = dataObject.getRows("FcCopyObjectFields");
				while(it.hasNext()) {
					boolean isSaved = false;
					
					Row r = (Row)it.next();
					Long fieldId = (Long) r.get("FIELD_ID");
					
					if(!isCustomized) {
						// The value is unboxed directly, so a null IS_DEFAULT_COPY throws. The
						// catch below then returns a partly filled map.
						isSaved = (Boolean) r.get("IS_DEFAULT_COPY");
					} else {
						// Mapping rows are looked up inside the fetched mapping data object, not in
						// the database. A field counts as saved only when a mapping row with its id
						// was fetched.
						Criteria crit = new Criteria(Column.getColumn("FcCopyObjectFieldsMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
						crit = crit.and(new Criteria(Column.getColumn("FcCopyObjectFieldsMapping", "FIELD_ID"), fieldId, 0));
						Row fieldRow = mappingDO.getRow("FcCopyObjectFieldsMapping", crit);
						isSaved = (fieldRow != null);
					}
					
					copyFields.put(fieldId, isSaved);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return copyFields;
	}

	/**
	 * Gets the copy object fields of the category. The fields saved by the current user are read
	 * separately by getCopyObjectMappingDO.
	 * @param templateCategoryId The object category.
	 */
	private static DataObject getCopyObjectSavedDO(
			Long templateCategoryId) {
		DataObject dataObject = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcCopyObjectFields"));
			query.setCriteria(new Criteria(Column.getColumn("FcCopyObjectFields", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0));
			query.addSelectColumn(Column.getColumn(null, "*"));
			dataObject = CommonUtil.getPersistence().get(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObject;
	}

	private static DataObject getCopyObjectMappingDO(Long templateCategoryId, Long loginId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("FcCopyObjectFieldsMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
		crit = crit.and(new Criteria(Column.getColumn("FcCopyObjectFieldsMapping", "LOGIN_ID"), loginId, 0));
		return DataAccess.get("FcCopyObjectFieldsMapping", crit);
	}
	
	/**
	 * Saves the copy object fields selected by the current user, replacing the previously saved ones.
	 * @param templateCategoryId The category in which objects will be copied.
	 * @param loginId The login id of the current user.
	 * @param fields An arraylist of all the field IDs selected by the current user for copy operation.
	 */
	public static void saveCopyFields(Long templateCategoryId, Long loginId, ArrayList fields) {
		try {
			// An empty list returns early and leaves the earlier saved selection in place. This
			// means a user can never clear a saved selection down to zero fields through this
			// method.
			if(fields.size() > 0) {
				Criteria crit = new Criteria(Column.getColumn("FcCopyObjectFieldsMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
				crit = crit.and(new Criteria(Column.getColumn("FcCopyObjectFieldsMapping", "LOGIN_ID"), loginId, 0));
				// The old rows are deleted before the new ones are added, so the saved set is
				// replaced rather than merged. If the add fails after the delete, the user is left
				// with no saved rows.
				DataAccess.delete("FcCopyObjectFieldsMapping", crit);
				
				DataObject addDo = CommonUtil.getPersistence().constructDataObject();
				for(int i = 0; i < fields.size(); i++) {
					Row row = new Row("FcCopyObjectFieldsMapping");
					row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
					row.set("LOGIN_ID", loginId);
					// Entries must be String ids. Any other type fails the cast, and a non-numeric
					// string fails parsing. Either failure aborts the whole save after the delete
					// has already run.
					row.set("FIELD_ID", Long.parseLong((String)fields.get(i)));
					addDo.addRow(row);
				}
				CommonUtil.getPersistence().add(addDo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets the json array of the fields in the current layout.
	 * @param layoutJsonText The layout json in string format.
	 * @param isExecutionPage The page for which fields are being got, execution page or builder page.
	 * @param templateCategoryId The object category which is used to identify the fields.
	 * @param loginId The login id of the current user, this is used get the fields saved by the user.
	 * @return {@link JSONArray} of the fields in the current layout.
	 */
	public static JSONArray getFieldOptionsList(String layoutJsonText, Boolean isExecutionPage, Long templateCategoryId, Long loginId) 
	{
		JSONArray layoutTabFieldsJsonArray = new JSONArray();
		try
		{
			JSONObject fcLayoutJsonObj = new JSONObject(layoutJsonText);
			FcLayout fcLayout = new FcLayout();
			fcLayout.init(fcLayoutJsonObj);

			ArrayList<FcLayoutTab> fcLayoutTabList = fcLayout.getFcLayoutTabList();
			
//			Get all the copy object fields with their selection state for the current user.
			Hashtable savedFields = getCopyObjectAvailableFields(templateCategoryId, loginId);
			
//			Get all the fields last saved by the current user. This is applicable for Custom Fields.
			ArrayList lastSavedFields = getLastSavedFields(templateCategoryId, loginId);
			
			// A failure anywhere in the walk is only printed, and whatever tabs were built up to
			// that point are returned.
			for(int i = 0; i < fcLayoutTabList.size(); i++)
			{
				FcLayoutTab fcLayoutTab = fcLayoutTabList.get(i);
				String fcLayoutTabName = fcLayoutTab.getTabName();
				
				ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTab.getFcLayoutSubTabGroupList();
				
				JSONArray fieldsJsonArray = new JSONArray();
				
				for(int j =0; j < fcLayoutSubTabGroupList.size(); j++)
				{
					FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(j);
					fcLayoutSubTabGroup.getIsCustomTab();
					ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
															
					for(int k=0; k < fcLayoutSubTabList.size(); k++)
					{
						FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(k);
						ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupList = fcLayoutSubTab.getFcLayoutFieldGroupsList();
						
						for(int l = 0; l < fcLayoutFieldGroupList.size(); l++)
						{
							FcLayoutFieldGroup fcLayoutFieldGroup = fcLayoutFieldGroupList.get(l);
							
//							Hidden field groups are skipped as a whole.
							boolean isHidden = fcLayoutFieldGroup.getIsHidden();
							if(!isHidden)
							{
								ArrayList<FcLayoutField> fcLayoutFieldsList = fcLayoutFieldGroup.getFcLayoutFieldsList();
								for(int m = 0; m < fcLayoutFieldsList.size(); m++)
								{
									Boolean updateJsonArray = false;
									FcLayoutField fcLayoutField = fcLayoutFieldsList.get(m);
									Long fieldId = fcLayoutField.getFieldId();
									
//									Get selected/unselected by the current user for the copy object fields.
									Object isSelected = savedFields.get(fieldId);
									
									if(isSelected != null) {
										updateJsonArray = true;
									} else {
										// Custom fields are absent from the copy-field table, so
										// they use the user's last saved list instead. Other
										// fields without an entry are never listed.
										if(fcLayoutField.getIsCustomField()) {
											updateJsonArray = true;
//											custom fields take the last saved selection.
											isSelected = lastSavedFields.contains(fieldId);
										}
									}
									
									if(updateJsonArray) {
//										On the execution page, read-only, hidden and unauthorized fields are left out.
										if (isExecutionPage && (fcLayoutField.getIsReadOnly() || fcLayoutField.getIsHidden() || !fcLayoutField.getIsAuthorized())) {
										} else {
											JSONObject fieldJsonObj = new JSONObject();
											fieldJsonObj.put("fieldId", fieldId);
											fieldJsonObj.put("layoutFieldName", fcLayoutField.getAttribDisplayText());
											fieldJsonObj.put("isSelected", (Boolean) isSelected);
											fieldsJsonArray.put(fieldJsonObj);
										}
									}
								}
							}
						}
					}						
				}
				
				// Tabs that end up with no listable fields are left out entirely, so the result
				// never holds an empty "fieldsarray".
				if(fieldsJsonArray.length() > 0 ){
					JSONObject layoutTabFeildsJsonObj = new JSONObject();
					layoutTabFeildsJsonObj.put("tabName", fcLayoutTabName);
					layoutTabFeildsJsonObj.put("fieldsarray",fieldsJsonArray);
					layoutTabFieldsJsonArray.put(layoutTabFeildsJsonObj);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return layoutTabFieldsJsonArray;
	}	
	
	/**
	 * Gets all the fields last saved by the current user, or the default copy fields if none are saved.
	 * @param templateCategoryId The object category.
	 * @param loginId The login id of the current user.
	 */
	public static ArrayList getLastSavedFields(Long templateCategoryId, Long loginId) {
		// When the user has saved a selection, this returns those saved ids. Otherwise it returns
		// the ids flagged IS_DEFAULT_COPY. The list is empty when the category has no fields or
		// the lookup fails.
		ArrayList lastSavedFieldsList = new ArrayList();
		DataObject dataObject = getCopyObjectSavedDO(templateCategoryId);
		try {
			if(dataObject != null && !dataObject.isEmpty()) {
				DataObject mappingDO = getCopyObjectMappingDO(templateCategoryId, loginId);
				if(!mappingDO.isEmpty()) {
					Iterator it = mappingDO.getRows("FcCopyObjectFieldsMapping");
					while(it.hasNext()) {
						Row r = (Row)it.next();
						Long fieldId = (Long) r.get("FIELD_ID");
						lastSavedFieldsList.add(fieldId);
					}
				} else {
					Iterator it = dataObject.getRows("FcCopyObjectFields");
					while(it.hasNext()) {
						Row r = (Row)it.next();
						if((Boolean) r.get("IS_DEFAULT_COPY")) {
							Long fieldId = (Long) r.get("FIELD_ID");
							lastSavedFieldsList.add(fieldId);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lastSavedFieldsList;
	}
}
