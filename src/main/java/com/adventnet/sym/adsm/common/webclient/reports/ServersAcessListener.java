/*
 * Builds a report of servers (computers) and their permission entries, on top of the shared
 * objects-access listener. start(Integer, ...) begins a manual run: it clears completion state,
 * records a generation id, fills inputs from the request and runs initiateSync, then calls
 * start(ArrayList, ...). That method registers a result-data table and blocks on a security-ACE
 * sync. It then starts the inherited Action thread, whose doAction feeds each fetched object to
 * addRow. completedAction flushes and deregisters the result data, waits for the view sync and
 * then marks the run complete, so the two start methods, addRow and completedAction share
 * totalCount, updatedCount, isCompleted, resultRegID, generationId and adSyncStatusObject.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ServersAcessListener extends ObjectsAccessListener
{
    /**
     * Status of the sync started in triggerSync; completedAction polls it and hands it to the
     * status controller.
     */
    private ADSyncStatusObject adSyncStatusObject;
    @Override
    public void doAction(String domain_name, Long custId, String containerName, String listener_id, ArrayList attribList, NativeListener listener) throws Exception
    {
        ADHandler.getServersWithPermission(domain_name,custId,containerName,listener_id,attribList,listener);
    }
    
    @Override
    public void addRow(Properties properties)
    {
        // With no licence limit or no report id, continueAction is cleared and the row is dropped,
        // which stops further rows.
        if(noOfObjects == null || reportId == null){
            this.continueAction = false;
            System.out.println("Number Of Objects exceeded beyond the License Limit");
            return;
        }
        // The text "unlimited", in any letter case, skips the count check.
        if(!noOfObjects.equalsIgnoreCase("unlimited")){
            try{
                int noOfObjectInt = Integer.parseInt(noOfObjects);
                // The limit applies only to report ids below 100 or when the limit is exactly 100.
                // With limit "50" and totalCount 50, report id 10 stops here, but report id 200
                // goes on.
                if((reportId < 100 && totalCount >= noOfObjectInt)||(totalCount >= noOfObjectInt && noOfObjectInt == 100)){
                    this.continueAction = false;
                    System.out.println("Number Of Objects exceeded beyond the License Limit");
                    return;
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            // The value from getGuid keys both the unique-id lookup and the result row; a null
            // value skips the row without counting it.
            String netBIOSName = getGuid(properties);
            if(netBIOSName == null){
                // ignoring the the current record.
                return;
            }
            // Rows outside the OUs the technician may see are dropped before totalCount is
            // incremented.
            if (!isOUAuthorised(properties, reportId)) {
                return;
            }
            //incrementing the total record by one.
            totalCount++;
            final Hashtable allDetailsTable = new Hashtable();
            final Properties extraProps = new Properties();
            //Data is need for updating the ui only for this variable
            if(updatedCount < 1){
                viewAttributeList=ReportAttributeHandler.getInstance().getViewAttributesList(reportId,"computer", loginId);
            }
            // The object class is resolved from baseTableName on the first row only and reused for
            // the rest of the run.
            if(objClass == null ){
                this.objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(this.baseTableName);
            }
            // Maps the key, object class id and current domain to the cached unique id that is
            // added to guidList.
            String resourceId = ObjectUVHCache.getUniqueIdForGuid(netBIOSName,objClass.getId(),this.domainName );
            // adding the record to result data cache.
            ResultDataHandler.getInstance().getProcessor().updateData(resultRegID, ResultDataUtil.getDBString(resultTableName, generationId, netBIOSName,addlResultIps));
            // Only the first 100 rows' ids are kept, judged by updatedCount rather than
            // totalCount.
            if (updatedCount < 100) {
                guidList.add(resourceId);
            }
            // The row is pushed to the UI directly when isUIRowpdated is set or updatedCount lies
            // in [25, uiUpdateCount); otherwise the UI is reloaded from the database.
            if (isUIRowpdated || ( updatedCount >= 25 && updatedCount < uiUpdateCount)) {
                updateUICount(extraProps, null,netBIOSName);
            } else {
                updateUIfromDB();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void start(Integer reportType,HttpServletRequest request,HttpServletResponse response)
    {
        try {
            HttpSession session = request.getSession();
            loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            // Runs only when the previous generation has finished, so a second request while a run
            // is active does nothing.
            if (isCompleted) {
                isCompleted = false;
                licenseExceed = false;
                this.continueAction = true;
                this.statusController.setIsCompleted(false);
                reportLogger.log(Level.INFO, "Manual report generation for the reportID : " + reportType);
                //Get Report ID to fetch proper data's
                generationId = ReportHandler.addReportGenerationDetails(reportType, this.desc, loginId, ReportHandler.MANUAL_GENERATION);
                //filling the input values from the request parameters
                ListenerUtil.fillInputValues(this,reportType,request);

                ArrayList attribList = null;
                if(!isDataReport()){
                    attribList  = getAttributeList();
                }
                // Needs the "containerDetails" request attribute; without it a
                // NullPointerException is caught at 123 and no run starts.
                HashMap<String,Object> containerInfo =  (HashMap)request.getAttribute("containerDetails");
                ArrayList<String> domainList =  (ArrayList<String>)containerInfo.get("domains");
                // Set before initiateSync, whose returned attribute list replaces the one built
                // above and is what the second start receives.
                useTempTable = Boolean.TRUE;
                attribList = initiateSync(domainList,attribList,Boolean.FALSE);
                start(attribList,request,response);
            }   
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void start(ArrayList attribList,HttpServletRequest request,HttpServletResponse response){
        try {
            HttpSession session = request.getSession();
            Long loginID = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            //Check the attribList for Each type of report
            checkAttributeList(attribList);
            JSONObject params = new JSONObject(request.getParameter("params"));
            Map reportInfo=new HashMap();
            
            reportInfo.put("trusteesList",request.getAttribute("trusteesList"));
            HashMap<String,Object> containerInfo =  (HashMap)request.getAttribute("containerDetails");
            Hashtable excludeContainerHash = (Hashtable)containerInfo.get("excludeContainerHash");
            Hashtable dnDomainNameMap = (Hashtable)containerInfo.get("dnDomainNameMap");
            ArrayList<String> containerList =  (ArrayList<String>)containerInfo.get("containerList");
            ArrayList<String> domainList =  (ArrayList<String>)containerInfo.get("domains");
            // Reduces the domain list to the single domain used for the description, the sync and
            // the worker thread.
            String selectedDomain = this.getReportDomains(domainList);
            this.getDescription(new Object[]{selectedDomain});
            System.out.println(this.resultTableName);                    
            // The registration id must exist before the thread starts, since addRow writes to it
            // and completedAction posts and deregisters it.
            this.resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(this.resultTableName);
            this.statusController.setProgressTask(StatusUpdater.TASKCODE.FETCTING_MANAGER_USERS.getValue());
            // Records progress 0 for this generation; completedAction later records 1.
            ReportHandler.updateReportGenerationDetails(generationId, 0, this.desc, loginID,indexPattern);
            //USING SAME OBJECTSAccessListener ACTION THREAD
            triggerSync(selectedDomain);
            // Only the first container is passed on; an empty list throws here, is caught at 153
            // and no thread starts.
            Action action = new ObjectsAccessListener.Action( loginID, selectedDomain, reportInfo, attribList, this, containerList.get(0));
            action.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void triggerSync(String domainName){
        // Stores the returned status object so completedAction can wait on its view-sync flag.
        this.adSyncStatusObject  = ADSyncUtil.runSyncAndWaitForCompletion(domainName, "SECURITY_ACES_REPORTS", StrUtil.getList(ADSyncConstants.SECURITY_ACES_SYNC_ATTR), Boolean.FALSE, Boolean.FALSE, Boolean.TRUE);
    }
    @Override
    public void completedAction(){
        // Finishing steps run in order: sync completion, queue, tables, then posting the native
        // data before the registration is removed.
        this.syncCompleted();
        this.updateQueue();
        updatetables();
        ResultDataHandler.getInstance().getProcessor().postNativeData(this.resultRegID, Boolean.FALSE,Boolean.FALSE);
        ResultDataHandler.getInstance().getProcessor().deRegister(this.resultRegID);
        ReportHandler.updateReportGenerationDetails(generationId, 1, this.desc ,loginId);
        // Exposes the sync status to the UI only when both the controller and a status object
        // exist.
        if(this.statusController != null && this.adSyncStatusObject != null){
            this.statusController.setSyncStatusObject(adSyncStatusObject);
        }
        // Polls every 100 ms until the view sync completes or continueSyncAction is cleared,
        // holding the worker thread meanwhile.
        while(this.continueSyncAction && this.adSyncStatusObject != null && !this.adSyncStatusObject.isViewSyncCompleted){
            if(this.statusController != null){
                this.statusController.setWaitingForSync();
            }
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // isCompleted is set only after the wait, so start(Integer, ...) refuses a new run until
        // then.
        this.isCompleted = true;
        queue.deRegister(generationId);
        if(this.statusController != null){
            this.statusController.setIsCompleted(this.isCompleted);
        }
        // Counters are reset so the next run starts from zero.
        totalCount=0;
        updatedCount=0;
    }
    
    @Override
    public String getOutputFilterLabelText()
    {
        // Resource key for the output filter label, resolved by the caller.
        return "admp.reports.server_report.text.showing_servers_of";        
    }
}
