package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.DBQueue;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportInterface;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"rawtypes","unchecked"})
public abstract class AbstractListener implements NativeListener,ReportTask,RiskReportInterface {

	public static AdventNetResourceBundle rb = null;

	protected static Logger reportLogger = Logger.getLogger("ReportLogger");

	protected Integer reportId = null;
	protected Long generationId = null;
	protected Long loginId = 1L;
	protected PrintWriter out = null;
	protected boolean isCompleted = true;

	protected boolean continueAction = true;
	protected boolean continueSyncAction = true;

	protected long sleepMillis = 700;

	protected StatusUpdater statusController = null;

	protected DBQueue queue = null;

	protected Long queueRegID = null;
	protected ADSyncStatusObject syncStatusObject = null;
	protected Long resultRegID = null;
	protected String baseTableName=null;
	protected String resultTableName=null;
	protected Boolean useTempTable = false;
	protected Boolean isBulkModification = false;
	protected boolean isExcludeChildOU=false;
	public String domainName = null;
	protected String desc="";
	protected Boolean isScheduler=false;
	protected Boolean useTempPK = false;

	protected int updatedCount = -1;
	protected int uiUpdateCount = 100;
	protected int totalCount = 0;
	protected Boolean isUIRowpdated = false;
	protected boolean resultUseTempFlag = true;
	protected boolean licenseExceed = false;
	protected boolean isPhotoAttribPresent = false;
	protected boolean isDataReport=false;

	public ArrayList getAttributeList(ReportFilterConfig reportFilterConfig){
		return getAttributeList(reportFilterConfig, false);
	}
	
	public ArrayList getAttributeList(ReportFilterConfig reportFilterConfig, boolean useTempTable){
		ArrayList attributeList = new ArrayList();
		String[] excludeTables = { "ADSMGPODetails", "LinkedObjectToGPOs" };
		// Attributes come from the filter config when a temp table is used or when a scheduled
		// report's base table is not one of the GPO tables. Otherwise the no-argument list is
		// used.
		if (useTempTable || (isScheduler && !Arrays.asList(excludeTables).contains(baseTableName))){
			ArrayList<Properties> attributePropList = reportFilterConfig.getTotalAttributeList();
			for(Properties prop : attributePropList ){
				// Duplicate LDAP names are added only once, while the photo check still runs for
				// every property.
				if(!attributeList.contains(prop.get("ATTRIB_LDAP_NAME"))){
					attributeList.add(prop.get("ATTRIB_LDAP_NAME"));
				}
				String columnName=prop.get("ATTRIB_COLUMN_NAME").toString();
				if(columnName.equalsIgnoreCase("PHOTO_FILE")||columnName.equalsIgnoreCase("THUMBNAIL_LOGO")||
						columnName.equalsIgnoreCase("JPEG_PHOTO") || columnName.equalsIgnoreCase("PHOTO_ATTR")){
					isPhotoAttribPresent = true;
				}
			}
			if(useTempTable){
				// The view attributes are a fallback used only when the filter config supplied no
				// attributes at all.
				if(attributeList.size() == 0){
					ArrayList<String> viewAttrList = getViewAttributeList(reportId, loginId);
					for(String viewAttrib : viewAttrList){
						if(!attributeList.contains(viewAttrib)){
							attributeList.add(viewAttrib);
						}
					}
				}
			}
			// The identity attributes objectSID, objectGUID, objectClass and distinguishedName are
			// always appended if they are missing, so the list is never empty on this path.
			if(!attributeList.contains("objectSID")){
				attributeList.add("objectSID");
			}
			if(!attributeList.contains("objectGUID")){
				attributeList.add("objectGUID");
			}
			if(!attributeList.contains("objectClass")){
				attributeList.add("objectClass");
			}
			if(!attributeList.contains("distinguishedName")){
				attributeList.add("distinguishedName");
			}
			// primaryGroupID is added only alongside memberOf.
			if(attributeList.contains("memberOf")){
				if(!attributeList.contains("primaryGroupID")){
					attributeList.add("primaryGroupID");
				}
			}
		}else{
			attributeList = getAttributeList();
		}
		
		return attributeList;
	}

	// This builds the union of the LDAP attribute names across all of the report's tables with no
	// duplicates, plus objectSID and objectGUID. It also sets isPhotoAttribPresent as a side
	// effect.
	public ArrayList getAttributeList(Integer reportId){

		ArrayList attributeList = new ArrayList();
		ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);

		for(int i=0; i < tableNames.size();i++){
			ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String) tableNames.get(i),reportId);
			for(int j=0; j < l.size();j++){
				Properties p = (Properties)l.get(j);
				if(!attributeList.contains(p.get("ATTRIB_LDAP_NAME"))){
					attributeList.add(p.get("ATTRIB_LDAP_NAME"));
				}
				String columnName=p.get("ATTRIB_COLUMN_NAME").toString();
				if(columnName.equalsIgnoreCase("PHOTO_FILE")||columnName.equalsIgnoreCase("THUMBNAIL_LOGO")||
						columnName.equalsIgnoreCase("JPEG_PHOTO") || columnName.equalsIgnoreCase("PHOTO_ATTR")){
					isPhotoAttribPresent = true;
				}
			}
		}
		if(!attributeList.contains("objectSID")){
			attributeList.add("objectSID");
		}
		if(!attributeList.contains("objectGUID")){
			attributeList.add("objectGUID");
		}

		return attributeList;
	}

	public ArrayList getGuidAttributeList(){
		ArrayList attributeList = new ArrayList();
		attributeList.add("objectGUID");
		return attributeList;
	}

	public void updateQueue() {}

	/** Hook for updating the object count of the view; does nothing by default. */
	public void updateADObjectsCount() {}


	/** Passes sync errors to the status controller. */
	public void updateErrorStatus(Hashtable errors){
		if(statusController != null){
			statusController.updateErrorStatus(errors);
		}
	}

	/** Waits until the view sync is completed or the sync action is stopped. */
	public void syncCompleted() {

		// Polls every 100 ms while a sync object is set, its view sync is unfinished and stop has
		// not cleared continueSyncAction; with a null syncStatusObject it returns at once.
		while(syncStatusObject != null && !syncStatusObject.isViewSyncCompleted && continueSyncAction){
			if(statusController != null){
				statusController.setWaitingForSync();
			}
			// The UI is refreshed from the database only when updatedCount has reached exactly
			// uiUpdateCount (100 by default) and no UI row update has been recorded yet.
			if(!isUIRowpdated && updatedCount == uiUpdateCount){
				updateUIfromDB();
			}
			try{Thread.sleep(100);}catch(Exception e){e.printStackTrace();}			
		}
	}

	/** This method is called when the report generation is completed. */
	public void completedAction() {
		reportLogger.log(Level.INFO,"Waiting for sync completion : " + generationId);
		// The order matters here: the sync must finish before the queue is updated and posted, or
		// rows still arriving from the sync would be missed by endQueue.
		syncCompleted();
		reportLogger.log(Level.INFO,"Receiving Completed Action " + generationId);
		updateQueue();
		reportLogger.log(Level.INFO,"Updating Completed Action " + generationId);
		endQueue();
		// With a temp result table the cache is written for domainName first, and unless this is a
		// bulk modification the result handle "RDH_" plus resultRegID is stored with the
		// generation details.
		if(useTempTable){
			ObjectUVHCache.getInstance().updateDB(domainName);
			if(isBulkModification){
				ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId,null);
			}else{
				ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId,
						"RDH_"+resultRegID);
			}
		}else{
			ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId,null);
		}
		// isCompleted must be set before the status controller is told, and stop() keeps polling
		// until this flag turns true.
		isCompleted = true;
		// Data reports never post or register with the queue in endQueue, so they are not
		// deregistered here either.
		if(!isDataReport()){
			queue.deRegister(generationId);
		}
		if(statusController != null){
			statusController.setIsCompleted(isCompleted);
		}
		reportLogger.log(Level.FINE,"Completion registered for  : " + generationId);
		// The counters are reset so that the next run on this listener starts counting from zero.
		totalCount = 0;
		updatedCount = 0;
		updateADObjectsCount();
		if(isScheduler){
			resetScheduleAttrMap();
		}
		reportLogger.log(Level.FINE,"CleanupTable starts for reportID  : " + reportId);
		new CleanUpResultTempTable().start(); 
	}

	/** Posts the queued and result data to the database and deregisters. */
	public void endQueue() {
		// Data reports skip posting and deregistering, leaving queueRegID and resultRegID
		// untouched.
		if(!isDataReport()) {
			postNativeData();
			deRegister();
		}
	}

	/** Internal method to post data to all tables.*/
	private void postNativeData() {
		// Once the license is exceeded nothing is posted, but deRegister still runs afterwards, so
		// the registrations are released either way.
		if(!licenseExceed){
			QueueHandler.getInstance().postNativeData(queueRegID);
			// Bulk modification posts its results with fixed flags and ignores resultUseTempFlag
			// and useTempPK.
			if(isBulkModification){
				ResultDataHandler.getInstance().getProcessor().postNativeData(resultRegID,false,false,true);
			}else{
				ResultDataHandler.getInstance().getProcessor().postNativeData(resultRegID, resultUseTempFlag,useTempPK);
			}
		}
	}

	/** Internal method to deregister from queue. */
	private void deRegister() {
		QueueHandler.getInstance().deRegister(queueRegID);
		ResultDataHandler.getInstance().getProcessor().deRegister(resultRegID);
	}

	/** Posts the data to the database and deregisters the queue. */
	public void endTableUpdateQueue() {
		QueueHandler.getInstance().postNativeData(queueRegID);
		QueueHandler.getInstance().deRegister(queueRegID);
		// Clearing the id marks the queue registration as used up, so it is not posted or
		// deregistered a second time.
		queueRegID = null;
	}

	/** The method to be called when the user requests to stop the report. */
	public void stop(HttpServletRequest request) {
		reportLogger.log(Level.INFO,"Receiving Stop Action");
		// Both flags are cleared so that report work and the syncCompleted wait both stop; the
		// call then blocks until completedAction sets isCompleted.
		continueAction = false;
		continueSyncAction = false;
		while(!isCompleted)	{
			try{Thread.sleep(100);}catch(Exception e){e.printStackTrace();}
		}
	}

	/** Common method to find the report is completed or not. */
	@Override
	public boolean isCompleted() {
		// This reports whether the action was stopped, which is not the same as the isCompleted
		// field. It is true only after continueAction has been cleared.
		return !continueAction;
	}

	/** Returns true if child OU's are excluded and only the
	parent OU is to be used in the report generation. */
	public boolean isExcludeChildOU() {
		return isExcludeChildOU;
	}

	/** The sequence to be used to set the various types of buttons at client side. */
	protected void setClientButtons(boolean flag){
		if(out != null){
			out.write("<script> setClientButtons("+flag+"); </script>");
			out.flush();
		}
	}

	/** Method to maintain the status of the active report at the client side
	* as long as the user is waiting to see the result. */
	public void controlUI( PrintWriter o){
		// When no report is running this returns at once and never binds the writer.
		if(isCompleted) return;
		out = o;
		boolean actionSet = false;
		while(!isCompleted && continueAction)
		{
			try{
				if(continueAction && !actionSet){
					setClientButtons(true);
					actionSet = true;
				}
				// The first wait is 700 ms and every later poll waits 200 ms. Because sleepMillis
				// is a field, a listener that is reused keeps the shorter interval.
				Thread.sleep(sleepMillis);
				if(sleepMillis == 700){
					sleepMillis = 200;
				}
			}catch(Exception e){
				e.printStackTrace();
				out.write(MessageFormat.format(rb.getString("admp.reports.common.statmsg.error_occurred_message"),e.getMessage()));
			}
		}
		boolean check = true;
		try{
			// The final buttons and output list are written only when the report actually
			// completed and the client writer still works. A stopped or failed connection skips
			// them.
			if(out == null || out.checkError() || !isCompleted){
				check = false;
			}
		}catch(Exception e){
			check = false;
			e.printStackTrace();
		}
		if(check){
			try{
				setClientButtons(false);
				updateOutList();
				if(out != null){
					out.flush();
				}
			}catch(Exception ex){ex.printStackTrace();}
		}
		// The writer is dropped so that setClientButtons calls made after this one write nothing.
		out = null;
	}
	
	public Criteria getReportFilterCriteria(Criteria crit, ReportReqParams reqParams, ArrayList tableNames) {
		return crit;
	}

	public Criteria getMultiDCReportFilterCriteria(Criteria crit, Long generationId) {
		return getMultiDCReportFilterCriteria(crit, generationId, null);
	}
	
	public Criteria getMultiDCReportFilterCriteria(Criteria crit, Long generationId,ReportFilterConfig reportFilterConfig) {
		return crit;
	}

	public Criteria getReportResultFilterCriteria(ReportReqParams reqParams, Criteria crit) {		
		return crit;
	}

	public JSONArray getRvcFiltersArray(JSONObject reqParams) {		
		JSONArray filters=new JSONArray();
		return filters;
	}

	public Criteria getReportResultFilterCriteria(Criteria crit,ReportReqParams reqParams, ArrayList tableNames) {
		return crit;
	}

	public Criteria getOutputfilterCriteria(Long inputId,ReportReqParams reqParams, Criteria crit) {
		return crit;
	}
	
	public Criteria getReportResultFilterCriteria(HttpServletRequest request,DynaValidatorForm bean, Criteria crit, String inputId) {
		return crit;
	}

	/** Criteria for scheduled reports; returns the given criteria unchanged
	unless overridden. */
	@Override
	public Criteria getScheduledReportFilterCriteria(Criteria crit, ReportFilterConfig reportFilterConfig,ArrayList tableNames) {		
		return crit;
	}
	
	//Common method to get ScheduledReportFilter COndition
	public Criteria getScheduledReportFilterCriteria(Criteria crit, ReportFilterConfig reportFilterConfig,ArrayList tableNames,String inputId) {		
		return crit;
	}

	/** The method which can be overriden if multivalue crit has to be added
	to the filter condition for the individual reports. */
	public Criteria getMultiValueCrit(HttpServletRequest request,String resultTableName, DynaValidatorForm bean,ReportReqParams reqParams) {
		return null;
	}

	// The names are joined with ", ". An empty entry still adds its separator, so {"a","","b"}
	// gives "A, , B", where A and B are the mapped names. A key that is not in the map appends
	// "null".
	protected String getReportDomains(String[] domainList, Hashtable dnDomainNameMap){
		String reportDomains = "";
		if(domainList == null) return reportDomains;
		for(int i=0; i<domainList.length;i++){
			if(i!=0){
				reportDomains = reportDomains + ", ";
			}
			String val = domainList[i];
			if(!val.equalsIgnoreCase("")){
				reportDomains = reportDomains + dnDomainNameMap.get(val);
			}
		}
		return reportDomains;
	}

	// The values are joined as they are, for example ["x","","y"] gives "x, , y". A null list
	// gives "".
	protected String getReportDomains(ArrayList domainList){
		String reportDomains = "";
		if(domainList == null) return reportDomains;
		for(int i=0; i<domainList.size();i++){
			if(i!=0){
				reportDomains = reportDomains + ", ";
			}
			String val = domainList.get(i).toString();
			if(!val.equalsIgnoreCase("")){
				reportDomains = reportDomains + val;
			}
		}
		return reportDomains;
	}

	// Any exception is only printed, so the caller gets back the current generationId, which may
	// be null or left over from an earlier run. The report itself runs on a separate ReportThread.
	public Long generateReportForAPI(Long loginId, ADMPAuthObject authObject, Integer reportId, String domain, Hashtable<String,String> requestParams){
		try {
			this.loginId = loginId;
			this.reportId = reportId;
			String domainName = DomainUtil.getDomainName(domain);			
			Hashtable domains = authObject.getDomainAndOUs();
			Hashtable dnDomainNameMap = (Hashtable) domains.get("dnDomainNameMap");
			ArrayList attributeList = getAttributeList();
			ArrayList containerList = new ArrayList();
			ArrayList ous = ClientAuthorizationUtil.getAuthorizedOUList(authObject, domainName);
			// When the user has no authorized OUs in the domain, the domain itself becomes the
			// only container.
			if(ous != null && ous.size() > 0){
				containerList.addAll(ous);
			}else{
				containerList.add(domain);
			}
			ArrayList objectIds = getObjIdList();
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
			// Note that this is called with the domain name (domainName), while containerList uses
			// the raw domain argument.
			useTempTable=ReportHandler.useTableName(resultTableName);
			ArrayList domainList = new ArrayList<>(Collections.singletonList(domainName));
			attributeList = initiateSync(domainList, attributeList, false);
			checkAttributeList(attributeList);
			ReportThread action = new ReportThread(rb, loginId, containerList, attributeList, this, null);
			action.start();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return generationId;
	}

	public ArrayList getContainerList (HttpServletRequest request, HashMap hash){
    	return ListenerUtil.getContainerList(request, hash);
	}

	public static Criteria getReportFilterCriteria(Criteria crit, JSONObject reqParams, ArrayList tableNames) {
		return crit;
	}

	public Criteria getReportResultFilterCriteria(Criteria crit, JSONObject reqParams, ArrayList tableNames) {
		return crit;
	}

	public HashMap updateAttributeList(Long generationId, Integer reportId, HttpServletRequest request, JSONArray attributeList) {
		return null;
	}

	public void fillInputDetails(String inputTable, JSONObject params, String key, HttpServletRequest request) {
		reportLogger.log(Level.WARNING,"Exception / Error ::"
				+ " Multiple Input value '"
				+ key + "' is skipped for reportId:"
				+ request.getParameter("reportId"));
	}
	
	// This behaves like the array version. Entries must be Strings, otherwise the cast fails, and
	// empty entries still add their separator.
	public String getReportDomains(ArrayList domainList,Hashtable dnDomainNameMap){
		String reportDomains = "";
		if(domainList == null) return reportDomains;
		for(int i=0; i<domainList.size();i++){
			if(i!=0){
				reportDomains = reportDomains + ", ";
			}
			String val = (String)domainList.get(i);
			if(!val.equalsIgnoreCase("")){
				reportDomains = reportDomains + dnDomainNameMap.get(val);
			}
		}
		return reportDomains;
	}

	public void start(Integer reportId, HttpServletRequest request, HttpServletResponse response){
		try{
			HttpSession session = request.getSession();
			loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// loginId is read from the session before this guard, so it is updated even when a run
			// is already active and the call returns early.
			if(!isCompleted) return;
			// The running state is reset before the generation record is created, so a second
			// start is rejected while this one is active.
			isCompleted = false;
			licenseExceed = false;
			continueAction = true;
			statusController.setIsCompleted(isCompleted);
			reportLogger.log(Level.INFO,"Manual report generation for the reportID : " + reportId);
			generationId = ReportHandler.addReportGenerationDetails(reportId,desc,loginId,ReportHandler.MANUAL_GENERATION);
			reportLogger.log(Level.INFO,"Generation ID " + generationId + " generated for the reportID : " + reportId);
			reportLogger.log(Level.FINE,"Fill Input Values for the reportID : " + reportId);
			ListenerUtil.fillInputValues(this, reportId, request);
			ArrayList attributeList = null;
			if(!isDataReport()) {
				reportLogger.log(Level.FINE,"Get attribute List for the generationId : " + generationId);
				attributeList = getAttributeList();
			}
			HashMap containerDetails=(HashMap)request.getAttribute("containerDetails");
			// The request must carry a "containerDetails" attribute, otherwise a
			// NullPointerException is thrown and swallowed by the catch below, leaving isCompleted
			// false.
			ArrayList domains = (ArrayList)containerDetails.get("domains");
			if(domains != null){
				JSONArray domainNamesArray = new JSONArray();
				for(int i =0; i<domains.size();i++){
					domainNamesArray.put(domains.get(i));
				}
				ReportHandler.updateReportGenerationDetailsWithDomainNames(generationId, domainNamesArray.toString());
			}
			useTempTable = ReportHandler.useTableName(resultTableName);
			attributeList = initiateSync(domains,attributeList,false);
			// This hands off to the overload that takes the attribute list. For data reports the
			// list starts as null before initiateSync.
			start(attributeList, request, response);			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

}
