/*
 * Supports custom organization attributes. duplicateCheck reports whether a value of a given
 * attribute type is already among rows loaded into a DataObject. showStatus turns the counts of
 * added and already-present values into one localized status message.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.text.MessageFormat;
import java.util.Iterator;

import org.apache.struts.action.Action;

public class CustomOffices extends Action{

    /**
     * Searches only the ADSMOrgAttributes rows already held in dataObj, not the database. The name
     * match follows the org-wide case-sensitivity setting; the type match uses the default.
     * Returns true as soon as any row matches.
     */
    public static Boolean duplicateCheck(DataObject dataObj,String attribValue,String colName) throws Exception{
		boolean isOrgCaseSensitiveorNot = CommonUtil.isOrgCaseSensitiveorNot();
       	Criteria criteria = new Criteria(Column.getColumn("ADSMOrgAttributes", "ORG_ATTRIB_NAME"), attribValue, 0, isOrgCaseSensitiveorNot);
                         criteria = criteria.and(new Criteria(Column.getColumn("ADSMOrgAttributes", "ORG_ATTRIB_TYPE"), colName, 0));
                         Iterator iterator = dataObj.getRows("ADSMOrgAttributes", criteria);
                         if(iterator.hasNext()){  
                                 return true;
                         }else{
                                 return false;
                         }
    }

    /**
     * Three cases: no duplicates means everything was added; some new values give an added message
     * plus an already-exists suffix; none new means everything existed. A count of 1 picks
     * singular keys with fieldValue, and any other count, 0 included, picks plural keys with
     * fieldValues. Example: newCount 2 and duplicateCount 1 give added_fields with (2,
     * fieldValues) followed by other_field_exists with fieldValue.
     */
    public static String showStatus(String fieldValues,String fieldValue,Boolean duplicateValues, int duplicateCount, int newCount, AdventNetResourceBundle rb ) throws Exception{
        String message = new String();
        if(!duplicateValues){
            if(newCount == 1){
                message = MessageFormat.format(rb.getString("admp.admin.custom.settgs.statmsg.specified_field_added"),fieldValue );
            }else{
                message = MessageFormat.format(rb.getString("admp.admin.custom.settgs.statmsg.specified_fields_added"),fieldValues );
            }
        }else if(newCount != 0){
            if(newCount == 1){
                message = MessageFormat.format(rb.getString("admp.admin.custom.settgs.statmsg.added_field"),fieldValue );
            }else{
                message = MessageFormat.format(rb.getString("admp.admin.custom.settgs.statmsg.added_fields"),newCount,fieldValues );
            }
            if(duplicateCount == 1){
                message = message +MessageFormat.format(rb.getString("admp.admin.custom.settgs.statmsg.other_field_exists"),fieldValue );
            }else{
                message = message +MessageFormat.format(rb.getString("admp.admin.custom.settgs.statmsg.other_fields_exist"),fieldValues );
            }
        }else{
            if(duplicateCount == 1){
                message = MessageFormat.format(rb.getString("admp.admin.custom.settgs.statmsg.specified_field_exists"),fieldValue );
            }else{
                message = MessageFormat.format(rb.getString("admp.admin.custom.settgs.statmsg.specified_fields_exist"),fieldValues );
            }
        }
        return message;
    }
}
