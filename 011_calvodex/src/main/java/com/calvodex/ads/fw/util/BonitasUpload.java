/*
 * Uploads a log file to a fixed upload endpoint as a multipart form POST, then reads the stored
 * file's URL from the response. uploadAndGetBonitasURL drives the main path: it names a zip after
 * the current and failed build numbers, compresses the logs into it, probes the endpoint with
 * checkUploadAccess, and calls uploadFilesToBonitas. That method writes form fields through
 * writeParam and the file body through writeFile. The zip left on disk marks a finished upload,
 * which isLogsUploaded checks, and a failed upload deletes it. All file writes share one static
 * byte buffer.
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
	 * Base endpoint for both the upload POST and the access probe.
	 */
	private static String url = "https://uploads.example/upload_file/";
	/**
	 * Shared by all uploads; writeFile holds its lock while filling and writing it.
	 */
	private static byte[] buffer = new byte[1024];
	/*
	 * Generic methods which interacts with Bonitas api and upload the file and
	 * return the URL of zip file stored in bonitas from the response
	 */
	public synchronized static String uploadFilesToBonitas(String fromAddress, String toAddress, String filePath,
			String messageContent, Boolean informCustomer) {
		// Passes null for ticket id and product name, so those two fields are left out of the
		// form.
		return uploadFilesToBonitas(fromAddress, toAddress, filePath, messageContent, informCustomer, null, null);
	}
	/**
	 * Returns null when no success line is found or any step throws, and errors are only logged.
	 * The method is synchronized on the class, so uploads run one at a time.
	 */
	public synchronized static String uploadFilesToBonitas(String fromAddress, String toAddress, String filePath,
			String messageContent, Boolean informCustomer, String ticketId, String productName) {

		DataOutputStream out = null;
		BufferedInputStream in = null;
		ByteArrayOutputStream bos = null;
		String logsURL = null;
		try {
			String supportMailId = CommonUtil.getProductParamValue("CUSTOMER_SUPPORT_MAIL_ID");
			// A null or empty recipient falls back to the product's support mail id. If that id is
			// also null, the original value is kept.
			if (toAddress == null || toAddress.equals("")) {
				if (supportMailId != null) {
					toAddress = supportMailId;
				}
			}
			URL servlet = new URL(url);
			HttpURLConnection conn;
			conn = (HttpURLConnection) servlet.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			// The Content-type header and every part delimiter written below must use this same
			// boundary string.
			String boundary = "---------------------------7d226f700d0";
			conn.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);
			conn.setRequestProperty("Cache-Control", "no-cache");
			// Chunked streaming sends the body as it is written, instead of buffering the whole
			// file in memory to compute a length.
			conn.setChunkedStreamingMode(1024);
			out = new DataOutputStream(conn.getOutputStream());
			// Only the first delimiter is written here; each writeParam and writeFile call ends
			// its own part with the next delimiter.
			out.writeBytes("--" + boundary + "\r\n");
			writeParam("fromAddress", fromAddress, out, boundary);
			writeParam("toAddress", toAddress, out, boundary);
			writeParam("todo", "upload", out, boundary);
			writeParam("userMessage", messageContent, out, boundary);
			if (ticketId != null) {
				writeParam("ticketid", ticketId, out, boundary);
			}
			if (productName != null) {
				writeParam("product", productName, out, boundary);
			}
			writeFile("uploadfile", filePath, out, boundary);
			writeParam("informcustomer", informCustomer ? "yes" : "no", out, boundary);
			out.flush();
			// Reading the response stream sends the request and waits for the reply. An HTTP error
			// status makes this throw, which ends in a null return.
			InputStream stream = conn.getInputStream();
			in = new BufferedInputStream(stream);
			String inputLine;
			bos = new ByteArrayOutputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			// Scans lines until the success marker, and the text after the marker becomes the file
			// name in the zipUploads URL. For example, "Uploaded Successfully --->>>
			// 6500_6510_logs.zip" yields a URL ending in 6500_6510_logs.zip. Without such a line,
			// logsURL stays null.
			while ((inputLine = br.readLine()) != null) {
				if (inputLine.contains("Uploaded Successfully --->>>")) {
					String[] urlSplit = inputLine.split("Uploaded Successfully --->>> ");
					logsURL = "https://uploads.example/zipUploads/" + urlSplit[1];
					break;
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occured in customerLogsAutoUpload " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(bos);
		}
		return logsURL;
	}

	/*
	 * Writes the parameters while uploading the file to bonitas
	 */
	private static void writeParam(String name, String value, DataOutputStream out, String boundary) {
		try {
			// Writes one part: the header, a blank line, the raw value, then the delimiter that
			// opens the next part. Exceptions are logged and swallowed, so the caller goes on
			// writing the remaining parts.
			out.writeBytes("content-disposition: form-data; name=\"" + name + "\"\r\n\r\n");
			out.writeBytes(value);
			out.writeBytes("\r\n--" + boundary + "\r\n");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occured in writeParam " + e.getMessage());
		}

	}

	/*
	 * The File uploaded is written with its file path and name as parameter
	 */
	private static void writeFile(String name, String filePath, DataOutputStream out, String boundary) {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			// The full path, not just the file name, is sent as the filename attribute.
			out.writeBytes("content-disposition: form-data; name=\"" + name + "\"; filename=\"" + filePath + "\"\r\n");
			out.writeBytes("content-type: application/octet-stream\r\n\r\n");
			fis = new FileInputStream(filePath);
			bis = new BufferedInputStream(fis);

			while (true) {
				// Locks the shared buffer for each chunk, so a read and the write that follows it
				// use the same bytes.
				synchronized (buffer) {
					int amountRead = bis.read(buffer);
					if (amountRead == -1) {
						break;
					}
					out.write(buffer, 0, amountRead);
				}
			}
			out.writeBytes("\r\n--" + boundary + "\r\n");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occured in writeFile " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(bis);
		}
	}

	/*
	 * This method checks whether file can be uploaded succesfully without any
	 * error to bonitas
	 */
	public static boolean checkUploadAccess() {
		// Opening the output stream forces a connection, so this probes name resolution and
		// connectivity without sending form data. An unresolved host or any other exception gives
		// false.
		boolean status = true;
		DataOutputStream out = null;
		try {
			URL servlet = new URL(url);
			URLConnection conn;
			conn = servlet.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			String boundary = "---------------------------7d226f700d0";
			conn.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);
			conn.setRequestProperty("Cache-Control", "no-cache");
			out = new DataOutputStream(conn.getOutputStream());
			logger.log(Level.INFO, "The output stream is : " + out);
			if (out != null) {
				status = true;
			} else {
				status = false;
			}

		} catch (UnknownHostException e) {
			logger.log(Level.INFO, "No access for uploading file");
			status = false;
		} catch (Exception ex) {
			logger.log(Level.INFO, "Unable to create connection to for uploading support file" + ex.getMessage());
			status = false;
		} finally {
			IOUtils.closeQuietly(out);
		}
		return status;
	}

	/*
	 * Zips the file and upload it to bonitas and returns the URl of zip file
	 * uploaded in bonitas
	 */
	/*
	 * The method which uploads the roboupdate logs to bonitas and also returns
	 * the url of zip file alone in bonitas
	 */
	public static String uploadAndGetBonitasURL(String fromAddress, String toAddress, String messageContent,
			Boolean informCustomer, String failedBuildNo) {
		String logURL = null;
		try {
			ZCUtil zcu = new ZCUtil();
			// When no creator id is available, nothing is compressed or uploaded and the method
			// returns null.
			String custId = zcu.getCreatorId();
			if (custId != null) {
				String homeDir = System.getProperty("server.dir");
				String zipDir = homeDir + File.separator + "logs" + File.separator + "roboupdate";
				String buildNo = CommonUtil.getBuildNumber();
				// For example, build 6500 with failed build 6510 gives 6500_6510_logs.zip.
				// isLogsUploaded builds the same name.
				String customerFileName = buildNo + "_" + failedBuildNo + "_logs.zip";
				String customerLogFile = zipDir + File.separator + customerFileName;
				File file = new File(customerLogFile);
				// An existing zip means these logs were already uploaded, so null is returned.
				// Because of the short circuit, the access probe runs only when the file is
				// absent.
				if (!file.exists() && checkUploadAccess()) {
					 
					// The returned name is treated as a file inside zipDir. A null result means
					// nothing is uploaded.
					String logFile = CompressLogFiles.compress(homeDir, zipDir);
					if (logFile != null) {
						File logFilePath = new File(zipDir + File.separator + logFile);
						boolean renamed = logFilePath.renameTo(new File(customerLogFile));
						// If the rename fails, the zip is uploaded under its original name.
						if (!renamed) {
							customerLogFile = zipDir + File.separator + logFile;
						}
						logURL = uploadFilesToBonitas(fromAddress, toAddress, customerLogFile, messageContent,
								informCustomer);
						// Deleting the zip after a failed upload keeps isLogsUploaded false, so a
						// later call can try again.
						if (logURL == null) {
							File deleteFile = new File(customerLogFile);
							if (deleteFile.exists()) {
								deleteFile.delete();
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

	/*
	 * This method checks whether the zip folder of the concerned robo update has
	 * been already uploaded to bonitas
	 */
	public static boolean isLogsUploaded(Long failedBuildNumber) {
		// Existence of the zip is the only check made. A null failedBuildNumber appears as the
		// text null in the name.
		String homeDir = System.getProperty("server.dir");
		String zipDir = homeDir + File.separator + "logs" + File.separator + "roboupdate";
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
