/*
 * Bulk-creates directory contacts from parsed CSV rows on a background thread and reports a status
 * row for each one. init must run first: it stores the rows, domain, default container and
 * attribute lists that the worker thread reads. addContacts then loads the locale bundle, clears
 * the stop and completion flags and starts Action. For each row, Action builds attribute lists and
 * rewrites the mail attributes through setMailRelatedAttributes. It then creates the contact, may
 * run an Exchange step and apply custom attributes, and records the outcome and audit entries.
 * After the loop it marks completion, refreshes domain data, persists the audit and triggers
 * notifications; reloadUI redirects the browser only once completion is flagged.
 */
package com.adventnet.sym.adsm.common.webclient.contacts;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.csv.CSVUserListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class CSVContactListener extends CSVUserListener{
    /**
     * Bundle for the requesting user's locale. It is set only in addContacts and read by the
     * worker thread and both status builders, so it must be set before either runs.
     */
    AdventNetResourceBundle rb = null;

    /**
     * Starts as the container given to init. The worker overwrites it for every row with that
     * row's OU or the saved default, so after a run it holds the last row's container.
     */
    private String containerName = null;
    /**
     * Attribute list handed to the audit setup at the start of the run.
     */
    private ArrayList attributeList = null;
    /**
     * Attribute list passed on to the notification trigger after all rows are processed.
     */
    private ArrayList resultAttributeList=null;
   
    public CSVContactListener(Long loginId, Long[] ids, Hashtable domainVsIds, ArrayList groupList) {
        super(loginId, ids, domainVsIds, groupList);
    }

    /**
     * Returns at once; the creation work runs on the Action thread. The remote host is captured
     * here because the thread has no request. The flags are reset before start so that a stop left
     * over from an earlier run cannot cut this one short. The reset also keeps reloadUI from
     * redirecting early.
     */
    public void addContacts(HttpServletRequest request) {
        Locale locale = request.getLocale();
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String hostId = request.getRemoteHost();
        Action action = new Action(this, hostId);
        stop = false;
        isCompleted = false;
        action.start();
    }

    /**
     * Must be called before addContacts, because the worker reads every field set here. Report id
     * 3001 tags this operation in the audit, and the same number is passed literally to
     * sendSysLogs.
     */
    public void init(Long userCreationID, String domainName, ArrayList<Hashtable> userDetailsList, String keyLdapName, String container, ArrayList attributelist, ArrayList resultAttributeList) {
        this.userCreationID = userCreationID;
        this.domainName = domainName;
        this.userDetailsList = userDetailsList;
        this.keyLdapName = keyLdapName;
        this.containerName = container;
        this.attributeList = attributelist;
        this.resultAttributeList=resultAttributeList;
        reportId=3001;
    }

    /**
     * Writes the redirect script only when the output stream is open and error-free and the worker
     * has set isCompleted. Otherwise it writes nothing, so it can be called repeatedly while the
     * run is in progress. Exceptions are printed and not rethrown.
     */
    protected void reloadUI() {
        try {
            if (out != null && !out.checkError() && isCompleted) {
                out.write("<script>window.location.href='CSVContacts.do?methodToCall=bulkContact&selectedTab=admin&operation=ShowResult'</script>");
                out.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the proxyAddresses and mail entries in propList from the values in props. Example
     * with policies excluded, proxies [smtp:a@x, SMTP:b@x, SMTP:c@x] and target SMTP:t@x. The
     * first upper-case entry, b@x, becomes primary and the mail value; c@x is lowered to smtp:c@x;
     * t@x is appended as smtp:t@x. The proxy list taken from props is modified in place.
     */
    public void setMailRelatedAttributes(ArrayList propList, Properties props) {
        boolean isTargetAddressExists = false ;
        isTargetAddressExists = props.get("targetAddress") != null ? true : false;

        boolean isProxyAddressExists = false;
        isProxyAddressExists = props.get("proxyAddresses") != null ? true : false;
        // Presence alone is not enough: an empty value is treated below as unchecked. The value
        // must be a String, or the cast fails.
        boolean msExchPoliciesExcluded = props.get("msExchPoliciesExcluded") != null ? true : false;
        boolean hasPrimarySmtp = false;
        boolean isProxyAddressExistsByTargetAddress = false;
        String effectiveMailAddress = "";
        String targetAddress = "";

        // Check if msExchPoliciesExcluded is checked or not.

        if (msExchPoliciesExcluded) {
            String msExchPoliciesExcludedValue = (String) props.get("msExchPoliciesExcluded");
            if(msExchPoliciesExcludedValue.equals("")){
                msExchPoliciesExcluded = false;
            }
        }
        // When policies are not excluded, a primary is assumed from the start. The loop then never
        // picks a primary and lowers every SMTP entry to secondary, and the mail value is not set
        // from the proxies.
        if (!msExchPoliciesExcluded) {
            hasPrimarySmtp = true;
        }
        // The empty default makes the loop run zero times when the row has no proxy addresses.
        ArrayList proxyAddressList = new ArrayList();
        if (isProxyAddressExists) {
            proxyAddressList = (ArrayList) props.get("proxyAddresses");
        }

        // Only the first entry with the case-sensitive prefix SMTP: becomes primary and supplies
        // the mail address. Later entries with any-case smtp prefixes are lowered, leaving at most
        // one upper-case SMTP entry. Once a primary is known, each remaining entry must be at
        // least five characters long.
        for (int index = 0; index < proxyAddressList.size(); index++) {
            String proxyAddr = (String) proxyAddressList.get(index);
            if (proxyAddr.startsWith("SMTP:") && !hasPrimarySmtp) {
                hasPrimarySmtp = true;
                if (effectiveMailAddress.length() == 0) {
                    effectiveMailAddress = proxyAddr.substring(5);
                }
            } else if (hasPrimarySmtp) {
                String mailType = proxyAddr.substring(0, 5);
                if (mailType.equalsIgnoreCase("SMTP:")) {
                    proxyAddr = mailType.toLowerCase() + proxyAddr.substring(5);
                    proxyAddressList.set(index, proxyAddr);
                }
            }
        }
        // The target address is read at this point only when policies are excluded; otherwise it
        // stays empty and the next block is skipped.
        if (isTargetAddressExists && msExchPoliciesExcluded) {
            targetAddress = (String) props.get("targetAddress");
        }

        // Appends the target unless it is already present in lower-case, upper-case or raw form.
        // The checks assume the target starts with a five-character prefix such as SMTP:.
        if (!targetAddress.equals("") && !proxyAddressList.contains("smtp:" + targetAddress.substring(5)) &&
                !proxyAddressList.contains("SMTP:" + targetAddress.substring(5)) && !proxyAddressList.contains(targetAddress)) {
            String targetAddressToAdd = "";

            isProxyAddressExistsByTargetAddress = true;
            // If a primary already exists, the target is added as a secondary smtp entry. If not,
            // it becomes the primary and also supplies the mail address.
            if (hasPrimarySmtp) {
                targetAddressToAdd = "smtp:" + targetAddress.substring(targetAddress.indexOf(":") + 1);
            }else{
                targetAddressToAdd = "SMTP:" + targetAddress.substring(targetAddress.indexOf(":") + 1);
                if (effectiveMailAddress.length() == 0) {
                    effectiveMailAddress = targetAddressToAdd.substring(5);
                }
            }
            proxyAddressList.add(targetAddressToAdd);
        }

        // Used when policies are not excluded. Because the loop has already lowered every other
        // entry, this upper-case target becomes the sole primary, but the mail entry is not set
        // from it.
        if (isTargetAddressExists && !proxyAddressList.contains((String) props.get("targetAddress")) && !msExchPoliciesExcluded) {
            targetAddress = (String) props.get("targetAddress");
            proxyAddressList.add("SMTP:" + targetAddress.substring(targetAddress.indexOf(":") + 1));
        }

        int proxyAddrIndex = -1;
        int mailIndex = -1;

        // Finds existing proxyAddresses and mail entries by case-insensitive LDAP name; if a name
        // occurs twice, the last match wins. Every entry must carry a non-null ATTRIB_LDAP_NAME.
        for (int i = 0; i < propList.size(); i++) {
            Hashtable prop = (Hashtable) propList.get(i);
            String attribName = (String) prop.get("ATTRIB_LDAP_NAME");
            if (attribName.equalsIgnoreCase("proxyAddresses")) {
                proxyAddrIndex = i;
            }
            if (attribName.equalsIgnoreCase("mail")) {
                mailIndex = i;
            }
        }

        // The rebuilt entry replaces the existing one in place or is appended. It is written only
        // when proxies came from the row or a target was added, and the list is not empty.
        if ((isProxyAddressExists || isProxyAddressExistsByTargetAddress) && proxyAddressList.size() > 0) {
            Hashtable proxyAddresses = new Hashtable();
            proxyAddresses.put("ATTRIB_LDAP_NAME", "proxyAddresses");
            // A single address is stored as a plain String and several as the list; the count
            // records which.
            if (proxyAddressList.size() > 1) {
                proxyAddresses.put("ATTRIB_VALUE", proxyAddressList);
            } else {
                proxyAddresses.put("ATTRIB_VALUE", (String) proxyAddressList.get(0));
            }
            proxyAddresses.put("ATTRIB_VALUE_COUNT", proxyAddressList.size());
            proxyAddresses.put("ATTRIB_COLUMN_NAME", "EMAIL_PROXY_ADDRESSES");
            // The control code is 2 when policies are excluded and 3 otherwise.
            proxyAddresses.put("DW_CONTROL_CODE", msExchPoliciesExcluded ? 2L : 3L);
            proxyAddresses.put("DATA_HANDLER_TYPE", new Long(3));
            if(proxyAddrIndex != -1){
                propList.set(proxyAddrIndex,proxyAddresses);
            }
            else{
                propList.add(proxyAddresses);
            }
        }

        // The mail entry is written only when this method chose a primary address, and it replaces
        // any mail value that getProperties produced.
        if (effectiveMailAddress.length() > 0) {
            Hashtable mailAttrHash = new Hashtable();
            mailAttrHash.put("ATTRIB_VALUE", effectiveMailAddress);
            mailAttrHash.put("ATTRIB_COLUMN_NAME", "EMAIL_ADDRESS");
            mailAttrHash.put("ATTRIB_LDAP_NAME", "mail");
            mailAttrHash.put("ATTRIB_DATA_TYPE", new Integer(1));
            mailAttrHash.put("DATA_HANDLER_TYPE", new Long(3));
            mailAttrHash.put("ATTRIB_VALUE_COUNT", new Long(1));
            mailAttrHash.put("DW_CONTROL_CODE", new Long(2));

            if(mailIndex != -1){
                propList.set(mailIndex, mailAttrHash);
            }
            else{
                propList.add(mailAttrHash);
            }
        }
    }

    /**
     * Worker thread that processes every CSV row in order. As an inner class it reads and writes
     * the outer listener's fields directly, including the shared containerName.
     */
    private class Action extends Thread {

        private CSVContactListener modifyUserListener;
        private String hostId;

        public Action(CSVContactListener modifyUserListener, String hostId) {
            this.modifyUserListener = modifyUserListener;
            this.hostId = hostId;
            super.setName("CSVContactActionThread");
        }

        /**
         * All rows share one audit data object, which is persisted only after the loop finishes.
         * The license is checked once, so either every row is attempted or every row gets a
         * license warning.
         */
        public void run() {
            try {
                DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj, attributeList, rb);
                Hashtable audit_info = new Hashtable();
                audit_info.put("audit_id", audit_id);

                boolean isLicenseExceeded = CommonUtil.isLicenseExceeded("contactMgmt");
                // Custom attribute values are keyed by USER_INDEX and looked up for each row
                // below.
                Hashtable customAttributesList = AddUserHandler.getInstance().getCustomAttributesList(userCreationID);
                Hashtable resultList = new Hashtable();
                ArrayList<Long> auditObjectIdList = new ArrayList();
                ArrayList<String> objectOUList = new ArrayList();
                // Saves the init container because containerName is overwritten on every row.
                String defaultContainerName = containerName;
                for (Hashtable hashtable : userDetailsList) {
                    Long userIndex = (Long) hashtable.get("USER_INDEX");
                    ArrayList<Hashtable> valuesList = (ArrayList) hashtable.get("USER_VALUES");
                    ArrayList<Hashtable> propList = new ArrayList();
                    ArrayList<Hashtable> customList = new ArrayList();
                    ArrayList<Hashtable> nonExchPropList = new ArrayList();
                    ArrayList<Hashtable>  modifyList = new ArrayList();
                    ArrayList<Hashtable> tsList = new ArrayList();
                    ArrayList<Hashtable> winNTAttributeList = new ArrayList();
                    ArrayList<String> groupList = new ArrayList();
                    Properties props = new Properties();
                    // The inherited getProperties fills the lists and props for a create
                    // operation; everything later in the row depends on these results.
                    getProperties("create", valuesList, propList, modifyList, tsList, winNTAttributeList, groupList, props, "Contact");
                    String userName = "";
                    if (props.get("userName") != null) {
                        userName = props.getProperty("userName");
                    }
                    String adminGroup = null;
                    String mailAlias = null;
                    boolean usePowerShell = false;
                    String targetAddress = null;
                    if(props.get("adminGroup") != null || (props.get("adminGroup") != "")){
                        adminGroup = props.getProperty("adminGroup");
                    }
                    if(props.get("mailAlias") != null){
                        mailAlias = props.getProperty("mailAlias");
                    }
                    if(props.get("targetAddress") != null){
                        targetAddress = props.getProperty("targetAddress");
                    }
                    // Determines from the admin group whether the row goes down the Exchange path.
                    // On that path the contact is created with the other list, and propList is
                    // applied afterwards by a modify call.
                    if(adminGroup != null){
                        usePowerShell = ExchangeUtil.checkExchangeGroup2007(adminGroup);
                    }
                    // Each custom attribute becomes one table. Several values are trimmed into a
                    // list with its count (e.g. ["a ", " b"] gives [a, b] and count 2). One value
                    // is stored untrimmed with count 1; null or no values give "".
                    Hashtable nameVsValues = (Hashtable) customAttributesList.get(userIndex);
                    if (nameVsValues != null) {
                        Enumeration e = nameVsValues.keys();
                        long dataHandlerType = 3;
                        while (e.hasMoreElements()) {
                            String attributeName = (String) e.nextElement();
                            ArrayList values = (ArrayList) nameVsValues.get(attributeName);
                            Hashtable customTable = new Hashtable();
                            customTable.put("ATTRIB_LDAP_NAME", attributeName);
                            customTable.put("DATA_HANDLER_TYPE", dataHandlerType);
                            customTable.put("ATTRIB_VALUE_COUNT", 1L);
                            if (values != null && values.size() > 1) {
                                ArrayList<String> list = new ArrayList();
                                for (Object string : values) {
                                    list.add(string.toString().trim());
                                }
                                customTable.put("ATTRIB_VALUE", list);
                                customTable.put("ATTRIB_VALUE_COUNT", new Long(list.size()));
                            } else if (values != null && values.size() == 1) {
                                customTable.put("ATTRIB_VALUE", values.get(0));
                            } else {
                                customTable.put("ATTRIB_VALUE", "");
                            }
                            customList.add(customTable);
                        }
                    }

                    // Must follow getProperties, since it reads props and edits propList before
                    // propList is used for creation.
                    setMailRelatedAttributes(propList, props);
                   
                    // Keeps the unescaped name for the LDAP search filter, because userName is
                    // escaped for the DN and the audit.
                    String searchName = userName;	
                    userName = CommonUtil.escapeString(userName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
                    Hashtable logProps = new Hashtable();
                    logProps.put("domainName", domainName);
                    logProps.put("userName", userName);
                    logProps.put("propList", propList);
                    logProps.put("customList", customList);
                    logProps.put("modifyList", modifyList);
                    logProps.put("tsList", tsList);
                    logProps.put("winNTAttributeList", winNTAttributeList);
                    logProps.put("groupList", groupList);
                    // An OUName in the row overrides the container for that row only; rows
                    // without one use the chosen default container.
                    String container = (String) props.get("OUName"); 
                    if(container != null){
                        containerName = container; 
                    } else {
                        containerName = defaultContainerName;
                    }
                    // Collects the distinct containers touched, which are passed to notifications
                    // and custom actions.
                    if (!objectOUList.contains(containerName)) {
                        objectOUList.add(containerName);
                    }

                    // audit_info is reused across rows, so user_index and error_msg are refreshed
                    // for each row before the status is filled.
                    Long object_id = HDTAuditUtil.fillAuditObjDetails((Long)audit_info.get("audit_id"), userIndex, userName, domainName, auditDataObj);
                    audit_info.put("user_index", userIndex);
                    // resultList holds the reporting manager of each contact
                    if (props.get("manager") != null) {
                        Hashtable<String, String> userVsmanager = new Hashtable<String, String>();
                        userVsmanager.put("manager", props.get("manager").toString());//No I18N
                        resultList.put(userName, userVsmanager);
                    }
                    // A stop request is honoured between rows. Breaking out skips the remaining
                    // rows but still runs the completion, persistence and notification steps after
                    // the loop.
                    if (stop) {
                        break;
                    }
                    if (!isLicenseExceeded) {
                        NativeError error = new NativeError();
                        if(!usePowerShell){
                            error = ADHandler.addContact(domainName, loginId, containerName, userName, propList, modifyList, groupList);
                        }else{
                            error = ADHandler.addContact(domainName, loginId, containerName, userName, nonExchPropList, modifyList, groupList);
                        }
                        // Turns the creation error into the status properties shown in the result
                        // table.
                        Properties prop = getBulkUserErrorMessage(domainName, groupList, error, containerName, userName);
                        String CREATION_STATUS = prop.getProperty("CREATION_STATUS");
                        // The Exchange steps run only when the basic creation was not SEVERE. The
                        // DN is built from the escaped name and the current row's container.
                        if(usePowerShell && !CREATION_STATUS.equalsIgnoreCase("SEVERE")){
                            String distinguishedName = "CN=" + userName + "," + containerName;
                            Properties exchangeServerDetails = ExchangeUtil.getExchangeServerDetailsForAdminGroup(domainName, adminGroup, loginId);
                            String exchErrMessage = "";
                            // The mail-enabled call runs only when both alias and target are
                            // present; otherwise exchErrMessage stays empty.
                            if(targetAddress != null && mailAlias != null){
                                exchErrMessage = ADHandler.createMailEnabledContact2007(domainName, loginId, distinguishedName, mailAlias, targetAddress, exchangeServerDetails);}
                            searchName = CommonUtil.escapeSpecialCharacters(searchName);
                            String searchString = "(&(objectClass=contact)(objectCategory=contact)(name="+searchName+"))";
                            // Applies propList to the new contact, found by name inside the
                            // container. A SEVERE or WARNING result downgrades the row to WARNING
                            // and appends its message.
                            NativeError nonExchPropError = ADHandler.searchAndModifyContact(domainName, loginId, containerName, searchString, null, propList, new ArrayList(), false);
                            Properties nonExchProp = getBulkUserModificationErrorMessage(domainName, groupList, nonExchPropError, containerName, searchString);                           
                            String NON_EXCH_CREATION_STATUS = nonExchProp.getProperty("CREATION_STATUS");
                            if(NON_EXCH_CREATION_STATUS.equalsIgnoreCase("SEVERE") || NON_EXCH_CREATION_STATUS.equalsIgnoreCase("WARNING")){
                                prop.setProperty("CREATION_STATUS", "WARNING");
                                prop.setProperty("CREATION_MESSAGE", prop.getProperty("CREATION_MESSAGE") + ", " + nonExchProp.getProperty("CREATION_MESSAGE"));
                            }
                            // The Exchange result is used as a resource key. Its text is formatted
                            // into the mail-enabled message and HTML-encoded before being
                            // appended.
                            if (exchErrMessage.length() != 0) {
                                prop.setProperty("CREATION_MESSAGE", prop.getProperty("CREATION_MESSAGE") + ", "+ ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_contacts.statmsg.mail_enabled"),rb.getString(exchErrMessage))));
                            }
                        }
                        // Apply custom attributes once the contact has been created.
                        CREATION_STATUS = prop.getProperty("CREATION_STATUS");
                        // Runs only when there are custom attributes and the contact exists. It
                        // looks the contact up by distinguished name rather than by name, and
                        // failures downgrade the row to WARNING.
                        if (!CREATION_STATUS.equalsIgnoreCase("SEVERE") && !customList.isEmpty()) {
                            String distinguishedName = "CN=" + userName + "," + containerName;
                            searchName = CommonUtil.escapeSpecialCharacters(distinguishedName);
                            String searchString = "(&(objectClass=contact)(objectCategory=contact)(distinguishedName="+searchName+"))";
                            NativeError customError = ADHandler.searchAndModifyContact(domainName, loginId, containerName, searchString, null, customList, new ArrayList(), false);
                            Properties customErrorProp = getBulkUserModificationErrorMessage(domainName, groupList, customError, containerName, searchString);
                            String CUSTOM_CREATION_STATUS = customErrorProp.getProperty("CREATION_STATUS");
                            if (CUSTOM_CREATION_STATUS.equalsIgnoreCase("SEVERE") || CUSTOM_CREATION_STATUS.equalsIgnoreCase("WARNING")) {
                                prop.setProperty("CREATION_STATUS", "WARNING");
                                prop.setProperty("CREATION_MESSAGE", prop.getProperty("CREATION_MESSAGE") + ", " + customErrorProp.getProperty("CREATION_MESSAGE"));
                            }
                        }
                        //audit for contact creation
                        mgmtLog.log(Level.INFO, "userIndex from Listener"+userIndex);
                        // USER_INDEX ties the result row back to the CSV row it came from.
                        prop.put("USER_INDEX", userIndex);
                        TechAuditAPI.getInstance().auditLogs(loginId, logProps, prop.getProperty("CREATION_MESSAGE"), rb.getString("admp.mgmt.cont_mgmt.cre_contacts.mgmtname.contact_creation"), rb);
                        addRow(prop);
                        audit_info.put("error_msg", prop.getProperty("CREATION_MESSAGE"));
                        // Only rows that were not SEVERE are added to the object id list, and that
                        // list decides whether notifications fire.
                        if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                            auditObjectIdList.add(object_id);
                        }
                    } else {
                        // When the license is exceeded, no directory call is made; each row gets a
                        // warning row with the license message instead.
                        Properties prop = new Properties();
                        prop.setProperty("CREATION_STATUS", "WARNING");
                        prop.setProperty("CREATION_MESSAGE", rb.getString("client.contacts.CSVContactListener.could_not_update_more_than_100_objects_license_level_exceeded"));
                        prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                        prop.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
                        prop.put("USER_INDEX", userIndex);
                        addRow(prop);
                        audit_info.put("error_msg", prop.getProperty("CREATION_MESSAGE"));
                    }
                    mgmtLog.log(Level.INFO, "After User Creation");

                    // Writes this row's status into the shared audit object from the just-updated
                    // audit_info.
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                    // Audit ends here
                    Properties hdtProp = HelpdeskUtil.getHDTProp(loginId, rb);
                    String hdtName = hdtProp.getProperty("FULL_NAME");
                    logProps.put("technicianName", hdtName);
                    // Syslog uses the same report id, 3001, and the row's final message.
                    modifyUserListener.sendSysLogs(logProps, 3001, (String) audit_info.get("error_msg"), rb.getString("admp.ad_explorer.view_props.computer.attrib_disp_name.contact_name"), rb);
                }
                // Completion is flagged before the domain refresh and audit persistence, so
                // reloadUI can redirect while these last steps are still running.
                modifyUserListener.isCompleted = true;
                updatedCount = 0;
                // Refreshes the stored contact data for the domain after the batch.
                DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"CONTACT"}, false);
                CommonUtil.getPersistence().update(auditDataObj);
                // Notifications and custom actions fire only if at least one contact was created
                // without a SEVERE status.
                if (auditObjectIdList.size() > 0) {
                    Integer objectId = 4;
                    triggerNotification(auditDataObj, auditObjectIdList, objectId, resultList, loginId, reportId, domainName, rb, modifyUserListener.resultAttributeList, objectOUList,null);
                    triggerCustomAction(auditObjectIdList, objectId, loginId, reportId, domainName, rb, objectOUList);
                }
            } catch (Exception e) {
                mgmtLog.log(Level.SEVERE, "Native Exception : " + e.getMessage());
                e.printStackTrace();
                modifyUserListener.isCompleted = true;
            }
        }
    }

    /**
     * Looks for a message keyed by domain, then container, then object name, and examines only the
     * first key that has one. A SEVERE message is returned at once with error styling. Otherwise
     * it is combined with any group-keyed messages, joined without separators. Any text gives
     * WARNING prefixed by the success text; no text gives SUCCESS. Example: a warning only on
     * group G gives WARNING with "success text" followed by G's message.
     */
    private Properties getBulkUserErrorMessage(String domainName, ArrayList groupList, NativeError errHdlr, String containerName, String objectName) {
        Properties statusProps = new Properties();
        StringBuilder messageBuilder = new StringBuilder();
        String message = null;
        String errorSeverity = null;

        if (errHdlr.getErrorMessage(domainName, rb) != null) {
            message = errHdlr.getErrorMessage(domainName, rb);
            errorSeverity = errHdlr.getSeverityLevel(domainName);

            if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.setProperty("CREATION_MESSAGE", message);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                return statusProps;
            } else {
                messageBuilder.append(message);
            }
        } else if (errHdlr.getErrorMessage(containerName, rb) != null) {
            message = errHdlr.getErrorMessage(containerName, rb);
            errorSeverity = errHdlr.getSeverityLevel(containerName);

            if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.setProperty("CREATION_MESSAGE", message);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                return statusProps;
            } else {
                messageBuilder.append(message);
            }
        } else if (errHdlr.getErrorMessage(objectName, rb) != null) {
            message = errHdlr.getErrorMessage(objectName, rb);
            errorSeverity = errHdlr.getSeverityLevel(objectName);

            if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.setProperty("CREATION_MESSAGE", message);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                return statusProps;
            } else {
                messageBuilder.append(message);
            }
        }

        for (Object object : groupList) {
            if (errHdlr.getErrorMessage(object, rb) != null) {
                messageBuilder.append(errHdlr.getErrorMessage(object, rb));
            }
        }
        if (messageBuilder.length() > 0) {
            statusProps.setProperty("CREATION_STATUS", "WARNING");
            statusProps.setProperty("CREATION_MESSAGE", (String) (rb.getString("client.contacts.CSVContactListener.successfully_created_the_contact") + " " + messageBuilder.toString()));
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
            return statusProps;
        } else {
            statusProps.setProperty("CREATION_STATUS", "SUCCESS");
            statusProps.setProperty("CREATION_MESSAGE", rb.getString("client.contacts.CSVContactListener.successfully_created_the_contact"));
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
            return statusProps;
        }
    }

    /**
     * Same lookup order as getBulkUserErrorMessage, but a WARNING on the domain, container or
     * object is also returned at once with error styling. It is used for the modify steps after
     * creation, where the caller treats either severity as a downgrade to WARNING.
     */
    private Properties getBulkUserModificationErrorMessage(String domainName, ArrayList groupList, NativeError errHdlr, String containerName, String objectName) {
        Properties statusProps = new Properties();
        StringBuilder messageBuilder = new StringBuilder();
        String message = null;
        String errorSeverity = null;

        if (errHdlr.getErrorMessage(domainName, rb) != null) {
            message = errHdlr.getErrorMessage(domainName, rb);
            errorSeverity = errHdlr.getSeverityLevel(domainName);

            if (errorSeverity != null && (errorSeverity.equals("SEVERE") || errorSeverity.equals("WARNING"))) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.setProperty("CREATION_MESSAGE", message);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                return statusProps;
            } else {
                messageBuilder.append(message);
            }
        } else if (errHdlr.getErrorMessage(containerName, rb) != null) {
            message = errHdlr.getErrorMessage(containerName, rb);
            errorSeverity = errHdlr.getSeverityLevel(containerName);

            if (errorSeverity != null && (errorSeverity.equals("SEVERE") || errorSeverity.equals("WARNING"))) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.setProperty("CREATION_MESSAGE", message);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                return statusProps;
            } else {
                messageBuilder.append(message);
            }
        } else if (errHdlr.getErrorMessage(objectName, rb) != null) {
            message = errHdlr.getErrorMessage(objectName, rb);
            errorSeverity = errHdlr.getSeverityLevel(objectName);

            if (errorSeverity != null && (errorSeverity.equals("SEVERE") || errorSeverity.equals("WARNING"))) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.setProperty("CREATION_MESSAGE", message);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                return statusProps;
            } else {
                messageBuilder.append(message);
            }
        }
        for (Object object : groupList) {
            if (errHdlr.getErrorMessage(object, rb) != null) {
                messageBuilder.append(errHdlr.getErrorMessage(object, rb));
            }
        }
        if (messageBuilder.length() > 0) {
            statusProps.setProperty("CREATION_STATUS", "WARNING");
            statusProps.setProperty("CREATION_MESSAGE", (String) (rb.getString("client.contacts.CSVContactListener.successfully_created_the_contact") + " " + messageBuilder.toString()));
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
            return statusProps;
        } else {
            statusProps.setProperty("CREATION_STATUS", "SUCCESS");
            statusProps.setProperty("CREATION_MESSAGE", rb.getString("client.contacts.CSVContactListener.successfully_created_the_contact"));
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
            return statusProps;
        }
    }
}
