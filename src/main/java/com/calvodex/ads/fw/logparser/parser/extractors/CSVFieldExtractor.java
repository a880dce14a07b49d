/*
 * Maps CSV lines to fields named by a header line, using Excel CSV rules for quoting and commas.
 */
package com.calvodex.ads.fw.logparser.parser.extractors;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CSVFieldExtractor extends BaseFieldExtractor {

    private final CSVRecord headerRecord;

    /**
     * The header's first record names the columns; with no record it stays null and every line
     * yields an empty map.
     */
    public CSVFieldExtractor(Long formatId, String headerLine) throws IOException {
        super(formatId);
        CSVParser csvHeader = CSVParser.parse(headerLine, CSVFormat.EXCEL);
        List<CSVRecord> headerList = csvHeader.getRecords();
        if (headerList.size() > 0) {
            headerRecord = headerList.get(0);
        } else {
            headerRecord = null;
        }
    }

    @Override
    public HashMap<String, Object> getFieldsAsMap(String line) throws Exception {
        HashMap<String, Object> fields = new HashMap<>();
        if (headerRecord == null) {
            return fields;
        }
        CSVParser csvParser = CSVParser.parse(line, CSVFormat.EXCEL);
        for (CSVRecord csvRecord : csvParser) {
            for (int i=0;i<headerRecord.size();i++){
                fields.put(headerRecord.get(i), csvRecord.get(i));
            }
        }
        return fields;
    }
}
