/*
 * Keeps an append-only event log split across numbered files in a configured directory, with one
 * encrypted JSON event per line, and lets readers fetch everything logged after a given event id.
 * A static initializer loads the directory, base name and size limit from DBSyncModulesContainer
 * and restores the current file number from an index file. addEvent, getAllEventsAfter and
 * removeLogFilesBefore all share the static fileIndex and filePath. Each event id has the form
 * time,fileIndex,offset, which getAllEventsAfter parses to resume reading and log clearance parses
 * to find files no reader still needs.
 */
package com.calvodex.ads.fw.dbsync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBSyncLogHandler
{
    private static Logger out = Logger.getLogger("ADSDBSyncLogger");
    
    private static String filePath = null;
    private static String logIndexFileName = "logIndex";
    private static String logFileName = "adsDbSync";
    private static String fileExtension = ".dat";
    /**
     * Number of the file that new events are appended to. It is written to the index file whenever
     * it grows, so a restart continues in the same file.
     */
    private static int fileIndex = 0;
    /**
     * Byte limit checked before each append. The configured LOG_FILE_SIZE replaces this default.
     */
    private static long fileSize = 10000; 
    /**
     * Time of the last event logged by this class, used to make the next event's time strictly
     * larger.
     */
    private static long previousEventId = 0;
    
    static
    {
        // Runs once on class load, so the first addEvent call already sees the configured paths
        // and the restored file number.
        initializeFilePath();
    }
    
    public static void initializeFilePath()
    {		
        try
        {
            // A missing key throws here and is only printed, which leaves the fields not yet
            // assigned unchanged; for example, filePath stays null if LOG_FILE_PATH is absent, and
            // loadData is then skipped.
            JSONObject logConfiguration = DBSyncModulesContainer.getLogFileConfiguration();
            filePath = logConfiguration.getString("LOG_FILE_PATH");
            logFileName = logConfiguration.getString("LOG_FILE_NAME");
            fileSize = logConfiguration.getLong("LOG_FILE_SIZE");
            loadData();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
	
    /**
     * Stamps the event with an EVENT_ID and appends it as one encrypted line, rolling over to the
     * next file when the size limit would be reached. Returns whether the write succeeded.
     */
    public static boolean addEvent(JSONObject eventObject)
    {
        boolean result = false;
        Long eventTime = new Date().getTime();                
        int eventSize = eventObject.toString().getBytes().length;
        // Keep event times unique when several events arrive within the same millisecond
        if(eventTime <= previousEventId)
        {
            eventTime = previousEventId + 1;
        }
        previousEventId = eventTime;
        try
        {					
            String fileName = filePath + File.separator + logFileName + fileIndex + fileExtension;
            File logFile = new File(fileName);
            // The current file length is the offset where this event's line will start, and
            // getAllEventsAfter later passes it to Reader.skip.
            long eventPosition = logFile.length();
            // Example: with fileSize 10000 and a 9800-byte file, a 150-byte event gives 9950 and
            // stays in this file, while a 300-byte event gives 10100 and rolls over. An event of
            // fileSize bytes or more rolls over every time, even into an empty file.
            if((eventPosition + eventSize) < fileSize)
            {
                eventObject.put("EVENT_ID", eventTime+","+fileIndex+","+eventPosition);
            }
            else
            {
                // On rollover the new file starts empty, so the offset is 0. The new number
                // overwrites the index file before the event itself is stored.
                fileIndex++;
                fileName = filePath + File.separator + logFileName + fileIndex + fileExtension;
                eventObject.put("EVENT_ID", eventTime+","+fileIndex+","+0);
                storeData(filePath + File.separator + logIndexFileName + fileExtension, ""+fileIndex, false);
            }
            result = storeData(fileName, eventObject.toString(), true);
        }
        catch(Exception e)
        {
            result=false;
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Returns, in file and line order, every event logged after the one named by eventId. A null
     * eventId or "0" starts at file 0 with nothing skipped. Example: "5000,2,350" opens file 2,
     * skips 350 characters to the start of that event's own line, drops that line, and then reads
     * files 3 up to fileIndex in full.
     */
    public static JSONArray getAllEventsAfter(String eventId)
    {
        JSONArray result = new JSONArray();
        int eventIndex = 0;                     
        long skipLength = 0;
        boolean skipFirst = false;
        if(eventId != null && !eventId.equals("0"))
        {
            String[] eventData = eventId.split(",");
            eventIndex = Integer.parseInt(eventData[1]);
            skipLength = Long.parseLong(eventData[2]);
            skipFirst = true;
        }
        // A file that fails to read or decrypt is printed and skipped, and reading continues with
        // the next file.
        for(int index = eventIndex;index<=fileIndex;index++)
        {				
            String fileName = filePath + File.separator + logFileName + index + fileExtension;
            try
            {
                JSONArray data = getData(fileName, skipLength);
                for(int i=0;i<data.length();i++)
                {
                    if(!skipFirst)
                    {					
                        String eventString = data.getString(i);							
                        JSONObject event = new JSONObject(eventString);
                        result.put(event);
                        skipFirst = false;
                    }
                    else
                    {
                        skipFirst = false;
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();			
            }
            // Only the first file read is offset; every later file is read from its start.
            skipLength = 0;
        }
        return result;
    }
    
    /**
     * Deletes log files 0 through logIndex-1 and ignores files that do not exist. It returns false
     * if any existing file could not be deleted. Example: logIndex 3 removes files 0, 1 and 2,
     * while logIndex 0 removes nothing.
     */
    public static boolean removeLogFilesBefore(int logIndex)
    {
        boolean removed = true;
        for(int i=0;i<logIndex;i++)
        {
            File file = new File(filePath + File.separator + logFileName + i + fileExtension);                
            if(file.exists() && !file.delete())
            {
                removed = false;
            }										
        }
        return removed;
    }
    
    /**
     * Creates the log directory if it is absent, leaving fileIndex at 0. Otherwise it decrypts the
     * first line of the index file and parses it as the current file number, or writes the current
     * number when that file is missing or empty.
     */
    private static void loadData() throws Exception
    {		
        FileInputStream in = null;
        BufferedReader reader = null;
        try
        {
            if(filePath==null)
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
                File indexFile = new File(fileLocation,logIndexFileName + fileExtension);
                if(indexFile.exists() && indexFile.length()>0)
                {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile)));
                    // The index file is written encrypted by storeData
                    fileIndex = Integer.parseInt(DBSyncEncryptionUtil.getDecryptedString(reader.readLine()));                        
                }
                else
                {
                    storeData(filePath + File.separator + logIndexFileName  + fileExtension, ""+fileIndex, false);
                }
            }
        }
        finally
        {
            if(in!=null)
            {
                in.close();
            }
            if(reader!=null)
            {
                reader.close();
            }
        }		
    }
    
    /**
     * Opens the file, writes data as one encrypted Base64 line and closes it again. With append
     * false the file is replaced, which keeps the index file to a single line. Failures are
     * printed and reported as false.
     */
    private static boolean storeData(String fileName,String data,boolean append)throws Exception
    {		
        boolean result=false;		
        PrintWriter writer = null;        
        try
        {
            writer = new PrintWriter(new FileOutputStream(fileName, append));
            writer.println(DBSyncEncryptionUtil.getEncryptedString(data));
            result = true;
        }     
        catch(Exception ex)
        {
            result=false;
            ex.printStackTrace();
        }
        finally
        {
            if(writer!=null)
            {
                writer.close();
            }
        }
        return result;
    }
    
    /**
     * Skips skip characters, which equal bytes here because the content is Base64 text, then
     * decrypts each remaining line. A missing file is created empty and yields an empty array.
     */
    private static JSONArray getData(String fileName,long skip)throws Exception
    {
        JSONArray data = new JSONArray();
        BufferedReader reader = null;
        File file = new File(fileName);
        try
        {
            if(file.exists())
            {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                reader.skip(skip);
                while(reader.ready())
                {
                    data.put(DBSyncEncryptionUtil.getDecryptedString(reader.readLine()));
                }				
            }
            else
            {
                file.createNewFile();
            }
        }			
        finally
        {
            if(reader!=null)
            {
                reader.close();
            }
        }
        return data;
    }	
}
