/*
 * Shared names and codes for the notification-template feature. String constants give the table
 * and column names that the persistence queries and row reads use, and enums turn the integer
 * codes kept in those columns into typed values. Each enum builds a static code-to-constant map
 * once, when the enum class initializes, and its lookup method only reads that map. Mode and
 * MailSeverity can also render themselves as a JSON array of objects that pair a label from the
 * user's resource bundle (CLIENT_VALUE) with the stored code (SERVER_VALUE), optionally leaving
 * some constants out.
 */
package com.calvodex.ads.fw.common.notificationtemplates;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members: the nested enums and constants are referenced as
 * NotificationTemplatesConstants.X, and nothing needs an instance.
 */
public class NotificationTemplatesConstants
{
    /**
     * Shared by the getMap methods of the nested enums, which log failures here instead of
     * throwing.
     */
    private static final Logger LOGGER = Logger.getLogger(NotificationTemplatesConstants.class.getName());

    /**
     * Table names. These strings are passed to Table.getTable, Column.getColumn and
     * DataObject.getRows in NotificationTemplatesUtil, so the database sees the value, not the
     * constant's name; changing a value renames the table that the queries ask for.
     */
    public static final String ADS_NOTIFICATION_TEMPLATES = "ADSNotificationTemplates";
    public static final String ADS_NOTIFICATION_TEMPLATES_MODULES = "ADSNotificationTemplatesModules";
    public static final String ADS_NOTIFICATION_TEMPLATES_MODULES_VS_ENDPOINTS = "ADSNotificationTemplatesModulesVsEndpoints";
    public static final String ADS_NOTIFICATION_TEMPLATES_SHARE = "ADSNotificationTemplatesShare";
    public static final String ADS_NOTIFICATION_TEMPLATES_MAIL_CONTENT = "ADSNotificationTemplatesMailContent";
    public static final String ADS_NOTIFICATION_TEMPLATES_SMS_CONTENT = "ADSNotificationTemplatesSmsContent";
    public static final String ADS_NOTIFICATION_TEMPLATES_VS_EMAIL_RCPTS = "ADSNotificationTemplatesVsEmailRcpts";
    public static final String ADS_NOTIFICATION_TEMPLATES_VS_SMS_RCPTS = "ADSNotificationTemplatesVsSmsRcpts";
    public static final String ADS_NOTIFICATION_TEMPLATES_VS_RCPT_MACROS = "ADSNotificationTemplatesRcptMacros";
    public static final String ADS_NOTIFICATION_TEMPLATES_VS_SMS_RCPT_MACROS = "ADSNotificationTemplatesSmsRcptMacros";
    public static final String ADS_NOTIFICATION_TEMPLATES_MODULES_VS_CONTENT_MACROS = "ADSNotificationTemplatesModulesVsContentMacros";
    public static final String ADS_NOTIFICATION_TEMPLATES_MODULES_VS_RCPT_MACROS = "ADSNotificationTemplatesModulesVsRcptMacros";
    public static final String ADS_NOTIFICATION_TEMPLATES_MODULES_VS_SMS_RCPT_MACROS = "ADSNotificationTemplatesModulesVsSmsRcptMacros";
    public static final String ADS_NOTIFICATION_TEMPLATES_PARAMS = "ADSNotificationTemplatesParams";
    public static final String ADS_NOTIFICATION_TEMPLATES_FILE_FORMATS = "ADSNotificationTemplateFileFormats";
    public static final String ADS_NOTIFICATION_TEMPLATE_TYPES = "ADSNotificationTemplateTypes";
    public static final String ADS_NOTIFICATION_TEMPLATES_CONFIG = "ADSNotificationTemplatesConfig";
    public static final String ADS_NOTIFICATION_TEMPLATES_MODULE_VS_CONFIG = "ADSNotificationTemplatesModuleVsConfig";
    public static final String ADS_NOTIFICATION_TEMPLATES_VS_CONFIG = "ADSNotificationTemplatesVsConfig";
    public static final String ADS_NOTIFICATION_TEMPLATES_FILE_ATTACHMENT = "ADSNotificationTemplatesFileAttachments";
    public static final String ADS_MACROS = "ADSMacros";
    public static final String ADS_NOTIFICATION_TEMPLATES_PARAMS_VS_ENDPOINTS = "ADSNotificationTemplatesParamsVsEndpoints";

    /**
     * Column names, read from rows with Row.get. The cast at each call site (String for
     * TEMPLATE_NAME, Long for NOTIFICATION_TEMPLATE_TYPE_ID, for example) must match the column's
     * type, or the read throws ClassCastException.
     */
    public static final String NOTIFICATION_TEMPLATE_ID = "NOTIFICATION_TEMPLATE_ID";
    public static final String TEMPLATE_NAME = "TEMPLATE_NAME";
    public static final String TEMPLATE_DESCRIPTION = "TEMPLATE_DESCRIPTION";
    public static final String NOTIFICATION_MODE = "NOTIFICATION_MODE";
    public static final String MODULE_ID = "MODULE_ID";
    public static final String CREATED_BY_USER_ID = "CREATED_BY_USER_ID";
    public static final String MODIFIED_BY_USER_ID = "MODIFIED_BY_USER_ID";
    public static final String CREATION_TIME_IN_MILLIS = "CREATION_TIME_IN_MILLIS";
    public static final String MODIFIED_TIME_IN_MILLIS = "MODIFIED_TIME_IN_MILLIS";
    public static final String IS_DEFAULT = "IS_DEFAULT";

    public static final String MAIL_TO = "MAIL_TO";
    public static final String MAIL_CC = "MAIL_CC";
    public static final String MAIL_SUBJECT = "MAIL_SUBJECT";
    public static final String MAIL_CONTENT = "MAIL_CONTENT";
    public static final String MAIL_EDITOR_MODE = "MAIL_EDITOR_MODE";
    public static final String ATTACHMENT_DETAILS = "ATTACHMENT_DETAILS";
    public static final String IS_ATTACHMENT_SELECTED = "IS_ATTACHMENT_SELECTED";
    public static final String MAIL_ATTACHMENT_FORMAT = "MAIL_ATTACHMENT_FORMAT";
    public static final String COMPRESS_ATTACHMENTS = "COMPRESS_ATTACHMENTS";
    public static final String DONT_ATTACH_EMPTY_FILE = "DONT_ATTACH_EMPTY_FILE";
    public static final String MAIL_SEVERITY = "MAIL_SEVERITY";
    public static final String SMS_TO = "SMS_TO";
    public static final String SMS_MESSAGE = "SMS_MESSAGE";
    public static final String SHARE_TYPE = "SHARE_TYPE";
    public static final String MODULE_NAME = "MODULE_NAME";
    public static final String MODULE_DISPLAY_NAME = "MODULE_DISPLAY_NAME";

    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String SHARED_USER_ID = "SHARED_USER_ID";

    public static final String MACRO_ID = "MACRO_ID";
    public static final String MACRO_VALUE = "MACRO_VALUE";
	public static final String MACRO_DISPLAY_VALUE = "MACRO_DISPLAY_VALUE";

    public static final String RCPT_MACRO_ID = "RCPT_MACRO_ID";
    public static final String RCPT_MACRO_TYPE = "RCPT_MACRO_TYPE";
    public static final String IS_MANDATORY = "IS_MANDATORY";
    public static final String RECIPIENT_TYPE = "RECIPIENT_TYPE";
    
    public static final String EMAIL_ID = "EMAIL_ID";
    public static final String MOBILE_NO = "MOBILE_NO";

    public static final String PRIORITY = "PRIORITY";
    public static final String PARAM_NAME = "PARAM_NAME";
    public static final String PARAM_VALUE = "PARAM_VALUE";

    public static final String FILE_FORMAT_NAME = "FILE_FORMAT_NAME";
    public static final String FILE_FORMAT_DISPLAY_VALUE = "FILE_FORMAT_DISPLAY_VALUE";

    public static final String NOTIFICATION_TEMPLATE_TYPE_ID = "NOTIFICATION_TEMPLATE_TYPE_ID";
    public static final String NOTIFICATION_TEMPLATE_TYPE_NAME = "NOTIFICATION_TEMPLATE_TYPE_NAME";

    public static final String CONFIG_ID = "CONFIG_ID";
    public static final String CONFIG_NAME = "CONFIG_NAME";
    public static final String NOTIFICATION_TEMPLATE_PARAM_ID = "NOTIFICATION_TEMPLATE_PARAM_ID";

    public static final String ENDPOINT_ID = "ENDPOINT_ID";
    
    public static final String FILE_KEY = "FILE_KEY";
    public static final String FILE_NAME = "FILE_NAME";
    public static final String IS_TEMPORARY = "IS_TEMPORARY";
    public static final String ATTACHMENT_TYPES = "ATTACHMENT_TYPE";
    public static final String UPLOADED_USER_ID = "UPLOADED_USER_ID";
    public static final String UPLOADED_TIME = "UPLOADED_TIME";
    public static final String FILE_ATTACHMENT_ID = "FILE_ATTACHMENT_ID";

    /**
     * Boxed Integer codes: compare them with equals or unbox before ==, because == between two
     * Integer objects compares references.
     */
    public static final Integer MAIL_RT_EDITOR = 1;
    public static final Integer MAIL_PLAIN_EDITOR = 0;

    /**
     * An Integer like the editor codes above, so the same equals rule applies when matching it
     * against a value read from a row.
     */
    public static final Integer DEFAULT_MACRO_TYPE = 1;

    /**
     * Notification channel. Each constant carries the integer code used for storage (MAIL 0, SMS
     * 1, MAIL_SMS 2) and the resource-bundle key for its label. The codes must stay distinct,
     * because LOOKUP keys on them and a repeated code would leave only the later constant
     * findable.
     */
    public enum Mode
    {
        MAIL(0, "ads.notification_template.mode.mail"), SMS(1, "ads.notification_template.mode.sms"), MAIL_SMS(2, "ads.notification_template.mode.mail_sms");
        int value;
        String key;

        Mode(int value, String key)
        {
            this.value = value;
            this.key = key;
        }

        /**
         * Filled in the static block below rather than in the constructor. Enum constants are
         * built before the enum's other static fields are initialized, so LOOKUP would still be
         * null inside the constructor.
         */
        private static final Map<Integer, Mode> LOOKUP = new HashMap<>();

        static
        {
            for (Mode s : Mode.values())
            {
                LOOKUP.put(s.getValue(), s);
            }
        }

        /**
         * Returns null when no constant has the code, e.g. getMode(3), so callers must check
         * before dereferencing.
         */
        public static Mode getMode(int value)
        {
            return LOOKUP.get(value);
        }

        public int getValue()
        {
            return this.value;
        }

        public String getKey()
        {
            return this.key;
        }

        /**
         * Passes a null exclusion set, so every mode is listed.
         */
        public static JSONArray getMap(Long loggedInUserId)
        {
            return getMap(loggedInUserId, null);
        }
        
        /**
         * Walks values() in declaration order and adds one object for each mode not in
         * exclusionList. For example, excluding MAIL_SMS gives [{CLIENT_VALUE: label of MAIL,
         * SERVER_VALUE: 0}, {CLIENT_VALUE: label of SMS, SERVER_VALUE: 1}]. A null or empty set
         * excludes nothing.
         */
        public static JSONArray getMap(Long loggedInUserId, Set<Mode> exclusionList)
        {
            JSONArray list = new JSONArray();
            
            try {
                // Labels are looked up in the bundle that I18N returns for the given user id; the
                // id is passed through unchanged, null included.
                ADSResourceBundle rb = I18N.getInstance().getBundle(loggedInUserId);
                for(Mode men : Mode.values())
                {
                    if(exclusionList == null || !exclusionList.contains(men)) {
                        list.put( new JSONObject().put("CLIENT_VALUE",rb.getString(men.key)).put("SERVER_VALUE",men.value))  ;
                    }
                }
            }catch(Exception ex) {
                // Any exception, such as a key missing from the bundle, is logged and stops the
                // loop. The entries added before it are still returned, so the result may be
                // partial or empty but is never null.
                LOGGER.log(Level.SEVERE,"Exception while fetching modes ",ex);
            }
            return list;
        }
    }

    /**
     * Mail severity. Each constant has a code (LOW 0, MEDIUM 1, HIGH 2), a resource-bundle key for
     * the localized label, and a fixed English word in text that getText returns without
     * consulting any bundle.
     */
    public enum MailSeverity
    {
        LOW(0, "ads.notification_template.mail_severity.low", "Low"), MEDIUM(1, "ads.notification_template.mail_severity.medium", "Medium"), HIGH(2, "ads.notification_template.mail_severity.high", "High");
        int value;
        String key;
        String text;

        MailSeverity(int value, String key, String text)
        {
            this.value = value;
            this.key = key;
            this.text = text;
        }

        /**
         * Built the same way as Mode.LOOKUP, from the codes above, so getMailSeverity returns null
         * for any code outside 0 to 2.
         */
        private static final Map<Integer, MailSeverity> LOOKUP = new HashMap<>();

        static
        {
            for (MailSeverity s : MailSeverity.values())
            {
                LOOKUP.put(s.getValue(), s);
            }
        }

        public static MailSeverity getMailSeverity(int value)
        {
            return LOOKUP.get(value);
        }

        public int getValue()
        {
            return this.value;
        }

        public String getKey()
        {
            return this.key;
        }

        public String getText()
        {
            return this.text;
        }

        public static JSONArray getMap(Long loggedInUserId)
        {
            return getMap(loggedInUserId, null);
        }
        
        /**
         * Same shape and failure handling as Mode.getMap. CLIENT_VALUE comes from the bundle key,
         * never from text, and SERVER_VALUE is the code; entries come in LOW, MEDIUM, HIGH order.
         */
        public static JSONArray getMap(Long loggedInUserId, Set<MailSeverity> exclusionList)
        {
            JSONArray list = new JSONArray();
            try {
                ADSResourceBundle rb = I18N.getInstance().getBundle(loggedInUserId);
                for(MailSeverity men : MailSeverity.values())
                {
                    if(exclusionList == null || !exclusionList.contains(men)) {
                        list.put( new JSONObject().put("CLIENT_VALUE", rb.getString(men.key)).put("SERVER_VALUE", men.value))  ;
                    }
                }
            }catch(Exception ex) {
                LOGGER.log(Level.SEVERE,"Exception while fetching mail severity",ex);
            }
            return list;
        }
    }

    /**
     * Sharing-scope code: NONE 1, ALL 2, RESTRICTED 3. Codes start at 1, so getShareType(0)
     * returns null, like any other unknown code.
     */
    public enum ShareType
    {
        NONE(1), ALL(2), RESTRICTED(3);
        int value;

        ShareType(int value)
        {
            this.value = value;
        }

        private static final Map<Integer, ShareType> LOOKUP = new HashMap<>();

        static
        {
            for (ShareType s : ShareType.values())
            {
                LOOKUP.put(s.getValue(), s);
            }
        }

        public static ShareType getShareType(int value)
        {
            return LOOKUP.get(value);
        }

        public int getValue()
        {
            return this.value;
        }
    }

    /**
     * Recipient-role code: TO 1, CC 2. getRecipientType returns null for any other value.
     */
    public enum RecipientType
    {
        TO(1), CC(2);
        int value;

        RecipientType(int value)
        {
            this.value = value;
        }

        private static final Map<Integer, RecipientType> LOOKUP = new HashMap<>();

        static
        {
            for (RecipientType s : RecipientType.values())
            {
                LOOKUP.put(s.getValue(), s);
            }
        }

        public static RecipientType getRecipientType(int value)
        {
            return LOOKUP.get(value);
        }

        public int getValue()
        {
            return this.value;
        }
    }

    /**
     * Attachment-kind code: FILE_ATTACHMENT 1, INLINE_IMAGE 2. getValue gives the code to store.
     */
    public enum FileAttachmentType
    {
        FILE_ATTACHMENT(1), INLINE_IMAGE(2);
        int value;

        FileAttachmentType(int value)
        {
            this.value = value;
        }

        private static final Map<Integer, FileAttachmentType> LOOKUP = new HashMap<>();

        static
        {
            for (FileAttachmentType s : FileAttachmentType.values())
            {
                LOOKUP.put(s.getValue(), s);
            }
        }

        public int getValue()
        {
            return this.value;
        }
    }

}
