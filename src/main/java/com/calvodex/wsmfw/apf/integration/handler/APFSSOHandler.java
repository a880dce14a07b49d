package com.calvodex.wsmfw.apf.integration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This handler class reads SSO response attribute mappings
 */
public class APFSSOHandler {

    private static final Logger LOGGER = Logger.getLogger(APFSSOHandler.class.getName());

    /**
     * Both tables are scanned in this order, and their matches are appended to one list.
     */
    private static String[] ssoResponseTableNames = new String[]{"APFSAMLResponseAttributeMapping", "APFOAuthClaimAttributeMapping"};
    /**
     * This method will fetch the naming format ids used in the SAML and OAuth response attribute mappings
     * @param namingFormatIdList List of all the naming format id
     * @return Used naming format id
     */
    public static ArrayList<Long> getNamingFormatsUsedInSSO (ArrayList<Long> namingFormatIdList){

        ArrayList<Long> namingFormatIds = new ArrayList<Long>();
        try{
            for (String ssoResponseTableName: ssoResponseTableNames) {

                Criteria criteria = new Criteria(Column.getColumn(ssoResponseTableName, "ATTRIBUTE_ID"),
                        namingFormatIdList.toArray(), 8);
                DataObject formatDO = CommonUtil.getPersistence().get(ssoResponseTableName, criteria);
                Iterator<Row> formatRows = formatDO.getRows(ssoResponseTableName);

                while (formatRows.hasNext()) {
                    Row formatRow = formatRows.next();
                    Long attributeId = (Long) formatRow.get("ATTRIBUTE_ID");
                    // This repeats the criteria filter in memory, so only ids from the given list
                    // are returned.
                    if (namingFormatIdList.contains(attributeId)) {
                        namingFormatIds.add(attributeId);
                    }
                }
            }
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while getting used naming format id :: "+ e.getMessage(), e);
        }
        return namingFormatIds;
    }
}
