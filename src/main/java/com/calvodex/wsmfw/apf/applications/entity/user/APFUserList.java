/*
 * Collects users keyed by their user id and serialises them as a JSON array holding each user's
 * JSON object, in the collection's iteration order.
 */
package com.calvodex.wsmfw.apf.applications.entity.user;

import com.calvodex.wsmfw.apf.applications.entity.APFEntityList;

import java.util.Iterator;

import org.json.JSONArray;

public class APFUserList extends APFEntityList<Long, APFUser> {

    /**
     * The key is always taken from the user itself, so callers only pass the user.
     */
    @Override
    public boolean add(APFUser value) { return super.add(value.getUserID(), value); }

    public JSONArray toJSON() {
        JSONArray users = new JSONArray();

        Iterator<APFUser> iterator = iterator();
        while (iterator.hasNext()) {
            APFUser user = iterator.next();
            users.put(user.toJSON());
        }

        return users;
    }

}
