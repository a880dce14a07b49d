package com.calvodex.o365.server.export;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes rows to a UTF-8 CSV file: a header row, then one line per row, fields quoted when they
 * hold a comma, a quote or a line break (quotes doubled). In CSVDE mode the header holds the
 * column (attribute) names, as the CSVDE import expects, instead of the display names.
 */
public class CSVExporter extends ReportExporter {

    /**
     * Any other mode writes the display names in the header.
     */
    public static final int CSVDE_MODE = 1;

    private final boolean isCSVDE;
    private BufferedWriter writer;

    public CSVExporter() {
        this(0);
    }

    public CSVExporter(int mode) {
        this.isCSVDE = mode == CSVDE_MODE;
    }

    @Override
    public void onStart(ExportConfig exporter) throws Exception {
        super.onStart(exporter);
        // Needs resultfile and exportColumns, which super.onStart sets.
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(resultfile), StandardCharsets.UTF_8));
        String[] header = new String[exportColumns.size()];
        for (int i = 0; i < exportColumns.size(); i++) {
            header[i] = isCSVDE ? exportColumns.get(i).columnName : exportColumns.get(i).columnDisplayName;
        }
        writeLine(header);
    }

    @Override
    public void onNext(Object[] values) throws Exception {
        writeLine(handleData(values));
    }

    private void writeLine(String[] fields) throws Exception {
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                writer.write(',');
            }
            writer.write(escape(fields[i]));
        }
        // Every line, including the last, ends with CRLF.
        writer.write("\r\n");
    }

    private static String escape(String field) {
        // A null field is written the same way as an empty one.
        if (field == null) {
            return "";
        }
        // For example, a"b,c is written as "a""b,c".
        if (field.indexOf(',') >= 0 || field.indexOf('"') >= 0 || field.indexOf('\n') >= 0 || field.indexOf('\r') >= 0) {
            return "\"" + field.replace("\"", "\"\"") + "\"";
        }
        return field;
    }

    @Override
    public void onComplete() throws Exception {
        // A second call, or a call after onException, does nothing.
        if (writer != null) {
            writer.flush();
            writer.close();
            writer = null;
        }
    }

    @Override
    public void onException(Exception e) {
        safeClose(writer);
        // Cleared so that a later onComplete does not touch the closed writer.
        writer = null;
        super.onException(e);
    }
}
