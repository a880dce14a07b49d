/*
 * Reads attribute configuration from the persistence layer and turns it into models: attribute
 * rows together with their props, data types and optional parent attribute, account-linking and
 * attribute-mapping configuration between UD attributes and linked-directory attributes, the data
 * type catalogue, and REST attribute lookups that also validate sort fields. Each public method
 * builds its own SelectQuery from table aliases and joins, runs it through
 * CommonUtil.getPersistence().get, and then picks rows out of the returned DataObject by alias or
 * hands the DataObject to extractData, getAttributesModel, getRestAttributesModel, AccountLinking
 * or AttribMapping. The attribute lookups share one path: callers put column criteria into a map
 * and getAttributeDo turns it into the joined query. getLinkingAndMappingAttributes chains two
 * queries, first collecting attribute ids from the config tables and then resolving them through
 * fetchAttributes(Map). No instance state is kept between calls.
 */
package com.calvodex.wsmfw.apf.applications.attributes;

import com.adventnet.db.api.RelationalAPI;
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
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.table.bean.ADSSortObject;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFRestAttribute;
import com.calvodex.wsmfw.apf.applications.attributes.model.AccountLinking;
import com.calvodex.wsmfw.apf.applications.attributes.model.AttribMapping;
import com.calvodex.wsmfw.apf.applications.attributes.model.DataTypeModel;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.util.APFSortObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Has no fields, so an instance can serve any number of calls; every method builds a fresh query
 * and returns a new collection.
 */
public class APFAttributesGenericProps extends APFAbstractAttributeImpl {

    /**
     * Resolves attributes for one application or one application entity and returns them keyed by
     * attribute id, as built by extractData from the joined DataObject.
     */
    @Override
    public HashMap<Long, APFAttribute> fetchAttributes(Long appId, Long appEntityId, Boolean isCustomAttribute) throws Exception {
        Map<String, List<Object>> criteriaElements = new HashMap<>();

        // appId wins over appEntityId: with appId=5 and appEntityId=9 only APP_ID=5 is used, so
        // attributes of every entity linked to application 5 are returned and the entity id is
        // ignored.
        if (appId != null) {
            criteriaElements.put("APP_ID", Collections.singletonList(appId));
        } else if (appEntityId != null) {
            criteriaElements.put("APP_ENTITY_ID", Collections.singletonList(appEntityId));
        } else {
            // Unlike getAttributes, this overload reports missing ids with a plain APFException
            // carrying a message, not a coded ADSException.
            throw new APFException("either appId or appEntityId is mandatory");
        }

        // A null flag adds no filter, so custom and non-custom attributes are both returned.
        if (isCustomAttribute != null) {
            criteriaElements.put("IS_CUSTOM_ATTRIBUTE", Collections.singletonList(isCustomAttribute));
        }

        // getAttributeDo resolves APP_ID through the APFAppVsEntity join, since APP_ID is not
        // filtered on APFAttributes directly.
        DataObject attrsDo = this.getAttributeDo(criteriaElements);
        return this.extractData(attrsDo);
    }

    /**
     * Builds the same criteria as fetchAttributes but returns an APFAttributeList from
     * getAttributesModel, and declares no checked exception because every failure is converted to
     * ADSException.
     */
    @Override
    public APFAttributeList getAttributes(Long appId, Long appEntityId, Boolean isCustomAttribute) {
        Map<String, List<Object>> criteriaElements = new HashMap<>();

        //Otherwise we won't know for which entity we need the attributes so throw an error
        if (appId != null) {
            criteriaElements.put("APP_ID", Collections.singletonList(appId));
        } else if (appEntityId != null) {
            criteriaElements.put("APP_ENTITY_ID", Collections.singletonList(appEntityId));
        } else {
            // The missing-id case is reported as APFError.INVALID_ENTITY before any query is
            // built, so it is not swallowed by the catch below.
            throw new ADSException(APFError.INVALID_ENTITY);
        }

        if (isCustomAttribute != null) {
            criteriaElements.put("IS_CUSTOM_ATTRIBUTE", Collections.singletonList(isCustomAttribute));
        }

        // Any failure from the query or from model building reaches callers as the same
        // ADSInternalError.INTERNAL_ERROR, so callers cannot tell a bad criterion from a data
        // access failure.
        try {
            DataObject attrsDo = getAttributeDo(criteriaElements);
            return getAttributesModel(attrsDo);
        } catch (Exception e) {
            throw new ADSException(ADSInternalError.INTERNAL_ERROR);
        }
    }

    @Override
    public Long createAttribute(JSONObject newAttribute) throws Exception {
        return null;
    }

    /**
     * Used to fetch the details of the attributes with the given criteria.
     *
     * Keys(Column Name) and values(List of required values) to be passed in the Map
     * Table Name to be selected - APFAttributes
     *
     * @Return DataObject (APFAttributes) with the attribute props, data types and parent attribute details for the given criteria
     */
    private DataObject getAttributeDo(Map<String, List<Object>> criteriaElements) throws Exception {
        //Table Declarations
        if (!criteriaElements.containsKey("ATTRIBUTE_ID") && !criteriaElements.containsKey("APP_ENTITY_ID") && !criteriaElements.containsKey("APP_ID")) {
            // Guards against an unbounded read: a map holding only IS_CUSTOM_ATTRIBUTE, for
            // example, is rejected here because at least one of ATTRIBUTE_ID, APP_ENTITY_ID or
            // APP_ID must be present.
            throw new APFException("Either Attribute ID or App ID or App Entity ID is required to fetch Attributes");
        }

        // These three tables are used without aliases, so their rows appear in the DataObject
        // under their own table names, which is where the model builders look for the attribute
        // itself.
        Table attributeTable = Table.getTable("APFAttributes");
        Table attributePropsTable = Table.getTable("APFAttributesProps");
        Table attributeDataTypeTable = Table.getTable("APFAttributeDataTypes");

        //Tables for parent attribute
        Table parentAttributeTable = Table.getTable("APFAttributes", "PARENT_ATTRIBUTE_TABLE");
        // The same three tables are joined a second time under distinct aliases so that the parent
        // attribute's rows stay separate from the child's rows in one DataObject.
        Table parentAttributePropsTable = Table.getTable("APFAttributesProps", "PARENT_ATTRIBUTES_PROPS_TABLE");
        Table parentAttributeDataTypeTable = Table.getTable("APFAttributeDataTypes", "PARENT_ATTRIBUTES_DATA_TYPES_TABLE");

        // Starts null and is built up by AND; the guard above ensures the map has at least one
        // key, so it is never left null when set on the query.
        Criteria attrCrit = null;

        SelectQuery attrQuery = new SelectQueryImpl(attributeTable);

        //Additional attribute details
        attrQuery.addJoin(new Join(attributeTable, attributePropsTable, new String[]{"ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, Join.INNER_JOIN));
        // Both joins are INNER, so an attribute with no APFAttributesProps row or with a DATATYPE
        // that has no APFAttributeDataTypes row is left out of the result entirely.
        attrQuery.addJoin(new Join(attributeTable, attributeDataTypeTable, new String[]{"DATATYPE"}, new String[]{"DATA_TYPE_ID"}, Join.INNER_JOIN));

        //Parent attribute details for custom attributes
        attrQuery.addJoin(new Join(attributePropsTable, parentAttributeTable, new String[]{"PARENT_ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, Join.LEFT_JOIN));
        // The parent joins are LEFT joins, so attributes whose PARENT_ATTRIBUTE_ID is empty are
        // still returned, only with no rows under the parent aliases.
        attrQuery.addJoin(new Join(parentAttributeTable, parentAttributePropsTable, new String[]{"ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, Join.LEFT_JOIN));
        attrQuery.addJoin(new Join(parentAttributeTable, parentAttributeDataTypeTable, new String[]{"DATATYPE"}, new String[]{"DATA_TYPE_ID"}, Join.LEFT_JOIN));

        // Every key other than APP_ID is treated as a column name of APFAttributes, so callers
        // must pass real column names or the query fails.
        for (Map.Entry<String, List<Object>> entry : criteriaElements.entrySet()) {
            if (entry.getKey().equals("APP_ID")) {
                // APP_ID is matched through APFAppVsEntity by APP_ENTITY_ID, and only the first
                // value of its list is used; map keys are unique, so this join is added at most
                // once.
                attrQuery.addJoin(new Join(Table.getTable("APFAttributes"), Table.getTable("APFAppVsEntity"), new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
                attrCrit = attrCrit == null ? new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), entry.getValue().get(0), QueryConstants.EQUAL) :
                        attrCrit.and(new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), entry.getValue().get(0), QueryConstants.EQUAL));
            } else {
                List<Object> values = entry.getValue();
                // One value becomes an EQUAL test, several become IN: ATTRIBUTE_ID [7] gives
                // ATTRIBUTE_ID = 7, while [7, 8, 9] gives ATTRIBUTE_ID IN (7, 8, 9).
                Criteria crit = values.size() == 1 ? new Criteria(Column.getColumn(attributeTable.getTableAlias() , entry.getKey()),values.get(0), QueryConstants.EQUAL) :
                        new Criteria(Column.getColumn(attributeTable.getTableAlias() ,entry.getKey()), entry.getValue().toArray(), QueryConstants.IN);
                // Criteria from different keys are combined with AND, so every given column must
                // match.
                attrCrit = attrCrit == null ? crit : attrCrit.and(crit);
            }
        }

        attrQuery.setCriteria(attrCrit);
        //Sort by attribute priority in ascending order
        attrQuery.addSortColumn(new SortColumn("APFAttributes", "PRIORITY", true));
        // Selecting every column of every joined table and alias is what puts the props, data type
        // and parent rows into the DataObject for the model builders.
        attrQuery.addSelectColumn(Column.getColumn(null,"*"));

        return CommonUtil.getPersistence().get(attrQuery);
    }

    /**
     * Accepts arbitrary column criteria for APFAttributes and returns models keyed by attribute
     * id; getLinkingAndMappingAttributes relies on this with an ATTRIBUTE_ID list.
     */
    @Override
    public HashMap<Long, APFAttribute> fetchAttributes(Map<String, List<Object>> criteriaElements) throws Exception {
        HashMap<Long, APFAttribute> attributes;

        // A null or empty map fails here with a plain Exception; a non-empty map without any of
        // the three id keys fails later inside getAttributeDo with APFException.
        if (criteriaElements == null || criteriaElements.isEmpty()) {
            throw new Exception("Criteria column or value cannot be empty");
        }

        Criteria attrCrit = null;

        DataObject attrDo = getAttributeDo(criteriaElements);
        attributes = this.extractData(attrDo);

        return attributes;
    }

    @Override
    public String updateAttribute(JSONObject modifiedAttribute) throws Exception {
        return null;
    }

    /**
     * This is a utility method to get linking attributes for the given Application Config and Application Entity
     * @param appConfigId Application Config ID
     * @param appEntityId Application Entity ID
     * @return AccountLinking object which will have the app config id, app entity id and the linking attributes details
     * @throws Exception
     */
    public AccountLinking getLinkingAttributes(Long appConfigId, Long appEntityId) throws Exception {
        HashMap<String, APFAttribute> linkingAttrs = null;
        SelectQuery linkingAttrsQuery = new SelectQueryImpl(Table.getTable("APFAccountLinkingConfig"));
        // APFAttributes is joined twice, under linkedAttributes through LINK_ATTRIBUTE_ID and
        // under universalAttributes through UD_ATTRIBUTE_ID; LEFT joins keep the config row even
        // when either attribute row is absent.
        linkingAttrsQuery.addJoin(new Join("APFAccountLinkingConfig", "APFAttributes", new String[]{"LINK_ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, "APFAccountLinkingConfig", "linkedAttributes", Join.LEFT_JOIN));
        linkingAttrsQuery.addJoin(new Join("APFAccountLinkingConfig", "APFAttributes", new String[]{"UD_ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, "APFAccountLinkingConfig", "universalAttributes", Join.LEFT_JOIN));
        Criteria linkingAttrsCrit = new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        // Both the config id and the entity id must match, so the result is the linking
        // configuration of one config and entity pair.
        linkingAttrsCrit = linkingAttrsCrit.and(new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_ENTITY_ID"), appEntityId, QueryConstants.EQUAL));
        linkingAttrsQuery.setCriteria(linkingAttrsCrit);
        // The three select lists decide which aliases are present in the DataObject that
        // AccountLinking reads from.
        linkingAttrsQuery.addSelectColumn(Column.getColumn("APFAccountLinkingConfig", "*"));
        linkingAttrsQuery.addSelectColumn(Column.getColumn("universalAttributes", "*"));
        linkingAttrsQuery.addSelectColumn(Column.getColumn("linkedAttributes", "*"));

        DataObject linkingAttrsDo = CommonUtil.getPersistence().get(linkingAttrsQuery);

        // Picking the config row and the two attribute rows out of the DataObject is left to the
        // AccountLinking constructor.
        AccountLinking accountLinkingObj = new AccountLinking(appConfigId, appEntityId, linkingAttrsDo);
        return accountLinkingObj;
    }

    /**
     * This is a utility method to get mapping attributes for the given Application Config and Application Entity
     * @param appConfigId Application Config ID
     * @param appEntityId Application Entity ID
     * @return List of AttribMapping objects which will have the mapping attributes List
     * @throws Exception
     */
    public List<AttribMapping> getMappingAttributes(Long appConfigId, Long appEntityId, int direction) throws Exception {
        // Collects one AttribMapping per APFAttrMappingConfig row for the given config, entity and
        // direction; with no matching rows the list comes back empty.
        List<AttribMapping> attributeMappings = new ArrayList<>();

        //Mapping Attribute Table
        SelectQuery mappingAttrsQuery = new SelectQueryImpl(Table.getTable("APFAttrMappingConfig"));
        // APFAttributes is joined twice under UD_ATTR_TABLE and LINKED_DIRECTORY_ATTR_TABLE, and
        // each alias gets its own data type alias below, so both sides of a mapping can be read
        // from one DataObject.
        mappingAttrsQuery.addJoin(new Join(Table.getTable("APFAttrMappingConfig"), Table.getTable("APFAttributes","UD_ATTR_TABLE"), new String[]{"UD_ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, Join.INNER_JOIN));
        mappingAttrsQuery.addJoin(new Join(Table.getTable("APFAttrMappingConfig"), Table.getTable("APFAttributes","LINKED_DIRECTORY_ATTR_TABLE"), new String[]{"LINK_ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, Join.INNER_JOIN));
        // All four joins are INNER, so a mapping whose UD or linked attribute, or either
        // attribute's data type, has no row is dropped from the result.
        mappingAttrsQuery.addJoin(new Join(Table.getTable("APFAttributes","UD_ATTR_TABLE"), Table.getTable("APFAttributeDataTypes", "UD_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS"), new String[]{"DATATYPE"}, new String[]{"DATA_TYPE_ID"}, Join.INNER_JOIN));
        mappingAttrsQuery.addJoin(new Join(Table.getTable("APFAttributes","LINKED_DIRECTORY_ATTR_TABLE"), Table.getTable("APFAttributeDataTypes", "LINKED_DIR_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS"), new String[]{"DATATYPE"}, new String[]{"DATA_TYPE_ID"}, Join.INNER_JOIN));

        // The three conditions are ANDed: config id, entity id and mapping direction must all
        // match.
        Criteria mappingAttrsCrit = new Criteria(Column.getColumn("APFAttrMappingConfig","APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        mappingAttrsCrit = mappingAttrsCrit.and(Column.getColumn("APFAttrMappingConfig","APP_ENTITY_ID"), appEntityId, QueryConstants.EQUAL);
        mappingAttrsCrit = mappingAttrsCrit.and(Column.getColumn("APFAttrMappingConfig","MAPPING_DIRECTION"), direction, QueryConstants.EQUAL);

        mappingAttrsQuery.setCriteria(mappingAttrsCrit);
        mappingAttrsQuery.addSelectColumn(Column.getColumn("APFAttrMappingConfig", "*"));
        mappingAttrsQuery.addSelectColumn(Column.getColumn("UD_ATTR_TABLE", "*"));
        mappingAttrsQuery.addSelectColumn(Column.getColumn("LINKED_DIRECTORY_ATTR_TABLE", "*"));
        mappingAttrsQuery.addSelectColumn(Column.getColumn("UD_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS", "*"));
        mappingAttrsQuery.addSelectColumn(Column.getColumn("LINKED_DIR_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS", "*"));

        DataObject mappingAttrsDo = CommonUtil.getPersistence().get(mappingAttrsQuery);

        // When no mapping row matched, the DataObject has no APFAttrMappingConfig table and the
        // empty list is returned.
        if (mappingAttrsDo.containsTable("APFAttrMappingConfig")) {

            Iterator mappingAttrsIt = mappingAttrsDo.getRows("APFAttrMappingConfig");
            while (mappingAttrsIt.hasNext()) {
                Row mappingAttrRow = (Row) mappingAttrsIt.next();
                // Each mapping row is paired with its attribute rows by looking them up again in
                // memory by id, because the DataObject keeps the rows of each alias apart and does
                // not keep the joined row together.
                Row udAttrRow = mappingAttrsDo.getRow("UD_ATTR_TABLE",new Criteria(Column.getColumn("UD_ATTR_TABLE","ATTRIBUTE_ID"), mappingAttrRow.get("UD_ATTRIBUTE_ID"), QueryConstants.EQUAL));
                Row linkedAttrRow = mappingAttrsDo.getRow("LINKED_DIRECTORY_ATTR_TABLE", new Criteria(Column.getColumn("LINKED_DIRECTORY_ATTR_TABLE", "ATTRIBUTE_ID"), mappingAttrRow.get("LINK_ATTRIBUTE_ID"), QueryConstants.EQUAL));
                // The data type rows are found through the DATATYPE value of the attribute rows
                // just found, so this must run after the attribute lookups.
                Row udAttrDataTypeRow = mappingAttrsDo.getRow("UD_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS", new Criteria(Column.getColumn("UD_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS","DATA_TYPE_ID"), udAttrRow.get("DATATYPE"), QueryConstants.EQUAL));
                Row linkedDirAttrDataTypeRow = mappingAttrsDo.getRow("LINKED_DIR_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS", new Criteria(Column.getColumn("LINKED_DIR_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS","DATA_TYPE_ID"), linkedAttrRow.get("DATATYPE"), QueryConstants.EQUAL));
                // AttribMapping takes the rows in this fixed order: mapping row, UD attribute,
                // linked attribute, UD data type, linked data type.
                attributeMappings.add(new AttribMapping(mappingAttrRow,udAttrRow,linkedAttrRow,udAttrDataTypeRow, linkedDirAttrDataTypeRow));
            }
        }
        return attributeMappings;
    }

    /**
     * This is a utility method to get mapping attributes for the given zoho direcory entity type
     * @param entityType  Entity Type(APFEntityType)
     * @return List of AttribMapping objects which will have the mapping attributes List
     * @throws Exception
     */
    public List<AttribMapping> getMappingAttributes(ApplicationConstants.APFEntityType entityType, int direction) throws Exception {

        // Finds mappings across all configs for one entity type, limited to the application whose
        // APP_NAME equals the ZOHO_DIRECTORY app type's name and to one direction.
        List<AttribMapping> mappingAttributes = new ArrayList<>();

        SelectQuery mappingAttrsSq = new SelectQueryImpl(Table.getTable("APFApplications"));

        // Applications lead to their entities through APFAppVsEntity, which also carries the
        // APP_ENTITY_ID that links to the mapping config rows.
        mappingAttrsSq.addJoin(new Join("APFApplications", "APFAppVsEntity", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        mappingAttrsSq.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
        mappingAttrsSq.addJoin(new Join("APFAppVsEntity", "APFAttrMappingConfig", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
        // This Join form takes the base and referenced table names, the key columns, then the base
        // alias and the alias given to the referenced table, producing the same aliases as the
        // other overload.
        mappingAttrsSq.addJoin(new Join("APFAttrMappingConfig", "APFAttributes", new String[]{"UD_ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, "APFAttrMappingConfig", "UD_ATTR_TABLE", Join.INNER_JOIN));
        mappingAttrsSq.addJoin(new Join("UD_ATTR_TABLE", "APFAttributeDataTypes", new String[]{"DATATYPE"}, new String[]{"DATA_TYPE_ID"}, "UD_ATTR_TABLE", "UD_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS", Join.INNER_JOIN));
        mappingAttrsSq.addJoin(new Join("APFAttrMappingConfig", "APFAttributes", new String[]{"LINK_ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, "APFAttrMappingConfig", "LINKED_DIRECTORY_ATTR_TABLE", Join.INNER_JOIN));
        mappingAttrsSq.addJoin(new Join("LINKED_DIRECTORY_ATTR_TABLE", "APFAttributeDataTypes", new String[]{"DATATYPE"}, new String[]{"DATA_TYPE_ID"}, "LINKED_DIRECTORY_ATTR_TABLE", "LINKED_DIR_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS", Join.INNER_JOIN));

        // Entity type and application are matched by name, not by id, through
        // entityType.getEntityTypeName() and the app type's getAppTypeName().
        Criteria mappingAttrsCrit = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityType.getEntityTypeName(), QueryConstants.EQUAL);
        mappingAttrsCrit = mappingAttrsCrit.and(Column.getColumn("APFApplications", "APP_NAME"), ApplicationConstants.APFAppType.ZOHO_DIRECTORY.getAppTypeName(), QueryConstants.EQUAL);
        mappingAttrsCrit = mappingAttrsCrit.and(Column.getColumn("APFAttrMappingConfig", "MAPPING_DIRECTION"), direction, QueryConstants.EQUAL);

        mappingAttrsSq.setCriteria(mappingAttrsCrit);
        mappingAttrsSq.addSelectColumn(Column.getColumn("APFAttrMappingConfig", "*"));
        mappingAttrsSq.addSelectColumn(Column.getColumn("UD_ATTR_TABLE", "*"));
        mappingAttrsSq.addSelectColumn(Column.getColumn("UD_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS", "*"));
        mappingAttrsSq.addSelectColumn(Column.getColumn("LINKED_DIRECTORY_ATTR_TABLE", "*"));
        mappingAttrsSq.addSelectColumn(Column.getColumn("LINKED_DIR_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS", "*"));

        DataObject mappingAttrsDo = CommonUtil.getPersistence().get(mappingAttrsSq);
        Iterator mappingAttrRows = mappingAttrsDo.getRows("APFAttrMappingConfig");
        while (mappingAttrRows.hasNext()) {
            Row mappingRow = (Row) mappingAttrRows.next();
            // The same in-memory row pairing as the other overload; here appAttrRow is the row
            // under the linked-directory alias.
            Row udAttrRow = mappingAttrsDo.getRow("UD_ATTR_TABLE", new Criteria(Column.getColumn("UD_ATTR_TABLE", "ATTRIBUTE_ID"), mappingRow.get("UD_ATTRIBUTE_ID"), QueryConstants.EQUAL));
            Row appAttrRow = mappingAttrsDo.getRow("LINKED_DIRECTORY_ATTR_TABLE", new Criteria(Column.getColumn("LINKED_DIRECTORY_ATTR_TABLE", "ATTRIBUTE_ID"), mappingRow.get("LINK_ATTRIBUTE_ID"), QueryConstants.EQUAL));
            Row udAttrDataTypeRow = mappingAttrsDo.getRow("UD_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS", new Criteria(Column.getColumn("UD_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS","DATA_TYPE_ID"), udAttrRow.get("DATATYPE"), QueryConstants.EQUAL));
            Row appAttrDataTypeRow = mappingAttrsDo.getRow("LINKED_DIR_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS", new Criteria(Column.getColumn("LINKED_DIR_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS", "DATA_TYPE_ID"), appAttrRow.get("DATATYPE"), QueryConstants.EQUAL));
            mappingAttributes.add(new AttribMapping(mappingRow, udAttrRow, appAttrRow, udAttrDataTypeRow, appAttrDataTypeRow));
        }

        return mappingAttributes;
    }

    /**
     * This is the util method to get the Linked Attributes and Mapping Attributes of Ud Linked to Application
     * @param appConfigId Application Config ID
     * @param appEntityId Application Entity ID
     * @return Map which consists the LinkingAttribute, MappingAttributes mapped to App Config and App Entity
     * @throws Exception
     */
    public Map<String, List<APFAttribute>> getLinkingAndMappingAttributes(Long appConfigId, Long appEntityId, int direction) throws Exception {
        // Returns at most two keys: LinkingAttribute with the UD and linked attribute of the
        // linking config, and MappingAttributes with the UD and linked attribute of each mapping,
        // in pairs; the map is empty when no linking row is found.
        Map<String, List<APFAttribute>> linkingMappingAttrs = new HashMap<>();

        SelectQuery linkingMappingAttrsQuery = new SelectQueryImpl(Table.getTable("APFAccountLinkingConfig"));

        // INNER join on both APP_CONFIG_ID and APP_ENTITY_ID, so a linking config with no mapping
        // in the requested direction gives no rows and the method returns an empty map.
        linkingMappingAttrsQuery.addJoin(new Join(Table.getTable("APFAccountLinkingConfig"), Table.getTable("APFAttrMappingConfig"), new String[]{"APP_CONFIG_ID", "APP_ENTITY_ID"}, new String[]{"APP_CONFIG_ID", "APP_ENTITY_ID"}, Join.INNER_JOIN));

        Criteria attrsCrit = new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        attrsCrit = attrsCrit.and(Column.getColumn("APFAccountLinkingConfig", "APP_ENTITY_ID"), appEntityId, QueryConstants.EQUAL);
        attrsCrit = attrsCrit.and(Column.getColumn("APFAttrMappingConfig", "MAPPING_DIRECTION"), direction, QueryConstants.EQUAL);

        linkingMappingAttrsQuery.setCriteria(attrsCrit);
        linkingMappingAttrsQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject linkingMappingAttrsDo = CommonUtil.getPersistence().get(linkingMappingAttrsQuery);

        // getRow without criteria takes one row of the table; null means nothing matched.
        Row linkingAttrRow = linkingMappingAttrsDo.getRow("APFAccountLinkingConfig");

        if (linkingAttrRow != null) {
            // The id list has a fixed layout that the reads below depend on: index 0 is the
            // linking UD id, index 1 the linking LINK id, then one UD id and LINK id pair per
            // mapping row. Linking (10, 20) with mappings (11, 21) and (12, 22) gives [10, 20, 11,
            // 21, 12, 22].
            List<Long> attributeIds = new ArrayList<>();
            attributeIds.add((Long) linkingAttrRow.get("UD_ATTRIBUTE_ID"));
            attributeIds.add((Long) linkingAttrRow.get("LINK_ATTRIBUTE_ID"));

            if (linkingMappingAttrsDo.containsTable("APFAttrMappingConfig")) {
                Iterator mappingRows = linkingMappingAttrsDo.getRows("APFAttrMappingConfig");
                while (mappingRows.hasNext()) {
                    Row mappingRow = (Row) mappingRows.next();
                    attributeIds.add((Long) mappingRow.get("UD_ATTRIBUTE_ID"));
                    attributeIds.add((Long) mappingRow.get("LINK_ATTRIBUTE_ID"));
                }
            }

            /*fetchAttributes gives the APFAttribute models of all the
             * collected linking and mapping attribute ids */
            HashMap<String,List<Object>> attrCrit = new HashMap<String,List<Object>>();
            // All collected ids go into one ATTRIBUTE_ID criterion, so one query resolves every
            // attribute; repeated ids only repeat values in the IN list.
            attrCrit.put("ATTRIBUTE_ID", new ArrayList<Object>(attributeIds));

            // Results are keyed by attribute id; an id excluded by getAttributeDo's inner joins is
            // absent, and get returns null for it, which then lands in the list.
            HashMap<Long,APFAttribute> attributeDetails = fetchAttributes(attrCrit);

            List<APFAttribute> apfAttributes = new ArrayList<>();

            //Linking attribute
            apfAttributes.add(attributeDetails.get(attributeIds.get(0)));
            // The linking pair is read by fixed positions 0 and 1, keeping UD first and linked
            // second.
            apfAttributes.add(attributeDetails.get(attributeIds.get(1)));
            linkingMappingAttrs.put("LinkingAttribute", apfAttributes);

            // A new list is needed because the linking list already stored in the map must not
            // receive the mapping attributes.
            apfAttributes = new ArrayList<>();
            //Matrix Stride of 2
            for (int i = 2; i < attributeIds.size(); i += 2) {
                // Walks the pairs from index 2: with six ids, i takes 2 and 4, giving [model 11,
                // model 21, model 12, model 22] in the example above.
                APFAttribute udAttribModel = attributeDetails.get(attributeIds.get(i));
                APFAttribute linkedAttribModel = attributeDetails.get(attributeIds.get(i + 1));
                apfAttributes.add(udAttribModel);
                apfAttributes.add(linkedAttribModel);
            }
            linkingMappingAttrs.put("MappingAttributes", apfAttributes);
        }
        return linkingMappingAttrs;
    }

    /**
     * This method return map of APP_CONFIG_ID as key and values containing of UD_ATTRIBUTE_ID for the provided APP_CONFIG_IDs,direction and ud UD_ATTRIBUTE_ID
     * @param appConfigIDs- List of APP_CONFIG_IDs for which we have to find MappingAttributes
     * @param includeUdAttribIDs - List of UD_ATTRIBUTE_ID for which we have to find MappingAttributes, if value is null then it will consider all the UD_ATTRIBUTE_IDs
     * @param direction Mapping direction
     * @return <APP_CONFIG_ID,UD_ATTRIBUTE_IDs>
     * @throws Exception
     */
    public Map<Long,List<Long>> getMappingUdAttributesIds(List appConfigIDs,List<Long> includeUdAttribIDs,int direction) throws Exception {
        HashMap<APFAttribute,APFAttribute> mappingAttrs = null;

        SelectQuery mappingAttrsQuery = new SelectQueryImpl(Table.getTable("APFAttrMappingConfig"));

        // appConfigIDs is a raw List whose elements are later cast to Long, so it must hold Long
        // values.
        Criteria mappingAttrsCrit = new Criteria(Column.getColumn("APFAttrMappingConfig", "APP_CONFIG_ID"), appConfigIDs.toArray(), QueryConstants.IN);

        mappingAttrsCrit = mappingAttrsCrit.and(Column.getColumn("APFAttrMappingConfig", "MAPPING_DIRECTION"), direction, QueryConstants.EQUAL);

        if (includeUdAttribIDs != null) {
            // A null includeUdAttribIDs adds no UD attribute filter, so every mapped UD attribute
            // of the given configs is returned.
            mappingAttrsCrit = mappingAttrsCrit.and(Column.getColumn("APFAttrMappingConfig", "UD_ATTRIBUTE_ID"), includeUdAttribIDs.toArray(), QueryConstants.IN);
        }

        mappingAttrsQuery.setCriteria(mappingAttrsCrit);
        // Only these four columns are read; the loop below uses UD_ATTRIBUTE_ID and APP_CONFIG_ID.
        mappingAttrsQuery.addSelectColumn(Column.getColumn("APFAttrMappingConfig", "MAPPING_ID"));
        mappingAttrsQuery.addSelectColumn(Column.getColumn("APFAttrMappingConfig", "UD_ATTRIBUTE_ID"));
        mappingAttrsQuery.addSelectColumn(Column.getColumn("APFAttrMappingConfig", "APP_ENTITY_ID"));
        mappingAttrsQuery.addSelectColumn(Column.getColumn("APFAttrMappingConfig", "APP_CONFIG_ID"));

        RelationalAPI.getInstance().getSelectSQL(mappingAttrsQuery);

        DataObject mappingAttrsDo = CommonUtil.getPersistence().get(mappingAttrsQuery);

        Map<Long,List<Long>> appConfigVsUdAttribIDs = new HashMap<Long, List<Long>>();

        if (mappingAttrsDo.containsTable("APFAttrMappingConfig") && mappingAttrsDo.containsTable("APFAttrMappingConfig")) {
            // Iterates the caller's ids, not the rows, so a config id with no mapping rows gets no
            // key at all rather than an empty list: for ids [1, 2] with rows only for 1 the result
            // is {1=[...]}.
            for (Object appConfigID : appConfigIDs) {
                Criteria mappingCrit = new Criteria(Column.getColumn("APFAttrMappingConfig", "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL);
                // Rows are filtered in memory per config id out of the single query result, so
                // only one database call is made for all ids.
                Iterator<Row> udMappingAttrsItr = mappingAttrsDo.getRows("APFAttrMappingConfig", mappingCrit);
                if (udMappingAttrsItr.hasNext()) {
                    ArrayList<Long> attributeIDs = new ArrayList<Long>();
                    while (udMappingAttrsItr.hasNext()) {
                        Row mappingAttrRow = udMappingAttrsItr.next();
                        attributeIDs.add((Long) mappingAttrRow.get("UD_ATTRIBUTE_ID"));
                    }

                    appConfigVsUdAttribIDs.put((Long) appConfigID, attributeIDs);
                }
            }
        }
        return appConfigVsUdAttribIDs;
    }

    /**
     * Returns mapping attributes props in the form of Map<UD_ATTRIBUTE_PROP_VALUE,LINKED_ATTRIBUTE_JSON>.
     *
     * @param appConfigId     Application Config ID
     * @param appEntityId     Application Entity ID
     * @param udAttributePropName   Column of the UD attribute used as key
     * @param linkedDirAttrPropName Column of the linked directory attribute used as ATTRIBUTE_NAME
     * @param direction       Mapping direction
     * @return
    - Map will contain all the mapping attributes as key and the corresponding linked Directory props will be stored as JSON in the value
    - LINKED_ATTRIBUTE_JSON = {"ATTRIBUTE_NAME":"mobile","ATTRIBUTE_COLUMN_NAME":"mobile","ATTRIBUTE_ID":1234567890}
     * @throws Exception
     */
    public Map<String, JSONObject> getMappingAttributesProps(Long appConfigId, Long appEntityId, String udAttributePropName, String linkedDirAttrPropName, int direction) throws Exception {

        // Keys are values of the caller-chosen UD column; values are small JSON objects describing
        // the linked-directory attribute of that mapping.
        Map<String, JSONObject> mappingAttrProps = new HashMap<>(); //To store UD attribute prop value vs linked directory attribute JSON

        SelectQuery mappingTableQuery = new SelectQueryImpl(Table.getTable("APFAttrMappingConfig"));

        Criteria mappingTableCriteria = new Criteria(Column.getColumn("APFAttrMappingConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);

        mappingTableCriteria = mappingTableCriteria.and(Column.getColumn("APFAttrMappingConfig", "APP_ENTITY_ID"), appEntityId, QueryConstants.EQUAL);

        // Config id, entity id and direction must all match, the same filter as
        // getMappingAttributes.
        mappingTableCriteria = mappingTableCriteria.and(new Criteria(Column.getColumn("APFAttrMappingConfig", "MAPPING_DIRECTION"), direction, QueryConstants.EQUAL));

        mappingTableQuery.setCriteria(mappingTableCriteria);

        // INNER joins, so a mapping whose UD or linked attribute row is absent does not appear in
        // the map.
        mappingTableQuery.addJoin(new Join(Table.getTable("APFAttrMappingConfig"), Table.getTable("APFAttributes","UD_ATTR_TABLE"), new String[]{"UD_ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, Join.INNER_JOIN));

        mappingTableQuery.addJoin(new Join(Table.getTable("APFAttrMappingConfig"), Table.getTable("APFAttributes","LINKED_DIRECTORY_ATTR_TABLE"), new String[]{"LINK_ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, Join.INNER_JOIN));

        mappingTableQuery.addSelectColumn(Column.getColumn("APFAttrMappingConfig", "UD_ATTRIBUTE_ID"));

        mappingTableQuery.addSelectColumn(Column.getColumn("APFAttrMappingConfig", "LINK_ATTRIBUTE_ID"));

        mappingTableQuery.addSelectColumn(Column.getColumn("APFAttrMappingConfig", "MAPPING_ID"));

        // udAttributePropName and linkedDirAttrPropName are used as column names of APFAttributes,
        // so they must name real columns.
        mappingTableQuery.addSelectColumn(Column.getColumn("UD_ATTR_TABLE", udAttributePropName));

        mappingTableQuery.addSelectColumn(Column.getColumn("UD_ATTR_TABLE", "ATTRIBUTE_ID"));

        mappingTableQuery.addSelectColumn(Column.getColumn("LINKED_DIRECTORY_ATTR_TABLE", linkedDirAttrPropName));

        // ATTRIBUTE_ID is selected under both aliases because the rows are looked up by it below.
        mappingTableQuery.addSelectColumn(Column.getColumn("LINKED_DIRECTORY_ATTR_TABLE", "ATTRIBUTE_ID"));

        mappingTableQuery.addSelectColumn(Column.getColumn("LINKED_DIRECTORY_ATTR_TABLE", "ATTRIBUTE_COLUMN_NAME"));

        DataObject mappingAttrDetailsDo = CommonUtil.getPersistence().get(mappingTableQuery);

        // No matching rows leave the table out of the DataObject, and the empty map is returned.
        if (mappingAttrDetailsDo.containsTable("APFAttrMappingConfig")) {

            Iterator<Row> mappingTableRowsIt = mappingAttrDetailsDo.getRows("APFAttrMappingConfig");

            while (mappingTableRowsIt.hasNext()) {

                Row mappingConfigRow = mappingTableRowsIt.next();

                Long udAttrId = (Long) mappingConfigRow.get("UD_ATTRIBUTE_ID");

                Long linkedDirAttrId = (Long) mappingConfigRow.get("LINK_ATTRIBUTE_ID");

                // Rows are paired in memory by the ids read from the mapping row, the same pattern
                // used by getMappingAttributes.
                Row udAttrRow = mappingAttrDetailsDo.getRow("UD_ATTR_TABLE",
                        new Criteria(Column.getColumn("UD_ATTR_TABLE", "ATTRIBUTE_ID"), udAttrId, QueryConstants.EQUAL));

                Row linkedDirAttrRow = mappingAttrDetailsDo.getRow("LINKED_DIRECTORY_ATTR_TABLE",
                        new Criteria(Column.getColumn("LINKED_DIRECTORY_ATTR_TABLE", "ATTRIBUTE_ID"), linkedDirAttrId, QueryConstants.EQUAL));

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("ATTRIBUTE_ID", linkedDirAttrRow.get("ATTRIBUTE_ID"));

                // ATTRIBUTE_NAME holds whatever column the caller chose in linkedDirAttrPropName,
                // not necessarily the attribute's name column.
                jsonObject.put("ATTRIBUTE_NAME", linkedDirAttrRow.get(linkedDirAttrPropName));

                jsonObject.put("ATTRIBUTE_COLUMN_NAME", linkedDirAttrRow.get("ATTRIBUTE_COLUMN_NAME"));

                // The key is cast to String, so udAttributePropName must be a string column; if
                // two mappings share one key value, the row read later replaces the earlier entry.
                mappingAttrProps.put((String) udAttrRow.get(udAttributePropName), jsonObject);
            }
        }
        return mappingAttrProps;
    }

    /**
     * Utility Method to get all the attribute datatypes registered in the system
     * @return Map containing the data type ids as keys and their DataTypeModel as values
     * @throws Exception
     */
    public HashMap<Long, DataTypeModel> getAttributeDataTypes() throws Exception {
        // Reads the whole data type table in one call and keys each DataTypeModel by its id.
        HashMap<Long, DataTypeModel> dataTypes = new HashMap<>();
        // A null Criteria applies no filter, so every row of APFAttributeDataTypes is read.
        DataObject dataTypesDo = CommonUtil.getPersistence().get("APFAttributeDataTypes", (Criteria) null);
        Iterator<Row> dataTypesIt = dataTypesDo.getRows("APFAttributeDataTypes");
        while (dataTypesIt.hasNext()) {
            Row dataTypeRow = dataTypesIt.next();
            DataTypeModel dataTypeModel = new DataTypeModel(dataTypeRow);
            dataTypes.put(dataTypeModel.getDataTypeId(), dataTypeModel);
        }

        return dataTypes;
    }

    /**
     * Utility method to fetch required column details of the attributes matching the given criteria
     * @param selectColName Column whose details has to be returned
     * @param criteriaElements Key/Value Pair where key will be the column and value will be the list of values
     * @param <T> Data Type of the required column
     * @return List of data type of the required column
     * @throws Exception
     */
    public <T> List<T> getAttributeDetails(String selectColName, Map<String, List<Object>> criteriaElements) throws Exception {
        // T is not checked at run time: each value is cast unchecked, so a wrong T surfaces as
        // ClassCastException only where the caller uses an element.
        List<T> attrDetails = new ArrayList<T>();

        SelectQuery attrsSq = new SelectQueryImpl(Table.getTable("APFAttributes"));
        attrsSq.addSelectColumn(Column.getColumn("APFAttributes", selectColName));
        // ATTRIBUTE_ID is selected together with the requested column.
        attrsSq.addSelectColumn(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"));

        Criteria attrCrit = null;

        // Unlike getAttributeDo, every key uses IN even for one value and there is no APP_ID
        // special case, so every key must be a column of APFAttributes; an empty map leaves the
        // criteria null.
        for (Map.Entry<String, List<Object>> entry : criteriaElements.entrySet()) {
            attrCrit = attrCrit == null ? new Criteria(Column.getColumn("APFAttributes", entry.getKey()), entry.getValue().toArray(), QueryConstants.IN) :
                    attrCrit.and(new Criteria(Column.getColumn("APFAttributes", entry.getKey()), entry.getValue().toArray(), QueryConstants.IN));
        }

        attrsSq.setCriteria(attrCrit);

        DataObject attrsDo = CommonUtil.getPersistence().get(attrsSq);

        // Values come back in DataObject row order with no sort applied, and rows with equal
        // values are all kept.
        Iterator attrRows = attrsDo.getRows("APFAttributes");
        while (attrRows.hasNext()) {
            Row attr = (Row) attrRows.next();
            attrDetails.add((T) attr.get(selectColName));
        }

        return attrDetails;
    }

    /**
     * Utility method to fetch and model data to APFRestAttribute.
     * Used in modules where we need rest/ Attribute models together
     * @return will return APFRestAttributeList
     */
    public APFRestAttributeList getRestAttributeList(Long appEntityId, String[] attributeNames, Criteria criteria) {
        // Returns the REST attributes of one entity, optionally limited to the given REST names
        // and further filtered by caller criteria.
        SelectQuery attrsSq = new SelectQueryImpl(Table.getTable("APFAttributes"));

        // INNER join with APFRestAttributes, so only attributes that have a REST row are returned;
        // the data type join is INNER too.
        attrsSq.addJoin(new Join("APFAttributes", "APFRestAttributes", new String[]{"ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, Join.INNER_JOIN));
        attrsSq.addJoin(new Join("APFAttributes", "APFAttributeDataTypes", new String[]{"DATATYPE"}, new String[]{"DATA_TYPE_ID"}, Join.INNER_JOIN));

        attrsSq.addSelectColumn(Column.getColumn(null, "*"));

        //filter with app_entity_id to get only related restattributes
        Criteria crit = new Criteria(new Column("APFAttributes", "APP_ENTITY_ID"), appEntityId, QueryConstants.EQUAL);

        // A null or empty names array adds no name filter, so every REST attribute of the entity
        // is returned.
        if (attributeNames != null && attributeNames.length > 0) {
            crit = crit.and(new Criteria(new Column("APFRestAttributes","REST_ATTRIBUTE_NAME"), attributeNames, QueryConstants.IN, false));
        }

        attrsSq.setCriteria(crit);

        //add other criteria from parsed req params also
        DBUtil.addCriteriaToQuery(attrsSq, criteria);

        // Only DataAccessException is converted here; a runtime exception from model building
        // passes through unchanged.
        try {
            DataObject attrsDo = CommonUtil.getPersistence().get(attrsSq);
            // An empty result returns an empty list directly instead of building models from an
            // empty DataObject.
            if (attrsDo.isEmpty()) {
                return new APFRestAttributeList();
            }

            return getRestAttributesModel(attrsDo);
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

    /**
     * Resolves each requested sort field to a REST attribute of the entity and returns them in
     * request order with their direction; if any field is unknown the whole request is rejected
     * with APFError.INVALID_ATTRIBUTE.
     */
    public List<APFSortObject<APFRestAttribute>> getSortRestAttributes(Long appEntityId,ADSSortObjectList sortAttributes) {
        // No sort fields means no query and an empty list.
        if (sortAttributes == null || sortAttributes.isEmpty()) {
            return new ArrayList<>();
        }

        List<APFSortObject<APFRestAttribute>> sortList = new ArrayList<>();

        try {
            SelectQuery attrsSq = new SelectQueryImpl(Table.getTable("APFAttributes"));

            attrsSq.addJoin(new Join("APFAttributes", "APFRestAttributes", new String[]{"ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, Join.INNER_JOIN));
            attrsSq.addJoin(new Join("APFAttributes", "APFAttributeDataTypes", new String[]{"DATATYPE"}, new String[]{"DATA_TYPE_ID"}, Join.INNER_JOIN));

            attrsSq.addSelectColumn(Column.getColumn(null, "*"));

            //filter with app_entity_id to get only related restattributes
            Criteria crit = new Criteria(new Column("APFAttributes", "APP_ENTITY_ID"), appEntityId, QueryConstants.EQUAL);

            String[] sortAttributeNames = sortAttributes.getFieldArray();
            // Only REST attributes whose names are among the requested sort fields are loaded, so
            // the lookup below works on a small list.
            crit = crit.and(new Criteria(new Column("APFRestAttributes","REST_ATTRIBUTE_NAME"), sortAttributeNames, QueryConstants.IN, false));

            attrsSq.setCriteria(crit);

            DataObject attrsDo = CommonUtil.getPersistence().get(attrsSq);

            // When nothing matched, the message key depends only on how many fields were
            // requested: one field picks the single-attribute message, several pick the plural
            // one.
            if (attrsDo.isEmpty()) {
                if (sortAttributeNames.length == 1) {
                    throw new ADSException(APFError.INVALID_ATTRIBUTE, "apf.error_msg.attribute.invalid_attr_sort_error_msg");
                } else {
                    throw new ADSException(APFError.INVALID_ATTRIBUTE, "apf.error_msg.attribute.invalid_attrs_sort_error_msg");
                }
            }

            APFRestAttributeList restAttributeList = getRestAttributesModel(attrsDo);

            String errorMsg;
            ArrayList<String> nonAvailableSortAttributeNames = new ArrayList<>();

            // The loop follows the request order so the sort priority the caller gave is kept. For
            // [name asc, age desc, foo asc] where foo is unknown, name and age are added, foo is
            // collected, and the exception below discards the partial list.
            for (int i = 0; i < sortAttributes.size(); i++) {
                ADSSortObject sortObj = sortAttributes.get(i);
                String attributeName = sortObj.getField();
                Boolean isAscending = sortObj.getIsAscending();
                APFRestAttribute attribute = restAttributeList.get(attributeName);
                if (attribute != null) {
                    sortList.add(new APFSortObject<>(attribute, isAscending));
                } else {
                    nonAvailableSortAttributeNames.add(attributeName);
                }
            }
            if (!nonAvailableSortAttributeNames.isEmpty()) {
                if (nonAvailableSortAttributeNames.size() == 1) {
                    // With one unknown field its name is passed into the message; with several the
                    // list's toString form, such as [foo, bar], is passed.
                    errorMsg = I18NUtil.getMessage("apf.error_msg.attribute.provided_sort_attribute_are_invalid_sort_error_msg", new String[]{nonAvailableSortAttributeNames.get(0)});
                } else {
                    errorMsg = I18NUtil.getMessage("apf.error_msg.attribute.provided_few_sort_attributes_are_invalid_sort_error_msg", new String[]{nonAvailableSortAttributeNames.toString()});
                }
                throw new ADSException(APFError.INVALID_ATTRIBUTE, errorMsg);
            }
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        } catch (ADSException e) {
            throw e;
        } catch (Exception e) {
            throw new ADSException(ADSInternalError.INTERNAL_ERROR, e);
        }
        return sortList;
    }
}
