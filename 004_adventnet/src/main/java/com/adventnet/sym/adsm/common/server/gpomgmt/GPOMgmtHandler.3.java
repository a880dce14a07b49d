package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import org.json.JSONObject;

/*
 * Static helpers that query, add, update and delete GPO records and the links between GPOs
 * and linked objects (sites, domains and OUs) through the persistence layer.
 */
public class GPOMgmtHandler {

    /**
     * Returns one page of GPOs of a domain, sorted by sortColumn (DISPLAY_NAME when null or empty)
     * and optionally limited to GPOs directly linked to the selected OUs.
     */
    public static DataObject getGPOListDO(String domainName, int start, int limit, Criteria crit, String sortColumn, boolean sortColOrder, JSONObject filterData, ArrayList filtOUs) {

    	String[] columnNames = {
            "DISPLAY_NAME", "OBJECT_GUID", "GPO_DN", "USER_CONFIG", "COMP_CONFIG"
        };
    		String searchColumn = "DISPLAY_NAME";
    		String sortCol = (sortColumn == null || sortColumn.isEmpty()) ? "DISPLAY_NAME" : sortColumn;
    		DataObject dataObj = null;
    		try {
    			String tableName = "ADSMGPODetails";
    			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
         	Criteria domCrit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), (Object) domainName, 0);
         	// GPO rows are kept only when IS_DELETED equals 1; the same test is repeated in every
         	// lookup of ADSMGPODetails below.
         	domCrit = domCrit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), (Object) Integer.valueOf(1), 0));
         	if (crit != null) {
         		domCrit = domCrit.and(crit);
            }
         	
          // A non-empty filterData replaces filtOUs with its own keys, narrowed to the given OUs
          // when filtOUs is non-empty; an empty filterData keeps filtOUs as passed. Both must be
          // non-null, since isEmpty is called on each.
          if(!filterData.isEmpty())
          {
              ArrayList temp = new ArrayList<String>(filterData.keySet());
              if(!filtOUs.isEmpty())
              {
                // keep only the filter keys that are also among the given OUs
                ArrayList selectedOUs = filtOUs;
                temp.removeIf(k -> !selectedOUs.contains(k));
              }
              filtOUs = temp;
          }            
         	
          // The join to LinkedObjectToGPOs is added only when there is an OU set to match; with
          // neither a filter nor OUs, every GPO of the domain is listed without looking at links.
          if (!filterData.isEmpty() || !filtOUs.isEmpty()) {
              Criteria itpcrit = new Criteria(Column.getColumn("ADSMGPODetails", "GPO_DN"), (Object) Column.getColumn("LinkedObjectToGPOs", "GPO_DN"), 0, false);
              itpcrit = itpcrit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"), (Object) filtOUs.toArray(), 8, false));
              query.addJoin(new Join("ADSMGPODetails", "LinkedObjectToGPOs", itpcrit, 2));
              // Only direct links count here: inherited links and link rows whose IS_DELETED is
              // not 1 are left out, matching how GPO rows are filtered above.
              domCrit = domCrit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_INHERITED_LINK"), (Object) false, 0));                    
              domCrit = domCrit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_DELETED"), (Object) 1, 0));
          }
          query.setCriteria(domCrit);
          query.addSortColumn(new SortColumn(tableName, sortCol, sortColOrder));
          
          for (int i = 0; i < columnNames.length; ++i) {
              query.addSelectColumn(Column.getColumn(tableName, columnNames[i]));
          }
          // Distinct is needed because one GPO linked to several of the selected OUs would
          // otherwise come back once per link.
          query.setDistinct(true);
          // A start of -1 means no paging, so limit is ignored and all matching rows are returned.
          if (start != -1) {
              query.setRange(new Range(start, limit));
          }

          dataObj = CommonUtil.getPersistence().get(query);
    		} catch (Exception e) {
          e.printStackTrace();
    		}
    		return dataObj;
    }
    
    /**
     * Looks up GUID, display name and DN of the GPOs with the given DNs; returns null if the query
     * fails.
     */
    public static ArrayList<Properties> getGpoNamesOf(String[] gpoDns) {
        ArrayList gponames = null;
        try {
            SelectQuery gponamesqry = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
            gponamesqry.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
            gponamesqry.addSelectColumn(Column.getColumn("ADSMGPODetails", "DISPLAY_NAME"));
            gponamesqry.addSelectColumn(Column.getColumn("ADSMGPODetails", "GPO_DN"));
            Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "GPO_DN"), (Object) gpoDns, 8, false);
            crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), (Object) 1, 0));
            gponamesqry.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(gponamesqry);
            gponames = CommonUtil.getList(dataObj, "ADSMGPODetails");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gponames;
    }
    
    /**
     * Deletes every ADSMGPODetails row whose DN is in gpoDns, whatever its IS_DELETED value.
     */
    public static void deleteInvalidGPOs(String[] gpoDns) {
        try {
            Criteria gpoDNCrit = new Criteria(Column.getColumn("ADSMGPODetails", "GPO_DN"), (Object) gpoDns, 8, false);
            CommonUtil.getPersistence().delete(gpoDNCrit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Clears the links of one GPO in a domain: with onlySite set, only links whose OBJECT_CLASS is
     * "site" are removed, otherwise every link except site links.
     */
    public static void delfromGpoToLinkedObjs(String gpocGuid, String domainName, boolean onlySite) {
        try {
            Criteria crit = new Criteria(Column.getColumn("GPOtoLinkedObjects", "OBJECT_GUID"), (Object) gpocGuid, 0, false);
            crit = crit.and(new Criteria(Column.getColumn("GPOtoLinkedObjects", "DOMAIN_NAME"), (Object) domainName, 0, false));
            if (onlySite) {
                crit = crit.and(new Criteria(Column.getColumn("GPOtoLinkedObjects", "OBJECT_CLASS"), (Object) "site", 0));
            } else {
                crit = crit.and(new Criteria(Column.getColumn("GPOtoLinkedObjects", "OBJECT_CLASS"), (Object) "site", 1));
            }
            CommonUtil.getPersistence().delete(crit);
        } catch (Exception e) {
        e.printStackTrace();
        }
    }
		
    
    /**
     * Adds one GPOtoLinkedObjects row per entry, all tied to objGuid and domainName; the rows go
     * in with a single add call, so if it throws, the error is only printed.
     */
    public static void fillGpoToLinkedObjs(ArrayList<Properties> gpoLinkedObjects, String domainName, String objGuid) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            for (Properties p : gpoLinkedObjects) {
                Row row = new Row("GPOtoLinkedObjects");
                row.set("OBJECT_GUID", (Object) objGuid);
                row.set("GPO_LINK_OBJECT_NAME", (Object) p.getProperty("linkedTo"));
                row.set("GPO_LINK_OBJECT_GUID", (Object) p.getProperty("locGuid"));
                row.set("GPO_LINK_OBJ_CANONICAL_NAME", (Object) p.getProperty("canNameofLoc"));                
                row.set("LINK_STATUS", (Object) p.getProperty("linkStatus"));
                row.set("ENFORCE_STATUS", (Object) p.getProperty("enforceStatus"));
                row.set("DOMAIN_NAME", (Object) domainName);
                row.set("OBJECT_CLASS", (Object) p.getProperty("objectClass"));
                dataObj.addRow(row);
            }
            CommonUtil.getPersistence().add(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Finds the GPO's GUID from its DN, then returns the link rows of that GPO to the given
     * locations. If the DN matches no GPO row, get(0) throws, the error is printed and an empty
     * list comes back.
     */
    public static ArrayList<Properties> getGpoLinkedLocNamesOf(String gpoDn, ArrayList<String> locGuids) {
    	ArrayList locNames = new ArrayList();
    	try {
    		SelectQuery gpoqry = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
    		gpoqry.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
    		Criteria gpodncrit = new Criteria(Column.getColumn("ADSMGPODetails", "GPO_DN"), (Object) gpoDn, 0, false);
    		gpodncrit = gpodncrit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), (Object) 1, 0));
    		gpoqry.setCriteria(gpodncrit);
    		DataObject gpoDnDataObj = CommonUtil.getPersistence().get(gpoqry);
    		String curGpcGuid = ((Properties) CommonUtil.getList(gpoDnDataObj, "ADSMGPODetails").get(0)).getProperty("OBJECT_GUID");
    		String[] locGuidsarr = (String[]) locGuids.toArray((Object[]) new String[locGuids.size()]);
    		SelectQuery locnamesqry = new SelectQueryImpl(Table.getTable("GPOtoLinkedObjects"));
    		locnamesqry.addSelectColumn(Column.getColumn("GPOtoLinkedObjects", "LINK_ID"));
    		locnamesqry.addSelectColumn(Column.getColumn("GPOtoLinkedObjects", "GPO_LINK_OBJECT_NAME"));
    		locnamesqry.addSelectColumn(Column.getColumn("GPOtoLinkedObjects", "GPO_LINK_OBJ_CANONICAL_NAME"));
    		Criteria crit = new Criteria(Column.getColumn("GPOtoLinkedObjects", "OBJECT_GUID"), (Object) curGpcGuid, 0, false);
    		crit = crit.and(new Criteria(Column.getColumn("GPOtoLinkedObjects", "GPO_LINK_OBJECT_GUID"), (Object) locGuidsarr, 8, false));
    		locnamesqry.setCriteria(crit);
    		DataObject dataObj = CommonUtil.getPersistence().get(locnamesqry);
    		locNames = CommonUtil.getList(dataObj, "GPOtoLinkedObjects");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return locNames;
    }
    
    /**
     * Removes the links between the GPO with this DN and the given locations; when no GPO row
     * matches the DN, nothing is deleted.
     */
    public static void delfromGpoToLinkedObj(String gpoDn, ArrayList<String> locGuids) {
        try {
            SelectQuery getGpcGuid = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
            getGpcGuid.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
            Criteria gpodncrit = new Criteria(Column.getColumn("ADSMGPODetails", "GPO_DN"), (Object) gpoDn, 0, false);
            gpodncrit = gpodncrit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), (Object) 1, 0));
            getGpcGuid.setCriteria(gpodncrit);
            DataObject gpoDnDataObj = CommonUtil.getPersistence().get(getGpcGuid);
            String curGpcGuid = ((Properties) CommonUtil.getList(gpoDnDataObj, "ADSMGPODetails").get(0)).getProperty("OBJECT_GUID");
            String[] locGuidsarr = (String[]) locGuids.toArray((Object[]) new String[locGuids.size()]);
            Criteria crit = new Criteria(Column.getColumn("GPOtoLinkedObjects", "OBJECT_GUID"), (Object) curGpcGuid, 0, false);
            crit = crit.and(new Criteria(Column.getColumn("GPOtoLinkedObjects", "GPO_LINK_OBJECT_GUID"), (Object) locGuidsarr, 8, false));
            CommonUtil.getPersistence().delete(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sets colName to colData on every link row between the GPO and the given locations, then
     * writes all changed rows back in one update.
     */
    public static void updateGpoToLinkedObjDet(String gpoDn, ArrayList<String> locGuids, String colName, String colData) {
        try {
            SelectQuery getGpcGuid = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
            getGpcGuid.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
            Criteria gpodncrit = new Criteria(Column.getColumn("ADSMGPODetails", "GPO_DN"), (Object) gpoDn, 0, false);
            gpodncrit = gpodncrit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), (Object) 1, 0));
            getGpcGuid.setCriteria(gpodncrit);
            DataObject gpoDnDataObj = CommonUtil.getPersistence().get(getGpcGuid);
            String curGpcGuid = ((Properties) CommonUtil.getList(gpoDnDataObj, "ADSMGPODetails").get(0)).getProperty("OBJECT_GUID");
            String[] locGuidsarr = (String[]) locGuids.toArray((Object[]) new String[locGuids.size()]);
            Criteria update = new Criteria(Column.getColumn("GPOtoLinkedObjects", "OBJECT_GUID"), (Object) curGpcGuid, 0, false);
            update = update.and(new Criteria(Column.getColumn("GPOtoLinkedObjects", "GPO_LINK_OBJECT_GUID"), (Object) locGuidsarr, 8, false));
            DataObject updateDO = CommonUtil.getPersistence().get("GPOtoLinkedObjects", update);
            Iterator it = updateDO.getRows("GPOtoLinkedObjects");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                row.set(colName, (Object) colData);
                updateDO.updateRow(row);
            }
            CommonUtil.getPersistence().update(updateDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Like getGpoLinkedLocNamesOf, but returns every column of the matching link rows.
     */
    public static ArrayList<Properties> getSelectedGpoToLinkedObjDet(String gpoDn, String[] locGuids) {
        ArrayList locDetails = new ArrayList();
        try {
            SelectQuery gpoqry = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
            gpoqry.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
            Criteria gpodncrit = new Criteria(Column.getColumn("ADSMGPODetails", "GPO_DN"), (Object) gpoDn, 0, false);
            gpodncrit = gpodncrit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), (Object) 1, 0));
            gpoqry.setCriteria(gpodncrit);
            DataObject gpoDnDataObj = CommonUtil.getPersistence().get(gpoqry);
            String curGpcGuid = ((Properties) CommonUtil.getList(gpoDnDataObj, "ADSMGPODetails").get(0)).getProperty("OBJECT_GUID");
            SelectQuery locdetailsqry = new SelectQueryImpl(Table.getTable("GPOtoLinkedObjects"));
            locdetailsqry.addSelectColumn(Column.getColumn("GPOtoLinkedObjects", "*"));
            Criteria crit = new Criteria(Column.getColumn("GPOtoLinkedObjects", "OBJECT_GUID"), (Object) curGpcGuid, 0, false);
            crit = crit.and(new Criteria(Column.getColumn("GPOtoLinkedObjects", "GPO_LINK_OBJECT_GUID"), (Object) locGuids, 8, false));
            locdetailsqry.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(locdetailsqry);
            locDetails = CommonUtil.getList(dataObj, "GPOtoLinkedObjects");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locDetails;
    }
    
    /**
     * Removes every GPO link of one linked object, direct and inherited alike.
     */
    public static void delfromLinkedObjToGpos(String locGuid) {
        try {
            Criteria crit = new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"), (Object) locGuid, 0, false);
            CommonUtil.getPersistence().delete(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Each key is a linked object GUID mapped to a list of GPO DNs. The per-key conditions are
     * ORed together so one update marks all those direct links with IS_DELETED 0.
     */
    public static void updateDeleledLinks(Properties propDeletedAssociatedGPOs){
    	Criteria updateCrit=null;
    	  try {
    		  String tableName = "LinkedObjectToGPOs";
    		  Criteria c = new Criteria(Column.getColumn(tableName, "IS_INHERITED_LINK"), (Object) false, 0);
    		  // An empty map leaves updateCrit null, so the update then runs with no criteria.
    		  for(Enumeration e = propDeletedAssociatedGPOs.keys();e.hasMoreElements();){
    			  String locObjGuid = (String)e.nextElement();
    			  ArrayList aldeletedToggleGPOs = (ArrayList) propDeletedAssociatedGPOs.get(locObjGuid);
    			  Criteria crit = new Criteria(Column.getColumn(tableName, "LINKED_OBJECT_GUID"), locObjGuid, 0,false);
                  crit = crit.and(new Criteria(Column.getColumn(tableName, "GPO_DN"), (Object) aldeletedToggleGPOs.toArray(new String[aldeletedToggleGPOs.size()]), 8, false));
                  crit=crit.and(c);
                  updateCrit=(updateCrit==null)?crit:updateCrit.or(crit);
    		  }
    		  UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
    		  updateQuery.setCriteria(updateCrit);
    		  updateQuery.setUpdateColumn("IS_DELETED", 0);
    		  CommonUtil.getPersistence().update(updateQuery);
    	  } catch (Exception exp) {
              exp.printStackTrace();
          }
    }
    /**
     * With deleteInheritedLinks false, only direct links of the given objects are removed and
     * inherited ones stay.
     */
    public static void delfromLinkedObjToGpos(ArrayList<String> objGuids,boolean deleteInheritedLinks){
    	try {
    		Criteria crit=new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"), (Object) objGuids.toArray(), 8, false);
    		if(!deleteInheritedLinks){
    			crit=crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_INHERITED_LINK"), (Object) false, 0));
    		}
    		CommonUtil.getPersistence().delete(crit);
    		} catch (Exception e) {
                e.printStackTrace();
            }
    }
    

    /**
     * Removes the links from one linked object to the listed GPO DNs, inherited or not.
     */
    public static void delfromLinkedObjToGpos(String locGuid, ArrayList<String> gpoDns) {
        try {
            String[] gpoDnsarr = (String[]) gpoDns.toArray((Object[]) new String[gpoDns.size()]);
            Criteria crit = new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"), (Object) locGuid, 0, false);
            crit = crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "GPO_DN"), (Object) gpoDnsarr, 8, false));
            CommonUtil.getPersistence().delete(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns link id, GPO name and linked object names for one object's links to the listed GPOs;
     * an empty list when the query fails.
     */
    public static ArrayList<Properties> getLinkedObjToGpoNamesOf(String locGuid, ArrayList<String> gpoDns) {
        ArrayList gponames = new ArrayList();
        try {
            String[] gpoDnsarr = (String[]) gpoDns.toArray((Object[]) new String[gpoDns.size()]);
            SelectQuery gponamesqry = new SelectQueryImpl(Table.getTable("LinkedObjectToGPOs"));
            gponamesqry.addSelectColumn(Column.getColumn("LinkedObjectToGPOs", "LINK_ID"));
            gponamesqry.addSelectColumn(Column.getColumn("LinkedObjectToGPOs", "GPO_NAME"));
            gponamesqry.addSelectColumn(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_NAME"));
            gponamesqry.addSelectColumn(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_DN"));
            gponamesqry.addSelectColumn(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_CN"));
            Criteria crit = new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"), (Object) locGuid, 0, false);
            crit = crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "GPO_DN"), (Object) gpoDnsarr, 8, false));
            gponamesqry.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(gponamesqry);
            gponames = CommonUtil.getList(dataObj, "LinkedObjectToGPOs");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gponames;
    }

    /**
     * Sets colName to colData on each link from locGuid to the listed GPOs and saves them
     * together.
     */
    public static void updateLinkedObjToGpos(String locGuid, ArrayList<String> gpoDns, String colName, String colData) {
        try {
            String[] gpoDnsarr = (String[]) gpoDns.toArray((Object[]) new String[gpoDns.size()]);
            Criteria update = new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"), (Object) locGuid, 0, false);
            update = update.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "GPO_DN"), (Object) gpoDnsarr, 8, false));
            DataObject updateDO = CommonUtil.getPersistence().get("LinkedObjectToGPOs", update);
            Iterator it = updateDO.getRows("LinkedObjectToGPOs");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                row.set(colName, (Object) colData);
                updateDO.updateRow(row);
            }
            CommonUtil.getPersistence().update(updateDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
