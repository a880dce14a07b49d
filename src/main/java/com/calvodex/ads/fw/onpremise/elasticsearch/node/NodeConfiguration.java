/*
 * Holds the connection, placement and role settings of one Elasticsearch node and mirrors them
 * into the ADSESNodeDetails table. The full constructor derives the node name and component from
 * the product's tag name and may rewrite a Linux directory. That node name then keys most
 * single-column updates. addToDatabase inserts the row, and the updateDB overloads and status
 * helpers change one column at a time. deleteFromDatabase and updateCredentialsInDB instead select
 * rows by host name. Persistence failures are logged and turned into false or a Failed response
 * rather than thrown.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.node;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeConfiguration {
	public static Logger logger = Logger.getLogger("ESLogger");

	/**
	 * userName starts empty while password, domain, directory, hostName and os start null, so the
	 * no-argument constructor leaves them unset until the setters run.
	 */
	private String userName = "";
	private String password, domain, directory, hostName, os;
	private String productName;
	private String nodeName;
	private String component;
	/**
	 * Heap size defaults to 2.0 and is stored in JVM_HEAP_SIZE by addToDatabase.
	 */
	private Float heapSize = 2.0f;
	private String remoteProductIP = "";

	/**
	 * Both ports stay -1 until a constructor or setter gives them a value.
	 */
	private int tcpPort = -1;
	private int remoteProductTcpPort = -1;

	private Boolean isMaster = false;
	private Boolean isData = true;
	private Boolean isIngest = false;
	private Boolean requireJre = false;

	/**
	 * When false, updateStatus(String) skips its database write and reports true.
	 */
	private boolean updateStatus = true;
	private boolean successfulStart = false;
	private boolean forceDelete = false;

	public NodeConfiguration() {
	}

	public NodeConfiguration(String hostName, String userName, String password, String os, String domain, String directory, int tcpPort, String productName) {
		this.userName = userName;
		this.hostName = hostName;
		this.password = password;
		this.os = os;
		this.domain = domain;
		this.directory = directory;
		this.tcpPort = tcpPort;
		// os and directory must be non-null here. A Linux directory with no "home" anywhere in it
		// is moved under the user's home: user "es" with "/opt/es" gives "/home/es/opt/es", while
		// "/home/es/data" is kept as is.
		if (os.equalsIgnoreCase("Linux") && !directory.contains("home")) {
			this.directory = "/home/" + userName + this.directory;
		}
		this.productName = productName;
		// Commas in the tag name become hyphens before the host is appended, so tag "A,B" on host
		// "h1" gives node name "A-B-h1"; the component keeps the raw tag with its commas.
		this.nodeName = ESClusterUtil.getTagName(productName).replace(",", "-") + "-" + hostName;
		this.component = ESClusterUtil.getTagName(productName);
	}

	/**
	 * Updates this node's own row, selected by its derived NODE_NAME value.
	 */
	public boolean updateDB(String columnName, Object columnValue) {
		return updateDB("ADSESNodeDetails", "NODE_NAME", nodeName, columnName, columnValue);
	}

	/**
	 * Sets one column on the rows of tableName picked by the criteria on criteriaColumnName. Any
	 * failure is logged and gives false, so callers learn of success only from the return value.
	 */
	public static boolean updateDB(String tableName, String criteriaColumnName, Object criteriaColumnValue, String columnName, Object columnValue) {
		try {
			UpdateQuery upQuery = new UpdateQueryImpl(tableName);
			upQuery.setCriteria(new Criteria(Column.getColumn(tableName, criteriaColumnName), criteriaColumnValue, 0));
			upQuery.setUpdateColumn(columnName, columnValue);
			CommonUtil.getPersistenceLite().update(upQuery);
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return false;
	}

	public boolean isNodeReachable() {
		try {
			InetAddress inet = InetAddress.getByName(hostName);
			// Waits up to 10000 ms for the host to answer.
			boolean status = inet.isReachable(10000);

			// fall back to an external ping when the reachability check fails
			if (!status) {
				// An ESUtils.ping result of 0 counts as reachable.
				status = ESUtils.ping(hostName) == 0;
			}

			return status;
		} catch (IOException ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Inserts a new row for this node marked as loading, non-master and not yet successful, with
	 * IP filled from the host name; no check for an existing row is made first.
	 */
	public boolean addToDatabase() {
		try {
			logger.info("Adding ESStarter in ESNodeDetails Table");
			DataObject dObj = new WritableDataObject();
			Row newRow = new Row("ADSESNodeDetails");
			newRow.set("HOST_NAME", getHostName());
			newRow.set("DOMAIN_NAME", getDomain());
			newRow.set("USER_NAME", getUserName());
			newRow.set("PASSWORD", getPassword());
			newRow.set("OS", getOS());
			newRow.set("IP", getHostName());
			newRow.set("DIRECTORY", getDirectory());
			newRow.set("STATUS", "ads.elasticsearch.node.loading_initiated");
			newRow.set("TCP_PORT", getTcpPort());
			newRow.set("NODE_NAME", getNodeName());
			newRow.set("PRODUCT_NAME", getProductName());
			newRow.set("IS_MASTER", false);
			newRow.set("NOTIFIED_FOR_STATUS", false);
			newRow.set("NOTIFIED_FOR_STORAGE", false);
			newRow.set("JVM_HEAP_SIZE", getHeapSize());
			newRow.set("IS_SUCCESSFUL", false);
			dObj.addRow(newRow);
			CommonUtil.getPersistenceLite().add(dObj);
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return false;
	}

	public boolean deleteFromDatabase() {
		try {
			logger.log(Level.INFO, "Deleting ESStarter initiated : Host - {0} ESStarter - {1}", new Object[] { getHostName(), getNodeName() });
			DeleteQuery deleteQuery = new DeleteQueryImpl("ADSESNodeDetails");
			// Deletes by host name and IS_MASTER false, not by node name, so every non-master row
			// of this host is removed, whichever product it belongs to.
			Criteria criteria = new Criteria(Column.getColumn("ADSESNodeDetails", "HOST_NAME"), hostName, 0, false)
					.and(Column.getColumn("ADSESNodeDetails", "IS_MASTER"), false, 0);
			deleteQuery.setCriteria(criteria);
			CommonUtil.getPersistenceLite().delete(deleteQuery);
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while Deleting host from database", e.getMessage());
		}
		return false;
	}

	public JSONObject getChangedProperties(NodeConfiguration oldNode) throws JSONException {
		JSONObject changedProps = new JSONObject();
		// User names are compared ignoring case but passwords exactly, so "Admin"/"pw" against
		// "admin"/"pw" is not a credential change.
		changedProps.put("IS_CREDENTIAL_CHANGED", (!getUserName().equalsIgnoreCase(oldNode.getUserName()) || !getPassword().equals(oldNode.getPassword())));
		changedProps.put("IS_TCP_PORT_CHANGED", getTcpPort() != oldNode.getTcpPort());
		changedProps.put("IS_DESTINATION_CHANGED", !getDirectory().equals(oldNode.getDirectory()));
		return changedProps;
	}

	public JSONObject checkTCPPort() throws JSONException {
		// With a free port the response carries STATUS "Success" and the port number; otherwise it
		// is a Failed response carrying the port-unavailable error.
		if (PersistenceUtil.isPortFree(getTcpPort(), getHostName())) {
			JSONObject obj = new JSONObject();
			obj.put("STATUS", "Success");
			obj.put("PORT", getTcpPort());
			return obj;
		}
		return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.PORT_NOT_AVAILABLE.getError());
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getDomain() {
		return domain;
	}

	public String getDirectory() {
		return directory;
	}

	public String getHostName() {
		return hostName;
	}

	public String getHostNameWithDomain() {
		// Joins domain and host with one backslash: "CORP" and "h1" give "CORP\h1".
		return domain + "\\" + hostName;
	}

	public String getOS() {
		return os;
	}

	public Boolean getIsMaster() {
		return isMaster;
	}

	public Boolean getIsData() {
		return isData;
	}

	public Boolean getIsIngest() {
		return isIngest;
	}

	public Boolean getRequireJre() {
		return requireJre;
	}

	public int getTcpPort() {
		return tcpPort;
	}

	public String getProductName() {
		return productName;
	}

	public String getRemoteProductIP() {
		return remoteProductIP;
	}

	public int getRemoteProductTcpPort() {
		return remoteProductTcpPort;
	}

	public String getNodeName() {
		return nodeName;
	}

	public String getComponent() {
		return component;
	}

	public Float getHeapSize() {
		return heapSize;
	}

	public boolean isUpdateStatus() {
		return updateStatus;
	}

	public boolean isSuccessfulStart() {
		return successfulStart;
	}

	public boolean isForceDelete() {
		return forceDelete;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setOS(String os) {
		this.os = os;
	}

	/**
	 * setMaster and setIsMaster both write isMaster, yet addToDatabase always stores IS_MASTER as
	 * false.
	 */
	public void setMaster(Boolean master) {
		isMaster = master;
	}

	public void setData(Boolean data) {
		isData = data;
	}

	public void setIngest(Boolean ingest) {
		isIngest = ingest;
	}

	public void setRequireJre(Boolean requireJre) {
		this.requireJre = requireJre;
	}

	public void setTcpPort(int tcpPort) {
		this.tcpPort = tcpPort;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setRemoteProductIP(String remoteProductIP) {
		this.remoteProductIP = remoteProductIP;
	}

	public void setRemoteProductTcpPort(int remoteProductTcpPort) {
		this.remoteProductTcpPort = remoteProductTcpPort;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public void setHeapSize(Float heapSize) {
		this.heapSize = heapSize;
	}

	public void setUpdateStatus(boolean updateStatus) {
		this.updateStatus = updateStatus;
	}

	public void setSuccessfulStart(boolean successfulStart) {
		this.successfulStart = successfulStart;
	}

	public void setForceDelete(boolean forceDelete) {
		this.forceDelete = forceDelete;
	}

	/**
	 * Both writes target STATUS, and the second runs only if the first returned true, so on
	 * success the column ends up holding statusMessage.
	 */
	public boolean updateStatus(int status, String statusMessage) {
		return updateDB("NODE_NAME", nodeName, "STATUS", status) && updateDB("NODE_NAME", nodeName, "STATUS", statusMessage);
	}

	public static boolean updateStatusByNodename(String nodeName, String status) {
		return updateDB("NODE_NAME", nodeName, "STATUS", status);
	}

	public static boolean updateColumnByNodeName(String nodeName, String columnName, String value) {
		return updateDB("NODE_NAME", nodeName, columnName, value);
	}

	public static boolean updateDB(String criteriaColumnName, String criteriaColumnValue, String columnName, Object value) {
		return updateDB("ADSESNodeDetails", criteriaColumnName, criteriaColumnValue, columnName, value);
	}

	/**
	 * Reads the host's non-master row and writes IS_SUCCESSFUL as the string "true" for the given
	 * node name only when the stored flag is still false; a missing row means no write.
	 */
	public static void updateSuccessfulStartStatus(String hostName, String nodeName) {
		final NodeConfiguration prop = NodeHandler.getNodeProperties(hostName);
		if (prop != null && !prop.isSuccessfulStart()) {
			updateColumnByNodeName(nodeName, "IS_SUCCESSFUL", "true");
		}
	}

	public void setIsMaster(boolean isMaster) {
		this.isMaster = isMaster;
	}

	public Boolean updateStatus(String status) {
		if (!updateStatus) {
			return true;
		}
		// With three String arguments this call resolves to the static updateDB(nodeName, column,
		// value) overload.
		return updateDB(nodeName, "STATUS", status);
	}

	public static Boolean updateDB(String nodeName, String column, String value) {
		return updateDB("NODE_NAME", nodeName, column, value);
	}

	/**
	 * Writes the current user name and password to every row with this host name, master rows
	 * included, and reports Success, or Failed with the exception message.
	 */
	public JSONObject updateCredentialsInDB() throws JSONException {
		try {
			Persistence persistence = CommonUtil.getPersistenceLite();
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSESNodeDetails");
			Criteria crit = new Criteria(Column.getColumn("ADSESNodeDetails", "HOST_NAME"), getHostName(), 0);
			updateQuery.setCriteria(crit);
			updateQuery.setUpdateColumn("PASSWORD", getPassword());
			updateQuery.setUpdateColumn("USER_NAME", getUserName());
			persistence.update(updateQuery);
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while updating the credentials in database" + e.getMessage());
			return ESClusterUtil.responseBuilder("Failed", e.getMessage());
		}
		return ESClusterUtil.responseBuilder("Success");
	}

}
