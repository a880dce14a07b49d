/*
 * Builds a report of each selected user's real last logon by asking the domain controllers of
 * every chosen domain. Two paths start the same worker thread. executeTask is the scheduled path:
 * it records a report generation, then blocks until the shared isCompleted flag turns true. start
 * is the web-request path: it takes its inputs from request attributes and returns at once. The
 * inner Action thread first runs one multi-DC sync over every container. It then works through
 * each domain, container and DC in turn, calling ADHandler.getUsersRealLastLogon. Along the way it
 * writes inherited fields such as domainName, dcName, dcIndex, errorMessage and queueRegID, which
 * stop and the status updates read.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RealLastLogonListener extends MultiDCListener{

	@Override
	public Long getCategoryId() {
		Long categoryId = new Long(1003L);
		return categoryId;
	}

	public RealLastLogonListener() {
		// Each string parses to the same int, so the array is {1004, 1144, 1143, 1023, 1006,
		// 1145}; multiDC is set here and set again in executeTask.
		mgmtIds = new int[]{Integer.valueOf("1004").intValue(),Integer.valueOf("1144").intValue(),Integer.valueOf("1143").intValue(),Integer.valueOf("1023").intValue(), Integer.valueOf("1006").intValue(), Integer.valueOf("1145").intValue()};
		multiDC = true;
	}

	@Override
	public void getDescription(Object[] args) {
		// The resource pattern's placeholders are filled from args in order; executeTask and start
		// both pass a one-element array holding the domain text.
		desc = MessageFormat.format(rb.getString("admp.reports.user_reports.real_last_logon.reportdesc_real_last_logon_for_users_in_the_domain"),args);
	}

	@Override
	public void removeInputParams(ReportBean bean){
		// Each of the three user-selection keys is set to a new empty list rather than removed.
		bean.set("USERSDN",new ArrayList<>());
		bean.set("CHECKEDDN",new ArrayList<>());
		bean.set("USERSLIST",new ArrayList<>());
	}

	@Override
	public Hashtable getQueueProps(){
		// The values come from inherited fields, so generationId must already be set by
		// executeTask for it to appear here; resultHandling is fixed to addOrUpdate.
		Hashtable tableProps = new Hashtable<>();
		tableProps.put("baseTableName",baseTableName);
		tableProps.put("resultTableName",resultTableName);
		tableProps.put("generationId",generationId);
		tableProps.put("resultHandling", "addOrUpdate");
		return tableProps;
	}

	@Override
	public void stop(HttpServletRequest request) {
		if(!continueAction){
		System.out.println("Already stop initialized. Second stop call");
		return;
		}
		continueAction = false;
		MultiDCHandler.getInstance().stop(queueRegID);
		super.stop(request);
	}

	/**
	 * The Action thread calls this overload, with one DC name per attempt; the inherited
	 * five-argument form below is left empty, so any call through it fetches nothing.
	 */
	public void doAction(Properties domainDetails, String distinguishedName, String dcName, ArrayList userList, ArrayList attributeList, NativeListener listener) throws Exception {
		ADHandler.getUsersRealLastLogon(domainDetails, distinguishedName, dcName, userList, attributeList, listener);
	}

	@Override
	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
	}

	@Override
	protected void checkAttributeList(ArrayList attributeList){
	}

	@Override
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap,ReportFilterConfig reportFilterConfig){
		// Delegates with no excluded OUs and no exclude-child map.
		executeTask(containerList, dnDomainNameMap, null,null,reportFilterConfig);
	}

	@Override
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap,Hashtable excludedOUList,Hashtable domainVsExcludeChildOU,ReportFilterConfig reportFilterConfig) {
		ArrayList userList = new ArrayList<>();
		multiDC = true;
		try {

			reportLogger.log(Level.INFO,"Execute Task Started ");

			// loginId and isCompleted are shared fields; isCompleted is reset here so the wait
			// loop below does not exit at once.
			loginId = reportFilterConfig.getLoginId();
			isCompleted = false;

			String schedulerDomains =getSchedulerDomains(containerList,dnDomainNameMap);
			getDescription(new Object[]{schedulerDomains});

			// generationId is stored before the thread starts because getQueueProps and
			// fillInputDetails read it.
			generationId = ReportHandler.addReportGenerationDetails(reportId, desc,loginId,reportFilterConfig.getGenerationType());
			Hashtable reportDomains = getReportDomains(loginId, containerList, dnDomainNameMap);
			Hashtable excludeContainerHash = constructExcludeContainerHash(containerList,domainVsExcludeChildOU,excludedOUList,null);

			// The attribute list for the thread comes from the scheduler sync, not from a caller
			// as in start.
			ArrayList attrList = runSchedulerSync(reportFilterConfig,dnDomainNameMap,containerList);

			Action action = new Action(loginId,reportDomains,attrList,userList,this,dnDomainNameMap,multiDC,excludeContainerHash);
			action.start();

			// Polls every 200 ms; an interrupt only prints a trace and the loop keeps waiting.
			while(!isCompleted) {
				try {
					Thread.sleep(200);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}


			// Status 1 is written only after the wait loop has seen isCompleted true.
			ReportHandler.updateReportGenerationDetails(this.generationId, 1, desc,loginId);
			reportLogger.log(Level.INFO,"Execute Task Completed");
		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}

	@SuppressWarnings("rawtypes")
	@Override
	public void fillInputDetails(String inputTable,org.json.JSONObject params,String key,HttpServletRequest request){
		// params maps each selected DN to its display name. One input row is written per DN with
		// an empty object id and the current generationId. The DNs are gathered, in key order,
		// into the list stored under key; an empty selection stores an empty list. On an exception
		// no list is stored.
		try{
			Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			params.getString("selectedDomain");
			JSONObject selectedObjects = params.getJSONObject(key);
			ArrayList valuesList = new ArrayList<>();
			Iterator<String> idIter = selectedObjects.keys();
			while(idIter.hasNext()) {
				String dn = idIter.next();
				String inputName = selectedObjects.getString(dn);
				Hashtable inputs = new Hashtable<>();
				inputs.put("INPUT_NAME", inputName);//NO I18N
				inputs.put("INPUT_OBJECT_ID", "");//NO I18N
				inputs.put("DISTINGUISHED_NAME", dn);//NO I18N
				inputs.put("REPORT_GENERATION_ID", generationId);//NO I18N
				ListenerUtil.fillValues(inputTable, reportId, inputs, generationId);
				valuesList.add(dn);
			}
			request.setAttribute(key, valuesList);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void start(ArrayList attributeList,HttpServletRequest request, HttpServletResponse response)
	{
		// If containerDetails or userList is missing from the request, the cast or the size call
		// throws; the exception is printed and no thread starts.
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		try{
			checkAttributeList(attributeList);
			HashMap containerDetails = (HashMap)request.getAttribute("containerDetails");
			Hashtable domainVsExcludeChildOU = (Hashtable)containerDetails.get("domainVsExcludeChildOU");
			Hashtable excludeContainerHash = (Hashtable)containerDetails.get("excludeContainerHash");
			Hashtable dnDomainNameMap = (Hashtable)containerDetails.get("dnDomainNameMap");
			Hashtable excludedOUList = (Hashtable)containerDetails.get("excludedOUList");
			ArrayList containerList=(ArrayList)containerDetails.get("containerList");
			ArrayList domains = (ArrayList) containerDetails.get("domains");
			Hashtable reportDomains = getReportDomains(loginId, containerList, dnDomainNameMap);
			ArrayList userList=(java.util.ArrayList)request.getAttribute("userList");
			reportLogger.log(Level.INFO,"userList Size: "+userList.size());
			String reportDomain = getReportDomains(domains);
			getDescription(new Object[]{reportDomain});

			// The status controller is set up for these domains before the thread starts, so the
			// thread's status updates have a target.
			statusController.init(reportDomains);
			statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue());
			Action action = new Action(loginId,reportDomains,attributeList,userList,this,dnDomainNameMap,multiDC,excludeContainerHash);
			action.start();
			// Set after the thread is launched, so the page may read it while fetching still runs.
			request.setAttribute("multiDC", multiDC);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Each thread keeps its own references to the inputs it was given but writes the outer
	 * listener's shared fields.
	 */
	private class Action extends Thread
	{
		private Hashtable reportDomains = null;
		private ArrayList attributeList = null;
		private ArrayList userList = null;
		private NativeListener listener = null;
		private Hashtable dnDomainNameMap = null;
		private Long loginId = null;
		/**
		 * Shadows the outer multiDC, so this thread uses the value passed in at construction.
		 */
		private boolean multiDC = true;
		private Hashtable excludeChildOUHash = null;

		public Action(Long loginId,Hashtable hash,ArrayList attributeList,ArrayList userList,NativeListener li,Hashtable map,boolean multiDC,Hashtable excludeChildOUHash)
		{
			this.loginId = loginId;
			reportDomains = hash;
			this.attributeList=attributeList;
			this.userList = userList;
			listener = li;
			dnDomainNameMap = map;
			this.multiDC = multiDC;
			this.excludeChildOUHash=excludeChildOUHash;
			super.setName("RealLastLogonActionThread");//No I18N
		}

		@Override
		public void run()
		{
			// The registration ids go into outer fields; stop later uses queueRegID to halt the
			// multi-DC handler.
			errorMessage = null;
			getQueueProps();
			ArrayList multiDCAttributes = getMultiDCAttributes();
			ArrayList objectIds = RealLastLogonListener.this.getObjIdList();
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,RealLastLogonListener.this.getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(RealLastLogonListener.this.resultTableName);

			String dn = null;
			ArrayList list = new ArrayList<>();
			ArrayList clist = new ArrayList<>();
			// With no domains both loops are skipped, and the thread goes straight to the sync,
			// the wait and completion with domainName null.
			if(reportDomains.isEmpty()){
				domainName = null;
			}
			// The first pass gathers the containers of all domains into one list, so
			// runMultiDCSync is called once rather than once per domain.
			Enumeration e = reportDomains.keys();
			while(e.hasMoreElements()) {
				domainName = (String) e.nextElement();
				ReportDomain reportDomain = (ReportDomain) reportDomains.get(domainName);
				ArrayList containerList = reportDomain.getContainerList();
				clist.addAll(containerList);
			}
			runMultiDCSync(multiDCAttributes,clist,dnDomainNameMap,objectIds,reportDomains);
			if(statusController != null){
				statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue());
			}

			Enumeration e1 = reportDomains.keys();
			while(e1.hasMoreElements()) {
				try{
					domainName = (String) e1.nextElement();
					// The second pass fetches logon data one domain at a time, using that domain's
					// configured values for this login.
					Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
					ReportDomain reportDomain = (ReportDomain) reportDomains.get(domainName);
					ArrayList containerList = reportDomain.getContainerList();
					reportLogger.log(Level.INFO,"containerList: " +containerList.size());
					list.addAll(containerList);
					for(int i=0 ; i<containerList.size(); i++){
					 dn = (String)containerList.get(i);
					ArrayList dcList1 = reportDomain.getDCList();
					Hashtable domainProps = new Hashtable<>();
					domainProps.put(domainName, dcList1);
					boolean error = true;
					String errStr = null;
					Boolean isExcludeChildOU = false;
					// A container absent from the map, or a null map, keeps the default of false.
					if(excludeChildOUHash!=null && excludeChildOUHash.containsKey(dn)) {
						isExcludeChildOU = (Boolean)excludeChildOUHash.get(dn);
					}
					listener.setIsExcludeChildOU(isExcludeChildOU);
					listener.setDomainName(domainName);
					// Only DCs whose status is 0 are queried. Success, or an error whose text
					// lacks the code checked below, ends the DC loop. A skipped DC leaves errStr
					// as it was, so the loop moves on. Example: DCs [status 1, status 0 failing
					// with some other error] skip the first, try the second, then stop.
					for(int j = 0; j< dcList1.size(); j++){
						Hashtable hash = (Hashtable) dcList1.get(j);
						Integer status = (Integer) hash.get("status");
						dcIndex=j;
						if(status.intValue() == 0) {
							dcName = (String) hash.get("dcName");
							try {
								updateStatus(dcName);
								toBeExecutedAttributeList = attributeList;
								if(multiDC){
									doAction(domainDetails, dn, dcName, userList, attributeList, listener);
								}
								// This is reached only when doAction returns normally, so error
								// stays true for a DC that threw.
								updateCompletionStatus();
								error = false;
							}
							catch(LocalizedException exc) {
								exc.printStackTrace();
								// A LocalizedException is localized through rb, while other
								// exceptions below use the plain message. errorList is keyed by DC
								// name, so a later failure on the same DC replaces the earlier
								// entry.
								errStr = rb.getString("client.reports.RealLastLogonListener.error_while_getting_the_reports_from_the_domain") + " " + domainName + ". " + exc.getMessage(rb);//NO I18N
								Hashtable errors = new Hashtable<>();
								errors.put("INPUT_NAME",dcName);
								errors.put("ERROR_MESSAGE",errStr);
								errorList.put(dcName,errors);
								updateErrorStatus(errors);
								updateMultiDCStatus(domainName, dcName, "icn-dc-error", null);
							}
							catch(Exception ex) {
								ex.printStackTrace();
								errStr = rb.getString("client.reports.RealLastLogonListener.error_while_getting_the_reports_from_the_domain") + " " + domainName + ". " + ex.getMessage();//NO I18N
								Hashtable errors = new Hashtable<>();
								errors.put("INPUT_NAME",dcName);
								errors.put("ERROR_MESSAGE",errStr);
								errorList.put(dcName,errors);
								updateErrorStatus(errors);
								updateMultiDCStatus(domainName, dcName, "icn-dc-error", null);
							}
							status = new Integer(1);
							// updatedCount starts at 0 again after every DC attempt, whether it
							// succeeded or failed.
							updatedCount=0;
						}

						if(!error){
							break;
						}

						// only an 8007203a error moves on to the next DC
						if(error && errStr != null && !errStr.contains("8007203a")){
							break;
						}
					}
					// When no DC served this container, errorMessage takes the last errStr, which
					// is null if no DC had status 0. The remaining containers of this domain are
					// skipped, while the next domain is still processed.
					if(error){
						errorMessage = errStr;
						break;
					}
					}
				}catch(Exception exp){
					// A failure outside the DC calls, such as reading the domain's configured
					// values, is printed and the loop goes on to the next domain.
					exp.printStackTrace();
				}
			}
			// Runs once, after all domains, whatever errors occurred; totalCount is reset
			// afterwards for the next run.
			waitForCompletionAndProcessMultiDCSync();
			completedAction();
			totalCount=0;
		}

	}
}
