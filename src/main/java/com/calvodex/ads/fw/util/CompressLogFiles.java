/*
 * Collects a server's log files into one timestamped zip archive. compress first copies database
 * .err files, hs_err*.log JVM crash logs from bin, and .txt and .log files from logs into the
 * target directory. It then zips every non-.zip file found there, including any that were there
 * before, and deletes each one after adding it, leaving the archive. The archive is named after
 * the product, taken from CommonUtil or else from conf/product.conf under the home directory.
 */
package com.calvodex.ads.fw.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * It takes the home directory and the target directory as input parameters and zips
 * the log files of the server (database error logs, JVM crash logs and the logs
 * directory) and saves the zip file to the target directory.
 *
 *
 */
public class CompressLogFiles {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Gets the current date and time in the format dd_MM_yyyy_HH_mm
     *
     * @return the current date and time in the format dd_MM_yyyy_HH_mm
     */
    private static String getCurrentDateTime() {
        // The name has minute resolution, so two runs within the same minute produce the same
        // archive name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm");
        return dateFormat.format(new Date());
    }

    /**
     * Compresses the log files to the target directory.
     *
     * @param args Path of the Home directory and Target directory for zip
     * files.
     */
    public static void main(String[] args) {
        try{
            // Expects the home directory, then the target directory; a missing argument or failure
            // is only logged.
            compress(args[0], args[1]);
        }catch(Exception e) {
            logger.log(Level.INFO," ",e);
        }
    }

    /**
     * Calls are serialized, so two runs never mix their copies in a shared target directory.
     * Returns the archive's file name, not its path, or null when copying or zipping fails. For
     * example, product "My Product" gives "MyProduct_Logs_dd_MM_yyyy_HH_mm.zip" with the current
     * time filled in.
     */
    public static synchronized String compress(String homeDir, String zipDir) throws Exception {
        String productName = CommonUtil.getProductName();
        if(productName!=null) { productName = productName.replaceAll(" ", ""); } else { productName =  getProductName(homeDir).replaceAll(" ", "");  }
        String fileName = productName + "_Logs_" + getCurrentDateTime() + ".zip";
        File archiveDir = new File(zipDir);
        BufferedInputStream bis = null;
        ZipOutputStream zos = null;
        if (!archiveDir.exists()) {
            // mkdir creates only the last folder, so the target's parent must already exist.
            archiveDir.mkdir();
        }
        try {

            // Source paths are joined with backslashes, matching a Windows install layout. Files
            // with the same name in different sources overwrite each other when copied, for
            // example an .err file of the same name in both the mysql and pgsql data folders.
            File mySqlErrDir = new File(homeDir + "\\" + "mysql"+ "\\" + "data");
            if(mySqlErrDir.exists()){
                String[] files=mySqlErrDir.list();
                for(String file : files){
                    if(file.endsWith(".err"))  {
                        File mySqlErrFile = new File(homeDir + "\\" + "mysql"+ "\\" + "data" + "\\" +file);
                        copyFile(mySqlErrFile,new File(zipDir,file));
                    }
                }
            }
            File pgSqlErrDir = new File(homeDir + "\\" + "pgsql"+ "\\" + "data");
            if(pgSqlErrDir.exists()){
                String[] files=pgSqlErrDir.list();
                for(String file : files){
                    if(file.endsWith(".err"))  {
                        File pgSqlErrFile = new File(homeDir + "\\" + "pgsql"+ "\\" + "data" + "\\" +file);
                        copyFile(pgSqlErrFile,new File(zipDir,file));
                    }
                }
            }
            File nativeLogDir = new File(homeDir + "\\" + "bin");
            if(nativeLogDir.exists()){
                String[] files=nativeLogDir.list();
                for(String file : files){
                    if(file.endsWith(".log") && file.startsWith("hs_err"))  {
                        File nativeLogFile = new File(homeDir+ "\\" + "bin" + "\\" +file);
                        copyFile(nativeLogFile,new File(zipDir,file));
                    }
                }
            }
             File logsLogDir = new File(homeDir + "\\" + "logs");
             if(logsLogDir.exists()){
                 String[] files=logsLogDir.list();
                 for(String file : files){
                     if(file.endsWith(".txt") || file.endsWith(".log"))  {
                         File logsLogFile = new File(homeDir+ "\\" + "logs" + "\\" +file);
                         copyFile(logsLogFile,new File(zipDir,file));
                     }
                 }
             }

            // The listing is taken before the archive is created, and .zip files are skipped, so
            // neither the new archive nor earlier ones are added to it.
            String[] files = archiveDir.list();
            zos = new ZipOutputStream(new FileOutputStream(zipDir + File.separator + File.separator + fileName));
            if (archiveDir.exists()) {
                for (String file : files) {
                    if (!file.endsWith(".zip")) {
                        try {
                            bis = new BufferedInputStream(new FileInputStream(zipDir + File.separator + File.separator + file));
                            ZipEntry zipEntry = new ZipEntry(file);
                            zos.putNextEntry(zipEntry);
                            byte[] bytes = new byte[1024];
                            int length;
                            while ((length = bis.read(bytes)) >= 0) {
                                zos.write(bytes, 0, length);
                            }
                        } finally {
                            if (bis != null) {
                                bis.close();
                            }
                            // The staged file is deleted in finally, so it is removed even when
                            // adding it to the archive fails.
                            new File(archiveDir + "\\" + file).delete();
                        }

                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO," ",e);
            logger.log(Level.WARNING, "Error occurred in zipping logs files");
            fileName = null;
            return fileName;
        } finally {
            if (zos != null) {
                // putNextEntry closes each previous entry; closeEntry here closes the last one
                // before the stream is finished.
                zos.closeEntry();
                zos.close();
            }
        }
        return fileName;
    }

    private static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        byte[] buf = new byte[1024];
        int len;
        // Copies in 1 KB blocks until read returns -1 at end of file.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

     /**
     * Returns the product name
     *
     * @param homeDir Current Path
     * @return the product name
     *
     */
    private static String getProductName(String homeDir){
        FileInputStream productConf = null;
        Properties productDetails = new Properties();
        try{
            // Returns product.name from conf/product.conf under the home directory, or null when
            // the file or property is missing or unreadable.
            File  productFile = new File(homeDir + File.separator + "conf" + File.separator + "product.conf");
            if(productFile.exists()){
                productConf = new FileInputStream(productFile);
                productDetails.load(productConf);
            }
        }catch(Exception ex){
             logger.log(Level.INFO," ",ex);
        }
        finally{
            if(productConf !=null){
                try{
                productConf.close();
                }catch(Exception e){
                    logger.log(Level.INFO," ",e);
                }
            }
        }
        return productDetails.getProperty("product.name");
    }
}
