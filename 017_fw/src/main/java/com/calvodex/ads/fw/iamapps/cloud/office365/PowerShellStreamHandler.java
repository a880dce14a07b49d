/*
 * Drains a process stream on its own thread. run reads lines until end of stream, appends them to
 * the public output field and then closes the reader. output stays null when no line arrives, and
 * callers treat that as "nothing written".
 */
package com.calvodex.ads.fw.iamapps.cloud.office365;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class PowerShellStreamHandler implements Runnable {

    private String message;
    public String output;	
    private BufferedReader reader;
	
    public PowerShellStreamHandler(InputStream inputStream, PrintStream out) {
        reader = new BufferedReader(new InputStreamReader(inputStream));
        // message is still null at this point, so it becomes empty and lines are joined with no
        // separator.
        message = (null != message) ? message : "";
    }
	
    public void run() {
        try {
            String line;
            while (null != (line = reader.readLine())) {
                output = output + message + line;
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
