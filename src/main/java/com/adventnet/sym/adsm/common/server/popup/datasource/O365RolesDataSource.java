/*
 * Serves a popup table of Office 365 roles for one tenant, reading them through O365Util from the
 * role-detail table and optionally rebuilding that table from the REST API first.
 * fillTableDataModel checks the caller's delegated actions or a workflow flag, loads the popup
 * definition through init, and resolves the tenant id from the domain name. It then optionally
 * refreshes, and fills column metadata, one page of rows and a total count into the model.
 * refreshO365PrivilegedRoles replaces the tenant's stored rows with one row per role the API
 * returns. The tree, add-remove and search fill methods do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Popup data source that lists the Office 365 roles of a tenant.
 */
public class O365RolesDataSource implements FillDataModel {

    /**
     * These three fields are filled by init, which fillTableDataModel calls before it reads
     * pdmObject.
     */
    protected Long pdmId = 1L;
    protected PopupDataModel pdmObject = null;
    protected PopupReqParams popupReqParams = null;

    /**
     * Table and column names are shared by the read path and the rows written in
     * refreshO365PrivilegedRoles.
     */
    private static final String WAAD_ROLE_DETAILS = "ADSMWAADO365RoleDetails";
    private static final String WAAD_DOMAIN_ID = "WAAD_DOMAIN_ID";
    private static final String OBJECT_ID = "OBJECT_ID";
    private static final String ROLE_NAME = "ROLE_NAME";
    private static final String DESCRIPTION = "DESCRIPTION";
    private static final String OBJECT_TYPE = "OBJECT_TYPE";
    private static final String IS_PRIVILEGED = "IS_PRIVILEGED";

    /**
     * Finds the popup selection for this popup and login, then takes the definition matching the
     * request's PDM id, which supplies the module name and the single-or-multiple setting.
     */
    public void init(PopupReqParams popupReqParams) {
        this.popupReqParams = popupReqParams;
        this.pdmId = popupReqParams.getPDMId();
        this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(this.pdmId);
    }

    @Override
    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel imodel) {
    }

    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {

        // If the caller holds none of the listed action ids and isWorkflow is not true, the method
        // returns without touching the model.
        HashSet authorizedActions = popupReqParams.getAuthObject().getActionList();
        // A null input-param map becomes an empty JSONObject, so optBoolean returns false instead
        // of failing.
        JSONObject inputParams = Optional.ofNullable(popupReqParams.getInputParamsMap()).orElseGet(JSONObject::new);
        if (authorizedActions.contains(DelegationUtil.CREATE_USER_ACTION_ID) || authorizedActions.contains(DelegationUtil.CREATE_SINLGLE_USER_ACTION_ID) || authorizedActions.contains(DelegationUtil.CREATE_BULK_USER_ACTION_ID) || authorizedActions.contains(DelegationUtil.MODIFY_USER_ACTION_ID) || authorizedActions.contains(DelegationUtil.MODIFY_SINGLE_USER_ACTION_ID) || authorizedActions.contains(DelegationUtil.CREATE_SINGLE_USER_MODIFICATION_TEMPLATE_ACTION_ID) || authorizedActions.contains(1116L) || authorizedActions.contains(1123L) || authorizedActions.contains(1124L) || authorizedActions.contains(5311L) || inputParams.optBoolean("isWorkflow", false)) {
            PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
            init(popupReqParams);
            Integer selectionType = this.pdmObject.getIsSingleOrMultiple();
            String domainName = popupReqParams.getDomainName();
            String searchTxt = popupReqParams.getSearchTxt();

            try {
                Boolean isPrivilegedRoles = false;
                // Custom params are parsed as JSON only when non-empty; getPrivilegedRoles true
                // switches both the column view and the role query's filter.
                if (!popupReqParams.getCustomParams().isEmpty()) {
                    JSONObject customParams = new JSONObject(popupReqParams.getCustomParams());
                    if(customParams.optBoolean("getPrivilegedRoles")){
                        isPrivilegedRoles = true;
                    }
                }
                // The column view is looked up under the admin login id, not the caller's.
                Long cvId = ColumnConfiguration.getCVId(this.pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
                if (isPrivilegedRoles) {
                    cvId = ColumnConfiguration.getCVId("O365PrivilegedRolesWithObjectID", DelegationUtil.ADMIN_LOGIN_ID);
                }

                Long loginID = popupReqParams.getLoginId();
                ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
                ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
                // The domain name is tried as given first; when no WAAD_DOMAIN_ID comes back, it
                // is normalised through DomainUtil and tried again, and that normalised name is
                // also what a refresh uses.
                Long o365AccountId = (Long) DomainInfoCache.getInstance().getO356AccountProperties(domainName).get(WAAD_DOMAIN_ID);
                if (o365AccountId == null){
                    domainName = DomainUtil.getDomainName(domainName);
                    o365AccountId = (Long) DomainInfoCache.getInstance().getO356AccountProperties(domainName).get(WAAD_DOMAIN_ID);
                }
                // Refreshing before the queries lets this same request list the just-fetched
                // roles; refresh catches its own errors, so listing continues regardless.
                if (popupReqParams.getRefreshFlag().equalsIgnoreCase("true")){
                    refreshO365PrivilegedRoles(domainName);
                }

                // Every configured column is scanned, not just visible ones, so a hidden column
                // can still serve as the unique value or display column.
                for (int k = 0; k < totalColumn.size(); k++) {
                    HashMap map = (HashMap) totalColumn.get(k);
                    Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
                    if (isUniqueColumn) {
                        popupTableModel.setUniqueColumnMap(map);
                    }
                    Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
                    if (isUniqueDisplayColumn) {
                        popupTableModel.setUniqueDisplayColumnMap(map);
                    }
                }
                popupTableModel.setColumnList(viewColumnList);
                popupTableModel.setIsSingleOrMultiple(selectionType);
                // The first query passes TRUE with -1, -1 to get every match for the total; the
                // second gets only the requested page, for example starting index 20 with range
                // 10, while the count might be 57.
                DataObject countDataObj = O365Util.getO365Roles(o365AccountId, searchTxt, Boolean.TRUE, -1, -1,isPrivilegedRoles);
                DataObject dataObj = O365Util.getO365Roles(o365AccountId, searchTxt, Boolean.FALSE, popupReqParams.getStartingIndex(), popupReqParams.getRange(),isPrivilegedRoles);
                // A size of -1 from the data object is reported as 0 results.
                int size = countDataObj.size(WAAD_ROLE_DETAILS) == -1 ? 0 : countDataObj.size(WAAD_ROLE_DETAILS);
                popupTableModel.setTableDataWithDO(dataObj, WAAD_ROLE_DETAILS);
                popupTableModel.setTotalResultCount(size);

            } catch (Exception e) {
                // Any failure is only printed, so the model may be left with columns set but no
                // rows or count.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel imodel) {
    }

    @Override
    public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel imodel) {
    }

    /**
     * Rebuilds the stored role list for the tenant behind the domain name: resolve ids, delete old
     * rows, fetch roles, insert new rows.
     */
    public void refreshO365PrivilegedRoles(String domainName) {
        try {
                String waadTenantId = DomainInfoCache.getInstance().getO365Account(domainName);
                Long waadDomainId = O365MgmtHandler.getWaadDomainId(waadTenantId);
                // Throwing here skips the delete, so existing rows stay when the tenant cannot be
                // resolved.
                if (waadDomainId == null) {
                    throw new Exception("Error getting o365 account details for refresh");
                }

                // Rows for this tenant are removed before the API call, so after a successful add
                // the table holds only the fetched set.
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(WAAD_ROLE_DETAILS, WAAD_DOMAIN_ID), waadDomainId, QueryConstants.EQUAL));
                Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
                JSONArray o365PrivilegedRoles = O365RestAPIExecutor.getO365PrivilegedRoles(o365AccountId);

                DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                for (int i = 0; i < o365PrivilegedRoles.length(); i++) {
                    // templateId becomes OBJECT_ID and isBuiltIn maps to "Built-in" or "Custom";
                    // missing keys yield empty strings or false through the opt methods.
                    JSONObject roleDetails = (JSONObject) o365PrivilegedRoles.get(i);
                    Row roleRow = new Row(WAAD_ROLE_DETAILS);
                    roleRow.set(WAAD_DOMAIN_ID,waadDomainId);
                    roleRow.set(OBJECT_ID,roleDetails.optString("templateId"));
                    roleRow.set(ROLE_NAME, roleDetails.optString("displayName"));
                    roleRow.set(DESCRIPTION,roleDetails.optString("description"));
                    roleRow.set(OBJECT_TYPE, roleDetails.optBoolean("isBuiltIn") ? "Built-in" : "Custom");
                    roleRow.set(IS_PRIVILEGED, roleDetails.optBoolean("isPrivileged"));
                    dataObj.addRow(roleRow);
                }
                // All rows go in through one add call; an empty array adds nothing.
                CommonUtil.getPersistence().add(dataObj);
            }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
