/*
 * Builds the grouped technician table for an administrator, where each page row is one technician
 * group with its member technicians nested under "rows". execute parses the criteria filter twice:
 * once into a criterion on login columns and once into a criterion on group columns. The same
 * parsing sets the hideEmptyGroups, hideProductAuth and technicianObjectType fields, which
 * applyFilters and the page loop read afterwards, so parsing has to come before both. Technicians
 * are loaded into one DataObject and groups into another through applyFilters. Each group on the
 * requested page then becomes JSON, with user rows from the two row builders and failure data from
 * getTechnicianFailureData. Callers that are not administrators, or that fail the access check,
 * get a status code instead of rows.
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
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianInterface;
import com.calvodex.ads.fw.onpremise.delegation.group.TechnicianGroup;
import com.calvodex.ads.fw.onpremise.delegation.table.model.TechnicianObjectType;
import com.calvodex.ads.fw.onpremise.delegation.util.CentralizedTechnicianGroupUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.DBQueryBuilder;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ClientTableDBModel to retrieve the set of groups and users under that group
 *
 */
public class GroupViewTechnicianTableModel extends ClientTableDBModel {

    /**
     * Taken from the search flag at the start of each request and possibly raised to true while
     * filters are parsed. When true, applyFilters limits the group and OU queries to groups that
     * hold a fetched technician, and the page loop drops groups whose user list is empty unless
     * their type is all-selected.
     */
    private boolean hideEmptyGroups;
    /**
     * Reset to false on each request and set only by the AUTH_TYPE filter parsing. When true,
     * applyFilters adds a condition on GROUP_NAME against PRODUCT_AUTHENTICATION to the
     * default-group query.
     */
    private boolean hideProductAuth;
    /**
     * Collects the OBJECT_TYPE filter entries during parsing. applyFilters and the page loop ask
     * it whether users, groups and OUs are selected, all-selected, excluded or present in the
     * request.
     */
    private TechnicianObjectType technicianObjectType = null;

    private static Logger logger = Logger.getLogger(GroupTechnicianTableModel.class.getName());

    /**
     * Writes one of three outcomes into responseBuilder: autocomplete names, a page of group rows
     * with a total count, or a status code. Status codes thrown by helpers are passed through
     * unchanged, and any other exception is logged and becomes status 7427.
     */
    @Override
    public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws IOException, BaseStatusCode {
        JSONArray result = new JSONArray();
        // This prefix is joined to most column keys and passed to both row builders, so group rows
        // and user rows use the same key names.
        String tableNamePrefix = "ADSTechnician_";
        try {
            if (TechnicianUtil.isAdmin(requestHandler.getUserID())) {
                ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
                BaseClientTableRequestHandler tableRequestHandler = loadRequestHandler(requestJSON, requestHandler.getLocale());
                preAction(requestHandler, tableRequestHandler, responseBuilder);
                // The filter is copied through toString because
                // setFilterCriteriaForTechnicianQuery rewrites the key, value and logic fields of
                // the criterion objects it reads. The copy leaves requestJSON untouched for the
                // second parse further down.
                JSONObject criteriaJSONObject = new JSONObject(requestJSON.optJSONObject("criteriaFilterData", new JSONObject()).toString());

                // These fields live on the model instance, so they are reset here before filter
                // parsing can change them for this request.
                hideEmptyGroups = ((ClientTableDBRequestHandler) tableRequestHandler).isSearchRequest();
                hideProductAuth = false;
                technicianObjectType = new TechnicianObjectType();

                // Both implementations are looked up by key and are used only by the per-user row
                // builders.
                CentralisedTechnicianTableAdapter centralisedTechnicianTableInterface = (CentralisedTechnicianTableAdapter) ObjectFactory.getImplClassObj("CENTRALISED_TECHNICIAN_TABLE_ADAPTER_IMPL");
                CentralisedTechnicianInterface centralisedTechnicianInterface = (CentralisedTechnicianInterface) ObjectFactory.getImplClassObj("CENTRALISED_TECHNICIAN_IMPL");

                // Autocomplete returns before the access check and before any group query runs.
                if (((ClientTableDBRequestHandler) tableRequestHandler).isAutoComplete()) {
                    result = getAutoCompleteDetails(requestHandler, tableRequestHandler, responseBuilder);
                    responseBuilder.setResponse(result);
                    return;
                }
                // A failed access check sets status 7426 and puts no rows in the response.
                if (!checkISAllowedAccess(requestHandler, tableRequestHandler)) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                } else {

                    List<String> notIncludedGroupName = getNotIncludedGroupNames();

                    // A fresh TechnicianObjectType, so the OBJECT_TYPE entries added by the parse
                    // below start from empty.
                    technicianObjectType = new TechnicianObjectType();

                    // queryType 0 maps every filter to its login-side column. For example, the key
                    // "AaaUserStatus:STATUS,FwTechnicianGroupDetails:GROUP_STATUS" becomes
                    // AaaUserStatus:STATUS. The result is null when the parse fails.
                    Criteria dbCriteria = setFilterCriteriaForTechnicianQuery(criteriaJSONObject, null, 0);

                    // The free-text search always applies to AaaLogin.NAME and is ANDed with any
                    // filter criterion, or stands alone when there is none.
                    if (((ClientTableDBRequestHandler) tableRequestHandler).isSearchRequest()) {
                        if (dbCriteria != null) {
                            dbCriteria = dbCriteria.and(((ClientTableDBRequestHandler) tableRequestHandler).getSQLSearchCriteria("AaaLogin", "NAME"));
                        } else {
                            dbCriteria = ((ClientTableDBRequestHandler) tableRequestHandler).getSQLSearchCriteria("AaaLogin", "NAME");
                        }
                    }

                    DataObject technicianDataObject;

                    // A SORTTYPE of 0, or one that is absent, gives ascending order; any other
                    // value gives descending.
                    Boolean isAscending = tableRequestHandler.getOptLong("SORTTYPE", 0L).equals(0L);

                    // The utility builds the technician query twice, first with the flag false and
                    // then true, and both get the same criterion. The second result is merged into
                    // the first, so technicianDataObject holds the rows of both queries.
                    SelectQuery technicianSelectQuery = CentralizedTechnicianGroupUtil.getGroupViewTechnicianTableModelUserDetailsSelectQuery(isAscending, false);
                    technicianSelectQuery.setCriteria(dbCriteria);

                    technicianDataObject = CommonUtil.getPersistence().get(technicianSelectQuery);

                    technicianSelectQuery = CentralizedTechnicianGroupUtil.getGroupViewTechnicianTableModelUserDetailsSelectQuery(isAscending, true);
                    technicianSelectQuery.setCriteria(dbCriteria);

                    technicianDataObject.merge(CommonUtil.getPersistence().get(technicianSelectQuery));

                    DataObject dataObject;

                    // groupSelectQuery is kept as an unmodified template. applyFilters and
                    // getSelectQuery work on clones of it, and viewDetailsSelectQuery is a
                    // separate clone that gets the member joins.
                    SelectQuery groupSelectQuery = CentralizedTechnicianGroupUtil.getGroupViewTechnicianTableModelGroupDetailsSelectQuery();
                    SelectQuery viewDetailsSelectQuery = (SelectQuery) groupSelectQuery.clone();

                    // This overwrites the login criterion, which is no longer needed because the
                    // technicians are already loaded. The new criterion is on GROUP_NAME against
                    // the default groups that have no members, as returned by
                    // getNotIncludedGroupNames.
                    dbCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_NAME"), notIncludedGroupName.toArray(), 9);

                    // The filter is re-read from the request because the first parse rewrote its
                    // copy. queryType 1 yields group-side columns and may raise hideEmptyGroups or
                    // hideProductAuth before applyFilters reads them.
                    criteriaJSONObject = new JSONObject(requestJSON.optJSONObject("criteriaFilterData", new JSONObject()).toString());
                    Criteria filterDBCriteria = setFilterCriteriaForTechnicianQuery(criteriaJSONObject, null, 1);

                    // applyFilters either merges results into this empty object or replaces it
                    // with the result of the default-group query, so its return value is what is
                    // used.
                    dataObject = new WritableDataObject();
                    dataObject = applyFilters(groupSelectQuery, dbCriteria, technicianDataObject, dataObject, filterDBCriteria);

                    // The view-details query joins each group to its member users. The member
                    // columns are aliased GROUPVSUSER_* so they do not clash with the group's own
                    // GROUP_ID. getCustomTechnicianDetailsRow reads its result.
                    viewDetailsSelectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
                    viewDetailsSelectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
                    viewDetailsSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsUser", "GROUP_ID", "GROUPVSUSER_GROUPID"));
                    viewDetailsSelectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsUser", "USER_ID", "GROUPVSUSER_USERID"));

                    DataObject viewDetailDataObject = CommonUtil.getPersistence().get(viewDetailsSelectQuery);

                    Iterator dataIterator;

                    int groupTechnicianSize = dataObject.size("FwTechnicianGroupDetails");

                    int startLimit = tableRequestHandler.getOffset() - groupTechnicianSize;
                    startLimit = Math.max(startLimit, 0);

                    // The rows are copied into a list so the page loop can index them directly.
                    dataIterator = dataObject.getRows("FwTechnicianGroupDetails");
                    List<Row> configuredGroupRows = new ArrayList<>();
                    while (dataIterator.hasNext()) {
                        Row groupsrow = (Row) dataIterator.next();
                        configuredGroupRows.add(groupsrow);
                    }
                    // The total count is the number of groups, not users. A search request
                    // lowers it after the loop by the groups of this page that were not emitted.
                    responseBuilder.setTotalCount((long) configuredGroupRows.size());

                    JSONObject groupRows = new JSONObject();


                    // The offset is treated as 1-based. With offset 11, limit 10 and 25 groups,
                    // the loop visits indices 10 to 19. With 15 groups it stops after index 14.
                    for (int grpi = tableRequestHandler.getOffset() - 1; grpi < tableRequestHandler.getOffset() + tableRequestHandler.getLimit() - 1 && grpi < configuredGroupRows.size(); grpi++) {
                        groupRows = new JSONObject();
                        JSONArray userArray = new JSONArray();
                        Row groupRow = configuredGroupRows.get(grpi);
                        boolean isDefaultTechnician = (Boolean) groupRow.get("IS_DEFAULT");
                        Long groupId = (Long) groupRow.get("GROUP_ID");
                        String groupName = (String) groupRow.get("GROUP_NAME");
                        String.valueOf((Long) groupRow.get("DOMAIN_ID"));
                        boolean checkBoxDisabled = false;
                        boolean editAllowed = true;
                        // This is computed from the stored name before the branches below replace
                        // groupName with a localized label.
                        boolean isOthersGroup = groupName.equals("OTHER_AUTHENTICATION");

                        // The three reserved authentication groups are shown under localized
                        // labels, and their checkbox and edit action are locked.
                        if (groupName.equals("PRODUCT_AUTHENTICATION")) {
                            groupName = resourceBundle.getString("ads.tech_mgmt.auth_type.product_authentication");
                            checkBoxDisabled = true;
                            editAllowed = false;
                        } else if (groupName.equals("AD_AUTHENTICATION")) {
                            groupName = resourceBundle.getString("ads.tech_mgmt.auth_type.ad_authentication");
                            checkBoxDisabled = true;
                            editAllowed = false;
                        } else if (groupName.equals("OTHER_AUTHENTICATION")) {
                            groupName = resourceBundle.getString("ads.tech_mgmt.auth_type.others");
                            checkBoxDisabled = true;
                            editAllowed = false;
                        }

                        JSONObject groupDetail = new JSONObject();
                        // TYPE is "USER" for default groups and otherwise comes from
                        // TechnicianGroup.getGroupName over the group DataObject. The AD group and
                        // OU checks and showGroup further down branch on this value.
                        groupDetail.put("TYPE", isDefaultTechnician ? "USER" : TechnicianGroup.getGroupName(dataObject, groupId));
                        groupDetail.put(tableNamePrefix + "TECHNICIAN_TYPE", isDefaultTechnician ? "USER" : TechnicianGroup.getGroupName(dataObject, groupId));
                        groupDetail.put("NAME", groupName);
                        groupDetail.put("GROUP_ID", groupId);
                        groupDetail.put("IS_DEFAULT", isDefaultTechnician);
                        groupDetail.put("IS_OTHERS_GROUP", isOthersGroup);

                        JSONObject groupNameObject = new JSONObject();
                        groupNameObject.put("TECHNICIAN_NAME", groupName);
                        groupNameObject.put("TECHNICIAN_TYPE", isDefaultTechnician ? "USER" : TechnicianGroup.getGroupName(dataObject, groupId));
                        groupDetail.put(tableNamePrefix + "GROUP_NAME", groupNameObject);
                        groupDetail.put(tableNamePrefix + "GROUP_ID", groupId);

                        // IS_DISABLED is the inverse of GROUP_STATUS, so GROUP_STATUS must be
                        // present on every group row.
                        groupDetail.put("IS_DISABLED", !((Boolean) groupRow.get("GROUP_STATUS")));
                        // groupName may already hold the localized label, so the stored group name is checked
                        String domainName = (isDefaultTechnician) ? ("PRODUCT_AUTHENTICATION".equals(groupRow.get("GROUP_NAME")) ? CommonUtil.getApplicationDomainName() : resourceBundle.getString("ads.tech_mgmt.auth_type.ad_authentication")) : ADSDomainHandler.getDomainName((Long) groupRow.get("DOMAIN_ID"));

                        // AUTH_TYPE shows the localized product label when the domain equals the
                        // application domain name, and otherwise shows the domain name itself.
                        ProductDataProvider productDataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
                        JSONObject authObject = new JSONObject();
                        authObject.put("IS_LOCAL_AUTH", productDataProvider.isApplicationDomain(domainName));
                        authObject.put("AUTH_TYPE", domainName.equals(CommonUtil.getApplicationDomainName()) ? resourceBundle.getString("ads.tech_mgmt.auth_type.product_authentication") : domainName);
                        groupDetail.put(tableNamePrefix + "AUTHENTICATION_TYPE", authObject);

                        // A group that contains the logged-in user gets isDisabled set and loses
                        // both its checkbox and its edit action.
                        if (Arrays.asList(CentralizedTechnicianGroupUtil.getTechnicianGroupIds(UserHandler.getUserId())).contains(groupId)) {
                            groupDetail.put("isDisabled", true);
                            checkBoxDisabled = true;
                            editAllowed = false;
                        }
                        if (checkBoxDisabled) {
                            groupDetail.put("IS_CHECKBOX_DISABLED", true);
                        }

                        // For AD group and OU types, the general-details row is reached through
                        // the mapping row that applyFilters loaded. An IS_DELETED value equal to 1
                        // marks the group as deleted and blocks editing.
                        if (groupDetail.get("TYPE").equals("ADUserGroup")) {
                            Row adGroupRow = dataObject.getRow("FwTechnicianGroupVsADGroupDetails", new Criteria(Column.getColumn("FwTechnicianGroupVsADGroupDetails", "GROUP_ID"), groupId, 0));
                            if (dataObject.getRow("ADSADGroupGeneralDetails", adGroupRow).get("IS_DELETED").equals(1)) {
                                groupDetail.put("IS_DELETED_GROUP", true);
                                editAllowed = false;
                            }
                        } else if (groupDetail.get("TYPE").equals("ADOU")) {
                            Row ouRow = dataObject.getRow("FwTechnicianGroupVsADOUDetails", new Criteria(Column.getColumn("FwTechnicianGroupVsADOUDetails", "GROUP_ID"), groupId, 0));
                            if (dataObject.getRow("ADSADOUGeneralDetails", ouRow).get("IS_DELETED").equals(1)) {
                                groupDetail.put("IS_DELETED_GROUP", true);
                                editAllowed = false;
                            }
                        }

                        groupDetail.put(tableNamePrefix + "EDIT_ALLOWED", editAllowed);
                        groupRows.put("GROUP_DETAILS", groupDetail);

                        // Both branches take the AaaUser rows of technicianDataObject linked to
                        // this group id. Custom groups use the view-details builder and default
                        // groups use the default builder.
                        if (!isDefaultTechnician) {
                            dataIterator = technicianDataObject.getRows("AaaUser", new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "GROUP_ID"), groupId, 0));
                            while (dataIterator.hasNext() ) {
                                Row userRow = (Row) dataIterator.next();

                                JSONObject userObject = getCustomTechnicianDetailsRow(
                                        userRow,
                                        technicianDataObject,
                                        centralisedTechnicianTableInterface,
                                        resourceBundle,
                                        tableNamePrefix,
                                        viewDetailDataObject
                                );

                                userArray.put(userObject);
                            }

                            // Failure data is stored on groupDetail and then copied into
                            // groupNameObject, which is already the GROUP_NAME cell of
                            // groupDetail, so that cell carries it as well.
                            getTechnicianFailureData(technicianDataObject, groupId, domainName, groupDetail);
                            if(groupDetail.has("TECHNICIAN_FAILURE_DATA")) {
                                groupNameObject.put("TECHNICIAN_FAILURE_DATA", groupDetail.get("TECHNICIAN_FAILURE_DATA"));
                            }

                        } else {
                            dataIterator = technicianDataObject.getRows("AaaUser", new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "GROUP_ID"), groupId, 0));
                            while (dataIterator.hasNext()) {
                                Row userRow = (Row) dataIterator.next();

                                JSONObject userObject = getDefaultTechnicianDetailsRow(
                                        userRow,
                                        technicianDataObject,
                                        centralisedTechnicianTableInterface,
                                        resourceBundle,
                                        tableNamePrefix,
                                        centralisedTechnicianInterface
                                );

                                userArray.put(userObject);
                            }

                            getTechnicianFailureData(technicianDataObject, groupId, domainName, groupDetail);
                            if(groupDetail.has("TECHNICIAN_FAILURE_DATA")) {
                                groupNameObject.put("TECHNICIAN_FAILURE_DATA", groupDetail.get("TECHNICIAN_FAILURE_DATA"));
                            }
                        }

                        // showGroup is true only for AD group or OU types whose all-selected flag
                        // is set. It keeps such groups visible even when they have no members.
                        boolean showGroup = false;
                        if (groupDetail.optString("TYPE", "").equals("ADUserGroup")) {
                            showGroup = technicianObjectType.isAllSelected(TechnicianObjectType.Type.GROUPS);
                        } else if (groupDetail.optString("TYPE", "").equals("ADOU")) {
                            showGroup = technicianObjectType.isAllSelected(TechnicianObjectType.Type.OUS);
                        }

                        // A group is emitted when it has users, when empty groups are not hidden,
                        // or when showGroup is true. For example, a search that matches no member
                        // of an AD group drops that group unless all groups are selected.
                        if (!userArray.isEmpty() || !hideEmptyGroups || showGroup) {
                            groupRows.put("rows", userArray);
                            result.put(groupRows);
                        }
                    }

                    // Set Total count after setting the rows
                    if (((ClientTableDBRequestHandler) tableRequestHandler).isSearchRequest()) {
                        // On search requests, page groups that were not emitted are taken off the
                        // total. With offset 11, limit 10, 25 groups and 7 rows emitted: pageStart
                        // 10, pageEnd 20, skipped 10 - 7 = 3, total 22.
                        int pageStart = tableRequestHandler.getOffset() - 1;
                        int pageEnd = Math.min(pageStart + tableRequestHandler.getLimit(), configuredGroupRows.size());
                        int skippedOnPage = Math.max(pageEnd - pageStart, 0) - result.length();
                        responseBuilder.setTotalCount((long) (configuredGroupRows.size() - skippedOnPage));
                    }

                    // Customization runs only when at least one group row was emitted.
                    if (!result.isEmpty()) {
                        result = customizeSearchResults(requestHandler, tableRequestHandler, result);
                    }
                    responseBuilder.setResponse(result);
                }
            } else {
                // The builder is reset so that nothing set earlier is sent along with the refusal
                // status.
                responseBuilder.reset();
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        } catch (BaseStatusCode statusCode) {
            responseBuilder.setStatus(statusCode);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception in ClientTableModel.execute():: {0}", new Object[]{exp});
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
    }

    // Converting loginRow and userRow into JSON

    protected JSONObject getDefaultTechnicianDetailsRow(Row userRow, DataObject technicianDataObject, CentralisedTechnicianTableAdapter centralisedTechnicianTableInterface, ADSResourceBundle resourceBundle, String tableNamePrefix, CentralisedTechnicianInterface centralisedTechnicianInterface) throws Exception {
        // Builds the row for a member of a default group. It reads the user's AaaLogin row and
        // AaaUserStatus row from technicianDataObject, so both must exist for the user. It asks
        // the adapter for the disable, edit and tooltip decisions, then hands the partly filled
        // row to GroupTechnicianTableModel.getTechnicianViewDetails, which fills the remaining
        // columns.
        JSONObject userObject = new JSONObject(), authenticationType = new JSONObject();
        Row row = technicianDataObject.getRow("AaaLogin", userRow);
        Long userId = (Long) row.get("USER_ID");
        Long loginId = (Long) row.get("LOGIN_ID");
        String userName = (String) row.get("NAME");
        String domainName = (String) row.get("DOMAINNAME");
        boolean isEnableDisableActionAllowed, editAllowed;
        AtomicBoolean userStatus = new AtomicBoolean(), isRoleConfigured = new AtomicBoolean();
        JSONObject technicianName = new JSONObject();
        Criteria userCriteria = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, 0);
        technicianName.put("TECHNICIAN_NAME", userName);
        Row aaaUserStatusRow = technicianDataObject.getRow("AaaUserStatus", userCriteria);
        // The status check ignores case, so "active" counts as active just as "ACTIVE" does.
        userStatus.set(aaaUserStatusRow.get("STATUS").toString().equalsIgnoreCase("ACTIVE"));
        userObject.put("IS_DISABLED", !(aaaUserStatusRow.get("STATUS").toString().equalsIgnoreCase("ACTIVE")));

        isEnableDisableActionAllowed = centralisedTechnicianTableInterface.isEnableDisableActonAllowed(row);
        userObject.put("isDisabled", centralisedTechnicianTableInterface.isTechnicianRowDisabled(row));

        editAllowed = centralisedTechnicianTableInterface.isTechnicianEditActionAllowed(row);
        technicianName.put("EDIT_ALLOWED", editAllowed);
        if (!editAllowed) {
            String tooltipMessage = centralisedTechnicianTableInterface.getTooltipMessage(row, "EDIT_DISABLED_TOOLTIP", resourceBundle);
            technicianName.put("EDIT_DISABLED_TOOLTIP", tooltipMessage);
        }
        // isRoleConfigured is still unset at this point. The same object is handed to
        // getTechnicianViewDetails below.
        technicianName.put("IS_ROLE_CONFIGURED", isRoleConfigured);

        userObject.put(tableNamePrefix + "TECHNICIAN_ID", userId.toString());
        userObject.put(tableNamePrefix + "TECHNICIAN_NAME", technicianName);

        authenticationType.put("AUTH_TYPE", domainName.equals(CommonUtil.getApplicationDomainName()) ? resourceBundle.getString("ads.tech_mgmt.auth_type.product_authentication") : domainName);
        ProductDataProvider productDataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
        authenticationType.put("IS_LOCAL_AUTH", productDataProvider.isApplicationDomain(domainName));
        userObject.put(tableNamePrefix + "AUTHENTICATION_TYPE", authenticationType);

        userObject.put(tableNamePrefix + "ROLES_COMPONENT_NAME", "View Details");
        userObject.put(tableNamePrefix + "LOGIN_HISTORY", "View History");
        // The checkbox is disabled only on the logged-in user's own row.
        userObject.put("IS_CHECKBOX_DISABLED", userId.equals(UserHandler.getUserId()));

        // Both placeholder forms, the resource key and the literal "No Description", are replaced
        // by the localized text; any other description is shown as is. DESCRIPTION must not be
        // null, since toString is called on it.
        String techDescription = userRow.get("DESCRIPTION").toString();
        userObject.put(tableNamePrefix + "DESCRIPTION", (!techDescription.equals("ads.centralized_technician.user.no_description") && !techDescription.equals("No Description")) ? techDescription : resourceBundle.getString("ads.centralized_technician.user.no_description"));
        GroupTechnicianTableModel.getTechnicianViewDetails(loginId, technicianDataObject, userRow, userStatus, aaaUserStatusRow, userId, isEnableDisableActionAllowed, centralisedTechnicianTableInterface, row, resourceBundle, isRoleConfigured, centralisedTechnicianInterface, domainName, userObject, userName, tableNamePrefix);

        return userObject;
    }

    /**
     * Builds the row for a member of a custom group. It mirrors the default builder up to the
     * description, but fills the rest through getGroupTechnicianViewDetails using the view-details
     * DataObject, with no role flag and no centralised technician interface.
     */
    protected JSONObject getCustomTechnicianDetailsRow(Row userRow,  DataObject technicianDataObject,
                                                       CentralisedTechnicianTableAdapter centralisedTechnicianTableInterface,
                                                       ADSResourceBundle resourceBundle, String tableNamePrefix, DataObject viewDetailDataObject) throws Exception {
        JSONObject userObject = new JSONObject();
        Row row = technicianDataObject.getRow("AaaLogin", userRow);
        Long userId = (Long) row.get("USER_ID");
        Long loginId = (Long) row.get("LOGIN_ID");
        String userName = (String) row.get("NAME");
        String domainName = (String) row.get("DOMAINNAME");
        boolean isEnableDisableActionAllowed;
        boolean editAllowed;
        AtomicBoolean userStatus = new AtomicBoolean();
        JSONObject technicianName = new JSONObject();
        Criteria userCriteria = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, 0);
        technicianName.put("TECHNICIAN_NAME", userName);
        Row aaaUserStatusRow = technicianDataObject.getRow("AaaUserStatus", userCriteria);
        userStatus.set(aaaUserStatusRow.get("STATUS").toString().equalsIgnoreCase("ACTIVE"));
        // IS_DISABLED is derived from userStatus, which gives the same result as the repeated
        // comparison in the default builder.
        userObject.put("IS_DISABLED", !userStatus.get());
        userObject.put("IS_CHECKBOX_DISABLED", userId.equals(UserHandler.getUserId()));

        isEnableDisableActionAllowed = centralisedTechnicianTableInterface.isEnableDisableActonAllowed(row);
        userObject.put("isDisabled", centralisedTechnicianTableInterface.isTechnicianRowDisabled(row));

        editAllowed = centralisedTechnicianTableInterface.isTechnicianEditActionAllowed(row);
        technicianName.put("EDIT_ALLOWED", editAllowed);
        if (!editAllowed) {
            String tooltipMessage = centralisedTechnicianTableInterface.getTooltipMessage(row, "EDIT_DISABLED_TOOLTIP", resourceBundle);
            technicianName.put("EDIT_DISABLED_TOOLTIP", tooltipMessage);
        }

        userObject.put(tableNamePrefix + "TECHNICIAN_ID", userId.toString());
        userObject.put(tableNamePrefix + "TECHNICIAN_NAME", technicianName);

        JSONObject authenticationType = new JSONObject();
        authenticationType.put("AUTH_TYPE", domainName.equals(CommonUtil.getApplicationDomainName()) ? resourceBundle.getString("ads.tech_mgmt.auth_type.product_authentication") : domainName);
        ProductDataProvider productDataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
        authenticationType.put("IS_LOCAL_AUTH", productDataProvider.isApplicationDomain(domainName));
        userObject.put(tableNamePrefix + "AUTHENTICATION_TYPE", authenticationType);
        userObject.put(tableNamePrefix + "ROLES_COMPONENT_NAME", "View Details");
        userObject.put(tableNamePrefix + "LOGIN_HISTORY", "View History");

        String techDescription = userRow.get("DESCRIPTION").toString();
        userObject.put(tableNamePrefix + "DESCRIPTION", (!techDescription.equals("ads.centralized_technician.user.no_description") && !techDescription.equals("No Description")) ? techDescription : resourceBundle.getString("ads.centralized_technician.user.no_description"));
        GroupTechnicianTableModel.getGroupTechnicianViewDetails(viewDetailDataObject, userId, userObject, tableNamePrefix, isEnableDisableActionAllowed, centralisedTechnicianTableInterface, row, userStatus, resourceBundle, technicianDataObject, domainName);
        return userObject;
    }

    /**
     * Loads the groups for the table in three parts and returns them in one DataObject: default
     * groups, AD-group-backed groups and OU-backed groups. Each part runs on its own clone of the
     * template query, and the results of the last two are merged into the first.
     */
    private DataObject applyFilters(SelectQuery groupSelectQuery, Criteria dbCriteria, DataObject technicianDataObject, DataObject dataObject, Criteria filterDBCriteria) throws DataAccessException {
        DataObject tempDataObject;
        SelectQuery tempQuery = (SelectQuery) groupSelectQuery.clone();

        // When users are excluded, the default-group query is skipped and dataObject stays as
        // passed in. The IS_DEFAULT false condition is ANDed onto dbCriteria, so it also reaches
        // the group and OU queries below.
        if (technicianObjectType.isExcluded(TechnicianObjectType.Type.USERS)) {
            dbCriteria = DBUtil.andCriteria(dbCriteria, new Criteria(Column.getColumn("FwTechnicianGroupDetails", "IS_DEFAULT"), false, 0));
        } else {
            // Otherwise the default groups are joined to their member rows and limited to the user
            // ids in technicianDataObject, so only default groups with a fetched technician come
            // back. The result replaces dataObject.
            Criteria tempCriteria = DBUtil.andCriteria(dbCriteria, new Criteria(Column.getColumn("FwTechnicianGroupDetails", "IS_DEFAULT"), true, 0));
            if (hideProductAuth) {
                tempCriteria = DBUtil.andCriteria(tempCriteria, new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_NAME"), "PRODUCT_AUTHENTICATION", 1));
            }
            Criteria usersonlycriteria = null;
            Iterator userrows = technicianDataObject.getRows("AaaUser");
            List<Long> useriids = new ArrayList<>();
            while (userrows.hasNext()) {
                Row userr = (Row) userrows.next();
                Long userid = (Long) userr.get("USER_ID");
                useriids.add(userid);
            }
            Long[] userIds = useriids.toArray(new Long[0]);
            tempQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
            usersonlycriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "USER_ID"), userIds, 8);
            // Only tempCriteria receives the default-group conditions; dbCriteria stays unchanged
            // for the two later parts.
            tempCriteria = DBUtil.andCriteria(tempCriteria, usersonlycriteria);
            tempQuery.setCriteria(tempCriteria);
            dataObject = CommonUtil.getPersistence().get(tempQuery);
        }
        tempDataObject = new WritableDataObject();


        // The AD-group part works on a clone that already carries the AD group mapping and
        // general-details joins.
        tempQuery = getSelectQuery(groupSelectQuery, TechnicianObjectType.Type.GROUPS);
        boolean groupIsExcluded = false;
        // When groups are excluded, the member table is joined and its GROUP_ID is selected under
        // an alias. The flag records this so the join is not added twice further down.
        if (technicianObjectType.isExcluded(TechnicianObjectType.Type.GROUPS)) {
            groupIsExcluded = true;
            tempQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
            tempQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsUser", "GROUP_ID", "GROUP_ID_VS_USER"));
        }

        // Applying criteria for Groups
        // Updating Query Based on TechnicianType - Group
        if (technicianObjectType.isAllSelected(TechnicianObjectType.Type.GROUPS)) {
            // There are three cases. If all groups are selected, the query runs with no criterion
            // at all, not even dbCriteria. If groups are selected, or OUs are absent from the
            // request, dbCriteria is ANDed with the filter. Otherwise no query runs and this part
            // contributes nothing.
            tempDataObject = CommonUtil.getPersistence().get(tempQuery);
        } else if (!technicianObjectType.isSelectedInReq(TechnicianObjectType.Type.OUS) || technicianObjectType.isSelected(TechnicianObjectType.Type.GROUPS)) {
            Criteria tempCriteria = DBUtil.andCriteria(dbCriteria, filterDBCriteria);
            Criteria usersonlycriteria = null;
            // When empty groups are hidden, the query is limited to groups that have a member
            // among the fetched technicians. The member join is added only if the exclusion branch
            // has not added it already.
            if (hideEmptyGroups) {
                Iterator userrows = technicianDataObject.getRows("AaaUser");
                List<Long> useriids = new ArrayList<>();
                while (userrows.hasNext()) {
                    Row userr = (Row) userrows.next();
                    Long userid = (Long) userr.get("USER_ID");
                    useriids.add(userid);
                }
                Long[] userIds = useriids.toArray(new Long[0]);
                if (!groupIsExcluded) {
                    tempQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
                }
                usersonlycriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "USER_ID"), userIds, 8);
            }
            tempCriteria = DBUtil.andCriteria(tempCriteria, usersonlycriteria);
            tempQuery.setCriteria(tempCriteria);

            tempDataObject = CommonUtil.getPersistence().get(tempQuery);
        }
        dataObject.merge(tempDataObject);
        // A new empty object is used for the OU part, so the group results are not merged a second
        // time.
        tempDataObject = new WritableDataObject();

        // Applying criteria for OUs
        tempQuery = getSelectQuery(groupSelectQuery, TechnicianObjectType.Type.OUS);
        boolean ouIsExcluded = false;
        if (technicianObjectType.isExcluded(TechnicianObjectType.Type.OUS)) {
            ouIsExcluded = true;
            tempQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
            // Unlike the group part, the member GROUP_ID is selected here without an alias.
            tempQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsUser", "GROUP_ID"));
        }

        if (technicianObjectType.isAllSelected(TechnicianObjectType.Type.OUS)) {
            tempDataObject = CommonUtil.getPersistence().get(tempQuery);
        } else if (technicianObjectType.isSelected(TechnicianObjectType.Type.OUS) || !technicianObjectType.isSelectedInReq(TechnicianObjectType.Type.GROUPS)) {
            Criteria tempCriteria = DBUtil.andCriteria(dbCriteria, filterDBCriteria);
            Criteria usersonlycriteria = null;
            if (hideEmptyGroups) {
                Iterator userrows = technicianDataObject.getRows("AaaUser");
                List<Long> useriids = new ArrayList<>();
                while (userrows.hasNext()) {
                    Row userr = (Row) userrows.next();
                    Long userid = (Long) userr.get("USER_ID");
                    useriids.add(userid);
                }
                Long[] userIds = useriids.toArray(new Long[0]);
                if (!ouIsExcluded) {
                    tempQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
                }
                usersonlycriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "USER_ID"), userIds, 8);
            }
            tempCriteria = DBUtil.andCriteria(tempCriteria, usersonlycriteria);
            tempQuery.setCriteria(tempCriteria);

            tempDataObject = CommonUtil.getPersistence().get(tempQuery);
        }
        dataObject.merge(tempDataObject);
        return dataObject;
    }

    /**
     * Collects per-member failure entries for one group. A member's STATUS column holds JSON whose
     * COMPONENT_RESPONSE object maps product keys to objects with a MESSAGE. For example, one key
     * with MESSAGE m gives an entry {NAME: first name, DOMAIN_NAME, VIEW_DETAILS: {ROWS: [{NAME:
     * product display name, MESSAGE: m}]}}. Any exception is logged at WARNING and ends the scan
     * for that group.
     */
    @SuppressWarnings("unchecked")
    private static void getTechnicianFailureData(DataObject technicianDataObject, Long groupId, String domainName, JSONObject groupDetail) {
        try {
            Criteria groupCriteria = new Criteria(
                    Column.getColumn("FwTechnicianGroupVsUser", "GROUP_ID"), groupId, 0
            );

            Iterator<Row> groupVsUserIterator = technicianDataObject.getRows("FwTechnicianGroupVsUser", groupCriteria);
            JSONArray rows = new JSONArray();

            // An array already on groupDetail is reused, so repeated calls append to it instead of
            // replacing it.
            if(groupDetail.has("TECHNICIAN_FAILURE_DATA")) {
                rows = (JSONArray) groupDetail.get("TECHNICIAN_FAILURE_DATA");
            }
            while (groupVsUserIterator.hasNext()) {
                Row groupVsUserRow = groupVsUserIterator.next();

                Row userRow = technicianDataObject.getRow("AaaUser", groupVsUserRow);
                // Members with no AaaUser row in technicianDataObject are skipped.
                if (userRow == null) continue;

                String userName = (String) userRow.get("FIRST_NAME");
                Row failureStatusRow = null;
                try {
                    failureStatusRow = technicianDataObject.getRow("FWTechnicianFailureStatus", userRow);
                } catch (DataAccessException e) {
                    continue;
                }

                if (failureStatusRow != null) {
                    String statusString = (String) failureStatusRow.get("STATUS");
                    // A null or empty status is skipped. A status that is not valid JSON throws
                    // and ends the scan through the outer handler.
                    if (statusString != null && !statusString.isEmpty()) {
                        JSONObject failureStatusJson = new JSONObject(statusString);

                        JSONObject failureStatus = failureStatusJson.optJSONObject("COMPONENT_RESPONSE", new JSONObject());
                        // A member whose COMPONENT_RESPONSE is missing or empty adds no entry.
                        if (!failureStatus.isEmpty()) {
                            JSONObject cells = new JSONObject();
                            cells.put("NAME", userName);
                            cells.put("DOMAIN_NAME", domainName);

                            JSONArray componentRows = new JSONArray();
                            // There is one component row per product key, in the order keySet
                            // yields them.
                            for (String jsonKey : failureStatus.keySet()) {
                                JSONObject componentCells = new JSONObject();
                                componentCells.put("NAME", CommonUtil.getProductDisplayName(CommonUtil.getProductId(jsonKey)));
                                componentCells.put("MESSAGE", failureStatus.getJSONObject(jsonKey).optString("MESSAGE"));
                                componentRows.put(componentCells);
                            }
                            cells.put("VIEW_DETAILS", new JSONObject().put("ROWS", componentRows));
                            rows.put(cells);
                        }
                    }
                }
            }
            // The key is set only when at least one entry exists, so callers can test for it with
            // has.
            if (!rows.isEmpty()) {
                groupDetail.put("TECHNICIAN_FAILURE_DATA", rows);
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while fetching technician failure data for group: " + groupId, e);
        }
    }


    /**
     * Returns the names of default groups (IS_DEFAULT true) that have no member rows. The first
     * query lists all default groups; the second joins them to the member table, and every name it
     * returns is removed. For example, defaults A, B and C where only B has members give [A, C].
     */
    private static List<String> getNotIncludedGroupNames() throws DataAccessException {
        Criteria defaultTechnicianGroupCriteria = new Criteria(
                Column.getColumn("FwTechnicianGroupDetails", "IS_DEFAULT"),
                true,
                0);

        DataObject defaultGroupDO = CommonUtil.getPersistence().get("FwTechnicianGroupDetails", defaultTechnicianGroupCriteria);

        List<String> notIncludedGroupName = new ArrayList<>();
        Iterator<Row> defaultGroupRows = defaultGroupDO.getRows("FwTechnicianGroupDetails");

        while(defaultGroupRows.hasNext()){
            Row defaultGroupRow =  defaultGroupRows.next();
            notIncludedGroupName.add((String) defaultGroupRow.get("GROUP_NAME"));
        }

        // Default groups that have users are removed from the exclusion list
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        Criteria userCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_NAME"), notIncludedGroupName.toArray(), 8);
        selectQuery.setCriteria(userCriteria);

        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        // The removal scan is skipped when no default group has members.
        if (!dataObject.isEmpty()) {
            Iterator<?> iterator = dataObject.getRows("FwTechnicianGroupDetails");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // remove drops one occurrence per call, so a name the join returns several times,
                // once per member, is simply removed on the first hit.
                notIncludedGroupName.remove(row.get("GROUP_NAME"));
            }

        }
        return notIncludedGroupName;
    }

    /**
     * Serves the autocomplete box from AaaLogin rows only and runs no group queries. Each match is
     * returned as an object holding just the login name under AaaLogin_NAME.
     */
    private JSONArray getAutoCompleteDetails(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode, DataAccessException {
        JSONArray result = new JSONArray();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        String searchColumn = tableRequestHandler.getOptString("SEARCHBY", null);
        String searchTable = tableRequestHandler.getOptString("SEARCH_TABLE", null);
        String searchValue = tableRequestHandler.getOptString("SEARCH_VALUE", null);
        // The search value is trimmed when present; it may stay null.
        if (searchValue != null) {
            searchValue = searchValue.trim();
        }
        // A criterion is added only when SEARCHBY is given and SEARCH_TABLE is AaaLogin. Otherwise
        // every login row is returned.
        if (searchColumn != null && "AaaLogin".equals(searchTable)) {
            selectQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", searchColumn), searchValue, 12, false));
        }
        // Results are sorted by NAME in ascending order.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), true));
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

        JSONObject searchObject;
        Iterator iterator = dataObject.getRows("AaaLogin");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            searchObject = new JSONObject();
            searchObject.put("AaaLogin_NAME", (String) row.get("NAME"));
            result.put(searchObject);
        }

        return result;
    }

    /**
     * Returns a clone of the group template extended for one kind of group, leaving the template
     * itself unchanged. GROUPS adds the AD group mapping and general details; any other type adds
     * the OU mapping and details. Their aliases differ, so both results can be merged into the
     * same DataObject.
     */
    private SelectQuery getSelectQuery(SelectQuery groupSelectQuery, TechnicianObjectType.Type type) {
        SelectQuery tempQuery = (SelectQuery) groupSelectQuery.clone();
        if (type.equals(TechnicianObjectType.Type.GROUPS)) {
            tempQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsADGroupDetails", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
            tempQuery.addJoin(new Join("FwTechnicianGroupVsADGroupDetails", "ADSADGroupGeneralDetails", new String[]{"ADGROUP_ID"}, new String[]{"UNIQUE_ID"}, 1));
            tempQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsADGroupDetails", "GROUP_ID", "ADGROUP_GROUPID"));
            tempQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsADGroupDetails", "ADGROUP_ID", "ADGROUP_UNIQUEID"));
            tempQuery.addSelectColumn(Column.getColumn("ADSADGroupGeneralDetails", "*"));
        } else {
            tempQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsADOUDetails", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
            tempQuery.addJoin(new Join("FwTechnicianGroupVsADOUDetails", "ADSADOUGeneralDetails", new String[]{"ADOU_ID"}, new String[]{"UNIQUE_ID"}, 1));
            tempQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsADOUDetails", "GROUP_ID", "ADOU_GROUPID"));
            tempQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsADOUDetails", "ADOU_ID", "ADOU_UNIQUEID"));
            tempQuery.addSelectColumn(Column.getColumn("ADSADOUGeneralDetails", "*"));
        }
        return tempQuery;
    }

    // queryType 0 -> Login Query; queryType 1 -> Group Query
    protected Criteria setFilterCriteriaForTechnicianQuery(JSONObject criteriaJSONObject, Criteria criteria, int queryType) {
        // Turns the UI filter into a Criteria for one side, choosing for each entry the key part
        // at index queryType (0 for login, 1 for group). Some keys only set the hideEmptyGroups,
        // hideProductAuth or technicianObjectType fields and add no criterion. The kept entries
        // are wrapped in an array object and converted by DBQueryBuilder. Any exception is logged
        // and yields null, which leaves the query unfiltered.
        try {
            // Missing levels give an empty array, so an absent filter produces an empty criterion
            // list.
            JSONArray criteriaJSONArray = criteriaJSONObject.optJSONArray("crit", new JSONArray()).optJSONObject(0, new JSONObject()).optJSONArray("crit", new JSONArray());
            JSONArray criteriaArrayForQuery = new JSONArray();
            JSONObject criteriaObjectForQuery = new JSONObject();
            criteriaObjectForQuery.put("isArr", true);
            criteriaObjectForQuery.put("logic", 111);
            for (int index = 0; index < criteriaJSONArray.length(); index++) {
                JSONObject critJSON = criteriaJSONArray.getJSONObject(index);
                String columnKey = critJSON.getString("key");
                String columnValue = critJSON.optString("value");
                // The first entry takes its logic from the second entry, or 111 when it stands
                // alone.
                if (index == 0) {
                    if (criteriaJSONArray.length() > 1) {
                        critJSON.put("logic", criteriaJSONArray.getJSONObject(1).optInt("logic"));
                    } else {
                        critJSON.put("logic", 111);
                    }
                }

                // For the group query, the combined name search only raises hideEmptyGroups and
                // adds no criterion. For the login query it falls through to the last branch and
                // becomes AaaLogin:NAME.
                if (columnKey.equals("AaaLogin:NAME,FwTechnicianGroupDetails:GROUP_NAME") && queryType == 1) {
                    hideEmptyGroups = true;
                } else if (columnKey.equals("ADSTechnician:OBJECT_TYPE")) {
                    // Brackets and quotes are stripped, so ["USERS","GROUPS"] becomes two entries.
                    // With more than one type each entry gets logic 100; with one it keeps the
                    // criterion's own logic. No criterion is added.
                    String cleanedValue = columnValue.replaceAll("[\\[\\]\"]", "");
                    String[] objectTypes = cleanedValue.split(",");
                    int logic = (objectTypes.length > 1) ? 100 : critJSON.optInt("logic");
                    for (String objectTypeValue : objectTypes) {
                        TechnicianObjectType objectType = new TechnicianObjectType(objectTypeValue.trim(),
                                critJSON.optInt("condi"), logic);
                        technicianObjectType.add(objectType);
                    }
                } else if (columnKey.equals("ADSRoles:ROLE_ID,ADSRoles:ROLE_ID")) {
                    // A JSON array of role ids is joined with commas; a value that is not a JSON
                    // array is left as it is. Both key parts name the same column, so each side
                    // filters on ADSRoles:ROLE_ID.
                    try {
                        JSONArray valueJSON = new JSONArray(columnValue);
                        List<String> roleIdList = IntStream.range(0, valueJSON.length())
                                .mapToObj(valueJSON::getString)
                                .collect(Collectors.toList());
                        critJSON.put("value", String.join(",", roleIdList));
                    } catch (Exception ignored) {

                    }
                    critJSON.put("key", columnKey.split(",")[queryType]);
                    criteriaArrayForQuery.put(critJSON);
                } else if (columnKey.equals("ADSTechnician:AUTH_TYPE")) {
                    // Each value has the form key<separator>domain, and values are grouped by key
                    // into one criterion per key. For example, two values with the same key and
                    // domains 7 and 9 give value "7,9" on the group side, or the two domain names
                    // on the login side. A value without <separator> makes get(1) throw, so the
                    // method returns null.
                    List<String> authTypeList;
                    try {
                        JSONArray valueJSON = new JSONArray(columnValue);
                        authTypeList = IntStream.range(0, valueJSON.length())
                                .mapToObj(valueJSON::getString)
                                .collect(Collectors.toList());
                    } catch (Exception e) {
                        authTypeList = new ArrayList<>(Collections.singletonList(columnValue));
                    }
                    HashMap<String, List<String>> criteriaMap = new HashMap<>();

                    for (String authType : authTypeList) {
                        List<String> authTypeArr = new ArrayList<>(Arrays.asList(authType.split("<separator>")));
                        criteriaMap.computeIfAbsent(authTypeArr.get(0), k -> new ArrayList<>()).add(authTypeArr.get(1));
                    }

                    for (Map.Entry<String, List<String>> entry : criteriaMap.entrySet()) {
                        JSONObject critJSONCopy = new JSONObject(critJSON.toString());
                        String key = entry.getKey();
                        List<String> domainIdList = entry.getValue();
                        List<String> domainNameList = new ArrayList<>();
                        ProductDataProvider productDataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
                        for (String value : domainIdList) {
                            // Application-domain values are kept as they are. Others are parsed as
                            // numeric domain ids and resolved to names.
                            domainNameList.add(productDataProvider.isApplicationDomain(value) ? value : ADSDomainHandler.getDomainName(Long.valueOf(value)));
                        }
                        // On the group side, a list that contains the application domain is
                        // replaced by GROUP_NAME equal to PRODUCT_AUTHENTICATION. With condi 1 and
                        // logic 111 this raises hideEmptyGroups; with another condi and logic 111
                        // it raises hideProductAuth.
                        if (queryType == 1 && domainIdList.contains(CommonUtil.getApplicationDomainName())) {
                            critJSONCopy.put("key", "FwTechnicianGroupDetails:GROUP_NAME");
                            critJSONCopy.put("value", "PRODUCT_AUTHENTICATION");
                            if (critJSON.optInt("condi") == 1 && critJSON.optInt("logic") == 111) {
                                hideEmptyGroups = true;
                            } else if (critJSON.optInt("logic") == 111) {
                                hideProductAuth = true;
                            }
                        } else {
                            // On the group side, lists without the application domain raise
                            // hideProductAuth when condi is 1 and logic is 111.
                            if (queryType == 1 && critJSON.optInt("condi") == 1 && critJSON.optInt("logic") == 111) {
                                hideProductAuth = true;
                            }
                            critJSONCopy.put("key", key.split("<col_separator>")[queryType]);
                            critJSONCopy.put("value", String.join(",", (queryType == 0) ? domainNameList : domainIdList));
                        }

                        criteriaArrayForQuery.put(critJSONCopy);
                    }
                } else {
                    // The status filter raises hideEmptyGroups in both passes. The group side
                    // drops it entirely; the login side keeps the part of the value before the
                    // colon, so "X:Y" becomes "X".
                    if (columnKey.equals("AaaUserStatus:STATUS,FwTechnicianGroupDetails:GROUP_STATUS")) {
                        hideEmptyGroups = true;
                        if (queryType == 1) {
                            continue;
                        }
                        critJSON.put("value", columnValue.split(":")[queryType]);
                    }
                    // Any other key uses its part at index queryType. A key without a comma throws
                    // on the group side, and the method then returns null.
                    critJSON.put("key", columnKey.split(",")[queryType]);
                    criteriaArrayForQuery.put(critJSON);
                }
            }
            criteriaObjectForQuery.put("crit", criteriaArrayForQuery);
            // The collected entries are converted against the criteria argument, which is null in
            // both calls from execute.
            return DBQueryBuilder.convertJSONToDBQuery(criteriaObjectForQuery, criteria);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception in setFilterCriteriaForTechnicianQuery():: {0}", new Object[]{exception});
            return null;
        }
    }
}
