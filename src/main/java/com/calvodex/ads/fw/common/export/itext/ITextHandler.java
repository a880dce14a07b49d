/*
 * Builds a PDF or CSV export from an ExportData's list of export items, reporting progress to the
 * export adapter as rows are written. exportAsPdf opens an iText document on the export's output
 * stream and sets any encryption. It sets the design's font and page event handler and has the
 * design draw the index page. It then walks the items, adding a title, an image, a table streamed
 * row by row from its data source, or a custom item. exportAsCSV writes each item's rows as text
 * lines, either straight to the output stream or into a password-protected zip entry. Both paths
 * report the running row count every updateInterval rows, and the adapter's answer can stop
 * further rows.
 */
package com.calvodex.ads.fw.common.export.itext;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.ExportHandler;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.itext.design.ITextDesign;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.awt.Image;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONObject;

/**
 * Initializes a PDF writer and iterate over the given data source to populate PDF file.
 *
 */
public class ITextHandler {

    public static final String EXPORT_ITEM_TYPE_IMAGE = "ITEM_IMAGE";
    public static final String EXPORT_ITEM_TYPE_TABLE = "ITEM_TABLE";


    private static final String NO_DATA = "ads.export.noData";
    private static final String KEY_PDF_FONT = "ads.export.pdf_font";
    private static final String KEY_PDF_ENCODING = "ads.export.pdf_encoding";
    /**
     * Read once when the class loads, defaulting to 1; it is the share of total entries, in
     * percent, written between progress updates.
     */
    private static final int UPDATE_INTERVAL_PERCENTAGE = Integer.parseInt(ObjectFactory.getServiceProperty("ads.export.update_interval_on_percentage", "1"));


    /**
     *
     * Creates Document instance and iterates over the data source to fill the PDF document.
     *
     *
     * @param exportData instance contains the details to be exported.
     * @throws Exception
     */
    public static void exportAsPdf(ExportData exportData) throws Exception {
        long totalEntries = exportData.getTotalEntries();
        // Integer division, so with 1 percent 250 entries give an interval of 2, while 50 entries
        // give 0, which the next line raises to 1 so progress is reported after every row and the
        // modulo below never divides by zero.
        long updateInterval = (totalEntries * UPDATE_INTERVAL_PERCENTAGE) / 100;
        updateInterval = updateInterval > 0 ? updateInterval : 1;

        com.lowagie.text.Document document = null;
        OutputStream outputStream = exportData.getOutputStream();
        ITextDesign design = exportData.getDesign();
        try {

            // Initialize the document and writer.
            document = new com.lowagie.text.Document();
            PdfWriter pdfWriter = PdfWriter.getInstance(document, outputStream);
            String password = exportData.getPassword();
            // The same password serves as user and owner password, allowing printing and copying
            // under AES 128; iText needs encryption set before document.open(), so this step must
            // stay above it.
            if (password != null) {
                pdfWriter.setEncryption(password.getBytes(), password.getBytes(), PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_COPY, PdfWriter.ENCRYPTION_AES_128);
                pdfWriter.createXmpMetadata();


            }
            // Margins are given in points in the order left, right, top, bottom.
            document.setMargins(20, 20, 40, 50);
            document.open();

            JSONObject indexParams = exportData.getIndexParams();

            // Initialize font, header and footer properties.
            Font font = new Font(Font.BOLD);
            String pdfFont = i18nText(KEY_PDF_FONT);
            // When the lookup hands back the key text itself, no PDF font is configured and the
            // default bold font is kept; otherwise the font is loaded with the configured
            // encoding.
            if (!pdfFont.equalsIgnoreCase(KEY_PDF_FONT)) {
                String pdfEncoding = i18nText(KEY_PDF_ENCODING);
                font = FontFactory.getFont(pdfFont, pdfEncoding);
            }
            design.setFont(font);
            // The handler is registered before any content is written so that page events also
            // fire for the index page.
            pdfWriter.setPageEvent(design.getPageEventHandler(indexParams));
            design.fillIndexPage(document, pdfWriter, indexParams);
            long exportedEntries = 0;
            ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
            // Cancellation is checked once before any item is written; a cancelling export skips
            // all items and gets only the no-data content.
            boolean isStopped = "CANCELLING".equals(exportAdapter.getExportStatus(exportData.getExportId()));

            List<ExportItem> exportItems = exportData.getExportItems();

            if (!isStopped && exportItems != null && exportItems.size() > 0) {
                Iterator<ExportItem> itemIterator = exportItems.iterator();
                while (itemIterator.hasNext()) {

                    ExportItem exportItem = itemIterator.next();
                    // A title is added before the item whatever its type and whether or not it has
                    // data.
                    if (exportItem.getTitle() != null) {
                        design.addTitle(document, exportItem.getTitle());
                    }
                    if (EXPORT_ITEM_TYPE_IMAGE.equals(exportItem.getType())) {
                        DataSource dataSource = exportItem.getDataSource();
                        if (dataSource != null && dataSource.hasNext()) {
                            // Only the first element of an image item's data source is used, and
                            // it must be a java.awt.Image.
                            design.addImageToDocument(document, pdfWriter, (Image) dataSource.next(), exportItem.getParams());
                        } else {
                            design.fillWithNoData(document, exportItem);
                        }
                    } else if (EXPORT_ITEM_TYPE_TABLE.equals(exportItem.getType())) {
                        DataSource dataSource = exportItem.getDataSource();
                        // A total count of zero is treated as empty even if the source could still
                        // iterate.
                        if (dataSource == null || dataSource.getTotalCount() == 0) {
                            design.fillWithNoData(document, exportItem);
                        } else {
                            JSONObject params = exportItem.getParams();
                            PdfPTable table = design.initNewTable(document, params);
                            // Row numbers passed to the design start at 1 because of the
                            // pre-increment.
                            int index = 0;
                            while (!isStopped && dataSource.hasNext()) {
                                JSONObject values = (JSONObject) dataSource.next();
                                design.populateTable(table, document, pdfWriter, params, ++index, values);

                                exportedEntries++;
                                // The writer is flushed so rows written so far reach the stream
                                // before progress is reported. The adapter's return value becomes
                                // isStopped, which ends this table's rows; later table items still
                                // get their title, initNewTable and completeTable but no rows.
                                if (exportedEntries % updateInterval == 0 && exportData.isupdateExportEntries()) {
                                    pdfWriter.flush();
                                    isStopped = ObjectFactory.getInstance().getExportAdapter().updateExportedEntries(exportData.getExportId(), exportedEntries);
                                }
                            }
                            // Termination is signalled to the source whether the loop ended
                            // normally or was stopped, and before the table is completed.
                            dataSource.handleTermination();

                            design.completeTable(table, document, pdfWriter, params);
                        }

                    } else {
                        design.handleCustomItemType(document, font, exportItem, pdfWriter);
                    }
                }
                // The final count is reported after all items, so rows past the last interval
                // boundary are included.
                if (exportData.isupdateExportEntries()) {
                    ObjectFactory.getInstance().getExportAdapter().updateExportedEntries(exportData.getExportId(), exportedEntries);
                }
            } else {
                design.fillWithNoData(document, null);
            }


        } finally {
            // Closing in finally finishes the PDF even when an item fails, after which the
            // export's output stream reference is cleared.
            if (document != null) {
                document.close();
                exportData.setOutputStream(null);
            }
        }

    }

    /**
     *
     * Handles export data instance to write to Output stream.
     *
     *
     * @param outputStream
     * @param exportData
     * @throws Exception
     */
    private static void generateCsv(OutputStream outputStream, ExportData exportData) throws Exception {
        long totalEntries = exportData.getTotalEntries();
        long updateInterval = (totalEntries * UPDATE_INTERVAL_PERCENTAGE) / 100;
        updateInterval = updateInterval > 0 ? updateInterval : 1;
        long exportedEntries = 0;
        boolean isStopped = false;

        List<ExportItem> exportItems = exportData.getExportItems();
        if (exportItems != null && exportItems.size() > 0) {
            Iterator<ExportItem> itemIterator = exportItems.iterator();
            // Unlike the PDF path, the item loop also checks isStopped, so no further items are
            // written after a stop.
            while (!isStopped && itemIterator.hasNext()) {

                ExportItem exportItem = itemIterator.next();
                if (exportItem.getTitle() != null) {
                    outputStream.write((exportItem.getTitle() + "\n").getBytes());
                }

                DataSource dataSource = exportItem.getDataSource();
                // The localized no-data text is written without a trailing newline.
                if (dataSource == null || dataSource.getTotalCount() == 0) {
                    outputStream.write(i18nText(NO_DATA).getBytes());
                } else {
                    int index = 0;
                    while (!isStopped && dataSource.hasNext()) {
                        JSONObject values = (JSONObject) dataSource.next();
                        // The first row of each item is treated as the header: its index cell is
                        // "#", and rows after it get 1, 2, 3 and so on, each quoted and followed
                        // by a comma.
                        if (exportItem.isIndexNeeded()) {
                            outputStream.write(("\"" + (index == 0 ? "#" : index) + "\",").getBytes());
                        }
                        // The value's "data" field is written as-is, with no quoting, using the
                        // platform's default charset for getBytes.
                        outputStream.write(values.optString("data").getBytes());
                        outputStream.write("\n".getBytes());
                        // Header rows are not counted; a header plus 3 rows adds 3 to
                        // exportedEntries.
                        if (index != 0) {
                            exportedEntries++;
                        }
                        index++;
                        // The non-zero check keeps a header row, whose count is still 0, from
                        // triggering an update, since 0 is divisible by any interval.
                        if (exportedEntries != 0 && exportedEntries % updateInterval == 0 && exportData.isupdateExportEntries()) {
                            isStopped = ObjectFactory.getInstance().getExportAdapter().updateExportedEntries(exportData.getExportId(), exportedEntries);
                        }
                    }
                    // A blank line separates one item's rows from the next item.
                    outputStream.write("\n".getBytes());
                }

            }
            if (exportData.isupdateExportEntries()) {
                ObjectFactory.getInstance().getExportAdapter().updateExportedEntries(exportData.getExportId(), exportedEntries);
            }
        } else {
            outputStream.write(i18nText(NO_DATA).getBytes());
        }

    }

    /**
     * Calls for generating CSV file based on the parameter.
     *
     * @param exportData
     * @throws Exception
     */
    public static void exportAsCSV(ExportData exportData) throws Exception {
        if (exportData.isPasswordProtected()) {
            // The zip stream wraps the caller's stream with the export password, so the CSV
            // content is written encrypted inside one entry.
            ZipOutputStream zout = new ZipOutputStream(exportData.getOutputStream(), exportData.getPassword().toCharArray());
            // The entry name comes from ZipParameters, since the data comes from a stream.
            zout.putNextEntry(getZipParams(exportData));
            generateCsv(zout, exportData);
            zout.flush();
            // Closing writes the archive's directory and closes the caller's stream too.
            zout.close();
        } else {
            generateCsv(exportData.getOutputStream(), exportData);
        }


    }

    /**
     *
     * Initializes zip parameter for given export data and returns that object.
     *
     *
     * @param exportData an instance contains details to export.
     * @return zip parameter
     * @throws Exception
     */
    private static ZipParameters getZipParams(ExportData exportData) throws Exception {
        // The entry is named after the readable output file name with its ".zip" part replaced by
        // ".csv".
        String fileName = ExportHandler.formReadableFileName(exportData.getOutFileName()).replace(".zip", ".csv");
        ZipParameters zipParams = new ZipParameters();
        zipParams.setCompressionMethod(CompressionMethod.DEFLATE);
        zipParams.setCompressionLevel(CompressionLevel.NORMAL);
        zipParams.setEncryptFiles(true);
        // Standard zip encryption is used with DEFLATE at normal level.
        zipParams.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        // The entry has no file on disk; zip4j uses fileNameInZip as the name.
        zipParams.setFileNameInZip(fileName);
        return zipParams;
    }

    /**
     * Returns localization string for the given key.
     *
     * @param text a key to identify localized string.
     * @return String value of key.
     * @throws Exception
     */
    private static String i18nText(String text) throws Exception {
        // The bundle is fetched from I18N on each call, with no caching.
        return I18N.getInstance().getBundle().handleGetObject(text).toString();
    }

}
