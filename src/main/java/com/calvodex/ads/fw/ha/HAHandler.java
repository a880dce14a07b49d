package com.calvodex.ads.fw.ha;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
  *	Handles the generic HA functionalities. 
  **/
public class HAHandler extends HAConstants
{
	private static Logger logger			= Logger.getLogger( "ADSLogger" );
	/**
	 * Holds a single USERNAME/PASSWORD pair shared by all products. updateHASettings fills it when
	 * ENABLE_SECURE_HA is on, and saveSettings clears it once the auth key is stored. Until then,
	 * getSettings hands these values to any product whose row has no stored user name.
	 */
	private static Hashtable credentialHash = new Hashtable();

	/**
	 * One worker thread, so queued license reloads never run concurrently.
	 */
	public static ExecutorService hALicenseInvokeThread = Executors.newFixedThreadPool(1);

	/**
	  *	To check whether HA is enabled or not.
	  *
	  *	@return		Boolean		True if HA is enabled.
	  **/
	public static boolean isHAEnabled( )
	{
		try
		{
			File mssp = new File( getFilePath( HA_MSSP) );
			if( mssp.exists() )
			{
				DocumentBuilderFactory docBF = DocumentBuilderFactory.newInstance();
				// External general and parameter entities are disabled and not expanded, so
				// parsing reads only the MSSP file itself.
				docBF.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				docBF.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				docBF.setExpandEntityReferences( false );
				DocumentBuilder docB = docBF.newDocumentBuilder();
				Document doc = docB.parse( mssp );

				NodeList nodeList = doc.getElementsByTagName("ModuleStartStopProcessor");
				for( int i = 0; i < nodeList.getLength(); i++ )
				{
					Node processNode = nodeList.item( i ).getAttributes().getNamedItem("PROCESSOR_NAME");
					// HA counts as installed only when some ModuleStartStopProcessor has
					// PROCESSOR_NAME FOS, matched case-insensitively. A missing file or a parse
					// error gives false.
					if( ( processNode != null ) && ( processNode.getNodeValue().equalsIgnoreCase("FOS") ) )
					{
						return true;
					}
				}
				return false;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			logger.log( Level.SEVERE, "Exception in HAHandler.isHAEnabled() ->" + e.getMessage() );
			return false;
		}
	}

	/**
	  *	To check whether HA is enabled or not for a particular product.
	  *	@param	productName	String		Name of the product.
	  *	@return		Boolean			True if HA is enabled.
	  **/
	public static boolean isHAEnabled( String productName )
	{
		boolean isEnabled = false;
		try
		{
			JSONObject settings = getSettings( productName );
			isEnabled = Boolean.parseBoolean( settings.optString( "STATUS", null ) );
		}
		catch ( Exception e )
		{
			logger.log( Level.SEVERE, "Exception in HAHandler.isHAEnabled() ->" + e.getMessage() );
		}
		return isEnabled;
	}

	/**
	  *	To check whether it is master node or slave node.
	  *
	  *	@return		Boolean		True if it is a master server.
	  **/
	public static boolean isMasterServer( )
	{
		return "MASTER".equalsIgnoreCase( getHAServerType( ) );
	}

	/**
	  *	To get the HA server type of current product.
	  *
	  *	@return		String		HA server type of current product.
	  **/
	public static String getHAServerType( )
	{
		// Defaults to MASTER when HA is not installed or fos.conf is absent. If fos.conf lacks
		// ha.server, the result is null, and isMasterServer then gives false.
		String haServer = "MASTER";

		if( isHAEnabled( ) )
		{
			FileInputStream fosFileStream = null;
			try
			{
				File fosFile = new File( getFilePath( HA_FOS ) );
				if( fosFile.exists() )
				{
					Properties fosConf = new Properties();
					fosFileStream = new FileInputStream( new File( getFilePath( HA_FOS ) ) );
					fosConf.load( fosFileStream );
					haServer = fosConf.getProperty( "ha.server" );
				}
			}
			catch (Exception e)
			{
				logger.log( Level.SEVERE, "Exception in HAHandler.getHAServerType() ->" + e.getMessage() );
			}
			finally
			{
				if( fosFileStream != null )
				{
					try
					{
						fosFileStream.close();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		return haServer;
	}

	/**
	  *	To get the host name of a product.
	  *	@param	productName		String		Name of the product.
	  *
	  *	@return		String		Virtual host name.
	  **/
	public static String getVirtualHostName( String productName ) throws Exception
	{
		String publicIp = null;
		JSONObject settings = getSettings( productName );
		publicIp = settings.optString( "VIRTUAL_HOST_NAME", null );
		// A missing or blank virtual host name falls back to the public IP, which may also be
		// null.
		if( publicIp == null || "".equalsIgnoreCase( publicIp.trim() ) )
		{
			publicIp = settings.optString( "PUBLIC_IP", null );
		}
		return publicIp;
	}

	/**
	  *	To get the public ip address for a product.
	  *	@param	productName		String		Name of the product.
	  *
	  *	@return		String		Public IP address.
	  **/
	public static String getPublicIp( String productName ) throws Exception
	{
		JSONObject settings = getSettings( productName );
		return settings.optString( "PUBLIC_IP", null );
	}

	// To check the specified public ip is alive or not
	/**
	  *	To check the specified public ip is alive or not.
	  *	@param	publicIp		String		IP address that need to be pinged.
	  *
	  *	@return		Boolean		True if the given public ip is already configured or reachable.
	  **/
	public static boolean isPublicIpUsed( String publicIp )
	{
		try
		{
			// An IP already stored for any product counts as used without pinging. Only unknown
			// IPs are pinged. Any failure reports the IP as unused.
			Criteria c = new Criteria( Column.getColumn( "ADSHAConfiguration", "PUBLIC_IP" ), publicIp, 0 );
			DataObject dataObject = CommonUtil.getPersistence().get( "ADSHAConfiguration", c );
			if (!dataObject.isEmpty())
			{
				return true;
			}
			return ADSNativeHandler.pingIP(publicIp);
		}
		catch (Exception e)
		{
			logger.log( Level.SEVERE, "Exception in HAHandler.isPublicIpUsed() -> " + e );
			return false;
		}
	}

	// To get the HA settings of particular product
	/**
	  *	To get the HA settings of particular product.
	  *	@param	productName		String		Name of the product.
	  *
	  *	@return		JSONObject		HA setting of the product.
	  **/
	public static JSONObject getSettings( String productName ) throws Exception
	{
		JSONObject settings = new JSONObject();

		try
		{
			// HA_PRODUCT and both node states are always present. STATUS is the string "true" or
			// "false" depending on whether a row exists. If a step throws, the partly filled
			// object is still returned.
			Criteria c = new Criteria( Column.getColumn( "ADSHAConfiguration", "PRODUCT_ID" ), CommonUtil.getProductId( productName ), 0 );
			DataObject dataObject = CommonUtil.getPersistence().get( "ADSHAConfiguration", c );

			settings.put( "HA_PRODUCT", productName );
			settings.put( "HA_MASTER_STATE", getMasterNodeStatus() );
			settings.put( "HA_SLAVE_STATE", getSlaveNodeStatus() );

			if( dataObject.isEmpty() )
			{
				settings.put( "STATUS", "false" );
			}
			else
			{
				settings.put( "STATUS", "true" );

				Row r = dataObject.getFirstRow( "ADSHAConfiguration" );
				String userName = (String)r.get( "USERNAME" );
				settings.put( "CONFIG_ID", (Long)r.get( "CONFIG_ID" ) );
				settings.put( "PRODUCT_ID", (Long)r.get( "PRODUCT_ID" ) );
				settings.put( "MASTER_SERVER_NAME", (String)r.get( "MASTER_SERVER_NAME" ) );
				settings.put( "SLAVE_SERVER_NAME", (String)r.get( "SLAVE_SERVER_NAME" ) );
				settings.put( "PUBLIC_IP", (String)r.get( "PUBLIC_IP" ) );
				settings.put( "VIRTUAL_HOST_NAME", (String)r.get( "VIRTUAL_HOST_NAME" ) );
				settings.put( "COMMON_DB_NAME", (String)r.get( "COMMON_DB_NAME" ) );

				// A non-empty stored USERNAME decides where credentials come from. If it is set,
				// both values come from the row. Otherwise they come from credentialHash, and
				// empty hash entries are left out rather than put in as blanks.
				if ( userName != null && !userName.equals("") )
				{
					settings.put( "USERNAME", (String)r.get("USERNAME" ) );
					settings.put( "PASSWORD", (String)r.get("PASSWORD") );
				}
				else
				{
					String username = (String)credentialHash.get( "USERNAME" );
					String password = (String)credentialHash.get( "PASSWORD" );
					if( !StringUtil.isNullOrEmpty( username ) )
					{
						settings.put( "USERNAME", username );
					}
					if( !StringUtil.isNullOrEmpty( password ) )
					{
						settings.put( "PASSWORD", password );
					}
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			logger.log( Level.SEVERE, e.getMessage() );
		}
		return settings;
	}

	// To save the HA settings for the specified product
	/**
	  *	To save the HA settings for the specified product.
	  *	@param	settings		JSONObject		HA setting of the product.
	  *
	  *	@return		statusMessage		Status message.
	  **/
	public static JSONObject saveSettings(JSONObject settings)
	{
		DataObject dataObject 	 			= null;
		JSONObject statusMsg 				= new JSONObject();
		try
		{
			// HA is refused before any lookup when the FAILOVER_LB_RP feature is configured.
			if(FeatureUtil.isFeatureConfigured( "FAILOVER_LB_RP"))
			{
				statusMsg.put( "eSTATUS", "ads.cluster.ha_not_supported" );
				return statusMsg;
			}
			String productName 		= settings.optString("HA_PRODUCT", null );
			Long productId 			= CommonUtil.getProductId( productName );
			settings.put( "PRODUCT_ID", productId );
			// Every configured public IP, for all products, is passed along with the settings.
			settings.put("USED_PUBLIC_IPS", getUsedPublicIps());
			Criteria c  			= new Criteria( Column.getColumn("ADSHAConfiguration","PRODUCT_ID"), productId, 0);
			dataObject 		  		= CommonUtil.getPersistence().get("ADSHAConfiguration", c);

			// get() throws when STATUS is missing, which ends in the generic exception message.
			// Any value other than "false" in any case is treated as a request to enable.
			String status 			= (String)settings.get( "STATUS" );				
			
			if( "false".equalsIgnoreCase( status ) )
			{
				if (!dataObject.isEmpty())
				{
					statusMsg = HAClusterHandler.disableCluster( settings );
					if( statusMsg.optString("CLUSTER_STATUS").equalsIgnoreCase( "success" ) )
					{
						if( CommonUtil.isProductIntegrated() && ( !CommonUtil.isParentProduct() ) )
						{
							HAClusterHandler.notifyParent( settings, false );
						}

						// Another product's copy of the settings is removed through
						// HAClusterHandler. The local row is always removed afterwards.
						if( !productName.equalsIgnoreCase( CommonUtil.getProductName() ) )
						{
							HAClusterHandler.removeHASettings( settings );
						}
						statusMsg = HAErrorHandler.getStatusMsg( statusMsg, "ads_admin_product_settings_ha_settings_disabled" );
						// The local row is removed only after the cluster was disabled
						// successfully. On failure the configuration stays, so disabling can be
						// retried.
						removeHASettings( productName );
					}
					else
					{
						statusMsg = HAErrorHandler.getStatusMsg( statusMsg, "ads_admin_product_settings_ha_settings_not_disabled" );
					}
				}
				else
				{
					statusMsg = HAErrorHandler.getStatusMsg( statusMsg, "ads_admin_product_settings_ha_settings_already_disabled" );
				}
			}
			else
			{
				if (dataObject.isEmpty())
				{
					statusMsg 	= HAClusterHandler.enableCluster( settings );
					// Any CLUSTER_STATUS other than "error", including a missing one, is treated
					// as success.
					if( !statusMsg.optString("CLUSTER_STATUS").equalsIgnoreCase( "error" ) )
					{
						// The row is written before the parent is notified and before the auth key
						// is stored. credentialHash is cleared only after storeAuthKey, so
						// secure-HA credentials stay in memory until then.
						updateHASettings( settings );

						// Only the master notifies the parent, and only for an integrated child
						// product.
						if( CommonUtil.isProductIntegrated() && ( !CommonUtil.isParentProduct() ) && isMasterServer() )
						{
							HAClusterHandler.notifyParent( settings, true );
						}

						if( !productName.equalsIgnoreCase( CommonUtil.getProductName() ) )
						{
							HAClusterHandler.updateHASettings( settings );
						}
						HAClusterHandler.storeAuthKey( settings );
						credentialHash.clear();
						statusMsg = HAErrorHandler.getStatusMsg( statusMsg, "ads_admin_product_settings_ha_settings_configured" );
					}
					else
					{
						statusMsg = HAErrorHandler.getStatusMsg( statusMsg, "ads_admin_product_settings_ha_settings_not_configured" );
					}
				}
				else
				{
					statusMsg = HAErrorHandler.getStatusMsg( statusMsg, "ads_admin_product_settings_ha_settings_already_configured" );
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			statusMsg = HAErrorHandler.getStatusMsg( null, "ads_admin_product_settings_ha_exception" );
			logger.log( Level.SEVERE, e.getMessage() );
		}

		return statusMsg;
	}

	// To update the HA settings for the specified product
	/**
	  *	To update the HA settings for the specified product.
	  *	@param	settings		JSONObject		HA setting of the product.
	  **/
	public static void updateHASettings( JSONObject settings ) throws Exception
	{
		Row r							= null;
		boolean isUpdate 				= false;
		DataObject dataObject 	 		= null;
		// This is an upsert keyed by product id. Only the first row for the product is touched.
		Long productId 		 			= CommonUtil.getProductId( settings.optString("HA_PRODUCT", null ) );
		Criteria c   		 			= new Criteria(Column.getColumn("ADSHAConfiguration","PRODUCT_ID"), productId, 0);
		dataObject 		 				= CommonUtil.getPersistence().get("ADSHAConfiguration", c);

		if( dataObject.isEmpty() )
		{
			dataObject	= CommonUtil.getPersistence().constructDataObject();
			r			= new Row("ADSHAConfiguration");
		}
		else
		{
			isUpdate 	= true;
			r 			= dataObject.getFirstRow("ADSHAConfiguration");
		}

		r.set("PRODUCT_ID", productId);
		// MASTER_SERVER_NAME, SLAVE_SERVER_NAME and PUBLIC_IP are required, and get() throws if
		// any is missing.
		r.set("MASTER_SERVER_NAME", (String)settings.get( "MASTER_SERVER_NAME" ));
		r.set("SLAVE_SERVER_NAME", (String)settings.get( "SLAVE_SERVER_NAME" ));
		r.set("PUBLIC_IP", (String)settings.get( "PUBLIC_IP" ));
		// Under ENABLE_SECURE_HA the credentials are kept only in credentialHash and are not
		// written to the row. A new row therefore has no USERNAME, and getSettings falls back to
		// the hash. An updated row keeps whatever USERNAME and PASSWORD it already had.
		if( !FeatureUtil.isFeatureEnabled( productId, "ENABLE_SECURE_HA" ) )
		{
			// MASTER_ADMIN_NAME and MASTER_ADMIN_PASSWORD take precedence over USERNAME and
			// PASSWORD. The value is an empty string when neither is present.
			r.set("USERNAME", settings.optString( "MASTER_ADMIN_NAME", settings.optString( "USERNAME") ) );
			r.set("PASSWORD", settings.optString( "MASTER_ADMIN_PASSWORD", settings.optString( "PASSWORD") ) );
		}
		else
		{
			credentialHash.put("USERNAME", settings.optString( "MASTER_ADMIN_NAME",settings.optString( "USERNAME") ) );
			credentialHash.put("PASSWORD", settings.optString( "MASTER_ADMIN_PASSWORD",settings.optString( "PASSWORD") ) );
		}
		if( settings.has( "VIRTUAL_HOST_NAME" ) )
		{
			r.set("VIRTUAL_HOST_NAME", (String)settings.get( "VIRTUAL_HOST_NAME" ));
		}
		if( settings.has( "DB_CONF" ) )
		{
			JSONObject dbConf = settings.getJSONObject( "DB_CONF" );
			// COMMON_DB_NAME holds DB_TYPE from DB_CONF. Without DB_CONF an existing value is
			// kept.
			r.set("COMMON_DB_NAME", dbConf.optString( "DB_TYPE", null ) );
		}

		if (isUpdate)
		{
			dataObject.updateRow(r);
			CommonUtil.getPersistence().update(dataObject);
		}
		else
		{
			dataObject.addRow(r);
			CommonUtil.getPersistence().add(dataObject);
		}
	}

	// To remove the HA settings for the specified product

	/**
	  *	To remove the HA settings for the specified product.
	  *	@param	productName		String		Name of the product.
	  **/
	public static void removeHASettings( String productName ) throws Exception
	{
		Long productId 		 	= CommonUtil.getProductId( productName );
		Criteria c   		 	= new Criteria(Column.getColumn("ADSHAConfiguration","PRODUCT_ID"), productId, 0);
		DataObject dataObject 	= CommonUtil.getPersistence().get("ADSHAConfiguration", c);

		if( !dataObject.isEmpty() )
		{
			// Deletes every row of the product, not just the first.
			dataObject.deleteRows( "ADSHAConfiguration", c );
			CommonUtil.getPersistence().update( dataObject );
		}
	}
	
	// To flush the data about the node
	/**
	  *	To clear stored information about the nodes.
	  **/
	public static void flushFOSNodeDetails( )
	{
		try
		{
			// A null criteria selects and deletes the node rows of every host.
			DataObject dataObject	= CommonUtil.getPersistence().get( "FOSNodeDetails", (Criteria)null );
			dataObject.deleteRows( "FOSNodeDetails", (Criteria)null );
			CommonUtil.getPersistence().update( dataObject );
			StartupUtil.removeProductDetails( "IS_HA_ENABLED" );

			File oldCustomerConfigFile = new File( System.getProperty( "server.home" ) + File.separator + "conf" + File.separator + "customer-config.xml.old" );
			if( oldCustomerConfigFile.exists() )
			{
				oldCustomerConfigFile.delete();
			}

			// After fos.conf is deleted, getHAServerType falls back to MASTER on this node.
			File fosConfFile = new File( System.getProperty( "server.home" ) + File.separator + "conf" + File.separator + "fos.conf" );
			if( fosConfFile.exists() )
			{
				fosConfFile.delete();
			}
		}
		catch( Exception e )
		{
			logger.log( Level.SEVERE, e.getMessage() );
		}
	}

	//To restore the previous setup by clearing the previous HA settings
	/**
	  *	To restore the previous setup by clearing the previous HA settings.
	  **/
	public static void restoreHASetup( )
	{
		try
		{
			// The DB change owner marker is released first, even when HA is not installed.
			stopDBChange( );
			String productName	= CommonUtil.getProductName();
			JSONObject settings	= getSettings( productName );
			// The check reads the MSSP file, not the DB row. A node whose file still lists FOS but
			// whose DB row is gone (STATUS "false") has its cluster deleted and node details
			// flushed.
			if( isHAEnabled() )
			{
				XMLHandler serverXml 	= new XMLHandler( "server.xml" );
				JSONObject serverSettings = serverXml.getConnectionSettings();
				String protocol	= ( "TRUE".equalsIgnoreCase( serverSettings.optString( "SSL", null ) ) ) ? "https" : "http";
				// The port comes from HTTPS when SSL is "TRUE" and from HTTP otherwise. The same
				// protocol and port are assumed for both nodes. A missing port makes parseInt
				// throw, which skips the rest of the restore.
				int port		= Integer.parseInt( ( "TRUE".equalsIgnoreCase( serverSettings.optString( "SSL", null ) ) ) ? serverSettings.optString( "HTTPS", null ) : serverSettings.optString( "HTTP", null ) );
				settings.put( "MASTER_SERVER_PROTOCOL", protocol );
				settings.put( "MASTER_SERVER_PORT", port );
				settings.put( "SLAVE_SERVER_PROTOCOL", protocol );
				settings.put( "SLAVE_SERVER_PORT", port );
				settings.put( "SERVER_CONTEXT_PATH", getContextPathValue( null ) );
				String haServer = getHAServerType( );
				if( settings.optString( "STATUS" ).equalsIgnoreCase( "false" ) )
				{
					HAClusterUtil.deleteCluster( haServer, settings );
					flushFOSNodeDetails();
				}
				else if( haServer.equalsIgnoreCase( "MASTER" ) && HAClusterHandler.isServerUp( "SLAVE", settings ) )
				{
					HAClusterHandler.isServerUp( "MASTER", settings );
					settings.put( "RESTART_SLAVE", true );
					HAClusterHandler.restartServer( settings );
				}
				
				// License revalidation runs on the single-thread pool so the caller does not wait,
				// and reloads queue one after another.
				hALicenseInvokeThread.execute(new Runnable()
				{
					public void run() 
					{
						try
						{
							Wield wield = Wield.getInstance();
							wield.reloadXmlFile();
							wield.validateInvoke( wield.getProductName() );
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});

				JSONObject fosDetails	= new JSONObject();
				// The protocol is stored upper-case, for example "HTTPS" with port 8443.
				fosDetails.put( "http.poll.protocol", protocol.toUpperCase() );
				fosDetails.put( "http.poll.connectorport", port );
				CommonUtil.updateProperties( getFilePath( HA_FOS ), fosDetails );
			}
		}
		catch( Exception e )
		{
			logger.log( Level.SEVERE, "Exception in HAHandler.restoreHASetup() -> " + e );
		}
	}

	/**
	  *	To get the list of products that are configured with parent product that is requesting for the list of products.
	  *	@return		Jsonarray		Array of Json objects representing the integrated product details.
	  **/
	public static JSONArray getIntegratedProducts() throws Exception  
	{
		JSONArray haProducts	= new JSONArray();	
		JSONObject productDetails	= JumpToHandler.getProductSettingsWOP();
		Iterator it 				= productDetails.keys();
		// Keys are product ids as strings and are sorted numerically. For example, keys "10" and
		// "2" come out as 2 then 10, not in string order.
		ArrayList<Long> priority	= new ArrayList();
		while(it.hasNext()) 
		{
			String key 	= (String)it.next();
			JSONObject product =  productDetails.getJSONObject(key);
			// Only products that have IS_INTEGRATED set to true are listed.
			if(product.has("IS_INTEGRATED") && product.getBoolean("IS_INTEGRATED"))
			{
				priority.add(Long.parseLong(key));
			}
		}
		if(priority.size() >0)	 
		{
			Collections.sort(priority);
			for(Long pId : priority)
			{
				haProducts.put(productDetails.getJSONObject(pId.toString()));
			}
		}
		return haProducts;
	}

	//To get the file replication settings
	/**
	  *	To get the file replication settings that is configured.
	  *	@return		Jsonobject		Json object representing the file replication settings.
	  **/
	public static JSONObject getFileReplicationSettings( )
	{
		JSONObject fileRep = new JSONObject();
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get( "ADSHAFileReplication", (Criteria)null );
			if( !dataObject.isEmpty() )
			{
				Row r = dataObject.getFirstRow( "ADSHAFileReplication" );
				// Every column of the first row is copied as is. IS_REPLICATION_ENABLED is forced
				// to false only when no row exists.
				List<String> cols = r.getColumns();
				for(String col : cols)
				{
					fileRep.put(col, r.get(col) );
				}
			 }
			 else
			 {
				fileRep.put("IS_REPLICATION_ENABLED", false );
			 }
		}
		catch( Exception e )
		{
			logger.log( Level.SEVERE, "Exception in HAHandler.getFileReplicationSettings() -> " + e );
		}
		return fileRep;
	}	 

	//To get the list of public ips that are used by all the HA enabled products
	/**
	  *	To get the list of public ips that are used by all the HA enabled products.
	  *	@return		Jsonarray		Array of Json objects representing the public ip details.
	  **/
	public static JSONArray getUsedPublicIps() 
	{
		JSONArray publicIpList = new JSONArray();
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get("ADSHAConfiguration", (Criteria)null );
			if( !dataObject.isEmpty() )
			{
				Iterator it = dataObject.getRows("ADSHAConfiguration");
				while( it.hasNext() )
				{
					Row r = (Row)it.next();
					publicIpList.put( (String)r.get("PUBLIC_IP"));
				}
			}
		}
		catch( Exception e )
		{
			logger.log( Level.SEVERE, "Exception in HAHandler.getUsedPublicIps() -> " + e );
		}
		return publicIpList;
	}

	//To get the product id
	/**
	  *	To get the product id from the product name.
	  *	@return		Long		product id of the product.
	  **/
	public static Long getProductId()
	{
		try
		{
			Criteria c 				= new Criteria( Column.getColumn( "ADSProducts", "PRODUCT_NAME" ), CommonUtil.getProductName(), 0 );
			DataObject dataObject 	= com.adventnet.persistence.DataAccess.get( "ADSProducts", c );

			if( !dataObject.isEmpty() )
			{
				Row r = dataObject.getFirstRow( "ADSProducts" );
				return (Long)r.get("PRODUCT_ID");
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		// Returns 0 when the current product is not in ADSProducts or the lookup fails.
		return 0l;
	}

	// To start the DB change
	/**
	  *	start the DB change.
	  **/
	public static void startDBChange( )
	{
		try
		{
			// Adds a new marker row on every call rather than updating one. The value is this
			// node's server type.
			DataObject dataObject = com.adventnet.persistence.DataAccess.constructDataObject();
			Row r = new Row( "ADSProductParams" );
			r.set( "PRODUCT_ID", getProductId() );
			r.set( "PARAM_NAME", "HA_DB_CHANGE_OWNER" );
			r.set( "PARAM_VALUE", getHAServerType() );

			dataObject.addRow( r );
			com.adventnet.persistence.DataAccess.update( dataObject );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	// To stop the DB change
	/**
	  *	stop the DB change.
	  **/
	public static void stopDBChange( )
	{
		try
		{
			// Removes every marker row of the current product.
			Criteria c = new Criteria( Column.getColumn( "ADSProductParams", "PARAM_NAME" ), "HA_DB_CHANGE_OWNER", 0 );
			c = c.and( new Criteria( Column.getColumn( "ADSProductParams", "PRODUCT_ID" ), getProductId(), 0 ) );
			com.adventnet.persistence.DataAccess.delete( c );
		}
		catch( Exception e )
		{
			logger.log( Level.INFO, "Unable to delete the HA_DB_CHANGE_OWNER Param : " + e.getMessage() );
		}
	}

	/**
	  *	To check whether this nodes has the access to make db change.
	  *	@return		Boolean		True if the current server owns the db change.
	  **/
	public static boolean canMakeDBChange( )
	{
		String dbChangeOwner = null;

		try
		{
			Criteria c = new Criteria( Column.getColumn( "ADSProductParams", "PARAM_NAME" ), "HA_DB_CHANGE_OWNER", 0 );
			c = c.and( new Criteria( Column.getColumn( "ADSProductParams", "PRODUCT_ID" ), getProductId(), 0 ) );
			DataObject dataObject = com.adventnet.persistence.DataAccess.get( "ADSProductParams", c);
			if( !dataObject.isEmpty() )
			{
				Row row = dataObject.getRow( "ADSProductParams" );
				dbChangeOwner = (String)row.get( "PARAM_VALUE" );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		// With no owner recorded, this node may change the DB unless the other node runs a newer
		// build. Equal builds both get true. For example, local 6100 and other 6110 gives false,
		// and 6110 against 6100 gives true.
		if( dbChangeOwner == null )
		{
			Properties otherNodeDetails = getOtherNodeDetails();
			if( otherNodeDetails != null )
			{
				int buildNumber			= Integer.parseInt( CommonUtil.getBuildNumber() );
				int otherNodeBuildNumber= Integer.parseInt( otherNodeDetails.getProperty( "NODE_BUILD_NUMBER" ) );
				if( otherNodeBuildNumber > buildNumber )
				{
					return false;
				}
			}
			return true;
		}

		// The recorded owner is compared case-insensitively with this node's server type as
		// written by startDBChange.
		return getHAServerType().equalsIgnoreCase( dbChangeOwner );
	}

	/**
	  *	To get the settings of the other node in HA pair.
	  *	@return		Properties		Property object containing node details.
	  **/
	public static Properties getOtherNodeDetails( )
	{
		Properties otherNode = null;

		try
		{
			DataObject nodeDetails = com.adventnet.persistence.DataAccess.get( "FOSNodeDetails", (Criteria)null );
			if( !nodeDetails.isEmpty() )
			{
				Iterator it = nodeDetails.getRows( "FOSNodeDetails" );
				while( it.hasNext() )
				{
					Row node		= (Row)it.next();
					String nodeIp 	= (String)node.get("IP");
					String nodeStatus= (String)node.get("STATUS");
					// Takes the first row whose IP is not this host. Returns null when there is
					// none or the lookup fails.
					if( !CommonUtil.isSameHost( nodeIp ) )
					{
						otherNode	= new Properties();
						otherNode.setProperty( "NODE_IP", nodeIp );
						otherNode.setProperty( "NODE_STATUS", nodeStatus );
						otherNode.setProperty( "NODE_BUILD_NUMBER", node.get( "BUILD_NUMBER" ).toString() );
						break;
					}
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return otherNode;
	}

	/**
	  *	To get the URL of the server.
	  *	@param	productName		String		Name of the product.
	  *	@param	server			String		Type of the server( Master/Slave )
	  *	@return		String		Server URL of the product.
	  **/
	public static String getServerURL( String productName, String server )
	{
		StringBuilder serverURL = null;

		try
		{
			JSONObject HASettings = getSettings( productName );

			// server must be exactly "MASTER_SERVER" or "SLAVE_SERVER", and any other value
			// returns null. The master host falls back to the server details when no HA row
			// exists. The slave host must come from the HA row, otherwise the call returns null.
			if( server.equals( "MASTER_SERVER" ) )
			{
				if (CommonUtil.isSameProduct(productName))
				{
					JSONObject serverDetails = CommonUtil.getServerDetails();
					String hostName = HASettings.has("MASTER_SERVER_NAME") ? HASettings.getString("MASTER_SERVER_NAME") : serverDetails.getString( "HOST_NAME" );
					serverURL = CommonUtil.constructURL( serverDetails.getString("PROTOCOL"), hostName, Integer.parseInt( serverDetails.getString("PORT")) );
				}
				else
				{
					JSONObject integratedProductDetail = CommonUtil.getADSProductDetails(productName);
					String hostName = HASettings.has("MASTER_SERVER_NAME") ? HASettings.getString("MASTER_SERVER_NAME") : integratedProductDetail.getString("HOST");
					serverURL = CommonUtil.constructURL( integratedProductDetail.getString("PROTOCOL"), hostName, integratedProductDetail.getInt("PORT")); 
				}
			}
			else if( server.equals( "SLAVE_SERVER" ))
			{
				if (CommonUtil.isSameProduct(productName))
				{
					JSONObject serverDetails = CommonUtil.getServerDetails();
					serverURL = CommonUtil.constructURL( serverDetails.getString("PROTOCOL"), HASettings.getString("SLAVE_SERVER_NAME"), Integer.parseInt( serverDetails.getString("PORT") ) );
				}
				else
				{
					JSONObject integratedProductDetail = CommonUtil.getADSProductDetails(productName);
					serverURL = CommonUtil.constructURL( integratedProductDetail.getString("PROTOCOL"), HASettings.getString("SLAVE_SERVER_NAME"), integratedProductDetail.getInt("PORT") ); 
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return ( serverURL != null ) ? serverURL.toString() : null;
	}

	/**
	  *	To update the server's product build number.
	  *	@param	buildNumber		Int		Build number of the server.
	  **/
	public static void updateBuildNumber( int buildNumber )
	{
		try
		{
			boolean update			= false;
			DataObject dataObject 	= com.adventnet.persistence.DataAccess.get( "FOSNodeDetails", (Criteria)null );
			if( !dataObject.isEmpty() )
			{
				Iterator it = dataObject.getRows( "FOSNodeDetails" );
				while( it.hasNext() )
				{
					Row r		= (Row)it.next();
					String nodeIp = (String)r.get( "IP" );
					// Every row that resolves to this host gets the build number.
					if( CommonUtil.isSameHost( nodeIp ) )
					{
						r.set( "BUILD_NUMBER", buildNumber );
						dataObject.updateRow( r );
						update = true;
					}
				}
				if( update )
				{
					com.adventnet.persistence.DataAccess.update( dataObject );
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	  *	To prevent the HA node's startup by updating its server status.
	  *	@param	otherNode	Boolean		True if it needs to prevent start up of other node.
	  **/
	public static void preventNodeStartup( boolean otherNode )
	{
		try
		{
			boolean update			= false;
			DataObject dataObject 	= com.adventnet.persistence.DataAccess.get( "ServerStatus", (Criteria)null );
			if( !dataObject.isEmpty() )
			{
				Iterator it = dataObject.getRows( "ServerStatus" );
				while( it.hasNext() )
				{
					Row r		= (Row)it.next();
					String node = (String)r.get( "SERVERNAME" );
					// Writes STATUS 6 on the rows of other hosts when otherNode is true, and
					// otherwise on the rows of this host.
					if( otherNode && !CommonUtil.isSameHost( node ) )
					{
						r.set( "STATUS", 6 );
						dataObject.updateRow( r );
						update	= true;
					}
					else if( (!otherNode) && CommonUtil.isSameHost( node ) )
					{
						r.set( "STATUS", 6 );
						dataObject.updateRow( r );
						update	= true;
					}
				}
				if( update )
				{
					com.adventnet.persistence.DataAccess.update( dataObject );
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	  *	To install the wrapper service.
	  *	@param	settings		JSONObject		HA setting of the product.
	  *	@return		JSONObject		Status of the installation.
	  **/
	public static JSONObject installService( JSONObject settings )
	{
		JSONObject installStatus = new JSONObject();

		try
		{
			String serverType = settings.optString( "SERVER_TYPE", null );
			// A null SERVER_TYPE throws and yields an empty result. Any value other than BOTH or
			// MASTER is handled as SLAVE.
			if( serverType.equalsIgnoreCase( "BOTH" ) )
			{
				// Both installs are attempted even if the master one fails. A single failure
				// reports the side that failed.
				boolean masterStatus = HAClusterHandler.installService( "MASTER", settings );
				boolean slaveStatus = HAClusterHandler.installService( "SLAVE", settings );
				
				installStatus.put( "HA_MASTER_INSTALL_STATUS", masterStatus );
				installStatus.put( "HA_SLAVE_INSTALL_STATUS", slaveStatus );
				if( masterStatus && slaveStatus )
				{
					installStatus.put( "sSTATUS", "ads_admin_product_settings_ha_service_success" );
				}
				else if( (!masterStatus) && (!slaveStatus) )
				{
					installStatus.put( "eSTATUS", "ads_admin_product_settings_ha_service_failure" );
				}
				else
				{
						installStatus.put( "eSTATUS", masterStatus == false ? "ads_admin_product_settings_ha_master_service_failure" : "ads_admin_product_settings_ha_slave_service_failure" );
				}
			}
			else if( serverType.equalsIgnoreCase( "MASTER" ) )
			{
				if( HAClusterHandler.installService( "MASTER", settings ) )
				{
					installStatus.put( "sSTATUS", "ads_admin_product_settings_ha_master_service_success" );
				}
				else
				{
					installStatus.put( "eSTATUS", "ads_admin_product_settings_ha_master_service_failure" );
				}
			}
			else
			{
				if( HAClusterHandler.installService( "SLAVE", settings ) )
				{
					installStatus.put( "sSTATUS", "ads_admin_product_settings_ha_slave_service_success" );
				}
				else
				{
					installStatus.put( "eSTATUS", "ads_admin_product_settings_ha_slave_service_failure" );
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Unable to Install Service" + e.getMessage());						
		}
		return installStatus;
	}

	/**
	  *	To update the windows service credentials.
	  *	@param	settings		JSONObject		HA setting of the product.
	  *	@return		JSONObject		Status of the updation.
	  **/
	public static JSONObject updateServiceCredentials( JSONObject settings )
	{
		JSONObject installStatus = new JSONObject();

		try
		{
			String serverType = settings.optString( "SERVER_TYPE", null );
			if( serverType.equalsIgnoreCase( "BOTH" ) )
			{
				// Same outcome rules as installService: both sides are tried, and a single failure
				// names the side that failed.
				boolean masterStatus = HAClusterHandler.updateServiceCredentials( "MASTER", settings );
				boolean slaveStatus = HAClusterHandler.updateServiceCredentials( "SLAVE", settings );
				if( masterStatus && slaveStatus )
				{
					installStatus.put( "sSTATUS", "ads_admin_product_settings_ha_service_privilege_success" );
				}
				else if( (!masterStatus) && (!slaveStatus) )
				{
					installStatus.put( "eSTATUS", "ads_admin_product_settings_ha_service_privilege_failure" );
				}
				else
				{
					installStatus.put( "eSTATUS", masterStatus == false ? "ads_admin_product_settings_ha_master_service_privilege_failure" : "ads_admin_product_settings_ha_slave_service_privilege_failure" );
				}
			}
			else if( serverType.equalsIgnoreCase( "MASTER" ) )
			{
				if( HAClusterHandler.updateServiceCredentials( "MASTER", settings ) )
				{
					installStatus.put( "sSTATUS", "ads_admin_product_settings_ha_master_service_privilege_success" );
				}
				else
				{
					installStatus.put( "eSTATUS", "ads_admin_product_settings_ha_master_service_privilege_failure" );
				}
			}
			else 
			{
				if( HAClusterHandler.updateServiceCredentials( "SLAVE", settings ) )
				{
					installStatus.put( "sSTATUS", "ads_admin_product_settings_ha_slave_service_privilege_success" );
				}
				else
				{
					installStatus.put( "eSTATUS", "ads_admin_product_settings_ha_slave_service_privilege_failure" );
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Unable to updateServiceCredentials - >" + e.getMessage());						
		}
		return installStatus;
	}

	/**
	  *	To fetch the ha settings from the point product and store them locally
	  *	@param	productName		String		Name of the product.
	  **/
	public static void	getIntegratedProductSettings( String productName )
	{
		try
		{
			RestAPI api 	= new RestAPI();
			Properties params	= new Properties();
			params.put( "HA_PRODUCT", productName );
			params.put( "ACTION", "notifyParentProduct" );
			api.execute( CommonUtil.getProductId(productName), "HA_UPDATE_PRODUCT_DETAILS", params );
			JSONObject response = api.getResponseJSON();

			// CLUSTER_SETTINGS is base64-decoded JSON. It is parsed before STATUS is checked, so a
			// malformed payload aborts the call even when STATUS is not success.
			JSONObject clusterSettings = (response.has( "CLUSTER_SETTINGS" )) ? (new JSONObject( HAClusterUtil.decodeBase64Param(response.optString( "CLUSTER_SETTINGS", null ) ))) : null;

			if(response.optString( "STATUS" ).equalsIgnoreCase( "success" ))
			{
				updateHASettings( clusterSettings );
				logger.log(Level.SEVERE,"Point product notified success");
			}
			else
			{
				logger.log(Level.SEVERE,"Parent Product Not updated");
			}
		}
		catch( Exception e )
		{
			logger.log(Level.INFO,"Unable to fetch details from point product",e);						
		}
	}

	/**
	  *	To fetch the ha status of the point product
	  *	@param	productName		String		Name of the product.
	  **/
	public static boolean getIntegratedProductHAStatus( String productName )
	{
		boolean status = false;
		try
		{
			RestAPI api 	= new RestAPI();
			Properties params = new Properties();
			params.put( "HA_PRODUCT", productName );
			params.put( "ACTION", "exists" );
			api.execute( CommonUtil.getProductId(productName), "HA_UPDATE_PRODUCT_DETAILS", params );
			JSONObject response = api.getResponseJSON();
			if(response.optString( "STATUS" ).equalsIgnoreCase( "success" ))
			{
				status = true;
				logger.log(Level.SEVERE,"Point product notified success");
			}
			else
			{
				logger.log(Level.SEVERE,"Parent Product Not updated");
			}
		}
		catch( Exception e )
		{
			logger.log(Level.INFO,"Unable to fetch details from point product");						
		}
		return status;
	}

	// To remove the HA settings of the wrapper
	/**
	  *	To remove the HA settings of the failover service.
	  *	@param	args		String[]		string command arguments.
	  **/
	public static void main(String[] args)
	{
		HAConstants.setProductHome(System.getProperty("server.home"));
		// Exits with status 0 without touching anything when the MSSP file does not list FOS.
		if( !isHAEnabled() )
		{
			logger.log(Level.INFO,"HA setup is not installed.");
			ConsoleOut.println("HA setup is not installed.");
			System.exit(0);
		}
		logger.log(Level.INFO,"Starting to remove HA Setup");
		StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
		try 
		{
			// A persistence start failure is only logged, and removal continues.
			standAlonePersistence.startServer();
		} catch (Exception e) 
		{
			logger.log(Level.INFO," Cannot start the server");
		}
		try
		{
			logger.log(Level.INFO," Reverting file changes");
			Properties props = new Properties();
			XMLHandler serverXml = new XMLHandler("server.xml");
            JSONObject serverSettings = serverXml.getConnectionSettings();
          	String protocol = ("TRUE".equalsIgnoreCase(serverSettings.optString("SSL", null))) ? "https" : "http";
            int port = Integer.parseInt(("TRUE".equalsIgnoreCase(serverSettings.optString("SSL", null))) ? serverSettings.optString("HTTPS", null) : serverSettings.optString("HTTP", null));

			String productName = CommonUtil.getProductName();
            JSONObject settings = getSettings(productName);
			// Forces a disable so deleteCluster tears down the setup whatever the stored state.
			settings.put("STATUS", "false");
			settings.put( "MASTER_SERVER_PROTOCOL", protocol );
            settings.put( "MASTER_SERVER_PORT", port );
            settings.put( "SLAVE_SERVER_PROTOCOL", protocol );
            settings.put( "SLAVE_SERVER_PORT", port );
            settings.put( "SERVER_CONTEXT_PATH", getContextPathValue(null) );
    		String server = HAHandler.getHAServerType();
			HAClusterUtil.deleteCluster(server, settings);
			
			flushFOSNodeDetails();
			// Other products are notified only when integrated and when this node's server
			// answers.
			if(CommonUtil.isProductIntegrated() && HAClusterHandler.isServerUp(server, settings))
			{
				HAClusterHandler.notifyChildProducts( server, "ads_admin_product_settings_ha_disabled", settings );
				if( !CommonUtil.isParentProduct() )
				{
					HAClusterHandler.notifyParent( settings, false );
				}
			}
			removeHASettings( productName );
			String homeDir = System.getProperty( "server.home" );
			logger.log(Level.INFO,homeDir);
			String confFileName = homeDir + File.separator + "conf" + File.separator + "product_detail.conf";
			props.setProperty("HOST", InetAddress.getLocalHost().getHostName());
			// Recomputed from the MSSP file, which this method does not change.
			props.setProperty("IS_HA_ENABLED", Boolean.toString( HAHandler.isHAEnabled() ) );
			StartupUtil.storeProperties( props, confFileName );
			// Stops the DB server from being started by this installation, flipping StartDBServer
			// from true to false.
			HAClusterUtil.updateLineInFile( getFilePath( HA_PERSIST_CONF ), "<configuration name=\"StartDBServer\" value=\"true\"/>", "<configuration name=\"StartDBServer\" value=\"false\"/>" );
			if(server.equalsIgnoreCase("MASTER"))
			{
				// The share name is the product name without spaces, for example "My Product"
				// becomes "MyProduct". Only the master shares files.
				String shareName = CommonUtil.getProductName().replace( " ", "" );
				HAClusterUtil.disableFileSharing( shareName );
			}
			String publicIp = HAClusterUtil.getPublicIpFromWrapper();
			HAClusterUtil.editPublicIpInWrapper( false, publicIp );
			File fosConfFile = new File( getFilePath( HA_FOS ) ); 
			if( fosConfFile.exists() )
			{
				fosConfFile.delete();
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO," Reverting File changes partially completed" + e.getMessage());
			
		}
		logger.log(Level.INFO,"HA Setup removal completed");
		ConsoleOut.println("HA Setup removal completed");
		System.exit(0);
	}
	
	/**
	 * Returns the product context path
	 * @return ContextPath
	 */
	public static String getContextPathValue(HttpServletRequest request)
	{
		String contextPath = null;
		try
		{
			if (request != null )
			{
				contextPath = request.getContextPath();
			}
			else
			{
				String productDocBase=CommonUtil.getProductParamValue("PRODUCT_DEFAULT_DOCBASE_VALUE");
				if(productDocBase!= null)
				{
					XMLHandler serverXML = new XMLHandler("server.xml");
					contextPath = serverXML.getContextPath("docBase", productDocBase, "path");
				}
			}
			// An empty path becomes null, and every slash is removed. For example, "/app" becomes
			// "app" and "/a/b" becomes "ab".
			contextPath = ("".equalsIgnoreCase(contextPath)) ? null : contextPath;
			contextPath = (contextPath != null ) ? contextPath.replace("/", "") : contextPath;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return contextPath;
	}

	/** * Returns the ha product credentials  of the product.
	 * @return JSONObject containing the crendentials.
	 */
	public static JSONObject getCredentials( String productName )
	{
		JSONObject credentials = null;
		try
		{

			Long prodID = CommonUtil.getProductId( productName );
			Row r = null;
			Criteria cr            = new Criteria ( Column.getColumn( "ADSHAConfiguration", "PRODUCT_ID" ), prodID, 0,false );			
			DataObject dObj = CommonUtil.getPersistence().get( "ADSHAConfiguration",cr );	
			if( !dObj.isEmpty() )
			{
				credentials = new JSONObject();
				r = dObj.getFirstRow("ADSHAConfiguration");
				String userName = (String)r.get("USERNAME");
				String password = (String)r.get("PASSWORD");
				credentials.put("TECHNICIAN_NAME",userName);
				credentials.put("TECHNICIAN_PASSWORD",password);
			}

		}
		catch (Exception e)
		{
			logger.log( Level.INFO, "Error in getting Credentials Values" );
		}
		return credentials;
	}

	/** * Update the technician credential of the HA product.
	 * @param  credentials JSONObject containing username, password and product name.
	 * @return JSONObject containing the status message.
	 */
	public static JSONObject updateCredentials( JSONObject credentials ) throws JSONException
	{
		JSONObject status = new JSONObject();
		try
		{
			String userName = credentials.optString( "USERNAME", null );
			String password = credentials.optString( "PASSWORD", null );
			String productName = credentials.optString( "PRODUCT_NAME", null );
			Row r = null;
			Criteria cr            = new Criteria ( Column.getColumn( "ADSHAConfiguration", "PRODUCT_ID" ), CommonUtil.getProductId( productName ), 0,false );			
			DataObject dObj = CommonUtil.getPersistence().get( "ADSHAConfiguration",cr );	
			// When no row exists, nothing is updated and an empty status is returned.
			if( !dObj.isEmpty() )
			{
				credentials = new JSONObject();
				r = dObj.getFirstRow("ADSHAConfiguration");
				r.set("USERNAME",userName);
				r.set("PASSWORD",password);
				dObj.updateRow(r);
		  		CommonUtil.getPersistence().update(dObj);
		  		status.put( "sSTATUS", "ads_admin_product_settings_ha_settings_update_credentials_success" );
			}
		}
		catch (Exception e)
		{
			logger.log( Level.INFO, "Error in updating credentails" );
			status.put( "eSTATUS", "ads_admin_product_settings_ha_settings_update_credentials_failed" );
		}
		return status;
	}	

	/** * Returns the ha settings of the product without credentials.
	 * @param 	productName product name of the product.
	 * @return JSONObject containing the ha settings.
	 */
	public static JSONObject getHASettings(String productName)
	{
		JSONObject settings = null;
		try
		{
			settings = getSettings(productName);
			// Same settings as getSettings without the credentials. Returns null only if
			// getSettings itself throws.
			if( settings.has("USERNAME") )
			{
				settings.remove("USERNAME");	
			}
			if( settings.has("PASSWORD") )
			{
				settings.remove("PASSWORD");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return settings;
	}

	/**
	  *	Status of the failover nodes of the product (its PRODUCT_NAME): MASTER_SERVER_STATUS and
	  *	SLAVE_SERVER_STATUS from FOSNodeDetails for the master and slave servers of its HA settings;
	  *	empty when the product has no HA setup.
	  **/
	public static JSONObject getFOSNodeStatus( JSONObject product )
	{
		try
		{
			JSONObject settings = new JSONObject();
			// Wraps the product's settings under HA_SETTINGS. Any failure returns an empty object.
			settings.put( "HA_SETTINGS", getSettings( product.getString( "PRODUCT_NAME" ) ) );
			return HAClusterHandler.getFOSNodeDetails( settings );
		}
		catch( Exception e )
		{
			logger.log( Level.SEVERE, "Exception in HAHandler.getFOSNodeStatus()"+e );
		}
		return new JSONObject();
	}

	/**
	  *	To get the status of master node.
	  *	@return		String		Status of the master node.
	  **/
	public static String getMasterNodeStatus( )
	{
		String masterStatus = "down";
		try
		{
			DataObject obj =  CommonUtil.getPersistence().get( "FOSNodeDetails", (Criteria)null );
			if( !obj.isEmpty() )
			{
                Iterator it = obj.getRows( "FOSNodeDetails" );
				while( it.hasNext() )
				{
					Row node			=  (Row)it.next();
					String nodeIp		= (String)node.get( "IP" );
					String nodeStatus	= (String)node.get( "STATUS" );
					if( CommonUtil.isSameHost( nodeIp ) )
					{
						// "Master" here means the row for this host, not the node whose role is
						// MASTER, so a slave node reports its own state as the master state. When
						// several rows match, the last one wins. It stays "down" when no row
						// matches or the lookup fails.
						masterStatus = nodeStatus;
					}
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return masterStatus;
	}

	/**
	  *	To get the status of slave node.
	  *	@return		String		Status of the slave node.
	  **/
	public static String getSlaveNodeStatus( )
	{
		String slaveStatus = "down";
		try
		{
			DataObject obj =  CommonUtil.getPersistence().get( "FOSNodeDetails", (Criteria)null );
			if( !obj.isEmpty() )
			{
                Iterator it = obj.getRows( "FOSNodeDetails" );
				while( it.hasNext() )
				{
					Row node			=  (Row)it.next();
					String nodeIp		= (String)node.get( "IP" );
					String nodeStatus	= (String)node.get( "STATUS" );
					if( !CommonUtil.isSameHost( nodeIp ) )
					{
						// Mirrors getMasterNodeStatus. The state of the last row for any other
						// host is reported as the slave state, whatever that node's actual role.
						slaveStatus = nodeStatus;
					}
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return slaveStatus;
	}	

	/**
	  *	To get the status of the nodes.
	  *	@return		JSONObject		JSON object representing the node status.
	  **/
	public static JSONObject getNodeStatus()
	{
		JSONObject nodeStatus = new JSONObject();
		try
		{
			DataObject obj =  CommonUtil.getPersistence().get( "ServerStatus", (Criteria)null );

			if( !obj.isEmpty() )
			{
                Iterator it = obj.getRows( "ServerStatus" );
				while( it.hasNext() )
				{
					Row node			=  (Row)it.next();
					int status	= (Integer)node.get( "STATUS" );
					String serverName = (String)node.get( "SERVERNAME" ); 
					// Keys are lower-cased server names, so names that differ only in case
					// overwrite each other.
					nodeStatus.put( serverName.toLowerCase(), status);
				}
			}
			
		}
		catch(Exception e)
		{
			logger.log( Level.SEVERE, "Exception in HAHandler.getNodeStatus()"+e );
		}
		return nodeStatus;
	}
}
