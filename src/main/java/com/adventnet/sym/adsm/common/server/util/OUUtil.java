/*
 * Looks up organizational-unit rows in the ADSMOUDetails table by distinguished name, GUID or
 * name, and builds query criteria or search query builders that restrict other tables to a set of
 * OU DNs. Many lookups retry once after DomainHandler.updateDomainDatas refreshes the OU data for
 * the domain. Most methods catch their own exceptions, print the stack trace and return whatever
 * they had built so far, which may be null or empty. The criteria builders share one pattern: they
 * OR one term per DN and split long chains into chunks, and getOUGUIDListFromDN and the delegation
 * helpers feed OU maps through them.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class OUUtil {

    /**
     * Chunk size for the OR chains built by the criteria builders; a chain is set aside once its
     * term count exceeds this value, so each chunk holds at most 501 terms.
     */
    private static final int NESTED_QUERY_OPTIMISE_RANGE = 500;
    
    /**
     * Returns one Properties per matching OU in the domain, with any null column replaced by "-".
     * If the first query finds nothing, the domain's OU data is refreshed and the query rerun; an
     * exception is thrown only when the second attempt is also empty.
     */
    public static ArrayList getOUProps(String domainName, Long loginId, ArrayList ouList) throws Exception{
        
        ArrayList ouProps = new ArrayList();
        Criteria crit=null;
        DataObject ouObj=null;
        
        // Builds an OR of exact DN matches, one per entry, which is then ANDed with the domain
        // filter.
        for(int i=0;i<ouList.size();i++){
            if(crit==null){
                crit = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), ouList.get(i), QueryConstants.EQUAL);
            }
            else{
                crit=crit.or(new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), ouList.get(i), QueryConstants.EQUAL));
            }
        }
        Criteria c=new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
        c=c.and(crit);
        
        SelectQuery query=new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
        query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
        query.setCriteria(c);
        query.addSortColumn(new SortColumn(Column.getColumn("ADSMOUDetails", "NAME"), true));
        ouObj=CommonUtil.getPersistence().get(query);
        // Reruns the same query object after the refresh, so the criteria and sort order stay
        // identical.
        if(ouObj.isEmpty()) {
            DomainHandler.updateDomainDatas(domainName, loginId, new String[] { "OU" });
            ouObj = CommonUtil.getPersistence().get(query);
            if(ouObj.isEmpty()) {
                throw new Exception("Object not found");
            }            
        }        
        Iterator ouIterations=ouObj.getRows("ADSMOUDetails"); 
        Row ou;
        Properties ouProp;
        while(ouIterations.hasNext()){
             ouProp=new Properties();
             ou=((Row)ouIterations.next());
             // Optional.ofNullable(...).orElse("-") keeps every key present, since a Properties
             // object cannot hold null values.
             ouProp.put("DISTINGUISHED_NAME",Optional.ofNullable(ou.get("DISTINGUISHED_NAME")).orElse("-"));             
             ouProp.put("OU_NAME",Optional.ofNullable(ou.get("NAME")).orElse("-"));             
             ouProp.put("OBJECT_GUID",Optional.ofNullable(ou.get("OBJECT_GUID")).orElse("-"));           
             ouProp.put("OBJECT_CLASS",Optional.ofNullable(ou.get("OBJECT_CLASS")).orElse("-"));
             ouProps.add(ouProp);
            
        }
        return ouProps;
        
    }

     /**
      * Matches on the OU's short NAME within the domain and returns the DN of the first row found;
      * null when nothing matches or the query fails.
      */
     public static String getOUDNName(String domainName, String ouName){
        String ouDNName = null;
        Row ou=null;
        DataObject ouObj=null;
        Criteria crit=null;
        Criteria ouCrit=null;
        SelectQuery query=null;
        try{
            ouCrit = new Criteria(Column.getColumn("ADSMOUDetails", "NAME"), ouName, QueryConstants.EQUAL);
            crit=ouCrit.and(new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            query = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
            query.setCriteria(crit);
            ouObj = CommonUtil.getPersistence().get(query);
            if(!ouObj.isEmpty()){
                ou = ouObj.getFirstRow("ADSMOUDetails");
                ouDNName = (String)ou.get("DISTINGUISHED_NAME");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return ouDNName;
    }

    /**
     * Searches by GUID across all domains, since no domain filter is applied, and returns the
     * first row's DN or null.
     */
    public static String getOUDNFromGUID(String guid){
        String ouDNName = null;
        Row ou=null;
        DataObject ouObj=null;
        Criteria crit=null;
        SelectQuery query=null;
        try{
            crit = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), guid, QueryConstants.EQUAL);
            query = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
            query.setCriteria(crit);
            ouObj = CommonUtil.getPersistence().get(query);
            if(!ouObj.isEmpty()){
                ou = ouObj.getFirstRow("ADSMOUDetails");
                ouDNName = (String)ou.get("DISTINGUISHED_NAME");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return ouDNName;
    }
    
    /**
     * Resolves a batch of GUIDs to DNs with a single IN query limited to one domain; GUIDs with no
     * row are simply absent, so the result can be shorter than the input.
     */
    public static ArrayList<String> getOUDNListFromGUID(ArrayList<String> guidList, String domainName){
       ArrayList<String> ouGUID = new ArrayList<String>();
       DataObject dataObj=null;
       Criteria crit=null;
       SelectQuery query=null;
       try{
           crit = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), guidList.toArray(new String[guidList.size()]), QueryConstants.IN);
           crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
           query = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
           query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
           query.setCriteria(crit);
           dataObj = CommonUtil.getPersistence().get(query);
           if(!dataObj.isEmpty()){
               for(Iterator it = dataObj.get("ADSMOUDetails", "DISTINGUISHED_NAME") ; it.hasNext();) {
                   String row = (String) it.next();
                   ouGUID.add(row);
               }
           }
       }catch(Exception e){
            e.printStackTrace();
        }
       return ouGUID;
    }
    
    /**
     * Returns the GUID of the OU with this exact DN in the domain, restricted to rows whose
     * IS_DELETED equals 1; null if none match or on error.
     */
    public static String getOUGUIDFromDN(String dn, String domainName) {
        String ouGuid = null;
        Row ou = null;
        DataObject ouObj = null;
        Criteria crit = null;
        SelectQuery query = null;
        Properties ouProps = new Properties();
        try {
            crit = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn,QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName,QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"), new Integer(1),QueryConstants.EQUAL));
            query = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));           
            query.setCriteria(crit);
            ouObj = CommonUtil.getPersistence().get(query);
            if(!ouObj.isEmpty()){
                ou = ouObj.getFirstRow("ADSMOUDetails");
                ouGuid=(String)ou.get("OBJECT_GUID");                
             }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ouGuid;
    }
   
    /**
     * Convenience form with no exclude map and isExcludeChildOU true, so only exact DN matches are
     * returned.
     */
    public static ArrayList<String> getOUGUIDListFromDN(ArrayList<String> ouList, String domainName){
        return getOUGUIDListFromDN(ouList, domainName, null, true);
    }
    
    /**
     * Same lookup without escaping of the DNs.
     */
    public static ArrayList<String> getOUGUIDListFromDN(ArrayList<String> ouList, String domainName,  HashMap ouAndExcludeMap, boolean isExcludeChildOU){
       return getOUGUIDListFromDN(ouList, domainName, ouAndExcludeMap, isExcludeChildOU, false);
        
    }
    
    /**
     * Chooses how OUs are matched: an exclude map decides per OU between exact and suffix
     * matching, isExcludeChildOU picks an exact IN match, and otherwise a suffix match also picks
     * up every OU nested under a listed DN. Returns GUIDs of all matched rows in the domain.
     */
    public static ArrayList<String> getOUGUIDListFromDN(ArrayList<String> ouList, String domainName,  HashMap ouAndExcludeMap, boolean isExcludeChildOU, boolean escape){
        
       ArrayList<String> ouGUID = new ArrayList<String>();
       DataObject dataObj=null;
       Criteria crit = null;
       Criteria oucrit = null;
       Criteria domainCrit =null;
       SelectQuery query=null;
       try{
           // The escape flag only reaches the map and suffix branches; the IN branch passes the
           // DNs unchanged.
           if(ouAndExcludeMap != null){
               oucrit = getOUCriteriaForExludedOus("ADSMOUDetails", ouAndExcludeMap,null, escape);
           }else if(isExcludeChildOU){
               oucrit = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), ouList.toArray(new String[ouList.size()]), QueryConstants.IN);
           }else{
               oucrit = getOUCriteriaWithEndsWITH("ADSMOUDetails", ouList, escape);
           }
           domainCrit = new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
           // A null OU criteria, for example from an empty map or empty list in the builders,
           // yields an empty list instead of a query without an OU filter.
           if(oucrit == null)
           {
            return ouGUID;   
           }
           crit = oucrit.and(domainCrit);
           query = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
           query.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
           query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
           query.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
           query.setCriteria(crit);
           dataObj = CommonUtil.getPersistence().get(query);
           if(!dataObj.isEmpty()){
               for(Iterator it = dataObj.get("ADSMOUDetails", "OBJECT_GUID") ; it.hasNext();) {
                   String row = (String) it.next();
                   ouGUID.add(row);
               }
           }
       }catch(Exception e){
            e.printStackTrace();
        }
       return ouGUID;
    }
    
    
    
    /**
     * The method <code>getOUList</code> is used to get DNs of non-deleted OU's matching the given criteria
     * 
     * @param String
     *            domainName - Domain Name
     * @param Criteria
     *            c - Additional criteria, may be null
     * 
     * @return a <code>java.util.ArrayList<code> - ArrayList containing DNs of OU's
     */
    public static ArrayList getOUList(String domainName, Criteria c) {
        return getOUList(domainName, c, "DISTINGUISHED_NAME");
    }
    
    /**
     * Returns the value of columnName from each row with IS_DELETED equal to 1, optionally
     * narrowed to one domain and to the extra criteria c.
     */
    public static ArrayList getOUList(String domainName, Criteria c, String columnName) {
        ArrayList ouList = new ArrayList();
        try {
            String tableName = "ADSMOUDetails";
            // crit is never null after this line, so the later null check always takes the AND
            // branch.
            Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"), new Integer(1), QueryConstants.EQUAL);
        	// A null or empty domain name skips the domain filter, so rows from every domain are
        	// returned.
        	if (domainName != null && !domainName.equals("")) {
            		crit = crit.and(new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
        	}
        	if (c != null) {
            	crit =	crit != null ? crit.and(c) : c;
        	}
            DataObject roleObj = CommonUtil.getPersistence().get(tableName, crit);
            Iterator it = roleObj.getRows(tableName);
            while(it.hasNext()) {
                Row r = (Row)it.next();                
                ouList.add(r.get(columnName));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ouList;
    }
    
    /**
     * Fetches full rows for a list of DNs in one domain. An empty result triggers one refresh of
     * the domain's OU data, but only when DNs were requested; refresh failures are logged and the
     * possibly empty DataObject is still returned.
     */
    public static DataObject getOUProp(String domainName,Long loginId, ArrayList ouDN) throws Exception {
        DataObject dataObject=null;
        Criteria crit=null;
      
        crit=new Criteria(new Column("ADSMOUDetails", "DISTINGUISHED_NAME"), ouDN.toArray(), QueryConstants.IN);
        Criteria c=new Criteria(new Column("ADSMOUDetails", "DOMAIN_NAME"), domainName,QueryConstants.EQUAL);
        c=c.and(crit);
        SelectQuery query=new SelectQueryImpl(new Table("ADSMOUDetails"));
        query.addSelectColumn(new Column("ADSMOUDetails", "*"));
        query.setCriteria(c);
        query.addSortColumn(new SortColumn(new Column("ADSMOUDetails", "NAME"), true));
        dataObject=CommonUtil.getPersistence().get(query);
        if(dataObject.isEmpty() && !ouDN.isEmpty()) {
            try {
                DomainHandler.updateDomainDatas(domainName, loginId, new String[] { "OU" });
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            dataObject = CommonUtil.getPersistence().get(query);
        }
        return dataObject;
    }
    
	/**
	 * Generic single-value lookup: finds the first row where columnName equals columnValue and
	 * IS_DELETED is 1, and returns requiredColumn from it. domainName and loginId are used only
	 * for the refresh, not to filter the query.
	 */
	public static String getOUProp(String columnName,String columnValue,String requiredColumn,String domainName,Long loginId) {
		String requiredValue = null;
		try {
			DataObject dataObject = null;
            Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", columnName),columnValue,QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"),new Integer(1),QueryConstants.EQUAL));
			dataObject = CommonUtil.getPersistence().get("ADSMOUDetails", crit);
			if(!dataObject.isEmpty()) {
				Row r = dataObject.getFirstRow("ADSMOUDetails");
				requiredValue = (String)r.get(requiredColumn);
			}
			else {
			    // Refresh errors are swallowed so the second query still runs; if it is also empty
			    // the method returns null.
			    try {
                    DomainHandler.updateDomainDatas(domainName, loginId, new String[] { "OU" });
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                dataObject = CommonUtil.getPersistence().get("ADSMOUDetails", crit);
                if(!dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow("ADSMOUDetails");
                    requiredValue = (String)r.get(requiredColumn);
                }
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return requiredValue;
	}
    
	//OU_NAME will be Domain_NAME for Default Naming Context
	public static Properties getOULocationProp(String domainName,String distinguishedName,String defaultNamingContext){
		// Returns OU_NAME and OU_PATH for display. For "OU=Sales,OU=East,DC=ab,DC=cd" with context
		// "DC=ab,DC=cd" and DNS name D, the result is OU_NAME "Sales" and OU_PATH "Sales[D/East]".
		Properties prop=new Properties();
        // A domain given as a naming context such as "DC=ab,DC=cd" is first mapped back to its
        // domain name through the cache.
        if(domainName.startsWith("DC=")) {
            domainName = DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().get(domainName);
        }
		String domainDNSName = DomainHandler.getDomainDNSName(domainName);
		StringBuilder location=new StringBuilder(domainDNSName);
		try{
			// The domain root and the literal "All OUs" selection are returned unchanged, as both
			// name and path.
			if(distinguishedName.equalsIgnoreCase(defaultNamingContext)){
                prop.setProperty("OU_NAME",domainName);
                prop.setProperty("OU_PATH",domainName);
                return prop;
			}else if(distinguishedName.equalsIgnoreCase("All OUs")){
				prop.setProperty("OU_NAME",distinguishedName);
				prop.setProperty("OU_PATH",distinguishedName);
				return prop;			
			}
		    // Strips the naming context and the comma before it; this assumes distinguishedName
		    // really ends with defaultNamingContext, otherwise the substring is wrong or throws
		    // and an empty Properties is returned.
		    String ouDNString=distinguishedName.substring(0, distinguishedName.length()-defaultNamingContext.length()-1);
			LdapName name = new LdapName(ouDNString);
			// LdapName orders RDNs right to left, so index 0 is the OU nearest the domain root and
			// the last index is the OU itself.
			List rdns = name.getRdns();
			for(int i1=0; i1 < (rdns.size()-1); i1++){
				Rdn rdn = (Rdn)rdns.get(i1);
				location.append("/");
				location.append(rdn.getValue());
			}
			// The last RDN is the OU's own name; the earlier ones become the "/"-separated path
			// after the DNS name.
			String ouname=(String)(((Rdn)rdns.get(rdns.size()-1)).getValue());

			// Produces the form "name[path]" by inserting the bracket and name at the front and
			// closing the bracket at the end.
			if(ouname!=null && !ouname.equals("")){
                location.insert(0,"[");
                location.insert(0,ouname);
                location.append("]");
			}
            prop.setProperty("OU_NAME",ouname);
            prop.setProperty("OU_PATH",location.toString());
		} catch(Exception e){
			e.printStackTrace();
		}
		return prop;
	}
	
	 /**
	  * Exact DN matching when child OUs are excluded, suffix matching (which also matches
	  * descendants) otherwise; neither path escapes the DNs.
	  */
	 public static Criteria getOUCriteria(String basetableName, ArrayList ouList, boolean isExcludeChildOU){
		 if(isExcludeChildOU){
			return getOUCriteriaWithEquals(basetableName, ouList);
		 }else{
			 return getOUCriteriaWithEndsWITH(basetableName, ouList);
		 }
	 }
	 
    public static Criteria getOUCriteriaWithEndsWITH(String basetableName, ArrayList ouList) {
        return getOUCriteriaWithEndsWITH(basetableName, ouList, false);
    }

    /**
     * Builds an OR of ENDS_WITH terms, so each DN matches itself and every object beneath it;
     * returns null for an empty list. With 1200 DNs the chain is cut after 501 and 1002 terms,
     * leaving 198 in the current chain, and the two saved chunks are then ORed onto it.
     */
    public static Criteria getOUCriteriaWithEndsWITH(String basetableName, ArrayList ouList, boolean escape) {
        Criteria ouCrit = null;
        Criteria crite = null;
        try {
            ArrayList<Criteria> nestedCriteriaList = new ArrayList();
            int nestedCriteriaCount =0;
            for(int i = 0;i < ouList.size();i++) {
                nestedCriteriaCount++;
                String ouDN = (String)ouList.get(i);
                // Escaping here only doubles backslashes, unlike the equality builder, which uses
                // EscapeUtil.getEscapedOuDN.
                if(escape) {
                    ouDN = ouDN.replace("\\", "\\\\");
                }
                crite=null;
                // Any table whose name contains "SIDS" is matched on DN_STRING instead of
                // DISTINGUISHED_NAME.
                if(basetableName.contains("SIDS")) {
                    crite = new Criteria(Column.getColumn(basetableName, "DN_STRING"), ouDN, QueryConstants.ENDS_WITH);
                } else {
                    crite = new Criteria(Column.getColumn(basetableName, "DISTINGUISHED_NAME"), ouDN, QueryConstants.ENDS_WITH);
                }
                if(ouCrit == null) {
                    ouCrit = crite;
                }    
                else {
                    ouCrit = ouCrit.or(crite);
                }
                // Resetting ouCrit to null makes the next DN start a fresh chain.
                if(nestedCriteriaCount > NESTED_QUERY_OPTIMISE_RANGE){
                    nestedCriteriaList.add(ouCrit);
                    ouCrit = null;
                    nestedCriteriaCount =0;
                }
            }
            // Joins the saved chunks onto whatever remains in the current chain; if that is empty,
            // as when the list length is a multiple of 501, the first chunk becomes the base.
            for(Criteria nestedCri: nestedCriteriaList){
                if(ouCrit == null){
                    ouCrit = nestedCri;
                }  
                else{
                    ouCrit = ouCrit.or(nestedCri);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return ouCrit;
    }
    
	 public static Criteria getOUCriteriaWithEquals(String basetableName, ArrayList ouList){
		 return getOUCriteriaWithEquals(basetableName, ouList, false);
	 }
	 
    /**
     * Builds an OR of exact DN matches, chunked the same way as the suffix builder; returns null
     * for an empty list.
     */
    public static Criteria getOUCriteriaWithEquals(String basetableName, ArrayList ouList, boolean escape) {
        Criteria ouCrit = null;
        Criteria crite = null;
        try {
            String ouDN = null;
            ArrayList<Criteria> nestedCriteriaList = new ArrayList();
            int nestedCriteriaCount = 0;
            for(int i = 0;i < ouList.size();i++) {
                nestedCriteriaCount++;
                ouDN = (String)ouList.get(i);
                if(escape) {
                    ouDN = EscapeUtil.getEscapedOuDN(ouDN);
                }
                crite=null;
                // ADSMOUDetails stores an OU's own DN, while any other table is matched on
                // OU_DN_NAME, the containing OU of each object.
                if(basetableName.equalsIgnoreCase("ADSMOUDetails")) {
                    crite = new Criteria(Column.getColumn(basetableName, "DISTINGUISHED_NAME"), ouDN, QueryConstants.EQUAL);
                }
                else {
                    crite = new Criteria(Column.getColumn(basetableName, "OU_DN_NAME"), ouDN, QueryConstants.EQUAL);
                }
                if(ouCrit == null) {
                    ouCrit = crite;
                }    
                else{
                    ouCrit = ouCrit.or(crite);
                }
                if(nestedCriteriaCount > NESTED_QUERY_OPTIMISE_RANGE){
                    nestedCriteriaList.add(ouCrit);
                    ouCrit = null;
                    nestedCriteriaCount =0;
                }
            }
            for(Criteria nestedCri: nestedCriteriaList){
                if(ouCrit == null){
                    ouCrit = nestedCri;
                }  
                else{
                    ouCrit = ouCrit.or(nestedCri);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return ouCrit;
    }
	 
	 /**
	  * Uses no action id and no escaping.
	  */
	 public static Criteria getOUCriteriaForExludedOus(String basetableName, HashMap ouAndExcludeMap){
		return	 getOUCriteriaForExludedOus(basetableName, ouAndExcludeMap, null);
	 }
	 
    public static Criteria getOUCriteriaForExludedOus(String basetableName, HashMap ouAndExcludeMap, Long actionId) {
        return getOUCriteriaForExludedOus(basetableName, ouAndExcludeMap, actionId, false);
    }

    /**
     * Keys of the map are OU DNs; a Boolean value of true means only that OU itself (exact match),
     * false means the OU and everything below it (suffix match). The column used depends on
     * basetableName, and the result is chunked the same way as the other builders; an empty map
     * gives null.
     */
    public static Criteria getOUCriteriaForExludedOus(String basetableName, HashMap ouAndExcludeMap, Long actionId, boolean escape) {
        Criteria ouCrit = null;
        Criteria crite = null;
        ArrayList ouList = new ArrayList(ouAndExcludeMap.keySet());
        String ouDN = null;
        boolean isExcludeChildOu = false;
        try {
            ArrayList<Criteria> nestedCriteriaList = new ArrayList();
            int nestedCriteriaCount =0;
            for(int i = 0;i < ouList.size();i++) {
                nestedCriteriaCount++;
                ouDN = (String)ouList.get(i);
                crite=null;
                // The flag lives outside the loop and is only updated for non-null values, so an
                // OU mapped to null reuses the previous OU's setting, or false for the first one.
                if(ouAndExcludeMap.get(ouDN) != null) {
                    isExcludeChildOu = ((Boolean)ouAndExcludeMap.get(ouDN)).booleanValue();
                }
                String escapedOuDN = ouDN;
                // Two escaped forms are kept: equality terms use the backslash-doubled DN, while
                // suffix terms on DN_STRING and DISTINGUISHED_NAME use the EscapeUtil form.
                if(escape) {
                    escapedOuDN = EscapeUtil.getEscapedOuDN(ouDN);
                    ouDN = ouDN.replace("\\", "\\\\");
                }
                if(basetableName.contains("SIDS")) {
                    if(isExcludeChildOu) {
                        crite = new Criteria(Column.getColumn(basetableName, "OU_DN_NAME"), ouDN, QueryConstants.EQUAL);
                    }
                    else {
                        crite = new Criteria(Column.getColumn(basetableName, "DN_STRING"), escapedOuDN, QueryConstants.ENDS_WITH);
                    }
                } else if(basetableName.equalsIgnoreCase("LinkedObjectToGPOs")){
                    if(isExcludeChildOu) {
                        crite = new Criteria(Column.getColumn(basetableName, "LINKED_OBJECT_DN"), ouDN, QueryConstants.EQUAL);
                    }else {
                        crite = new Criteria(Column.getColumn(basetableName, "LINKED_OBJECT_DN"), ouDN, QueryConstants.ENDS_WITH);
                    }
                    // Every term for this table also matches links whose DN contains
                    // "CN=Sites,CN=Configuration", so those rows pass whatever OU is selected.
                    crite = crite.or(new Criteria(Column.getColumn(basetableName, "LINKED_OBJECT_DN"), "CN=Sites,CN=Configuration", QueryConstants.CONTAINS));
                } else if(isExcludeChildOu){
                    if(basetableName.equalsIgnoreCase("ADSMOUDetails")) {
                        crite = new Criteria(Column.getColumn(basetableName, "DISTINGUISHED_NAME"), ouDN, QueryConstants.EQUAL);
                    }
                    else {
                        crite = new Criteria(Column.getColumn(basetableName, "OU_DN_NAME"), ouDN, QueryConstants.EQUAL);
                    }
                }else {
                    crite = new Criteria(Column.getColumn(basetableName, "DISTINGUISHED_NAME"), escapedOuDN, QueryConstants.ENDS_WITH);
                }
                if(ouCrit == null) {
                    ouCrit = crite;
                }    
                else{
                    ouCrit = ouCrit.or(crite);
                }
                if(nestedCriteriaCount > NESTED_QUERY_OPTIMISE_RANGE){
                    nestedCriteriaList.add(ouCrit);
                    ouCrit = null;
                    nestedCriteriaCount =0;
                }
            }
            for(Criteria nestedCri: nestedCriteriaList){
                if(ouCrit == null){
                    ouCrit = nestedCri;
                }  
                else{
                    ouCrit = ouCrit.or(nestedCri);
                }
            }
            
        }catch(Exception e) {
            e.printStackTrace();
        }
        return ouCrit;
    }
	
	/**
	 * Maps each given object DN to its OU_DN_NAME, searching four object tables in the domain for
	 * rows with IS_DELETED equal to 1. A DN found in more than one table keeps the value from the
	 * later table, and a failure stops the loop while keeping entries already added.
	 */
	public static HashMap getOUDNMap(String domainName, ArrayList objDNList){
        HashMap ouDNMap = new HashMap();
        Iterator itr=null;
        String[] userTables = {  "ADSMUserGeneralDetails", "ADSMGroupGeneralDetails", "ADSMComputerGeneralDetails", "ADSMContactGeneralDetails"};
        String tableName=null;
        DataObject dObj=null;
        try {
            for(int userTablesCount = 0 ; userTablesCount<userTables.length ; userTablesCount++){
                tableName = userTables[userTablesCount];
                Criteria cri = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), objDNList.toArray(),QueryConstants.IN);
                cri = cri.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
                cri = cri.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"),new Integer(1),QueryConstants.EQUAL));
                dObj = CommonUtil.getPersistence().get(tableName, cri);
                if(!dObj.isEmpty()) {
                    itr = dObj.getRows(tableName);
                    while(itr.hasNext()) {
                        Row r = (Row)itr.next();
                        String objDN = (String)r.get("DISTINGUISHED_NAME");
                        String objOUDN = (String)r.get("OU_DN_NAME");
                        ouDNMap.put(objDN, objOUDN);
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ouDNMap;
    }
	
	/**
	 * Returns GUID, UNIQUE_ID and DN rows for the given OU DNs across all domains.
	 */
	public static DataObject getGUIDDataObjectFromDNs(ArrayList ous){
        SelectQuery guidQuery;
        DataObject guidDO=null;
        try{
            // Creating an empty DataObject first means a failing query returns that empty object
            // rather than null, unless constructDataObject itself fails.
            guidDO = CommonUtil.getPersistence().constructDataObject();
	        guidQuery = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
	        guidQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
	        guidQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
	        guidQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
	        guidQuery.setCriteria(new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), ous.toArray(new String[0]), QueryConstants.IN));
	        guidDO = CommonUtil.getPersistence().get(guidQuery);
        }catch(Exception e){
            e.printStackTrace();
        }
        return guidDO;
    }
	
	/**
	 * Returns the DC_LIST configured for this OU in the domain's site-based OU table, or falls
	 * back to the recursive search when the OU has no entry or no list. Returns null for an empty
	 * OU name or an empty table.
	 */
	public static ArrayList getOUBasedDCList(String ouName, String domainName) {
        ArrayList dcList = null;
        Properties ouProperties;
        try{
            if(ouName!=null && !ouName.equals("")){
                Properties siteBasedOUHash = DomainInfoCache.getInstance().getSiteBasedOUHash(domainName);
                if(siteBasedOUHash != null && !siteBasedOUHash.isEmpty()){
                    String defaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
                    ouProperties = (Properties)siteBasedOUHash.get(ouName);
                    if(ouProperties != null)
                    dcList = (ArrayList) ouProperties.get("DC_LIST");
                    if(dcList == null)
                    dcList = getOUBasedDCList(ouName, domainName, defaultNamingContext, siteBasedOUHash);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return dcList;
    }
    
    /**
     * Recursive search: the default naming context returns its own list, possibly null. Any other
     * OU returns its list only when IS_INHERIT is true; otherwise the search continues with the DN
     * that StrUtil.getContainerDNFromDN gives for ouName, until the naming context is reached.
     */
    public static ArrayList getOUBasedDCList(String ouName, String domainName, String defaultNamingContext, Properties siteBasedOUHash){
        ArrayList dcList = null;
        Properties ouProperties;
        try{
            // This branch ends the recursion; with a null ouName the equalsIgnoreCase call throws
            // and the catch returns null.
            if(ouName.equalsIgnoreCase(defaultNamingContext)){
            	ouProperties = (Properties)siteBasedOUHash.get(ouName);
            	if(ouProperties != null)
                dcList = (ArrayList) ouProperties.get("DC_LIST");
                return dcList;
            }else if(ouName!=null && !ouName.equals("")){
                ouProperties = (Properties)siteBasedOUHash.get(ouName);
                if(ouProperties != null)
                dcList = (ArrayList) ouProperties.get("DC_LIST");
                // No entry or no list for this OU, so the search moves on at once.
                if(dcList == null){
                    return getOUBasedDCList(StrUtil.getContainerDNFromDN(ouName), domainName, defaultNamingContext, siteBasedOUHash);
                }else{
                	boolean isInheritToChildOu=false;
                	if(ouProperties!=null){
                		// Unboxing a missing IS_INHERIT throws; the catch then returns this OU's
                		// list, since dcList is already set.
                		isInheritToChildOu=(Boolean) ouProperties.get("IS_INHERIT");
                	}
                    if(isInheritToChildOu)
                    return dcList;
                    else
                    return getOUBasedDCList(StrUtil.getContainerDNFromDN(ouName), domainName, defaultNamingContext, siteBasedOUHash);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return dcList;
    }

	/**
	 * When the OU_BASED_DELEGATION parameter is "true", the delegated OUs are the keys of the
	 * exclude map; otherwise the list comes from HelpdeskUtil for this login.
	 */
	public static ArrayList<String> getDelegateOUsDistinguishedNameList(String domainName, Long loginId, HashMap delegatedExcludeOUMap) {
		if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
		    return new ArrayList<String>(delegatedExcludeOUMap.keySet());
        }
		return HelpdeskUtil.getOUList(domainName, loginId);
    }
	
	 /**
	  * Turns the delegated OUs into GUIDs, optionally without the first and last characters, and
	  * adds the domain GUID when the domain root itself is delegated.
	  */
	 public static ArrayList getDelegatedOUsGuidList(String domainName, Long loginId, HashMap delegatedExcludeOUMap, boolean removeCurlyBraces){
	        ArrayList list=new ArrayList();
	        String guid=null;
	        ArrayList<String> ouList =getDelegateOUsDistinguishedNameList(domainName, loginId, delegatedExcludeOUMap);
	        // With a non-null map the per-OU exclude flags decide exact or suffix matching; with a
	        // null map the false flag selects suffix matching, so child OUs are included.
	        ArrayList<String> ouGuidList = getOUGUIDListFromDN(ouList, domainName, delegatedExcludeOUMap, false);
	        for(String guid1 : ouGuidList) {
                guid = guid1;
                // substring(1, length-1) removes one character from each end, so each GUID is
                // expected to be at least two characters long.
                if(removeCurlyBraces) {
                    guid = guid.substring(1, guid.length()-1);//strip the surrounding curly braces
                }
                list.add(guid);
            }
	        String defaultNamingContext=DomainUtil.getDefaultNamingContext(domainName);
	        // The root is held in ADSMDomainConfiguration rather than in ADSMOUDetails, so its
	        // GUID comes from getDomainGuid, and it is stripped whatever removeCurlyBraces says.
	        if(ouList.contains(defaultNamingContext)){
	            guid=getDomainGuid(defaultNamingContext, "DEFAULT_NAMING_CONTEXT");
	            list.add(guid.substring(1,guid.length()-1));//strip the surrounding curly braces
	        }
	        return list;
	    }
	    
	    
	    /**
	     * Reads DOMAIN_GUID from the domain configuration row whose columnName column equals the
	     * given value; callers pass the naming context with "DEFAULT_NAMING_CONTEXT" as well as
	     * plain domain names. Returns null on any failure.
	     */
	    public static String getDomainGuid(String domainName, String columnName){
	        String domainGuid=null;
	        DataObject domDataObj;
	        Row domainRow;
	        SelectQuery sq;
	        try{
	            // Refreshes the stored domain GUIDs before reading, so the value read reflects
	            // that update.
	            DomainUtil.updateDomainGuids();
	            sq=new SelectQueryImpl(Table.getTable("ADSMDomainConfiguration"));
	            sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration",columnName));
	            sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
	            sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_GUID"));
	            sq.setCriteria(new Criteria(Column.getColumn("ADSMDomainConfiguration", columnName),domainName,QueryConstants.EQUAL));
	            domDataObj=CommonUtil.getPersistence().get(sq);
	            domainRow=domDataObj.getRow("ADSMDomainConfiguration");
	            domainGuid=(String)domainRow.get("DOMAIN_GUID");
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	        return domainGuid;
	    }
	    
	    /**
	     * For each unselected OU with no selected descendant, drops every other unselected entry
	     * whose DN ends with it, so only the topmost unselected OU of each branch remains. With
	     * unselected ["OU=A,DC=x", "OU=B,OU=A,DC=x"] and nothing selected, the list becomes
	     * ["OU=A,DC=x"].
	     */
	    public static void removeChildFromUnselectedOU(ArrayList selectedOUList, ArrayList unselectedOUList){
	    	
	    	//Collected first and removed afterwards, since unselectedOUList is being iterated
	        Set<String> removeOU=new HashSet<String>();
	    	String selectedOUName;
	    	String unSelectedOUName;
	    	for(int i=0;i < unselectedOUList.size(); i++){
	            unSelectedOUName=(String)unselectedOUList.get(i);
	    		// An OU already marked for removal is skipped, since its own descendants are
	    		// covered by the ancestor that marked it.
	    		if(! removeOU.contains(unSelectedOUName)){
		    		Boolean anyChildChecked=false;
		            for(int j=0;j < selectedOUList.size();j++){
		                selectedOUName=(String)selectedOUList.get(j);
		                // Plain string suffix test: a selected OU equal to the unselected DN also
		                // counts, which blocks removal as well.
		                if(selectedOUName.endsWith(unSelectedOUName)){
		                    anyChildChecked=true;
		                    break;
		                }
		            }
		            //if any child ou is selected, skip removing the children from the unselected ou list
		            if( ! anyChildChecked){
		            	for(int x=0;x < unselectedOUList.size(); x++){
		            		if(x!=i){
		            			String innerUnselectedOUName=(String)unselectedOUList.get(x);
		            			if(innerUnselectedOUName.endsWith(unSelectedOUName)){
		            			    removeOU.add(innerUnselectedOUName);
					            }
				            }
			            }
			        }
			    }
			}
	        // Removes every occurrence of each marked DN, duplicates included.
	        unselectedOUList.removeAll(removeOU);
		}
	    
	    /**
	     * Merges the per-domain delegated OU maps of every domain the scope allows into one map;
	     * for keys found in more than one domain, the later domain's flag wins. A failure returns
	     * whatever was merged before it.
	     */
	    public static HashMap getDelegatedOUAndExcludeMapForCrossForestDomainAction(String domainName, String scope , Long loginId,
                Long actionId, ADMPAuthObject authObject) {

            HashMap ouAndExcludeMapForest = new HashMap();
            HashMap ouAndExcludeMap;
            try {
                ArrayList<String> authorisedDomains = DomainUtil.getDomainListByScope(scope, domainName, loginId, actionId, authObject, null, false);

                for (String crossForestDomainName : authorisedDomains) {
                    ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(crossForestDomainName, actionId, authObject);
                    ouAndExcludeMapForest.putAll(ouAndExcludeMap);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return ouAndExcludeMapForest;
        }
	    
	    /**
	     * Search-query counterpart of getOUCriteriaForExludedOus: each OU becomes an OU_DN_NAME
	     * equality or a DISTINGUISHED_NAME ENDS_WITH query, combined with "OR". The flag carries
	     * over between entries the same way when a map value is null.
	     */
	    public static ESQueryBuilder getOUQueryBuilderForExludedOus(HashMap ouAndExcludeMap,boolean escape) {
	        ESQueryBuilder ouQueryBuilder = new ESQueryBuilder();
	        ArrayList ouList = new ArrayList(ouAndExcludeMap.keySet());
	        String ouDN = null;
	        boolean isExcludeChildOu = false;
	        try {
	            for(int i = 0;i < ouList.size();i++) {
	                ouDN = (String)ouList.get(i);
	                ESQueryBuilder queryBuilder = null;
	                if(ouAndExcludeMap.get(ouDN) != null) {
	                    isExcludeChildOu = ((Boolean)ouAndExcludeMap.get(ouDN)).booleanValue();
	                }
	                String escapedOuDN = ouDN;
	                if(escape) {
	                    // Only the equality query uses the backslash-doubled DN; the suffix query
	                    // keeps the original text held in escapedOuDN.
	                    ouDN = ouDN.replace("\\", "\\\\");
	                }
	                if(isExcludeChildOu){
	                    queryBuilder = new ESQueryBuilder("OU_DN_NAME",ouDN,Integer.valueOf(QueryConstants.EQUAL));
	                }else {
	                    queryBuilder = new ESQueryBuilder("DISTINGUISHED_NAME",escapedOuDN,Integer.valueOf(QueryConstants.ENDS_WITH));
	                }
	                // The builder starts empty, so the first OU's query replaces it; later ones
	                // are ORed onto the growing builder. An empty map returns the empty builder.
	                if(ouQueryBuilder!=null && ouQueryBuilder.getQueryBuilder()!=null){
	                    ouQueryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, ouQueryBuilder, "OR");
	                }else{
	                    ouQueryBuilder = queryBuilder;
	                }
	            }
	        }catch(Exception e) {
	            e.printStackTrace();
	        }
	        return ouQueryBuilder;
	    }
}
