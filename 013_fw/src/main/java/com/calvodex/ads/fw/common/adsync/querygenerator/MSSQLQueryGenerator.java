/*
 * Turns the default database connection properties into SQL Server coordinates and uses them to
 * build and run bcp.exe command lines that bulk-load a delimited file into a dbo table. The
 * constructor parses server, port, database, instance, user name and password once into fields.
 * loadDataQuery then assembles a command from those fields. dumpDatainTable runs that command as a
 * process under this object's lock, logs its output, and removes the file named after -e if bcp
 * left it empty. The -w flag agrees with getFileEncoding's UTF-16LE, and getFieldDelimiter gives
 * callers the same separator that follows -t.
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

/**
 * Implementation for the {@link SQLGenerator}for MS SQL Server
 */
public class MSSQLQueryGenerator extends SQLGenerator {

    /**
     * Set once by init from the connection URL. Any of these stays null when the URL lacks that
     * part. loadDataQuery checks dbPort and instanceName for null or empty before using them.
     */
    private String dbName = null;
    private String instanceName = null;
    private String dbPort = null;
    private String dbServer = null;
    private String userName = null;
    private String password = null;
    /**
     * Written after bcp's -t flag and returned by getFieldDelimiter, so data files must separate
     * fields with this same four-character string.
     */
    private String delimiter = "|**|";//could specify various delimiter like +*+ or | for example

    public MSSQLQueryGenerator() {
    	init();
    }
    
    
    
    /**
     * Reads the url, username and password properties. It first parses the URL with java.net.URI
     * after dropping its first ten characters (the jdbc:jtds: prefix). It falls back to string
     * slicing when that parse throws or yields no host or port.
     */
    private void init() {
		Properties dbProp = PersistenceInitializer.getDefaultDBProps();
		String connectionURL = dbProp.getProperty("url");
		// jdbc:jtds:sqlserver://<host>:<port>/<database>;instance=<Instance>;
		connectionURL = connectionURL.replaceAll(" ", "");
		connectionURL = connectionURL.replaceAll("//// ", "");
		try {
			URI uri = new URI(connectionURL.substring(10));
			if (uri.getHost() == null || uri.getPort() == -1) {
				// Throwing sends a missing host or port into the manual parser in the catch block,
				// so both failure cases share one fallback path.
				throw new Exception("URI parsing fails.going to parse manually");
			}
			this.dbServer = uri.getHost();
			this.dbPort = Integer.toString(uri.getPort());
			// Drops the leading slash. The ';' options stay in the path and are cut off next,
			// leaving adsdb in the example.
			this.dbName = uri.getPath().substring(1);
			if (this.dbName.contains(";")) {
				this.dbName = this.dbName.substring(0, this.dbName.indexOf(";"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Getting exception while processing  URI :", e);
			// Everything after the scheme separator, e.g. dbhost:1433;databaseName=adsdb for a URL
			// that names the database with databaseName.
			String substring = connectionURL.substring(connectionURL.indexOf("://") + 3);
			if (connectionURL.contains("databaseName")) {
				String[] urlParts = connectionURL.split(";");
				// Takes the database name from the ';' segment of the form "databaseName=value".
				for (String part : urlParts) {
					if (part.startsWith("databaseName=")) {
						this.dbName = part.substring(part.indexOf("=") + 1);
					}
				}
				this.dbServer = substring;

				// The port runs from the first ':' to the first ';', so
				// dbhost:1433;databaseName=adsdb gives port 1433 and server dbhost. This branch
				// needs a ';' after the port.
				if(this.dbServer.contains(":")) {
					this.dbPort = this.dbServer.substring(this.dbServer.indexOf(":") + 1,
							this.dbServer.indexOf(";"));
					this.dbServer = this.dbServer.substring(0, this.dbServer.indexOf(":"));
				} else if (this.dbServer.contains("/")) {
					this.dbServer = this.dbServer.substring(0, this.dbServer.indexOf("/"));
				} else if (this.dbServer.contains(";")) {
					this.dbServer = this.dbServer.substring(0, this.dbServer.indexOf(";"));
				}
			} else {
				// Handles path-style URLs such as dbhost:1433/adsdb;instance=inst1, where the
				// database is the text after the first '/', cut at ';'.
				this.dbServer = substring;
				this.dbName = this.dbServer.substring(this.dbServer.indexOf("/") + 1);
				if (this.dbName.contains(";")) {
					this.dbName = this.dbName.substring(0, this.dbName.indexOf(";"));
				}
				if(this.dbServer.contains(":")) {
				// The port ends at '/', else at ';', else at the end of the string, so dbhost:1433
				// alone still yields port 1433.
				int portEnd = this.dbServer.indexOf("/");
				if (portEnd == -1) {
					portEnd = this.dbServer.contains(";") ? this.dbServer.indexOf(";") : this.dbServer.length();
				}
				this.dbPort = this.dbServer.substring(this.dbServer.indexOf(":") + 1,
						portEnd);
				this.dbServer = this.dbServer.substring(0,
						this.dbServer.indexOf(":"));
				}
				else {
					// Without a port only the host before '/' is kept, and the instance found
					// below then selects the server.
					this.dbServer = this.dbServer.substring(0,
							this.dbServer.indexOf("/"));
				}
			}
		}
			
		// Runs after either parser, so instance= or instanceName= is picked up from any ';'
		// segment. If several are present, the last one is kept.
		for (String part : connectionURL.split(";")) {
			if (part.startsWith("instance=") || part.startsWith("instanceName=")) {
				this.instanceName = part.substring(part.indexOf("=") + 1);
			}
		}
		// Stored as given. A null user name later makes loadDataQuery choose a trusted connection
		// (-T).
		this.userName = dbProp.getProperty("username");
		this.password = dbProp.getProperty("password");
	}



	private static final Logger LOGGER = Logger.getLogger(MSSQLQueryGenerator.class.getName());

    @Override
    public String loadDataQuery(String tableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar)
    {
        // Delegates with a null charset.
        return loadDataQuery(tableName, columnOrder, filePath, fieldTerminator, lineTerminator, encloseChar, escapeChar, null);
    }

    @Override
    public String loadDataQuery(String tableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar, String charset)
    {
        String command;
        try {
            // Builds a bcp command line, not SQL. Database and table are bracket-quoted with the
            // schema fixed to dbo, and the file path is double-quoted.
            command = "cmd /c bcp.exe [" + dbName + "].[" + "dbo" + "].[" + tableName + "] in \"" + filePath + "\" -S " + dbServer;

            // A port takes precedence: -S host,port is used when dbPort is set, and host\instance
            // only when there is no port. With neither, bcp gets the bare host.
            if (dbPort != null && !dbPort.equals(""))
            {
                command = command + "," + dbPort;
            }
            else if (instanceName != null && !instanceName.equals(""))
            {
                command = command + "\\" + instanceName;
            }

            // Error-row file, relative to the working directory and made unique by the current
            // time in milliseconds. deleteEmptyErrFile recovers it by splitting the command on -e
            // and -w, so this part must keep that shape.
            String logDir = ".." + File.separator + "logs" + File.separator + "datainerr_" + System.currentTimeMillis() + ".txt";
			// With server dbhost and port 1433 the command now ends in -S dbhost,1433 -t "|**|" -e
			// ..\logs\datainerr_<millis>.txt -w on Windows. The -w flag makes bcp read the file as
			// Unicode text.
			command = command + " -t \"" + delimiter + "\" -e " + logDir + " -w";
			// No user name means a trusted connection (-T). The -k flag keeps empty columns as
			// NULL instead of applying column defaults.
			if (userName == null) {
				command = command + " -T -k";
			} else {
				Properties dbProp = PersistenceInitializer.getDefaultDBProps();
				String connectionURL = dbProp.getProperty("url");

				// The URL is read again here because Integrated Security in it overrides a
				// configured user name and also selects -T.
				if (connectionURL.contains("Integrated Security")) {
					command = command + " -T -k";
				} else {
					// The password is wrapped in double quotes. dumpDatainTable cuts everything
					// from -P onward before logging.
					command = command + " -U " + userName + " -P \"" + password + "\" -k";
				}

			}
            return command;
        } 
        catch (Exception e) {
            // Any failure is logged, and the method then returns null instead of a command.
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
        // Agrees with the -w flag, under which bcp reads the data file as UTF-16 little-endian
        // text.
        return "UTF-16LE";
    }

    @Override
    public String getDBNullValue() {
        // Nulls are written as empty fields, which the -k flag keeps as NULL during the load.
        return "";
    }

    @Override
    public String getEscapedString(Object str) {
        // Non-null values pass through toString unchanged, and null becomes "-".
        if(str!=null){
            return str.toString();
        }
        return "-";
    }

    @Override
    public void dumpDatainTable(String sql, String filePath) {
        BufferedReader bufferedReader = null;
        try {
           
            // the password is left out of the logged command
            String printCommand = sql;
            if(printCommand.contains("-P"))
            {
                printCommand = printCommand.substring(0,printCommand.indexOf("-P"));
            }
            // Locking on this object allows only one bcp run per generator at a time and ties each
            // error-file cleanup to its own command.
            synchronized (this)
            {
                LOGGER.log(Level.INFO,"Dumping to table - "+printCommand);
                // Runtime.exec splits the command on whitespace. Standard output is then read line
                // by line until bcp closes the stream.
                Process p = Runtime.getRuntime().exec(sql);
                bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                    builder.append(System.getProperty("line.separator"));
                }
                
                LOGGER.log(Level.INFO,builder.toString());
                // Runs after the output has been read to the end, then checks the size of the -e
                // file named in this same command.
                deleteEmptyErrFile(sql);
            }
        } catch (Exception ex) {
            // Errors are logged and not rethrown, so this method returns normally either way.
            LOGGER.log(Level.SEVERE,"Error while executing query to import sql file into database :",ex);
        }
        finally{
                if(bufferedReader!=null)
                {
                    try
                    {
                        bufferedReader.close();
                    }
                    catch(Exception e)
                    {
                        LOGGER.log(Level.SEVERE,"Getting exception while closing buffer :",e);
                    }
                }
        }
    }
    
    /**
     * Recovers the error file from the command text. The part between -e and -w, e.g. "
     * ..\logs\datainerr_1.txt ", loses its ..\ and spaces and is prefixed with user.dir minus
     * "bin". With user.dir C:\app\bin it checks C:\app\logs\datainerr_1.txt.
     */
    public void deleteEmptyErrFile(String cmd)
    {
        String [] str = cmd.split("-e");
            String [] fileSplit = str[1].split("-w");
        String errFile =  fileSplit[0].replace(".."+File.separator, "").replace(" ","");
        errFile = System.getProperty("user.dir").replace("bin", "")+ errFile;
        
        File file = new File(errFile);
        // A file that does not exist also reports length 0; delete then returns false.
        if(file.length()<1)
        {
             LOGGER.log(Level.INFO,"Deleting the empty error file :"+errFile);
            file.delete();
        }
    }
    
}
