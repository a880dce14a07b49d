/*
 * Supplies the data for a popup in which a user picks organizational units and containers of one
 * directory domain, either as a paged table or as an expandable tree. Each fill method first calls
 * init to bind the request, its popup data model and the workflow flags. It then resolves the
 * domain's name and DN and narrows the OUs the login may see: a workflow requester's or
 * self-requester's OU list, OU-based delegation for a role action, or the help-desk OU list. The
 * table path counts and pages rows of ADSMOUDetails using one shared filter. The tree path builds
 * a DirectoryObject rooted at the domain and marks open, unauthorized and preselected nodes.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.model.DirectoryObject;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTreeDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Implements the popup fill contract for OUs; fillAddRemoveDataModel and fillSearchDataModel have
 * empty bodies, so only the table and tree fills produce data. The instance fields are per-request
 * state that init and the fill methods overwrite, so one instance serves one request at a time.
 */
public class OUDataSource implements FillDataModel {

    /**
     * Starts at 1 and is replaced in init by the request's popup data model id, which then selects
     * pdmObject.
     */
    private Long pdmId = 1L;
    /**
     * Gives the module name for the column view, the menu items that enable search, and the
     * single/multiple selection mode.
     */
    private PopupDataModel pdmObject = null;
    private PopupReqParams popupReqParams = null;
    /**
     * Chooses, for each listed OU in getOUList and getOUCount, between a comparison on the raw DN
     * and a comparison on the escaped DN. Because it is a field and not a local, a value set by
     * the workflow branch, or by the previous OU of the loop, carries over to the next use.
     */
    private Boolean isExcludeChildOu = false;
    private boolean isWorkflow = false;
    private boolean isSelfRequest = false;
    /**
     * Once more than 500 OU comparisons have been OR-ed into one chain, that chain is set aside
     * and a new one is started. For example, 1203 OUs give two chains of 501 and a remainder of
     * 201, which are then joined.
     */
    private static final int NESTED_QUERY_OPTIMISE_RANGE = 500;

    public OUDataSource() {
    }

    /**
     * Must run before any other step, because getCriteria and both fill methods read pdmObject and
     * popupReqParams. optBoolean yields false for a missing key, so both flags default to false,
     * and either spelling of the workflow key turns workflow mode on.
     */
    public void init(PopupReqParams popupReqParams) {
        this.popupReqParams = popupReqParams;
        this.pdmId = popupReqParams.getPDMId();
        this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
        JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
        isWorkflow = inputParamsMap.optBoolean("isWorkflow") || inputParamsMap.optBoolean("isWorkFlow");
        isSelfRequest = inputParamsMap.optBoolean("isSelfRequest");
    }

    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
        // The caller must pass a table model here, or the cast throws before init runs.
        PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
        init(popupReqParams);
        try {
            JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
            // When the key is present and false, the table is emptied, the count is set to 0, and
            // the access-denied text becomes the popup message. A present but non-boolean value
            // makes getBoolean throw, which the catch below only prints.
            if (inputParamsMap.has("ouAllowed")) {
                Boolean isAllowed = inputParamsMap.getBoolean("ouAllowed");
                if (!isAllowed) {
                    popupTableModel.setTableData(new ArrayList());
                    popupTableModel.setTotalResultCount(0);
                    popupReqParams.setCustomMessage(popupReqParams.getRb().getString("client.reports.ReportMgmtHandler.access_denied"));
                    return;
                }
            }
            Criteria filterClassesCrit = null;
            if (inputParamsMap.has("filterClasses")) {
                // The classes come as one semicolon-separated string, so
                // "organizationalUnit;container" gives a two-element array that becomes a single
                // criterion on OBJECT_CLASS.
                String filterClassesArr[] = inputParamsMap.getString("filterClasses").split(";");
                filterClassesCrit = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_CLASS"), filterClassesArr, 8);
            }
            // The view id is looked up with the admin login id, so the columns shown do not depend
            // on the requesting login.
            Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
            popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId.longValue()));
            ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId.longValue());
            popupTableModel.setTotalColumns(totalColumn);
            // Both flags are unboxed, so every column map must carry IS_UNIQUE_VALUE_COLUMN and
            // IS_UNIQUE_DISPLAY_COLUMN.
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

            ArrayList column = popupTableModel.getColumnList();
            // The request may carry either the domain's DN or its plain name. When getDomainName
            // finds no name for the value, the value is treated as the name and the DN is derived
            // from it, so both variables hold consistent values afterwards.
            String domainDN = popupReqParams.getDomainName();
            String domainName = DomainUtil.getDomainName(domainDN);
            if (domainName == null) {
                domainName = domainDN;
                domainDN = DomainUtil.getDefaultNamingContext(domainName);
            }
            // Is null when search is off or the search text is empty; the queries then skip it.
            Criteria criteria = this.getCriteria(column);
            Long loginId = popupReqParams.getLoginId();
            ArrayList ouList = new ArrayList();
            HashMap ouAndExcludeMap = new HashMap();
            // The exclusion setting comes from the self-request configuration or from the
            // requester's own settings. It becomes the default for every OU unless a delegation
            // map supplies per-OU values.
            if (isWorkflow) {
                if (isSelfRequest) {
                    isExcludeChildOu = SelfRequesterUtil.isExcludeChildOu(domainName);
                } else {
                    isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
                }
            }
            // The sources are tried in priority order: a workflow requester or self-requester
            // first, then OU-based delegation for a non-zero role action, and otherwise the
            // help-desk OU list for this login.
            if (isWorkflow && (WorkFlowUserHandler.isRequester(loginId) || SelfRequesterUtil.isSelfRequester(loginId))) {
                if(isSelfRequest){
                    ouList = SelfRequesterUtil.getOuDnList(domainName);
                } else {
                    ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
                }
            } else if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && popupReqParams.getRoleActionId() != 0) {
                ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
                if (ouAndExcludeMap != null) {
                    ouList = new ArrayList(ouAndExcludeMap.keySet());
                }
                if (ouList.size() > 1 && ouList.contains(domainDN)) {
                    ouList.remove(domainDN);
                }
            } else {
                ouList = HelpdeskUtil.getOUList(domainName, loginId);
            }
            // The count runs before the page query. With the refresh flag "true", getOUCount first
            // reloads the domain's OU data, so the page that follows reads the refreshed rows.
            int count = this.getOUCount(domainDN, criteria, filterClassesCrit, loginId, ouList, popupReqParams.getRefreshFlag(), ouAndExcludeMap);
            // The same search, class and OU filters feed both queries, so the total count and the
            // page rows agree.
            DataObject dataObj = this.getOUList(domainDN, this.popupReqParams.getStartingIndex(), this.popupReqParams.getRange(), criteria, filterClassesCrit, loginId, ouList, ouAndExcludeMap, this.popupReqParams.getisAscDesc());
            popupTableModel.setTableDataWithDO(dataObj, "ADSMOUDetails");
            popupTableModel.setTotalResultCount(count);
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    @Override
    public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel idataModel) {
        // Unlike the table fill, this method does not cast the model until after the OU list is
        // resolved.
        this.init(popupReqParams);
        try {
            JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
            Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            HashMap ouAndExcludeMap = null;
            // When access is denied, only the message is set and the tree model is left without
            // data.
            if (inputParamsMap.has("ouAllowed")) {
                Boolean isAllowed = inputParamsMap.getBoolean("ouAllowed");
                if (!isAllowed) {
                    popupReqParams.setCustomMessage(popupReqParams.getRb().getString("client.reports.ReportMgmtHandler.access_denied"));
                    return;
                }
            }
            ArrayList filterClasses = null;
            if (inputParamsMap.has("filterClasses")) {
                String filterClassesArr[] = inputParamsMap.getString("filterClasses").split(";");
                // Here the classes are kept as a list, because the directory lookups take a class
                // filter list rather than a criterion.
                filterClasses = new ArrayList(Arrays.asList(filterClassesArr));
            }
            boolean showOUTreeStructure = CommonUtil.showOUTreeStructure();
            String domainDN = popupReqParams.getDomainName();
            String domainName = DomainUtil.getDomainName(domainDN);
            if (domainName == null) {
                domainName = domainDN;
                domainDN = DomainUtil.getDefaultNamingContext(domainName);
            }
            Long loginId = popupReqParams.getLoginId();
            // Holds the delegated OU to exclude-child flag map, which the requester branches below
            // may replace with their own maps.
            if (isOUDelegation && popupReqParams.getRoleActionId() != 0) {
                ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
            }
            boolean requesterPrivileges = false;
            if (isWorkflow) {
                if (isSelfRequest) {
                    isExcludeChildOu = SelfRequesterUtil.isExcludeChildOu(domainName);
                } else {
                    isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
                }
                // Outside workflow mode this stays false, so both requester branches are skipped.
                // Inside it, a missing requesterPrivilege key counts as true.
                requesterPrivileges = !inputParamsMap.has("requesterPrivilege") || inputParamsMap.getBoolean("requesterPrivilege");
            }
            ArrayList ouList;
            // Requester branches use OU lists without the domain root, together with their own
            // exclude maps, so a later node expansion can check each OU's exclude flag.
            if (requesterPrivileges && isSelfRequest && SelfRequesterUtil.isSelfRequester(loginId)) {
                ouList = SelfRequesterUtil.getOuDnListWithoutRoot(domainName);
                ouAndExcludeMap = SelfRequesterUtil.getOuDnVsExcludeChildOu(domainName);
            } else if (requesterPrivileges && WorkFlowUserHandler.isRequester(loginId)) {
                ouList = WFRequesterUtil.getOUListDNWithNoRoot(domainName, loginId);
                ouAndExcludeMap = WFRequesterUtil.getDelegatedOUAndExcludeMapForAction(domainName, loginId);
            } else if (isOUDelegation && popupReqParams.getRoleActionId() != 0) {
                ouList = HelpdeskUtil.getDelegatedOUListForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
                // The root DN is removed whenever it appears, even as the only entry, unlike the
                // table path, which keeps a lone root.
                if (ouList != null && ouList.size() >= 1 && ouList.contains(domainDN)) {
                    ouList.remove(domainDN);
                }
            } else {
                ouList = HelpdeskUtil.getOUList(domainName, loginId);
            }
            Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
            String nodeClicked = popupReqParams.getNodeClicked();
            PopupTreeDataModel treeModel = (PopupTreeDataModel) idataModel;
            String uniqueColumn = null;

            // The unique column's name is kept because, when it is OBJECT_GUID, the client sends
            // GUIDs and every such key must be turned into a DN before DN-based lookups.
            ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId.longValue());
            for (int k = 0; k < totalColumn.size(); k++) {
                HashMap map = (HashMap) totalColumn.get(k);
                Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
                if (isUniqueColumn) {
                    treeModel.setUniqueColumnMap(map);
                    uniqueColumn = (String) map.get("COLUMN_NAME");
                }
                Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if (isUniqueDisplayColumn) {
                    treeModel.setUniqueDisplayColumnMap(map);
                }
            }

            // A click on the domain node may arrive as the plain domain name, which is turned into
            // the root DN so that the root branch below handles it.
            if (domainName.equalsIgnoreCase(nodeClicked)) {
                nodeClicked = domainDN;
            }
            DirectoryObject directoryObject = null;
            ArrayList<String> originalOUList = null;
            if (ouList != null) {
                // A copy is taken before ouList is trimmed and extended, so the later check on
                // whether the login was restricted at all sees the untouched list.
                originalOUList = (ArrayList) ouList.clone();
            }
            if (showOUTreeStructure) {
                ArrayList<String> containerDNList = new ArrayList<String>();
                ArrayList<String> toBeRemovedList = new ArrayList<String>();
                if (ouList != null) {
                    // Drop OUs that are nested under another OU of the list
                    for (int i = 0; i < originalOUList.size(); i++) {
                        String ou1 = originalOUList.get(i);
                        for (int j = 0; j < originalOUList.size(); j++) {
                            if (i != j) {
                                String ou2 = originalOUList.get(j);
                                // This is a raw, case-sensitive suffix test. "OU=b,OU=a,DC=x" ends
                                // with "OU=a,DC=x" and is dropped. Two equal entries each match
                                // the other, so both are dropped, and removeAll removes every
                                // copy.
                                if (ou1.endsWith(ou2)) {
                                    toBeRemovedList.add(ou1);
                                    break;
                                }
                            }
                        }
                    }
                    ouList.removeAll(toBeRemovedList);
                    // Collect the top-level containers directly below the domain root
                    for (int i = 0; i < ouList.size(); i++) {
                        String dn = (String) ouList.get(i);
                        // Each remaining DN is walked upward with StrUtil.getContainerDNFromDN
                        // until it reaches domainDN or "-". The DN whose parent is the root is
                        // recorded once as a top-level container, so the tree can show the path
                        // down to deeper delegated OUs.
                        while (!dn.equalsIgnoreCase(domainDN) && !"-".equals(dn)) {
                            String temp = dn;
                            dn = StrUtil.getContainerDNFromDN(dn);
                            if (!containerDNList.contains(temp) && dn.equalsIgnoreCase(domainDN)) {
                                containerDNList.add(temp);
                                break;
                            }
                        }
                    }
                }
                // The containers are appended to the already trimmed ouList, which is non-null
                // here because containers are gathered only when it exists.
                if (!containerDNList.isEmpty()) {
                    ouList.addAll(containerDNList);
                }
            }
            // This branch expands a non-root node. An empty or null nodeClicked, or the root DN
            // itself, falls through to building the root.
            if (nodeClicked != null && nodeClicked.length() != 0 && !nodeClicked.equalsIgnoreCase(domainDN)) {
                String ouGuid = null;
                // With GUID keys, the GUID is kept so that a failed lookup can be retried after a
                // refresh.
                if (uniqueColumn != null && uniqueColumn.equals("OBJECT_GUID")) {
                    ouGuid = nodeClicked;
                    nodeClicked = OUUtil.getOUDNFromGUID(nodeClicked);
                }
                // Clearing the list makes the child lookup unrestricted unless the exclude-child
                // branch below rebuilds it.
                ouList = null;
                if (ouAndExcludeMap != null) {
                    ArrayList delegatedOUList = new ArrayList(ouAndExcludeMap.keySet());
                    if (delegatedOUList.size() > 1 && delegatedOUList.contains(domainDN)) {
                        delegatedOUList.remove(domainDN);
                    }
                    // When the clicked OU is delegated with children excluded, only OUs that meet
                    // both comparisons on its DN and are also delegated are kept. If none remain,
                    // an empty DirectoryObject is returned, which skips the lookup and shows no
                    // children.
                    if (ouAndExcludeMap.get(nodeClicked) != null && (Boolean) ouAndExcludeMap.get(nodeClicked) == true) {
                        Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), nodeClicked, 11);
                        criteria = criteria.and(new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), nodeClicked, 1));
                        ouList = OUUtil.getOUList(domainName, criteria);
                        ouList.retainAll(delegatedOUList);
                        if (ouList.isEmpty()) {
                            directoryObject = new DirectoryObject();
                        }
                    }
                }
                // When the GUID had no DN, the domain's OU data is reloaded with the admin login
                // and the lookup is retried once. If it is still null, no directory object is
                // built for the node.
                if (nodeClicked == null && ouGuid != null) {
                    DomainHandler.updateDomainDatas(domainName, CommonUtil.ADMIN_LOGIN_ID, new String[]{"OU"});
                    nodeClicked = OUUtil.getOUDNFromGUID(ouGuid);
                }
                // The default class filter is organizationalUnit and container, and it is replaced
                // wholesale when filterClasses was given.
                if (nodeClicked != null && directoryObject == null) {
                    ArrayList<String> filter = new ArrayList<String>();
                    filter.add("organizationalUnit");
                    filter.add("container");
                    if (filterClasses != null) {
                        filter = filterClasses;
                    }
                    directoryObject = DirectoryObjectUtil.getDirectoryObject(domainName, loginId, nodeClicked, ouList, filter, true);
                }
            } else {
                // Root request: the domain object is loaded, restricted by ouList when present.
                // Workflow mode also passes the exclude-child flag.
                if (isWorkflow) {
                    directoryObject = DirectoryObjectUtil.getDirectoryObject(domainName, loginId, domainDN, ouList, filterClasses, false, isExcludeChildOu.booleanValue());
                } else {
                    directoryObject = DirectoryObjectUtil.getDirectoryObject(domainName, loginId, domainDN, ouList, filterClasses, false);
                }
                directoryObject.setObjectClass("domainDNS");
                treeModel.setShowRootNode();
                // A restricted login cannot select the root. An unrestricted one can, unless
                // removeSelectOptionForRootNode is "true".
                if (ouList != null && !ouList.isEmpty()) {
                    treeModel.setIsRootNodeAuthorized(false);
                } else {
                    // When asked, the domain GUIDs are refreshed first, and then this domain's
                    // GUID is read from ADSMDomainConfiguration and set on the root, so that
                    // GUID-keyed clients can select the domain itself.
                    if (inputParamsMap.has("domainGuidNeeded") && inputParamsMap.get("domainGuidNeeded").toString().equals("true")) {
                        DomainUtil.updateDomainGuids();
                        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMDomainConfiguration"));
                        sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
                        sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_GUID"));
                        sq.setCriteria(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, 0));
                        DataObject domDataObj = CommonUtil.getPersistence().get(sq);
                        String domGuid = (String) domDataObj.getRow("ADSMDomainConfiguration").get("DOMAIN_GUID");
                        directoryObject.setGuid(domGuid);
                    }
                    if (inputParamsMap.has("removeSelectOptionForRootNode") && inputParamsMap.get("removeSelectOptionForRootNode").toString().equals("true")) {
                        treeModel.setIsRootNodeAuthorized(false);
                    }
                }
                if (showOUTreeStructure) {
                    JSONObject ouGUIDs = popupReqParams.getPrevSelItems();
                    // When ouList is non-null, selOUs is the same list object, so the keys added
                    // below also grow ouList.
                    ArrayList selOUs = ouList != null ? ouList : new ArrayList();
                    ArrayList selectedOUs = new ArrayList();
                    // The unauthorized nodes are taken from the permitted OUs before the previous
                    // selections are added to selOUs, so the client sees them as path nodes it may
                    // open but not pick.
                    ArrayList unAuthorizedOUs = DirectoryObjectUtil.getOpenNodes(selOUs);
                    if (uniqueColumn != null && uniqueColumn.equals("OBJECT_GUID")) {
                        ArrayList ouGUIDList = new ArrayList();
                        if(!unAuthorizedOUs.isEmpty()){
                            ouGUIDList = OUUtil.getOUGUIDListFromDN(unAuthorizedOUs, domainName);
                        }
                        treeModel.setUnauthorizedOUs(ouGUIDList);
                    } else {
                        treeModel.setUnauthorizedOUs(unAuthorizedOUs);
                    }
                    // Previously selected and unselected keys both decide which nodes open, but
                    // only selected keys go into selectedOUs, which later loads their ancestor
                    // nodes.
                    ArrayList prevOUs = new ArrayList();
                    Iterator itr = ouGUIDs.keys();
                    while (itr.hasNext()) {
                        String key = (String) itr.next();
                        prevOUs.add(key);
                        selectedOUs.add(key);
                    }
                    ouGUIDs = popupReqParams.getPrevUnSelItems();
                    itr = ouGUIDs.keys();
                    while (itr.hasNext()) {
                        String key = (String) itr.next();
                        prevOUs.add(key);
                    }
                    if (uniqueColumn != null && uniqueColumn.equals("OBJECT_GUID") && !prevOUs.isEmpty()) {
                        prevOUs = OUUtil.getOUDNListFromGUID(prevOUs, domainName);
                    }
                    selOUs.addAll(prevOUs);
                    ArrayList openNodeGUIDs = new ArrayList();
                    Hashtable guidVsDNHash = new Hashtable();
                    ArrayList excludedOUsList = new ArrayList();
                    // Entries of selOUs that are not among the open nodes are passed to
                    // setChildNodes as excluded.
                    if (!selOUs.isEmpty()) {
                        ArrayList openNode = DirectoryObjectUtil.getOpenNodes(selOUs);
                        for (int i = 0; i < selOUs.size(); i++) {
                            String node = (String) selOUs.get(i);
                            if (!openNode.contains(node)) {
                                excludedOUsList.add(node);
                            }
                        }
                        // Each open node's GUID is looked up by DN in one fetched DataObject.
                        // Nodes without a row or a GUID are skipped, so openNodeGUIDs can be
                        // shorter than openNode.
                        DataObject dataObject = OUUtil.getOUProp(domainName, loginId, openNode);
                        if (dataObject != null && !dataObject.isEmpty()) {
                            for (int i = 0; i < openNode.size(); i++) {
                                Criteria c = new Criteria(new Column("ADSMOUDetails", "DISTINGUISHED_NAME"), (String) openNode.get(i), 0);
                                Row guidRow = dataObject.getRow("ADSMOUDetails", c);
                                String objectGuid = null;
                                if (guidRow != null) {
                                    objectGuid = (String) guidRow.get("OBJECT_GUID");
                                }
                                if (objectGuid != null) {
                                    openNodeGUIDs.add(objectGuid);
                                    guidVsDNHash.put(objectGuid, (String) openNode.get(i));
                                }
                            }
                        }
                        // When the login was unrestricted and GUIDs were found, the tree is filled
                        // from the database in one pass. Otherwise, children are set under the
                        // root, and each ancestor of a selected OU, minus the unauthorized ones,
                        // is loaded separately by GUID.
                        if (!openNodeGUIDs.isEmpty() && (originalOUList == null || originalOUList.isEmpty())) {
                            DirectoryObjectUtil.getDirectoryObjectFromDB(directoryObject, openNodeGUIDs, openNode, guidVsDNHash);
                        } else {
                            if (uniqueColumn != null && uniqueColumn.equals("OBJECT_GUID") && !selectedOUs.isEmpty()) {
                                selectedOUs = OUUtil.getOUDNListFromGUID(selectedOUs, domainName);
                            }
                            ArrayList openNodesForSelectedOUs = DirectoryObjectUtil.getOpenNodes(selectedOUs);
                            openNodesForSelectedOUs.removeAll(unAuthorizedOUs);
                            DirectoryObjectUtil.setChildNodes(domainName, loginId, domainDN, openNode, excludedOUsList, directoryObject, false, filterClasses);
                            DataObject dObj = null;
                            if (!openNodesForSelectedOUs.isEmpty()) {
                                dObj = OUUtil.getOUProp(domainName, loginId, openNodesForSelectedOUs);
                            }
                            if (dObj != null && !dObj.isEmpty()) {
                                for (int i = 0; i < openNodesForSelectedOUs.size(); i++) {
                                    Criteria c = new Criteria(new Column("ADSMOUDetails", "DISTINGUISHED_NAME"), (String) openNodesForSelectedOUs.get(i), 0);
                                    Row guidRow = dObj.getRow("ADSMOUDetails", c);
                                    String objectGuid = null;
                                    if (guidRow != null) {
                                        objectGuid = (String) guidRow.get("OBJECT_GUID");
                                    }
                                    if (objectGuid != null) {
                                        DirectoryObjectUtil.getDirectoryObject(directoryObject, objectGuid, (String) openNodesForSelectedOUs.get(i), domainName, loginId, true, true);
                                    }
                                }
                            }
                        }
                    }
                    // The client expands nodes by these GUIDs, and the root is labelled with the
                    // domain name rather than its DN.
                    treeModel.setOpenNodes(openNodeGUIDs);
                    directoryObject.setName(domainName);
                } else {
                    // Without tree structure, only previously selected items open nodes, and the
                    // exclude map is passed so that delegated OUs with children excluded are
                    // filled accordingly.
                    JSONObject ouGUIDs = popupReqParams.getPrevSelItems();
                    ArrayList selOUs = new ArrayList();
                    Iterator itr = ouGUIDs.keys();
                    while (itr.hasNext()) {
                        String key = (String) itr.next();
                        selOUs.add(key);
                    }
                    ArrayList openNodeGUIDs = new ArrayList();
                    Hashtable guidVsDNHash = new Hashtable();
                    if (!selOUs.isEmpty()) {
                        if (uniqueColumn != null && uniqueColumn.equals("OBJECT_GUID")) {
                            selOUs = OUUtil.getOUDNListFromGUID(selOUs, domainName);
                        }
                        ArrayList openNode = DirectoryObjectUtil.getOpenNodes(selOUs);
                        DataObject dataObject = OUUtil.getOUProp(domainName, loginId, openNode);
                        if (dataObject != null && !dataObject.isEmpty()) {
                            for (int i = 0; i < openNode.size(); i++) {
                                Criteria c = new Criteria(new Column("ADSMOUDetails", "DISTINGUISHED_NAME"), (String) openNode.get(i), 0);
                                Row guidRow = dataObject.getRow("ADSMOUDetails", c);
                                String objectGuid = null;
                                if (guidRow != null) {
                                    objectGuid = (String) guidRow.get("OBJECT_GUID");
                                }
                                if (objectGuid != null) {
                                    openNodeGUIDs.add(objectGuid);
                                    guidVsDNHash.put(objectGuid, (String) openNode.get(i));
                                }
                            }
                        }
                        if (!openNodeGUIDs.isEmpty()) {
                            DirectoryObjectUtil.getDirectoryObjectFromDB(directoryObject, openNodeGUIDs, openNode, guidVsDNHash, ouAndExcludeMap);
                        }
                    }
                    treeModel.setOpenNodes(openNodeGUIDs);
                    directoryObject.setName(domainName);
                }
            }
            // On every path that reaches here without an exception, directoryObject is non-null,
            // since each branch that skips the lookup has already created an empty object.
            treeModel.setData(directoryObject);
            treeModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel idataModel) {
    }

    /**
     * Returns null unless the popup offers SEARCH and the search text is non-empty. Backslashes
     * are doubled and the text is wrapped in asterisks, so Sales\East becomes *Sales\\East*. The
     * result is then OR-ed across every table and column of the view, so a row matches when any
     * shown column matches.
     */
    protected Criteria getCriteria(ArrayList column) {
        Criteria columnSearchCriteria = null;
        if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
            String searchText = popupReqParams.getSearchTxt();
            if (searchText != null && !searchText.equals("")) {
                searchText = searchText.replace("\\", "\\\\");
                searchText = new StringBuilder("*").append(searchText).append("*").toString();
                for (int index = 0; index < column.size(); index++) {
                    HashMap mapDetails = (HashMap) column.get(index);
                    if (columnSearchCriteria == null) {
                        columnSearchCriteria = new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2);
                    } else {
                        columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2));
                    }
                }
            }
        }
        return columnSearchCriteria;
    }

    /**
     * Returns one page of OU rows for the domain. startIndex -1 returns all rows, and an exception
     * is printed and yields null.
     */
    private DataObject getOUList(String defaultNamingContext, int startIndex, int numOfObjects, Criteria c, Criteria filterClassesCrit, Long loginId, ArrayList ouList, HashMap ouAndExcludeMap, boolean isAscDesc) {
        DataObject dataObj = null;
        try {
            String tableName = "ADSMOUDetails";

            // The domain name is derived again from the DN, because the rows are keyed by
            // DOMAIN_NAME.
            String domainName = DomainUtil.getDomainName(defaultNamingContext);
            Column column = Column.getColumn(tableName, "NAME");
            Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), Integer.valueOf(1), 0));
            if (c != null) {
                criteria = criteria.and(c);
            }
            if (filterClassesCrit != null) {
                criteria = criteria.and(filterClassesCrit);
            }
            Criteria ouCrit = null;
            if (ouList != null && !ouList.isEmpty()) {
                // OR-criteria are grouped in batches to keep the nesting depth bounded
                ArrayList<Criteria> nestedCriteriaList = new ArrayList<>();
                int nestedCriteriaCount = 0;
                for (int i = 0; i < ouList.size(); i++) {
                    nestedCriteriaCount++;
                    String ouDN = (String) ouList.get(i);
                    Criteria crite = null;
                    // When the map has entries, each OU's own flag replaces the field's value
                    // before the comparison is chosen. An empty map leaves the workflow or
                    // previous value in place for every OU.
                    if (!ouAndExcludeMap.isEmpty()) {
                        isExcludeChildOu = (Boolean) ouAndExcludeMap.get(ouDN);
                    }
                    if (isExcludeChildOu) {
                        crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 0);
                    } else {
                        crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), EscapeUtil.getEscapedOuDNStr(ouDN), 11);
                    }
                    if (ouCrit == null) {
                        ouCrit = crite;
                    } else {
                        ouCrit = ouCrit.or(crite);
                    }
                    // Caps each OR chain at 501 terms. Parked chains are OR-ed onto the remainder
                    // below, so the final filter still admits any listed OU, just with shallower
                    // nesting.
                    if (nestedCriteriaCount > NESTED_QUERY_OPTIMISE_RANGE) {
                        nestedCriteriaList.add(ouCrit);
                        ouCrit = null;
                        nestedCriteriaCount = 0;
                    }
                }
                for (Criteria nestedCriteria : nestedCriteriaList) {
                    if (ouCrit == null) {
                        ouCrit = nestedCriteria;
                    } else {
                        ouCrit = ouCrit.or(nestedCriteria);
                    }
                }
                // The OU filter is AND-ed with the domain, deletion, search and class conditions,
                // so all of them must hold.
                criteria = criteria.and(ouCrit);
            }

            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            if (criteria != null) {
                sq.setCriteria(criteria);
            }
            // Rows are ordered by object class first and then by name, with only the name
            // direction taken from the request.
            sq.addSortColumn(new SortColumn(tableName, "OBJECT_CLASS", false));
            sq.addSortColumn(new SortColumn(tableName, "NAME", isAscDesc));
            // The range takes the starting index and the number of rows for the page.
            if (startIndex != -1) {
                sq.setRange(new Range(startIndex, numOfObjects));
            }
            // Only DN, GUID, NAME and UNIQUE_ID are fetched, so any view column outside these four
            // has no value in the returned rows.
            sq.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
            sq.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            sq.addSelectColumn(column);
            sq.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            dataObj = CommonUtil.getPersistence().get(sq);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dataObj;
    }

    /**
     * Counts the same rows that getOUList filters, and its filter-building must stay identical to
     * keep the total in step with the pages. The refresh runs with the requesting login before
     * counting.
     */
    private int getOUCount(String defaultNamingContext, Criteria c, Criteria filterClassesCrit, Long loginId, ArrayList ouList, String updateList, HashMap ouAndExcludeMap) {
        Connection connection = null;
        Integer ret = null;
        DataSet dataSet = null;
        try {
            String tableName = "ADSMOUDetails";
            String domainName = DomainUtil.getDomainName(defaultNamingContext);
            // Only the exact string "true", in any case, triggers the reload; null or any other
            // value skips it.
            if (updateList != null && updateList.equalsIgnoreCase("true")) {
                DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"OU"});
            }
            Column.getColumn(tableName, "NAME");
            Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), Integer.valueOf(1), 0));
            if (c != null) {
                criteria = criteria.and(c);
            }
            if (filterClassesCrit != null) {
                criteria = criteria.and(filterClassesCrit);
            }
            Criteria ouCrit = null;
            if (ouList != null && !ouList.isEmpty()) {
                ArrayList<Criteria> nestedCriteriaList = new ArrayList<>();
                int nestedCriteriaCount = 0;
                for (int i = 0; i < ouList.size(); i++) {
                    nestedCriteriaCount++;
                    String ouDN = (String) ouList.get(i);
                    Criteria crite = null;
                    if (!ouAndExcludeMap.isEmpty()) {
                        isExcludeChildOu = (Boolean) ouAndExcludeMap.get(ouDN);
                    }
                    if (isExcludeChildOu) {
                        crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 0);
                    } else {
                        crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), EscapeUtil.getEscapedOuDNStr(ouDN), 11);
                    }
                    if (ouCrit == null) {
                        ouCrit = crite;
                    } else {
                        ouCrit = ouCrit.or(crite);
                    }
                    if (nestedCriteriaCount > NESTED_QUERY_OPTIMISE_RANGE) {
                        nestedCriteriaList.add(ouCrit);
                        ouCrit = null;
                        nestedCriteriaCount = 0;
                    }
                }
                for (Criteria nestedCriteria : nestedCriteriaList) {
                    if (ouCrit == null) {
                        ouCrit = nestedCriteria;
                    } else {
                        ouCrit = ouCrit.or(nestedCriteria);
                    }
                }
                criteria = criteria.and(ouCrit);
            }

            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            if (criteria != null) {
                sq.setCriteria(criteria);
            }
            // Selects COUNT(*) through a raw connection. The loop keeps the last value read, and
            // the finally block closes the data set and the connection even when the query fails.
            Column countColumn = Column.getColumn(null, "*");
            sq.addSelectColumn(countColumn.count());
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                ret = (Integer) dataSet.getValue(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        // The Integer is unboxed to the int return type, and it stays null when the query fails or
        // returns no row.
        return ret;
    }

    @Override
    public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }
}
