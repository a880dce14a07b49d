/*
 * When this node is the primary and the cluster parameter SHUTDOWN_DB is the string "true", each
 * message runs "net stop" for the PGSQL service name. It waits for the command to end and logs its
 * output. Any failure is logged at INFO, and the stream is closed in the finally block.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing;

import com.adventnet.mfw.message.MessageListener;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerShutdownListener implements MessageListener
{

	public void onMessage(final Object message)
	{
		// String.valueOf(true) is "true", so only that exact lowercase value lets the stop go
		// ahead.
		if (!ClusterUtil.isPrimaryNode() || !String.valueOf(true).equals(ClusterUtil.getClusterParam("SHUTDOWN_DB")))
		{
			return;
		}
		BufferedInputStream bis = null;
		final ProcessBuilder processBuilder = new ProcessBuilder("net", "stop", ClusterUtil.getPGSQLServiceName());
		try
		{
			final Process process = processBuilder.start();
			// Waiting first means the command has ended before its output is read.
			process.waitFor();
			final InputStream inputStream = process.getInputStream();
			bis = new BufferedInputStream(inputStream);

			// available() counts only bytes that can be read without blocking, so that many bytes
			// are logged.
			final int size = bis.available();
			final byte[] data = new byte[size];

			bis.read(data);

			final String str = new String(data);

			Logger.getLogger("ADSLogger").log(Level.INFO, "Stopping PGSQL - " + str);

		}
		catch (final IOException | InterruptedException e)
		{
			Logger.getLogger("ADSLogger").log(Level.INFO, "Error in stopping service", e);
		}
		finally
		{
			CommonUtil.closeSilently(bis);
		}
	}
}
