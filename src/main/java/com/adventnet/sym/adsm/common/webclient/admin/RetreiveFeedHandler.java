/*
 * Listens for RSS feed events and copies selected item fields into public fields. Each item whose
 * GUID matches one of four fixed GUIDs fills category, priority, technician or link; later
 * matching items overwrite earlier ones. Fields with no matching item keep their defaults: empty
 * strings and a null link.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.rss.core.ChannelIF;
import com.adventnet.rss.core.FeedReceiveListener;
import com.adventnet.rss.core.ItemIF;
import com.adventnet.rss.core.RssEvent;

import java.net.URL;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

public class RetreiveFeedHandler implements FeedReceiveListener {
    public String category ="";
    public String priority="";
    public String technician="";
    public URL link = null;
    
    /**
     * A null channel or item collection leaves all fields unchanged. Any exception, such as from
     * an item with a null GUID or description, is printed and ends the loop, keeping the values
     * set before it.
     */
    public void processFeed(RssEvent rssEvent) {
        try{
            ChannelIF channel = rssEvent.getChannel();
            if (channel == null) {
                return;
            }
            Collection itemColl = channel.getItems();
            if (itemColl != null) {
                Iterator itemIter = itemColl.iterator();
                if(itemIter!=null){
                    while (itemIter.hasNext()) {
                        ItemIF item = (ItemIF) itemIter.next();
                        String guid = item.getGuid();
                        if(guid.equalsIgnoreCase("CategoryDefinitions:GUID")){
                            this.category = item.getDescription().toString();
                            System.out.println("DEBUG:::The Category obtained is ::::"+this.category);
                        }else if(guid.equalsIgnoreCase("PriorityDefinitions:GUID")){
                            this.priority = item.getDescription().toString();
                        }else if(guid.equalsIgnoreCase("TechnicianDefinitions:GUID")){
                            this.technician = item.getDescription().toString();
                        }else if(guid.equalsIgnoreCase("Link:GUID")){
                            this.link = item.getLink();
                        }
                    }
                }
             }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    public void errorOccured(RssEvent rssEvent) {
        
    }
    
    public Hashtable getHash(){
        Hashtable hash = new Hashtable();
        return hash;
    }
    
}
