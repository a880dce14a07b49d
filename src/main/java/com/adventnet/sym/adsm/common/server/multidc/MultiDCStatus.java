/*
 * Tracks a multi-DC operation as one overall domain status plus a small table for each DC name
 * given at construction. Each table holds the DC's status code, a row count, its failed containers
 * and an error text. Setters look up that table by name and change it in place, so any dcName they
 * are given must come from the constructor's list; otherwise the lookup yields null and the call
 * throws. The get…Vs… methods walk every DC and build fresh name-keyed tables holding one field
 * each.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class MultiDCStatus {

    /**
     * Status codes shared by the domain and by each DC; getErrorDCs compares stored values against
     * ERROR with equals.
     */
    public static final Integer ERROR = -1;
    public static final Integer  NOTSTARTED=0;
    public static final Integer  RUNNING=1;
    public static final Integer  FINISHED=2;
    private Integer domainStatus=null;
    /**
     * Keyed by DC name; each value is a Hashtable with the keys "status", "count", "errcontainers"
     * and "errStr".
     */
    private Hashtable dcStatus=null;
    
    /**
     * Every DC starts NOTSTARTED with count 0L, an empty error-container list and an empty error
     * string, while the domain starts RUNNING. Entries must be Strings, because the enumerating
     * getters cast each key to String, and a repeated name leaves only one entry.
     */
    public MultiDCStatus(ArrayList dcList)
    {
        domainStatus=RUNNING;
        dcStatus=new Hashtable();
        for(int i=0;i<dcList.size();i++)
        {
            Hashtable dc=new Hashtable();
            dc.put("status",NOTSTARTED);
            dc.put("count",0L);
            dc.put("errcontainers",new ArrayList());
            dc.put("errStr","");
            dcStatus.put(dcList.get(i),dc);
        }
    }
    
    public void setDCStatus(String dcName,Integer status)
    {
        Hashtable dc= (Hashtable) dcStatus.get(dcName);
        dc.put("status", status);
    }
    
    public void setDomainStatus(Integer status)
    {
        domainStatus=status;
        
    }
    public void setDCErrorMessage(String dcName,String errStr)
    {
        Hashtable dc= (Hashtable) dcStatus.get(dcName);
        dc.put("errStr",errStr );
        System.out.println("FInal Hash "+dc);
    }
    
    public void setErrContainer(String dcName,String container)
    {
        Hashtable dc= (Hashtable) dcStatus.get(dcName);
        ArrayList l=(ArrayList) dc.get("errcontainers");
        l.add(container);
    }
    /**
     * Reads the boxed Long, adds one and stores the new Long back, so a DC at 4 ends at 5; the
     * value must stay a Long for the casts in the getters.
     */
    public void updateCount(String dcName)
    {
        Hashtable dc= (Hashtable) dcStatus.get(dcName);
        Long count=(Long) dc.get("count");
        Long l=count;
        count+=(long)1;
        dc.put("count", count);
    }
    
    
    
    public Integer getDomainStatus()
    {
        return domainStatus;
    }
    
    public Integer getDCStatus(String dcName)
    {
        Hashtable dc= (Hashtable) dcStatus.get(dcName);
        return (Integer) dc.get("status");
    }
    
    
    
    public Long getDCCount(String dcName)
    {
        Hashtable dc= (Hashtable) dcStatus.get(dcName);
        Long count=(Long) dc.get("count");
        return count;
    }
    
    public Hashtable getDCVsCount()
    {
        Hashtable ret=new Hashtable();
        Enumeration e=dcStatus.keys();
        while(e.hasMoreElements())
        {
            String dcName=(String) e.nextElement();
            Hashtable dc= (Hashtable) dcStatus.get(dcName);
            Long count=(Long) dc.get("count");
            ret.put(dcName, count);
        }
        
        return ret;
    }
    
    public Hashtable getDCVsStatus()
    {
        Hashtable ret=new Hashtable();
        Enumeration e=dcStatus.keys();
        while(e.hasMoreElements())
        {
            String dcName=(String) e.nextElement();
            Hashtable dc= (Hashtable) dcStatus.get(dcName);
            Integer sta=(Integer) dc.get("status");
            ret.put(dcName, sta);
        }
        
        return ret;
    }
    
    
    /**
     * Returns the live per-DC table rather than a copy, so changes made through it show up in
     * every other method.
     */
    public Hashtable getDCStatus()
    {
        return  dcStatus;
    }
    
    public Hashtable getDCVsErrorContainers()
    {
        Hashtable ret=new Hashtable();
        Enumeration e=dcStatus.keys();
        while(e.hasMoreElements())
        {
            String dcName=(String) e.nextElement();
            Hashtable dc= (Hashtable) dcStatus.get(dcName);
            // The lists are not copied, so callers share them with setErrContainer.
            ArrayList sta=(ArrayList) dc.get("errcontainers");
            ret.put(dcName, sta);
        }
        
        return ret;
    }
    
    /**
     * Order follows Hashtable key enumeration, not the constructor's list.
     */
    public ArrayList getErrorDCs()
    {
        ArrayList ret=new ArrayList();
        Enumeration e=dcStatus.keys();
        while(e.hasMoreElements())
        {
            String dcName=(String) e.nextElement();
            Hashtable dc= (Hashtable) dcStatus.get(dcName);
            Integer sta=(Integer) dc.get("status");
            if(sta.equals(ERROR))
            ret.add(dcName);
        }
        
        return ret;
    }
}
