/*
 * Drains one process stream on its own thread and accumulates the lines it reads into the public
 * output field.
 */
package com.calvodex.ads.fw.iamapps.cloud.office365;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class PowerShellStreamHandler implements Runnable
{

	private  String message;
	public String output;
	private BufferedReader reader;

	public PowerShellStreamHandler(InputStream inputStream, final PrintStream out) {
		this.reader = new BufferedReader(new InputStreamReader(inputStream));
		this.message = message != null ? message : "";
	}

	public void run() {
		try {
			String ligne;
			while ((ligne = reader.readLine()) != null) {
				// output stays null until a line is read, and lines are joined with no separator
				// because message is always empty.
				this.output = output+message+ligne;
			}
			reader.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
}
