/*
 * Pulls an uploaded file out of a multipart request and describes it as JSON with FILE, FILE_NAME
 * and FILE_SIZE keys. The single-file method first tries the Struts form field. That path copies
 * the field's bytes into a new file under the temp directory and records the temp name on the
 * request. Failing that, a security-wrapped request goes to FileUtil; any other request is
 * unwrapped from the Struts multipart wrapper by reflection, and the item held by the inner
 * SecurityRequestWrapper is read. The multi-file method takes only the last two routes, and both
 * methods print errors instead of throwing them.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;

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

public class FileActionHandler {
	
	/**
	 * Returns an empty JSONObject when any step fails. FILE_SIZE is only filled on the wrapper
	 * path, and org.json drops a key whose value is null, so on the form path that key is absent.
	 */
	public static JSONObject getFileFromRequest(HttpServletRequest httpServletRequest,ActionForm actionform,String paramName) {
		
		JSONObject json = new JSONObject();
		File file = null;
        String fileName = null;
        Long fileSize = null;
        FormFile formFile = null;
        
        try {
            if(actionform != null) {
                // A non-null form that is not a DynaActionForm throws ClassCastException here,
                // which the outer catch turns into an empty result.
                DynaActionForm form = (DynaActionForm) actionform;
                formFile = (FormFile) form.get(paramName);
            }

            if(formFile != null && formFile.getFileName() != null && !formFile.getFileName().equals("")) {
                fileName = formFile.getFileName();
                FileOutputStream fout = null;
                InputStream fileInput = null;
                try{
                    fileInput = formFile.getInputStream();
                    // The whole stream is read into the buffer.
                    byte[] fileByte = IOUtils.toByteArray(fileInput);
                    fileName=FilenameUtils.getName(fileName);

                    String tempFileName = CommonUtil.getTempFileName();
                    String tempFilePath = CommonUtil.getTempDir()+File.separator+tempFileName;
                    file = new File(tempFilePath);
                    fout = new FileOutputStream(file);
                    fout.write(fileByte);
                    FileUtil.setTempFileNameInRequest(httpServletRequest,tempFileName);
                }catch(Exception ex){
                    // Rethrown to the outer catch, which leaves the JSON without keys; the finally
                    // block closes both streams first.
                    throw ex;
                }finally {
                    try {
                        if(fout!=null) {
                            fout.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CommonUtil.closeSilently(fileInput);
                }
            }
            else {
            	// Reached when there is no form or its field is empty, so the kind of request
            	// wrapper decides where the file comes from.
            	if(ServletRequestHandler.isInstanceOfSecurityWrapper(httpServletRequest)) {
            		return FileUtil.getFileFromRequest(httpServletRequest, paramName) ;
            	}
                MultipartRequestWrapper multiRequest = (MultipartRequestWrapper)httpServletRequest;
                // The Struts wrapper's inner request is fetched by reflection and must be a
                // SecurityRequestWrapper, or the cast fails and an empty object is returned.
                Method reqMethod = Class.forName("org.apache.struts.upload.MultipartRequestWrapper").getMethod("getRequest");
                ServletRequest secrequest = (ServletRequest)reqMethod.invoke(multiRequest);
                UploadedFileItem item = ((SecurityRequestWrapper)secrequest).getMultipartParameter(paramName);
                if(item != null)
                {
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
        return  json;
    }
	/**
	 * Null items are skipped, and an exception midway returns the files gathered so far; unlike
	 * the single-file method, there is no Struts form path.
	 */
	public static JSONArray getFilesFromRequest(HttpServletRequest request, String paramName){
		JSONArray files =new JSONArray();
		try {
			if(ServletRequestHandler.isInstanceOfSecurityWrapper(request)) {
        		return FileUtil.getFilesFromRequest(request, paramName);
        	}
			Method reqMethod = Class.forName("org.apache.struts.upload.MultipartRequestWrapper").getMethod("getRequest");
            ServletRequest secRequest = (ServletRequest)reqMethod.invoke((MultipartRequestWrapper) request);
			List<UploadedFileItem> item = ((SecurityRequestWrapper)secRequest).getMultipartParameters(paramName);
			for(int i=0;i<item.size();i++) {
				UploadedFileItem uploadedFile =item.get(i);
				if(uploadedFile != null) {
					JSONObject file = new JSONObject();
					file.put("FILE", uploadedFile.getUploadedFile());
					file.put("FILE_NAME", uploadedFile.getFileName());
					file.put("FILE_SIZE", uploadedFile.getFileSize());
					files.put(file);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return files;
	}

}
