package com.calvodex.ads.fw.db.changedb;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JOptionPane;
import org.json.JSONObject;

/**
 * Keeps the state of a database migration ("Migration" = Started / Success / Failed, and the PIDs
 * of the migration processes) in a properties file under the server's conf folder, so that the
 * console, the GUI, the migration process and the next server start can all read it.
 */
public class ChangeDBMigrationAlert {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    private static final String MIGRATION_FILE = "DBMigration.properties";

    private static File getMigrationFile() {
        return new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + MIGRATION_FILE);
    }

    private static Properties loadMigrationProperties() {
        Properties props = new Properties();
        File file = getMigrationFile();
        if (file.isFile()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                props.load(fis);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while reading the migration file: ", e);
            }
        }
        return props;
    }

    /**
     * Returns the stored value, or an empty string when the file or the key is absent.
     */
    public static String getMigrationProperties(String key) {
        return loadMigrationProperties().getProperty(key, "");
    }

    public static synchronized void setMigrationProperties(String key, String value) {
        Properties props = loadMigrationProperties();
        props.setProperty(key, value);
        File file = getMigrationFile();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            props.store(fos, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while writing the migration file: ", e);
        }
    }

    public static void deleteMigrationFile() {
        File file = getMigrationFile();
        if (file.exists() && !file.delete()) {
            LOGGER.log(Level.WARNING, "Unable to delete the migration file " + file.getName());
        }
    }

    /**
     * A migration is running while its state is "Started" and the recorded migration process is
     * still alive.
     */
    public static boolean isActiveMigrationRunning() {
        if (!getMigrationProperties("Migration").equalsIgnoreCase("Started")) {
            return false;
        }
        String pid = getMigrationProperties("MigrationPID");
        try {
            return pid.length() > 0 && ProcessHandle.of(Long.parseLong(pid.trim())).map(ProcessHandle::isAlive).orElse(false);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The superuser password prompt is forced when the migration file holds SuperPassRequired=true.
     */
    public static boolean isSuperPassRequired() {
        return Boolean.parseBoolean(getMigrationProperties("SuperPassRequired"));
    }

    private static ADSResourceBundle getBundle() throws Exception {
        return I18N.getSystemInstance().getSystemBundle();
    }

    public static String getGUITitle() {
        try {
            return CommonUtil.getProductDisplayName() + " - " + getBundle().getString("ads.system.changedb.changedb_error");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while reading the alert title: ", e);
            return CommonUtil.getProductDisplayName();
        }
    }

    /**
     * Shows the message in a dialog; without a display it is printed instead.
     */
    public static void GUIMessagePrompt(String message, String title, boolean isError) {
        LOGGER.log(isError ? Level.WARNING : Level.INFO, title + " : " + message);
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println(message);
            return;
        }
        JOptionPane.showMessageDialog(null, message, title, isError ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Called on server start: when the migration file tells of a finished migration, the admin is
     * mailed its result.
     */
    public static void triggerMigrationMail() {
        String status = getMigrationProperties("Migration");
        if (!status.equalsIgnoreCase("Success") && !status.equalsIgnoreCase("Failed")) {
            return;
        }
        try {
            ADSResourceBundle rb = getBundle();
            JSONObject mailSettings = MailHandler.getMailSettings();
            if (mailSettings == null || !mailSettings.has("ADMIN_MAIL_ID") || !mailSettings.has("FROM_MAIL_ID")) {
                LOGGER.log(Level.INFO, "Mail settings not configured, hence migration mail is not sent.");
                return;
            }
            JSONObject settings = new JSONObject();
            settings.put("FROM_MAIL_ID", mailSettings.getString("FROM_MAIL_ID"));
            settings.put("TO_ADDRESSES", mailSettings.getString("ADMIN_MAIL_ID"));
            settings.put("SUBJECT", getGUITitle());
            settings.put("MESSAGE", status.equalsIgnoreCase("Success")
                    ? rb.getString("ads.system.changedb.alert_migration_success")
                    : MessageFormat.format(rb.getString("ads.system.changedb.alert_migration_failed"), rb.getString("ads.common.text.email")));
            MailAction.sendMail(settings);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while sending the migration mail: ", e);
        }
    }
}
