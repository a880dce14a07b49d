/*
 * Looks up a value from an incident log in a CSV file under server.dir/data/imworkflow/script and
 * reports whether it was found. The search string is taken from the log JSON according to
 * "matchedField". CSV records are then scanned, comparing either a named header column or a
 * 1-based column number. "status" tells whether the lookup itself worked, and "statusInternal"
 * tells whether a match was found. A rejected path, bad JSON, an unknown encoding or a read error
 * ends in the outer catch, which sets "status" to "false" and audits the exception message.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.common.util.JSONUtil;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONObject;

public class IMLookup extends IMBlockAction {


    @Override
    protected void execute(HashMap input, Properties status) {
        try {
            String delimiterStr = (String) input.get("delimiter");
            String csvWithoutFilePath = (String) input.get("csvFile");
            String scriptDir = System.getProperty("server.dir") + File.separator + "data" + File.separator+"imworkflow" + File.separator+"script";
            String csvFilePath = scriptDir + File.separator + csvWithoutFilePath;
            // Both paths are normalized so that ".." segments are resolved before the prefix
            // check. For example, "../../conf/a.csv" resolves outside the script directory and is
            // rejected. An empty name resolves to the directory itself, which is also refused.
            Path scriptDirPath = Paths.get(scriptDir).toAbsolutePath().normalize();
            Path csvPath = Paths.get(csvFilePath).toAbsolutePath().normalize();
            if (!csvPath.startsWith(scriptDirPath) || csvPath.equals(scriptDirPath)) {
                throw new IllegalArgumentException("Invalid CSV file path: " + csvWithoutFilePath);
            }
            String matchedField = (String) input.get("matchedField");
            JSONObject log = new JSONObject((String) input.get("log")); //DataFormat-Inputparam - log
            JSONObject columnToSelect = new JSONObject((String) input.get("columnToSelect"));
            // matchedFieldKey is a resource key, and the resolved display name is used only in the
            // found and not-found audit messages.
            String matchedFiledDisplayName = rb.getString((String) input.get("matchedFieldKey"));
            String encoding = (String) input.get("encoding");

            String searchStr = "";
            // For LOGTYPE the first non-empty value among FIM, HOSTTYPE and FORMATID is used. For
            // example, with no FIM and a HOSTTYPE of "Windows", the search string is "Windows". If
            // none of them is set, the literal field name itself becomes the search string.
            if (matchedField.equalsIgnoreCase("LOGTYPE")) {
                if ((JSONUtil.hasCaseInsensitive(log, "FIM") && JSONUtil.getStringCaseInsensitive(log, "FIM").length() > 0)) {
                    searchStr = JSONUtil.getStringCaseInsensitive(log, "FIM");
                } else if ((JSONUtil.hasCaseInsensitive(log, "HOSTTYPE") && JSONUtil.getStringCaseInsensitive(log, "HOSTTYPE").length() > 0)) {
                    searchStr = JSONUtil.getStringCaseInsensitive(log, "HOSTTYPE");
                } else if ((JSONUtil.hasCaseInsensitive(log, "FORMATID") && JSONUtil.getStringCaseInsensitive(log, "FORMATID").length() > 0)) {
                    searchStr = JSONUtil.getStringCaseInsensitive(log, "FORMATID");
                } else {
                    searchStr = matchedField;
                }
            } else if (matchedField.equalsIgnoreCase("SERVICENAME")) {
                if ((JSONUtil.hasCaseInsensitive(log, "SERVICENAME") && JSONUtil.getStringCaseInsensitive(log, "SERVICENAME").length() > 0)) {
                    searchStr = JSONUtil.getStringCaseInsensitive(log, "SERVICENAME");
                } else if ((JSONUtil.hasCaseInsensitive(log, "SERVICE_NAME") && JSONUtil.getStringCaseInsensitive(log, "SERVICE_NAME").length() > 0)) {
                    searchStr = JSONUtil.getStringCaseInsensitive(log, "SERVICE_NAME");
                } else {
                    searchStr = matchedField;
                }
            } else {
                if ((JSONUtil.hasCaseInsensitive(log, matchedField) && JSONUtil.getStringCaseInsensitive(log, matchedField).length() > 0)) {
                    searchStr = JSONUtil.getStringCaseInsensitive(log, matchedField);
                } else {
                    searchStr = matchedField;
                }
            }


            // The RADIO value "header" selects a column by headerText, and any other value selects
            // it by columnNumberText.
            boolean isCsvHeader = columnToSelect.getString("RADIO").equals("header");
            // Charset.forName throws when the encoding name is null or not supported, and that
            // exception reaches the outer catch.
            BufferedReader reader = Files.newBufferedReader(csvPath, Charset.forName(encoding));
            CSVParser csvParser = null;
            String csvHeader = "";
            Integer columnNumber = -1;
            String columnNumberString = columnToSelect.getString("columnNumberText");
            if (isCsvHeader) {
                csvHeader = columnToSelect.getString("headerText");
                // In header mode the first record is consumed as the header, header names match
                // regardless of case, and values are trimmed. The column-number format below does
                // none of this, so its first line is compared like data and surrounding spaces
                // stay in the values.
                csvParser = new CSVParser(reader, CSVFormat.DEFAULT.withQuote('"').withFirstRecordAsHeader().withIgnoreHeaderCase().withTrim());
            } else {
                //column in csv starts from 0, the user passes it starting from 1
                columnNumber = Integer.parseInt(columnNumberString) - 1;
                csvParser = new CSVParser(reader, CSVFormat.DEFAULT);
            }

            boolean matchFound = false;
            boolean columnError = false;
            //Stops after a match or an invalid column
            for (CSVRecord record : csvParser) {
                try {
                    String fileValue = new String();
                    if (isCsvHeader) {
                        // A header name that is not in the file, or a record too short for the
                        // column index, throws here. That is caught below as a column error, and
                        // the scan stops at that record.
                        fileValue = record.get(csvHeader);
                    } else {
                        fileValue = record.get(columnNumber);
                    }
                    // The comparison ignores case, and the first matching record ends the scan.
                    if (fileValue.equalsIgnoreCase(searchStr)) {
                        matchFound = true;
                        status.put("status", "true");
                        status.put("statusInternal", "true");


                        addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.field_found_in_file", new String[]{searchStr, matchedFiledDisplayName}));
                        break;
                    }
                } catch (Exception e) {
                    columnError = true;
                    status.put("status", "false");
                    if (isCsvHeader) {
                        addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.invalid_header", new String[]{csvHeader}));
                    } else {
                        addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.invalid_col_number", new String[]{columnNumberString}));
                    }
                    break;
                }
            }

            reader.close();
            // This is skipped after a column error, so "status" stays "false" and only the
            // invalid-column audit is added.
            if (!matchFound && !columnError) {
                // A lookup that ran but found nothing still reports "status" as "true"; only
                // "statusInternal" is "false", which keeps it apart from an error.
                status.put("status", "true");
                status.put("statusInternal", "false");
                addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.could_not_find_field_in_file", new String[]{searchStr, matchedFiledDisplayName}));
            }


        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            // This also catches a non-numeric column number and a rejected path, so both are
            // reported only through the generic error message.
            status.put("status", "false");
            addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + " " + ex.getMessage());
        }
    }
}
