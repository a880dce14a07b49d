/*
 * Serves two request-driven file operations through one lazily created shared instance:
 * fileDownload echoes the TEXT parameter back as an octet-stream attachment named by FILE_NAME,
 * and renderFile reads an uploaded file located through FileUtil and answers with a JSON object
 * whose "value" holds either a base64 data URI for an image or HTML-escaped text. Both methods log
 * and swallow exceptions instead of propagating them, so callers get whatever the response already
 * holds.
 */
package com.calvodex.wsmfw.apf.common.iamapps.client.common;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class FileParserServlet {
	private static Logger logger = Logger.getLogger(FileParserServlet.class.getName());
	private static volatile FileParserServlet instance = null;

	/**
	 * Double-checked locking: the volatile field makes the instance built inside the synchronized
	 * block visible to threads that read it without taking the lock.
	 */
	public static FileParserServlet getInstance() {
		if (instance == null) {
			synchronized (FileParserServlet.class) {
				if (instance == null) {
					instance = new FileParserServlet();
				}
			}
		}
		return instance;
	}

	public void fileDownload(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ServletOutputStream outStream = response.getOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(outStream);
		try
		{
			String text = request.getParameter("TEXT");
			String fileName = request.getParameter("FILE_NAME");
			if (fileName != null) {
				// strip characters that would break out of the quoted header value
				fileName = fileName.replaceAll("[\\r\\n\"]", "");
			}
			// The content length is taken from the encoded bytes rather than the string length, so
			// characters that encode to several bytes are counted correctly.
			byte[] byteArr = text.getBytes();
			response.setContentType("application/octet-stream");
			response.setContentLength(byteArr.length);
			response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");
			bos.write(byteArr);
			bos.flush();
			response.flushBuffer();
			
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception", e);
		}
		finally {
			outStream.close();
			bos.close();
		}
		
	}
	
	
	public void renderFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject responseObj = new JSONObject();
			String renderFileType = request.getParameter("RENDER_FILE_TYPE");
			String fileParamName = request.getParameter("RENDER_FILE_PARAM_NAME");
			JSONObject fileInfo = FileUtil.getFileFromRequest(request, fileParamName);
			File file = (File) fileInfo.get("FILE");
			if (file != null) {

				// RENDER_FILE_TYPE selects the branch; any other value, or an image whose reported
				// content type does not start with "image", leaves the response as an empty JSON
				// object.
				if ("IMAGE".equals(renderFileType)) {
					URLConnection connection = file.toURL().openConnection();
					String contentType = connection.getContentType();
					if (contentType != null && contentType.toLowerCase().startsWith("image")) {

						try (InputStream fis = new FileInputStream(file)) {
							byte[] imgByte = IOUtils.toByteArray(fis);
							byte[] encodedImage = Base64.encodeBase64(imgByte);
							String encodeImg = new String(encodedImage);
							// For a PNG the result reads "data:image/png;base64," followed by the
							// encoded bytes, and can be used directly as an image source.
							encodeImg = "data:" + contentType + ";base64," + encodeImg;
							responseObj.put("value", encodeImg);
						}
					}
				} else if ("TEXT".equals(renderFileType)) {
					String content = FileUtil.getFileContent(file, null);
						
					// Ampersands are replaced first; otherwise the "&" in the entities added below
					// would be escaped again, turning "<" into "&amp;lt;".
					content = content.replaceAll("&", "&amp;");
					content = content.replaceAll("<", "&lt;");    
					content = content.replaceAll(">", "&gt;");    
					content = content.replaceAll("\"", "&quot;"); 
					content = content.replaceAll("'", "&#39;");  
					responseObj.put("value", content);
				}
			} else {
				responseObj.put("eSTATUS", "error");
			}
			CommonUtil.setResponseText(response, responseObj.toString());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception", e);
		}
	}

}
