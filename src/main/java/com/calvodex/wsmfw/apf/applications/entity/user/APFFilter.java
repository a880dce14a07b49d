/*
 * Accumulates a query filter made of three parts: criteria ANDed together through
 * DBUtil.andCriteria, a list of joins with the set of tables they reference, and a separate set of
 * tables still to be joined. applyFilter(SelectQuery) adds the criteria and then every join to a
 * query, in insertion order. applyFilter(APFFilter) merges another filter's state into this one.
 * The tables-to-be-joined set is only recorded and handed out through its getter; applying a
 * filter to a query never turns it into joins.
 */
package com.calvodex.wsmfw.apf.applications.entity.user;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class APFFilter {

    /**
     * Starts null. Each addCriteria replaces it with DBUtil.andCriteria of the old value and the
     * new criterion.
     */
    private Criteria criteria;
    private final ArrayList<Join> joinList = new ArrayList<>();
    /**
     * Holds the referenced-table names of added joins. Because it is a set, joining the same table
     * twice records the name once, while joinList keeps both joins.
     */
    private final Set<String> joinedTables = new HashSet<>();
    private final Set<String> tablesToBeJoined = new HashSet<>();
    public void addCriteria(String tableName,String columnName,Object value,int comparator)
    {
        Criteria crit =new Criteria(new Column(tableName,columnName),value,comparator);
        addCriteria(crit);
    }
    public void addCriteria(Criteria crit){
        this.criteria=DBUtil.andCriteria(this.criteria,crit);
    }
    public void addJoin(String baseTableName,String referencedTableName,String[] baseTableColumns,String[] referencedTableColumns,int joinType) {
        Join join = new Join(baseTableName, referencedTableName, baseTableColumns, referencedTableColumns, joinType);
        joinList.add(join);
        joinedTables.add(referencedTableName);

    }

    public void addJoin(Join join){
        joinList.add(join);
        joinedTables.add(join.getReferencedTableName());
    }

    /**
     * Returns the internal set itself, so changes made by the caller show up in this filter.
     */
    public Set<String> getJoinedTables(){
        return joinedTables;
    }
    public void addTablesToBeJoined(String tableName){
        tablesToBeJoined.add(tableName);
    }
    public void addTablesToBeJoined(Set<String> tableNames){
        tablesToBeJoined.addAll(tableNames);
    }
    public Set<String> getTablesToBeJoined(){
        return tablesToBeJoined;
    }
    public void applyFilter(SelectQuery selectQuery){
        DBUtil.addCriteriaToQuery(selectQuery,this.criteria);
        for(Iterator<Join> iterator=joinList.iterator();iterator.hasNext();){
            Join join=iterator.next();
            DBUtil.addJoinToQuery(selectQuery,join);
        }
    }
    public void applyFilter(APFFilter filter)
    {
        // A null filter is ignored.
        if(filter==null){return;}

        // The other filter's criteria are ANDed in, its joins are appended through addJoin, which
        // also records their referenced tables, and its pending tables are added.
        addCriteria(filter.criteria);
        for(Join join:filter.joinList){
            addJoin(join);
        }
        addTablesToBeJoined(filter.tablesToBeJoined);
    }


}
