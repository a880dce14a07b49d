package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers that fill report result JSON from datasets, build on-click parameter
 * objects, and gather multiple attribute values per table.
 */
public class ReportResultUtil
{

    public static void fillResult(DataSet dataSet,JSONObject result, JSONArray attributeList,AdventNetResourceBundle rb, Long loginId,ArrayList<Integer> uIValueCases,String viewOf,boolean updateUIValues)
    {
        if(attributeList!=null)
        {
            for(int i=0; i < attributeList.length(); i++) {
                try {  
                    JSONObject attributeProperties =  (JSONObject)attributeList.get(i); 
                    Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE"); 
                    Integer attributeId =(Integer) attributeProperties.get("ATTRIB_ID");
                    // For a non-default view, the attribute named by viewOf is preset to "-". A
                    // value put later in this iteration replaces it.
                    if(!viewOf.equalsIgnoreCase("default"))
                    {
                    	String ldapName =attributeProperties.get("ATTRIB_LDAP_NAME").toString();
                    	if(viewOf.equalsIgnoreCase(ldapName))
                    	{
                    	result.put(Integer.toString(attributeId), "-");
                    	}

                    }
                    // Relational type 1 attributes hold several values per object and are filled
                    // by getMultipleValues instead.
                    if(relationalType != 1)
                    {	
                        String columnName =(String)attributeProperties.get("ATTRIB_COLUMN_NAME");      
                        // Attribute 6058 is read from the WMI_NAME column whatever its configured
                        // column name.
                        if(attributeId.equals(6058)) {
                                columnName="WMI_NAME";
                            }
                        if(columnName.equalsIgnoreCase("NTFS_PERMISSION"))
                        {
                            continue;
                        }
                        if(attributeId.intValue()== 74221)
                        {               
                            Properties obj = new Properties();
                            obj =ReplicationUtil.getReplicationResultMessage(dataSet); 
                            result.put(Integer.toString(attributeId), obj.get("errText"));
                            // Besides the attribute's own text, the replication icon is written
                            // under the fixed key errorType, shared by the whole row.
                            result.put("errorType", obj.get("icon"));
                            
                            continue;
                        }
                        if(attributeId.intValue()== 74211 || attributeId.intValue()== 74212)
                        {
                            Long timeObj = (Long)dataSet.getValue(columnName); 
                            String attrVal="";
                            if(timeObj !=null)
                            {
                                // 74211 and 74212 hold file times; a null time gives an empty
                                // string rather than "-".
                                attrVal= DateTimeUtil.getDateFromFileTime((Long)timeObj,loginId);
                            }  

                            result.put(Integer.toString(attributeId), attrVal);              
                            continue;
                        }
                
                        if(attributeId.intValue()== 1255)
                        {
                            boolean isLocked = UserHandler.getLockoutStatus(dataSet);
                            String lockoutStatus =  rb.getString("admp.reports.user.customized_column_values.Not_Locked");
                            if(isLocked){
                                lockoutStatus =  rb.getString("report.user.account_status.locked");
                            }
                            result.put(Integer.toString(attributeId), lockoutStatus);
                            continue;
                        }
                        if(attributeId.equals(17006) || attributeId.equals(17008) || attributeId.equals(17080) ||
                           attributeId.equals(17439) || attributeId.equals(17440) || attributeId.equals(17441) ||
                           attributeId.equals(17442) ||  attributeId.equals(17443) || attributeId.equals(17444))
                        {
                            
                            // A null value makes the unboxing in the check below throw; the catch
                            // then leaves this attribute out of result and moves on to the next.
                            Boolean isTrue = (Boolean)dataSet.getValue(columnName);// No I18N
                            String value = rb.getString("admp.mgmt.fc_layout_common.text_true"); // No I18N
                            if(!isTrue)
                            {
                                value = rb.getString("admp.mgmt.fc_layout_common.text_false"); // No I18N
                            }
                            result.put(Integer.toString(attributeId), value);
                        }
                        else
                        {
                        if(dataSet.getValue(columnName)!=null){
                        	Object obj =dataSet.getValue(columnName);                    	 
                            if(columnName.equalsIgnoreCase("PHOTO_FILE") || columnName.equalsIgnoreCase("THUMBNAIL_LOGO") || columnName.equalsIgnoreCase("JPEG_PHOTO")  || columnName.equalsIgnoreCase("PHOTO_ATTR"))   {
                            	 result.put(Integer.toString(attributeId), URLEncoder.encode((String)obj)); //No I18N
                            }
                            else if (columnName.equalsIgnoreCase("MS_EXCH_WHEN_MAILBOX_CREATED")  || columnName.equalsIgnoreCase("MS_EXCH_LITIGATION_HOLD_DATE"))   {
                                // A stored 0 means no date and is shown as "0" instead of being
                                // converted.
                                String attrVal = obj.toString().equals("0")?obj.toString():DateTimeUtil.getDateFromFileTime((Long)obj,loginId);
                            	 result.put(Integer.toString(attributeId), attrVal); //No I18N
                            }
                                               
                            else
                            {                      
                            result.put(Integer.toString(attributeId), obj);
                            }
                            if(updateUIValues){
                            // This replaces whatever was put above. uIValueCases is indexed by the
                            // attribute's position, so it must be at least as long as
                            // attributeList and in the same order.
                            result.put(Integer.toString(attributeId), ListenerUtil.getUICustomizedValues(obj,uIValueCases.get(i),loginId,rb));
                        }
                        }
                        else if(dataSet.getValue(columnName)==null && columnName.equalsIgnoreCase("BITLOCKER_STATUS"))
                        {
                            result.put(Integer.toString(attributeId),  "admp.reports.user.customized_column_values.Disabled");
                        }
                        else
                        {
                            fillDefaultValue(attributeId,columnName,result,rb);
                        }
                    }
                }
            } 
                catch (Exception e) { 
                    e.printStackTrace();
                }    
            }
        }                        
    }
    
    /**
     * Builds ONCLICK_PARAMS keyed by column name, not attribute id. Nothing is written when
     * attributeList is null or empty.
     */
    public static void fillonClickParams(DataSet dataSet,JSONObject result, JSONArray attributeList,AdventNetResourceBundle rb, Long loginId,String action,String tableKey)
    {
        try {
            if(attributeList!=null && attributeList.length()>0) {
                JSONObject onClickParams = new JSONObject(); 
                if(dataSet.getValue(tableKey)!=null)
                {
                    Object uniqueValue = dataSet.getValue(tableKey);   
                    // Case 1 is used for every value here, unlike fillResult, which takes the case
                    // per attribute.
                    onClickParams.put(tableKey, ListenerUtil.getUICustomizedValues(uniqueValue,1,loginId,rb)); 
                }
                for(int i=0; i < attributeList.length(); i++) {
                    try {  
                        JSONObject attributeProperties =  (JSONObject)attributeList.get(i); 
                        Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE"); 
                        if(relationalType != 1)
                        { 
                            String columnName =(String)attributeProperties.get("ATTRIB_COLUMN_NAME");                                         
                            if(dataSet.getValue(columnName)!=null){
                                Object obj =dataSet.getValue(columnName);                        
                                onClickParams.put(columnName, ListenerUtil.getUICustomizedValues(obj,1,loginId,rb));    
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace(); 
                    } 
                }
	         // ACTION is added last, so a column that happens to be named ACTION is overwritten.
	         onClickParams.put("ACTION", action); 
                result.put("ONCLICK_PARAMS", onClickParams);
            }          
        } catch (Exception e) {
            e.printStackTrace(); 
        }
    }
    
    /**
     * Legacy variant for Properties attribute lists. A null column value leaves the key absent
     * instead of putting a default.
     */
    public static void fillResult(DataSet dataSet,JSONObject result, ArrayList attributeList) {
        if(attributeList!=null)
        {
            for(int i=0; i < attributeList.size(); i++) {
                try {  
                    Properties attributeProperties =  (Properties)attributeList.get(i); 
                    Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");                        
                    if(relationalType != 1)
                    {
                        String columnName =(String)attributeProperties.get("ATTRIB_COLUMN_NAME");
                        Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");                
                        if(dataSet.getValue(columnName)!=null){
                            Object obj =dataSet.getValue(columnName);                        
                            // This overload picks the UI formatting by attribute id.
                            result.put(Integer.toString(attributeId), ListenerUtil.getUICustomizedValues(attributeId,obj));
                        }  
                    }                        
                } catch (Exception e) {
                    e.printStackTrace(); 
                } 
            }
        } 
    }
    
    /**
     * Copies values already placed in result by fillResult, so it must run after it.
     */
    public static void fillOnClickProp(ArrayList onClickTextAttributeList,JSONObject result)
    {
        fillOnClickProp(onClickTextAttributeList,result,null);
    }
    
    public static void fillOnClickProp(ArrayList onClickTextAttributeList,JSONObject result,String tableKey)
    {
        try {
            JSONObject onClickProp = new JSONObject();
            // org.json's get throws when the key is missing, so a tableKey absent from result
            // skips the whole method and ONCLICK_PARAMS is not set.
            if(tableKey!=null && result.get(tableKey)!=null) {
                 Object uniqueValue = result.get(tableKey); 
                 onClickProp.put(tableKey,uniqueValue);
             }
            if(onClickTextAttributeList!=null) {
                if(tableKey!=null) {
                    onClickProp.put(tableKey,(Object)result.get(tableKey));
                }
                for(int i=0;i<onClickTextAttributeList.size();i++)
                {
                    Properties attribProp =(Properties) onClickTextAttributeList.get(i);
                    Integer attribId=(Integer) attribProp.get("ATTRIB_ID");             
                    // Each value must already be a String in result; a missing id or a non-String
                    // value throws and ONCLICK_PARAMS is not written at all.
                    onClickProp.put(((String)attribProp.get("ATTRIB_COLUMN_NAME")), (String)result.get(Integer.toString(attribId)));
                }
            }       
            result.put("ONCLICK_PARAMS", onClickProp);             
        } catch (Exception e) {
            e.printStackTrace(); 
        }
    }
    
    public static void fillOnClickProp(JSONArray onClickTextAttributeList,JSONObject result)
    {
        fillOnClickProp(onClickTextAttributeList,result,null);
    }
    
    public static void fillOnClickProp(JSONArray onClickTextAttributeList,JSONObject result,ArrayList selecedDomainlist)
    {
        try {
            JSONObject onClickProp = new JSONObject(); 
            if(onClickTextAttributeList!=null) {
                for(int i=0;i<onClickTextAttributeList.length();i++)
                {
                    JSONObject attribProp =onClickTextAttributeList.getJSONObject(i);
                    if(selecedDomainlist!=null && !selecedDomainlist.isEmpty()){
                         Integer attribId=(Integer) attribProp.get("ATTRIB_ID");
                         String attribute = (String)result.get(Integer.toString(attribId));
                         String attributeColumnName = (String)attribProp.get("ATTRIB_COLUMN_NAME");
                         // A BUILTIN distinguished name is replaced by the first selected domain.
                         // Other attributes, or a null or empty domain list, pass the result value
                         // through unchanged.
                         if(attribute.equalsIgnoreCase("BUILTIN") && attributeColumnName.equalsIgnoreCase("distinguished_name")){
                             attribute = (String)selecedDomainlist.get(0);
                         }
                         onClickProp.put(attributeColumnName,attribute);
                 } else {
                        Integer attribId=(Integer) attribProp.get("ATTRIB_ID");
                        onClickProp.put(((String)attribProp.get("ATTRIB_COLUMN_NAME")), (String)result.get(Integer.toString(attribId)));
                     }
                }
            }      
            // Reached only if every listed attribute was found in result as a String; otherwise
            // the catch leaves ONCLICK_PARAMS unset.
            result.put("ONCLICK_PARAMS", onClickProp);               
        } catch (Exception e) {
            e.printStackTrace(); 
        }
    }
    
    public static void getMultipleValues(JSONArray attributeList, JSONObject multipleValuesSids, String tableKey, Criteria criteria)
    {
        try {
            ArrayList checkList = new ArrayList();
            for(int i=0;i<attributeList.length();i++){                
                JSONObject attributeProp = attributeList.getJSONObject(i);
                Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE"); 
                // Relational type 0 is the single-valued case that fillResult reads straight from
                // the dataset; only the other types are gathered here.
                if(relationalType.equals(new Integer(0)))   continue;
                String tableName = attributeProp.getString("TABLE_NAME");
                String columnName = attributeProp.getString("ATTRIB_COLUMN_NAME");
                Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");   
                // Each table is queried once for all of its attributes. Member-of tables,
                // ADSMGroupMembers and attributes without a table are left to other code.
                if(checkList.contains(tableName)  || LinkedAttributesUtil.MEMBEROF_TABLES.contains(tableName) || tableName.equalsIgnoreCase("ADSMGroupMembers")  || tableName.length() == 0)
                {
                    continue;
                }
                ArrayList tableValues = new ArrayList();
                String tempTableKey=tableKey;
                // RECOVERY_PASSWORDS is read from ADSMBitlockerGeneralDetails, matched on
                // COMPUTER_UNIQUE_ID rather than tableKey. Only its RECOVERY_PASSWORD column is
                // collected, so getTableAttributes is not consulted.
                if(columnName.equalsIgnoreCase("RECOVERY_PASSWORDS")) {
                    Properties p = new Properties();
			        p.put("ATTRIB_ID", attributeId);
			        p.put("COLUMN_NAME", "RECOVERY_PASSWORD"); // No I18N
			        tableValues.add(p);
                    tempTableKey="COMPUTER_UNIQUE_ID";
                    tableName = "ADSMBitlockerGeneralDetails";
                } else {
                    tableValues = getTableAttributes(attributeList,tableName);
                }                        
                SelectQuery sq = new SelectQueryImpl(new Table(tableName));                    
                // All keys of multipleValuesSids go into one IN list, so a single query per table
                // covers every object in the result.
                Object[] guids = new Object[multipleValuesSids.length()];
                Iterator iterator = multipleValuesSids.keys();
                int j=0;
                while (iterator.hasNext()) {
                  guids[j++]=(iterator.next());
                }
                Criteria crit = null;
                if(criteria==null)
                {
                crit =  new Criteria(new Column(tableName,tempTableKey), guids,QueryConstants.IN);
                }
                else                
                {
                    // Each table's IN criterion is combined with the caller's criteria.
                    crit = criteria.and( new Criteria(new Column(tableName,tempTableKey), guids,QueryConstants.IN));    
                }
                if(columnName.equalsIgnoreCase("RECOVERY_PASSWORDS")) {
                    // This narrows recovery passwords to rows with IS_DELETED equal to 1.
                    crit=crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1,QueryConstants.EQUAL));
                }
                sq.setCriteria(crit);            
                sq.addSelectColumn(new Column(tableName, "*"));
                DataObject dataObj = CommonUtil.getPersistence().get(sq);                       
                if(!dataObj.isEmpty()){
                    Iterator it = dataObj.getRows(tableName);
                    while(it.hasNext())
                    {
                         Row r = (Row)it.next();
                         Object obj = r.get(tempTableKey);
                         String s = obj.toString();
                         // The row's key must match a key of multipleValuesSids exactly after
                         // toString(), or getJSONObject throws and the outer catch abandons every
                         // table not yet processed.
                         JSONObject attributeIds = multipleValuesSids.getJSONObject(s);
                         for(int k = 0;k<tableValues.size();k++)
                         {
                             Properties props = (Properties)tableValues.get(k);
                             // Each attribute of this table gets an entry under its id inside the
                             // object's JSON. Values from later rows of the same object are
                             // appended to the entry already there.
                             String attribIdStr = Integer.toString( ((Integer)props.get("ATTRIB_ID")).intValue());
                             JSONObject values = new JSONObject();
                             values.put("isMoreLinkExists", false);
                             values.put("valuesList", new JSONArray());
                             values.put("valuesStr", "");
                             if(attributeIds.has(attribIdStr))
                             {
                                 values = attributeIds.getJSONObject(attribIdStr);
                             }
                             String value = (String)r.get((String)props.get("COLUMN_NAME"));
							 if(value == null || value.equalsIgnoreCase(""))
							 {
							     // An empty or null column becomes "-" and counts as a value here,
							     // unlike the Hashtable overload, which drops it.
							     value = "-"; // No I18N
							 }
							 else if(attribIdStr.equalsIgnoreCase("2031"))
							 {
							     value = StrUtil.getCanonicalFormDN(value);
							 }
                             JSONArray valuesList = values.getJSONArray("valuesList");
                             // Only the first five values are joined into valuesStr with "; ".
                             // Later ones set isMoreLinkExists but are still appended to
                             // valuesList and counted. For values a to f: valuesStr "a; b; c; d;
                             // e", valuesCount 6, isMoreLinkExists true.
                             if(valuesList.length()<5)
                             {
                                 String valuesStr = values.getString("valuesStr");
                                 if(valuesStr.equalsIgnoreCase(""))
                                 {
                                     valuesStr = value;
                                 }
                                 else
                                 {
                                     valuesStr += "; "+value;
                                 }
                                 values.put("valuesStr", valuesStr);
                             }
                             else
                             {
                                 values.put("isMoreLinkExists",true);
                             }
                             valuesList.put(value);
                             values.put("valuesList", valuesList);
                             values.put("valuesCount", valuesList.length());
                             attributeIds.put(attribIdStr, values);
                         }                       
                     }
                }
                // The table name is recorded after any rewrite above, so for recovery passwords
                // the rewritten table is marked done, not the attribute's own table.
                checkList.add(tableName);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void getMultipleValues(JSONArray attributeList, JSONObject multipleValuesSids, String tableKey, Criteria criteria,Hashtable guidVsTablekey)
    {
        try {
            ArrayList checkList = new ArrayList();
            for(int i=0;i<attributeList.length();i++){                
                JSONObject attributeProp = attributeList.getJSONObject(i);
                Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE"); 
                if(relationalType.equals(new Integer(0)))   continue;
                String tableName = attributeProp.getString("TABLE_NAME");
                String columnName = attributeProp.getString("ATTRIB_COLUMN_NAME");
                Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");
                // Unlike the other overload, an empty table name is not skipped here.
                if(checkList.contains(tableName)  || LinkedAttributesUtil.MEMBEROF_TABLES.contains(tableName) || tableName.equalsIgnoreCase("ADSMGroupMembers"))
                {
                    continue;
                }
                ArrayList tableValues = getTableAttributes(attributeList, tableName);
                SelectQuery sq = new SelectQueryImpl( new Table(tableName)); 
                Object[] guids = new Object[guidVsTablekey.size()];                                    
                int j=0;
                for( Enumeration e = guidVsTablekey.keys(); e.hasMoreElements() ; )
                {
                    guids[j] = e.nextElement();
                    j++;
                }
                Criteria crit = null;
                if (criteria == null){
                crit = new Criteria(Column.getColumn(tableName,"OBJECT_GUID"),guids, QueryConstants.IN);
                }
                else {
                	crit = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_GUID"),guids, QueryConstants.IN));//NO I18N
                }
                sq.setCriteria(crit);
                sq.addSelectColumn(Column.getColumn(tableName,"*")); 
                DataObject dataObj = CommonUtil.getPersistence().get(sq);                       
                if(!dataObj.isEmpty()){
                    Iterator it = dataObj.getRows(tableName);
                    while(it.hasNext())
                    {
                         Row r = (Row)it.next();
                         String s = (String) r.get("OBJECT_GUID");
                         // Rows carry only OBJECT_GUID. guidVsTablekey maps it back to the table
                         // key under which multipleValuesSids holds the object's JSON.
                         JSONObject attributeIds = multipleValuesSids.getJSONObject(String.valueOf(guidVsTablekey.get(s)));
                         for(int k = 0;k<tableValues.size();k++)
                         {
                             Properties props = (Properties)tableValues.get(k);
                             String attribIdStr = Integer.toString( ((Integer)props.get("ATTRIB_ID")).intValue());
                             JSONObject values = new JSONObject();
                             values.put("isMoreLinkExists", false);
                             values.put("valuesList", new JSONArray());
                             values.put("valuesStr", "");
                             if(attributeIds.has(attribIdStr))
                             {
                                 values = attributeIds.getJSONObject(attribIdStr);
                             }
                             // Empty and null values are left out entirely, so an object with no
                             // values gets no entry and no valuesCount is kept here.
                             String value = (String)r.get((String)props.get("COLUMN_NAME"));
                             // Empty values are skipped
                             if(value == null || value.equalsIgnoreCase(""))
                             {

                             }
                             else 
                             {
                                 if(attribIdStr.equalsIgnoreCase("2031"))
                                 {
                                     value = StrUtil.getCanonicalFormDN(value);
                                 }
    	                         JSONArray valuesList = values.getJSONArray("valuesList");
                                 if(valuesList.length()<5)
                                 {
                                     String valuesStr = values.getString("valuesStr");
                                     if(valuesStr.equalsIgnoreCase(""))
                                     {
                                         valuesStr = value;
                                     }
                                     else
                                     {
                                         valuesStr += "; "+value;
                                     }
                                    values.put("valuesStr", valuesStr);
                                 }
                                 else
                                 {
                                     values.put("isMoreLinkExists",true);
                                 }
                                 valuesList.put(value);
                                 values.put("valuesList", valuesList);
                                 // TABLE_NAME and COLUMN_NAME describe the attribute whose turn
                                 // triggered this table's query. OBJECT_GUID is overwritten by the
                                 // latest matching row.
                                 values.put("TABLE_NAME", tableName);
                                 values.put("COLUMN_NAME", columnName);
                                 values.put("OBJECT_GUID", s);
                                 attributeIds.put(attribIdStr, values);
                             }
                         }		
                     }
                }
                checkList.add(tableName);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Returns one Properties (ATTRIB_ID, COLUMN_NAME) per attribute in attributeList stored in
     * tableName, in the order the database returns them. On any failure it returns what was
     * collected so far, possibly an empty list.
     */
    public static ArrayList getTableAttributes(JSONArray attributeList, String tableName)
    {
        ArrayList tableValues = new ArrayList();
        try
        {
        	ArrayList<Integer> attribList  =  new ArrayList<Integer>();
        	for(int i = 0; i<attributeList.length(); i++)
        	{
        		JSONObject attribProp =attributeList.getJSONObject(i);
                // Ids are collected from the whole list. The query below keeps only those whose
                // attribute details name tableName.
                Integer attribId = attribProp.getInt("ATTRIB_ID");
                attribList.add(attribId);
        	}
	   	    Integer[] attribIds = new Integer[attribList.size()];
	   	    attribIds = attribList.toArray(attribIds);
            String baseTable ="ADSMAttributeDetails";
            SelectQueryImpl sq = new SelectQueryImpl(new Table(baseTable));
            sq.addSelectColumn(Column.getColumn(baseTable,"*"));
            Criteria c = new Criteria(Column.getColumn(baseTable, "TABLE_NAME"), tableName, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn(baseTable, "ATTRIB_ID"),attribIds, QueryConstants.IN));
            sq.setCriteria(c);
            DataObject obj = CommonUtil.getPersistence().get(sq);
             if(!obj.isEmpty()){
                Iterator it = obj.getRows(baseTable);
                while(it.hasNext())
                {
                    Row r = (Row)it.next();
                    Properties p = new Properties();
                    p.put("ATTRIB_ID", (Integer)r.get("ATTRIB_ID"));
                    p.put("COLUMN_NAME", (String)r.get("ATTRIB_COLUMN_NAME"));
                    tableValues.add(p);
                }
             }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return tableValues;
    }


}
