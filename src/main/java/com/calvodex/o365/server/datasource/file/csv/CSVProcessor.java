/*
 * Reads a CSV file whose first record is the header, keeping a case-insensitive map from header
 * name to column index and an iterator over the data records. Callers read getHeaders or
 * getHeaderMap, may call skipLines, then alternate hasNext and getNextRow. hasNext closes the file
 * once the records run out. readLines counts every record consumed by either skipLines or
 * getNextRow.
 */
package com.calvodex.o365.server.datasource.file.csv;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.common.PowerShellUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class CSVProcessor
{
    private Iterator<CSVRecord> records;
    /**
     * Case-insensitive, so a lookup such as get("email") matches a header written Email; it also
     * holds the identity and members aliases.
     */
    private Map<String, Integer> headerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private CSVParser csvParser;
    private InputStream inputStream;
    private Reader reader;
    private int readLines = 0;

    public CSVProcessor(String path) throws Exception
    {
        this(path,null);
    }
    public CSVProcessor(String path, String encoding) throws Exception
    {
        // The format trims cells, skips blank lines, and reads a cell holding the text null as a
        // Java null.
        inputStream=new FileInputStream(new File(path));
        reader = PersonalizeHandler.getInputStreamReader(inputStream,encoding);
        CSVFormat format = CSVFormat.RFC4180.withFirstRecordAsHeader().withTrim().withIgnoreEmptyLines().withNullString("null").withIgnoreHeaderCase(true);
        csvParser = new CSVParser(reader, format);
        Map<String, Integer> map = csvParser.getHeaderMap();
        Set<String> headers = map.keySet();


        for (String header : headers) {
            headerMap.put(header, map.get(header));
            // A userprincipalname or objectid column is also reachable as identity and members; if
            // both columns exist, whichever is visited later sets the aliases.
            if (header.equalsIgnoreCase("userprincipalname") || header.equalsIgnoreCase("objectid"))
            {
                Integer value = map.get(header);
                headerMap.put("identity", value);
                headerMap.put("members", value);
            }
        }
        records = csvParser.iterator();
    }

    public Map<String, Integer> getHeaderMap() {
        return headerMap;
    }
    public boolean hasNext() {
        if(records.hasNext()){
            return true;
        }else{
            // Running out of records closes the parser and both streams, so no further reads are
            // possible after hasNext returns false.
            releaseResources();
        }
        return false;
    }

    public boolean isValidInput(List<String> mandatoryHeaders, List<String> optionalHeader)
    {
        return (mandatoryHeaders == null || headerMap.keySet().containsAll(mandatoryHeaders)) && (optionalHeader == null || !Collections.disjoint(headerMap.keySet(), optionalHeader));
    }

    public void skipLines(int count) throws EOFException {
        for (int i = 0; i < count; i++) {
            // Each skipped record counts toward readLines; running out before count records throws
            // EOFException after the available records were consumed.
            if (records.hasNext()) {
                records.next();
                readLines++;
            }
            else {
                throw new EOFException("o365.data_source.error.eof");
            }
        }
    }

    public JSONObject getNextRow(Set<String> headers) throws Exception
    {
        JSONObject nextRow = new JSONObject();
        if (records.hasNext())
        {
            CSVRecord record = records.next();
            readLines++;
            for (String header : headers) {
                // Headers without a column are ignored, and values rejected by
                // PowerShellUtil.isNullString are left out, so a row can lack some permitted keys.
                Integer index = headerMap.get(header);
                if (index != null) {
                    String val = record.get(index);
                    if (!PowerShellUtil.isNullString(val)) {
                        nextRow.put(header, val);
                    }
                }
            }
        } else {
            throw new IllegalStateException("o365.mgmt.invalid_csv.no_data");
        }
        return nextRow;
    }

    public void releaseResources()
    {
        // closeQuietly swallows failures, so each of the three closes is attempted even if an
        // earlier one fails.
        IOUtils.closeQuietly(csvParser);
        IOUtils.closeQuietly(inputStream);
        IOUtils.closeQuietly(reader);
    }

    public Set<String> getHeaders()
    {
        // Names are grouped by column index and then merged into a case-insensitive set, so the
        // result holds every headerMap key including the aliases; e.g. headers UserPrincipalName
        // and Dept give Dept, identity, members and UserPrincipalName.
        ListMultimap<Integer, String> multimap = MultimapBuilder.treeKeys().arrayListValues().build();
        for(Iterator<Map.Entry<String, Integer>> iter = headerMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, Integer> stringIntegerEntry = iter.next();
            multimap.put(stringIntegerEntry.getValue(), stringIntegerEntry.getKey());
        }
        Set<String> result = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for(Map.Entry<Integer, Collection<String>> attributes : multimap.asMap().entrySet()) {
            result.addAll(attributes.getValue());
        }
        return result;
    }
    public int getReadLines() {
        return readLines;
    }
}
