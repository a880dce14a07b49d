package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcLayoutViewHandler implements FcLayoutConstants, FcLayoutRhsConstants {

    public static JSONObject getAllDomainVsTemplateJson(Long loginId,  Long userCreationTemplateCategoryId, ArrayList<String> domainNameList) {  

        JSONObject json = new JSONObject();

        Iterator<String> keyValuePairs = domainNameList.iterator();
        while(keyValuePairs.hasNext()){

            String domainName = keyValuePairs.next();   
            // Passing -1 and "" asks getTemplateNames for the unfiltered template list of this
            // domain.
            ArrayList<Properties> templateList = getTemplateNames(loginId, userCreationTemplateCategoryId, domainName, -1, "");
            // The bundle depends only on loginId, yet it is fetched again for each domain.
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            JSONArray jsonTemplatearr = new JSONArray();
            try{
                for (int i=0 ; i<templateList.size() ; i++) {
                    Properties prop = (Properties) templateList.get(i);

                    JSONObject jsontemplate=new JSONObject();
                    String layoutName = prop.getProperty("LAYOUT_NAME");

                    jsontemplate.put("TEMPLATE_NAME", layoutName);
                    // The display name is the layout name localized through the user's resource
                    // bundle, so LAYOUT_NAME serves as a bundle key.
                    jsontemplate.put("TEMPLATE_DISPLAY_NAME", rb.getString(layoutName));
                    jsontemplate.put("TEMPLATE_ID", prop.get("LAYOUT_ID"));
                    jsontemplate.put("IS_DEFAULT_TEMPLATE", prop.get("IS_DEFAULT_LAYOUT"));

                    jsonTemplatearr.put(jsontemplate);
                }
                json.put(domainName, jsonTemplatearr);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        return json;
    }

    public static JSONObject getAuthorizedLayoutsForGroup(Long groupID, Long templateCategoryId, AdventNetResourceBundle rb, boolean isLayoutNameReqrd, String[] domainName){
        JSONObject layoutListObj = new JSONObject();
        try{
            JSONArray layoutList = new JSONArray();
            Criteria criteria = new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping", "GROUP_ID"), groupID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
            DataObject dataObj = CommonUtil.getPersistence().get("FcHDTGroupToAllLayoutMapping", criteria);      
            boolean isAllSelected=false;
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow("FcHDTGroupToAllLayoutMapping");
                // With no mapping row the group is treated as not all-selected and falls through
                // to its explicit layout mappings.
                isAllSelected = (Boolean)r.get("IS_ALL_SELECTED");
            }  
            layoutListObj.put("isAllSelected", isAllSelected);
            ArrayList defaultLayoutId = new ArrayList();
            // In this branch, layoutList holds only the explicitly mapped layouts, and
            // defaultLayoutId holds those among them flagged IS_DEFAULT_LAYOUT.
            if (!isAllSelected) {
                Criteria crit = new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "GROUP_ID"), groupID, QueryConstants.EQUAL);     
                crit =  crit.and(new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
                Criteria domainCrit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainName, QueryConstants.IN);
                // Layouts with a null DOMAIN_NAME match every domain, so they are kept alongside
                // the requested domains.
                domainCrit = domainCrit.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, QueryConstants.EQUAL));
                crit =  crit.and(domainCrit);
                SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
                query.addSelectColumn(Column.getColumn(null,"*"));
                query.addJoin(new Join("FcLayout","FcHDTGroupToLayoutMapping",new String[]{"LAYOUT_ID"},new String[]{"LAYOUT_ID"},Join.INNER_JOIN));
                query.setCriteria(crit);
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                Iterator it = dataObject.getRows("FcHDTGroupToLayoutMapping");
                while(it.hasNext()){
                    Row row = (Row)it.next();
                    Long layoutId = (Long)row.get("LAYOUT_ID");
                    boolean isDefaultLayout = (Boolean)row.get("IS_DEFAULT_LAYOUT");
                    JSONObject layoutJSONObj = new JSONObject();
                    layoutJSONObj.put("layoutId", layoutId);
                    if(isLayoutNameReqrd){
                        Criteria crit1 = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                        // The name is read from the FcLayout row of the same join result, so no
                        // extra query is made per layout.
                        Row r1 = dataObject.getRow("FcLayout",crit1);
                        layoutJSONObj.put("layoutName",rb.getString((String)r1.get("LAYOUT_NAME")));
                    }
                    if(isDefaultLayout){
                        defaultLayoutId.add(layoutId);
                    }
                    layoutList.put(layoutJSONObj);
                }
            } else {
                Criteria crit = new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "GROUP_ID"), groupID, QueryConstants.EQUAL);     
                crit =  crit.and(new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
                Criteria domainCrit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainName, QueryConstants.IN);
                domainCrit = domainCrit.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, QueryConstants.EQUAL));
                crit =  crit.and(domainCrit);
                SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
                query.addSelectColumn(Column.getColumn(null,"*"));
                query.addJoin(new Join("FcLayout","FcHDTGroupToLayoutMapping",new String[]{"LAYOUT_ID"},new String[]{"LAYOUT_ID"},Join.INNER_JOIN));
                query.setCriteria(crit);
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                Iterator it = dataObject.getRows("FcHDTGroupToLayoutMapping");
                while(it.hasNext()){
                    Row row = (Row)it.next();                
                    defaultLayoutId.add((Long)row.get("LAYOUT_ID"));
                }

                ArrayList<Properties> list = getLayoutsForADMPGroup(templateCategoryId,  groupID, domainName, "");
                for (Properties prop : list) {
                    JSONObject layoutJSONObj = new JSONObject();
                    layoutJSONObj.put("layoutName", rb.getString(prop.getProperty("LAYOUT_NAME")));
                    layoutJSONObj.put("layoutId", prop.get("LAYOUT_ID"));
                    layoutList.put(layoutJSONObj);
                }
            }
            // Stored as the list's string form, for example "[3, 7]", not as a JSON array. Callers
            // must parse it.
            layoutListObj.put("defaultLayoutId",defaultLayoutId.toString());
            layoutListObj.put("layoutList",layoutList);

        }catch(Exception e){
            e.printStackTrace();
        }
        return layoutListObj;
    } 

    /**
     * The parameter order is category then group, which is the reverse of
     * getAuthorizedLayoutsForGroup.
     */
    public static Long[] getAuthorizedLayoutIdsForGroup(Long templateCategoryId, Long groupID){
        Long[] layoutIds=null;
        try{
            // A null result means no per-layout restriction under these licenses. The same null is
            // returned when the group has all layouts selected.
            if(LicenseMgr.getInstance().isFreeEdition() ||
                LicenseMgr.getInstance().isStandardLicense()) {
                return layoutIds;
            }
            Criteria criteria = new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping", "GROUP_ID"), groupID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
            DataObject dataObj = CommonUtil.getPersistence().get("FcHDTGroupToAllLayoutMapping", criteria);      
            // Unlike getAuthorizedLayoutsForGroup, a missing mapping row is not checked for here.
            // The failure is caught and null is returned, the same as all-selected.
            Row r = dataObj.getFirstRow("FcHDTGroupToAllLayoutMapping");
            boolean isAllSelected = (Boolean)r.get("IS_ALL_SELECTED");
            if (!isAllSelected) {
                Criteria crit = new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "GROUP_ID"), groupID, QueryConstants.EQUAL);     
                crit =  crit.and(new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
                DataObject dataObject = CommonUtil.getPersistence().get("FcHDTGroupToLayoutMapping", crit);
                Iterator it = dataObject.getRows("FcHDTGroupToLayoutMapping");
                ArrayList l = new ArrayList();
                while(it.hasNext()){
                    Row row = (Row)it.next();
                    l.add(row.get("LAYOUT_ID"));
                }

                layoutIds = StrUtil.getLongArray(l);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return layoutIds;
    }

    public static JSONObject getExchOnlineDetails(String o365tenantId)
    {
        JSONObject returnVal = new JSONObject();
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMWAADDomainDetails"));
            sq.addSelectColumn(Column.getColumn("ADSMWAADDomainDetails", "WAAD_DOMAIN_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMWAADDomainDetails", "UNIQUE_ID"));
            Join join = new Join("ADSMWAADDomainDetails", "ADSMWAADDomainConfiguration", new String[]{"WAAD_DOMAIN_ID"}, new String[]{"WAAD_DOMAIN_ID"}, Join.INNER_JOIN);                       
            Criteria cri = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "O365_TENANT"), o365tenantId, QueryConstants.EQUAL);
            sq.setCriteria(cri);
            sq.addJoin(join);

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            JSONArray waadDomainNames = new JSONArray();
            Iterator itr = dataObj.getRows("ADSMWAADDomainDetails");
            while(itr.hasNext())
            {
                Row r = (Row) itr.next();
                waadDomainNames.put(((String) r.get("WAAD_DOMAIN_NAME")));
            }

            returnVal.put("acceptedDomains", waadDomainNames);
            // Accepted domains are the Azure AD domain names configured under the given Office 365
            // tenant. The result is empty when none match.
            return returnVal;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // On error an object without acceptedDomains is returned, not one with an empty array.
            return new JSONObject();
        }
    }

    /**
     * Stays null until getMutuallyExclusiveFields first runs. If the fill throws, the map stays
     * partly filled and is not retried.
     */
    private static HashMap<Long, JSONArray> tcToMutuallyExclusiveFields = null;

    private static void fillTcToMutuallyExclusiveFields()
    {
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("FcMutuallyExclusiveFieldGroups"));
            Join join = new Join("FcMutuallyExclusiveFieldGroups", "FcMutuallyExclusiveFields", new String[] {"MUTUALLY_EXCLUSIVE_FIELD_GROUP_ID"}, new String[] {"MUTUALLY_EXCLUSIVE_FIELD_GROUP_ID"}, Join.INNER_JOIN);
            sq.addJoin(join);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            Iterator itr = dataObj.getRows("FcMutuallyExclusiveFieldGroups");
            while (itr.hasNext())
            {
                Row r = (Row) itr.next();
                Long tcId = (Long) r.get("TEMPLATE_CATEGORY_ID");
                Long mutuallyExclusiveFieldGroupId = (Long) r.get("MUTUALLY_EXCLUSIVE_FIELD_GROUP_ID");
                // Each template category maps to an array of groups, and each group is itself an
                // array of field ids. Several groups under one category are appended in row order.
                if (tcToMutuallyExclusiveFields.get(tcId) == null)
                {
                    tcToMutuallyExclusiveFields.put(tcId, new JSONArray());
                }
                JSONArray currentTcToMutuallyExclusiveFields = tcToMutuallyExclusiveFields.get(tcId);
                // The join returns FcMutuallyExclusiveFields rows for every group, so they are
                // filtered back to the current group id here.
                Iterator itr2 = dataObj.getRows("FcMutuallyExclusiveFields", new Criteria(Column.getColumn("FcMutuallyExclusiveFieldGroups", "MUTUALLY_EXCLUSIVE_FIELD_GROUP_ID"), mutuallyExclusiveFieldGroupId, QueryConstants.EQUAL));
                JSONArray mutuallyExclusiveFieldGroup = new JSONArray();
                while (itr2.hasNext())
                {
                    Row r2 = (Row) itr2.next();
                    Long fieldId = (Long) r2.get("FIELD_ID");
                    mutuallyExclusiveFieldGroup.put(fieldId);
                }
                currentTcToMutuallyExclusiveFields.put(mutuallyExclusiveFieldGroup);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Lazily built on first call and never rebuilt, so later changes to the mutually exclusive
     * field tables are not picked up. The check-then-assign is unsynchronized, so concurrent first
     * calls may both fill the map or read it half filled. Returns null when the category has no
     * groups.
     */
    public static JSONArray getMutuallyExclusiveFields(Long templateCategory)
    {
        if(tcToMutuallyExclusiveFields == null)
        {
            tcToMutuallyExclusiveFields = new HashMap();
            fillTcToMutuallyExclusiveFields();
        }
        return tcToMutuallyExclusiveFields.get(templateCategory);
    }

    /**
     * Maps each "remove" action field id to the field and component it acts on. Creation and
     * modification keep separate entries for the same component. The map is rebuilt on every call.
     */
    public static Hashtable getRemoveFieldsHash()
    {
        Hashtable removeFieldsHash = new Hashtable();

        Properties fieldProps = new Properties();
        fieldProps.put("FIELD_ID", 2016L);
        fieldProps.put("COMPONENT_ID", 8L);
        removeFieldsHash.put(FcExecuteActionConstants.CREATION_REMOVE_MEMBER_OF_FIELD_ID, fieldProps);

        fieldProps = new Properties();
        fieldProps.put("FIELD_ID", 2516L);
        fieldProps.put("COMPONENT_ID", 8L);
        removeFieldsHash.put(FcExecuteActionConstants.MODIFICATION_REMOVE_MEMBER_OF_FIELD_ID, fieldProps);

        fieldProps = new Properties();
        fieldProps.put("FIELD_ID", 22022L);
        fieldProps.put("COMPONENT_ID", 69L);
        removeFieldsHash.put(FcExecuteActionConstants.CREATION_REMOVE_O365_LICENSE_FIELD_ID, fieldProps);

        fieldProps = new Properties();
        fieldProps.put("FIELD_ID", 22722L);
        fieldProps.put("COMPONENT_ID", 69L);
        removeFieldsHash.put(FcExecuteActionConstants.MODIFICATION_REMOVE_O365_LICENSE_FIELD_ID, fieldProps);

        fieldProps = new Properties();
        fieldProps.put("FIELD_ID", 22030L);
        fieldProps.put("COMPONENT_ID", 82L);
        removeFieldsHash.put(FcExecuteActionConstants.CREATION_REMOVE_O365_MEMBER_OF_FIELD_ID, fieldProps);

        fieldProps = new Properties();
        fieldProps.put("FIELD_ID", 22730L);
        fieldProps.put("COMPONENT_ID", 82L);
        removeFieldsHash.put(FcExecuteActionConstants.MODIFICATION_REMOVE_O365_MEMBER_OF_FIELD_ID, fieldProps);   

        fieldProps = new Properties();
        // For Google Apps, the target field id comes from a constant instead of a literal.
        fieldProps.put("FIELD_ID", FcExecuteActionConstants.CREATION_GAPPS_MEMBER_OF_FIELD_ID);
        fieldProps.put("COMPONENT_ID", 121L);
        removeFieldsHash.put(FcExecuteActionConstants.CREATION_GAPPS_REMOVE_MEMBER_OF_FIELD_ID, fieldProps);

        return removeFieldsHash;
    }
    
    /**
     * Hands every layout created by this login over to the admin login, so its layouts are not
     * left owned by that login.
     */
    public static void assignTemplatesToAdmin(Long loginId) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("FcLayout");
            updateQuery.setCriteria(new Criteria(Column.getColumn("FcLayout", "CREATED_BY"), loginId, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("CREATED_BY", CommonUtil.ADMIN_LOGIN_ID);
            DataAccess.update(updateQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static Long getCreator(Long layoutId) {
        // Falls back to 1 when the layout is not found or the query fails. Callers cannot tell
        // this apart from a real creator of 1.
        Long createdBy = 1L;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("FcLayout"));

            sq.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_ID"));
            sq.addSelectColumn(Column.getColumn("FcLayout", "CREATED_BY"));

            Criteria criteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);	
            sq.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(sq);

            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("FcLayout");
                createdBy = (Long) r.get("CREATED_BY");
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
        return createdBy;
    }

    public static Long getModifiedTime(Long layoutId) {

        // Returns 0 for a missing layout or on error, so 0 cannot be told apart from a stored time
        // of 0.
        Long modifiedTime = 0L;

        try{

            SelectQuery sq = new SelectQueryImpl(Table.getTable("FcLayout"));

            sq.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_ID"));
            sq.addSelectColumn(Column.getColumn("FcLayout", "MODIFIED_TIME"));

            Criteria criteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);	
            sq.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(sq);

            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("FcLayout");
                modifiedTime = (Long) r.get("MODIFIED_TIME");
            } 
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return modifiedTime;
    }
}
