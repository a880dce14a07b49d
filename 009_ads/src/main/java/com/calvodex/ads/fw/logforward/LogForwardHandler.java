/*
 * Keeps log forwarder profiles from the ADSLogForwardConfig and ADSLogForwardConfigParams tables
 * in two in-memory maps keyed by FORWARDER_NAME. init rebuilds both maps from the database and
 * creates one forwarder object per row by reflection from FORWARDER_CLASS. The methods that save
 * or delete a profile write to the tables first and then call init. setLogForwarderProfile and
 * removeSyslogConfig also ask ClusterUtil to reinitialize the other nodes when clustering is
 * active. setValidLogForwarderProfile checks that the destination can be reached before saving
 * through setLogForwarderProfile.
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
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogForwardHandler {
    /**
     * Lazily created singleton. reInitConfig clears it, so the next getInstance builds a new
     * handler and reloads everything.
     */
    static LogForwardHandler instance = null;

    private static Logger logger = Logger.getLogger("ADSLogger");
    TimeZone timeZone = null;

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
        this.timeZone = zone;
    }

    /**
     * Both maps are keyed by FORWARDER_NAME. If two rows share a name, the later row read
     * overwrites the earlier one. init replaces the maps wholesale instead of clearing them.
     */
    HashMap<String, LogForwardInterface> logForwarderInstanceMap = new HashMap<String, LogForwardInterface>();
    HashMap<String, JSONObject> logForwarderConfigMap = new HashMap<String, JSONObject>();

    /**
     * Served from the cache built by init, so changes made directly in the database appear only
     * after init runs again.
     */
    public JSONObject getLogForwarderConfig(String name) {
        return logForwarderConfigMap.containsKey(name) ? logForwarderConfigMap.get(name) : null;
    }

    /**
     * Reads the database directly instead of the cache, building the same JSON shape as init. An
     * exception on any row ends the loop, and the rows read so far are still returned.
     */
    public JSONArray getAllConfigs() {
        JSONArray retval = new JSONArray();
        try {
            DataObject obj = CommonUtil.getPersistence().get("ADSLogForwardConfig", (Criteria) null);
            Iterator iter = obj.getRows("ADSLogForwardConfig");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                JSONObject json = new JSONObject();
                json.put("HOST", row.get("HOST").toString());
                json.put("FORWARDER_CLASS", row.get("FORWARDER_CLASS").toString());
                json.put("FORWARDER_NAME", row.get("FORWARDER_NAME").toString());
                json.put("PORT", Integer.parseInt(row.get("PORT").toString()));
                json.put("CONFIG_ID", Long.parseLong(row.get("CONFIG_ID").toString()));
                json.put("PARAMS", getParams(Long.parseLong(row.get("CONFIG_ID").toString())));
                json.put("TYPE", row.get("TYPE").toString());
                json.put("IS_ENABLED", Boolean.parseBoolean(row.get("IS_ENABLED").toString()));
                if(row.get("IS_DEFAULT") != null) {
                 json.put("IS_DEFAULT", Boolean.parseBoolean(row.get("IS_DEFAULT").toString()));
                }
                retval.put(json);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "LogForwardHandler.getAllConfigs", e);
        }
        return retval;

    }

    /**
     * Loads the class without running its static initializers. asSubclass rejects a class that
     * does not implement LogForwardInterface. newInstance needs an accessible no-argument
     * constructor. Any such failure returns null, and init stores that null in the instance map.
     */
    private LogForwardInterface createLogForwardInstance(JSONObject config) {
        try {
            Class<? extends LogForwardInterface> classobj = Class.forName(config.optString("FORWARDER_CLASS", null), false, LogForwardHandler.class.getClassLoader()).asSubclass(LogForwardInterface.class);
            LogForwardInterface instance = classobj.newInstance();
            return instance;
        } catch (Exception e) {
            logger.log(Level.INFO, "LogForwardHandler.createLogForwardInstance", e);
        }
        return null;
    }

    /**
     * Only FORWARDER_NAME in the passed config is used. Null comes back both for an unknown name
     * and for a name whose class could not be instantiated.
     */
    public LogForwardInterface getLogForwarderInstance(JSONObject config) throws JSONException {
        if (logForwarderInstanceMap.containsKey(config.optString("FORWARDER_NAME", null))) {
            return logForwarderInstanceMap.get(config.optString("FORWARDER_NAME", null));
        } else {
            return null;
        }

    }

    /**
     * Deletes by CONFIG_ID and returns true even when no row matched. false is returned only when
     * the delete or the reload throws.
     */
    public boolean removeSyslogConfig(Long id) {
        try {
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSLogForwardConfig", "CONFIG_ID"), id, QueryConstants.EQUAL));
            init();
            if (ClusterUtil.isClusteringEnabledAndActive()) {
                ClusterUtil.reInitLogForwarderInCluster();
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "LogForwardHandler.removeSyslogConfig", e);
        }
        return false;
    }

    /**
     * Returns an empty list when no profile is marked default, but null when the query fails, so
     * callers must handle both.
     */
    public List<String> getDefaultProfiles() {
        try {
            DataObject obj = CommonUtil.getPersistence().get("ADSLogForwardConfig", new Criteria(Column.getColumn("ADSLogForwardConfig", "IS_DEFAULT"), true, QueryConstants.EQUAL));
            Iterator iter = obj.getRows("ADSLogForwardConfig");
            ArrayList<String> defaultList = new ArrayList<String>();
            while(iter.hasNext()) {
               Row row = (Row) iter.next();
               defaultList.add(row.get("FORWARDER_NAME").toString());
            }
            return defaultList;
        } catch(Exception e) {
           logger.log(Level.INFO, "LogForwardHandler.getDefaultProfiles", e);
        }
        return null;
    }

    /**
     * Sets IS_ENABLED for every named profile with one bulk update. It then patches the cached
     * JSON in place, so the cache matches the database without a full init.
     */
    public void enableDisableProfiles(String profilearray[], boolean action) {
        try {
            UpdateQuery upQ = new UpdateQueryImpl("ADSLogForwardConfig");
            Criteria c1 = new Criteria(Column.getColumn("ADSLogForwardConfig","FORWARDER_NAME"),profilearray,QueryConstants.IN);
            upQ.setUpdateColumn("IS_ENABLED", action);
            upQ.setCriteria(c1);
            // DataAccess.update is static, so the reflective invoke passes null as the target
            // object.
            Class aClass = Class.forName("com.adventnet.persistence.DataAccess");
            Method method = aClass.getMethod("update", UpdateQuery.class);
            method.invoke(null, upQ);
            for(int i=0; i<profilearray.length; i++) {
                logForwarderConfigMap.get(profilearray[i]).put("IS_ENABLED",action);
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "LogForwardHandler.enableDisableProfiles", e);
        }
    }

    /**
     * getRow returns the first matching row or null. So this is true as soon as one named profile
     * is enabled, and false on any error.
     */
    public boolean isAnyProfileEnabled(String profilearray[]) {
        try {
            Criteria c1 = new Criteria(Column.getColumn("ADSLogForwardConfig", "FORWARDER_NAME"), profilearray, QueryConstants.IN);
            Criteria c2 = new Criteria(Column.getColumn("ADSLogForwardConfig", "IS_ENABLED"), true, QueryConstants.EQUAL);
            Criteria c = c1.and(c2);
            DataObject obj = CommonUtil.getPersistence().get("ADSLogForwardConfig", c);
            Row r = obj.getRow("ADSLogForwardConfig");
            if(r == null) {
                return false;
            }
            else {
                return true;
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "LogForwardHandler.isProfilesEnabled", e);
        }
        return false;
    }

    /**
     * Creates a profile when data has no CONFIG_ID, and otherwise edits the stored row with that
     * ID. The caller's PARAMS object replaces the whole set of parameter rows. Afterwards the
     * caches and the cluster nodes are reloaded. Any exception is logged and rethrown to the
     * caller.
     */
    public void setLogForwarderProfile(JSONObject data) throws Exception {
        try {
            Row row = new Row("ADSLogForwardConfig");
            DataObject obj = new WritableDataObject();
            boolean isNew = true;
            if (data.has("CONFIG_ID")) {
                obj = CommonUtil.getPersistence().get("ADSLogForwardConfig", new Criteria(Column.getColumn("ADSLogForwardConfig", "CONFIG_ID"), data.getLong("CONFIG_ID"), QueryConstants.EQUAL));
                row = obj.getRow("ADSLogForwardConfig");
                isNew = false;
            }


            // Fills in the generated column values, so a new row has its CONFIG_ID before the
            // parameter rows below copy it.
            DataAccess.generateValues(row);
            row.set("FORWARDER_NAME", data.optString("FORWARDER_NAME", null));
            row.set("FORWARDER_CLASS", data.optString("FORWARDER_CLASS", null));
            row.set("HOST", data.optString("HOST", null));
            row.set("PORT", data.getInt("PORT"));
            if(data.has("TYPE")) {
              row.set("TYPE", data.optString("TYPE", null));
            }
            // A missing IS_ENABLED counts as enabled. For an existing profile, though, the stored
            // flag changes only when the key is present.
            boolean isEnabled = data.has("IS_ENABLED") ? data.getBoolean("IS_ENABLED") : true;

            if(data.has("IS_DEFAULT")) {
               row.set("IS_DEFAULT",data.getBoolean("IS_DEFAULT"));
            }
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
                CommonUtil.getPersistence().add(obj);
                // The generated CONFIG_ID is written back into the caller's data as a string, so
                // the caller can find the new profile.
                data.put("CONFIG_ID", row.get("CONFIG_ID").toString());
            } else {
                if (data.has("IS_ENABLED")) {
                    row.set("IS_ENABLED", isEnabled);
                }
                DataObject paramObj = CommonUtil.getPersistence().get("ADSLogForwardConfigParams", new Criteria(Column.getColumn("ADSLogForwardConfigParams", "CONFIG_ID"), Long.parseLong(row.get("CONFIG_ID").toString()), QueryConstants.EQUAL));
                String authToken = null;
                // For splunkForward, the stored authenticationToken is kept unless the request
                // supplies a non-empty one. Sending a blank token while editing therefore keeps
                // the old token.
                if(data.optString("FORWARDER_NAME").equals("splunkForward")) {
                   Row authTokenRow = paramObj.getRow("ADSLogForwardConfigParams", new Criteria(Column.getColumn("ADSLogForwardConfigParams", "PARAM_NAME"), "authenticationToken", QueryConstants.EQUAL));
                   authToken = (String)authTokenRow.get("PARAM_VALUE");
                   if(!params.optString("authenticationToken").equals("")) {
                       authToken = params.optString("authenticationToken", null);
                   }
                }
                // All old parameter rows are removed before the new ones are added. Any parameter
                // left out of PARAMS is dropped from the profile.
                paramObj.deleteRows("ADSLogForwardConfigParams", new Criteria(Column.getColumn("ADSLogForwardConfigParams", "CONFIG_ID"), Long.parseLong(row.get("CONFIG_ID").toString()), QueryConstants.EQUAL));
                for (int i = 0; i < params.names().length(); i++) {
                    Row param = new Row("ADSLogForwardConfigParams");
                    param.set("CONFIG_ID", Long.parseLong(row.get("CONFIG_ID").toString()));
                    param.set("PARAM_NAME", params.names().optString(i, null));
                    if(data.optString("FORWARDER_NAME").equals("splunkForward") && (params.names().optString(i)).equals("authenticationToken")) {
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
            // Reloading after the write makes the cached maps and forwarder instances match the
            // saved profile.
            init();
            if (ClusterUtil.isClusteringEnabledAndActive()) {
                ClusterUtil.reInitLogForwarderInCluster();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "LogForwardHandler.setLogForwarderProfile", e);
            throw e;
        }
    }

    /**
     * Turns IS_ENABLED off for one CONFIG_ID and reloads the caches. An unknown ID does nothing.
     * Errors are logged and rethrown.
     */
    public void disableLogForwarderProfile(Long config_id) throws Exception {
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
     * Checks the destination only for enabled profiles. For any protocol other than UDP, it opens
     * and closes a TCP socket to HOST:PORT. For UDP (matched in any case), it calls
     * InetAddress.isReachable with a 10000 ms timeout. A failed lookup, connection or reachability
     * check is rethrown as an Exception with the message "HostNotFoundException". In that case
     * nothing is saved.
     */
    public void setValidLogForwarderProfile(JSONObject data) throws Exception {
        try {
            boolean isEnabled = data.has("IS_ENABLED") ? data.getBoolean("IS_ENABLED") : true;
            boolean isDestinationReachable = true;
            JSONObject params = data.getJSONObject("PARAMS");
            if (isEnabled) {
                try {
                    InetAddress ipAddress = InetAddress.getByName(data.optString("HOST", null));
                    if (!params.optString("protocol").equalsIgnoreCase("UDP")) {
                        int port = data.getInt("PORT");
                        // Connection test only; the socket is not reused
                        new Socket(ipAddress, port).close();
                    } else {
                        if (!ipAddress.isReachable(10000)) {
                            throw new Exception("HostNotFoundException");
                        }
                    }
                } catch (Exception ex) {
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
     * Synchronized so that two reloads cannot interleave their writes into the maps. New empty
     * maps are assigned first. If the query fails, the caches stay empty. If a row fails partway,
     * only the rows read before it are cached.
     */
    private synchronized void init() {
        try {
            logForwarderConfigMap = new HashMap<String, JSONObject>();
            logForwarderInstanceMap = new HashMap<String, LogForwardInterface>();
            DataObject obj = CommonUtil.getPersistence().get("ADSLogForwardConfig", (Criteria) null);
            Iterator iter = obj.getRows("ADSLogForwardConfig");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                JSONObject json = new JSONObject();
                json.put("HOST", row.get("HOST").toString());
                json.put("FORWARDER_CLASS", row.get("FORWARDER_CLASS").toString());
                json.put("FORWARDER_NAME", row.get("FORWARDER_NAME").toString());
                json.put("PORT", Integer.parseInt(row.get("PORT").toString()));
                json.put("CONFIG_ID", Long.parseLong(row.get("CONFIG_ID").toString()));
                json.put("PARAMS", getParams(Long.parseLong(row.get("CONFIG_ID").toString())));
                json.put("TYPE", row.get("TYPE").toString());
                json.put("IS_ENABLED", Boolean.parseBoolean(row.get("IS_ENABLED").toString()));
                // IS_DEFAULT may be null in the table, so it is copied only when present.
                if (row.get("IS_DEFAULT") != null) {
                    json.put("IS_DEFAULT", Boolean.parseBoolean(row.get("IS_DEFAULT").toString()));
                }
                logForwarderConfigMap.put(row.get("FORWARDER_NAME").toString(), json);
                logForwarderInstanceMap.put(row.get("FORWARDER_NAME").toString(), createLogForwardInstance(json));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "LogForwardHandler.init", e);
        }
    }

    /**
     * Collects one profile's parameters as name-to-string pairs. It returns an empty object when
     * there are none or when the query fails.
     */
    public JSONObject getParams(long config_id) {
        JSONObject params = new JSONObject();
        try {
            DataObject obj = CommonUtil.getPersistence().get("ADSLogForwardConfigParams", new Criteria(Column.getColumn("ADSLogForwardConfigParams", "CONFIG_ID"), config_id, QueryConstants.EQUAL));
            if (!obj.isEmpty()) {
                Iterator iter = obj.getRows("ADSLogForwardConfigParams");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    params.put(row.get("PARAM_NAME").toString(), row.get("PARAM_VALUE").toString());
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "LogForwardHandler.getParams", e);
        }
        return params;
    }

    /**
     * Only drops the singleton reference. Code that still holds the old handler keeps its old
     * maps. The new handler starts with a null timeZone.
     */
    public void reInitConfig() {
        try {
            instance = null;
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while reinitializing config", e);
        }
    }

}
