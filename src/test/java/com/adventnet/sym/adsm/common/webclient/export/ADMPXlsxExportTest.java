package com.adventnet.sym.adsm.common.webclient.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A workflow request export writes its workbook to the temp file (exportWFRequestReport) and
 * then ADMPExport.exportWFRequestReport sends the same workbook through mergeFiles, so the first write
 * must not dispose of it.
 */
class ADMPXlsxExportTest {

	@Test
	void workflowRequestWorkbookCanBeSentAfterItIsWritten(@TempDir Path dir) throws Exception {
		ADMPXlsxExport export = new ADMPXlsxExport();
		// The sheet is added straight to the export's own workbook. Empty lists are passed below
		// so the export writes only this content.
		export.workbook.createSheet("Create User").createRow(0).createCell(0).setCellValue("jdoe");
		Map<String, Object> params = new HashMap<>();
		params.put("filename", dir.resolve("request.xlsx").toString());

		export.exportWFRequestReport(params, new ArrayList(), new Hashtable(), new ArrayList(), new ArrayList<ExportDataSource>());
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// The same instance is reused, as ADMPExport does, so mergeFiles sends the workbook the
		// first write already saved. If that write had disposed of it, the cell read below would
		// not be there.
		export.mergeFiles(new ArrayList(), sent, null, "request");

		try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(sent.toByteArray()))) {
			assertEquals("jdoe", book.getSheet("Create User").getRow(0).getCell(0).getStringCellValue());
		}
	}
}
