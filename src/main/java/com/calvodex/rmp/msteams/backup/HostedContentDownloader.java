/*
 * Fetches a hosted-content URL with a bearer token and streams the response body into a local
 * file. ChatMessageBackupDataCollector calls makeHttpRequestWithRetry first and hands the returned
 * response to downloadAndSaveFile, which consumes its entity.
 */
package com.calvodex.rmp.msteams.backup;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.configuration.modernauth.http.RequestHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;

public class HostedContentDownloader
{
    private static final int MAX_RETRIES = 3;
    private static final int BASE_DELAY_MS = 2000;

    public static HttpResponse makeHttpRequestWithRetry(String url, String accessToken) throws Exception
    {
        int attempt = 0;
        // At most three attempts: a non-200 status or an IOException leads to another try, while
        // any other exception propagates at once.
        while (attempt < MAX_RETRIES)
        {
            try
            {
                HttpResponse response = RequestHandler.makeRequest(url, accessToken, "GET", (String) null, null, null);
                if (response.getStatusLine().getStatusCode() == 200)
                {
                    return response;
                }
                LogWriter.msTeams.info("HTTP Request failed for URL : " + url + " , Status Code: " + response.getStatusLine().getStatusCode());
            }
            catch (IOException e)
            {
                LogWriter.msTeams.severe("Retry downloading for Url : " + url + " failed, Attempt " + (attempt + 1) + " failed: " + e.getMessage());
            }
            attempt++;
            // Exponential backoff between attempts
            long delay = BASE_DELAY_MS * (long) Math.pow(2, attempt);
            TimeUnit.MILLISECONDS.sleep(delay);
        }
        throw new Exception("Failed to download hosted content with 3 retries for URL : " + url);
    }

    public static String downloadAndSaveFile(HttpResponse hostedContentResponse, String outputFilePath, String fileNameWithExtension) throws Exception
    {
        File outputFile = new File(outputFilePath, fileNameWithExtension);
        // Try-with-resources closes both the response stream and the file even when copying fails,
        // and the body is copied in 4096-byte chunks.
        try (InputStream inputStream = hostedContentResponse.getEntity().getContent(); FileOutputStream fileOutputStream = new FileOutputStream(outputFile))
        {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1)
            {
                fileOutputStream.write(buffer, 0, bytesRead);
            }
        }
        return outputFile.getAbsolutePath();
    }
}
