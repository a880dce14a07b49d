package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/*
 * Helpers that read layout, tab, template category and user object details from the database
 * and build lookup structures from them.
 */
public class FcLayoutViewHandler implements FcLayoutConstants, FcLayoutRhsConstants  {

    private static Logger logg = Logger.getLogger("FcLogger");

    /**
     * Joins the non-empty values of one column from the rows whose critColumn equals userIndex,
     * separated by ", ". Returns "" when no row has a value; any exception, such as a missing
     * column, is logged and the partial result so far is returned.
     */
    public static String getMultipleValues(DataObject dob, String tableName, String columnName, String critColumn, Long userIndex){
        String addedValue = "";
        try {
            Iterator it = dob.getRows(tableName, new Criteria(Column.getColumn(tableName,critColumn), userIndex, QueryConstants.EQUAL));
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String value = (String)row.get(columnName);
                if(value != null && !value.equalsIgnoreCase("")){
                    // The separator goes in only between values, so one match gives "a" and three
                    // give "a, b, c".
                    if(!addedValue.equalsIgnoreCase("")){
                        addedValue = addedValue+", "+value;
                    }else{
                        addedValue = value;
                    }
                }
            }
        } catch (Exception ex) {
            logg.log(Level.INFO,"Skipping Column "+columnName+" which is not in the "+tableName+" table");
        }
        return addedValue;
    }
    
    
    /**
     * Returns one DataObject per object, keyed "<objectIndexId>_<objectIndexType>", e.g. id 15
     * with type 2 gives "15_2". Rows from the single-value table, each multi-value table and the
     * custom attribute table are merged into that object's entry.
     */
    public static Hashtable getObjectDetailsFromDB(Long[] objectIndexIds , Integer objectIndexType,Long templateCategoryId){
        Hashtable dataObjects = new Hashtable();
        try{
            DataObject finalDO = null;
            finalDO = CommonUtil.getPersistence().constructDataObject();
            // Every requested id gets an entry up front, so ids with no rows in any table still
            // map to an empty DataObject instead of being absent.
            initializeTableDO(dataObjects,objectIndexIds,objectIndexType);
            String singleValueTableName = FcLayoutUtil.getSingleValueTableName(templateCategoryId);
            // Every table is filtered on both the id list and the type, because the same id can
            // appear under more than one type.
            Criteria crit = new Criteria(Column.getColumn(singleValueTableName,"OBJECT_INDEX_ID"),objectIndexIds,QueryConstants.IN);
            crit = crit.and(new Criteria(Column.getColumn(singleValueTableName,"OBJECT_INDEX_TYPE"),objectIndexType,QueryConstants.EQUAL));
            DataObject singleValueDO = CommonUtil.getPersistence().get(singleValueTableName, crit);
            fillDataObjects(singleValueDO,dataObjects,objectIndexIds,objectIndexType,singleValueTableName);
            String[] multiValueTables = FcLayoutUtil.getFcBulkMultiValuesTables(templateCategoryId);
            // Each multi-value table is queried separately and merged into the same per-object
            // entries, so one object's values from all tables end up together.
            for(int i=0;i<multiValueTables.length;i++){
                Criteria criteria = new Criteria(Column.getColumn(multiValueTables[i],"OBJECT_INDEX_ID"),objectIndexIds,QueryConstants.IN);
                criteria = criteria.and(new Criteria(Column.getColumn(multiValueTables[i],"OBJECT_INDEX_TYPE"),objectIndexType,QueryConstants.EQUAL));
                DataObject multiValueDO = CommonUtil.getPersistence().get(multiValueTables[i],criteria);
                fillDataObjects(multiValueDO,dataObjects,objectIndexIds,objectIndexType,multiValueTables[i]);
            }
            String custAttrTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
            Criteria customAttrCrit = new Criteria(Column.getColumn(custAttrTableName,"OBJECT_INDEX_ID"),objectIndexIds,QueryConstants.IN);
            customAttrCrit = customAttrCrit.and(new Criteria(Column.getColumn(custAttrTableName,"OBJECT_INDEX_TYPE"),objectIndexType,QueryConstants.EQUAL));
            DataObject customAttrDO = CommonUtil.getPersistence().get(custAttrTableName, customAttrCrit);
            fillDataObjects(customAttrDO,dataObjects,objectIndexIds,objectIndexType,custAttrTableName);
        }catch(Exception e){
            // On failure the map is returned as far as it was filled, so callers can get entries
            // with only some tables merged.
            e.printStackTrace();
        }
        return dataObjects;
    }
    /**
     * Creates an empty DataObject for each id whose key is not yet present; an existing entry is
     * left as it is.
     */
    private static void initializeTableDO(Hashtable dataObjects,Long[] objectIndexIds , Integer objectIndexType){
        try{
            for (Long objectIndexId : objectIndexIds) {
                DataObject dataObject = null;
                if(dataObjects.get(objectIndexId+"_"+objectIndexType)==null){
                    dataObject = CommonUtil.getPersistence().constructDataObject();
                    dataObjects.put(objectIndexId+"_"+objectIndexType, dataObject);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Splits the fetched DataObject into one DataObject per row group and merges each into the
     * entry for its OBJECT_INDEX_ID. The key uses the passed type, not the row's, which is sound
     * only because every query here already filtered on that type.
     */
    private static void fillDataObjects(DataObject dataObj,Hashtable dataObjects,Long[] objectIndexIds , Integer objectIndexType,String tableName){
        try{
            List<DataObject> splitDataObjects =  ((WritableDataObject)dataObj).getDataObjects();
            for(DataObject individualDataObject : splitDataObjects){
                Row individualRow = individualDataObject.getFirstRow(tableName);
                Long objectIndexId = (Long)individualRow.get("OBJECT_INDEX_ID");
                DataObject tableDataObject = (DataObject)dataObjects.get(objectIndexId+"_"+objectIndexType);
                // An entry is created when a row's id was not prepared beforehand, so no rows are
                // dropped.
                if(tableDataObject==null){
                    tableDataObject = CommonUtil.getPersistence().constructDataObject();
                    dataObjects.put(objectIndexId+"_"+objectIndexType, tableDataObject);
                }
                tableDataObject.merge(individualDataObject);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Collects the name and password values of every user row behind one creation id into single
     * comma-joined strings, e.g. two users give "u1,u2". Type 2 is the OBJECT_INDEX_TYPE used for
     * these user rows.
     */
    public static HashMap getUserObjectDetails(Long objectCreationId){
        ArrayList<Long> objectIndexId = new ArrayList<Long>();
        HashMap prop = new HashMap();
        try {
            objectIndexId = getObjectIndexIds(objectCreationId);
            String samAccountName = "";
            String password="";
            String logonName="";
            if(objectIndexId.size()>0){
                Long[] ids = objectIndexId.toArray(new Long[objectIndexId.size()]);
                Criteria cri = new Criteria(Column.getColumn("FcBulkUserSingleVals","OBJECT_INDEX_ID"), ids, QueryConstants.IN);
                cri = cri.and(new Criteria(Column.getColumn("FcBulkUserSingleVals","OBJECT_INDEX_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL));
                DataObject dataObject = CommonUtil.getPersistence().get("FcBulkUserSingleVals", cri);
                if(!dataObject.isEmpty()) {
                    Iterator objIt = dataObject.getRows("FcBulkUserSingleVals");
                    while(objIt.hasNext()){
                        Row r = (Row)objIt.next();
                        if(r.get("SAM_ACCOUNT_NAME")!=null){
                            // Unlike getMultipleValues, the separator here is "," without a space,
                            // and empty strings are not skipped.
                            if(!samAccountName.equals("")){
                                samAccountName = samAccountName+","+(String)r.get("SAM_ACCOUNT_NAME");
                            }else{
                                samAccountName=(String)r.get("SAM_ACCOUNT_NAME");
                            }
                        }
                        if(r.get("PASSWORD")!=null){
                            if(!password.equals("")){
                                password = password+","+(String)r.get("PASSWORD");
                            }else{
                                password=(String)r.get("PASSWORD");
                            }
                        }
                        if(r.get("LOGON_NAME")!=null){
                            if(!logonName.equals("")){
                                logonName = logonName+","+(String)r.get("LOGON_NAME");
                            }else{
                                logonName=(String)r.get("LOGON_NAME");
                            }
                        }
                    }
                }
            }
            // The user name falls back to the logon names only when no row had a SAM account name
            // at all; the two are never mixed.
            if(!samAccountName.equals("")){
                prop.put("jsp.login.user_name",samAccountName);
            }else{
                prop.put("jsp.login.user_name",logonName);
            }
            prop.put("admp.common.attrib_disp_name.password",password);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return prop;
    }
    /**
     * Per-user version of getUserObjectDetails: returns a map from UNIQUE_ID as a string to that
     * user's property map, holding user name, password, mail and mobile. A row without UNIQUE_ID
     * throws at toString, and the catch then returns the users gathered so far.
     */
    public static HashMap getEachUserObjectDetails(Long objectCreationId){
        ArrayList<Long> objectIndexId = new ArrayList<Long>();
        HashMap userProperties= new HashMap();
        try {
            objectIndexId = getObjectIndexIds(objectCreationId);
            String samAccountName = "";
            String password="";
            String logonName="";
            String mail="";
            String mobile="";
            if(objectIndexId.size()>0){
                Long[] ids = objectIndexId.toArray(new Long[objectIndexId.size()]);
                Criteria cri = new Criteria(Column.getColumn("FcBulkUserSingleVals","OBJECT_INDEX_ID"), ids, QueryConstants.IN);
                cri = cri.and(new Criteria(Column.getColumn("FcBulkUserSingleVals","OBJECT_INDEX_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL));
                DataObject dataObject = CommonUtil.getPersistence().get("FcBulkUserSingleVals", cri);
                if(!dataObject.isEmpty()) {
                    Iterator objIt = dataObject.getRows("FcBulkUserSingleVals");
                    while(objIt.hasNext()){
                        Row r = (Row)objIt.next();
                        // each row is a separate user, so values must not carry over from the previous row
                        samAccountName = "";
                        password = "";
                        logonName = "";
                        mail = "";
                        mobile = "";
                        Long uniqueId = (Long)r.get("UNIQUE_ID");
                        HashMap prop=null;
                        // Rows that share a UNIQUE_ID reuse one property map, so the later row's
                        // values overwrite the earlier ones.
                        if(!userProperties.containsKey(uniqueId.toString())){
                            userProperties.put(uniqueId.toString(), new HashMap());
                        }
                        prop=(HashMap) userProperties.get(uniqueId.toString());
                        if(r.get("SAM_ACCOUNT_NAME")!=null){
                            samAccountName=(String)r.get("SAM_ACCOUNT_NAME");
                        }
                        if(r.get("PASSWORD")!=null){
                            password=(String)r.get("PASSWORD");
                        }
                        if(r.get("LOGON_NAME")!=null){
                            logonName=(String)r.get("LOGON_NAME");
                        }
                        if(r.get("EMAIL_ADDRESS")!=null){
                            mail=(String)r.get("EMAIL_ADDRESS");
                        }
                         if(r.get("MOBILE")!=null){
                            mobile=(String)r.get("MOBILE");
                        }
                        // The SAM account name wins over the logon name; when both are missing the
                        // user name is stored as "".
                        if(!samAccountName.equals("")){
                            prop.put("jsp.login.user_name",samAccountName);
                        }else{
                            prop.put("jsp.login.user_name",logonName);
                        }
                        prop.put("admp.common.attrib_disp_name.password",password);
                        prop.put("mail",mail);
                        prop.put("mobile",mobile);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userProperties;
    }
    /**
     * Reads IS_COPY_AVAILABLE from the cached persistence and defaults to false when the category
     * has no row or the read fails. A null column value is returned as null.
     */
    public static Boolean isCopyOptionAvailable(Long templateCategoryId) {
         Boolean isCopyAvailable=false;
        Criteria crit = new Criteria(Column.getColumn("FcTemplateCategory","TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);
        SelectQuery query = new SelectQueryImpl(Table.getTable("FcTemplateCategory"));
        query.addSelectColumn(Column.getColumn("FcTemplateCategory", "TEMPLATE_CATEGORY_ID"));
        query.addSelectColumn(Column.getColumn("FcTemplateCategory", "IS_COPY_AVAILABLE"));
        query.setCriteria(crit);
        try {
            DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
            if(!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("FcTemplateCategory");
                isCopyAvailable =(Boolean) r.get("IS_COPY_AVAILABLE");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isCopyAvailable;
    }
    /**
     * Returns true only when the layout row exists and its DOMAIN_NAME is null or empty. A missing
     * layout or a failed read counts as not empty.
     */
    public static boolean isDomainNameEmpty(Long layoutId) {
            boolean returnValue = false;
            try {
                Criteria cri = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistence().get("FcLayout", cri);
                Row row = dataObject.getFirstRow("FcLayout");
                String domainName = (String)row.get("DOMAIN_NAME");
                if(domainName == null || "".equalsIgnoreCase(domainName)){
                    returnValue = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                returnValue = false;
            }
        return returnValue;
    }
    /**
     * Starts from the layout's tab data and, only when it has rows, merges in field components,
     * category fields and the IAM field map. An empty result is returned without those extra
     * tables.
     */
    public static DataObject getFcLayoutDO(Long layoutId, Long templateCategoryId) {
        DataObject dataObj = getLayoutTabDataObject(layoutId);
        try {
            // The field component lookup is built from the tab rows already loaded, so it must run
            // after getLayoutTabDataObject.
            if(!dataObj.isEmpty()) {
                dataObj.merge(getFieldComponentData(dataObj));
                dataObj.merge(getTCtoFieldsDataObject(templateCategoryId));
                dataObj.merge(getFieldsIAMFieldsMap(templateCategoryId));
            }
        } catch (DataAccessException e1) {
            e1.printStackTrace();
        }
        return dataObj;
    }
    /**
     * Builds the tab objects in the row order of FcLayoutTab and keeps only the tabs that contain
     * at least one field for the category and layout. TAB_NAME is a resource key resolved through
     * rb, and a missing DESCRIPTION becomes "".
     */
    public static ArrayList<FcLayoutTab> updateTabList(String domainName, AdventNetResourceBundle rb, DataObject dataObj, Long templateCategoryId,Long layoutId)throws DataAccessException{
        ArrayList<FcLayoutTab> tabList = new ArrayList<FcLayoutTab>();
        Iterator it = dataObj.getRows("FcLayoutTab");
        while(it.hasNext()) {
            Row r = (Row)it.next();
            Long tabId = (Long)r.get("TAB_ID");
            String tabName = rb.getString((String)r.get("TAB_NAME"));
            Object descriptionObj = r.get("DESCRIPTION");
            String description =descriptionObj!=null ? (String)descriptionObj : "";
            Integer tabSeq = (Integer)r.get("TAB_SEQ");
            Boolean isHidden = (Boolean)r.get("IS_HIDDEN");
            FcLayoutTab fcRhsLayoutTab = new FcLayoutTab(dataObj,tabId, layoutId, tabName, tabSeq, description, isHidden,rb,domainName);
            if(containsAnyField(fcRhsLayoutTab,templateCategoryId,layoutId)){
                tabList.add(fcRhsLayoutTab);
            }
        }
        return tabList;
    }
    
    

    /**
     * Returns the ACTION_ID of every attribute mapped to the category, through an inner join, so
     * mappings with no matching attribute detail row are left out. Duplicates are kept, and the
     * result is empty on error.
     */
    public static ArrayList getCreationCustomAttributeList(Long templateCategoryId){
        ArrayList actionIdList = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcCustomToAttributes"));
            query.addSelectColumn(Column.getColumn("FcCustomToAttributes", "TEMPLATE_CATEGORY_ID"));
            query.addSelectColumn(Column.getColumn("FcCustomToAttributes", "ATTRIB_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ACTION_ID"));
            query.setCriteria(new Criteria(Column.getColumn("FcCustomToAttributes","TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
            Join join = new Join("FcCustomToAttributes", "ADSMAttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows("ADSMAttributeDetails");
            while(it.hasNext()) {
                Row r = (Row) it.next();
                actionIdList.add(r.get("ACTION_ID"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return actionIdList;
    }
    
     /**
      * Maps CUSTOM_ID to FIELD_ID for the category. If two rows share a CUSTOM_ID, the later one
      * wins. A null id or field would throw from Hashtable, which ends the loop with the entries
      * so far.
      */
     public static Hashtable getCustomIdsForTemplateCategory(Long templateCategoryId){
      Hashtable customFieldHash = new Hashtable();
      try {
          SelectQuery query = new SelectQueryImpl(Table.getTable("FcCustomToAttributes"));
          query.addSelectColumn(Column.getColumn(null,"*"));
          query.setCriteria(new Criteria(Column.getColumn("FcCustomToAttributes","TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
          DataObject dataObj = CommonUtil.getPersistence().get(query);
          Iterator it = dataObj.getRows("FcCustomToAttributes");
          while(it.hasNext()) {
              Row r = (Row) it.next();
              customFieldHash.put((Long)r.get("CUSTOM_ID"), (Long)r.get("FIELD_ID"));
          }
      }catch(Exception ex){
          ex.printStackTrace();
      }
      return customFieldHash;
    }
    
    /**
     * Returns the CUSTOM_ID of the first mapping for the field, or 0 when there is none or the
     * read fails, so 0 means "not mapped".
     */
    public static Long getCustomIdForFieldId(Long fieldId){
      Long customId = 0l;
      try {
          SelectQuery query = new SelectQueryImpl(Table.getTable("FcCustomToAttributes"));
          query.addSelectColumn(Column.getColumn(null,"*"));
          query.setCriteria(new Criteria(Column.getColumn("FcCustomToAttributes","FIELD_ID"), fieldId, QueryConstants.EQUAL));
          DataObject dataObj = CommonUtil.getPersistence().get(query);
          if(!dataObj.isEmpty()) {
              Row r = (Row) dataObj.getFirstRow("FcCustomToAttributes");
              customId = (Long)r.get("CUSTOM_ID");
          }
      }catch(Exception ex){
          ex.printStackTrace();
      }
      return customId;
    }
    
    /**
     * Both bounds are exclusive, so ATTRIB_ID values 8001 to 8499 are selected. Null ACTION_IDs
     * are skipped.
     */
    public static ArrayList getCreationOUAttributeList(){
        ArrayList actionIdList = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ACTION_ID"));
            Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), 8000, QueryConstants.GREATER_THAN);
            crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), 8500, QueryConstants.LESS_THAN));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            
            Iterator it = dataObj.getRows("ADSMAttributeDetails");
            while(it.hasNext()) {
                Row r = (Row) it.next();
                if(r.get("ACTION_ID") != null) {
                    actionIdList.add(r.get("ACTION_ID"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return actionIdList;
    }

    /**
     * Returns an empty JSON object when the category has no copy details or the read fails. Button
     * name and description are resource keys resolved through rb; only the first matching row is
     * used.
     */
    public static JSONObject getCopyObjectDetails(Long templateCategoryId,AdventNetResourceBundle rb) {
        JSONObject copyJSONObj = new JSONObject();
        try {
            Criteria cri = new Criteria(Column.getColumn("FcCopyObjectDetails","TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getCachedPersistence().get("FcCopyObjectDetails", cri);
            if(!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("FcCopyObjectDetails");
                copyJSONObj.put("copyPopupId", (Long)r.get("POPUP_ID"));
                copyJSONObj.put("copyActionId", (Long)r.get("COPY_ACTION_ID"));
                copyJSONObj.put("buttonName", rb.getString((String)r.get("BUTTON_NAME")));
                copyJSONObj.put("buttonDesc", rb.getString((String)r.get("BUTTON_DESC")));
                copyJSONObj.put("iconName", (String)r.get("ICON_NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return copyJSONObj;
    }
    /**
     * Unlike isCopyOptionAvailable, this defaults to true when no row exists or the read fails.
     */
    public static Boolean isTemplateOptionAvailable(Long templateCategoryId) {
         Boolean isTemplateAvailable=true;
        Criteria crit = new Criteria(Column.getColumn("FcTemplateCategory","TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);
        SelectQuery query = new SelectQueryImpl(Table.getTable("FcTemplateCategory"));
        query.addSelectColumn(Column.getColumn("FcTemplateCategory", "TEMPLATE_CATEGORY_ID"));
        query.addSelectColumn(Column.getColumn("FcTemplateCategory", "IS_TEMPLATE_AVAILABLE"));
        query.setCriteria(crit);
        try {
            DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
            if(!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("FcTemplateCategory");
                isTemplateAvailable =(Boolean) r.get("IS_TEMPLATE_AVAILABLE");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTemplateAvailable;
    }
    /**
     * Reads the flag from the first FcTemplateCategory row in the given DataObject, without a
     * database query. A missing row or any failure gives false.
     */
    private static Boolean isMultipleIAMEnabledTemplateCategory(DataObject dataObj){
         try {
            Row r =  dataObj.getFirstRow("FcTemplateCategory");
            return r != null ? (Boolean) r.get("IS_MULTIPLE_IAM_ENABLED") : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
