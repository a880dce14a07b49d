package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.cache.LayoutCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers that stage or write layout and custom-field rows; most add rows to a caller's DataObject
 * and leave persisting to the caller.
 */
public class FcLayoutUpdateHandler implements FcLayoutConstants ,FcLayoutRhsConstants{
    
    private static Logger logg = Logger.getLogger("FcLogger");
    
    /**
     * Keeps only the logged-in tech's mapping rows for this layout when that tech has a scoped
     * (not 'All') entry for the category; otherwise clears every mapping of the layout. Errors are
     * printed and swallowed, so callers never see a failure.
     */
    public static void updateDomainForDelegatedTemplate(Long loginId, Long layoutId, Long templateCategoryId, String layoutDomain) {
        try {
            String allLayoutMappingTableName = "FcHDTtoAllLayoutMapping";
            String layoutMappingTableName = "FcHDTtoLayoutMapping";

            //To check whether the logged in tech has an entry in FcHDTtoAllLayoutMapping table without 'All' selected
            Criteria cri = new Criteria(Column.getColumn(allLayoutMappingTableName, "TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn(allLayoutMappingTableName, "LOGIN_ID"),loginId,QueryConstants.EQUAL));
            // NOT_EQUAL true also matches rows whose flag is false; whether a null flag matches
            // depends on the database's comparison of nulls.
            cri = cri.and(new Criteria(Column.getColumn(allLayoutMappingTableName, "IS_ALL_SELECTED"),Boolean.valueOf(true),QueryConstants.NOT_EQUAL));

            SelectQuery query = new SelectQueryImpl(Table.getTable(allLayoutMappingTableName));
            query.setCriteria(cri);
            query.addSelectColumn(Column.getColumn(allLayoutMappingTableName, "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn(allLayoutMappingTableName, "TEMPLATE_CATEGORY_ID"));
            query.addSelectColumn(Column.getColumn(allLayoutMappingTableName, "TYPE_OF_DATA"));

            DataObject dObject = CommonUtil.getPersistence().get(query);

            if(!dObject.isEmpty()) {
                //If technician has such an entry then update the layout domain name
                cri = new Criteria(Column.getColumn(layoutMappingTableName, "LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
                cri = cri.and(new Criteria(Column.getColumn(layoutMappingTableName, "LOGIN_ID"),loginId,QueryConstants.EQUAL));
                cri = cri.and(new Criteria(Column.getColumn(layoutMappingTableName, "TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL));

                UpdateQuery updateQuery = new UpdateQueryImpl(layoutMappingTableName);
                updateQuery.setCriteria(cri);
                updateQuery.setUpdateColumn("DOMAIN_NAME", layoutDomain);

                // The update runs before the delete, and the two are not in one transaction here,
                // so a failure between them leaves the domain updated but other techs' mappings
                // still present.
                DataAccess.update(updateQuery);

                //Delete from FcHDTtoLayoutMapping where layout_id = layoutId and login_id != loginId
                cri = new Criteria(Column.getColumn(layoutMappingTableName, "LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
                cri = cri.and(new Criteria(Column.getColumn(layoutMappingTableName, "LOGIN_ID"),loginId,QueryConstants.NOT_EQUAL));

                // Removes other techs' mappings of the same layout, leaving only this tech's row.
                DataAccess.delete(layoutMappingTableName, cri);
            } else {
                //Delete from FcHDTtoLayoutMapping where layout_id = layoutId
                cri = new Criteria(Column.getColumn(layoutMappingTableName, "LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
                // No scoped entry for this tech, so every mapping of the layout is dropped, this
                // tech's included.
                DataAccess.delete(layoutMappingTableName, cri);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Despite the name, this only deletes the default-layout mappings for the layout; exceptions
     * are printed and swallowed.
     */
    public static void updateDefaultLayoutMapping(Long layoutId) {
        try {
            Criteria cri = new Criteria(Column.getColumn("FcHDTtoDefaultLayoutMapping", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
            DataAccess.delete("FcHDTtoDefaultLayoutMapping", cri);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns false on any exception instead of throwing; true means the delete ran, not that any
     * row matched.
     */
    public static boolean deleteDomainTemplates(String domainName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            CommonUtil.getPersistenceNT().delete(criteria);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Only stages the row in dataObj; nothing is written until the caller persists it.
     */
    public static void saveCustomFieldInProductData(Long fieldId, Long componentId, String displayName, Long fieldGroupId, String dataType, DataObject dataObj) throws Exception{
        Row fieldRow = new Row("FcFields");
        String attribDisplayText = FcLayoutUtil.getAttribDisplayText(displayName);
        fieldRow.set("FIELD_ID", fieldId);
        fieldRow.set("FIELD_GROUP_ID", fieldGroupId);
        fieldRow.set("FIELD_NAME", displayName);
        fieldRow.set("DEFAULT_COMPONENT_ID", componentId);
        fieldRow.set("ATTRIB_DISPLAY_TEXT", attribDisplayText);
        fieldRow.set("IS_CUSTOM_FIELD", true);
        
        String validationId = ADSMPersUtil.getSyMParameter("VALIDATION_ID");
        // The validation id is attached only to integer-typed fields, compared case-sensitively
        // here, unlike addNewField.
        if(validationId != null && !validationId.equals("") && ("INTEGER".equals(dataType) || "BIGINT".equals(dataType))){
            
            fieldRow.set("VALIDATION_IDS", validationId);
        }
        dataObj.addRow(fieldRow);
        logg.log(Level.INFO," Successfully Added the Custom Field.. Field Id : "+fieldId+"... Field Name : "+displayName);
    }

    /**
     * Assumes exactly one FcFields row for the id; if none exists getRow returns null and the set
     * call throws. Both names are rewritten so they stay in step.
     */
    public static void updateFieldNameInProductData(Long fieldId, String fieldName) throws Exception {
        String attribDisplayText = FcLayoutUtil.getAttribDisplayText(fieldName);
        Criteria updateCriteria = new Criteria(Column.getColumn("FcFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
        DataObject updateDO = CommonUtil.getPersistence().get("FcFields", updateCriteria);
        Row fieldRow = null;
        fieldRow = updateDO.getRow("FcFields");
        fieldRow.set("FIELD_NAME", fieldName);
        fieldRow.set("ATTRIB_DISPLAY_TEXT", attribDisplayText);
        updateDO.updateRow(fieldRow);
        CommonUtil.getPersistence().update(updateDO);
    }
    
    /**
     * Every layout's copy of the field gets the raw name, not the derived attrib text used in
     * FcFields. With no matching rows the update is a no-op.
     */
    public static void updateFieldNameInConfiguredData(Long fieldId, String fieldName) throws Exception {
        Criteria updateCriteria = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
        DataObject updateDO = CommonUtil.getPersistence().get("FcLayoutFields", updateCriteria);
        Iterator it = updateDO.getRows("FcLayoutFields");
        while(it.hasNext()) {
            Row row = (Row)it.next();
            row.set("ATTRIB_DISPLAY_TEXT", fieldName);
            updateDO.updateRow(row);
        }
        CommonUtil.getPersistence().update(updateDO);
    }
    
    public static void mapFieldToAttribute(Long fieldId, Integer attributeId, DataObject dataObj) throws Exception {
            Row fieldRow = new Row("FcFieldToAttributes");
            fieldRow.set("FIELD_ID", fieldId);
            fieldRow.set("ATTRIB_ID", attributeId);
            dataObj.addRow(fieldRow);
    }

    public static void mapFieldToTemplateCategoryId(Long fieldId, Long templateCategoryId, DataObject dataObj) throws Exception {
            Row fieldRow = new Row("FcTemplateCategoryToFields");
            fieldRow.set("FIELD_ID", fieldId);
            fieldRow.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
            // The LHS sub tab is looked up per call, so adding the row has a read as a side
            // effect.
            fieldRow.set("LHS_SUB_TAB_ID", FcLayoutUtil.getCustomLhsSubTabId(templateCategoryId));
            dataObj.addRow(fieldRow);
    }

    public static void mapFieldToComponents(Long fieldId, ArrayList<Long> supportedComponents, DataObject dataObj) throws Exception {
        for (Long componentId : supportedComponents)
        {
            mapFieldToComponent(fieldId, componentId, dataObj);
        }
    }
    
    public static void mapFieldToComponent(Long fieldId, Long componentId, DataObject dataObj) throws Exception {
        Row fieldRow = new Row("FcFieldsToComponents");
        fieldRow.set("FIELD_ID", fieldId);
        fieldRow.set("COMPONENT_ID", componentId);
        dataObj.addRow(fieldRow);
    }

    public static void mapFieldToDialogMenus(Long fieldId, ArrayList<Long> supportedComponents, DataObject dataObj) throws Exception {
        for (Long componentId : supportedComponents)
        {
            mapFieldToDialogMenus(fieldId, componentId, dataObj);
        }
    }
    
    /**
     * Each component gets all three menus in both the total and the view tables, six rows in all;
     * the two tables are filled in the same order.
     */
    public static void mapFieldToDialogMenus(Long fieldId, Long componentId, DataObject dataObj) throws Exception {
            mapFieldToTotalDialogMenus(fieldId, componentId, FcExecuteActionConstants.mandatoryMenuId, dataObj);
            mapFieldToTotalDialogMenus(fieldId, componentId, FcExecuteActionConstants.readOnlyMenuId, dataObj);
            mapFieldToTotalDialogMenus(fieldId, componentId, FcExecuteActionConstants.helpCardMenuId, dataObj);
            
            mapFieldToViewDialogMenus(fieldId, componentId, FcExecuteActionConstants.mandatoryMenuId, dataObj);
            mapFieldToViewDialogMenus(fieldId, componentId, FcExecuteActionConstants.readOnlyMenuId, dataObj);
            mapFieldToViewDialogMenus(fieldId, componentId, FcExecuteActionConstants.helpCardMenuId, dataObj);
    }

    public static void mapFieldToTotalDialogMenus(Long fieldId, Long componentId, Long dialogMenuId, DataObject dataObj) throws Exception {
        Row fieldRow = new Row("FcDialogTotalMenus");
        fieldRow.set("FIELD_ID",fieldId);
        fieldRow.set("COMPONENT_ID",componentId);
        fieldRow.set("DIALOG_MENU_ID",dialogMenuId);
        dataObj.addRow(fieldRow);
    }

    public static void mapFieldToViewDialogMenus(Long fieldId, Long componentId, Long dialogMenuId, DataObject dataObj) throws Exception {
        Row fieldRow = new Row("FcDialogViewMenus");
        fieldRow.set("FIELD_ID",fieldId);
        fieldRow.set("COMPONENT_ID",componentId);
        fieldRow.set("DIALOG_MENU_ID",dialogMenuId);
        dataObj.addRow(fieldRow);
    }
    
    public static void deleteCustomFieldInProductData(Long fieldId) throws Exception{
        Criteria cri = new Criteria(Column.getColumn("FcFields","FIELD_ID"),fieldId,QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(cri);
    }
    
    public static void deleteCustomFieldInAllLayout(Long fieldId) throws Exception{
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields","FIELD_ID"),fieldId,QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(cri);
    }

    /**
     * Unlike the other delete helpers, this one swallows its exception, so a failure here does not
     * stop a caller's wider delete.
     */
    public static void deleteCustomFieldInRulesDetails(Long fieldId){
        try{
        Criteria cri = new Criteria(Column.getColumn("FcFieldsInRuleDetails","FIELD_ID"),fieldId,QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(cri);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns 1 when the insert fails, so a caller cannot tell a failure from a real id of 1.
     */
    public static Long createFieldGroup(Long subTabId, AdventNetResourceBundle rb) {
        Long fieldGroupId = 1L;
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row fieldGroupRow = new Row("FcLayoutFieldGroups");
            fieldGroupRow.set("SUB_TAB_ID", subTabId);
            fieldGroupRow.set("FIELD_GROUP_NAME", rb.getString("admp.mgmt.fc_layout_title.text_custom_attributes"));
            fieldGroupRow.set("FIELD_GROUP_SEQ", 1);
            dataObj.addRow(fieldGroupRow);
            CommonUtil.getPersistence().add(dataObj);
            // Fills the generated FIELD_GROUP_ID into the row; without it the get below would
            // return null.
            DataAccess.fillGeneratedValues(dataObj);
            fieldGroupId = (Long) fieldGroupRow.get("FIELD_GROUP_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fieldGroupId;
    }
    
    public static void addCustomToAttributeMapping(Long templateCategoryId, Integer attributeId, Long customId, Long fieldId, DataObject dataObj) throws Exception {
        Row row = new Row("FcCustomToAttributes");
        row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
        row.set("ATTRIB_ID", attributeId);
        row.set("CUSTOM_ID", customId);
        row.set("FIELD_ID", fieldId);
        dataObj.addRow(row);
    }

    /**
     * Stages the layout field and, for component 1 only, its grey text row keyed by the generated
     * LAYOUT_FIELD_ID.
     */
    public static void addNewField(Long fieldId,Long fieldGroupId, Integer attribSeq,Long componentId, String displayName, String greyText, boolean isCustomField,String dataType, DataObject dataObj) throws Exception {
            Row fieldRow = new Row("FcLayoutFields");
            fieldRow.set("FIELD_ID", fieldId);
            fieldRow.set("ATTRIB_SEQ",attribSeq);
            fieldRow.set("COMPONENT_ID",componentId);
            fieldRow.set("FIELD_GROUP_ID",fieldGroupId);
            fieldRow.set("ATTRIB_DISPLAY_TEXT",displayName);
            fieldRow.set("IS_CUSTOM_FIELD",isCustomField);

            String validationId = ADSMPersUtil.getSyMParameter("VALIDATION_ID");
            // equalsIgnoreCase on dataType throws on null input, whereas
            // saveCustomFieldInProductData tolerates null.
            if(validationId != null && !validationId.equals("") && (dataType.equalsIgnoreCase("INTEGER") || dataType.equalsIgnoreCase("BIGINT"))){

                fieldRow.set("VALIDATION_IDS", validationId);
            }

            dataObj.addRow(fieldRow);
            // Generated values are filled in early so the grey text row can reference
            // LAYOUT_FIELD_ID before anything is persisted.
            DataAccess.fillGeneratedValues(dataObj);
            Long layoutFieldId = (Long)fieldRow.get("LAYOUT_FIELD_ID");
            if(componentId.intValue()==1) {
                addGreyTextInFields(componentId, layoutFieldId, greyText, dataObj);
            }
    }

    public static void addGreyTextInFields(Long componentId, Long layoutFieldId, String greyText, DataObject dataObj)throws Exception{
        String tableName = FcDefaultLayout.getInstance().getLayoutDataTableName(componentId);
        Row fieldRow = new Row(tableName);
        fieldRow.set("LAYOUT_FIELD_ID", layoutFieldId);
        fieldRow.set("GREY_TEXT",greyText);
        dataObj.addRow(fieldRow);
    }

    /**
     * Adds the field to each distinct default layout of the category: the execute layout, the
     * creation layout if different, the bulk-edit layout for the user-creation category, and the
     * all-fields layout if different from the execute one.
     */
    public static void addCustomFieldInDefaultLayout(Long templateCategoryId, Long fieldId, Long componentId, String displayName, String greyText, String dataType, DataObject dataObj) throws Exception{
        Long layoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, true);
        addCustomFieldInDefaultLayout(templateCategoryId,fieldId,componentId,displayName,greyText,dataType,dataObj,layoutId);

        Long creationDefaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, false);
        if( !(layoutId.equals(creationDefaultLayoutId)) ) {
            addCustomFieldInDefaultLayout(templateCategoryId, fieldId, componentId, displayName, greyText, dataType, dataObj, creationDefaultLayoutId);
        }
        // compareTo avoids the reference comparison that == would do on boxed Longs.
        if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
            Long bulkEditDefaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, Integer.valueOf(2));
            addCustomFieldInDefaultLayout(templateCategoryId, fieldId, componentId, displayName, greyText, dataType, dataObj, bulkEditDefaultLayoutId);
        }

        Long allFieldsDefaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, Integer.valueOf(FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE.intValue()));
        // Only compared with the execute layout, so if the all-fields layout equals the creation
        // layout the field is staged twice.
        if( !(layoutId.equals(allFieldsDefaultLayoutId)) ) {
            addCustomFieldInDefaultLayout(templateCategoryId, fieldId, componentId, displayName, greyText, dataType, dataObj, allFieldsDefaultLayoutId);
        }
    }
    
    /**
     * Appends the field at the end of the layout's custom group, e.g. if the last field has seq 4
     * the new one gets 5; an empty or newly created group starts at 1.
     */
    public static void addCustomFieldInDefaultLayout(Long templateCategoryId, Long fieldId, Long componentId, String displayName, String greyText, String dataType, DataObject dataObj,Long layoutId)throws Exception{
            Long fieldGroupId = null;
            Integer attribSeq = 1;
            FcLayoutFieldGroup fieldGroupObj = FcLayoutUtil.getCustomFieldGroup(layoutId);

            if(fieldGroupObj == null) {
                // The group is inserted and committed at once, while the field itself is only
                // staged, so the group can remain if the caller never persists dataObj.
                fieldGroupId = createNewFieldGroupInCustomTab(layoutId);
                logg.log(Level.INFO,"There is no Field Group under Custom in the default Layout.. Layout Id : "+layoutId+".. Template Category Id : "+templateCategoryId+"... New Field Group Id : "+fieldGroupId);
            }else { 
                fieldGroupId = fieldGroupObj.getFieldGroupId();
                ArrayList<FcLayoutField> fcLayoutFieldList = fieldGroupObj.getOrderedFcLayoutFieldsList();
                int length = fcLayoutFieldList.size();
                if(length > 0){
                    FcLayoutField lastField = fcLayoutFieldList.get(fcLayoutFieldList.size()-1);
                    attribSeq = lastField.getAttribSeq() + 1;
                }
            }
            addNewField(fieldId,fieldGroupId,attribSeq, componentId, displayName, greyText, true,dataType, dataObj);
    }

    /**
     * Creates a group in the first sub tab of each custom sub-tab group; if several exist, only
     * the id of the last one is returned, and null if none exists.
     */
    public static Long createNewFieldGroupInCustomTab(Long layoutId) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        FcLayout fcLayout = new FcLayout(layoutId, rb);
        Long fieldGroupId = null;
        ArrayList<FcLayoutTab> fcLayoutTabList = fcLayout.getFcLayoutTabList();
        for (int i=0;i < fcLayoutTabList.size() ; i++){
            FcLayoutTab fcLayoutTab = fcLayoutTabList.get(i);
            ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTab.getFcLayoutSubTabGroupList();
            for (int j =0;j < fcLayoutSubTabGroupList.size(); j++){
                FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(j);
                Boolean isCustomTab = fcLayoutSubTabGroup.getIsCustomTab();
                // A null isCustomTab would throw here when unboxed.
                if(isCustomTab) {
                    ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
                    // Assumes every custom sub-tab group has at least one sub tab; an empty list
                    // throws.
                    FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(0);
                    Long subTabId = fcLayoutSubTab.getSubTabId();
                    fieldGroupId = createFieldGroup(subTabId, rb);
                }
            }
        }
        return fieldGroupId;
    }

    /**
     * Applies the settings to both user-creation default layouts, then evicts both from the cache
     * so later reads see the change rather than stale entries.
     */
    public static void setDefaultNamingFormatSettings(ArrayList defaultValuesList, Long loginId) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        Long userCreationTemplateDefaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(FcExecuteActionConstants.userCreationTemplateCategoryId, false);
        Long userCreationExecuteDefaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(FcExecuteActionConstants.userCreationTemplateCategoryId, true);
        setDefaultNamingFormatSettings(defaultValuesList,loginId,userCreationTemplateDefaultLayoutId,rb);
        setDefaultNamingFormatSettings(defaultValuesList,loginId,userCreationExecuteDefaultLayoutId,rb);
        LayoutCache.getInstance().remove(userCreationTemplateDefaultLayoutId);
        LayoutCache.getInstance().remove(userCreationExecuteDefaultLayoutId);
    }

}
