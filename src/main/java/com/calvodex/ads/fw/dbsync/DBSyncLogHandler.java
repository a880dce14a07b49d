/*
 * Keeps an append-only log of sync events as encrypted JSON lines spread over numbered files in a
 * configured directory, plus an index file holding the number of the file now being written.
 * Configuration is read and the current file number restored when the class loads, and all state
 * lives in static fields shared by every caller. addEvent stamps each event with an EVENT_ID of
 * time, file number and byte offset, moving to a new file when the size limit would be passed. The
 * readers parse that id to resume just after the given event and walk forward through every later
 * file.
 */
package com.calvodex.ads.fw.dbsync;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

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

public class DBSyncLogHandler
{
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	/**
	 * Directory holding the log and index files, set from configuration.
	 */
	private static String filePath;
	private static String logIndexFileName = "logIndex";
	private static String logFileName = "adsDbSync";
	private static String fileExtension = ".dat";
	/**
	 * Number of the file currently appended to and the last one the readers scan; written to the
	 * index file on every rollover.
	 */
	private static int fileIndex = 0;
	/**
	 * Byte limit per file, replaced by LOG_FILE_SIZE from configuration.
	 */
	private static long fileSize = 10000L;
	/**
	 * Last timestamp that was bumped to avoid a repeat; see addEvent.
	 */
	private static long previousEventId = 0;
	/**
	 * Key passed to CipherUtil for every line written and read, the index file included.
	 */
	private static String cipherKey =  "DBSYNC_ENCRYPT_DECRYPT";
	
	/**
	 * Runs once at class load so filePath and fileIndex are set before any static method is used.
	 */
	static
	{
		initializeFilePath();
	}

	public DBSyncLogHandler()
	{

	}

	/**
	 * Reads path, file name and size limit from the module configuration, then lets loadData
	 * restore fileIndex from disk; failures are only logged.
	 */
	public static void initializeFilePath() 
	{
		try {
			JSONObject logConfiguration = DBSyncModulesContainer.getLogFileConfiguration();
			filePath = logConfiguration.getString("LOG_FILE_PATH");
			logFileName = logConfiguration.getString("LOG_FILE_NAME");
			fileSize=logConfiguration.getLong("LOG_FILE_SIZE");
			// Reset before loadData so a missing directory or empty index file starts the log at
			// file 0.
			fileIndex = 0;
			loadData();
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}

	/**
	 * Synchronized so that fileIndex rollover and the append can't interleave between callers.
	 * Returns false for null or empty events and when the write fails.
	 */
	public synchronized static boolean addEvent(JSONObject eventObject)
	{
		boolean result = false;
		if((eventObject != null) && (eventObject.length() > 0))
		{
			Long eventTime = new Date().getTime();
			// Size of the unencrypted JSON; this is the figure the limit test below uses.
			int eventSize = eventObject.toString().getBytes().length;
			// A timestamp equal to the last bumped one moves up by a millisecond, e.g. 500 after
			// an earlier bump to 500 becomes 501.
			if(eventTime == previousEventId)
			{
				eventTime = eventTime + 1;
				previousEventId = eventTime;
			}

			try
			{
				String fileName = filePath + File.separator + logFileName + fileIndex + fileExtension;
				File logFile = new File(fileName);
				// The length before appending is where this event's line will start, and becomes
				// the third EVENT_ID field.
				long eventPosition = logFile.length();
				// With fileSize 10000, a 9900-byte file and a 200-byte event give 10100, so the
				// event goes to the next file at offset 0; a 9700-byte file keeps it at offset
				// 9700.
				if(eventPosition+eventSize < fileSize)
				{
					eventObject.put("EVENT_ID", eventTime+","+fileIndex+","+eventPosition);
				}
				else
				{
					// The new number overwrites the index file before the event is written, so a
					// restart resumes on the new file.
					fileIndex ++;
					fileName = filePath + File.separator + logFileName + fileIndex + fileExtension;
					storeData(filePath + File.separator + logIndexFileName + fileExtension, ""+fileIndex, false);
					eventObject.put("EVENT_ID", (eventTime+","+fileIndex+","+0));
				}
				result = storeData(fileName, eventObject.toString(), true);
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
	 * Returns every event after the one named by eventId, or all events for null or "0". For
	 * "123,2,512" it starts at file 2, skips 512 characters, drops the first line found (the event
	 * itself), then adds the rest of file 2 and every file up to fileIndex. The offset applies
	 * only to the first file; an error in one file ends that file, is logged, and later files are
	 * still read. A malformed eventId throws.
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
			skipLength = 0;
		}
		return result;
	}

	/**
	 * Same walk as the one-argument form with two limits. When batchSyncEventCount is above -1 it
	 * returns once that many events are collected, e.g. 50 stops at the 50th. When productId is
	 * not -1, only events with no PUBLISHED_FOR or one equal to that product's name, ignoring
	 * case, are kept, each with its rows pruned by canDistributeBatchSyncModules.
	 */
	public static JSONArray getAllEventsAfter(String eventId, int batchSyncEventCount, Long productId) {
		out.log(Level.INFO, "Getting events after " + eventId + " isBatchSyncenabled " + batchSyncEventCount + " product_id " + productId);
		JSONArray result = new JSONArray();
		int eventIndex = 0;
		long skipLength = 0;
		boolean skipFirst = false;
		if (eventId != null && !eventId.equals("0")) {
			String[] eventData = eventId.split(",");
			eventIndex = Integer.parseInt(eventData[1]);
			skipLength = Long.parseLong(eventData[2]);
			skipFirst = true;
		}
		for (int index = eventIndex; index <= fileIndex; index++) {
			String fileName = filePath + File.separator + logFileName + index + fileExtension;
			try {
				JSONArray data = getData(fileName, skipLength);
				for (int i = 0; i < data.length(); i++) {
					if (batchSyncEventCount >-1 && result.length() >= batchSyncEventCount ) {
						 return result;
					}
					if (!skipFirst) {
						String eventString = data.optString(i, null);
						JSONObject event = new JSONObject(eventString);
						if (productId != -1L) {
							String productName = CommonUtil.getProductName(productId);
							String publishedFor = event.optString("PUBLISHED_FOR", null);
							if (publishedFor == null || (productName.equalsIgnoreCase(publishedFor))) {
								JSONArray rows = event.getJSONArray("ROWS");
								int rowLength = rows.length();
								// Walks rows from the end so remove(j) never shifts a row not yet
								// checked.
								for (int j = rowLength - 1; j >= 0; j--) {
									if (!canDistributeBatchSyncModules(rows.getJSONObject(j), productId)) {
										rows.remove(j);
									}
								}
								// An event whose every row was pruned is left out entirely.
								if (rows.length() > 0) {
									event.put("ROWS", rows);
									result.put(event);
								} 
							}
						} else {
							result.put(event);
						}
						skipFirst = false;
					} else {
						skipFirst = false;
					}
				}
			} catch (Exception e) {
				out.log(Level.INFO, "Exception in DBSyncLogHandler.getAllEventsAfter():fileIndex:" + index + "ErrorMessage:" + e.getMessage());
			}
			skipLength = 0;
		}
		out.log(Level.INFO, "Distributing number of events for product id " + productId +" count : "+ result.length());
		return result;
	}

	/**
	 * Deletes files 0 to logIndex-1, e.g. 3 removes files 0, 1 and 2; missing files count as
	 * removed, and false means an existing file could not be deleted. fileIndex and the index file
	 * are untouched.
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
	 * Restores fileIndex: a missing directory is created and fileIndex left as is; otherwise the
	 * index file's first line is decrypted and parsed, with 0 replaced by the highest number in
	 * the directory's file names; with no usable index file the current fileIndex is written as a
	 * new one.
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
	 * Writes data encrypted as one line, appending for log files and overwriting for the index
	 * file; any failure is logged and returned as false rather than thrown.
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
	 * Reads a log file from character offset skip, one decrypted line per array entry; lines that
	 * fail to decrypt are logged and left out. A missing file is created empty and yields an empty
	 * array.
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
	 * Takes the first run of digits in each file name and returns the largest, e.g. adsDbSync3.dat
	 * and adsDbSync7.dat give 7; 0 if no name has digits.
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
	 * Deletes the whole log directory and reinitialises, so fileIndex returns to 0 and loadData
	 * recreates the directory empty.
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
	 * current file is empty (and its index is not 0) or missing, it steps back one file without
	 * changing fileIndex itself.
	 */
	public static String getLatestIndex()
	{
		String existingIndex = "0";
		try
		{
			int index = fileIndex;
			String fileName = filePath + File.separator + logFileName + index + fileExtension;
			File logFile = new File(fileName);
			if((logFile.exists() && (logFile.length() == 0) && (index != 0)) || (!logFile.exists()))
			{
				index = index-1;
				fileName = filePath + File.separator + logFileName + index + fileExtension;
				logFile = new File(fileName);
			}
			// Reads from the end, so the first line returned is the last event written.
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

	/**
	 * Returns false only when the row's MODULE_NAME matches, ignoring case, a name in
	 * DBSyncModulesContainer.modules and the product lacks BATCH_UPDATE; otherwise, including
	 * errors inside the check, true. A row without MODULE_NAME throws to the caller.
	 */
	private static boolean canDistributeBatchSyncModules(JSONObject row,Long productId) {
		String moduleName = row.getString("MODULE_NAME");
		boolean canDistribute = true;
		try {
			String[] modules  = DBSyncModulesContainer.modules ;
			if(modules != null){
				boolean batchSyncEnabled = FeatureUtil.isFeatureEnabled(productId, "BATCH_UPDATE");
				for(String value : modules){
					if(value.equalsIgnoreCase(moduleName) && !batchSyncEnabled){
						return false;
					} 
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in canDistributeBatchSyncModules:" + e.getMessage());
		}
		return canDistribute;
		
	}
}
