/*
 * Builds the organizational-unit tree shown in a directory popup. fillTreeDataModel resolves the
 * requested domain and gathers the OUs the login may see, narrowed to a role action's delegated
 * OUs when asked. It then either loads the single node the user expanded, or builds the domain
 * root with its delegated OUs and any previously selected or unselected OUs opened. init runs
 * first: it loads the popup data model, whose module name picks the column view and whose
 * selection mode is copied to the tree. The table, search and add-remove fills leave their models
 * untouched.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.model.DirectoryObject;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTreeDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class ObjectFromADDataSource implements FillDataModel 
{
	private Long pdmId = 1L;
	/**
	 * Set by init from the popup selection held for this popup id and login; it stays null until
	 * init runs.
	 */
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams=null;
	
	/**
	 * Caches the request and resolves the data model by the request's PDM id. The lookup goes
	 * through getPopupSelection, so a selection for this popup and login must already exist.
	 */
	public void init(PopupReqParams popupReqParams){
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
	}
	
	public void fillTreeDataModel(PopupReqParams popupReqParams,DataModel idataModel) 
	{
		Long loginId = popupReqParams.getLoginId();
		init(popupReqParams);
		try 
		{
			Properties selectedDomain = null;
			String domainDN =  popupReqParams.getDomainName();
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			String domainName = "";
			// The request may carry a domain DN or a plain domain name. When getDomainName cannot
			// map the value, it is taken as the name and its default naming context becomes the
			// DN. That DN is written back into the request so later calls see the DN form. With no
			// value at all, domainName stays empty.
			if(domainDN != null){
				domainName = DomainUtil.getDomainName(domainDN);
				if(domainName == null){
					domainName = domainDN;
					domainDN = DomainUtil.getDefaultNamingContext(domainName);
					popupReqParams.setDomainName(domainDN);
				}
			}
			selectedDomain = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			ArrayList ouList = null;
			// With OU-based delegation on and a role action given, only OUs delegated for that
			// action are used; in every other case the login's OU list is used.
			if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
				if(popupReqParams.getRoleActionId()!=0){
					ouList = HelpdeskUtil.getDelegatedOUListForAction(domainName,popupReqParams.getRoleActionId(),popupReqParams.getAuthObject());
				}else{
					ouList = HelpdeskUtil.getOUList(domainName, loginId);
				}
			}else {
				ouList = HelpdeskUtil.getOUList(domainName, loginId);
			}
			boolean showOUTreeStructure = CommonUtil.showOUTreeStructure();
			PopupTreeDataModel treeModel = (PopupTreeDataModel) idataModel;
			
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			String nodeClicked = popupReqParams.getNodeClicked();
			
			// A click on the domain name itself is treated as a click on the domain root.
			if(domainName.equalsIgnoreCase(nodeClicked)){
				nodeClicked = domainDN;
			}
			String uniqueColumn = null;
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			String rootPath = null;
			Boolean skipLeafCheck = false;
			if(nodeClicked == null || nodeClicked.length() == 0 || nodeClicked.equalsIgnoreCase(domainDN)){  
				rootPath = selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");
			}else{
				if(domainName.equalsIgnoreCase(nodeClicked)){
					rootPath = domainDN;
				}else{
					rootPath = nodeClicked;
				}
			}
			treeModel.setIsAllObjects(true);
			// The unpruned copy is kept because ouList is changed below. The root branch later
			// tests the copy to tell whether any OUs were delegated at all. A null ouList
			// leaves the copy null.
			ArrayList originalOUList = ouList == null ? null : (ArrayList) ouList.clone();
			DirectoryObject directoryObject = null;
			if(showOUTreeStructure){
				ArrayList containerDNList = new ArrayList();
				ArrayList toBeRemovedList = new ArrayList();
				if(ouList != null){
					// Drops each OU whose DN ends with another listed DN, so only the topmost
					// delegated OUs remain. Given OU=A,OU=B,DC=x,DC=com and OU=B,DC=x,DC=com, only
					// the second is kept.
					for(int i=0;i<originalOUList.size();i++){
						String ou1 = (String) originalOUList.get(i);
						for(int j=0;j<originalOUList.size();j++){
							if(i==j){
								continue;
							}
							String ou2 = (String) originalOUList.get(j);
							if(ou1.endsWith(ou2)){
								toBeRemovedList.add(ou1);
								break;
							}
						}
					}
					
					ouList.removeAll(toBeRemovedList);
					// Climbs each remaining OU toward the domain and records the ancestor directly
					// below domainDN. For OU=A,OU=B,DC=x,DC=com under DC=x,DC=com, the first step
					// reaches OU=B,DC=x,DC=com and the second reaches the domain, so
					// OU=B,DC=x,DC=com is recorded. An OU that is already a direct child records
					// itself.
					for(int i=0;i<ouList.size();i++){
						
						String dn = (String) ouList.get(i);
						while(!dn.equalsIgnoreCase(domainDN)){
							String temp = dn;
							dn = StrUtil.getContainerDNFromDN(dn);
							if(!containerDNList.contains(temp)){
								if(dn.equalsIgnoreCase(domainDN)){
									containerDNList.add(temp);
									break;
								}
							} 
						}
					}
				}
				// The top-level containers are appended so the tree can show a path from the root
				// down to each delegated OU.
				if(!containerDNList.isEmpty()){
					ouList.addAll(containerDNList);
				}
			}
			
			// Picks the column marked unique value, whose name decides whether clicked nodes are
			// GUIDs, and the one marked unique display; a later match overrides an earlier one.
			for(int k=0;k<totalColumn.size();k++){
				HashMap map = (HashMap) totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn){
					treeModel.setUniqueColumnMap(map);
					uniqueColumn = (String) map.get("COLUMN_NAME");
				}
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn){
					treeModel.setUniqueDisplayColumnMap(map);
				}
			}
			// A click on any node other than the root loads only that node.
			if(nodeClicked !=null && nodeClicked.length()!=0 && !nodeClicked.equalsIgnoreCase(domainDN)){
				String ouGuid = null;
				// With GUID keys the click carries an OU GUID. If no DN is known for it, the
				// domain's OU data is refreshed and the lookup is retried once. If that also
				// fails, directoryObject stays null.
				if(uniqueColumn !=null && uniqueColumn.equals("OBJECT_GUID")){
					ouGuid = nodeClicked;
					nodeClicked = OUUtil.getOUDNFromGUID(nodeClicked);
				}
				if(nodeClicked == null && ouGuid != null){
					DomainHandler.updateDomainDatas(domainName, CommonUtil.ADMIN_LOGIN_ID, new String[]{"OU"});
					nodeClicked = OUUtil.getOUDNFromGUID(ouGuid);
				}
				if(nodeClicked !=null){
					Boolean isAuth = true;
					if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
						if(popupReqParams.getRoleActionId()!=0){
							HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,popupReqParams.getRoleActionId(),popupReqParams.getAuthObject());
							// A delegated OU flagged true in this map counts as excluded, so the
							// node is refused without further checks.
							if(ouAndExcludeMap.get(nodeClicked) != null && (boolean)ouAndExcludeMap.get(nodeClicked)){
								isAuth = false;
							}
							if(isAuth){
								isAuth = HelpdeskUtil.isAuthorizedObject(nodeClicked, ouAndExcludeMap, true);
							}
						}
					}
					if(isAuth){
						directoryObject = DirectoryObjectUtil.getDirectoryObject(domainName, loginId, nodeClicked, null, null,true);						
					}else{
						// An unauthorized node yields an empty object, so nothing beneath it is
						// shown.
						directoryObject = new DirectoryObject();
					}
				}
			}else{
				// Root branch: builds the domain node limited to the OU list, then decides whether
				// the root itself is selectable.
				directoryObject = DirectoryObjectUtil.getDirectoryObject(domainName, loginId, domainDN, ouList, null,skipLeafCheck);
				directoryObject.setObjectClass("domainDNS");
				treeModel.setShowRootNode();
				// No delegated OUs means the whole domain is allowed, so the root stays
				// authorized. Only then can the domain GUID be filled in, when the caller sets
				// domainGuidNeeded to true: the stored GUIDs are refreshed first, then the row for
				// this domain is read from ADSMDomainConfiguration.
				if(ouList==null || ouList.isEmpty()){
					if(inputParamsMap!=null && inputParamsMap.has("domainGuidNeeded") && inputParamsMap.get("domainGuidNeeded").toString().equals("true")){
						DomainUtil.updateDomainGuids();
						
						SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMDomainConfiguration"));
						sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
						sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_GUID"));
						sq.setCriteria(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName,QueryConstants.EQUAL));
						DataObject domDataObj = CommonUtil.getPersistence().get(sq);
						String domGuid = (String) domDataObj.getRow("ADSMDomainConfiguration").get("DOMAIN_GUID");
						directoryObject.setGuid(domGuid);
					}	
				}else{
					treeModel.setIsRootNodeAuthorized(false);
				}
				if(showOUTreeStructure){
					JSONObject ouGUIDs = popupReqParams.getPrevSelItems();
					ArrayList selOUs = new ArrayList();
					ArrayList selectedOUs = new ArrayList();
					// When ouList is non-null, selOUs refers to it, so adding previous selections below
					// also grows ouList. The unauthorized set is computed before those additions.
					selOUs = ouList != null ? ouList : new ArrayList();
					ArrayList unAuthorizedOUs = DirectoryObjectUtil.getOpenNodes(selOUs);//These OUs are considered as unauthorized
					treeModel.setUnauthorizedOUs(unAuthorizedOUs);
					// Previously selected OUs go into both lists. Unselected ones below go only
					// into selOUs, so they are opened but never used to attach selected branches.
					Iterator itr = ouGUIDs.keys();
					while(itr.hasNext()){
						String key = (String)itr.next();
						selOUs.add(key);
						selectedOUs.add(key);
					}
					ouGUIDs = popupReqParams.getPrevUnSelItems();
					itr = ouGUIDs.keys();
					while(itr.hasNext()){
						String key = (String)itr.next();
						selOUs.add(key);
					}
					ArrayList openNodeGUIDs = new ArrayList();
					Hashtable guidVsDNHash = new Hashtable();
					ArrayList excludedOUsList = new ArrayList();
					if(!selOUs.isEmpty()){
						ArrayList openNode = DirectoryObjectUtil.getOpenNodes(selOUs);
						// Entries that getOpenNodes does not return are handed to setChildNodes as
						// excluded.
						for(int i=0;i<selOUs.size();i++){  
							String node = (String) selOUs.get(i);
							if(!openNode.contains(node)){
								excludedOUsList.add(node);				 
							}
						}
						DataObject dataObject = OUUtil.getOUProp(domainName, loginId, openNode);
						if(dataObject != null && !dataObject.isEmpty()){
							// Maps each open node's DN to its OBJECT_GUID through the
							// ADSMOUDetails rows. A DN without a row is skipped, so it is never
							// opened.
							for(int i=0;i<openNode.size();i++){
								Criteria c = new Criteria(new Column("ADSMOUDetails", "DISTINGUISHED_NAME"), (String)openNode.get(i),QueryConstants.EQUAL);
								Row guidRow = dataObject.getRow("ADSMOUDetails", c);
								String objectGuid = null;
								if(guidRow!=null){
									objectGuid = (String) guidRow.get("OBJECT_GUID");
								}
								if(objectGuid != null){
									openNodeGUIDs.add(objectGuid);
									guidVsDNHash.put(objectGuid, (String)openNode.get(i));
								}
							}
						}
						// The database subtree is used only when GUIDs were found and no OUs were
						// delegated. Otherwise children are filled from the delegated list, and
						// each authorized open node of a selected OU is attached in turn, with a
						// null GUID when it has no row.
						if(!openNodeGUIDs.isEmpty() && (originalOUList == null || originalOUList.isEmpty())){
							DirectoryObjectUtil.getDirectoryObjectFromDB(directoryObject,openNodeGUIDs,openNode, guidVsDNHash);
						}else{
							ArrayList openNodesForSelectedOUs = DirectoryObjectUtil.getOpenNodes(selectedOUs);
							openNodesForSelectedOUs.removeAll(unAuthorizedOUs);
							DirectoryObjectUtil.setChildNodes(domainName, loginId, domainDN, openNode, excludedOUsList, directoryObject);
							DataObject dObj = OUUtil.getOUProp(domainName, loginId, openNodesForSelectedOUs);
							if(dObj != null && !dObj.isEmpty()){
								for(int i=0; i<openNodesForSelectedOUs.size(); i++){
									Criteria c = new Criteria(new Column("ADSMOUDetails", "DISTINGUISHED_NAME"), (String)openNodesForSelectedOUs.get(i),QueryConstants.EQUAL);
									Row guidRow = dObj.getRow("ADSMOUDetails", c);
									String objectGuid = null;
									if(guidRow!=null){
										objectGuid = (String) guidRow.get("OBJECT_GUID");
									}
									DirectoryObjectUtil.getDirectoryObject(directoryObject, objectGuid, (String)openNodesForSelectedOUs.get(i), domainName, loginId, true,true);
								}
							}
						}
					}
					treeModel.setOpenNodes(openNodeGUIDs);
					directoryObject.setName(domainName);
				}else{
					// Flat mode: previous selections and unselections are merged, and the tree is
					// expanded from the database only when at least one of their open nodes has a
					// known GUID.
					JSONObject ouGUIDs = popupReqParams.getPrevSelItems();
					ArrayList selOUs = new ArrayList();
					Iterator itr = ouGUIDs.keys();
					while(itr.hasNext()){
						String key = (String)itr.next();
						selOUs.add(key);
					}
					ouGUIDs = popupReqParams.getPrevUnSelItems();
					itr = ouGUIDs.keys();
					while(itr.hasNext()){
						String key = (String)itr.next();
						selOUs.add(key);
					}
					ArrayList openNodeGUIDs = new ArrayList();
					Hashtable guidVsDNHash = new Hashtable();
					if(!selOUs.isEmpty()){
						ArrayList openNode = DirectoryObjectUtil.getOpenNodes(selOUs);
						DataObject dataObject = OUUtil.getOUProp(domainName, loginId, openNode);
						if(dataObject != null && !dataObject.isEmpty()){
							for(int i=0;i<openNode.size();i++){
								Criteria c = new Criteria(new Column("ADSMOUDetails", "DISTINGUISHED_NAME"), (String)openNode.get(i),QueryConstants.EQUAL);
								Row guidRow = dataObject.getRow("ADSMOUDetails", c);
								String objectGuid = null;
								if(guidRow!=null){
									objectGuid = (String) guidRow.get("OBJECT_GUID");
								}
								if(objectGuid != null){
									openNodeGUIDs.add(objectGuid);
									guidVsDNHash.put(objectGuid, (String)openNode.get(i));
								}
							}
						}
						if(!openNodeGUIDs.isEmpty()){
							DirectoryObjectUtil.getDirectoryObjectFromDB(directoryObject,openNodeGUIDs,openNode, guidVsDNHash);
						}
					}
					treeModel.setOpenNodes(openNodeGUIDs);
					directoryObject.setName(domainName);
				}
			}
			
			// The child-node branch can leave directoryObject null here.
			treeModel.setData(directoryObject);
			treeModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		}
		catch (Exception exp) 
		{
			exp.printStackTrace();
		}
	}

	/**
	 * Left empty, like the table and search fills; this source fills only tree models.
	 */
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,DataModel idataModel) 
	{
		
	}

	public void fillTableDataModel(PopupReqParams popupReqParams,DataModel idataModel) 
	{
		
	}

	public void fillSearchDataModel(PopupReqParams popupReqParams,DataModel idataModel) 
	{
	
	}
	
}
