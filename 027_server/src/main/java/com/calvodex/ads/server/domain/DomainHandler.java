/*
 * Reads domain records from the persistence layer and turns them into JSON for callers.
 * getAllowedDomainsList copies every column of each row of the inherited domain table, and can
 * narrow the rows to one domain name. getLogonDomainDetails and isAllowedDomain join that table to
 * the logon-domain table on DOMAIN_ID and keep only domains whose IS_ENABLED flag is not false or
 * is unset. Each method catches every exception, prints it and returns what it has so far: a
 * possibly empty or partial array, or false.
 */
package com.calvodex.ads.server.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.server.authentication.ADSAuthenticator;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainHandler extends ADSDomainHandler{

    /**
     * Table name joined against the inherited domain table. It is public and not final, so any
     * code can reassign it for all later queries.
     */
    public static String logonDomains="ADSLogonDomains";

    public static JSONArray getAllowedDomainsList(String username, String domainName){
        JSONArray domainList=new JSONArray();
        try{
            Criteria crit=null;
            // Only a name that is neither null nor the ADS_AUTHENTICATION value narrows the fetch
            // to an exact DOMAIN_NAME match; otherwise crit stays null and the fetch has no name
            // filter.
            if(domainName!=null && !domainName.equals(ADSAuthenticator.ADS_AUTHENTICATION))crit=new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0);
            DataObject dataObject= CommonUtil.getPersistence().get(tableName,crit);
            Iterator iterator=dataObject.getRows(tableName);
            while(iterator.hasNext()){
                JSONObject domainDetails=new JSONObject();
                Row domainRow= (Row) iterator.next();
                List<String> columns=domainRow.getColumns();
                // Each column name becomes a JSON key holding that column's value, so the output
                // follows whatever columns the table has.
                for(String col:columns){
                    domainDetails.put(col,domainRow.get(col));
                }
                domainList.put(domainDetails);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return  domainList;
    }
    
    /**
     * No-argument form that passes null for the name, so no name filter is built.
     */
    public static JSONArray getAllowedDomainsList(){
        return  getAllowedDomainsList(null,null);
    }

    public static JSONArray getLogonDomainDetails(){
        JSONArray jsonArray = new JSONArray();
        DataObject dobj;
        try{
            // Comparator 1 (not equal) on false, ORed with comparator 0 (equal) on null, keeps
            // rows whose IS_ENABLED is true or unset and drops rows explicitly set to false.
            Criteria c = new Criteria(Column.getColumn(logonDomains, "IS_ENABLED"), false, 1);
            c = c.or(new Criteria(Column.getColumn(logonDomains, "IS_ENABLED"),null, 0));
            SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));
            Join join = new Join(new Table(tableName), new Table(logonDomains),
                    new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, 1);
            selectQuery.addJoin(join);
            selectQuery.setCriteria(c);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            dobj = CommonUtil.getPersistence().get(selectQuery);
            // Only rows of the domain table are read back, and only three of their columns are
            // copied into each JSON object.
            Iterator it = dobj.getRows(tableName);
            while (it.hasNext()) {
                    JSONObject domainDetail = new JSONObject();
                Row row = (Row) it.next();
                    domainDetail.put("DOMAIN_NAME", (String) (row.get("DOMAIN_NAME")));
                    domainDetail.put("DOMAIN_FLAT_NAME", (String) (row.get("DOMAIN_FLAT_NAME")));
                    domainDetail.put("IS_DEFAULT_DOMAIN", (String) (row.get("IS_DEFAULT_DOMAIN")));
                jsonArray.put(domainDetail);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return jsonArray;
    }

    public static boolean isAllowedDomain(String domainName){
        try{
            Criteria c = new Criteria(Column.getColumn(logonDomains, "IS_ENABLED"), false, 1);
            c = c.or(new Criteria(Column.getColumn(logonDomains, "IS_ENABLED"),null, 0));
            // The name match is ANDed onto the whole enabled-or-unset condition, so a domain
            // passes only if it has that name and is not disabled.
            Criteria cr = c.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
            SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));
            Join join = new Join(new Table(tableName), new Table(logonDomains),
                    new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, 1);
            selectQuery.addJoin(join);
            selectQuery.setCriteria(cr);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
            // An empty result means no enabled domain has that name; any non-empty result yields
            // true, whatever rows it holds.
            if(dobj.isEmpty()){
                return false;
            }
        }catch (Exception e){
            e.printStackTrace();
            // A query failure is treated the same as a domain that is not allowed.
            return false;
        }
        return true;
    }
}
