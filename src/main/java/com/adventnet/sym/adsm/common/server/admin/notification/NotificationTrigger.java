/*
 * Sends the email and SMS notifications for an action on a background thread. The templates come
 * either from notification profiles, each grouping templates, or from a plain template list. run()
 * collects every macro the templates use, settles whether mail, SMS or both go out, and resolves
 * manager details through the shared NotificationMacro. It then calls sendNotification once per
 * profile, or once for the template list. sendNotification opens one mail transport and filters
 * each template by automation outcome. It builds recipients with composeMailIdList, which caches
 * technician and macro addresses in fields and sets the per-template recipient flags, then sends
 * admin, per-user, per-manager and SMS messages and audits every result. The setters have to be
 * called before start(), because run() reads the fields they fill.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationSingleNotify;
import com.adventnet.sym.adsm.common.server.automation.SingleNotifyMacro;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.mail.MailQueue;
import com.adventnet.sym.adsm.common.server.mail.MsgObject;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportQueue;
import com.adventnet.sym.adsm.common.server.sms.SendSMSAPI;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.File;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.mail.Authenticator;
import javax.mail.Session;
import javax.mail.Transport;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Extends Thread so callers can hand the work to start(). A Thread can be started only once, and
 * the recipient flags, caches and objectIds fields change while it runs, so each instance serves a
 * single run.
 */
public class NotificationTrigger extends Thread {

    private static final Logger LOGGER = Logger.getLogger(NotificationTrigger.class.getName());

    /**
     * Holds the templates to send. When profiles exist, run() replaces it with the templates of
     * all profiles put together. composeMailIdList reads this field to fill its caches, so those
     * caches cover every profile's templates.
     */
    private ArrayList<NotificationTemplate> notificationTemplates;
    private Long loginId;
    private AdventNetResourceBundle rb;
    /**
     * Resolves macro values and recipient addresses and builds message text. run() may change its
     * notify type to SMS or BOTH before any message is sent.
     */
    NotificationMacro notificationMacro;
    String moduleName;
    String domainName;
    String source;
    /**
     * When this holds more than one entry, each profile narrows objectIds to its own matching
     * objects before sending.
     */
    ArrayList<String> objectOUList;
    List<String> objectList;
    List<String> actionIdList;
    /**
     * Stays null until the first composeMailIdList call that meets a technician. It is then filled
     * once with mail ids, as comma-separated strings, for the TO and CC technicians of every email
     * template. Later templates reuse it.
     */
    Hashtable<Long, String> technicianVsMailId = null;
    /**
     * Cache of macro key to addresses, built once on the first macro recipient. Values may be a
     * String, a Hashtable or a HashSet. The key held in macroManager maps to Properties carrying
     * manager maps.
     */
    Hashtable macroVsMailId = null;
    /**
     * These three flags are reset at the start of each template in sendNotification and then set
     * by composeMailIdList from that template's recipient macros. They choose which send paths
     * run.
     */
    boolean isUserMailId = false;
    boolean isManagerMailId = false;
    boolean isMacroManager = false;
    /**
     * Key in macroVsMailId under which the manager macro data is stored. When it is present,
     * composeMailIdList sets isMacroManager.
     */
    String macroManager = "macro_manager";
    /**
     * When set, and the user macro is a recipient, sendMailProcess passes its sAMAccountName and
     * serverLegacyDN entries to the message as a mailbox creation action.
     */
    Properties exchMbxProps;
    JSONObject parentChildActions;
    PostNotificationHandler postNotificationHandler;
    /**
     * When true, run() starts postNotificationHandler after all templates have been sent.
     */
    boolean isPostNotificationAction = false;
    private ArrayList<NotificationProfile> notificationProfiles;
    private String auditModuleName = null;
    private String reportFileName = "";
    /**
     * Map shared with the workflow export. sendNotification puts "userObjectGUIDs" before each
     * user or manager send and removes it afterwards. sendMailProcess adds storageDir, attachType
     * and isNotification for workflow attachments, so it must not be null on that path.
     */
    private Map inputParams = null;
    private Hashtable multipleValuesSids = null;
    private HttpServletRequest request;
    /**
     * Result of the automation filter for the current template. It is overwritten for every
     * template.
     */
    Boolean isAllowedToSendMail = true;
    /**
     * Object ids the current messages are about. isNotificationAllowedAfterFilteration sets it for
     * automation templates, and run() narrows it per profile. It is passed to macro parsing and
     * used as the related objects for admin mail and attachments.
     */
    private ArrayList<Long> objectIds;
    private ArrayList reqAction;
    /**
     * When true, run() will not load Management profiles and sends only the templates that were
     * set.
     */
    boolean doNotProcessOtherMgmtTemplates = false;
    /**
     * Whether automation single-notify entries exist for this request. sendMailProcess also reads
     * it to choose the consolidated report export.
     */
    boolean hasSingleNotifyEntry = false;
    private ArrayList wfTaskPropertiesList;
    /**
     * Copy of the macro names taken before the parse calls in run(). The single-notify path works
     * with this separate set rather than the live customLdapNames.
     */
    public HashSet<String> singleNotifyCustomLdapNames = new HashSet<>();
	/**
	 * Passed to NotificationTemplateHandler.getEmailIdsFromMacros when the macro recipient cache
	 * is built.
	 */
	private boolean isSLANotification = false;

    /**
     * Constructor for report and workflow callers. It stores the report file name, the workflow
     * task properties and inputParams. It leaves the action ids, the object lists and the mailbox
     * properties unset and does not name the thread.
     */
    public NotificationTrigger(String domainName, AdventNetResourceBundle rb, Long loginId,
            NotificationMacro notificationMacro, String moduleName,
            String source, String reportFileName, ArrayList wfTaskPropertiesList, Map inputParams) {
        this.domainName = domainName;
        this.rb = rb;
        this.loginId = loginId;
        this.notificationMacro = notificationMacro;
        this.moduleName = moduleName;
        this.auditModuleName = moduleName;
        this.source = source;
        this.reportFileName = reportFileName;
        this.inputParams = inputParams;
        this.wfTaskPropertiesList = wfTaskPropertiesList;
    }

    /**
     * Delegates to the full constructor with no action ids, object lists, mailbox properties or
     * parent-child actions.
     */
    public NotificationTrigger(String domainName, AdventNetResourceBundle rb, Long loginId,
            NotificationMacro notificationMacro, String moduleName,
            String source) {

        this(null, domainName, rb, loginId, notificationMacro, moduleName, source, null, null, null, null);
    }

    /**
     * Full constructor used for Management actions. The action ids, object lists and parent-child
     * actions are used in run() to look up notification profiles, and the thread is given a fixed
     * name.
     */
    public NotificationTrigger(List<String> actionIdList, String domainName, AdventNetResourceBundle rb, Long loginId,
            NotificationMacro notificationMacro, String moduleName,
            String source, ArrayList objectOUList, List objectList, Properties exchMbxProps, JSONObject parentChildActions) {
        this.rb = rb;
        this.domainName = domainName;
        this.objectOUList = objectOUList;
        this.objectList = objectList;
        this.actionIdList = actionIdList;
        this.loginId = loginId;
        this.notificationMacro = notificationMacro;
        this.moduleName = moduleName;
        this.auditModuleName = moduleName;
        this.source = source;
        this.exchMbxProps = exchMbxProps;
        this.parentChildActions = parentChildActions;
        super.setName("NotificationTriggerThread");
    }

    public void setNotificationTemplates(ArrayList<NotificationTemplate> notificationTemplates) {
        this.setNotificationTemplates(notificationTemplates, false);
    }

    /**
     * A true flag keeps run() from adding profiles for the Management module, so only these
     * templates are sent.
     */
    public void setNotificationTemplates(ArrayList<NotificationTemplate> notificationTemplates, boolean doNotProcessOtherMgmtTemplates) {
        this.notificationTemplates = notificationTemplates;
        this.doNotProcessOtherMgmtTemplates = doNotProcessOtherMgmtTemplates;
    }

    /**
     * A setter despite its name. It only records the flag; the handler is started at the end of
     * run() and must already be set through setPostNotificationObj.
     */
    public void isPostNotificationActions(boolean isPostNotificationAction) {
        this.isPostNotificationAction = isPostNotificationAction;
    }

    public void setPostNotificationObj(PostNotificationHandler postNotificationHandler) {
        this.postNotificationHandler = postNotificationHandler;
    }

    public void setNotificationProfiles(ArrayList<NotificationProfile> notificationProfiles) {
        this.notificationProfiles = notificationProfiles;
    }

    public void setAuditModuleName(String auditModuleName) {
        this.auditModuleName = auditModuleName;
    }
	
	//Marks this as an SLA notification; used while resolving the macro recipients
    public void setSLANotification(boolean isSLANotification){
        this.isSLANotification = isSLANotification;
    }

    /**
     * The order matters: macros and manager data must be resolved on notificationMacro before any
     * template is sent, and the maps created here are shared by every sendNotification call, so
     * data looked up for one profile is reused by the next.
     */
    @Override
    public void run() {
        // For the Management module, profiles are fetched for the action ids only when none were
        // supplied and the caller did not ask to restrict sending to its own templates.
        if (moduleName.equalsIgnoreCase("Management") && !doNotProcessOtherMgmtTemplates && (notificationProfiles == null || notificationProfiles.isEmpty())) {
            notificationProfiles = NotificationProfileHandler.getProfileList(actionIdList, loginId, domainName, rb, objectOUList, parentChildActions, objectList);
        }
        boolean actionHasNotificationProfiles = false;
        boolean actionHasNotificationTemplates = false;

        // Profiles take precedence: the template list is used only when no profile was found, and
        // with neither there is nothing to send and only the post action may run.
        if (notificationProfiles != null && !notificationProfiles.isEmpty()) {
            actionHasNotificationProfiles = true;
        } else if (notificationTemplates != null && !notificationTemplates.isEmpty()) {
            actionHasNotificationTemplates = true;
        }

        //Getting user and manger maildIds
        JSONObject userVsMailId = new JSONObject();
        JSONObject managerVsMailId = new JSONObject();
        JSONObject userVsMobileNo = new JSONObject();
        Hashtable managerVsUsers = new Hashtable();
        ArrayList macrosList = WFNotificationUtil.getMacrosList(moduleName);
        ArrayList<String> usersWithNoManagersList = new ArrayList<>();
        HashSet<String> customLdapNames = new HashSet<>();
        boolean isParseMacroInTable=false;
        if (actionHasNotificationProfiles || actionHasNotificationTemplates) {

            // Gathers the templates of all profiles into the field, so the macro scan, the
            // notify-type choice and the recipient caches in composeMailIdList cover all of them.
            if (actionHasNotificationProfiles) {
                ArrayList<NotificationTemplate> tempNotficaitionList = new ArrayList<>();
                for (NotificationProfile profile : notificationProfiles) {
                    tempNotficaitionList.addAll(profile.notificationTemplates);
                }
                notificationTemplates = tempNotficaitionList;
            }

            boolean hasSMSTemplate = false;
            boolean hasMailTemplate = false;
            // Macros are gathered from the subject, from the raw HTML content through
            // getMacroList, from the text Jsoup extracts from the content body, and from the SMS
            // content of combined templates, so the later parse calls resolve every name any
            // template needs.
            for (NotificationTemplate template : notificationTemplates) {

                if (template.getSubject() != null) {
                    customLdapNames.addAll(template.getAllMacros(template.getSubject()));
                }

                String content = template.getContent();
                if (content != null && !content.isEmpty()) {
                    customLdapNames.addAll(WFNotificationUtil.getMacroList(content, macrosList, rb, new HashSet<String>()));
                    Document document = Jsoup.parse(content);
                    String text = document.body().text();
                    customLdapNames.addAll(template.getAllMacros(text));
                }
                if (template.isBothTemplate() && !template.getSmsContent().isEmpty()) {
                    customLdapNames.addAll(WFNotificationUtil.getMacroList(template.getSmsContent(), macrosList, rb, new HashSet<String>()));
                }
                // Any BOTH-format template sets the notify type to BOTH at once. Otherwise the
                // flags decide below: for example one SMS and one mail template give BOTH, SMS
                // templates alone give SMS, and mail templates alone leave the type unchanged.
                if (template.templateFormatId.equals(NotificationConstants.BOTH_FORMAT_ID)) {
                    notificationMacro.setNotifyType(NotificationConstants.BOTH_TYPE_ID);
                } else if (template.templateFormatId.equals(NotificationConstants.SMS_FORMAT_ID)) {
                    hasSMSTemplate = true;
                } else {
                    hasMailTemplate = true;
                }
            }

            if (!notificationMacro.getNotifyType().equals(NotificationConstants.BOTH_TYPE_ID) && hasSMSTemplate) {
                if (!hasMailTemplate) {
                    notificationMacro.setNotifyType(NotificationConstants.SMS_TYPE_ID);
                } else {
                    notificationMacro.setNotifyType(NotificationConstants.BOTH_TYPE_ID);
                }
            }

            // Copied before parseMacro gets the live set, so the single-notify path uses the names
            // exactly as collected from the templates.
            singleNotifyCustomLdapNames = !customLdapNames.isEmpty() ? (HashSet<String>) customLdapNames.clone() : new HashSet<String>();
            // Manager details are loaded before the macros are parsed, and the manager
            // notification ids are resolved after both, filling managerVsMailId, managerVsUsers
            // and usersWithNoManagersList.
            notificationMacro.getAndSetManagerDetails(loginId);
            notificationMacro.parseMacro(rb, loginId, customLdapNames);
            notificationMacro.parseMacroManagerNotificationMaildIds(managerVsMailId, managerVsUsers, loginId, usersWithNoManagersList);
            // Table macros are expanded only when the PARSE_MACROS_IN_TABLE parameter parses as
            // true; when it is absent the flag stays false.
            String isParseTableMacro=ADSMPersUtil.getSyMParameter("PARSE_MACROS_IN_TABLE");
            if(isParseTableMacro != null ){
                isParseMacroInTable= Boolean.parseBoolean(isParseTableMacro);
            }
            // Second manager lookup, run only when the first found no managers. It runs if some
            // objects do have managers, for example 5 objects of which 2 lack one (2 differs from
            // 5), or if the audit module is Workflow.
            if (managerVsUsers.isEmpty() && ((objectList != null && usersWithNoManagersList.size() != objectList.size()) || auditModuleName.equalsIgnoreCase("Workflow"))) {
                notificationMacro.parseMacroManagerMaildIds(managerVsMailId, managerVsUsers, rb, loginId, customLdapNames, usersWithNoManagersList);
            }
        }

        // Each profile sends its own templates. With more than one organizational unit, objectIds
        // is narrowed to the objects that match the profile; otherwise it keeps whatever value it
        // already had.
        if (actionHasNotificationProfiles) {
            for (NotificationProfile notificationProfile : notificationProfiles) {
                ArrayList<NotificationTemplate> templateList = notificationProfile.notificationTemplates;
                JSONObject objectProperties = notificationMacro.getObjectProperties();
                if (objectOUList != null && objectOUList.size() > 1) {
                    objectIds = notificationProfile.getMatchingObjectIdsForProfile(actionIdList, loginId, domainName, objectProperties);
                }

                sendNotification(templateList, macrosList, customLdapNames, isParseMacroInTable, userVsMailId, managerVsUsers, managerVsMailId, userVsMobileNo, usersWithNoManagersList);
            }
        } else if (actionHasNotificationTemplates) {
            sendNotification(notificationTemplates, macrosList, customLdapNames, isParseMacroInTable, userVsMailId, managerVsUsers, managerVsMailId, userVsMobileNo, usersWithNoManagersList);
        }
        // Runs after every template has been handled. Any failure while starting the handler is
        // printed and not thrown.
        try {
            if (isPostNotificationAction) {
                postNotificationHandler.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends every template in the list over one shared transport. The lists of all, successful and
     * failed objects live for the whole call, so the automation filter fills them once and later
     * templates reuse them. Single-notify templates branch off to
     * sendAutomationSingleNotification; the others send admin, user, manager, macro-manager and
     * SMS messages, each followed by an audit.
     */
    private void sendNotification(ArrayList<NotificationTemplate> templateList, ArrayList macrosList, HashSet<String> customLdapNames, Boolean isParseMacroInTable, JSONObject userVsMailId, Hashtable managerVsUsers, JSONObject managerVsMailId, JSONObject userVsMobileNo, ArrayList<String> usersWithNoManagersList) {
        Long requestId = null;
        Long autoRaisedId = null;
        Long reqTaskId = null;
        Long automationId = null;
        boolean isEntriesAdded = false;
        boolean hadSingleNotify = false;
        boolean notificationSent = false;
        boolean isSingleNotify = false;
        ArrayList<Long> allObjectIds = new ArrayList<>();
        ArrayList<Long> succesObjectIds = new ArrayList<>();
        ArrayList<Long> failiureObjectIds = new ArrayList<>();
        SingleNotifyMacro singleNotifyMacro = null;
        boolean singleNotifyMacroInitialized = false;

        // The automation request, raised, task and automation ids are read once and used for
        // single-notify bookkeeping; for other modules they stay null.
        if (moduleName.equalsIgnoreCase("Automation")) {
            requestId = ((AutomationNotificationMacro) notificationMacro).getReqId();
            autoRaisedId = ((AutomationNotificationMacro) notificationMacro).getAutoRaisedId();
            reqTaskId = ((AutomationNotificationMacro) notificationMacro).getReqTaskId();
            automationId = ((AutomationNotificationMacro) notificationMacro).getAutomationId();
        }

        // The session and transport are built once for all templates in this call. If connect
        // fails, the transport is set to null and passed on as null to each send, and it is closed
        // at the end only when non-null.
        JSONObject serverProps = MailHandler.getMailSettings();
        Session sesssion = getMailSession(serverProps);
        Transport transport = null;
        try {
            String mailUserName = serverProps.optString("USER_NAME", "");
            String mailPassword = serverProps.optString("PASSWORD", "");
            transport = sesssion.getTransport();
            transport.connect(mailUserName, mailPassword);
        } catch (Exception e) {
            transport = null;
            e.printStackTrace();
            LOGGER.info("appropriate protocol is not found");
        }

        for (NotificationTemplate template : templateList) {
            // Cleared here because composeMailIdList sets these flags from the current template's
            // macros only; without the reset, one template's user or manager macro would steer the
            // next template.
            isUserMailId = false;
            isManagerMailId = false;
            isMacroManager = false;
            // Also fills the shared object lists and sets objectIds, which the macro parsing below
            // reads.
            isAllowedToSendMail = isNotificationAllowedAfterFilteration(template, allObjectIds, succesObjectIds, failiureObjectIds);

            // Templates that fail the filter are skipped, except single-notify ones, which still
            // go on to clear or check their stored entries.
            if (!isAllowedToSendMail && !template.getIsSingleNotify()) {
                continue;
            }

            String templateContent = template.getContent();
            ArrayList<String> customLdapNamesForTable = new ArrayList<String>();
            // Finds the first "<table" and the first "</table>" without regard to case, and
            // collects the macros inside that slice into customLdapNamesForTable. A non-empty list
            // later triggers the table replacement. Here getMacroList receives the shared
            // customLdapNames set.
            if (templateContent != null && !templateContent.isEmpty()) {
                //get the table element from the content to find and parse the table macros 
                int tabStartIndex = -1;
                int tabEndIndex = -1;
                tabStartIndex = templateContent.toLowerCase(Locale.ENGLISH).indexOf("<table");
                tabEndIndex = templateContent.toLowerCase(Locale.ENGLISH).indexOf("</table>");
                if (tabStartIndex != -1 && tabEndIndex != -1) {
                    String templateTableContent = templateContent.substring(tabStartIndex, tabEndIndex + 1);
                    customLdapNamesForTable.addAll(WFNotificationUtil.getMacroList(templateTableContent, macrosList, rb, customLdapNames));
                }
            }

            // Stays TRUE for other modules, so their SMS macro recipients are not held back by the
            // success flag.
            Boolean isNotifyEnabledForObjectSuccess = Boolean.TRUE;
            String baseTable = "";
            String baseTableColumn = "";
            boolean isAutomationFailed = false;

            if (moduleName.equalsIgnoreCase("Automation")) {
                isSingleNotify = template.getIsSingleNotify();
                // A null request id is treated as a failed automation, which sends everything as
                // admin mail and skips the user and manager paths.
                isAutomationFailed = (((AutomationNotificationMacro) notificationMacro).getReqId() == null);
                Hashtable sendNotificationAbout = template.getSendNotificationAbout();
                isNotifyEnabledForObjectSuccess = (Boolean) sendNotificationAbout.get("IS_NOTIFY_ON_AUTOMATION_SUCCESS");

                if (isSingleNotify) {
                    // Single-notify entries are handled once per call. If the template is allowed,
                    // the success, failure and audit details are recorded. If not, the entries for
                    // the task id, or else the raised id, are cleared, and the template is skipped
                    // when no entry remains.
                    if (!isEntriesAdded) {
                        baseTable = ((MgmtNotificationMacro) notificationMacro).getBaseTableName();
                        baseTableColumn = ((MgmtNotificationMacro) notificationMacro).getColumnName();
                        ArrayList<Long> auditIds = ((MgmtNotificationMacro) notificationMacro).getAuditIdList();

                        if (isAllowedToSendMail) {
                            hasSingleNotifyEntry = AutomationSingleNotify.addAdditionalDetailsForSingleNotify(requestId, reqTaskId, autoRaisedId, succesObjectIds, failiureObjectIds, allObjectIds, baseTable, baseTableColumn, auditIds, automationId);
                        } else {
                            if (reqTaskId != null) {
                                AutomationSingleNotify.clearSingleNotifyEntries("REQ_MONITOR_TASK_ID", reqTaskId);
                            } else {
                                AutomationSingleNotify.clearSingleNotifyEntries("AUTO_RAISED_ID", autoRaisedId);
                            }
                            hasSingleNotifyEntry = AutomationSingleNotify.hasSingleNotifyId(requestId, autoRaisedId);

                            if (!hasSingleNotifyEntry) {
                                continue;
                            }
                        }
                        isEntriesAdded = true;
                    }
                }
            }

            // Once single-notify entries exist, each single-notify template is sent through
            // SingleNotifyMacro and the ordinary paths below are skipped for it.
            if (isSingleNotify && hasSingleNotifyEntry) {
                hadSingleNotify = true;

                if (!AutomationSingleNotify.canSendNotification(requestId) && requestId != null) {
                    continue;
                }

                notificationSent = true;

                // The SingleNotifyMacro is built and parsed only for the first single-notify
                // template, then reused by later ones in the same call.
                if (!singleNotifyMacroInitialized) {
                    singleNotifyMacroInitialized = true;
                    HashMap requestDetails = ((MgmtNotificationMacro) notificationMacro).getRequestDetails();
                    singleNotifyMacro = new SingleNotifyMacro(AutomationSingleNotify.getDataObjectForMacro(requestId), requestId, loginId, autoRaisedId, baseTable, baseTableColumn, automationId, requestDetails);
                    initializeSingleNotifyMacro(singleNotifyMacro, requestId, template, customLdapNames, notificationMacro.getNotifyType());
                }

                sendAutomationSingleNotification(template, macrosList, singleNotifyMacro, customLdapNamesForTable, isParseMacroInTable, isNotifyEnabledForObjectSuccess);
                continue;
            }

            if (template.isEmailTemplate() || template.isBothTemplate()) {

                boolean isMailSent = Boolean.FALSE;

                //Adding mail ids to toIds and ccMailIds
                ArrayList<String> toMailIds = composeMailIdList(template.getRecipientToTechnicians(),
                                                                template.getRecipientToMacros(),
                                                                template.getRecipientToMailIds());

                ArrayList<String> ccMailIds = composeMailIdList(template.getRecipientCcTechnicians(),
                                                                template.getRecipientCcMacros(),
                                                                template.getRecipientCcMailIds());

                String subject = template.getSubject();
                // A non-empty subject or content is looked up in the resource bundle, and its
                // resource keys are replaced with macros before parsing.
                if (!subject.equals("")) {
                    subject = WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(subject), macrosList, rb);
                }

                String content = template.getContent();
                if (!content.equals("")) {
                    content = WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(content), macrosList, rb);
                }

                // An admin mail goes out when there are explicit TO or CC addresses and the
                // template has neither the user nor the manager macro. For example, a TO list of
                // two addresses with no user macro sends one admin mail. A failed automation also
                // sends it even if those macros are present.
                if ((toMailIds.size() > 0 || ccMailIds.size() > 0) && (!(isUserMailId || isManagerMailId) || isAutomationFailed)) {
                    //parse the macro for Admin
                    Long[] arr = null;
                    // objectIds becomes the array of related objects for the history entry; when
                    // it is null, the array stays null.
                    if (objectIds != null) {
                        arr = new Long[objectIds.size()];
                        arr = objectIds.toArray(arr);
                    }

                    String userSubject = "";
                    String userContent = "";

                    if (!subject.equals("")) {
                        userSubject = notificationMacro.parseMacroForAdmin(subject, rb, loginId, customLdapNames, false, objectIds);
                    }
                    userContent = notificationMacro.parseMacroForAdmin(content, rb, loginId, customLdapNames, true, objectIds);
                    // When table parsing is on, the expanded table replaces the text from the
                    // first "<table" to the last "</table>" across lines, because the greedy (?s)
                    // pattern spans everything between. quoteReplacement keeps any $ or \ in the
                    // table literal.
                    if (!userContent.equals("") && customLdapNamesForTable.size() > 0 && isParseMacroInTable) {
                        String tableContent = notificationMacro.parseMacroForAdminWithTable(rb, loginId, customLdapNamesForTable, objectIds);
                        if (tableContent != null) {
                            userContent = userContent.replaceAll("(?s)<table.{0,}</table>", Matcher.quoteReplacement(tableContent));
                        }
                    }
                    //sending mail and adding notification history
                    sendMailProcess(template, (ArrayList) toMailIds.clone(), (ArrayList) ccMailIds.clone(), userSubject, userContent, null, null, arr, sesssion, transport);
                    isMailSent = Boolean.TRUE;
                }

                //sending notification to users
                if (isUserMailId && !isAutomationFailed) {
                    // userVsMailId is not cleared between templates, so addresses found for one
                    // template stay in it for the next.
                    notificationMacro.parseMacroUserNotificationMaildIds(userVsMailId, loginId, objectIds);

                    JSONObject userMailContent;
                    // Only Workflow passes managerVsUsers to the user message parser.
                    if (this.moduleName.equalsIgnoreCase("Workflow")) {
                        userMailContent = notificationMacro.parseMacroForUserNotification(subject, content, rb, loginId, customLdapNames, userVsMailId, objectIds,managerVsUsers);
                    } else {
                        userMailContent = notificationMacro.parseMacroForUserNotification(subject, content, rb, loginId, customLdapNames, userVsMailId, objectIds);
                    }
                    List<String> mailNotFoundFor = new ArrayList<String>();
                    // Each key identifies one user. Its JSON may carry objectId, userIndexId,
                    // object_guid, objectGuidVsObjID, emailId, subject and message.
                    Iterator keys = userMailContent.keys();
                    try {
                        while (keys.hasNext()) {
                            ArrayList<String> mailList = new ArrayList<String>();
                            String key = (String) keys.next();
                            JSONObject json = userMailContent.getJSONObject(key);

                            ArrayList<String> managerMailIdList = new ArrayList<String>();
                            Enumeration<String> managerElement = managerVsUsers.keys();
                            Long userObjectId = null;
                            Long userIndexId = null;
                            String objectGuid = "";
                            Hashtable objectGuidVsObjID = new Hashtable();
                            if (json.has("objectId")) {
                                userObjectId = json.getLong("objectId");
                            }
                            if (json.has("userIndexId")) {
                                userIndexId = json.getLong("userIndexId");
                            }
                            if (json.has("object_guid")) {
                                objectGuid = json.getString("object_guid");
                            }
                            if (json.has("objectGuidVsObjID")) {
                                objectGuidVsObjID = (Hashtable) json.get("objectGuidVsObjID");
                            }

                            // Finds the first manager whose user list holds the user's object id,
                            // index id or GUID as a string. That manager's addresses come from
                            // managerVsMailId under the lowercased key, skipping empty and "-"
                            // entries. A missing id becomes the string "null".
                            while (managerElement.hasMoreElements()) {
                                String manager = managerElement.nextElement();
                                if (((ArrayList) managerVsUsers.get(manager)).contains(String.valueOf(userObjectId))
                                        || ((ArrayList) managerVsUsers.get(manager)).contains(String.valueOf(userIndexId))
                                        || ((ArrayList) managerVsUsers.get(manager)).contains(String.valueOf(objectGuid))) {
                                    String[] id = managerVsMailId.optString(manager.toLowerCase()).toString().split(",");

                                    for (String mailid : id) {
                                        mailid = mailid.trim();
                                        if (!mailid.equals("") && !mailid.equals("-")) {
                                            managerMailIdList.add(mailid);
                                        }
                                    }
                                    break;
                                }
                            }

                            /**
                             * When userObjectId is not available, it is
                             * resolved from objectGuidVsObjID using the
                             * object GUID of the user
                             */
                            if (!objectGuidVsObjID.isEmpty()) {
                                // The GUID is compared without regard to case, and the object id
                                // is taken from the map only when the JSON did not provide one.
                                for (Object obj : objectGuidVsObjID.keySet()) {
                                    if (objectGuid.equalsIgnoreCase((String) obj)) {
                                        if (userObjectId == null) {
                                            userObjectId = (Long) objectGuidVsObjID.get(obj);
                                        }
                                    }
                                }
                            }

                            // userVsMailId maps a user key to its comma separated mail ids
                            boolean emailObtained = false;
                            // The first key equal to the user key, ignoring case, is used. A blank
                            // or "-" value counts as no address, so the emailId in the JSON can
                            // still be tried below.
                            for (String user : userVsMailId.keySet()) {
                                if (user.equalsIgnoreCase(key)) {
                                    if (!(userVsMailId.optString(user).trim().isEmpty())
                                            && !(userVsMailId.optString(user).trim().equals("-"))) {
                                        emailObtained = true;

                                        String[] id = userVsMailId.getString(user).toString().split(",");

                                        for (String mailid : id) {
                                            mailid = mailid.trim();
                                            if (!mailid.equals("") && !mailid.equals("-")) {
                                                mailList.add(mailid);
                                            }
                                        }
                                    }
                                    break;
                                }
                            }

                            // The user's GUID is exposed to the workflow export for this send
                            // only, and each user overwrites the previous value.
                            if (inputParams != null) {
                                ArrayList<String> objectGUIDs = new ArrayList<String>();
                                objectGUIDs.add(objectGuid);
                                inputParams.put("userObjectGUIDs", objectGUIDs);
                            }

                            // The user's own emailId in the JSON is used only when the cached map
                            // gave no address; each comma-separated part is trimmed, and empty and
                            // "-" parts are dropped.
                            if (!emailObtained && !(json.optString("emailId").trim().isEmpty()) && !(json.optString("emailId").trim().equals("-"))) {
                                String[] id = json.getString("emailId").toString().split(",");

                                for (String mailid : id) {
                                    mailid = mailid.trim();
                                    if (!mailid.equals("") && !mailid.equals("-")) {
                                        mailList.add(mailid);
                                    }
                                }
                            }

                            if (mailList.isEmpty()) {
                                mailNotFoundFor.add(key);
                            }
                            // When the user, the manager and both explicit lists are all empty,
                            // only a not-triggered record is written. Otherwise one mail goes out
                            // with the user's object id as its related object.
                            if (mailList.isEmpty() && ccMailIds.isEmpty() && toMailIds.isEmpty() && managerMailIdList.isEmpty()) {
                                auditMailNotTriggered(template.getName());
                            } else {
                                ArrayList<Long> relatedObjects = new ArrayList<>();
                                relatedObjects.add(userObjectId);
                                Long[] arr = new Long[relatedObjects.size()];
                                arr = relatedObjects.toArray(arr);
                                String userContent = json.get("message").toString();
                                // Per-user tables are built from this user's object id alone, and
                                // the expanded message is written back into the JSON that the send
                                // reads.
                                if (!userContent.equals("") && customLdapNamesForTable.size() > 0 && isParseMacroInTable) {
                                    ArrayList<Long> userObjectIdList = new ArrayList<>();
                                    userObjectIdList.add(userObjectId);
                                    String tableContent = notificationMacro.parseMacroForAdminWithTable(rb, loginId, customLdapNamesForTable, userObjectIdList);
                                    if (tableContent != null) {
                                        userContent = userContent.replaceAll("(?s)<table.{0,}</table>", Matcher.quoteReplacement(tableContent));
                                    }
                                    json.put("message", userContent);
                                }
                                sendMailProcess(template, (ArrayList) toMailIds.clone(), (ArrayList) ccMailIds.clone(), json.get("subject").toString(), json.get("message").toString(), mailList, managerMailIdList, arr, sesssion, transport);
                            }

                            // Counted as handled even when only a not-triggered record was
                            // written, so the template-level not-triggered audit at the end does
                            // not repeat it.
                            isMailSent = Boolean.TRUE;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!mailNotFoundFor.isEmpty()) {
                        LOGGER.info("Mail Id cannot be determined for the users: " + String.join(", ", mailNotFoundFor));
                    }

                    if (inputParams != null) {
                        inputParams.remove("userObjectGUIDs");
                    }
                }

                //sending notification to managers
                if (isManagerMailId && !isUserMailId && !isAutomationFailed) {
                    //sending mail to manager[ldap].
                    List<String> mailNotFoundFor = new ArrayList<String>();
                    for (Object obj : managerVsUsers.keySet()) {
                        ArrayList<String> mailList = new ArrayList<String>();
                        String manager = obj.toString();
                        try {
                            // The manager's message covers the users listed under that manager in
                            // managerVsUsers.
                            JSONObject managerMailContent = notificationMacro.parseMacroForManagerNotification(subject, content, rb, loginId, (ArrayList) managerVsUsers.get(manager), customLdapNames, manager, objectIds);
                            String userContent = managerMailContent.get("message").toString();
                            if (!userContent.equals("") && customLdapNamesForTable.size() > 0 && isParseMacroInTable) {
                                String tableContent = notificationMacro.parseMacroForManagerWithTable(rb, loginId, customLdapNamesForTable, (ArrayList) managerVsUsers.get(manager), objectIds);
                                if (tableContent != null) {
                                    userContent = userContent.replaceAll("(?s)<table.{0,}</table>", Matcher.quoteReplacement(tableContent));
                                }
                            }
                            managerMailContent.put("message", userContent);

                            //Checking if mailID for the manager is avaialble in Macro or not

                            if (!(managerVsMailId.optString(manager.toLowerCase()).trim().isEmpty())
                                    && !(managerVsMailId.optString(manager.toLowerCase()).trim().equals("-"))) {
                               
                                String[] id = managerVsMailId.getString(manager.toLowerCase()).toString().split(",");

                                for (String mailid : id) {
                                    mailid = mailid.trim();
                                    if (!mailid.equals("") && !mailid.equals("-")) {
                                        mailList.add(mailid);
                                    }
                                }
                            }

                            if (mailList.isEmpty()) {
                                mailNotFoundFor.add(StrUtil.getNameFromDN(manager));
                            }
                            ArrayList id = ((ArrayList) managerVsUsers.get(manager));
                            if (inputParams != null) {
                                inputParams.put("userObjectGUIDs", id);
                            }
                            ArrayList<Long> objectIdList = new ArrayList<>();
                            // With a GUID map, only the ids whose GUID belongs to this manager's
                            // users are kept; otherwise the objectId list from the content is
                            // taken as is.
                            if (managerMailContent.has("objectId") && managerMailContent.has("objectGuid")) {
                                Hashtable objGuid = (Hashtable) managerMailContent.get("objectGuid");

                                for (Object key : objGuid.keySet()) {
                                    if (id.contains(key)) {
                                        objectIdList.add((Long) (objGuid.get(key)));
                                    }
                                }
                            } else if (managerMailContent.has("objectId")) {
                                objectIdList = (ArrayList<Long>) (managerMailContent.get("objectId"));
                            }

                            // The mail is sent when related object ids were found. Workflow
                            // templates with users send with no object ids. Anything else writes a
                            // not-triggered record.
                            if (!objectIdList.isEmpty()) {
                                sendMailProcess(template, (ArrayList) toMailIds.clone(), (ArrayList) ccMailIds.clone(), managerMailContent.get("subject").toString(), managerMailContent.get("message").toString(), null, mailList, objectIdList.toArray(new Long[objectIdList.size()]), sesssion, transport);
                                isMailSent = Boolean.TRUE;
                            } else if (!id.isEmpty() && template.getModuleName().equalsIgnoreCase("Workflow")) {
                                sendMailProcess(template, (ArrayList) toMailIds.clone(), (ArrayList) ccMailIds.clone(), managerMailContent.get("subject").toString(), managerMailContent.get("message").toString(), null, mailList, null, sesssion, transport);
                                isMailSent = Boolean.TRUE;
                            } else {
                                auditMailNotTriggered(template.getName());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (inputParams != null) {
                            inputParams.remove("userObjectGUIDs");
                        }
                    }

                    // Users without a manager are covered by one mail to the explicit TO and CC
                    // lists, with an empty manager name and no object ids passed to the parser.
                    if ((toMailIds.size() > 0 || ccMailIds.size() > 0) && usersWithNoManagersList.size() != 0) {
                        try {
                            JSONObject mailContent = notificationMacro.parseMacroForManagerNotification(subject, content, rb, loginId, usersWithNoManagersList, customLdapNames, "", null);
                            String userContent = mailContent.get("message").toString();
                            if (!userContent.equals("") && customLdapNamesForTable.size() > 0 && isParseMacroInTable) {
                                String tableContent = notificationMacro.parseMacroForManagerWithTable(rb, loginId, customLdapNamesForTable, usersWithNoManagersList, objectIds);
                                if (tableContent != null) {
                                    userContent = userContent.replaceAll("(?s)<table.{0,}</table>", Matcher.quoteReplacement(tableContent));
                                }
                            }
                            ArrayList id = usersWithNoManagersList;
                            if (inputParams != null) {
                                inputParams.put("userObjectGUIDs", id);
                            }
                            mailContent.put("message", userContent);
                            ArrayList<Long> objectIdList = new ArrayList<>();
                            if (mailContent.has("objectId") && mailContent.has("objectGuid")) {
                                Hashtable objGuid = (Hashtable) mailContent.get("objectGuid");

                                for (Object key : objGuid.keySet()) {
                                    if (id.contains(key)) {
                                        objectIdList.add((Long) (objGuid.get(key)));
                                    }
                                }
                            } else if (mailContent.has("objectId")) {
                                objectIdList = (ArrayList<Long>) (mailContent.get("objectId"));
                            }
                            if (!objectIdList.isEmpty()) {

                                sendMailProcess(template, (ArrayList) toMailIds.clone(), (ArrayList) ccMailIds.clone(), mailContent.get("subject").toString(), mailContent.get("message").toString(), null, null, objectIdList.toArray(new Long[objectIdList.size()]), sesssion, transport);
                                isMailSent = Boolean.TRUE;
                            } else if (!id.isEmpty() && template.getModuleName().equalsIgnoreCase("Workflow")) {
                                sendMailProcess(template, (ArrayList) toMailIds.clone(), (ArrayList) ccMailIds.clone(), mailContent.get("subject").toString(), mailContent.get("message").toString(), null, null, null, sesssion, transport);
                                isMailSent = Boolean.TRUE;
                            } else {
                                auditMailNotTriggered(template.getName());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (inputParams != null) {
                            inputParams.remove("userObjectGUIDs");
                        }

                    }
                    if (!mailNotFoundFor.isEmpty()) {
                        LOGGER.info("Mail Id cannot be determined for the managers: " + String.join(", ", mailNotFoundFor));
                    }
                }
                // Manager macro mails read managerDnVsGuid and managerVsMailIds from the macro
                // cache. Each manager's own addresses replace the TO list while CC is kept, and
                // the removals also change the cached set.
                if (isMacroManager) {
                    try {
                        Hashtable managerVsGuids = new Hashtable();
                        Properties managerMacroProps = (Properties) macroVsMailId.get(macroManager);
                        managerVsGuids = (Hashtable) managerMacroProps.get("managerDnVsGuid");
                        Hashtable managerVsMailIds = (Hashtable) managerMacroProps.get("managerVsMailIds");

                        for (Object obj : managerVsGuids.keySet()) {
                            ArrayList<String> mailList = new ArrayList<String>();
                            String manager = obj.toString();
                            try {
                                JSONObject managerMailContent = notificationMacro.parseMacroForManagerNotification(subject, content, rb, loginId,
                                        (ArrayList) managerVsGuids.get(manager), customLdapNames, manager, objectIds);
                                HashSet mailSet = (HashSet) (managerVsMailIds.get(manager));
                                mailSet.remove("");
                                mailSet.remove("-");
                                mailList.addAll(mailSet);
                                sendMailProcess(template, mailList, (ArrayList) ccMailIds.clone(), managerMailContent.get("subject").toString(), managerMailContent.get("message").toString(), null, null, null, sesssion, transport);
                                isMailSent = Boolean.TRUE;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Writes a single not-triggered record when none of the paths above sent anything
                // for this template.
                if (!isMailSent) {
                    auditMailNotTriggered(template.getName());
                }
            }
            if (template.isSMSTemplate() || template.isBothTemplate()) {

                boolean isMsgSent = Boolean.FALSE;
                //Adding mobile nos to mobileNos array list
                ArrayList<String> mobileNos = composeMobileNos(template.getRecipientMobileNos());
                String content = template.getSmsContent();
                if (!content.equals("")) {
                    content = WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(content), macrosList, rb);
                }

                if (!mobileNos.isEmpty()) {
                    // Explicit numbers are deduplicated through a set and sent in one bulk call,
                    // and the returned status map is audited for them.
                    Set<String> mobNums = new HashSet<>(mobileNos);
                    String userContent;
                    userContent = notificationMacro.parseSMSMacroForAdmin(content, rb, loginId, customLdapNames, objectIds);
                    Map<String, String> mobileMap = SendSMSAPI.sendBulkSMS(mobNums, userContent);
                    auditSmsHistory(template.getName(), mobileMap, new ArrayList<>(mobNums));
                    isMsgSent = Boolean.TRUE;
                }

                // SMS to users resolved from macros runs only when the template has SMS macros and
                // the success flag allows it. The mobile map is loaded on the first such template
                // and reused after that.
                if (template.getRecipientSMSMacros() != null && template.getRecipientSMSMacros().length() > 0 && isNotifyEnabledForObjectSuccess) {
                    if (userVsMobileNo.length() < 1) {
                        // userVsMobileNo maps a user key to its comma separated mobile numbers
                        notificationMacro.parseMacroUserMobileNo(userVsMobileNo, loginId, objectIds);
                    }

                    JSONObject userSMSContent = notificationMacro.parseSMSMacroForUserNotification(content, rb, loginId, customLdapNames, userVsMobileNo, objectIds);
                    Iterator keys = userSMSContent.keys();
                    List<String> mobileNotFoundFor = new ArrayList<String>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            JSONObject json = (JSONObject) userSMSContent.get(key);
                            String[] mobileNumbers = null;

                            boolean MobileNoObtained = false;
                            // The number lookup matches keys as the mail lookup does, ignoring
                            // case and treating blank or "-" as missing, with the JSON's mobileNo
                            // as the fallback.
                            for (String user : userVsMobileNo.keySet()) {
                                if (user.equalsIgnoreCase(key)) {
                                    if (!(userVsMobileNo.optString(user).trim().isEmpty())
                                            && !(userVsMobileNo.optString(user).trim().equals("-"))) {
                                        MobileNoObtained = true;
                                        mobileNumbers = userVsMobileNo.getString(user).split(",");
                                    }
                                    break;
                                }
                            }

                            if (!MobileNoObtained && !(json.optString("mobileNo").trim().isEmpty())
                                    && !(json.optString("mobileNo").trim().equals("-"))) {
                                mobileNumbers = json.getString("mobileNo").split(",");
                            }

                            if (mobileNumbers == null || mobileNumbers.length == 0) {
                                mobileNotFoundFor.add(key);
                            }
                            if (mobileNumbers != null) {
                                Set<String> mobNums = new HashSet<>(Arrays.asList(mobileNumbers));
                                Map<String, String> mobileMap = SendSMSAPI.sendBulkSMS(mobNums, json.getString("message"));
                                auditSmsHistory(template.getName(), mobileMap, new ArrayList<>(mobNums));
                                LOGGER.info(MessageFormat.format("SMS Template name: {0}; Mobile No: {1}", rb.getString(template.getName()), Arrays.toString(mobileNumbers)));
                            } else {
                                auditSmsNotTriggered(template.getName());
                            }
                            // Counts the user as handled even when only a not-triggered record was
                            // written, which keeps the final template-level audit from firing.
                            isMsgSent = Boolean.TRUE;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    LOGGER.info("Mobile number cannot be determined for the users: " + String.join(", ", mobileNotFoundFor));
                }
                if (!isMsgSent) {
                    auditSmsNotTriggered(template.getName());
                }
            }
        }

        // After all templates, the stored single-notify entries are cleared by request id, or else
        // by raised id, but only if a single-notify send went through.
        if (hadSingleNotify && hasSingleNotifyEntry && notificationSent) {

            if (requestId != null) {
                AutomationSingleNotify.clearSingleNotifyEntries("REQUEST_ID", requestId);
            } else {
                AutomationSingleNotify.clearSingleNotifyEntries("AUTO_RAISED_ID", autoRaisedId);
            }
        }

        if (transport != null) {
            try {
                transport.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With a request id, the macro's lists and manager details are prepared before parsing;
     * without one, only parseMacro runs. Exceptions are printed, so sending goes on with whatever
     * state the macro reached.
     */
    private void initializeSingleNotifyMacro(SingleNotifyMacro singleNotifyMacro, Long requestId, NotificationTemplate template, HashSet<String> customLdapNames, Integer notifyType) {
        try {
            if (requestId != null) {
                singleNotifyMacro.initlizeForNotificationMacro(notifyType);
                singleNotifyMacro.initList();
                singleNotifyMacro.getAndSetManagerDetails();
            }
            singleNotifyMacro.parseMacro(rb, loginId, customLdapNames);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one single-notify template. It opens its own session and transport, which the finally
     * block closes, and uses singleNotifyCustomLdapNames for all parsing.
     */
    private void sendAutomationSingleNotification(NotificationTemplate template, ArrayList macrosList, SingleNotifyMacro singleNotifyMacro, ArrayList<String> customLdapNamesForTable, Boolean isParseMacroInTable, Boolean isNotifyEnabledForObjectSuccess) {
        Transport transport = null;
        try {
            if (template.isEmailTemplate() || template.isBothTemplate()) {

                //Adding mail ids to toIds and ccMailIds
                ArrayList<String> toMailIds = composeMailIdList(template.getRecipientToTechnicians(),
                        template.getRecipientToMacros(),
                        template.getRecipientToMailIds());

                ArrayList<String> ccMailIds = composeMailIdList(template.getRecipientCcTechnicians(),
                        template.getRecipientCcMacros(),
                        template.getRecipientCcMailIds());

                String subject = template.getSubject();
                if (!subject.equals("")) {
                    subject = WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(subject), macrosList, rb);
                }

                String content = template.getContent();
                if (!content.equals("")) {
                    content = WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(content), macrosList, rb);
                }

                JSONObject serverProps = MailHandler.getMailSettings();
                Session sesssion = getMailSession(serverProps);
                try {
                    String mailUserName = serverProps.optString("USER_NAME", "");
                    String mailPassword = serverProps.optString("PASSWORD", "");
                    transport = sesssion.getTransport();
                    transport.connect(mailUserName, mailPassword);
                } catch (Exception e) {
                    transport = null;
                    e.printStackTrace();
                    LOGGER.info("appropriate protocol is not found");
                }

                // Takes the user or manager path when there are no explicit TO or CC addresses, or
                // when a user or manager macro is present and a request id exists. For example,
                // one TO address with no such macro goes to the admin mail in the else branch.
                if ((!(toMailIds.size() > 0 || ccMailIds.size() > 0)) || ((isUserMailId || isManagerMailId) && ((AutomationNotificationMacro) notificationMacro).getReqId() != null)) {

                    if (isUserMailId) {
                        JSONObject userMailContent = singleNotifyMacro.parseMacroForUserNotification(subject, content, rb, loginId, singleNotifyCustomLdapNames);
                        Iterator keys = userMailContent.keys();

                        try {
                            while (keys.hasNext()) {
                                String uniqueId = (String) keys.next();
                                JSONObject json = userMailContent.getJSONObject(uniqueId);

                                // A flag in the user's JSON selects how the manager is looked up
                                // and whether the user's unique id is passed when reading the
                                // manager's mail.
                                boolean isM365User = json.optBoolean("isM365Object", false);

                                String manager = singleNotifyMacro.getManagerForUser(uniqueId, isM365User);

                                String managerMail = null;

                                if (isM365User) {
                                    managerMail = singleNotifyMacro.getManagerMailForUser(manager, uniqueId);
                                } else {
                                    managerMail = singleNotifyMacro.getManagerMailForUser(manager, null);
                                }

                                String userMail = json.optString("emailId", "");
                                ArrayList<String> managerMailIdList = new ArrayList<String>();
                                ArrayList<String> mailList = new ArrayList<String>();

                                // Addresses are split on commas without trimming here;
                                // sendMailProcess later trims them and drops empty and "-"
                                // entries.
                                if (!managerMail.equals("")) {
                                    String[] managerMailIds = managerMail.split(",");
                                    for (String mailId : managerMailIds) {
                                        managerMailIdList.add(mailId);
                                    }
                                }

                                if (!userMail.equals("")) {
                                    String[] userMailIds = userMail.split(",");
                                    for (String mailId : userMailIds) {
                                        mailList.add(mailId);
                                    }
                                }

                                // A user is skipped only when there is no recipient of any kind.
                                // Related object ids come from the objectIds JSON array and are
                                // cast to Long.
                                if (!(mailList.isEmpty() && managerMailIdList.isEmpty() && toMailIds.isEmpty() && ccMailIds.isEmpty())) {
                                    ArrayList<Long> relatedObjects = new ArrayList<>();
                                    JSONArray jsonArray = (JSONArray) json.get("objectIds");
                                    if (jsonArray != null) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            relatedObjects.add((Long) jsonArray.get(i));
                                        }
                                    }

                                    sendMailProcess(template, (ArrayList) toMailIds.clone(), (ArrayList) ccMailIds.clone(), json.get("subject").toString(), json.get("message").toString(), mailList, managerMailIdList, relatedObjects.toArray(new Long[relatedObjects.size()]), sesssion, transport);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (isManagerMailId && !isUserMailId) {

                        // Manager mails go out in three passes: managers of users keyed by unique
                        // id, managers from the second manager map, and finally the objects that
                        // have no manager.
                        HashMap<String, ArrayList<Long>> managerVsUniqueIds = singleNotifyMacro.getManagerVsUniqueIds();

                        for (String manager : managerVsUniqueIds.keySet()) {
                            String managerMail = singleNotifyMacro.getManagerMailForUser(manager, null);
                            ArrayList<String> mailList = new ArrayList<String>();

                            JSONObject managerMailContent = singleNotifyMacro.parseMacroForManagerNotification(subject, content, rb, loginId,
                                    (ArrayList) managerVsUniqueIds.get(manager), singleNotifyCustomLdapNames, null);

                            String userContent = managerMailContent.get("message").toString();
                            ArrayList<Long> relatedObjectIds = (ArrayList<Long>) managerMailContent.get("objectId");
                            if (!userContent.equals("") && customLdapNamesForTable.size() > 0 && isParseMacroInTable) {
                                String tableContent = singleNotifyMacro.parseMacroForManagerWithTable(rb, loginId, customLdapNamesForTable, relatedObjectIds);
                                if (tableContent != null) {
                                    userContent = userContent.replaceAll("(?s)<table.{0,}</table>", Matcher.quoteReplacement(tableContent));
                                }
                            }
                            managerMailContent.put("message", userContent);

                            if (!managerMail.equals("")) {
                                String[] mailIds = managerMail.split(",");
                                for (String mail : mailIds) {
                                    mailList.add(mail);
                                }
                            }

                            sendMailProcess(template, (ArrayList) toMailIds.clone(), (ArrayList) ccMailIds.clone(),
                                    managerMailContent.get("subject").toString(), managerMailContent.get("message").toString(), null, mailList, relatedObjectIds.toArray(new Long[relatedObjectIds.size()]), sesssion, transport);
                        }

                        HashMap<String, ArrayList<String>> managerVsM365Ids = singleNotifyMacro.getManagerVsM365ObjectIds();
                        for (String manager : managerVsM365Ids.keySet()) {
                            String managerMail = singleNotifyMacro.getManagerMailForM365User(manager);
                            ArrayList<String> mailList = new ArrayList<String>();

                            JSONObject managerMailContent = singleNotifyMacro.parseMacroForManagerNotification(subject, content, rb, loginId,
                                    null, singleNotifyCustomLdapNames, managerVsM365Ids.get(manager));

                            String userContent = managerMailContent.get("message").toString();
                            ArrayList<Long> relatedObjectIds = (ArrayList<Long>) managerMailContent.get("objectId");
                            if (!userContent.equals("") && customLdapNamesForTable.size() > 0 && isParseMacroInTable) {
                                String tableContent = singleNotifyMacro.parseMacroForManagerWithTable(rb, loginId, customLdapNamesForTable, relatedObjectIds);
                                if (tableContent != null) {
                                    userContent = userContent.replaceAll("(?s)<table.{0,}</table>", Matcher.quoteReplacement(tableContent));
                                }
                            }
                            managerMailContent.put("message", userContent);

                            if (!managerMail.equals("")) {
                                String[] mailIds = managerMail.split(",");
                                for (String mail : mailIds) {
                                    mailList.add(mail);
                                }
                            }

                            sendMailProcess(template, (ArrayList) toMailIds.clone(), (ArrayList) ccMailIds.clone(),
                                    managerMailContent.get("subject").toString(), managerMailContent.get("message").toString(), null, mailList, relatedObjectIds.toArray(new Long[relatedObjectIds.size()]), sesssion, transport);
                        }

                        ArrayList<Long> objectWithNoManager = singleNotifyMacro.getUsersWithNoManager();
                        // The no-manager mail is parsed against only the objects that lack a
                        // manager, and those objects become its related objects.
                        if ((!toMailIds.isEmpty() && !ccMailIds.isEmpty()) || objectWithNoManager.size() > 0) {
                            String userSubject = "";
                            String userContent = "";

                            if (!subject.equals("")) {
                                userSubject = singleNotifyMacro.parseMacroForAdmin(subject, rb, loginId, singleNotifyCustomLdapNames, false, objectWithNoManager);
                            }
                            userContent = singleNotifyMacro.parseMacroForAdmin(content, rb, loginId, singleNotifyCustomLdapNames, true, objectWithNoManager);
                            if (!userContent.equals("") && customLdapNamesForTable.size() > 0 && isParseMacroInTable) {
                                String tableContent = singleNotifyMacro.parseMacroForAdminWithTable(rb, loginId, customLdapNamesForTable);
                                if (tableContent != null) {
                                    userContent = userContent.replaceAll("(?s)<table.{0,}</table>", Matcher.quoteReplacement(tableContent));
                                }
                            }

                            sendMailProcess(template, (ArrayList) toMailIds.clone(), (ArrayList) ccMailIds.clone(), userSubject, userContent, null, null, objectWithNoManager.toArray(new Long[objectWithNoManager.size()]), sesssion, transport);
                        }
                    }
                } else {
                    // Admin mail for the whole request: subject and content are parsed with no
                    // object filter, and the mail is sent with no related objects.
                    String userSubject = "";
                    String userContent = "";

                    if (!subject.equals("")) {
                        userSubject = singleNotifyMacro.parseMacroForAdmin(subject, rb, loginId, singleNotifyCustomLdapNames, false, null);
                    }

                    userContent = singleNotifyMacro.parseMacroForAdmin(content, rb, loginId, singleNotifyCustomLdapNames, true, null);

                    if (!userContent.equals("") && customLdapNamesForTable.size() > 0 && isParseMacroInTable) {
                        String tableContent = singleNotifyMacro.parseMacroForAdminWithTable(rb, loginId, customLdapNamesForTable);
                        if (tableContent != null) {
                            userContent = userContent.replaceAll("(?s)<table.{0,}</table>", Matcher.quoteReplacement(tableContent));
                        }
                    }

                    sendMailProcess(template, (ArrayList) toMailIds.clone(), (ArrayList) ccMailIds.clone(), userSubject, userContent, null, null, null, sesssion, transport);

                }
            }
            if (template.isSMSTemplate() || template.isBothTemplate()) {
                boolean isMsgSent = Boolean.FALSE;

                //Adding mobile nos to mobileNos array list
                ArrayList<String> mobileNos = composeMobileNos(template.getRecipientMobileNos());
                String content = template.getSmsContent();
                if (!content.equals("")) {
                    content = WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(content), macrosList, rb);
                }

                if (!mobileNos.isEmpty()) {
                    String userContent;
                    userContent = singleNotifyMacro.parseSMSMacroForAdmin(content, rb, loginId, singleNotifyCustomLdapNames);
                    Set<String> mobNums = new HashSet<>(mobileNos);
                    Map<String, String> mobileMap = SendSMSAPI.sendBulkSMS(mobNums, userContent);
                    auditSmsHistory(template.getName(), mobileMap, new ArrayList<>(mobNums));
                    isMsgSent = Boolean.TRUE;
                }

                if (template.getRecipientSMSMacros() != null && template.getRecipientSMSMacros().length() > 0 && isNotifyEnabledForObjectSuccess) {
                    JSONObject userSMSContent = singleNotifyMacro.parseMacroForUserSMSNotification(content, rb, loginId, singleNotifyCustomLdapNames);

                    Iterator keys = userSMSContent.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            JSONObject json = (JSONObject) userSMSContent.get(key);
                            String[] mobileNumbers = null;

                            // In this path a number comes only from the JSON's mobileNo; a missing
                            // or empty value writes a not-triggered record for that user.
                            if (json.has("mobileNo") && json.get("mobileNo") != null && !json.getString("mobileNo").equals("")) {
                                mobileNumbers = json.getString("mobileNo").split(",");
                            }

                            if (mobileNumbers != null) {
                                Set<String> mobNums = new HashSet<>(Arrays.asList(mobileNumbers));
                                Map<String, String> mobileMap = SendSMSAPI.sendBulkSMS(mobNums, json.getString("message"));
                                auditSmsHistory(template.getName(), mobileMap, new ArrayList<>(mobNums));
                                LOGGER.info(MessageFormat.format("SMS Template name: {0}; Mobile No: {1}", rb.getString(template.getName()), Arrays.toString(mobileNumbers)));
                            } else {
                                auditSmsNotTriggered(template.getName());
                            }
                            isMsgSent = Boolean.TRUE;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (!isMsgSent) {
                    auditSmsNotTriggered(template.getName());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (transport != null) {
                try {
                    transport.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends one SMS per comma-separated number, skipping empty and "-" parts, and logs each send
     * with the template's resource-bundle name.
     */
    private void sendSMSProcess(String mobileNumbers, String message, String templateName) {

        for (String mobileNumber : mobileNumbers.split(",")) {
            if (!mobileNumber.equals("") && !mobileNumber.equals("-")) {
                SendSMSAPI.sendSMS(mobileNumber, message);
                LOGGER.info("template user sms notification " + rb.getString(templateName) + "Mobile Nos " + mobileNumber);
            }
        }

    }

    /**
     * Builds and queues a single mail. The message gets optional attachments and the explicit
     * lists, user and manager addresses are added according to the template's macros, and the
     * queue status is recorded in notification history. With no recipient left, a not-triggered
     * record is written instead.
     */
    private void sendMailProcess(NotificationTemplate template, ArrayList<String> toMailIds,
            ArrayList<String> cCMailIds, String subject, String content,
            ArrayList<String> userMailIdList, ArrayList<String> managerMailIdList, Long[] objectIds, Session session, Transport transport) {

        Map<String, String> mailStatusMap = new Hashtable<>();
        List<String> mailIds = new ArrayList<>();
        try {
            // Content is escaped only when the macro has a request id, before the message is
            // built from it.
            if (notificationMacro.getRequestId() != null) {
                content = EscapeUtil.getEscapedMailContent(content);
            }
            MsgObject msg = new MsgObject(subject, content, template.getMailPriority(), true, this.rb);

            String samAccountName;
            String exchServerName;
            // Mailbox creation details are attached only when mailbox properties were supplied and
            // the current template uses the user macro.
            if (exchMbxProps != null && isUserMailId) {
                samAccountName = (String) exchMbxProps.get("sAMAccountName");
                exchServerName = (String) exchMbxProps.get("serverLegacyDN");
                msg.setMailBoxCreationAction(samAccountName, exchServerName, domainName);
            }
            // Attachments need a format plus either an audit data object or an automation action.
            // The type defaults to FILES; INLINEHTML is used when the template asks for it, and a
            // non-PDF format with export protection enabled becomes ZIP. For example, a CSV export
            // with protection on is sent as ZIP, while a PDF stays FILES.
            if (template.getAttachmentFormatType() != null && (notificationMacro.getAuditDO() != null || notificationMacro.isAutomationAction())) {
                String attachType = "FILES";
                if (template.getAttachmentType() != null && template.getAttachmentType().equals("INLINEHTML")) {
                    attachType = "INLINEHTML";
                } else if (!template.getAttachmentFormatType().equalsIgnoreCase("PDF")) {
                    if (PrivacyHandler.getInstance().isProtectExportFilesEnabled()) {
                        attachType = "ZIP";
                    }
                }
                // Each message gets its own directory, admin/<message tag>, under the macro's
                // storage directory, so parallel messages do not share export files.
                String storageDir = NotificationProfileHandler.createNotificationDirectory(String.format("admin%s%s", File.separator, msg.getTag()), notificationMacro.getStorageDir());
                // Single-notify automation templates with stored entries attach one consolidated
                // report; all other cases export the results for the given related objects.
                if (template.getIsSingleNotify() && template.getModuleName().equalsIgnoreCase("Automation") && hasSingleNotifyEntry) {
                    Long reqTaskId = ((AutomationNotificationMacro) notificationMacro).getReqTaskId();
                    Long autoRaisedId = ((AutomationNotificationMacro) notificationMacro).getAutoRaisedId();
                    Long requestId = ((AutomationNotificationMacro) notificationMacro).getReqId();
                    AutomationSingleNotify.exportConsolidatedReport(loginId, template.getAttachmentFormatType(), rb, storageDir, reqTaskId, autoRaisedId, requestId, AutomationSingleNotify.getSingleNotifyType(template, requestId), objectIds);
                } else {
                    notificationMacro.exportResults(loginId, template.getAttachmentFormatType(), rb, objectIds, storageDir, attachType);
                }
                msg.setAttachment(attachType, storageDir, "admp-reports.zip", template.getAttachmentFormatType());
                msg.setAttachMailName(this.moduleName + ".zip");
            } else if (template.getAttachmentFormatType() != null && template.getModuleName().equalsIgnoreCase("Workflow")) {
                String attachType = "FILES";
                if (template.getAttachmentType() != null && template.getAttachmentType().equals("INLINEHTML")) {
                    attachType = "INLINEHTML";
                } else if (!template.getAttachmentFormatType().equalsIgnoreCase("PDF")) {
                    if (PrivacyHandler.getInstance().isProtectExportFilesEnabled()) {
                        attachType = "ZIP";
                    }
                }
                String storageDir = NotificationProfileHandler.createNotificationDirectory(String.format("admin%s%s", File.separator, msg.getTag()), (String) inputParams.get("storageDir"));
                inputParams.put("storageDir", storageDir);
                inputParams.put("attachType", attachType);
                inputParams.put("isNotification", true);
                java.lang.Class objPropsClassName = Class.forName("com.adventnet.sym.adsm.common.webclient.workflow.WorkFlowClientUtil");
                Class<?>[] objectsPropsParamTypes = new Class[]{HttpServletRequest.class, HttpServletResponse.class, AdventNetResourceBundle.class, Long.class, Map.class, ArrayList.class, String.class};
                Method getObjPropsMethod = objPropsClassName.getMethod("export", objectsPropsParamTypes);
                getObjPropsMethod.invoke(null, null, null, rb, loginId, inputParams, wfTaskPropertiesList, template.getAttachmentFormatType().toLowerCase());
                msg.setAttachment(attachType, storageDir, "admp-reports.zip", template.getAttachmentFormatType());
                msg.setAttachMailName(this.moduleName + ".zip");
            }

            toMailIds = removeSMTPFromMailIds(toMailIds);
            cCMailIds = removeSMTPFromMailIds(cCMailIds);
            userMailIdList = removeSMTPFromMailIds(userMailIdList);
            managerMailIdList = removeSMTPFromMailIds(managerMailIdList);

            msg.setToIds(toMailIds);
            msg.setCCIds(cCMailIds);

            //adding user to notification
            if (template.getRecipientToMacros().toString().contains("jsp.login.user_name") && !userMailIdList.isEmpty()) {
                for (String mail : userMailIdList) {
                    if (!SendMailAPI.isZohoDomainPresent(mail)) {
                        msg.addToId(mail);
                    }
                }
            }
            if (template.getRecipientCcMacros().toString().contains("jsp.login.user_name") && !userMailIdList.isEmpty()) {
                for (String mail : userMailIdList) {
                    if (!SendMailAPI.isZohoDomainPresent(mail)) {
                        msg.addCCId(mail);
                    }
                }
            }

            //adding manager to notification
            if (template.getRecipientToMacros().toString().contains("admp.admin.notificationTemplate.mail_recipient.users_manager_macro")
                    && managerMailIdList != null && managerMailIdList.size() > 0) {
                for (String mail : managerMailIdList) {
                    if (!SendMailAPI.isZohoDomainPresent(mail)) {
                        msg.addToId(mail);
                    }
                }
            }

            if (template.getRecipientCcMacros().toString().contains("admp.admin.notificationTemplate.mail_recipient.users_manager_macro")
                    && managerMailIdList != null && managerMailIdList.size() > 0) {
                for (String mail : managerMailIdList) {
                    if (!SendMailAPI.isZohoDomainPresent(mail)) {
                        msg.addCCId(mail);
                    }
                }
            }

            // With no TO or CC left after filtering, the mail is not queued and no history entry
            // is written, only a not-triggered record.
            if (msg.getToIds().size() == 0 && msg.getCCIds().size() == 0) {
                auditMailNotTriggered(template.getName());
                return;
            }

            msg.setMimeSubType("html");

            mailIds.addAll(msg.getToIds());
            mailIds.addAll(msg.getCCIds());
            LOGGER.info(MessageFormat.format("Mail Template name: {0}; TO list: {1}; CC list: {2}", rb.getString(template.getName()), msg.getToIds(), msg.getCCIds()));
            // MailQueue returns the status map that is audited below. On any exception, the status
            // is set to the sending-failed key and the recipients gathered so far are recorded.
            mailStatusMap = MailQueue.getInstance().addMail(msg, session, transport);
        } catch (Exception e) {
            e.printStackTrace();
            mailStatusMap.put("STATUS", "admp.reports.schedule_report.statmsg.sending_failed");
        }
        auditMailHistory(template.getName(), mailStatusMap, mailIds);
    }

    /**
     * Returns the trimmed addresses for technicians, macros and literal ids. As side effects it
     * fills the two caches on first use and sets the recipient flags for the current template. An
     * exception returns whatever was collected until then.
     */
    private ArrayList<String> composeMailIdList(JSONObject recipientToTechnicians, JSONArray recipientToMacros, JSONArray recipientToMailIds) {
        ArrayList<String> emailIds = new ArrayList<>();
        List<String> mailNotFoundFor = new ArrayList<String>();
        try {
            Iterator keys = recipientToTechnicians.keys();
            while (keys.hasNext()) {
                // Technician keys are login ids stored as strings and are parsed to Long to look
                // up the cache.
                Long loginId = Long.parseLong((String) keys.next());
                /**
                 * technicianVsMailId is populated once with the technicians
                 * of all email templates of the respective action.
                 */
                if (technicianVsMailId == null) {
                    // The technician ids of both the TO and CC lists of every email template in
                    // notificationTemplates are looked up in one call.
                    HashSet<Long> technicianIds = new HashSet<>();
                    for (NotificationTemplate template : notificationTemplates) {
                        if (template.isEmailTemplate() || template.isBothTemplate()) {
                            Iterator techToIds = template.getRecipientToTechnicians().keys();
                            while (techToIds.hasNext()) {
                                technicianIds.add(Long.parseLong((String) techToIds.next()));
                            }
                            techToIds = template.getRecipientCcTechnicians().keys();
                            while (techToIds.hasNext()) {
                                technicianIds.add(Long.parseLong((String) techToIds.next()));
                            }
                        }
                    }
                    technicianVsMailId = HelpdeskUtil.getEmailIdsOfTechnicians(new ArrayList<>(technicianIds));
                }

                // A technician with no cached entry, or a blank or "-" entry, is recorded by name
                // and logged once at the end.
                if (technicianVsMailId.containsKey(loginId) && !(technicianVsMailId.get(loginId).trim().isEmpty()) && !(technicianVsMailId.get(loginId).trim().equals("-"))) {
                    String[] id = technicianVsMailId.get(loginId).split(",");
                    for (String mailid : id) {
                        mailid = mailid.trim();
                        if (!mailid.equals("") && !mailid.equals("-")) {
                            emailIds.add(mailid);
                        }
                    }
                } else {
                    mailNotFoundFor.add(HelpdeskUtil.getName(loginId));
                }
            }

            for (int i = 0; i < recipientToMacros.length(); i++) {
                String macro = recipientToMacros.getString(i);
                // Built once from the TO and CC macros of every email template, using the macro's
                // request id and the SLA flag.
                if (this.macroVsMailId == null) {
                    HashSet<String> macroList = new HashSet<>();
                    for (NotificationTemplate template : notificationTemplates) {
                        if (template.isEmailTemplate() || template.isBothTemplate()) {

                            JSONArray jsonArr = template.getRecipientToMacros();

                            for (int j = 0; j < jsonArr.length(); j++) {
                                macroList.add(jsonArr.get(j).toString());
                            }

                            jsonArr = template.getRecipientCcMacros();

                            for (int j = 0; j < jsonArr.length(); j++) {
                                macroList.add(jsonArr.get(j).toString());
                            }
                        }
                    }
                    this.macroVsMailId = NotificationTemplateHandler.getEmailIdsFromMacros(this.loginId, new ArrayList<>(macroList), notificationMacro.getRequestId(),this.isSLANotification);
                }
                if (macroVsMailId.containsKey(macro)) {
                    if (!(macroVsMailId.get(macro).toString().trim().isEmpty()) && !(macroVsMailId.get(macro).toString().trim().equals("-"))) {
                        // Each stored shape is read differently: a String is split on commas,
                        // while for a Hashtable or HashSet every value is taken as an address, and
                        // blank and "-" entries are skipped in all three cases.
                        if (macroVsMailId.get(macro) instanceof String) {
                            String mailids = macroVsMailId.get(macro).toString();
                            String[] arrOfStr = mailids.split(",");
                            for (String mailid : arrOfStr) {
                                mailid = mailid.trim();
                                if (!mailid.equals("") && !mailid.equals("-")) {
                                    emailIds.add(mailid);
                                }
                            }
                        } else if (this.macroVsMailId.get(macro) instanceof Hashtable) {
                            Map mailMap = (Hashtable) macroVsMailId.get(macro);
                            for (Object mailObj : mailMap.values()) {
                                String mailId = mailObj.toString().trim();
                                if (!mailId.isEmpty() && !mailId.equals("-")) {
                                    emailIds.add(mailId);
                                }
                            }
                        } else if (this.macroVsMailId.get(macro) instanceof HashSet) {
                            Set<String> mailIds = (HashSet) this.macroVsMailId.get(macro);
                            for (String mailId : mailIds) {
                                mailId = mailId.trim();
                                if (!mailId.isEmpty() && !mailId.equals("-")) {
                                    emailIds.add(mailId);
                                }
                            }
                        }
                    }
                }

                // The user macro and the manager macro set their own flags. Any other macro sets
                // isMacroManager whenever the cache holds a manager macro entry.
                if (macro.equals("jsp.login.user_name")) {
                    isUserMailId = true;
                } else if (macro.equals("admp.admin.notificationTemplate.mail_recipient.users_manager_macro")) {
                    isManagerMailId = true;
                } else if (this.macroVsMailId.get(macroManager) != null) {
                    isMacroManager = true;
                }
            }

            for (int i = 0; i < recipientToMailIds.length(); i++) {
                String mailId = recipientToMailIds.get(i).toString();
                mailId = mailId.trim();
                if (!mailId.equals("") && !mailId.equals("-")) {
                    emailIds.add(mailId);
                }
            }

            if (!mailNotFoundFor.isEmpty()) {
                LOGGER.info("Mail Id cannot be determined for the following technicians: " + String.join(", ", mailNotFoundFor));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return emailIds;
    }

    /**
     * Skips values that are blank or "-" after trimming but adds the untrimmed original, so " 123
     * " is kept as " 123 ". An exception returns the numbers collected so far.
     */
    public ArrayList<String> composeMobileNos(JSONArray mobileNosJson) {
        ArrayList<String> mobileNos = new ArrayList<>();
        try {
            for (int i = 0; i < mobileNosJson.length(); i++) {
                String mobileNo = mobileNosJson.get(i).toString().trim();
                if (!mobileNo.isEmpty() && !mobileNo.equals("-")) {
                    mobileNos.add(mobileNosJson.get(i).toString());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mobileNos;
    }

    /**
     * Removes a leading "SMTP:" or "smtp:" (five characters), trims, and drops empty and "-"
     * entries. A non-String element ends the loop in the catch and returns the addresses gathered
     * so far.
     */
    public ArrayList<String> removeSMTPFromMailIds(ArrayList mailIdsList) {
        ArrayList<String> mailIds = new ArrayList<>();
        try {
            if (mailIdsList != null) {
                for (int i = 0; i < mailIdsList.size(); i++) {
                    String mailId = (String) mailIdsList.get(i);
                    if (mailId.startsWith("SMTP:") || mailId.startsWith("smtp:")) {
                        mailId = mailId.substring(5);
                    }
                    mailId = mailId.trim();
                    if (!mailId.isEmpty() && !mailId.equals("-")) {
                        mailIds.add(mailId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mailIds;
    }

    /**
     * Applies only to Automation when the macro is not an automation action; every other case
     * returns true and leaves objectIds alone. The three lists start empty and are filled on the
     * first call, so later templates reuse the same split. The three Boolean flags are unboxed, so
     * the template's map must hold all three keys.
     */
    public boolean isNotificationAllowedAfterFilteration(NotificationTemplate template, ArrayList<Long> allObjectIds, ArrayList<Long> successObjectIds, ArrayList<Long> failureObjectIds) {
        if (this.moduleName.equalsIgnoreCase("Automation") && !notificationMacro.isAutomationAction()) {

            Long[] objectIds = ((MgmtNotificationMacro) notificationMacro).getObjectIds();

            if (objectIds != null && allObjectIds.isEmpty()) {
                for (Long id : objectIds) {
                    allObjectIds.add(id);
                }
            }

            if (successObjectIds.isEmpty()) {
                ArrayList<Long> temp = ((MgmtNotificationMacro) notificationMacro).getAuditObjectIdList();
                if (temp != null && !temp.isEmpty()) {
                    for (Long id : temp) {
                        successObjectIds.add(id);
                    }
                }
            }

            Long requestId = ((AutomationNotificationMacro) notificationMacro).getReqId();

            Hashtable sendNotificationAbout = template.getSendNotificationAbout();

            Boolean isNotifyEnabledForObjectSuccess = (Boolean) sendNotificationAbout.get("IS_NOTIFY_ON_AUTOMATION_SUCCESS");

            Boolean isNotifyEnabledForObjectFailure = (Boolean) sendNotificationAbout.get("IS_NOTIFY_ON_AUTOMATION_FAILURE");

            Boolean isNotifyEnabledForAutomationNotTriggered = (Boolean) sendNotificationAbout.get("IS_NOTIFY_ON_AUTOMATION_NOT_STARTED");

            // Failures are all objects minus the successes. For example, all [1,2,3] with
            // successes [1] gives failures [2,3].
            if (allObjectIds != null && successObjectIds != null && failureObjectIds.isEmpty()) {
                ArrayList<Long> temp = new ArrayList<>(allObjectIds);
                if (temp != null && !temp.isEmpty()) {
                    temp.removeAll(successObjectIds);
                    for (Long id : temp) {
                        failureObjectIds.add(id);
                    }
                }
            } else if (allObjectIds != null && failureObjectIds.isEmpty()) {
                ArrayList<Long> temp = new ArrayList<>(allObjectIds);
                if (temp != null && !temp.isEmpty()) {
                    for (Long id : temp) {
                        failureObjectIds.add(id);
                    }
                }
            }

            // Checks run in order and the first match sets objectIds. All three flags, or success
            // and failure together with objects present, select every object. Not-started with no
            // request id selects every object. Otherwise successes or failures are chosen. For
            // example, only the failure flag with failures [2,3] sets objectIds to [2,3].
            if (isNotifyEnabledForAutomationNotTriggered && isNotifyEnabledForObjectSuccess && isNotifyEnabledForObjectFailure) {
                this.objectIds = allObjectIds;
                return true;
            }

            if (isNotifyEnabledForObjectSuccess && isNotifyEnabledForObjectFailure && allObjectIds != null && allObjectIds.size() > 0) {
                this.objectIds = allObjectIds;
                return true;
            }

            if (isNotifyEnabledForAutomationNotTriggered && requestId == null) {
                this.objectIds = allObjectIds;
                return true;
            }

            if (isNotifyEnabledForObjectSuccess) {
                if (successObjectIds != null && successObjectIds.size() > 0) {
                    this.objectIds = successObjectIds;
                    return true;
                }
            }

            if (isNotifyEnabledForObjectFailure) {
                if (failureObjectIds != null && failureObjectIds.size() > 0) {
                    this.objectIds = failureObjectIds;
                    return true;
                }
            }

            // Reached when no enabled outcome has objects, such as only the success flag set with
            // an empty success list.
            return false;
        }

        return true;
    }

    private void auditMailHistory(String templateName, Map<String, String> statusMap, List<String> recipientIds) {
        auditNotificationHistory(templateName, NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL, statusMap, recipientIds);
    }

    private void auditSmsHistory(String templateName, Map<String, String> statusMap, List<String> recipientIds) {
        auditNotificationHistory(templateName, NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.SMS, statusMap, recipientIds);
    }

    /**
     * Every history entry records the audit module name, login id, domain and source given to this
     * trigger, along with the template name, status map and recipients.
     */
    private void auditNotificationHistory(String templateName, NotificationHistoryAuditUtil.NOTIFICATION_FORMAT format, Map<String, String> statusMap, List<String> recipientIds) {
        NotificationHistoryAuditUtil.auditNotificationHistory(templateName, format, this.auditModuleName, this.loginId, this.domainName, this.source, statusMap, recipientIds);
    }

    private void auditMailNotTriggered(String templateName) {
        auditNotificationNotTriggered(templateName, NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL);
    }

    private void auditSmsNotTriggered(String templateName) {
        auditNotificationNotTriggered(templateName, NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.SMS);
    }

    /**
     * Records that a template produced no message, in the same module, login, domain and source
     * context as the history entries.
     */
    private void auditNotificationNotTriggered(String templateName, NotificationHistoryAuditUtil.NOTIFICATION_FORMAT format) {
        NotificationHistoryAuditUtil.auditNotificationNotTriggered(templateName, format, this.auditModuleName, this.loginId, this.domainName, this.source);
    }

    /**
     * Builds a mail Session from the stored mail settings and returns null when an exception
     * occurs. With IS_MODERN_SMTP_AUTH set, a token from MailServerUtil replaces the password. An
     * authenticator is attached only when the properties enable mail.smtp.auth.
     */
    public static Session getMailSession(JSONObject serverProps) {
        Session session = null;
        try {
            String fromMailId = serverProps.optString("FROM_MAIL_ID", "");
            String mailUserName = serverProps.optString("USER_NAME", "");
            String mailPassword = serverProps.optString("PASSWORD", "");
            boolean isModerAuth = serverProps.optBoolean("IS_MODERN_SMTP_AUTH");
            Properties mailProperties = MailServerUtil.getMailProperties(serverProps, false);
            if (serverProps != null) {
                if (isModerAuth) {
                    try {
                        // If fetching the token fails or returns null, the failure is logged and
                        // the stored password is kept.
                        String authToken = MailServerUtil.getSMTPAuthToken(serverProps);
                        if (authToken != null) {
                            mailPassword = authToken;
                        }
                    } catch (Exception e) {
                        ReportQueue.reportLogger.log(Level.SEVERE, "Unable to get SMTPOAuthToken....  ", e);
                    }
                }
                // Boolean.valueOf yields false for a missing property, so a session without an
                // authenticator is created.
                if (Boolean.valueOf(mailProperties.getProperty("mail.smtp.auth"))) {
                    Authenticator auth = new MailAction.SMTPAuthenticator(mailUserName, mailPassword);
                    session = Session.getInstance(mailProperties, auth);
                } else {
                    session = Session.getInstance(mailProperties);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return session;
    }
}
