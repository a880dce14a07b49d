/*
 * Keeps this product's integration records consistent with the other products it is integrated
 * with. restoreProductIntegration asks the parent product over REST whether it still counts this
 * product as integrated, and clears the local integration rows if it does not. getProductDetails
 * supplies the stored settings that the integration checks compare sequence ids against. The file
 * also reads product URLs and discovers locally installed products. It caches one flag recording
 * whether every integrated product uses https; resetProductsDetailsCache clears it so the next
 * cached read queries again.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.version.VersionManager;
import com.calvodex.ads.startup.util.RegistryUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class IntegrationUtil
{
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Null means no cached answer. areIntegratedProductsUsingHttps(true) returns the cached value,
	 * and resetProductsDetailsCache sets it back to null.
	 */
	private static Boolean isIntegratedProductsUsingHttps = null;

    public static void restoreProductIntegration()
    {
		String productName = CommonUtil.getProductName();
		String parentAppName = CommonUtil.getParentAppName();
		// Runs only when a parent app is set and differs from this product, so a standalone
		// product or the parent itself skips the REST call.
		if (parentAppName == null || productName.equalsIgnoreCase(parentAppName))
		{
			return;
		}
        boolean isProductRemoved = false;
		try
		{
			JSONObject parentDetails = getProductDetails(parentAppName);
			// Only a parent recorded as integrated is asked. isProductIntegrated defaults to true
			// on any error, so an unreachable parent never triggers removal.
			if (parentDetails.has("IS_INTEGRATED") && parentDetails.getBoolean("IS_INTEGRATED"))
			{
				isProductRemoved = !isProductIntegrated(parentAppName);
			}
			if (isProductRemoved)
			{
				IntegrationUtil.removeIntegrationDetails(parentAppName);
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Exception in restoreProductIntegration :"+e.getMessage());
		}
    }

	public static void notifyLocalHostIntegration()
	{
		// Each comma-separated tag names a product to call; a failure for one tag is logged and
		// the loop moves on to the next.
		String productToBeNotified = CommonUtil.getProductParamValue("AUTO_INTEGRATION_NOTIFY_PRODUCTS","");
		String[] products = productToBeNotified.split(",");
		for (int i=0;i< products.length;i++)
		{
			try
			{
				String guid = (String) DBUtil.getColumnValue("ADSProductInfos", "GUID", new Criteria(Column.getColumn("ADSProductInfos", "PRODUCT_ID"), CommonUtil.getProductIdByTagName(products[i]), QueryConstants.EQUAL));
				String installLocation = RegistryUtil.getInstalledLocation(guid);
				if (installLocation != null)
				{
					// Stays true when the product's conf has no PORT. Only a response of exactly
					// "false" (case ignored) turns it off, and the result is only logged.
					boolean isProductIntegrated = true;
					String productDetailFile = installLocation.trim() + File.separator + "conf" + File.separator + "product_detail.conf";
					String port = StartupUtil.getProductDetails("PORT", productDetailFile);
					if (port != null)
					{
						Properties properties = new Properties();
						properties.setProperty("PRODUCT_SEQ_ID", CommonUtil.getProductParamValue("PRODUCT_SEQ_NO"));
						properties.setProperty("PRODUCT_NAME", URLEncoder.encode(CommonUtil.getProductName()));
						properties.setProperty("method", "post");
						StringBuilder url = new StringBuilder();
						url.append(StartupUtil.getProductDetails("PROTOCOL", productDetailFile));
						url.append("://");
						url.append(InetAddress.getLocalHost().getHostName());
						url.append(":");
						url.append(port);
						url.append("/servlet/CheckProductIntegration");
						RestAPI api =  new RestAPI();
						api.execute(url, properties);
						isProductIntegrated = !api.getResponseText().equalsIgnoreCase("false");
					}
					if (isProductIntegrated)
					{
						out.log(Level.INFO,"isProductIntegrated "+isProductIntegrated);
					}
				}
			}
			catch (Exception e)
			{
				out.log(Level.INFO, "Exception in notifyLocalHostIntegration :"+e.getMessage());
			}
		}
	}

	public static void removeIntegrationDetails(String parentAppName)
	{
		try
		{
			// Deletes the parent's row from ADSProductDetails, then both parent params, then all
			// access hosts. An exception stops the remaining steps.
			Criteria cri = new Criteria(Column.getColumn("ADSProductDetails","INTEGRATED_PRODUCT_NAME"),parentAppName,QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(cri);
			cri = new Criteria(Column.getColumn("ADSProductParams","PARAM_NAME"),"PARENT_APP",QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(cri);
			cri = new Criteria(Column.getColumn("ADSProductParams","PARAM_NAME"),"PARENT_APP_SEQNO",QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(cri);
			// A null id deletes access hosts for every product, then re-adds this product's own
			// current hosts.
			ProductAccessHostHandler.deleteProductHosts(null);
		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Exception in removeIntegrationDetails :"+e.getMessage());
		}
	}


	public static JSONObject getProductDetails(String productName)
	{
		JSONObject productDetails = new JSONObject();
		try
		{
			// The settings object is keyed by something that is not known here, so the loop keeps
			// only the last key's value. With no keys, key stays null, the lookup throws, and the
			// empty object is returned.
			JSONObject details = JumpToHandler.getProductSettings(productName);
			Iterator it = details.keys();
			String key = null;
			while(it.hasNext())
			{
				key = (String) it.next();
			}
			productDetails = details.getJSONObject(key);
		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Exception in getProductDetails :"+e.getMessage());
		}
		return productDetails;

	}

	/**
	 * Defaults to true, so a failed call or any answer other than "false" counts as still
	 * integrated.
	 */
	public static boolean isProductIntegrated(String productName)
	{
		boolean isProductIntegrated = true;
		try
		{
			Properties properties = new Properties();
			String productSeqId = CommonUtil.getProductParamValue("PRODUCT_SEQ_NO");
			properties.setProperty("PRODUCT_SEQ_ID", productSeqId);
			RestAPI api =  new RestAPI();
			api.execute(CommonUtil.getProductId(productName), "CHECK_PRODUCT_INTEGRATION", properties);
			isProductIntegrated = !api.getResponseText().equalsIgnoreCase("false");
		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Exception in isProductIntegrated :"+e.getMessage());
		}
		return isProductIntegrated;
	}

    /**
     * This method is used to check if the product is integrated or not based on given sequenceId and given productName.
     *
     * @param productName whose integration settings should be retrieved.
     * @param sequenceId, which should be matched with the one in DB.
     * @return boolean <code>true</code> if sequence number matches (which is passed as parameter), <code>false</code> if not.
     */
	public static boolean isIntegratedProduct(String productName, String sequenceId)
	{
		boolean isProductIntegrated = false;
		JSONObject integrationSettings = getProductDetails(productName);
		if (integrationSettings.has("SEQUENCE_ID"))
		{
			// Compared case-insensitively; a stored SEQUENCE_ID that is missing or not matching
			// gives false. A null sequenceId argument throws.
			String productSequenceId = integrationSettings.optString("SEQUENCE_ID", null);
			if (sequenceId.equalsIgnoreCase(productSequenceId))
			{
				isProductIntegrated = true;
			}
		}
		return isProductIntegrated;
	}

	/**
	* This method is responsible to get the corresponding product from DB for productSettings and returns true if product is matched .
	* returns true if exception occured or if the product Settings and ADSProductDetails sequence numbers match
	 *
	 * @param productSettings
	 * @return <code>true</code> if the product is considered integrated
	 */
	public static boolean isIntegratedProduct(JSONObject productSettings)
	{
		try
		{
			Long productId = productSettings.getLong("PRODUCT_ID");
			String productName = CommonUtil.getProductName(productId.toString());
			String url = CommonUtil.constructURL(productSettings).toString();
			// When the local settings have no SEQUENCE_ID, the check is skipped and the method
			// ends with true.
			JSONObject integrationSettings = IntegrationUtil.getProductDetails(productName);
			if (integrationSettings.has("SEQUENCE_ID"))
			{
				JSONObject versionDetails = productSettings.optJSONObject("VERSION_DETAILS");
				if (versionDetails == null)
				{
					// version details are not verified. So connect to other product and get details. 
					try
					{
						Properties props = new Properties();
						props.put("USERNAME", productSettings.optString("USERNAME"));
						props.put("PASSWORD", productSettings.optString("PASSWORD"));
						versionDetails = VersionManager.getProductVersion(productId, new StringBuilder(url), props);
					}
					catch (Exception e)
					{
						out.log(Level.INFO, "Unable to get productSequence number :"+productName);
					}
				}
				// If the version fetch failed, versionDetails is still null here; the exception
				// reaches the outer catch and the result is true.
				String productSequenceId = versionDetails.optString("PRODUCT_SEQ_NO", null);
				String sequenceId = integrationSettings.optString("SEQUENCE_ID", null);
				// A remote response without PRODUCT_NAME is treated as unverifiable and accepted
				// as integrated.
				if (!versionDetails.has("PRODUCT_NAME"))
				{
					return true;
				}
				if (sequenceId.equalsIgnoreCase(productSequenceId))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Exception in isIntegratedProduct:"+e.getMessage());
		}
		return true;
	}

	public static boolean validateProductSettings(JSONObject productSettings)
	{
		boolean status = false;
		try
		{
			// All four of PRODUCT_ID, HOST, PORT and PROTOCOL must match one stored row. A missing
			// PRODUCT_ID or PORT throws and leaves the result false.
			Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productSettings.getLong("PRODUCT_ID"), QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSProductDetails", "HOST"), productSettings.optString("HOST", null), QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("ADSProductDetails", "PORT"), productSettings.getInt("PORT"), QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("ADSProductDetails", "PROTOCOL"), productSettings.optString("PROTOCOL"), QueryConstants.EQUAL));
			if (CommonUtil.getPersistence().get("ADSProductDetails", c).isEmpty())
			{
				status =  false;
			}
			else
			{
				status = true;
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO," ",e.getMessage());
		}
		return status;
	}
	
    /**
     * @return JSONObject mapping product tag names to their URLs
	 *
     */
	public static JSONObject getIntergatedProductsURL()
	{
		String table = "ADSProductDetails";
		String protocol = null;
		String host = null;
		int port = 0;
		String url = null;
		String tagName = null;
		JSONObject urlObj = new JSONObject();
		try
		{
			DataObject dO = CommonUtil.getPersistence().get(table, (Criteria) null);
			Iterator it = dO.getRows(table);
			Row productRow = null;
			while(it.hasNext())
			{
				productRow = (Row) it.next();
				protocol = (String) productRow.get("PROTOCOL");
				host = (String) productRow.get("HOST");
				port = (int) productRow.get("PORT");
                tagName = CommonUtil.getProductTagName((Long) productRow.get("PRODUCT_ID"));

				url = CommonUtil.constructURL(protocol, host, port).toString();
                urlObj.put(tagName, url);
            }
		}
        catch (Exception e)
		{
			out.log(Level.INFO, "Exception in getIntergatedProductsURL : ",e.getMessage());
		}
		return urlObj;
	}
	
	public static void resetProductsDetailsCache()
	{
		isIntegratedProductsUsingHttps = null;
	}

	public static boolean areIntegratedProductsUsingHttps()
	{
		// Always queries the database, though the result still refreshes the cache.
		return areIntegratedProductsUsingHttps(false);
	}

	public static boolean areIntegratedProductsUsingHttps(boolean checkFromCache)
	{
		if (checkFromCache && isIntegratedProductsUsingHttps != null)
		{
			return isIntegratedProductsUsingHttps;
		}
		
		try
		{
			// Looks for any integrated product whose protocol is http. Finding one caches false;
			// otherwise the method falls through and caches true.
			Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails", "PROTOCOL"), "http", QueryConstants.EQUAL, false);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSProductDetails", "IS_INTEGRATED"), true, QueryConstants.EQUAL));
			Iterator iterator = DBUtil.getRows("ADSProductDetails", criteria);
			if (iterator != null)
			{
				isIntegratedProductsUsingHttps = false;
				return isIntegratedProductsUsingHttps;
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Error in areIntegratedProductsUsingHttps "+e.getMessage());
			// A query failure answers false without touching the cache, so a later cached call
			// queries again.
			return false;
		}

		isIntegratedProductsUsingHttps = true;
		return isIntegratedProductsUsingHttps;
	}

	/**
	 * Updates availability of products by checking the default installation locations.
	 */
	public static void discoverLocalProducts()
	{
		try
		{
			// Only products not yet marked available are checked. Products already integrated, and
			// this product itself, are skipped.
			Criteria criteria = new Criteria(Column.getColumn("ADSProductDiscovery", "IS_AVAILABLE"), false, QueryConstants.EQUAL);
			Iterator rows = DBUtil.getRows("ADSProductDiscovery", criteria);
			while (rows != null && rows.hasNext())
			{
				Row row = (Row) rows.next();
				Long productId = (Long) row.get("PRODUCT_ID");
				try
				{
					if (!CommonUtil.isProductIntegrated(productId) && !CommonUtil.isSameProduct(productId))
					{
						String productGuid = (String) DBUtil.getColumnValue("ADSProductInfos", "GUID", new Criteria(Column.getColumn("ADSProductInfos", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
						String installLocation = RegistryUtil.getInstalledLocation(productGuid);
						// A product with no registry install location stays unavailable and is
						// checked again on the next run.
						if (installLocation != null)
						{
							String confLocation = installLocation.trim() + File.separator + "conf" + File.separator + "product_detail.conf";
							HashMap<String, String> columnDetails = new HashMap<String, String>();
							columnDetails.put("PORT", StartupUtil.getProductDetails("PORT", confLocation));
							columnDetails.put("PROTOCOL", StartupUtil.getProductDetails("PROTOCOL", confLocation));
							columnDetails.put("IS_AVAILABLE", "true");
							// Copies PORT and PROTOCOL from the installed product's own conf file
							// and marks the row available.
							DBUtil.updateColumns("ADSProductDiscovery", new Criteria(Column.getColumn("ADSProductDiscovery", "PRODUCT_ID"), productId, QueryConstants.EQUAL), columnDetails);
						}
					}
				}
				catch (Exception e)
				{
					// Caught per row, so one product's failure does not stop discovery of the
					// others.
					out.log(Level.SEVERE, "Problem in updating discovery details for "+CommonUtil.getProductName(productId));
				}
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Exception in discoverLocalProducts() ", e);
		}
	}
}
