/*
 * Holds the settings, columns, rows and output targets that one report export needs, and prepares
 * the HTTP response or files that the export writes into. Every constructor stores its arguments
 * and then runs init, which reads the export settings to fix the fetch batch size, rows per sheet,
 * column width mode and a temp file prefix. handleRequestAndResponseParameters then fills
 * inputParams with view, login, locale and localized header text, taken from the request or from
 * inputParams itself. It also loads the export password and picks the output: the response writer,
 * the response stream, a saved report file or a mail attachment file. initSchedulerParams serves
 * scheduled runs and reads rb and the report filter configuration, so both must be set before it
 * is called.
 */
package com.adventnet.sym.adsm.common.webclient.export;

import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ExportDataSource {
	
	// variables for storing data source for export
	private ArrayList data;
	/**
	 * Column descriptors for the export; addStatusColumn appends one more Properties entry to this
	 * list.
	 */
	private ArrayList columns;
	private Hashtable multipleValuesSids;
	private Hashtable columnWidths;
	private Map inputParams;
	ReportFilterConfig rfConfig;
	private ReportReqParams reqParams;
	private RVReqParams rvReqParams;
	private AbstractListener listener;
	private ArrayList exportData;
	/**
	 * Taken from the request and replaced by "MESSAGE" when it is missing, empty or "undefined".
	 */
	private String modifyResultColumn;
	/**
	 * Writer target for the HTML inline preview and for the mail path; it stays null on the other
	 * paths.
	 */
	private PrintWriter printWriter;
    /**
     * Byte target: the response stream, a saved report file, or a mail attachment file, depending
     * on which path ran.
     */
    private OutputStream outputStream;
    private JSONObject reportResult;
	/**
	 * Starts null and is set by setRb, or by handleRequestAndResponseParameters when a locale is
	 * found; the methods that build header text call getString on it.
	 */
	private AdventNetResourceBundle rb = null;
	private String exportPageSize;
	private String fixedExportWidth;
    private String tempExportFilePrefix;
    private String password;
    /**
     * Batch size for fetching rows; 5000 unless EXPORT_PER_ROW_COUNT gives a positive count.
     */
    private int noOfObjToFetch;
    private int pageColumnWidth;
    private boolean flexWidth;
    /**
     * Boolean.FALSE is auto-unboxed, so this starts as plain false.
     */
    private boolean isPrintPreview = Boolean.FALSE;
    private boolean isPasswordPresent;
	private boolean isInline;
    private String viewOf = "default";
    private String storagePath = null;
    private Long loginId = null;
    private Long scheduleId = null;
    private Locale locale = null;
    private ArrayList trusteesList;
    private Long wfTaskId;
	private Integer reportId;
	/**
	 * Rows per sheet used when the row count setting is "-1".
	 */
	private static int MAX_SUPPORTED_ROW = 1000000;
	
    /**
     * Like every constructor here, this one ends in init, which writes into inputParams, so the
     * map must be non-null and mutable.
     */
    public ExportDataSource(Map inputParams, ArrayList columns, AbstractListener listener, ReportReqParams reqParams) {
		this.inputParams = inputParams;
		this.listener = listener;
		this.reqParams = reqParams;
		this.columns = columns;
		init();
	}
	
	public ExportDataSource(Map inputParams, RVReqParams reqParams) {
		this.inputParams = inputParams;
		this.rvReqParams = reqParams;
		init();
	} 
	public ExportDataSource(Map inputParams,AbstractListener listener, ReportFilterConfig rfconfig) {
		this.inputParams = inputParams;
		this.listener = listener;
		this.rfConfig=rfconfig;
		init();
	}
	
	public ExportDataSource(Map inputParams,ArrayList attributeList,ArrayList exportData,Hashtable multipleValuesSids,Hashtable columnWidths,AbstractListener listener) {
		this.inputParams = inputParams;
		this.columns=attributeList;
		this.exportData=exportData;
		this.multipleValuesSids=multipleValuesSids;
		this.columnWidths = columnWidths;
		this.listener=listener;
		init();
	}
	
	public String getPassword() {
		return password;
	}
	
	public boolean isInline() {
		return isInline;
	}
	public boolean isPasswordPresent() {
		return isPasswordPresent;
	}
	public String getFixedExportWidth() {
		return fixedExportWidth;
	}
	public int getNoOfObjToFetch() {
		return noOfObjToFetch;
	}
	public int getPageColumnWidth() {
		return pageColumnWidth;
	}
	public boolean isFlexWidth() {
		return flexWidth;
	}
	
	public String getViewOf(){
		return viewOf;
	}
    public String getStoragePath() {
    	return storagePath;
    }
    public Long getLoginId() {
    	return loginId;
    }
    public Long getScheduleId() {
    	return scheduleId;
    }
    public Locale getLocale() {
    	return locale;
    }
	public ArrayList getTrusteesList() {
		return trusteesList;
	}
	public String getTempExportFilePrefix() {
		return tempExportFilePrefix;
	}
	/**
	 * Reads the stored export settings once per instance and derives the fetch size, sheet size,
	 * width mode and temp file location from them.
	 */
	public void init() {
		Hashtable exportParams = ExportUtil.exportSettings();
		exportPageSize = (String)exportParams.get("EXPORT_PAGE_SIZE");
		fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");

		// When the setting is absent, noOfObjToFetch becomes 5000 but rowsPerSheet is not put. A
		// setting of "2000" gives a fetch size of 2000 and 2000 rows per sheet, and a value that
		// is not a number makes parseInt throw out of the constructor.
		if(exportParams.get("EXPORT_PER_ROW_COUNT") != null) {
		    if(exportParams.get("EXPORT_PER_ROW_COUNT").equals("-1")){
			// -1 means undefined, so fetch 5000
			noOfObjToFetch = 5000;
			inputParams.put("rowsPerSheet", MAX_SUPPORTED_ROW);
		    }
		    else{
			noOfObjToFetch = Integer.parseInt((String)exportParams.get("EXPORT_PER_ROW_COUNT"));
			// rowsPerSheet follows the configured row count
			inputParams.put("rowsPerSheet", Integer.parseInt((String)exportParams.get("EXPORT_PER_ROW_COUNT")));
		    }
		}
		else {
		    // default value to 5000
		    noOfObjToFetch = 5000;
		}

                // Flexible width is the default; fixed width applies only when FIXED_EXPORT_WIDTH
                // equals "TRUE" in any case. The page size then replaces the default width only if
                // EXPORT_PAGE_SIZE is set.
                flexWidth = true;
                pageColumnWidth = ExportUtil.columnWidth;
                if(fixedExportWidth!= null && fixedExportWidth.equalsIgnoreCase("TRUE")) {
                    flexWidth = false;
                    if(exportPageSize != null) {
                        pageColumnWidth = Integer.parseInt(exportPageSize);
                    } 
                }
		inputParams.put("showDescription",ExportUtil.getEnableDescription());
                String productHome = getProductHome();
                // nextInt(1000) yields 0 to 999, so a draw of 42 gives a prefix ending in
                // "jaspertemp" + separator + "ExportReport_42_".
                tempExportFilePrefix = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator +"ExportReport_"+new SecureRandom().nextInt(1000)+"_";
                // Makes sure the jaspertemp folder that the prefix points into exists before any
                // exporter writes there.
                createTempDirectory(productHome);
	}
	
	public Map getInputParams() {
		return inputParams;
	}
	
	/**
	 * Returns null when the key is absent.
	 */
	public Object getInputParams(String key) {
		return inputParams.get(key);
	}

	
	public Hashtable getColumnWidths() {
		return columnWidths;
	}

	public void setColumnWidths(Hashtable columnWidths) { 
		this.columnWidths = columnWidths;
	}

	public Hashtable getMultipleValuesSids() {
		return multipleValuesSids;
	}

	public void setMultipleValuesSids(Hashtable multipleValuesSids) {
		this.multipleValuesSids = multipleValuesSids;
	}

	public ArrayList getColumns() {
		return columns;
	}

	public void setColumns(ArrayList columns) {
		this.columns = columns;
	}

    public ArrayList getData() {
        return data;
    }

    public void setData(ArrayList data) {

        this.data = data;
    }
 
     public ReportReqParams getReqParams() {
    	 return reqParams;
     }
     
     public void setReqParams(ReportReqParams reqParams) {
    	 this.reqParams = reqParams;
     }

	public AbstractListener getListener() {
		return listener;
	}

	public void setListener(AbstractListener listener) {

		this.listener = listener;
	}

	public void setRfConfig(ReportFilterConfig rfConfig) {
		this.rfConfig = rfConfig;
	}

	public ReportFilterConfig getRfConfig() {
		return rfConfig;
	}
    public RVReqParams getRvReqParams() {
        return this.rvReqParams;
    }
    
    public ArrayList getExportData() {
    	return this.exportData;
    }
    public void setExportData(ArrayList exportData) {
    	this.exportData = exportData;
    }	

	public void setRb(AdventNetResourceBundle rb) {
		this.rb = rb;
	}

	public AdventNetResourceBundle getRb() {
		return rb;
	}
	
	/**
	 * Delegates with isSendMail false, so a given response gets plain download headers instead of
	 * a mail file.
	 */
	public void handleRequestAndResponseParameters(HttpServletRequest request, HttpServletResponse response, String exportType) {
		handleRequestAndResponseParameters(request, response,exportType, Boolean.valueOf(false));
	}
	
	public void handleRequestAndResponseParameters(HttpServletRequest request, HttpServletResponse response, String exportType, Boolean isSendMail) {
		if(request != null) {
		    // The optional "params" JSON may carry viewOf, dbFilterDetails and isPrintPreview; a
		    // missing isPrintPreview resolves to false.
		    if(request.getParameter("params") != null) {
		    	JSONObject getparams = new JSONObject(request.getParameter("params"));
		    	JSONObject dbFilterDetails = null;
		    	if(getparams.has("viewOf") && getparams.get("viewOf")!=null){
		    		this.viewOf=(String)getparams.get("viewOf");
		    	}
		    	if(getparams.has("dbFilterDetails") && getparams.get("dbFilterDetails")!= null) {
		    		dbFilterDetails = getparams.getJSONObject("dbFilterDetails");
		    		inputParams.put("dbFilterDetails", dbFilterDetails);
		    	}
		    	isPrintPreview = getparams.optBoolean("isPrintPreview", java.lang.Boolean.FALSE);
		    }
			
			// With a request, the login id comes from the session and the locale from the request
			// itself.
			HttpSession session = request.getSession();
			loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			locale = I18NUtil.getDefaultLocale(request); 
			
			modifyResultColumn =  request.getParameter("modifyResultColumn");
			if(modifyResultColumn==null || modifyResultColumn.equals("") || modifyResultColumn.equalsIgnoreCase("undefined")){
				modifyResultColumn="MESSAGE";
			}
		}
		else if(inputParams.containsKey("loginId")){
			loginId = (Long)inputParams.get("loginId");
			locale = I18NUtil.getDefaultLocale(loginId);
		}
		
		// rb is replaced only when a locale was found; otherwise the getString calls below rely on
		// an rb set earlier through setRb.
		if(locale != null){
			rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);
		}
		// These entries are what the exporters read, so they are published even when they are
		// null.
		inputParams.put("viewOf", viewOf);
		inputParams.put("loginId", loginId);
		inputParams.put("locale", locale);
		inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
		inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
		inputParams.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
		// A single space is the placeholder title; initSchedulerParams overwrites it with the
		// listener's localized title.
		inputParams.put("title"," ");
		
		// The password is looked up per login id. A non-empty value switches csv and html to zip
		// in getExtensionType and rules out the inline preview.
		password = PasswordUtil.getExportFilePassword(loginId);
		if(password != null && !password.isEmpty()) {
			isPasswordPresent = true;
		}else {
			isPasswordPresent = false;
		}
		// With a response, a mail export goes to a file using the raw fileName and the REPORT_ID
		// entry, which must be an Integer. Any other export goes straight to the client under a
		// name built from date, fileName and reportName.
		if(response != null) 
		{
			String exportFileName = ExportUtil.getExportFileName((String)inputParams.get("date"),(String)inputParams.get("fileName"),(String)inputParams.get("reportName"));
			if(isSendMail)
			setResponseHeader(response,password,exportType,(String)inputParams.get("fileName"),inputParams);
			else
			setResponseHeader(response,exportType,exportFileName);
		}else {
			// Without a response, a stream is opened only when both saveExport and
			// REPORT_FILE_NAME are present. If opening fails, the trace is printed and
			// outputStream keeps its previous value.
			if(inputParams.containsKey("saveExport") && inputParams.containsKey("REPORT_FILE_NAME")) {
				String reportFileName = (String)inputParams.get("REPORT_FILE_NAME");
					File reportFile = new File(reportFileName);
					try {
						outputStream = new FileOutputStream(reportFile);
					} catch (Exception e) {
						e.printStackTrace();
					}
				
			}
		}
	}


	
	public String getModifyResultColumn() {
		return modifyResultColumn;
	}
	public PrintWriter getPrintWriter() {
		return printWriter;
	}
    public OutputStream getOutputStream() {
        return outputStream;
    }
	
    public JSONObject getReportResult() {
        return reportResult;
    }
        
    public void setReportResult(JSONObject reportResult) {
        this.reportResult = reportResult;
    }

	
	/**
	 * Picks the extension, encodes the name and asks the response for exactly one of writer or
	 * stream, since the servlet API lets a response use only one of them.
	 */
	public void setResponseHeader(HttpServletResponse response, String exportType,String exportFileName) 
	{
		try{
			String fileExtension = getExtensionType(exportType);
			// URLEncoder turns spaces into "+", so they are swapped for "%20"; for example "User
			// Report" with pdf becomes "User%20Report.pdf".
			exportFileName=URLEncoder.encode(exportFileName, StandardCharsets.UTF_8.name()).replace("+", "%20")+"."+fileExtension;
			// html print preview without password is shown inline, everything else is an attachment
			if(exportType.equalsIgnoreCase("html") && isPrintPreview && !isPasswordPresent) {
				printWriter = response.getWriter();
				response.setContentType("text/html");
				response.setHeader("Content-Disposition", "inline; filename=" + exportFileName);
			}
			else { 
				outputStream = response.getOutputStream();
				response.setContentType("application/"+fileExtension);
				response.setHeader("content-disposition", "attachment; filename="+exportFileName);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Always takes the response stream first. Zip headers are used when a password exists, or for
	 * reportId 40 with the separate-files view and a type other than pdf.
	 */
	public void setResponseHeader(HttpServletResponse response,String password, String exportType,String exportViewType,String exportFileName, int reportId) 
	{
		try{
			outputStream = response.getOutputStream();
		if ((password != null && !password.isEmpty())
				|| (reportId == 40 && exportViewType.equalsIgnoreCase(ReportsUtil.getExportDataViewDescription("SEPARATE_FILES")) && !exportType.equalsIgnoreCase("pdf")))
		{
			if (response != null) {
				// reset clears any headers and status already set, so only the zip type and name
				// remain.
				response.reset();
				response.setContentType("application/zip");
				response.setHeader("content-disposition", "attachment;filename=" + "ADMPReports.zip");
			}
		} else
		{
			// Here spaces stay as "+"; with exportType "xlsx" and name "Report" the header names
			// "Report.xlsx" and the type is application/xlsx.
			exportFileName = URLEncoder.encode(exportFileName, StandardCharsets.UTF_8.name());
			response.setContentType("application/" + exportType);
			response.setHeader("content-disposition", "attachment; filename=" + exportFileName + "." + exportType);
		}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes a null views list, so in the called overload only a non-empty password leads to the
	 * zip branch.
	 */
	public void setResponseHeader(HttpServletResponse response,String password, String exportType,String exportFileName, Map inputParams) {
		ArrayList exportViewsList = null;
		setResponseHeader(response,password,exportType,exportViewsList,exportFileName,((Integer)inputParams.get("REPORT_ID")).intValue(),inputParams);
	}
	
	/**
	 * Sets no headers on the response; it only prepares the mail attachment file, and only when
	 * inputParams holds sendmail as true.
	 */
	public void setResponseHeader(HttpServletResponse response,String password, String exportType,ArrayList exportViewsList,String exportFileName, int reportId, Map inputParams) {
		try{
			Boolean isSendMail = (Boolean) inputParams.get("sendmail");	
			String fileExtension = getExtensionType(exportType, inputParams, password);
			String exportViewType = inputParams.containsKey("EXPORT_DATA_VIEW") ? (String) inputParams.get("EXPORT_DATA_VIEW") : "";
			boolean isSeparateFileExportForDGM = exportViewType.equalsIgnoreCase(ReportsUtil.getExportDataViewDescription("SEPARATE_FILES"));
			exportFileName=exportFileName+"."+fileExtension;
			// && binds tighter than ||, so a non-empty password alone picks zip. Without one, all
			// of the list, report id, list size, view and type checks must hold.
			if( (password != null && !password.isEmpty()) || (exportViewsList != null) && (reportId == 40) && (exportViewsList.size() > 1) && (isSeparateFileExportForDGM) && !exportType.equalsIgnoreCase("pdf"))
			{
				if(isSendMail)
				setMailOutputStream("zip","ADMPReport.zip",response,inputParams);
			}
			else
			{
				if(isSendMail)
				setMailOutputStream(fileExtension,exportFileName,response,inputParams);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	public boolean isPrintPreview() {
		return isPrintPreview;
	}

	/**
	 * Appends the status column at the end of the list; it needs rb and columns to be set.
	 */
	public void addStatusColumn() {
		Properties props = new Properties();
		props.put("ATTRIB_COLUMN_NAME","STATUS");
		props.put("ATTRIB_DISP_NAME",rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.status"));
		props.put("ATTRIB_LDAP_NAME","status");
		props.put("ATTRIB_ID",100000);
		props.put("RELATIONAL_TYPE",0);
		columns.add(props);
	}
	
	/**
	 * Falls back to server.home when product.home is not set.
	 */
	private String getProductHome() {
	    String productHome = System.getProperty("product.home");
	    if(productHome == null) {
		productHome = System.getProperty("server.home");
	    }
	    return productHome;
	}
	
	/**
	 * mkdirs also creates missing parent folders; a folder that already exists is left as is.
	 */
	private void createTempDirectory(String productHome) {
	    File file = new File(productHome + File.separator + "temp" + File.separator + "jaspertemp");
	    file.mkdirs();
	}
	
	/**
	 * Maps "csvde" to "csv", then csv or html to "zip" when a password is present; "csvde" with a
	 * password gives "zip", while "pdf" stays "pdf". It reads isPasswordPresent, so it should run
	 * after handleRequestAndResponseParameters.
	 */
	public String getExtensionType(String exportType) {
		if(exportType.equalsIgnoreCase("csvde")) {
			exportType = "csv";
		}
		if(isPasswordPresent && (exportType.equalsIgnoreCase("csv") || exportType.equalsIgnoreCase("html"))) {
			exportType = "zip";
		}
		return exportType;
	}
	
    /*
     * Method to init scheduler specific params
     * These params are read from input params and completed with the report filter
     * configuration, such as showLogo, showSerialNumber and showHyphen
     */
    public void initSchedulerParams() {
    	// The casts require loginId and scheduleId as Long and reportId as Integer in inputParams.
    	loginId = (Long)inputParams.get("loginId");
    	scheduleId = (Long)inputParams.get("scheduleId");
    	reportId = ((Integer)inputParams.get("reportId"));
    	storagePath = (String)inputParams.get("storagePath");
    	trusteesList = (ArrayList) inputParams.get("trusteesList");
        isInline = ReportExportUtil.checkIsInline(scheduleId);
    	// Flags are filled from the report filter configuration only when missing, so values the
    	// caller already put take precedence.
    	if(!inputParams.containsKey("showLogo")){
    			inputParams.put("showLogo",getRfConfig().getReportShowLogo());
    	}
    	if(!inputParams.containsKey("showSerialNumber")){
			inputParams.put("showSerialNumber",getRfConfig().getReportShowSerialNumber());
    	}
    	if(!inputParams.containsKey("showHyphen")){
			inputParams.put("showHyphen",getRfConfig().getReportShowHyphen());
    	}
    	inputParams.put("isInline", isInline());
    	// The listener supplies a resource key, not text, so it is resolved through rb.
    	inputParams.put("title", rb.getString(getListener().getTitle()));
    	inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
    }
    public Integer getReportId() {    	
    	return reportId;
    }
    
	/**
	 * Same mapping as the instance version but driven by the password argument, so it needs no
	 * prior request handling.
	 */
	public static String getExtensionType(String exportType, Map inputParams, String password)
	{
		if (exportType.equalsIgnoreCase("csvde"))
		{
			exportType = "csv";
		}
		if (password != null && !password.isEmpty() && (exportType.equalsIgnoreCase("csv") || exportType.equalsIgnoreCase("csvde") || exportType.equalsIgnoreCase("html")))
		{
			exportType = "zip";
		}
		return exportType;
	}

	/**
	 * Writes the mail attachment to a new folder whose name starts with the current time to the
	 * second, in yyyyMMdd_HHmmss form, under server.home/temp/SendReportAsMail. Each call gets its
	 * own folder. The file stream and the response writer are both stored on this object and
	 * published through inputParams, so later steps can find the output and folder.
	 */
	private void setMailOutputStream(String fileExtension,String exportFileName,HttpServletResponse response,Map inputParams)
	{
		try
		{
			// The timestamp only prefixes the folder name; the call below appends "_" and a
			// generated unique suffix, so two calls within the same second still get different
			// folders.
			String tempFolder = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTimeInMillis());
			File mailDir = new File(System.getProperty("server.home") + File.separator + "temp" + File.separator + "SendReportAsMail");
			mailDir.mkdirs();
			tempFolder = Files.createTempDirectory(mailDir.toPath(), tempFolder + "_").getFileName().toString();
			String STORAGE_DIR = mailDir.getPath() + File.separator + tempFolder;
			String fileName = STORAGE_DIR+File.separator+exportFileName; 
			File outputFile = new File(fileName);
			OutputStream fileOutputStream = new FileOutputStream(outputFile);
			// The response writer is taken as well, which makes this path the one where both
			// printWriter and outputStream are set.
			PrintWriter writer = response.getWriter();
			outputStream = fileOutputStream;
			printWriter = writer;
			// Later steps locate the attachment through these keys: the folder and file names, the
			// extension and both streams.
			inputParams.put("tempFolder", tempFolder); 
			inputParams.put("outputStream", outputStream); 
			inputParams.put("Writer",printWriter);
			inputParams.put("fileExtension",fileExtension);
			inputParams.put("exportFileName",exportFileName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
    /** 
     * Sets the workflow task id to the export datasource
     */
    public void setWFTaskID(Long wfTaskId){
    	this.wfTaskId = wfTaskId;
    }
    
    /**
     * Retrieves the workflow task id from the export datasource
     */
    public Long getWFTaskID(){
    	return this.wfTaskId;
    }
}
