/*
 * Struts dispatch actions for switching the product's database and preparing the MSSQL bulk-copy
 * tool. changeDB parses the JSON "params" request parameter and passes it to changeDataBase. That
 * method builds the destination connection properties. It then either hands them to
 * ChangeDBServer.updateDBConfigFile or, when migrating, saves them to ChangeDB.properties, starts
 * ChangeDBServer in a separate JVM and runs shutdown.bat. checkBCP reports whether bcp.exe and
 * bcp.rll are in the server bin folder and whether bcp runs. writeBCP stores uploaded copies of
 * both files, and backupDB backs up a bundled postgres database. All three actions forward to
 * "success" even on error, because exceptions are logged and swallowed.
 */
package com.calvodex.ads.fw.db.changedb;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.backup.BackUpRestoreHandler;
import com.calvodex.ads.fw.roboupdate.process.RoboUpdateInfoParser;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * <p/>
 * This class is being called  for the folowing actions
 * <ul>
 * <li>Change database.</li>
 * <li>Checking BCP files present.</li>
 * <li>Writing the BCP files to the product installation bin folder.</li>
 * <ul>
 * Using this addtional actions can be added as per the requirement.
 *
 *
 */
public class ChangeDBAPI extends DispatchAction
{

    private static Logger out = Logger.getLogger(ChangeDBAPI.class.getName());
    /**
     * Static state written by changeDataBase: productHome on every call with params, classpathList
     * only when migrating; concurrent requests share and overwrite both.
     */
    private static List<String> classpathList = null;
    private static String productHome = null;

    public static ActionForward changeDB(ActionMapping mapping,
                                         ActionForm form,
                                         HttpServletRequest request,
                                         HttpServletResponse response)
            throws Exception
    {
        try
        {
            JSONObject params = null;
            // Without a params parameter, null is passed on and changeDataBase does nothing.
            if (request.getParameter("params") != null)
            {
                params = new JSONObject(request.getParameter("params"));
            }
            changeDataBase(params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            out.log(Level.SEVERE, e.getMessage(), e);
        }
        return mapping.findForward("success");
    }

    public static ActionForward checkBCP(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception
    {
        try
        {
            String result = checkBCPFiles();
            // The response body is either "BCP OK" or one of the guidance messages built by
            // checkBCPFiles.
            PrintWriter writer = response.getWriter();
            writer.println(result);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            out.log(Level.SEVERE, e.getMessage(), e);
        }
        return mapping.findForward("success");
    }

    public static ActionForward writeBCP(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception
    {
        try
        {
            // The two request values become the contents of bcp.exe and bcp.rll under the bin
            // folder; a missing parameter arrives as null.
            String bcpExe = request.getParameter("bcpexe");
            String bcpRll = request.getParameter("bcprll");
            ChangeDBHandler.writeBinaryFile("bcp.exe", bcpExe, "bin");
            ChangeDBHandler.writeBinaryFile("bcp.rll", bcpRll, "bin");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            out.log(Level.SEVERE, e.getMessage(), e);
        }
        return mapping.findForward("success");
    }

    public static void changeDataBase(JSONObject params) throws Exception {
        try {

            OutputStream outStream = null;

            String bcpExe = null;
            String bcpRll = null;
            RoboUpdateInfoParser parser = null;

            if (params != null) {
                //if you want to migrate from one database to another database, you have to set MIGRATE to be true. for eg i need to change from postgres to mssql
                String passWord = params.getString("PWD");
                // PWD, DB, SERVER, SNAME, SPORT, UNAME, DOMAIN and INSTANCE_NAME are required,
                // since getString throws when a key is absent; BCP.EXE, BCP.RLL, MIGRATE and
                // IS_WIN_AUTH are optional.
                String db = params.getString("DB");
                String server = params.getString("SERVER");
                bcpExe = params.has("BCP.EXE") ? params.getString("BCP.EXE") : null;
                bcpRll = params.has("BCP.RLL") ? params.getString("BCP.RLL") : null;
                // MIGRATE and IS_WIN_AUTH must be JSON booleans; a string such as "true" fails the
                // cast with a ClassCastException, which is logged and rethrown.
                boolean migrateData = params.has("MIGRATE") ? (Boolean) params.get("MIGRATE") : false;
                Properties destDBProps = new Properties();
                destDBProps.put("HOST", params.getString("SNAME"));//IPAddress
                destDBProps.put("PORT", params.getString("SPORT"));//port
                // For example, DB "ADSDB" with SERVER "Postgres" is stored as DB_NAME "adsdb";
                // other servers keep the name as given.
                if (server.equalsIgnoreCase("postgres")) {
                    db = db.toLowerCase();//if the server is postgres the db name will be in small characters
                }
                destDBProps.put("DB_NAME", db);
                destDBProps.put("IS_WIN_AUTH", params.has("IS_WIN_AUTH") ? ((Boolean) params.get("IS_WIN_AUTH")).toString() : "false");//if it is windows authentication the is_win is true else its false
                destDBProps.put("USERNAME", params.getString("UNAME"));//username of db
                destDBProps.put("DOMAIN_NAME", params.getString("DOMAIN"));//domainname of db
                if (passWord == null) {
                    passWord = "";
                }
                destDBProps.put("PASSWORD", passWord);//password of that db
                destDBProps.put("DESTINATION_DB", server);
                destDBProps.put("INSTANCE_NAME", params.getString("INSTANCE_NAME"));//instance name ex: SQLSERVER
                // The home folder comes from SERVER_HOME, then server.home, then product.home; it
                // stays null when none of them is set.
                productHome = System.getProperty("SERVER_HOME");
                if (productHome == null) {
                    productHome = (System.getProperty("server.home") != null ? System.getProperty("server.home") : System.getProperty("product.home"));
                }
                if (migrateData) {
                    // The properties file is written relative to the JVM's current working
                    // directory, before the child process is started.
                    outStream = new FileOutputStream("ChangeDB.properties");
                    destDBProps.store(outStream, null);
                    // The Migration entry of conf/ChangeDBInfo.xml supplies the class path entries
                    // that constructClassPath joins under productHome.
                    parser = new RoboUpdateInfoParser(File.separator + "conf" + File.separator + "ChangeDBInfo.xml");
                    classpathList = parser.getClasspathForProcess("Migration");
                    String classpath = ChangeDBHandler.constructClassPath(productHome, classpathList);
                    out.info("classpath : " + classpath);
                    // With home C:\ADS the child gets -Djava.library.path="C:\ADS\lib\native" and
                    // "C:\ADS" as its only argument; each path is quoted to survive spaces.
                    String command = "java -cp \"" + classpath + "\" -Djava.library.path=\"" + productHome
                            + File.separator + "lib" + File.separator + "native\" "
                            + " -Djava.util.logging.manager=\"org.apache.juli.ClassLoaderLogManager\""
                            + " -Duser.language=\"en\" -Dfile.encoding=\"utf8\" com.calvodex.ads.fw.db.changedb.ChangeDBServer "
                            + " \"" + productHome + "\"";
                    out.info("command : " + command);
                    // exec does not wait, so shutdown.bat starts right after the child JVM
                    // launches, and both run concurrently.
                    Runtime.getRuntime().exec(command);
                    out.info("Shutting down product");
                    Runtime.getRuntime().exec("shutdown.bat");
                    out.info("product shut down");
                } else {
                    // Without MIGRATE only the properties reach ChangeDBServer.updateDBConfigFile;
                    // no child process is started and no shutdown is run.
                    ChangeDBServer.updateDBConfigFile(destDBProps);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            out.log(Level.SEVERE, e.getMessage(), e);
            // Rethrown after logging, so changeDB's catch logs the same failure a second time.
            throw e;
        }
    }

    public static String checkBCPFiles()
    {
        String bcpError = "BCP OK";
        // Uses only the SERVER_HOME property, not the fallbacks that changeDataBase applies.
        String binDir = System.getProperty("SERVER_HOME")+File.separator+"bin"+File.separator;
        File bcpexe = new File(binDir+"bcp.exe");
        File bcprll = new File(binDir+"bcp.rll");
        if(!bcpexe.exists() || !bcprll.exists())
        {
            bcpError = "Please copy bcp.exe & bcp.rll from your SQL server to "+ CommonUtil.getProductName()+" <installation folder>\\bin.\nOr browse to locate the files.\nIf not, MSSQL cannot be configured properly.";
        }
        else
        {
            BufferedReader in = null;
            try
            {
                // cmd locates bcp.exe through its own search order; only the first line of output
                // is read, and no output at all yields the Native Client message.
                Process p = Runtime.getRuntime().exec("cmd /c bcp.exe -?");
                in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String bcpOut = in.readLine();
                if(bcpOut == null)
                    bcpError = "You are trying to configure SQL Server 2005 or above version,\n to support the same please download and install the SQL Native Client.\n" +
                            " Click on OK for further information";
            }
            catch(Exception ex)
            {
                // A failure to start or read the process is only printed, so the result stays "BCP
                // OK".
                ex.printStackTrace();
            }
            finally
            {
                if(in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch(Exception ee)
                    {
                        ee.printStackTrace();
                    }
                }
            }
        }
        return bcpError;
    }

    public static void backupDB()
    {
        // takes a backup only when the bundled database is postgres
        try
        {
            String bundledDBName = PersistenceInitializer.getConfigurationValue("DBName");
            // A null configuration value throws here; the catch logs it and no backup is taken.
            if (bundledDBName.equalsIgnoreCase("postgres"))
            {
                // Writes into the Backup folder one level above the working directory; the status
                // is only logged and never returned.
                int backUpStatus = BackUpRestoreHandler.backupDB(".." + File.separator + "Backup", null);
                out.log(Level.INFO, "BACKUPSTATUS : " + backUpStatus);
            }
        }
        catch (Exception e)
        {
            out.log(Level.SEVERE, " ", e);
        }
    }
}
