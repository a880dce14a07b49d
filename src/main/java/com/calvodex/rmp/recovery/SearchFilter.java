/*
 * Holds restore and rollback search settings taken from client JSON and turns them into query
 * conditions for tables whose names end in the domain id. A request is first parsed by
 * parseRestoreFilter or parseRollbackFilter into a new instance. getRestoreSearchFilterQuery then
 * extends a Criteria through getCurrentRestoreFilterQuery, GetNameCriteria and getOUCriteria, and
 * applyAttributeFilter adds per-object-type attribute conditions. getRollbackSearchFilterQuery
 * instead builds a raw SQL condition whose named values go into a caller map. Every method catches
 * its own exceptions, so a failure leaves the result only partly built.
 */
package com.calvodex.rmp.recovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.ads.fw.util.QueryUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.oumanager.OUManager;
import com.calvodex.rmp.util.BitSetUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Public mutable fields are filled by the two parsers and then read by the query builders. domain
 * must be set before any builder runs, because every table name is formed as a fixed prefix plus
 * the domain id.
 */
public class SearchFilter {
    public Long               domain;
    /**
     * OU identifiers matched without their subtree. getOUCriteria passes false for these to
     * getChildrenFromParent, and true for ousCascade.
     */
    public String[]           ous;
    public String[]           ousCascade;
    public Boolean            isSelectedOuList;
    public Long[]             backups;
    public Long[]             guids;
    public String             objId;
    public Date               from;
    public Date               to;
    public String             name;
    /**
     * Name match mode, from 0 to 3. It chooses the wildcard layout in queryNameFormat and the
     * comparator code in GetNameCriteria.
     */
    public Integer            nso;
    public ArrayList<JSONObject> attrQuery;
    public Boolean            isGuidSearch;
    public Integer            objectMask;
    public Integer            changetyp;
    /**
     * These are 1-based and inclusive once a parser finishes. For example, page 2 with pageSize 50
     * gives 101 to 150.
     */
    public Integer            startingRowNumber;
    public Integer            endingRowNumber;
    public Integer            page;
    public Integer            pageSize;
    public Boolean            isCountNeeded;
    public Boolean            isSchemaRestore;
    public boolean            isAttrFilterEnabled;
    /**
     * Holds one BitSet, or null, per ObjectType other than Other, appended in ObjectType.values()
     * order. applyAttributeFilter reads each slot at index id - 1, so the list only lines up when
     * that order matches the ids.
     */
    public ArrayList<BitSet>  attr;
    public String             guid;
    public String             lastObj;
    public String 			  afterKey;

    /**
     * Adds SQL LIKE wildcards around name. Option 0 gives a contains pattern, 1 starts-with, 2
     * ends-with, and any other value returns name unchanged. For example, "adm" with option 1
     * becomes "adm%", and a null name with option 0 becomes "%null%" through string concatenation.
     */
    public static String queryNameFormat (String name, int option)
    {
        try
        {
            if (option == 0)
                return "%" + name + "%";
            else if (option == 1)
                return name + "%";
            else if (option == 2)
                return "%" + name;
            else
                return name;
        }
        catch (Exception e)
        {
            LogWriter.portal.severe(String.format("SearchFilter.queryNameFormat name:%1$s option:%2$s \nExcep:%3$s", name, option, e));
            return name;
        }
    }

    /**
     * The keys domain, backups, objectMask, page, pageSize, isCountNeeded and attrFilter are read
     * without a has check. If one is missing, the JSON getter throws, the error is logged, and the
     * filter comes back holding only the fields set before that point.
     */
    public static SearchFilter parseRestoreFilter(JSONObject filterJson)
    {
        SearchFilter filter = new SearchFilter();

        try
        {
            filter.domain = filterJson.getLong("domain");
            filter.backups = JSONArrayUtil.toLongArray(filterJson.getJSONArray("backups"));

            // Once ous is present and not null, ousCascade and isSelectedOuList must also be
            // present, or the parse stops here.
            if (filterJson.has("ous") && !filterJson.isNull("ous"))
            {
                filter.ous = JSONArrayUtil.toStringArray(filterJson.getJSONArray("ous"));
                filter.ousCascade = JSONArrayUtil.toStringArray(filterJson.getJSONArray("ousCascade"));
                filter.isSelectedOuList = filterJson.getBoolean("isSelectedOuList");
            }
            // A name search takes priority, and objId is read only when no name key exists. The
            // name is first passed through replaceChar and then URL-decoded as UTF-8.
            if (filterJson.has("name"))
            {
                filter.name = URLDecoder.decode(GeneralUtil.replaceChar(filterJson, "name"), "utf-8");
                filter.nso = filterJson.getInt("nso");
            }
            else if (filterJson.has("objId"))
            {
                filter.objId = filterJson.get("objId").toString();
            }

            if (filterJson.has("attrQuery"))
            {
                filter.attrQuery = new ArrayList<JSONObject>();
                JSONArray attrQuery = filterJson.getJSONArray("attrQuery");

                for (int i = 0; i < attrQuery.length(); i++)
                {
                    JSONObject queryObj = attrQuery.getJSONObject(i);
                    // The decoded query is written back into the caller's JSON object, so the
                    // input array is changed in place. The one-argument decode uses the platform
                    // default charset, unlike the UTF-8 decode used for name.
                    queryObj.put("query", URLDecoder.decode(GeneralUtil.replaceChar(queryObj, "query")));
                    filter.attrQuery.add(queryObj);
                }
            }
            if (filterJson.has("isGuidSearch"))
            {
                filter.isGuidSearch = filterJson.getBoolean("isGuidSearch");
            }
            filter.objectMask = filterJson.getInt("objectMask");
            filter.page = filterJson.getInt("page");
            filter.pageSize = filterJson.getInt("pageSize");
            // The page size is capped at 1000, so a request for 5000 rows is cut to 1000.
            filter.pageSize = filter.pageSize < 1000 ? filter.pageSize : 1000;
            // With page 3 and pageSize 20, the start becomes 60 and the end 80. The increment
            // below turns this into the inclusive range 61 to 80.
            filter.startingRowNumber = filter.pageSize * filter.page;
            filter.endingRowNumber = filter.startingRowNumber + filter.pageSize;
            filter.startingRowNumber++;
            filter.isCountNeeded = filterJson.getBoolean("isCountNeeded");
            filter.lastObj = null;
            if(filterJson.has("lastObj")){
            	 filter.lastObj = filterJson.getString("lastObj");
            	}
            if(filterJson.has("changetyp"))
            {
           	 filter.changetyp = filterJson.getInt("changetyp");
            }
			filter.isAttrFilterEnabled = false;
           // The attrFilter array is indexed by object type id minus 1. Each non-null entry is an
           // int array that is packed into bytes and then turned into a BitSet of selected
           // attribute ids.
           JSONArray attArray = new JSONArray(filterJson.get("attrFilter").toString());
						if (attArray.length() > 0) {
							filter.attr = new ArrayList<BitSet>();
							for (ObjectType objectType : ObjectType.values()) {
								if (objectType != ObjectType.Other) {
									int objectTypeId = objectType.id.intValue();
									// A null slot keeps its place in attr as null, so the later
									// slots stay aligned. isAttrFilterEnabled becomes true when at
									// least one slot is filled.
									if (!attArray.isNull(objectTypeId - 1)) {
										filter.attr.add(BitSetUtil.fromByteArray(
												JSONArrayUtil.intArrayToByteArray(JSONArrayUtil.toIntArray((JSONArray) attArray.get(objectTypeId - 1)))));
										filter.isAttrFilterEnabled = true;
									} else {
										filter.attr.add(null);
									}
								}
							}
						} else {
							// An empty attrFilter array leaves attr null and the attribute filter
							// turned off.
							filter.attr = null;
						}
            if(filterJson.has("guid"))
			{
				filter.guid = filterJson.get("guid").toString();
			}
            // On the first page afterKey is "0". On later pages the client must send afterKey, or
            // the parse stops here.
            if(filterJson.has("isFirstPage"))
            {
            	if(filterJson.getBoolean("isFirstPage")){
            		filter.afterKey = "0";
            	}else {
            		filter.afterKey = filterJson.get("afterKey").toString();
            	}
            }
        }
        catch (Exception e)
        {
            LogWriter.portal.severe(String.format("SearchFilter.parse object:%1$s \nExcep:%2$s", filterJson.toString(), e));
        }

        return filter;
    }

    /**
     * This rollback parser is more lenient than the restore one: most keys are optional and have
     * defaults. Only domain, objectMask, page and pageSize are read without a has check.
     */
    public static SearchFilter parseRollbackFilter(JSONObject filterJson)
    {
        SearchFilter filter = new SearchFilter();

        try
        {
        	filter.domain = filterJson.getLong("domain");
    		filter.objectMask = filterJson.getInt("objectMask");
    		// changeMask is consulted only when a changetyp key is also present, and then it
    		// overrides changetyp. For example, changetyp 4 with changeMask 2 gives 2, and with
    		// changeMask -1 it gives null.
    		if (filterJson.has("changetyp")) {
    			// a change mask of -1 leaves the change type unset
    			if (filterJson.has("changeMask")) {
    				int tempMask = filterJson.getInt("changeMask");
    				if (tempMask != -1) {
    					filter.changetyp = filterJson.getInt("changeMask");
    				}
    			} else {
    				filter.changetyp = filterJson.getInt("changetyp");
    			}
    		}
    		if (filterJson.has("name")) {
    			filter.name = filterJson.get("name").toString();
    		}
    		// A negative nso is ignored and leaves nso null. GetNameCriteria then fails on the
    		// null, logs it, and adds no name condition.
    		if (filterJson.has("nso") && (filterJson.getInt("nso") >= 0)) {
    			filter.nso = filterJson.getInt("nso");
    		}
    		if (filterJson.has("attrQuery")) {
    			filter.attrQuery = new ArrayList<JSONObject>();
    			JSONArray attrQuery = filterJson.getJSONArray("attrQuery");
    			for (int i = 0; i < attrQuery.length(); i++) {
    				JSONObject queryObj = attrQuery.getJSONObject(i);
    				queryObj.put("query", URLDecoder.decode(GeneralUtil.replaceChar(queryObj, "query")));
    				filter.attrQuery.add(queryObj);
    			}
    		}
    		if (filterJson.has("lastObj")) {
    			filter.lastObj = filterJson.getString("lastObj");
    		}
    		if (filterJson.has("objId")) {
    			filter.objId = filterJson.get("objId").toString();
    		}
    		if (filterJson.has("ous") && !filterJson.isNull("ous")) {
    			// An empty ous array becomes null here, so no OU condition is built unless one of
    			// the branches below replaces it.
    			filter.ous = filterJson.getJSONArray("ous").length() > 0 ? JSONArrayUtil.toStringArray(filterJson.getJSONArray("ous")) : null;
    			filter.ousCascade = filterJson.has("ousCascade") && (filterJson.getJSONArray("ousCascade").length() > 0)
    					? JSONArrayUtil.toStringArray(filterJson.getJSONArray("ousCascade")) : new String[0];
    			// isSelectedOuList defaults to true when it is absent, which makes getOUCriteria
    			// use comparator code 8.
    			filter.isSelectedOuList = filterJson.has("isSelectedOuList") ? filterJson.getBoolean("isSelectedOuList") : true;

    			// When ousCascade is absent, every listed OU is treated as cascading: ous becomes
    			// empty and ousCascade takes all of them.
    			if (!filterJson.has("ousCascade") && (filterJson.getJSONArray("ous").length() > 0)) {
    				filter.ous = new String[0];
    				filter.ousCascade = JSONArrayUtil.toStringArray(filterJson.getJSONArray("ous"));
    			} else if (filterJson.has("ousCascade") && (filterJson.getJSONArray("ousCascade").length() > 0) && (filter.ousCascade[0].equalsIgnoreCase("0") || filter.ousCascade[0].equalsIgnoreCase("1"))) {   // ousCascade holds a 0/1 cascade flag per OU
    				String[] tempOUs = JSONArrayUtil.toStringArray(filterJson.getJSONArray("ous"));
    				int[] tempOUsCascade = JSONArrayUtil.toIntArray(filterJson.getJSONArray("ousCascade"));
    				List<String> ous = new ArrayList<String>();
    				List<String> ousCascade = new ArrayList<String>();
    				for (int i = 0; i < tempOUsCascade.length; i++) {
    					if (tempOUsCascade[i] == 1) {
    						ousCascade.add(tempOUs[i]);
    					} else {
    						ous.add(tempOUs[i]);
    					}
    				}
    				filter.ous = ous.toArray(new String[ous.size()]);
    				filter.ousCascade = ousCascade.toArray(new String[ousCascade.size()]);
    			}
    		}
    		filter.page = filterJson.getInt("page");
    		filter.pageSize = filterJson.getInt("pageSize");
    		if (filterJson.has("to")) {
    			// The client end date is moved one second later than the value sent.
    			filter.to = DateUtil.getClientDate(filterJson.get("to").toString());
    			filter.to = DateUtil.addSeconds(filter.to, 1);
    		}
    		if (filterJson.has("from")) {
    			filter.from = DateUtil.getClientDate(filterJson.get("from").toString());
    		}
    		// The cap and the row range work the same way as in parseRestoreFilter. The increment
    		// that makes the start 1-based comes a few lines later.
    		filter.pageSize = filter.pageSize < 1000 ? filter.pageSize : 1000;
    		filter.startingRowNumber = filter.pageSize * filter.page;
    		filter.endingRowNumber = filter.startingRowNumber + filter.pageSize;
    		if (filterJson.has("backups")) {
    			filter.backups = JSONArrayUtil.toLongArray(filterJson.getJSONArray("backups"));
    		}
    		filter.startingRowNumber++;
    		filter.isSchemaRestore = filterJson.optBoolean("isSchemaRestore", false);
			filter.isAttrFilterEnabled = false;
    		// attrFilter is optional here, and a missing key behaves the same as an empty array.
    		JSONArray attArray = filterJson.has("attrFilter") ? new JSONArray(filterJson.get("attrFilter").toString()) : new JSONArray();
    		if (attArray.length() > 0) {
                filter.attr = new ArrayList<BitSet>();
                for (ObjectType objectType : ObjectType.values()) {
                    if (objectType != ObjectType.Other) {
                        int objectTypeId = objectType.id;
                        if (!attArray.isNull(objectTypeId - 1)) {
                            filter.attr.add(BitSetUtil.fromByteArray(JSONArrayUtil.intArrayToByteArray(JSONArrayUtil.toIntArray((JSONArray) attArray.get(objectTypeId - 1)))));
                            filter.isAttrFilterEnabled = true;
                        } else {
                            filter.attr.add(null);
                        }
                    }
                }
    		} else {
    			filter.attr = null;
    		}
        }
        catch (Exception e)
        {
            LogWriter.portal.severe(String.format("SearchFilter.parseRollbackFilter object:%1$s \nExcep:%2$s", filterJson.toString(), e));
        }

        return filter;
    }

    /**
     * For each object type that has a BitSet, this builds OBJECT_TYPE equal to that type's
     * maskValue AND ATTRIB_ID among the set bits, then ORs it into the given criteria. The
     * incoming criteria therefore acts as the first alternative of the OR. If an exception occurs,
     * the stack trace is printed and the criteria built so far is returned.
     */
    public static Criteria applyAttributeFilter(SearchFilter searchFilter,Criteria criteria)
    {
        try {
            if (searchFilter.isAttrFilterEnabled) {
                Criteria temp;
                for (ObjectType objectType : ObjectType.values()) {
                    if (objectType != ObjectType.Other) {
                        int objectTypeId = objectType.id - 1;
                        // Indexing by id - 1 requires attr to be non-null whenever
                        // isAttrFilterEnabled is true, which both parsers guarantee.
                        if (searchFilter.attr.get(objectTypeId) != null) {
                            ArrayList<Integer> selectedAttributes = BitSetUtil.getSetBits(searchFilter.attr.get(objectTypeId));
                            // A GroupPolicy selection that includes the Gpo attribute id also
                            // matches two further ATTRIB_ID alternatives, given as fixed values
                            // with comparator codes 14 and 5.
                            if (objectType == ObjectType.GroupPolicy && selectedAttributes.contains(LdapAttribute.Gpo.ldapAttributeId)) {
                                temp = new Criteria(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_TYPE"), objectType.maskValue, 0)
                                .and(new Criteria(Column.getColumn("RMPAttributesBackupInfo_" + searchFilter.domain, "ATTRIB_ID"), selectedAttributes.toArray(), 8)
                                        .or(new Criteria(Column.getColumn("RMPAttributesBackupInfo_" + searchFilter.domain, "ATTRIB_ID"), new int[]{200, 5500}, 14))
                                        .or(new Criteria(Column.getColumn("RMPAttributesBackupInfo_" + searchFilter.domain, "ATTRIB_ID"), 8000, 5)));
                                criteria = criteria.or(temp);
                            } else {
                                temp = new Criteria(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_TYPE"), objectType.maskValue, 0)
                                .and(new Criteria(Column.getColumn("RMPAttributesBackupInfo_" + searchFilter.domain, "ATTRIB_ID"), selectedAttributes.toArray(), 8));
                                criteria = criteria.or(temp);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return criteria;
    }

    /**
     * Adds the object, name, OU and change-type conditions first, then limits rows on
     * RMPObjCurrentInfo to the selected backup ids and, when guid is non-empty, to that object
     * guid. An empty backups array adds no backup limit.
     */
    public static Criteria getRestoreSearchFilterQuery(SearchFilter filter,
            Criteria criteria,
            Boolean isRecyclebinFilter)
    {
        try
        {
            criteria = getCurrentRestoreFilterQuery(filter, criteria);

            if (filter.backups != null && filter.backups.length > 0)
            {
                if (isRecyclebinFilter)
                {
                    criteria = criteria.and(new Criteria(Column.getColumn("RMPObjCurrentInfo_" + filter.domain, "BACKUP_ID"), filter.backups, 8));
                }
                else
                {
                    criteria = criteria.and(new Criteria(Column.getColumn("RMPObjCurrentInfo_" + filter.domain, "BACKUP_ID"), filter.backups, 8));
                }
            }
            if(filter.guid != null && !filter.guid.isEmpty())
            {
            	criteria = criteria.and(new Criteria(Column.getColumn("RMPObjCurrentInfo_" + filter.domain, "OBJECT_GUID"), filter.guid, 0));
            }
        }
        catch (Exception e)
        {
            LogWriter.portal.severe(String.format("SearchFilter.getRestoreSearchFilterQuery object:%1$s \nExcep:%2$s", filter.toString(), e));
        }

        return criteria;
    }

    /**
     * Does the same as getCurrentRestoreFilterQuery, but reads the objId and change-type columns
     * from RMPObjMetaVerInfo. The name and OU conditions still come from GetNameCriteria and
     * getOUCriteria, which use RMPObjCurrentInfo.
     */
    public static Criteria getCurrentRestoreFilterQuery1(SearchFilter filter,
            Criteria criteria)
    {
        try
        {

            if (filter.objId != null)
            {
                Criteria objIdCriteria = new Criteria(Column.getColumn("RMPObjMetaVerInfo_" + filter.domain, "OBJECT_GUID"), filter.objId, 0);

                criteria = criteria.and(objIdCriteria);
            }
            else if (filter.name != null && !filter.name.equals(""))
            {
                criteria = filter.GetNameCriteria(criteria);
            }
            // getOUCriteria returns the passed criteria already extended with the OU condition,
            // and that result is ANDed onto criteria again here.
            if (filter.ous != null)
            {
                Criteria ouIdCriteria = filter.getOUCriteria(criteria);

                criteria = criteria.and(ouIdCriteria);
            }
            if (filter.changetyp != null)
            {
                // The row's CHANGE_TYPE and the requested mask are combined through the
                // AND_OPERATOR function column, and the result is compared with 0.
                Column changeType = Column.createFunction("AND_OPERATOR", new Object[] { Column.getColumn("RMPObjMetaVerInfo_" + filter.domain, "CHANGE_TYPE"), filter.changetyp });
                changeType.setType(4);
                Criteria changeTypeCriteria = new Criteria(changeType, 0, 5);
                criteria = criteria.and(changeTypeCriteria);
            }
        }
        catch (Exception e)
        {
            LogWriter.portal.severe(String.format("SearchFilter.getCurrentRestoreFilterQuery object:%1$s \nExcep:%2$s", filter.toString(), e));
        }
        return criteria;
    }

    public static Criteria getCurrentRestoreFilterQuery(SearchFilter filter,
            Criteria criteria)
    {
        try
        {

            // objId takes priority over name, so at most one of the two conditions is added.
            if (filter.objId != null)
            {
                Criteria objIdCriteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_" + filter.domain, "OBJECT_GUID"), filter.objId, 0);

                criteria = criteria.and(objIdCriteria);
            }
            else if (filter.name != null && !filter.name.equals(""))
            {
                criteria = filter.GetNameCriteria(criteria);
            }
            if (filter.ous != null)
            {
                Criteria ouIdCriteria = filter.getOUCriteria(criteria);

                criteria = criteria.and(ouIdCriteria);
            }
            if (filter.changetyp != null)
            {
                Column changeType = Column.createFunction("AND_OPERATOR", new Object[] { Column.getColumn("RMPObjCurrentInfo_" + filter.domain, "CHANGE_TYPE"), filter.changetyp });
                changeType.setType(4);
                Criteria changeTypeCriteria = new Criteria(changeType, 0, 5);
                criteria = criteria.and(changeTypeCriteria);
            }
        }
        catch (Exception e)
        {
            LogWriter.portal.severe(String.format("SearchFilter.getCurrentRestoreFilterQuery object:%1$s \nExcep:%2$s", filter.toString(), e));
        }
        return criteria;
    }

    /**
     * Returns a SQL fragment starting with a space, with clauses each joined by "and", and puts
     * the matching named values into param. The caller must use the same map when running the
     * text.
     */
    public static String getRollbackSearchFilterQuery(SearchFilter filter, HashMap<String, Object> param)
    {
        String mainQueryCondition = " ";
        try
        {
            if (filter.objId != null)
            {

                mainQueryCondition += " and mv.object_guid = :objId";
                param.put("objId", filter.objId);
            }
            else if (filter.name != null && !filter.name.equals(""))
            {
                mainQueryCondition += " and mv.object_name like :name";
                param.put("name", filter.nso != null ? queryNameFormat(filter.name, filter.nso) : filter.name);
            }

            // Restricts rows to backups whose operation start_time lies between the to and from
            // dates, for the domain and the Backup operation type. The to date is placed as the
            // first bound of BETWEEN.
            mainQueryCondition += " and backup_id in (select operation_Id from rmpoperationinfo where domain_id = :domain and operation_type = :operationtype and start_time between :rollbackto and :rollbackfrom)";
            param.put("domain", filter.domain);
            param.put("operationtype", OperationType.Backup.ordinal());
            param.put("rollbackto", DateUtil.getTimestampFromDate(filter.to));
            param.put("rollbackfrom", DateUtil.getTimestampFromDate(filter.from));
            param.put("objectMask", filter.objectMask);

            param.put("changetype", filter.changetyp);

        }
        catch (Exception e)
        {
            LogWriter.portal.severe(String.format("SearchFilter.getRestoreSearchFilterQuery object:%1$s \nExcep:%2$s", filter.toString(), e));
        }
        return mainQueryCondition;
    }

    /**
     * Maps nso 0, 1, 2 and 3 to comparator codes 12, 10, 11 and 0 on OBJECT_NAME. Any other value
     * adds nothing. Before matching, the name is escaped by QueryUtil.mickeyCriteriaEscape and
     * each "[" is escaped with a backslash.
     */
    public Criteria GetNameCriteria(Criteria criteria)
    {
        try
        {
            if (nso.intValue() == 0)
            {
                criteria = criteria.and(Column.getColumn("RMPObjCurrentInfo_" + domain, "OBJECT_NAME"), QueryUtil.mickeyCriteriaEscape(name).replace("[", "\\["),
                        12, false);
            }
            else if (this.nso.intValue() == 1)
            {
                criteria = criteria.and(Column.getColumn("RMPObjCurrentInfo_" + domain, "OBJECT_NAME"), QueryUtil.mickeyCriteriaEscape(name).replace("[", "\\["),
                        10,
                        false);
            }
            else if (this.nso.intValue() == 2)
            {
                criteria = criteria.and(Column.getColumn("RMPObjCurrentInfo_" + domain, "OBJECT_NAME"), QueryUtil.mickeyCriteriaEscape(name).replace("[", "\\["),
                        11, false);
            }
            else if (this.nso.intValue() == 3)
            {
                criteria = criteria.and(Column.getColumn("RMPObjCurrentInfo_" + domain, "OBJECT_NAME"), QueryUtil.mickeyCriteriaEscape(name).replace("[", "\\["),
                        0, false);
            }
        }
        catch (Exception e)
        {
            LogWriter.portal.severe(String.format("SearchFilter.GetNameCriteria object:%s", e));
        }
        return criteria;
    }

    /**
     * Expands the selected OUs through OUManager: the guids are turned into DNs, and
     * getChildrenFromParent collects the related entries, with descendants included only for
     * ousCascade. PARENT_GUID is then matched against the collected list. If both lists are empty,
     * an empty list is still passed to the condition.
     */
    public Criteria getOUCriteria(Criteria criteria)
    {
        try
        {
            OUManager ouManager = new OUManager();
            ArrayList<String> guids = new ArrayList<String>();

            if (ous != null && ous.length > 0)
            {
                guids.addAll(ouManager.getChildrenFromParent(domain,
                        ouManager.getDNsFromGuids(domain, ous), false));
            }
            if (ousCascade != null && ousCascade.length > 0)
            {
                guids.addAll(ouManager.getChildrenFromParent(domain,
                        ouManager.getDNsFromGuids(domain, ousCascade), true));
            }

            // isSelectedOuList is unboxed here, so a null value throws. The error is caught and
            // the criteria is returned without any OU condition.
            criteria = criteria.and(Column.getColumn("RMPObjCurrentInfo_" + domain, "PARENT_GUID"), guids.toArray(),
                    isSelectedOuList ? 8 : 9);
        }
        catch (Exception e)
        {
            LogWriter.portal.severe(String.format("SearchFilter.getOUCriteria object:%s", e));
        }
        return criteria;
    }

    public void updateLatestBackupId(JSONObject data)
    {
        try
        {
            // Keeps only the first backup id, pads the array to length 2, and puts the domain's
            // latest backup id second. For example, [17] becomes [17, latest]. A null backups
            // array throws and is logged, and data is left unchanged.
            this.backups = Arrays.copyOf(this.backups, 2);
            this.backups[1] = DashboardUtil.getLatestBackupId(domain);

            // The result is written back into data under backups, so the client receives the
            // widened range.
            data.put("backups", JSONArrayUtil.arrayToJsonArray(this.backups));
        }
        catch (Exception e)
        {
            LogWriter.portal.severe(String.format("SearchFilter.updateLatestBackupId object:%s", e));
        }
    }

    /**
     * Reads every row of RMPADAttributeSearchFilters into a JSON entry with id, display name and
     * fixed attribute flags. It returns null, not an empty array, when the table has no rows or
     * the query fails.
     */
    public static JSONArray getAttributeSearchFilters() {
    	JSONArray filters = null;
    	try {
    		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPADAttributeSearchFilters"));
    		query.addSelectColumn(Column.getColumn("RMPADAttributeSearchFilters", "*"));
    		DataObject dataObject = CommonUtil.getPersistence().get(query);
    		if (!dataObject.isEmpty()) {
    			Iterator iterator = dataObject.getRows("RMPADAttributeSearchFilters");
    			filters = new JSONArray();
    			while (iterator.hasNext()) {
    				Row row = (Row)iterator.next();
    				JSONObject filter = new JSONObject();
    				filter.put("attrId", row.get("UNIQUE_ID"));
    				filter.put("filterName", row.get("ATTR_DISPLAY_NAME"));
    				filter.put("isAttr", true);
    				filter.put("isSchemaFilter", false);
    				filters.put(filter);
    			}
    		}
    		
    	} catch (Exception ex) {
    		LogWriter.general.severe("Exception at getAttributeSearchFilters(): "+LogWriter.getStackTrace(ex));
    	}
    	return filters;
    }
    
    /**
     * Looks up one attribute filter by UNIQUE_ID and also includes its LDAP name. Only the first
     * matching row is used, and null is returned when there is no match or an error occurs.
     */
    public static JSONObject getAttributeSearchFilterById(long uniqueId) {
    	
    	JSONObject filter = null;
    	try {
    		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPADAttributeSearchFilters"));
    		query.addSelectColumn(Column.getColumn("RMPADAttributeSearchFilters", "*"));
    		
    		Criteria uniqueIdCriteria = new Criteria(Column.getColumn("RMPADAttributeSearchFilters", "UNIQUE_ID"), uniqueId, 0);
    		query.setCriteria(uniqueIdCriteria);
    		DataObject dataObject = CommonUtil.getPersistence().get(query);
    		if (!dataObject.isEmpty()) {
    			Iterator iterator = dataObject.getRows("RMPADAttributeSearchFilters");
    			if (iterator.hasNext()) {
    				filter = new JSONObject();
    				Row row = (Row)iterator.next();
    				filter.put("attrId", row.get("UNIQUE_ID"));
    				filter.put("ldapDisplayName", row.get("ATTR_LDAP_NAME"));
    				filter.put("filterName", row.get("ATTR_DISPLAY_NAME"));
    				filter.put("isAttr", true);
    				filter.put("isSchemaFilter", false);
    			}
    		}
    	} catch (Exception ex) {
    		LogWriter.general.severe("Exception at getSearchFilterById(): "+LogWriter.getStackTrace(ex));
    	}
    	return filter;
    }

}
