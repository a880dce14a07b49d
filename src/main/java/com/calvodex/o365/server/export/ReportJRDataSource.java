/*
 * Feeds JasperReports the rows of one export, each row an array of strings. next() moves a cursor
 * through the list, and getFieldValue turns a field name made of the prefix plus a column number
 * into that position of the current row.
 */
package com.calvodex.o365.server.export;

import java.util.ArrayList;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * The rows of one PDF export batch for JasperReports: field COLUMN_n (see JRDesignUtil.fillBand)
 * gives the n-th value of the current row.
 */
public class ReportJRDataSource implements JRDataSource {

    private final ArrayList<String[]> rows;
    private final ReportExporter.ExportConfig exporter;
    /**
     * Starts before the first row, so the first next() call moves to row 0 and returns false at
     * once for an empty list.
     */
    private int index = -1;

    public ReportJRDataSource(ArrayList<String[]> rows, ReportExporter.ExportConfig exporter) {
        this.rows = rows;
        this.exporter = exporter;
    }

    @Override
    public boolean next() throws JRException {
        index++;
        return index < rows.size();
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        String name = field.getName();
        if (!name.startsWith(JRDesignUtil.FIELD_PREFIX)) {
            throw new JRException("Unknown field " + name + " in the export of " + exporter.title);
        }
        // A suffix that is not a number throws NumberFormatException. A column past the end of a
        // short row gives null: suffix 5 on a row of three values yields null.
        int column = Integer.parseInt(name.substring(JRDesignUtil.FIELD_PREFIX.length()));
        String[] row = rows.get(index);
        return column < row.length ? row[column] : null;
    }
}
