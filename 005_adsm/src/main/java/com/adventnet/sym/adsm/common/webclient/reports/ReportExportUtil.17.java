package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.webclient.export.pdf.NTFSReportsPdfExporter;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility for exporting the NTFS group view result to PDF files. It writes one temporary PDF per
 * group of rows, then merges the temporary files into the final output files.
 */
public class ReportExportUtil {
    static Logger reportLogger = Logger.getLogger("ReportLogger");
	public static AdventNetResourceBundle rb = null;
	/**
	* This method is used to export the NTFS group view result to PDF files
	* @param Row <code>reportDetails</code>
	* @param String <code>saveas</code>
	* @param Map <code>inputParams</code>
	* @param ArrayList <code>inputList</code>
	* @param Long <code>schedule_id</code>
	* @param String <code>dir</code>
	* @param AbstractListener <code>listener</code>
	* @param Long <code>customerId</code>
	* @param ReportFilterConfig <code>rfConfig</code>
	* @param ArrayList <code>fileList</code>
	*/
    public static void exportGroupViewPdfReport(Row reportDetails,String saveas,Map inputParams,ArrayList inputList, Long schedule_id, String dir, AbstractListener listener,Long customerId,ReportFilterConfig rfConfig,ArrayList fileList) {
        reportLogger.log(Level.INFO,"Exporting the NTFS group view result by using openpdf...");
        ArrayList printNameList = new ArrayList();
        String productHome = System.getProperty("product.home");
        if(productHome == null) {
            productHome = System.getProperty("server.home");
        }
        String basepath = productHome+File.separator+"temp"+File.separator+"result_data"+File.separator;
        try {
            String reportName = (String) reportDetails.get("REPORT_NAME");
            String reportIdStr = String.valueOf((Object) reportDetails.get("REPORT_ID"));
            Integer.valueOf(Integer.parseInt(reportIdStr));
            Locale locale = I18NUtil.getDefaultLocale(customerId);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(customerId);
            // exportBasedOnInput is never set to true here, so the per-input split below and its
            // skip condition never take effect.
            boolean exportBasedOnInput = Boolean.FALSE;
            boolean exportBasedOnCount = Boolean.FALSE;
            Long exportRowLimit = rfConfig.getReportExportRowLimit();//ForCount
            // A row limit of 0 means no splitting by count. Any other value turns on numbered
            // output files. The limit is unboxed without a null check, so the config must supply a
            // value.
            if(!exportRowLimit.equals(0L)) {
                exportBasedOnCount = Boolean.TRUE;
            }
            Criteria crit = null;
            Hashtable columnWidths=new Hashtable();//For Page Width based on Flexwidth
            listener.getExportAttributesList();
            int currentJrPrintNo = 0;
            int rowCount = 0;
            inputParams.put("rb",rb);
            inputParams.put("locale",locale);
            inputParams.put("loginId",customerId);
            inputParams.put("Description",rb.getString("admp.reports_export.pageheader.description"));
            inputParams.put("Generated at",rb.getString("admp.reports_export.pageheader.generated_at"));
            inputParams.put("Page",rb.getString("admp.reports_export.pagefooter.page"));
            // A caller-supplied showSerialNumber takes precedence over the config. It must hold a
            // Boolean, because it is unboxed below.
            if(!inputParams.containsKey("showSerialNumber")) {
                inputParams.put("showSerialNumber",rfConfig.getReportShowSerialNumber());
            }
            inputParams.put("isFixedExportWidth",true);
            boolean showLogo = rfConfig.getReportShowLogo();
            boolean showSerialNo = (Boolean)inputParams.get("showSerialNumber");
            boolean showHyphen = rfConfig.getReportShowHyphen();
            Hashtable subReportTableProps = new Hashtable();
            ArrayList subReportsList =  listener.getSubreportDetails();
            ArrayList subReportsListTemp = new ArrayList();
            DateTimeUtil.getFormatPatternsMap(customerId);
            boolean flexWidth = true;
            int pageColumnWidth = 0;
            Hashtable commonMultipleValuesSids = new Hashtable();
            for(int i=0;i<subReportsList.size();i++){
                Hashtable subReportTableProp = new Hashtable();
                Properties prop = (Properties)subReportsList.get(i);
                String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));
                String name = (String)prop.get("NAME");
                String subreportFileName = (String)prop.get("FILE_NAME");
                String heading = rb.getString((String)prop.get("HEADING"));
                ArrayList subAttributeList = null;
                if(name.equals("NTFS")) {
                    subAttributeList = rfConfig.getSelectedColumnsPropList();
                }
                else {
                    subAttributeList = listener.getSubReportAttributes(subReportId,true);
                }
                Integer attributeId = null;
                Properties attributeProp = null;
                listener.updateAttributeList(null, subAttributeList);
                attributeProp = ListenerUtil.getAttributeProp(attributeId,subAttributeList);//Attribute Prop for the selected Attributes
                Hashtable multipleValuesSids = new Hashtable();//for group export;
                ArrayList rowList = listener.getACERows(subAttributeList, attributeProp, true, -1, -1,multipleValuesSids,crit,subReportId);
                reportLogger.log(Level.INFO,"ResultList count for "+name+" : "+rowList);
                // Only subreports that returned rows are kept in subReportsListTemp and used for
                // the group export. The first element of rowList is taken as that subreport's row
                // count.
                if(!rowList.isEmpty()) {
                    rowCount+=((Integer)rowList.get(0)).intValue();
                    subReportsListTemp.add(prop);
                    commonMultipleValuesSids.putAll(multipleValuesSids);
                    prop.put("ATTRIBUTE_LIST", subAttributeList);
                }
                Hashtable flexWidthTable = JRFieldDesignUtil.exportSettings();
                String fixedExportWidth = (String)flexWidthTable.get("FIXED_EXPORT_WIDTH") ;
                if((fixedExportWidth != null) && (fixedExportWidth.equalsIgnoreCase("TRUE"))) {
                    flexWidth = false;
                }
                // columnWidths is passed back in and reassigned on each pass, so widths carry
                // across subreports. The flexWidth flag, once false, stays false for the rest of
                // the loop.
                columnWidths = JRDesignUtil.calculateWidth(subAttributeList,saveas,null,columnWidths,-1, flexWidth, showSerialNo, false, rb);
                subReportTableProp = getSubReportTableColProps(subAttributeList, columnWidths , rb);
                subReportTableProp.put("heading", heading);
                // The page width is the widest subreport table. The 80 added after the loop is
                // extra width beyond the widest table, so a 700-wide table gives a page width of
                // 780.
                int pageWidth =  (Integer)subReportTableProp.get("pageWidth");
                if(pageColumnWidth < pageWidth) {
                    pageColumnWidth =  pageWidth;
                }
                subReportTableProps.put(name, subReportTableProp);
            }
            pageColumnWidth = pageColumnWidth + 80;
            inputParams.put("pageWidth",pageColumnWidth);
            int AddToPgNumber = 0;
            String reportFileName = rfConfig.getReportFileName();
            if(reportFileName == null || reportFileName.equals("")) {
                reportFileName = JRFieldDesignUtil.getReportName(reportName,rb,true);
            }
            else {
                reportFileName = JRFieldDesignUtil.applyReportFileNamePatterns(inputParams,reportFileName,JRFieldDesignUtil.getReportName(reportName,rb,true));
            }
            if(reportFileName != null) {
                String reportFileName1 =  reportFileName;
                Vector v = new Vector();
                String str1 = new String();
                // Every '/' is dropped from the file name so it cannot create a subdirectory. For
                // example, "a/b/c" becomes "abc".
                for(int i = 0; i < reportFileName1.length(); i++){
                    char c = '/';
                    if(reportFileName1.charAt(i) == c){
                        v.add(str1);
                        str1 = new String();
                    }
                    else{
                        str1 = str1 + reportFileName1.charAt(i);
                    }
                }
                v.add(str1);
                String name;
                String newreportFileName = "";
                for(int j = 0; j < v.size(); j++){
                    name = (String) v.elementAt(j);
                    newreportFileName = newreportFileName + name;
                }
                reportFileName = newreportFileName;
                if(SchedulerUtil.getDontCreateExtraFolder(schedule_id)){
                    String reportFileNameTemp = reportFileName ;
                    String scheduleName = SchedulerUtil.getSchedulerName(schedule_id);
                    scheduleName = CommonUtil.replaceFolderSplChars(scheduleName);  
                    // When the schedule writes straight into the folder, the schedule name and a
                    // timestamp are appended so runs do not collide. If overwrite is on, the
                    // timestamp is left off so each run replaces the previous file.
                    reportFileName = reportFileName + "_"+scheduleName+"_"+new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Long.valueOf(Calendar.getInstance().getTimeInMillis()));
                    if(SchedulerUtil.getFilesOverWrite(schedule_id)){
                        reportFileName = reportFileNameTemp+"_"+scheduleName ;
                    }
                }
                // A name still equal to the raw %REPORTNAME% placeholder falls back to the
                // localized report name.
                if(reportFileName.equalsIgnoreCase("%REPORTNAME%")){
                    reportFileName = JRFieldDesignUtil.getReportName(reportName,rb,true);
                }
                // CSVDE exports use the .csv extension. Any other format uses its own name in
                // lower case. The path is recorded only when no split mode is active, because
                // split modes add their own numbered names.
                String fileNameWithPath = dir + File.separator + reportFileName + "." + (saveas.equalsIgnoreCase("CSVDE") ? "csv" : saveas.toLowerCase());
                if(!exportBasedOnCount && !exportBasedOnInput) {
                fileList.add(fileNameWithPath);
                }
            }
            String password = PasswordUtil.getExportFilePassword(customerId);
            ArrayList list = new ArrayList();
            GroupResultRowsJRDataSource dataSource = null;
            NTFSReportsPdfExporter exporter = null;
            // A random number in the range 0-999 keeps the temporary file names of concurrent
            // exports apart. The print number then keeps files within this export unique.
            String tempPrintNamePrefix = basepath+"NTFSJrPrint_"+new Random().nextInt(1000)+"_";
            String tempPrintName = null;
            Integer resultCount = 0;
            Integer fileCount = 0;
            for(int i=0;i<inputList.size();i++) {
                Hashtable inputValues = (Hashtable)inputList.get(i);
                String inputName = (String)inputValues.get("INPUT_NAME");
                Long inputId = (Long)inputValues.get("INPUT_ID");
                inputName.substring(inputName.lastIndexOf("\\")+1,inputName.length());
                inputParams.put("title",rb.getString(listener.title)+" : "+inputName);
                list = listener.getGroupRowsExportData(inputValues, rfConfig.getSelectedColumnsPropList(), true,subReportsListTemp);
                reportLogger.log(Level.FINE,"Grouping thee data based on uniqueColValue - "+list.size());
                boolean addLogo = true;
                for(int j=0;j<list.size();j++) {
                    tempPrintName = tempPrintNamePrefix+currentJrPrintNo+".pdf";
                    ArrayList subList = (ArrayList) list.get(j);
                    reportLogger.log(Level.FINE,"Total no of unqiueColValue result in this print - "+subList.size());
                    dataSource = new GroupResultRowsJRDataSource(subList,showSerialNo,showHyphen,commonMultipleValuesSids,rb,customerId);
                    // AddToPgNumber is the total page count of the earlier temporary files. It is
                    // passed in so page numbering continues across the merged result.
                    inputParams.put("AddToPgNumber",AddToPgNumber); // No I18N
                    inputParams.put("addLogoAndTitle",showLogo); // No I18N
                    inputParams.put("showHyphen",showHyphen); // No I18N
                    exporter  = new NTFSReportsPdfExporter(tempPrintName);
                    int pageCount = exporter.exportreport(dataSource,inputParams,subReportTableProps);
                    resultCount = resultCount+dataSource.getTotalResultCount();
                    reportLogger.log(Level.FINE,"fillReportToFile completes...");
                    AddToPgNumber += pageCount;
                    printNameList.add(tempPrintName);
                    currentJrPrintNo++;
                    addLogo = false;
                    // The data source is closed after each group so database connections are not
                    // held across the whole export.
                    if(dataSource != null) {
                        dataSource.closeConnection();
                        dataSource = null;
                    }
                    // Row-limit split. Once the accumulated result count reaches the limit, the
                    // temporary PDFs written so far are merged into a numbered file and the count
                    // starts again. The count is checked only after a whole group is written, so a
                    // file can exceed the limit. For example, with a limit of 1000 and groups of
                    // 600 rows, the first file holds 1200 rows.
                    if(exportBasedOnCount && resultCount >= exportRowLimit) {
                        fileCount = fileCount + 1;
                        reportLogger.log(Level.FINE,"export temp file :: "+fileCount+" - "+resultCount);
                        String destFileName = dir+File.separator+reportFileName+"_"+fileCount.toString()+".pdf";
                        exporter  = new NTFSReportsPdfExporter(destFileName);
                        exporter.mergeFiles(printNameList,password);
                        // Temporary files are deleted once merged, and a fresh list starts the
                        // next batch.
                        FileManager.deleteFiles(printNameList);
                        fileList.add(destFileName);
                        printNameList = new ArrayList();
                        resultCount = 0;
                    }
                }
                if(!exportBasedOnCount && exportBasedOnInput && inputList.size() > 1) {
                    String destFileName = dir+File.separator+reportFileName+"_"+inputId.toString()+".pdf";
                    exporter  = new NTFSReportsPdfExporter(destFileName);
                    exporter.mergeFiles(printNameList,password);
                    FileManager.deleteFiles(printNameList);
                    fileList.add(destFileName);
                    printNameList = new ArrayList();
                }
            }
            // Leftover rows from the last partial batch go into one more numbered file. When the
            // row count reached the limit exactly on the last group, resultCount is already 0 and
            // no empty file is written.
            if(exportBasedOnCount && resultCount > 0) {
                fileCount = fileCount + 1;
                reportLogger.log(Level.FINE,"export temp file :: "+fileCount+" - "+resultCount);
                String destFileName = dir+File.separator+reportFileName+"_"+fileCount.toString()+".pdf";
                exporter  = new NTFSReportsPdfExporter(destFileName);
                exporter.mergeFiles(printNameList,password);
                FileManager.deleteFiles(printNameList);
                fileList.add(destFileName);
                printNameList = new ArrayList();
                resultCount = 0;
            }
            // The split modes have already produced their files, so the single merged file below
            // is skipped. In these modes the export row count and file name are not set on the
            // listener either.
            if(exportBasedOnCount || (exportBasedOnInput && inputList.size() > 1)) {
                reportLogger.log(Level.INFO,"NTFS group view result export completes...");
                return;
            }
            // Default mode: every temporary PDF is merged into one file. The password from
            // PasswordUtil is passed to the merge for every output file.
            String destFileName = dir+File.separator+reportFileName+".pdf";
            exporter  = new NTFSReportsPdfExporter(destFileName);
            exporter.mergeFiles(printNameList,password);
            FileManager.deleteFiles(printNameList);
            listener.setExportRowCount(rowCount);
            listener.setExportFileName(reportFileName);
            reportLogger.log(Level.INFO,"NTFS group view result export completes...");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
