/*
 * Sizes two MySQL memory settings from the machine's RAM and writes them into conf/my.ini under an
 * installation directory. main reads the directory and an optional encoding, gets the RAM size in
 * MB and, if it is nonzero, calls setMemConfg. setMemConfg copies my.ini line by line into
 * new_my.ini with the settings substituted, then swaps the files by renaming.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.start.MemoryConfg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MySqlConfg {

    private static Logger nativeLogger = Logger.getLogger("ADSMLogger");
    
    /**
     * Levels 1, 2 and 3 map to INFO, WARNING and FINE; the message is also printed to standard
     * output with a prefix.
     */
    public static void log(int level, String message)
    {
        Level l = null;
        if(level == 1){
            l = Level.INFO;
        }
        else if(level == 2){
            l = Level.WARNING;
        }
        else if(level == 3){
            l = Level.FINE;
        }

	nativeLogger.log(l,message);
	System.out.println("MySqlConfg: " + message);
    }
    
    /**
     * Returns false and prints the reason unless the path is an existing regular file that can be
     * both read and written.
     */
    private static boolean isEveryThingOk (File file) {
        if (!file.exists ()) {
            System.out.println ("The File: " + file + " does not exist");
            return false;
        }
        if (!file.isFile ()) {
            System.out.println (file + " : is not a file");
            return false;
        }
        if (!file.canRead ()) {
            System.out.println ("The File: " + file + " does not have read permission");
            return false;
        }
        if (!file.canWrite ()) {
            System.out.println ("The File: " + file + " does not have write permission");
            return false;
        }
        return true;
    }

    
    /**
     * Returns true only when the rewritten file has been renamed into place as my.ini.
     */
    private static boolean setMemConfg(String fileLoc, long ramSize, String encoding) {
        boolean ret = false;
        float size = Long.valueOf(ramSize).floatValue();
        
        //Setting innodb_buffer_pool_size in mysql
        //innodb_buffer_pool_size = 20% of RAM, capped at 350MB
        
        Long innodb_buffer_pool = new Float((float)(size * 0.2)).longValue();
        // With 4096 MB of RAM, 4096 × 0.2 = 819.2 truncates to 819 and is capped at 350; with 512
        // MB the result is 102.
        if(innodb_buffer_pool > 350)
            innodb_buffer_pool = 350L;
        
        //Setting query_cache_size in mysql
        //query_cache_size = 5% of RAM, capped at 50MB
        Long query_cache = new Float((float)(size * 0.05)).longValue();
        // With 4096 MB, 204.8 becomes 204 and is capped at 50; with 512 MB, 25.6 truncates to 25.
        if(query_cache > 50)
            query_cache = 50L;
        
        // Values are written in megabytes with an M suffix, for example innodb_buffer_pool_size =
        // 350M.
        String innodb_buffer_pool_size = "innodb_buffer_pool_size = " + innodb_buffer_pool.toString() + "M";
        String query_cache_size = "query_cache_size = " + query_cache.toString() + "M";
        
        
        System.out.println ("innodb_buffer_pool_size: " + innodb_buffer_pool_size);
        System.out.println ("query_cache_size: " + query_cache_size);
        

        
        String oldConfFileStr = fileLoc + File.separator + "conf" + File.separator + "my.ini";
        String newConfFileStr = fileLoc + File.separator + "conf" + File.separator + "new_my.ini";
        System.out.println ("oldConfFile String: " + oldConfFileStr);
        System.out.println ("newConfFile String: " + newConfFileStr);
        
        File oldConfFile = new File(oldConfFileStr);
        File newConfFile = new File(newConfFileStr);
        
        FileReader inputFileReader = null;
        FileWriter outFileWriter = null;
        if (isEveryThingOk (oldConfFile)){
            try {
                inputFileReader = new FileReader(oldConfFile);
                outFileWriter = new FileWriter(newConfFile);
                // new_my.ini exists at this point because the FileWriter above has just created
                // it, so this check mostly tests access.
                if (isEveryThingOk (newConfFile)){
                    String Inline = null;
                    BufferedReader bfre = new BufferedReader (inputFileReader);
                    String wholefile = "";
                    while ((Inline = bfre.readLine ()) != null) {
                        // Any line containing the setting name, commented or not, is replaced
                        // whole by the computed line; the order of lines is kept.
                        if (Inline.contains ("innodb_buffer_pool_size")) {
                            Inline = innodb_buffer_pool_size;
                        }
                        else if (Inline.contains ("query_cache_size")) {
                            Inline = query_cache_size;
                        }
                        else if (encoding.equalsIgnoreCase("utf8_false") && Inline.contains("character_set_server")) {
                            Inline = ""; // Do not set character set server for non-UTF8 language.
                        }
                        // Every line, including blanked ones, is written with a CRLF ending
                        // whatever the original endings were.
                        wholefile += Inline + "\r\n";
                    }
                    inputFileReader.close ();
                    outFileWriter.write (wholefile);
                    outFileWriter.close ();
                    boolean status = false;
                    // The original is kept as old_my.ini, and new_my.ini becomes my.ini only after
                    // that first rename succeeds, so a failed first rename leaves my.ini
                    // untouched.
                    status = oldConfFile.renameTo(new File(fileLoc + File.separator + "conf" + File.separator + "old_my.ini"));
                    if(status){
                        status = newConfFile.renameTo(new File(fileLoc + File.separator + "conf" + File.separator + "my.ini"));
                        if(status){
                            ret = true;
                        }
                    }
                    
                    if(!status){ 
                        System.out.println ("Err renaming file");
                    }
                }
            } 
            catch (Exception ex) {
                System.out.println ("Exception:");
                ex.printStackTrace ();
            } 
            finally {
                // Errors while closing are ignored; on the success path both streams were already
                // closed above.
                try {
                    if (inputFileReader != null)
                    {
                        inputFileReader.close ();
                    }
                    if (outFileWriter != null)
                    {
                        outFileWriter.close ();
                    }
                } 
                catch (Exception e) {
                }
            }            
        }
        return ret;
    }
     
    public static void main(String[] args) {
        try{
            // The first argument is the installation directory; the second, if present, is the
            // encoding passed to setMemConfg.
            if(args.length < 1 ){
                System.out.println("Please give Installation directory as a command line argument");
                System.exit(0);
            }
            String fileLoc =  args[0];
            System.out.println("Installation Directory: " + fileLoc);   
            
            String encoding ="";
            if(args.length > 1 ){
                encoding = args[1];
                System.out.println("encoding: " + encoding);
            }
            
            long availSize = MemoryConfg.getSystemRamSizeinMB();
            System.out.println("Total RAM Size: " + availSize + " MB");
            
            // A RAM size of 0 skips the rewrite and prints no result.
            if(availSize != 0){
                if(setMemConfg(fileLoc, availSize, encoding)){
                    System.out.println("Sucessfuly sets mysql memory confgs");
                }
                else{
                    System.out.println("Failed sets mysql memory confgs");
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace(); 
        }
    }
}
