/*
 * Reads attribute definitions from the APFAttributes table and related app-config tables through
 * the persistence query API, returning DTO lists, a raw DataObject or a set of ids. The three list
 * lookups share one pattern: select every column, filter by entity id and linking capability, sort
 * by display name, then wrap each returned Row in an APFAttributeDTO. getAttributesDO drops the
 * capability filter and the sort. getMappedAppAttrsList joins one app config to its mapping and
 * account-linking rows to gather the attribute ids already in use. All methods are static and
 * share only the logger, so they need no call order.
 */
package com.calvodex.wsmfw.apf.applications.attributes;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.attributes.enums.APFAttributeLinkingCapability;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static helpers and caches nothing between calls, so each call issues a fresh query
 * against current data.
 */
public class APFAttributesUtil {

    /**
     * Shared by every method, though error handling differs: two list lookups log and swallow,
     * getMappedAppAttrsList logs and rethrows, and the rest let exceptions propagate unlogged.
     */
    private static Logger logger = Logger.getLogger("APFLogger");

    /**
     * Returns LINKING attributes for the entity sorted by display name; on any error it logs and
     * returns whatever was collected, possibly empty.
     */
    public static ArrayList<APFAttributeDTO> getLinkableAttributes(Long appEntityID)
    {
        ArrayList<APFAttributeDTO> attributes = new ArrayList<APFAttributeDTO>();
        try {
            // Selecting "*" means each Row handed to the APFAttributeDTO constructor carries every
            // APFAttributes column.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAttributes"));
            sq.addSelectColumn(Column.getColumn("APFAttributes", "*"));

            Criteria criteria = new Criteria(Column.getColumn("APFAttributes", "APP_ENTITY_ID"), appEntityID, QueryConstants.EQUAL);
            // The capability value comes from the enum's getAttrLinkingCapability, so only rows
            // whose stored value equals the LINKING encoding pass; MAPPING rows are left out here.
            criteria = criteria.and(new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_LINKING_CAPABILITY"), APFAttributeLinkingCapability.LINKING.getAttrLinkingCapability(), QueryConstants.EQUAL));

            sq.setCriteria(criteria);
            sq.addSortColumn(new SortColumn(Column.getColumn("APFAttributes", "DISPLAY_NAME"), true));
            
            // The query runs once and DTOs are appended in the order getRows yields the rows.
            DataObject dataObject = CommonUtil.getPersistence().get(sq);            
            Iterator attribItr = dataObject.getRows("APFAttributes");
            while(attribItr.hasNext()) {
                Row attribRow = (Row) attribItr.next();
                // If building a DTO throws partway, the catch below keeps the DTOs already added,
                // so callers can receive a partial list.
                attributes.add(new APFAttributeDTO(attribRow));
            }
        } catch (Exception e) {
            // The message is passed as a log parameter, not as the throwable, so the stack trace
            // is not logged.
            logger.log(Level.SEVERE, "Error occured while getting Linking Attributes",e.getMessage());
        }
        // Never null; empty when no rows match or the query failed before any row was read.
        return attributes;
    }

    /**
     * Returns attributes that are either MAPPING or LINKING capable, sorted by display name;
     * errors are logged and a partial or empty list is returned.
     */
    public static ArrayList<APFAttributeDTO> getMappableAttributes(Long appEntityId) 
    {
        
        ArrayList<APFAttributeDTO> attributes = new ArrayList<APFAttributeDTO>();
        
        try 
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAttributes"));
            sq.addSelectColumn(Column.getColumn("APFAttributes", "*"));
            
            Criteria criteria = new Criteria(
                Column.getColumn("APFAttributes", "APP_ENTITY_ID"), 
                appEntityId, 
                QueryConstants.EQUAL
            );
            // The OR group is built as one Criteria before being ANDed with the entity filter, so
            // the entity restriction applies to both capabilities.
            Criteria capabiltyCriteria = new Criteria(
                Column.getColumn("APFAttributes","ATTRIBUTE_LINKING_CAPABILITY"), 
                APFAttributeLinkingCapability.MAPPING.getAttrLinkingCapability(),
                QueryConstants.EQUAL
            ).or(new Criteria(
                Column.getColumn("APFAttributes","ATTRIBUTE_LINKING_CAPABILITY"), 
                APFAttributeLinkingCapability.LINKING.getAttrLinkingCapability(),
                QueryConstants.EQUAL
            ));
            // Worked example: for entity 7 the filter is APP_ENTITY_ID = 7 AND (capability =
            // MAPPING OR capability = LINKING), so rows of other entities never match.
            sq.setCriteria(criteria.and(capabiltyCriteria));
            sq.addSortColumn(new SortColumn(Column.getColumn("APFAttributes", "DISPLAY_NAME"), true));
    
            DataObject dataObject = CommonUtil.getPersistence().get(sq);            
            Iterator attributeItr = dataObject.getRows("APFAttributes");
            while(attributeItr.hasNext()) 
            {
                Row attribRow = (Row) attributeItr.next();
                attributes.add(new APFAttributeDTO(attribRow));
            }
        } 
        catch (Exception e) 
        {
            // Only appEntityId goes to the logger, not the exception, and the caller still gets
            // whatever list was built.
            logger.log(Level.SEVERE, "Exception occured while fetching mapping attributes for the appEntityId =",appEntityId);
        }      
        return attributes;
    }

    /**
     * Like getMappableAttributes but excludes accLinkingAppAttrId, and lets exceptions propagate
     * instead of swallowing them.
     */
    public static ArrayList<APFAttributeDTO> getAppMappableAttributes(Long appEntityId, Long accLinkingAppAttrId) throws Exception
    {
        
        // There is no try block, so a failure in the query or in DTO construction propagates and
        // the partly filled list is dropped; callers never see a partial result.
        ArrayList<APFAttributeDTO> attributes = new ArrayList<APFAttributeDTO>();
           
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAttributes"));
            sq.addSelectColumn(Column.getColumn("APFAttributes", "*"));
            
            Criteria criteria = new Criteria(
                Column.getColumn("APFAttributes", "APP_ENTITY_ID"), 
                appEntityId, 
                QueryConstants.EQUAL
            );
            // Worked example: for entity 7 and excluded id 12 the final filter keeps rows with
            // APP_ENTITY_ID = 7, capability MAPPING or LINKING, and ATTRIBUTE_ID other than 12.
            Criteria capabiltyCriteria = new Criteria(
                Column.getColumn("APFAttributes","ATTRIBUTE_LINKING_CAPABILITY"), 
                APFAttributeLinkingCapability.MAPPING.getAttrLinkingCapability(),
                QueryConstants.EQUAL
            ).or(new Criteria(
                Column.getColumn("APFAttributes","ATTRIBUTE_LINKING_CAPABILITY"), 
                APFAttributeLinkingCapability.LINKING.getAttrLinkingCapability(),
                QueryConstants.EQUAL
            ));

            // Leave out the attribute already used for account linking
            sq.setCriteria(criteria.and(capabiltyCriteria).and(Column.getColumn("APFAttributes","ATTRIBUTE_ID"), accLinkingAppAttrId, QueryConstants.NOT_EQUAL));

            sq.addSortColumn(new SortColumn(Column.getColumn("APFAttributes", "DISPLAY_NAME"), true));
    
            DataObject dataObject = CommonUtil.getPersistence().get(sq);            
            Iterator attributeItr = dataObject.getRows("APFAttributes");
            while(attributeItr.hasNext()) 
            {
                Row attribRow = (Row) attributeItr.next();
                attributes.add(new APFAttributeDTO(attribRow));
            }
        // Never null; empty when nothing but the excluded attribute, or nothing at all, matches.
        return attributes;
    }

    /**
     * Raw DataObject with all APFAttributes columns for one entity, no sorting.
     */
    public static DataObject getAttributesDO(Long appEntityId) throws DataAccessException {
        // No capability filter and no sort column, so every attribute of the entity comes back, in
        // whatever order the store yields.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAttributes"));
        sq.addSelectColumn(Column.getColumn("APFAttributes", "*"));
        
        Criteria criteria = new Criteria(
            Column.getColumn("APFAttributes", "APP_ENTITY_ID"), 
            appEntityId, 
            QueryConstants.EQUAL
        );

        sq.setCriteria(criteria);

        // DataAccessException from the persistence layer reaches the caller without being logged
        // here.
        return CommonUtil.getPersistence().get(sq);
    }

    /**
     * Collects the link attribute ids already used for one app config: the account linking
     * attribute plus every mapping in the given direction.
     */
    public static Set<Long> getMappedAppAttrsList(Long appEntityId, int direction, Long appConfigId) throws Exception 
    {
        // A HashSet keeps one entry per distinct id and no order, so callers can use it only for
        // membership checks.
        Set<Long> mappedAppAttrs = new HashSet<Long>();
        
        try 
        {
            // APFAppConfig is the base table; the mapping and linking tables are reached only
            // through the joins on APP_CONFIG_ID below.
            SelectQuery mappedAppAttrsSQ = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            mappedAppAttrsSQ .addSelectColumn(Column.getColumn("APFAttrMappingConfig", "MAPPING_ID"));
            mappedAppAttrsSQ .addSelectColumn(Column.getColumn("APFAttrMappingConfig", "LINK_ATTRIBUTE_ID"));
            mappedAppAttrsSQ .addSelectColumn(Column.getColumn("APFAccountLinkingConfig", "LINK_ID"));
            mappedAppAttrsSQ .addSelectColumn(Column.getColumn("APFAccountLinkingConfig", "LINK_ATTRIBUTE_ID"));
    
            // Because entity and direction sit in this join condition, mappings for another entity
            // or another direction are never attached, so their ids cannot reach the result set.
            mappedAppAttrsSQ.addJoin(new Join(
                "APFAppConfig",
                "APFAttrMappingConfig", 
                new Criteria(
                    Column.getColumn("APFAppConfig", "APP_CONFIG_ID"),
                    Column.getColumn("APFAttrMappingConfig", "APP_CONFIG_ID"),
                    QueryConstants.EQUAL
                ).and(
                    new Criteria(
                        Column.getColumn("APFAttrMappingConfig", "APP_ENTITY_ID"), 
                        appEntityId, 
                        QueryConstants.EQUAL
                    )
                ).and(
                    new Criteria(
                        Column.getColumn("APFAttrMappingConfig", "MAPPING_DIRECTION"),
                        direction,
                        QueryConstants.EQUAL
                    )
                ),
                Join.LEFT_JOIN
            ));
            // Both joins are left joins with their filters in the join condition, so a missing
            // account linking row or missing mappings do not drop the other rows.
            mappedAppAttrsSQ.addJoin(new Join(
                "APFAppConfig",
                "APFAccountLinkingConfig", 
                new Criteria(
                    Column.getColumn("APFAppConfig", "APP_CONFIG_ID"),
                    Column.getColumn("APFAccountLinkingConfig", "APP_CONFIG_ID"),
                    QueryConstants.EQUAL
                ).and(
                    new Criteria(
                        Column.getColumn("APFAccountLinkingConfig", "APP_ENTITY_ID"), 
                        appEntityId, 
                        QueryConstants.EQUAL
                    )
                ),
                Join.LEFT_JOIN
            ));
            
            // Only this where clause restricts the base table; if no app config has this id the
            // DataObject holds no rows and an empty set is returned.
            Criteria criteria = 
                    new Criteria(
                        Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), 
                        appConfigId, 
                        QueryConstants.EQUAL
                    );
            mappedAppAttrsSQ .setCriteria(criteria);
            
            DataObject mappedAppAttrsDO = CommonUtil.getPersistence().get(mappedAppAttrsSQ);
            
            // The account linking attribute counts as mapped too
            Row linkingRow = mappedAppAttrsDO.getRow("APFAccountLinkingConfig");
            // Only one linking row is read here, whereas the loop below reads every attached
            // mapping row.
            if(linkingRow != null) 
            {
                mappedAppAttrs.add(linkingRow.getLong("LINK_ATTRIBUTE_ID"));
            }
            
            // Duplicate LINK_ATTRIBUTE_IDs, including one equal to the linking attribute, collapse
            // in the set.
            Iterator<Row> appAttrItr = mappedAppAttrsDO.getRows("APFAttrMappingConfig");
            while(appAttrItr.hasNext()) 
            {
                Row appAttrRow = appAttrItr.next();
                // Read with get and a cast rather than getLong; a repeated id adds nothing new to
                // the set.
                Long mappedAppAttrId = (Long) appAttrRow.get("LINK_ATTRIBUTE_ID");
                mappedAppAttrs.add(mappedAppAttrId);
            }
        } 
        catch (Exception e) 
        {   
            // Unlike the earlier lookups, the exception is passed as the throwable, so its stack
            // trace goes to the log.
            logger.log(Level.SEVERE, "Exception occured while getting Mapped App Attributes List for the appEntityId = "+ appEntityId, e);
            // Logged and rethrown, unlike the other lookups in this class.
            throw e;
        }
        
        // Empty when the config has neither a linking row nor mappings for this entity and
        // direction.
        return mappedAppAttrs;
    }
}
