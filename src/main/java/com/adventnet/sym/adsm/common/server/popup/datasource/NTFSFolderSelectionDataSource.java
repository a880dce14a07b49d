/*
 * Fills the explorer table of a folder selection popup: servers or DFS namespaces at the server
 * level, and subdirectories below a server path or DFS folder. setTableData resolves the domain
 * and checks it against the login's domains, and may narrow the view to OUs delegated for the role
 * action. It then picks a branch from the node's result type and file server type. Each branch
 * builds criteria, counts matches, fetches one page by the request's starting index and range, and
 * hands both to the model. It reads the inherited request fields, so they must be set before it
 * runs; errors are printed.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.computermanagement.ComputerMgmtHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.fileserver.ManageDFSNamespaceList;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupExplorerDataModel;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class NTFSFolderSelectionDataSource extends FolderSelectionDataSource {

	/**
	 * The inherited request state is reset here. popupReqParams must be assigned before
	 * setTableData, which dereferences it.
	 */
	public NTFSFolderSelectionDataSource() {
		pdmId = 1L;
		pdmObject = null;
		popupReqParams = null;
	}

	@Override
	public void setTableData(PopupExplorerDataModel explorerTableModel, String nodePath, Properties nodeProp, Boolean isRefresh) {
		try {
			ArrayList columnList = explorerTableModel.getColumnList();
			Criteria cri = null;
			Long loginId = popupReqParams.getLoginId();
			String domainDN = popupReqParams.getDomainName();
			String fileServertype = nodeProp.getProperty("fileServerType");
			String domainName = null;
			// An empty or unresolvable DN falls back below to the first domain in the login's
			// list. If that list is empty, get(0) throws into the outer catch.
			if (domainDN != null && !domainDN.equals("")) {
				domainName = DomainUtil.getDomainName(domainDN);
			}
			ArrayList<String> domList = HDTDomainHandler.getDomainNamesList(loginId);
			if (domainName == null) {// fall back to the first configured domain
				domainName = domList.get(0);
				domainDN = DomainUtil.getDefaultNamingContext(domainName);
			}
			// A domain outside the login's list ends the call with the model unchanged.
			if (!domList.contains(domainName)) {
				return;
			}
			String resultTableName = nodeProp.getProperty("resultTableName");
			String resultType = nodeProp.getProperty("resultType");
			int rCount = 0;
			DataObject gDO = null;
			String reportId = null;
			try{
				if(popupReqParams.getInputParamsMap().has("reportId")){
					reportId = popupReqParams.getInputParamsMap().get("reportId").toString();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			HashMap accessibleOUandexclusionListMap = null;
			// With OU-based delegation on and a non-zero role action, the map of accessible OUs to
			// exclusions replaces the node's OU list and is also passed to path validation.
			if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && popupReqParams.getRoleActionId() != 0){
				accessibleOUandexclusionListMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,popupReqParams.getRoleActionId(),popupReqParams.getAuthObject());
			}
			if (resultType.equals("SERVER")) {
				if ("dfsNamespace".equalsIgnoreCase(fileServertype)) {
					// isRefresh reloads the namespaces before counting, while the computer branch
					// below checks the request's refresh flag text instead.
					if(isRefresh) {
						ManageDFSNamespaceList.getAllDFSNamespaces(domainName, loginId);
					}
					cri = getCriteriaForDFSNamespace(domainName);
					rCount = ManageDFSNamespaceList.getDFSNamespaceCount(cri, FileServerMgmtUtil.DFS_NAMESPACES, null);
					// The count uses the full criteria, while the list holds only one page from
					// the starting index and range, so the model gets the total alongside a page.
					ArrayList dfsNamspaces = ManageDFSNamespaceList.getDFSNamespaces(cri, this.popupReqParams.getStartingIndex(), this.popupReqParams.getRange(), false);
					setDFSNamespacesData(explorerTableModel, dfsNamspaces, rCount);
					setBrowsableForDFS(explorerTableModel);
				} else {

					ArrayList list = (ArrayList) nodeProp.get("authOUList");
					if(accessibleOUandexclusionListMap != null){
						list = new ArrayList(accessibleOUandexclusionListMap.keySet());
					}
					cri = getCriteria(columnList,list,accessibleOUandexclusionListMap);
					if (popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
						DomainHandler.updateDomainDatas(domainName, loginId, new String[] { "Computer" });
					}
					rCount = ComputerMgmtHandler.getComputerCount(domainName, cri);
					gDO = ComputerMgmtHandler.getComputerListDO(domainDN, this.popupReqParams.getStartingIndex(), this.popupReqParams.getRange(), cri);
					setComputersData(explorerTableModel, gDO, nodeProp, rCount);
					// Mode 2 is always copied through. Mode 1 is set only for report 803;
					// otherwise the model keeps the mode it already had.
					if (this.pdmObject.getIsSingleOrMultiple() == 2) {
						explorerTableModel.setIsSingleOrMultiple(2);
					} else if (this.pdmObject.getIsSingleOrMultiple() == 1) {
						if(reportId!= null && reportId.equals("803")){
							explorerTableModel.setIsSingleOrMultiple(1);
						}
					}
				}
			} else if ("dfsNamespace".equalsIgnoreCase(fileServertype)) {
				// DFS folders below the server level are always limited to FOLDER_TYPE DIRECTORY,
				// which is added to any column filter criteria.
				cri = this.getCriteria(columnList);
				if (cri == null) {
					cri = new Criteria(Column.getColumn(resultTableName, "FOLDER_TYPE"), "DIRECTORY", 0);
				} else {
					cri = cri.and(new Criteria(Column.getColumn(resultTableName, "FOLDER_TYPE"), "DIRECTORY", 0));
				}
				Long generationId = FileServerMgmtHandler.getDFSFolderGenerationId(domainName, loginId, nodePath, resultType, this.popupReqParams.getSessionId(), isRefresh);
				rCount = FileServerMgmtHandler.getSubDirectoryCount(generationId, cri, resultTableName);
				gDO = FileServerMgmtHandler.getSubDirectoryList(generationId, this.popupReqParams.getStartingIndex(), this.popupReqParams.getRange(), cri, resultTableName);
				setFoldersData(explorerTableModel, gDO, nodeProp, rCount);
			} else {
				// Non-DFS paths are listed only when valid for this login and delegation;
				// otherwise nothing is filled. The DIRECTORY filter applies only to result tables
				// named FolderResult_..., and the generation id, obtained with isRefresh, keys
				// both the count and the page.
				if (FileServerMgmtUtil.isValidServerPath(nodePath, loginId, popupReqParams.getAuthObject(), false, false,accessibleOUandexclusionListMap)) {
					cri = this.getCriteria(columnList);
					if (resultTableName.startsWith("FolderResult_")) {
						if (cri == null) {
							cri = new Criteria(Column.getColumn(resultTableName, "FOLDER_TYPE"), "DIRECTORY", 0);
						} else {
							cri = cri.and(new Criteria(Column.getColumn(resultTableName, "FOLDER_TYPE"), "DIRECTORY", 0));
						}
					}
					Long generationId = FileServerMgmtHandler.getFolderGenerationId(domainName, loginId, nodePath, resultType, this.popupReqParams.getSessionId(), isRefresh);
					rCount = FileServerMgmtHandler.getSubDirectoryCount(generationId, cri, resultTableName);
					gDO = FileServerMgmtHandler.getSubDirectoryList(generationId, this.popupReqParams.getStartingIndex(), this.popupReqParams.getRange(), cri, resultTableName);
					setFoldersData(explorerTableModel, gDO, nodeProp, rCount);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
