/*
 * Lets the product switch its database back end between MySQL, SQL Server (through jTDS) and
 * PostgreSQL, and check the new server before it does so. main only starts ChangeDBServerGUI, so
 * the static helpers do the real work. getPropertyValue rereads database_params.conf under the
 * server.home property, and getActiveDB, isWinAuthType and getDBDetails are built on it. createDB
 * and isDBServerRunning talk to the chosen server over JDBC, and the bcp helpers run the SQL
 * Server bcp.exe tool. updateDBConfigFile then rewrites the same conf file and the persistence XML
 * under the SERVER_HOME property, using the keys (drivername, url, username, password) that the
 * readers parse back.
 */
package com.calvodex.ads.server.db;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChangeDBServer {

	private String separator = File.separator;
	private PrintWriter log = null;

	/**
	 * All work happens in ChangeDBServerGUI.main; this class adds nothing at startup.
	 */
	public static void main(String[] args) throws Exception {
		ChangeDBServerGUI.main(args);
	}

	public static String createDB(String stype, String server, String port,
			String dbName, boolean isWinAuthType, String domain, String user,
			String pword, String instanceName) throws Exception {

		String conUrl = getConnectionURL(stype, server, port, isWinAuthType,
				domain, instanceName);
		return executeQuery(conUrl, user, pword, "create database " + com.adventnet.sym.adsm.common.server.mssql.ChangeDBServer.quoteIdentifier(stype, dbName),
				isWinAuthType);
	}

	/**
	 * Only the MySQL and PostgreSQL driver class names are recognised; any other drivername,
	 * including the jTDS one, maps to "mssql". A missing drivername key makes equals throw
	 * NullPointerException.
	 */
	public static String getActiveDB() throws Exception {
		String stype = "mssql";
		String driverName = getPropertyValue("drivername");
		if (driverName.equals("org.gjt.mm.mysql.Driver")) {
			stype = "mysql";
		} else if (driverName.equals("org.postgresql.Driver")) {
			stype = "postgres";
		}
		return stype;
	}

	/**
	 * Opens and loads the file again on every call, so each lookup sees what is on disk now. A
	 * missing file throws. A load failure is only printed, which leaves the Properties empty so
	 * every key returns null.
	 */
	public static String getPropertyValue(String key) throws Exception {
		FileInputStream fis = null;

		String dbfile = (System.getProperty("server.home")) + File.separator
				+ "conf" + File.separator + "database_params.conf";
		if (!(new File(dbfile)).isFile()) {
			throw new Exception("datasource file not found [" + dbfile + "]");
		}
		Properties pro = new Properties();
		try {
			fis = new FileInputStream(new File(dbfile));
			pro.load(fis);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null)
				fis.close();
		}
		return pro.getProperty(key);
	}

	/**
	 * A missing username key means Windows authentication, which matches updateDBConfigFile
	 * storing no username for SQL Server with Windows auth.
	 */
	public static boolean isWinAuthType() throws Exception {
		String userName = getPropertyValue("username");
		if (userName == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Splits the stored url back into host, port and database, but only when selectedServer names
	 * the active type; otherwise the defaults (localhost, empty port and name) are returned.
	 */
	public static HashMap getDBDetails(String selectedServer) throws Exception {
		String dbServer;
		String port;
		String dbName;
		String userName;
		// A LinkedHashMap keeps the order of the first put, so callers that iterate see keys in
		// that order.
		HashMap hash = new LinkedHashMap();
		String activeDB = getActiveDB();
		String connectionURL = getPropertyValue("url");
		userName = getPropertyValue("username");
		dbName = "";
		dbServer = "localhost";
		port = "";
		String instanceName = "";
		if ("mysql".equals(activeDB) && selectedServer.equals("mysql")) {
			dbServer = connectionURL.substring((connectionURL.indexOf("://")
					+ 3), connectionURL.lastIndexOf(":"));
			port = connectionURL.substring((connectionURL.indexOf(dbServer)
					+ dbServer.length() + 1), connectionURL.lastIndexOf("/"));
			dbName = connectionURL.substring(
					(connectionURL.indexOf(port) + port.length() + 1),
					connectionURL.indexOf("?"));
		} else if ("mssql".equals(activeDB) && selectedServer.equals("mssql")) {
			dbServer = connectionURL.substring((connectionURL.indexOf("://") + 3), connectionURL.indexOf(";"));
			if (connectionURL.contains("instance")) {
				// The +9 skips "instance=", and the name ends where ";DatabaseName" begins, e.g.
				// "SQL1".
				instanceName = connectionURL.substring(
						connectionURL.indexOf("instance=") + 9, connectionURL
								.indexOf(";DatabaseName"));
			}
			if (connectionURL.indexOf("Domain=") != -1) {
				// With a Domain segment the database name ends at ";Domain=", and the domain is
				// everything after "Domain=" (the +7).
				dbName = connectionURL.substring(
						connectionURL.indexOf("DatabaseName=") + 13, connectionURL
								.indexOf(";Domain="));
				String domainName = connectionURL.substring(connectionURL.indexOf("Domain")+7,connectionURL.length());
				hash.put("DOMAINNAME", domainName);
			} else {
				// Without a Domain segment the name runs to the end of the URL, which is the
				// layout updateDBConfigFile writes.
				dbName = connectionURL.substring(connectionURL
						.indexOf("DatabaseName=") + 13, connectionURL.length());
			}
			String password = getPropertyValue("password");
			// The password is only reported for SQL Server and only when the key exists.
			if (password != null) {
				hash.put("PASSWORD", password);
			}
			hash.put("DATABASE", dbName);
		} else if ("postgres".equals(activeDB) && selectedServer.equals("postgres") ) {
			dbServer = connectionURL.substring((connectionURL.indexOf("://") + 3), connectionURL.lastIndexOf(":"));
		}

		hash.put("HOST", dbServer);
		hash.put("PORT", port);
		hash.put("DATABASE", dbName);
		// USERNAME is null when the key is absent, i.e. under Windows authentication.
		hash.put("USERNAME", userName);
		hash.put("INSTANCENAME", instanceName);
		return hash;
	}

	/**
	 * Builds a URL that names no application database and loads the driver class so DriverManager
	 * can find it. PostgreSQL connects to the "postgres" database, because a connection there must
	 * always name one. The SQL Server URL uses no port and always adds "instance=", even with an
	 * empty name. An unknown type returns "" and loads nothing.
	 */
	public static String getConnectionURL(String stype, String server,
			String port, boolean isWinAuthType, String domain,
			String instanceName) throws Exception {
		String dbUrl = "";

		if ("mssql".equals(stype)) {

			dbUrl = "jdbc:jtds:sqlserver://" + server + ";" + "instance="
					+ instanceName;
			Class.forName("net.sourceforge.jtds.jdbc.Driver");

		} else if ("mysql".equals(stype)) {

			dbUrl = "jdbc:mysql://" + server + ":" + port + "/";
			Class.forName("org.gjt.mm.mysql.Driver");

		} else if ("postgres".equals(stype)) {

			dbUrl = "jdbc:postgresql://" + server + ":" + port + "/postgres";
			Class.forName("org.postgresql.Driver");

		}
		return dbUrl;

	}

	/**
	 * Runs exactly one statement through executeUpdate and reports the outcome as a string, never
	 * as an exception from the statement itself. Under Windows authentication no user or password
	 * is passed, so credentials must come from the URL or the driver.
	 */
	public static String executeQuery(String conUrl, String user, String pword,
			String query, Boolean isWinAuthType) throws Exception {
		String message = "Successfully Executed !!!";
		String dbUrl = null;
		Connection conn = null;
		Statement stmt = null;
		try {
			if (isWinAuthType) {
				conn = DriverManager.getConnection(conUrl);
			} else {
				conn = DriverManager.getConnection(conUrl, user, pword);
			}
			stmt = conn.createStatement();
			stmt.executeUpdate(query);
		} catch (Exception e) {
			message = e.getMessage();
		} finally {
			try {
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (Exception conE) {
				conE.printStackTrace();
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception stE) {
				stE.printStackTrace();
			}
		}
		return message;

	}

	/**
	 * Opens a connection only to probe the server and closes it in finally. Unlike
	 * getConnectionURL, the URL includes the port, and user and pword are passed even under
	 * Windows authentication. Returns "yes" on success and otherwise a readable explanation chosen
	 * from the error text. An unrecognised type leaves dbUrl null.
	 */
	public static String isDBServerRunning(String stype, String server,
			String port, boolean isWinAuthType, String domain, String user,
			String pword, String instanceName) throws Exception {
		String isRunning = "yes";
		String dbUrl = null;

		if ("mssql".equals(stype)) {
			if (isWinAuthType) {
				dbUrl = "jdbc:jtds:sqlserver://" + server + ":" + port
						+ ";Domain=" + domain;
			} else {
				dbUrl = "jdbc:jtds:sqlserver://" + server + ":" + port + ";";
			}
			Class.forName("net.sourceforge.jtds.jdbc.Driver");

		} else if ("mysql".equals(stype)) {
			dbUrl = "jdbc:mysql://" + server + ":" + port + "/";
			Class.forName("org.gjt.mm.mysql.Driver");
		} else if ("postgres".equals(stype)) {
			dbUrl = "jdbc:postgresql://" + server + ":" + port + "/postgres";
			Class.forName("org.postgresql.Driver");
		}
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(dbUrl, user, pword);

		} catch (Exception e) {
			// The checks run in order and the first match wins; a match must start after index 0.
			// "refused" is matched case-sensitively, and the later checks lower-case the message
			// first.
			if (e.getMessage().indexOf("refused") > 0) {
				if ("mssql".equals(stype)) {
					isRunning = "Unable to connect to the MSSQL server. Please verify the following:"
							+ "\n\n"
							+ "1)  Check whether the MSSQL server is running."
							+ "\n"
							+ "2)  Check for correct Server Name and Port number."
							+ "\n"
							+ "3)  Check if a firewall blocks the port "
							+ port
							+ ", on the server."
							+ " \n"
							+ "4)  MSSQL Server is not configured to use TCP/IP. Enable TCP/IP for Remote Connections. \n"
							+ "Note: To check whether TCP/IP is enabled or the port is blocked, use \"telnet <server_host> <portnumber>\"\n";
				} else if ("mysql".equals(stype)) {
					isRunning = "Unable to connect to the MySQL server. Please verify the following:"
							+ "\n\n"
							+ "1)  Check whether the MySQL server is running."
							+ "\n"
							+ "2)  Check for correct Server Name and Port number."
							+ "\n"
							+ "3)  If the MySQL server is running on remote machine, check if a firewall blocks the port "
							+ port + ", on the server.";
				} else {
					isRunning = "Unable to connect to the PgSQL server. Please verify the following:"
							+ "\n\n"
							+ "1)  Check whether the PgSQL server is running."
							+ "\n"
							+ "2)  Check for correct Server Name and Port number."
							+ "\n"
							+ "3)  If the PgSQL server is running on remote machine, check if a firewall blocks the port "
							+ port + ", on the server.";
				}
			} else if (e.getMessage().toLowerCase().indexOf("access denied") > 0) {
				isRunning = "Access denied :-( please check the User name and password";
			} else if (e.getMessage().toLowerCase().indexOf("port out of range") > 0) {
				isRunning = "Out of range :-( Invalid port number";
			} else if (e.getMessage().toLowerCase().indexOf("unknownhost") > 0) {
				isRunning = "Unknown Host " + server + " : Please check the server name you have entered";
			} else {
				// Unclassified errors are shown as the raw driver message.
				isRunning = e.getMessage();
			}

		} finally {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		}
		return isRunning;

	}

	/**
	 * Builds a new Properties from nothing and overwrites database_params.conf, so any key not set
	 * here is lost. It also updates the persistence XML first. With a server name other than the
	 * three, url and the other values stay null and setProperty (backed by Hashtable) throws
	 * NullPointerException, after the XML has already been rewritten.
	 */
	public void updateDBConfigFile(String server, String host, String port,
			String dbName, boolean isWinAuthType, String domain, String user,
			String pwd, String serverdir, String instanceName) throws Exception {
		Properties updatedDBConfig = new Properties();

		String connectionUrl = null;
		String driverName = null;
		String userName = user;
		String passWord = pwd;
		String dbAdapter = null;
		String sqlGenerator = null;
		String portNumber = port;
		String dbParmasFile = System.getProperty("SERVER_HOME")
				+ File.separator + "conf" + File.separator
				+ "database_params.conf";
		String dbPersistenceConfFile = System.getProperty("SERVER_HOME")
				+ File.separator + "conf" + File.separator + "Persistence"
				+ File.separator + "persistence-configurations.xml";

		if ("mysql".equals(server)) {

			connectionUrl = "jdbc:mysql://" + host + ":" + portNumber + "/"
					+ dbName
					+ "?useUnicode=true&characterEncoding=UTF-8&jdbcCompliantTruncation=false";
			driverName = "org.gjt.mm.mysql.Driver";
			dbAdapter = "com.adventnet.db.adapter.mysql.MysqlDBAdapter";
			sqlGenerator = "com.adventnet.db.adapter.mysql.MysqlSQLGenerator";
			// An empty password is not written, so getPropertyValue("password") later returns
			// null.
			if (pwd != null && !pwd.equals(""))
				updatedDBConfig.setProperty("password", passWord);
			updatedDBConfig.setProperty("username", userName);
			updatedDBConfig.setProperty("exceptionsorterclassname",
					"com.adventnet.db.adapter.mysql.MysqlExceptionSorter");
		} else if ("mssql".equals(server)) {

			connectionUrl = "jdbc:jtds:sqlserver://" + host;
			if (!instanceName.equalsIgnoreCase("")) {
				connectionUrl = connectionUrl + ";instance=" + instanceName;
			}
			connectionUrl = connectionUrl + ";DatabaseName=" + dbName;
			driverName = "net.sourceforge.jtds.jdbc.Driver";
			dbAdapter = "com.adventnet.db.adapter.mssql.MssqlDBAdapter";
			sqlGenerator = "com.adventnet.db.adapter.mssql.MssqlSQLGenerator";
			// Under Windows authentication neither credential is stored; isWinAuthType depends on
			// the missing username.
			if (!isWinAuthType) {
				updatedDBConfig.setProperty("password", passWord);
				updatedDBConfig.setProperty("username", userName);
			}
			updatedDBConfig.setProperty("exceptionsorterclassname",
					"com.adventnet.db.adapter.mssql.MssqlExceptionSorter");
		} else if ("postgres".equals(server)) {

			connectionUrl = "jdbc:postgresql://" + host + ":" + portNumber
					+ "/" + dbName;
			driverName = "org.postgresql.Driver";
			dbAdapter = "com.adventnet.db.adapter.postgres.PostgresDBAdapter";
			sqlGenerator = "com.adventnet.db.adapter.postgres.PostgresSQLGenerator";
			if (pwd != null && !pwd.equals(""))
				updatedDBConfig.setProperty("password", passWord);
			updatedDBConfig.setProperty("username", userName);
			updatedDBConfig
					.setProperty("exceptionsorterclassname",
							"com.adventnet.db.adapter.postgres.PostgresExceptionSorter");
		}
		// The XML is changed before the properties are written, so a failure further down leaves
		// the two files disagreeing.
		updateXMLFile(server, dbPersistenceConfFile);
		// The pool sizes and the isolation level are the same for every server type.
		updatedDBConfig.setProperty("minsize", "1");
		updatedDBConfig.setProperty("maxsize", "20");
		updatedDBConfig
				.setProperty("transaction_isolation", "TRANSACTION_READ_COMMITTED");
		updatedDBConfig.setProperty("url", connectionUrl);
		updatedDBConfig.setProperty("drivername", driverName);
		updatedDBConfig.setProperty("dbadapter", dbAdapter);
		updatedDBConfig.setProperty("sqlgenerator", sqlGenerator);

		// FileOutputStream truncates the existing file before store writes.
		OutputStream out = new FileOutputStream(dbParmasFile);

		// Properties is a hash table, so keys come out in hash order, not the order they were set.
		// Values are escaped the way Properties.load expects.
		updatedDBConfig.store(out, null);
		out.close();

	}

	/**
	 * Parses the XML file at the given path, updates matching <configuration> elements in memory
	 * and writes the whole document back over the same file.
	 */
	private void updateXMLFile(String newDBServer, String serverdir)
			throws Exception {
		// only the bundled database server is started by the product
		String value = "true";
		// StartDBServer ends up "true" only for postgres or an unrecognised name; mssql and mysql
		// get "false".
		if ("mssql".equals(newDBServer)) {
			value = "false";
		}
		if ("mysql".equals(newDBServer)) {
			value = "false";
		}
		String separator = File.separator;
		String xml_path = serverdir;
		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		// External entities, XInclude and entity expansion are turned off, so parsing reads only
		// this file.
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docFactory.setXIncludeAware(false);
		docFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(new FileInputStream(xml_path));

		NodeList attributes = doc.getElementsByTagName("configuration");
		// Every <configuration> element whose name matches is updated; a name that is absent is
		// not added.
		for (int i = 0; i < attributes.getLength(); i++) {
			Element ele = (Element) attributes.item(i);
			String attributeName = ele.getAttribute("name");
			if ("DBName".equals(attributeName)) {
				ele.setAttribute("value", newDBServer);
			}
			if ("StartDBServer".equals(attributeName)) {
				ele.setAttribute("value", value);
			}
			if ("DSAdapter".equals(attributeName)) {
				ele.setAttribute("value", newDBServer);
			}
		}
		// The default identity transformer serialises the DOM as it is, with indentation switched
		// on.
		Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StreamResult result = new StreamResult(new File(xml_path));
		DOMSource source = new DOMSource(doc);
		transformer.transform(source, result);
	}

	/**
	 * Returns "BCP OK" when both files exist under SERVER_HOME/bin and "bcp.exe -?" prints at
	 * least one line. No output at all yields the Native Client message. Missing files yield the
	 * copy instructions. Exceptions are only printed and leave "BCP OK".
	 */
	public static String checkBCPFiles() {
		String bcpError = "BCP OK";
		String binDir = (System.getProperty("SERVER_HOME")) + File.separator
				+ "bin" + File.separator;
		File bcpexe = new File(binDir + "bcp.exe");
		File bcprll = new File(binDir + "bcp.rll");
		if (bcpexe.exists() && bcprll.exists()) {
			BufferedReader in = null;
			try {
				// No working directory is given, so cmd finds bcp.exe through the process's
				// current directory and PATH, not through binDir.
				Process p = Runtime.getRuntime().exec("cmd /c bcp.exe -?");
				in = new BufferedReader(new InputStreamReader(p
						.getInputStream()));
				String bcpOut = in.readLine();
				if (bcpOut == null) {
					bcpError = "You are trying to configure SQL Server 2005 or above version,"
							+ "\n to support the same please download and install the SQL Native Client."
							+ "\n Cick on OK for further information";
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
			}
		} else {
			bcpError = "Please copy bcp.exe & bcp.rll from your SQL server to "
					+ CommonUtil.getProductName()
					+ "<installation folder>\\bin. If not, certain features would not work properly";
		}
		return bcpError;
	}

	/**
	 * Passes the arguments as an array, so the query travels as one argument without shell
	 * parsing. queryout writes the rows to query.out in the current directory. Only standard
	 * output is read.
	 */
	private static String executeBCPQuery(String serverName,
			boolean isWinAuthType, String userName, String pwd, String query,
			String instanceName) {
		String output = "";
		List<String> commandToExecute = new ArrayList<String>();
		commandToExecute.add("bcp.exe");
		commandToExecute.add(query);
		commandToExecute.add("queryout");
		commandToExecute.add("query.out");
		commandToExecute.add("-S");
		// Example: server "db1" with instance "SQL1" gives "-S db1\SQL1". Without an instance name
		// the server is given alone.
		commandToExecute.add((instanceName != null && !instanceName.isEmpty()) ? serverName + "\\" + instanceName : serverName);
		commandToExecute.add("-c");
		if (isWinAuthType) {
			// -T asks bcp for a trusted (Windows) connection instead of -U/-P credentials.
			commandToExecute.add("-T");
		} else {
			commandToExecute.add("-U");
			commandToExecute.add(userName);
			commandToExecute.add("-P");
			commandToExecute.add(pwd);
		}
		BufferedReader in = null;
		try {

			Process p = Runtime.getRuntime().exec(
					commandToExecute.toArray(new String[0]));
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = "";
			// Lines are joined with no separator, so callers can only search the text for
			// substrings.
			while ((line = in.readLine()) != null) {
				output += line;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		}
		return output;
	}

	/**
	 * Any output without "Named Pipes", including empty output after a failure, counts as "BCP
	 * OK".
	 */
	public static String checkBCPQuery(String serverName,
			boolean isWinAuthType, String userName, String pwd,
			String instanceName) {
		String queryOut = executeBCPQuery(serverName, isWinAuthType, userName,
				pwd, "select * from INFORMATION_SCHEMA.Tables", instanceName);
		return (queryOut.indexOf("Named Pipes") != -1) ? "Please enable the option Using both TCP/IP and named pipes in Remote Connections."
				+ "\n For more information click on OK"
				: "BCP OK";
	}

	/**
	 * Takes LicenseType from the first UserInfo element; "Registered" gets "-" plus the first
	 * Product's Type, e.g. Type "X" gives "Registered-X". On any failure the stack trace is
	 * printed and the value read so far, at first "", is returned.
	 */
	public static String getLicenseType() {
		String productType = "Standard Edition";
		String userType = "Evaluation";
		String licenseType = new String();
		try {
			String separator = File.separator;
			String license_path = System.getProperty("server.home")
					+ separator + "lib" + separator + "AdventNetLicense.xml";

			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setXIncludeAware(false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(new FileInputStream(license_path));
			licenseType = ((Element) doc.getElementsByTagName("UserInfo")
					.item(0)).getAttribute("LicenseType");
			if (licenseType.equals("Registered")) {
				licenseType += "-"
						+ ((Element) doc.getElementsByTagName("Product")
								.item(0)).getAttribute("Type");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return licenseType;
	}

	/**
	 * Swaps the files under SERVER_HOME/conf/adap in pairs. The active monitor.xml is renamed to
	 * monitor_mysql.xml (monitor_postgres.xml for postgres), and then monitor_mssql.xml takes its
	 * name; the audit file works the same way. Within each pair, the first rename must free the
	 * name before the second claims it.
	 */
	public static boolean renameXmlFiles(String dbServerName) {
		boolean b = true;
		try {
			String[] oldName = { "monitor.xml", "monitor_mssql.xml",
					"audit-cv-config.xml", "audit-cv-config_mssql.xml" };
			String[] newName = { "monitor_mysql.xml", "monitor.xml",
					"audit-cv-config_mysql.xml", "audit-cv-config.xml" };
			if (dbServerName != null && dbServerName.equals("postgres")) {
				newName = new String[] { "monitor_postgres.xml", "monitor.xml",
						"audit-cv-config_postgres.xml", "audit-cv-config.xml" };
			}
			String separator = File.separator;
			String filePath = System.getProperty("SERVER_HOME") + separator
					+ "conf" + separator + "adap" + separator;

			int i = 0;
			File oldFileObject;
			boolean status;
			// i keeps newName in step with the current position in oldName.
			for (Object fileName : oldName) {
				oldFileObject = new File(filePath + fileName);
				status = oldFileObject.renameTo(new File(filePath + newName[i]));
				b = status;
				i++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			b = false;
		}
		return b;
	}

	/**
	 * Finds the active type from the conf file and passes it on.
	 */
	public static HashMap getInbuildDBDetails() throws Exception {
		String activeDBName = getActiveDB();
		return getInbuildDBDetails(activeDBName);
	}

	/**
	 * Whatever dbServer is, the map holds the same fixed entries for the built-in PostgreSQL
	 * database "ads": empty host and user and a Long port of 0.
	 */
	public static HashMap getInbuildDBDetails(String dbServer) throws Exception {
		HashMap dbDetMap = new HashMap();
		Connection con = null;
		try {
			dbDetMap.put("DB_SERVER_TYPE", "PostgreSQL Server");
			dbDetMap.put("DB_SERVER_NAME", "postgres");
			dbDetMap.put("DB_NAME", "ads");
			dbDetMap.put("HOST_NAME", "");
			dbDetMap.put("PORT", new Long(0));
			dbDetMap.put("USERNAME", "");
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return dbDetMap;
	}

	public static HashMap getInbuildDBDetails(Connection con, String dbServer) {

		HashMap dbDetMap = new HashMap();

		if (dbServer.equalsIgnoreCase("mssql")) {
			dbServer = getDBName();
		}
		return dbDetMap;
	}

	/**
	 * Returns "mysql" when a mysql directory exists under server.home, otherwise "postgres".
	 */
	private static String getDBName() {
		String dbName = "postgres";
		String dbHome = (System.getProperty("server.home")) + File.separator + "mysql";
		File file = new File(dbHome);
		if (file.exists()) {
			dbName = "mysql";
		}
		return dbName;
	}
}
