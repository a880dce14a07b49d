package com.adventnet.sym.adsm.common.webclient.util;

import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * This class contains sharable methods for URL manipulation
 *
 */

public class URLUtil {

	/**
	 * Splits on backslashes and form-encodes each segment. Empty segments are dropped, so a
	 * leading or doubled backslash is lost. For example, "my dir\x y" becomes "my+dir\x+y".
	 */
	public static String getURLEncodedPath(String path) {
		StringBuffer newPath = new StringBuffer("");
		StringTokenizer token = new StringTokenizer(path, "\\");
		while (token.hasMoreElements()) {
			String dir = (String) token.nextElement();
			if (newPath.length() > 0) {
				newPath.append("\\");
			}
			newPath.append(URLEncoder.encode(dir));
		}
		return newPath.toString();
	}
	/**
	 * Utility method to convert string to jscript equivalent of encodeURIComponent
	 * @param - data
	 * @return - encoded data
	 */
	public static String encodeURIComponent(String data)
	{
		 return encodeURIComponent(data, null);		 			
	}
		
	/**
	 * Utility method to convert string to jscript equivalent of encodeURIComponent
	 * @param - data, charSet
	 * @return - encoded data
	 */
	
	public static String encodeURIComponent(String data, String charSet)
	{		 
		if (data == null)
		{
			return null;
		}
		int length = data.length();		
		String output = new String("");
		try
		{
			if (charSet == null || charSet.equals(""))
			{
				charSet = "UTF-8";
			}
			// URLEncoder produces form encoding. The replacements below turn it into
			// encodeURIComponent output, for example "a b!" becomes "a%20b!", and they are applied
			// only for UTF-8.
			output = URLEncoder.encode(data, charSet);
			
			if(charSet.equalsIgnoreCase("UTF-8"))
			{
				output = output.replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");			
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			//eat the exception and return an empty string
		}
		// An unsupported charset returns "", while null input returns null.
		return output;		 			
	}
	
}
