package com.calvodex.rmp.gsuite.util;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;

/**
 * Requests to the Google APIs of the Workspace backup.
 */
public class GRequestUtil
{
	/**
	 * Sends Google API requests in batches (at most MAX_BATCH_SIZE each, as the APIs allow). Each
	 * answer goes to the callback; the failures are kept as "code message" so that the caller can
	 * tell whether the batch went through (isBatchSuccessful) and why not (getUniqueFailureMessage).
	 * The HTTP request that carries each batch gets the error handler, which retries the answers
	 * worth retrying.
	 */
	public static class GBatchRequest<C extends JsonBatchCallback<T>, T>
	{
		/**
		 * Once a batch holds 100 requests, it is sent before the next one is queued.
		 */
		public static final int MAX_BATCH_SIZE = 100;

		private final AbstractGoogleJsonClient service;
		private final C callback;
		private final HttpUnsuccessfulResponseHandler errorHandler;
		/**
		 * Insertion order is kept and repeated failures collapse into one entry. The set is locked
		 * because batch callbacks and readers may run on different threads.
		 */
		private final Set<String> failureMessages = new LinkedHashSet<>();
		private BatchRequest batch;

		private final JsonBatchCallback<T> resultCallback = new JsonBatchCallback<T>()
		{
			@Override
			public void onSuccess(T result, HttpHeaders responseHeaders) throws IOException
			{
				callback.onSuccess(result, responseHeaders);
			}

			@Override
			public void onFailure(GoogleJsonError error, HttpHeaders responseHeaders) throws IOException
			{
				synchronized (failureMessages)
				{
					failureMessages.add(error.getCode() + " " + error.getMessage());
				}
				callback.onFailure(error, responseHeaders);
			}
		};

		public GBatchRequest(AbstractGoogleJsonClient service, C callback, HttpUnsuccessfulResponseHandler errorHandler)
		{
			this.service = service;
			this.callback = callback;
			this.errorHandler = errorHandler;
		}

		/** Starts afresh: a new empty batch and no failures. */
		public void initialize()
		{
			initializeBatch(true);
		}

		/** Starts a new empty batch; clearFailures also forgets the failures of the batches before. */
		public void initializeBatch(boolean clearFailures)
		{
			batch = service.batch(request ->
			{
				// The batch's own HTTP request does not pass through the service's request
				// factory. Applying the service initializer here gives it what the service
				// requests get, such as the credential the service was built with.
				if (service.getRequestFactory().getInitializer() != null)
				{
					service.getRequestFactory().getInitializer().initialize(request);
				}
				if (errorHandler != null)
				{
					// Set after the initializer, so it replaces any handler the initializer
					// installed.
					request.setUnsuccessfulResponseHandler(errorHandler);
				}
			});
			// With false, failures build up across batches, so isBatchSuccessful covers every
			// batch since the last clear.
			if (clearFailures)
			{
				synchronized (failureMessages)
				{
					failureMessages.clear();
				}
			}
		}

		public C getCallback()
		{
			return callback;
		}

		/** Adds the request to the batch; a full batch is sent first. */
		public void add(AbstractGoogleJsonClientRequest<T> request) throws IOException
		{
			if (batch == null)
			{
				// Failures are not cleared here, so adding after an earlier batch keeps its
				// failures.
				initializeBatch(false);
			}
			// For example, 250 adds send batches at the 101st and 201st add. The last 50 requests
			// wait for an explicit execute().
			if (batch.size() >= MAX_BATCH_SIZE)
			{
				execute();
			}
			request.queue(batch, resultCallback);
		}

		/** Sends what the batch holds; the batch is then empty. */
		public void execute() throws IOException
		{
			// An empty batch is not sent.
			if (batch != null && batch.size() > 0)
			{
				batch.execute();
			}
		}

		public boolean isBatchSuccessful()
		{
			synchronized (failureMessages)
			{
				return failureMessages.isEmpty();
			}
		}

		/** The different failures of the batch, one per line; empty when none failed. */
		public String getUniqueFailureMessage()
		{
			synchronized (failureMessages)
			{
				return String.join("\n", failureMessages);
			}
		}
	}
}
