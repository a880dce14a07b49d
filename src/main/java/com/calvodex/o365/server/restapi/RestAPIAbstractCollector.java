/*
 * Sends REST calls and turns CSV responses into JSON records. getResponse runs one request with
 * retries: at most three retries shared between HTTP 429 and 401/403 token errors (refreshing the
 * BEARER_TOKEN header first), plus up to three retries after consecutive host, route or timeout
 * failures. Any response still unsuccessful after that is thrown as a RestAPIException.
 * parseCSVResponseToJSON calls getResponse and builds one JSONObject per CSV row. Each row goes
 * either to the listener or, when the request has a child request, into a nested collection
 * through MSRestAPIDataCollector.collectData.
 */
package com.calvodex.o365.server.restapi;

import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public abstract class RestAPIAbstractCollector
{
    public static OkHttpClient okHttpClient = null;
    public static Retrofit retrofit = null;
    public static RestAPIService restAPIService = null;
    /**
     * Shared by both static methods; every log line goes to the logger named O365Logger.
     */
    protected static Logger logger = Logger.getLogger("O365Logger");

    public static Response<ResponseBody> getResponse(RestAPIRequest request) throws RestAPIException
    {
        try
        {
            boolean retry = false;
            int retryCount = 0;
            int retryForNetworkIssues = 0;
            Response<ResponseBody> execute = null;
            // Declared outside the loop, so it keeps the last message parsed from any error body.
            // That text is what the token check tests and becomes the cause of the
            // RestAPIException thrown at the end.
            String errorMessage ="";

            do
            {
                try
                {
                    // A service is obtained from the request on every attempt. The call is sent
                    // with getUrl(), so path values are already substituted into the URL.
                    RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request);
                    Call<ResponseBody> call = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());
                    execute = call.execute();
                    ResponseBody errBody = execute.errorBody();

                    if (errBody != null)
                    {
                        // The error body is read once here; the same text is both logged and
                        // parsed.
                        String errorBody = errBody.string();
                        logger.info("RestAPIAbstractCollector:: getResponse() errorBody:: " + errorBody);
                        // Two error shapes are read: {"error":{"message":...}} and
                        // {"odata.error":{"message":{"value":...}}}. A body that is not JSON, or
                        // lacks these keys, is only logged and leaves errorMessage as it was.
                        try
                        {
                            JSONObject errorObject = new JSONObject(errorBody);
                            if (errorObject.has("error"))
                            {
                                errorMessage =errorObject.getJSONObject("error").getString("message");
                            }
                            else if (errorObject.has("odata.error"))
                            {
                                errorMessage = errorObject.getJSONObject("odata.error").getJSONObject("message").getString("value");
                            }
                        }
                        catch (Exception e)
                        {
                            logger.log(Level.SEVERE,"JSONException: No message in error object ",e);
                        }
                    }

                    if (execute.code() == 429 && retryCount < 3)
                    {
                        retry = true;
                        retryCount ++;
                        long retryAfter = 60;
                        if (execute.headers() != null && execute.headers().get("Retry-After") != null)
                        {
                            retryAfter = Long.valueOf(execute.headers().get("Retry-After")) == 0 ? retryAfter : Long.valueOf(execute.headers().get("Retry-After"));
                        }
                        // The delay grows with each attempt. Retry-After 10 gives 10 s on the
                        // first retry, 20 s on the second and 30 s on the third; a missing or zero
                        // header uses 60 s. A non-numeric header throws NumberFormatException,
                        // which ends in the last catch as code -1.
                        long delayInMillis = retryAfter * 1000L * retryCount;
                        logger.log(Level.INFO,"RestAPIAbstractCollector :: Error Code - "+execute.code()+" Retry After in "+retryAfter+" Seconds");
                        Thread.sleep(delayInMillis);
                    }
                    else if ((execute.code() == 401 || execute.code() == 403) && MSRestAPIDataCollector.isTokenError(errorMessage) && retryCount < 3)
                    {
                        retry = true;
                        retryCount ++;
                        Thread.sleep(5000);
                        request.setHeader("BEARER_TOKEN", request.getTokenClass().getNewToken(request.getEndpoint()));
                        logger.info("RestAPIAbstractCollector::getResponse() -- Access token expired new token successfully set and retry::");
                    }
                    else
                    {
                        retry = false;
                    }
                    // A response arrived, so the network-failure count restarts; only consecutive
                    // failures count toward the limit.
                    retryForNetworkIssues = 0;
                }
                catch (UnknownHostException | NoRouteToHostException | SocketTimeoutException ex)
                {
                    // Failures at counts 0, 1 and 2 wait 5 s and retry. The fourth consecutive one
                    // is wrapped in an IOException and reported with code -1.
                    if(retryForNetworkIssues == 3)
                    {
                        throw new IOException(ex);
                    }
                    logger.log(Level.INFO,"RestAPIAbstractCollector::getResponse() -- Retrying due to temporary network issues");
                    Thread.sleep(5000);
                    retry = true;
                    retryForNetworkIssues++;
                }
            } while (retry);

            // Any status outside 2xx left after retrying is thrown with the HTTP code and the
            // parsed message. This includes a 429 or token error on its fourth attempt.
            if(!execute.isSuccessful())
            {
                throw new RestAPIException(execute.code(), execute.message(), new Exception(errorMessage), request.getUrl());
            }
            return execute;
        }
        catch (IOException e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
            throw new RestAPIException(-1, e.getMessage(), e, request.getUrl());
        }
        catch (JSONException e)
        {
            throw new RestAPIException(-1, e.getMessage(), e, request.getUrl());
        }
        catch (RestAPIException e)
        {
           throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
            throw new RestAPIException(-1, e.getMessage(), e, request.getUrl());
        }
    }

    /**
     * Returns the last row built (merged with previousResult when given). It returns null when the
     * body has no data rows. Reading ends early once the listener reports isStopped. Errors other
     * than RestAPIException, IOException and JSONException are logged and the partial result is
     * returned.
     */
    public static JSONObject parseCSVResponseToJSON(RestAPIRequest request, RestAPIDataListener restApiDataListener, boolean firstRowHeader, JSONObject previousResult) throws RestAPIException
    {
        JSONObject currentResult = null;
        try
        {
            Response<ResponseBody> execute = getResponse(request);
            InputStreamReader inputReader = null;
            CSVParser parser = null;
            try
            {
                // The byte-order mark, if present, is stripped from the stream and decides the
                // charset; without one the text is read as UTF-8.
                BOMInputStream bOMInputStream = new BOMInputStream(execute.body().byteStream(), false, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE);
                ByteOrderMark bom = bOMInputStream.getBOM();
                String charsetName = bom == null ? "UTF-8" : bom.getCharsetName();
                inputReader = new InputStreamReader(bOMInputStream, charsetName);
                BufferedReader br = new BufferedReader(inputReader);

                // Cells are trimmed, blank lines are skipped, the literal text null becomes a Java
                // null, and header lookups ignore case.
                CSVFormat format = CSVFormat.RFC4180.withTrim().withIgnoreEmptyLines().withNullString("null").withIgnoreHeaderCase(true);

                if (firstRowHeader)
                {
                    format = format.withFirstRecordAsHeader();
                }

                parser = new CSVParser(br, format);
                Iterator<CSVRecord> it = parser.iterator();

                while (it.hasNext() && (restApiDataListener == null || !restApiDataListener.isStopped()))
                {
                    CSVRecord rec = it.next();
                    // Column names come from the parser's header map, so each row's JSON object
                    // has one key per header.
                    Set<String> headers = parser.getHeaderMap().keySet();
                    JSONObject val = new JSONObject();
                    for (String header : headers)
                    {
                        val.put(header, rec.get(header));
                    }
                    // With a previousResult, the row is combined with the parent record through
                    // JSONUtil.appendJSON, so nested calls can see parent fields as well.
                    currentResult = previousResult == null ? val : JSONUtil.appendJSON(previousResult, val);
                    if (request.getJsonTransformer() != null)
                    {
                        request.getJsonTransformer().transformInOld(currentResult);
                    }


                    // A request with no child is a leaf: the row goes straight to the listener.
                    if (request.getChildRequest() == null)
                    {
                        restApiDataListener.updateData(currentResult);
                        continue;
                    }
                    // The child is cloned for each row, and the clone gets its own path-value map.
                    // Filling it from this row therefore leaves the shared child template
                    // unchanged for the next row.
                    RestAPIRequest leadingRequest = request.getChildRequest().clone();
                    leadingRequest.updatePathValues(currentResult);
                    MSRestAPIDataCollector.collectData(leadingRequest, restApiDataListener, currentResult);
                }
                br.close();
            }
            catch (IOException e)
            {
                // A read error here is only logged, so rows already handled stand and the last one
                // is returned.
                logger.log(Level.INFO,e.getMessage(),e);
            }
            catch (JSONException e)
            {
                logger.log(Level.INFO,e.getMessage(),e);
                throw new RestAPIException(-1, e.getMessage(), e, request.getUrl());
            }
            finally
            {
                // Closing both reader and parser here also covers the paths where the loop threw
                // before br.close().
                if (inputReader != null)
                {
                    inputReader.close();
                }
                if (parser != null && !parser.isClosed())
                {
                    parser.close();
                }
            }
        }
        catch (RestAPIException e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
            throw e;
        }
        catch (IOException e)
        {
            // Reached when close() in the finally block throws; it is reported as a
            // RestAPIException with code -1.
            logger.log(Level.INFO,e.getMessage(),e);
            throw new RestAPIException(-1, e.getMessage(), e, request.getUrl());
        }
        catch (Exception e)
        {
            // Any other exception is logged and the partial result is returned instead of being
            // thrown.
            logger.log(Level.INFO,e.getMessage(),e);
        }

        return currentResult;
    }
}
