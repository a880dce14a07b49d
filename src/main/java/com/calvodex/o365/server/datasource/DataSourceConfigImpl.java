/*
 * Base DataSourceConfig that turns a fetched DataObject into a JSON description of one data source
 * and leaves getDataReader to concrete subclasses. Table and key names come unqualified from the
 * DataSourceConstants superclass.
 */
package com.calvodex.o365.server.datasource;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import java.util.List;

import org.json.JSONObject;

public abstract class DataSourceConfigImpl extends DataSourceConstants implements DataSourceConfig {

	protected Long configId;

	protected List<Long> defaultConfigIds;

	protected ADSResourceBundle rb;

	protected DataSourceConfigImpl() {

	}

	protected DataSourceConfigImpl(ADSResourceBundle rb) {
		this.rb = rb;
	}

	protected DataSourceConfigImpl(Long configId) {
		this.configId = configId;
	}

	@Override
	public void setDefaultConfigIds(List<Long> defaultConfigId) {
		this.defaultConfigIds = defaultConfigId;

	}

	@Override
	public JSONObject getConfiguration(DataObject dObj) throws Exception {
		JSONObject config = new JSONObject();

		Row r = dObj.getFirstRow(DS_TABLE);
		config.put(CONFIG_ID, r.get(DATA_SOURCE_CONFIG_ID));
		config.putOpt(CONFIG_NAME, r.get(CONFIG_NAME) != null ? (String) r.get(CONFIG_NAME) : null);
		config.putOpt("DISPLAY_NAME", r.get("DISPLAY_NAME") != null ? rb.getString((String) r.get("DISPLAY_NAME")) : null);
		config.put(CONFIG_DESC, r.get(CONFIG_DESC));
		config.put(CREATED_BY, r.get(CREATED_BY));

		r = dObj.getFirstRow(DATA_SOURCE_TYPES);
		config.put("NAME", r.get("NAME"));

		return config;
	}

	@Override
	public JSONObject getConfiguration() {
		return null;
	}

	@Override
	public void getConfiguration(JSONObject jObj) {

	}

}
