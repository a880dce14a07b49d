/*
 * Lists the organizational units a requester may pick in a popup, as a paged table or as a tree,
 * read from the ADSMOUDetails table. Each fill method calls init first, which stores the request,
 * looks up the popup's data model definition and reads the isWorkflow and isSelfRequest flags. It
 * then resolves the domain, gets the authorized OU list from the helpdesk, self-request or
 * workflow-requester settings, and narrows it with the OU delegation map when OU-based delegation
 * applies outside workflows. The isExcludeChildOu field is shared state: the workflow settings set
 * it, and getOUList and getOUCount overwrite it per OU when a delegation map is present. The
 * search and add-remove fills do nothing.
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
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Instance fields hold the state of the current request, so each fill call must run init before
 * the helpers that read them.
 */
public class OUDataSourceForRequester implements FillDataModel{

    /**
     * Starts at 1 and is replaced by the request's id in init.
     */
    private Long pdmId;
    /**
     * Set by init and read for the module name, the menu items and the single or multiple setting;
     * getCriteria fails with a null pdmObject if init has not run.
     */
    private PopupDataModel pdmObject;
    private PopupReqParams popupReqParams;
    /**
     * Chooses per OU filter whether only the listed DN matches or the comparator 11 filter is
     * used. init does not reset it, so a non-workflow call on the same instance keeps whatever
     * value an earlier call or a delegation map left.
     */
    protected Boolean isExcludeChildOu = Boolean.FALSE;
    /**
     * Both flags come from optBoolean in init, so a missing key gives false.
     */
    private boolean isWorkflow = false;
    private boolean isSelfRequest = false;

    public OUDataSourceForRequester() {
        pdmId = Long.valueOf(1);
        pdmObject = null;
        popupReqParams = null;
    }

    /**
     * Must run before getCriteria or getAuthorizedOUList, since both read the fields it sets.
     */
    public void init(PopupReqParams inParams) {
        popupReqParams = inParams;
        pdmId  = popupReqParams.getPDMId();
        // Takes the popup selection for this popup id and login, then the data model definition
        // with the request's pdmId.
        pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
        isWorkflow = popupReqParams.getInputParamsMap().optBoolean("isWorkflow");
        isSelfRequest = popupReqParams.getInputParamsMap().optBoolean("isSelfRequest");
    }

    /**
     * Picks the source of the authorized OU DNs. The policy popup and every non-workflow request
     * use the helpdesk list for domain and login; a workflow self-request uses the self-requester
     * list for the domain only; other workflow requests use the requester list for domain and
     * login. It relies on init having set isWorkflow and isSelfRequest.
     */
    private ArrayList getAuthorizedOUList(PopupReqParams inParams) {
        Long loginId = inParams.getLoginId();
        String domainName = inParams.getDomainName();
        ArrayList ouList = null;
        // compareTo returning 0 means the popup id equals the policy popup id, and that case wins
        // even when isWorkflow is true.
        if(inParams.getPopupId().compareTo(PopupSelectionConstants.OUSELECT_POLICY_POPUP_ID) == 0){
            ouList = HelpdeskUtil.getOUList(domainName, loginId);
        }else if(!isWorkflow){
            ouList = HelpdeskUtil.getOUList(domainName, loginId);
        }else{
            if(isSelfRequest){
            	ouList =  SelfRequesterUtil.getOuDnList(domainName);                    
            }else{
            	ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
            }
        }
        return ouList;
    }

    /**
     * Fills the table model. It loads the column layout, builds the search criteria, resolves the
     * domain, computes the authorized and delegated OU list, then queries the count and one page
     * of OU rows with the same filters so the total matches the pages.
     */
    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel inDataModel) {
        Connection connection = null;
        DataSet dataSet = null;
        PopupTableDataModel popupTableModel = (PopupTableDataModel)inDataModel;
        this.init(popupReqParams);
        try {
            // The custom view id is looked up under the admin login id, so every login gets the
            // same column layout for the module.
            Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);
            popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId.longValue()));
            ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId.longValue());
            // Each column map must carry both Boolean flags, or unboxing fails. If several columns
            // carry a flag, the last one scanned is the one kept.
            for(int k=0; k<totalColumn.size(); k++) {
                HashMap map =(HashMap) totalColumn.get(k);
                Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
                if(isUniqueColumn.booleanValue()) {
                    popupTableModel.setUniqueColumnMap(map);
                }
                Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if(isUniqueDisplayColumn.booleanValue()) {
                    popupTableModel.setUniqueDisplayColumnMap(map);
                }
            }
            ArrayList column  = popupTableModel.getColumnList();
            // Built from the view columns just set on the model, so it searches only the visible
            // columns.
            Criteria criteria = this.getCriteria(column);
            Long loginId = popupReqParams.getLoginId();
            // A workflow self-request swaps in the technician's domain for this login before the
            // naming context is resolved.
            if(isWorkflow && isSelfRequest) {
                popupReqParams.setDomainName(CommonUtil.getTechnicianDomainName(popupReqParams.getLoginId()));
            }
            String domainName = popupReqParams.getDomainName();
            String defaultNamingContext = "";
            // If no naming context is found for the value, it is taken to be a naming context
            // already. The domain name is then derived from it and written back to the request, so
            // getAuthorizedOUList and later calls see a domain name.
            if(domainName!=null){
                defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
                if(defaultNamingContext==null){
                    defaultNamingContext = domainName;
                    domainName = DomainUtil.getDomainName(defaultNamingContext);
                    popupReqParams.setDomainName(domainName);
                }
            }
            HashMap ouAndExcludeMap = null;
            // Called after domain normalization, so the OU lookup uses the resolved domain name.
            ArrayList ouList = getAuthorizedOUList(popupReqParams);
            if(!isWorkflow){
                // Boolean.parseBoolean yields true only for "true" in any case; any other value,
                // null included, turns delegation off.
                Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
                if(isOUDelegation){
                    // A delegation map is fetched only when the request carries a non-zero role
                    // action id.
                    if(popupReqParams.getRoleActionId()!=0){
                        ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
                        // The map's keys replace the authorized list; a null or empty map keeps
                        // the list from getAuthorizedOUList.
                        if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()){
                            ouList = new ArrayList(ouAndExcludeMap.keySet());
                        }
                        // When more than one OU is listed and the domain root DN is one of them,
                        // the root is dropped. For example, [root, OU=A,root] becomes [OU=A,root].
                        // A list holding only the root keeps it.
                        if(ouList.size() > 1 && ouList.contains(defaultNamingContext)){
                            ouList.remove(defaultNamingContext);
                        }
                    }
                }
            }
            // Workflow requests take the exclude-child setting from the self-requester or
            // requester settings of the domain.
            if(isWorkflow){
                if(isSelfRequest){
                    this.isExcludeChildOu = SelfRequesterUtil.isExcludeChildOu(domainName);
                }
                else{
                    this.isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
                }
            }

            // getOUCount runs first because it may refresh the domain's OU data when the refresh
            // flag is "true", so the page query that follows sees the refreshed rows.
            int count = this.getOUCount(defaultNamingContext, criteria, loginId, ouList,popupReqParams.getRefreshFlag(),ouAndExcludeMap);
            DataObject dataObj = this.getOUList(defaultNamingContext, this.popupReqParams.getStartingIndex(), this.popupReqParams.getRange(), criteria, loginId, ouList,ouAndExcludeMap);
            // Rows are read into the model under the ADSMOUDetails table name that getOUList
            // queried.
            popupTableModel.setTableDataWithDO(dataObj, "ADSMOUDetails");
            popupTableModel.setTotalResultCount(count);
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return;
    }

    /**
     * Fills the tree model. It resolves the domain and the authorized OU DNs, then either expands
     * a clicked node or builds the root node with the nodes opened for items already selected or
     * unselected.
     */
    @Override
    public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel inDataModel) {
        this.init(popupReqParams);
        try {
            // Same domain handling as the table fill: the technician's domain for a workflow
            // self-request, then naming-context resolution written back to the request.
            if(isWorkflow && isSelfRequest) {
                popupReqParams.setDomainName(CommonUtil.getTechnicianDomainName(popupReqParams.getLoginId()));
            }
            String domainName = popupReqParams.getDomainName();
            String domainDN = "";
            if(domainName != null ){
                domainDN = DomainUtil.getDefaultNamingContext(domainName);
                if(domainDN == null){
                    domainDN = domainName;
                    domainName = DomainUtil.getDomainName(domainDN);
                    popupReqParams.setDomainName(domainName);
                }
            }
            Long loginId = popupReqParams.getLoginId();
            if(isWorkflow){
                if(isSelfRequest){
                    this.isExcludeChildOu = SelfRequesterUtil.isExcludeChildOu(domainName);
                }
                else{
                    this.isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
                }
            }
            PopupTreeDataModel treeModel = (PopupTreeDataModel)inDataModel;
            // This setting chooses between the two tree-building branches further down.
            boolean showOUTreeStructure = CommonUtil.showOUTreeStructure();
            Criteria c = null;
            ArrayList ouList = getAuthorizedOUList(popupReqParams);
            // The criteria helper is chosen by isExcludeChildOu, and the authorized list is then
            // replaced by the DNs that OUUtil.getOUList returns for that criteria in the domain.
            if(isExcludeChildOu){
                c =OUUtil.getOUCriteriaWithEquals("ADSMOUDetails",ouList,false);
            }
            else{
                c =OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails",ouList,true);
            }
            ouList=OUUtil.getOUList(domainName,c);
            HashMap ouAndExcludeMap = null;
            // Read here in every case, but it is used only outside workflows.
            Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            if(!isWorkflow){
                if(isOUDelegation){
                    if(popupReqParams.getRoleActionId()!=0){
                        ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
                        if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()){
                            ouList = new ArrayList(ouAndExcludeMap.keySet());
                        }
                        // The delegated OUs are reduced by getParentOUs before the tree is built.
                        // Here an empty delegation map keeps the subtree list from above, as
                        // fillTableDataModel does too.
                        ouList=DirectoryObjectUtil.getParentOUs(ouList);
                    }
                }
            }
            String nodeClicked = popupReqParams.getNodeClicked();
            DirectoryObject directoryObject = null;

            // Same column scan as the table fill. It also keeps the unique column's name, which
            // later decides whether OU lists are converted between DNs and GUIDs.
            Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);
            String uniqueColumn = null;
            ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId.longValue());
            for(int k=0; k<totalColumn.size(); k++) {
                HashMap map =(HashMap) totalColumn.get(k);
                Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
                if(isUniqueColumn.booleanValue()) {
                    treeModel.setUniqueColumnMap(map);
                    uniqueColumn = (String)map.get("COLUMN_NAME");
                }
                Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if(isUniqueDisplayColumn.booleanValue()) {
                    treeModel.setUniqueDisplayColumnMap(map);
                }
            }

            // The clone is taken unguarded, so ouList must be non-null here. It keeps the list as
            // it was before the tree additions below; its emptiness later decides how the open
            // nodes are built.
            ArrayList<String> originalOUList = (ArrayList<String>)ouList.clone();
            if(showOUTreeStructure){
                ArrayList<String> containerDNList= new ArrayList<>();
                ArrayList<String> toBeRemovedList = new ArrayList<>();
                if(ouList!=null){
                    // Marks any OU whose DN ends with another listed DN, so only the outermost OUs
                    // remain. For example, [OU=B,OU=A,DC=x, OU=A,DC=x] keeps only OU=A,DC=x. Two
                    // identical entries end with each other, so both are marked.
                    for (int i=0 ; i<originalOUList.size();i++)
                    {
                        String ou1 = originalOUList.get(i);
                        for(int j=0;j<originalOUList.size();j++)
                        {
                            if(i!=j){
                                String ou2 = originalOUList.get(j);
                                if(ou1.endsWith(ou2)){
                                    toBeRemovedList.add(ou1);
                                    break;
                                }
                            }
                        }
                    }
                    ouList.removeAll(toBeRemovedList);
                    // Walks each remaining DN upward with getContainerDNFromDN until it reaches
                    // domainDN, and records the DN just below the root once. For example,
                    // OU=B,OU=A,DC=x under DC=x records OU=A,DC=x. A DN equal to domainDN is
                    // skipped.
                    for(int i=0;i<ouList.size();i++){
                        String dn = (String) ouList.get(i);
                        while(!dn.equalsIgnoreCase(domainDN)){
                            String temp = dn;
                            dn = StrUtil.getContainerDNFromDN(dn);
                            if(!containerDNList.contains(temp) && dn.equalsIgnoreCase(domainDN)){
                                containerDNList.add(temp);
                                break;
                            }
                        }
                    }
                }
                // The top-level ancestors are appended, so a top-level OU that was already listed
                // appears twice.
                if(!containerDNList.isEmpty()){
                    ouList.addAll(containerDNList);
                }
            }

            // A clicked node other than the domain itself means one node is being expanded;
            // otherwise the root node is built.
            if ((nodeClicked != null) && (nodeClicked.length() != 0) && (!nodeClicked.equalsIgnoreCase(domainName))) {
                // The clicked node arrives as a GUID and is turned into a DN for the lookups
                // below.
                nodeClicked = OUUtil.getOUDNFromGUID(nodeClicked);
                // Clearing the list leaves the child lookup unrestricted unless the delegation
                // block below sets a list.
                ouList=null;
                // As in the table fill, the domain root is dropped from the delegated OUs when
                // others exist. If the clicked node maps to true, its DN is matched with
                // comparators 11 and 1, and the result is intersected with the delegated OUs.
                if(ouAndExcludeMap!=null){
                    ArrayList delegatedOUList = new ArrayList(ouAndExcludeMap.keySet());
                    if(delegatedOUList.size() > 1 && delegatedOUList.contains(domainDN)){
                        delegatedOUList.remove(domainDN);
                    }
                    if(ouAndExcludeMap.get(nodeClicked)!=null&& (boolean)ouAndExcludeMap.get(nodeClicked)){
                        Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails","DISTINGUISHED_NAME"),nodeClicked,11);
                        criteria=criteria.and(new Criteria(Column.getColumn("ADSMOUDetails","DISTINGUISHED_NAME"),nodeClicked, 1));
                        ouList=OUUtil.getOUList(domainName,criteria);
                        ouList.retainAll(delegatedOUList);
                        // An empty intersection leaves an empty DirectoryObject, which also makes
                        // the lookup below skip.
                        if(ouList.isEmpty()){
                            directoryObject=new DirectoryObject();
                        }
                    }

                }
                // Loads the clicked node's children, limited to organizationalUnit and container
                // classes and to ouList when it is set.
                if(nodeClicked!=null&&directoryObject==null){
                    ArrayList<String> filter = new ArrayList<>();
                    filter.add("organizationalUnit");
                    filter.add("container");
                    directoryObject = DirectoryObjectUtil.getDirectoryObject(domainName, loginId, nodeClicked, ouList, filter, true);
                }
            }
            else {
                // Builds the domain root restricted to the OU list and the exclude-child flag. The
                // root is marked unauthorized whenever the list is non-empty.
                directoryObject = DirectoryObjectUtil.getDirectoryObject(domainName, loginId, domainDN, ouList, null, false, isExcludeChildOu.booleanValue());
                treeModel.setShowRootNode();
                if(ouList!=null && !ouList.isEmpty()){
                    treeModel.setIsRootNodeAuthorized(false);
                }

                // selOUs is the same list object as ouList, so the values added below grow ouList
                // too. unAuthorizedOUs is taken before those additions.
                if(showOUTreeStructure){
                    JSONObject ouGUIDs = popupReqParams.getPrevSelItems();
                    ArrayList selOUs = ouList;
                    ArrayList selectedOUs = new ArrayList();
                    ArrayList unAuthorizedOUs = DirectoryObjectUtil.getOpenNodes(selOUs);
                    // Unauthorized OUs are sent as GUIDs when the unique column is OBJECT_GUID,
                    // and as DNs otherwise. An empty list skips the conversion.
                    if(uniqueColumn != null && uniqueColumn.equals("OBJECT_GUID")){
                        ArrayList ouGUIDList = new ArrayList();
                        if(!unAuthorizedOUs.isEmpty()){
                            ouGUIDList = OUUtil.getOUGUIDListFromDN(unAuthorizedOUs, domainName);
                        }
                        treeModel.setUnauthorizedOUs(ouGUIDList);
                    }
                    else{
                        treeModel.setUnauthorizedOUs(unAuthorizedOUs);
                    }
                    // Values of the previous selection and unselection maps go into selOUs, and
                    // their keys into selectedOUs.
                    Iterator itr = ouGUIDs.keys();
                    while(itr.hasNext()){
                        String key = (String) itr.next();
                        selOUs.add(ouGUIDs.getString(key));
                        selectedOUs.add(key);
                    }
                    ouGUIDs = popupReqParams.getPrevUnSelItems();
                    itr = ouGUIDs.keys();
                    while(itr.hasNext()){
                        String key = (String) itr.next();
                        selOUs.add(ouGUIDs.getString(key));
                        selectedOUs.add(key);
                    }

                    ArrayList openNodeGUIDs = new ArrayList();
                    Hashtable guidVsDNHash = new Hashtable();
                    ArrayList excludedOUsList = new ArrayList();
                    // Entries of selOUs that getOpenNodes does not return are collected as
                    // excluded OUs for setChildNodes.
                    if(!selOUs.isEmpty()){
                        ArrayList openNode = DirectoryObjectUtil.getOpenNodes(selOUs);
                        for(int i=0; i<selOUs.size(); i++){
                            String node = (String)selOUs.get(i);
                            if(!openNode.contains(node)){
                                excludedOUsList.add(node);
                            }
                        }

                        // Open nodes are matched to rows by DN. Nodes without a row or without a
                        // GUID are skipped, so openNodeGUIDs can be shorter than openNode.
                        DataObject dataObject = OUUtil.getOUProp(domainName, loginId, openNode);
                        if(dataObject != null && !dataObject.isEmpty()){
                            for(int i=0; i<openNode.size(); i++){
                                Criteria cri = new Criteria(new   Column("ADSMOUDetails","DISTINGUISHED_NAME"),(String)openNode.get(i),0);
                                Row guidRow = dataObject.getRow("ADSMOUDetails", cri);
                                String objectGuid = null;
                                if(guidRow != null){
                                    objectGuid = (String)guidRow.get("OBJECT_GUID");
                                }
                                if(objectGuid != null){
                                    openNodeGUIDs.add(objectGuid);
                                    guidVsDNHash.put(objectGuid,(String)openNode.get(i));
                                }
                            }
                        }

                        // With no authorized OU list at the start and at least one GUID found, the
                        // tree is built from the database. Otherwise child nodes are set and the
                        // ancestors of the selected OUs are expanded.
                        if(!openNodeGUIDs.isEmpty() && originalOUList.isEmpty()){
                            DirectoryObjectUtil.getDirectoryObjectFromDB(directoryObject, openNodeGUIDs, openNode, guidVsDNHash);
                        }else
                        {
                            // Selected keys are GUIDs when the unique column is OBJECT_GUID, so
                            // they are turned into DNs before getOpenNodes.
                            if(uniqueColumn != null && uniqueColumn.equals("OBJECT_GUID")){
                                if(!selectedOUs.isEmpty()){
                                    selectedOUs = OUUtil.getOUDNListFromGUID(selectedOUs, domainName);
                                }
                            }
                            // Ancestors of the selected OUs that are unauthorized are removed
                            // before they are expanded.
                            ArrayList openNodesForSelectedOUs = DirectoryObjectUtil.getOpenNodes(selectedOUs);
                            openNodesForSelectedOUs.removeAll(unAuthorizedOUs);
                            DirectoryObjectUtil.setChildNodes(domainName, loginId, domainDN, openNode, excludedOUsList, directoryObject, isExcludeChildOu.booleanValue());
                            DataObject dObj = null;
                            if(!openNodesForSelectedOUs.isEmpty()){

                                dObj = OUUtil.getOUProp(domainName, loginId, openNodesForSelectedOUs);
                            }
                            // Each remaining ancestor that has a GUID row is loaded into
                            // directoryObject.
                            if(dObj != null && !dObj.isEmpty()){
                                for(int i=0; i<openNodesForSelectedOUs.size(); i++){
                                    Criteria c2 = new Criteria(new   Column("ADSMOUDetails","DISTINGUISHED_NAME"),(String)openNodesForSelectedOUs.get(i),0);
                                    Row guidRow = dObj.getRow("ADSMOUDetails", c2);
                                    String objectGuid = null;
                                    if(guidRow != null){
                                        objectGuid = (String)guidRow.get("OBJECT_GUID");
                                    }
                                    if(objectGuid != null){
                                        DirectoryObjectUtil.getDirectoryObject(directoryObject, objectGuid, (String)openNodesForSelectedOUs.get(i), domainName, loginId, true,true);
                                    }
                                }
                            }
                        }
                    }

                    // The GUIDs gathered above are sent whichever branch ran, and the root takes
                    // the domain name as its label.
                    treeModel.setOpenNodes(openNodeGUIDs);
                    directoryObject.setName(domainName);
                }else{
                    // Without the tree structure, only the values of the previous selection and
                    // unselection maps are used to find the nodes to open.
                    JSONObject ouGUIDs = popupReqParams.getPrevSelItems();
                    ArrayList selOUs = new ArrayList();
                    Iterator itr = ouGUIDs.keys();
                    while(itr.hasNext()){
                        String key = (String) itr.next();
                        selOUs.add(ouGUIDs.getString(key));
                    }
                    ouGUIDs = popupReqParams.getPrevUnSelItems();
                    itr = ouGUIDs.keys();
                    while(itr.hasNext()){
                        String key = (String) itr.next();
                        selOUs.add(ouGUIDs.getString(key));
                    }

                    ArrayList openNodeGUIDs = new ArrayList();
                    Hashtable guidVsDNHash = new Hashtable();
                    if(!selOUs.isEmpty()){
                        ArrayList openNode = DirectoryObjectUtil.getOpenNodes(selOUs);
                        DataObject dataObject = OUUtil.getOUProp(domainName, loginId, openNode);
                        if(dataObject != null && !dataObject.isEmpty()){
                            for(int i=0; i<openNode.size(); i++){
                                Criteria cri = new Criteria(new   Column("ADSMOUDetails","DISTINGUISHED_NAME"),(String)openNode.get(i),0);
                                Row guidRow = dataObject.getRow("ADSMOUDetails", cri);
                                String objectGuid = null;
                                if(guidRow != null){
                                    objectGuid = (String)guidRow.get("OBJECT_GUID");
                                }
                                if(objectGuid != null){
                                    openNodeGUIDs.add(objectGuid);
                                    guidVsDNHash.put(objectGuid,(String)openNode.get(i));
                                }
                            }
                        }

                        // The tree is built from the database only when some GUID was found, and
                        // the delegation map, possibly null, is passed along.
                        if(!openNodeGUIDs.isEmpty()){
                            DirectoryObjectUtil.getDirectoryObjectFromDB(directoryObject, openNodeGUIDs, openNode, guidVsDNHash, ouAndExcludeMap);
                        }
                    }
                    treeModel.setOpenNodes(openNodeGUIDs);
                    directoryObject.setName(domainName);
                }

            }
            // directoryObject can be null here only if the clicked-node branch left it unset.
            treeModel.setData(directoryObject);
            treeModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
        } catch(Exception e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Search fills leave the model untouched.
     */
    @Override
    public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel inDataModel){
    	
    }

    /**
     * Add-remove fills leave the model untouched.
     */
    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel inDataModel)
    {
    }

    /**
     * Builds an OR of comparator 2 criteria over the given columns with the search text. It
     * returns null when SEARCH is not among the menu items, when the text is null or empty, or
     * when the column list is empty.
     */
    protected Criteria getCriteria(ArrayList column) {
        Criteria columnSearchCriteria = null;
        if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
            String searchText = popupReqParams.getSearchTxt();
            if(searchText!=null && !searchText.equals("")) {
                // Backslashes are doubled and the text is wrapped in asterisks. For example, a\b
                // becomes *a\\b*.
                searchText = searchText.replace("\\", "\\\\");
                searchText = "*"+searchText+"*";
                // The first column starts the criteria, and each later column is ORed onto it.
                for(int j=0;j<column.size();j++) {
                    HashMap mapDetails = (HashMap)column.get(j);
                    if(columnSearchCriteria==null)
                        columnSearchCriteria = new Criteria(Column.getColumn((String)(mapDetails.get("TABLE_NAME")),(String)(mapDetails.get("COLUMN_NAME"))), searchText,2);

                    else
                        columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String)(mapDetails.get("TABLE_NAME")),(String)(mapDetails.get("COLUMN_NAME"))), searchText, 2));
                }
            }
        }
        return columnSearchCriteria;
    }

    /**
     * Fetches a page of OU rows of the domain, limited to the given OUs.
     */
    private DataObject getOUList(String defaultNamingContext, int startIndex, int numOfObjects,Criteria c ,Long loginId,ArrayList ouList,HashMap ouAndExcludeMap) {
        DataObject dataObj = null;
        try {
            String tableName = "ADSMOUDetails";
            // The domain name is derived from the naming context passed in, so an empty context
            // gives whatever DomainUtil returns for it.
            String domainName = DomainUtil.getDomainName(defaultNamingContext);
            Column column = Column.getColumn(tableName, "NAME");
            // The base filter matches the domain name and compares IS_DELETED with 1, then adds
            // the search criteria when present.
            Criteria criteria =new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"),domainName,0);
            criteria =criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"),Integer.valueOf(1),0));
            if(c != null){
                criteria=criteria.and(c);
            }
            Criteria ouCrit = null;
            // Builds an OR over the OUs, using comparator 0 on the DN when children are excluded
            // and comparator 11 otherwise. With a delegation map, each DN takes its own flag and
            // the field keeps the last one. For example, {A:true, B:false} gives A with 0 and B
            // with 11.
            if(ouList != null && !ouList.isEmpty()){
                for(int i=0; i<ouList.size(); i++){
                    String ouDN = (String)ouList.get(i);
                    Criteria crite = null;
                    if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()){
                        this.isExcludeChildOu = (Boolean)ouAndExcludeMap.get(ouDN);
                    }
                    if(this.isExcludeChildOu.booleanValue()){
                        crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 0);
                    }
                    else{
                        crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 11);
                    }
                    if(ouCrit == null){
                        ouCrit = crite;
                    }else{
                        ouCrit = ouCrit.or(crite);
                    }

                }
                // criteria was built above and is never null here, so the OU filter is always
                // ANDed.
                if(criteria == null){
                    criteria = ouCrit;
                }else{
                    criteria=criteria.and(ouCrit);
                }
            }
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            if(criteria != null)
            {
            	sq.setCriteria(criteria);
            }
            // Sorted by OBJECT_CLASS descending, then by NAME ascending.
            sq.addSortColumn(new SortColumn(tableName,"OBJECT_CLASS",false));
            sq.addSortColumn(new SortColumn(tableName,"NAME",true));
            // A start index of -1 turns off paging and returns every matching row.
            if(startIndex != -1) {
                sq.setRange(new Range(startIndex,numOfObjects));
            }
            sq.addSelectColumn(Column.getColumn(tableName,"DISTINGUISHED_NAME"));
            sq.addSelectColumn(Column.getColumn(tableName,"OBJECT_GUID"));
            sq.addSelectColumn(Column.getColumn(tableName,"UNIQUE_ID"));
            sq.addSelectColumn(column);
            dataObj = CommonUtil.getPersistence().get(sq);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return dataObj;
    }

    /**
     * Counts the rows that getOUList pages through, with the same domain, deletion, search and OU
     * filters. A refresh flag equal to "true", in any case, first updates the domain's OU data.
     */
    private int getOUCount(String defaultNamingContext, Criteria c,Long loginId ,ArrayList ouList,String updateList,HashMap ouAndExcludeMap) {
        Connection connection = null;
        Integer ret = null;
        DataSet dataSet = null;
        try {
            String tableName = "ADSMOUDetails";
            String domainName = DomainUtil.getDomainName(defaultNamingContext);
            if(updateList != null && updateList.equalsIgnoreCase("true")){
                DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"OU"});
            }

            Criteria criteria =new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"),domainName,0);
            criteria =criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"),Integer.valueOf(1),0));
            if(c != null){
                criteria=criteria.and(c);
            }
            Criteria ouCrit = null;
            if(ouList != null && !ouList.isEmpty()){
                for(int i=0; i<ouList.size(); i++){
                    String ouDN = (String)ouList.get(i);
                    Criteria crite = null;
                    if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()){
                        this.isExcludeChildOu = (Boolean)ouAndExcludeMap.get(ouDN);
                    }
                    if(this.isExcludeChildOu.booleanValue()){
                        crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 0);
                    }
                    else{
                        // For comparator 11 the DN is escaped with EscapeUtil.getEscapedOuDN
                        // before use.
                        crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), EscapeUtil.getEscapedOuDN(ouDN), 11);
                    }
                    if(ouCrit == null){
                        ouCrit = crite;
                    }else{
                        ouCrit = ouCrit.or(crite);
                    }
                }
                criteria=criteria.and(ouCrit);
            }

            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            if(criteria != null)
            {
            	sq.setCriteria(criteria);
            }
            // A single count(*) column is selected; the loop keeps the value of the last row read.
            Column countColumn = Column.getColumn(null, "*");
            sq.addSelectColumn(countColumn.count());
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq,connection);
            while(dataSet.next()) {
                ret =(Integer) dataSet.getValue(1);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return ret;
    }

}
