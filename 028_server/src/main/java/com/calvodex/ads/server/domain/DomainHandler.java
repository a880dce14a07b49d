/*
 * Reads rows of the inherited domain table into JSON. getAllowedDomainsList fetches either every
 * row or only the rows matching one domain name, copies each row's columns into a JSONObject and
 * collects those objects in a JSONArray. The no-argument form asks for all rows.
 */
package com.calvodex.ads.server.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.server.authentication.ADSAuthenticator;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainHandler extends ADSDomainHandler {

    public static JSONArray getAllowedDomainsList(String username, String domainName) {
        JSONArray domainList = new JSONArray();
        try {
            Criteria crit = null;
            // A null domain, or one equal to ADS_AUTHENTICATION, leaves crit null, and that
            // fetches every row. username plays no part in the lookup. Errors are printed and
            // return the rows collected so far.
            if (domainName != null && !domainName.equals(ADSAuthenticator.ADS_AUTHENTICATION)) {
                crit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
            }
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, crit);
            Iterator iterator = dataObject.getRows(tableName);
            while (iterator.hasNext()) {
                JSONObject domainDetails = new JSONObject();
                Row domainRow = (Row) iterator.next();
                List<String> columns = domainRow.getColumns();
                for (String col : columns) {
                    domainDetails.put(col, domainRow.get(col));
                }
                domainList.put(domainDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainList;
    }

    public static JSONArray getAllowedDomainsList() {
        return getAllowedDomainsList(null, null);
    }
}
