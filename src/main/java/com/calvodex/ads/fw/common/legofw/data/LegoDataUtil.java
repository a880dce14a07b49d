package com.calvodex.ads.fw.common.legofw.data;

import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.ads.fw.common.api.rest.resource.APIResource;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceField;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceFields;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class provides utility methods for managing joins and relationships between API resources in the Lego framework.
 * It includes methods to add joins to a query, get the default joins, add user-defined joins, and get the relationship field between two resources.
 * It also includes method to get the corresponding column name of a reference field in the parent resource.
 * If an unsupported relationship is encountered, it throws an exception.
 */
public class LegoDataUtil
{

    /**
     * Adds a join between the base table and the specified table to the query builder.
     *
     * @param resource      The API resource containing the base table.
     * @param tableName     The name of the table to join.
     * @param selectQuery  The select query object to which the join should be added.
     * @param joinedTables Sets of table names that have already been joined to avoid duplicate joins
     */
    public static void addJoins(APIResource resource, String tableName, SelectQuery selectQuery, Set<String> joinedTables)
    {
        // If the table is already joined, skip adding the join again
        if (joinedTables.contains(tableName))
        {
            return;
        }
        if (addDefaultJoins(resource, tableName, selectQuery))
        {
            // Default join added successfully, mark the table as joined
            joinedTables.add(tableName);
            return;
        }
        // If no default join found, check for user-defined joins
        if (addUserDefinedJoin(resource, tableName, selectQuery, joinedTables))
            return;
        // No join found, throw an exception
        throw new ADSException(ADSInternalError.INTERNAL_ERROR, "No join found between base table: " +
                resource.getIdentifierField().getTableName() + " and table: " + tableName);
    }


    /**
     * Adds a default join between the base table and the specified table to the query builder.
     *
     * @param resource      The API resource containing the fields and primary table name.
     * @param tableName     The name of the table to join.
     * @param selectQuery  The query builder to which the join should be added.
     * @return true if a default join was found and added, false otherwise.
     * @throws ADSException if an error occurs while fetching foreign key definitions.
     */
    public static boolean addDefaultJoins(APIResource resource, String tableName, SelectQuery selectQuery)
    {
        try
        {
            String baseTable = resource.getIdentifierField().getTableName();
            ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK(baseTable, tableName);
            if (foreignKeyDefinition != null)
            {
                List<ForeignKeyColumnDefinition> fkColDefinitions = foreignKeyDefinition
                        .getForeignKeyColumns();

                int size = fkColDefinitions.size();
                String[] fkColumns = new String[size];
                String[] baseTableCols = new String[size];
                for (int i = 0; i < size; i++)
                {
                    ForeignKeyColumnDefinition fkColumnDefinition = fkColDefinitions.get(i);
                    String localCol = fkColumnDefinition.getLocalColumnDefinition()
                            .getColumnName();
                    String refCol = fkColumnDefinition.getReferencedColumnDefinition()
                            .getColumnName();
                    // Determine which columns belong to the base table and which to the related table
                    // Based on the foreign key direction, assign fkColumns and baseTableCols accordingly
                    if (foreignKeyDefinition.getMasterTableName().equals(tableName))
                    {
                        fkColumns[i] = refCol;
                        baseTableCols[i] = localCol;
                    }
                    else
                    {
                        fkColumns[i] = localCol;
                        baseTableCols[i] = refCol;
                    }
                }
                // The final argument is the join type passed to the query library.
                Join join = new Join(baseTable, tableName, baseTableCols, fkColumns, 1);
                DBUtil.addJoinToQuery(selectQuery, join);
                List<String> primaryColumns = DBUtil.getPrimaryColumns(tableName);
                List<String> fkList = Arrays.asList(fkColumns);
                List<String> unAddedPrimaryColumns = primaryColumns.stream()
                        .filter(col -> !fkList.contains(col))
                        .collect(Collectors.toList());
                for (String primaryColumn : unAddedPrimaryColumns)
                {
                    Column columnToAdd = new Column(tableName, primaryColumn, tableName + primaryColumn);
                    // Skips columns already selected so repeated joins do not duplicate select
                    // entries.
                    if (!selectQuery.getSelectColumns().contains(columnToAdd))
                    {
                        selectQuery.addSelectColumn(columnToAdd);
                    }
                }
                return true;
            }
        }
        catch (Exception e)
        {
            throw new ADSException(ADSInternalError.INTERNAL_ERROR, "Error in fetching foreign key definitions for table: " + tableName, e);
        }
        return false;
    }

    /**
     * Adds a user-defined join between the base table and the specified table to the query builder.
     *
     * @param resource      The API resource containing user-defined joins.
     * @param tableName     The name of the table to join.
     * @param selectQuery  The query builder to which the join should be added.
     * @param joinedTables Sets of table names that have already been joined to avoid duplicate joins
     * @return true if a user-defined join was found and added, false otherwise.
     */
    public static boolean addUserDefinedJoin(APIResource resource, String tableName, SelectQuery selectQuery, Set<String> joinedTables)
    {
        if (joinedTables.contains(tableName))
            return true;
        List<Join> joins = resource.getUserDefinedJoins();
        for (Join join : joins)
        {
            // Only the first join whose referenced table matches is used; later alternatives are
            // not tried if its chain fails.
            if (join.getReferencedTableName().equalsIgnoreCase(tableName))
            {
                // Before adding the join between the reference table and the related table,
                // check if the reference table itself is joined to the base table.
                // If not, recursively check further back in the graph for its join and ensure all necessary joins are present.
                // This prevents invalid joins.

                if (!joinedTables.contains(join.getBaseTableName()) && !addUserDefinedJoin(resource, join.getBaseTableName(), selectQuery, joinedTables))
                {
                    return false;
                }
                DBUtil.addJoinToQuery(selectQuery, join);
                joinedTables.add(tableName);
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves the relationship field between two resources.
     * The relationship field is determined based on the reference resource of the fields in the base resource.
     * If a field references the related resource, that field is returned.
     *
     * @param baseResource    The base API resource.
     * @param relatedResource The related API resource to find the relationship with.
     * @return The APIResourceField representing the relationship field, or null if no relationship exists.
     */
    public static APIResourceField getRelationshipField(APIResource baseResource, APIResource relatedResource)
    {
        APIResourceFields fields = baseResource.getFields();
        for (Map.Entry<String, APIResourceField> entry : fields.entrySet())
        {
            APIResourceField field = entry.getValue();
            APIResource refResource = field.getReferenceResource();
            if (refResource != null && refResource.getName().equals(relatedResource.getName()))
            {
                // Relationship found, return the field representing the relationship
                return field;
            }
        }
        // No relationship found
        return null;
    }

    /**
     * Retrieves the column name of the parent table that refers to the child table.
     *
     * @param parentTable The name of the parent table.
     * @param childTable The name of the child table.
     * @return The column name in the parent table that refers to the child table, or null if not found.
     * @throws ADSException if an error occurs while fetching foreign key definitions.
     */
    public static String getReferringColumnName(String parentTable, String childTable)
    {
        try
        {
            List<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(parentTable, childTable);
            if (foreignKeys == null || foreignKeys.isEmpty())
            {
                return null;
            }
            List<ForeignKeyColumnDefinition> columnDefinitions = foreignKeys.get(0).getForeignKeyColumns();
            if (columnDefinitions.isEmpty())
            {
                return null;
            }
            return columnDefinitions.get(0).getLocalColumnDefinition().getColumnName();
        }
        catch (MetaDataException e)
        {
            throw new ADSException(ADSInternalError.INTERNAL_ERROR, "Error in fetching foreign key definitions for table: " + parentTable, e);
        }
    }

    /**
     * creates an instance of the handler class specified in the resource.
     *
     * @param apiResourceContext The context containing the current resource and its parent.
     * @return An instance of the handler class.
     * @throws ADSException if the handler class is not valid or cannot be instantiated.
     */
    public static LegoDefaultDataHandler getHandlerInstance(LegoAPIResourceContext apiResourceContext)
    {
        APIResource resource = apiResourceContext.getCurrentResource();
        String handler = resource.getHandler();
        if (handler == null || handler.isEmpty())
        {
            return new LegoDefaultDataHandler(apiResourceContext);
        }
        try
        {
            Class<?> handlerClass = Class.forName(handler);
            if (LegoDefaultDataHandler.class.isAssignableFrom(handlerClass))
            {
                return (LegoDefaultDataHandler) handlerClass.getDeclaredConstructor(LegoAPIResourceContext.class).newInstance(apiResourceContext);
            }
            else
            {
                throw new ADSException("Invalid Lego Handler class for resource: " + resource.getName());
            }
        }
        catch (Exception e)
        {
            throw new ADSException("Error instantiating Lego Handler for resource: " + resource.getName(), e);
        }
    }
}
