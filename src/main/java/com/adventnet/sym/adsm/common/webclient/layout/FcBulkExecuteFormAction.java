/*
 * Serves the Struts dispatch requests of a bulk create-or-modify page. A CSV upload is parsed and
 * checked column by column, and its rows are stored under the bean's object creation id. Later
 * requests page through, edit, copy, delete, re-template and finally execute those rows, or submit
 * them as a workflow request. Page state sits in an FcBulkExecuteFormBean: init registers it in
 * the session's objIdVsBeans map under a fresh UUID that later requests pass back as uid, and
 * onCancel drops that entry. csvImport returns nothing and writes its outcome into the bean's
 * current CSV status object, which getCSVStatus and getCSVImportErrorDetails read afterwards.
 * submitExecuteLayout registers a StatusUpdater for the object creation id, which
 * getDynamicUpdateDetails polls and removes once it reports completion.
 */
package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.CSVReader;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import javax.naming.ldap.LdapName;
import org.json.JSONArray;
import java.io.PrintWriter;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import java.util.Enumeration;
import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.layout.component.FcPassword;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcBulkLayoutController;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.AddUserClientUtil;
import java.util.Map;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRArrayList;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ListUserDataProvider;
import java.security.SecureRandom;
import java.util.Locale;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;

/**
 * A Struts DispatchAction, so each public method with the mapping, form, request and response
 * signature is a separate endpoint, picked by the request parameter named in the action mapping.
 * Most JSON endpoints write straight to the response and return null so that Struts forwards
 * nowhere. The page endpoints fill request attributes and return a named forward such as
 * objectsList or editSingleObject. Almost every method catches Exception, prints the stack trace
 * and still returns its usual forward or null, so a failure reaches the client as a missing or
 * stale response rather than an error page.
 */
public class FcBulkExecuteFormAction extends DispatchAction {

	/**
	 * One logger named FcLogger for the whole class. It records the start of both save paths,
	 * template changes made from a workflow task, and the case where a modification CSV carries an
	 * empty OU name.
	 */
	private Logger log = Logger.getLogger("FcLogger");

	/**
	 * Holder for the lazily built shared instance. It is volatile so that a thread passing the
	 * unsynchronized null check in getInstance sees a fully constructed object rather than a
	 * partly published reference.
	 */
	private static volatile FcBulkExecuteFormAction instance = null;
	
	/**
	 * Double-checked locking: the first null test avoids taking the class lock once the instance
	 * exists. The second test, inside the lock, stops two threads that both saw null from each
	 * creating an instance. With the volatile field this yields at most one instance per class
	 * loader.
	 */
	public static FcBulkExecuteFormAction getInstance(){
		if(instance == null){
			synchronized(FcBulkExecuteFormAction.class){
				if(instance == null){
					instance = new FcBulkExecuteFormAction();
				}
			}
		}
		return instance;
	}

	// Prepares the bulk layout page and keeps its form bean in the session under a fresh id.
	public ActionForward init(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		HttpSession session = request.getSession();

		ADMPAuthObject admpAuthObj = ClientUtil.getAuthObject(request);
		// The category id here feeds only the workflow authorization check below and falls back to
		// the default category constant when the parameter is missing. The rest of init uses the
		// category that initBean reads into the bean.
		String templateCategoryId = request.getParameter("templateCategoryId") != null ? request.getParameter("templateCategoryId") : FcExecuteActionConstants.defaultTemplateCategoryId.toString();
		// In workflow mode the caller must be allowed the workflow action for this category.
		// Otherwise the request is sent to the 403 page before any bean is built or stored in the
		// session.
		if ((request.getParameter("mode") != null) && (request.getParameter("mode").equalsIgnoreCase("workflow")) && (!FcExecuteFormAction.isWFActionAuthorized(templateCategoryId, true, admpAuthObj))) {
			return new ActionForward("/403Error.do");
		}

		Long loginId=ClientUtil.getSessionLoginId(request);
		// previousId names the uid of an earlier page instance. Its bean set is removed below, so
		// reloading the page replaces its session entry instead of leaving the old one behind.
		String previousBeanId=request.getParameter("previousId");
		
		FcBulkExecuteFormBean fcBulkExecuteFormBean = new FcBulkExecuteFormBean();
		fcBulkExecuteFormBean.initBean(request);

		// The template list is fetched only to pass its size to the page. Workflow mode uses the
		// workflow-specific lookup, and the normal mode calls getTemplateNames with -1 and an
		// empty string as its last two arguments.
		ArrayList<Properties> list = null;
		if(fcBulkExecuteFormBean.getIsWorkFlowMode()) {
			list = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId, fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName());
		} else {
			list = FcLayoutViewHandler.getTemplateNames(loginId, fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName(), -1, "");
		}

		// objIdVsBeans is a session-wide JSONObject that maps a page uid to a per-page JSONObject
		// of beans. It is created on first use. The inner object is put in before the bean is
		// added to it, and the bean still appears in the session because the map holds the same
		// inner object reference.
		JSONObject beanDetails= (JSONObject) session.getAttribute("objIdVsBeans");
		JSONObject beans= new JSONObject();
		if(beanDetails == null){
			beanDetails = new JSONObject();
			session.setAttribute("objIdVsBeans", beanDetails);
		}
		// A random UUID per page load keeps the beans of two pages opened in one session apart.
		// addSingleObject and editSingleObject later add their FcExecuteFormBean to the same inner
		// object when given this uid.
		String uid=UUID.randomUUID().toString();
		beanDetails.put(uid, beans);
		// The old entry is removed only for a non-empty previousId. A fresh random UUID will not
		// equal it in practice, so the entry just added survives the removal.
		if(previousBeanId != null && !previousBeanId.isEmpty()){
			beanDetails.remove(previousBeanId);
		}
		beans.put("FcBulkExecuteFormBean", fcBulkExecuteFormBean);

		request.setAttribute("uid", uid);
		request.setAttribute("selectedDomainName", fcBulkExecuteFormBean.getDomainName());		
		// The selected template id and its localized name come from the default layout id that
		// initBean placed in the bean.
		request.setAttribute("selectedTemplateId", fcBulkExecuteFormBean.getDefaultLayoutId().toString());
		request.setAttribute("selectedTemplateName", FcLayoutViewHandler.getLayoutName(fcBulkExecuteFormBean.getDefaultLayoutId(),rb));
		request.setAttribute("templateListSize", list.size());
		request.setAttribute("templateCategoryId", fcBulkExecuteFormBean.getTemplateCategoryId().toString());
		return mapping.findForward("bulkLayoutPage");
	}


    // Reads the uploaded CSV, validates its header, rows and attribute values, then adds the objects for bulk execution
    public ActionForward csvImport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        // These locals sit outside the try so the catch-all at the end can return without touching
        // them. Whatever the outcome, the method ends with return null. Success or the first
        // validation failure is recorded only in currentCSVStatusObj, so the client has to call
        // getCSVStatus to see the result.
        boolean status=false;
        String errorMsg=null;
        DataObject dataObj=null;
        InputStream stream = null;
        UploadedFileItem uploadedFileItem = null;
        File file = null;
	try
	{
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle( request );
            Long loginId = ClientUtil.getSessionLoginId(request);
            ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);    
            // This is the bean's own status object and is mutated in place. setCsvImportErrroMsg
            // fills it on each failure path, and the success branch near the end sets status,
            // errorMsg and duplicateRowErrorMsg on it.
            JSONObject currentCSVStatusObj=fcBulkExecuteFormBean.getCurrentCSVStatusObj();
            Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
            String domainName = fcBulkExecuteFormBean.getDomainName();
            Long objectCreationId = fcBulkExecuteFormBean.getObjectCreationId();
            Long selectedLayoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
            // In demo installations the import is refused with a localized message before the
            // upload is even opened.
            if(CommonUtil.isDemo())
            {
                FcBulkExecuteFormFlow.setCsvImportErrroMsg (currentCSVStatusObj, new JSONArray().put(rb.getString("admp.common.alert.this_option_disable_online_demo")), "");
                return null;
            }
            // The multipart upload arrives as a request attribute holding a list of
            // UploadedFileItem, and only the first file is read. When the attribute is absent,
            // stream stays null and is handed to CSVReader as it is.
            if(request.getAttribute("MULTIPART_FORM_REQUEST") != null){
                ArrayList<UploadedFileItem> filesList =(ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
                uploadedFileItem=filesList.get(0);
                file = uploadedFileItem.getUploadedFile();
                stream = new FileInputStream(file);
            }

            String fileEncoding = request.getParameter("fileEncoding");
            boolean isCsvImportAndValidate=false;
            // The validate option is only stored on the bean here. Boolean.valueOf gives true for
            // "true" in any letter case and false for any other text, including an empty value.
            if(request.getParameter("validateOption") != null){
                isCsvImportAndValidate=Boolean.valueOf(request.getParameter("validateOption"));
            }
            fcBulkExecuteFormBean.setCsvValidationOption(isCsvImportAndValidate);
            // CSVReader returns one Vector of fields per call. The loops below rely on it
            // signalling the end of input by throwing EOFException, which is why end of file is
            // handled in catch blocks rather than by a loop condition.
            CSVReader csvReader = new CSVReader(stream,fileEncoding,rb);
            Vector headerVector = new Vector();
            Vector valuesVector = new Vector();
            int headerSize = 0;
            ArrayList<Vector> list = new ArrayList<Vector>();

            // The first line is the header. An EOFException here means an empty file: headerVector
            // stays empty and validateCSVHeader decides what to report. Any other exception means
            // the reader could not parse the file, so the user is told to resave it in the right
            // format.
            try{
                headerVector = csvReader.getAllFieldsInLine();
                headerSize=headerVector.size();
            } catch(Exception e){
                if(!(e instanceof EOFException)){
                    e.printStackTrace();
                    csvReader.close();
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg (currentCSVStatusObj, new JSONArray().put(rb.getString("admp.mgmt.csv_import.common.statmsg.open_csv_in_notepad_and_save_in_correct_format")), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                }else{
                    csvReader.close();
                }
            }

            // validateCSVHeader returns a JSON object with a status flag, an errorMsg array and an
            // extraInfo string. All three are copied into the page status on failure.
            JSONObject CSVStatusObj = FcValidation.validateCSVHeader(headerVector,rb);
            if(!CSVStatusObj.getBoolean("status")){
                FcBulkExecuteFormFlow.setCsvImportErrroMsg (currentCSVStatusObj, CSVStatusObj.getJSONArray("errorMsg"), CSVStatusObj.getString("extraInfo"));
                return null;
            }

            try{
                // The loop has no exit condition of its own. It ends on EOFException after the
                // last row, on another exception, or on the first row whose field count differs
                // from the header. For example, with a five-column header a four-field row rejects
                // the whole file, and no earlier rows are kept.
                while(true){
                    valuesVector = csvReader.getAllFieldsInLine();
                    if(valuesVector.size()==headerSize){
                        list.add(valuesVector);
                    }else{
                        csvReader.close();
                        FcBulkExecuteFormFlow.setCsvImportErrroMsg (currentCSVStatusObj, new JSONArray().put(rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal")), rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal_reasons"));
                        return null;
                    }
                }

            }catch(EOFException e){
                // Normal end of data. The reader is closed and the collected rows in list go on to
                // validation.
                csvReader.close();

            }
            catch(IOException e){
                errorMsg = e.getMessage();
                int fieldIndex=csvReader.getFieldIndex();
                if(fieldIndex >= headerSize){
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg (currentCSVStatusObj, new JSONArray().put(rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal")), rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal_reasons"));
                    return null;
                }else{
                    String errorAttr = (String)headerVector.get(fieldIndex);
                    String message = MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.incorrect_format_specified_for_attribute"), errorAttr, csvReader.getLineCount());
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg (currentCSVStatusObj, new JSONArray().put(message), errorMsg);
                    return null;
                }

            }
            catch(Exception e){
                // Any other parse failure reports its own exception text together with the generic
                // fix-and-reimport hint.
                if(!(e instanceof EOFException)){
                    errorMsg = e.getMessage();
                    e.printStackTrace();
                    csvReader.close();
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(errorMsg), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                }else{
                    csvReader.close();
                }
            }

            // A header with no value rows is rejected. The message asks for the header and its
            // values on consecutive rows.
            if(list.isEmpty()){
                FcBulkExecuteFormFlow.setCsvImportErrroMsg (currentCSVStatusObj, new JSONArray().put(rb.getString("admp.mgmt.csv_import.common.statmsg.one_row_available_provide_both_ldap_attrib_header_values_in_consecutive_rows")), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                return null;
            }
            // Columns whose values must parse as LDAP distinguished names. The LdapName
            // constructor throws InvalidNameException for malformed DN syntax, and that exception
            // is used here as the validator.
            String[] dnFormatAttributes = new String[] {"ouName","member","joinToDomain","fullPermission","sendAs","publicDelegates","authOrig","unauthOrig"};

            for(int i=0; i<dnFormatAttributes.length;i++) 
            {
                // getLdapNameIndex gives -1 when the CSV has no column of that name, and such
                // attributes are skipped. Every row is checked for a column that is present.
                int index = FcExecuteFormFlow.getLdapNameIndex(headerVector, dnFormatAttributes[i]);
                if(index != -1)
                {
                    try {
                        Iterator itr = list.iterator();
                        while (itr.hasNext()) 
                        {
                            Vector current = (Vector) itr.next();
                            Object obj =  current.get(index);
                            String value = obj.toString();
                            // member can hold several DNs in one cell. getMultiValuesFromCSV
                            // splits the cell, and the regex strips runs of double quotes at
                            // either end of each piece. For example, "CN=G1,OU=X,DC=d" wrapped in
                            // quotes becomes CN=G1,OU=X,DC=d before parsing.
                            if(dnFormatAttributes[i].equalsIgnoreCase("member"))
                            {
                                String[] multiValuesArray = com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil.getMultiValuesFromCSV(value);
                                for(int j=0;j<multiValuesArray.length;j++)
                                {
                                    String groupDN = multiValuesArray[j];
                                    groupDN = groupDN.replaceAll("(^\"+)|(\"+)$", "");
                                    // The LdapName object is discarded; it is built only so its
                                    // constructor can reject bad syntax.
                                    new LdapName(groupDN);
                                }                                
                            }
                            else
                            {
                                new LdapName(value);
                            }
                        }
                    }catch(javax.naming.InvalidNameException e)
                    {
                        StringBuilder msg = new StringBuilder();
                        msg.append(MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format"),dnFormatAttributes[i]));
                        msg.append(" <a class=\"greenlinktxt\" href=\"/help/csv-import-management/active-directory-user-creation-csv.html\" target=\"_help\">");
                        msg.append(rb.getString("admp.common.text.learn_more"));
                        msg.append("</a>");
                        FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(msg.toString()),rb.getString("admp.mgmt.csv_import.common.text.dn_example"));
                        return null;
                    }catch(Exception e)
                    {
                        errorMsg = e.getMessage();
                        FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(errorMsg), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                        return null;
                    } 
                }

            }  
            // convertNameToDN returns a status object that decides the rest of the method. Only a
            // non-null, non-empty object lets the import continue inside this block. If that
            // object has ERROR_KEY, the message key is formatted with the Object[] stored under
            // ERROR_KEY_PARAMS. A null or empty result skips to the DN-or-sAMAccountName message
            // after the block.
            JSONObject statusObject = FcLayoutAuth.convertNameToDN(list,headerVector,domainName,loginId);

            if((statusObject != null) && (statusObject.length() !=0))
            {
                if(statusObject.has("ERROR_KEY"))
                {
                    StringBuilder msg = new StringBuilder();
                    Object[] params = (Object[])statusObject.get("ERROR_KEY_PARAMS");
                    msg.append(MessageFormat.format(rb.getString(statusObject.getString("ERROR_KEY")),params));
                    msg.append(" <a class=\"greenlinktxt\" href=\"/help/csv-import-management/active-directory-user-creation-csv.html\" target=\"_help\">");
                    msg.append(rb.getString("admp.common.text.learn_more"));
                    msg.append("</a>");	
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(msg.toString()),rb.getString("admp.mgmt.csv_import.common.text.dn_example"));
                    return null;
                }

            // duplicateStatus starts empty, so the has("ERROR_LINE") check below is false unless a
            // duplicate check actually ran.
            JSONObject duplicateStatus = new JSONObject();
            // The add-and-remove duplicate check runs only when both memberOf and removeMemberOf
            // columns exist. A row that adds and removes the same group yields ERROR_LINE, which
            // is reported together with the attribute name.
            if(FcExecuteFormFlow.getLdapNameIndex(headerVector, "memberOf") != -1 && FcExecuteFormFlow.getLdapNameIndex(headerVector, "removeMemberOf") != -1)
            {
                duplicateStatus = FcLayoutAuth.checkForDuplicates(list,headerVector,"memberOf","removeMemberOf",true);
            }
            if(duplicateStatus.has("ERROR_LINE"))
            {	
                StringBuilder msg = new StringBuilder();
                int errorLine = (int)duplicateStatus.get("ERROR_LINE");
                Object[] params = {errorLine,"memberOf"};
                msg.append(MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.add_remove_same_value"),params));
                msg.append(" <a class=\"greenlinktxt\" href=\"/help/csv-import-management/active-directory-user-creation-csv.html\" target=\"_help\">");
                msg.append(rb.getString("admp.common.text.learn_more"));
                msg.append("</a>");
                FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(msg.toString()),"");
                return null;
            }

            // The same check for proxyAddresses and removeProxyAddresses. If these columns are
            // absent, duplicateStatus still holds the memberOf result, but reaching this line
            // means that result had no ERROR_LINE, so the test below cannot fire wrongly.
            if(FcExecuteFormFlow.getLdapNameIndex(headerVector, "proxyAddresses") != -1 && FcExecuteFormFlow.getLdapNameIndex(headerVector, "removeProxyAddresses") != -1 )
            {
                duplicateStatus = FcLayoutAuth.checkForDuplicates(list,headerVector,"proxyAddresses","removeProxyAddresses",true);
            }

            if(duplicateStatus.has("ERROR_LINE"))
            {	
                StringBuilder msg = new StringBuilder();
                int errorLine = (int)duplicateStatus.get("ERROR_LINE");
                Object[] params = {errorLine,"proxyAddresses"};
                msg.append(MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.add_remove_same_value"),params));
                msg.append(" <a class=\"greenlinktxt\" href=\"/help/csv-import-management/active-directory-user-creation-csv.html\" target=\"_help\">");
                msg.append(rb.getString("admp.common.text.learn_more"));
                msg.append("</a>");
                FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(msg.toString()),"");
                return null;
            }  

            // Parallel arrays: the message key at index i belongs to the attribute at index i.
            String[] checkBoxAttributes =new String[] {"preventDeletion","MFAEnabled"};  
            String[] checkBoxAttributesErrorMsg =new String[] {"admp.mgmt.automation.robo.error_code.incorrect_prevent_deletion","admp.mgmt.automation.robo.error_code.incorrect_enable_mfa"};
            for(int i=0;i<checkBoxAttributes.length;i++)
            {
                int index = FcExecuteFormFlow.getLdapNameIndex(headerVector, checkBoxAttributes[i]); 
                if(index != -1)
                {
                    Iterator itr = list.iterator();
                    while (itr.hasNext()) {
                        Vector current = (Vector) itr.next();
                        Object obj =  current.get(index);
                        String value = obj.toString();
                        int flag=0;

                        try
                        {
                            // Values are compared ignoring case, so TRUE and False pass. Any other
                            // text, such as 1 or yes, rejects the file with that attribute's
                            // message.
                            if(value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false"))
                            {
                                continue;
                            }
                            else
                            {
                                FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(rb.getString(checkBoxAttributesErrorMsg[i])),"");
                                return null;
                                }
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                            errorMsg = e.getMessage();
                            FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(errorMsg), "");
                            return null;
                                }

                        }

                }
                }
                // Modification imports also accept the checkbox columns listed in
                // FcBulkExecuteFormFlow.checkboxAttributesArray. Here 1, 0, true and false (any
                // case) are valid, and anything else names the offending column.
                if(fcBulkExecuteFormBean.getIsModification())                  
                {
                for(int i=0;i<FcBulkExecuteFormFlow.checkboxAttributesArray.length;i++)
                    {
                        int index = FcExecuteFormFlow.getLdapNameIndex(headerVector, FcBulkExecuteFormFlow.checkboxAttributesArray[i]); 
                        if(index != -1)
                        {
                        Iterator itr = list.iterator();
                        while (itr.hasNext()) {
                            Vector current = (Vector) itr.next();
                            Object obj =  current.get(index);
                            String value = obj.toString();
                            if(value != null && (value.equals("1") || value.equalsIgnoreCase("true")))
                            {
                                continue;
                            }
                            else if(value != null && (value.equals("0") || value.equalsIgnoreCase("false")))
                            {
                                continue;
                            }
                            else
                            {
                                FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.checkbox_field_value_is_not_valid"), FcBulkExecuteFormFlow.checkboxAttributesArray[i])),"");
                                return null;
                                }
                            }
                        }
                    }
                }


            // The three country columns are validated together. A column that is absent is passed
            // as -1, and validateCountryValues returns an empty string when the rows are
            // consistent.
            int countryCodeIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "countryCode");
            int coIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "co");
            int cIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "c");
            if(countryCodeIndex != -1 || coIndex != -1 || cIndex != -1)
            {
                String errorMsg1 = FcLayoutAuth.validateCountryValues(countryCodeIndex, coIndex, cIndex, list, rb);
                if(!errorMsg1.isEmpty())
                {
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(errorMsg1), "");
                    return null;
                }
            }

            // A templateName column lets each row pick its own template. validateTemplateNames
            // reports the first row whose name is unknown (inValid) or not allowed for this login
            // (unAuthorized). Both messages are HTML-encoded because they contain the CSV's own
            // text.
            int templateNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "templateName");
            boolean isTemplateNameHeaderAvailable = false;
            if (templateNameHeaderIndex != -1) {
                isTemplateNameHeaderAvailable = true;
                JSONObject layoutAuthorizationDetails = FcLayoutAuth.validateTemplateNames(templateNameHeaderIndex, list, templateCategoryId, loginId, domainName, rb, fcBulkExecuteFormBean.getIsWorkFlowMode());
                if (layoutAuthorizationDetails.has("inValid")) {
                    String templateName = layoutAuthorizationDetails.getString("templateName");
                    int rowIndex = layoutAuthorizationDetails.getInt("rowIndex");
                    String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.tamplate_name_is_not_valid"),templateName,rowIndex));
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                } else if (layoutAuthorizationDetails.has("unAuthorized")) {
                    String templateName = layoutAuthorizationDetails.getString("templateName");
                    int rowIndex = layoutAuthorizationDetails.getInt("rowIndex");
                    String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.tamplate_name_is_not_authorized"),templateName,rowIndex));
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                }
            }

            // The header is copied into a String[] for getActionIdMapByLdapNames. That map links
            // LDAP names to action ids (Long), which the delegation lookups below read by name.
            Object[] attribObjArray = headerVector.toArray(new String[headerVector.size()]);
            String[] attribArray = Arrays.copyOf(attribObjArray, attribObjArray.length, String[].class);
            HashMap attribAndActionMap = FcLayoutUtil.getActionIdMapByLdapNames(templateCategoryId, attribArray,fcBulkExecuteFormBean.getIsModification());
            if(fcBulkExecuteFormBean.getIsModification())                  
            {
                // csvLdapNames records which attributes this modification CSV supplies. It starts
                // from the names the category maps to actions, then gains header names the map
                // does not know.
                Set<String> attribLdapNames = attribAndActionMap.keySet();
                ArrayList csvLdapNames = new ArrayList<>(attribLdapNames);
                
                // The two arrays are paired by index. When a CSV maps both spellings of an
                // attribute, the capitalized one is dropped. For example, with both Title and
                // title present only title remains.
                String [] o365LdapNames = {"Department", "DisplayName", "Password", "PostalCode", "StreetAddress", "Title","UserPrincipalName"};
                String [] adLdapnames = {"department", "displayName", "password","postalCode", "streetAddress", "title","userPrincipalName"};
                for(int i=0;i<o365LdapNames.length;i++){
                    if(csvLdapNames.contains(o365LdapNames[i]) && csvLdapNames.contains(adLdapnames[i])){
                        csvLdapNames.remove( o365LdapNames[i] );
                    }
                }
                // Membership is tested case-insensitively against the mapped names. Unmatched
                // headers are appended as written, except that any letter case of
                // useraccountcontrol is stored as userAccountControl.
                Set<String> lowerCaseLdapNames = new HashSet<>();
                for (String s : attribLdapNames) {
                    lowerCaseLdapNames.add(s.toLowerCase());
                }
                
                Iterator attribArrayIterator = headerVector.iterator();
                while (attribArrayIterator.hasNext()){
                    String ldapName=(String)attribArrayIterator.next();
                    if (!lowerCaseLdapNames.contains(ldapName.toLowerCase()))
                    {
                        if(ldapName.equalsIgnoreCase("useraccountcontrol")){
                            csvLdapNames.add("userAccountControl");
                        }else{
                            csvLdapNames.add(ldapName);
                        }
                    }
                }
                fcBulkExecuteFormBean.setCsvLdapNames(csvLdapNames);
            }
            
            // Boolean.parseBoolean turns a missing or non-"true" system parameter into false,
            // which switches off OU-based delegation for every check below.
            boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            int OUNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "OUName");
            boolean isExcludeChildOu = false;
            if(OUNameHeaderIndex != -1)
            {
                ArrayList ouList = new ArrayList();
                HashMap ouAndExcludeMap = null;
                // The allowed OU list has three sources. Workflow mode uses the requester's OU
                // list and its exclude-child flag. Delegation with a non-zero action id uses the
                // delegated OU-to-exclude map and its keys. Otherwise the login's plain OU list is
                // used.
                if(fcBulkExecuteFormBean.getIsWorkFlowMode()) {
                    ouList = WFRequesterUtil.getOUListDN(domainName,loginId);
                    isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName,loginId);
                } else
                {
                    Long ouNameActionId = (Long)attribAndActionMap.get("OUName");
                    if(isOUDelegation && ouNameActionId != 0L)
                    {
                        ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,ouNameActionId,authObject);
                        if(ouAndExcludeMap != null)
                        {
                            ouList = new ArrayList(ouAndExcludeMap.keySet());
                        }                  
                    }
                    else
                    {
                        ouList = HelpdeskUtil.getOUList(domainName,loginId);
                    }
                }
                // A null or empty OU list skips the OU authorization entirely. isAuthorizedOUNames
                // gets the default naming context together with the exclude flag and map, and
                // returns the first failing OU name and its row.
                if(ouList != null && ouList.size() != 0)
                {
                    String defaultDomainNamingContext = com.adventnet.sym.adsm.common.server.util.DomainUtil.getDefaultNamingContext(domainName);              
                    JSONObject OUNameAuthorizationDetails = FcLayoutAuth.isAuthorizedOUNames(OUNameHeaderIndex,list,ouList,defaultDomainNamingContext,false,isExcludeChildOu,ouAndExcludeMap);
                    boolean isAllOusAuthorized = OUNameAuthorizationDetails.getBoolean("isAllOusAuthorized");
                    if(!isAllOusAuthorized)
                    {
                        String ouName = OUNameAuthorizationDetails.getString("ouName");
                        // An empty OU name is tolerated in modification mode and only logged; any
                        // other unauthorized OU rejects the file.
                        if(ouName.isEmpty() && fcBulkExecuteFormBean.getIsModification())
                            log.log(Level.INFO, "empty OUName in csv for user modification");
                        else{
                            int rowIndex = OUNameAuthorizationDetails.getInt("rowIndex");
                            String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.ou_name_is_not_authorized"),ouName,rowIndex));
                            FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                            return null;
                        }
                    }
                }

                // Finds one common container: containerName follows the rows while each OU equals
                // the first ignoring case, and becomes an empty string once two differ. For
                // example, OU=A then ou=a gives ou=a, while OU=A then OU=B gives an empty string.
                String containerName=null;
               //to check if all user objects has same ou, if all same ou then assign the same ou in container 
                try{
                    Iterator ouNameIterator = list.iterator();
                    while(ouNameIterator.hasNext()){
                        Vector current =(Vector)ouNameIterator.next();
                        String ouNameString = current.get(OUNameHeaderIndex).toString(); 
                        if(containerName==null){
                            containerName = ouNameString;
                        }else {
                            if(containerName.equalsIgnoreCase(ouNameString))
                                containerName = ouNameString;
                            else{
                                containerName = "";
                            }
                        }
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
                // null means no row value was read. In that case the Users container under the
                // domain's default naming context is used.
                if(containerName == null)
                    containerName="CN=Users,"+com.adventnet.sym.adsm.common.server.util.DomainUtil.getDefaultNamingContext(domainName);
                fcBulkExecuteFormBean.setContainerName(containerName);
            }

            int memberOfHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "memberOf");	
            if(memberOfHeaderIndex != -1)
            {
                // The memberOf groups are checked against this login with the action id for
                // memberOf. The false argument marks them as groups to add; the removeMemberOf
                // check below passes true.
                Long memberOfActionId = (Long)attribAndActionMap.get("memberOf");
                JSONObject groupAuthorizationDetails = FcLayoutAuth.isAuthorizedGroups(memberOfHeaderIndex,list,loginId,domainName,fcBulkExecuteFormBean.getIsWorkFlowMode(),false,memberOfActionId,isOUDelegation,authObject);
                boolean isAllGroupsAuthorized = groupAuthorizationDetails.getBoolean("isAllGroupsAuthorized");
                if(!isAllGroupsAuthorized)
                {
                    String groupName = groupAuthorizationDetails.getString("groupName");
                    int rowIndex = groupAuthorizationDetails.getInt("rowIndex");
                    String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.group_name_is_not_authorized"),groupName,rowIndex));
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                }
            }     

            int JTDHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "JoinToDomain");
            JSONObject userDnToGuid = new JSONObject();
            JSONObject groupDnToGuid = new JSONObject();
            ArrayList<JSONObject> objectProps = new ArrayList<JSONObject>();
            // For JoinToDomain the rows are first checked for authorization and then for valid
            // user or group DNs.
            if(JTDHeaderIndex != -1)
            {
                Long JTDActionId = (Long)attribAndActionMap.get("JoinToDomain");
                JSONObject authorizationDetails = FcLayoutAuth.isAuthorizedMember(JTDHeaderIndex, list, authObject,fcBulkExecuteFormBean.getIsWorkFlowMode(),loginId,isOUDelegation,JTDActionId);
                boolean isAuthorized = authorizationDetails.getBoolean("isAllMembersAuthorized");
                if(!isAuthorized)
                {
                    String name = authorizationDetails.getString("memberName");
                    int rowIndex = authorizationDetails.getInt("rowIndex");
                    String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.JTD_is_not_authorized"),name,rowIndex));
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                }
                //validate the DN of the JoinToDomain attribute
                JSONObject validationDetails = FcLayoutAuth.isValidUserorGroup(JTDHeaderIndex,list,domainName);
                // isValidUserorGroup also returns maps from DN to GUID for users and groups. These
                // are kept and handed to addObjectDetails through objectProps.
                boolean isValid = validationDetails.getBoolean("isAllDnsAreValid");
                if(!isValid)
                {
                    int rowIndex = validationDetails.getInt("rowIndex");
                    String DnValue = validationDetails.getString("DnName");
                    String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.JTD_is_not_authorized"),DnValue,rowIndex));
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                }
                userDnToGuid = (JSONObject)validationDetails.get("userDetails");
                groupDnToGuid = (JSONObject)validationDetails.get("groupDetails");

            }
            // objectProps holds two entries, users first and groups second. They are empty JSON
            // objects when the CSV has no JoinToDomain column.
            objectProps.add(userDnToGuid);
            objectProps.add(groupDnToGuid);
            int remMemberOfHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "removeMemberOf");	
            if(remMemberOfHeaderIndex != -1)
            {
                Long removeMemberOfActionId = (Long)attribAndActionMap.get("removeMemberOf");
                JSONObject groupAuthorizationDetails = FcLayoutAuth.isAuthorizedGroups(remMemberOfHeaderIndex,list,loginId,domainName,fcBulkExecuteFormBean.getIsWorkFlowMode(),true,removeMemberOfActionId,isOUDelegation,authObject);
                boolean isAllGroupsAuthorized = groupAuthorizationDetails.getBoolean("isAllGroupsAuthorized");
                if(!isAllGroupsAuthorized)
                {
                    String groupName = groupAuthorizationDetails.getString("groupName");
                    int rowIndex = groupAuthorizationDetails.getInt("rowIndex");
                    String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.group_name_is_not_authorized"),groupName,rowIndex));
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                }
            }   
            // The member column is checked with workflow mode false and no login id whatever the
            // bean's mode, so the delegated auth object alone decides.
            int memberHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "member");
            if(memberHeaderIndex != -1)
            {
                Long attribActionId = (Long)attribAndActionMap.get("member");
                JSONObject memberAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(memberHeaderIndex,list,FcExecuteFormFlow.getAuthObject(request),false,null,isOUDelegation,attribActionId);
                boolean isAllMembersAuthorized = memberAuthorizationDetails.getBoolean("isAllMembersAuthorized");
                if(!isAllMembersAuthorized)
                {
                    String memberName = memberAuthorizationDetails.getString("memberName");
                    int rowIndex = memberAuthorizationDetails.getInt("rowIndex");
                    String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.member_name_is_not_authorized"),memberName,rowIndex));
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                }
            }   
			
            int managedByIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "managedBy");
            if(managedByIndex != -1)
            {
                Long managedByActionId = (Long)attribAndActionMap.get("managedBy");
                // managedBy values are authorized as members, using the bean's workflow mode, the
                // login id and the managedBy action id.
                JSONObject managedByAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(managedByIndex, list, FcExecuteFormFlow.getAuthObject(request),fcBulkExecuteFormBean.getIsWorkFlowMode(),loginId,isOUDelegation,managedByActionId);
                boolean isAuthorized = managedByAuthorizationDetails.getBoolean("isAllMembersAuthorized");
                if(!isAuthorized)
                {
                    String memberName = managedByAuthorizationDetails.getString("memberName");
                    int rowIndex = managedByAuthorizationDetails.getInt("rowIndex");
                    String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.managedBy_name_is_not_authorized"),memberName,rowIndex));
                    FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    return null;
                }
            }   

            // Attributes whose values name other directory objects. Five of them go through
            // isAuthorizedMember; the rest (manager, altRecipient, publicDelegates, sendAs,
            // fullPermission) go through isAuthorizedUser.
            String[] csvHeaders = {"manager","authOrig","unauthOrig","dLMemSubmitPerms","dLMemRejectPerms","altRecipient","publicDelegates","sendAs","member","fullPermission"};
            Hashtable domainOUList = new Hashtable();    
            for(int headers=0;headers<csvHeaders.length;headers++)
            {
                        int headerIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, csvHeaders[headers]);
                        if(headerIndex != -1)
                {
                                    Long attribActionId = (Long)attribAndActionMap.get(csvHeaders[headers]);
                                    if(csvHeaders[headers].equalsIgnoreCase("authOrig") || csvHeaders[headers].equalsIgnoreCase("unauthOrig") || csvHeaders[headers].equalsIgnoreCase("member") || csvHeaders[headers].equalsIgnoreCase("dLMemSubmitPerms") || csvHeaders[headers].equalsIgnoreCase("dLMemRejectPerms"))
                {
                        JSONObject objectAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(headerIndex,list,FcExecuteFormFlow.getAuthObject(request),fcBulkExecuteFormBean.getIsWorkFlowMode(),loginId,isOUDelegation,attribActionId);
                        boolean isAllObjectsAuthorized = objectAuthorizationDetails.getBoolean("isAllMembersAuthorized");
                        if(!isAllObjectsAuthorized)
                        {
                            JSONObject errorString = new JSONObject();
                            String objectName = objectAuthorizationDetails.getString("memberName");
                            int rowIndex = objectAuthorizationDetails.getInt("rowIndex");
                            String error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.object_name_is_not_authorized"), objectName, rowIndex));
                            errorString.put ("errorMsg", error);
                            FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                            return null;        
                        }   
                        
                    }
                    else
                    {
                            // An OU-to-exclude map is fetched only with delegation on and a
                            // non-null, non-zero action id. Otherwise isAuthorizedUser gets null
                            // for it.
                            HashMap ouAndExcludeMap = null;
                            if(isOUDelegation && attribActionId != null && attribActionId != 0L)
                            {
                                ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,attribActionId,authObject);
                            }
                    // The same domainOUList Hashtable instance is passed for every header in this
                    // loop, so anything isAuthorizedUser stores there is visible to later columns.
                    JSONObject userAuthorizationDetails = FcLayoutAuth.isAuthorizedUser(headerIndex,list,null,domainOUList,fcBulkExecuteFormBean.getIsWorkFlowMode(),loginId,ouAndExcludeMap);
                    boolean isAllUsersAuthorized = userAuthorizationDetails.getBoolean("isAllUsersAuthorized");
                    if(!isAllUsersAuthorized)
                    {
                        String userName = userAuthorizationDetails.getString("userName");
                        int rowIndex = userAuthorizationDetails.getInt("rowIndex");
                        // The message names the user, the CSV column and the row, and is
                        // HTML-encoded before it is shown.
                        String error = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.user_name_is_not_authorized"),userName,csvHeaders[headers],rowIndex);
                        if(error != null && !error.isEmpty())
                        {
                            error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(error);
                        }
                        FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                        return null;
                    }
                    }

                }
            }
            String[] groupTypeAttr = {"groupType"};
            // groupType must be one of these six strings, compared exactly. So 2 passes, while +2
            // or " 2" fail with the 1-based row number.
            String[] groupTypeVals = {"2","4","8","-2147483646","-2147483644","-2147483640"};            
            for(int i=0; i<groupTypeAttr.length;i++) 
            {
                int index = FcExecuteFormFlow.getLdapNameIndex(headerVector, groupTypeAttr[i]);
                if(index != -1)
                {
                    Iterator itr = list.iterator();
                    int rowIndex = 0 ;
                    while (itr.hasNext()) {
                        Vector current = (Vector) itr.next();
                        Object obj =  current.get(index);
                        String value = obj.toString();
                        int flag=0;
                        try{

                            rowIndex+=1;
                            if(Arrays.asList(groupTypeVals).contains(value))
                            {
                                continue;
                            }
                            else{
                                String error = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.incorrect_group_type"),rowIndex);
                                FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                                return null;
                            }
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }
            }

            // Two columns get custom value checks. The loop stops at the first bad row and reports
            // the message built for that row.
            String[] exchangeHeaders = new String[] {"msExchOmaAdminWirelessEnable","msExchArchiveDatabaseLink"};
            for(int idx=0; idx<exchangeHeaders.length;idx++) 
            {
                int index = FcExecuteFormFlow.getLdapNameIndex(headerVector,exchangeHeaders[idx]);
                if(index != -1)
                {
                    Iterator itr = list.iterator();
                    int rowIndex = 0 ;
                    boolean isValid = Boolean.valueOf(true);
                    String error = "";
                    while (itr.hasNext()) {
                        Vector current = (Vector) itr.next();
                        Object obj =  current.get(index);
                        String value = obj.toString();
                        try{
                            rowIndex+=1;
                            if(exchangeHeaders[idx].equalsIgnoreCase("msExchOmaAdminWirelessEnable"))
                            {
                                // The message is built before the value is tested, so it already
                                // names the current row when the loop breaks.
                                error = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.incorrect_mobile_services_value"),rowIndex);
                                if(value == null || value.equalsIgnoreCase("")){
                                    continue;
                                }
                                else{
                                    try{
                                        int val = Integer.parseInt(value);
                                        // An empty cell is allowed. Otherwise the value must parse
                                        // as an integer from 0 to 15: for example, 7 passes, while
                                        // 16 or abc fail.
                                        if(val >= 0 && val <=15)
                                            continue;
                                        else
                                            isValid = Boolean.valueOf(false);
                                    }catch(Exception parseException)
                                    {
                                        isValid = Boolean.valueOf(false);
                                    }

                                }
                            }
                            else
                            {
                                // An archive database link is valid when it is 0 or a DN from
                                // which getDisplayNameFromDN gets a non-empty display name.
                                error = com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.mailbox_store_value_is_not_valid"),value,rowIndex));
                                String mailboxStoreName = FcLayoutUtil.getDisplayNameFromDN(value);
                                if(value == null || value.equalsIgnoreCase("0") || !mailboxStoreName.isEmpty())
                                    continue;
                                else{
                                    isValid = Boolean.valueOf(false);
                                }
                            }
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                            return null;
                        }
                        //to terminate the loop
                        if (!isValid) {
                            break;
                        }

                    }
                    // isValid is false only after a break, so error holds the failing row's
                    // message.
                    if(!isValid) 
                    {
                        FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(error), rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                        return null;
                    }
                }
            }
            // An empty DataObject that addObjectDetails fills with the parsed rows.
            dataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().constructDataObject();
            JSONObject errorDetailsObj = new JSONObject();
            // Authorization is checked while rows are added, except in workflow mode, where the
            // request is authorized later through the workflow.
            boolean checkAuthroziation = true;
            if(fcBulkExecuteFormBean.getIsWorkFlowMode())
            {
                checkAuthroziation = false;
            }
            // addObjectDetails stores the rows under the object creation id. It gets the header,
            // the rows, the template-name column index (-1 when absent), the default layout, the
            // DP values and the JoinToDomain GUID maps. On failure it fills
            // errorDetailsObj.errorMsg.
            status = FcBulkExecuteFormFlow.addObjectDetails(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list,templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthroziation,fcBulkExecuteFormBean.getDPValues(),objectProps,fcBulkExecuteFormBean.getIsModification());
            if (!status) {
                FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, errorDetailsObj.getJSONArray("errorMsg"), "");
                return null;
            } else {
                currentCSVStatusObj.put("status", true);
                currentCSVStatusObj.put("errorMsg", new JSONArray().put("Success"));
                // A duplicate-row warning from this import is kept. Otherwise the key is removed
                // so a warning from an earlier import on the same bean does not carry over.
                if(errorDetailsObj.has("duplicateRowErrorMsg"))
                {
                    currentCSVStatusObj.put("duplicateRowErrorMsg", errorDetailsObj.getString("duplicateRowErrorMsg"));
                }
                else
                    currentCSVStatusObj.remove("duplicateRowErrorMsg");
            }
            // The object list restarts at the first page after a new import.
            fcBulkExecuteFormBean.setStartIndex(1);
            if(PrivacyHandler.getInstance().isExportAuditEnabled()) {
                String actionText = "";
                String moduleName = "admp.common.text.mgmt";
                if(fcBulkExecuteFormBean.getIsWorkFlowMode()){
                    moduleName = "admp.common.text.workflow";
                }
                // The audit action text is chosen by template category. Categories not listed keep
                // an empty action text.
                if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
                    actionText = "admp.reports.report_actions.create_request.options.create_bulk_user";
                } else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0) {
                    actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_ou";
                } else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0) {
                    actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_contacts";
                } else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0) {
                    actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_groups";
                } else if(fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId)== 0){
                    actionText="admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_comp";
                }
                // The export audit records the login, the remote address, the uploaded file name
                // and the number of imported rows, under a fixed bulk creation report id.
                DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, com.adventnet.sym.adsm.common.server.util.HelpdeskUtil.getLoginUserName(loginId),request.getRemoteAddr(), moduleName, actionText, com.adventnet.sym.adsm.common.server.reports.ReportsUtil.BULK_USER_CREATION_REPORT_ID, "-", true, uploadedFileItem.getFileName(), "csv", "-",list.size());
            }
            return null;
            }
            // Reached only when convertNameToDN returned null or an empty object. The user is
            // asked for values in DN or sAMAccountName form.
            StringBuilder msg = new StringBuilder();
            msg.append(MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format_or_samaccountname"), new Object[] { }));
            msg.append(" <a class=\"greenlinktxt\" href=\"/help/csv-import-management/active-directory-user-creation-csv.html\" target=\"_help\">");
            msg.append(rb.getString("admp.common.text.learn_more"));
            msg.append("</a>");
            FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, new JSONArray().put(msg.toString()),rb.getString("admp.mgmt.csv_import.common.text.dn_example"));
            return null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

	public ActionForward getCSVStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{

		try {
			// getSession() creates a session if none exists before the bean is looked up. The
			// current CSV status object is written out as JSON exactly as csvImport left it.
			request.getSession();
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();

			System.out.println("fcBulkExecuteFormBean.getCurrentCSVStatusObj().toString() :"+fcBulkExecuteFormBean.getCurrentCSVStatusObj().toString());
			writer.print(fcBulkExecuteFormBean.getCurrentCSVStatusObj().toString());

		}  catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public ActionForward getCSVImportErrorDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		try {
			request.getSession();
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			// Without an isReset parameter the stored error messages and optional extraInfo go to
			// the error page. With isReset present the same page is shown without them.
			String isResetStr = request.getParameter("isReset");
			if(isResetStr == null ){
				JSONArray errorMsg = fcBulkExecuteFormBean.getCurrentCSVStatusObj().getJSONArray("errorMsg");
				if(fcBulkExecuteFormBean.getCurrentCSVStatusObj().has("extraInfo")){
					request.setAttribute("extraInfo", fcBulkExecuteFormBean.getCurrentCSVStatusObj().getString("extraInfo"));    	
				}
				request.setAttribute("errorMsg", errorMsg);

			}          

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("csvImportError");

	}

	public ActionForward getSelectedContainer(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try {

			Long loginId = ClientUtil.getSessionLoginId(request);
			ADMPAuthObject authObject =ClientUtil.getAuthObject(request);
          
           // roleActionId stays -1 when the parameter is absent, and -1 also switches off the
           // delegated OU lookup below.
           Long roleActionId = -1L;       	
         	if(request.getParameter("roleActionId") != null){
    			roleActionId = new Long(request.getParameter("roleActionId"));    			
    		}

			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			String containerName = "";
			
			String defaultNamingContext = DomainUtil.getDefaultNamingContext(fcBulkExecuteFormBean.getDomainName());
			ArrayList ouList = null;

			// When a common container was already chosen, it is kept if it lies within the allowed
			// OU list. Otherwise the first allowed OU replaces it. With an empty or null OU list
			// the chosen container is returned unchecked.
			if(fcBulkExecuteFormBean.getCommonContainerName()!= null && !fcBulkExecuteFormBean.getCommonContainerName().equals("") ){

			    containerName = fcBulkExecuteFormBean.getCommonContainerName();
			 
				// OU source order: the workflow requester list first, then the delegated list for
				// the role action when OU delegation is on and roleActionId is not -1, then the
				// login's plain OU list.
				if(fcBulkExecuteFormBean.getIsWorkFlowMode()){
					ouList = WFRequesterUtil.getOUListDN(fcBulkExecuteFormBean.getDomainName(),loginId);
				}
				else if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && roleActionId.compareTo(Long.valueOf(-1)) != 0) 
				{
					ouList = HelpdeskUtil.getDelegatedOUListForAction(fcBulkExecuteFormBean.getDomainName(),roleActionId,authObject);
				}
				else {
					ouList = HelpdeskUtil.getOUList(fcBulkExecuteFormBean.getDomainName(),loginId);
				}
			
			
			  if(ouList != null && ouList.size() != 0)
				{
					boolean isAuthorized = FcLayoutAuth.isAuthorizedOU(containerName,ouList,defaultNamingContext);
				 	 if(!isAuthorized){
				      containerName = ouList.get(0).toString();
					 }
				}
			}
			else{
			
			  // With no common container, the layout's own container field is used. Only if that
			  // is empty is a default picked from the allowed OUs by getDefaultContainerName.
			  containerName = FcLayoutUtil.getContainerFieldValue(fcBulkExecuteFormBean.getDefaultLayoutId(),rb);
			if(containerName == null || containerName.equals("")){
				if(fcBulkExecuteFormBean.getIsWorkFlowMode()){
					ouList = WFRequesterUtil.getOUListDN(fcBulkExecuteFormBean.getDomainName(),loginId);
				}
				else if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && roleActionId.compareTo(Long.valueOf(-1)) != 0)
				{
					 ouList =  HelpdeskUtil.getDelegatedOUListForAction(fcBulkExecuteFormBean.getDomainName(),roleActionId,authObject);
				}
			  	else{
					ouList = HelpdeskUtil.getOUList(fcBulkExecuteFormBean.getDomainName(),loginId);
					}
				 containerName = UserMgmtUtil.getDefaultContainerName(defaultNamingContext,ouList);      
				
			 }
				
			} 
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("containerName", containerName);
			writer.print(jsonObj.toString());


		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	 public ActionForward checkAuthorization(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	    {
	    	try {
	    		
	    		 AdventNetResourceBundle rb = ResourceBundleMgr.getInstance()
	                     .getBundle(request);
	    		    		
				Long loginId = ClientUtil.getSessionLoginId(request);
				String ldapName = request.getParameter("ldapName");
		    	String value=request.getParameter("value");
			    ADMPAuthObject authObject = FcExecuteFormFlow.getAuthObject(request);
		    	
			    // This endpoint reads the bean straight from the session attribute
			    // FcBulkExecuteFormBean instead of going through ClientUtil.
			    FcBulkExecuteFormBean fcBulkExecuteFormBean = (FcBulkExecuteFormBean) request.getSession().getAttribute("FcBulkExecuteFormBean");
				// DP values are loaded once on first use and cached on the bean. editField does
				// the same.
				if(fcBulkExecuteFormBean.getDPValues() == null){
					fcBulkExecuteFormBean.setDpValues(FcLayoutUtil.getDPValues(fcBulkExecuteFormBean.getTemplateCategoryId(), loginId, fcBulkExecuteFormBean.getDomainName(), rb, fcBulkExecuteFormBean.getIsWorkFlowMode()));
				}
				
				// The action id is looked up for the single LDAP name sent by the client. With OU
				// delegation on and a non-zero action id, the delegated OU-to-exclude map limits
				// the check. Otherwise null is passed.
				HashMap attribAndActionMap = FcLayoutUtil.getActionIdMapByLdapNames(fcBulkExecuteFormBean.getTemplateCategoryId(),new String[]{ldapName},false);
				Long attribActionId = (Long)attribAndActionMap.get(ldapName);
		    	
				HashMap ouAndExcludeMap = null;
				
			        	if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
			        		
			        		if(attribActionId != 0)
			        			ouAndExcludeMap =  HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(fcBulkExecuteFormBean.getDomainName(),attribActionId,authObject);			        		
			        	
			        	}
				boolean isAuthorized = FcBulkExecuteFormFlow.checkAuthorization(ldapName,value,fcBulkExecuteFormBean,loginId,ouAndExcludeMap);
								
				response.setContentType("application/json");
				PrintWriter writer = response.getWriter();
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("status", isAuthorized);
				if(isAuthorized){
					jsonObj.put("statusMsg", rb.getString("admp.common.text.success"));
				}else{
					// The failure text names the value that was tested.
					jsonObj.put("statusMsg",  MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.container_is_not_authorized"),value));
				}
				
				writer.print(jsonObj.toString());

				
			}  catch (Exception e) {
				e.printStackTrace();
			}
	    	
	    		return null;
	    }

	public ActionForward editField(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try {
			
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
			// objectIndexId identifies one stored row. Its own layout id is looked up, because
			// rows may use different templates.
			Long objectIndexId = new Long(request.getParameter("objectIndexId"));
			String ldapName = request.getParameter("ldapName");
			String value = request.getParameter("value");
			Long layoutId = FcLayoutBulkViewHandler.getLayoutIdForObjectIndexId(objectIndexId);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);

			if(fcBulkExecuteFormBean.getDPValues() == null){
				fcBulkExecuteFormBean.setDpValues(FcLayoutUtil.getDPValues(fcBulkExecuteFormBean.getTemplateCategoryId(), loginId, fcBulkExecuteFormBean.getDomainName(), rb, fcBulkExecuteFormBean.getIsWorkFlowMode()));
			}
			
			JSONObject columnsList = fcBulkExecuteFormBean.getColumnsList();		
			// The edited column is found in the bean's column list by LDAP name, and its column
			// name tells updateField which user-data column to overwrite.
			FcAttributes fcAttr = (FcAttributes)columnsList.get(ldapName);
			
			FcBulkExecuteFormFlow.updateField(fcBulkExecuteFormBean.getTemplateCategoryId(),objectIndexId, FcExecuteActionConstants.userDataId,fcAttr.getAttribColumnName(),value);
			
			// Authorization runs while the result data is regenerated, except in workflow mode.
			boolean checkAuthorization = !(fcBulkExecuteFormBean.getIsWorkFlowMode());
			
			// The row's selected IAM app ids are read before the result data is regenerated. After
			// the result row is rebuilt they are written back to it, so the edit does not lose the
			// app selection.
			ArrayList<Integer> selectedIamAppidList = FcLayoutBulkViewHandler.getSelectedIamAppIdForObjectIndexId(objectIndexId);

    	    JSONArray selectedIamAppsJsonArray = new JSONArray();
    		for(Integer iamAppId : selectedIamAppidList)
    		{
    			selectedIamAppsJsonArray.put(iamAppId);
    		}
    		
    		// Management modification rows refresh their existing result data. Creation rows
    		// regenerate it from user data.
    		if(fcBulkExecuteFormBean.getIsMgmtModification()){
				
				FcBulkExecuteFormFlow.updateResultDataForBulkModification(request,layoutId,fcBulkExecuteFormBean,new Long[]{objectIndexId},loginId, rb, false); 
			}else{
				   FcBulkExecuteFormFlow.generateResultDataForBulk(request,fcBulkExecuteFormBean.getObjectCreationId(), new Long[]{objectIndexId},FcExecuteActionConstants.resultDataId, fcBulkExecuteFormBean.getDomainName(),fcBulkExecuteFormBean.getTemplateCategoryId(), loginId, rb,layoutId, fcBulkExecuteFormBean.getDPValues(),checkAuthorization,selectedIamAppsJsonArray);
		    	}	
            FcLayoutBulkViewHandler.updateSelectedIamAppsRow(objectIndexId, FcExecuteActionConstants.resultDataId , selectedIamAppidList,fcBulkExecuteFormBean.getTemplateCategoryId());

			// The refreshed result row is turned into the values for one table row, and the row's
			// validation status message is read.
			FcFormDataContainer resultDataContainer = FcBulkExecuteFormFlow.getSingleObjResultDataContainer(objectIndexId,fcBulkExecuteFormBean.getTemplateCategoryId(),fcBulkExecuteFormBean.getDomainName(),loginId,rb,null,null,null,null,ClientUtil.getAuthObject(request),fcBulkExecuteFormBean.getActionId(),!(fcBulkExecuteFormBean.getIsWorkFlowMode()),fcBulkExecuteFormBean.getDPValues(),fcBulkExecuteFormBean.getCsvLdapNames());
			
			JSONObject singleObjRowDetails = FcExecuteFormFlow.getSingleObjValuesList(resultDataContainer,rb);
			   	String validationStatusMsg = FcLayoutViewHandler.getValidationStatusMsg(objectIndexId);
			   
			boolean isWorkflowMode = false;
			if(request.getParameter("isWorkFlowMode")!=null){    			
    			isWorkflowMode =new Boolean(request.getParameter("isWorkFlowMode")); 
    		}	
			
	         // Audit runs only in workflow mode with commonDetails present, and only when the
	         // value actually changed. A failure in auditing is printed and the edit still returns
	         // its row.
	         if (isWorkflowMode && request.getParameter("commonDetails") != null)
		       {
					try {
						
							 String commonDetailsString = request.getParameter("commonDetails");
							 JSONObject commonDetailsJson = new JSONObject(commonDetailsString);
	
							 String detailsString = request.getParameter("inputDetails");
							 JSONObject detailsJson =  new JSONObject(detailsString);
							 String oldValue =  detailsJson.getString("oldValue");
							 // Old and new value are compared as strings. An unchanged value
							 // writes no audit entry, but requestId is still set as an attribute
							 // below.
							 if(!oldValue.equals(value)){//checking for old value and new value
							     Long taskDetailsId = commonDetailsJson.getLong("taskDetailsId");
								 Long requestId = commonDetailsJson.getLong("requestId");
								 String comments = commonDetailsJson.getString("comments");
								
								 WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId,taskDetailsId,loginId);
								 auditActivities.setAuditActivityType(WFRequestUtil.TASK_OBJECT_ACTIVITY_TYPE);
								 auditActivities.setAuditActivitySubType(WFRequestUtil.TASK_OBJECT_MODIFIED);
								 auditActivities.updateBoardId();
						         auditActivities.updateIsCSVImportActionType();	
								 auditActivities.setComments(comments);
							
									JSONObject fieldChangesHistory = new JSONObject();
	
									fieldChangesHistory.put("filedName", ldapName);
									fieldChangesHistory.put("oldValue", oldValue);
									fieldChangesHistory.put("newValue", value);
	
									// The field change is recorded against this object index with
									// empty added and removed lists, and the request's modified
									// time is bumped.
									auditActivities.updateAuditActivities(fieldChangesHistory,objectIndexId,new JSONArray(),new JSONArray());
									WorkFlow.updateWFModifiedTime(requestId);
								}
								
								request.setAttribute("requestId",commonDetailsJson.getLong("requestId"));
							
					 	}
			            
			            catch(Exception ex)
			            {
			            	ex.printStackTrace();
			            }
		       }
			  
			  request.setAttribute("CONTAINER_NAME", request.getParameter("CONTAINER_NAME"));
			  request.setAttribute("objectIndexId",objectIndexId);
			  request.setAttribute("validationStatusMsg",validationStatusMsg);
			  request.setAttribute("singleObjRowDetails",singleObjRowDetails);
			  request.setAttribute("sortedColumnsList",fcBulkExecuteFormBean.getSortedColumnsList());
			  request.setAttribute("searchCritLdapNames",fcBulkExecuteFormBean.getSearchCritLdapNames());
			  boolean isModification = fcBulkExecuteFormBean.getIsModification();
			    // The modification flag reaches the page only outside workflow mode. The
			    // import-and-validate flag and the object GUID are set whenever the bean is in
			    // modification mode.
			    if(isModification){
			    	if(!isWorkflowMode){
			    		request.setAttribute("isModification","true");
			    	}
			    	request.setAttribute("isImportAndValidate",String.valueOf(fcBulkExecuteFormBean.IsImportAndValidate()));
			    	request.setAttribute("objectGuid",FcExecuteFormFlow.getModifiedObjectGuid(objectIndexId));
			    }
			    request.setAttribute("isWorkFlowMode",request.getParameter("isWorkFlowMode"));
				request.setAttribute("isWorkFlowPage",request.getParameter("isWorkFlowPage"));
	   			
			
		}  catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("singleObjectDetailsRow");
	}

	public ActionForward addSingleObject(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try {

			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
		   ADMPAuthObject authObject =ClientUtil.getAuthObject(request);

			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			
			String domainName = fcBulkExecuteFormBean.getDomainName();

			Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();

			// Builds the form for adding one new row with the bulk default layout. The object
			// index comes from the client.
			Long objectIndexId = new Long(request.getParameter("objectIndexId"));

			FcExecuteFormBean fcExecuteFormBean = new FcExecuteFormBean();   			
			String uid =request.getParameter("uid");
			request.setAttribute("uid", uid);

			// A fresh FcExecuteFormBean is put into this page's bean set under the client's uid.
			// If uid is unknown, objIdVsBeans.get throws and the method only forwards.
			JSONObject objIdvBeans=(JSONObject)request.getSession().getAttribute("objIdVsBeans");
			JSONObject beanDetails =(JSONObject)objIdvBeans.get(uid);
			beanDetails.put("FcExecuteFormBean",fcExecuteFormBean);

			fcExecuteFormBean.initForBulkMgmt(request,fcBulkExecuteFormBean.getDomainName(), fcBulkExecuteFormBean.getDefaultLayoutId());
				    	    	
			fcExecuteFormBean.setIsWorkFlowMode(fcBulkExecuteFormBean.getIsWorkFlowMode());
		    // The form bean is initialized for the default layout and takes its workflow mode from
		    // the bulk bean.
		    fcExecuteFormBean.initForExecution(request,fcBulkExecuteFormBean.getDefaultLayoutId(),fcBulkExecuteFormBean.getDomainName(),false); 
		    FcLayout toClientExecuteLayout = new FcLayout(fcBulkExecuteFormBean.getDefaultLayoutId(), rb, domainName);
		    // Outside workflow mode, fields of IAM apps not configured in the login's delegated
		    // linked domains are removed from the layout. Empty tabs are then dropped.
		    if (!fcBulkExecuteFormBean.getIsWorkFlowMode()) 
			{
                 toClientExecuteLayout.removeUnConfiguredIamAppsFieldsList(authObject.getDelegatedLinkedDomains());
			}
			toClientExecuteLayout.removeEmptyTab();
			toClientExecuteLayout.setSelectedIamApps(fcExecuteFormBean.getIamApps(), null);
			FcFormDataContainer formContainer = new FcFormDataContainer();

			formContainer.init(toClientExecuteLayout);

            // For layouts saved without a domain, the domain name is set and domain-specific
            // defaults are filled.
            if(FcLayoutViewHandler.isDomainNameEmpty(fcBulkExecuteFormBean.getDefaultLayoutId())){
		
		    	toClientExecuteLayout.setDomainName(domainName);

		             FcExecuteFormFlow.setDomainSpecificFieldValues(fcBulkExecuteFormBean.getDPValues(), formContainer, domainName, rb,loginId,fcExecuteFormBean.getTemplateCategoryId());

             }
			// Fields the login may not set are adjusted by fillAuthorizedFields, except in
			// workflow mode.
			if(!(fcExecuteFormBean.getIsWorkFlowMode())){
			FcExecuteFormFlow.fillAuthorizedFields(request,formContainer,fcExecuteFormBean.getTemplateCategoryId(),domainName,fcExecuteFormBean.getActionId());
			}
			fcExecuteFormBean.setExecuteFormLayout(toClientExecuteLayout);

			// Naming-format, rule and duplicate-check fields are computed from formContainer, the
			// first container built from the layout.
			fcExecuteFormBean.setNamingFormatFields(FcExecuteFormFlow.getNamingFormatFields(formContainer));

			fcExecuteFormBean.setFormatParticipatingFields(FcExecuteFormFlow.getFormatParticipatingFields(templateCategoryId,formContainer,fcExecuteFormBean.getNamingFormatFields()));

			fcExecuteFormBean.setMgmtRuleResultFields(MgmtRuleHandler.getMgmtRuleFieldIds(toClientExecuteLayout.getLayoutId(),false));

			fcExecuteFormBean.setMgmtRuleConditionFields(MgmtRuleHandler.getMgmtRuleFieldIds(toClientExecuteLayout.getLayoutId(),true));

			fcExecuteFormBean.setImmediateDupliationCheckFields(FcExecuteFormFlow.getImmediateDupliationCheckFields(formContainer));

			FcExecuteFormFlow.initDataContainerData(request,toClientExecuteLayout); 
			fcExecuteFormBean.setDomainName(domainName);

			// A second container is built from the layout now stored in the bean. The handler
			// fills its attributes and values, then naming formats and management rules run on it
			// before it becomes the client data.
			FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();

			fcFormDataContainer.init(fcExecuteFormBean.getExecuteFormLayout());   	 

			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId()); 

			iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);       	 
			iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);

			Properties prop = new Properties();
			prop.put("domainName",domainName);
			prop.put("domainDNSName", fcExecuteFormBean.getDomainDNSName());

			Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(fcFormDataContainer,prop);

			FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps,fcExecuteFormBean.getNamingFormatFields(), fcFormDataContainer,fcExecuteFormBean.getUserData());

			MgmtRuleFlow.applyMgmtRulesInLayout(fcExecuteFormBean.getExecuteFormLayout().getLayoutId(),fcFormDataContainer,rb,fcExecuteFormBean.getTemplateData(),fcExecuteFormBean.getUserData(),fcExecuteFormBean.getADData());

			fcExecuteFormBean.setToClientData(fcFormDataContainer); 

			// The listener hides its fields from editing, and action ids are stamped on the fields
			// for this category.
			fcBulkExecuteFormBean.getIMgmtListener().hideFieldsFromEditing(fcFormDataContainer);      	
			FcLayoutUtil.setActionIDsForFields(fcFormDataContainer,templateCategoryId);
			
			request.setAttribute("objectIndexId",objectIndexId);
			request.setAttribute("layoutId",fcExecuteFormBean.getExecuteFormLayout().getLayoutId());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("editSingleObject");
	}

    // Prepares the form for editing a single object of a bulk operation.
    public ActionForward editSingleObject(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try
        {
        	long start = System.currentTimeMillis();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = ClientUtil.getSessionLoginId(request);
            ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            String domainName = fcBulkExecuteFormBean.getDomainName();
            Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
            Long objectIndexId = new Long(request.getParameter("objectIndexId"));
            // isViewRequest and processSelectedSubTabs default to false and true when their
            // parameters are missing.
            boolean isViewRequest = false;
			if(request.getParameter("isViewRequest") != null) {
				isViewRequest = Boolean.valueOf(request.getParameter("isViewRequest"));
			}
            String processSelSubTabs = request.getParameter("processSelectedSubTabs");
            boolean processSelectedSubTabs = true;
            if(processSelSubTabs != null)
                processSelectedSubTabs = Boolean.parseBoolean(processSelSubTabs);
            FcExecuteFormBean fcExecuteFormBean = new FcExecuteFormBean();
            

            // When a uid is sent, the new form bean joins that page's bean set. An unknown uid
            // makes getJSONObject throw, and the catch still forwards to the edit page.
            String uid = request.getParameter("uid");
            if(uid != null) {
            	request.setAttribute("uid", uid);
            	JSONObject objIdVsBeans = (JSONObject)session.getAttribute("objIdVsBeans");
            	JSONObject beans = objIdVsBeans.getJSONObject(uid);
            	beans.put("FcExecuteFormBean", fcExecuteFormBean);
            }
            
            // The row's own layout is used, not the bulk default, so rows imported with a template
            // name open with their template.
            Long layoutId = FcLayoutBulkViewHandler.getLayoutIdForObjectIndexId(objectIndexId);
            fcExecuteFormBean.initForBulkMgmt(request, domainName, layoutId);
            fcExecuteFormBean.initForExecution(request, false);
            // Delegation of IAM app fields is applied by default. In workflow mode it is off when
            // no requestId is given, or when the requester may edit in the current status. If the
            // next status is reviewed, it stays on only for a non-reviewer.
            boolean applyIamAppDelegation = true;
            if(fcExecuteFormBean.getIsWorkFlowMode())
			{	
					if(request.getParameter("requestId")!=null) {
            			request.setAttribute("requestId",request.getParameter("requestId"));
            			Long requestId = Long.valueOf(request.getParameter("requestId"));
            			HashMap requestDetails = WorkFlow.getRequestWorkflowDetails(requestId);
            			int status = 0;
            			long nextWfStatus =0;
            			long requester = 0;
                        // When the workflow details lack WFStatus, status, requester and the next
                        // status stay 0.
                        if(requestDetails.get("WFStatus")!=null) {
                            status = Integer.parseInt(requestDetails.get("WFStatus").toString());
                            requester  = Long.parseLong(requestDetails.get("requester")!=null?requestDetails.get("requester").toString():"0");
                            nextWfStatus  = Long.parseLong(requestDetails.get("nextWfStatus")!=null?requestDetails.get("nextWfStatus").toString():"0");
                        }
                        if(WorkFlowUserHandler.isRequesterAuthorizedToEdit(loginId, requester, status))
                        {
                          applyIamAppDelegation = false;
                        }
                        else if(nextWfStatus==WorkFlowUtil.WORKFLOW_STATUS_REVIEWED)
            		    {
            		    		applyIamAppDelegation  =! authObject.isReviewer();
            		    }
            	   }
					else {
						applyIamAppDelegation = false;
					}
			 }
             fcExecuteFormBean.setApplyIamAppsDelegation( applyIamAppDelegation );
            FcLayout toClientExecuteLayout = new FcLayout(layoutId, rb, domainName);
            if(applyIamAppDelegation) //This is required only if delegation is applied
            {
            	toClientExecuteLayout.removeUnConfiguredIamAppsFieldsList(authObject.getDelegatedLinkedDomains());
            }
			toClientExecuteLayout.removeEmptyTab();
            FcFormDataContainer toClientData = new FcFormDataContainer();
            toClientData.init(toClientExecuteLayout);
            
            // allFieldsFormContainer starts from the system default template with all fields.
            // Fields of this layout that it lacks are added as clones. For the four listed
            // component ids, the layout's AD data level is copied over.
            FcFormDataContainer allFieldsFormContainer = FcExecuteFormFlow.getDefaultLayoutFormContainer(templateCategoryId, rb, domainName, loginId, fcBulkExecuteFormBean.getDPValues(), FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE);
            DataObject userDataDetailsDO = FcExecuteFormFlow.getSingleObjectDetailsFromDB(objectIndexId, FcExecuteActionConstants.userDataId, templateCategoryId);
            Long[] dataLevelComponentsArr = {8L, 42L, 62L, 72L};
            FcLayoutField toClientField = null;
            for(Enumeration<FcLayoutField> e = toClientData.elements();e.hasMoreElements();) {
                toClientField = e.nextElement();
                if(allFieldsFormContainer.get(toClientField.getFieldId()) == null) {
                    allFieldsFormContainer.put(toClientField.getFieldId(),  toClientField.clone());
                }
                if(Arrays.asList(dataLevelComponentsArr).contains(toClientField.getComponentId().longValue())){
                    allFieldsFormContainer.get(toClientField.getFieldId()).setADDataLevel(toClientField.getADDataLevel());
                }
            }
            // Loads the row's stored user data into a container shaped by the all-fields
            // container, limited by the CSV's LDAP names.
            FcFormDataContainer userDataContainer = FcBulkExecuteFormFlow.getSingleObjUserDataContainer(objectIndexId, templateCategoryId, allFieldsFormContainer, userDataDetailsDO, domainName, loginId, rb, fcBulkExecuteFormBean.getDPValues(), fcBulkExecuteFormBean.getCsvLdapNames());
			if(FcLayoutViewHandler.isDomainNameEmpty(layoutId)) {
                FcExecuteFormFlow.setDomainSpecificFieldValues(fcBulkExecuteFormBean.getDPValues(), toClientData, domainName, rb, loginId, templateCategoryId);
            }
            ArrayList<Integer> selectedIamAppidList = FcLayoutBulkViewHandler.getSelectedIamAppIdForObjectIndexId(objectIndexId);
            toClientExecuteLayout.setSelectedIamApps(fcExecuteFormBean.getIamApps(), selectedIamAppidList);

            start = System.currentTimeMillis();
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
            // The client data and layout are cloned before the branches below change them. The
            // clones, with domain-specific values and attributes filled, are what
            // getSingleObjResultDataContainer works from.
            FcFormDataContainer cloneToClientData = toClientData.clone();
            FcExecuteFormFlow.setDomainSpecificFieldValues(fcBulkExecuteFormBean.getDPValues(), cloneToClientData, domainName, rb, loginId, templateCategoryId);
            iMgmtHandler.updateFieldsAttributes(cloneToClientData);
            FcLayout cloneToClientLayout = toClientExecuteLayout.clone();

            start = System.currentTimeMillis();

            fcExecuteFormBean.setExecuteFormLayout(toClientExecuteLayout);

            FcExecuteFormFlow.setTemplateData(fcExecuteFormBean);
            FcADMgmtListener iMgmtListener;
            // User and group modification take this branch. They first read the object's current
            // AD values and then overlay the row's CSV data.
            if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) {
                    fcExecuteFormBean.setNamingFormatFields(FcExecuteFormFlow.getNamingFormatFields(toClientData));
                    fcExecuteFormBean.setFormatParticipatingFields(FcExecuteFormFlow.getFormatParticipatingFields(templateCategoryId, toClientData, fcExecuteFormBean.getNamingFormatFields()));
                    fcExecuteFormBean.setMgmtRuleResultFields(MgmtRuleHandler.getMgmtRuleFieldIds(layoutId, false));
                    fcExecuteFormBean.setMgmtRuleConditionFields(MgmtRuleHandler.getMgmtRuleFieldIds(layoutId, true));
                fcExecuteFormBean.setImmediateDupliationCheckFields(FcExecuteFormFlow.getImmediateDupliationCheckFields(toClientData));
                FcFormDataContainer adData = new FcFormDataContainer();
                fcExecuteFormBean.setADData(adData);
                
                if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0)
                {
                    // The bean's listener is cast to the category's modification listener and told
                    // which object, domain, login and mode it works for.
                    iMgmtListener = (FcUserModificationListener)fcExecuteFormBean.getIMgmtListener();
                }
                else
                {
                     iMgmtListener = (FcGroupModificationListener)fcExecuteFormBean.getIMgmtListener();
                }
                iMgmtListener.setGuid(FcExecuteFormFlow.getModifiedObjectGuid(objectIndexId));
                iMgmtListener.setDomainName(domainName);
                iMgmtListener.setLoginId(loginId);
                iMgmtListener.setIsWorkFlowMode(fcExecuteFormBean.getIsWorkFlowMode());
                // The LDAP names to fetch from AD start with the listener's mandatory fields and
                // gain rule fields and naming-format fields. Management modification adds the
                // first displayed tab's names, and other modifications add every layout LDAP name.
                ArrayList fieldLdapNamesArray = iMgmtListener.getMandatoryFields();
                FcExecuteFormFlow.addRuleFieldsLdapNames(fcExecuteFormBean, fieldLdapNamesArray);
                FcExecuteFormFlow.addNamingFormatFieldsLdapNames(toClientData, fieldLdapNamesArray);
                if(fcBulkExecuteFormBean.getIsMgmtModification()) 
                {
                    FcExecuteFormFlow.addFirstDisplyTabLdapNames(fcExecuteFormBean.getExecuteFormLayout(), fieldLdapNamesArray, true, templateCategoryId);
                }
                else
                {
                    fieldLdapNamesArray.addAll(FcExecuteFormFlow.getLDAPNames(templateCategoryId,toClientData));
                }
              //All the required mandatory values
                Properties basicFieldsvaluesList = new Properties();
                // Lync attributes are removed before the AD read and filled separately from
                // getLyncAttributeValues below.
                iMgmtListener.removeLyncAttributes(fieldLdapNamesArray);
                // AD is read only when at least one LDAP name remains.
                if(!fieldLdapNamesArray.isEmpty()) {
                        basicFieldsvaluesList = FcExecuteFormFlow.getObjectProperties(iMgmtListener.getGuid(), toClientExecuteLayout.getDomainName(), loginId, fieldLdapNamesArray, toClientData);
                }
                //For setting the Combined Send_as Lists
                if(fieldLdapNamesArray.contains("sendAs")){

                    // sendAs is rebuilt from the first distinguishedName value read for the
                    // object.
                    ArrayList dnlist =(ArrayList) basicFieldsvaluesList.get("distinguishedName");
                    ArrayList sendAsSIDList = iMgmtListener.getSendAsList((String)(dnlist.get(0)));
                    basicFieldsvaluesList.put("sendAs", sendAsSIDList);
                  }
                // User flags are fetched by default. In management modification they are fetched
                // only when userFlags is among the requested names.
                boolean getUserFalgs = true;
                if( fcBulkExecuteFormBean.getIsMgmtModification()) 
                {
                         getUserFalgs= fieldLdapNamesArray.contains("userFlags");    
                }
                iMgmtListener.setAuthObject(authObject);
                iMgmtListener.fillMandatoryFields(basicFieldsvaluesList, getUserFalgs);
                //Filling Lync values 
                Properties lyncAttribValuesList = iMgmtListener.getLyncAttributeValues();
                if(lyncAttribValuesList != null)
                {
                   basicFieldsvaluesList.putAll( lyncAttribValuesList );
                }
                if(fieldLdapNamesArray.contains("AutoReply")){
                  basicFieldsvaluesList.put("AutoReply", iMgmtListener.getAutoReplyDetails());
                }
                // fillADValues fills both the client data and the bean's ADData container from the
                // values read.
                iMgmtListener.fillADValues(toClientData, fcExecuteFormBean.getADData(), basicFieldsvaluesList, loginId, true);

                boolean restrictFieldsForEdit = true;
                // Inside this branch the category test always holds, so fields stay editable
                // exactly when the listener's selected sub tab is 0.
                if((templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) && iMgmtListener.getSelectedSubTab() == 0) {
                        restrictFieldsForEdit = false;
                }
                if(restrictFieldsForEdit) {
                        iMgmtListener.restrictFieldsFromEditing(toClientData);
                }
                fcExecuteFormBean.setUserData(userDataContainer);
                // The stored CSV user data is applied over the AD values in the client data.
                FcExecuteFormFlow.applyTemplate(toClientData, userDataContainer);
                //merge user data details with the ad data containers to display
                if(fcBulkExecuteFormBean.getIsMgmtModification()) 
                {
                    Enumeration<FcLayoutField> e = toClientData.elements();
                    while(e.hasMoreElements()) {
                        FcLayoutField fcLayoutField = e.nextElement();
                        // For management modification, a multi-value component present in both
                        // user data and AD data gets the AD values merged into its stored values.
                        if(userDataContainer.get(fcLayoutField.getFieldId()) != null && adData.get(fcLayoutField.getFieldId()) != null
                                && FcExecuteFormFlow.multiValueComponentsList.contains(fcLayoutField.getComponentId()))
                        fcLayoutField.getIComponent().mergeADValues(adData.get(fcLayoutField.getFieldId()),
                                          userDataContainer.get(fcLayoutField.getFieldId()), null);
                    }
                }

                iMgmtHandler.updateFieldValuesToAttributes(toClientData);
                Properties prop = new Properties();
                prop.put("domainName", fcExecuteFormBean.getDomainName());
                prop.put("domainDNSName", fcExecuteFormBean.getDomainDNSName());
                // objectGuid is passed to getLdapVsValues only when the listener has a non-empty
                // GUID.
                if(!(iMgmtListener.getGuid() == null || iMgmtListener.getGuid().equals("")))
                  prop.put("objectGuid", iMgmtListener.getGuid());

                Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(toClientData, prop);
                
                FcExecuteFormFlow.applyNamingFormat( ldapVsValueProps, fcExecuteFormBean.getNamingFormatFields(),
                                          toClientData, userDataContainer);

                MgmtRuleFlow.applyMgmtRulesInLayout(toClientExecuteLayout.getLayoutId(), toClientData, rb, fcExecuteFormBean.getTemplateData(), userDataContainer, fcExecuteFormBean.getADData());
                
                ArrayList<FcLayoutField> addedCustomFields = FcLayoutUtil.addAdditionalCustomFields(toClientExecuteLayout, userDataContainer);
                toClientData.put(addedCustomFields);
               
                if(fcBulkExecuteFormBean.getIsMgmtModification())
                {
                     // For OU and group modification the object's DN itself is the OU passed on.
                     // For other categories the parent container is used: for example,
                     // CN=Jo,OU=Sales,DC=x gives OU=Sales,DC=x.
                     ArrayList objectDNList = (ArrayList)basicFieldsvaluesList.get("distinguishedName");
                    if(objectDNList != null)
                        {
                            String ouDN = (String)objectDNList.get(0);
                            if(!FcLayoutConstants.OU_MODIFY_TEMPLATE_CATEGORY_ID.equals(templateCategoryId) && !FcLayoutConstants.GROUP_MODIFY_TEMPLATE_CATEGORY_ID.equals(templateCategoryId)) {
                            ouDN = StrUtil.getContainerDNFromDN((String)objectDNList.get(0));
                        }
                    FcExecuteFormFlow.fillAuthorizedFields(FcExecuteFormFlow.getAuthObject(request),toClientData, templateCategoryId, domainName, fcBulkExecuteFormBean.getActionId(),null, ouDN);
                    }
                }
                // Attributes and values are refreshed again because fillAuthorizedFields may have
                // changed field values.
                iMgmtHandler.updateFieldsAttributes(toClientData);
                iMgmtHandler.updateFieldValuesToAttributes(toClientData);
                // For user modification the sub tab is chosen from AD data unless the deciding
                // fields are already in the form. For group modification it is chosen unless field
                // 3114 is present. For other categories isSkip is false.
                boolean isSkip = templateCategoryId.equals(FcExecuteActionConstants.userModificationTemplateCategoryId)?
                                    FcBulkExecuteFormFlow.isExchSubTabDecidingFieldsPresent(toClientData):  templateCategoryId.equals(FcExecuteActionConstants.groupModificationTemplateCategoryId) &&(toClientData.containsKey(Long.valueOf(3114L)));
                if(!isSkip)
                {
                   FcBulkExecuteFormFlow.setExchSelectedSubtabBasedOnADData(prop, basicFieldsvaluesList);
                }
                // The result container is built from the untouched clones, and its selected sub
                // tabs decide which sub tab opens and which sub-tab fields are removed.
                FcFormDataContainer resultDataContainer = FcBulkExecuteFormFlow.getSingleObjResultDataContainer(objectIndexId, templateCategoryId, domainName, loginId, rb, cloneToClientData, userDataContainer, cloneToClientLayout, null, ClientUtil.getAuthObject(request), fcBulkExecuteFormBean.getActionId() , !fcBulkExecuteFormBean.getIsWorkFlowMode(), fcBulkExecuteFormBean.getDPValues(), fcBulkExecuteFormBean.getCsvLdapNames());
                JSONObject resultSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(resultDataContainer, prop);
                FcBulkExecuteFormFlow.selectSubTabInEditingSingleObject(resultSelectedSubTabDetails, userDataDetailsDO, toClientExecuteLayout, false);
                iMgmtHandler.removeUnSelectedSubTabFields(toClientData,resultSelectedSubTabDetails);
                fcExecuteFormBean.setToClientData(toClientData);
                if(fcBulkExecuteFormBean.getIsWorkFlowMode()) {
                //Set the Action Ids in the toClientdata for AW in WF Mode
                FcLayoutUtil.setActionIDsForFields(toClientData, templateCategoryId);
                }
                 fcExecuteFormBean.setIsBulkModifyUsingTemplate(fcBulkExecuteFormBean.getIsMgmtModification());
                 fcBulkExecuteFormBean.getIMgmtListener().hideFieldsFromEditing(toClientData);
                 request.setAttribute("objectIndexId", objectIndexId);
                 request.setAttribute("layoutId", layoutId);
				 request.setAttribute("isViewRequest", isViewRequest);
                //replace the stored result data of this object with the current form data
                DataObject resultDataObj = CommonUtil.getPersistence().constructDataObject();
                // The stored result rows for this object are deleted before the new ones are
                // added, so the form that was just built replaces them rather than appearing next
                // to them.
                FcBulkExecuteFormFlow.deleteObjectIndexDetails(new Long[]{objectIndexId}, new Integer[]{FcExecuteActionConstants.resultDataId}, templateCategoryId);
                FcBulkExecuteFormFlow.fillDataObject(resultDataObj, objectIndexId,FcExecuteActionConstants.resultDataId, toClientData, templateCategoryId);
                CommonUtil.getPersistence().add(resultDataObj);
                if(fcBulkExecuteFormBean.getIsMgmtModification())
                      request.setAttribute("isMgmtBulkModification", "true");
                // The OU field is hidden in modification forms.
                request.setAttribute("hideOU", "true");
                return mapping.findForward("editSingleObject");
            }
            else {
	            // Creation rows take this branch. The result container comes from the same clones,
	            // and its password string is passed to the client data the same way the save path
	            // calls updatePwdString after generating a password.
	            FcFormDataContainer resultDataContainer = FcBulkExecuteFormFlow.getSingleObjResultDataContainer(objectIndexId, templateCategoryId, domainName, loginId, rb, cloneToClientData, userDataContainer, cloneToClientLayout, null, ClientUtil.getAuthObject(request), fcBulkExecuteFormBean.getActionId() , !fcBulkExecuteFormBean.getIsWorkFlowMode(), fcBulkExecuteFormBean.getDPValues(), fcBulkExecuteFormBean.getCsvLdapNames());
	            resultDataContainer.updatePwdString(toClientData);
	            start = System.currentTimeMillis();
	            FcExecuteFormFlow.applyTemplate(toClientData, userDataContainer);
	            // Custom fields present in the result data but missing from the layout are added
	            // to the form.
	            ArrayList<FcLayoutField> addedCustomFields = FcLayoutUtil.addAdditionalCustomFields(toClientExecuteLayout, resultDataContainer, templateCategoryId, true);
                toClientData.put(addedCustomFields);
	            
	            FcExecuteFormFlow.initDataContainerData(request, toClientExecuteLayout);
	            fcExecuteFormBean.setDomainName(domainName);
	            fcExecuteFormBean.setUserData(userDataContainer);
	            fcExecuteFormBean.setNamingFormatFields(FcExecuteFormFlow.getNamingFormatFields(toClientData));
	            fcExecuteFormBean.setFormatParticipatingFields(FcExecuteFormFlow.getFormatParticipatingFields(templateCategoryId, toClientData, fcExecuteFormBean.getNamingFormatFields()));
	            fcExecuteFormBean.setMgmtRuleResultFields(MgmtRuleHandler.getMgmtRuleFieldIds(toClientExecuteLayout.getLayoutId(), false));
	            fcExecuteFormBean.setMgmtRuleConditionFields(MgmtRuleHandler.getMgmtRuleFieldIds(toClientExecuteLayout.getLayoutId(), true));
	            fcExecuteFormBean.setImmediateDupliationCheckFields(FcExecuteFormFlow.getImmediateDupliationCheckFields(toClientData));
	            // Authorized-field filling uses delegation outside workflow mode and the workflow
	            // variant inside it.
	            if(!fcBulkExecuteFormBean.getIsWorkFlowMode()) {
	                FcExecuteFormFlow.fillAuthorizedFields(request, toClientData, templateCategoryId, domainName, fcBulkExecuteFormBean.getActionId());
	            }
	            else{
	                FcExecuteFormFlow.fillAuthorizedFieldsForWF(request, toClientData, templateCategoryId, domainName);
	            }
	            Properties prop = new Properties();
	            prop.put("domainName", domainName);
	            prop.put("domainDNSName", fcExecuteFormBean.getDomainDNSName());
                iMgmtHandler.updateFieldsAttributes(toClientData);
	            iMgmtHandler.updateFieldValuesToAttributes(toClientData);
                Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(toClientData, prop);
                FcExecuteFormFlow.applyNamingFormat( ldapVsValueProps, fcExecuteFormBean.getNamingFormatFields(),
                                          toClientData, fcExecuteFormBean.getUserData());

                MgmtRuleFlow.applyMgmtRulesInLayout(layoutId, toClientData, rb, fcExecuteFormBean.getTemplateData(), fcExecuteFormBean.getUserData(), fcExecuteFormBean.getADData());
	           
	            // Sub tab selection combines the result data and the user data through
	            // getFinalizedSelectedSubTabDetails. processSelectedSubTabs is passed on as the
	            // last argument.
	            JSONObject resultSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(resultDataContainer, prop);
	            JSONObject userSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(userDataContainer,prop);
		        JSONObject finalizedSelectedSubTabDetails = iMgmtHandler.getFinalizedSelectedSubTabDetails(resultSelectedSubTabDetails, userSelectedSubTabDetails);
	            FcBulkExecuteFormFlow.selectSubTabInEditingSingleObject(finalizedSelectedSubTabDetails, userDataDetailsDO, toClientExecuteLayout, processSelectedSubTabs);
                fcExecuteFormBean.setToClientData(toClientData);
                if(fcBulkExecuteFormBean.getIsWorkFlowMode()) {
                    //Set the Action Ids in the toClientdata for AW in WF Mode
                    FcLayoutUtil.setActionIDsForFields(toClientData, templateCategoryId);
                }
	            fcBulkExecuteFormBean.getIMgmtListener().hideFieldsFromEditing(toClientData);
                    request.setAttribute("objectIndexId", objectIndexId);
                    request.setAttribute("layoutId", layoutId);
	                request.setAttribute("isViewRequest", isViewRequest);
				    start = System.currentTimeMillis();
                    return mapping.findForward("editSingleObject");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("editSingleObject");
    }

	public ActionForward saveSingleObjectDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			log.log(Level.INFO," Saving single object details starts");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
			Properties auditProp = null;
			
			String jsonString = request.getParameter("FcExecuteLayout");
			Long objectIndexId = new Long(request.getParameter("objectIndexId"));
			Long layoutId = new Long(request.getParameter("layoutId"));
			
			Boolean isWorkFlowPage = false;
			if(request.getParameter("isWorkFlowPage") != null)
			{
				isWorkFlowPage = new Boolean(request.getParameter("isWorkFlowPage"));
			}
			
			Boolean isWFCreationPage = (request.getParameter("isWFCreationPage") != null) && Boolean.parseBoolean(request.getParameter("isWFCreationPage"));
			
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
				
			// Workflow edits of an existing row (index not -1) require isAllowToEdit for the
			// request. Otherwise the user is sent to the 404 page.
			if(isWorkFlowPage && objectIndexId != -1)
			{
				Long requestId = new Long(request.getParameter("requestId"));
				Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(new WFViewRequest(requestId, rb), loginId, requestId);
				if(!isAuthourized.get("isAllowToEdit"))
				{
					//forward to 404 error
					return new ActionForward("/404Error.do");
				}
				Long taskDetailsId = new Long(request.getParameter("taskDetailsId"));
				// auditProp is set only for these workflow edits. In other cases null is passed on
				// to the save flow.
				auditProp = new Properties();
				
				auditProp.put("requestId", requestId);
				auditProp.put("taskDetailsId", taskDetailsId);
				auditProp.put("loginId", loginId);
				auditProp.put("layoutId", layoutId);
				auditProp.put("authObj", ClientUtil.getAuthObject(request));
				auditProp.put("parentactionId", fcBulkExecuteFormBean.getActionId());
  				auditProp.put("dpValue", fcBulkExecuteFormBean.getDPValues());
			}
			
			long l = System.currentTimeMillis();
			JSONObject fcLayoutJsonObj = new JSONObject();
			// The layout JSON posted by the client is parsed into a layout, and a data container
			// is built from it with the second init argument set to true.
			fcLayoutJsonObj = new JSONObject(jsonString);
			FcLayout executeFormLayout = new FcLayout();
			executeFormLayout.init(fcLayoutJsonObj);
			FcFormDataContainer fromClientData = new FcFormDataContainer();
			fromClientData.init(executeFormLayout, true);
			
			Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
			Long objectCreationId = fcBulkExecuteFormBean.getObjectCreationId();
			
			// The form bean created by editSingleObject or addSingleObject supplies the stored
			// user data and the client data sent earlier.
			FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
			FcFormDataContainer userData = fcExecuteFormBean.getUserData();
			
			// The OU used for this is read from the container field of the posted form.
			if(!isWFCreationPage)// Applies the authorized fields before updating
			{
				String ouDN = FcExecuteFormFlow.getOUNameFromContainer(fromClientData);
				FcExecuteFormFlow.fillAuthorizedFields(FcExecuteFormFlow.getAuthObject(request), fromClientData, templateCategoryId, executeFormLayout.getDomainName(), fcExecuteFormBean.getActionId(), null, ouDN);
			}
			// updateUserData merges the posted values into the stored user data and returns the
			// fields that dropped out. Fields of unselected sub tabs are added to that list below.
			ArrayList<FcLayoutField> removedFields = FcExecuteFormFlow.updateUserData (templateCategoryId, fromClientData, fcExecuteFormBean.getToClientData(), userData);

			// When both containers have the password field, the generate-password setting is 2 and
			// the posted password is empty, a password is generated from the current policy and
			// copied into the user data.
			if(userData.containsKey(FcExecuteActionConstants.PASSWORD_COMPONENT_ID) && fromClientData.containsKey(FcExecuteActionConstants.PASSWORD_COMPONENT_ID))
			{
				FcLayoutField fcLayoutField = fromClientData.get(FcExecuteActionConstants.PASSWORD_COMPONENT_ID);
				FcPassword fcPassword = (FcPassword)fcLayoutField.getIComponent();
				if(fcPassword.getGeneratePassword() == 2 && fcPassword.getPasswordString().equals(""))
				{
					PasswordPolicy pwdPolicy = new PasswordPolicy();
					pwdPolicy.setPolicyDetails();
					String passwordStr = PasswordGenerator.generatePassword(pwdPolicy, rb);//Generates a random password
					fcPassword.setPasswordString(passwordStr);
					fromClientData.updatePwdString(userData);
				}
			}
			
			ArrayList<String> selectedSubTabs = FcBulkExecuteFormFlow.getSelectedSubTabs(executeFormLayout);
			l = System.currentTimeMillis();
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);  

			iMgmtHandler.updateFieldsAttributes(fromClientData);
			iMgmtHandler.updateFieldValuesToAttributes(fromClientData);
			Properties prop = new Properties();
			prop.put("domainName",fcBulkExecuteFormBean.getDomainName());
			
			JSONObject selectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(fromClientData, prop);
			
			// Fields belonging to sub tabs the layout did not select are removed from the user
			// data and recorded as removed.
			removedFields.addAll(iMgmtHandler.removeUnSelectedSubTabFields(userData, iMgmtHandler.getSelectedSubTabDetails(executeFormLayout, false)));
 			
			JSONArray selectedIamAppsJsonArray = executeFormLayout.getSelectedIamAppsJsonArray();
			
			// On a workflow page, category 6 also updates the list of groups to remove, based on
			// the AD data.
			if(isWorkFlowPage && templateCategoryId.compareTo(6L) == 0)
			{
				FcExecuteFormFlow.updateToBeRemovedGroupListForUserData(userData, fcExecuteFormBean.getADData());
			}
			
			boolean status = FcBulkExecuteFormFlow.saveSingleObjectDetails(objectCreationId, objectIndexId, layoutId, userData, fromClientData, templateCategoryId, rb, 
					fcBulkExecuteFormBean.getDomainName(), removedFields, selectedSubTabDetails, selectedSubTabs, selectedIamAppsJsonArray, fcExecuteFormBean.getIamApps(), auditProp, fcBulkExecuteFormBean);

			// Management modification also saves the AD data held by the form bean for this
			// object.
			if(fcBulkExecuteFormBean.getIsMgmtModification())
			{
				FcBulkExecuteFormFlow.saveSingleObjectADDetails(objectCreationId, objectIndexId, fcBulkExecuteFormBean.getDomainName(), fcExecuteFormBean.getADData(), templateCategoryId);
			}
			request.setAttribute("isObjectSaved",status);
			
			l = System.currentTimeMillis();
			int objectCount = 0;
			objectCount = FcLayoutViewHandler.getBulkObjectDetailsTotalCount(objectCreationId);
		    fcBulkExecuteFormBean.setStartIndex(1);
			
			// Paging restarts at 1. The end index is capped at the page range: for example, 7
			// objects with range 25 give 1 to 7, and 40 objects give 1 to 25.
			if(objectCount < fcBulkExecuteFormBean.getRange())
			{
				fcBulkExecuteFormBean.setEndIndex(objectCount+fcBulkExecuteFormBean.getStartIndex() -1);
			}
			else
			{
				fcBulkExecuteFormBean.setEndIndex(fcBulkExecuteFormBean.getRange());
			}
			fcBulkExecuteFormBean.setTotalCount(FcLayoutViewHandler.getBulkObjectDetailsTotalCount(objectCreationId));
    		JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(fcBulkExecuteFormBean, objectCreationId, templateCategoryId, fcBulkExecuteFormBean.getDomainName(),loginId, rb, fcBulkExecuteFormBean.getStartIndex(), fcBulkExecuteFormBean.getRange(),"VALIDATION_STATUS_MESSAGE",request, fcBulkExecuteFormBean.getActionId(), !fcBulkExecuteFormBean.getIsWorkFlowMode(), fcBulkExecuteFormBean.getDPValues());
    		JSONObject columnsList = fcBulkExecuteFormBean.getColumnsList();
			FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray, columnsList);
    		JSONArray objectsList = FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);
    		
			l = System.currentTimeMillis();
    		request.setAttribute("objectsList",objectsList);
    		request.setAttribute("isWorkFlowPage", String.valueOf(isWorkFlowPage));
			// Columns are sorted, then columns with no value on this page are pruned. The result
			// is kept on the bean for later sorting requests.
			ArrayList sortedColumnsList = FcBulkExecuteFormFlow.sortColumnsList(fcBulkExecuteFormBean.getColumnsList());
			
			FcBulkExecuteFormFlow.removeNonValueColumnNames(fcBulkExecuteFormBean, sortedColumnsList, objectsList);
			
			fcBulkExecuteFormBean.setSortedColumnsList(sortedColumnsList);
			request.setAttribute("sortedColumnsList", sortedColumnsList);
			request.setAttribute("searchCritLdapNames", fcBulkExecuteFormBean.getSearchCritLdapNames());	
			request.setAttribute("uid", request.getParameter("uid"));	
			boolean isModification = fcBulkExecuteFormBean.getIsModification();
			if(isModification)
			{
				request.setAttribute("isImportAndValidate", String.valueOf(fcBulkExecuteFormBean.IsImportAndValidate()));
				request.setAttribute("isModification", "true");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return mapping.findForward("objectsList");
	}

	public ActionForward getObjectDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
			try {
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				Long loginId = ClientUtil.getSessionLoginId(request);
				FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
				Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
				Long objectCreationId = fcBulkExecuteFormBean.getObjectCreationId();
				boolean isModification = fcBulkExecuteFormBean.getIsModification();

				int count =0;
				count = FcLayoutViewHandler.getBulkObjectDetailsTotalCount(objectCreationId);
				fcBulkExecuteFormBean.setTotalCount(count);
				// If deletions left fewer objects than the current start index, paging falls back
				// to the first page. For example, start 26 with 20 objects restarts at 1.
				if(count < fcBulkExecuteFormBean.getStartIndex())
				{
					fcBulkExecuteFormBean.setStartIndex(1);
				}
	    		JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(fcBulkExecuteFormBean, objectCreationId, templateCategoryId, fcBulkExecuteFormBean.getDomainName(),loginId, rb, fcBulkExecuteFormBean.getStartIndex(), fcBulkExecuteFormBean.getRange(),"VALIDATION_STATUS_MESSAGE",request, fcBulkExecuteFormBean.getActionId(),!fcBulkExecuteFormBean.getIsWorkFlowMode(), fcBulkExecuteFormBean.getDPValues());
	    		JSONObject columnsList = fcBulkExecuteFormBean.getColumnsList();
				FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray, columnsList);
	    		JSONArray objectsList = FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);
				// The end index comes from the rows actually returned: start 26 with 10 rows gives
				// 35.
				fcBulkExecuteFormBean.setEndIndex(fcBulkExecuteFormBean.getStartIndex() + objectsList.length() -1);
				
	    		request.setAttribute("objectsList", objectsList);
				ArrayList sortedColumnsList = FcBulkExecuteFormFlow.sortColumnsList(fcBulkExecuteFormBean.getColumnsList());
				FcBulkExecuteFormFlow.removeNonValueColumnNames(fcBulkExecuteFormBean, sortedColumnsList, objectsList);
				fcBulkExecuteFormBean.setSortedColumnsList(sortedColumnsList);
				request.setAttribute("searchCritLdapNames", fcBulkExecuteFormBean.getSearchCritLdapNames());	
				request.setAttribute("sortedColumnsList", sortedColumnsList);
				// Unlike the other list endpoints, this one also puts the bean back under the
				// FcBulkExecuteFormBean session attribute.
				request.getSession().setAttribute("FcBulkExecuteFormBean", fcBulkExecuteFormBean);
				if(isModification)
				{
					request.setAttribute("isImportAndValidate", String.valueOf(fcBulkExecuteFormBean.IsImportAndValidate()));
					request.setAttribute("isModification", "true");
				}
				
			}
			catch (Exception e) {

				e.printStackTrace();
			}
			
			return mapping.findForward("objectsList");
	}

	public ActionForward fillUpdateADPopup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try 
		{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			ArrayList searchCritLdapNames = new ArrayList();
			if(fcBulkExecuteFormBean.getSearchCritLdapNames()!=null)
			{
				searchCritLdapNames = fcBulkExecuteFormBean.getSearchCritLdapNames();
			}
			// The search filter text is fixed to user objects, and the description key is
			// localized for the popup.
			String searchString = "(&(objectClass=user)(objectCategory=user)";
			String searchCriteriaText = "client.csv.CSVUserListener.match_criteria_for_users_in_AD";
			
			ArrayList templateMandatoryLdapNames = new ArrayList();
			Vector headerVector = fcBulkExecuteFormBean.getHeaderVector();
			// Template mandatory fields are listed only when a header was stored and there is no
			// templateName column. They are the default layout's mandatory LDAP names minus the
			// mandatory fields of the user modification category.
			if(headerVector != null)
			{
				int templateNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "templateName");
				if(templateNameHeaderIndex == -1)
				{
					Long selectedLayoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
					FcLayout selectedLayout = new FcLayout(selectedLayoutId, rb, fcBulkExecuteFormBean.getDomainName());					
					FcFormDataContainer selectedLayoutContainer = new FcFormDataContainer();
					selectedLayoutContainer.init(selectedLayout);
					FcExecuteFormFlow.addTemplateMandatoryLdapNames(selectedLayoutContainer, templateMandatoryLdapNames);
					
					ArrayList<Long> defaultMandatoryFieldIds = FcLayoutViewHandler.getMandatoryFieldsList(FcExecuteActionConstants.userModificationTemplateCategoryId);
					ArrayList defaultMandatoryFieldLdapNames = FcLayoutViewHandler.getLDAPNames(defaultMandatoryFieldIds);
					
					templateMandatoryLdapNames.removeAll(defaultMandatoryFieldLdapNames);
				}
			}
			request.setAttribute("templateMandatoryLdapNames", templateMandatoryLdapNames);			
			request.setAttribute("csvLdapNames", fcBulkExecuteFormBean.getCsvLdapNames());
			request.setAttribute("searchCritLdapNames", searchCritLdapNames);			
			request.setAttribute("searchString", searchString);
			request.setAttribute("searchCriteriaText", rb.getString(searchCriteriaText));
			request.setAttribute("keyLdapNameList", fcBulkExecuteFormBean.getKeyLdapNameList());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("updateADPopup");
    }

	public ActionForward fillSearchCriteriaPopup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try 
		{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			ArrayList searchCritLdapNames = new ArrayList();
			if(fcBulkExecuteFormBean.getSearchCritLdapNames()!=null)
			{
				searchCritLdapNames = fcBulkExecuteFormBean.getSearchCritLdapNames();
			}
			String searchString = "(&(objectClass=user)(objectCategory=user)";
			String searchCriteriaText = "client.csv.CSVUserListener.match_criteria_for_users_in_AD";
			request.setAttribute("csvLdapNames", fcBulkExecuteFormBean.getCsvLdapNames());
			request.setAttribute("searchCritLdapNames", searchCritLdapNames);			
			request.setAttribute("searchString", searchString);
			request.setAttribute("searchCriteriaText", rb.getString(searchCriteriaText));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("searchCriteriaPopup");
    }

	/**
 * Method to sort objects list based on validation status
 * @return ActionForward
 */

	public ActionForward sortValidationStatusColumn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try 
		{
		    
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				Long loginId = ClientUtil.getSessionLoginId(request);
				FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			    
		    	// Sorting by validation status restarts at the first page, passing
		    	// VALIDATION_STATUS_MESSAGE as the column to order by.
		    	fcBulkExecuteFormBean.setStartIndex(1);
				
	    		JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(fcBulkExecuteFormBean, fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName(),loginId, rb, fcBulkExecuteFormBean.getStartIndex(), fcBulkExecuteFormBean.getRange(),"VALIDATION_STATUS_MESSAGE",request, fcBulkExecuteFormBean.getActionId(), !fcBulkExecuteFormBean.getIsWorkFlowMode(), fcBulkExecuteFormBean.getDPValues());
	    		JSONArray objectsList = FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);
				fcBulkExecuteFormBean.setEndIndex(fcBulkExecuteFormBean.getStartIndex() + objectsList.length() -1);
				
	    		request.setAttribute("objectsList", objectsList);

				ArrayList sortedColumnsList = FcBulkExecuteFormFlow.sortColumnsList(fcBulkExecuteFormBean.getColumnsList());
				FcBulkExecuteFormFlow.removeNonValueColumnNames(fcBulkExecuteFormBean, sortedColumnsList, objectsList);
				fcBulkExecuteFormBean.setSortedColumnsList(sortedColumnsList);
				request.setAttribute("searchCritLdapNames", fcBulkExecuteFormBean.getSearchCritLdapNames());	
				request.setAttribute("sortedColumnsList", sortedColumnsList);
				boolean isModification = fcBulkExecuteFormBean.getIsModification();
				if(isModification)
				{
					request.setAttribute("isImportAndValidate", String.valueOf(fcBulkExecuteFormBean.IsImportAndValidate()));
					request.setAttribute("isModification", "true");
				}
		}
		
		
		catch (Exception e) {

			e.printStackTrace();
		}
		return mapping.findForward("objectsList");
	}

	public ActionForward navigateByPage(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			// The page start comes from the client. A missing or non-numeric value throws, and the
			// catch still forwards to the list page.
			int startIndex = new Integer(request.getParameter("startIndex"));
			fcBulkExecuteFormBean.setStartIndex(startIndex);
			JSONArray objectDetailsArray	= FcBulkExecuteFormFlow.getObjectDetails(fcBulkExecuteFormBean, 
					fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName(), loginId, rb, startIndex, fcBulkExecuteFormBean.getRange(), "VALIDATION_STATUS_MESSAGE", request, fcBulkExecuteFormBean.getActionId(), !fcBulkExecuteFormBean.getIsWorkFlowMode(), fcBulkExecuteFormBean.getDPValues());
			
			JSONObject columnsList		= fcBulkExecuteFormBean.getColumnsList();
			FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray, columnsList);
			JSONArray objectsList 		= FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);
			fcBulkExecuteFormBean.setStartIndex(startIndex);

			// The end index follows the rows returned: start 51 with 12 rows gives 62.
			fcBulkExecuteFormBean.setEndIndex(objectsList.length() + fcBulkExecuteFormBean.getStartIndex() -1);
			request.setAttribute("objectsList", objectsList);
			ArrayList sortedColumnsList	= FcBulkExecuteFormFlow.sortColumnsList(fcBulkExecuteFormBean.getColumnsList());
			FcBulkExecuteFormFlow.removeNonValueColumnNames(fcBulkExecuteFormBean, sortedColumnsList, objectsList);
			// Storing the sortedColumnsList in bean for performing sort functionality
			fcBulkExecuteFormBean.setSortedColumnsList(sortedColumnsList);
			request.setAttribute("searchCritLdapNames", fcBulkExecuteFormBean.getSearchCritLdapNames());
			request.setAttribute("sortedColumnsList", sortedColumnsList);
			boolean isModification = fcBulkExecuteFormBean.getIsModification();
			if (isModification) {
				request.setAttribute("isImportAndValidate",String.valueOf(fcBulkExecuteFormBean.IsImportAndValidate()));
				request.setAttribute("isModification", "true");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("objectsList");
	}

	public ActionForward navigateByRange(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			// A new page size resets paging to the first page and is stored on the bean for later
			// navigation.
			int range = new Integer(request.getParameter("range"));
			fcBulkExecuteFormBean.setStartIndex(1); // reseting the start index to 1
			// resetting range value in FcBulkExecuteFormBean 
			fcBulkExecuteFormBean.setRange(range);
			JSONArray objectDetailsArray	= FcBulkExecuteFormFlow.getObjectDetails(fcBulkExecuteFormBean, fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName(), loginId, rb, fcBulkExecuteFormBean.getStartIndex(), range, "VALIDATION_STATUS_MESSAGE", request, fcBulkExecuteFormBean.getActionId(), !fcBulkExecuteFormBean.getIsWorkFlowMode(), fcBulkExecuteFormBean.getDPValues());
			
			JSONArray objectsList 		= FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);

			fcBulkExecuteFormBean.setEndIndex(objectsList.length() + fcBulkExecuteFormBean.getStartIndex() -1); // resetting the end index
			request.setAttribute("objectsList", objectsList);
			ArrayList sortedColumnsList	= FcBulkExecuteFormFlow.sortColumnsList(fcBulkExecuteFormBean.getColumnsList());
			FcBulkExecuteFormFlow.removeNonValueColumnNames(fcBulkExecuteFormBean, sortedColumnsList, objectsList);
			// Storing the sortedColumnsList in bean for performing sort functionality
			fcBulkExecuteFormBean.setSortedColumnsList(sortedColumnsList);
			request.setAttribute("searchCritLdapNames", fcBulkExecuteFormBean.getSearchCritLdapNames());
			request.setAttribute("sortedColumnsList", sortedColumnsList);
			boolean isModification = fcBulkExecuteFormBean.getIsModification();
			if (isModification) {
				request.setAttribute("isImportAndValidate",String.valueOf(fcBulkExecuteFormBean.IsImportAndValidate()));
				request.setAttribute("isModification", "true");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("objectsList");
	}

	public ActionForward getNavigationBarDetails(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try{
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			response.setContentType("application/json");
			PrintWriter writer		= response.getWriter();
			JSONObject jsonObj		= new JSONObject();
			// Gives the client the paging state the list endpoints left on the bean.
			jsonObj.put("startIndex", fcBulkExecuteFormBean.getStartIndex());
			jsonObj.put("endIndex", fcBulkExecuteFormBean.getEndIndex());
			jsonObj.put("range", fcBulkExecuteFormBean.getRange());
			jsonObj.put("totalCount", fcBulkExecuteFormBean.getTotalCount());
			writer.print(jsonObj.toString());
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ActionForward copySingleObject(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){

		try{

			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			Long objectIndexId					= new Long(request.getParameter("objectIndexId"));
			// The copy is made in storage for this object index. The status message tells the
			// client whether a row was appended.
			boolean status						= FcExecuteFormFlow.copySingleObject(objectIndexId, 
					fcBulkExecuteFormBean.getTemplateCategoryId(), null);

			response.setContentType("application/json");
			PrintWriter writer		= response.getWriter();
			JSONObject jsonObj		= new JSONObject();
			jsonObj.put("status", status);
			if(status)
				jsonObj.put("statusMsg", rb.getString("admp.mgmt.fc_layout_text.copied_row_appended_successfully"));
			else
				jsonObj.put("statusMsg", rb.getString("admp.mgmt.fc_layout_text.copy_failed"));
			writer.print(jsonObj.toString());

		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ActionForward deleteSingleObject(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){

		try{

			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
			Long objectIndexId				= new Long(request.getParameter("objectIndexId"));
			boolean isWorkflowMode = false;
			if(request.getParameter("isWorkFlowMode")!=null){
				isWorkflowMode  = new Boolean(request.getParameter("isWorkFlowMode"));
			}
			// In workflow mode with commonDetails, the row's values are read before deletion and
			// recorded as a removed-object audit entry. An audit failure is printed and the row is
			// still deleted.
			if(isWorkflowMode && request.getParameter("commonDetails")!=null){
				try{
					
					String commonDetailsString = request.getParameter("commonDetails");
					JSONObject commonDetailsJson= new JSONObject(commonDetailsString);
					Long taskDetailsId = commonDetailsJson.getLong("taskDetailsId");
					Long requestId = commonDetailsJson.getLong("requestId");
					String comments = commonDetailsJson.getString("comments");
					WFTaskAuditActivities auditActivities=new WFTaskAuditActivities(requestId,taskDetailsId,loginId);
					auditActivities.setAuditActivityType(WFRequestUtil.TASK_OBJECT_ACTIVITY_TYPE);
					auditActivities.setAuditActivitySubType(WFRequestUtil.TASK_OBJECT_REMOVED);
					auditActivities.updateBoardId();
					auditActivities.updateIsCSVImportActionType();
					auditActivities.setComments(comments);
					// add single audit activities
					JSONArray objectDetailsArray	= FcBulkExecuteFormFlow.getObjectDetails(null, (Long) null, 
							fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), objectIndexId, fcBulkExecuteFormBean.getDomainName(), loginId, rb, -1, -1, null, ClientUtil.getAuthObject(request), fcBulkExecuteFormBean.getActionId(), false , fcBulkExecuteFormBean.getDPValues());
					
					JSONObject columnsList		= fcBulkExecuteFormBean.getColumnsList();
					FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray, columnsList);
					JSONArray objectsList 		= FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);
					auditActivities.updateAuditActivities(new JSONObject(), objectIndexId, objectsList, new JSONArray());

				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
			boolean status		= FcExecuteFormFlow.deleteSingleObject(
					fcBulkExecuteFormBean.getObjectCreationId(), objectIndexId, fcBulkExecuteFormBean.getTemplateCategoryId());

			response.setContentType("application/json");
			PrintWriter writer		= response.getWriter();
			JSONObject jsonObj		= new JSONObject();
			jsonObj.put("status", status);
			if(status)
				jsonObj.put("statusMsg", rb.getString("admp.mgmt.fc_layout_text.row_successfully_deleted"));
			else
				jsonObj.put("statusMsg", rb.getString("admp.mgmt.fc_layout_text.cant_delete_row"));
			writer.print(jsonObj.toString());

		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ActionForward getTemplateDetails(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// This method has no outer try, so a missing or non-numeric templateId propagates to
		// Struts as an exception.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Long loginId = ClientUtil.getSessionLoginId(request);
		Long selectedTemplateId	= new Long(request.getParameter("templateId"));
		FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
		boolean isWorkflowMode = false;
		if(request.getParameter("workflowMode")!=null){
			isWorkflowMode  = new Boolean(request.getParameter("workflowMode"));
		}
		
		// In workflow mode the template change is audited with the old and new template names. The
		// -1 object index marks it as a request-level change.
		if(isWorkflowMode && request.getParameter("commonDetails")!=null){
			try{
				
				
				String commonDetailsString = request.getParameter("commonDetails");
				JSONObject commonDetailsJson= new JSONObject(commonDetailsString);
				Long taskDetailsId = commonDetailsJson.getLong("taskDetailsId");
				Long requestId = commonDetailsJson.getLong("requestId");
				String comments = commonDetailsJson.getString("comments");
				
				WFTaskAuditActivities auditActivities=new WFTaskAuditActivities(requestId,taskDetailsId,loginId);
				auditActivities.setAuditActivityType(WFRequestUtil.TASK_ACTIVITY_TYPE);
				auditActivities.updateBoardId();
				auditActivities.updateIsCSVImportActionType();
				auditActivities.setComments(comments);
				auditActivities.getCurrentWFStatus();
				
			
				String detailsString = request.getParameter("inputDetails");
				JSONObject detailsJson = new JSONObject(detailsString);
				Long oldTemplateId=detailsJson.getLong("oldTemplateId");
				String selectedTemplateName=FcLayoutViewHandler.getLayoutName(selectedTemplateId, null);
				String oldTemplateName=FcLayoutViewHandler.getLayoutName(oldTemplateId,null);
				JSONObject fieldChangesHistory=new JSONObject();
				fieldChangesHistory.put("filedName", "admp.popup.common.label_template_name");
				fieldChangesHistory.put("oldValue",oldTemplateName );
				fieldChangesHistory.put("newValue",selectedTemplateName );
				auditActivities.updateAuditActivities(fieldChangesHistory, -1L, new JSONArray(), new JSONArray());
				/* update the newly entered values as per workflow stage config */
				if(WorkFlowUserHandler.isRequester(loginId)){
					AdmpInput  admpInput= new AdmpInput("templateName",selectedTemplateId.toString(),false);
					auditActivities.updateReqMonitorTaskToWFBoradStatus(admpInput);
				}
				log.log(Level.INFO, "The technician "+loginId+" is trying to change the templateName from "+oldTemplateName+" to new template "+selectedTemplateName +" workflow stage is "+auditActivities.getBoardId()+" requestId : "+requestId);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		
		}
		
		ArrayList<Properties> list = null;
		if(fcBulkExecuteFormBean.getIsWorkFlowMode()){
			list = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId, fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName());
		}else{
			list = FcLayoutViewHandler.getTemplateNames(loginId, fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName(), -1, ""); 
		}

		request.setAttribute("selectedDomainName", fcBulkExecuteFormBean.getDomainName());
		request.setAttribute("selectedTemplateId", selectedTemplateId.toString());
		request.setAttribute("selectedTemplateName", FcLayoutViewHandler.getLayoutName(selectedTemplateId, rb));
		request.setAttribute("templateListSize", list.size());
		// The page receives a ready JavaScript call that applies the chosen template to all rows.
		// It embeds the template id, domain and category as quoted strings.
		request.setAttribute("applyTemplateFunction", "FcBulkLayoutDetails.applyTemplateForBulkObjects('"+selectedTemplateId+"', '"+fcBulkExecuteFormBean.getDomainName()+"', '"+fcBulkExecuteFormBean.getTemplateCategoryId()+"')");
		request.setAttribute("templateCategoryId", fcBulkExecuteFormBean.getTemplateCategoryId().toString());
		request.setAttribute("isWorkFlowMode", fcBulkExecuteFormBean.getIsWorkFlowMode());
		return mapping.findForward("layoutDetails");
	}

	public ActionForward applyTemplate(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			Long templateId			= new Long(request.getParameter("templateId"));
			// The old layout id is kept so applyTemplateForBulkObjects can move every row from the
			// old template to the new one. The bean's IAM apps are rebuilt for the new template.
			Long oldLayoutId		= fcBulkExecuteFormBean.getDefaultLayoutId();
			fcBulkExecuteFormBean.setDefaultLayoutId(templateId);
			fcBulkExecuteFormBean.setIamApps(new FcIamApps(fcBulkExecuteFormBean.getTemplateCategoryId(), templateId, rb));
			
			FcBulkExecuteFormFlow.applyTemplateForBulkObjects(request, oldLayoutId, fcBulkExecuteFormBean);
			// Rows are fetched without paging (-1, -1), and the column list is reset so that
			// columns of the old template do not remain.
			JSONArray objectDetailsArray	= FcBulkExecuteFormFlow.getObjectDetails(fcBulkExecuteFormBean, fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName(), loginId, rb, -1, -1, "VALIDATION_STATUS_MESSAGE", request, fcBulkExecuteFormBean.getActionId(), !fcBulkExecuteFormBean.getIsWorkFlowMode(), fcBulkExecuteFormBean.getDPValues());
			
			// reset columnsList when applying new template
			fcBulkExecuteFormBean.setColumnsList(new JSONObject());
			JSONObject columnsList		= fcBulkExecuteFormBean.getColumnsList();
			FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray, columnsList);
			JSONArray objectsList 		= FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);

			int range = fcBulkExecuteFormBean.getRange();
			fcBulkExecuteFormBean.setStartIndex(1); // resetting the start index to 1
			// The end index is capped at the range: 8 rows with range 25 give 1 to 8, and 60 rows
			// give 1 to 25.
			if(objectsList.length() < range) {
				fcBulkExecuteFormBean.setEndIndex(objectsList.length() + fcBulkExecuteFormBean.getStartIndex() -1);
			}
			else {
				fcBulkExecuteFormBean.setEndIndex(range);
			}
			request.setAttribute("objectsList", objectsList);
			ArrayList sortedColumnsList	= FcBulkExecuteFormFlow.sortColumnsList(fcBulkExecuteFormBean.getColumnsList());
			FcBulkExecuteFormFlow.removeNonValueColumnNames(fcBulkExecuteFormBean, sortedColumnsList, objectsList);
			// Storing the sortedColumnsList in bean for performing sort functionality
			fcBulkExecuteFormBean.setSortedColumnsList(sortedColumnsList);
			request.setAttribute("searchCritLdapNames", fcBulkExecuteFormBean.getSearchCritLdapNames());
			request.setAttribute("sortedColumnsList", sortedColumnsList);
			boolean isModification = fcBulkExecuteFormBean.getIsModification();
			if (isModification) {
				request.setAttribute("isImportAndValidate",String.valueOf(fcBulkExecuteFormBean.IsImportAndValidate()));
				request.setAttribute("isModification", "true");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("objectsList");
	}

	public ActionForward getOUNameAvailableStatus(ActionMapping mapping,ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		
		try{
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			// The client is told an OU name is available exactly when the bean does not show OU
			// selection.
			JSONObject jsonObj		= new JSONObject().put("isOUNameAvailable", !fcBulkExecuteFormBean.isOUSelectionVisible());
			ClientUtil.writeJSONResponse(response, jsonObj);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ActionForward getMgmtOperationsDetails(ActionMapping mapping,ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		
		try{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			String mgmtOperText		= FcLayoutUtil.getBulkMgmtOperationText(fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getIsWorkFlowMode(), rb);
			JSONObject jsonObj		= new JSONObject();
			jsonObj.put("mgmtOperText", mgmtOperText);
			ClientUtil.writeJSONResponse(response, jsonObj);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    public ActionForward submitExecuteLayout(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
    {
        try
        {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            Long lLoginId = ClientUtil.getSessionLoginId(request);
            IMgmtListener iMgmtListener = fcBulkExecuteFormBean.getIMgmtListener();
            // A posted container is HTML-decoded and stored as the common container. Its domain,
            // taken from the DN, sets whether the listener treats the domain as authorized for the
            // bean's action.
            if(request.getParameter("containerName")!=null){
                String containerName = request.getParameter("containerName");
                containerName = ADMPEncoder.decodeHTML(containerName);
                fcBulkExecuteFormBean.setCommonContainerName(containerName);
                boolean isDomainAuthorized = ClientAuthorizationUtil.isAuthorized(FcExecuteFormFlow.getAuthObject(request), DomainUtil.getDomainNamefromDN(containerName), fcBulkExecuteFormBean.getActionId());

                if(!isDomainAuthorized) {
                    iMgmtListener.setIsAuthorizedDomain(false);
                }
                else {
                    iMgmtListener.setIsAuthorizedDomain(true);
                }
            }
            // Pick the result view configuration matching the template category
            int rvcID = 201;
            // Category overrides of the default result view id. The categories are distinct
            // constants, so at most one override applies.
            if(fcBulkExecuteFormBean.getTemplateCategoryId().equals(FcExecuteActionConstants.ouCreationTemplateCategoryId)){
                rvcID = 202;
            }
            if(fcBulkExecuteFormBean.getTemplateCategoryId().equals(FcExecuteActionConstants.contactCreationTemplateCategoryId)){
                rvcID = 204;
            }
            if(fcBulkExecuteFormBean.getTemplateCategoryId().equals(FcExecuteActionConstants.groupCreationTemplateCategoryId)){
                rvcID = 205;
            }
            if(fcBulkExecuteFormBean.getTemplateCategoryId().equals(FcExecuteActionConstants.computerCreationTemplateCategoryId)){
                rvcID = 206;
            }
            if(fcBulkExecuteFormBean.getTemplateCategoryId().equals(FcExecuteActionConstants.userModificationTemplateCategoryId)){
                rvcID = 207;
            }
            if(fcBulkExecuteFormBean.getTemplateCategoryId().equals(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId))
            {
                rvcID = 208;
            }
            // The result view configuration row names a StatusUpdater class, which is loaded by
            // name and instantiated with its no-argument constructor.
            Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration","RVC_ID"),rvcID,0);
            DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
            Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
            String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
            StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();


            // The updater is registered under the object creation id before the bulk action
            // starts, so getDynamicUpdateDetails can poll it while the action runs.
            FcBulkLayoutController.getInstance().addStatusUpdator(fcBulkExecuteFormBean.getObjectCreationId(), statusUpdater);
            iMgmtListener.setAuthObject(FcExecuteFormFlow.getAuthObject(request));
            FcIamApps fcIamApps = fcBulkExecuteFormBean.getIamApps();
            if(fcIamApps == null){
                fcIamApps = fcExecuteFormBean.getIamApps();
            }
            // The bulk user creation listener gets two extra flags (false, true). Other listeners
            // use the four-argument doBulkAction.
            if(iMgmtListener instanceof FcBulkUserCreationListener){
                iMgmtListener.doBulkAction(request,fcBulkExecuteFormBean,fcIamApps,lLoginId,false,true);
            }else{
                iMgmtListener.doBulkAction(request,fcBulkExecuteFormBean,fcIamApps,lLoginId);
            }

            JSONObject rvcJsonObject = ResultViewDataHandler.getRVCConfigJson(0, rvcID, null, rvcDataObject, rb,lLoginId);
            // The result view configuration is returned with isReportRunning set and the object
            // creation id as generationId, so the client can start polling.
            rvcJsonObject.put("isReportRunning",true);
            rvcJsonObject.put("generationId",fcBulkExecuteFormBean.getObjectCreationId());
            response.setContentType("application/json");

            PrintWriter writer= response.getWriter();
            writer.print(rvcJsonObject.toString());
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    public ActionForward createWorkFlowRequest(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            Long lLoginId = ClientUtil.getSessionLoginId(request);
            ADMPAuthObject admpAuthObj = ClientUtil.getAuthObject(request);

            // In workflow mode the caller needs the workflow action for the bean's category, or
            // gets the 403 page.
            if(request.getParameter("mode")!=null && request.getParameter("mode").equalsIgnoreCase("workflow")){
                if(!FcExecuteFormAction.isWFActionAuthorized(fcBulkExecuteFormBean.getTemplateCategoryId().toString(), true, admpAuthObj)){
                    return new ActionForward("/403Error.do");
                }
            }

            String containerName ;
            // A posted container becomes the common container. Otherwise the container found
            // during CSV import is used.
            if(request.getParameter("containerName") != null){
                containerName = request.getParameter("containerName");
                fcBulkExecuteFormBean.setCommonContainerName(containerName);
            }else{
                containerName =fcBulkExecuteFormBean.getContainerName();
            }

            // When rows carry their own template names, the default layout id is set to -1.
            if(fcBulkExecuteFormBean.isTemplateNameAvailable()){
                fcBulkExecuteFormBean.setDefaultLayoutId(-1l);
            }


            JSONObject jsonObj = new JSONObject();
            // Despite its name, errorId holds whether the Workflow module is licensed. Creation
            // proceeds in a trial edition or with that license; otherwise the license message is
            // returned.
            Boolean errorId = LicenseMgr.getInstance().isModuleLicensed("Workflow");
            String wfCreateRequestProp = request.getParameter("createRequest");
            JSONObject wfCreateRequestJson = new JSONObject(wfCreateRequestProp);
            if(LicenseMgr.getInstance().isTrailEdition() || errorId )
            {

                if(CommonUtil.isAdmpTechAvailable())
                {
                    //Validate the user created OU value with the delegated/all OU values
                    boolean ouAuthorizedCheck = true;
                    String domainName = fcBulkExecuteFormBean.getDomainName();
                    ArrayList ouList = WFRequesterUtil.getOUListDN(domainName, lLoginId);
                    // The container must match the requester's OU list. If it is not listed
                    // directly, the list is expanded through the OU table, with exact matches when
                    // child OUs are excluded and ends-with matches otherwise. For example,
                    // OU=East,OU=Sales,DC=x passes the ends-with expansion of OU=Sales,DC=x.
                    if(ouList.size()>0 && containerName.length()>0 && !ouList.contains(containerName))
                    {
                        boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, lLoginId);
                        Criteria c = null;
                        if(isExcludeChildOu)
                        {
                            c = OUUtil.getOUCriteriaWithEquals("ADSMOUDetails", ouList);
                        }
                        else
                        {
                            c = OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails", ouList);
                        }
                        ouList = OUUtil.getOUList(domainName, c);

                        if(!ouList.contains(containerName))
                        {
                            ouAuthorizedCheck = false;
                        }
                    }

                    if(ouAuthorizedCheck)
                    {
                        //Update the layout, domain and OU details of the object creation id
                        FcLayoutUpdateHandler.updateObjectCreationIdDetails(fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getDomainName(), containerName, fcBulkExecuteFormBean.getDefaultLayoutId());

                        Long requestId = -1L;
                        // Modification requests also carry the extra inputs built by
                        // getInputForModifyRequest, and the modify entry is removed after
                        // creation. Creation requests use the plain call.
                        if(fcBulkExecuteFormBean.getIsModification()){ //Modify bulk objects
                            ArrayList<Hashtable> inputList = getInputForModifyRequest(request,fcBulkExecuteFormBean,wfCreateRequestJson);
                            requestId = FcExecuteFormFlow.createWorkFlowRequest(fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), lLoginId, fcBulkExecuteFormBean.getDomainName(), wfCreateRequestJson, rb, true, inputList);
                            FcBulkExecuteFormFlow.deleteObjectFromRequest(request, fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId());// remove the modify entry once the request is created
                        }else{ // default work flow --bulk creation
                            requestId = FcExecuteFormFlow.createWorkFlowRequest(fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), lLoginId, fcBulkExecuteFormBean.getDomainName(), wfCreateRequestJson, rb);
                        }
                        // -1, -2 and -3 are treated as failure. Any other id is reported as the
                        // new request number and marks that user-defined workflows exist.
                        if(requestId.compareTo(-1l) != 0 && !requestId.equals(-2l) && !requestId.equals(-3l))
                        {
                            jsonObj.put("status", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.statmsg.request_created_success"), requestId.toString() ));

                            //Mark that user defined workflows now exist
                            AdminUtil.setRefValue("HAS_USER_DEFINED_WORKFLOWS", true);
                        }
                        else
                        {
                            jsonObj.put("status", rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occured_in_creating_request"));
                        }
                    }
                    else
                    {
                        jsonObj.put("status", rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"));
                    }
                }
                else
                {
                    jsonObj.put("status", MessageFormat.format(rb.getString("admp.ad_deleg.license_restriction_module_message"),rb.getString(LicenseUtil.HIGHER_VERSION),rb.getString("admp.workflow.createrequest.title_create_request")));
                }

            }else{
                jsonObj.put("status", LicenseMgr.getInstance().getlicenseMessage("Workflow",rb));
            }

            response.setContentType("application/json");

            PrintWriter writer= response.getWriter();
            writer.print(jsonObj.toString());
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    private ArrayList<Hashtable> getInputForModifyRequest(HttpServletRequest request,FcBulkExecuteFormBean fcBulkExecuteFormBean,JSONObject wfCreateRequestJson) {
        ArrayList<Hashtable> inputList = new ArrayList<>();
        try {
            // Inputs are built only when the workflow action id is 26; otherwise the list is
            // empty. Each input is a Hashtable with name, value and isMultiple set to false.
            if(wfCreateRequestJson.has("wfActionId") && Long.valueOf(wfCreateRequestJson.getLong("wfActionId")).compareTo(26l) == 0) {
                String[] keys = {"appendValues","clearIfEmpty","overrideTemplateConfig","selectedLdapNames", "csvImportAndValidate", "isAllSelected"};
                // Request parameters are copied only when present, keeping their raw string
                // values.
                for(String key:keys){
                    if(request.getParameter(key) != null){
                        Hashtable input = new Hashtable();
                        input.put("name",key);
                        input.put("value",request.getParameter(key));
                        input.put("isMultiple",false);
                        inputList.add(input);
                    }
                }
                Hashtable input = new Hashtable();
                input.put("name","csvLdapNames");
                // The bean's lists are serialized as JSON array strings so they fit into
                // single-valued inputs.
                input.put("value",new JSONArray(fcBulkExecuteFormBean.getCsvLdapNames()).toString());
                input.put("isMultiple",false);
                inputList.add(input);

                input = new Hashtable();
                input.put("name","searchCritLdapNames");
                input.put("value",new JSONArray(fcBulkExecuteFormBean.getSearchCritLdapNames()).toString());
                input.put("isMultiple",false);
                inputList.add(input);

                input = new Hashtable();
                input.put("name","searchStringList");
                input.put("value",new JSONArray(fcBulkExecuteFormBean.getSearchStringList()).toString());
                input.put("isMultiple",false);
                inputList.add(input);

                input = new Hashtable();
                input.put("name","importedObjectsPropsList");
                input.put("value",new JSONArray(fcBulkExecuteFormBean.getImportedObjectsPropsList()).toString());
                input.put("isMultiple",false);
                inputList.add(input);

                JSONArray allLdapNames = new JSONArray();
                // allLdapNames lists the LDAP name of every column in the bean's current sorted
                // column list, in that order.
                fcBulkExecuteFormBean.getSortedColumnsList().stream().forEach(attr -> allLdapNames.put(((FcAttributes) attr).getAttribLdapName()));
                input = new Hashtable();
                input.put("name","allLdapNames");
                input.put("value", allLdapNames.toString());
                input.put("isMultiple",false);
                inputList.add(input);

            }
        }catch(Exception ne){
            System.out.println(ne.getMessage());
            ne.printStackTrace();
        }
        return inputList;
    }

    public ActionForward stopExecuteLayout(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
    {
        try
        {
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            IMgmtListener iMgmtListener = fcBulkExecuteFormBean.getIMgmtListener();
            // Asks the bean's listener to stop the running bulk action; no response body is
            // written.
            iMgmtListener.stop();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    public ActionForward getDynamicUpdateDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            Long objectCreationId = fcBulkExecuteFormBean.getObjectCreationId();
            JSONObject reqJSONObject = new JSONObject(request.getParameter("params"));
            // The updater registered by submitExecuteLayout for this object creation id turns the
            // client's params into a status JSON. Once it reports isCompleted, it is unregistered.
            StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(objectCreationId);
            JSONObject jsonObject =  dynamicUpdator.getJSONObject(reqJSONObject,rb);
            if(jsonObject.getBoolean("isCompleted")){
                FcBulkLayoutController.getInstance().removeStatusUpdator(objectCreationId);
            }
            ClientUtil.writeJSONResponse(response,jsonObject);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    public ActionForward getContainerNameForResultPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        try {
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);

            JSONObject jsonObject = new JSONObject();
            // Returns the container chosen for the run, as stored by submitExecuteLayout or
            // createWorkFlowRequest.
            jsonObject.put("commonContainerName",fcBulkExecuteFormBean.getCommonContainerName());

            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObject.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public ActionForward checkAllObjectsSucceeded(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        try {
            request.getSession();
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            boolean isAllSucceeded = FcLayoutViewHandler.isAllObjectsSucceeded(fcBulkExecuteFormBean.getObjectCreationId());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isAllSucceeded", isAllSucceeded);

            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObject.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public ActionForward getCommonErrorMessage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String forwardPage = null;
        try {
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            // The bulk status messages are scanned for an error id. When none is found,
            // forwardPage stays null.
            ArrayList messageList  = FcLayoutViewHandler.getBulkStatusMessages(fcBulkExecuteFormBean.getObjectCreationId());
            String errorId = AddUserClientUtil.getBulkUserCreationTSTID(messageList);
            if(errorId != null)
            {
                forwardPage = "errorMessageDetails";
                request.setAttribute("errorId",errorId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return mapping.findForward(forwardPage);
    }

    public ActionForward getValidationStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        try{

            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            // isAnyObjectHasValidationError is true when errors exist, so both results are
            // negated. The -1, -1 call gives the all-rows flag, and the start index and range give
            // the current-page flag.
            boolean isAllRowsErrorFree = FcLayoutViewHandler.isAnyObjectHasValidationError(fcBulkExecuteFormBean.getObjectCreationId(), -1, -1);
            boolean isCurrentPageErrorFree = FcLayoutViewHandler.isAnyObjectHasValidationError(fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getStartIndex(), fcBulkExecuteFormBean.getRange());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isAllRowsErrorFree",!isAllRowsErrorFree);
            jsonObject.put("isCurrentPageErrorFree",!isCurrentPageErrorFree);
            request.setAttribute("uid",request.getParameter("uid"));
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObject.toString());

        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    public ActionForward getUnSucceededObjectsList(final ActionMapping mapping,
            final ActionForm form, final HttpServletRequest request,
            final HttpServletResponse response)
    {
        try
        {
            final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance()
                    .getBundle(request);

            final Long loginId = ClientUtil.getSessionLoginId(request);

            final FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil
                    .getBulkExecuteFormBean(request);

            // Builds a fresh run from the objects that did not succeed. The listener is
            // re-initialized first.
            fcBulkExecuteFormBean.initIMgmtListener();

            final Long oldObjectCreationId = fcBulkExecuteFormBean
                    .getObjectCreationId();

            // The bean switches to a new object creation id. The old id is kept only to copy its
            // unsucceeded objects into the new one.
            fcBulkExecuteFormBean
                    .setObjectCreationId(FcExecuteFormFlow.getNewObjectCreationId());

            final Long objectCreationId = fcBulkExecuteFormBean
                    .getObjectCreationId();

            FcExecuteFormFlow.reInsertUnSucceededObjects(fcBulkExecuteFormBean,
                    oldObjectCreationId, objectCreationId,
                    fcBulkExecuteFormBean.getTemplateCategoryId());

            // The total count and first page are computed for the new id, so the list shows only
            // the re-inserted objects.
            fcBulkExecuteFormBean.setTotalCount(FcLayoutViewHandler
                    .getBulkObjectDetailsTotalCount(objectCreationId));

            fcBulkExecuteFormBean.setStartIndex(1);

            final JSONArray objectDetailsArray = FcBulkExecuteFormFlow
                    .getObjectDetails(fcBulkExecuteFormBean, objectCreationId,
                            fcBulkExecuteFormBean.getTemplateCategoryId(),
                            fcBulkExecuteFormBean.getDomainName(), loginId, rb,
                            fcBulkExecuteFormBean.getStartIndex(),
                            fcBulkExecuteFormBean.getRange(),
                            "VALIDATION_STATUS_MESSAGE", request,
                            fcBulkExecuteFormBean.getActionId(),
                            !fcBulkExecuteFormBean.getIsWorkFlowMode(),
                            fcBulkExecuteFormBean.getDPValues());

            final JSONObject columnsList = fcBulkExecuteFormBean
                    .getColumnsList();

            FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray,
                    columnsList);

            final JSONArray objectsList = FcExecuteFormFlow
                    .getValuesList(objectDetailsArray, rb);

            fcBulkExecuteFormBean
                    .setEndIndex(objectsList.length()
                            + fcBulkExecuteFormBean.getStartIndex() - 1);
            request.setAttribute("objectsList", objectsList);

            final ArrayList sortedColumnsList = FcBulkExecuteFormFlow
                    .sortColumnsList(fcBulkExecuteFormBean.getColumnsList());

            FcBulkExecuteFormFlow.removeNonValueColumnNames(
                    fcBulkExecuteFormBean, sortedColumnsList, objectsList);

            fcBulkExecuteFormBean.setSortedColumnsList(sortedColumnsList);
            request.setAttribute("sortedColumnsList", sortedColumnsList);
            request.setAttribute("searchCritLdapNames",
                    fcBulkExecuteFormBean.getSearchCritLdapNames());

            final boolean isModification = fcBulkExecuteFormBean.getIsModification();
            if(isModification)
            {
                request.setAttribute("isImportAndValidate", String.valueOf(fcBulkExecuteFormBean.IsImportAndValidate()));
                request.setAttribute("isModification", "true");
            }
        }
        catch (final Exception exception)
        {
            exception.printStackTrace();
        }

        return mapping.findForward("objectsList");
    }

    public ActionForward exportBulkLayoutMgmtStatus(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    {
        String tile = "printStatusPage";
        try
        {

            final Long loginId = ClientUtil.getSessionLoginId(request);

            final FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            
            final String domainName = fcBulkExecuteFormBean.getDomainName();
            String containerName = "";
            // The container column shows the common container when OU selection was visible, and a
            // dash otherwise. Management modification exports leave the container out.
            if(fcBulkExecuteFormBean.isOUSelectionVisible())
            {
                containerName = fcBulkExecuteFormBean.getCommonContainerName();
            }
            else
            {
                containerName = "-";
            }
        	
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String reportType = request.getParameter("reportType");
            if (reportType == null)
            {
                reportType = "";
            }

            String basepath = request.getSession().getServletContext().getRealPath("/");
            // exportResults replaces the file name whenever a request is given. So this call loads
            // the UserCreationStatus design from the jasperreports/jrxml folder, not this .jasper
            // path.
            String reportFileName = basepath + "jasper" + File.separator + "UserCreationStatus.jasper";
            Map inputParams = new HashMap();
            inputParams.put("domainName", domainName);
            inputParams.put("domainText", rb.getString("admp.common.text.domain"));

            if(!fcBulkExecuteFormBean.getIsMgmtModification())
            {
                inputParams.put("containerName", containerName);
                inputParams.put("containerText", rb.getString("admp.common.text.container"));
            }
            // OU and computer categories relabel the three columns as name, description and
            // managed by. Other categories label them user name, logon name and password.
            if ((fcBulkExecuteFormBean.getTemplateCategoryId()
                    .compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) != 0)
                    && (fcBulkExecuteFormBean.getTemplateCategoryId()
                            .compareTo(
                                    FcExecuteActionConstants.computerCreationTemplateCategoryId) != 0))
            {
                inputParams.put("userNameText",
                        rb.getString("admp.common.attrib_disp_name.user_name"));
                inputParams.put("logonNameText",
                        rb.getString("admp.common.attrib_disp_name.logon_name"));
                inputParams.put("passwordText",
                        rb.getString("admp.common.attrib_disp_name.password"));
            }
            else
            {
                inputParams.put("userNameText", rb.getString("admp.common.attrib_disp_name.name"));
                inputParams.put("logonNameText",
                        rb.getString("admp.common.attrib_disp_name.desc"));
                inputParams.put("passwordText",
                        rb.getString("admp.common.attrib_disp_name.managed_by"));
            }

            inputParams.put("statusText", rb.getString("admp.common.text.status"));
            inputParams.put("loginId", loginId);
            inputParams.put("requestTypeText", rb.getString("admp.deleg.hdt_deleg.hdt_export.action_name"));
            inputParams.put("requestType",
                    rb.getString(getActionName(fcBulkExecuteFormBean)));

            ArrayList list = new ArrayList();
            // User creation reads its export rows through the bulk user-creation layout view.
            // Other categories read them by object creation id alone.
            if (fcBulkExecuteFormBean.getTemplateCategoryId()
                    .compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0)
            {
                list = FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(
                        FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID, fcBulkExecuteFormBean
                                .getObjectCreationId(),
                        null, rb);
            }
            else
            {
                list = FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(
                        fcBulkExecuteFormBean.getObjectCreationId(),rb);
            }
            exportResults(reportFileName, reportType, list, inputParams, request, response);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // A printStatus type returns the print tile. Other exports are written to the response and
        // return null.
        String type = request.getParameter("type");
        if (type != null && type.equals("printStatus"))
        {
            return mapping.findForward(tile);
        }
        return null;

    }

    public static void exportResults(String reportFileName, String reportType, ArrayList list,
            Map inputParams, HttpServletRequest request, HttpServletResponse response)
    {
		// Shorthand without a login or resource bundle. When a request is given, exportResults
		// reads both from the session and the request.
		exportResults(reportFileName, reportType, list, inputParams, request, response, null, null);
    }

    public static void exportResults(String reportFileName, String reportType, ArrayList list,
            Map inputParams, HttpServletRequest request, HttpServletResponse response, Long loginId, AdventNetResourceBundle rb)
    {
    	Long templateCategoryID = 0L;
    	Long actionID = 0L;
    	Boolean isMgmtModification = false;
    	// With a request, the category, action id and modification flag come from the page bean.
    	// Without one, they come from templateCategoryID and actionID in inputParams, and
    	// isMgmtModification stays false.
    	if(request != null) {
    		FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
    		templateCategoryID = fcBulkExecuteFormBean.getTemplateCategoryId();
    		actionID = fcBulkExecuteFormBean.getActionId();
    		isMgmtModification = fcBulkExecuteFormBean.getIsMgmtModification();
    	} else if (inputParams.get("templateCategoryID") != null && inputParams.get("actionID") != null) {
    		templateCategoryID = (Long) inputParams.get("templateCategoryID");
    		actionID = (Long) inputParams.get("actionID");
    	}
        JRArrayList tempJRReportList = new JRArrayList();
        HttpSession session = null;
        // The locale is first taken for loginId, which may be null, and is replaced from the
        // request when a request exists.
        Locale locale = I18NUtil.getDefaultLocale(loginId);
        boolean isWorkFlow=false;
        boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
        if(inputParams.get("isWorkFlow")!=null)
            isWorkFlow=((java.lang.Boolean)inputParams.get("isWorkFlow")).booleanValue();
        int exportCount = list.size();
        try
        {
            String reportFilePath = "";
            if (request != null)
            {
                session = request.getSession();
                // With a request, the login id comes from the ADMP_SESSION_LOGIN_ID session
                // attribute, overriding the argument.
                loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                locale = I18NUtil.getDefaultLocale(request);
                
                reportFileName = "UserCreationStatus";
                String basepath = request.getSession().getServletContext().getRealPath("/");
                reportFilePath = basepath + "jasperreports" +  File.separator + "jrxml" + File.separator + reportFileName + ".xml";
                rb = ResourceBundleMgr.getInstance().getBundle(request);
            }
            else
            {
                reportFilePath = reportFileName;
            }

            // product.home is preferred, with server.home as the fallback for the temp folder
            // root.
            String productHome = System.getProperty("product.home");
            if (productHome == null)
            {
                productHome = System.getProperty("server.home");
            }
            // The temporary print files share a prefix with a random number from 0 to 999, under
            // temp/jaspertemp. The folder is created if it is missing.
            String tmpJRReportFilePrefix = productHome + File.separator + "temp" + File.separator
                    + "jaspertemp" + File.separator + "ExportReport_"
                    + ((new SecureRandom().nextInt(1000))) + "_";
            File file = new File(
                    productHome + File.separator + "temp" + File.separator + "jaspertemp");
            file.mkdirs();

            JasperDesign jasperDesign = JRXmlLoader.load(reportFilePath);
            String name = WorkFlowUtil.getExportFileName(templateCategoryID);
            // The design is renamed with a file name chosen by template category.
            jasperDesign.setName(name);
            
            // Workflow exports drop some of the title elements
            if (isWorkFlow)
            {
                JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
                JRElement[] elements = titleBand.getElements();

                // For workflow exports, three title elements identified by their design keys are
                // removed.
                for (int i = 0; i < elements.length; i++)
                {
                    String key = elements[i].getKey();
                    if (key.equalsIgnoreCase("textField-7") || key.equalsIgnoreCase("staticText-6")
                            || key.equalsIgnoreCase("staticText-8"))
                    {
                        titleBand.removeElement((JRDesignElement) elements[i]);
                    }
                }
            }
            
            JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);

            JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale, loginId);

            JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
            // The column header is cloned before fillBand adds the attribute columns, so the
            // untouched header stays available for CSV and single-sheet output.
            JRDesignBand defaultHeaderBand = (JRDesignBand) headerBand.clone();

            JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();

            int pageColumnWidth = jasperDesign.getColumnWidth();
            
            ArrayList attributelist = WorkFlowUtil.getTemplateActionAttributes(
            		templateCategoryID, isMgmtModification, rb);
                                    
            Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist, list,
                    new Hashtable(), reportType, request, new Hashtable(), -1, true, showSerialNo,
                    isWorkFlow, rb);
            
            // maxColumnWidth is removed from the width map so that only the column entries remain.
            // The page width then allows 2 units per gap: max 500 with 4 columns gives 500 + 5 * 2
            // = 510, and a page width of 570.
            Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
            if (widthValue != null)
            {
                pageColumnWidth = widthValue.intValue() + (columnWidths.size() + 1)
                        * 2;
                jasperDesign.setColumnWidth(pageColumnWidth);
                jasperDesign.setPageWidth(pageColumnWidth + 60);
            }
            
            JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand,
                    attributelist, reportType, rb, loginId, showSerialNo, locale);

            // The filled design is compiled once here. A second, type-specific compile follows
            // below, and both are passed to the export writer.
            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);

            boolean isCSVExport = (reportType.toLowerCase().indexOf("csv") != -1);
            JasperReport jasperReportBasedOnType = null;

            Hashtable exportParams = JRFieldDesignUtil.exportSettings();
            boolean isSingleSheet = false;

            // The batch size comes from export settings. A setting of 0 or -1 means 20000 rows for
            // xls and 5000 otherwise. -1 with xls also selects single-sheet output.
            int exportPerRowCount = exportParams.get("EXPORT_PER_ROW_COUNT") != null
                    ? Integer.parseInt((String) exportParams.get("EXPORT_PER_ROW_COUNT")) : 0;
            int noOfObjToFetch = (exportPerRowCount == 0 || exportPerRowCount == -1)
                    ? ((reportType.toLowerCase().indexOf("xls") != -1) ? 20000 : 5000)
                    : exportPerRowCount;

            if (reportType.toLowerCase().indexOf("xls") != -1 && exportPerRowCount == -1)
            {
                isSingleSheet = true;
            }

            if (isCSVExport)
            {
                jasperDesign.setColumnHeader(defaultHeaderBand);
                jasperReportBasedOnType = JasperCompileManager.compileReport(jasperDesign);
            }
            else
            {
                // Non-CSV exports get an empty zero-height title band. Single-sheet output also
                // restores the original column header.
                JRDesignBand titleBand = new JRDesignBand();
                titleBand.setHeight(0);
                jasperDesign.setTitle(titleBand);
                if(isSingleSheet)
                {
                    jasperDesign.setColumnHeader(defaultHeaderBand);
                }
                jasperReportBasedOnType = JasperCompileManager.compileReport(jasperDesign);
            }

            int AddToPgNumber = 0;
            ListUserDataProvider dataProvider = new ListUserDataProvider(list);

            // Rows are written to temporary print files in batches of noOfObjToFetch, and their
            // handles are collected in tempJRReportList.
            AddToPgNumber = ReportExportUtil.writeDataToJasperPrintFile(tempJRReportList,
                    tmpJRReportFilePrefix, inputParams, list, new Hashtable<>(),
                    AddToPgNumber, jasperReportBasedOnType, jasperReport, dataProvider,
                    defaultHeaderBand, reportType, locale, isSingleSheet, showSerialNo, 0, noOfObjToFetch, loginId);
        }
        catch (Exception e)
        {
            // If building or filling the report fails, the temporary files are deleted and nothing
            // is exported.
            e.printStackTrace();
            tempJRReportList.deleteJRFiles();
            return;
        }
        
        try 
        {
        	String actionText = "";
        	Integer actionId = 0;
            // Each category maps to an output file name, an audit action text and a default audit
            // action id. Shared mailbox creation sets only the file name, leaving an empty text
            // and id 0.
            if (templateCategoryID.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
            	reportFileName = "UserCreationStatus";
            	actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_mod_obj";
            	actionId = 1003;
            } else if (templateCategoryID.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0) {
            	reportFileName = "OUCreationStatus";
            	actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_mod_ou";
            	actionId = 50103;
            } else if(templateCategoryID.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0){
            	reportFileName = "ContactCreationStatus";
            	actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_contacts";
            	actionId = 1061;
            } else if(templateCategoryID.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0){
            	reportFileName = "GroupCreationStatus";
            	actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_group";
            	actionId = 1056;
            } else if(templateCategoryID.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0){
            	reportFileName = "GroupModificationStatus";
            	actionText = "admp.deleg.hdt_deleg.cre_role.action_name.mod_group";
            	actionId = 1057;
            } else if(templateCategoryID.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0){
            	reportFileName = "ComputerCreationStatus";
            	actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_comp";
            	actionId = 1081;
            } else if(templateCategoryID.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0){
            	reportFileName = "UserModificationStatus";
            	actionText = "admp.deleg.hdt_deleg.cre_role.action_name.mod_users";
            	actionId = 1010;
            } else if(templateCategoryID.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0){
            	reportFileName = "SharedMailboxCreationStatus";
            		}

            ReportExportUtil.exportReport(reportType, request, response, tempJRReportList,
                    reportFileName, loginId, locale, inputParams);
     
            if(PrivacyHandler.getInstance().isExportAuditEnabled()) {
				// The mapped action id is used only when actionID is null. Otherwise actionID's
				// int value is audited.
				actionId = actionID == null ? actionId : actionID.intValue();
				DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.text.ad_management", actionText, actionId, "-", Boolean.FALSE, (reportFileName+"."+reportType), reportType.toLowerCase(), "-", exportCount);
			}            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // The temporary print files are deleted whether the export succeeds or fails.
            tempJRReportList.deleteJRFiles();
        }
    }

    public ActionForward resendFailedWFObjects(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        HttpSession session = request.getSession();
        Long loginId = ClientUtil.getSessionLoginId(request);

        String requestIdStr = request.getParameter("requestId");
        // The failed run is rebuilt from the workflow task: its layout, domain, container and user
        // creation id come from the task's stored details.
        Long requestId = Long.valueOf(requestIdStr);
        WFViewRequest wfViewRequest = new WFViewRequest(requestId,rb);
        wfViewRequest.updateWFTaskDetails();

        String taskDetailsIdStr = request.getParameter("taskDetailsId");
        Long taskDetailsId = Long.valueOf(taskDetailsIdStr);
        WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);

        HashMap resultMap = wfTask.getRequestUserCreationDetails();
        Long layoutId = (Long) resultMap.get("LAYOUT_ID");
        String domainName = (String) resultMap.get("DOMAIN_NAME");
        String containerName = (String) resultMap.get("CONTAINER_NAME");
        String templateName = (String) resultMap.get("TEMPLATE_NAME");
        Long userCreationID = wfTask.getUserCreationId();

        Long templateCategoryId = null;
        // The category id is the value of the task input named templateCategoryId. The last match
        // wins, and none leaves it null.
        for(AdmpInput admpInput : wfTask.getInputList()) {
        	
        	if(admpInput.getName().equalsIgnoreCase("templateCategoryId")){
        		
        		templateCategoryId = new Long(admpInput.getValue());
        	}
        }
        FcBulkExecuteFormBean fcBulkExecuteFormBean = new FcBulkExecuteFormBean();

        // The bean is initialized from these task values, with its final argument set to true.
        fcBulkExecuteFormBean.initBean(request, templateCategoryId.toString(),userCreationID,layoutId,domainName, true);

        ArrayList<Properties> list = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId,fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName());
        
        Long automationId = AutomationUtil.getAutomationIdForRequest(requestId);
        if(automationId != null)
        {
        	request.setAttribute("automationId", automationId);
        }
        
        // As in init, an entry is registered under a new uid, but here its bean set stays empty.
        // The bean itself goes into the FcBulkExecuteFormBean session attribute.
        JSONObject beanDetails = (JSONObject) session.getAttribute("objIdVsBeans");
        JSONObject beans = new JSONObject();
        if(beanDetails == null)
        {
            beanDetails = new JSONObject();
            session.setAttribute("objIdVsBeans", beanDetails);
        }
        
        String uid = UUID.randomUUID().toString();
        beanDetails.put(uid,beans);
        request.setAttribute("uid", uid);

        // Retry mode, the request subject, the priority and any automation id go to the same bulk
        // layout page that init uses.
        request.setAttribute("isRetryOperation", true);
        request.setAttribute("subject", wfViewRequest.getSubject());
        request.setAttribute("priority",wfViewRequest.getPriority());

        session.setAttribute("FcBulkExecuteFormBean", fcBulkExecuteFormBean);
        request.setAttribute("selectedDomainName", fcBulkExecuteFormBean.getDomainName());
        request.setAttribute("selectedTemplateId", fcBulkExecuteFormBean.getDefaultLayoutId()
                .toString());
        request.setAttribute("selectedTemplateName", FcLayoutViewHandler.
                getLayoutName(fcBulkExecuteFormBean.getDefaultLayoutId(), rb));
        request.setAttribute("templateListSize", list.size());
        request.setAttribute("templateCategoryId",fcBulkExecuteFormBean.getTemplateCategoryId().toString());

        return mapping.findForward("bulkLayoutPage");
    }

    public void saveSingleObjectDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            log.log(Level.INFO, " Saving single object details starts");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long loginId = ClientUtil.getSessionLoginId(request);
            Properties auditProp = null;
            // A JSON variant of saveSingleObjectDetails. All inputs come from one params JSON
            // parameter, and the result is written as a JSON success or error message instead of a
            // forward.
            JSONObject parameters = new JSONObject(request.getParameter("params"));
            String jsonString = parameters.getString("FcExecuteLayout");
            Long objectIndexId = parameters.getLong("objectIndexId");
            Long layoutId = parameters.getLong("layoutId");
            Boolean isWorkFlowPage = false;
            if (parameters.has("isWorkFlowPage")) {
                isWorkFlowPage = parameters.getBoolean("isWorkFlowPage");
            }
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            // A workflow edit without isAllowToEdit returns without writing any response. An
            // allowed edit sets auditProp and bumps the request's modified time.
            if (isWorkFlowPage && objectIndexId != -1L) {
                Long requestId = parameters.getLong("requestId");
                Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(new WFViewRequest(requestId, rb), loginId, requestId);
                if (!isAuthourized.get("isAllowToEdit")) {
                    return;
                }
                Long taskDetailsId = parameters.getLong("taskDetailsId");
                auditProp = new Properties();
                auditProp.put("requestId", requestId);
                auditProp.put("taskDetailsId", taskDetailsId);
                auditProp.put("loginId", loginId);
                auditProp.put("layoutId", layoutId);
                auditProp.put("authObj", ClientUtil.getAuthObject(request));
                auditProp.put("parentactionId", fcBulkExecuteFormBean.getActionId());
                auditProp.put("dpValue", fcBulkExecuteFormBean.getDPValues());
                WorkFlow.updateWFModifiedTime(requestId);
            }
            long l = System.currentTimeMillis();
            JSONObject fcLayoutJsonObj = new JSONObject();
            fcLayoutJsonObj = new JSONObject(jsonString);
            FcLayout executeFormLayout = new FcLayout();
            executeFormLayout.init(fcLayoutJsonObj);
            FcFormDataContainer fromClientData = new FcFormDataContainer();
            fromClientData.init(executeFormLayout, true);
            Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
            Long objectCreationId = fcBulkExecuteFormBean.getObjectCreationId();
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            FcFormDataContainer userData = fcExecuteFormBean.getUserData();
            // Authorized fields are filled only for audited workflow edits that are not on the
            // creation page. The forward-returning variant fills them whenever the page is not the
            // creation page.
            if (auditProp != null && !parameters.optBoolean("isWFCreationPage", false)) {
                String ouDN = FcExecuteFormFlow.getOUNameFromContainer(fromClientData);
                FcExecuteFormFlow.fillAuthorizedFields(FcExecuteFormFlow.getAuthObject(request), fromClientData, templateCategoryId, executeFormLayout.getDomainName(), fcExecuteFormBean.getActionId(), null, ouDN);
            }
            ArrayList<FcLayoutField> removedFields = FcExecuteFormFlow.updateUserData(templateCategoryId, fromClientData, fcExecuteFormBean.getToClientData(), userData);
            // Only the user data is checked for the password field here, before the posted field
            // is read.
            if (userData.containsKey(FcExecuteActionConstants.PASSWORD_COMPONENT_ID)) {
                FcLayoutField fcLayoutField = fromClientData.get(FcExecuteActionConstants.PASSWORD_COMPONENT_ID);
                FcPassword fcPassword = (FcPassword) fcLayoutField.getIComponent();
                // Generate a password from the policy when generation is requested and none was entered
                if (fcPassword.getGeneratePassword().intValue() == 2 && fcPassword.getPasswordString().equals("")) {
                    PasswordPolicy pwdPolicy = new PasswordPolicy();
                    pwdPolicy.setPolicyDetails();
                    String passwordStr = PasswordGenerator.generatePassword(pwdPolicy, rb);
                    fcPassword.setPasswordString(passwordStr);
                    fromClientData.updatePwdString(userData);
                }
            }
            ArrayList<String> selectedSubTabs = FcBulkExecuteFormFlow.getSelectedSubTabs(executeFormLayout);
            l = System.currentTimeMillis();
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
            iMgmtHandler.updateFieldsAttributes(fromClientData);
            iMgmtHandler.updateFieldValuesToAttributes(fromClientData);
            Properties prop = new Properties();
            prop.put("domainName", fcBulkExecuteFormBean.getDomainName());
            JSONObject selectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(fromClientData, prop);
            // Fields of unselected sub tabs are removed from the user data and recorded, as in the
            // forward-returning variant.
            removedFields.addAll(iMgmtHandler.removeUnSelectedSubTabFields(userData, iMgmtHandler.getSelectedSubTabDetails(executeFormLayout, false)));
            JSONArray selectedIamAppsJsonArray = executeFormLayout.getSelectedIamAppsJsonArray();
            boolean isSuccess = FcBulkExecuteFormFlow.saveSingleObjectDetails(objectCreationId, objectIndexId, layoutId, userData, fromClientData, templateCategoryId, rb, fcBulkExecuteFormBean.getDomainName(), removedFields, selectedSubTabDetails, selectedSubTabs, selectedIamAppsJsonArray, fcExecuteFormBean.getIamApps(), auditProp, fcBulkExecuteFormBean);
            JSONObject responseObj = new JSONObject();
            responseObj.put("isSuccess", isSuccess);
            if (isSuccess) {
                responseObj.put("message", rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.successfully_saved"));
                responseObj.put("status", "success");
            }
            else {
                responseObj.put("message", rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occurred_while_saving_values"));
                responseObj.put("status", "error");
            }
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteSingleObject(HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // Reads the bean straight from the FcBulkExecuteFormBean session attribute and takes
            // every input from the params JSON.
            FcBulkExecuteFormBean fcBulkExecuteFormBean = (FcBulkExecuteFormBean) request.getSession().getAttribute("FcBulkExecuteFormBean");
            JSONObject params = new JSONObject(request.getParameter("params"));
            Long loginId = ClientUtil.getSessionLoginId(request);
            Long objectIndexId = params.getLong("objectIndexId");
            boolean isWorkflowMode = false;
            if (params.has("isWorkFlowMode")) {
                isWorkflowMode = params.getBoolean("isWorkFlowMode");
            }
            // In workflow mode the removal is recorded as a task audit activity
            if (isWorkflowMode && params.has("commonDetails")) {
                try {
                    String commonDetailsString = params.getString("commonDetails");
                    JSONObject commonDetailsJson = new JSONObject(commonDetailsString);
                    Long taskDetailsId = commonDetailsJson.getLong("taskDetailsId");
                    Long requestId = commonDetailsJson.getLong("requestId");
                    String comments = commonDetailsJson.getString("comments");
                    WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId, taskDetailsId, loginId);
                    auditActivities.setAuditActivityType(WFRequestUtil.TASK_OBJECT_ACTIVITY_TYPE);
                    auditActivities.setAuditActivitySubType(WFRequestUtil.TASK_OBJECT_REMOVED);
                    auditActivities.updateBoardId();
                    auditActivities.updateIsCSVImportActionType();
                    auditActivities.setComments(comments);
                    // The row's full values are read without paging or authorization so that the
                    // removal audit records them. The request's modified time is then bumped.
                    JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, (Long) null, fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), objectIndexId, fcBulkExecuteFormBean.getDomainName(), loginId, rb, -1, -1, null, ClientUtil.getAuthObject(request), fcBulkExecuteFormBean.getActionId(), false, fcBulkExecuteFormBean.getDPValues());
                    JSONObject columnsList = fcBulkExecuteFormBean.getColumnsList();
                    FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray, columnsList);
                    JSONArray objectsList = FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);
                    auditActivities.updateAuditActivities(new JSONObject(), objectIndexId, objectsList, new JSONArray());
                    WorkFlow.updateWFModifiedTime(requestId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The row is deleted even if auditing failed, and the outcome is returned as a JSON
            // success or error message.
            boolean isSuccess = FcExecuteFormFlow.deleteSingleObject(fcBulkExecuteFormBean.getObjectCreationId(), objectIndexId, fcBulkExecuteFormBean.getTemplateCategoryId());
            JSONObject responseObj = new JSONObject();
            responseObj.put("isSuccess", isSuccess);
            if (isSuccess) {
                responseObj.put("message", rb.getString("admp.mgmt.fc_layout_text.row_successfully_deleted"));
                responseObj.put("status", "success");
            }
            else {
                responseObj.put("message", rb.getString("admp.mgmt.fc_layout_text.cant_delete_row"));
                responseObj.put("status", "error");
            }
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getActionName(FcBulkExecuteFormBean fcBulkExecuteFormBean) {
        // Returns the message key for the bulk action title of the bean's category. Categories not
        // listed give an empty string, which exportBulkLayoutMgmtStatus still passes to the
        // resource bundle.
        String actionText = "";
        if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
            actionText = "admp.mgmt.user_mgmt.cre_bulk_user.image_text.create_bulk_users";
        } else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0) {
            actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_ou";
        } else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0) {
            actionText = "admp.mgmt.contact_mgmt.cre_bulk_contact.image_text.create_bulk_contact";
        } else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0) {
            actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_groups";
        } else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0) {
            actionText = "admp.mgmt.computer_mgmt.cre_bulk_computer.image_text.create_bulk_computer";
        } else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
            actionText = "jsp.UserManagement.UserAdmin.modify_bulk_users_using_templates";
        } else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0) {
            actionText = "jsp.UserManagement.UserAdmin.create_bulk_sh_mailbox";
        }
        return actionText;
    }

    public ActionForward deleteBulkObjects(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            // Deletion has three modes: listed ids when not everything is selected, everything
            // except the listed deselected ids, or everything. With no selection and no list,
            // nothing is deleted and success is reported.
            boolean isAllSelected = Boolean.valueOf(request.getParameter("isAllSelected"));
            boolean isSuccess = true;
            ArrayList<Long> selectedObjectsist = new ArrayList();
            if (!isAllSelected && request.getParameter("selectedObjectsList") != null) {
                String selectedObjectsStr = request.getParameter("selectedObjectsList");
                JSONArray jsonArray = new JSONArray(selectedObjectsStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    selectedObjectsist.add(new Long(jsonArray.getString(i)));
                }
                isSuccess = FcExecuteFormFlow.deleteSingleObject(fcBulkExecuteFormBean.getObjectCreationId(), selectedObjectsist, fcBulkExecuteFormBean.getTemplateCategoryId());
            } else if (isAllSelected && request.getParameter("deSelectedObjectsList") != null) {
                // Everything except the deselected objects is deleted
                String selectedObjectsStr = request.getParameter("deSelectedObjectsList");
                JSONArray jsonArray = new JSONArray(selectedObjectsStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    selectedObjectsist.add(new Long(jsonArray.getString(i)));
                }
                // The list overload takes false here so the ids are treated as exclusions.
                isSuccess = FcExecuteFormFlow.deleteSingleObject(fcBulkExecuteFormBean.getObjectCreationId(), selectedObjectsist, fcBulkExecuteFormBean.getTemplateCategoryId(), false);
            } else if (isAllSelected) {
                // An index of -1 stands for all objects
                isSuccess = FcExecuteFormFlow.deleteSingleObject(fcBulkExecuteFormBean.getObjectCreationId(), Long.valueOf(-1L), fcBulkExecuteFormBean.getTemplateCategoryId());
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("status", isSuccess);
            if (isSuccess) {
                jsonObj.put("statusMsg", rb.getString("admp.mgmt.fc_layout_text.row_successfully_deleted"));
            }
            else {
                jsonObj.put("statusMsg", rb.getString("admp.mgmt.fc_layout_text.cant_delete_row"));
            }
            writer.print(jsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public ActionForward validateErrorObjectSelection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            boolean isAllSelected = Boolean.valueOf(request.getParameter("isAllSelected"));
            // Mirrors the deletion modes. The flag stays true when none applies, and the
            // all-selected case passes a one-element list holding -1.
            boolean isErrorObjectSelected = true;
            ArrayList<Long> selectedObjectsist = new ArrayList();
            if (!isAllSelected && request.getParameter("selectedObjectsList") != null) {
                String selectedObjectsStr = request.getParameter("selectedObjectsList");
                JSONArray jsonArray = new JSONArray(selectedObjectsStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    selectedObjectsist.add(Long.parseLong(jsonArray.getString(i)));
                }
                isErrorObjectSelected = FcExecuteFormFlow.isErrorObjectSelected(fcBulkExecuteFormBean.getObjectCreationId(), selectedObjectsist, fcBulkExecuteFormBean.getTemplateCategoryId(), true);
            } else if (isAllSelected && request.getParameter("deSelectedObjectsList") != null) {
                String selectedObjectsStr = request.getParameter("deSelectedObjectsList");
                JSONArray jsonArray = new JSONArray(selectedObjectsStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    selectedObjectsist.add(Long.parseLong(jsonArray.getString(i)));
                }
                isErrorObjectSelected = FcExecuteFormFlow.isErrorObjectSelected(fcBulkExecuteFormBean.getObjectCreationId(), selectedObjectsist, fcBulkExecuteFormBean.getTemplateCategoryId(), false);
            } else if (isAllSelected) {
                ArrayList<Long> selectedObjectsIndexList = new ArrayList<Long>();
                selectedObjectsIndexList.add(-1L);
                isErrorObjectSelected = FcExecuteFormFlow.isErrorObjectSelected(fcBulkExecuteFormBean.getObjectCreationId(), selectedObjectsIndexList, fcBulkExecuteFormBean.getTemplateCategoryId(), true);
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("isErrorObjectSelected", isErrorObjectSelected);
            writer.print(jsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public ActionForward changeSearchCriteria(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            Long loginId = ClientUtil.getSessionLoginId(request);
            ArrayList searchCritLdapNames = new ArrayList();
            // The attribute names from the client replace the bean's search criteria. The
            // modification data is then re-imported to match objects by them.
            String selectedAttributes = request.getParameter("attribIds");
            JSONArray jsonArray = new JSONArray(selectedAttributes);
            for (int i = 0; i < jsonArray.length(); i++) {
                searchCritLdapNames.add(jsonArray.getString(i));
            }
            fcBulkExecuteFormBean.setSearchCritLdapNames(searchCritLdapNames);
            JSONObject errorDetailsObj = new JSONObject();
            boolean status = FcBulkExecuteFormFlow.reImportDataForModification(fcBulkExecuteFormBean, request, loginId, errorDetailsObj, rb);
            // The outcome goes into the same status object that csvImport uses, so the client
            // reads it through getCSVStatus. Success also carries over or clears the duplicate-row
            // warning and resets paging.
            JSONObject currentCSVStatusObj = fcBulkExecuteFormBean.getCurrentCSVStatusObj();
            if (!status) {
                FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, errorDetailsObj.getJSONArray("errorMsg"), "");
                return null;
            } else {
                currentCSVStatusObj.put("status", true);
                currentCSVStatusObj.put("errorMsg", new JSONArray().put("Success"));
                if (errorDetailsObj.has("duplicateRowErrorMsg"))
                {
                    currentCSVStatusObj.put("duplicateRowErrorMsg", errorDetailsObj.getString("duplicateRowErrorMsg"));
                }
                else {
                    currentCSVStatusObj.remove("duplicateRowErrorMsg");
                }
                fcBulkExecuteFormBean.setStartIndex(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public ActionForward onCancel(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            // Removes this page's bean set and drops the whole objIdVsBeans attribute once no page
            // entries remain. Without a uid nothing changes.
            if (request.getParameter("uid") != null) {
                String uid = request.getParameter("uid");
                HttpSession session = request.getSession();
                JSONObject objIdVsBeans = (JSONObject) session.getAttribute("objIdVsBeans");
                if (objIdVsBeans.has(uid)) {
                    objIdVsBeans.remove(uid);
                }
                if (objIdVsBeans.isEmpty()) {
                    session.removeAttribute("objIdVsBeans");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
