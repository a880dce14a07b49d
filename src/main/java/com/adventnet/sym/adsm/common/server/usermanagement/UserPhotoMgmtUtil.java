/*
 * Stores, looks up, resizes and previews directory photo files on disk for bulk photo and
 * automation work, and builds the search options JSON for the photo screen. Photos arrive as hex
 * text or raw bytes and are written under a caller's folder, named by a validated GUID. For
 * execution, getMatchingFile finds the image by trying known extensions. Oversized files then go
 * through calculateAndResizeFile, which rescales by the size ratio and repeats until the result
 * fits. Every resize passes through resizeAndWriteImageToFile, which applies the EXIF orientation
 * and writes under a folder chosen by getPhotoFolderPath; audit previews use the same path and are
 * then Base64-encoded into an HTML tag.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.imageio.ImageIO;

import net.sf.image4j.codec.ico.ICODecoder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserPhotoMgmtUtil {
	public static int EXCH_SCALED_IMG_WIDTH = 64;
	public static int EXCH_SCALED_IMG_HEIGHT = 64;
	/**
	 * Order matters: getMatchingFile tries these extensions in sequence and keeps the first file
	 * that exists.
	 */
	public static String supportedFormats[] = new String[]{"jpg","jpeg","png","ico","gif","bmp"};
	/**
	 * Same list without ico, used when the attribute is exchangePhoto.
	 */
	public static String exchPhotoSupportedFormats[] = new String[]{"jpg","jpeg","png","gif","bmp"};
	public static String photoAttribLdapNames[] = new String[]{"exchangePhoto","thumbnailPhoto","thumbnailLogo","jpegPhoto","photo"};
	/**
	 * Audit preview size in pixels; getHtmlTagForFile repeats these values in its inline style.
	 */
	public static int auditDisplayWidth = 72;
	public static int auditDisplayHeight = 75;
	// Image size should not exceed the attribute size limit.
	public static int thumbnailPhoto_MaxSize = 100 * 1024;
	/**
	 * Byte limit for thumbnailLogo; larger files are rescaled in getMatchingFileForExecution.
	 */
	public static int thumbnailLogo_MaxSize = 32767;
	public static int jpegPhoto_MaxSize = 10 * 1024 * 1024;
	/**
	 * Hard cap of 50 MB; a larger file is rejected outright, with no resize attempted.
	 */
	public static int file_MaxSize_security = 50 * 1024 * 1024;
	
	/**
	 * EXIF orientation tag values: 6 needs a 90 degree clockwise turn, 8 a 270 degree turn, 3 a
	 * 180 degree turn.
	 */
	public static int clock90D = 6;
	public static int clock270D = 8;
	public static int clock180D = 3;
	
	/**
	 * Subfolder names under layoutCachedPhotos, selected by the numeric id given to
	 * getPhotoFolderPath.
	 */
	public static String auditFolderName = "ForAudit";
	public static String templateFolderName = "ForTemplate";
	public static String executionFolderName = "ForExecution";
	public static String delayTaskFolderName = "ForDelayTask";
	
	public static void writePhotoToFile(String photoFolder, String photoHex,
			String objectGuid) throws Exception {
		String path = photoFolder + objectGuid;
		// The GUID is checked before any file is touched, so a bad id throws to the caller and is
		// not swallowed by the catch below.
		if(!CommonUtil.isValidGuid(objectGuid)) {
			// This is to make sure objectGuid is not containing incomplete path
			throw new Exception("Invalid Guid");
		}
		FileOutputStream fos = null;
		try {
			File userPhotoFile = new File(path);
			// Creates every folder on the path, including an entry at the file's own name, and the
			// delete below removes that entry or an older photo so a fresh file can be written
			// there.
			userPhotoFile.mkdirs();
			if(userPhotoFile.exists()){
				userPhotoFile.delete();
			}
			if(photoHex != null && photoHex.length() > 0) {
				fos = new FileOutputStream(photoFolder+objectGuid);
				// Two hex characters make one byte, so the text must have an even length.
				byte byteArr [] = convertHexToByteArray(photoHex);
				fos.write(byteArr);
			} else {
				// Create empty file
				userPhotoFile.createNewFile();
			}
		} catch(Exception ex) {
			// I/O failures are only printed; the caller gets no exception and may find no file.
			ex.printStackTrace();
		} finally {
			if(fos != null) {
				try {
					fos.close();
				}catch(Exception ex){
					//do nothing
				}
			}
		}
	}
	
	public static void writePhotoToFile(String photoFolder,byte[] byteArrOfImg,
			String objectGuid) throws Exception {
		String path = photoFolder + objectGuid;
		if(!CommonUtil.isValidGuid(objectGuid)) {
			// This is to make sure objectGuid is not containing incomplete path
			throw new Exception("Invalid Guid");
		}
		FileOutputStream fos = null;
		try {
			File userPhotoFile = new File(path);
			userPhotoFile.mkdirs();
			if(userPhotoFile.exists()) {
				userPhotoFile.delete();
			}
			// Unlike the hex variant, null or empty bytes leave no file at all after the old one
			// is deleted.
			if(byteArrOfImg!=null && byteArrOfImg.length>0) {
				fos = new FileOutputStream(photoFolder+objectGuid);
				fos.write(byteArrOfImg);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if(fos != null) {
				try {
					fos.close();
				}catch(Exception ex){
					//do nothing
				}
			}
		}
	}
	
	
	public static byte[] convertHexToByteArray(String hexString) {
		// Each pair of characters gives one byte, e.g. "1F" becomes 1*16+15 = 31; an odd-length
		// string makes the last charAt(i+1) go past the end and throw.
		byte byteArr[] = new byte[hexString.length()/2];
		int hexStrLen = hexString.length();
		for(int i=0;i<hexStrLen;i+=2) {
			byteArr[i/2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
		}
		return byteArr;
	}
	
	public static File getMatchingFileForExecution(String path,String photoAttribute,String uniqueOperationId) {
		File retFile = null;
		try {
			// Returns null when no file matches; only then is every size check skipped.
			retFile = getMatchingFile(path,photoAttribute);
			if(retFile!= null) {
				Long fileLength = retFile.length();
				// Files over 50 MB throw, and the catch below turns that into a null return.
				if(fileLength > file_MaxSize_security) {
						retFile = null;
						throw new IOException("Error : The uploaded image file is too large(>50mb)");
				}
				// Each attribute has its own byte limit; exchangePhoto and any other name are
				// returned without resizing.
				if(photoAttribute.equalsIgnoreCase("thumbnailPhoto")) {
					if(fileLength > thumbnailPhoto_MaxSize) {
						retFile = calculateAndResizeFile(retFile,thumbnailPhoto_MaxSize,uniqueOperationId); 
					}
				} else if((photoAttribute.equalsIgnoreCase("thumbnailLogo")) ) {
					if(fileLength > thumbnailLogo_MaxSize) {
						retFile = calculateAndResizeFile(retFile,thumbnailLogo_MaxSize,uniqueOperationId); 
					}
				} else if(photoAttribute.equalsIgnoreCase("jpegPhoto") || photoAttribute.equalsIgnoreCase("photo")) {
					if(fileLength > jpegPhoto_MaxSize) {
						retFile = calculateAndResizeFile(retFile,jpegPhoto_MaxSize,uniqueOperationId); 
					}
				}				
			}				
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return retFile;
	}

  public static String getBulkPhotoFolder(String domainName, String guid,String photoAttribute){
	String path = "";
	String serverHome = System.getProperty("server.home");
	if((domainName != null) && (guid != null) && (photoAttribute != null)){
	  // Any null argument yields an empty path instead of a folder under server.home.
	  path = serverHome + "\\webapps\\adsm\\temp\\userPhotos\\"+photoAttribute+"\\"+domainName+"\\"+guid;
	}
    return path;

  }
  
  public static String getAutomationResultFolder(){
    String path = "";    
    String serverHome = System.getProperty("server.home");
    path = serverHome + "\\webapps\\adsm\\temp\\userPhotos\\automationResultPhotos\\";    
    return path;
  }
  
  public static void updateAutomationResultPhotosForAutoRequest(Long requestId, String autoTempResultFolder){
    try{
      // The base folder already ends in a separator, so the joined path holds a doubled one before
      // the request id.
      String autoResultFolder = getAutomationResultFolder()+"\\"+requestId+"\\";
      File autoResultFolderFile = new File(autoResultFolder);
      if(autoResultFolderFile.exists()){
        // An existing result folder is emptied so only this run's photos remain in it.
        FileUtils.cleanDirectory(autoResultFolderFile);
      }
      else{
        autoResultFolderFile.mkdirs();
      }

      File autoTempResultFolderFile = new File(autoTempResultFolder);
      if(autoTempResultFolderFile.exists()){
        File[] filesToBeCopied = autoTempResultFolderFile.listFiles();
        for(File file:filesToBeCopied){
          FileUtils.copyFileToDirectory(file,autoResultFolderFile);
        }
        // After copying, the temp folder is emptied and then removed; delete only succeeds on an
        // empty folder.
        FileUtils.cleanDirectory(autoTempResultFolderFile);
        autoTempResultFolderFile.delete();
      }      
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
  }  
  
  public static int getImageOrientation(File file){
    // Defaults to 1, no rotation, when the file has no EXIF IFD0 directory or reading fails.
    int orientation = 1;
    try{
      Metadata metadata = ImageMetadataReader.readMetadata(file);
      Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
      if (directory != null) {
        // EXIF orientation tag
        orientation = directory.getInt(274);
      }
    }
    catch(Exception e){
      e.printStackTrace();
    }    
    return orientation;
  }
    
  public static File calculateAndResizeFile(File file, int maxSize,String uniqueOperationId){
    File resizedFile = null;
    try{
      BufferedImage img = ImageIO.read(file);
      if (img == null) {
        // ImageIO returns null for formats it cannot decode, so ICO files fall back to the first
        // image in the icon.
        List<BufferedImage> list = ICODecoder.read(file);
          img = list.get(0);
      }
      if(img!=null){
        int w=img.getWidth();int h=img.getHeight();
        // Scale both sides so that the area shrinks by the ratio of the size limit to the file size
        double scalingFactor = Math.sqrt((maxSize /((double)file.length())));

        // Resized output goes to the execution folder for this operation id, which must pass the
        // file name check.
        String path = getPhotoFolderPath(1, uniqueOperationId);
        File pathFolder = new File(path);
        if(!pathFolder.exists()){
          pathFolder.mkdirs();
        }
        String fileName = file.getName();
        // The extension is dropped because resizeAndWriteImageToFile appends one matching the
        // chosen format.
        path = path+"\\"+(fileName.lastIndexOf(".") != -1 ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName);
        resizedFile = resizeAndWriteImageToFile(file,w,h,"jpeg",path,scalingFactor);
        // Encoding does not shrink bytes exactly with area, so the method recurses on its own
        // output until it fits; a failed write ends with null from the catch.
        if(resizedFile.length() > maxSize){
          resizedFile = calculateAndResizeFile(resizedFile, maxSize,uniqueOperationId);
        }
      }
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
    return resizedFile;
  }
  
  public static BufferedImage changeImageOrientation(BufferedImage img,int width, int height, int orientation,int imageType){
    AffineTransform affineTransform = new AffineTransform();
    BufferedImage resizedImg = null;
    try{
      int newWidth = width;
      int newHeight = height;
      // Rotation is about the centre of the width by height image; integer division rounds odd
      // centres down.
      if(orientation == clock180D){
        affineTransform.translate(0,0);
        affineTransform.rotate(Math.PI,(width/2),(height/2));
      }
      else if(orientation == clock90D){          
        newWidth = height;
        newHeight = width;
        // For a quarter turn the canvas swaps sides, and the shift recentres the image: a 200x100
        // image gets a 100x200 canvas, shift (-50,50), and its corners land at (100,0) and
        // (0,200).
        affineTransform.translate((newWidth-width)/2,(newHeight-height)/2);          
        affineTransform.rotate(Math.PI/2,(width/2),(height/2));
      }
      else if(orientation == clock270D){          
        newWidth = height;
        newHeight = width;  
        affineTransform.translate((newWidth-width)/2,(newHeight-height)/2);          
        affineTransform.rotate(3*Math.PI/2,(width/2),(height/2));
      }
      // The image is first scaled to the requested size, and the transform then draws that scaled
      // copy; other orientation values draw it unrotated.
      Image scaledImg = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
      resizedImg = new BufferedImage(newWidth,  newHeight, imageType);
      Graphics2D g2d = resizedImg.createGraphics();        
      g2d.setTransform(affineTransform);
      g2d.drawImage(scaledImg, 0, 0,null);        
      g2d.dispose();
    }
    catch(Exception e){
      e.printStackTrace();
    }
    return resizedImg;
  }
  

  public static File resizeAndWriteImageToFile(File file, int width, int height, String format, String path,Double scalingFactor){
    File returnFile = null;
    FileInputStream in = null;
    FileOutputStream fos = null;
    // Orientation is read from the source file's metadata before decoding, since the decoded
    // BufferedImage carries no EXIF data.
    int orientation = getImageOrientation(file);
    try{
      BufferedImage img = ImageIO.read(file);
      BufferedImage bufferedImage = null;
      ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
      if (img == null) {
        in = new FileInputStream(file);
        List<BufferedImage> list = ICODecoder.read(in);
          img = list.get(0);
          // Decoded icons are always written as PNG, ignoring the requested format.
          format = "png";
      }
      int imageType = img.getType();
      // Type 6 is TYPE_4BYTE_ABGR; a PNG name or an alpha-carrying type keeps PNG output.
      if((file.getName().toLowerCase().indexOf("png") != -1)||(imageType == 6)){
        format = "png";
      }
      if(imageType == 0){
        // TYPE_CUSTOM (0) cannot be used to build a new BufferedImage, so it is replaced by
        // TYPE_4BYTE_ABGR.
        imageType = 6;
      }
      // Scalar height and width set for adjust the file size.
      if(Double.compare(scalingFactor, 1) != 0){
        width = (int) Math.floor(img.getWidth()*scalingFactor);
        height = (int) Math.floor(img.getHeight()*scalingFactor);
      }
      img = changeImageOrientation(img, width, height, orientation, imageType);
      ImageIO.write(img,format,byteOutStream);
      byte [] byteArrOfImg = byteOutStream.toByteArray();
      byteOutStream.close();
      // The final name is path plus the chosen format, e.g. auditPhoto.png when the PNG rule
      // applied.
      File photoFile = new File(path+"."+format);
      photoFile.createNewFile();
      fos = new FileOutputStream(photoFile);
      fos.write(byteArrOfImg);
      returnFile = photoFile;
    }catch(Exception ex){
      ex.printStackTrace();
    }
    finally{
      if(fos != null){
        try{
          fos.close();
        }catch(Exception ex){
          //do nothing
        }
      }
      if(in != null){
        try{
          in.close();
        }catch(Exception ex){
          //do nothing
        }
      }
    }
    // Null is returned when decoding or writing fails.
    return returnFile;
  }

  public static File getMatchingFile(String path,String photoAttribute){
    File matchingFile = null;
    try{
      File file = new File(path);
      // An exact path wins; extensions are tried only when the bare path does not exist.
      if(!file.exists()){
        String[] supportedExtns = supportedFormats;
        if(photoAttribute.equalsIgnoreCase("exchangePhoto")){
          supportedExtns = exchPhotoSupportedFormats;
        }
        for(String extn : supportedExtns){
          String fileExtn = "";
          String src = path +"."+extn;
          file = new File(src);
          if(file.exists()){
            matchingFile = file;
            break;
          }
        }
      }
      else{
        matchingFile = file;
      }
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
    return matchingFile;
  }

  public static String getHtmlTagForFile(File file){
    String src = "";
    try{
      // A fresh operation id gives the preview its own audit folder, so concurrent callers do not
      // share files.
      String auditPath = getPhotoFolderPath(2, getNewUniqueOperationId());
      File tempFile = new File(auditPath);
      tempFile.mkdirs();
      File resizedFile = resizeAndWriteImageToFile(file,auditDisplayWidth,auditDisplayHeight,"jpeg",(auditPath+"\\auditPhoto"),1D);
      src = encodeImageFileToBase64(resizedFile);
      // The returned string stays empty if anything fails before this point.
      src = "<img src=\""+src+"\" style=\"height: 75px; width:72px;\">";
      // The temporary folder is cleared and removed once the image is embedded, so nothing stays
      // on disk.
      FileUtils.cleanDirectory(tempFile);
      tempFile.delete();
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
    return src;
  }

public static void updateHashWithThumbnailPhotoAttribute(File file,Hashtable hash){
  try{
    FileInputStream fileInputStream=null;

    //turn file's contents into an array of bytes
    byte[] bFile = new byte[(int) file.length()];
    fileInputStream = new FileInputStream(file);
    fileInputStream.read(bFile);
    fileInputStream.close();
    // The bytes are stored boxed, one Byte per element, under the hash keys below.
    ArrayList<Byte> byteList = new ArrayList<Byte>();
    for (int i = 0; i < bFile.length; i++)
    {
      byteList.add(bFile[i]);
    }
    hash.put("ATTRIB_VALUE", byteList);
    hash.put("ATTRIB_DISP_NAME", "thumbnailPhoto");
    hash.put("ATTRIB_LDAP_NAME", "thumbnailPhoto");
  }
  catch(Exception ex){
    ex.printStackTrace();
  }
}

    public static String encodeImageFileToBase64(File file) {
        String encodedImg =""; 
        try{
            if(file.exists()){
                FileInputStream fileInputStreamReader = new FileInputStream(file);
                byte[] bytes = new byte[(int)file.length()];
                fileInputStreamReader.read(bytes);
                encodedImg = new String(Base64.encodeBase64(bytes), "UTF-8");
                // The data URI prefix names image/gif for every file, whatever format the bytes
                // really are.
                encodedImg = "data:image/gif;base64,"+encodedImg;
                fileInputStreamReader.close();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return encodedImg;
    }
    
    public static String getRelativeFilePath(File photoFile){
        URI photoFileURI = photoFile.toURI();
        String serverHome = System.getProperty("server.home");
        String baseFolder = serverHome + "\\webapps\\adsm";
        File baseFolderFile = new File(baseFolder);
        URI baseURI = baseFolderFile.toURI();
        // URI.relativize returns the photo URI unchanged when the file is not under webapps\adsm.
        URI relativeURI = baseURI.relativize(photoFileURI);    
        return relativeURI.toString();
    }
    
    public static String getPhotoFolderPath(int actionFolderId ,String uniqueOperationId) throws Exception{
        return getPhotoFolderPath(actionFolderId, uniqueOperationId, false);
    }    
    
    public static String getPhotoFolderPath(int actionFolderId ,String uniqueOperationId, boolean isCleanUpTask) throws Exception{
        
        // actionFolderId: 0 = template, 1 = execution, 3 = delayed task, any other value = audit
        
        String action = null;
        if (actionFolderId == 0) {
            action = templateFolderName;
        } else if (actionFolderId == 1) {
            action = executionFolderName;
        } else if (actionFolderId == 3) {
            action = delayTaskFolderName;
        } else {
            action = auditFolderName;
        }
        
        // Cleanup tasks skip the file name check, so callers pass trusted ids there.
        if(!isCleanUpTask &&  !CommonUtil.isValidFileName(uniqueOperationId)){
        	// This is to make sure uniqueOperationId is not containing insecure path
            throw new Exception("Invalid path name provided in getPhotoFolderPath.");
        }
        String serverHome = System.getProperty("server.home");
        String path = serverHome + "\\webapps\\adsm\\temp\\userPhotos\\layoutCachedPhotos\\";
        
        path = path + action +"\\" + uniqueOperationId;
        return path;
    }
    
    public static String getPhotoFolderRelativePath(int actionFolderId ,String uniqueOperationId) throws Exception{
        return getPhotoFolderRelativePath(actionFolderId, uniqueOperationId, false);    
    } 
    public static String getPhotoFolderRelativePath(int actionFolderId ,String uniqueOperationId, boolean isCleanUpTask) throws Exception{
        String action = null;
        if (actionFolderId == 0) {
            action = templateFolderName;
        } else if (actionFolderId == 1) {
            action = executionFolderName;
        } else {
            action = auditFolderName;
        }
        if(!isCleanUpTask && !CommonUtil.isValidFileName(uniqueOperationId)){
            throw new Exception("Invalid path name provided in getPhotoFolderPath.");
        }
        String path = "\\webapps\\adsm\\temp\\userPhotos\\layoutCachedPhotos\\";
        
        path = path + action +"\\" + uniqueOperationId;
        return path;
    }
    
    public static String getNewUniqueOperationId(){
        // Milliseconds since the epoch followed by a random number in 10000..109999, joined as
        // digits, e.g. 1234 and 52341 give "123452341".
        return  new Date().getTime()+""+(long)(Math.floor(Math.random() * 100000) + 10000);
    }

    public static File cachePhotoFileForAudit(File photoFile){
        File auditFile = null;
        try{
            String auditPath = getPhotoFolderPath(2, getNewUniqueOperationId());
            File file = new File(auditPath);
            if(!file.exists()){
                file.mkdirs();
            }
            // Same resize as getHtmlTagForFile, but the audit file is kept and returned; it is
            // null when resizing fails.
            file = resizeAndWriteImageToFile(photoFile,auditDisplayWidth,auditDisplayHeight,"jpeg",(auditPath+"\\auditPhoto"),1D);
            return file;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return auditFile;
    }

  public static JSONObject searchOptions(AdventNetResourceBundle rb){
    JSONObject options = new JSONObject();
    try{
      JSONArray attribList = new JSONArray();
      JSONObject attrib = new JSONObject();
      // Seven attributes are listed with localized labels; SAM account name and first name are
      // preselected.
      attrib.put("VALUE", "DISPLAY_NAME").put("LABEL", rb.getString("admp.common.attrib_disp_name.display_name"));
      attribList.put(attrib);
      attrib = new JSONObject();
      attrib.put("VALUE", "SAM_ACCOUNT_NAME").put("LABEL", rb.getString("admp.common.attrib_disp_name.sam_name")).put("IS_SELECTED", true);
      attribList.put(attrib);
      attrib = new JSONObject();
      attrib.put("VALUE", "FIRST_NAME").put("LABEL", rb.getString("admp.common.attrib_disp_name.first_name")).put("IS_SELECTED", true);
      attribList.put(attrib);
      attrib = new JSONObject();
      attrib.put("VALUE", "LAST_NAME").put("LABEL", rb.getString("admp.common.attrib_disp_name.last_name"));
      attribList.put(attrib);
      attrib = new JSONObject();
      attrib.put("VALUE", "EMAIL_ADDRESS").put("LABEL", rb.getString("admp.common.attrib_disp_name.email_address"));
      attribList.put(attrib);
      attrib = new JSONObject();
      attrib.put("VALUE", "DEPARTMENT").put("LABEL", rb.getString("admp.common.attrib_disp_name.dept"));
      attribList.put(attrib);
      attrib = new JSONObject();
      attrib.put("VALUE", "TITLE").put("LABEL", rb.getString("admp.common.attrib_disp_name.title"));
      attribList.put(attrib);
      options.put("ATTRIB", attribList);
      // Both photo filters start enabled, so users with and without photos are shown.
      options.put("showUsersWithPhoto", true);
      options.put("showUsersWithoutPhoto", true);
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
    return options;
  }
  
}
