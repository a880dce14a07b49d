/*
 * Serves a technician management table that lists users and technician groups together as one
 * sorted, paged list. Each row carries its parent-product roles, its delegations and
 * per-child-product details. execute builds the filter and search criteria, loads groups (in an
 * AD-group pass and an OU pass, through applyFilters) and users into DataObjects, merges their
 * names into TechnicianDetailsClass entries and sorts them. It then expands only the requested
 * page into JSON, using getGroupDetailsRow or getUserDetailsRow. Those row builders call the
 * static helpers for roles, delegations, failure data and child products, which fill the JSON
 * params and AtomicBoolean holders handed to them. The technicianObjectType field is shared
 * per-request state: setFilterCriteriaForTechnicianQuery adds to it, execute and applyFilters read
 * it, so execute recreates it before each filter pass.
 */
package com.calvodex.ads.fw.onpremise.delegation.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenHandler;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.constants.ADSUITableConstants;
import com.calvodex.ads.fw.common.table.model.ADSUITableModel;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.model.ClientTableModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianInterface;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianGroupDelegationInterface;
import com.calvodex.ads.fw.onpremise.delegation.table.model.TechnicianObjectType;
import com.calvodex.ads.fw.onpremise.delegation.util.CentralizedTechnicianGroupUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.DBQueryBuilder;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupTechnicianTableModel extends ClientTableModel {

    /**
     * Sort key for the merged list of users and groups: name first, then domain. For a user the
     * domain is the login's domain name. For a group it is its DOMAIN_ID turned into a string, so
     * both kinds sort side by side. type is "user" or "group" and tells execute which row builder
     * expands the entry.
     */
    protected class TechnicianDetailsClass implements Comparable<TechnicianDetailsClass> {

        public String technicianName;
        public String domainName;
        public String type;

        /**
         * All three values are stored as given; compareTo needs the name and domain to be
         * non-null.
         */
        TechnicianDetailsClass(String technicianName, String domainName, String type) {
            this.technicianName = technicianName;
            this.domainName = domainName;
            this.type = type;
        }

        @Override
        public int compareTo(TechnicianDetailsClass technicianDetailsClass) {
            // Names that differ only in case are not equal here, and compareToIgnoreCase then
            // returns 0, so they compare as equal without the domain being looked at: "Admin"
            // against "admin" gives 0. Exactly equal names fall through to the domain, so
            // "bob"/"d1" against "bob"/"D2" gives a negative value. A null name or domain throws
            // NullPointerException.
            if (!this.technicianName.equals(technicianDetailsClass.technicianName)) {
                return this.technicianName.compareToIgnoreCase(technicianDetailsClass.technicianName);
            }   
            return this.domainName.compareToIgnoreCase(technicianDetailsClass.domainName);
        }

    }

    private static Logger logger = Logger.getLogger("com.calvodex.ads.fw.onpremise.delegation.table.ManageTechnicianTableModel"); //NO I18N
    /**
     * Object types asked for by the OBJECT_TYPE filter. setFilterCriteriaForTechnicianQuery fills
     * it as a side effect, and execute and applyFilters read it, so it holds per-request state on
     * this instance.
     */
    private TechnicianObjectType technicianObjectType = null;

    @Override
    public ADSUITableModel getGroupTableView() {
        ADSUITableModel model = null;
        try {
            // The group-view model class is resolved by name through the whitelist handler and
            // built with its no-argument constructor. Any failure is logged and null is returned.
            WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
            Class dynmaicClass = reflectionHandler.forName("com.calvodex.ads.fw.onpremise.delegation.table.GroupViewTechnicianTableModel", "", ADSUITableConstants.ADSUITableSecurityConstants.ALLOWED_DATA_HANDLER_INTERFACE);//NO I18N
            model = (ADSUITableModel) dynmaicClass.newInstance();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurs while getting group view : ", e);//NO I18N
        }
        return model;
    }


    @Override
    public BaseClientTableRequestHandler loadRequestHandler(JSONObject requestJSON, Locale locale) throws BaseStatusCode {
        // execute casts this handler to ClientTableDBRequestHandler for auto-complete, search
        // flags and search criteria, so this override must keep returning that type.
        return new ClientTableDBRequestHandler(requestJSON, locale);
    }

    @Override
    public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws IOException, BaseStatusCode {

        JSONArray result = new JSONArray();
        // Prefix put in front of every column key written into a row object.
        String tableNamePrefix = "ADSTechnician_";
        try {
            // Created before the group filter pass because setFilterCriteriaForTechnicianQuery
            // only adds to it.
            technicianObjectType = new TechnicianObjectType();
            // A copy is made through toString because setFilterCriteriaForTechnicianQuery rewrites
            // the logic, key and value of each condition in place. The copy keeps requestJSON
            // unchanged, so the user pass below can parse the original again.
            JSONObject criteriaJSONObject = new JSONObject((requestJSON.optJSONObject("criteriaFilterData", new JSONObject())).toString());
            List<TechnicianDetailsClass> configuredNames = new ArrayList<TechnicianDetailsClass>();

            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
            BaseClientTableRequestHandler tableRequestHandler = loadRequestHandler(requestJSON, requestHandler.getLocale());
            // Auto-complete requests are answered here and return before preAction and the access
            // check run.
            if (((ClientTableDBRequestHandler) tableRequestHandler).isAutoComplete()) {
                result = getAutoCompleteResults(requestHandler, tableRequestHandler, responseBuilder);
                responseBuilder.setResponse(result);
                return;
            }

            preAction(requestHandler, tableRequestHandler, responseBuilder);
            // When access is refused, the status for code 7426 is set and nothing is loaded.
            if (!checkISAllowedAccess(requestHandler, tableRequestHandler)) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            } else {
                // Both implementations come from ObjectFactory by key. If the configured class
                // does not fit a cast, the ClassCastException reaches the generic catch and the
                // request ends with status 7427.
                CentralisedTechnicianTableAdapter centralisedTechnicianTableInterface = (CentralisedTechnicianTableAdapter) ObjectFactory.getImplClassObj("CENTRALISED_TECHNICIAN_TABLE_ADAPTER_IMPL");//NO I18N
                CentralisedTechnicianInterface centralisedTechnicianInterface = (CentralisedTechnicianInterface) ObjectFactory.getImplClassObj("CENTRALISED_TECHNICIAN_IMPL");//NO I18N

                // Group criteria start from IS_DEFAULT compared with false, the same condition the
                // auto-complete group query adds.
                Criteria dbCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "IS_DEFAULT"), false, 0);//NO I18N
                // Query type 1 picks the group-side column of each two-part filter key. The filter
                // criteria is kept apart from dbCriteria so applyFilters can drop it when a group
                // type is fully selected.
                Criteria filterDBCriteria = setFilterCriteriaForTechnicianQuery(criteriaJSONObject, dbCriteria, 1);
                if (((ClientTableDBRequestHandler) tableRequestHandler).isSearchRequest()) {
                    // dbCriteria was built just above, so the GROUP_NAME search criteria is ANDed
                    // onto it.
                    if (dbCriteria != null) {
                        dbCriteria = dbCriteria.and(((ClientTableDBRequestHandler) tableRequestHandler).getSQLSearchCriteria("FwTechnicianGroupDetails", "GROUP_NAME"));//NO I18N
                    } else {
                        dbCriteria = ((ClientTableDBRequestHandler) tableRequestHandler).getSQLSearchCriteria("FwTechnicianGroupDetails", "GROUP_NAME");//NO I18N
                    }
                }

                SelectQuery groupSelectQuery = CentralizedTechnicianGroupUtil.getGroupTechnicianTableModelGroupDetailsSelectQuery();
                // The clone is loaded with no filter or search criteria.
                // getGroupTechnicianViewDetails therefore finds a member's groups among all
                // groups, not only among those that match the table filter.
                SelectQuery viewDetailsSelectQuery = (SelectQuery) groupSelectQuery.clone();
                DataObject viewDetailDataObject = CommonUtil.getPersistence().get(viewDetailsSelectQuery);
                DataObject groupDataObject = new WritableDataObject();
                // Fills groupDataObject in place with the AD-group rows and then the OU rows.
                applyFilters(groupSelectQuery,dbCriteria,filterDBCriteria,groupDataObject);

                // Counts only the group rows that passed the filter pass.
                int groupTechnicianSize = groupDataObject.size("FwTechnicianGroupDetails");
                // Offset minus the loaded group count, floored at zero. Offset 5 with 8 groups
                // gives -3 and then 0; offset 30 with 8 groups gives 22.
                int startLimit = tableRequestHandler.getOffset() - groupTechnicianSize;
                startLimit = Math.max(startLimit, 0);

                // The flag selects the query without or with group roles. Both results are merged
                // below, so a user found by either query is listed.
                SelectQuery technicianSelectQuery = CentralizedTechnicianGroupUtil.getGroupTechnicianTableModelUserDetailsSelectQuery(false);
                SelectQuery technicianSelectQueryWithGroupRoles = CentralizedTechnicianGroupUtil.getGroupTechnicianTableModelUserDetailsSelectQuery(true);

                // Reset before the user pass so that only object types parsed from the fresh copy
                // below are held. Query type 0 picks the user-side column of each two-part key.
                technicianObjectType = new TechnicianObjectType();
                criteriaJSONObject = new JSONObject((requestJSON.optJSONObject("criteriaFilterData", new JSONObject())).toString());
                dbCriteria = setFilterCriteriaForTechnicianQuery(criteriaJSONObject, null, 0);
                if (((ClientTableDBRequestHandler) tableRequestHandler).isSearchRequest()) {
                    if (dbCriteria != null) {
                        dbCriteria = dbCriteria.and(((ClientTableDBRequestHandler) tableRequestHandler).getSQLSearchCriteria());
                    } else {
                        dbCriteria = ((ClientTableDBRequestHandler) tableRequestHandler).getSQLSearchCriteria();
                    }
                }

                // When every user type is selected, the user queries run with neither filter nor
                // search criteria.
                if (technicianObjectType.isAllSelected(TechnicianObjectType.Type.USERS) == false) {
                    technicianSelectQuery.setCriteria(dbCriteria);
                    technicianSelectQueryWithGroupRoles.setCriteria(dbCriteria);
                }
                // When users are not an allowed type, both queries are skipped and empty
                // DataObjects take their place, so only groups are listed.
                DataObject technicianDataObject = technicianObjectType.isAllowed(TechnicianObjectType.Type.USERS) ? CommonUtil.getPersistence().get(technicianSelectQuery) : new WritableDataObject();
                technicianDataObject.merge(technicianObjectType.isAllowed(TechnicianObjectType.Type.USERS) ? CommonUtil.getPersistence().get(technicianSelectQueryWithGroupRoles) : new WritableDataObject());

                // Users are collected before groups. The final order comes from the sort below,
                // not from the load order.
                Iterator technicianIterator = technicianDataObject.getRows("AaaLogin");
                while (technicianIterator.hasNext()) {
                    Row technicianRow = (Row) technicianIterator.next();
                    String userName = (String) technicianRow.get("NAME");
                    String domainName = (String) technicianRow.get("DOMAINNAME");
                    configuredNames.add(new TechnicianDetailsClass(userName, domainName, "user"));
                }

                // Each group entry goes through getGroupDetailsRow, which finds the row again by
                // name and domain-id string.
                Iterator groupIterator = groupDataObject.getRows("FwTechnicianGroupDetails");
                while (groupIterator.hasNext()) {
                    Row groupRow = (Row) groupIterator.next();
                    String groupName = (String) groupRow.get("GROUP_NAME");
                    // String.valueOf on a null DOMAIN_ID gives "null", and that string is then
                    // used as the domain in sorting and lookup.
                    String domainName = String.valueOf((Long) groupRow.get("DOMAIN_ID"));
                    configuredNames.add(new TechnicianDetailsClass(groupName, domainName, "group"));
                }

                // A missing SORTTYPE defaults to 0, which sorts ascending. Any other value sorts
                // in the reverse of the TechnicianDetailsClass order.
                Boolean isAscending = tableRequestHandler.getOptLong("SORTTYPE", 0L).equals(0L);

                // Reverse order flips both the name and the domain comparison.
                configuredNames.sort(isAscending ? Comparator.naturalOrder() : Comparator.reverseOrder());
                // The total covers every loaded user and group, before paging.
                responseBuilder.setTotalCount((long) configuredNames.size());

                // Offset is treated as 1-based. Offset 1 with limit 25 builds entries 0 to 24, and
                // offset 26 builds 25 to 49. The loop also stops at the end of the list, so a last
                // page may be shorter. Only these entries are expanded into full JSON rows.
                for (int i = (tableRequestHandler.getOffset() - 1); i < (tableRequestHandler.getOffset() + tableRequestHandler.getLimit() - 1) && i < configuredNames.size(); i++) {
                    TechnicianDetailsClass technicianDetailsClass = configuredNames.get(i);
                    if (technicianDetailsClass.type.equals("user")) {
                        // User rows need the user DataObject, the view-details DataObject and both
                        // adapters.
                        JSONObject userObject = getUserDetailsRow(technicianDetailsClass, technicianDataObject, centralisedTechnicianTableInterface, resourceBundle, tableNamePrefix, viewDetailDataObject, centralisedTechnicianInterface);
                        result.put(userObject);
                    } else if (technicianDetailsClass.type.equals("group")) {
                        // Group rows are built from groupDataObject alone.
                        JSONObject userObject = getGroupDetailsRow(technicianDetailsClass, groupDataObject, resourceBundle, tableNamePrefix);
                        result.put(userObject);
                    }
                }

                // For a search request, the total is replaced with the number of rows on this
                // page.
                if (((ClientTableDBRequestHandler) tableRequestHandler).isSearchRequest()) {
                    responseBuilder.setTotalCount((long) result.length());
                }

                // result is never null here. When the page is empty, no response body is set.
                if (result != null && result.length() > 0) {
                    result = customizeSearchResults(requestHandler, tableRequestHandler, result);
                    responseBuilder.setResponse(result);
                }
            }

        } catch (BaseStatusCode statusCode) {
            // Status codes thrown by any step are passed on to the response unchanged.
            responseBuilder.setStatus(statusCode);
        } catch (Exception exp) {
            // Any other failure is logged and reported as status 7427.
            logger.log(Level.SEVERE, "Exception in ClientTableModel.execute():: {0}", new Object[]{exp});//NO I18N
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }

    }

    /**
     * Builds the JSON for one group row from groupDataObject. It finds the group by name and
     * domain-id string, sets the disabled flags and the name cell, and builds the parent-product
     * cells. It then adds rows for each linked child product, and finally decides delete
     * permission from the modify flag and the child product count.
     */
    protected JSONObject getGroupDetailsRow(TechnicianDetailsClass technicianDetailsClass, DataObject groupDataObject, ADSResourceBundle resourceBundle, String tableNamePrefix) throws Exception {
        JSONObject userObject = new JSONObject();
        // The name and the DOMAIN_ID string from execute must match a loaded row. Otherwise row is
        // null and the reads below throw, which execute reports as status 7427.
        Criteria groupCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_NAME"), technicianDetailsClass.technicianName, 0);//NO I18N
        groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID"), technicianDetailsClass.domainName, 0));//NO I18N

        Row row = groupDataObject.getRow("FwTechnicianGroupDetails", groupCriteria);
        Long groupId = (Long) row.get("GROUP_ID");
        String groupName = (String) row.get("GROUP_NAME");
        String domainName = ADSDomainHandler.getDomainName((Long) row.get("DOMAIN_ID"));//NO I18N

        // GROUP_STATUS true means enabled, so IS_DISABLED is its negation. A null status throws on
        // unboxing.
        userObject.put("IS_DISABLED", !(Boolean) row.get("GROUP_STATUS"));

        JSONObject groupObject = new JSONObject();
        // Reassigned to the group-id criteria; it is not read again below.
        groupCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupId, 0);//NO I18N
        groupObject.put("TECHNICIAN_NAME", groupName);
        boolean isModifyAllowed = true;
        String technicianType = null;
        // When the current user belongs to this group, the checkbox is disabled and enabling and
        // deleting are refused below.
        if (Arrays.asList(CentralizedTechnicianGroupUtil.getTechnicianGroupIds(UserHandler.getUserId())).contains(groupId)) {
            userObject.put("isDisabled", Boolean.TRUE);//NO I18N
            userObject.put("IS_CHECKBOX_DISABLED", Boolean.TRUE);//NO I18N
            isModifyAllowed = Boolean.FALSE;
        }
        // Groups are always editable from this row, unlike users, whose edit flag comes from the
        // adapter.
        groupObject.put("EDIT_ALLOWED", Boolean.TRUE);
        Row groupRow = groupDataObject.getRow("FwTechnicianGroupVsADGroupDetails", new Criteria(Column.getColumn("FwTechnicianGroupVsADGroupDetails", "GROUP_ID"), groupId, 0));//NO I18N
        Row ouRow = groupDataObject.getRow("FwTechnicianGroupVsADOUDetails", new Criteria(Column.getColumn("FwTechnicianGroupVsADOUDetails", "GROUP_ID"), groupId, 0));//NO I18N
        boolean isDeleted = false;
        // A group linked to an AD group is typed ADUserGroup. The OU link is checked only when
        // there is no AD group link, so a group with both is handled as an AD group. With neither
        // link, technicianType stays null.
        if (groupRow != null) {
            technicianType = "ADUserGroup";
            // The deleted flag is read from the AD group details row joined to the link row, and
            // is compared with the Integer 1.
            if (groupDataObject.getRow("ADSADGroupGeneralDetails", groupRow).get("IS_DELETED").equals(1)) {//NO I18N
                groupObject.put("IS_DELETED_GROUP", true);//NO I18N
                isDeleted = true;
            }
        } else if (ouRow != null) {
            technicianType = "ADOU";
            // Same deleted check for an OU, through its OU details row.
            if (groupDataObject.getRow("ADSADOUGeneralDetails", ouRow).get("IS_DELETED").equals(1)) {//NO I18N
                groupObject.put("IS_DELETED_GROUP", true);//NO I18N
                isDeleted = true;
            }
        }
        // TECHNICIAN_TYPE is also sent in the action params so the client knows the group's
        // source.
        groupObject.put("TECHNICIAN_TYPE", technicianType);
        // Adds TECHNICIAN_FAILURE_DATA to the name cell only when some member has failures.
        getTechnicianFailureData(groupDataObject, row, domainName, groupObject);
        String groupDescription = (String) row.get("GROUP_DESCRIPTION");
        // A null description stays null and gets no DESCRIPTION key, because org.json's put drops
        // a null value. An empty description, or "No Description", becomes the localized
        // placeholder.
        if (groupDescription != null && (groupDescription.equals("") || groupDescription.equals("No Description"))) {
            groupDescription = resourceBundle.getString("ads.centralized_technician.user.no_description");
        }

        // Group and user ids share one ID column, written as strings.
        userObject.put(tableNamePrefix + "TECHNICIAN_ID", groupId.toString());
        userObject.put(tableNamePrefix + "TECHNICIAN_NAME", groupObject);

        JSONObject authenticationType = new JSONObject();

        // The application domain shows the product-authentication label; any other domain shows
        // its own name.
        authenticationType.put("AUTH_TYPE", domainName.equals(CommonUtil.getApplicationDomainName()) ? resourceBundle.getString("ads.tech_mgmt.auth_type.product_authentication") : domainName);//NO I18N
        ProductDataProvider productDataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
        // IS_LOCAL_AUTH lets the client tell product login apart from a directory domain.
        authenticationType.put("IS_LOCAL_AUTH", productDataProvider.isApplicationDomain(domainName));//NO I18N
        userObject.put(tableNamePrefix + "AUTHENTICATION_TYPE", authenticationType);
        userObject.put(tableNamePrefix + "ROLES_COMPONENT_NAME", "View Details");//NO I18N
        userObject.put(tableNamePrefix + "DESCRIPTION", groupDescription);//NO I18N

        JSONArray rows = new JSONArray();
        JSONArray cells = new JSONArray();
        // rows[0] holds the parent-product cells. getGroupChildProductDetails appends one or more
        // rows per linked child product.
        rows.put(new JSONObject().put("CELLS", cells));

        JSONObject params = new JSONObject();
        params.put("TECHNICIAN_ID", groupId);
        params.put("TECHNICIAN_TYPE", technicianType);
        // Enabling is offered only for a group that is disabled, not deleted and modifiable by the
        // current user. An enabled group gets the cannot-disable tooltip below instead.
        params.put("ENABLER_ACTION_ALLOWED", !isDeleted && !(Boolean) row.get("GROUP_STATUS") && isModifyAllowed);//NO I18N
        // Temporary value; it is replaced once the child products are counted.
        params.put("DELETE_ACTION_ALLOWED", isModifyAllowed);//NO I18N
        params.put("ENABLED", (Boolean) row.get("GROUP_STATUS"));//NO I18N
        // A null GROUP_STATUS throws here on unboxing.
        if ((Boolean) row.get("GROUP_STATUS")) {
            params.put("DISABLED_ENABLER_TOOLTIP", resourceBundle.getString("ads.centralised_technician.cannot_disable_parent_pdt"));
        } else if (!isModifyAllowed) {
            // The admin message is used when the group name equals the admin user name; otherwise
            // the current-user message is used.
            params.put("DISABLED_ENABLER_TOOLTIP", resourceBundle.getString(groupName.equals(TechnicianUtil.getAdminUserName()) ? "ads.centralised_technician.cannot_modify_admin" : "ads.centralised_technician.cannot_modify_current_user"));//NO I18N
        }
        params.put("PRODUCT_ID", CommonUtil.getProductId());//NO I18N
        params.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());//NO I18N
        params.put("PARENT_PRODUCT", Boolean.TRUE);//NO I18N
        // The action cell comes first in the parent-product row; the product-name, roles and
        // delegation cells follow.
        cells.put(new JSONObject().put("COMPONENT", "fw-technician-management/table-action").put("PARAMS", params));//NO I18N

        // The parent product name cell is added only when a child product is integrated and
        // ADSComponentRoles has at least one row. The whole table is read for this check.
        if (CommonUtil.isAnyChildProductsIntegrated() && !CommonUtil.getPersistence().get("ADSComponentRoles", (Criteria) null).isEmpty()) {//NO I18N
            cells.put(new JSONObject().put("NAME", CommonUtil.getProductDisplayName()));//NO I18N
        }

            // The product parameter decides whether roles come from the ADS role link table or the
            // older role link table. getParentProductRoles reads the matching name column.
            boolean isAdsRoleEnabled = CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "IS_ADS_ROLES_ENABLED");
            Iterator rolesRow = isAdsRoleEnabled ? groupDataObject.getRows("FwTechnicianGroupVsADSRoles", row) :groupDataObject.getRows("FwTechnicianGroupVsRoles", row);
            // Adds exactly one roles cell, even when the group has no roles.
            getParentProductRoles(groupDataObject, resourceBundle, rolesRow, isAdsRoleEnabled, cells);

        // groupId is used both as TECHNICIAN_ID and as the only id whose delegations are read.
        getGroupParentProductDelegations(groupId, resourceBundle, new Long[]{groupId}, cells);

        int groupVsProductCount = 0;
        Iterator productIterator = groupDataObject.getRows("ADSProducts");
        // Returns the number of child products the group is linked to; products with no link row
        // are not counted.
        groupVsProductCount = getGroupChildProductDetails(productIterator, groupId, groupDataObject, rows, isModifyAllowed, params, technicianType, resourceBundle, domainName, groupVsProductCount);
        
        // Delete is allowed only for a modifiable group with no child product links. With two
        // linked products it is false, and the cannot-delete tooltip names the parent product.
        boolean isDeleteActionAllowed = isModifyAllowed && groupVsProductCount == 0;
        params.put("DELETE_ACTION_ALLOWED", isDeleteActionAllowed);
        if(isDeleteActionAllowed == false){
            if (isModifyAllowed == false) {
                params.put("DISABLED_DELETE_TOOLTIP", resourceBundle.getString(groupName.equals(TechnicianUtil.getAdminUserName()) ? "ads.centralised_technician.cannot_modify_admin" : "ads.centralised_technician.cannot_modify_current_user"));//NO I18N
            } else {
                params.put("DISABLED_DELETE_TOOLTIP", MessageFormat.format(resourceBundle.getString("ads.centralised_technician.cannot_delete_parent_pdt"), CommonUtil.getProductDisplayName()));//NO I18N
            }
        }

        // VIEW_DETAILS wraps every row built above: first the parent-product row, then the
        // child-product rows.
        userObject.put(tableNamePrefix + "VIEW_DETAILS", new JSONObject().put("ROWS", rows));
        return userObject;
    }

    /**
     * Builds the JSON for one user row. It finds the login by name and domain, takes the status,
     * checkbox and edit flags from the adapter, and adds the name, authentication and description
     * cells. The view-details part is handed to getGroupTechnicianViewDetails for group members
     * and to getTechnicianViewDetails for everyone else.
     */
    protected JSONObject getUserDetailsRow(TechnicianDetailsClass technicianDetailsClass, DataObject technicianDataObject, CentralisedTechnicianTableAdapter centralisedTechnicianTableInterface, ADSResourceBundle resourceBundle, String tableNamePrefix, DataObject viewDetailDataObject, CentralisedTechnicianInterface centralisedTechnicianInterface) throws Exception {
        // Mutable holders passed into the static helpers, which set them. isRoleConfigured is put
        // into the JSON before getTechnicianViewDetails sets it, so the same object carries the
        // later value; for group members it stays false.
        AtomicBoolean userStatus = new AtomicBoolean();
        JSONObject userObject = new JSONObject();
        Criteria technicianCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), technicianDetailsClass.technicianName, 0);//NO I18N
        technicianCriteria = technicianCriteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), technicianDetailsClass.domainName, 0));//NO I18N

        // The name and domain from the merged list must match a loaded login row; a missing row
        // makes the next read throw.
        Row row = technicianDataObject.getRow("AaaLogin", technicianCriteria);
        Long userId = (Long) row.get("USER_ID");
        Long loginId = (Long) row.get("LOGIN_ID");
        String userName = (String) row.get("NAME");
        String domainName = (String) row.get("DOMAINNAME");

        AtomicBoolean isRoleConfigured = new AtomicBoolean();

        JSONObject technicianName = new JSONObject();

        // The status row is linked by user id, not login id.
        Criteria userCriteria = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, 0);//NO I18N
        technicianName.put("TECHNICIAN_NAME", userName);

        Row aaaUserStatusRow = technicianDataObject.getRow("AaaUserStatus", userCriteria);
        // Status is compared ignoring case, so "ACTIVE" and "active" both count as enabled.
        userStatus.set(aaaUserStatusRow.get("STATUS").toString().equalsIgnoreCase("ACTIVE"));
        userObject.put("IS_DISABLED", !userStatus.get());

        // The adapter decides per login row whether enable/disable, edit and selection are
        // offered, and supplies the matching tooltips.
        boolean isEnableDisableActionAllowed = centralisedTechnicianTableInterface.isEnableDisableActonAllowed(row);
        // The same adapter result drives both the row-disabled flag and the checkbox flag.
        userObject.put("isDisabled", centralisedTechnicianTableInterface.isTechnicianRowDisabled(row));//NO I18N
        userObject.put("IS_CHECKBOX_DISABLED", centralisedTechnicianTableInterface.isTechnicianRowDisabled(row));//NO I18N

        // When editing is refused, the name cell gets the adapter's EDIT_DISABLED_TOOLTIP text.
        boolean editAllowed = centralisedTechnicianTableInterface.isTechnicianEditActionAllowed(row);
        technicianName.put("EDIT_ALLOWED", editAllowed);//NO I18N
        if (!editAllowed) {
            technicianName.put("EDIT_DISABLED_TOOLTIP", centralisedTechnicianTableInterface.getTooltipMessage(row, "EDIT_DISABLED_TOOLTIP", resourceBundle));
        }
        technicianName.put("IS_ROLE_CONFIGURED", isRoleConfigured);//NO I18N

        userObject.put(tableNamePrefix + "TECHNICIAN_ID", userId.toString());
        userObject.put(tableNamePrefix + "TECHNICIAN_NAME", technicianName);

        JSONObject authenticationType = new JSONObject();

        // Same authentication label rule as for group rows.
        authenticationType.put("AUTH_TYPE", domainName.equals(CommonUtil.getApplicationDomainName()) ? resourceBundle.getString("ads.tech_mgmt.auth_type.product_authentication") : domainName);//NO I18N
        ProductDataProvider productDataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
        authenticationType.put("IS_LOCAL_AUTH", productDataProvider.isApplicationDomain(domainName));//NO I18N

        userObject.put(tableNamePrefix + "AUTHENTICATION_TYPE", authenticationType);
        userObject.put(tableNamePrefix + "ROLES_COMPONENT_NAME", "View Details");//NO I18N
        // Only user rows get the login history link; group rows have none.
        userObject.put(tableNamePrefix + "LOGIN_HISTORY", "View History");//NO I18N
        // The AaaUser row is found through the login row; a missing row throws when DESCRIPTION is
        // read.
        Row aaaUserRow = technicianDataObject.getRow("AaaUser", row);
        Object descriptionValue = aaaUserRow.get("DESCRIPTION");
        String techDescription = descriptionValue != null ? descriptionValue.toString() : null;
        if (techDescription != null) {
            // A stored description equal to the placeholder key or to "No Description" is shown as
            // the localized placeholder. A null description adds no DESCRIPTION key.
            userObject.put(tableNamePrefix + "DESCRIPTION", !techDescription.equals("ads.centralized_technician.user.no_description") && !techDescription.equals("No Description") ? techDescription : resourceBundle.getString("ads.centralized_technician.user.no_description"));
        }

        // Group members show the roles and delegations inherited from their groups.
        // viewDetailDataObject holds the unfiltered group data used for that lookup.
        if (CentralizedTechnicianGroupUtil.isGroupTechnician(userId)) {
            getGroupTechnicianViewDetails(viewDetailDataObject, userId, userObject, tableNamePrefix, isEnableDisableActionAllowed, centralisedTechnicianTableInterface, row, userStatus, resourceBundle, technicianDataObject, domainName);
        } else {
            // Direct users get their own roles, delegations and child products; this call also
            // sets userStatus and isRoleConfigured.
            getTechnicianViewDetails(loginId, technicianDataObject, aaaUserRow, userStatus, aaaUserStatusRow, userId, isEnableDisableActionAllowed, centralisedTechnicianTableInterface, row, resourceBundle, isRoleConfigured, centralisedTechnicianInterface, domainName, userObject, userName, tableNamePrefix);
        }
        return userObject;
    }

    /**
     * Loads group rows into groupDataObject in two passes, AD groups and OUs, and merges each. A
     * type that is fully selected is loaded without the filter criteria (still with the
     * default-group and search criteria). A partly selected type uses the
     * search and filter criteria. An unselected type adds nothing.
     */
    private void applyFilters(SelectQuery groupSelectQuery, Criteria dbCriteria, Criteria filterDBCriteria, DataObject groupDataObject) throws DataAccessException {

        // Starts empty so that a type that is not selected merges nothing.
        DataObject tempDataObject = new WritableDataObject();

        // getSelectQuery clones the base query for each pass, so the AD-group joins never reach
        // the OU pass.
        SelectQuery tempQuery = getSelectQuery(groupSelectQuery, TechnicianObjectType.Type.GROUPS);

        if (technicianObjectType.isAllSelected(TechnicianObjectType.Type.GROUPS)) {
            tempQuery.setCriteria(dbCriteria);
            tempDataObject = CommonUtil.getPersistence().get(tempQuery);
        } else if (technicianObjectType.isSelected(TechnicianObjectType.Type.GROUPS)) {

            // Both criteria are ANDed, so a partly selected type is limited to the requested
            // filter values.
            Criteria tempCriteria = DBUtil.andCriteria(dbCriteria, filterDBCriteria);
            tempQuery.setCriteria(tempCriteria);
            tempDataObject = CommonUtil.getPersistence().get(tempQuery);
        }
        // Merging an empty object leaves groupDataObject unchanged when AD groups are not
        // selected.
        groupDataObject.merge(tempDataObject);

        // Reset so the OU pass cannot merge the AD-group result a second time.
        tempDataObject = new WritableDataObject();
        tempQuery = getSelectQuery(groupSelectQuery, TechnicianObjectType.Type.OUS);

        // Same three-way choice as the AD-group pass, now for OUs.
        if (technicianObjectType.isAllSelected(TechnicianObjectType.Type.OUS)) {
            tempQuery.setCriteria(dbCriteria);
            tempDataObject = CommonUtil.getPersistence().get(tempQuery);
        } else if (technicianObjectType.isSelected(TechnicianObjectType.Type.OUS)) {

            Criteria tempCriteria = DBUtil.andCriteria(dbCriteria, filterDBCriteria);
            tempQuery.setCriteria(tempCriteria);
            tempDataObject = CommonUtil.getPersistence().get(tempQuery);
        }

        groupDataObject.merge(tempDataObject);
    }

    // Collects the per-product failure messages of every member of the group into TECHNICIAN_FAILURE_DATA.
    private static void getTechnicianFailureData(DataObject groupDataObject, Row row, String domainName, JSONObject groupObject) throws DataAccessException {
        // Members are walked through the group-vs-user links. A member with no failure status row,
        // or with an empty COMPONENT_RESPONSE, adds nothing.
        Iterator groupVsUserIterator = groupDataObject.getRows("FwTechnicianGroupVsUser", row);//NO I18N
        while (groupVsUserIterator.hasNext()) {
            Row groupVsUserRow = (Row) groupVsUserIterator.next();
            Row userRow = groupDataObject.getRow("AaaUser", groupVsUserRow);//NO I18N
            // The member is named by FIRST_NAME, not by login name.
            String userName = (String) userRow.get("FIRST_NAME");//NO I18N
            JSONArray rows = new JSONArray();
            // The array already on groupObject is reused, so entries from earlier members build up
            // in one list.
            if (groupObject.has("TECHNICIAN_FAILURE_DATA")) {//NO I18N
                rows = (JSONArray) groupObject.get("TECHNICIAN_FAILURE_DATA");//NO I18N
            }
            Row failureStatusRow = groupDataObject.getRow("FWTechnicianFailureStatus", userRow);//NO I18N
            if (failureStatusRow != null) {
                // STATUS must be a JSON string. An invalid one throws JSONException, which reaches
                // the generic catch in execute.
                JSONObject failureStatus = new JSONObject((String) failureStatusRow.get("STATUS")).optJSONObject("COMPONENT_RESPONSE", new JSONObject());//NO I18N
                if (!failureStatus.isEmpty()) {
                    JSONObject cells = new JSONObject();
                    cells.put("NAME", userName);//NO I18N
                    // Every member is tagged with the group's domain name, not with a domain of
                    // its own.
                    cells.put("DOMAIN_NAME", domainName);//NO I18N
                    JSONArray componentRows = new JSONArray();
                    for (String jsonKey : failureStatus.keySet()) {
                        JSONObject componentCells = new JSONObject();
                        // Each COMPONENT_RESPONSE key is turned into a product id and then into
                        // that product's display name, so each member gets one message per product
                        // key.
                        componentCells.put("NAME", CommonUtil.getProductDisplayName(CommonUtil.getProductId(jsonKey)));//NO I18N
                        componentCells.put("MESSAGE", failureStatus.getJSONObject(jsonKey).optString("MESSAGE"));//NO I18N
                        componentRows.put(componentCells);
                    }
                    cells.put("VIEW_DETAILS", new JSONObject().put("ROWS", componentRows));//NO I18N
                    rows.put(cells);
                }
            }
            // The array is stored only once it has content, so TECHNICIAN_FAILURE_DATA is absent
            // when no member has a failure.
            if (!rows.isEmpty()) {
                groupObject.put("TECHNICIAN_FAILURE_DATA", rows);//NO I18N
            }
        }
    }

    /**
     * Adds rows for each product the group is linked to and returns groupVsProductCount plus the
     * number of linked products. For role-to-delegation products, the first delegation shares the
     * product row and each further delegation gets a two-cell row of its own. Other products get
     * one row with all their roles and delegations joined by commas.
     */
    private static int getGroupChildProductDetails(Iterator productIterator, Long groupId, DataObject groupDataObject, JSONArray rows, boolean isModifyAllowed, JSONObject params, String technicianType, ADSResourceBundle resourceBundle, String domainName, int groupVsProductCount) throws DataAccessException {
        while (productIterator.hasNext()) {
            String roles = null;
            String delegations = null;
            Row productRow = (Row) productIterator.next();
            Long productId = (Long) productRow.get("PRODUCT_ID");//NO I18N
            String productName = (String) productRow.get("DISPLAY_NAME");//NO I18N

            Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "GROUP_ID"), groupId, 0);//NO I18N
            criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "PRODUCT_ID"), productId, 0));//NO I18N

            Row groupVsProductRow = groupDataObject.getRow("FwTechnicianGroupVsProducts", criteria);
            // Products with no link row for this group are skipped and not counted.
            if (groupVsProductRow == null) {
                continue;
            }
            Criteria delegationDetailsCriteria = new Criteria(Column.getColumn("ADSProductDelegationDetails", "PRODUCT_ID"), productId, 0);//NO I18N
            // Each linked product needs an ADSProductDelegationDetails row in groupDataObject; a
            // missing one throws on the next line.
            Row delegationDetailsRow = groupDataObject.getRow("ADSProductDelegationDetails", delegationDetailsCriteria);
            String delegationType = (String) delegationDetailsRow.get("DELEGATION_TYPE");
            // Both role-to-delegation types take the per-delegation layout; every other type,
            // including HIDDEN, takes the joined layout.
            boolean isRoleToDeleg = "ROLE_TO_DELEGATION".equals(delegationType) || "ROLE_TO_MULTI_TYPE_DELEGATION".equals(delegationType);
            JSONArray cells = new JSONArray();
            JSONObject productDetails = new JSONObject();

            JSONObject roleDetails = new JSONObject();
            JSONObject delegationDetails = new JSONObject();

            // The row is added now, before its cells are filled, so any delegation sub-rows land
            // after it.
            rows.put(new JSONObject().put("CELLS", cells));
            JSONObject paramsA = new JSONObject();
            paramsA.put("TECHNICIAN_ID", groupId);
            // Child-product actions depend only on the modify flag, not on the group being deleted
            // or enabled.
            paramsA.put("ENABLER_ACTION_ALLOWED", isModifyAllowed);
            paramsA.put("TECHNICIAN_TYPE", technicianType);
            paramsA.put("DELETE_ACTION_ALLOWED", isModifyAllowed);//NO I18N
            // STATUS of the group-product link decides the ENABLED toggle for this product.
            paramsA.put("ENABLED", (Boolean) groupVsProductRow.get("STATUS"));//NO I18N
            paramsA.put("PRODUCT_ID", productId);
            paramsA.put("PRODUCT_NAME", productName);

            Long groupTechnicianId = (Long) groupVsProductRow.get("TECHNICIANGROUP_ID");
            // The delegations are counted first so the first row can carry the count as ROW, the
            // number of rows the product and action cells span. Three delegations give ROW 3: one
            // product row and two sub-rows.
            int roleToDelegCount = 0;
            if (isRoleToDeleg) {
                Criteria roleToDelegCriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsDelegation", "TECHNICIANGROUP_ID"), groupTechnicianId, 0);
                Iterator groupVsDelegIterator = groupDataObject.getRows("FwTechnicianGroupVsDelegation", roleToDelegCriteria);
                while (groupVsDelegIterator.hasNext()) {
                    groupVsDelegIterator.next();
                    roleToDelegCount++;
                }
            }

            if (isRoleToDeleg) {
                // The same link rows are walked again, now to build the cells.
                criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsDelegation", "TECHNICIANGROUP_ID"), groupTechnicianId, 0);

                Iterator groupVsDelegIterator = groupDataObject.getRows("FwTechnicianGroupVsDelegation", criteria);
                int delegIndex = 0;
                while (groupVsDelegIterator.hasNext()) {
                    Row groupVsDelegRow = (Row) groupVsDelegIterator.next();
                    Long delegationId = (Long) groupVsDelegRow.get("DELEGATION_ID");
                    Long techVsDelegationId = (Long) groupVsDelegRow.get("TECHNICIANGROUP_ID");
                    Long techGroupVsDelegationId = (Long) groupVsDelegRow.get("TECHNICIANGROUP_VS_DELEGATION");//NO I18N
                    Criteria delegationCriteria = new Criteria(Column.getColumn("ADSTechnicianDelegations", "DELEGATION_ID"), delegationId, 0);//NO I18N
                    Row delegationRow = groupDataObject.getRow("ADSTechnicianDelegations", delegationCriteria);//NO I18N
                    // Spaces become &nbsp; and hyphens become non-breaking hyphens so an entry
                    // stays on one line. The cell is flagged HTML_SAFE so the entities are
                    // rendered.
                    String delegationName = ((String) delegationRow.get("DELEGATION_ENTRY")).replaceAll(" ", "&nbsp;").replaceAll("-", "&#8209;");
                    String delegationRoles = null;
                    // Role link ids of this delegation lead to its component roles, which are then
                    // kept only when mapped to this product.
                    Criteria groupVsDelegationCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDelegationVsRole", "TECHNICIANGROUP_VS_DELEGATION"), techGroupVsDelegationId, 0);//NO I18N
                    Iterator groupVsDelegationIterator = groupDataObject.getRows("FwTechnicianGroupDelegationVsRole", groupVsDelegationCriteria);//NO I18N
                    Set<Long> techGroupVsRoleIds = new HashSet<>();
                    while (groupVsDelegationIterator.hasNext()) {
                        Row groupVsDelegationRow = (Row) groupVsDelegationIterator.next();
                        Long groupVsroleId = (Long) groupVsDelegationRow.get("TECHNICIANGROUP_VS_ROLE");//NO I18N
                        techGroupVsRoleIds.add(groupVsroleId);
                    }
                    Long[] techGrpVsRoleIds = techGroupVsRoleIds.toArray(new Long[0]);
                    // Turns the set of role link ids into an array for a criteria on
                    // FwTechnicianGroupVsComponentRoles.
                    criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsComponentRoles", "TECHNICIANGROUP_VS_ROLE"), techGrpVsRoleIds, 8);//NO I18N
                    Iterator iterator1 = groupDataObject.getRows("FwTechnicianGroupVsComponentRoles", criteria);
                    HashSet<Long> roleIds = new HashSet();
                    while (iterator1.hasNext()) {
                        Row componetRow = (Row) iterator1.next();
                        Long roleId = (Long) componetRow.get("COMPONENT_ROLE_ID");//NO I18N
                        roleIds.add(roleId);
                    }

                    // HashSet order decides the order of role names within a cell.
                    for (Long role : roleIds) {
                        Criteria productRowCriteria = new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "COMPONENT_ROLE_ID"), role, 0);//NO I18N
                        productRowCriteria = DBUtil.andCriteria(productRowCriteria, new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), productId, 0));//NO I18N
                        Row componetRoleVsProduct = groupDataObject.getRow("ADSComponentRolesVsProducts", productRowCriteria);//NO I18N
                        if (componetRoleVsProduct != null) {
                            Criteria roleCriteria = new Criteria(Column.getColumn("ADSComponentRoles", "COMPONENT_ROLE_ID"), role, 0);//NO I18N
                            Row roleRow = groupDataObject.getRow("ADSComponentRoles", roleCriteria);//NO I18N
                            String rolename = (String) roleRow.get("COMPONENT_ROLE_NAME");//NO I18N

                            // If the looked-up text still contains "ads.delegation.", the raw role
                            // name is shown; otherwise the localized text is shown. Names are
                            // joined with ", ".
                            String clientValue = resourceBundle.getString("ads.delegation." + rolename);//NO I18N
                            delegationRoles = (delegationRoles == null ? "" : (delegationRoles + ", ")) + (clientValue.contains("ads.delegation.") ? rolename : clientValue);//NO I18N 
                        }
                    }

                    // Only the first delegation fills the product row. A role-to-delegation
                    // product with no delegation links keeps an empty cells array.
                    if (delegIndex == 0) {
                        cells.put(new JSONObject().put("COMPONENT", "fw-technician-management/table-action").put("PARAMS", paramsA).put("ROW", roleToDelegCount));//NO I18N   
                        cells.put(productDetails);
                        cells.put(roleDetails);
                        cells.put(delegationDetails);
                        productDetails.put("NAME", productName);
                        productDetails.put("ROW", roleToDelegCount); //NO I18N
                        roleDetails.put("NAME", delegationRoles);
                        roleDetails.put("HTML_SAFE", true);
                        delegationDetails.put("NAME", delegationName);
                        delegationDetails.put("HTML_SAFE", true);
                    } else {
                        // Each further delegation gets a row with just the roles cell and the
                        // delegation cell.
                        JSONArray subCells = new JSONArray();
                        JSONObject subRoleDetails = new JSONObject();
                        JSONObject subDelegationDetails = new JSONObject();
                        subRoleDetails.put("NAME", delegationRoles);
                        subRoleDetails.put("HTML_SAFE", true);
                        subDelegationDetails.put("NAME", delegationName);
                        subDelegationDetails.put("HTML_SAFE", true);
                        subCells.put(subRoleDetails);
                        subCells.put(subDelegationDetails);
                        rows.put(new JSONObject().put("CELLS", subCells));//NO I18N

                    }
                    delegIndex++;
                }
            } else {
                // Other products get a single row with all component roles of the group link that
                // map to this product and all of its delegation entries.
                cells.put(new JSONObject().put("COMPONENT", "fw-technician-management/table-action").put("PARAMS", paramsA));//NO I18N   
                cells.put(productDetails);
                cells.put(roleDetails);
                cells.put(delegationDetails);
                productDetails.put("NAME", productName);
                // Component roles are selected by the group-product link id, then kept only when
                // mapped to this product.
                criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsComponentRoles", "TECHNICIANGROUP_ID"), groupTechnicianId, 0);//NO I18N

                Iterator iterator1 = groupDataObject.getRows("FwTechnicianGroupVsComponentRoles", criteria);
                HashSet<Long> roleIds = new HashSet();
                while (iterator1.hasNext()) {
                    Row componetRow = (Row) iterator1.next();
                    Long roleId = (Long) componetRow.get("COMPONENT_ROLE_ID");//NO I18N
                    roleIds.add(roleId);
                }

                for (Long role : roleIds) {
                    Criteria productRowCriteria = new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "COMPONENT_ROLE_ID"), role, 0);//NO I18N
                    productRowCriteria = DBUtil.andCriteria(productRowCriteria, new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), productId, 0));//NO I18N
                    Row componetRoleVsProduct = groupDataObject.getRow("ADSComponentRolesVsProducts", productRowCriteria);//NO I18N
                    if (componetRoleVsProduct != null) {
                        Criteria roleCriteria = new Criteria(Column.getColumn("ADSComponentRoles", "COMPONENT_ROLE_ID"), role, 0);//NO I18N
                        Row roleRow = groupDataObject.getRow("ADSComponentRoles", roleCriteria);//NO I18N
                        String rolename = (String) roleRow.get("COMPONENT_ROLE_NAME");//NO I18N

                        String clientValue = resourceBundle.getString("ads.delegation." + rolename);//NO I18N
                        // Same localization and joining rule as in the delegation layout.
                        roles = (roles == null ? "" : (roles + ", ")) + (clientValue.contains("ads.delegation.") ? rolename : clientValue);//NO I18N 
                    }
                }

                criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsDelegation", "TECHNICIANGROUP_ID"), groupTechnicianId, 0);//NO I18N

                // Delegation entries are read from ADSTechnicianDelegations with a criteria on the
                // group's delegation link column, and each is escaped like the other delegation
                // names.
                iterator1 = groupDataObject.getRows("ADSTechnicianDelegations", criteria);//NO I18N
                while (iterator1.hasNext()) {
                    Row rolesrow = (Row) iterator1.next();
                    delegations = (delegations == null ? "" : (delegations + ", ")) + ((String) rolesrow.get("DELEGATION_ENTRY")).replaceAll(" ", "&nbsp;").replaceAll("-", "&#8209;");//NO I18N
                }

                // For the HIDDEN delegation type outside the application domain, the domain name
                // replaces the delegation list.
                if ("HIDDEN".equals(delegationType) && !domainName.equals(CommonUtil.getApplicationDomainName())) {
                    delegations = domainName;
                }
                roleDetails.put("NAME", roles);
                roleDetails.put("HTML_SAFE", true);
                // When there are no delegation entries, the localized all-delegations text is
                // shown.
                delegationDetails.put("NAME", delegations != null && !delegations.equals("") ? delegations : resourceBundle.getString("ads.delegation.all_delegations"));//NO I18N
                delegationDetails.put("HTML_SAFE", true);
            }
            // Counted once a link row exists, even if the product shows no roles or delegations.
            groupVsProductCount++;
        }
        return groupVsProductCount;
    }

    /**
     * Builds the view-details rows for a user who is not a group member. It makes a parent-product
     * row with the action cell, the optional product name, and the roles and delegation cells,
     * then adds child-product rows. Finally it sets delete permission and writes VIEW_DETAILS into
     * userObject; it also sets userStatus and isRoleConfigured for the caller.
     */
    public static void getTechnicianViewDetails(Long loginId, DataObject technicianDataObject, Row aaaUserRow, AtomicBoolean userStatus, Row aaaUserStatusRow, Long userId, boolean isEnableDisableActionAllowed, CentralisedTechnicianTableAdapter centralisedTechnicianTableInterface, Row row, ADSResourceBundle resourceBundle, AtomicBoolean isRoleConfigured, CentralisedTechnicianInterface centralisedTechnicianInterface, String domainName, JSONObject userObject, String userName, String tableNamePrefix) throws Exception {
        // Same status test as in getUserDetailsRow, so the holder is set even when this method is
        // called on its own.
        userStatus.set(aaaUserStatusRow.get("STATUS").toString().equalsIgnoreCase("ACTIVE"));

        JSONArray rows = new JSONArray();
        JSONArray cells = new JSONArray();

        // rows[0] is the parent-product row; child products append after it.
        rows.put(new JSONObject().put("CELLS", cells));
        JSONObject params = new JSONObject();
        params.put("TECHNICIAN_ID", userId);
        params.put("ENABLER_ACTION_ALLOWED", isEnableDisableActionAllowed);//NO I18N
        params.put("ENABLED", userStatus.get());//NO I18N
        // The enable/disable tooltip comes from the adapter, keyed by its tooltip name.
        if (!isEnableDisableActionAllowed) {
            params.put("DISABLED_ENABLER_TOOLTIP", centralisedTechnicianTableInterface.getTooltipMessage(row, "DISABLED_ENABLER_TOOLTIP", resourceBundle));
        }

        params.put("PRODUCT_ID", CommonUtil.getProductId());//NO I18N
        params.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());//NO I18N
        params.put("PARENT_PRODUCT", Boolean.TRUE);//NO I18N

        // With the API_EXPOSE feature on, an AaaAccount row must exist for the login.
        // IS_AUTH_TOKEN_ENABLED is added when that account has an active auth token.
        if (FeatureUtil.isFeatureEnabled("API_EXPOSE")) {//NO I18N
            Criteria aaaAccountCriteria = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, 0);//NO I18N
            Long accountId = (Long) technicianDataObject.getRow("AaaAccount", aaaAccountCriteria).get("ACCOUNT_ID");//NO I18N
            if (ADSAuthTokenHandler.isActiveAuthTokenAvailable(accountId)) {
                params.put("IS_AUTH_TOKEN_ENABLED", true);//NO I18N
            }
        }

        // The action cell is put after its params are complete, apart from delete permission,
        // which is added to the same params object below.
        cells.put(new JSONObject().put("COMPONENT", "fw-technician-management/table-action").put("PARAMS", params));//NO I18N   
        
        if (CommonUtil.isAnyChildProductsIntegrated() && !CommonUtil.getPersistence().get("ADSComponentRoles", (Criteria) null).isEmpty()) {//NO I18N
            cells.put(new JSONObject().put("NAME", CommonUtil.getProductDisplayName()));//NO I18N
        }

        Criteria accountcriteria = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, 0);//NO I18N
        
        boolean isAdsRoleEnabled = CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "IS_ADS_ROLES_ENABLED");
        // The product parameter picks either ADS delegated roles linked to the AaaUser row or
        // authorized roles selected through the login id's account.
        Iterator rolesRow = isAdsRoleEnabled ? technicianDataObject.getRows("ADSTechnicianDelegatedRoles", aaaUserRow) : technicianDataObject.getRows("AaaAuthorizedRole", accountcriteria);

        // Read before getParentProductRoles uses up the iterator; afterwards hasNext would always
        // be false.
        isRoleConfigured.set(rolesRow.hasNext());

        getParentProductRoles(technicianDataObject, resourceBundle, rolesRow, isAdsRoleEnabled, cells);
        // The delegation cell comes from the centralised technician implementation's details for
        // this user.
        getTechnicianParentProductDelegations(userId, resourceBundle, centralisedTechnicianInterface, cells);

        int technicianVsProductCount = 0;
        Iterator productIterator = technicianDataObject.getRows("ADSProducts");
        // The count of linked child products feeds the adapter's delete decision below.
        technicianVsProductCount = fetchTechnicianChildProductDetails(technicianDataObject, userId, isEnableDisableActionAllowed, centralisedTechnicianTableInterface, row, resourceBundle, domainName, productIterator, rows, technicianVsProductCount);
        // Default users can never be deleted. The tooltip is the current-user message first, then
        // the default-admin message when the name is the admin name in the application domain, and
        // otherwise the default-users message.
        if (TechnicianUtil.isDefaultUser(userId)) {
            userObject.put("isDisabled", Boolean.TRUE);//NO I18N
            userObject.put("IS_CHECKBOX_DISABLED", Boolean.TRUE);//NO I18N
            boolean isCurrentUser = userId.equals(UserHandler.getUserId());
            boolean isDefaultAdmin = userName.equals(TechnicianUtil.getAdminUserName()) && domainName.equals(CommonUtil.getApplicationDomainName());
            params.put("DELETE_ACTION_ALLOWED", Boolean.FALSE);//NO I18N
            params.put("DISABLED_DELETE_TOOLTIP", isCurrentUser ? resourceBundle.getString("ads.centralised_technician.cannot_delete_current_user") : isDefaultAdmin ? resourceBundle.getString("ads.centralised_technician.cannot_delete_admin") : resourceBundle.getString("ads.centralised_technician.cannot_delete_default_users"));//NO I18N
        } else {
            // For any other user, the adapter decides from the login row and the number of linked
            // child products.
            boolean isDeleteActionAllowed = centralisedTechnicianTableInterface.isDeleteActionAllowed(row, technicianVsProductCount);
            params.put("DELETE_ACTION_ALLOWED", isDeleteActionAllowed);//NO I18N    
            if (!isDeleteActionAllowed) {
                params.put("DISABLED_DELETE_TOOLTIP", centralisedTechnicianTableInterface.getTooltipMessage(row, "DISABLED_DELETE_TOOLTIP", resourceBundle));
            }
        }

        // The params object is already inside the first row, so the delete flags set above appear
        // in this output.
        userObject.put(tableNamePrefix + "VIEW_DETAILS", new JSONObject().put("ROWS", rows));
    }

    /**
     * Adds one parent-product delegation cell for a user. It adds nothing when the delegation list
     * is empty and a "No Delegation" cell when none is selected; otherwise it adds a custom-view
     * cell with a count and a label.
     */
    private static void getTechnicianParentProductDelegations(Long userId, ADSResourceBundle resourceBundle, CentralisedTechnicianInterface centralisedTechnicianInterface, JSONArray cells) {
        JSONObject delegatinoDetails = centralisedTechnicianInterface.getDelegationDetails(userId);
        // A missing SELECTED_DELEGATIONS array counts as none selected.
        List<Long> selectedDelegation = JSONUtil.convertJSONArrayToListOfLong(delegatinoDetails.optJSONArray("SELECTED_DELEGATIONS", new JSONArray()));//NO I18N
        // The delegations array is required; without it getJSONArray throws.
        JSONArray allDelegations = delegatinoDetails.getJSONArray("delegations");//NO I18N

        if (allDelegations.isEmpty()) {
            return;
        }
        String selectedDelegationName = "";
        // Everything counts as delegated when the selected count equals the number of values in
        // the first delegation entry. Four selected of four values gives the all-delegations label
        // and an empty DELEG_COUNT; two of four gives DELEG_COUNT 2.
        boolean isAllDelegated = selectedDelegation.size() == allDelegations.getJSONObject(0).getJSONArray("values").length();//NO I18N
        if (selectedDelegation.size() > 0) {
            // The loop ends with the key of the last delegation entry as the label.
            for (int delId = 0; delId < allDelegations.length(); delId++) {
                selectedDelegationName = allDelegations.getJSONObject(delId).getString("key");//NO I18N
            }
            JSONObject delegationParams = new JSONObject();
            delegationParams.put("DELEG_COUNT", isAllDelegated ? "" : selectedDelegation.size());//NO I18N
            delegationParams.put("key", isAllDelegated ? resourceBundle.getString("ads.delegation.all_delegations") : selectedDelegationName);
            delegationParams.put("TECHNICIAN_ID", userId);//NO I18N
            JSONObject parentDelegation = new JSONObject();
            parentDelegation.put("COMPONENT", "fw-technician-management/custom-deleg-view");//NO I18N
            parentDelegation.put("PARAMS", delegationParams);//NO I18N
            cells.put(parentDelegation);
        } else {
            // The label is plain text and is not localized.
            cells.put(new JSONObject().put("NAME", "No Delegation"));//NO I18N
        }
    }

    /**
     * Appends child-product rows for a directly configured user and returns the passed-in count
     * plus the number of products that have an ADSTechnicianVsProducts row for the user. The
     * layout matches getGroupChildProductDetails, with failure details from
     * FWTechnicianFailureStatus added to the product cell.
     */
    public static int fetchTechnicianChildProductDetails(DataObject technicianDataObject, Long userId, boolean isEnableDisableActionAllowed, CentralisedTechnicianTableAdapter centralisedTechnicianTableInterface, Row row, ADSResourceBundle resourceBundle, String domainName, Iterator productIterator, JSONArray rows, int technicianVsProductCount) throws Exception {
        while (productIterator.hasNext()) {
            String roles = null;
            String delegations = null;
            Row productrow = (Row) productIterator.next();
            Long productId = (Long) productrow.get("PRODUCT_ID");//NO I18N
            String productName = (String) productrow.get("DISPLAY_NAME");//NO I18N
            // PRODUCT_NAME is kept apart from DISPLAY_NAME because failure entries are keyed by
            // it.
            String fullDisplayName = (String) productrow.get("PRODUCT_NAME");//NO I18N

            Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), userId, 0);//NO I18N
            criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), productId, 0));//NO I18N

            // Products with no link row for this user are skipped and not counted.
            Row technicianVsProductRow = technicianDataObject.getRow("ADSTechnicianVsProducts", criteria);
            if (technicianVsProductRow == null) {
                continue;
            }
            Criteria delegationDetailsCriteria = new Criteria(Column.getColumn("ADSProductDelegationDetails", "PRODUCT_ID"), productId, 0);//NO I18N
            Row delegationDetailsRow = technicianDataObject.getRow("ADSProductDelegationDetails", delegationDetailsCriteria);
            String delegationType = (String) delegationDetailsRow.get("DELEGATION_TYPE");
            // Same choice of layout as for groups.
            boolean isRoleToDeleg = "ROLE_TO_DELEGATION".equals(delegationType) || "ROLE_TO_MULTI_TYPE_DELEGATION".equals(delegationType);
            JSONArray cells = new JSONArray();
            JSONObject productDetails = new JSONObject();

            JSONObject roleDetails = new JSONObject();
            JSONObject delegationDetails = new JSONObject();

            // The row is added before its cells are filled, so sub-rows follow it.
            rows.put(new JSONObject().put("CELLS", cells));
            Long productTechnicianId = (Long) technicianVsProductRow.get("TECHNICIAN_ID");//NO I18N
            Criteria techUserCriteria = new Criteria(Column.getColumn("FWTechnicianFailureStatus", "USER_ID"), userId, 0);//NO I18N
            // The failure status is queried from the database for each linked product rather than
            // read from technicianDataObject.
            DataObject techUserDataObject = CommonUtil.getPersistence().get("FWTechnicianFailureStatus", techUserCriteria);//NO I18N
            if (techUserDataObject.isEmpty() == false) {
                Row techUserRow = techUserDataObject.getRow("FWTechnicianFailureStatus"); //NO I18N
                // STATUS must be a JSON object string; its top-level keys are product names.
                JSONObject techUserStatusObject = new JSONObject(techUserRow.get("STATUS").toString());
                Iterator<String> productResponseIterator = techUserStatusObject.keys();
                while (productResponseIterator.hasNext()) {
                    String responseProductName = productResponseIterator.next();
                    // Keys are compared to PRODUCT_NAME ignoring case, and the matching entry's
                    // MESSAGE and ERROR_CODE go on the product cell.
                    if (fullDisplayName.equalsIgnoreCase(responseProductName)) {
                        JSONObject productStatusObject = techUserStatusObject.optJSONObject(responseProductName);
                        String errorMessage = productStatusObject.optString("MESSAGE");//NO I18N
                        String errorCode = productStatusObject.optString("ERROR_CODE");//NO I18N
                        productDetails.put("MESSAGE", errorMessage);
                        productDetails.put("ERROR_CODE", errorCode);
                    }
                }
            }
            // Per-product delete permission is asked for with a product count of 0.
            boolean isDeleteActionAllowed = centralisedTechnicianTableInterface.isDeleteActionAllowed(row, 0);
            JSONObject paramsA = new JSONObject();
            paramsA.put("TECHNICIAN_ID", userId);
            paramsA.put("ENABLER_ACTION_ALLOWED", isEnableDisableActionAllowed);//NO I18N
            paramsA.put("DELETE_ACTION_ALLOWED", isDeleteActionAllowed);//NO I18N
            // Unlike the user status test, this comparison is case-sensitive: only "ACTIVE"
            // counts.
            paramsA.put("ENABLED", technicianVsProductRow.get("TECHNICIAN_STATUS").equals("ACTIVE"));//NO I18N
            if (!isEnableDisableActionAllowed) {
                paramsA.put("DISABLED_ENABLER_TOOLTIP", centralisedTechnicianTableInterface.getTooltipMessage(row, "DISABLED_ENABLER_TOOLTIP", resourceBundle));
            }
            if (!isDeleteActionAllowed) {
                paramsA.put("DISABLED_DELETE_TOOLTIP", centralisedTechnicianTableInterface.getTooltipMessage(row, "DISABLED_DELETE_TOOLTIP", resourceBundle));
            }
            paramsA.put("PRODUCT_ID", productId);
            paramsA.put("PRODUCT_NAME", productName);

            int roleToDelegCount = 0;
            if (isRoleToDeleg) {
                // Counted first so the product row can carry ROW, the span over its delegation
                // sub-rows.
                Criteria roleToDelegCriteria = new Criteria(Column.getColumn("ADSTechnicianVsDelegations", "TECHNICIAN_ID"), productTechnicianId, 0);//NO I18N
                Iterator techVsDelegIterator = technicianDataObject.getRows("ADSTechnicianVsDelegations", roleToDelegCriteria);//NO I18N
                while (techVsDelegIterator.hasNext()) {
                    techVsDelegIterator.next();
                    roleToDelegCount++;
                }
            }
            if (isRoleToDeleg) {
                criteria = new Criteria(Column.getColumn("ADSTechnicianVsDelegations", "TECHNICIAN_ID"), productTechnicianId, 0);//NO I18N
                Iterator techVsDelegIterator = technicianDataObject.getRows("ADSTechnicianVsDelegations", criteria);//NO I18N
                int delegIndex = 0;
                while (techVsDelegIterator.hasNext()) {
                    Row techVsDelegRow = (Row) techVsDelegIterator.next();
                    Long delegationId = (Long) techVsDelegRow.get("DELEGATION_ID");//NO I18N
                    Long techVsDelegationId = (Long) techVsDelegRow.get("TECHNICIAN_VS_DELEGATION_ID");//NO I18N
                    Criteria delegationCriteria = new Criteria(Column.getColumn("ADSTechnicianDelegations", "DELEGATION_ID"), delegationId, 0);//NO I18N
                    Row delegationRow = technicianDataObject.getRow("ADSTechnicianDelegations", delegationCriteria);//NO I18N
                    // Spaces and hyphens are made non-breaking as in the group rows, and the cell
                    // is flagged HTML_SAFE.
                    String delegationName = ((String) delegationRow.get("DELEGATION_ENTRY")).replaceAll(" ", "&nbsp;").replaceAll("-", "&#8209;");
                    String delegationRoles = null;
                    // Roles of each delegation come from its own link rows and are not filtered by
                    // product here.
                    Criteria delegVsRolesCriteria = new Criteria(Column.getColumn("ADSTechnicianDelegationsVsComponentRoles", "TECHNICIAN_VS_DELEGATION_ID"), techVsDelegationId, 0);//NO I18N
                    Iterator delegVsRolesIterator = technicianDataObject.getRows("ADSTechnicianDelegationsVsComponentRoles", delegVsRolesCriteria);//NO I18N
                    while (delegVsRolesIterator.hasNext()) {
                        Row delegVsRolesRow = (Row) delegVsRolesIterator.next();
                        Long compRoleId = (Long) delegVsRolesRow.get("COMPONENT_ROLE_ID");//NO I18N 
                        Criteria roleCriteria = new Criteria(Column.getColumn("ADSComponentRoles", "COMPONENT_ROLE_ID"), compRoleId, 0);//NO I18N
                        Row roleRow = technicianDataObject.getRow("ADSComponentRoles", roleCriteria);//NO I18N
                        String roleName = (String) roleRow.get("COMPONENT_ROLE_NAME");//NO I18N
                        String clientValue = resourceBundle.getString("ads.delegation." + roleName);//NO I18N
                        delegationRoles = (delegationRoles == null ? "" : (delegationRoles + ", ")) + (clientValue.contains("ads.delegation.") ? roleName : clientValue);//NO I18N
                    }
                    // The first delegation fills the product row; later ones become two-cell
                    // sub-rows.
                    if (delegIndex == 0) {
                        cells.put(new JSONObject().put("COMPONENT", "fw-technician-management/table-action").put("PARAMS", paramsA).put("ROW", roleToDelegCount));//NO I18N   
                        cells.put(productDetails);
                        cells.put(roleDetails);
                        cells.put(delegationDetails);
                        productDetails.put("NAME", productName);
                        productDetails.put("ROW", roleToDelegCount);//NO I18N
                        roleDetails.put("NAME", delegationRoles);
                        roleDetails.put("HTML_SAFE", true);
                        delegationDetails.put("NAME", delegationName);
                        delegationDetails.put("HTML_SAFE", true);
                    } else {
                        JSONArray subCells = new JSONArray();
                        JSONObject subRoleDetails = new JSONObject();
                        JSONObject subDelegationDetails = new JSONObject();
                        subRoleDetails.put("NAME", delegationRoles);
                        subRoleDetails.put("HTML_SAFE", true);
                        subDelegationDetails.put("NAME", delegationName);
                        subDelegationDetails.put("HTML_SAFE", true);
                        subCells.put(subRoleDetails);
                        subCells.put(subDelegationDetails);
                        rows.put(new JSONObject().put("CELLS", subCells));
                    }
                    delegIndex++;
                }
            } else {
                // Other products: a single row with all component roles and delegation entries of
                // the product technician id.
                cells.put(new JSONObject().put("COMPONENT", "fw-technician-management/table-action").put("PARAMS", paramsA));//NO I18N   
                cells.put(productDetails);
                cells.put(roleDetails);
                cells.put(delegationDetails);
                productDetails.put("NAME", productName);

                // Component roles are selected through the technician-product id with no product
                // mapping filter.
                criteria = new Criteria(Column.getColumn("ADSTechnicianVsComponentRoles", "TECHNICIAN_ID"), productTechnicianId, 0);//NO I18N
                Iterator iterator1 = technicianDataObject.getRows("ADSComponentRoles", criteria);//NO I18N
                while (iterator1.hasNext()) {
                    Row rolesrow = (Row) iterator1.next();
                    String rolename = (String) rolesrow.get("COMPONENT_ROLE_NAME");//NO I18N
                    String clientValue = resourceBundle.getString("ads.delegation." + rolename);//NO I18N
                    roles = (roles == null ? "" : (roles + ", ")) + (clientValue.contains("ads.delegation.") ? rolename : clientValue);//NO I18N 
                }

                // Delegation entries are selected through the technician-vs-delegation link of the
                // same id.
                criteria = new Criteria(Column.getColumn("ADSTechnicianVsDelegations", "TECHNICIAN_ID"), productTechnicianId, 0);//NO I18N
                iterator1 = technicianDataObject.getRows("ADSTechnicianDelegations", criteria);//NO I18N
                while (iterator1.hasNext()) {
                    Row rolesrow = (Row) iterator1.next();
                    delegations = (delegations == null ? "" : (delegations + ", ")) + ((String) rolesrow.get("DELEGATION_ENTRY")).replaceAll(" ", "&nbsp;").replaceAll("-", "&#8209;"); //NO I18N
                }

                // Same HIDDEN rule as for groups: outside the application domain the domain name
                // replaces the delegations.
                if ("HIDDEN".equals(delegationType) && !domainName.equals(CommonUtil.getApplicationDomainName())) {
                    delegations = domainName;
                }
                roleDetails.put("NAME", roles);
                roleDetails.put("HTML_SAFE", true);
                delegationDetails.put("NAME", delegations != null && !delegations.equals("") ? delegations : resourceBundle.getString("ads.delegation.all_delegations"));//NO I18N
                delegationDetails.put("HTML_SAFE", true);
            }
            technicianVsProductCount++;
        }
        return technicianVsProductCount;
    }

    /**
     * Builds view-details for a user who gets rights through technician groups. It picks the
     * user's enabled groups, or all of them when none is enabled, and lists their names as
     * PERMISSION_INHERITANCE. It reads roles and delegations for those groups, adds child-product
     * rows from fetchGroupTechnicianChildProductDetails, and sets delete permission from the
     * linked product count.
     */
    public static void getGroupTechnicianViewDetails(DataObject groupDataObject, Long userId, JSONObject userObject, String tableNamePrefix, boolean isEnableDisableActionAllowed, CentralisedTechnicianTableAdapter centralisedTechnicianTableInterface, Row row, AtomicBoolean userStatus, ADSResourceBundle resourceBundle, DataObject technicianDataObject, String domainName) throws Exception {

        // groupDataObject here is the unfiltered view-details object from execute, so all of the
        // user's groups are found.
        Iterator groupTechIterator = groupDataObject.getRows("FwTechnicianGroupDetails", new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "USER_ID"), userId, 0));//NO I18N
        List<Long> groupIdList = new ArrayList<Long>(); //NO I18N
        List<Long> groupIdListOne = new ArrayList<Long>();//NO I18N
        // Becomes true as soon as any group of the user is enabled; a null GROUP_STATUS throws on
        // unboxing.
        Boolean enabled = false;
        while (groupTechIterator.hasNext()) {
            Row groupIterate = (Row) groupTechIterator.next();
            Boolean status = (Boolean) groupIterate.get("GROUP_STATUS");//NO I18N
            enabled = enabled || status;
            groupIdListOne.add((Long) groupIterate.get("GROUP_ID"));//NO I18N
            if (status) {
                groupIdList.add((Long) groupIterate.get("GROUP_ID"));//NO I18N
            }
        }
        Long[] groupIds;
        // Groups A enabled and B disabled give [A]; both disabled give [A, B].
        if (enabled == false) {
            groupIds = groupIdListOne.toArray(new Long[0]);
        } else {
            groupIds = groupIdList.toArray(new Long[0]);
        }

        // The group rows for the chosen ids supply the inherited names.
        Iterator inheritanceIterator = groupDataObject.getRows("FwTechnicianGroupDetails", new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupIds, 8));//NO I18N
        // Names are joined with a comma and no space, in the order the rows are returned.
        String groupNames = "";//NO I18N
        while (inheritanceIterator.hasNext()) {
            Row groupTempRows = (Row) inheritanceIterator.next();
            groupNames += (String) groupTempRows.get("GROUP_NAME");
            if (inheritanceIterator.hasNext()) {
                groupNames += ",";
            }
        }
        userObject.put(tableNamePrefix + "PERMISSION_INHERITANCE", groupNames);//NO I18N

        JSONArray rows = new JSONArray();
        JSONArray cells = new JSONArray();

        rows.put(new JSONObject().put("CELLS", cells));
        JSONObject params = new JSONObject();
        params.put("TECHNICIAN_ID", userId);
        params.put("ENABLER_ACTION_ALLOWED", isEnableDisableActionAllowed);//NO I18N
        // Temporary value; it is replaced once child products are counted.
        params.put("DELETE_ACTION_ALLOWED", centralisedTechnicianTableInterface.isDeleteActionAllowed(row, 0));//NO I18N
        params.put("ENABLED", userStatus.get());//NO I18N
        if (!isEnableDisableActionAllowed) {
            params.put("DISABLED_ENABLER_TOOLTIP", centralisedTechnicianTableInterface.getTooltipMessage(row, "DISABLED_ENABLER_TOOLTIP", resourceBundle));
        }
        params.put("PRODUCT_ID", CommonUtil.getProductId());//NO I18N
        params.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());//NO I18N
        params.put("PARENT_PRODUCT", Boolean.TRUE);//NO I18N
        // The action cell is added now; its params object still receives the final delete flags
        // below.
        cells.put(new JSONObject().put("COMPONENT", "fw-technician-management/table-action").put("PARAMS", params));//NO I18N   

        if (CommonUtil.isAnyChildProductsIntegrated() && !CommonUtil.getPersistence().get("ADSComponentRoles", (Criteria) null).isEmpty()) {//NO I18N
            cells.put(new JSONObject().put("NAME", CommonUtil.getProductDisplayName()));//NO I18N
        }
        
        boolean isAdsRoleEnabled = CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "IS_ADS_ROLES_ENABLED");
        // Roles of every chosen group are read together; getParentProductRoles leaves out repeated
        // names.
        Iterator rolesRow = isAdsRoleEnabled ? groupDataObject.getRows("FwTechnicianGroupVsADSRoles", new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupIds, 8)) : groupDataObject.getRows("FwTechnicianGroupVsRoles", new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupIds, 8));//NO I18N
        getParentProductRoles(groupDataObject, resourceBundle, rolesRow, isAdsRoleEnabled, cells);

        // The user id goes in as TECHNICIAN_ID, while the delegations are read for the chosen
        // group ids.
        getGroupParentProductDelegations(userId, resourceBundle, groupIds, cells);

        int groupVsProductCount = 0;
        Iterator productIterator = groupDataObject.getRows("ADSProducts");
        // The technician DataObject supplies the user's product links; the group DataObject
        // supplies the group links, roles and delegations.
        groupVsProductCount = fetchGroupTechnicianChildProductDetails(groupDataObject, userId, isEnableDisableActionAllowed, centralisedTechnicianTableInterface, row, resourceBundle, technicianDataObject, domainName, productIterator, rows, groupVsProductCount);

        // Delete permission uses the count of products the user is linked to.
        boolean isDeleteActionAllowed = centralisedTechnicianTableInterface.isDeleteActionAllowed(row, groupVsProductCount);
        params.put("DELETE_ACTION_ALLOWED", isDeleteActionAllowed);//NO I18N
        if (!isDeleteActionAllowed) {
            params.put("DISABLED_DELETE_TOOLTIP", centralisedTechnicianTableInterface.getTooltipMessage(row, "DISABLED_DELETE_TOOLTIP", resourceBundle));
        }

        userObject.put(tableNamePrefix + "VIEW_DETAILS", new JSONObject().put("ROWS", rows));
    }

    /**
     * Same cell shape as getTechnicianParentProductDelegations, but the delegation details are
     * read for the given group ids through the group delegation implementation. Selected ids go
     * into a set, so an id repeated in the array counts once.
     */
    private static void getGroupParentProductDelegations(Long userId, ADSResourceBundle resourceBundle, Long[] groupIds, JSONArray cells) throws Exception {
        TechnicianGroupDelegationInterface technicianGroupDelegationInterface = CentralizedTechnicianGroupUtil.getTechnicianGroupDelegationImpl();
        JSONObject delegatinoDetails = technicianGroupDelegationInterface.getDelegationDetails(groupIds);
        Set<Long> selectedDelegation = JSONUtil.convertJSONArrayToSetOfLong(delegatinoDetails.optJSONArray("SELECTED_DELEGATIONS", new JSONArray()));//NO I18N
        // The delegations array is required; without it getJSONArray throws.
        JSONArray allDelegations = delegatinoDetails.getJSONArray("delegations");//NO I18N
        String selectedDelegationName = "";

        // An empty delegation list adds no cell, so the row then has one cell fewer.
        if (allDelegations.isEmpty()) {
            return;
        }
        // Same rule as for users: selected count equal to the first entry's value count means all
        // delegations.
        boolean isAllDelegated = selectedDelegation.size() == allDelegations.getJSONObject(0).getJSONArray("values").length();//NO I18N
        if (selectedDelegation.size() > 0) {
            // The label ends up as the key of the last delegation entry.
            for (int delId = 0; delId < allDelegations.length(); delId++) {
                selectedDelegationName = allDelegations.getJSONObject(delId).getString("key");//NO I18N
            }
            JSONObject delegationParams = new JSONObject();
            delegationParams.put("DELEG_COUNT", isAllDelegated ? "" : selectedDelegation.size());//NO I18N
            delegationParams.put("key", isAllDelegated ? resourceBundle.getString("ads.delegation.all_delegations") : selectedDelegationName);//NO I18N
            delegationParams.put("TECHNICIAN_ID", userId);//NO I18N
            JSONObject parentDelegation = new JSONObject();
            parentDelegation.put("COMPONENT", "fw-technician-management/custom-deleg-view");//NO I18N
            parentDelegation.put("PARAMS", delegationParams);//NO I18N
            cells.put(parentDelegation);
        } else {
            cells.put(new JSONObject().put("NAME", "No Delegation"));//NO I18N
        }
    }

    /**
     * Adds exactly one cell holding the parent-product role names from the iterator. Each name is
     * resolved through its ADS role or classic role row and localized by the
     * "ads.delegation.parent." key. The iterator is used up by this call.
     */
    private static void getParentProductRoles(DataObject groupDataObject, ADSResourceBundle resourceBundle, Iterator rolesRow, boolean isAdsRoleEnabled, JSONArray cells) throws DataAccessException {
        String cellRoles = null;

        while (rolesRow.hasNext()) {
            Row rolesR = (Row) rolesRow.next();
            // The role row is found through the link row, so every link must point at a loaded
            // role.
            Row adsRols = isAdsRoleEnabled ? groupDataObject.getRow("ADSRoles", rolesR) : groupDataObject.getRow("AaaRole", rolesR);
            String parentRoleName = isAdsRoleEnabled ? (String) adsRols.get("ROLE_NAME") : (String) adsRols.get("NAME");
            String parentRoleClientValue = resourceBundle.getString("ads.delegation.parent." + parentRoleName);

            // If the looked-up text still contains "ads.delegation.", the raw role name is used.
            String value = parentRoleClientValue.contains("ads.delegation.") ? parentRoleName : parentRoleClientValue;//NO I18N
            if (cellRoles == null) {
                cellRoles = value;
            } else {
                // A value is skipped when it already appears as a substring of the joined text:
                // after "Super Admin", a role shown as "Admin" is not added.
                if (cellRoles.contains(value) == false) {
                    cellRoles = cellRoles + ", " + value;
                }
            }
        }
        // With no roles cellRoles stays null, and org.json's put drops a null value, so the cell
        // has no NAME.
        cells.put(new JSONObject().put("NAME", cellRoles));
    }

    /**
     * Appends child-product rows for a group member and returns the passed-in count plus the
     * number of products that have a technician link for the user. For each product it finds the
     * groups tied to the user's product technician id and combines their group-product links. It
     * then lists the union of their delegations and roles.
     */
    public static int fetchGroupTechnicianChildProductDetails(DataObject groupDataObject, Long userId, boolean isEnableDisableActionAllowed, CentralisedTechnicianTableAdapter centralisedTechnicianTableInterface, Row row, ADSResourceBundle resourceBundle, DataObject technicianDataObject, String domainName, Iterator productIterator, JSONArray rows, int groupVsProductCount) throws DataAccessException {
        while (productIterator.hasNext()) {
            String roles = null;
            String delegations = null;
            Row productRow = (Row) productIterator.next();
            Long productId = (Long) productRow.get("PRODUCT_ID");//NO I18N
            String productName = (String) productRow.get("DISPLAY_NAME");//NO I18N

            // Products where the user has no technician link row are skipped and not counted.
            Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), productId, 0);//NO I18N
            criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), userId, 0));//NO I18N

            Row technicianVsProductRow = technicianDataObject.getRow("ADSTechnicianVsProducts", criteria);
            Long techId = 0L;
            if (technicianVsProductRow == null) {
                continue;
            }
            techId = (Long) technicianVsProductRow.get("TECHNICIAN_ID");
            // The group ids come from FwTechnicianGroupVsProducts rows selected with this product
            // technician id.
            criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsTechnician", "TECHNICIAN_ID"), techId, 0);//NO I18N
            Iterator techGroupIterator = groupDataObject.getRows("FwTechnicianGroupVsProducts", criteria);
            List<Long> techGroupIds = new ArrayList<Long>(); //No I18N
            while (techGroupIterator.hasNext()) {
                Row techGroupRow = (Row) techGroupIterator.next();

                Boolean groupStatus = (Boolean) techGroupRow.get("STATUS");
                techGroupIds.add((Long) techGroupRow.get("GROUP_ID"));
            }
            // These ids narrow the group-product links to this product below.
            Long[] groupIds = techGroupIds.toArray(new Long[0]);
            criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "GROUP_ID"), groupIds, 8);//NO I18N
            criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "PRODUCT_ID"), productId, 0));//NO I18N

            // Each matching link gives a group-product id used for delegation and role lookups.
            Iterator groupVsProductRow = groupDataObject.getRows("FwTechnicianGroupVsProducts", criteria);
            Set<Long> techGrouplist = new HashSet<Long>();
            boolean status = false;

            while (groupVsProductRow.hasNext()) {
                Row grpVSProRow = (Row) groupVsProductRow.next();
                techGrouplist.add((Long) grpVSProRow.get("TECHNICIANGROUP_ID"));
                // The product counts as enabled if any group link for it is enabled.
                status = status || (Boolean) grpVSProRow.get("STATUS");//NO I18N
            }

            Long[] groupTechnicianIds = techGrouplist.toArray(new Long[0]);
            // Union of delegations across all linked groups, so a delegation given by two groups
            // appears once.
            Set<Long> delegationIdSet = new HashSet<Long>();
            criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsDelegation", "TECHNICIANGROUP_ID"), groupTechnicianIds, 8);//NO I18N
            Iterator groupVsDelegIterator = groupDataObject.getRows("FwTechnicianGroupVsDelegation", criteria);
            while (groupVsDelegIterator.hasNext()) {
                Row grpVSProRow = (Row) groupVsDelegIterator.next();
                delegationIdSet.add((Long) grpVSProRow.get("DELEGATION_ID"));//NO I18N               
            }
            // A missing delegation details row for the product throws on the next line.
            Criteria delegationDetailsCriteria = new Criteria(Column.getColumn("ADSProductDelegationDetails", "PRODUCT_ID"), productId, 0);//NO I18N
            Row delegationDetailsRow = groupDataObject.getRow("ADSProductDelegationDetails", delegationDetailsCriteria);
            String delegationType = (String) delegationDetailsRow.get("DELEGATION_TYPE");
            boolean isRoleToDeleg = "ROLE_TO_DELEGATION".equals(delegationType) || "ROLE_TO_MULTI_TYPE_DELEGATION".equals(delegationType);

            JSONArray cells = new JSONArray();
            JSONObject productDetails = new JSONObject();

            JSONObject roleDetails = new JSONObject();
            JSONObject delegationDetails = new JSONObject();

            rows.put(new JSONObject().put("CELLS", cells));
            JSONObject paramsA = new JSONObject();
            paramsA.put("TECHNICIAN_ID", userId);
            paramsA.put("ENABLER_ACTION_ALLOWED", isEnableDisableActionAllowed);//NO I18N
            // Per-product delete permission is asked for with a product count of 0.
            paramsA.put("DELETE_ACTION_ALLOWED", centralisedTechnicianTableInterface.isDeleteActionAllowed(row, 0));//NO I18N

            Row techVsProdRow = technicianDataObject.getRow("ADSTechnicianVsProducts", new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), productId, 0).and(new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), userId, 0)));
            if (techVsProdRow != null) {
                // ENABLED is set only when the link row is found, and needs both an enabled group
                // link and an ACTIVE technician status.
                paramsA.put("ENABLED", status && techVsProdRow.get("TECHNICIAN_STATUS").equals("ACTIVE"));//NO I18N
            }
            paramsA.put("PRODUCT_ID", productId);
            paramsA.put("PRODUCT_NAME", productName);

            // Set size, so ROW equals the number of distinct delegations; HashSet order decides
            // which delegation shares the product row.
            int roleToDelegCount = delegationIdSet.size();
            if (isRoleToDeleg) {
                int delegIndex = 0;

                for (Long delegationId : delegationIdSet) {
                    Criteria delegationCriteria = new Criteria(Column.getColumn("ADSTechnicianDelegations", "DELEGATION_ID"), delegationId, 0);//NO I18N
                    Row delegationRow = groupDataObject.getRow("ADSTechnicianDelegations", delegationCriteria);//NO I18N
                    String delegationName = ((String) delegationRow.get("DELEGATION_ENTRY")).replaceAll(" ", "&nbsp;").replaceAll("-", "&#8209;");//NO I18N

                    // For each delegation, only the link rows of this user's groups are used to
                    // gather roles.
                    Set<Long> techGroupVsDelegationIdsSet = new HashSet<Long>();
                    Criteria techGrpVSDelegcriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsDelegation", "DELEGATION_ID"), delegationId, 0);//NO I18N
                    techGrpVSDelegcriteria = DBUtil.andCriteria(techGrpVSDelegcriteria, new Criteria(Column.getColumn("FwTechnicianGroupVsDelegation", "TECHNICIANGROUP_ID"), groupTechnicianIds, 8));//NO I18N
                    Iterator grpDelegIdIterator = groupDataObject.getRows("FwTechnicianGroupVsDelegation", techGrpVSDelegcriteria);

                    while (grpDelegIdIterator.hasNext()) {
                        Row grpVSProRow = (Row) grpDelegIdIterator.next();
                        techGroupVsDelegationIdsSet.add((Long) grpVSProRow.get("TECHNICIANGROUP_VS_DELEGATION"));//NO I18N
                    }
                    Long[] techGroupVsDelegationIds = techGroupVsDelegationIdsSet.toArray(new Long[0]);

                    String delegationRoles = null;
                    // All role links of those delegation links are gathered as a set, so shared
                    // roles show once.
                    Criteria groupVsDelegationCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDelegationVsRole", "TECHNICIANGROUP_VS_DELEGATION"), techGroupVsDelegationIds, 8);//NO I18N
                    Iterator groupVsDelegationIterator = groupDataObject.getRows("FwTechnicianGroupDelegationVsRole", groupVsDelegationCriteria);//NO I18N
                    Set<Long> techGroupVsRoleIds = new HashSet<>();
                    while (groupVsDelegationIterator.hasNext()) {
                        Row groupVsDelegationRow = (Row) groupVsDelegationIterator.next();
                        Long groupVsroleId = (Long) groupVsDelegationRow.get("TECHNICIANGROUP_VS_ROLE");//NO I18N
                        techGroupVsRoleIds.add(groupVsroleId);
                    }
                    Long[] techGrpVsRoleIds = techGroupVsRoleIds.toArray(new Long[0]);
                    criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsComponentRoles", "TECHNICIANGROUP_VS_ROLE"), techGrpVsRoleIds, 8);//NO I18N
                    Iterator iterator1 = groupDataObject.getRows("FwTechnicianGroupVsComponentRoles", criteria);
                    HashSet<Long> roleIds = new HashSet();
                    while (iterator1.hasNext()) {
                        Row componetRow = (Row) iterator1.next();
                        Long roleId = (Long) componetRow.get("COMPONENT_ROLE_ID");//NO I18N
                        roleIds.add(roleId);
                    }

                    // Roles are kept only when mapped to this product, then localized and joined
                    // with ", ".
                    for (Long role : roleIds) {
                        Criteria productRowCriteria = new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "COMPONENT_ROLE_ID"), role, 0);//NO I18N
                        productRowCriteria = DBUtil.andCriteria(productRowCriteria, new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), productId, 0));//NO I18N
                        Row componetRoleVsProduct = groupDataObject.getRow("ADSComponentRolesVsProducts", productRowCriteria);//NO I18N
                        if (componetRoleVsProduct != null) {
                            Criteria roleCriteria = new Criteria(Column.getColumn("ADSComponentRoles", "COMPONENT_ROLE_ID"), role, 0);
                            Row roleRow = groupDataObject.getRow("ADSComponentRoles", roleCriteria);//NO I18N

                            String rolename = (String) roleRow.get("COMPONENT_ROLE_NAME");//NO I18N

                            String clientValue = resourceBundle.getString("ads.delegation." + rolename);//NO I18N
                            delegationRoles = (delegationRoles == null ? "" : (delegationRoles + ", ")) + (clientValue.contains("ads.delegation.") ? rolename : clientValue);//NO I18N 
                        }
                    }

                    // The first delegation fills the product row; later ones become two-cell
                    // sub-rows.
                    if (delegIndex == 0) {
                        cells.put(new JSONObject().put("COMPONENT", "fw-technician-management/table-action").put("PARAMS", paramsA).put("ROW", roleToDelegCount));//NO I18N   
                        cells.put(productDetails);
                        cells.put(roleDetails);
                        cells.put(delegationDetails);
                        productDetails.put("NAME", productName);
                        productDetails.put("ROW", roleToDelegCount);//NO I18N
                        roleDetails.put("NAME", delegationRoles);
                        roleDetails.put("HTML_SAFE", true);
                        delegationDetails.put("NAME", delegationName);
                        delegationDetails.put("HTML_SAFE", true);
                    } else {
                        JSONArray subCells = new JSONArray();
                        JSONObject subRoleDetails = new JSONObject();
                        JSONObject subDelegationDetails = new JSONObject();
                        subRoleDetails.put("NAME", delegationRoles);
                        subRoleDetails.put("HTML_SAFE", true);
                        subDelegationDetails.put("NAME", delegationName);
                        subDelegationDetails.put("HTML_SAFE", true);
                        subCells.put(subRoleDetails);
                        subCells.put(subDelegationDetails);
                        rows.put(new JSONObject().put("CELLS", subCells));//NO I18N
                    }
                    delegIndex++;
                }
            } else {
                // Other products get one row listing the roles and delegations of all linked
                // groups together.
                cells.put(new JSONObject().put("COMPONENT", "fw-technician-management/table-action").put("PARAMS", paramsA));//NO I18N   
                cells.put(productDetails);
                cells.put(roleDetails);
                cells.put(delegationDetails);
                productDetails.put("NAME", productName);

                // Component roles of every linked group-product id, filtered to those mapped to
                // the product.
                criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsComponentRoles", "TECHNICIANGROUP_ID"), techGrouplist.toArray(), 8);//NO I18N
                Iterator iterator1 = groupDataObject.getRows("FwTechnicianGroupVsComponentRoles", criteria);
                HashSet<Long> roleIds = new HashSet();
                while (iterator1.hasNext()) {
                    Row componetRow = (Row) iterator1.next();
                    Long roleId = (Long) componetRow.get("COMPONENT_ROLE_ID");//NO I18N
                    roleIds.add(roleId);
                }

                for (Long role : roleIds) {
                    Criteria productRowCriteria = new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "COMPONENT_ROLE_ID"), role, 0);
                    productRowCriteria = DBUtil.andCriteria(productRowCriteria, new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), productId, 0));
                    Row componentRoleVsProduct = groupDataObject.getRow("ADSComponentRolesVsProducts", productRowCriteria);//NO I18N
                    if (componentRoleVsProduct != null) {
                        Criteria roleCriteria = new Criteria(Column.getColumn("ADSComponentRoles", "COMPONENT_ROLE_ID"), role, 0);//NO I18N
                        Row roleRow = groupDataObject.getRow("ADSComponentRoles", roleCriteria);//NO I18N
                        String rolename = (String) roleRow.get("COMPONENT_ROLE_NAME");//NO I18N
                        String clientValue = resourceBundle.getString("ads.delegation." + rolename);//NO I18N
                        roles = (roles == null ? "" : (roles + ", ")) + (clientValue.contains("ads.delegation.") ? rolename : clientValue);//NO I18N
                    }
                }

                // Delegation entries of all linked group-product ids, escaped like the other
                // delegation names.
                criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsDelegation", "TECHNICIANGROUP_ID"), groupTechnicianIds, 8);//NO I18N
                iterator1 = groupDataObject.getRows("ADSTechnicianDelegations", criteria);
                while (iterator1.hasNext()) {
                    Row rolesrow = (Row) iterator1.next();
                    delegations = (delegations == null ? "" : (delegations + ", ")) + ((String) rolesrow.get("DELEGATION_ENTRY")).replaceAll(" ", "&nbsp;").replaceAll("-", "&#8209;");//NO I18N
                }
                // Same HIDDEN rule: outside the application domain the domain name replaces the
                // delegations.
                if ("HIDDEN".equals(delegationType) && !domainName.equals(CommonUtil.getApplicationDomainName())) {
                    delegations = domainName;
                }

                roleDetails.put("NAME", roles);
                roleDetails.put("HTML_SAFE", true);
                // When no delegation entries are found, the localized all-delegations text is
                // shown.
                delegationDetails.put("NAME", delegations != null && !delegations.equals("") ? delegations : resourceBundle.getString("ads.delegation.all_delegations"));//NO I18N
                delegationDetails.put("HTML_SAFE", true);

            }
            // Counted once the user has a technician link for the product.
            groupVsProductCount++;
        }
        return groupVsProductCount;
    }

    /**
     * Returns a clone of the base group query, joined to the AD group tables for GROUPS or to the
     * OU tables for any other type. The base query itself is never changed.
     */
    private SelectQuery getSelectQuery(SelectQuery groupSelectQuery, TechnicianObjectType.Type type) {
        SelectQuery tempQuery = (SelectQuery) groupSelectQuery.clone();

        if (type.equals(TechnicianObjectType.Type.GROUPS)) {
            tempQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsADGroupDetails", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));//NO I18N
            tempQuery.addJoin(new Join("FwTechnicianGroupVsADGroupDetails", "ADSADGroupGeneralDetails", new String[]{"ADGROUP_ID"}, new String[]{"UNIQUE_ID"}, 1));   //NO I18N         
        } else {
            tempQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsADOUDetails", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));//NO I18N            
            tempQuery.addJoin(new Join("FwTechnicianGroupVsADOUDetails", "ADSADOUGeneralDetails", new String[]{"ADOU_ID"}, new String[]{"UNIQUE_ID"}, 1));   //NO I18N        
        }

        return tempQuery;
    }

    /**
     * Turns criteriaFilterData into a DB criteria combined with criteria. queryType picks one side
     * of each two-part key: execute passes 1 for the group query and 0 for the user query.
     * OBJECT_TYPE entries do not become criteria but are added to technicianObjectType. Any
     * exception is logged and null is returned.
     */
    protected Criteria setFilterCriteriaForTechnicianQuery(JSONObject criteriaJSONObject, Criteria criteria, int queryType) {
        try {

            // Only crit[0].crit is read; missing levels give an empty array and no conditions.
            JSONArray criteriaJSONArray = criteriaJSONObject.optJSONArray("crit", new JSONArray()).optJSONObject(0, new JSONObject()).optJSONArray("crit", new JSONArray());//NO I18N
            JSONArray criteriaArrayForQuery = new JSONArray();
            JSONObject criteriaObjectForQuery = new JSONObject();
            criteriaObjectForQuery.put("isArr", true);//NO I18N
            criteriaObjectForQuery.put("logic", 111);//NO I18N

            // Each condition is changed in place and then added to criteriaArrayForQuery, except
            // OBJECT_TYPE conditions.
            for (int index = 0; index < criteriaJSONArray.length(); index++) {
                JSONObject critJSON = criteriaJSONArray.getJSONObject(index);
                // A condition without "key" throws here; the catch below then returns null.
                String columnKey = critJSON.getString("key");//NO I18N
                String columnValue = critJSON.optString("value");//NO I18N

                // The first condition gets the logic of the second condition, or 111 when it
                // stands alone.
                if (index == 0) {
                    if(criteriaJSONArray.length() > 1){
                        critJSON.put("logic", criteriaJSONArray.getJSONObject(1).optInt("logic"));//NO I18N
                    }
                    else{
                        critJSON.put("logic", 111);//NO I18N
                    }
                }
                if (columnKey.equals("ADSTechnician:OBJECT_TYPE")) {//NO I18N
                    // Brackets and quotes are stripped from the array string: ["a","b"] becomes
                    // a,b and splits into two object types.
                    String cleanedValue = columnValue.replaceAll("[\\[\\]\"]", "");
                    String[] objectTypes = cleanedValue.split(",");
                    // several object types share a fixed logic; a single one keeps the logic of its parameter
                    int logic = (objectTypes.length) > 1 ? 100 : critJSON.optInt("logic");
                    for (String objectTypeValue : objectTypes) {
                        // Each object type keeps the condition's condi value and the chosen logic.
                        TechnicianObjectType objectType = new TechnicianObjectType(objectTypeValue.trim(), critJSON.optInt("condi"), logic);
                        technicianObjectType.add(objectType);
                    }
                } //NO I18N
                else if (columnKey.equals("ADSRoles:ROLE_ID,ADSRoles:ROLE_ID")) {
                    try {
                        // A role value given as a JSON array becomes a comma list; a value that
                        // does not parse is kept as it is.
                        JSONArray valueJSON = new JSONArray(columnValue);
                        List<String> roleIdList = IntStream.range(0, valueJSON.length()).mapToObj(valueJSON::getString).collect(Collectors.toList());
                        critJSON.put("value", String.join(",", roleIdList));//NO I18N
                    } catch (Exception e) {
                    }
                    // The key half indexed by queryType is used.
                    critJSON.put("key", columnKey.split(",")[queryType]);//NO I18N
                    criteriaArrayForQuery.put(critJSON);
                } else if (columnKey.equals("ADSTechnician:AUTH_TYPE")) {//NO I18N
                    List<String> authTypeList;
                    try {
                        // The auth-type value may be a JSON array or a single string; a single
                        // string becomes a one-item list.
                        JSONArray valueJSON = new JSONArray(columnValue);
                        authTypeList = IntStream.range(0, valueJSON.length()).mapToObj(valueJSON::getString).collect(Collectors.toList());
                    } catch (Exception e) {
                        authTypeList = new ArrayList<>(Collections.singletonList(columnValue));
                    }

                    HashMap<String, List<String>> criteriaMap = new HashMap<>();
                    for (String authType : authTypeList) {
                        // Each value has the form key<separator>domain and values are grouped by
                        // key, so ["K<separator>5","K<separator>7"] gives K → [5, 7]. A value
                        // without the separator throws, and the outer catch returns null.
                        List<String> authTypeArr = new ArrayList<>(Arrays.asList(authType.split("<separator>")));//NO I18N
                        criteriaMap.computeIfAbsent(authTypeArr.get(0), k -> new ArrayList<>()).add(authTypeArr.get(1));
                    }

                    for (Map.Entry<String, List<String>> entry : criteriaMap.entrySet()) {
                        // Each key gets its own copy of the condition, so one auth-type filter can
                        // produce several criteria.
                        JSONObject critJSONCopy = new JSONObject(critJSON.toString());
                        String key = entry.getKey();
                        List<String> domainIdList = entry.getValue();
                        List<String> domainNameList = new ArrayList<>();
                        ProductDataProvider productDataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
                        for (String value : domainIdList) {
                            // The user query needs domain names. Application-domain values are
                            // kept as they are; the others are read as domain ids and looked up,
                            // and a non-numeric id throws NumberFormatException.
                            domainNameList.add(productDataProvider.isApplicationDomain(value) ? value : ADSDomainHandler.getDomainName(Long.valueOf(value)));//NO I18N
                        }
                        // For the group query, application-domain values are replaced by a single
                        // "-1" and selectAll is cleared, so [5, app] becomes [5, -1].
                        if (queryType == 1 && domainIdList.removeIf(productDataProvider::isApplicationDomain)) {//NO I18N
                            domainIdList.add("-1");//NO I18N
                            critJSONCopy.put("selectAll", false);//NO I18N
                        }
                        // A key left with no ids adds no condition.
                        if (domainIdList.size() == 0) {
                            continue;
                        }
                        // The user query gets names, including every original value; the group
                        // query gets the edited id list.
                        critJSONCopy.put("value", String.join(",", queryType == 0 ? domainNameList : domainIdList));//NO I18N
                        // The key holds the user and group columns split by <col_separator>,
                        // indexed by queryType.
                        critJSONCopy.put("key", key.split("<col_separator>")[queryType]);//NO I18N
                        criteriaArrayForQuery.put(critJSONCopy);
                    }
                } else {
                    if (columnKey.equals("AaaUserStatus:STATUS,FwTechnicianGroupDetails:GROUP_STATUS")) {//NO I18N
                        // The value holds the user and group parts split by ':', so "a:b" gives a
                        // for users and b for groups.
                        critJSON.put("value", columnValue.split(":")[queryType]);//NO I18N
                    }
                    // Every other key holds the user column and the group column separated by a
                    // comma, and queryType picks one. A key without a comma throws for queryType
                    // 1, and the catch below returns null.
                    critJSON.put("key", columnKey.split(",")[queryType]);//NO I18N
                    criteriaArrayForQuery.put(critJSON);
                }
            }
            criteriaObjectForQuery.put("crit", criteriaArrayForQuery);//NO I18N
            // The collected conditions are joined under logic 111 and combined with the passed
            // criteria by DBQueryBuilder.
            return DBQueryBuilder.convertJSONToDBQuery(criteriaObjectForQuery, criteria);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception in setFilterCriteriaForTechnicianQuery():: {0}", new Object[]{exception});//NO I18N
        }
        return null;

    }

    /**
     * Gives search-box suggestions: login names that match the search, then non-default group
     * names that match it. Each list is sorted ascending, and the users come first in the result.
     * Both queries run through one ClientTableDBModel with a new adapter each.
     */
    public JSONArray getAutoCompleteResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        JSONArray result = new JSONArray();
        ClientTableModel dbModel;
        ClientTableDataAdapter tableDataAdapter;
        dbModel = new ClientTableDBModel();
        tableDataAdapter = dbModel.loadAdapter(requestHandler, tableRequestHandler);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
        // The default search criteria of the handler applies to the login query.
        selectQuery.setCriteria(((ClientTableDBRequestHandler) tableRequestHandler).getSQLSearchCriteria());
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), true));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        // loadResult runs the query set on the adapter and returns its rows.
        JSONArray technicianUserResult = dbModel.loadResult(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);

        // A fresh adapter for the group query, so the login query set on the first adapter is not
        // reused.
        tableDataAdapter = dbModel.loadAdapter(requestHandler, tableRequestHandler);
        SelectQuery groupSelectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        groupSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "GROUP_NAME")); //No I18N
        // The group search uses GROUP_NAME explicitly, as in execute.
        Criteria crit = ((ClientTableDBRequestHandler) tableRequestHandler).getSQLSearchCriteria("FwTechnicianGroupDetails", "GROUP_NAME");//NO I18N
        // Same IS_DEFAULT condition as the table's group criteria.
        crit = crit.and(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "IS_DEFAULT"), false, 0));//NO I18N
        groupSelectQuery.setCriteria(crit);
        groupSelectQuery.addSortColumn(new SortColumn(Column.getColumn("FwTechnicianGroupDetails", "GROUP_NAME"), true));//NO I18N
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(groupSelectQuery);
        JSONArray technicianGroupResult = dbModel.loadResult(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);

        // A null result from either query is skipped.
        if (technicianUserResult != null) {
            for (int i = 0; i < technicianUserResult.length(); i++) {
                result.put(technicianUserResult.get(i));
            }
        }
        if (technicianGroupResult != null) {
            for (int i = 0; i < technicianGroupResult.length(); i++) {
                result.put(technicianGroupResult.get(i));
            }
        }
        return result;
    }

}
