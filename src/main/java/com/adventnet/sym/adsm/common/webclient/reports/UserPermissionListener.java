/*
 * Builds the trustee permissions report: it collects the trustee SIDs, writes a description from
 * the trustee and domain names, then starts an Action thread that walks every trustee and
 * container pair. Two entry points feed that thread: executeTask reads the SIDs from a scheduler
 * ReportFilterConfig, records a report generation and blocks until the work ends, while start
 * reads the SIDs from request attributes and returns at once. fillInputDetails saves the chosen
 * objects and stores them on the request, where start reads them under the "trustee" key. The
 * thread and its outer listener share inherited fields such as domainName, generationId, guidList,
 * errorMessage and isCompleted.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/*
This class handles the trustee report listing the permissions of the selected users on AD objects.
*/
public class UserPermissionListener extends AbstractNTFSReportsListener {

	 /**
	 * Gets the category ID of the report
	 * @return categoryId Category Id
	 */
	@Override
	public Long getCategoryId() {
		Long categoryId = new Long(-1);
		return categoryId;
	}
    
	 public void getDescription(Object[] args)
    {
        // MessageFormat places args into the localized pattern; both callers pass two values, the
        // trustee text first and the domain list second.
        desc = MessageFormat.format(rb.getString("admp.reports.other_reports.user_permissions_objs.reportdesc_access_perm_on_ad_objects_for_user_of_the_domain"), args);
    }
    
    protected void checkAttributeList(ArrayList attributeList)
    {
        // The attribute is added only when absent, so calling this more than once never adds it
        // twice.
        if(!attributeList.contains("userAccountControl"))
            attributeList.add("userAccountControl");
    }


    /**
     * Does nothing for this report.
     */
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
    {
	
	}
    
    /**
     * Does nothing for this report.
     */
    public void doAction(String domainName, Long loginId, String distinguishedName, String trusteeSID, ArrayList attributeList, NativeListener listener) throws Exception
    {
		
	}
    
    /**
     * Method for executing a scheduler task.
     * @param containerList container list
     * @param dnDomainNameMap the containerLabel as key and domain name as value 
     * @param reportFilterConfig the report filter config
     */
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig)	{
		// The five-argument version never reads the two exclusion tables, so passing null for them
		// changes nothing.
		executeTask(containerList, dnDomainNameMap,null,null,reportFilterConfig);
	}
		
	 /**
	* Method for executing a scheduler task.
	* @param containerList container list
	* @param dnDomainNameMap the containerLabel as key and domain name as value 
	* @param domainExcludeOuList excluded OU list
	* @param domainVsExcludeChildOU exclude child OU details
	 * @param reportFilterConfig the report filter config
	*/
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap,Hashtable domainExcludeOuList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig){
		try {
			// The loginId field is set first because the DN lookup, the generation record and the
			// Action thread all use it.
			this.loginId = reportFilterConfig.getLoginId();
			  String trusteeSID = "";
			 // isCompleted is cleared before the thread starts; the wait loop below ends only once
			 // it turns true again.
			 isCompleted = false;
			 ArrayList<String> sidList = new ArrayList<String>();
			for (AdmpInput admpInput :reportFilterConfig.getInputList()) {
				if(admpInput.getIsMultiple()) {
					for (FcOption fcOption : admpInput.getMultipleInput()) {
						// Only multi-valued inputs whose option label matches SID_STRING (ignoring
						// case) add a SID; trusteeSID keeps the last one, and stays "" if none
						// match.
						if(fcOption.getLabel().equalsIgnoreCase("SID_STRING")) {
							trusteeSID	 = fcOption.getValue();
							sidList.add(trusteeSID); 
						}
					}
				}
			}
			// The domain comes from the first container only; an empty containerList makes get(0)
			// throw, the catch below handles it, and no generation is recorded.
			domainName =(String) dnDomainNameMap.get(containerList.get(0));
			 // Only the last collected SID is resolved, and its DN is used just for the
			 // description.
			 String dn = UserHandler.getUserDN(domainName, trusteeSID, loginId);
			 String schedulerDomains = getSchedulerDomains(containerList, dnDomainNameMap);
		
			 getDescription(new Object[]{dn, schedulerDomains});
			 
			 // generationId must be set before the thread starts, because run registers each queue
			 // update under it.
			 generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId, reportFilterConfig.getGenerationType());
			 
			 Action action = new Action(loginId,containerList, getAttributeList(reportFilterConfig), this, dnDomainNameMap,sidList);
			action.start();
			
			// Polls every 200 ms, so the scheduler thread is held until the Action thread
			// finishes.
			while(!isCompleted) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Runs only after the wait loop ends, so the generation row is updated once every
			// trustee and container pair has been tried.
			ReportHandler.updateReportGenerationDetails(generationId,1 , desc, loginId);
		}
		catch (Exception e) {
			// Any failure before the thread starts is printed, and the generation row is then left
			// without its final update.
			e.printStackTrace();
		}
	}
	
    /**
     * Thread to perform the action
     */
    public class Action extends Thread {
        private ArrayList containerList = null;
        private ArrayList attributeList = null;
        private NativeListener listener = null;
        private Hashtable dnDomainNameMap = null;
        private ArrayList<String> trusteeSIDList = null;
        /**
         * This field shadows the listener's own loginId, so the thread keeps the id it was given
         * even if the outer field changes.
         */
        private Long loginId = null;
        
        /**
         * Constructor
         * @param loginId login id
         * @param list container list
         * @param attributeList selected attribute list
         * @param li native listener
         * @param map the containerLabel as key and domain name as value
         * @param sidList trustee SID list
         */
        public Action(Long loginId,ArrayList list, ArrayList attributeList, NativeListener li, Hashtable map, ArrayList<String> sidList) {
        	// The constructor stores the caller's lists and map as given, so changes the caller
        	// makes later are seen by the thread.
        	this.loginId = loginId;
            containerList = list;
            this.attributeList = attributeList;
            listener = li;
            dnDomainNameMap = map;
            trusteeSIDList = sidList;
            super.setName("UserPermissionListenerActionThread");
        }

        /**
         * run
         */
        public void run() {
            // guidList is an outer field and is reset on each run.
            guidList = new ArrayList();
			// The queue properties are read once and reused for every registration in the loops.
			Hashtable tableProps = getQueueProps();
			// The outer loop runs per trustee and the inner loop per container, so 2 SIDs and 3
			// containers give 6 doAction calls.
			for(String trusteeSID : trusteeSIDList) 
			{
            for(int i = 0; i < containerList.size(); i++) {
				try {
                String dn = (String)containerList.get(i);
				// This writes the outer domainName field, so the listener and inherited code see
				// the current container's domain.
				domainName = (String) dnDomainNameMap.get(dn);
				queue.registerForUpdation(baseTableName, generationId, tableProps);
				listener.setDomainName(domainName);
                System.out.println("Datas for the Report ID " + reportId + ", " + "Attribute List : " + attributeList + ", Trustee : " + trusteeSID + " Distinguished Name : " + dn);
                doAction(domainName, loginId, dn, trusteeSID, attributeList, listener);
				updateQueue();
                }
                catch(LocalizedException excep){
                    // A failure ends only the current pair; the loop goes on, and errorMessage
                    // keeps only the last error.
                    errorMessage = excep.getMessage(rb);
		    System.out.println("LocalizedException in UserPermissionListener :-" + errorMessage);
                }
				catch(Exception e)
				{
				e.printStackTrace();
				errorMessage = e.getMessage();
				}
            }
			}
            // The counters are reset and completedAction is called after all pairs have been
            // tried, even when some of them failed.
            updatedCount=0;
			totalCount=0;
            completedAction();
        }
    }
    
    public void fillInputDetails(String inputTable, JSONObject params, String key, HttpServletRequest request) {
    		try {
			// A missing selectedDomain or key throws a JSONException, which is caught below, so
			// nothing is put on the request.
			String domain = params.getString("selectedDomain");
				JSONObject selectedObjects = params.getJSONObject(key);
				ArrayList valuesList = new ArrayList();
				 // Each key is an object id and its value is the display name; every row gets the
				 // name, the DN resolved in the selected domain, the id and the current
				 // generationId.
				 Iterator<String> idIter = selectedObjects.keys();
				 while(idIter.hasNext()) {
					 String id = idIter.next();
					 String inputName = selectedObjects.getString(id);
					 Hashtable inputs = new Hashtable();
					 inputs.put("INPUT_NAME", inputName);
					 String dn = CommonUtil.getDistinguishedName(domain, id);
					 inputs.put("DISTINGUISHED_NAME", dn);
					 inputs.put("INPUT_OBJECT_ID", id);
					 inputs.put("REPORT_GENERATION_ID", generationId);
					 ListenerUtil.fillValues(inputTable, reportId, inputs, generationId);
					 valuesList.add(inputs);
				 }
				 // The rows are stored under the same key, which is where start later reads the
				 // "trustee" list.
				 request.setAttribute(key, valuesList);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response) {
		Locale locale = request.getLocale();
		// The bundle is loaded from the request locale before getDescription uses rb.
		rb = ResourceBundleMgr.getInstance().getBundle(locale);
		try {
			HttpSession session = request.getSession();
			Long loginId  = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			checkAttributeList(attributeList);
			ArrayList trusteelist = (ArrayList)request.getAttribute("trustee");
			String trusteeSID = "";
			ArrayList<String> sidList =  new ArrayList<String>();
			String trusteeName = "";
			// Names are joined with ", ", so the inputs "A" and "B" give "A, B"; a missing trustee
			// attribute makes the list null, and the catch below handles it.
			for (int i = 0; i < trusteelist.size(); i++) {
				Hashtable inputValues =  (Hashtable) trusteelist.get(i);
				trusteeSID = (String) inputValues.get("INPUT_OBJECT_ID");
				if(trusteeName != null && !trusteeName.isEmpty()) {
					trusteeName = trusteeName+ ", " +(String) inputValues.get("INPUT_NAME");
				}else {
					trusteeName = (String) inputValues.get("INPUT_NAME");	
				}
				sidList.add(trusteeSID);
			}
			// containerDetails must hold dnDomainNameMap, containerList and domains, or the casts
			// and calls that follow fail.
			HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
            Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
            ArrayList containerList = (ArrayList) containerDetails.get("containerList");
			ArrayList domains = (ArrayList) containerDetails.get("domains");
			String reportDomains = getReportDomains(domains);
			getDescription(new Object[]{trusteeName, reportDomains});
			// This path starts the thread and returns without waiting and without adding
			// generation details.
			Action action = new Action(loginId, containerList, attributeList, this, dnDomainNameMap,sidList);
            action.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
