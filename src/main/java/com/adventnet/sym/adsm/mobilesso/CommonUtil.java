/*
 * Loads product settings from conf/product.conf under the server.home system property and offers
 * helpers that turn lists or Properties into JSON text or write text to a servlet response. The
 * three getters each call getProductDetails and read one key, so they return null when the file or
 * key is absent. Each method catches its own exceptions, prints the stack trace and falls back to
 * an empty result.
 */
package com.adventnet.sym.adsm.mobilesso;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtil {
	public static String getProductName()
	{
		Properties productDetails = getProductDetails();
		return productDetails.getProperty("product.name");
	}
	
	public static String getBuildNumber()
	{
		Properties productDetails = getProductDetails();
		return productDetails.getProperty("product.build_number");
	}
	
	public static String getApplicationDomainName()
	{
		Properties productDetails = getProductDetails();
		return productDetails.getProperty("product.auth.domain.name");
	}
	private static Properties productDetails = null;
	public static Properties getProductDetails(){
		if(CommonUtil.productDetails != null)
		{
			return CommonUtil.productDetails;
		}
		// If the file is missing or cannot be read, this stays empty and every key lookup gives
		// null.
		Properties productDetails = new Properties();
		try {
			String fileHome = System.getProperty("server.home")+File.separator+"conf";
			File installFile = new File(fileHome+File.separator+"product.conf");
			if(installFile.exists()){
				productDetails.load(new FileInputStream(installFile));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return productDetails;
	}
	
	public static String getJSONString (ArrayList arr){
		String jsonString = "";
		try{
			JSONArray jsonArr = new JSONArray();
			for(int i =0;i < arr.size();i++){
				// Each element is stored as its toString text; a null element throws, and the
				// method then returns the empty string.
				jsonArr.put(arr.get(i).toString()); 
			}
			jsonString = jsonArr.toString();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return jsonString;
	}
	
	public static String getJSONString (Properties props){
		String jsonString = "";
		try{
			JSONObject jsonObj = new JSONObject();
			for(Enumeration e = props.keys();e.hasMoreElements();)
			{
				// A key that is not a String fails this cast, and the whole result becomes the
				// empty string.
				String key = (String)e.nextElement();
				jsonObj.put(key, props.get(key));
			}
			jsonString = jsonObj.toString();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return jsonString;
	}
	
	
	public static void setResponseText(HttpServletResponse response,String text)
	{
		try
		{
			PrintWriter out = response.getWriter();
			response.setContentType("text/html");
			out.println(text);
			// Closing the writer ends the response, so nothing more can be written after this
			// call.
			out.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
