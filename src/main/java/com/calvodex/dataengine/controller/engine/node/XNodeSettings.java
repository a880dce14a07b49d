package com.calvodex.dataengine.controller.engine.node;

import com.calvodex.adap.dataengine.commons.utils.Setting;

/**
 * Conf keys and defaults for one XNode. In the file each key is prefixed by the node index. The
 * two legacy migration statuses change at runtime, so they are the only settings that can be set
 * more than once.
 */
public class XNodeSettings {
	public final Setting<String> xnode_host=Setting.stringSetOnceSetting("xnode.host", "localhost");
	public final Setting<String> xnode_location=Setting.stringSetOnceSetting("xnode.location", "location");
	public final Setting<String> xnode_service_name=Setting.stringSetOnceSetting("xnode.service_name", "CalvoDex_DataEngine_XNode");
	public final Setting<String> xnode_connector_type=Setting.stringSetOnceSetting("xnode.connector.type", "tcp");
	public final Setting<Integer> xnode_connector_port=Setting.intSetOnceSetting("xnode.connector.port", 33335);
	/**
	 * Username and password have no default; they stay null unless the conf gives them.
	 */
	public final Setting<String> xnode_connector_username=Setting.stringSetOnceSetting("xnode.connector.username", null);
	public final Setting<String> xnode_connector_password=Setting.stringSetOnceSetting("xnode.connector.password", null);
	/**
	 * Defaults to the processor count of the machine running this code, not of the node's host;
	 * the Netty worker count below defaults to twice that.
	 */
	public final Setting<Integer> xnode_connector_worker_count=Setting.intSetOnceSetting("xnode.connector.worker_count", Runtime.getRuntime().availableProcessors());
	public final Setting<Integer> xnode_connector_request_timeout=Setting.intSetOnceSetting("xnode.connector.request_timeout", 60000);
	public final Setting<Integer> xnode_connector_authentication_timeout=Setting.intSetOnceSetting("xnode.connector.authentication_timeout", 30000);
	public final Setting<Boolean> xnode_connector_tcp_blocking_client=Setting.boolSetOnceSetting("xnode.connector.tcp.blocking_client", false);
	public final Setting<Boolean> xnode_connector_tcp_keep_alive=Setting.boolSetOnceSetting("xnode.connector.tcp.keep_alive", true);
	public final Setting<Boolean> xnode_connector_tcp_no_delay=Setting.boolSetOnceSetting("xnode.connector.tcp.no_delay", true);
	public final Setting<Boolean> xnode_connector_tcp_reuse_address=Setting.boolSetOnceSetting("xnode.connector.tcp.reuse_address", true);
	public final Setting<Integer> xnode_connector_tcp_netty_worker_count=Setting.intSetOnceSetting("xnode.connector.tcp.netty.worker_count", Runtime.getRuntime().availableProcessors() * 2);
	public final Setting<Integer> xnode_connector_tcp_json_decode_size_mb=Setting.intSetOnceSetting("xnode.connector.tcp.json_decode_size_mb", 100);
	public final Setting<Boolean> xnode_dr_sync_onstartup=Setting.boolSetOnceSetting("xnode.dr.sync_on_startup", true);
	/**
	 * Both start at NOT_STARTED. These two use stringSetting rather than the set-once form, which
	 * is what lets them be written again as the migration moves on.
	 */
	public final Setting<String> xnode_dr_migrate_legacy_conf_status=Setting.stringSetting("xnode.dr.migrate_legacy_conf_status", "NOT_STARTED");
	public final Setting<String> xnode_dr_migrate_legacy_data_status=Setting.stringSetting("xnode.dr.migrate_legacy_data_status", "NOT_STARTED");
}
