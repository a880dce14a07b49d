package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class FcLayoutViewHandler implements FcLayoutConstants, FcLayoutRhsConstants {

   

    /**
     * Lists the templates the login may see, as Properties with LAYOUT_NAME and LAYOUT_ID, sorted
     * by template name. Any failure is only printed, so the caller gets whatever was collected,
     * possibly an empty list.
     */
    public static ArrayList<Properties> getUserTemplates(Long loginId, String domainName, String searchText) {

        ArrayList<Properties> list = new ArrayList<Properties>();
        String tableName           = "ADSMUserTemplates";

        try {

            Criteria criteria = null;

            if(domainName != null && domainName.equalsIgnoreCase("All")) {

                criteria = new Criteria(Column.getColumn(tableName, "TEMPLATE_DOMAIN_NAME"), null, QueryConstants.NOT_EQUAL);

            }
            else {

                criteria = new Criteria(Column.getColumn(tableName, "TEMPLATE_DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            }

            // Templates with no domain are added to either branch. With "All", the NOT_EQUAL null
            // test matches every row that has a domain, so together the two clauses match every
            // row.
            criteria = criteria.or(new Criteria(Column.getColumn(tableName, "TEMPLATE_DOMAIN_NAME"), null, QueryConstants.EQUAL));

            Long[] templateIds  = getTemplateIds(loginId);

            //filter templates
            if(templateIds != null) {

                // This is ANDed onto the whole domain clause built above, so the id filter limits
                // both domain-bound and domain-less templates. A null id array means no id filter
                // is applied.
                criteria            = criteria.and(new Criteria(Column.getColumn(tableName, "TEMPLATE_ID"), templateIds, QueryConstants.IN));

            }

            SelectQuery query   = new SelectQueryImpl(Table.getTable(tableName));			

            if(searchText != null && !searchText.equals("")) {

                // The wildcards on both sides turn the LIKE into a substring match. An empty or
                // null search text adds no name filter at all.
                searchText = "*" + searchText + "*";
                criteria   = criteria.and(new Criteria(Column.getColumn(tableName, "TEMPLATE_NAME"), searchText, QueryConstants.LIKE, false));
            }

            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(tableName, "TEMPLATE_NAME", true));
            query.addSelectColumn(Column.getColumn(tableName, "*"));

            DataObject dataObj     = CommonUtil.getPersistence().get(query);
            // Each row is read directly into Properties. Hashtable-based Properties rejects null
            // values, so a row with a null name or id throws here and ends the loop through the
            // catch.
            Iterator it            = dataObj.getRows("ADSMUserTemplates");

            while(it.hasNext()) {

                Row r    = (Row) it.next();
                Properties p = new Properties();
                p.put("LAYOUT_NAME", r.get("TEMPLATE_NAME"));
                p.put("LAYOUT_ID", r.get("TEMPLATE_ID"));
                list.add(p);
            }

        } catch(Exception e) {
			 
           e.printStackTrace();
        }

        return list;
    }


    /**
     * Maps template group category id to its name. For a real category id it returns every group
     * category of that category. For -1 it returns at most one entry, the group category joined to
     * the given layout. It returns an empty map when nothing matches or the query fails.
     */
    public static HashMap<Long, String> getTemplateGroupCategoryIds(Long templateCategoryId, Long layoutId) {

        ArrayList<Long> res     = new ArrayList<Long>();
        HashMap<Long, String>hm = new HashMap<Long, String>();    ;


        ResourceBundleMgr.getInstance().getBundle();
            // -1 means all template categories: look up the layout's own group category instead
            if(templateCategoryId.longValue() != -1L) {

                try {

                    Criteria crit   = new Criteria(Column.getColumn("FcTemplateGroupCategory",
                            "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);

                    SelectQuery query = new SelectQueryImpl(Table.getTable("FcTemplateGroupCategory"));

                    query.setCriteria(crit);

                    query.addSelectColumn(Column.getColumn("FcTemplateGroupCategory", "*"));

                    DataObject dataObj  = CommonUtil.getPersistence().get(query);

                    Iterator it     = dataObj.getRows("FcTemplateGroupCategory");

                    while(it.hasNext()) {

                        Row r = (Row) it.next();
                        Long templateGroupCategoryId = (Long) r.get("TEMPLATE_GROUP_CATEGORY_ID");

                        String templateGroupCategoryName = (String) r.get("TEMPLATE_GROUP_CATEGORY_NAME");

                        hm.put(templateGroupCategoryId, templateGroupCategoryName);

                        res.add(templateGroupCategoryId);
                    }
                }
                catch(Exception e) {

                    e.printStackTrace();

                }
            }
            else {


                try {


                    Table joinTable = Table.getTable("FcTemplateGroupCategory");
                    Table baseTabe = Table.getTable("FcLayout");

                    Join innerJoin = new Join(baseTabe, joinTable,
                            new String[]{"TEMPLATE_GROUP_CATEGORY_ID"} , new String[]{"TEMPLATE_GROUP_CATEGORY_ID"}, Join.INNER_JOIN);


                    SelectQuery query = new SelectQueryImpl(baseTabe);

                    Criteria crit   = new Criteria(Column.getColumn("FcLayout",
                            "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);


                    query.setCriteria(crit);
                    query.addJoin(innerJoin);
                    query.addSelectColumn(Column.getColumn("FcLayout", "*"));
                    query.addSelectColumn(Column.getColumn("FcTemplateGroupCategory", "*"));

                    DataObject datObj = CommonUtil.getPersistence().get(query);
                    if(!datObj.isEmpty()) {
                        // The inner join ensures the layout has a matching group category row, so
                        // the first row is that layout's category.
                        Row r = datObj.getFirstRow("FcTemplateGroupCategory");
                        Long templateGroupCategoryId = (Long) r.get("TEMPLATE_GROUP_CATEGORY_ID");
                        String templateGroupCategoryName = (String) r.get("TEMPLATE_GROUP_CATEGORY_NAME");
                        hm.put(templateGroupCategoryId, templateGroupCategoryName);
                    }


                }catch(Exception e) {

                    e.printStackTrace();

                }


            }

        return hm;
    }


    /**
     * Lists the layouts of one group category that belong to the given domain or to no domain.
     * Hidden layouts are always excluded, and default layouts are also excluded when isDelegation
     * is true.
     */
    public static    ArrayList<Properties> getLayoutNamesForTemplateGroupCategory(Long templateGroupCategoryId, String domainName, String searchText, Boolean isDelegation) {

        ArrayList<Properties> layoutList = new ArrayList<Properties>();



        try {

            Criteria crit   = new Criteria(Column.getColumn("FcLayout",
                    "TEMPLATE_GROUP_CATEGORY_ID"), templateGroupCategoryId, QueryConstants.EQUAL);

          Criteria critTwo  = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);

          critTwo           = critTwo.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, QueryConstants.EQUAL));

          crit              = crit.and(critTwo);
          crit              = crit.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_HIDDEN, QueryConstants.NOT_EQUAL));

          // isDelegation is unboxed here. A null value throws inside the try, so the method
          // returns an empty list instead of failing.
          if(isDelegation) {
              crit  = crit.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_DEFAULT, QueryConstants.NOT_EQUAL));
          }


           if(searchText != null && !searchText.equals(""))
              {

                   searchText = "*" + searchText + "*";
                   crit       = crit.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_NAME"), searchText, QueryConstants.LIKE, false));

               }


            SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));

            query.setCriteria(crit);

            query.addSelectColumn(Column.getColumn("FcLayout", "*"));

            DataObject dataObj  = CommonUtil.getPersistence().get(query);

            Iterator it     = dataObj.getRows("FcLayout");   


            while(it.hasNext()) {

                Row r    = (Row)it.next();

                Properties p = new Properties();
                p.put("LAYOUT_NAME", r.get("LAYOUT_NAME"));
                p.put("LAYOUT_ID", r.get("LAYOUT_ID"));
                String domain            = (String) r.get("DOMAIN_NAME");

                // DOMAIN_NAME is only put when it is non-empty. Properties rejects null values,
                // and callers can treat a missing key as a layout shared across domains.
                if(domain != null && domain.length()>0) {

                    p.put("DOMAIN_NAME", domain);

                }

                layoutList.add(p);

            }


        }catch(Exception e) {

            e.printStackTrace();
        }

        return layoutList;
    }


    /**
     * Resolves an action id from the attribute behind the field of component 16 in this template
     * category. columnName selects which column of ADSMAttributeDetails holds the action id. The
     * result stays 1 when that column is null or any lookup step fails.
     */
    public static Long getActionIdForAdditionalCustomField(Long templateCategoryId, String columnName) {

        Long fieldId    = getFieldIdFromComponentId(templateCategoryId, 16);
        Long actionId   = 1L;


        try {

            //get attribId for this field

            Criteria crit   = new Criteria(Column.getColumn("FcFieldToAttributes", "FIELD_ID"), fieldId, QueryConstants.EQUAL);

            DataObject fieldToAttribDataObj = CommonUtil.getPersistence().get("FcFieldToAttributes", crit);

            // If no field-to-attribute row exists, this throws and the catch keeps the default
            // action id.
            Row fieldRow                    = fieldToAttribDataObj.getFirstRow("FcFieldToAttributes");            
            Integer attribId                = (Integer) fieldRow.get("ATTRIB_ID");

            //get actionID now

            Criteria criteria   = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, QueryConstants.EQUAL);

            DataObject attribDataObj    = CommonUtil.getPersistence().get("ADSMAttributeDetails", criteria);

            Row row  = attribDataObj.getRow("ADSMAttributeDetails");

            actionId =row.get(columnName)== null?actionId: (Long) row.get(columnName);

        } catch (Exception e) {

            e.printStackTrace();
        }

        return actionId;
    }


    public static Properties getTemplateCategoryDetails(Long templateCategoryId) {

        return FcLayoutUtil.getTemplateCategoryDetails(templateCategoryId);
    }

    public static Properties getTemplateActionDetails(Long templateCategoryId) {                        

        return FcLayoutUtil.getTemplateActionDetails(templateCategoryId);
    }


    /**
     * Checks whether a layout with the given id exists.
     */

    public static boolean isLayoutValid(Long layoutId) {

        boolean returnValue = false;
        try {

            Criteria cri = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);

            DataObject dataObject = CommonUtil.getPersistence().get("FcLayout", cri);

            if(!dataObject.isEmpty()) {

                returnValue = true;
            }

        }catch(Exception ex) {

            ex.printStackTrace();
        }

        return returnValue;
    }


   


        /**
         * Only the two field ids below count; a null id returns false.
         */
        public static boolean isLogonNameField(Long fieldId) {

        boolean returnValue         = false;

        if(fieldId != null && (fieldId.equals(2004L) || fieldId.equals(2504L)) ) {

            returnValue = true;
        }


        return returnValue;

    }

   


     /**
      * Collects ids of fields flagged mandatory, in the container's enumeration order. A failure
      * part way returns the ids gathered so far.
      */
     public static ArrayList<Long> getMandatoryFieldIds(FcFormDataContainer fcFormDataContainer) {

        ArrayList<Long> mandatoryFieldIdList    = new ArrayList<Long>();

        try {

            Enumeration<FcLayoutField> e = fcFormDataContainer.elements();

            while(e.hasMoreElements()) {

                FcLayoutField fcLayoutField = e.nextElement();

                if(fcLayoutField.getIsMandatory()) {

                    mandatoryFieldIdList.add(fcLayoutField.getFieldId());
                }
            }

        }catch(Exception ex) {

            ex.printStackTrace();
        }

        return mandatoryFieldIdList;
    }

   

     /**
      * Returns the LDAP names of the attributes mapped to the given field ids. Names that are null
      * become "". The result follows the order of the fetched rows, not the order of fieldIds.
      */
     public static ArrayList getLDAPNames(ArrayList<Long> fieldIds) {

        ArrayList ldapNamesArray        = new ArrayList();


        try {

            //replace fields listed in the remove hash with their corresponding fields

            if(!fieldIds.isEmpty()) {

                Hashtable removeFieldsHash  = getRemoveFieldsHash();
                Set<Long> hashKeys          = removeFieldsHash.keySet();


                for(Long removeFieldId: hashKeys) {

                    if(fieldIds.indexOf(removeFieldId) >= 0) {

                        Properties removeFieldProps = (Properties) removeFieldsHash.get(removeFieldId);

                        Long correspondingFieldId   = (Long) removeFieldProps.get("FIELD_ID");
                        fieldIds.set(fieldIds.indexOf(removeFieldId), correspondingFieldId);
                    }
                }
            }

            // An empty list skips the query and returns an empty result.
            Long[] fieldIdsArray    = StrUtil.getLongArray(fieldIds);

            if(fieldIdsArray != null && fieldIdsArray.length > 0) {



                SelectQuery query = new SelectQueryImpl(Table.getTable("FcFieldToAttributes"));

                query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));

                // With a left join, a field whose attribute has no detail row produces no
                // ADSMAttributeDetails row, so it adds nothing to the result.
                query.addJoin(new Join("FcFieldToAttributes", "ADSMAttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.LEFT_JOIN));

                query.setCriteria(new Criteria(Column.getColumn("FcFieldToAttributes", "FIELD_ID"), fieldIdsArray, QueryConstants.IN));

                DataObject dataObj = CommonUtil.getPersistence().get(query);
				 
                Iterator it  = dataObj.getRows("ADSMAttributeDetails");

                while(it.hasNext()) {

                    Row r       = (Row) it.next();
                    String ldapName   = r.get("ATTRIB_LDAP_NAME")==null?"":(String)r.get("ATTRIB_LDAP_NAME");
                    ldapNamesArray.add(ldapName);
                }
            }


        }catch(Exception e) {

            e.printStackTrace();
        }

        return ldapNamesArray;
    }

    /**
     * Returns the mask-to-string map for "folder", "share" or "mailBox". Any other type gives
     * null. Each call reloads the whole table.
     */
    public static Hashtable<Long, String> getAccessMaskMap(String objectType) {

        Hashtable accessMaskMap = getAccessMaskMap();

        return (Hashtable<Long, String>) accessMaskMap.get(objectType);
    }

    public static Hashtable getAccessMaskMap() {

        Hashtable accessMaskMap = new Hashtable();

        try {
            // The full table is read once and then split by object type in memory, so three
            // filters cost one query.
            DataObject accessMaskDO = CommonUtil.getPersistence().get(UserPermissionsUtil.ACCESS_MASK_TABLE, (Row) null);

            Criteria criteria = new Criteria(Column.getColumn(UserPermissionsUtil.ACCESS_MASK_TABLE, UserPermissionsUtil.OBJECT_TYPE), "folder", QueryConstants.EQUAL);

            Hashtable<Long, String> folderAccessMaskMap = new Hashtable<Long, String>();

            Iterator iterator = accessMaskDO.getRows(UserPermissionsUtil.ACCESS_MASK_TABLE, criteria);

            while(iterator.hasNext()) {

                Row row = (Row) iterator.next();
                folderAccessMaskMap.put((Long) row.get(UserPermissionsUtil.ACCESS_MASK), (String) row.get(UserPermissionsUtil.ACCESS_MASK_STRING));
            }

            // Each type's map is stored only after its rows are read. A failure midway leaves the
            // later types absent, and their lookups return null.
            accessMaskMap.put("folder", folderAccessMaskMap);

            criteria = new Criteria(Column.getColumn(UserPermissionsUtil.ACCESS_MASK_TABLE, UserPermissionsUtil.OBJECT_TYPE), "share", QueryConstants.EQUAL);

            Hashtable<Long, String> shareAccessMaskMap = new Hashtable<Long, String>();

            Iterator iterator1 = accessMaskDO.getRows(UserPermissionsUtil.ACCESS_MASK_TABLE, criteria);

            while(iterator1.hasNext()) {

                Row row = (Row) iterator1.next();
                shareAccessMaskMap.put((Long) row.get(UserPermissionsUtil.ACCESS_MASK), (String) row.get(UserPermissionsUtil.ACCESS_MASK_STRING));
            }
            accessMaskMap.put("share", shareAccessMaskMap);

            criteria = new Criteria(Column.getColumn(UserPermissionsUtil.ACCESS_MASK_TABLE, UserPermissionsUtil.OBJECT_TYPE), "mailBox", QueryConstants.EQUAL);

            Hashtable<Long, String> mbrAccessMaskMap = new Hashtable<Long, String>();

            Iterator iterator2 = accessMaskDO.getRows(UserPermissionsUtil.ACCESS_MASK_TABLE, criteria);

            while(iterator2.hasNext()) {

                Row row = (Row) iterator2.next();
                mbrAccessMaskMap.put((Long) row.get(UserPermissionsUtil.ACCESS_MASK), (String) row.get(UserPermissionsUtil.ACCESS_MASK_STRING));
            }
            accessMaskMap.put("mailBox", mbrAccessMaskMap);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return accessMaskMap;
    }

    /**
     * Returns the inherit-flag-to-text map for "folder" or "mailBox". There is no "share" entry
     * here, so "share" and other types give null.
     */
    public static Hashtable<Long, String> getInheritFlagMap(String objectType) {

        Hashtable inheritTypeMap = getInheritFlagMap();

        return (Hashtable<Long, String>) inheritTypeMap.get(objectType);
    }

    public static Hashtable getInheritFlagMap() {

        Hashtable inheritFlagMap = new Hashtable();

        try {
            DataObject accessMaskDO = CommonUtil.getPersistence().get(UserPermissionsUtil.INHERIT_FLAG_TABLE, (Row) null);

            Criteria criteria = new Criteria(Column.getColumn(UserPermissionsUtil.INHERIT_FLAG_TABLE, UserPermissionsUtil.OBJECT_TYPE), "folder", QueryConstants.EQUAL);

            Hashtable<Long, String> folderInheritFlagMap = new Hashtable<Long, String>();

            Iterator iterator = accessMaskDO.getRows(UserPermissionsUtil.INHERIT_FLAG_TABLE, criteria);

            while(iterator.hasNext()) {

                Row row = (Row) iterator.next();
                folderInheritFlagMap.put((Long) row.get(UserPermissionsUtil.INHERIT_TYPE_FLAG), (String) row.get(UserPermissionsUtil.APPLIES_TO_STRING));
            }

            inheritFlagMap.put("folder", folderInheritFlagMap);

            criteria = new Criteria(Column.getColumn(UserPermissionsUtil.INHERIT_FLAG_TABLE, UserPermissionsUtil.OBJECT_TYPE), "mailBox", QueryConstants.EQUAL);

            Hashtable<Long, String> mbrInheritFlagMap = new Hashtable<Long, String>();

            Iterator iterator1 = accessMaskDO.getRows(UserPermissionsUtil.INHERIT_FLAG_TABLE, criteria);

            while(iterator1.hasNext()) {

                Row row = (Row) iterator1.next();
                mbrInheritFlagMap.put((Long) row.get(UserPermissionsUtil.INHERIT_TYPE_FLAG), (String) row.get(UserPermissionsUtil.APPLIES_TO_STRING));
            }
            inheritFlagMap.put("mailBox", mbrInheritFlagMap);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return inheritFlagMap;
    }


    /**
     * Maps a template category to the action used when switching templates in a form. Categories
     * not listed give null, and a null id throws NullPointerException.
     */
    public static Long getActionIdForChangingTemplate(Long templateCategoryId) {

        if(templateCategoryId.equals(FcExecuteActionConstants.userCreationTemplateCategoryId)) {

            return TEMPLATE_CHANGING_ACTION_ID;
        }
        else if(templateCategoryId.equals(FcExecuteActionConstants.userModificationTemplateCategoryId)) {

            return USER_MOD_TEMPLATE_CHANGING_ACTION_ID;
        }

        else if(templateCategoryId.equals(FcExecuteActionConstants.groupCreationTemplateCategoryId)) {

            return GROUP_CREATE_CHOOSE_TEMPLATE_ACTION_ID;
        }

        else if(templateCategoryId.equals(FcExecuteActionConstants.groupModificationTemplateCategoryId)) {

            return GROUP_MODIFY_CHOOSE_TEMPLATE_ACTION_ID;
        }

        else if(templateCategoryId.equals(FcExecuteActionConstants.ouCreationTemplateCategoryId)) {

            return OU_CREATE_CHOOSE_TEMPLATE_ACTION_ID;
        }
        else if(templateCategoryId.equals(FcExecuteActionConstants.computerModificationTemplateCategoryId)) {

            return COMPUTER_MODIFY_CHOOSE_TEMPLATE_ACTION_ID;
        }
        else {

            return null;
        }

    }


    /**
     * Creation and modification of users share one workflow action, as do groups. Computers only
     * have one for creation. Anything else gives null.
     */
    public static Long getActionIdForChangingWorkflowTemplate(Long templateCategoryId) {

        if(templateCategoryId.equals(FcExecuteActionConstants.userCreationTemplateCategoryId) || templateCategoryId.equals(FcExecuteActionConstants.userModificationTemplateCategoryId)) {

            return TEMPLATE_CHANGING_WORKFLOW_ACTION_ID;
        }

        else if(templateCategoryId.equals(FcExecuteActionConstants.groupCreationTemplateCategoryId) || templateCategoryId.equals(FcExecuteActionConstants.groupModificationTemplateCategoryId)) {

            return GROUP_CREATE_CHOOSE_TEMPLATE_ACTION_ID;
        }

        else if(templateCategoryId.equals(FcExecuteActionConstants.computerCreationTemplateCategoryId)) {

            return COMPUTER_CREATE_CHOOSE_TEMPLATE_ACTION_ID;
        }
        else {

            return null;
        }

    }

    /**
     * True when no row of this bulk creation has a SEVERE status or a missing status. It is also
     * true when the id has no rows at all, and when the query fails.
     */
    public static boolean isAllObjectsSucceeded(Long objectCreationId) {

        try {

            Criteria criteria   = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, QueryConstants.EQUAL);


            // rows that failed or have no status yet
            Criteria crit       = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "CREATION_STATUS"), "SEVERE", QueryConstants.EQUAL);
            crit                = crit.or(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "CREATION_STATUS"), null, QueryConstants.EQUAL));


            criteria            = criteria.and(crit);

            DataObject dataObject = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", criteria);

            return dataObject.isEmpty();

        } catch (Exception e) {

            e.printStackTrace();
            // A failed check is reported as success, so callers cannot tell it apart from a clean
            // run.
            return true;
        }

    }

}
