package com.adventnet.sym.adsm.common.server.gpomgmt;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds JSON for the group-policy management screens: folder creation results and the security
 * descriptor editor model. Every method catches its own exceptions and prints them instead of
 * throwing.
 */
public class GPOMgmtUtil
{

    /**
     * Returns msg and msgType for the UI. The success keys are set before the folder is created,
     * so a failure overwrites them. An unexpected non-localized exception still returns "success".
     */
    public static JSONObject createNewFolder(String path, String domainName, AdventNetResourceBundle rb)
    {
        JSONObject result = new JSONObject();
        try
        {

            // These are written first on purpose. Moving them below createFolder would leave an
            // empty object when the call throws a non-localized exception.
            result.put("msg", "success");
            result.put("msgType", "success");
            ADHandler.createFolder(domainName, CommonUtil.ADMIN_LOGIN_ID, path);

        }
        catch (LocalizedException le)
        {
            try
            {
                // An existing folder is told apart by matching this error text. msg stays
                // "success", so the caller sees only msgType "alreadyExists". A change in the
                // wording of the error would turn it into a plain error.
                if (le.getErrorMsgString().contains("Cannot create a file when that file already exists"))
                {
                    result.put("msgType", "alreadyExists");
                }
                else
                {
                    result.put("msg", le.getMessage(rb));
                    result.put("msgType", "error");
                }
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Adds a component to uiOrder and fills in its "securityDescriptor" object in place. Nothing
     * is returned. The component is appended before any lookup, so a failure later still leaves a
     * bare edit button in uiOrder, without securityDescriptor.
     */
    public static void getSecurityDescriptorDetails(long uniqCompId, boolean state, JSONArray uiOrder, HashMap valueMap, String sddlPrefix, String sidTableName, AdventNetResourceBundle rb, String domainName)
    {
        try
        {

            JSONObject sDComponent = new JSONObject();
            sDComponent.put("compTypeId", 14);
            sDComponent.put("uniqCompId", uniqCompId);
            sDComponent.put("buttonValue", rb.getString("admp.gpo_mgmt.security.i18n.edit_security"));
            uiOrder.put(sDComponent);

            // Every later lookup filters this one DataObject in memory. Rows it did not load will
            // look like missing data.
            DataObject sDComponents = GPOMgmtUtil.getDatObjectForSD(uniqCompId, true);

            JSONObject sdDetails = new JSONObject();
            Row sdRow = sDComponents.getRow("SecurityDescriptorDetails");

            long secDescId = (Long) sdRow.get("SECURITY_DESCRIPTOR_ID");
            boolean hasAdvanced = (Boolean) sdRow.get("HAS_ADVANCED");
            boolean hasAppliesToColumn = (Boolean) sdRow.get("HAS_APPLIES_TO");
            String sdTitle = sdRow.get("TITLE_I18N_KEY").toString();
            sdDetails.put("secDescId", secDescId);
            sdDetails.put("hasAdvanced", hasAdvanced);
            sdDetails.put("hasAppliesToColumn", hasAppliesToColumn);
            sdDetails.put("sdTitle", sdTitle);

            //Get all the security permission values
            DataObject permissionValueDO = CommonUtil.getPersistence().get("PermissionValueMapping", (Criteria) null);

            //Get the details of the permissions of the security descriptor
            JSONObject basicPermissionIdVsValues = new JSONObject();
            JSONObject advancedPermissionIdVsValues = new JSONObject();
            JSONObject accessStringVsBasicPermissionId = new JSONObject();
            JSONObject accessStringVsAdvancedPermId = new JSONObject();

            HashMap<Long, Long> accessMaskVsBasicPermId = new HashMap<Long, Long>();
            HashMap<Long, Long> accessMaskVsAdvancedPermId = new HashMap<Long, Long>();

            // Each permission is indexed four ways: by id for display, and by access string and by
            // access mask so SDDL can be mapped back to ids. Basic and advanced permissions go
            // into separate maps.
            Iterator iter = sDComponents.getRows("SDPermissionsMapping", new Criteria(Column.getColumn("SDPermissionsMapping", "SECURITY_DESCRIPTOR_ID"), secDescId, 0));
            while (iter.hasNext())
            {
                Row permRow = (Row) iter.next();
                JSONObject permissionProps = new JSONObject();

                Long permissionId = (Long) permRow.get("PERMISSION_ID");

                boolean isAdvanced = (Boolean) permRow.get("IS_ADVANCED_PERMISSION");
                permissionProps.put("isDefault", permRow.get("IS_DEFAULT"));

                Integer priority = (Integer) permRow.get("PRIORITY");

                // PRIORITY 1 marks the full-control permission, one for the advanced set and one
                // for the basic set. If several rows share priority 1, the last one read wins.
                if (isAdvanced && priority.equals(1))
                {
                    sdDetails.put("advanced_fullcontrol_id", permissionId);

                }
                else if (priority.equals(1))
                {
                    sdDetails.put("basic_fullcontrol_id", permissionId);
                }

                long configId = (Long) permRow.get("CONFIG_ID");
                // permRow is reused here for the value row. From this point ACCESS_STRING and
                // ACCESS_MASK come from PermissionValueMapping, not from SDPermissionsMapping.
                permRow = permissionValueDO.getRow("PermissionValueMapping", new Criteria(Column.getColumn("PermissionValueMapping", "CONFIG_ID"), configId, 0));
                permissionProps.put("text", rb.getString(permRow.get("TEXT_I18N_KEY").toString()));
                Long accessMask = (Long) permRow.get("ACCESS_MASK");
                permissionProps.put("accessMask", accessMask);
                permissionProps.put("accessString", permRow.get("ACCESS_STRING"));

                Iterator childPermissions = sDComponents.getRows("PermissionsMapping", new Criteria(Column.getColumn("PermissionsMapping", "PERMISSION_ID"), permissionId, 0));

                JSONArray onSelectAccessMask = new JSONArray();
                JSONArray onUnSelectAccessMask = new JSONArray();
                while (childPermissions.hasNext())
                {
                    Row childPerm = (Row) childPermissions.next();
                    // MAPPING_TYPE 1 adds the child only when the permission is selected, 2 only
                    // when it is unselected, and 3 in both cases.
                    int mappingType = (Integer) childPerm.get("MAPPING_TYPE");
                    if (mappingType == 1 || mappingType == 3)
                    {
                        onSelectAccessMask.put(childPerm.get("CHILD_PERMISSION_ID"));
                    }
                    if (mappingType == 2 || mappingType == 3)
                    {
                        onUnSelectAccessMask.put(childPerm.get("CHILD_PERMISSION_ID"));
                    }
                }
                permissionProps.put("onSelectPermissions", onSelectAccessMask);
                permissionProps.put("onUnSelectPermissions", onUnSelectAccessMask);

                if (!isAdvanced)
                {
                    basicPermissionIdVsValues.put(permissionId.toString(), permissionProps);
                    String accessStrings = (String)permRow.get("ACCESS_STRING");
                    // A basic permission can cover several comma-separated access strings, and
                    // each one maps to the same id. For example, "A,B" maps both A and B to this
                    // permission. Advanced permissions are stored as a single whole string.
                    if (accessStrings.contains(","))
                    {
                        String[] accessStringArray = accessStrings.split(",");
                        for (String accessString : accessStringArray)
                        {
                            accessStringVsBasicPermissionId.put(accessString, permissionId);
                        }
                    }
                    else
                    {
                        accessStringVsBasicPermissionId.put(accessStrings, permissionId);
                    }
                    // Permissions without a mask are left out of the mask maps, so they can only
                    // be matched by their string. A duplicate mask keeps the last id read.
                    if (accessMask != null)
                    {
                        accessMaskVsBasicPermId.put(accessMask, permissionId);
                    }
                }
                else
                {
                    advancedPermissionIdVsValues.put(permissionId.toString(), permissionProps);
                    accessStringVsAdvancedPermId.put((String) permRow.get("ACCESS_STRING"), permissionId);
                    if (accessMask != null)
                    {
                        accessMaskVsAdvancedPermId.put(accessMask, permissionId);
                    }
                }
            }

            JSONObject appliesToIdVsValues = new JSONObject();
            JSONObject stringVsAppliesTo = new JSONObject();
            // Applies-to options are loaded only when the descriptor has that column. Otherwise
            // both maps stay empty, which the SDDL parser receives as is.
            if (hasAppliesToColumn)
            {
                iter = sDComponents.getRows("SDAppliesToMapping", new Criteria(Column.getColumn("SDAppliesToMapping", "SECURITY_DESCRIPTOR_ID"), secDescId, 0));
                while (iter.hasNext())
                {
                    Row appliesTo = (Row) iter.next();
                    JSONObject appliesToProps = new JSONObject();
                    String appliesToId = appliesTo.get("APPLIESTO_ID").toString();
                    appliesToProps.put("isDefault", appliesTo.get("IS_DEFAULT"));
                    appliesToProps.put("text", rb.getString(appliesTo.get("VAL_TEXT").toString()));
                    appliesToProps.put("accessString", appliesTo.get("VALUE"));
                    stringVsAppliesTo.put((String)appliesTo.get("VALUE"),appliesToId);
                    appliesToIdVsValues.put(appliesToId, appliesToProps);
                }
            }

            JSONObject aceTypeIdVsValues = new JSONObject();
            JSONObject stringVsAceTypeId = new JSONObject();
            iter = sDComponents.getRows("SDACETypeMapping", new Criteria(Column.getColumn("SDACETypeMapping", "SECURITY_DESCRIPTOR_ID"), secDescId, 0));
            while (iter.hasNext())
            {
                Row aceTypeRow = (Row) iter.next();

                JSONObject aceTypeProps = new JSONObject();
                String aceTypeId = aceTypeRow.get("ACETYPE_ID").toString();
                aceTypeProps.put("isDefault", aceTypeRow.get("IS_DEFAULT"));
                aceTypeProps.put("text", rb.getString(aceTypeRow.get("VAL_TEXT").toString()));
                aceTypeProps.put("accessString", aceTypeRow.get("VALUE"));
                stringVsAceTypeId.put((String)aceTypeRow.get("VALUE"),aceTypeId);
                aceTypeIdVsValues.put(aceTypeId, aceTypeProps);
            }

            JSONArray trusteeRows = new JSONArray();
            // A saved permission value is shown only when state is true and isPermissionDefined is
            // true. The cast fails with an exception if that key is missing while state is true,
            // and the whole descriptor is then skipped. In every other case the default trustees
            // come from the tables.
            if (state && (Boolean) valueMap.get("isPermissionDefined"))
            {
                // The saved SDDL is stored in valueMap under the key "uniqId_" followed by the
                // component id. For example, component 42 uses the key "uniqId_42".
                String permission= (String) valueMap.get("uniqId_"+uniqCompId);
                trusteeRows = parseSDDLforUI(permission,sddlPrefix, sidTableName, stringVsAceTypeId, stringVsAppliesTo, 
                    accessStringVsBasicPermissionId, accessStringVsAdvancedPermId,  accessMaskVsBasicPermId,
                    accessMaskVsAdvancedPermId, basicPermissionIdVsValues, advancedPermissionIdVsValues);
            }
            else
            {
                Iterator trusteeRowsItr = sDComponents.getRows("SDTrusteeACEMapping", new Criteria(Column.getColumn("SDTrusteeACEMapping", "SECURITY_DESCRIPTOR_ID"), secDescId, 0));

                while (trusteeRowsItr.hasNext())
                {
                    JSONObject trusteeRow = new JSONObject();
                    Row trustee = (Row) trusteeRowsItr.next();

                    long aceTypeId = (Long) trustee.get("ACETYPE_ID");
                    long appliestoId = (Long) trustee.get("APPLIESTO_ID");
                    long trusteeId = (Long) trustee.get("TRUSTEE_ID");

                    trustee = sDComponents.getRow("TrusteeValueMapping", new Criteria(Column.getColumn("TrusteeValueMapping", "TRUSTEE_ID"), trusteeId, 0));
                    String sidString = trustee.get("SID_STRING").toString();
                    String name = trustee.get("TRUSTEE_NAME").toString();

                    JSONArray basicPermissionsList = new JSONArray();
                    JSONArray advancedPermissionsList = new JSONArray();
                    //Get the permissions set for this trustee
                    Iterator permRows = sDComponents.getRows("SDTrusteePermissionMapping", new Criteria(Column.getColumn("SDTrusteePermissionMapping", "TRUSTEE_ID"), trusteeId, 0));
                    while (permRows.hasNext())
                    {
                        // trustee is reused for each permission row. The ACE type, applies-to, SID
                        // and name were already read into locals, so overwriting it here is
                        // harmless.
                        trustee = (Row) permRows.next();
                        Long trusteePermId = (Long) trustee.get("PERMISSION_ID");

                        Criteria isAdvancedCheck = new Criteria(Column.getColumn("SDPermissionsMapping", "SECURITY_DESCRIPTOR_ID"), secDescId, 0);
                        isAdvancedCheck = isAdvancedCheck.and(new Criteria(Column.getColumn("SDPermissionsMapping", "PERMISSION_ID"), trusteePermId, 0));

                        // The basic or advanced flag is not stored on the trustee mapping, so it
                        // is looked up from the descriptor's permission row. If that row is
                        // missing, the lookup throws.
                        Boolean isAdvancedPermTrustee = (Boolean) sDComponents.getRow("SDPermissionsMapping", isAdvancedCheck).get("IS_ADVANCED_PERMISSION");

                        if (isAdvancedPermTrustee)
                        {
                            advancedPermissionsList.put(trusteePermId);
                        }
                        else
                        {
                            basicPermissionsList.put(trusteePermId);
                        }
                    }
                    JSONObject selectedList = new JSONObject();
                    selectedList.put(sidString, name);
                    trusteeRow.put("name", name);
                    trusteeRow.put("trusteeId", sidString);
                    trusteeRow.put("selectedList", selectedList);
                    trusteeRow.put("basicPermissionId", basicPermissionsList);
                    trusteeRow.put("advancedPermissionId", advancedPermissionsList);
                    trusteeRow.put("aceTypeId", aceTypeId);
                    trusteeRow.put("appliesTo", appliestoId);
                    String permString = getPermissionStringForUI(basicPermissionsList, advancedPermissionsList, basicPermissionIdVsValues, advancedPermissionIdVsValues);
                    // permString is set only when it is non-empty, so the UI has to allow for the
                    // key being absent.
                    if(permString.length()>0)
                    {
                        trusteeRow.put("permString", permString);
                    }
                    trusteeRows.put(trusteeRow);
                }
            }
            // Only the final trustee row gets isLast, presumably so the UI can style it. An empty
            // list gets no flag at all.
            if (trusteeRows.length() > 0)
            {
                int trusteesSize = trusteeRows.length();
                for(int tIndex=0;tIndex<trusteesSize;tIndex++)
                {
                    JSONObject trustee=trusteeRows.getJSONObject(tIndex);
                    if (tIndex==(trusteesSize - 1))
                    {
                        trustee.put("isLast", true);
                    }
                }
            }

            JSONArray filterValues=new JSONArray();
            JSONObject filterValue = new JSONObject();
            // Labels here are i18n keys left for the client to resolve, unlike the permission
            // texts above, which are already resolved through rb. The empty value means "all".
            filterValue.put("label", "admp.common.text.all");
            filterValue.put("value", "");
            filterValues.put(filterValue);
            filterValue = new JSONObject();
            filterValue.put("label", "admp.common.text.users");
            filterValue.put("value", "users");
            filterValues.put(filterValue);
            filterValue = new JSONObject();
            filterValue.put("label", "admp.common.text.groups");
            filterValue.put("value", "groups");
            filterValues.put(filterValue);
            filterValue = new JSONObject();
            filterValue.put("label", "admp.common.text.computers");
            filterValue.put("value", "computers");
            filterValues.put(filterValue);

            JSONObject trusteePopupDetails = new JSONObject();
            trusteePopupDetails.put("defaultSelObjsTxt", "jsp.search_main_page.any_security_principal");
            JSONObject popupDetails = new JSONObject();
            trusteePopupDetails.put("popupDetails", popupDetails);
            trusteePopupDetails.put("domainName", domainName);
            popupDetails.put("returnAs", "trusteesList");
            popupDetails.put("popupId", PopupSelectionConstants.USER_GROUP_COMPUTER_SELECTION_POPUP);
            popupDetails.put("popupObjectId", PopupSelectionConstants.MULTIPLE_AD_OBJECTS);
            popupDetails.put("TITLE", "jsp.search_main_page.choose_the_user_group_or_computer");
            popupDetails.put("filterValues", filterValues);

            JSONObject securityDescriptor = new JSONObject();
            securityDescriptor.put("sdDetails", sdDetails);
            securityDescriptor.put("basicPermissions", basicPermissionIdVsValues);
            securityDescriptor.put("advancedPermissions", advancedPermissionIdVsValues);
            securityDescriptor.put("aceTypes", aceTypeIdVsValues);
            securityDescriptor.put("appliesTo", appliesToIdVsValues);
            securityDescriptor.put("trusteeRows", trusteeRows);
            securityDescriptor.put("trusteePopupDetails", trusteePopupDetails);

            sDComponent.put("securityDescriptor", securityDescriptor);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
