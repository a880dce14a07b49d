package com.adventnet.sym.adsm.common.webclient.csv;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ComputerUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ContactUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.GroupUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.OUUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.reports.JRArrayList;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ExtendedAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ListUserDataProvider;
import com.adventnet.sym.adsm.common.webclient.util.CSVReader;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.CustomAttribUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each public method with the Struts action signature is reached by DispatchAction, which picks it
 * by the name given in the request's dispatch parameter; the remaining public methods are helpers
 * that take the bean or handler directly.
 */
public class CSVUserAction extends DispatchAction {

    Logger out = Logger.getLogger("ADMangLogger");

    /**
     * Staging table of per-row attributes for a bulk operation, with rows keyed by
     * USER_CREATION_ID and USER_INDEX; modifyPermission reads and updates TYPE, APPLIES_TO and
     * VALIDATION_STATUS_MESSAGE in it, and deleteUser names it when the bean supplies a selection
     * criteria.
     */
    private static String USER_ATTRIBUTE_TABLE = "ADSMAUNamingAttributes";

    /**
     * Attribute IDs that checkAuthorization keeps out of its generic branch, so a header resolving
     * to one of them is handled by the "removeMemberOf" branch only if its text is literally that
     * name, and otherwise falls through to the custom-name list.
     */
    private static Integer[] REMOVE_MEMBER_OF_ATTRIB_ID = {1197, 3197};

    /**
     * Uses the user handler singleton; the String returned by the helper below names the Struts
     * forward, which is "bulkUser" unless an operation picks another.
     */
    public ActionForward bulkUser(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return map.findForward(bulkUser(form, request, response, AddUserHandler.getInstance()));

    }

    /**
     * Runs one paging or bulk operation chosen by the bean's "operation" value and puts the list
     * size and domain list into the request. It returns "modifyResult" for Update AD, ShowResult
     * and Stop, "bulkUser" otherwise, and null when the request carries an actionId the session is
     * not authorized for. Any exception is printed and the forward chosen so far is returned, so a
     * failure before an operation sets its forward leaves the caller on "bulkUser".
     */
    public String bulkUser(ActionForm form, HttpServletRequest request, HttpServletResponse response, AddUserHandler userHandler) {
        String forward = "bulkUser";
        try {
            CSVUserBean bean = (CSVUserBean) form;
            HttpSession session = request.getSession();
            Long loginID = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // ImportCount is read before any operation runs, so "totalCount" in the request keeps
            // the count stored at import time even after rows are removed below.
            Long count1 = (Long) bean.get("ImportCount");
            String init = request.getParameter("init");
            // With init=true the bean is re-initialised from the request before anything else
            // reads its values.
            if ((init != null) && init.equals("true")) {
                bean.init(request);
            }
            // The authorization check only happens when an earlier stage put an actionId attribute
            // into the request; without it the operation proceeds unchecked here.
            if (request.getAttribute("actionId") != null) {
                if(!ClientAuthorizationUtil.isAuthorized(request,(Long) request.getAttribute("actionId"))){
                    return null;
                }
            }
            String operation = (String) bean.get("operation");
            // Selections posted from the current page are merged into the bean's
            // selectedSIDs/deSelectedSIDs before the operation, so Remove and modifyPermission see
            // the rows just ticked.
            checkAndSetSelectAllObjectUsers(request, bean);

            String isNavigate = request.getParameter("isNavigate");

            // isNavigate=false means the page size changed rather than the page, so the bean
            // recomputes its range for this login.
            if ((isNavigate != null) && isNavigate.equals("false")) {
                bean.setRange(loginID);
            }

            Long startIndex = (Long) bean.get("FROM_INDEX");
            Long count = null;
            // Remove deletes the selected staged rows, then clears both selection lists because
            // the indexes they hold no longer exist.
            if (operation.equals("Remove")) {

                deleteUser(bean);

                ArrayList deSelectedSIDs = (ArrayList) bean.get("deSelectedSIDs");
                ArrayList selectedSIDs = (ArrayList) bean.get("selectedSIDs");

                if (deSelectedSIDs != null) {
                    deSelectedSIDs.clear();
                }

                if (selectedSIDs != null) {
                    selectedSIDs.clear();

                }

                //When all records of last page (if between two pages) is removed, move one page before
                count = new Long(userHandler.getCount((Long) bean.get("userCreationID")).intValue());

                Long range = ((Integer) bean.get("RANGE")).longValue();
                // Steps back one page when the start index is past the last remaining row.
                // Example: start 41, range 20, 40 rows left gives 41 - 20 = 21. With start 1 and
                // no rows left, 1 - 20 = -19 is clamped to 1.
                if (count < startIndex) {
                    startIndex = startIndex - range;
                    if (startIndex < 1) {
                        startIndex = 1L;
                    }
                    bean.set("FROM_INDEX", startIndex);
                }
                // After a removal the select-all mode is switched off so it cannot apply to rows
                // imported later.
                bean.set("selectAllUsers", "false");

            } else if (operation.equals("modifyPermission")) {

                // Rewrites permission, applies-to and type for the selected NTFS rows and
                // re-validates them; the page adjustment that follows uses the same arithmetic as
                // Remove.
                modifyPermission(bean, request);

                //When all records of last page (if between two pages) is removed, move one page before
                count = new Long(userHandler.getCount((Long) bean.get("userCreationID")).intValue());

                Long range = ((Integer) bean.get("RANGE")).longValue();
                if (count < startIndex) {
                    startIndex = startIndex - range;
                    if (startIndex < 1) {
                        startIndex = 1L;
                    }
                    bean.set("FROM_INDEX", startIndex);
                }

            } else if (operation.equals("Update AD")) {

                //modify the objects in AD
                bean.modifyUser(request);

                //Goto first page 
                bean.set("FROM_INDEX", 1L);

                //remove columns which are not seleceted
                bean.updateResultAttributeList(request.getParameterValues("validSelected"));

                // The listener is exposed to the result page only while the run is still in
                // progress, so the page knows to keep polling; a finished run shows only the
                // stored results.
                CSVUserListener listener = (CSVUserListener) bean.getListener();
                if (!listener.isCompleted()) {

                    request.setAttribute("listener", (CSVUserListener) bean.getListener());
                }

                // Expects the modification step to have left "userDetailsList" in the request; if
                // it is absent, size() throws, the catch below prints it and the forward stays
                // "bulkUser".
                ArrayList userDetailsList = (ArrayList) request.getAttribute("userDetailsList");
                count = new Long(userDetailsList.size());

                request.setAttribute("isAllSucceeded", true);
                forward = "modifyResult";

            } else if (operation.equals("ShowResult")) {
                // When showing results from the first row, PAGE_NUMBER is forced back to "1" so
                // the pager label matches the start index.
                if (startIndex.equals(1L)) {
                    String pageNumber = (String) bean.get("PAGE_NUMBER");
                    String startPage = "1";
                    if (!pageNumber.equals(startPage)) {
                        bean.set("PAGE_NUMBER", startPage);
                    }
                }

                // The same criteria filters both the page of rows and the count, so the pager
                // total always matches the filtered list.
                Criteria crit = bean.getUserOperationCriteria();

                CSVUserListener listener = (CSVUserListener) bean.getListener();
                // Fetches RANGE rows starting at FROM_INDEX for the result columns, tagged with
                // the listener's report ID.
                ArrayList userDetailsList = userHandler.getUserDetailsList((Long) bean.get("userCreationID"), (ArrayList) bean.get("resultAttributeList"), startIndex.intValue(), ((Integer) bean.get("RANGE")).intValue(), crit, listener.getReportId());
                count = new Long(userHandler.getCount((Long) bean.get("userCreationID"), crit).intValue());

                // Tells the result page whether every staged object finished successfully.
                boolean isAllSucceeded = userHandler.isAllObjectsSucceeded((Long) bean.get("userCreationID"));

                request.setAttribute("userDetailsList", userDetailsList);
                request.setAttribute("isAllSucceeded", isAllSucceeded);
                forward = "modifyResult";
            } else if (operation.equalsIgnoreCase("Stop")) {
                Criteria crit = bean.getUserOperationCriteria();

                CSVUserListener listener = (CSVUserListener) bean.getListener();
                // Stop only signals a listener that has not completed; the page is then rebuilt
                // exactly as in ShowResult, so the user sees the partial results.
                if (!listener.isCompleted()) {
                    listener.stop();
                }
                ArrayList userDetailsList = userHandler.getUserDetailsList((Long) bean.get("userCreationID"), (ArrayList) bean.get("resultAttributeList"), startIndex.intValue(), ((Integer) bean.get("RANGE")).intValue(), crit, listener.getReportId());
                boolean isAllSucceeded = userHandler.isAllObjectsSucceeded((Long) bean.get("userCreationID"));

                request.setAttribute("userDetailsList", userDetailsList);
                request.setAttribute("isAllSucceeded", isAllSucceeded);
                count = new Long(userHandler.getCount((Long) bean.get("userCreationID"), crit).intValue());
                forward = "modifyResult";
            } else if (operation.equalsIgnoreCase("ReCreate")) {
                // ReCreate rebuilds the staged list from the request and zeroes the listener's
                // counters before the next run.
                bean.reCreateList(request);
                CSVUserListener listener = (CSVUserListener) bean.getListener();
                listener.resetCount();
                count = new Long(userHandler.getCount((Long) bean.get("userCreationID")).intValue());
            } else {
                // Any other operation, including plain page navigation, only needs the unfiltered
                // row count.
                count = new Long(userHandler.getCount((Long) bean.get("userCreationID")).intValue());
            }

            request.setAttribute("totalCount", count1);
            request.setAttribute("count", count);
            // The configured domains for this login are always put in the request, whatever
            // operation ran.
            request.setAttribute("domainList", HDTDomainHandler.getConfiguredList(loginID));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return forward;
    }

    /**
     * Starts a bulk modification from an uploaded CSV. It picks the handler, audit label and
     * report ID from objectClass; null or an unmatched value falls back to the user handler. It
     * then opens a new staging set, has the helper parse and validate the file, and stores the
     * resulting rows. Errors become a localized "importErrorMessage" and the tile "bulkUser" is
     * always forwarded to.
     */
    public ActionForward csvImport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String tileName = "bulkUser";
        try {
            CSVUserBean bean = (CSVUserBean) form;
            bean.set("selectAllUsers", "false");
            AddUserHandler userHandler = null;
            String action = "";
            String objectClass = (String) bean.get("objectClass");
            Integer actionId;
            if ((objectClass != null) && (objectClass.equalsIgnoreCase("CSVContactListener"))) {
                userHandler = ContactUserHandler.getInstance();
                action = "jsp.UserManagement.UseAdmin.bulk_contact_modification";
                actionId = ReportsUtil.BULK_CONTACT_MODIFICATION_REPORT_ID;
            } else if ((objectClass != null) && (objectClass.equalsIgnoreCase("CSVGroupListener"))) {
                userHandler = GroupUserHandler.getInstance();
                action = "jsp.UserManagement.UseAdmin.bulk_group_modification";
                actionId = ReportsUtil.BULK_GROUP_MODIFICATION_REPORT_ID;
            } else if ((objectClass != null) && (objectClass.equalsIgnoreCase("CSVComputerListener"))) {
                userHandler = ComputerUserHandler.getInstance();
                action = "admp.mgmt.comp_mgmt.mgmtname.bulk_comp_modification";
                actionId = ReportsUtil.BULK_COMPUTER_MODIFICATION_REPORT_ID;
            } else if ((objectClass != null) && (objectClass.equalsIgnoreCase("CSVOUListener"))) {
                userHandler = OUUserHandler.getInstance();
                action = "admp.deleg.hdt_deleg.cre_role.action_name.bulk_ou_modify";
                actionId =  ReportsUtil.BULK_OU_MODIFICATION_REPORT_ID;
            } else if((objectClass != null) && (objectClass.equalsIgnoreCase("CSVPermissionListener"))){
                userHandler = FileServerMgmtHandler.getInstance();
                action = "admp.mgmt.fileserver.mgmtname.modify_bulk_ntfs_permission";
                actionId = ReportsUtil.BULK_PERMISSION_MODIFICATION_REPORT_ID;
            }else {
                userHandler = AddUserHandler.getInstance();
                action = "admp.deleg.hdt_deleg.cre_role.action_name.bulk_user_modify";
                actionId =  ReportsUtil.BULK_USER_MODIFICATION_REPORT_ID;
            }
            HttpSession session = request.getSession();
            String sessionID = session.getId();
            String domainName = (String) bean.get("domainName");

            // The domain's configured properties supply DEFAULT_NAMING_CONTEXT, used for the
            // fallback container below.
            Properties p = HDTDomainHandler.getConfiguredValues(domainName, (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"));
            String defaultNamingContext = p.getProperty("DEFAULT_NAMING_CONTEXT");

            Long loginID = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // first put it with default naming context
            ArrayList ouList = HelpdeskUtil.getOUList(domainName, loginID);
            // The new staging set is placed in the first OU this login may use; only when that
            // list is empty does it fall back to the Users container under the default naming
            // context.
            String containerName = "CN=Users," + defaultNamingContext;
            if (ouList.size() > 0) {
                containerName = (String) ouList.get(0);
            }
            // The returned ID keys every staged row of this import; later calls find their data
            // only through the copy kept in the bean.
            Long userCreationID = userHandler.addNewUserList(sessionID, domainName, containerName, null, loginID);
            bean.set("userCreationID", userCreationID);
            ArrayList customAttributesList = new ArrayList();
            // Fresh selection lists so selections from an earlier import cannot leak into this
            // one.
            bean.set("deSelectedSIDs", new ArrayList());
            bean.set("selectedSIDs", new ArrayList());
            request.setAttribute("isModification", "true");
            // Set on both the request and the bean: checkAuthorization and getAttribIdfromLdapName
            // read the request copy to choose MODIFY_ID over ACTION_ID, and the export reads the
            // bean copy to choose modification report names.
            bean.set("isModification", "true");	//while importing from CSV, operation is only modification
            // A null result means the helper has already written "importErrorMessage", so nothing
            // is stored or audited.
            ArrayList userDetailsList = this.csvImport(request, bean, userHandler, customAttributesList);
            if (userDetailsList != null) {
                // The helper returns non-null only after reading this list's first uploaded file,
                // so the list exists here and index 0 is present; it is read again for the audit
                // file name.
                ArrayList filesList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
                UploadedFileItem uploadedFileItem = (UploadedFileItem) filesList.get(0);
                ArrayList attributeList = (ArrayList) bean.get("attributeList");
                // Non-permission imports with rows use the short overload; permission imports, and
                // any empty list, go through the overload that also gets false, the request and
                // the domain.
                if ( !(userDetailsList.isEmpty()) && (objectClass == null || !objectClass.equalsIgnoreCase("CSVPermissionListener")) ) {
                    userHandler.addUserDetailsList(userCreationID, userDetailsList, attributeList, customAttributesList);
                }else{
                    userHandler.addUserDetailsList(userCreationID, userDetailsList, attributeList, customAttributesList,false,request,domainName);
                }
                // The handler's stored count, not the parsed row count, becomes ImportCount, which
                // later feeds "totalCount" and the export row limit.
                Integer count = userHandler.getCount(userCreationID);
                request.setAttribute("count", count.longValue());
                bean.set("ImportCount", count.longValue());
                // The import is audited as an inbound data flow of the stored count, only when
                // export auditing is switched on.
                if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
                    DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginID, HelpdeskUtil.getLoginUserName(loginID), request.getRemoteAddr(), "admp.common.text.mgmt", action, actionId, "-", Boolean.TRUE, uploadedFileItem.getFileName(), "csv", "-", count);
                }
            }
        } catch (DataAccessException dAE) {
            // Database failures usually come from LDAP names or values the staging tables cannot
            // hold, hence the more specific message than the generic catch below.
            request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", rb.getString("client.groups.CSVGroupAction.db_error_occured_please_check_the_LDAP_attribute_names_their_values_in_the_CSV_file")));
            dAE.printStackTrace();
        } catch (Exception e) {
            request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", rb.getString("client.csv.CSVUserAction.unknown_error_occured_please_check_the_LDAP_attribute_names_their_values_in_the_CSV_file")));
            e.printStackTrace();
        }
        return mapping.findForward(tileName);
    }

    /**
     * Renders one page of staged rows for review. UpdateColumns changes the visible columns and
     * merges selections, and ReCreate clears selections and shows the first page. The rows always
     * come from the user handler singleton, with the bean's reportId or 0 when none is set. Two
     * validation flags, for all rows and for the current page, are added alongside the rows.
     */
    public ActionForward getUserDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            request.getSession();
            CSVUserBean bean = (CSVUserBean) form;

            String operation = (String) bean.get("operation");

            Integer range = (Integer) bean.get("RANGE");
            Long startIndex = (Long) bean.get("FROM_INDEX");

            if (operation.equals("UpdateColumns")) {
                bean.updateColumns(request);

                checkAndSetSelectAllObjectUsers(request, bean);
            } else if(operation.equalsIgnoreCase("ReCreate")){
                //resetting the selection and going back to the first page
                startIndex = 1L;
                ArrayList deSelectedSIDs = (ArrayList) bean.get("deSelectedSIDs");
                ArrayList selectedSIDs = (ArrayList) bean.get("selectedSIDs");

                if(deSelectedSIDs != null)
                    deSelectedSIDs.clear();
                if(selectedSIDs != null)
                    selectedSIDs.clear();
            }
            ArrayList attributeList = (ArrayList) bean.get("attributeList");
            // A bean without an attribute list, for example before any import, gets an empty list
            // so the size and lookup below do not fail.
            if (attributeList == null) {
                attributeList = new ArrayList();
            }
            Integer reportId = 0;
            if (bean.get("reportId") != null) {
                reportId = (Integer) bean.get("reportId");
            }
            ArrayList userDetailsList = AddUserHandler.getInstance().getUserDetailsList((Long) bean.get("userCreationID"), attributeList, startIndex.intValue(), range.intValue(), null, reportId);
            int attribSize = 0;
            attribSize = attributeList.size();
            request.setAttribute("attribSize", attribSize);
            request.setAttribute("userDetailsList", userDetailsList);
            request.setAttribute("customAttributes", AddUserHandler.getInstance().getCustomAttributesList((Long) bean.get("userCreationID")));

            // The handler reports whether some row has a validation error, once for the whole set
            // (-1, -1) and once for this page's start and range; the request flags are the
            // negations, so "ErrorFree" is true when no error was reported.
            boolean isAllRowsErrorFree = AddUserHandler.isAnyObjectHasValidationError((Long) bean.get("userCreationID"), -1, -1);
            boolean isCurrentPageErrorFree = AddUserHandler.isAnyObjectHasValidationError((Long) bean.get("userCreationID"), startIndex.intValue(), range);
            request.setAttribute("isAllRowsErrorFree", !isAllRowsErrorFree);
            request.setAttribute("isCurrentPageErrorFree", !isCurrentPageErrorFree);

            // An empty page sets "listEmpty" so the page can show its no-data state.
            if (userDetailsList.isEmpty()) {
                request.setAttribute("listEmpty", "true");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("userDetails");
    }

    /**
     * Saves one inline-edited cell of a staged row, identified by the "index", "attribute"
     * (column) and "value" parameters, and writes an XML status of Success or Error straight to
     * the response. It returns null because the response is already written. Any exception,
     * including a non-numeric index, yields Error.
     */
    public ActionForward modifyAttribute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        boolean saveFlag = true;

        CSVUserBean bean = (CSVUserBean) form;
        try {
            String index = request.getParameter("index");
            String attribute = request.getParameter("attribute");
            String value = request.getParameter("value");

            //For authorization
            ArrayList attributeList = (ArrayList) bean.get("attributeList");
            // The attribute's details are looked up in the bean's attribute list to find the
            // staging table, LDAP name and MODIFY_ID that govern the edit.
            Hashtable attributeDetails = AddUserHandler.getInstance().getAttributeDetails(attribute, attributeList);
            String tableName = (String) attributeDetails.get("AU_TABLE_NAME");
            String ldapName = (String) attributeDetails.get("ATTRIB_LDAP_NAME");
            Long actionId = (Long) attributeDetails.get("MODIFY_ID");
            HttpSession session=request.getSession();
            String domainName=(String)bean.get("domainName");
 	    // Attributes without a MODIFY_ID are saved without a check; otherwise the bean must
 	    // authorize this LDAP name and action in the current domain. A failed check saves nothing,
 	    // yet still reports Success.
 	    if (actionId == null || bean.checkAuthorization(request, ldapName, actionId, domainName)) {	
                Long longIndex = Long.valueOf(index);
                UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
                Criteria criteria = new Criteria(new Column(tableName, "USER_INDEX"), longIndex, QueryConstants.EQUAL);
                // The update is limited to this staging set as well as the row index, so a row
                // with the same index in another import is not touched.
                criteria = criteria.and(new Criteria(new Column(tableName, "USER_CREATION_ID"), (Long) bean.get("userCreationID"), QueryConstants.EQUAL));
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn(attribute, value);
                CommonUtil.getPersistence().update(updateQuery);
            }
        } catch (Exception e) {
            saveFlag = false;
            e.printStackTrace();
        }

        if (saveFlag) {
            ClientUtil.setStatusXMLElement(response, "Success", "");
        } else {
            ClientUtil.setStatusXMLElement(response, "Error", "");
        }

        return null;
    }

    /**
     * Parses and validates the uploaded CSV for csvImport and returns one Hashtable per data row
     * mapping staging column names to values, or null after writing "importErrorMessage". The
     * first line is the header of LDAP names. Checks run in a fixed order: header shape,
     * per-attribute authorization, DN conversion, add/remove duplicates, DN and value formats,
     * authorization of referenced objects, and finally row building. Side effects on the bean
     * include attributeList, customAttributeList, containsOU and isGroupType; customAttributesList
     * gets one entry per data row.
     */
    public ArrayList csvImport(HttpServletRequest request, CSVUserBean bean, AddUserHandler userHandler, ArrayList customAttributesList) throws Exception {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

        ArrayList userDetailsList = new ArrayList();
        FileInputStream fileInputStream = null;
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            UploadedFileItem uploadedFileItem = null;
            // If the multipart attribute is missing, uploadedFileItem stays null, the getFileName
            // call below throws, and the outer catch reports the generic check-imported-file
            // error.
            if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
                ArrayList filesList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
                if (filesList.isEmpty()) {
                    request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", rb.getString("admp.mgmt.csv_import.common.statmsg.empty_file_provide_ldap_attrib_values_separate_rows")));
                    userDetailsList = null;
                    return userDetailsList;
                } else {
                    uploadedFileItem = (UploadedFileItem) filesList.get(0);
                    File file = uploadedFileItem.getUploadedFile();
                    fileInputStream = new FileInputStream(file);
                }
            }
            /*	  ****************
             Get the Header Details
             ****************
             */
            String fileName = uploadedFileItem.getFileName();

            // Always true here; it makes error row numbers count the header line.
            Boolean header = true;
            InputStream stream = null;

            Integer headerSize = 0;
            Vector valuesVector = new Vector();

            StringBuilder message = new StringBuilder();
            if (fileName != null) {
                try {
                    stream = fileInputStream;
                } catch (Exception e) {
                    message.append(e.getMessage());
                    request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", message.toString()));
                    return null;
                }

            }
            // The encoding chosen by the user is passed to the reader, so non-UTF files are
            // decoded as requested.
            String fileEncoding = request.getParameter("fileEncoding");
            CSVReader csvReader = new CSVReader(stream, fileEncoding, rb);
            ArrayList<Vector> list = new ArrayList<Vector>();
            Vector headerVector = new Vector();
            String objectClass = (String) bean.get("objectClass");
            try {
                // The first line is the header; an EOFException here (an empty file) leaves the
                // header empty, which the next check reports.
                headerVector = csvReader.getAllFieldsInLine();
                headerSize = headerVector.size();
            } catch (Exception headerVectorException) {
                if (headerVectorException instanceof EOFException) {
                    csvReader.close();
                } else {
                    csvReader.close();
                    request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", rb.getString("admp.mgmt.csv_import.common.statmsg.open_csv_in_notepad_and_save_in_correct_format")));
                    return null;
                }
            }
            // Rejects an empty header, including a file whose first line yields a single empty
            // field.
            if (headerVector.isEmpty() || (headerSize == 1 && headerVector.get(0).toString().equals(""))) {
                request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", rb.getString("admp.mgmt.csv_import.common.statmsg.empty_file_provide_ldap_attrib_values_separate_rows")));
                return null;
            }

            // Permission imports need a fixed set of headers; see checkHeadersValidityForNTFS for
            // the rule.
            if(objectClass.equalsIgnoreCase("CSVPermissionListener")){
                String errorString =  checkHeadersValidityForNTFS(headerVector,request);
                if(errorString != null){
                    request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg",errorString));
                    return null;
                }
            }
            
            /*	  ****************
             Get the Value Details
             ****************
             */
            try {
                // Collects rows while each has exactly as many fields as the header. Any other
                // size ends the loop and is reported as a mismatch, so the only way past this
                // block without an error is the reader throwing EOFException at the end of the
                // file. Example: with a 3-field header, a 2-field row stops reading and produces
                // the equal-size error.
                while ((valuesVector = csvReader.getAllFieldsInLine()).size() == headerSize) {
                    list.add(valuesVector);
                }
                if (valuesVector.size() != headerSize) {
                    csvReader.close();
                    JSONObject errorString = new JSONObject();
                    errorString.put("errorMsg", rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal"));
                    errorString.put("errorInfo", rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal_reasons"));
                    request.setAttribute("importErrorMessage", errorString);
                    return null;
                }
            } catch (Exception valuesVectorException) {
                // End of file is the normal finish, but a file with only a header line has no data
                // to import and is rejected.
                if (valuesVectorException instanceof EOFException) {
                    csvReader.close();
                    if (list.isEmpty()) {
                        request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", rb.getString("admp.mgmt.csv_import.common.statmsg.one_row_available_provide_both_ldap_attrib_header_values_in_consecutive_rows")));
                        return null;
                    }

                } else {
                    JSONObject errorString = new JSONObject();
                    // A failure at or beyond the header's last position means the row had extra
                    // fields. Otherwise the message names the header of the field that could not
                    // be read, plus the reader's line count.
                    int fieldIndex = csvReader.getFieldIndex();
                    if (fieldIndex >= headerSize) { // header and value size should equal.
                        errorString.put("errorMsg", rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal"));
                        errorString.put("errorInfo", rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal_reasons"));
                    } else {
                        String errorMessage = MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.incorrect_format_specified_for_attribute"), ((String) headerVector.get(fieldIndex)), csvReader.getLineCount());
                        errorString.put("errorMsg", errorMessage);
                        errorString.put("errorInfo", valuesVectorException.getMessage());
                    }
                    csvReader.close();
                    request.setAttribute("importErrorMessage", errorString);
                    return null;
                }
            }
            ArrayList attributeList = (ArrayList) bean.get("attributeList");
            // The bean's list is replaced by a new one that checkAuthorization fills from the
            // header, so stale attributes from a previous import are not reused.
            attributeList = new ArrayList();

            ArrayList configuredCustomAttrList = new ArrayList();//which attributes are configured as custom
            ArrayList customAttributeNames = new ArrayList();

            ArrayList<Hashtable> cMAList = new ArrayList();

            // binarySearch needs a list sorted with the same comparator, so a sorted copy is
            // searched and the original header order, which matches the row fields, is kept.
            Vector tempHeaderVector = (Vector) headerVector.clone();
            Collections.sort(tempHeaderVector, new ObjectEqualsComparision());
            if (objectClass != null && objectClass.equalsIgnoreCase("CSVGroupListener")) {
                // isGroupType records whether the file lacks a groupType column: "true" when it is
                // absent.
                if (Collections.binarySearch(tempHeaderVector, "groupType", new ObjectEqualsComparision()) < 0) {
                    bean.set("isGroupType", "true");//header has no groupType column
                } else {
                    bean.set("isGroupType", "false");//header has a groupType column
                }
				// When the request is marked as a creation, a managerCanUpdateMembers column is
				// only accepted together with a managedBy column.
				if (Collections.binarySearch(tempHeaderVector, "managerCanUpdateMembers", new ObjectEqualsComparision()) >= 0 && "true".equals((String)request.getAttribute("isCreation"))) {
                    if (Collections.binarySearch(tempHeaderVector, "managedBy",new ObjectEqualsComparision()) < 0) {
                    message = new StringBuilder();
                    message.append(rb.getString("client.csv.CSVUserAction.managerCanUpdateMembers_no_manager_error"));
                    request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", message.toString()));
                    return null;
                }
            }
            }

            // containsOU tells later steps whether rows carry their own OUName; the match ignores
            // case.
            if (Collections.binarySearch(tempHeaderVector, "OUName", new ObjectEqualsComparision()) < 0) {
                bean.set("containsOU", "false");

            } else {
                bean.set("containsOU", "true");

            }

            // LDAP names configured as extended attributes; their values are checked per cell
            // while the rows are built.
            Set<String> extendedLdapList = ExtendedAttributesUtil.getDistinctMembersList("ATTRIB_LDAP_NAME");

            //For Authorization			
            if (headerVector != null) {
                ArrayList unAuthorizedAttributeList = new ArrayList();
                // Sorts each header into attributeList, customAttributeNames or cMAList and
                // returns the headers this user may not use. It returns null after setting a
                // message for an empty header, which is why the message is checked before the
                // result is touched.
                unAuthorizedAttributeList = this.checkAuthorization(request, bean, userHandler, headerVector, attributeList, customAttributeNames, configuredCustomAttrList, cMAList);
                if (request.getAttribute("importErrorMessage") != null) {
                    return null;
                } else if (!unAuthorizedAttributeList.isEmpty()) {
                    message = new StringBuilder();
                    message.append(rb.getString("client.csv.CSVUserAction.the_following_attributes") + " ");
                    ArrayList l = null;
                    String str = " " + rb.getString("client.csv.CSVUserAction.in_the_header_is_are_not_authorized_for_this_user");
                    l = unAuthorizedAttributeList;
                    // Joins the rejected headers with ", ", placing no separator before the first
                    // entry.
                    for (Object object : l) {
                        if (l.indexOf(object) != 0) {
                            message.append(", ");
                        }
                        message.append(object);
                    }
                    message.append(str);
                    request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", message.toString()));
                    return null;
                }
            }
            // Resolves naming values in the rows against the domain. A null or empty result is
            // treated as failure and gets the DN-or-sAMAccountName message. A result carrying
            // ERROR_KEY is formatted with its params, the first param naming the attribute. Any
            // other result lets the import continue.
            JSONObject statusObject = FcLayoutAuth.convertNameToDN(list, headerVector, (String) bean.get("domainName"), loginId);
            if (statusObject != null && statusObject.length() != 0) {
                if (statusObject.has("ERROR_KEY")) {
                    JSONObject errorString = new JSONObject();
                    Object params[] = (Object[]) statusObject.get("ERROR_KEY_PARAMS");
                    errorString.put("errorMsg", MessageFormat.format(rb.getString(statusObject.getString("ERROR_KEY")), params));
                    errorString.put("errorInfo", MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.text.attribute_info"), params[0]));
                    request.setAttribute("importErrorMessage", errorString);
                    return null;
                }
            } else {
                JSONObject errorString = new JSONObject();
                errorString.put("errorMsg", MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format_or_samaccountname"), new Object[0]));
                errorString.put("errorInfo", rb.getString("admp.mgmt.csv_import.common.text.dn_example"));
                request.setAttribute("importErrorMessage", errorString);
                return null;
            }
            JSONObject duplicateStatus = new JSONObject();
            //for add or remove in user
            if (FcExecuteFormFlow.getLdapNameIndex(headerVector, "memberOf") != -1 && FcExecuteFormFlow.getLdapNameIndex(headerVector, "removeMemberOf") != -1) {
                duplicateStatus = FcLayoutAuth.checkForDuplicates(list, headerVector, "memberOf", "removeMemberOf", true);
            }
            if (duplicateStatus.has("ERROR_LINE")) {
                JSONObject errorString = new JSONObject();
                // ERROR_LINE is the row that holds the conflicting value, shown to the user along
                // with the attribute name.
                int errorLine = (int) duplicateStatus.get("ERROR_LINE");
                Object params[] = {errorLine, "memberOf"};
                errorString.put("errorMsg", MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.add_remove_same_value"), params));
                request.setAttribute("importErrorMessage", errorString);
                return null;
            }
            //for add or remove proxyaddresses
            if (FcExecuteFormFlow.getLdapNameIndex(headerVector, "proxyAddresses") != -1 && FcExecuteFormFlow.getLdapNameIndex(headerVector, "removeProxyAddresses") != -1) {
                duplicateStatus = FcLayoutAuth.checkForDuplicates(list, headerVector, "proxyAddresses", "removeProxyAddresses", true);
            }
            if (duplicateStatus.has("ERROR_LINE")) {
                JSONObject errorString = new JSONObject();
                int errorLine = (int) duplicateStatus.get("ERROR_LINE");
                Object params[] = {errorLine, "proxyAddresses"};
                errorString.put("errorMsg", MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.add_remove_same_value"), params));
                request.setAttribute("importErrorMessage", errorString);
                return null;
            }
            // Values in these columns must parse as LDAP distinguished names; constructing an
            // LdapName throws InvalidNameException on bad syntax, and that exception names the
            // offending attribute in the message.
            String[] dnFormatAttributes = {"ouName", "member", "distinguishedName"};
            for (int i = 0; i < dnFormatAttributes.length; i++) {
                int index = FcExecuteFormFlow.getLdapNameIndex(headerVector, dnFormatAttributes[i]);
                if (index != -1) {
                    try {
                        Hashtable env = new Hashtable();
                        Hashtable domainHash = new Hashtable();
                        boolean isMemberOf = false;
                        for (Vector vector : list) {
                            String value = vector.get(index).toString();
                            if (dnFormatAttributes[i].equalsIgnoreCase("member")) {
                                // member holds several DNs, so each part is checked separately
                                // after surrounding double quotes are stripped. Example:
                                // "CN=a,DC=b" written with quotes is tested as CN=a,DC=b.
                                String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);
                                for (int j = 0; j < multiValuesArray.length; j++) {
                                    String groupDN = multiValuesArray[j];
                                    groupDN = groupDN.replaceAll("(^\"+)|(\"+$)", "");
                                    LdapName name = new LdapName(groupDN);
                                }
                                continue;
                            } else if (dnFormatAttributes[i].equalsIgnoreCase("ouName")) {
                                // An empty OU name is refused unless the request is marked as a
                                // modification, where leaving the OU unchanged is allowed.
                                if (value.equals("") && (request.getAttribute("isModification") == null || !((String) request.getAttribute("isModification")).equals("true"))) {
                                    JSONObject errorString = new JSONObject();
                                    errorString.put("errorMsg", rb.getString("admp.mgmt.csv_import.common.statmsg.creation.ouname_empty"));
                                    request.setAttribute("importErrorMessage", errorString);
                                    return null;
                                }
                            }
                            LdapName name1 = new LdapName(value);
                           
                        }
                    } catch (InvalidNameException e) {
                        JSONObject errorString = new JSONObject();
                        errorString.put("errorMsg", MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format"), dnFormatAttributes[i]));
                        errorString.put("errorInfo", rb.getString("admp.mgmt.csv_import.common.text.dn_example"));
                        request.setAttribute("importErrorMessage", errorString);
                        return null;
                    } catch (Exception e) {
                        request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", e.getMessage()));
                        return null;
                    }
                }
            }
            // preventDeletion accepts only true or false, in any letter case; an empty cell is
            // rejected too.
            String[] checkBoxAttributes = {"preventDeletion"};
            for (int i = 0; i < checkBoxAttributes.length; i++) {
                int index = FcExecuteFormFlow.getLdapNameIndex(headerVector, checkBoxAttributes[i]);
                if (index != -1) {
                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        Vector vector = (Vector) iterator.next();
                        String value = vector.get(index).toString();
                        int flag = 0;
                        try {
                            if (!value.toString().equalsIgnoreCase("true") && !value.toString().equalsIgnoreCase("false")) {
                                request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", rb.getString("admp.mgmt.automation.robo.error_code.incorrect_prevent_deletion")));
                                return null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", e.getMessage()));
                            return null;
                        }
                    }
                }
            }

            String[] groupTypeAttr = {"groupType"};
            // groupType must be exactly one of these strings, so surrounding spaces or an empty
            // cell are rejected.
            String[] groupTypeVals = {"2", "4", "8", "-2147483646", "-2147483644", "-2147483640"};
            for (int i = 0; i < groupTypeAttr.length; i++) {
                int index = FcExecuteFormFlow.getLdapNameIndex(headerVector, groupTypeAttr[i]);
                if (index != -1) {
                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        Vector vector = (Vector) iterator.next();
                        String value = vector.get(index).toString();
                        int flag = 0;
                        try {
                            if (!Arrays.asList(groupTypeVals).contains(value)) {
                                request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", rb.getString("admp.mgmt.automation.robo.error_code.incorrect_group_type")));
                                return null;

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", e.getMessage()));
                            return null;
                        }
                    }
                }
            }

            // accountExpires may be empty, which is stored as an empty string. Otherwise
            // FcValidation must accept it; a plain number is then stored as a Long and any other
            // accepted form is kept as the given text.
            String[] longFormatAttributes = {"accountExpires"};
            for (int i = 0; i < longFormatAttributes.length; i++) {
                int index = FcExecuteFormFlow.getLdapNameIndex(headerVector, longFormatAttributes[i]);
                if (index != -1) {
                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        Vector vector = (Vector) iterator.next();
                        String value = vector.get(index).toString();
                        int flag = 0;
                        try {
                            if (value == null || value.equals("")) {
                                vector.set(index, "");
                                continue;
                            } else {
                                String errorMsg = FcValidation.doAccountExpiresvalidation(value, rb);
                                if (!errorMsg.isEmpty()) {
                                    request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", errorMsg));
                                    return null;
                                }
                                //numeric values are stored as long, date values are kept as given
                                try {
                                    Long dateValue = Long.parseLong(value);
                                    vector.set(index, dateValue);
                                } catch (Exception e) {
                                    Long longValue = FcLayoutUtil.getADLongValueForDate(value);
                                    vector.set(index, value);
                                }
                            }
                        } catch (ParseException e) {
                            // If a ParseException escapes the conversion, the value is still
                            // accepted when it parses as a long; otherwise the long-format error
                            // is raised.
                            flag = 1;
                        } catch (Exception e) {
                            e.printStackTrace();
                            request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", e.getMessage()));
                            return null;
                        }
                        if (flag == 1) {
                            try {
                                Long.valueOf(value);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                JSONObject errorString = new JSONObject();
                                errorString.put("errorMsg", MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_long_format"), longFormatAttributes[i]));
                                errorString.put("errorInfo", rb.getString("admp.mgmt.csv_import.common.text.long_value_example"));
                                request.setAttribute("importErrorMessage", errorString);
                                return null;
                            } catch (Exception e) {
                                e.printStackTrace();
                                request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", e.getMessage()));
                                return null;
                            }
                        }
                    }
                }
            }
            // msNPAllowDialin is normalised in place: true or false is upper-cased, 1 becomes
            // TRUE, 0 becomes FALSE, -1 becomes empty and an empty cell stays empty. Anything else
            // fails, with the row reported as j + 1, counting data rows only (the first data row
            // is 1).
            String[] boolAttributes = {"msNPAllowDialin"}; //No I18N

            for (int i = 0; i < boolAttributes.length; i++) {
                int index = FcExecuteFormFlow.getLdapNameIndex(headerVector, boolAttributes[i]);
                if (index != -1) {
                    for (int j = 0; j < list.size(); j++) {
                        Vector vector = list.get(j);
                        String value = vector.get(index).toString();
                        try {
                            if (!(value.equals(""))) {
                                if (!(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
                                    if (value.equals("-1")) {
                                        vector.set(index, "");
                                    } else if (value.equals("0")) {
                                        vector.set(index, "FALSE"); //No I18N
                                    } else if (value.equals("1")) {
                                        vector.set(index, "TRUE"); //No I18N
                                    } else {
                                        request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.incorrect_format_specified_for_attribute"), ((String) headerVector.get(index)), String.valueOf(j + 1))));
                                        return null;
                                    }
                                } else {
                                    vector.set(index, value.toUpperCase());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", e.getMessage()));
                            return null;
                        }
                    }
                }
            }
            String domainName = (String) bean.get("domainName");
            // Referenced objects are authorized in this order: memberOf groups, member objects,
            // user-valued attributes, OU names, then removeMemberOf groups. Each check writes its
            // own message before returning false.
            if (!isAuthorizedMemberOf(headerVector, list, request, domainName, rb, userHandler)) {
                return null;
            }
            if (!isAuthorizedMember(headerVector, list, request, domainName, rb, userHandler)) {
                return null;
            }
            if (!isAuthorizedUser(headerVector, list, request, domainName, loginId, rb, userHandler)) {
                return null;
            }
            if (!isAuthorizedOUName(headerVector, list, request, domainName, loginId, rb, userHandler)) {
                return null;
            }
            if (!isAuthorizedMemberOf(headerVector, list, request, domainName, rb, userHandler, true)) {
                return null;
            }
            bean.set("attributeList", attributeList);
            bean.set("customAttributeList", customAttributeNames);
            // Called after both lists are stored, so the bean's derived lists are built from this
            // import's attributes.
            bean.initAttributeLists();
            // LDAP names of custom attributes typed DATETIME; their cells are converted from dates
            // to file time below.
            ArrayList<String> customDateAttributes = CustomAttribUtil.getFieldLdapNames("DATETIME");
            Iterator iterator = list.iterator();

            while (iterator.hasNext()) {
                Vector vector = (Vector) iterator.next();
                try {
                    Hashtable userDetails = new Hashtable();
                    ArrayList customAttributeDetails = null;
                    customAttributeDetails = new ArrayList();

                    // Row fields line up with header positions, since the read loop accepted only
                    // rows of header size.
                    for (int i = 0; i < vector.size(); i++) {

                        Object object = vector.get(i);
                        String headerObject = (String) headerVector.get(i);

                        //A.	First check it is custom or not
                        if (customAttributeNames.contains(headerObject) == false) {//if not custom attribute

                            boolean isNotAdded = true;

                            Iterator iterator1 = attributeList.iterator();
                            while (iterator1.hasNext()) {

                                Hashtable hashtable = (Hashtable) iterator1.next();
                                String ldapName = (String) hashtable.get("ATTRIB_LDAP_NAME");
                                Integer relationalType = (Integer) hashtable.get("RELATIONAL_TYPE");
                                int attribID = (Integer) hashtable.get("ATTRIB_ID");
								Long dataHandlerType = (Long) hashtable.get("DATA_HANDLER_TYPE");
                                if (extendedLdapList.contains(headerObject)) {
                                    // Each cell under an extended attribute must hold a value this
                                    // user may set in the bean's domain; the first refused value
                                    // stops the import.
                                    if (!ExtendedAttributesUtil.isAuthorizedValue(request, headerObject, object, "MODIFY_ID",bean.get("domainName").toString())) {

                                        String str = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attribute_have_restricted_permission"), headerObject);
                                        request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", str));
                                        return null;
                                    }
                                }
                                /*
                                 if the attribute is a custom Date and it is a valid string date we need to convert it to filetime format
                                 if the attribute is a custom Date and it is a valid filetime format, will take no action.
                                 */
                                if (customDateAttributes != null) {
                                    if (userHandler.isCustomAttribute(attribID)) {
                                        if (ldapName.equalsIgnoreCase(headerObject)) {
                                            for (String attrib : customDateAttributes) {
                                                if (attrib.equalsIgnoreCase(headerObject)) {
                                                    long systemTime = 0L;
                                                    String value = object.toString();
                                                    if (value != null && !value.equals("")) {
                                                        int flag = 0;
                                                        try {

                                                            // A custom date is read as MM-dd-yyyy in the user's
                                                            // configured time zone and stored as a file-time
                                                            // string. A value in any other form, such as a
                                                            // number already in file time, fails the parse and
                                                            // is accepted only if it parses as a long.
                                                            DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
                                                            dateFormat.setTimeZone(TimeZone.getTimeZone((String) DateTimeUtil.getDateTimeFormats(loginId).get("timeZone")));
                                                            Date date = dateFormat.parse(value);
                                                            systemTime = DateTimeUtil.getFileTime(date.getTime());
                                                            object = Long.toString(systemTime);

                                                        } catch (ParseException e) {
                                                            e.printStackTrace();
                                                            flag = 1;
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            JSONObject errorString = new JSONObject();
                                                            errorString.put("errorMsg", e.getMessage());
                                                            errorString.put("errorInfo", rb.getString("admp.mgmt.csv_import.common.text.long_value_custom_date_format"));
                                                            request.setAttribute("importErrorMessage", errorString);
                                                            return null;
                                                        }
                                                        if (flag == 1) {
                                                            try {
                                                                Long.valueOf(value);
                                                            } catch (NumberFormatException e) {
                                                                e.printStackTrace();
                                                                JSONObject errorString = new JSONObject();
                                                                errorString.put("errorMsg", MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_long_format"), attrib));
                                                                errorString.put("errorInfo", rb.getString("admp.mgmt.csv_import.common.text.long_value_custom_example"));
                                                                request.setAttribute("importErrorMessage", errorString);
                                                                return null;
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", e.getMessage()));
                                                                return null;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Relational type 1 is multi-valued: the cell is split on
                                // semicolons not preceded by a backslash, so a;b\;c gives a and
                                // b\;c. The continue means such attributes never reach the
                                // single-value put below.
                                if (relationalType.intValue() == 1) {//multi value
                                    ArrayList l = new ArrayList();

                                    String str = String.valueOf(object);
                                    String[] multiValuesArray = str.split("(?<!\\\\);");
                                    for (String string : multiValuesArray) {
                                        l.add(string);
                                    }

                                    if (ldapName.equalsIgnoreCase(headerObject)) {
                                        userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), l);
                                        isNotAdded = false;//isadded = true

                                    }
                                    continue;
                                }

                                if (ldapName.equalsIgnoreCase(headerObject)) {
                                    userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), object);
                                    isNotAdded = false;//isadded = true
                                }
                            }
                            // A header that matched no standard attribute may be a multi-valued
                            // custom attribute; matching entries in cMAList are stored as
                            // name/value-list pairs in this row's custom details.
                            if (isNotAdded) {
                                Iterator cMAListItr = cMAList.iterator();
                                while (cMAListItr.hasNext()) {
                                    Hashtable cMAListTable = (Hashtable) cMAListItr.next();
                                    String ldapName = (String) cMAListTable.get("ATTRIB_LDAP_NAME");
                                    Integer relationalType = (Integer) cMAListTable.get("RELATIONAL_TYPE");

                                    if (relationalType.intValue() == 1) {//multi value
                                        ArrayList l = new ArrayList();
                                        String str = (String) object;
                                        String[] multiValuesArray = str.split("(?<!\\\\);");
                                        for (String string : multiValuesArray) {
                                            l.add(string);
                                        }
                                        if (ldapName.equalsIgnoreCase(headerObject)) {
                                            Hashtable ht = new Hashtable();
                                            ht.put("CUSTOM_ATTRIB_NAME", headerObject);
                                            ht.put("CUSTOM_ATTRIB_VALUE", l);
                                            customAttributeDetails.add(ht);
                                        }
                                    }
                                }
                            }

                        } else {
                            // Custom-name headers are stored as trimmed text, except
                            // removeMemberOf, whose cell is split on unescaped semicolons into a
                            // list of groups.
                            String str = (String) object;
                            str = str.trim();

                            Properties properties = new Properties();
                            properties.setProperty("CUSTOM_ATTRIB_NAME", headerObject);
                            if ("removeMemberOf".equalsIgnoreCase(headerObject)) {
                                String[] multiValuesArray = str.split("(?<!\\\\);");
                                ArrayList<String> l = new ArrayList<String>(); //No I18N
                                for (String valueStr : multiValuesArray) {
                                    l.add(valueStr);
                                }
                                properties.put("CUSTOM_ATTRIB_VALUE", l);
                            } else {
                                properties.setProperty("CUSTOM_ATTRIB_VALUE", str);
                            }
                            customAttributeDetails.add(properties);
                        }
                    }

                    // A row with no standard attribute values adds nothing to the returned list,
                    // although its custom details are still recorded below, so the two lists can
                    // differ in length.
                    if (userDetails.size() > 0) {
                        userDetailsList.add(userDetails);
                    }

                    //Add all always to the customAttributeList though it contains no values
                    if (customAttributesList != null) {
                        customAttributesList.add(customAttributeDetails);
                    }

                } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                    Integer vectorIndex = list.indexOf(vector);
                    Integer vectorSize = vector.size();

                    if (header) {
                        vectorIndex = vectorIndex + 2;
                    } else {
                        vectorIndex = vectorIndex + 1;
                    }
                    request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.valus_are_found_against_header"), new Integer(vectorIndex), new Integer(vectorSize), new Integer(headerSize))));
                    return null;
                }
            }
            // Multi-valued custom names are added only after the rows are built. Adding them
            // earlier would make the custom-name test at the top of the row loop send those cells
            // down the plain custom branch instead of into cMAList handling.
            for (Hashtable cMAListTable : cMAList) {
                String ldapName = (String) cMAListTable.get("ATTRIB_LDAP_NAME");
                customAttributeNames.add(ldapName);
            }
            // No row matched any known attribute, so the header's LDAP names do not fit this
            // object type.
            if (userDetailsList.isEmpty()) {
                request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", rb.getString("admp.mgmt.csv_import.common.statmsg.provided_ldap_attrib_not_match_with_object_ldap_names")));
                return null;
            }
        } catch (Exception e) {
            request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", rb.getString("admp.mgmt.csv_import.common.statmsg.check_imported_file")));
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Closes the upload stream on every exit; when no file was opened the stream is
                // null and the resulting exception is only printed.
                fileInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return userDetailsList;
    }
	/**
	 * Accepts a permission CSV header only when it has exactly five columns: folderpath,
	 * permission, appliesto and type, plus either samaccountname or distinguishedname, all
	 * compared in lower case. It returns the first problem as a localized message, or null when
	 * valid. Example: FolderPath, Permission, AppliesTo, Type, sAMAccountName passes, while the
	 * same five plus an extra column fails with the invalid-headers message.
	 */
	private String checkHeadersValidityForNTFS(Vector headerVector , HttpServletRequest request){

		String [] mandatoryHeaders = {"folderpath" , "permission" , "appliesto" , "type"};
		String [] namingHeaders = {"samaccountname" , "distinguishedname"};

		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

		ArrayList<String> headerArray = new ArrayList<String>();
		for (Object object : headerVector) {
			headerArray.add(object.toString().toLowerCase());
		}
		boolean isNamingFieldPresent = false;
		if(headerVector.size() == 5){
			for (int i=0;i<mandatoryHeaders.length;i++) {
				boolean canContinue = false;
				if(headerArray.contains(mandatoryHeaders[i])){
					canContinue = true;
				}
				if(!canContinue){
					String err = MessageFormat.format(rb.getString("admp.client.csv.CSVUserAction.ntfs_mandatory_attrib_missing"), mandatoryHeaders[i]);
					return err;
				}
			}
			for (int i=0;i<namingHeaders.length;i++) {
				if(headerArray.contains(namingHeaders[i])){
					isNamingFieldPresent = true;
				}
			}
			if(!isNamingFieldPresent){
				String err = rb.getString("admp.client.csv.CSVUserAction.please_provide_name_field");
				return err;
			}
		}else{
			String err = rb.getString("admp.client.csv.CSVUserAction.please_provide_valid_headers");
			return err;
		}
		return null;
	}
    /**
     * Convenience form with no list for multi-valued custom attributes, so such attributes fall
     * through to the custom-name lists.
     */
    public ArrayList checkAuthorization(HttpServletRequest request, CSVUserBean bean, AddUserHandler userHandler, Vector headerVector, ArrayList attributeList, ArrayList customAttributeNames) throws Exception {
        return checkAuthorization(request, bean, userHandler, headerVector, attributeList, customAttributeNames, null, null);
    }

    /**
     * Classifies every header column and returns the ones this user may not use. A known attribute
     * goes to attributeList or cMAList after its action check, removeMemberOf gets an
     * object-type-specific check, and unknown names become custom names. It returns null, with a
     * message set, on the first empty header. Key LDAP names this user cannot modify are kept but
     * also listed in the bean's "keyLdapNameList".
     */
    public ArrayList checkAuthorization(HttpServletRequest request, CSVUserBean bean, AddUserHandler userHandler, Vector headerVector, ArrayList attributeList, ArrayList customAttributeNames, ArrayList configuredCustomAttrList, ArrayList cMAList) throws Exception {
        Locale locale = request.getLocale();
    	// The operation name passed to the multi-value test defaults to "creation" when the
    	// request does not say what the import is for.
    	String operation = request.getParameter("csvImportFor")!=null ? request.getParameter("csvImportFor") : "creation"; // NO I18N
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        ArrayList unAuthorizedAttributeList = new ArrayList();
        List<String> keyLdapNameList = new ArrayList<String>(); 
        Set<String> extendedLdapList = ExtendedAttributesUtil.getDistinctMembersList("ATTRIB_LDAP_NAME");
        String domainName =  (String) bean.get("domainName");
        for (Object object : headerVector) {
        		
        	if(object.toString().isEmpty()){
        		request.setAttribute("importErrorMessage", (new JSONObject()).put("errorMsg", rb.getString("client.csv.CSVUserAction.an_empty_header_is_detected_please_remove_the_empty_header_and_import_again")));
        		return null;
        	}
        	
            //A.1
            Hashtable attributesdetails = userHandler.getAttributeDetails("ATTRIB_LDAP_NAME", object);
           // Branch A covers headers that resolve to a known attribute, other than the
           // remove-member-of IDs.
           if((!attributesdetails.isEmpty())&&(!Arrays.asList(REMOVE_MEMBER_OF_ATTRIB_ID).contains((Integer) attributesdetails.get("ATTRIB_ID"))) ){

                Long authActionId = null;
                Integer attribId = (Integer) attributesdetails.get("ATTRIB_ID");
                String ldapName = (String) attributesdetails.get("ATTRIB_LDAP_NAME");
                
                //A.2
                if (request.getAttribute("isModification") != null && ((String) request.getAttribute("isModification")).equals("true")) {
                    authActionId = (Long) attributesdetails.get("MODIFY_ID");
                } else {
                    authActionId = (Long) attributesdetails.get("ACTION_ID");
                }
                boolean isKeyLdap = Arrays.stream(CommonUtil.KEY_LDAP_NAMES).anyMatch(ldap -> ldap.equalsIgnoreCase(ldapName));
                // The bean check is skipped when there is no action ID, so such attributes count
                // as unauthorized-free.
                boolean isAuthorized = authActionId != null && bean.checkAuthorization(request, ldapName, authActionId, domainName);
                
                // Key LDAP names are never rejected here, even when unauthorized, because they
                // identify the objects to modify; attributes without an action ID pass as well.
                if (authActionId!=null && !isKeyLdap && !isAuthorized) {
                	unAuthorizedAttributeList.add(object);
                	continue;
                }
               
                //A.3
                if(extendedLdapList.contains(ldapName)){ 
	                // Extended attributes are always checked against MODIFY_ID in this domain,
	                // whether or not the import is a modification.
	                if (!ExtendedAttributesUtil.isAuthorized(request,ldapName,"MODIFY_ID",domainName)) {
	                    	unAuthorizedAttributeList.add(object);
	                    	continue;
	                    } else {
	                        if (attributeList.contains(attributesdetails) == false) {
	                            attributeList.add(attributesdetails);
	                        }
	                    }
	                	continue;
                }
                
                //A.4- not custom
                if (userHandler.isCustomAttribute(attribId) == false) {
                	// An unauthorized key LDAP name is recorded once in keyLdapNameList so later
                	// steps can tell it was only accepted as an identifier.
                	if(!isAuthorized && isKeyLdap) {
                		if(!keyLdapNameList.contains(ldapName))
                			keyLdapNameList.add(ldapName);
                	}
                    if (attributeList.contains(attributesdetails) == false) {
                        attributeList.add(attributesdetails);
                    }
                    continue;
                }
                
                //A.5- Else Custom Attributes
                //	A.5.1-STATIC
                else if ((userHandler.isCustomAttribute(attribId) == true) && (userHandler.isCustomMultiValueAttribute(attribId, ldapName, operation) == false)) {
                    if (attributeList.contains(attributesdetails) == false) {
                        attributeList.add(attributesdetails);
                    }
                    continue;
                } //A.5.2- Multi Value	
                else if (cMAList != null && (userHandler.isCustomMultiValueAttribute(attribId, ldapName, operation) == true)) {
                    if (cMAList.contains(attributesdetails) == false) {
                        cMAList.add(attributesdetails);
                    }
                    continue;
                }

                //A.5.3- Search and change attributes	  
                customAttributeNames.add(object);
                configuredCustomAttrList.add(object);
            } //B- "removeMemberOf" column: accepted only when removing members is authorized for the object type
            else if (object.toString().equalsIgnoreCase("removeMemberOf")) {
                String objectClass = (String) bean.get("objectClass");
                //do not add the "removeMemberOf" column in CustomAttributeList for OU
                if (objectClass.equalsIgnoreCase("CSVOUListener")) {
                    unAuthorizedAttributeList.add(object);
                } else {
                    Long authActionId = null;
                    Boolean isRemAuthorized = false;
                    
                    boolean isModify = (request.getAttribute("isModification") != null && ((String) request.getAttribute("isModification")).equals("true"));
                    switch (objectClass) {
                        case "CSVGroupListener":
                            if(isModify){
                                 isRemAuthorized = ClientAuthorizationUtil.isAuthorized(request, domainName, (long) 1099);    	//No I18N
                             } else {
                                 isRemAuthorized = ClientAuthorizationUtil.isAuthorized(request, domainName, (long) 5610);  	//No I18N
                             }
                             break;

                        case "CSVComputerListener":
                            if(isModify){
                                isRemAuthorized = ClientAuthorizationUtil.isAuthorized(request, domainName, (long) 1702);	//No I18N
                            } else{
                                isRemAuthorized = ClientAuthorizationUtil.isAuthorized(request, domainName, (long) 6007);	//No I18N
                            }
                            break;

                        case "CSVContactListener":
                            if(isModify){
                                isRemAuthorized = ClientAuthorizationUtil.isAuthorized(request, domainName, (long) 5138);	//No I18N
                            } else {
                                isRemAuthorized = ClientAuthorizationUtil.isAuthorized(request, domainName, (long) 5051);	//No I18N
                            }
                            break;

                        case "CSVUserListener":
                            if(isModify){
                                isRemAuthorized = ClientAuthorizationUtil.isAuthorized(request, domainName, (long) 1234);	//No I18N
                            } else{
                                isRemAuthorized = ClientAuthorizationUtil.isAuthorized(request, domainName, (long) 1433);	//No I18N
                            }
                            break;
                    }
                    if(!isRemAuthorized){
                    	unAuthorizedAttributeList.add(object);
                    }
                    else if (customAttributeNames.contains(object) == false) {
                        customAttributeNames.add(object);
                    }
                }
            } else if (customAttributeNames.contains(object) == false) {
                customAttributeNames.add(object);
            }
        }
        bean.set("keyLdapNameList", keyLdapNameList);
        return unAuthorizedAttributeList;
    }

    /**
     * Returns the action ID that governs an LDAP name: MODIFY_ID for a modification when one is
     * set, otherwise ACTION_ID, and null for an unknown name.
     */
    private Long getAttribIdfromLdapName(AddUserHandler userHandler, String ldapName, HttpServletRequest request) {

        Hashtable attributesdetails = userHandler.getAttributeDetails("ATTRIB_LDAP_NAME", ldapName);
        Long authActionId = null;
        if (!attributesdetails.isEmpty()) {
            if (request.getAttribute("isModification") != null && ((String) request.getAttribute("isModification")).equals("true") && attributesdetails.get("MODIFY_ID") != null) {
                authActionId = (Long) attributesdetails.get("MODIFY_ID");
            } else {
                authActionId = (Long) attributesdetails.get("ACTION_ID");
            }
        }

        return authActionId;
    }

    public boolean isAuthorizedMemberOf(Vector headerVector, ArrayList<Vector> list, HttpServletRequest request, String domainName, AdventNetResourceBundle rb, AddUserHandler userHandler) {
        // Checks the memberOf column, as opposed to removeMemberOf.
        return isAuthorizedMemberOf(headerVector, list, request, domainName, rb, userHandler, false);
    }

    /**
     * Verifies that every group named in the memberOf (or, with isRemoveAttr, the removeMemberOf)
     * column is one this login may use in the domain, honouring OU-based delegation and the
     * attribute's action ID. A missing column passes. A refusal writes a message naming the group
     * and row; an exception returns false without a message.
     */
    public boolean isAuthorizedMemberOf(Vector headerVector, ArrayList<Vector> list, HttpServletRequest request, String domainName, AdventNetResourceBundle rb, AddUserHandler userHandler, boolean isRemoveAttr) {
        try {
            int memberOfHeaderIndex = -1;
            if (isRemoveAttr) {
                memberOfHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "removeMemberOf");
            } else {
                memberOfHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "memberOf");
            }
            boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")); // No I18N
            Long attribActionId = getAttribIdfromLdapName(userHandler, isRemoveAttr ? "removeMemberOf" : "memberOf", request);
            if (memberOfHeaderIndex == -1) {
                return true;
            }
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject groupAuthorizationDetails = FcLayoutAuth.isAuthorizedGroups(memberOfHeaderIndex, list, loginId, domainName, false, isRemoveAttr, attribActionId,isOUDelegation,FcExecuteFormFlow.getAuthObject(request));
            boolean isAllGroupsAuthorized = groupAuthorizationDetails.getBoolean("isAllGroupsAuthorized");
            if (isAllGroupsAuthorized) {
                return true;
            } else {
                JSONObject errorString = new JSONObject();
                String groupName = groupAuthorizationDetails.getString("groupName");
                int rowIndex = groupAuthorizationDetails.getInt("rowIndex");
                String error = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.group_name_is_not_authorized"), groupName, rowIndex);
                errorString.put("errorMsg", error);
                request.setAttribute("importErrorMessage", errorString);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Verifies every object in the member column against the session's auth object, OU delegation
     * and member action ID; a missing column passes, and a refusal writes a message with the
     * member name and row.
     */
    public boolean isAuthorizedMember(Vector headerVector, ArrayList<Vector> list, HttpServletRequest request, String domainName, AdventNetResourceBundle rb, AddUserHandler userHandler) {
        int memberHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "member");
        try {
            if (memberHeaderIndex == -1) {
                return true;
            }
            boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")); // No I18N
            Long attribActionId = getAttribIdfromLdapName(userHandler, "member", request);
            JSONObject memberAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(memberHeaderIndex, list, FcExecuteFormFlow.getAuthObject(request), false, null,isOUDelegation,attribActionId);
            boolean isAllMembersAuthorized = memberAuthorizationDetails.getBoolean("isAllMembersAuthorized");
            if (isAllMembersAuthorized) {
                return true;
            } else {
                JSONObject errorString = new JSONObject();
                String memberName = memberAuthorizationDetails.getString("memberName");
                int rowIndex = memberAuthorizationDetails.getInt("rowIndex");
                String error = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.member_name_is_not_authorized"), memberName, rowIndex);
                errorString.put("errorMsg", error);
                request.setAttribute("importErrorMessage", errorString);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks the columns that reference other objects: managedBy, authOrig and unauthOrig with the
     * member check, and manager, altRecipient, publicDelegates and sendAs with the user check. The
     * first refused value writes a message and returns false. An exception in the managedBy step
     * is printed and the other columns are still checked; an exception in the loop is printed and
     * the method returns true.
     */
    public boolean isAuthorizedUser(Vector headerVector, ArrayList<Vector> list, HttpServletRequest request, String domainName, Long loginId, AdventNetResourceBundle rb, AddUserHandler userHandler) {
        boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")); // No I18N
        try {
            int managedByIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "managedBy");
            if (managedByIndex != -1) {
                Long attribActionId = getAttribIdfromLdapName(userHandler, "managedBy", request);
                JSONObject managedByAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(managedByIndex, list, FcExecuteFormFlow.getAuthObject(request), false, loginId, isOUDelegation, attribActionId);
                boolean isAuthorized = managedByAuthorizationDetails.getBoolean("isAllMembersAuthorized");
                if (!isAuthorized) {
                    JSONObject errorString = new JSONObject();
                    String memberName = managedByAuthorizationDetails.getString("memberName");
                    int rowIndex = managedByAuthorizationDetails.getInt("rowIndex");
                    String error = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.managedBy_name_is_not_authorized"), memberName, rowIndex);
                    errorString.put("errorMsg", error);
                    request.setAttribute("importErrorMessage", errorString);
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] csvHeaders = {"manager", "authOrig", "unauthOrig", "altRecipient", "publicDelegates", "sendAs"};
        try {
            // One Hashtable is passed to every user check in the loop, shared across all
            // user-valued columns of this import.
            Hashtable domainOUList = new Hashtable();
            for (int headers = 0; headers < csvHeaders.length; headers++) {
                int managerHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, csvHeaders[headers]);
                Long attribActionId = getAttribIdfromLdapName(userHandler, csvHeaders[headers], request);
                if (managerHeaderIndex != -1) {
                    if (csvHeaders[headers].equalsIgnoreCase("authOrig") || csvHeaders[headers].equalsIgnoreCase("unauthOrig")) {
                        JSONObject objectAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(managerHeaderIndex, list, FcExecuteFormFlow.getAuthObject(request), false, loginId, isOUDelegation, attribActionId);
                        boolean isAllObjectsAuthorized = objectAuthorizationDetails.getBoolean("isAllMembersAuthorized");
                        if (!isAllObjectsAuthorized) {
                            JSONObject errorString = new JSONObject();
                            String objectName = objectAuthorizationDetails.getString("memberName");
                            int rowIndex = objectAuthorizationDetails.getInt("rowIndex");
                            String error = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.object_name_is_not_authorized"), objectName, rowIndex);
                            errorString.put("errorMsg", error);
                            request.setAttribute("importErrorMessage", errorString);
                            return false;
                        }
                    } else {
                        HashMap ouAndExcludeMap = null;
                        // With OU-based delegation on and a non-zero action ID, user values are
                        // limited to the OUs (minus exclusions) delegated for that action;
                        // otherwise no map is passed.
                        if (isOUDelegation && attribActionId != null && attribActionId != 0) {
                            ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, attribActionId, FcExecuteFormFlow.getAuthObject(request));
                        }
                        JSONObject userAuthorizationDetails = FcLayoutAuth.isAuthorizedUser(managerHeaderIndex, list, FcExecuteFormFlow.getAuthObject(request), domainOUList, false, loginId, ouAndExcludeMap);
                        boolean isAllUsersAuthorized = userAuthorizationDetails.getBoolean("isAllUsersAuthorized");
                        if (!isAllUsersAuthorized) {
                            JSONObject errorString = new JSONObject();
                            String userName = userAuthorizationDetails.getString("userName");
                            int rowIndex = userAuthorizationDetails.getInt("rowIndex");
                            // The message names the column as well as the user and row, since
                            // several columns share this check.
                            String error = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.user_name_is_not_authorized"), userName, csvHeaders[headers], rowIndex);
                            errorString.put("errorMsg", error);
                            request.setAttribute("importErrorMessage", errorString);
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return true;
    }

    /**
     * Verifies each row's OUName against the OUs this login may use. The list comes from the
     * delegated OU map's keys when OU-based delegation is on, from the auth object's domain map
     * otherwise, and from the login's OU list when there is no auth object. A null or empty list
     * skips the check and passes; an exception returns false.
     */
    public boolean isAuthorizedOUName(Vector headerVector, ArrayList<Vector> list, HttpServletRequest request, String domainName, Long loginId, AdventNetResourceBundle rb, AddUserHandler userHandler) {
        try {
            int OUNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "OUName");
            if (OUNameHeaderIndex == -1) {
                return true;
            }
            ADMPAuthObject authObject = FcExecuteFormFlow.getAuthObject(request);
            Long ouNameActionId = getAttribIdfromLdapName(userHandler, "OUName", request);
            ArrayList ouList = null;
            HashMap ouAndExcludeMap = null;

            if (authObject != null) {
                if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                    ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, ouNameActionId, authObject);
                    if (ouAndExcludeMap != null) {
                        ouList = new ArrayList(ouAndExcludeMap.keySet());
                    }
                } else {
                    Hashtable authorizedDomainOUHash = authObject.getDomainOUsMap();
                    ouList = (ArrayList) authorizedDomainOUHash.get(domainName);
                }
            } else {
                ouList = HelpdeskUtil.getOUList(domainName, loginId);
            }

            if (ouList != null && ouList.size() != 0) {
                String defaultDomainNamingContext = DomainUtil.getDefaultNamingContext(domainName);
                JSONObject OUNameAuthorizationDetails = FcLayoutAuth.isAuthorizedOUNames(OUNameHeaderIndex, list, ouList, defaultDomainNamingContext, true, false, ouAndExcludeMap);
                boolean isAllOusAuthorized = OUNameAuthorizationDetails.getBoolean("isAllOusAuthorized");
                if (isAllOusAuthorized) {
                    return true;
                } else {
                    JSONObject errorString = new JSONObject();
                    String ouName = OUNameAuthorizationDetails.getString("ouName");
                    int rowIndex = OUNameAuthorizationDetails.getInt("rowIndex");
                    String error = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.ou_name_is_not_authorized"), ouName, rowIndex);
                    errorString.put("errorMsg", error);
                    request.setAttribute("importErrorMessage", errorString);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Case-insensitive order used both to sort the header copy and to binarySearch it, which must
     * agree for the search to work.
     */
    protected static class ObjectEqualsComparision implements Comparator<String> {

        @Override
        public int compare(String string1, String string2) {
            return string1.compareToIgnoreCase(string2);
        }
    }

    /**
     * Removes staged rows: with a selection criteria from the bean it deletes what that criteria
     * selects, otherwise it deletes by the staging set's entry in ADSMAUUserCreation. Exceptions
     * are only printed.
     */
    public void deleteUser(CSVUserBean bean) {
        try {
            Criteria crit = bean.getUserOperationCriteria();
            Long userCreationID = (Long) bean.get("userCreationID");

            String tableName = USER_ATTRIBUTE_TABLE;
            if (crit == null) {
                tableName = "ADSMAUUserCreation";
                crit = new Criteria(new Column(tableName, "USER_CREATION_ID"), userCreationID, QueryConstants.EQUAL);
            }

            CommonUtil.getPersistence().delete(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies bulk permission, applies-to and type changes to the rows posted as "userIndex" and
     * recomputes each row's NTFS validation message. Related rows are fetched once per table,
     * filtered per index in memory, and every check appends to that row's error array before it is
     * stored in VALIDATION_STATUS_MESSAGE. The applies-to/type update runs last, so validation
     * uses the new values computed in memory. Exceptions are only printed.
     */
    public void modifyPermission(CSVUserBean bean, HttpServletRequest request) {
        try {
            String permissionText = request.getParameter("permission");
            String appliesTo = request.getParameter("appliesTo");
            String type = request.getParameter("type");
            String domainName = request.getParameter("domainName");

            Long userCreationID = (Long) bean.get("userCreationID");
            ArrayList userIndexList = (ArrayList) bean.get("selectedSIDs");
            String[] selectedSIDsStr = request.getParameterValues("userIndex");
            // The rows come from the posted checkboxes; the value read from the bean on the line
            // above is replaced.
            userIndexList = new ArrayList(Arrays.asList(selectedSIDsStr));
            ArrayList<Hashtable> attributeList = (ArrayList<Hashtable>) bean.get("attributeList");
            String namingAttribute = "BULK_SAM_ACCOUNT_NAME";
            String namingTableName = "ADSMAUSamaccountName";
            HttpSession session = request.getSession();
            // The naming column defaults to sAMAccountName and switches to the first attribute
            // whose column is either naming column, along with that attribute's table.
            for (Hashtable attribute : attributeList) {
                String columnName = (String) attribute.get("ATTRIB_COLUMN_NAME");
                if (columnName.equalsIgnoreCase("BULK_SAM_ACCOUNT_NAME") || columnName.equalsIgnoreCase("BULK_DISTINGUISHED_NAME")) {
                    namingAttribute = columnName;
                    namingTableName = (String) attribute.get("AU_TABLE_NAME");
                    break;
                }
            }
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

            Long userIndexes[] = new Long[userIndexList.size()];
            for (int i = 0; i < userIndexList.size(); i++) {
                userIndexes[i] = Long.parseLong((String) userIndexList.get(i));
            }
            UpdateQuery updateQuery = new UpdateQueryImpl(USER_ATTRIBUTE_TABLE);

            // "selectAPermissionText" means leave permissions unchanged. Otherwise the first
            // element's accessMask keys are read as numeric masks and converted to permission
            // strings, and when any result, the selected rows' existing permission rows are
            // deleted and one row per index and permission is added.
            if (!(permissionText.equalsIgnoreCase("selectAPermissionText"))) {
                JSONArray permissionarray = new JSONArray(request.getParameter("permission"));
                JSONObject permissionJson = (JSONObject) permissionarray.get(0);
                JSONObject accessMaskJson = (JSONObject) permissionJson.get("accessMask");
                Iterator it = accessMaskJson.keys();
                ArrayList maskList = new ArrayList();
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                while (it.hasNext()) {
                    Long maskValue = Long.valueOf((String) it.next());
                    maskList.add(maskValue);
                }
                maskList = FileServerMgmtUtil.getStringValueForPermission(maskList);
                if (!maskList.isEmpty()) {
                    Column col = Column.getColumn("ADSMAUPermissionDetails", "USER_INDEX");
                    Criteria indexcrit = new Criteria(col, userIndexes, QueryConstants.IN);
                    CommonUtil.getPersistence().delete(indexcrit);
                    for (int i = 0; i < (userIndexes.length); i++) {
                        for (Object object : maskList) {
                            String string = (String) object;
                            Row row = new Row("ADSMAUPermissionDetails");
                            row.set("USER_CREATION_ID", userCreationID);
                            row.set("USER_INDEX", userIndexes[i]);
                            row.set("BULK_PERMISSION", object);
                            dataObject.addRow(row);
                        }
                    }
                }
                CommonUtil.getPersistence().add(dataObject);
            }

            Criteria criteria = new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, "USER_INDEX"), userIndexes, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, "USER_CREATION_ID"), userCreationID, QueryConstants.EQUAL));
            updateQuery.setCriteria(criteria);
            // "nochange" leaves a column as it is; any other value is written for every selected
            // row.
            if (!(appliesTo.equalsIgnoreCase("nochange"))) {
                updateQuery.setUpdateColumn("APPLIES_TO", appliesTo);
            }
            if (!(type.equalsIgnoreCase("nochange"))) {
                updateQuery.setUpdateColumn("TYPE", type);
            }

            Table folderTable = Table.getTable("ADSMAUFolderPath");
            SelectQuery folderQuery = new SelectQueryImpl(folderTable);
            folderQuery.addSelectColumn(Column.getColumn("ADSMAUFolderPath", "*"));
            Criteria folderCrit = new Criteria(Column.getColumn("ADSMAUFolderPath", "USER_CREATION_ID"), userCreationID, QueryConstants.EQUAL);
            folderCrit = folderCrit.and(new Criteria(Column.getColumn("ADSMAUFolderPath", "USER_INDEX"), userIndexes, QueryConstants.IN));
            folderQuery.setCriteria(folderCrit);
            DataObject folderDataObject = CommonUtil.getPersistence().get(folderQuery);

            Table trusteeTable = Table.getTable("ADSMAUObjectSID");
            SelectQuery trusteeQuery = new SelectQueryImpl(trusteeTable);
            trusteeQuery.addSelectColumn(Column.getColumn("ADSMAUObjectSID", "*"));
            Criteria trusteeCrit = new Criteria(Column.getColumn("ADSMAUObjectSID", "USER_CREATION_ID"), userCreationID, QueryConstants.EQUAL);
            trusteeCrit = trusteeCrit.and(new Criteria(Column.getColumn("ADSMAUObjectSID", "USER_INDEX"), userIndexes, QueryConstants.IN));
            trusteeQuery.setCriteria(trusteeCrit);
            DataObject trusteeDataObject = CommonUtil.getPersistence().get(trusteeQuery);

            Table objectsTable = Table.getTable(namingTableName);
            SelectQuery objectsQuery = new SelectQueryImpl(objectsTable);
            objectsQuery.addSelectColumn(Column.getColumn(namingTableName, "*"));
            Criteria objCrit = new Criteria(Column.getColumn(namingTableName, "USER_CREATION_ID"), userCreationID, QueryConstants.EQUAL);
            objCrit = objCrit.and(new Criteria(Column.getColumn(namingTableName, "USER_INDEX"), userIndexes, QueryConstants.IN));
            objectsQuery.setCriteria(objCrit);
            DataObject objDataObject = CommonUtil.getPersistence().get(objectsQuery);

            Table baseTable = Table.getTable(USER_ATTRIBUTE_TABLE);
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(USER_ATTRIBUTE_TABLE, "USER_INDEX"));
            query.addSelectColumn(Column.getColumn(USER_ATTRIBUTE_TABLE, "USER_CREATION_ID"));
            query.addSelectColumn(Column.getColumn(USER_ATTRIBUTE_TABLE, "TYPE"));
            query.addSelectColumn(Column.getColumn(USER_ATTRIBUTE_TABLE, "APPLIES_TO"));
            Column creationID = Column.getColumn(USER_ATTRIBUTE_TABLE, "USER_CREATION_ID");
            Criteria cri = new Criteria(creationID, userCreationID, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, "USER_INDEX"), userIndexes, QueryConstants.IN));
            query.setCriteria(cri);
            DataObject dataObject = CommonUtil.getPersistence().get(query);

            Table permissionTable = Table.getTable("ADSMAUPermissionDetails");
            SelectQuery permissionQuery = new SelectQueryImpl(permissionTable);
            permissionQuery.addSelectColumn(Column.getColumn("ADSMAUPermissionDetails", "*"));
            Criteria permissionCrit = new Criteria(Column.getColumn("ADSMAUPermissionDetails", "USER_CREATION_ID"), userCreationID, QueryConstants.EQUAL);
            permissionCrit = permissionCrit.and(new Criteria(Column.getColumn("ADSMAUPermissionDetails", "USER_INDEX"), userIndexes, QueryConstants.IN));
            permissionQuery.setCriteria(permissionCrit);
            DataObject permissionDataObject = CommonUtil.getPersistence().get(permissionQuery);

            JSONArray errorMsgArr = new JSONArray();
            for (int i = 0; i < (userIndexes.length); i++) {
                // Each row starts with an empty error array, so messages from one row never carry
                // into the next.
                errorMsgArr = new JSONArray();
                Criteria c0 = new Criteria(Column.getColumn(USER_ATTRIBUTE_TABLE, "USER_INDEX"), userIndexes[i], QueryConstants.EQUAL);
                Criteria c1 = new Criteria(Column.getColumn("ADSMAUFolderPath", "USER_INDEX"), userIndexes[i], QueryConstants.EQUAL);
                Criteria c2 = new Criteria(Column.getColumn("ADSMAUObjectSID", "USER_INDEX"), userIndexes[i], QueryConstants.EQUAL);
                Criteria c3 = new Criteria(Column.getColumn("ADSMAUPermissionDetails", "USER_INDEX"), userIndexes[i], QueryConstants.EQUAL);
                Criteria c4 = new Criteria(Column.getColumn(namingTableName, "USER_INDEX"), userIndexes[i], QueryConstants.EQUAL);
                ArrayList folderList = new ArrayList();
                for (Iterator iterator = folderDataObject.getRows("ADSMAUFolderPath", c1); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    String folder = (String) row.get("BULK_FOLDER_PATH");
                    folderList.add(folder);
                }
                FileServerMgmtHandler.getBulkNTFSValidationErrorMessage("BULK_FOLDER_PATH", folderList, errorMsgArr, authObject, loginId, rb); //No I18N

                ArrayList sidList = new ArrayList();
                for (Iterator iterator = trusteeDataObject.getRows("ADSMAUObjectSID", c2); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    String sid = (String) row.get("BULK_OBJECT_SID");
                    sidList.add(sid);
                }
                FileServerMgmtHandler.getBulkNTFSValidationErrorMessage("BULK_SAM_ACCOUNT_NAME", sidList, errorMsgArr, authObject, loginId, rb); //No I18N

                ArrayList permissionList = new ArrayList();
                for (Iterator iterator = permissionDataObject.getRows("ADSMAUPermissionDetails", c3); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    String permission = (String) row.get("BULK_PERMISSION");
                    permissionList.add(permission);
                }
                FileServerMgmtHandler.getBulkNTFSValidationErrorMessage("BULK_PERMISSION", permissionList, errorMsgArr, authObject, loginId, rb);  //No I18N

                //naming attribute values of this row, in lower case
                ArrayList<String> namingAttributeValueList = new ArrayList();
                for (Iterator iterator = objDataObject.getRows(namingTableName, c4); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    String name = (String) row.get(namingAttribute);
                    // Names are lower-cased so the comparison with directory objects ignores case.
                    namingAttributeValueList.add(name.toLowerCase());
                }
                ArrayList objectList = FileServerMgmtHandler.getBulkNTFSobjectListFromDB(namingAttributeValueList, domainName);
                String namingColumn = "";
                //get invalid users list
                JSONArray invalidUsersArr = new JSONArray();
                // Every name found in the directory is removed from the list, and what remains is
                // reported as invalid. Example: rows naming u1 and u2 where only u1 is found
                // report u2.
                for (int j = 0; j < objectList.size(); j++) {
                    Properties prop = (Properties) objectList.get(j);
                    namingColumn = namingAttribute.equalsIgnoreCase("BULK_DISTINGUISHED_NAME") ? "DISTINGUISHED_NAME" : "SAM_ACCOUNT_NAME";
                    String objectName = prop.getProperty(namingColumn).toLowerCase();
                    if (namingAttributeValueList.contains(objectName)) {
                        namingAttributeValueList.remove(objectName);
                    }
                }
                if (!namingAttributeValueList.isEmpty()) {
                    for (String obj : namingAttributeValueList) {
                        invalidUsersArr.put(obj);
                    }
                }
                if (invalidUsersArr.length() > 0) {
                    JSONObject errorMsgObj = new JSONObject();
                    errorMsgObj.put("invalidUsersArr", invalidUsersArr);
                    errorMsgArr.put(errorMsgObj);
                }

                Row row = dataObject.getRow(USER_ATTRIBUTE_TABLE, c0);
                // Type and applies-to are validated with the new value when one was chosen, and
                // with the stored value when "nochange" was posted.
                String typeValue = (String) row.get("TYPE");
                if (!type.equalsIgnoreCase("nochange")) {
                    typeValue = type;
                }
                FileServerMgmtHandler.getBulkNTFSValidationErrorMessage("TYPE", typeValue, errorMsgArr, rb);

                String appliesToValue = (String) row.get("APPLIES_TO");
                if (!appliesTo.equalsIgnoreCase("nochange")) {
                    appliesToValue = appliesTo;
                }
                FileServerMgmtHandler.getBulkNTFSValidationErrorMessage("APPLIES_TO", appliesToValue, errorMsgArr, rb);
                UpdateQuery update = new UpdateQueryImpl(USER_ATTRIBUTE_TABLE);
                update.setCriteria(c0);
                update.setUpdateColumn("VALIDATION_STATUS_MESSAGE", errorMsgArr.toString());
                CommonUtil.getPersistence().update(update);
            }

            // The staged applies-to/type values are written only after every row's validation
            // message has been stored.
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the page's checkbox state into the bean's selection lists. "selectAllUsersStr" true
     * clears the deselected list and false clears the selected list. Each posted "userIndex" is
     * added to the selected list and dropped from the deselected one. Each ID in
     * "deSelectedSIDsStr" not ticked on this page moves to the deselected list. Example: ticked 3
     * and 5 with deSelectedSIDsStr "3,7" keeps 3 selected and moves 7 to deselected. Exceptions,
     * such as a non-numeric ID, are only printed.
     */
    public void checkAndSetSelectAllObjectUsers(HttpServletRequest request, CSVUserBean bean) {
        try {
            String selectAllUsers = request.getParameter("selectAllUsersStr");
            ArrayList deSelectedSIDs = (ArrayList) bean.get("deSelectedSIDs");
            ArrayList selectedSIDs = (ArrayList) bean.get("selectedSIDs");
            if (selectAllUsers != null && !selectAllUsers.equals("")) {
                if (selectAllUsers.equals("true")) {
                    deSelectedSIDs.clear();
                } else if (selectAllUsers.equals("false")) {
                    selectedSIDs.clear();
                }
                bean.set("selectAllUsers", selectAllUsers);

            }

            String[] selectedSIDsStr = request.getParameterValues("userIndex");
            ArrayList currentlySelected = new ArrayList();
            for (int i = 0; selectedSIDsStr != null && i < selectedSIDsStr.length; i++) {
                Long userIndex = Long.valueOf(selectedSIDsStr[i]);
                currentlySelected.add(userIndex);
                if (!selectedSIDs.contains(userIndex)) {
                    selectedSIDs.add(userIndex);
                }

                int index = deSelectedSIDs.indexOf(userIndex);
                if (index != -1) {
                    // remove by position, since indexOf already found where the Long sits.
                    deSelectedSIDs.remove(index);
                }
            }

            String deSelectedSIDsStr = request.getParameter("deSelectedSIDsStr");
            if (deSelectedSIDsStr != null) {
                StringTokenizer token = new StringTokenizer(deSelectedSIDsStr, ",");
                while (token.hasMoreTokens()) {
                    String str = (String) token.nextElement();
                    Long objectGuid = Long.parseLong(str);
                    if (currentlySelected.contains(objectGuid) == false) {
                        if (!deSelectedSIDs.contains(objectGuid)) {
                            deSelectedSIDs.add(objectGuid);
                        }
                        if (selectedSIDs.contains(objectGuid)) {
                            // The argument is a Long, so this is remove(Object), which drops the
                            // value rather than an element at that position.
                            selectedSIDs.remove(objectGuid);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams a sample CSV from under the server directory as a download. Only paths starting with
     * /help/ or /webapps/adsm/html/ and containing no ".." are served; any other path forwards to
     * /403Error.do. It returns null after writing the file, and also on any exception.
     */
    public ActionForward sampleCSV(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String path = request.getParameter("path");
            if ((path.startsWith("/help/") || path.startsWith("/webapps/adsm/html/")) && !path.contains("..")) {
                String fileName = request.getParameter("fileName");
                response.setContentType("application/octet-stream");
                // URLEncoder turns spaces into "+", which is then swapped for %20 so the header
                // carries the encoded space. Example: "bulk user.csv" becomes bulk%20user.csv.
                response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
                Properties prop = System.getProperties();
                FileInputStream in = new FileInputStream(new File(prop.getProperty("server.dir") + path));
                ServletOutputStream out = response.getOutputStream();
                byte[] outputByte = new byte[4096];
                int length;
                // Copies in 4096-byte chunks until read reports no more bytes.
                while ((length = in.read(outputByte)) > 0) {
                    out.write(outputByte, 0, length);
                }

                in.close();

                out.flush();
                out.close();
                return null;
            } else {
                return new ActionForward("/403Error.do");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Exports the status of the bulk run as a Jasper report of the type in "reportType". Columns
     * are the attributes selected for the run plus the creation status and message; the action
     * label, report ID and file name depend on the object class and on whether the run was a
     * modification. Rows 1 to ImportCount are fetched, passwords are masked or filled in from a
     * per-run temp table, and the export is audited when enabled.
     */
    public ActionForward exportBulkLayoutMgmtStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());

            CSVUserBean userBean = (CSVUserBean) form;
            String domainName = (String) userBean.get("domainName");
            Long userCreationID = (Long) userBean.get("userCreationID");
            ArrayList resultAttributeList = (ArrayList) userBean.get("resultAttributeList");
            ArrayList attrLst = (ArrayList) userBean.get("attributeList");
            CSVUserListener listener = (CSVUserListener) userBean.getListener();
            List validSelectedList = Arrays.asList(listener.getValidSelected());
            String keyLdapName = listener.getKeyLdapName()!=null ? listener.getKeyLdapName() : "";
            String validationStatusMessage = "validationStatusMessage";
            ArrayList attributeList = new ArrayList();
            for (Object obj : attrLst) {
                Hashtable attrTable = (Hashtable) obj;
                String ldapName = (String) attrTable.get("ATTRIB_LDAP_NAME");
                // The validation status column is never exported, and only attributes chosen for
                // the run or the key LDAP name are kept.
                if(ldapName.equalsIgnoreCase(validationStatusMessage)) continue;
                if (!validSelectedList.contains(ldapName) && !ldapName.equalsIgnoreCase(keyLdapName)) continue;
                attributeList.add(attrTable);
            }

            // The result columns contribute only the creation status and message, appended after
            // the attribute columns.
            for (Iterator iterator = resultAttributeList.iterator(); iterator.hasNext();) {
                Hashtable attribTable = (Hashtable) iterator.next();
                String attribColName = (String) attribTable.get("ATTRIB_COLUMN_NAME");
                if (attribColName.equalsIgnoreCase("CREATION_STATUS") || attribColName.equalsIgnoreCase("CREATION_MESSAGE")) {
                    attributeList.add(attribTable);
                }
            }
            String reportType = request.getParameter("reportType");
            if (reportType == null) {
                reportType = "";
            }
            String basePath = request.getSession().getServletContext().getRealPath("/");
            String reportFileName = "";
            boolean isModify = false;
            if((userBean.get("isModification")!=null)&&(((String) userBean.get("isModification")).equals("true"))){
                isModify = true;
            }
            System.out.println("isMod: " + isModify);
            String action = "";
            String objectClass = (String) userBean.get("objectClass");
            Integer actionId;
            if ((objectClass != null) && (objectClass.equalsIgnoreCase("CSVContactListener"))) {
                if(isModify){
                    action = "jsp.UserManagement.UseAdmin.bulk_contact_modification";
                    actionId = ReportsUtil.BULK_CONTACT_MODIFICATION_REPORT_ID;
                    reportFileName = "BulkContactModificationStatus";
                } else{
                    action = "jsp.UserManagement.UserAdmin.create_bulk_contacts";
                    actionId = ReportsUtil.BULK_CONTACT_CREATION_REPORT_ID;
                    reportFileName = "BulkContactCreationStatus";
                }
            } else if ((objectClass != null) && (objectClass.equalsIgnoreCase("CSVGroupListener"))) {
                if(isModify){
                    action = "jsp.UserManagement.UseAdmin.bulk_group_modification";
                    actionId = ReportsUtil.BULK_GROUP_MODIFICATION_REPORT_ID;
                    reportFileName = "BulkGroupModificationStatus";
                } else {
                    action = "admp.deleg.hdt_deleg.cre_role.action_name.cre_group";                         
                    actionId = ReportsUtil.BULK_GROUP_CREATION_REPORT_ID;
                    reportFileName = "BulkGroupCreationStatus";
                }
            } else if ((objectClass != null) && (objectClass.equalsIgnoreCase("CSVComputerListener"))) {
                if (isModify) {
                    action = "admp.mgmt.comp_mgmt.mgmtname.bulk_comp_modification";
                    actionId = ReportsUtil.BULK_COMPUTER_MODIFICATION_REPORT_ID;
                    reportFileName = "BulkComputerModificationStatus";
                } else {
                    action = "admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_comp";
                    actionId = ReportsUtil.BULK_COMPUTER_CREATION_REPORT_ID;
                    reportFileName = "BulkComputerCreationStatus";
                }
            } else if ((objectClass != null) && (objectClass.equalsIgnoreCase("CSVOUListener"))) {
                if (isModify) {
                    action = "admp.deleg.hdt_deleg.cre_role.action_name.bulk_ou_modify";
                    actionId = ReportsUtil.BULK_OU_MODIFICATION_REPORT_ID;
                    reportFileName = "BulkOUModificationStatus";
                } else {
                    action = "admp.deleg.hdt_deleg.cre_role.action_name.cre_mod_ou";
                    actionId = ReportsUtil.BULK_OU_CREATION_REPORT_ID;
                    reportFileName = "BulkOUCreationStatus";
                }
            } else if( (objectClass != null) && (objectClass.equalsIgnoreCase("CSVPermissionListener")) ){
                action = "admp.mgmt.fileserver.mgmtname.modify_bulk_ntfs_permission";
                actionId = ReportsUtil.BULK_PERMISSION_MODIFICATION_REPORT_ID;
                reportFileName = "BulkPermissionModificationStatus";
            } else{
                if(isModify){
                    action = "admp.deleg.hdt_deleg.cre_role.action_name.bulk_user_modify";
                    actionId = ReportsUtil.BULK_USER_MODIFICATION_REPORT_ID;
                    reportFileName = "BulkUserModificationStatus";
                } else{
                    action = "admp.reports.report_actions.create_request.options.create_bulk_user";
                    actionId = ReportsUtil.BULK_USER_CREATION_REPORT_ID;
                    reportFileName = "BulkUserCreationStatus";
                }
            }

            Map inputParams = new HashMap();
            inputParams.put("actionText", rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_action"));
            inputParams.put("action", rb.getString(action));
            inputParams.put("domainName", domainName);
            inputParams.put("domainText", rb.getString("admp.common.text.domain"));
            inputParams.put("dateText", rb.getString("admp.reports_export.pageheader.generated_at"));
            inputParams.put("statusText", rb.getString("admp.common.text.status"));
            inputParams.put("loginId", loginId);
            AddUserHandler addUserHandler = AddUserHandler.getInstance();
            Criteria crit = userBean.getUserOperationCriteria();
            boolean forExport = true;
            // Fetches every imported row, from index 1 up to ImportCount, in export form, under
            // the bean's current criteria.
            ArrayList<Hashtable> userMgmtDetails = addUserHandler.getUserDetailsList(userCreationID, attributeList, 1, ((Long) userBean.get("ImportCount")).intValue(), null, crit, false, forExport, actionId);

            HashMap pwdMap = null;
            // The per-run table is named from the staging ID; for ID 42 it is
            // ADSMUserBUMDetails_42. Passwords are read from it only if its table definition
            // exists.
            String tempTable = "ADSMUserBUMDetails_" + String.valueOf(userCreationID);
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tempTable);
            if (td != null) {
                pwdMap = AddUserHandler.getFromBulkUserLayoutTempTable(tempTable);
            }
            // Row count is taken after conversion, so the audit records the number of rows
            // actually handed to the report.
            ArrayList list = getListForExport(userMgmtDetails, pwdMap);
            int exportCount = list.size();
            exportResults(reportFileName, reportType, list, attributeList, inputParams, request, response);
            if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
                DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.common.text.mgmt", action, actionId, "-", Boolean.FALSE, "UserModificationStatus." + reportType, reportType.toLowerCase(), "-", exportCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    private static ArrayList getListForExport(ArrayList<Hashtable> userMgmtDetails) {
        return getListForExport(userMgmtDetails, null);
    }
    
    /**
     * Flattens each fetched row into Properties keyed by staging column name. A null value becomes
     * "". A password is masked when hiding is on, otherwise replaced by the temp-table value for
     * that USER_INDEX when one exists. "Creation Status" entries are skipped. An exception stops
     * the loop and returns the rows converted so far.
     */
    private static ArrayList getListForExport(ArrayList<Hashtable> userMgmtDetails, HashMap pwdMap) {
        ArrayList exportDetails = new ArrayList();
        try {
            Iterator<Hashtable> itr = userMgmtDetails.iterator();
            while (itr.hasNext()) {
                Hashtable singleUserDetails = itr.next();
                Properties props = new Properties();
                ArrayList<Hashtable> userValues = (ArrayList) singleUserDetails.get("USER_VALUES");
                Long userIdx = (Long) singleUserDetails.get("USER_INDEX");
                for (Hashtable values : userValues) {
                    String attrLdapName = (String) values.get("ATTRIB_LDAP_NAME");
                    Integer relType = (Integer) values.get("RELATIONAL_TYPE");
                    String attrValue = "";
                    if (values.get("ATTRIB_VALUE") != null) {
                        attrValue = values.get("ATTRIB_VALUE").toString();
                    }
                    String colName = (String) values.get("ATTRIB_COLUMN_NAME");
                    if (attrLdapName.equalsIgnoreCase("password")) {
                        if (PasswordUtil.getHidePasswordValue()) {
                            attrValue = CommonUtil.getMaskValue();
                        } else if (pwdMap != null && userIdx != null) {
                            String pwdVal = (String) pwdMap.get(userIdx);
                            if (pwdVal != null) {
                                attrValue = pwdVal;
                            }
                        }
                    }
                    if (attrLdapName.equalsIgnoreCase("Creation Status")) {
                        continue;
                    }
                    props.put(colName, attrValue);
                }
                exportDetails.add(props);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exportDetails;
    }

    private static void exportResults(String reportFileName, String reportType, ArrayList list, ArrayList resultAttributeList, Map inputParams, HttpServletRequest request, HttpServletResponse response) {
        exportResults(reportFileName, reportType, list, null, resultAttributeList, inputParams, request, response);
    }

    /**
     * Builds the report from the UserModificationStatus.xml template: column widths come from the
     * attributes and data, the page is widened to fit, and header bands are chosen by export type.
     * Data is written to temp print files under product.home (or server.home) and then exported to
     * the response. Temp files are deleted on failure and after export; errors are only printed.
     */
    private static void exportResults(String reportFileName, String reportType, ArrayList list, ArrayList resultAttributeIDList, ArrayList resultAttributeList, Map inputParams, HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        JRArrayList tempJRReportList = new JRArrayList();
        Long loginId = null;
        Locale locale = I18NUtil.getDefaultLocale(request);
        boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
        try {
            String basepath = request.getSession().getServletContext().getRealPath("/");
            String reportFilePath = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + "UserModificationStatus.xml";
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String productHome = System.getProperty("product.home");
			if(productHome == null){
				productHome = System.getProperty("server.home");
			}
			// A random number below 1000 in the prefix keeps the temp files of concurrent exports
			// apart.
			String tmpJRReportFilePrefix= productHome + File.separator + "temp"+ File.separator + "jaspertemp" + File.separator + "ExportReport_"+ new Random().nextInt(1000)+"_";
            File file = new File(productHome + File.separator + "temp" +File.separator + "jaspertemp");
            file.mkdirs();
            loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JasperDesign jasperDesign = JRXmlLoader.load(reportFilePath);
            jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(reportFileName));
            JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
            JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign,locale,loginId);
            JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
            // The header band is cloned before fillBand adds columns to it, keeping a copy for CSV
            // and single-sheet exports.
            JRDesignBand defaultHeaderBand = (JRDesignBand) headerBand.clone();//for pdf header.csv header has to be controlled based on single sheet or not.
            JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
            int pageColumnWidth = jasperDesign.getColumnWidth();
            
            ArrayList attributelist=new ArrayList();
			for (Object attrObj: resultAttributeList) {
				Hashtable attrTable = (Hashtable) attrObj ;
				Properties props=new Properties();
				// An attribute without ATTRIB_ID is sent to the width calculation as ID 0.
				Integer attribId = attrTable.containsKey("ATTRIB_ID") ? ((Integer)attrTable.get("ATTRIB_ID")).intValue() : 0;
				props.put("ATTRIB_ID", attribId);
				props.put("ATTRIB_LDAP_NAME",(String)attrTable.get("ATTRIB_LDAP_NAME"));
				props.put("ATTRIB_DISP_NAME",(String)attrTable.get("ATTRIB_DISP_NAME"));
				props.put("TABLE_NAME","EMPTY");
				props.put("ATTRIB_COLUMN_NAME",(String)attrTable.get("ATTRIB_COLUMN_NAME"));
				if( ((String)attrTable.get("ATTRIB_LDAP_NAME")).equalsIgnoreCase("Creation Status") ) continue;
				attributelist.add(props);
			}
			// Without an explicit ID list the data rows themselves drive the width calculation.
			if(resultAttributeIDList == null){
				resultAttributeIDList = list;
			}
            Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist, resultAttributeIDList, new Hashtable(), reportType, request, new Hashtable(), -1, true, showSerialNo, rb);
            Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
            if (widthValue != null) {
                // The page column width is the widest total plus 2 for each remaining column and
                // one more, with the page 60 wider. Example: maxColumnWidth 500 with 4 entries
                // left gives 500 + 10 = 510 and a page of 570.
                pageColumnWidth = widthValue.intValue() + ((columnWidths.size() + 1) * 2); // 1 column space on either side.
                jasperDesign.setColumnWidth(pageColumnWidth);
                jasperDesign.setPageWidth(pageColumnWidth + 60);
            }
            JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType, rb, loginId, showSerialNo, locale);
            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
            boolean isCSVExport = ((reportType.toLowerCase()).indexOf("csv") != -1);
            JasperReport jasperReportBasedOnType = null;
            Hashtable exportParams = JRFieldDesignUtil.exportSettings();
            boolean isSingleSheet = false;
            int exportPerRowCount = exportParams.get("EXPORT_PER_ROW_COUNT") != null ? Integer.parseInt((String) exportParams.get("EXPORT_PER_ROW_COUNT")) : 0;
            // An export row count of 0 or -1 means the default batch size: 20000 rows for xls
            // types and 5000 otherwise; any other setting is used as is.
            int noOfObjToFetch =(exportPerRowCount == 0 || exportPerRowCount == -1 ) ? reportType.toLowerCase().indexOf("xls") != -1 ? 20000 : 5000 : exportPerRowCount ;
            // An xls export with the setting at -1 goes to a single sheet, which keeps the column
            // header band.
            if ((reportType.toLowerCase()).indexOf("xls") != -1 && exportPerRowCount == -1) {
            	isSingleSheet = true;
            }
            if (isCSVExport) {
                // CSV output uses the header band saved before filling; the report compiled
                // earlier is passed alongside it.
                jasperDesign.setColumnHeader(defaultHeaderBand);
                jasperReportBasedOnType = JasperCompileManager.compileReport(jasperDesign);
            } else {
                //non-CSV exports get an empty title band
                JRDesignBand titleBand = new JRDesignBand();
                titleBand.setHeight(0);
                jasperDesign.setTitle(titleBand);
                if(isSingleSheet){
                	jasperDesign.setColumnHeader(defaultHeaderBand);
                }
                jasperReportBasedOnType = JasperCompileManager.compileReport(jasperDesign);
            }
            int AddToPgNumber=0;
            ListUserDataProvider dataProvider = new ListUserDataProvider(list);
            AddToPgNumber = ReportExportUtil.writeDataToJasperPrintFile(tempJRReportList, tmpJRReportFilePrefix,	inputParams, list, new Hashtable(), AddToPgNumber, jasperReportBasedOnType, jasperReport, dataProvider, defaultHeaderBand, reportType, locale,isSingleSheet,showSerialNo,0,noOfObjToFetch,loginId);
        } catch (Exception e) {
            e.printStackTrace();
            tempJRReportList.deleteJRFiles();
            return;
        }
        try {
            ReportExportUtil.exportReport(reportType, request, response, tempJRReportList, reportFileName, loginId,locale);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            tempJRReportList.deleteJRFiles();
        }
    }

    // exports with an explicit value ID list used for the column width calculation
	public static void exportResultsForAttributes(String reportFileName, String reportType, ArrayList list, ArrayList resultValueIDList, ArrayList resultAttributeList, Map inputParams, HttpServletRequest request, HttpServletResponse response) {
		// Public form that passes its own value-ID list, so the width calculation does not fall
		// back to the data rows.
		exportResults(reportFileName, reportType, list, resultValueIDList, resultAttributeList, inputParams, request, response);
	}

}
