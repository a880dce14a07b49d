/*
 * Serves the notification-template requests: each public method reads request parameters and looks
 * up the current user id through the object factory's user adapter. It then passes both to
 * NotificationTemplateHandler, or to the table structure handler, and writes the resulting JSON as
 * the response text. Parse or handler exceptions are logged and swallowed, so the client gets an
 * empty JSON object or array instead of an error status. The two upload methods also check the
 * uploaded file's extension, copy it under a generated unique name through the file adapter,
 * register it with the handler, and report the outcome as a localized sSTATUS or eSTATUS message.
 */
package com.calvodex.ads.fw.common.notificationtemplates;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplatesAPI {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Volatile is what makes the double-checked locking in getInstance sound, because without it
     * another thread could see a non-null reference to an instance whose construction is not yet
     * visible.
     */
    private volatile static NotificationTemplatesAPI instance = null;

    /**
     * The unlocked first check lets every call after creation skip synchronization. The second
     * check, inside the lock, stops two threads that both saw null from each building an instance.
     */
    public static NotificationTemplatesAPI getInstance() {
        if (instance == null) {
            synchronized (NotificationTemplatesAPI.class) {
                if (instance == null) {
                    instance = new NotificationTemplatesAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the shared instance.
     */
    private NotificationTemplatesAPI() {}

    /**
     * TEMPLATE_ID must be a decimal long; if it is missing or not numeric, Long.parseLong throws,
     * the catch logs it and the client receives {}. IS_EDIT is true only for the text "true" in
     * any letter case, and absent or any other value gives false.
     */
    public void getTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        // The user id lookup sits outside the try in every handler method, so a failure there
        // propagates to the caller and no response text is written.
        Long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
        try {
            status = NotificationTemplateHandler.getInstance().getTemplate(Long.parseLong(request.getParameter( "TEMPLATE_ID")), true, userId, Boolean.parseBoolean(request.getParameter( "IS_EDIT")));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while get mail template ", e);
        }
        CommonUtil.setResponseText(response, status.toString());
    }

    public void getTemplates(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONArray status = new JSONArray();
        Long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
        try {
            // FILTER_CRITERIA must be JSON object text. If it is absent an empty filter is used,
            // and if it is malformed the parse throws and the response is the initial empty array
            // [].
            JSONObject templateFilter = request.getParameter("FILTER_CRITERIA") == null ? new JSONObject() : new JSONObject(request.getParameter("FILTER_CRITERIA"));
            // The first argument is always null from this entry point.
            status = NotificationTemplateHandler.getInstance().getTemplates(null, templateFilter, userId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while get mail template ", e);
        }
        CommonUtil.setResponseText(response, status.toString());
    }

    public void saveTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject result = new JSONObject();
        Long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
        try {
            // A missing TEMPLATE parameter still reaches the handler as an empty JSON object,
            // while malformed TEMPLATE text throws before the handler is called and yields {}.
            result = NotificationTemplateHandler.getInstance().saveTemplate(request.getParameter("TEMPLATE") == null ? new JSONObject() : new JSONObject(request.getParameter("TEMPLATE")), userId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception::ADSNotificationTemplatesAction:saveTemplate()", e);
        }
        CommonUtil.setResponseText(response, result.toString());
    }

    /**
     * Updates take exactly the same path as saves, with the request passed through unchanged.
     */
    public void updateTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        saveTemplate(request, response);
    }

    public void deleteTemplates(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        Long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
        try {
            // TEMPLATE_IDS is JSON array text such as [3,7]. When it is absent the handler
            // receives an empty array rather than being skipped.
            status = NotificationTemplateHandler.getInstance().deleteTemplates(request.getParameter("TEMPLATE_IDS") == null ? new JSONArray() : new JSONArray(request.getParameter("TEMPLATE_IDS")), userId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting mail templates ", e);
        }
        CommonUtil.setResponseText(response, status.toString());
    }

    public void copySettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        Long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
        try {
            // NEW_NAME is passed as given, so it is null when the parameter is absent, whereas a
            // missing or non-numeric TEMPLATE_ID fails the parse and yields {}.
            status = NotificationTemplateHandler.getInstance().copyTemplate(Long.parseLong(request.getParameter("TEMPLATE_ID")), request.getParameter("NEW_NAME"), userId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while copying mail template ", e);
        }
        CommonUtil.setResponseText(response, status.toString());
    }

    /**
     * Accepts only the image extensions listed below, and on success returns both the stored name
     * and a URL the client can use to show the image inline.
     */
    public void attachInlineImages(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        ADSResourceBundle rb = null;
        Long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
        try {
            rb = I18N.getInstance().getBundle(userId);
            // The returned object carries FILE_NAME, the client's original name, and FILE, a
            // java.io.File, when an upload field named UPLOADED_FILE was found.
            JSONObject fileDetails = FileUtil.getFileFromRequest(request, "UPLOADED_FILE");
            // The branches are ordered: both keys present with a rejected extension gives the
            // invalid-file message, both present and accepted goes on to store the file, and
            // anything else means no usable upload and gives the generic attach error.
            if (fileDetails.has( "FILE_NAME") && fileDetails.has( "FILE")
                    && !FileUtil.validateFileExtension( fileDetails.optString("FILE_NAME"), "UPLOADED_FILE", "file", 5000L, new String[] {"bmp", "gif", "ico", "jpeg", "jpg", "png", "tif", "tiff"})) {
                responseObj.put("eSTATUS", rb.getString("ads.iam_security.error.invalid_file_exception"));
            } else if (fileDetails.has( "FILE_NAME") && fileDetails.has( "FILE")) {
                String fileExt = FilenameUtils.getExtension(fileDetails.optString("FILE_NAME"));
                // The client's name is used only for its extension, with its case kept, so
                // photo.PNG is stored as a random UUID, an underscore, the current millisecond
                // count and .PNG. A name with no extension gives an empty extension and a stored
                // name ending in a dot.
                String fileName = UUID.randomUUID().toString() + "_" + System.currentTimeMillis() + "." + fileExt;
                // Plain concatenation inserts no separator between the directory and the generated
                // name.
                String filePath = NotificationTemplateHandler.getInstance().getRelativeEmberAppDirectory().concat(fileName);
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    File inputFile = (File)(fileDetails.get("FILE"));
                    inputStream = new FileInputStream(inputFile);
                    outputStream = ObjectFactory.getInstance().getFileAdapter().writeCommonFile( filePath);
                    // The buffer is as large as the whole file, so a single read normally copies
                    // it. For a zero-length file the buffer has length 0, read returns 0 and
                    // nothing is written.
                    byte[] buffer = new byte[(int)inputFile.length()];
                    int length;
                    // The loop ends when read returns -1 at end of stream, or 0 when the buffer is
                    // empty.
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                    // Registration happens only after all bytes were copied, so a copy failure
                    // leaves no record. This passes true where attachFiles passes false; otherwise
                    // the call is the same.
                    NotificationTemplateHandler.getInstance().uploadFileAttachment( fileName, fileDetails.optString("FILE_NAME"), userId, true);
                    // The URL is the web application context followed directly by the generated
                    // name, and only inline images get a URL in the response.
                    String fileURL = NotificationTemplateHandler.getInstance().getWebAppContext() + fileName;
                    responseObj.put("FILE_NAME", fileName);
                    responseObj.put("FILE_URL", fileURL);
                    responseObj.put("sSTATUS", rb.getString( "ads.notification_template.files_attach.success"));
                } catch(Exception fileException) {
                    logger.log(Level.SEVERE, "Exception while file operations", fileException);
                    responseObj.put("eSTATUS", rb.getString( "ads.notification_template.files_attach.error"));
                } finally {
                    // Runs whether the copy succeeded or failed, and either stream may still be
                    // null if opening failed.
                    CommonUtil.closeSilently(inputStream, outputStream);
                }
            } else {
                responseObj.put("eSTATUS", rb.getString("ads.notification_template.files_attach.error"));
            }
        } catch (Exception e) {
            responseObj.put("eSTATUS", rb.getString("ads.notification_template.files_attach.error"));
            logger.log(Level.SEVERE, "Exception while parsing image details", e);
        }
        // Reached on every path except a failure in the user id lookup, so the client always
        // receives a status object.
        CommonUtil.setResponseText(response, responseObj.toString());
    }

    /**
     * Works like attachInlineImages but with a configurable allow list, and returns only the
     * stored name without a URL.
     */
    public void attachFiles(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        ADSResourceBundle rb = null;
        Long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
        try {
            rb = I18N.getInstance().getBundle(userId);
            JSONObject fileDetails = FileUtil.getFileFromRequest(request, "UPLOADED_FILE");
            if (fileDetails.has("FILE_NAME") && fileDetails.has("FILE")) {
                boolean isValidfileExtension = false;
                // The product parameter is a comma-separated list, lowercased before it is split,
                // so PDF,Docx becomes pdf and docx. Entries are not trimmed, so in pdf, docx the
                // second entry keeps its leading space.
                String notificationFileUploadExtension = CommonUtil.getProductParamValue("NOTIFICATION_FILE_UPLOAD_EXTENSION");
                if (notificationFileUploadExtension != null) {
                    isValidfileExtension = FileUtil.validateFileExtension( fileDetails.optString("FILE_NAME"), "UPLOADED_FILE", "file", 5000L, notificationFileUploadExtension.toLowerCase().split(","));
                }
                else
                {
                    // No configured extension list; fall back to the built-in allowed extensions
                    isValidfileExtension=FileUtil.validateFileExtension( fileDetails.optString("FILE_NAME"), "UPLOADED_FILE", "file", 5000L, new String[] {"7z",
                        "arj",
                        "deb",
                        "pkg",
                        "rar",
                        "rpm",
                        "targz",
                        "z",
                        "zip",
                        "aif",
                        "cda",
                        "mid",
                        "midi","mp3",
                        "mpa",
                        "ogg",
                        "wav",
                        "wma",
                        "wpl",
                        "csv",
                        "dat",
                        "db",
                        "dbf",
                        "log",
                        "mdb",
                        "sav",
                        "sql",
                        "tar",
                        "email",
                        "eml",
                        "emlx",
                        "msg",
                        "oft",
                        "ost",
                        "pst",
                        "vcf",
                        "ai",
                        "bmp",
                        "gif",
                        "ico",
                        "jpeg",
                        "jpg",
                        "png",
                        "ps",
                        "psd",
                        "tif",
                        "tiff",
                        "cer",
                        "css",
                        "key",
                        "odp",
                        "pps",
                        "ppt",
                        "pptx",
                        "c",
                        "class",
                        "cpp",
                        "cs",
                        "h",
                        "java",
                        "ods",
                        "xls",
                        "xlsm",
                        "xlsx",
                        "bak",
                        "ico",
                        "lnk",
                        "tmp",
                        "3g2",
                        "3gp",
                        "avi",
                        "flv",
                        "h264",
                        "m4v",
                        "mkv",
                        "mov",
                        "mp4",
                        "mpg",
                        "mpeg",
                        "rm",
                        "swf",
                        "vob",
                        "wmv",
                        "doc",
                        "docm",
                        "docx",
                        "dot",
                        "dotx",
                        "odm",
                        "odt",
                        "pdf",
                        "txt",
                        "rtf",
                        "tex",
                        "wpd"});
                    
                }
                // When the extension is rejected nothing is written and the invalid-file message
                // is returned, which is the same key attachInlineImages uses.
                if (isValidfileExtension) {
                    String fileExt = FilenameUtils.getExtension(fileDetails.optString("FILE_NAME"));
                    // Names are built as in attachInlineImages, so stored files from both methods
                    // share one naming scheme and one directory.
                    String fileName = UUID.randomUUID().toString() + "_" + System.currentTimeMillis() + "." + fileExt;
                    String filePath = NotificationTemplateHandler.getInstance().getRelativeEmberAppDirectory().concat(fileName);
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        File inputFile = (File) fileDetails.get("FILE");
                        is = new FileInputStream(inputFile);
                        os = ObjectFactory.getInstance().getFileAdapter().writeCommonFile( filePath);
                        // Reads the whole file into one buffer of its size, as in
                        // attachInlineImages.
                        byte[] buffer = new byte[(int) inputFile.length()];
                        int length;
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                        // Registered with false, unlike inline images, and only after the copy
                        // finished.
                        NotificationTemplateHandler.getInstance().uploadFileAttachment(fileName, fileDetails.optString("FILE_NAME"), userId, false);
                        responseObj.put("FILE_NAME", fileName);
                        responseObj.put("sSTATUS", rb.getString("ads.notification_template.files_attach.success"));
                    } catch (Exception fileException) {
                        logger.log(Level.SEVERE, "Exception while file operations", fileException);
                        responseObj.put("eSTATUS", rb.getString("ads.notification_template.files_attach.error"));
                    } finally {
                        CommonUtil.closeSilently(is, os);
                    }
                } else {
                    responseObj.put("eSTATUS", rb.getString("ads.iam_security.error.invalid_file_exception"));
                }
            } else {
                // Reached when the request held no file named UPLOADED_FILE.
                responseObj.put("eSTATUS", rb.getString("ads.notification_template.files_attach.error"));
            }
        } catch (Exception e) {
            responseObj.put("eSTATUS", rb.getString("ads.notification_template.files_attach.error"));
            logger.log(Level.SEVERE, "Exception while parsing file details", e);
        }
        CommonUtil.setResponseText(response, responseObj.toString());
    }

    public void getShareSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject shareSettings = new JSONObject();
        Long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
        try {
            // ID must be a decimal long, and a missing or invalid value is logged and answered
            // with {}.
            shareSettings = NotificationTemplateHandler.getInstance().getShareSettings(Long.parseLong(request.getParameter("ID")), userId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching share settings ", e);
        }
        CommonUtil.setResponseText(response, shareSettings.toString());
    }

    public void saveShareSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        Long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
        try {
            // Unlike saveTemplate there is no empty-object fallback. A missing or malformed
            // SETTINGS parameter fails inside the try and is answered with {}.
            status = NotificationTemplateHandler.getInstance().saveShareSettings(new JSONObject(request.getParameter("SETTINGS")), userId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while saving share settings ", e);
        }
        CommonUtil.setResponseText(response, status.toString());
    }

    public void getShareableUsers(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject shareableUsers = new JSONObject();
        Long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
        try {
            // NAVIGATION is passed as raw text, possibly null, while ID must parse as a long.
            shareableUsers = NotificationTemplateHandler.getInstance().getShareableUsers( request.getParameter("NAVIGATION"), Long.parseLong(request.getParameter("ID")), userId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching shareable users ", e);
        }
        CommonUtil.setResponseText(response, shareableUsers.toString());
    }

    public void getModuleDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject macros = new JSONObject();
        Long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
        try {
            String templateType = request.getParameter("NOTIFICATION_TEMPLATE_TYPE_NAME");
            // The template type name is passed straight through without being parsed.
            macros = NotificationTemplateHandler.getInstance().getModuleDetails(request.getParameter("MODULE_NAME"), templateType,userId);
        } catch (NumberFormatException ne) {
            macros = NotificationTemplateHandler.getInstance().getModuleDetails(request.getParameter("MODULE_NAME"), null,userId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching macros ", e);
        }
        CommonUtil.setResponseText(response, macros.toString());
    }

    public void getDefaults(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject defaults = new JSONObject();
        Long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
        try {
            // Needs only the user id and takes no request parameters.
            defaults = NotificationTemplateHandler.getInstance().getDefaults(userId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching shareable users ", e);
        }
        CommonUtil.setResponseText(response, defaults.toString());
    }

    /**
     * The only method that does not look up the current user before delegating.
     */
    public void addRemoveColumns(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        try {
            // params must be JSON object text, and absent or malformed input is caught and
            // answered with {}.
            JSONObject jsonRequest = new JSONObject(request.getParameter("params"));
            // A static handler method, unlike the singleton calls used everywhere else in this
            // class.
            status = NotificationTemplateTableStructureHandler.addRemoveColumnsRequest(jsonRequest);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while get mail template ", e);
        }
        CommonUtil.setResponseText(response, status.toString());
    }

}
