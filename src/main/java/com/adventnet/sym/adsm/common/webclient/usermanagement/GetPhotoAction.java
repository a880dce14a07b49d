/*
 * Serves user photos over HTTP from one shared instance. execute reads the methodToCall parameter
 * and uses reflection to call the public handler of that name that takes a request and a response.
 * Each handler either writes image bytes with a content type or redirects to a photo URL or to a
 * fallback image under images/. Photos come from per-operation folders, from a hex string read
 * from a photo folder by object GUID, or from a temporary table row keyed by GUID and operation
 * id. Every handler catches and prints its own exceptions and returns null.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetPhotoAction extends HttpServlet {
	
	/**
	 * volatile lets a thread that skips the lock in getInstance see a fully constructed instance.
	 */
	private static volatile GetPhotoAction instance=null;
	private GetPhotoAction(){}
	
	public static GetPhotoAction getInstance() {
		
		
		if(instance==null){
			synchronized (GetPhotoAction.class) {
				// The second check stops two threads that both saw null from each creating an
				// instance.
				if(instance==null){
					instance=new GetPhotoAction();
				}
			}
		}
		return instance;
	}

	public Object execute(HttpServletRequest request,HttpServletResponse response) {
		try {
			String methodToCall = request.getParameter("methodToCall");//gets method to call from the request
			//method is called using reflections
			Method method = this.getClass().getMethod(methodToCall, new Class[]{HttpServletRequest.class, HttpServletResponse.class});
			return method.invoke(this, request, response);
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getUserPhotoForLayout(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{
			String uniqueOperationId=request.getParameter("vUniqueOperationId");
			String isForLayoutExec=request.getParameter("isForLayoutExecution");
			// Defaults to false; parseBoolean is true only for "true" in any case, so "yes" stays
			// false.
			Boolean isForLayoutExecution=false;
			
			if(isForLayoutExec!=null){
				isForLayoutExecution=Boolean.parseBoolean(isForLayoutExec);
			}
			
			String filePath="";
			if(uniqueOperationId!=null){
				// Folder type 0 is the default and is replaced by type 1 for layout execution.
				String photoFolder = UserPhotoMgmtUtil.getPhotoFolderPath(0, uniqueOperationId);
				File photoFileFolder = new File(photoFolder);
				if(isForLayoutExecution){
					photoFolder = UserPhotoMgmtUtil.getPhotoFolderPath(1, uniqueOperationId);
					photoFileFolder = new File(photoFolder);
				}
				
				if (photoFileFolder.exists()) {
					File[] photoFileList = photoFileFolder.listFiles();
					// The first plain file in listing order wins, and File.listFiles gives no
					// guaranteed order.
					for (File file : photoFileList) {
							if(!file.isDirectory()){
								filePath=ModifyPhotoListener.getRelativeFilePath(request,file);
								break;
							}
						}
					}
			}
			
			// Empty when the operation id is absent, the folder is missing, or it holds only
			// subdirectories.
			if(filePath.length()>0){
				response.sendRedirect(filePath);
			}
			else{
				response.sendRedirect("images/avatar.png");
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

        return null;
	
	}
	public String getUserPhoto(HttpServletRequest request,HttpServletResponse response) throws Exception{
		
		try{
			String objectGUID = request.getParameter("vObjectGUID");
			String hexValOfImage = "";
			String photoAttribute = request.getParameter("vPhotoAttribute");
			String domainName = request.getParameter("vDomainName");
			request.getParameter("vSamAccountName");
			String requestIdString = request.getParameter("requestId");
			Long requestId = 0L;
			if(requestIdString != null){
				requestId = Long.parseLong(requestIdString);
			}
			String canShowError = request.getParameter("canShowError");
			String isADError = request.getParameter("isADError");
			boolean value = false;
			// "fetchFromAD" switches to the automation result folder and clears canShowError, so
			// an empty photo later redirects to the avatar.
			if(canShowError != null && canShowError.equalsIgnoreCase("fetchFromAD")){
				value = true;
				canShowError = null;
			}
			
			
			if(objectGUID!=null){
				String photoFolder = ModifyPhotoListener.getPhotoFolder(request,domainName, photoAttribute);
				if(value){
					// requestId defaults to 0 when absent, so for example id 42 gives the result
					// folder plus "\42\".
					photoFolder =  UserPhotoMgmtUtil.getAutomationResultFolder()+"\\"+requestId+"\\";
				}
				
				hexValOfImage = ModifyPhotoListener.getPhotoFileAsHex(photoFolder, objectGUID);
				
				// Checking whether Exchange is used to load profile picture. If it does and photo is empty, then loading AD thumbnail photo.
				if(photoAttribute.equalsIgnoreCase("exchangePhoto") && (hexValOfImage == null || hexValOfImage.equals("")))
				{
					photoFolder = ModifyPhotoListener.getPhotoFolder(request,domainName, "thumbnailPhoto");
					hexValOfImage = ModifyPhotoListener.getPhotoFileAsHex(photoFolder, objectGUID);
				}
			
				if(hexValOfImage!=null && !hexValOfImage.equals("")){
					byte byteArrOfImg[] = UserPhotoMgmtUtil.convertHexToByteArray(hexValOfImage);
					String contentType=ModifyPhotoListener.getContentType(hexValOfImage);
					response.setContentType(contentType);
					response.getOutputStream().write(byteArrOfImg);
				}
			}
			// hexValOfImage starts as "", so it is null only when getPhotoFileAsHex returned null.
			// Empty gives the avatar only when canShowError is absent and nothing is sent
			// otherwise, even when image bytes were already written.
			if (hexValOfImage == null) {
				if (value) {
					response.sendRedirect("images/avatar.png");
				} else if (isADError!=null && isADError.equalsIgnoreCase("true")) {
					response.sendRedirect("images/photoError.jpg");
				} else {
					response.sendRedirect("images/loading-icon.gif");
				}
			} else if (hexValOfImage.equals("") && canShowError == null) {
				response.sendRedirect("images/avatar.png");
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	    
	    return null;
	}
	
	public String getImportedPhoto(HttpServletRequest request,HttpServletResponse response) throws Exception{
		
		try{
			String objectGUID = request.getParameter("vObjectGUID");
			String uniqueOperationId = request.getParameter("vUniqueOperationId");
			// "-" marks that no row was found and is replaced by the row's values when one
			// matches.
			String hexValOfImage = "-";
			String photoFilePath = "-";
			
			if(objectGUID!=null){
				Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "OBJECT_GUID"), objectGUID, 0);
				crit=crit.and(new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable","MGMT_UNIQUE_ID"),uniqueOperationId, 0));
				DataObject dataObj = CommonUtil.getPersistence().get("ADSMPhotoMgmtTempTable", crit);
				if(!dataObj.isEmpty()){
					Row row = dataObj.getRow("ADSMPhotoMgmtTempTable");
					hexValOfImage=(String) row.get("PHOTO_HEX");
					photoFilePath = (String) row.get("PHOTO_FILE_PATH");
				}
				// A stored hex string takes precedence over a stored file path.
				if(!hexValOfImage.equals("-")){
					int hexStrLen = hexValOfImage.length();
					// The limit is compared against the hex length, which is twice the decoded
					// byte count.
					if(hexStrLen>UserPhotoMgmtUtil.file_MaxSize_security){
						throw new IOException("Error : The uploaded image file is too large(>50mb)");
					}else{
						byte byteArrOfImg[] = new byte[hexStrLen / 2];
						for (int indx1 = 0; indx1 < hexStrLen; indx1 += 2) {
							// Each pair of hex digits makes one byte with the first as the high
							// nibble, so "FF" gives (15<<4)+15=255, stored as (byte)-1.
							byteArrOfImg[indx1 / 2] = (byte) ((Character.digit(hexValOfImage.charAt(indx1), 16) << 4) +  Character.digit(hexValOfImage.charAt(indx1 + 1), 16));
						}
						String contentType=ModifyPhotoListener.getContentType(hexValOfImage);
						response.setContentType(contentType);
						response.getOutputStream().write(byteArrOfImg);
					}
				}
				else if(!photoFilePath.equals("-")){
					// Files are always served as JPEG, whatever their real format.
					response.setContentType("image/jpeg");
					
					File file = new File(photoFilePath);
					byte[] byteArrOfImg = null;
					FileInputStream fileInputStream = null;
					try{
						fileInputStream = new FileInputStream(file);
						// The array is sized to the file length and filled by a single read call.
						byteArrOfImg = new byte[(int) file.length()];
						fileInputStream.read(byteArrOfImg);
					}
					finally{
						fileInputStream.close();
					}
					
					response.getOutputStream().write(byteArrOfImg);
				}
				else {
					// No matching row, or a row whose hex and path are both "-".
					response.sendRedirect("images/avatar.png");
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	    
	    return null;
	}
}
