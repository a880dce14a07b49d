/*
 * Resolves a product's download URL by reading productURLs.conf from the conf folder under the
 * server.dir system property, returning null when the key, the file or the product name is
 * missing.
 */
package com.calvodex.ads.server.common;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class DownloadManager
{
	
	public static String getDownloadUrl(String productName) throws Exception
	{
		
		String downloadUrl = null;
		FileInputStream fis = null;
		try
		{
			String filePath = System.getProperty("server.dir")+File.separator+"conf"+File.separator+"productURLs.conf";
			Properties dbPro = new Properties();
			fis = new FileInputStream(new File(filePath));
			dbPro.load(fis);
			// Keys use underscores in place of spaces, so "Report Tool" is looked up as
			// Report_Tool.
			productName = productName.replace(' ', '_');
			downloadUrl = dbPro.getProperty(productName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return downloadUrl;
		}
		finally
		{
			if(fis != null)
			{
				fis.close();
			}
		}
		
		return downloadUrl;
	}
	
	
}
