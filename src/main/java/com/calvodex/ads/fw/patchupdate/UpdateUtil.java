/*
 * Shared file helpers for the patch update: resolving the product home directory, deleting listed
 * paths under it and copying single files. Each helper logs or prints failures instead of throwing
 * them.
 */
package com.calvodex.ads.fw.patchupdate;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

public class UpdateUtil
{
    static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Prefers "product.home" and falls back to "server.home"; returns null if neither is set.
     */
    protected static String getProductHome()
    {
        String productHome  = System.getProperty("product.home");
        if(productHome == null){
            productHome  = System.getProperty("server.home");
        }
        return productHome;
    }
    
    /**
     * Each entry is handled on its own, so one failed delete does not stop the rest. A path not
     * starting with the product home is joined under it, so "jre_32.zip" becomes
     * "<home>/jre_32.zip". forceDelete removes directories recursively.
     */
    protected static void deleteFiles(JSONArray files) 
    {
        try
        {
            String productHome = getProductHome();
            for(int i=0; i<files.length(); i++)
            {
                try
                {
                    String path = files.optString(i, null);
                    if(!path.startsWith(productHome))
                    {
                        path = productHome + File.separator + path;
                    }
                    out.log(Level.INFO, "File/folder path : " + path);
                    File file = new File (path);
                    FileUtils.forceDelete(file);
                    out.log(Level.INFO, "File/folder has been deleted : " + file);
                }
                catch (Exception e)
                {
                   e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Returns false instead of throwing when the copy fails, and logs only the source file name.
	 */
	protected static boolean copyFile(File srcFile, File destFile)
	{
		boolean result = true;
		try
		{
			FileUtils.copyFile(srcFile, destFile);
		}
		catch(Exception ex)
		{
			out.log(Level.INFO, "File not copied : " + srcFile.getName());
			result = false;
		}
		return result;
	}
}
