package com.calvodex.ads.fw.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressLogFiles {
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	//method to get the DateTime in the string format
	private static String getCurrentDateTime()
	{
		// The pattern runs from seconds to year, so names like "05301412032024.zip" are unique
		// only to the second and do not sort by time.
		SimpleDateFormat dateFormat = new SimpleDateFormat("ssmmHHddMMyyyy");
		Date date = new Date();
		String nowMMDDYYYY = new String(dateFormat.format(date));
		return nowMMDDYYYY;
	}
	
	public static void main(String args[]) {
        try
		{
        	CompressLogFiles.compress(args[0],args[1]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
	
	// method which Compresses all the required the Files and Directories
    public synchronized static String compress(String homeDir,String zipDir) throws Exception
	{
    	//Archive Dir
		String fileName = CompressLogFiles.getCurrentDateTime()+".zip";
		File archiveDir = new File(zipDir);
		BufferedInputStream bis = null;
		ZipOutputStream zos = null;
		//if archive dir is not exist,create that
		if(!archiveDir.exists())
		{
			// Only the last directory level is created; if the parent is missing, the later copies
			// fail.
			archiveDir.mkdir();
		}
		try
		{
			//mysql err file copy
			File mySqlErrDir = new File(homeDir + "\\" + "mysql" + "\\" + "data");
			if (mySqlErrDir.exists()) 
			{
				String[] files = mySqlErrDir.list();
				for (String file : files) 
				{
					if(file.endsWith(".err"))
					{
						File mySqlErrFile = new File(homeDir + "\\" + "mysql" + "\\" + "data" + "\\" + file);
						//copying mySql Err file Into archive
						CompressLogFiles.copyFile(mySqlErrFile, new File(zipDir, file));
					}
				}
			}
			//pgsql err file copy
			File pgSqlErrDir = new File(homeDir + "\\" + "pgsql" + "\\" + "data");
			if (pgSqlErrDir.exists()) 
			{
				String[] files = pgSqlErrDir.list();
				for (String file : files) 
				{
					if(file.endsWith(".err"))
					{
						File pgSqlErrFile = new File(homeDir + "\\" + "pgsql" + "\\" + "data" + "\\" + file);
						//copying pgSql Err file Into archive
						CompressLogFiles.copyFile(pgSqlErrFile, new File(zipDir, file));
					}
				}
			}
			//native err file copy
			File nativeLogDir = new File(homeDir + "\\" + "bin");
			if (nativeLogDir.exists()) 
			{
				String[] files = nativeLogDir.list();
				for (String file : files) 
				{
					if(file.endsWith(".log") && file.startsWith("hs_err"))
					{
						File nativeLogFile = new File(homeDir + "\\" + "bin" + "\\" + file);
						//copying Native Err file Into archive
						CompressLogFiles.copyFile(nativeLogFile, new File(zipDir, file));
					}
				}
			}
			//logs folder txt and log file copy
			File logsLogDir = new File(homeDir + "\\" + "logs");
			if (logsLogDir.exists()) 
			{
				String[] files = logsLogDir.list();
				for (String file : files) 
				{
					if(file.endsWith(".txt") || file.endsWith(".log"))
					{
						File logsLogFile = new File(homeDir + "\\" + "logs" + "\\" + file);
						//copying logs folder file Into archive
						CompressLogFiles.copyFile(logsLogFile, new File(zipDir, file));
					}
				}
			}
			// The listing is taken before the zip is opened, so the new archive is not in it and
			// cannot zip itself.
			String[] files = archiveDir.list();
			//creating zip folder for keeping zipped files
			zos = new ZipOutputStream(new FileOutputStream(zipDir + File.separator + File.separator + fileName));
			if (archiveDir.exists()) 
			{
				for (String file : files) 
				{
					// Earlier .zip archives in the folder are kept and skipped; every other file
					// there, copied here or not, is zipped and then deleted.
					if(!file.endsWith(".zip"))
					{
						try 
						{
							//opens files from copied folder.
							bis = new BufferedInputStream(new FileInputStream(zipDir+File.separator+File.separator+file));
							//zip entry for files
							ZipEntry zipEntry = new ZipEntry(file);
							zos.putNextEntry(zipEntry);
							byte[] bytes = new byte[1024];
							int length;
							// read returns 0 only for an empty buffer here, so looping while the
							// result is at least 0 stops at -1 at end of file.
							while ((length = bis.read(bytes)) >= 0) 
							{
								zos.write(bytes, 0, length);
							}
						}
						finally 
						{
							if (bis != null)
							{
								bis.close();
							}
							// The staged copy is deleted even when zipping it failed.
							new File(archiveDir+"\\"+file).delete();
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			logger.log(Level.WARNING,"Error occurred in zipping logs files");
		}
		finally 
		{
			// the zip stream is not created when copying fails
			if (zos != null)
			{
				// With no entry opened, closeEntry does nothing; it finishes the last entry before
				// close writes the zip directory.
				zos.closeEntry();
				zos.close();
			}
		}		
		return fileName;
	}
	private static void copyFile(File src, File dst) throws IOException
	{
		// On a read or write failure neither stream is closed.
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) 
		{
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}
}
