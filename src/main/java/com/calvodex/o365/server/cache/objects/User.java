/*
 * Holds a cached user's display name, object id, user principal name and numeric sequence id,
 * accessed by string key names. The static getUserObjectFor reads such objects back from the
 * per-account user cache space. The class extends the base raw, so set accepts any value and casts
 * it to the type each field needs.
 */
package com.calvodex.o365.server.cache.objects;

import com.calvodex.o365.server.cache.CacheSpace;
import com.calvodex.o365.server.cache.CacheUtil;

import java.util.ArrayList;
import java.util.List;

public class User extends AbstractCacheObject {

    String displayName;
    String objectId;
    String upn;
    Integer userId;

    @Override
    public Object get(Object key) {
        // toString is called on the key, so the key must be non-null; keys with no case fall
        // through and return null.
        switch (key.toString()){
            case "DISPLAY_NAME":
                return this.displayName;
            case "OBJECT_ID":
                return this.objectId;
            case "USER_PRINCIPAL_NAME":
                return this.upn;
            case "USER_SEQ_ID":
                return this.userId;
        }
        return null;
    }

    @Override
    public void set(Object key, Object value) {
        switch (key.toString()){
            case "DISPLAY_NAME":
                this.displayName = (String)value;
                break;
            case "OBJECT_ID":
                this.objectId = (String)value;
                break;
            case "USER_PRINCIPAL_NAME":
                this.upn = (String)value;
                break;
            case "USER_SEQ_ID":
                // The sequence id arrives as a string and is parsed, e.g. "1024" becomes 1024; a
                // non-numeric string throws NumberFormatException and a non-String value throws
                // ClassCastException.
                this.userId = Integer.parseInt((String)value);
                break;
        }

    }

    @Override
    public List<Object> getAllValues() {
        // Four entries in fixed order (display name, object id, UPN, sequence id), with nulls kept
        // for unset fields.
        List<Object> list = new ArrayList<>();
        list.add(this.displayName);
        list.add(this.objectId);
        list.add(this.upn);
        list.add(this.userId);
        return list;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }


    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * Works like the recipient lookup but against the space named "Users_" plus the account id. It
     * returns null when the space or the entry is absent.
     */
    public static User getUserObjectFor(Object key,Long accountId) throws Exception{
        CacheSpace cacheSpace = (CacheSpace) CacheUtil.getCacheProvider(CacheUtil.CacheType.USER_CACHE, "Users_"+accountId,accountId);
        if (cacheSpace != null) {
            Object userObject = cacheSpace.get(key);
            if (userObject != null) {
                return (User)userObject;
            }
        }
        return null;
    }

}
