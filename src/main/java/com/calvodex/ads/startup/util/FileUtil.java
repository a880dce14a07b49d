/*
 * File helpers for startup code: checking that a path exists and can be read and written, copying
 * text line by line, computing a CRC32 of a file and reading text content, optionally only between
 * delimiter lines. Failures are logged or printed and returned as false, -1 or null rather than
 * thrown.
 */
package com.calvodex.ads.startup.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

/**
 * 
 * Utility methods for File Operations
 * 
 */
public class FileUtil {

    protected static Logger logger = Logger.getLogger("StartLog");
    /**
     * Checks the following
     * 1. File Exists
     * 2. It is a file or a directory.
     * 3. Can read
     * 4. Can write
     * @param file
     * @return true if all checks pass
     */
    public static boolean isEveryThingOk(File file){
        
        if(!file.exists()){
            logger.log(Level.INFO, "The File: "+file+" does not exist");
            return false;
        }
        
        // Directories pass this check, which lets callers validate a target folder such as a
        // backup directory. Paths that are neither a regular file nor a directory fail.
        if(!file.isFile() && !file.isDirectory()){
            logger.log(Level.INFO, file+" : is not a file");
            return false;
        }

        if(!file.canRead()){
            logger.log(Level.INFO, "The File: "+file+" does not have read permission");
            return false;
        }
        
        if(!file.canWrite()){
            logger.log(Level.INFO, "The File: "+file+" does not have write permission");
            return false;
        }
        
        return true;
    }

    /**
     * copy
     * @param fromFileName
     * @param toFileName
     * @return true if the copy is success
     */
    public static boolean copy(String fromFileName, String toFileName) {

        // Only the source is checked; an existing destination is overwritten. Text is read with
        // the platform charset and re-joined with CRLF, so line endings are normalized and the
        // output always ends in CRLF.
        boolean ret = false;
        File fromFile = new File(fromFileName);
        File toFile = new File(toFileName);
        FileReader inputFileReader = null;
        FileWriter  outFileWriter = null;

        if (isEveryThingOk(fromFile)) {
            try {

                // A directory target becomes a same-named file inside it:
                // copy("conf/wrapper.conf", "backUp") writes backUp/wrapper.conf.
                if (toFile.isDirectory()) {
                    toFile = new File(toFile, fromFile.getName());
                }

                inputFileReader = new FileReader(fromFile);
                BufferedReader bfre = new BufferedReader(inputFileReader);
                String Inline = null;
                String wholefile = "";

                while ((Inline = bfre.readLine()) != null) {
                    wholefile += Inline + "\r\n";
                }

                outFileWriter = new FileWriter(toFile);
                outFileWriter.write(wholefile);
                ret = true;

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (inputFileReader != null) {
                        inputFileReader.close();
                    }
                    if (outFileWriter != null) {
                        outFileWriter.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return ret;
    }
    
    /**
     * Returns -1 for a null or missing file or a read failure. A CRC32 value always lies in
     * 0..2^32-1, so -1 cannot be mistaken for a real checksum.
     */
    public static long determineCRC(File file) {
        FileInputStream fis = null;
        if (file != null && file.exists()) {
            try {
                fis = new FileInputStream(file);
                long crc = determineCRC(fis);
                return crc;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    /**
     * Only the bytes actually read in each 2048-byte chunk are fed to the checksum. The stream is
     * left open for the caller to close.
     */
    private static long determineCRC(InputStream in) throws IOException {
        CRC32 crc32 = new CRC32();
        byte[] newBytes = new byte[2048];
        int read = -1;
        while ((read = in.read(newBytes)) != -1) {
            crc32.update(newBytes, 0, read);
        }

        long crc = crc32.getValue();
        return crc;
    }
    
    /**
     * Returns null on any read failure. Lines are joined with no separator. Example with delimiter
     * "conf": lines "<conf>", "a", "</conf>", "b" give "<conf>a</conf>".
     */
    public static String getFileContent(String filePath, String delimiter) {

        String ret = null;
        BufferedReader bufRead = null;
        try {
            StringBuffer outBuf = new StringBuffer();
            InputStreamReader is = new InputStreamReader(new FileInputStream(filePath), "UTF-8");
            
            bufRead = new BufferedReader(is);
            String line = bufRead.readLine();
            
            boolean startWrite = false;
            while (line != null) {
                // A null or empty delimiter means the whole file is returned.
                if (delimiter != null && !delimiter.equals("")) {
                    // The start test comes before the append and the end test after it, so both
                    // marker lines are kept. A closing line also contains the delimiter, so it is
                    // appended too. Later sections in the file are picked up the same way.
                    if (line.contains(delimiter)) {
                        startWrite = true;
                    }
                    if (startWrite) {
                        outBuf.append(line);
                    }
                    if (line.contains("/" + delimiter)) {
                        startWrite = false;
                    }
                } else {
                    outBuf.append(line);
                }
                line = bufRead.readLine();
            }

            ret = outBuf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufRead != null) {
                    bufRead.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }
}
