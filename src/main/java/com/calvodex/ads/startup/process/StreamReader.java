package com.calvodex.ads.startup.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the output or the error stream of a started process (or both) line by line on a thread of
 * its own, logs each line and hands it to the registered OutputProcessers. A processer that returns
 * true for a line has reached its end string; when the stream ends every processer is told that
 * the process terminated.
 */
public class StreamReader
{
	private static Logger logger = Logger.getLogger("StartLog");
	private final Process process;
	private final boolean readInput;
	private final boolean readError;
	/**
	 * A copy-on-write list lets processers be added or removed while a reader thread is iterating
	 * over it.
	 */
	private final List<OutputProcesser> outputProcessers = new CopyOnWriteArrayList<OutputProcesser>();

	public StreamReader(Process process, boolean isInputStream)
	{
		// With one flag, exactly one of the two streams is read.
		this(process, isInputStream, !isInputStream);
	}

	public StreamReader(Process process, boolean readInput, boolean readError)
	{
		this.process = process;
		this.readInput = readInput;
		this.readError = readError;
	}

	public void addOutputProcesser(OutputProcesser op)
	{
		outputProcessers.add(op);
	}

	public void removeOutputProcesser(OutputProcesser op)
	{
		outputProcessers.remove(op);
	}

	public void startReading()
	{
		if(readInput)
		{
			start(process.getInputStream(), false);
		}
		if(readError)
		{
			// Each stream has its own thread, so with both read, processers are called from two
			// threads and get terminated once per stream.
			start(process.getErrorStream(), true);
		}
	}

	private void start(final InputStream in, final boolean isError)
	{
		Thread reader = new Thread("StreamReader-" + (isError ? "err" : "out"))
		{
			public void run()
			{
				try(BufferedReader br = new BufferedReader(new InputStreamReader(in)))
				{
					String line;
					while((line = br.readLine()) != null)
					{
						logger.log(Level.INFO, line);
						for(OutputProcesser op : outputProcessers)
						{
							boolean endReached = isError ? op.processError(line) : op.processOutput(line);
							if(endReached)
							{
								// Reading goes on after an end string; a processer is told every
								// time a line returns true.
								op.endStringReached();
							}
						}
					}
				}
				catch(IOException e)
				{
					// A read failure ends the loop like the end of the stream, so terminated is
					// still sent.
					logger.log(Level.FINE, "Stream closed", e);
				}
				for(OutputProcesser op : outputProcessers)
				{
					op.terminated();
				}
			}
		};
		// A daemon thread does not keep the JVM running after the rest has stopped.
		reader.setDaemon(true);
		reader.start();
	}
}
