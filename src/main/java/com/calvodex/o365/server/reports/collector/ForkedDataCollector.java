/*
 * Runs one REST collection as a Callable on a thread pool and stores any failure in fields instead
 * of throwing. The submitter reads getMSRestAPIException and getErrorMessage after the future is
 * done. The constructor flag picks ExchangeRestAPICollector or MSRestAPIDataCollector, and
 * request, listener and data must be set before submission.
 */
package com.calvodex.o365.server.reports.collector;

import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.reports.listener.RestAPIListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class ForkedDataCollector implements Callable
{
    /**
     * These fields are package-private so ForkedObjectCollector reads and writes them directly.
     */
    String errorMessage = null;
    RestAPIRequest request = null;
    RestAPIListener listener = null;
    JSONObject data = null;
    MSRestAPIException msRestAPIException = null;
    boolean isExchangeRestAPICollection = false;

    public ForkedDataCollector()
    {
    }

    public ForkedDataCollector(boolean isExchangeRestAPICollection)
    {
        this.isExchangeRestAPICollection = isExchangeRestAPICollection;
    }

    public void setListener(RestAPIListener listener) {
        this.listener = listener;
    }
    public void setRequest(RestAPIRequest request) { this.request = request; }
    public void setData(JSONObject data) { this.data = data; }
    public String getErrorMessage() { return errorMessage; }
    public void setMSRestAPIException(MSRestAPIException me) { msRestAPIException = me; }
    public MSRestAPIException getMSRestAPIException() {return msRestAPIException; }


    @Override
    public Object call() throws Exception {
        try
        {
            if(isExchangeRestAPICollection) {
                ExchangeRestAPICollector.collectData(request, listener, data);
            } else {
                MSRestAPIDataCollector.collectData(request, listener, data);
            }
        }
        catch (MSRestAPIException me)
        {
            msRestAPIException = me;
        }
        catch (Exception e)
        {
            // Only the message is kept; when it is null the exception's string form is kept instead,
            // so callers that check getErrorMessage still see the failure.
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return null;
    }
}
