/*
 * Reads, writes and tests the proxy configuration. The settings live in a single row of the
 * ADSProxySettings table: getProxySettings copies that row's non-null columns into a JSONObject,
 * and setProxySettings either deletes the stored settings or fills the existing row, or a new one,
 * from a JSONObject whose keys are column names. The request overload gathers the four form fields
 * and passes them to the JSONObject overload. testConnection builds an HTTP proxy from the given
 * host and port, and it reports failure only by throwing.
 */
package com.calvodex.ads.fw.proxy;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ProxyHandler {
	
	
	private static Logger out = Logger.getLogger("ADSLogger");
	

	
	/**
	 * Any failure, whether a missing key, a non-numeric PORT or a failed connection, is rethrown
	 * wrapped in a plain Exception, so returning normally is the only sign of success.
	 */
	public static void testConnection(JSONObject proxyServerProp) throws Exception{
		int status =0; 
		try{
			String proxyHost= proxyServerProp.getString("SERVER_NAME");
			String mailPort=proxyServerProp.getString("PORT");
			// fail early when credentials are missing
			proxyServerProp.getString("USER_NAME");
			proxyServerProp.getString("PASSWORD");
			// USER_NAME and PASSWORD are only checked for presence above; the connection below
			// goes through the proxy using just the host and this port.
			int proxyPort =Integer.parseInt(mailPort);
			SocketAddress addr =new InetSocketAddress(proxyHost,proxyPort);
			
			final Proxy httpProxy = new Proxy(Proxy.Type.HTTP, addr);
			URLConnection urlConn =null;
			URL url= new URL("http://www.proxycheck.example");
			urlConn = url.openConnection(httpProxy);
			urlConn.connect();
		}
		catch(Exception e){
			
			throw new Exception(e);
		}
	}
	
		
	/**
	 * <CODE>getProxySettings()</CODE> returns JSONObject containing
	 * proxy settings
	 * @return JSONObject
	 */
	public static JSONObject getProxySettings(){
		JSONObject proxySettings = new JSONObject();
		try
		{
			String query="ADSProxySettings";			
			DataObject dO = CommonUtil. getPersistence().get(query, (Criteria)null);
			// When the table has no row, or when any exception is caught and logged below, the
			// caller gets an empty JSONObject.
			if(!dO.isEmpty())
			{
				proxySettings = new JSONObject();
				Row row = dO.getFirstRow("ADSProxySettings");
				List<String> columns = row.getColumns();
				for (String col: columns)
				{
					if(row.get(col) != null)
					{
						proxySettings.put(col , row.get(col));
					}
				}
			}
		}
		catch (Exception ex)
		{
			out.log(Level.INFO," ",ex);
		}
		return proxySettings;
	}

	/**
	 * <CODE>setProxySettings()</CODE> method is for
	 * setting proxy settings
	 * @param request
	 */
	public static void setProxySettings(HttpServletRequest request)
	{
		try
		{
			JSONObject proxySettings = new JSONObject();
			// org.json drops a key that is put with a null value, so a request parameter that is
			// missing leaves its key out of the object.
			proxySettings.put("SERVER_NAME", request.getParameter("SERVER_NAME"));
			proxySettings.put("PORT", request.getParameter("PORT"));
			proxySettings.put("USER_NAME", request.getParameter("USER_NAME"));
			proxySettings.put("PASSWORD", request.getParameter("PASSWORD"));			
			ProxyHandler.setProxySettings(proxySettings);
		}
		catch (Exception ex)
		{
			out.log(Level.INFO," ",ex);
		}
	}

	/**
	 * <CODE>setProxySettings()</CODE> method is for
	 * setting proxy settings; an empty SERVER_NAME removes them
	 * @param proxySettings
	 */
	public static void setProxySettings(JSONObject proxySettings,boolean...flags)
	{
		try
		{
			// optString returns "" for an absent key too, so settings with no SERVER_NAME at all
			// also clear the stored row.
			if (proxySettings.optString("SERVER_NAME").equals(""))
			{
				Criteria c = new Criteria(Column.getColumn("ADSProxySettings","UNIQUE_ID"), null, 1);
				CommonUtil.getPersistence(flags).delete(c);
			}
			else
			{
				DataObject dO=CommonUtil.getPersistence(flags).get("ADSProxySettings", (Criteria)null);
				// Only the first row is ever read or written, so the table is treated as holding a
				// single settings row.
				Row row = (!dO.isEmpty())? dO.getFirstRow("ADSProxySettings") : new Row("ADSProxySettings");
				List<String> columns = row.getColumns();
				for (String col: columns)
				{
					// Columns absent from the JSON keep their stored value. The strings "null" and
					// "" both clear the column, and any other string is converted to that column's
					// type.
					if (proxySettings.has(col))
					{
						if (proxySettings.getString(col).equals("null") || proxySettings.getString(col).equals(""))
						{
							row.set(col, null);
						}
						else
						{
							row.set(col, MetaDataUtil.convert(proxySettings.getString(col), row.getColumnType(col)));
						}
					}
				}

				// An existing row is updated in place; when the table was empty, the new row is
				// added instead.
				if(!dO.isEmpty())
				{
					dO.updateRow(row);
					CommonUtil.getPersistence(flags).update(dO);
				}
				else
				{
					dO.addRow(row);
					CommonUtil.getPersistence(flags).add(dO);
				}
			}
		}
		catch (Exception ex)
		{
			out.log(Level.INFO," ",ex);
		}
	}
	
}
