/*
 * Manages a multi-node Elasticsearch cluster from the product server. It writes each node's config
 * and JVM options files and patches JAVA_HOME in launcher scripts. It reads and updates node and
 * setting rows in the product database, and checks free disk space against the cluster watermark
 * before data is moved. The two removal flows first set replicas to zero, then exclude the node or
 * pin indices to a master through ClusterConfigHandler. They poll shard counts every 20 seconds
 * until the shards have left, and restore replicas and reload the security configuration in a
 * finally block. The only shared state is the logger and the cluster properties loaded at class
 * init, and the two config-file writers are synchronized on the class.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.ads.fw.agent.installation.WindowsHandler;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.cluster.ClusterActions;
import com.calvodex.ads.fw.onpremise.elasticsearch.cluster.ClusterConfigHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.cluster.ClusterHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.BaseOSHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.security.ESSecurityHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.security.ESSecurityUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so no instance is ever needed and all callers share the same logger and
 * cluster properties.
 */
public class ESClusterUtil {

    /**
     * Read from the system property once at class load; if the property is unset the value is
     * null, and the paths built from it start with the text "null".
     */
    public static final String PRODUCT_FOLDER_PATH = System.getProperty("server.home");
    private static Logger logger = Logger.getLogger("ESLogger");
    /**
     * Resolves to <server.home>/elasticsearch/config/ADSFCluster.properties, with the platform
     * separator between parts.
     */
    public static String esClusterPropertiesPath = PRODUCT_FOLDER_PATH + File.separator + "elasticsearch" + File.separator + "config" + File.separator + "ADSFCluster.properties";
    /**
     * Loaded once during class initialisation; if the file does not exist at that moment an empty
     * Properties is kept, and nothing in this class reloads it later.
     */
    private static Properties esClusterProperties = new File(esClusterPropertiesPath).exists() ? ESUtils.loadProperties(esClusterPropertiesPath) : new Properties();

    /**
     * Concatenates the configured prefix with the host name and lowercases the whole result, so
     * with a prefix "x-" and host "SRV01" the node name is "x-srv01"; callers compare these names
     * against database and cluster node names.
     */
    public static String getNodeNameByHostName(String hostName) {

        return (ESUtils.getNodeNamePrefix() + hostName).toLowerCase();
    }

    /**
     * Reads the ADSProductParams row whose PARAM_NAME matches PARENT_APP_SEQNO and returns its
     * PARAM_VALUE as stored, or null when there is no such row; database failures propagate as
     * DataAccessException.
     */
    public static Object getParentProductSeqNumber() throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "PARENT_APP_SEQNO", 0);
        DataObject dObj = CommonUtil.getPersistence().get("ADSProductParams", crit);
        if (!dObj.isEmpty()) {
            return dObj.getFirstValue("ADSProductParams", "PARAM_VALUE");
        }
        return null;
    }

    /**
     * Uses the same text for both fields, so responseBuilder("Success") yields STATUS "Success"
     * and MESSAGE "Success"; callers across the class test only STATUS.
     */
    public static JSONObject responseBuilder(String message) {
        return responseBuilder(message, message);
    }

    /**
     * Builds the two-key status object that most methods here return; a JSONException from put is
     * logged and the object is returned with whatever keys were set.
     */
    public static JSONObject responseBuilder(String status, String message) {
        JSONObject obj = new JSONObject();

        try {
            obj.put("STATUS", status);
            obj.put("MESSAGE", message);
        } catch (JSONException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return obj;
    }

    /**
     * Returns an empty string when the local host cannot be resolved, so derived names such as
     * getLocalhostNodeName then consist of the node-name prefix alone.
     */
    public static String getLocalHostName()  {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.log(Level.INFO, "", e);
            return "";
        }

    }

    /**
     * Delegates to PersistenceUtil; note that the argument order is swapped there, with the port
     * first and the host second.
     */
    public static boolean isPortAvailable(final String hostName, final Integer port) {
        return PersistenceUtil.isPortFree(port, hostName);
    }
    
    /**
     * When not bundled, this maps the current product name to its tag names. When bundled, it
     * reads every ADSProducts row and joins the lowercased TAG_NAME values with commas: rows
     * tagged "AB" and "Cd" give "ab,cd", and an empty table gives "". On any failure it returns
     * the raw product name rather than a tag.
     */
    public static String getComponent() {
        
        String productName = CommonUtil.getProductName();
        if(!ESUtils.isBundled) {
            return getTagName(productName);
        }
        StringBuilder component = new StringBuilder();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSProducts"));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dO;
        try {
            dO = CommonUtil.getPersistenceLite().get(sq);
            Iterator itr = dO.getRows("ADSProducts");
            while(itr.hasNext()) {
                Row row = (Row) itr.next();
                // A row with a null TAG_NAME throws here and sends the whole method to the catch,
                // which returns the product name.
                component.append(row.get("TAG_NAME").toString().toLowerCase());
                if(itr.hasNext()) {
                    component.append(",");
                }
            }
            logger.info("components are "+component);
            return component.toString();
            
        }
        catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return productName;
        }
        
    }
    
    /**
     * Splits a comma-separated product list, maps each name to its product id and then to its
     * lowercased tag, and joins the tags with commas. For example, "P1,P2" builds "t1,t2," and
     * then drops the trailing comma. Any failure, such as an unknown product name, makes the whole
     * result an empty string rather than a partial list.
     */
    public static String getTagName(String productName) {
        if(productName.equals("")) {
            return "";
        }
         String abbreviation = "";
            try {
                String[] products = productName.split(",");
                
                for (String product : products) {
                    abbreviation += CommonUtil.getProductTagName(CommonUtil.getProductId(product)).toLowerCase();
                    abbreviation += ",";
                }
                // A name made only of commas splits into zero elements; this guard keeps substring
                // from running on an empty string, which would throw.
                if(products.length > 0) {
                    abbreviation = abbreviation.substring(0, (abbreviation.length() - 1));
                }
                return abbreviation;
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
                return "";
            }
    }

    /**
     * Takes the parent product's sequence number and finds its ADSProductDetails row. It then
     * calls the parent's PRODUCT_INTEGRATION_INFO REST API with action IS_INTEGRATED and this
     * product's own sequence number. It returns false when there is no row, when the response is
     * null, or when any step throws, so false covers both "not integrated" and "could not tell".
     */
    public static boolean isIntegratedWithParentProduct()  {
        Object parentProduct = null;
        try {
            parentProduct = getParentProductSeqNumber();

            // The parent sequence number read above is used directly as the SEQUENCE_ID value to
            // match, with no null check.
            Criteria crit = new Criteria(Column.getColumn("ADSProductDetails","SEQUENCE_ID"), parentProduct, 0);
            DataObject dobj = CommonUtil.getPersistenceLite().get("ADSProductDetails", crit);
            if (dobj.isEmpty()) {
                return false;
            } else {

                Properties params = new Properties();
                params.setProperty("PRODUCT_NAME", CommonUtil.getProductName());
                params.setProperty("ACTION", "IS_INTEGRATED");
                params.setProperty("PRODUCT_SEQ_NO", ProductUniqueSeqGenerator.getCurrentSeqNumber());

                RestAPI api = new RestAPI();
                // The API id comes from the parent row's PRODUCT_ID together with the fixed
                // integration-info API name.
                api.execute(RestAPIUtil.getAPIId((Long)dobj.getFirstValue("ADSProductDetails", "PRODUCT_ID"), "PRODUCT_INTEGRATION_INFO"), params);

                logger.info("Response from  Parent Product :" + api.getResponseText());
                JSONObject responseObj = api.getResponseJSON();

                boolean isIntegrated = false;
                if (responseObj != null) {
                    // getBoolean throws when IS_INTEGRATED is missing or not boolean; that
                    // exception is caught below and the method returns false.
                    isIntegrated = responseObj.getBoolean("IS_INTEGRATED");
                }
                return isIntegrated;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while checking productIntegration :  ", e);
        }
        return false;
    }


    /**
     * Builds <ES folder>/plugins/<plugin folder from the ES property>/tools/sgadmin.bat and always
     * edits it in Windows style, whatever the current OS; it returns whether a JAVA_HOME line was
     * found and replaced.
     */
    public static boolean editSGAdminFile(String javaHome) throws IOException {

        String fileName = ESUtils.esFolderPath + File.separator + "plugins" + File.separator + ESUtils.getESProperty("searchguard.path.name") + File.separator + "tools" + File.separator + "sgadmin.bat";
        return editScriptFile(javaHome, fileName, "Windows");
    }

    /**
     * Only acts on Windows and only when elasticsearch.in.bat exists; every other case returns
     * true without touching anything, so callers see a missing script as success.
     */
    public static boolean editLocalElasticsearchScriptFile(String javahome) throws IOException {
        if (System.getProperty("os.name").contains("Windows")) {
            String fileName = ESUtils.esFolderPath + File.separator + "bin" + File.separator + "elasticsearch.in.bat";
            File tempFile = new File(fileName);
            if(tempFile.exists()) {
                return editScriptFile(javahome, fileName, "Windows");
            }
        }
        return true;
    }

    /**
     * Reads the whole file into memory, replaces the first matching JAVA_HOME line, and rewrites
     * the same path. On Windows a line containing "SET JAVA_HOME=" is replaced whole; elsewhere
     * any line containing "JAVA_HOME=" is replaced whole, which drops any text before it. An empty
     * javaHome points at the jre folder next to the script or ES_HOME. The file is still rewritten
     * when no line matched, and the method then returns false.
     */
    public static boolean editScriptFile(String javaHome, String fileToEdit, String os) throws IOException {
        boolean flag = false;
        BufferedReader br = null;
        BufferedWriter bw = null;
        try {
            ArrayList<String> lines = new ArrayList<>();
            String line;
            br = new BufferedReader(new FileReader(fileToEdit));

            while ((line = br.readLine()) != null) {
                if (os.contains("Windows")) {

                    // The flag limits the edit to the first match; later JAVA_HOME lines are
                    // copied unchanged. For example, "SET JAVA_HOME=C:\old" with javaHome "D:\jdk"
                    // becomes "SET JAVA_HOME=D:\jdk".
                    if (line.contains("SET JAVA_HOME=") && !flag) {
                        if (javaHome.equals("")) {
                            line = "SET JAVA_HOME=%~dp0..\\jre";
                        } else {
                            line = "SET JAVA_HOME=" + javaHome;
                        }
                        flag = true;
                    }

                } else {

                    if (line.contains("JAVA_HOME=") && !flag) {
                        if (javaHome.equals("")) {
                            line = "JAVA_HOME=$ES_HOME/../jre";
                        } else {
                            line = "JAVA_HOME=" + javaHome;
                        }
                        flag = true;
                    }

                }
                lines.add(line);
            }

            // FileWriter truncates the file on open, which works here only because every line was
            // already buffered in the list above.
            bw = new BufferedWriter(new FileWriter(fileToEdit));
            for (String writeLine : lines) {
                bw.write(writeLine);
                // newLine writes the platform line separator, so the rewritten file takes the
                // current OS's line endings whatever it had before.
                bw.newLine();
                bw.flush();
            }
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                logger.log(Level.INFO, "", e);
            }
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                logger.log(Level.INFO, "", e);
            }
        }
        return flag;
    }

    /**
     * Synchronized on the class, sharing one lock with createJVMOptionFile, so concurrent callers
     * cannot interleave writes to the shared temp path. It writes "key: value" lines to
     * CONFIG_TEMP_FILE_PATH. First come all settings from NODE_SETTINGS_FILE_PATH, then cluster,
     * discovery, role, path, network and attribute lines taken from prop. It returns false when
     * the settings file cannot be processed or on any IOException, and true otherwise.
     */
    public static synchronized Boolean createESConfigFile(NodeConfiguration prop) {
        PrintWriter writer = null;
        try {
            try {
                File tempFile = new File(ESConstants.CONFIG_TEMP_FILE_PATH);
                if (tempFile.exists()) {
                    // A stale temp file is removed first; a failed delete is only logged, because
                    // the PrintWriter below truncates the file anyway.
                    FileUtils.forceDelete(tempFile);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }

            writer = new PrintWriter(ESConstants.CONFIG_TEMP_FILE_PATH, "UTF-8");
            try {
                String fileName = ESConstants.NODE_SETTINGS_FILE_PATH;
                Properties allSettings = ESUtils.loadProperties(fileName);
                Set<Object> keys = allSettings.keySet();
                // Properties iterates in hash order, so these lines do not keep the order of the
                // source settings file.
                for (Object key : keys) {
                    String settingName = (String) key;
                    String value = allSettings.getProperty(settingName);
                    // The stored values of the two DN settings are ignored; each is written as a
                    // key line followed by a "- " list item holding the certificate DN read at
                    // call time.
                    if (settingName.equalsIgnoreCase("searchguard.nodes_dn")) {
                        writer.println(settingName + ": ");
                        writer.println("- " + ESSecurityUtil.getNodeCertificateDN());
                    } else if (settingName.equalsIgnoreCase("searchguard.authcz.admin_dn")) {
                        writer.println(settingName + ": ");
                        writer.println("- " + ESSecurityUtil.getHostCertificateDN());
                    } else {
                        // Double quotes are stripped from the value, so a stored "\"abc\"" is
                        // written as abc.
                        writer.println(settingName + ": " + value.replace("\"", ""));
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, " createESConfigFile Exception ", e);
                // Returning here still runs the finally, which closes the writer and leaves a
                // partly written temp file on disk.
                return false;
            }

            writer.println("cluster.name: " + ESUtils.getESProperty("node.transport.clustername"));
            writer.println("discovery.zen.ping.unicast.hosts: [" + getUnicastHosts(prop) + "]");
            writer.println("node.name: " + prop.getNodeName());
            writer.println("node.master: " + prop.getIsMaster());
            writer.println("node.data: " + prop.getIsData());
            writer.println("node.ingest: " + prop.getIsIngest());

            // Windows nodes get relative data and log paths and use the host name as network.host.
            // Other OSes resolve the host name to an IP address, and a failed lookup throws
            // UnknownHostException, an IOException, which makes the method return false.
            if (prop.getOS().equalsIgnoreCase("Windows")) {
                writer.println("path.data: \"./../elasticsearch/data\"");
                writer.println("path.logs: \"./../elasticsearch/logs\"");
                writer.println("network.host: " + prop.getHostName());
            } else {
                writer.println("network.host: " + java.net.InetAddress.getByName(prop.getHostName()).getHostAddress());
            }

            // -1 marks a node with no fixed TCP port, and in that case the transport.tcp.port line
            // is omitted entirely.
            if (prop.getTcpPort() != -1) {
                writer.println("transport.tcp.port: " + prop.getTcpPort());
            }

            // Writes three custom node attributes, for example node.attr.ab: true for component
            // "ab", plus the node's directory and host name.
            writer.println("node.attr." + prop.getComponent() + ": " + "true");
            writer.println("node.attr.location: " + prop.getDirectory());
            writer.println("node.attr.hostname: " + prop.getHostName());
            writer.println("discovery.zen.minimum_master_nodes: 1");
            // PrintWriter.close is idempotent, so the second close in the finally block is
            // harmless.
            writer.close();
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
        return true;
    }

    public static String getUnicastHosts(NodeConfiguration prop) {
        String unicastHosts = "";
        if (!prop.getRemoteProductIP().equalsIgnoreCase("")) {
            if (prop.getRemoteProductTcpPort() != -1) {
                unicastHosts = "\""+prop.getRemoteProductIP() + ":" + prop.getRemoteProductTcpPort() + "\",";
            } else {
                unicastHosts = "\""+prop.getRemoteProductIP() + ":" + "9300" + "\",";
            }
        }
        String localhostName = getLocalHostName();
        String localMachine = localhostName;
        int localhostTcpPort = getLocalHostTcpPort(getLocalhostNodeName());
        if (localhostTcpPort != -1) {
            localMachine = localhostName + ":" + localhostTcpPort;
        }
        unicastHosts += "\""+localMachine+"\"";
        return unicastHosts;
    }

    /**
     * Reads TCP_PORT from the first ADSESNodeDetails row for the node name. It returns -1 when no
     * row exists or on any error. A null TCP_PORT fails when unboxed into the int, lands in the
     * catch, and also yields -1.
     */
    private static int getLocalHostTcpPort(String nodeName) {
        int port = -1;
        try {
            DataObject dObj = CommonUtil.getPersistenceLite().get("ADSESNodeDetails", new Criteria(Column.getColumn("ADSESNodeDetails", "NODE_NAME"), nodeName, 0, false));
            if (dObj.isEmpty()) {
                return port;
            }
            Row row = dObj.getRow("ADSESNodeDetails");
            port = (Integer) row.get("TCP_PORT");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return port;
    }
    
    /**
     * Built from getLocalHostName, so an unresolvable host gives just the lowercased node-name
     * prefix.
     */
    public static String getLocalhostNodeName() {
        return getNodeNameByHostName(getLocalHostName()).toLowerCase();
    }

    /**
     * Copies JVM_FILE_PATH to JVM_TEMP_FILE_PATH line by line. When the heap size is positive it
     * rewrites the -Xms and -Xmx lines, and it drops blank lines and lines starting with -server.
     * The source file is never modified. It returns false if reading or writing fails, and the
     * temp file may then be partly written.
     */
    public static synchronized boolean createJVMOptionFile(NodeConfiguration prop) {
        boolean isSuccess = true;
        // The heap size is multiplied by 1024 to get the megabyte figure written below; for
        // example, 2.5 gives 2560.0 and lines "-Xms2560m" and "-Xmx2560m", while 1.3 gives 1331.2,
        // which longValue truncates to 1331.
        Float heapInMB = prop.getHeapSize() * 1024;
        try {
            File tempFile = new File(ESConstants.JVM_TEMP_FILE_PATH);
            if (tempFile.exists()) {
                FileUtils.forceDelete(tempFile);
            } else {
                logger.info("file does not exist : " + ESConstants.JVM_TEMP_FILE_PATH);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            reader = new BufferedReader(new FileReader(ESConstants.JVM_FILE_PATH));
            writer = new BufferedWriter(new FileWriter(ESConstants.JVM_TEMP_FILE_PATH));
            String line;
            while ((line = reader.readLine()) != null) {
                
                // A zero or negative heap leaves the existing -Xms and -Xmx lines unchanged.
                if (heapInMB > 0) {
                    if (line.startsWith("-Xms")) {
                        line = "-Xms" + heapInMB.longValue() + "m";
                    }
                    if (line.startsWith("-Xmx")) {
                        line = "-Xmx" + heapInMB.longValue() + "m";
                    }
                }
                if ((!line.equalsIgnoreCase("")) && (!line.startsWith("-server"))) {
                    // Lines are written with "\n" whatever the OS, unlike editScriptFile, which
                    // uses the platform separator.
                    writer.write(line + "\n");
                }
            }
        } catch (Exception e) {
            isSuccess = false;
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
            }
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ex) {
            }
        }
        return isSuccess;
    }
    
    /**
     * Returns null when the properties file was absent at class load or has no
     * cluster.exclude_file_path key.
     */
    public static String getExcludeListFile() {
        return esClusterProperties.getProperty("cluster.exclude_file_path");
    }

    /**
     * Runs the IP check first and returns its response unchanged unless STATUS is "Success"; a
     * response without STATUS is logged and checking continues. Java compatibility fails only when
     * both the node's Java and the product JRE are incompatible, and in that case the node status
     * is updated before the Failed response is returned.
     */
    public static JSONObject validateProperties(NodeConfiguration prop, BaseOSHandler esOSHandler) throws Exception {

        JSONObject response = esOSHandler.checkIPConfig(prop);
        try {
            if (!response.getString("STATUS").equalsIgnoreCase("Success")) {
                return response;
            }
        } catch (JSONException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        boolean isJRECompatible = esOSHandler.javaCompatibilityCheck(prop);
        if (!isJRECompatible) {
            boolean productJreCompatible = esOSHandler.checkProductJRECompatibility(prop);
            if (!productJreCompatible) {
                prop.updateStatus(3, ESConstants.ErrorCodes.JRE_NOT_COMPATIBLE.getError());
                return responseBuilder("Failed", ESConstants.ErrorCodes.JRE_NOT_COMPATIBLE.getError());
            }
        }
        return responseBuilder("Success");
    }

    /**
     * Cuts the java.home value out of a text dump of system properties. The start is 12 characters
     * after the 9-character "java.home" key, so 3 characters past its end, and the end is 4
     * characters before "java.io.tmpdir", so java.home must appear before java.io.tmpdir. A
     * missing key makes the indexes invalid, substring throws, and the method returns "".
     */
    public static String getRemoteMachineJavaHome(String responseFromServer) {
        try {
            String javaHome = responseFromServer.substring(responseFromServer.indexOf("java.home") + 12, responseFromServer.indexOf("java.io.tmpdir") - 4).trim();
            // Expands the 8.3 short names Progra~1 and Progra~2 into the full folder names; only
            // one of the two is replaced, and Progra~1 is checked first.
            if (javaHome.contains("Progra~1")) {
                javaHome = javaHome.replace("Progra~1", "Program Files");
            } else if (javaHome.contains("Progra~2")) {
                javaHome = javaHome.replace("Progra~2", "Program Files (x86)");
            }
            return javaHome;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Edits two scripts in order, one pair for Windows and one for other OSes. The second script
     * is edited only if the first contained a JAVA_HOME line, and the result is the second edit's
     * result, so false means either script lacked the line. A missing file throws from
     * RandomAccessFile through to the caller.
     */
    public static boolean editElasticsearchScriptFile(String javaHome, String os) throws IOException {
        String filename;
        if (os.contains("Windows")) {
            filename = ESUtils.getESPath() + File.separator + "bin" + File.separator + "WindowsActionHandler.bat";
            if (editScriptFileForJavaHome(javaHome, filename, os)) {
                filename = ESUtils.getESPath() + File.separator + "bin" + File.separator + "WindowsActionHandler.in.bat";
                return editScriptFileForJavaHome(javaHome, filename, os);
            }
        } else {
            filename = ESUtils.getESPath() + File.separator + "bin" + File.separator + "LinuxActionHandler.sh";
            if (editScriptFileForJavaHome(javaHome, filename, os)) {
                filename = ESUtils.getESPath() + File.separator + "bin" + File.separator + "LinuxActionHandlerHelper.sh";
                return editScriptFileForJavaHome(javaHome, filename, os);
            }
        }
        return false;
    }

    /**
     * Opens the script read-write, takes a lock through FileUtil, reads it through the channel,
     * replaces the first JAVA_HOME line, then truncates and rewrites it in place. It returns false
     * without editing when the lock cannot be obtained. Unlike editScriptFile, on non-Windows it
     * keeps everything up to the last "=", so "export JAVA_HOME=/old" becomes "export
     * JAVA_HOME=/new". Windows lines are still replaced whole.
     */
    public static boolean editScriptFileForJavaHome(String javaHome, String oldFileName, String os) throws IOException {

        RandomAccessFile file = new RandomAccessFile(oldFileName, "rw");
        FileChannel channel = file.getChannel();

        FileLock lock = FileUtil.getLockForFile(channel, oldFileName);
        if (lock == null) {
            logger.severe("Failed to get the lock for file " + oldFileName);
            return false;
        }
        boolean flag = false;
        BufferedReader br = null;
        BufferedWriter bw = null;
        
        InputStream inputStream = Channels.newInputStream(channel);
        OutputStream outputStream = Channels.newOutputStream(channel);
        StringBuilder stringBuilder = new StringBuilder();
        try {
            String line;
            br = new BufferedReader(new InputStreamReader(inputStream));
            bw = new BufferedWriter(new OutputStreamWriter(outputStream));
            while ((line = br.readLine()) != null) {
                if (os.contains("Windows")) {
                    if (line.contains("SET JAVA_HOME=") && !flag) {
                        if (javaHome.equals("")) {
                            line = "SET JAVA_HOME=%~dp0..\\jre";
                        } else {
                            line = "SET JAVA_HOME=" + javaHome;
                        }
                        flag = true;
                    }
                } else {
                    if (line.contains("JAVA_HOME=") && !flag) {
                        if (javaHome.equals("")) {
                            // lastIndexOf keeps any earlier "=" in the prefix; an empty javaHome
                            // points the variable at the jre folder next to ES_HOME.
                            line = line.substring(0, line.lastIndexOf("=") + 1) + "$ES_HOME/../jre";
                        } else {
                            line = line.substring(0, line.lastIndexOf("=") + 1) + javaHome;
                        }
                        flag = true;
                    }
                }
                stringBuilder.append(line + "\n");
            }
            // The channel is rewound and the file truncated before writing, because the read left
            // the position at the end. Without the truncation, a shorter result would leave stale
            // bytes behind: a 120-byte file rewritten with 100 bytes would keep its last 20 old
            // bytes.
            channel.position(0);
            file.setLength(0);
            bw.write(stringBuilder.toString());
            bw.flush();
        } catch (Exception e) {
            // The exception is rethrown unchanged; the finally still releases the lock and closes
            // the streams first.
            throw e;
        } finally {
            // The lock is released before the streams are closed.
            FileUtil.releaseLock(lock, channel, oldFileName);
            try {
                bw.close();
                br.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, "Error", e);
            }
        }
        return flag;
    }

    /**
     * Decides whether a node's data can be moved elsewhere before deletion. A host whose node
     * never started successfully has no data, so the answer is Success. Missing size details also
     * give Success, with an explanatory code. For an added server, some other live node must fit
     * the data. For a bundled product, the component's master must fit the data both alone and
     * doubled plus the parent's data. Otherwise that master must be live and fit the data.
     */
    public static JSONObject checkDeletePossible(Boolean isAddedServer, String nodeName, String productName, Boolean isBundled, String hostName) {
        try {
            logger.info("Checking if Delete is Possible for " + productName + " " + nodeName);
            if (hostName != null && !NodeHandler.getNodeProperties(hostName).isSuccessfulStart()) {
                return responseBuilder("Success");
            }
            logger.info("Getting size details");
            JSONObject sizeDetails = getSizeOfData(isAddedServer, nodeName, productName);
            if (sizeDetails == null) {
                logger.info("Delete possible");
                return responseBuilder("Success", ESConstants.ErrorCodes.SIZE_DETAILS_NOT_AVAILABLE.getError());
            }
            logger.info("Size details " + sizeDetails);
            if (!isAddedServer) {
                JSONObject masterNodeDetails;
                if (isBundled) {
                    logger.info("isBundled " + isBundled);
                    // The component name is the product name with a fixed leading word removed and
                    // trimmed, which is how master rows are keyed by PRODUCT_NAME.
                    masterNodeDetails = getComponentDetails(CommonUtil.getProductName().replace("CalvoDex", "").trim());
                    if (checkIfServerCanStore(masterNodeDetails.getString("NODENAME"), sizeDetails)) {
                        // The second check mutates sizeDetails: with TOTAL_SIZE 10 and
                        // PARENTPRODUCT_TOTAL_SIZE 5, TOTAL_SIZE becomes 25 before the same master
                        // is checked again.
                        double totalSize = (sizeDetails.getDouble("TOTAL_SIZE") * 2);
                        totalSize = totalSize + sizeDetails.getDouble("PARENTPRODUCT_TOTAL_SIZE");
                        sizeDetails.put("TOTAL_SIZE", totalSize);
                        if (checkIfServerCanStore(masterNodeDetails.getString("NODENAME"), sizeDetails)) {
                        } else {
                            logger.log(Level.SEVERE, "Delete not possible {0} can't copy data folder", masterNodeDetails.optString("NODENAME"));
                            return responseBuilder("Failed", ESConstants.ErrorCodes.NOT_ENOUGH_SPACE_PARENT.getError());
                        }
                        logger.info("Delete possible");
                        return responseBuilder("Success");
                    } else {
                        logger.log(Level.SEVERE, "Delete not possible {0} cant store data", masterNodeDetails.optString("NODENAME"));
                        return responseBuilder("Failed", ESConstants.ErrorCodes.NOT_ENOUGH_SPACE_PARENT.getError());
                    }
                } else {
                    masterNodeDetails = getComponentDetails(productName);
                    JSONArray nodedetails = NodeHandler.getLiveNodeDetails();
                    logger.info("nodedetails " + nodedetails);
                    HashSet<String> nodedetailsMap = getLiveNodesMap(nodedetails);
                    // Only nodes whose STATUS is exactly active count as live here, so a master
                    // reported with any other status fails as not connected.
                    if (!nodedetailsMap.contains(masterNodeDetails.getString("NODENAME"))) {
                        logger.info("remote machine es is not connected ");
                        return responseBuilder("Failed", ESConstants.ErrorCodes.REMOTE_ES_NOT_CONNECTED.getError());
                    }

                    if (!checkIfServerCanStore(masterNodeDetails.getString("NODENAME"), sizeDetails)) {
                        logger.severe("Delete not possible none of the configured nodes can store data");
                        return responseBuilder("Failed", ESConstants.ErrorCodes.NOT_ENOUGH_SPACE_MASTER.getError());
                    }
                    logger.info("Delete possible");
                    return responseBuilder("Success");
                }
            } else {
                // The node being removed is excluded from the candidates, since its own disk space
                // cannot hold its data.
                if (!checkIfAnyServerCanStore(nodeName, sizeDetails)) {
                    return responseBuilder("Failed", ESConstants.ErrorCodes.NOT_ENOUGH_SPACE_ANY_NODE.getError());
                }
                return responseBuilder("Success");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException, such as a missing NODENAME or size key.
        return responseBuilder("Failed");
    }

    /**
     * For an added server, TOTAL_SIZE is that node's DOCUMENTS_SIZE, and the result is null if the
     * node is not live. Otherwise it sums the sizes of the component's non-master nodes and reads
     * the master and parent sizes. With tag "ab" and nodes "ab-h1"=3.0, "ab-h2"=2.0,
     * "ab_master_h0"=7.0 and "int_x"=4.0, it returns TOTAL 5.0, PARENT 4.0 and MASTER 7.0.
     */
    public static JSONObject getSizeOfData(Boolean isAddedServer, String nodeName, String productName) {
        JSONArray liveNodeDetails = NodeHandler.getLiveNodeDetails();
        JSONObject sizeDetails = new JSONObject();
        try {
            if (isAddedServer) {
                for (int i = 0; i < liveNodeDetails.length(); i++) {
                    JSONObject nodeDetails = liveNodeDetails.getJSONObject(i);
                    if (nodeName.equalsIgnoreCase(nodeDetails.getString("NODE_NAME"))) {
                        sizeDetails.put("TOTAL_SIZE", nodeDetails.get("DOCUMENTS_SIZE"));
                        return sizeDetails;
                    }
                }
            } else {
                double totalSize = 0;
                double sizeOfDataInParentProduct = 0;
                double sizeOfDataInMaster = 0;
                String productTag = getTagName(productName);
                for (int i = 0; i < liveNodeDetails.length(); i++) {
                    JSONObject nodeDetails = liveNodeDetails.getJSONObject(i);
                    // The nodeName parameter is reused as the loop variable; its passed-in value
                    // only matters in the added-server branch.
                    nodeName = nodeDetails.getString("NODE_NAME");

                    if (nodeName.contains(productTag + "-") && !nodeName.contains(productTag + "_master")) {
                        totalSize += (double) nodeDetails.get("DOCUMENTS_SIZE");
                    }
                    if (nodeName.startsWith("int_")) {
                        // Assigned rather than added, so with several "int_" nodes only the last
                        // one in the list counts, and likewise for the master below.
                        sizeOfDataInParentProduct = (double) nodeDetails.get("DOCUMENTS_SIZE");
                    }
                    if (nodeName.contains(productTag + "_master")) {
                        sizeOfDataInMaster = (double) nodeDetails.get("DOCUMENTS_SIZE");
                    }

                }
                sizeDetails.put("TOTAL_SIZE", totalSize);
                sizeDetails.put("PARENTPRODUCT_TOTAL_SIZE", sizeOfDataInParentProduct);
                sizeDetails.put("MASTER_TOTAL_SIZE", sizeOfDataInMaster);
                return sizeDetails;
            }
        } catch (JSONException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    public static String resolveHostName(String hostIP) {
        try {
            InetAddress address;
            address = InetAddress.getByName(hostIP);
            String hostAddress = address.getHostName();
            if (!hostAddress.contains(".")) {
                return hostAddress;
            }
            try {
                Integer.parseInt(hostAddress.substring(0, hostAddress.indexOf(".")));
                return hostIP;
            } catch (Exception e) {
                hostAddress = hostAddress.substring(0, hostAddress.indexOf("."));
                return hostAddress;
            }
        } catch (UnknownHostException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return hostIP;
    }

    /**
     * Returns true at the first live node, other than the one named, whose disk check returns
     * Success; a node whose details fail to parse is logged and skipped, and no candidate means
     * false.
     */
    private static Boolean checkIfAnyServerCanStore(String nodeName, JSONObject sizeDetails) {
        JSONArray liveNodes = NodeHandler.getLiveNodeDetails();
        for (int i = 0; i < liveNodes.length(); i++) {
            try {
                if (liveNodes.getJSONObject(i).getString("NODE_NAME").equalsIgnoreCase(nodeName)) {
                    continue;
                }
                if (checkIfServerCanStore(liveNodes.getJSONObject(i), sizeDetails).getString("STATUS").equalsIgnoreCase("Success")) {
                    return true;
                }
            } catch (JSONException e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * Fetches the live node list on every call; use the private overload to reuse a list already
     * fetched.
     */
    public static Boolean checkIfServerCanStore(String nodeName, JSONObject sizeDetails) {
        return checkIfServerCanStore(nodeName, sizeDetails, NodeHandler.getLiveNodeDetails());
    }

    /**
     * The first live node whose name matches case-insensitively decides the result; an unknown
     * node or any exception gives false.
     */
    private static Boolean checkIfServerCanStore(String nodeName, JSONObject sizeDetails, JSONArray liveNodes) {

        try {

            for (int i = 0; i < liveNodes.length(); i++) {
                JSONObject nodeDetails = liveNodes.getJSONObject(i);
                if (nodeDetails.getString("NODE_NAME").equalsIgnoreCase(nodeName)) {
                    return checkIfServerCanStore(nodeDetails, sizeDetails).getString("STATUS").equalsIgnoreCase("Success");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Projects the disk usage after adding the data to a node and compares it with the watermark.
     * TOTAL and AVAILABLE are multiplied by 1024 to match the unit of TOTAL_SIZE. For example,
     * TOTAL 100, AVAILABLE 40 and data 10240 give used 60, then (10240 + 61440) / 102400 * 100 =
     * 70, which succeeds only if the watermark is above 70. On success the percentage goes into
     * MESSAGE as text, and getServerToStore reads it back.
     */
    public static JSONObject checkIfServerCanStore(JSONObject nodeDetails, JSONObject sizeDetails) {
        double totalSpace = 0;
        double usedSpace = 0;
        double freeSpace = 0;
        try {
            totalSpace = nodeDetails.getDouble("TOTAL");
            freeSpace = nodeDetails.getDouble("AVAILABLE");
            usedSpace = totalSpace - freeSpace;
            double dataToBeMoved = sizeDetails.getDouble("TOTAL_SIZE");
            double usedPercentage = ((dataToBeMoved + (usedSpace * 1024)) / (totalSpace * 1024)) * 100;
            // The cast truncates before comparing, so 84.9 is compared as 84.
            if ((int) usedPercentage < ClusterConfigHandler.getEsDiskWatermark()) {
                return responseBuilder("Success", String.valueOf(usedPercentage));
            }
            return responseBuilder("Failed");
        } catch (JSONException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        // null is returned on a JSONException, such as a missing TOTAL or AVAILABLE key.
        return null;
    }

    /**
     * Drains one node before it is deleted. Replicas go to zero, the named index is deleted, the
     * node is marked as removing data and excluded from allocation, and its shard count is polled
     * every 20 seconds. It returns false when shard movement stalls, when unassigned shards
     * remain, or on any exception. The finally restores replicas and reloads the security
     * configuration on every exit, including the early return for a node that never started.
     */
    public static boolean removeDataFromNode(String hostName, String nodeName, String productName) {

        try {
            if (!NodeHandler.getNodeProperties(hostName).isSuccessfulStart()) {
                return true;
            }

            // Replicas are set to zero first so only primaries have to leave the node; the finally
            // block restores the stored replica count.
            handleReplicaSetting(true);

            ESHandler.deleteIndex("searchguard");
            NodeConfiguration.updateStatusByNodename(nodeName, "ads.elasticsearch.node.loading_removingdatafromselectednode");
            ClusterConfigHandler.addNodeTobeExcluded(nodeName, false);
            ClusterConfigHandler.applyRoutingAllocationExcludeSetting();
            ClusterConfigHandler.updateSettings(ClusterConfigHandler.indexRoutingAllocationExclude, nodeName, new String[]{"_all"});

            // A node missing from the id map gives a null id; the loop below is then skipped and
            // the method moves straight to the final shard checks.
            String nodeId = NodeHandler.getNodeIdMap().get(nodeName);
            Integer currentShards = ESHandler.getShardCount(nodeId);
            int previousShards = 0;
            // A null starting count is treated as 0 so the stall comparison below has a number to
            // start from.
            if (currentShards != null) {
                previousShards = currentShards;
            }
            Integer count = 0;
            boolean isFlushed = false;
            while (!isFlushed && nodeId != null) {
                Thread.sleep(20000);
                currentShards = ESHandler.getShardCount(nodeId);
                // A null count from getShardCount throws on unboxing here; the catch logs it and
                // returns false.
                isFlushed = currentShards < 1;
                JSONObject shardDetails = ESHandler.getShardDetails();
                int relocatingShards = shardDetails.getInt("RELOCATING_SHARDS");
                int delayedUnassignedShards = shardDetails.getInt("DELAYED_UNASSIGNED_SHARDS");
                logger.severe("Number of shards:" + nodeName + ESHandler.getShardCount(nodeId));
                // Finished only when the node holds no shards and the cluster has no relocating or
                // delayed unassigned shards.
                if (isFlushed && relocatingShards == 0 && delayedUnassignedShards == 0) {
                    break;
                }
                if (currentShards == previousShards) {
                    count++;
                } else {
                    previousShards = currentShards;
                    count = 0;
                }
                // Stall detection: the count must stay unchanged for three polls in a row, about a
                // minute. For example, polls reading 12, 12 and 12 after a start of 12 reach
                // three, and the node fails only if nothing is relocating or delayed at that
                // moment; otherwise the counter resets.
                if (count == 3) {
                    relocatingShards = shardDetails.getInt("RELOCATING_SHARDS");
                    delayedUnassignedShards = shardDetails.getInt("DELAYED_UNASSIGNED_SHARDS");
                    if (relocatingShards <= 0 && delayedUnassignedShards <=0) {
                        NodeConfiguration.updateStatusByNodename(nodeName, ESConstants.ErrorCodes.ERROR_REMOVING_DATA.getError());
                        return false;
                    }
                    count = 0;
                }
            }

            // The final unassigned check reads this snapshot, taken before the relocation wait
            // below, not a fresh one.
            JSONObject shardDetails = ESHandler.getShardDetails();
            if (shardDetails.getInt("RELOCATING_SHARDS") != 0) {
                do {
                    Thread.sleep(20000);
                } while (ESHandler.getShardDetails().getInt("RELOCATING_SHARDS") != 0);
            }
            logger.info("Shard details after removing: " + shardDetails);
            if (shardDetails.getInt("UNASSIGNED_SHARDS") != 0) {
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in removeDataFromNode" + e.getMessage(), e);
            return false;
        } finally {
            handleReplicaSetting(false);
            ESSecurityHandler.loadConfiguration();
        }

        return true;
    }

    /**
     * Reads the configured replica count from the "replica" row of ADSESClusterSettings and
     * applies it to all indices.
     */
    private static void handleReplicaSetting(Boolean toRemove) {
        handleReplicaSetting(toRemove, "_all", getColumnValueFromDB("ADSESClusterSettings", "SETTING_NAME", "replica", "VALUE", 0));
    }

    /**
     * Acts only when the stored replica count is positive; a value of 0 leaves the settings
     * untouched. Removing sets replicas to "0" on the index. Restoring reapplies the stored value,
     * and if that does not succeed it falls back to setting "0" again. An empty or non-numeric
     * stored value throws NumberFormatException, which this method does not catch.
     */
    private static void handleReplicaSetting(Boolean toRemove, String indexName, String replicaValue) {
        try {
            if (Integer.parseInt(replicaValue) > 0) {
                if (toRemove) {
                    ClusterConfigHandler.updateSettings(ClusterConfigHandler.replica, "0", false, new String[]{indexName});
                } else {
                    JSONObject response = ClusterConfigHandler.updateSettings(ClusterConfigHandler.replica, replicaValue, false, new String[]{indexName});
                    if (!response.getString("STATUS").equals("Success")) {
                        ClusterConfigHandler.updateSettings(ClusterConfigHandler.replica, "0", new String[]{indexName});
                    }
                }
            }

        } catch (JSONException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Returns the first matching row's column as a string, or "" when no row matches, when the
     * column value is null, or when the query fails.
     */
    public static String getColumnValueFromDB(String tableName, String columnName, String columnValue, String columnValueToGet, int queryConstants) {

        String response = "";
        try {
            DataObject dO = CommonUtil.getPersistenceLite().get(tableName,
                    new Criteria(Column.getColumn(tableName, columnName),
                            columnValue, queryConstants));
            Iterator itr = dO.getRows(tableName);
            if (itr.hasNext()) {
                Row row = (Row) itr.next();
                response = row.get(columnValueToGet).toString();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return response;
    }

    public static JSONObject inactiveNodesCount() throws JSONException {
        return inactiveNodesCount(true);
    }

    /**
     * Counts ADSESNodeDetails rows whose STATUS is inactive. With checkNotified true, only rows
     * not yet notified are counted, and each one is flagged and written back, so a second call for
     * the same nodes returns 0. For example, 3 inactive rows with 1 already notified give "2", and
     * all 3 end flagged. With false, every inactive row is counted and nothing is written.
     */
    public static JSONObject inactiveNodesCount(Boolean checkNotified) throws JSONException {
        int inactivenodes = 0;
        DataObject dataObj;
        try {
            dataObj = CommonUtil.getPersistenceLite()
                    .get("ADSESNodeDetails", new Criteria(Column.getColumn("ADSESNodeDetails", "STATUS"),
                    (Object) "ads.elasticsearch.node.inactive", 0));
            Iterator itr = dataObj.getRows("ADSESNodeDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                if (!Boolean.parseBoolean(row.get("NOTIFIED_FOR_STATUS").toString()) && checkNotified) {
                    inactivenodes++;
                    row.set("NOTIFIED_FOR_STATUS", "true");
                    // The whole DataObject is written back after each counted row, not once at the
                    // end.
                    dataObj.updateRow(row);
                    CommonUtil.getPersistenceLite().update(dataObj);
                } else if(!checkNotified) {
                    inactivenodes++;
                }
            }
            String response = String.valueOf(inactivenodes);
            return responseBuilder("Success", response);

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return responseBuilder("Failed", "Failed");
    }

    /**
     * Returns true only when the stored node IP is non-empty and matches neither the current local
     * IP nor 127.0.0.1. An empty or unreadable IP gives false, and so does any exception, such as
     * a null property value.
     */
    public static boolean checkForIPChange() {

        String ipUsedForElasticsearch = ESUtils.getESProperty("node.local.ip");
        try {
            if (ipUsedForElasticsearch.equalsIgnoreCase(CommonUtil.getIPAddress("localhost"))
                    || ipUsedForElasticsearch.equalsIgnoreCase("127.0.0.1")) {
                return false;
            } else if (ipUsedForElasticsearch.equals("")) {
                logger.info("Couldn't get the IP used for elasticserch");
                return false;
            } else {
                logger.info("IP used for elasticsearch and current IP are different");
                return true;
            }
        } catch (Exception e) {
            logger.info("Couldn't get the IP used for elasticserch");
        }
        return false;
    }

    public static String getSettingValue(String columnValuetoGet) {
        return getColumnValueFromDB("ADSESClusterSettings", "SETTING_NAME", columnValuetoGet, "VALUE", 0);
    }

    /**
     * A mismatch between active primary shards and total shards, or a null summary, is only
     * logged; the replica check still runs on the full node list.
     */
    public static JSONObject canReplicateData() {
        JSONObject shardDetails;
        shardDetails = ESHandler.getShardDetails();
        try {
            if (shardDetails == null || shardDetails.getInt("ACTIVE_PRIMARY_SHARDS") != shardDetails.getInt("TOTAL_SHARDS")) {
                logger.severe("Shard Details before Replica Check " + shardDetails);
            }
            JSONArray liveNodes = ESHandler.getAllNodeDetails();
            HashMap<String, Long> esSizeDetails = getESSizeDetailsMap(liveNodes);
            HashMap<String, Long> diskSizeDetails = getDiskSizeDetailsMap(liveNodes);
            HashSet<String> liveNodesMap = getLiveNodesMap(liveNodes);
            return checkReplicaPossible(esSizeDetails, diskSizeDetails, liveNodesMap);

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return responseBuilder("Failed");
        }
    }

    /**
     * Maps node name to DOCUMENTS_SIZE; a null array gives null instead of an empty map, and
     * entries that fail to parse are left out.
     */
    public static HashMap<String, Long> getESSizeDetailsMap(JSONArray liveNodeDetails) {
        HashMap<String, Long> esSizeDetails = new HashMap<>();
        if (liveNodeDetails == null) {
            return null;
        }
        for (int i = 0; i < liveNodeDetails.length(); i++) {
            try {
                JSONObject nodeDetails = liveNodeDetails.getJSONObject(i);
                esSizeDetails.put(nodeDetails.getString("NODE_NAME"), nodeDetails.getLong("DOCUMENTS_SIZE"));
            } catch (JSONException e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
        return esSizeDetails;
    }

    /**
     * Keys carry a suffix, so node "n1" gives "n1_TOTAL" and "n1_AVAILABLE"; getLong truncates any
     * fractional values.
     */
    public static HashMap<String, Long> getDiskSizeDetailsMap(JSONArray liveNodeDetails) {
        HashMap<String, Long> diskSizeDetails = new HashMap<>();
        if (liveNodeDetails == null) {
            return null;
        }
        for (int i = 0; i < liveNodeDetails.length(); i++) {
            try {
                JSONObject nodeDetails = liveNodeDetails.getJSONObject(i);
                diskSizeDetails.put(nodeDetails.getString("NODE_NAME") + "_TOTAL", nodeDetails.getLong("TOTAL"));
                diskSizeDetails.put(nodeDetails.getString("NODE_NAME") + "_AVAILABLE", nodeDetails.getLong("AVAILABLE"));
            } catch (JSONException e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
        return diskSizeDetails;
    }

    /**
     * Keeps only names whose STATUS equals the active code, ignoring case, so a node marked
     * active.master is not counted; a null array gives null.
     */
    public static HashSet<String> getLiveNodesMap(JSONArray nodeDetails) {
        HashSet<String> liveNodesMap = new HashSet<>();
        if (nodeDetails == null) {
            return null;
        }
        for (int i = 0; i < nodeDetails.length(); i++) {
            try {
                JSONObject node = nodeDetails.getJSONObject(i);
                if (node.getString("STATUS").equalsIgnoreCase("ads.elasticsearch.node.active")) {
                    liveNodesMap.add(node.getString("NODE_NAME"));
                }
            } catch (JSONException e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
        return liveNodesMap;
    }

    /**
     * Places each live node's data on some other node and charges it as it goes. After each
     * placement the data size divided by 1024 is subtracted from the target's AVAILABLE, so later
     * nodes see less room. For example, 2048 units placed on B lower B_AVAILABLE by 2. Iteration
     * follows HashSet order, and the first node with no possible target fails the check with a
     * message key in both fields. An empty set passes.
     */
    private static JSONObject checkReplicaPossible(HashMap<String, Long> esSizeDetails, HashMap<String, Long> diskSizeDetails, HashSet<String> availableNodes) {

        for (String currentNode : availableNodes) {
            String server = getServerToStore(currentNode, esSizeDetails, diskSizeDetails, availableNodes);
            if (server != null) {
                // Integer division: any data size below 1024 deducts nothing from the target.
                diskSizeDetails.put(server + "_AVAILABLE", diskSizeDetails.get(server + "_AVAILABLE") - (esSizeDetails.get(currentNode) / 1024));
            } else {
                logger.severe("Replica not possible. Reason No node able to store data of " + currentNode + " " + esSizeDetails);
                return responseBuilder("ads.admin.serchenginemgmt.display.tooltip.ReplicaSettingNotAllowed");

            }
        }
        logger.info("Replica possible");
        return responseBuilder("Success");
    }

    /**
     * Returns the other live node that fits this node's data with the highest resulting usage
     * percentage. If B would end at 60% and C at 75%, C is chosen. It returns null when no node
     * passes the check or on a JSONException. The same nodeDetails object is refilled for each
     * candidate.
     */
    private static String getServerToStore(String currentNode, HashMap<String, Long> esSizeDetails, HashMap<String, Long> diskSizeDetails, HashSet<String> liveNodes) {
        JSONObject nodeDetails = new JSONObject();
        HashMap<String, Double> usedDiskMap = new HashMap<>();
        String nodeName = null;
        try {
            JSONObject sizeDetails = new JSONObject();
            sizeDetails.put("TOTAL_SIZE", esSizeDetails.get(currentNode));
            for (String node : liveNodes) {
                if (node.equalsIgnoreCase(currentNode)) {
                    continue;
                }
                nodeDetails.put("TOTAL", diskSizeDetails.get(node + "_TOTAL"));
                nodeDetails.put("AVAILABLE", diskSizeDetails.get(node + "_AVAILABLE"));
                JSONObject response = checkIfServerCanStore(nodeDetails, sizeDetails);

                if (response.getString("STATUS").equalsIgnoreCase("Success")) {
                    usedDiskMap.put(node, response.getDouble("MESSAGE"));
                }
            }
            if (usedDiskMap.size() != 0) {
                double maxUsedDiskSpace = 0;
                for (String node : usedDiskMap.keySet()) {
                    // The comparison is strict and starts from 0, so a candidate whose percentage
                    // is exactly 0 is never picked.
                    if (usedDiskMap.get(node) > maxUsedDiskSpace) {
                        maxUsedDiskSpace = usedDiskMap.get(node);
                        nodeName = node;
                    }
                }
            }
        } catch (JSONException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return nodeName;
    }

    /**
     * Sets VALUE on the ADSESClusterSettings row for the setting name. A failure returns Failed
     * with the exception message; the method does not check how many rows were updated.
     */
    public static JSONObject updateSettingInDB(String settingName, String value) {
        try {
            logger.info("Updating ES_SETTINGS " + settingName + " with " + value);

            UpdateQueryImpl updateQuery = new UpdateQueryImpl("ADSESClusterSettings");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ADSESClusterSettings", "SETTING_NAME"), settingName, 0));
            updateQuery.setUpdateColumn("VALUE", value);
            CommonUtil.getPersistenceLite().update(updateQuery);

            return responseBuilder("Success");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the Setting in database", e);
            return responseBuilder("Failed", e.getMessage());
        }
    }

    /**
     * Pins the index to the master node and sets its replicas to 0, then waits until every shard
     * of the index is on the master. The replica change runs whether or not pinning succeeded. It
     * returns false if pinning fails, if the shards never all arrive, or on any exception.
     */
    public static boolean moveIndexToMaster(String indexName) {

        JSONObject resp = ClusterConfigHandler.updateSettings(ClusterConfigHandler.indexRoutingAllocationRequire, ESUtils.getMasterNodeName(), indexName, false);
        handleReplicaSetting(true, indexName, "0");
        try {
            if (!resp.getString("STATUS").equalsIgnoreCase("Success")) {
                return false;
            } else {
                try {
                    if (!isIndexInMaster(indexName, ESUtils.getMasterNodeName())) {
                        return false;
                    }
                } catch (InterruptedException e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Waits, in 20-second steps, until nothing is relocating or delayed, reapplying the pin on
     * each round. It then counts routing entries on the master whose name is the index. It returns
     * true as soon as the count reaches the index's shard count, and false if the list runs out
     * first.
     */
    private static boolean isIndexInMaster(String indexName, String masternodeName) throws JSONException, InterruptedException {
        String nodeId = NodeHandler.getNodeIdMap().get(masternodeName);
        int countOfShards = 0;
        int relocatingShards = ESHandler.getShardDetails().getInt("RELOCATING_SHARDS");
        int delayedRelocatingShards = ESHandler.getShardDetails().getInt("DELAYED_UNASSIGNED_SHARDS");
        while (relocatingShards != 0 || delayedRelocatingShards != 0) {
            ClusterConfigHandler.updateSettings(ClusterConfigHandler.indexRoutingAllocationRequire, ESUtils.getMasterNodeName(), indexName, false);
            Thread.sleep(20000);
            logger.info("getShardsDetails " + ESHandler.getShardDetails());
            relocatingShards = ESHandler.getShardDetails().getInt("RELOCATING_SHARDS");
            delayedRelocatingShards = ESHandler.getShardDetails().getInt("DELAYED_UNASSIGNED_SHARDS");
        }
        JSONArray shardRouting = ESHandler.getRoutingNodeShard(nodeId);
        int numberOfShards = ESHandler.getShardCount(indexName);
        for (int i = 0; i < shardRouting.length(); i++) {
            JSONObject shardDetails = shardRouting.getJSONObject(i);
            if (shardDetails.getString("name").equalsIgnoreCase(indexName)) {
                countOfShards++;
                logger.info("Shard UUID " + shardDetails.getJSONObject("allocation_id"));
            }
            if (countOfShards == numberOfShards) {
                logger.log(Level.INFO, "All shards present");
                return true;
            }
        }
        return false;
    }

    /**
     * Expects the unicast hosts value in the form "host:port". The port is used as the HTTP port
     * with the REST client and as the TCP port otherwise. It polls every 5 seconds until
     * ES_SERVICE_WAITING milliseconds have passed. A missing or non-numeric port throws, which is
     * logged, and the method returns false.
     */
    public static boolean checkIfParentESRunning(ESConfiguration esConfig) {
        try {
            String[] hostDetails = esConfig.getUnicastHosts().split(":");
            ESConfiguration parentConfig = new ESConfiguration();
            parentConfig.setHostName(hostDetails[0]);
            if (ESStartupHandler.isRestClient) {
                parentConfig.setHttpPort(Integer.parseInt(hostDetails[1]));
            } else {
                parentConfig.setTcpPort(Integer.parseInt(hostDetails[1]));
            }

            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime < ESUtils.ES_SERVICE_WAITING) {
                logger.info("Checking if parent ES is running ...");
                if (ESStartupHandler.isESResponding(parentConfig)) {
                    return true;
                }
                Thread.sleep(5000);
            }
        } catch (Exception e) {
            logger.warning("Exception while checking if parent ES is running: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns the first master row for the product as JSON with host, user, password, product,
     * node name and status. It returns null when there is no master row, or when the query fails
     * or a column is null.
     */
    public static JSONObject getComponentDetails(String productName) {

        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSESNodeDetails"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c1 = new Criteria(Column.getColumn("ADSESNodeDetails", "PRODUCT_NAME"), productName, 0);
            c1 = c1.and(new Criteria(Column.getColumn("ADSESNodeDetails", "IS_MASTER"), true, 0));
            sq.setCriteria(c1);

            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
            DataObject dO = persistence.get(sq);

            Iterator itr = dO.getRows("ADSESNodeDetails");
            if (itr.hasNext()) {
                Row row = (Row) itr.next();
                JSONObject resp = new JSONObject();
                resp.put("HOST", row.get("HOST_NAME").toString());
                resp.put("USER_NAME", row.get("USER_NAME").toString());
                resp.put("PASSWORD", row.get("PASSWORD").toString());
                resp.put("PRODUCTNAME", row.get("PRODUCT_NAME").toString());
                resp.put("NODENAME", row.get("NODE_NAME").toString());
                resp.put("STATUS", row.get("STATUS").toString());
                return resp;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception. No entry with productName=" + productName + e.getMessage());
            return null;
        }
    }

    /**
     * Moves a component's data onto its master and removes the non-master nodes. After replicas go
     * to zero and the named index is deleted, it marks the non-master rows as removing data and
     * pins the given indices to the master. Without a master row the local node is used as the
     * master. Non-master nodes are then deleted, and extra local-product handling runs when there
     * was no master row. Each failure clears the pin with "" and returns Failed.
     */
    public static JSONObject removeNodeForComponent(String productName, boolean isForcedelete, String[] indexregex) throws JSONException {
        // These two steps run before the try, so an exception here skips the finally that restores
        // replicas and reloads the security configuration.
        handleReplicaSetting(true);
        ESHandler.deleteIndex("searchguard");
        try {
            JSONObject componentDetails = getComponentDetails(productName);

            updateBulkDeleteStatus(productName);
            String masterNodeName;
            if (componentDetails != null) {
                masterNodeName = componentDetails.optString("NODENAME", "").toString();
            } else {
                masterNodeName = getLocalhostNodeName();
            }

            JSONObject resp = ClusterConfigHandler.updateSettings(ClusterConfigHandler.indexRoutingAllocationRequire, masterNodeName, false, indexregex);

            if (resp.getString("STATUS").equals("Success")) {
                // With isForcedelete true, a failed wait for unassigned shards is ignored and the
                // nodes are deleted anyway; the same applies to the deletion step below.
                if (!checkForUnassignedShards(masterNodeName, indexregex) && !isForcedelete) {
                    ClusterConfigHandler.updateSettings(ClusterConfigHandler.indexRoutingAllocationRequire, "", indexregex);
                    updateBulkStatus(productName, ESConstants.ErrorCodes.ERROR_REMOVING_DATA.getError());
                    return responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_REMOVING_DATA.getError());
                }

                if (!deleteNodesWithoutData(productName, isForcedelete, masterNodeName, indexregex) && !isForcedelete) {

                    ClusterConfigHandler.updateSettings(ClusterConfigHandler.indexRoutingAllocationRequire, "", indexregex);
                    updateBulkStatus(productName, ESConstants.ErrorCodes.ERROR_REMOVING_DATA.getError());
                    return responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_REMOVING_DATA.getError());
                }

                if (componentDetails == null) {
                    resp = handleLocalProductRemoval(masterNodeName, productName, isForcedelete, indexregex);
                    if (!resp.getString("STATUS").equals("Success")) {
                        logger.log(Level.SEVERE, "LOCAL ES HANDLING FAILED");
                        ClusterConfigHandler.updateSettings(ClusterConfigHandler.indexRoutingAllocationRequire, "", indexregex);
                        return resp;
                    } else {
                        logger.log(Level.INFO, "LOCAL ES HANDLING DONE");
                    }
                }
                return responseBuilder("Success");
            }
            // Reached when the pin itself was not accepted; the pin is cleared before reporting
            // failure.
            ClusterConfigHandler.updateSettings(ClusterConfigHandler.indexRoutingAllocationRequire, "", indexregex);
            return responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_REMOVING_DATA.getError());
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a null result from handleLocalProductRemoval, ends here as
            // Failed with the exception message.
            return responseBuilder("Failed", e.getLocalizedMessage());
        } finally {
            handleReplicaSetting(false);
            ESSecurityHandler.loadConfiguration();
        }

    }

    /**
     * Scans ports from low to high, both ends included, and returns the first free one. If low is
     * 9301, high is 9303 and only 9302 is free, the result is 9302. It returns -1 when none is
     * free or when low is greater than high.
     */
    public static int getFreeTCPPortInRange(String transportHost, int low, int high) {
        for (int i = low; i <= high; i++) {
            int tcpPort = i;
            if (ESClusterUtil.isPortAvailable(transportHost, tcpPort)) {
                return tcpPort;
            }
        }
        return -1;
    }

    /**
     * Unassigned shards found before local removal are only logged, after giving relocation to the
     * master a chance to finish. The pin is then cleared, and the component's data is moved with
     * LocalESRemoveHandler. If that move fails, the data folder is copied with an exclusion list
     * instead. Either success drops the Unbundle.xml marker, and any exception returns null.
     */
    private static JSONObject handleLocalProductRemoval(String masterNodeName, String productName, boolean isForcedelete, String... indexregex) {
        try {
            JSONObject shardDetails = ESHandler.getShardDetails();
            if (shardDetails != null && shardDetails.getInt("UNASSIGNED_SHARDS") != 0) {
                if (!checkForRelocatingShards(masterNodeName)) {
                    logger.log(Level.SEVERE, "UNASSIGNED_SHARDS shards present before removing Local ELA");
                }
                logger.log(Level.SEVERE, "UNASSIGNED_SHARDS were present While removing " + productName);
            }
            
            ClusterConfigHandler.updateSettings(ClusterConfigHandler.indexRoutingAllocationRequire, "", indexregex);
            
            // The new instance is not kept; the result comes from the static moveComponentData
            // call that follows.
            new LocalESRemoveHandler(productName, isForcedelete, indexregex);
            if (LocalESRemoveHandler.moveComponentData()) {
                putUnbundleFile(productName);
                return responseBuilder("Success");
            } else {
                ProcessResponse resp = WindowsHandler.copyDirectory(ESUtils.getESPath() + File.separator + "data", ESUtils.getProductBasedESLocation(productName) + File.separator + "data",
                        ESUtils.getESFolderPath() + "\\Exclude_copy_local.txt");
                if (resp.getProcessStatus() == 0) {
                    putUnbundleFile(productName);
                    return responseBuilder("Success");
                }
                return responseBuilder("Failed", resp.getErrorstream());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates an empty Unbundle.xml under <product ES location>/../conf. createNewFile returns
     * false when the file already exists, so an existing marker is also logged as a failure.
     */
    private static void putUnbundleFile(String productName) {
        String fileName = ESUtils.getProductBasedESLocation(productName) + File.separator + ".." + File.separator + "conf" + File.separator + "Unbundle.xml";
        File file = new File(fileName);
        try {
            if (file.createNewFile()) {
                logger.info("File created");
            } else {
                logger.severe("Failed to put Unbundle File in " + file.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            logger.severe("Failed to put Unbundle File in " + file.getAbsolutePath());
        }
    }

    /**
     * Waits until the node holds as many shards as the cluster's active primary shard count, which
     * is read once at the start. A null initial count returns false at once. The counter grows
     * each time the count equals the initial count. At three, any relocation resets it, and no
     * relocation gives false. The 20-second sleep only happens while the count is below the total.
     */
    private static boolean checkForRelocatingShards(String nodeName) throws JSONException, InterruptedException {
        String nodeId = ESHandler.getNodeIdMap().get(nodeName);
        Integer initialShardsCount = ESHandler.getShardCount(nodeId);
        Integer currentShardsCount = initialShardsCount;
        if (currentShardsCount == null) {
            return false;
        }
        Integer count = 0;
        Integer totalActivePrimaryShards = ESHandler.getShardDetails().getInt("ACTIVE_PRIMARY_SHARDS".toUpperCase());
        while (!totalActivePrimaryShards.equals(currentShardsCount)) {
            currentShardsCount = ESHandler.getShardCount(nodeId);
            logger.log(Level.SEVERE, "Number of shards:" + nodeName + " " + currentShardsCount);
            if (currentShardsCount < totalActivePrimaryShards) {
                if (currentShardsCount.equals(initialShardsCount)) {
                    count++;
                }
                if (count == 3) {
                    int relocatingShards = ESHandler.getShardDetails().getInt("RELOCATING_SHARDS".toUpperCase());
                    if (relocatingShards > 0) {
                        count = 0;
                        continue;
                    } else {
                        return false;
                    }
                }
                Thread.sleep(20000);
            }
        }
        return true;
    }

    /**
     * Marks every non-master node of the product as removing data, the same status that
     * getNodesDetails shows in place of the live state.
     */
    private static void updateBulkDeleteStatus(String productName) {
        updateBulkStatus(productName, "ads.admin.serchenginemgmt.display.loading_removingdatafromselectednode");
    }

    /**
     * Updates STATUS on every ADSESNodeDetails row of the product whose IS_MASTER is false;
     * failures are printed and otherwise ignored.
     */
    private static void updateBulkStatus(String productName, String status) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSESNodeDetails");
            updateQuery.setUpdateColumn("STATUS", status);
            Criteria c1 = new Criteria(Column.getColumn("ADSESNodeDetails", "PRODUCT_NAME"), productName, 0);
            c1 = c1.and(new Criteria(Column.getColumn("ADSESNodeDetails", "IS_MASTER"), false, 0));
            updateQuery.setCriteria(c1);
            CommonUtil.getPersistenceLite().update(updateQuery);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Waits for the cluster to settle after indices are pinned to the master. It sleeps 20 seconds
     * first, then loops while any shards are unassigned, relocating or delayed, reapplying the pin
     * every 20 seconds. If the unassigned count stays unchanged for three rounds with nothing
     * relocating or delayed, it returns false. For example, unassigned counts of 4, 4, 4, 4 give
     * false on the third unchanged round. An exception also gives false.
     */
    public static boolean checkForUnassignedShards(String masterNodeName, String... indicesRegex) {
        JSONObject shardDetails = null;
        int count = 0;
        int currentUnassignedShards = 0;
        int relocatingShards = 0;
        int delayedRelocatingShards = 0;
        try {
            Thread.sleep(20000);
            shardDetails = ESHandler.getShardDetails();
            currentUnassignedShards = shardDetails.getInt("UNASSIGNED_SHARDS");
            relocatingShards = shardDetails.getInt("RELOCATING_SHARDS".toUpperCase());
            delayedRelocatingShards = shardDetails.getInt("DELAYED_UNASSIGNED_SHARDS".toUpperCase());
            int previousUnassignedShards = currentUnassignedShards;

            while (currentUnassignedShards != 0 || relocatingShards != 0 || delayedRelocatingShards != 0) {
                ClusterConfigHandler.updateSettings(ClusterConfigHandler.indexRoutingAllocationRequire, masterNodeName, indicesRegex);
                Thread.sleep(20000);
                shardDetails = ESHandler.getShardDetails();
                currentUnassignedShards = shardDetails.getInt("UNASSIGNED_SHARDS");
                relocatingShards = shardDetails.getInt("RELOCATING_SHARDS".toUpperCase());
                delayedRelocatingShards = shardDetails.getInt("DELAYED_UNASSIGNED_SHARDS".toUpperCase());

                // The else-if condition is always true when reached, so any change in the count
                // resets the stall counter.
                if (previousUnassignedShards == currentUnassignedShards) {
                    count++;
                } else if (previousUnassignedShards != currentUnassignedShards) {
                    previousUnassignedShards = currentUnassignedShards;
                    count = 0;
                }
                if (count == 3) {
                    relocatingShards = shardDetails.getInt("RELOCATING_SHARDS".toUpperCase());
                    delayedRelocatingShards = shardDetails.getInt("DELAYED_UNASSIGNED_SHARDS".toUpperCase());
                    if (relocatingShards <= 0 && delayedRelocatingShards <=0) {
                        return false;
                    }
                    count = 0;
                }
            }
            logger.info("Shard details after moving " + ESHandler.getShardDetails());
            if (shardDetails.getInt("UNASSIGNED_SHARDS") != 0) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * For each non-master node of the product that has stored properties, this polls the node's
     * shard count while reapplying the pin. It then waits for relocations and deletes the node if
     * it emptied, if the delete is forced, or if the node never started. It returns false when a
     * stalled, non-forced drain marks the node with the error status, or on any exception.
     */
    private static boolean deleteNodesWithoutData(String productName, Boolean isForcedelete, String masterNodeName, String... indexregex) {
        try {
            int relocatingShards;
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSESNodeDetails"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c1 = new Criteria(new Column("ADSESNodeDetails", "PRODUCT_NAME"), productName, 0);
            c1 = c1.and(new Criteria(new Column("ADSESNodeDetails", "IS_MASTER"), false, 0));
            sq.setCriteria(c1);

            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
            DataObject dataObj = persistence.get(sq);
            Iterator itr = dataObj.getRows("ADSESNodeDetails");

            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String hostName = row.get("HOST_NAME").toString();
                String nodeName = row.get("NODE_NAME").toString();

                NodeConfiguration prop = NodeHandler.getNodeProperties(hostName);
                if (prop == null) {
                    continue;
                }
                String nodeId = ESHandler.getNodeIdMap().get(nodeName);
                boolean isFlushed = false;
                Integer totalShards = ESHandler.getShardCount(nodeId);
                Integer currentShards;
                Integer count = 0;
                // The relocating count is read once before the loop and only refreshed at the
                // stall check, so the exit test below can use an older value.
                relocatingShards = ESHandler.getShardDetails().getInt("RELOCATING_SHARDS".toUpperCase());
                while (!isFlushed && nodeId != null) {
                    ClusterConfigHandler.updateSettings(ClusterConfigHandler.indexRoutingAllocationRequire, masterNodeName, indexregex);
                    currentShards = ESHandler.getShardCount(nodeId);
                    // A node missing from the id map skips the loop, so isFlushed stays false; a
                    // null shard count throws on unboxing and makes the method return false.
                    isFlushed = currentShards < 1;
                    logger.log(Level.SEVERE, "Number of shards:" + nodeName + " " + ESHandler.getShardCount(nodeId));
                    if (isFlushed && relocatingShards == 0) {
                        break;
                    }

                    // This compares with the count taken before the loop, not the previous poll,
                    // so the counter only grows while nothing has moved off the node.
                    if (currentShards.equals(totalShards)) {
                        count++;
                    }
                    if (count == 3) {
                        relocatingShards = ESHandler.getShardDetails().getInt("RELOCATING_SHARDS".toUpperCase());
                        // The continue skips the 20-second sleep, so the next poll runs
                        // immediately.
                        if (relocatingShards > 0) {
                            count = 0;
                            continue;
                        }
                        if (isForcedelete) {
                            break;
                        } else {
                            NodeConfiguration.updateStatusByNodename(nodeName, ESConstants.ErrorCodes.ERROR_REMOVING_DATA.getError());
                            return false;
                        }

                    }
                    Thread.sleep(20000);
                }

                JSONObject shardDetails = ESHandler.getShardDetails();
                if (shardDetails.getInt("RELOCATING_SHARDS".toUpperCase()) != 0) {
                    do {
                        Thread.sleep(20000);
                    } while (ESHandler.getShardDetails().getInt("RELOCATING_SHARDS".toUpperCase()) != 0);
                }

                // The stored properties are read again here, so the node's current start state
                // decides whether an unflushed node is deleted.
                if (isFlushed || isForcedelete || !NodeHandler.getNodeProperties(hostName).isSuccessfulStart()) {
                    ClusterActions.executeAction(ClusterHandler.Action.DELETE_NOW, prop);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Joins the product's tag, "_master_" and the short host name, then lowercases: tag "ab" with
     * host "srv1.corp.local" gives "ab_master_srv1".
     */
    public static String getRemoteNodeName(String productName, String hostName) {
        return (getTagName(productName) + "_master_" + resolveHostName(hostName)).toLowerCase();
    }

    public static boolean removeFromBundle() {
        return removeFromBundle(CommonUtil.getProductName());
    }

    /**
     * Sets the IS_BUNDLED row for the product to false in ADSPRODUCTPARAMS, then updates the
     * product parameter through CommonUtil; it returns false if either step throws.
     */
    public static boolean removeFromBundle(String productName) {
        Criteria c1 = new Criteria(Column.getColumn("ADSPRODUCTPARAMS", "PRODUCT_ID"), CommonUtil.getProductId(productName), 0);
        c1 = c1.and(new Criteria(Column.getColumn("ADSPRODUCTPARAMS", "PARAM_NAME"), "IS_BUNDLED", 0));
        JSONObject rowDataAsJSON = new JSONObject();
        rowDataAsJSON.put("IS_BUNDLED", false);
        try {
            DBUtil.updateRow("ADSPRODUCTPARAMS", c1, rowDataAsJSON);
            CommonUtil.setProductParamValue(CommonUtil.getProductId(productName).toString(), "IS_BUNDLED", "false");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Merges database node rows with the live cluster view. Live nodes without a row are marked
     * unknown and excluded from allocation. Live nodes with a row get their user, port, component,
     * host, start flag and OS from the database. Rows with no live node are appended as extra
     * entries, and those stored as active are switched to inactive in the database. It returns
     * null on any exception.
     */
    public static JSONArray getNodesDetails() {
        try {
            // Stale exclusions are cleared first, so only unknown nodes found in this pass are
            // added back below.
            ClusterConfigHandler.removeUnknownExcludeNodes();
            HashMap<String, String> nodesDetailsmap = new HashMap<>();
            HashMap<String, String> nodeNamemap = new HashMap<>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSESNodeDetails"));
            sq.addSelectColumn(Column.getColumn(null, "*"));

            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");

            DataObject dataObj = persistence.get(sq);
            Iterator<?> itr = dataObj.getRows("ADSESNodeDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String destination;
                try {
                    // A null DIRECTORY throws on toString and is stored as an empty path.
                    destination = row.get("DIRECTORY").toString();
                } catch (Exception e) {
                    destination = "";
                }
                nodeNamemap.put(row.get("NODE_NAME").toString(), destination);
                // Every field is stored under "<node>_<FIELD>", so node "n1" has keys such as
                // "n1_STATUS" and "n1_PORT"; nodeNamemap tracks which rows have not yet been
                // matched to a live node.
                nodesDetailsmap.put(row.get("NODE_NAME").toString() + "_PATH", destination);
                nodesDetailsmap.put(row.get("NODE_NAME").toString() + "_STATUS", getCustomStatus(row.get("STATUS").toString()));
                nodesDetailsmap.put(row.get("NODE_NAME").toString() + "_USERNAME", row.get("USER_NAME").toString());
                nodesDetailsmap.put(row.get("NODE_NAME").toString() + "_PORT", row.get("TCP_PORT") == null ? "" : row.get("TCP_PORT").toString());
                // Drops a fixed product-name prefix word and its trailing space, so the component
                // shows without it.
                nodesDetailsmap.put(row.get("NODE_NAME").toString() + "_COMPONENT", row.get("PRODUCT_NAME").toString().replace("CalvoDex ", ""));
                nodesDetailsmap.put(row.get("NODE_NAME").toString() + "_HOSTNAME", row.get("HOST_NAME").toString());
                nodesDetailsmap.put(row.get("NODE_NAME").toString() + "_SUCCESSFULLSTART", row.get("IS_SUCCESSFUL").toString());
                try {
                    nodesDetailsmap.put(row.get("NODE_NAME").toString() + "_OS", row.get("OS").toString());
                } catch (Exception e) {
                    nodesDetailsmap.put(row.get("NODE_NAME").toString() + "_OS", "");
                }
            }
            JSONArray liveNodeDetails = ESHandler.getAllNodeDetails();
            for (int i = 0; i < liveNodeDetails.length(); i++) {
                if (!nodeNamemap.containsKey(liveNodeDetails.getJSONObject(i).getString("NODENAME"))) {
                    liveNodeDetails.getJSONObject(i).put("STATUS", ESConstants.ErrorCodes.UNKNOWN_NODE.getError());
                    // The exclusion is added and applied once for each unknown node found.
                    ClusterConfigHandler.addNodeTobeExcluded(liveNodeDetails.getJSONObject(i).getString("NODENAME"), true);
                    ClusterConfigHandler.applyRoutingAllocationExcludeSetting();
                } else {
                    String status = nodesDetailsmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME") + "_STATUS");
                    // Only the removing, removal-error and active-master statuses from the
                    // database replace the live status; any other stored status leaves the live
                    // value in place.
                    if (status.equals("ads.admin.serchenginemgmt.display.loading_removingdatafromselectednode") || status.equals(ESConstants.ErrorCodes.ERROR_REMOVING_DATA.getError()) || status.equals("ads.elasticsearch.node.active.master")) {
                        liveNodeDetails.getJSONObject(i).put("STATUS", status);
                    }
                    if (liveNodeDetails.getJSONObject(i).get("PATH").toString().equals("")) {
                        liveNodeDetails.getJSONObject(i).put("PATH", nodesDetailsmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME") + "_PATH"));
                    }
                    liveNodeDetails.getJSONObject(i).put("USERNAME", nodesDetailsmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME") + "_USERNAME"));
                    liveNodeDetails.getJSONObject(i).put("PORT", nodesDetailsmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME") + "_PORT"));
                    liveNodeDetails.getJSONObject(i).put("COMPONENT", nodesDetailsmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME") + "_COMPONENT"));
                    liveNodeDetails.getJSONObject(i).put("PRODUCTNAME", nodesDetailsmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME") + "_COMPONENT"));
                    liveNodeDetails.getJSONObject(i).put("HOSTNAME", nodesDetailsmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME") + "_HOSTNAME"));
                    liveNodeDetails.getJSONObject(i).put("SUCCESSFULLSTART", nodesDetailsmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME") + "_SUCCESSFULLSTART"));
                    liveNodeDetails.getJSONObject(i).put("OS", nodesDetailsmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME") + "_OS"));
                    // Removing the matched name leaves only the rows with no live node for the
                    // loop below.
                    nodeNamemap.remove(liveNodeDetails.getJSONObject(i).getString("NODENAME"));
                }
            }

            for (String node : nodeNamemap.keySet()) {
                JSONObject inactiveNode = new JSONObject();
                inactiveNode.put("NAME", node);
                inactiveNode.put("NODENAME", node);
                inactiveNode.put("HOSTNAME", nodesDetailsmap.get(node + "_HOSTNAME"));
                inactiveNode.put("PRODUCTNAME", nodesDetailsmap.get(node + "_COMPONENT"));
                inactiveNode.put("COMPONENT", nodesDetailsmap.get(node + "_COMPONENT"));
                // The display name is the short host name from resolveHostName, so an IP is shown
                // unchanged and a dotted name by its first label.
                inactiveNode.put("DISPLAYNAME", resolveHostName(nodesDetailsmap.get(node + "_HOSTNAME")));
                inactiveNode.put("PATH", nodesDetailsmap.get(node + "_PATH"));
                inactiveNode.put("SUCCESSFULLSTART", nodesDetailsmap.get(node + "_SUCCESSFULLSTART"));
                inactiveNode.put("OS", nodesDetailsmap.get(node + "_OS"));
                // A node stored as active but not live is switched to inactive in the database as
                // well as in the returned entry.
                if (nodesDetailsmap.get(node + "_STATUS").equalsIgnoreCase("ads.elasticsearch.node.active")) {
                    NodeConfiguration.updateStatusByNodename(node, "ads.elasticsearch.node.inactive");
                    inactiveNode.put("STATUS", "ads.elasticsearch.node.inactive");
                } else if (nodesDetailsmap.get(node + "_STATUS").contains("ads.elasticsearch.node.waiting_fornode_tobelive")) {
                    inactiveNode.put("STATUS", "ads.elasticsearch.node.waiting_fornode_tobelive");
                } else {
                    inactiveNode.put("STATUS", nodesDetailsmap.get(node + "_STATUS"));
                }
                inactiveNode.put("USERNAME", nodesDetailsmap.get(node + "_USERNAME"));
                inactiveNode.put("PORT", nodesDetailsmap.get(node + "_PORT"));
                liveNodeDetails.put(inactiveNode);
            }
            return liveNodeDetails;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception While getting node Status" + ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Called only while building the status map in getNodesDetails; any status other than the
     * initiated one passes through unchanged.
     */
    private static String getCustomStatus(String status) {
        // reports the initiated status as waiting for the node to be live
        if ("ads.elasticsearch.node.loading_initiated".equals(status)) {
            return "ads.elasticsearch.node.waiting_fornode_tobelive";
        }
        return status;
    }
}
