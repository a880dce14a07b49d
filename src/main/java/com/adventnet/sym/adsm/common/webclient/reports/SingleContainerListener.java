/*
 * Runs a report over the containers chosen in the request on its own worker thread. start reads
 * the container details and, for report ids 520, 523 and 528, keeps only the selected GPOs
 * delegated to the technician. If filtering empties that set it records an error and finishes;
 * otherwise it starts Action. Action resets per-run state, then for each container resolves its
 * domain, registers the queue, calls doAction (the GPO overload whenever a GPO set was built) and
 * updates the queue. It ends by adding totalCount to the result table count and calling
 * completedAction.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SingleContainerListener extends AbstractNTFSReportsListener {

    /**
     * Static logger the worker thread uses for progress and count messages.
     */
    protected static Logger reportLogger = Logger.getLogger("ReportLogger");


    @Override
    public Long getCategoryId() {
        // Returns -1 for every instance.
        Long categoryId = new Long(-1);

        return categoryId;
    }

    @Override
    protected void checkAttributeList(ArrayList attribList) {

        // Swaps objectSID for objectGUID: remove drops only the first match, and add appends even
        // if objectGUID is already present.
        attribList.remove("objectSID");

        attribList.add("objectGUID");

    }

    /**
     * Collects the selected containers from the "domains" request parameter.
     *
     * @param request
     * @param reportBean
     * @return the selected containers
     */
    @Override
    public ArrayList getContainerList(HttpServletRequest request, ReportBean reportBean) {
        ArrayList selectedDNList = new ArrayList();

        String[] selectedDNs = request.getParameterValues("domains");

        // The null check in the loop condition turns a missing "domains" parameter into an empty
        // list.
        for (int i = 0; selectedDNs != null && i < selectedDNs.length; i++) {
            selectedDNList.add(selectedDNs[i]);
        }

        return selectedDNList;
    }

    @Override
    protected void doAction(String domain_name, Long custId, String containerName, ArrayList attribList, NativeListener listener) throws Exception {
        System.out.println("this is working");
    }

    /**
     * Receives the keys of the filtered GPO JSON as a list.
     */
    protected void doAction(String domain_name, Long custId, String containerName, ArrayList attribList, NativeListener listener, ArrayList selectedGPOs) throws Exception {
        System.out.println("this is working");
    }

    public class Action extends Thread
    {

        private ArrayList<String> containerList = null;
        private ArrayList<String> attributeList = null;
        private NativeListener listener = null;
        private Hashtable dnDomainNameMap = null;
        private Long loginId = null;
        /**
         * Null when the report has no GPO selection; then the plain doAction overload is used.
         */
        private JSONObject selectedGPOs = null;

        public Action(Long loginId, ArrayList containerList, ArrayList<String> attributeList, NativeListener listener, Hashtable dnDomainNameMap,JSONObject selectedGPOs)
        {
            this.loginId = loginId;
            this.containerList = containerList;
            this.attributeList = attributeList;
            this.listener = listener;
            this.dnDomainNameMap = dnDomainNameMap;
            this.selectedGPOs = selectedGPOs;
            super.setName("SingleContainerListenerActionThread");
        }

        @Override
        public void run()
        {
            // Clears the outer listener's error message, id list and update count before the loop,
            // so each run starts fresh.
            errorMessage = null;
            guidList = new ArrayList();
            updatedCount = 0;
            Hashtable table = getQueueProps();
            // Makes sure temp/result_data under the server.home system property exists before any
            // container is processed.
            FileManager.createDirectoryIfNotPresent(System.getProperty("server.home") + File.separator+"temp"+File.separator+"result_data");
            for (int i = 0; i < containerList.size(); i++) {
                try {
                    //Geeting the Container and the DN from the ArrayList
                    String ou_DN = containerList.get(i);
                    // Overwrites the outer domainName for each container; a DN missing from the
                    // map gives null.
                    domainName = (String) dnDomainNameMap.get(ou_DN);
                    //update the queue
                    queue.registerForUpdation(baseTableName, generationId, table);
                    reportLogger.log(Level.INFO, "Getting the Empty Groups from the domain " + domainName);
                    if (selectedGPOs != null) {
                            Iterator<String> keys = selectedGPOs.keys();
                            ArrayList<String> selectedGPOList = new ArrayList<String>();

                            while (keys.hasNext()) {
                                String key = keys.next();
                                selectedGPOList.add(key);
                            }
                            doAction(domainName, loginId, ou_DN, attributeList,listener, selectedGPOList);
                        } else {
                              doAction(domainName, loginId, ou_DN, attributeList,listener);
                        }
                    updateQueue();
                    // Reports 523, 524 and 528 process only the first container; only a successful
                    // call reaches this break.
                    if(reportId == 523 || reportId == 524 ||reportId == 528){
                        break;
                    }
                } catch (LocalizedException localizedException) {
                    localizedException.printStackTrace();
                    errorMessage = localizedException.getMessage(rb);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    errorMessage = ex.getMessage();
                }
            }
            reportLogger.log(Level.INFO, "Completed the Reports Count : " + totalCount);
            // Count and completion run after the loop, even when every container failed.
            ResultDataUtil.incrementCount(resultTableName, totalCount);
            completedAction();
        }
    }

    @Override
    public void start(ArrayList attribList, HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject admpAuthObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            //Check the attribList for Each type of report
            checkAttributeList(attribList);
            HashMap<String, Object> containerInfo = (HashMap) request.getAttribute("containerDetails");
            Hashtable excludeContainerHash = (Hashtable) containerInfo.get("excludeContainerHash");
            Hashtable dnDomainNameMap = (Hashtable) containerInfo.get("dnDomainNameMap");
            ArrayList<String> containerList = (ArrayList<String>) containerInfo.get("containerList");
            ArrayList<String> domainList = (ArrayList<String>) containerInfo.get("domains");
            String selectedDomain = this.getReportDomains(domainList);
            this.getDescription(new Object[]{selectedDomain});
            JSONObject selectedGPOs = null;
            // keep only the selected GPOs that are delegated to the logged-in technician
            if (reportId == 520 || reportId == 523 || reportId == 528) {
                JSONObject params = new JSONObject(request.getParameter("params"));
                // The selected GPOs map keys to values; the values are joined into the text shown
                // in the error.
                HashMap selectedGPOMap = (HashMap) params.getJSONObject("selectedGPOs").toMap();
                ArrayList<String> listOfGPOs = HelpdeskUtil.getDelegatedGPOList(params.getString("selectedDomain"), loginId, actionId, admpAuthObject);
                String gpo = String.join(", ", selectedGPOMap.values());
                // removeIf returns true if any key was dropped. With selection {a, b} and
                // delegated [a], b is removed and the run goes on with {a}; with delegated [c],
                // both go and the map is empty; an empty selection removes nothing and proceeds.
                boolean bSelectGPO = selectedGPOMap.keySet().removeIf(s-> !listOfGPOs.contains(s));
                // An error is raised only when filtering removed something and nothing is left;
                // the thread is then not started.
                if(bSelectGPO && selectedGPOMap.isEmpty()) {
                    // The message names every originally selected GPO, not just the removed ones,
                    // and completedAction(false) ends the run without a thread.
                    this.fillErrorMessage(gpo, MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), gpo));
                    this.completedAction(false);
                    return;
                }
                // Filtered keys are wrapped back into JSON for the Action thread.
                selectedGPOs= new JSONObject(selectedGPOMap);
            } 
            Action action = new Action(loginId, containerList, attribList, this, dnDomainNameMap, selectedGPOs);
            action.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Wraps the input name and message under INPUT_NAME and ERROR_MESSAGE for updateErrorStatus;
     * any exception is printed and swallowed.
     */
    private void fillErrorMessage(String inputName, Object message) {
        try {
            Hashtable msgTab = new Hashtable();
            msgTab.put("INPUT_NAME",inputName);
            msgTab.put("ERROR_MESSAGE",message);
            this.updateErrorStatus(msgTab);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
