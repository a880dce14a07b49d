/*
 * Serves a bulk user-modification screen through static helpers that read and update a Struts
 * ReportBean, its "props" BeanMap and the ModifyUserListener stored on the bean. setValues runs
 * checkReportIDChanges, which builds a new listener by reflection when the report id changes.
 * setValues then fills props with the choices that report's form needs. doAction sends each
 * request's "operation" to search or apply, and csvImport turns an uploaded CSV into a stored user
 * list whose id becomes the listener's generation id. The domain-based helpers pick a domain from
 * the bean's "domains" and the user's permitted domain list. They use props "previousDomainName",
 * which must already be set, to reset stale server or address-list choices. Session attributes
 * ADMP_SESSION_LOGIN_ID and ADMP_AUTH_OBJECT supply the login and its permissions throughout.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.LCSServerHandler;
import com.adventnet.sym.adsm.common.server.LyncServerHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.component.FcMailBoxStoreWithPerm;
import com.adventnet.sym.adsm.common.server.layout.component.FcPermission;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.CSVReader;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class BulkModificationAPI {

    /**
     * Shared by the static methods below, although most failures in this class are printed with
     * printStackTrace rather than logged.
     */
    static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("ADMangLogger");
    /**
     * Used to set domain list
     */
    protected static void setDomainList(HttpServletRequest request, ActionForm form) {

        // Any exception is printed and swallowed, so the request carries on with whatever
        // attributes were set before the failure.
        try {

            HttpSession session = request.getSession();
            ReportBean bean = (ReportBean) form;
            Integer reportId = (Integer) bean.get("reportId");
            // The action id is derived from the report id and is also published as the request
            // attribute "actionId" for the page.
            Long actionId = ClientUtil.getActionId(reportId);
            request.setAttribute("actionId", actionId);
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

            // Only the domains this login may use for this action are listed. setMailBoxValues and
            // setCommunicationServers build the same list again on their own.
            ArrayList domainList = HDTDomainHandler.getDomainListForUser(loginId, actionId, authObject);
            bean.set("domainList", domainList);
            // To get the currentDoamin and set it as first value in the domain list
            String[] domainsArr = (String[]) bean.get("domains");
            // Moves the currently selected domain to the front of the permitted list so it shows
            // first and later code that reads index 0 gets it.
            if (domainsArr != null && domainsArr.length > 0) {
                String currentDomainNamingContext = domainsArr[0];
                // The selected naming context is reduced to a domain name so it can be compared
                // with each entry's DOMAIN_NAME.
                String currentDomain = DomainUtil.getDomainNamefromDN(currentDomainNamingContext);
                if (domainList != null && currentDomain != null) {
                    for (int i = 0; i < domainList.size(); i++) {
                        Properties domainProps = (Properties) domainList.get(i);
                        String domainNameFromProps = domainProps.getProperty("DOMAIN_NAME");
                        if (currentDomain.equalsIgnoreCase(domainNameFromProps)) {
                            // The break is required because removing and inserting shifts indices.
                            // For example, with [a, b, c] and current domain c, the loop removes
                            // index 2, inserts c at 0 to give [c, a, b], and stops.
                            domainList.remove(i);
                            domainList.add(0, domainProps);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the planned action
     */
    protected static void doAction(ActionMapping mapping,
            ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // The operation parameter decides both whether search or apply runs and which branch
        // inside that method is taken.
        String operation = request.getParameter("operation");
        logger.log(Level.INFO, "ModifyAction doAction Operation : "+operation);
        ReportBean bean = (ReportBean) form;
        // "resetValues" makes the listener read the checkbox state back from the request before
        // dispatching.
        if (request.getParameter("resetValues") != null) {
            // The bean's listener must already be a ModifyUserListener, installed by
            // checkReportIDChanges; otherwise this cast fails.
            ModifyUserListener listener = (ModifyUserListener) bean.getListener();
            listener.checkBoxes(request, bean);
        }
        // Operation names are matched case-insensitively; a null "operation" parameter throws, and
        // other values do nothing.
        if (operation.equalsIgnoreCase("Show Users") || operation.equalsIgnoreCase("Stop") || operation.equalsIgnoreCase("showList")) {
            // "Show Users" starts a new search, while "Stop" and "showList" work on the search
            // already running or finished.
            search(bean, request, response);
        } else if (operation.equalsIgnoreCase("Apply") || operation.equalsIgnoreCase("Stop Modification") || operation.equalsIgnoreCase("showModifyUserResult")) {
            // "Apply" starts the modification, and the other two operations stop it or only reload
            // its result.
            apply(bean, request, response);
        }
    }

    /**
     * Copies the multi-valued request parameters into the bean props.
     */
    protected static void setArrayValues(HttpServletRequest request, ReportBean bean) {
        // These are the multi-valued form fields. Each is stored in props under its own parameter
        // name as the String array from the request.
        String[] names = {"publicDelegatesList", "publicDelegatesLabel", "userValues", "userLabels", "allowInheritable", "meMRrecipientsDNList", "meMRrecipientsDisplayList", "proxyAddressValues", "proxyAddressLabels", "sendAsDelegatesList", "sendAsDelegatesLabel","ldapMultiValue"};
        BeanMap props = (BeanMap) bean.get("props");
        for (int i = 0; i < names.length; i++) {
            // Only parameters present in the request are copied, so values left from earlier
            // requests stay in props.
            if (request.getParameterValues(names[i]) != null) {
                // A field is stored only when the request carries it. A list the user emptied on
                // the form but that is not submitted keeps its old array.
                props.put(names[i], request.getParameterValues(names[i]));
            }
        }
    }

    //checks user belongs to this domain can execute this action
    private static boolean checkAuthForMgmtAction(HttpServletRequest request, ReportBean bean) throws Exception {

        // Only the first selected domain is checked, matching the way the other helpers treat
        // domains[0] as the target domain.
        String[] domains = (String[]) bean.get("domains");

        String defaultNamingContext;

        // With no domain selected, access is allowed.
        if (domains != null && domains.length > 0) {
            
            defaultNamingContext = domains[0];
            String domainName = DomainUtil.getDomainNamefromDN(defaultNamingContext);
            // Authorization depends on the request, the domain name from the first DN and the
            // report id. A null report id is passed through as is.
            return ClientAuthorizationUtil.isAuthorized(request, domainName, (Integer) bean.get("reportId"));            
        }
        return true;
    }

    //Search users based on search condition
   protected static void search(ReportBean bean, HttpServletRequest request, HttpServletResponse response) {
        // Multi-valued fields are copied into props first, so the listener sees this request's
        // values.
        setArrayValues(request, bean);
        Integer reportId = (Integer) bean.get("reportId");
        ModifyUserListener listener = (ModifyUserListener) bean.getListener();
        String operation = request.getParameter("operation");
        try {
            // The column list is fetched before the permission check, so the page gets columns
            // even when access is denied.
            ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);
            // Without permission for the first selected domain, the operation is turned into
            // "showList" with an error message, and the column list is still set.
            if (checkAuthForMgmtAction(request, bean)) {
                if (operation.equalsIgnoreCase("Show Users")) {
                    // A new search runs through the listener, and the listener is exposed to the
                    // page as the request attribute "listener".
                    listener.search(request, bean);
                    request.setAttribute("listener", listener);
                    // Sorting, paging and selection start over for each new search: attributeId
                    // -1, first record index 1, page "1", ascending order.
                    bean.set("attributeId", -1);
                    bean.set("FROM_INDEX", 1L);
                    bean.set("PAGE_NUMBER", "1");
                    bean.set("ascending", "true");
                    // Clearing the selected and deselected SIDs stops choices from an earlier
                    // search carrying over to the new result set.
                    initBeanDatas(bean);
                } else if (listener.getGenerationId() != null) {                    
                    ReportClientUtil.checkAndSetSelectAllObjectGUIDs(request, bean);
                    if (operation.equalsIgnoreCase("Stop")) {
                        listener.stop(request);
                    }
                    // The record count is read for the listener's current generation and written
                    // into the request for the page.
                    ReportResultUtil.setRecordsCount(request, bean, listener.getGenerationId(), new ReportReqParams());
                    listener.setEmptyFieldsMessage(request, bean);
                }
                // The page receives the operation as sent, so it knows which view to render.
                request.setAttribute("operation", operation);
            } else {
                System.out.println(" checkAuthForMgmtAction is false for the reportId " + reportId + " Ssetting error mesg");
                request.setAttribute("errorMsg", "Access denied");
                request.setAttribute("operation", "showList");
            }
            request.setAttribute("ColumnList", attributelist);
        } catch (Exception e) {
            // Exceptions are only printed, so a failure can leave "operation" and "ColumnList"
            // unset on the request.
            e.printStackTrace();
        }
    }

    /*
     * Used to init beanProps.
     */
    protected static void initBeanProps(ReportBean bean) {
        // props must already exist on the bean; this method only adds entries to it.
        BeanMap props = (BeanMap) bean.get("props");

        String[] propsKeys = {"addToGroupSidVsNameMap", "removeFromGroupSidVsNameMap", 
        "addToGroupDNVsNameMap", "removeFromGroupDNVsNameMap"};

        for (int index = 0; index < propsKeys.length; index++) {
            // Each add/remove group map is replaced by a new empty Hashtable, so group choices
            // made for an earlier report are dropped.
            props.put(propsKeys[index], new Hashtable());
        }
    }
    /**
     * Used to init bean datas.
     */
    protected static void initBeanDatas(ReportBean bean) {
        // Fresh empty lists and the string "false" reset both the explicit selection and the
        // select-all flag.
        bean.set("selectedSIDs", new ArrayList());
        bean.set("deSelectedSIDs", new ArrayList());
        bean.set("selectAllUsers", "false");
    }
    /**
     *
     * Clears the MESSAGE column of the result table for the current
     * generation.
     *
     */
    protected static void resetResultTable(ReportBean bean) {
        ModifyUserListener listener = (ModifyUserListener) bean.getListener();
        // The generation id from the last search or modification decides which rows of the
        // listener's result table are updated.
        Long generationId = listener.getGenerationId();
        try {
            // MESSAGE is set to the string "NULL" for every row of this generation.
            UpdateQuery updateQuery = new UpdateQueryImpl(listener.getResultTableName());
            Criteria criteria = new Criteria(Column.getColumn(listener.getResultTableName(), "REPORT_GENERATION_ID"), generationId, 0);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("MESSAGE", "NULL");
            // The update runs right away through the persistence layer. Any failure is logged at
            // SEVERE and printed, and the bean is left unchanged.
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in setting UserPersonalDetails");
            e.printStackTrace();
        }
    }
    /**
     * Used to apply the modification on users
     */
    protected static void apply(ReportBean bean, HttpServletRequest request, HttpServletResponse response) {
        try {
            Integer reportId = (Integer) bean.get("reportId");
            ModifyUserListener listener = (ModifyUserListener) bean.getListener();
            String operation = request.getParameter("operation");
            // The modified view columns are fetched for every operation and always become the
            // page's "ColumnList".
            ArrayList modifiedList = listener.getModifiedViewColumns(reportId);
            // A new Apply resets paging, sorting and search SIDs before the modification starts.
            if (operation.equalsIgnoreCase("Apply")) {
                // An empty "modifyResultColumn" and empty "searchSIDs" clear result sorting and
                // search state left from an earlier run.
                bean.set("modifyResultColumn", "");
                bean.set("FROM_INDEX", 1L);
                bean.set("PAGE_NUMBER", "1");
                bean.set("ascending", "true");
                bean.set("searchSIDs", new ArrayList());
                // The select-all resolution runs before modifyUser, in the same order search uses
                // before reading records, so the listener gets the final selection.
                ReportClientUtil.checkAndSetSelectAllObjectGUIDs(request, bean);
                listener.modifyUser(request, bean);
                request.setAttribute("listener", listener);
            } else if (operation.equalsIgnoreCase("Stop Modification")) {
                // The running modification is stopped first, then its partial results are loaded
                // from the listener's result table.
                listener.stop(request);
                ReportResultUtil.setModifyResult(request, bean, reportId, listener.getGenerationId(), listener.getResultTableName());
            } else if (operation.equalsIgnoreCase("showModifyUserResult")) {
                // This only reloads results for the current generation and does not stop anything.
                ReportResultUtil.setModifyResult(request, bean, reportId, listener.getGenerationId(), listener.getResultTableName());
            }
            request.setAttribute("ColumnList", modifiedList);
            request.setAttribute("operation", operation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Used to modify the list of items as well as the listener if the reportId
     * changes
     */
    protected static boolean checkReportIDChanges(ReportBean bean, HttpServletRequest request) {
        // Starts false; it becomes true only once a changed report id is seen, and stays true even
        // if a later step throws.
        boolean status = false;
        try {
            Integer reportId = (Integer)bean.get("reportId");
            Integer previousReportId = (Integer) bean.get("previousReportId");
            ModifyUserListener listener = null;
            // Only a changed, non-null reportId builds a new listener; returns true in that case,
            // even if setup fails part way through.
            if (reportId != null && !reportId.equals(previousReportId)) {
                status = true;
                HttpSession session = request.getSession();
                ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                // The action ids of the logged-in user limit the report actions listed further
                // down.
                Long[] actionIds = authObject.getActionArray();
                // The report's first ADSMReports row gives the tile name, the listener class name
                // and the description shown on the page.
                DataObject obj = ReportHandler.getReportDetails(reportId);
                Row r = obj.getFirstRow("ADSMReports");
                String tile = (String) r.get("TILE_NAME");
                String className = (String) r.get("CLASS_NAME");
                String description = (String) r.get("DESCRIPTION");
                // The listener class named in the ADSMReports row is loaded by reflection and must
                // implement ModifyUserListener with a no-argument constructor.
                Class classToInvoke = Class.forName(className.trim());
                listener = (ModifyUserListener) classToInvoke.newInstance();
                // The listener is initialized with the request and the report row before it is
                // stored on the bean, so later calls see a ready listener.
                listener.init(request, r);
                bean.set("tile", tile);
                // doAction, search, apply, csvImport and setValues all reach this listener through
                // the bean from now on.
                bean.setListener(listener);
                // Recording the id means the next request for the same report returns false here
                // and keeps this listener and its state.
                bean.set("previousReportId", reportId);
                bean.set("attributeId", -1);
                // The page size comes from this login's saved default range for the
                // "BulkModification" view.
                bean.set("RANGE", NavigateRangeUtil.getDefaultRange("BulkModification", loginId));
                bean.set("FROM_INDEX", 1L);
                bean.set("PAGE_NUMBER", "1");
                bean.set("ascending", "true");
                bean.set("description", description);
                bean.set("inputSource", "");
                // Only the actions in the listener's category that the user's action ids allow are
                // offered.
                bean.set("reportActions", CategoryHandler.getReportActions(listener.getCategoryId(), actionIds));
                // Selection lists and the add/remove group maps are reset because they belong to
                // the previous report.
                initBeanDatas(bean);
                initBeanProps(bean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }
    /**
     *
     * This method sets the default values of a bean. Basically it invokes the
     * init method for the listener class and sets the values in the bean.
     */
    protected static void setValues(HttpServletRequest request, ReportBean bean) {
        // The form labels below use the request's locale.
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        try {
            Integer reportId = (Integer)bean.get("reportId");
            ModifyUserListener listener = null;
            // An "init" request sets no listener and fills no report-specific choices beyond what
            // reportId -1 matches.
            if (request.getParameter("init") != null) {
                // "init" resets to no report (-1) and previousReportId 0, so the next real report
                // id counts as a change and builds a new listener.
                bean.set("reportId", -1);
                bean.set("previousReportId", 0);
                bean.set("inputSource", "");
            } else if (checkReportIDChanges(bean, request)) {
                Hashtable hash = new Hashtable();
                bean.set("domainOUList", hash);
                bean.set("domainVsExcludeChildOU", new Hashtable());
                bean.set("excludedOUList", new Hashtable());
            } else if (bean.getListener() != null) {
                listener = (ModifyUserListener) bean.getListener();
                // An existing listener gets a fresh bundle and an empty policy status map on every
                // request.
                listener.setRb(ResourceBundleMgr.getInstance().getBundle());
                listener.setPolicyStatusMap(new HashMap());
            }
            // The first entry is a localized prompt, and the rest are LDAP attribute names offered
            // as selectable attributes.
            String[] parameters = {
                rb.getString("admp.mgmt.user_mgmt.common.input.select_attribute"),
                "displayName",
                "userPrincipalName",
                "sn",
                "cn",
                "mail",
                "mailNickName",
                "company",
                "description",
            };
            bean.set("parameterList", parameters);
            BeanMap props = (BeanMap) bean.get("props");
            // reportId must not be null here; each branch below fills props only with the choices
            // that report's form needs.
            if ((reportId.intValue()) == 1005||(reportId.intValue()) == 1015||(reportId.intValue()) == 1024||(reportId.intValue()) == 1039) {
                // The bundle value is a comma-separated list; split keeps spaces, so "A,B" gives
                // {"A","B"} but "A, B" gives {"A"," B"}.
                String drives = rb.getString("admp.mgmt.user_mgmt.common.input.drivelist");
                if ((reportId.intValue()) == 1015) { // For Terminal Service Profile
                    drives = rb.getString("admp.user_creation.ts_drives");
                    // Keys and labels are parallel lists: the form submits tsLogon[i] and shows
                    // tsLogonValues[i].
                    ArrayList tsLogon = new ArrayList();
                    ArrayList tsLogonValues = new ArrayList();
                    tsLogon.add("Allow");
                    tsLogon.add("Deny");
                    tsLogonValues.add(rb.getString("usermanagement.terminal_profile_attributes.allow"));
                    tsLogonValues.add(rb.getString("usermanagement.terminal_profile_attributes.deny"));
                    props.put("tsLogonKey", tsLogon);
                    props.put("tsLogonValues", tsLogonValues);
                }
                String[] driveList = drives.split(",");
                props.put("driveList", driveList);
            } else if ((reportId.intValue()) == 1017) {
                // Options hold the values the form submits and OptionValues hold the localized
                // labels at the same index. "--" pairs with the "not applicable" label.
                ArrayList reConnectSettingsOptions = new ArrayList();
                ArrayList reConnectSettingsOptionValues = new ArrayList();
                reConnectSettingsOptions.add("--");
                reConnectSettingsOptions.add("usermanagement.terminal_sessions.from_any_client");
                reConnectSettingsOptions.add("usermanagement.terminal_sessions.from_originating_client_only");
                reConnectSettingsOptionValues.add(rb.getString("usermanagement.terminal_environment.NA"));
                reConnectSettingsOptionValues.add(rb.getString("usermanagement.terminal_sessions.from_any_client"));
                reConnectSettingsOptionValues.add(rb.getString("usermanagement.terminal_sessions.from_originating_client_only"));
                props.put("reConnectSettingsOptions", reConnectSettingsOptions);
                props.put("reConnectSettingsOptionValues", reConnectSettingsOptionValues);
                // New lists are created instead of clearing the old ones, because the previous
                // lists are already stored in props under the reconnect keys.
                reConnectSettingsOptions = new ArrayList();
                reConnectSettingsOptionValues = new ArrayList();
                reConnectSettingsOptions.add("--");
                reConnectSettingsOptions.add("usermanagement.terminal_sessions.disconnect_from_session");
                reConnectSettingsOptions.add("usermanagement.terminal_sessions.end_session");
                reConnectSettingsOptionValues.add(rb.getString("usermanagement.terminal_environment.NA"));
                reConnectSettingsOptionValues.add(rb.getString("usermanagement.terminal_sessions.disconnect_from_session"));
                reConnectSettingsOptionValues.add(rb.getString("usermanagement.terminal_sessions.end_session"));
                props.put("brokenTimeOutSettingsOption", reConnectSettingsOptions);
                props.put("brokenTimeOutSettingsValues", reConnectSettingsOptionValues);
                ArrayList sessionLabels = new ArrayList();
                // Labels are localized from the keys in UserMgmtUtil.sessionLabelList and stay
                // index-aligned with UserMgmtUtil.sessionValues, which is stored as is.
                for (int i = 0; i < UserMgmtUtil.sessionLabelList.size(); i++) {
                    sessionLabels.add(i, rb.getString(UserMgmtUtil.sessionLabelList.get(i)));
                }
                props.put("timeLabels", sessionLabels);
                props.put("timeValues", UserMgmtUtil.sessionValues);
            } else if ((reportId.intValue()) == 3004 || (reportId.intValue()) == 3005 || (reportId.intValue()) == 1001 || (reportId.intValue()) == 1020 || (reportId.intValue()) == 1011) {
                // Format and rule settings are loaded for all five report ids before the branch
                // below picks which default format columns to copy.
                AdminUtil.setFormatsAndRules(props, request);
                // Each inner branch sets both arrays. They are parallel: colNames[i] is the
                // settings column and propNames[i] is the props key that receives it.
                String[] colNames = null;
                String[] propNames = null;
                if ((reportId.intValue()) == 3004) {
                    String[] repColNames = {
                        "EMAIL_ADDRESS_FORMAT",
                    };
                    colNames = repColNames;
                    String[] repPropNames = {
                        "mailFormat",
                    };
                    propNames = repPropNames;
                    // The mail domain is reset to empty on every setValues call for this report.
                    props.put("mailDomain", "");
                    // The office list offers the current physicalDeliveryOfficeName value
                    // alongside the configured OFFICE names.
                    setOrgAttribList(request, props, "physicalDeliveryOfficeName", "OFFICE", "officesList", rb);
                } else if ((reportId.intValue()) == 3005) {
                    String[] repColNames = {
                        "FULL_NAME_FORMAT",
                        "DISPLAY_NAME_FORMAT",
                    };
                    colNames = repColNames;
                    String[] repPropNames = {
                        "fullNameFormat",
                        "displayNameFormat",
                    };
                    propNames = repPropNames;
                } else if ((reportId.intValue()) == 1001) {
                    String[] repColNames = {
                        "LOGON_NAME_FORMAT",
                        "SAM_ACCOUNT_NAME_FORMAT",
                        "FULL_NAME_FORMAT",
                        "DISPLAY_NAME_FORMAT",
                    };
                    colNames = repColNames;
                    String[] repPropNames = {
                        "logonNameFormat",
                        "samAccountNameFormat",
                        "fullNameFormat",
                        "displayNameFormat",
                    };
                    propNames = repPropNames;
                } else if ((reportId.intValue()) == 1020) {
                    String[] repColNames = {
                        "EMAIL_ADDRESS_FORMAT",
                    };
                    colNames = repColNames;
                    String[] repPropNames = {
                        "mailFormat",
                    };
                    propNames = repPropNames;
                    props.put("mailDomain", "");
                    setOrgAttribList(request, props, "physicalDeliveryOfficeName", "OFFICE", "officesList", rb);
                } else if ((reportId.intValue()) == 1011) {
                    String[] repColNames = {
                        "MAIL_ALIAS_FORMAT",
                        "SIMPLE_DISPLAY_NAME_FORMAT",
                    };
                    colNames = repColNames;
                    String[] repPropNames = {
                        "mailNickName",
                        "displayNamePrintable",
                    };
                    propNames = repPropNames;
                    ArrayList msExchHideFromAddressListsValues = new ArrayList();
                    ArrayList msExchHideFromAddressListsKey = new ArrayList();
                    msExchHideFromAddressListsKey.add("--");
                    msExchHideFromAddressListsKey.add("usermanagement.terminal_environment.yes");
                    msExchHideFromAddressListsKey.add("usermanagement.terminal_environment.no");
                    msExchHideFromAddressListsValues.add(rb.getString("usermanagement.terminal_environment.NA"));
                    msExchHideFromAddressListsValues.add(rb.getString("usermanagement.terminal_environment.yes"));
                    msExchHideFromAddressListsValues.add(rb.getString("usermanagement.terminal_environment.no"));
                    props.put("msExchHideFromAddressListsValues", msExchHideFromAddressListsValues);
                    props.put("msExchHideFromAddressListsKey", msExchHideFromAddressListsKey);
                }
                // Copies the stored default formats into props, or Long 0 for each key when no
                // defaults row exists.
                setDefaultFormatSettingsProps(propNames, colNames, props);
            } else if (reportId.intValue()==1012) {
                ArrayList exchangeAccount = new ArrayList();
                ArrayList exchangeAccountValues = new ArrayList();
                exchangeAccount.add("--");
                exchangeAccount.add("Enable");
                exchangeAccount.add("Disable");
                exchangeAccountValues.add(rb.getString("usermanagement.terminal_environment.NA"));
                exchangeAccountValues.add(rb.getString("usermanagement.terminal_environment.enable"));
                exchangeAccountValues.add(rb.getString("usermanagement.terminal_environment.disable"));
                props.put("exchangeAccount",exchangeAccount);
                props.put("exchangeAccountValues",exchangeAccountValues);                
            } else if ((reportId.intValue()) == 1008) {// For Modify Delivery Restrictions
                // set Default Scale                
                if (props.get("delivContLengthScale") == null) {
                    // Scales are set only when missing, so a unit the user picked on an earlier
                    // request survives later calls.
                    props.put("delivContLengthScale", "usermanagement.delivery_restrictions.kB");
                }
                if (props.get("submissionContlengthScale") == null) {
                    props.put("submissionContlengthScale", "usermanagement.delivery_restrictions.kB");
                }
            } else if ((reportId.intValue()) == 1013 || (reportId.intValue()) == 1030) {// For Enable Mailbox and Disable Mailbox options
                // With false, legacy Exchange servers and DAG details are loaded for this report.
                setMailBoxValues(request,bean,false);
                // Format rules are loaded after the mailbox choices, and then the default mail
                // alias format is copied into "mailAlias".
                AdminUtil.setFormatsAndRules(props, request);
                String[] colNames = {
                    "MAIL_ALIAS_FORMAT",
                };
                String[] propNames = {
                    "mailAlias",
                };
                setDefaultFormatSettingsProps(propNames, colNames, props);
            } else if((reportId.intValue()) == 1031){
                // With true, only the PowerShell-listed servers are used and the DAG lists stay
                // empty.
                setMailBoxValues(request,bean,true);
            } else if((reportId.intValue())==1037){
                MgmtClientUtil.setPoliciesValues(request, bean);
            } else if ((reportId.intValue()) == 1025 || (reportId.intValue()) == 2014) {
                // jniType and displayType are parallel: displayType[i] is the localized label for
                // the type code jniType[i].
                String[] jniType = {
                    "CHAR",
                    "INTEGER",
                    "BOOLEAN",
                    "BIGINT",
                    "DATETIME",
                    "UTCTIME",
                    "MULTIVALUE",
                };
                String[] displayType = {
                    rb.getString("admp.mgmt.user_mgmt.ldap_attrbs.data_type.unicode_string"),
                    rb.getString("admp.mgmt.user_mgmt.ldap_attrbs.data_type.integer"),
                    rb.getString("admp.mgmt.user_mgmt.ldap_attrbs.data_type.boolean"),
                    rb.getString("admp.mgmt.user_mgmt.ldap_attrbs.data_type.larger_int"),
                    rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_date_time"),
                    rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_utc_coded_time"),
                    rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_multivalue_string"),
                };
                props.put("displayType", displayType);
                props.put("jniType", jniType);
            } else if ((reportId.intValue()) == 1027) { // For Set Offline Address List
                setOffLineAddressList(request, bean);
            } else if ((reportId.intValue()) == 1003 || (reportId.intValue()) == 3003) {
                // The three arrays run in parallel. For i = 2, the current value is read from
                // props "DEPARTMENT", names are looked up as "DEPT", and the sorted list is stored
                // as "deptList".
                String[] ldapNameArray = {
                    "TITLE",
                    "COMPANY",
                    "DEPARTMENT",
                };
                String[] attribNameArray = {
                    "TITLE",
                    "COMPANY",
                    "DEPT",
                };
                String[] attribListNameArray = {
                    "titleList",
                    "companyList",
                    "deptList",
                };
                for (int i = 0; i < ldapNameArray.length; i++) {
                    setOrgAttribList(request, props, ldapNameArray[i], attribNameArray[i], attribListNameArray[i], rb);
                }
            } else if ((reportId.intValue()) == 1029) { // For Mailbox Rights
                String domainName = null;
                // domainList is the one setDomainList stored. If it is missing or empty,
                // domainName stays null and the global default layout is used.
                ArrayList domainNameList = (ArrayList) bean.get("domainList");
                if (domainNameList != null && domainNameList.size() > 0) {
                    Properties domainProps = (Properties) domainNameList.get(0);
                    domainName = domainProps.getProperty("DOMAIN_NAME");
                }
                Long defaultLayoutId = null;
                if (domainName != null) {
                    // A per-user default layout for the first listed domain is preferred;
                    // otherwise the global default layout with id 0 is used.
                    defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutIdForHdt(loginId, FcExecuteActionConstants.setMailBoxRightsTemplateCategoreId, domainName);
                }
                if (defaultLayoutId == null) {
                    defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(FcExecuteActionConstants.setMailBoxRightsTemplateCategoreId, Integer.valueOf(0));
                }
                FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
                // The layout is loaded with the request-locale bundle so its fields resolve
                // localized text.
                FcLayout execLayout = new FcLayout(defaultLayoutId, rb);
                fcFormDataContainer.init(execLayout);
                // The mailbox rights field is looked up by its fixed field id in the default
                // layout.
                FcLayoutField mailBoxRightsField = fcFormDataContainer.get(40087L);
                // The field must exist and hold an FcMailBoxStoreWithPerm component. Otherwise the
                // exception is printed and "MBR_ACL" is not set.
                ArrayList mailBoxStoreWithPerms = ((FcMailBoxStoreWithPerm) mailBoxRightsField.getIComponent()).getFolderPermission();
                ArrayList mailBoxRightsList = new ArrayList();
                for (int i = 0; i < mailBoxStoreWithPerms.size(); i++) {
                    Properties mbAceTable = ((FcPermission) mailBoxStoreWithPerms.get(i)).getPermissionProperties();
                    // replace the resource keys with their localized text
                    mbAceTable.put("ACE_TYPE_STRING", rb.getString((String) mbAceTable.get("ACE_TYPE_STRING")));
                    mbAceTable.put("APPLIES_TO_STRING", rb.getString((String) mbAceTable.get("APPLIES_TO_STRING")));
                    mbAceTable.put("ACCESS_MASK_STRING", rb.getString((String) mbAceTable.get("ACCESS_MASK_STRING")));
                    mailBoxRightsList.add(mbAceTable);
                }
                props.put("MBR_ACL", mailBoxRightsList);
            } else if ((reportId.intValue()) == 1002) { // For Enable/Disable User Account options
                // Account state and expiry are two key/label pairs. The second pair uses new lists
                // because the first ones are already stored in props.
                ArrayList account = new ArrayList();
                ArrayList accountValues = new ArrayList();
                account.add("--");
                account.add("Enable");
                account.add("Disable");
                accountValues.add(rb.getString("admp.mgmt.user_mgmt.ts_env.input.na"));
                accountValues.add(rb.getString("admp.mgmt.user_mgmt.ts_env.input.enable"));
                accountValues.add(rb.getString("admp.mgmt.user_mgmt.ts_env.input.disable"));
                props.put("accountKey", account);
                props.put("accountValues", accountValues);
                accountValues = new ArrayList();
                account = new ArrayList();
                account.add("--");
                account.add("Never");
                account.add("End Of");
                accountValues.add(rb.getString("admp.mgmt.user_mgmt.enab_dis_users.input.na"));
                accountValues.add(rb.getString("admp.mgmt.user_mgmt.enab_dis_users.input.never"));
                accountValues.add(rb.getString("admp.mgmt.user_mgmt.enab_dis_users.input.end_of"));
                props.put("expiresKey", account);
                props.put("expiresValue", accountValues);
            } else if ((reportId.intValue()) == 1034) { // For Communication Server settings
                ArrayList account = new ArrayList();
                ArrayList accountValues = new ArrayList();
                // This list has no "--" entry, so the form always submits one of the three
                // actions.
                account.add("Enable");
                account.add("Disable");
                account.add("Delete");
                accountValues.add(rb.getString("admp.mgmt.user_mgmt.ts_env.input.enable"));
                accountValues.add(rb.getString("admp.mgmt.user_mgmt.ts_env.input.disable"));
                accountValues.add(rb.getString("admp.mgmt.user_mgmt.csv_mod_users.delete"));
                props.put("accountKey", account);
                props.put("accountValues", accountValues);
                // The communication server choices are filled after the action lists and use the
                // same props domain-tracking key.
                setCommunicationServers(request, bean);
            } else if ((reportId.intValue()) == 1016) { // For Terminal Service Settings
                ArrayList environmentOptions = new ArrayList();
                ArrayList environmentOptionValues = new ArrayList();
                environmentOptions.add("--");
                environmentOptions.add("usermanagement.terminal_environment.yes");
                environmentOptions.add("usermanagement.terminal_environment.no");
                environmentOptionValues.add(rb.getString("usermanagement.terminal_environment.NA"));
                environmentOptionValues.add(rb.getString("usermanagement.terminal_environment.yes"));
                environmentOptionValues.add(rb.getString("usermanagement.terminal_environment.no"));
                props.put("environmentOptions", environmentOptions);
                props.put("environmentOptionValues", environmentOptionValues);
                environmentOptions = new ArrayList();
                environmentOptionValues = new ArrayList();
                environmentOptions.add("--");
                environmentOptions.add("usermanagement.terminal_environment.enable");
                environmentOptions.add("usermanagement.terminal_environment.disable");
                environmentOptionValues.add(rb.getString("usermanagement.terminal_environment.NA"));
                environmentOptionValues.add(rb.getString("usermanagement.terminal_environment.enable"));
                environmentOptionValues.add(rb.getString("usermanagement.terminal_environment.disable"));
                props.put("startProgramOptions", environmentOptions);
                props.put("startProgramOptionValues", environmentOptionValues);
            } else if ((reportId.intValue()) == 1019) {
                // "--" means leave unchanged. "Yes" and "No" are the submitted keys, with
                // localized labels at the same index.
                ArrayList passwordOptions = new ArrayList();
                ArrayList passwordOptionValues = new ArrayList();
                passwordOptions.add("--");
                passwordOptions.add("Yes");
                passwordOptions.add("No");
                passwordOptionValues.add(rb.getString("admp.mgmt.user_mgmt.ts_env.input.na"));
                passwordOptionValues.add(rb.getString("admp.mgmt.user_mgmt.common.input.yes"));
                passwordOptionValues.add(rb.getString("admp.mgmt.user_mgmt.common.input.no"));
                props.put("passwordOptions", passwordOptions);
                props.put("passwordOptionValues", passwordOptionValues);
            } else if((reportId.intValue())==1028){
                ArrayList remoteAccessOptions = new ArrayList();
                ArrayList remoteAccessOptionValues = new ArrayList();
                // Remote access has no "--" entry, so one of the three options is always
                // submitted.
                remoteAccessOptions.add("usermanagement.terminal_profile_attributes.allow");
                remoteAccessOptions.add("usermanagement.terminal_profile_attributes.deny");
                remoteAccessOptions.add("usermanagement.dial_in.apply_remote_access_policy");
                remoteAccessOptionValues.add(rb.getString("usermanagement.terminal_profile_attributes.allow"));
                remoteAccessOptionValues.add(rb.getString("usermanagement.terminal_profile_attributes.deny"));
                remoteAccessOptionValues.add(rb.getString("usermanagement.dial_in.apply_remote_access_policy"));
                props.put("remoteAccessOptions",remoteAccessOptions);
                props.put("remoteAccessOptionValues",remoteAccessOptionValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Fills communication server choices (Lync, then LCS) for the domain in use. Domain selection
     * follows the same rules as setMailBoxValues.
     */
    private static void setCommunicationServers(HttpServletRequest request, ReportBean bean){
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        // Labels use the request's locale.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        try{
            String domainName = null;
            String[] domains = (String[]) bean.get("domains");
            BeanMap props = (BeanMap) bean.get("props");
            Integer reportId = (Integer) bean.get("reportId");
            Long actionId = ClientUtil.getActionId(reportId);
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            // If the permitted list is empty whenever a fallback to its first entry is needed,
            // get(0) throws. The exception is printed and props keep their previous server
            // choices.
            ArrayList domainList = HDTDomainHandler.getDomainListForUser(loginId, actionId, authObject);
            if (domains.length > 0) {
                boolean authDomain=false;
                String val = domains[0];
                // The suffix is cut at its last occurrence: "DC=a,DC=bdisable" becomes
                // "DC=a,DC=b".
                if(val.endsWith("disable")) {
                    val = val.substring(0,val.lastIndexOf("disable"));
                }
                domainName = DomainUtil.getDomainNamefromDN(val);
                for (int i = 0; i < domainList.size(); i++) {
                    Properties propsVal = (Properties)domainList.get(i);
                    if (propsVal.getProperty("DOMAIN_NAME").equalsIgnoreCase(domainName)) {
                        authDomain=true;
                        break;
                    }
                }
                if (!authDomain) {
                    Properties domainProp = (Properties)domainList.get(0);
                    domainName = domainProp.getProperty("DOMAIN_NAME");
                }
            }
            if (domainName == null) {
                Properties domainProps = (Properties)domainList.get(0);
                domainName = domainProps.getProperty("DOMAIN_NAME");
                for (int i=0;i<domainList.size();i++) {
                    domainProps = (Properties)domainList.get(i);
                    // Every permitted entry must carry IS_DEFAULT_DOMAIN, because a missing value
                    // makes equalsIgnoreCase throw.
                    if (domainProps.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true")) {
                        domainName=domainProps.getProperty("DOMAIN_NAME");
                    }
                }
            }
            String previousDomainName = props.getProperty("previousDomainName");
            // previousDomainName must already be set in props; a new domain resets the chosen
            // server.
            if (!previousDomainName.equalsIgnoreCase(domainName)) {
                props.put("serverNameValue", "");
                props.put("previousDomainName", domainName);
            }
            // Both handlers return [names, values]. An empty or null result just adds nothing.
            ArrayList lyncservers = LyncServerHandler.getLyncServers(domainName);
            ArrayList serverNames = new ArrayList();
            ArrayList serverNameValues = new ArrayList();
            ArrayList servers = LCSServerHandler.getLCSServers(domainName);
            String serverNameValue = props.getProperty("serverNameValue");
            // Lync servers come first and LCS servers are appended after them. The Lync lists are
            // reused directly, so appending also grows those lists.
            if(lyncservers!=null && !lyncservers.isEmpty()){
                serverNames = (ArrayList)lyncservers.get(0);
                serverNameValues = (ArrayList)lyncservers.get(1);
            }
            if(servers!=null && !servers.isEmpty()){
                serverNames.addAll((ArrayList)servers.get(0));
                serverNameValues.addAll((ArrayList)servers.get(1));
            }
            // A placeholder with value "0" keeps index 0 valid when no server exists.
            if (serverNames.size() == 0) {
                serverNames.add(rb.getString("admp.mgmt.user_mgmt.cre_template.text_no_live_communication_servers_found"));
                serverNameValues.add("0");
            }
            // A missing or empty choice falls back to the first value, which is the placeholder
            // "0" when no server was found.
            if (serverNameValue==null||serverNameValue.equalsIgnoreCase("")) {
            serverNameValue = (String) serverNameValues.get(0);
            }
            props.put("serverNames", serverNames);
            props.put("serverNameValues", serverNameValues);
            props.put("serverNameValue", serverNameValue);
            // The SIP URI format is fixed and stored for the form on every call.
            props.put("SPI_URI_FORMAT", "sip:%mail%");
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Builds the sorted, localized list of choices for an organization attribute and stores it
     * under attribListName in props.
     */
    private static void setOrgAttribList(HttpServletRequest request, BeanMap props, String ldapName, String attribName, String attribListName, AdventNetResourceBundle rb) {
        ArrayList<String> attribList = new ArrayList<String>();
        String attribVal = "";
        // The current value must be a String in props; a missing value is treated as empty and
        // adds nothing.
        if (props.get(ldapName) != null) {
            attribVal = (String) props.get(ldapName);
        }
        try {
            // If the lookup fails, the list holds at most the current value.
            DataObject dataObj = AdminUtil.comboAttribs(attribName);
            Iterator it = dataObj.getRows("ADSMOrgAttributes");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                // ORG_ATTRIB_NAME is passed to rb.getString, so the list holds the strings the
                // bundle returns for those names.
                attribList.add(rb.getString((String) r.get("ORG_ATTRIB_NAME")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A current value that is not among the configured names is still offered, so a saved
        // selection stays visible.
        if (!attribVal.equals("") && !attribList.contains(attribVal)) {
            attribList.add(attribVal);
        }
        // Sorted case-insensitively after the current value is added, so its position follows the
        // sort order.
        Collections.sort(attribList, String.CASE_INSENSITIVE_ORDER);
        props.put(attribListName, attribList);
    }
    /**
     * propNames and colNames are parallel arrays of equal length: propNames[i] receives the value
     * of column colNames[i].
     */
    private static void setDefaultFormatSettingsProps(String[] propNames, String[] colNames, BeanMap props) {
        try {
            Criteria crit = null;
            DataObject obj = CommonUtil.getPersistence().get("ADSMFormatDefaultSettings", crit);
            // With no default settings row, every format defaults to the Long 0; otherwise values
            // are stored as strings, and with several rows the last one wins.
            if (obj.isEmpty()) {
                for (int i = 0; i < colNames.length; i++) {
                    // The loop runs over colNames, so propNames must be at least as long or an
                    // ArrayIndexOutOfBoundsException stops the method.
                    props.put(propNames[i], 0L);
                }
            } else {
                Iterator it = obj.getRows("ADSMFormatDefaultSettings");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    for (int i = 0; i < colNames.length; i++) {
                        // A null column value makes toString throw. The exception is printed and
                        // the remaining keys are left unset.
                        Long formatValue = (Long) r.get(colNames[i]);
                        String formatValueStr = formatValue.toString();
                        props.put(propNames[i], formatValueStr);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the Exchange server, DAG and mailbox store choices for the domain in use, keeping
     * earlier selections while the domain stays the same.
     */
    private static void setMailBoxValues(HttpServletRequest request, ReportBean bean,Boolean hideLegacyServers) {
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        try{
            String domainName = null;
            String[] domains = (String[]) bean.get("domains");
            // props must already hold "previousDomainName"; the domain logic below reads it
            // without a null check.
            BeanMap props = (BeanMap) bean.get("props");
            Integer reportId = (Integer) bean.get("reportId");            
            Long actionId = ClientUtil.getActionId(reportId);
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            // If domains is null, the length check below throws, and the catch leaves props
            // unchanged.
            ArrayList domainList = HDTDomainHandler.getDomainListForUser(loginId, actionId, authObject);
            boolean isServerAvailable = true;
            if (domains.length > 0) {
                boolean authDomain = false;
                String val = domains[0];
                // A domain value may carry a trailing "disable" marker, which is removed before
                // the DN is turned into a domain name.
                if(val.endsWith("disable")) {
                    val = val.substring(0,val.lastIndexOf("disable"));
                }
                domainName = DomainUtil.getDomainNamefromDN(val);
                for (int i=0;i<domainList.size();i++) {
                    Properties propsVal = (Properties)domainList.get(i);
                    if (propsVal.getProperty("DOMAIN_NAME").equalsIgnoreCase(domainName)) {
                        authDomain=true;
                        break;
                    }
                }
                // When the selected domain is not one the user may act on for this action, the
                // first permitted domain is used.
                if (!authDomain) {
                    // An empty permitted list makes get(0) throw here. The exception is printed
                    // and props keep their earlier values.
                    Properties domainProp = (Properties)domainList.get(0);
                    domainName = domainProp.getProperty("DOMAIN_NAME");
                }
            }
            // With no domain selected, the last permitted domain flagged IS_DEFAULT_DOMAIN is
            // used, or the first one if none is flagged.
            if (domainName == null) {
                Properties domainProps = (Properties)domainList.get(0);
                domainName = domainProps.getProperty("DOMAIN_NAME");
                for (int i=0;i<domainList.size();i++) {
                Properties propsVal = (Properties)domainList.get(i);
                // Each permitted entry must have IS_DEFAULT_DOMAIN set, or equalsIgnoreCase
                // throws.
                if (propsVal.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true")) {
                    domainName=propsVal.getProperty("DOMAIN_NAME");
                }
                }
               
            }            
            String previousDomainName = props.getProperty("previousDomainName");
            // Changing domain clears the chosen server so it falls back to the first server of the
            // new domain. previousDomainName must already be in props, or this throws.
            if (!previousDomainName.equalsIgnoreCase(domainName)) {
                props.put("serverNameValue", "");
                props.put("previousDomainName", domainName);
            }
            ArrayList servers = new ArrayList();
            ArrayList dag = new  ArrayList();
            // Legacy Exchange servers and DAG details are loaded only when hideLegacyServers is
            // false; otherwise only PowerShell-listed servers are used and the DAG lists stay
            // empty.
            if (!hideLegacyServers){
                // Both server lookups and the DAG lookup return [names, values] pairs, and an
                // empty result leaves the lists empty.
                servers = ExchangeHandler.getExchangeServers(domainName);
                dag = ExchangeHandler.getDagDetails(domainName);
            }
            else{
                servers = ExchangeUtil.getPSExchangeServers(domainName);
             }
            ArrayList serverNames = new ArrayList();
            ArrayList serverNameValues = new ArrayList();
            ArrayList dagNames = new ArrayList();
            ArrayList dagNameValues =new  ArrayList();
            if(servers!=null && !servers.isEmpty()){
                // The handler's own lists are used directly, so the placeholder and "All Servers"
                // entries below are appended to them.
                serverNames = (ArrayList)servers.get(0);
                serverNameValues = (ArrayList)servers.get(1);
            }
            String serverNameValue ;
            // When no servers exist, a single placeholder with value "0" is added so index 0 below
            // is always valid.
            if (serverNames.size() == 0) {
                serverNames.add(rb.getString("client.usermanagement.CreateMailBoxListener.no_mail_servers_available"));
                serverNameValues.add("0");
                isServerAvailable = false;
            }
            // Report 1030 also gets an "All Servers" choice, but only when at least one real
            // server exists.
            if(isServerAvailable && (reportId.intValue()) == 1030){
                serverNames.add(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.servername.all_servers"));
                serverNameValues.add("All Servers");
            }            
            if(dag!=null && !dag.isEmpty()){
                dagNames = (ArrayList)dag.get(0);
                dagNameValues = (ArrayList)dag.get(1);
            }
            
            // Read again because the domain check above may have reset it to empty. A choice kept
            // from an earlier request is used unchanged.
            serverNameValue = props.getProperty("serverNameValue");
            if(serverNameValue==null || serverNameValue.equalsIgnoreCase("")){
              serverNameValue = (String)serverNameValues.get(0);
            }
            props.put("serverNames", serverNames);
            props.put("serverNameValues", serverNameValues);
            props.put("serverNameValue", serverNameValue);
            props.put("dagNames", dagNames);
            props.put("dagNameValues", dagNameValues);
            // Stores are looked up for the chosen server value, including the placeholder "0" when
            // no server exists.
            ArrayList mailBoxes = ExchangeHandler.getMailBoxStores(domainName, serverNameValue);
            ArrayList mailBoxStores = new ArrayList();
            ArrayList mailBoxStoreValues = new ArrayList();
            if(mailBoxes!=null && !mailBoxes.isEmpty()){
                // The server type must be non-null. For example, version 2013 with report 1013
                // puts "automatic" first, while report 1030 gets only the listed stores.
                Integer exchVersion = ExchangeUtil.getExchangeServerType(serverNameValue); 
                // On Exchange 2010 or later and only for report 1013, an "automatic" store with
                // value "0" is offered first.
                if(exchVersion.intValue() >= 2010 && (reportId.intValue()) == 1013){
                    mailBoxStores.add(rb.getString("client.usermanagement.CreateMailBoxListener.automatic"));
                    mailBoxStoreValues.add("0");
                }                       
                mailBoxStores.addAll((ArrayList)mailBoxes.get(0));
                mailBoxStoreValues.addAll((ArrayList)mailBoxes.get(1));
            }
            // The layout flag is computed from the chosen server before the "All Servers" case
            // below can override it.
            boolean isExch2007 = ExchangeUtil.checkExchange2007(serverNameValue);
            // For "All Servers" with no stores found, an "All databases" choice is offered and the
            // Exchange 2007 style layout is forced.
            if(mailBoxStores.size() == 0 && serverNameValue.equalsIgnoreCase("All Servers")) {
                mailBoxStores.add(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.servername.all_databases"));
                mailBoxStoreValues.add("All databases");
                isExch2007 = true;
            }
            if (mailBoxStores.size() == 0) {
                mailBoxStores.add(rb.getString("client.usermanagement.CreateMailBoxListener.no_mail_box_stores"));
                mailBoxStoreValues.add("0");
            }
            // A missing or empty store choice falls back to the first store value, which is "0"
            // for either placeholder store.
            String mailBoxStoreValue = (String) props.get("mailBoxStoreValue");
            if (mailBoxStoreValue==null||mailBoxStoreValue.equalsIgnoreCase("")) {
                mailBoxStoreValue = (String) mailBoxStoreValues.get(0);           
            }
            props.put("mailBoxStores", mailBoxStores);
            props.put("mailBoxStoreValues", mailBoxStoreValues);
            props.put("mailBoxStoreValue", mailBoxStoreValue);
            // The two strings are inline CSS values the page applies to show one layout section
            // and hide the other.
            if (isExch2007) {
                props.put("exch2007Display", "display:block;");
                props.put("exch2003Display", "display:none;");
            } else {
                props.put("exch2007Display", "display:none;");
                props.put("exch2003Display", "display:block;");
            }                 
        } catch(Exception e){
            e.printStackTrace();
        }
        
    }    
    /**
     * Fills the Exchange offline address list choices for the selected domain, falling back to the
     * session's selected domain.
     */
    private static void setOffLineAddressList(HttpServletRequest request, ReportBean bean){
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        // The placeholder label uses the request's locale.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        try{
            String domainName = null;
            String[] domains = (String[]) bean.get("domains");
            BeanMap props = (BeanMap) bean.get("props");
            if (domains.length > 0) {
                String val = domains[0];
                if(val.endsWith("disable")) {
                    val = val.substring(0,val.lastIndexOf("disable"));
                }
                domainName = DomainUtil.getDomainNamefromDN(val);
            }
            if (domainName == null) {
                Properties domainProps = HDTDomainHandler.getSelectedDomain(loginId);
                domainName = domainProps.getProperty("DOMAIN_NAME");
            }
            String previousDomainName = props.getProperty("previousDomainName");
            // Changing domain clears the chosen offline address list. previousDomainName must
            // already be in props.
            if (!previousDomainName.equalsIgnoreCase(domainName)) {
                props.put("offlineAddress", "");
                props.put("previousDomainName", domainName);
            }
            // The handler result must hold [names, DNs]; a null result makes get(0) throw, and the
            // catch leaves props unchanged.
            ArrayList offlineAddList = ExchangeHandler.getExchangeOfflineAddressList(domainName);
            // First parameter denotes the name of the Offline Address List
            ArrayList offlineAddListNames = (ArrayList) offlineAddList.get(0);
            // Second parameter denotes the dn of the Offline Address List
            ArrayList offlineAddListDNs = (ArrayList) offlineAddList.get(1);
            // A placeholder with DN "0" keeps index 0 valid.
            if (offlineAddListNames.size() == 0) {
                offlineAddListNames.add(rb.getString("usermanagement.modify_offline_address_book.no_exchange_offline_address_books_available"));
                offlineAddListDNs.add("0");
            }
            String offlineAddress = props.getProperty("offlineAddress");
            if(offlineAddress==null||offlineAddress.equalsIgnoreCase("")){
                // offlineAddress holds a DN, and it falls back to the first DN, which is "0" when
                // the list is empty.
                offlineAddress = (String)offlineAddListDNs.get(0);            
            }
            props.put("offlineAddListNames", offlineAddListNames);
            props.put("offlineAddListDNs", offlineAddListDNs);
            props.put("offlineAddress", offlineAddress);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Imports a CSV of user attribute values into a new user list for the current listener.
     * Returns false and sets "importErrorMessage" on an input problem; unexpected exceptions are
     * only printed and return the current status.
     */
    protected static Boolean csvImport(ReportBean bean, HttpServletRequest request) {
        
        // Attribute ids that never become import columns even when they are known and searchable.
        Integer[] nonSearchableAttribId = {  
            1234, 2051, 3039,
            8018, 10069, 1047
        };
        
        //CSVImport Process.
        boolean importedFileStatus = true;
        // Every import error and success message below is localized with the request's locale.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        try {
            String[] domains = (String[]) bean.get("domains");
            // The first entry of "domains" is the naming context of the target domain; an empty
            // array throws here and the method returns true.
            String defaultNamingContext = domains[0];
            String domainName = DomainUtil.getDomainNamefromDN(defaultNamingContext);
            // The session id, domain, container and login are passed when the new user list is
            // created.
            String sessionID = request.getSession().getId();
            ModifyUserListener listener = (ModifyUserListener) bean.getListener();
            Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            ArrayList ouList;
            // With OU-based delegation on, only OUs delegated for this report's action count;
            // otherwise the user's general OU list is used.
            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                // The action id for the delegated OU lookup comes from the report id, the same way
                // setDomainList derives it.
                ouList = com.adventnet.sym.adsm.common.server.util.HelpdeskUtil.getDelegatedOUListForAction(domainName, ClientUtil.getActionId((Integer) bean.get("reportId")), (ADMPAuthObject) request.getSession().getAttribute("ADMP_AUTH_OBJECT"));
            } else {
                ouList = com.adventnet.sym.adsm.common.server.util.HelpdeskUtil.getOUList(domainName,loginId);
            }
            // Defaults to the Users container of the first selected domain; when an OU list is
            // available, its first entry replaces it.
            String containerName = "CN=Users," + defaultNamingContext;
            //selects the first container
            if(ouList!=null && ouList.size() > 0) {
            	containerName = (String)ouList.get(0);
            }
            // A new user list is created before the file is checked, and its id becomes the
            // listener's generation id even when the import later fails.
            Long userCreationID = AddUserHandler.getInstance().addNewUserList(sessionID, domainName, containerName, null, loginId);
            listener.setGenerationId(userCreationID);            
            FileInputStream fileInputStream = null;
            UploadedFileItem uploadedFileItem = null;
            // Uploaded files come from the request attribute "MULTIPART_FORM_REQUEST", and only
            // the first file is read.
            if(request.getAttribute("MULTIPART_FORM_REQUEST")!=null){
                ArrayList<UploadedFileItem> filesList = (ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");
                if (filesList.isEmpty()) {
                    request.setAttribute("importErrorMessage", rb.getString("admp.mgmt.csv_import.common.statmsg.empty_file_provide_ldap_attrib_values_separate_rows"));
                    return false;
                }
                uploadedFileItem = filesList.get(0);
                File file = (File)uploadedFileItem.getUploadedFile();
                fileInputStream = new FileInputStream(file);
            }            
            // Without that attribute uploadedFileItem is still null, so this throws. The catch
            // prints it and the method returns true.
            String fileName = uploadedFileItem.getFileName();
            request.setAttribute("fileName", fileName);            
            InputStream stream = fileInputStream;
            Vector headerVector = new Vector();
            int headerSize = 0;
            Vector valuesVector = new Vector();
            StringBuilder message = new StringBuilder();
            // header is never changed, so error line numbers below always allow for the header
            // line.
            boolean header = true;
            if (fileName != null) {
                // Only the extension is checked, case-insensitively: "users.CSV" is accepted and
                // "users" or "users.txt" is rejected.
                if (fileName.lastIndexOf(".") < 0 || !((fileName.substring(fileName.lastIndexOf(".")))).equalsIgnoreCase(".csv")) {
                    message.append(rb.getString("admp.mgmt.bulk_creation.common.info.sel_csv_file_import"));                    
                    importedFileStatus = false;
                    request.setAttribute("importErrorMessage", message.toString());
                    return importedFileStatus;
                } else {
                    try {
                        stream = fileInputStream;
                    } catch (Exception e) {
                        message.append(e.getMessage());
                        importedFileStatus = false;
                        request.setAttribute("importErrorMessage", message.toString());
                    }
                }                                
            }
            // The reader is closed in each catch path below and on the row-count mismatch.
            CSVReader csvReader = new CSVReader(stream, rb);
            ArrayList<Vector> valuesVectorList = new ArrayList<Vector>();
            try {
                // The first line is always treated as the header; an empty file shows up here as
                // EOFException and leaves headerVector empty.
                headerVector = csvReader.getAllFieldsInLine();
                // headerSize is the field count every data row must match.
                headerSize = headerVector.size();
            } catch (Exception e) {
                if (e instanceof EOFException) {
                    csvReader.close();
                } else {
                    csvReader.close();
                    request.setAttribute("importErrorMessage", e.getMessage());
                    importedFileStatus = false;
                }
            }
            // A header made of a single empty field counts as an empty file.
            if(headerVector.isEmpty() || (headerSize == 1 && headerVector.get(0).toString().equals(""))){
                request.setAttribute("importErrorMessage", rb.getString("admp.mgmt.csv_import.common.statmsg.empty_file_provide_ldap_attrib_values_separate_rows"));
                importedFileStatus = false;
            }
            try {
                // Reads rows until the reader throws; an EOFException is the normal end and leads
                // into the processing in the catch block below.
                while (true) {
                    valuesVector = csvReader.getAllFieldsInLine();
                    // Every data row must have exactly as many fields as the header; the first
                    // mismatch stops the import and nothing is stored.
                    if (valuesVector.size() != headerSize) {
                        csvReader.close();
                        message = new StringBuilder();
                        //The row's value count differs from the header's
                        message.append(rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal"));                        
                        importedFileStatus = false;
                        request.setAttribute("importErrorMessage", message.toString());
                        return importedFileStatus;
                    }
                    valuesVectorList.add(valuesVector);
                }
            } catch (Exception e) {  //EOF or other errors
                if (e instanceof EOFException) {
                    csvReader.close();
                } else {
                    csvReader.close();
                    importedFileStatus = false;
                    request.setAttribute("importErrorMessage", e.getMessage());
                }
                // A header with no data rows is an error, but processing continues and the count
                // and success attributes are still set below.
                if(valuesVectorList.isEmpty()){
                    request.setAttribute("importErrorMessage", rb.getString("admp.mgmt.csv_import.common.statmsg.one_row_available_provide_both_ldap_attrib_header_values_in_consecutive_rows"));
                    importedFileStatus = false;
                }
                ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
                ArrayList unKnownAttribtesList = new ArrayList();
                ArrayList headerVectorArray = new ArrayList();
                if (headerVector != null) {
                    headerSize = headerVector.size();
                    for (Object object : headerVector) {
                        // Each header name is looked up as an LDAP attribute name. An empty table
                        // marks it as unknown, and it is then handled as a custom attribute.
                        Hashtable attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", object);
                        // Every header name is kept in file order, known or not, for the page.
                        headerVectorArray.add(object);
                        if (!attributesdetails.isEmpty()) {
                            Long actionId = (Long)attributesdetails.get("ACTION_ID");
                            Integer attribId = (Integer)attributesdetails.get("ATTRIB_ID");
                            Integer relationalType = (Integer) attributesdetails.get("RELATIONAL_TYPE");
                            // A known attribute is used as a column only when its action id is
                            // below 16000, it is not relational type 1, it is not already listed,
                            // and it is not in nonSearchableAttribId.
                            if (!attributeList.contains(attributesdetails) && actionId != null && actionId < 16000L 
                                    && relationalType.intValue() != 1)
                            {
                                if(!Arrays.asList(nonSearchableAttribId).contains(attribId)){
                                    attributeList.add(attributesdetails);
                                }
                            }
                            else if (AddUserHandler.getInstance().isCustomAttribute(attribId) && relationalType.intValue() != 1) {
                                attributeList.add(attributesdetails);
                            }
                        } else {
                            unKnownAttribtesList.add(object);
                        }
                    }
                }
                bean.set("headerVectorArray", headerVectorArray);
                bean.set("attributeList", attributeList);
                ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable> ();
                ArrayList customDetailsList = new ArrayList();
                if (headerVector != null && !valuesVectorList.isEmpty()) {
                    // Each row gives one userDetails table and one customDetail list.
                    for (Vector vector : valuesVectorList) {
                        try {
                            Hashtable userDetails = new Hashtable();
                            ArrayList customDetail = new ArrayList();
                            for (int i = 0; i < vector.size(); i++) {
                                Object object = vector.get(i);
                                // The header at the same position names the field; header values
                                // are cast to String.
                                String headerObject = (String) headerVector.get(i);
                                if (unKnownAttribtesList.contains(headerObject)) {
                                    String rawValue = (String)object;
                                    // Unknown headers become custom attributes, one entry per
                                    // semicolon-separated token; StringTokenizer skips empty
                                    // tokens, so "x;;y" gives two entries, not three.
                                    StringTokenizer token = new StringTokenizer(rawValue, ";");
                                    while(token.hasMoreElements()) {
                                        String tokenValue = (String)token.nextElement();
                                        Properties properties = new Properties();
                                        properties.setProperty("CUSTOM_ATTRIB_NAME", headerObject);
                                        properties.setProperty("CUSTOM_ATTRIB_VALUE", tokenValue);
                                        customDetail.add(properties);
                                    }
                                } 
                                else {
                                    // Scans every accepted attribute for each field; a header that
                                    // matches no accepted attribute (for example one that was
                                    // excluded) is dropped without error.
                                    for (Hashtable hashtable : attributeList) {
                                        String ldapName = (String)hashtable.get("ATTRIB_LDAP_NAME");
                                        Integer relationalType = (Integer) hashtable.get("RELATIONAL_TYPE");
                                        // The attributes added above are never relational type 1,
                                        // so in practice this branch does not run; every matching
                                        // column gets the raw field value instead.
                                        if (relationalType.intValue() == 1) {
                                            ArrayList valueList = new ArrayList();
                                            String rawValue = (String)object;
                                            // Splits on semicolons not preceded by a backslash, so
                                            // "a\;b;c" yields "a\;b" and "c"; the escaping
                                            // backslash is kept in the value.
                                            String[] multiValuesArray = rawValue.split("(?<!\\\\);");
                                            for (String splitValue : multiValuesArray) {
                                                valueList.add(splitValue);
                                            }
                                            if (ldapName.equalsIgnoreCase(headerObject)) {
                                                userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), valueList);
                                            }
                                        } 
                                        else if (ldapName.equalsIgnoreCase(headerObject)) {
                                            userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), object);
                                        }
                                    }
                                }
                            }                            
                            // Both lists grow together, so entry i of each belongs to CSV row i.
                            userDetailsList.add(userDetails);
                            customDetailsList.add(customDetail);
                        } catch (ArrayIndexOutOfBoundsException ex) {
                            // Reports a 1-based file line number: the list index is 0-based and
                            // the header takes line one, so the third data row (index 2) is
                            // reported as line 4.
                            int vectorIndex = valuesVectorList.indexOf(vector);
                            if (header) {
                                vectorIndex = vectorIndex + 2;
                            } else {
                                vectorIndex = vectorIndex + 1;
                            }                            
                            message = new StringBuilder();
                            message.append(rb.getString("usermanagement.message.at_line"));                            
                            message.append(" ").append(vectorIndex).append(" ");
                            message.append(rb.getString("usermanagement.message.in_the_file"));                            
                            message.append(" ").append(vector.size()).append(" ");
                            message.append(rb.getString("usermanagement.message.values_are_found_against"));                            
                            message.append(" ").append(headerSize).append(" ");
                            message.append(rb.getString("usermanagement.message.values_in_the_header"));                            
                            importedFileStatus = false;
                            request.setAttribute("importErrorMessage", message.toString());
                            // The break stops at the bad row, but rows converted before it are
                            // still stored below.
                            break;
                        }
                    }
                }
                if (!userDetailsList.isEmpty()) {
                    try{
                    // The stored rows are tied to the list created earlier through userCreationID,
                    // and attributeList and customDetailsList are passed with them.
                    AddUserHandler.getInstance().addUserDetailsList(userCreationID, userDetailsList, attributeList, customDetailsList);
                    } catch (Exception dbException) {
                    request.setAttribute("importErrorMessage", rb.getString("client.groups.CSVGroupAction.db_error_occured_please_check_the_LDAP_attribute_names_their_values_in_the_CSV_file"));
                    importedFileStatus = false;
                    }
                }
                // The count is read back from the stored list for this generation, so it reflects
                // what persisted even if the insert above failed.
                request.setAttribute("count", new Long(AddUserHandler.getInstance().getCount(userCreationID).intValue()));
                // The success message and inputSource "csv" are set even when importedFileStatus
                // is false, so callers must use the return value.
                request.setAttribute("importSuccessMessage", rb.getString("client.csv.CSVUserListener.successfully_imported_values"));
                bean.set("inputSource", "csv");
            }
        } catch(Exception e) {
            // Unexpected exceptions are printed, and the status reached so far is returned.
            e.printStackTrace();
        }
        return importedFileStatus;
    }
    
    /**
     * Builds the criteria that select users from the previous result table for a follow-on action,
     * choosing between the two ReportResultUtil criteria and logging the result.
     */
    protected static Criteria getFilterCriter(HttpServletRequest request, String oldResultTableName) {
        Criteria filtercrCriteria = null;
        String filter = request.getParameter("filter");
        // Only the exact value "filter" picks the filter criteria from the previous result table.
        if ((filter != null) && (filter.equals("filter"))) {
            filtercrCriteria = ReportResultUtil.getModifiedSidFilterCriteria(oldResultTableName);
        } else {
            filtercrCriteria = ReportResultUtil.getModifiedSidCriteria(oldResultTableName);
        }
        logger.log(Level.INFO,"Mgmt-to-Mgmt action execuation filter criteria : "+filtercrCriteria);
        return filtercrCriteria;
    }
    /**
     * Same role as getFilterCriter for a follow-on action started from a CSV import, but the
     * criteria are built here on CREATION_STATUS of ADSMAUNamingAttributes.
     */
    protected static Criteria getFilterCriterForCsv(HttpServletRequest request) {
        Criteria filtercrCriteria = null;
        String filter = request.getParameter("filter");
        if ((filter != null) && (filter.equals("filter"))) {
            // With "filter", rows whose CREATION_STATUS matches both "*Error*" and "*Warning*" are
            // selected; otherwise rows where it is NULL.
            filtercrCriteria = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "CREATION_STATUS"), "*Error*", 3);
            filtercrCriteria = filtercrCriteria.and(new Criteria(Column.getColumn("ADSMAUNamingAttributes", "CREATION_STATUS"), "*Warning*", 3));
        } else {
            filtercrCriteria = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "CREATION_STATUS"), "NULL", 1);
        }
        logger.log(Level.INFO,"Mgmt-to-Mgmt (by csvimport) action execuation filter criteria : "+filtercrCriteria);
        return filtercrCriteria;
    }
    
    /**
     * True only for the listed delete-type report ids.
     */
    public static boolean showMoreAction(ReportBean bean) {
        // The id list is rebuilt on every call. contains compares with Integer.equals, so a null
        // report id gives false.
        Integer reportId = (Integer) bean.get("reportId");
        ArrayList<Integer> deleteActionReportIdList = new ArrayList<Integer>();
        deleteActionReportIdList.add(1026);
        deleteActionReportIdList.add(2005);
        deleteActionReportIdList.add(3006);
        deleteActionReportIdList.add(4003);
        deleteActionReportIdList.add(9006);
        deleteActionReportIdList.add(3015);
        return deleteActionReportIdList.contains(reportId);
    }
    
    /**
     * Returns one column of the user's ADMPUsersPersonal row, or null after printing the exception
     * if the row is missing.
     */
    public static Object getConfigForHDT(Long loginId, String paramName) {
        
        Object configValue = null;
        try{
            // Selects the ADMPUsersPersonal row for this login; the first matching row is used.
            Criteria crit = new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), loginId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPUsersPersonal",crit);
            Row r = dataObj.getFirstRow("ADMPUsersPersonal");
            // paramName must be a column of ADMPUsersPersonal; the value comes back untyped for
            // the caller to cast.
            configValue = r.get(paramName);
        } catch (Exception e){
            e.printStackTrace();
        }
        return configValue;
    }
    
    /**
     * Updates one column of the user's ADMPUsersPersonal row; errors, including a missing row, are
     * only printed.
     */
    public static void updateConfigForHDT(Long loginId, String paramName, Object paramValue) {
        
        try{
            Criteria crit = new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), loginId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPUsersPersonal",crit);
            Row r = dataObj.getFirstRow("ADMPUsersPersonal");
            // The row is changed and marked as updated in the DataObject, and then the whole
            // DataObject is written through the persistence layer.
            r.set(paramName, paramValue);
            dataObj.updateRow(r);
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
