/*
 * A list that holds JasperReports objects as file paths and loads them on demand through JRLoader;
 * deleteJRFiles removes those files.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import java.io.File;
import java.util.ArrayList;

import net.sf.jasperreports.engine.util.JRLoader;

public class JRArrayList extends ArrayList
{
	public Object get(int index)
	{
		// A String element is taken as the path of a serialized object and loaded fresh on each
		// call; if loading fails, the path itself is returned.
		Object obj = super.get(index);
               
		if ( obj instanceof String )
		{
			try
			{
				File jrFile = new File((String)obj);
				return(JRLoader.loadObject(jrFile));
			}
			catch (Exception e)
			{
				System.out.println("JRArrayList Exception - "+e);
				return obj;
			}
		}
		else
			return obj;
	}
		
	public void deleteJRFiles()
	{
		for (int j=0; j<this.size(); j++)
		{
			// super.get is used so that files are not loaded just to find their paths.
			Object obj = super.get(j);
               
			if ( obj instanceof String )
			{
				try
				{
					File jrFile = new File((String)obj);
					jrFile.delete();
				}
				catch (Exception e)
				{
					System.out.println("JRArrayList Exception - "+e);
				}
			}
		}
	}
      
}
