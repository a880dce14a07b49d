/*
 * Serves user-management requests from the web client. It lists and deletes directory users, runs
 * a multi-step bulk user creation, builds container trees, creates OUs with audit records, exports
 * reports, and answers JSON calls from the management result screens. Bulk creation state is
 * shared through the HttpSession: the login id, the domain (userCreationDomain), the batch key
 * (userCreationID), the ordered attribute descriptors (attributeList), the group list and the tree
 * model. A batch is built in this order: csvImport or addorUpdateUserDetails stages rows,
 * getUserDetails shows them, and validateUsers or applyTemplate adjusts them. addUser or
 * validateAndAddUser then start an AddUserListener, which is kept on the form bean so later
 * requests can poll or stop it. The JSON endpoints near the end look up an AbstractListener for
 * the requested reportId and pass the parsed params to it.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.model.DirectoryObject;
import com.adventnet.sym.adsm.common.server.refresh.RefreshHandler;
import com.adventnet.sym.adsm.common.server.reports.OUHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ApplyTemplateHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.MgmtController;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserTemplateHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserTemplateUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleExecutor;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportInputUtil;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeModel;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeNode;
import com.adventnet.sym.adsm.common.webclient.util.CSVReader;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * All User Management actions are handled here.
 */
public class UserAction extends DispatchAction {
    /**
     * Logger used by getMailBoxStores for FINE-level tracing; getAvailableMgmtActions declares a
     * local writer also named out, which hides this field inside that method.
     */
    Logger out = Logger.getLogger("ADMangLogger");
    /**
     * Holds the lazily created shared instance returned by getInstance. It is volatile so a thread
     * that sees a non-null reference also sees a fully constructed object, which the
     * double-checked locking below depends on. This instance is separate from any instance the
     * framework builds to dispatch requests.
     */
    private static volatile UserAction instance = null;

    /**
     * Method to get UserAction class instance
     *
     * @return
     */
    public static UserAction getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // class lock, stops two threads that both saw null from each constructing an instance.
        if (instance == null) {
            synchronized (UserAction.class) {
                if (instance == null) {
                    instance = new UserAction();
                }
            }
        }
        return instance;
    }

    /**
     * Deletes the selected users.
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward deleteUser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Deletes every user named by the repeated "user" request parameter in the domain given by
        // "domains". The request must carry at least one user value; otherwise getParameterValues
        // returns null and the loop cannot run.
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        String[] users = request.getParameterValues("user");
        String domainName = request.getParameter("domains");

        // Each deletion runs in request order. Nothing is caught here, so an exception from one
        // deletion stops the rest and propagates out of the action, and the success message is
        // never set.
        for (int i = 0; i < users.length; i++) {
            ADHandlerForMgmt.deleteUser(domainName, loginId, users[i]);
        }

        // After all deletions the page is rebuilt by calling list. list reads the singular
        // "domain" parameter, so unless the request also carries it, the listing falls back to the
        // login's selected domain.
        request.setAttribute("message", rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.successfully_deleted"));
        return list(mapping, form, request, response);
    }


    /**
     * Lists out user. Lists the user available in the domain in the particular OU.
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Builds the paged user listing. It resolves the domain, the page window and the sort and
        // search options, then forwards to "list".
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        String domainName = "";
        // An explicit "domain" parameter wins. Otherwise the domain currently selected for this
        // login is used, which getSelectedDomain must return as non-null Properties.
        if (request.getParameter("domain") != null) {
            domainName = request.getParameter("domain");
        } else {
            Properties selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);
            domainName = (String) selectedDomain.get("DOMAIN_NAME");
        }
        request.setAttribute("ListingDomain", domainName);
        try {
            ArrayList domainList = DomainUtil.getDomainList();
            request.setAttribute("domainList", domainList);
            String rangeStr = request.getParameter("RANGE");
            String isNavigate = request.getParameter("isNavigate");
            // Page size comes from the per-login default stored under the "ReportResult" key.
            // getMgmtResultRows and the other JSON endpoints update that same key when the user
            // navigates, so the two screens share one range setting.
            Integer range = ClientUtil.getDefaultRange(rangeStr, isNavigate, "ReportResult", loginId);
            request.setAttribute("RANGE", range);
            // Default window is the first page, for example 1..25 when the range is 25. When
            // FROM_INDEX is present, TO_INDEX must be present as well: new Long(null) throws
            // NumberFormatException, which the catch below swallows after some attributes are
            // already set.
            long startIndex = 1;
            long endIndex = new Long(range);
            if (request.getParameter("FROM_INDEX") != null) {
                startIndex = new Long(request.getParameter("FROM_INDEX")).longValue();
                endIndex = new Long(request.getParameter("TO_INDEX")).longValue();
            }
            request.setAttribute("FROM_INDEX", new Long(startIndex));
            request.setAttribute("TO_INDEX", new Long(endIndex));

            // Only the start index and the range reach the query. TO_INDEX is echoed to the page
            // but plays no part in which rows are fetched.
            ArrayList userList = getUserList(request, domainName, new Long(startIndex).intValue(), range, loginId);
            request.setAttribute("userList", userList);
            request.setAttribute("domainName", domainName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("list");
    }


    /**
     * Gets the user details. Returns the user details available in the domain from the AD.
     *
     * @param request
     * @param domainName
     * @param startIndex - Start Index
     * @param range      - Nuber of records.
     * @param loginId
     * @return
     */

    private ArrayList getUserList(HttpServletRequest request, String domainName, int startIndex, int range, Long loginId) {
        // Fetches one page of users and the matching total. Sort, search and OU scope come from
        // request parameters and are echoed back as attributes. On any exception it returns the
        // empty list created here and leaves recordsCount unset.
        Long recordsCount = null;
        ArrayList userList = new ArrayList();
        String searchPattern;
        try {
            // The sort column defaults to DISPLAY_NAME and the direction to the string "true".
            // Both are passed on as strings to UserHandler.getUserList.
            String columnName = "DISPLAY_NAME";
            if (request.getParameter("columnName") != null) {
                columnName = request.getParameter("columnName");
            }
            request.setAttribute("columnName", columnName);

            String ascending = "true";
            if (request.getParameter("ascending") != null) {
                ascending = request.getParameter("ascending");
            }
            request.setAttribute("ascending", ascending);

            // The search pattern is null when neither parameter is sent, meaning no filter.
            // searchChar takes priority and becomes a prefix match: "a" gives "a*".
            searchPattern = null;
            if (request.getParameter("searchChar") != null) {
                String s = request.getParameter("searchChar");
                searchPattern = s + "*";
                request.setAttribute("searchChar", s);
            } else if (request.getParameter("searchTxt") != null) {
                String searchText = request.getParameter("searchTxt");
                searchPattern = "";
                boolean flag = false;
                for (int i = 0; i < searchText.length(); i++) {
                    if (searchText.charAt(i) == '*') {
                        flag = true;
                    }
                }
                if (flag) {
                    searchPattern = searchText;
                } else {
                    searchPattern = "*" + searchText + "*";
                }
                request.setAttribute("searchTxt", searchText);
            }
            // The OU list limits both the page query and the count, so the total shown matches the
            // rows the login is allowed to see.
            ArrayList ouList = HelpdeskUtil.getOUList(domainName, loginId);
            // The login id is read again from the session here rather than taken from the loginId
            // argument; both come from the same attribute in every caller shown.
            userList = UserHandler.getUserList(domainName, searchPattern, columnName, ascending, startIndex, range, ouList, (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
            // The total is a separate count query with the same pattern and OU scope. It is not
            // derived from the page just fetched.
            recordsCount = new Long(CommonUtil.getUserCount(searchPattern, domainName, ouList));
            request.setAttribute("recordsCount", recordsCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userList;
    }


    /**
     * Puts the bulk page into its error state: the error panel is shown with the given text, the
     * introduction, attribute and details panels are hidden, and the button reads "add users".
     * Several branches of csvImport set these same five attributes inline instead of calling this.
     */
    private void setCsvImportException(HttpServletRequest request, String statusMessage, AdventNetResourceBundle rb) {
        request.setAttribute("importErrorMessage", statusMessage);
        request.setAttribute("introductionStyle", "display:none");
        request.setAttribute("importErrorStyle", "display:block");
        request.setAttribute("userAttributesPageStyle", "display:none");
        request.setAttribute("userDetailsPageStyle", "display:none");
        request.setAttribute("addButtonText", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.add_users"));
    }

    /**
     * Returns the status of csv imports . Imports all details from the CSV file based on the options provided and calculates it status.
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */

    public ActionForward csvImport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Imports a CSV into the current bulk-creation batch. The first line holds the attribute
        // names and every later line holds one user. Headers are checked against known attributes
        // and the user's permissions, values are mapped to column names, and rows are stored under
        // userCreationID. Any error returns to "bulkUser" with the error panel shown.
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        UserBean userBean = (UserBean) form;
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        // "browse" is the uploaded file. When its file name is null, stream stays null and is
        // handed to CSVReader unchanged.
        FormFile formFile = (FormFile) userBean.get("browse");
        String fileName = formFile.getFileName();
        // header is never changed after this line, so line numbers reported for bad rows always
        // count the header line.
        Boolean header = true;
        InputStream stream = null;
        Vector headerVector = new Vector();
        int headerSize = 0;
        Vector valuesVector = new Vector();
        StringBuilder message = new StringBuilder();
        // Workflow mode skips the per-action authorization check on standard attributes further
        // down. Extended and custom attributes are still checked.
        boolean isWorkflowMode = false;
        boolean ouPresent = false;
        if(userBean.get("mode") != null && "workflow".equalsIgnoreCase((String) userBean.get("mode"))) {
            isWorkflowMode = true;
        }
        String selectedDomainName = (String) session.getAttribute("userCreationDomain");
        if (fileName != null) {
            try {
                stream = formFile.getInputStream();
            } catch (Exception e) {
                message.append(e.getMessage());
                setCsvImportException(request, message.toString(), rb);
                return mapping.findForward("bulkUser");
            }
        }
        String fileEncoding = request.getParameter("fileEncoding");
        // The reader decodes with the client-chosen fileEncoding and uses the resource bundle for
        // its own messages.
        CSVReader csvReader = new CSVReader(stream, fileEncoding, rb);
        ArrayList<Vector> list = new ArrayList<Vector>();
        // The first line read is the header. An EOFException means the file has no lines at all:
        // the reader is closed, headerVector keeps its initial empty value, and the empty-file
        // check below reports it.
        try {
            headerVector = csvReader.getAllFieldsInLine();
        } catch (Exception headerVectorException) {
            if (!(headerVectorException instanceof EOFException)) {
                csvReader.close();
                setCsvImportException(request, headerVectorException.getMessage(), rb);
                return mapping.findForward("bulkUser");
            } else {
                csvReader.close();
            }
        }

        if (headerVector.isEmpty()) {
            setCsvImportException(request, rb.getString("admp.mgmt.csv_import.common.statmsg.empty_file_provide_ldap_attrib_values_separate_rows"), rb);
            return mapping.findForward("bulkUser");
        }

        // getAllFieldsInLine has no end-of-data return value, so the loop ends only when it
        // throws. EOFException is the normal end and just closes the reader; any other exception
        // aborts the import with its message shown.
        try {
            // Reads rows until the reader signals the end of the file
            while (true) {
                valuesVector = csvReader.getAllFieldsInLine();
                list.add(valuesVector);
            }
        } catch (EOFException eofexception) {
            csvReader.close();
        } catch (IOException e) {
            setCsvImportException(request, e.getMessage(), rb);
            return mapping.findForward("bulkUser");
        } catch (Exception valuesVectorException) {
            if (!(valuesVectorException instanceof EOFException)) {
                csvReader.close();
                setCsvImportException(request, valuesVectorException.getMessage(), rb);
                return mapping.findForward("bulkUser");
            } else {
                csvReader.close();
            }
        }

        //Check if records are available in the CSV file apart from the attribute column names.
        if (list.isEmpty()) {
            setCsvImportException(request, rb.getString("admp.mgmt.csv_import.common.statmsg.one_row_available_provide_both_ldap_attrib_header_values_in_consecutive_rows"), rb);
            return mapping.findForward("bulkUser");
        }


        // attributeList persists across imports and manual entries within the same batch. A second
        // CSV therefore extends the existing column set instead of replacing it.
        ArrayList<Hashtable> attributeList = (ArrayList<Hashtable>) session.getAttribute("attributeList");
        if (attributeList == null || attributeList.isEmpty()) {
            attributeList = new ArrayList<Hashtable>();
        }

        Long userCreationID = (Long) session.getAttribute("userCreationID");
        ArrayList unKnownAttribtesList = new ArrayList();
        ArrayList authorizedCustomAttribList = new ArrayList();
        // LDAP names of extended attributes. These need their own permission checks, both on the
        // header and on each value.
        Set<String> extendedLdapList = ExtendedAttributesUtil.getDistinctMembersList("ATTRIB_LDAP_NAME");
        
        if (headerVector != null) {
            ArrayList unAuthorizedAttributeList = new ArrayList();
            //Calculate the header count and validate the given attributes.
            headerSize = headerVector.size();
            // The bean flag records whether an earlier import brought an OUName column. When it is
            // set, the staged batch is reloaded: entry 0 holds the header descriptors under
            // USER_VALUES and entry 1 is the first user. ouPresent becomes true only if OUName is
            // still among those descriptors.
            Boolean isOUNameInCSV = (Boolean) userBean.get("isOUNameInCSV");
            if (isOUNameInCSV) {
                ArrayList<Hashtable> previousUserDetailsList = AddUserHandler.getInstance().getUserDetailsList(userCreationID, attributeList);
                if (previousUserDetailsList.size() > 1) {
                    Hashtable firstUserhashtable = previousUserDetailsList.get(1);
                    if (firstUserhashtable != null) {
                        Hashtable headerListHashtable = previousUserDetailsList.get(0);
                        ArrayList<Hashtable> headerList = (ArrayList<Hashtable>) headerListHashtable.get("USER_VALUES");
                        for (Hashtable headerHashtable : headerList) {
                            String ldapName = (String) headerHashtable.get("ATTRIB_LDAP_NAME");
                            if (ldapName.equalsIgnoreCase("OUName")) {
                                userBean.setOUNameInCSV(request, true);
                                ouPresent = true;
                            }
                        }
                    }
                }else{
                    userBean.setOUNameInCSV(request, false);
                    session.setAttribute("attributeList", new ArrayList());
                }
            }else{
                // For a first import, the new header itself decides whether the OU comes from the
                // file. The match on "OUName" ignores case.
                for(Object object : headerVector){
                    if(object.toString().equalsIgnoreCase("OUName")){
                        userBean.setOUNameInCSV(request, true);
                        ouPresent = true;
                    }
                }
            }
            
            // Read again because the branch above may have replaced the session list with a new
            // empty one.
            attributeList = (ArrayList<Hashtable>) session.getAttribute("attributeList");
            if (attributeList == null || attributeList.isEmpty()) {
                attributeList = new ArrayList<Hashtable>();
            }
            for (Object object : headerVector) {
                // An empty header cell would leave its column's values without an attribute name,
                // so the whole import is refused.
                if(object.toString().isEmpty()){
                    message = new StringBuilder();
                    message.append(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.get_empty_header_error"));
                    request.setAttribute("importErrorMessage", message.toString());
                    request.setAttribute("introductionStyle", "display:none");
                    request.setAttribute("importErrorStyle", "display:block");
                    request.setAttribute("userAttributesPageStyle", "display:none");
                    request.setAttribute("userDetailsPageStyle", "display:none");
                    request.setAttribute("addButtonText", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.add_users"));
                    return mapping.findForward("bulkUser");
                }
                // Looks the header up by LDAP name. An empty result means the name is not a known
                // attribute and it is handled as a custom attribute further down.
                Hashtable attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", object);
                if (!attributesdetails.isEmpty()) {
                    //This condition handles AD drivers attributes             
                    Long actionId = (Long)attributesdetails.get("ACTION_ID");
                    // A known attribute is allowed when it has no action id, when the login holds
                    // that action on the selected domain, or when the batch is in workflow mode.
                    if(actionId == null || ClientUtil.checkAuthorization(request, selectedDomainName, actionId.longValue()) || isWorkflowMode){
                        // An extended attribute needs its own authorization on top of the action
                        // check. contains keeps the same descriptor from being added twice when a
                        // later import repeats the column.
                        if(extendedLdapList.contains(object.toString())){
                          if(!ExtendedAttributesUtil.isAuthorized(request, object.toString(), "ACTION_ID", selectedDomainName)){
                            unAuthorizedAttributeList.add(object);
                          } else if(!attributeList.contains(attributesdetails)) {
                            attributeList.add(attributesdetails);
                          }
                        } else {
                          // Descriptors with an action id below 16000 become regular columns.
                          // Those above 16000 are recorded in authorizedCustomAttribList, so their
                          // values are stored as custom name/value pairs rather than in a column.
                          if(actionId != null){
                            if(!attributeList.contains(attributesdetails) && actionId < 16000){
                              attributeList.add(attributesdetails); 
                            }else if(actionId > 16000 ){
                              authorizedCustomAttribList.add(object);
                            }
                          }else {
                              // Known attributes without an action id are always accepted as
                              // columns, again at most once.
                              if(actionId == null && !attributeList.contains(attributesdetails)){
                                attributeList.add(attributesdetails);
                              }
                           }
                         }
                    }else {
                        unAuthorizedAttributeList.add(object);
                    }
                } else {
                    // An unknown header is kept as a custom attribute only if custom-attribute
                    // authorization passes for it. Otherwise it joins the unauthorized list, which
                    // rejects the whole file.
                    if(AddUserClientUtil.checkAuthorizationForCustomAttributes(request, selectedDomainName, object)){
                        unKnownAttribtesList.add(object);
                    }else {
                        unAuthorizedAttributeList.add(object);
                    }
                }
            }
            //If there is an unauthorized attribute then generate message.
            if (!unAuthorizedAttributeList.isEmpty()) {
                message = new StringBuilder();
                for (Object object : unAuthorizedAttributeList) {
                    if (unAuthorizedAttributeList.indexOf(object) != 0) {
                        message.append(", ");
                    }
                    message.append(object);
                }
                String str = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_not_authorized"), message.toString());
                request.setAttribute("importErrorMessage", str);
                request.setAttribute("introductionStyle", "display:none");
                request.setAttribute("importErrorStyle", "display:block");
                request.setAttribute("userAttributesPageStyle", "display:none");
                request.setAttribute("userDetailsPageStyle", "display:none");
                request.setAttribute("addButtonText", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.add_users"));
                return mapping.findForward("bulkUser");
            }
        }

        // Stored before the rows are converted, so the session holds the extended list even if a
        // row fails later. The template branch below adds OUName to this same list object, and the
        // session copy sees that change without another set call.
        session.setAttribute("attributeList", attributeList);
        ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable>();
        ArrayList customAttributesList = new ArrayList();
        boolean templatePresent = false;
        //Convert the values in the CSV file to a format that needs to be perserved in the database.
        if (headerVector != null && !list.isEmpty()) {
            // Values are matched to headers by position. A row with more fields than the header
            // makes headerVector.get throw ArrayIndexOutOfBoundsException, which is reported with
            // a line number. A shorter row just leaves the trailing attributes unset.
            for (Vector vector : list) {
                try {
                    Hashtable userDetails = new Hashtable();
                    ArrayList arrayList = new ArrayList();
                    for (int i = 0; i < vector.size(); i++) {
                        Object object = vector.get(i);
                        String headerObject = (String) headerVector.get(i);
                        // Regular columns are stored under the descriptor's ATTRIB_COLUMN_NAME.
                        // Only the descriptor whose LDAP name equals the header, ignoring case,
                        // receives the value; the loop visits every descriptor to find it.
                        if (!unKnownAttribtesList.contains(headerObject) && !authorizedCustomAttribList.contains(headerObject)) {
                            for (Hashtable hashtable : attributeList) {
                                String ldapName = (String) hashtable.get("ATTRIB_LDAP_NAME");
                                Integer relationalType = (Integer) hashtable.get("RELATIONAL_TYPE");
                                if(extendedLdapList.contains(headerObject)){
                                  // A single value that the login may not assign to an extended
                                  // attribute aborts the whole import, including rows that were
                                  // already converted.
                                  if(!ExtendedAttributesUtil.isAuthorizedValue(request, headerObject, object, "ACTION_ID", selectedDomainName)){
                                    String str = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attribute_have_restricted_permission"), headerObject);
                                    request.setAttribute("importErrorMessage", str);
                                    request.setAttribute("introductionStyle", "display:none");
                                    request.setAttribute("importErrorStyle", "display:block");
                                    request.setAttribute("userAttributesPageStyle", "display:none");
                                    request.setAttribute("userDetailsPageStyle", "display:none");
                                    request.setAttribute("addButtonText", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.add_users"));                                  
                                    return mapping.findForward("bulkUser");
                                  }
                                }
                                // Multi-valued attributes (relational type 1) are split on
                                // semicolons that are not preceded by a backslash. For example
                                // "a;b\;c" becomes "a" and "b\;c", and the backslash stays in the
                                // value.
                                if (relationalType == 1) {
                                    ArrayList l = new ArrayList();
                                    String str = (String) object;
                                    String multiValuesArray[] = str
                                            .split("(?<!\\\\);");
                                    for (String string : multiValuesArray) {
                                        l.add(string);
                                    }
                                    if (ldapName.equalsIgnoreCase(headerObject)) {
                                        userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), (Object) l);
                                    }
                                } else {
                                    if (ldapName.equalsIgnoreCase(headerObject)) {
                                        userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), object);
                                    }
                                }
                            }
                        } else {
                            //This handles the template name got from the CSV file, if it exist and if the user has authorization. 
                            String s = (String) object;
                            if (headerObject.equalsIgnoreCase("templateName")) {
                                Long id = UserTemplateHandler.getTemplateId(s);
                                if (id != null && UserTemplateHandler.isAuthorized(loginId, id)) {
                                    templatePresent = true;
                                    // A template carries a container, so OUName is added as a
                                    // column when the file lacks one, giving the template's
                                    // container a place in the row. Setting the flag means later
                                    // rows and later imports do not add it again.
                                    if (!(Boolean) userBean.get("isOUNameInCSV")) {
                                        Hashtable attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", "OUName");
                                        attributeList.add(attributesdetails);
                                        userBean.setOUNameInCSV(request, true);
                                    }
                                    Properties properties = new Properties();
                                    properties.setProperty("CUSTOM_ATTRIB_NAME",
                                            headerObject);
                                    properties.setProperty("CUSTOM_ATTRIB_VALUE",
                                            id.toString());
                                    arrayList.add(properties);
                                }
                            } else {
                                // Every other custom column is kept as a name/value pair on the
                                // row, with the value exactly as read.
                                Properties properties = new Properties();
                                properties.setProperty("CUSTOM_ATTRIB_NAME",
                                        headerObject);
                                properties.setProperty("CUSTOM_ATTRIB_VALUE",
                                        s);
                                arrayList.add(properties);
                            }
                        }
                    }
                    // userDetailsList and customAttributesList stay index-aligned: entry i of each
                    // comes from the same CSV row, which addUserDetailsList relies on.
                    userDetailsList.add(userDetails);
                    customAttributesList.add(arrayList);
                } catch (ArrayIndexOutOfBoundsException e) {
                    int vectorIndex = list.indexOf(vector);
                    if (header) {
                        vectorIndex = vectorIndex + 2;
                    } else {
                        vectorIndex++;
                    }
                    message = new StringBuilder();
                    String mesStr = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_line_in_csv_at_line_number"), vectorIndex, vector.size(), headerSize);
                    message.append(mesStr);
                    request.setAttribute("importErrorMessage", message.toString());
                    request.setAttribute("introductionStyle", "display:none");
                    request.setAttribute("importErrorStyle", "display:block");
                    request.setAttribute("userAttributesPageStyle", "display:none");
                    request.setAttribute("userDetailsPageStyle", "display:none");
                    request.setAttribute("addButtonText", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.add_users"));
                    return mapping.findForward("bulkUser");
                }
            }
        }
        // Persists the converted rows under the batch key. Nothing is stored when every row failed
        // to convert, although the attribute list was already saved.
        if (!userDetailsList.isEmpty()) {
            AddUserHandler.getInstance().addUserDetailsList(userCreationID, userDetailsList, attributeList, customAttributesList);
        }
        //Apply Template, if a template name is present in CSV File.
        if (templatePresent) {
            String domainName = (String) session.getAttribute("userCreationDomain");
            Properties domainProps = HDTDomainHandler.getConfiguredValues(domainName, loginId);
            String domainDNSName = domainProps.getProperty("DOMAIN_DNS_NAME");
            ArrayList<String> toBeRemovedAttributes = new ArrayList<String>();
            ArrayList<Hashtable> toBeUpdatedList = new ArrayList<Hashtable>();
            // Details for template id 0 are passed to every per-row applyTemplate call as the
            // present template.
            Hashtable presentTemplateDetails = UserTemplateHandler.getTemplateDetails(0L);
            userDetailsList = AddUserHandler.getInstance().getSimpleUserDetailsList(userCreationID, attributeList);
            Hashtable customAttributes = AddUserHandler.getInstance().getCustomAttributesList(userCreationID);
            for (Hashtable hashtable : userDetailsList) {
                Long userIndex = (Long) hashtable.get("USER_INDEX");
                Hashtable customValues = (Hashtable) customAttributes.get(userIndex);
                ArrayList l = (ArrayList) customValues.remove("templateName");
                if (l == null || l.isEmpty()) {
                    continue;
                }
                Long templateId = Long.parseLong((String) l.get(0));
                Hashtable toBeSetTemplateDetails = UserTemplateHandler.getTemplateDetails(templateId);
                // The Exchange defaults take the first entry of each session list. These lists
                // must already be in the session and non-empty, or the import fails with an
                // exception here.
                ArrayList mailServerDNs = (ArrayList) session.getAttribute("mailServerDNs");
                ArrayList mailBoxStoreDNs = (ArrayList) session.getAttribute("mailBoxStoreDNs");
                ArrayList msExchAdminGroupDNList = (ArrayList) session.getAttribute("msExchAdminGroupDNList");
                Hashtable exchangeDefault = new Hashtable();
                exchangeDefault.put("MAIL_SERVER", mailServerDNs.get(0));
                exchangeDefault.put("MAIL_BOX_STORE", mailBoxStoreDNs.get(0));
                exchangeDefault.put("MS_EXCH_ADMIN_GROUP", msExchAdminGroupDNList.get(0));
                // applyTemplate returns the updated row and adds to toBeRemovedAttributes the
                // column names the template drops. The row's position in the reloaded list is
                // passed along.
                Hashtable hash = ApplyTemplateHandler.applyTemplate(hashtable, attributeList, toBeSetTemplateDetails, presentTemplateDetails, domainName, domainDNSName, toBeRemovedAttributes, userDetailsList.indexOf(hashtable), exchangeDefault, loginId);
                setTemplateContainer(hash,toBeSetTemplateDetails, ouPresent);
                toBeUpdatedList.add(hash);
            }
            for (String string : toBeRemovedAttributes) {
                Hashtable hashtable = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_COLUMN_NAME", string);
                // A removal is skipped when the looked-up descriptor is empty or is not in the
                // list. Because && binds tighter than ||, this reads as (non-null and empty) or
                // not-contained.
                if (hashtable != null && hashtable.isEmpty() || !attributeList.contains(hashtable)) {
                    continue;
                }
                attributeList.remove(hashtable);
            }
            // The rows are written back with the trimmed attribute list. The per-row template ids
            // are then cleared so a later step does not apply them again.
            AddUserHandler.getInstance().updateUserDetailsList(userCreationID, toBeUpdatedList, attributeList);
            AddUserHandler.getInstance().removeTemplateIds(userCreationID);
        }

        // The success state shows the staged-users panel and turns the button into "add more".
        request.setAttribute("importErrorMessage", "Successfully Imported Values");
        request.setAttribute("introductionStyle", "display:none");
        request.setAttribute("importErrorStyle", "display:none");
        request.setAttribute("userAttributesPageStyle", "display:none");
        request.setAttribute("userDetailsPageStyle", "display:block");
        request.setAttribute("addButtonText", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.add_more"));
        return mapping.findForward("bulkUser");
    }

    /**
     * Copies the template's container into the row's OU_NAME, but only when the CSV supplied no
     * OU. The row hash must carry a USER_VALUES hashtable. Any failure, such as a missing
     * USER_VALUES or a null container (Hashtable rejects null values), is printed and the row is
     * left unchanged.
     */
    public void setTemplateContainer(Hashtable hash, Hashtable toBeSetTemplateDetails, boolean ouPresent){
        if(!ouPresent){
            try{
                String container = (String) toBeSetTemplateDetails.get("container");
                System.out.println("Container: "+container);
                Hashtable hashtable = (Hashtable) hash.get("USER_VALUES");
                hashtable.put("OU_NAME", container);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    
    /**
     * Shows the staged rows of the current batch. When a template is set and the rows came with an
     * OU column, empty OUs are filled in first, both in the database and in the rows being shown.
     * The list of custom attribute names for the column headers is also built here.
     */
    public ActionForward getUserDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            HttpSession session = request.getSession();
            UserBean bean = (UserBean) form;
            Properties properties = null;
            String domainName = (String) session.getAttribute("userCreationDomain");
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // Without a batch domain in the session, the login's selected domain is used. Either
            // way the properties must supply DEFAULT_NAMING_CONTEXT.
            if (domainName == null) {
                properties = HDTDomainHandler.getSelectedDomain(loginId);
                domainName = properties.getProperty("DOMAIN_NAME");
            } else {
                properties = HDTDomainHandler.getConfiguredValues(domainName, loginId);
            }
            ArrayList ouList = HelpdeskUtil.getOUList(domainName, loginId);
            String defaultNamingContext = properties.getProperty("DEFAULT_NAMING_CONTEXT");
            // The fallback container used when a template's container lies outside the login's OU
            // scope.
            String defaultContainerName = UserMgmtUtil.getDefaultContainerName(defaultNamingContext, ouList);
            ArrayList<Hashtable> attributeList = (ArrayList<Hashtable>) session.getAttribute("attributeList");
            if (attributeList == null) {
                attributeList = new ArrayList<Hashtable>();
            }
            Long userCreationID = (Long) request.getSession().getAttribute("userCreationID");
            ArrayList<Hashtable> userDetailsList = AddUserHandler.getInstance().getUserDetailsList(userCreationID, attributeList);

            Boolean isOUNameInCSV = (Boolean) bean.get("isOUNameInCSV");
            Long templateId = ApplyTemplateHandler.getTemplateId(userCreationID);
            // Only applies when the batch has an OU column from the file and a template id other
            // than 0. Both values are unboxed here, so neither may be null.
            if (isOUNameInCSV && templateId != 0) {

                for (int i = 0; i < userDetailsList.size(); i++) {
                    Hashtable userAttributeDetails = userDetailsList.get(i);

                    ArrayList<Hashtable> userValueList = (ArrayList<Hashtable>) userAttributeDetails.get("USER_VALUES");
                    Long userIndex = (Long) userAttributeDetails.get("USER_INDEX");
                    for (Hashtable hashtable : userValueList) {
                        String ldapName = (String) hashtable.get("ATTRIB_LDAP_NAME");
                        Object value = hashtable.get("ATTRIB_VALUE");
                        if (ldapName.equalsIgnoreCase("OUName")) {
                            // For each row whose OUName is empty, the template container is used
                            // if the login has no OU restriction (null or empty list) or if the
                            // container equals, or ends with, one of the allowed OUs ignoring
                            // case. For example "OU=Sales,DC=ex,DC=com" fits an allowed
                            // "DC=ex,DC=com".
                            if (value == null || value.toString().equalsIgnoreCase("")) {
                                String tableName = "ADSMAUNamingAttributes";

                                Hashtable toBeSetTemplateDetails = UserTemplateHandler.getTemplateDetails(templateId);
                                String container = (String) toBeSetTemplateDetails.get("container");

                                if (ouList == null) {
                                    value = container;
                                } else if (ouList.isEmpty()) {
                                    value = container;
                                } else {
                                    for (Object object : ouList) {
                                        String string = (String) object;
                                        if (container.equalsIgnoreCase(string) || container.endsWith(string)) {
                                            value = container;
                                        }
                                    }
                                }
                                // The default container is used only when value is still null at
                                // this point.
                                if (value == null) {
                                    value = defaultContainerName;
                                }

                                // The value is updated in the row being shown and also written to
                                // the ADSMAUNamingAttributes table, limited by the criteria to
                                // this row's USER_INDEX, so later steps read the same OU.
                                hashtable.put("ATTRIB_VALUE", value);

                                UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
                                Criteria criteria = new Criteria(new Column(tableName, "USER_INDEX"), userIndex, 0);
                                updateQuery.setCriteria(criteria);
                                updateQuery.setUpdateColumn("OU_NAME", value);
                                CommonUtil.getPersistence().update(updateQuery);
                            }
                        }
                    }
                }

            }

            // attribSize is the number of attribute columns, which the page uses to lay out the
            // staged rows.
            int attribSize = 0;
            attribSize = attributeList.size();
            request.setAttribute("attribSize", attribSize);
            request.setAttribute("userDetailsList", userDetailsList);

            Hashtable customAttributes = AddUserHandler.getInstance().getCustomAttributesList(userCreationID);
            request.setAttribute("customAttributes", customAttributes);
            request.setAttribute("defaultContainerName", defaultContainerName);
            ArrayList customAttributeList = new ArrayList();
            // Collects each custom attribute name used by any row, once each. Order follows
            // Hashtable enumeration, which is not insertion order, so the column order is not
            // fixed.
            if (customAttributes.isEmpty() == false) {
                Enumeration enumeration = customAttributes.keys();
                while (enumeration.hasMoreElements()) {
                    Object key = enumeration.nextElement();
                    Hashtable nameVsValues = (Hashtable) customAttributes.get(key);
                    if (nameVsValues.isEmpty() == false) {
                        Enumeration enumeration2 = nameVsValues.keys();
                        while (enumeration2.hasMoreElements()) {
                            Object object = enumeration2.nextElement();
                            if (customAttributeList.contains(object) == false) {
                                customAttributeList.add(object);
                            }
                        }
                    }
                }
            }
            request.setAttribute("customAttributeList", customAttributeList);
            // Flags an empty batch so the page can show its empty state.
            if(userDetailsList.isEmpty()){
                request.setAttribute("listEmpty", "true");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }    
        return mapping.findForward("userDetails");
    }

    /**
     * Opens the attribute form for adding, modifying or copying a staged user. The "operation"
     * parameter picks the case and the bean is filled to match. Copy goes straight back to the
     * staged list.
     */
    public ActionForward addorUpdateUserDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        UserBean userBean = (UserBean) form;
        boolean isWorkflowMode = false;
        // The mode is captured before initialize and written back at the end from this value.
        // Whatever initialize does to the bean, mode therefore ends as "workflow" or "default".
        if(userBean.get("mode") != null && "workflow".equalsIgnoreCase((String) userBean.get("mode"))){
            isWorkflowMode = true;
        }
        userBean.initialize(mapping);
        HttpSession session = request.getSession();
        String operation = request.getParameter("operation");
        String forward = "userAttributeDetails";
        String domainName = (String) session.getAttribute("userCreationDomain");
        // With no operation the bean is only initialized and the empty form is shown.
        if (operation != null) {
            userBean.set("operation", operation);
            if (operation.equalsIgnoreCase("add")) {
                // Add starts from empty attribute details for the bulk form, with user index 0 and
                // no preset values.
                userBean.initAttributeDetails(request, "bulk",domainName, 0l, new ArrayList(), isWorkflowMode);
            } else {
                // Every operation other than add needs a numeric userIndex; parseLong throws when
                // it is absent. An unknown operation still parses it and then just shows the form.
                String userIndexString = request.getParameter("userIndex");
                long userIndex = Long.parseLong(userIndexString);
                if (operation.equalsIgnoreCase("modify")) {
                    UserAttributeHandler.modifyUserAttributeDetails(userBean, userIndex, request, domainName);
                    request.setAttribute("userIndex", userIndex);
                } else if (operation.equalsIgnoreCase("copy")) {
                    // Copy duplicates the row and reports the new index. The staged list is then
                    // rebuilt exactly as in getUserDetails, and the forward switches to
                    // "userDetails".
                    Long copyIndex = UserAttributeHandler.copyUserAttributeDetails(userBean, userIndex, request);
                    request.setAttribute("copyIndex", copyIndex);

                    ArrayList<Hashtable> attributeList = (ArrayList<Hashtable>) session.getAttribute("attributeList");
                    if (attributeList == null) {
                        attributeList = new ArrayList<Hashtable>();
                    }
                    Long userCreationID = (Long) request.getSession().getAttribute("userCreationID");
                    ArrayList<Hashtable> userDetailsList = AddUserHandler.getInstance().getUserDetailsList(userCreationID, attributeList);

                    int attribSize = 0;
                    attribSize = attributeList.size();
                    request.setAttribute("attribSize", attribSize);
                    request.setAttribute("userDetailsList", userDetailsList);

                    Hashtable customAttributes = AddUserHandler.getInstance().getCustomAttributesList(userCreationID);
                    request.setAttribute("customAttributes", customAttributes);
                    ArrayList customAttributeList = new ArrayList();
                    if (customAttributes.isEmpty() == false) {
                        Enumeration enumeration = customAttributes.keys();
                        while (enumeration.hasMoreElements()) {
                            Object key = enumeration.nextElement();
                            Hashtable nameVsValues = (Hashtable) customAttributes.get(key);
                            if (nameVsValues.isEmpty() == false) {
                                Enumeration enumeration2 = nameVsValues.keys();
                                while (enumeration2.hasMoreElements()) {
                                    Object object = enumeration2.nextElement();
                                    if (customAttributeList.contains(object) == false) {
                                        customAttributeList.add(object);
                                    }
                                }
                            }
                        }
                    }
                    request.setAttribute("customAttributeList", customAttributeList);
                    if(userDetailsList.isEmpty()){
                        request.setAttribute("listEmpty", "true");
                    }
                    forward = "userDetails";
                }
            }
        }
        if(isWorkflowMode){
            userBean.set("mode", "workflow");
        }else {
            userBean.set("mode", "default");
        }
        return mapping.findForward(forward);
    }

    /**
     * Recomputes every naming-format field after one field changes on the form and returns the
     * results as XML. The naming formats of the current batch decide how each value is built from
     * the bean's values, the logon name and any custom attributes sent with the request.
     */
    public ActionForward setFormatValues(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        UserBean userBean = (UserBean) form;
        try {
            String varName = request.getParameter("varName");
            String varValue = request.getParameter("varValue");
            String rowCount = request.getParameter("rowCount");
            // Privilege checks on the bean are turned off while derived fields are written. They
            // are turned back on only when a mode is set and it is not workflow; a null mode
            // leaves them off.
            userBean.setCheckPrivilege(false);
            ArrayList customAttribList = new ArrayList();
            // varName "ldapValue" signals a change that is not stored on the bean. Any other name
            // is written as sent before the derived values are rebuilt.
            if (!varName.equals("ldapValue")) {
                userBean.set(varName, varValue);
            }
            // rowCount custom attributes arrive as attrib_name0/attrib_value0 and so on. A missing
            // pair puts null into Properties.setProperty, which throws; the catch below then
            // leaves the response empty.
            if (rowCount != null) {
                Long count = Long.parseLong(rowCount);
                for (int i = 0; i < count; i++) {
                    String cusAttribName = request.getParameter("attrib_name" + i);
                    String cusAttribVal = request.getParameter("attrib_value" + i);
                    Properties prop = new Properties();
                    prop.setProperty("CUSTOM_ATTRIB_NAME", cusAttribName);
                    prop.setProperty("CUSTOM_ATTRIB_VALUE", cusAttribVal);
                    customAttribList.add(prop);
                }
            }
            HttpSession session = request.getSession();
            String domainName = (String) session.getAttribute("userCreationDomain");
            Long userCreationID = (Long) session.getAttribute("userCreationID");
            Hashtable<String, Long> formatProps = new Hashtable<String, Long>();
            // With no batch key there are no formats, so every derived value comes out as the
            // empty string.
            if (userCreationID != null) {
                formatProps = UserMgmtUtil.getNamingFormats(userCreationID);
            }
            Properties valuesProps = new Properties();
            Long logonNameformat = formatProps.get("LOGON_NAME_FORMAT");
            String logonNameValue = "";
            // The logon name is the typed value when that field was edited. When SAM_ACCOUNT_NAME
            // was edited, the bean's current logon name is kept. Otherwise it is regenerated from
            // LOGON_NAME_FORMAT, or set to "" when there is no format.
            if (varName.equals("LOGON_NAME")) {
                logonNameValue = varValue;
            } else if (!varName.equals("SAM_ACCOUNT_NAME")) {
                if (logonNameformat != null) {
                    logonNameValue = FormatClientUtil.getFormattedName(logonNameformat, userBean, domainName, "", customAttribList);
                }
                valuesProps.setProperty("LOGON_NAME", logonNameValue);
                userBean.set("LOGON_NAME", logonNameValue);
            } else {
                logonNameValue = (String) userBean.get("LOGON_NAME");
            }

            // For each naming column, format 0 copies the logon name, any other format is rendered
            // with the logon name available as input, and a missing format gives "". The field
            // name is the column without its last "_" part: "SAM_ACCOUNT_NAME_FORMAT" becomes
            // "SAM_ACCOUNT_NAME".
            for (String string : UserTemplateUtil.namingTableColumns) {
                if (!string.equals("LOGON_NAME_FORMAT")) {
                    Long format = formatProps.get(string);
                    String value = "";
                    if (format != null && format.equals(0l)) {
                        value = logonNameValue;
                    } else if (format != null) {
                        value = FormatClientUtil.getFormattedName(format, userBean, domainName, logonNameValue, customAttribList);
                    }
                    // When the user has just typed SAM_ACCOUNT_NAME, that field is not
                    // overwritten; every other naming field still is.
                    if (!varName.equals("SAM_ACCOUNT_NAME")) {
                        valuesProps.setProperty(string.substring(0, string.lastIndexOf("_")), value);
                        userBean.set(string.substring(0, string.lastIndexOf("_")), value);
                    } else if (!string.equals("SAM_ACCOUNT_NAME_FORMAT")) {
                        valuesProps.setProperty(string.substring(0, string.lastIndexOf("_")), value);
                        userBean.set(string.substring(0, string.lastIndexOf("_")), value);
                    }
                }
            }
            for (String string : UserTemplateUtil.exchangeNamingColumns) {
                Long format = formatProps.get(string);
                String value = "";
                if (format != null && format.equals(0l)) {
                    value = logonNameValue;
                } else if (format != null) {
                    value = FormatClientUtil.getFormattedName(format, userBean, domainName, logonNameValue, customAttribList);
                }
                // The e-mail address gets "@" plus the session's emailServerDNSName appended,
                // unless the format is missing or -1. For example a rendered "jsmith" becomes
                // "jsmith@" followed by the server name.
                if (string.equals("EMAIL_ADDRESS_FORMAT")) {
                    if (format != null && !format.equals(-1l)) {
                        String mailServer = (String) session.getAttribute("emailServerDNSName");
                        value += "@" + mailServer;
                    }
                }
                valuesProps.setProperty(string.substring(0, string.lastIndexOf("_")), value);
                userBean.set(string.substring(0, string.lastIndexOf("_")), value);
            }

            // Mail-enable columns follow the same format rules with no suffix added.
            for (String string : UserTemplateUtil.mailEnableNamingColumns) {
                Long format = formatProps.get(string);
                String value = "";
                if (format != null && format.equals(0l)) {
                    value = logonNameValue;
                } else if (format != null) {
                    value = FormatClientUtil.getFormattedName(format, userBean, domainName, logonNameValue, customAttribList);
                }
                valuesProps.setProperty(string.substring(0, string.lastIndexOf("_")), value);
                userBean.set(string.substring(0, string.lastIndexOf("_")), value);
            }

            ByteArrayOutputStream stream = UserMgmtUtil.getFormattedNamesXML(valuesProps);
            response.setContentType("text/xml");
            PrintWriter writer = response.getWriter();
            // Printing the ByteArrayOutputStream writes its toString(), which decodes the bytes
            // with the platform default charset.
            writer.print(stream);
            if(userBean.get("mode") != null && !"workflow".equalsIgnoreCase((String) userBean.get("mode"))){
                userBean.setCheckPrivilege(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null because the XML is written directly to the response.
        return null;
    }

    /**
     * Saves the attribute form into the batch. The success message is set unconditionally after
     * the call, and exceptions propagate.
     */
    public ActionForward saveUserDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String message = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.successfully_saved");

        UserBean userBean = (UserBean) form;
        userBean.saveUserDetails(request);

        request.setAttribute("message", message);
        return mapping.findForward("userAttributeDetails");
    }

    /**
     * Deletes one staged user by the numeric userIndex parameter, then rebuilds the staged list
     * the same way getUserDetails does.
     */
    public ActionForward deleteUserDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        long userIndex = Long.parseLong(request.getParameter("userIndex"));
        AddUserHandler.getInstance().deleteUserDetails(userIndex);

        HttpSession session = request.getSession();
        ArrayList<Hashtable> attributeList = (ArrayList<Hashtable>) session.getAttribute("attributeList");
        if (attributeList == null) {
            attributeList = new ArrayList<Hashtable>();
        }
        Long userCreationID = (Long) request.getSession().getAttribute("userCreationID");
        ArrayList<Hashtable> userDetailsList = AddUserHandler.getInstance().getUserDetailsList(userCreationID, attributeList);

        int attribSize = 0;
        attribSize = attributeList.size();
        request.setAttribute("attribSize", attribSize);
        request.setAttribute("userDetailsList", userDetailsList);

        Hashtable customAttributes = AddUserHandler.getInstance().getCustomAttributesList(userCreationID);
        request.setAttribute("customAttributes", customAttributes);
        ArrayList customAttributeList = new ArrayList();
        if (customAttributes.isEmpty() == false) {
            Enumeration enumeration = customAttributes.keys();
            while (enumeration.hasMoreElements()) {
                Object key = enumeration.nextElement();
                Hashtable nameVsValues = (Hashtable) customAttributes.get(key);
                if (nameVsValues.isEmpty() == false) {
                    Enumeration enumeration2 = nameVsValues.keys();
                    while (enumeration2.hasMoreElements()) {
                        Object object = enumeration2.nextElement();
                        if (customAttributeList.contains(object) == false) {
                            customAttributeList.add(object);
                        }
                    }
                }
            }
        }
        request.setAttribute("customAttributeList", customAttributeList);
        if(userDetailsList.isEmpty()){
            request.setAttribute("listEmpty", "true");
        }
        return mapping.findForward("userDetails");
    }

    /**
     * Builds the container tree for the container picker and opens it down to the clicked node. It
     * also reports whether the login may act in the resolved domain.
     */
    public ActionForward getADObjects(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            UserBean userBean = (UserBean) form;
            String nodeClicked = request.getParameter("container");
            boolean isWorkflowMode = false;
            if (userBean.get("mode") != null && "workflow".equalsIgnoreCase((String) userBean.get("mode"))) {
                isWorkflowMode = true;
            }
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String domainName = (String) session.getAttribute("userCreationDomain");
            Properties selectedDomain = null;
            // The domain comes from the batch in the session, then from the domainName parameter,
            // then from the login's selected domain.
            if (domainName == null) {
                domainName = request.getParameter("domainName");
            }
            if (domainName == null) {
                selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);
                domainName = selectedDomain.getProperty("DOMAIN_NAME");
            } else {
                selectedDomain = HDTDomainHandler.getConfiguredValues(domainName, loginId);
            }
            // Rebuilds the root tree model in the session. For workflow the OU scope comes from
            // the requester rules; otherwise it comes from the login's delegation.
            setDirectoryObject(selectedDomain, request, isWorkflowMode);

            String domainPath = selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");
            String nodeClickedClone = nodeClicked;
            // For a node below the domain root, the ",<root>" suffix is cut off and each ancestor
            // is opened from the top down. For "OU=B,OU=A,DC=x,DC=y" with root "DC=x,DC=y" the
            // remainder is "OU=B,OU=A". LdapName.getRdns returns rightmost first, so
            // "OU=A,DC=x,DC=y" is opened, then "OU=B,OU=A,DC=x,DC=y".
            if (!domainPath.equalsIgnoreCase(nodeClickedClone)) {
                // If the root path does not occur in the node, indexOf returns -1 and substring
                // throws. A null container parameter throws as well. Both go to the catch, which
                // sets errorMessage.
                int domainNameIndex = nodeClicked.indexOf(domainPath);
                nodeClicked = nodeClicked.substring(0, domainNameIndex - 1);
                LdapName name = new LdapName(nodeClicked);
                List rdns = name.getRdns();
                String parentOUName = "";
                for (int index = 0; index < rdns.size(); index++) {
                    Rdn rdn = (Rdn) rdns.get(index);
                    if (index == 0) {
                        parentOUName = rdn.toString() + "," + domainPath;
                    } else {
                        parentOUName = rdn.toString() + "," + parentOUName;
                    }
                    // The three-argument overload runs with isWorkflow false, so each ancestor is
                    // opened only if the login's delegation allows that OU. selectedObject ends as
                    // the deepest node reached.
                    setDirectoryObject(selectedDomain, parentOUName, request);
                    request.setAttribute("selectedObject", parentOUName);

                }
            }
            userBean.set("container", nodeClickedClone);
            // In workflow mode the domain must be among those the requester may use for category
            // 5. Otherwise the check uses the actionId parameter, and when neither applies no
            // "authorized" attribute is set.
            if(isWorkflowMode){
                Boolean isAuthorized = false;
                ArrayList<Properties> authorizedWFDomainNamelist = WorkFlowUserHandler.getAuthorizedDomainListForCatagory(loginId, 5);
                for (Properties prop : authorizedWFDomainNamelist) {
                    if(domainName.equals(prop.getProperty("DOMAIN_NAME"))){
                        isAuthorized = true;
                    }   
                }
                request.setAttribute("authorized", String.valueOf(isAuthorized));
            }else if (request.getParameter("actionId") != null) {
                Long actionId = new Long(Long.parseLong(request.getParameter("actionId")));
                request.setAttribute("authorized", String.valueOf(ClientUtil.checkAuthorization(request, domainName, actionId.longValue())));
            }
            request.setAttribute("selectedDomainName", domainName);
        } catch (Exception e) {
            e.printStackTrace();
            request.setAttribute("errorMessage", e.getMessage());
        }
        return mapping.findForward("ado");
    }

    /**
     * Root tree for the non-workflow case.
     */
    private void setDirectoryObject(Properties selectedDomain, HttpServletRequest request) throws Exception {
        setDirectoryObject(selectedDomain, request, false);
    }

    /**
     * Builds the top of the container tree for a domain, limited to the OUs the login may see, and
     * stores it as TreeModel in the session, replacing any earlier tree. Errors are printed and
     * rethrown as a plain Exception carrying only the message.
     */
    private void setDirectoryObject(Properties selectedDomain, HttpServletRequest request, Boolean isWorkflow) throws Exception {
        try {
            String domainName = selectedDomain.getProperty("DOMAIN_NAME");
            String rootPath = selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ArrayList ouList = new ArrayList();
            if (!isWorkflow) {
                ouList = ClientAuthorizationUtil.getAuthorizedOUList(request, domainName);
            } else {
                ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
            }
            DirectoryObject object = DirectoryObjectUtil.getDirectoryObject(domainName, loginId, rootPath, ouList);
            DirectoryObjectTreeModel model = new DirectoryObjectTreeModel(object);
            request.setAttribute("rootPath", rootPath);
            session.setAttribute("TreeModel", model);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Opens a node with the non-workflow authorization rule.
     */
    private void setDirectoryObject(Properties selectedDomain, String nodeClicked, HttpServletRequest request) {
        setDirectoryObject(selectedDomain, nodeClicked, request, false);
    }

    /**
     * Opens a node only when allowed. In workflow mode the DN must be an exact, case-sensitive
     * member of the requester's OU list; otherwise the delegation check decides. A disallowed node
     * stays closed and nothing is reported.
     */
    private void setDirectoryObject(Properties selectedDomain, String nodeClicked, HttpServletRequest request, Boolean isWorkflow) {
        if (isWorkflow) {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ArrayList ouList = WFRequesterUtil.getOUListDN(selectedDomain.getProperty("DOMAIN_NAME"), loginId);
            if (ouList.contains(nodeClicked)) {
                setDirectoryObject(selectedDomain, nodeClicked, request, "TreeModel");
            }
        } else if (ClientAuthorizationUtil.isAuthorizedOU(request, selectedDomain.getProperty("DOMAIN_NAME"), nodeClicked)) {
            setDirectoryObject(selectedDomain, nodeClicked, request, "TreeModel");
        }

    }

    /**
     * Loads the children of an already-authorized node into the session tree. The tree named by
     * modelName must already be in the session; otherwise getRoot fails and the error is only
     * printed.
     */
    private void setDirectoryObject(Properties selectedDomain, String nodeClicked, HttpServletRequest request, String modelName) {
        try {
            String rootPath = selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            DirectoryObjectTreeModel model = (DirectoryObjectTreeModel) session.getAttribute(modelName);
            DirectoryObject object = (DirectoryObject) ((DirectoryObjectTreeNode) model.getRoot()).getUserObject();
            // index > 0 means the node lies strictly below the root path. The root itself (index
            // 0) and nodes outside the domain (-1) are left as they are.
            int index = nodeClicked.indexOf(rootPath);
            if (index > 0) {
                // Only organizationalUnit and container objects are loaded, since only those can
                // hold new users.
                ArrayList<String> filter = new ArrayList();
                filter.add("organizationalUnit");
                filter.add("container");
                DirectoryObjectUtil.getDirectoryObject(object, nodeClicked, selectedDomain, loginId, filter, false);
                // The same root object, now with the added children, is wrapped in a fresh model
                // and replaces the session copy.
                DirectoryObjectTreeModel newModel = new DirectoryObjectTreeModel(object);
                session.setAttribute(modelName, newModel);
                request.getParameter("bookmark");
                // The clicked node is added to the session list of open nodes, so the tree renders
                // with that branch expanded.
                ArrayList pathToOpen = (ArrayList) session.getAttribute("TreeModel_showLines_showRootNode_OPENED-NODES");
                if (pathToOpen == null) {
                    pathToOpen = new ArrayList();
                }
                pathToOpen.add(nodeClicked);
                session.setAttribute("TreeModel_showLines_showRootNode_OPENED-NODES", pathToOpen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the creation status page without loading any data.
     */
    public ActionForward summary(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return mapping.findForward("status");
    }

    /**
     * Returns the fragment used to add more proxy address fields.
     */
    public ActionForward addMoreProxyAddressesDiv(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return mapping.findForward("editProxyAddressesDiv");
    }

    /**
     * Inline edit of one staged cell. Replies with an XML status of Success or Error instead of a
     * page.
     */
    public ActionForward modifyAttribute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean saveFlag = true;
        try {
            HttpSession session = request.getSession();
            String index = request.getParameter("index");
            String value = request.getParameter("value");
            String attribute = request.getParameter("attribute");
            Long userCreationID = (Long) request.getSession().getAttribute("userCreationID");
            ArrayList<Hashtable> attributeList = (ArrayList) request.getSession().getAttribute("attributeList");
            // Finds the descriptor for the column in the session attribute list. Its AU_TABLE_NAME
            // is the table that holds this column for staged users.
            Hashtable attributeDetails = AddUserHandler.getInstance().getAttributeDetails(attribute, attributeList);
            String tableName = (String) attributeDetails.get("AU_TABLE_NAME");

            Long actionId = (Long) attributeDetails.get("ACTION_ID");
            String domainName = (String) session.getAttribute("userCreationDomain");
            // The update runs only for a descriptor with an action id that the login holds on the
            // batch domain.
            if (actionId != null && ClientUtil.checkAuthorization(request, domainName, actionId.longValue())) {
                Long longIndex = new Long(index);
                boolean inBatch = false;
                // The index must belong to a row of the current batch, so a request cannot edit a
                // row staged under another userCreationID. An index not found there becomes an
                // exception and an Error reply.
                for (Hashtable userDetails : AddUserHandler.getInstance().getUserDetailsList(userCreationID, attributeList)) {
                    if (longIndex.equals(userDetails.get("USER_INDEX"))) {
                        inBatch = true;
                    }
                }
                if (!inBatch) {
                    throw new Exception("Invalid user index");
                }
                UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
                // The update is limited to the row with this USER_INDEX and writes only the named
                // column.
                Criteria criteria = new Criteria(new Column(tableName, "USER_INDEX"), longIndex, 0);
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
     * Gets the groups of the Active Directory.
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward editGroups(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Backs the group picker for a user form bean stored in the session under the beanName
        // parameter. With groupString present it saves the chosen groups and primary group to the
        // bean. Otherwise it builds the available and selected lists for display.
        ArrayList<Properties> availableGroups = null;
        ArrayList<Properties> selectedGroups = null;
        ArrayList<Properties> selectedGroupsRefreshed = new ArrayList<Properties>();
        try {
            String beanName = request.getParameter("beanName");

            HttpSession session = request.getSession();
            UserBean userBean = (UserBean) session.getAttribute(beanName);

            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String domainName = request.getParameter("domainName");
            Properties domainProps = null;
            if (domainName == null) {
                domainProps = HDTDomainHandler.getSelectedDomain(loginId);
                domainName = domainProps.getProperty("DOMAIN_NAME");
            } else {
                domainProps = HDTDomainHandler.getConfiguredValues(domainName, loginId);
            }

            // userCreationGroupList in the session is the source for resolving DNs and for the
            // available list, so it must be set before either branch runs.
            ArrayList<Properties> groupList = (ArrayList<Properties>) session.getAttribute("userCreationGroupList");
            if (request.getParameter("groupString") != null) {
                String groupString = request.getParameter("groupString");
                // groupString holds semicolon-separated DNs. A DN that does not resolve against
                // the group list is dropped from MEMBER_OF and from the display text, and the
                // names that do resolve are joined with ", ".
                StringTokenizer tokenizer = new StringTokenizer(groupString, ";");
                ArrayList<Properties> MEMBER_OF = new ArrayList<Properties>();
                StringBuilder builder = new StringBuilder();
                builder.append("");
                while (tokenizer.hasMoreElements()) {
                    String distinguishedName = tokenizer.nextToken();
                    Properties properties = UserMgmtUtil.getPropertiesfromDN(distinguishedName, groupList);
                    if (properties != null) {
                        MEMBER_OF.add(properties);
                    }
                    if (properties != null) {
                        String displayName = properties.getProperty("Display_Name");
                        builder.append(displayName);
                        if (tokenizer.hasMoreElements()) {
                            builder.append(", ");
                        }
                    }
                }
                userBean.set("MEMBER_OF", MEMBER_OF);
                request.setAttribute("edited", "true");
                request.setAttribute("groupString", builder.toString());

                String pg = request.getParameter("pg");
                // The primary group is resolved the same way from "pg". Its objectRID becomes
                // PRIMARY_GROUP_ID, or null when it does not resolve.
                Properties PRIMARY_GROUP = UserMgmtUtil.getPropertiesfromDN(pg, groupList);
                userBean.set("PRIMARY_GROUP", PRIMARY_GROUP);
                String groupRID = null;
                if (PRIMARY_GROUP != null) {
                    groupRID = PRIMARY_GROUP.getProperty("objectRID");
                }
                userBean.set("PRIMARY_GROUP_ID", groupRID);
            } else {
                availableGroups = new ArrayList<Properties>();
                for (Properties properties : groupList) {
                    String distinguishedName = properties.getProperty("distinguishedName");
                    String name = properties.getProperty("name");
                    String groupType = properties.getProperty("groupType");
                    String objectRID = properties.getProperty("objectSID");
                    // The RID is the part of objectSID after the last '-': "S-1-5-21-1-2-3-1105"
                    // gives "1105".
                    objectRID = objectRID.substring(objectRID.lastIndexOf("-") + 1, objectRID.length());
                    Properties properties2 = new Properties();
                    properties2.setProperty("Display_Name", name);
                    properties2.setProperty("Distinguished_Name", distinguishedName);
                    properties2.setProperty("objectRID", objectRID);
                    properties2.setProperty("groupType", groupType);
                    availableGroups.add(properties2);
                }

                // MEMBER_OF must already be a list on the bean. Each selected group is taken out
                // of the available list, with Properties.equals comparing all entries, and null
                // entries are dropped from the refreshed selection.
                selectedGroups = (ArrayList) userBean.get("MEMBER_OF");
                ArrayList<Properties> tobeDeletedProps = new ArrayList<Properties>();
                for (Properties properties : selectedGroups) {
                    if (properties != null) {
                        for (Properties properties2 : availableGroups) {
                            if (properties2.equals(properties)) {
                                tobeDeletedProps.add(properties2);
                            }
                        }
                        selectedGroupsRefreshed.add(properties);
                    }
                }
                userBean.set("MEMBER_OF", selectedGroupsRefreshed);
                for (Properties properties : tobeDeletedProps) {
                    availableGroups.remove(properties);
                }
            }
            request.setAttribute("beanName", beanName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set after the catch, so the page still renders on failure. availableGroups stays null in
        // the groupString branch.
        request.setAttribute("availableGroups", availableGroups);
        request.setAttribute("selectedGroups", selectedGroupsRefreshed);
        return mapping.findForward("groups");
    }

    /**
     * Applies the batch's template to all staged rows before the container is chosen. On success
     * it moves to "selectContainerPage". Any exception returns to the staged list with
     * validationErrors set.
     */
    public ActionForward validateUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String forward = "bulkUser";
        try {
            HttpSession session = request.getSession();
            Long userCreationID= (Long)session.getAttribute("userCreationID");
            ArrayList<Hashtable> attributeList = (ArrayList<Hashtable>) session.getAttribute("attributeList");
            String domainName = (String) session.getAttribute("userCreationDomain");
            Long templateId = ApplyTemplateHandler.getTemplateId(userCreationID);
            ApplyTemplateHandler.applyTemplate(userCreationID, attributeList, templateId, domainName, session);
            forward = "selectContainerPage";
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(forward.equals("bulkUser")){
            request.setAttribute("importErrorMessage","");
            request.setAttribute("introductionStyle", "display:none");
            request.setAttribute("importErrorStyle", "display:none");
            request.setAttribute("userAttributesPageStyle", "display:none");
            request.setAttribute("userDetailsPageStyle", "display:block");
            request.setAttribute("addButtonText", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.add_more"));
            request.setAttribute("validationErrors","true");
        }
        return mapping.findForward(forward);
    }

    /**
     * Starts or polls the batch creation. The first call saves the chosen container, snapshots the
     * staged rows and starts an AddUserListener kept on the bean. Later calls reuse that listener
     * to report progress, and StopUserCreation asks a running listener to stop.
     */
    public ActionForward addUser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Locale locale = request.getLocale();
        UserBean bean = (UserBean) form;
        HttpSession session = request.getSession();
        // The remote host is passed to the listener together with the login id.
        String hostId = request.getRemoteHost();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Long userCreationID= (Long)session.getAttribute("userCreationID");
        AddUserListener addUserListener = bean.getListener();
        // A stop request assumes a listener already exists on the bean. A finished listener is
        // left as it is.
        if (request.getParameter("StopUserCreation") != null){
            if(!addUserListener.isCompleted()){
                addUserListener.stop();
            }
        } else if(addUserListener == null){
            String containerName = request.getParameter("container");
            bean.set("container", containerName);
            AddUserHandler.getInstance().setContainer(userCreationID, containerName);
            ArrayList<Hashtable> attributeList= (ArrayList<Hashtable>)session.getAttribute("attributeList");
            String domainName = (String) session.getAttribute("userCreationDomain");
            ArrayList list = (ArrayList) session.getAttribute("userCreationGroupList");
            // The rows are read once here. Changes to the batch after creation starts do not reach
            // this listener.
            ArrayList<Hashtable> userDetailsList = AddUserHandler.getInstance().getUserDetailsList(userCreationID, attributeList);
            addUserListener = new AddUserListener(userCreationID, domainName, loginId, hostId, containerName, userDetailsList, list, attributeList);
            bean.setListener(addUserListener);
            addUserListener.addUser(locale);
        }
        // Status entries stored so far for the batch are shown on every call, including the first.
        ArrayList list = AddUserHandler.getInstance().getCreationStatus(userCreationID);
        if (list != null && !list.isEmpty()) {
            request.setAttribute("list", list);
        }
        // While creation is running, the listener gets this response's writer and is put on the
        // request, so the status page can receive updates as they happen.
        if (!addUserListener.isCompleted()) {
            addUserListener.setWriter(response.getWriter());
            request.setAttribute("listener", addUserListener);
        }
        return mapping.findForward("status");
    }

    /**
     * Same flow as addUser, but the template is applied first and an empty container name is
     * passed, so the container comes from the staged data. A failure before the listener starts
     * shows its message on the status page and no listener is kept.
     */
    public ActionForward validateAndAddUser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        UserBean bean = (UserBean) form;
        HttpSession session = request.getSession();
        Locale locale = request.getLocale();
        String hostId = request.getRemoteHost();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Long userCreationID= (Long)session.getAttribute("userCreationID");
        AddUserListener addUserListener = bean.getListener();
        String containerName = "";
        if (request.getParameter("StopUserCreation") != null){
            if(!addUserListener.isCompleted()){
                addUserListener.stop();
            }
        } else if(addUserListener == null){
            try{
                ArrayList<Hashtable> attributeList= (ArrayList<Hashtable>) session.getAttribute("attributeList");
                String domainName = (String) session.getAttribute("userCreationDomain");
                Long templateId = ApplyTemplateHandler.getTemplateId(userCreationID);
                ApplyTemplateHandler.applyTemplate(userCreationID, attributeList, templateId, domainName, session);
                ArrayList list = (ArrayList) session.getAttribute("userCreationGroupList");
                ArrayList<Hashtable> userDetailsList = AddUserHandler.getInstance().getUserDetailsList(userCreationID, attributeList);
                addUserListener = new AddUserListener(userCreationID, domainName, loginId, hostId, containerName, userDetailsList, list, attributeList);
                bean.setListener(addUserListener);
                addUserListener.addUser(locale);
            }catch(Exception e){
                e.printStackTrace();
                request.setAttribute("message", e.getMessage());
                return mapping.findForward("status");
            }
           
        }
        ArrayList list = AddUserHandler.getInstance().getCreationStatus(userCreationID);
        if (list != null && !list.isEmpty()) {
            request.setAttribute("list", list);
        }
        if (!addUserListener.isCompleted()) {
            addUserListener.setWriter(response.getWriter());
            request.setAttribute("listener", addUserListener);
        }
        return mapping.findForward("status");
    }
    
    /**
     * Files a workflow request to create the staged users instead of creating them directly. It
     * needs the Workflow module to be licensed unless this is a trial edition.
     */
    public ActionForward createAddUserRequest(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        UserBean bean = (UserBean) form;
        HttpSession session = request.getSession();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        Boolean errorId = LicenseMgr.getInstance().isModuleLicensed("Workflow");
        if (!LicenseMgr.getInstance().isTrailEdition() && !errorId) {
            request.setAttribute("message", LicenseMgr.getInstance().getlicenseMessage("Workflow",rb));
            return mapping.findForward("status");
        }
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Long userCreationID= (Long)session.getAttribute("userCreationID");
        String containerName = request.getParameter("container");
        // The container is stored with the batch only when one was chosen.
        if (containerName != null && !containerName.equals("")) {
            bean.set("container", containerName);
            AddUserHandler.getInstance().setContainer(userCreationID, containerName);
        }
        
        // Encodes the batch's columns as attribute ids each followed by ';', for example
        // "4;7;12;", in attributeList order. The request can then rebuild the same column set.
        String attributeListString = "";
        ArrayList<Hashtable> attributeList = (ArrayList<Hashtable>) session.getAttribute("attributeList");
        for(Hashtable hashtable : attributeList){
            attributeListString = attributeListString + hashtable.get("ATTRIB_ID") + ";";
        } 
        
        
        ArrayList<HashMap> actionDetails = new ArrayList<HashMap>();
        HashMap actionToPerform = new HashMap();
        // Request action 21 with a single input, attributeListString, and the request is linked to
        // this batch through setUserCreationId.
        actionToPerform.put("RequestAction", 21L);
        ArrayList<AdmpInput> multipleInputs = new ArrayList<AdmpInput>();
        AdmpInput admpInput = new AdmpInput("attributeListString", attributeListString, false);
        multipleInputs.add(admpInput);
        actionToPerform.put("MultipleInputs", multipleInputs);
        actionDetails.add(actionToPerform);
        
        WorkFlowRequest wfRequest = new WorkFlowRequest();
        wfRequest.setRequestInputActions(actionDetails);
        wfRequest.setUserCreationId(userCreationID);
        wfRequest.setRequestMode(AutomationConstants.REQUEST_MANUAL_MODE);
        Long requestId = wfRequest.createRequest(loginId, null, rb.getString("admp.workflow.viewrequest.subject_for_create_request"),
                rb.getString("admp.mgmt.user_mgmt.cre_single_user.requestdesc.create_user_request"),
                1, 5);
        // A null request id means creation failed. Otherwise the rule executor for the newly
        // created request is started before the success message is set.
        if (requestId != null) {
            WFRuleExecutor executeRule = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED, requestId, rb, loginId);
            executeRule.start();
            request.setAttribute("message", rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.statmsg.request_created_success"));
        } else {
            request.setAttribute("message", rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occured_in_creating_request"));
        }
        // Ends workflow mode on the bean whatever the outcome.
        bean.set("mode", "default");
        return mapping.findForward("status");
    }
    
    /**
     * Creates an OU named by "name" under "container" and replies with an XML status. It then
     * always writes an audit record, whether or not creation succeeded.
     */
    public ActionForward createOU(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        String container = request.getParameter("container");
        String name = request.getParameter("name");
        String domainName = request.getParameter("domainName");
        Properties domainProps = null;
        if (domainName == null) {
            domainProps = HDTDomainHandler.getSelectedDomain(loginId);
            domainName = domainProps.getProperty("DOMAIN_NAME");
        } else {
            domainProps = HDTDomainHandler.getConfiguredValues(domainName, loginId);
        }
        String message = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.successfully_created_ou");
        HashMap ouAndExcludeMap = new HashMap();
        boolean isAuthorized = true;
        // With OU-based delegation turned on, the container must lie within the OUs delegated to
        // this login for the create-OU action. Otherwise any container is allowed here.
        if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
            ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, DelegationUtil.CREATE_OU_ACTION_ID, authObject);
            isAuthorized = HelpdeskUtil.isAuthorizedObject(container, ouAndExcludeMap, true);
        }
        // l stays -1 when the login is not authorized or creation throws. Only a return value of 0
        // is handled as success below.
        long l = -1;
        try {
            if (isAuthorized){
                l = ADHandler.createObject(domainName, loginId, "organizationalUnit", name, container);
            } else {
                message = rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_unauth_OU");
            }
        } catch(LocalizedException le){
            le.printStackTrace();
            message = le.getMessage(rb);
        } catch (Exception e) {
            message = e.getMessage();
            e.printStackTrace();
        }
        // After success the domain's cached OU data is refreshed so the new OU appears in trees
        // and lists. A failed refresh is only printed.
        if (l == 0) {
            ClientUtil.setStatusXMLElement(response, "Success", message);
            System.out.println("updating OUs after ou creation.");
            try {
                DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"OU"}, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ClientUtil.setStatusXMLElement(response, "Error", message);
        }

        Long audit_id = 0L;
        String hostId = request.getRemoteHost();
        DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();

        audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(9000), auditDataObj, rb);
        // The audit shows the name with its escape characters removed, while the DN built below
        // uses the name exactly as received.
        String deEscapedOUName = CommonUtil.deEscapeCharsInString(name, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
        Long object_id = null;
        // On success the audit entry gets the new OU's GUID, looked up by its DN
        // "OU=<name>,<container>", and the DN as a property. On failure only the name and domain
        // are recorded.
        if (l == 0) {
            String objDN = "OU=" + name + "," + container;
                Properties ouProps = new Properties();
            ouProps.put("distinguishedName", objDN);
            String objectGuid = OUHandler.getOUGUID(ouProps, domainName, true);
            
            object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, deEscapedOUName, objectGuid, domainName, auditDataObj, "organizationalUnit");

            ArrayList propsList = new ArrayList();
            Properties probs = new Properties();
            probs.put("ATTRIB_LDAP_NAME", "distinguishedName");
            probs.put("ATTRIB_VALUE", objDN);
            
            propsList.add(probs);
            HDTAuditUtil.fillAuditObjectProperties(object_id, propsList, auditDataObj);
        } else {
            object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, deEscapedOUName, domainName, auditDataObj);
        }

        Hashtable audit_info = new Hashtable();
        audit_info.put("object_id", object_id);
        audit_info.put("error_msg", message);
        // The final message, success or error, becomes the audit status.
        HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
        return null;
    }
    
    /**
     * Returns the mailbox stores of an Exchange server as an HTML fragment and saves them, with
     * the server version, on the bean. Entry 0 of the handler's list holds display names and entry
     * 1 holds DNs.
     */
    public ActionForward getMailBoxStores(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            UserBean userBean = (UserBean) form;
            request.getSession();
            String domainName = request.getParameter("domainName");
            out.log(Level.FINE, "getMailBoxStores domainName " + domainName);
            String mailServer = request.getParameter("mailServer");
            out.log(Level.FINE, "getMailBoxStores mailServer " + mailServer);
            ArrayList list = ExchangeHandler.getMailBoxStores(domainName, mailServer);
            String mailBoxVersion = (ExchangeUtil.getExchangeServerType(mailServer)).toString();
            out.log(Level.FINE, "getMailBoxStores mailBoxVersion " + mailBoxVersion);
            ArrayList mailBoxStores = null;
            ArrayList mailBoxStoreDNs = null;
            if(list != null && !list.isEmpty()){
                mailBoxStores = (ArrayList) list.get(0);
                mailBoxStoreDNs = (ArrayList) list.get(1);
            }            
            out.log(Level.FINE, "getMailBoxStores mailBoxStores " + mailBoxStores);
            out.log(Level.FINE, "getMailBoxStores mailBoxStoreDNs " + mailBoxStoreDNs);
            userBean.set("mailBoxStores", mailBoxStores);
            userBean.set("mailBoxStoreDNs", mailBoxStoreDNs);
            userBean.set("mailVersion", mailBoxVersion);
            // With no store DNs nothing is written and the response body stays empty.
            if(mailBoxStoreDNs != null && !mailBoxStoreDNs.isEmpty()){
                UserMgmtUtil.getMailBoxHTMLElement(response, mailBoxStoreDNs, mailBoxStores, false, mailBoxVersion);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Applies a template to the batch. With staged attributes the template is applied to the rows
     * now and the staged list is shown. With none yet the template is only recorded for the batch
     * and the introduction is shown. templateId is required, and parseLong throws without it.
     */
    public ActionForward applyTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        HttpSession session = request.getSession();
        Long userCreationID = (Long)session.getAttribute("userCreationID");
        Long templateId = Long.parseLong(request.getParameter("templateId"));
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        ArrayList<Hashtable> attributeList = (ArrayList<Hashtable>) session.getAttribute("attributeList");
        String domainName = (String) session.getAttribute("userCreationDomain");
        if(attributeList != null && !attributeList.isEmpty()){
            ApplyTemplateHandler.applyTemplate(userCreationID, attributeList, templateId, domainName, session);
            session.setAttribute("attributeList", attributeList);
            request.setAttribute("userDetailsPageStyle", "display:block");
            request.setAttribute("introductionStyle", "display:none");
            request.setAttribute("addButtonText", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.add_more"));
        } else {
            ApplyTemplateHandler.setTemplate(loginId, userCreationID, templateId);
            request.setAttribute("userDetailsPageStyle", "display:none");
            request.setAttribute("introductionStyle", "display:block");
            request.setAttribute("addButtonText", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.add_users"));
        }
        
        // The template's container becomes the batch container only if the login has no OU
        // restriction or the container equals, or ends with, an allowed OU, the same rule
        // getUserDetails uses.
        Hashtable templateDetails =  UserTemplateHandler.getTemplateDetails(templateId);
        String container = (String)templateDetails.get("container");
        if(container != null && !container.equals("")){
            boolean setContainer = false;
            ArrayList ouList = HelpdeskUtil.getOUList(domainName, loginId);
            if (ouList == null) {
                setContainer = true;
            } else if (ouList.isEmpty()) {
                setContainer = true;
            } else {
                for (Object object : ouList) {
                    String string = (String) object;
                    if (container.equalsIgnoreCase(string) || container.endsWith(string)) {
                        setContainer = true;
                    }
                }
            }            
            if(setContainer){
                AddUserHandler.getInstance().setContainer(userCreationID, container);
            }
        }

        request.setAttribute("importErrorMessage","");
        request.setAttribute("importErrorStyle", "display:none");
        request.setAttribute("userAttributesPageStyle", "display:none");
        return mapping.findForward("bulkUser");
    }

    /**
     * Exports the user listing for a domain through a compiled report file. "csv" picks the CSV
     * layout; any other or missing type picks the standard layout, which also gets a domains
     * label.
     */
    public ActionForward exportUserList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String tile = "printPage";
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        try {
            String reportType = request.getParameter("reportType");
            String reportFileName = "";
            Map inputParams = new HashMap();
            inputParams.put("loginId", request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
            inputParams.put("name", rb.getString("admp.common.attrib_disp_name.name"));
            inputParams.put("creationTime", rb.getString("admp.common.attrib_disp_name.cre_time"));
            inputParams.put("modifiedTime", rb.getString("admp.common.attrib_disp_name.modify_time"));
            inputParams.put("location", rb.getString("admp.common.attrib_disp_name.location"));

            
            if (reportType == null) {
                reportType = "";
            }
            String basepath = request.getSession().getServletContext().getRealPath("/");
            if (reportType.equals("csv")) {
                reportFileName = basepath + "jasper" + File.separator + "ListUsers_csv.jasper";
            } else {
                reportFileName = basepath + "jasper" + File.separator + "ListUsers.jasper";
                inputParams.put("domains", rb.getString("admp.mgmt.common.text.domains"));
            }
            String domainName = request.getParameter("domain");
            inputParams.put("domainList", domainName);
            // -1 is passed as both start index and range rather than a page window, with the same
            // search and sort parameters as the listing.
            ArrayList list = getUserList(request, domainName, -1, -1, (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
            exportReport(reportFileName, reportType, list, inputParams, request, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String type = request.getParameter("type");
        // Only the "print" type returns a page. Other types return null because exportReport has
        // already written the file to the response.
        if (type != null && type.equals("print")) {
            return mapping.findForward(tile);
        }
        return null;
    }
    
    /**
     * Exports the creation status of the current batch with the batch's domain and container as
     * report parameters. "printStatus" returns the print page; other types are written straight to
     * the response.
     */
    public ActionForward exportUserCreationStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String tile = "printStatusPage";
        HttpSession session = request.getSession();
        String domainName = (String) session.getAttribute("userCreationDomain");
        Long userCreationID = (Long) session.getAttribute("userCreationID");
        String containerName = AddUserHandler.getInstance().getContainer(userCreationID);
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        try {
            String reportType = request.getParameter("reportType");
            if (reportType == null) {
                reportType = "";
            }
            String basepath = request.getSession().getServletContext().getRealPath("/");
            String reportFileName = basepath + "jasper" + File.separator + "UserCreationStatus.jasper";
            
            Map inputParams = new HashMap();
            inputParams.put("domainName", domainName);
            inputParams.put("containerName", containerName);
            inputParams.put("domainText", rb.getString("admp.common.text.domain"));
            inputParams.put("containerText", rb.getString("admp.common.text.container"));
            inputParams.put("userNameText", rb.getString("admp.common.attrib_disp_name.user_name"));
            inputParams.put("logonNameText", rb.getString("admp.common.attrib_disp_name.logon_name"));
            inputParams.put("passwordText", rb.getString("admp.common.attrib_disp_name.password"));
            inputParams.put("statusText", rb.getString("admp.common.text.status"));
            inputParams.put("loginId", request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
            ArrayList list = AddUserHandler.getInstance().getCreationStatus(userCreationID);
            exportReport(reportFileName, reportType, list, inputParams, request, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String type = request.getParameter("type");
        if (type != null && type.equals("printStatus")) {
            return mapping.findForward(tile);
        }
        return null;
    }

    /**
     * Fills a report from the list and passes it to ReportExportUtil in the requested format. If
     * filling fails, the error is printed and nothing is written to the response.
     */
    public void exportReport(String reportFileName, String reportType, ArrayList list, Map inputParams, HttpServletRequest request, HttpServletResponse response) {
        
        try {
            ListUserDataProvider dataProvider = new ListUserDataProvider(list);
            JRDataSource dataSource = dataProvider.getJRDataSource();
            JasperPrint print = null;
            try {
                print = JasperFillManager.fillReport(reportFileName, inputParams, dataSource);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("error page " + e);
                return;
            }

            DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            Date date = new Date();
            String currentDate = dateFormat.format(date);
            // The report path is replaced by the download base name, "UserCreationStatus_" plus a
            // timestamp in year_month_day_hour_minute_second form, for every caller.
            reportFileName = "UserCreationStatus_" + currentDate;

            ReportExportUtil.exportReport(reportType, request, response, print, reportFileName, (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one page of the templates the login may use in the batch domain as XML, together
     * with total, filtered and page counts for the picker.
     */
    public ActionForward searchTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            String bulkUserDomainName = (String) session.getAttribute("userCreationDomain");
            Long pageNumber = 1l;
            if (request.getParameter("pageNumber") != null) {
                pageNumber = Long.parseLong(request.getParameter("pageNumber"));
            }
            // The unfiltered total uses "" as the search text. The filtered count is queried only
            // when search text is given; otherwise it equals the total.
            int totalTemplateCount = UserTemplateHandler.getTemplatesCount((Long)session.getAttribute("ADMP_SESSION_LOGIN_ID"), bulkUserDomainName, "");
            int searchTemplateCount = totalTemplateCount;
            String searchText = request.getParameter("searchText");
            if (searchText != null && !searchText.equals("")) {
                searchText = request.getParameter("searchText");
                searchTemplateCount = UserTemplateHandler.getTemplatesCount((Long)session.getAttribute("ADMP_SESSION_LOGIN_ID"), bulkUserDomainName, searchText);
            }
            
            // Pages hold 10 templates, and only the start index is passed to getTemplates: page 3
            // starts at (3-1)*10+1 = 21. The page count rounds up, so 23 matches give 2 + 1 = 3
            // pages and 0 matches give 0.
            int range = 10;
            Long startIndex = (pageNumber-1)*range+1;
            int totalPages = searchTemplateCount / range;
            if ((searchTemplateCount % range) != 0) {
                totalPages += 1;
            }
            
            ArrayList<Properties> templateList = UserTemplateHandler.getTemplates((Long)session.getAttribute("ADMP_SESSION_LOGIN_ID"), bulkUserDomainName, searchText, startIndex.intValue());
            ByteArrayOutputStream outNode = searchTemplateXMLElement(templateList, rb, totalPages, totalTemplateCount, searchTemplateCount);
            response.setContentType("text/xml; charset=UTF-8");

            PrintWriter writer = response.getWriter();
            writer.print(outNode);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Builds the XML reply: a data element with four children carrying the template table markup,
     * the filtered count, the page count and the unfiltered count as attributes. On error it is
     * printed and null, or a partly filled stream, is returned.
     */
    private ByteArrayOutputStream searchTemplateXMLElement(ArrayList<Properties> templateList, AdventNetResourceBundle rb, int totalPages, int totalRecordsCount, int searchRecordsCount) {
        ByteArrayOutputStream outNode = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setValidating(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();
            Element data = document.createElement("data");
            document.appendChild(data);
            
            String searchTemplateResult = "";
            // The table markup is an attribute value, so it is escaped again when serialized. An
            // empty result gives an empty string, not an empty table.
            if (templateList != null && !templateList.isEmpty()) {
                searchTemplateResult = searchTemplateResult + "<table width='300' border='0' cellspacing='0' cellpadding='5' bgcolor='#ECF3F8'> ";
                for (Properties templateDetailProp : templateList) {
                    Long tempID = (Long) templateDetailProp.get("TEMPLATE_ID");
                    // TEMPLATE_NAME is looked up as a resource key before escaping, so a stored
                    // name must resolve in the bundle.
                    String tempName = escapeHtml(rb.getString((String)templateDetailProp.get("TEMPLATE_NAME")));
                    searchTemplateResult = searchTemplateResult + "<tr> <td><input type='radio' name='templates' value='" + tempID + "'><span class='blacktxt1'>" + tempName + "</span></td><td>&nbsp;</td></tr>";
                }
                searchTemplateResult = searchTemplateResult + "</table>";
            }
            
           Element templateResultElt = document.createElement("templateResultElt");
           templateResultElt.setAttribute("searchTemplateResult", searchTemplateResult);
           data.appendChild(templateResultElt);
           
           Element templateSizeElt = document.createElement("templateSizeElt");
           templateSizeElt.setAttribute("templateListSize", Integer.toString(searchRecordsCount));
           data.appendChild(templateSizeElt);
           
           Element totalPagesElt = document.createElement("totalPagesElt");
           totalPagesElt.setAttribute("totalPages", Integer.toString(totalPages));
           data.appendChild(totalPagesElt);
           
           Element totalRecordsCountElt = document.createElement("totalRecordsCountElt");
           totalRecordsCountElt.setAttribute("totalRecordsCount", Integer.toString(totalRecordsCount));
           data.appendChild(totalRecordsCountElt);
                
            DOMSource source = new DOMSource(data);
            TransformerFactory factory1 = TransformerFactory.newInstance();
            Transformer transformer = factory1.newTransformer();
            // The output encoding follows the JVM's file.encoding property.
            transformer.setOutputProperty("encoding", System.getProperty("file.encoding"));
            outNode = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(outNode);
            transformer.transform(source, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outNode;
    }

    // Escapes text that is embedded into the generated HTML markup
    private static String escapeHtml(String value) {
        // Null passes through as null instead of failing.
        if (value == null) {
            return null;
        }
        // '&' is replaced first so the entities added by the later replacements are not escaped a
        // second time. For example "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }
    
    /**
     * JSON version of the OU creation, replying with status and message. Beyond the XML version it
     * refuses an empty container with its own message, and it audits through the overload that
     * takes the workflow text key. The writer is closed after the reply.
     */
    public void createOU(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        String container = request.getParameter("container");
        String name = request.getParameter("name");
        String domainName = request.getParameter("domainName");
        Properties domainProps = null;
        if (domainName == null) {
            domainProps = HDTDomainHandler.getSelectedDomain(loginId);
            domainName = domainProps.getProperty("DOMAIN_NAME");
        } else {
            domainProps = HDTDomainHandler.getConfiguredValues(domainName, loginId);
        }
        String message = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.successfully_created_ou");
        HashMap ouAndExcludeMap = new HashMap();
        boolean isAuthorized = true;
        if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
            ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, DelegationUtil.CREATE_OU_ACTION_ID, authObject);
            isAuthorized = HelpdeskUtil.isAuthorizedObject(container, ouAndExcludeMap, true);
        }
        long l = -1;
        try {
            // An empty container leaves l at -1, so the reply is an error carrying the
            // select-container message.
            if (container.isEmpty()) {
                message = rb.getString("admp.mgmt.user_mgmt.move_users.alert.pls_select_container");
            }
            else if (isAuthorized) {
                l = ADHandler.createObject(domainName, loginId, "organizationalUnit", name, container);
            } else {
                message = rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_unauth_OU");
            }
            
        } catch (LocalizedException le) {
            le.printStackTrace();
            message = le.getMessage(rb);
        } catch (Exception e) {
            message = e.getMessage();
            e.printStackTrace();
        }
        if (l == 0) {
            try {
                DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"OU"}, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            responseObj.put("status", "success");
        } else {
            responseObj.put("status", "error");
        }
        Long audit_id = 0L;
        String hostId = request.getRemoteHost();
        DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
        audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, null, Integer.valueOf(9000), auditDataObj, null, "admp.common.text.workflow", 0L);
        String deEscapedOUName = CommonUtil.deEscapeCharsInString(name, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
        Long object_id = null;
        if (l == 0) {
            String objDN = "OU=" + name + "," + container;
            Properties ouProps = new Properties();
            ouProps.put("distinguishedName", objDN);
            String objectGuid = OUHandler.getOUGUID(ouProps, domainName, true);
            
            object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, deEscapedOUName, objectGuid, domainName, auditDataObj, "organizationalUnit");

            ArrayList propsList = new ArrayList();
            Properties probs = new Properties();
            probs.put("ATTRIB_LDAP_NAME", "distinguishedName");
            probs.put("ATTRIB_VALUE", objDN);
            
            propsList.add(probs);
            HDTAuditUtil.fillAuditObjectProperties(object_id, propsList, auditDataObj);
        } else {
            object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, deEscapedOUName, domainName, auditDataObj);
        }
        Hashtable audit_info = new Hashtable();
        audit_info.put("object_id", object_id);
        audit_info.put("error_msg", message);
        HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
        responseObj.put("message", message);
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(responseObj.toString());
        writer.close();
    }
    
    /**
     * Tells the client which management categories the login may open, plus several flags. For the
     * built-in admin it also reports whether any configured domain's last saved status message is
     * not a success.
     */
    public void getAvailableMgmtActions(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Action ids that define the reduced console. A non-admin login gets
            // showOnlyPWDConsole when every action it holds is in this list: holding only 1102 and
            // 2 gives true, adding any other id gives false. A login holding no actions also gives
            // true, since containsAll of an empty list is true.
            ArrayList<Long> PWDActionIDs = new ArrayList<Long>(Arrays.asList(new Long[]{
                            Long.valueOf(1102L), Long.valueOf(1151L), Long.valueOf(1103L),
                            Long.valueOf(1015L), Long.valueOf(2L), Long.valueOf(1011L),
                            Long.valueOf(1276L), Long.valueOf(1275L), Long.valueOf(1274L),
                            Long.valueOf(1273L), Long.valueOf(1277L), Long.valueOf(1203L),
                            Long.valueOf(1202L), Long.valueOf(1201L), Long.valueOf(1012L)}));
            
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            ArrayList<Long> actionIds = new ArrayList<Long>(Arrays.asList(authObject.getActionArray()));
            Boolean showOnlyPWDConsole = false;
            if(CommonUtil.ADMIN_LOGIN_ID.compareTo(authObject.getLoginId()) != 0){
                showOnlyPWDConsole = PWDActionIDs.containsAll(actionIds);
            }
            JSONObject responseObj = new JSONObject().put("availableMgmtActions", CategoryHandler.getCategories(authObject.getActionArray(), rb,"mgmt",authObject.getLoginId()));
            responseObj.put("isSuperAdmin", ClientAuthorizationUtil.isSuperAdmin(request));
            // The extra-feature option is shown unless the REMOVE_NEED_FEATURE_OPTION reference
            // value is set, and it is always shown for login id 1.
            responseObj.put("showNeedMoreFeature", !FcLayoutUtil.getRefValue("REMOVE_NEED_FEATURE_OPTION") || authObject.getLoginId().longValue() == 1L);
            if (CommonUtil.ADMIN_LOGIN_ID.compareTo(authObject.getLoginId()) == 0) {
                boolean showInfoMsg = false;
                String domainName = "";
                ArrayList configuredDomains = DomainUtil.getConfiguredDomainNamesList();
                String showAdminPrivMsg = ADSMPersUtil.getSyMParameter("SHOW_ADMIN_PRIVILEGE_MESSAGE");
                // A null setting counts as "show". After updateShowAdminPrivilegeMsg stores
                // "false", the domain scan is skipped and showInfoMsg stays false.
                if (showAdminPrivMsg == null || showAdminPrivMsg.equalsIgnoreCase("true")) {
                    for (int k = 0; k < configuredDomains.size(); k++) {
                        String cachedDomainName = (String) configuredDomains.get(k);
                        Properties domainProps = DomainUtil.getDomainCacheMgr().getDomainDataAsProps(cachedDomainName);
                        String userName = (String) domainProps.get("USER_NAME");
                        String password = (String) domainProps.get("PASSWORD");
                        String msg = (String) domainProps.get("MESSAGE");
                        // A domain whose MESSAGE lacks the success key sets the flag. When several
                        // match, the last one scanned is reported, and a domain with no message is
                        // ignored.
                        if (msg != null && !msg.contains("admp.domain_settings.common.statmsg.success")) {
                            domainName = (String) domainProps.get("DOMAIN_NAME");
                            showInfoMsg = true;
                        }
                    }
                }
                responseObj.put("showInfoMsg", showInfoMsg);
                responseObj.put("showInfoMsgDomain", domainName);
                responseObj.put("showDontShowAgain", LicenseMgr.getInstance().isRegisteredEdition());

            }
            responseObj.put("language",rb.getLocale().getLanguage());
            responseObj.put("showOnlyPWDConsole",showOnlyPWDConsole);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj.toString());
            out.flush();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Stores the admin's choice to hide the domain privilege notice, which getAvailableMgmtActions
     * reads. Returns null with no body.
     */
    public ActionForward updateShowAdminPrivilegeMsg(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        try{
            ADSMPersUtil.updateSyMParameter("SHOW_ADMIN_PRIVILEGE_MESSAGE", "false");
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Describes the inputs of one management report as JSON. The login must be authorized for the
     * action mapped from reportId; otherwise only isAuthorized false is sent.
     */
    public void getMgmtInputs(HttpServletRequest request, HttpServletResponse response){
        try{
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Long actionId = ClientUtil.getActionId(reportId);
            JSONObject reportInputs = new JSONObject();
            if(!ClientAuthorizationUtil.isAuthorized(request, actionId)){
                reportInputs.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, reportInputs);
                return ;
            }
            reportInputs.put("isAuthorized", true);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Row row = ReportHandler.getReportDetailsRow(reportId);
            reportInputs.put("reportId", reportId);
            // REPORT_NAME and DESCRIPTION are resource keys resolved for the request's locale.
            reportInputs.put("reportName", rb.getString((String) row.get("REPORT_NAME")));
            reportInputs.put("description", rb.getString((String) row.get("DESCRIPTION")));
            reportInputs.put("helpLink", (String) row.get("HELP_LINK"));
            // The domain list is filtered by the ACTION_ID stored on the report row.
            reportInputs.put("domains", getDomainListJSON(authObject, (Long) row.get("ACTION_ID")));
            ReportInputUtil.fillReportInputs(reportId, reportInputs);
            ClientUtil.writeJSONResponse(response, reportInputs);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * True when the login holds action 1151; the loginId argument is not used. getMgmtResultLayout
     * treats true as turning CSV off for the report.
     */
    private boolean isDenyCSVImportEnabled(HttpServletRequest request,Long loginId) {
         return ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(1151L));
    }
    
    /**
     * Describes the layout of a management report as JSON: listener options, columns, navigation
     * defaults and licensing.
     */
    public void getMgmtResultLayout(HttpServletRequest request, HttpServletResponse response) {
        try{
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
            JSONObject reportResult = new JSONObject();
            JSONArray attributeIds = new JSONArray();
            // getViewColumn also fills attributeIds, the array passed in, which is sent next to
            // the columns.
            JSONArray columns = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId, rb, attributeIds); 
            listener.fillReportOptions(reportResult);
            // Applied after fillReportOptions, so this false replaces any isCSVsupported value the
            // listener set.
            if(isDenyCSVImportEnabled(request,loginId)){
                reportResult.put("isCSVsupported",false);
            }
            reportResult.put("columns", columns);
            reportResult.put("attributeIds", attributeIds);
            reportResult.put("pageNavigation", ReportClientUtil.getDefaultNavigationConfig(loginId));
            reportResult.put("hasMgmtMenus", true);
            boolean isLicensed = true;
            String licenseErrorMessage = "";
            String moduleName = "";
            // Only report 6058 and the orchestration report are tied to a licensed module. In demo
            // mode the message is replaced, while isLicensed still reflects the real license
            // check.
            if(Arrays.asList(new Integer[] { 6058, ReportsUtil.ORCHESTRATION_MANAGEMENT}).contains(reportId)){
              moduleName = getModuleName(reportId);
              isLicensed = LicenseMgr.getInstance().isModuleLicensed(moduleName);
              licenseErrorMessage = LicenseMgr.getInstance().getlicenseMessage(moduleName,rb);
              Boolean isDemo  = CommonUtil.isDemo();
              if(isDemo){
                 licenseErrorMessage = rb.getString("admp.common.alert.this_option_disable_online_demo");
              }
            }
            reportResult.put("isLicensed", isLicensed);
            reportResult.put("moduleName", moduleName);
            reportResult.put("licenseErrorMessage", licenseErrorMessage);
            ClientUtil.writeJSONResponse(response, reportResult);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Maps the two licensed reports to their module names. Any other id gives "", which
     * getMgmtResultLayout also sends when no check applies.
     */
    public static String getModuleName(Integer reportId){
       String moduleName = "";
        if(reportId.equals(6058)){
            moduleName = "GPO";
        }else if(reportId.equals(ReportsUtil.ORCHESTRATION_MANAGEMENT)){
            moduleName = "Orchestration";
        }
        return moduleName;
    }
    
    /**
     * Keeps, in their original order and as the same JSON objects, the login's domains in which it
     * holds the given action.
     */
    public JSONArray getDomainListJSON(ADMPAuthObject authObject, Long actionId) throws Exception {
        JSONArray domains = new JSONArray();
        JSONArray domainList = authObject.getDomainListJSON();
        for (int i = 0; i < domainList.length(); i++) {
            JSONObject domain = domainList.getJSONObject(i);
            if (ClientAuthorizationUtil.isAuthorized(authObject, domain.getString("DOMAIN_NAME"), actionId)) {
                domains.put(domain);
            }
        }
        return domains;
    }
    
    /**
     * Returns one page of report rows as JSON. params must contain pageNavigateData with
     * isNavigate. When navigating, the chosen range is stored as the login's default, the same key
     * list() reads.
     */
    public void getMgmtResultRows(HttpServletRequest request, HttpServletResponse response){
        try{
            JSONArray resultList=new JSONArray();
            JSONObject resultRows = new JSONObject();
            HttpSession session = request.getSession();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
            JSONObject params = new JSONObject(request.getParameter("params"));
            JSONObject pageNavigateData = params.getJSONObject("pageNavigateData");
            boolean isNavigate = pageNavigateData.getBoolean("isNavigate");
            if (isNavigate) {
                NavigateRangeUtil.setDefaultRange("ReportResult", pageNavigateData.getInt("range"), loginId);
            }
            JSONArray columns = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId, rb, new JSONArray());
            // The columns are placed in params for the listener. isReportAction switches to the
            // action-rows query with isResult false.
            params.put("columns", columns);
            if(params.has("isReportAction") && params.optBoolean("isReportAction")){
                params.put("isResult", false);
                resultList = listener.getMgmtActionRows(params, request);
            } else {
                resultList = listener.getRows(params, request);
            }
            // The listener must have put totalCount into params; params.get throws otherwise, and
            // the catch then leaves the response empty.
            pageNavigateData.put("totalCount", params.get("totalCount"));
            resultRows.put("resultList", resultList);
            resultRows.put("columns", columns);
            resultRows.put("pageNavigateData", pageNavigateData);
            resultRows.put("sortingOrder", params.optBoolean("sortingOrder"));
            resultRows.put("sortAttribId", params.optInt("sortAttribId"));
            ClientUtil.writeJSONResponse(response, resultRows);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Lets the listener refresh the objects named in params, then echoes params back, including
     * anything the listener changed.
     */
    public void refreshResultRows(HttpServletRequest request, HttpServletResponse response){
        try{
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
            JSONObject params = new JSONObject(request.getParameter("params"));
            listener.refreshObjects(params, request);
            ClientUtil.writeJSONResponse(response, params);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Polls a background refresh. When the status check for the identifier in CHECK_FOR_COMPLETION
     * reports false, that key is set to false in the echoed params; otherwise params are returned
     * unchanged.
     */
    public void checkRefreshStatus(HttpServletRequest request, HttpServletResponse response){
        try{
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"); 
            JSONObject params = new JSONObject(request.getParameter("params"));
            String identifier = params.optString("CHECK_FOR_COMPLETION","");
            boolean exist = RefreshHandler.getInstance().checkStatus(loginId, new String[]{ identifier });
            System.out.println(exist);
            System.out.println(identifier);
            if(!exist){
              params.put("CHECK_FOR_COMPLETION", false);
            }
            ClientUtil.writeJSONResponse(response, params);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Runs a management action through the report's listener. For CSV input the objects are
     * refreshed first, so the action works on current data.
     */
    public void performAction(HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject params = new JSONObject(request.getParameter("params"));            
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
            if (params.optBoolean("isCSV",false)) {
                listener.refreshObjects(params, request);
            }
            JSONObject ret = listener.performMgmtAction(params, request);
            ClientUtil.writeJSONResponse(response, ret);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Passes the request to the listener for details that change while the user edits, and returns
     * its answer as is.
     */
    public void getDynamicUpdateDetails(HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject params = new JSONObject(request.getParameter("params"));            
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
            JSONObject ret = listener.getDynamicUpdateDetails(params,request);
            ClientUtil.writeJSONResponse(response, ret);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Returns a page of action result rows. A generationId in params removes that run's status
     * updater from MgmtController before the rows are read.
     */
    public void getMgmtActionResultRows(HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject resultRows = new JSONObject();
            HttpSession session = request.getSession();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
            JSONObject params = new JSONObject(request.getParameter("params"));
            if(params.has("generationId")){
                MgmtController.getInstance().removeStatusUpdator(params.optLong("generationId"));
            }
            JSONObject pageNavigateData = params.getJSONObject("pageNavigateData");
            boolean isNavigate = pageNavigateData.getBoolean("isNavigate");
            if (isNavigate) {
                NavigateRangeUtil.setDefaultRange("ReportResult", pageNavigateData.getInt("range"), loginId);
            }
            JSONArray columns = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId, rb, new JSONArray());
            // CSV results carry no column list, either in params or in the reply.
            if (!params.optBoolean("isCSV",false)) {
                params.put("columns", columns);
            }
            JSONArray resultList = listener.getMgmtActionRows(params, request);
            pageNavigateData.put("totalCount", params.get("totalCount"));
            resultRows.put("resultList", resultList);
            if (!params.optBoolean("isCSV",false)) {
                resultRows.put("columns", columns);
            }
            resultRows.put("pageNavigateData", pageNavigateData);
            resultRows.put("sortingOrder", params.optBoolean("sortingOrder"));
            resultRows.put("sortAttribId", params.optInt("sortAttribId"));
            // isExecuting is copied to the reply only when the listener has set it in params.
            if(params.has("isExecuting")){
              resultRows.put("isExecuting", params.optBoolean("isExecuting"));
            }
            ClientUtil.writeJSONResponse(response, resultRows);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Passes an uploaded CSV to the report's listener and returns its answer.
     */
    public void importCSV(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
            JSONObject ret = listener.importCSV(params,request);
            ClientUtil.writeJSONResponse(response, ret);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the rows of a CSV import. As with the other row endpoints, a navigation request
     * stores the chosen range as the login's default first.
     */
    public void getCSVResultRows(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            JSONObject pageNavigateData = params.getJSONObject("pageNavigateData");
            boolean isNavigate = pageNavigateData.getBoolean("isNavigate");
            if (isNavigate) {
                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                NavigateRangeUtil.setDefaultRange("ReportResult", pageNavigateData.getInt("range"), loginId);
            }
            AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
            JSONObject ret = listener.getCSVResultRows(params,request);
            ClientUtil.writeJSONResponse(response, ret);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Sets the stop flag on the running action identified by generationId and then replies
     * success. An unknown id gives a null updater; the exception is printed and nothing is
     * written.
     */
    public void stopExecuteLayout(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            StatusUpdater statusUpdater = MgmtController.getInstance().getStatusUpdator(params.getLong("generationId"));
            statusUpdater.setIsStopped(true);
            ClientUtil.writeJSONResponse(response, new JSONObject().put("status", "success"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The listener writes the exported file directly to the response.
     */
    public void exportResult(HttpServletRequest request, HttpServletResponse response){        
        try {
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
            listener.exportReslut(request,response);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
