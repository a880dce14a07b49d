/*
 * Decides whether a value taken from an event log appears in an uploaded CSV file, so the workflow
 * can branch on the answer. It first resolves the search text from the log JSON according to
 * matchedField, with fallbacks for log type and service name and a computed severity string. It
 * then scans the CSV, by a named header or by a 1-based column number, for the first row whose
 * cell equals that text without regard to case. "status" reports whether the lookup itself worked,
 * while "statusInternal" is "true" only when a match was found.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONObject;

/**
 * Action class to search the given fields in the uploaded CSV file
 */
public class IMLookup extends IMBlockAction {

    @Override
    protected void execute(HashMap input, Properties status) {
        try {
            String delimiterStr = (String) input.get("delimiter");
            String csvWithoutFilePath = (String) input.get("csvFile");
            
            String csvFilePath = (System.getProperty("server.dir") + File.separator + "data" + File.separator + "imworkflow" + File.separator + "script" + File.separator + csvWithoutFilePath);
            
            String matchedField = (String) input.get("matchedField");
            
            JSONObject log = new JSONObject((String) input.get("log"));
            
            JSONObject columnToSelect = new JSONObject((String) input.get("columnToSelect"));
            
            String matchedFiledDisplayName = (String) input.get("matchedFieldKey");
            
            String encoding = (String) input.get("encoding");
            
            String searchStr = "";

            // Log type comes from the first non-empty field among FIM, HOSTTYPE and FORMATID, in
            // that order; if none is set, the literal matchedField text is searched.
            if (matchedField.equalsIgnoreCase("LOGTYPE")) {

                if (JSONUtil.hasCaseInsensitive(log, "FIM") && JSONUtil.getStringCaseInsensitive(log, "FIM").length() >  0) {
                    searchStr = JSONUtil.getStringCaseInsensitive(log, "FIM");
                } else if (JSONUtil.hasCaseInsensitive(log, "HOSTTYPE") && JSONUtil.getStringCaseInsensitive(log, "HOSTTYPE").length() > 0) {
                    searchStr = JSONUtil.getStringCaseInsensitive(log, "HOSTTYPE");
                } else if(JSONUtil.hasCaseInsensitive(log, "FORMATID") && JSONUtil.getStringCaseInsensitive(log, "FORMATID").length() >  0) {
                    searchStr = JSONUtil.getStringCaseInsensitive(log, "FORMATID");
                } else {
                    searchStr = matchedField; 
                }

            } else if (matchedField.equalsIgnoreCase("SERVICENAME")) {

                // Accepts either spelling of the service name field; if both are empty the literal
                // matchedField text is searched.
                if (JSONUtil.hasCaseInsensitive(log, "SERVICENAME") && JSONUtil.getStringCaseInsensitive(log, "SERVICENAME").length() > 0) {
                    searchStr = JSONUtil.getStringCaseInsensitive(log, "SERVICENAME");
                } else if (JSONUtil.hasCaseInsensitive(log, "SERVICE_NAME") && JSONUtil.getStringCaseInsensitive(log, "SERVICE_NAME").length() > 0) {
                    searchStr = JSONUtil.getStringCaseInsensitive(log, "SERVICE_NAME");
                } else {
                    searchStr = matchedField; 
                }
            } else if (matchedField.equalsIgnoreCase("SEVERITY")) {

                // Absent or empty fields stay null, and IMUtil combines the three into the
                // severity text to search for.
                String severity = null;
                String hostType = null;
                String formatID = null;

                if (JSONUtil.hasCaseInsensitive(log, "SEVERITY") && JSONUtil.getStringCaseInsensitive(log, "SEVERITY").length() >  0) {
                    severity = JSONUtil.getStringCaseInsensitive(log, "SEVERITY");
                }
                if (JSONUtil.hasCaseInsensitive(log, "FORMATID") && JSONUtil.getStringCaseInsensitive(log, "FORMATID").length() >  0) {
                    formatID = JSONUtil.getStringCaseInsensitive(log, "FORMATID");
                }
                if(JSONUtil.hasCaseInsensitive(log, "HOSTTYPE") && JSONUtil.getStringCaseInsensitive(log, "HOSTTYPE").length() >  0) {
                    hostType = JSONUtil.getStringCaseInsensitive(log, "HOSTTYPE");
                }   
                   
                searchStr = IMUtil.getSeverityString(severity, hostType, formatID);
            } else {
                if (JSONUtil.hasCaseInsensitive(log, matchedField) && JSONUtil.getStringCaseInsensitive(log, matchedField).length() > 0) {
                    searchStr = JSONUtil.getStringCaseInsensitive(log, matchedField);
                } else {
                    // When the display key equals the field name, the missing field is reported as
                    // invalid: the lookup counts as done ("status" true) but unmatched. Otherwise
                    // matchedField itself is searched as plain text.
                    if (matchedFiledDisplayName.equals(matchedField)) {
                        status.put("status", "true");
                        status.put("statusInternal", "false");
                        addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.invalid_field", new String[]{matchedFiledDisplayName}));
                        return;
                    } else {
                        searchStr = matchedField; 
                    } 
                }
            }
            
            // Translated only after the check above, so that comparison uses the raw key.
            matchedFiledDisplayName = rb.getString(matchedFiledDisplayName);

            boolean isCsvHeader = columnToSelect.optString("RADIO").equals("header");

            //search the CSV file for the value
            try {

                // An unknown or null encoding name makes Charset.forName throw a runtime
                // exception, which the catch below reports.
                BufferedReader reader = Files.newBufferedReader(Paths.get(csvFilePath), Charset.forName(encoding));
                CSVParser csvParser = null;
                
                String csvHeader = "";
                Integer columnNumber = -1;
                String columnNumberString = columnToSelect.optString("columnNumberText", null);
                
                if (isCsvHeader) {
                    csvHeader = columnToSelect.optString("headerText", null);
                    // Header mode treats the first row as column names, matches the header name
                    // without regard to case and trims values.
                    csvParser = new CSVParser(reader, CSVFormat.DEFAULT.withQuote('"').withFirstRecordAsHeader().withIgnoreHeaderCase().withTrim());
                } else {
                    // Converts the user's 1-based column to a 0-based index, for example "3"
                    // becomes 2; non-numeric text throws and is reported by the catch below.
                    columnNumber = Integer.parseInt(columnNumberString) - 1;
                    // Column mode has no header, so the first row is searched like any other.
                    csvParser = new CSVParser(reader, CSVFormat.DEFAULT);
                }
                boolean matchFound = false;
                for (CSVRecord record : csvParser) {
                    try{
                        String fileValue = new String();
                        if(isCsvHeader) 
                            fileValue = record.get(csvHeader);
                        else
                            fileValue = record.get(columnNumber.intValue());

                        // Rows that do not match move to the next row; the break below is reached
                        // only after the first match.
                        if(!fileValue.equalsIgnoreCase(searchStr)) 
                            continue;

                        matchFound = true;
                        status.put("status", "true");
                        status.put("statusInternal", "true");
                        addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.field_found_in_file", new String[]{searchStr, matchedFiledDisplayName}));
                    } catch(Exception e) {
                        status.put("status", "false");
                        if(isCsvHeader)
                            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.invalid_header", new String[]{csvHeader}));
                        else
                            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.invalid_col_number", new String[]{columnNumberString}));
                        reader.close();
                        return;
                    }
                    break;
                }
                reader.close();
                if (!matchFound) {                    
                    status.put("status", "true");
                    status.put("statusInternal", "false");
                    addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.could_not_find_field_in_file", new String[]{searchStr, matchedFiledDisplayName}));
                }
                return;
            } catch (RuntimeException me) {
                logger.log(Level.INFO, "", me);
                status.put("status", "false");
                
                // checking runtime exception caused by MalformedInputException
                if(me.getCause() instanceof MalformedInputException) {
                    addExecutionAudit(3, rb.getString("ads.incident_workflow.error_in_encoding_occured"));
                }
                else {
                    addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + " " + me.getMessage());
                }
            }
        } catch(MalformedInputException me) {
            status.put("status", "false");
            addExecutionAudit(3, rb.getString("ads.incident_workflow.error_in_encoding_occured"));
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            status.put("status", "false");
            addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + " " + ex.getMessage());
        }
    } 
}
