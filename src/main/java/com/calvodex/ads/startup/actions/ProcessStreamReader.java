/*
 * A thread that copies each line from an input stream to a print stream and keeps the last line
 * read as the exit message.
 */
package com.calvodex.ads.startup.actions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class ProcessStreamReader extends Thread
{
	private InputStream in;
	private PrintStream out;
	private String exitMessage;
	public ProcessStreamReader(InputStream in,PrintStream out)
	{
		this.in=in;
		this.out=out;
	}

	public String getExitMessage()
	{
		return exitMessage;
	}

	public void run()
	{
		String ip = "";
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			while((ip=br.readLine())!=null)
			{
				// Overwritten on every line, so after end of stream it holds the final line, or
				// null if none came.
				exitMessage=ip;
				out.println(ip);
			}
			br.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
}
