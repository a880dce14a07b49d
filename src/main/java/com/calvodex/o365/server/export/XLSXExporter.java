/*
 * Writes exported report rows into a streamed Excel workbook, then saves it to the result file,
 * password-encrypted when a password is set. onStart opens the workbook and writes the header,
 * each onNext turns one record into a row via handleDataByObject, and onComplete writes and
 * releases the workbook, so onStart must come first and onComplete last. Text too long for one
 * cell is spread over extra rows by splitLargeValues, and checkRowReachedMax starts a new sheet
 * with a repeated header when the row counter hits maxRowSize; rowItr and sheetItr are shared by
 * all of these.
 */
package com.calvodex.o365.server.export;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class XLSXExporter extends ReportExporter {

	/**
	 * Chunk length for splitting oversized text; 32767 is Excel's per-cell character limit.
	 */
	public static int maxCellCharSize = 32767;
	/**
	 * When rowItr equals this, writing moves on to a new sheet.
	 */
	public static int maxRowSize = 1048570;
	/**
	 * Sheets are named "Sheet " plus this index, starting from "Sheet 0".
	 */
	public int sheetItr = 0;
	/**
	 * Row of the current sheet last written; row 0 is the header.
	 */
	private int rowItr = 0;

	private SXSSFWorkbook workbook;
    private SXSSFSheet excelSheet;
    private static Logger logger = Logger.getLogger("O365Logger");

	@Override
	public void onStart(ExportConfig exporter) throws Exception {
		super.onStart(exporter);
		// The streaming workbook keeps a window of 100 rows in memory and flushes older rows to
		// temporary storage.
		workbook = new SXSSFWorkbook(100);
		workbook.createSheet("Sheet "+sheetItr);
		excelSheet = workbook.getSheet("Sheet "+sheetItr);
		SXSSFRow row = excelSheet.createRow(rowItr%maxRowSize);
		for (int i = 0; i < exportColumns.size(); i++) {
		 	SXSSFCell cell = row.createCell(i);
		 	cell.setCellValue(exportColumns.get(i).columnDisplayName);
		}
	}

	@Override
	public void onNext(Object[] values) throws Exception {
		Object[] customValues = handleDataByObject(values);
		
		HashMap<Integer, String> longStrings = new HashMap<Integer, String>();
		// Incremented first so the first data row lands in row 1, below the header.
		rowItr++;
		SXSSFRow row = excelSheet.createRow(rowItr);
		
		for (int i = 0; i < customValues.length; i++) {

			SXSSFCell cell = row.createCell(i);
            
            
            // Only an IllegalArgumentException for text longer than the format allows is absorbed
            // and deferred to splitting; any other one is rethrown.
            try {
				// Numbers are stored as numeric cells rather than text
				if (customValues[i] instanceof Number) {
					cell.setCellValue(Double.parseDouble(customValues[i].toString()));
				}
				else {
					cell.setCellValue(customValues[i].toString());
				}
            } catch (IllegalArgumentException e) {
				if(customValues[i].toString().length() <= workbook.getSpreadsheetVersion().getMaxTextLength()){
					throw e;
				} else {
					longStrings.put(i,customValues[i].toString());
				}
			}
            
            
        }


		// splitLargeValues checks for sheet rollover itself after each row it fills.
		if(longStrings.size() > 0)
		{
			splitLargeValues(row, longStrings);

		}else {
		    checkRowReachedMax();
		}	

	}

	/**
	 * Chunk j of every long value goes into the j-th row, in its own column, the first being the
	 * row onNext already created; the loop ends once each value has written its last chunk. A
	 * 70000-character value needs ceil(70000/32767) = 3 rows: characters 0–32766, 32767–65533 and
	 * 65534–69999.
	 */
	public void splitLargeValues(SXSSFRow row, HashMap<Integer, String> longStrings) {
		int j = 0,noValuesToSplit = 0;

		while(noValuesToSplit < longStrings.size())
		{

			if(j != 0)
			{
				rowItr++;
				row = excelSheet.createRow(rowItr);
			}

			for(Map.Entry<Integer, String> entry : longStrings.entrySet()){
				String value = entry.getValue();
				Integer indexOfMaxValueColumn = entry.getKey();
					float rowsNeeded = (float) Math.ceil(value.length() / (float) maxCellCharSize);
					if (j < rowsNeeded) {
						SXSSFCell  splittedValueCell = row.createCell(indexOfMaxValueColumn);
						String splittedValue = value.substring(j * maxCellCharSize , Math.min((j + 1) * maxCellCharSize, value.length()));
						splittedValueCell.setCellValue(splittedValue);
						// rowsNeeded comes from ceil, so equality marks the value's final chunk.
						if (j+1 == rowsNeeded)
						{
							noValuesToSplit++;
						}
					}
			}
		j++;	
		checkRowReachedMax();
		}
	}

	public void checkRowReachedMax() {
		// On reaching the limit, a sheet named from the incremented sheetItr gets the header in
		// row 0 and the counter resets, so the next row goes to row 1.
		if(rowItr == maxRowSize)
		{
			rowItr = 0;
			workbook.createSheet("Sheet "+ ++sheetItr);
			excelSheet = workbook.getSheet("Sheet "+sheetItr);
			SXSSFRow headerRow = excelSheet.createRow(0);
			for (int i = 0; i < exportColumns.size(); i++) 
			{
				SXSSFCell  cell = headerRow.createCell(i);
				cell.setCellValue(exportColumns.get(i).columnDisplayName);
			}
		}
	}
	
	@Override
	public void onComplete() throws Exception {
		String pass = exporter.password;

		FileOutputStream os = null;
		POIFSFileSystem fs = null;
		try {

			os = new FileOutputStream(resultfile.getPath());
			fs = new POIFSFileSystem();
			// A non-empty password sends the workbook through an agile-mode encryptor into a POIFS
			// container that is then written to the file; otherwise the workbook is written
			// directly.
			if(pass != null && pass.length() > 0){
				EncryptionInfo info = new EncryptionInfo(EncryptionMode.agile);
				Encryptor enc = info.getEncryptor();
				enc.confirmPassword(pass);
				OutputStream encos = enc.getDataStream(fs);
				workbook.write(encos);
				// Closing the encrypting stream completes the encrypted package before the
				// container is written out.
				encos.close();
				fs.writeFilesystem(os);


			}
			else {
			workbook.write(os);
				}
		}
		catch (Exception e){
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		}finally {
			safeClose(os);
			safeClose(fs);
			workbook.close();
			// dispose deletes the temporary files the streaming workbook flushed rows into.
			workbook.dispose();
			// Both counters at zero means only the header was written, so the export is flagged
			// empty.
			if (sheetItr == 0 && rowItr == 0) {
				exporter.markEmpty();
			}
		}

		super.onComplete();
	}

	public class XLSXException extends Exception {
		public XLSXException(String message){
			super(message);
		}
	}

	/**
	 * Counts the record in exportedRows and maps each value to a cell value. With a dataHandler
	 * every value goes through handleValue with its column's name and display name; without one,
	 * values isNull reports as null become "-" and others are kept unchanged.
	 */
	public Object[] handleDataByObject(Object[] values) {

		exportedRows++;

		Object[] customValues = new Object[exportColumns.size()];
		if (dataHandler != null) {
			for (int i = 0; i < values.length; i++) {
				Object val = values[i];
				customValues[i] = dataHandler.handleValue(exportColumns.get(i).columnName, exportColumns.get(i).columnDisplayName, val, exporter);
			}
	} else {
		for (int i = 0; i < values.length; i++) {
				Object val = values[i];
			if (isNull(val)) {
				customValues[i] = "-";
			} else {
			if (val instanceof String) {

					customValues[i] = (String) val;

				} else {
					customValues[i] = val;
				}
			}
			}
		}
		return customValues;
	}
}
