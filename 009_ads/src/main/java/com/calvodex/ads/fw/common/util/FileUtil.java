/*
 * Reads an uploaded file out of a servlet request, reads text files with optional
 * delimiter-bounded extraction, and checks file names against extension rules. Upload lookup first
 * tries the security wrapper's already-parsed multipart item, and otherwise parses the request
 * with Commons FileUpload and hands the parts to getFileFromMultipartRequest, so both paths fill
 * the same FILE, FILE_NAME and FILE_SIZE keys. Every validate method funnels into the
 * seven-argument overload, which builds an UploadFileRule per call and uses only its extension
 * check.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.iam.security.UploadedFileItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class FileUtil {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Image extensions for validateImageFileExtension; "ico" is listed here too, so an icon name
     * passes the image check as well as the icon check.
     */
    public static final String[] DEFAULT_IMAGE_EXTENSION = new String[]{"jpg", "png", "gif", "jpeg", "tiff", "pjp", "pjpeg", "jfif", "tif", "svg", "bmp", "svgz", "webp", "ico", "xbm", "dib"};
    public static final String[] DEFAULT_ZIP_EXTENSION = new String[]{"zip"};
    public static final String[] DEFAULT_ICON_EXTENSION = new String[]{"ico"};

    /**
     * Allows one or more letters, digits, dots, underscores, spaces and hyphens; each shorter
     * validate overload passes this as the file name rule.
     */
    public static final String DEFAULT_FILE_NAME_REGEX = "^[a-zA-Z0-9._ -]+$";


    /**
     * Exceptions are only logged, so a failed parse or lookup returns an empty JSON object;
     * callers must check for the FILE key rather than expect an exception.
     */
    public static JSONObject getFileFromRequest(HttpServletRequest httpServletRequest, String paramName) {
        JSONObject json = new JSONObject();
        File file = null;
        String fileName = null;
        Long fileSize = null;

        try {
            // The wrapper has already parsed the multipart body, so the item is fetched by name
            // instead of reading the request stream again.
            if (ServletRequestHandler.isInstanceOfSecurityWrapper(httpServletRequest)) {
                SecurityRequestWrapper secrequest = (SecurityRequestWrapper) httpServletRequest;
                UploadedFileItem item = secrequest.getMultipartParameter(paramName);
                if (item != null) {
                    file = item.getUploadedFile();
                    fileName = item.getFileName();
                    fileSize = item.getFileSize();
                }

                json.put("FILE", file);
                json.put("FILE_NAME", fileName);
                json.put("FILE_SIZE", fileSize);

            } else {
                List<FileItem> multiparts = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(httpServletRequest);
                json = getFileFromMultipartRequest(multiparts, paramName);

            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in getting the file from request ");
        }
        return json;
    }

    // With a delimiter, only lines from one containing the delimiter up to one containing "/" + delimiter are kept
    public static String getFileContent(File file, String delimiter) {

        BufferedReader bufRead = null;
        String ret = null;
        String line;
        try {
            StringBuffer outBuf = new StringBuffer();
            // Decodes as UTF-8 whatever the platform default is; lines are appended without
            // separators, so the result contains no newlines.
            InputStreamReader inputReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            bufRead = new BufferedReader(inputReader);
            boolean startWrite = false;
            line = bufRead.readLine();

            while (line != null) {
                if (delimiter != null && !delimiter.equals("")) {
                    if (line.contains(delimiter)) {
                        startWrite = true;
                    }
                    if (startWrite) {
                        outBuf.append(line);
                    }
                    // The closing check runs after appending, so the closing line is kept: with
                    // delimiter "body", the lines "<body>", "x", "</body>", "y" give
                    // "<body>x</body>". A later line containing the delimiter opens a new section.
                    if (line.contains("/" + delimiter)) {
                        startWrite = false;
                    }
                } else {
                    outBuf.append(line);
                }
                line = bufRead.readLine();
            }
            ret = outBuf.toString();
            return ret;
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        } finally {
            try {
                if (bufRead != null) {
                    bufRead.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Error : " + e);
            }

        }
        // Reached only when reading threw, and ret is still null then, so callers get null rather
        // than partial content.
        return ret;

    }

    /**
     * Takes the raw list from ServletFileUpload; only the first non-form part whose field name
     * equals paramName is stored, and no match leaves the result empty.
     */
    public static JSONObject getFileFromMultipartRequest(List multiparts, String paramName) {
        JSONObject file = new JSONObject();
        try {
            for (FileItem item : (List<FileItem>) multiparts) {
                if (!item.isFormField()) {
                    if (item.getFieldName().equals(paramName)) {
                        // getName drops any client-side directory part, keeping only the base name
                        // for FILE_NAME, while the content is written under a generated temp name.
                        String fileName = FilenameUtils.getName(item.getName());
                        String tempFileName = CommonUtil.getTempFileName();
                        File storeFile = new File(CommonUtil.getTempDir() + File.separator + tempFileName);
                        // The copy is removed only when the JVM exits, so it stays in the temp
                        // directory after the request ends.
                        storeFile.deleteOnExit();
                        item.write(storeFile);
                        file.put("FILE", storeFile);
                        file.put("FILE_NAME", fileName);
                        file.put("FILE_SIZE", item.getSize());//In bytes
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * A null name returns false without building a rule; the size, content type and pattern
     * arguments only configure the rule, and only validateExtension is run on the name.
     */
    public static boolean validateFileExtension(String fileName, String fieldName, String allowedContentTypeName, long maxSizeInKB, String[] allowedExtensions, String xssPattern, String fileNameRegex) {
        boolean isValid = false;
        if (fileName != null) {
            UploadFileRule uploadFileRule = new UploadFileRule(fieldName, allowedContentTypeName, maxSizeInKB, allowedExtensions, xssPattern, fileNameRegex);
            isValid = uploadFileRule.validateExtension(fileName);
        }
        return isValid;
    }

    /**
     * Same as the full overload with no XSS pattern and DEFAULT_FILE_NAME_REGEX.
     */
    public static boolean validateFileExtension(String fileName, String fieldName, String allowedContentTypeName, long maxSizeInKB, String[] allowedExtensions) {
        return validateFileExtension(fileName, fieldName, allowedContentTypeName, maxSizeInKB, allowedExtensions, null, DEFAULT_FILE_NAME_REGEX);
    }

    public static boolean validateImageFileExtension(String fileName, long maxfileSizeInKB) {
        return validateFileExtension(fileName, "IMAGE_FILE", "image", maxfileSizeInKB, DEFAULT_IMAGE_EXTENSION, null, DEFAULT_FILE_NAME_REGEX);
    }

    public static boolean validateZipFileExtension(String fileName, long maxfileSizeInKB) {
        return validateFileExtension(fileName, "ZIP_FILE", "zip", maxfileSizeInKB, DEFAULT_ZIP_EXTENSION, null, DEFAULT_FILE_NAME_REGEX);
    }

    public static boolean validateIconFileExtension(String fileName, long maxfileSizeInKB) {
        return validateFileExtension(fileName, "ICON_FILE", "icon", maxfileSizeInKB, DEFAULT_ICON_EXTENSION, null, DEFAULT_FILE_NAME_REGEX);
    }

}
