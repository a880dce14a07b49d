/*
 * Collects a server's logs into a zip archive and uploads it as a multipart POST to a fixed
 * endpoint, returning a download link built from the server's reply. uploadAndGetBonitasURL drives
 * the flow. It skips the upload when an archive named for the current and failed build numbers
 * already exists, probes the endpoint with checkUploadAccess, has CompressLogFiles.compress build
 * the zip, renames it, and sends it through uploadFilesToBonitas. It deletes the archive when no
 * link comes back. isLogsUploaded rebuilds the same file name, so an existing archive both blocks
 * a repeat upload and counts as uploaded. Failures are logged and end in a null link or false
 * rather than an exception.
 */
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class BonitasUpload {
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Endpoint used both by the real upload and by the reachability probe.
     */
    private static String url = "https://logupload.example/upload_file/";//NO I18N

    /**
     * Shared 1024-byte read buffer for writeFile; it is locked around each read and write so
     * concurrent callers cannot mix chunks.
     */
    private static byte[] buffer = new byte[1024];

    /**
     * Returns the download link, or null when the reply has no success line or any step throws. A
     * null informCustomer makes the final comparison throw, which also ends in null after the file
     * has already been sent.
     */
    public static synchronized String uploadFilesToBonitas(String fromAddress, String toAddress, String filePath, String messageContent, Boolean informCustomer) {
        DataOutputStream out = null;
        BufferedInputStream in = null;
        ByteArrayOutputStream bos = null;
        String logsURL = null;
        try {
            String supportMailId = CommonUtil.getProductParamValue("CUSTOMER_SUPPORT_MAIL_ID");//NO I18N
            // A null or empty recipient falls back to the configured support mail id; if that is
            // also null, the original value is kept.
            if ((toAddress == null || toAddress.equals("")) && supportMailId != null) {
                toAddress = supportMailId;
            }

            URL servlet = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) servlet.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // The same boundary string must appear in the header and in every delimiter the part
            // writers emit.
            String boundary = "---------------------------7d226f700d0";//NO I18N
            conn.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);//NO I18N
            conn.setRequestProperty("Cache-Control", "no-cache");//NO I18N
            // Chunked streaming lets the file body be sent without first buffering it to compute a
            // Content-Length.
            conn.setChunkedStreamingMode(1024);

            out = new DataOutputStream(conn.getOutputStream());
            // Opening delimiter. Each writer then adds its part headers and ends with the next
            // delimiter, so the parts form a chain in the order they are written.
            out.writeBytes("--" + boundary + "\r\n");//NO I18N

            writeParam("fromAddress", fromAddress, out, boundary);
            writeParam("toAddress", toAddress, out, boundary);
            writeParam("todo", "upload", out, boundary);//NO I18N
            writeParam("userMessage", messageContent, out, boundary);
            writeFile("uploadfile", filePath, out, boundary);//NO I18N

            writeParam("informcustomer", informCustomer == true ? "yes" : "no", out, boundary);//NO I18N

            out.flush();

            // getInputStream completes the request; for an HTTP error status HttpURLConnection
            // throws here, which the catch turns into a null result.
            InputStream stream = conn.getInputStream();
            in = new BufferedInputStream(stream);
            bos = new ByteArrayOutputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String inputLine = "";
            while ((inputLine = br.readLine()) != null) {
                // Example: the reply line "Uploaded Successfully --->>> abc.zip" splits into ""
                // and "abc.zip", so the link is the zipUploads base plus "abc.zip". Only the first
                // matching line is used.
                if (inputLine.contains("Uploaded Successfully --->>>")) {
                    String[] urlSplit = inputLine.split("Uploaded Successfully --->>> ");
                    logsURL = "https://logupload.example/zipUploads/" + urlSplit[1];//NO I18N
                    break;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured in customerLogsAutoUpload " + e.getMessage());

        } finally {

            // closeQuietly ignores null streams and close errors, so this is fine even when the
            // connection never opened.
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(bos);

        }

        return logsURL;
    }
    
    /**
     * Writes one text part: the header, a blank line, the value, then the next delimiter.
     * writeBytes keeps only the low eight bits of each char. An exception is logged and swallowed,
     * so the caller goes on writing later parts.
     */
    private static void writeParam(String name, String value, DataOutputStream out, String boundary) {
    	try{
	        out.writeBytes("content-disposition: form-data; name=\"" + name //NO I18N
	            + "\"\r\n\r\n");//NO I18N
	        out.writeBytes(value);
	        out.writeBytes("\r\n--" + boundary + "\r\n");//NO I18N
    	} catch (Exception e) {
            logger.log(Level.INFO, "Exception occured in writeParam " + e.getMessage());
    	}
    }
    
    /**
     * Writes the file part, using the full path as the filename, and streams the file in
     * buffer-sized chunks. An unreadable file is logged and leaves the part without a closing
     * delimiter.
     */
    private static void writeFile(String name, String filePath, DataOutputStream out, String boundary) {
    	FileInputStream fis = null;
    	BufferedInputStream bis = null;
    	try{
        	out.writeBytes("content-disposition: form-data; name=\"" + name + "\"; filename=\"" //NO I18N
        		+ filePath + "\"\r\n");//NO I18N
        	out.writeBytes("content-type: application/octet-stream\r\n\r\n");
        	fis = new FileInputStream(filePath);
        	bis = new BufferedInputStream(fis);
        	int amountRead=0;
        	while (true) {
        		synchronized (buffer) {
		        		amountRead = bis.read(buffer);
		    		if (amountRead != -1) {
	    				out.write(buffer, 0, amountRead);
    				} else {
			    		break;
    				}
        		}
        	}
        	// This delimiter after the raw bytes starts the next part.
        	out.writeBytes("\r\n--" + boundary + "\r\n");//NO I18N
    	} catch (Exception e) {
            logger.log(Level.INFO, "Exception occured in writeFile " + e.getMessage());
    	} finally {
	        IOUtils.closeQuietly(fis);
	        IOUtils.closeQuietly(bis);
    	}
    }
    
    /**
     * Probes by opening the connection's output stream, which makes the connection without sending
     * a body. Returns false when the host cannot be resolved or the connection fails, and true
     * otherwise.
     */
    public static boolean checkUploadAccess() {
        boolean status = true;
        DataOutputStream out = null;
        try {
            URL servlet = new URL(url);
            URLConnection conn = servlet.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            String boundary = "---------------------------7d226f700d0";//NO I18N
            conn.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);//NO I18N
            conn.setRequestProperty("Cache-Control", "no-cache");//NO I18N
            out = new DataOutputStream(conn.getOutputStream());
            logger.log(Level.INFO, "The output stream is : " + out);//NO I18N
            if (out != null) {
                status = true;
            } else {
                status = false;
            }
        }catch(UnknownHostException e) {
            logger.log(Level.INFO, "No access for uploading file");
            status=false;
        }
        catch (Exception ex) {
            logger.log(Level.INFO, "Unable to create connection to for uploading support file" + ex.getMessage());
            status = false;
        }finally{
            IOUtils.closeQuietly(out);
        }

        return status;
    }

    /**
     * Returns null when ZCUtil yields no creator id, when the archive already exists, when the
     * probe fails, when compress returns null, or when the upload yields no link.
     */
    public static String uploadAndGetBonitasURL(String fromAddress, String toAddress, String messageContent, Boolean informCustomer, String failedBuildNo) {
        String logURL = null;
        try {
            ZCUtil zcu = new ZCUtil();
            String custId = zcu.getCreatorId();
            if (custId != null) {
                String homeDir = System.getProperty("server.dir");
                String zipDir = homeDir + File.separator + "logs" + File.separator + "roboupdate";//NO I18N
                String buildNo = CommonUtil.getBuildNumber();
                // Example: build "1200" with failed build "1150" gives "1200_1150_logs.zip" under
                // server.dir/logs/roboupdate.
                String customerFileName = buildNo + "_" + failedBuildNo + "_logs.zip";
                String customerLogFile = zipDir + File.separator + customerFileName;
                File file = new File(customerLogFile);
                if (!file.exists()) {
                    if (checkUploadAccess()) {
                        String logFile = CompressLogFiles.compress(homeDir, zipDir);
                        if (logFile != null) {
                            File logFilePath = new File(zipDir + File.separator + logFile);
                            // If the rename fails, the timestamped name is uploaded instead, and
                            // isLogsUploaded will not find it by the build-based name.
                            boolean renamed = logFilePath.renameTo(new File(customerLogFile));
                            if (!renamed) {
                                customerLogFile = zipDir + File.separator + logFile;
                            }
                            logURL = uploadFilesToBonitas(fromAddress, toAddress, customerLogFile, messageContent, informCustomer);
                            if (logURL == null) {
                                // Removing the archive after a failed upload lets a later call
                                // retry and keeps isLogsUploaded false.
                                File deleteFile = new File(customerLogFile);
                                if (deleteFile.exists()) {
                                    deleteFile.delete();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in customerLogFileAutoUpload" + e.getMessage());
        }

        return logURL;
    }

    /**
     * True only when the build-based archive exists; a null argument is concatenated as "null"
     * into the name.
     */
    public static boolean isLogsUploaded(Long failedBuildNumber) {
        String homeDir = System.getProperty("server.dir");
        String zipDir = homeDir + File.separator + "logs" + File.separator + "roboupdate";//NO I18N
        String buildNo = CommonUtil.getBuildNumber();
        String customerFileName = buildNo + "_" + failedBuildNumber + "_logs.zip";
        String customerLogFile = zipDir + File.separator + customerFileName;
        File file = new File(customerLogFile);
        if (file.exists()) {
            return true;
        }

        return false;
    }
}
