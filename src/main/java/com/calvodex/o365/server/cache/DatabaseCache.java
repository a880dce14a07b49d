/*
 * Stores string values in the O365DatabaseCache table as a key-value cache keyed by the table's
 * CACHE_ID column, using the persistence layer returned by CommonUtil.getPersistenceLite. A row
 * counts as live only while IS_VALID is true and EXPIRATION_TIME is null or passes the comparison
 * built by getValidCriteria. The three get methods, isValid and the keyed deletes all add that
 * criterion, while isPresent, set, validate and invalidate look at the key alone. Rows are added
 * only by put, which reads the key back from each new row. Each read that finds rows then stamps
 * LAST_ACCESSED_IN_MILLIS on them.
 */
package com.calvodex.o365.server.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseCache implements Cache<Long, String>
{
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Single shared instance created lazily by getInstance; the class has no instance fields, so
     * all callers work on the same table.
     */
    private static DatabaseCache cacheObj = null;

    /**
     * The unlocked check skips the lock once the instance exists. The second check inside the lock
     * stops two threads that both saw null from each creating one.
     */
    public static DatabaseCache getInstance()
    {
        if (cacheObj == null)
        {
            synchronized (DatabaseCache.class)
            {
                if (cacheObj == null)
                {
                    cacheObj = new DatabaseCache();
                }
            }
        }
        return cacheObj;
    }

    @Override
    public String get(Long key) throws Exception
    {
        String value = null;
        // Matches the one key on CACHE_ID and is combined with getValidCriteria, so an invalidated
        // row, or one failing the EXPIRATION_TIME test, reads as null just like a missing key.
        Criteria criteria = new Criteria(Column.getColumn("O365DatabaseCache", "CACHE_ID"), key, 0);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("O365DatabaseCache", getValidCriteria().and(criteria));
        if(!dataObject.isEmpty())
        {
            Row row = dataObject.getRow("O365DatabaseCache");
            value = (String) row.get("VALUE");
            // Reading refreshes the access time. A failure there is logged inside
            // updateLastAccessed and does not stop the value from being returned.
            updateLastAccessed(dataObject);
        }
        return value;
    }

    @Override
    public Map<Long, String> get() throws Exception
    {
        Map<Long, String> allValues = new HashMap<>();
        // Only the validity criterion applies, so one query loads every live row; the map is empty
        // when none are live.
        DataObject dataObject = CommonUtil.getPersistenceLite().get("O365DatabaseCache", getValidCriteria());
        if(!dataObject.isEmpty())
        {
            Iterator rows = dataObject.getRows("O365DatabaseCache");
            while (rows.hasNext())
            {
                Row row = (Row) rows.next();
                Long key = (Long) row.get("CACHE_ID");
                String value = (String) row.get("VALUE");
                allValues.put(key, value);
            }
            updateLastAccessed(dataObject);
        }
        return allValues;
    }

    @Override
    public Map<Long, String> get(List<Long> keys) throws Exception
    {
        Map<Long, String> keyValues = new HashMap<>();
        // The whole key list goes into one criterion on CACHE_ID. Keys that are missing, invalid
        // or failing the expiration test are absent from the returned map rather than mapped to
        // null.
        Criteria criteria = new Criteria(Column.getColumn("O365DatabaseCache", "CACHE_ID"), keys.toArray() , 8);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("O365DatabaseCache", getValidCriteria().and(criteria));
        if(!dataObject.isEmpty())
        {
            Iterator rowIterator = dataObject.getRows("O365DatabaseCache");
            while (rowIterator.hasNext())
            {
                Row row = (Row) rowIterator.next();
                Long key = (Long) row.get("CACHE_ID");
                String value = (String) row.get("VALUE");
                keyValues.put(key, value);
            }
            updateLastAccessed(dataObject);
        }
        return keyValues;
    }

    @Override
    public void set(Long key, String value) throws Exception
    {
        // Works as an update of the row that already has this key and inserts nothing, so a key
        // not created by put stays absent. It marks the row valid and refreshes its access time
        // but leaves EXPIRATION_TIME unchanged, so a row failing that test stays unreadable.
        UpdateQuery updateQuery = new UpdateQueryImpl("O365DatabaseCache");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365DatabaseCache", "CACHE_ID"), key, 0));
        updateQuery.setUpdateColumn("VALUE",value);
        updateQuery.setUpdateColumn("IS_VALID",true);
        updateQuery.setUpdateColumn("LAST_ACCESSED_IN_MILLIS",System.currentTimeMillis());
        CommonUtil.getPersistenceLite().update(updateQuery);
    }

    @Override
    public void set(Map<Long, String> map) throws Exception
    {
        //not supported has to be implemented if required..
    }

    @Override
    public Long put(String value) throws Exception
    {
        // CACHE_ID is not set here. It is read back from this same row object after add.
        DataObject dataObject = new WritableDataObject();
        Row row = new Row("O365DatabaseCache");
        row.set("VALUE", value);
        row.set("IS_VALID", true);
        row.set("LAST_ACCESSED_IN_MILLIS", System.currentTimeMillis());
        dataObject.addRow(row);
        CommonUtil.getPersistenceLite().add(dataObject);
        Long result = (Long) row.get("CACHE_ID");
        return result;
    }

    @Override
    public Map<Long, String> put(List<String> values) throws Exception
    {
        Map<Long, String> result = new HashMap<>();
        DataObject dataObject = new WritableDataObject();
        for (String value : values)
        {
            Row row = new Row("O365DatabaseCache");
            row.set("VALUE", value);
            row.set("IS_VALID", true);
            row.set("LAST_ACCESSED_IN_MILLIS", System.currentTimeMillis());
            // CACHE_ID is read right after DataAccess.generateValues, before the single add of the
            // whole batch, so the result map is filled as rows are built. Duplicate strings each
            // get their own row and key, and an empty list gives an empty map.
            DataAccess.generateValues(row);
            result.put((Long) row.get("CACHE_ID"), value);
            dataObject.addRow(row);
        }
        CommonUtil.getPersistenceLite().add(dataObject);
        return result;
    }

    @Override
    public boolean isPresent(Long key) throws Exception
    {
        // No validity criterion is applied here, so invalidated rows, and rows failing the
        // expiration test, still count as present.
        DataObject dataObject = CommonUtil.getPersistenceLite().get("O365DatabaseCache", new Criteria(Column.getColumn("O365DatabaseCache", "CACHE_ID"), key, 0));
        return !dataObject.isEmpty();
    }

    @Override
    public boolean isValid(Long key) throws Exception
    {
        // True exactly when get(key) would find the row, since both use the same combined
        // criterion; unlike get, this does not touch the access time.
        DataObject dataObject = CommonUtil.getPersistenceLite().get("O365DatabaseCache", getValidCriteria().and(new Criteria(Column.getColumn("O365DatabaseCache", "CACHE_ID"), key, 0)));
        return !dataObject.isEmpty();
    }

    @Override
    public void delete(Long key) throws Exception
    {
        // The validity criterion is part of the delete, so rows that are invalidated or fail the
        // expiration test survive this call and the list form.
        DeleteQuery deleteQuery = new DeleteQueryImpl("O365DatabaseCache");
        deleteQuery.setCriteria(getValidCriteria().and(new Criteria(Column.getColumn("O365DatabaseCache", "CACHE_ID"), key, 0)));
        CommonUtil.getPersistenceLite().delete(deleteQuery);
    }

    @Override
    public void delete(List<Long> keys) throws Exception
    {
        DeleteQuery deleteQuery = new DeleteQueryImpl("O365DatabaseCache");
        deleteQuery.setCriteria(getValidCriteria().and(new Criteria(Column.getColumn("O365DatabaseCache", "CACHE_ID"), keys.toArray(), 8)));
        CommonUtil.getPersistenceLite().delete(deleteQuery);
    }

    @Override
    public void delete() throws Exception
    {
        // No criteria are set, so unlike the keyed deletes this delete is not narrowed by the
        // validity filter.
        DeleteQuery deleteQuery = new DeleteQueryImpl("O365DatabaseCache");
        CommonUtil.getPersistenceLite().delete(deleteQuery);
    }

    @Override
    public void validate(Long key) throws Exception
    {
        // Sets only IS_VALID; the access time and EXPIRATION_TIME are untouched, so a validated
        // row that fails the expiration test still fails getValidCriteria.
        UpdateQuery updateQuery = new UpdateQueryImpl("O365DatabaseCache");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365DatabaseCache", "CACHE_ID"), key, 0));
        updateQuery.setUpdateColumn("IS_VALID",true);
        CommonUtil.getPersistenceLite().update(updateQuery);
    }

    @Override
    public void validate(List<Long> keys) throws Exception
    {
        UpdateQuery updateQuery = new UpdateQueryImpl("O365DatabaseCache");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365DatabaseCache", "CACHE_ID"), keys.toArray(), 8));
        updateQuery.setUpdateColumn("IS_VALID",true);
        CommonUtil.getPersistenceLite().update(updateQuery);
    }

    @Override
    public void invalidate(Long key) throws Exception
    {
        // Clearing IS_VALID hides the row from the get methods, isValid and the keyed deletes
        // while keeping it in the table. isPresent still finds it, and validate or set can make it
        // readable again.
        UpdateQuery updateQuery = new UpdateQueryImpl("O365DatabaseCache");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365DatabaseCache", "CACHE_ID"), key, 0));
        updateQuery.setUpdateColumn("IS_VALID",false);
        CommonUtil.getPersistenceLite().update(updateQuery);
    }

    @Override
    public void invalidate(List<Long> keys) throws Exception
    {
        UpdateQuery updateQuery = new UpdateQueryImpl("O365DatabaseCache");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365DatabaseCache", "CACHE_ID"), keys.toArray(), 8));
        updateQuery.setUpdateColumn("IS_VALID",false);
        CommonUtil.getPersistenceLite().update(updateQuery);
    }

    /**
     * Evaluated at each call, so every query compares EXPIRATION_TIME with the clock at the time
     * it is built.
     */
    public static Criteria getValidCriteria()
    {
        return getValidCriteria(System.currentTimeMillis());
    }
    public static Criteria getValidCriteria(Long timeInMillis)
    {
        // Builds IS_VALID true AND (EXPIRATION_TIME null OR EXPIRATION_TIME compared with
        // timeInMillis), so a row with no expiration set passes on IS_VALID alone.
        Criteria isValid = new Criteria(Column.getColumn("O365DatabaseCache", "IS_VALID"), true, 0);
        Criteria nullCrit = new Criteria(Column.getColumn("O365DatabaseCache", "EXPIRATION_TIME"), null, 0);
        Criteria notExpired = new Criteria(Column.getColumn("O365DatabaseCache", "EXPIRATION_TIME"), timeInMillis, 5);

        return isValid.and(nullCrit.or(notExpired));
    }

    private void updateLastAccessed(DataObject dataObject)
    {
        updateLastAccessed(dataObject, System.currentTimeMillis());
    }

    /**
     * Puts the same timestamp on every row of the fetched DataObject and writes the object back in
     * one update. A DataAccessException is logged at INFO and swallowed, so the calling read still
     * returns its result.
     */
    private void updateLastAccessed(DataObject dataObject, Long timeInMillis)
    {
        try
        {
            if (!dataObject.isEmpty())
            {
                Iterator rows = dataObject.getRows("O365DatabaseCache");
                while (rows.hasNext())
                {
                    Row row = (Row) rows.next();
                    row.set("LAST_ACCESSED_IN_MILLIS", timeInMillis);
                }
                CommonUtil.getPersistenceLite().update(dataObject);
            }
        }
        catch (DataAccessException e)
        {
            logger.log(Level.INFO, "Exception: DatabaseCache::updateLastAccessed() ", e);
        }
    }

    /**
     * Writes EXPIRATION_TIME on every row matching the given criteria in one update. A
     * DataAccessException is logged at INFO and not rethrown.
     */
    private void setExpirationTime(Criteria criteria, Long expirationTime)
    {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("O365DatabaseCache");
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("EXPIRATION_TIME", expirationTime);
            CommonUtil.getPersistenceLite().update(updateQuery);
        }
        catch (DataAccessException e)
        {
            logger.log(Level.INFO, "Exception: DatabaseCache::setExpirationTime() ", e);
        }
    }
}
