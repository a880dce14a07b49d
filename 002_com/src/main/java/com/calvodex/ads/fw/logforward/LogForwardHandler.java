/*
 * Keeps an in-memory cache of enabled log-forwarder profiles read from the config table and its
 * parameter table, with one forwarder object per profile name created by reflection from the
 * stored class name. getInstance builds the singleton and fills the cache through init. Both write
 * paths, setLogForwarderProfile and removeSyslogConfig, call init again after a successful write,
 * and init replaces both maps. getAllConfigs and getDefaultProfiles query the database directly
 * and include disabled rows, while getLogForwarderConfig and getLogForwarderInstance answer only
 * from the cache.
 */
package com.calvodex.ads.fw.logforward;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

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
	 * Set lazily by getInstance and stays null until the first call.
	 */
	static LogForwardHandler instance=null;
	private static Logger logger=Logger.getLogger("ADSLogger");
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	TimeZone timeZone = null;
	/**
	 * Keyed by FORWARDER_NAME. A value is null when the forwarder class could not be loaded or
	 * created, and a later row with the same name overwrites an earlier one.
	 */
	HashMap<String,LogForwardInterface> logForwarderInstanceMap= new HashMap<>();
	/**
	 * Same keys as the instance map, holding the JSON view of each enabled row that init builds.
	 */
	HashMap<String,JSONObject> logForwarderConfigMap= new HashMap<>();
	public static LogForwardHandler getInstance()
	{
		if(instance==null)
		{
			instance=new LogForwardHandler();
			// Runs only on first creation. init logs its own failures, so the handler can come
			// back with empty or partly filled maps.
			instance.init();
		}
		return instance;
	}
	public TimeZone getTimeZone()
	{
		return timeZone;
	}
	public void setTimeZone(TimeZone zone)
	{
		timeZone = zone;
	}
	public JSONObject getLogForwarderConfig(String name)
	{
		// Disabled profiles also give null here, because init caches only rows with IS_ENABLED
		// true.
		return logForwarderConfigMap.containsKey(name)?logForwarderConfigMap.get(name):null;
	}
	/**
	 * Reads every config row whether it is enabled or not. On any exception it logs and returns
	 * the rows converted so far, possibly an empty array. Unlike init, it leaves out IS_DEFAULT
	 * when the column is null instead of writing false.
	 */
	public JSONArray getAllConfigs() {
        JSONArray retval = new JSONArray();
        try {

            DataObject obj = CommonUtil.getPersistence().get(LogForwardConstants.CONFIG_TABLE_NAME, (Criteria) null);
            Iterator iter = obj.getRows(LogForwardConstants.CONFIG_TABLE_NAME);
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                JSONObject json = new JSONObject();
                json.put(LogForwardConstants.HOST, row.get(LogForwardConstants.HOST).toString());
                json.put(LogForwardConstants.FORWARDER_CLASS, row.get(LogForwardConstants.FORWARDER_CLASS).toString());
                json.put(LogForwardConstants.FORWARDER_NAME, row.get(LogForwardConstants.FORWARDER_NAME).toString());
                json.put(LogForwardConstants.PORT, Integer.parseInt(row.get(LogForwardConstants.PORT).toString()));
                json.put(LogForwardConstants.CONFIG_ID, Long.parseLong(row.get(LogForwardConstants.CONFIG_ID).toString()));
                json.put(LogForwardConstants.PARAMS, getParams(Long.parseLong(row.get(LogForwardConstants.CONFIG_ID).toString())));
                if(row.get(LogForwardConstants.TYPE) != null) {
                	json.put(LogForwardConstants.TYPE, row.get(LogForwardConstants.TYPE).toString());
                }
                json.put(LogForwardConstants.IS_ENABLED, Boolean.parseBoolean(row.get(LogForwardConstants.IS_ENABLED).toString()));
                if(row.get(LogForwardConstants.IS_DEFAULT) != null) {
                	json.put(LogForwardConstants.IS_DEFAULT, Boolean.parseBoolean(row.get(LogForwardConstants.IS_DEFAULT).toString()));
                }

                retval.put(json);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO,"LogForwardHandler.getAllConfigs",e);
        }
        return retval;
	}

	private LogForwardInterface createLogForwardInstance(JSONObject config) {
		try {
			// The stored name must be a fully qualified class with a public no-argument
			// constructor that implements LogForwardInterface. A missing class, a failed
			// construction or a failed cast is logged and gives null.
			Class classobj = Class.forName(config.getString(LogForwardConstants.FORWARDER_CLASS));
			LogForwardInterface instance = (LogForwardInterface) classobj.newInstance();
			return instance;
		}
		catch(Exception e) {
			logger.log(Level.INFO,"LogForwardHandler.createLogForwardInstance",e);
			return null;
		}

	}
	/**
	 * Looks up by the config's FORWARDER_NAME and throws JSONException if that key is absent. The
	 * result can be null for a cached name whose class failed to load.
	 */
	public LogForwardInterface getLogForwarderInstance(JSONObject config) throws JSONException {
		if(logForwarderInstanceMap.containsKey(config.getString(LogForwardConstants.FORWARDER_NAME))) {
			return logForwarderInstanceMap.get(config.getString(LogForwardConstants.FORWARDER_NAME));
		}
		else {
			return null;
		}
	}
	/**
	 * The id is compared as given against CONFIG_ID. The cache is reloaded only after a successful
	 * delete, and any exception gives false with the cache unchanged.
	 */
	public boolean removeSyslogConfig(String id)
	{
		try
		{
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(LogForwardConstants.CONFIG_TABLE_NAME,LogForwardConstants.CONFIG_ID),id,QueryConstants.EQUAL));
			init();
			return true;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"LogForwardHandler.removeSyslogConfig",e);
			return false;
		}
	}
	/**
	 * Returns the names of rows marked IS_DEFAULT, including disabled ones. On error it logs and
	 * returns null instead of an empty list.
	 */
	public List<String> getDefaultProfiles()
	{
		try {
            DataObject obj = CommonUtil.getPersistence().get(LogForwardConstants.CONFIG_TABLE_NAME,
                    new Criteria(Column.getColumn(LogForwardConstants.CONFIG_TABLE_NAME, LogForwardConstants.IS_DEFAULT), true, QueryConstants.EQUAL));
            Iterator iter =  obj.getRows(LogForwardConstants.CONFIG_TABLE_NAME);
            List<String> defaultList = new ArrayList<String>();
            while(iter.hasNext()) {
            	Row row = (Row)iter.next();
                defaultList.add(row.get(LogForwardConstants.FORWARDER_NAME).toString());
            }
            return defaultList;
		}
		catch (Exception e){
            logger.log(Level.INFO,"LogForwardHandler.getDefaultProfiles",e);
            return null;

        }
	}
	/**
	 * Updates the row whose CONFIG_ID is given, or inserts a new row when CONFIG_ID is absent.
	 * FORWARDER_NAME, FORWARDER_CLASS, HOST, PORT and PARAMS are required, so a missing key throws
	 * JSONException. Exceptions are logged and rethrown, which skips the cache reload.
	 */
	public void setLogForwarderProfile(JSONObject data) throws Exception {
        try {
            boolean isNew = true;
            Row row = new Row(LogForwardConstants.CONFIG_TABLE_NAME);

            DataObject obj = new WritableDataObject();

            if (data.has(LogForwardConstants.CONFIG_ID)) {
                obj = CommonUtil.getPersistence().get(LogForwardConstants.CONFIG_TABLE_NAME, new Criteria(Column.getColumn(LogForwardConstants.CONFIG_TABLE_NAME, LogForwardConstants.CONFIG_ID), data.getLong(LogForwardConstants.CONFIG_ID), QueryConstants.EQUAL));
                row = obj.getRow(LogForwardConstants.CONFIG_TABLE_NAME);
                isNew = false;
            }

            // The insert path reads CONFIG_ID back from this row to link its parameter rows, so
            // the ID must be present on the row after this call.
            DataAccess.generateValues(row);
            row.set(LogForwardConstants.FORWARDER_NAME, data.getString(LogForwardConstants.FORWARDER_NAME));
            row.set(LogForwardConstants.FORWARDER_CLASS, data.getString(LogForwardConstants.FORWARDER_CLASS));
            row.set(LogForwardConstants.HOST, data.getString(LogForwardConstants.HOST));
            row.set(LogForwardConstants.PORT, data.getInt(LogForwardConstants.PORT));
            if(data.has(LogForwardConstants.TYPE)) {
            	row.set(LogForwardConstants.TYPE,data.getString(LogForwardConstants.TYPE));
            }
            // Defaults to true when the key is absent. New rows always get this value, but an
            // existing row's flag changes only when the key is sent.
            boolean isEnabled = data.has(LogForwardConstants.IS_ENABLED) ? data.getBoolean(LogForwardConstants.IS_ENABLED) : true;
            if(data.has(LogForwardConstants.IS_DEFAULT)) {
            	row.set(LogForwardConstants.IS_DEFAULT,data.getBoolean(LogForwardConstants.IS_DEFAULT));
            }

            // Each key of this object becomes one parameter row, and its value is read with
            // getString.
            JSONObject params = data.getJSONObject(LogForwardConstants.PARAMS);
            if (isNew) {
                row.set(LogForwardConstants.IS_ENABLED, isEnabled);
                obj.addRow(row);
                // Parameter rows go into the same DataObject as the config row, so a single add
                // call inserts the profile and its parameters together.
                for (int i = 0; i < params.names().length(); i++) {
                    Row param = new Row(LogForwardConstants.CONFIG_PARAMS_TABLE_NAME);
                    param.set(LogForwardConstants.CONFIG_ID, Long.parseLong(row.get(LogForwardConstants.CONFIG_ID).toString()));
                    param.set(LogForwardConstants.PARAM_NAME, params.names().getString(i));
                    param.set(LogForwardConstants.PARAM_VALUE, params.getString(params.names().getString(i)));
                    obj.addRow(param);
                }
                CommonUtil.getPersistence().add(obj);
            } else {
                if (data.has(LogForwardConstants.IS_ENABLED)) {
                    row.set(LogForwardConstants.IS_ENABLED, isEnabled);
                }
                // Loads the stored parameters and marks them all deleted before adding the new
                // set, so the update replaces the whole set. For example, stored {a, b} with
                // PARAMS {b, c} leaves {b, c}.
                DataObject paramObj = CommonUtil.getPersistence().get(LogForwardConstants.CONFIG_PARAMS_TABLE_NAME, new Criteria(Column.getColumn(LogForwardConstants.CONFIG_PARAMS_TABLE_NAME, LogForwardConstants.CONFIG_ID), Long.parseLong(row.get(LogForwardConstants.CONFIG_ID).toString()), QueryConstants.EQUAL));
                paramObj.deleteRows(LogForwardConstants.CONFIG_PARAMS_TABLE_NAME, new Criteria(Column.getColumn(LogForwardConstants.CONFIG_PARAMS_TABLE_NAME, LogForwardConstants.CONFIG_ID), Long.parseLong(row.get(LogForwardConstants.CONFIG_ID).toString()), QueryConstants.EQUAL));

                for (int i = 0; i < params.names().length(); i++) {
                    Row param = new Row(LogForwardConstants.CONFIG_PARAMS_TABLE_NAME);
                    param.set(LogForwardConstants.CONFIG_ID, Long.parseLong(row.get(LogForwardConstants.CONFIG_ID).toString()));
                    param.set(LogForwardConstants.PARAM_NAME, params.names().getString(i));
                    param.set(LogForwardConstants.PARAM_VALUE, params.getString(params.names().getString(i)));
                    paramObj.addRow(param);
                }
                // The parameter set is written first, then the config row.
                obj.updateRow(row);
                CommonUtil.getPersistence().update(paramObj);
                CommonUtil.getPersistence().update(obj);
            }
            // Rebuilding the cache also creates a new forwarder object for every enabled profile,
            // not only the one that changed.
            init();
        } catch (Exception e) {
            logger.log(Level.INFO,"LogForwardHandler.setLogForwarderProfile",e);
            throw e;
        }
    }
	/**
	 * Assigns fresh maps before querying, so profiles that were disabled or removed drop out. If a
	 * row fails partway through, the maps keep only the rows loaded before it.
	 */
	private void init()
	{
		try
		{
			logForwarderConfigMap= new HashMap<>();
			logForwarderInstanceMap= new HashMap<>();
			DataObject obj = CommonUtil.getPersistence().get(LogForwardConstants.CONFIG_TABLE_NAME, new Criteria(Column.getColumn(LogForwardConstants.CONFIG_TABLE_NAME, LogForwardConstants.IS_ENABLED), true, QueryConstants.EQUAL));

            Iterator iter = obj.getRows(LogForwardConstants.CONFIG_TABLE_NAME);
            while(iter.hasNext()) {
                Row row = (Row) iter.next();
                JSONObject json = new JSONObject();
                json.put(LogForwardConstants.HOST, row.get(LogForwardConstants.HOST).toString());
                json.put(LogForwardConstants.FORWARDER_CLASS, row.get(LogForwardConstants.FORWARDER_CLASS).toString());
                json.put(LogForwardConstants.FORWARDER_NAME, row.get(LogForwardConstants.FORWARDER_NAME).toString());
                json.put(LogForwardConstants.PORT, Integer.parseInt(row.get(LogForwardConstants.PORT).toString()));
                json.put(LogForwardConstants.CONFIG_ID, Long.parseLong(row.get(LogForwardConstants.CONFIG_ID).toString()));
                json.put(LogForwardConstants.PARAMS, getParams(Long.parseLong(row.get(LogForwardConstants.CONFIG_ID).toString())));
                if(row.get(LogForwardConstants.TYPE) != null) {
                	json.put(LogForwardConstants.TYPE, row.get(LogForwardConstants.TYPE).toString());
                }
                json.put(LogForwardConstants.IS_ENABLED, Boolean.parseBoolean(row.get(LogForwardConstants.IS_ENABLED).toString()));
                // A null IS_DEFAULT is stored as false, so cached configs always carry the key.
                json.put(LogForwardConstants.IS_DEFAULT, row.get(LogForwardConstants.IS_DEFAULT) != null && Boolean.parseBoolean(row.get(LogForwardConstants.IS_DEFAULT).toString()));

                logForwarderConfigMap.put(row.get(LogForwardConstants.FORWARDER_NAME).toString(),json);
                // A null from a failed creation is stored, so the name stays in the map with no
                // usable instance.
                logForwarderInstanceMap.put(row.get(LogForwardConstants.FORWARDER_NAME).toString(),createLogForwardInstance(json));

            }
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"LogForwardHandler.init",e);
		}
	}
	/**
	 * Returns an empty object when the profile has no parameter rows or the query fails. Every
	 * value is stored as a string, and a repeated PARAM_NAME keeps the last row read.
	 */
	public JSONObject getParams(long config_id)
	{
		JSONObject params = new JSONObject();
		try {
			DataObject obj =  CommonUtil.getPersistence().get(LogForwardConstants.CONFIG_PARAMS_TABLE_NAME,new Criteria(Column.getColumn(LogForwardConstants.CONFIG_PARAMS_TABLE_NAME,LogForwardConstants.CONFIG_ID),config_id,QueryConstants.EQUAL));
            if(!obj.isEmpty()) {
                Iterator iter = obj.getRows(LogForwardConstants.CONFIG_PARAMS_TABLE_NAME);
                while(iter.hasNext()) {
                    Row row = (Row)iter.next();
                    params.put(row.get(LogForwardConstants.PARAM_NAME).toString(),row.get(LogForwardConstants.PARAM_VALUE).toString());
                }
            }
		}
		catch(Exception e) {
			logger.log(Level.INFO,"LogForwardHandler.getParams",e);
		}
		return params;
	}
}
