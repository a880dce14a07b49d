/*
 * Builds a support bundle for the logs directory. createSupportFile empties ../logs/support, then
 * fills it with four kinds of content: recent log files (filterLogDirectory narrows the age window
 * until their total size fits), the access log split into dated chunks, audit folders, and hs_err,
 * pg_log and Patch spec files. It then zips the folder, gzips the zip and deletes everything in
 * the folder but the .zip.gz. One shared instance holds the state all steps read and write,
 * including the day window, the filtered file list and the open streams. endOpearation and
 * cancelOperation reset that state.
 */
package com.adventnet.sym.adsm.common.webclient.support;

import com.adventnet.sym.adsm.common.webclient.reports.ZipUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.filefilter.AgeFileFilter;

/**
 * COLLECTS LOG FILES FROM THE LOGS DIRECTORY INTO THE SUPPORT FOLDER.
 * THE ACCESS_LOG IS SPLIT INTO PARTS BY ROW COUNT AND NAMED BY DATE.
 * THE SUPPORT FOLDER IS THEN ZIPPED AND COMPRESSED INTO A .ZIP.GZ FILE,
 * AFTER WHICH ALL OTHER FILES IN THE SUPPORT FOLDER ARE REMOVED.
 */

public class CompressLogFiles {

    private String fs = File.separator;
    private static Logger logger = Logger.getLogger(CompressLogFiles.class.getName());  //This is a log event object
    /**
     * Closed by the finally block in createSupportFile and by cancelOperation, but only when
     * zipEntry is set.
     */
    private ZipOutputStream zipOut = null;
    /**
     * Gzip stream around the final .zip.gz; kept as a field so cancelOperation can finish and
     * close it.
     */
    private GZIPOutputStream gzipOut = null;
    /**
     * Points at ../<name>.zip once gzipping starts; it is deleted after gzipping and on cancel.
     */
    private File zipFile = null;
    /**
     * Static cancel flag: endOpearation sets it, zipRecursively checks it before each directory,
     * and cancelOperation clears it and discards the singleton.
     */
    static boolean interrupt = false;
    /**
     * Log files chosen by filterByDate for the current day window; cleared and refilled each time
     * the window shrinks.
     */
    private List<File> filteredFiles = new CopyOnWriteArrayList<File>();
    /**
     * Day offset (negative) from now used as the age cutoff; filterLogDirectory shrinks it and
     * splitAccess reuses the final value.
     */
    private int days;
    /**
     * Compared with getFilesSize, which counts thousands of bytes, so this limit is about
     * 500,000,000 bytes.
     */
    private final long maxSize = 500000L;
    /**
     * Number of access log lines per split chunk.
     */
    private final long maxRows = 10000L;
    /**
     * Set once a zip directory entry is opened, telling later cleanup that zipOut must be closed.
     */
    private boolean zipEntry = false;

    /**
     * Lazily created shared instance; set back to null by cancelOperation after an interrupt so
     * the next call builds a fresh one.
     */
    private static CompressLogFiles compressLogs;

    private CompressLogFiles() {
        logger.log(Level.INFO, "CompressLogFiles initialized..");
    }

    /**
     * Returns the shared instance, creating it on first use.
     */
    public static  CompressLogFiles getInstance() {

        if (compressLogs == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (CompressLogFiles.class) {
                if (compressLogs == null) {
                    compressLogs = new CompressLogFiles();
                }
            }
        }
        return compressLogs;
    }

    /**
     * This  method is to compress log files into a support file
     *
     * @param fileName        which is to be create in log directory
     */
    public String createSupportFile(String fileName) throws Exception {
        FileInputStream in = null;
        String outFilename = null;
        // Resets the window to one year back on every run; filterLogDirectory only starts
        // filtering when it sees this exact value.
        days = -365;
        // All paths are relative to the process working directory, one level up into logs,
        // audit-data, pgsql, bin and Patch.
        String s = ".." + fs + "logs";
        String audit = ".." + fs + "audit-data" + fs + "audit" + fs + "technicians";
        String pgLog = ".." + fs + "pgsql" + fs + "data" + fs + "pg_log";
        String patch = ".." + fs + "Patch";
        try {
            File supportDir = new File(s + fs + "support");
            File tempDir = new File(s + fs + "support" + fs);
            File accessDir = new File(s + fs + "support" + fs + "access");
            // Clears the previous run's output first, so stale files do not end up in the new zip.
            deleteRecursive(supportDir);
            // mkdirs creates both support and support/access, which splitAccess needs to write
            // into.
            accessDir.mkdirs();
            // Must run before splitAccess: it settles the days window that splitAccess uses as its
            // cutoff.
            filterLogDirectory();
            splitAccess(new File(s + fs + "access_log.txt"), accessDir);
            if (new File(audit).exists()) {
                // Each entry under the technicians folder is copied into support/<entry name>.
                ArrayList<String> technicians = getSubdirectories(audit);
                for (int i = 0; i < technicians.size(); i++) {
                    String techPath = audit + fs + technicians.get(i);
                    File auditDir = new File(techPath);
                    File techSupportDir = new File(s + fs + "support" + fs + technicians.get(i));
                    copyDirectory(auditDir, techSupportDir);
                }
            }
            // copyDirectory's filter keeps only hs_err* entries when the source path ends in
            // "bin".
            File serverDir = new File(".." + fs + "bin");
            File hsdestDir = new File(s + fs + "support" + fs + "hs_err");
            copyDirectory(serverDir, hsdestDir);
            File pgLogDir = new File(pgLog);
            if (pgLogDir.exists()) {
                File pgdestDir = new File(s + fs + "support" + fs + "pg_log");
                copyDirectory(pgLogDir, pgdestDir);
            }
            File patchDir = new File(patch);
            if (patchDir.exists()) {
                // Patch is copied straight into the support root; the filter keeps only names
                // starting with "spec".
                copyDirectory(patchDir, supportDir);
            }
            // For fileName "bundle", the gzip is bundle.zip.gz and the intermediate zip is
            // bundle.zip.
            outFilename = fileName + ".zip.gz";
            fileName = fileName + ".zip";
            String gzFile = s + fs + "support" + fs + outFilename;
            String zipDir = tempDir.getCanonicalPath();
            // Zips the canonical path of the support folder; any exception here is printed and the
            // gzip step still runs.
            ZipUtility.makeZip(zipDir, "", null, null, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zipEntry) {
                zipEntry = false;
                this.zipOut.close();
            }
        }

        /** TO COMPRESSED   ZIP FILES          * */

        try {
            String gzFile = s + fs + "support" + fs + outFilename;
            // Gzips support/<name>.zip into support/<name>.zip.gz in 1 KB blocks.
            gzipOut = new GZIPOutputStream(new FileOutputStream(gzFile));
            in = new FileInputStream(s + fs + "support" + fs + fileName);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                gzipOut.write(buf, 0, len);
            }
            zipFile = new File(".." + fs + fileName);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in zipping");
            e.printStackTrace();
        } finally {
            in.close();
            gzipOut.finish();
            gzipOut.close();
            zipFile.delete();
            String supportDirPath = s + fs + "support";
            // Leaves only the .zip.gz in the support folder; the zip and all copied logs are
            // removed.
            deleteAllFilesInFolder(supportDirPath, outFilename);
        }

        /** Check upload access for the support file * */
        try {
            String supportFile = ".." + File.separator + "logs" + File.separator + "support" + File.separator + outFilename;
            // The upload access result is appended after "&", e.g. "bundle.zip.gz&true"; if the
            // check throws, the bare file name is returned.
            boolean uploadStatus = UploadAction.checkUploadAccess();
            logger.log(Level.WARNING, " Upload Status : " + uploadStatus);
            outFilename = outFilename + "&" + uploadStatus;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error while obtaining Connection" + e.toString(), e);

        }
        return outFilename;
    }

    /**
     * Copies access_log.txt into ACCESS_LOG.txt files of maxRows lines each, renaming each full
     * chunk by date and running line count. Lines are kept only when the chunk's date is within
     * the days window.
     */
    public void splitAccess(File access, File accessDir) throws Exception {
        try {
            BufferedReader br = new BufferedReader(new FileReader(access));
            File file = new File(accessDir + fs + "ACCESS_LOG.txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            BufferedWriter bw = new BufferedWriter(new FileWriter(file));
            String lastLine = null;
            int count = 0;
            GregorianCalendar cal = new GregorianCalendar();
            // Cutoff is now plus days; with days at -365 it is one year ago.
            cal.add(Calendar.DATE, days);
            Long cutoffDate = cal.getTime().getTime();
            String line = br.readLine();

            // The first line's date governs the first chunk; an empty access log makes parsing
            // fail and the split is abandoned with a log entry.
            Date date = parseAccess(line);
            Long accessDate = date.getTime();
            do {
                count++;
                // The test uses the chunk's date, not each line's own date, so a whole chunk is
                // either written or dropped.
                if (accessDate >= cutoffDate) {
                    bw.write(line);
                    bw.newLine();
                }
                if (count % maxRows == 0) {
                    if (file.length() != 0) {
                        bw.close();
                        renameFile(file, accessDir, date, count);
                        file = new File(accessDir + fs + "ACCESS_LOG.txt");
                        bw = new BufferedWriter(new FileWriter(file));
                    }
                    // The line at the boundary gives the date that filters and names the next
                    // chunk.
                    date = parseAccess(line);
                    accessDate = date.getTime();
                }
                lastLine = line;
            }
            while ((line = br.readLine()) != null);

            bw.close();
            // The last chunk is named after the date of the final line and the total line count.
            renameFile(file, accessDir, parseAccess(lastLine), count);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while Splitting access file ");
        }
    }

    /**
     * Pulls the day/month/year part out of one access log line and parses it as dd/MMM/yyyy. If
     * parsing fails, the exception reaches the caller.
     */
    public Date parseAccess(String line) throws Exception {
        String dte = "";
        try {
            Pattern pattern = Pattern.compile("(\\d{2})[./-]([a-zA-z]{3})[./-](\\d{2,4})");
            // Splits on runs of spaces that are followed by an even number of quotes, so spaces
            // inside quoted fields do not split them.
            String[] temp = line.split("[ ]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
            temp[7] = temp[7].replace("[", "");
            // For a field like "[10/Oct/2000:13:55:36" the bracket is removed and the text before
            // the first colon, "10/Oct/2000", is kept.
            String[] dm = temp[7].split(":", 2);
            dte = dm[0];
            if (!pattern.matcher(dm[0]).matches())  //the date is not in this field, so take it from the previous one
            {
                temp[6] = temp[6].replace("[", "");
                String[] d = temp[6].split(":", 2);
                dte = d[0];
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while Parsing access file ");
        }
        // If splitting failed, dte is still "" or holds the field read before the failure, and
        // parse throws.
        return (new SimpleDateFormat("dd/MMM/yyyy").parse(dte));
    }

    /**
     * Renames the chunk to ACCESS_LOG_<MM-dd-yyyy>_<count>.txt in accessDir; the rename's boolean
     * result is not checked.
     */
    public void renameFile(File file, File accessDir, Date date, int count) {
        try {
            String dateStr = new SimpleDateFormat("MM-dd-yyyy").format(date);
            String fileName = (accessDir + fs + "ACCESS_LOG_" + dateStr + "_" + count + ".txt");
            File newName = new File(fileName);
            file.renameTo(newName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while Renaming splitted access file ");
        }
    }

    /**
     * Adds .zip, .txt and .log files under srcDir that are newer than now plus days to
     * filteredFiles, leaving out any whose path contains "access_log". It descends only into
     * subfolders whose path ends in "archive", creating the matching folder under dstDir.
     */
    public void filterByDate(File srcDir, File dstDir, int days) {
        try {
            if (srcDir.isDirectory()) {
                if (!dstDir.exists()) {
                    dstDir.mkdir();
                }
                GregorianCalendar cal = new GregorianCalendar();
                cal.add(Calendar.DATE, days);
                Date cutoffDate = cal.getTime();
                // With acceptOlder false, the filter accepts entries modified after the cutoff,
                // and folders are filtered by age as well.
                FileFilter filter = new AgeFileFilter(cutoffDate, false);
                File[] subdirectory = srcDir.listFiles(filter);
                for (int i = 0; i < subdirectory.length; i++) {
                    if (subdirectory[i].isDirectory()) {
                        String dir = String.valueOf(subdirectory[i]);
                        if (dir.endsWith("archive")) {
                            filterByDate(subdirectory[i], new File(dstDir, subdirectory[i].getName()), days);
                        }
                    } else {
                        String file = String.valueOf(subdirectory[i]);
                        if (!file.contains("access_log")) {
                            if (file.endsWith(".zip") || file.endsWith(".txt") || file.endsWith(".log")) {
                                filteredFiles.add(subdirectory[i]);
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem in filterByDate ");
        }
    }

    /**
     * Selects recent log files and copies them into support. Each pass that is still over maxSize
     * moves the cutoff one day later and selects again.
     */
    public void filterLogDirectory() throws Exception {
        try {
            String s = ".." + fs + "logs";
            File logsDir = new File(s);
            File supportDir = new File(s + fs + "support");
            if (days == -365) {
                filterByDate(logsDir, supportDir, days);
            }
            // For example, if a year of logs totals 600,000 thousand bytes, days goes to -364,
            // -363 and so on until the total is at most 500,000. At days 0 the cutoff is the
            // present moment, so the list normally empties and the loop ends.
            while (getFilesSize(filteredFiles) > maxSize) {
                days = days + 1;
                filteredFiles.clear();
                filterByDate(logsDir, supportDir, days);
            }
            for (File file : filteredFiles) {
                String fileName = file.getName();
                // Zip files go into support/archive, the folder filterByDate made when it
                // descended into an archive folder.
                if (fileName.endsWith(".zip")) {
                    fileName = "archive" + fs + fileName;
                }
                copyFile(file, new File(supportDir, fileName));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem in filterLogDirectory ");
        }
    }

    /**
     * Returns the total length of the files in thousands of bytes, using integer division, e.g.
     * 2,500 bytes gives 2.
     */
    public long getFilesSize(List<File> files) {
        long length = 0;
        try {
            for (File file : files) {
                length = length + file.length();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while getting file size ");
        }
        return (length / 1000);
    }

    /**
     * Copies srcDir into dstDir recursively, making folders as needed. Files go through copyFile,
     * so only txt, log, xml and zip files are actually written.
     */
    public void copyDirectory(File srcDir, File dstDir) {
        try {
            if (srcDir.isDirectory()) {
                if (!dstDir.exists()) {
                    dstDir.mkdir();
                }
                // Which names are kept depends on the folder being listed: hs_err* under a path
                // ending in "bin", spec* under one ending in "Patch", and anything not ending in
                // .lck elsewhere.
                FilenameFilter filter = new FilenameFilter() {
                    public boolean accept(File currentDir, String name) {
                        String dirName = String.valueOf(currentDir);
                        if (dirName.endsWith("bin")) {
                            return name.startsWith("hs_err");
                        } else if (dirName.endsWith("Patch")) {
                            return name.startsWith("spec");
                        } else
                            return !name.endsWith(".lck");
                    }
                };
                String[] subdirectory = srcDir.list(filter);
                for (int i = 0; i < subdirectory.length; i++) {
                    // Skips any entry named support (in any case), so the logs output folder is
                    // never copied into itself.
                    if (!subdirectory[i].equalsIgnoreCase("support")) {
                        copyDirectory(new File(srcDir, subdirectory[i]), new File(dstDir, subdirectory[i]));
                    }
                }
            } else {
                copyFile(srcDir, dstDir);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while copying directory ");
        }
    }

    /**
     * Deletes every entry of dirPath except the one whose name equals excludeFileName exactly.
     */
    public void deleteAllFilesInFolder(String dirPath, String excludeFileName) {
        try {
            File path = new File(dirPath);
            if (path.exists() && path.isDirectory()) {
                for (File f : path.listFiles()) {
                    String fname = f.getName();
                    if (!fname.equals(excludeFileName))
                        deleteRecursive(f);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Problem while clearing after zip creation ");
        }
    }


    /**
     * Total delete used to delete the dir files
     *
     * @param path
     */

    public boolean deleteRecursive(File path) {
        // Returns true only if the path existed and it and all of its children were deleted; a
        // path that does not exist returns false.
        boolean ret = false;
        try {
            if (path.exists()) {
                ret = true;
                if (path.isDirectory()) {
                    for (File f : path.listFiles()) {
                        ret = ret && deleteRecursive(f);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while deleting ");
        }
        // Because of short-circuiting, the path itself is deleted only when every child was
        // deleted first.
        return ret && path.delete();
    }

    /**
     * Copies src to dst byte for byte, but only when the extension is txt, log, xml or zip (any
     * case); other files are skipped without notice.
     */
    public void copyFile(File src, File dst) throws IOException {
        try {
            String fileName = src.getName();
            String ext = "";
            // A name whose only dot is at index 0, such as ".log", is treated as having no
            // extension.
            if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0)
                ext = fileName.substring(fileName.lastIndexOf(".") + 1);
            if (ext.equalsIgnoreCase("txt") || ext.equalsIgnoreCase("log") || ext.equalsIgnoreCase("xml") || ext.equalsIgnoreCase("zip")) {
                InputStream in = new FileInputStream(src);
                OutputStream out = new FileOutputStream(dst);
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while copying file ");
        }
    }

    /**
     * This  method is to compress log files
     *
     * @param jos       ZipOutPutStream
     * @param directory
     */

    public void zipRecursively(ZipOutputStream jos, String directory) throws Exception {
        // Checked before each folder is listed, so a cancel stops the walk at the next folder.
        if (interrupt) {
            cancelOperation();
            return;
        }
        File dir = new File(directory);
        File[] files = dir.listFiles();
        ZipEntry je = null;
        String fi = null;
        File file = null;
        for (int i = 0; i < files.length; i++) {
            file = files[i];
            // Entry names are canonical absolute paths; folders get an entry ending in the
            // separator.
            fi = file.getCanonicalPath();
            if (file.isDirectory()) {
                je = new ZipEntry(fi + File.separator);
                try {
                    jos.putNextEntry(je);
                } catch (IOException ioe) {
                    logger.log(Level.SEVERE, "Problem while creating zip ");
                }
                // Marks the zip stream as holding entries so cancelOperation and createSupportFile
                // close it.
                zipEntry = true;

                zipRecursively(jos, file.getCanonicalPath());
            } else {
                je = new ZipEntry(fi);
                try {
                    jos.putNextEntry(je);
                } catch (IOException ioex) {
                    logger.log(Level.SEVERE, "Problem while creating zip ");
                }

                try {
                    getFileContents(file.getCanonicalPath(), jos);
                } catch (Exception fe) {
                    logger.log(Level.SEVERE, "Problem while creating zip ");
                }
            }
        }
    }

    /**
     * This  method is to load content from log files
     *
     * @param fileName
     * @param ous
     */

    public boolean getFileContents(String fileName, OutputStream ous) {
        // Copies fileName into ous one byte at a time. It returns false if the file cannot be
        // opened or a read or write fails, and it leaves ous open for the next zip entry.
        File fi = new File(fileName);
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(fi);
            bis = new BufferedInputStream(fis);

        } catch (FileNotFoundException fnfe) {
            logger.log(Level.SEVERE, "Problem while creating zip ");
            return false;
        }
        try {
            int i;

            while ((i = bis.read()) != -1) {

                ous.write(i);
            }

        } catch (IOException ioe) {
            logger.log(Level.SEVERE, "Problem while creating zip ");
            return false;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Problem while creating zip ");
            }
        }
        return true;
    }

    /**
     * Closes the zip and gzip streams if present, deletes the intermediate zip and clears the
     * filtered list, so a later run starts empty.
     */
    public void cancelOperation() {
        try {
            if (zipEntry) {
                zipEntry = false;
                zipOut.close();
            }
            if (gzipOut != null) {
                gzipOut.finish();
                gzipOut.close();
            }
            if (zipFile != null) {
                zipFile.delete();
            }
            filteredFiles.clear();
            // Only after an interrupt is the flag cleared and the singleton dropped, so
            // getInstance builds a new object next time.
            if (interrupt) {
                interrupt = false;
                compressLogs = null;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while cancel operation ");
        }
    }

    /**
     * Returns every child name of parent, files included; if the folder cannot be listed, the
     * error is printed and an empty list is returned.
     */
    public ArrayList<String> getSubdirectories(String parent) {
        ArrayList<String> childs = new ArrayList<String>();
        try {
            File auditDir = new File(parent);

            String[] children = auditDir.list();

            for (int i = 0; i < children.length; i++) {
                childs.add(children[i]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return childs;
    }

    /**
     * Raises the interrupt flag and cancels right away; cancelOperation then clears the flag and
     * discards the shared instance.
     */
    public void endOpearation() {
        interrupt = true;
        cancelOperation();
    }

}
