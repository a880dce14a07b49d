/*
 * Struts dispatch actions for moving the product to another database, where each action reads
 * request parameters, calls ChangeDBHandler or a static helper here, and writes a text or JSON
 * reply. The five static actions catch every exception, reply "exception", log it and still
 * forward to "success". The instance actions let exceptions propagate and forward to null.
 * changeDataBase either starts a separate ChangeDBServer JVM and shuts the product down (migrate),
 * or rewrites the database configuration and may restart. The static fields are shared across
 * requests: defaultDataBaseParams is filled by a non-migrate call and written back by a later
 * migrate call, so the order of calls within one JVM matters.
 */
package com.calvodex.ads.fw.db.changedb;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.backup.BackUpRestoreHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.roboupdate.process.RoboUpdateInfoParser;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.ads.fw.wrapper.WrapperHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Class with methods for processing database change and migration operations
 */

public class ChangeDBAPI extends DispatchAction
{
	private static Logger out = Logger.getLogger(ChangeDBAPI.class.getName());
	/**
	 * Replaced on each migrate call with the classpath entries listed for the "Migration" process
	 * in ChangeDBInfo.xml.
	 */
	private static List<String> classpathList = null;
	/**
	 * Re-resolved on each changeDataBase call that has params: SERVER_HOME first, then
	 * server.home, then product.home.
	 */
	private static String productHome = null;
	/**
	 * Reassigned by each checkBCPFiles call; it keeps its previous value when loading the system
	 * bundle fails.
	 */
	private static ADSResourceBundle rb = null;
	/**
	 * Cached contents of database_params.conf; Properties.load adds or overwrites keys, so keys
	 * from an earlier load persist.
	 */
	private static Properties defaultDataBaseParams = new Properties();

	/**
	 * Without a "params" parameter, null is passed on, changeDataBase does nothing, and the reply
	 * is still "Success".
	 */
	public static ActionForward changeDB(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try	
		{

			JSONObject params = null;
			if(request.getParameter("params") != null)
			{
				params = new JSONObject(request.getParameter("params"));
			}
			changeDataBase(params);
			CommonUtil.setResponseText(response, "Success");
			request.setAttribute("RESPONSE", "success");
		}
		catch(Exception e)
		{
			CommonUtil.setResponseText(response, "exception");
			out.log(Level.SEVERE, e.getMessage(), e);
		}
		// Forwards to "success" on failure too, so the client can tell the outcome only from the
		// response text.
		return mapping.findForward("success"); 

	}

	/**
	 * Replies with "BCP OK" or a localized error text from checkBCPFiles.
	 */
	public static ActionForward checkBCP(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{   
			String result =  checkBCPFiles();
			CommonUtil.setResponseText(response, result);
			request.setAttribute("RESPONSE", result);

		}
		catch(Exception e)
		{         
			CommonUtil.setResponseText(response, "exception");
			out.log(Level.SEVERE, e.getMessage(), e);
		}
		return mapping.findForward("success");
	}

	public static ActionForward writeBCP(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{   
			String bcpExe = request.getParameter("bcpexe");
			String bcpRll = request.getParameter("bcprll");
			// The two files are written in order; if the first write throws, the second is never
			// attempted and the reply is "exception".
			ChangeDBHandler.writeBinaryFile("bcp.exe", bcpExe, "bin");
			ChangeDBHandler.writeBinaryFile("bcp.rll", bcpRll, "bin");
			CommonUtil.setResponseText(response, "Success");
			request.setAttribute("RESPONSE", "success");

		}
		catch(Exception e)
		{  
			CommonUtil.setResponseText(response, "exception");
			out.log(Level.SEVERE, e.getMessage(), e);
		}
		return mapping.findForward("success");
	}

	public static ActionForward preValidate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)  throws Exception
	{
		try
		{   
			// The same JSON string is both written to the response and kept as a request
			// attribute.
			JSONObject output = ChangeDBHandler.preValidate();
			CommonUtil.setResponseJSON(response, output.toString());
			request.setAttribute("RESPONSE",output.toString());

		}
		catch (Exception e)
		{     
			CommonUtil.setResponseText(response, "exception");
			out.log(Level.SEVERE, e.getMessage(), e);
		}
		return mapping.findForward("success"); 
	}

	public static ActionForward postValidate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)  throws Exception
	{
		try
		{   
			JSONObject output = ChangeDBHandler.postValidate();
			CommonUtil.setResponseJSON(response, output.toString());
			request.setAttribute("RESPONSE",output.toString());

		}
		catch (Exception e)
		{      
			CommonUtil.setResponseText(response, "exception");
			out.log(Level.SEVERE, e.getMessage(), e);
		}
		return mapping.findForward("success");
	}

	/**
	 * Does nothing when params is null. Any exception is logged and rethrown, so the calling
	 * action replies "exception".
	 */
	public static void changeDataBase(JSONObject params) throws Exception 
	{
		FileOutputStream fos = null;
		try
		{


			OutputStream outStream = null;
			String bcpExe = null;
			String bcpRll = null;
			RoboUpdateInfoParser parser = null;
			// Built from server.home alone, even when productHome was resolved from SERVER_HOME or
			// product.home.
			String dbfile = System.getProperty("server.home")+ File.separator + "conf"+ File.separator + "database_params.conf";
			if(params != null)
			{
				Properties destDBProps = ChangeDBHandler.getDBProperties(params);
				productHome = System.getProperty("SERVER_HOME");
				if(productHome == null)
				{
					productHome = System.getProperty("server.home")!=null ? System.getProperty("server.home") : System.getProperty("product.home");
				}

				// MIGRATE is required; a missing key makes getBoolean throw, which reaches the
				// outer catch.
				if(params.getBoolean("MIGRATE"))
				{
					// Writes back the configuration cached by an earlier non-migrate call, and
					// only if that cache holds a drivername.
					if(defaultDataBaseParams.getProperty("drivername") != null)
					{
						fos = new FileOutputStream(dbfile);
						defaultDataBaseParams.store(fos, null);
					}
					// Relative path, so the file lands in the JVM's current working directory.
					outStream =  new FileOutputStream("ChangeDB.properties");

					destDBProps.store(outStream, null);

					parser = new RoboUpdateInfoParser(File.separator + "conf" + File.separator + "ChangeDBInfo.xml");

					// Example: with productHome "/opt/p", the entries listed for Migration are
					// combined into one classpath string by constructClassPath.
					classpathList = parser.getClasspathForProcess("Migration");

					String classpath = ChangeDBHandler.constructClassPath(productHome, classpathList);

					out.info("classpath : " + classpath);

					// Set before the child process starts and before shutdown, so the down-time
					// alarm is skipped in this JVM.
					System.setProperty("skipDownTimeAlarm", "true");

					// Paths are wrapped in double quotes so spaces survive, and productHome is
					// passed to ChangeDBServer as its only argument.
					String command =
							"java -cp \"" + classpath + "\" " +
									"-Djava.library.path=\"" + productHome + File.separator+ "lib" + File.separator + "native\" " +
									" -Djava.util.logging.manager=\"org.apache.juli.ClassLoaderLogManager\" " +
									"-Duser.language=\"en\" " +
									"-Dfile.encoding=\"utf8\" " +
									"com.calvodex.ads.fw.db.changedb.ChangeDBServer " + 
									" \"" +productHome+ "\"";
					out.info("command : "+ command);

					// exec returns at once without waiting for the child or reading its output.
					Runtime.getRuntime().exec(command);

					// Persists the skip flag as a product parameter as well, so it is not held
					// only in this JVM's system properties.
					CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(),"SKIP_DOWNTIME_ALARM","true");	

					out.info("Shutting down product");

					// Started relative to the working directory; like the launch above, it does
					// not wait for completion.
					Runtime.getRuntime().exec("shutdown.bat");

					out.info("product shut down");
				}
				else
				{
					// RESTART is optional and defaults to false.
					boolean restart = false;
					if(params.has("RESTART"))
					{
						restart = params.getBoolean("RESTART");
					}
					// Caches the current config before it is overwritten, for a later migrate
					// call. A failed load is only logged, and the update still proceeds.
					FileInputStream fis = null;
					try
					{
						fis = new FileInputStream(new File(dbfile));
						defaultDataBaseParams.load(fis);
					}
					catch(Exception e)
					{
						out.log(Level.SEVERE, e.getMessage(), e);
					}
					finally
					{
						if(fis != null)
						{
							fis.close();
						}
					}
					// Both branches write destDBProps to the config; only the restart branch also
					// sets the alarm-skip property and restarts through the wrapper.
					if(restart)
					{
						ChangeDBServer.updateDBConfigFile(destDBProps); 
						System.setProperty("skipDownTimeAlarm", "true");
						WrapperHandler.restartAndReturn();
					}
					else
					{
						ChangeDBServer.updateDBConfigFile(destDBProps); 
					}
				}
			}
		}
		catch(Exception e)
		{
			out.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		}
		finally
		{
			// Closes the database_params.conf stream even when storing or a later step throws.
			if(fos != null)
			{
				fos.close();
			}
		}
	}

	/**
	 * Returns "BCP OK" unless bcp.exe and bcp.rll are not both in server.home/bin, or running
	 * "bcp.exe -?" prints nothing. Failures while running the command are only logged, so the
	 * result stays "BCP OK".
	 */
	public static  String checkBCPFiles()
	{
		try
		{

			rb = I18N.getSystemInstance().getSystemBundle();
		}
		catch(Exception e){out.log(Level.SEVERE,e.getMessage(),e);}

		String bcpError = "BCP OK";


		String binDir = System.getProperty("server.home") + File.separator + "bin" + File.separator;
		File bcpexe = new File(binDir + "bcp.exe");
		File bcprll = new File(binDir + "bcp.rll");
		if(bcpexe.exists() && bcprll.exists())
		{
			BufferedReader in = null;
			try
			{
				Process p = Runtime.getRuntime().exec("cmd /c bcp.exe -?");

				in = new BufferedReader(new InputStreamReader(p.getInputStream()));

				String bcpOut = in.readLine();
				// A null first line means the process closed standard output without printing
				// anything.
				if(bcpOut == null) 
				{
					bcpError  = rb.getString("ads.system.changedb.alert_sql_version_error");
				}
			}
			catch(Exception e)
			{
				out.log(Level.SEVERE, e.getMessage(), e);
			}
			finally
			{
				if(in != null)
				{
					try
					{
						in.close();
					}
					catch(Exception e)
					{
						out.log(Level.SEVERE, e.getMessage(), e);
					}

				}
			}
		}
		else 
		{
			bcpError  = rb.getString("ads.system.changedb.alert_bcp_not_found_error");
		}
				
		return bcpError;
	}

	/**
	 * Backs up only when the configured DBName is postgres or mssql, compared case-insensitively,
	 * into ../Backup. Any failure, such as a null DBName, is logged and not thrown.
	 */
	public static void backupDB()
	{
		try
		{
			String bundledDBName = PersistenceInitializer.getConfigurationValue("DBName");
			if(bundledDBName.equalsIgnoreCase(ChangeDBConstants.DBNAME_POSTGRES) || bundledDBName.equalsIgnoreCase(ChangeDBConstants.DBNAME_MSSQL))
			{
				int backUpStatus = BackUpRestoreHandler.backupDB(".." + File.separator + "Backup", null);
				out.log(Level.INFO,"BACKUPSTATUS : "+ backUpStatus);
			}
		}
		catch(Exception e)
		{
			out.log(Level.SEVERE, e.getMessage(), e);
		}

	}

	public ActionForward getDBSettings(ActionMapping actionmapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject dbSettings = ChangeDBHandler.getDBSettings();
		// Writes the raw JSON straight to the response writer, not through CommonUtil, and
		// forwards nowhere.
		response.getWriter().write(dbSettings.toString());
		return actionmapping.findForward(null);
	}

	public ActionForward getMSSQLSettings(ActionMapping actionmapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		String host = request.getParameter("HOST_NAME");
		JSONObject output = ChangeDBHandler.getServerInstances(host);
		// Collects the IDs of enabled products only; for example,
		// [{ID:1,IS_ENABLED:true},{ID:2,IS_ENABLED:false}] gives [1] for the BCP check.
		JSONArray data = new JSONArray(request.getParameter("PRODUCTS")); 
		JSONArray id = new JSONArray();
		for(int ii = 0; ii<data.length();ii++)
		{
			JSONObject product = data.getJSONObject(ii);
			if(product.getBoolean("IS_ENABLED"))
			{
				id.put(product.getLong("ID"));
			}
		}
		output.put("BCP",ChangeDBHandler.checkBCP(id));
		CommonUtil.setResponseJSON(response , output.toString());
		return actionmapping.findForward(null);
	}

	public ActionForward testConnection(ActionMapping actionmapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		String host = request.getParameter("HOST");
		String serverType = request.getParameter("SERVER");
		String port = request.getParameter("PORT");
		// parseBoolean is true only for "true" in any case; a missing or other value gives false.
		boolean isWinAuthType = Boolean.parseBoolean( request.getParameter("AUTHENTICATION"));
		String user = request.getParameter("USERNAME");
		String pwd = request.getParameter("PASSWORD");
		String instance = request.getParameter("INSTANCE");
		String domainName = request.getParameter("DOMAIN");
		JSONObject output =  ChangeDBHandler.testConnection(host, serverType, port, isWinAuthType, user, pwd, instance, domainName);
		CommonUtil.setResponseJSON(response , output.toString());
		return actionmapping.findForward(null);
	}

	public ActionForward configurePreCheck(ActionMapping actionmapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception
	{  
		JSONObject settings = new JSONObject();
		// These default to empty strings, so USERNAME, DOMAIN and PASSWORD are always present in
		// settings.
		String userName = "";
		String domainName = "";
		String password = "";
		settings.put("HOST",request.getParameter("HOST"));
		settings.put("SERVER", request.getParameter("SERVER"));
		settings.put("PORT",request.getParameter("PORT"));
		settings.put("AUTHENTICATION_TYPE",request.getParameter("AUTHENTICATION"));
		settings.put("IS_MIGRATION_ENABLED", request.getParameter("MIGRATE"));
		settings.put("PRODUCT_DETAILS",request.getParameter("PRODUCTS"));
		String authenticationMode = request.getParameter("AUTHENTICATION_MODE");
		if(request.getParameterMap().containsKey("USERNAME")) 
		{
			userName = request.getParameter("USERNAME");
		
			// AUTHENTICATION_MODE and SERVER must be sent whenever USERNAME is, since equals is
			// called on them.
			if(authenticationMode.equals("windows") && request.getParameter("SERVER").equals("mssql")) 
			{
				// Overrides the client's AUTHENTICATION value with the string "true".
				settings.put("AUTHENTICATION_TYPE", "true");
				// The regex matches one backslash: "EXAMPLE\svc" gives user "svc" and domain
				// "EXAMPLE"; in "a\b\c", "c" is dropped; with no backslash the name is kept whole
				// and the domain stays empty.
				String[] credentials = userName.split("\\\\");
				if(credentials.length > 1)
				{
					userName = credentials[1];
					domainName = credentials[0];
				}
			}
		}
		if(request.getParameterMap().containsKey("PASSWORD")) 
		{
			password = request.getParameter("PASSWORD");
		}
		settings.put("PASSWORD", password);
	    settings.put("SERVER_INSTANCES", request.getParameter("INSTANCE"));
		settings.put("USERNAME",userName);
		settings.put("DOMAIN",domainName);
		// An uploaded file is added to settings only when the helper's result has a FILE key.
		JSONObject bcp = FileUtil.getFileFromRequest(request, actionform, "BCP_EXE");
		JSONObject rll = FileUtil.getFileFromRequest(request, actionform, "BCP_RLL");
		if(bcp.has("FILE"))
		{
			settings.put("BCP_EXE", bcp);
		}
		if(rll.has("FILE"))
		{
			settings.put("BCP_RLL", rll);
		}
		JSONObject output =  ChangeDBHandler.configurePreCheck(settings);
		CommonUtil.setResponseJSON(response , output.toString());
		return actionmapping.findForward(null);
		
	}

	public ActionForward configureDB(ActionMapping actionmapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		String host = request.getParameter("HOST");
		String serverType = request.getParameter("SERVER");
		String port = request.getParameter("PORT");
		boolean isWinAuthType = Boolean.parseBoolean( request.getParameter("AUTHENTICATION"));
		String user = request.getParameter("USERNAME");
		String password = request.getParameter("PASSWORD");
		String instance = request.getParameter("INSTANCE");
		String domainName = request.getParameter("DOMAIN");
		boolean restartRequired = Boolean.parseBoolean(request.getParameter("RESTART_REQUIRED"));
		JSONArray products = new JSONArray(request.getParameter("PRODUCTS"));
		// PRODUCTS is required, since a null string fails JSONArray parsing. The literal false is
		// passed for the flag between password and restartRequired.
		JSONObject output = ChangeDBHandler.configureDB(products, serverType, host, port, instance, isWinAuthType, domainName, user, password, false, restartRequired);
		CommonUtil.setResponseJSON(response , output.toString());
		return actionmapping.findForward(null);
	}	
}
