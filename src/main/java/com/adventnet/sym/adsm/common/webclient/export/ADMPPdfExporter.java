/*
 * Turns JasperReports prints into separate PDF files in a storage directory, which may be a local
 * folder or a UNC share reached through smbj, and then merges them into one PDF with page-number
 * footers. Callers register an optional table of contents with setToc and reports with
 * addPrintList, each of which records its file path in filesList, and then call exportReport. When
 * bookmark parameters are set, the merge goes to an intermediate file whose outline is stamped
 * into the caller's stream. A non-null password encrypts every intermediate file and the final
 * output, and the listed files are passed to DeleteUtil.deleteFile once exportReport finishes.
 */
package com.adventnet.sym.adsm.common.webclient.export;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.hierynomus.smbj.share.File;
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;

public class ADMPPdfExporter {

    /**
     * Read for the footer page-number pattern and the table-of-contents bookmark title, so it must
     * be assigned before exportReport runs with pagination or bookmarks.
     */
    protected AdventNetResourceBundle rb = null;
    /**
     * Hashtables with a "Key" title, an Integer "Count" of pages and an optional "Kids" list of
     * the same shape; null makes exportReport skip the bookmark step.
     */
    private ArrayList bookMarkParams = null;
    /**
     * Paths of the intermediate PDFs; list order is the page order of the merged output.
     */
    private ArrayList filesList = null;
    private boolean tocEnabled = false;
    /**
     * Page count of the exported table of contents, used as the starting page offset for the first
     * report bookmark.
     */
    private int tocPages = 1;
    /**
     * Either a UNC share path or a local folder; each method checks which with
     * SmbjUtil.isValidUNCPath and builds paths to match.
     */
    protected String storageDir = null;
    private Locale locale = null;
    /**
     * Shared by export, merge and stamping, so it must be set before setToc or addPrintList,
     * otherwise the merge cannot open the encrypted intermediate files.
     */
    private String password = null;

    public ADMPPdfExporter() {
        filesList = new ArrayList();
    }

    // Exports the table of contents and places it first in the file list.
    public void setToc(JasperPrint print, Long loginId) {
        OutputStream out = null;
        File smbFile = null;
        try {
            // The default font comes from the exporter's locale and the login, so text prints in
            // that locale's font.
            print.setDefaultFont((JRDesignReportFont) JRFieldDesignUtil.getPDFExporterFont(getLocale(), loginId));
            String fileName;
            // Share paths use a backslash separator, adding one only when storageDir lacks it,
            // while local paths use the platform separator.
            if (SmbjUtil.isValidUNCPath(storageDir, true)) {
                fileName = storageDir + (storageDir.endsWith("\\") ? "" : "\\");
                String tocName = System.currentTimeMillis() + "_toc.pdf";
                smbFile = SmbjUtil.getSmbJFile(storageDir, tocName, false, true);
                fileName = fileName + tocName;
                out = smbFile.getOutputStream();
            } else {
                fileName = storageDir + java.io.File.separator + System.currentTimeMillis() + "_toc.pdf";
                out = new FileOutputStream(new java.io.File(fileName));
            }
            JRExporter exporter = new JRPdfExporter();
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
            exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
            // The same string serves as owner and user password, so the merge step can reopen the
            // file with that one value.
            if (password != null) {
                exporter.setParameter(JRPdfExporterParameter.OWNER_PASSWORD, password);
                exporter.setParameter(JRPdfExporterParameter.USER_PASSWORD, password);
                exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
            }
            exporter.exportReport();
            // Recorded only after a successful export; if any step throws, the file is not listed
            // and tocEnabled stays false.
            tocPages = print.getPages().size();
            // Inserting at index 0 puts the contents pages first in the merge, even if reports
            // were added earlier.
            filesList.add(0, fileName);
            tocEnabled = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStream(out);
            if (smbFile != null) {
                smbFile.close();
            }
        }
    }

    /**
     * Exports one report to its own PDF and appends its path, so reports appear in the output in
     * the order of these calls.
     */
    public void addPrintList(JasperPrint print, Long loginId) {
        OutputStream out = null;
        File smbFile = null;
        try {
            String name = print.getName();
            print.setDefaultFont((JRDesignReportFont) JRFieldDesignUtil.getPDFExporterFont(getLocale(), loginId));
            String fileName;
            if (SmbjUtil.isValidUNCPath(storageDir, true)) {
                // The name comes from the report name with folder special characters replaced,
                // prefixed with a timestamp and list position so reports with the same name get
                // separate files.
                fileName = storageDir + (storageDir.endsWith("\\") ? "" : "\\") + System.currentTimeMillis() + "_" + filesList.size() + "_" + CommonUtil.replaceFolderSplChars(name) + ".pdf";
                // The full path is passed with an empty name here, unlike setToc, which passes the
                // folder and name separately.
                smbFile = SmbjUtil.getSmbJFile(fileName, "", false, true);
                out = smbFile.getOutputStream();
            } else {
                fileName = storageDir + java.io.File.separator + System.currentTimeMillis() + "_" + filesList.size() + "_" + CommonUtil.replaceFolderSplChars(name) + ".pdf";
                out = new FileOutputStream(new java.io.File(fileName));
            }
            JasperExportManager.exportReportToPdfStream(print, out);
            // Only reached when the export succeeded; a failed report is left out of the merge and
            // its exception is printed.
            filesList.add(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStream(out);
            if (smbFile != null) {
                smbFile.close();
            }
        }
    }

    /**
     * Entries must follow the order of the added reports, because generateBookmarks derives each
     * target page by summing the counts of the entries before it.
     */
    public void setBookMarkParams(ArrayList list) {
        bookMarkParams = list;
    }

    public void setLocale(Locale loc) {
        locale = loc;
    }

    /**
     * Falls back to the server locale on first use and caches it, so a later setLocale call is
     * still honoured.
     */
    public Locale getLocale() {
        if (locale == null) {
            locale = I18NUtil.getServerLocale();
        }
        return locale;
    }

    /**
     * Writes the merged PDF into the given stream; exceptions are printed, not thrown, so a
     * failure can leave the stream partly written.
     */
    public void exportReport(OutputStream outputStream) {
        OutputStream out = null;
        File smbFile = null;
        try {
            if (bookMarkParams == null) {
                // Without bookmarks the paginated merge goes straight into the caller's stream.
                concatPDFs(filesList, outputStream, true);
            } else {
                String concatFileName = storageDir;
                if (SmbjUtil.isValidUNCPath(storageDir, true)) {
                    String fileNameT = "concatnated_" + System.currentTimeMillis() + ".pdf";
                    smbFile = SmbjUtil.getSmbJFile(storageDir, fileNameT, false, true);
                    out = smbFile.getOutputStream();
                    concatFileName = storageDir
                            + (storageDir.endsWith("\\") ? "" : "\\")
                            + fileNameT;
                } else {
                    concatFileName = storageDir + java.io.File.separator + "concatnated_" + System.currentTimeMillis() + ".pdf";
                    out = new FileOutputStream(new java.io.File(concatFileName));
                }
                concatPDFs(filesList, out, true);
                // The intermediate merged file joins the list so the cleanup in the finally block
                // removes it together with the per-report files.
                filesList.add(concatFileName);
                // This must follow concatPDFs, which has already closed out, so the merged file is
                // complete before it is reopened.
                generateBookmarks(concatFileName, outputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStream(out);
            if (smbFile != null) {
                smbFile.close();
            }
            DeleteUtil.deleteFile(filesList);
        }
    }

    /**
     * Buffers the whole local file in memory, in chunks of up to 1000024 bytes, writes it in one
     * call, and closes the given output stream as well as the input.
     */
    private void exportAsPdf(String inputFileName, OutputStream out) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new java.io.File(inputFileName));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1000024];
            int readNum;
            while ((readNum = fis.read(buf)) != -1) {
                bos.write(buf, 0, readNum);
            }
            byte[] bytes = bos.toByteArray();
            out.write(bytes, 0, bytes.length);
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeStream(out);
            closeStream(fis);
        }
    }

    /**
     * Works in two passes: the first opens every file to total its pages and find the widest page,
     * and the second imports each page onto a new page of that size with an optional footer; the
     * given stream is closed when it ends.
     */
    public void concatPDFs(List<String> pdfFilesList, OutputStream outputStream, boolean paginate) {

        Document document = new Document();
        Rectangle maxRect = null;
        PdfWriter writer = null;
        float maxWidth = 0;
        try {
            List<PdfReader> readers = new ArrayList<PdfReader>();
            int totalPages = 0;
            Iterator<String> iteratorPDFs = pdfFilesList.iterator();
            // Create Readers for the pdfs.
            while (iteratorPDFs.hasNext()) {
                InputStream pdfFileInput = null;
                File smbFile = null;
                String filePath = iteratorPDFs.next();
                if (SmbjUtil.isValidUNCPath(filePath, true)) {
                    smbFile = SmbjUtil.getSmbJFile(filePath, "", false, false);
                    pdfFileInput = smbFile.getInputStream();
                } else {
                    pdfFileInput = new FileInputStream(filePath);
                }
                PdfReader pdfReader;
                if (password != null) {
                    pdfReader = new PdfReader(pdfFileInput, password.getBytes());
                } else {
                    pdfReader = new PdfReader(pdfFileInput);
                }
                readers.add(pdfReader);
                // The total across all files feeds the "page X of Y" footer, so for files of 2 and
                // 3 pages the footers run from 1 to 5 of 5.
                totalPages = totalPages + pdfReader.getNumberOfPages();
                for (int indx = 1; indx <= pdfReader.getNumberOfPages(); indx++) {
                    Rectangle curPageRect = pdfReader.getPageSize(indx);
                    // Keeps the widest page rectangle; narrower pages are drawn at the origin,
                    // leaving space on their right.
                    if (curPageRect.getWidth() > maxWidth) {
                        maxRect = curPageRect;
                        maxWidth = curPageRect.getWidth();
                    }
                }
                pdfFileInput.close();
                pdfReader.close();
                if (smbFile != null) {
                    smbFile.close();
                }
            }
            // Create a writer for the outputstream

            if (maxRect != null) {
                // With no pages at all, the Document keeps its default page size.
                document = new Document(maxRect);
            }
            writer = PdfWriter.getInstance(document, outputStream);
            if (password != null) {
                // Output is encrypted with the same password for owner and user, and printing is
                // the only permission granted.
                writer.setEncryption(password.getBytes(), password.getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
            }
            document.open();
            // Helvetica with the Cp1252 encoding is used only for the footer text.
            BaseFont bf = BaseFont.createFont("Helvetica", "Cp1252", false);
            PdfContentByte cb = writer.getDirectContent(); // Holds the PDF
            // data

            PdfImportedPage page;
            int currentPageNumber = 0;
            // Counts pages within the current file and is reset to zero after each file, while
            // currentPageNumber runs across all files.
            int pageOfCurrentReaderPDF = 0;
            Iterator<PdfReader> iteratorPDFReader = readers.iterator();
            HashMap addMoreParams = new HashMap();
            // Loop through the PDF files and add to the output.
            while (iteratorPDFReader.hasNext()) {
                PdfReader pdfReader = iteratorPDFReader.next();
                // Create a new page in the target for each source page.
                while (pageOfCurrentReaderPDF < pdfReader.getNumberOfPages()) {
                    document.newPage();
                    pageOfCurrentReaderPDF++;
                    currentPageNumber++;
                    page = writer.getImportedPage(pdfReader,
                            pageOfCurrentReaderPDF);
                    cb.addTemplate(page, 0, 0);
                    if (paginate) {
                        cb.beginText();
                        cb.setFontAndSize(bf, 9);
                        // The footer is centred 62 points left of the widest page's right edge, 5
                        // points above the bottom; for a 595-point width it centres at x 533.
                        cb.showTextAligned(PdfContentByte.ALIGN_CENTER,
                                MessageFormat.format(rb.getString("admp.reports.common.export.footer_page_number"), currentPageNumber, totalPages),
                                (int) (maxWidth - 62.0f), 5, 0);
                        cb.endText();
                    }
                }
                pageOfCurrentReaderPDF = 0;
                pdfReader.close();
            }
            outputStream.flush();
            document.close();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block also closes the given stream, so callers cannot write more to it
            // after the merge.
            if (document.isOpen()) {
                document.close();
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            try {
                if (!writer.isCloseStream()) {
                    writer.close();
                }
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }

    }

    /**
     * Reads the merged file, encrypting again when a password is set, and copies it to the output
     * with an outline built from bookMarkParams and the table-of-contents flag.
     */
    private void generateBookmarks(String inputFileName, OutputStream outputStream) {
        PdfReader reader = null;
        PdfStamper stamper = null;
        File smbFile = null;
        InputStream inputStream = null;
        try {
            if (SmbjUtil.isValidUNCPath(inputFileName, true)) {
                smbFile = SmbjUtil.getSmbJFile(inputFileName, "", false, false);
                inputStream = smbFile.getInputStream();
            } else {
                inputStream = new FileInputStream(inputFileName);
            }
            if (password != null) {
                reader = new PdfReader(inputStream, password.getBytes());
            } else {
                reader = new PdfReader(inputStream);
            }
            stamper = new PdfStamper(reader, outputStream);
            if (password != null) {
                stamper.setEncryption(password.getBytes(), password.getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
            }
            /**
             * List that will be added in the book mark.
             *
             * A bookmark is a map with the attributes "Title", "Action",
             * "Page" and optionally "Kids". The "Kids" is an ArrayList of
             * HashMap. If "Action" is "GoTo" then the "Page" only points to
             * a page in the current document and must have the format: "4 XYZ
             * 100 100 null", the numbers are, in order: page, "XYZ", left,
             * top and zoom. All are optional in the page reference and have
             * the default value of null. To indicate the destination is the
             * Fit action use "4 Fit" or "4 FitH 700"
             */
            List<HashMap<String, Object>> outlines = new ArrayList<HashMap<String, Object>>();
            // Holds how many pages come before the next entry; destinations are 1-based, hence
            // each uses page + 1.
            int page = 0;
            // Add the TOC to the outlines.
            if (tocEnabled) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("Title", rb.getString("admp.reports.common.export.report_summary"));
                map.put("Action", "GoTo");
                map.put("Page", String.format("%d FitH 825", page + 1));
                // Example: with 2 contents pages the summary points to page 1, and the first
                // report starts at page 3.
                page = tocPages;
                outlines.add(map);
            }
            // Add the bookMarks to the outline.
            for (int i = 0; i < bookMarkParams.size(); i++) {
                Hashtable parentHash = (Hashtable) bookMarkParams.get(i);
                String parentName = (String) parentHash.get("Key");
                HashMap<String, Object> map = new HashMap<String, Object>();
                outlines.add(map);
                map.put("Title", parentName);
                // Bookmark grouping with children: each child gets its own destination and the
                // parent reuses the first child's page; an empty Kids list leaves the parent with
                // no Action or Page.
                if (parentHash.get("Kids") != null) {
                    ArrayList<HashMap<String, Object>> kids = new ArrayList<HashMap<String, Object>>();
                    map.put("Kids", kids);
                    ArrayList childs = (ArrayList) parentHash.get("Kids");
                    for (int j = 0; j < childs.size(); j++) {
                        Hashtable childDetails = (Hashtable) childs.get(j);
                        String childKeyName = (String) childDetails.get("Key");
                        HashMap<String, Object> kid = new HashMap<String, Object>();
                        kids.add(kid);
                        kid.put("Title", childKeyName);
                        kid.put("Action", "GoTo");
                        kid.put("Page", String.format("%d FitH 825", page + 1));
                        // Example: with page at 5, kids of counts 1 and 4 point to pages 6 and 7,
                        // the parent to page 6, and page ends at 10.
                        if (j == 0) {
                            map.put("Action", "GoTo");
                            map.put("Page", String.format("%d FitH 830", page + 1));
                        }
                        // Count must be an Integer; any other type throws before setOutlines, and
                        // the stamper still writes the PDF without an outline.
                        page += ((Integer) childDetails.get("Count")).intValue();
                    }
                } else {
                    map.put("Action", "GoTo");
                    map.put("Page", String.format("%d FitH 825", page + 1));
                    // Only the first top-level entry gets the 830 top coordinate instead of 825;
                    // grouped parents always take 830 from their first child.
                    if (i == 0) {
                        map.put("Action", "GoTo");
                        map.put("Page", String.format("%d FitH 830", page + 1));
                    }
                    page += ((Integer) parentHash.get("Count")).intValue();
                }
            }
            // The outline is written when the stamper closes in the finally block.
            stamper.setOutlines(outlines);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }
            try {
                if (smbFile != null) {
                    smbFile.close();
                }
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }
            try {
                if (stamper != null) {
                    // Closing the stamper produces the stamped output, so it runs even after a
                    // failure, though then without outlines.
                    stamper.close();
                }
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Closes any non-null stream and prints, rather than rethrows, an exception from close.
     */
    private void closeStream(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Also used as the key for reading back the encrypted intermediate files, so it must not
     * change between adding prints and exporting.
     */
    public void setPassword(String password) {
        this.password = password;
    }

}
