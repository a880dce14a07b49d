/*
 * Helpers for requester data: one adds rows that select all layouts of six template categories for
 * a login, and the other checks whether a requester role mapping exists for a login and type of
 * data.
 */
package com.adventnet.sym.adsm.common.server.delegation.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

public class RequesterDataHandler {


    /**
     * Only adds rows to dataObject, so the caller must persist it. One row per category (user,
     * group, contact and computer creation, user and group modification) goes into tableName, with
     * the login in columnName. TYPE_OF_DATA is left unset when typeOfData is null.
     */
    public static void associateFcLayoutMapping(Object loginId, String tableName,String columnName,DataObject dataObject,Integer typeOfData) throws Exception{
        Long[] templateCategoryIds = {FcExecuteActionConstants.userCreationTemplateCategoryId,FcExecuteActionConstants.userModificationTemplateCategoryId,FcExecuteActionConstants.groupCreationTemplateCategoryId,FcExecuteActionConstants.groupModificationTemplateCategoryId,
                FcExecuteActionConstants.contactCreationTemplateCategoryId,FcExecuteActionConstants.computerCreationTemplateCategoryId};

        Row allLayoutRow;
        for(Long templateCategoryId : templateCategoryIds){
            allLayoutRow=new Row(tableName);
            allLayoutRow.set(columnName,loginId);
            allLayoutRow.set("TEMPLATE_CATEGORY_ID",templateCategoryId);
            allLayoutRow.set("IS_ALL_SELECTED",true);
            if(typeOfData!=null) {
                allLayoutRow.set("TYPE_OF_DATA",typeOfData);
            }
            dataObject.addRow(allLayoutRow);
        }

    }

    /**
     * Defaults to true, so a failed lookup also reports the data as available. The result is false
     * only when the query succeeds and finds no row.
     */
    public static boolean isTypeDataAvailableForRequester(Long loginId,Integer typeOfData){
        boolean isTypeDataAvailable = true;
        try{
            Criteria criteria = new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPRequesterRoleMapping",criteria);
            if(dataObject.isEmpty()){
                isTypeDataAvailable = false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isTypeDataAvailable;
    }
}
