/*
 * Gathers diagnostic files from an installation directory into one timestamped zip archive.
 * compress first copies several kinds of files into the destination directory: database .err
 * files, hs_err*.log files from bin, and text logs from logs. It then zips every non-zip,
 * non-directory file found there and deletes each one after adding it. The archive name comes from
 * a product name with its spaces removed, taken from CommonUtil or else from conf/product.conf.
 * compress returns that name, or null when copying or zipping fails.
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

public class CompressLogFiles
{
    private static Logger logger = Logger.getLogger("ADSLogger");
    private static String getCurrentDateTime()
    {
        // The pattern has minute precision, so a second archive made in the same minute gets the
        // same name and overwrites the first.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm");
        return dateFormat.format(new Date());
    }

    /**
     * args[0] = installation home, args[1] = zip destination
     */
    public static void main(final String[] args)
    {
        try
        {
            compress(args[0], args[1]);
        }
        catch (Exception e)
        {
            // Failures, including missing arguments, are only logged, so the process still ends
            // normally.
            logger.log(Level.INFO," ",e);
        }
    }

    /**
     * Synchronized on the class, so two runs never copy into and delete from the destination
     * directory at the same time.
     */
    public synchronized static String compress(final String homeDir, final String zipDir) throws Exception
    {
        String productName = CommonUtil.getProductName();

        if (productName != null)
        {
            // Spaces are stripped so that, for example, "My Product" yields
            // "MyProduct_Logs_<dd_MM_yyyy_HH_mm>.zip".
            productName = productName.replaceAll(" ", "");
        }
        else
        {
            // This runs outside the try below, so a failure here reaches the caller as an
            // exception rather than as a null result.
            productName = getProductName(homeDir).replaceAll(" ", "");
        }

        String fileName = productName + "_Logs_" + getCurrentDateTime() + ".zip";   

        final File archiveDir = new File(zipDir);
        BufferedInputStream bis = null;
        ZipOutputStream zos = null;

        if (!archiveDir.exists())
        {
            // mkdir creates only the last path element. If the parent is missing, the first copy
            // into the directory throws and compress returns null.
            archiveDir.mkdir();
        }

        try
        {
            // The destination directory doubles as the staging area for the zip step. A copy
            // overwrites a file of the same name already staged, so a pgsql .err file replaces a
            // mysql one with the same name.
            File mySqlErrDir = new File(homeDir +File.separator+ "mysql" +File.separator+ "data");
            if (mySqlErrDir.exists())
            {
                final String[] files = mySqlErrDir.list();
                for (String file : files)
                {
                    if(file.endsWith(".err"))
                    {
                        File mySqlErrFile = new File(homeDir +File.separator+ "mysql" +File.separator+ "data"+File.separator+file);
                        copyFile(mySqlErrFile, new File(zipDir, file));
                    }
                }
            }

            File pgSqlErrDir = new File(homeDir +File.separator+ "pgsql"+ File.separator+ "data");
            if (pgSqlErrDir.exists())
            {
                final String[] files = pgSqlErrDir.list();
                for (String file : files)
                {
                    if(file.endsWith(".err"))
                    {
                        File pgSqlErrFile = new File(homeDir +File.separator+"pgsql"+File.separator+ "data"+File.separator+file);
                        copyFile(pgSqlErrFile, new File(zipDir, file));
                    }
                }
            }
            
            File nativeLogDir = new File(homeDir +File.separator+ "bin");
            if (nativeLogDir.exists())
            {
                final String[] files = nativeLogDir.list();
                for (String file : files)
                {
                    if(file.endsWith(".log") && file.startsWith("hs_err"))
                    {
                        File nativeLogFile = new File(homeDir +File.separator+ "bin"+File.separator+file);
                        copyFile(nativeLogFile, new File(zipDir, file));
                    }
                }
            }

            File logsLogDir = new File(homeDir +File.separator+ "logs");
            if (logsLogDir.exists())
            {
                // The pattern accepts names ending in .txt followed by any dots and digits, so
                // rolled files such as "server.txt.1" or "server.txt.0.2" are taken along with
                // "server.txt".
                String reg = ".*([.]txt[.0-9]*)$";
                final String[] files = logsLogDir.list();
                for (String file : files)
                {
                    logger.log(Level.INFO, "File to add for zip : " + file + " : "+file.matches(reg));
                    if(file.endsWith(".txt") || file.endsWith(".log") || file.matches(reg))
                    {
                        File logsLogFile = new File(homeDir +File.separator+ "logs"+File.separator+file);
                        copyFile(logsLogFile, new File(zipDir, file));
                    }
                }
            }
            
            // The listing is taken before the archive is created, so the new zip is never in it.
            // Any other non-zip file already in the destination is zipped and deleted too, not
            // only the copies made above.
            final String[] files = archiveDir.list();
            zos = new ZipOutputStream(new FileOutputStream(zipDir +File.separator+ File.separator+fileName));
            if (archiveDir.exists())
            {
                for (String file : files)
                {
                    if (!file.endsWith(".zip") && !new File(archiveDir +File.separator+ file).isDirectory())
                    { 
                        try
                        {
                            bis = new BufferedInputStream(new FileInputStream(zipDir +File.separator+ File.separator+file));
                            ZipEntry zipEntry = new ZipEntry(file);
                            zos.putNextEntry(zipEntry);
                            byte[] bytes = new byte[1024];
                            int length;
                            // read returns -1 at end of stream and, with a non-empty buffer, never
                            // returns 0, so the loop ends exactly at EOF.
                            while((length = bis.read(bytes)) >= 0) {
                                zos.write(bytes, 0, length);
                            }
                        }
                        finally
                        {
                            bis.close();
                            // The staged copy is removed even if its entry failed to write; the
                            // source files under the installation home are not touched.
                            new File(archiveDir +File.separator+ file).delete();
                        }
                    }          
                }
            }
            
        }
        catch (Exception e)
        {   
            logger.log(Level.INFO, " ", e);
            logger.log(Level.WARNING, "Error occurred in zipping logs files");
            // A null return tells the caller no archive was produced, although a partly written
            // zip may remain in the destination.
            fileName = null;
        }
        finally
        {
            if (zos != null)
            {
                // closeEntry finishes the last entry, then close writes the zip's central
                // directory and releases the file.
                zos.closeEntry();
                zos.close();
            }
        }
        return fileName;
    }
    /**
     * Creates or overwrites dst. An exception from opening or copying reaches compress, which then
     * returns null.
     */
    private static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0){
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
    /**
     * Returns null when the file is absent, unreadable or lacks product.name, because load errors
     * are only logged and an empty Properties is then queried.
     */
    private static String getProductName(String homeDir)
    {
        FileInputStream productConf = null;
        Properties productDetails = new Properties();
        try 
        {
            File productFile = new File(homeDir +File.separator+ "conf" +File.separator+ "product.conf");

            if (productFile.exists())
            {
                productConf = new FileInputStream(productFile);
                productDetails.load(productConf);
            }
        } 
        catch (Exception ex)
        {
            logger.log(Level.INFO," ",ex);
        }
        finally
        {
            if (productConf != null)
            {
                try
                {
                    productConf.close();
                }
                catch (Exception e)
                {
                    logger.log(Level.INFO," ",e);
                }
            } 
        }
        return productDetails.getProperty("product.name");
    }
}
