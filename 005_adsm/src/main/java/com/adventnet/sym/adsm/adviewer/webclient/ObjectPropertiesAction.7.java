package com.adventnet.sym.adsm.adviewer.webclient;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.sql.Connection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class ObjectPropertiesAction extends DispatchAction {

    private Properties fillGroupMemberShipData( JSONObject tablePropObj, String preGuid, Long loginID, String domain,
        Boolean isExportAction )
        throws Exception {
        int startIndex = -1;
        int range = 0;
        Long generationId = -1L;
        String searchText = "", generatedTime = "";
        Boolean ascending = true;
        String mainTable = "ADSMGroupGeneralDetails";
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginID);
        JSONObject jsonObj = new JSONObject();
        Properties groupMemberShipProp = new Properties();
        ArrayList<HashMap> viewData = new ArrayList<HashMap>();
        ArrayList filterTableName = new ArrayList();
        filterTableName.add(mainTable);
        int reportId = 109;
        if ( tablePropObj.has("generationId") ) {
            // The JSON value is cast to Integer, so a generationId too large for an int fails
            // here.
            generationId = Long.valueOf( (Integer) tablePropObj.get("generationId") );
        } else {
            generationId =
                ReportHandler.getRecentlyGeneratedId(reportId, loginID, domain, ReportHandler.ADEXPLORER_OBJECT_GENERATION, 1L);
        }
        // No usable generation means there is nothing to read, so an empty list is returned. That
        // result has no totalCount or generatedTime keys.
        if ( generationId == null || generationId == -1 ||
            (!AdvancedReportsUtil.isResultAvailableForGenerationId(generationId, reportId, loginID)) ) {
            groupMemberShipProp.put("list", new ArrayList());
            return groupMemberShipProp;
        }
        if ( !(generationId.equals(-1L)) ) {
            Row generatedRow = ReportHandler.getGeneratedReportDetails(generationId, loginID);
            Long generatedTimeInLong = (Long) generatedRow.get("CREATION_TIME");
            DateFormat dateFormat = DateTimeUtil.getDateFormat(loginID);
            generatedTime = dateFormat.format(new Date(generatedTimeInLong));
        }
        if ( tablePropObj.has("pageNavigateData") && (!isExportAction) ) {
            jsonObj = (JSONObject) tablePropObj.get("pageNavigateData");
            startIndex = Integer.valueOf(jsonObj.getInt("startIndex"));
            range = Integer.valueOf(jsonObj.getInt("range"));
        }
        if ( tablePropObj.has("ascending") ) {
            ascending = tablePropObj.getBoolean("ascending");
        }
        if ( tablePropObj.has("searchText") ) {
            searchText = tablePropObj.get("searchText").toString();
        }
        // An empty search becomes "*", which means no search filter. Any other text becomes a
        // contains-pattern, for example "adm" turns into "*adm*".
        if ( !searchText.equals("") ) {
            searchText = "*" + searchText + "*";
        } else {
            searchText = "*";
        }

        ReportTask reportListener = null;
        DataObject dobj = ReportHandler.getReportDetails(reportId);
        Row row = dobj.getFirstRow("ADSMReports");
        String className = (String) row.get("CLASS_NAME");
        Class classToInvoke = Class.forName(className.trim());
        // The report class is loaded by name from the report definition. A missing or wrong class
        // name ends the method with an exception.
        reportListener = (ReportTask) classToInvoke.newInstance();
        reportListener.init(row);
        reportListener.setGenerationId(generationId);
        reportListener.setOnClickText("");
        String customViewName = "groupMemberShip";
        Hashtable customViewSumm = ReportAttributeHandler.getInstance().getADExplorerViewAttributes(customViewName);
        ArrayList attrColList = new ArrayList();
        Enumeration e = customViewSumm.keys();
        while ( e.hasMoreElements() ) {
            Integer groupId = (Integer) e.nextElement();
            attrColList.addAll((ArrayList) customViewSumm.get(groupId));
        }
        Integer dsorderBy = ReportAttributesUtil.getDefaultSortingProp(reportId, attrColList);
        Properties ascendingprop = ReportAttributesUtil.getAttributeProp(dsorderBy, attrColList);
        Hashtable multiValProp = new Hashtable();

        ArrayList guidList = new ArrayList();
        Long uvhId = ObjectUVHCache.getInstance().getUniqueId(preGuid);
        Hashtable<String, ArrayList<ArrayList<String> /*Access Hierarchy*/>> guidVsAccessHierarchyMap =
            new Hashtable<String, ArrayList<ArrayList<String>>>();
        // This fills both guidList and the hierarchy map in place. The GUIDs it collects limit the
        // rows returned below.
        LinkedAttributesUtil.getAccessHierarchyValues(uvhId, guidVsAccessHierarchyMap, guidList);
        Criteria cri = null;
        if ( !(searchText.equals("*")) ) {
            cri = ReportResultUtil.getSearchCriteria(cri, attrColList, searchText, filterTableName);
        }
        if ( cri != null ) {
            cri =
                cri.and(new Criteria(Column.getColumn(mainTable, "OBJECT_GUID"), guidList.toArray(),
                    8));
        } else {
            cri =
                new Criteria(Column.getColumn(mainTable, "OBJECT_GUID"), guidList.toArray(), 8);
        }
        Properties guidProp = ReportAttributeHandler.getAttributeProp(2022);
        // The GUID attribute is added after the default sort was resolved, so it is fetched but
        // never picked as the sort column.
        attrColList.add(guidProp);
        ArrayList temp =
            reportListener.getRows(attrColList, ascendingprop, ascending, startIndex, range, multiValProp, null, cri,
                filterTableName, null);

        reportListener.getCustomizedSingleValues(attrColList, temp, loginID, rb);
        // multiValProp is filled by getRows and then resolved in this order. Each step works on
        // what the previous one produced.
        ReportHandler.getMultipleValues(attrColList, multiValProp, "UNIQUE_ID");
        ReportResultUtil.getCustomizedMultipleValues(multiValProp);
        ADExplorerHandler.getUICustomizedData(attrColList, temp, multiValProp);
        if ( temp != null ) {
            for ( int j = 0; j < temp.size(); j++ ) {
                Hashtable tempvh = (Hashtable) temp.get(j);
                HashMap tempMap = new HashMap();
                tempMap.put("UNIQUE_ID", tempvh.get("UNIQUE_ID"));
                for ( int k = 0; k < attrColList.size(); k++ ) {
                    Properties tempProp = (Properties) attrColList.get(k);
                    Integer attrId = (Integer) tempProp.get("ATTRIB_ID");
                    String attrColumnName = (String) tempProp.get("ATTRIB_COLUMN_NAME");
                    tempMap.put(attrColumnName, tempvh.get(attrId));
                }
                viewData.add(tempMap);
            }
        }
        SelectQuery countSQ =
            reportListener.getCountSQ(ReportResultUtil.getSearchCriteria(cri, attrColList, "*", filterTableName),
                filterTableName, null);
        int result = DBUtil.getCount(countSQ);
        Long count = new Long(result);
        groupMemberShipProp.put("multipleValuesSids", multiValProp);
        groupMemberShipProp.put("generatedTime", generatedTime);
        groupMemberShipProp.put("totalCount", count);
        groupMemberShipProp.put("list", viewData);
        groupMemberShipProp.put("keyVsHierarchyValue", guidVsAccessHierarchyMap);
        return groupMemberShipProp;
    }

    public Properties getObjectOUsProp( JSONObject tablePropObj, String guid, String domain, Long loginID, ADMPAuthObject admpAuthObj, boolean isExportAction ) {
        Properties prop = new Properties();
        ArrayList objectOUsList = new ArrayList();
        try {
            String finalColumnName = "NAME";
            if ( tablePropObj.has("columnName") ) {
                String requestedColumnName = tablePropObj.get("columnName").toString();
                String[] sortableColumns =
                    { "NAME", "OU_NAME", "OBJECT_GUID", "DESCRIPTION", "OBJECT_CLASS", "WHEN_CREATED", "WHEN_CHANGED",
                        "DISTINGUISHED_NAME" };
                // Only names from this fixed list are accepted as the sort column, and the match
                // ignores case. Any other requested name leaves the sort on NAME.
                for ( String sortableColumn : sortableColumns ) {
                    if ( sortableColumn.equalsIgnoreCase(requestedColumnName) ) {
                        finalColumnName = requestedColumnName;
                        break;
                    }
                }
            }
            int objectId = 0;
            if ( tablePropObj.has("objectId") ) {
                objectId = (Integer) tablePropObj.get("objectId");
            }
            Boolean ascending = true;
            if ( tablePropObj.has("ascending") ) {
                ascending = (Boolean) tablePropObj.get("ascending");
            }
            String searchText = "";
            if ( tablePropObj.has("searchText") ) {
                searchText = tablePropObj.get("searchText").toString();
            }
            JSONObject jsonObj = new JSONObject();
            int startIndex = -1;
            int range = 0;
            // During export paging is skipped, and startIndex -1 with range 0 is passed on. These
            // appear to request every row.
            if ( tablePropObj.has("pageNavigateData") && (!isExportAction) ) {
                jsonObj = (JSONObject) tablePropObj.get("pageNavigateData");
                startIndex = Integer.valueOf(jsonObj.getInt("startIndex"));
                range = Integer.valueOf(jsonObj.getInt("range"));
            }
            String objectTableName[] =
                { "ADSMUserGeneralDetails", "ADSMGroupGeneralDetails", "ADSMComputerGeneralDetails",
                    "ADSMContactGeneralDetails", "ADSMOUDetails" };
            String objectTableNameObjectGUIDColumn[] =
                { "SAM_ACCOUNT_NAME", "SAM_ACCOUNT_NAME", "SAM_ACCOUNT_NAME", "FULL_NAME", "NAME" };
            String ouDnName = OUUtil.getOUDNFromGUID(guid);
            boolean isOUBasedDelegation =
                Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            HashMap ouVSExcType = new HashMap();
            ArrayList exludeGroupOU = new ArrayList();
            // Delegation filters apply only for non-admin logins when OU based delegation is on.
            // Otherwise the map and the exclude list stay empty, and getCriteria filters by OU
            // name alone.
            if (isOUBasedDelegation && !loginID.equals(CommonUtil.ADMIN_LOGIN_ID)){
                ouVSExcType = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domain, DelegationUtil.AD_EXPLORER_ACTION_ID, admpAuthObj);
                Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginID, domain, DelegationUtil.AD_EXPLORER_ACTION_ID, 
                        Boolean.valueOf(true), admpAuthObj);
                exludeGroupOU = (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
            }
            int objectTableLength = 0;
            // A non-zero objectId makes the loop in getOUsObjectQueryList run from objectId-1 up
            // to objectId, giving exactly one table. Zero means all five tables, starting from
            // index 0.
            int startIndexForQuery = objectId;
            if ( objectId != 0 ) {
                objectTableLength = objectId;
            } else {
                objectTableLength = objectTableName.length;
                startIndexForQuery = 1;
            }
            int count = 0;
            String queryString = "";
            ArrayList ouObjectQueries =
                getOUsObjectQueryList(ouDnName, objectTableName, objectTableNameObjectGUIDColumn, searchText,guid,
                    objectId, objectTableLength, startIndexForQuery, isOUBasedDelegation, ouVSExcType, exludeGroupOU);
            QueryGenerator qg = QueryGeneratorFactory.getInstance().getQueryGenerator();
            //Result for all object class
            if ( ouObjectQueries.size() > 1 ) {
                // Start index 0 and range 0 build the union with no paging so the count covers
                // every row. The paged union is built only when that count is non-zero.
                queryString = qg.getUnionQuery(0, 0, finalColumnName, ascending, ouObjectQueries);
                count = CommonUtil.getSidListCount(queryString);
                if ( count != 0 ) {
                    queryString =
                        qg.getUnionQuery(startIndex, range, finalColumnName, ascending, ouObjectQueries);
                    objectOUsList = getOUObjectsDetails(queryString, loginID);
                }
            } else {
                // Reached when objectId is non-zero, so only one query was built. objectId is used
                // 1-based into the table arrays; values 1 to 5 map to user, group, computer,
                // contact and OU tables, and anything outside that range throws here and is
                // swallowed by the catch below.
                SelectQuery objectSQ = new SelectQueryImpl(Table.getTable(objectTableName[objectId - 1]));
                Column groupColumn =
                    (Column) Column.getColumn(objectTableName[objectId - 1],
                        objectTableNameObjectGUIDColumn[objectId - 1], finalColumnName);
                objectSQ.addSelectColumn(groupColumn.count());
                objectSQ.setCriteria(getCriteria(objectTableName[objectId - 1],
                    objectTableNameObjectGUIDColumn[objectId - 1], searchText, ouDnName,isOUBasedDelegation, ouVSExcType, exludeGroupOU));
                count = DBUtil.getCount(objectSQ);
                if ( count != 0 ) {
                    objectSQ = (SelectQuery) ouObjectQueries.get(0);
                    objectSQ.addSortColumn(new SortColumn(Column.getColumn(objectTableName[objectId - 1],
                        objectTableNameObjectGUIDColumn[objectId - 1], finalColumnName), ascending));
                    objectSQ.setRange(new Range(startIndex, range));
                    queryString = RelationalAPI.getInstance().getSelectSQL(objectSQ);
                    objectOUsList = getOUObjectsDetails(queryString, loginID);
                }

            }
            prop.put("list", objectOUsList);
            prop.put("totalCount", count);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return prop;
    }

    public Criteria getCriteria( String tableName, String columnName, String searchText, String ouName,
        boolean isOUBasedDelegation, HashMap ouVSExcType, ArrayList exludeGroupOU ) {
    Criteria searchCriteria = null;
    try {
        String nameColumnInOUTable = "OU_DN_NAME";
        // An OU counts as excluding its child OUs only when it is a key in the delegation map
        // mapped to true. An OU missing from the map is treated as false.
        boolean excludeChildOU = ouVSExcType.containsKey(ouName)?((Boolean)ouVSExcType.get(ouName)): false;
        if(tableName.equals("ADSMOUDetails") && isOUBasedDelegation && excludeChildOU )
        {
                // The criteria starts from DISTINGUISHED_NAME equal to null and is then OR-ed with
                // each delegated OU whose direct container is ouName. The OU listing is therefore
                // limited to delegated direct children of that OU.
                Criteria criteria = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), null, 0);
                ArrayList totalOU = new ArrayList(ouVSExcType.keySet());  
                for(int i = 0; i < totalOU.size();i++)
                {
                        String ouDN = (String)totalOU.get(i);
                        if(!ouDN.equals(ouName) && StrUtil.getContainerDNFromDN(ouDN).equals(ouName))
                        criteria = criteria.or(new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 0));
                }
                searchCriteria = criteria;
                
        }
        else if(tableName.equalsIgnoreCase("ADSMGroupGeneralDetails") && isOUBasedDelegation)
        {
            searchCriteria = new Criteria(Column.getColumn(tableName, nameColumnInOUTable), ouName, 0);
             for(int i = 0; i < exludeGroupOU.size();i++)
            {
                 String excludeGroupDN = (String)exludeGroupOU.get(i);
                 // Each excluded group DN that contains the OU's DN is filtered out with a
                 // not-equal condition on DISTINGUISHED_NAME.
                 if(excludeGroupDN.contains(ouName))
                        searchCriteria = searchCriteria.and(new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), excludeGroupDN, 1));
            }
            
        }
        else
            searchCriteria = new Criteria(Column.getColumn(tableName, nameColumnInOUTable), ouName, 0);
        if ( ( searchText != null ) && ( !searchText.isEmpty() ) ) {
            // Wildcard characters in the user's text are escaped before being wrapped in "*", so
            // the search is a literal contains-match. For example, "ab" becomes "*ab*".
            searchText = "*" + DBUtil.escapeDBWildChars(searchText) + "*";
            Criteria searchCri =
                new Criteria(Column.getColumn(tableName, columnName), searchText, 2);
            searchCriteria = searchCriteria.and(searchCri);
        }
    } catch ( Exception e ) {
        e.printStackTrace();
    }
    return searchCriteria;
    }

    public ArrayList getOUsObjectQueryList( String ouDN, String[] objectTableName,
        String[] objectTableNameObjectGUIDColumn, String searchString, String guid, int objectId,
        int objectTableLength, int startIndexForQuery, boolean isOUBasedDelegation, HashMap ouVSExcType, ArrayList exludeGroupOU) {
        ArrayList ouObjectQueries = new ArrayList();
        try {
            SelectQuery objectSQ = null;
            for(int count = startIndexForQuery - 1; count < objectTableLength; count++)
            {
                objectSQ = new SelectQueryImpl(Table.getTable(objectTableName[count]));
                objectSQ.addSelectColumn(Column.getColumn(objectTableName[count],
                    objectTableNameObjectGUIDColumn[count], "NAME"));
                objectSQ.addSelectColumn(Column.getColumn(objectTableName[count], "OU_NAME"));
                objectSQ.addSelectColumn(Column.getColumn(objectTableName[count], "OBJECT_GUID"));
                objectSQ.addSelectColumn(Column.getColumn(objectTableName[count], "DESCRIPTION"));
                if(objectTableName[count].equals("ADSMComputerGeneralDetails"))
                {
                    // Computers take their class and creation and change times from
                    // ADSMComputerObjectDetails, joined on UNIQUE_ID. The columns are aliased so
                    // every table yields the same column names.
                    objectSQ.addJoin(new Join(objectTableName[count], "ADSMComputerObjectDetails",
                        new String[] { "UNIQUE_ID" }, new String[] { "UNIQUE_ID" }, 2));
                    objectSQ.addSelectColumn(Column.getColumn("ADSMComputerObjectDetails", "OBJECT_CLASS"));
                    objectSQ.addSelectColumn(Column.getColumn("ADSMComputerObjectDetails", "CREATION_TIME",
                        "WHEN_CREATED"));
                    objectSQ.addSelectColumn(Column.getColumn("ADSMComputerObjectDetails", "MODIFIED_TIME", "WHEN_CHANGED"));
                }
                else
                {
                    objectSQ.addSelectColumn(Column.getColumn(objectTableName[count], "OBJECT_CLASS"));
                    String createdColName = "WHEN_CREATED";
                    String modifiedColName = "WHEN_CHANGED";
                    // The group table keeps its times under different column names. The aliases
                    // keep the union columns lined up.
                    if ( objectTableName[count].equalsIgnoreCase("ADSMGroupGeneralDetails") ) {
                        createdColName = "CREATED_ON";
                        modifiedColName = "CHANGED_ON";
                    }
                    objectSQ.addSelectColumn(Column.getColumn(objectTableName[count], createdColName, "WHEN_CREATED"));
                    objectSQ.addSelectColumn(Column.getColumn(objectTableName[count], modifiedColName, "WHEN_CHANGED"));
                }
                objectSQ.addSelectColumn(Column.getColumn(objectTableName[count], "DISTINGUISHED_NAME"));
                objectSQ.setCriteria(getCriteria(objectTableName[count],
                    objectTableNameObjectGUIDColumn[count], searchString, ouDN, isOUBasedDelegation, ouVSExcType, exludeGroupOU));
                if ( objectId != 0 ) {
                    ouObjectQueries.add(objectSQ);
                } else {
                    // With all tables requested the queries are kept as SQL strings because they
                    // are combined into a union. A single table keeps the SelectQuery so sorting
                    // and range can still be added to it.
                    ouObjectQueries.add(RelationalAPI.getInstance().getSelectSQL(objectSQ));
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return ouObjectQueries;
    }

    public ArrayList getOUObjectsDetails( String queryString, Long loginID ) {
        ArrayList objectList = new ArrayList();
        Connection connection = null;
        DataSet ds = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(queryString, connection);
            String[] columnArray =
                { "NAME", "OU_NAME", "OBJECT_GUID", "DESCRIPTION", "OBJECT_CLASS", "WHEN_CREATED", "WHEN_CHANGED",
                    "DISTINGUISHED_NAME" };
            if ( ds != null ) {
                while (ds.next()) {
                    Properties p = new Properties();
                    Object val;
                    for ( int i = 0; i < columnArray.length; i++ ) {
                        // DataSet columns are 1-based, so position i+1 must match columnArray[i].
                        // This relies on every query in getOUsObjectQueryList selecting its
                        // columns in exactly this order.
                        val = ds.getValue( i + 1);
                        if ( val != null ) {
                            if ( columnArray[i].equalsIgnoreCase("NAME") ) {
                                Properties objectProp = new Properties();
                                objectProp.put("ACTION_NAME", "showObjectProperties");
                                objectProp.put("VALUE", val);
                                objectProp.put("SHOW_ICON", true);
                                String icon = "";
                                // Column 5 is OBJECT_CLASS in the select order shared by every
                                // per-table query, so the icon can be picked while the NAME column
                                // is read first. A null class here would throw in the switch and
                                // end the whole read through the outer catch.
                                final String objClass = (String) ds.getValue(5);
                                switch ( objClass ) {
                                    case "group":
                                        icon = "icn-user-group";
                                        break;
                                    case "user":
                                        icon = "icn-user";
                                        break;
                                    case "contact":
                                        icon = "icn-contact";
                                        break;
                                    case "computer":
                                        icon = "icn-computer";
                                        break;
                                    case "organizationalUnit":
                                        icon = "icn-ou";
                                        break;
                                    case "rpcContainer":
                                        icon = "icn-tree-rpc-service";
                                        break;
                                    default:
                                        icon = "icn-folder";
                                }
                                objectProp.put("ICON_VALUE", icon);
                                p.put(columnArray[i], objectProp);
                                p.put("COMMON_NAME", val);
                            } else if ( columnArray[i].equalsIgnoreCase("WHEN_CREATED") ||
                                columnArray[i].equalsIgnoreCase("WHEN_CHANGED") ) {
                                // A zero or "-" creation or change time is shown as "-" rather
                                // than being turned into a date.
                                if ( val.equals("0") || val.equals("-") || val.equals(0L) ) {
                                    val = "-";
                                } else {
                                    try {
                                        // The value is read as a file-time Long. Other types fail
                                        // the cast with ClassCastException, which this catch does
                                        // not handle, so they fall through to the outer catch.
                                        val = DateTimeUtil.getDateFromFileTime((Long) val, loginID);
                                    } catch ( NumberFormatException ex ) {
                                        val = "-";
                                    }
                                }
                                p.put(columnArray[i], val);
                            } else {
                                p.put(columnArray[i], val);
                            }
                        } else {
                            p.put(columnArray[i], "-");
                        }
                    }
                    objectList.add(p);
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(ds, connection);
        }
        return objectList;
    }

}
