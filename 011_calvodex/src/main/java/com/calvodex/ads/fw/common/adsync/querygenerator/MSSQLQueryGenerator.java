/*
 * Builds and runs bcp.exe command lines that bulk-load a delimited file into a SQL Server table.
 * The constructor parses the default persistence connection URL once into server, port, database,
 * instance and login fields. loadDataQuery turns those fields into a command. dumpDatainTable runs
 * that command as a process, logs its output and then deletes the command's error file if bcp left
 * it empty. Files for this generator use "|**|" between fields, write nothing for nulls and are
 * expected in UTF-16LE.
 */
package com.calvodex.ads.fw.common.adsync.querygenerator;

import com.adventnet.persistence.PersistenceInitializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSSQLQueryGenerator extends SQLGenerator {
	/**
	 * Set only by init during construction; dbPort and instanceName may stay null, and
	 * loadDataQuery treats null or empty as absent.
	 */
	private String dbName = null;
	private String instanceName = null;
	private String dbPort = null;
	private String dbServer = null;
	private String userName = null;
	private String password = null;
	
	/**
	 * Passed to bcp as the -t field terminator and returned by getFieldDelimiter, so file writers
	 * and the command agree on the separator.
	 */
	private String delimiter = "|**|";
	private static final Logger LOGGER = Logger.getLogger(MSSQLQueryGenerator.class.getName());


	public MSSQLQueryGenerator() {
		init();
	}

	/**
	 * Parsing url and get required attributes to dump file
	 */
	private void init() {

		Properties dbProp = PersistenceInitializer.getDefaultDBProps();
		String connectionURL = dbProp.getProperty("url");
		// Spaces are removed only from this local copy; loadDataQuery rereads the raw property, so
		// its "Integrated Security" check still sees the space.
		connectionURL = connectionURL.replaceAll(" ", "");
		connectionURL = connectionURL.replaceAll("//// ", "");

		try {
			// use URI to parse the URL
			URI uri = new URI(connectionURL.substring(10));
			// Only a URI with both a host and an explicit port is accepted here; otherwise the
			// throw sends control to the manual parsing in the catch block.
			if (uri.getHost() != null && uri.getPort() != -1) {
				this.dbServer = uri.getHost();
				this.dbPort = Integer.toString(uri.getPort());
				this.dbName = uri.getPath().substring(1);
				if (this.dbName.contains(";")) {
					this.dbName = dbName.substring(0, dbName.indexOf(";"));
				}
			} else {
				throw new Exception("URI parsing fails.going to parse manually");
			}
		} catch (Exception e) {
			// use traditional way to parse url
			LOGGER.log(Level.SEVERE, "Getting exception while processing  URI :", e);
			String server = connectionURL.substring(connectionURL.indexOf("://") + 3);
			if (connectionURL.contains("databaseName")) {
				String[] split = connectionURL.split(";");
				String[] split2 = split[1].split("=");
				this.dbName = split2[1];
				this.dbServer = server;
				if (this.dbServer.contains(":")) {
					this.dbPort = this.dbServer.substring(this.dbServer.indexOf(":") + 1, server
							.indexOf(";"));
					this.dbServer = this.dbServer.substring(0, this.dbServer.indexOf(":"));
				} else if (server.contains("/")) {
					this.dbServer = this.dbServer.substring(0, this.dbServer.indexOf("/"));
				} else if (this.dbServer.contains(";")) {
					this.dbServer = this.dbServer.substring(0, this.dbServer.indexOf(";"));
				}
			} else {
				// Without databaseName, the database follows the first slash, as in
				// host:port/ASMS;instance=X, and the port lies between the colon and that slash.
				this.dbServer = server;
				this.dbName = dbServer.substring(this.dbServer.indexOf("/") + 1);
				if (this.dbName.contains(";")) {
					this.dbName = this.dbName.substring(0, this.dbName.indexOf(";"));
				}
				// possible cases ASMS;instance=SQLEXPRESS2008 ASMS instance=SQLEXPRESS2008
				// instance=SQLEXPRESS2008;
				if (this.dbServer.contains(":")) {
					this.dbPort = this.dbServer.substring(this.dbServer.indexOf(":") + 1, server
							.indexOf("/"));
					this.dbServer = this.dbServer.substring(0, this.dbServer.indexOf(":"));
				} else {
					this.dbServer = this.dbServer.substring(0, this.dbServer.indexOf("/"));
				}
			}
		}
		// Runs after either parsing path, so an instance= or instanceName= option is picked up
		// however the URL was read; the last match wins.
		for (String part : connectionURL.split(";")) {
			if (part.startsWith("instance=") || part.startsWith("instanceName=")) {
				this.instanceName = part.substring(part.indexOf("=") + 1);
			}
		}
		this.userName = dbProp.getProperty("username");
		this.password = dbProp.getProperty("password");
	}

	/**
	 * Only tableName and filePath are used. Example: db ASMS, server dbhost and port 1433 give cmd
	 * /c bcp.exe [ASMS].[dbo].[T] in "f" -S dbhost,1433 followed by the -t, -e, -w and login
	 * flags; with no port, an instance is appended as dbhost\INST instead. Returns null only if
	 * building the text throws.
	 */
	@Override
	public String loadDataQuery(String tableName, String columnOrder, String filePath,
			String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar) {
		try {
			String loadDataBuffer;
			loadDataBuffer = "cmd /c" + " bcp.exe [" + this.dbName + "].[dbo].[" + tableName
					+ "] in \"" + filePath + "\" -S " + this.dbServer;

			if (!(dbPort == null || dbPort.equals(""))) {
				loadDataBuffer = loadDataBuffer + "," + dbPort;
			} else if (instanceName != null && !instanceName.equals("")) {
				loadDataBuffer = loadDataBuffer + "\\" + instanceName;
			}

			// Each call names a new error file under ../logs from the current time;
			// deleteEmptyErrFile later finds it as the text between -e and -w, so that order must
			// stay.
			String logDir = ".." + File.separator + "logs" + File.separator + "datainerr_"
					+ System.currentTimeMillis() + ".txt";
			// -w asks bcp for Unicode character data, which matches the UTF-16LE encoding returned
			// by getFileEncoding.
			loadDataBuffer = loadDataBuffer + " -t \"" + delimiter + "\" -e " + logDir + " -w";
			// Trusted login (-T) is used when no username is configured or the raw URL mentions
			// Integrated Security; otherwise -U and a quoted -P are added, and dumpDatainTable
			// cuts -P from its log line.
			if (userName == null) {
				loadDataBuffer = loadDataBuffer + " -T -k";
			} else {
				Properties dbProp = PersistenceInitializer.getDefaultDBProps();
				String connectionURL = dbProp.getProperty("url");
				if (connectionURL.contains("Integrated Security")) {
					loadDataBuffer = loadDataBuffer + " -T -k";
				} else {
					loadDataBuffer = loadDataBuffer + " -U " + this.userName + " -P \"" + password
							+ "\" -k";
				}
			}
			return loadDataBuffer;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "getting execption while constructing load query :", e);
		}
		return null;
	}

	@Override
	public String getFieldDelimiter() {
		return delimiter;
	}

	@Override
	public String getFileEncoding() {
		return "UTF-16LE";
	}

	@Override
	public String getDBNullValue() {
		return "";
	}

	@Override
	public String getEscapedString(Object value) {
		if (value != null) {
			return value.toString();
		}

		return INVALID_CHAR;
	}

	@Override
	public void dumpDatainTable(String command, String filePath) {
		BufferedReader bufferedReader = null;
		try {
			// keep the password out of the log
			String printCommand = command;
			if (printCommand.contains("-P")) {
				printCommand = printCommand.substring(0, printCommand.indexOf("-P"));
			}
			// Holding the monitor on this lets only one command run at a time per instance; the
			// process output is read to end of stream before the error file is checked.
			synchronized (this) {
				LOGGER.log(Level.INFO, "Dumping to table - " + printCommand);
				Process p = Runtime.getRuntime().exec(command);
				bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				StringBuilder output = new StringBuilder();
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					output.append(line).append(System.getProperty("line.separator"));
				}
				LOGGER.log(Level.INFO, output.toString());
				deleteEmptyErrFile(command);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while executing query to import sql file into database :", ex);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Getting exception while closing buffer :", e);
				}
			}
		}
	}

	/**
	 * This method will delete the empty error file.
	 */
	public void deleteEmptyErrFile(String cmd) {
		// Recovers the -e path from the command, strips the ../ prefix and spaces, and resolves
		// the path against user.dir with "bin" removed, e.g. C:\app\bin gives
		// C:\app\logs\datainerr_N.txt. File.length() is also 0 for a missing file, so that case
		// reaches delete too.
		String[] str = cmd.split("-e");
		String[] fileSplit = str[1].split("-w");
		String errFile = fileSplit[0];
		errFile = errFile.replace(".." + File.separator, "").replace(" ", "");
		errFile = System.getProperty("user.dir").replace("bin", "") + errFile;
		File file = new File(errFile);
		if (file.length() < 1) {
			LOGGER.log(Level.INFO, "Deleting the empty error file :" + errFile);
			file.delete();
		}
	}
}
