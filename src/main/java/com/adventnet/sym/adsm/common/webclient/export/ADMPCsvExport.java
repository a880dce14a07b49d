/*
 * Writes report rows as CSV text, appending to a working file named in the input parameters, and
 * later joins several such files into one download. exportReport may be called many times on one
 * instance: the byte order mark and the header row are written only while their flags allow, and
 * mergeFiles resets the header flag for the next export. The csvde type uses LDAP attribute names
 * as headers and drops photo columns, while plain csv uses display names. Cell values come from
 * attribute ids, column names or, for relational columns, a per-row multi-value table, with blanks
 * and hyphens normalized by one setting.
 */
package com.adventnet.sym.adsm.common.webclient.export;

import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

public class ADMPCsvExport extends ADMPExport {

    /**
     * True until a header row is written; exportReport clears it and mergeFiles sets it again, so
     * each merged export starts with one header.
     */
    private boolean shouldAddTableHeader = true;
    /**
     * Limits the UTF-8 byte order mark to one write per instance, even though exportReport reopens
     * the file in append mode on each call.
     */
    private boolean isBOMWritten = false;
    private String filename;
    private int fileCount = -1;

    public ADMPCsvExport() {
        super();
        EXPORT_TYPE = "csv"; //no i18N
    }

    /**
     * Any type string other than csvde behaves like plain csv, since only csvde is tested for in
     * exportReport.
     */
    public ADMPCsvExport(String exportType) {
        super();
        EXPORT_TYPE = exportType;
    }

    @Override
    public void addLogoAndTitle(Map inputParams) {
        // Not required for csv
    }

    @Override
    public int fillSummaryReport(Map inputParams, ArrayList tableColumns, ArrayList dataList, ArrayList columnWidths) {
        // Not implemented for csv
        return 0;
    }

    public void setInputParams(Map inputParams) {
        // filename must be set here before exportReport opens the file; a tableKey set earlier is
        // kept when the parameters lack one.
        filename = (String) inputParams.get("filename"); //No i18N
        if (inputParams.get("tableKey") != null) {
            tableKey = (String) inputParams.get("tableKey");
        }
    }
       
    @Override
    public int exportReport(Map inputParams, ArrayList columns, ArrayList list, Hashtable multipleValuesSids, Hashtable columnWidths) throws Exception {
        
        try {
            setInputParams(inputParams);
            // Defaults for absent keys: serial numbers shown, numbering from 1, hyphens for empty
            // cells, login 1.
            boolean showSerialNo = (inputParams.get("showSerialNumber") != null? (boolean)inputParams.get("showSerialNumber"):true);
            int serialNo = (inputParams.get("serialNo") != null? (int)inputParams.get("serialNo"):1);
            boolean showHyphen = !inputParams.containsKey("showHyphen") ||  (boolean)inputParams.get("showHyphen");
            Long loginId =inputParams.get("loginId") !=null ? (long) inputParams.get("loginId"):1;
            int additionalColumns = 0;
            if (showSerialNo) {
                additionalColumns++;
            }
            // Starting at serial 1 forces a header row, even when an earlier call on this instance
            // already wrote one.
            if (serialNo == 1) {
                shouldAddTableHeader = true;
            }
            
            int photoColumnCount = 0;
            if(EXPORT_TYPE.equalsIgnoreCase( "csvde") ){
                for(int i=0;i<columns.size();i++) {
                    HashMap col = FcJSONUtility.getMapFromObject(columns.get(i));
                    if ( ExportUtil.isPhotoAttribute(col) ) {
                        photoColumnCount++;
                    }
                }
            }
            
            // One slot per output column. Example: 6 columns in csvde with serial numbers on and
            // one photo column give 6 + 1 - 1 = 6 slots.
            String[] csvLine = new String[(columns.size() + additionalColumns - photoColumnCount)];
            // Opened with append set to true, so repeated calls extend the same file instead of
            // replacing it.
            OutputStreamWriter outputStreamWriter=new OutputStreamWriter(new FileOutputStream(filename,true), StandardCharsets.UTF_8);
            // The mark goes through the bare stream writer and is flushed before the buffered and
            // CSV writers wrap it, so it comes before every row.
            writeBOM(outputStreamWriter);
            BufferedWriter writer=new BufferedWriter(outputStreamWriter);
            CSVWriter csvWriter = new CSVWriter(writer);
            if (shouldAddTableHeader) {
                int arrayIndex = 0;
                if (showSerialNo) {
                    csvLine[arrayIndex++] =  rb.getString("admp.reports.common.export.Serial_no");
                }
                for( int i=0 ; i < columns.size() ; i++ ){
                    HashMap col = FcJSONUtility.getMapFromObject(columns.get(i));
                    String colName = rb.getString((String)col.get("ATTRIB_DISP_NAME"));
                    if ( ExportUtil.isPhotoAttribute(col) && EXPORT_TYPE.equalsIgnoreCase("csvde") ) {
                        continue;
                    }
                    if (EXPORT_TYPE.equalsIgnoreCase("csvde")) {
                        colName = rb.getString((String)col.get("ATTRIB_LDAP_NAME"));
                    }
                    csvLine[arrayIndex++] = colName;
                }
                // Passing false makes OpenCSV quote only fields that contain separators, quotes or
                // line breaks, not every field.
                csvWriter.writeNext( csvLine,false );
                shouldAddTableHeader = false;
            }
             loginId = 1l;;
            if(inputParams.containsKey("loginId")){
               loginId = (Long) inputParams.get("loginId");
            }
            // viewOf defaults to "default"; a relational column whose LDAP name equals it is read
            // from the row itself, not from the multi-value table.
            String viewOf = "default";
             if(inputParams.containsKey("viewOf")){
               viewOf = (String) inputParams.get("viewOf");
            }
            for (int i = 0; i < list.size(); i++) {
                csvLine = new String[(columns.size() + additionalColumns - photoColumnCount)];
                HashMap result = FcJSONUtility.getMapFromObject(list.get(i));
                Hashtable multipleValuesHash = null;
                // Multi-value data is keyed by the row's tableKey value, and rows keyed by
                // OBJECT_ID that lack it fall back to OBJECT_GUID. A row with no entry leaves
                // multipleValuesHash null, and its relational columns then use plain values.
                if(multipleValuesSids!=null && !(multipleValuesSids.isEmpty())){
                    if(tableKey==null){
                        tableKey = (String) inputParams.get("tableKey");
                    }
                    Object uniqId = result.get(tableKey);
                    if(uniqId == null && (tableKey!=null && tableKey.equals("OBJECT_ID"))){
                        uniqId=result.get("OBJECT_GUID");
                    }
                    multipleValuesHash = (Hashtable)multipleValuesSids.get(uniqId);
                }
                int arrayIndex = 0;
                if (showSerialNo) {
                    // Numbering continues across rows within this call only; the caller passes the
                    // starting number each time.
                    csvLine[arrayIndex++] = String.valueOf(serialNo++);
                }
                for( int j=0 ; j < columns.size() ; j++ ){
                    HashMap col = FcJSONUtility.getMapFromObject( columns.get(j) );
                    if ( ExportUtil.isPhotoAttribute(col) && EXPORT_TYPE.equalsIgnoreCase("csvde") ) {
                        continue;
                    }
                    String value = "";
                // A column takes the multi-value path only when it has a nonzero RELATIONAL_TYPE,
                // its LDAP name differs from viewOf and this row has a multi-value entry.
                if( ( col.get("RELATIONAL_TYPE")!=null && (int)col.get("RELATIONAL_TYPE")!=0 ) && !viewOf.equalsIgnoreCase((String)col.get("ATTRIB_LDAP_NAME")) && multipleValuesHash != null ) {
                       value = getValue( multipleValuesHash, (Integer)col.get("ATTRIB_ID") );
                        // With showHyphen off a lone hyphen becomes empty; with it on a blank
                        // value becomes a hyphen. Example: " " is written as "-" when showHyphen
                        // is on.
                        if(!showHyphen && value.trim().equals("-")){   
                            value="";
                         }else if(showHyphen && value.trim().isEmpty()){
                            value="-";
                         }
                       }
                else{

                     Object val=null;
                     // ATTRIB_ID takes priority over ATTRIB_COLUMN_NAME; values found by id pass
                     // through fieldCustomization for display, while those found by column name
                     // are written as stored.
                     if(col.get( "ATTRIB_ID" ) != null){
                          Integer attribId=(Integer)col.get( "ATTRIB_ID" );
                          val = result.get( attribId );
                          if (val != null) {
                              val = ExportUtil.fieldCustomization(attribId, val.toString(), rb, loginId,false);
                          }
                        }
                     else if(col.get( "ATTRIB_COLUMN_NAME" ) != null){
                          String columnName=(String)col.get( "ATTRIB_COLUMN_NAME" );
                          val = result.get( columnName );
                     }
                                        if( val == null ){
                        if(showHyphen){
                        value = "-";
                        }else{
                        value = "";
                        }
                     }
                     else{
                         value=val.toString();
                         if(!showHyphen && value.trim().equals("-")){    
                            value="";
                         }else if(showHyphen && value.trim().isEmpty()){
                            value="-";
                         }
                     }
                }
                    csvLine[arrayIndex++] = value;
                }

                csvWriter.writeNext( csvLine,false );
                // From the twelfth row on, each row is flushed to the file as soon as it is
                // written.
                if(i>10){
                     csvWriter.flush();
                }
            }
           
            Integer reportId=(Integer) inputParams.get("REPORT_ID");
            // Report 20000 ends with one extra row of empty fields, as wide as the last line.
            if(reportId!=null && reportId.equals(20000)){
                for(int i=0;i<csvLine.length;i++){
                    csvLine[i]="";
                }
                csvWriter.writeNext( csvLine,false );
            }
            csvWriter.close();
            writer.close();
        } catch (Exception e) {
           e.printStackTrace();
        }
        return 1;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int exportWFRequestReport(Map inputParams, ArrayList taskSummaryColumns, Hashtable taskSummaryColumnWidths, ArrayList taskSummaryData, ArrayList<ExportDataSource> taskResultData) throws Exception {
        // Each result source goes through exportReport into the same file. rows is 0 before the
        // first source and 1 afterwards, since exportReport returns 1, so the first block is
        // numbered from 0 and each later block restarts at 1 with a fresh header row.
        int rows = 0;
        for (ExportDataSource exportDS : taskResultData) {
            ArrayList resultColumns = exportDS.getColumns();
            ArrayList resultList = exportDS.getExportData();
            Hashtable resultColumnWidths = exportDS.getColumnWidths();
            Hashtable multipleValuesSids = exportDS.getMultipleValuesSids();
            inputParams.put("serialNo", rows);
            rows = exportReport(inputParams,resultColumns ,resultList,multipleValuesSids,resultColumnWidths);
        }
        return rows;
    }

    /**
     * generate mergeFiles file for CSV export
     *
     * @param fileNameList
     * @param outputStream
     * @param password
     * @param exportFileName
     */
    @Override
    public void mergeFiles(ArrayList fileNameList, OutputStream outputStream, String password, String exportFileName) {
        try {
            // Nothing is merged or sent when outputStream is null, but the header flag is still
            // reset below.
            if(outputStream != null) {
                // The first file is the target: lines of every later file are appended to it, each
                // ended with the platform line separator, and it is then sent out under
                // exportFileName with a .csv suffix.
                String firstFile = (String) fileNameList.get(0);
                BufferedWriter writer =new BufferedWriter(new OutputStreamWriter(new FileOutputStream(firstFile,true), StandardCharsets.UTF_8));
                for (int i = 1; i < fileNameList.size(); i++) {
                    File nextFile = new File((String) fileNameList.get(i));
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(nextFile), StandardCharsets.UTF_8));
                    String line;
                    while ((line=reader.readLine()) != null) {
                        writer.write(line);
                        writer.newLine();
                    }
                    reader.close();
                }
                try {
                    writer.flush();
                    writer.close();
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                ExportUtil.saveExportedFile(firstFile, password, exportFileName+"."+"csv", outputStream); //No i18N
            }
            shouldAddTableHeader = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected String getSummaryFileName(String fileName) {
        // Appends the localized summary label and the .csv suffix to the given base name.
        return fileName + rb.getString("admp.reports.common.export.report_summary") + "." + "csv";     //No i18n
    }

    @Override
    protected String getTempFileName(String fileName) {
        // A random UUID keeps temp file names apart between exports that share a base name.
        return fileName + "Export_Csv_Temp" + UUID.randomUUID().toString() + "." + "csv"; //NO I18N
    }
    
    private void writeBOM(OutputStreamWriter writer) throws Exception {
        if (!isBOMWritten) {
            // U+FEFF encoded as UTF-8 marks the file as UTF-8 for readers such as spreadsheet
            // programs.
            writer.write("\ufeff");
            writer.flush();
            isBOMWritten=true;
        }
    }

}
