package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * Static helpers that build help desk and OU-related lookups from the persistence layer,
 * such as exclusion flags, OU GUID lists, OU path strings per login and role sets per domain.
 */
public class HelpdeskUtil implements FcLayoutConstants{

	public static ArrayList getdomainVsExcludeChildOU(String domainName,Long loginId, boolean ishdtEdit) {
		ArrayList excludeOUList = new ArrayList();
		String tableName = "ADMPUsersExclChildMapping";
		try {
			// Empty list unless the license is neither free nor standard edition; no query runs
			// then.
			if (!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()) {

				Table baseTable = Table.getTable(tableName);
				SelectQuery query = new SelectQueryImpl(baseTable);
				query.addSelectColumn(Column.getColumn(tableName, "*"));

				Criteria crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
				crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
				if (ishdtEdit) {
					crit = crit.and(new Criteria(Column.getColumn(tableName, "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
				} else {
					crit = crit.and(new Criteria(Column.getColumn(tableName, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
				}
				// Sorted descending so the first row carries the highest ROLE_OU_MAPPING_ID, which
				// becomes the loop limit.
				SortColumn sortColumn = new SortColumn(tableName, "ROLE_OU_MAPPING_ID", false);

				query.addSortColumn(sortColumn);
				query.setCriteria(crit);

				DataObject dataObj = CommonUtil.getPersistence().get(query);
				// Stays 0 when no row matches, so the loop below runs zero times and an empty list
				// is returned.
				Long limit = 0L;
				if (!dataObj.isEmpty()) {
					Row roleRow = dataObj.getFirstRow(tableName);
					limit = (Long) roleRow.get("ROLE_OU_MAPPING_ID");
				}
				// The per-id queries below need no ordering, so the sort is dropped before they
				// reuse this query.
				query.removeSortColumn(sortColumn);

				// Ids are assumed to start at 1; list index i holds the flag for mapping id i+1,
				// with false filling any gap in the ids.
				Long role_ou_id = 1L;
				// one exclude-child flag per role/OU mapping id, from 1 up to the highest id
				while (role_ou_id <= limit) {
					// Built from crit each time rather than chaining onto the previous pass, so
					// only one id is ever in the criteria.
					Criteria criteria = crit.and(new Criteria(Column.getColumn(tableName, "ROLE_OU_MAPPING_ID"), role_ou_id, 0));
					query.setCriteria(criteria);
					DataObject roleObj = CommonUtil.getPersistence().get(query);
					boolean isExcludeChildOU = false;
					if (!roleObj.isEmpty()) {
						Row r = roleObj.getFirstRow(tableName);
						// Throws if the column is null; the catch then returns the partial list
						// built so far.
						isExcludeChildOU = (Boolean) r.get("IS_EXCLUDE_CHILD_OU");
					}
					role_ou_id++;
					excludeOUList.add(isExcludeChildOU);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return excludeOUList;
	}


	 
	  /**
	   * Maps each domain configured for the login to that domain's OU GUID list; a failure midway
	   * returns the domains done so far.
	   */
	  public static HashMap getOUGUIDList(Long loginId)
	  {
	    HashMap hash = new HashMap();
	    try {
	    	ArrayList configuredDomains = HDTDomainHandler.getDomainNamesList(loginId);
	    	for (int i =0;i<configuredDomains.size();i++)
	    	{
	    		String domainName = (String)configuredDomains.get(i);
	    		hash.put(domainName, getOUGUIDList(loginId,domainName));
	    	}
	    	
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace();
	    }
	    return hash;
	  }

	/**
	 * Returns GUIDs of result-data OUs mapped to the login in this domain, limited to OU rows
	 * whose IS_DELETED is 1.
	 */
	public static ArrayList getOUGUIDList(Long loginId, String domainName) {
		ArrayList ouList = new ArrayList();
		try {
			Table baseTable = Table.getTable("ADMPUsersOUMapping");
			Table joinTable = Table.getTable("ADSMOUDetails");
			SelectQuery query = new SelectQueryImpl(baseTable);

			// Joined on OBJECT_GUID, unlike the OU path methods below, which join on distinguished
			// name.
			Join join = new Join(baseTable, joinTable, new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 1);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "*"));

			Criteria crit = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"), loginId, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "DOMAIN_NAME"), domainName, 0));

			crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
			crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"), 1, 0));
			query.setCriteria(crit);

			DataObject roleObj = CommonUtil.getPersistence().get(query);
			Iterator it = roleObj.getRows("ADSMOUDetails");
			while (it.hasNext()) {
				ouList.add((String) ((Row) it.next()).get("OBJECT_GUID"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ouList;
	}

	/**
	 * Passes an empty direct-user list, though with isHDTEdit false that list is never read.
	 */
	public static Hashtable getOUList(Long[] loginIds)
	{
		return getOUList(loginIds,Boolean.valueOf(false),new ArrayList());
	}
	public static Hashtable getOUList(Long[] loginIds,Boolean isHDTEdit)
	  {
	   return getOUList(loginIds,isHDTEdit,TechnicianDataHandler.getDirectUsers());
	  }
  
/**
 * Maps login id to a table of domain name to a comma-and-space separated OU path string; login ids
 * with no kept OU have no entry.
 */
public static Hashtable getOUList(Long[] loginIds, Boolean isHDTEdit, ArrayList directUsersList) {
		Hashtable loginIdVsDomainOUs = new Hashtable();
		Hashtable domainVsDefaultNamingContext = new Hashtable();
		try {
			// Same license gate as above; empty table otherwise.
			if (!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()) {
				Table baseTable = Table.getTable("ADMPUsersOUMapping");
				Table joinTable = Table.getTable("ADSMOUDetails");
				SelectQuery query = new SelectQueryImpl(baseTable);

				Join join = new Join(baseTable, joinTable, new String[] { "OU_DISTINGUISHED_NAME" }, new String[] { "DISTINGUISHED_NAME" }, 1);
				query.addJoin(join);
				query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
				query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "*"));
				// Direct users are matched on user-data rows and all others on result-data rows,
				// combined with OR into one query.
				if (isHDTEdit) {
					ArrayList<Long> selectedDirectUserArrayList = new ArrayList<Long>();
					ArrayList<Long> selectedInDirectUserArrayList = new ArrayList<Long>();
					for (Long id : loginIds) {
						if (directUsersList.contains(id)) {
							selectedDirectUserArrayList.add(id);
						} else {
							selectedInDirectUserArrayList.add(id);
						}
					}
					Long[] selectedDirectUserArray = new Long[selectedDirectUserArrayList.size()];
					selectedDirectUserArray = selectedDirectUserArrayList.toArray(selectedDirectUserArray);
					Long[] selectedInDirectUserArray = new Long[selectedInDirectUserArrayList.size()];
					selectedInDirectUserArray = selectedInDirectUserArrayList.toArray(selectedInDirectUserArray);
					// With no direct users selected the IN list is empty; how that empty array is
					// rendered is left to the query layer.
					Criteria criteria = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"), selectedDirectUserArray, 8);
					criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));

					Criteria crit = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"), selectedInDirectUserArray, 8);
					crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
					crit = crit.or(criteria);
					query.setCriteria(crit);

				} else {
					Criteria crit = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"), loginIds, 8);
					crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
					query.setCriteria(crit);
				}

				DataObject roleObj = CommonUtil.getPersistence().get(query);
				Iterator it = roleObj.getRows("ADMPUsersOUMapping");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Long loginId = (Long) row.get("LOGIN_ID");
					String domainName = row.get("DOMAIN_NAME").toString();
					String dn = row.get("OU_DISTINGUISHED_NAME").toString();
					Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 0);
					Row r = roleObj.getRow("ADSMOUDetails", criteria);
					// Skips OUs whose detail row exists with IS_DELETED other than 1; a mapping
					// with no detail row is still listed.
					if (r != null && (Integer) r.get("IS_DELETED") != 1) {
						continue;
					}
					// Naming context is fetched once per domain and cached for the rest of this
					// call.
					if (domainVsDefaultNamingContext.get(domainName) == null) {
						domainVsDefaultNamingContext.put(domainName, DomainUtil.getDefaultNamingContext(domainName));
					}
					String defaultNamingContext = (String) domainVsDefaultNamingContext.get(domainName);
					if (loginIdVsDomainOUs.get(loginId) == null) {
						loginIdVsDomainOUs.put(loginId, new Hashtable());
					}
					Hashtable domainVsOUs = (Hashtable) loginIdVsDomainOUs.get(loginId);
					if (domainVsOUs.get(domainName) == null) {
						domainVsOUs.put(domainName, "");
					}
					String ouList = (String) domainVsOUs.get(domainName);
					// Separator goes before every entry but the first, e.g. "A" then "A, B".
					if (!ouList.equals("")) {
						ouList = ouList + ", ";
					}
					Properties prop = OUUtil.getOULocationProp(domainName, dn, defaultNamingContext);
					// Without an OU path the root domain name from the DN is shown, or the raw DN
					// if that is null too.
					if (prop.getProperty("OU_PATH") == null) {

						String rootDomainName = DomainUtil.getDomainName(dn);
						if (rootDomainName != null) {
							ouList = ouList + rootDomainName;
						} else {
							ouList = ouList + dn;
						}
					} else {
						ouList = ouList + prop.getProperty("OU_PATH");
					}
					domainVsOUs.put(domainName, ouList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loginIdVsDomainOUs;
	}

	  /**
	   * Like getOUList, but each domain maps to a list with one comma-joined string per role/OU
	   * mapping id instead of one string per domain.
	   */
	  public static Hashtable getOUListSet(Long[] loginIds , AdventNetResourceBundle rb)
	  {
	    Hashtable loginIdVsDomainOUs = new Hashtable();
	    Hashtable domainVsDefaultNamingContext = new Hashtable();
	    try
	    {
	      // Free and standard editions get an empty table straight away.
	      if(LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense()) {
	    	  return loginIdVsDomainOUs;
	      }
	      Table baseTable = Table.getTable("ADMPUsersOUMapping");
	      Table joinTable = Table.getTable("ADSMOUDetails");
	      SelectQuery query = new SelectQueryImpl(baseTable);

	      Join join = new Join(baseTable, joinTable, new String[] {"OU_DISTINGUISHED_NAME"},new String[] {"DISTINGUISHED_NAME"},1);
	      query.addJoin(join);
	      query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
	      query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "*"));
	      SortColumn sortColumn = new SortColumn("ADMPUsersOUMapping","ROLE_OU_MAPPING_ID", false);
	      query.addSortColumn(sortColumn);
	      Criteria crit = new Criteria(Column.getColumn("ADMPUsersOUMapping","LOGIN_ID"),loginIds,8);
	      crit = crit.and( new Criteria(Column.getColumn("ADMPUsersOUMapping","TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,0));
	      query.setCriteria(crit);
	      // One query for every login; per-login, per-domain and per-id rows are then filtered in
	      // memory from this result.
	      DataObject ouObj = CommonUtil.getPersistence().get(query);
	      for (Long loginId : loginIds) {
	    	  Criteria loginCriteria = new Criteria( Column.getColumn("ADMPUsersOUMapping","LOGIN_ID"),loginId,0);
	    	  // Domains come from the configured domain list, so a domain with no mapping still
	    	  // gets an entry.
	    	  ArrayList<String> domainList = HDTDomainHandler.getDomainNamesList(loginId);
	    	  Hashtable domainVsOUSet = new Hashtable();
	    	  for (String domainName : domainList) {
	    		  Criteria domainCriteria = new Criteria( Column.getColumn("ADMPUsersOUMapping","DOMAIN_NAME"),domainName,0);
	    		  domainCriteria = loginCriteria.and(domainCriteria);
	    		  SelectQuery roleQuery = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
	    		  roleQuery.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "*"));
	    		  // Descending sort makes the first row the highest mapping id, used as the loop
	    		  // limit.
	    		  roleQuery.addSortColumn(new SortColumn("ADMPUsersRoleMapping","ROLE_OU_MAPPING_ID", false));
	    		  Criteria roleCrit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"),loginId,0);
	    		  roleCrit = roleCrit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,0));
	    		  roleCrit = roleCrit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"),domainName,0));
	    		  roleQuery.setCriteria(roleCrit);
	    		  DataObject roleObj = CommonUtil.getPersistence().get(roleQuery);
	    		  Long limit = 0L;
	    		  if (!roleObj.isEmpty()) {
	    			  Row roleRow = roleObj.getRow("ADMPUsersRoleMapping");
	    			  if(roleRow!=null) {
	    				  limit = (Long)roleRow.get("ROLE_OU_MAPPING_ID");
	    			  }
	    		  }
	    		  Long role_ou_id = 1L;
	    		  ArrayList ouListSet  = new ArrayList();
	    		  // Entry i of ouListSet belongs to mapping id i+1; an id with no kept OUs shows
	    		  // the localized "all" text.
	    		  while(role_ou_id<=limit) {
	    			  Criteria mappingCriteria = new Criteria( Column.getColumn("ADMPUsersOUMapping","ROLE_OU_MAPPING_ID"),role_ou_id,0);
	    			  mappingCriteria = domainCriteria.and(mappingCriteria);
	    			  Iterator it =  ouObj.getRows("ADMPUsersOUMapping",mappingCriteria);
	    			  ArrayList<String> ouList = new ArrayList<String>();
	    			  while(it.hasNext())
	    			  {
	    				  Row row = (Row)it.next();
	    				  String dn = row.get("OU_DISTINGUISHED_NAME").toString();
	    				  Criteria criteria = new Criteria( Column.getColumn("ADSMOUDetails","DISTINGUISHED_NAME"),dn,0);
	    				  Row r = ouObj.getRow("ADSMOUDetails", criteria);
	    				  // Same deletion filter as in getOUList.
	    				  if(r!=null && (Integer)r.get("IS_DELETED")!= 1){
	    					  continue;
	    				  }
	    				  if(domainVsDefaultNamingContext.get(domainName) == null)
	    				  {
	    					  domainVsDefaultNamingContext.put(domainName, DomainUtil.getDefaultNamingContext(domainName));
	    				  }
	    				  String defaultNamingContext = (String)domainVsDefaultNamingContext.get(domainName);


	    				  Properties prop =OUUtil.getOULocationProp(domainName,dn,defaultNamingContext);
	    				  if(prop.getProperty("OU_PATH") == null){
	    					  String rootDomainName = DomainUtil.getDomainName(dn);
	    					  if(rootDomainName != null)
	    					  {
	    						  ouList.add(rootDomainName);
	    					  }
	                           else
	                           {
	                               ouList.add(dn);
	                            }
	    				  } else {
	    					  ouList.add(prop.getProperty("OU_PATH")) ;
	    				  }
	    			  }
	    			  role_ou_id++;
	    			  String ouStr = "";
	    			  if(ouList.isEmpty()){
	    				  ouStr =  rb.getString("admp.common.text.all");
	    			  }
	    			  else {
	    				  // Joined with a bare comma, e.g. ["A","B"] gives "A,B", unlike the ", "
	    				  // used in getOUList.
	    				  for(int i = 0;i<ouList.size();i++) {
	    					  ouStr+= ouList.get(i);
	    					  if(i!=ouList.size()-1) {
	    						  ouStr+= ",";
	    					  }
	    				  }
	    			  }
	    			  ouListSet.add(ouStr);
	    		  }
	    		  // No mapping ids at all still yields a single "all" entry, so every domain list
	    		  // has at least one item.
	    		  if(ouListSet.isEmpty()) {
	    			  ouListSet.add(rb.getString("admp.common.text.all"));
	    		  }
	    		  domainVsOUSet.put(domainName, ouListSet);
	    	  }
	    	  loginIdVsDomainOUs.put(loginId, domainVsOUSet);
	      }
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace();
	    }
	    return loginIdVsDomainOUs;
	  }
	  
  /**
   * Returns null only if an exception is thrown before the array is built; otherwise an empty
   * array when nothing matches. Duplicates are kept.
   */
  public static Long[] getRoleIdsForUser(Long loginId) {
		Long[] ids = null;
		ArrayList<Long> list = new ArrayList();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
			// Whole table is read from the cached persistence and filtered in memory by the
			// criteria above.
			DataObject obj = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", (Criteria) null);
			if (!obj.isEmpty()) {
				Iterator it = obj.getRows("ADMPUsersRoleMapping", criteria);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					Long id = (Long) r.get("ADMP_ROLE_ID");
					list.add(id);
				}
			}
			ids = list.toArray(new Long[list.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ids;
	}
  
	/**
	 * Same lookup as getRoleIdsForUser, but with duplicates removed and insertion order kept.
	 */
	public static ArrayList<Long> getHelpdeskRoleList(Long loginId) {
		ArrayList<Long> list = new ArrayList();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
			DataObject obj = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", (Criteria) null);
			if (!obj.isEmpty()) {
				Iterator it = obj.getRows("ADMPUsersRoleMapping", criteria);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					Long id = (Long) r.get("ADMP_ROLE_ID");
					if (!list.contains(id)) {
						list.add(id);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
  
	  public static HashSet<Long> getRoleList(String domainName, Long loginId)
	  {
	    return getRoleList(domainName,loginId,Boolean.valueOf(false));
	  }

	  /**
	   * Rows for the given domain or for "All Domains" both count; isAudit picks user-data rows
	   * instead of result-data rows.
	   */
	  public static HashSet<Long> getRoleList(String domainName, Long loginId ,Boolean isAudit)
	  {
	    HashSet<Long> roleList = new HashSet<Long>();
	    try
	    {
	      // OR is built first and AND applied after, so the login and type filters cover both
	      // domain values.
	      Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"),domainName,0);
	      criteria = criteria.or(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"),"All Domains",0));
	      criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"),loginId,0));
	      if(isAudit) {
	    	  criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"),DelegationUtil.USER_DATA,0));
	      }
	      else {
	    	  criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,0));
	      }
	      DataObject obj = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", (Criteria) null);
	      if(!obj.isEmpty())
	      {
	        Iterator it = obj.getRows("ADMPUsersRoleMapping",criteria);
	        while(it.hasNext())
	        {
	          Row r = (Row)it.next();
	          Long roleId = (Long)r.get("ADMP_ROLE_ID");
	          if(!roleList.contains(roleId))
	          {
	            roleList.add(roleId);
	          }
	        }
	      }
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace();
	    }
	    return roleList;
	  }
	
}
