/*
 * Handles uploaded files and local file housekeeping. An upload is taken either from the security
 * wrapper's already parsed multipart parameters or from a fresh commons-fileupload parse, and both
 * paths return the same JSON shape with FILE, FILE_NAME and FILE_SIZE keys. The validation helpers
 * pass preset extension lists and the default name pattern to UploadFileRule, and image size is
 * checked by decoding the file. The remaining methods read files into strings or JSON, delete
 * files and directory trees, detect a UTF-8 byte order mark, change folder ownership through shell
 * commands, and keep zip rule settings in a static JSONObject loaded on first use.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.iam.security.UploadedFileItem;
import com.zoho.framework.utils.OSCheckUtil;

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
import java.nio.file.Paths;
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
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FileUtil {

	private static final Logger LOGGER = Logger.getLogger(FileUtil.class.getName());

    /**
     * Extension lists handed to UploadFileRule by the image, zip and icon validators below.
     */
    public static final String[] DEFAULT_IMAGE_EXTENSION = {"jpg","png","gif","jpeg","tiff","pjp","pjpeg","jfif","tif","svg","bmp","svgz","webp","ico","xbm","dib"};
    public static final String[] DEFAULT_ZIP_EXTENSION = {"zip"};
    public static final String[] DEFAULT_ICON_EXTENSION = {"ico"};
    /**
     * Names may use only letters, digits, dot, underscore, space and hyphen, and must have at
     * least one character.
     */
    public static final String DEFAULT_FILE_NAME_REGEX = "^[a-zA-Z0-9._ -]+$";

	/**
	 * Cache for getZipValidateParams; it stays empty until the product parameter is found.
	 */
	private static JSONObject zipParams = new JSONObject();

	/**
	 * With the security wrapper the upload has already been processed, so only a lookup by
	 * parameter name is needed; otherwise the multipart body is parsed here. Errors are logged,
	 * and the method returns whatever object has been built so far, possibly empty.
	 */
	public static JSONObject getFileFromRequest(HttpServletRequest httpServletRequest, String paramName) {

		JSONObject json = new JSONObject();
		File file = null;
		String fileName = null;
		Long fileSize = null;

		try {
			if(ServletRequestHandler.isInstanceOfSecurityWrapper(httpServletRequest)) {
				SecurityRequestWrapper secrequest = (SecurityRequestWrapper) httpServletRequest;
				UploadedFileItem item = secrequest.getMultipartParameter(paramName);
				if(item != null) {
					file = item.getUploadedFile();
					fileName = item.getFileName();
					fileSize = item.getFileSize();
				}
				// org.json's put removes the key when the value is null, so if no item matches,
				// the three keys are absent rather than null.
				json.put("FILE", file);
				json.put("FILE_NAME", fileName);
				json.put("FILE_SIZE", fileSize);
			} else {
				List<FileItem> multiparts = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(httpServletRequest);
				json = getFileFromMultipartRequest(multiparts, paramName);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in getting the file from request ");
		}

		return json;
	}

	/**
	 * Lines are joined with no separators. With the delimiter "body", copying starts at the first
	 * line containing "body" and stops after the line containing "/body"; that line is still
	 * copied because the stop test runs after the append, and a later "body" line restarts
	 * copying. A null or empty delimiter copies the whole file, and a read error is logged and
	 * gives null.
	 */
	public static String getFileContent(File file, String delimiter) {

        BufferedReader bufRead = null;
        String ret = null;

        try {
        	StringBuffer outBuf= new StringBuffer();
        	InputStreamReader is = new InputStreamReader(new FileInputStream(file), "UTF-8");
            bufRead = new BufferedReader(is);

            boolean startWrite = false;

            for (String line = bufRead.readLine(); line != null; line = bufRead.readLine()) {
            	if(delimiter != null && !delimiter.equals("")) {
                	if(line.contains(delimiter)) {
                		startWrite = true;
                	}
                	if(startWrite) {
                		outBuf.append(line);
                	}
                	if(line.contains("/"+delimiter)) {
                		startWrite = false;
                	}
            	} else {
            		outBuf.append(line);
            	}
            }
            ret = outBuf.toString();
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Error while getting file content", e);
        } finally {
            // Closing the BufferedReader also closes the wrapped reader and file stream.
            try {
                if (bufRead != null) {
                    bufRead.close();
                }
            } catch (Exception e) {
            	LOGGER.log(Level.SEVERE, "Error while closing buffer reader", e);
            }
        }
        return ret;
    }

	/**
	 * Only the first non-form part whose field name matches is stored; later parts with the same
	 * name are ignored. FILE_NAME comes from FilenameUtils.getName, which strips any client path,
	 * so "C:\x\a.png" becomes "a.png". The content is written under a generated temp name and
	 * marked for deletion when the JVM exits.
	 */
	public static JSONObject getFileFromMultipartRequest(List multiparts, String paramName) {

    	JSONObject file = new JSONObject();
    	try {
			Iterator iterator = multiparts.iterator();
			while (iterator.hasNext()) {
				FileItem item = (FileItem) iterator.next();
				if(!item.isFormField() && item.getFieldName().equals(paramName)) {
					String fileName = FilenameUtils.getName(item.getName());
					String tempFileName = CommonUtil.getTempFileName();
					File storeFile = new File(CommonUtil.getTempDir() + File.separator + tempFileName);
					storeFile.deleteOnExit();
					item.write(storeFile);
					file.put("FILE", storeFile);
					file.put("FILE_NAME" , fileName);
					file.put("FILE_SIZE" , item.getSize());
					break;
				}
			}
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception while getting File From MultiPart Request",exp);
		}
    	return file;
    }

	/**
	 * A null name returns false without building a rule; otherwise the result is whatever
	 * UploadFileRule.validateExtension decides for the given extensions and name pattern.
	 */
	public static boolean validateFileExtension(String fileName, String fieldName, String allowedContentTypeName, long maxSizeInKB, String[] allowedExtensions, String xssPattern, String fileNameRegex) {

		if(fileName != null) {
			UploadFileRule uploadFileRule = new UploadFileRule(fieldName, allowedContentTypeName, maxSizeInKB, allowedExtensions, xssPattern, fileNameRegex);
			return uploadFileRule.validateExtension(fileName);
		}
		return false;
	}

    /**
     * Same check with no XSS pattern and with the default name pattern.
     */
    public static boolean validateFileExtension(String fileName, String fieldName, String allowedContentTypeName, long maxSizeInKB, String[] allowedExtensions) {

        return validateFileExtension(fileName, fieldName, allowedContentTypeName, maxSizeInKB, allowedExtensions, null, DEFAULT_FILE_NAME_REGEX);
    }

    /**
     * The image, zip and icon wrappers differ only in field name, content type label and extension
     * list.
     */
    public static boolean validateImageFileExtension(String fileName, long maxfileSizeInKB) {

        return validateFileExtension(fileName, "IMAGE_FILE", "image", maxfileSizeInKB, DEFAULT_IMAGE_EXTENSION, null, DEFAULT_FILE_NAME_REGEX);
    }

    public static boolean validateZipFileExtension(String fileName, long maxfileSizeInKB) {

        return validateFileExtension(fileName, "ZIP_FILE", "zip", maxfileSizeInKB, DEFAULT_ZIP_EXTENSION, null, DEFAULT_FILE_NAME_REGEX);
    }

    public static boolean validateIconFileExtension(String fileName, long maxfileSizeInKB) {

        return validateFileExtension(fileName, "ICON_FILE", "icon", maxfileSizeInKB, DEFAULT_ICON_EXTENSION, null, DEFAULT_FILE_NAME_REGEX);
    }

    /**
     * Both limits are inclusive: an image 800 wide and 600 high passes with maxHeight 600 and
     * maxWidth 800, and fails if either limit is one lower. A format no reader supports and an I/O
     * error both give false.
     */
    public static boolean validateImageDimension(File fileName,int maxHeightInPixel,int maxWidthInPixel){

        BufferedImage bimg = null;
        try {
            bimg = ImageIO.read(fileName);
            // ImageIO returns null when no reader supports the format
            if(bimg == null) {
            	return false;
            }
            int width    = bimg.getWidth();
            int height  = bimg.getHeight();
            if(height <= maxHeightInPixel &&  width <=maxWidthInPixel) {
            	return true;
            }else {
            	return false;
            }
        }catch (IOException exp) {
        	LOGGER.log(Level.SEVERE, "Exception while validating image dimension",exp);
        	return false;
		}
    }

    /**
     * Picks a pattern by host OS and needs the whole string to match. A segment may not start or
     * end with a dot, space or control character, and may not contain a quote, asterisk, slash,
     * colon, pipe, angle bracket or backslash. On Linux "/opt/app" passes, while "/opt/../app" and
     * "opt/app" fail. Windows paths start with a drive letter and colon, or with a backslash.
     */
    public static boolean isValidFilePath(String filePath) {

        String customNamePattern = null;
        if(OSCheckUtil.isWindows(OSCheckUtil.getOS())) {
            customNamePattern = "^(?:[A-Za-z]\\:|\\\\)(\\\\[^\"*\\/:|<>\\\\.\\x00-\\x20]([^\"*\\/:|<>\\\\\\x00-\\x1F]*?[^\"*\\/:|<>\\\\.\\x00-\\x20])??)*?[\\\\\\/]?$";
        } else {
            customNamePattern = "^(\\/[^\"*\\/:|<>\\\\.\\x00-\\x20]([^\"*\\/:|<>\\\\\\x00-\\x1F]*?[^\"*\\/:|<>\\\\.\\x00-\\x20])??)*?\\/?$";
        }

        return Pattern.matches(customNamePattern, filePath);
    }

    /**
     * Reads a UTF-8 file holding one JSON array, e.g. a module details file.
     */
    public static JSONArray readAsJSONArray(String filePath) throws IOException {
        // try-with-resources closes the stream even when parsing fails; malformed content throws
        // an unchecked JSONException as well as the declared IOException.
        try (InputStream inputStream = new FileInputStream(filePath)) {
            return new JSONArray(new JSONTokener(new InputStreamReader(inputStream, java.nio.charset.StandardCharsets.UTF_8)));
        }
    }

    public static String fileToString(File file, boolean ignoreSlashComment) throws IOException {

        StringBuilder stringBuilder = new StringBuilder();
        // FileReader decodes with the platform default charset, unlike the explicit UTF-8 in
        // readAsJSONArray, and lines are joined with no separators.
        try ( FileReader fileReader = new FileReader(file);
                BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            String readLine;
            while ((readLine = bufferedReader.readLine()) != null) {
                if (!ignoreSlashComment && readLine.startsWith("//")) {
                    continue;
                }
                stringBuilder.append(readLine);
            }
        }
        return stringBuilder.toString();
    }

	/**
	 * A missing file counts as deleted and returns true; a directory is left in place and returns
	 * false, so use deleteDir for directories.
	 */
	public static boolean deleteFile(File fileToBeDeleted) {

		if (!fileToBeDeleted.exists()) {
			LOGGER.log(Level.FINE, "File :: [{0}], Type :: File, Exists? :: false", fileToBeDeleted);
			return true;
		}

		LOGGER.log(Level.FINE, "Attempting to Delete File :: [{0}]", fileToBeDeleted);

		if (fileToBeDeleted.isFile()) {
			boolean deleted = fileToBeDeleted.delete();
			if (!deleted) {
				LOGGER.log(Level.SEVERE, "Error occurred while deleting the file :: {0}", fileToBeDeleted.getName());
			} else {
				LOGGER.log(Level.FINE, "Cleaning up the File :: [{0}]", fileToBeDeleted.getAbsolutePath());
			}
			return deleted;
		}
		LOGGER.log(Level.WARNING, "File :: [{0}], Type :: Directory", fileToBeDeleted.getAbsolutePath());
		return false;
	}

	/**
	 * Deletes depth first, because File.delete fails on a directory that still has entries. A
	 * failure does not stop the walk: every entry is tried, and the result is true only if each
	 * entry and the directory itself were removed. A missing path returns true and a plain file
	 * returns false.
	 */
	public static boolean deleteDir(File fileToDelete) {

		if (!fileToDelete.exists()) {
			LOGGER.log(Level.INFO, "File :: [{0}], Type :: Directory, Exists? :: false", fileToDelete);
			return true;
		}
		LOGGER.log(Level.INFO, "Attempting to Delete Directory :: [{0}]", fileToDelete);
		if (fileToDelete.isDirectory()) {
			boolean deleteDir = true;
			// listFiles gives null on an I/O error; the loop is then skipped, and the final delete
			// fails if entries remain.
			File[] filesInDir = fileToDelete.listFiles();
			if (filesInDir != null && filesInDir.length != 0) {
				for (File file : filesInDir) {
					boolean deleteSubEntry = false;
					if (file.isFile()) {
						deleteSubEntry = deleteFile(file);
						deleteDir = deleteDir && deleteSubEntry;
					} else {
						deleteSubEntry = deleteDir(file);
						deleteDir = deleteDir && deleteSubEntry;
					}
					if (!deleteSubEntry) {
						LOGGER.log(Level.SEVERE, "Error occurred while deleting the file :: {0}", file.getName());
					} else {
						LOGGER.log(Level.FINE, "Cleaning up the File :: [{0}]", file.getAbsolutePath());
					}
				}
			}
			boolean deleteCurrentEntry = fileToDelete.delete();
			deleteDir = deleteDir && deleteCurrentEntry;
			if (!deleteCurrentEntry) {
				LOGGER.log(Level.SEVERE, "Error occurred while deleting the file :: {0}", fileToDelete.getName());
			} else {
				LOGGER.log(Level.FINE, "Cleaning up the File :: [{0}]", fileToDelete.getAbsolutePath());
			}
			return deleteDir;
		}
		LOGGER.log(Level.WARNING, "File :: [{0}], Type :: File", fileToDelete.getAbsolutePath());
		return false;
	}

	/**
	 * Looks only for the UTF-8 byte order mark EF BB BF in the first three bytes. A file shorter
	 * than three bytes leaves zeros in the buffer and reports false; a missing path raises
	 * IllegalArgumentException rather than IOException.
	 */
	public static boolean isBOMEncoded(Path path) throws IOException {

		if (Files.notExists(path)) {
			throw new IllegalArgumentException("Path: " + path + " does not exists!");
		}

		boolean result = false;

		final int META_DATA_EMPTY_SPACE = 3; // 3 bytes. Since BOM is 3 bytes
		byte[] bom = new byte[META_DATA_EMPTY_SPACE];

		try (InputStream is = new FileInputStream(path.toFile())) {
			// read the first 3 bytes of the stream
			is.read(bom);

			String content = new String(Hex.encodeHex(bom));

			if ("efbbbf".equalsIgnoreCase(content)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Settings are read from the ZIP_RULE_PARAMS product parameter whenever the cache is empty, so
	 * while that parameter is null the lookup runs on every call. A rule's value is read as text
	 * and parsed into a new object each call, so callers may change the result; an unknown rule
	 * name gives an empty object.
	 */
	public static JSONObject getZipValidateParams(String ruleName) {

		if(zipParams.isEmpty()) {
			String params = CommonUtil.getProductParamValue(CommonUtil.getProductId(), "ZIP_RULE_PARAMS");
			if(params != null) {
				zipParams = new JSONObject(params);
			}
		}

		JSONObject ruleParams = new JSONObject();
		if(zipParams.has(ruleName)) {
			ruleParams = new JSONObject(zipParams.optString(ruleName));
		}

		return ruleParams;
	}

	/**
	 * Runs chown and then chmod 700 recursively on each folder through one reused ProcessBuilder.
	 * start launches each command and returns at once; the method neither waits for the processes
	 * nor reads exit codes, so it can return before ownership or permissions change. An
	 * IOException from starting a command ends the loop.
	 */
	public static void updateLinuxFolderUserPermission(String userName, List<String> foldersList) throws IOException
	{
		for (String folders : foldersList) {
			ProcessBuilder processBuilder = new ProcessBuilder();

			//change user ownership for the resource
			String[] bin = { "chown", "-R", userName, folders };
			processBuilder.command(bin);
			processBuilder.start();

			//change read write permission for the resource
			String[] permission = { "chmod", "-R", "700", folders };
			processBuilder.command(permission);
			processBuilder.start();
		}
	}

	/**
	 * Files.isWritable gives false for a path that does not exist; exceptions such as an invalid
	 * path string are logged and also give false.
	 */
	public static boolean isFolderWritePermitted(String folderPath)
	{
		boolean isSafe = false;
		try {
			if (Files.isWritable(Paths.get(folderPath))) {
				isSafe = true;
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Error while checking isFolderWritePermitted : ", e);		
		}
		return isSafe;
	}
}
