/*
 * Turns DataSet rows into Recipient objects stored in an IndexedDiskCache and registers lookup
 * values for each recipient's slot. makeObject reserves a new slot. modifyObject first removes the
 * recipient's old lookup entries, then finds its slot through its GUID and re-indexes the new
 * values at that slot. The primary address and each "smtp:" alias are indexed in lowercase; other
 * fields listed in indexedFields are indexed as read.
 */
package com.calvodex.o365.server.cache;

import com.adventnet.ds.query.DataSet;
import com.calvodex.o365.server.cache.objects.AbstractCacheObject;
import com.calvodex.o365.server.cache.objects.Recipient;

import java.util.List;

public class RecipientsCacheBuilder extends CacheFactory.Builder
{
    RecipientsCacheBuilder(List<String> fields, List<String> indexedFields)
    {
        super(fields, indexedFields);
    }

    @Override
    protected AbstractCacheObject makeObject(DataSet ds, Cache cache) throws Exception
    {
        // The cache must be an IndexedDiskCache; any other type makes this cast throw
        // ClassCastException.
        IndexedDiskCache indexedDiskCache= (IndexedDiskCache) cache;
        // The slot is reserved before any field is read, and it receives every index entry and the
        // finished object.
        int index= indexedDiskCache.getNextIndex();

        Recipient recipient = new Recipient();
        for (String field : fields)
        {
            String value = ds.getAsString(field);
            // Null fields are neither set on the recipient nor indexed.
            if (value != null)
            {
                // The primary address is indexed in lowercase even if it is not listed in
                // indexedFields, so lookups must lowercase it too.
                if (field.equalsIgnoreCase("PRIMARY_SMTP_ADDRESS")) {
                    indexedDiskCache.indexField(index,value.toLowerCase());
                }
                else if (field.equalsIgnoreCase("EMAIL_ADDRESSES"))
                {
                    StringBuilder emailAddressesBuilder = new StringBuilder();
                    // Example: "SMTP:a@x smtp:b@x X500:c" keeps only "b@x", stored as "b@x," and
                    // indexed as "b@x". startsWith is case-sensitive, so the uppercase "SMTP:"
                    // entry is skipped.
                    String[] aliases = value.split(" ");
                    for (int i = 0; i < aliases.length; i++)
                    {
                        if(aliases[i].startsWith("smtp:"))
                        {
                            String alias = aliases[i].substring(5);
                            emailAddressesBuilder.append(alias);
                            emailAddressesBuilder.append(",");
                            indexedDiskCache.indexField(index,alias.toLowerCase());
                        }
                    }
                    value = emailAddressesBuilder.toString();
                } else if (indexedFields.contains(field)) {
                    // Other indexed fields keep their case, so lookups on them must match it
                    // exactly.
                    indexedDiskCache.indexField(index,value);
                }
                recipient.set(field, value);
            }
        }
        indexedDiskCache.setObject(index, recipient);
        return recipient;
    }

    @Override
    protected void modifyObject(DataSet ds, AbstractCacheObject abstractCacheObject, Cache cache) throws Exception
    {
        IndexedDiskCache indexedDiskCache= (IndexedDiskCache) cache;
        Recipient recipient = (Recipient) abstractCacheObject;

        for (String indexedField : indexedFields)
        {
            // A field the recipient never had was never indexed, so there is nothing to remove.
            if(recipient.get(indexedField)==null)
            {
                continue;
            }
            // Old entries are removed by their stored values, the primary address in lowercase as
            // it was indexed. GUID entries stay because the slot lookup below calls getIndex on
            // getGuid, which throws if that value is not indexed.
            if (indexedField.equalsIgnoreCase("PRIMARY_SMTP_ADDRESS"))
            {
                indexedDiskCache.removeIndex(recipient.getEmailID().toLowerCase());
            }
            else if(!indexedField.equalsIgnoreCase("GUID"))
            {
                indexedDiskCache.removeIndex(recipient.get(indexedField));
            }

        }
        // The aliases are indexed even though EMAIL_ADDRESSES is not an indexed field, so they are
        // dropped here. Splitting the trailing-comma list "b@x," gives just ["b@x"], because Java
        // drops trailing empty strings.
        if (recipient.getProxyAddresses() != null)
        {
            String[] emailAliases = recipient.getProxyAddresses().split(",");
            for (String alias : emailAliases)
            {
                indexedDiskCache.removeIndex(alias.toLowerCase());
            }
        }
        // The slot is reused, so the new index entries and the updated object land at the same
        // position as before.
        int index = indexedDiskCache.getIndex(recipient.getGuid());
        for (String field : fields)
        {
            String value = ds.getAsString(field);
            // A field that is null in the new row keeps its old value on the recipient. Its index
            // entry was removed above, though, so lookups by that value no longer find the
            // recipient.
            if (value != null)
            {
                if (field.equalsIgnoreCase("EMAIL_ADDRESSES")) {
                    StringBuilder emailAddressesBuilder = new StringBuilder();
                    String[] aliases = value.split(" ");
                    for (int i = 0; i < aliases.length; i++) {
                        if (aliases[i].startsWith("smtp:")) {
                            String alias = aliases[i].substring(5);
                            emailAddressesBuilder.append(alias);
                            emailAddressesBuilder.append(",");
                            indexedDiskCache.indexField(index,alias.toLowerCase());
                        }
                    }
                    value = emailAddressesBuilder.toString();
                }
                else if(field.equalsIgnoreCase("PRIMARY_SMTP_ADDRESS"))
                {
                    indexedDiskCache.indexField(index,value.toLowerCase());
                }
                else if(indexedFields.contains(field))
                {
                    indexedDiskCache.indexField(index,value);
                }
                recipient.set(field, value);
            }
        }

        indexedDiskCache.setObject(index, recipient);
    }
}
