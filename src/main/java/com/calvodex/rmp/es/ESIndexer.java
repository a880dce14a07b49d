package com.calvodex.rmp.es;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.index.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Index work of the backups: an instance queues documents for bulk indexing under its own
 * listener name; the static methods create, check, count and delete indices, retrying each
 * request up to the framework's retry count (es operation.retry_count) before giving up.
 */
public class ESIndexer
{
	private static Logger out = Logger.getLogger("es");

	private final com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer indexer;

	/**
	 * A document to index: index name, type and source. With setDocId true it gets an id of its
	 * own (the creation time); otherwise Elasticsearch assigns one.
	 */
	public static class Document extends ESDocument
	{
		public Document(String indexName, String indexType)
		{
			super(indexName, indexType);
		}

		public Document(String indexName, String indexType, boolean setDocId)
		{
			super(indexName, indexType, setDocId);
		}

		public Document setSource(Map<String, Object> source)
		{
			setDocSource(source);
			return this;
		}
	}

	public ESIndexer(String listenerName)
	{
		this.indexer = ESHandler.getESIndexer(listenerName);
	}

	/**
	 * Queues the document for bulk indexing.
	 */
	public void indexDocument(Document document)
	{
		indexer.indexRecord(document);
	}

	/**
	 * Waits until every queued document has been sent and answered.
	 */
	public void waitForCompletion()
	{
		indexer.waitForCompletion();
	}

	/**
	 * Failure of the bulk requests sent so far, or null when all succeeded.
	 */
	public String getFailureMessage()
	{
		return indexer.getFailureMessage();
	}

	/**
	 * Sends what is still queued and releases the indexer; it takes no documents afterwards.
	 */
	public void close()
	{
		indexer.waitForCompletion();
		indexer.destroy();
	}

	private static <T> T withRetry(String action, Callable<T> request) throws Exception
	{
		Exception last = null;
		for (int attempt = 1; attempt <= Math.max(1, ESUtils.RETRY_COUNT); attempt++)
		{
			try
			{
				return request.call();
			}
			catch (Exception e)
			{
				last = e;
				out.log(Level.INFO, action + " failed, attempt " + attempt + ": " + e.getMessage());
				Thread.sleep(1000L * attempt);
			}
		}
		throw last;
	}

	private static JSONObject get(String endpoint, String... params) throws Exception
	{
		Request request = new Request("GET", endpoint);
		for (int i = 0; i + 1 < params.length; i += 2)
		{
			request.addParameter(params[i], params[i + 1]);
		}
		Response response = ESHandler.getLowLevelRestClient().performRequest(request);
		return new JSONObject(EntityUtils.toString(response.getEntity()));
	}

	public static boolean indexExitsWithRetry(String index)
	{
		try
		{
			return withRetry("Index exists check of " + index, () -> ESHandler.isIndexExists(index));
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Could not check index " + index, e);
			return false;
		}
	}

	/**
	 * Creates the index (settings and mappings from the json, or the matching template when
	 * null) unless it exists; true when it exists afterwards.
	 */
	public static boolean createIndexWithRetry(String index, JSONObject settings)
	{
		try
		{
			return withRetry("Creating index " + index, () -> {
				if (ESHandler.isIndexExists(index) || ESHandler.createIndex(index, settings, true))
				{
					return true;
				}
				throw new Exception("Index " + index + " was not created");
			});
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Could not create index " + index, e);
			return false;
		}
	}

	public static boolean deleteIndex(String index)
	{
		return ESHandler.deleteIndex(index);
	}

	public static boolean deleteIndexWithRetry(String index)
	{
		try
		{
			return withRetry("Deleting index " + index, () -> {
				if (!ESHandler.isIndexExists(index) || ESHandler.deleteIndex(index))
				{
					return true;
				}
				throw new Exception("Index " + index + " was not deleted");
			});
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Could not delete index " + index, e);
			return false;
		}
	}

	/**
	 * Deletes the documents matching the query; returns how many were deleted, -1 on failure.
	 */
	public static long deleteByQueryWithRetry(QueryBuilder query, String... indices)
	{
		try
		{
			return withRetry("Delete by query on " + String.join(",", indices), () -> ESHandler.deleteByQuery(query, indices));
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Could not delete by query on " + String.join(",", indices), e);
			return -1;
		}
	}

	/**
	 * Number of documents in the index (or pattern); null when it could not be read.
	 */
	public static Long getIndexedDocsCountWithRetry(String index)
	{
		try
		{
			return withRetry("Counting documents of " + index, () -> get("/" + index + "/_count").getLong("count"));
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Could not count documents of " + index, e);
			return null;
		}
	}

	/**
	 * Data paths of the nodes that hold the shards of the index, primaries first; empty when the
	 * index has none or they could not be read.
	 */
	public static ArrayList<String> getShardsDataPaths(String index)
	{
		ArrayList<String> primaries = new ArrayList<>();
		ArrayList<String> replicas = new ArrayList<>();
		try
		{
			JSONObject indices = withRetry("Reading shard stats of " + index, () -> get("/" + index + "/_stats", "level", "shards")).optJSONObject("indices");
			if (indices == null)
			{
				return primaries;
			}
			for (Iterator<String> names = indices.keys(); names.hasNext();)
			{
				JSONObject shards = indices.getJSONObject(names.next()).optJSONObject("shards");
				if (shards == null)
				{
					continue;
				}
				for (Iterator<String> shardIds = shards.keys(); shardIds.hasNext();)
				{
					JSONArray copies = shards.getJSONArray(shardIds.next());
					for (int i = 0; i < copies.length(); i++)
					{
						JSONObject copy = copies.getJSONObject(i);
						JSONObject shardPath = copy.optJSONObject("shard_path");
						if (shardPath == null || !shardPath.has("data_path"))
						{
							continue;
						}
						String dataPath = shardPath.getString("data_path");
						boolean primary = copy.optJSONObject("routing") != null && copy.getJSONObject("routing").optBoolean("primary");
						ArrayList<String> list = primary ? primaries : replicas;
						if (!primaries.contains(dataPath) && !replicas.contains(dataPath))
						{
							list.add(dataPath);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Could not read shard data paths of " + index, e);
		}
		primaries.addAll(replicas);
		return primaries;
	}

	/**
	 * Waits, up to the framework's connection timeout, for the index template to be present, so
	 * that indices created from now on get its settings and mappings.
	 */
	public static boolean waitForTemplateIndexing(String templateName)
	{
		long deadline = System.currentTimeMillis() + ESUtils.timeoutInSeconds * 1000L;
		while (true)
		{
			try
			{
				if (ESHandler.getDefaultESIndexer().isTemplateExists(templateName))
				{
					return true;
				}
			}
			catch (Exception e)
			{
				out.log(Level.INFO, "Template check of " + templateName + " failed: " + e.getMessage());
			}
			if (System.currentTimeMillis() >= deadline)
			{
				out.log(Level.SEVERE, "Template " + templateName + " is not present");
				return false;
			}
			try
			{
				Thread.sleep(1000L);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/**
	 * Checks the health of the indices once a second, up to the given number of seconds; true as
	 * soon as it is green.
	 */
	public static boolean waitForHealthToBecomeGreen(String[] indices, int waitInSeconds)
	{
		for (int second = 0; ; second++)
		{
			try
			{
				if (ESHandler.getIndicesHealth(indices) == ClusterHealthStatus.GREEN)
				{
					return true;
				}
			}
			catch (Exception e)
			{
				out.log(Level.INFO, "Health check of " + String.join(",", indices) + " failed: " + e.getMessage());
			}
			if (second >= waitInSeconds)
			{
				return false;
			}
			try
			{
				Thread.sleep(1000L);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
}
