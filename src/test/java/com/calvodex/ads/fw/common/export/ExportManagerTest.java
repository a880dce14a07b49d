package com.calvodex.ads.fw.common.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportManagerTest {

    private static final long USER_ID = 1401L;

    @TempDir
    static Path outputDir;

    @BeforeAll
    static void reportModule() throws Exception {
        System.setProperty("server.home", new File("product").getAbsolutePath());
        ObjectFactory.getInstance();
        // Exports are written under the JUnit temp dir; the value is given with a trailing
        // separator.
        ObjectFactory.getServiceProperties().setProperty("ads.export.output_dir", outputDir.toString() + File.separator);
        // The export module of a report is picked by name from the ADSClassLoader table.
        DataObject classes = new WritableDataObject();
        Row row = new Row("ADSClassLoader");
        row.set("MODULE_NAME", "REPORT_EXPORT_IMPL_CLASS");
        // This row resolves the REPORT export module to ReportRowsExportData.
        row.set("IMPL_CLASS", ReportRowsExportData.class.getName());
        classes.addRow(row);
        DataAccess.add(classes);
        // USER_ID here matches the exports' USER_ID and the password set in the zip test.
        AuthUtil.setUserCredential(new Credential(USER_ID, null, null, null, null, null, null, null, null, null, null));
    }

    private static JSONObject request(String type, JSONArray rows) {
        return new JSONObject().put("EXPORT_MODULE", "REPORT").put("EXPORT_TYPE", type).put("EXPORT_NAME", "Users in Sales")
                .put("USER_ID", USER_ID).put("COLUMNS", new JSONArray().put("Name").put("Department"))
                .put("ROWS", rows);
    }

    private static JSONArray salesRows() {
        return new JSONArray().put(new JSONObject().put("Name", "Ann Lee").put("Department", "Sales"))
                .put(new JSONObject().put("Name", "Raj Patel").put("Department", "Sales"));
    }

    /** Runs one export job as the adapter stores it and returns its file, or null when none was named. */
    private static File export(JSONObject request) throws Exception {
        ExportAdapter adapter = ObjectFactory.getInstance().getExportAdapter();
        // The history entry yields the id that the params and the run are keyed on, so this order
        // is needed.
        long exportId = adapter.addToHistory(USER_ID, request);
        adapter.setExportParams(exportId, request);
        ExportManager.export(exportId);
        // The export must finish as COMPLETED before its file name is read.
        assertEquals("COMPLETED", adapter.getExportStatus(exportId));
        String fileName = adapter.getFileName(exportId, false);
        return fileName == null ? null : new File(fileName);
    }

    @Test
    void reportRowsAreExportedAsPdfXlsxCsvAndHtml() throws Exception {
        File pdf = export(request("pdf", salesRows()));
        assertTrue(pdf.getName().startsWith("REPORT_") && pdf.getName().endsWith(".pdf"), pdf.getName());
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        StringBuilder text = new StringBuilder();
        // PDF page numbers start at 1.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(page));
        }
        reader.close();
        assertTrue(text.indexOf("Ann Lee") >= 0 && text.indexOf("Raj Patel") >= 0, text.toString());

        File xlsx = export(request("xlsx", salesRows()));
        try (InputStream in = new FileInputStream(xlsx); Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            StringBuilder cells = new StringBuilder();
            // Each cell is written as "A1=value;", so a search such as "=Ann Lee;" matches a whole
            // cell value wherever it sits.
            sheet.forEach(r -> r.forEach(c -> cells.append(new CellReference(c).formatAsString()).append('=').append(formatter.formatCellValue(c)).append(';')));
            assertTrue(cells.indexOf("=Ann Lee;") >= 0 && cells.indexOf("=Raj Patel;") >= 0 && cells.indexOf("=Department;") >= 0, cells.toString());
        }

        List<String> lines = Files.readAllLines(export(request("csv", salesRows())).toPath());
        // The CSV is a title line, a header with a "#" row-number column, rows numbered from 1,
        // and a trailing empty line.
        assertEquals(List.of("Users in Sales", "\"#\",\"Name\",\"Department\"", "\"1\",\"Ann Lee\",\"Sales\"", "\"2\",\"Raj Patel\",\"Sales\"", ""), lines);

        String html = new String(Files.readAllBytes(export(request("html", salesRows())).toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("Ann Lee") && html.contains("Raj Patel") && html.contains("<table"), html);
    }

    @Test
    void anEmptyReportWritesNoRowsAndAnUnknownFormatIsExportedAsCsv() throws Exception {
        List<String> empty = Files.readAllLines(export(request("csv", new JSONArray())).toPath());
        assertEquals("Users in Sales", empty.get(0));
        // An empty report has a title but no row numbered 1.
        assertFalse(String.join("\n", empty).contains("\"1\""), empty.toString());

        // An unknown export type falls back to CSV.
        File unknown = export(request("docx", salesRows()));
        assertTrue(unknown.getName().endsWith(".csv"), unknown.getName());
        assertTrue(Files.readAllLines(unknown.toPath()).contains("\"1\",\"Ann Lee\",\"Sales\""));
    }

    @Test
    void passwordProtectedCsvIsAZipThatOpensOnlyWithItsPassword() throws Exception {
        // A password for USER_ID makes CSV exports come out as encrypted zips. It is deleted in
        // finally so that tests run after this one get plain files.
        new DefaultExportPasswordImpl().createOrUpdatePassword(USER_ID, "S3cret!");
        try {
            File zip = export(request("csv", salesRows()));
            assertTrue(zip.getName().endsWith(".zip"), zip.getName());

            ZipFile wrong = new ZipFile(zip, "wrong".toCharArray());
            // isEncrypted is true whatever password the ZipFile was opened with; only extraction
            // checks it.
            assertTrue(wrong.isEncrypted());
            assertThrows(ZipException.class, () -> wrong.extractAll(outputDir.resolve("wrong").toString()));

            ZipFile archive = new ZipFile(zip, "S3cret!".toCharArray());
            FileHeader entry = archive.getFileHeaders().get(0);
            assertTrue(entry.getFileName().endsWith(".csv"), entry.getFileName());
            try (InputStream in = archive.getInputStream(entry)) {
                String csv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(csv.contains("\"1\",\"Ann Lee\",\"Sales\""), csv);
            }
        } finally {
            new DefaultExportPasswordImpl().deletePassword(USER_ID);
        }
    }
}
