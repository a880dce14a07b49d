/*
 * Handles an API request that moves one or more groups into a destination OU after checking the
 * caller's rights on the requested domain. checkAuthorization reads the auth object from the
 * request, flags an unknown domain and checks action id 1054. fillResultFormat turns a failed
 * check into one SEVERE entry, using invalidDomain to pick the message. commitMobileRequest loads
 * the listener class configured for report 4005 and resolves the domain and its naming context.
 * For each input group it checks the API limit, looks up the group and the OU, runs the move
 * through a form bean stored in the session, and reads the outcome back from ADSMModifyGroupResult
 * into outputFormat.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutFieldGroup;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutSubTab;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutSubTabGroup;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutTab;
import com.adventnet.sym.adsm.common.server.layout.component.FcSelectContainer;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class MMoveGroupCommitListener extends MobileCommitListener {

    /**
     * Set by checkAuthorization; commitMobileRequest declares its own local of the same name and
     * does not use this field.
     */
    ADMPAuthObject authObject;
    /**
     * Set only when the domain lookup returns no properties; fillResultFormat reads it to choose
     * its message, so checkAuthorization must run first.
     */
    boolean invalidDomain = false;

    public MMoveGroupCommitListener(HttpServletRequest request) {
        super(request);
    }

    /**
     * Returns false when the domain details are empty (and flags invalidDomain), and also when any
     * exception is thrown, since isAuthorized then stays false; otherwise the answer comes from
     * the domain action map checked against action id 1054.
     */
    public boolean checkAuthorization() {
        boolean isAuthorized = false;
        try {
            authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT"); //NO I18N
            Properties domainProp = DomainUtil.getDomainDetails(domainName);
            if(domainProp.isEmpty()) {
                invalidDomain=true;
                return false;
            }
            Hashtable domainVsIds = authObject.getDomainActionMap();
            isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, 1054L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAuthorized;
    }

    /**
     * Adds exactly one object to outputFormat with status SEVERE: the localized not-configured
     * text formatted with domainName when invalidDomain is set, otherwise "Access Denied".
     */
    public void fillResultFormat() {
        JSONObject errorJson = new JSONObject();
        try{
            if(invalidDomain) {
                errorJson.put("statusMessage", MessageFormat.format(rb.getString("admp.api.domain_settings.domain_not_configured"), domainName));
            }else {
                errorJson.put("statusMessage", "Access Denied"); //NO I18N
            }
            errorJson.put("status", "SEVERE"); //NO I18N
            outputFormat.put(errorJson);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void commitMobileRequest() {
        try {
            // Each element is an object carrying sAMAccountName; a missing or malformed parameter
            // throws here and the outer catch leaves outputFormat empty.
            JSONArray inputFormat = new JSONArray(request.getParameter("inputFormat")); //NO I18N
            String ouStr = request.getParameter("destination");//NO I18N
            // Takes the first RDN of the destination DN and drops its first three characters, e.g.
            // "OU=Sales,DC=corp,DC=com" gives "Sales".
            String ouName = ouStr.split(",")[0].substring(3);
            String escapedOuName = CommonUtil.escapeString(ouName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
            // String.replace acts on every occurrence of ouName in the DN, not only the first RDN.
            ouStr = ouStr.replace(ouName, escapedOuName);
            Integer reportId = new Integer(4005);
            ModifyUserListener listener = null;
            String domainNamingContext = "";//NO I18N
            String domainName = "";//NO I18N
            Hashtable dnDomainNameMap = null;
            // The first ADSMReports row of report 4005 names the listener class, which is loaded
            // by reflection; it must be a ModifyUserListener or the cast throws.
            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");//NO I18N
            String className = (String) r.get("CLASS_NAME");// NO I18N
            Class classToInvoke = Class.forName(className.trim());
            listener = (ModifyUserListener) classToInvoke.newInstance();
            listener.init(request, r);
            listener.setRb(ResourceBundleMgr.getInstance().getBundle());
            listener.setPolicyStatusMap(new HashMap<>());
            // dnDomainNameMap maps naming contexts to domain names and is used only when the
            // caller passes a DN.
            Hashtable domains = HDTDomainHandler.getDomainsAndOUs(loginId);
            dnDomainNameMap = (Hashtable) domains.get("dnDomainNameMap");
            domainName=ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
            // This local shadows the domainName used in checkAuthorization. A value like
            // "DC=corp,DC=com" is looked up in the map to get the domain name, while a plain name
            // gets its naming context from DomainUtil.
            if (domainName.startsWith("DC=")) {
                domainNamingContext = domainName;
                domainName = (String) dnDomainNameMap.get(domainNamingContext);
            } else {
                domainNamingContext = DomainUtil.getDefaultNamingContext(domainName);
            }
            ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT"); //NO I18N
            listener.setDomainVsIds(authObject.getDomainActionMap());
            listener.setAuthorizedDomainOUHash(authObject.getDomainOUsMap());
            // The loop stops at the first group that hits the API limit or whose OU is not found;
            // entries already added stay in outputFormat and later groups are skipped.
            for (int i = 0; i < inputFormat.length(); i++) {
                if(hasAPILimitExceeded(APIRequestsCountHandler.MOVE_GROUP_API_ID)){    
                    JSONObject message = new JSONObject();
                    message.put("Error",rb.getString("admp.api.mgmt.api_limit_exceeded"));//NO I18N
                    outputFormat.put(message);
                    return;
                }
                JSONObject inputGrp = (JSONObject) inputFormat.get(i);
                Properties grpDetails = getGroupDetails((String) inputGrp.get("sAMAccountName")); //NO I18N
                // This lookup does not depend on the loop index, so it gives the same result on
                // every iteration.
                Properties ouDetails = getOuDetails("DISTINGUISHED_NAME",ouStr); //NO I18N
                if (ouDetails.size() == 0){
                    JSONObject message = new JSONObject();
                    message.put("Error", rb.getString("admp.mgmt.grp_mgmt.invalid_ou_name")); //NO I18N
                    outputFormat.put(message);
                    return;
                }
                // An unknown group gets status "0" and the loop moves on to the next group.
                if(grpDetails.size()==0){
                    JSONObject message = new JSONObject();
                    message.put("sAMAccountName", (String) inputGrp.get("sAMAccountName")); //NO I18N
                    message.put("statusMessage", rb.getString("admp.mgmt.grp_mgmt.invalid_group_name")); //NO I18N
                    message.put("status","0");//NO I18N
                    outputFormat.put(message);
                }
                else{
                    // The returned id is used below as REPORT_GENERATION_ID to find the result
                    // row; a value of zero or less skips the group without adding any entry.
                    Long res = listener.searchGroup(request, domainName, (String) inputGrp.get("sAMAccountName"), loginId); //NO I18N
                    if (res > 0) {
                        String[] guids = new String[]{grpDetails.getProperty("OBJECT_GUID")};
                        FcExecuteFormBean fcExecuteFormBean = new FcExecuteFormBean();
                        HttpSession session = request.getSession();
                        // The bean is put into the session under FcExecuteFormBean, replacing any
                        // earlier one, and only then initialized from the request.
                        session.setAttribute("FcExecuteFormBean", fcExecuteFormBean); //NO I18N
                        fcExecuteFormBean.initForExecution(request, false, true);
                        fcExecuteFormBean.getExecuteFormLayout().setSelectedIamApps(fcExecuteFormBean.getIamApps(),null);
                        FcLayout layout=fcExecuteFormBean.getExecuteFormLayout();
                        // Walks to the first field of the first field group of the first sub-tab
                        // of the first tab; the next line casts it to FcSelectContainer, which
                        // throws if the layout holds anything else there.
                        FcLayoutField lf=(((((((layout.getFcLayoutTabList()).get(0)).getFcLayoutSubTabGroupList().get(0)).getFcLayoutSubTabList().get(0)).getFcLayoutFieldGroupsList().get(0))).getFcLayoutFieldsList().get(0));
                        FcSelectContainer sc=(FcSelectContainer)lf.getIComponent();
                        // Pointing the select container at the escaped destination DN and the
                        // stored DN sets the target OU for the move.
                        sc.setDn(ouStr);
                        sc.setGuidObj(ouDetails.getProperty("DISTINGUISHED_NAME"));
                        // Moves the single group GUID within the resolved naming context; its
                        // result is then read back by generation id and group GUID.
                        listener.manageGroup(loginId, request.getRemoteHost(), authObject, guids, new String[]{domainNamingContext}, fcExecuteFormBean, this.getModule(), authToken);
                        Criteria c = new Criteria(Column.getColumn("ADSMModifyGroupResult", "REPORT_GENERATION_ID"), res, 0); //NO I18N
                        c = c.and(new Criteria(Column.getColumn("ADSMModifyGroupResult", "OBJECT_GUID"), guids[0], 0)); //NO I18N
                        DataObject dobj = DataAccess.get("ADSMModifyGroupResult", c);
                        Row row = dobj.getRow("ADSMModifyGroupResult"); //NO I18N
                        // No matching row is reported as status "0" with a no-results message.
                        if (row == null) 
                        {
                            JSONObject message = new JSONObject();
                            message.put("sAMAccountName", (String) inputGrp.get("sAMAccountName")); //NO I18N
                            message.put("statusMessage", rb.getString("admp.mgmt.user_mgmt.common.text.no_results_available_pls_try_different_search")); //NO I18N
                            message.put("status","0"); //NO I18N
                            outputFormat.put(message);
                        }
                        else
                        {
                            JSONObject message = new JSONObject();
                            String statusMessage = (String) row.get("MESSAGE"); //NO I18N
                            String status;
                            // Only "Successfully Modified." (any case) counts as success; any
                            // other stored message is returned as it is with status "0".
                            if(statusMessage.equalsIgnoreCase("Successfully Modified.")) //NO I18N
                            {
                                status = "1";
                                // Usage counters go up by one per successful move, and only when
                                // the license restricts this API.
                                if(isAPIRestrictedByLicense(APIRequestsCountHandler.MOVE_GROUP_API_ID)){
                        	        APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.MOVE_GROUP_API_ID, 1);
                        	        ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.move_group_api",METrackerConstantsUtil.OBJECTS_COUNT, 1L,this.loginId, false, false); //NO I18N
                                }
                            }
                            else
                            {
                                status = "0";
                            }
                            message.put("sAMAccountName", (String) inputGrp.get("sAMAccountName")); //NO I18N
                            message.put("status",status); //NO I18N
                            message.put("statusMessage",statusMessage); //NO I18N
                            outputFormat.put(message);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends processing; entries added before it remain in outputFormat and
            // nothing else tells the caller.
            e.printStackTrace();
        }
    }
}
