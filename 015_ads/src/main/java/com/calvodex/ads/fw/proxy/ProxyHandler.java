/*
 * Stores, loads and tests the HTTP proxy, kept as at most one row of the ADSProxySettings table.
 * setProxySettings replaces that row from request parameters whose names match the table's
 * columns. getProxySettings reads the row back as a JSONObject keyed by column name.
 * testConnection opens a connection through a proxy described by such an object.
 */
package com.calvodex.ads.fw.proxy;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ProxyHandler {
	/**
	 * Success means only that connect() returned through the proxy to a fixed HTTP URL. A missing
	 * key (getString throws), a non-numeric PORT or any connection error comes out wrapped in a
	 * new Exception.
	 */
	public static void testConnection(JSONObject proxyServerProp)throws Exception{
		int status =0;
		try{
			String proxyHost = proxyServerProp.getString("SERVER_NAME");
			String mailPort = proxyServerProp.getString("PORT");
			String proxyUserName = proxyServerProp.getString("USER_NAME");
			String password = proxyServerProp.getString("PASSWORD");
			int proxyPort = Integer.parseInt(mailPort);
			SocketAddress addr = new InetSocketAddress(proxyHost, proxyPort);
			Proxy httpProxy = new Proxy(Proxy.Type.HTTP, addr);
			URLConnection urlConn = null;
			URL url = new URL("http://www.vendor.example");
			urlConn = url.openConnection(httpProxy);
			urlConn.connect();
		}catch(Exception e){
			throw new Exception(e);
		}
	}
	
	/**
	 * Returns null both when the table has no row and when the read fails. Only the first row is
	 * used, and columns whose value is null are left out of the JSON.
	 */
	public static JSONObject getProxySettings(){
		JSONObject proxySettings = null;
		DataObject dataObject;
		try{
			dataObject = CommonUtil.getPersistence().get("ADSProxySettings",(Criteria)null);
			if(!dataObject.isEmpty()){
				proxySettings = new JSONObject();
				Row row = dataObject.getFirstRow("ADSProxySettings");
				List<String> columns = row.getColumns();
				for(String col : columns)
				{
					if(row.get(col) != null){
						proxySettings.put(col,row.get(col));
					}
				}
			}
			
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return proxySettings;
	}
	
	public static void setProxySettings(HttpServletRequest request){
		DataObject dataObject;
		try{
			dataObject = CommonUtil.getPersistence().get("ADSProxySettings",(Criteria)null);	
			// The old rows are removed first, so a request with an empty or missing SERVER_NAME
			// clears the stored proxy.
			dataObject.deleteRows("ADSProxySettings",(Criteria)null);
			if(request.getParameter("SERVER_NAME") != null && !request.getParameter("SERVER_NAME").isEmpty()){
				Row row = new Row("ADSProxySettings");	
				List<String> columns = row.getColumns();
				for(String col : columns){
					if(request.getParameter(col) != null && !request.getParameter(col).isEmpty()){
						// Each non-empty parameter named like a column is converted to that
						// column's type. A value that cannot be converted throws, which skips the
						// update below.
						row.set(col, MetaDataUtil.convert(request.getParameter(col),row.getColumnType(col)));
					}
				}
				dataObject.addRow(row);
			}
			CommonUtil.getPersistence().update(dataObject);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
