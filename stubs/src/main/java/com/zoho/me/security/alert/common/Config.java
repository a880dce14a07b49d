// Stand-in for the maker's security-advisory subscription client: the subscription kept by the
// installation. Client settings (data_handler, prd_build, prd_version) are in
// <server.home>/conf/security_alert.conf; the registered contacts and their verification states in
// <server.home>/conf/security_alert_data.properties. Addresses stay "Pending" until the advisory
// service confirms them; this build reaches no such service, so none is confirmed here.
package com.zoho.me.security.alert.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public final class Config {

    private static final Config INSTANCE = new Config();

    private Config() {
    }

    public static Config getInstance() {
        return INSTANCE;
    }

    public Properties getConfigProp() throws IOException {
        return load(file("security_alert.conf"));
    }

    public synchronized void storeConfigProp(Properties props) throws IOException {
        store(file("security_alert.conf"), props, "Security advisory client settings");
    }

    /** The registered contacts and states; a copy, written back with storeProperties. */
    public Properties getConfig() throws IOException {
        return load(file("security_alert_data.properties"));
    }

    public synchronized void storeProperties(Properties props) throws IOException {
        store(file("security_alert_data.properties"), props, "Security advisory subscription");
    }

    public String getPrimaryContact() throws IOException {
        return getConfig().getProperty("primary_contact", "");
    }

    public String getCcs() throws IOException {
        return getConfig().getProperty("ccs", "");
    }

    public String getTelephone() throws IOException {
        return getConfig().getProperty("telephone", "");
    }

    public String getOrgName() throws IOException {
        return getConfig().getProperty("org_name", "");
    }

    public String getCountry() throws IOException {
        return getConfig().getProperty("country");
    }

    public String getState() throws IOException {
        return getConfig().getProperty("state");
    }

    public String getInstallationID() throws IOException {
        return getConfig().getProperty("installation_id");
    }

    /** Days an address may stay unconfirmed before its request expires. */
    public long getMaxInterval() throws IOException {
        return Long.parseLong(getConfigProp().getProperty("verification_max_interval", "7"));
    }

    /** Refreshes the addresses' states from the advisory service; with none reachable, they stay. */
    public void getEmailVerficationStatus() throws IOException {
        Properties props = getConfig();
        props.setProperty("last_everified_time", String.valueOf(System.currentTimeMillis()));
        storeProperties(props);
    }

    /** "Pending", "Expired" or "Verified". */
    public String getEmailVerificationStatus(String mail) throws IOException {
        return getConfig().getProperty("status." + key(mail), "Pending");
    }

    /** When the address's confirmation request was made, as dd-MMM-yyyy HH:mm:ss. */
    public String getDoubleOptInExpiry(String mail) throws IOException {
        String value = getConfig().getProperty("optin." + key(mail));
        return value != null ? value : new SimpleDateFormat(Constants.DATE_FORMAT, Locale.ENGLISH).format(new Date());
    }

    static String key(String mail) {
        return mail.trim().toLowerCase(Locale.ROOT);
    }

    private static File file(String name) {
        return new File(new File(System.getProperty("server.home", "."), "conf"), name);
    }

    private static Properties load(File file) throws IOException {
        Properties props = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    private static void store(File file, Properties props, String comment) throws IOException {
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            throw new IOException("Cannot create " + file.getParentFile());
        }
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, comment);
        }
    }
}
