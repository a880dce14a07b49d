package com.calvodex.ads.fw.util;

import com.me.tools.zcutil.ZCUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * Uploads a zipped log bundle as a multipart POST and reads the returned link from the response
 * text.
 */
public class BonitasUpload {
    private static Logger logger = Logger.getLogger("ADSLogger");
     
    private static String url  = "https://upload.vendor.example/upload_file/";
    /**
     * Shared read buffer for all uploads; writeFile locks on it for each chunk.
     */
    private static byte[] buffer = new byte[1024];
    
    /**
     * Synchronized so only one upload runs at a time. Returns the link, or null on any failure or
     * when no success line appears.
     */
    public static synchronized String uploadFilesToBonitas(String fromAddress, String toAddress, String filePath, String messageContent, Boolean informCustomer)
    {
        DataOutputStream out = null;
        BufferedInputStream in = null;
        ByteArrayOutputStream bos = null;
        String logsURL = null;
        try
        {
            URL              servlet;
            URLConnection    conn;

            servlet = new URL(url);
            conn = servlet.openConnection();

            // Let the run-time system (RTS) know that we want to do output.

            conn.setDoOutput (true);

            // Let the RTS know that we want input.

            conn.setDoInput (true);

            // No caching, we want the real thing.

            conn.setUseCaches (false);

            // Specify the content type.

            String boundary = "---------------------------7d226f700d0";
            conn.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("Cache-Control", "no-cache");

            // Send POST output.
            out = new DataOutputStream (conn.getOutputStream ());
            // Opening boundary; each part writer then ends with the next boundary, so parts must
            // be written in this order.
            out.writeBytes("--" + boundary + "\r\n");

            // Send the form parameters and the file.

            writeParam("fromAddress", fromAddress, out, boundary);
            writeParam("toAddress", toAddress, out, boundary);
            writeParam("todo", "upload", out, boundary);
            writeParam("userMessage", messageContent, out, boundary);
            writeFile("uploadfile", filePath, out, boundary);
            // Unboxes informCustomer, so a null value throws and the upload returns null.
            // The trailing "--" after the boundary makes this the closing delimiter.
            writeParam("informcustomer", informCustomer ? "yes" : "no", out, boundary + "--");

            out.flush ();

            // At this point, either getInputStream () or getErrorStream ()
            // must be called to "trigger" the actual writing of the form
            // output to the script.
           
            
            InputStream stream = conn.getInputStream();
            in = new BufferedInputStream(stream);
            bos = new ByteArrayOutputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(in));
           
            String inputLine = "";
            
            // Only the first line carrying the marker matters; text after the marker is appended
            // to the download path, e.g. "Uploaded Successfully --->>> a.zip" gives
            // ".../zipUploads/a.zip".
            while ((inputLine = br.readLine()) != null) {
                if (inputLine.contains("Uploaded Successfully --->>>")) {
                    String[] urlSplit = inputLine.split("Uploaded Successfully --->>> ");
                    logsURL = "https://upload.vendor.example/zipUploads/" + urlSplit[1];
                    return logsURL; 
                 }
            } 

        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception occured in customerLogsAutoUpload " + e.getMessage());
        }
        finally
        {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(bos);
        } 
      
        return logsURL;
    }
    
    /**
     * Writes one text part followed by the separating boundary. Write errors are only logged, so
     * the request may go out malformed.
     */
    private static void writeParam(String name, String value, DataOutputStream out, String boundary)
    {
        try
        {
            out.writeBytes("content-disposition: form-data; name=\"" + name + "\"\r\n\r\n");
            // writeBytes keeps only the low byte of each char, so non-Latin-1 text is altered, and
            // a null value throws and is logged.
            out.writeBytes(value);
            out.writeBytes("\r\n--" + boundary + "\r\n");
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception occured in writeParam " + e.getMessage());
        }        
    }
    
    /**
     * Writes the file as a binary part; the full path is sent as the filename.
     */
    private static void writeFile(String name, String filePath, DataOutputStream out, String boundary)
    {
        FileInputStream fis = null;
        try
        {
            out.writeBytes("content-disposition: form-data; name=\"" + name + "\"; filename=\"" + filePath + "\"\r\n");
            out.writeBytes("content-type: application/octet-stream\r\n\r\n");

            // Now write out the file.

            int amountRead;
            fis = new FileInputStream(filePath);

            while (true) {
                // Held per chunk so concurrent callers cannot overwrite the shared buffer between
                // read and write.
                synchronized (buffer) {
                    amountRead = fis.read(buffer);

                    if (amountRead != -1) {
                        out.write(buffer, 0, amountRead);
                    } else {
                        break;
                    }
                }
            }
           
            out.writeBytes("\r\n--" + boundary + "\r\n");
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception occured in writeFile " + e.getMessage());
        }
        finally
        {
            IOUtils.closeQuietly(fis);
        }
    }

  /**
   * In this we are trying to establish the connection to the server
   * and getting the Output Stream to validate.
   * If the Outputstream is not null means it is valid one, else invalid one.
   */
    public static boolean checkUploadAccess(){
        boolean status = true;
        DataOutputStream out = null;
        try {
            URL servlet;
            URLConnection conn;

            servlet = new URL(url);
            conn = servlet.openConnection();

            conn.setDoOutput(true);

            conn.setDoInput(true);

            conn.setUseCaches(false);

            String boundary = "---------------------------7d226f700d0";
            conn.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("Cache-Control", "no-cache");

            out = new DataOutputStream(conn.getOutputStream());
            logger.log(Level.INFO,"The output stream is : " + out);
            // getOutputStream either returns a stream or throws, so this branch always sets true.
            if(out!=null){
                status = true;
            }else{
                status = false;
            }

        }  catch (UnknownHostException e) {
            logger.log(Level.INFO,"No access for uploading file");
            status = false;
        }catch (Exception ex){
            logger.log(Level.INFO,"Unable to create connection to for uploading support file"+ex.getMessage());
            status = false;
        }finally
        {
            IOUtils.closeQuietly(out);
        }
        return status;
    }

    /**
     * check logs already uploaded by any chance, if it is true dont upload again.
     * if the log is already there in the zip dir, dont zip it again.
     * Check for access to the upload server
     * create a zip file of the log properties and then try to upload the zip file
     */
    public static String uploadAndGetBonitasURL(String fromAddress, String toAddress, String messageContent, Boolean informCustomer, String failedBuildNo)
    {
        String logURL = null;
        try {

            ZCUtil zcu = new ZCUtil();
            String custId = zcu.getCreatorId();
            if (custId != null) {
                String homeDir = System.getProperty("server.dir");
                String zipDir = homeDir + File.separator + "logs" + File.separator + "roboupdate";
                String buildNo = CommonUtil.getBuildNumber();
                // Name pairs the current and failed builds, e.g. build 6100 and failed 6110 give
                // "6100_6110_logs.zip"; isLogsUploaded builds the same name.
                String customerFileName = buildNo+"_"+failedBuildNo+"_logs.zip"; //No I18N                   
                String customerLogFile = zipDir+File.separator+customerFileName;
                
                File file = new File(customerLogFile);
                if (!file.exists()) {
                    boolean checkAccess = checkUploadAccess();
                    if(checkAccess) {
                        String logFile = CompressLogFiles.compress(homeDir,zipDir);
                        if (logFile != null) {
                            File logFilePath = new File(zipDir +File.separator +logFile);  // the file has to renamed
                            // If renaming fails, the compressed file is uploaded under its
                            // original name, and the existence check will not find it next time.
                            boolean renamed = logFilePath.renameTo(new File(customerLogFile));
                            if (!renamed) {
                                customerLogFile = zipDir +File.separator +logFile;
                            }
                            logURL = uploadFilesToBonitas(fromAddress,toAddress,customerLogFile,messageContent,informCustomer);
                            // Removing the file on failure lets a later call try again, since an
                            // existing file blocks upload.
                            if(logURL==null){ //delete the file if upload fails
                                File deleteFile = new File(customerLogFile);
                                if (deleteFile.exists()) { // Check if the file exists
                                    deleteFile.delete();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in customerLogFileAutoUpload" + e.getMessage());
        }
        return logURL;
    }

    /**
     * True only when the zip for this build pair exists; a failed rename leaves it absent even
     * after a successful upload.
     */
    public static boolean isLogsUploaded(Long failedBuildNumber){
        String homeDirectory = System.getProperty("server.dir");
        String zipDirectory = homeDirectory+ File.separator +"logs"+File.separator+"roboupdate";
        String buildNo = CommonUtil.getBuildNumber();
        String customerFileName = buildNo+"_"+failedBuildNumber+"_logs.zip"; //No I18N
        String customerLogFile = zipDirectory+File.separator+customerFileName;
        File file = new File(customerLogFile);
        if(file.exists()){
            return true ;
        }
        return false;
    }
}
