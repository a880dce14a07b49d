/*
 * Takes uploaded files out of a multipart request and describes each one as a JSON object with
 * FILE, FILE_NAME and FILE_SIZE. A single file comes from a Struts DynaActionForm field when that
 * field is filled, and it is copied into a new temp file. Otherwise the file is read from the
 * security wrapper, reached by unwrapping the Struts MultipartRequestWrapper through reflection,
 * and the multi-file method always reads it that way. Errors are printed, and whatever has been
 * built so far is returned.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.upload.FormFile;
import org.apache.struts.upload.MultipartRequestWrapper;
import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class FileActionHandler {
	/**
	 * org.json drops keys that are put with null. So the form path produces no FILE_SIZE key, and
	 * a request with no file produces an empty object. A request that is not a
	 * MultipartRequestWrapper fails the cast and also produces an empty object.
	 */
	public static JSONObject getFileFromRequest(HttpServletRequest httpServletRequest, ActionForm actionform,  String paramName )
	{
		JSONObject json = new JSONObject();
		File file = null;
		String fileName = null;
		Long fileSize = null;
		FormFile formFile = null;

		try {
			if (actionform != null) {
				DynaActionForm form = (DynaActionForm)actionform;
				formFile = (FormFile) form.get(paramName);
			}
			if (formFile != null && formFile.getFileName() != null && !formFile.getFileName().equals("")) {						
				fileName = formFile.getFileName();
				FileOutputStream fout = null;
				InputStream fileInput = null;
				try {
					fileInput = formFile.getInputStream();
					// The whole stream is read into the buffer.
					byte[] fileByte = IOUtils.toByteArray(fileInput);
					// FilenameUtils.getName removes any directory the client sent, so
					// "C:\dir\a.txt" becomes "a.txt".
					fileName = FilenameUtils.getName(fileName);
					String tempFileName = com.calvodex.ads.fw.common.util.CommonUtil.getTempFileName();
					String tempFilePath = com.calvodex.ads.fw.common.util.CommonUtil.getTempDir() + File.separator + tempFileName;
					file = new File(tempFilePath);
					fout = new FileOutputStream(file);
					fout.write(fileByte);
					// Only the temp file name, without the directory, is recorded on the request.
					com.calvodex.ads.fw.onpremise.util.FileUtil.setTempFileNameInRequest(httpServletRequest, tempFileName);
				} catch (Exception ex) {
					throw ex;
				} finally {
					try {
						if (fout != null) {
							fout.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					CommonUtil.closeSilently(fileInput);
				}
			} else {
				MultipartRequestWrapper multiRequest = (MultipartRequestWrapper)httpServletRequest;
				// The wrapped request is the security wrapper that holds the uploaded files
				Method reqMethod = Class.forName("org.apache.struts.upload.MultipartRequestWrapper").getMethod("getRequest");
				ServletRequest secrequest = (ServletRequest)reqMethod.invoke(multiRequest);
				UploadedFileItem item = ((SecurityRequestWrapper)secrequest).getMultipartParameter(paramName);
				if (item != null) {
					file = item.getUploadedFile();
					fileName = item.getFileName();
					fileSize = item.getFileSize();
				}
			}

			json.put("FILE", file);
			json.put("FILE_NAME", fileName);
			json.put("FILE_SIZE", fileSize);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}
	
	/**
	 * Returns one JSON object for each non-null uploaded item under paramName, in the wrapper's
	 * order. A failure before the loop gives an empty array, and a failure inside the loop keeps
	 * the files already added.
	 */
	public static JSONArray getFilesFromRequest(HttpServletRequest request, String paramName)
	{
	    JSONArray files = new JSONArray();
	    try {
	        Method reqMethod = Class.forName("org.apache.struts.upload.MultipartRequestWrapper").getMethod("getRequest");
	        ServletRequest secRequest = (ServletRequest)reqMethod.invoke((MultipartRequestWrapper)request);
	        List<UploadedFileItem> item = ((SecurityRequestWrapper)secRequest).getMultipartParameters(paramName);
	        for(int i=0; i<item.size(); i++){
	            UploadedFileItem uploadedFile = item.get(i);
	            if(uploadedFile != null){
	                JSONObject file = new JSONObject();
	                file.put("FILE", uploadedFile.getUploadedFile());
	                file.put("FILE_NAME", uploadedFile.getFileName());
	                file.put("FILE_SIZE", uploadedFile.getFileSize());
	                files.put(file);
	            }
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return files;
	}
}
