/*
 * Turns a Windows server into one node of a master/slave high-availability pair, and back, by
 * rewriting its configuration files and running elevated system commands. createCluster appends a
 * public-IP release step to the wrapper configuration, recreates the network share, and writes the
 * HA_FOS failover file with its replication keys. It then either gathers the database
 * configuration to send to the peer (on the master, registering a Postgres service when the URL is
 * Postgres) or writes the configuration it received, keeping .old backups. deleteCluster removes
 * the wrapper step and restores the database files from those backups. Elevated steps go through
 * runAsAdmin, and the file helpers at the end read and rewrite whole files as UTF-8 text. Many
 * failures are only logged, so callers learn of them through the STATUS value rather than an
 * exception.
 */
package com.calvodex.ads.fw.ha;

import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static; state between calls lives only in the files these methods edit.
 */
public class HAClusterUtil extends HAConstants {

  private static Logger logger = Logger.getLogger("ADSLogger");

  /**
   * Encodes the text as URL-safe Base64 using the platform default charset; this form uses '-' and
   * '_' and adds no '=' padding, so "ab" gives "YWI" rather than "YWI=".
   */
  public static String encodeBase64Param(String param) {

    byte[] paramBytes = param.getBytes();
    String base64Param = Base64.encodeBase64URLSafeString(paramBytes);
    return base64Param;
  }

  /**
   * Reverses encodeBase64Param: decodeBase64 accepts the standard and URL-safe alphabets, with or
   * without padding, and the bytes become a String in the platform default charset, so round trips
   * hold only when both sides share that charset.
   */
  public static String decodeBase64Param(String base64Param) {

    byte[] paramBytes = Base64.decodeBase64(base64Param);
    String param = new String(paramBytes);

    return param;
  }

  /**
   * Starts the executable at the HA_RUN_AS_ADMIN path with the command, the whole parameter string
   * as one argument and the fixed word "replace", then blocks until it exits and returns its exit
   * code; its output is not read, and a launch failure surfaces as an exception.
   */
  public static int runAsAdmin(String cmd, String params) throws Exception {

    int errorCode = 0;
    String runAsExe = getFilePath(HA_RUN_AS_ADMIN);
    ProcessBuilder pb = new ProcessBuilder(runAsExe, cmd, params, "replace");
    Process p = pb.start();
    errorCode = p.waitFor();

    return errorCode;
  }

  /**
   * Create the cluster in the server and get the status
   * 
   * @param server
   * @param clusterSettings
   * @return
   * @throws JSONException
   */

  public static JSONObject createCluster(String server, JSONObject clusterSettings) throws JSONException {

    JSONObject status = new JSONObject();

    // STATUS becomes success only after the final copy, so any exception below leaves error; steps
    // already done, such as the appended wrapper lines, are not undone.
    try {
      status.put("STATUS", "error");
      // The local-IP key uses server as passed, so "master" looks up master_LOCAL_IP, while the
      // MASTER test below ignores case; a missing key throws before any file is touched.
      String publicIp = clusterSettings.getString("PUBLIC_IP");
      JSONObject localIp = clusterSettings.getJSONObject(server + "_LOCAL_IP");

      editPublicIpInWrapper(true, publicIp);
      editFOSConf(server, clusterSettings);

      // Only the master builds DB_CONF from its own files and returns it for the peer; every other
      // server name takes the branch that applies a DB_CONF received in the settings.
      if (server.equalsIgnoreCase("MASTER")) {
        status.put("DB_CONF", getDBConf(localIp.getString("LOCAL_IP")));
      }
      else {
        JSONObject dbConf = clusterSettings.getJSONObject("DB_CONF");
        setDBConf(dbConf);
      }

      File mssp = new File(getFilePath(HA_MSSP));
      File msspBackup = new File(getFilePath(HA_MSSP_BACKUP));

      // The backup copy overwrites the HA_MSSP file, which deleteCluster deletes again.
      FileUtils.copyFile(msspBackup, mssp);
      status.put("STATUS", "success");
    }
    catch (Exception e) {
      Logger.getLogger("ADSLogger").log(Level.SEVERE, "Exception in HAClusterUtil.createCluster(" + server + ",clusterSettings) -> " + e.getMessage());
      status.put("STATUS", "error");
    }
    return status;
  }

  /**
   * Delete the cluster in the server and get the status
   * 
   * @param server
   * @param clusterSettings
   * @return
   * @throws Exception
   */

  public static JSONObject deleteCluster(String server, JSONObject clusterSettings) throws Exception {

    JSONObject status = new JSONObject();
    
    try {
    status.put("STATUS", "error");
    
    File mssp = new File(getFilePath(HA_MSSP));
    
    // Removes the file created at the end of createCluster; the delete result is not checked.
    if(mssp.exists())
      mssp.delete();
    
    String publicIp = null;
    
    // Without PUBLIC_IP in the settings, the address is read back from the line
    // editPublicIpInWrapper wrote; if that line is gone it is null, and only the block's
    // address-free lines can match for removal.
    if(clusterSettings.has("PUBLIC_IP"))
      publicIp = clusterSettings.getString("PUBLIC_IP");
    else
      publicIp = getPublicIpFromWrapper();

    editPublicIpInWrapper(false, publicIp);  
    File dbParamsBackup = new File(getFilePath(HA_DB_PARAMS) + ".old");
    File dbPersistConfBackup = new File(getFilePath(HA_PERSIST_CONF) + ".old");

    // dbparams is restored only on a slave and only when both .old backups exist, as setDBConf
    // makes both. The persist conf below is restored on any server, because getDBConf on a
    // Postgres master also backs it up.
    if (server.equalsIgnoreCase("SLAVE") && dbParamsBackup.exists() && dbPersistConfBackup.exists()) {

      File dbParamsFile = new File(getFilePath(HA_DB_PARAMS));

      FileUtils.copyFile(dbParamsBackup, dbParamsFile);
      // Deleting each backup after restoring it means a repeated call finds none and leaves the
      // file as it is.
      dbParamsBackup.delete();
    }


    if (dbPersistConfBackup.exists()) {

      File dbPersistConf = new File(getFilePath(HA_PERSIST_CONF));

      FileUtils.copyFile(dbPersistConfBackup, dbPersistConf);

      dbPersistConfBackup.delete();
    }

    status.put("STATUS", "success");
    }catch (Exception e) {
      Logger.getLogger("ADSLogger").log(Level.SEVERE, "Exception in HAClusterUtil.deleteCluster(" + server + ",clusterSettings) -> " + e.getMessage());
      status.put("STATUS", "error");
    }
    return status;
  }

  /**
   * Edit the public conf in the both the server
   * 
   * @param server
   * @param clusterSettings
   * @throws Exception
   */

  public static void editFOSConf(String server, JSONObject clusterSettings) throws Exception {

    // All four lookups throw JSONException on a missing key before anything is changed.
    String publicIp = clusterSettings.getString("PUBLIC_IP");
    JSONObject localIp = clusterSettings.getJSONObject(server + "_LOCAL_IP");
    JSONObject masterDomainDetails = null;
    JSONObject slaveDomainDetails = null;

    masterDomainDetails = clusterSettings.getJSONObject("MASTER_DOMAIN_DETAILS");
    slaveDomainDetails = clusterSettings.getJSONObject("SLAVE_DOMAIN_DETAILS");

    // Only the slave records HA as enabled and sets the host, preferring VIRTUAL_HOST_NAME over
    // PUBLIC_IP; failures here are printed and setup continues.
    if (server.equalsIgnoreCase("SLAVE")) {
      try {
        StartupUtil.setProductDetails("IS_HA_ENABLED", "true");
        if (clusterSettings.has("VIRTUAL_HOST_NAME")) {
          StartupUtil.setProductDetails("HOST", clusterSettings.getString("VIRTUAL_HOST_NAME"));
        } else {
          StartupUtil.setProductDetails("HOST", clusterSettings.getString("PUBLIC_IP"));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // The share covers the parent of the process's working directory; its name is the product name
    // with spaces removed, so "Ab Cd" becomes "AbCd".
    String path = new File(new File("").getAbsolutePath()).getParent();
    String shareName = CommonUtil.getProductName().replace(" ", "");
    // Any share of that name is dropped first, with errors only logged, so net share can create it
    // with the current grants. enableFileSharing throws if the share is not listed afterwards,
    // which stops this method before the HA_FOS file is written.
    disableFileSharing(shareName);
    enableFileSharing(shareName, path, masterDomainDetails, slaveDomainDetails);

    ArrayList<String> fosConf = new ArrayList<String>();

    // The file is rewritten from scratch as "key = value" lines, which Properties can read back
    // because it ignores blanks around the separator; MASTER_SERVER_PORT is fetched with get, so a
    // number or a string both work.
    fosConf.add("ha.server = " + server);
    fosConf.add("http.poll.enabled = true");
    fosConf.add("http.poll.URI = /fos/statuscheck");
    fosConf.add("http.poll.interval = 20");
    fosConf.add("http.poll.retrycount = 2");
    fosConf.add("http.poll.protocol = " + clusterSettings.getString("MASTER_SERVER_PROTOCOL"));
    fosConf.add("http.poll.connectorport = " + clusterSettings.get("MASTER_SERVER_PORT"));
    fosConf.add("http.poll.hostnameverifierclass = com.calvodex.ads.fw.ssl.HostVerifier");
    fosConf.add("publicIP.enabled = true");
    fosConf.add("publicIP.ipaddr = " + publicIp);
    fosConf.add("publicIP.Ifname = " + localIp.getString("LOCAL_IP_ADAPTER_NAME"));
    fosConf.add("publicIP.netmask = " + localIp.getString("LOCAL_IP_MASK"));
    

    FileUtils.writeLines(new File(getFilePath(HA_FOS)), "UTF-8", fosConf);
    
    // This must come after writeLines: setReplicationsettings loads the file just written and
    // stores it back with repl.* keys added.
    setReplicationsettings(HAHandler.getFileReplicationSettings());
  }
  
  /**
   * Sets the replication settings to fos.conf
   * 
   
   * @throws Exception
   */

  public static void setReplicationsettings(JSONObject fileRep) throws Exception{
      
   
                String shareName = CommonUtil.getProductName().replace(" ", "");

		Properties replicationProp = new Properties();
		
		// These properties are the HA_FOS content written by editFOSConf; the repl.* keys are
		// added to them and the whole set is stored back.
		replicationProp.load(new FileInputStream(new File(getFilePath(HA_FOS))));
                double vistaAbove = Double.parseDouble("6.0");
                String os = System.getProperty("os.name").toLowerCase();
                // os.version must parse as a double, for example "6.1" or "10.0"; a value like
                // "6.1.7601" makes parseDouble throw NumberFormatException.
                double osVersion = Double.parseDouble(System.getProperty("os.version"));
               boolean haRepEnabled =fileRep.getBoolean("IS_REPLICATION_ENABLED");
               
                // The folders are created whether or not replication ends up enabled; a missing
                // list key throws JSONException.
                createFolders(fileRep.getString("MIRROR_DIR_LIST").split(","));
                
                createFolders(fileRep.getString("COPY_DIR_LIST").split(","));
            
		
                
		
                // Keys are written only on Windows 6.0 or later with IS_REPLICATION_ENABLED true;
                // otherwise the file keeps exactly what editFOSConf wrote, with no repl.* keys.
                if(os.indexOf("win") >= 0 && osVersion >= vistaAbove && haRepEnabled){
		replicationProp.setProperty("repl.enabled", String.valueOf(haRepEnabled));
		
		// This key holds the share name created in editFOSConf, not a path.
		replicationProp.setProperty("repl.remoteinstallationDir",shareName);
		
		replicationProp.setProperty("repl.scheduledelay", fileRep.getString("REPLICATION_SCHEDULE"));
		
		replicationProp.setProperty("repl.mirrorlist",fileRep.getString("MIRROR_DIR_LIST"));
		
		replicationProp.setProperty("repl.copylist",fileRep.getString("COPY_DIR_LIST"));
		
		replicationProp.setProperty("repl.copy.excludedir",fileRep.getString("COPY_EXCLUDE_DIR_LIST"));
		
		replicationProp.setProperty("repl.copy.excludefile",fileRep.getString("COPY_EXCLUDE_FILES_LIST"));
		
		
		// store writes each entry as key=value in hash-table order and escapes characters such as
		// ':' and '=', so the file loses the spacing and order it had before.
		replicationProp.store(new FileOutputStream(new File(getFilePath(HA_FOS))), null);
                }
	    		
  }
/**
 * Each entry must contain a colon; the text after the first colon, up to any second one, names a
 * folder under the parent of the working directory, so "x:logs" makes ..\logs. An entry without a
 * colon, including an empty list string, throws ArrayIndexOutOfBoundsException. mkdir creates only
 * the last level, and its result is not checked.
 */
private static void createFolders(String[] list) {
  	
  		for (String dir : list) {
  			File file = new File("..\\"+ dir.split(":")[1]);
			if(!file.exists())
				file.mkdir();
		}
  	
  }
  /**
   * Update the dbparams.conf in the slave node
   * 
   * @param dbConf
   * @throws Exception
   */

  public static void setDBConf(JSONObject dbConf) throws Exception {

    // deleteCluster restores these .old copies. They capture the files as they are at this call,
    // so calling again replaces them with previously received content.
    FileUtils.copyFile(new File(getFilePath(HA_DB_PARAMS)), new File(getFilePath(HA_DB_PARAMS) + ".old"));
    FileUtils.copyFile(new File(getFilePath(HA_PERSIST_CONF)), new File(getFilePath(HA_PERSIST_CONF) + ".old"));

    // DB_PARAMS and DB_PERSISTANCE are the line arrays that getDBConf builds on the master; each
    // file is replaced line for line.
    JSONArray dbParams = dbConf.getJSONArray("DB_PARAMS");
    ArrayList<String> linesToAdd = new ArrayList<String>();

    for (int index = 0; index < dbParams.length(); index++) {
      linesToAdd.add(dbParams.getString(index));
    }

    FileUtils.writeLines(new File(getFilePath(HA_DB_PARAMS)), "UTF-8", linesToAdd);

    JSONArray dbPersist = dbConf.getJSONArray("DB_PERSISTANCE");
    linesToAdd = new ArrayList<String>();

    for (int index = 0; index < dbPersist.length(); index++) {
      linesToAdd.add(dbPersist.getString(index));
    }

    FileUtils.writeLines(new File(getFilePath(HA_PERSIST_CONF)), "UTF-8", linesToAdd);
    // Lines from a Postgres master already say false; for other database types this turns any
    // StartDBServer true setting off.
    updateLineInFile(getFilePath(HA_PERSIST_CONF), "<configuration name=\"StartDBServer\" value=\"true\"/>", "<configuration name=\"StartDBServer\" value=\"false\"/>");
  }

  /**
   * returns the db conf in master server
   * 
   * @param localIp
   * @return
   * @throws Exception
   */

  public static JSONObject getDBConf(String localIp) throws Exception {

    // Only URLs naming localhost match these prefixes; a URL with another host is copied
    // unchanged, and DB_TYPE stays other.
    String pgSqlDriver = "jdbc:postgresql://localhost";
    String mySqlDriver = "jdbc:mysql://localhost";

    File dbParamsFile = new File(getFilePath(HA_DB_PARAMS));
    File dbPersistanceFile = new File(getFilePath(HA_PERSIST_CONF));
    JSONObject dbConf = new JSONObject();
    dbConf.put("DB_TYPE", "other");

    List<String> lines = FileUtils.readLines(dbParamsFile, "UTF-8");
    JSONArray dbParams = new JSONArray();

    for (String line : lines) {
      // Lines are dropped only when '#' is their very first character; indented comments are kept
      // and sent.
      if (!line.startsWith("#")) {
        if (line.contains(pgSqlDriver)) {
          dbConf.put("DB_TYPE", "Postgres");
          line = line.replaceFirst("localhost", localIp);
          String port = line.substring((line.indexOf(localIp) + localIp.length()) + 1, line.lastIndexOf("/"));
          String serviceName = CommonUtil.getProductName().replace(" ", "") + "Postgres";
          // Registers the bundled Postgres as a service on that port, then makes the server listen
          // on all addresses by replacing the commented-out default line.
          installPostgresService(serviceName, port);
          updateLineInFile(getFilePath(HA_POSTGRES_CONF), "#listen_addresses = 'localhost'", "listen_addresses = '*'");

          // A trust-all line left by an earlier setup would match first, so it becomes the md5 line.
          updateLineInFile(getFilePath(HA_POSTGRES_HBA), HA_POSTGRES_TRUST_ALL, "host     all             all             0.0.0.0/0               md5  ");
          if (!findLineInFile(getFilePath(HA_POSTGRES_HBA), "host     all             all             0.0.0.0/0               md5  ")) {

            ArrayList<String> linesToAdd = new ArrayList<String>();
            linesToAdd.add("host     all             all             0.0.0.0/0               md5  ");
            FileUtils.writeLines(new File(getFilePath(HA_POSTGRES_HBA)), "UTF-8", linesToAdd, true);
          }

          // The master backs up its persist conf before setting StartDBServer to false, so
          // deleteCluster can restore it. This happens before the file is read below, so the
          // DB_PERSISTANCE sent to the peer already carries false.
          FileUtils.copyFile(new File(getFilePath(HA_PERSIST_CONF)), new File(getFilePath(HA_PERSIST_CONF) + ".old"));
          updateLineInFile(getFilePath(HA_PERSIST_CONF), "<configuration name=\"StartDBServer\" value=\"true\"/>", "<configuration name=\"StartDBServer\" value=\"false\"/>");
        }
        else if (line.contains(mySqlDriver)) {
          // For MySQL only the host is replaced; no service or config files change, and DB_TYPE
          // remains other.
          line = line.replaceFirst("localhost", localIp);
        }

        dbParams.put(line);
      }
    }

    dbConf.put("DB_PARAMS", dbParams);

    lines = FileUtils.readLines(dbPersistanceFile, "UTF-8");
    JSONArray dbPersist = new JSONArray();

    // Unlike DB_PARAMS, persist lines are sent whole, comments included.
    for (String line : lines) {
      dbPersist.put(line);
    }

    dbConf.put("DB_PERSISTANCE", dbPersist);

    return dbConf;
  }

  /**
   * Install the postgres service in master server
   * 
   * @param serviceName
   * @param port
   * @throws Exception
   */

  public static void installPostgresService(String serviceName, String port) throws Exception {

    String haPGStartupHeader = "# HA Postgres service startup";

    // The JRE-change block is removed before the header check, so it goes even when the Postgres
    // block is already present.
    removeChangeJREInWrapper();

    // The header marks that this setup has already run; when it is present, the service is neither
    // re-registered nor are the wrapper lines appended again. findLineInFile trims each file line,
    // so the header written after a newline below still matches.
    if (!findLineInFile(getFilePath(HA_WRAPPER), haPGStartupHeader)) {

      // Any earlier service of that name is stopped and deleted first, so registration starts with
      // no service of that name.
      removePostgresService(serviceName);

      Logger.getLogger("ADSLogger").log(Level.INFO, "HAClusterUtil.installPostgresService(port) -> serviceName : " + serviceName);
      String path = new File(new File("").getAbsolutePath()).getParent();
      Logger.getLogger("ADSLogger").log(Level.INFO, "HAClusterUtil.installPostgresService(port) -> path : " + path);
      String pgServiceCmd = ".." + File.separator + "pgsql" + File.separator + "bin" + File.separator + "pg_ctl.exe";
      // With serviceName AbCdPostgres, port 5432 and path C:\App, this gives: register -N
      // AbCdPostgres -D 'C:\App\pgsql\data' -o '-p5432'. Both pg_ctl and the data folder therefore
      // resolve under the same parent directory.
      String pgServiceCmdParams = "register -N " + serviceName + " -D '" + path + "" + File.separator + "pgsql" + File.separator + "data' -o '-p" + port + "'";

      int errorCode = runAsAdmin(pgServiceCmd, pgServiceCmdParams);

      // A non-zero exit is only logged; the wrapper start step is still appended.
      if (errorCode != 0) {
        Logger.getLogger("ADSLogger").log(Level.SEVERE, "HAClusterUtil.installPostgresService(port) -> errorCode : " + errorCode);
      }

      ArrayList<String> wrapperCommands = new ArrayList<String>();
      // The leading newline element makes writeLines emit a blank line before the header. The
      // appended prelaunch step runs "net start" for the service through RunAsAdmin.exe, with
      // block=TRUE and CONTINUE for any exit code.
      wrapperCommands.add("\n" + haPGStartupHeader);
      wrapperCommands.add("wrapper.event.jvm_prelaunch.command.argv.1=.." + File.separator + "bin" + File.separator + "RunAsAdmin.exe");
      wrapperCommands.add("wrapper.event.jvm_prelaunch.command.argv.2=\"net\"");
      wrapperCommands.add("wrapper.event.jvm_prelaunch.command.argv.3=\"start " + serviceName + "\"");
      wrapperCommands.add("wrapper.event.jvm_prelaunch.command.block=TRUE");
      wrapperCommands.add("wrapper.event.jvm_prelaunch.command.on_exit.0=CONTINUE");
      wrapperCommands.add("wrapper.event.jvm_prelaunch.command.on_exit.default=CONTINUE");
      FileUtils.writeLines(new File(getFilePath(HA_WRAPPER)), "UTF-8", wrapperCommands, true);
    }
  }

  /**
   * Installs the postgres service as installPostgresService(serviceName, port) does and lets the
   * server listen on localIp besides localhost.
   */
  public static void installPostgresService(String serviceName, String port, String localIp) throws Exception {

    installPostgresService(serviceName, port);
    updateLineInFile(getFilePath(HA_POSTGRES_CONF), "#listen_addresses = 'localhost'", "listen_addresses = 'localhost," + localIp + "'");
  }

  /**
   * Replaces the "url" string of the db props with its parts: host, port and dbname (and
   * instance for a named SQL Server instance).
   */
  public static void splitDBUrl(JSONObject dbProps) throws Exception {

    // A missing url becomes the empty string before splitting. Only a drivername of exactly
    // org.postgresql.Driver uses the Postgres adapter; every other driver, including none, goes to
    // the SQL Server adapter.
    String url = dbProps.optString("url", "");
    java.util.Map urlProps = "org.postgresql.Driver".equals(dbProps.optString("drivername")) ? new com.adventnet.db.adapter.postgres.PostgresDBAdapter().splitConnectionURL(url) : new com.adventnet.db.adapter.mssql.MssqlDBAdapter().splitConnectionURL(url);
    JSONObject urlParams = new JSONObject();
    urlParams.put("host", urlProps.get("Server"));
    // String.valueOf turns a missing Port into the text "null" rather than leaving it out.
    urlParams.put("port", String.valueOf(urlProps.get("Port")));
    urlParams.put("dbname", urlProps.get("DBName"));
    if (urlProps.get("instance") != null) {
      urlParams.put("instance", urlProps.get("instance"));
    }
    // After this call, url holds a JSONObject rather than a String.
    dbProps.put("url", urlParams);
  }

  /**
   * When the "# For jre upgradation" header is present, removes the header and its five prelaunch
   * lines by trimmed content through removeLinesFromFile.
   */
  public static void removeChangeJREInWrapper() throws Exception {

    String changeJREHeader = "# For jre upgradation";

    if (findLineInFile(getFilePath(HA_WRAPPER), changeJREHeader)) {
      ArrayList<String> wrapperCommands = new ArrayList<String>();
      wrapperCommands.add(changeJREHeader);
      wrapperCommands.add("wrapper.event.jvm_prelaunch.command.argv.1=..\\bin\\ChangeJRE.bat");
      wrapperCommands.add("wrapper.event.jvm_prelaunch.command.block=TRUE");
      wrapperCommands.add("wrapper.event.jvm_prelaunch.command.block.timeout=20");
      wrapperCommands.add("wrapper.event.jvm_prelaunch.command.on_exit.0=CONTINUE");
      wrapperCommands.add("wrapper.event.jvm_prelaunch.command.on_exit.default=CONTINUE");
      removeLinesFromFile(getFilePath(HA_WRAPPER), wrapperCommands);
    }
  }

  /**
   * Add the public ip as static ip binding in the local nic card by updating wrapper.conf
   * 
   * @param enable
   * @param publicIp
   * @throws Exception
   */

  public static void editPublicIpInWrapper(boolean enable, String publicIp) throws Exception {

    // The same six lines serve both directions. Enabling appends them after a newline element,
    // which gives a blank line. Disabling removes any file line equal to one of them after
    // trimming, so publicIp must match the one used when enabling for its argv.2 line to go.
    ArrayList<String> wrapperCommands = new ArrayList<String>();
    wrapperCommands.add("# HA remove public staticIP binding");
    wrapperCommands.add("wrapper.event.wrapper_stop.command.argv.1=.." + File.separator + "bin" + File.separator + "ipdel.exe");
    wrapperCommands.add("wrapper.event.wrapper_stop.command.argv.2=\"" + publicIp + "\"");
    wrapperCommands.add("wrapper.event.wrapper_stop.command.block=TRUE");
    wrapperCommands.add("wrapper.event.wrapper_stop.command.on_exit.0=CONTINUE");
    wrapperCommands.add("wrapper.event.wrapper_stop.command.on_exit.default=CONTINUE");

    if (enable) {
      wrapperCommands.add(0, "\n");
      FileUtils.writeLines(new File(getFilePath(HA_WRAPPER)), "UTF-8", wrapperCommands, true);
    }
    else {
      removeLinesFromFile(getFilePath(HA_WRAPPER), wrapperCommands);
    }
  }

  public static String getPublicIpFromWrapper() throws Exception {

    String publicIpLine = findStringInFile(getFilePath(HA_WRAPPER), "wrapper.event.wrapper_stop.command.argv.2=");

    if (publicIpLine != null) {
      String publicIp = publicIpLine.replace("wrapper.event.wrapper_stop.command.argv.2=", "");
      publicIp = publicIp.replace("\"", "");
      return publicIp;
    }

    return null;
  }

  public static String getWrapperProperty(String propertyKey) throws Exception {

    // Matching is by substring, so the first line containing "key=" wins, even a commented one or
    // a longer key that ends with this one; every double quote in the value is removed.
    String property = findStringInFile(getFilePath(HA_WRAPPER), propertyKey + "=");

    if (property != null) {
      String propertyVal = property.replace(propertyKey + "=", "");
      propertyVal = propertyVal.replace("\"", "");
      return propertyVal;
    }

    return null;
  }

  /**
   * Get the valid local ip in the server
   * 
   * @param settings
   * @return
   */

  public static JSONObject getValidLocalIp(JSONObject settings) {

    JSONObject localIp = new JSONObject();

    // Keys of the native NIC map are address strings, and each value is a Properties with IP_MASK
    // and ADAPTER_NAME. Hashtable key order is unspecified, so when several addresses qualify,
    // which one is returned is not fixed.
    Properties nicDetails = ADSNativeHandler.GetNicDetails();
    try {
      String publicIp = settings.getString("PUBLIC_IP");
      JSONArray usedPublicIps = settings.getJSONArray("USED_PUBLIC_IPS");
      nextIp: for (Enumeration ipList = nicDetails.keys(); ipList.hasMoreElements();) {

        String ip = (String) ipList.nextElement();
        InetAddress ipAddress = InetAddress.getByName(ip);

        // Wildcard and loopback addresses never qualify; getByName on a literal address parses it
        // without a name lookup.
        if (!ipAddress.isAnyLocalAddress() && !ipAddress.isLoopbackAddress()) {

          // Addresses listed in USED_PUBLIC_IPS are skipped through the labelled continue,
          // comparing the strings without regard to case.
          for (int i = 0; i < usedPublicIps.length(); i++) {
            if (ip.equalsIgnoreCase(usedPublicIps.getString(i))) {
              continue nextIp;
            }
          }

          Properties nicCard = (Properties) nicDetails.get(ip);

          // The first remaining address that CommonUtil.isSameNetwork places in PUBLIC_IP's
          // network under that address's mask is returned with its mask and adapter name. With
          // none, or on any exception such as a missing key, the result is an empty object, which
          // callers must check.
          if (CommonUtil.isSameNetwork(ip, publicIp, nicCard.getProperty("IP_MASK"))) {
            localIp.put("LOCAL_IP", ip);
            localIp.put("LOCAL_IP_MASK", nicCard.getProperty("IP_MASK"));
            localIp.put("LOCAL_IP_ADAPTER_NAME", nicCard.getProperty("ADAPTER_NAME"));
            return localIp;
          }
        }
      }
    }
    catch (Exception e) {
      Logger.getLogger("ADSLogger").log(Level.SEVERE, "HAClusterUtil.getValidLocalIp(publicIp) -> Exception : " + e);
    }

    return localIp;
  }

  public static void enableFileSharing(String shareName, String path, JSONObject masterDomainDetails, JSONObject slaveDomainDetails) throws Exception {

    boolean shareExists = false;

    try {

      String netShareCmd = "net";
      // With domain D, master M, slave S and share AbCd at C:\App, this yields: share
      // AbCd='C:\App' /grant:'D\<getDomainAdminsName value>',FULL /grant:D\M$,FULL
      // /grant:D\S$,FULL. The last two grants are for the machine accounts.
      String netShareCmdParams = "share " + shareName + "='" + path + "' /grant:'" + masterDomainDetails.getString("DOMAIN_NAME") + "\\" + ADSNativeHandler.getDomainAdminsName() + "',FULL /grant:" + masterDomainDetails.getString("DOMAIN_NAME") + "\\" + masterDomainDetails.getString("MACHINE_NAME") + "$,FULL /grant:" + slaveDomainDetails.getString("DOMAIN_NAME") + "\\" + slaveDomainDetails.getString("MACHINE_NAME") + "$,FULL";
      Logger.getLogger("ADSLogger").log(Level.INFO, "HAClusterUtil.enableFileSharing(" + shareName + ") -> netShareCmd : " + netShareCmd + " " + netShareCmdParams);

      // A missing DOMAIN_NAME or MACHINE_NAME lands in the outer catch and ends as the "Share
      // folder not created" exception.
      int errorCode = runAsAdmin(netShareCmd, netShareCmdParams);

      if (errorCode != 0) {
        Logger.getLogger("ADSLogger").log(Level.SEVERE, "HAClusterUtil.enableFileSharing(" + shareName + ") -> errorCode : " + errorCode);
      }
      else {
        try {
          //check the shared folder has created successfully
          Thread.sleep(1000);
          ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c net share");

          // A new ProcessBuilder has no directory set, so this always runs cmd.exe from
          // %WINDIR%\system32.
          if (pb.directory() == null) {
            pb.directory(new File(System.getenv("WINDIR") + "\\system32"));
          }

          Process process = pb.start();
          process.waitFor();

          BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
          String line = reader.readLine();

          while (line != null) {

            if (line.contains(shareName)) {
              shareExists = true;
              break;
            }
            line = reader.readLine();
          }
          reader.close();

          process.destroy();
        }
        catch (Exception ex) {
          Logger.getLogger("ADSLogger").log(Level.SEVERE, "HAClusterUtil -> Check Shared Folder -> Exception : " + ex.getMessage());
        }
      }
    }
    catch (Exception e) {
      Logger.getLogger("ADSLogger").log(Level.SEVERE, "HAClusterUtil.enableFileSharing() -> exception : " + e);
    }
    
    // Success needs both a zero exit from runAsAdmin and the share in the listing; every other
    // outcome, logged or not, ends here as an exception.
    if(!shareExists)
      throw new Exception("Share folder not created");
  }

  public static void disableFileSharing(String shareName) {

    try {
      // Never throws: a missing share gives a non-zero exit that is only logged, which lets
      // editFOSConf call this before creating the share.
      int errorCode = runAsAdmin("net", " share /delete " + shareName);

      if (errorCode != 0) {
        Logger.getLogger("ADSLogger").log(Level.SEVERE, "HAClusterUtil.removeFileSharing() -> errorCode : " + errorCode);
      }
    }
    catch (Exception e) {
      Logger.getLogger("ADSLogger").log(Level.SEVERE, "HAClusterUtil.removeFileSharing() -> exception : " + e);
    }
  }

  public static void removePostgresService(String serviceName) {

    try {
      // The stop result is ignored; only the sc delete exit code is logged.
      runAsAdmin("net", " stop " + serviceName);
      int errorCode = runAsAdmin("sc", " delete " + serviceName);

      if (errorCode != 0) {
        Logger.getLogger("ADSLogger").log(Level.SEVERE, "HAClusterUtil.removePostgresService() -> errorCode : " + errorCode);
      }
    }
    catch (Exception e) {
      Logger.getLogger("ADSLogger").log(Level.SEVERE, "HAClusterUtil.removePostgresService() -> exception : " + e);
    }
  }

  /**
   * General methods used to file operation
   *
   * 
   */

  public static Boolean findLineInFile(String fileName, String lineToFind) {
    // Compares each file line, trimmed and ignoring case, against lineToFind as given (not
    // trimmed); a missing or unreadable file gives false, so callers treat the line as absent.
    try {
      File file = new File(fileName);
      List<String> lines = FileUtils.readLines(file, "UTF-8");

      for (String line : lines) {
        if (line.trim().equalsIgnoreCase(lineToFind)) {
          return true;
        }
      }
    }
    catch (Exception e) {
      Logger.getLogger("ADSLogger").log(Level.SEVERE, "Exception in HAClusterUtil.findLineInFile(" + fileName + "," + lineToFind + ") -> " + e.getMessage());
    }

    return false;
  }

  public static void updateLineInFile(String fileName, String from, String to) throws Exception {

    File file = new File(fileName);
    String content = FileUtils.readFileToString(new File(fileName), "UTF-8");
    // replaceAll treats from as a regular expression and to as a replacement pattern, in which '$'
    // and '\' are special, and replaces every match in the whole file; a missing file throws.
    content = content.replaceAll(from, to);
    FileUtils.write(file, content, "UTF-8");
  }

  public static void removeLinesFromFile(String fileName, ArrayList<String> linesToRemove) throws Exception {

    File file = new File(fileName);
    List<String> lines = FileUtils.readLines(file, "UTF-8");
    List<String> updatesLines = new ArrayList<String>();

    for (String line : lines) {
      // Removal is by content: any line whose trimmed text equals an entry is dropped wherever it
      // sits, so identical lines of other blocks go too, such as the jvm_prelaunch block and
      // on_exit lines shared by the JRE and Postgres blocks.
      if (!linesToRemove.contains(line.trim())) {
        updatesLines.add(line);
      }
    }

    FileUtils.writeLines(file, "UTF-8", updatesLines);
  }

  public static String findStringInFile(String fileName, String stringToFind) {
    try {

      File file = new File(fileName);
      List<String> lines = FileUtils.readLines(file, "UTF-8");
      for (String line : lines) {
        // Returns the first line containing stringToFind, trimmed, or null when no line does or
        // the file cannot be read.
        line = line.trim();
        if (line.contains(stringToFind)) {
          return line;
        }
      }
    }
    catch (Exception e) {
      Logger.getLogger("ADSLogger").log(Level.SEVERE, "Exception in HAClusterUtil.findStringInFile(" + fileName + "," + stringToFind + ") -> " + e.getMessage());
    }

    return null;
  }

  public static void startPostgresService() {

    Properties props = StartupUtil.getProperties(HAHandler.getFilePath(HAConstants.HA_PRODUCT_CONF));

    // Builds the same "<name without spaces>Postgres" pattern that getDBConf registers, but from
    // product.name in HA_PRODUCT_CONF; a missing product.name throws NullPointerException here.
    String serviceName = props.getProperty("product.name").replace(" ", "") + "Postgres";

    startPostgresService(serviceName);
  }

  public static void startPostgresService(String serviceName) {

    try {
      // The exit code is ignored and exceptions are only printed, so callers get no signal of
      // failure.
      runAsAdmin("net", "start " + serviceName);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static boolean isDBTypePostgres() {

    Properties props = StartupUtil.getProperties(HAHandler.getFilePath(HAConstants.HA_DB_PARAMS));
    String dbDriver = props.getProperty("drivername");

    // Compares ignoring case, unlike splitDBUrl's exact match; a missing drivername gives false.
    return "org.postgresql.Driver".equalsIgnoreCase(dbDriver) ? true : false;
  }

  public static boolean isMSSQLNativeClientInstalled() {
    BufferedReader in = null;

    File bcpExe = new File(getFilePath(HA_BCP_EXE));
    File bcpRll = new File(getFilePath(HA_BCP_RLL));

    // Both bcp files must exist before the command is tried.
    if (!bcpExe.exists() || !bcpRll.exists()) {
      return false;
    }

    try {
      // Any first output line from "bcp.exe -?" counts as installed. The result is false only when
      // the command prints nothing; an exception while running it is printed, and true is still
      // returned.
      Process process = Runtime.getRuntime().exec("cmd /c bcp.exe -?");
      in = new BufferedReader(new InputStreamReader(process.getInputStream()));

      String bcpOut = in.readLine();

      if (bcpOut == null)
        return false;


    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    return true;
  }

}
