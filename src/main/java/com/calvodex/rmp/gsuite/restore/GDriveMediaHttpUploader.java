package com.calvodex.rmp.gsuite.restore;

import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.services.AbstractGoogleClient;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;

/**
 * Uploads one restored Drive file, decrypted to a temporary file, to the user's Drive through a
 * resumable upload, as a task of the file download and upload pool. The file's backed up metadata
 * (Drive file fields: name, mimeType, parents, description) becomes the new file's metadata; the
 * id Drive gives the new file is kept as restoredId. The temporary file is deleted when done.
 */
public class GDriveMediaHttpUploader extends WorkerThread
{
	/**
	 * supportsAllDrives=true lets the parents be folders of shared drives.
	 */
	private static final String UPLOAD_PATH = "upload/drive/v3/files?uploadType=resumable&supportsAllDrives=true";

	/**
	 * Only these fields are sent, so the backed up item's own id and other fields never reach
	 * Drive.
	 */
	private static final String[] METADATA_FIELDS = { "name", "mimeType", "parents", "description" };

	private final AbstractGoogleClient service;
	private final Map<String, Object> fileDetails;
	private final long metaRepositoryId;
	private final File file;
	private final HttpUnsuccessfulResponseHandler errorHandler;

	public GDriveMediaHttpUploader(AbstractGoogleClient service, Map<String, Object> fileDetails, long metaRepositoryId, File file, HttpUnsuccessfulResponseHandler errorHandler)
	{
		this.service = service;
		this.fileDetails = fileDetails;
		this.metaRepositoryId = metaRepositoryId;
		this.file = file;
		this.errorHandler = errorHandler;
	}

	@Override
	public void runTask()
	{
		try
		{
			Map<String, Object> metadata = new HashMap<>();
			for (String field : METADATA_FIELDS)
			{
				// Fields missing from the backup are left out rather than sent as null.
				if (fileDetails.get(field) != null)
				{
					metadata.put(field, fileDetails.get(field));
				}
			}
			Object mimeType = fileDetails.get("mimeType");
			// Falls back to application/octet-stream when the backup has no mimeType.
			MediaHttpUploader uploader = new MediaHttpUploader(new FileContent(mimeType == null ? "application/octet-stream" : mimeType.toString(), file),
					service.getRequestFactory().getTransport(), request ->
					{
						// Each upload request is set up the same way the service's own requests
						// are.
						if (service.getRequestFactory().getInitializer() != null)
						{
							service.getRequestFactory().getInitializer().initialize(request);
						}
						if (errorHandler != null)
						{
							request.setUnsuccessfulResponseHandler(errorHandler);
						}
						// Needed by parseAs below to read the new file's id.
						request.setParser(new JsonObjectParser(JacksonFactory.getDefaultInstance()));
					});
			uploader.setMetadata(new JsonHttpContent(JacksonFactory.getDefaultInstance(), metadata));
			uploader.setProgressListener(progress ->
			{
				// A stop is noticed only between progress callbacks. The thrown IOException aborts
				// the upload, and the catch below then neither logs it nor marks a failure.
				if (isForceTerminated())
				{
					throw new IOException("Upload of " + fileDetails.get("name") + " stopped");
				}
			});
			HttpResponse response = uploader.upload(new GenericUrl(service.getRootUrl() + UPLOAD_PATH));
			try
			{
				if (!response.isSuccessStatusCode())
				{
					// restoredId stays unset, so the indexed outcome has no restored_id.
					terminate(response.getStatusCode() + " " + response.getStatusMessage());
					return;
				}
				Object restoredId = response.parseAs(GenericJson.class).get("id");
				if (restoredId != null)
				{
					fileDetails.put("restoredId", restoredId);
				}
			}
			finally
			{
				response.disconnect();
			}
		}
		catch (Exception e)
		{
			// A stopped upload is not reported as a failure.
			if (!isForceTerminated())
			{
				GUtil.getLogger().logMessage("severe", "Upload of " + fileDetails.get("name") + " (" + fileDetails.get("id") + ") from meta repository " + metaRepositoryId + " failed");
				GUtil.getLogger().logExceptionStackTrace(e);
				terminate(e);
			}
		}
		finally
		{
			// The temporary file is removed in every case; if deleting fails, it is tried again
			// when the JVM exits.
			if (!file.delete() && file.exists())
			{
				file.deleteOnExit();
			}
		}
	}

	public boolean isSuccessful()
	{
		return getStatus() == STATUS_SUCCESS;
	}

	public Map<String, Object> getFileDetails()
	{
		return fileDetails;
	}

	public String getErrorMessage()
	{
		return getStatusMessage();
	}
}
