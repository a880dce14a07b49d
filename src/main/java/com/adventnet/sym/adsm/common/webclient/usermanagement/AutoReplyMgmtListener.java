/*
 * Applies mailbox automatic-reply settings to a batch of users, either from a form request or from
 * a JSON input, by building one PowerShell Set-MailboxAutoReplyConfiguration command per user.
 * Each performMgmtAction copies the reply settings (times, internal and external messages, disable
 * flag, domain) into instance fields. It then registers a StatusUpdater whose class is named in
 * the result-view configuration and starts a background ModifyAction or ModifyCSVAction, returning
 * the result-view JSON without waiting. modifyUser reads those shared fields, so one instance
 * carries the settings of one request. Each user is checked for license and OU authorization
 * before the command runs and is audited whatever the outcome.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AutoReplyMgmtController;
import com.adventnet.sym.adsm.common.server.usermanagement.IAutoReplyMgmtListener;
import com.adventnet.sym.adsm.common.server.usermanagement.MgmtController;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor fixes the report and result-view ids, so every instance works on the same
 * configuration rows and the same action id.
 */
public class AutoReplyMgmtListener extends AutoReplyAbstractListener implements IAutoReplyMgmtListener {

    int operationId;
    boolean isAuthorised = false;
    String usageLocation = "";
    ArrayList<Properties> licenseDetails = new ArrayList<Properties>();
    ArrayList auditPropList = new ArrayList();
    ArrayList<String> servicePlanNames = new ArrayList<>();
    /**
     * An empty starttime means the reply is not scheduled: modifyUser then sends AutoReplyState
     * Enabled instead of Scheduled, and the summary omits the time row.
     */
    String starttime = "";
    String endtime = "";
    String internalmessage = "";
    String externalmessage = "";
    String domainName = "";
    /**
     * When true, modifyUser only sets AutoReplyState Disabled and ignores the messages and times.
     */
    Boolean dontSend = false;
    /**
     * Only when true is the external message sent, with ExternalAudience All; otherwise
     * ExternalAudience is None.
     */
    Boolean setExternalMessage = false;
    Long loginId;
    AdventNetResourceBundle rb;
    public Hashtable domainVsIds=new Hashtable();
    public Hashtable authorizedDomainOUHash=null;
    /**
     * Re-evaluated on every modifyUser call, so a limit reached partway through a batch stops the
     * remaining users.
     */
    protected boolean isLicenseExceeded=false;
    /**
     * Used by checkAuthorization to look up delegated OUs when OU-based delegation is on; it must
     * be set by a performMgmtAction before any user is modified.
     */
    public ADMPAuthObject authObject;
    /**
     * Filled by init from the report details row of reportId and passed to the delegated-OU
     * lookup.
     */
    public long actionid;
    /**
     * Selects the ADSMRVCDataConfiguration row whose CLASS_NAME names the StatusUpdater to
     * instantiate.
     */
    public int rvc_id;
    public String helplink="";
    
    /**
     * Loads every SERVICE_NAME from ADSMWAADServicePlanDetails into servicePlanNames, then runs
     * init. Any exception is printed and swallowed, so a failed query also skips init, leaving
     * helplink empty and actionid at 0.
     */
    public AutoReplyMgmtListener() {
        super();
        this.rvc_id=225;
        this.reportId=1050;
         try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMWAADServicePlanDetails"));
        sq.addSelectColumn(Column.getColumn("ADSMWAADServicePlanDetails", "UNIQUE_ID"));
        sq.addSelectColumn(Column.getColumn("ADSMWAADServicePlanDetails", "SERVICE_NAME"));
        
        DataObject dataObj = CommonUtil.getPersistence().get(sq);
        if (dataObj != null) {
        Iterator it = dataObj.getRows("ADSMWAADServicePlanDetails");
        while (it.hasNext()) {
        Row r = (Row) it.next();
        this.servicePlanNames.add((String)r.get("SERVICE_NAME"));
        }
        }
        // Must follow the reportId assignment above, because init derives the help link and action
        // id from it.
        init();
        } catch (Exception e) {
        e.printStackTrace();
        }
    } 
       
    /**
     * Form-driven entry point. Authorization data comes from the ADMP_AUTH_OBJECT session
     * attribute and settings from request parameters. Any exception is printed and whatever JSON
     * was built so far is returned, which may be empty.
     */
    @Override
    public JSONObject performMgmtAction(Integer reportId, JSONArray selectedUsers, HttpServletRequest request, Long loginId, AdventNetResourceBundle rb) {
    JSONObject rvcJsonObject = new JSONObject();
        try {
             HttpSession session = request.getSession();
            authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            domainVsIds = authObject.getDomainActionMap();
            authorizedDomainOUHash = authObject.getDomainOUsMap();
            // The parameter is named generationIdd; if it is missing, Long.valueOf throws, and the
            // method returns an empty object.
            Long generationId = Long.valueOf(request.getParameter("generationIdd"));
            Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration", "RVC_ID"), rvc_id, 0);
            DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
            Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
            String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
            // The handler class is loaded by name from the configuration row and keyed by
            // generationId, so progress for this run is recorded under that id.
            StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();
            AutoReplyMgmtController.getInstance().addStatusUpdator(generationId, statusUpdater);
            
            //initialize auto reply settings
            starttime = request.getParameter("starttime");
            endtime = request.getParameter("endtime");
            String escapedIns = request.getParameter("internalmessage");
            String escapedExt = request.getParameter("externalmessage");
            // Both message parameters are required, since URLDecoder.decode throws on null; each
            // is decoded as UTF-8 before being stored.
            internalmessage = URLDecoder.decode(escapedIns, "UTF-8");
            externalmessage = URLDecoder.decode(escapedExt, "UTF-8");
            domainName = request.getParameter("domainName");
            this.loginId = loginId;
            this.rb = rb;
            this.baseTableName = "ADSMUserGeneralDetails";
            // Boolean.valueOf is true only for "true" in any case; a missing parameter gives
            // false.
            dontSend = Boolean.valueOf(request.getParameter("dontsend"));
            setExternalMessage = Boolean.valueOf(request.getParameter("setExternalMessage"));
            initAttributeList(reportId);
           
            Properties properties = new Properties();
            
            // Values 0 or 1 treat selectedUsers as a list of users; 2 or higher treat it as row
            // indexes into an uploaded CSV identified by userCreationID.
            Integer selectedObjectsView = Integer.parseInt(request.getParameter("selectedObjectsView"));
            Long userCreationID = null;
            JSONArray headerJsonArray = null;
            if (selectedObjectsView < 2) {
                ModifyAction action = new ModifyAction(generationId, selectedUsers, loginId, reportId, request.getRemoteHost(), rb, domainName,"AutoReplyActionThread");
                action.start();
            } else {
                String domainName1 = request.getParameter("domainName");
                 userCreationID = Long.parseLong(request.getParameter("userCreationID"));
                 headerJsonArray = new JSONArray(request.getParameter("headerJsonArray"));
                // The two name arrays are listed in matching order: UserPrincipalName with
                // LOGON_NAME and ObjectId with OBJECT_GUID.
                String[] mandatoryLdapAttrNames = {"UserPrincipalName","ObjectId"};
                String[] nativeParamNames = {"LOGON_NAME", "OBJECT_GUID"};
                ModifyCSVAction action = new ModifyCSVAction(generationId, selectedUsers, headerJsonArray, userCreationID, loginId, reportId, domainName1, request.getRemoteHost(), rb, mandatoryLdapAttrNames, nativeParamNames,"ARModifyCSVActionThread");
                action.start();
            }
            
            // Built after the thread starts, so the response is returned while the action is still
            // running, as isReportRunning says.
            rvcJsonObject = ResultViewDataHandler.getRVCConfigJson(0, rvc_id, null, rvcDataObject, rb, 1L);
            rvcJsonObject.put("isReportRunning", true);
            rvcJsonObject.put("generationId", generationId);
            JSONObject json = new JSONObject();
            if (selectedObjectsView < 2) {
                json.put("isCsvMgmt", false);
                json.put("selectedUsersList", selectedUsers);
            } else {
                json.put("isCsvMgmt", true);
                json.put("userCreationID", userCreationID);
                json.put("headerJsonArray", headerJsonArray);
                json.put("userIndexes", selectedUsers);
            }
            // customParams is stored as a JSON string, not a nested object.
            rvcJsonObject.put("customParams", json.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rvcJsonObject;
    }
    
    /**
     * JSON-driven entry point. The login id comes from the ADMP_SESSION_LOGIN_ID session
     * attribute, and the StatusUpdater is registered with MgmtController and given the display
     * attributes. Like the other entry point, it swallows exceptions and returns the partial JSON.
     */
    public JSONObject performMgmtAction(JSONObject inputParams, HttpServletRequest request) {
        JSONObject rvcJsonObject = new JSONObject();
        try {
            
             HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            authObject = FcExecuteFormFlow.getAuthObject(request);
            Long generationId = inputParams.getLong("generationId");
            
            Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration", "RVC_ID"), rvc_id, 0);
            DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
            Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
            String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
            StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();
            MgmtController.getInstance().addStatusUpdator(generationId, statusUpdater);
            statusUpdater.setDisplayAttributes(inputParams.getJSONArray("displayAttributes"));
            // If the reply is not time-based, starttime and endtime keep their current values,
            // which are empty on a fresh instance, so modifyUser enables the reply without a
            // schedule.
            Boolean isAutoReplyTimeBased = inputParams.optBoolean("IsAutoReplyTimeBased",false);
            //initialize auto reply settings
            if(isAutoReplyTimeBased){
            // Hour and minute are joined with a colon, e.g. StartHr 14 and StartMin 5 give "14:5".
            String startTime = inputParams.get("StartHr").toString()+":"+inputParams.get("StartMin").toString();
            String endTime = inputParams.get("EndHr").toString()+":"+inputParams.get("EndMin").toString();
            SimpleDateFormat sdf24hrs = new SimpleDateFormat("HH:mm");
            SimpleDateFormat sdf12hrs = new SimpleDateFormat("hh:mm a");
            // "14:5" parses with HH:mm and reformats as "02:05 PM" (AM/PM text follows the default
            // locale), giving the ReplyStartDate value, a space, then that time.
            starttime = inputParams.get("ReplyStartDate").toString() + " " + sdf12hrs.format(sdf24hrs.parse(startTime));
            endtime = inputParams.get("ReplyEndDate").toString() + " " + sdf12hrs.format(sdf24hrs.parse(endTime));
            }
            internalmessage = inputParams.optString("InsideMessage","");
            externalmessage = inputParams.optString("OutsideMessage","");
            this.baseTableName = "ADSMUserGeneralDetails";
            // dontSend is true only when IsSendAutoReply is exactly "dontSend"; a missing key
            // throws and aborts the request.
            dontSend = inputParams.get("IsSendAutoReply").toString().equals("dontSend");
            setExternalMessage = inputParams.optBoolean("IsSendOutsideMsg",false);
            domainName = inputParams.getString("domainName");
            this.loginId = loginId;
            rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONArray selectedUsers = inputParams.getJSONArray("selectedUsers");
            // The reportId from the input drives initAttributeList, but the actions below are
            // built with the reportId field set in the constructor.
            initAttributeList(inputParams.getInt("reportId"));
            Boolean isCSV = inputParams.optBoolean("isCSV", false);
            Long userCreationID = null;
            if(!isCSV){
                ModifyAction action = new ModifyAction(generationId, selectedUsers, loginId,reportId, request.getRemoteHost(), rb,domainName,"AutoReplyActionThread1");
                action.start();
            }else{
                userCreationID = inputParams.getLong("userCreationID");
                JSONArray headerJsonArray = inputParams.getJSONArray("headerJsonArray");
                String[] mandatoryLdapAttrNames = {"UserPrincipalName", "ObjectId"};
                String[] nativeParamNames = {"LOGON_NAME", "OBJECT_GUID"};
                ModifyCSVAction action = new ModifyCSVAction(generationId, selectedUsers, headerJsonArray, userCreationID, loginId, reportId, domainName, request.getRemoteHost(), rb, mandatoryLdapAttrNames, nativeParamNames,"ARModifyCSVActionThread1");
                action.start();
            }
            
        rvcJsonObject = ResultViewDataHandler.getRVCConfigJson(reportId, rvc_id, null, rvcDataObject, rb, 1L);
        rvcJsonObject.put("isReportRunning", true);
        rvcJsonObject.put("generationId", generationId);
        // Adds the label/value rows from getSummaryViewData, built from the fields just set.
        rvcJsonObject.put("summaryViewData", getSummaryViewData());
        if(isCSV){
            rvcJsonObject.put("isCSV", true);
            rvcJsonObject.put("userCreationID", userCreationID);
        }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rvcJsonObject;

    }

    /**
     * Builds label/value rows in which labels and yes/no values are resource keys and the messages
     * are raw text flagged to render as HTML. The domain row always comes first; when dontSend is
     * set, only a "no" row follows. JSONArray.put returns the array itself, which makes the early
     * return possible. Exceptions are printed and leave the rows added so far.
     */
    private JSONArray getSummaryViewData() {
        JSONArray summaryViewData = new JSONArray();
        try {
            summaryViewData.put(new JSONObject().put("label", "admp.ad_explorer.text.domain_name").put("value", this.domainName));
            if(this.dontSend)
                return summaryViewData.put(new JSONObject().put("label", "admp.mgmt.user_mgmt.cre_single_user.heading_exchange_send_auto").put("value", "admp.mgmt.user_mgmt.common.input.no"));
            
            summaryViewData.put(new JSONObject().put("label", "admp.mgmt.user_mgmt.cre_single_user.heading_exchange_send_auto").put("value", "admp.mgmt.user_mgmt.common.input.yes"));
            summaryViewData.put(new JSONObject().put("label", "admp.mgmt.user_automation.auto_reply.inputs.inside_org").put("value", this.internalmessage).put("renderAs", "HTML"));
            if(this.setExternalMessage)
                summaryViewData.put(new JSONObject().put("label", "admp.mgmt.user_automation.auto_reply.inputs.outside_org").put("value", this.externalmessage).put("renderAs", "HTML"));
            // The time row appears only when a start time exists and shows the two values joined
            // by " - ".
            if(!this.starttime.isEmpty()){
                JSONObject timeSummary = new JSONObject();
                timeSummary.put("label", "admp.mgmt.user_mgmt.cre_single_user.heading_exchange_server_send_replies");
                timeSummary.put("value", this.starttime + " - " + this.endtime);
                summaryViewData.put(timeSummary);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return summaryViewData;
    }
  

    /**
     * Decides whether the object with the given GUID lies in an OU the login may manage. With the
     * OU_BASED_DELEGATION parameter on, it uses the delegated OU and exclude map for actionid and
     * denies when there is none. Otherwise it uses the login's plain OU list. An empty OU list
     * allows every object. Any exception leaves the result false.
     */
    public boolean checkAuthorization(String domainName, Long loginId, String guid) {
        boolean ret = false;
        HashMap ouAndExcludeMapForAction = null;
        ArrayList ouList;
        if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
            ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionid, authObject);
            if (ouAndExcludeMapForAction == null)
                return false;
            ouList = new ArrayList(ouAndExcludeMapForAction.keySet());
        }
        else
            ouList = HelpdeskUtil.getOUList(domainName, loginId);
            
        try {
            if (ouList.size() != 0) {
                ArrayList attribList = new ArrayList();
                attribList.add("distinguishedName");
                // The GUID must be wrapped in braces, e.g. "{abc}" becomes "abc"; without them,
                // substring(0, -1) throws and authorization is denied.
                guid = guid.substring(guid.indexOf("{")+1,guid.lastIndexOf("}"));
                Properties prop = ADHandler.getObjectFromGUID(domainName, loginId, guid, attribList);
                String dn = (String)((ArrayList) (prop.get("distinguishedName"))).get(0);
                // Without delegation, a match needs an OU DN inside the domain's default naming
                // context and an object DN ending with that OU DN, compared case-insensitively.
                // For example, CN=A,OU=Sales,DC=x,DC=com matches OU=Sales,DC=x,DC=com.
                if (ouAndExcludeMapForAction == null) {
                    for (int i = 0; i < ouList.size(); i++) {
                        String distinguishedName = (String) ouList.get(i);
                        String domainDN = DomainUtil.getDefaultNamingContext(domainName);
                        if (distinguishedName.toLowerCase().endsWith(domainDN.toLowerCase())) {
                            if (dn.toLowerCase().endsWith(distinguishedName.toLowerCase())) {
                                return (ret = true);
                            }
                        }
                    }
                } else {
                    ret = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);
                }
            } else {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Builds one audit entry of attribute name and value; modifyUser collects these in
     * setAttributeList for TechAuditAPI.
     */
    public Properties setPropperties(String name, String val) {
        Properties p = new Properties();
        p.put("ATTRIB_LDAP_NAME", name);
        p.put("ATTRIB_VALUE", val);
        return p;
    }

    /**
     * Applies the auto-reply to one user and returns a localized status. The result starts as the
     * DLL-load error text and changes only on a license error, a denied authorization, or an
     * executed command. Inner exceptions are swallowed, so the audit below runs in every case with
     * the last result. setAttributeList grows with the values sent and reaches the audit.
     */
    @Override
    public String modifyUser(String guid, String uniqueValueNativeParamName, Hashtable audit_info, DataObject auditDataObj,
            Object userDetail, Properties exchangeServerDetails, ArrayList setAttributeList, Hashtable userValues) {
        String result = rb.getString("admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll");
        try {
            try {
                // Entry 1004 of userValues is used as the object's DN for the PowerShell call.
                String objDN = (String) userValues.get(1004);
                this.isLicenseExceeded = CommonUtil.isLicenseExceeded("userMgmt");
                if (this.isLicenseExceeded) {
                    result = rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error");
                } else if (checkAuthorization(domainName, this.loginId, guid)) {
                    if (guid.charAt(0) == '{') {
                        guid = guid.substring(guid.indexOf("{") + 1, guid.indexOf("}"));
                    }
                    PowerShellCommand powerShellCommand = new PowerShellCommand("Set-MailboxAutoReplyConfiguration");
                    powerShellCommand.setIdentity(guid);
                    
                    if(dontSend){
                        powerShellCommand.addParameter("AutoReplyState","Disabled");
                        setAttributeList.add(setPropperties("AutoReplyState","Disabled"));
                    }else{
                    
                        // A start time selects Scheduled with StartTime and EndTime, e.g. the
                        // ReplyStartDate value followed by 02:05 PM; otherwise the reply is
                        // Enabled indefinitely.
                        if (starttime.length() > 0) {
                            powerShellCommand.addParameter("AutoReplyState","Scheduled");    
                            powerShellCommand.addParameter("StartTime",starttime);
                            powerShellCommand.addParameter("EndTime",endtime);
                            setAttributeList.add(setPropperties("StartTime",starttime));
                            setAttributeList.add(setPropperties("EndTime",endtime));
                            setAttributeList.add(setPropperties("AutoReplyState","Scheduled"));
                        } 
                        else
                        {
                            powerShellCommand.addParameter("AutoReplyState","Enabled");
                            setAttributeList.add(setPropperties("AutoReplyState","Enabled"));
                        }
                        // %username% in any case is rewritten to %name% before formatting against
                        // this user's userValues. The shared field is overwritten, but the rewrite
                        // is idempotent, so later users get the same text.
                        internalmessage = internalmessage.replaceAll("(?i)%username%","%name%");
                        String val = FormatClientUtil.getFormatValueForCustomScript(internalmessage, userValues, domainName,"");
                        setAttributeList.add(setPropperties("InternalMessage", val));
                        powerShellCommand.addParameter("InternalMessage", val);
                        if (this.setExternalMessage) {
                             externalmessage = externalmessage.replaceAll("(?i)%username%","%name%");
                            String val1 = FormatClientUtil.getFormatValueForCustomScript(externalmessage, userValues, domainName,"");
                            setAttributeList.add(setPropperties("ExternalMessage", val1));
                            powerShellCommand.addParameter("ExternalAudience", "All");
                            powerShellCommand.addParameter("ExternalMessage", val1);
                            
                        } else {
                            powerShellCommand.addParameter("ExternalAudience","None");
                        }
                    }
                    String error;
                    // With no Exchange server details, the command is not run and the result keeps
                    // its initial DLL-load message.
                    if(exchangeServerDetails!=null){
                        error = ADHandler.executePowershellCMD(this.domainName, this.loginId,  objDN, powerShellCommand, exchangeServerDetails);
                        // The string returned by executePowershellCMD is treated as a resource key
                        // and translated.
                        result = rb.getString(error);
                    }
                } else {
                    result = rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.not_authorised_user");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.mgmt.user_mgmt.mgmtname.auto_reply"), uniqueValueNativeParamName,
                    tenantId, setAttributeList, new ArrayList(), new ArrayList(), result.toString(),
                    (Long) audit_info.get("object_id"), auditDataObj, rb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies the user's NAME under keys 81 and 82, HOME_MDB under 250 and the status under 702.
     * Properties rejects null values, so a missing NAME or HOME_MDB, or a null status, throws
     * NullPointerException.
     */
    @Override
    public Properties updateStatus(Properties userProp, String statusMessage) {
        Properties resProp = new Properties();
        resProp.put(81, userProp.getProperty("NAME"));
        resProp.put(82, userProp.getProperty("NAME"));
        resProp.put(250, userProp.getProperty("HOME_MDB"));
        resProp.put(702, statusMessage);
        return resProp;
    }

    private boolean isAuthorized(int operationId, String tenantId, HttpServletRequest request) {

        Long actionId = 0L;
        switch (operationId) {
            case 1:
                actionId = 41102L;
                break;
            case 2:
                actionId = 41103L;
                break;
            case 3:
                actionId = 41104L;
                break;
            case 4:
                actionId = 41105L;
                break;
        }
        ArrayList<String> linkedDomainNames = O365MgmtHandlerUtil.getLinkedDomainNames(tenantId, 3);
        return ClientAuthorizationUtil.isAuthorizedForIamAppAction(request, linkedDomainNames, actionId);
    }

    public boolean isReturnData() {
        return false;
    }

    /**
     * domainName is set only by performMgmtAction, so this override leaves it unchanged.
     */
    @Override
    public void setDomainName(String dName) {
        //Nothing to do...
    }

   
    /**
     * Reads ACTION_ID from the report details row; a missing row or a null ACTION_ID throws
     * NullPointerException.
     */
    public static long getActionID(int reportID) {
    Row row = ReportHandler.getReportDetailsRow(reportID);
    return (Long)row.get("ACTION_ID");
    }
 
    /**
     * Depends on reportId already being set; the constructor calls it right after assigning
     * reportId.
     */
    public void init()
    {
        this.helplink=AutoReplyAbstractListener.getHelpLink(this.reportId);
        this.actionid=getActionID(this.reportId);
    }
   
    /**
     * No result row is ever treated as a duplicate.
     */
    public boolean isDuplicateResultRow(Properties prop) {
       return false;
    }
}
