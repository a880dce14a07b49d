/*
 * Handles a POST that records another product's integration details. The caller must pass
 * isUserAuthenticated, and then verifyUpdateRequest, which calls back the caller's handshake-key
 * API found through getAPIURL. Only after both pass does it write request parameters into that
 * product's ADSProductDetails row. On success it sets the context attribute IS_PRODUCT_INTEGRATED
 * to true and answers "Success". Every other outcome answers "Failed".
 */
package com.calvodex.ads.fw.servlet;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIConstants;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdateProductDetails extends HttpServlet implements RestAPIConstants {
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Stays "Failed" unless every step below completes; an exception anywhere, or an unknown
		// product, leaves it unchanged.
		String responseText = "Failed";
		try {
			// && short-circuits, so the outbound handshake call is made only for a caller that has
			// already authenticated.
			if(isUserAuthenticated(request) && verifyUpdateRequest(request)) {
				String productName = request.getParameter("INTEGRATED_PRODUCT_NAME"); 
				Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),productName,0);
				List<String> tableList = new ArrayList<String>();
				tableList.add("ADSProducts");
				tableList.add("ADSProductDetails");
				// Left joins keep the ADSProducts row in the result even when the product has no
				// ADSProductDetails row yet.
				boolean[] isLeftJoins = new boolean[tableList.size()];
				Arrays.fill(isLeftJoins,true);

				DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
				if(!dO.isEmpty()) {
					Row row = dO.getRow("ADSProducts");
					Long productId = (Long) row.get("PRODUCT_ID");
					// Reuses the existing details row or starts a new one; PRODUCT_ID is set in
					// both cases so a new row points at its product.
					row = (!dO.containsTable("ADSProductDetails")) ? new Row("ADSProductDetails") : dO.getRow("ADSProductDetails");
					row.set("PRODUCT_ID", productId);
					List<String> columns = row.getColumns();
					// Only column names of the details table are read from the request, so other
					// parameters are ignored. A column absent from the request keeps its stored or
					// default value. Each string is converted to the column's type, and a failed
					// conversion throws, leaving "Failed".
					for(String col : columns) {			
						if(request.getParameter(col) != null) {
							row.set(col, MetaDataUtil.convert(request.getParameter(col),row.getColumnType(col)));
						}
					}
					// Repeats the containsTable test from above to choose insert or update for the
					// same row.
					if(!dO.containsTable("ADSProductDetails")) {
						dO.addRow(row);
					} else {
						dO.updateRow(row);
					}
					CommonUtil.getPersistence().update(dO);
					// Kept in the servlet context, so the flag is shared by all sessions of the
					// application.
					request.getSession().getServletContext().setAttribute("IS_PRODUCT_INTEGRATED", true);
					responseText = "Success";
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		CommonUtil.setResponseText(response, responseText);
	}
	
	private boolean verifyUpdateRequest(HttpServletRequest request){
		StringBuilder url = new StringBuilder();
		try{
			url.append(request.getParameter("PROTOCOL"));
			url.append("://");
			url.append(request.getParameter("HOST"));
			url.append(":");
			url.append(request.getParameter("PORT"));
			String context = request.getParameter("CONTEXT");
			if(context != null && !context.equals("")){
				url.append("/");
				url.append(context);
			}
			url.append(getAPIURL(request.getParameter("INTEGRATED_PRODUCT_NAME"),"HSKEY_AUTHENTICATOR"));
			// A missing HANDSHAKE_KEY makes encode throw; that, or any connection failure, is
			// caught below and reported as false.
			String params = new StringBuilder().append("PRODUCT_NAME=").append(URLEncoder.encode(CommonUtil.getProductName())).append("&").append("HANDSHAKE_KEY").append("=").append(URLEncoder.encode(request.getParameter("HANDSHAKE_KEY"))).toString();
			String result = RestAPIUtil.getConnectionResult(url.toString(), params);
			
			// The comparison ignores case, so "SUCCESS" also verifies the request.
			if(!result.equalsIgnoreCase("Success")){
				return false;
			}else{
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Without a USERNAME, the request passes only if both HOST and the remote address are the same
	 * host and no X-Forwarded-For header is present. With one, super-admin credentials are checked
	 * by the authenticator class configured as PRODUCT_AUTHENTICATION_CLASS, or by the default
	 * class when none is set.
	 */
	private static boolean isUserAuthenticated(HttpServletRequest request) throws Exception {
		String userName = request.getParameter("USERNAME");
		if(userName == null || userName.equals("")) {
			return CommonUtil.isSameHost(request.getParameter("HOST")) && CommonUtil.isSameHost(request.getRemoteAddr()) && request.getHeader("X-Forwarded-For") == null;
		}
		String authenticatorClass = CommonUtil.getProductParamValue("PRODUCT_AUTHENTICATION_CLASS");
		ADSProductAuthenticator authenticator = authenticatorClass == null ? new ADSProductAuthenticator() : (ADSProductAuthenticator)Class.forName(authenticatorClass).newInstance();
		return authenticator.isProductSuperAdmin(userName, request.getParameter("PASSWORD"));
	}
	
	/**
	 * Loads the product with its API rows, then picks the row whose API_NAME matches. Any
	 * exception during the lookup is replaced by one carrying a fixed message, and the original
	 * cause is not kept.
	 */
	private static String getAPIURL(String productName, String apiName) throws Exception
	{
		String apiUrl = null;
		try	{
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSProducts");
			tableList.add("ADSProductAPIs");
			
			DataObject dO = CommonUtil.getPersistence().get(tableList,c);
			
			c = new Criteria(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, 0);
			Row apiRow = dO.getRow("ADSProductAPIs", c);
			apiUrl = (String)apiRow.get("API_URL");
		}
		catch (Exception e) {
			throw new Exception("00000006");
		}
		return apiUrl;
	}	
}
