package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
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
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.util.JRSwapFile;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportExportUtil {

    //Logger statement - used in all the reports
    static Logger reportLogger = Logger.getLogger( "ReportLogger" );
    public static AdventNetResourceBundle rb = null;
    /**
    * Builds the sub-report designs, fills the summary print and the data prints
    * of every selected input, and exports them in the requested report type.
    * @param reportDetails row holding the report file name, name and id
    * @param reportType the export type (pdf, jpg, html, xls, csv)
    * @param attributelist attributes of the main report
    * @param inputParams report parameters
    * @param request incoming request object
    * @param response outgoing response object
    * @param reportList "true" to export the sub-report data
    * @param listener listener supplying the report rows
    * @param trusteesList inputs whose data is exported
    * @param reqParams request parameters of the report
    */
    public static void exportReportWithSubReport1( Row reportDetails,String reportType,ArrayList attributelist,
      Map inputParams, HttpServletRequest request, HttpServletResponse response, String reportList,AbstractListener listener,ArrayList trusteesList,ReportReqParams reqParams) 
     {


      	int rangeStart= 1;


        int noOfObjects = 30000;
	
	Properties attributeProp=null;
	HttpSession session 		= request.getSession();
	Integer attributeId = reqParams.getSortAttribId();
	JSONArray rVCFilters = null;
		
		rVCFilters = reqParams.getRvcFilters();
		
		ArrayList inputIdList = new ArrayList();

		// collect the input ids chosen in the filters
		try {
    			JSONObject rvcItem = null;
				// A null filter array throws a NullPointerException here, which this catch does
				// not handle.
				for(int i=0;i<rVCFilters.length();i++){
	                              rvcItem = (JSONObject) rVCFilters.get(i);
				      Iterator id = rvcItem.keys();
				      // Only the first key of each filter object is taken as the input id; the
				      // input loop below compares these keys to INPUT_ID as strings.
				      inputIdList.add(id.next());
				}


	        } catch (JSONException e1) {
	            e1.printStackTrace();
		   }

		// A missing sort attribute, or -1, falls back to the report's default sort attribute.
		if(attributeId == null || attributeId.equals(new Integer(-1)))
		{
			attributeId = ReportAttributesUtil.getDefaultSortingProp( (Integer) inputParams.get( "reportId" ),attributelist);
        }
		Hashtable multipleValuesSids=null;
		int k=0;
		int currentJrPrintNo 			= 0;
		int totalNoOfRows 				= 0;

		final String productHome = System.getProperty("product.home") == null ? System.getProperty("server.home") : System.getProperty("product.home");
		final String basepath = productHome+File.separator+"temp"+File.separator+"result_data"+File.separator;
		JRSwapFileVirtualizer virtualizer=null;
		JRArrayList printNameList = new JRArrayList();

      try
      {
        String basepathForFile = request.getSession().getServletContext().getRealPath("/");
        final String jasperDir = basepathForFile +"jasperreports"+File.separator+"jasper"+File.separator;
		// The swap file lives in the jasper directory with 1024-byte blocks and 100 blocks to
		// start; the virtualizer keeps at most 50 pages in memory and moves the rest to that file.
		JRSwapFile swapFile = new JRSwapFile(jasperDir,1024,100);
		virtualizer = new JRSwapFileVirtualizer(50,swapFile, true);

        String reportFileName = (String) reportDetails.get( "REPORT_FILE_NAME" );
        reportFileName = basepathForFile +"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;
        String reportName = (String) reportDetails.get( "REPORT_NAME" );

        String reportId   = String.valueOf(reportDetails.get("REPORT_ID"));
		String type		   = request.getParameter("type");
        Locale locale = I18NUtil.getDefaultLocale(request);
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		ArrayList tableNames = new ArrayList();
		
		
		
		Criteria crit = null;
		ArrayList list=new ArrayList();
		Hashtable columnWidths = new Hashtable();

		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		SubReportJRDataSource dataSource=null;
		
		JasperDesign jasperDesign = JRXmlLoader.load( reportFileName );
		jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(JRFieldDesignUtil.getReportName(reportName,rb))); 
		

		JasperPrint summaryJp = new JasperPrint();
		JRFieldDesignUtil.alignBands(reportType,jasperDesign,inputParams);
        JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType,jasperDesign,locale,loginId);
        JRDesignBand headerBand         = (JRDesignBand)jasperDesign.getColumnHeader();
        JRDesignBand detailBand         = (JRDesignBand)jasperDesign.getDetail();
		JasperReport jasperReport=null;
		inputParams.put("Description",rb.getString("admp.reports_export.pageheader.description"));
		inputParams.put("Generated at",rb.getString("admp.reports_export.pageheader.generated_at"));
		inputParams.put("Page",rb.getString("admp.reports_export.pagefooter.page"));
		// The virtualizer is passed to every fill through the report parameters, so large prints
		// are paged to the swap file and not held whole in memory.
		inputParams.put("REPORT_VIRTUALIZER", virtualizer);

        // Without a showLogo entry the logo is shown. A showSerialNumber entry overrides the
        // default from JRFieldDesignUtil.
        final boolean showLogo = (!inputParams.containsKey("showLogo")) || (boolean)inputParams.get("showLogo");
	final boolean showSerialNo = inputParams.containsKey("showSerialNumber") ? (Boolean) inputParams.get("showSerialNumber") : JRFieldDesignUtil.getShowSerialNo();

        ArrayList subReportsList = listener.getSubreportDetails();

	/* For formating time in the report */
	final HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);

		boolean flexWidth = true;
		int pageColumnWidth=0;
		// When reportList is not "true", no print file is made and the exporter receives an empty
		// list.
		if(reportList.equals("true"))	
		{
			for(int i = 0; i < subReportsList.size(); i++)
			{
				Properties prop = (Properties)subReportsList.get(i);

				String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));
				String name = (String)prop.get("NAME");

				String subreportFileName = (String)prop.get("FILE_NAME");
				String heading = rb.getString((String)prop.get("HEADING"));

				String subReportFile = basepathForFile+"jasperreports"+File.separator+"jrxml"+File.separator+subreportFileName;
				String jasperFile = basepathForFile+"jasperreports"+File.separator+"jasper"+File.separator+name+".jasper";

				JasperDesign subJasperDesign =JRXmlLoader.load(subReportFile);             
				pageColumnWidth=subJasperDesign.getColumnWidth();
				JRDesignBand hBand    = (JRDesignBand)subJasperDesign.getColumnHeader();
				JRDesignBand dBand    = (JRDesignBand)subJasperDesign.getDetail();
				
				subJasperDesign.setName(name);

				ArrayList subAttributeList = listener.getSubReportAttributes(subReportId);
				ArrayList rowList=ReportResultUtil.getSharesRows1(subAttributeList,listener,rb);

				Hashtable exportParams = JRFieldDesignUtil.exportSettings();	
				pageColumnWidth=subJasperDesign.getColumnWidth();
				String fixedExportWidth=(String)exportParams.get("FIXED_EXPORT_WIDTH");
				// flexWidth is never reset to true, so a fixed width seen for one sub-report
				// applies to all the ones after it.
				if(fixedExportWidth !=null && fixedExportWidth.equalsIgnoreCase("TRUE")) {
				flexWidth=false;
				pageColumnWidth=JRFieldDesignUtil.getPageColumnWidth(exportParams,subJasperDesign);
				}
						
				columnWidths = JRDesignUtil.calculateWidth(subAttributeList, rowList,null,reportType, request,columnWidths,pageColumnWidth,false,showSerialNo,rb);

				// maxColumnWidth is taken out of the map, so later code sees only real column
				// widths. Each column gets 2 extra units, plus 2 once more. For example, 400 with
				// 5 columns gives 400 + 6*2 = 412, and the page width becomes 412 + 60, or 462 +
				// 60 when serial numbers are shown.
				Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");
				if(widthValue != null)
				{	

					pageColumnWidth=widthValue.intValue()+(columnWidths.size()+1)*2;
					subJasperDesign.setColumnWidth(pageColumnWidth);
					if(showSerialNo)
						pageColumnWidth=pageColumnWidth+50;
					subJasperDesign.setPageWidth(pageColumnWidth+60);
				}
										
				JRDesignUtil.fillBandSubReport(columnWidths, subJasperDesign, hBand,dBand,subAttributeList, reportType,rb,loginId,locale, subReportFile,heading, false,showSerialNo);
				
				// The compiled sub-report design and its attributes are stored in the sub-report
				// properties, which fillBand and getExportData then read from subReportsList.
				prop.put("ATTRIBUTE_LIST",subAttributeList);
				prop.put("SUBREPORT_DESIGN", subJasperDesign);
				// Each sub-report is compiled to name.jasper in the jasper directory, overwriting
				// any earlier file with the same name.
				JasperCompileManager.compileReportToFile(subJasperDesign, jasperFile);			
			}	
			// Fixed export width turns flexWidth off, and then the main design keeps its own
			// widths. Otherwise the main design is widened from the last sub-report's page column
			// width.
			if(flexWidth){
			jasperDesign.setColumnWidth(pageColumnWidth+30);
            jasperDesign.setPageWidth(pageColumnWidth+125);
			}

			JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType,rb,loginId,locale,subReportsList,showLogo);

			String tempJRReportFileName = null;

			// CSV exports leave out the summary print, so the CSV output holds only the per-input
			// data prints.
			if(reportType.toLowerCase().indexOf("csv") == -1) 
			{
				tempJRReportFileName = basepath+"SummaryReport_"+System.currentTimeMillis()+".jrprint";
				String productBasePath = productHome+File.separator+"bin"+File.separator+".."+File.separator+"webapps"+File.separator+"adsm"+File.separator;
				inputParams.put("title", rb.getString(listener.title));

		                        
				Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributelist,reqParams,tableNames);
		                        

				JasperPrint jPrint = ReportExportInputUtil.insertSummaryReport(reportFileName,productBasePath,tempJRReportFileName,null,new Integer(535),inputParams,listener,reportType,loginId,reqParams,null,null,columnSearchCriteria,tableNames,rb,locale,false);
		    
				// The summary print is saved to disk before any data print, so it is the first
				// entry in printNameList and the exporters get it first.
				JRSaver.saveObject(jPrint, tempJRReportFileName);
				printNameList.add(tempJRReportFileName);
			}

			for(int i=0;i<trusteesList.size();i++)
			{
				// The row offset is 1-based and is reset for each input, so every input's data is
				// read from its first row again.
				rangeStart = 1;
				Hashtable inputs = (Hashtable)trusteesList.get(i);
				Long value = (Long)inputs.get("INPUT_ID");
				Long genId = (Long)inputs.get("REPORT_GENERATION_ID");
				String key = value.toString();				
				// An empty filter list exports every input; otherwise only inputs whose id, as a
				// string, appears among the filter keys are exported.
				if((inputIdList.size() <= 0) || (inputIdList.contains(key) == true)) {
					String INPUT_NAME_KEY = inputs.containsKey("INPUT_NAME")?"INPUT_NAME":"INPUT_PROPERTY_VALUE";
					String inputName = (String)inputs.get(INPUT_NAME_KEY);
					jasperDesign.setName(inputName);
					if(reportList.equals("true"))
						{
							inputParams.put("title", rb.getString(listener.title) + " : " + inputName);
						}
					else
						{
							inputParams.put("title", " ");
						}

		                        
					Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributelist,reqParams,tableNames);
		                        
					Criteria resultTableCriteria = listener.getOutputfilterCriteria(value,reqParams,null);


					multipleValuesSids=new Hashtable();
					attributeProp=ListenerUtil.getAttributeProp(attributeId,attributelist);
					ArrayList sharesList =listener.getRows(attributelist, attributeProp, new Boolean(reqParams.isSortOrder()), rangeStart, noOfObjects,multipleValuesSids,resultTableCriteria,columnSearchCriteria,new ArrayList());
					ReportHandler.getMultipleValues(attributelist, multipleValuesSids,listener.tableKey);
					ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
					jasperReport = JasperCompileManager.compileReport( jasperDesign );

					// Rows are exported in pages of noOfObjects, and each page is filled into its
					// own numbered .jrprint file; the loop stops only when getRows returns an
					// empty page. For example, 65000 rows give pages starting at 1, 30001 and
					// 60001, and a fourth call starting at 90001 ends the loop.
					while(!sharesList.isEmpty())
					{	totalNoOfRows += list.size();
						if(sharesList.size()!=0)
						{
							list = listener.getExportData(sharesList, attributelist, subReportsList);

							dataSource=new SubReportJRDataSource(list,showSerialNo,rb);
							
							jasperReport = JasperCompileManager.compileReport( jasperDesign );
							// currentJrPrintNo runs across all inputs, not per input, so the print
							// file names stay unique for the whole export.
							JasperFillManager.fillReportToFile(jasperReport,basepath+"NTFSJrPrint-"+currentJrPrintNo+".jrprint",inputParams, dataSource);
							// Every file name added here is deleted in the finally block once the
							// export ends, whether it succeeds or fails.
							printNameList.add(basepath+"NTFSJrPrint-"+currentJrPrintNo+".jrprint");
							currentJrPrintNo = currentJrPrintNo + 1;
							if(dataSource!=null)
							{
								dataSource=null;
							}

						}
						rangeStart = rangeStart + noOfObjects;
						sharesList = listener.getRows(attributelist, attributeProp, new Boolean(reqParams.isSortOrder()), rangeStart, noOfObjects,multipleValuesSids,resultTableCriteria,columnSearchCriteria,new ArrayList());

					}
				}	
			}
	    }

		// From here on reportFileName is the name of the download, not the path of the jrxml file.
		if( inputParams.containsKey( "fileName" ) )
        {
          reportFileName = inputParams.get( "fileName" ).toString();
        }
        else
        {
          reportFileName = "ADMPReport";
        }

		request.setAttribute("reportFileName",reportFileName);

	/* for Reading the exported file password */
	String password = PasswordUtil.getExportFilePassword(loginId);

	final ReportExporter exporter=new ReportExporter(reportType,password);
	
			
  	if(reportType.toLowerCase().indexOf("pdf")!=-1)
	   {
	   	// The response is reset only before PDF export, which drops any buffered output and
	   	// headers.
	   	response.reset();
		exporter.exportAsPdfWithHugeData(printNameList,reportFileName,response,locale, loginId);
	   }
	   else if(reportType.toLowerCase().indexOf("jpg")!=-1)
	   {	
		exporter.exportAsJpeg(printNameList, reportFileName, response);
	   }
	   else if(reportType.toLowerCase().indexOf("html")!=-1)
	    {
		reportLogger.log(Level.INFO,"The reportFileName in abs exportreport is : "+reportFileName);
		// Only type "print" calls the HTML export with false as the last argument; any other value
		// passes true.
		if(type != null && type.equals("print"))
		{
			exporter.exportAsHtmlWithHugeData(printNameList,reportFileName,response,request.getSession(),false);
		}
		else
		{
		    exporter.exportAsHtmlWithHugeData(printNameList,reportFileName,response,request.getSession(),true);
		}
	    }
	    else if(reportType.toLowerCase().indexOf("xls")!= -1)
	    {
		exporter.exportAsXlsWithHugeData(printNameList,reportFileName,response,formatPatternMap,reportType);
	    }
	    else if(reportType.toLowerCase().indexOf("csv") != -1)
	    {                   
		exporter.exportAsCsvWithHugeData(printNameList,reportFileName,response,loginId);
	    }	    
	    else
	    {
		reportLogger.log(Level.INFO,"Invalid Report Type");
	    }


     }//try
      catch ( Exception e )
      {
        e.printStackTrace();
		return;
      }
	  finally
	  {
		  // This cleanup also runs after the early return in the catch block, so temporary print
		  // files and swap data are removed on every path.
		  if(printNameList!=null)
		  {
			printNameList.deleteJRFiles();
		  }
		  if(virtualizer!= null)
		  {
			  virtualizer.cleanup();
		  }
	  }
    }
}
