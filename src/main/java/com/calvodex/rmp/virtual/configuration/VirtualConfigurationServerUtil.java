package com.calvodex.rmp.virtual.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.rmp.virtual.VirtualMachineUtil;

import org.json.JSONObject;

/**
 * The configured virtual environments: their servers (RMPVirtualServers, vCenters and hosts), the
 * containers found on them (RMPVirtualInventory: data centers, clusters, vApps) and their virtual
 * machines (RMPVirtualMachines).
 */
public class VirtualConfigurationServerUtil {

	private static final String SERVERS_TABLE = "RMPVirtualServers";
	private static final String INVENTORY_TABLE = "RMPVirtualInventory";
	private static final String MACHINES_TABLE = "RMPVirtualMachines";

	/**
	 * Usage figures of the virtual environment for the usage tracker: no_of_servers, vcenters,
	 * hosts, unconfigured_hosts, datacenter, cluster, vApp, vms, license_subscribed, licensed_hosts
	 * and star_vms.
	 */
	public static JSONObject updateMETracker(int virtualEnvironment) throws Exception {
		JSONObject data = new JSONObject();
		Criteria vcenters = new Criteria(Column.getColumn(SERVERS_TABLE, "SERVER_TYPE"), "VCENTER", QueryConstants.EQUAL);
		Criteria hosts = new Criteria(Column.getColumn(SERVERS_TABLE, "SERVER_TYPE"), "HOST", QueryConstants.EQUAL);
		// Licensed hosts are servers with SERVER_TYPE HOST and IS_LICENSED true.
		int licensedHosts = VirtualMachineUtil.count(SERVERS_TABLE, virtualEnvironment, hosts.and(new Criteria(Column.getColumn(SERVERS_TABLE, "IS_LICENSED"), true, QueryConstants.EQUAL)));
		// Each figure is a separate query, and count limits every one of them to the environment.
		data.put("no_of_servers", VirtualMachineUtil.count(SERVERS_TABLE, virtualEnvironment, null));
		data.put("vcenters", VirtualMachineUtil.count(SERVERS_TABLE, virtualEnvironment, vcenters));
		data.put("hosts", VirtualMachineUtil.count(SERVERS_TABLE, virtualEnvironment, hosts));
		// Unconfigured hosts are hosts whose IS_CONFIGURED is false.
		data.put("unconfigured_hosts", VirtualMachineUtil.count(SERVERS_TABLE, virtualEnvironment, hosts.and(new Criteria(Column.getColumn(SERVERS_TABLE, "IS_CONFIGURED"), false, QueryConstants.EQUAL))));
		data.put("datacenter", VirtualMachineUtil.count(INVENTORY_TABLE, virtualEnvironment, new Criteria(Column.getColumn(INVENTORY_TABLE, "OBJECT_TYPE"), "DATACENTER", QueryConstants.EQUAL)));
		data.put("cluster", VirtualMachineUtil.count(INVENTORY_TABLE, virtualEnvironment, new Criteria(Column.getColumn(INVENTORY_TABLE, "OBJECT_TYPE"), "CLUSTER", QueryConstants.EQUAL)));
		data.put("vApp", VirtualMachineUtil.count(INVENTORY_TABLE, virtualEnvironment, new Criteria(Column.getColumn(INVENTORY_TABLE, "OBJECT_TYPE"), "VAPP", QueryConstants.EQUAL)));
		data.put("vms", VirtualMachineUtil.count(MACHINES_TABLE, virtualEnvironment, null));
		// This is true as soon as one host is licensed.
		data.put("license_subscribed", licensedHosts > 0);
		data.put("licensed_hosts", licensedHosts);
		data.put("star_vms", VirtualMachineUtil.count(MACHINES_TABLE, virtualEnvironment, new Criteria(Column.getColumn(MACHINES_TABLE, "IS_STARRED"), true, QueryConstants.EQUAL)));
		return data;
	}
}
