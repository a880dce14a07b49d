package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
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
import com.adventnet.sym.adsm.common.server.layout.component.FcGroupProperties;
import com.adventnet.sym.adsm.common.server.layout.component.FcPhotoFileUpload;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

public class FcExecuteFormFlow implements FcLayoutRhsConstants
{
    private static void initializeTableDO(Hashtable dataObjects, Long[] objectIndexIds, Integer[] objectIndexTypes) {
        try {
            for(Long objectIndexId : objectIndexIds) {
                for(Integer objectIndexType : objectIndexTypes) {
                    DataObject dataObject = null;
                    // Creates an empty data object only for id/type pairs that have none yet, so
                    // data objects already present are kept. The key format "id_type" must match
                    // the one used in fillDataObjects.
                    if(dataObjects.get(objectIndexId+"_"+objectIndexType) == null) {
                        dataObject = CommonUtil.getPersistence().constructDataObject();
                        dataObjects.put(objectIndexId+"_"+objectIndexType, dataObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void fillDataObjects(DataObject dataObj, Hashtable dataObjects, Long[] objectIndexIds, Integer[] objectIndexTypes, String tableName) {
        try {
            // Each split data object is expected to hold a row of tableName with OBJECT_INDEX_ID
            // and OBJECT_INDEX_TYPE. That row decides which bucket the object is merged into.
            List<DataObject> splitDataObjects = ((WritableDataObject) dataObj).getDataObjects();
            for(DataObject individualDataObject : splitDataObjects) {
                Row individualRow = individualDataObject.getFirstRow(tableName);
                Long objectIndexId = (Long) individualRow.get("OBJECT_INDEX_ID");
                Integer objectIndexType = (Integer) individualRow.get("OBJECT_INDEX_TYPE");
                DataObject tableDataObject = (DataObject) dataObjects.get(objectIndexId+"_"+objectIndexType);
                if(tableDataObject == null) {
                    tableDataObject = CommonUtil.getPersistence().constructDataObject();
                    dataObjects.put(objectIndexId+"_"+objectIndexType, tableDataObject);
                }
                // merge adds to any rows already in the bucket for that id and type.
                tableDataObject.merge(individualDataObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateAvailableColumnsList(JSONArray objectDetailsArray, JSONObject columnsList) {
        updateAvailableColumnsList(objectDetailsArray, columnsList, false);
    }

    public static void updateAvailableColumnsList(JSONArray objectDetailsArray, JSONObject columnsList, boolean skipEmptyValueFieldsForDisplay) {
        try {
            for(int i = 0; i < objectDetailsArray.length(); i++) {
                JSONObject objectDetailsObj = objectDetailsArray.getJSONObject(i);
                FcFormDataContainer fcFormDataContainer = (FcFormDataContainer) objectDetailsObj.get("objectDetails");
                Enumeration<FcLayoutField> e = fcFormDataContainer.elements();

                while (e.hasMoreElements()) {
                    FcLayoutField fcLayoutField =  e.nextElement();
                    // When asked, fields with empty values are left out, so they do not add
                    // columns.
                    if(skipEmptyValueFieldsForDisplay && fcLayoutField.getIComponent().hasEmptyValue()) {
                        continue;
                    }
                    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
                    if(fcAttributesList != null && fcAttributesList.size() > 0) {
                        for (FcAttributes fcAttr : fcAttributesList) {
                            // The first field that supplies an LDAP name wins, and later fields
                            // are ignored.
                            if(!columnsList.has(fcAttr.getAttribLdapName())) {
                                columnsList.put(fcAttr.getAttribLdapName(), fcAttr);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean needsSpecialHandling(String ldapName) {
        if ( "userAccountControl".equalsIgnoreCase(ldapName) || "msRTCSIP-OptionFlags".equalsIgnoreCase(ldapName) || "groupType".equalsIgnoreCase(ldapName)) {
            return true;
        }
        return false;
    }

    /**
     * Combines a special attribute's new value with the one already stored in objectRowDetails
     * under the same LDAP name. This lets several fields that write to one attribute build a
     * single value. Any parse or cast failure returns null, and the caller then leaves the
     * attribute out.
     */
    public static Object getSpecialAttributeValue(JSONObject objectRowDetails, String ldapName, Object value, IComponent iComponent, AdventNetResourceBundle rb) {
        try {
            //userAccountControl Handling
            if ( "userAccountControl".equalsIgnoreCase(ldapName) ) {
                // Starts with the normal-account bit, 0x0200 (512). Each later value is OR-ed in,
                // so a field that sets 0x0002 on top of it gives 514. The value is stored as a
                // string and parsed back here, so it must stay numeric.
                Long returnValue = 0x0200L;//Include Normal account
                if ( objectRowDetails.has(ldapName) ) {
                    JSONObject valueDetails = objectRowDetails.getJSONObject(ldapName);
                    if( valueDetails.get("value") != null ) {
                        returnValue = new Long((String)valueDetails.get("value"));
                    }
                }
                if ( value != null && !value.equals("") ) {
                    Long newValue = new Long((String)value);
                    returnValue = (returnValue.longValue() | newValue.longValue());
                }
                return returnValue.toString();
            }

            //msRTCSIP-OptionFlags Handling
            else if ( "msRTCSIP-OptionFlags".equalsIgnoreCase(ldapName) ) {
                Integer returnValue = 0;
                if ( objectRowDetails.has(ldapName) ) {
                    JSONObject valueDetails = objectRowDetails.getJSONObject(ldapName);
                    if( valueDetails.get("value") != null ) {
                        // Unlike userAccountControl, the value kept here is an Integer and new
                        // values are added to it rather than OR-ed. The stored value and the
                        // incoming value must both be Integers, or the cast fails and null is
                        // returned.
                        returnValue = (Integer) valueDetails.get("value");
                    }
                }
                if ( value != null ) {
                    Integer newValue = (Integer)value;
                    returnValue += newValue;
                }
                return returnValue;
            }

            //groupType Handling
            else if ( "groupType".equalsIgnoreCase(ldapName) ) {
                String returnValue = null;
                if ( objectRowDetails.has(ldapName) ) {
                    JSONObject valueDetails = objectRowDetails.getJSONObject(ldapName);
                    if( valueDetails.get("value") != null ) {
                        returnValue = (String) valueDetails.get("value");
                    }
                }
                String valueI18n = ((FcGroupProperties)iComponent).getValue();
                switch(valueI18n) {
                    case "domainLocal":
                        valueI18n = rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.input.domain_local");
                        // Scope names such as domain local, global and universal are put in front
                        // of the text already collected, and security or distribution names are
                        // put after it. Whatever the field order, this gives text like "Global,
                        // Security".
                        returnValue=(returnValue == null) ? valueI18n : valueI18n + ", "+returnValue;
                        break;

                    case "global":
                        valueI18n = rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.input.global");
                        returnValue=(returnValue == null) ? valueI18n : valueI18n + ", "+returnValue;
                        break;

                    case "universal":
                        valueI18n = rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.input.universal");
                        returnValue=(returnValue == null) ? valueI18n : valueI18n + ", "+returnValue;
                        break;

                    case "security":
                        valueI18n = rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.input.security");
                        returnValue=(returnValue == null) ? valueI18n : returnValue + ", "+valueI18n;
                        break;

                    case "distribution":
                        valueI18n = rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.input.distribution");
                        returnValue=(returnValue == null) ? valueI18n : returnValue + ", "+valueI18n;
                        break;
                        
                    default:
                        break;
                }
                return returnValue;
            }
        } catch ( Exception e ) {
            e.printStackTrace();
            return null;
        }

        return null;
    }

    public static JSONObject getSingleObjValuesList(FcFormDataContainer fcFormDataContainer, AdventNetResourceBundle rb) {

        JSONObject objectRowDetails = new JSONObject();

        try {
            Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
            while (e.hasMoreElements()) {
                FcLayoutField fcLayoutField =  e.nextElement();
                // Hidden fields are left out. Entries are keyed by LDAP name, so a later attribute
                // with the same name replaces an earlier one.
                if(!fcLayoutField.getIsHidden()) {
                    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
                    if(fcAttributesList != null && fcAttributesList.size() > 0) {
                        for (FcAttributes fcAttr : fcAttributesList) {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("canEdit", fcLayoutField.canEditInBulkMgmtUI(fcAttr.getAttribColumnName()));

                            Object value = fcAttr.getAttribValue();

                            if( needsSpecialHandling(fcAttr.getAttribLdapName()) ) {
                                // The accumulator is objectRowDetails itself, so this must run
                                // before the entry is put back with the combined value.
                                value = getSpecialAttributeValue(objectRowDetails, fcAttr.getAttribLdapName(), value, fcLayoutField.getIComponent(), rb);
                            }

                            // When the value is null, no entry is written, which covers the
                            // failure of a special merge.
                            if(value != null) {
                                jsonObj.put("value", value);
                                jsonObj.put("validationIds", fcLayoutField.getValidationIds());
                                jsonObj.put("maxLength", fcLayoutField.getMaxLen());
                                objectRowDetails.put(fcAttr.getAttribLdapName(), jsonObj);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return objectRowDetails;
    }

    public static JSONObject getSingleObjValuesJSON(FcFormDataContainer fcFormDataContainer, AdventNetResourceBundle rb) {

        JSONObject objectRowDetails = new JSONObject();

        try {
            Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
            while (e.hasMoreElements()) {
                FcLayoutField fcLayoutField =  e.nextElement();
                if(!fcLayoutField.getIsHidden()) {
                    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
                    if(fcAttributesList != null && fcAttributesList.size() > 0) {
                        for (FcAttributes fcAttr : fcAttributesList) {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("CAN_EDIT", fcLayoutField.canEditInBulkMgmtUI(fcAttr.getAttribColumnName()));

                            Object value = fcAttr.getAttribValue();

                            if( needsSpecialHandling(fcAttr.getAttribLdapName()) ) {
                                // The combined value is read from objectRowDetails by LDAP name,
                                // but this method stores entries by attribute id. For that reason
                                // only the first field of each special attribute adds to the
                                // result.
                                value = getSpecialAttributeValue(objectRowDetails, fcAttr.getAttribLdapName(), value, fcLayoutField.getIComponent(), rb);
                            }

                            if(value != null) {
                                jsonObj.put("VALUE", value);
                                jsonObj.put("VALIDATION_IDS", fcLayoutField.getValidationIds());
                                jsonObj.put("MAX_LENGTH", fcLayoutField.getMaxLen());
                                // Keyed by attribute id, unlike getSingleObjValuesList, which keys
                                // by LDAP name.
                                objectRowDetails.put(fcAttr.getAttribId().toString(), jsonObj);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectRowDetails;
    }

    public static boolean isSingleObjPropsAvailableForAudit(Long templateCategoryId, Long objectIndexId, boolean fetchArchiveData, Long archiveTime) {
        boolean returnValue = false;
        DataObject dataObj = getSingleObjectDetailsFromDB(objectIndexId, FcExecuteActionConstants.resultDataId, templateCategoryId, fetchArchiveData, archiveTime);
        // True only when result data rows exist for the object under this template category.
        if ( !dataObj.isEmpty() ) {
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Builds a map from localized display names to values for one object's audit view. Errors are
     * printed, and whatever was collected up to that point is returned.
     */
    public static HashMap getSingleObjPropsForAudit(Long templateCategoryId, Long objectIndexId, String domainName, Long loginId, AdventNetResourceBundle rb, boolean fetchArchiveData, Long archiveTime) {
        HashMap objectProperties = new HashMap();
        try {
            boolean savePassword = PasswordUtil.getSavePasswordValue();
            Hashtable dpValues = FcLayoutUtil.getDPValues(templateCategoryId, loginId, domainName, rb,false);

            boolean isModification = (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0);

            FcFormDataContainer resultDataContainer = FcBulkExecuteFormFlow.getResultDataContainer(objectIndexId, templateCategoryId, rb, domainName, loginId, null, null, null, null, false, dpValues, fetchArchiveData, archiveTime);

            Properties prop = new Properties();
            prop.put("domainName", domainName);
            prop.put("loginId", loginId);
            prop.put("dpValues", dpValues);

            DataObject dataObj = getSingleObjectDetailsFromDB(objectIndexId, FcExecuteActionConstants.resultDataId, templateCategoryId, fetchArchiveData, archiveTime);
            FcBulkExecuteFormFlow.fillFieldsFromBulkLayoutTables(resultDataContainer, dataObj, templateCategoryId, prop, rb);
            IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
            iMgmtHandler.updateFieldsAttributes(resultDataContainer);
            long userAccountControl = 512L;//Include Normal account
            long lcsOptionFlags = 0;
            Long layoutId = FcLayoutBulkViewHandler.getLayoutIdForObjectIndexId(objectIndexId, fetchArchiveData, archiveTime);
            String templateName = FcLayoutViewHandler.getLayoutName(layoutId, rb);

            // When the layout has no name, the object's id is looked up in the audit objects table
            // and the template name is read from the properties table. If that lookup fails,
            // objectId stays null.
            if(templateName == null || templateName.isEmpty()) {
                Long objectId = null;
                try {
                    String tableName = "ADSMAuditObjs";

                    if(fetchArchiveData) {
                        // Archived data is kept in tables whose names end with the archive time.
                        tableName = tableName + "_"+archiveTime;
                    }

                    Criteria crit = new Criteria(Column.getColumn(tableName, "USER_INDEX"), objectIndexId, 0);
                    DataObject dataObject = CommonUtil.getPersistence().get(tableName, crit);

                    if (!dataObject.isEmpty()) {
                        Row row = dataObject.getFirstRow(tableName);
                        objectId = (Long)row.get("OBJECT_ID");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                templateName = getTemplateNameFromPropTable(fetchArchiveData, archiveTime, objectId);
            }

            ArrayList selectIamAppIds = new ArrayList();

            Iterator itr = dataObj.getRows("FcBulkUserSelectedIamAppVals");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                selectIamAppIds.add(row.get("IAMAPP_ID"));
            }
            if (selectIamAppIds.size() == 0) {
                // When no application rows exist, id 1 is added as the default, so fields tagged
                // with app 1 are still shown.
                selectIamAppIds.add(1);
            }
            objectProperties.put(rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"), templateName);
            List<Long> m365DelayedTaskAttrFieldIdList = Arrays.asList(M365_DELAYED_TASK_ATTRFIELD_IDS);

            Enumeration<FcLayoutField> e = resultDataContainer.elements();

            while (e.hasMoreElements()) {
                FcLayoutField fcLayoutField =  e.nextElement();

                // Fields for delayed tasks are never listed in the audit properties.
                if (m365DelayedTaskAttrFieldIdList.contains(fcLayoutField.getFieldId())) {//Skip Delayed Task Fields
                    continue;
                }

                Integer iamAppId = fcLayoutField.getIamAppId();
                int componentId = fcLayoutField.getComponentId().intValue();

                // Component 4 is shown even when its value is empty. A field tied to an
                // application is listed only if that application was selected, or if it has child
                // fields.
                if( ((!fcLayoutField.getIComponent().hasEmptyValue(isModification)) || (componentId == 4)) &&
                        ((iamAppId == null) || (selectIamAppIds.contains(iamAppId) || (fcLayoutField.getChildFieldArr() != null && fcLayoutField.getChildFieldArr().size() > 0)))) {

                    fcLayoutField.setValueForAuditDisplay(prop, resultDataContainer);
                    ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
                    for (FcAttributes fcAttribute : fcAttributeList) {
                        String ldapName = fcAttribute.getAttribLdapName();
                        String keyForHashMap = rb.getString(fcAttribute.getAttribDisplayName());
                        if(fcLayoutField.getIsCustomField()) {
                            keyForHashMap = fcAttribute.getAttribLdapName();
                        }
                        if(fcLayoutField.getComponentId().longValue() == 159L) {
                            keyForHashMap = ((FcPhotoFileUpload) fcLayoutField.getIComponent()).getPhotoAttribute();
                        }

                        Object object = fcAttribute.getAttribValue();
                        if (object != null) {

                            if (ldapName.equals("userAccountControl")) {
                                // userAccountControl values are OR-ed into one bitmask that starts
                                // with 512, so flags from several fields combine without repeats.
                                // It is written once after the loop, and only for user creation or
                                // modification templates.
                                userAccountControl |= Long.parseLong(object.toString());
                                continue;
                            }
                            if (ldapName.equals("msRTCSIP-OptionFlags")) {
                                 // msRTCSIP-OptionFlags values are added, not OR-ed, so two fields
                                 // carrying the same bit would add up rather than merge. A total
                                 // of 0 is never written to the result.
                                 lcsOptionFlags += Long.parseLong(object.toString());
                                continue;
                            }
                            if (ldapName.equals("userFlags")) {
                                objectProperties.put(rb.getString("admp.common.attrib_disp_name.user_flags"), object.toString());
                                continue;
                            }
                            if(ldapName.equals("dLMemRejectPerms") || ldapName.equals("dLMemSubmitPerms") || ldapName.equals("authOrig") || ldapName.equals("unauthOrig")) {
                                // These attributes arrive as one-item lists. Entries from several
                                // fields under the same display key are merged into one list, and
                                // duplicates are skipped. If the key is new or the item is already
                                // there, the list from the current field replaces the stored one.
                                ArrayList attribVal = (ArrayList)objectProperties.get(keyForHashMap);
                                ArrayList objLst = (ArrayList)object;
                                if(attribVal != null && !attribVal.contains(objLst.get(0))) {
                                    attribVal.add(objLst.get(0));
                                    objectProperties.put(keyForHashMap, attribVal);
                                } else {
                                    objectProperties.put(keyForHashMap, objLst);
                                }
                                continue;
                            }

                            if (Arrays.asList(M365_AUDIT_NAMES).contains(ldapName)) {
                                // The suffix keeps this key separate from an on-premises attribute
                                // with the same display name.
                                keyForHashMap = keyForHashMap + " (M365)";
                                objectProperties.put(keyForHashMap, fcAttribute.getAttribValue().toString());
                                continue;
                            }

                            // The password is added to the audit only when saving passwords is
                            // turned on.
                            if(ldapName.equalsIgnoreCase("password") && savePassword == false) {
                                continue;
                            }

                            if(object instanceof String) {
                                String value = object.toString().trim();
                                // Strings that are blank after trimming are left out.
                                if(value.length() > 0) {
                                    objectProperties.put(keyForHashMap, value);
                                }
                            } else {
                                if(fcLayoutField.getFieldId().equals(22030L)) {
                                    // Field 22030 is replaced by the display names of the groups
                                    // read from the O365 membership tables.
                                    object = getO365SecurityGroupsForAudit(objectIndexId);
                                }
                                objectProperties.put(keyForHashMap, object.toString());
                            }
                        }
                    }
                }
            }
            if (userAccountControl > 0 && ((templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) || (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) ==0))) {
                objectProperties.put(rb.getString("admp.common.attrib_disp_name.account_status"), userAccountControl);
            }
            if (lcsOptionFlags > 0) {
                objectProperties.put(rb.getString("reports.user.option_flag"), lcsOptionFlags);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectProperties;
    }

    public static ArrayList<String> getO365SecurityGroupsForAudit(Long objectIndexId) {
        ArrayList<String> securityGroupsList = new ArrayList<>();
        try {
            // Only groups of these types are returned, each listed by display name.
            String[] groupTypes = { "Security", "Microsoft 365 Group", "UnifiedGroup" };
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365Groups"));
            query.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID"));
            query.addSelectColumn(Column.getColumn("O365Groups", "DISPLAY_NAME"));
            // A join on GROUP_ID = MEMBER_OF, limited to the result data rows of this object.
            query.addJoin(new Join("O365Groups", "FcBulkO365MemberOfVals", new String[] { "GROUP_ID" }, new String[] { "MEMBER_OF" }, 2));
            Criteria criteria = new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"), groupTypes, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("FcBulkO365MemberOfVals", "OBJECT_INDEX_ID"), (Object)objectIndexId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("FcBulkO365MemberOfVals", "OBJECT_INDEX_TYPE"), (Object)FcExecuteActionConstants.resultDataId, 0));
            query.setCriteria(criteria);
            final DataObject dObj = Objects.requireNonNull(CommonUtil.getPersistence()).get(query);
            if (!dObj.isEmpty()) {
                final Iterator<?> itr = dObj.getRows("O365Groups");
                while (itr.hasNext()) {
                    final Row row = (Row)itr.next();
                    securityGroupsList.add((String)row.get("DISPLAY_NAME"));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return securityGroupsList;
    }
}
