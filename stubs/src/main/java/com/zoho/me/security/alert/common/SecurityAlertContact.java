// Stand-in for the maker's security-advisory subscription client: registers the installation's
// contacts. Registration is kept in the local subscription (Config): each new address starts a
// confirmation request ("Pending", dated now); the installation gets an ID on first registration.
package com.zoho.me.security.alert.common;

import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

public class SecurityAlertContact {

    private boolean initialized;

    /** Prepares the client; with force, earlier confirmation requests are started again. */
    public void init(boolean force) throws IOException {
        if (force) {
            Properties props = Config.getInstance().getConfig();
            props.stringPropertyNames().stream().filter(k -> k.startsWith("optin.") || k.startsWith("status."))
                    .forEach(props::remove);
            Config.getInstance().storeProperties(props);
        }
        initialized = true;
    }

    public JSONObject uploadContactInfo(AlertCommonData data) throws IOException {
        if (!initialized) {
            init(false);
        }
        JSONObject response = new JSONObject();
        if (data.getPrimaryContact() == null || data.getPrimaryContact().trim().isEmpty()) {
            return response.put("msg", "primary contact is required");
        }
        Config config = Config.getInstance();
        Properties props = config.getConfig();
        props.setProperty("product", String.valueOf(data.getProductName()));
        props.setProperty("primary_contact", data.getPrimaryContact().trim());
        props.setProperty("ccs", data.getCcs() == null ? "" : data.getCcs());
        props.setProperty("telephone", data.getTelephone() == null ? "" : data.getTelephone());
        props.setProperty("org_name", data.getOrgName() == null ? "" : data.getOrgName());
        setOrRemove(props, "country", data.getCountry());
        setOrRemove(props, "state", data.getState());
        if (props.getProperty("installation_id") == null) {
            props.setProperty("installation_id", UUID.randomUUID().toString());
        }
        String now = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.ENGLISH).format(new Date());
        List<String> mails = new ArrayList<>();
        mails.add(data.getPrimaryContact());
        if (data.getCcs() != null && !data.getCcs().isEmpty()) {
            for (String cc : data.getCcs().split(",")) {
                mails.add(cc);
            }
        }
        for (String mail : mails) {
            String k = Config.key(mail);
            if (!"Verified".equals(props.getProperty("status." + k))) {
                props.setProperty("status." + k, "Pending");
                props.setProperty("optin." + k, now);
            }
        }
        props.setProperty("update_required", "false");
        config.storeProperties(props);
        return response.put("msg", "success").put("installation_id", props.getProperty("installation_id"));
    }

    /** Records the product build and version the subscription is for. */
    public void updateBuilInfo(String build, String version) throws IOException {
        Config config = Config.getInstance();
        Properties conf = config.getConfigProp();
        conf.setProperty("prd_build", build == null ? "" : build);
        conf.setProperty("prd_version", version == null ? "" : version);
        config.storeConfigProp(conf);
        Properties props = config.getConfig();
        props.setProperty("update_required", "false");
        config.storeProperties(props);
    }

    private static void setOrRemove(Properties props, String key, String value) {
        if (value == null || value.isEmpty()) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
    }
}
