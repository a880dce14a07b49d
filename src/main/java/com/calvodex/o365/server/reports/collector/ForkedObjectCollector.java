/*
 * Extends ForkedDataCollector to run one request template once per object in a list, sequentially
 * on the pool thread. Each object supplies path values, as a string map for Exchange collection or
 * as a JSON object otherwise. Each failure is recorded in the inherited error fields and in a
 * failed-object list, and the loop goes on to the next object. setObjects and setRequest must be
 * called before call.
 */
package com.calvodex.o365.server.reports.collector;

import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ForkedObjectCollector<V> extends ForkedDataCollector
{
    private List<V> objects;
    private final List<V> failedObjects = new ArrayList<V>();
    /**
     * processedCount minus successCount gives the number of failures; neither counter is reset
     * between calls.
     */
    private int successCount = 0, processedCount = 0;

    public ForkedObjectCollector()
    {
        super();
    }

    public ForkedObjectCollector(boolean isExchangeRestAPICollection)
    {
        super(isExchangeRestAPICollection);
    }

    @Override
    public Object call() throws Exception
    {
        int size = objects.size();
        JSONObject currentData;
        for(int i = 0; i < size; i++ )
        {
            V object = objects.get(i);
            try
            {
                RestAPIRequest currRequest = request.clone();
                if(isExchangeRestAPICollection) {
                    // The object must be a Map<String, String>; any other type raises
                    // ClassCastException, which the Exception catch records as a failed object.
                    currRequest.setPathValues((Map<String, String>) object);
                    RestAPIRequest childRequest = currRequest.getChildRequest();
                    // The same path values are set on every request in the child chain, not only
                    // on the top one.
                    while(childRequest != null) {
                        childRequest.setPathValues((Map<String, String>) object);
                        childRequest = childRequest.getChildRequest();
                    }
                    ExchangeRestAPICollector.collectData(currRequest, listener, data);
                    successCount++;
                } else {
                    currentData = (JSONObject) object;
                    // A null entry skips the transform and path update and is passed on as null
                    // data.
                    if(currentData != null)
                    {
                        if(currRequest.getJsonTransformer() != null)
                        {
                            currRequest.getJsonTransformer().transformInOld(currentData);
                        }
                        currRequest.updatePathValues(currentData);
                    }
                    MSRestAPIDataCollector.collectData(currRequest, listener, currentData);
                    successCount++;
                }
            }
            catch (MSRestAPIException me)
            {
                msRestAPIException = me;
                failedObjects.add(object);
            }
            catch (Exception e)
            {
                // Here errorMessage takes the raw message, which can be null; failedObjects still
                // lists the object.
                errorMessage = e.getMessage();
                failedObjects.add(object);
            }
            processedCount++;
        }
        // setObjects stores the caller's list reference, so clearing it here also empties the list
        // the caller passed.
        objects.clear();
        return null;
    }

    public void setObjects(List<V> objects)
    {
        this.objects = objects;
    }

    public int getSuccessCount()
    {
        return successCount;
    }

    public int getProcessedCount() { return processedCount; }

    /**
     * Failed objects accumulate across calls until clearFailedObjects is called.
     */
    public List<V> getFailedObjects()
    {
        return failedObjects;
    }

    public void clearFailedObjects() { failedObjects.clear(); }
}
