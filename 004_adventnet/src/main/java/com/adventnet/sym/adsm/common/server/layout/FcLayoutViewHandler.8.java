package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcLayoutViewHandler implements FcLayoutConstants, FcLayoutRhsConstants
{

        public static Long getExchOnlineAdditionalEmailAddressesFieldId(Long templateCategoryId, String subTabType, AdventNetResourceBundle rb) {
                SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("FcFieldToAttributes"));
                Criteria criteria = new Criteria(Column.getColumn("FcFieldToAttributes", "ATTRIB_ID"), Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"),QueryConstants.EQUAL);
                Join join =new Join("FcFieldToAttributes","ADSMAttributeDetails",criteria,Join.INNER_JOIN);
                subQuery.addJoin(join);        
                subQuery.addSelectColumn(Column.getColumn("FcFieldToAttributes","FIELD_ID"));
                // Matches the field mapped to the EmailAddresses attribute of application 3. The
                // IN subquery can match more than one field.
                Criteria subQueryCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), "EmailAddresses", QueryConstants.EQUAL);
                subQueryCrit = subQueryCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "IAMAPP_ID"),3,QueryConstants.EQUAL));
                subQuery.setCriteria(subQueryCrit);
                DerivedColumn column = new DerivedColumn("FcFieldToAttributes", subQuery);
                Criteria resultCrit = new Criteria(Column.getColumn("FcLayoutFields","FIELD_ID"), column, QueryConstants.IN);
                return getComponentFieldId(templateCategoryId, subTabType, rb, resultCrit);
        }        
        
        public static Long getExchOnlineProxyAddressesFieldId(Long templateCategoryId, String subTabType, AdventNetResourceBundle rb) {
                SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("FcFieldToAttributes"));
                Criteria criteria = new Criteria(Column.getColumn("FcFieldToAttributes", "ATTRIB_ID"), Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"),QueryConstants.EQUAL);
                Join join =new Join("FcFieldToAttributes","ADSMAttributeDetails",criteria,Join.INNER_JOIN);
                subQuery.addJoin(join);        
                subQuery.addSelectColumn(Column.getColumn("FcFieldToAttributes","FIELD_ID"));
                // Same lookup as the additional email addresses field, but for the
                // O365ProxyAddresses attribute.
                Criteria subQueryCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), "O365ProxyAddresses", QueryConstants.EQUAL);
                subQueryCrit = subQueryCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "IAMAPP_ID"),3,QueryConstants.EQUAL));
                subQuery.setCriteria(subQueryCrit);
                DerivedColumn column = new DerivedColumn("FcFieldToAttributes", subQuery);
                Criteria resultCrit = new Criteria(Column.getColumn("FcLayoutFields","FIELD_ID"), column, QueryConstants.IN);
   
                // For the user modification category the sub tab is forced to "Office365",
                // whatever the caller passed in.
                if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0){
                    subTabType="Office365";
                }

                return getComponentFieldId(templateCategoryId, subTabType, rb, resultCrit);
        }
        
        /**
         * Linear scan of every field in the container. An empty list is returned when nothing
         * matches, or from the point where iteration failed.
         */
        public static ArrayList<FcLayoutField> getFieldForComponentId(FcFormDataContainer fcFormDataContainer, int componentId) {
            ArrayList<FcLayoutField> fieldList = new ArrayList<FcLayoutField>();
            try {
                Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
                while(e.hasMoreElements()) {
                    FcLayoutField fcField = e.nextElement();
                    int currComponentId = fcField.getComponentId();
                    if(currComponentId == componentId) {
                        fieldList.add(fcField);
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            return fieldList;
        }
        
        /**
         * Returns "" when no layout row exists or the lookup fails. It may return null when
         * DOMAIN_NAME is null.
         */
        public static String getLayoutDomainName(Long layoutId){
            String domainName = "";
            try{
                Criteria criteria = new Criteria(Column.getColumn("FcLayout","LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
                DataObject dataObj =CommonUtil.getPersistence().get("FcLayout", criteria);
                Row row = dataObj.getFirstRow("FcLayout");
                domainName = (String) row.get("DOMAIN_NAME");
            }catch(Exception e){
                e.printStackTrace();
            }
            return domainName;
        }
        
        /**
         * Defaults to the RESULT_DATA rows.
         */
        public static boolean isAllLayoutsAuthorized(Long loginId, Long templateCategoryId){
            return isAllLayoutsAuthorized(loginId, templateCategoryId, false);
        }

        /**
         * When no matching row exists, getFirstRow gives no row, the exception is caught, and
         * false is returned. Unboxing a null isHDTEdit throws before the query is made, so false
         * is also returned in that case.
         */
        public static boolean isAllLayoutsAuthorized(Long loginId, Long templateCategoryId, Boolean isHDTEdit){
            boolean isAllSelected = false;
            try{
                Criteria criteria =new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL));
                if(isHDTEdit){
                    criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TYPE_OF_DATA"),DelegationUtil.USER_DATA,QueryConstants.EQUAL));
                }else{
                    criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,QueryConstants.EQUAL));
                }
                DataObject dataObj = CommonUtil.getPersistence().get("FcHDTtoAllLayoutMapping", criteria);
                Row r = dataObj.getFirstRow("FcHDTtoAllLayoutMapping");
                isAllSelected = (Boolean) r.get("IS_ALL_SELECTED");
            }catch(Exception e){
                e.printStackTrace();
            }
            return isAllSelected;
        }
        
        /**
         * This is the shape used for one object type and action with nothing selected. It has an
         * empty default id string, not "[]" as in getAuthorizedLayouts.
         */
        public static JSONObject getUncheckedLayouts(){
            JSONObject layoutListObj = new JSONObject();
            try {
                layoutListObj.put("isAllSelected", false);
                layoutListObj.put("defaultLayoutId","");
                layoutListObj.put("layoutList",new JSONArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return layoutListObj;
        }
        
        /**
         * loginId is not used. Only the user and group types get creation and modification
         * entries.
         */
        public static JSONObject getAllLayoutsUnchecked(Long loginId){
            JSONObject layoutsJSONObj = new JSONObject();
            try {
                JSONObject userLayoutsObj = new JSONObject();
                JSONObject groupLayoutsObj = new JSONObject();
                
                userLayoutsObj.put("creation", getUncheckedLayouts());
                userLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("user", userLayoutsObj);
                
                groupLayoutsObj.put("creation", getUncheckedLayouts());
                groupLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("group", groupLayoutsObj);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return layoutsJSONObj;
        }
         /**
          * loginId is not used. The dlGroup and linked types get only a creation entry. The result
          * is a JSON string, and it is "{}" if building fails.
          */
         public static String  getAllAuthorizedLayoutsUnchecked(Long loginId){
            JSONObject layoutsJSONObj = new JSONObject();
            try {
                JSONObject userLayoutsObj = new JSONObject();
                JSONObject contactLayoutsObj = new JSONObject();
                JSONObject computerLayoutsObj = new JSONObject();
                JSONObject groupLayoutsObj = new JSONObject();
                JSONObject ouLayoutsObj = new JSONObject();
                JSONObject dlGroupLayoutsObj = new JSONObject();
                JSONObject sharedLayoutsObj = new JSONObject();
                JSONObject roomLayoutsObj = new JSONObject();
                JSONObject linkedLayoutsObj = new JSONObject();
                JSONObject equipmentLayoutsObj = new JSONObject();

                userLayoutsObj.put("creation", getUncheckedLayouts());
                userLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("user", userLayoutsObj);
                
                contactLayoutsObj.put("creation", getUncheckedLayouts());
                contactLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("contact", contactLayoutsObj);

                computerLayoutsObj.put("creation", getUncheckedLayouts());
                computerLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("computer", computerLayoutsObj);
                
                ouLayoutsObj.put("creation", getUncheckedLayouts());
                ouLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("OU", ouLayoutsObj);

                groupLayoutsObj.put("creation", getUncheckedLayouts());
                groupLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("group", groupLayoutsObj);

                dlGroupLayoutsObj.put("creation", getUncheckedLayouts());
                layoutsJSONObj.put("dlGroup", dlGroupLayoutsObj);
                
                sharedLayoutsObj.put("creation", getUncheckedLayouts());
                sharedLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("shared", sharedLayoutsObj);
                
                roomLayoutsObj.put("creation", getUncheckedLayouts());
                roomLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("room", roomLayoutsObj);
                
                linkedLayoutsObj.put("creation", getUncheckedLayouts());
                layoutsJSONObj.put("linked", linkedLayoutsObj);
                
                equipmentLayoutsObj.put("creation", getUncheckedLayouts());
                equipmentLayoutsObj.put("modification", getUncheckedLayouts());
                layoutsJSONObj.put("equipment", equipmentLayoutsObj);

            } catch(Exception e) {
                e.printStackTrace();
            }
            return layoutsJSONObj.toString();
        }
        
        
        /* 
            Returns the authorized layouts for the loginId and templateCategoryId in JSON format,
            with the keys "isAllSelected", "defaultLayoutId" and "layoutList".
        */
        public static JSONObject getAuthorizedLayouts(Long loginId,Long templateCategoryId,AdventNetResourceBundle rb){
            // Layout names are included and isHDTEdit is true, so USER_DATA rows are matched.
            return getAuthorizedLayouts(loginId, templateCategoryId, rb, true);
        }

        /**
         * Layout names are always included. This Boolean overload is picked only when a Boolean
         * object, not a primitive boolean, is passed.
         */
        public static JSONObject getAuthorizedLayouts(Long loginId,Long templateCategoryId,AdventNetResourceBundle rb, Boolean isHDTEdit){
            return getAuthorizedLayouts(loginId, templateCategoryId, rb, true,isHDTEdit);

        }

        /**
         * Both layout-name and HDT-edit flags default here: isHDTEdit is false.
         */
        public static JSONObject getAuthorizedLayouts(Long loginId,Long templateCategoryId,AdventNetResourceBundle rb,boolean isLayoutNameReqrd){
        	return getAuthorizedLayouts(loginId, templateCategoryId, rb, isLayoutNameReqrd, false);
        }

        /**
         * If isHDTEdit is true, the mapping rows are matched on USER_DATA, otherwise on
         * RESULT_DATA. On any exception the partly filled object is returned, and defaultLayoutId
         * or layoutList may be missing from it.
         */
        public static JSONObject getAuthorizedLayouts(Long loginId,Long templateCategoryId,AdventNetResourceBundle rb,boolean isLayoutNameReqrd, Boolean isHDTEdit){
            JSONObject layoutListObj = new JSONObject();
            try{
                JSONArray layoutList = new JSONArray();
                Criteria criteria =new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        	criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL));
        	if(isHDTEdit){
                    criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TYPE_OF_DATA"),DelegationUtil.USER_DATA,QueryConstants.EQUAL));
        	}else{
                    criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,QueryConstants.EQUAL));
        	}
                DataObject dataObj = CommonUtil.getPersistence().get("FcHDTtoAllLayoutMapping", criteria);
                boolean isAllSelected =false;
                // With no FcHDTtoAllLayoutMapping row, isAllSelected stays false, and the lookup
                // falls through to the per-layout mapping rows.
                if(!dataObj.isEmpty()) {
                    Row r = dataObj.getFirstRow("FcHDTtoAllLayoutMapping");
                    isAllSelected = (Boolean) r.get("IS_ALL_SELECTED");
                }
                layoutListObj.put("isAllSelected",isAllSelected);
                ArrayList defaultLayoutId = new ArrayList();
                if(!isAllSelected) {
                    Criteria crit =new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping","TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL));
                    if(isHDTEdit){
                        crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping","TYPE_OF_DATA"),DelegationUtil.USER_DATA,QueryConstants.EQUAL));
                    }else{
                        crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping","TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,QueryConstants.EQUAL));

                    }
                    // The fetch uses a null criteria, so the whole FcHDTtoLayoutMapping table is
                    // loaded, and the login, category and data-type filter in crit is applied in
                    // memory by getRows below.
                    DataObject dataObject = CommonUtil.getPersistence().get("FcHDTtoLayoutMapping", (Criteria)null);
                    Iterator it = dataObject.getRows("FcHDTtoLayoutMapping", crit);
                    while(it.hasNext()) {
                        Row row = (Row) it.next();
                        Long layoutId = (Long) row.get("LAYOUT_ID");
                        boolean isDefaultLayout = (Boolean) row.get("IS_DEFAULT_LAYOUT");
                        JSONObject layoutJSONObj = new JSONObject();
                        layoutJSONObj.put("layoutId", layoutId);
                        if(isLayoutNameReqrd){
                            layoutJSONObj.put("layoutName",getLayoutName(layoutId,rb));
                        }
                        if(isDefaultLayout) {
                            defaultLayoutId.add(layoutId);
                        }
                        layoutList.put(layoutJSONObj);
                    }
                }else{
                    Criteria crit =new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping","TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL));
                    if(isHDTEdit){
                        crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping","TYPE_OF_DATA"),DelegationUtil.USER_DATA,QueryConstants.EQUAL));
                    }else{
                        crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping","TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,QueryConstants.EQUAL));

                    }
                    // As in the other branch, the whole table is loaded and crit is applied in
                    // memory by getRows.
                    DataObject dataObject = CommonUtil.getPersistence().get("FcHDTtoLayoutMapping", (Criteria)null);
                    Iterator it = dataObject.getRows("FcHDTtoLayoutMapping", crit);
                    while(it.hasNext()) {
                        Row row = (Row) it.next();
                        // When every layout is authorized, each mapped row counts as a default
                        // layout, and the IS_DEFAULT_LAYOUT flag is not read.
                        defaultLayoutId.add((Long) row.get("LAYOUT_ID"));
                    }
                    // The layout list comes from getLayoutsForHDT, not from the mapping rows, so
                    // it can hold layouts that have no mapping row for this login.
                    ArrayList<Properties> list = getLayoutsForHDT(templateCategoryId, loginId, "All", "");
                    for(Properties prop : list) {
                        JSONObject layoutJSONObj = new JSONObject();
                        // LAYOUT_NAME is used as a resource bundle key, and the localized text is
                        // stored. This branch always sets layoutName, whatever isLayoutNameReqrd
                        // says.
                        layoutJSONObj.put("layoutName",rb.getString(prop.getProperty("LAYOUT_NAME")));
                        layoutJSONObj.put("layoutId",prop.get("LAYOUT_ID"));
                        layoutList.put(layoutJSONObj);
                    }
                }
                // The ids are written as the string form of an ArrayList, such as "[12, 15]" for
                // two ids or "[]" for none, not as a JSON array.
                layoutListObj.put("defaultLayoutId", defaultLayoutId.toString());
                layoutListObj.put("layoutList", layoutList);
            }catch(Exception e){
                e.printStackTrace();
            }
            return layoutListObj;
        }
        
        
        /* 
            Returns the authorized layouts for the loginId and templateCategoryId in JSON format.
        */
        public static JSONObject getAuthorizedLayouts(Long loginId,Long templateCategoryId,AdventNetResourceBundle rb,boolean isLayoutNameReqrd, String[] domainName){
            // This delegates with isHDTEdit set to false, so RESULT_DATA rows are matched.
            return getAuthorizedLayouts(loginId, templateCategoryId, rb, isLayoutNameReqrd, domainName, false);

        }
    
}
