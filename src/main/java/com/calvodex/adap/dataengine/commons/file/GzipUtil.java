/*
 * Reads and writes gzip-compressed text and CSV files, decoding with a configurable charset that
 * defaults to UTF-8. The outer object only remembers the charset and creates inner handles; each
 * handle stacks a file stream, a gzip layer, a charset reader or writer and, for CSV, an opencsv
 * reader or writer, and must be closed by the caller so the gzip trailer is written and the file
 * released. mergeGzipFiles pipes rows from one read handle at a time into a single write handle.
 * extractZip decompresses to plain lines, and checkIfFileIsCorrupted reads a file to the end and
 * reports any IOException as corruption. Write handles open their file in append mode, so writing
 * to an existing path adds a new gzip member after the current bytes.
 */
package com.calvodex.adap.dataengine.commons.file;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {

    /**
     * Used by the factory methods that take no encoding argument and by extractZip and
     * checkIfFileIsCorrupted.
     */
    private String encoding;

    public GzipUtil() {
        this.encoding = "UTF-8";
    }

    /**
     * The value is passed as is to the handles; a null there makes a handle use the platform
     * default charset.
     */
    public GzipUtil(String encoding) {this.encoding = encoding;}

    public GzipWriteHandle getGzipWriteHandle(String zipFilePath) throws IOException {
        return new GzipWriteHandle(zipFilePath, encoding);
    }

    public GzipCsvWriteHandle getGzipCsvWriteHandle(String zipFilePath, char splitBy) throws IOException {
        return new GzipCsvWriteHandle(zipFilePath, encoding, splitBy);
    }

    /**
     * The encoding argument overrides the instance charset for this handle only.
     */
    public GzipCsvWriteHandle getGzipCsvWriteHandle(String zipFilePath, String encoding, char splitBy) throws IOException {
        return new GzipCsvWriteHandle(zipFilePath, encoding, splitBy);
    }

    public GzipCsvReadHandle getGzipCsvReadHandle(String zipFilePath, char splitBy) throws IOException {
        return new GzipCsvReadHandle(zipFilePath, encoding, splitBy);
    }

    public GzipCsvReadHandle getGzipCsvReadHandle(String zipFilePath, String encoding, char splitBy) throws IOException {
        return new GzipCsvReadHandle(zipFilePath, encoding, splitBy);
    }

    /**
     * This method accepts source zip file Name   & destination plain file name ,
     * advantage of this method is .. this calculates extraction time in ms.
     * Returns the actual time taken to execute this method ,while invoking we need to wrap
     * this inside try catch block with throws Exception
     **/
    public long extractZip(String sourceZipPath, String destFile) throws Exception {

        InputStream      gzipStream = null;
        BufferedReader   br         = null;
        BufferedWriter   bw          = null;
        long             startTime   = 0;
        long             endTime     = 0;

        try {

            startTime   = System.currentTimeMillis();
            gzipStream  = new GZIPInputStream(new FileInputStream(sourceZipPath));
            br          = new BufferedReader(new InputStreamReader(gzipStream, encoding));
            // Only the input is decoded with encoding; this writer uses the platform default
            // charset.
            bw          = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destFile)));
            String line = "";
            // readLine strips each line terminator and every line is rewritten with \r\n, so the
            // output always uses CRLF and ends with one, whatever the source used.
            while ((line = br.readLine()) != null) {
                bw.write(line+"\r\n");
            }
            // Set only after the copy finishes; on an exception the method throws, so the returned
            // time always covers opening plus copying and never includes closing.
            endTime = System.currentTimeMillis();
        } finally {
            // Every stream that was opened is closed, reader first, even when the copy failed.
            if(br != null) {
                br.close();
            }
            if(gzipStream != null) {
                gzipStream.close();
            }
            if(bw != null) {
                bw.close();
            }
        }
        return (endTime - startTime);
    }

    /**
     * This method accepts source file path and does merge all file btw the file and output merged file
     * will be placed into the specified destination file path
     * @param sourceZipFiles /{"F:/TES1/file1.csv.gzip","F:/TES2/file2.csv.gzip","F:/TES3/file3.csv.gzip"}
     * @param destFile F:/TARGET/MERGED.csv.gzip
     * @param splitBy ','
     * @return number of lines written to the destination file
     */
    public long mergeGzipFiles(File[] sourceZipFiles,String destFile, char splitBy) throws Exception {

        GzipCsvReadHandle readHandle = null;
        GzipCsvWriteHandle writeHandle = null;
        String[] line = null;
        long totalLines = 0;
        try {
            // The destination opens in append mode, so an existing file keeps its content and the
            // merged rows follow as a new gzip member; an empty source array still produces a
            // valid gzip part with zero rows and returns 0.
            writeHandle = getGzipCsvWriteHandle(destFile,splitBy);
            for(File file:sourceZipFiles){
                try {
                    readHandle = getGzipCsvReadHandle(file.getAbsolutePath(),splitBy);
                    // The same separator is used to parse and to write, and each record is counted
                    // once, so a quoted field spanning two physical lines still adds only 1 to
                    // totalLines.
                    while ((line = readHandle.readNext()) != null) {
                        writeHandle.writeNext(line);
                        totalLines++;
                    }
                } finally {
                    // Each source is closed before the next one opens, so at most one input file
                    // is open at a time.
                    if(readHandle!=null)
                     readHandle.close();
                }
            }
        } finally {
            if(readHandle!=null) readHandle.close();
            if(writeHandle!=null) writeHandle.close();
        }
        return totalLines;
    }


    /**
     * This method accepts gzip file path and reads the whole file,
     * returns true if reading fails with an IOException
     **/
    public boolean checkIfFileIsCorrupted(String sourceZipPath) throws Exception {

        boolean          isCorrupted = false;
        FileInputStream  fileStream  = null;
        InputStream      gzipStream  = null;
        BufferedReader   br          = null;
        try {
            fileStream = new FileInputStream(sourceZipPath);
            gzipStream = new GZIPInputStream(fileStream);
            br = new BufferedReader(new InputStreamReader(gzipStream, encoding));
            String line = "";
            // line starts as the empty string so the body runs at least once; the loop ends when
            // readLine returns null at end of stream.
            while(line != null) {
                line = br.readLine();
            }
        } catch (IOException ex) {
            isCorrupted = true;
        } finally {
            if(br != null) {
                br.close();
            }
            if(gzipStream != null) {
                gzipStream.close();
            }
            if(fileStream != null) {
                fileStream.close();
            }
        }
        return isCorrupted;
    }

    /**
     * Writes plain text through gzip to a file opened for appending; create one through
     * getGzipWriteHandle and close it to finish the gzip stream.
     */
    public class GzipWriteHandle {

        private GzipWriteHandle(String zipFilePath, String encoding) throws IOException {
            this.zipFilePath = zipFilePath;
            this.encoding = encoding;
            zipOutStream = new FileOutputStream(this.zipFilePath, true);
            // With a null encoding the writer uses the platform default charset.
            zipWriter =  (encoding == null) ? new OutputStreamWriter(new GZIPOutputStream(zipOutStream)) : new OutputStreamWriter(new GZIPOutputStream(zipOutStream), this.encoding);
        }

        private GzipWriteHandle(String zipFilePath) throws IOException {
            // Passes a null encoding, so text is written in the platform default charset.
            this(zipFilePath, null);
        }

        private String zipFilePath;
        private FileOutputStream zipOutStream;
        private OutputStreamWriter zipWriter;
        private String encoding;

        public void write(String str) throws IOException {
            zipWriter.write(str);
        }

        /**
         * Closing the writer flushes it and writes the gzip trailer; a file whose handle was never
         * closed cannot be fully decompressed.
         */
        public void close() throws IOException {
            if (zipWriter != null) {
                zipWriter.close();
            }
            if (zipOutStream != null) {
                zipOutStream.close();
            }
        }
    }

    /**
     * Writes CSV rows through gzip to a file opened for appending, with the chosen separator,
     * double-quote quoting, backslash escaping and \n line ends.
     */
    public class GzipCsvWriteHandle {

        private GzipCsvWriteHandle(String zipFilePath, String encoding, char splitBy) throws IOException {
            this.zipFilePath = zipFilePath;
            this.splitBy = splitBy;
            zipOutStream = new FileOutputStream(this.zipFilePath, true);
            zipWriter =  (encoding == null) ? new OutputStreamWriter(new GZIPOutputStream(zipOutStream)) : new OutputStreamWriter(new GZIPOutputStream(zipOutStream), encoding);
            csvWriter = new CSVWriter(zipWriter,this.splitBy,'"','\\',"\n");
        }

        private GzipCsvWriteHandle(String zipFilePath , char splitBy) throws IOException {
            this(zipFilePath, null, splitBy);
        }

        private String zipFilePath;
        private FileOutputStream zipOutStream;
        private OutputStreamWriter zipWriter;
        private CSVWriter csvWriter;
        private char splitBy;

        public void writeNext(String[] data) throws Exception {
            // Passing false quotes only fields that need it: with ',' the row {"a","b,c"} is
            // written as a,"b,c".
            csvWriter.writeNext(data , false);
        }

        public void close() throws IOException {
            // The CSV writer is closed first so its buffered rows reach the gzip layer before the
            // trailer is written.
            if (csvWriter != null) {
                csvWriter.close();
            }
            if (zipWriter != null) {
                zipWriter.close();
            }
            if (zipOutStream != null) {
                zipOutStream.close();
            }
        }

    }

    /**
     * Reads CSV records from a gzip file, splitting fields on the given separator; every other
     * parser setting keeps the opencsv default.
     */
    public class GzipCsvReadHandle {

        private GzipCsvReadHandle(String zipFilePath, String encoding, char splitBy) throws IOException {

            this.zipFilePath    = zipFilePath;
            this.splitBy        = splitBy;
            fileInStream        = new FileInputStream(this.zipFilePath);
            streamReader        = (encoding == null) ? new InputStreamReader(new GZIPInputStream(fileInStream)) : new InputStreamReader(new GZIPInputStream(fileInStream), encoding);
            csvReader           = new com.opencsv.CSVReaderBuilder(new BufferedReader(streamReader)).withCSVParser(new com.opencsv.CSVParserBuilder().withSeparator(this.splitBy).build()).build();
        }

        private GzipCsvReadHandle(String zipFilePath, char splitBy) throws IOException {
            this(zipFilePath, null, splitBy);
        }

        private String zipFilePath;
        private FileInputStream fileInStream;
        private InputStreamReader streamReader;
        private CSVReader csvReader;
        private char splitBy;

        public String[] readNext() throws Exception {
            // Returns null once the end of the file is reached; loops such as the one in
            // mergeGzipFiles stop on that null.
            return csvReader.readNext();
        }

        public void close() throws IOException {
            if(csvReader != null) {
                csvReader.close();
            }
            if(streamReader != null) {
                streamReader.close();
            }
            if(fileInStream != null) {
                fileInStream.close();
            }
        }

    }
}
