/*
 * Serves a product's request for new events. It records the product's read position, reads every
 * logged event after that position and drops the events that this product produced itself.
 */
package com.calvodex.ads.fw.dbsync;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistributorImpl implements Distributor
{
    private static Logger out = Logger.getLogger("ADSDBSyncLogger");

    public DistributorImpl(){
    
    }
    /**
     * Returns null when storing the read position reports false or when any exception occurs.
     * Otherwise it returns an array, possibly empty, of the events to send.
     */
    @Override
    public JSONArray fetchEvents(Long productId, String lastReadEvent) 
    {
        JSONArray toBeDistributedEvents = null;
        try
        {
            if(DBSyncModulesContainer.storeDistributionDetails(productId, lastReadEvent))
            {
                JSONArray eventList = DBSyncLogHandler.getAllEventsAfter(lastReadEvent);
                if(eventList!=null)
                {
                    toBeDistributedEvents = new JSONArray();
                    for(int i=0;i<eventList.length();i++)
                    {
                        JSONObject event = checkAndDistribute(productId, eventList.getJSONObject(i));
                        if(event!=null)
                        {
                            toBeDistributedEvents.put(event);
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return toBeDistributedEvents;
    }

    @Override
    public JSONObject checkAndDistribute(Long productId, JSONObject event) 
    {
        try
        {
            if(event==null)
                return event;
            Long eventProductId = event.getLong("PRODUCT_ID");
            if(!eventProductId.equals(productId))
            {
                return event;
            }
            return null;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return event;
    }
    
}
