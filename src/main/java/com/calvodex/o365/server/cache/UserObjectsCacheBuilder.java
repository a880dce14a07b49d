/*
 * Builds and updates User cache objects from database rows and stores them in an IndexedDiskCache,
 * keeping its value index in step with the stored fields. makeObject places a new user at the
 * cache's next index. modifyObject finds an existing user by object id, removes its old index
 * entries and then re-indexes it from the new row. Both methods cast the given Cache to
 * IndexedDiskCache outside any try block, so passing another cache type throws ClassCastException.
 */
package com.calvodex.o365.server.cache;

import com.adventnet.ds.query.DataSet;
import com.calvodex.o365.server.cache.objects.AbstractCacheObject;
import com.calvodex.o365.server.cache.objects.User;
import com.calvodex.o365.server.common.CommonConstants;

import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

public class UserObjectsCacheBuilder extends CacheFactory.Builder {

    UserObjectsCacheBuilder(List<String> fields, List<String> indexedFields) {
        super(fields, indexedFields);
    }

    @Override
    protected AbstractCacheObject makeObject(DataSet ds, Cache cache) {
        IndexedDiskCache indexedDiskCache = (IndexedDiskCache) cache;
        int index =indexedDiskCache.getNextIndex();
        User user = new User();
        try {
            for (String field : fields) {
                String value = ds.getAsString(field);
                if (value != null) {
                    // USER_PRINCIPAL_NAME is indexed in lower case whether or not it is listed in
                    // indexedFields, so lookups must lower-case it too; other fields are indexed
                    // unchanged and only when listed. Null values are neither indexed nor set.
                    if(field.equalsIgnoreCase("USER_PRINCIPAL_NAME")){
                        indexedDiskCache.indexField(index,value.toLowerCase());
                    }
                    else if(indexedFields.contains(field)) {
                        indexedDiskCache.indexField(index, value);
                    }
                    user.set(field, value);
                }
            }

            indexedDiskCache.setObject(index, user);

        }
        catch(Exception e){
                // After a failure the user is still returned, possibly with only some fields set
                // and without having been stored at its index.
                CommonConstants.logger.log(Level.SEVERE, "Unexpected error in UserObjectsCacheBuilder", e);
            }
        return user;
    }

    @Override
    protected void modifyObject(DataSet ds, AbstractCacheObject abstractCacheObject, Cache cache) throws SQLException {
        IndexedDiskCache indexedDiskCache = (IndexedDiskCache) cache;
        User user = (User) abstractCacheObject;
        // The index is looked up by object id, which is why the OBJECT_ID index entry is kept
        // below while the other old values are removed before re-indexing.
        int index = indexedDiskCache.getIndex(user.getObjectId());

        for(String indexedField: indexedFields){
            if(user.get(indexedField) != null){
                if(!indexedField.equalsIgnoreCase("OBJECT_ID"))
                    indexedDiskCache.removeIndex(indexedField.equalsIgnoreCase("USER_PRINCIPAL_NAME")
                            ? String.valueOf(user.get(indexedField)).toLowerCase() : user.get(indexedField));
            }
        }

        for(String field: fields){
            String value = ds.getAsString(field);
            // A null column leaves the user's previous value for that field in place.
            if(value != null){
                if(field.equalsIgnoreCase("USER_PRINCIPAL_NAME")){
                     indexedDiskCache.indexField(index,value.toLowerCase());
                }
                else if(indexedFields.contains(field)){
                    indexedDiskCache.indexField(index,value);
                }
                user.set(field,value);
            }
        }
        indexedDiskCache.setObject(index,user);
    }
}
