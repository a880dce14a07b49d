/*
 * Exports a report's rows for a list of objects into files in dir, zipped where the settings ask
 * for it. exportReportResult loads the report's jrxml design, adds localized labels and display
 * options to inputParams, sizes the columns and compiles the design. It then works through
 * objectIds in batches: getRowsForAttachment fetches each batch, a ReportJRDataSource wraps it,
 * and ReportExportUtil writes it to temporary Jasper print files that exportReport finally turns
 * into the requested format. The multipleValuesSids table is rebuilt for each batch;
 * getRowsForAttachment seeds it and the ReportHandler and ReportResultUtil calls process it before
 * the data source reads it.
 */
package com.adventnet.sym.adsm.common.webclient.automation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.webclient.reports.JRArrayList;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportJRDataSource;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ZipUtility;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.json.JSONObject;

public class AutomationNotificationExportListener
{
    /**
     * First serial number passed to every ReportJRDataSource and batch write, so numbering starts
     * here when serial numbers are shown.
     */
    public int STARTING_SERIAL_NUMBER = 1;
    
    /**
     * Returns true once the report is exported, and zipped where required, or false if any step
     * throws; errors are only printed. format may carry a suffix after an underscore, which is
     * split off before use.
     */
    public boolean exportReportResult(AdventNetResourceBundle rb, String attachmentType, String format, HashMap inputParams,String reportList,Long schedule_id,String dir,Long loginId,Long[] objectIds,Integer reportId,String baseTableName, String columnName, JSONObject userProperties)
    {
      JRDesignBand detailBand = null;
      JRDesignBand headerBand = null;
      String reportFilePath = null;
      String reportFileName=null;
      String productHome = null;

      try
      {
         Locale locale = rb.getLocale();
         // A zero report id falls back to report 15, the same id used below for default columns; a
         // null reportId throws on unboxing and the method returns false.
         reportId = reportId == 0 ? 15 : reportId;
         DataObject obj = ReportHandler.getReportDetails(reportId);
         Row r = obj.getFirstRow("ADSMReports");
         reportFileName = (String) r.get("REPORT_FILE_NAME");
         String reportName =  (String) r.get("REPORT_NAME");
         // product.home is preferred, with server.home used when it is unset.
         productHome = System.getProperty("product.home");
         String tempJRReportFileName=null;
         int addPageCount =0;
         if(productHome == null)
         {
            productHome = System.getProperty("server.home");
         }
         ReportFilterConfig rfConfig =null;
         String basepath = productHome + File.separator+"bin"+File.separator+".."+
         File.separator+"webapps"+File.separator+"adsm"+File.separator;
         reportFilePath = basepath+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;
         // reportFileName holds the full jrxml path only until the design is loaded; it is then
         // reused for the output file name.
         reportFileName = basepath+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;

         // Temporary print files share a prefix made of the schedule id and a random number below
         // 1000, e.g. .../temp/jaspertemp/42_517_ for schedule 42; mkdirs creates the folder when
         // it is absent.
         String tmpJRReportFilePrefix = productHome + File.separator+"temp"
         +File.separator+"jaspertemp"+File.separator+ schedule_id +"_"+new SecureRandom().nextInt(1000)+"_";
         File file = new File(productHome + File.separator+"temp"+File.separator+"jaspertemp");
         file.mkdirs();
         String reportType = "summary";
         // A format such as pdf_detail is split into format pdf and reportType detail, and only
         // the part before the underscore drives the export.
         if(format.contains("_")){
             String[] parts = format.split("_");
             format = parts[0];
             reportType = parts[1];
         }
         if(rfConfig == null){  
            rfConfig = new ReportFilterConfig();
            rfConfig.setRb(rb);
            // init loads the filter settings for this report, schedule and login, which supply the
            // logo, serial number and file name defaults below.
            rfConfig.init(reportId,schedule_id,loginId);
         }

         ArrayList attributelist=new ArrayList();
         ArrayList columnList = WFAttributeHandler.getInstance().getWFRequestDisplayColumns(reportId, new Long(1), false);
         // A report with no display columns uses the columns of report 15.
         if(columnList.size() == 0){
             columnList = WFAttributeHandler.getInstance().getWFRequestDisplayColumns(15, new Long(1), false);
         }
         // Each column map is copied into a Properties object because getRowsForAttachment casts
         // every attribute to Properties.
         for(int i=0;i<columnList.size();i++){
            HashMap attributes = (HashMap)columnList.get(i);
            Properties p = new Properties();
            p.putAll(attributes);
            attributelist.add(p);
         }
         String domainName = (String) inputParams.get("domainName");

         JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
         jasperDesign.setName(JRFieldDesignUtil.getReportName(reportName,rb));

         // Only the string true gives the notification profile title; any other value gets a blank
         // title.
         if(reportList.equals("true")){
            inputParams.put("title", rb.getString("admp.admin.notification_profile.notificationProfile"));
         }else{
             inputParams.put("title", " ");
         }

         inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
         inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
         inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
         inputParams.put("isInline", false);
         // Values the caller already put in inputParams take precedence over the filter
         // configuration.
         if(!inputParams.containsKey("showLogo")){
            inputParams.put("showLogo", rfConfig.getReportShowLogo());
         }
         if(!inputParams.containsKey("showSerialNumber")){
            inputParams.put("showSerialNumber", rfConfig.getReportShowSerialNumber());
         }
         // showSerialNumber must be a Boolean, or the cast and unboxing throw and the method
         // returns false.
         boolean showSerialNo = (Boolean) inputParams.get("showSerialNumber");

         reportFileName = rfConfig.getReportFileName();

         // With no configured name, the name is derived from the report name; otherwise the
         // configured pattern is expanded with inputParams, and the derived name is passed in as
         // well.
         if(reportFileName == null || reportFileName.equals("")){

            reportFileName = JRFieldDesignUtil.getReportName(reportName,rb,true);
         }else{
            reportFileName = JRFieldDesignUtil.applyReportFileNamePatterns(inputParams,reportFileName,JRFieldDesignUtil.getReportName(reportName,rb,true));
         }
         if(reportFileName != null)
         {
               String fileNameCopy = reportFileName;
               Vector v = new Vector();
               String segment = new String();
               // Every slash is dropped by splitting the name on it and rejoining the pieces, e.g.
               // Users/Locked becomes UsersLocked.
               for(int i = 0; i < fileNameCopy.length(); i++)
               {
                  char c = '/';
                  if(fileNameCopy.charAt(i) ==  c)
                  {
                     v.add(segment);
                     segment = new String();
                  }
                  else
                  {
                     segment = segment + fileNameCopy.charAt(i);
                  }
               }
               v.add(segment);
               String newreportFileName = "";
               for(int j = 0; j < v.size() ; j++)
               {
                  String name = (String)v.elementAt(j);
                  newreportFileName =newreportFileName+name;
               }
               reportFileName = newreportFileName;
         }
         JRFieldDesignUtil.alignBands(format , jasperDesign , inputParams);
         JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(format, jasperDesign, locale , loginId);
         headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
         // The column header is cloned before fillBand edits it, which keeps an untouched copy for
         // CSV and single-sheet output.
         JRDesignBand defaultHeaderBand = (JRDesignBand)headerBand.clone();
         detailBand = (JRDesignBand) jasperDesign.getDetail();

         Hashtable exportParams = JRFieldDesignUtil.exportSettings();
         boolean isSingleSheet = false;
         // Batch size: an EXPORT_PER_ROW_COUNT of 0 or -1, or none at all, means 20000 objects for
         // xls formats and 5000 otherwise, while any other value, e.g. 3000, is used as is. A
         // value of -1 with an xls format also puts all rows on one sheet.
         int exportPerRowCount = exportParams.get("EXPORT_PER_ROW_COUNT") != null ? Integer.parseInt((String)exportParams.get("EXPORT_PER_ROW_COUNT")) : 0;
         int numberOfObjects = exportPerRowCount == 0 || exportPerRowCount == -1 ? format.toLowerCase().indexOf("xls") != -1 ? 20000 : 5000 : exportPerRowCount;
         if((format.toLowerCase().indexOf("xls") != -1) && (exportPerRowCount == -1))
         {
            isSingleSheet = true;
         }

         String tableKey = "UNIQUE_ID";
         // O365 reports key their multiple-value lookups on the O365 table key instead of
         // UNIQUE_ID.
         if(Arrays.asList(ReportsUtil.o365reports).contains(reportId))
         {
        	 tableKey = ReportsUtil.O365_TABLE_KEY;
         }
         int startIndex = 0;
         // The first batch runs from 0 up to the batch size, capped at the array length; e.g.
         // 12000 ids in batches of 5000 give 0..5000, then 5000..10000, then 10000..12000.
         int endIndex = (startIndex+numberOfObjects) > objectIds.length ? objectIds.length : startIndex+numberOfObjects;
         Hashtable multipleValuesSids = new Hashtable();
         // getRowsForAttachment puts an empty table into multipleValuesSids for each row key when
         // relational attributes exist, and the next two calls then work on that table.
         Hashtable resultTable = getRowsForAttachment(attributelist, Arrays.copyOfRange(objectIds, startIndex, endIndex), baseTableName, columnName, userProperties,domainName, multipleValuesSids);
         ArrayList list = (ArrayList) resultTable.get("resultList");
         ReportHandler.getMultipleValues(attributelist,multipleValuesSids,tableKey);
         ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);

         ReportJRDataSource dataSource = new ReportJRDataSource(list,multipleValuesSids, showSerialNo, STARTING_SERIAL_NUMBER, format);

         int pageColumnWidth = jasperDesign.getColumnWidth();
         boolean flexWidth = true;
         String fixedExportWidth = (String) exportParams.get("FIXED_EXPORT_WIDTH");
         // With FIXED_EXPORT_WIDTH set to TRUE in any case, flexWidth is turned off and the page
         // column width comes from the export settings instead of the design.
         if(fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE"))
         {
            flexWidth = false;
            pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams, jasperDesign);
         }
         Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist,list,multipleValuesSids, format, pageColumnWidth, flexWidth, showSerialNo, rb);
         // maxColumnWidth is removed so only per-column entries remain. The new width adds 2 for
         // each of them plus one more, e.g. 700 with five entries gives 712, and the page is 60
         // wider, 772.
         Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
         if(widthValue != null)
         {
            pageColumnWidth = widthValue.intValue() + ((columnWidths.size() + 1) * 2);
            jasperDesign.setColumnWidth(pageColumnWidth);
            jasperDesign.setPageWidth(pageColumnWidth +60);
         }
         // With no column widths there are no columns to lay out, so the detail band gets the
         // no-data layout instead.
         if(!columnWidths.isEmpty())
         {
            JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist,format,null,0,rb,null,showSerialNo,locale);
         }
         else
         {
            JRDesignUtil.fillNoDataBand(jasperDesign, detailBand, format, rb, locale);
         }

         if(addPageCount !=0)
         {
            JRDesignBand titleBand = new JRDesignBand();
            titleBand.setHeight(0); //As we need no title band, we are setting the height to 0
            jasperDesign.setTitle(titleBand);
          }

          // For spreadsheet and CSV output, the page header prints only on page 1, not on later
          // pages.
          if(format.toLowerCase().indexOf("xls") != -1 || format.toLowerCase().indexOf("csv") != -1)
          {
             JRDesignBand pageHeader = (JRDesignBand)jasperDesign.getPageHeader();
             JRDesignExpression express = new JRDesignExpression();
             express.setValueClass(Boolean.class);
             express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
             pageHeader.setPrintWhenExpression(express);
          }
     // This compiled report keeps the filled column header; the second one built below varies by
     // format, and both go to each batch write.
     JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
     boolean isCSVExport = format.toLowerCase().indexOf("csv")!=-1;

         JasperReport jasperReportBasedOnType = null;
         // CSV puts back the header copy taken before fillBand. Other formats get a zero-height
         // title, and single-sheet xls also uses that header copy with an empty page header.
         if(isCSVExport){
             jasperDesign.setColumnHeader(defaultHeaderBand);
             jasperReportBasedOnType = JasperCompileManager.compileReport(jasperDesign);
         }else{
             JRDesignBand titleBand = new JRDesignBand();
             titleBand.setHeight(0);
             jasperDesign.setTitle(titleBand);
             if(isSingleSheet)
             {
                 jasperDesign.setColumnHeader(defaultHeaderBand); //For exporting data with column header to alone single excel sheet
                 JRDesignBand pageHeaderBand = new JRDesignBand();
                 pageHeaderBand.setHeight(0);
                 jasperDesign.setPageHeader(pageHeaderBand); //For exporting data without pageheader to alone single excel sheet
             }
             jasperReportBasedOnType = JasperCompileManager.compileReport(jasperDesign);
         }

         JRArrayList tempJRReportList = new JRArrayList();
         try
         {
            int AddToPgNumber = 0;
            AddToPgNumber = addPageCount; //Added to preserve the addPageCount value..
            // Writes each batch and then fetches the next range of objectIds. The loop ends only
            // when a fetch returns no rows, so a range past the end of objectIds must come back
            // empty. The page count returned by each write is fed into the next write.
            while(!list.isEmpty())
            {
               AddToPgNumber = ReportExportUtil.writeDataToJasperPrintFile(tempJRReportList, tmpJRReportFilePrefix, inputParams, list, multipleValuesSids, AddToPgNumber, jasperReportBasedOnType, jasperReport, dataSource, defaultHeaderBand, format, locale, isSingleSheet, showSerialNo, STARTING_SERIAL_NUMBER, -1, loginId);
               startIndex = endIndex;
               endIndex = (startIndex+numberOfObjects) > objectIds.length ? objectIds.length : startIndex+numberOfObjects;
               // A fresh table for each batch keeps the keys of earlier batches out of the next
               // lookup.
               multipleValuesSids = new Hashtable();
               resultTable = getRowsForAttachment(attributelist, Arrays.copyOfRange(objectIds, startIndex, endIndex), baseTableName, columnName, userProperties,domainName, multipleValuesSids);
               list = (ArrayList) resultTable.get("resultList");
               if(!list.isEmpty())
               {
                  ReportHandler.getMultipleValues(attributelist,multipleValuesSids,tableKey);
                  ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
                  dataSource = new ReportJRDataSource(list,multipleValuesSids,showSerialNo, STARTING_SERIAL_NUMBER, format);
                  columnWidths = JRDesignUtil.calculateWidth(attributelist,list,multipleValuesSids, format, pageColumnWidth, flexWidth, showSerialNo, rb);
               }
            }
         }catch (Exception e){
            e.printStackTrace();
            tempJRReportList.deleteJRFiles();
            return false;
         }

         if(addPageCount !=0)
         {
            tempJRReportList.add(0, tempJRReportFileName);
         }
         try
         {
            // Hands the temporary print files, the output name, the schedule id and dir to the
            // exporter.
            ReportExportUtil.exportReport(format, tempJRReportList, reportFileName, loginId, locale, null,schedule_id,dir, false);

            // With export protection on, everything except pdf attachments is zipped with the
            // login's export password; with it off, only zip and link attachments are zipped,
            // without a password.
            if(dir != null){
                boolean protectFiles = PrivacyHandler.getInstance().isProtectExportFilesEnabled();
                if(protectFiles){
                    if(!attachmentType.equalsIgnoreCase("pdf")){
                        String exportPassword = PasswordUtil.getExportFilePassword(loginId);
                        ZipUtility.makeZip(dir, exportPassword);
                    }
                }else{
                    if(attachmentType.equalsIgnoreCase("zip") || attachmentType.equalsIgnoreCase("link")) {
                        ZipUtility.makeZip(dir, null);
                    }
                }
            }
         }catch(Exception ex){
                ex.printStackTrace();
  	    return false;
         }finally{
            tempJRReportList.deleteJRFiles();
            try
            {
               boolean protectFiles = PrivacyHandler.getInstance().isProtectExportFilesEnabled();
               if(protectFiles && dir!=null){
                   ReportHandler.deleteExportedFiles(dir);
               }
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
      }
      catch(Exception e)
      {
         e.printStackTrace();
         return false;
      }
      return true;
    }


    /**
     * Queries the base table joined to every other attribute table, limited to the user names of
     * objectIds, the given domain and IS_DELETED 1, and returns a table whose resultList holds one
     * hashtable per result row. If anything throws, the table has no resultList. When a relational
     * attribute is present, it also adds an empty table to multipleValuesSids for each row key.
     */
    public Hashtable getRowsForAttachment(ArrayList attributeList, Long[] objectIds, String baseTableName, String columnName, JSONObject userProperties, String domainName, Hashtable multipleValuesSids){
        Hashtable result = new Hashtable();
        int i;
        DataSet dataSet = null;
        Connection connection = null;
        try
        {
           ArrayList<Column> selectColumnList = new ArrayList<Column>();
           ArrayList tableList=new ArrayList();
           ReportAttributeHandler.getInstance().removeAttribsWithoutColDef(attributeList);
           boolean relationalTypePresent = false, o365Report=false;
           String key = "OBJECT_GUID";
           String joinKey = "UNIQUE_ID";
           for( i = 0 ; i < attributeList.size() ; i++)
           {
              Properties prop = (Properties) attributeList.get(i);
              // Attributes with RELATIONAL_TYPE 1 are not selected here, and their values come
              // later through multipleValuesSids. RELATIONAL_TYPE must be set, or the equals call
              // throws.
              Integer relationalType= ((Integer)prop.get("RELATIONAL_TYPE"));
              if(relationalType.equals(new Integer(1)))
              {
                 relationalTypePresent = true;
              }
              else
              {
                 String tableName = prop.getProperty("TABLE_NAME");
                 // Each table other than the base table is joined once, however many attributes
                 // use it.
                 if(!tableList.contains(tableName) && !tableName.equalsIgnoreCase(baseTableName))
                 {
                    tableList.add(tableName);
                 }
                 String column = prop.getProperty("ATTRIB_COLUMN_NAME");
                 Column col = Column.getColumn(tableName, column);
                 if(!selectColumnList.contains(col))
                 {
                    selectColumnList.add(col);
                 }
              }
           }

           Table baseTable = Table.getTable(baseTableName);
           SelectQuery query = new SelectQueryImpl(baseTable);

           // When O365 user columns are joined to the user details table, the join column comes
           // from the domain's source anchor settings, and rows are keyed by O365Users.OBJECT_ID
           // instead of OBJECT_GUID.
           if(tableList.contains("O365Users") && baseTableName.equalsIgnoreCase("ADSMUserGeneralDetails"))
           {
              o365Report = true;
              Properties o365DomainProp = O365MgmtHandlerUtil.getWAADDomainDetails(domainName);
              Long waadDomainId = (Long)o365DomainProp.get("waadDomainId");
              Properties sourceAnchorDetails = O365InfoCache.getInstance().getSourceAnchorDetails(waadDomainId);
              Properties immutableIdProps = (Properties)sourceAnchorDetails.get("user");
              joinKey = (String)immutableIdProps.get("COLUMN_NAME");
              key = "OBJECT_ID";
              Column objIdColumn = Column.getColumn("O365Users", "OBJECT_ID");
              if(!query.getSelectColumns().contains(objIdColumn))
              {
                 query.addSelectColumn(objIdColumn);
              }
           }
           // ADSMMRGeneralDetails forces OBJECT_GUID as the join column, overriding the O365
           // choice above.
           if(tableList.contains("ADSMMRGeneralDetails"))
           {
              joinKey = "OBJECT_GUID";
           }

           for( i=0 ; i < tableList.size() ; i++)
           {
              String table = (String) tableList.get(i);
              Join join = null;
              // O365Users matches the base table's join column against IMMUTABLE_ID; every other
              // table is joined on a column with the same name on both sides.
              if(table.equalsIgnoreCase("O365Users") && baseTableName.equalsIgnoreCase("ADSMUserGeneralDetails"))
              {
                 join = new Join(Table.getTable(baseTableName), Table.getTable(table), new String[]{joinKey}, new String[]{"IMMUTABLE_ID"}, 1);
                 query.addJoin(join);
              }
              else
              {
                 join = new Join(baseTable, Table.getTable(table), new String[]{joinKey}, new String[]{joinKey}, 1);
                 query.addJoin(join);
              }
           }

           // The join column is always selected. Outside the O365 case, OBJECT_GUID is selected as
           // well, and rows are then keyed by the join column, e.g. UNIQUE_ID.
           Column keyColumn = Column.getColumn(baseTableName, joinKey);
           if(!selectColumnList.contains(keyColumn))
           {
              selectColumnList.add(keyColumn);
           }
           if(!o365Report){
        	   keyColumn = Column.getColumn(baseTableName, key);
               if(!selectColumnList.contains(keyColumn))
               {
                  selectColumnList.add(keyColumn);
               }
               key = joinKey;
           }

           query.addSelectColumns(selectColumnList);
           ArrayList<String> objNameList = new ArrayList<>();
           // Each object id must map in userProperties, under its decimal string, to a map holding
           // jsp.login.user_name; a missing entry throws and the method returns with no
           // resultList.
           Iterator<Long> itr = Arrays.stream(objectIds).iterator();
           while(itr.hasNext()){
        	   Long objId =  itr.next();
        	   HashMap map = ((HashMap)userProperties.get(objId.toString()));
        	   objNameList.add((String)map.get("jsp.login.user_name"));
           }
           // Three conditions are joined with and: columnName against the collected names,
           // DOMAIN_NAME against domainName, and IS_DELETED against 1.
           Criteria crit = new Criteria(Column.getColumn(baseTableName, columnName), objNameList.toArray(new String[objNameList.size()]), 8);
           crit = crit.and(new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), domainName, 0));
           crit = crit.and(new Criteria(Column.getColumn(baseTableName, "IS_DELETED"), Integer.valueOf(1), 0));
           query.setCriteria(crit);
           RelationalAPI relationalAPI = RelationalAPI.getInstance();

           // The connection and data set are closed in the finally block whether or not the query
           // succeeds.
           connection = relationalAPI.getConnection();
           dataSet = relationalAPI.executeQuery(query, connection);
           ArrayList resultList = new ArrayList();
           while(dataSet.next())
           {
              Object guid = dataSet.getValue(key);
              Hashtable resultTable = new Hashtable();
              // fillResult copies the current row's attribute values, and the key value is added
              // only when it is not null.
              ReportResultUtil.fillResult(dataSet,resultTable,attributeList);
              if(guid!=null){
                 resultTable.put(key,guid);
              }
              resultList.add(resultTable);
              if(relationalTypePresent && guid!=null)
              {
                 // Rows whose key is null get no entry, since Hashtable rejects null keys.
                 multipleValuesSids.put(guid,new Hashtable());
              }
           }
           result.put("resultList", resultList);
        }
        catch(Exception e)
        {
           e.printStackTrace();
           return result;
        }
        finally
        {
           DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return result;
    }
}
