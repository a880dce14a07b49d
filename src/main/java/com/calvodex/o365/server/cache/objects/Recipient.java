/*
 * Holds one mail recipient's attributes as strings, readable and writable by string key names or
 * by ordinary getters and setters. The two kinds of access share the same ten fields. getAllValues
 * exports the fields in a fixed order. The static getRecipientFor looks a recipient up in the
 * per-account recipient cache space, which stores these objects under caller-chosen keys.
 */
package com.calvodex.o365.server.cache.objects;

import com.calvodex.o365.server.cache.CacheSpace;
import com.calvodex.o365.server.cache.CacheUtil;

import java.util.ArrayList;
import java.util.List;

public class Recipient extends AbstractCacheObject<String> {
    String displayName;
    String guid;
    String objectId;
    String emailID;
    String identity;
    String exguid;
    String recipientType;
    String recipientTypeDetails;
    String proxyAddresses;
    String alias;

    @Override
    public String get(Object key) {
        // Compares with the constant on the left, so a null or non-string key matches no branch
        // and the method returns null instead of throwing.
        if ("DISPLAY_NAME".equals(key)) {
            return this.displayName;
        } else if ("GUID".equals(key)) {
            return this.guid;
        } else if ("OBJECT_ID".equals(key)) {
            return this.objectId;
        } else if ("PRIMARY_SMTP_ADDRESS".equals(key)) {
            return this.emailID;
        } else if("EX_GUID".equals(key)){
            return this.exguid;
        } else if("IDENTITY".equals(key)){
            return this.identity;
        } else if ("RECIPIENT_TYPE".equals(key)) {
            return this.recipientType;
        } else if ("RECIPIENT_TYPE_DETAILS".equals(key)) {
            return this.recipientTypeDetails;
        } else if ("EMAIL_ADDRESSES".equals(key)) {
            return this.proxyAddresses;
        } else if ("ALIAS".equals(key)) {
            return this.alias;
        }
        // An unrecognised key, for example "MAIL", also yields null, so null here cannot tell an
        // unknown key from an unset field.
        return null;
    }

    @Override
    public void set(Object key, String value) {
        if ("DISPLAY_NAME".equals(key)) {
            this.displayName = value;
        } else if ("GUID".equals(key)) {
            this.guid = value;
        } else if("EX_GUID".equals(key)){
            this.exguid = value;
        } else if("IDENTITY".equals(key)){
            this.identity = value;
        } else if ("OBJECT_ID".equals(key)) {
            this.objectId = value;
        } else if ("PRIMARY_SMTP_ADDRESS".equals(key)) {
            this.emailID = value;
        } else if ("RECIPIENT_TYPE".equals(key)) {
            this.recipientType = value;
        } else if ("RECIPIENT_TYPE_DETAILS".equals(key)) {
            this.recipientTypeDetails = value;
        } else if ("EMAIL_ADDRESSES".equals(key)) {
            this.proxyAddresses = value;
        } else if ("ALIAS".equals(key)) {
            this.alias = value;
        }
    }

    @Override
    public List<String> getAllValues() {
        // The order of this list is fixed and differs from the branch order in get and set:
        // display name, guid, object id, primary SMTP address, identity, ex guid, type, type
        // details, email addresses, alias.
        List list=new ArrayList();
        // Unset fields are added as null, so the list always has ten entries and positions stay
        // stable for consumers.
        list.add(this.displayName);
        list.add(this.guid);
        list.add(this.objectId);
        list.add(this.emailID);
        list.add(this.identity);
        list.add(this.exguid);
        list.add(this.recipientType);
        list.add(this.recipientTypeDetails);
        list.add(this.proxyAddresses);
        list.add(this.alias);
        return list;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getEmailID() {
        return emailID;
    }

    public void setEmailID(String emailID) {
        this.emailID = emailID;
    }

    public String getRecipientType() {
        return recipientType;
    }

    public void setRecipientType(String recipientType) {
        this.recipientType = recipientType;
    }

    public String getRecipientTypeDetails() {
        return recipientTypeDetails;
    }

    public String getProxyAddresses() {return proxyAddresses;}

    public String getAlias() {return alias;}

    public void setRecipientTypeDetails(String recipientTypeDetails) {
        this.recipientTypeDetails = recipientTypeDetails;
    }

    /**
     * The cache space is named "Recipients_" plus the account id, e.g. "Recipients_7" for account
     * 7. The method returns null when that space is unavailable or holds nothing under the key. A
     * stored value that is not a Recipient makes the cast throw ClassCastException.
     */
    public static Recipient getRecipientFor(Object key,Long accountId) throws Exception{
        CacheSpace cacheSpace = (CacheSpace) CacheUtil.getCacheProvider(CacheUtil.CacheType.RECIPIENTS_CACHE, "Recipients_"+accountId,accountId);
        if (cacheSpace != null) {
            Object recipients = cacheSpace.get(key);
            if (recipients != null) {
                return (Recipient)recipients;
            }
        }
        return null;
    }

}
