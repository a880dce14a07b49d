package com.adventnet.sym.adsm.common.webclient.export.pdf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/** The large-table path of ReportsPdfExporter (used by every report exportReport) must write its rows. */
class ReportsPdfExporterTest {

	@Test
	void largeTableWritesEveryRow(@TempDir Path dir) throws Exception {
		String file = dir.resolve("report.pdf").toString();
		ReportsPdfExporter exporter = new ReportsPdfExporter(file);
		HashMap<String, Object> params = new HashMap<>();
		// getTable reads pageColumnWidth from inputParams.
		params.put("pageColumnWidth", 500);
		// The fields exportReport would normally prepare are set directly, so getTable can run on
		// its own against an open document.
		exporter.inputParams = params;
		exporter.rb = new AdventNetResourceBundle();
		exporter.defaultFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
		exporter.boldFont = exporter.defaultFont;
		exporter.doc = new Document(PageSize.A4);
		exporter.writer = PdfWriter.getInstance(exporter.doc, new FileOutputStream(file));
		exporter.doc.open();

		ArrayList<Properties> columns = new ArrayList<>();
		Properties name = new Properties();
		name.put("ATTRIB_ID", 1);
		name.put("ATTRIB_DISP_NAME", "Name");
		columns.add(name);
		ArrayList<Hashtable<Object, Object>> rows = new ArrayList<>();
		// Each value ends in "x" so that looking for user1 does not also match user10 through
		// user19.
		for (int i = 0; i < 25; i++) {
			Hashtable<Object, Object> row = new Hashtable<>();
			row.put(1, "user" + i + "x");
			rows.add(row);
		}

		exporter.getTable(columns, rows, null, null, true);
		// The document must be closed before PdfReader can read the file.
		exporter.doc.close();

		PdfReader reader = new PdfReader(file);
		StringBuilder text = new StringBuilder();
		// PdfReader numbers pages from 1, so the loop runs up to and including getNumberOfPages().
		for (int p = 1; p <= reader.getNumberOfPages(); p++) {
			text.append(new PdfTextExtractor(reader).getTextFromPage(p));
		}
		reader.close();
		for (int i = 0; i < 25; i++) {
			assertTrue(text.indexOf("user" + i + "x") >= 0, "row " + i + " missing from the PDF: " + text);
		}
	}
}
