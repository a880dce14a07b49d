/*
 * Compares the settings of several selected GPOs of one domain and stores the differing,
 * duplicated and combined settings as report data. start reads the login id and JSON params from
 * the HTTP request, sets the description and makes sure the session holds a GPOMgmtBean. It then
 * hands the work to an Action thread and returns. For each GPO the thread writes an XML report
 * into a per-generation folder, parses it, and merges its security and ADMX settings into shared
 * JSON accumulators. It then derives differences and duplicates, passes the result to the status
 * updater, records the folder and resource bundle in the bean, and signals completion.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtBean;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.gpomgmt.GPOParser;
import com.adventnet.sym.adsm.common.webclient.statusupdater.ReportStatusUpdater;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompareGPOSettingsListener extends AbstractListener {
    
    public CompareGPOSettingsListener() {
        // Set in the constructor, so the flag is already in place before start runs.
        setIsDataReport(true);
    }
    
    /**
     * Empty, like doAction below: the overridden start neither changes attributes nor calls
     * doAction.
     */
    @Override
    protected void checkAttributeList(ArrayList attributeList) {
        
    }

    @Override
    protected void doAction(String domainName, Long loginId,
            String distinguishedName, ArrayList attributeList,
            NativeListener listener) throws Exception {
        
    }
    
    @Override
    public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // params must be a JSON object holding selectedGPOs and selectedDomain, which Action
            // reads later. Malformed JSON throws here, the catch below only prints it, and no
            // thread starts.
            JSONObject  params = new JSONObject(request.getParameter("params"));
            // containerDetails must already be set on the request, and its domains list is used
            // only for the description.
            HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
            ArrayList domains = (ArrayList) containerDetails.get("domains");
            String reportDomains = getReportDomains(domains);
            getDescription(new Object[] { reportDomains });
            // Creates the bean on first use, because Action stores the XML folder and bundle in it
            // at the end.
            if(session.getAttribute("GPOMgmtBean")==null){
                session.setAttribute("GPOMgmtBean", new GPOMgmtBean());
            }
            GPOMgmtBean gpoMgmtBean = (GPOMgmtBean) session.getAttribute("GPOMgmtBean");
            // this is passed as the NativeListener, so the thread's isCompleted checks read the
            // state of this same listener.
            Action action = new Action(loginId, params, gpoMgmtBean, this);
            action.start();
        } 
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Worker thread that also reads generationId, reportId, statusController and rb from the
     * enclosing listener.
     */
    public class Action extends Thread {
        private Long loginId = null;
        private JSONObject requestParams = null;
        private NativeListener listener = null;
        private GPOMgmtBean gpoMgmtBean = null;   
    
        public Action(Long loginId, JSONObject params, GPOMgmtBean gpoMgmtBean,NativeListener nativeListener) {
            this.loginId = loginId;
            this.requestParams = params;
            this.listener = nativeListener;
            this.gpoMgmtBean = gpoMgmtBean;
            super.setName("CompareGPOSettingsActionThread");
        }
        
        public void run() {
            // When a caught exception ends the loop, whatever was put in so far, possibly nothing,
            // is still handed to setData.
            JSONObject resultantData = new JSONObject();
            JSONObject selectedGPOs = requestParams.getJSONObject("selectedGPOs");
            reportLogger.log(Level.INFO, "CompareGPOs selectedList :: "+selectedGPOs.toString());
            String domainName = requestParams.getString("selectedDomain"); 
            
            // One folder per generationId, and each GPO's XML is written there as gpoId.xml.
            String filePath = GPOReportResultUtil.getPathForGPO(String.valueOf(generationId));
            
            Iterator<String> gpoItr = selectedGPOs.keys();
            JSONObject folderAndSettingDetails = new JSONObject();
            JSONArray allFolderIds = new JSONArray();
            JSONObject folderNameVsIds = new JSONObject();
            JSONObject gpoIdVsName = new JSONObject();
            JSONArray allSettingsIds = new JSONArray();
            JSONObject settingNameVsIds = new JSONObject();
            String dcLocale = null;
            List supportedLanguages = Arrays.asList(GPOMgmtUtil.SUPPORTED_LANGS);
            // Starts as the listener's bundle and is replaced when a report names a new supported
            // locale.
            AdventNetResourceBundle dcRb = rb;
            try {
                while(gpoItr.hasNext()) {
                    String gpoDN = gpoItr.next();
                    // Keys are GPO distinguished names containing a braced GUID, and the braced
                    // part, braces included, is validated. A key without braces makes substring
                    // throw, which ends up in the generic catch.
                    if(!CommonUtil.isValidGuid(gpoDN.substring(gpoDN.indexOf("{"), gpoDN.indexOf("}")+1))) {
                        reportLogger.log(Level.INFO, "Invalid gpo dn :: "+gpoDN+" loginId :: "+loginId);
                        return;
                    }
                    // The same GUID without braces, e.g. CN={X},CN=Policies gives X, keys the file
                    // name and the results.
                    String gpoId = gpoDN.substring(gpoDN.indexOf("{")+1, gpoDN.indexOf("}"));
                    String reportPath = filePath+File.separator+gpoId+".xml";
                    Properties gpoDetailProps = GPOMgmtUtil.getGPODetails(gpoDN, "GPO_DN");
                    // statusController may be null, and then progress is not reported but the GPO
                    // is still processed.
                    if(statusController != null) {
                        statusController.setTaskObject(gpoDetailProps.getProperty("displayName"));
                        statusController.setProgressTask(StatusUpdater.TASKCODE.GETTING_SETTING_DETAILS_OF_GPO.getValue());
                    }
                    Properties props = ADHandlerGPO.getGPOReport(domainName, loginId, gpoId, "xml", reportPath, listener);
                    String message = props.getProperty("error");
                    reportLogger.log(Level.FINE, "GetGPOReport returnResult :: "+props);
                    // An empty error means success. Any other value is a resource key, and its
                    // localized text is reported while the whole comparison stops with no data
                    // set.
                    if(!message.equals("")){
                        Hashtable errors = new Hashtable();
                        errors.put("ERROR_MESSAGE", rb.getString(message));
                        updateErrorStatus(errors);
                        completedAction();
                        return;
                    }
                    // Tracks the previous report's locale: a change is logged, and the bundle is
                    // rebuilt only when the locale differs and is listed in SUPPORTED_LANGS. For
                    // example, with en then an unsupported xx, the en bundle stays in use while
                    // dcLocale becomes xx.
                    if(props.containsKey("locale")){
                        String temp = props.getProperty("locale");
                        if(dcLocale!=null && !temp.equals(dcLocale)){
                            reportLogger.log(Level.INFO, "Locale of gpo ::"+gpoDetailProps.getProperty("displayName")+" is different new :: "+temp+"old :: "+dcLocale);
                        }  
                        if((dcLocale==null || !temp.equals(dcLocale)) && supportedLanguages.contains(temp)){
                            dcRb = new AdventNetResourceBundle(new Locale(temp));
                        }
                        dcLocale = temp;
                    }
                    // Parsed with the newest bundle, so GPOs after a locale switch get texts in
                    // the new language.
                    JSONObject gpoDetails = GPOParser.parseGpoReport(reportPath, domainName, dcRb, reportId);
                    JSONArray configTypes = gpoDetails.getJSONArray("configTypes");
                    // Only these two sections of each configuration type are merged, and any other
                    // parsed section is ignored.
                    String[] supportedSettings = { "securitySettings", "admxSettings" };
                    gpoIdVsName.put(gpoId, gpoDetails.getString("gpoName"));
                    for(int i=0; i<configTypes.length(); i++) {
                        boolean isMachineFolder = false;
                        String configType = configTypes.getString(i);
                        // Only a Computer type, matched without regard to case, marks settings as
                        // machine-side, and any other type, e.g. User, does not.
                        if(configType.equalsIgnoreCase("Computer")){
                            isMachineFolder = true;
                        }
                        JSONObject configTypeDetails = gpoDetails.getJSONObject(configType);
                        for(int j=0; j<supportedSettings.length; j++) {
                            boolean isADMX = false;
                            String section = supportedSettings[j];
                            if(section.equals("admxSettings")) {
                                isADMX = true;
                            }
                            // optJSONObject yields null for an absent section, and that section is
                            // then skipped.
                            JSONObject sectionDetails = configTypeDetails.optJSONObject(section);
                            if(sectionDetails != null) {
                                // The accumulators are shared across all GPOs and keyed by gpoId,
                                // which is what lets the later steps compare one GPO with another.
                                GPOReportResultUtil.insertIntoResultant(gpoId, sectionDetails, allFolderIds, allSettingsIds, folderNameVsIds, settingNameVsIds, folderAndSettingDetails, isADMX,isMachineFolder,dcRb,null);
                            }
                        }
                    }
                    // Checked after each GPO, so a stop request ends the loop while the partial
                    // results are still compared and stored.
                    if(listener.isCompleted()) {
                        break;
                    }
                }
                // Rebuilt from its string form, so adding the id lists leaves the accumulated
                // object untouched.
                JSONObject allSettings = new JSONObject(folderAndSettingDetails.toString());
                allSettings.put("allFolderIds", allFolderIds);
                allSettings.put("gpoIdVsName", gpoIdVsName);
                // Each call gets its own fresh copy, so any change getDifferenceOrDuplicate makes
                // to its input cannot reach the other result or the all entry.
                JSONObject differentSettings = GPOReportResultUtil.getDifferenceOrDuplicate(new JSONObject(allSettings.toString()), true);
                JSONObject duplicates =GPOReportResultUtil.getDifferenceOrDuplicate(new JSONObject(allSettings.toString()), false );
                resultantData.put("difference", differentSettings);
                resultantData.put("duplicate", duplicates);
                resultantData.put("all",allSettings);
                resultantData.put("domainName", domainName);
                resultantData.put("text",GPOReportResultUtil.getLocaleSpecificTexts(dcRb));
            } catch(LocalizedException le) {
                le.printStackTrace();
                Hashtable errors = new Hashtable();
                // A LocalizedException is rendered with the listener's bundle, while other
                // exceptions use their raw message.
                errors.put("ERROR_MESSAGE",le.getMessage(rb));
                updateErrorStatus(errors);
            } catch (Exception e) {
                e.printStackTrace();
                Hashtable errors = new Hashtable();
                errors.put("ERROR_MESSAGE",e.getMessage());
                updateErrorStatus(errors);
            }
            ((ReportStatusUpdater)statusController).setData(resultantData);
        // Saves, under generationId in the session's bean, the XML folder together with the bundle
        // used to parse it.
        gpoMgmtBean.putFilePath(String.valueOf(generationId),filePath);
        gpoMgmtBean.putGPOReportRb(generationId, dcRb);
        // Signals completion only after the data and the bean entries are set.
        completedAction();
        }       
    }
   
}
