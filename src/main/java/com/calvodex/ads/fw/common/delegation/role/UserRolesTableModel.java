/*
 * Supplies the role listing table: it makes ADSRoles the base query, sorts by ROLE_ID, searches on
 * ROLE_NAME, and post-processes each page of rows. customizeSearchResults matches searches against
 * translated role names and, outside autocomplete, adds edit, copy and delete flags and a count of
 * technicians holding each role. That count comes from one extra query over the technician-role
 * tables, grouped in memory per role.
 */
package com.calvodex.ads.fw.common.delegation.role;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.product.ProductAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.user.RoleAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the model class for role migmt in delegation tab
 */

public class UserRolesTableModel extends ClientTableDBModel {

    private static final Logger LOGGER = Logger.getLogger(UserRolesTableModel.class.getName());

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        // The data adapter is given an ADSRoles query before the parent method runs, so the parent
        // works on this query.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(RoleConstants.ADS_ROLES));
        ((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler)throws BaseStatusCode{
        return new SortColumn(RoleConstants.ADS_ROLES, RoleConstants.ROLE_ID, true);
    }

    @Override
    protected  Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        return Column.getColumn(RoleConstants.ADS_ROLES, RoleConstants.ROLE_NAME);
    }

    /**
     * This method is to change some of the data fields in the role management table
     * 1) to replace default roles by their translation
     * 2) to set the action buttons [ edit,copy,delete ] for each role
     * @param requestHandler
     * @param tableRequestHandler
     * @param resultJsonArray
     * @return
     * @throws BaseStatusCode
     */

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {

        if (resultJsonArray != null) {
            JSONArray result = new JSONArray();
            try {
                // The adapters are looked up once per call and shared by every row.
                RoleAdapter adapter = ObjectFactory.getInstance().getRoleAdapter();
                ProductAdapter productAdapter = ObjectFactory.getInstance().getProductAdapter();
                ClientTableDBRequestHandler reqHandler = (ClientTableDBRequestHandler) tableRequestHandler;
                boolean isSearchReq = reqHandler.isSearchRequest();
                // Autocomplete is considered only for search requests, so a non-search request
                // always takes the full-row branch below.
                boolean isAutoComplete = isSearchReq && reqHandler.isAutoComplete();
                String searchValue = reqHandler.getSQLSearchActionValue();
                if (isAutoComplete) {
                    //Auto complete search
                    for (int i = 0; i < resultJsonArray.length(); i++) {
                        JSONObject roleObj = resultJsonArray.getJSONObject(i);
                        // Matching uses the translated name, case-insensitively, because the
                        // listing shows translated names; for example, a search for adm keeps a
                        // role whose translated name is Administrator, and the row's name is
                        // replaced by that translation.
                        String roleName = productAdapter.getTranslatedText(RoleConstants.DELEGATION_MODULE_NAME, roleObj.getString("ADSRoles_ROLE_NAME"), requestHandler.getLocale());
                        if (roleName.toLowerCase().contains(searchValue.toLowerCase())) {
                            roleObj.put("ADSRoles_ROLE_NAME", roleName);
                            result.put(roleObj);
                        }
                    }
                } else {
                    // One query built by RoleHandler is run for all roles, and its rows are then
                    // filtered per role in memory by the loops below.
                    SelectQuery selectQuery = RoleHandler.buildTechnicianRoleSelectQuery();
                    selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                    selectQuery.setCriteria(RoleHandler.getDelegatedOrGroupRoleCriteria(null, 1));
                    DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
                    for (int i = 0; i < resultJsonArray.length(); i++) {
                        JSONObject role = resultJsonArray.getJSONObject(i);
                        String roleName = productAdapter.getTranslatedText(RoleConstants.DELEGATION_MODULE_NAME, role.getString("ADSRoles_ROLE_NAME"), requestHandler.getLocale());
                        // For a plain listing every row is kept; for a search, only rows whose
                        // translated name contains the search text, ignoring case.
                        if (!isSearchReq || roleName.toLowerCase().contains(searchValue.toLowerCase())) {
                            Long roleId = role.getLong("ADSRoles_ROLE_ID");
                            role.put("COPY_ENABLED", adapter.canCopyThisRole(roleId));                                      //Setting either true or false for enabling the copy button in the UI
                            role.put("EDIT_ENABLED", adapter.canEditThisRole(roleId));                                       //Setting either true or false for enabling the edit button in the UI
                            role.put("DELETE_ENABLED", adapter.canDeleteThisRole(roleId));                                     //Setting either true or false for enabling the delete button in the UI

                            // Direct delegations and group memberships go into one set, so a
                            // technician reached both ways, or through two groups, is counted
                            // once: user 5 delegated the role directly and also in a group holding
                            // it gives a count of 1.
                            Set<Long> associatedUserIds = new HashSet();
                            Iterator delegatedTechs = dataObject.getRows("ADSTechnicianDelegatedRoles", new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", RoleConstants.ROLE_ID), roleId, 0));
                            while (delegatedTechs.hasNext()) {
                                Row techRow = (Row) delegatedTechs.next();
                                associatedUserIds.add((Long) techRow.get("USER_ID"));
                            }
                            // For each group holding the role, that group's members from
                            // FwTechnicianGroupVsUser are added to the set.
                            Iterator groupRoles = dataObject.getRows("FwTechnicianGroupVsADSRoles", new Criteria(Column.getColumn("FwTechnicianGroupVsADSRoles", RoleConstants.ROLE_ID), roleId, 0));
                            while (groupRoles.hasNext()) {
                                // available if role is associated to technician group
                                Row groupRoleRow = (Row) groupRoles.next();
                                Long groupId = (Long) groupRoleRow.get("GROUP_ID");
                                Iterator groupUsers = dataObject.getRows("FwTechnicianGroupVsUser", new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "GROUP_ID"), groupId, 0));
                                while (groupUsers.hasNext()) {
                                    Row groupUserRow = (Row) groupUsers.next();
                                    associatedUserIds.add((Long) groupUserRow.get("USER_ID"));
                                }
                            }
                            // The count key is set only when at least one technician holds the
                            // role, so rows for unused roles lack it instead of showing zero.
                            if (!associatedUserIds.isEmpty()) {
                                role.put("ADSRoles_ASSOCIATED_TECHNICIANS", associatedUserIds.size());
                            }
                            role.put("ADSRoles_ROLE_NAME", roleName);
                            // optString yields an empty string when the key is absent, so missing
                            // and empty descriptions are both removed from the row, and any other
                            // description is translated.
                            String desc = role.optString("ADSRoles_ROLE_DESCRIPTION");
                            if (desc.isEmpty()) {
                                role.remove("ADSRoles_ROLE_DESCRIPTION");
                            } else {
                                role.put("ADSRoles_ROLE_DESCRIPTION", productAdapter.getTranslatedText(RoleConstants.DELEGATION_MODULE_NAME, desc, requestHandler.getLocale()));
                            }
                            result.put(role);
                        }
                    }
                }
                // A page where no row matched returns null rather than an empty array.
                return result.length() > 0 ? result : null;
            } catch (Exception e) {
                // On failure the original array is returned; because its role objects are edited
                // in place, some may already carry fields added before the exception.
                LOGGER.log(Level.WARNING, "Exception in UserRolesTableModel.customizeSearchResults", e);
            }
        }
        return resultJsonArray;
    }
}
