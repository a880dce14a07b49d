/*
 * Creates directory computer accounts in bulk from parsed CSV rows on a background thread and
 * records a result row, audit entry and syslog entry for each one. init stores the rows, domain,
 * default container and attribute mappings, and addComputers then resolves the caller's locale
 * bundle and host and starts the Action thread. For each row, Action.run derives the account names
 * and maps custom columns to LDAP names. It then calls ADHandler.addComputer, applies custom
 * attributes and prevent-deletion settings, and turns each outcome into a status through
 * getBulkUserErrorMessage. The inherited stop flag ends the loop early, and isCompleted lets
 * reloadUI send the browser to the result page.
 */
package com.adventnet.sym.adsm.common.webclient.computermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.csv.CSVUserListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class CSVComputerListener extends CSVUserListener{
    /**
     * Set only in addComputers and read by the thread and getBulkUserErrorMessage, so init and
     * then addComputers must run before any work starts; until then it is null.
     */
    AdventNetResourceBundle rb = null;
    /**
     * Holds the default container from init, but the thread overwrites it on every row with that
     * row's OUName. The thread keeps its own copy of the default so rows without an OUName fall
     * back correctly.
     */
    private String containerName=null;
    /**
     * Rows of this list are hashtables whose ATTRIB_COLUMN_NAME is matched to a CSV custom column
     * to find its ATTRIB_LDAP_NAME. The same list is also handed to the audit record.
     */
    private ArrayList attributeList = null;
    /**
     * Not used in this class except to pass it to triggerNotification once the run ends.
     */
    private ArrayList resultAttributeList = null;

    /**
     * Stores nothing itself; the login, permitted actions, per-domain actions and groups are kept
     * by the parent listener.
     */
    public CSVComputerListener(Long loginID, Long [] loginActionArray,Hashtable domainVsActionMap,ArrayList groupList){
        super(loginID, loginActionArray,domainVsActionMap,groupList);
    }

    /**
     * Initialize the listener with the required objects
     * @param userCreationID
     * @param domainName
     * @param userDetailsList
     * @param keyLdapName
     * @param container:
     *            container where the computer will be created
     */
    public void init(Long userCreationID, String domainName, ArrayList<Hashtable> userDetailsList, String keyLdapName, String container, ArrayList attributeList,ArrayList resultAttributeList) {
        // Each call replaces the whole job, so one listener instance runs one bulk job at a time.
        this.userCreationID = userCreationID;
        this.domainName = domainName;
        this.userDetailsList = userDetailsList;
        this.keyLdapName = keyLdapName;
        this.containerName=container;
        this.attributeList = attributeList;
        this.resultAttributeList = resultAttributeList;
        // This report id tags the audit record, notifications and custom actions. sendSysLogs
        // receives the same number as a literal, so the two values must stay equal.
        reportId = 2006;
    }

    /**
     * Start the computer creation in a background thread
     */
    public void addComputers(HttpServletRequest request) {
        Locale locale = request.getLocale();
        // Every status message the thread writes is resolved from this bundle, so results appear
        // in the requester's locale.
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        // The remote host is recorded with the audit details as the origin of the operation.
        String hostId = request.getRemoteHost();
        Action action = new Action(this, hostId);
        // Both flags are reset before the thread starts, so a Stop or completion left over from an
        // earlier run cannot end or finish this one.
        stop = false;
        isCompleted = false;
        action.start();
    }

    /**
     * Writes the redirect script only after the thread has set isCompleted. checkError skips a
     * response stream that has already failed, and write errors are printed rather than thrown to
     * the caller.
     */
    protected void reloadUI() {
        try {
            if (out != null && !out.checkError()) {
                if (isCompleted) {
                    out.write("<script>window.location.href='CSVComputers.do?methodToCall=bulkComputer&selectedTab=admin&operation=ShowResult'</script>");
                    out.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * As an inner class it reads the outer listener's fields directly; modifyUserListener points
     * to that same outer instance.
     */
    private class Action extends Thread {
        private CSVComputerListener modifyUserListener;
        private String hostId;
        public Action(CSVComputerListener modifyUserListener,String hostId) {
            this.modifyUserListener = modifyUserListener;
            this.hostId = hostId;
            super.setName("CSVComputerListenerThread");
        }
        public void run() {
            try {
                // Audit rows for the whole job collect in this one data object, which is persisted
                // only once after the loop.
                DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,reportId,auditDataObj,attributeList,rb);
                Hashtable audit_info = new Hashtable();
                audit_info.put("audit_id", audit_id);
                // The license is checked once, before the loop. If it is exceeded, every row gets
                // a warning row and no account is created.
                boolean isLicenseExceeded = CommonUtil.isLicenseExceeded("computerMgmt");
                String name = "";
                // Used later to decide whether a container reached by prevent-deletion is the
                // domain root, whose parent must not be updated.
                String defaultNamingcontext = DomainUtil.getDefaultNamingContext(domainName);
                String searchString="";
                // Maps each row's USER_INDEX to its custom column names and value lists.
                Hashtable customAttributesList = AddUserHandler.getInstance().getCustomAttributesList(userCreationID);
                Hashtable resultList=new Hashtable();
                ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
                ArrayList<String> objectOUList = new ArrayList<String>();
                // Snapshot of the init container, needed because containerName itself changes row
                // by row.
                String defaultContainerName = containerName;
                for (Hashtable hashtable : userDetailsList) {
                    Long userIndex = (Long)hashtable.get("USER_INDEX");
                    ArrayList<Hashtable> valuesList = (ArrayList)hashtable.get("USER_VALUES");
                    ArrayList<Hashtable> propList = new ArrayList<Hashtable>();
                    ArrayList<Hashtable> customList = new ArrayList<Hashtable>();
                    ArrayList<Hashtable> groupList = new ArrayList<Hashtable>();
                    ArrayList<Hashtable> modifyList = new ArrayList<Hashtable>();
                    ArrayList<Hashtable> tsList = new ArrayList<Hashtable>();
                    ArrayList<Hashtable> winNTAttributeList = new ArrayList<Hashtable>();
                    ArrayList<String> groupNameList = new ArrayList<String>();
                    Properties props = new Properties();
                    // Splits the row's values into the attribute lists and plain properties for a
                    // create of type Computer; all lists below are fresh per row.
                    CSVComputerListener.this.getProperties("create", valuesList,propList,modifyList,tsList,winNTAttributeList,groupNameList,props,"Computer");
                    String computerName = "";
                    if (props.get("userName") != null) {
                        computerName = props.getProperty("userName");
                    }
                    String samAccountName = "";
                    // The SAM name falls back to the computer name, is cut to 15 characters, and
                    // then gets a trailing $. Example: FINANCE-WORKSTATION01 becomes
                    // FINANCE-WORKSTA and then FINANCE-WORKSTA$. A 16-character name already
                    // ending in $ loses the $ when cut and gets it back.
                    if (props.get("samAccountName")==null) {
                        samAccountName = computerName;
                    } else {
                        samAccountName=props.getProperty("samAccountName");
                    }
                    if (samAccountName.length()>15) {
                        samAccountName=samAccountName.substring(0, 15);
                    }
                    if (!samAccountName.endsWith("$")) {
                        samAccountName=samAccountName.concat("$");
                    }
                    String password = computerName.toLowerCase();
                    Hashtable nameVsValues =(Hashtable) customAttributesList.get(userIndex);
                    if (nameVsValues!=null) {
                        Enumeration e =  nameVsValues.keys();
                        while (e.hasMoreElements()) {
                            String attributeName = (String)e.nextElement();
                            ArrayList values = (ArrayList)nameVsValues.get(attributeName);
                            // Translates a CSV column name to its LDAP name. The loop does not
                            // stop at the first match, and a name with no match is used unchanged.
                            for (int i=0;i<attributeList.size();i++) {
                                Hashtable attribHash = (Hashtable)attributeList.get(i);
                                String attribName = (String)attribHash.get("ATTRIB_COLUMN_NAME");
                                if (attribName.equalsIgnoreCase(attributeName)) {
                                    attributeName = (String)attribHash.get("ATTRIB_LDAP_NAME");
                                }
                            }
                            Hashtable customTable = new Hashtable();
                            customTable.put("ATTRIB_LDAP_NAME", attributeName);
                            // Custom attributes use data handler type 3. A count of 1 is the
                            // default, replaced only for multi-valued input.
                            customTable.put("DATA_HANDLER_TYPE", 3L);
                            customTable.put("ATTRIB_VALUE_COUNT", 1L);
                            // Several values become a trimmed list with its real count, so " a","
                            // b " gives ["a","b"] with count 2. A single value is used untrimmed,
                            // and null or empty input becomes one empty string.
                            if (values!=null && values.size()>1) {
                                ArrayList<String> list = new ArrayList<String>();
                                for (Object string:values) {
                                    list.add(string.toString().trim());
                                }
                                customTable.put("ATTRIB_VALUE",list);
                                customTable.put("ATTRIB_VALUE_COUNT", new Long(list.size()));
                            } else if (values!=null && values.size()==1) {
                                customTable.put("ATTRIB_VALUE",values.get(0));
                            } else {
                                customTable.put("ATTRIB_VALUE","");
                            }
                            customList.add(customTable);
                        }
                    }
                    // Collects what this row changes for the technician audit log and syslog; the
                    // per-row lists are attached by reference.
                    Hashtable logProps = new Hashtable();
                    logProps.put("domainName", domainName);
                    logProps.put("userName", computerName);
                    logProps.put("propList", propList);
                    logProps.put("customList", customList);
                    logProps.put("modifyList", modifyList);
                    logProps.put("tsList", tsList);
                    logProps.put("winNTAttributeList", winNTAttributeList);
                    logProps.put("groupList", groupNameList);
                    // A row's own OUName wins over the default. The chosen container is used for
                    // creation, error lookup and the distinguished name.
                    String container = (String)props.get("OUName");
                    if (container!=null) {
                        containerName=container;
                    } else {
                        containerName=defaultContainerName;
                    }
                    // Keeps each container once; notifications and custom actions get this list of
                    // distinct containers.
                    if (!objectOUList.contains(containerName)) {
                        objectOUList.add(containerName);
                    }
                    // The audit object for the row is added before the Stop check, so a stopped
                    // row still has an audit object but no status.
                    Long object_id =  HDTAuditUtil.fillAuditObjDetails((Long)audit_info.get("audit_id"), userIndex, computerName,domainName,auditDataObj);
                    // audit_info is reused across rows; user_index and error_msg are overwritten
                    // before each fillAuditObjectStatus call.
                    audit_info.put("user_index", userIndex);
                    // Rows with a manager are stored by computer name for the notification step.
                    if (props.get("manager") != null) {
                        Hashtable<String,String> userVsmanager = new Hashtable<String,String>();
                        userVsmanager.put("manager", props.get("manager").toString());
                        resultList.put(computerName, userVsmanager);
                    }
                    // stop is set if user clicks Stop button
                    if (stop) {
                        // Leaving the loop skips the remaining rows, but completion, the domain
                        // refresh, persistence and notifications below still run for the rows
                        // already handled.
                        break;
                    } else {
                        if (!isLicenseExceeded) {
                            NativeError error = new NativeError();
                            // Custom attributes are not sent with creation; an empty list is
                            // passed and they are applied afterwards by a search and modify.
                            error = ADHandler.addComputer(domainName, loginId, containerName, computerName, samAccountName, password, propList, new ArrayList<Hashtable>(), groupNameList);
                            Properties prop = getBulkUserErrorMessage(domainName, groupNameList, error, computerName, containerName);
                            System.out.println("Create ComputerError Message properties are "+ prop);
                            String CREATION_STATUS = prop.getProperty("CREATION_STATUS");
                            mgmtLog.log(Level.INFO, "userIndex from Listener"+ userIndex );
                            prop.put("USER_INDEX", userIndex);
                            // Builds a plain cn=name,container DN from the raw computer name, used
                            // only for the prevent-deletion updates.
                            String distinguishedName="cn="+computerName+","+containerName;
                            // Success messaging, custom attributes and prevent-deletion run only
                            // when creation was not SEVERE.
                            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                                String CREATION_MESSAGE = prop.getProperty("CREATION_MESSAGE");
                                // A non-severe message from the error handler is appended after
                                // the localized success text.
                                if(CREATION_MESSAGE==null){
                                    CREATION_MESSAGE=rb.getString("admp.mgmt.comp_mgmt.cre_bulk_comp.statmsg.success_created_comp");
                                }else{
                                    CREATION_MESSAGE = rb.getString("admp.mgmt.comp_mgmt.cre_bulk_comp.statmsg.success_created_comp")+ " - "+CREATION_MESSAGE;
                                }
                                prop.setProperty("CREATION_MESSAGE", CREATION_MESSAGE);
                                // The new computer is found by an escaped name filter inside its
                                // container. A SEVERE or WARNING result downgrades the whole row
                                // to WARNING and appends the custom error text after a comma.
                                if (!customList.isEmpty()) {
                                    String searchName = CommonUtil.escapeSpecialCharacters(computerName);
                                    searchString = "(&(objectClass=Computer)(objectCategory=Computer)(name="+ searchName+ "))";
                                    NativeError customError = ADHandler.searchAndModifyComputer(domainName, loginId, containerName, searchString,
                                            null, customList, new ArrayList(), false);
                                    Properties customErrorProp = getBulkUserErrorMessage(domainName, groupNameList, customError, computerName, containerName);
                                    String CUSTOM_CREATION_STATUS = customErrorProp.getProperty("CREATION_STATUS");
                                    if (CUSTOM_CREATION_STATUS.equalsIgnoreCase("SEVERE")
                                            || CUSTOM_CREATION_STATUS.equalsIgnoreCase("WARNING")) {
                                        prop.setProperty("CREATION_STATUS", "WARNING");
                                        prop.setProperty("CREATION_MESSAGE", prop.getProperty("CREATION_MESSAGE")+ ", "+ customErrorProp.getProperty("CREATION_MESSAGE"));
                                    }
                                }
                                try {
                                    // preventDeletion is a Boolean in the row properties. true
                                    // adds protection to the object and, unless its container is
                                    // the naming context root, to that container too; false
                                    // removes it.
                                    if(!CREATION_STATUS.equalsIgnoreCase("SEVERE") && props.get("preventDeletion")!=null)
                                    {
                                        String rootName=StrUtil.getContainerDNFromDN(distinguishedName);
                                        String value="";
                                        if((Boolean)props.get("preventDeletion")){
                                            value ="true";
                                            updatePreventDeletion(distinguishedName, "add");
                                            if(!rootName.equalsIgnoreCase(defaultNamingcontext))
                                            {
                                                updateParent(rootName);
                                            }
                                        }
                                        else{
                                            value ="false";
                                            updatePreventDeletion(distinguishedName, "delete");
                                        }
                                        // The chosen setting is added to propList so the audit log
                                        // shows it like any other attribute.
                                        Properties grpList = new Properties();
                                        grpList.put("ATTRIB_LDAP_NAME", "preventDeletion");
                                        grpList.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.prevent_deletion"));
                                        grpList.put("ATTRIB_VALUE_COUNT",new Long(1L));
                                        grpList.put("ATTRIB_VALUE",value);
                                        propList.add(grpList);
                                        logProps.put("propList", propList);
                                    }
                                    // Any row not downgraded to WARNING is set to SUCCESS with the
                                    // plain success text, replacing the combined message built
                                    // above.
                                    if (!"WARNING".equalsIgnoreCase(prop.getProperty("CREATION_STATUS"))) {
                                        prop.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.comp_mgmt.cre_bulk_comp.statmsg.success_created_comp"));
                                        prop.setProperty("CREATION_STATUS", "SUCCESS");
                                        prop.setProperty("CREATION_MESSAGE_STYLE","blacktxt1");
                                    }
                                } catch(Exception exc){
                                    prop.setProperty("CREATION_MESSAGE", exc.getMessage() != null ? exc.getMessage() : exc.toString());
                                    prop.setProperty("CREATION_STATUS", "SEVERE");
                                    prop.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                                }
                            }
                            // Every attempted creation is audited with its final message, whatever
                            // its status.
                            TechAuditAPI.getInstance().auditLogs(loginId, logProps,
                                    prop.getProperty("CREATION_MESSAGE"), rb.getString("admp.mgmt.comp_mgmt.text.computer_creation"), rb);
                            addRow(prop);
                            audit_info.put("error_msg",prop.getProperty("CREATION_MESSAGE"));
                            // This tests the local status from addComputer, not the value that may
                            // have changed on prop. A row is left out of notifications only when
                            // the creation itself was SEVERE.
                            if(!CREATION_STATUS.equalsIgnoreCase("SEVERE")){
                                auditObjectIdList.add(object_id);
                            }
                        } else {
                            // Rows skipped for the license limit still produce a warning result
                            // row and an audit error message.
                            Properties prop = new Properties();
                            prop.setProperty("CREATION_STATUS", "WARNING");
                            prop.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.bulk_creation.common.statmsg.could_not_upd_more_than_100_lic_level_exceed"));
                            prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                            prop.setProperty("CREATION_MESSAGE_STYLE","blacktxt1");
                            prop.put("USER_INDEX", userIndex);
                            addRow(prop);
                            audit_info.put("error_msg",prop.getProperty("CREATION_MESSAGE"));

                        }
                        mgmtLog.log(Level.INFO, "After User Creation");
                        // Records this row's outcome against the audit object using the user_index
                        // and error_msg just stored.
                        HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj,rb);
                        Properties hdtProp = HelpdeskUtil.getHDTProp(loginId, rb);
                        String hdtName = hdtProp.getProperty("FULL_NAME");
                        logProps.put("technicianName", hdtName);
                        // Uses modifyUserListener's sendSysLogs with the same report id as the
                        // audit record.
                        modifyUserListener.sendSysLogs(logProps, 2006,(String)audit_info.get("error_msg") , rb.getString("admp.ad_explorer.view_props.computer.attrib_disp_name.computer_name"), rb);
                    }
                } // end of loop over all rows of computers
                // Completion is flagged before the domain refresh and persistence, so reloadUI may
                // redirect while those are still running.
                modifyUserListener.isCompleted = true;
                updatedCount = 0;
                // Refreshes the stored domain data for Computer objects so later views include the
                // new accounts.
                DomainHandler.updateDomainDatas(domainName, loginId,  new String[]{"Computer"}, false);
                CommonUtil.getPersistence().update(auditDataObj);
                // Notifications and custom actions fire only when at least one row was created
                // without a SEVERE result.
                if (auditObjectIdList.size()>0) {
                    Integer objectId=3; 
                    triggerNotification(auditDataObj, auditObjectIdList, objectId, resultList, loginId, reportId, domainName, rb, modifyUserListener.resultAttributeList, objectOUList, null);
                    triggerCustomAction(auditObjectIdList, objectId, loginId, reportId, domainName, rb, objectOUList);
                }
            } catch (Exception e) {
                // Any unexpected exception ends the job but still sets isCompleted, so the page is
                // redirected instead of waiting forever.
                mgmtLog.log(Level.SEVERE, "Native Exception : " + e.getMessage());
                e.printStackTrace();
                modifyUserListener.isCompleted = true;
            }
        }
    }
    /**
     * Looks for errors keyed by the domain, then the container, then the name, then the search
     * filter; only the first key with a message is used. A SEVERE result returns at once, while
     * non-severe text is kept and group-keyed messages are appended. Any collected text makes the
     * result WARNING, otherwise SUCCESS with no CREATION_MESSAGE, which is why callers check for
     * null.
     */
    private Properties getBulkUserErrorMessage(String domainName, ArrayList groupList, NativeError errHdlr, String username, String OUName) {
        Properties statusProps = new Properties();
        StringBuilder messageBuilder = new StringBuilder();
        String message = null;
        String errorSeverity = null;
        String searchName =	CommonUtil.escapeSpecialCharacters(username);
        // Same escaped filter form as the custom-attribute search, so errors the handler stored
        // under that filter are found here.
        String searchString="(&(objectClass=Computer)(objectCategory=Computer)(name="+searchName+"))";
        if (errHdlr.getErrorMessage(domainName, rb) !=null) {
            message = errHdlr.getErrorMessage(domainName, rb);
            errorSeverity = errHdlr.getSeverityLevel(domainName);
            if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.setProperty("CREATION_MESSAGE", message);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                return statusProps;
            }
            else{
                messageBuilder.append(message);
            }
        }else if (errHdlr.getErrorMessage(OUName, rb) !=null) {
            message = errHdlr.getErrorMessage(OUName, rb);
            errorSeverity = errHdlr.getSeverityLevel(OUName);
            if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.setProperty("CREATION_MESSAGE", message);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                return statusProps;
            }
            else{
                messageBuilder.append(message);
            }
        } else if (errHdlr.getErrorMessage(username, rb) !=null) {
            message = errHdlr.getErrorMessage(username, rb);
            errorSeverity = errHdlr.getSeverityLevel(username);
            if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.setProperty("CREATION_MESSAGE", message);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                return statusProps;
            }
            else{
                messageBuilder.append(message);
            }
        }
        else if (errHdlr.getErrorMessage(searchString, rb) !=null) {
            message = errHdlr.getErrorMessage(searchString, rb);
            errorSeverity = errHdlr.getSeverityLevel(searchString);
            if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.setProperty("CREATION_MESSAGE", message);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                return statusProps;
            }
            else{
                messageBuilder.append(message);
            }
        }
        // Group messages are concatenated without a separator. For example, a container warning X
        // and a group message Y give WARNING with XY.
        for (Object object : groupList) {
            if (errHdlr.getErrorMessage(object, rb) !=null) {
                messageBuilder.append(errHdlr.getErrorMessage(object, rb));
            }
        }
        if (messageBuilder.length() > 0) {
            statusProps.setProperty("CREATION_STATUS", "WARNING");
            statusProps.setProperty("CREATION_MESSAGE", messageBuilder.toString());
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
            return statusProps;
        }
        statusProps.setProperty("CREATION_STATUS", "SUCCESS");
        statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
        return statusProps;
    }
}
