package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;

public class GPOMgmtHandler
{
    /**
     * Returns the page of non-deleted GPOs in the domain visible to the logged-in user, sorted by
     * display name, plus the total match count; with doRefresh the GPO link table is rebuilt first
     * for every GPO in the domain.
     */
    public static Properties getAllGPODetails(String domainName,JSONObject navigJson, JSONObject searchJson, Long loginId, AdventNetResourceBundle rb,HttpServletRequest request , Boolean doRefresh)
    {
        Properties prop = new Properties();
        ArrayList allgpodetails = new ArrayList();
        HttpSession session = request.getSession();
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        try
        {
            ArrayList<String> ouList = null;
            HashMap delegatedOUMap = null;
            Boolean isPrivileged = true;
            if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
            {
                delegatedOUMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, GPOConstants.MANAGE_GPOS_ACTIONID, authObject);
                ouList = new ArrayList<>();
                if(delegatedOUMap!=null) {
                    for(Object dn : delegatedOUMap.keySet()){
                        // Privileged stays true only while every delegated OU maps to false; one
                        // true value clears it for the rest of the loop, so parent OU collapsing
                        // below is skipped.
                        isPrivileged = isPrivileged & !((Boolean)delegatedOUMap.get(dn));
                        ouList.add((String)dn);
                    }
                }
            }
            else
            {
                ouList = HelpdeskUtil.getOUList(domainName, loginId);
            }
            // When no OU map entry turned privileged off (including the non-delegation path),
            // nested OUs are reduced to their parents before GUID lookup.
            if(isPrivileged)
            {
                ouList = DirectoryObjectUtil.getParentOUs(ouList);
            }
            // A single remaining OU equal to the domain's default naming context means the whole
            // domain is in scope, so the list is emptied and the OU-to-GPO filter below is skipped
            // entirely.
            if(ouList!=null && ouList.size()==1 && ouList.contains(DomainUtil.getDefaultNamingContext(domainName))){
                ouList.remove(0);
            }
            SelectQuery selSq = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
            selSq.addSelectColumn(Column.getColumn("ADSMGPODetails", "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"), domainName, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), 1, 0));
            ArrayList<String> ouGUID = new ArrayList<>();
            ArrayList<String> gpoGUID = new ArrayList<>();
            if(ouList!=null && ouList.size() > 0)
            {
                ouGUID = OUUtil.getOUGUIDListFromDN(ouList, domainName, delegatedOUMap, false, true);
                if(doRefresh)
                {
                    ArrayList<String> gpcGuids = new ArrayList<>();
                    ArrayList<String> gpoDnList = new ArrayList<>();
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
                    sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"));
                    sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
                    sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "GPO_DN"));
                    Criteria cri = new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"), domainName, 0);
                    cri = cri.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), 1, 0));
                    sq.setCriteria(cri);
                    DataObject dobj = CommonUtil.getPersistence().get(sq);
                    if(!dobj.isEmpty())
                    {
                        Iterator it = dobj.getRows("ADSMGPODetails");
                        while (it.hasNext())
                        {
                            Row row = (Row) it.next();
                            String gpcGuid = (String) row.get("OBJECT_GUID");
                            if(!gpcGuids.contains(gpcGuid))
                            {
                                gpcGuids.add(gpcGuid);
                            }
                            String gpoDn = (String) row.get("GPO_DN");
                            if(!gpoDnList.contains(gpoDn))
                            {
                                gpoDnList.add(gpoDn);
                            }
                        }
                    }
                    ArrayList<Properties> allDomInForest = getAllDomInForest(domainName);
                    ArrayList<String> delegatedDomainNameList = authObject.getDomainNameList();
                    // gpcGuids and gpoDnList are deduplicated independently, so index j pairs a
                    // GUID with a DN only while every row has a distinct GUID and a distinct DN; a
                    // repeated DN shifts the pairing.
                    for(int j=0; j<gpcGuids.size(); j++)
                    {
                        ArrayList<String> delegatedDomInForest = new ArrayList<>();
                        populateGPOToLinkedObjects(allDomInForest, delegatedDomainNameList,
                                delegatedDomInForest, domainName, loginId, gpoDnList.get(j),
                                gpcGuids.get(j));
                    }
                }
                SelectQuery subquery = new SelectQueryImpl(Table.getTable("GPOtoLinkedObjects"));
                subquery.addSelectColumn(Column.getColumn("GPOtoLinkedObjects", "LINK_ID"));
                subquery.addSelectColumn(Column.getColumn("GPOtoLinkedObjects", "OBJECT_GUID"));
                subquery.setCriteria(new Criteria(Column.getColumn("GPOtoLinkedObjects", "GPO_LINK_OBJECT_GUID"), ouGUID.toArray(new String[ouGUID.size()]), 8));
                DataObject dataObject = CommonUtil.getPersistence().get(subquery);
                if(!dataObject.isEmpty())
                {
                    Iterator it = dataObject.get("GPOtoLinkedObjects", "OBJECT_GUID");
                    while(it.hasNext())
                    {
                        String row = (String) it.next();
                        if(!gpoGUID.contains(row))
                        {
                            gpoGUID.add(row);
                        }
                    }
                }
                // If no links matched the OU GUIDs, gpoGUID is empty and this IN filter is built
                // from an empty array, so the result depends on how the query layer treats an
                // empty IN list.
                crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"), gpoGUID.toArray(new String[gpoGUID.size()]), 8));
            }
            if(navigJson!=null)
            {
                int startIndex = navigJson.getInt("startIndex");
                int numOfObjects = navigJson.getInt("range");
                selSq.setRange(new Range(startIndex, numOfObjects));
                if(navigJson.getBoolean("isNewRange"))
                {
                    NavigateRangeUtil.setDefaultRange("AllGPOs", numOfObjects, loginId);
                }
            }
            if(searchJson!=null)
            {
                Iterator keyIter = searchJson.keys();
                while(keyIter.hasNext())
                {
                    String key = (String)keyIter.next();
                    String value = (String)searchJson.get(key);
                    // Backslashes are doubled before the pattern criterion so a literal backslash
                    // in the search text is not read as an escape by the match.
                    value = value.replace("\\", "\\\\");
                    // Each search key is used directly as a column name of ADSMGPODetails, so keys
                    // must match real column names; all terms are ANDed together.
                    crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", key), value, 12));
                }
            }
            selSq.setCriteria(crit);
            selSq.addSortColumn(new SortColumn(Column.getColumn("ADSMGPODetails", "DISPLAY_NAME"), true));
            DataObject dataObj = CommonUtil.getPersistence().get(selSq);
            allgpodetails = GPOMgmtUtil.getGPOList(dataObj, rb);
            prop.put("allgpodetails", allgpodetails);
            // The count query reuses the final criteria, including search terms, but has no range,
            // so totalCount is the full match count while allgpodetails holds only the requested
            // page.
            selSq = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
            selSq.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID").count());
            selSq.setCriteria(crit);
            prop.put("totalCount", DBUtil.getCount(selSq));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return prop;
    }
    /**
     * Returns the non-deleted GPOs in the domain linked to the OUs delegated for the given action,
     * with OBJECT_GUID always selected first plus the requested columns; an empty list is returned
     * on any failure.
     */
    public static ArrayList getDelegatedGPOs(String domainName, Long loginId, Long actionId, ArrayList colList, boolean updateGpotoLinkedObjs, ArrayList<String> updateGpotoLinkedObjsGpoList, boolean syncGpos, ADMPAuthObject authObject,Hashtable delegatedDomainOUMap)
    {
        ArrayList delegatedGPOs = new ArrayList();
        try
        {
            if(syncGpos)
            {
                DomainHandler.updateDomainDatas(domainName, CommonUtil.ADMIN_LOGIN_ID, new String[]{"GroupPolicyContainer"});
            }
            SelectQuery countQ = new SelectQueryImpl(Table.getTable("GPOToLinkedObjects"));
            countQ.addSelectColumn(Column.getColumn("GPOToLinkedObjects", "LINK_ID").count());
            countQ.setCriteria(new Criteria(Column.getColumn("GPOToLinkedObjects", "DOMAIN_NAME"), domainName, 0));
            // An empty link table for the domain forces a rebuild, since the OU-to-GPO lookup
            // below would otherwise find nothing.
            if(DBUtil.getCount(countQ).intValue()==0)
            {
                updateGpotoLinkedObjs = true;
            }
            HashMap delegatedOUMap = null;
            ArrayList<String> ouList;
            if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                // When a per-domain OU map is supplied it is used instead of looking up
                // delegation; that map must contain this domain, or keySet fails on null and the
                // empty list is returned.
                if(delegatedDomainOUMap==null)
                {
                delegatedOUMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
                ouList = new ArrayList<>(delegatedOUMap.keySet());
                }
                else
                {
                    delegatedOUMap = (HashMap) delegatedDomainOUMap.get(domainName);
                    ouList = new ArrayList<>(delegatedOUMap.keySet());
                }
            }
            else {
                ouList = HelpdeskUtil.getOUList(domainName, loginId);
            }

            SelectQuery selSq = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
            selSq.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
            // OBJECT_GUID is skipped here because it was already added above, avoiding a duplicate
            // select column.
            for(int i=0;i<colList.size();i++)
            {
                String colName = (String)colList.get(i);
                if(!colName.equals("OBJECT_GUID"))
                {selSq.addSelectColumn(Column.getColumn("ADSMGPODetails", colName));}
            }
            Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"), domainName, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), 1, 0));
            if(ouList!=null && ouList.size() > 0)
            {
                ArrayList<String> ouGUID = OUUtil.getOUGUIDListFromDN(ouList, domainName,delegatedOUMap, false);
                ArrayList<String> gpoGUID = new ArrayList<>();
                if(updateGpotoLinkedObjs)
                {
                    ArrayList<String> gpcGuids = new ArrayList<>();
                    ArrayList<String> gpoDnList = new ArrayList<>();
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
                    sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"));
                    sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
                    sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "GPO_DN"));
                    Criteria cri = new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"), domainName, 0);
                    cri = cri.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), 1, 0));
                    // A non-null GPO list limits the rebuild to those GPOs; null rebuilds links
                    // for every non-deleted GPO in the domain.
                    if(updateGpotoLinkedObjsGpoList!=null)
                    {
                        cri = cri.and(new Criteria(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"), updateGpotoLinkedObjsGpoList.toArray(new String[updateGpotoLinkedObjsGpoList.size()]), 8));
                    }
                    sq.setCriteria(cri);
                    DataObject dobj = CommonUtil.getPersistence().get(sq);
                    if(!dobj.isEmpty())
                    {
                        Iterator it = dobj.getRows("ADSMGPODetails");
                        while (it.hasNext())
                        {
                            Row row = (Row) it.next();
                            String gpcGuid = (String) row.get("OBJECT_GUID");
                            if(!gpcGuids.contains(gpcGuid))
                            {
                                gpcGuids.add(gpcGuid);
                            }
                            String gpoDn = (String) row.get("GPO_DN");
                            if(!gpoDnList.contains(gpoDn))
                            {
                                gpoDnList.add(gpoDn);
                            }
                        }
                    }
                    ArrayList<Properties> allDomInForest = getAllDomInForest(domainName);
                    ArrayList delegatedDomainNameList = null;
                    if(authObject!=null)
                    {
                        delegatedDomainNameList = authObject.getDomainNameList();
                    }
                    else
                    {
                        // Without an auth object the domain names come from the supplied map's
                        // keys, so at least one of the two must be non-null.
                        delegatedDomainNameList =  new ArrayList<>(delegatedDomainOUMap.keySet());
                    }
                    for(int j=0;j<gpcGuids.size();j++)
                    {
                        ArrayList<String> delegatedDomInForest = new ArrayList<>();
                        populateGPOToLinkedObjects(allDomInForest,delegatedDomainNameList,delegatedDomInForest,domainName,loginId,gpoDnList.get(j),gpcGuids.get(j));
                    }
                }
                SelectQuery subquery = new SelectQueryImpl(Table.getTable("GPOtoLinkedObjects"));
                subquery.addSelectColumn(Column.getColumn("GPOtoLinkedObjects","LINK_ID"));
                subquery.addSelectColumn(Column.getColumn("GPOtoLinkedObjects","OBJECT_GUID"));
                subquery.setCriteria(new Criteria(Column.getColumn("GPOtoLinkedObjects", "GPO_LINK_OBJECT_GUID"), ouGUID.toArray(new String[ouGUID.size()]), 8));

                DataObject dataObject = CommonUtil.getPersistence().get(subquery);
                if(!dataObject.isEmpty())
                {
                    Iterator it = dataObject.get("GPOtoLinkedObjects","OBJECT_GUID");
                    while(it.hasNext())
                    {
                        String row = (String) it.next();
                        if(!gpoGUID.contains(row))
                        {
                            gpoGUID.add(row);
                        }
                    }
                }
                crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"), gpoGUID.toArray(new String[gpoGUID.size()]), 8));
            }
            selSq.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(selSq);
            return CommonUtil.getList(dataObj,"ADSMGPODetails");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return delegatedGPOs;
    }
    public static boolean checkGPODelegated(String domainName,Long loginId,String gpcGuid,String gpoDn,ADMPAuthObject authObject,Long actionId){
      return checkGPODelegated(domainName,loginId,gpcGuid,gpoDn,authObject,actionId,true);
    }
    /**
     * Returns true when OU delegation is off or the map for the action is empty, false when no map
     * is available, and otherwise true only if some OU linked to the GPO lies inside the delegated
     * OUs.
     */
    public static boolean checkGPODelegated(String domainName,Long loginId,String gpcGuid,String gpoDn,ADMPAuthObject authObject,Long actionId,boolean sync)
    {
        boolean isDelegated = false;
        try
        {
            if(!Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
            {
                return true;
            }
            HashMap delegatedOUMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
            if(delegatedOUMap!=null && delegatedOUMap.size()==0)
            {
                return true;
            }
            if(delegatedOUMap==null)
            {
                return false;
            }
            // Syncing refreshes OU data and rebuilds this GPO's link rows before checking, so the
            // check reflects current links rather than stored ones.
            if(sync)
            {
                DomainHandler.updateDomainDatas(domainName, CommonUtil.ADMIN_LOGIN_ID, new String[]{"OU"});
                // Link rows key the GPO by a braced GUID, so an unbraced one is wrapped; an empty
                // gpcGuid fails here and the method returns false.
                if(gpcGuid.charAt(0)!='{')
                {
                    gpcGuid ="{"+gpcGuid+"}";
                }
                ArrayList<Properties> allDomInForest = getAllDomInForest(domainName);
                ArrayList<String> delegatedDomainNameList = authObject.getDomainNameList();
                populateGPOToLinkedObjects(allDomInForest,delegatedDomainNameList,new ArrayList<String>(),domainName,loginId,gpoDn,gpcGuid);
            }
            SelectQuery sq = new SelectQueryImpl(Table.getTable("GPOtoLinkedObjects"));
            sq.addSelectColumn(Column.getColumn("GPOtoLinkedObjects", "GPO_LINK_OBJECT_GUID"));
            sq.setCriteria(new Criteria(Column.getColumn("GPOtoLinkedObjects", "OBJECT_GUID"), gpcGuid, 0));
            // The subquery yields every object this GPO is linked to, restricting the OU rows to
            // those GUIDs.
            DerivedColumn column = new DerivedColumn("GPOtoLinkedObjects", sq);
            SelectQuery selSq = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
            selSq.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
            selSq.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
            selSq.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
            selSq.setCriteria(new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), column, 8));
            DataObject dataObj = CommonUtil.getPersistence().get(selSq);
            Iterator it = dataObj.getRows("ADSMOUDetails");
            while(it.hasNext())
            {
                Row r = (Row) it.next();
                if(HelpdeskUtil.isAuthorizedObject((String)r.get("DISTINGUISHED_NAME"),delegatedOUMap,true)){
                    return true;
                }
            }         
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return isDelegated;
    }
    /**
     * For each forest domain that is also delegated, plus a sites pseudo-entry, deletes the GPO's
     * stored links and refills them from fresh GPO details; failures are printed and the remaining
     * entries are not processed.
     */
    public static void populateGPOToLinkedObjects(ArrayList<Properties> allDomInForest,ArrayList<String> delegatedDomainNameList,ArrayList<String> delegatedDomInForest,String domainName,Long loginId,String gpoDn,String gpcGuid)
    {
        try
        {
            for(Properties prop1 : allDomInForest)
            {
                if(delegatedDomainNameList.contains(prop1.getProperty("DOMAIN_NAME")))
                {
                    delegatedDomInForest.add(prop1.getProperty("DOMAIN_NAME"));
                }
            }
            // This key is a marker for site links rather than a domain name, so it is always
            // processed last and is queried against the GPO's own domain.
            delegatedDomInForest.add("admp.mgmt.gpo_mgmt.all_sites");
            for(String curdom : delegatedDomInForest)
            {
                boolean isSite = false;
                if(curdom.equalsIgnoreCase("admp.mgmt.gpo_mgmt.all_sites")){
                    isSite = true;
                }
                Properties gpodetails = null;
                if(isSite){
                    gpodetails = ADHandlerGPO.getGPODetails(domainName, loginId, gpoDn,1,domainName);
                }
                else{
                    gpodetails = ADHandlerGPO.getGPODetails(domainName, loginId, gpoDn,0, curdom);
                }
                // Old links are deleted even if the fetch returned nothing, so a GPO with no
                // current links ends with no rows for that domain.
                if(isSite)
                {
                    delfromGpoToLinkedObjs(gpcGuid,domainName,isSite);
                }
                else
                {
                    delfromGpoToLinkedObjs(gpcGuid,curdom,isSite);
                }
                if(gpodetails!=null && gpodetails.get("gpodetails")!=null)
                {
                    ArrayList gpolinkdetails = (ArrayList)gpodetails.get("gpodetails");
                    if(gpolinkdetails.size()>0)
                    {
                        if(isSite){
                            fillGpoToLinkedObjs(gpolinkdetails,domainName,gpcGuid);
                        }
                        else {
                            fillGpoToLinkedObjs(gpolinkdetails,curdom,gpcGuid);
                        }   
                        }
                    }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
