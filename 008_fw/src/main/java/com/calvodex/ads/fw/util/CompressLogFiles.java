/*
 * Gathers log and error files from a server home directory into a staging directory, then packs
 * what is staged there into one zip named after the product and the current minute. compress
 * copies database .err files, hs_err*.log crash logs, and text or log files from logs and from any
 * folders listed in the ads.compress_logs.log_folders property. It then zips each staged file or
 * subfolder. zipFile deletes each file after adding it and zipDirectory deletes each folder, so
 * afterwards staging holds only .zip files. The result is the zip's file name inside zipDir, or
 * null on failure. main runs compress with its first two arguments as the home and staging
 * directories.
 */
package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class CompressLogFiles {
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Minute precision, so two runs in the same minute produce the same archive name.
     */
    private static String getCurrentDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm");//No I18N
        return dateFormat.format(new Date());
    }

    public static void main(String[] args) {
        try {
            compress(args[0], args[1]);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * Synchronized because every run stages files into, and then empties, the same directory.
     */
    public static synchronized String compress(String homeDir, String zipDir) throws Exception {
        String productName = CommonUtil.getProductName();
        // Spaces are stripped, so "My Product" gives "MyProduct_Logs_<time>.zip". If product.conf
        // has no product.name, getProductName returns null and replaceAll throws out of compress
        // before any copying starts.
        if (productName != null) {
            productName = productName.replaceAll(" ", "");//NOI18N
        } else {
            productName = getProductName(homeDir).replaceAll(" ", "");//NOI18N
        }
        String fileName = productName + "_Logs_" + getCurrentDateTime() + ".zip";
        File archiveDir = new File(zipDir);
        BufferedInputStream bis = null;
        ZipOutputStream zos = null;
        // mkdir creates only the last directory level, so the parent of zipDir must already exist.
        if (!archiveDir.exists()) {
            archiveDir.mkdir();
        }
        try {
            File mySqlErrDir = new File(homeDir + File.separator + "mysql" + File.separator + "data");//No I18n
            if (mySqlErrDir.exists()) {
                String[] files = mySqlErrDir.list();
                for (String file : files) {
                    if (file.endsWith(".err")) {//No I18n
                        File mySqlErrFile = new File(homeDir + File.separator + "mysql" + File.separator + "data" + File.separator + file);//No I18n
                        copyFile(mySqlErrFile, new File(zipDir, file));
                    }
                }
            }
            File pgSqlErrDir = new File(homeDir + File.separator + "pgsql" + File.separator + "data");//No I18n
            if (pgSqlErrDir.exists()) {
                String[] files = pgSqlErrDir.list();
                for (String file : files) {
                    if (file.endsWith(".err")) {//No I18n
                        File pgSqlErrFile = new File(homeDir + File.separator + "pgsql" + File.separator + "data" + File.separator + file);//No I18n
                        // copyFile overwrites, so a pgsql .err file with the same name as a mysql
                        // one replaces it in staging.
                        copyFile(pgSqlErrFile, new File(zipDir, file));
                    }
                }
            }

            File nativeLogDir = new File(homeDir + File.separator + "bin");//No I18n
            if(nativeLogDir.exists())
            {    String[] files = nativeLogDir.list();
                 for (String file : files) {
                            // Only JVM crash logs such as hs_err_pid1234.log are taken from bin.
                            if (file.endsWith(".log") && file.startsWith("hs_err")) {//No I18n
                                File nativeLogFile = new File(homeDir + File.separator + "bin" + File.separator+file);//NO I18N
                                copyFile(nativeLogFile, new File(zipDir,file));
                            }
                 }
            }

            String directoriesToIncludeParam = ObjectFactory.getServiceProperty("ads.compress_logs.log_folders", null);
            // "logs" is always appended, so the property value "conf,temp" becomes
            // "conf,temp,logs".
            if(directoriesToIncludeParam != null && !directoriesToIncludeParam.isEmpty()) {
                directoriesToIncludeParam += ",logs"; //No I18N
            }
            else {
                directoriesToIncludeParam = "logs"; //No I18N
            }

            String[] directoriesToInclude = directoriesToIncludeParam.split(",");

            // Matches rotated names ending in .txt plus digits or dots, such as "server.txt.1" or
            // "out.txt.2.3".
            String reg /*NO I18N*/= ".*([.]txt[.0-9]*)$";

            for(String folder : directoriesToInclude) {

                String copyToDir = zipDir;
                // Files from logs go straight into the staging root; any other folder gets a
                // same-named subfolder, so its zip entries keep the folder prefix.
                if(!folder.equals("logs")){
                    copyToDir = zipDir + File.separator + folder;
                    new File(copyToDir).mkdirs();
                }

                File logsLogDir = new File(homeDir + File.separator + folder);
                if (logsLogDir.exists() && logsLogDir.isDirectory()) {
                    String[] files = logsLogDir.list();
                    for (String file : files) {
                        logger.log(Level.INFO,"File to add for zip : "+file+" : "+ file.matches(reg));
                        if (file.endsWith(".txt") || file.endsWith(".log") || file.matches(reg)) {//No I18n
                            File logsLogFile = new File(homeDir + File.separator + folder + File.separator + file);//No I18n
                            copyFile(logsLogFile,  new File(copyToDir, file) );
                        }
                    }
                }

            }

            // The listing is taken before the output stream creates the new archive, so the
            // archive is not among the entries.
            String[] files = archiveDir.list();
            zos = new ZipOutputStream(new FileOutputStream(zipDir + File.separator + File.separator + fileName));
            List<File> listFiles = new ArrayList<File>();
            for (int i = 0; i < files.length; i++) {
                listFiles.add(new File(zipDir + File.separator + File.separator + files[i]));
            }
            for (File file : listFiles) {
                if (file.isDirectory()) {
                    zipDirectory(file, file.getName(), zos);
                } else {
                    // Existing .zip files are skipped, so earlier archives are neither nested nor
                    // deleted.
                    if (!file.getName().endsWith(".zip")) {
                        zipFile(file, file.getName(), zos);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
            logger.log(Level.WARNING, "Error occurred in zipping logs files");
            fileName = null;
        } finally {
            if (zos != null) {
                zos.flush();
                zos.close();
            }
        }
        return fileName;
    }

    /**
     * Entry names are prefixed with the path from the staged folder, so staged folder conf holding
     * a.log becomes "conf" + separator + "a.log". The folder is deleted once its contents are
     * added.
     */
    private static void zipDirectory(File folder, String parentFolder,
                                     ZipOutputStream zos) throws FileNotFoundException, IOException {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                zipDirectory(file, parentFolder + File.separator + file.getName(), zos);
                continue;
            } else {
                zipFile(file, parentFolder + File.separator + file.getName(), zos);
            }
        }
        FileUtils.deleteDirectory(folder);
    }

    /**
     * The source file is deleted and the entry closed even when reading fails, so a failed run can
     * still lose staged files.
     */
    private static void zipFile(File file, String fileName, ZipOutputStream zos) throws FileNotFoundException, IOException {
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            ZipEntry zipEntry = new ZipEntry(fileName);
            zos.putNextEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            // A read of zero bytes only occurs with an empty buffer; -1 marks the end of the file
            // and stops the loop.
            while ((length = bis.read(bytes)) >= 0) {
                zos.write(bytes, 0, length);
            }
        } finally {
            if (bis != null) {
                bis.close();
            }
            file.delete();
            zos.closeEntry();
        }
    }


    private static void copyFile(File src, File dst) throws IOException {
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


    /**
     * Returns product.name from conf/product.conf, or null when the file is missing, cannot be
     * read, or lacks that key.
     */
    private static String getProductName(String homeDir) {
        FileInputStream productConf = null;
        Properties productDetails = new Properties();
        try {
                File productFile = new File(homeDir + File.separator + "conf" + File.separator + "product.conf");
                if (productFile.exists()) {
                    productConf = new FileInputStream(productFile);
                    productDetails.load(productConf);
                }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        } finally {
            if (productConf != null) {
                try {
                    productConf.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, " ", e);
                }
            }
        }
        return productDetails.getProperty("product.name");//No I18n
    }
}
