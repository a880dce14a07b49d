/*
 * Builds a report of the largest groups in each selected domain. A worker thread, Action, fetches
 * every group under each container through ADHandler, and this listener's addRow, called back
 * during that fetch, buffers each group's properties per domain keyed by GUID instead of emitting
 * them. When fetching ends, getTopBigGroups counts members per group GUID in the database, ordered
 * highest first, and picks up to topCount buffered GUIDs per domain; only those rows reach the
 * parent's addRow. executeTask, for scheduled runs, waits for the thread by polling isCompleted,
 * while start, for web requests, returns as soon as the thread is launched.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class TopBigGroupsListener extends RecentlyExpiredListener {
	
	/**
	 * Maps domain name to a table of GUID to row properties. Each Action run creates it anew
	 * before fetching, and addRow depends on it existing.
	 */
	protected Hashtable <String,Hashtable> domainVsGuidProp;

	@Override
	public Long getCategoryId() {
		Long categoryId = new Long(1016);
		return categoryId;
	}
	
	/**
	 * Leaves ranking to ADHandler for a single node and passes topCount through; the Action thread
	 * instead ranks the buffered groups itself.
	 */
	public ArrayList doAction(String domainName, Long loginId,String distinguishedName, ArrayList attributeList, int topCount, NativeListener listener) throws Exception {
		return ADHandler.getTopBigGroups(domainName, loginId,distinguishedName, topCount, attributeList, listener);
	}
	
	@Override
	public ArrayList getContainerList(HttpServletRequest request, ReportBean bean) {
        // Copies the request's "domains" values in order; with no such parameter the list is
        // empty.
        ArrayList list = new ArrayList();
        String[] domains = request.getParameterValues("domains");
        for (int i = 0; domains != null && i < domains.length; i++) {
            list.add(domains[i]);
        }
        return list;
    }


	@Override
	public void getDescription(Object[] args){
		// Sets the shared desc field; both callers pass the top count and a domains string as the
		// two arguments.
		desc = MessageFormat.format(rb.getString("admp.reports.grp_reports.top_grps.reportdesc_top_n_grps_of_the_domains"),args);
	}
	
	@Override
	public void setSyncEnabled() {
		// Turns sync on unconditionally; executeTask and start both call this before creating the
		// thread.
		setSyncEnabled(true);
	}

	@Override
	protected void checkAttributeList(ArrayList attributeList) {
		
	}
    
	/**
	 * Does nothing; group fetching for this report goes through ADHandler.getAllGroups in Action.
	 */
	public void doAction(String domainName, String distinguishedName,ArrayList attributeList, NativeListener listener)throws Exception {

	}
	
	/**
     * Collects the row per domain, keyed by its GUID; result rows are added only after the top groups are picked.
     * @param prop properties of the resource (attr vs attrValue).
     */
	@Override
	public void addRow(Properties prop) {
		try{
			// domainName is the shared field that Action sets before each container fetch, so each
			// row is filed under the domain being fetched at that moment.
			Hashtable<String, Properties> guidvsProp = domainVsGuidProp.get(domainName);
			if(guidvsProp==null) {
				guidvsProp = new Hashtable<String,Properties>();
				domainVsGuidProp.put(domainName, guidvsProp);
			}
			// A repeated GUID in one domain replaces the earlier row, so a group reached through
			// overlapping containers is kept only once.
			guidvsProp.put(getGuid(prop), prop);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void addResultRows(Properties prop){
		// Skips the buffering override and emits the row through the parent's addRow.
		super.addRow(prop);
	}
	
	/**
	 * Runs the whole report off the caller's thread in this order: fetch, rank, emit, finish. It
	 * reads and writes the outer listener's shared fields, such as domainName, guidList,
	 * errorMessage and the registration ids.
	 */
	private class Action extends Thread {
		
		private ArrayList containerList = null;
		private ArrayList attributeList = null;
		private NativeListener listener = null;
		private int topCount = -1;
		private Hashtable dnDomainNameMap = null;
		private Long loginId = null;
		private ArrayList domainList = null;
		private Hashtable excludeContainerHash = null;
		private boolean isSyncEnabled = false;

		public Action(Long loginId, ArrayList domainList, ArrayList list, ArrayList attributeList, int i, NativeListener li, Hashtable map, boolean isSyncEnabled, Hashtable excludeContainerHash) {
			this.loginId = loginId;
			this.containerList = list;
			this.attributeList = attributeList;
			this.listener = li;
			this.topCount = i;
			this.dnDomainNameMap = map;
			this.domainList = domainList;
			this.isSyncEnabled = isSyncEnabled;
			this.excludeContainerHash = excludeContainerHash;
			super.setName("TopBigGrpsListenerActionThread");
		}

		public void run(){
            // Per-run state is reset and the queue and result registrations are made before any
            // group is fetched.
            guidList = new ArrayList();
            
            getQueueProps();
            ArrayList objectIds = getObjIdList();
            queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,getTableColumns());
            resultRegID=ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
            domainVsGuidProp = new Hashtable<String,Hashtable>();
            
            //GET ALL GROUPS
			for (int i=0; i<containerList.size(); i++){
				try {
					String dn = (String)containerList.get(i);
					domainName = (String)dnDomainNameMap.get(dn);
					Boolean isExcludeChildOU = Boolean.FALSE;
                    // The exclude-child flag stays false when there is no hash or no entry for
                    // this node.
                    if (excludeContainerHash != null && excludeContainerHash.containsKey(dn)) {
                        isExcludeChildOU = (Boolean) excludeContainerHash.get(dn);
                    }
					listener.setDomainName(domainName);
					listener.setIsExcludeChildOU(isExcludeChildOU);
					domainName = (String)dnDomainNameMap.get(dn);
					// The attribute list is shared, so dropping member and adding
					// distinguishedName here also changes it for later containers and for the
					// caller.
					if(attributeList.contains("member"))
						attributeList.remove("member");
					if(!attributeList.contains("distinguishedName"))
						attributeList.add("distinguishedName");
					ADHandler.getAllGroups(domainName, loginId, dn, attributeList, false, listener);
				} catch (Exception e) {
					e.printStackTrace();
					errorMessage = e.getMessage();
				}
			}
			syncCompleted();
			
			//GET TOP N
			Hashtable<String, ArrayList<String>> bigGroupHash = getTopBigGroups(domainVsGuidProp, topCount);
			Hashtable<String, Properties> guidvsProp = null;
			
			ArrayList<String> bigGroupList = null;
			Iterator<String> domainsItr = bigGroupHash.keySet().iterator();
			Iterator<String> guidItr = null;
			while(domainsItr.hasNext()){
				domainName = domainsItr.next();
				guidvsProp = domainVsGuidProp.get(domainName);
				bigGroupList = bigGroupHash.get(domainName);
				guidItr = bigGroupList.iterator();
				while(guidItr.hasNext()){
					// Rows are emitted per domain in the order getTopBigGroups listed them, so the
					// highest member count comes first.
					addResultRows(guidvsProp.get(guidItr.next()));
				}
			}
			
			updateQueue();
			updatedCount = 0;
			totalCount=0;
			
			// Runs last, after every result row has been added and the queue updated.
			completedAction();
			
		}
	}
	
	/**
	 * Picks, per domain, the GUIDs of up to topCount groups ordered by member count, highest first.
	 */
	public static Hashtable<String, ArrayList<String>>  getTopBigGroups(Hashtable<String,Hashtable> domainVsGuidProp, int topCount){
		
		Hashtable<String, ArrayList<String>> bigGroupHash = new Hashtable<String, ArrayList<String>> ();
		ArrayList<String> bigGroupList = null;
		String guid,domainName;
		Hashtable guidvsProp;
		Iterator domainItr;
		Connection connection = null;
		DataSet dataSet = null;
		try{
			
			// The clone is shallow, so removing full domains below leaves the caller's map alone,
			// while the inner GUID tables are shared and only read.
			domainVsGuidProp = (Hashtable)domainVsGuidProp.clone();	

			// Counts BACKLINK_OBJECT_ID rows per group GUID over the member-link and group-detail
			// join (FRONTLINK_OBJECT_ID to UNIQUE_ID), sorted by that count in descending order.
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMLinkedAttrMemberDetails"));
			Column countColumn = new Column("ADSMLinkedAttrMemberDetails", "BACKLINK_OBJECT_ID").count();
			countColumn.setColumnAlias("BACKLINK_OBJECT_ID_COUNT");
			query.addSelectColumn(countColumn);
			query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
			query.addJoin(new Join(Table.getTable("ADSMLinkedAttrMemberDetails"),Table.getTable("ADSMGroupGeneralDetails"),
							new String[] {"FRONTLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},1));
			
			List groupList = new ArrayList();
			groupList.add(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
			GroupByClause gr = new GroupByClause(groupList);
			query.setGroupByClause(gr);
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMLinkedAttrMemberDetails", "BACKLINK_OBJECT_ID").count(), false));
			RelationalAPI relAPI=RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet=relAPI.executeQuery(query, connection);
			
			
			while(dataSet.next()){
				guid = (String)dataSet.getValue("OBJECT_GUID");
				if(guid == null)
					continue;
				// Each GUID goes to the first remaining domain whose buffer holds it; a GUID
				// buffered in no remaining domain is skipped.
				domainItr = domainVsGuidProp.keySet().iterator();
				while(domainItr.hasNext()){
					domainName = (String)domainItr.next();
					guidvsProp = domainVsGuidProp.get(domainName);
					if(guidvsProp.get(guid) == null)
						continue;
					bigGroupList = bigGroupHash.get(domainName);
					if(bigGroupList == null){
						bigGroupList = new ArrayList<String>();
						bigGroupHash.put(domainName, bigGroupList);
					}
					bigGroupList.add(guid);
					// Example with topCount 2 and counts g1 9 (A), g2 7 (B), g3 5 (A), g4 4 (A):
					// g1 and g3 fill A, which is then dropped, so g4 is never taken, and B gets
					// g2. A topCount of 0 or below never equals the size, so every matching GUID
					// is kept.
					if(bigGroupList.size() == topCount)
						domainVsGuidProp.remove(domainName);
					break;
				}
				// Stops reading rows once every domain has its quota.
				if(domainVsGuidProp.size() == 0)
					break;
			}
		}catch(Exception e){
			// On failure, whatever was gathered before the exception is returned.
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return bigGroupHash;
	}
	
	//Overriding RecentlyExpired Listener
	@Override
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig) {
		// Runs with no exclusions: the excluded-OU and exclude-child maps are passed as null.
		executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
	}
	
	@Override
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig) {
		try {
			reportLogger.log(Level.INFO,"Execute Task Started ");
			loginId = reportFilterConfig.getLoginId();
			isCompleted = false;
			// Keeps 7 unless an input with isMultiple false supplies a value, and with several
			// such inputs the last one wins. A non-numeric value throws, the outer catch prints
			// it, and no thread starts.
			int topCount = 7;
			List<AdmpInput> inputList = reportFilterConfig.getInputList();
			Iterator<AdmpInput> itr = inputList.iterator();
			while(itr.hasNext()){
				AdmpInput admpInput = itr.next();
				if(!admpInput.getIsMultiple()){
					topCount = Integer.parseInt(admpInput.getValue());
				}
			}
			String arrayOfScheduledDomains=getSchedulerDomains(containerList, dnDomainNameMap);
			getDescription(new Object[]{topCount,arrayOfScheduledDomains});
			
			setSyncEnabled();
			ArrayList scheduledDomains = SchedulerUtil.getSchedulerDomains(reportFilterConfig.getScheduleId());
			HashMap delegatedOUMap=null;
			// Merges every domain's delegated OU map into one map, which stays null when there are
			// none.
			if (delegatedDomainOUMap !=null) {
				Set<String> keySet = delegatedDomainOUMap.keySet();
				for(String domain: keySet){
					if (delegatedOUMap==null) {
						delegatedOUMap = new HashMap();						
					}
					if(delegatedDomainOUMap.get(domain)!=null)
						delegatedOUMap.putAll((HashMap)delegatedDomainOUMap.get(domain));
				}
			}
			Hashtable excludeContainerHash = constructExcludeContainerHash(containerList, domainVsExcludeChildOU, excludedOUList, delegatedOUMap);
			generationId = ReportHandler.addReportGenerationDetails(reportId,desc,loginId, reportFilterConfig.getGenerationType());
			ArrayList attrList = runSchedulerSync(reportFilterConfig,dnDomainNameMap, containerList);
			Action action = new Action(loginId, scheduledDomains, containerList, attrList, topCount, this, dnDomainNameMap, isSyncEnabled(), excludeContainerHash);
			action.start();
			// Blocks the calling thread, polling every 200 ms until isCompleted is true; the
			// generation details are updated only after that.
			while (!isCompleted) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ReportHandler.updateReportGenerationDetails(generationId, 1,desc,loginId);
			reportLogger.log(Level.INFO,"Execute Task Completed ");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response){
		try{

			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			checkAttributeList(attributeList);
			setSyncEnabled();
			JSONObject params = new JSONObject(request.getParameter("params"));
			// Defaults to -1 when params lacks topCount, which keeps every matched group per
			// domain.
			String topCountStr =  params.optString("topCount","-1");
			int topCount = Integer.parseInt(topCountStr);

			// containerDetails must be present as a request attribute; otherwise the lookups below
			// throw, the exception is printed, and no thread starts.
			HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
			Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
			Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
			ArrayList containerList = (ArrayList) containerDetails.get("containerList");
			ArrayList domains = (ArrayList) containerDetails.get("domains");
			String reportDomains = getReportDomains(domains);
			getDescription(new Object[]{topCountStr,reportDomains});
			
			// Returns straight after starting the thread, unlike executeTask, which waits for it
			// to finish.
			Action action = new Action(loginId, domains, containerList, attributeList, topCount, this, dnDomainNameMap, isSyncEnabled(), excludeContainerHash);
			action.start();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
}
