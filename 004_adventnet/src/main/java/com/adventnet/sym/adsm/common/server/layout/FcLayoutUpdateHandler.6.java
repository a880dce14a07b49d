package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class FcLayoutUpdateHandler implements FcLayoutConstants, FcLayoutRhsConstants {

    private static Logger logg = Logger.getLogger("FcLogger");

    /**
     * Method to update template Layout.
     *
     * @param  fcRhsLayout         FcLayout
     *
     * @param  rb                 AdventNetResourceBundle
     *
     * @param  tamplateCategoryId Long
     *
     * @param  templateId         Long
     *
     * @param  addField            Boolean
     *
     * @param  selectedIamApps     ArrayList
     *
     * @param  bulkEditedIamApps   ArrayList
     *
     * @return                    Hashtable<String,Object>
     *
     * @throws  Exception
     */
    public static Hashtable<String, Object> updateLayout(FcLayout fcRhsLayout, AdventNetResourceBundle rb, Long tamplateCategoryId, Long templateId,
    Boolean addField, ArrayList selectedIamApps, ArrayList bulkEditedIamApps) throws Exception {
        Hashtable<String, Object> resultHash = new Hashtable<String, Object>();
        /*
         * toBeAddedField holds the fields (FcLayoutField) that are available in the
         * given layout but not in the Template. Structure of the Hashtable is as
         * follows Key : sub tab type and Value : ArrayList which contains FcLayoutFields.
         */
        Hashtable<String, ArrayList<FcLayoutField>> toBeAddedField = new Hashtable<String, ArrayList<FcLayoutField>>();
        DataObject dataObj = FcLayoutViewHandler.getFcLayoutDO(templateId,tamplateCategoryId);
    	Criteria updateCriteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), templateId, 0);
	    dataObj.merge(CommonUtil.getPersistence().get("FcLayout", updateCriteria));
        try {
            Hashtable<Long, JSONObject> errorHandler = new Hashtable<Long, JSONObject>();
            ArrayList<FcLayoutTab> fcTabList = fcRhsLayout.getFcLayoutTabList();
            /*
             * Update Row using IComponent implementation 
             */
            for (FcLayoutTab fcTab : fcTabList) {
                ArrayList<FcLayoutSubTabGroup> fcSubTabGroupList = fcTab.getFcLayoutSubTabGroupList();
                for (FcLayoutSubTabGroup fcSubTabGroup : fcSubTabGroupList) {
                    ArrayList<FcLayoutSubTab> fcSubTabList = fcSubTabGroup.getFcLayoutSubTabList();
                    for (FcLayoutSubTab fcSubTab : fcSubTabList) {
                        ArrayList<FcLayoutFieldGroup> fcFieldGroupsList = fcSubTab.getFcLayoutFieldGroupsList();
                        for (FcLayoutFieldGroup fcFieldGroup : fcFieldGroupsList) {
                            ArrayList<FcLayoutField> fcFieldsList = fcFieldGroup.getFcLayoutFieldsList();
                            for (FcLayoutField fcField : fcFieldsList) {
                                /*
                                 * Updates the fields row according to the component.
                                 */
                                if(fcField.getIsEnabledForBulkEdit()) {
                                    IComponent iComponent = fcField.getIComponent();
                                    if (iComponent != null && FcLayoutUtil.isValidComponentId(fcField.getComponentId())) {
                                        Boolean isSuccess = false;
                                        // Component 24 is the only one whose updateRow also
                                        // receives the layout's domain name; every other component
                                        // uses the four-argument overload.
                                        if(fcField.getComponentId().intValue() == 24){
                                            isSuccess = iComponent.updateRow(fcField, dataObj, errorHandler, rb, fcRhsLayout.getDomainName());
                                        }
                                        else {
                                            isSuccess = iComponent.updateRow(fcField, dataObj, errorHandler, rb);
                                        }
                                        // A failed update is classified by the JSON entry the
                                        // component left in errorHandler under this field's id.
                                        // FIELD_UNAVAILABILITY queues the field for insertion and
                                        // SEVERE aborts the whole update, but both only when
                                        // addField is true; WARNING is left in errorHandler for
                                        // the status message.
                                        if (!isSuccess) {
                                            JSONObject json = errorHandler.get(fcField.getFieldId());
                                            if (json != null && json.has("SEVERITY")) {
                                                String errorSeverity = json.getString("SEVERITY");
                                                if (errorSeverity.equalsIgnoreCase("FIELD_UNAVAILABILITY") && addField) {
                                                    addFieldtoHash(fcSubTab.getSubTabType(), fcField, toBeAddedField);
                                                }else if (errorSeverity.equalsIgnoreCase("SEVERE") && addField) {
                                                    throw new Exception(json.getString("MESSAGE"));
                                                }else if(errorSeverity.equalsIgnoreCase("WARNING")){
                                                }
                                            } else {
                                                Long defCompId = fcField.getComponentId();
                                                Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcField.getFieldId(), 0);
                                                // Assumes the template has a row for this FIELD_ID;
                                                // if getRow returns null, r.get throws and the whole
                                                // update reports failure.
                                                Row r =  dataObj.getRow("FcLayoutFields",cri);
                                                Long templateCompId = (Long)r.get("COMPONENT_ID");
                                                Long templateLayoutFieldId = (Long)r.get("LAYOUT_FIELD_ID");
                                                // The template uses a different component for this field
                                                if (!defCompId.equals(templateCompId)) {
                                                FcLayoutField fcField1 = fcField.clone();
                                                fcField1.setComponentId(templateCompId);
                                                fcField1.setLayoutFieldId(templateLayoutFieldId);
                                                String dataProviderClassName = FcDefaultLayout.getInstance().getDataProviderClass(templateCompId);
                                                Class dataProviderClass = Class.forName(dataProviderClassName);
                                                iComponent = (IComponent) dataProviderClass.newInstance();
                                                iComponent.updateRowWithComponentSwitch(fcField1, defCompId, dataObj, errorHandler, rb);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Missing fields are added before the DataObject is persisted, so they are written in
            // the same update call as the changed rows.
            if (!toBeAddedField.isEmpty()) {
                addMissingFieldsToLayout(dataObj, templateId, rb, fcRhsLayout.getDomainName(), tamplateCategoryId, fcRhsLayout, toBeAddedField);
            }
            // MODIFIED_TIME is stamped in epoch milliseconds on every successful pass, even when
            // no field actually changed.
            Row fcLayoutRow = dataObj.getRow("FcLayout");
	        fcLayoutRow.set("MODIFIED_TIME", Long.valueOf(new Date().getTime()));
	        dataObj.updateRow(fcLayoutRow);
            updateIamAppIdsToDO( dataObj, selectedIamApps, bulkEditedIamApps, templateId);
            CommonUtil.getPersistence().update(dataObj);
            resultHash.put("IS_SUCCESS", Boolean.TRUE);
            resultHash.put("STATUS", constructStatusMessage(errorHandler, rb));
        } catch (Exception e) {
            e.printStackTrace();
            resultHash.put("IS_SUCCESS", Boolean.FALSE);
            resultHash.put("STATUS", e.getMessage());
        }
        return resultHash;
    }

    /**
     * Adds the fields to the Layout, if the fields are not available in the layout, but
     * available in the default.
     *
     * @param  rb
     *
     * @param    fcRhsLayout
     * @param    toBeAddedFields
     *
     * @throws DataAccessException
     */
    private static void addMissingFieldsToLayout(DataObject dataObj,Long templateId, AdventNetResourceBundle rb, String domainName, Long tamplateCategoryId, FcLayout fcRhsLayout,
                                                 Hashtable<String, ArrayList<FcLayoutField>> toBeAddedFields) throws DataAccessException {
        // The tab list is rebuilt from the merged DataObject, so field groups and sequences
        // reflect the template being edited, not the incoming layout.
        ArrayList<FcLayoutTab> tabList = FcLayoutViewHandler.updateTabList(domainName, rb, dataObj, tamplateCategoryId, templateId);
        Enumeration <String> enumerator = toBeAddedFields.keys();
        ArrayList<FcLayoutFieldGroup> filedGroupList = new ArrayList<FcLayoutFieldGroup>();
        /*
         * Construct Hashtable,
         * Key : String (sub tab type)
         * Value : Properties which
         *  	   FIELD_GROUP_ID : FIELD_GROUP_ID of the last field group in the sub tab
         *  	   LAST_FIELD_GROUP_LARGEST_SEQUENCE_ID : largest ATTRIB_SEQ of the fields in that field group
         */
        Hashtable<String,Properties> lastfieldGroupHash = new Hashtable<String,Properties>();
        for (FcLayoutTab fcTab : tabList) {
            ArrayList<FcLayoutSubTabGroup> fcSubTabGroupList = fcTab.getFcLayoutSubTabGroupList();
            for (FcLayoutSubTabGroup fcSubTabGroup : fcSubTabGroupList) {
                ArrayList<FcLayoutSubTab> fcSubTabList = fcSubTabGroup.getFcLayoutSubTabList();
                for (FcLayoutSubTab fcSubTab : fcSubTabList) {
                    ArrayList<FcLayoutFieldGroup> fcFieldGroupsList = fcSubTab.getFcLayoutFieldGroupsList();
                    Iterator itr = fcFieldGroupsList.iterator();
                    while(itr.hasNext()) {
                        FcLayoutFieldGroup fcFieldGroup = (FcLayoutFieldGroup)itr.next();
                        // Only the last field group of each sub tab type is recorded, and only the
                        // first sub tab seen for a given type, because a key already present is
                        // never overwritten.
                        if (!lastfieldGroupHash.containsKey(fcSubTab.getSubTabType()) && !itr.hasNext()) {
                            // Starting at 0 means a group whose fields all have ATTRIB_SEQ 0 or
                            // less yields 0, and the appended fields are numbered from 1.
                            Integer lastfieldGroupSequenceId = 0;
                            for (FcLayoutField fcField : fcFieldGroup.getFcLayoutFieldsList()) {
                                if (fcField.getAttribSeq() > lastfieldGroupSequenceId) {
                                    lastfieldGroupSequenceId =  fcField.getAttribSeq();
                                }
                            }
                            Properties prop = new Properties();
                            prop.put("FIELD_GROUP_ID", fcFieldGroup.getFieldGroupId());
                            prop.put("LAST_FIELD_GROUP_LARGEST_SEQUENCE_ID", lastfieldGroupSequenceId);
                            lastfieldGroupHash.put(fcSubTab.getSubTabType(), prop);
                        }
                    }
                }
            }
        }
        while (enumerator.hasMoreElements()) {
            String tabType = enumerator.nextElement();
            Properties prop = lastfieldGroupHash.get(tabType);
            // A sub tab type with no field group in the template is skipped, so its queued fields
            // are silently not added.
            if (prop != null) {
                Long fieldGroupId = (Long)prop.get("FIELD_GROUP_ID");
                Integer lastfieldGroupSequenceId = (Integer) prop.get("LAST_FIELD_GROUP_LARGEST_SEQUENCE_ID");
                ArrayList<FcLayoutField> fieldList = toBeAddedFields.get(tabType);
                Properties domainProp = new Properties();
                domainProp.setProperty("domainName", domainName);
                if (fieldGroupId != null) {
                    Criteria cri = new Criteria(Column.getColumn("FcLayoutFieldGroups", "FIELD_GROUP_ID"), fieldGroupId, 0);
                    try {
                    Row fieldsGroupRow = dataObj.getRow("FcLayoutFieldGroups",cri);
                    if(fieldsGroupRow != null) {
                    for (int i=0; i < fieldList.size(); i++) {
                            FcLayoutField fcField = fieldList.get(i);
                            // Appended fields continue the group's sequence. If the largest
                            // ATTRIB_SEQ is 7 and two fields are queued, they get 8 and 9 in queue
                            // order.
                            fcField.setAttribSeq(++lastfieldGroupSequenceId);
                            /*
                             * Component 156 is added to the layout as component 42,
                             * without validations.
                             */
                            if(fcField.getComponentId().equals(156L)){
                                fcField.setComponentId(42L);
                                fcField.setValidationIds("");
                            }
                            Row fcFieldRow = fcField.addRow(fieldsGroupRow,dataObj);
                            IComponent iComponent = fcField.getIComponent();
                            if (iComponent != null && FcLayoutUtil.isValidComponentId(fcField.getComponentId())) {
                              iComponent.addRow(fcFieldRow,dataObj, domainProp);
	                        }
                    }
                    }
                    }
                    catch ( Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Fields are grouped by sub tab type in the order they failed, which is the order they are
     * later appended.
     */
    private static void addFieldtoHash(String subTabType, FcLayoutField fcField, Hashtable<String, ArrayList<FcLayoutField>> toBeAddedField) {
        ArrayList<FcLayoutField> fcFeildList = toBeAddedField.get(subTabType);
        if (fcFeildList == null) {
            fcFeildList = new ArrayList<FcLayoutField>();
        }
        fcFeildList.add(fcField);
        toBeAddedField.put(subTabType, fcFeildList);
    }

    /**
     * Only WARNING entries that carry both SEVERITY and MESSAGE are reported. The result is the
     * localized success text, then ", " and the warnings joined by ", ", for example "<success>,
     * msgA, msgB". With no warnings, only the success text is returned. Message order follows
     * Hashtable key enumeration, not field order.
     */
    public static String constructStatusMessage(Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) {
        StringBuilder statusMsg = new StringBuilder();
        Enumeration<Long> enumeration = errorHandler.keys();
        Boolean hasWarning = Boolean.FALSE;
        try {
            while (enumeration.hasMoreElements()) {
                Long fieldID = enumeration.nextElement();
                JSONObject json = errorHandler.get(fieldID);

                if (json != null && json.has("SEVERITY") && json.has("MESSAGE")) {
                    String errorSeverity = json.getString("SEVERITY");
                    if (errorSeverity.equalsIgnoreCase("WARNING")) {
                        hasWarning = Boolean.TRUE;
                        if (statusMsg.length() > 0) { 
                            statusMsg.append(", ");
                        }
                        statusMsg.append(json.getString("MESSAGE"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The separator is inserted before the success text is prepended, so it ends up between
        // the success text and the first warning.
        if (hasWarning) {
            statusMsg.insert(0, ", ");
        }
        statusMsg.insert(0, rb.getString("admp.mgmt.fc_layout_common.text_status_msg_successfully_updated_the_template"));
        return statusMsg.toString();
    }
    
    /**
     * bulkEditedIamApps is the scope of the change; IAM apps outside it keep their existing
     * mappings. Within it, apps that are selected but not yet mapped are added, and apps that are
     * not selected are removed. Both lists must hold Integer values to match IAMAPP_ID.
     */
    private static void updateIamAppIdsToDO(DataObject dataObj, ArrayList selectedIamApps, ArrayList bulkEditedIamApps, Long templateId) throws DataAccessException {
        ArrayList existingIamAppIds = new ArrayList();
        Criteria cri = new Criteria(Column.getColumn("FcLayoutToIAMAppId", "LAYOUT_ID"), templateId, 0);
	    // Existing mappings are merged into the DataObject first, so rows to delete are present in
	    // it and duplicates are not inserted.
	    dataObj.merge(CommonUtil.getPersistence().get("FcLayoutToIAMAppId", cri));
	    Iterator it = dataObj.getRows("FcLayoutToIAMAppId", cri );
	    while(it.hasNext()){
	        Row r1 = (Row)it.next();
	        existingIamAppIds.add((Integer)r1.get("IAMAPP_ID"));
	    }
        for(int i=0;i< bulkEditedIamApps.size();i++){
            Integer iamAppsIds =(Integer)bulkEditedIamApps.get(i);
            if(selectedIamApps.contains(iamAppsIds) && !existingIamAppIds.contains(iamAppsIds)){
	        	Row selectedIamAppsRow = new Row("FcLayoutToIAMAppId");
	        	selectedIamAppsRow.set("LAYOUT_ID", templateId);
	        	selectedIamAppsRow.set("IAMAPP_ID", iamAppsIds);
	        	dataObj.addRow(selectedIamAppsRow);    
            }
        }
        
        ArrayList<Integer> toBeRemovedIamAppIDs = new ArrayList<Integer>();
        for(int i=0; i< bulkEditedIamApps.size();i++){
            if(!selectedIamApps.contains(bulkEditedIamApps.get(i))){
                toBeRemovedIamAppIDs.add((Integer)bulkEditedIamApps.get(i));
            }
        }
        if(!toBeRemovedIamAppIDs.isEmpty()){
            cri = new Criteria(Column.getColumn("FcLayoutToIAMAppId", "LAYOUT_ID"), templateId, 0);
           	// Comparison 8 together with an array value selects rows whose IAMAPP_ID is any of the
           	// ids to remove.
           	cri = cri.and(new Criteria(Column.getColumn("FcLayoutToIAMAppId", "IAMAPP_ID"),toBeRemovedIamAppIDs.toArray(),8));
	        Iterator it1 = dataObj.getRows("FcLayoutToIAMAppId", cri );
	        while(it1.hasNext()){
	            Row r1 = (Row)it1.next();
	            dataObj.deleteRow(r1);
	        }
        }
  }
    
    /**
	 * This method will update the result data in the mapping table after updating
	 * the layout data in cutomer tables.
	 * @param loginId
	 * @throws Exception
	 */
	public static void updateResultData(Long loginId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"), loginId, 0);
	      criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
	      DataObject dataObject = CommonUtil.getPersistence().get("FcHDTtoAllLayoutMapping", criteria);
	      
	      criteria = new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"), loginId, 0);
		  criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
	      dataObject.merge(CommonUtil.getPersistence().get("FcHDTtoLayoutMapping", criteria));
	      
	      // Both mapping tables are loaded into one DataObject so the handler can update them
	      // together and they are written in a single update.
	      TechnicianDataHandler.updateHDTLayoutMappingResultData(loginId, dataObject);
	      DataAccess.update(dataObject);
	}
	
	public static String createBulkUserLayoutTempTable(Long creationId) {
		String createdTable = "";
		try {
			// A null or non-positive creationId creates nothing, and an empty string is returned.
			if((creationId != null) && (creationId > 0)) {
				String tableName = "ADSMUserBUCDetails_"+creationId;
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
				// When the table already exists, an empty string is also returned, so callers
				// cannot tell an existing table from a failure.
				if(td == null) {
					TableDefinition tableDef = new TableDefinition(false);
					tableDef.setTableName(tableName);
					ColumnDefinition colDef = new ColumnDefinition();
					colDef.setTableName(tableName);
					colDef.setColumnName("OBJECT_INDEX_ID");
					colDef.setDataType("BIGINT");
					colDef.setNullable(false);
					// OBJECT_INDEX_ID is both unique and the primary key, so each index id can
					// appear only once per temp table.
					colDef.setUnique(true);
					tableDef.addColumnDefinition(colDef);
					
					colDef = new ColumnDefinition();
					colDef.setTableName(tableName);
					colDef.setColumnName("PASSWORD");
					colDef.setDataType("SCHAR");
					colDef.setMaxLength(100);
					colDef.setNullable(true);
					tableDef.addColumnDefinition(colDef);
					
					PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
					pkDef.setName(tableName+"_PK");
					pkDef.setTableName(tableName);
					pkDef.addColumnName("OBJECT_INDEX_ID");
					tableDef.setPrimaryKey(pkDef);
					CommonUtil.getPersistence().createTable("adsm", tableDef);
					logg.log(Level.INFO, "Successfully created the temptable : "+tableName);
					createdTable = tableName;
				}
				else {
					logg.log(Level.INFO, "TempTable already exists : "+tableName);
				}
			}		
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return createdTable;
	}
	
	public static void copyIntoBulkUserLayoutTempTable(Long creationId, String tableName) {	
		try 
		{
	      	 // Does nothing unless creationId is positive and the named table is already defined
	      	 // in metadata, typically by createBulkUserLayoutTempTable.
	      	 if((creationId != null) && (creationId > 0) && (tableName != null) && !tableName.equals("")) {
	      		 TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
	      		 if(td != null) {
		      		DataObject updateObject = CommonUtil.getPersistence().constructDataObject();		  
		      		SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkObjectIndexDetails")); 
					query.addSelectColumn(Column.getColumn(null, "*"));
					// Join type 2 combined with the OBJECT_INDEX_TYPE criterion on the joined
					// table keeps only index rows that have a matching single-values row of type
					// 2.
					query.addJoin(new Join(Table.getTable("FcBulkObjectIndexDetails"), Table.getTable("FcBulkUserSingleVals"), new String[] {"OBJECT_INDEX_ID"}, new String[] {"OBJECT_INDEX_ID"}, 2));
					Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), creationId, 0);
					crit =crit.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_TYPE"), 2L, 0));
					query.setCriteria(crit);
					query.addSortColumn(new SortColumn(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), true));
					DataObject dataObj = CommonUtil.getPersistence().get(query);
					
					Iterator it = dataObj.getRows("FcBulkUserSingleVals");
					while(it.hasNext())
					{
						Row r = (Row)it.next();
						String pwd = (String)r.get("PASSWORD");
						Long objIdxId = (Long)r.get("OBJECT_INDEX_ID");
						Row row = new Row(tableName);
						row.set("OBJECT_INDEX_ID", objIdxId);
						row.set("PASSWORD", pwd);
						updateObject.addRow(row);
					}
					// All rows go in one add call. An index id already present in the table
					// violates the primary key, and the error is only logged.
					CommonUtil.getPersistence().add(updateObject);
	      		 } else {
	      			 logg.log(Level.INFO, "TempTable not exists : "+tableName);
	      		 }
	      	 }
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

	/**
	 * 
	 * @param isModification 
	 * isModification 		values
	 * 		true			It holds the Creation fieldDetails
	 * 		false			It holds the Modification fieldDetails
	 * @return 
	 * fieldDetails with FieldId as Key and the value is Properties which holds NewFieldId and ComponentIds 
	 */
	public static Hashtable getFieldDetailsForCrossCopy(boolean isModification)
    {
        Hashtable fieldDetails = new Hashtable();
        try
        {
            // The map is read through the cached persistence. On error, the entries gathered so
            // far are returned instead of an exception being thrown.
            DataObject dataObject = CommonUtil.getCachedPersistence().get("FcUserCreationModificationFieldsMapping", (Criteria)null);
            Iterator it = dataObject.getRows("FcUserCreationModificationFieldsMapping");
            while(it.hasNext()){
                Row r = (Row)it.next();
                if(isModification){
                    Properties newFieldProps = new Properties();
                    newFieldProps.put("NEW_FIELD_ID", (Long)r.get("CREATION_FIELD_ID"));
                    newFieldProps.put("NEW_COMPONENT_ID", (Long)r.get("CREATION_COMPONENT_ID"));
                    newFieldProps.put("DEFAULT_COMPONENT_ID", (Long)r.get("MODIFICATION_COMPONENT_ID"));
                    fieldDetails.put((Long)r.get("MODIFICATION_FIELD_ID"), newFieldProps);
                }
                else{
                    Properties newFieldProps = new Properties();
                    newFieldProps.put("NEW_FIELD_ID", (Long)r.get("MODIFICATION_FIELD_ID"));
                    newFieldProps.put("NEW_COMPONENT_ID", (Long)r.get("MODIFICATION_COMPONENT_ID"));
                    newFieldProps.put("DEFAULT_COMPONENT_ID", (Long)r.get("CREATION_COMPONENT_ID"));
                    fieldDetails.put((Long)r.get("CREATION_FIELD_ID"), newFieldProps);
                }
            }
            return fieldDetails;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return fieldDetails;
    }
	

	
}
