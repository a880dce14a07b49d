/*
 * Pages through a table in primary-key order and hands out one key-range Criteria per batch of at
 * most limit rows. The constructor builds an inner query that takes the next limit keys in sort
 * order. An outer query joins to it as a derived table, sorts the other way and keeps one row, so
 * each fetch yields the batch's last key. Callers alternate hasNext, which fetches and stores the
 * batch Criteria, with next, which returns it. pkValues carries the previous last key between
 * calls.
 */
package com.calvodex.ads.fw.common.adsync.querygenerator;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryOptimizer
{
    /**
     * This is the alias of the derived inner query; the join compares each key column with its
     * namesake under this alias.
     */
    public static final String DYNAMIC_TEMP_TABLE = "DynamicTempTable";
    public static final Integer UPSERT_LIMIT = 15000;
    public static final Integer DELETE_LIMIT = 15000;
    public static final Integer READ_LIMIT = 2000;
    public static final Integer QUERY_BATCH_LIMIT = 5;
    
    Persistence persistence;
    SelectQuery outerSq;
    SelectQuery innerSq;
    int limit;
    String tableName;
    Criteria criteria = null;
    List<String> pkColumnList = new ArrayList<>();
    /**
     * Holds the previous batch's last key, one value per pkColumnList entry. It stays null until
     * the first successful hasNext.
     */
    List<Object> pkValues = null;
    Criteria endCrt = null;
    boolean orderByAsc = true;
    private static final Logger LOGGER = Logger.getLogger(QueryOptimizer.class.getName());
    
 /**
   * Creates a QueryOptimizer object
   *
   * @param tableName Name of Table to be queried on
   * @param joins Given Join Requirements
   * @param pkColList SingleColumn compulsory,Composite optional
   * @param criteria Optional
   * @param persistence compulsory so that we can use .get()
   */
     
    public QueryOptimizer(String tableName, List<Join> joins, List<String> pkColList, Criteria criteria, Persistence persistence, int batchSize, boolean orderByAsc) throws Exception
    {

        if (batchSize <= 0) {
            throw new IllegalArgumentException("Limit cannot less than or equal to zero.");
        }

        this.tableName = tableName;
        this.criteria = criteria;
        this.persistence = persistence;
        this.limit = batchSize;
        this.orderByAsc = orderByAsc;
        // Keeps only the given columns that belong to the table's primary key, in the caller's
        // order. That order fixes the order of pkValues and of the comparison in getCriteriaForPK.
        List<String> pkListFromMeta = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList();
        for (String colName : pkColList) {
            if(pkListFromMeta.contains(colName)) {
                pkColumnList.add(colName);
            }
        }
        if(pkColumnList.isEmpty()) {
            throw new Exception("Given Column is not a primary column");
        }
        this.outerSq = new SelectQueryImpl(Table.getTable(tableName));
        this.innerSq = new SelectQueryImpl(Table.getTable(tableName));
        
        // Joins and criteria go only on the inner query, so they restrict which keys form a batch.
        if(joins != null){
            Iterator joinIterator = joins.iterator();
            while (joinIterator.hasNext()) {
               Join join = (Join) joinIterator.next();
               innerSq.addJoin(join); 
            }
        }
        if (this.criteria != null) {
            innerSq.setCriteria(this.criteria);
        }
        Criteria crt = null;
        Iterator pkColumns = pkColumnList.iterator();
        while (pkColumns.hasNext()) {
            String pkColumn = (String) pkColumns.next();
            // comparator 0: equal
            crt = crt == null ? new Criteria(Column.getColumn(tableName, pkColumn), Column.getColumn(DYNAMIC_TEMP_TABLE, pkColumn), 0) : crt.and(new Criteria(Column.getColumn(tableName, pkColumn), Column.getColumn(DYNAMIC_TEMP_TABLE, pkColumn), 0));
            outerSq.addSelectColumn(Column.getColumn(tableName, pkColumn));
            innerSq.addSelectColumn(Column.getColumn(tableName, pkColumn));
            innerSq.addSortColumn(new SortColumn(Column.getColumn(tableName, pkColumn), orderByAsc));
            // The two sorts run in opposite directions. With keys 1..10 ascending and limit 4, the
            // inner query yields 1,2,3,4, the outer query sorts them 4,3,2,1, and Range(1,1) keeps
            // 4.
            outerSq.addSortColumn(new SortColumn(Column.getColumn(tableName,pkColumn),!orderByAsc));
        }
        // join type 2: inner join
        Join join = new Join(new Table(tableName), new DerivedTable(DYNAMIC_TEMP_TABLE, innerSq), crt, 2);
        outerSq.addJoin(join);
        innerSq.setRange(new Range(1, limit));
        outerSq.setRange(new Range(1,1));  //To get last row always should be one
    }
  
  /**
   * Advances one batch and stores its Criteria for next(); returns false when no rows remain and
   * throws an unchecked exception on any error.
   */
  public boolean hasNext()
    {
        try
        {
            DataObject dob;
            Row row;
            Criteria startCrt = null;
            // comparators 5: greater than, 7: less than
            startCrt = pkValues==null?null:getCriteriaForPK(tableName, pkValues,orderByAsc?5:7);
            if(startCrt != null) {
                innerSq.setCriteria(criteria!=null?startCrt.and(criteria):startCrt);
            }
            endCrt=null;
            DataObject endDO = persistence.get(outerSq);
            if(endDO.isEmpty()) {
                return false;
            }
            Row lastRow = endDO.getFirstRow(tableName);
            pkValues = new ArrayList<Object>(pkColumnList.size());
            Iterator pkList = pkColumnList.iterator();
            while (pkList.hasNext()) {
                String pkColumn = (String) pkList.next();
                pkValues.add(lastRow.get(pkColumn));
            }
            // comparators 6: less or equal, 4: greater or equal
            endCrt = getCriteriaForPK(tableName, pkValues,orderByAsc?6:4);
            // The first lower bound is the table's smallest key (largest when descending), read
            // without the joins or criteria. A composite key's first batch is bounded only above.
            if(startCrt==null && pkColumnList.size() == 1) { //First iteration with a single key column: bound the batch by the first key value
                SelectQuery startIDQuery = new SelectQueryImpl(Table.getTable(tableName));
                startIDQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, pkColumnList.get(0)), orderByAsc));
                startIDQuery.addSelectColumn(Column.getColumn(tableName, pkColumnList.get(0)));                
                startIDQuery.setRange(new Range(1, 1));
                dob =persistence.get(startIDQuery);
                row  =dob.getFirstRow(tableName);
                Object startId = row.get(pkColumnList.get(0));
                startCrt = new Criteria(Column.getColumn(tableName, pkColumnList.get(0)), startId, orderByAsc?4:6);
            }
            // For keys 1..10 and limit 4, successive calls give ID >= 1 AND ID <= 4, then ID > 4
            // AND ID <= 8, then ID > 8 AND ID <= 10, and a fourth call returns false. The result
            // holds key bounds only, not the constructor's criteria or joins.
            startCrt = startCrt!=null?startCrt.and(endCrt):endCrt;
            endCrt = startCrt;
            return true;
        }
        catch(Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception occured in QueryOptimizer",ex);
            throw new RuntimeException(ex);
        }
    }

    /**
   * return Critera from the fetch optimizer
   * @apiNote hasNext should be called before calling next()!
   */

    public Criteria next()
    {
        // Returns null if hasNext has not run or last returned false, since hasNext clears endCrt
        // first.
        return endCrt;
    }
  
  /**
   * Compares the whole key with pkValues lexicographically, as an OR of groups. Each group holds
   * its leading columns equal and applies the comparator to its last column, and each group has
   * one column fewer than the one before. Columns come from the pkColumnList field.
   */
  public Criteria getCriteriaForPK(String tableName, List<Object> pkValues, int comparator) throws Exception {
      
      List<String> pkColumns = pkColumnList;
        int noOfPKColumns = pkColumns.size();
        if (noOfPKColumns == 1) {
            return new Criteria( Column.getColumn(tableName, pkColumns.get(0)), pkValues.get(0), comparator);
        }
        Criteria pkCrt = null;
        int count = 0;
        for (int i = 0; i < noOfPKColumns; i++) {
            Criteria tmpCrt = null;
            for (int j = 0; j < noOfPKColumns - i; j++) {
                int crtComparator = 0;
                if (j == noOfPKColumns - i - 1) {
                    // For key (A,B) = (a,b), comparator 5 gives (A = a AND B > b) OR (A > a), and
                    // 6 gives (A = a AND B <= b) OR (A < a). Otherwise rows with A = a and B > b
                    // would match the second group.
                    if(count!=0 && comparator!=5 && comparator!=7)  //Inclusive comparators (4, 6) become strict (5, 7) after the first group
                    {
                        crtComparator = comparator+1;
                    }
                    else {
                        crtComparator =  comparator;   
                    }
                    count++;
                }
                
                Criteria currentCriteria = new Criteria( Column.getColumn(tableName, pkColumns.get(j)), pkValues.get(j), crtComparator);
                tmpCrt = tmpCrt == null ? currentCriteria : tmpCrt.and(currentCriteria);
            }
            pkCrt = pkCrt == null ? tmpCrt : pkCrt.or(tmpCrt);
        }
        return pkCrt;
  }
}
