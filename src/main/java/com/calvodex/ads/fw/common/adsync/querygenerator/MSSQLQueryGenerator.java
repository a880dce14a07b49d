/*
 * Turns the default database's JDBC URL and credentials into a bcp.exe command line that bulk
 * loads a delimited file into SQL Server, then runs that command as a separate process. The
 * constructor parses the server, port, instance, database name, user and password once into
 * fields. loadDataQuery reads those fields to build the command, and dumpDatainTable executes it
 * and logs its output. The file must use getFieldDelimiter between values and be encoded as
 * UTF-16LE, to match the -t and -w switches in the command.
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

public class MSSQLQueryGenerator extends SQLGenerator{

    /**
     * These are filled by init. dbPort and instanceName stay null when the URL has none, and a
     * null userName later selects trusted authentication.
     */
    private String dbName = null;
    private String instanceName = null;
    private String dbPort = null;
    private String dbServer = null;
    private String userName = null;
    private String password = null;
    /**
     * This separator is written between values and passed to bcp as -t.
     */
    private String delimiter = "|**|";

    private static final Logger LOGGER = Logger.getLogger(MSSQLQueryGenerator.class.getName());

    public MSSQLQueryGenerator()
    {
        init();
    }

    private void init()
    {
        Properties dbProp = PersistenceInitializer.getDefaultDBProps();
        String connectionURL = dbProp.getProperty("url");
        // Spaces are removed before parsing. The later "Integrated Security" check in
        // loadDataQuery reads the URL again, with its spaces.
        connectionURL = connectionURL.replaceAll(" ", "");
        try
        {
            URI uri = new URI(connectionURL.substring(10));
            if(uri.getHost() != null && uri.getPort() != -1)
            {
                dbServer = uri.getHost();
                dbPort = Integer.toString(uri.getPort());
                dbName = uri.getPath().substring(1);
                if(dbName.contains(";"))
                {
                    dbName = dbName.substring(0, dbName.indexOf(";"));
                }
            }
            else
            {
                // A URL with no host or no explicit port is sent by this throw to the manual parse
                // in the catch block, which also logs it at SEVERE.
                throw new Exception("URI parsing fails.going to parse manually") ;
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Getting exception while processing  URI :", e);
            // Manual parse: the text after "://" up to the first "/" (or ";" when there is no "/")
            // is host[:port], and the database name is the "databaseName=" segment or else the
            // text after the "/" up to any ";".
            dbServer = connectionURL.substring(connectionURL.indexOf("://")+3);
            dbName = dbServer.substring(dbServer.indexOf("/")+1);
            if(dbName.contains(";"))
            {
                dbName = dbName.substring(0, dbName.indexOf(";"));
            }
            for(String part : connectionURL.split(";"))
            {
                if(part.startsWith("databaseName="))
                {
                    dbName = part.substring(part.indexOf("=")+1);
                }
            }
            int serverEnd = dbServer.indexOf("/");
            if(serverEnd == -1)
            {
                serverEnd = dbServer.contains(";") ? dbServer.indexOf(";") : dbServer.length();
            }
            if(dbServer.contains(":"))
            {
                dbPort = dbServer.substring(dbServer.indexOf(":")+1, serverEnd);
                dbServer = dbServer.substring(0, dbServer.indexOf(":"));
            }else
            {
                dbServer = dbServer.substring(0, serverEnd);
            }
        }
        // This runs after either parse. The last "instance=" or "instanceName=" segment wins, and
        // without one instanceName stays null.
        for(String part : connectionURL.split(";"))
        {
            if(part.startsWith("instance=") || part.startsWith("instanceName="))
            {
                instanceName = part.substring(part.indexOf("=")+1);
            }
        }
        userName = dbProp.getProperty("username");
        password = dbProp.getProperty("password");

    }

    /**
     * columnOrder and the terminator, enclose and escape arguments are ignored, because the
     * separator is always the delimiter field. The method returns null if building the command
     * throws.
     */
    public String loadDataQuery(String tableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar) {
        try{
            String command = "cmd /c bcp.exe [" +dbName+"].[dbo].["+tableName+"] in \""+filePath+"\" -S "+dbServer;
            // An explicit port takes precedence over an instance name, so -S becomes
            // "dbhost,1433", otherwise "dbhost\SQL1", otherwise the bare host.
            if(dbPort != null && !dbPort.equals(""))
            {
                command = command+","+dbPort;
            }
            else if(instanceName != null && !instanceName.equals(""))
            {
                command = command+"\\"+instanceName;
            }
            // Rejected rows go to an error file under ../logs, named by the current millisecond
            // time, one file per call. -w reads the data file as Unicode, matching
            // getFileEncoding.
            String logDir = ".."+File.separator+"logs"+File.separator+"datainerr_"+System.currentTimeMillis()+".txt";
            command = command+" -t \""+delimiter+"\" -e "+logDir+" -w";
            // -T uses a trusted connection and -k keeps empty fields null instead of applying
            // column defaults. Trusted mode applies when no username is set, or when the URL
            // mentions Integrated Security.
            if(userName == null)
            {
                command = command+" -T -k";
            }
            else
            {
                Properties dbProp = PersistenceInitializer.getDefaultDBProps();
                String connectionURL = dbProp.getProperty("url");
                if(connectionURL.contains("Integrated Security"))
                {
                   command = command+" -T -k";
                }
                else
                {
                    // The password is appended last, after -P; dumpDatainTable depends on this
                    // when it cuts the command for logging.
                    command = command+" -U "+userName+" -P \""+password+"\" -k";
                }
            }
            return command;
            
        } catch(Exception e)
        {
          LOGGER.log(Level.SEVERE,"getting execption while constructing load query :",e);
          return null;
        }
    }

    public String getFieldDelimiter()
    {
        return delimiter;
    }

  @Override
  public String getFileEncoding() {
    return "UTF-16LE";
  }

    public String getDBNullValue() {
        return "";//passed db null value will be ignored as MSSQL offers keep null in bcp.exe -k
    }

    /**
     * Null becomes "-". Any other value is its toString, with no escaping of the delimiter.
     */
    public String getEscapedString(Object value)
    {
      if(value !=null)
        {
          return value.toString();
        }
      return "-";
    }

    public void dumpDatainTable(String command, String filePath) {
        BufferedReader bufferedReader = null;
        try {
            // Executing the bcp command

          //Remove password in command before logging
            String printCommand = command;
            // The logged copy drops everything from the first "-P" on, while the executed command
            // keeps the password.
            if(printCommand.contains("-P"))
            {
                //expecting last parameter will be password.otherwise will result in partial command
                printCommand = printCommand.substring(0, printCommand.indexOf("-P"));
            }
          // The lock allows only one bcp run per generator instance at a time. Reading stdout to
          // its end keeps the lock held until the process closes its output.
          synchronized(this) {
            LOGGER.log(Level.INFO,"Dumping to table - "+printCommand);
            Process p = Runtime.getRuntime().exec(command);
            bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
              output.append(line);
              output.append(System.getProperty("line.separator"));
            }
            LOGGER.log(Level.INFO,output.toString());
          }
        } catch (final Exception ex) {
            // Failures are logged and rethrown so callers do not continue as if data was loaded.
            LOGGER.log(Level.SEVERE,"Error while executing query to import sql file into database :",ex );
            throw new RuntimeException(ex);
        } finally {
            if(bufferedReader!=null){
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Getting exception while closing buffer :", e);
                }
            }
        }
    }
}
