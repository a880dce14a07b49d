/*
 * Serves the rule-management screens of a form layout: execute picks one public handler per
 * request from the methodToCall parameter, and each handler either copies request parameters into
 * request attributes and returns a view name, or writes JSON to the response and returns null.
 * Shared rule state lives in the form bean that ClientUtil returns for the request. mgmtCSVImport
 * stores parsed rules there for getImportedRulesJson to read afterwards, and the domain-change and
 * text handlers read or replace the bean's rule group. CSV import reads a header line and then
 * value lines until end of file, validates them and builds rule JSON. Export flattens a posted
 * rule group into property rows and renders them through a JasperReports design. Both import and
 * export write an audit record when export auditing is enabled.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRule;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRArrayList;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ListUserDataProvider;
import com.adventnet.sym.adsm.common.webclient.util.CSVReader;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared handler object for the rule screens; its handlers keep no per-request fields, so
 * all request data flows through parameters, attributes, the session and the form bean.
 */
public class MgmtRuleAction extends HttpServlet {
	/**
	 * Logger used by execute and the domain-change handlers; most other failures are printed as
	 * stack traces instead.
	 */
	Logger logg = Logger.getLogger("FcLogger");
	/**
	 * Volatile so that a thread reading a non-null value in getInstance's unlocked check also sees
	 * the constructed object, which double-checked locking needs.
	 */
	private static volatile MgmtRuleAction instance = null;

	private MgmtRuleAction() {
		super();
	}

	/**
	 * Lazily creates the one instance. The first null check avoids taking the lock once the
	 * instance exists, and the second check inside the lock stops two threads that both saw null
	 * from each creating one.
	 */
	public static MgmtRuleAction getInstance() {
		if (instance == null) {
			synchronized (MgmtRuleAction.class) {
				if (instance == null) {
					instance = new MgmtRuleAction();
				}
			}
		}
		return instance;
	}

	/**
	 * Reflective dispatcher: the handler name comes from the methodToCall parameter and its
	 * result, a view name String or null, is returned as is. Any failure, such as an absent
	 * parameter, no public method of that name taking exactly (HttpServletRequest,
	 * HttpServletResponse), or an exception thrown inside the handler and wrapped by invoke, is
	 * logged at INFO and turns into a null result.
	 */
	public Object execute(HttpServletRequest request, HttpServletResponse response){
		try {
			String methodToCall = request.getParameter("methodToCall");
			// getMethod finds only public methods whose parameter types match exactly, so a new
			// handler must be public and take these two arguments in this order to be reachable.
			Method method = this.getClass().getMethod(methodToCall, new Class[] {HttpServletRequest.class, HttpServletResponse.class});
			Object result = method.invoke(this, new Object[] {request, response});
			return result;
		} catch (Exception e) {
			logg.log(Level.INFO, "Exception while invoking method ", e);
			return null;
		}
	}

	/**
	 * Passes the ids for a new condition row on to the view as typed values. A missing or
	 * non-numeric ruleId, fieldOrder or ruleFieldId makes the Long or Integer constructor throw
	 * NumberFormatException, which reaches execute and yields null.
	 */
	public String getNewConditionField(HttpServletRequest request, HttpServletResponse response) throws Exception {
		request.setAttribute("ruleId", new Long(request.getParameter("ruleId")));
		request.setAttribute("fieldOrder", new Integer(request.getParameter("fieldOrder")));
		request.setAttribute("ruleFieldId", new Long(request.getParameter("ruleFieldId")));
		request.setAttribute("uid", request.getParameter("uid"));
		return "createRuleConditionField";
	}

	/**
	 * Same pattern for a naming-format row; note that rowOrder is stored as a Long here, while
	 * fieldOrder above is an Integer.
	 */
	public String getNewNamingFormatField(HttpServletRequest request, HttpServletResponse response) {
		request.setAttribute("namingFormatFieldId", new Long(request.getParameter("namingFormatFieldId")));
		request.setAttribute("rowOrder", new Long(request.getParameter("rowOrder")));
		return "createNamingFormatConditionField";
	}

	/**
	 * Opens the rules list view in modal form for the given uid, with no rule data attached.
	 */
	public String getMgmtRulePage(HttpServletRequest request, HttpServletResponse response) {
		request.setAttribute("islayoutModal",true);
		request.setAttribute("uid", request.getParameter("uid"));
		return "getRulesList";
	}

	/**
	 * Returns the same view as getMgmtRulePage, but passes the posted rule group JSON and
	 * navigation parameters through as raw strings and sets isUpdating.
	 */
	public String updatePriority(HttpServletRequest request, HttpServletResponse response){
		request.setAttribute("MgmtRuleGroupJsonStr",request.getParameter("MgmtRuleGroupJsonStr"));
		request.setAttribute("isUpdating", true);
		request.setAttribute("navParams", request.getParameter("navParams"));
		request.setAttribute("uid", request.getParameter("uid"));
		return "getRulesList";
	}

	/**
	 * Hands only the layoutId string to the preview view; it is not parsed here.
	 */
	public String previewRules(HttpServletRequest request, HttpServletResponse response){
		request.setAttribute("layoutId",request.getParameter("layoutId"));
		return "previewRules";
	}

	/**
	 * Opens the import dialog in modal form; the upload itself is handled by mgmtCSVImport.
	 */
	public String showImportDiv(HttpServletRequest request, HttpServletResponse response) {
		request.setAttribute("islayoutModal",true);
		return "importRulesDiv";
	}

	/**
	 * Returns the rule JSON that a prior mgmtCSVImport stored on the form bean, wrapped in an
	 * object under mgmtRuleJsonstr as a string, so the client parses it a second time. Failures
	 * are printed, and nothing further is written.
	 */
	public void getImportedRulesJson(HttpServletRequest request, HttpServletResponse response){
		try{
			request.getSession();
		    FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
			fcExecuteFormBean.getExecuteFormLayout();
			String mgmtRuleGroupStr = fcExecuteFormBean.getImportedRulesData();
			JSONObject resp = new JSONObject();
			response.setContentType("application/json");
			// With org.json, putting a null value removes the key, so if the bean holds no
			// imported data the reply is an empty object.
			resp.put("mgmtRuleJsonstr", mgmtRuleGroupStr);
			PrintWriter out = response.getWriter();
			response.setContentType("application/json");
			out.println(resp);
			out.close();
		}catch(Exception e){

			e.printStackTrace();
		}
	}

	/**
	 * Imports rules from an uploaded CSV file. The first line is the header, every later line must
	 * have the same number of fields, and reading stops at the EOFException that CSVReader throws
	 * at end of file. After validation the rows become rule JSON stored on the form bean. Every
	 * error path returns the previewImport view with an importErrorMessage JSON holding errorMsg,
	 * so the caller always gets that view name back.
	 */
	public String mgmtCSVImport(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    	HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");        
        
        FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
		String domainName = fcExecuteFormBean.getDomainName();
		Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
        FcLayout fcRhsLayout = fcExecuteFormBean.getExecuteFormLayout();
        Long layoutId = fcRhsLayout.getLayoutId();
        
        FileInputStream fileInputStream = null;
    	try {
    		UploadedFileItem uploadedFileItem = null;
        	File file = null;
        	// Only the first entry of the multipart file list is read; any further uploaded files
        	// are ignored.
        	if(request.getAttribute("MULTIPART_FORM_REQUEST") != null){
        		ArrayList<UploadedFileItem> filesList = (ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");
        		uploadedFileItem = filesList.get(0);
        		file = uploadedFileItem.getUploadedFile();
        		fileInputStream = new FileInputStream(file);
        	}
        	InputStream stream = (InputStream) fileInputStream;
        	// The file is decoded as UTF-8, and the bundle lets the reader produce localized
        	// messages.
        	CSVReader csvReader = new CSVReader(stream, "UTF-8", rb);
    		Vector headerVector = new Vector();
			int headerSize = 0;
			ArrayList<Vector> list = new ArrayList<Vector>();
			
			try{				
				headerVector = csvReader.getAllFieldsInLine();
				headerSize = headerVector.size(); // Number of columns configured in the first line of the file is stored in a variable 
			}catch(Exception headerVectorException){
				// An EOFException on the header means the file has no lines, so the header stays
				// an empty Vector with headerSize 0 and processing continues to header validation.
				if(headerVectorException instanceof EOFException){
					csvReader.close();
				}else{
					headerVectorException.printStackTrace();
					csvReader.close();
					// Rethrown with only the message so that the generic catch below shows that
					// text as errorMsg.
					throw new Exception(headerVectorException.getMessage());
				}					
			}						
			// Table lookups supported for this template category in import mode; the same
			// Hashtable later also carries the validated valueProps into getRulesJsonForImport.
			Hashtable supportedHashTables = MgmtRuleHandler.getSupportedtablesCSV(templateCategoryId, "import");
			
			try{
				MgmtRuleFlow.validateMgmtRuleHeader(headerVector, rb);
				
				int lineNum = 2;
				while(true){
	        		Vector valuesVector = csvReader.getAllFieldsInLine();
	        		if(valuesVector.size() != headerSize){
	        			csvReader.close();
	        			throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.header_and_value_size_should_equal"), lineNum));	
	        		}
	        		list.add(valuesVector);
	        		lineNum = lineNum +1;	        		
	        	} // reading stops with an EOFException at the end of the csv file
	        }catch(EOFException eofexception){
			
	        	csvReader.close();
				// A null result means validation did not pass; nothing is stored on the bean and
				// the method falls through to return previewImport with no error attribute set
				// here.
				Hashtable<String, Hashtable> valueProps = MgmtRuleFlow.getValueDetailsAndValidateImportVals(request, headerVector, list, supportedHashTables,templateCategoryId, rb);
	          	if(valueProps != null){
	          		if(!list.isEmpty()){
		          		Integer fileMgmtRuleCount = 0;
	        			supportedHashTables.put("valueProps", valueProps);
	        			// The returned JSON also carries totalRulesCount, which is used only for
	        			// the audit record below and is then removed.
	        			JSONObject mgmtRulesJson = MgmtRuleHandler.getRulesJsonForImport(headerVector, list, layoutId, domainName, supportedHashTables, loginId, rb);
	 	        		request.setAttribute("headVector", headerVector);
	 	        		request.setAttribute("valueVectors", list);
	 	        		
	 	        		
	 	        		// The audit text key and action id are picked by template category for
	 	        		// four categories; any other category keeps id 0 and an empty text. The
	 	        		// Long ids are compared with compareTo so that equal values match even
	 	        		// when they are different objects.
	 	        		Integer actionId =0; 
	 	        		String actionText=""; 
	 	        		if(fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0)
	 	        		{
	 						actionText = "admp.mgmt.fc_layout.common_text.user_creation_rules";
	 						actionId = 1123;
	 					}
	 					else if(fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0)
	 					{
	 						actionText = "admp.mgmt.fc_layout.common_text.contact_modification_rules";
	 						actionId = 1122;
	 					}
	 					else if(fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0)
	 					{
	 						actionText = "admp.mgmt.fc_layout.common_text.group_modification_rules";
	 						actionId = 1921;
	 					}
	 					else if(fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0)
	 					{
	 						actionText = "admp.mgmt.fc_layout.common_text.user_modification_rules";
	 						actionId = 1124;
	 					}
	        			if(PrivacyHandler.getInstance().isExportAuditEnabled()){
		 					
		        			// Epoch milliseconds from the system clock, used as the time of the
		        			// audit entry.
		        			long importImportIso8601DateTime = System.currentTimeMillis();
	 						// Boolean.TRUE is passed here, where exportResults passes FALSE in the
	 						// same position. The uploaded file's name, the csv type and the rule
	 						// count from the handler are recorded.
	 						DataImportExportAudit.auditDataFlow(importImportIso8601DateTime, loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.text.ad_management", actionText, (actionId), "-", Boolean.TRUE, uploadedFileItem.getFileName(), "csv", "-",(Integer)mgmtRulesJson.get("totalRulesCount"));
	 					}
	 					// Removed before storing so that the JSON which getImportedRulesJson later
	 					// sends holds only the rule data.
	 					mgmtRulesJson.remove("totalRulesCount");
	 		        	fcExecuteFormBean.setImportedRulesData(mgmtRulesJson.toString());	        			
	          		}
	          		else{
	          			// Reached when the file had a header but no data lines.
	          			throw new Exception(rb.getString("admp.mgmt.csv_import.common.statmsg.one_row_available_provide_both_ldap_attrib_header_values_in_consecutive_rows"));
	          		}
	          	}
	        }
    	}catch(IndexOutOfBoundsException e){
    		e.printStackTrace();
    		JSONObject errorString = new JSONObject();
    		errorString.put("errorMsg",rb.getString("admp.mgmt.mgmt_rule_csv.statmsg.first_line_csv_file_contain_one_of_following_attrbs"));
    		request.setAttribute("importErrorMessage", errorString);
    		return "previewImport";
    	}catch(InvocationTargetException e){
    		JSONObject errorString = new JSONObject();
    		errorString.put("errorMsg",e.getCause().getMessage());
    		request.setAttribute("importErrorMessage", errorString);
    		e.printStackTrace();
    		return "previewImport";
    	}catch(Exception e){
    		JSONObject errorString = new JSONObject();
    		errorString.put("errorMsg",e.getMessage());
    		request.setAttribute("importErrorMessage", errorString);
    		e.printStackTrace();
    		return "previewImport";
    	}
    	finally{
    		if(fileInputStream != null){
    			fileInputStream.close();
    		}
    	}
		// Reached after a successful import and when value validation returned null.
		return "previewImport";
	}

	/**
	 * Exports the posted rule group as CSV. The group JSON is flattened into one Properties row
	 * per export line, with the condition-grouping column included only when the
	 * RULES_GROUPING_FLOW temp parameter is true. exportResults then writes the file into the
	 * response. The printStatusPage tile is returned only when type is printStatus; otherwise null
	 * tells the dispatcher that the response is already written.
	 */
	public String exportRules(HttpServletRequest request, HttpServletResponse response) {
		String tile = "printStatusPage";
		try{
		    // locale
		    Locale locale = request.getLocale();
		    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
			String domainName = fcExecuteFormBean.getDomainName();
			Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
			String mgmtRuleGroupJsonstr = request.getParameter("MgmtRuleGroupJsonStr");
				
			//use jsonobject for below logic
			JSONObject mgmtRuleGroup = new JSONObject(mgmtRuleGroupJsonstr);
			Boolean isConditionGroupingFlow = false;
			// An absent parameter leaves grouping off; any present value other than a
			// case-insensitive "true" also parses to false.
			String paramValue = ADSMPersUtil.getTempParameter("RULES_GROUPING_FLOW");
			if(paramValue != null){
				isConditionGroupingFlow = Boolean.parseBoolean(paramValue);
			}
		
    		ArrayList<Properties> rules = MgmtRuleHandler.getRulesArraylistForExport(mgmtRuleGroup, templateCategoryId, loginId, domainName, rb, isConditionGroupingFlow);
			String basepath = request.getSession().getServletContext().getRealPath("/");
			String reportFileName = basepath + "jasper" + File.separator + "UserCreationStatus.jasper";
			
			// Passed empty, so exportResults finds no isWorkFlow entry and keeps all title
			// elements.
			Map inputParams = new HashMap();
			// The audit count is the number of rules in the posted rulesList, not the number of
			// rows. For example, 3 rules that flatten into 10 rows are recorded as 3.
			exportResults(reportFileName, "csv", rules, inputParams, ((JSONArray)mgmtRuleGroup.get("rulesList")).length(), isConditionGroupingFlow, request, response);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		String type = request.getParameter("type");
		if(type != null && type.equals("printStatus"))
		{
			return tile;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Renders rows through a JasperReports design and streams the result. It loads the
	 * UserCreationStatus.xml design under the web root whatever name is passed in, adds one column
	 * per fixed attribute, sizes the columns to the data and compiles the design. It then writes
	 * the rows to temporary print files and exports them under a name taken from the template.
	 * Temporary files are tracked in tempJRReportList and deleted on the error path and in the
	 * final finally block.
	 */
	public static void exportResults(String reportFileName, String reportType, ArrayList list, Map inputParams, Integer totalRulesCount, Boolean isConditionGroupingFlow, HttpServletRequest request, HttpServletResponse response){
		HttpSession session = request.getSession();
        FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
    	JRArrayList tempJRReportList = new JRArrayList();
		reportFileName = "UserCreationStatus";
		Long loginId = null;
		Locale locale = I18NUtil.getDefaultLocale(request);
		boolean isWorkFlow = false;
		boolean showSerialNo = false;
		// Workflow mode is opt-in through inputParams; when the key is absent the title band keeps
		// all its elements.
		if (inputParams.get("isWorkFlow") != null) {// no i18n
			isWorkFlow = (Boolean) inputParams.get("isWorkFlow");
		}
		int totalListSize = list.size();
		try {
			String basepath = request.getSession().getServletContext().getRealPath("/");
			String reportFilePath = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName + ".xml";
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

			// Temporary files go under product.home, or server.home when product.home is not set.
			String productHome = System.getProperty("product.home");
			if (productHome == null) {
				productHome = System.getProperty("server.home");
			}

			// A random number below 1000 varies the file prefix from one export to the next within
			// the shared jaspertemp directory.
			String tmpJRReportFilePrefix = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + "ExportReport_" + new java.security.SecureRandom().nextInt(1000) + "_";
			File file = new File(productHome + File.separator + "temp" + File.separator + "jaspertemp");
			// Creates the directory when it is missing; the result is ignored because an existing
			// directory is also acceptable.
			file.mkdirs();
			loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

			JasperDesign jasperDesign = JRXmlLoader.load(reportFilePath);
			jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(reportFileName));
			// In workflow mode the three title elements with these keys are dropped. The loop
			// walks the array taken before any removal, so removing elements does not skip
			// entries.
			if (isWorkFlow) {
				JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
				JRElement elements[] = titleBand.getElements();
				for (int i = 0; i < elements.length; i++) {
					String key = elements[i].getKey();
					if (key.equalsIgnoreCase("textField-7") || key.equalsIgnoreCase("staticText-6") || key.equalsIgnoreCase("staticText-8")) {
						titleBand.removeElement((JRDesignElement) elements[i]);
					}
				}
			}
			// Setting field alignment
			JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
			JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale, loginId);

			JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
			// A copy of the header taken before fillBand adds columns to headerBand; CSV and
			// single-sheet exports put this copy back as the column header.
			JRDesignBand defaultHeaderBand = (JRDesignBand) headerBand.clone();

			JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();

			int pageColumnWidth = jasperDesign.getColumnWidth();

			// Column descriptors for calculateWidth and fillBand; each has an id, LDAP name,
			// display name and column name, and all use the table name EMPTY.
			ArrayList attributelist = new ArrayList();
			
			Properties attributeProp1 = new Properties();
			attributeProp1.put("ATTRIB_ID", 12001);
			attributeProp1.put("ATTRIB_LDAP_NAME", "ruleName");
			attributeProp1.put("ATTRIB_DISP_NAME", "RuleName");
			attributeProp1.put("TABLE_NAME", "EMPTY");
			attributeProp1.put("ATTRIB_COLUMN_NAME", "ruleName");
			attributelist.add(attributeProp1);
			
			Properties attributeProp2 = new Properties();
			attributeProp2.put("ATTRIB_ID", 12002);
			attributeProp2.put("ATTRIB_LDAP_NAME", "ldapName");
			attributeProp2.put("ATTRIB_DISP_NAME", "LdapName");
			attributeProp2.put("TABLE_NAME", "EMPTY");
			attributeProp2.put("ATTRIB_COLUMN_NAME", "ldapName");
			attributelist.add(attributeProp2);
			
			Properties attributeProp3 = new Properties();
			attributeProp3.put("ATTRIB_ID", 12003);
			attributeProp3.put("ATTRIB_LDAP_NAME", "matchCriteriaId");
			attributeProp3.put("ATTRIB_DISP_NAME", "MatchCriteriaId");
			attributeProp3.put("TABLE_NAME", "EMPTY");
			attributeProp3.put("ATTRIB_COLUMN_NAME", "matchCriteriaId");
			
			attributelist.add(attributeProp3);
			
			Properties attributeProp4 = new Properties();
			attributeProp4.put("ATTRIB_ID", 12004);
			attributeProp4.put("ATTRIB_LDAP_NAME", "processMatchCriteria");
			attributeProp4.put("ATTRIB_DISP_NAME", "ProcessMatchCriteria");
			attributeProp4.put("TABLE_NAME", "EMPTY");
			attributeProp4.put("ATTRIB_COLUMN_NAME", "processMatchCriteria");
			
			attributelist.add(attributeProp4);
			
			Properties attributeProp5 = new Properties();
			attributeProp5.put("ATTRIB_ID", 12005);
			attributeProp5.put("ATTRIB_LDAP_NAME", "isCondition");
			attributeProp5.put("ATTRIB_DISP_NAME", "IsCondition");
			attributeProp5.put("TABLE_NAME", "EMPTY");
			attributeProp5.put("ATTRIB_COLUMN_NAME", "isCondition");
			
			attributelist.add(attributeProp5);
			
			Properties attributeProp6 = new Properties();
			attributeProp6.put("ATTRIB_ID", 12006);
			attributeProp6.put("ATTRIB_LDAP_NAME", "value");
			attributeProp6.put("ATTRIB_DISP_NAME", "Value");
			attributeProp6.put("TABLE_NAME", "EMPTY");
			attributeProp6.put("ATTRIB_COLUMN_NAME", "value");
			
			attributelist.add(attributeProp6);
			
			Properties attributeProp7 = new Properties();
			attributeProp7.put("ATTRIB_ID", 12007);
			attributeProp7.put("ATTRIB_LDAP_NAME", "appendValue");
			attributeProp7.put("ATTRIB_DISP_NAME", "AppendValue");
			attributeProp7.put("TABLE_NAME", "EMPTY");
			attributeProp7.put("ATTRIB_COLUMN_NAME", "appendValue");
			
			attributelist.add(attributeProp7);
			
			// The eighth column, processingLevel, exists only in the condition-grouping flow,
			// matching the extra value exportRules asks the handler for.
			if(isConditionGroupingFlow){
				Properties attributeProp8 = new Properties();
				attributeProp8.put("ATTRIB_ID", 12008);
				attributeProp8.put("ATTRIB_LDAP_NAME", "processingLevel");
				attributeProp8.put("ATTRIB_DISP_NAME", "ProcessingLevel");
				attributeProp8.put("TABLE_NAME", "EMPTY");
				attributeProp8.put("ATTRIB_COLUMN_NAME", "processingLevel");
				
				attributelist.add(attributeProp8);
			}
			
			// The result maps each column to a width and also holds one maxColumnWidth entry,
			// which is removed next so that only per-column entries remain.
			Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist, list, new Hashtable(), reportType, request, new Hashtable(), -1, true, showSerialNo, rb);
			Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
			if (widthValue != null) {
				// Adds 2 units per column plus one more. For example, a maximum of 700 with 7
				// columns gives 700 + (7 + 1) * 2 = 716 for the column width and 776 for the page
				// width.
				pageColumnWidth = widthValue.intValue() + ((columnWidths.size() + 1) * 2);
				jasperDesign.setColumnWidth(pageColumnWidth);
				jasperDesign.setPageWidth(pageColumnWidth + 60);
			}

			JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType, rb, loginId, showSerialNo, locale);

			// The full design with the filled header is compiled first; a second, type-specific
			// compile follows below.
			JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
			boolean isCSVExport = (reportType.toLowerCase().indexOf("csv") != -1);// no i18n
			JasperReport jasperReportBasedOnType = null;
			Hashtable exportParams = JRFieldDesignUtil.exportSettings();
			boolean isSingleSheet = false;
			// A missing EXPORT_PER_ROW_COUNT setting counts as 0.
			int exportPerRowCount = exportParams.get("EXPORT_PER_ROW_COUNT") != null ? Integer.parseInt((String) exportParams.get("EXPORT_PER_ROW_COUNT")) : 0;
			// Batch size for writing rows: the configured count unless it is 0 or -1, otherwise
			// 20000 for report types containing xls and 5000 for the rest. A CSV export with no
			// setting therefore uses 5000.
			int noOfObjToFetch = (exportPerRowCount != 0 && exportPerRowCount != -1) ? exportPerRowCount : ((reportType.toLowerCase().indexOf("xls") != -1) ? 20000 : 5000);// no i18n
			// A configured -1 on an xls type means everything goes on one sheet instead of being
			// split into batches.
			if ((reportType.toLowerCase().indexOf("xls") != -1) && exportPerRowCount == -1) {// no i18n
				isSingleSheet = true;
			}
			// CSV restores the original header band before recompiling. Other types get an empty
			// zero-height title, and single-sheet exports also restore the header.
			if (isCSVExport) {
				jasperDesign.setColumnHeader(defaultHeaderBand);
				jasperReportBasedOnType = JasperCompileManager.compileReport(jasperDesign);
			} else {
				JRDesignBand titleBand = new JRDesignBand();
				titleBand.setHeight(0);
				jasperDesign.setTitle(titleBand);
				if (isSingleSheet) {
					jasperDesign.setColumnHeader(defaultHeaderBand);
				}
				jasperReportBasedOnType = JasperCompileManager.compileReport(jasperDesign);
			}
			
			int AddToPgNumber = 0;
			ListUserDataProvider dataProvider = new ListUserDataProvider(list);
			// Writes the rows to print files named with the temp prefix and records them in
			// tempJRReportList for exportReport and for deletion later.
			AddToPgNumber = ReportExportUtil.writeDataToJasperPrintFile(tempJRReportList, tmpJRReportFilePrefix, inputParams, list, new Hashtable(), AddToPgNumber, jasperReportBasedOnType, jasperReport, dataProvider, defaultHeaderBand, reportType, locale, isSingleSheet, showSerialNo, 0, noOfObjToFetch, loginId);
			
		} catch (Exception e) {
			e.printStackTrace();
			tempJRReportList.deleteJRFiles();
			return;
		}

		try {

//			auditing
			String actionText = "";
			Integer actionId=0;
			String templatename = request.getParameter("templateName").equalsIgnoreCase("")? "UserCreationRules":request.getParameter("templateName") +"_rules";
			
			// The download name follows the template category: an empty templateName gives the
			// category's default name, otherwise the name gets "_rules" appended, so "Sales"
			// becomes "Sales_rules". For categories not listed here the name stays
			// UserCreationStatus, with no audit text and id 0.
			if(fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0)
			{
				reportFileName = request.getParameter("templateName").equalsIgnoreCase("")? "UserCreationRules":request.getParameter("templateName") +"_rules";
				actionText = "admp.mgmt.fc_layout.common_text.user_creation_rules";
				actionId = 1123;
			}
			else if(fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0)
			{
				reportFileName = request.getParameter("templateName").equalsIgnoreCase("")? "ContactModificationRules":request.getParameter("templateName") +"_rules";
				actionText = "admp.mgmt.fc_layout.common_text.contact_modification_rules";
				actionId = 1122;
			}
			else if(fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0)
			{
				reportFileName = request.getParameter("templateName").equalsIgnoreCase("")? "ComputerCreationRules":request.getParameter("templateName") +"_rules";
				actionText = "admp.mgmt.fc_layout.common_text.computer_creation_rules";
				actionId = 1111;
			}
			else if(fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0)
			{
				reportFileName = request.getParameter("templateName").equalsIgnoreCase("")? "GroupModificationRules":request.getParameter("templateName") +"_rules";
				actionText = "admp.mgmt.fc_layout.common_text.group_modification_rules";
				actionId = 1921;
			}
			else if(fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0)
			{
				reportFileName = request.getParameter("templateName").equalsIgnoreCase("")? "UserModificationRules":request.getParameter("templateName") +"_rules";
				actionText = "admp.mgmt.fc_layout.common_text.user_modification_rules";
				actionId = 1124;
			}
			// The single-argument decode uses the platform default charset; a percent-encoded name
			// such as "My%20Rules_rules" becomes "My Rules_rules".
			reportFileName = URLDecoder.decode(reportFileName);
			// Streams the generated files to the client in the requested type under the decoded
			// name.
			ReportExportUtil.exportReport(reportType, request, response, tempJRReportList, reportFileName, loginId, locale);
//			auditing
			if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
				// An action id set on the form bean takes precedence over the one chosen by
				// category.
				actionId = fcExecuteFormBean.getActionId()==null?actionId.intValue():fcExecuteFormBean.getActionId().intValue(); 
				long exportImportIso8601DateTime = System.currentTimeMillis();
				// The audited file name carries the type as extension, for example
				// Sales_rules.csv.
				DataImportExportAudit.auditDataFlow(exportImportIso8601DateTime, loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.text.ad_management", actionText, actionId, "-", Boolean.FALSE, reportFileName+"."+reportType, reportType.toLowerCase(), "-",totalRulesCount);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Runs after the export has streamed, and also when it fails, so the temporary print
			// files are always removed here.
			tempJRReportList.deleteJRFiles();
		}
	}
	
	/**
	 * Round-trips the posted rule through MgmtRule, so the view receives the rule's own
	 * serialization rather than the raw posted string. ruleFieldId and isImport are set only when
	 * present. A parse failure is printed and the createRule view is still returned, without
	 * mgmtRuleJsonStr.
	 */
	public String createMgmtRule(HttpServletRequest request, HttpServletResponse response) {
		try {
			String mgmtRuleJsonStr = request.getParameter("mgmtRuleJsonStr");
			JSONObject mgmtRuleJsonObj = new JSONObject(mgmtRuleJsonStr);
			MgmtRule mgmtRule = new MgmtRule();
			mgmtRule.init(mgmtRuleJsonObj);
			request.setAttribute("mgmtRuleJsonStr", mgmtRule.serializeToJsonObject().toString());
			if(request.getParameter("ruleFieldId") != null){
				request.setAttribute("ruleFieldId", new Long(request.getParameter("ruleFieldId")));
			}
			if(request.getParameter("isImport") != null){
				request.setAttribute("isImport", Boolean.parseBoolean(request.getParameter("isImport")));
			}
			request.setAttribute("uid", request.getParameter("uid"));
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return "createRule";
	}

	/**
	 * Loads the rule group stored for a layout and writes it as HTML-escaped JSON text. When
	 * crossCopyTemplateCategoryId is present, the group is built with cross-copy details: field
	 * details chosen by whether that category modifies objects, and the custom field ids of the
	 * current template category.
	 */
	public String getExistingRuleObjects(HttpServletRequest request, HttpServletResponse response) {
		Locale locale = request.getLocale();
	    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		response.setContentType("application/json");
		try {
			Long layoutId = Long.valueOf(request.getParameter("layoutId"));
			Long templateCategoryId = Long.valueOf(request.getParameter("templateCategoryId"));
			Hashtable crossCopyTemplateProps = null;
			if(request.getParameter("crossCopyTemplateCategoryId") != null){
				Long crossCopyTemplateCategoryId = Long.valueOf(request.getParameter("crossCopyTemplateCategoryId"));
				boolean isModification = FcLayoutUtil.isModifyObjectCategory(crossCopyTemplateCategoryId);
				crossCopyTemplateProps = new Hashtable();
				Hashtable fieldDetailsForCrossCopy = FcLayoutUpdateHandler.getFieldDetailsForCrossCopy(isModification);
				Hashtable crossTemplateCategoryCustomFieldsHash = FcLayoutViewHandler.getCustomIdsForTemplateCategory(templateCategoryId);
				crossCopyTemplateProps.put("copyTemplateCategoryId", crossCopyTemplateCategoryId);
				crossCopyTemplateProps.put("fieldDetailsForCrossCopy", fieldDetailsForCrossCopy);
				crossCopyTemplateProps.put("crossTemplateCategoryCustomFieldsHash", crossTemplateCategoryCustomFieldsHash);

			}	
			MgmtRuleGroup mgmtRuleGroup = new MgmtRuleGroup(layoutId, rb, crossCopyTemplateProps);
			JSONObject mgmtRuleGroupJsonObj = mgmtRuleGroup.serializeToJsonObject();
			PrintWriter writer = response.getWriter();
			writer.print(EscapeUtil.escSplCharsAsHTML(mgmtRuleGroupJsonObj.toString()));
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * A fieldId of -1 returns every match criterion, while any other id returns only those
	 * supported for that field. A missing or non-numeric fieldId throws before the try block, so
	 * execute logs the error and returns null.
	 */
	public String getSupportedMatchCriterias(HttpServletRequest request, HttpServletResponse response){
		Long fieldId = new Long(request.getParameter("fieldId"));
		Locale locale = request.getLocale();
	    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		response.setContentType("application/json");
		try{
			JSONArray supportedMatchCriteriasArray = new JSONArray();
			if(fieldId.compareTo(new Long(-1)) == 0){
				supportedMatchCriteriasArray = MgmtRuleHandler.getAllMatchCriterias(rb);
			}else{
				supportedMatchCriteriasArray = MgmtRuleFlow.getSupportedMatchCriterias(fieldId, rb);
			}
			PrintWriter writer = response.getWriter();
			writer.print(supportedMatchCriteriasArray.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Builds the input component for one rule field in condition or action mode and hands it to
	 * the field-value view together with the ids the view needs. A missing templateCategoryId
	 * becomes 0.
	 */
	public String getRuleFieldComponent(HttpServletRequest request, HttpServletResponse response){
		String fieldDetailsStr = request.getParameter("fieldDetailsStr");
		String domainName = request.getParameter("domainName");
		String operation = request.getParameter("operation");
		Long ruleFieldId = new Long(request.getParameter("ruleFieldId"));
		Long ruleId = new Long(request.getParameter("ruleId"));
		Locale locale = request.getLocale();
	    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	    Long templateCategoryId = request.getParameter("templateCategoryId") != null ? new Long(request.getParameter("templateCategoryId")) : 0;
	    try{
	    	// fieldDetailsStr may arrive URL-encoded or already plain, so decoding is attempted
	    	// first.
	    	try{
	    		fieldDetailsStr = URLDecoder.decode(fieldDetailsStr, "UTF-8");
	    	}catch(Exception e){
	    		// the value is used undecoded
	    	}
	    	JSONObject fieldDetailsJsonObj = new JSONObject(fieldDetailsStr);
	    	HttpSession session = request.getSession();
	        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
	        // Only an operation equal to "condition", ignoring case, marks the field as a ruling
	        // field; a null operation throws here, and the view is still returned without a
	        // component.
	        boolean isRulingField = operation.equalsIgnoreCase("condition") ? true : false;
			JSONObject componentDetailsObj = MgmtRuleFlow.getComponentDetails(fieldDetailsJsonObj, domainName, loginId, rb, templateCategoryId, isRulingField);
			request.setAttribute("componentDetails", componentDetailsObj);
			request.setAttribute("operation", operation);
			request.setAttribute("ruleFieldId", ruleFieldId);
			request.setAttribute("templateCategoryId", templateCategoryId);
			request.setAttribute("ruleId", ruleId);
			request.setAttribute("islayoutModal",true);
			// getLong throws when defaultComponentId is absent, so every attribute set after that
			// point would be missing for such input.
			request.setAttribute("defaultComponentId", fieldDetailsJsonObj.getLong("defaultComponentId"));
			request.setAttribute("uid", request.getParameter("uid"));
		}catch(Exception e){
			e.printStackTrace();
		}
		return "mgmtRuleFieldValue";
	}
	
	/**
	 * Asks the handler for the page of rules that the navigation parameters select, and shows it
	 * in update mode. There is no try block: malformed JSON in either parameter reaches execute,
	 * which returns null.
	 */
	public String getNavigatedRules(HttpServletRequest request, HttpServletResponse response){
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        JSONObject navParams = new JSONObject(request.getParameter("navParams"));
		String MgmtRuleGroupJsonStr = request.getParameter("MgmtRuleGroupJsonStr");
		JSONObject mgmtRuleGroupObject = new JSONObject(MgmtRuleGroupJsonStr);
		JSONObject mgmtRuleGroup = MgmtRuleHandler.getNavigatedRules(navParams,mgmtRuleGroupObject,loginId);
	    request.setAttribute("MgmtRuleGroupJsonStr", mgmtRuleGroup.toString());
	    request.setAttribute("isUpdating", true);
	    request.setAttribute("navParams", request.getParameter("navParams"));
		return "getRulesList";
	}

	/**
	 * Sends the rules with indexes from start up to end of the bean's rule group as JSON, with
	 * string labels HTML-escaped. end is capped at the list size, so with 25 rules a request for
	 * 20 to 30 serializes 20 to 25.
	 */
	public String getMgmtRuleText(HttpServletRequest request, HttpServletResponse response){
		try{
			request.getSession();
		    FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
			fcExecuteFormBean.getExecuteFormLayout();
			MgmtRuleGroup mgmtRuleGroup = fcExecuteFormBean.getMgmtRuleGroup();
			JSONObject resp = new JSONObject();
			int start = Integer.parseInt(request.getParameter("start"));
			int end = Integer.parseInt(request.getParameter("end"));
			end = end >= mgmtRuleGroup.getMgmtRuleList().size() ? mgmtRuleGroup.getMgmtRuleList().size() : end;
			JSONObject ruleGroup = mgmtRuleGroup.serializeToJsonObject(start, end);

			// Walks rulesList, fieldsDetails, fieldValues and multipleInput, and escapes each
			// label that is a String. A rule without fieldValues or multipleInput throws
			// JSONException, which stops escaping for all later entries, but the group is still
			// sent.
			try {
				JSONArray rulesList = ruleGroup.getJSONArray("rulesList");
				for (int i = 0; i < rulesList.length(); i++) {
					JSONObject ruleObject = rulesList.getJSONObject(i);
					if (ruleObject.has("fieldsDetails")) {
						JSONArray fieldDetails = ruleObject.getJSONArray("fieldsDetails");
						for (int l = 0; l < fieldDetails.length(); l++) {
							JSONObject fieldDetail = fieldDetails.getJSONObject(l);
							JSONArray fieldValues = fieldDetail.getJSONArray("fieldValues");
							for (int j = 0; j < fieldValues.length(); j++) {
								JSONObject fieldValue = fieldValues.getJSONObject(j);
								JSONArray multipleInput = fieldValue.getJSONArray("multipleInput");
								for (int k = 0; k < multipleInput.length(); k++) {
									JSONObject labelObject = multipleInput.getJSONObject(k);
									if (labelObject.has("label") && !labelObject.isNull("label") && labelObject.get("label") instanceof String) {
										labelObject.put("label", EscapeUtil.escSplCharsAsHTML(labelObject.get("label")));
									}
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The group goes out as a string inside the reply object, so the client parses it
			// twice.
			resp.put("mgmtRuleJson", ruleGroup.toString());
			PrintWriter out = response.getWriter();
			response.setContentType("application/json");
			out.println(resp);
			out.close();
		}catch(Exception e){

			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Rebuilds the rule group from the posted JSON, points the form bean at the new domain and
	 * rewrites the domain-specific field values. The rebuilt group then replaces the group on the
	 * bean, so it must hold every rule that should remain.
	 */
	public String changeDomainSpecificFields(HttpServletRequest request, HttpServletResponse response) {
		try {
			String oldDomainName = request.getParameter("oldDomainName");
			String newDomainName = request.getParameter("newDomainName");
			String mgmtRuleJsonStr = request.getParameter("mgmtRuleJsonStr");
			JSONObject mgmtRuleGroupJsonObj = new JSONObject(mgmtRuleJsonStr);
			MgmtRuleGroup mgmtRuleGroup = new MgmtRuleGroup(mgmtRuleGroupJsonObj);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

			FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
			fcExecuteFormBean.setDomainName(newDomainName);
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			logg.log(Level.INFO, "Going to set Domain specific datas in MgmtRule ");
			MgmtRuleFlow.setDomainSpecificFieldValues(mgmtRuleGroup, oldDomainName, newDomainName, rb, loginId);
			fcExecuteFormBean.setMgmtRuleGroup(mgmtRuleGroup);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "getRulesList";
	}

	/**
	 * Like changeDomainSpecificFields, but changes the group already on the bean in place instead
	 * of taking one from the request, and returns null instead of a view.
	 */
	public String changeDomainSpecificFieldsInBean(HttpServletRequest request, HttpServletResponse response) {
		try {
			String oldDomainName = request.getParameter("oldDomainName");
			String newDomainName = request.getParameter("newDomainName");
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
			fcExecuteFormBean.setDomainName(newDomainName);
			MgmtRuleGroup mgmtRuleGroup = fcExecuteFormBean.getMgmtRuleGroup();
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			logg.log(Level.INFO, "Going to set Domain specific datas in MgmtRule ");
			MgmtRuleFlow.setDomainSpecificFieldValues(mgmtRuleGroup, oldDomainName, newDomainName, rb, loginId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Doubling the backslashes first matters: the backslash added in front of each quote must not
	 * be doubled again. For example, a\b followed by the placeholder becomes a\\b\".
	 */
	public String getPrioritizeRulesData(HttpServletRequest request, HttpServletResponse response) {
		// escape backslashes and turn the quote placeholder into escaped double quotes
		String ruleNamesList = request.getParameter("ruleNamesList").replace("\\", "\\\\").replace("dOU_bLe-quO-TEs", "\\\"");
		request.setAttribute("ruleNamesList", ruleNamesList);
		return "prioritizeData";
	}
}
