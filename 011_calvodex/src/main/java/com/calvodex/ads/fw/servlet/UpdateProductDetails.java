/*
 * Handles a POST that registers, updates or removes this application's integration with another
 * product. doPost loads an optional listener class named in a product parameter, looks up the
 * product by name joined with its details, checks the caller as a super admin, and clears the
 * product's auth tokens. It then either removes the integration or saves connection details,
 * trusts the product URL, resets sync state, stores parent-app parameters and starts a background
 * thread that publishes existing data. Listener hooks wrap both branches, and the reply is
 * "Success" only when every step completes.
 */
package com.calvodex.ads.fw.servlet;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIConstants;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.integration.IntegrationChangeListener;
import com.calvodex.ads.fw.integration.ProductActivationHandler;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductAccessHostHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateProductDetails extends HttpServlet implements RestAPIConstants
{
	/**
	 * Shared by the servlet and the publisher thread, so thread output goes to the same log.
	 */
	protected static Logger out = Logger.getLogger("ADSLogger");
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Kept when the product is not found or any step throws; only a failed authentication
		// replaces it, with that error's code.
		String responseText="Failed";
		IntegrationChangeListener integChangeLis = null;
		
		try
		{
			String className = CommonUtil.getProductParamValue("INTEGRATION_CHANGE_LISTENER_IMPL");
			if(className != null)
			{
				Class<?> cc = Class.forName(className);
				integChangeLis = (IntegrationChangeListener)cc.newInstance();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try 
		{
			String productName = request.getParameter("INTEGRATED_PRODUCT_NAME");
			String updateType = request.getParameter("UPDATE_TYPE");
			
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSProducts");
			tableList.add("ADSProductDetails");

			// Left joins return the product row even before any details row exists, which the
			// null-safe row choice further down relies on.
			boolean[] isLeftJoins= new boolean[tableList.size()];
			Arrays.fill(isLeftJoins, true);

			DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList,isLeftJoins, c));
			// An unknown product name skips everything and the reply stays "Failed".
			if(!dO.isEmpty())
			{
				Row row = dO.getRow("ADSProducts");
				Long productId = (Long)row.get("PRODUCT_ID");
				
				try
				{
				isUserAuthenticated(request);
				}
				catch(Exception ex)
				{
					// The exception message is an error object's JSON, so its ERROR_CODE becomes
					// the reply; rethrowing lets the outer catch skip all later steps.
					responseText = (new JSONObject(ex.getMessage())).optString("ERROR_CODE",null);
					throw ex;
				}
				//remove access token
				ADSAuthTokenHandler.removeAllTokens(productId,null);
				if(updateType.equalsIgnoreCase("remove"))
				{
					removeProductIntegration(productName);
					if(integChangeLis != null)
					{
						integChangeLis.postRemove(request);
					}
				}
				else
				{
					if(integChangeLis != null)
					{
						integChangeLis.preUpdate(request);
					}
					String protocol = request.getParameter("PROTOCOL");
					// May differ from the HOST parameter; this chosen host is used for the trusted
					// URL and the stored row.
					String host = getReachableHostName(request);
					int port = Integer.parseInt(request.getParameter("PORT"));
					String context = request.getParameter("CONTEXT");
					
					//Integrated product activation
					if(request.getParameter("PRODUCT_ACTIVATION_DETAILS") != null)
					{
						JSONArray productActivationDetails = new JSONArray(request.getParameter("PRODUCT_ACTIVATION_DETAILS"));
						ProductActivationHandler.updateProductActivationDetails(productActivationDetails);
					}
					
					TrustStoreUtil.trustProductURL(CommonUtil.constructURL(protocol,host,port,context).toString());

					// Reuses the existing details row, or starts a new one when the join found
					// none.
					row = !dO.containsTable("ADSProductDetails")?new Row("ADSProductDetails"):dO.getRow("ADSProductDetails");
					row.set("PRODUCT_ID", productId);
					List<String> columns = row.getColumns();
					for(String col : columns)
					{
						// Every column with a same-named parameter is copied after conversion to
						// the column's type, such as PORT "8443" into its numeric column;
						// credentials are never stored in this row.
						if(request.getParameter(col) != null && !col.equalsIgnoreCase("USERNAME") && !col.equalsIgnoreCase("PASSWORD"))
							row.set(col, MetaDataUtil.convert(request.getParameter(col), row.getColumnType(col)));
					}
					// Set after the loop because the loop may have copied the raw HOST parameter.
					row.set("HOST", host);

					if(request.getParameter("IS_SINGLE_EXE") != null)
					{
						// Single-exe requests store the protocol in upper case, so "https" becomes
						// "HTTPS".
						row.set("PROTOCOL", row.get("PROTOCOL").toString().toUpperCase());
					}

					row.set("IS_REMOTELY_HOSTED", !CommonUtil.isSameHost(host));

					// The add-or-update choice mirrors the earlier row choice, keyed on the same
					// table check.
					if(!dO.containsTable("ADSProductDetails"))
						dO.addRow(row);
					else
						dO.updateRow(row);

					CommonUtil.getPersistence().update(dO);

					ServletContext sc = request.getSession().getServletContext();
					sc.setAttribute("IS_PRODUCT_INTEGRATED",true);

					String canResetLogs = request.getParameter("RESET_DB_SYNC_LOG");
					// Boolean.parseBoolean is true only for "true" in any case, so a given value
					// such as "false" or "yes" keeps the log.
					if(canResetLogs == null || Boolean.parseBoolean(canResetLogs))
					{
						DBSyncLogHandler.resetLog();
					}
					ExistingDataPublisher existingDataPublisher = new ExistingDataPublisher(productId);
					// Publishing runs on its own thread, so the reply can go out before it
					// finishes.
					existingDataPublisher.start();
					
					String eventIndex = request.getParameter("EVENT_INDEX");
					// A missing EVENT_INDEX defaults to "0".
					eventIndex = eventIndex==null?"0":eventIndex;
					DBSyncModulesContainer.storeSubscriptionDetails(productId.toString(),eventIndex);
					
					// Parent-app values are saved under this application's own product id, not the
					// integrated product's.
					if(request.getParameter("IS_SINGLE_EXE")==null)
					{
						String parentAppName = null;
						if(request.getParameter("PARENT_APP") != null)
						{
							// Saved whenever PARENT_APP is present, even if PARENT_JUMPTO_URL is
							// absent.
							CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "PARENT_JUMPTO_URL", request.getParameter("PARENT_JUMPTO_URL"));
							if(request.getParameter("PARENT_ACTIVATION_URL") != null)
							{
								CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "PARENT_ACTIVATION_URL", request.getParameter("PARENT_ACTIVATION_URL"));
							}
							CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "PARENT_APP", request.getParameter("PARENT_APP"));
							
							parentAppName = request.getParameter("PARENT_APP");
							CommonUtil.setParentProductId(CommonUtil.getProductId(parentAppName));
						}

						if(request.getParameter("PARENT_APP_SEQNO") != null)
						{
							CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "PARENT_APP_SEQNO", request.getParameter("PARENT_APP_SEQNO"));
						}

						if(request.getParameter("PARENT_APP_LOCALE") != null)
						{
							CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "PARENT_APP_LOCALE", request.getParameter("PARENT_APP_LOCALE"));	
						}
						
						StartupUtil.addParentProduct(CommonUtil.getProductTagName(CommonUtil.getProductId(productName)));
					}
					else
					{
						// In single-exe mode the product is marked unavailable in discovery
						// instead of being recorded as a parent.
						DBUtil.updateColumn("ADSProductDiscovery", new Criteria(Column.getColumn("ADSProductDiscovery", "PRODUCT_ID"), CommonUtil.getProductId(productName), 0), "IS_AVAILABLE", false);
						CommonUtil.updateIntegratedProduct(productId,CommonUtil.getProductName());
					}

					if(integChangeLis != null)
					{
						integChangeLis.postUpdate(request);
					}
				}
				// Reached by both remove and update, after the branch completes without error.
				com.calvodex.ads.fw.security.SecurityManager.resetAllowedDomainValues();
				CommonUtil.storeProductDetails();
				responseText="Success";
			}

		}
		catch(Exception e)
		{
			out.log(Level.INFO, "Exception in UpdateProductDetails:",e);
		}
		CommonUtil.setResponseText(response,responseText);
	}

	/**
	 * Returns normally only for a super admin; otherwise throws an exception whose message is an
	 * error object's JSON, which doPost reads for its ERROR_CODE. The domain is the application's
	 * own unless isProductUser is given and not "true", then the domainName parameter is used
	 * instead. The authenticator is the class named in a product parameter, or the default one.
	 */
	protected void isUserAuthenticated(HttpServletRequest request) throws Exception 
	{
		String userName = request.getParameter("USERNAME");
		String domainName = CommonUtil.getApplicationDomainName();
		if(request.getParameter("isProductUser")!=null && !Boolean.parseBoolean(request.getParameter("isProductUser"))){
			domainName = request.getParameter("domainName");
		}
		String hostName = request.getParameter("HOST");
		String remoteAddress = request.getRemoteAddr();
		String authenticatorClass = CommonUtil.getProductParamValue("PRODUCT_AUTHENTICATION_CLASS");
		ADSProductAuthenticator authenticator=null;
		if(authenticatorClass == null)
		{
			authenticator = new ADSProductAuthenticator();
		}
		else
		{
			authenticator = (ADSProductAuthenticator)Class.forName(authenticatorClass).newInstance();
		}
		
		// An empty or missing user name fails before any credential check is made.
		if(userName==null || userName.equalsIgnoreCase(""))
		{
			throw new Exception(ADSErrorHandler.getErrorObject("00007").toString());
		}	

		String password=request.getParameter("PASSWORD");
		boolean result=authenticator.isSuperAdmin(userName, password, domainName,false);
		if(!result)
		{
			throw new Exception(ADSErrorHandler.getErrorObject("00004000").toString());
		}
		return;
	}

	/**
	 * Publishes existing data for one product off the request thread; failures reach only the log.
	 */
	private static class ExistingDataPublisher extends Thread
	{
		private Long productId;

		public ExistingDataPublisher(Long productId)
		{
			this.productId = productId;
		}

		public void run()
		{
			out.log(Level.INFO, "Started publishing existing events");
			try
			{
				DBSyncModulesContainer.publishExistingData(productId,true);
			}
			catch(Exception e)
			{
				// Only the message is logged, and the completion line below is written even after
				// a failure.
				out.log(Level.INFO,"Problem in UpdateProductDetails:ExistingDataPublisher:run():"+e.getMessage());
			}
			out.log(Level.INFO, "Completed publishing existing data");
		}
	}

	/**
	 * Resets subscription and distribution for the integrated product's detail ids, then deletes
	 * details rows matching either the product id or the integrated product name. It also removes
	 * the parent product entry and deletes product hosts. Any failure propagates to doPost, which
	 * leaves the reply at "Failed".
	 */
	public void removeProductIntegration(String productName) throws Exception 
	{
		Long productId = CommonUtil.getProductId(productName);
		ArrayList<Long> productIds = CommonUtil.getIntegratedProductDetailsID(productName);
		DBSyncModulesContainer.resetSubscription(productIds);
		DBSyncModulesContainer.resetDistribution(productIds);
		Criteria cri = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0);
		cri = cri.or(new Criteria(Column.getColumn("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"), productName, 0));
		CommonUtil.getPersistence().delete(cri);
		
		//delete from core properties.
		StartupUtil.removeParentProduct(CommonUtil.getProductTagName(CommonUtil.getProductId(productName)));
		
		//delete from product hosts.
		ProductAccessHostHandler.deleteProductHosts(null);
	}
	
	/**
	 * Returns HOST unless HOST_NAMES is given; then HostVerifier picks from that JSON array, and
	 * any failure there falls back to HOST. A non-numeric PORT throws before the try, so the
	 * caller gets that exception.
	 */
	public String getReachableHostName(HttpServletRequest request) throws Exception
	{
		String protocol = request.getParameter("PROTOCOL");
		String host = request.getParameter("HOST");
		int port = Integer.parseInt(request.getParameter("PORT"));
		String context = request.getParameter("CONTEXT");
		
		try
		{
			String hostNames = request.getParameter("HOST_NAMES");
			if(hostNames == null)
			{
				return host;
			}
			return HostVerifier.getReachableHostName(protocol, host, port, context, new JSONArray(hostNames));
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "Unable to get reachable host name from HOST_NAMES",e.getMessage());
			return host;
		}
	}
}
