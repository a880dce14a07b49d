/*
 * Builds the Locked Out Users report by querying the domain controllers of every selected domain.
 * start reads the login id from the session and the container details from the request, sets up
 * progress tracking, and hands the work to a background Action thread, so the request returns
 * before any directory data is fetched. The thread walks each domain, each container and each
 * reachable controller, calling doAction. doAction fetches locked-out accounts using the domain
 * lockout duration and the password settings objects. getDBCustomizedValues turns the raw bad
 * password count into a number for the result table.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
* This class serves the Locked Out Users report, collecting
* results from multiple domain controllers.
*/
public class LockedOutUsersListener extends MultiDCListener {
    
    /**
     * Constructor of the class.
     */
    public LockedOutUsersListener() {
        // multiDC is a flag inherited from the parent; while it is true, run calls doAction for
        // every queried controller instead of only setting updateResult.
        multiDC = true;
    }
    


    
    
    /*
     * Adds the attribute keys required for the current columns
     */ 
    protected void checkAttributeList(ArrayList attributeList){
		// Each of the three attributes is appended only when absent, so a second call on the same
		// list adds no duplicates; the caller's list is changed in place, and start later hands
		// that same list to the Action thread and on to doAction.
		if (!attributeList.contains("userAccountControl")) {
			attributeList.add("userAccountControl");
        }
		if (!attributeList.contains("lockoutTime")) {
			attributeList.add("lockoutTime");
        }
		if (!attributeList.contains("msDS-ResultantPSO")) {
			attributeList.add("msDS-ResultantPSO");
        }
    }
  
    
            
    
    
	/**
	*This method performs device specific (AD) data conversion in ListServer.
	*badPwdCount data is returned as a List, so take its first element,
	*convert it to a long and add it to the result list
	*/
	public ArrayList getDBCustomizedValues(String columnName, String ldapName, Properties prop) {
		// The parent's value is kept for every column except BAD_PASSWORD_COUNT, which is matched
		// regardless of case.
		ArrayList ret = super.getDBCustomizedValues(columnName, ldapName, prop);


		if (columnName.equalsIgnoreCase("BAD_PASSWORD_COUNT")) {

			// For this column the parent's result is discarded and replaced by a one-element list.
			// Example: badPwdCount holding ["3"] yields [3L], and no badPwdCount entry yields
			// [0L]. The first element must be a numeric string, otherwise the Long constructor
			// throws NumberFormatException.
			ret = new ArrayList();
			ArrayList badPwdCount = (ArrayList)prop.get("badPwdCount"); 
			if(badPwdCount != null) {
				ret.add(new Long((String)badPwdCount.get(0)));
			} else {
				ret.add(new Long(0));
			}
		}

		return ret;
	}

        /**
     * This is the actual doAction method that should be implemented
	 * for performing the action. This should populate the results in the listener itself.
     */
    public void doAction(String domainName, Long loginId, String distinguishedName,ArrayList attributeList, NativeListener listener) throws Exception {
        // The password settings object list and the domain lockout duration are both passed on to
        // ADHandler.getLockedOutAccounts, which writes its results into the given listener.
        ArrayList psoList = PolicyHandler.getPSObjects(domainName);
        long domLockDur = -1;
        try {
            // -1 marks a failed lookup. Any exception while reading or parsing lockoutDuration is
            // printed, and the fetch is then skipped with only an info log, so that container adds
            // no rows. A policy value that parses to exactly -1 takes the same path.
            domLockDur = Long.parseLong(PolicyHandler.getPolicyProp(domainName,loginId,"lockoutDuration"));
        } catch (Exception e) {
			e.printStackTrace();
            domLockDur = -1;
        }
        if(domLockDur != -1)
            ADHandler.getLockedOutAccounts(domainName,loginId, distinguishedName,attributeList, psoList, domLockDur ,listener);
        else
            reportLogger.log(Level.INFO,"Error in Getting Locked Out Accounts");
    }
    
    
   
    
    /**
     * This method is used to start the action
     * @param attributeList attributes to be fetched for the report
     * @param request request holding the container details of the report
     */
    public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response ) {
    	try {
    		HttpSession session = request.getSession();
    		// The login id goes into the inherited loginId field first because getReportDomains
    		// and the Action thread both use it.
    		loginId =(Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
    		checkAttributeList(attributeList);
    		// If containerDetails is absent, the NullPointerException is caught below and no
    		// thread is started.
    		HashMap containerDetails = (HashMap)request.getAttribute("containerDetails");
    		Hashtable excludeContainerHash = (Hashtable)containerDetails.get("excludeContainerHash");
            Hashtable domainVsExcludeChildOU = (Hashtable)containerDetails.get("domainVsExcludeChildOU");
            Hashtable excludedOUList = (Hashtable)containerDetails.get("excludedOUList");
    		Hashtable dnDomainNameMap = (Hashtable)containerDetails.get("dnDomainNameMap");// No I18N
    		ArrayList containerList = (ArrayList)containerDetails.get("containerList");
    		ArrayList domains = (ArrayList)containerDetails.get("domains");
    		Hashtable reportDomains = getReportDomains(loginId, containerList, dnDomainNameMap);
    		String reportDomain = getReportDomains(domains);
    		getDescription(new Object[]{reportDomain});
            // statusController is initialised with the per-domain map before the thread starts, so
            // progress for all domains exists before any controller is queried.
            statusController.init(reportDomains);
            statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue());      
    		String filterString = "";
    		request.setAttribute("multiDC", true);
    		// start returns as soon as the thread is launched; results and errors reach the
    		// listener's inherited fields, not this method's caller.
    		Action action = new Action(loginId,reportDomains,attributeList,filterString,this, dnDomainNameMap,excludedOUList,domainVsExcludeChildOU);
    		action.start();
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Background worker holding the request's inputs. It reads and writes many fields of the
     * enclosing listener, such as domainName, dcName and errorMessage, which are shared between
     * the thread and the listener.
     */
    private class Action extends Thread {
    	
    	
    	private Hashtable reportDomains = null;
    	private ArrayList attributeList = null;
    	private String filterString = "";  // No I18N
    	private NativeListener listener = null;
    	private Hashtable dnDomainNameMap = null;
    	private Long loginId = null;
    	private Boolean excludeChildOU = null;
    	private Hashtable domainVsExcludeChildOU = null;
        private Hashtable excludedOUList = null;
    	
    	public Action(Long loginId,Hashtable hash,ArrayList attributeList, String filterString, NativeListener li, Hashtable map,Hashtable excludedOUList, Hashtable domainVsExcludeChildOU) {
            this.loginId = loginId;
    		this.reportDomains = hash;
    		this.attributeList = attributeList;
    		this.filterString = filterString;
    		this.listener = li;
    		this.dnDomainNameMap = map;
            this.excludedOUList = excludedOUList;
    		this.domainVsExcludeChildOU = domainVsExcludeChildOU;
    		super.setName("LockedOutUsersActionThread");
    	}
    	
    	public void run() {
    		// Per-run result state on the listener is reset first so values left from an earlier
    		// run do not carry into this one.
    		errorMessage = null;
    		updateResult = false;
    		guidList = new ArrayList();
    		getQueueProps();
            ArrayList multiDCAttributes = getMultiDCAttributes();
            ArrayList objectIds = getObjIdList();
			//register for updates
			queueRegID = QueueHandler.getInstance().registerForUpdate( objectIds , getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate( resultTableName );            
            ArrayList list = new ArrayList();
            Hashtable excludeContainerHash = new Hashtable();
            Hashtable domainprops = new Hashtable();
            // With no domains both loops below do nothing and domainName stays null; the thread
            // still reaches the final wait and completion calls.
            if(reportDomains.isEmpty()) {// No I18N
                domainName = null;
            }
			// This first pass only gathers every domain's containers into one list, which feeds
			// runMultiDCSync and the exclusion map built after it.
			for(Enumeration e = reportDomains.keys(); e.hasMoreElements() ;) {
                domainName = (String)e.nextElement();
                ReportDomain reportDomain_ = (ReportDomain)reportDomains.get(domainName);
                ArrayList containerList = reportDomain_.getContainerList();
                list.addAll(containerList);
                ArrayList dclist = reportDomain_.getDCList();
                domainprops.put(domainName, dclist);
            }
            runMultiDCSync(multiDCAttributes, list, dnDomainNameMap, objectIds,reportDomains);
            useTempTable = ReportHandler.useTableName( resultTableName ) ;
            // Built once from all domains' containers; a container DN found here maps to a Boolean
            // deciding whether its child OUs are excluded, and DNs not found default to FALSE
            // below.
            excludeContainerHash = constructExcludeContainerHash(list,domainVsExcludeChildOU,excludedOUList,null);
            for(Enumeration e = reportDomains.keys(); e.hasMoreElements() ;) {
            // The try covers a whole domain, so an unexpected failure is printed and the loop
            // moves on to the next domain.
            try{
                domainName = (String)e.nextElement(); 
                HDTDomainHandler.getConfiguredValues(domainName,loginId);
                ReportDomain reportDomain_ = (ReportDomain)reportDomains.get(domainName);
                ArrayList containerList = reportDomain_.getContainerList();
                getDomainContainers(containerList, dnDomainNameMap);
                for(int i = 0; i < containerList.size(); i++) {
                    String dn = (String)containerList.get(i);
                    ArrayList dcList = reportDomain_.getDCList();
                    Hashtable domainProps = new Hashtable();
                    domainProps.put(domainName,dcList);
                    boolean error = true;
                    // Default message, kept when no controller for this container has status 0:
                    // error then stays true and this text becomes errorMessage.
                    String errStr = MessageFormat.format(rb.getString("admp.reports.comp_reports.inactive_computers.errstr"), new Object[] { domainName }); // No I18N
                    boolean addAllViewAttributes = true;
					if(!multiDC) {
                    	updateResult = true;
					}
                    for(int j = 0; j < dcList.size(); j++) {
                        Hashtable hash = (Hashtable)dcList.get(j);
                        Integer status = (Integer)hash.get("status");
                        // dcName and dcIndex are listener fields, set before querying so
                        // updateStatus and any error entry refer to the current controller.
                        dcName = (String)hash.get("dcName");
                        dcIndex = j;
                        // Only DCs whose status is 0 are queried; for any other status the DC is
                        // logged as unreachable and the loop moves on to the next DC.
                        if(status.intValue() == 0) {
                            try{
                                updateStatus(dcName);
                                listener.setDomainName(domainName);
                                Boolean isExcludeChildOU = Boolean.FALSE;
                                if(excludeContainerHash != null && excludeContainerHash.containsKey(dn)) {
                                    isExcludeChildOU = (Boolean)excludeContainerHash.get(dn);
                                }
                                listener.setIsExcludeChildOU(isExcludeChildOU);
        		    	    			toBeExecutedAttributeList = attributeList;
								if(multiDC) {
									doAction(domainName,loginId,dn,toBeExecutedAttributeList, listener);
								} 
								updateCompletionStatus();
								error = false;
                            }catch(LocalizedException exc){
                                exc.printStackTrace();
                                errStr = rb.getString("client.reports.InactiveComputersListener.error_while_getting_the_reports_from_the_domain")+" "+domainName+". "+exc.getMessage(rb); // No I18N
                                Hashtable errors = new Hashtable();
     							errors.put("INPUT_NAME", dcName);
     							errors.put("ERROR_MESSAGE", errStr);
    							// errorList is keyed by controller name, so a later failure on the
    							// same controller for another container replaces the earlier
    							// entry.
    							errorList.put(dcName,errors);
    							updateErrorStatus(errors);
    							updateMultiDCStatus(domainName, dcName, "icn-dc-error", null);
                            }catch(Exception ex){
                                ex.printStackTrace();
                                errStr = rb.getString("client.reports.InactiveComputersListener.error_while_getting_the_reports_from_the_domain")+" "+domainName+". "+ex.getMessage();
                                Hashtable errors = new Hashtable();
     							errors.put("INPUT_NAME", dcName);
     							errors.put("ERROR_MESSAGE", errStr);
    							errorList.put(dcName,errors);
        						updateErrorStatus(errors);
    							updateMultiDCStatus(domainName, dcName, "icn-dc-error", null);
                            }
                            status = Integer.getInteger("1");
							updatedCount = 0;
                        } else {
                            AbstractListener.reportLogger.log(Level.INFO,"DC  "+dcName+" is not reachable ");
                            continue;
                        }
                        // try the next DC only when this one failed with error 8007203a
                        if(!error || (error && !errStr.contains("8007203a"))) {
                            // Trace: controllers A and B both have status 0. A fails with a
                            // message containing 8007203a, so the loop goes on to B; B succeeds,
                            // error becomes false and the loop breaks. Had A failed with any other
                            // message, the loop would break here with error still true.
                            break;
                        }
                    }
                    // An error skips the remaining containers of this domain and leaves its
                    // message in errorMessage; later domains are still processed and may overwrite
                    // it. On success updateQueue runs for this container.
                    if(error){
                        errorMessage = errStr;
                        break;
                    } else {
                    	updateQueue();
                    }
                }
            }catch(Exception exp){
                exp.printStackTrace();
            }
        }
			// Called only after every domain has been walked, pairing with the runMultiDCSync call
			// made before the loops; completedAction comes last.
			waitForCompletionAndProcessMultiDCSync();
    	completedAction();
    	}
    }
   
}
