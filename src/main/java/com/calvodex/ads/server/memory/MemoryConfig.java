/*
 * Creates an empty marker file memOut.txt under server.home/logs when main runs after an
 * out-of-memory event, and logs any failure instead of throwing.
 */
package com.calvodex.ads.server.memory;

import com.calvodex.ads.startup.util.MemoryManagement;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * <b>MemoryManagement</b> class need to be extended to increase the server heap memory size.
 * </p>
 */

public class MemoryConfig extends MemoryManagement {
    private static Logger logger = Logger.getLogger("ADSLogger");

    public static void main(String[] args) {
        try {
            logger.log(Level.INFO, " Out Of Memory occured, going to increase the java heap memory size in wrapper.conf");

            File touchFile = new File(System.getProperty("server.home") + File.separator + "logs", "memOut.txt");
            // createNewFile returns false and leaves the file as it is when it already exists, so
            // a repeated run does not fail.
            touchFile.createNewFile();

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while creating touch file for memory config: " + e);
        }
    }
}
