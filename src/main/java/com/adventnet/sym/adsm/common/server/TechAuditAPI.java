package com.adventnet.sym.adsm.common.server;

import com.adventnet.mfw.logging.DefaultFormatter;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.security.server.ADMPFileHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

// This class provides APIs for audit logging

public class TechAuditAPI
{
    /**
     * Login ids whose logger has already been set up by createLogger. getLogger checks it so that
     * the file handler is attached only once per id for the life of this instance. It is a plain
     * ArrayList, so each lookup is linear in the number of technicians seen.
     */
    private ArrayList logInitializedList = null;
    /**
     * Keeps the configured technician loggers reachable, so the logging framework keeps returning
     * the same logger, with its file handler, for each name.
     */
    private ArrayList configuredLoggers = new ArrayList();
    /**
     * The single shared instance built by getInstance. Every audit call goes through it, so the
     * logger bookkeeping in logInitializedList and configuredLoggers is shared across callers.
     */
    private static TechAuditAPI handler = null;

    /**
     * Compared with the iamAppId argument of auditDeleteObject: a match selects the object-id
     * property, and any other value selects the DN property.
     */
    private static Long O365_IAM_APP_ID = 3L;
    /**
     * Default app id passed by the shorter auditDeleteObject overloads, so those calls record the
     * object's DN rather than an object id.
     */
    private static Long ACTIVE_DIRECTORY_IAM_APP_ID =  1L;

    /**
     * Returns the shared instance, creating it on first use. The second null check inside the
     * class lock stops two threads that both saw null from each constructing an instance.
     */
    public static TechAuditAPI getInstance()
    {
        if (handler == null) {
            synchronized (TechAuditAPI.class) {
                if (handler == null) {
                    handler = new TechAuditAPI();
                }
            }
        }

        return handler;
    }

    /**
     * Private so that instances come only from getInstance. It starts with an empty list of
     * initialized logins and prints a startup line to standard output.
     */
    private TechAuditAPI()
    {
        logInitializedList = new ArrayList();
        System.out.println("TechAuditAPI initialized..");
    }

    /**
     * Returns the logger named "TechAudit" followed by the login id; for example, id 42 gives
     * "TechAudit42". On the first request for an id it reads the technician's login and domain
     * names and calls createLogger to attach the file handler; later calls only return the named
     * logger. The id is recorded after createLogger returns even when createLogger caught an
     * error, so setup is not retried for that id.
     */
    private Logger getLogger(Long loginId)
    {
        String loggerName = "TechAudit" + loginId;
        if (!logInitializedList.contains(loginId)) { // Initializing the log
                // The login name and domain name read here become the directory name under which
                // this technician's log files are written.
                Properties properties = HelpdeskUtil.getLoginUserDetails(loginId);
                String userName = properties.getProperty("LOGIN_NAME");
                String domainName = properties.getProperty("LOGIN_DOMAIN_NAME");
                createLogger(loggerName, userName, domainName);
                logInitializedList.add(loginId);
        }
        // Logger.getLogger returns the same named logger that createLogger configured, because
        // configuredLoggers keeps it reachable.
        return Logger.getLogger(loggerName);
    }

    /**
     * Builds the technician's log directory, attaches a file handler to the named logger and stops
     * it from passing records to parent handlers. The path is
     * ../audit-data/audit/technicians/<user>, with "-<domain>" appended when the domain is neither
     * null nor "-". For example, user tech1 in domain dom1 gives technicians/tech1-dom1, while
     * domain "-" gives technicians/tech1. Any exception is printed and swallowed, which ends setup
     * at the failing step.
     */
    private void createLogger(String loggerName, String userName, String domainName)
    {
        try {
            // Log file creation for tech user START
            String dir = ".." + File.separator + "audit-data" + File.separator + "audit" + File.separator
                    + "technicians" + File.separator + userName;
            if((domainName != null) && (!domainName.equals("-"))){
                dir = dir + "-" + domainName;
            }
            File f = new File(dir);
            if (f.exists() == false) //To check the input folder whether the folder is exist or not
            {
                // mkdirs also creates missing parent folders, so the call works when no part of
                // the audit-data tree exists yet.
                f.mkdirs();//To make the folder if the folder is not exist
            }
            // The handler's archive path is an archive subfolder inside the technician's own
            // directory, so each technician's archived files stay beside that technician's current
            // log.
            ADMPFileHandler fileHandler = new ADMPFileHandler(dir, "Mgmt", ".txt", dir
                    + File.separator + "archive" + File.separator, true, 5);
            fileHandler.setFormatter(new DefaultFormatter());
            // The ENABLE_HDT_AUDIT_LOG parameter is read only here, when the logger is first
            // created. Changing it later therefore has no effect on technicians whose logger
            // already exists in this instance.
            String enableHDTLog = ADSMPersUtil.getSyMParameter("ENABLE_HDT_AUDIT_LOG");
            // Any value other than "true" (case ignored) sets the handler to OFF, so no record
            // reaches the file. The JSON forwarding done by the audit methods still runs in that
            // case.
            if (enableHDTLog.equalsIgnoreCase("true"))
            {
                fileHandler.setLevel(Level.INFO);
            }
            else
            {
                fileHandler.setLevel(Level.OFF);
            }

            // creating the log for tech
            Logger logger = Logger.getLogger(loggerName);
            // Handlers accumulate on a named logger, so this step must run only once per name; the
            // list checked in getLogger ensures that within this instance.
            logger.addHandler(fileHandler);
            // turning off logging to the parent handlers
            logger.setUseParentHandlers(false);
            configuredLoggers.add(logger);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Audits a change to one attribute. It writes a framed block to the technician's file log,
     * forwards a JSON message, and then stores the single name/value pair against object_id in
     * auditDataObj. The heading and task are written to the file as given, but in the JSON message
     * they are used as resource keys.
     */
    public void auditSingleAttributeModification(Long loginId, String task,String userName,
            String domainName, String attribName, String attribValue,String status,
            String heading,Long object_id,
            DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        Logger out = getLogger(loginId);
        out.log(Level.INFO, heading);
        out.log(Level.INFO, "**************************************************************");
        out.log(Level.INFO, rb.getString("admp.mgmt.common.text.task")+":"+task);
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.object_name")+":"+userName);
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.domain_name")+":"+domainName);
        // The match on "password" ignores case, so "Password" and "PASSWORD" are masked too. The
        // fixed eight-asterisk mask keeps even the length of the value out of the log.
        if (attribName.equalsIgnoreCase("password"))
            out.log(Level.INFO,attribName+"="+"********");
        else
            out.log(Level.INFO,attribName+"="+attribValue);
        // An empty status means the caller supplied no message. The localized success text is then
        // used both in the file log and in the JSON message.
        if(status.length() == 0) status = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
        out.log(Level.INFO,rb.getString("admp.common.text.status")+":"+status);
        out.log(Level.INFO, "**************************************************************");

        // Failures while building or sending the JSON message are printed and swallowed, so the
        // audit-store step after this block still runs.
        try {
            JSONObject syslogMessage = new JSONObject();
            // The JSON message uses localized labels as its keys, so its key names depend on the
            // resource bundle passed in.
            syslogMessage.put("ACTION",rb.getString(heading));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.task"), rb.getString(task));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.object_name"), userName);
            syslogMessage.put(rb.getString("admp.mgmt.common.text.domain_name"), domainName);
            if (attribName.equalsIgnoreCase("password")) {
                syslogMessage.put(attribName, "********");
            } else {
                // This is the same escape-then-de-escape round trip that every forwarded value
                // gets. The reassigned value is also what the audit store receives below.
                attribValue =  CommonUtil.htmlEscapeForAuditReport(attribValue);
                attribValue = CommonUtil.htmlDeEscape(attribValue);
                syslogMessage.put(attribName, attribValue); // values should be unescaped
            }
            // The troubleshooting text, when present, is removed from the status that is
            // forwarded. The file log above keeps the status in full.
            if (status.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"))) {
                status = status.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"), "");
            }
            syslogMessage.put(rb.getString("admp.common.text.status"), status);
            // The technician's display name goes into TechnicianName. A missing FULL_NAME gives an
            // empty string, so the key is present either way.
            Properties hdtProp = HelpdeskUtil.getHDTProp(loginId,rb);
            String hdtName = hdtProp.getProperty("FULL_NAME");
            if(hdtName != null)
            {
                syslogMessage.put("TechnicianName", hdtName);
            }
            else
            {
                syslogMessage.put("TechnicianName", "");
            }

            // Only this call forwards the message; a field added after it would not be sent.
            LogForwarderAPI.getInstance().sendMessage(syslogMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Wraps the pair as a one-element list of Properties. This is the same
        // ATTRIB_LDAP_NAME/ATTRIB_VALUE shape that the list-based methods pass to HDTAuditUtil,
        // and Properties qualifies because it extends Hashtable.
        ArrayList propsList = new ArrayList();
        Properties probs = new Properties();
        probs.put("ATTRIB_LDAP_NAME",attribName);
        probs.put("ATTRIB_VALUE", attribValue);
        propsList.add(probs);
        // Stores the pair against object_id in the caller's auditDataObj. This runs even when the
        // JSON step failed, because that step's exceptions are caught above.
        HDTAuditUtil.fillAuditObjectProperties(object_id,propsList,auditDataObj);
    }
    /**
     * Central handler for changes to several attributes; the per-object wrappers below only choose
     * the heading. Each of the five lists may be null and is then skipped. The steps run in a
     * fixed order: file log, then JSON message, then audit store. The order matters because the
     * JSON step rewrites some entries of setAttributeList in place, and those rewritten entries
     * are what the audit store receives.
     */
    public void auditObjectModification(Long loginId,String heading,String task,String objName,
            String domainName,ArrayList setAttributeList,
            ArrayList modifyAttributeList,ArrayList winNTProviderList,
            ArrayList tsList,ArrayList customList,
            String status,Long object_id,
            DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        // The logger comes from getLogger, which creates the technician's file handler the first
        // time this login is seen.
        Logger out = getLogger(loginId);
        out.log(Level.INFO, heading);
        out.log(Level.INFO, "**************************************************************");
        out.log(Level.INFO, rb.getString("admp.mgmt.common.text.task")+":"+task);
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.object_name")+":"+objName);
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.domain_name")+":"+domainName);
        // Each list is printed through printProperties as one "name = value" line per entry, in
        // the order set, modify, WinNT provider, ts and custom.
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.properties"));
        if(setAttributeList != null)
            printProperties(setAttributeList,out);
        if(modifyAttributeList != null)
            printProperties(modifyAttributeList, out);
        if(winNTProviderList != null)
            printProperties(winNTProviderList, out);
        if(tsList != null)
            printProperties(tsList, out);
        if(customList != null)
            printProperties(customList, out);
        // An empty status is first replaced by the success text. Any non-null status, including
        // that substituted text, is then passed through rb.getString, so callers pass status as a
        // resource key. A null status skips both steps and is written as "null".
        if(status != null && status.length() == 0) status = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
        if(status != null && status.length() != 0) status = rb.getString(status);
        out.log(Level.INFO,rb.getString("admp.common.text.status")+":"+status);
        out.log(Level.INFO, "**************************************************************");
        try {
            JSONObject syslogMessage = new JSONObject();
            syslogMessage.put("ACTION",rb.getString(heading));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.task"), rb.getString(task));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.object_name"), objName);
            syslogMessage.put(rb.getString("admp.mgmt.common.text.domain_name"), domainName);
            // attribName and attribValue are reused across all five loops, and each iteration sets
            // both before using them.
            String attribName ="";
            String attribValue ="";
            // Unlike the other lists, names and values from setAttributeList are passed through
            // rb.getString, and the special cases below compare against that result. A value comes
            // from ATTRIB_VALUE or, failing that, from ATTRIB_AND_VALUE, and is null when both are
            // absent.
            if(setAttributeList != null) {
                for (int i = 0; i < setAttributeList.size(); i++) {
                    Hashtable prop = (Hashtable) setAttributeList.get(i);
                    attribName = rb.getString(prop.get("ATTRIB_LDAP_NAME").toString());
                    attribValue = prop.get("ATTRIB_VALUE") != null ? rb.getString(prop.get("ATTRIB_VALUE").toString()) :
                            prop.get("ATTRIB_AND_VALUE") != null ? rb.getString(prop.get("ATTRIB_AND_VALUE").toString()) : null;

                    // The cases below turn raw directory values into readable text for the
                    // forwarded message. Only authOrig, unauthOrig, dlMemRejectPerms,
                    // dlMemSubmitPerms, protocolSettings and msExchOmaAdminWirelessEnable can also
                    // write back into prop, which changes what the audit store records; the other
                    // cases change only the JSON message.
                    if (attribName.equalsIgnoreCase("password")) {
                        attribValue = "********"; // no i18n
                    } else if (attribName.equalsIgnoreCase("accountExpires")) {
                        // "0" and "-1" are both shown as the never-expires text. Any other value
                        // made only of digits is read as a file time and formatted as a date for
                        // this login. A value with a sign or other characters, such as "-5", is
                        // left as it is.
                        if (!attribValue.equals("0") && !attribValue.equals("-1")) {
                            if (attribValue.matches("\\d+"))
                                attribValue = DateTimeUtil.getAccountExpiresDateFromFileTime(Long.parseLong(attribValue), rb, loginId);
                        } else {
                            attribValue = rb.getString("admp.reports.user.account_exp_date.never_expires"); //no i18n
                        }
                    } else if (attribName.equalsIgnoreCase("pwdLastSet")) {
                        // "0" becomes the must-change-at-next-logon text and "-1" becomes the
                        // opposite text. Any other value passes through unchanged.
                        if (attribValue.equals("0")) {
                            attribValue = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon_true"); //No I18N
                        } else if (attribValue.equals("-1")) {
                            attribValue = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon_false");  //No I18N
                        }
                    } else if (attribName.equalsIgnoreCase("userFlags")) {
                        // Only the exact strings "64" and "-65" are translated, into the
                        // cannot-change-password true and false texts. Any other flag value is
                        // forwarded as the number.
                        if (attribValue.equals("64")) {
                            attribValue = rb.getString("admp.reports.common.reportresulttxt.cant_change_password_true");  //No I18N
                        } else if (attribValue.equals("-65")) {
                            attribValue = rb.getString("admp.reports.common.reportresulttxt.cant_change_password_false");  //No I18N
                        }
                    } else if (attribName.equalsIgnoreCase("memberOf") || attribName.equalsIgnoreCase("member")) {
                        // Group membership is rebuilt from the raw ATTRIB_VALUE rather than from
                        // the bundle lookup above. A list ["G1","G2"] becomes "[G1], [G2]", a
                        // single String is used as it is, and any other type leaves an empty
                        // string.
                        attribValue="";
                        Object obj = prop.get("ATTRIB_VALUE");
                        if (obj != null && obj instanceof ArrayList) {
                            ArrayList groupList = (ArrayList) obj;
                            for (int j = 0; j < groupList.size(); j++) {
                                if (j != 0) {
                                    attribValue += ", "; //no i18n
                                }
                                attribValue += "[" + groupList.get(j).toString() + "]";
                            }
                        } else if (obj != null && obj instanceof String) {
                            attribValue = (String) obj;
                        }
                    } else if (attribName.equalsIgnoreCase("userWorkstations")) {
                        // A missing or empty workstation list is shown as the allow-all-computers
                        // text.
                        if (attribValue == null || attribValue.equalsIgnoreCase("")) {
                            attribValue = rb.getString("admp.mgmt.user_mgmt.user_workstats.input.allow_all_computers"); //No I18N
                        }
                    } else if (attribName.equalsIgnoreCase("authOrig")) {
                        // An empty authOrig value is replaced by the all-senders text. The entry
                        // itself is also updated, so the audit store records that text instead of
                        // a blank.
                        if (attribValue.length() == 0) {
                            attribValue = rb.getString("admp.mgmt.fc_layout_common.component_all_senders");
                            prop.put("ATTRIB_VALUE", attribValue);
                        }
                    } else if (attribName.equalsIgnoreCase("unauthOrig")) {
                        // In the same way, an empty unauthOrig value becomes the no-senders text,
                        // both in the message and in the entry.
                        if (attribValue.length() == 0) {
                            attribValue = rb.getString("admp.mgmt.fc_layout_common.component_no_senders");
                            prop.put("ATTRIB_VALUE", attribValue);
                        }
                    } else if ((attribName.equalsIgnoreCase("dlMemRejectPerms") || attribName.equalsIgnoreCase("dlMemSubmitPerms")) && attribValue.length() == 0) {
                        // An empty reject or submit permission list is recorded as "-", both in
                        // the message and in the stored entry.
                        attribValue = "-";
                        prop.put("ATTRIB_VALUE", attribValue);
                    } else if (attribName.equalsIgnoreCase("protocolSettings")) {
                        // Handle protocolSettings with special handling for enabled/disabled settings
                        StringBuilder result = new StringBuilder();
                        // Each protocol entry is text containing the UserMgmtUtil.special
                        // separator, and only the part before the separator is kept. Entries
                        // starting with one of the five *_DISABLE_Prefix values go to the disabled
                        // list and all others go to the enabled list. Entries without the
                        // separator are dropped.
                        ArrayList<String> enabledSettings = new ArrayList<>();
                        ArrayList<String> disabledSettings = new ArrayList<>();

                        // ATTRIB_VALUE may be a single String or an ArrayList of items. Both
                        // shapes are sorted the same way, with String.valueOf applied to each list
                        // item.
                        if (prop.get("ATTRIB_VALUE") instanceof String) {
                            // Handle single String case
                            String protocol = prop.get("ATTRIB_VALUE").toString();
                            int index = protocol.indexOf(UserMgmtUtil.special);

                            if (protocol.startsWith(UserMgmtUtil.IMAP4_DISABLE_Prefix) ||
                                    protocol.startsWith(UserMgmtUtil.POP3_DISABLE_Prefix) ||
                                    protocol.startsWith(UserMgmtUtil.MAPI_DISABLE_Prefix) ||
                                    protocol.startsWith(UserMgmtUtil.OWA_DISABLE_Prefix) ||
                                    protocol.startsWith(UserMgmtUtil.HTTP_DISABLE_Prefix)) {
                                if (index != -1) {
                                    disabledSettings.add(protocol.substring(0, index));
                                }
                            } else {
                                if (index != -1) {
                                    enabledSettings.add(protocol.substring(0, index)); // Store only the part before the separator
                                }
                            }
                        } else {
                            // Handle ArrayList case
                            ArrayList settings = (ArrayList) prop.get("ATTRIB_VALUE");
                            for (Object item : settings) {
                                String protocol = String.valueOf(item);
                                int index = protocol.indexOf(UserMgmtUtil.special);

                                if (protocol.startsWith(UserMgmtUtil.IMAP4_DISABLE_Prefix) ||
                                        protocol.startsWith(UserMgmtUtil.POP3_DISABLE_Prefix) ||
                                        protocol.startsWith(UserMgmtUtil.MAPI_DISABLE_Prefix) ||
                                        protocol.startsWith(UserMgmtUtil.OWA_DISABLE_Prefix) ||
                                        protocol.startsWith(UserMgmtUtil.HTTP_DISABLE_Prefix)) {
                                    if (index != -1) {
                                        disabledSettings.add(protocol.substring(0, index));
                                    }
                                } else {
                                    if (index != -1) {
                                        enabledSettings.add(protocol.substring(0, index)); // Store only the part before the separator
                                    }
                                }
                            }
                        }

                        // Add enabled settings to the result
                        if (!enabledSettings.isEmpty()) {
                            // Names are joined with a bare comma. With enabled A and B and
                            // disabled C, the result is the enabled-protocols text followed by "
                            // [A,B]", then ", ", then the disabled-protocols text followed by
                            // "[C]". When one list is empty only the other part appears, and when
                            // both are empty the result is an empty string.
                            StringJoiner joiner = new StringJoiner(",");
                            enabledSettings.forEach(joiner::add);
                            result.append(rb.getString("admp.auto.automation.text.enabled_protocols"));
                            result.append(" [");
                            result.append(joiner);
                            result.append("]");
                        }

                        // Add disabled settings to the result
                        if (!disabledSettings.isEmpty()) {
                            StringJoiner joiner = new StringJoiner(",");
                            disabledSettings.forEach(joiner::add);
                            // The ", " separator is added only when an enabled part comes before
                            // the disabled part.
                            if (result.length() > 0) {
                                result.append(", ");
                            }
                            result.append(rb.getString("admp.auto.automation.text.disabled_protocols"));
                            result.append("[");
                            result.append(joiner);
                            result.append("]");
                        }

                        // Update the prop Hashtable with the result
                        attribValue = result.toString();
                        // Replacing the list with this summary text means the audit store, which
                        // receives this same entry, records the summary rather than the original
                        // list.
                        prop.put("ATTRIB_VALUE", attribValue);
                        prop.put("ATTRIB_VALUE_COUNT", 1);
                    } else if (attribName.equalsIgnoreCase("msExchOmaAdminWirelessEnable")) {
                        // The attribute name is replaced with its display text, with entities
                        // de-escaped and "&nbsp;" removed, in both the syslog key and prop. The
                        // mapping from "0" to enabled and "4" to disabled goes only into prop;
                        // syslog receives the raw value.
                        attribName = rb.getString("usermanagement.exch_features.exchange_active_sync");
                        attribName = CommonUtil.htmlDeEscape(attribName); // values should be unescaped
                        attribName = attribName.replaceAll("&nbsp;","");
                        prop.put("ATTRIB_LDAP_NAME",attribName);
                        if(attribValue.equals("0")){
                            prop.put("ATTRIB_VALUE",rb.getString("admp.mgmt.common.text.enabled"));
                        }else if(attribValue.equals("4")){
                            prop.put("ATTRIB_VALUE",rb.getString("admp.mgmt.common.text.disabled"));
                        }else{
                            prop.put("ATTRIB_VALUE", attribValue);
                        }
                    }
                    // To make value as text, Because in audit report we are not unescaping value before rendering
                    // without this, char Entity values will be changed in audit log
                    attribValue =  CommonUtil.htmlEscapeForAuditReport(attribValue);
                    attribValue = CommonUtil.htmlDeEscape(attribValue);
                    // JSONObject.put replaces an existing key, so when two entries resolve to the
                    // same name the later one wins. This also holds across the lists handled
                    // below, and customList is handled last among them.
                    syslogMessage.put(attribName, attribValue); // values should be unescaped
                }
            }
            // The remaining lists are copied without bundle lookup or value translation:
            // ATTRIB_LDAP_NAME and ATTRIB_VALUE are used as given. ATTRIB_VALUE must be present in
            // these entries because toString is called on it.
            if(modifyAttributeList != null)
                for(int i=0;i<modifyAttributeList.size();i++)
                {
                    Hashtable prop = (Hashtable)modifyAttributeList.get(i);
                    attribName = prop.get("ATTRIB_LDAP_NAME").toString();
                    attribValue = prop.get("ATTRIB_VALUE").toString();
                    // To make value as text, Because in audit report we are not unescaping value before rendering
                    // without this, char Entity values will be changed in audit log
                    attribValue = CommonUtil.htmlEscapeForAuditReport(attribValue);
                    attribValue = CommonUtil.htmlDeEscape(attribValue);
                    syslogMessage.put(attribName, attribValue); // values should be unescaped
                }
            if(winNTProviderList != null)
                for(int i=0;i<winNTProviderList.size();i++)
                {
                    Hashtable prop = (Hashtable)winNTProviderList.get(i);
                    attribName = prop.get("ATTRIB_LDAP_NAME").toString();
                    // For WinNT provider entries, ATTRIB_AND_VALUE is used when ATTRIB_VALUE is
                    // null.
                    attribValue = prop.get("ATTRIB_VALUE")!=null?prop.get("ATTRIB_VALUE").toString():prop.get("ATTRIB_AND_VALUE").toString();
                    // To make value as text, Because in audit report we are not unescaping value before rendering
                    // without this, char Entity values will be changed in audit log
                    attribValue = CommonUtil.htmlEscapeForAuditReport(attribValue);
                    attribValue = CommonUtil.htmlDeEscape(attribValue);
                    syslogMessage.put(attribName, attribValue); // values should be unescaped
                }
            if(tsList != null)
                for(int i=0;i<tsList.size();i++)
                {
                    Hashtable prop = (Hashtable)tsList.get(i);
                    attribName = prop.get("ATTRIB_LDAP_NAME").toString();
                    attribValue = prop.get("ATTRIB_VALUE").toString();
                    // To make value as text, Because in audit report we are not unescaping value before rendering
                    // without this, char Entity values will be changed in audit log
                    attribValue = CommonUtil.htmlEscapeForAuditReport(attribValue);
                    attribValue = CommonUtil.htmlDeEscape(attribValue);
                    syslogMessage.put(attribName, attribValue); // values should be unescaped
                }
            if(customList != null)
                for(int i=0;i<customList.size();i++)
                {
                    Hashtable prop = (Hashtable)customList.get(i);
                    attribName = prop.get("ATTRIB_LDAP_NAME").toString();
                    attribValue = prop.get("ATTRIB_VALUE").toString();
                    // To make value as text, Because in audit report we are not unescaping value before rendering
                    // without this, char Entity values will be changed in audit log
                    attribValue = CommonUtil.htmlEscapeForAuditReport(attribValue);
                    attribValue = CommonUtil.htmlDeEscape(attribValue);
                    syslogMessage.put(attribName, attribValue); // values should be unescaped
                }
            //remove the troubleshootUrl text from status msg
            if(status != null && status.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot")))
            {
                status = status.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"),"");
            }
            //remove msg str for delayed task within msg
           if(status != null && status.contains(rb.getString("admp.mgmt.o365.delayed_task_redirect_link")))
            {
                status = status.replace(rb.getString("admp.mgmt.o365.delayed_task_redirect_link"),"");
            }
            // The status placed here is the bundle-resolved value from the file-log step, with the
            // troubleshooting and delayed-task texts removed.
            syslogMessage.put(rb.getString("admp.common.text.status"), status);
            Properties hdtProp = HelpdeskUtil.getHDTProp(loginId,rb);
            String hdtName = hdtProp.getProperty("FULL_NAME");
            if(hdtName != null)
            {
                syslogMessage.put("TechnicianName", hdtName);
            }
            else
            {
                syslogMessage.put("TechnicianName", "");
            }
            // moduleName stays empty when auditDataObj has no rows. Otherwise it is read from the
            // first ADSMAuditDetails row and written to the file log.
            String moduleName="";
           if(!auditDataObj.isEmpty()) {
               Row auditDetailsRow = auditDataObj.getFirstRow("ADSMAuditDetails");
                if(auditDetailsRow != null) {
                    moduleName = (String) auditDetailsRow.getString("MODULE_NAME");
                }
                out.log(Level.INFO, "Module used: {0}", moduleName);

               // A workflow request is recognized when the module name matches the workflow
               // resource key, the literal "workflow", or that key's localized text, ignoring
               // case. In that case the request's requester, subject and per-step reviewers,
               // approvers and committers are added to the message.
               if(moduleName.equalsIgnoreCase("admp.home.feature.heading.workflow") ||  moduleName.equalsIgnoreCase("workflow")  ||  moduleName.equalsIgnoreCase(rb.getString("admp.home.feature.heading.workflow")) ) {
                   // REQUEST_ID from the same audit-details row identifies the request whose
                   // details and workflow history are fetched below.
                   Long requestId = auditDetailsRow.getLong("REQUEST_ID");

                   HashMap requestorMap = WorkFlow.getRequestDetails(requestId, loginId);
                   ArrayList<HashMap> wfProcessList = WorkFlowUtil.getRequestWorkFlowDetails(requestId, loginId);

                   String requestorName = rb.getString((String) requestorMap.get("requestor"));
                   // The requester field fills the who-and-what-time pattern, with the requester
                   // name as {0} and the creation time as {1}.
                   String requestorDetails = MessageFormat.format(
                           rb.getString("admp.workflow.viewrequest.attribname.who_and_what_time"),
                           requestorName,
                           (String) requestorMap.get("creationTime"));

                   syslogMessage.put(rb.getString("admp.workflow.viewrequest.attribname.requested_by"), requestorDetails);
                   syslogMessage.put(rb.getString("admp.workflow.viewrequest.attribname.subject"), (String) requestorMap.get("subject"));
                   // Workflow element ids 2, 3 and 4 select the reviewed-by, approved-by and
                   // committed-by labels.
                   HashMap<Integer, String> wfStatusVSKeys = new HashMap<Integer, String>() {{
                       put(2, "admp.workflow.viewrequest.attribname.reviewed_by");
                       put(3, "admp.workflow.viewrequest.attribname.approved_by");
                       put(4, "admp.workflow.viewrequest.attribname.commited_by");
                   }};
                   HashMap<Integer, String> wfCommentsVSKeys = new HashMap<Integer, String>() {{
                       put(2, "admp.workflow.viewrequest.comments_review");
                       put(3, "admp.workflow.viewrequest.comments_approve");
                       put(4, "admp.workflow.viewrequest.comments_commit");
                   }};

                   // Each history step is formatted with its modifier and modified time. When its
                   // label already has a value, the new text is appended after ", ", so two
                   // approvals give "<first approver text>, <second approver text>" under the
                   // approved-by label.
                   Iterator wfItr = wfProcessList.iterator();
                   while (wfItr.hasNext()) {
                       HashMap wfMap  = (HashMap) wfItr.next();
                       requestorName = rb.getString((String) wfMap.get("modifier"));
                       int wf_id = (Integer) wfMap.get("workflow_element_id");
                       requestorDetails = MessageFormat.format(
                               rb.getString("admp.workflow.viewrequest.attribname.who_and_what_time"),
                               requestorName,
                               DateTimeUtil.formatDate((Long) wfMap.get("modified_time"), loginId));
                       String requesterText = wfStatusVSKeys.get(wf_id) != null ? wfStatusVSKeys.get(wf_id) : "";
                       if (syslogMessage.has(rb.getString(requesterText))) {
                           requestorDetails = syslogMessage.getString(rb.getString(requesterText)) + ", " + requestorDetails;
                       }
                       syslogMessage.put(rb.getString(requesterText), requestorDetails);
                   }
                   // Committed-by is then set to the current login's full name, replacing any
                   // value built from the history for id 4.
                   syslogMessage.put(rb.getString("admp.workflow.viewrequest.attribname.commited_by"), rb.getString(WorkFlowUtil.getFullName(loginId)));
               }
           }
            // ModuleName carries the module name looked up through the bundle; it is an empty
            // lookup result's value when no row supplied a name.
            syslogMessage.put("ModuleName", (moduleName != null)? rb.getString(moduleName) : "");
            LogForwarderAPI.getInstance().sendMessage(syslogMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The audit store receives every entry of every non-null list, in the same order as the
        // file log, including any in-place rewrites made while building the JSON message.
        ArrayList propsList = new ArrayList();
        if(setAttributeList != null)
            propsList.addAll(setAttributeList);
        if(modifyAttributeList != null)
            propsList.addAll(modifyAttributeList);
        if(winNTProviderList != null)
            propsList.addAll(winNTProviderList);
        if(tsList != null)
            propsList.addAll(tsList);
        if(customList != null)
            propsList.addAll(customList);
        HDTAuditUtil.fillAuditObjectProperties(object_id,propsList,auditDataObj);
    }

    /**
     * Form without the ts and custom lists; it delegates with both set to null.
     */
    public void auditUserModification(Long loginId, String task, String userName,
            String domainName, ArrayList setAttributeList,
            ArrayList modifyAttributeList, ArrayList winNTProviderList,String status,
            Long object_id,
            DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        auditUserModification(loginId,task,userName,domainName,setAttributeList,modifyAttributeList,winNTProviderList,null,null,status,object_id,auditDataObj,rb);
    }
    public void auditUserModification(Long loginId, String task, String userName,
            String domainName, ArrayList setAttributeList,
            ArrayList modifyAttributeList, ArrayList winNTProviderList,
            ArrayList tsList,ArrayList customList, String status,
            Long object_id,
            DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        // Passes the localized user-management text as the heading. auditObjectModification writes
        // that text to the file log and looks it up again for the JSON ACTION field.
        auditObjectModification(loginId,rb.getString("admp.mgmt.user_mgmt.cre_single_user.mgmtname.user_management"),
                task, userName, domainName, setAttributeList,
                modifyAttributeList, winNTProviderList, tsList,customList, status,object_id,auditDataObj,rb);
    }
    /**
     * Computer changes use the computer-management heading. The ts and custom lists are not
     * accepted here and are passed as null.
     */
    public void auditComputerModification(Long loginId, String task, String compName,
            String domainName, ArrayList setAttributeList,
            ArrayList modifyAttributeList,ArrayList winNTProviderList,
            String status,Long object_id,
            DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        auditObjectModification(loginId,rb.getString("admp.mgmt.comp_mgmt.mgmtname.computer_management"),
                task, compName, domainName, setAttributeList,
                modifyAttributeList,winNTProviderList,null,null,status,object_id,auditDataObj,rb);
    }
    /**
     * Contact form without the ts and custom lists; it delegates with both set to null.
     */
    public void auditContactModification(Long loginId, String task, String contactName,
            String domainName, ArrayList setAttributeList,
            ArrayList modifyAttributeList,ArrayList winNTProviderList,
            String status,Long object_id, DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        auditContactModification(loginId,task,contactName,domainName,setAttributeList,modifyAttributeList,winNTProviderList,null,null,status,object_id,auditDataObj,rb);
    }
    public void auditContactModification(Long loginId, String task, String contactName,
            String domainName, ArrayList setAttributeList,
            ArrayList modifyAttributeList,ArrayList winNTProviderList,
            ArrayList tsList,ArrayList customList, String status,Long object_id, DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        // Contact changes use the contact-management heading and pass all five lists through.
        auditObjectModification(loginId,rb.getString("admp.mgmt.user_mgmt.cre_single_user.mgmtname.contact_management"),
                task, contactName, domainName, setAttributeList,
                modifyAttributeList,winNTProviderList,tsList, customList, status,object_id,auditDataObj,rb);
    }
    /**
     * Group form without the ts and custom lists; it delegates with both set to null.
     */
    public void auditGroupModification(Long loginId, String task, String groupName,
            String domainName, ArrayList setAttributeList,
            ArrayList modifyAttributeList,ArrayList winNTProviderList,
            String status,Long object_id,
            DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        auditGroupModification(loginId,task,groupName,domainName,setAttributeList,modifyAttributeList,winNTProviderList,null,null,status,object_id,auditDataObj,rb);
    }
    public void auditGroupModification(Long loginId, String task, String groupName,
            String domainName, ArrayList setAttributeList,
            ArrayList modifyAttributeList,ArrayList winNTProviderList,
            ArrayList tsList,ArrayList customList,String status,Long object_id,
            DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        // Group changes use the group-management heading and pass all five lists through.
        auditObjectModification(loginId,rb.getString("admp.mgmt.user_mgmt.cre_single_user.mgmtname.group_management"),
                task, groupName, domainName, setAttributeList,
                modifyAttributeList,winNTProviderList,tsList,customList, status,object_id,auditDataObj,rb);
    }

    /**
     * Group change with set attributes only. The call matches the ten-argument overload below,
     * with null as its custom list.
     */
    public void auditGroupModification(Long loginId, String task, String groupName, String domainName, ArrayList setAttributeList, String status, Long object_id, DataObject auditDataObj, AdventNetResourceBundle rb)
    {
        auditGroupModification(loginId,task,groupName,domainName,setAttributeList,null,status,object_id,auditDataObj,rb);
    }

    /**
     * Group form that takes set and custom lists; the modify, WinNT provider and ts lists are
     * passed as null.
     */
    public void auditGroupModification(Long loginId, String task, String groupName, String domainName, ArrayList setAttributeList, ArrayList customList, String status, Long object_id, DataObject auditDataObj, AdventNetResourceBundle rb)
    {
        auditObjectModification(loginId,rb.getString("admp.mgmt.user_mgmt.cre_single_user.mgmtname.group_management"),
                task, groupName, domainName, setAttributeList,
                null,null,null, customList, status,object_id,auditDataObj,rb);
    }

    /**
     * OU form without a custom list; it delegates with that list set to null.
     */
    public void auditOUModification(Long loginId, String task, String oUName,
            String domainName, ArrayList setAttributeList,
            ArrayList modifyAttributeList,String status,
            Long object_id,DataObject auditDataObj,
            AdventNetResourceBundle rb)
    {
        auditOUModification(loginId,task,oUName,domainName,setAttributeList,modifyAttributeList,null,status,object_id,auditDataObj,rb);
    }
    
    public void auditOUModification(Long loginId, String task, String oUName,
            String domainName, ArrayList setAttributeList,
            ArrayList modifyAttributeList,ArrayList customList, String status,
            Long object_id,DataObject auditDataObj,
            AdventNetResourceBundle rb)
    {
        // OU changes use the OU-management heading. Only the set, modify and custom lists are
        // passed on.
        auditObjectModification(loginId,rb.getString("admp.mgmt.category.ou_management"),
                task,oUName,domainName,setAttributeList,modifyAttributeList,
                null,null, customList, status,object_id,auditDataObj,rb);
    }
    /**
     * Shared mailbox changes use the mailbox-management heading with only the set and modify
     * lists.
     */
    public void auditSharedMailboxModification(Long loginId, String task, String userName,
            String domainName, ArrayList setAttributeList,
            ArrayList modifyAttributeList, String status,
            Long object_id,
            DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        auditObjectModification(loginId,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.mailbox_mgmt"),
                task, userName, domainName, setAttributeList,
                modifyAttributeList, null,null,null, status, object_id,auditDataObj,rb);
    }

    /**
     * Linked mailbox changes share the heading and list arguments of the shared-mailbox form, so
     * both produce identical records for identical input.
     */
    public void auditLinkedMailboxModification(Long loginId, String task, String userName,
                                               String domainName, ArrayList setAttributeList,
                                               ArrayList modifyAttributeList, String status,
                                               Long object_id,
                                               DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        auditObjectModification(loginId,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.mailbox_mgmt"),
                task, userName, domainName, setAttributeList,
                modifyAttributeList, null,null,null, status, object_id,auditDataObj,rb);
    }

    /**
     * The caller supplies the heading. It must work both as text in the file log and as a resource
     * key for the JSON ACTION field.
     */
    public void auditResourceMailboxModification(Long loginId, String header, String task, String userName,
                                               String domainName, ArrayList setAttributeList,
                                               ArrayList modifyAttributeList, String status,
                                               Long object_id,
                                               DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        auditObjectModification(loginId,header,
                task, userName, domainName, setAttributeList,
                modifyAttributeList, null,null,null, status, object_id,auditDataObj,rb);
    }
    //O365 user modification
    public void auditO365Modification(Long loginId, String task, String userName,
                                       String domainName, ArrayList setAttributeList,
                                       ArrayList modifyAttributeList,ArrayList winNTProviderList, String status,
                                       Long object_id,
                                       DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        // Uses the O365-management heading and passes the WinNT provider list through, with the ts
        // and custom lists set to null.
        auditObjectModification(loginId,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt"),
                task, userName, domainName, setAttributeList,
                modifyAttributeList, winNTProviderList,null,null, status, object_id,auditDataObj,rb);
    }
    /**
     * Audits moving a home folder, or a profile path when profilePath is true. The heading is
     * always the user-management text. The file log uses the generic move-from and move-to labels,
     * while the JSON message and the audit store use labels chosen by profilePath.
     */
    public void auditMoveHomeFolder(Long loginId, String task,String objName,
            String domainName, String source,String destination,String destHomeDrive,
            String status,Long object_id,DataObject auditDataObj,AdventNetResourceBundle rb, boolean profilePath)
    {
        Logger out = getLogger(loginId);
        out.log(Level.INFO, rb.getString("admp.mgmt.user_mgmt.cre_single_user.mgmtname.user_management"));
        out.log(Level.INFO, "**************************************************************");
        out.log(Level.INFO, rb.getString("admp.mgmt.common.text.task") + ":" + task);
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.object_name")+":"+objName);
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.domain_name")+":"+domainName);
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.move_from")+"="+source);
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.move_to")+"="+destination);
        // An empty status is replaced by the successfully-modified text before both outputs use
        // it.
        if(status.length() == 0)
            status = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
        out.log(Level.INFO, rb.getString("admp.common.text.status")+":"+status);
        out.log(Level.INFO, "**************************************************************");
        try {
            JSONObject syslogMessage = new JSONObject();
            syslogMessage.put("ACTION", rb.getString("admp.mgmt.user_mgmt.cre_single_user.mgmtname.user_management"));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.task"), rb.getString(task));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.object_name"), objName);
            syslogMessage.put(rb.getString("admp.mgmt.common.text.domain_name"), domainName);
            // To make value as text, Because in audit report we are not unescaping value before rendering
            // without this, char Entity values will be changed in audit log
            source = CommonUtil.htmlEscapeForAuditReport(source);
            source = CommonUtil.htmlDeEscape(source);
            destination = CommonUtil.htmlEscapeForAuditReport(destination);
            destination = CommonUtil.htmlDeEscape(destination);

            if(profilePath){
                syslogMessage.put(rb.getString("admp.mgmt.user_mgmt.move_homefolders.mgmtname.source_profile_path"),source);
                syslogMessage.put(rb.getString("admp.mgmt.user_mgmt.move_homefolders.mgmtname.destination_profile_path"),destination);
            }else{
                syslogMessage.put(rb.getString("admp.mgmt.user_mgmt.move_homefolders.mgmtname.source_home_folder_path"), source);
                syslogMessage.put(rb.getString("admp.mgmt.user_mgmt.move_homefolders.mgmtname.destination_home_folder_path"), destination);
            }
            // A destination home drive is recorded only for home-folder moves and only when it is
            // non-empty. Profile moves ignore it.
            if(!profilePath && (destHomeDrive != null) && (!destHomeDrive.equals(""))) {
                // To make value as text, Because in audit report we are not unescaping value before rendering
                // without this, char Entity values will be changed in audit log
                destHomeDrive = CommonUtil.htmlEscapeForAuditReport(destHomeDrive);
                destHomeDrive = CommonUtil.htmlDeEscape(destHomeDrive);
                syslogMessage.put(rb.getString("admp.mgmt.user_mgmt.move_homefolders.mgmtname.homeDrive"), destHomeDrive);
            }

            if(status.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"))) {
                status = status.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"), "");
            }
            syslogMessage.put(rb.getString("admp.common.text.status"), status);
            Properties hdtProp = HelpdeskUtil.getHDTProp(loginId,rb);
            String hdtName = hdtProp.getProperty("FULL_NAME");
            if(hdtName != null){
                syslogMessage.put("TechnicianName", hdtName);
            }else {
                syslogMessage.put("TechnicianName", "");
            }
            
            LogForwarderAPI.getInstance().sendMessage(syslogMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Entries for the audit store: the home drive, when present, comes first, followed by
        // source and then destination. All of them use the same localized labels as the JSON
        // message.
        ArrayList propsList = new ArrayList();
        Properties moveFromProps = new Properties();
        Properties moveToProps = new Properties();
        Properties homeDirProps = new Properties();
        if(profilePath){
            moveFromProps.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.move_homefolders.mgmtname.source_profile_path"));
            moveToProps.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.move_homefolders.mgmtname.destination_profile_path"));
        }else{
            moveFromProps.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.move_homefolders.mgmtname.source_home_folder_path"));
            moveToProps.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.move_homefolders.mgmtname.destination_home_folder_path"));
        }
        moveFromProps.put("ATTRIB_VALUE", source);
        moveToProps.put("ATTRIB_VALUE", destination);
        if(!profilePath && (destHomeDrive != null) && (!destHomeDrive.equals(""))) {
            homeDirProps.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.move_homefolders.mgmtname.homeDrive"));
            homeDirProps.put("ATTRIB_VALUE", destHomeDrive);
            propsList.add(homeDirProps);
        }
        propsList.add(moveFromProps);
        propsList.add(moveToProps);
        HDTAuditUtil.fillAuditObjectProperties(object_id,propsList,auditDataObj);
    }
    /**
     * Audits deleting a home folder, or a profile when profilePath is true. An empty status
     * becomes the successfully-deleted text.
     */
    public void auditDeleteHomeFolder(Long loginId, String task,String objName,
            String domainName, String homeFolder,String status,
            Long object_id,DataObject auditDataObj,AdventNetResourceBundle rb , boolean profilePath)
    {
        Logger out = getLogger(loginId);
        out.log(Level.INFO, rb.getString("admp.mgmt.user_mgmt.cre_single_user.mgmtname.user_management"));
        out.log(Level.INFO, "**************************************************************");
        out.log(Level.INFO, rb.getString("admp.mgmt.common.text.task")+":"+task);
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.object_name")+":"+objName);
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.domain_name")+":"+domainName);
        out.log(Level.INFO, rb.getString("admp.mgmt.common.text.delete") + "=" + homeFolder); // No I18N
        if(status.length() == 0)
            status = rb.getString("admp.mgmt.common.statmsg.successfully_deleted");
        out.log(Level.INFO,rb.getString("admp.common.text.status")+":"+status);
        out.log(Level.INFO, "**************************************************************");
        try {
            JSONObject syslogMessage = new JSONObject();
            syslogMessage.put("ACTION", rb.getString("admp.mgmt.user_mgmt.cre_single_user.mgmtname.user_management"));
            // The JSON task field uses the fixed delete-home-folder key rather than the task
            // argument, which only the file log shows.
            syslogMessage.put(rb.getString("admp.mgmt.common.text.task"), rb.getString("admp.mgmt.user_mgmt.delete_homefolders.mgmtname.source_home_folder"));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.object_name"), objName);
            syslogMessage.put(rb.getString("admp.mgmt.common.text.domain_name"), domainName);
            if(profilePath){
                syslogMessage.put(rb.getString("admp.mgmt.user_mgmt.delete_homefolders.mgmtname.source_profile"),homeFolder);
            }else{
                syslogMessage.put(rb.getString("admp.mgmt.user_mgmt.delete_homefolders.mgmtname.source_home_folder"),homeFolder);
            }
            if(status.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"))) {
                status = status.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"), "");
            }
            syslogMessage.put(rb.getString("admp.common.text.status"), status);
            Properties hdtProp = HelpdeskUtil.getHDTProp(loginId,rb);
            String hdtName = hdtProp.getProperty("FULL_NAME");
            if(hdtName != null){
                syslogMessage.put("TechnicianName", hdtName);
            }else {
                syslogMessage.put("TechnicianName", "");
            }
            LogForwarderAPI.getInstance().sendMessage(syslogMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // A single entry, labelled according to profilePath, carries the folder path to the audit
        // store.
        ArrayList propsList = new ArrayList();
        Properties folderToBeDeletedProps = new Properties();
        if(profilePath) {
            folderToBeDeletedProps.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.user_mgmt.delete_homefolders.mgmtname.source_profile"));
        }else{
            folderToBeDeletedProps.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.delete_homefolders.mgmtname.source_home_folder"));
        }
        folderToBeDeletedProps.put("ATTRIB_VALUE", homeFolder);  
        propsList.add(folderToBeDeletedProps);
        HDTAuditUtil.fillAuditObjectProperties(object_id,propsList,auditDataObj);
    }
    /**
     * Shared move handler used by the user, contact, computer, group and OU wrappers below, which
     * only choose the heading. Source and destination appear under the move-from and move-to
     * labels in all three outputs.
     */
    public void auditMoveObject(Long loginId, String heading, String task,String objName,
            String domainName, String source,String destination,
            String status,Long object_id,DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        Logger out = getLogger(loginId);
        out.log(Level.INFO, heading);
        out.log(Level.INFO, "**************************************************************");
        out.log(Level.INFO, rb.getString("admp.mgmt.common.text.task") + ":" + task);
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.object_name")+":"+objName);
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.domain_name")+":"+domainName);
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.move_from")+"="+source);
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.move_to")+"="+destination);
        // An empty status becomes the successfully-modified text.
        if(status.length() == 0)
            status = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
        out.log(Level.INFO,rb.getString("admp.common.text.status")+":"+status);
        out.log(Level.INFO, "**************************************************************");

        try {
            JSONObject syslogMessage = new JSONObject();
            syslogMessage.put("ACTION",rb.getString(heading));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.task"), rb.getString(task));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.object_name"), objName);
            syslogMessage.put(rb.getString("admp.mgmt.common.text.domain_name"), domainName);
            // To make value as text, Because in audit report we are not unescaping value before rendering
            // without this, char Entity values will be changed in audit log
            source = CommonUtil.htmlEscapeForAuditReport(source);
            source = CommonUtil.htmlDeEscape(source);
            destination = CommonUtil.htmlEscapeForAuditReport(destination);
            destination = CommonUtil.htmlDeEscape(destination);
            syslogMessage.put(rb.getString("admp.mgmt.common.text.move_from"), source);
            syslogMessage.put(rb.getString("admp.mgmt.common.text.move_to"), destination);

            if(status.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"))) {
                status = status.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"), "");
            }
            syslogMessage.put(rb.getString("admp.common.text.status"), status);
            Properties hdtProp = HelpdeskUtil.getHDTProp(loginId,rb);
            String hdtName = hdtProp.getProperty("FULL_NAME");
            if(hdtName != null){
                syslogMessage.put("TechnicianName", hdtName);
            }else{
                syslogMessage.put("TechnicianName", "");
            }
            LogForwarderAPI.getInstance().sendMessage(syslogMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Two entries, move-from followed by move-to, hold the escape-processed paths assigned in
        // the try block.
        ArrayList propsList = new ArrayList();
        Properties probs1 = new Properties();
        probs1.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.common.text.move_from"));
        probs1.put("ATTRIB_VALUE", source);
        Properties probs2 = new Properties();
        probs2.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.common.text.move_to"));
        probs2.put("ATTRIB_VALUE", destination);

        propsList.add(probs1);
        propsList.add(probs2);
        HDTAuditUtil.fillAuditObjectProperties(object_id,propsList,auditDataObj);
    }

    public void auditMoveUser(Long loginId, String task,String userName,
            String domainName, String source,String destination,
            String status,Long object_id,DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        // User moves use the user-management heading.
        auditMoveObject(loginId,rb.getString("admp.mgmt.user_mgmt.cre_single_user.mgmtname.user_management"),
                task,userName,domainName,source,destination,status,object_id,auditDataObj,rb);
    }
    
    public void auditMoveContact(Long loginId, String task,String userName,
            String domainName, String source,String destination,
            String status,Long object_id,DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        // Contact moves use the contact-management heading.
        auditMoveObject(loginId,rb.getString("admp.mgmt.user_mgmt.cre_single_user.mgmtname.contact_management"),
                task,userName,domainName,source,destination,status,object_id,auditDataObj,rb);
    }
    public void auditMoveComputer(Long loginId, String task, String compName,
            String domainName, String source,String destination,
            String status,Long object_id,DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        // Computer moves use the computer-management heading.
        auditMoveObject(loginId,rb.getString("admp.mgmt.comp_mgmt.mgmtname.computer_management"),
                task, compName, domainName, source,
                destination,status,object_id,auditDataObj,rb);
    }
    public void auditMoveGroup(Long loginId, String task, String grpName,
            String domainName, String source,String destination,
            String status,Long object_id,DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        // Group moves use the group-management heading.
        auditMoveObject(loginId,rb.getString("admp.mgmt.user_mgmt.cre_single_user.mgmtname.group_management"),
                task, grpName, domainName, source,
                destination,status,object_id,auditDataObj,rb);
    }
    public void auditMoveOU(Long loginId, String task, String grpName,
            String domainName, String source,String destination,
            String status,Long object_id,DataObject auditDataObj,
            AdventNetResourceBundle rb)
    {
        // OU moves use the OU-management heading.
        auditMoveObject(loginId,rb.getString("admp.mgmt.category.ou_management"),
                task,grpName,domainName,source,destination,status,
                object_id,auditDataObj,rb);
    }
    
    /**
     * Deletion without audit details: only the file log and the JSON message are produced, and
     * nothing is stored.
     */
    public void auditDeleteObject(Long loginId, String heading, String task,String objName,
            String domainName, String status,AdventNetResourceBundle rb)
    {
        auditDeleteObject(loginId,heading,task,objName,domainName,status,rb,null);
    }

    /**
     * Adds optional details and defaults the app id to ACTIVE_DIRECTORY_IAM_APP_ID, so any details
     * are expected to carry a DN.
     */
    public void auditDeleteObject(Long loginId, String heading, String task,String objName,
                                  String domainName, String status,AdventNetResourceBundle rb,JSONObject audiDetails)
    {
        auditDeleteObject(loginId,heading,task,objName,domainName,status,rb,audiDetails,ACTIVE_DIRECTORY_IAM_APP_ID);
    }

    /**
     * Audits a deletion. Unlike the other handlers, it writes to the audit store inside the try
     * block, and only when auditDetails is non-null and non-empty. It takes the DataObject and
     * object_id from those details rather than from parameters. A failure while storing is caught
     * before sendMessage runs, so the JSON message is then not sent.
     */
    public void auditDeleteObject(Long loginId, String heading, String task,String objName,
            String domainName,String status,AdventNetResourceBundle rb,JSONObject auditDetails,Long iamAppId)
    {
        Logger out = getLogger(loginId);
        out.log(Level.INFO, heading);
        out.log(Level.INFO, "**************************************************************");
        out.log(Level.INFO, rb.getString("admp.mgmt.common.text.task")+":"+task);
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.object_name")+":"+objName);
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.domain_name")+":"+domainName);
        // An empty status becomes the successfully-deleted text.
        if(status.length() == 0) status = rb.getString("admp.mgmt.common.statmsg.successfully_deleted");
        out.log(Level.INFO,rb.getString("admp.common.text.status")+":"+status);
        out.log(Level.INFO, "**************************************************************");
        try {
            JSONObject syslogMessage = new JSONObject();
            syslogMessage.put("ACTION", rb.getString(heading));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.task"), rb.getString(task));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.object_name"), objName);
            syslogMessage.put(rb.getString("admp.mgmt.common.text.domain_name"), domainName);
            //remove the troubleshoot text from status msg
            if(status.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"))) {
                status = status.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"), "");
            }
            syslogMessage.put(rb.getString("admp.common.text.status"),status);
            Properties hdtProp = HelpdeskUtil.getHDTProp(loginId,rb);
            String hdtName = hdtProp.getProperty("FULL_NAME");
            if(hdtName != null){
                syslogMessage.put("TechnicianName", hdtName);
            }else {
                syslogMessage.put("TechnicianName", "");
            }
            // auditDetails is expected to hold "auditInfo" (a Hashtable with object_id),
            // "auditDataObject", and either "objectId" or "objectDN" according to iamAppId.
            // "overrideDeletionFlag" is optional.
            if(auditDetails != null && auditDetails.length() != 0){
                Hashtable audit_info = (Hashtable) auditDetails.get("auditInfo");
                DataObject auditDataObj = (DataObject) auditDetails.get("auditDataObject");
                ArrayList propsList = new ArrayList();
                Properties auditProps = new Properties();
                // With iamAppId 3, the O365_IAM_APP_ID value, the object id is recorded both in
                // the store and in the message. Any other id, including the default 1, records the
                // DN instead.
                if(iamAppId.equals(O365_IAM_APP_ID)){
                    String objectId = (String) auditDetails.get("objectId");
                    auditProps.put("ATTRIB_LDAP_NAME", rb.getString("admp.reports.o365.object_id")); //No I18N
                    auditProps.put("ATTRIB_VALUE", objectId);
                    syslogMessage.put(rb.getString("admp.reports.o365.object_id"), objectId); //No I18N
                }else{
                    String dn = (String) auditDetails.get("objectDN");
                    auditProps.put("ATTRIB_LDAP_NAME", rb.getString("admp.common.attrib_disp_name.dn_name"));
                    auditProps.put("ATTRIB_VALUE",dn);
                    syslogMessage.put(rb.getString("admp.common.attrib_disp_name.dn_name"), dn); //No I18N
                }
                propsList.add(auditProps);
                // The override flag goes only to the audit store and is not added to the JSON
                // message.
                if(auditDetails.has("overrideDeletionFlag")){
                    auditProps = new Properties();
                    auditProps.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.ou_mgmt_delete_ou.override_prevent_accidental_deletion"));
                    auditProps.put("ATTRIB_VALUE",auditDetails.get("overrideDeletionFlag"));
                    propsList.add(auditProps);
                }
                HDTAuditUtil.fillAuditObjectProperties((Long) audit_info.get("object_id"), propsList, auditDataObj);
            }
            LogForwarderAPI.getInstance().sendMessage(syslogMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void auditDeleteUser(Long loginId, String task, String userName,
            String domainName, String status, AdventNetResourceBundle rb)
    {
        // Delete form without details; it passes null, so nothing is stored.
        auditDeleteUser(loginId,task,userName,domainName,status,rb,null);
    }

    public void auditDeleteUser(Long loginId, String task, String userName,
            String domainName, String status, AdventNetResourceBundle rb,JSONObject auditData)
    {
        // User deletions use the user-management heading and the default app id.
        auditDeleteObject(loginId,rb.getString("admp.mgmt.user_mgmt.cre_single_user.mgmtname.user_management"),
                task, userName, domainName, status,rb,auditData);
    }

    public void auditDeleteComputer(Long loginId, String task, String compName,
            String domainName, String status, AdventNetResourceBundle rb)
    {
        // Delete form without details; it passes null, so nothing is stored.
        auditDeleteComputer(loginId,task,compName,domainName,status,rb,null);
    }

    public void auditDeleteComputer(Long loginId, String task, String compName,
            String domainName, String status, AdventNetResourceBundle rb,JSONObject auditData)
    {
        // Computer deletions use the computer-management heading and the default app id.
        auditDeleteObject(loginId,rb.getString("admp.mgmt.comp_mgmt.mgmtname.computer_management"),
                task, compName, domainName, status,rb,auditData);
    }

    public void auditDeleteGroup(Long loginId, String task, String grpName,
            String domainName, String status, AdventNetResourceBundle rb)
    {
        // Delete form without details; it passes null, so nothing is stored.
        auditDeleteGroup(loginId,task,grpName,domainName,status,rb,null);
    }

    public void auditDeleteGroup(Long loginId, String task, String grpName,
            String domainName, String status, AdventNetResourceBundle rb,JSONObject auditData)
    {
        // Group deletions use the group-management heading and the default app id.
        auditDeleteObject(loginId,rb.getString("admp.mgmt.user_mgmt.cre_single_user.mgmtname.group_management"),
                task,grpName, domainName,status,rb,auditData);
    }

    public void auditDeleteContact(Long loginId, String task, String contName,
            String domainName, String status,AdventNetResourceBundle rb)
    {
        // Delete form without details; it passes null, so nothing is stored.
        auditDeleteContact(loginId,task,contName,domainName,status,rb,null);
    }
    public void auditDeleteContact(Long loginId, String task, String contName,
            String domainName, String status,AdventNetResourceBundle rb,JSONObject auditData)
    {
        // Contact deletions use the contact-management heading and the default app id.
        auditDeleteObject(loginId,rb.getString("admp.mgmt.user_mgmt.cre_single_user.mgmtname.contact_management"),
                task,contName,domainName,status,rb,auditData);
    }

    /**
     * O365 deletions pass O365_IAM_APP_ID, so any details given must carry objectId rather than
     * objectDN.
     */
    public void auditDeleteO365User(Long loginId, String task, String contName,
                              String domainName, String status,AdventNetResourceBundle rb,JSONObject auditData)
    {
        auditDeleteObject(loginId,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt"),
                task,contName,domainName,status,rb,auditData,O365_IAM_APP_ID);
    }


    /**
     * Audits an NTFS permission change. objProps is written whole to the file log as the object
     * name, and in the JSON message each of its entries becomes its own key with an
     * escape-processed value, so keys and values must be Strings. Status is not defaulted here,
     * and nothing goes to the audit store.
     */
    public void auditNTFSPermissions(Long loginId,String heading,String task,HashMap objProps,
            String domainName, String status,AdventNetResourceBundle rb)
    {
        Logger out = getLogger(loginId);
        out.log(Level.INFO, heading);
        out.log(Level.INFO, "**************************************************************");
        out.log(Level.INFO, rb.getString("admp.mgmt.common.text.task")+":"+task);
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.object_name")+":"+objProps);
        out.log(Level.INFO,rb.getString("admp.mgmt.common.text.domain_name")+":"+domainName);
        out.log(Level.INFO,rb.getString("admp.common.text.status")+":"+status);
        out.log(Level.INFO, "**************************************************************");
        try {

            JSONObject syslogMessage = new JSONObject();
            syslogMessage.put("ACTION",rb.getString(heading));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.task"),rb.getString(task));
            String val="";
            Set s = objProps.entrySet();
            Iterator it = s.iterator();
            Map.Entry entry;
            while (it.hasNext()) {
                entry = (Map.Entry) it.next();
                val = (String)entry.getValue();
                // To make value as text, Because in audit report we are not unescaping value before rendering
                // without this, char Entity values will be changed in audit log
                val = CommonUtil.htmlEscapeForAuditReport(val);
                val = CommonUtil.htmlDeEscape(val);
                syslogMessage.put((String)entry.getKey(), val);
            }
            // The domain name is put after the objProps entries, so it overrides a key of the same
            // name taken from objProps.
            syslogMessage.put(rb.getString("admp.mgmt.common.text.domain_name"), domainName);

            //remove the troubleshoot text from status msg
            if(status.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"))) {
                status = status.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"), "");
            }
            syslogMessage.put(rb.getString("admp.common.text.status"), status);
            Properties hdtProp = HelpdeskUtil.getHDTProp(loginId,rb);
            String hdtName = hdtProp.getProperty("FULL_NAME");
            if(hdtName != null){
                syslogMessage.put("TechnicianName", hdtName);
            }else {
                syslogMessage.put("TechnicianName", "");
            }

            LogForwarderAPI.getInstance().sendMessage(syslogMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only to the file log. Each entry of logProps is printed according to the type of its
     * value, followed by the heading joined to the status label and the status. Hashtable key
     * order is unspecified, so lines may not follow insertion order. Keys must be Strings, and
     * values of other types produce no line.
     */
    public void auditLogs(Long loginId, Hashtable logProps,String status,String heading,AdventNetResourceBundle rb)
    {
        Object obj;
        String key;
        Logger out = getLogger(loginId);
        out.log(Level.INFO, heading );
        out.log(Level.INFO, "**************************************************************");
        Enumeration e = logProps.keys();
        while (e.hasMoreElements()) {
            key =(String)e.nextElement();
            obj= logProps.get(key);
            // Properties is tested before Hashtable because Properties extends Hashtable. With the
            // checks reversed, Properties values would go to printLDAPValues, which expects
            // ATTRIB_LDAP_NAME/ATTRIB_VALUE keys.
            if(obj instanceof Properties)
            {
                out.log(Level.INFO,key+" : ");
                printPropValues((Properties)obj,out);
            }
            else if(obj instanceof Hashtable)
            {
                out.log(Level.INFO,key+" : ");
                printLDAPValues((Hashtable)obj,out);
            }
            else if(obj instanceof ArrayList)
            {
                out.log(Level.INFO,key+" : ");
                printList((ArrayList)obj,out);
            }
            else if(obj instanceof String)
            {
                out.log(Level.INFO,key+" : "+obj.toString());
            }
        }
        // No separator is inserted between the heading, the status label and the status.
        out.log(Level.INFO, heading+rb.getString("admp.mgmt.common.text.status")+status);
        out.log(Level.INFO, "**************************************************************");

    }
    /**
     * Prints every key/value pair of prop and masks a key named password in any letter case. Key
     * order follows the Properties key set and is unspecified, and keys must be Strings.
     */
    private void printPropValues(Properties prop,Logger out)
    {
        String keyValue;
        String ldapValue;
        Set keySet = prop.keySet();
        Iterator it = keySet.iterator();
        while(it.hasNext())
        {
            keyValue = (String)it.next();
            ldapValue= prop.getProperty(keyValue);
            if(keyValue.equalsIgnoreCase("password"))
                out.log(Level.INFO,keyValue+" : "+"*********");// No I18N
            else
                out.log(Level.INFO,keyValue+" : "+ldapValue);
        }
    }
    /**
     * Prints each element: Strings as they are, and map types as one name/value line through
     * printLDAPValues. Elements of other types produce no output.
     */
    private void printList(ArrayList list,Logger out)
    {
        Object obj;
        for(int i=0;i<list.size() ;i++)
        {
            obj = list.get(i);
            if(obj instanceof String)
                out.log(Level.INFO,obj.toString());
            else if(obj instanceof Hashtable)
                printLDAPValues((Hashtable)obj,out);
            else if(obj instanceof Properties)
                printLDAPValues((Properties)obj,out);
        }


    }


    /**
     * Prints one "name : value" line from an ATTRIB_LDAP_NAME/ATTRIB_VALUE entry and replaces
     * password values with nine asterisks. ATTRIB_LDAP_NAME must be present, because it is
     * compared before printing.
     */
    private void printLDAPValues(Hashtable hash,Logger out)
    {
        String ldapName;
        Object ldapValue;

        ldapName =(String)hash.get("ATTRIB_LDAP_NAME");
        ldapValue =hash.get("ATTRIB_VALUE");
        if(ldapName.equalsIgnoreCase("password"))// No I18N
            ldapValue= "*********";
        out.log(Level.INFO,ldapName+" : "+ ldapValue);
    }

    /**
     * Prints each entry of an attribute list as "name = value", masking password, for the file log
     * in auditObjectModification. Entries must be Hashtables with a String ATTRIB_LDAP_NAME.
     */
    private void printProperties(ArrayList modValues,Logger out)
    {
        String attribLdap;

        for(int i=0;i<modValues.size();i++)
        {

            Hashtable prop = (Hashtable)modValues.get(i);
            attribLdap = (String)prop.get("ATTRIB_LDAP_NAME");
            if(attribLdap.equalsIgnoreCase("password"))// No I18N
            {
                out.log(Level.INFO,attribLdap+" = "+"*********");// No I18N
            }
            else
            {
                out.log(Level.INFO,attribLdap+" = " + prop.get("ATTRIB_VALUE"));// No I18N
            }

        }

    }

    public void auditGPOModification(Long loginId, String task, String userName,
            String domainName, ArrayList setAttributeList,
            ArrayList modifyAttributeList, ArrayList winNTProviderList,String status,
            Long object_id,
            DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        // GPO form without the ts and custom lists; it delegates with both set to null.
        auditGPOModification(loginId,task,userName,domainName,setAttributeList,modifyAttributeList,winNTProviderList,null,null,status,object_id,auditDataObj,rb);
    }

    public void auditGPOModification(Long loginId, String task, String userName,
            String domainName, ArrayList setAttributeList,
            ArrayList modifyAttributeList, ArrayList winNTProviderList,
            ArrayList tsList,ArrayList customList, String status,
            Long object_id,
            DataObject auditDataObj,AdventNetResourceBundle rb)
    {
        // GPO changes use the GPO-management heading and pass all five lists through.
        auditObjectModification(loginId,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.gpo_mgmt"),
                task, userName, domainName, setAttributeList,
                modifyAttributeList, winNTProviderList, tsList,customList, status,object_id,auditDataObj,rb);
    }
   /**
    * Adds attribute entries to a caller-supplied JSON message, stores the same list against
    * object_id, and returns the message for a later sendSysLogs call. Names and values are used
    * without bundle lookup. Only password, accountExpires, pwdLastSet and userFlags are
    * translated, with the same mappings as auditObjectModification. An exception stops further
    * entries from being added, but the audit-store step still runs.
    */
   public  JSONObject fillSyslog(Long loginId,ArrayList setAttributeList ,Long object_id,DataObject auditDataObj,JSONObject syslogMessage,AdventNetResourceBundle rb){

       try {
           String attribName = "";
           String attribValue = "";
           if (setAttributeList != null) {
               for (int i = 0; i < setAttributeList.size(); i++) {
                   Hashtable prop = (Hashtable) setAttributeList.get(i);
                   attribName = prop.get("ATTRIB_LDAP_NAME").toString();
                   attribValue = prop.get("ATTRIB_VALUE") != null ? prop.get("ATTRIB_VALUE").toString() :
                           prop.get("ATTRIB_AND_VALUE") != null ? prop.get("ATTRIB_AND_VALUE").toString() : null;

                   if (attribName.equalsIgnoreCase("password")) {
                       attribValue = "********"; // no i18n
                   } else if (attribName.equalsIgnoreCase("accountExpires")) {
                       if (!attribValue.equals("0") && !attribValue.equals("-1")) {
                           if (attribValue.matches("\\d+"))
                               attribValue = DateTimeUtil.getAccountExpiresDateFromFileTime(Long.parseLong(attribValue), rb, loginId);
                       } else {
                           attribValue = rb.getString("admp.reports.user.account_exp_date.never_expires"); //no i18n
                       }
                   } else if (attribName.equalsIgnoreCase("pwdLastSet")) {
                       // A pwdLastSet entry with no value is skipped entirely and adds nothing to
                       // the message.
                       if (attribValue == null) {
                           continue;
                       }
                       if (attribValue.equals("0")) {
                           attribValue = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon_true"); //No I18N
                       } else if (attribValue.equals("-1")) {
                           attribValue = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon_false");  //No I18N
                       }
                   } else if (attribName.equalsIgnoreCase("userFlags")) {
                       if (attribValue.equals("64")) {
                           attribValue = rb.getString("admp.reports.common.reportresulttxt.cant_change_password_true");  //No I18N
                       } else if (attribValue.equals("-65")) {
                           attribValue = rb.getString("admp.reports.common.reportresulttxt.cant_change_password_false");  //No I18N
                       }
                   }
                   // To make value as text, Because in audit report we are not unescaping value before rendering
                   // without this, char Entity values will be changed in audit log
                   attribValue = CommonUtil.htmlEscapeForAuditReport(attribValue);
                   attribValue = CommonUtil.htmlDeEscape(attribValue);
                   syslogMessage.put(attribName, attribValue); // values should be unescaped
               }
           }
       } catch (Exception e) {
           e.printStackTrace();
       }

       // The list is stored as given. fillSyslog does not rewrite entries, so the store keeps the
       // raw values rather than the translated message text.
       HDTAuditUtil.fillAuditObjectProperties(object_id, setAttributeList, auditDataObj);
       return syslogMessage;
   }
    /**
     * Completes and forwards a message built by fillSyslog, so it must be called after fillSyslog
     * has added the attributes. ACTION and task are fixed to the user-management and
     * reset-password texts, and object, domain, cleaned status and technician name are added
     * before sending. Keys set here override attribute keys of the same name. No file log is
     * written.
     */
    public void sendSysLogs(Long loginId,JSONObject syslogMessage,String domainName,String userName,String status,AdventNetResourceBundle rb) {
        // An empty status becomes the successfully-modified text.
        if(status.length() == 0) status = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
        try {

            syslogMessage.put("ACTION",rb.getString("admp.mgmt.user_mgmt.cre_single_user.mgmtname.user_management"));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.task"), rb.getString("admp.mgmt.user_mgmt.reset_pwd.mgmtname.reset_password"));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.object_name"), userName);
            syslogMessage.put(rb.getString("admp.mgmt.common.text.domain_name"), domainName);
            //remove the troubleshoot text from status msg
            if(status.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"))) {
                status = status.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"), "");
            }
            syslogMessage.put(rb.getString("admp.common.text.status"), status);
            Properties hdtProp = HelpdeskUtil.getHDTProp(loginId,rb);
            String hdtName = hdtProp.getProperty("FULL_NAME");
            if(hdtName != null){
                syslogMessage.put("TechnicianName", hdtName);
            }else {
                syslogMessage.put("TechnicianName", "");
            }

            LogForwarderAPI.getInstance().sendMessage(syslogMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
