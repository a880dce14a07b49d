package com.calvodex.ads.fw.onpremise.elasticsearch.node;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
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

/**
 * <code> NodeConfiguration </code> stores all the properties related to the ES
 * Starter which is going to be installed in the remote machine.
 * 
 */
public class NodeConfiguration {

	/**
	 * Shared by every instance and static helper; messages go to the "ESLogger" logger.
	 */
	public static Logger logger = Logger.getLogger("ESLogger");

	/**
	 * <code>userName</code> stores the username of the remote machine in which
	 * the ES Starter is going to be installed.
	 */
	private String userName = "";

	/**
	 * <code>password</code> stores the password of the remote machine in which
	 * the ES Starter is going to be installed.
	 */
	private String password;

	/**
	 * <code>domain</code> stores the domain name of the remote machine in which
	 * the ES Starter is going to be installed.
	 */
	private String domain;

	/**
	 * <code>directory</code> stores the directory in which the ES Starter has
	 * to be installed.
	 */
	private String directory;

	/**
	 * <code>hostName</code> stores the hostName of the remote machine in which
	 * the ES Starter is going to be installed.
	 */
	private String hostName;

	/**
	 * <code>os</code> stores the operating system that is running in the ESNode
	 * remote machine.
	 */
	private String os;

	/**
	 * <code>productName</code> stores the database name(ES Component) which depends on the ESNode. For Ex: ADSElastisearch.
	 */
	private String productName;

	/**
	 * <code>nodeName</code> stores the name of the ESNode.
	 */
	private String nodeName;

	/**
	 * <code>component</code> stores the tag name of the product the ESNode is installed for.
	 */
	private String component;

	/**
	 * <code>heapSize</code> stores the Heapsize of ESStarter that is going to be configured.
	 */
	private Float heapSize = 2f;

	/**
	 * <code>remoteProductIP</code> stores the IP/hostname of the remote product.
	 */
	private String remoteProductIP = "";

	/**
	 * <code>tcpPort</code> stores the tcpPort of the ESNode.
	 */
	private int tcpPort = -1;
	/**
	 * <code>remoteProductTcpPort</code> stores the tcpPort of the remote product.
	 */
	private int remoteProductTcpPort = -1;

	/**
	 * <code>isMaster</code> stores the decision of if this ESNode is designated as master.
	 */
	private Boolean isMaster = false;

	/**
	 * <code>isData</code> stores the decision of if this ESNode is designated as data node.
	 */
	private Boolean isData = true;

	/**
	 * <code>isIngest</code> stores the decision of if this ESNode is designated as ingest.
	 */
	private Boolean isIngest = false;

	/**
	 * <code>requireJre</code> stores the decision whether or not to install JRE.
	 */
	private Boolean requireJre = false;

	/**
	 * <code>updateStatus</code> stores the decision whether or not to update the status.
	 */
	private boolean updateStatus = true;

	/**
	 * <code>successfulStart</code> stores the state whether or not successful start happened.
	 */
	private boolean successfulStart = false;

	/**
	 * <code>forceDelete</code> stores the decision whether or not to force the deletion.
	 */
	private boolean forceDelete = false;


	/**
	 * Empty constructor
	 */
	public NodeConfiguration() {
		
	}

	/**
	 * Constructor to initialise the properties of {@link NodeConfiguration}
	 *
	 * @param hostName    - hostName of the esStarter machine.
	 * @param userName    - userName of the esStarter machine.
	 * @param password    - password of the esStarter machine.
	 * @param OS_          - operatingSystem type of the esStarter machine.
	 * @param domain      - domain name of the esStarter machine.
	 * @param directory   - directory where the esStarter installed.
	 * @param tcpPort     - port for ElasticSearch communication.
	 * @param dbName      - product name the esStarter is installed for.
	 */
	public NodeConfiguration(String hostName, String userName, String password, String OS_, String domain, String directory,
							 int tcpPort, String dbName) {
		this.userName = userName;
		this.hostName = hostName;
		this.password = password;
		this.os = OS_;
		this.domain = domain;
		this.directory = directory;
		this.tcpPort = tcpPort;

		// On Linux, a directory without "home" anywhere in it is moved under the user's home. For
		// example, user "admin" with "/es" becomes "/home/admin/es". os and directory must be
		// non-null here.
		if (os.equalsIgnoreCase("Linux") && !this.directory.contains("home")) {

			this.directory = "/home/" + userName + this.directory;
		}

		this.productName = dbName;
		// Commas in the tag become hyphens; for example, tag "a,b" on host "h1" gives "a-b-h1".
		// component keeps the raw tag. nodeName is the key used by the instance updateDB and the
		// status updates.
		this.nodeName = ESClusterUtil.getTagName(dbName).replace(",", "-") + "-" + hostName;
		this.component = ESClusterUtil.getTagName(dbName);		
	}

	/**
	 * Method to update a ES Node column in DB
	 *
	 * @param columnName     - Name of the column in the DB.
	 * @param columnValue    - Value of the column in the DB.
	 * @return            - true if the updation is successful.
	 */
	public boolean updateDB(String columnName, Object columnValue){
		String tableName = "ADSESNodeDetails";
		String criteriaColumn = "NODE_NAME";
		return updateDB(tableName, criteriaColumn, this.nodeName, columnName, columnValue);
	}

	/**
	 * Method to update a ESNode column in DB.
	 *
	 * @param tableName     	- Name of the Table in DB.
	 * @param criteriaColumn    - column name to form criteria.
	 * @param columnName    	- Name of the column in the DB.
	 * @param columnValue    	- Value of the column in the DB.
	 * @return            		- true if the updation is successful.
	 */
	public static boolean updateDB(String tableName, String criteriaColumn, Object criteriaColumnValue,
								   String columnName, Object columnValue){
		// The update's result is not inspected. true means no exception was thrown, not that a row
		// matched, and every row matching the criteria is changed.
		try {
			UpdateQuery nodeQuery = new UpdateQueryImpl(tableName);
			nodeQuery.setCriteria(new Criteria(Column.getColumn(tableName, criteriaColumn),criteriaColumnValue, QueryConstants.EQUAL));
			nodeQuery.setUpdateColumn(columnName,columnValue);
			
			Persistence persistence = CommonUtil.getPersistenceLite();
			persistence.update(nodeQuery);
			return true;
		}catch (Exception e){
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Method to check if the host is reachable
	 * @return - true if reachable
	 */
	public boolean isNodeReachable(){
		try{
			InetAddress inet = InetAddress.getByName(this.hostName);
			// Waits up to 10000 ms. If that fails, ESUtils.ping returning 0 still counts as
			// reachable. An unresolvable host raises UnknownHostException, an IOException, and
			// gives false.
			boolean status = inet.isReachable(10000);
			if(!status) {
				status = (ESUtils.ping(this.hostName)== 0);
			}
			return status;

		}catch (IOException ex){
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		}
	}

	/**
	 * Method to add a node to DB.
	 *
	 * @return    		- true if the node is successfully added to DB.
	 */
	public boolean addToDatabase() {
		try {
		       //Adding the ESStarter node details to the database
		       logger.info("Adding ESStarter in ESNodeDetails Table");
		       // IP holds the host name and IS_MASTER is always stored as false here, whatever
		       // isMaster says; deleteFromDatabase removes only rows whose IS_MASTER is false.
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
			   Persistence persistence = CommonUtil.getPersistenceLite();
			   persistence.add(dObj);
				return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return false;

	}

	/**
	 * Method to delete ES Node from DB.
	 *
	 * @return    true if the node is successfully deleted from DB.
	 */
	public boolean deleteFromDatabase() {
		try {
			logger.log(Level.INFO, "Deleting ESStarter initiated : Host - {0} ESStarter - {1}",
                     new Object[]{getHostName(), getNodeName()});

			// Deletes every non-master row for this host name, not only this node's row, so other
			// nodes on the same host are removed too.
			DeleteQuery deleteQuery = new DeleteQueryImpl("ADSESNodeDetails");
			Criteria hostnameCr = new Criteria(
									Column.getColumn("ADSESNodeDetails", "HOST_NAME"), this.hostName, QueryConstants.EQUAL, false
				);
			Criteria isMasterCr = new Criteria(
										Column.getColumn("ADSESNodeDetails", "IS_MASTER"), false, QueryConstants.EQUAL
					);
			Criteria criteria = hostnameCr.and(isMasterCr);
			deleteQuery.setCriteria(criteria);

			Persistence persistence = CommonUtil.getPersistenceLite();
			persistence.delete(deleteQuery);
			return true;

		} catch (Exception e) {
		       logger.log(Level.SEVERE, "Exception while Deleting host from database", e.getMessage());
		}
		return false;

	}

	/**
	 * Method to compare the current properties with those of another ES Node.
	 * @param oldStarterProperty - current ES Node to compare
	 * @return a json object indicating the changed field
	 * @throws JSONException
	 */
	public JSONObject getChangedProperties(NodeConfiguration oldStarterProperty) throws JSONException {
		JSONObject changedProps = new JSONObject();
		// User names are compared ignoring case, but passwords and directories must match exactly.
		// A null user name, password or directory on this object throws NullPointerException. A
		// directory already prefixed by the constructor's Linux rule differs from an unprefixed
		// one.
		boolean isCredentialChanged = !this.getUserName().equalsIgnoreCase(oldStarterProperty.getUserName());
		isCredentialChanged = isCredentialChanged || !this.getPassword().equals(oldStarterProperty.getPassword());

		changedProps.put("IS_CREDENTIAL_CHANGED", isCredentialChanged);
		changedProps.put("IS_TCP_PORT_CHANGED", this.getTcpPort() != oldStarterProperty.getTcpPort());
		changedProps.put("IS_DESTINATION_CHANGED", !this.getDirectory().equals(oldStarterProperty.getDirectory()));

		return changedProps;

	}

	/**
	 * Method to check if the port is available for use.
	 * @return JSONObject of the success or error message of the port.
	 */
	public JSONObject checkTCPPort() throws JSONException {
		// The port check runs against this node's host, not the local machine.
		boolean isFree = PersistenceUtil.isPortFree(this.getTcpPort(), this.getHostName());
		if (isFree) {
			JSONObject obj = new JSONObject();
			obj.put("STATUS", "Success");
			obj.put("PORT", this.getTcpPort());
			return obj;
		} else {
			return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.PORT_NOT_AVAILABLE.getError());
		}
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * @return the directory
	 */
	public String getDirectory() {
		return directory;
	}

	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return hostName;
	}

	public String getHostNameWithDomain() {
		// Produces DOMAIN\host, for example "CORP" and "node1" give CORP\node1. A null domain
		// yields "null\node1".
		return domain+"\\"+hostName;
	}

	/**
	 * @return the os
	 */
	public String getOS() {
		return os;
	}

	/**
	 * @return the isMaster
	 */
	public Boolean getIsMaster() {
		return isMaster;
	}

	/**
	 * @return the isData
	 */
	public Boolean getIsData() {
		return isData;
	}

	/**
	 * @return the isIngest
	 */
	public Boolean getIsIngest() {
		return isIngest;
	}

	/**
	 * @return the requireJre
	 */
	public Boolean getRequireJre() {
		return requireJre;
	}

	/**
	 * @return the tcpPort
	 */
	public int getTcpPort() {
		return tcpPort;
	}

	/**
	 * @return the productName
	 */
	public String getProductName() {
		return productName;
	}

	/**
	 * @return the remoteProductIP
	 */
	public String getRemoteProductIP() {
		return remoteProductIP;
	}

	/**
	 * @return the remoteProductTcpPort
	 */
	public int getRemoteProductTcpPort() {
		return remoteProductTcpPort;
	}

	/**
	 * @return the nodeName
	 */
	public String getNodeName() {
		return nodeName;
	}

	/**
	 * @return the component
	 */
	public String getComponent() {
		return component;
	}

	/**
	 * @return the heapSize
	 */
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

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param domain the domain to set
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * @param directory the directory to set
	 */
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/**
	 * @param hostName the hostName to set
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * @param oS the oS to set
	 */
	public void setOS(String oS) {
		this.os = oS;
	}

	/**
	 * @param isMaster the isMaster to set
	 */
	public void setMaster(Boolean isMaster) {
		this.isMaster = isMaster;
	}

	/**
	 * @param isData the isData to set
	 */
	public void setData(Boolean isData) {
		this.isData = isData;
	}

	/**
	 * @param isIngest the isIngest to set
	 */
	public void setIngest(Boolean isIngest) {
		this.isIngest = isIngest;
	}

	/**
	 * @param requireJre the requireJre to set
	 */
	public void setRequireJre(Boolean requireJre) {
		this.requireJre = requireJre;
	}

	/**
	 * @param tcpPort the tcpPort to set
	 */
	public void setTcpPort(int tcpPort) {
		this.tcpPort = tcpPort;
	}

	/**
	 * @param productName the productName to set
	 */
	public void setProductName(String productName) {
		this.productName = productName;
	}

	/**
	 * @param remoteProductIP the remoteProductIP to set
	 */
	public void setRemoteProductIP(String remoteProductIP) {
		this.remoteProductIP = remoteProductIP;
	}

	/**
	 * @param remoteProductTcpPort the remoteProductTcpPort to set
	 */
	public void setRemoteProductTcpPort(int remoteProductTcpPort) {
		this.remoteProductTcpPort = remoteProductTcpPort;
	}

	/**
	 * @param nodeName the nodeName to set
	 */
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	/**
	 * @param component the component to set
	 */
	public void setComponent(String component) {
		this.component = component;
	}

	/**
	 * @param heapSize the heapSize to set
	 */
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
	 * Method to update starter status in DB
	 * @param status
	 */
	public boolean updateStatus(int status, String statusMessage) {
		// Because of &&, the message is written only if the numeric write succeeded, and both
		// writes target the same STATUS column.
		return (updateDB("NODE_NAME", this.nodeName, "STATUS", status) &&
				updateDB("NODE_NAME", this.nodeName, "STATUS", statusMessage));
	}

	/**
	 * Method to update starter status in DB
	 * @param nodeName
	 * @param status
	 */
	public static boolean updateStatusByNodename(String nodeName, String status) {
		return updateDB("NODE_NAME", nodeName, "STATUS", status);
	}

	public static boolean updateColumnByNodeName(String nodeName, String columnName, String status) {
		return updateDB("NODE_NAME", nodeName, columnName, status);
	}

	/**
	 * Method to update a table column
	 * @param criteriaColumn
	 * @param criteriaValue
	 * @param columnName
	 * @param value
	 * @return
	 */
    public static boolean updateDB(String criteriaColumn, String criteriaValue, String columnName, Object value) {
		// All node-level static updates funnel here with the table fixed to ADSESNodeDetails.
		return updateDB("ADSESNodeDetails", criteriaColumn, criteriaValue, columnName, value);
    }

    public static void updateSuccessfulStartStatus(String hostName, String nodeName) {
		// The node is looked up by host name, but the flag is written by node name, as the string
		// "true"; it is written only while the stored node has not yet recorded a successful
		// start.
		NodeConfiguration prop = NodeHandler.getNodeProperties(hostName);

		if (prop != null && !prop.isSuccessfulStart()) {
			updateColumnByNodeName(nodeName, "IS_SUCCESSFUL", String.valueOf("true"));
		}
	}

	public void setIsMaster(boolean isMaster) {
		this.isMaster = isMaster;
	}

	public Boolean updateStatus(String status) {
		// With status updates switched off, this reports success without touching the database, so
		// callers do not treat the skip as a failure.
		if (!this.updateStatus) {
			return true;
		}

		// Resolves to the three-argument static overload, which keys the update on NODE_NAME.
		return updateDB(this.nodeName, "STATUS", status);
	}

	public static Boolean updateDB(String nodeName, String columnName, String columnValue) {
		return updateDB("NODE_NAME", nodeName, columnName, columnValue);
	}

	//updating the credentials in database used for editing credentials
	public JSONObject updateCredentialsInDB() throws JSONException{
		try{
			Persistence persistence = CommonUtil.getPersistenceLite();
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSESNodeDetails");
			// Matches on HOST_NAME, so every node row on this host receives the new credentials.
			// Failures are returned as a "Failed" response carrying the exception message rather
			// than thrown.
			Criteria crit = new Criteria(Column.getColumn("ADSESNodeDetails","HOST_NAME"),getHostName(),QueryConstants.EQUAL);
			updateQuery.setCriteria(crit);
			updateQuery.setUpdateColumn("PASSWORD", getPassword());
			updateQuery.setUpdateColumn("USER_NAME", getUserName());
			persistence.update(updateQuery);
			return ESClusterUtil.responseBuilder("Success");
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception while updating the credentials in database"+e.getMessage());
			return ESClusterUtil.responseBuilder("Failed", e.getMessage());
		}
	}
}
