package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;

public class GPOMgmtHandler {

	/**
	 * Sets one column to the same value on every link row of the given objects, inherited links
	 * included; errors are printed, not thrown.
	 */
	public static void updateBlockInheritanceInfo(ArrayList<String> locGuids, String col,String colData){
		try{
			String[] locGuidsarr=locGuids.toArray(new String[locGuids.size()]);
			Criteria update = new Criteria(Column.getColumn("LinkedObjectToGPOs","LINKED_OBJECT_GUID"),locGuidsarr, 8,false);
			UpdateQuery uq = new UpdateQueryImpl("LinkedObjectToGPOs");
			uq.setUpdateColumn(col, colData);
			uq.setCriteria(update);
			CommonUtil.getPersistence().update(uq);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static Properties getLinkedObjProps(String locGuid){
		return getLinkedObjProps(locGuid,null);
	}
	/**
	 * Takes only the first direct, matching row and returns empty properties when none matches or
	 * the query fails. The IS_DELETED comparison with 1 is kept as written.
	 */
	public static Properties getLinkedObjProps(String locGuid,String combinedGuid){
		Properties linkedObjProps= new Properties();
		try{
			String locName="";
			SelectQuery sq = new SelectQueryImpl(Table.getTable("LinkedObjectToGPOs"));
			sq.addSelectColumn(Column.getColumn("LinkedObjectToGPOs","LINK_ID"));
			sq.addSelectColumn(Column.getColumn("LinkedObjectToGPOs","LINKED_OBJECT_NAME"));
			sq.addSelectColumn(Column.getColumn("LinkedObjectToGPOs","LINKED_OBJECT_CN"));
			sq.addSelectColumn(Column.getColumn("LinkedObjectToGPOs","LINKED_OBJECT_DN"));
			sq.addSelectColumn(Column.getColumn("LinkedObjectToGPOs","GPO_DN"));
			Criteria crit = new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_INHERITED_LINK"), false, 0);
			crit=crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"), locGuid, 0));
			crit=crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_DELETED"), 1, 0));
			// With a null combinedGuid, rows are matched on the object GUID alone.
			if(combinedGuid!=null){
				crit=crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "COMBINED_GUID"), combinedGuid, 0));
			}
			sq.setCriteria(crit);
			DataObject dataObj=CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty()){
				Row r = dataObj.getFirstRow("LinkedObjectToGPOs");
				locName = (String)r.get("LINKED_OBJECT_NAME");
				linkedObjProps.put("objectName", locName);
				linkedObjProps.put("objectCN", r.get("LINKED_OBJECT_CN"));
				linkedObjProps.put("objectDN", r.get("LINKED_OBJECT_DN"));
				linkedObjProps.put("gpoDn", r.get("GPO_DN"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return linkedObjProps;
	}
	
	public static void fillLinkedObjToGpos(String objGuid,ArrayList algpodetails ,String blkInher,String objClass,String objName,String canName,String objDN){
		try{
			int linkOrder=0;
        	DataObject dataObj=CommonUtil.getPersistence().constructDataObject();
        	// Sites get "-" as their inheritance status in place of whatever was passed in.
        	if(objClass.equalsIgnoreCase("site")){
        		blkInher="-";
        	}
		    for (Properties p : (ArrayList<Properties>)algpodetails) {
		    	Row row = new Row("LinkedObjectToGPOs");
		    	row.set("LINKED_OBJECT_GUID", objGuid);
		    	// Only LDAP paths are stored; other entries are skipped without using up a link
		    	// priority.
		    	if(p.getProperty("gpoLdapPath").startsWith("LDAP://")){
		    	row.set("GPO_DN", p.getProperty("gpoLdapPath").substring(7));
		    	row.set("GPO_NAME", p.getProperty("gpoName"));
		    	row.set("LINK_STATUS", p.getProperty("linkStatus"));
		    	row.set("ENFORCE_STATUS", p.getProperty("enforceStatus"));
		    	// Priority counts only the rows kept, starting at 1 in the order the details list
		    	// gives them.
		    	linkOrder++;
		    	row.set("LINK_PRIORITY", linkOrder);
		    	row.set("GPO_STATUS", p.getProperty("gpoEnableStatus"));
		    	row.set("GPO_DOMAIN_NAME", p.getProperty("gpoDomName"));
		    	row.set("LINKED_OBJECT_NAME", objName);
		    	row.set("LINKED_OBJECT_CN", canName);
		    	row.set("LINKED_OBJECT_DN", objDN);
		    	row.set("LINKED_OBJECT_CLASS", objClass);
		    	row.set("GPO_INHERITANCE_STATUS", blkInher);
		    	dataObj.addRow(row);
		    	}
		    }
		    // All rows go in one add call; if it throws, the exception is only printed and nothing
		    // from this batch is stored.
		    CommonUtil.getPersistence().add(dataObj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the highest LINK_PRIORITY stored for the object, or 0 when it has no rows or the
	 * query fails.
	 */
	public static int getMaxLinkPriority(String objGuid){
		int priority=0;
		try{
		Criteria crit = new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"), objGuid, 0,false);
		SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("LinkedObjectToGPOs"));
		Column col=Column.getColumn("LinkedObjectToGPOs", "LINK_PRIORITY").maximum();		            
		sq.addSelectColumn(col);
		sq.setCriteria(crit);
		Integer i=(Integer)DBUtil.getCount(sq);            
		if(i!=null){
			priority=i.intValue();
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return priority;
	}
	
	/**
	 * Returns only direct links of one object to the listed GPO DNs; on failure the list returned
	 * is empty.
	 */
	public static ArrayList<Properties> getSelectedLinkedObjToGpoDet(String locGuid,ArrayList<String> gpoDns){
		ArrayList linkedGpoDet=new ArrayList();
		try{
			String[] gpoDnsarr=gpoDns.toArray(new String[gpoDns.size()]);
			SelectQuery selGpoDet =new SelectQueryImpl(Table.getTable("LinkedObjectToGPOs"));
        	selGpoDet.addSelectColumn(Column.getColumn("LinkedObjectToGPOs","*")); 
        	Criteria crit=new Criteria(Column.getColumn("LinkedObjectToGPOs","LINKED_OBJECT_GUID"), locGuid, 0,false);
        	crit=crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs","GPO_DN"), gpoDnsarr, 8,false));
        	crit=crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_INHERITED_LINK"), false, 0));
        	crit=crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_DELETED"), 1, 0));
        	selGpoDet.setCriteria(crit);
        	DataObject dataObj=CommonUtil.getPersistence().get(selGpoDet);
        	linkedGpoDet=CommonUtil.getList(dataObj, "LinkedObjectToGPOs");
		}catch(Exception e){
			e.printStackTrace();
		}
		return linkedGpoDet;
	}
	
	/**
	 * Rows come sorted by object name, then by LINK_PRIORITY in the order the second sort flag
	 * gives. Null is returned if the query fails.
	 */
	public static ArrayList getLinkedObjToGpos(String[] objGuids,String searchText){
		ArrayList algpodetails=null;
		try{
			Table linkedobjtogpo =Table.getTable("LinkedObjectToGPOs");
		    SelectQuery selAllGpoLinkDet =new SelectQueryImpl(linkedobjtogpo);
		    selAllGpoLinkDet.addSelectColumn(Column.getColumn("LinkedObjectToGPOs","*"));
		    Criteria crObjGuid =new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"),objGuids, 8,false);
		    // A null or empty search text applies no name filter.
		    if(searchText!=null && searchText.length()>0){
			    crObjGuid=crObjGuid.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "GPO_NAME"),searchText, 12,false));
		    }
		    selAllGpoLinkDet.setCriteria(crObjGuid);
		    selAllGpoLinkDet.addSortColumn(new SortColumn(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_NAME"),true));
		    selAllGpoLinkDet.addSortColumn(new SortColumn(Column.getColumn("LinkedObjectToGPOs", "LINK_PRIORITY"),false));
            DataObject dataObj=CommonUtil.getPersistence().get(selAllGpoLinkDet);
            algpodetails=CommonUtil.getList(dataObj, "LinkedObjectToGPOs");
		}catch(Exception e){
	        e.printStackTrace();
		}
		return algpodetails;
	}
	
	/**
	 * Only the first GUID is checked; an empty array gives FALSE and a null array is caught and
	 * also gives FALSE.
	 */
	public static Boolean isLinkedObjToGposAvailable(String[] objGuids){
		Boolean isLinkedObjToGposAvailable=Boolean.FALSE;
		try {
			if(objGuids.length>0){
				Table linkedobjtogpo =Table.getTable("LinkedObjectToGPOs");
				SelectQuery selAllGpoLinkDet =new SelectQueryImpl(linkedobjtogpo);
				selAllGpoLinkDet.addSelectColumn(Column.getColumn("LinkedObjectToGPOs","LINK_ID"));
				selAllGpoLinkDet.addSelectColumn(Column.getColumn("LinkedObjectToGPOs","LINKED_OBJECT_GUID"));
				Criteria crObjGuid =new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"),objGuids[0], 0);
				selAllGpoLinkDet.setCriteria(crObjGuid);		
				DataObject dataObj = CommonUtil.getPersistence().get(selAllGpoLinkDet);
				Iterator it =dataObj.getRows("LinkedObjectToGPOs");
				if(it.hasNext()){
					isLinkedObjToGposAvailable=Boolean.TRUE;
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return isLinkedObjToGposAvailable;
   
	}
	
	/**
	 * Gets the linked g PO s to object count.
	 *
	 * @param locGuid the loc guid
	 * @param fetchInheritedLinks the fetch inherited links
	 * @return the linked g PO s to object count
	 */
	public static int getLinkedGPOsToObjectCount(String locGuid, boolean fetchInheritedLinks){
		// Counts either inherited or direct links depending on the flag; returns 0 on failure.
		int totalCount = 0;
		try {
			String tableName = "LinkedObjectToGPOs";
			SelectQuery countQuery = new SelectQueryImpl(Table.getTable(tableName));
			countQuery.addSelectColumn(Column.getColumn(tableName, "GPO_NAME").count());
			Criteria crit=null;
			crit = new Criteria(Column.getColumn(tableName, "LINKED_OBJECT_GUID"), locGuid, 2,false);
			crit=crit.and(new Criteria(Column.getColumn(tableName, "IS_INHERITED_LINK"), fetchInheritedLinks, 0));
			countQuery.setCriteria(crit);
			totalCount=DBUtil.getCount(countQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalCount;
	}
	
	
	/**
	 * Encodes the two link options as a flag: enforced and enabled gives 2, enforced and disabled
	 * gives 3, disabled and not enforced gives 1, and enabled and not enforced gives 0.
	 */
	public static int getgPLinkFlag(boolean enforced, boolean linkEnabled ){
		int flag = 0;
		if(enforced && linkEnabled){
			flag = 2;
		}
		else if (enforced && !linkEnabled){
			flag = 3;
		}
		else if (!enforced && !linkEnabled){
			flag = 1;
		}
		return flag;
	}
	
	
	/**
	 * Matching rows in the named domain all get the same three values. An empty GUID list or no
	 * match leaves the table unchanged.
	 */
	public static void updateGpoStatus(ArrayList<String> updateGpcGuids ,String userConfig ,String computerConfig ,String gpoFlags,String domainName ){
		try{
			String[] gpcGuids=updateGpcGuids.toArray(new String[updateGpcGuids.size()]);
			Criteria updateStatus = new Criteria(Column.getColumn("ADSMGPODetails","OBJECT_GUID"),gpcGuids, 8);
			updateStatus = updateStatus.and(new Criteria(Column.getColumn("ADSMGPODetails","DOMAIN_NAME"),domainName, 0,false)) ;
			DataObject updateDO  = CommonUtil.getPersistence().get("ADSMGPODetails",updateStatus); 
			Iterator it = updateDO.getRows("ADSMGPODetails");
			while(it.hasNext()){
				Row row = (Row)it.next();
				row.set("USER_CONFIG", userConfig);
				row.set("COMP_CONFIG", computerConfig);
				row.set("GPO_FLAGS", gpoFlags);
				updateDO.updateRow(row);
			}
			CommonUtil.getPersistence().update(updateDO);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void refreshGPOLinks(ArrayList<String> locGuids,
			String domainName, Long loginId) throws Exception {
		String guidOfCurLoc = null;
		int count = locGuids.size();
		for (int i = 0; i < count; i++) {
			String guid = locGuids.get(i);
			// Strips the braces, e.g. "{ab-12}" becomes "ab-12"; each entry must contain both "{"
			// and "}", or the substring call throws before any link is refreshed.
			String guidStr = guid.substring(guid.indexOf("{") + 1,
					guid.indexOf("}"));
			// The caller's list is rewritten in place, so after this call it holds bare GUIDs
			// without braces.
			locGuids.set(i, guidStr);
		}
		ArrayList<Properties> allDomInForest = getAllDomInForest(domainName);
		Properties domDetails = new Properties();
		for (Properties prop : allDomInForest) {
			Properties curDomDetails = HDTDomainHandler.getConfiguredValues((String) prop.get("DOMAIN_NAME"), loginId);
			// Keyed by naming context so the GPO lookup can find a domain's configured values from
			// a DN; two domains with the same naming context would overwrite each other.
			domDetails.put(curDomDetails.get("DEFAULT_NAMING_CONTEXT"),curDomDetails);
		}
		// For each object the stored links are deleted before the fresh details are checked, so an
		// object whose lookup returns no results ends with no rows at all.
		for (int i = 0; i < locGuids.size(); i++) {
			guidOfCurLoc = locGuids.get(i);
			Properties gpodetails = ADHandlerGPO.getLinkedGPODetails(domainName, loginId, guidOfCurLoc, domDetails);
			// Rows are keyed by the braced form, so the braces stripped above are put back for the
			// delete and for the insert.
			delfromLinkedObjToGpos("{" + guidOfCurLoc + "}");
			if (gpodetails != null && gpodetails.get("Results") != null) {
				ArrayList algpodetails = (ArrayList) gpodetails.get("Results");
				if (algpodetails.size() > 0) {
					String objClass = "";
					String objName = "";
					String objDN = "";
					String canName = "";
					if (gpodetails.getProperty("objClass") != null) {
						objClass = gpodetails.getProperty("objClass");
					}
					if (gpodetails.getProperty("objName") != null) {
						objName = gpodetails.getProperty("objName");
					}
					if (gpodetails.getProperty("objDN") != null) {
						objDN = gpodetails.getProperty("objDN");
					}
					if (gpodetails.getProperty("canName") != null) {
						canName = gpodetails.getProperty("canName");
					}
					fillLinkedObjToGpos("{" + guidOfCurLoc + "}",algpodetails, gpodetails.getProperty("blkInher"),
								objClass, objName, canName, objDN);
				}
			}
		}
	}
	
	/**
	 * Gets the all dom in forest.
	 *
	 * @param domainName the domain name
	 * @return the all dom in forest
	 * @throws Exception the exception
	 */
	public static ArrayList<Properties> getAllDomInForest (String domainName) throws Exception{
		ArrayList<Properties> allDomInForest = new ArrayList<Properties>();
		ArrayList forestDomainList = DomainUtil.getForestDomains(domainName);
		for(int k=0;k<forestDomainList.size();k++){
			Properties p=new Properties();
			p.put("DOMAIN_NAME", (String)forestDomainList.get(k));
			Properties domProp = DomainUtil.getDomainProperties((String)forestDomainList.get(k));
			p.put("DEFAULT_NAMING_CONTEXT", domProp.get("DEFAULT_NAMING_CONTEXT"));
			allDomInForest.add(p);
		}
		return allDomInForest;
	}
	
	/**
	 * Runs the report row for id 503 under login 1 over the top-level containers of the domain's
	 * naming context, and returns its generation id, or 0 if it fails.
	 */
	public static Long runGpoDetailsReport(String curDomainName){
		Long loginId = 1L;
		Integer reportId = 503;
		String domain = curDomainName;
		Long generationId = 0L;
		try{
			ReportTask listener = null;
			String defaultNamingContext  = DomainUtil.getDefaultNamingContext(domain);
	    	Hashtable domains = new Hashtable();
	    	domains.put(defaultNamingContext, domain);
	    	Hashtable containerHashTable = ReportHandler.getContainerList(domains, loginId);
			ArrayList containerList =  (ArrayList) containerHashTable.get(defaultNamingContext);
			containerList = DirectoryObjectUtil.getParentOUs(containerList);
	    	DataObject obj = ReportHandler.getReportDetails(reportId);
	    	Row r = obj.getFirstRow("ADSMReports");	    	
	    	String className = (String) r.get("CLASS_NAME");
	    	Class classToInvoke = Class.forName(className.trim());
			listener = (ReportTask) classToInvoke.newInstance();
			listener.init(r);
			Hashtable domainsAndOUs =  HDTDomainHandler.getDomainsAndOUs(loginId);
			Hashtable dnDomainNameMap =(Hashtable)domainsAndOUs.get("dnDomainNameMap");
			try
			{
				String domainName = (String) domains.get(defaultNamingContext);
				// Only the result of the task's own run is caught here, so the queue below is
				// still shut down when the task fails.
				listener.executeTask(containerList, dnDomainNameMap, new ReportFilterConfig());
				listener.getResultCount();
				String reportName = (String) r.get("REPORT_NAME");
				generationId = listener.getGenerationId();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// Reached only if the listener was built; failures while loading the class or the
			// report details skip it.
			listener.shutDownQueue();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		System.out.println("GPO List Generation Id "+ generationId+" for domain name "+curDomainName);
		return generationId;
	}
	
	/**
	 * Removes the session's rows from both settings-state tables and deletes the temp results and
	 * policy folders recorded in the session bean.
	 */
	public static void cleanUp(HttpSession session) {
		try {
			String sessionId = session.getId();
			//GPOSettingsState table
			CommonUtil.getPersistence() .delete(new Criteria(Column.getColumn("GPOSettingsState", "SESSION_ID") ,sessionId  , 0));
			
			GPOMgmtBean gpoMgmtBean = (GPOMgmtBean) session.getAttribute("GPOMgmtBean");
			if (gpoMgmtBean != null) {
				Properties genIdVsFilePath = gpoMgmtBean.getIdVsFilePath();
				Set<Object> keys = genIdVsFilePath.keySet();
				Iterator iter = keys.iterator();
				// Falls back to server.home when product.home is not set.
				String productHome = System.getProperty("product.home");
				if(productHome == null){
					productHome = System.getProperty("server.home");
				}
				while (iter.hasNext()) {
					try{
						// Every key in the map is treated as a folder name under temp/result_data,
						// including the sessionSpecificFolderName key. Each one is cleared in its
						// own try, so one failure does not stop the others.
						String id = (String) iter.next();
						String filePath = productHome + File.separator
								+ "temp" + File.separator + "result_data"
								+ File.separator + id;
						File file = new File(filePath);
						if (file.isDirectory()) {
							// The directory is emptied first because File.delete cannot remove a
							// directory that still has content.
							FileUtils.cleanDirectory(file);
							file.delete();
						} else {
							Files.deleteIfExists(file.toPath());
						}
					}
					catch(Exception e1){
						e1.printStackTrace();
					}
				}
				String sessionSpecificFolderName = (String)genIdVsFilePath.get("sessionSpecificFolderName");
				if(sessionSpecificFolderName != null){
					String[] localFolders = new String[] {(productHome + File.separator + "logs"+ File.separator + "gpoPolicies"+ File.separator + sessionSpecificFolderName),(productHome + File.separator + "temp"+ File.separator + sessionSpecificFolderName)};
					for(String localGPOPath : localFolders) {
						try {
							File file = new File(localGPOPath);
							if(file.exists()) {
								FileUtils.cleanDirectory(file);
								file.delete();
							} 
						}
						catch(Exception e2){
							e2.printStackTrace();
						}
					}
				}
			}
			//GPOSettingState table
			CommonUtil.getPersistence() .delete(new Criteria(Column.getColumn("GPOSettingState", "SESSION_ID") ,sessionId  , 0));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
