package com.calvodex.rmp.es;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Start, stop and state of the Elasticsearch node the product runs, through the framework's
 * Elasticsearch handler.
 */
public class ESUtil
{
	private static Logger out = Logger.getLogger("es");

	/** When this product start launched Elasticsearch (millis); 0 until it has. */
	private static volatile long esStartedTime = 0L;

	/**
	 * Starts the local Elasticsearch node and sets up the default indexer the handler's record
	 * methods use.
	 */
	public static void startElasticsearch() throws Exception
	{
		out.info("Starting Elasticsearch");
		ESHandler.startESNode();
		ESHandler.init();
	}

	public static void setEsStartedTime()
	{
		esStartedTime = System.currentTimeMillis();
	}

	public static void stopElasticsearch(boolean isProductShutDown)
	{
		ESHandler.destroyDefaultIndexer();
		ESHandler.stopElasticsearch(isProductShutDown);
	}

	public static boolean isElasticsearchStarted()
	{
		return ESHandler.isESConnected();
	}

	/**
	 * Waits, polling every 5 seconds, until Elasticsearch answers or the framework's service
	 * waiting time (service_start.waiting_in_mins) has passed; true when it answers.
	 */
	public static boolean waitForElasticsearchToGetStarted()
	{
		long startTime = System.currentTimeMillis();
		while (!isElasticsearchStarted())
		{
			if (System.currentTimeMillis() - startTime >= ESUtils.ES_SERVICE_WAITING)
			{
				out.severe("Elasticsearch did not start within " + ESUtils.ES_SERVICE_WAITING / 1000 + " seconds");
				return false;
			}
			try
			{
				Thread.sleep(5000L);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	/**
	 * True while the node this product start launched is still coming up: it was started less
	 * than the service waiting time ago and does not answer yet. Backups on the repository wait
	 * meanwhile.
	 */
	public static boolean isNodeStartingDuringProductStartup(Long repositoryId)
	{
		long started = esStartedTime;
		if (started == 0L || System.currentTimeMillis() - started >= ESUtils.ES_SERVICE_WAITING)
		{
			return false;
		}
		boolean starting = !isElasticsearchStarted();
		if (starting)
		{
			out.info("Elasticsearch node of repository " + repositoryId + " is still starting");
		}
		return starting;
	}

	/**
	 * Elasticsearch marks indices read-only (deletes allowed) when a node's disk passes the
	 * flood stage; once space is free again, the block is cleared so the repository can be
	 * written. Returns whether the cluster accepted it.
	 */
	public static boolean revertReadOnlyDelete(Long repositoryId)
	{
		try
		{
			boolean done = ESHandler.updateSettings("index.blocks.read_only_allow_delete", null, "_all");
			out.info("Read-only block cleared for repository " + repositoryId + ": " + done);
			return done;
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Could not clear the read-only block for repository " + repositoryId, e);
			return false;
		}
	}
}
