/*
 * Static helpers for uploaded and local files: pulling an uploaded file out of a multipart
 * request, reading text files into single strings, checking names, extensions, image size and a
 * leading UTF-8 byte order mark, and loading zip rule settings. Uploads take one of two paths. A
 * SecurityRequestWrapper already holds the parsed parts; otherwise the request is parsed with
 * Commons FileUpload and getFileFromMultipartRequest copies the part to a temp file. Both paths
 * return a JSON object with FILE, FILE_NAME and FILE_SIZE. The extension checks all funnel into
 * one UploadFileRule call, and the only shared state is the zipParams cache, filled on first use.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.iam.security.UploadedFileItem;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class FileUtil {
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Extensions accepted by validateImageFileExtension; the zip and icon arrays below play the
     * same part for their wrappers.
     */
    public static final String[] DEFAULT_IMAGE_EXTENSION = {"jpg", "png", "gif", "jpeg","tiff","pjp","pjpeg","jfif","tif","svg","bmp","svgz","webp","ico","xbm","dib"};
    public static final String[] DEFAULT_ZIP_EXTENSION = {"zip"};
    public static final String[] DEFAULT_ICON_EXTENSION = {"ico"};
    //By Default It will accept alphanumeric character , white space (" "), "-", "_", ".". Starting and Ending with alphanumeric character is not mandatory.
    public static final String DEFAULT_FILE_NAME_REGEX = "^[a-zA-Z0-9._ -]+$";
    /**
     * Cache of the parsed ZIP_RULE_PARAMS product parameter, filled by getZipValidateParams while
     * it is still empty.
     */
    private static JSONObject zipParams = new JSONObject();
    

    public static JSONObject getFileFromRequest(HttpServletRequest httpServletRequest, String paramName) {
        JSONObject json = new JSONObject();
        File file = null;
        String fileName = null;
        Long fileSize = null;
        try {
            // Behind the security wrapper the multipart body is already parsed, so the part is
            // read from the wrapper instead of parsing the stream again.
            if (ServletRequestHandler.isInstanceOfSecurityWrapper(httpServletRequest)) {
                SecurityRequestWrapper secrequest = (SecurityRequestWrapper) httpServletRequest;
                UploadedFileItem item = secrequest.getMultipartParameter(paramName);
                if(item != null ) {
                	file = item.getUploadedFile();
                	fileName = item.getFileName();
                	fileSize = item.getFileSize();
                }
                // With org.json, putting a null value removes the key, so when no part matches,
                // the returned object has none of the three keys.
                json.put("FILE", file);
                json.put("FILE_NAME", fileName);
                json.put("FILE_SIZE", fileSize);

            } else {
                // Parses the whole body into parts; the helper then writes the matching file part
                // to a temp file.
                List<FileItem> multiparts = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(httpServletRequest);
                json = getFileFromMultipartRequest(multiparts,paramName);
            }
        } catch (Exception e) {
            // Any failure is logged and the object built so far is returned, so callers must check
            // that FILE is present.
            logger.log(Level.INFO, "Error in getting the file from request " );
        }
        return json;
    }

    public static String getFileContent(File file,String delimiter){
            BufferedReader bufRead = null;
    	    String ret = null;
            try{
    		 StringBuffer outBuf = new StringBuffer();
    	        // Decoded as UTF-8. readLine drops line endings, and lines are appended with no
    	        // separator.
    	        InputStreamReader is =new InputStreamReader(new FileInputStream(file), "UTF-8");  
                 bufRead = new BufferedReader(is);
                String line;
                boolean startWrite=false;
                 line = bufRead.readLine();
                 while (line != null) {
                	// With a delimiter, output starts at the first line containing it and stops
                	// after a line containing "/" plus the delimiter. That closing line is kept
                	// because it also contains the delimiter. Example: delimiter data over lines
                	// a, <data>, x, </data>, b gives "<data>x</data>"; a later line containing
                	// data would start output again.
                	if (delimiter != null && !delimiter.equals("")) {
             				if (line.contains(delimiter)) {
             					startWrite = true;
             				}
             				if (startWrite) {
             					outBuf.append(line);
             				}
             				if (line.contains("/"+delimiter)) {
                                 startWrite = false;
                            }
             		} else {
             				outBuf.append(line);
             		}
                   line = bufRead.readLine();
                 }
       	      ret = outBuf.toString();
            }catch (Exception e){
            	// On any read error the method returns null rather than partial text.
            	logger.log(Level.INFO, "",e);
            }
            finally
            {
              try {
                if (bufRead != null)
                	bufRead.close();
              } catch (Exception e) {
            	  logger.log(Level.INFO, "Error : "+e);
              }
            }
            return ret;
    }
    
    public static JSONObject getFileFromMultipartRequest(List multiparts, String paramName) {
        JSONObject file = new JSONObject();
        try {
            Iterator iterator = multiparts.iterator();
            while (iterator.hasNext()) {
                FileItem item = (FileItem) iterator.next();
                if (item.isFormField()) {
                    continue;
                }
                // Only the first file part with this field name is used; form fields are skipped
                // even when their name matches.
                if (item.getFieldName().equals(paramName)) {
                    // FilenameUtils.getName strips any client path, so C:\dir\a.png becomes a.png.
                    String fileName = FilenameUtils.getName(item.getName());
                    String tempFileName = CommonUtil.getTempFileName();
                    // The stored file gets a generated name in the temp directory, not the
                    // client's name, and is scheduled for deletion when the JVM exits.
                    File storeFile = new File(CommonUtil.getTempDir() + File.separator + tempFileName);
                    storeFile.deleteOnExit();
                    item.write(storeFile);
                    file.put("FILE", storeFile);
                    file.put("FILE_NAME", fileName);
                    file.put("FILE_SIZE", item.getSize());
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }
    
    /**
     * Validates the extension of the given file name against the given upload rule settings.
     * Returns false when the file name is null.
     */
    
    public static boolean validateFileExtension(String fileName, String fieldName, String allowedContentTypeName, long maxSizeInKB,  String[] allowedExtensions, String xssPattern, String fileNameRegex) {
    	if(fileName != null) {
    		   UploadFileRule uploadFileRule = new UploadFileRule(fieldName, allowedContentTypeName, maxSizeInKB, allowedExtensions, xssPattern, fileNameRegex);
    		   // Only the extension is validated here; the content type, size and XSS settings
    		   // only configure the rule.
    		   return uploadFileRule.validateExtension(fileName);
    	}
    	
     return false;
    }
    
    public static boolean validateFileExtension(String fileName, String fieldName, String allowedContentTypeName, long maxSizeInKB,  String[] allowedExtensions) {
   	 // Fills in no XSS pattern and the default file-name regex.
   	 return validateFileExtension(fileName, fieldName, allowedContentTypeName, maxSizeInKB, allowedExtensions, null, DEFAULT_FILE_NAME_REGEX );
   }
    
    public static boolean validateImageFileExtension(String fileName,long maxfileSizeInKB){
      // Each of these wrappers fixes the field name, content type and allowed extensions for one
      // kind of file.
      return validateFileExtension(fileName, "IMAGE_FILE", "image", maxfileSizeInKB, DEFAULT_IMAGE_EXTENSION, null,DEFAULT_FILE_NAME_REGEX);
    }    
    
    public static boolean validateZipFileExtension(String fileName,long maxfileSizeInKB){
        return validateFileExtension(fileName, "ZIP_FILE", "zip", maxfileSizeInKB, DEFAULT_ZIP_EXTENSION, null,DEFAULT_FILE_NAME_REGEX);
      }     
    
    public static boolean validateIconFileExtension(String fileName,long maxfileSizeInKB){
        return validateFileExtension(fileName, "ICON_FILE", "icon", maxfileSizeInKB, DEFAULT_ICON_EXTENSION, null,DEFAULT_FILE_NAME_REGEX);
      }  
    
    /**
     * ImageIO.read returns null for unreadable formats, and such files are rejected. A size equal
     * to a limit passes.
     */
    public static boolean validateImageDimension(File fileName,int maxHeightInPixel,int maxWidthInPixel){
       BufferedImage bimg = null;
       try {
        bimg = ImageIO.read(fileName);
        if (bimg == null) {
          return false;
        }
        int width = bimg.getWidth();
        int height = bimg.getHeight();
        if (height > maxHeightInPixel || width > maxWidthInPixel){
          return false;
        }
      } catch (IOException e) {
        e.printStackTrace();
        // Any read error also rejects the file.
        return false;
      }
      return true;
    }
    
    public static boolean isValidFilePath(String filePath) {
    	// Requires a drive letter and colon or a leading backslash, then backslash-separated
    	// segments free of " * / : | < > \ and control characters, whose first and last characters
    	// are also not a dot or space. An optional trailing slash or backslash is allowed.
    	String customNamePattern = "^(?:[A-Za-z]\\:|\\\\)(\\\\[^\"*\\/:|<>\\\\.\\x00-\\x20]([^\"*\\/:|<>\\\\\\x00-\\x1F]*?[^\"*\\/:|<>\\\\.\\x00-\\x20])??)*?[\\\\\\/]?$"; 
        return Pattern.matches(customNamePattern, filePath);
    }

    public static String fileToString(File file, boolean ignoreSlashComment) throws IOException{
        StringBuilder stringBuilder = new StringBuilder();
        try(FileReader fileReader = new FileReader(file)) {
            try(BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                String readLine;
                while((readLine = bufferedReader.readLine()) != null){
                    // When ignoreSlashComment is false, lines starting with // are dropped; when
                    // it is true, every line is kept. Lines are joined without separators, and
                    // FileReader uses the platform default charset.
                    if(!ignoreSlashComment && readLine.startsWith("//")){
                        continue;
                    }
                    stringBuilder.append(readLine);
                }
            }
        }
        return stringBuilder.toString();
    }
    
    public static boolean isBOMEncoded(Path path) throws IOException{
    	// A missing path throws IllegalArgumentException instead of returning false.
    	if(Files.notExists(path)) {
    		throw new IllegalArgumentException("Path: "+path+" does not exists!");
    	}
    	
    	boolean result = false;
    	byte[] bom = new byte[3];
    	try(InputStream is = new FileInputStream(path.toFile())){
    		// A single read of up to three bytes. In a shorter file the unread positions stay zero
    		// and cannot match the mark.
    		is.read(bom);
    		
    		String content = new String(Hex.encodeHex(bom));
    		// efbbbf is the UTF-8 byte order mark written as hex text.
    		if("efbbbf".equalsIgnoreCase(content)) {
    			result = true;
    		}
    		
    	}
    	
    	return result;
    }

    public static JSONObject getZipValidateParams(String ruleName) {
    	// The product parameter is loaded only while the cache is empty, so a missing parameter is
    	// looked up again on each call.
    	if(zipParams.isEmpty()) {
    		String params = CommonUtil.getProductParamValue(CommonUtil.getProductId(), "ZIP_RULE_PARAMS");
    		if(params != null) {
    			zipParams = new JSONObject(params);
    		}
    	}
    	
    	JSONObject ruleParams = new JSONObject();
    	if(zipParams.has(ruleName)) {
    		// Each rule's value is read as a string and parsed again, so the caller gets its own
    		// object; an unknown rule yields an empty object.
    		ruleParams= new JSONObject(zipParams.optString(ruleName));
    	}
    	return ruleParams;
    }

}
