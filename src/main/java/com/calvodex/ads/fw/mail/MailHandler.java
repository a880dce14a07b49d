/*
 * Reads and writes the product's mail settings in the ADSMailSettings table. It also assembles
 * MIME messages with recipients, inline images and attachments, and reports test-mail and save
 * outcomes as JSON carrying either an sSTATUS or an eSTATUS text. Settings come in from a request
 * through parseRequest, go to setMailSettings, and come back out through getMailSettings, which
 * several other methods build on. sendTestMailAndSaveSettings saves only after a test mail
 * succeeds. TLS version metadata is loaded once into a static cache and merged with each settings
 * object's version mapping on every call. A separate check, driven by a service property, flags
 * addresses containing a configured domain.
 */
package com.calvodex.ads.fw.mail;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.module.ModuleChangeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import java.nio.charset.StandardCharsets;
import javax.mail.BodyPart;
import javax.activation.DataHandler;
import java.util.Date;
import java.io.File;
import javax.activation.FileDataSource;
import org.apache.commons.io.FilenameUtils;
import javax.mail.internet.InternetAddress;
import org.json.JSONArray;
import java.util.regex.Matcher;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.Multipart;
import java.util.regex.Pattern;
import javax.mail.Session;
import java.net.URLDecoder;
import java.io.UnsupportedEncodingException;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import org.json.JSONException;

public class MailHandler {

    private static java.util.logging.Logger out = java.util.logging.Logger.getLogger("ADSLogger");

    /**
     * Domain whose mail addresses checkZohoDomain looks for.
     */
    private static final String CHECKED_MAIL_DOMAIN = "examplecorp";

    /**
     * Default values read once from the database, e.g. the TLS versions under ADSConnectionSecurityVersions.
     */
    private static JSONObject defaultValuesCache = new JSONObject();

    /**
     * Only non-null columns are returned, so callers test presence with has rather than comparing
     * to null. On a database failure the error is logged and an empty or partly filled object is
     * returned.
     */
    public static JSONObject getMailSettings() {
        JSONObject mailSettings = new JSONObject();
        try {
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSMailSettings");
            // ADSConnectionSecurity is fetched as an optional table, so the settings still load
            // when no connection security row is joined.
            tableList.add("ADSConnectionSecurity");

            List<String> optTableList = new ArrayList<String>();
            optTableList.add("ADSConnectionSecurity");

            DataObject dO = CommonUtil.getPersistence().get(tableList, optTableList, (Criteria) null);
            if (!dO.isEmpty()) {
                if (dO.containsTable("ADSMailSettings")) {
                    Row row = dO.getFirstRow("ADSMailSettings");
                    List<String> columns = row.getColumns();
                    for (String col : columns) {
                        if (row.get(col) != null) {
                            mailSettings.put(col, row.get(col));
                            // Authentication is reported as required exactly when a non-null
                            // USER_NAME is stored.
                            if (col.equalsIgnoreCase("USER_NAME")) {
                                mailSettings.put("IS_AUTHENTICATION_REQUIRED", true);
                            }
                        }
                    }
                }
                if (dO.containsTable("ADSConnectionSecurity")) {
                    Row r = dO.getFirstRow("ADSConnectionSecurity");
                    mailSettings.put("CONNECTION_SECURITY", r.get("NAME"));
                }
            }
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
        }
        return mailSettings;
    }

    /**
     * Only keys present in the JSON touch their columns; absent keys leave the stored values as
     * they are. The flags are forwarded to every persistence call.
     */
    public static void setMailSettings(JSONObject mailsetting, boolean... flags) throws Exception {
        try {
            Row row;
            DataObject dO = CommonUtil.getPersistence(flags).get("ADSMailSettings", (Criteria) null);
            if (!dO.isEmpty()) {
                row = dO.getFirstRow("ADSMailSettings");
            } else {
                row = new Row("ADSMailSettings");
            }

            List<String> columns = row.getColumns();
            for (String col : columns) {
                if (mailsetting.has(col)) {
                    // An empty string or the literal text "null" clears the column; any other
                    // value is converted to the column's declared type.
                    if (mailsetting.getString(col).equalsIgnoreCase("") || mailsetting.getString(col).equals("null")) {
                        row.set(col, null);
                    } else {
                        row.set(col, MetaDataUtil.convert(mailsetting.getString(col), row.getColumnType(col)));
                    }
                }
            }
            // Updates the first row when a settings row exists, otherwise inserts the new one.
            if (!dO.isEmpty()) {
                dO.updateRow(row);
                CommonUtil.getPersistence(flags).update(dO);
            } else {
                dO.addRow(row);
                CommonUtil.getPersistence(flags).add(dO);
            }
            // Listeners are notified only after the write has succeeded.
            ModuleChangeListener listener = ADSObjectBuilder.getInstance().getModuleChangeListenerImpl();
            listener.postUpdate("MAIL_SETTINGS_CONFIG", null);
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
            // The original failure becomes the cause; saveMailSettings relies on this to recognize
            // database errors.
            throw new Exception(ex);
        }
    }

    /**
     * True when the mail settings use modern (OAuth) SMTP authentication or send through an API.
     */
    public static boolean isModernMailSettingConfigured() {
        JSONObject mailSetting = getMailSettings();
        return mailSetting.optBoolean("IS_MODERN_SMTP_AUTH") || mailSetting.optString("MAIL_SETTING_TYPE").equals("API");
    }

    public static boolean isMailConfigured() throws Exception {
        // Configured means a non-null SERVER_NAME is stored.
        return getMailSettings().has("SERVER_NAME");
    }

    /**
     * Maps each CONNECTION_SECURITY_ID, written as text, to its NAME.
     */
    public static JSONObject getConnectionSecurity() {
        JSONObject connectionSecurity = new JSONObject();
        try {
            DataObject dO = CommonUtil.getPersistence().get("ADSConnectionSecurity", (Criteria) null);
            if (!dO.isEmpty()) {
                Row row;
                Iterator iterator = dO.getRows("ADSConnectionSecurity");
                while (iterator.hasNext()) {
                    row = (Row) iterator.next();
                    connectionSecurity.put(row.get("CONNECTION_SECURITY_ID").toString(), row.get("NAME"));
                }
            }
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
        }
        return connectionSecurity;
    }

    /**
     * Absent request parameters become absent keys, because org.json drops a key that is put with
     * a null value. setMailSettings then leaves those columns unchanged.
     */
    public static JSONObject parseRequest(HttpServletRequest request) {
        JSONObject mailSetting = new JSONObject();
        try {
            String serverName = request.getParameter("SERVER_NAME");
            mailSetting.put("SERVER_NAME", serverName);
            mailSetting.put("PORT", request.getParameter("PORT"));
            JSONObject currentMailSettings = MailHandler.getMailSettings();
            String userName = request.getParameter("USER_NAME");
            String password = request.getParameter("PASSWORD");
            // When the form omits the password, the stored password is reused if the user name
            // (matched case-sensitively) and the server name (case-insensitively) both equal the
            // stored ones, so editing other fields keeps the saved credentials. If no password is
            // stored, getString throws and the keys already put are returned as they stand.
            if (password == null && userName != null && serverName != null) {
                if (userName.equals(currentMailSettings.optString("USER_NAME", null))
                        && serverName.equalsIgnoreCase(currentMailSettings.optString("SERVER_NAME", null))) {
                    password = currentMailSettings.getString("PASSWORD");
                }
            }
            mailSetting.put("USER_NAME", userName);
            mailSetting.put("PASSWORD", password);
            mailSetting.put("CONNECTION_SECURITY_ID", request.getParameter("CONNECTION_SECURITY_ID"));
            if(request.getParameter("CONNECTION_SECURITY") != null)
            {
            mailSetting.put("CONNECTION_SECURITY", request.getParameter("CONNECTION_SECURITY"));
            }
            mailSetting.put("FROM_MAIL_ID", request.getParameter("FROM_MAIL_ID"));
            mailSetting.put("ADMIN_MAIL_ID", request.getParameter("ADMIN_MAIL_ID"));
            mailSetting.put("ENABLE_HTML_FORMAT", request.getParameter("ENABLE_HTML_FORMAT"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mailSetting;
    }

    public static JSONObject getSettings() {
        JSONObject settings = getMailSettings();
        // Strips the stored password so the settings can be handed to a client.
        settings.remove("PASSWORD");

        return settings;
    }

    /**
     * Values in mailProps override serverProps for the recipients, sender and HTML choice. The
     * message stays a single text part unless attachments or inline images are present, in which
     * case a multipart body replaces it.
     */
    public static MimeMessage getMimeMessage( JSONObject mailProps, JSONObject serverProps, Session session ) throws MessagingException, UnsupportedEncodingException
    {
        MimeMessage mess = new MimeMessage( session );
        String toAddress = mailProps.optString( "TO_ADDRESSES", serverProps.optString( "ADMIN_MAIL_ID", null ) );
        String fromAddress = mailProps.optString( "FROM_MAIL_ID", serverProps.optString( "FROM_MAIL_ID", null ) );
        String inlineDirectoryPath = mailProps.optString( "INLINE_DIRECTORY_PATH", "" );
        boolean isHtmlFormat = false;
        // With IGNORE_SERVER_FORMAT set, the mail's own ENABLE_HTML_FORMAT decides, even when it
        // is false; otherwise HTML is used if either side enables it.
        if ( mailProps.optBoolean( "IGNORE_SERVER_FORMAT" ) && mailProps.has( "ENABLE_HTML_FORMAT" ) )
        {
            isHtmlFormat = mailProps.getBoolean( "ENABLE_HTML_FORMAT" );
        }
        else if ( ( mailProps.has( "ENABLE_HTML_FORMAT" ) && mailProps.getBoolean( "ENABLE_HTML_FORMAT" ) ) || ( serverProps.has( "ENABLE_HTML_FORMAT" ) && serverProps.getBoolean( "ENABLE_HTML_FORMAT" ) ) )
        {
            isHtmlFormat = true;
        }
        String subject = mailProps.optString( "SUBJECT", null );
        String message = mailProps.optString( "MESSAGE", null );

        if ( toAddress != null )
        {
            // Several recipients arrive as one comma-separated string, and each entry is trimmed.
            String[] to = toAddress.split( "," );
            InternetAddress[] toInternetAddress = new InternetAddress[to.length];
            for ( int i = 0; i < to.length; i++ )
            {
                toInternetAddress[i] = new InternetAddress( to[i].trim() );
            }
            mess.setRecipients( Message.RecipientType.TO, toInternetAddress );
        }

        if ( fromAddress != null && !fromAddress.equals( "" ) )
        {
            InternetAddress address = new InternetAddress( fromAddress );
            String personal = address.getPersonal();
            if ( personal != null )
            {
                // Setting the display name again with utf-8 lets a non-ASCII name be encoded in
                // the header.
                address.setPersonal( personal, "utf-8" );
            }
            mess.setFrom( address );
        }

        if ( mailProps.has( "PRIORITY" ) )
        {
            String priority = mailProps.get( "PRIORITY" ).toString();
            // Any value other than High or Low, in any letter case, adds no priority headers.
            if ( priority.equalsIgnoreCase( "High" ) || priority.equalsIgnoreCase( "Low" ) )
            {
                mess.setHeader( "Importance", priority );
                mess.setHeader( "X-Priority", priority );
            }
        }

        String type = isHtmlFormat ? "text/html;charset=UTF-8" : "text/plain;charset=UTF-8";

        // When FILE_NAME is already an array, it is the caller's own object, so image entries
        // appended below also end up in mailProps.
        JSONArray fileArray = mailProps.has( "FILE_NAME" ) && mailProps.get( "FILE_NAME" ) instanceof JSONArray ? (JSONArray) mailProps.get( "FILE_NAME" ) : new JSONArray();
        if ( mailProps.has( "IMG_CONTENT" ) )
        {
            String imgContent = mailProps.optString( "IMG_CONTENT", null );
            // To fetch the Image file name from the HTML content
            String startPattern = "<img[^>]*?";
            // IMG_CONTENT is the path prefix used in src attributes, joined to the image name by a
            // backslash.
            String pattern1 = "src=\"" + imgContent + "\\";
            String pattern2 = "\"";
            // Trace with IMG_CONTENT "/imgs" and the tag <img alt="x" src="/imgs\logo.png">. Group
            // 1 is "logo.png", the quoted src becomes "cid:logo.png", and an IMAGE entry named
            // logo.png is queued. The prefix is quoted so that its characters match literally.
            Pattern p = Pattern.compile( startPattern + Pattern.quote( pattern1 ) + "(.*?)" + Pattern.quote( pattern2 ) );
            Matcher m = p.matcher( message );
            while ( m.find() )
            {
                String replaceContent = "\"" + imgContent + "\\" + m.group( 1 ) + pattern2;
                String replaceWith = "\"cid:" + m.group( 1 ) + "\"";
                if ( message.contains( replaceContent ) )
                {
                    JSONObject imgFiles = new JSONObject();
                    message = message.replace( replaceContent, replaceWith );
                    // With DECODE_IMAGE_NAME, a URL-encoded name such as "my%20logo.png" is looked
                    // up on disk as "my logo.png".
                    imgFiles.put( "SERVER_FILE_NAME", mailProps.optBoolean( "DECODE_IMAGE_NAME" ) ? URLDecoder.decode( m.group( 1 ), StandardCharsets.UTF_8.name() ) : m.group( 1 ) );
                    imgFiles.put( "ATTACHMENT_TYPE", "IMAGE" );
                    fileArray.put( imgFiles );
                }
            }
        }

        // Content
        mess.setContent( message, type );
        if ( mailProps.has( "CC_ADDRESS" ) )
        {
            // CC_ADDRESS must hold a Java String array object, not a JSON array or a single
            // string.
            String[] cc = (String[]) mailProps.get( "CC_ADDRESS" );
            InternetAddress[] ccInternetAddress = new InternetAddress[cc.length];
            for ( int i = 0; i < cc.length; i++ )
            {
                ccInternetAddress[i] = new InternetAddress( cc[i].trim() );
            }
            mess.setRecipients( Message.RecipientType.CC, ccInternetAddress );
        }

        // A single FILE_NAME string becomes one entry that uses the top-level type, name and
        // directory.
        if ( mailProps.has( "FILE_NAME" ) && mailProps.get( "FILE_NAME" ) instanceof String )
        {
            JSONObject file = new JSONObject();
            file.put( "SERVER_FILE_NAME", mailProps.optString( "FILE_NAME", null ) );
            file.put( "ATTACHMENT_TYPE", mailProps.optString( "ATTACHMENT_TYPE", null ) );
            if ( mailProps.has( "ATTACHMENT_NAME" ) )
            {
                file.put( "ATTACHMENT_NAME", mailProps.optString( "ATTACHMENT_NAME", null ) );
            }
            file.put( "DIRECTORY_PATH", mailProps.optString( "DIRECTORY_PATH", null ) );
            fileArray.put( file );
        }

        BodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setContent( message, type );
        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart( messageBodyPart );

        String defaultDirPath = mailProps.optString( "DIRECTORY_PATH", null );
        String defaultAttachType = mailProps.optString( "ATTACHMENT_TYPE", null );

        if ( fileArray.length() > 0 )
        {
            for ( int j = 0; j < fileArray.length(); j++ )
            {
                JSONObject fileObj = (JSONObject) fileArray.get( j );
                String attachType = fileObj.optString( "ATTACHMENT_TYPE", defaultAttachType );
                String dir = fileObj.optString( "DIRECTORY_PATH", defaultDirPath );
                String serverFileName = fileObj.optString( "SERVER_FILE_NAME", null );
                // FILE and IMAGE entries are found by name, case-insensitively, inside a
                // directory, while ZIP entries use DIRECTORY_PATH as the file itself. Entries of
                // any other type add nothing.
                if ( attachType.equalsIgnoreCase( "FILE" ) || attachType.equalsIgnoreCase( "IMAGE" ) )
                {
                    File cpFile = null;
                    // Images come from INLINE_DIRECTORY_PATH when one is given, and otherwise from
                    // the entry's own directory.
                    if ( inlineDirectoryPath.equals( "" ) == false && attachType.equalsIgnoreCase( "IMAGE" ) )
                    {
                        cpFile = new File( inlineDirectoryPath );
                    }
                    else
                    {
                        cpFile = new File( dir );
                    }
                    File[] fList = cpFile.listFiles();
                    boolean isFileAttachmentAvailable = false;
                    for ( File file : fList )
                    {
                        String attachName = file.getName();
                        if ( attachName.equalsIgnoreCase( serverFileName ) )
                        {
                            isFileAttachmentAvailable = true;
                            // A non-empty CLIENT_FILE_NAME replaces the on-disk name that the
                            // recipient sees.
                            if ( fileObj.has( "CLIENT_FILE_NAME" ) && fileObj.get( "CLIENT_FILE_NAME" ) != null && !"".equals( fileObj.get( "CLIENT_FILE_NAME" ) ) )
                            {
                                attachName = (String) fileObj.get( "CLIENT_FILE_NAME" );
                            }
                            messageBodyPart = new MimeBodyPart();
                            FileDataSource source = new FileDataSource( file );
                            messageBodyPart.setDataHandler( new DataHandler( source ) );
                            if ( !attachType.equalsIgnoreCase( "IMAGE" ) )
                            {
                                messageBodyPart.setFileName( attachName );
                                String contentDisposition = ( (MimeBodyPart) messageBodyPart ).getHeader( "Content-Disposition", null );
                                // If the Content-Disposition header still shows the raw name, the
                                // name is set again as a UTF-8 base64 encoded word.
                                if ( contentDisposition != null && contentDisposition.contains( attachName ) )
                                {
                                    messageBodyPart.setFileName( MimeUtility.encodeText( attachName, "UTF-8", "B" ) );
                                }
                            }
                            else
                            {
                                String subtype = FilenameUtils.getExtension( attachName );
                                messageBodyPart.addHeader( "Content-Disposition", "inline;filename=" + attachName );
                                messageBodyPart.addHeader( "Content-Type", "image/" + subtype );
                                // The angle-bracketed Content-ID is the target of the cid:
                                // references written into the HTML above.
                                messageBodyPart.addHeader( "Content-ID", "<" + serverFileName + ">" );
                            }
                        }
                    }
                    // Only one part is added per entry; if several files match case-insensitively,
                    // the last one matched is the one attached.
                    if ( isFileAttachmentAvailable )
                    {
                        multipart.addBodyPart( messageBodyPart );
                    }
                }
                else if ( attachType.equalsIgnoreCase( "ZIP" ) )
                {
                    // ATTACHMENT_NAME "Audit" yields "Audit.ZIP"; with no name given, the file is
                    // sent as "REPORTS.ZIP".
                    String attachmentName = fileObj.has( "ATTACHMENT_NAME" ) ? fileObj.optString( "ATTACHMENT_NAME", null ) + ".ZIP" : "REPORTS.ZIP";
                    messageBodyPart = new MimeBodyPart();
                    FileDataSource source = new FileDataSource( dir );
                    messageBodyPart.setDataHandler( new DataHandler( source ) );
                    messageBodyPart.setFileName( attachmentName );
                    String contentDisposition = ( (MimeBodyPart) messageBodyPart ).getHeader( "Content-Disposition", null );
                    if ( contentDisposition != null && contentDisposition.contains( attachmentName ) )
                    {
                        messageBodyPart.setFileName( MimeUtility.encodeText( attachmentName, "UTF-8", "B" ) );
                    }
                    multipart.addBodyPart( messageBodyPart );
                }
            }
            // Replaces the single-part body set earlier; the first body part carries the same
            // text.
            mess.setContent( multipart );
        }
        mess.setSentDate( new Date() );
        mess.setSubject( subject, "UTF-8" );

        return mess;
    }

    /**
     * A test mail is sent with the new settings first. Saving happens only when that reports
     * sSTATUS; otherwise the test failure is returned and nothing is saved.
     */
    public static JSONObject sendTestMailAndSaveSettings( JSONObject mailSetting, JSONObject queryParams, ADSResourceBundle rb ) throws Exception
    {
        JSONObject testMailStatus = sendTestMail( mailSetting, queryParams, rb );
        if ( testMailStatus.has( "sSTATUS" ) )
        {
            return saveMailSettings( mailSetting, rb );
        }
        else
        {
            return testMailStatus;
        }
    }

    public static JSONObject saveMailSettings( JSONObject mailSetting, ADSResourceBundle rb )
    {
        JSONObject mailStatus = new JSONObject();
        try
        {
            MailHandler.setMailSettings( mailSetting );
            mailStatus.put( "sSTATUS", rb.getString( "ads.admin.server_settings.mail_settings.success" ) );
            // A successful save clears the product's mail-failure flag. The settings are then
            // synchronized when ADSMailSettings is a configured DB sync module.
            CommonUtil.setProductParamValue( "IS_MAIL_NOTIFICATION_FAILED", "false" );

            if ( DBSyncModulesContainer.isDBSyncModuleConfigured( "ADSMailSettings" ) )
            {
                new DBSynchronizer().synchronize( true );
            }

        }
        catch ( Exception e )
        {
            String errorMessage;
            // A missing message gives the unexpected-error text, and a database cause gives the
            // plain failure text. Otherwise the message is looked up as a resource key and
            // appended.
            if ( e.getMessage() == null )
            {
                errorMessage = rb.getString( "ads.ssl_tool.message.unexpected_error" );
            }
            else
            {
                // setMailSettings wraps its failure in a new Exception, so the persistence error
                // appears as the cause and the message is that cause's toString.
                if ( e.getCause() instanceof DataAccessException )
                {
                    errorMessage = rb.getString( "ads.admin.server_settings.mail_settings.fail" );
                }
                else
                {
                    errorMessage = rb.getString( "ads.admin.server_settings.mail_settings.fail" ) + " " + rb.getString( e.getMessage() );
                }
            }
            mailStatus.put( "eSTATUS", errorMessage );
            out.log( Level.INFO, "Exception Occurred while saveMail Settings: ", e );
        }
        return mailStatus;
    }

    public static JSONObject sendTestMail( JSONObject serverProps, JSONObject queryParams, ADSResourceBundle rb ) throws Exception
    {
        JSONObject mailSettings = new JSONObject();
        JSONObject mailStatus = new JSONObject();
        try
        {
            // The recipient is taken from ADMIN_MAIL_ID in queryParams, and serverProps is passed
            // to MailAction as the server settings.
            mailSettings.put( "TO_ADDRESSES", queryParams.optString( "ADMIN_MAIL_ID", null ) );

            boolean isTestMail = queryParams.has( "IS_TEST_MAIL" ) ? queryParams.getBoolean( "IS_TEST_MAIL" ) : false;
            mailSettings.put( "SUBJECT", ( isTestMail ? rb.getString( "ads.admin.server_settings.mail_settings.test_subject" ) : rb.getString( "ads.admin.server_settings.mail_settings.subject" ) ) );

            // HTML is the default when ENABLE_HTML_FORMAT is not given; together with the test
            // flag it picks one of four resource texts.
            boolean enableHTMLFormat = queryParams.has( "ENABLE_HTML_FORMAT" ) ? queryParams.getBoolean( "ENABLE_HTML_FORMAT" ) : true;
            String message = !enableHTMLFormat ? ( isTestMail ? rb.getString( "ads.admin.server_settings.mail_settings.test_message.plain_text" ) : rb.getString( "ads.admin.server_settings.mail_settings.message.plain_text" ) ) : ( isTestMail ? rb.getString( "ads.admin.server_settings.mail_settings.test_message" ) : rb.getString( "ads.admin.server_settings.mail_settings.message" ) );
            mailSettings.put( "MESSAGE", message );
            MailAction.sendMail( mailSettings, serverProps );

            mailStatus.put( "sSTATUS", rb.getString( "ads.admin.server_settings.mail_settings.sent_success" ) );
        }
        catch ( Exception e )
        {
            // The exception message is expected to be a resource key; a null message falls back to
            // the unexpected-error key.
            String errorMessage = e.getMessage();
            if ( errorMessage == null )
            {
                errorMessage = "ads.ssl_tool.message.unexpected_error";
            }
            mailStatus.put( "eSTATUS", rb.getString( "ads.admin.server_settings.mail_settings.send_fail" ) + " " + rb.getString( errorMessage ) );
        }
        return mailStatus;
    }

    /**
     * Adds two entries to mailSettings. CONNECTION_SECURITY_VERSIONS lists every known TLS
     * version, with IS_ENABLED set when mailDo maps that version to the settings. TLS_PROTOCOLS
     * holds the enabled display names joined by spaces.
     */
    public static void getTLSVersions( DataObject mailDo, JSONObject mailSettings ) throws JSONException, DataAccessException
    {
        JSONArray defaultVersions;
        // The version list is read from the database only on the first call, then served from the
        // static cache for as long as the class stays loaded.
        if ( defaultValuesCache.has( "ADSConnectionSecurityVersions" ) )
        {
            defaultVersions = defaultValuesCache.getJSONArray( "ADSConnectionSecurityVersions" );
        }
        else
        {
            // Finds the id of the connection security row named TLS, then selects that row's
            // versions sorted by PRIORITY. Each version becomes an object with ID, kept as text,
            // and DISPLAY_NAME.
            Long tlsSecurityId = ((Long)CommonUtil.getPersistence().get( "ADSConnectionSecurity",
                                                                         new Criteria( Column.getColumn( "ADSConnectionSecurity", "NAME" ), "TLS", 0 ) ).getFirstValue( "ADSConnectionSecurity", "CONNECTION_SECURITY_ID" ));

            defaultVersions = new JSONArray();

            SelectQuery sel = new SelectQueryImpl( Table.getTable( "ADSConnectionSecurityVersions" ) );

            sel.addSortColumn( new SortColumn( "ADSConnectionSecurityVersions", "PRIORITY", true ) );
            sel.addSelectColumn( Column.getColumn( "ADSConnectionSecurityVersions", "PRIORITY" ) );
            sel.addSelectColumn( Column.getColumn( "ADSConnectionSecurityVersions", "VERSION_NAME" ) );
            sel.addSelectColumn( Column.getColumn( "ADSConnectionSecurityVersions", "VERSION_ID" ) );
            sel.setCriteria( new Criteria( Column.getColumn( "ADSConnectionSecurityVersions", "CONNECTION_SECURITY_ID" ), tlsSecurityId, 0 ) );

            DataObject data = CommonUtil.getPersistence().get( sel );
            Iterator it = data.getRows( "ADSConnectionSecurityVersions" );
            while ( it.hasNext() )
            {
                Row row = (Row) it.next();
                defaultVersions.put( new JSONObject().put( "ID", row.get( "VERSION_ID" ).toString() ).put( "DISPLAY_NAME" , row.get("VERSION_NAME")) );
            }
            defaultValuesCache.put( "ADSConnectionSecurityVersions", defaultVersions );
        }

        /// check and set is_enabled
        JSONArray tlsVersions = new JSONArray();
        StringBuilder versions = new StringBuilder();

        for ( int i = 0; i < defaultVersions.length(); i++ )
        {
            JSONObject tlsObj = defaultVersions.getJSONObject( i );

            // mailDo must already hold the ADSMailSettingsVsConnectionSecurityVersions rows; a
            // version with a matching row counts as enabled.
            Row tlsVsMailRow = mailDo.getRow( "ADSMailSettingsVsConnectionSecurityVersions",
                                              new Criteria( Column.getColumn( "ADSMailSettingsVsConnectionSecurityVersions", "VERSION_ID" ), tlsObj.get( "ID" ), 0 ) );
            if ( tlsVsMailRow == null )
            {
                tlsObj.put( "IS_ENABLED", false );
            }
            else
            {
                // IS_ENABLED is written onto the cached objects themselves, so each call
                // overwrites the flags left by the previous call.
                tlsObj.put( "IS_ENABLED", true );
                versions.append( tlsObj.getString( "DISPLAY_NAME" ) ).append( " " );
            }
            tlsVersions.put( tlsObj );
        }
        mailSettings.put( "CONNECTION_SECURITY_VERSIONS", tlsVersions );
        // With versions A and B enabled, in priority order, TLS_PROTOCOLS is "A B"; with none
        // enabled it is empty.
        mailSettings.put( "TLS_PROTOCOLS", versions.toString().trim() );

    }

    /**
     * Looks up the credential by AUTH_CREDENTIAL_ID. JSONObject's bean constructor turns the
     * CredentialType's getters into keys. Failures are logged and an empty or partial object is
     * returned.
     */
    public static JSONObject getCredentialJSON( JSONObject mailSettings )
    {
        JSONObject credential = new JSONObject();
        try
        {
            BaseCredential baseCredential = CredentialHandler.getCredential( mailSettings.getLong( "AUTH_CREDENTIAL_ID" ) );

            CredentialType credentialType = new CredentialType( baseCredential.getCredentialType().getType() );
            JSONObject credTypeObject = new JSONObject( credentialType );

            credential.put( "CREDENTIAL_TYPE_OBJECT", credTypeObject );
            credential.put( "TYPE", baseCredential.getCredentialType().getType() );
            credential.put( "CREDENTIAL_JSON", baseCredential.credentialObject( false ) );

        }
        catch ( Exception ex )
        {
            out.log( Level.INFO, "Error in MailHandler getCredentialJSON ", ex );
        }
        return credential;
    }

    /**
     * Returns true when an address contains CHECKED_MAIL_DOMAIN as a case-sensitive substring. The
     * adsf.mail.checkparam service property selects what is checked: NONE checks nothing, FROM
     * only the sender, TO only the recipients, and any other value both, sender first. Any
     * exception yields false.
     */
    public static boolean checkZohoDomain(Object mailIds, String fromId)
    {
        try
        {
            //bypass zoho domain check
            String mailCheckParam = ObjectFactory.getServiceProperty("adsf.mail.checkparam");
            // Null recipients end the check before the sender is examined, even in FROM mode.
            if(mailIds == null || (mailCheckParam != null && mailCheckParam.equalsIgnoreCase("NONE")))
            {
                return false;
            }

            // In TO mode the sender is never read; in the other modes a null fromId throws here
            // and the result is false.
            if(!(mailCheckParam != null && mailCheckParam.equalsIgnoreCase("TO")) && fromId.contains(CHECKED_MAIL_DOMAIN))
            {
                return true;
            }

            if(mailCheckParam != null && mailCheckParam.equalsIgnoreCase("FROM"))
            {
                return false;
            }

            if (mailIds instanceof String)
            {
                String[] id = ((String) mailIds).split(",");
                for (int i = 0; i < id.length; i++)
                {
                    if (id[i].contains(CHECKED_MAIL_DOMAIN))
                    {
                        return true;
                    }
                }
            }
            else if (mailIds instanceof ArrayList)
            {
                ArrayList ids = (ArrayList) mailIds;
                for (int i = 0; i < ids.size(); i++)
                {
                    if (((String) ids.get(i)).contains(CHECKED_MAIL_DOMAIN))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
        catch (Exception e)
        {
            out.log(Level.INFO, "Exception while checking for examplecorp domain: ", e);
            return false;
        }
    }
}
