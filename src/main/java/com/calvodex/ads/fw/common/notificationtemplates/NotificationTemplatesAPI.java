/*
 * Exposes servlet-style endpoints for notification templates: reading, listing, saving, copying
 * and deleting templates, their share settings, module details, defaults and table columns, plus
 * uploading and removing file attachments. Most endpoints take the current user id from the user
 * adapter, parse request parameters into JSON and delegate to the NotificationTemplateHandler
 * singleton. Failures are logged at INFO and swallowed, so the client then gets the initial empty
 * JSON value. Every endpoint writes its result with CommonUtil.setResponseText and returns null.
 * The two attachment endpoints share one directory from the handler and use isPlainFileName to
 * keep names inside it.
 */
package com.calvodex.ads.fw.common.notificationtemplates;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplatesAPI {
    
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile NotificationTemplatesAPI instance = null;

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static NotificationTemplatesAPI getInstance(){
        if(instance == null){
            synchronized (NotificationTemplatesAPI.class){
                if(instance == null){
                    instance = new NotificationTemplatesAPI();
                }
            }
        }
        return instance;
    }

    private NotificationTemplatesAPI(){

    }

    /**
     * Accepts only a bare file name: it rejects null, empty, "." and "..", any forward or back
     * slash, and any name that File.getName would shorten. For example, "report.pdf" passes, while
     * "a/b.txt" and "..\\x" fail. Callers append the result to a directory, so this keeps the path
     * inside it.
     */
    private static boolean isPlainFileName(String fileName) {
        return fileName != null && !fileName.isEmpty()
                && fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0
                && !".".equals(fileName) && !"..".equals(fileName)
                && new File(fileName).getName().equals(fileName);
    }
    
    /**
     * Loads one template by the numeric TEMPLATE_ID parameter. A missing or non-numeric id throws
     * inside the try, so the response is "{}".
     */
    public String getTemplate(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject status=new JSONObject();
        Long userId= ObjectFactory.getInstance().getUserAdapter().getUserId();
        try{
            status= NotificationTemplateHandler.getInstance().getTemplate(Long.parseLong(request.getParameter("TEMPLATE_ID")),true,userId);
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while get mail template ",e);
        }
        CommonUtil.setResponseText(response, status.toString());
        return null;
    }
    /**
     * Lists templates visible to the user; the first handler argument is passed as null.
     */
    public String getTemplates(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONArray status=new JSONArray();
        Long userId= ObjectFactory.getInstance().getUserAdapter().getUserId();
        try{
            // An absent FILTER_CRITERIA means an empty filter; malformed JSON throws and leaves
            // the response as "[]".
            JSONObject templateFilter  = request.getParameter("FILTER_CRITERIA")== null ? new JSONObject():new JSONObject(request.getParameter("FILTER_CRITERIA")) ;
            status = NotificationTemplateHandler.getInstance().getTemplates(null,templateFilter ,userId);
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while get mail template ",e);
        }
        CommonUtil.setResponseText(response, status.toString());
        return null;
    }
    
    /**
     * Saves the template given as JSON in the TEMPLATE parameter; an absent parameter sends an
     * empty object to the handler.
     */
    public String saveTemplate(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject result=new JSONObject();
        Long userId= ObjectFactory.getInstance().getUserAdapter().getUserId();
        try{
            result=NotificationTemplateHandler.getInstance().saveTemplate(request.getParameter("TEMPLATE")== null ? new JSONObject():new JSONObject(request.getParameter("TEMPLATE")) ,userId);
        }catch(Exception e){
            logger.log(Level.INFO, "Exception::ADSNotificationTemplatesAction:saveTemplate()",e);
        }
        CommonUtil.setResponseText(response, result.toString());
        return null; 
    }
    
    /**
     * Deletes the templates whose ids are in the TEMPLATE_IDS JSON array; an absent parameter
     * passes an empty array to the handler.
     */
    public String deleteTemplates(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject status = new JSONObject();
        Long userId= ObjectFactory.getInstance().getUserAdapter().getUserId();
        try{
            status = NotificationTemplateHandler.getInstance().deleteTemplates((request.getParameter("TEMPLATE_IDS") == null ? new JSONArray():new JSONArray(request.getParameter("TEMPLATE_IDS"))),userId);        
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while deleting mail templates ",e);
        }
        CommonUtil.setResponseText(response, status.toString());
        return null;
    }
    
    /**
     * Copies the template with TEMPLATE_ID under NEW_NAME through the handler's copyTemplate.
     */
    public String copySettings(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject status=new JSONObject();
        Long userId= ObjectFactory.getInstance().getUserAdapter().getUserId();
        try{
            status= NotificationTemplateHandler.getInstance().copyTemplate(Long.parseLong(request.getParameter("TEMPLATE_ID")),request.getParameter("NEW_NAME"),userId);
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while copying mail template ",e);
        }
        CommonUtil.setResponseText(response, status.toString());
        return null;
    }
    
    /**
     * Stores one uploaded file under the handler's attachment directory and returns its stored
     * name and URL. It reports sSTATUS on success and eSTATUS with a localized message on any
     * failure.
     */
    public String attachFiles(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        ADSResourceBundle rb = null;
        Long userId= ObjectFactory.getInstance().getUserAdapter().getUserId();
        try{    
            rb = I18N.getInstance().getBundle(userId);
            // The returned object is expected to hold FILE_NAME and the uploaded File under FILE;
            // if either key is missing, the upload is rejected below.
            JSONObject fileDetails = FileUtil.getFileFromRequest(request,"UPLOADED_FILE");
            
           
        if (fileDetails.has("FILE_NAME") && fileDetails.has("FILE")) {
            boolean isValidfileExtension=false;
            // An optional product parameter overrides the built-in list of allowed extensions.
            String notificationFileUploadExtension =  CommonUtil.getProductParamValue("NOTIFICATION_FILE_UPLOAD_EXTENSION");
	
            // The configured value is lower-cased and split on commas, so "PDF,Docx" becomes
            // ["pdf", "docx"].
            if(notificationFileUploadExtension != null){
                
                    isValidfileExtension=FileUtil.validateFileExtension(fileDetails.optString("FILE_NAME"), "UPLOADED_FILE", "file",
                    5000L, notificationFileUploadExtension.toLowerCase().split(","));
                }
                
                else{
                    // Used only when no product parameter is set, this is the fixed list of
                    // allowed extensions.
                    isValidfileExtension=FileUtil.validateFileExtension(fileDetails.optString("FILE_NAME"), "UPLOADED_FILE", "file",
                        5000L, new String[]{"7z", "arj", "deb", "pkg", "rar", "rpm", "targz", "z", "zip", /** Audio */"aif", "cda", "mid", "midi", "mp3", "mpa", "ogg", "wav", "wma", "wpl",/** Data */"csv", "dat", "db", "dbf", "log", "mdb", "sav", "sql", "tar", /** E-mail */"email", "eml", "emlx", "msg", "oft", "ost", "pst", "vcf",/** Image */"ai", "bmp", "gif", "ico", "jpeg", "jpg", "png", "ps", "psd", "tif", "tiff",/** Internet */"cer", "css",/** Presentation */"key", "odp", "pps", "ppt", "pptx",/** Programming */"c", "class", "cpp", "cs", "h", "java",/** Spreadsheet */"ods", "xls", "xlsm", "xlsx",/** System */"bak", "ico", "lnk", "tmp",/** Video */"3g2", "3gp", "avi", "flv", "h264", "m4v", "mkv", "mov", "mp4", "mpg", "mpeg", "rm", "swf", "vob", "wmv",/** Word processor */"doc", "docm", "docx", "dot", "dotx", "odm", "odt", "pdf", "txt", "rtf", "tex", "wpd"});
                }
            
        	// Both the extension check and the plain-name check must pass before anything is
        	// written.
        	if(isValidfileExtension && isPlainFileName(fileDetails.optString("FILE_NAME", null))){
	                String directory = NotificationTemplateHandler.getInstance().getRelativeEmberAppDirectory();
	                // The name is prefixed with the current time in milliseconds, so "report.pdf"
	                // becomes something like "123_report.pdf". This lets repeat uploads of the
	                // same name sit side by side.
	                String fileName = System.currentTimeMillis() + "_" + fileDetails.optString("FILE_NAME", null);
	                InputStream is = null;
	                OutputStream os = null;
	                try{
	                    File inputFile = (File) fileDetails.get("FILE");
	                    is = new FileInputStream(inputFile);
	                    // Opens the destination through the file adapter at the attachment
	                    // directory plus the generated name.
	                    os = ObjectFactory.getInstance().getFileAdapter().writeCommonFile( directory + fileName);
	                    // The buffer is sized to the whole file, so one read usually copies it
	                    // all. For a zero-length file, read returns 0, the loop does not run and
	                    // the output is left empty.
	                    byte[]  buffer = new byte[(int) inputFile.length()];
	                    int length;
	                    while ((length = is.read(buffer)) > 0) {
	                        os.write(buffer, 0, length);
	                    }
	                    // The URL is the handler's web app context joined to the stored name with
	                    // the platform separator, not the directory used for writing.
	                    String fileURL =  NotificationTemplateHandler.getInstance().getWebAppContext() + File.separator + fileName;
	                    responseObj.put("FILE_NAME", fileName);
	                    responseObj.put("FILE_URL", fileURL);
	                    responseObj.put("sSTATUS",rb.getString("ads.notification_template.files_attach.success"));
	                } catch (Exception fileException) {
	                    logger.log(Level.INFO, "Exception while file operations", fileException);
	                    responseObj.put("eSTATUS",rb.getString("ads.notification_template.files_attach.error"));
	                } finally {
	                    if (is != null) {
	                        is.close();
	                    }
	                    if (os != null) {
	                         os.close();
	                    }
	                }
	            }else{
	                    responseObj.put("eSTATUS",rb.getString("ads.iam_security.error.invalid_file_exception"));
	            }
            
        }
        else{
            // Reached when the upload did not carry both a file name and a file.
            responseObj.put("eSTATUS",rb.getString("ads.notification_template.files_attach.error"));
        }
        }catch(Exception e){
            responseObj.put("eSTATUS",rb.getString("ads.notification_template.files_attach.error"));
            logger.log(Level.INFO, e.getMessage(), e);
        }
        CommonUtil.setResponseText(response, responseObj.toString());
        return null;
    }
    
    /**
     * Deletes attachment files by name from the same directory attachFiles writes to. Success is
     * reported even when some names were skipped.
     */
    public String removeFileAttachment(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = null;
        try{    
            rb = I18N.getInstance().getBundle();
            JSONArray fileArr =null;
         // A security-wrapped request can supply the names already parsed as a JSON array.
         if(request instanceof com.adventnet.iam.security.SecurityRequestWrapper){
                  fileArr = ((SecurityRequestWrapper)request).getJSONArrayParameter("REMOVE_FILE_NAME");
            }
          // Otherwise the raw parameter is parsed as a JSON array; if it is absent or malformed,
          // this throws and the error status is returned.
          if(fileArr==null){
              fileArr = new JSONArray(request.getParameter("REMOVE_FILE_NAME"));
          }
            for (int i = 0; i < fileArr.length(); i++) {
                
                if(fileArr.get(i) != null){
                    String fileName = fileArr.optString(i, null);
                    // Names that fail the plain-name check are logged and skipped rather than
                    // ending the request.
                    if(!isPlainFileName(fileName)){
                        logger.log(Level.INFO, "Skipping invalid attachment file name");
                        continue;
                    }
                    String directory = NotificationTemplateHandler.getInstance().getRelativeEmberAppDirectory();
                    ObjectFactory.getInstance().getFileAdapter().deleteCommonFile(directory + fileName);
                }
            }
            // Reached only if no delete threw; an exception from any deletion stops the loop, so
            // later names are not processed.
            status.put("sSTATUS",rb.getString("ads.notification_template.files_remove.success"));
        }catch(Exception e){
            status.put("eSTATUS",rb.getString("ads.notification_template.files_remove.error"));
            logger.log(Level.INFO, e.getMessage(), e);
        }
        CommonUtil.setResponseText(response, status.toString());
        return null;
    }
    
    /**
     * Returns the share settings for the template identified by the numeric ID parameter.
     */
    public String getShareSettings(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject shareSettings=new JSONObject();
        Long userId= ObjectFactory.getInstance().getUserAdapter().getUserId();
        try{
            shareSettings= NotificationTemplateHandler.getInstance().getShareSettings(Long.parseLong(request.getParameter("ID")),userId);
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while fetching share settings ",e);
        }
        CommonUtil.setResponseText(response, shareSettings.toString());
        return null;
    }
    
    /**
     * Saves the share settings given as JSON in SETTINGS. An absent parameter throws inside the
     * try, so the response is "{}".
     */
    public String saveShareSettings(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject status=new JSONObject();
        Long userId= ObjectFactory.getInstance().getUserAdapter().getUserId();
        try{
            status= NotificationTemplateHandler.getInstance().saveShareSettings(new JSONObject(request.getParameter("SETTINGS")),userId);
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while saving share settings ",e);
        }
        CommonUtil.setResponseText(response, status.toString());
        return null;
    }
    
    /**
     * Lists users the template with ID can be shared with; the NAVIGATION parameter is passed
     * through unchanged.
     */
    public String getShareableUsers(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject shareableUsers=new JSONObject();
        Long userId= ObjectFactory.getInstance().getUserAdapter().getUserId();
        try{
            shareableUsers= NotificationTemplateHandler.getInstance().getShareableUsers(request.getParameter("NAVIGATION"),Long.parseLong(request.getParameter("ID")),userId);
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while fetching shareable users ",e);
        }
        CommonUtil.setResponseText(response, shareableUsers.toString());
        return null;
    }
    /**
     * Returns module details for MODULE_NAME, narrowed by the template type name when one is
     * given.
     */
    public String getModuleDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject macros=new JSONObject();
        Long userId= ObjectFactory.getInstance().getUserAdapter().getUserId();
        try{
            String templateType=request.getParameter("NOTIFICATION_TEMPLATE_TYPE_NAME");
            macros= NotificationTemplateHandler.getInstance().getModuleDetails(request.getParameter("MODULE_NAME"),templateType,userId);
        } catch(NumberFormatException ne) {
        	// On a NumberFormatException, the lookup is retried without a template type. This
        	// retry is outside the try, so an exception from it propagates out of the method.
        	macros= NotificationTemplateHandler.getInstance().getModuleDetails(request.getParameter("MODULE_NAME"),null,userId);
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while fetching macros ",e);
        }
        CommonUtil.setResponseText(response, macros.toString());
        return null;
    }
    
    /**
     * Returns the handler's defaults for the current user.
     */
    public String getDefaults(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject defaults=new JSONObject();
        Long userId= ObjectFactory.getInstance().getUserAdapter().getUserId();
        try{
            defaults= NotificationTemplateHandler.getInstance().getDefaults(userId);
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while fetching shareable users ",e);
        }
        CommonUtil.setResponseText(response, defaults.toString());
        return null;
    }

    /**
     * Adds or removes table columns using the JSON in the params parameter. Unlike the other
     * endpoints, it does not look up the user id, and it calls a static method on the
     * table-structure handler.
     */
    public String addRemoveColumns(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject status= new JSONObject();
        try{
              JSONObject jsonRequest = new JSONObject(request.getParameter("params"));
             status=NotificationTemplateTableStructureHandler.addRemoveColumnsRequest(jsonRequest);
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while get mail template ",e);
        }
        CommonUtil.setResponseText(response, status.toString());
        return null;
    } 
}
