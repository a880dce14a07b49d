/*
 * Checks that a path is usable and copies a text file by reading it whole into memory and writing
 * it back out. copy runs isEveryThingOk on the source first, so nothing is read or written unless
 * that check passes. It reports the outcome as a boolean instead of throwing, and each failed
 * check is logged at INFO on the "StartLog" logger.
 */
package com.calvodex.ads.startup.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUtil {
    
    public static boolean isEveryThingOk(File file) {
    	if (!file.exists()) {
    		logger.log(Level.INFO,"The File: " +  file + " " + "does not exist");
    		return false;
    	}
    	// Anything that exists and is either a regular file or a directory passes this test, so
    	// directories are not rejected here.
    	if (!file.isFile() && !file.isDirectory()) {
    		logger.log(Level.INFO,file + " : " + "is not a file");
    		return false; // Check if the object is a file.
    	}
    	if (!file.canRead()) {
    		logger.log(Level.INFO,"The File: " + file + " " + "does not have read permission");
    		return false;
    	}
    	// The source must be writable as well as readable, so a read-only source makes copy return
    	// false.
    	if (!file.canWrite()) {
    		logger.log(Level.INFO,"The File: " + file + " " + "does not have write permission");
    		return false;
    	}
        return true;
    }
    
 
    public static boolean copy(String fromFileName, String toFileName) {
        boolean ret=false;
        File fromFile = new File(fromFileName);
        File toFile = new File(toFileName);
        FileReader inputFileReader = null;
        FileWriter outFileWriter = null;
        if(isEveryThingOk(fromFile)) {
            try {
                if (toFile.isDirectory()) {
                    // A directory target gets the source's name appended, so copying "a.txt" into
                    // directory "out" writes "out/a.txt".
                    toFile = new File(toFile, fromFile.getName());
                }
                inputFileReader = new FileReader(fromFile);
                BufferedReader bfre=new BufferedReader(inputFileReader);
                String Inline=null,wholefile="";
                while((Inline=bfre.readLine())!=null) {
                    // Each line gets "\r\n" appended, so line endings become CRLF and the output
                    // always ends with one, even when the source's last line had no terminator.
                    wholefile+=Inline+"\r\n";
                }
                outFileWriter = new FileWriter(toFile);
                outFileWriter.write(wholefile);
                // Set only after the write call returns, so any exception before this point leaves
                // the result false.
                ret=true;
            }  catch(Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (inputFileReader != null) inputFileReader.close();
                    if (outFileWriter != null) outFileWriter.close();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        return ret;
    }
    protected static Logger logger = Logger.getLogger("StartLog");
}
