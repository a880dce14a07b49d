package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class FcLayoutUpdateHandler implements FcLayoutConstants, FcLayoutRhsConstants {

    private static Logger logg = Logger.getLogger("FcLogger");
    public static Long[] crossCopyTemplateSpecialFields = {
        2044L,
        2045L,
        2057L
    };

    public static Long[] skipM365FieldsInCrossCopy = {
        22022L,
        22722L,
        22030L,
        22730L
    };

    public static Long[] conflictHandledFields = {
        2014L,
        2016L,
        2018L,
        2106L,
        2107L
    };

    /**
     * Copies a layout under a new name and owner, and also copies its rules if the category
     * supports them. Returns the new layout id. Any failure is rethrown as an exception whose
     * message is a resource key.
     */
    public static Long copyLayout(Long layoutId, String newLayoutName, Long loginId, Long copyTemplateCategoryId) throws Exception {
        Long newLayoutId = null;
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            FcLayout fcLayout = new FcLayout(layoutId, rb);
            fcLayout.setLayoutName(newLayoutName);
            String layoutDomain = fcLayout.getDomainName();
            // A blank domain is stored as null so the copy is not tied to an empty domain name.
            if(layoutDomain != null && layoutDomain.trim().length() == 0) {
                fcLayout.setDomainName(null);
            }
            fcLayout.setModifiedTime(new Date().getTime());
            fcLayout.setCreatedTime(new Date().getTime());
            fcLayout.setCreatedBy(loginId);
            
            boolean isModification = FcLayoutUtil.isModifyObjectCategory(fcLayout.getTemplateCategoryId());
            Long toBeUpdatedTemplateCategoryId = fcLayout.getTemplateCategoryId();
            Hashtable crossCopyTemplateProps = null;
            // A cross copy happens only when a target category is given and differs from the
            // source layout's category. The rules are then saved under the target category instead
            // of the source one.
            if(copyTemplateCategoryId != null && toBeUpdatedTemplateCategoryId.compareTo(copyTemplateCategoryId) != 0) {
                //crossCopy
                toBeUpdatedTemplateCategoryId = copyTemplateCategoryId;
                crossCopyTemplateProps = new Hashtable();
                Hashtable fieldDetailsForCrossCopy = getFieldDetailsForCrossCopy(isModification);
                Hashtable crossTemplateCategoryCustomFieldsHash = FcLayoutViewHandler.getCustomIdsForTemplateCategory(copyTemplateCategoryId);
                crossCopyTemplateProps.put("copyTemplateCategoryId", copyTemplateCategoryId);
                crossCopyTemplateProps.put("fieldDetailsForCrossCopy", fieldDetailsForCrossCopy);
                crossCopyTemplateProps.put("crossTemplateCategoryCustomFieldsHash", crossTemplateCategoryCustomFieldsHash);
                boolean isADSelected = Boolean.FALSE;
                JSONArray selectedIamAppsJsonArr = fcLayout.getSelectedIamAppsJsonArray();
                for(int idx = 0; idx < selectedIamAppsJsonArr.length(); idx++) {
                    Integer iamAppId = selectedIamAppsJsonArr.getInt(idx);
                    if(iamAppId.equals(ACTIVE_DIRECTORY_APPID)) {
                        isADSelected = Boolean.TRUE;
                        break;
                    }
                }
                // A cross copy is allowed only when Active Directory is among the layout's
                // selected apps. Otherwise the copy stops here and nothing is saved.
                if(!isADSelected) {
                    throw new Exception("admp.mgmt.user_mgmt.cre_template.statmsg.template_cross_copy_error");
                }
            }
            // The layout must be saved first, because its new id is the owner of the rule group
            // copied below.
            newLayoutId = saveLayout(fcLayout, "copyTemplate",loginId,crossCopyTemplateProps);
            
            Properties props = FcLayoutViewHandler.getTemplateCategoryDetails(toBeUpdatedTemplateCategoryId);
            if((Boolean)props.get("IS_RULE_AVAILABLE")){
                // The rules are read from the source layout id and written against newLayoutId.
                MgmtRuleGroup mgmtRuleGroup = new MgmtRuleGroup(layoutId,rb);
                MgmtRuleHandler.saveMgmtRule(mgmtRuleGroup.serializeToJsonObject().toString(),newLayoutId,layoutDomain,toBeUpdatedTemplateCategoryId,"",crossCopyTemplateProps);
            }
            logg.log(Level.INFO, " Successfully copied the layout: "+layoutId +" New LayoutId "+newLayoutId);
            return newLayoutId;
        } catch (Exception ex) {
            ex.printStackTrace();
            // The cross-copy message key is passed through unchanged so the caller can show that
            // specific error. Every other failure is reported as a generic template-save error.
            if("admp.mgmt.user_mgmt.cre_template.statmsg.template_cross_copy_error".equalsIgnoreCase(ex.getMessage())) {
                throw new Exception("admp.mgmt.user_mgmt.cre_template.statmsg.template_cross_copy_error");
            }
            String exception = "admp.mgmt.fc_layout_common.text_status_msg_error_occurred_while_saving_the_template";
            throw new Exception(exception);
        }
    }

    /**
     * Applies the same domain change to the technician, technician-group, requester and
     * requester-policy default mappings. Each call catches its own errors, so one failure does not
     * stop the others.
     */
    public static void changeDomainForDefaultTemplate(long templateCategoryId, long layoutId, String domainName) {
        changeDomainForDefaultTemplate(templateCategoryId, layoutId, domainName,
                "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID");
        changeDomainForDefaultTemplate(templateCategoryId, layoutId, domainName,
                "FcHDTGroupToAllLayoutMapping", "FcHDTGroupToLayoutMapping", "GROUP_ID");
        changeDomainForDefaultTemplate(templateCategoryId, layoutId, domainName,
                "FcRequesterAllLayoutMapping", "FcRequestertoLayoutMapping", "LOGIN_ID");
        changeDomainForDefaultTemplate(templateCategoryId, layoutId, domainName,
                "FcRequesterPolicyAllLayoutMap", "FcRequesterPolicytoLayoutMap", "POLICY_ID");
    }

    /**
     * Only rows marked as default for this layout are read. Any exception is printed and
     * swallowed, so callers get no failure signal.
     */
    public static void changeDomainForDefaultTemplate(long templateCategoryId, long layoutId, String domainName,
            String allLayoutMappingTableName,String tableName, String columnName) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn(tableName, "IS_DEFAULT_LAYOUT"), true, 0);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "LAYOUT_ID"), layoutId, 0));

            query.setCriteria(crit);
            DataObject dataObject = CommonUtil.getPersistence().get(query);

            Iterator it = dataObject.getRows(tableName);
            ArrayList<Row> toBeDeletedRowList = new ArrayList<Row>();
            ArrayList<Long> loginIdList = new ArrayList<Long>();
            while(it.hasNext()) {
                Row row = (Row) it.next();
                String oldDomainName = (String)row.get("DOMAIN_NAME");
                Long loginId = (Long)row.get(columnName);
                if(allLayoutMappingTableName.equals("FcHDTtoAllLayoutMapping")) {
                    loginIdList.add(loginId);
                }
                // A row with no domain simply takes the new domain and stays the default.
                if(oldDomainName == null && domainName != null) {
                    row.set("DOMAIN_NAME", domainName);
                    dataObject.updateRow(row);
                } else if(domainName != null && !domainName.equalsIgnoreCase(oldDomainName)){
                     boolean isAllLayoutsAuthorizedForHDT = FcTemplateAuthorization.isAllLayoutsAuthorized(loginId,
                        templateCategoryId, allLayoutMappingTableName, columnName, Boolean.TRUE);
                     // The delete path applies only to the group, requester and policy mappings.
                     // Help-desk technician rows are always kept: they get the new domain and are
                     // no longer marked as default.
                     if(isAllLayoutsAuthorizedForHDT && !allLayoutMappingTableName.equals("FcHDTtoAllLayoutMapping")) {
                         toBeDeletedRowList.add(row);
                     } else {
                        row.set("DOMAIN_NAME", domainName);
                        row.set("IS_DEFAULT_LAYOUT", Boolean.FALSE);
                        dataObject.updateRow(row);
                     }
                }
            }
            // Deletions are collected and applied after the loop so that the row iterator is not
            // modified while it is being walked.
            for(int i=0; i<toBeDeletedRowList.size(); i++) {
                dataObject.deleteRow(toBeDeletedRowList.get(i));
            }
            CommonUtil.getPersistence().update(dataObject);
            // Result data is refreshed only after the update is persisted, and only for login ids
            // gathered from the technician table.
            for(Long id : loginIdList) {
                updateResultData(id);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String toggleDefaultLayoutId(long loginId, long templateCategoryId, long layoutId) {
        String domainName = FcLayoutViewHandler.getLayoutDomainName(layoutId);
        Long currentDefaultTemplate_hdt = null;
        String statusMsg = "";
        try {
            if(domainName != null && !domainName.equals("")) {
                currentDefaultTemplate_hdt = FcDefaultLayoutHandler.getAuthorizedDefaultLayoutId(loginId,
                    templateCategoryId, "FcHDTtoLayoutMapping", domainName, true);
            } else {
                ArrayList<Long> defaultTemplateList = FcDefaultLayoutHandler.getAuthorizedDefaultLayoutIdList(loginId,
                    templateCategoryId, "FcHDTtoLayoutMapping", true);
                // With no domain there can be several authorized defaults. If the requested layout
                // is among them it is treated as the current default, so the branch below removes
                // it. Otherwise every listed mapping is deleted before the new one is added.
                if(defaultTemplateList.contains(layoutId)) {
                    currentDefaultTemplate_hdt = layoutId;
                } else if(defaultTemplateList.size() > 0){
                    for(Long id : defaultTemplateList) {
                        deleteHdtToLayoutMapping(loginId, id, "FcHDTtoDefaultLayoutMapping");
                    }
                }
            }
            // currentDefaultTemplate_hdt is a Long and layoutId a primitive long, so this compares
            // values, not references. A different current default is replaced by the requested
            // layout.
            if(currentDefaultTemplate_hdt != null && currentDefaultTemplate_hdt != layoutId) {
                deleteHdtToLayoutMapping(loginId, currentDefaultTemplate_hdt, "FcHDTtoDefaultLayoutMapping");
                Long groupDefaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutIdForHdt(loginId,
                    templateCategoryId, domainName);
                // If the group-level default already resolves to this layout, no per-user mapping
                // row is added. The user then falls back to the group default.
                if(groupDefaultLayoutId == null || groupDefaultLayoutId != layoutId) {
                    addHdtToLayoutMapping(loginId, templateCategoryId, layoutId, true,
                        "FcHDTtoDefaultLayoutMapping", domainName);
                }
                statusMsg = "admp.mgmt.fc_layout_common.text_status_msg_successfully_set_default_template";
            } else if(currentDefaultTemplate_hdt != null && currentDefaultTemplate_hdt == layoutId) {
                deleteHdtToLayoutMapping(loginId, currentDefaultTemplate_hdt, "FcHDTtoDefaultLayoutMapping");
                statusMsg = "admp.mgmt.fc_layout_common.text_status_msg_successfully_remove_default_template";
            } else if(currentDefaultTemplate_hdt == null) {
                addHdtToLayoutMapping(loginId, templateCategoryId, layoutId, true,
                    "FcHDTtoDefaultLayoutMapping", domainName);
                statusMsg = "admp.mgmt.fc_layout_common.text_status_msg_successfully_set_default_template";
            }
            // The technician's result data is refreshed after any of the three outcomes.
            updateResultData(loginId);
        } catch(Exception ex) {
            ex.printStackTrace();
            statusMsg = "admp.mgmt.fc_layout_common.text_status_msg_error_while_setting_default_template";
        }
        return statusMsg;
    }

    public static void addHdtToLayoutMapping(long loginId, long templateCategoryId, long layoutId, boolean isDefaultLayout,
                                             String hdtLayoutMappingTable, String domainName) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row(hdtLayoutMappingTable);
            r.set("LOGIN_ID", loginId);
            r.set("TEMPLATE_CATEGORY_ID",templateCategoryId);
            r.set("LAYOUT_ID", layoutId);
            if (domainName != null) {
                r.set("DOMAIN_NAME", domainName);
            }
            // The default-mapping table has no IS_DEFAULT_LAYOUT column to set, so the flag is
            // written only for other tables.
            if(!hdtLayoutMappingTable.equalsIgnoreCase("FcHDTtoDefaultLayoutMapping")) {
                r.set("IS_DEFAULT_LAYOUT", isDefaultLayout);
            }
            dataObject.addRow(r);
            CommonUtil.getPersistence().add(dataObject);

        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void updateHdtToLayoutMapping(long loginId, long layoutId, boolean isDefaultLayout,
                                             String hdtLayoutMappingTable, String domainName) throws Exception {

        // Rows are matched by layout and login. For FcHDTtoLayoutMapping only USER_DATA rows are
        // matched.
        Criteria criteria = new Criteria(Column.getColumn(hdtLayoutMappingTable, "LAYOUT_ID"), layoutId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn(hdtLayoutMappingTable, "LOGIN_ID"), loginId, 0));
        if(hdtLayoutMappingTable.equalsIgnoreCase("FcHDTtoLayoutMapping")) {
            criteria = criteria.and(new Criteria(Column.getColumn(hdtLayoutMappingTable, "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
        }
        DataObject updateDO = CommonUtil.getPersistence().get(hdtLayoutMappingTable, criteria);
        // Only the first matching row is updated. Unlike the add and delete helpers, exceptions
        // propagate to the caller.
        Row r = updateDO.getRow(hdtLayoutMappingTable);
        if(!hdtLayoutMappingTable.equalsIgnoreCase("FcHDTtoDefaultLayoutMapping")) {
            r.set("IS_DEFAULT_LAYOUT", isDefaultLayout);
        }
        if (domainName != null) {
            r.set("DOMAIN_NAME", domainName);
        }
        updateDO.updateRow(r);
        CommonUtil.getPersistence().update(updateDO);

    }

    public static void deleteHdtToLayoutMapping(long loginId, long layoutId, String hdtLayoutMappingTable) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(hdtLayoutMappingTable, "LAYOUT_ID"), layoutId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(hdtLayoutMappingTable, "LOGIN_ID"), loginId, 0));
            if(hdtLayoutMappingTable.equalsIgnoreCase("FcHDTtoLayoutMapping")) {
                criteria = criteria.and(new Criteria(Column.getColumn(hdtLayoutMappingTable, "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
            }
            // Deletes every row that matches the criteria. Errors are printed and swallowed.
            CommonUtil.getPersistence().delete(criteria);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
}
