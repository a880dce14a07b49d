/*
 * Turns a stored file data source row into a configuration JSON and, from such a configuration,
 * builds the reader that streams CSV rows. getDataReader opens the file through CSVProcessor and
 * checks its headers against the mandatory headers and any rules. It then works out which columns
 * may be read, skips lines already read when only new data is wanted, and wraps the result in a
 * FileSourceReader.
 */
package com.calvodex.o365.server.datasource.file;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.datasource.DataSourceConfigImpl;
import com.calvodex.o365.server.datasource.file.csv.CSVProcessor;
import com.calvodex.o365.server.rules.Rule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class FileConfigImpl extends DataSourceConfigImpl
{
    /**
     * Holds the reader built by the most recent getDataReader call.
     */
    FileSourceReader fileSourceReader;

    public FileConfigImpl()
    {

    }

    public FileConfigImpl(ADSResourceBundle rb)
    {
        super(rb);
    }

    FileConfigImpl(Long configId)
    {
        super(configId);
    }

    @Override
    public JSONObject getConfiguration(DataObject dObj) throws Exception
    {
        JSONObject fileConfig=super.getConfiguration(dObj);
        Row r=dObj.getFirstRow("O365FileDataSource");
        fileConfig.put("SAMPLE_FILE_URL",r.get("SAMPLE_FILE_URL"));
        fileConfig.put("FILE_URL",r.get("FILE_URL"));
        fileConfig.put("FILE_TYPE",r.get("FILE_TYPE"));
        // Absent header lists are stored as null, which org.json's put treats as removing the key,
        // so the has() checks in getDataReader then skip them.
        fileConfig.put("MANDATORY_HEADERS", r.get("MANDATORY_HEADERS") != null ? r.get("MANDATORY_HEADERS").toString() : null);
        fileConfig.put("OPTIONAL_HEADERS", r.get("OPTIONAL_HEADERS") != null ? r.get("OPTIONAL_HEADERS").toString() : null);
        // The defaults make a missing flag read as false and a missing line count read as 0, so no
        // lines are skipped.
        fileConfig.put("NEW_DATA_ONLY", r.get("NEW_DATA_ONLY") != null ? r.get("NEW_DATA_ONLY") :false);
        fileConfig.put("LAST_READ_LINES", r.get("LAST_READ_LINES") != null ? r.get("LAST_READ_LINES") : 0);

        return  fileConfig;
    }


    @Override
    public FileSourceReader getDataReader(JSONObject props) throws Exception
    {
        // The constructor opens the file and parses its header row at once.
        CSVProcessor reader = new CSVProcessor(props.optString("FILE_URL", null), props.optString("FILE_ENCODING",null));
        //get headers from configuration or csv
        Set<String> mandatoryHeaders = new LinkedHashSet<>();
        Set headers = reader.getHeaders();
        // Header names are compared case-insensitively because getHeaders returns a
        // case-insensitive set; the list is split on commas without trimming, so a space after a
        // comma stays part of the name.
        if (props.has("MANDATORY_HEADERS") ){
            mandatoryHeaders.addAll(Arrays.asList(props.optString("MANDATORY_HEADERS", null).split(",")));
            if(!headers.containsAll(mandatoryHeaders)) {
                throw new IllegalStateException("o365.mgmt.error_msg.error.csv_mandatory_attib_missing");
            }
        }
        Set<String> optionalSet = new LinkedHashSet<>();
        if (props.has("OPTIONAL_HEADERS")){
            optionalSet.addAll(Arrays.asList(props.optString("OPTIONAL_HEADERS", null).split(",")));
        }
        // DATA_SOURCE_RULE must hold a HashSet of Rule objects, and an empty set skips the check.
        // The file is accepted when at least one rule validates against a JSON that maps each
        // lowercased header name to its column index.
        if(props.has("DATA_SOURCE_RULE") && ((HashSet)props.get("DATA_SOURCE_RULE")).size() > 0){
            Iterator<Rule> rules = ((HashSet)props.get("DATA_SOURCE_RULE")).iterator();
            boolean atleastOneRulePassed = false;

            JSONObject headerObj = new JSONObject();
            for (Map.Entry<String, Integer> key : reader.getHeaderMap().entrySet()) {
                headerObj.put(key.getKey().toLowerCase() , key.getValue());
            }

            while(rules.hasNext()){
                Rule rule = rules.next();
                if(rule.validate(headerObj)){
                    atleastOneRulePassed = true;
                    break;
                }

            }
            if(!atleastOneRulePassed){
                throw new IllegalStateException("o365.mgmt.error_msg.error.csv_mandatory_attib_missing");

            }
        }

        // Mandatory headers come first, then each optional header present in the file, in
        // configured order; e.g. mandatory Name,Email and optional Dept,Phone against a file with
        // Name, Email and Dept gives Name, Email, Dept.
        Set<String> permittedHeaders = new LinkedHashSet<>();

        if (mandatoryHeaders.size() > 0) {
            permittedHeaders.addAll(mandatoryHeaders);
        }
        for (String header : optionalSet) {
            if (headers.contains(header)) {
                permittedHeaders.add(header);
            }
        }

        // Skipping LAST_READ_LINES records resumes after the rows read earlier; a file with fewer
        // records makes skipLines throw EOFException.
        if (props.optBoolean("NEW_DATA_ONLY") && props.has("LAST_READ_LINES")) {
            reader.skipLines(props.getInt("LAST_READ_LINES"));
        }
        fileSourceReader = new FileSourceReader(reader);
        fileSourceReader.setPermittedParams(permittedHeaders);
        return fileSourceReader;
    }
}
