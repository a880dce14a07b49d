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
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcLayoutViewHandler implements FcLayoutConstants,FcLayoutRhsConstants{

    private static Logger logg = Logger.getLogger("FcLogger");

    /**
     * Method returns the FcFields Details based on FieldGroupId
     * 
     * @param dataObj
     * @param fieldGroupId
     * @param rb
     * @return fieldList
     */
    public static ArrayList<FcFields> getFieldList(DataObject dataObj, Long fieldGroupId, AdventNetResourceBundle rb){

        ArrayList<FcFields> fieldList = new ArrayList<FcFields>();
        // The last Criteria argument selects the comparison: 0 matches equal values, and 1 below
        // excludes them, so field 3000 never appears in the list.
        Criteria cri = new Criteria(Column.getColumn("FcFields", "FIELD_GROUP_ID"), fieldGroupId, 0);
        
        // Field id 3000 is left out of the list.
        cri = cri.and(new Criteria(Column.getColumn("FcFields", "FIELD_ID"), 3000, 1));

        Long fieldId = 0L;
        Integer iamAppId = 1;
        
        String fieldname = "";
        Long defaultComponentId = 0L;
        String attribDisplayText = "";
        Boolean isDomainSpecificField = false;
        String domainSpecificDataProviderClassName = "";
        String validationIds = "";
        Boolean isCustomField = false;
        Long systemRestrictedLength = 255L;
        ArrayList<Long>childFieldArr =  null;
        Long parentFieldId =  0L;
        try {
            Iterator rowIterator = dataObj.getRows("FcFields",cri);
            // The TreeMap keys rows by ATTRIB_SEQ, so fields come out in ascending sequence order;
            // two rows with the same sequence keep only one map entry, but the inner query below
            // fetches every row for that sequence again.
            TreeMap map = new TreeMap();
            while(rowIterator.hasNext()){
                Row r = (Row) rowIterator.next();
                Integer attribSeq = (Integer)r.get("ATTRIB_SEQ");
                map.put(attribSeq, r);
            }
            Set keys = map.keySet();
            Iterator it = keys.iterator();
            Criteria c;
            while(it.hasNext()) {
                Integer attribSeq = (Integer)it.next();
                // Re-querying by sequence on top of the group and field filters brings back all
                // rows sharing this ATTRIB_SEQ, so duplicates of a sequence are not lost even
                // though the map held one of them.
                c = cri.and(new Criteria(Column.getColumn("FcFields", "ATTRIB_SEQ"), attribSeq, 0));
                Iterator it1 = dataObj.getRows("FcFields", c);
                while(it1.hasNext())
                {
                    Row r = (Row) it1.next();
                    fieldId = (Long) r.get("FIELD_ID");
                    fieldname = rb.getString((String) r.get("FIELD_NAME"));
                    defaultComponentId = (Long) r.get("DEFAULT_COMPONENT_ID");
                    attribDisplayText =  rb.getString((String)r.get("ATTRIB_DISPLAY_TEXT"));
                    isDomainSpecificField = (Boolean)r.get("IS_DOMAIN_SPECIFIC_FIELD");
                    isCustomField = (Boolean)r.get("IS_CUSTOM_FIELD");
                    domainSpecificDataProviderClassName = (String)r.get("DOMAIN_SPECIFIC_DP_CLASS");
                    validationIds = r.get("VALIDATION_IDS") == null ? "" : (String)r.get("VALIDATION_IDS");
                    systemRestrictedLength = (Long)r.get("SYSTEM_RESTRICTED_LENGTH");
                    Criteria criteria = new Criteria(Column.getColumn("FcTemplateCategoryToFields", "FIELD_ID"), fieldId, 0);
                    Row row = dataObj.getRow("FcTemplateCategoryToFields", criteria);
                    // A field with no FcTemplateCategoryToFields row is skipped entirely; since
                    // parentFieldId and childFieldArr are only reset at the end of the loop body,
                    // they keep whatever the previous field left there.
                    if(row == null){
                        continue;
                    }
                    iamAppId = (Integer) row.get("IAMAPP_ID");
                    Iterator itr = dataObj.getRows("FcADFieldsToIAMFieldsMap",new Criteria(Column.getColumn("FcADFieldsToIAMFieldsMap", "SOURCE_FIELD_ID"), fieldId, 0));
                    if(itr != null){
                        int i =0;
                        // A new child list is made for every field whose iterator is non-null, so
                        // a field with no mapped children gets an empty list, not null.
                        childFieldArr =  new ArrayList<Long>();
                        while(itr.hasNext())
                        {
                            Row rr = (Row) itr.next();
                            Long destinationFieldId = (Long) rr.get("DESTINATION_FIELD_ID");
                            childFieldArr.add(destinationFieldId);
                        }
                    }
                    // Only the first mapping row where this field is the destination is read; if a
                    // field has several sources, the others are ignored.
                    Iterator itr1 = dataObj.getRows("FcADFieldsToIAMFieldsMap",new Criteria(Column.getColumn("FcADFieldsToIAMFieldsMap", "DESTINATION_FIELD_ID"), fieldId, 0));
                    if(itr1 != null && itr1.hasNext()){
                        Row rr = (Row) itr1.next();
                        parentFieldId = (Long) rr.get("SOURCE_FIELD_ID");
                    }
                    // Only top-level fields, those with no source field mapped to them (null or
                    // 0), are added; child fields travel inside their parent's child list instead
                    // of appearing on their own.
                    if(parentFieldId==null  || parentFieldId!=null && parentFieldId.intValue()==0){
                        FcFields fcFields = new FcFields(fieldId,iamAppId,fieldname,defaultComponentId,attribDisplayText,isDomainSpecificField,domainSpecificDataProviderClassName,validationIds, isCustomField, systemRestrictedLength, parentFieldId, childFieldArr);
                        fieldList.add(fcFields);

                     }
                    // Reset so the parent and children of this field do not carry over to the next
                    // row.
                    parentFieldId =  0L;
                    childFieldArr =  null;
                }
            }
        }catch (DataAccessException e1) {
            e1.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return fieldList;
    }

    /**
     * Method returns the list of available template categories
     * From FcTemplateCategory
     * 
     * @return templateCategoryList
     */
    public static ArrayList<Long> getTemplateCategoryList(){
        ArrayList<Long> templateCategoryList = new ArrayList<Long>();
        Criteria cri = null;
        try {
            // A null Criteria reads every row of FcTemplateCategory from the cached persistence;
            // on failure an empty list is returned.
            DataObject dataObject = CommonUtil.getCachedPersistence().get("FcTemplateCategory", (Criteria) null);
            if(!dataObject.isEmpty()){
                Iterator itr = dataObject.getRows("FcTemplateCategory");
                while(itr.hasNext()){
                    Row r =  (Row)itr.next();
                    templateCategoryList.add((Long)r.get("TEMPLATE_CATEGORY_ID"));
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return templateCategoryList;
    }

    /**
     * Loads one layout into a Hashtable keyed by names such as "layoutName" and
     * "selectedIamAppsJsonArray"; returns an empty Hashtable when the layout is not found or the
     * read fails.
     */
    public static Hashtable getFcLayoutDetails(Long layoutId, AdventNetResourceBundle rb){
        Hashtable fcLayoutHash =  new Hashtable();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FcLayout"));
        Criteria cri = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, 0);
        selectQuery.setCriteria(cri);
        Criteria criteria = new Criteria(Column.getColumn("FcLayout","LAYOUT_ID"), Column.getColumn("FcLayoutToIAMAppId","LAYOUT_ID"), 0);
        Criteria criteriaOne = new Criteria(Column.getColumn("FcLayout", "TEMPLATE_GROUP_CATEGORY_ID"), Column.getColumn("FcTemplateGroupCategory", "TEMPLATE_GROUP_CATEGORY_ID"), 0);
        // Join type 2 is used for both joins; when the template group category join yields
        // nothing, the else branch repeats the read without it.
        Join join = new Join("FcLayout", "FcLayoutToIAMAppId", criteria, 2);
        Join joinOne = new Join("FcLayout", "FcTemplateGroupCategory", criteriaOne, 2);
        selectQuery.addJoin(join);
        selectQuery.addJoin(joinOne);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            if(!dataObject.isEmpty()){
                Row r = dataObject.getRow("FcLayout");
                fcLayoutHash.put("layoutId", layoutId);
                fcLayoutHash.put("layoutName", (String)(r.get("LAYOUT_NAME") == null ? "" : rb.getString((String)r.get("LAYOUT_NAME"))));
                fcLayoutHash.put("domainName", (String)(r.get("DOMAIN_NAME") == null ? "" : (String)r.get("DOMAIN_NAME")));
                fcLayoutHash.put("description", (String)(r.get("LAYOUT_DESCRIPTION") == null ? "" : rb.getString((String)r.get("LAYOUT_DESCRIPTION"))));
                fcLayoutHash.put("templateCategoryId", getTemplateCategoryId(dataObject));
                // A missing creation time is filled with the current time, so each read of such a
                // layout reports a different value.
                fcLayoutHash.put("createdTime", r.get("CREATED_TIME") == null ? System.currentTimeMillis() : (Long)r.get("CREATED_TIME"));
                fcLayoutHash.put("modifiedTime", (Long)(r.get("MODIFIED_TIME") == null ? 0L : (Long)r.get("MODIFIED_TIME")));
                fcLayoutHash.put("defaultValue", r.get("DEFAULT_VALUE") == null ? TEMPLATEBEHAVIOUR_NORMAL : (Integer)r.get("DEFAULT_VALUE"));
                fcLayoutHash.put("isCustomLayout", (Boolean)(r.get("IS_CUSTOM_LAYOUT") == null ? false : (Boolean)r.get("IS_CUSTOM_LAYOUT")));
                // A missing group category id defaults to 1 here, while a missing name defaults to
                // "ErrorCategory".
                fcLayoutHash.put("templateGroupCategoryId", (Long)(r.get("TEMPLATE_GROUP_CATEGORY_ID") == null ?1L : (Long)r.get("TEMPLATE_GROUP_CATEGORY_ID")));

                Row rs = dataObject.getRow("FcTemplateGroupCategory");
                fcLayoutHash.put("templateGroupCategoryName", (String)(rs.get("TEMPLATE_GROUP_CATEGORY_NAME") == null ? "ErrorCategory" : (String)rs.get("TEMPLATE_GROUP_CATEGORY_NAME")));

                Iterator itr = dataObject.getRows("FcLayoutToIAMAppId");
                JSONArray selectedIamAppsJsonArray = new JSONArray();
                while(itr.hasNext()){
                    Row rr = (Row) itr.next();
                    Integer iamAppId = (Integer) rr.get("IAMAPP_ID");
                    selectedIamAppsJsonArray.put(iamAppId);
                }
                fcLayoutHash.put("selectedIamAppsJsonArray", selectedIamAppsJsonArray);
            }else{
                // Nothing found with the template group category join: query again without it.
                SelectQuery selectWithoutTemplateGroupCategory = new SelectQueryImpl(Table.getTable("FcLayout"));
                selectWithoutTemplateGroupCategory.setCriteria(cri);
                selectWithoutTemplateGroupCategory.addJoin(join);
                selectWithoutTemplateGroupCategory.addSelectColumn(Column.getColumn(null, "*"));
                dataObject = CommonUtil.getPersistence().get(selectWithoutTemplateGroupCategory);
                if(!dataObject.isEmpty()){
                    Row r = dataObject.getRow("FcLayout");
                    fcLayoutHash.put("layoutId", layoutId);
                    fcLayoutHash.put("layoutName", (String)(r.get("LAYOUT_NAME") == null ? "" : rb.getString((String)r.get("LAYOUT_NAME"))));
                    fcLayoutHash.put("domainName", (String)(r.get("DOMAIN_NAME") == null ? "" : (String)r.get("DOMAIN_NAME")));
                    fcLayoutHash.put("description", (String)(r.get("LAYOUT_DESCRIPTION") == null ? "" : rb.getString((String)r.get("LAYOUT_DESCRIPTION"))));
                    fcLayoutHash.put("templateCategoryId", getTemplateCategoryId(dataObject));
                    fcLayoutHash.put("createdTime", r.get("CREATED_TIME") == null ? System.currentTimeMillis() : (Long)r.get("CREATED_TIME"));
                    fcLayoutHash.put("modifiedTime", (Long)(r.get("MODIFIED_TIME") == null ? 0L : (Long)r.get("MODIFIED_TIME")));
                    fcLayoutHash.put("defaultValue", r.get("DEFAULT_VALUE") == null ? TEMPLATEBEHAVIOUR_NORMAL : (Integer)r.get("DEFAULT_VALUE"));
                    fcLayoutHash.put("isCustomLayout", (Boolean)(r.get("IS_CUSTOM_LAYOUT") == null ? false : (Boolean)r.get("IS_CUSTOM_LAYOUT")));

                    Iterator itr = dataObject.getRows("FcLayoutToIAMAppId");
                    JSONArray selectedIamAppsJsonArray = new JSONArray();
                    while(itr.hasNext()){
                        Row rr = (Row) itr.next();
                        Integer iamAppId = (Integer) rr.get("IAMAPP_ID");
                        selectedIamAppsJsonArray.put(iamAppId);
                    }
                    fcLayoutHash.put("selectedIamAppsJsonArray", selectedIamAppsJsonArray);
                }
            }

        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return fcLayoutHash;
    }

    public static Long getTemplateCategoryId(Long layoutId){
        Long templateCategoryId = null;
        Criteria cri = new Criteria(Column.getColumn("FcLayout","LAYOUT_ID"), layoutId ,0);
        try {
            DataObject dataObject = CommonUtil.getCachedPersistence().get("FcLayout", cri);
            templateCategoryId = getTemplateCategoryId(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return templateCategoryId;
    }

    /**
     * Defaults to the contact creation category when the object holds no FcLayout row or the read
     * fails; a stored null TEMPLATE_CATEGORY_ID is returned as null.
     */
    public static Long getTemplateCategoryId(DataObject dataObject){
        Long templateCategoryId = FcExecuteActionConstants.contactCreationTemplateCategoryId;
        try{
            if(!dataObject.isEmpty()){
                Row r = dataObject.getRow("FcLayout");
                templateCategoryId = (Long) r.get("TEMPLATE_CATEGORY_ID");
            }
        }catch (DataAccessException e) {
            e.printStackTrace();
        }
        return templateCategoryId;
    }

    /**
     * Both id strings must parse as longs, otherwise Long.valueOf throws a NumberFormatException
     * that is not caught here.
     */
    public static JSONObject getSupportedComponents(String fieldId_String, String componentId_str, boolean isModification, AdventNetResourceBundle rb){
        logg.log(Level.INFO ," getSupportedComponents : fieldId "+fieldId_String );
        Long fieldId = Long.valueOf(fieldId_String);
        Long defaultComponentId = Long.valueOf(componentId_str);
        JSONObject ajaxResult = new JSONObject();
        JSONArray fieldId_ComponentId = new JSONArray();
        JSONObject fieldId_Components = new JSONObject();
        JSONObject fieldId_ComponentId_MenuIem = new JSONObject();
        try{
            DataObject componentDetailsDataObj = CommonUtil.getPersistence().get("FcComponents",(Criteria)null);
            Criteria cri = new Criteria(Column.getColumn("FcFieldsToComponents", "FIELD_ID"), fieldId, 0);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("FcFieldsToComponents"));
            sq.addSelectColumn(Column.getColumn("FcFieldsToComponents", "FIELD_ID"));
            sq.addSelectColumn(Column.getColumn("FcFieldsToComponents", "COMPONENT_ID"));
            sq.setCriteria(cri);
            DataObject componentsDataObj = CommonUtil.getPersistence().get(sq);

            if(!componentsDataObj.isEmpty()) {
                Iterator componentIt = componentsDataObj.getRows("FcFieldsToComponents");
                while(componentIt.hasNext()){
                    Row r = (Row)componentIt.next();
                    Long componentId = (Long)r.get("COMPONENT_ID");
                    // Component ids are written as strings, and each component gets keys
                    // "<id>_component" and "<fieldId>_<id>" in the two companion objects.
                    fieldId_ComponentId.put(""+componentId);
                    fieldId_Components.put((""+componentId)+"_component", getComponentJsonObject(componentId,componentDetailsDataObj, rb));
                    fieldId_ComponentId_MenuIem.put(fieldId_String+"_"+componentId, getMenuItemJSONArray(fieldId, componentId) );

                }
            }
            // The clear-if-empty flag is only sent when modifying, and depends on the passed
            // default component, not on the supported list.
            if(isModification){
                boolean isClearIfEmptySupported = FcExecuteActionConstants.singleLineComponentsList.contains(defaultComponentId);
                ajaxResult.put("isClearIfEmptySupported", isClearIfEmptySupported);
            }
            ajaxResult.put("fieldId_ComponentId", fieldId_ComponentId);
            ajaxResult.put("fieldId_Components", fieldId_Components);
            ajaxResult.put("fieldId_ComponentId_MenuIem", fieldId_ComponentId_MenuIem);

        }catch(JSONException e){
            e.printStackTrace();
        }catch(DataAccessException e){
            e.printStackTrace();
        }

        logg.log(Level.INFO ,"Final ajaxResult for supported components and MenuITems :" +ajaxResult.toString());
        return ajaxResult;
    }

    public static boolean isMultiValueField(Long fieldId){
        ArrayList<String> listString = new ArrayList<String>();
        try{
            SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("FcFieldToAttributes"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("FcFieldToAttributes", "ADSMAttributeDetails",new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"},1));
            query.setCriteria(new Criteria(Column.getColumn("FcFieldToAttributes", "FIELD_ID"), fieldId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()){
                Iterator it = dataObj.getRows("ADSMAttributeDetails");
                while(it.hasNext()){
                    Row r = (Row)it.next();
                    Integer relationalType = (Integer)r.get("RELATIONAL_TYPE");
                    // Relational type 1 marks a multi-valued attribute; a row with a null type
                    // throws, which is caught and treated as not multi-valued.
                    if(relationalType.equals(1)){
                        return true;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public static JSONObject getComponentJsonObject(Long componentId, DataObject componentDetailsDataObj, AdventNetResourceBundle rb){
        JSONObject componentDetailsJSONObject = new JSONObject();
        try{
            Row componentDetailsRow = componentDetailsDataObj.getRow("FcComponents",new Criteria(Column.getColumn("FcComponents", "COMPONENT_ID"), componentId, 0));
            String optionName = (String)componentDetailsRow.get("DISPLAY_VALUE");
            // Without a resource bundle the raw DISPLAY_VALUE key is sent as the option name.
            if(rb != null)
            {
            	optionName = rb.getString(optionName);
            }else{
            	System.out.println("Note Rb is null. ie. it is not avilable when it calls from DWR");
            }
            componentDetailsJSONObject.put("optionName", optionName);
            componentDetailsJSONObject.put("optionValue",""+ (Long)componentDetailsRow.get("COMPONENT_ID"));
            componentDetailsJSONObject.put("componentId",""+ (Long)componentDetailsRow.get("COMPONENT_ID"));
            logg.log(Level.INFO ,"component json object " +componentDetailsJSONObject.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
        return componentDetailsJSONObject;
    }

    /**
     * Returns the dialog menu ids for one field and component pair as strings, or an empty array
     * if none exist or the read fails.
     */
    public static JSONArray getMenuItemJSONArray(Long fieldId, Long componentId){
        Long menuId = null;
        JSONArray menuItem = new JSONArray();
        Criteria menuCri = new Criteria(Column.getColumn("FcDialogViewMenus", "FIELD_ID"), fieldId, 0);
        menuCri = menuCri.and(new Criteria(Column.getColumn("FcDialogViewMenus", "COMPONENT_ID"), componentId, 0));
        SelectQuery menuSq = new SelectQueryImpl(Table.getTable("FcDialogViewMenus"));
        menuSq.addSelectColumn(Column.getColumn("FcDialogViewMenus","FIELD_ID"));
        menuSq.addSelectColumn(Column.getColumn("FcDialogViewMenus","COMPONENT_ID"));
        menuSq.addSelectColumn(Column.getColumn("FcDialogViewMenus","DIALOG_MENU_ID"));
        menuSq.setCriteria(menuCri);
        try {
            DataObject menuDataObj = CommonUtil.getPersistence().get(menuSq);
            if(!menuDataObj.isEmpty()){
                Iterator menuIt = menuDataObj.getRows("FcDialogViewMenus");
                while(menuIt.hasNext()) {
                    Row menuRow = (Row)menuIt.next();
                    menuId = (Long)menuRow.get("DIALOG_MENU_ID");
                    menuItem.put(""+menuId);
                    logg.log(Level.INFO ,"Field id "+fieldId +" componentid "+componentId+ " menuId "+ menuId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return menuItem;
    }

    public static ArrayList getTemplates(Long loginId,String columnName, Boolean isAscending, Long templateCategoryId, String domainName)
    {

        // A null domain name list is passed on to the fuller overload.
        return getTemplates(loginId, columnName, isAscending, templateCategoryId, domainName, null);
    }
    public static ArrayList getTemplates(Long loginId,String columnName, Boolean isAscending, Long templateCategoryId, String domainName,ArrayList domainNameList)
    {

        // Defaults the last two arguments to null and an empty list before calling the
        // eight-argument overload.
        return getTemplates(loginId, columnName, isAscending, templateCategoryId, domainName, domainNameList, null, new ArrayList<String>());
    }
    
}
