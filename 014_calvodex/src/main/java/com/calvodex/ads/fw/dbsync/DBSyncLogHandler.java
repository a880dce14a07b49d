package com.calvodex.ads.fw.dbsync;

import com.calvodex.ads.fw.security.CipherUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Append-only event log split into numbered files; an EVENT_ID of "time,fileIndex,byteOffset"
 * records where each event was written so readers can resume after it.
 */
public class DBSyncLogHandler
{
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	private static String filePath;
	private static String logIndexFileName = "logIndex";
	private static String logFileName = "adsDbSync";
	private static String fileExtension = ".dat";
	private static int fileIndex = 0;
	private static long fileSize = 10000L;
	private static long previousEventId = 0;
	private static String cipherKey =  "DBSYNC_ENCRYPT_DECRYPT";
	
	/**
	 * Paths and sizes come from the module configuration before any static method runs; if that
	 * fails, filePath stays null and the failure is only logged.
	 */
	static
	{
		initializeFilePath();
	}

	public DBSyncLogHandler()
	{

	}

	public static void initializeFilePath() 
	{
		try {
			JSONObject logConfiguration = DBSyncModulesContainer.getLogFileConfiguration();
			filePath = logConfiguration.getString("LOG_FILE_PATH");
			logFileName = logConfiguration.getString("LOG_FILE_NAME");
			fileSize=logConfiguration.getLong("LOG_FILE_SIZE");
			fileIndex = 0;
			loadData();
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}

	/**
	 * Synchronized so that fileIndex rollover and the append can't interleave between callers.
	 * Returns false for null or empty events and when the write throws.
	 */
	public synchronized static boolean addEvent(JSONObject eventObject)
	{
		boolean result = false;
		if((eventObject != null) && (eventObject.length() > 0))
		{
			Long eventTime = new Date().getTime();
			int eventSize = eventObject.toString().getBytes().length;
			// Bumps a timestamp that equals previousEventId by 1 ms, but previousEventId is only
			// updated inside this branch.
			if(eventTime == previousEventId)
			{
				eventTime = eventTime + 1;
				previousEventId = eventTime;
			}

			try
			{
				String fileName = filePath + File.separator + logFileName + fileIndex + fileExtension;
				File logFile = new File(fileName);
				long eventPosition = logFile.length();
				// Rolls over when the event would reach the size limit, e.g. 9,900 bytes used +
				// 200 bytes of event against 10,000 moves it to the next file at offset 0. The
				// size check uses plain JSON, but the line written is encrypted and longer.
				if(eventPosition+eventSize < fileSize)
				{
					eventObject.put("EVENT_ID", eventTime+","+fileIndex+","+eventPosition);
				}
				else
				{
					fileIndex ++;
					fileName = filePath + File.separator + logFileName + fileIndex + fileExtension;
					// Persists the new index so that loadData resumes writing in the newest file
					// after a restart.
					storeData(filePath + File.separator + logIndexFileName + fileExtension, ""+fileIndex, false);
					eventObject.put("EVENT_ID", (eventTime+","+fileIndex+","+0));
				}
				storeData(fileName, eventObject.toString(), true);
				result = true;
			}
			catch(Exception e)
			{
				result = false;
				out.log(Level.INFO,"Exception in DBSyncLogHandler.addEvent::"+e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Null or "0" reads every file from index 0. Otherwise it starts at the file and offset named
	 * in the id and drops the first record read, which is the event the id itself names.
	 */
	public static JSONArray getAllEventsAfter( String eventId )
	{
		JSONArray result = new JSONArray();
		int eventIndex = 0;
		long skipLength = 0;
		boolean skipFirst = false;
		if((eventId != null) && ( ! eventId.equals("0")) )
		{
			String[] eventData = eventId.split(",");
			eventIndex = Integer.parseInt(eventData[1]);
			skipLength = Long.parseLong(eventData[2]);
			skipFirst=true;
		}

		for(int index = eventIndex;index <= fileIndex; index++ )
		{
			String fileName = filePath + File.separator + logFileName + index + fileExtension;
			try{
				// Only the first file is read from the offset; skipLength is reset to 0 after
				// every file, so later files are read whole.
				JSONArray data = getData(fileName, skipLength);
				for (int i = 0; i<data.length(); i++)
				{
					if(!skipFirst)
					{
						String eventString = data.getString(i);
						JSONObject event = new JSONObject(eventString);
						result.put(event);
						skipFirst=false;
					}
					else
					{
						skipFirst = false;
					}
				}
			}
			catch(Exception e)
			{
				out.log(Level.INFO,"Exception in DBSyncLogHandler.getAllEventsAfter():fileIndex:"+index+"ErrorMessage:"+e.getMessage());
			}
			// A file that fails to read is logged and skipped, and the loop moves on to the next
			// index.
			skipLength = 0;
		}
		return result;
	}

	/**
	 * Deletes files 0 to logIndex-1. Missing files count as removed; returns false if any existing
	 * file could not be deleted.
	 */
	public static boolean removeLogFilesBefore( int logIndex )
	{
		boolean removed = true;
		for( int i = 0; i < logIndex; i++ )
		{
			File file = new File( filePath + File.separator + logFileName + i + fileExtension );
			if( file.exists() && ( ! file.delete() ) )
			{
				removed = false;
			}
		}

		return removed;
	}

	/**
	 * A new directory keeps fileIndex 0 and gets no index file yet. A stored index of 0 is
	 * replaced by the highest number found in the directory's file names.
	 */
	private static void loadData() throws Exception
	{
		FileInputStream in = null;
		BufferedReader reader = null;
		try
		{
			if(filePath == null)
			{
				initializeFilePath();
			}
			File fileLocation = new File(filePath);
			if(!fileLocation.exists())
			{
				fileLocation.mkdirs();
			}
			else
			{
				File indexFile = new File(fileLocation, logIndexFileName+ fileExtension);
				if(indexFile.exists() && (indexFile.length() > 0))
				{
					reader = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile)));
					fileIndex = Integer.parseInt(CipherUtil.decrypt(reader.readLine(), cipherKey));
					fileIndex = (fileIndex == 0) ? getFileIndex() : fileIndex;
				}
				else
				{
					storeData(filePath + File.separator + logIndexFileName + fileExtension,""+fileIndex, false);
				}
			}
		}
		finally
		{
			if(in != null)
			{
				in.close();
			}
			if(reader != null)
			{
				reader.close();
			}
		}
	}

	/**
	 * Writes one encrypted line per call; append=false replaces the file, which is how the index
	 * file is kept to a single value. Failures are logged and return false instead of throwing.
	 */
	private static boolean storeData(String fileName, String data, boolean append) throws Exception
	{
		boolean result = false;
		PrintWriter writer = null;
		try
		{
			writer = new PrintWriter(new FileOutputStream(fileName, append));
			writer.println(CipherUtil.encrypt(data, cipherKey));
			result = true;
		}
		catch (Exception ex)
		{
			result = false;
			out.log(Level.INFO, " ", ex);
		}
		finally
		{
			if(writer != null)
			{
				writer.close();
			}
		}

		return result;
	}

	/**
	 * skip is a character count on the decoded reader, which matches the byte offset stored at
	 * write time only while the encrypted lines are single-byte characters. Lines that fail to
	 * decrypt are dropped and logged, and a missing file is created empty.
	 */
	private static JSONArray getData( String fileName, long skip ) throws Exception
	{
		JSONArray data = new JSONArray();
		BufferedReader reader = null;
		File file = new File(fileName);
		String event = null;
		try
		{
			if(file.exists())
			{
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				reader.skip(skip);

				while ((event = reader.readLine()) != null)
				{
					try
					{
						data.put(CipherUtil.decrypt(event, cipherKey));
					}
					catch(Exception e)
					{
						out.log(Level.INFO,"Problem While Decrypting Data:"+e.getMessage());
					}
				}
			}
			else
			{
				file.createNewFile();
			}
		}
		finally
		{
			if(reader != null)
			{
				reader.close();
			}
		}

		return data;
	}

	/**
	 * Takes the first digit run in every file name in the directory, so any numbered file there,
	 * not only log files, can raise the result.
	 */
	private static int getFileIndex()
	{
		int fileIndex = 0;
		String[] fileNames = new File(filePath).list();
		Pattern p = Pattern.compile("[0-9]+");
		for (String fileName : fileNames)
		{
			Matcher m = p.matcher(fileName);
			if (m.find())
			{
				int n = Integer.parseInt(m.group());
				fileIndex = n > fileIndex ? n : fileIndex;
			}
		}
		return fileIndex;
	}

	/**
	 * Deletes the whole log directory and re-runs initialisation, which sets fileIndex back to 0
	 * and recreates the directory.
	 */
	public static void resetLog()
	{
		try
		{
			FileUtils.deleteDirectory(new File(filePath));
			initializeFilePath();
		}
		catch(Exception e)
		{
			out.log(Level.INFO,"Exception in DBSyncLogHandler.resetLog:"+e.getMessage());
		}
	}
	
	/**
	 * Returns the EVENT_ID of the last line written, or "0" if there is none or on error. If the
	 * current file is empty (and its index is not 0) or missing, it steps back one file, and that
	 * decrement changes fileIndex itself.
	 */
	public static String getLatestIndex()
	{
		String existingIndex = "0";
		try
		{
			String fileName = filePath + File.separator + logFileName + fileIndex + fileExtension;
			File logFile = new File(fileName);
			if((logFile.exists() && (logFile.length() == 0) && (fileIndex != 0)) || (!logFile.exists()))
			{
				fileIndex = fileIndex-1;
				fileName = filePath + File.separator + logFileName + fileIndex + fileExtension;
				logFile = new File(fileName);
			}
			ReversedLinesFileReader reader = new ReversedLinesFileReader(logFile);
			String line = reader.readLine();
			if((line != null) && (!line.trim().equals("")))
			{
				JSONObject lastEvent = new JSONObject(CipherUtil.decrypt(line,cipherKey));
				existingIndex = lastEvent.getString("EVENT_ID");
			}
			reader.close();
		}
		catch(Exception e)
		{
			out.log(Level.INFO,"Exception in getLatestIndex:"+e.getMessage());
		}
		return existingIndex;
	}
}
