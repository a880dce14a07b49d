/*
 * Decides whether a value taken from an incoming log record appears in a chosen column of a CSV
 * file under the server's data/imworkflow/script directory, and reports the result through the
 * status properties and execution audits. The search value is resolved first from the log JSON,
 * with fallback chains for LOGTYPE and SERVICENAME and a combined lookup for SEVERITY. The file is
 * then decoded with the requested charset and scanned record by record. Read, parse and lookup
 * failures are caught at different levels, and each of those handlers sets a status entry and
 * writes an audit.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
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

public class IMLookup extends IMBlockAction
{
    @Override
    protected void execute(HashMap input, Properties status)
    {
        try
        {
        	
			String delimiterStr = (String) input.get("delimiter");
            String csvWithoutFilePath = (String) input.get("csvFile");
            // The base directory is read from the server.dir system property on each call; if the
            // property is missing, string concatenation makes the first segment the text "null".
            String scriptDir = ((String) System.getProperty("server.dir")) + File.separator+"data"+File.separator+"imworkflow"+File.separator+"script";
            String csvFilePath = scriptDir+File.separator+csvWithoutFilePath;
            Path scriptBase = Paths.get(scriptDir).toAbsolutePath().normalize();
            Path csvPath = Paths.get(csvFilePath).toAbsolutePath().normalize();
            // Both paths are made absolute and normalized before comparison, so a csvFile such as
            // "../x.csv" resolves outside the script directory and is rejected here; the outer
            // catch then sets status false and audits the file name as the message.
            if(!csvPath.startsWith(scriptBase))
            {
                throw new IllegalArgumentException(csvWithoutFilePath);
            }
            String matchedField = (String) input.get("matchedField");
            JSONObject log = new JSONObject((String) input.get("log"));
            JSONObject columnToSelect = new JSONObject((String) input.get("columnToSelect"));
            String matchedFiledDisplayName = (String) input.get("matchedFieldKey");
            String encoding = (String) input.get("encoding");
            
            String searchStr = "";
            
            // Only the keywords LOGTYPE, SERVICENAME and SEVERITY get special handling; any other
            // matchedField is looked up directly as a key of the log, ignoring case.
            if(matchedField.equalsIgnoreCase("LOGTYPE")) //NO I18N
            {
                // Keys are tried in the order FIM, HOSTTYPE, FORMATID and the first non-empty one
                // wins; if none is present, the literal text of matchedField becomes the search
                // value.
                if (JSONUtil.hasCaseInsensitive(log, "FIM") && JSONUtil.getStringCaseInsensitive(log, "FIM").length() > 0) //NO I18N
                {
                    searchStr = JSONUtil.getStringCaseInsensitive(log, "FIM"); //NO I18N
                }
                else if(JSONUtil.hasCaseInsensitive(log, "HOSTTYPE") && JSONUtil.getStringCaseInsensitive(log, "HOSTTYPE").length() > 0)
                {
                    searchStr = JSONUtil.getStringCaseInsensitive(log, "HOSTTYPE"); //NO I18N
                }
                else if(JSONUtil.hasCaseInsensitive(log, "FORMATID") && JSONUtil.getStringCaseInsensitive(log, "FORMATID").length() > 0)
                {
                    searchStr = JSONUtil.getStringCaseInsensitive(log, "FORMATID"); //NO I18N
                }
                else
                {
                    searchStr = matchedField;
                }
            }
            else if(matchedField.equalsIgnoreCase("SERVICENAME")) //NO I18N
            {
                if(JSONUtil.hasCaseInsensitive(log, "SERVICENAME") && JSONUtil.getStringCaseInsensitive(log, "SERVICENAME").length() > 0)
                {
                    searchStr = JSONUtil.getStringCaseInsensitive(log, "SERVICENAME"); //NO I18N
                }
               
                else if(JSONUtil.hasCaseInsensitive(log, "SERVICE_NAME") && JSONUtil.getStringCaseInsensitive(log, "SERVICE_NAME").length() > 0)
                {
                    searchStr = JSONUtil.getStringCaseInsensitive(log, "SERVICE_NAME"); //NO I18N
                }
                else
                {
                    searchStr = matchedField;
                }
            }
            else if(matchedField.equalsIgnoreCase("SEVERITY")) //NO I18N
            {
                // Each of the three fields stays null when it is absent or empty, and all three
                // are passed together to IMUtil.getSeverityString, whose result is the value to
                // search for.
                String severity = null, hostType = null, formatID = null;
                if(JSONUtil.hasCaseInsensitive(log, "SEVERITY") && JSONUtil.getStringCaseInsensitive(log, "SEVERITY").length() > 0)
                {
                    severity = JSONUtil.getStringCaseInsensitive(log, "SEVERITY");
                    
                }
                if(JSONUtil.hasCaseInsensitive(log, "FORMATID") && JSONUtil.getStringCaseInsensitive(log, "FORMATID").length() > 0)
                {
                    formatID = JSONUtil.getStringCaseInsensitive(log, "FORMATID"); //NO I18N
                }
                if(JSONUtil.hasCaseInsensitive(log, "HOSTTYPE") && JSONUtil.getStringCaseInsensitive(log, "HOSTTYPE").length() > 0)
                {
                    hostType = JSONUtil.getStringCaseInsensitive(log, "HOSTTYPE"); //NO I18N
                }
                searchStr = IMUtil.getSeverityString(severity, hostType, formatID);
            }
            else if(JSONUtil.hasCaseInsensitive(log, matchedField) && JSONUtil.getStringCaseInsensitive(log, matchedField).length() > 0)
            {
                searchStr = JSONUtil.getStringCaseInsensitive(log, matchedField);
            }
            else
            {
                //The matched field is not available in the string
                //hence return
                if(matchedFiledDisplayName.equals(matchedField))
                {
                	status.put("status", "true"); //NO I18N
                	status.put("statusInternal", "false"); //NO I18N
                    addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.invalid_field",new String[]{matchedFiledDisplayName}));
                    return;
                }
                searchStr = matchedField;
            }
            // From here the display name holds the bundle text for the key and is used only in the
            // audit messages below.
            matchedFiledDisplayName = rb.getString(matchedFiledDisplayName);
            
            // In header mode the column is picked by name from the first record; in any other mode
            // it is picked by a 1-based number.
            boolean isCsvHeader = columnToSelect.optString("RADIO").equals("header");  //NO I18N
            // Charset.forName runs inside the resource declaration, so an unknown or null encoding
            // name raises a runtime exception that the catch below turns into a generic error
            // audit.
            try(BufferedReader reader = Files.newBufferedReader(csvPath, Charset.forName(encoding)))
            {
                CSVParser csvParser = null;
                String csvHeader = "";
                
                Integer columnNumber = -1;
                String columnNumberString = columnToSelect.optString("columnNumberText", null); //NO I18N
                
                if(isCsvHeader)
                {
                    csvHeader = columnToSelect.optString("headerText", null); //NO I18N
                    // The header row is taken as column names and is never compared; header lookup
                    // ignores case and values are trimmed. Reading the header here can throw
                    // MalformedInputException, which is not a RuntimeException and so reaches the
                    // outer catch.
                    csvParser = new CSVParser(reader, CSVFormat.DEFAULT.withQuote('"').withFirstRecordAsHeader().withIgnoreHeaderCase().withTrim());
                }
                else
                {
                    // Converts the 1-based number to an index, so "3" becomes 2; a missing or
                    // non-numeric value throws NumberFormatException, which the RuntimeException
                    // handler below catches. Without a header format, the first line of the file
                    // is compared like any other record and values are not trimmed.
                    columnNumber = Integer.parseInt(columnNumberString)-1;
                    csvParser = new CSVParser(reader, CSVFormat.DEFAULT);
                }
                
                boolean matchFound = false;
                // stop at the first matching record or at the first read error
                for(CSVRecord record : csvParser)
                {
                    try
                    {
                        String fileValue = new String();
                        if(isCsvHeader)
                        {
                            fileValue = record.get(csvHeader);
                        }
                        else
                        {
                            fileValue = record.get(columnNumber.intValue()); 
                        }
                        // The comparison ignores case, so "Error" in the file matches a search
                        // value of "error"; a non-matching record continues to the next one and
                        // skips the break below.
                        if(!fileValue.equalsIgnoreCase(searchStr))
                        {
                        	continue;
                        }
                        matchFound = true;
                        status.put("status", "true"); //NO I18N
                        status.put("statusInternal", "true"); //NO I18N
                        addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.field_found_in_file",new String[]{searchStr,matchedFiledDisplayName}));
                    }
                    catch(Exception e)
                    {
                    	// An unknown header name, or a column index outside the record such as "0"
                    	// giving index -1, lands here; the audit names the bad header or column
                    	// number, and the break then ends the scan.
                    	status.put("status", "false"); //NO I18N
                        if(isCsvHeader)
                        {
                            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.invalid_header",new String[]{csvHeader}));
                        }
                        else
                        {
                            addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.invalid_col_number",new String[]{columnNumberString}));
                        }
                    }
                    break;
                    
                }
                // Runs whenever no record matched, including an empty file and a scan that stopped
                // on a record error.
                if(!matchFound)
                {
                	status.put("status", "true"); //NO I18N
                	status.put("statusInternal", "false"); //NO I18N
                    addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.could_not_find_field_in_file",new String[]{searchStr,matchedFiledDisplayName}));
                }
                return;
            }
            catch(RuntimeException me)
            {
                logger.log(Level.INFO, "", me); //NO I18N
                status.put("status", "false"); //NO I18N
                // Decode errors met while iterating records arrive wrapped in a runtime exception,
                // so the cause is inspected to report an encoding problem instead of the generic
                // message.
                if(me.getCause() instanceof MalformedInputException)
                {
                    addExecutionAudit(3, rb.getString("ads.incident_workflow.error_in_encoding_occured"));
                }
                else
                {
                    addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured")+ " " + me.getMessage());
                }
            }
        }
        catch(MalformedInputException me)
        {
        	// Reached when a decode error is thrown directly as a checked exception, such as while
        	// the parser reads the header row at construction.
        	status.put("status", "false"); //NO I18N
            addExecutionAudit(3, rb.getString("ads.incident_workflow.error_in_encoding_occured"));
        }
        catch(Exception ex) {
            // Catches everything else, including the path check rejection and invalid log or
            // columnToSelect JSON, and appends the exception message to the generic error audit.
            logger.log(Level.INFO, "", ex); //NO I18N
            status.put("status", "false"); //NO I18N
            addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured")+ " " + ex.getMessage());
        }
    }
}
