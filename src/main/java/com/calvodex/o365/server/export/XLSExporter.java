/*
 * Writes export rows into an in-memory legacy Excel workbook, with a header row of column display
 * names at the top of every sheet. Rows go down the current sheet; when the row counter reaches
 * maxRowSize, a new sheet with its own header is started. Values too long for one cell are cut
 * into chunks written to consecutive rows in the same column. The workbook is saved, with an
 * optional password, only in onComplete.
 */
package com.calvodex.o365.server.export;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class XLSExporter extends ReportExporter {

    /**
     * Chunk size in characters for splitting long values; it equals the format's cell text limit.
     */
    public static int maxCellCharSize = 32767;
    /**
     * Row index at which a new sheet is started, below the format's per-sheet row limit.
     */
    public static int maxRowSize = 65530;
    public int sheetItr = 0;
    private int rowItr = 0;
    private HSSFWorkbook workbook;
    private HSSFSheet excelSheet;
    private static Logger logger = Logger.getLogger("O365Logger");

    @Override
    public void onStart(ExportConfig exporter) throws Exception {
        super.onStart(exporter);
        workbook = new HSSFWorkbook();
        workbook.createSheet("Sheet " + sheetItr);
        excelSheet = workbook.getSheet("Sheet " + sheetItr);
        // rowItr is 0 here, so the header goes to row 0 and data starts at row 1.
        HSSFRow row = excelSheet.createRow(rowItr % maxRowSize);
        for (int i = 0; i < exportColumns.size(); i++) {
            HSSFCell cell = row.createCell(i);
            cell.setCellValue(exportColumns.get(i).columnDisplayName);
        }
    }

    @Override
    public void onNext(Object[] values) throws Exception {
        String[] customValues = handleData(values);
        HashMap<Integer, String> longStrings = new HashMap<>();
        // The counter is raised before the row is created, so it always holds the last written row
        // index.
        rowItr++;
        HSSFRow row = excelSheet.createRow(rowItr);
        for (int i = 0; i < customValues.length; i++) {
            HSSFCell cell = row.createCell(i);
            try {
                cell.setCellValue(customValues[i]);
            } catch (IllegalArgumentException e) {
                // Only an oversized value is deferred; any other rejected value is rethrown.
                if (customValues[i].length() <= workbook.getSpreadsheetVersion().getMaxTextLength()) {
                    throw e;
                }
                longStrings.put(i, customValues[i]);    // Values too long for one cell are split after the row is filled.
            }
        }
        if (longStrings.size() > 0) {
            splitLargeValues(row, longStrings);
        } else {
            checkRowReachedMax();
        }
    }

    public void splitLargeValues(HSSFRow row, HashMap<Integer, String> longStrings) {
        // j is the chunk index and also the number of rows written so far for this data row.
        int j = 0, noValuesToSplit = 0;
        while (noValuesToSplit < longStrings.size()) {    // Loop if there are still some max values that needs to be written in rows..
            if (j != 0) {    // If it is first run - dont need to create row again.
                rowItr++;
                row = excelSheet.createRow(rowItr);
            }
            for (Map.Entry<Integer, String> entry : longStrings.entrySet()) {
                String value = entry.getValue();
                Integer indexOfMaxValueColumn = entry.getKey();
                // Example: a 70000-character value needs ceil(70000 / 32767) = 3 rows, holding
                // 32767, 32767 and 4466 characters.
                float rowsNeeded = (float) Math.ceil((float) value.length() / maxCellCharSize);
                if (j < rowsNeeded) {
                    HSSFCell splittedValueCell = row.createCell(indexOfMaxValueColumn);
                    String splittedValue = value.substring(j * maxCellCharSize, Math.min((j + 1) * maxCellCharSize, value.length()));
                    splittedValueCell.setCellValue(splittedValue);
                    // A value is counted as finished when its last chunk is written; the loop
                    // stops once every long value is finished.
                    if ((j + 1) == rowsNeeded) {
                        noValuesToSplit++;
                    }
                }
            }
            j++;
            // Checked after every continuation row, so the chunks of one value can continue on a
            // new sheet.
            checkRowReachedMax();
        }
    }

    public void checkRowReachedMax() {
        // On rollover the counter returns to 0 for the new header row, and the next row written
        // goes to row 1.
        if (rowItr == maxRowSize) {
            rowItr = 0;
            workbook.createSheet("Sheet " + ++sheetItr);
            excelSheet = workbook.getSheet("Sheet " + sheetItr);
            HSSFRow headerRow = excelSheet.createRow(0);
            for (int i = 0; i < exportColumns.size(); i++) {
                HSSFCell cell = headerRow.createCell(i);
                cell.setCellValue(exportColumns.get(i).columnDisplayName);
            }
        }
    }

    @Override
    public void onComplete() throws Exception {
        String pass = exporter.password;
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(resultfile.getPath());
            // POI reads this password when writing; clearing it when no password is given keeps an
            // earlier value from encrypting this file.
            if (pass != null && pass.length() > 0) {
                Biff8EncryptionKey.setCurrentUserPassword(pass);
            } else {
                Biff8EncryptionKey.setCurrentUserPassword(null);
            }
            workbook.write(os);
        } catch (Exception e) {
            logger.log(Level.SEVERE,e.getMessage(),e);
            throw e;
        } finally {
            safeClose(os);
            // Still on the first sheet with only the header written means no data rows were
            // exported.
            if (sheetItr == 0 && rowItr == 0) {
                exporter.markEmpty();
            }
        }
        super.onComplete();

    }

    /**
     * Exception type carrying only a message.
     */
    public class XLSException extends Exception {

        public XLSException(String message) {
            super(message);
        }
    }

}
