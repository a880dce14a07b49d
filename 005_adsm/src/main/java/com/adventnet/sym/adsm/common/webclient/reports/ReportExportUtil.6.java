package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report export helpers. Exporting a report collects the rows for each input,
 * fills and compiles the Jasper designs, and writes the result in the
 * requested file format.
 */
public class ReportExportUtil {

	static Logger reportLogger=Logger.getLogger("ReportLogger");
	public static int STARTING_SERIAL_NUMBER=1;

	public static AdventNetResourceBundle rb = null;
	/**
	 * @param reportList has a value of true if the export is to be done on the reportlist page
	 * else would have a value of false
	 */
	public static void exportReport(Row reportDetails,String reportType,
			ArrayList attributelist, Map inputParams,
			HttpServletRequest request,HttpServletResponse response,
			String reportList , AbstractListener listener,ArrayList trusteesList,ReportReqParams reqParams){
		JRArrayList tempJRReportList = new JRArrayList();
		try {
			String reportFileName = (String)reportDetails.get("REPORT_FILE_NAME");

			String tempJRReportFileName =null;
			String basepath = null;
			
			if(request != null){
				// With a request, design files are resolved under the web application root.
				// Without one, the caller must supply basepath in inputParams.
				basepath = request.getSession().getServletContext().getRealPath("/");
			} else if(request == null && inputParams.containsKey("basepath")){
				basepath = (String)inputParams.get("basepath");
			}
			
			reportFileName =basepath+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;
			String reportName = (String)reportDetails.get("REPORT_NAME");

			Long loginId=(Long)1L;
			Locale locale = null;
			AdventNetResourceBundle rb = null;
			String viewOf = "Default";
			JSONObject dbFilterDetails=null;
			
			if(request != null){
				// The params request parameter must hold a JSON object. viewOf stays "Default"
				// when it is missing.
				JSONObject getparams = new JSONObject(request.getParameter("params"));
				if(getparams.has("viewOf") && (getparams.get("viewOf")!=null)){
				 viewOf = (String)getparams.get("viewOf");
				}
				if(getparams.has("dbFilterDetails") && (getparams.get("dbFilterDetails")!=null)){
				 dbFilterDetails = getparams.getJSONObject("dbFilterDetails");
				}
				HttpSession session = request.getSession();
				loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

				locale = I18NUtil.getDefaultLocale(request);
				rb = ResourceBundleMgr.getInstance().getBundle(request);
			} else if(inputParams.containsKey("loginId")){
				loginId=(Long)inputParams.get("loginId");
				locale = I18NUtil.getDefaultLocale(loginId);
			rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			}
			Integer reportId=(Integer)inputParams.get("reportId");

			Properties attributeProp=null;
			Hashtable multipleValuesSids = null;
			ArrayList tableNames = new ArrayList();
			Criteria crit = null;
			Criteria criteria	= null;
			ArrayList list = new ArrayList();

			ArrayList inputList = new ArrayList();
			ArrayList baseTables=null;

			LinkedHashMap<String, ArrayList> tableLists=new LinkedHashMap<String, ArrayList> ();
			HashMap<String, String> uniqueVsInputMap = new HashMap<String, String>();
			boolean uniqueRequired = false;
			Hashtable multiValuesList = new Hashtable();
			Hashtable columnWidths = new Hashtable();
			int pageColumnWidth = - 1;
			Hashtable exportParams = JRFieldDesignUtil.exportSettings();

			int AddToPgNumber = 0;
			//exportCount holds the total number of rows to be exported
			int exportCount = 0;

			Criteria dbFilterCriteria = null;
			String isMemberOfOrMembers = "";
			HashMap memberBasedCriteriaMap = new HashMap();
			ArrayList memberbasedCritList = new ArrayList();
			Boolean isMembersBasedListPresent = false;
			JSONArray dbFilters = null;
			if(dbFilterDetails != null) {
				dbFilters = (JSONArray)dbFilterDetails.getJSONArray("filters");
			}
			
			 String productHome =System.getProperty("product.home");
			 if(productHome==null)
				 productHome=System.getProperty("server.home");
			//if the report export is done from the reportlist page
			if(reportList.equals("true"))
			{
				Integer attributeId=reqParams.getSortAttribId();
				// A missing sort attribute, or -1, falls back to the report's default sort
				// attribute.
				if(attributeId == null || attributeId.equals(new Integer("-1"))){
					attributeId=ReportAttributesUtil.getDefaultSortingProp(reportId,attributelist);
				}
				attributeProp=ListenerUtil.getAttributeProp(attributeId,attributelist); //get the sort attribute properties
				// If the chosen attribute is not in the attribute list, the default sort attribute
				// is used instead.
				if(attributeProp == null){
					attributeId=ReportAttributesUtil.getDefaultSortingProp(reportId, attributelist);
					attributeProp=ListenerUtil.getAttributeProp(attributeId,attributelist); //get the sort attribute properties
				}


				JSONArray rvcList = reqParams.getRvcFilters();
				
				ArrayList rvcListKeys = new ArrayList();
				for(int rl=0;rl<rvcList.length();rl++)
				{
					JSONObject inputs = rvcList.getJSONObject(rl);
					Iterator e = inputs.keys();
					while(e.hasNext())
					{
						String key = e.next().toString();
						rvcListKeys.add(key);
					}

				}

				for(int i=0;i<trusteesList.size();i++)
				{
					Hashtable inputs = (Hashtable)trusteesList.get(i);
					Long value = (Long)inputs.get("INPUT_ID");
					String key = value.toString();
					String INPUT_NAME_KEY=inputs.containsKey("INPUT_NAME")?"INPUT_NAME":"INPUT_PROPERTY_VALUE";
					String uniqueInputName=(String)inputs.get("INPUT_OBJECT_ID");
					String inputName=(String)inputs.get(INPUT_NAME_KEY);
					if(uniqueInputName != null) {
						uniqueVsInputMap.put(uniqueInputName,inputName);
						uniqueRequired=true;
					}
					// An empty rvc filter list exports every trustee. Otherwise only the inputs
					// whose id appears as a key in the filters are exported.
					if(rvcListKeys.size()<=0 || rvcListKeys.contains(key))
					{
						//collect the inputs being exported in an Arraylist
						Hashtable hash = new Hashtable();
						hash.put("INPUT_ID", value);	
						hash.put("INPUT_NAME", inputName);
						// inputList keeps the raw input name, taken before the JSON flattening
						// below.
						inputList.add(hash);	
						if(listener.getResultTableName().equalsIgnoreCase("ADSMSearchPermissionResult")){
							// For search permission results the input name is a JSON object, and
							// its values are joined with ", ". For example, two keys with values x
							// and y give "x, y", in key iteration order.
							JSONObject inputJSON = new JSONObject(inputName);
							inputName = "";
							Iterator it = inputJSON.keys();
							while(it.hasNext()){
								String inputKey = (String) it.next();
								String inputValue = inputJSON.getString(inputKey);
								if(!inputName.equals("")){
									inputName = inputName + ", ";
								}
								inputName = inputName + inputValue;
							}
						}

						//if the query is to be framed for the acl table in order to fetch the inputs and trustees together
						//set the attribute list to acl table
						if(listener.getResultTableName().equalsIgnoreCase("ADSMACLsReportResult")) 
						{
							// ACL reports fetch inputs and trustees together, so the export
							// columns replace the attribute list for the query.
							attributelist=ReportAttributeHandler.getInstance().getExportColumns(attributelist, reportId);
							attributeProp=ListenerUtil.getAttributeProp(attributeId,attributelist);

							crit=ReportResultUtil.getColumnSearchCriteria(attributelist,reqParams,tableNames);

							criteria=crit;

							crit=listener.getReportResultFilterCriteria(reqParams,crit);

							list=listener.getACERows(attributelist,attributeProp,new Boolean(reqParams.isSortOrder()).booleanValue(),-1, -1, multipleValuesSids,crit);
							if(list.size() != 0){
								exportCount+=list.size();
								// Once any input carries INPUT_OBJECT_ID, uniqueRequired stays
								// true and all later entries are keyed by the object id. The
								// display name is looked up again through uniqueVsInputMap.
								tableLists.put((uniqueRequired?uniqueInputName:inputName), list);
								if(multipleValuesSids != null){
									multiValuesList.put((uniqueRequired?uniqueInputName:inputName),multipleValuesSids);
								}
								else{
									multiValuesList.put((uniqueRequired?uniqueInputName:inputName),new Hashtable());
								}
							}
						}
						else //not ACl report
						{
							// Each input gets a fresh table of multiple values so that values from
							// different inputs stay apart.
							multipleValuesSids=new Hashtable();
							attributeProp=ListenerUtil.getAttributeProp(attributeId,attributelist);
							Criteria columnSearchCriteria =ReportResultUtil.getColumnSearchCriteria(attributelist,reqParams,tableNames);

							criteria = columnSearchCriteria;
							//Fetching db level filter criteria
							if(dbFilters != null && !dbFilters.isEmpty()) {
								// The database-level filter criteria are rebuilt for each input
								// from the same filter list.
								HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters,tableNames,rb);
				            	dbFilterCriteria  = (Criteria)dbCriteriaMap.get("dbFilterCriteria");
				            	isMemberOfOrMembers = (String)dbCriteriaMap.get("isMemberOfOrMembers");
				            	memberBasedCriteriaMap.put("isMembersBasedListPresent", dbCriteriaMap.get("isMembersBasedListPresent"));
				            	memberBasedCriteriaMap.put("memberbasedCritList", dbCriteriaMap.get("memberbasedCritList"));
				            }
							
							JSONArray rvcFilters = new JSONArray();
							JSONObject json = new JSONObject();
							json.put("inputId",key);
							json.put("objectGUID", inputName);
							rvcFilters.put(json);
							// The request's rvc filters are replaced for each input so that the
							// result criteria cover only this input. The full filter list was
							// already read into rvcListKeys.
							reqParams.setRvcFilters(rvcFilters);

							Criteria resultTableCriteria = listener.getReportResultFilterCriteria(reqParams,crit);
							if(listener instanceof UsersForGroupsListener){
							list = listener.getRows(attributelist,attributeProp,Boolean.valueOf(reqParams.isSortOrder()).booleanValue(),-1,-1,multipleValuesSids,resultTableCriteria,columnSearchCriteria,dbFilterCriteria,new ArrayList(),false,true,isMemberOfOrMembers,memberBasedCriteriaMap,viewOf); 	
							}else{
							    list = listener.getRows(attributelist,attributeProp,Boolean.valueOf(reqParams.isSortOrder()).booleanValue(),-1,-1,multipleValuesSids,resultTableCriteria,columnSearchCriteria,dbFilterCriteria,new ArrayList(),isMemberOfOrMembers,memberBasedCriteriaMap,viewOf); 
							}

							String tableKey=listener.tableKey;
							if(ReportHandler.useTableName(listener.resultTableName))
							{
								String tempTableName=AdvancedReportsUtil.getResultAvailableForGenerationId(reqParams.getGenerationId());
								if(tempTableName!=null)
								{
									// When this generation has a result table available, rows are
									// matched to their multiple values by UNIQUE_ID instead of the
									// listener's table key.
									tableKey="UNIQUE_ID";
								}
							}
							ReportHandler.getMultipleValues(attributelist, multipleValuesSids, tableKey, null, Integer.valueOf(reqParams.getReportId()),list,viewOf);
							ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
							// An input with no rows gets no entry, so it produces no sheet or
							// section in the export.
							if(list.size() != 0){
								exportCount += list.size();
								tableLists.put((uniqueRequired?uniqueInputName:inputName),list);
								multiValuesList.put((uniqueRequired?uniqueInputName:inputName),multipleValuesSids);
							}
						}
					}
				}
			}
			//export not done from the reportlist page
			else{
				//when export is done from the edit/summary report page export all the field
				//in that particular page
				multipleValuesSids=new Hashtable();

				//fetch the value of the report
				list=ReportResultUtil.getModifyRows(listener.mgmtGenerationId, listener.baseTableName, listener.mgmtResultTableName, attributelist, null,new Boolean(reqParams.isSortOrder()).booleanValue(),-1, -1, multipleValuesSids,crit);
				//Added for status attribute
				Properties props  = new Properties();
				props.put("ATTRIB_COLUMN_NAME","STATUS");
				props.put("ATTRIB_DISP_NAME",rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.status"));
				props.put("ATTRIB_LDAP_NAME","status");
				props.put("ATTRIB_ID",100000);
				props.put("RELATIONAL_TYPE",new Integer(0));
				// The status column is appended to the caller's attribute list, so it also appears
				// in the column widths and bands built later.
				attributelist.add(props);

				tableLists.put(reportName, list);
				multiValuesList.put(reportName,multipleValuesSids);
				exportCount+=list.size();
			}
			//set the total number of rows to be exported
			listener.setExportRowCount(exportCount);
			ReportJRDataSource dataSource = null;
			ArrayList printList = new ArrayList();
			int k=0;
			int continueSerialNo=1;

			//date format patterns used by the xlsx export
			HashMap formatPatternMap= DateTimeUtil.getFormatPatternsMap(loginId);
			if(reportList.equals("true")){
				// Report-list exports use the listener's title. Other exports use a blank title.
				inputParams.put("title", rb.getString(listener.title));
			}else
			{
				inputParams.put("title", " ");
			}
			inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page",rb.getString("admp.reports_export.pagefooter.page"));


			// The check uses "xls", so xlsx is matched as well.
			if(reportType.toLowerCase().indexOf("xls") != -1){ //no pagination for xls
				inputParams.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
			}

			// The summary report comes first in the print list, except for csv and for report
			// 6052.
			if(reportList.equals("true") && reportType.toLowerCase().indexOf("csv") == -1 && reportId.intValue() != 6052){//summary report goes first, except for csv

				// The summary print goes to a temporary .jrprint file named with the current time
				// in milliseconds, and the finally block deletes it again.
				tempJRReportFileName = productHome+File.separator+"temp"+File.separator+"jaspertemp"+File.separator+"SummaryReport_"+System.currentTimeMillis()+".jrprint";

				JasperPrint jPrint =  ReportExportInputUtil.insertSummaryReport(reportFileName,basepath,tempJRReportFileName,null, Integer.valueOf(535),  inputParams, listener,  reportType,  loginId, reqParams,  null, null,   criteria,  dbFilterCriteria,   tableNames,  rb, locale, false,inputList,isMemberOfOrMembers,memberBasedCriteriaMap,viewOf);
				if (jPrint != null){
					printList.add(jPrint);
					// Pages of the summary report are counted first, so the first input's pages
					// are numbered after them.
					AddToPgNumber = jPrint.getPages().size();
					tempJRReportList.add(tempJRReportFileName);
				}
			}

			// The logo is shown unless showLogo is given and set to false.
			boolean showLogo = !inputParams.containsKey("showLogo") || (Boolean)inputParams.get("showLogo");				
			// An explicit showSerialNumber parameter wins over the default from the export
			// settings.
			boolean showSerialNo=inputParams.containsKey("showSerialNumber")?((Boolean)inputParams.get("showSerialNumber")).booleanValue():JRFieldDesignUtil.getShowSerialNo();

			for(Map.Entry<String,ArrayList> e:tableLists.entrySet())
			{
				String key=e.getKey();
				list=tableLists.get(key);
				if(!multiValuesList.isEmpty()) {
					multipleValuesSids=(Hashtable)multiValuesList.get(key);
				} 
				//load the report design
				JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
				 jasperDesign.setName(JRFieldDesignUtil.getReportName(reportName, rb));
				JasperPrint print=new JasperPrint();
				//setting the alignment for the header and footer
				JRFieldDesignUtil.alignBands(reportType,jasperDesign,inputParams);

				JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign,locale,loginId);

				//Extracting header and detail band out of it
				JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
				JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
				pageColumnWidth =jasperDesign.getColumnWidth();

				boolean flexWidth=true;
				String fixedExportWidth=(String)exportParams.get("FIXED_EXPORT_WIDTH");

				// With a fixed export width, columns are sized into the width taken from the
				// export settings rather than stretched to fit their content.
				if(fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")){
					flexWidth=false;
					pageColumnWidth=JRFieldDesignUtil.getPageColumnWidth(exportParams,jasperDesign);
				}

				columnWidths =JRDesignUtil.calculateWidth(attributelist,list, multipleValuesSids,reportType, null, new Hashtable(),pageColumnWidth,flexWidth,showSerialNo,false,rb,viewOf);

				//widen the page when a maximum column width was calculated
				Integer widthValue=(Integer)columnWidths.remove("maxColumnWidth");
				if(widthValue != null){
					pageColumnWidth=widthValue.intValue()+((columnWidths.size()+1)*2);
					// Example: a maxColumnWidth of 500 with 4 remaining column entries gives 500 +
					// (4+1)*2 = 510 for the column width and 570 for the page width.
					jasperDesign.setColumnWidth(pageColumnWidth);
					jasperDesign.setPageWidth(pageColumnWidth+60);
				}
				//while reporttype is xls or csv print the page header only when the page number is one
				if(reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1){
					JRDesignBand pageHeader = (JRDesignBand)jasperDesign.getPageHeader();
					JRDesignExpression express = new JRDesignExpression();
					express.setValueClass(Boolean.class);
					// xls and csv output has no pages, so the page header is printed only once, on
					// page 1, instead of repeating inside the data.
					express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
					pageHeader.setPrintWhenExpression(express);

					if(reportType.toLowerCase().indexOf("csv") != -1){//only required for csv to avoid multiple header rows
						// k counts the inputs filled so far, so the zero-height column header is
						// used from the second input on and the csv keeps a single header row.
						if(k > 0){
							JRDesignBand columnHeader=new JRDesignBand();
							columnHeader.setHeight(0);
							jasperDesign.setColumnHeader(columnHeader);
						}
					}
				}

				JasperReport jasperReport=null;

				//jasper filling process takes place in this try catch
				//adds the columns created in the jrxml file with the data
				try
				{
					if(baseTables!=null)
					{
					JRDesignUtil.fillBand(columnWidths,jasperDesign,headerBand,detailBand,attributelist,reportType,(String)(baseTables.get(k)),0,rb,loginId,showSerialNo,false,locale,false,showLogo);
					}
					else
					{
						JRDesignUtil.fillBand(columnWidths,jasperDesign,headerBand,detailBand,attributelist,reportType,null,0,rb,loginId,showSerialNo,false,locale,false,showLogo);
					}
					jasperReport= JasperCompileManager.compileReport(jasperDesign);
					if(reportType.toLowerCase().indexOf("csv") != -1){
						// For csv every input lands in one file, so serial numbers continue from
						// the previous input. Other formats restart at STARTING_SERIAL_NUMBER for
						// each input.
						dataSource = new ReportJRDataSource(list,multipleValuesSids,showSerialNo,continueSerialNo,reportType);
					}else{
						dataSource = new ReportJRDataSource(list,multipleValuesSids,showSerialNo,STARTING_SERIAL_NUMBER,reportType);//will be same for xlsx.xls,pdf too
					}

					if(reportList.equals("true")){
						// Each input's part gets its own title, made of the report title and the
						// input's display name.
						inputParams.put("title", rb.getString(listener.title) +" : "+(uniqueRequired?uniqueVsInputMap.get(key):key));
					}else
					{
						inputParams.put("title", " ");
					}
					inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
					inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
					inputParams.put("Page",rb.getString("admp.reports_export.pagefooter.page"));
					// Page numbers run on after the summary report and after earlier inputs,
					// because AddToPgNumber holds the pages already printed.
					inputParams.put("AddToPgNumber",AddToPgNumber);

					print=JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
					continueSerialNo=dataSource.getSerialNo();
					if(dataSource !=null)
						dataSource =null;
					// The print name becomes the xlsx sheet name: the input's display name for
					// report-list exports, otherwise the desc parameter.
					key = reportList.equals("true")?(uniqueRequired?uniqueVsInputMap.get(key):key):(String)inputParams.get("desc");
					key=JRFieldDesignUtil.getXlsxSheetName(rb.getString(key));
					print.setName(key);
					AddToPgNumber=AddToPgNumber+print.getPages().size();//this value should be added to the next page
					printList.add(print);
					print = null;
					k++;

				}catch(Exception ex)
				{
					ex.printStackTrace();
					System.out.println("Input Params After Filling "+inputParams);
					// If any input fails to fill, nothing is exported. The finally block still
					// removes the temporary files.
					return;
				}
			}   	
			// The download name falls back to ADMPReport when no fileName is given.
			if(inputParams.containsKey("fileName")){
				reportFileName=(String)inputParams.get("fileName");		
			}
			else{
				reportFileName = "ADMPReport";
			}
			if(request != null){
				request.setAttribute("reportFileName",reportFileName);
			}

			// The exporter receives the per-login export password along with the requested type.
			String password = PasswordUtil.getExportFilePassword(loginId);
			ReportExporter exporter =new ReportExporter(reportType,password);

			// For a saved export, output is written to the path in REPORT_FILE_NAME instead of the
			// response. Only pdf and csv are written in this branch.
			if(inputParams.containsKey("saveExport")){
				if(inputParams.containsKey("REPORT_FILE_NAME")){
					reportFileName = (String)inputParams.get("REPORT_FILE_NAME");
				}

				if(reportType.toLowerCase().indexOf("pdf") != -1)
				{
					exporter.exportAsPdf(printList, FilenameUtils.getBaseName(reportFileName), null, FilenameUtils.getFullPath(reportFileName));
				}
				else if(reportType.toLowerCase().indexOf("csv") != -1)
				{
					exporter.exportAsCsv(printList, reportFileName,loginId);
				}
			}else{
				if(reportType.toLowerCase().indexOf("pdf") != -1)
				{
					// The response is reset before the pdf is written, which drops any buffered
					// output already queued in it.
					response.reset();
					exporter.exportAsPdf(printList,reportFileName,response,locale,loginId);
				}
				else if(reportType.toLowerCase().indexOf("jpg") != -1)
				{
					exporter.exportAsJpeg(printList,reportFileName,response);

				}
				else if(reportType.toLowerCase().indexOf("html") != -1)
				{
					reportLogger.log(Level.INFO,"The reportFileName in abs exportreport is : "+reportFileName);
					exporter.exportAsHtml(printList,reportFileName,response,request.getSession());
				}
				else if(reportType.toLowerCase().indexOf("xlsx") != -1)
				{

					exporter.exportAsXlsx(printList,reportFileName,response,formatPatternMap);
				}
				else
				if(reportType.toLowerCase().indexOf("xls") != -1)
				{
					exporter.exportAsXls(printList,reportFileName,response);
					System.out.println("inside xls report");
				}
				else if(reportType.toLowerCase().indexOf("csv") != -1)
				{

					exporter.exportAsCsv(printList,reportFileName,response,loginId);
				}
				else
				{
					reportLogger.log(Level.INFO,"Invalid Report Type");
				}
			}
			// The listener receives the name of the file written by the exporter.
			listener.setExportFileName(exporter.getExportFile());
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The temporary jrprint files are deleted on every path, including the early return
			// after a fill failure.
			tempJRReportList.deleteJRFiles();
		}
	}

}
