/*
 * Keeps log forwarder profiles that are stored in the ADSLogForwardConfig table and its
 * ADSLogForwardConfigParams child table, and caches them by forwarder name. getInstance creates
 * the singleton and calls init. init reloads every config row into a flat string map (the row's
 * columns, its params and two product values) and builds a LogForwardInterface object from
 * FORWARDER_CLASS for each one. The save, remove and disable methods write to the database first
 * and then call init, so both caches are rebuilt from stored data; save and remove also
 * re-initialise the cluster when the FAILOVER_LB_RP feature is configured. Profiles with
 * SAVE_AS_FILE are also written as name-prefixed Properties through
 * SyslogForwardFileConfigHandler.
 */
package com.calvodex.ads.fw.logforward;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.onpremise.logging.logforwarder.LogForwardInterface;
import com.calvodex.ads.fw.onpremise.logging.logforwarder.SyslogForwardFileConfigHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogForwardHandler {

    /**
     * Created lazily by getInstance. reInitConfig sets it back to null, so the next getInstance
     * builds a new handler and loads it again.
     */
    static LogForwardHandler instance = null;
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Null until setTimeZone is called. SyslogForwarder reads it when formatting timestamps, and
     * null there means the JVM default zone.
     */
    TimeZone timeZone = null;
    /**
     * Keyed by FORWARDER_NAME. A value is null when createLogForwardInstance could not load the
     * class or the class does not implement LogForwardInterface. init replaces the whole map.
     */
    HashMap<String, LogForwardInterface> logForwarderInstanceMap = new HashMap<>();
    /**
     * Keyed by FORWARDER_NAME. Each value is the flat string map built in init, and
     * enableDisableProfiles changes its IS_ENABLED entry in place.
     */
    HashMap<String, HashMap<String, String>> logForwarderConfigMap = new HashMap<>();

    /**
     * init runs only when the singleton is first created. Later database changes reach the caches
     * only through a write method here that calls init, or after reInitConfig clears the instance.
     */
    public static LogForwardHandler getInstance() {
        if (instance == null) {
            instance = new LogForwardHandler();
            instance.init();
        }
        return instance;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone zone) {
        timeZone = zone;
    }

    /**
     * Returns the cached map object itself, so a caller shares the same map that
     * enableDisableProfiles edits; an unknown name gives null.
     */
    public HashMap getLogForwarderConfig(String name) {
        return logForwarderConfigMap.containsKey(name) ? logForwarderConfigMap.get(name) : null;
    }

    /**
     * Reads from the database rather than the cache and returns one JSON object per row. These
     * maps lack the LOGFORWARDER_WAIT_ON_SOCKET_ERROR and PRODUCT_NAME entries that init adds. A
     * failure is logged, and the rows collected so far are returned, so an error can yield an
     * empty or partial array.
     */
    public JSONArray getAllConfigs() {
        JSONArray retval = new JSONArray();
        try {
            DataObject obj = CommonUtil.getPersistence().get("ADSLogForwardConfig", (Criteria) null);
            Iterator iter = obj.getRows("ADSLogForwardConfig");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                HashMap<String, String> map = new HashMap<>();
                map.put("HOST", row.get("HOST").toString());
                map.put("FORWARDER_CLASS", row.get("FORWARDER_CLASS").toString());
                map.put("FORWARDER_NAME", row.get("FORWARDER_NAME").toString());
                map.put("PORT", row.get("PORT").toString());
                map.put("CONFIG_ID", row.get("CONFIG_ID").toString());
                // Params go into the same map as the columns. A param named HOST or PORT
                // overwrites that column value, while TYPE and IS_ENABLED are put afterwards and
                // so overwrite a param of the same name.
                getParams(Long.parseLong(row.get("CONFIG_ID").toString()), map);
                map.put("TYPE", row.get("TYPE").toString());
                map.put("IS_ENABLED", row.get("IS_ENABLED").toString());
                // IS_DEFAULT can be null in the table, so it is copied only when present.
                if (row.get("IS_DEFAULT") != null) {
                    map.put("IS_DEFAULT", row.get("IS_DEFAULT").toString());
                }
                retval.put(map);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "LogForwardHandler.getAllConfigs", e);
        }
        return retval;
    }

    /**
     * Loads the class without initialising it and checks its type before creating an instance. Any
     * failure returns null instead of throwing, and init then stores null for that forwarder.
     */
    private LogForwardInterface createLogForwardInstance(HashMap config) {
        LogForwardInterface instance = null;
        try {
            Class classobj = Class.forName((String) config.get("FORWARDER_CLASS"), false, LogForwardHandler.class.getClassLoader());
            if (LogForwardInterface.class.isAssignableFrom(classobj)) {
                instance = (LogForwardInterface) classobj.newInstance();
            } else {
                logger.log(Level.INFO, "LogForwardHandler.createLogForwardInstance : {0} does not implement LogForwardInterface", classobj.getName());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "LogForwardHandler.createLogForwardInstance", e);
        }
        return instance;
    }

    /**
     * Only looks up the cache built by init, keyed by FORWARDER_NAME. It never creates an
     * instance, so an unknown name or a class that failed to load yields null.
     */
    public LogForwardInterface getLogForwarderInstance(HashMap config) throws JSONException {
        LogForwardInterface retval = null;

        if (logForwarderInstanceMap.containsKey(config.get("FORWARDER_NAME"))) {
            retval = logForwarderInstanceMap.get(config.get("FORWARDER_NAME"));
        }

        return retval;
    }

    /**
     * Deletes the config row by id, removes its file configuration, and rebuilds the caches.
     * Returns false if any step throws, even when the row was already deleted by then.
     */
    public boolean removeSyslogConfig(Long id) {
        try {
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSLogForwardConfig", "CONFIG_ID"), id, QueryConstants.EQUAL));
            SyslogForwardFileConfigHandler.getInstance().removeConfig(id);
            init();
            if (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")) {
                ADSObjectBuilder.getClusterAdapter().reInitLogForwarderInCluster();
            }

            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "LogForwardHandler.removeSyslogConfig", e);
        }
        return false;
    }

    /**
     * Reads the names of rows whose IS_DEFAULT is true from the database. Returns an empty list
     * when none match and null when the query fails.
     */
    public List<String> getDefaultProfiles() {
        try {
            DataObject obj = CommonUtil.getPersistence().get("ADSLogForwardConfig", new Criteria(Column.getColumn("ADSLogForwardConfig", "IS_DEFAULT"), true, QueryConstants.EQUAL));
            Iterator iter = obj.getRows("ADSLogForwardConfig");
            ArrayList<String> defaultList = new ArrayList<String>();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                defaultList.add(row.get("FORWARDER_NAME").toString());
            }
            return defaultList;
        } catch (Exception ex) {
            logger.log(Level.INFO, "LogForwardHandler.getDefaultProfiles", ex);
        }
        return null;
    }

    /**
     * Sets IS_ENABLED for all named profiles in one UPDATE with an IN criteria. It then patches
     * the cached maps instead of calling init, and rewrites the file configuration for profiles
     * whose cached SAVE_AS_FILE is "true". Errors are logged, not thrown.
     */
    public void enableDisableProfiles(String[] profilearray, boolean action) {
        try {
            UpdateQuery upQ = new UpdateQueryImpl("ADSLogForwardConfig");
            Criteria c1 = new Criteria(Column.getColumn("ADSLogForwardConfig", "FORWARDER_NAME"), profilearray, QueryConstants.IN);
            upQ.setUpdateColumn("IS_ENABLED", action);
            upQ.setCriteria(c1);
            // DataAccess.update is called by reflection as a static method, with a null receiver
            // and the UpdateQuery as its single argument.
            Class aClass = Class.forName("com.adventnet.persistence.DataAccess");
            Method method = aClass.getMethod("update", UpdateQuery.class);
            method.invoke(null, upQ);

            // The cache is patched only after the database update succeeds, because an exception
            // from the update skips both loops.
            for (int i = 0; i < profilearray.length; i++) {
                logForwarderConfigMap.get(profilearray[i]).put("IS_ENABLED", String.valueOf(action));
            }

            for (int i = 0; i < profilearray.length; i++) {
                HashMap profileMap =logForwarderConfigMap.get(profilearray[i]);
                // SAVE_AS_FILE comes from the params merged into the cached map; when it is
                // absent, it parses as false.
                if (Boolean.parseBoolean((String) profileMap.get("SAVE_AS_FILE"))) {
                    String forwarderName = (String) profileMap.get("FORWARDER_NAME");
                    Properties props = new Properties();
                    // Every cached entry, including the new IS_ENABLED, is written with the
                    // forwarder name as a prefix. For example, HOST of profile syslog1 becomes the
                    // property syslog1_HOST.
                    convertHashMapToProps(profileMap, forwarderName, props);
                    SyslogForwardFileConfigHandler.getInstance().updateConfiguration(props);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "LogForwardHandler.enableDisableProfiles", e);
        }

    }

    /**
     * True when at least one named profile has IS_ENABLED true in the database. False when none
     * match or the query fails.
     */
    public boolean isAnyProfileEnabled(String[] profilearray) {
        try {

            Criteria c1 = new Criteria(Column.getColumn("ADSLogForwardConfig", "FORWARDER_NAME"), profilearray, QueryConstants.IN);
            Criteria c2 = new Criteria(Column.getColumn("ADSLogForwardConfig", "IS_ENABLED"), true, QueryConstants.EQUAL);

            Criteria c = c1.and(c2);
            DataObject obj = CommonUtil.getPersistence().get("ADSLogForwardConfig", c);
            // getRow gives the first matching row, or null when the filtered result is empty.
            Row r = obj.getRow("ADSLogForwardConfig");

            if (r == null) {
                return false;
            }

            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "LogForwardHandler.isProfilesEnabled", e);
        }

        return false;
    }

    /**
     * Saves the log forwarder profile according to the JSON data received
     *
     */
    public void setLogForwarderProfile(JSONObject data) throws Exception {
        try {
            Row row = new Row("ADSLogForwardConfig");
            DataObject obj = new WritableDataObject();
            boolean isNew = true;
            // When CONFIG_ID is present, the stored row is loaded and changed in place and the
            // update branch runs. Otherwise an empty row is filled and inserted.
            if (data.has("CONFIG_ID")) {
                obj = CommonUtil.getPersistence().get("ADSLogForwardConfig", new Criteria(Column.getColumn("ADSLogForwardConfig", "CONFIG_ID"), data.getLong("CONFIG_ID"), QueryConstants.EQUAL));
                row = obj.getRow("ADSLogForwardConfig");
                isNew = false;
            }
            // Assigns generated column values. For a new row, this supplies the CONFIG_ID that the
            // param rows and the returned data read below.
            DataAccess.generateValues(row);
            row.set("FORWARDER_NAME", data.optString("FORWARDER_NAME", null));
            row.set("FORWARDER_CLASS", data.optString("FORWARDER_CLASS", null));
            row.set("HOST", data.optString("HOST", null));
            // PORT is required. getInt throws when it is missing or not numeric, which stops the
            // save before anything is written.
            row.set("PORT", data.getInt("PORT"));
            if (data.has("TYPE")) {
                row.set("TYPE", data.optString("TYPE", null));
            }
            // IS_ENABLED defaults to true for a new row. On update it is written only when the
            // request sends it, so leaving it out keeps the stored value.
            boolean isEnabled = data.has("IS_ENABLED") ? data.getBoolean("IS_ENABLED") : true;
            if (data.has("IS_DEFAULT")) {
                row.set("IS_DEFAULT", data.getBoolean("IS_DEFAULT"));
            }
            // PARAMS is required, and each of its keys becomes one ADSLogForwardConfigParams row.
            JSONObject params = data.getJSONObject("PARAMS");
            if (isNew) {
                row.set("IS_ENABLED", isEnabled);
                obj.addRow(row);
                for (int i = 0; i < params.names().length(); i++) {
                    Row param = new Row("ADSLogForwardConfigParams");
                    param.set("CONFIG_ID", Long.parseLong(row.get("CONFIG_ID").toString()));
                    param.set("PARAM_NAME", params.names().optString(i, null));
                    param.set("PARAM_VALUE", params.optString(params.names().optString(i, null), null));
                    obj.addRow(param);
                }
                // The config row and its param rows are added in a single persistence call.
                // CONFIG_ID is then copied back into data, so the file properties below include
                // it.
                CommonUtil.getPersistence().add(obj);
                data.put("CONFIG_ID", row.get("CONFIG_ID").toString());
            } else {
                if (data.has("IS_ENABLED")) {
                    row.set("IS_ENABLED", isEnabled);
                }
                // Loads all stored param rows of this profile, because the update replaces the
                // whole set rather than merging it.
                DataObject paramObj = CommonUtil.getPersistence().get("ADSLogForwardConfigParams", new Criteria(Column.getColumn("ADSLogForwardConfigParams", "CONFIG_ID"), Long.parseLong(row.get("CONFIG_ID").toString()), QueryConstants.EQUAL));
                String authToken = null;
                // For the splunkForward profile, the stored authenticationToken is kept when the
                // request sends it empty. If authenticationToken is absent from PARAMS, the loop
                // below does not re-add it.
                if (data.optString("FORWARDER_NAME").equals("splunkForward")) {
                    Row authTokenRow = paramObj.getRow("ADSLogForwardConfigParams",new Criteria(Column.getColumn("ADSLogForwardConfigParams", "PARAM_NAME"), "authenticationToken", QueryConstants.EQUAL));
                    authToken = (String) authTokenRow.get("PARAM_VALUE");
                    if (! params.optString("authenticationToken").equals("")) {
                        authToken = params.optString("authenticationToken", null);
                    }
                }
                // Old rows are deleted and new rows are added in the same in-memory object, so the
                // update call below writes the deletions and insertions together.
                paramObj.deleteRows("ADSLogForwardConfigParams", new Criteria(Column.getColumn("ADSLogForwardConfigParams", "CONFIG_ID"), Long.parseLong(row.get("CONFIG_ID").toString()), QueryConstants.EQUAL));
                for (int i = 0; i < params.names().length(); i++) {
                    Row param = new Row("ADSLogForwardConfigParams");
                    param.set("CONFIG_ID", Long.parseLong(row.get("CONFIG_ID").toString()));
                    param.set("PARAM_NAME", params.names().optString(i, null));
                    if (data.optString("FORWARDER_NAME").equals("splunkForward") && params.names().optString(i).equals("authenticationToken")) {
                        param.set("PARAM_VALUE", authToken);
                    } else {
                        param.set("PARAM_VALUE", params.optString(params.names().optString(i, null), null));
                    }
                    paramObj.addRow(param);
                }
                obj.updateRow(row);
                CommonUtil.getPersistence().update(paramObj);
                CommonUtil.getPersistence().update(obj);
            }

            // With SAVE_AS_FILE, the whole request is written as properties prefixed with the
            // forwarder name, with PARAMS and CATEGORIES flattened. For example, PORT 514 for
            // syslog1 becomes syslog1_PORT=514, and FORWARDERS becomes "syslog1,".
            if (data.optBoolean("SAVE_AS_FILE")) {
                Properties props = new Properties();
                props.put("FORWARDERS", data.optString("FORWARDER_NAME") + ",");
                props.put(data.optString("FORWARDER_NAME") + "_LOGFORWARDER_WAIT_ON_SOCKET_ERROR", CommonUtil.getProductParamValue("LOGFORWARDER_WAIT_ON_SOCKET_ERROR", "true"));
                convertJSONObjectToProps(data, data.optString("FORWARDER_NAME"), props);
                SyslogForwardFileConfigHandler.getInstance().updateConfiguration(props);
            }
            // The caches are rebuilt only after the database and file writes. A failure above
            // skips this step, keeps the old caches and rethrows to the caller.
            init();
            if (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")) {
                ADSObjectBuilder.getClusterAdapter().reInitLogForwarderInCluster();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "LogForwardHandler.setLogForwarderProfile", e);
            throw e;
        }
    }

    /**
     * Disable the Log Forwarder Profile
     *
     */
    public void disableLogForwarderProfile(Long config_id) throws Exception {
        // An unknown CONFIG_ID gives an empty result and is ignored. Otherwise the row is set to
        // disabled, saved, and the caches are rebuilt.
        try {
            DataObject obj = CommonUtil.getPersistence().get("ADSLogForwardConfig", new Criteria(Column.getColumn("ADSLogForwardConfig", "CONFIG_ID"), config_id, QueryConstants.EQUAL));
            if (!obj.isEmpty()) {
                Row row = obj.getRow("ADSLogForwardConfig");
                row.set("IS_ENABLED", false);
                obj.updateRow(row);
                CommonUtil.getPersistence().update(obj);
                init();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "LogForwardHandler.disableLogForwarderProfile", e);
            throw e;
        }
    }

    /**
     * For an enabled profile, checks that the destination is reachable
     * (a socket connection for TCP, a reachability check for UDP) and
     * throws "HostNotFoundException" if not; otherwise saves the profile
     * according to the data received.
     *
     */
    public void setValidLogForwarderProfile(JSONObject data) throws Exception {
        try {
            // A disabled profile skips the destination check and is saved directly.
            boolean isEnabled = data.has("IS_ENABLED") ? data.getBoolean("IS_ENABLED") : true;
            boolean isDestinationReachable = true;
            JSONObject params = data.getJSONObject("PARAMS");
            if (isEnabled) {
                try {
                    InetAddress ipAddress = InetAddress.getByName(data.optString("HOST", null));
                    // Any protocol other than UDP, including a missing one, is checked the TCP way
                    // by opening a socket to HOST and PORT.
                    if (!params.optString("protocol").equalsIgnoreCase("UDP")) {
                        int port = data.getInt("PORT");
                        Socket test = new Socket(ipAddress, port);
                    } else {
                        // UDP has no handshake, so the host is probed with InetAddress.isReachable
                        // and a 10000 ms timeout.
                        if (!ipAddress.isReachable(10000)) {
                            throw new Exception("HostNotFoundException");
                        }
                    }
                } catch (Exception ex) {
                    // Any failure, such as an unknown host, a refused connection or a missing
                    // PORT, reaches the caller as the single message HostNotFoundException, and
                    // nothing is saved.
                    isDestinationReachable = false;
                    logger.log(Level.INFO, "LogForwardHandler.setValidLogForwarderProfile", ex);
                    throw new Exception("HostNotFoundException");
                }
            }
            if (isDestinationReachable) {
                setLogForwarderProfile(data);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "LogForwardHandler.setValidLogForwarderProfile", e);
            throw e;
        }
    }

    /**
     * Replaces both maps with new ones before reading, so a failure part-way leaves only the
     * profiles read so far. Each map also gets LOGFORWARDER_WAIT_ON_SOCKET_ERROR (default "true")
     * and PRODUCT_NAME. At the end, the file config handler's instance is revoked.
     */
    private synchronized void init() {
        try {
            logForwarderConfigMap = new HashMap<>();
            logForwarderInstanceMap = new HashMap<>();

            DataObject obj = CommonUtil.getPersistence().get("ADSLogForwardConfig", (Criteria) null);
            Iterator iter = obj.getRows("ADSLogForwardConfig");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                HashMap<String, String> map = new HashMap<>();
                map.put("HOST", row.get("HOST").toString());
                map.put("FORWARDER_CLASS", row.get("FORWARDER_CLASS").toString());
                map.put("FORWARDER_NAME", row.get("FORWARDER_NAME").toString());
                map.put("PORT", row.get("PORT").toString());
                map.put("CONFIG_ID", row.get("CONFIG_ID").toString());
                getParams(Long.parseLong(row.get("CONFIG_ID").toString()), map);
                map.put("TYPE", row.get("TYPE").toString());
                map.put("IS_ENABLED", row.get("IS_ENABLED").toString());
                if (row.get("IS_DEFAULT") != null) {
                    map.put("IS_DEFAULT", row.get("IS_DEFAULT").toString());
                }
                map.put("LOGFORWARDER_WAIT_ON_SOCKET_ERROR", CommonUtil.getProductParamValue("LOGFORWARDER_WAIT_ON_SOCKET_ERROR", "true"));
                map.put("PRODUCT_NAME", CommonUtil.getProductTagName());
                // A duplicate FORWARDER_NAME replaces the earlier row's entry in both maps.
                logForwarderConfigMap.put(row.get("FORWARDER_NAME").toString(), map);
                logForwarderInstanceMap.put(row.get("FORWARDER_NAME").toString(), createLogForwardInstance(map));
            }
            SyslogForwardFileConfigHandler.getInstance().revokeInstance();
        } catch (Exception e) {
            logger.log(Level.INFO, "LogForwardHandler.init", e);
        }
    }

    /**
     * Puts each param row into the caller's map as PARAM_NAME to PARAM_VALUE string. A profile
     * with no params leaves the map unchanged, and errors are only logged.
     */
    public void getParams(long config_id, HashMap map) {
        try {
            DataObject obj = CommonUtil.getPersistence().get("ADSLogForwardConfigParams", new Criteria(Column.getColumn("ADSLogForwardConfigParams", "CONFIG_ID"), config_id, QueryConstants.EQUAL));
            if (!obj.isEmpty()) {
                Iterator iter = obj.getRows("ADSLogForwardConfigParams");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    map.put(row.get("PARAM_NAME").toString(), row.get("PARAM_VALUE").toString());
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "LogForwardHandler.getParams", e);
        }
    }

    /**
     * Only clears the singleton. The next getInstance builds and loads a new handler, while
     * callers holding the old reference keep its caches. A time zone set on the old instance is
     * not carried over.
     */
    public void reInitConfig() {
        try {
            instance = null;
        } catch (Exception exception) {
            logger.log(Level.INFO, "Error while reinitializing config", exception);
        }

    }

    /**
     * CATEGORIES is stored as a JSON string, so its keys are spread into separate properties
     * instead of one entry. For example, {"audit":true} under syslog1 becomes syslog1_audit=true.
     */
    private void convertHashMapToProps(HashMap<String, String> config, String forwarderName, Properties props) {
        try {
            for (Map.Entry<String, String> it : config.entrySet()) {
                String key = it.getKey();
                if (key.equals("CATEGORIES")) {
                    JSONObject obj = new JSONObject(config.get(key));
                    Iterator<String> objKeys = obj.keys();
                    while (objKeys.hasNext()) {
                        String objKey = objKeys.next();
                        props.put(forwarderName + "_" + objKey, obj.get(objKey));
                    }
                } else {
                    props.put(forwarderName + "_" + key, (String) config.get(key));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LogForwardHandler.convertHashMapToProps :", e);
        }
    }

    /**
     * Recurses into PARAMS and CATEGORIES, so their keys get the same single prefix as top-level
     * keys, without the nested name. For example, PARAMS.protocol becomes syslog1_protocol.
     */
    private void convertJSONObjectToProps(JSONObject config, String forwarderName, Properties props) {
        try {
            for (Iterator<?> it = config.keys(); it.hasNext();) {
                String key = (String) it.next();
                if (key.equals("PARAMS") || key.equals("CATEGORIES")) {
                    JSONObject paramObj = config.optJSONObject(key);
                    convertJSONObjectToProps(paramObj, forwarderName, props);
                } else {
                    props.put(forwarderName + "_" + key, config.optString(key));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LogForwardHandler.convertJSONObjectToProps :", e);
        }
    }
}
