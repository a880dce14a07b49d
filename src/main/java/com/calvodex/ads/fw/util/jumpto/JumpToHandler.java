/*
 * Reads and writes the integration settings of related products and builds the links that jump
 * from this console to each one. It also reports whether each product's server answers. The
 * settings readers query product and detail rows, merge them into one JSON object per product, add
 * a jump-to URL, and can re-key the result by a parent/child product mapping. The connection tests
 * turn network exceptions into coded status objects. A single scheduled thread rebuilds a shared
 * URL map every five seconds and fans connection checks out to a five-thread pool. It then swaps
 * the collected results into a shared status object that clients compare against their own copy.
 */
package com.calvodex.ads.fw.util.jumpto;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.appspane.AppsPaneHandler;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.IntegrationUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.version.VersionManager;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.calvodex.ads.fw.integration.IntegrationHandler;
import com.calvodex.ads.fw.util.StrUtil;

/**
 * All members are static, so the status map, the URL map and the thread pools below are shared by
 * every caller in the process.
 */
public class JumpToHandler {
	
	private static Logger						out					= Logger.getLogger("ADSLogger");
	
	private static boolean						statusChanged		= false;
	
	/**
	 * Tag-to-status map that clients poll; it is replaced wholesale at the end of each scheduler
	 * run rather than edited key by key.
	 */
	private static JSONObject					statusObj			= new JSONObject(); 
	
	/**
	 * Tag-to-URL map of servers to probe, rebuilt by createProductURLs at the start of each
	 * scheduler run.
	 */
	private static JSONObject					urlObj				= new JSONObject();
	
	/**
	 * Runs the five-second status refresh; being single-threaded, one refresh never overlaps the
	 * next.
	 */
	private static ScheduledExecutorService		scheduleThread		= Executors.newSingleThreadScheduledExecutor();	 
	
	private static ExecutorService				executor			= Executors.newFixedThreadPool(5);
	
	/**
	 * Completion service over the five-thread pool, so the scheduler can collect connection
	 * results in whatever order they finish.
	 */
	private static ExecutorCompletionService<JSONObject>	connectionResult	= new ExecutorCompletionService<JSONObject>(executor);					
	
	/**
	 * Status codes passed between testConnection, getErrorObject and callers; they are compared
	 * with equals, so only their identity matters.
	 */
	public static final String SERVER_RUNNING = "00000000";
	
	public static final String CONNECT_EXCEPTION = "00000001";
	
	public static final String UNKNOWN_HOST_EXCEPTION = "00000002";
	
	public static final String FILE_NOT_FOUND_EXCEPTION = "00000003";
	
	public static final String MALFORMED_URL_EXCEPTION = "00000004";
	
	public static final String SSL_HANDSHAKE_EXCEPTION = "00000005";
	
	public static final String SOCKET_EXCEPTION = "00000006";

	public static final String NOT_INTEGRATED = "00000007";
	
	
	/**
	 * Every product but the running one, custom apps included.
	 */
	public static JSONObject getProductSettingsWOP()
	{
		return getProductSettings(null,null, false,true);
	}
	
	public static JSONObject getProductSettingsWOP(HttpServletRequest request)
	{
		return getProductSettings(null,request, false,true);
	}

	/**
	 * Every product but the running one, without custom apps.
	 */
	public static JSONObject getProductSettingsWOPC()
	{
		return getProductSettings(null,null, false,false);
	}
	
	/**
	 * The running product included, custom apps excluded.
	 */
	public static JSONObject getProductSettingsWOC(HttpServletRequest request)
	{
		return getProductSettings(null,request, true ,false);
	}

	/**
	 * The running product and custom apps both included.
	 */
	public static JSONObject getProductSettingsWPC(HttpServletRequest request)
	{
		return getProductSettings(null,request, true ,true);
	}
	
	/**
	 * Looks up one product by name; the two flags are ignored once a name is given, but the child
	 * re-keying step still runs.
	 */
	public static JSONObject getProductSettings(String productName)
	{
		return getProductSettings(productName,null, false,false);
	}
	
	public static JSONObject getProductSettings(String productName, HttpServletRequest request, boolean isParentProductNeeded, boolean isCustomAppNeeded)
	{
		return getProductSettings(productName, request, isParentProductNeeded, isCustomAppNeeded, true);
	}
	
	/**
	 * Returns settings keyed by PRIORITY_ID as a string; an error is logged and yields whatever
	 * was gathered, often an empty object.
	 */
	public static JSONObject getProductSettings(String productName, HttpServletRequest request, boolean isParentProductNeeded, boolean isCustomAppNeeded, boolean onlyChildProducts)
	{
		JSONObject integrationSettings = new JSONObject();
		JSONObject productDetails = new JSONObject();
		
		try
		{
			Criteria cri = null;
			
			// Without a name, the filter is built from the flags; with both flags true, cri stays
			// null and every product row is fetched.
			if(productName == null)
			{
				if(!isParentProductNeeded)
				{
					cri = new Criteria(Column.getColumn("ADSProducts","PRODUCT_NAME"),CommonUtil.getProductName(),QueryConstants.NOT_EQUAL);
				}

				if(!isCustomAppNeeded)
				{
					Criteria c = new Criteria(Column.getColumn("ADSProducts","IS_CUSTOM_APP"),false,QueryConstants.EQUAL);
					cri = cri != null ? cri.and(c) : c;
				}
			}
			else
			{
				cri = new Criteria(Column.getColumn("ADSProducts","PRODUCT_NAME"),productName,QueryConstants.EQUAL);
			}
			
			DataObject obj = CommonUtil.getPersistence().get(Arrays.asList("ADSProducts","ADSProductDetails"),
							  								 Arrays.asList("ADSProductDetails"),
							  								 cri);
			
			// Each product row is copied column by column, skipping nulls, and then its details
			// row is merged over it. When no details row exists, IS_INTEGRATED is not set at all,
			// which later tells getProductJumpToURL to build the URL from the request.
			if(!obj.isEmpty())
			{
				Iterator it = obj.getRows("ADSProducts");
				while(it.hasNext())
				{
					JSONObject settings = new JSONObject();
					Row row = (Row)it.next();
					
					List<String> columns = row.getColumns();
					for(String col: columns)
					{
						if(row.get(col) != null)
						settings.put(col, row.get(col));
					}

					Long productId = (Long)row.get("PRODUCT_ID");
					Criteria c= new Criteria(Column.getColumn("ADSProductDetails","PRODUCT_ID"),productId,QueryConstants.EQUAL);
					Row r = obj.getRow("ADSProductDetails",c);
					
					if(r != null)
					{
						List<String> cols = r.getColumns();
						for(String col: cols)
						{
							if(r.get(col) != null)
							{
								settings.put(col, r.get(col));
							}
						}

						settings.put("IS_INTEGRATED", true);
					}
					
					// The URL must be computed after the merge, because getProductJumpToURL reads
					// PROTOCOL, HOST and PORT from these same settings and may also write TARGET
					// and other fields back into them.
					settings.put("URL", getProductJumpToURL(settings, request));
					
					Long key = (Long)row.get("PRIORITY_ID");
					
					// Visibility and activation both default to true when the product info has no
					// such key; only the activation flag decides whether the product is returned.
					Boolean isProductVisible = CommonUtil.getProductInfo(productId).optBoolean("IS_VISIBLE",true);
					settings.put("IS_VISIBLE", isProductVisible);

					Boolean isActivatedProduct = CommonUtil.getProductInfo(productId).optBoolean("IS_ACTIVATED",true);

					// The same settings object is stored twice: under its priority in the result
					// and under its product id in productDetails. For example, PRODUCT_ID 12 with
					// PRIORITY_ID 3 goes in as "3" and "12", and the child lookup uses the "12"
					// key.
					if (isActivatedProduct)
					{
						integrationSettings.put(key.toString(), settings);
						productDetails.put(productId.toString(), settings);
					}
				}
			}
			// When onlyChildProducts is true, the result is replaced by the child mapping's own
			// priority keys. If that mapping is empty, or none of its children were found here, it
			// comes back empty and the ADSProducts priority keys are kept.
			JSONObject childProductDetails = onlyChildProducts ? getProductSettings(productDetails) : new JSONObject();
			if(childProductDetails.length()!=0)
			{
				integrationSettings = childProductDetails;
			}
		}
		catch(Exception ex)
		{
			out.log(Level.INFO," ",ex);
		}

		return integrationSettings;
	}
	
	/**
	 * Re-keys the product-id map by the priorities recorded for the parent product's children.
	 */
	public static JSONObject getProductSettings(JSONObject productDetails)
	{
		JSONObject integrationSettings = new JSONObject();
		try
		{
			// A pending PARENT_APP param marks that product as parent in ADSParentProducts and is
			// then deleted, so this step runs only once per stored param.
			String parentApp = CommonUtil.getProductParamValue("PARENT_APP");
			if(parentApp != null)
			{
				Criteria criteria = new Criteria(Column.getColumn("ADSParentProducts", "PARENT_PRODUCT_ID"),CommonUtil.getProductId(parentApp),QueryConstants.EQUAL);
	    		DataObject object = CommonUtil.getPersistence().get("ADSParentProducts",criteria);
				if(!object.isEmpty())
				{
					Row row = object.getRow("ADSParentProducts");
					row.set("IS_PARENT_PRODUCT", true);
					object.updateRow(row);
					CommonUtil.getPersistence().update(object);
					
					Criteria paramCriteria = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"),"PARENT_APP",QueryConstants.EQUAL);
					CommonUtil.getPersistence().delete(paramCriteria);
				}
			}
			
			Long parentProductId = CommonUtil.getParentProductId();
			Criteria productsCriteria = new Criteria(Column.getColumn("ADSParentProductsVsChildProducts", "PARENT_PRODUCT_ID"), parentProductId, QueryConstants.EQUAL);
			DataObject childProducts = CommonUtil.getPersistence().get("ADSParentProductsVsChildProducts",productsCriteria);
			
			if(!childProducts.isEmpty())
			{
				// Rows are sorted on PRIORITY_ID, which gives a fixed insertion order here,
				// although the JSONObject built from them has no guaranteed key order.
				childProducts.sortRows("ADSParentProductsVsChildProducts", new SortColumn[]{new SortColumn(new Column("ADSParentProductsVsChildProducts","PRIORITY_ID"), true)});
				Iterator iterator = childProducts.getRows("ADSParentProductsVsChildProducts");
				while(iterator.hasNext())
				{
					Row childRow = (Row)iterator.next();
						
					Long childProductId = (Long)childRow.get("CHILD_PRODUCT_ID");
					Long childPriorityId = (Long)childRow.get("PRIORITY_ID");
						
					// With org.json, put with a null value removes the key. A child missing from
					// productDetails is therefore left out; for example, child 12 with priority 2
					// appears as "2" only if "12" was found and activated.
					integrationSettings.put(childPriorityId.toString(),productDetails.has(childProductId.toString())?productDetails.get(childProductId.toString()):null);
				}
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO," ",e);
		}
		return integrationSettings;
	}
	         
	/**
	 * True when the product's URL answers (see testConnection).
	 */
	public static boolean isProductRunning(Long productId)
	{
		return testConnection(CommonUtil.getProductURL(productId));
	}

	/**
	 * Treats any answer except HTTP 503 as running. A failure while reading the response code also
	 * counts as running, because the connect itself succeeded.
	 */
	public static boolean testConnection(String urlString)
	{
		try
		{
			HttpURLConnection connection = ADSURLConnection.openADSURLConnection(urlString);
			connection.connect();
			try
			{
				if( connection.getResponseCode() != 503)
				{
					return true;
				}
				return false;
			}
			catch(Exception e)
			{
				out.log(Level.INFO,"Exception in testConnection:" + e.getMessage());
				return true;
			}
		}
		catch(Exception e)
		{
			// A redirect loop or an authentication failure still means a server answered, so these
			// messages count as running; every other connect failure returns false.
			if(e.getMessage() != null && (e.getMessage().contains("Server redirected too many") || e.getMessage().contains("Authentication failure")))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only connects within the given timeout and never reads a response, so any reachable server
	 * counts as up whatever status it would return.
	 */
	public static boolean testConnection(String urlString,int milliSeconds)
	{
		try
		{
			URLConnection connection = ADSURLConnection.openADSURLConnection(urlString);
			connection.setConnectTimeout(milliSeconds);
			connection.connect();
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Plain TCP reachability check; try-with-resources closes the socket on both success and
	 * failure.
	 */
	public static boolean quickTestConnection(String host,int port,int timeout)
	{
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(host, port), timeout);
			return true;
		}
		catch(Exception e)
		{}
		return false;
	}
	
	/**
	 * Returns true when the URL built from the settings connects and, if asked, the versions are
	 * compatible. A failed check is thrown as an Exception whose message is the JSON text of a
	 * status object, which getProductStatus parses back.
	 */
	public static boolean testConnection(JSONObject settings, boolean isVersionCompatibleCheck) throws Exception
	{
		try
		{
			String url = CommonUtil.constructURL(settings).toString();
			URLConnection connection = ADSURLConnection.openADSURLConnection(url);	
			// connect is called only for its side effect, so a version check or a plain true is
			// reached only after the connection opened.
			connection.connect(); // To throw IOException if not connected
			if(isVersionCompatibleCheck)
			{
				return VersionManager.isVersionCompatible(settings.getLong("PRODUCT_ID"), new StringBuilder(url));
			}
		}
		catch(SSLHandshakeException e)
		{
			throw new Exception(getErrorObject(SSL_HANDSHAKE_EXCEPTION).toString());
		}
		catch(MalformedURLException e)
		{
			throw new Exception(getErrorObject(MALFORMED_URL_EXCEPTION).toString());
		}
		catch(FileNotFoundException e)
		{
			throw new Exception(getErrorObject(FILE_NOT_FOUND_EXCEPTION).toString());
		}
		catch(ConnectException e)
		{
			throw new Exception(getErrorObject(CONNECT_EXCEPTION).toString());
		}
		catch(UnknownHostException e)
		{
			throw new Exception(getErrorObject(UNKNOWN_HOST_EXCEPTION).toString());			
		}
		catch(SocketException e)
		{
			throw new Exception(getErrorObject(SOCKET_EXCEPTION).toString());
		}
		catch(IOException e)
		{
			// The remaining IOExceptions are sorted by message and type. A hostname mismatch
			// reports as an SSL handshake error, other SSL errors as a socket error, and
			// everything else as an unknown host.
			if(e.getMessage() != null && e.getMessage().contains("HTTPS hostname wrong"))
			{
				out.log(Level.INFO,e.getMessage());
				throw new Exception(getErrorObject(SSL_HANDSHAKE_EXCEPTION).toString());
			}
			if(e instanceof SSLException)
			{
				throw new Exception(getErrorObject(SOCKET_EXCEPTION).toString());
			}
			out.log(Level.INFO,e.getMessage());
			throw new Exception(getErrorObject(UNKNOWN_HOST_EXCEPTION).toString());
		}
		catch(Exception e)
		{
			// Other exceptions keep their plain message, which is not status JSON, so parsing it
			// in getProductStatus fails and that method returns null.
			out.log(Level.INFO,e.getMessage());
			throw new Exception(e.getMessage());
		}
		return true;
	}

	public static String getProductJumpToURL(JSONObject settings)
	{
		return getProductJumpToURL(settings, null);
	}
	
	/**
	 * Builds the product's link and always writes TARGET into settings, "_blank" unless a branch
	 * changes it. When no branch sets a protocol, as for a product that is not integrated and has
	 * no request, the result is an empty string.
	 */
	public static String getProductJumpToURL(JSONObject settings, HttpServletRequest request)
	{
		StringBuilder url = new StringBuilder();
		try
		{
			String productName = CommonUtil.getProductName();
			String protocol = null, host = null, context = null, proURL = null, target = "_blank", parentAppName = null;
			String isCustomApp = null;
			int port = 0;
			
			if(settings.has("IS_INTEGRATED"))
			{
				protocol = settings.getString("PROTOCOL");
				host = settings.getString("HOST");
				port = settings.getInt("PORT");
				
				if(request != null)
				{
					// For an integrated product, reverse-proxy details for its id and the request
					// scheme take priority over the stored address. They apply only when they
					// carry a PORT and the request did not itself arrive through the proxy.
					JSONObject reverseProxyDetails = ReverseProxyHandler.getReverseProxyDetails(settings.getString("PRODUCT_ID"), request.getScheme());
					
					if (ReverseProxyHandler.isRequestFromReverseProxy(request))
					{
						// Any request that came through the reverse proxy gets the ignoreReferer
						// query.
						proURL = "?ignoreReferer=true";
					}
					
					if( reverseProxyDetails != null && reverseProxyDetails.has("PORT") && !ReverseProxyHandler.isRequestFromReverseProxy(request))
					{
						protocol = reverseProxyDetails.getString("PROTOCOL");
						host = request.getServerName();
						port = reverseProxyDetails.getInt("PORT");
						context = reverseProxyDetails.has("CONTEXT")?reverseProxyDetails.getString("CONTEXT"):null;
						proURL = "?ignoreReferer=true";
					}
				}
			}
			else
			{
				if(request != null)
				{
					isCustomApp = settings.getString("IS_CUSTOM_APP");
					parentAppName = AppsPaneHandler.getParentApp();
					JSONObject productSettings = getProductSettings(parentAppName); 

					// The link goes through the parent console only when the parent is integrated,
					// single console is enabled, the product is not a custom app and is not the
					// running product. In that case it points at the parent's address with
					// PARENT_JUMPTO_URL plus the display name.
					if(CommonUtil.isProductIntegrated(parentAppName) && AppsPaneHandler.isSingleConsoleEnabled() && isCustomApp.equals("false") && !productName.equals(settings.getString("PRODUCT_NAME")))
					{
						// Each parent entry overwrites protocol, host, port and path, so if
						// several are returned the last one iterated decides.
						Iterator it = productSettings.keys();
						while (it.hasNext()) 
						{
							String key = (String) it.next();
							JSONObject parentSettings = productSettings.getJSONObject(key);
							
							protocol = (String) parentSettings.get("PROTOCOL");
							host = (String) parentSettings.get("HOST");
							port = parentSettings.getInt("PORT");
							proURL = CommonUtil.getProductParamValue("PARENT_JUMPTO_URL");
							proURL += settings.getString("DISPLAY_NAME");
							
							if (ReverseProxyHandler.isRequestFromReverseProxy(request))
							{
								// The query is inserted before any hash fragment. For example,
								// "/console#apps/Foo" splits into "/console" and "#apps/Foo" and
								// becomes "/console?ignoreReferer=true#apps/Foo"; a path that
								// already has "?" gets "&" instead.
								String[] splitURL = proURL.split("#");
								String urlPart = splitURL[0];
								String hashPart = splitURL.length==2 ? "#"+splitURL[1] : "";
								urlPart += (urlPart.contains("?")?"&":"?")+"ignoreReferer=true";
								proURL = urlPart+hashPart;
							}
							
							target = "";
						}
					}
					else
					{
						// Otherwise the product is served from the same address as the request,
						// and that address is written back into settings so later readers see it.
						protocol	= request.getScheme();
						host		= request.getServerName();
						port		= request.getServerPort();
						context		= request.getContextPath();
						
						settings.put("PROTOCOL", protocol);
						settings.put("HOST", host);
						settings.put("PORT", port);

						// The running product opens in the same window and is marked integrated
						// even without a details row.
						if(productName.equals(settings.getString("PRODUCT_NAME")))
						{
							target = "_self";
							settings.put("IS_INTEGRATED", true);
						}

						proURL = CommonUtil.getProductParamValue(settings.getLong("PRODUCT_ID"),"JUMPTO_URL");
					}
				}
			}
			settings.put("TARGET", target);
			if(protocol != null)
			{
				url = CommonUtil.constructURL(protocol,host,port,context,proURL);
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO,e.getMessage());
		}
		return url.toString();
	}
	
	/**
	 * Saves a product and its details in one update. The product row is created only when
	 * PRODUCT_ID is absent, and every matching key's string value is converted to the column's
	 * type.
	 */
	public static void addSettings(JSONObject productSettings)
	{
		try
		{
			DataObject dO = CommonUtil.getPersistence().constructDataObject();
		
			Object productId = null;
			if(!productSettings.has("PRODUCT_ID"))
			{
				Row proRow = new Row("ADSProducts");
	
				List<String> columns = proRow.getColumns();
				for(String col: columns)
				{
					if(productSettings.has(col))
					{
						proRow.set(col,MetaDataUtil.convert(productSettings.getString(col),proRow.getColumnType(col)));
					}
				}
				dO.addRow(proRow);
				// The id is read back from the new product row so the details row added next
				// refers to it.
				productId = proRow.get("PRODUCT_ID");
			}
			else
			{
				productId = productSettings.getLong("PRODUCT_ID");
			}

			Row detRow = new Row("ADSProductDetails");
			detRow.set("PRODUCT_ID",productId);

			List<String> columns = detRow.getColumns();
			for(String col: columns)
			{
				if(productSettings.has(col))
				{
					detRow.set(col,MetaDataUtil.convert(productSettings.getString(col),detRow.getColumnType(col)));
				}
			}
			dO.addRow(detRow);
			CommonUtil.getPersistence().update(dO);
		}
		catch(Exception ex)
		{
			out.log(Level.INFO," ",ex);
		}
	}

	/**
	 * Inserts or updates the single ADSProductDetails row for the given PRODUCT_ID. PRODUCT_ID is
	 * one of the copied columns, so a new row also receives the id.
	 */
	public static void updateSettings(JSONObject productSettings)
	{
		try
		{
			Long productId = productSettings.getLong("PRODUCT_ID");
			Criteria c = new Criteria(Column.getColumn("ADSProductDetails","PRODUCT_ID"),productId,QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADSProductDetails",c);
			Row row = (dO.isEmpty())? new Row("ADSProductDetails") : dO.getRow("ADSProductDetails");

			List<String> columns = row.getColumns();
			for(String col: columns)
			{
				if(productSettings.has(col))
				{
					row.set(col,MetaDataUtil.convert(productSettings.getString(col),row.getColumnType(col)));
				}
			}
			if(dO.isEmpty())
			{
				dO.addRow(row);
			}
			else
			{
				dO.updateRow(row);
			}
			CommonUtil.getPersistence().update(dO);
		}
		catch(Exception ex)
		{
			out.log(Level.INFO," ",ex);
		}
	}
	
	public static void removeSettings(String productName)
	{
		removeSettings(CommonUtil.getProductId(productName));
	}
	
	/**
	 * Deletes the product's feature rows and then its details row; the ADSProducts row itself is
	 * kept.
	 */
	public static void removeSettings(Long productId) 
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADSFeatures","PRODUCT_ID"),productId,QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(crit);
			
			Criteria c = new Criteria(Column.getColumn("ADSProductDetails","PRODUCT_ID"),productId,QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(c);
		}
		catch(Exception ex)
		{
			out.log(Level.INFO," ",ex);
		}
	}
	
	public static JSONObject getProductStatus(String productName)
	{
		return getProductStatus(productName, false);
	}
	
	/**
	 * Returns a status object built by getErrorObject for the first settings entry found for the
	 * name. It returns null when the lookup fails, for example when no product matches and names()
	 * yields nothing.
	 */
	public static JSONObject getProductStatus(String productName, boolean doVersionCheck)
	{
		JSONObject productStatus = null;
		try
		{
			JSONObject temp = getProductSettings(productName);
			JSONObject settings = temp.getJSONObject(temp.names().getString(0));
			if(settings.has("IS_INTEGRATED") && settings.getBoolean("IS_INTEGRATED"))
			{
				try
				{
					testConnection(settings, doVersionCheck);
					return getErrorObject(SERVER_RUNNING);
				}
				catch(Exception e)
				{
					out.log(Level.INFO,"Error in Get Product Status testConnection:" + e.getMessage());
					return  new JSONObject(e.getMessage());
				}
			}
			else
			{
				return getErrorObject(NOT_INTEGRATED);
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO,"Error in Get Product Status:" + e.getMessage());
		}
		return productStatus;
	}
	
	/**
	 * Maps a status code to a SEVERITY key and a STATUS_MESSAGE key together with the code; an
	 * unknown code returns null.
	 */
	public static JSONObject getErrorObject(String errorCode) {
		try {
			if(errorCode.equals(SERVER_RUNNING))
			{
				return getFormattedStatus("ads.admin.integration_settings.severity.success","ads.admin.integration_settings.message.server_up_running",errorCode);
			}
			else if(errorCode.equals(NOT_INTEGRATED))
			{
				return getFormattedStatus("ads.admin.integration_settings.severity.severe","ads.admin.integration_settings.message.product_not_integrated",errorCode);
			}
			else if(errorCode.equals(CONNECT_EXCEPTION))
			{
				return getFormattedStatus("ads.admin.integration_settings.severity.severe","ads.admin.integration_settings.message.connect_refused",errorCode);
			}
			else if(errorCode.equals(UNKNOWN_HOST_EXCEPTION))
			{
				return getFormattedStatus("ads.admin.integration_settings.severity.severe","ads.admin.integration_settings.message.unknown_host",errorCode);
			}
			else if(errorCode.equals(FILE_NOT_FOUND_EXCEPTION))
			{
				return getFormattedStatus("ads.admin.integration_settings.severity.severe","ads.admin.integration_settings.message.context",errorCode);
			}
			else if(errorCode.equals(MALFORMED_URL_EXCEPTION))
			{
				return getFormattedStatus("ads.admin.integration_settings.severity.severe","ads.admin.integration_settings.message.url_error",errorCode);
			}
			else if(errorCode.equals(SSL_HANDSHAKE_EXCEPTION))
			{
				return getFormattedStatus("ads.admin.integration_settings.severity.severe","ads.admin.integration_settings.message.unsupported_protocol",errorCode);
			}
			else if(errorCode.equals(SOCKET_EXCEPTION))
			{
				return getFormattedStatus("ads.admin.integration_settings.severity.severe","ads.admin.integration_settings.message.socket_exception",errorCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null; 
	} 

	private static JSONObject getFormattedStatus(String severity, String statusMsg,String errorCode) {
		JSONObject props = new JSONObject();
		try {
			props.put("SEVERITY", severity);
			props.put("STATUS_MESSAGE", statusMsg);
			props.put("ERROR_CODE", errorCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return props; 
	}
	  
	/**
	 * Merges each product's info object into its settings in place and returns the same array.
	 */
	public static JSONArray getProductInfos(JSONArray integratedProducts)
	{
		try
		{
			for(int i=0;i < integratedProducts.length();i++)
			{
				JSONObject settings = integratedProducts.getJSONObject(i);
				Long productId = settings.getLong("PRODUCT_ID");
				JSONObject productInfoObject = CommonUtil.getProductInfo(productId);
				
				Iterator iterator = productInfoObject.keys();
				while(iterator.hasNext())
				{
					String key = iterator.next().toString();
					// opt gives the stored value of any type, so each value is merged into settings.
					settings.put(key, productInfoObject.opt(key));
				}
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO,"Exception in getProductInfos"+e.getMessage());
		}
		return integratedProducts;
	}
		
	public static JSONArray getProductAttribute(boolean onlyIntegrated,String attribute)
	{
		return getProductAttribute(onlyIntegrated, true, attribute);
	}
	
	/**
	 * Returns one attribute value per matching product. Remotely hosted products are skipped when
	 * onlySameHost is set, and products without IS_INTEGRATED true are skipped when onlyIntegrated
	 * is set.
	 */
	public static JSONArray getProductAttribute(boolean onlyIntegrated, boolean onlySameHost, String attribute)
	{
		JSONArray productList = new JSONArray();
		try
		{
			JSONArray integratedProducts = JSONUtil.sortJSONArray(getProductSettingsWOP());
			integratedProducts = getProductInfos(integratedProducts);
			for(int i=0;i < integratedProducts.length();i++)
			{
				JSONObject settings = integratedProducts.getJSONObject(i);
				
				if(onlySameHost && settings.optString("IS_REMOTELY_HOSTED").equalsIgnoreCase("true"))
				{
					continue;
				}
				
				if(settings.has(attribute))
				{
					if(onlyIntegrated)
					{
						if(settings.has("IS_INTEGRATED") && settings.getBoolean("IS_INTEGRATED"))
						{
							productList.put(settings.getString(attribute));
						}
					}
					else
					{
						productList.put(settings.getString(attribute));
					}
				}
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO,"Exception in getIntegratedProductsAttribute"+e.getMessage());
		}
		
		return productList;
	}
	
	public static JSONArray getProductAttributes(boolean onlyIntegrated,List<String> attributes)
	{
		return getProductAttributes(onlyIntegrated, true, attributes);
	}
	
	/**
	 * Like getProductAttribute, but it builds one object per product holding the requested
	 * attributes. It also skips products whose IS_ACTIVATED is present and false.
	 */
	public static JSONArray getProductAttributes(boolean onlyIntegrated, boolean onlySameHost, List<String> attributes)
	{
		JSONArray productList = new JSONArray();
		try
		{
			JSONArray integratedProducts = JSONUtil.sortJSONArray(getProductSettingsWOP());
			integratedProducts = getProductInfos(integratedProducts);
			for(int i=0;i < integratedProducts.length();i++)
			{
				JSONObject settings = integratedProducts.getJSONObject(i);
				
				if(onlySameHost && settings.optString("IS_REMOTELY_HOSTED").equalsIgnoreCase("true"))
				{
					continue;
				}
				
				if(settings.has("IS_ACTIVATED") && !settings.optBoolean("IS_ACTIVATED", false))
				{
					continue;
				}
				
				JSONObject currentProduct = new JSONObject();
				for (String attribute : attributes) 
				{
					if(settings.has(attribute))
					{
						if(onlyIntegrated)
						{
							if(settings.has("IS_INTEGRATED") && settings.getBoolean("IS_INTEGRATED"))
							{
								currentProduct.put(attribute, settings.getString(attribute));
							}
						}
						else
						{
							currentProduct.put(attribute, settings.getString(attribute));
						}
					}
				}
				// A product that contributed no attribute, for instance one that is not integrated
				// under onlyIntegrated, is left out rather than added as an empty object.
				if(currentProduct.length() > 0)
				{
					productList.put(currentProduct);
				}
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO,"Exception in getIntegratedProductDetails :: ",e);
		}
		return productList;
	}
	
	/**
	 * Starts the periodic status refresh and registers a shutdown hook for both executors.
	 */
	public static void initProductStatusListener() 
	{
		startScheduleThread();
		
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable(){
			public void run() {
				out.log(Level.INFO,"Shutting down test connection threads.");
				executor.shutdown();
				scheduleThread.shutdown();
				try {
					// The hook waits up to five seconds for running checks, but the finally block
					// forces both executors down whether or not they finished.
					if(!executor.awaitTermination(5, TimeUnit.SECONDS))
					{
						out.log(Level.INFO,"Server Status Scheduler Thread did not terminate in expected time"); 
						executor.shutdownNow();
						scheduleThread.shutdownNow();
					}
				} catch (InterruptedException ex) {
					out.log(Level.INFO,"Scheduler Termination interrupted.");
				}
				finally {
					executor.shutdownNow();
					scheduleThread.shutdownNow();
				}
				out.log(Level.INFO,"Shutdown Completed");
			}		
		}));
	}

	/**
	 * Marks the running product's own tag as "true" in the shared status map and returns that map,
	 * so the local server always reports itself as up.
	 */
	public static JSONObject getTestConnectionData() throws JSONException
	{
		return statusObj.put(CommonUtil.getProductTagName(), "true");
	}
	
	/**
	 * Reports a change when the sizes differ, or when any client key is missing on the server or
	 * differs ignoring case. For example, client {A:"true"} against server {A:"false"} returns
	 * true.
	 */
	public static boolean hasStatusChanged(JSONObject clientStatus) throws JSONException
	{
		boolean hasChanged = false;
		JSONObject serverStatus = getTestConnectionData();
		if( clientStatus.length()==serverStatus.length() )
		{
			Iterator it = clientStatus.keys();
			while(it.hasNext())
			{
				String key = (String) it.next();
				if ( !serverStatus.has(key) || (!serverStatus.getString(key).equalsIgnoreCase(clientStatus.getString(key))))
				{
					hasChanged = true;
					break;
				}
			}
		}
		else
		{
			hasChanged = true;
		}
		return hasChanged;
	}
	
	/**
	 * Starts from the integrated product URLs and adds a master and a slave URL for each HA
	 * configuration row, keyed by tag, such as "X_MASTER_URL" and "X_SLAVE_URL".
	 */
	public static void createProductURLs()
	{
		urlObj = IntegrationUtil.getIntergatedProductsURL();
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get("ADSHAConfiguration", (Criteria)null);
			if(!dataObject.isEmpty())
			{
				Iterator it = dataObject.getRows("ADSHAConfiguration");
				while(it.hasNext()) 
				{
					Row row = (Row)it.next();
					Long productId = (Long) row.get("PRODUCT_ID");
					String productName = CommonUtil.getProductName(productId.toString());
					String tagName = CommonUtil.getProductTagName(productId);
					
					JSONObject temp = getProductSettings(productName);
					JSONObject settings = temp.getJSONObject(temp.names().getString(0));
					String protocol;
					int port;
					// For the running product, protocol and port come from
					// conf/product_detail.conf under server.home; for any other product, they come
					// from its stored settings.
					if(productId.intValue() == CommonUtil.getProductId().intValue())
					{
						String confFile = System.getProperty("server.home")+File.separator+"conf"+File.separator+"product_detail.conf";
						Properties props = StartupUtil.getProperties(confFile);
						protocol = props.getProperty("PROTOCOL");	
						port = Integer.parseInt(props.getProperty("PORT"));
					}
					else
					{
						protocol = settings.getString("PROTOCOL");	
						port = settings.getInt("PORT");
					}
					String masterURL = CommonUtil.constructURL(protocol,(String)row.get("MASTER_SERVER_NAME"),port).toString();
					String slaveURL = CommonUtil.constructURL(protocol,(String)row.get("SLAVE_SERVER_NAME"),port).toString();

					urlObj.put(tagName+"_MASTER_URL", masterURL);
					urlObj.put(tagName+"_SLAVE_URL", slaveURL);
				}
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO,"Exception occured while creating Products URL "+e.getMessage());
		}
	}
	
	/**
	 * Runs immediately and then every five seconds: it rebuilds the URL map, submits one 500 ms
	 * connect test per key, then waits for one result per key before replacing the status map.
	 */
	private static void startScheduleThread() {

		scheduleThread.scheduleAtFixedRate(new Runnable(){  
			public void run() {

				createProductURLs();
				Iterator it = urlObj.keys();
				while(it.hasNext())
				{
					try
					{
						final String key = (String) it.next();
						final String url = urlObj.optString(key);
						if(url != null)
						{
							connectionResult.submit(new Callable<JSONObject>(){
								public JSONObject call() throws JSONException{
									JSONObject connectionStatus = new JSONObject();
									return connectionStatus.put(key, testConnection(url,500));
								}
							});
						}
					}
					catch(Exception ex)
					{
						out.log(Level.INFO,"Exception occured while fetching sevrer URL : "+ex.getMessage());
					}
				}
				JSONObject temp = new JSONObject();
				for(int i = 0 ; i < urlObj.length() ; i++)
				{
					try
					{
						// take blocks until some test finishes, so results arrive in completion
						// order, and the key inside each result says which URL it belongs to.
						Future<JSONObject> future = connectionResult.take();
						JSONObject result = future.get();
						String key = result.keys().next();
						// The boolean result is stored as its string form, which is what
						// hasStatusChanged compares against the client's strings.
						temp.put(key, result.optString(key, null));
					}
					catch(Exception e)
					{
						out.log(Level.INFO,"Exception occured during result Execution: "+e.getMessage());
					}
				}
				// The finished map is swapped in as a whole, so readers see either the previous
				// run's statuses or this run's, never a half-filled map.
				statusObj = temp;
			}  
		},0,5,TimeUnit.SECONDS);
	} 
	
	
	/**
	 * Returns the certificate's CN first, then the DNS-type entries from its SAN list. Each SAN
	 * entry is a list of type and value, as returned by
	 * X509Certificate.getSubjectAlternativeNames. On a failure, the names gathered so far are
	 * returned.
	 */
	public static ArrayList<String> getCertificateHostNames(JSONObject certDetails)
	{
		ArrayList<String>hostNames = new ArrayList<String>();
		try 
		{
			hostNames.add(certDetails.getString("CN"));

			Collection sans = (Collection)certDetails.get("SAN");
			if(sans != null && !sans.isEmpty()) 
			{
				Iterator itr = sans.iterator();
				while(itr.hasNext()) 
				{
					List list = (List) itr.next();
					Integer val = (Integer) list.get(0);
					// SAN entry type 2 is a DNS name
					if(val == 2) 
					{
						String sanDnsName = (String) list.get(1);
						hostNames.add(sanDnsName); 
					}
				}
			}  	
		}
		catch(Exception e)
		{
			out.log(Level.INFO,"Exception in getCertificateHostNames : "+e.getMessage()); 
		}
		return hostNames;
	}
	
	/**
	 * Defaults to true and is replaced by the stored IS_ACTIVATED value; a data access failure
	 * leaves it true.
	 */
	public static boolean isProductActivated(Long pId)
	{
		boolean status = true;
		Criteria cri = new Criteria(Column.getColumn("ADSProductInfos","PRODUCT_ID"),pId,QueryConstants.EQUAL);
		try 
		{
				DataObject dO = CommonUtil.getPersistence().get("ADSProductInfos",cri);
				status = (Boolean)dO.getFirstValue("ADSProductInfos","IS_ACTIVATED");
		}
		catch (DataAccessException e) 
		{
			out.log(Level.INFO,"Exception in isProductActivated"+e.getMessage());
		}
		return status;
	}
	
	/**
	 * True when any certificate name equals the host name, ignoring case; the loop keeps running
	 * after a match.
	 */
	public static boolean checkHostName(ArrayList<String> certHostNames,String hostName)
	{
		boolean flag = false;
		for(String s:certHostNames) 
		{
			if(s.equalsIgnoreCase(hostName)) 
			{
				flag = true;
			}
		}
		return flag;	
	}

	/**
	 * True only when a details row exists with this product's id and IS_REMOTELY_HOSTED set to
	 * true; any failure leaves it false.
	 */
	public static boolean isRemotelyHostedProduct(String productName) {
		boolean status = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), CommonUtil.getProductId(productName), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSProductDetails", "IS_REMOTELY_HOSTED"), true, QueryConstants.EQUAL));
			DataObject dataobject = CommonUtil.getPersistence().get("ADSProductDetails", criteria);
			if (!dataobject.isEmpty()) {
				status = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Inserts a new custom app when no PRODUCT_ID is given. Otherwise it updates the row that has
	 * that id and is marked custom, and if no such row exists, a new row is inserted instead.
	 */
	public static JSONObject updateCustomProducts(JSONObject productSettings) throws Exception {
		try {
			DataObject dO = null;
			Long productId = productSettings.has("PRODUCT_ID") ? productSettings.getLong("PRODUCT_ID") : null;
			if (productId == null) {
				dO = CommonUtil.getPersistence().constructDataObject();
			}
			else {
				Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
				c = c.and(new Criteria(Column.getColumn("ADSProducts", "IS_CUSTOM_APP"), true, QueryConstants.EQUAL));
				dO = CommonUtil.getPersistence().get("ADSProducts", c);
				// An ICON_STYLE that is missing or "myapp" (any case) is blanked here before the
				// copy loop.
				if (productSettings.optString("ICON_STYLE", "myapp").equalsIgnoreCase("myapp")) {
					productSettings.put("ICON_STYLE", ""); // NO I18N
				}
			}
			Row row = dO.isEmpty() ? new Row("ADSProducts") : dO.getRow("ADSProducts"); // NO I18N
			List<String> columns = row.getColumns();
			String oldImage = "";
			for (String col : columns) {
				// Values that StrUtil.isEmpty rejects are not copied, so existing column values
				// stay. When ICON_STYLE is copied, its previous value is kept first for cleanup.
				if (productSettings.has(col) && !StrUtil.isEmpty(productSettings.optString(col))) {
					if (col.equalsIgnoreCase("ICON_STYLE")) {
						oldImage = row.get("ICON_STYLE") != null ? (String) row.get("ICON_STYLE") : ""; // NO I18N
					}
					row.set(col, MetaDataUtil.convert(productSettings.optString(col), row.getColumnType(col)));
				}
			}
			if (dO.isEmpty()) {
				dO.addRow(row);
			}
			else {
				dO.updateRow(row);
			}
			CommonUtil.getPersistence().update(dO);
			// The saved row's PRODUCT_ID is returned in the settings. The previous icon is removed
			// only after the update succeeded.
			productSettings.put("PRODUCT_ID", (Long) row.get("PRODUCT_ID")); // NO I18N
			IntegrationHandler.removeCustomLogo(oldImage);
			return productSettings;
		}
		catch (Exception ex) {
			out.log(Level.INFO, " ", ex);
			// Any failure is logged and rethrown as a message key, so callers receive that key
			// instead of the cause.
			throw new Exception("ads.admin.integration_settings.custom_integ_unexpected");
		}
	}
}
