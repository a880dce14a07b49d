/*
 * Holds one Elastic node's settings as Setting objects, each pairing a property key with a default
 * value. ElasticNode.build fills them, either from index-prefixed properties or from explicit
 * values. initDefaultSettings applies defaults to part of them.
 */
package com.calvodex.dataengine.controller.engine.node;

import com.calvodex.adap.dataengine.commons.utils.Setting;

public class ElasticNodeSettings {
	/**
	 * Key suffixes only: ElasticNode.build prefixes them with the node index and a dot, e.g.
	 * "1.elastic.connector.rest.port".
	 */
	public static final String ELASTIC_HOST_KEY="elastic.host";
	public static final String ELASTIC_LOCATION_KEY="elastic.location";
	public static final String ELASTIC_SERVICE_NAME_KEY="elastic.service_name";
	public static final String ELASTIC_CONNECTOR_TYPE_KEY="elastic.connector.type";
	public static final String ELASTIC_CONNECTOR_REST_PORT_KEY="elastic.connector.rest.port";
	public static final String ELASTIC_DR_SYNC_ONSTARTUP_KEY="elastic.dr.sync.on_startup";
	
	/**
	 * Each field comes from a stringSetOnceSetting, intSetOnceSetting or boolSetOnceSetting
	 * factory, with its key and default.
	 */
	public final Setting<String> elastic_host=Setting.stringSetOnceSetting(ELASTIC_HOST_KEY, "localhost");
	public final Setting<String> elastic_location=Setting.stringSetOnceSetting(ELASTIC_LOCATION_KEY, "location");
	public final Setting<String> elastic_service_name=Setting.stringSetOnceSetting(ELASTIC_SERVICE_NAME_KEY, "CalvoDex_ADAudit_Plus_DataEngine_Elastic_Node");
	public final Setting<String> elastic_connector_type=Setting.stringSetOnceSetting(ELASTIC_CONNECTOR_TYPE_KEY, "rest");
	public final Setting<Integer> elastic_connector_rest_port=Setting.intSetOnceSetting(ELASTIC_CONNECTOR_REST_PORT_KEY, 9200);
	public final Setting<Boolean> elastic_dr_sync_onstartup=Setting.boolSetOnceSetting(ELASTIC_DR_SYNC_ONSTARTUP_KEY, true);
	
	/**
	 * Applies defaults to host, connector type, REST port and the sync flag; location and service
	 * name are not touched here.
	 */
	public void initDefaultSettings() {
		this.elastic_host.set(this.elastic_host.<String>getDefaultValue());
		this.elastic_connector_type.set(this.elastic_connector_type.<String>getDefaultValue());
		this.elastic_connector_rest_port.set(this.elastic_connector_rest_port.<Integer>getDefaultValue());
		this.elastic_dr_sync_onstartup.set(this.elastic_dr_sync_onstartup.<Boolean>getDefaultValue());
	}
}
