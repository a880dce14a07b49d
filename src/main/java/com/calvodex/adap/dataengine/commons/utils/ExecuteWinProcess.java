/*
 * Runs an external command and captures its output as text. start launches the command with the
 * given variables added to the inherited environment and waits for it to exit. It then reads
 * standard output and then standard error, one line at a time, into two buffers. getInputStream
 * and getErrorStream return the captured text, so they are meaningful after start returns. Each
 * read gives up after TIMEOUT, destroys the process and adds a timeout note to the error text.
 */
package com.calvodex.adap.dataengine.commons.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class ExecuteWinProcess
{
	private String[] commandList;

	private Map<String, String> environment;

	/**
	 * Two minutes in milliseconds (2*60*1000 = 120000), counted separately for each stream from
	 * when its read begins.
	 */
	private static final long TIMEOUT = 2*60*1000l;

	private StringBuffer  inputStrBuffer;
	private StringBuffer errorStrBuffer;

	public ExecuteWinProcess(String[] commandList, Map<String, String> environment)
	{
		this.commandList = commandList;

		this.environment = environment;

		inputStrBuffer = new StringBuffer();
		errorStrBuffer = new StringBuffer();
	}

	public void start() throws Exception
	{
		createAndRunProcess();
	}

	public String getInputStream()
	{
		return inputStrBuffer.toString();
	}

	public String getErrorStream()
	{
		return errorStrBuffer.toString();
	}

	private void createAndRunProcess() throws Exception
	{
		ProcessBuilder pb = new ProcessBuilder(commandList);

		Map<String, String> pbEnv = pb.environment();

		if(environment != null && !environment.isEmpty())
		{
			pbEnv.putAll(environment);
		}

		Process processHandle = pb.start();

		processHandle.waitFor();

		readStream(0, processHandle);
		readStream(1, processHandle);
	}

	private void readStream(int streamType, Process processHandle) throws IOException
	{
		String bufferValue = null;

		long startTime = System.currentTimeMillis();

		InputStream inputStream = null;

		if(streamType == 0)
		{
			inputStream = processHandle.getInputStream();
		}
		else if(streamType == 1)
		{
			inputStream =  processHandle.getErrorStream();
		}
		else
		{
			throw new IllegalArgumentException("Unsupported stream type!");
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

		try
		{
			while(true)
			{
				// ready() avoids a blocking readLine; when no line is ready, the loop checks
				// whether the process has ended.
				if(br.ready())
				{
					bufferValue = br.readLine();
					writeBuffer(streamType, bufferValue);

					boolean stop = stopProcess(processHandle, startTime);

					if(stop)
					{
						break;
					}
				}
				else
				{
					try
					{
						// exitValue throws IllegalThreadStateException while the process runs, so
						// a normal return means it has ended and reading stops. Otherwise the loop
						// sleeps 100 ms and tries again.
						processHandle.exitValue();

						break;
					}
					catch (IllegalThreadStateException itse)
					{
						try
						{
							Thread.sleep(100);

							boolean stop = stopProcess(processHandle, startTime);

							if(stop)
							{
								break;
							}
						}
						catch (InterruptedException ex)
						{
							ex.printStackTrace();
						}
						continue;
					}
				}
			}
		}
		finally
		{
			if(br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException iee)
				{
					iee.printStackTrace();
				}
			}
		}
	}

	private void writeBuffer(int streamType, String bufferValue)
	{
		// Stream type 0 is standard output; any other type goes to the error buffer, which is
		// where the timeout note lands.
		if(streamType == 0)
		{
			inputStrBuffer  = inputStrBuffer.append(bufferValue).append("\n");
		}
		else
		{
			errorStrBuffer = errorStrBuffer.append(bufferValue).append("\n");
		}
	}

	private boolean stopProcess(Process proc, long startTime)
	{
		if((System.currentTimeMillis() - startTime) > TIMEOUT)
		{
			writeBuffer(1, "ERROR - timeout!");
			proc.destroy();

			return true;
		}

		return false;
	}
}
