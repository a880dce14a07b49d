/*
 * Reads product integration records from the ADSProducts and ADSProductDetails tables into JSON
 * keyed by priority, builds each product's jump-to URL, and adds, updates or deletes those
 * records. Connection checks open a URL connection or a plain socket, and failures are mapped to
 * status objects built by getErrorObject. Once initProductStatusListener is called, a background
 * task rebuilds the shared urlObj every five seconds. It tests each URL on a five-thread pool and
 * swaps the results into statusObj, which getTestConnectionData and hasStatusChanged read.
 */
package com.calvodex.ads.fw.util.jumpto;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.appspane.AppsPaneHandler;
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
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Arrays;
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

/**
 * All state is static, so every caller and the scheduler thread share the same urlObj, statusObj
 * and thread pools.
 */
public class JumpToHandler{

	private static Logger out = Logger.getLogger("ADSLogger");
	private static boolean statusChanged = false;
	/**
	 * Replaced as a whole at the end of each scheduler run; getTestConnectionData also adds an
	 * entry to whichever object is current.
	 */
	private static JSONObject statusObj = new JSONObject();
	/**
	 * Rebuilt by createProductURLs at the start of every scheduler run, so its keys are exactly
	 * the URLs tested in that run.
	 */
	private static JSONObject urlObj = new JSONObject();
	/**
	 * A single thread runs the periodic status task, so two runs never execute at the same time.
	 */
	private static ScheduledExecutorService scheduleThread = Executors.newSingleThreadScheduledExecutor();
	private static ExecutorService executor = Executors.newFixedThreadPool(5);
	/**
	 * Results come back in the order the tests finish, not the order they were submitted, so each
	 * result carries its own key.
	 */
	private static ExecutorCompletionService<JSONObject> connectionResult = new ExecutorCompletionService<JSONObject>(executor);


	/**
	 * Status codes passed to getErrorObject; testConnection throws them as the JSON text of the
	 * matching status object.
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
	 * Leaves out the current product and keeps custom apps; the request-less form gives no
	 * request-based URLs for non-integrated products.
	 */
	public static JSONObject getProductSettingsWOP() {
        return getProductSettings(null, null, false, true);
    }
	
	public static JSONObject getProductSettingsWOP(HttpServletRequest request) {
        return getProductSettings(null, request, false, true);
    }
	
	/**
	 * Leaves out both the current product and custom apps.
	 */
	public static JSONObject getProductSettingsWOPC() {
        return getProductSettings(null, null, false, false);
    }
	
	/**
	 * Keeps the current product but leaves out custom apps; the request lets non-integrated
	 * products get a URL built from the incoming request.
	 */
	public static JSONObject getProductSettingsWOC(HttpServletRequest request) {
        return getProductSettings(null, request, true, false);
    }
	
	/**
	 * Applies no filter, so every product row is returned.
	 */
	public static JSONObject getProductSettingsWPC(HttpServletRequest request) {
        return getProductSettings(null, request, true, true);
    }
	
	/**
	 * Looks up one product by name; with a name given, the two flags are ignored by the criteria
	 * logic.
	 */
	public static JSONObject getProductSettings(final String productName) {
        return getProductSettings(productName, null, false, false);
    }
	
	/*
	 * isParentProductNeeded
	 * - when false, the current product is left out of the result.
	 */
	public static JSONObject getProductSettings(final String productName, HttpServletRequest request, boolean isParentProductNeeded, boolean isCustomAppNeeded) {

		JSONObject integrationSettings = new JSONObject();	
		try {
			Criteria cri = null;

			// With no name, the criteria come only from the flags; when both flags are true, cri
			// stays null and every product is fetched.
			if(productName == null) {

				if(!isParentProductNeeded) {
					cri = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),CommonUtil.getProductName(),1);
				}

				if(!isCustomAppNeeded) {
					Criteria c = new Criteria(Column.getColumn("ADSProducts", "IS_CUSTOM_APP"), false, 0);
					// When both filters apply, they are joined with AND so that both must hold.
					cri = cri != null ? cri.and(c) : c;
				}

			} else {
				cri = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
			}

			DataObject obj = CommonUtil.getPersistence().get(Arrays.asList(new String[]{"ADSProducts","ADSProductDetails"}), Arrays.asList(new String[]{"ADSProductDetails"}),cri);

			// An empty result leaves integrationSettings as an empty object rather than null.
			if(!obj.isEmpty()) {
				Iterator it = obj.getRows("ADSProducts");
				while(it.hasNext()) {
					JSONObject settings = new JSONObject();
					Row row = (Row) it.next();
					List<String> columns = row.getColumns();
					for(String col:columns) {
						// Null columns are skipped, so a missing value shows up as an absent key,
						// not a null entry.
						if(row.get(col) != null) {
							settings.put(col,row.get(col));
						}
					}
					Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"),row.get("PRODUCT_ID"),0);
					Row r = obj.getRow("ADSProductDetails", c);
					// A product may have no details row; it then keeps only its ADSProducts
					// columns and gets no IS_INTEGRATED flag.
					if(r != null) {
						List<String> cols = r.getColumns();
						for(String col:cols) {
							if(r.get(col) != null) {
								settings.put(col,r.get(col));
							}
						}
						// This flag is what getProductJumpToURL, getProductStatus and
						// getIntegratedProductsDisplayName check to treat a product as integrated.
						settings.put("IS_INTEGRATED", true);
					}
					// The URL is built after both rows are merged, so the details' PROTOCOL, HOST
					// and PORT are visible to it.
					settings.put("URL",getProductJumpToURL(settings,request));
					Long key = (Long) row.get("PRIORITY_ID");
					// Entries are keyed by priority as text, e.g. PRIORITY_ID 3 becomes key "3";
					// two products with the same priority would leave only the later one.
					integrationSettings.put(key.toString(),settings);
				}
			}

		} catch(Exception ex) {
			// Any failure is logged and whatever was gathered so far is returned.
			out.log(Level.INFO," ",ex);
		}
		return integrationSettings;
	}
	
	/**
	 * Counts the server as reachable when connect succeeds, or when the error message shows the
	 * server answered with a redirect loop or an authentication failure.
	 */
	public static boolean testConnection(String urlString) {
        URLConnection connection = null;
        try {
        	connection = ADSURLConnection.openADSURLConnection(urlString);
            connection.connect();
            return true;
        } 
        catch (Exception e) {
            return e.getMessage().contains("Server redirected too many") || e.getMessage().contains("Authentication failure");  // allow some authentication failures
        } 
    }
	
	/**
	 * Any failure, including a timeout, gives false; the scheduler calls this with 500 ms.
	 */
	public static boolean testConnection(String urlString, int milliSeconds) {
        URLConnection connection = null;
        try {
        	connection = ADSURLConnection.openADSURLConnection(urlString);
        	// The timeout must be set before connect() for it to apply.
        	connection.setConnectTimeout(milliSeconds);	
            connection.connect();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
	
	/**
	 * Checks only that a TCP connection opens within timeout milliseconds, with no HTTP exchange;
	 * the finally block closes the socket on both paths.
	 */
	public static boolean quickTestConnection(String host, int port, int timeout) {
		Socket socket = null;
        try {
        	socket = new Socket();
        	socket.connect(new InetSocketAddress(host, port), timeout);
            return true;
        }
        catch (Exception e) {
            return false;
        }
        finally {
        	if(socket != null) {
        		try {
        			socket.close();
        		} catch (IOException e) {
        			out.log(Level.INFO, e.getMessage());
        		}
        	}
        }
    }
	
	/**
	 * Either returns true, or the version-compatibility result when asked, or throws an Exception
	 * whose message is the JSON of a status object that getProductStatus parses back.
	 */
	public static boolean testConnection(JSONObject settings, boolean isVersionCompatibleCheck) throws Exception {
		URLConnection connection = null;
		try {
			String url = CommonUtil.constructURL(settings).toString();
        	connection = ADSURLConnection.openADSURLConnection(url);
        	connection.connect();
        	if(!isVersionCompatibleCheck) {
        		return true;
        	}
        	// The connection succeeded, so the result now depends only on VersionManager's check
        	// for this product and URL.
        	return VersionManager.isVersionCompatible(settings.getLong("PRODUCT_ID"), new StringBuilder(url));
        } 
		catch (SSLHandshakeException e) {
			throw new Exception(JumpToHandler.getErrorObject(SSL_HANDSHAKE_EXCEPTION).toString());
		} catch (MalformedURLException e) {
            throw new Exception(JumpToHandler.getErrorObject(MALFORMED_URL_EXCEPTION).toString());
        } catch (FileNotFoundException e) {
            throw new Exception(JumpToHandler.getErrorObject(FILE_NOT_FOUND_EXCEPTION).toString());
        } catch (ConnectException e) {
            throw new Exception(JumpToHandler.getErrorObject(CONNECT_EXCEPTION).toString());
        } catch (UnknownHostException e) {
            throw new Exception(JumpToHandler.getErrorObject(UNKNOWN_HOST_EXCEPTION).toString());
        } catch (SocketException e) {
            throw new Exception(JumpToHandler.getErrorObject(SOCKET_EXCEPTION).toString());
        } catch (IOException e) {
        	// A hostname mismatch is reported with the same code as a failed handshake.
        	if(e.getMessage()!=null && e.getMessage().contains("HTTPS hostname wrong")) {
        		out.log(Level.INFO, e.getMessage());
                throw new Exception(JumpToHandler.getErrorObject(SSL_HANDSHAKE_EXCEPTION).toString());
            }else if(e instanceof SSLException) {
            	throw new Exception(JumpToHandler.getErrorObject(SOCKET_EXCEPTION).toString());
            }else {
            	out.log(Level.INFO, e.getMessage());
                throw new Exception(JumpToHandler.getErrorObject(UNKNOWN_HOST_EXCEPTION).toString());
            }
        } catch (Exception e) {
        	out.log(Level.INFO, e.getMessage());
            throw new Exception(e.getMessage());
        }
    }

	public static String getProductJumpToURL(JSONObject settings) {
		return getProductJumpToURL(settings,null);
	}
	
	/**
	 * Picks the address source in three cases: an integrated product uses its stored protocol,
	 * host and port; a non-integrated one with a request uses the parent console or the request
	 * itself; with neither, the result is an empty string.
	 */
	public static String getProductJumpToURL(JSONObject settings, HttpServletRequest request) {

		StringBuilder url = new StringBuilder();
		try {
			String productName = CommonUtil.getProductName();
			String protocol = null;
			String host = null;
			String context = null;
			String proURL = null;
			// Opens in a new browser window by default; the branches below change it to "" or
			// "_self".
			String target = "_blank";
			String parentAppName = null;
			String isCustomApp = null;
			int port =0;

			// For integrated products no context or path is passed, so the URL is just protocol,
			// host and port.
			if(settings.has("IS_INTEGRATED")) {
				protocol = settings.getString("PROTOCOL");
				host = settings.getString("HOST");
				port = settings.getInt("PORT");
			} else if(request != null) {
				isCustomApp = settings.getString("IS_CUSTOM_APP");
				parentAppName = AppsPaneHandler.getParentApp();
				JSONObject productSettings = getProductSettings(parentAppName);
				// The single-console path is taken only when the parent app is integrated, single
				// console is enabled, the product is not a custom app, and it is not the current
				// product.
				if(CommonUtil.isProductIntegrated(parentAppName) && AppsPaneHandler.isSingleConsoleEnabled() && isCustomApp.equals("false") && !productName.equals(settings.getString("PRODUCT_NAME"))){
					// Each parent entry overwrites the values from the previous one, so with
					// several matches the last one wins.
					Iterator it = productSettings.keys();
					while(it.hasNext()) {
						String key = (String)it.next();
						JSONObject parentSettings = productSettings.getJSONObject(key);
						protocol = (String)parentSettings.get("PROTOCOL");
						host = (String)parentSettings.get("HOST");
						port = parentSettings.getInt("PORT");
						proURL = CommonUtil.getProductParamValue("PARENT_JUMPTO_URL");
						// The product's display name is appended to the parent jump-to path, which
						// routes the link through the parent console.
						proURL = proURL+settings.getString("DISPLAY_NAME");
						target = "";
					} 
				} else {
					// Otherwise the link points back at the server that received the request, and
					// the settings are changed in place to record that address.
					protocol = request.getScheme();
					host = request.getServerName();
					port = request.getServerPort();
					context = request.getContextPath();
					settings.put("PROTOCOL", protocol);
					settings.put("HOST", host);
					settings.put("PORT", port);
					// The current product opens in the same window and is marked integrated in the
					// returned settings.
					if(productName.equals(settings.getString("PRODUCT_NAME"))) {
						target = "_self";
						settings.put("IS_INTEGRATED", true);
					}
					proURL = CommonUtil.getProductParamValue(settings.getLong("PRODUCT_ID"), "JUMPTO_URL");
				}
			}
			// TARGET is always written, even when no URL can be built.
			settings.put("TARGET", target);
			// A null protocol means neither case applied, so the URL stays empty.
			if(protocol != null) {
				url = CommonUtil.constructURL(protocol, host, port, context, proURL);
			}
		} catch(Exception e) {
			out.log(Level.INFO, e.getMessage());
		}
		return url.toString();
	}

	/**
	 * Writes a new details row, and also a new ADSProducts row when no PRODUCT_ID is given; both
	 * go into one DataObject and are saved with a single update call.
	 */
	public static void addSettings(JSONObject productSettings) {
		try {
			DataObject dO = CommonUtil.getPersistence().constructDataObject();

			Long productId = null;
			if(!productSettings.has("PRODUCT_ID")) {
				Row proRow = new Row("ADSProducts");
				List<String> columns = proRow.getColumns();
				for(String col: columns) {
					// Only JSON keys that match a column are copied, and each string value is
					// converted to the column's type by MetaDataUtil.
					if(productSettings.has(col)) {
						proRow.set(col,MetaDataUtil.convert(productSettings.getString(col),proRow.getColumnType(col)));
					}
				}
				dO.addRow(proRow);
				// The id is read back from the new product row so the details row below links to
				// it.
				productId = (Long) proRow.get("PRODUCT_ID");
			} else {
				productId = productSettings.getLong("PRODUCT_ID");
			}

			Row detRow = new Row("ADSProductDetails");
			detRow.set("PRODUCT_ID", productId);
			List<String> columns = detRow.getColumns();
			for(String col: columns) {
				if(productSettings.has(col)) {
					detRow.set(col,MetaDataUtil.convert(productSettings.getString(col),detRow.getColumnType(col)));
				}
			}
			dO.addRow(detRow);
			CommonUtil.getPersistence().update(dO);
		} catch(Exception ex) {
			out.log(Level.INFO," ",ex);
		}
	}

	/**
	 * Overwrites only the detail columns present in the JSON; when the product has no details row
	 * yet, it creates one instead.
	 */
	public static void updateSettings(JSONObject productSettings) {
		try {
			Long productId = productSettings.getLong("PRODUCT_ID");
			Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSProductDetails", c);

			// PRODUCT_ID is among the row's columns and getLong above required it, so a new row
			// gets its product id from the loop below.
			Row row = dO.isEmpty() ? new Row("ADSProductDetails") : dO.getRow("ADSProductDetails");
			List<String> columns = row.getColumns();
			for(String col: columns) {
				if(productSettings.has(col)) {
					row.set(col,MetaDataUtil.convert(productSettings.getString(col),row.getColumnType(col)));
				}
			}
			if(dO.isEmpty()) {
				dO.addRow(row);
			}else {
				dO.updateRow(row);
			}
			CommonUtil.getPersistence().update(dO);
		} catch(Exception ex) {
			out.log(Level.INFO," ",ex);
		}
	}

	/**
	 * Resolves the name to a product id and removes by id.
	 */
	public static void removeSettings(String productName) {
		removeSettings(CommonUtil.getProductId(productName));
	}

	/**
	 * Deletes the product's feature rows and then its details row; the ADSProducts row is kept, so
	 * the product afterwards reads as not integrated.
	 */
	public static void removeSettings(Long productId) {
		try {
			
			Criteria crit = new Criteria(Column.getColumn("ADSFeatures", "PRODUCT_ID"), productId, 0);
			CommonUtil.getPersistence().delete(crit);
			
			Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0);
			CommonUtil.getPersistence().delete(c);
			
		} catch(Exception ex) {
			out.log(Level.INFO," ",ex);
		}
	}
	
	public static JSONObject getProductStatus(String productName) {
		return getProductStatus(productName, false);
	}
	
	/**
	 * Returns a status object from getErrorObject or one parsed from a testConnection failure; it
	 * returns null if the lookup itself fails.
	 */
	public static JSONObject getProductStatus(String productName, boolean doVersionCheck) {
		JSONObject productStatus = null;
		try {
			JSONObject temp = JumpToHandler.getProductSettings(productName);
			// Only the first entry of the name lookup is used.
			JSONObject settings = temp.getJSONObject(temp.names().getString(0));
			if(settings.has("IS_INTEGRATED") && settings.getBoolean("IS_INTEGRATED")) {
				try {
					JumpToHandler.testConnection(settings, doVersionCheck);
					productStatus = getErrorObject(SERVER_RUNNING);
				} catch(Exception e) {
					out.log(Level.INFO, "Error in Get Product Status testConnection:"+e.getMessage());
					// The exception message is the JSON text built in testConnection, so it is
					// turned back into a status object here.
					productStatus = new JSONObject(e.getMessage());
				}
			}else {
				productStatus =  getErrorObject(NOT_INTEGRATED);
			}

		}catch(Exception e) {
			out.log(Level.INFO, "Error in Get Product Status:"+e.getMessage());
		}

		return productStatus;
	}

	/**
	 * Returns resource keys, not message text; any code not listed here gives null.
	 */
	public static JSONObject getErrorObject(String errorCode) {
		try {
			if(errorCode.equals(SERVER_RUNNING)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.success", "ads.admin.integration_settings.message.server_up_running" , errorCode);
			}else if(errorCode.equals(NOT_INTEGRATED)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.product_not_integrated" , errorCode);
			}else if(errorCode.equals(CONNECT_EXCEPTION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.connect_refused" , errorCode);
			}else if(errorCode.equals(UNKNOWN_HOST_EXCEPTION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.unknown_host" , errorCode);
			}else if(errorCode.equals(FILE_NOT_FOUND_EXCEPTION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.context" , errorCode);
			}else if(errorCode.equals(MALFORMED_URL_EXCEPTION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.url_error" , errorCode);
			}else if(errorCode.equals(SSL_HANDSHAKE_EXCEPTION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.unsupported_protocol" , errorCode);
			}else if(errorCode.equals(SOCKET_EXCEPTION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.socket_exception" , errorCode);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static JSONObject getFormattedStatus(String severity, String statusMsg, String errorCode) {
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
	 * Collects display names of locally hosted products except the current one, and only the
	 * integrated ones when onlyIntegrated is true.
	 */
	public static JSONArray getIntegratedProductsDisplayName(boolean onlyIntegrated) {
		JSONArray productList = new JSONArray();
		try {
			JSONArray integratedProducts = JSONUtil.sortJSONArray(getProductSettingsWOP());

			for(int i = 0; i < integratedProducts.length(); i++) {
				JSONObject settings = integratedProducts.getJSONObject(i);
				// A missing IS_REMOTELY_HOSTED gives an empty string from optString, so such
				// products are left out.
				if(settings.has("DISPLAY_NAME") && settings.optString("IS_REMOTELY_HOSTED").equalsIgnoreCase("false")) {
					if(onlyIntegrated) {
						if(settings.has("IS_INTEGRATED") && settings.getBoolean("IS_INTEGRATED")) {
							productList.put(settings.getString("DISPLAY_NAME"));
						}
					} else {
						productList.put(settings.getString("DISPLAY_NAME"));
					}
				}
			}
		}catch(Exception e) {
			out.log(Level.INFO, "Exception in getIntegratedProductDetails"+e.getMessage());
		}
		return productList;
	}

	/**
	 * Each call schedules another periodic task and registers another shutdown hook.
	 */
	public static void initProductStatusListener() {
		startScheduleThread();
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				out.log(Level.INFO,"Shutting down test connection threads.");
				executor.shutdown();
				scheduleThread.shutdown();
				try {
					// The pool gets five seconds to finish running tests before running work is
					// interrupted.
					if(!executor.awaitTermination(5, TimeUnit.SECONDS)) {
						out.log(Level.INFO,"Server Status Scheduler Thread did not terminate in expected time");
						executor.shutdownNow();
						scheduleThread.shutdownNow();
					}
				} catch (InterruptedException ex) {
					out.log(Level.INFO,"Scheduler Termination interrupted.");
				} finally {
					executor.shutdownNow();
					scheduleThread.shutdownNow();
				}
				out.log(Level.INFO,"Shutdown Completed");
			}
		}));
	}

	public static JSONObject getTestConnectionData() throws JSONException {
		// Adds the current product's tag, set to "true", to the shared status object and returns
		// that same object.
		return statusObj.put(CommonUtil.getProductTagName(), "true");
	}

	/**
	 * Reports a change when the entry counts differ, or when a key both sides share has a
	 * different value ignoring case, e.g. "TRUE" versus "true" is not a change.
	 */
	public static boolean hasStatusChanged(JSONObject clientStatus) throws JSONException {
		boolean hasChanged = false;
		JSONObject serverStatus = getTestConnectionData();
		if(clientStatus.length() == serverStatus.length()) {
			for(Iterator it = clientStatus.keys() ; it.hasNext();) {
				String key = (String) it.next();
				// With equal counts, client keys the server lacks are not treated as a change.
				if(serverStatus.has(key)) {
					if(!serverStatus.getString(key).equalsIgnoreCase(clientStatus.getString(key))) {
						hasChanged = true;
						break;
					}
				}
			}
		} else {
			hasChanged = true;
		}
		return hasChanged;
	}

	/**
	 * Starts from the integrated product URLs, then adds a master and a slave URL for each row of
	 * the HA configuration table.
	 */
	public static void createProductURLs() {
		urlObj = IntegrationUtil.getIntergatedProductsURL();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSHAConfiguration",(Criteria) null);
			if(!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("ADSHAConfiguration");
				while(it.hasNext()) {
					Row row = (Row) it.next();
					Long productId = (Long) row.get("PRODUCT_ID");
					String productName = CommonUtil.getProductName(productId.toString());
					String tagName = CommonUtil.getProductTagName(productId);
					JSONObject temp = getProductSettings(productName);
					JSONObject settings = temp.getJSONObject(temp.names().getString(0));
					String protocol;
					int port;
					// For the running product, protocol and port come from product_detail.conf
					// under server.home rather than from the database.
					if (productId.intValue() == CommonUtil.getProductId().intValue()) {
					      String confFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "product_detail.conf";
					      Properties props = StartupUtil.getProperties(confFile);
					      protocol = props.getProperty("PROTOCOL");
					      port = Integer.parseInt(props.getProperty("PORT"));
					} else {
						protocol = settings.getString("PROTOCOL");
						port = settings.getInt("PORT");
					}
					// Master and slave share the protocol and port and differ only in host name.
					String masterURL = CommonUtil.constructURL(protocol,(String)row.get("MASTER_SERVER_NAME"), port).toString();
					String slaveURL = CommonUtil.constructURL(protocol,(String)row.get("SLAVE_SERVER_NAME"),port).toString();
					// With tag T, the keys are "T_MASTER_URL" and "T_SLAVE_URL".
					urlObj.put(tagName+"_MASTER_URL", masterURL);
					urlObj.put(tagName+"_SLAVE_URL", slaveURL);

				}
			}
		} catch(Exception e) {
			out.log(Level.INFO, "Exception occured while creating Products URL "+e.getMessage());
		}
	}

	/**
	 * Runs immediately and then every five seconds; each URL gets a 500 ms connect test on the
	 * pool.
	 */
	private static void startScheduleThread() {
		scheduleThread.scheduleAtFixedRate(new Runnable() {
			public void run() {
				createProductURLs();
				for (final Iterator<?> keys = urlObj.keys(); keys.hasNext();) {
					try {
						final String key = (String) keys.next();
						final String url = urlObj.optString(key);
						if (url != null) {
							connectionResult.submit(new Callable<JSONObject>() {
								public JSONObject call() throws JSONException {
									JSONObject connectionStatus = new JSONObject();
									// Each result is a one-key object that maps the URL's key to
									// whether the connection succeeded.
									return connectionStatus.put(key, testConnection(url, 500));
								}
							});
						}
					} catch(Exception ex) {
						out.log(Level.INFO, "Exception occured while fetching sevrer URL : "+ex.getMessage());
					}
				}
				JSONObject temp = new JSONObject();
				// Takes exactly as many results as URLs were submitted, and each take blocks until
				// one test finishes.
				for (int i = 0; i < urlObj.length(); ++i) {
					try {
						Future<JSONObject> future = connectionResult.take();
						JSONObject result = (JSONObject) future.get();
						String key = (String) result.keys().next();

						temp.put(key, result.getString(key));
					} catch (Exception e) {
						out.log(Level.INFO, "Exception occured during result Execution: "+e.getMessage());
					}
				}
				// The new statuses are assigned in one step rather than being filled into the
				// object that readers already hold.
				statusObj = temp;
			}
		}, 0, 5, TimeUnit.SECONDS);
	}
}
