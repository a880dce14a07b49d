/*
 * An ordered map of attributes keyed by id, with a second index from attribute name to id so
 * attributes can also be looked up by name.
 */
package com.calvodex.wsmfw.apf.applications.attributes;

import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.util.APFLinkedMap;
import com.calvodex.wsmfw.apf.util.ModelsInterface;

import java.util.HashMap;

import org.json.JSONArray;

public class APFAttributeList extends APFLinkedMap<Long, APFAttribute> implements ModelsInterface
{
    /**
     * Name index, kept in step with the id map by add; a later attribute with an already used name
     * overwrites the earlier mapping.
     */
    private HashMap<String, Long> nameVsId = new HashMap<>();


    /**
     * Package-private, so only classes in this package, such as the attribute loaders, create
     * lists.
     */
    APFAttributeList()
    {

    }

    public boolean add(APFAttribute aPFAttributes)
    {
        // The name is indexed only when the base map accepts the entry, so a rejected add leaves
        // both indexes untouched.
        if(super.add(aPFAttributes.getAttributeId(), aPFAttributes))
        {
            nameVsId.put(aPFAttributes.getAttributeName(), aPFAttributes.getAttributeId());
            return true;
        }
        return false;
    }

    public APFAttribute get(String attributeName)
    {
        // Resolves the name to an id first, then looks up by id in the base map.
        return super.get(nameVsId.get(attributeName));
    }

    @Override
	public JSONArray toJSON() {
		JSONArray newArray = new JSONArray();
		// Walks the entries by position, so the array follows the base map's order.
		for (int i = 0; i < super.getSize(); i++) 
		{
			newArray.put((super.get(i)).toJSON());
		}
		return newArray;
	} 
}
