/*
 * Runs queued compliance exports and collects their output into one zip per export. For export
 * modes 0 to 2, process first builds an overview file for each report group through
 * generateGroupExport: a JasperReports CSV or PDF, with a JFreeChart bar chart from createChart.
 * It then falls through into mode 3, unless a scheduled summary export returns early. Mode 3 sends
 * one export request per product through RestAPI, and trackStatus polls each product until it
 * finishes, unpacking the zips that come back. zipExportResult gathers every file in the shared
 * filesToBeZipped list into reportLocation plus the export name plus ".zip", and
 * addHistoryDataAndMailResult records and mails scheduled exports. The static font object is
 * shared by all instances and is reconfigured at the start of each process call.
 */
package com.calvodex.ads.fw.compliance.export;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.compliance.constants.ComplianceConstants;
import com.calvodex.ads.fw.compliance.handler.ComplianceHandler;
import com.calvodex.ads.fw.executors.queue.ConcurrentQueue;
import com.calvodex.ads.fw.export.ExportData;
import com.calvodex.ads.fw.export.ExportProcessor;
import com.calvodex.ads.fw.export.ExportStatusUpdater;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.ColumnArrangement;
import org.jfree.chart.block.FlowArrangement;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.VerticalAlignment;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker that takes ExportData items from the queue handed to ExportProcessor and does all the
 * work of each export on the calling thread. It blocks in sleep-and-poll loops for up to an hour
 * at a time.
 */
public class ComplianceExportProcessor extends ExportProcessor{

	public ComplianceExportProcessor(ConcurrentQueue<ExportData> queue) {
		super(queue);
	}
        /**
         * One hour in milliseconds (60 * 60 * 1000 = 3,600,000). It is the per-group wait limit in
         * generateGroupExport. In trackStatus it is the limit when there is no progress, and its
         * half (1,800,000 ms) is the limit when nothing has completed at all.
         */
        private long waitInterval = ( 60 * 60 * 1000 );
    /**
     * Pause in milliseconds between status polls, both for group overviews and for product
     * exports.
     */
    private long sleepInterval = 5000;
    /**
     * Read timeout handed to every RestAPI instance this class creates.
     */
    private int connectionReadTimeout = 50000;
    /**
     * Evaluated once at class load from the server.dir system property. Each export writes its
     * working files under reportLocation plus the export name, and the final archive sits beside
     * that directory as the export name plus ".zip".
     */
    private static String reportLocation = System.getProperty("server.dir") + File.separator + "Export" + File.separator;
    /**
     * Fallback PDF font, also used for the chart legend items in createChart.
     */
    private static String fontName = "Helvetica";
    /**
     * Fallback PDF encoding, used when the resource bundle is missing or has no pdf.encoding or
     * pdf.font translation.
     */
    private static String pdfEncoding = "CP1252";
    /**
     * Timestamp pattern made only of digits and underscores, so it can be placed directly into
     * generated file names.
     */
    private static FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy_MM_dd_HH_mm_ss");
    
    
    /**
     * Single static font shared by every export. process overwrites its encoding and font name
     * before generating, and generateGroupExport sets it as the default font of each JasperPrint.
     */
    private static JRDesignReportFont font = new JRDesignReportFont();
    
    /**
     * Runs one export from start to end. Items that are not ComplianceExportData are ignored. The
     * export status moves to STARTED here and is later upgraded to COMPLETED only from QUEUED or
     * STARTED, so any ERROR_OCCURED or INTERRUPTED set along the way remains visible.
     */
    @Override
	public void process(ExportData data) throws Exception
	{
            // Collects every file produced during this export, from both the group phase and the
            // product phase, for zipExportResult to pack and delete.
            ArrayList<File> filesToBeZipped = new ArrayList<>();
            if ( data instanceof ComplianceExportData)
            {
                    // A failed bundle lookup is only logged. rb then stays null, which selects the
                    // default font settings below and leaves group names untranslated.
                    ADSResourceBundle rb = null;                
                    try{rb = I18N.getInstance().getBundle(data.getLocale());}
                    catch (Exception ex) {ex.printStackTrace();}
                    
                    ComplianceExportData complianceExportData = ( ComplianceExportData ) data;
                    complianceExportData.getStatusUpdater().setExportStartTime(System.currentTimeMillis());
                    
                    int exportMode = complianceExportData.getExportMode();
                    
                    // A bundle that returns the key itself counts as having no translation for it.
                    // In that case, and when there is no bundle, the defaults Helvetica and CP1252
                    // apply.
                    if(rb == null || rb.getString("pdf.encoding").equalsIgnoreCase("pdf.encoding") || rb.getString("pdf.font").equalsIgnoreCase("pdf.font"))
                    {
                        font.setPdfEncoding(pdfEncoding);
                        font.setPdfFontName(fontName);
                    }
                    else
                    {
                        // CSV exports prefer the translated csv.encoding. It is still stored as
                        // the PDF encoding, because the same font object is applied to every
                        // JasperPrint whatever the output format.
                        if(complianceExportData.getStatusUpdater().getFormat() == ExportData.FORMAT.CSV && !rb.getString("csv.encoding").equalsIgnoreCase("csv.encoding")){
                            font.setPdfEncoding(rb.getString("csv.encoding"));
                        }
                        else
                            font.setPdfEncoding(rb.getString("pdf.encoding"));
                        font.setPdfFontName(rb.getString("pdf.font"));
                    }            
                    complianceExportData.getStatusUpdater().setExportStatus(ExportStatusUpdater.EXPORT_STATUS.STARTED);
                    switch ( exportMode )
                    {
                        // Modes 0, 1 and 2 share the group-overview path. There is no break, so
                        // control continues into case 3 unless the scheduled summary check below
                        // returns.
                        case 0:
                        case 1:
                        case 2:
                            {
                                // Entries are removed from this list as they finish or fail. The
                                // outer loop runs until it is empty.
                                ArrayList<JSONObject> reportGroupList = complianceExportData.getExportGroupData();
                                // Start of the one-hour wait window given to generateGroupExport.
                                // It is reset only after a failed single-criteria group or after a
                                // multi-criteria group. After a successful single-criteria group,
                                // the next group's wait still counts from this earlier start.
                                long startTime = System.currentTimeMillis();
                                while(reportGroupList.size() > 0)
                                {
                                    // The entry at the head is always removed, so the index is not advanced
                                    for(int j = 0; j < reportGroupList.size();)
                                    {
                                        JSONObject jsonObject = reportGroupList.get(j);
                                        // Groups without the flag are treated as single requests
                                        // and always take the single-criteria path below.
                                        boolean isMultipleRequest = jsonObject.optBoolean("IS_MULTIPLE_REQUEST",false);
                                        Long componentId = jsonObject.getLong("COMPONENT_ID");
                                        // Criteria are looked up by the group's component id. A
                                        // group with no entry in the map is dropped without
                                        // producing a file.
                                        JSONObject criteriaObject = complianceExportData.getReportGroupCriteriaMap().get(componentId);
                                        if(criteriaObject != null) 
                                        {
                                            JSONArray criteriaNameArray = criteriaObject.getJSONArray("CRITERIA_NAME");
                                            JSONArray criteriaArray = criteriaObject.getJSONArray("CRITERIA_LIST");
                                            String groupName = jsonObject.optString("GROUP_NAME");

                                            if(rb != null)
                                                groupName =  rb.getString(groupName);
                                            // Replaces characters that are unsuitable in file
                                            // names, since groupName becomes part of the output
                                            // file name. The hyphen is replaced as well; for
                                            // example, "A/B: C-D" becomes "A_B_ C_D".
                                            groupName = groupName.replaceAll("[\\[\\]\\\\~#%&*{}/:<>?|\"-]", "_");

                                            // The time zone id travels inside the group request
                                            // passed to ComplianceHandler.
                                            jsonObject.put("Timezone",complianceExportData.getTimeZone().getID());
                                            
                                            // By Java precedence this reads as (not scheduled and
                                            // not multi-tab) or not a multiple request. Only the
                                            // first criteria entry is used on this path, and an
                                            // empty criteria object drops the group without
                                            // exporting.
                                            if (!complianceExportData.isScheduled() && !complianceExportData.isMultiTabRequest() || !isMultipleRequest)
                                            {
                                                JSONObject reportCriteria=  criteriaArray.getJSONObject(0);
                                                if(reportCriteria.length() > 0 )
                                                {
                                                    jsonObject.put("REPORT_CRITERIA", reportCriteria);
                                                    // generateGroupExport returns true once group data
                                                    // was fetched, even if no file was written. It
                                                    // returns false on timeout, a FAILED status, null
                                                    // data or an interrupt.
                                                    if (generateGroupExport(complianceExportData,jsonObject,groupName,startTime,filesToBeZipped,null,data.getLocale()))
                                                    {
                                                        reportGroupList.remove(jsonObject);
                                                    }
                                                    else
                                                    {
                                                        // On failure the group is skipped and the next group
                                                        // gets a fresh wait window.
                                                        reportGroupList.remove(jsonObject);
                                                        startTime = System.currentTimeMillis();
                                                    }
                                                }
                                                else
                                                {
                                                    reportGroupList.remove(jsonObject);
                                                }
                                                // j is still 0 and the processed entry is gone, so
                                                // the loop moves on to the next group.
                                                continue;
                                            }
                                            
                                            // Produces one file per criteria entry, each labelled
                                            // with the criteria name at the same index. An empty
                                            // name array skips every criteria. A name array
                                            // shorter than the criteria array makes getString
                                            // throw a JSONException out of process.
                                            for ( int i = 0 ; i < criteriaArray.length() &&  criteriaNameArray.length() > 0  ; i++ ) {
                                                JSONObject reportCriteria = criteriaArray.getJSONObject(i);
                                                jsonObject.put("REPORT_CRITERIA", reportCriteria);
                                                String criteriaStringForExport = rb.getString("ads.compliance.export.criteria") + " " + 
                                                        criteriaNameArray.getString(i);
                                                // The result is ignored here: a criteria that times
                                                // out or fails simply yields no file, and the group
                                                // is removed afterwards either way.
                                                generateGroupExport(complianceExportData,jsonObject,groupName,startTime,filesToBeZipped,criteriaStringForExport,data.getLocale());
                                            }
                                            reportGroupList.remove(jsonObject);
                                            startTime = System.currentTimeMillis();
                                        }
                                        else
                                        {
                                            reportGroupList.remove(jsonObject);
                                        }
                                    }
                                }
                                // A scheduled summary export is complete once the overviews exist.
                                // It is zipped and mailed here, and process returns before any
                                // product request is sent in case 3.
                                if ( complianceExportData.isScheduled() ) {
                                    JSONObject scheduleExportData = complianceExportData.getScheduleExportData();
                                    String exportType = scheduleExportData.optString("EXPORT_TYPE", "REPORT_DETAILS");
                                    if(exportType.equalsIgnoreCase("REPORT_SUMMARY"))
                                    {
                                            zipExportResult(filesToBeZipped,complianceExportData.getStatusUpdater());
                                            addHistoryDataAndMailResult(complianceExportData);
                                            return;
                                    }
                                }
                            }
                        // Per-product export. The export data is keyed by product id strings, and
                        // each value holds a DATE object and a REPORT_LIST array.
                        case 3:
                            {
                                JSONObject exportData = complianceExportData.getExportData();
                                Iterator<String> itr = exportData.keys();
                                // One RestAPI instance serves the requests to all products in this
                                // loop.
                                RestAPI restAPI = new RestAPI(connectionReadTimeout); 
                                while ( itr.hasNext() ) 
                                {
                                    Properties params = complianceExportData.getRestAPIRequiredParams();
                                    // A key that is not a number throws NumberFormatException out
                                    // of process.
                                    Long productId = Long.parseLong(itr.next());
                                    JSONObject requestJSON = new JSONObject();
                                    requestJSON.put("PRODUCT_ID", productId);
                                    requestJSON.put("EXPORT_ID", complianceExportData.getExportId());
                                    JSONObject reportObject = exportData.optJSONObject(productId.toString());
                                    requestJSON.put("DATE", reportObject.optJSONObject("DATE"));
                                    requestJSON.put("FORMAT", complianceExportData.getStatusUpdater().getFormat().getValue());
                                    JSONArray reportList = reportObject.optJSONArray("REPORT_LIST");
                                    JSONArray newReportList= new JSONArray();
                                    // Expands each report into one entry per non-empty criteria.
                                    // The org.json constructor taking an object and key names
                                    // builds a new JSONObject, so each stored entry keeps its own
                                    // REPORT_CRITERIA even though report itself is overwritten on
                                    // the next pass.
                                    for ( int  i = 0; i < reportList.length(); i++ ){
                                        JSONObject report = reportList.getJSONObject(i);
                                        Long componentId  = report.getLong("COMPONENT_ID");
                                        JSONObject criteriaObject = complianceExportData.getReportGroupCriteriaMap().get(componentId);
                                        if(criteriaObject != null )
                                        {
                                            JSONArray criteriaArray = criteriaObject.getJSONArray("CRITERIA_LIST");
                                            for ( int j = 0 ; j < criteriaArray.length() ; j++ ) {
                                                JSONObject reportCriteriaObject = criteriaArray.getJSONObject(j);
                                                if(reportCriteriaObject.length() > 0 )
                                                {
                                                    report.put("REPORT_CRITERIA", reportCriteriaObject);
                                                    newReportList.put(new JSONObject(report,JSONUtil.getJSONKeys(report)));
                                                }
                                            }
                                        }
                                    }
                                    // A product whose reports all lack criteria gets no request.
                                    // Its id still stays in the export data, and trackStatus polls
                                    // it later.
                                    if(newReportList.length() > 0 ){
                                        requestJSON.put("Timezone",complianceExportData.getTimeZone().getID());
                                        requestJSON.put("REPORT_LIST", newReportList);
                                        // The request JSON is URL-encoded with the single-argument
                                        // URLEncoder.encode, which uses the platform default
                                        // charset.
                                        params.put("request", URLEncoder.encode(requestJSON.toString()));
                                        params.put("EXPORT_OPERATION", "EXPORT_REPORT");
                                        params.put("includeHeaders", "true");
                                        try{
                                            // Any failure of the request ends process with the
                                            // BaseStatusCode built for 7428. No status tracking or
                                            // zipping happens after that.
                                            restAPI.execute(productId, "COMPLIANCE_EXPORT", params);
                                        } catch(Exception e){
                                            throw BaseStatusCode.getBaseStatusCode(7428);
                                        }
                                    }
                                } 
                                // Creates the export working directory so that trackStatus can
                                // write each product's zip into it.
                                File file = new File(reportLocation + complianceExportData.getStatusUpdater().getExportName());
                                if(!file.exists())
                                    file.mkdirs();
                                // Blocks until every product has reported, a timeout has passed,
                                // or the count checks end the loop. Zipping and mailing happen
                                // inside trackStatus.
                                trackStatus(complianceExportData,filesToBeZipped);
                            }
                    }
            }
	}
    
    /**
     * Fetches a group's overview, waits for it to be ready, and turns it into a chart-backed CSV
     * or PDF file. Polling happens every sleepInterval until startTime plus waitInterval. Returns
     * false when the first fetch or any poll returns null, the status is FAILED, the wait times
     * out or the sleep is interrupted. Otherwise returns true and appends the file, if one was
     * written, to filesToBeZipped.
     */
    private boolean generateGroupExport(ComplianceExportData complianceExportData,JSONObject jsonObject, String groupName, Long startTime,ArrayList<File> filesToBeZipped,String criteriaStringForExport,Locale locale) throws JSONException, BaseStatusCode, JRException, IOException
    {
        ADSResourceBundle rb = null;                
        try{rb = I18N.getInstance().getBundle(locale);}
        catch (Exception ex) {ex.printStackTrace();}
        boolean exportFileCanBeGenerated = false;
        // GENERATE_NOW is true only for the first fetch and is cleared before any polling, so
        // every repeated fetch in the loop below is made with it false. The flag stays false on
        // the shared jsonObject afterwards.
        jsonObject.put("GENERATE_NOW",true);
        JSONObject complianceGroupData = ComplianceHandler.getReportGroupOverviewData(complianceExportData.getStatusUpdater().getUserId(), jsonObject, locale);
        jsonObject.put("GENERATE_NOW",false);
        if(complianceGroupData != null)
        {
            while (!exportFileCanBeGenerated)
            {
                // A response without REPORT_STATUS is treated as ready at once.
                if (complianceGroupData.has("REPORT_STATUS") && complianceGroupData.has("REPORT_STATUS"))
                {
                    ComplianceConstants.OnDemandReportStatus onDemandReportStatus = ComplianceConstants.OnDemandReportStatus.getOnDemandReportStatus(complianceGroupData.getString("REPORT_STATUS"));
                    // RUNNING, STARTED and NOT_STARTED keep the loop waiting. FAILED gives up, and
                    // any other status is treated as ready.
                    if (onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.RUNNING) || onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.STARTED)
                                                                    || onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.NOT_STARTED))
                    {
                        exportFileCanBeGenerated = false;
                        // Gives up once startTime plus one hour has passed. The caller then
                        // skips the group.
                        if (startTime + waitInterval < System.currentTimeMillis())
                            return false;
                        try{
                            // With a 5,000 ms sleep and a 3,600,000 ms window, a group is fetched
                            // at most about 720 times before the timeout check returns false.
                            Thread.sleep(sleepInterval);
                            complianceGroupData = ComplianceHandler.getReportGroupOverviewData(complianceExportData.getStatusUpdater().getUserId(), jsonObject, locale);
                            if (complianceGroupData == null)
                                return false;
                        }catch ( InterruptedException e ) {
                            e.printStackTrace();
                            // An interrupted sleep is logged and reported as failure, so the
                            // caller skips this group.
                            return false;
                        }
                    } 
                    else if(onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.FAILED))
                    {
                        return false;
                    }
                    else
                    {
                        exportFileCanBeGenerated = true;
                    }
                }
                else
                {
                    exportFileCanBeGenerated = true;
                }
            }
            // Always true at this point, because the wait loop exits only by setting the flag or
            // by returning.
            if ( exportFileCanBeGenerated )
            {
                // A missing or empty RESPONSE_DATA yields no file, but the method still reports
                // success.
                JSONArray groupDataArray = complianceGroupData.optJSONArray("RESPONSE_DATA");
                if(groupDataArray != null && groupDataArray.length() > 0)
                {
                    List<Map<String,Object>> dataList = new ArrayList<>();
                    Map<String,Object> params = new HashMap<String,Object>();
                    for( int i = 0 ; i < groupDataArray.length(); i++ )
                    {
                        Map<String,Object> dataObject = new HashMap<String,Object>();
                        JSONObject reportObject = groupDataArray.optJSONObject(i);
                        if ( reportObject != null )
                        {
                            String reportName = reportObject.optString("EXPORT_REPORT_NAME");
                            
                            // Report names are used as bundle keys when a bundle is available.
                            // Without one, the raw EXPORT_REPORT_NAME is shown.
                            if(rb != null)
                                reportName = rb.getString(reportName);
                            
                            dataObject.put("REPORT_NAME", reportName);
                            // COUNT is kept as a string so createChart can parse whole or decimal
                            // numbers. A missing COUNT becomes "0", and a numeric 12.5 becomes
                            // "12.5".
                            String count = "0";
                            if (reportObject.has("COUNT"))
                            {
                                count = reportObject.opt("COUNT").toString();
                            }
                            dataObject.put("COUNT", count);
                            dataList.add(dataObject);
                        }
                    }
                    if ( dataList.size() > 0 )
                    {
                        // null when no count is above zero. The image parameter is then left out,
                        // and a height and width of 0 are passed to the report design.
                        BufferedImage imageFile = createChart(dataList);
                        JRMapCollectionDataSource jrMapCollectionDataSource = new JRMapCollectionDataSource(dataList);
                        params.put("RESPONSE_DATA", jrMapCollectionDataSource);
                        int imageHeight = 0,imageWidth = 0;
                        if ( imageFile != null )
                        {
                            params.put("REPORT_IMAGE", imageFile);
                            imageHeight = imageFile.getHeight();
                            imageWidth = imageFile.getWidth();
                        }
                        if(criteriaStringForExport == null)
                            criteriaStringForExport = "";
                        // The design is built for each call from the group name, the criteria
                        // label and the chart size, then compiled and filled with the rows and the
                        // chart image.
                        JasperDesign jasperDesign = ComplianceJasperModel.getCategoryJasperDesign(groupName,criteriaStringForExport, imageHeight, imageWidth);
                        JasperReport report = JasperCompileManager.compileReport(jasperDesign);
                        JasperPrint print = JasperFillManager.fillReport(report, params);
                        // Applies the shared font configured in process, so the encoding chosen
                        // there governs this report.
                        print.setDefaultFont(font);
                        File reportLocationObject = new File(reportLocation + complianceExportData.getStatusUpdater().getExportName());
                        reportLocationObject.mkdirs();
                        String destinationFile;
                        if(complianceExportData.getStatusUpdater().getFormat() == ExportData.FORMAT.CSV)
                        {
                            // Name pattern: group name, "_overview_", the timestamp, "__",
                            // System.nanoTime() and the lowercased format value as extension. The
                            // nanoTime part keeps files for several criteria of the same group
                            // apart when they are made within the same second.
                            destinationFile = reportLocation + complianceExportData.getStatusUpdater().getExportName() + File.separator + groupName
                                                            + "_overview_" + dateFormat.format(System.currentTimeMillis()) + "__" + System.nanoTime() 
                                                            + "." + complianceExportData.getStatusUpdater().getFormat().getValue().toLowerCase();
                            JRCsvExporter jrExporter = new JRCsvExporter();
                            OutputStream out = null;
                            try
                            {
                                // The stream is always closed in finally, and any exporter failure
                                // is rethrown to the caller of process.
                                out = new FileOutputStream(new File ( destinationFile ));
                                jrExporter.setParameter(JRExporterParameter.JASPER_PRINT,print);
                                jrExporter.setParameter(JRExporterParameter.OUTPUT_STREAM,out);
                                jrExporter.exportReport();
                            }
                            catch (Throwable th) {
                               throw  th;
                           } finally {
                               if ( out != null )
                               out.close();
                           }
                        }
                        else
                        {
                            // Every format other than CSV is rendered by the PDF exporter. The
                            // extension still comes from the format's own value, lowercased.
                            destinationFile = reportLocation + complianceExportData.getStatusUpdater().getExportName() + File.separator + groupName
                                                            + "_overview_" + dateFormat.format(System.currentTimeMillis()) + "__" + System.nanoTime() 
                                                            + "." + complianceExportData.getStatusUpdater().getFormat().getValue().toLowerCase();
                            JRPdfExporter exporter = new JRPdfExporter();		        
                            exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, destinationFile);
                            exporter.setParameter(JRExporterParameter.JASPER_PRINT, print); 
                            exporter.exportReport();
                        }
                        // Recorded only after the exporter returns, so a file that failed to
                        // export is never queued for zipping.
                        filesToBeZipped.add(new File(destinationFile));
                    }
                }
                if ( complianceExportData.isScheduled() ) {
                    JSONObject scheduleExportData = complianceExportData.getScheduleExportData();
                    String exportType = scheduleExportData.optString("EXPORT_TYPE", "REPORT_DETAILS");
                    if ( exportType.equalsIgnoreCase("REPORT_SUMMARY") )
                    {
                        // For scheduled summaries each ready group counts as one completed unit,
                        // including groups that produced no file. These counts are what
                        // trackStatus starts from.
                        complianceExportData.getStatusUpdater().setCompletedCount(complianceExportData.getStatusUpdater().getCompletedCount() + 1);
                    }
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Returns a 400 by 200 RGB image of a vertical bar chart with one series per report, all in a
     * single category. Returns null when no count is above zero. Each count is parsed as an
     * Integer and falls back to Double, so "7" and "2.5" both plot. Text that is neither throws
     * NumberFormatException. For example, counts "3" and "0" give a chart, while "0" and "0.0"
     * give null.
     */
    private BufferedImage createChart(List<Map<String,Object>> dataList) 
    {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        boolean isDataExists = false;
        for (Map<String,Object> data : dataList) 
        {
            String reportName = data.get("REPORT_NAME").toString();
            String count = data.get("COUNT").toString();
            try {
                Integer value = Integer.valueOf(count);
                if(value > 0 && !isDataExists)
                    isDataExists = true;
                dataset.setValue(value, reportName, "");
            } catch(Exception ex) {
                Double value = Double.valueOf(count);
                if(value > 0 && !isDataExists)
                    isDataExists = true;
                dataset.setValue(value, reportName, "");
            }
        }
        if(!isDataExists)
            return null;
        JFreeChart jfreechart = ChartFactory.createBarChart("", "Reports", "Count", dataset, PlotOrientation.VERTICAL, true, true, false);
        CategoryPlot plot = jfreechart.getCategoryPlot();
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
        plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
        BarRenderer br=(BarRenderer)plot.getRenderer();
        // Caps each bar at 10% of the axis length, so a chart with only a few reports does not get
        // very wide bars.
        br.setMaximumBarWidth(0.100000);
        // The default legend is replaced by one at the bottom, whose items flow left-aligned with
        // a 20-pixel horizontal gap, in the fallback font at 10 points.
        jfreechart.removeLegend();
        FlowArrangement hlayout = new FlowArrangement(HorizontalAlignment.LEFT,VerticalAlignment.CENTER,20,0);
        LegendTitle legend = new LegendTitle(plot,hlayout,new ColumnArrangement());
        legend.setPosition(RectangleEdge.BOTTOM);
        legend.setItemFont(new Font(fontName, Font.PLAIN , 10));
        jfreechart.addLegend(legend);
        BufferedImage img=new BufferedImage( 400 , 200,BufferedImage.TYPE_INT_RGB );
        Graphics2D g2 = img.createGraphics(); 
        jfreechart.draw(g2,new Rectangle2D.Double(0, 0, 400, 200)); 
        // The graphics context is released once the chart is drawn, and the finished image is what
        // gets embedded in the report.
        g2.dispose();
        return img;
    }
    
    /**
     * Polls every product in the export data with GET_STATUS every sleepInterval. For each
     * completed product it writes the returned bytes as a zip and unpacks it, or keeps it as a
     * whole, and adds the results to filesToBeZipped. Completions are counted through the status
     * updater. Gives up with INTERRUPTED after half of waitInterval with nothing completed, or
     * after a full waitInterval without new completions. Zips and mails only when the last
     * completed-count snapshot equals the total count.
     */
    private void trackStatus(ComplianceExportData complianceExportData,ArrayList<File> filesToBeZipped) 
    {
        JSONObject exportData = complianceExportData.getExportData();
        Iterator<String> productIdsIterator = exportData.keys();
        // The keys are copied into a list so that finished products can be removed while the rest
        // keep being polled.
        List<String> productIdsList = new ArrayList<>();
        while(productIdsIterator.hasNext())
        {
            productIdsList.add(productIdsIterator.next());
        }
        ExportStatusUpdater exportStatusUpdater = complianceExportData.getStatusUpdater();
        // Snapshot used to detect progress between rounds. It starts from whatever count the group
        // phase left, which can already be above zero.
        long completedCount = exportStatusUpdater.getCompletedCount();
        long startTime = System.currentTimeMillis();
        while(productIdsList.size() > 0)
        {
            // The index only advances when the current product stays in the list
            for(int i = 0; i < productIdsList.size();)
            {
                String productIdString = productIdsList.get(i);
                // Null and "0" ids are skipped but never removed, so while such an id is present
                // the outer loop can end only through the count checks below.
                if(productIdString == null || "0".equals(productIdString))
                {
                    i++;
                    continue;
                }
                JSONObject requestJSON = new JSONObject();
                Long productId = Long.parseLong(productIdString);
                RestAPI restAPI = new RestAPI(connectionReadTimeout);        
                Properties params = complianceExportData.getRestAPIRequiredParams();
                try 
                {
                    requestJSON.put("EXPORT_OPERATION", "GET_STATUS");
                    requestJSON.put("EXPORT_ID", complianceExportData.getExportId());
                    params.put("request", URLEncoder.encode(requestJSON.toString()));
                    params.put("includeHeaders", "true");
                    // The response body holds the product's export zip, while the status comes
                    // from the response headers under the lowercased key export_status.
                    byte[] returnresponse = restAPI.getConnectionData(productId, "COMPLIANCE_EXPORT", params);
                    JSONObject returnJSON = restAPI.getResponseHeaders();
                    if (returnJSON != null && returnJSON.has("EXPORT_STATUS".toLowerCase()))
                    {
                        String status = returnJSON.getString("EXPORT_STATUS".toLowerCase());
                        if (status.equalsIgnoreCase("completed"))
                        {
                            // Removing the product shifts the next id into index i. That is why
                            // the branches below continue without advancing i.
                            productIdsList.remove(productIdString);
                            String filePath = exportStatusUpdater.getExportName();
                            // Example: export name E1 and product name P give reportLocation plus
                            // "E1/E1_P.zip", inside the export working directory.
                            Path path = Paths.get(reportLocation + filePath + File.separator + exportStatusUpdater.getExportName() + "_" + CommonUtil.getProductName(productId) + ".zip");
                            Files.write(path, returnresponse, StandardOpenOption.CREATE);
                            File file = path.toFile();
                            // zip4j is used here only to check whether the downloaded file is a
                            // valid zip and whether it is encrypted.
                            ZipFile zipFileEncryption = new ZipFile(file.getAbsolutePath());
                            // A valid, unencrypted zip is unpacked entry by entry into the working
                            // directory. An encrypted one is kept whole. An invalid one counts as
                            // done but marks the export ERROR_OCCURED.
                            if (file.exists() && zipFileEncryption.isValidZipFile() && !zipFileEncryption.isEncrypted())
                            {
                                try
                                {
                                    java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(file);
                                    try {
                                        for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) 
                                        {
                                            ZipEntry entry = entries.nextElement();
                                            String fileName = entry.getName();
                                            String exractedfile = reportLocation + filePath + File.separator + fileName;
                                            // Skip entries that would be extracted outside the export directory
                                            if (!Paths.get(exractedfile).normalize().startsWith(Paths.get(reportLocation + filePath).normalize()))
                                            {
                                                continue;
                                            }
                                            // The product zip is opened as a zip file system once
                                            // per entry, in order to copy that entry out.
                                            try (FileSystem  zipfs = FileSystems.newFileSystem(path, (ClassLoader) null)) {
                                                Path externalFile = Paths.get(exractedfile);
                                                int count = 0;
                                                String actualName = null;
                                                String extension = null;
                                                // Avoids name collisions by adding a counter before
                                                // the extension. If report.csv already exists, the
                                                // entry is written as report(0).csv, then
                                                // report(1).csv, and so on.
                                                while (externalFile.toFile().exists()) 
                                                {
                                                    if(actualName == null && extension == null)
                                                    {
                                                        actualName = FilenameUtils.getBaseName(fileName);
                                                        extension = FilenameUtils.getExtension(fileName);
                                                    }
                                                    exractedfile = reportLocation + filePath + File.separator + actualName + "(" + count + ")." + extension;
                                                    externalFile = Paths.get(exractedfile);
                                                    count++;
                                                }
                                                Path pathInZipfile = zipfs.getPath(fileName);
                                                Files.copy(pathInZipfile, externalFile, StandardCopyOption.REPLACE_EXISTING);
                                                // Only the extracted files are queued. The
                                                // downloaded product zip stays in the working
                                                // directory until zipExportResult clears that
                                                // directory.
                                                filesToBeZipped.add(new File(exractedfile));
                                            }
                                        }
                                    } catch (Throwable th) {
                                        throw  th;
                                    } finally {
                                        if ( zipFile != null ) {
                                            zipFile.close();
                                        }
                                    }
                                } catch (ZipException ex) {
                                    // A zip the JDK cannot open is only logged. The product still
                                    // counts as completed below.
                                    ex.printStackTrace();
                                }
                                exportStatusUpdater.setCompletedCount(exportStatusUpdater.getCompletedCount() + 1);
                            }
                            else if(zipFileEncryption.isValidZipFile() && zipFileEncryption.isEncrypted())
                            {
                                filesToBeZipped.add(file);
                                exportStatusUpdater.setCompletedCount(exportStatusUpdater.getCompletedCount() + 1);
                            }
                            else if(!zipFileEncryption.isValidZipFile())
                            {
                                exportStatusUpdater.setCompletedCount(exportStatusUpdater.getCompletedCount() + 1);
                                exportStatusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.ERROR_OCCURED);
                            }
                            // The product was already removed above, so i stays where it is.
                            continue;
                        }
                        else if(status.equalsIgnoreCase("failed"))
                        {
                            productIdsList.remove(productIdString);
                            exportStatusUpdater.setCompletedCount(exportStatusUpdater.getCompletedCount() + 1);
                            exportStatusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.ERROR_OCCURED);
                            continue;
                        }
                    }
                    else
                    {
                        exportStatusUpdater.setCompletedCount(exportStatusUpdater.getCompletedCount() + 1);
                        exportStatusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.ERROR_OCCURED);
                    }
                } 
                catch (Exception ex) 
                {
                    // Any failure of a single poll is logged, counted and marked as an error. The
                    // product remains in the list for the next round.
                    ex.printStackTrace();
                    exportStatusUpdater.setCompletedCount(exportStatusUpdater.getCompletedCount() + 1);
                    exportStatusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.ERROR_OCCURED);
                }
                i++;
            }
            // Example: with a total of 3, one round completes two products, so the count goes 0 to
            // 2, and the snapshot and timer are reset. The next round completes the third product:
            // the old snapshot 2 is not equal to the total, so the snapshot becomes 3, the list is
            // now empty, and the check after the loop zips.
            if(exportStatusUpdater.getCompletedCount() == 0)
            {
                // Nothing has completed at all, so the shorter limit of half of waitInterval
                // (1,800,000 ms) applies.
                if ((startTime + (waitInterval/2)) < System.currentTimeMillis())
                {
                    exportStatusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.INTERRUPTED);
                    return;
                }
            }
            else
            {
                if(completedCount == exportStatusUpdater.getCompletedCount())
                {
                    if ((startTime + waitInterval) < System.currentTimeMillis())
                    {
                        exportStatusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.INTERRUPTED);
                        return;
                    }
                }
                else
                {
                    // Compares the snapshot from before this round, not the new count, so a break
                    // here needs the total to have already been reached in an earlier round.
                    if(completedCount == exportStatusUpdater.getTotalCount())
                    {
                        break;
                    }
                    completedCount = exportStatusUpdater.getCompletedCount();
                    startTime = System.currentTimeMillis();
                }
            }
            try{
                // An interrupted sleep is only logged, and polling continues with the next round.
                Thread.sleep(sleepInterval);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A run that ends on a timeout has already returned. One that ends with a count different
        // from the total also skips zipping and mailing.
        if(completedCount == exportStatusUpdater.getTotalCount())
        {
            zipExportResult(filesToBeZipped,exportStatusUpdater);
            addHistoryDataAndMailResult(complianceExportData);
        }
    }
    
    /**
     * Packs the collected files into reportLocation plus the export name plus ".zip" and sets the
     * export link. If the archive does not exist yet and the only collected file is an encrypted
     * zip, that file is renamed into place instead. Otherwise a new archive is created, or an
     * existing one is reused and added to. Returns false and, for zip failures, sets ERROR_OCCURED
     * when something fails. An empty list yields a nearly empty archive, marked COMPLETED.
     */
    private boolean zipExportResult(ArrayList<File> filesToBeZipped, ExportStatusUpdater exportStatusUpdater)
    {
        String fileName = reportLocation + exportStatusUpdater.getExportName() + ".zip";
        Path destinationPath = Paths.get(fileName);
        File destinationFile = destinationPath.toFile();
        if (!destinationFile.exists())
        {
            if (filesToBeZipped != null && filesToBeZipped.size() == 1)
            {
                File file = filesToBeZipped.get(0);
                try {
                    // An encrypted zip cannot be repacked here, so a single one is moved into
                    // place unchanged as the final archive.
                    if("zip".equalsIgnoreCase(FilenameUtils.getExtension(file.getAbsolutePath()))){
                        ZipFile zipFileEncryption = new ZipFile(file.getAbsolutePath());
                        if (zipFileEncryption.isEncrypted()){
                            file.renameTo(destinationFile);
                            exportStatusUpdater.setExportLink(destinationPath.toString());
                            if ( exportStatusUpdater.getExportStatus() == ExportStatusUpdater.EXPORT_STATUS.QUEUED ||  
                                    exportStatusUpdater.getExportStatus() == ExportStatusUpdater.EXPORT_STATUS.STARTED )
                                    exportStatusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.COMPLETED);
                            return true;
                        }
                    }
                } catch (net.lingala.zip4j.exception.ZipException e){
                    exportStatusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.ERROR_OCCURED);
                    e.printStackTrace();
                    return false;
                }
            }
            try {
               // Creates the file and writes a minimal zip archive into it before it is opened as
               // a zip file system below.
               Files.createFile(destinationPath);
               ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destinationFile));
               out.putNextEntry(new ZipEntry(""));
               out.closeEntry();
               out.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        if (filesToBeZipped != null)
        {
            try 
            {
                // The zip file system provider writes the added entries into the archive when the
                // file system is closed at the end of this block.
                try (FileSystem zipfs = FileSystems.newFileSystem(destinationPath, (ClassLoader) null)) {
                    String parentDirectory = null;
                    for ( File file : filesToBeZipped )
                    {
                        // Every collected file lies in the export working directory, so the parent
                        // of the first file is taken to be that directory for the cleanup below.
                        if(parentDirectory == null)
                            parentDirectory = file.getParent();
                        Path externalFile = Paths.get(file.getAbsolutePath());
                        Path pathInZipfile = zipfs.getPath(file.getName());
                        // Entries are named by the file's simple name at the archive root, so two
                        // files with the same name overwrite each other. Each source is deleted
                        // right after it is copied.
                        Files.copy(externalFile, pathInZipfile, StandardCopyOption.REPLACE_EXISTING);                                  
                        Files.deleteIfExists(externalFile);
                    }
                    exportStatusUpdater.setExportLink(destinationPath.toString());
                    if(parentDirectory != null)
                    {
                        File parentFile = new File(parentDirectory);
                        if(parentFile.isDirectory())
                        {
                            // File.delete removes plain files and empty folders only. If anything
                            // remains, deleteIfExists on the directory throws
                            // DirectoryNotEmptyException, which the IOException handler turns into
                            // ERROR_OCCURED.
                            File[] reportFiles = parentFile.listFiles();
                            for(File slcFile : reportFiles)
                            {
                                slcFile.delete();
                            }
                        }
                        else
                        {
                           parentFile.delete();
                        }                        
                        Files.deleteIfExists(Paths.get(parentDirectory));
                    }
                    // Only a still-running status becomes COMPLETED, so an earlier ERROR_OCCURED
                    // survives even though the archive was written.
                    if(exportStatusUpdater.getExportStatus() == ExportStatusUpdater.EXPORT_STATUS.QUEUED || exportStatusUpdater.getExportStatus() == ExportStatusUpdater.EXPORT_STATUS.STARTED)
                        exportStatusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.COMPLETED);
                }
            } catch (IOException e) 
            {
                exportStatusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.ERROR_OCCURED);
                e.printStackTrace();
                return false;
            } 
        }
        return true;
    }
    
    /**
     * Acts only for scheduled exports. It adds an ExportScheduleHistory row with the download
     * link, export id and schedule window, then mails the final zip when mail is configured and
     * the schedule has an EMAIL_ADDRESS. Any exception is only logged. Because both steps share
     * one try, a failed history insert also stops the mail.
     */
    private void addHistoryDataAndMailResult(ComplianceExportData complianceExportData)
    {
        if (complianceExportData.isScheduled())
        {
            JSONObject scheduleExportData = complianceExportData.getScheduleExportData();
            ExportStatusUpdater exportStatusUpdater = complianceExportData.getStatusUpdater();
            try {
                ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(complianceExportData.getLocale());
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();                                            
                Row historyTableRow = new Row("ExportScheduleHistory");
                historyTableRow.set("DOWNLOAD_PATH", exportStatusUpdater.getExportLink());
                historyTableRow.set("EXPORT_ID",complianceExportData.getExportId());
                // JSONObject.get throws when a key is absent, so a schedule without start or end
                // times produces neither a history row nor a mail.
                historyTableRow.set("EXPORT_START_TIME", scheduleExportData.get("EXPORT_START_TIME"));
                historyTableRow.set("EXPORT_END_TIME", scheduleExportData.get("EXPORT_END_TIME"));
                dataObject.addRow(historyTableRow);  
                CommonUtil.getPersistence().add(dataObject); 
                if (MailHandler.isMailConfigured() && scheduleExportData.has("EMAIL_ADDRESS"))
                {
                    String toEmailAddress = scheduleExportData.getString("EMAIL_ADDRESS");
                    // The subject and message fall back to the bundle's default texts when the
                    // schedule does not supply them.
                    String emailSubject = scheduleExportData.optString("EMAIL_SUBJECT", resourceBundle.getString("ads.compliance.export.default_subject"));
                    String emailMessage = scheduleExportData.optString("EMAIL_MESSAGE", resourceBundle.getString("ads.compliance.export.default_message"));
                    JSONObject mailProperties = new JSONObject();
                    mailProperties.put("TO_ADDRESSES", toEmailAddress);
                    mailProperties.put("SUBJECT", emailSubject);
                    mailProperties.put("MESSAGE", emailMessage);
                    mailProperties.put("FILE_NAME", exportStatusUpdater.getExportName()+".zip");
                    mailProperties.put("ATTACHMENT_NAME", exportStatusUpdater.getExportName());
                    // Points at the same archive path that zipExportResult builds, so the
                    // attachment is the final zip for this export.
                    mailProperties.put("DIRECTORY_PATH", reportLocation + exportStatusUpdater.getExportName() + ".zip");
                    mailProperties.put("ATTACHMENT_TYPE", "ZIP");
                    MailAction.sendMail(mailProperties);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
