package com.calvodex.ads.fw.db.changedb;

import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.db.backup.BackUpRestoreHandler;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;
import com.calvodex.ads.fw.db.changedb.password.ChangeDBPasswordProvider;
import com.calvodex.ads.fw.onpremise.wrapper.WrapperHandler;
import com.calvodex.ads.fw.roboupdate.process.RoboUpdateInfoParser;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.MickeyLiteUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.util.RegistryUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeDBHandler extends ChangeDBConstants
{
	private static Logger out = Logger.getLogger(ChangeDBHandler.class.getName());
	private static ADSResourceBundle rb = null;
	final static String HEXES = "0123456789ABCDEF";
	private static Object standAlonePersObj = null;
	
	static
	{
		try
		{
			standAlonePersObj = Class.forName("com.adventnet.persistence.StandAlonePersistence").newInstance();
		}
		catch (Exception ex)
		{
			out.log(Level.SEVERE, ex.getMessage(), ex);
		}
		
	}

	public static JSONArray getChangeDBProducts()
	{
		JSONArray changeDBProducts = new JSONArray();
		try
		{
			List tablesList = new ArrayList();
			tablesList.add("ADSChangeDBProducts");
			tablesList.add("ADSProducts");
			DataObject changeDBProductsDO = CommonUtil.getPersistence().get(tablesList, (Criteria) null);
			changeDBProductsDO.sortRows("ADSProducts", new SortColumn[] { new SortColumn(new Column("ADSProducts", "PRIORITY_ID"), true) });
			if (!changeDBProductsDO.isEmpty())
			{
				Iterator it = changeDBProductsDO.getRows("ADSChangeDBProducts");
				while (it.hasNext())
				{
					JSONObject currentProduct = new JSONObject();
					Row changeDBRow = (Row) it.next();
					Row productRow = changeDBProductsDO.getRow("ADSProducts", new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), changeDBRow.get("PRODUCT_ID"), QueryConstants.EQUAL));
					currentProduct.put("PRODUCT_ID", (Long) productRow.get("PRODUCT_ID"));
					currentProduct.put("PRODUCT_NAME", (String) productRow.get("PRODUCT_NAME"));
					currentProduct.put("DISPLAY_NAME", (String) productRow.get("DISPLAY_NAME"));
					currentProduct.put("TAG_NAME", (String) productRow.get("TAG_NAME"));
					currentProduct.put("DATABASE_NAME", (String) changeDBRow.get("DATABASE_NAME"));
					currentProduct.put("IS_ENABLED", (Boolean) changeDBRow.get("IS_ENABLED"));
					currentProduct.put("IS_INTEGRATED", false);
					changeDBProducts.put(currentProduct);
				}
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, " Exception while getting ChangeDBProducts :: " + e.getMessage());
		}
		return changeDBProducts;
	}

	public static int getProductIndex(JSONArray productList, String productDisplayName)
	{
		int index = -1;
		try
		{
			for (int i = 0; i < productList.length(); i++)
			{
				JSONObject currentProduct = productList.getJSONObject(i);
				String cProductDispName = currentProduct.optString("DISPLAY_NAME", null);
				if (cProductDispName.equalsIgnoreCase(productDisplayName))
				{
					index = i;
					break;
				}
			}
		}
		catch (Exception e)
		{
			index = -1;
			out.log(Level.SEVERE, " Exception during find :: " + e.getMessage());
		}
		return index;
	}

	public static JSONObject getProductDetails(JSONArray productList, String productDisplayName)
	{
		JSONObject productDetails = null;
		try
		{
			for (int i = 0; i < productList.length(); i++)
			{
				JSONObject currentProduct = productList.getJSONObject(i);
				String cProductDisplayName = currentProduct.optString("DISPLAY_NAME", null);
				if (cProductDisplayName.equalsIgnoreCase(productDisplayName))
				{
					productDetails = currentProduct;
					break;
				}
			}

		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, " Exception in findProduct :: " + e.getMessage());
		}
		return productDetails;
	}

	public static String getEncryptedPassword(String password)
	{
		String encryptedPassword = password;
		try
		{
			String filePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "DefaultDBProps.properties";
			Properties defaultDBProps = ChangeDBServer.getProperties(filePath);
			String adsPasswordProviderName = defaultDBProps.getProperty("ads_passwordprovider");
			adsPasswordProviderName = (adsPasswordProviderName == null || adsPasswordProviderName.trim().equals("") ? "com.calvodex.ads.fw.db.changedb.password.ADSChangeDBPasswordProvider"
					: adsPasswordProviderName);
			if (adsPasswordProviderName != null)
			{
				Class classToInvoke = Class.forName(adsPasswordProviderName);
				ChangeDBPasswordProvider adsPasswordProvider = (ChangeDBPasswordProvider) classToInvoke.newInstance();
				encryptedPassword = adsPasswordProvider.getEncryptedPassword(password);
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, " Exception in getEncryptedPassword :: ", e);
		}
		return encryptedPassword;
	}

	public static String getDecryptedPassword(String password)
	{
		String decryptedPassword = password;
		try
		{
			String filePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "DefaultDBProps.properties";
			Properties defaultDBProps = ChangeDBServer.getProperties(filePath);
			String adsPasswordProviderName = defaultDBProps.getProperty("ads_passwordprovider");
			adsPasswordProviderName = (adsPasswordProviderName == null || adsPasswordProviderName.trim().equals("") ? "com.calvodex.ads.fw.db.changedb.password.ADSChangeDBPasswordProvider"
					: adsPasswordProviderName);
			if (adsPasswordProviderName != null)
			{
				Class classToInvoke = Class.forName(adsPasswordProviderName);
				ChangeDBPasswordProvider adsPasswordProvider = (ChangeDBPasswordProvider) classToInvoke.newInstance();
				decryptedPassword = adsPasswordProvider.getDecryptedPassword(password);
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, " Exception in getDecryptedPassword :: ", e);
		}
		return decryptedPassword;
	}

	public static boolean isProductIntegrated(Long productId, String dbName)
	{
		boolean isIntegrated = false;
		try
		{
			isIntegrated = CommonUtil.isProductIntegrated(productId);
			if (isIntegrated)
			{
				JSONObject prodProp = getProductProperties(productId, dbName);
				prodProp.put("API_URL", "/RestAPI/ChangeDBAPI");
				out.info("prodProp : " + prodProp);
				isIntegrated = checkChangeDBAPI(prodProp);
			}
		}
		catch (Exception ex)
		{
			if (ex.getMessage().contains("API NOT FOUND"))
			{
				isIntegrated = false;
			}
			out.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return isIntegrated;
	}

	public static JSONObject getProductProperties(Long productId, String dbName)
	{
		JSONObject returnObj = new JSONObject();
		try
		{
			returnObj = JumpToHandler.getProductSettings(CommonUtil.getProductName(productId.toString()));
			if (returnObj.length() != 0)
			{
				returnObj = returnObj.getJSONObject((String) returnObj.keys().next());
			}
			else
			{
				XMLHandler xml = new XMLHandler("server.xml");
				JSONObject json = xml.getConnectionSettings();
				if (((String) json.get("SSL")).equalsIgnoreCase("FALSE"))
				{
					returnObj.put("PROTOCOL", "HTTP");
					returnObj.put("PORT", json.get("HTTP"));
				}
				else
				{
					returnObj.put("PROTOCOL", "HTTPS");
					returnObj.put("PORT", json.get("HTTPS"));
				}
				returnObj.put("HOST", "localhost");
				String context = CommonUtil.getContextPath();
				if (context != null && !context.equals(""))
				{
					returnObj.put("CONTEXT", context);
				}
			}
		}
		catch (Exception ex)
		{
			out.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return returnObj;
	}

	public static boolean checkChangeDBAPI(JSONObject productProp) throws Exception
	{
		StringBuilder url = null;
		InputStream ins = null;
		BufferedReader br = null;
		try
		{
			Properties param = new Properties();
			param.put("operation", "changeDB");
			url = CommonUtil.constructURL(productProp);
			out.info("test connection url : " + url.toString());
			RestAPI restAPI = new RestAPI();
			new Properties();
			restAPI.execute((Long) productProp.get("PRODUCT_ID"), "CHANGE_DB", param);
			out.log(Level.INFO, "response text : " + restAPI.getResponseText());
		}
		catch (SSLHandshakeException e)
		{
			throw new Exception("Communication Failure. Failed to establish SSL handshake with the component's server.");
		}
		catch (MalformedURLException e)
		{
			throw new Exception("The given details is not parseable.");
		}
		catch (FileNotFoundException e)
		{
			throw new Exception("Error in context entry.");
		}
		catch (ConnectException e)
		{
			throw new Exception("Component is down. Make sure the component is up and running.");
		}
		catch (UnknownHostException e)
		{
			throw new Exception("Failed to connect to component. Please check the component configuration in AD360.");
		}
		catch (Exception e)
		{
			if (e.getMessage() != null && (e.getMessage().contains("HTTPS hostname wrong")))
			{
				out.log(Level.SEVERE, e.getMessage(), e);
				throw new Exception("Communication Failure. Failed to establish SSL handshake with the component's server.");
			}
			if (e.getMessage() != null && (e.getMessage().contains("00000006")||e.getMessage().contains("400")))
			{
				throw new Exception("API NOT FOUND");
			}
			else
			{
				throw e;
			}
		}
		finally
		{
			try
			{
				if (ins != null)
				{
					ins.close();
				}
				if (br != null)
				{
					br.close();
				}
			}
			catch (Exception ex)
			{
				out.log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
		return true;
	}

	public static boolean isNamedInstance(String serverName, boolean isWinAuthType, String instanceName, String userName, String password)
	{
		boolean isNamedInstance = false;
		String dbUrl = null;
		String sqlDriver = null;
		Connection conn = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		String instanceQuery = null;
		try
		{
			HashMap<String, Object> dbSettings = new HashMap();
			dbSettings.put("serverName", serverName);
			dbSettings.put("instanceName", instanceName);
			dbSettings.put("isWinAuth", isWinAuthType);
			dbUrl = ChangeDBServer.getMssqlConnectionUrl(dbSettings);
			sqlDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			if (MickeyLiteUtil.getAvailableClass(Arrays.asList(new String[] { "com.microsoft.sqlserver.jdbc.SQLServerDriver" })) != null)
			{
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			}
			else
			{
				Class.forName("net.sourceforge.jtds.jdbc.Driver");
			}
			instanceQuery = "SELECT @@SERVERNAME AS INSTANCE";
			if (isWinAuthType)
			{
				conn = DriverManager.getConnection(dbUrl);
			}
			else
			{
				conn = DriverManager.getConnection(dbUrl, userName, password);
			}
			stmt = conn.createStatement();
			resultSet = stmt.executeQuery(instanceQuery);
			String name = "";
			if (resultSet.next())
			{
				name = resultSet.getString(1);
			}
			if (!serverName.equalsIgnoreCase(name))
			{
				isNamedInstance = true;
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, e.getMessage(), e);
		}
		finally
		{
			try
			{
				if (resultSet != null)
				{
					resultSet.close();
				}
			}
			catch (Exception se)
			{
				out.log(Level.SEVERE, se.getMessage(), se);
			}
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception se)
			{
				out.log(Level.SEVERE, se.getMessage(), se);
			}
			try
			{
				if (conn != null)
				{
					if (!conn.isClosed())
					{
						conn.close();
					}
				}
			}
			catch (Exception conE)
			{
				out.log(Level.SEVERE, conE.getMessage(), conE);
			}
		}
		return isNamedInstance;
	}

	public static String getInstanceName(String instanceDetails)
	{
		String instanceName = "";
		try
		{
			if (instanceDetails != null)
			{
				String[] instanceDetailsArray = instanceDetails.split("\\;");
				if (instanceDetailsArray.length > 1)
				{
					instanceName = instanceDetailsArray[1];
				}
			}
		}
		catch (Exception ex)
		{
			out.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return instanceName;
	}

	public static String getHex(byte[] raw)
	{
		if (raw == null)
		{
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw)
		{
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	public static String readBinaryFile(String path)
	{
		File binaryFile = null;
		String fileContent = null;
		DataInputStream dataIs = null;
		try
		{
			binaryFile = new File(path);
			byte[] b = new byte[(int) binaryFile.length()];
			dataIs = new DataInputStream(new FileInputStream(binaryFile));
			dataIs.readFully(b);
			fileContent = getHex(b);
			fileContent = URLEncoder.encode(fileContent, "UTF-8");
		}
		catch (Exception ex)
		{
			out.log(Level.SEVERE, ex.getMessage(), ex);
		}
		finally
		{
			try
			{
				if (dataIs != null)
				{
					dataIs.close();
				}
			}
			catch (Exception ex)
			{
				out.log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
		return fileContent;
	}

	public static void writeBinaryFile(String fileName, String fileContent, String relativePath)
	{
		FileOutputStream outStream = null;
		ByteArrayInputStream binaryStream = null;
		BufferedInputStream bufferStream = null;
		String productHome = null;
		try
		{
			productHome = System.getProperty("SERVER_HOME");
			if (productHome == null)
			{
				productHome = System.getProperty("server.home") != null ? System.getProperty("server.home") : System.getProperty("product.home");
			}
			fileContent = fileContent.replaceAll("\\+", "%2B");
			fileContent = fileContent.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
			fileContent = URLDecoder.decode(fileContent, "UTF-8");
			byte[] b = hexStringToByteArray(fileContent);
			binaryStream = new ByteArrayInputStream(b);
			bufferStream = new BufferedInputStream(binaryStream);
			File file = new File(productHome + File.separator + relativePath + File.separator + fileName);
			if (file.exists())
			{
				file.delete();
				file.createNewFile();
			}
			outStream = new FileOutputStream(file);
			int c = 0;
			while ((c = bufferStream.read()) != -1)
			{
				outStream.write(c);
			}
		}
		catch (Exception ex)
		{
			out.log(Level.SEVERE, ex.getMessage(), ex);
		}
		finally
		{
			try
			{
				if ((binaryStream != null) && (outStream != null) && (bufferStream != null))
				{
					binaryStream.close();
					outStream.close();
					bufferStream.close();
				}
			}
			catch (Exception ex)
			{
				out.log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
	}

	public static String constructClassPath(String productHome, List<String> referencedFiles)
	{
		StringBuilder result = new StringBuilder();
		for (String file : referencedFiles)
		{
			result.append(productHome);
			result.append(file);
			result.append(";");
		}
		return result.toString();
	}

	public static byte[] hexStringToByteArray(String s)
	{
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	public static Properties checkBCPFiles(JSONArray idList)
	{
		Properties result = new Properties();
		try
		{
			long productID = 0l;
			String status = "";
			result.put("STATUS", true);
			result.put("STATUS_MESSAGE", status);
			for (int i = 0; i < idList.length(); i++)
			{
				productID = idList.getLong(i);
				RestAPI restAPI = new RestAPI();
				Properties prop = new Properties();
				prop.put("operation", "checkBCP");
				if (CommonUtil.getProductId().longValue() != productID)
				{
					try
					{
						restAPI.execute(productID, "CHECK_BCP", prop);
						status = restAPI.getResponseText();
					}
					catch (ConnectException e)
					{
						Properties offlineResult = checkBCPOffline(productID);
						if (!(Boolean) offlineResult.get("STATUS"))
						{
							result.put("STATUS", false);
							result.put("STATUS_MESSAGE", offlineResult.get("STATUS_MESSAGE"));
						}
						continue;
					}
				}
				else
				{
					status = checkBCPFiles();
				}
				if (!status.toLowerCase().contains("bcp ok"))
				{
					result.put("STATUS", false);
					result.put("STATUS_MESSAGE", status);
				}
			}
		}
		catch (Exception ex)
		{
			out.log(Level.SEVERE, ex.getMessage(), ex);
			result.put("STATUS", false);
			result.put("STATUS_MESSAGE", String.valueOf(ex.getMessage()));
		}
		return result;
	}

	public static JSONObject getDBSettings()
	{
		JSONObject dbSettings = new JSONObject();
		try
		{
			dbSettings.put("INTEGRATED_PRODUCTS", getIntegratedProducts());
			dbSettings.put("PRODUCT_TAG_NAME", CommonUtil.getProductTagName());
			JSONObject activeDB = getActiveDB();
			if (((String) activeDB.get("SERVER")).equalsIgnoreCase("mssql"))
			{
				activeDB.put("INSTANCES", getServerInstances((String) activeDB.get("HOST")));
			}
			dbSettings.put("ACTIVEDB", activeDB);
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, e.getMessage(), e);
		}
		return dbSettings;
	}

	public static JSONObject getServerInstances(String hostName) throws Exception
	{
		JSONObject output = new JSONObject();
		byte[] bytBuffer = new byte[1024];
		DatagramSocket ds = new DatagramSocket();
		String instances = null;
		String msg = null;
		String instance[] = null;
		try
		{
			rb = I18N.getInstance().getBundle();
			// Query the SQL Server Browser service (UDP 1434) for its instance list
			ds.setSoTimeout(6000);
			InetAddress iadd = InetAddress.getByName(hostName);
			ds.connect(iadd, 1434);
			byte[] msg1 = new byte[]
				{ 0x02 };
			DatagramPacket dp = new DatagramPacket(msg1, msg1.length);
			ds.send(dp);
			DatagramPacket dpr = new DatagramPacket(bytBuffer, bytBuffer.length);
			ds.receive(dpr);
		}
		catch (PortUnreachableException ure)
		{
			msg = rb.getString("ads.admin.dbmigration.sql_port_exception_causes") + "\n";
			output.put("eSTATUS", msg);
			out.log(Level.SEVERE, "Exception in DBMigrationhandler.getServerInstances:" + ure);
			return output;
		}
		catch (UnknownHostException uhe)
		{
			msg = rb.getString("ads.admin.dbmigration.sql_host_exception");
			out.info(uhe.getMessage());
			out.log(Level.SEVERE, "Exception in DBMigrationhandler.getServerInstances:" + uhe);
			output.put("eSTATUS", msg);
			return output;
		}
		catch (SocketTimeoutException ste)
		{
			msg = rb.getString("ads.admin.dbmigration.sql_timeout_exception") + hostName + ".";
			out.info(ste.getMessage());
			out.log(Level.SEVERE, "Exception in DBMigrationhandler.getServerInstances:" + ste);
			output.put("eSTATUS", msg);
			return output;
		}
		catch (Exception e)
		{
			msg = rb.getString("ads.admin.dbmigration.sql_timeout_exception");
			out.log(Level.SEVERE, "Exception in DBMigrationhandler.getServerInstances:" + e);
			output.put("eSTATUS", msg);
			return output;
		}
		finally
		{
			if (ds != null)
			{
				ds.close();
			}
		}
		instances = new String(bytBuffer);
		instance = instances.split(";;");
		int len = instance.length;
		Vector v = new Vector();
		for (int i = 0; i < len; i++)
		{
			if (!instance[i].trim().equals(""))
			{
				String temp[] = instance[i].split(";");
				int l = temp.length;
				String val = "";
				for (int j = 0; j < l; j = j + 2)
				{
					if (temp[j].indexOf("ServerName") >= 0)
					{
						val = val + temp[j + 1].trim();
					}
					else if (temp[j].indexOf("InstanceName") >= 0)
					{
						val = val + ";" + temp[j + 1].trim();
					}
					else if (temp[j].indexOf("tcp") >= 0)
					{
						val = val + ";" + temp[j + 1].trim();
					}
				}
				v.add(val);
			}
		}
		output.put("sSTATUS", new JSONArray(v));
		output.putOpt("vectorObject", v);
		return output;
	}

	public static JSONArray getIntegratedProducts()
	{
		JSONArray integProducts = new JSONArray();
		try
		{
			JSONArray changeDBProducts = getChangeDBProducts();
			for (int i = 0; i < changeDBProducts.length(); i++)
			{
				JSONObject currentProduct = changeDBProducts.getJSONObject(i);
				String productName = currentProduct.optString("PRODUCT_NAME", null);
				if (CommonUtil.getProductName().equalsIgnoreCase(productName))
				{
					JSONObject parentProduct = new JSONObject();
					parentProduct.put("NAME", currentProduct.optString("DISPLAY_NAME", null));
					parentProduct.put("ID", currentProduct.getLong("PRODUCT_ID"));
					parentProduct.put("IS_ENABLED", currentProduct.getBoolean("IS_ENABLED"));
					parentProduct.put("DB", currentProduct.optString("DATABASE_NAME", null));
					parentProduct.put("IS_PARENT_PRODUCT", CommonUtil.isParentProduct());
					integProducts.put(parentProduct);
				}
			}
			if (CommonUtil.isParentProduct())
			{
				JSONObject feature = FeatureUtil.getFeatures("CENTRALIZED_DB_MIGRATION");
				for (int i = 0; i < changeDBProducts.length(); i++)
				{
					JSONObject currentProduct = changeDBProducts.getJSONObject(i);
					String productName = currentProduct.optString("PRODUCT_NAME", null);
					Long productID = currentProduct.getLong("PRODUCT_ID");
					String dbName = currentProduct.optString("DATABASE_NAME", null);
					if (!productName.equalsIgnoreCase(CommonUtil.getProductName()))
					{
						if (feature.has(productID.toString()))
						{
							if (isProductIntegrated(productID, dbName))
							{
								JSONObject product = new JSONObject();
								product.put("NAME", currentProduct.optString("DISPLAY_NAME", null));
								product.put("ID", productID);
								product.put("IS_ENABLED", currentProduct.getBoolean("IS_ENABLED"));
								product.put("DB", dbName);
								product.put("IS_PARENT_PRODUCT", false);
								integProducts.put(product);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, " Exception :: ", e);
		}
		return integProducts;
	}

	public static JSONObject getActiveDB() throws Exception
	{
		JSONObject output = new JSONObject();
		try
		{
			HashMap hash = ChangeDBServer.getDBDetails(ChangeDBServer.getActiveDB());
			output.put("SERVER", ChangeDBServer.getActiveDB());
			Set set = hash.entrySet();
			Iterator iterator = set.iterator();
			while (iterator.hasNext())
			{
				Map.Entry mentry = (Map.Entry) iterator.next();
				output.put((String) mentry.getKey(), (String) mentry.getValue());
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Exception in DBMigrationHandler.getActiveDB:" + e);
		}
		return output;
	}

	public static JSONObject checkBCP(JSONArray products)
	{
		JSONObject output = new JSONObject();
		String err = "BCP OK";
		try
		{
			rb = I18N.getInstance().getBundle();
			int flag = 0;
			if (products.length() <= 1)
			{
				err = checkBCPFiles();
			}
			else
			{
				Properties result = checkBCPFiles(products);
				if (!(Boolean) result.get("STATUS"))
				{
					if (((String) result.get("STATUS_MESSAGE")).toLowerCase().contains("bcp"))
					{
						err = "ads.admin.dbmigration.bcp_alert";
					}
					else
					{
						err = "ads.admin.dbmigration.sql_alert";
					}
				}
			}
			if (!"BCP OK".equals(err))
			{
				if (err.contains("SQL Server 2005"))
				{
					err = "ads.admin.dbmigration.sql_alert";
				}
				else
				{
					err = "ads.admin.dbmigration.bcp_alert";
				}
				output.put("eSTATUS", err);
			}
			else
			{
				output.put("sSTATUS", err);
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Exception in DBMigrationHandler.checkBCP:" + e);
			return null;
		}
		return output;
	}

	public static boolean versionCheck(String serverType, String host, String port, boolean isWinAuthType, String user, String password) throws Exception
	{
		String conUrl = ChangeDBServer.getConnectionURL(serverType, host, port, isWinAuthType, null, null);
		Connection conn = null;
		boolean isVersionCompatible = true;
		try
		{
			conn = DriverManager.getConnection(conUrl, user, password);
			if (serverType.equals("postgres"))
			{
				String version = CommonUtil.getDBVersion(conn, serverType);
				version = version.substring(version.indexOf(' ') + 1, version.indexOf(','));
				out.log(Level.INFO, "Validation PGSQL Version :::: " + version);
				if (BackupDBUtil.compareVersion(version, "9.6") > 0)
				{
					return false;
				}
				PostgresDBAdapter postgresDBAdapter = new PostgresDBAdapter();
				Properties props = PersistenceInitializer.getConfigurationProps("postgres");
				props.put("DSName", "RelationalAPI");
				props.put("SQLGeneratorName", props.getProperty("sqlgenerator", "com.zoho.mickey.db.postgres.PostgresSQLModifier"));
				postgresDBAdapter.initialize(props);
				isVersionCompatible = postgresDBAdapter.validateVersion(conn);
			}
			else
			{
				MssqlDBAdapter mssqlDBAdapter = new MssqlDBAdapter();
				Properties props = PersistenceInitializer.getConfigurationProps("mssql");
				props.put("DSName", "RelationalAPI");
				props.put("SQLGeneratorName", props.getProperty("sqlgenerator", "com.adventnet.db.adapter.mssql.MssqlSQLGenerator"));
				mssqlDBAdapter.initialize(props);
				isVersionCompatible = mssqlDBAdapter.validateVersion(conn);
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Exception in DBMigrationHandler.versionCheck:" + e);
		}
		finally
		{
			if (conn != null)
			{
				conn.close();
			}
		}
		return isVersionCompatible;
	}

	public static JSONObject testConnection(String host, String serverType, String port, boolean isWinAuthType, String user, String password, String instanceDetails,String domainName)
			throws Exception
	{
		String instanceName = null;
		String running = null;
		JSONObject output = new JSONObject();
		rb = I18N.getInstance().getBundle();
		try
		{
			if (serverType.equalsIgnoreCase("mssql"))
			{
				instanceName = getInstanceName(instanceDetails);
			}
			if (!Pattern.matches("^([a-zA-Z-0-9\\.]+)(:[0-9]{2,5})?$", host))
			{
				output.put("eSTATUS", rb.getString("ads.admin.dbmigration.sql_host_exception"));
				return output;
			}
			running = ChangeDBServer.isDBServerRunning(serverType, host, port, isWinAuthType,domainName, user, password, instanceName);
			if (!"yes".equals(running))
			{
				output.put("eSTATUS", running);
				return output;
			}
			JSONObject sqlValidation = sqlServerValidation(host, user, password, isWinAuthType, instanceName);
			if (sqlValidation.has("eSTATUS"))
			{
				return sqlValidation;
			}
			output.put("sSTATUS", rb.getString("ads.admin.dbmigration.db_connection_success"));
			boolean isCompatible = versionCheck(serverType, host, port, isWinAuthType, user, password);
			if (!isCompatible)
			{
				output.put("eSTATUS", MessageFormat.format(rb.getString("ads.admin.dbmigration.psql_version_exception"), serverType.toUpperCase()));
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Exception in DBMigrationAction.testConnection:" + e);
			output.put("eSTATUS", e.getMessage());
		}
		return output;
	}
	
	
	public static JSONObject preValidate() throws Exception
	{
		JSONObject output = new JSONObject();
		String className = CommonUtil.getProductParamValue("ADS_DBMIGRATION_IMPL_CLASS");
		if (className != null)
		{
			Class classToInvoke = Class.forName(className);
			ChangeDBInterface dbMigrationAPI = (ChangeDBInterface) classToInvoke.newInstance();
			output = dbMigrationAPI.preValidate();
		}
		return output;
	}
	
	
	public static JSONObject postValidate() throws Exception
	{
		JSONObject output = new JSONObject();
		String className = CommonUtil.getProductParamValue("ADS_DBMIGRATION_IMPL_CLASS");
		if (className != null)
		{
			Class classToInvoke = Class.forName(className);
			ChangeDBInterface dbMigrationAPI = (ChangeDBInterface) classToInvoke.newInstance();
			output = dbMigrationAPI.postValidate();
		}
		return output;
	}
	public static JSONObject configurePreCheck(JSONObject settings) throws Exception
	{
		JSONObject output = new JSONObject();
		try
		{
			if (settings.has("isEmber") && ((String) settings.get("isEmber")).equalsIgnoreCase("true"))
			{
				rb = I18N.getInstance().getBundle();
				ChangeDBServer.setADSResourceBundle(rb);
			}
			else
			{
				rb = I18N.getSystemInstance().getSystemBundle();
			}
			String host = (String) settings.get("HOST");
			if (!Pattern.matches("^([a-zA-Z-0-9\\.]+)(:[0-9]{2,5})?$", host))
			{
				output.put("eSTATUS", rb.getString("ads.admin.dbmigration.sql_host_exception"));
				return output;
			}
			String serverType = (String) settings.get("SERVER");
			String port = (String) settings.get("PORT");
			boolean isWinAuthType = Boolean.parseBoolean((String) settings.get("AUTHENTICATION_TYPE"));
			boolean migrateData = Boolean.parseBoolean((String) settings.get("IS_MIGRATION_ENABLED"));
			JSONArray products = new JSONArray((String) settings.get("PRODUCT_DETAILS"));
			String user = (String) settings.get("USERNAME");
			String password = (String) settings.get("PASSWORD");
			String domainName = "";
			String sqlInstance = "";
			JSONObject bcp_exe = null;
			JSONObject bcp_rll = null;
			if (settings.has("DOMAIN"))
			{
				domainName = (String) settings.get("DOMAIN");
			}
			if (settings.has("SERVER_INSTANCES"))
			{
				sqlInstance = (String) settings.get("SERVER_INSTANCES");
			}
			JSONObject param = new JSONObject();
			List paramList = new ArrayList();
			int i = 0;
			int count = 0;
			JSONArray productIds = new JSONArray();
			RestAPI restAPI = new RestAPI();
			/* Pre Validation */
			for (int ii = 0; ii < products.length(); ii++)
			{
				JSONObject product = products.getJSONObject(ii);
				if (product.getBoolean("IS_ENABLED"))
				{
					productIds.put(product.getLong("ID"));
					JSONObject validate = new JSONObject();
					if (CommonUtil.getProductId().longValue() == product.getLong("ID"))
					{
						validate = preValidate();
					}
					else
					{
						Properties prop = new Properties();
						prop.put("operation", "preValidate");
						restAPI.execute(Long.valueOf(product.getLong("ID")), "PRE_VALIDATE", prop);
						validate = restAPI.getResponseJSON();
					}
					if (validate.has("eSTATUS"))
					{
						return validate;
					}
				}
			}
			String running = "";
			boolean valid = true;
			HashMap dbDetMap = null;
			dbDetMap = ChangeDBServer.getDBDetails(ChangeDBServer.getActiveDB());
			String oldPort = (String) dbDetMap.get("PORT");
			if (PersistenceInitializer.getConfigurationValue("StartDBServer").equalsIgnoreCase("true"))
			{
				if (oldPort.equalsIgnoreCase(port))
				{
					if (host.equalsIgnoreCase("localhost"))
					{
						output.put("eSTATUS", rb.getString("ads.admin.dbmigration.migration_restriction"));
						return output;
					}
				}
			}
			boolean isError = false;
			String instanceName = "";
			if (serverType.equalsIgnoreCase("mssql"))
			{
				instanceName = getInstanceName(sqlInstance);
			}
			running = ChangeDBServer.isDBServerRunning(serverType, host, port, isWinAuthType,domainName, user, password, instanceName);
			if (!"yes".equals(running))
			{
				output.put("eSTATUS", running);
				return output;
			}
			boolean isCompatible = versionCheck(serverType, host, port, isWinAuthType, user, password);
			if (!isCompatible)
			{
				output.put("eSTATUS", MessageFormat.format(rb.getString("ads.admin.dbmigration.psql_version_exception"), serverType.toUpperCase()));
				return output;
			}
			JSONObject dbNameValidate = validateDBName(products);
			if (dbNameValidate.has("eSTATUS"))
			{
				return dbNameValidate;
			}
			JSONObject duplicateValidation = validateDuplicateDBName(products);
			if (duplicateValidation.has("eSTATUS"))
			{
				return duplicateValidation;
			}
			JSONObject dbExistence = isDBExists(products, serverType, host, port, isWinAuthType,domainName, user, password, instanceName);
			if (dbExistence.has("eSTATUS"))
			{
				return dbExistence;
			}
			if (serverType.equalsIgnoreCase("mssql"))
			{
				param.put("IDList", productIds);
				JSONObject bcpCheck = checkBCP(productIds);
				if (bcpCheck.has("eSTATUS"))
				{
					return bcpCheck;
				}
			}
			if (migrateData)
			{
				output = configureDB(products, serverType, host, port, sqlInstance, isWinAuthType,domainName, user, password, migrateData, false);
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Exception in DBMigrationAction.Configure Pre Check:", e);
			output.put("eSTATUS", e.getMessage());
		}

		return output;
	}

	public static JSONObject validateDBName(JSONArray products)
	{
		JSONObject output = new JSONObject();
		try
		{
			Pattern p = Pattern.compile("\\W");
			Matcher m = null;
			String splChMsg = "";
			for (int i = 0; i < products.length(); i++)
			{
				JSONObject product = products.getJSONObject(i);
				if ((Boolean) product.get("IS_ENABLED"))
				{
					String dbname = product.get("DB").toString();
					m = p.matcher(dbname);
					if (m.find() || dbname.matches("^[0-9].*$"))
					{
						splChMsg = splChMsg + product.get("NAME") + " : Invalid Database Name.\n";
					}
				}
			}
			if (splChMsg != "")
			{
				splChMsg = splChMsg + rb.getString("ads.admin.dbmigration.dbname_exception");
				output.put("eSTATUS", splChMsg);
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, e.getMessage(), e);
		}
		return output;
	}

	public static JSONObject validateDuplicateDBName(JSONArray products)
	{
		JSONObject output = new JSONObject();
		try
		{
			ArrayList aList = new ArrayList();
			for (int i = 0; i < products.length(); i++)
			{
				JSONObject product = products.getJSONObject(i);
				if ((Boolean) product.get("IS_ENABLED"))
				{
					String db = (String) product.get("DB");
					if (aList.indexOf(db) != -1)
					{
						output.put("eSTATUS", rb.getString("ads.admin.dbmigration.alert_db_duplicate"));
						return output;
					}
					aList.add(db);
				}
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, e.getMessage(), e);
		}
		return output;
	}

	public static JSONObject isDBExists(JSONArray products, String serverType, String host, String port, boolean isWinAuthType,String domainName, String user, String password, String instanceName)
	{
		JSONObject output = new JSONObject();
		try
		{
			ArrayList productId = new ArrayList();
			for (int i = 0; i < products.length(); i++)
			{
				JSONObject product = products.getJSONObject(i);
				if ((Boolean) product.get("IS_ENABLED"))
				{
					String db = (String) product.get("DB");
					String alert = ChangeDBServer.isDBExists(serverType, host, port, db, isWinAuthType,domainName, user, password, instanceName);
					if ("true".equalsIgnoreCase(alert))
					{
						productId.add(product.get("ID"));
					}
				}
			}
			if (productId.size() > 0)
			{
				output.put("ID", productId.toString());
				output.put("eSTATUS", rb.getString("ads.admin.dbmigration.alert_db_exist"));
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, e.getMessage(), e);
		}
		return output;
	}

	public static JSONObject configureDB(JSONArray products, String serverType, String host, String port, String sqlInstance, boolean isWinAuthType,String domainName, String user,
			String password, boolean migrateData, boolean isRestartRequired) throws Exception
	{
		ExecutorService executor = Executors.newFixedThreadPool(products.length());
		Map<ChangeDB, String> workers = new HashMap<ChangeDB, String>();
		String instanceName = "";
		String errorMessage = "";
		String successMsg = "";
		String alert = "";
		boolean isError = false;
		JSONObject output = new JSONObject();
		try
		{
			RestAPI restAPI = new RestAPI();
			for (int ii = 0; ii < products.length(); ii++)
			{
				JSONObject product = products.getJSONObject(ii);
				if (product.getBoolean("IS_ENABLED"))
				{
					JSONObject validate = new JSONObject();
					if (CommonUtil.getProductId().longValue() == product.getLong("ID"))
					{
						validate = postValidate();
					}
					else
					{
						Properties prop = new Properties();
						prop.put("operation", "postValidate");
						restAPI.execute(Long.valueOf(product.getLong("ID")), "POST_VALIDATE", prop);
						validate = restAPI.getResponseJSON();
					}
					if (validate.has("eSTATUS"))
					{
						return validate;
					}
				}
			}
			rb = I18N.getInstance().getBundle();
			if (serverType.equalsIgnoreCase("mssql"))
			{
				instanceName = getInstanceName(sqlInstance);
			}
			for (int i = products.length() - 1; i >= 0; i--)
			{
				JSONObject product = products.getJSONObject(i);
				if ((Boolean) product.get("IS_ENABLED"))
				{
					String productName = (String) product.get("NAME");
					String dbname = (String) product.get("DB");
					alert = ChangeDBServer.createDB(serverType, host, port, dbname, isWinAuthType,domainName, user, password, instanceName);
					if (alert.toLowerCase().indexOf("database") != -1 && alert.indexOf("already exist") != -1)
					{
						isError = true;
						errorMessage = errorMessage + productName + " : " + "database " + dbname + rb.getString("ads.admin.dbmigration.alert_db_exist");
						output.put("eSTATUS", errorMessage);
						return output;
					}
					else if (alert.indexOf("Successfully Executed") != -1)
					{
						if ("mssql".equalsIgnoreCase(serverType))
						{
							if (!isNamedInstance(host, isWinAuthType, instanceName, user, password))
							{
								instanceName = "";
							}
						}
						JSONObject params1 = new JSONObject();
						params1.put("SERVER", serverType);
						params1.put("SERVER_NAME", host);
						params1.put("SERVER_PORT", port);
						params1.put("DB", dbname);
						params1.put("IS_WIN_AUTH", isWinAuthType);
						params1.put("DOMAIN",domainName);
						params1.put("UNAME", user);
						params1.put("PASSWORD", password);
						params1.put("INSTANCE_NAME", instanceName);
						params1.put("MIGRATE", migrateData);
						params1.put("RESTART", isRestartRequired);
						JSONObject prodProp = new JSONObject();
						if (CommonUtil.getProductId().longValue() != Long.parseLong(product.get("ID").toString()))
						{
							JSONObject productdetails = CommonUtil.getADSProductDetails("PRODUCT_ID",product.get("ID").toString());
							String productname =(String)productdetails.get("PRODUCT_NAME");
							JSONObject status = JumpToHandler.getProductStatus(productname);
							if(((String)status.get("SEVERITY")).contains("severe"))
							{
								migrateOffline(product.getLong("ID"), params1);
							}
							else
							{
								prodProp = getProductProperties(Long.parseLong(product.get("ID").toString()), dbname);
								prodProp.put("API_URL", "/RestAPI/ChangeDBAPI");
								ChangeDB worker = new ChangeDB(prodProp, params1);
								workers.put(worker, productName);
                                executor.execute(worker);
							}
						}
						else
						{
							addMETrackEntry(product.getLong("ID"), migrateData, serverType);
							backupDB();
							backupFiles();
							try
							{
								Method method = Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("stopDB");
								method.invoke(standAlonePersObj);
							}
							catch (Exception ex)
							{
								out.log(Level.SEVERE, ex.getMessage(), ex);
							}
							changeDataBase(params1);
						}
						errorMessage = errorMessage + productName + " : " + "Success\n";
					}
					else if ((alert.toLowerCase().indexOf("syntax") != -1) || (alert.indexOf("\"\"") != -1))
					{
						isError = true;
						errorMessage = errorMessage + productName + " : " + rb.getString("ads.admin.dbmigration.dbname_exception");
					}
					else
					{
						isError = true;
						errorMessage = errorMessage + productName + " : " + alert;
					}
				}
			}
			executor.shutdown();
			while (!executor.isTerminated())
			{
				out.info("waiting.....");
				Thread.sleep(2000);
			}
			for (Map.Entry<ChangeDB, String> entry : workers.entrySet())
			{
				if (entry.getKey().error != null)
				{
					isError = true;
					errorMessage = errorMessage + entry.getValue() + " : " + entry.getKey().error + "\n";
				}
			}
			if (!isError)
			{
				successMsg = serverType.toUpperCase() + "  " + rb.getString("ads.admin.dbmigration.alert_config_success");
				if (!migrateData && !isRestartRequired)
				{
					successMsg = successMsg + rb.getString("ads.admin.dbmigration.restart_message");
				}
				else if (migrateData)
				{
					successMsg = successMsg + rb.getString("ads.admin.dbmigration.migrate_message") + rb.getString("ads.admin.dbmigration.restart_wait_message");
				}
				else
				{
					successMsg = successMsg + rb.getString("ads.admin.dbmigration.restart_wait_message");
				}
				output.put("sSTATUS", successMsg);
			}
			else
			{
				output.put("eSTATUS", errorMessage);
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Exception in DBMigrationHandler.configureDB:" + e);
			output.put("eSTATUS", e.getMessage());
		}
		return output;
	}

	public static void backupFiles()
	{
		String dbfile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";
		String customerConfigFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml";
		try
		{
			copyFile(dbfile, System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params_backup.conf");
			copyFile(customerConfigFile, System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config-backup.xml");
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Exception in DBMigrationHandler.backupFiles:" + e);
		}
	}

	public static void copyFile(String source, String destination) throws Exception
	{
		InputStream is = null;
		OutputStream os = null;
		try
		{
			is = new FileInputStream(source);
			os = new FileOutputStream(destination);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = is.read(buffer)) > 0)
			{
				os.write(buffer, 0, length);
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Exception in DBMigrationHandler.copyFile:" + e);
		}
		finally
		{
			if (is != null)
			{
				is.close();
			}
			if (os != null)
			{
				os.close();
			}
		}
	}

	public static String readBinaryFile(File binaryFile)
	{
		String fileContent = null;
		DataInputStream dataIs = null;
		try
		{
			byte[] b = new byte[(int) binaryFile.length()];
			dataIs = new DataInputStream(new FileInputStream(binaryFile));
			dataIs.readFully(b);
			fileContent = getHex(b);
			fileContent = URLEncoder.encode(fileContent, "UTF-8");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (dataIs != null)
				{
					dataIs.close();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return fileContent;
	}

	public static JSONObject sqlServerValidation(String sname, String uname, String password, boolean isWinAuthType, String instanceName)
	{
		JSONObject output = new JSONObject();
		String bcpMsg = ChangeDBServer.checkBCPQuery(sname, isWinAuthType, uname, password, instanceName);
		if (!"BCP OK".equals(bcpMsg))
		{
			try
			{
				if (rb == null)
				{
					rb = I18N.getSystemInstance().getSystemBundle();
				}
				output.put("eSTATUS", rb.getString(bcpMsg));
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + CommonUtil.getProductParamValue("MIGRATE_HELP_LINK"));
			}
			catch (Exception e)
			{
				out.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		return output;
	}
	
	public static void changeDataBase(JSONObject params) throws Exception
	{
		FileOutputStream fos = null;
		try
		{
			String bcpExe = null;
			String bcpRll = null;
			RoboUpdateInfoParser parser = null;
			String dbfile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";
			if (params != null)
			{
				Properties destDBProps = getDBProperties(params);
				ChangeDBServletAPI.productHome = System.getProperty("SERVER_HOME");
				if (ChangeDBServletAPI.productHome == null)
				{
					ChangeDBServletAPI.productHome = System.getProperty("server.home") != null ? System.getProperty("server.home") : System.getProperty("product.home");
				}
				if (params.getBoolean("MIGRATE"))
				{
					if (ChangeDBServletAPI.defaultDataBaseParams.getProperty("drivername") != null)
					{
						fos = new FileOutputStream(dbfile);
						ChangeDBServletAPI.defaultDataBaseParams.store(fos, null);
					}
					String props = JSONUtil.getJSONString(destDBProps);
					parser = new RoboUpdateInfoParser(File.separator + "conf" + File.separator + "ChangeDBInfo.xml");
					ChangeDBServletAPI.classpathList = parser.getClasspathForProcess("Migration");
					String classpath = constructClassPath(ChangeDBServletAPI.productHome, ChangeDBServletAPI.classpathList);
					out.info("classpath : " + classpath);
					System.setProperty("skipDownTimeAlarm", "true");
					System.setProperty("skipSingleShutdown", "true");
					String propsArgument = escapeCommandLineArgument(props);
					String[] command = new String[] { "java", "-cp", classpath,
							"-Djava.library.path=" + ChangeDBServletAPI.productHome + File.separator + "lib" + File.separator + "native",
							"-Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager", "-Duser.language=en", "-Dfile.encoding=utf8",
							"com.calvodex.ads.fw.db.changedb.ChangeDBServer", ChangeDBServletAPI.productHome, propsArgument };
					// the DB properties carry the password, so they are masked in the log
					out.info("command : " + Arrays.toString(command).replace(propsArgument, "*****"));
					Runtime.getRuntime().exec(command);
					CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "SKIP_DOWNTIME_ALARM", "true");
					out.info("Shutting down product");
					Runtime.getRuntime().exec("shutdown.bat");
					out.info("product shut down");
				}
				else
				{
					boolean restart = false;
					if (params.has("RESTART"))
					{
						restart = params.getBoolean("RESTART");
					}
					FileInputStream fis = null;
					try
					{
						fis = new FileInputStream(new File(dbfile));
						ChangeDBServletAPI.defaultDataBaseParams.load(fis);
					}
					catch (Exception e)
					{
						out.log(Level.SEVERE, e.getMessage(), e);
					}
					finally
					{
						if (fis != null)
						{
							fis.close();
						}
					}
					if (restart)
					{
						ChangeDBServer.updateDBConfigFile(destDBProps);
						ChangeDBServer.createReInitializeFile();
						System.setProperty("skipDownTimeAlarm", "true");
						System.setProperty("skipSingleShutdown", "true");
						WrapperHandler.restartAndReturn();
					}
					else
					{
						ChangeDBServer.updateDBConfigFile(destDBProps);
						ChangeDBServer.createReInitializeFile();
					}
				}
			}

		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, e.getMessage(), e);

		}
		finally
		{
			if (fos != null)
				fos.close();
		}
	}

	public static String checkBCPFiles()
	{
		try
		{
			rb = I18N.getSystemInstance().getSystemBundle();
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, e.getMessage(), e);
		}
		String bcpError = "BCP OK";
		String binDir = System.getProperty("server.home") + File.separator + "bin" + File.separator;
		File bcpexe = new File(binDir + "bcp.exe");
		File bcprll = new File(binDir + "bcp.rll");
		if (bcpexe.exists() && bcprll.exists())
		{
			BufferedReader in = null;
			try
			{
				Process p = Runtime.getRuntime().exec("cmd /c bcp.exe -?");
				in = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String bcpOut = in.readLine();
				if (bcpOut == null)
				{
					bcpError = rb.getString("ads.system.changedb.alert_sql_version_error");
				}
			}
			catch (Exception e)
			{
				out.log(Level.SEVERE, e.getMessage(), e);
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (Exception e)
					{
						out.log(Level.SEVERE, e.getMessage(), e);
					}
				}
			}
		}
		else
		{
			bcpError = MessageFormat.format(rb.getString("ads.system.changedb.alert_bcp_not_found_error"), CommonUtil.getProductTagName());
		}
		return bcpError;
	}

	public static void backupDB()
	{
		try
		{
			String bundledDBName = PersistenceInitializer.getConfigurationValue("DBName");
			if (bundledDBName.equalsIgnoreCase("postgres") || bundledDBName.equalsIgnoreCase("mssql"))
			{
				String backupDir = AutoBackupHandler.getSchedulerSettings().optString("LOCATION", null);
				int backUpStatus = BackUpRestoreHandler.fullBackupDB(backupDir, null);
				out.log(Level.INFO, "BACKUPSTATUS : " + backUpStatus);
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, e.getMessage(), e);

		}
	}
	
	public static class ChangeDB implements Runnable
	{
        private final JSONObject prodProp;
        private JSONObject params = null;
        private volatile String error = null;

        ChangeDB(JSONObject prodProp, JSONObject params)
        {
            this.prodProp = prodProp;
            this.params = params;
        }
        public void run()
        {
        	try
            {
                RestAPI restAPI = new RestAPI();
                Properties param = new Properties();
                param.put("params", params);
                restAPI.execute((Long)prodProp.get("PRODUCT_ID"), "CHANGE_DB", param);
            }
            catch (Exception e)
            {
            	error = String.valueOf(e.getMessage());
            	out.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }
	
	public static Properties getDBProperties(JSONObject params)
	{
		Properties destDBProps = new Properties();
		try
		{
			if (params != null)
			{
				String passWord = params.optString("PASSWORD", null);
				String db = params.optString("DB", null);
				String server = params.optString("SERVER", null);
				destDBProps.put("HOST", params.optString("SERVER_NAME", null));
				destDBProps.put("PORT", params.optString("SERVER_PORT", null));
				boolean migrateData = params.has("MIGRATE")? ((Boolean)params.get("MIGRATE")).booleanValue(): false;
                if(server.equalsIgnoreCase("postgres")){
                	db = db.toLowerCase();
                }
				destDBProps.put("DB_NAME", db);
				destDBProps.put("IS_WIN_AUTH", params.has("IS_WIN_AUTH")? ((Boolean)params.get("IS_WIN_AUTH")).toString(): "false");
				destDBProps.put("USERNAME", params.optString("UNAME", null));
				destDBProps.put("DOMAIN",params.optString("DOMAIN",null));
				if (passWord == null)
				{
					passWord = "";
				}
				destDBProps.put("PASSWORD", passWord);
				destDBProps.put("DESTINATION_DB", server);
				destDBProps.put("INSTANCE_NAME", params.optString("INSTANCE_NAME", null));
			}
		}
		catch(Exception e)
		{
			out.log(Level.SEVERE, e.getMessage(), e);
		}
		return destDBProps;
	}
	
	public static void migrateOffline(Long productId, JSONObject params) throws Exception
	{
		try
		{
			String executionLocation ="bin"; 
			String installationPath = RegistryUtil.getInstalledLocation(CommonUtil.getProductInfoDetails(productId,"GUID"));
			String executionCommand = "adsf"+ File.separator +"ADSOfflineDBMigration.bat";
			String errorOutput = null;
			if(installationPath == null)
			{
				return ;
			}
			String targetLocation = installationPath.trim() + File.separator + executionLocation;
			Properties destDBProps = getDBProperties(params);
			// The values' quotes and backslashes, and every other character the batch interpreter
			// could act on, are written as JSON unicode escapes, which read back as the same values.
			String dbProps = escapeCommandLineArgument(Pattern.compile("[^\\w\\\\/{}:,\".-]").matcher(JSONUtil.getJSONString(destDBProps).replace("\\\\", "\\u005c").replace("\\\"", "\\u0022"))
					.replaceAll(m -> m.group().chars().mapToObj(c -> String.format("\\\\u%04x", c)).collect(Collectors.joining())));
            boolean value = ((Boolean) params.get("MIGRATE")).booleanValue();
			String[] command = new String[] { targetLocation + File.separator + executionCommand, targetLocation, String.valueOf(value), "\"" + dbProps + "\"" };
			Runtime.getRuntime().exec(command);
		}
	 	catch (Exception e)
        {
            out.log(Level.SEVERE, e.getMessage(), e);
        }
		
	}
	
	private static String escapeCommandLineArgument(String arg)
	{
		StringBuilder sb = new StringBuilder();
		int backslashes = 0;
		for (char c : arg.toCharArray())
		{
			if (c == '\\')
			{
				backslashes++;
			}
			else if (c == '"')
			{
				for (int i = 0; i <= backslashes; i++)
				{
					sb.append('\\');
				}
				backslashes = 0;
			}
			else
			{
				backslashes = 0;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static Properties checkBCPOffline(Long productID) throws Exception
	{
		Properties result = new Properties();
		String productGUID = CommonUtil.getProductInfoDetails(productID,"GUID");
		String binDir = RegistryUtil.getInstalledLocation(productGUID).trim() + File.separator +"bin" + File.separator;
		File bcpexe = new File(binDir + "bcp.exe");
        File bcprll = new File(binDir + "bcp.rll");
        if (bcpexe.exists() && bcprll.exists())
		{
        	result.put("STATUS", true);
        	result.put("STATUS_MESSAGE","BCP OK");
		}
		else
		{
			result.put("STATUS", false);
	        result.put("STATUS_MESSAGE", MessageFormat.format(rb.getString("ads.system.changedb.alert_bcp_not_found_error"), CommonUtil.getProductTagName()));
		}
        return result;  
	}

	public static void writeFileOffline(Long productID, String fileContent, String fileName)
    {
        FileOutputStream outStream = null;
        ByteArrayInputStream binaryStream = null;
        BufferedInputStream bufferStream = null;
        try
        {
        	String productGUID = CommonUtil.getProductInfoDetails(productID,"GUID");
        	String binDir = RegistryUtil.getInstalledLocation(productGUID).trim() + File.separator +"bin";
            fileContent = URLDecoder.decode(fileContent, "UTF-8");
            byte[] b = hexStringToByteArray(fileContent);
            binaryStream = new ByteArrayInputStream(b);
            bufferStream = new BufferedInputStream(binaryStream);
            File file = new File(binDir + File.separator + fileName);
            if (file.exists())
            {
                file.delete();
                file.createNewFile();
            }
            outStream = new FileOutputStream(file);
            int c = 0;
            while ((c = bufferStream.read()) != -1)
            {
                outStream.write(c);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {

            try
            {
                if (binaryStream != null)
                {
                    binaryStream.close();
                    outStream.close();
                    bufferStream.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
    }
	
	static void addMETrackEntry(Long productId, boolean isMigrateEnabled, String dbServer)
	{
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

			Row row = new Row("ADSChangeDBAudit");
			row.set("PRODUCT_ID", productId);
			row.set("DATA_MIGRATION_ENABLED", isMigrateEnabled);
			row.set("MIGRATED_DB_SERVER", dbServer);
			row.set("MIGRATED_TIME", System.currentTimeMillis());
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Exception in DBMigrationHandler.addMETrackEntry:" + e);
		}

	}
}
