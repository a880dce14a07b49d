package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class ReportAttributeHandler {

    private Hashtable reportTableNameMap = null;
    private Hashtable tableNameAttributesMap = null,reportIdVsViewAttributesMap=null;
    private ArrayList domainList=null;
    private Object syncObj=null;
    /**
     * Counts the rows in tableName whose colName column matches sid.
     */
    public Integer getCount(String tableName,String sid,String colName){
        Connection connection=null;
        Table table=Table.getTable(tableName);
        int rowCount=0;
        DataSet dataSet=null;
        try{
            SelectQueryImpl sq=new SelectQueryImpl(table);
            Criteria crit=new Criteria(Column.getColumn(tableName,colName),sid,0);
            Column col=Column.getColumn(null,"*").count();
            sq.addSelectColumn(col);
            sq.setCriteria(crit);
            RelationalAPI relAPI=RelationalAPI.getInstance();
            connection=relAPI.getConnection();
            dataSet=relAPI.executeQuery(sq,connection);
            // A count query yields one row. On failure the method returns 0, the same as for no
            // matching rows.
            while(dataSet.next()){
                rowCount=(Integer)dataSet.getValue(1);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return rowCount;
    }
    public ArrayList getMultipleValues(String tableName,String sid,String columnName,boolean ascending,String searchPattern,String domainName,String colName){
        Connection connection=null;        
        ArrayList list=new ArrayList();
        ArrayList groupObjectGuidList = new ArrayList();
        DataSet dataSet=null;
        String VALUE = "VALUE";
        HashSet<String> allowedColumnNames = new HashSet<String>(Arrays.asList("members", "member_of", "protocol_settings", "reject_messages_from", "accept_messages_from", "send_on_behalf", "contacts_group_guid", "display_members"));
        // Requests are refused unless the table is O365UserProxyAddressesMapping or the
        // lower-cased column name is in the allowed set, and a refused request returns an empty
        // list, not an error. A new multi-valued column must be added to this set before any table
        // branch below can serve it.
        if(!(tableName.equalsIgnoreCase("O365UserProxyAddressesMapping") || allowedColumnNames.contains(columnName.toLowerCase()))){
            return list;
        }
        try{
            connection=RelationalAPI.getInstance().getConnection();
            // The identifier is tried as a user, then a group, then a contact, then a computer,
            // and the first cache hit wins. If none match, uniqueId stays null and is passed to
            // the link queries as is.
            Long uniqueId=ObjectUVHCache.getInstance().getUserUVH(sid);
            if(uniqueId==null){
                uniqueId=ObjectUVHCache.getInstance().getGroupUVH(sid);
            }
            if(uniqueId==null){
                uniqueId=ObjectUVHCache.getInstance().getContactUVH(sid);
            }
            if(uniqueId==null){
                uniqueId=ObjectUVHCache.getInstance().getComputerUVH(sid);
            }
            // Membership is resolved through back-links from the linked-attribute table to the
            // group details table, not through the table that was named. For these tables the
            // colName argument is never used.
            if(tableName.endsWith("MemberOf")){
                String dbColName = "OBJECT_GUID";
                // Picks the group column that is returned and sorted on. MEMBER_OF gives the group
                // name, MEMBEROF_LOCATION gives the distinguished name, and any other column gives
                // the object GUID.
                if(columnName.equalsIgnoreCase("MEMBER_OF")) {
                        dbColName = "GROUP_NAME";
                } else if(columnName.equalsIgnoreCase("MEMBEROF_LOCATION")) {
                        dbColName = "DISTINGUISHED_NAME";
                }
                Column column=Column.getColumn("ADSMGroupGeneralDetails",dbColName);
                SelectQuery sq = LinkedAttributesUtil.getBackLinkValues(uniqueId,"ADSMLinkedAttrMemberDetails",LinkedAttributesUtil.ALL_TYPES);
                sq.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMGroupGeneralDetails", new String[] { "FRONTLINK_OBJECT_ID" }, new String[] { "UNIQUE_ID" }, 2));
                Criteria crit = null;
                // An empty search pattern adds no filter, so every linked group is returned.
                if(!searchPattern.equalsIgnoreCase("")){
                    crit=new Criteria(column,searchPattern,2, false);
                }
                Criteria sqCrit = sq.getCriteria();
                if(crit != null) {
                    sqCrit = sqCrit.and(crit);
                }
                sq.setCriteria(sqCrit);
                sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails",dbColName,VALUE));
                // OBJECT_GUID is selected besides VALUE so the reading loop can drop repeated
                // groups. Even when dbColName is OBJECT_GUID, both columns are fetched.
                sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","OBJECT_GUID"));
                sq.addSortColumn(new SortColumn("ADSMGroupGeneralDetails",dbColName,ascending));
                dataSet=RelationalAPI.getInstance().executeQuery(sq,connection);
            }else if(tableName.equalsIgnoreCase("ADSMGroupMembers") && columnName.equalsIgnoreCase("DISPLAY_MEMBERS")){
                
                String DN = "DISTINGUISHED_NAME";
                SelectQuery userSQ = LinkedAttributesUtil.getForwardLinkValues(uniqueId,"ADSMLinkedAttrMemberDetails",new Integer[] { LinkedAttributesUtil.USER_TYPE_ID });
                userSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMUserGeneralDetails", new String[] { "BACKLINK_OBJECT_ID" }, new String[] { "UNIQUE_ID" }, 2));
                // The search pattern is given a "CN=" prefix, and an empty pattern becomes "CN=*".
                // The same prefixed pattern is then applied to group, computer and contact names,
                // not only to user DNs.
                if(!searchPattern.equalsIgnoreCase("")){
                    searchPattern="CN="+searchPattern;
                }
                else{
                    searchPattern="CN=*";
                }
                Criteria crit=new Criteria(Column.getColumn("ADSMUserGeneralDetails",DN),searchPattern,2, false);
                Criteria sqCrit = userSQ.getCriteria();
                if(crit != null) {
                    sqCrit = sqCrit.and(crit);
                }
                userSQ.setCriteria(sqCrit);
                userSQ.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails",DN,VALUE));
                
                // DN is reused as the display column for each object type in turn: GROUP_NAME
                // here, then COMPUTER_NAME, then FULL_NAME.
                DN = "GROUP_NAME";
                SelectQuery groupSQ = LinkedAttributesUtil.getForwardLinkValues(uniqueId,"ADSMLinkedAttrMemberDetails",new Integer[] { LinkedAttributesUtil.GROUP_TYPE_ID });
                groupSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMGroupGeneralDetails", new String[] { "BACKLINK_OBJECT_ID" }, new String[] { "UNIQUE_ID" }, 2));
                crit=new Criteria(Column.getColumn("ADSMGroupGeneralDetails",DN),searchPattern,2, false);
                sqCrit = groupSQ.getCriteria();
                if(crit != null) {
                    sqCrit = sqCrit.and(crit);
                }
                groupSQ.setCriteria(sqCrit);
                groupSQ.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails",DN,VALUE));
                
                DN = "COMPUTER_NAME";
                SelectQuery computerSQ = LinkedAttributesUtil.getForwardLinkValues(uniqueId,"ADSMLinkedAttrMemberDetails",new Integer[] { LinkedAttributesUtil.COMPUTER_TYPE_ID });
                computerSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMComputerGeneralDetails", new String[] { "BACKLINK_OBJECT_ID" }, new String[] { "UNIQUE_ID" }, 2));
                crit=new Criteria(Column.getColumn("ADSMComputerGeneralDetails",DN),searchPattern,2, false);
                sqCrit = computerSQ.getCriteria();
                if(crit != null) {
                    sqCrit = sqCrit.and(crit);
                }
                computerSQ.setCriteria(sqCrit);
                computerSQ.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails",DN,VALUE));
                
                DN = "FULL_NAME";
                SelectQuery contactSQ = LinkedAttributesUtil.getForwardLinkValues(uniqueId,"ADSMLinkedAttrMemberDetails",new Integer[] { LinkedAttributesUtil.CONTACT_TYPE_ID });
                contactSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMContactGeneralDetails", new String[] { "BACKLINK_OBJECT_ID" }, new String[] { "UNIQUE_ID" }, 2));
                crit=new Criteria(Column.getColumn("ADSMContactGeneralDetails",DN),searchPattern,2, false);
                sqCrit = contactSQ.getCriteria();
                if(crit != null) {
                    sqCrit = sqCrit.and(crit);
                }
                contactSQ.setCriteria(sqCrit);
                contactSQ.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails",DN,VALUE));
                
                ArrayList queryList = new ArrayList();
                queryList.add(RelationalAPI.getInstance().getSelectSQL(userSQ));
                queryList.add(RelationalAPI.getInstance().getSelectSQL(groupSQ));
                queryList.add(RelationalAPI.getInstance().getSelectSQL(computerSQ));
                queryList.add(RelationalAPI.getInstance().getSelectSQL(contactSQ));
                
                QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                // The four per-type SELECTs are combined into one union whose rows are read
                // through the shared VALUE alias. That is why every branch above aliases its
                // select column as VALUE.
                String queryString = queryGen.getUnionQuery(0, 0, VALUE, true,queryList);
                dataSet=RelationalAPI.getInstance().executeQuery(queryString,connection);
            }else{
                Table baseTable=Table.getTable(tableName);
                SelectQueryImpl sq=new SelectQueryImpl(baseTable);
                Column column=Column.getColumn(tableName,columnName);
                // This is the generic path. Rows are filtered by the identifier column, optionally
                // narrowed by the search pattern, and sorted on the requested column.
                Criteria crit=new Criteria(Column.getColumn(tableName,colName),sid,0);
                sq.addSelectColumn(column);
                if(!searchPattern.equalsIgnoreCase("")){
                    crit=crit.and(column,searchPattern,2, false);
                }
                SortColumn sortColumn=new SortColumn(tableName,columnName,ascending);
                sq.addSortColumn(sortColumn);
                sq.setCriteria(crit);
                RelationalAPI relAPI=RelationalAPI.getInstance();
                System.out.println("Query is1 : " + relAPI.getSelectSQL(sq));
                dataSet=relAPI.executeQuery(sq,connection);
            }
            while(dataSet.next()){
                // Distinguished names from the union are turned into canonical form for display. A
                // null first column adds "-" so that each row still gives one entry.
                if(tableName.equalsIgnoreCase("ADSMGroupMembers") && columnName.equalsIgnoreCase("DISPLAY_MEMBERS")){
                    if(dataSet.getValue(1) != null){
                        list.add(StrUtil.getCanonicalFormDN((String)dataSet.getValue(VALUE)));
                    }
                    else {
                        list.add("-");
                    }
                } else if (tableName.endsWith("MemberOf")) {
                    String groupObjectGuid = (String) dataSet.getValue("OBJECT_GUID");
                    String memberOfValue = (String) dataSet.getValue(VALUE);
                    if (memberOfValue != null && groupObjectGuid != null) {
                        // A group can be reached through more than one link row, so rows are
                        // de-duplicated on OBJECT_GUID and only the first value per group is kept.
                        // Rows where either value is null are not de-duplicated, and each adds its
                        // own "-".
                        if (!groupObjectGuidList.contains(groupObjectGuid)) {
                            list.add(memberOfValue);
                            groupObjectGuidList.add(groupObjectGuid);
                        }
                    } else {
                        list.add("-");
                    }
                } else if((tableName.equalsIgnoreCase("ADSMUserExchPublicDelegates") && columnName.equalsIgnoreCase("SEND_ON_BEHALF")) || (tableName.equalsIgnoreCase("ADSMUserExchAuth") && columnName.equalsIgnoreCase("ACCEPT_MESSAGES_FROM")) || (tableName.equalsIgnoreCase("ADSMUserExchUnAuth") && columnName.equalsIgnoreCase("REJECT_MESSAGES_FROM"))){
                    if(dataSet.getValue(1) != null){
                        list.add(StrUtil.getNameFromDN((String)dataSet.getValue(1)));
                    }
                    else {
                        list.add("-");
                    }
                }else{
                    // Any other column is returned as text, with "-" standing in for null. The row
                    // count and order of the list therefore match the result set.
                    if(dataSet.getValue(1) != null){
                    list.add((String)dataSet.getValue(1));
                    } else {
                        list.add("-");
                    }
                }
            }
        }catch(Exception e){
            // On any failure, the values read so far are returned rather than an error, so a
            // caller cannot tell a partial list from a complete one.
            e.printStackTrace();
            return list;
        }finally{
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return list;
    }
    
    public void resetValues(){
        synchronized(syncObj){
        domainList=null;
        }
    }
    
    private void loadDomainList(){
        try{
            if(domainList == null){
           // Only the "domainList" entry of the domains-and-OUs result is kept.
           Hashtable domains= HDTDomainHandler.getDomainsAndOUs(1L);
           domainList=(ArrayList)domains.get("domainList");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The domain list is loaded lazily and cached until resetValues clears it. If loading fails,
     * null is returned and the next call tries again.
     */
    public ArrayList getDomainListCache(){
        if(domainList==null){
        synchronized(syncObj){
            loadDomainList();
        }
        }
        return domainList;
    }
    
     /**
      * Replaces all three report attribute maps with empty tables while holding the lock, so they
      * are cleared together.
      */
     public void resetAttributes(){
        synchronized(syncObj){
            reportTableNameMap=new Hashtable();
            this.reportIdVsViewAttributesMap = new Hashtable();
            tableNameAttributesMap=new Hashtable();
        }
    }
     
    public Hashtable getAttributeID(String ldapName,Integer startIndex,Integer endIndex){
        Hashtable attributeProps=new Properties();
        try{
            Column col=Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME");
            Criteria crit=new Criteria(col,ldapName,0);
            // Limits the match to ATTRIB_ID values within the range given by startIndex and
            // endIndex. This lets the same LDAP name map to different attributes in different
            // ranges.
            crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails" , "ATTRIB_ID"), endIndex, 7));
            crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails" , "ATTRIB_ID"), startIndex, 4));
            // distinguishedName can appear in more than one row, so the DISTINGUISHED_NAME column
            // is required as well.
            if(ldapName.equalsIgnoreCase("distinguishedName")){
                crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails" , "ATTRIB_COLUMN_NAME"), "DISTINGUISHED_NAME", 0));
            }
            // The whole attribute table is read from the cached persistence and filtered in
            // memory, which avoids a database query on every call.
            DataObject dataObj=CommonUtil.getCachedPersistence().get("ADSMAttributeDetails",(Criteria)null);
            if(!dataObj.isEmpty()){
                // Only the first row matching the criteria is used. If nothing matches, an empty
                // Properties object is returned.
                Row row=dataObj.getRow("ADSMAttributeDetails",crit);
                if(row!=null){
                    attributeProps.put("ATTRIB_ID",(Integer)row.get("ATTRIB_ID"));
                    attributeProps.put("ATTRIB_COLUMN_NAME",(String)row.get("ATTRIB_COLUMN_NAME"));
                    attributeProps.put("ATTRIB_DISP_NAME",(String)row.get("ATTRIB_DISP_NAME"));
                    attributeProps.put("TABLE_NAME",(String)row.get("TABLE_NAME"));
                    attributeProps.put("ATTRIB_LDAP_NAME",(String)row.get("ATTRIB_LDAP_NAME"));
                    attributeProps.put("RELATIONAL_TYPE",(Integer)row.get("RELATIONAL_TYPE"));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return attributeProps;
    }
    
    public Hashtable getAttributeProps(String attribId){
        Hashtable attributeProps=new Properties();
        try{
            Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME");
            Criteria crit=new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),attribId,0);
            // This reads from the non-cached persistence, unlike getAttributeID, so a change to
            // the attribute table shows up at once.
            DataObject dataObj=CommonUtil.getPersistence().get("ADSMAttributeDetails",crit);
            if(!dataObj.isEmpty()){
                // ATTRIB_ID is expected to select at most one row, so only the first row is read.
                Row row=dataObj.getFirstRow("ADSMAttributeDetails");
                attributeProps.put("ATTRIB_ID",(Integer)row.get("ATTRIB_ID"));
                attributeProps.put("ATTRIB_COLUMN_NAME",(String)row.get("ATTRIB_COLUMN_NAME"));
                attributeProps.put("ATTRIB_DISP_NAME",(String)row.get("ATTRIB_DISP_NAME"));
                attributeProps.put("TABLE_NAME",(String)row.get("TABLE_NAME"));
                attributeProps.put("ATTRIB_LDAP_NAME",(String)row.get("ATTRIB_LDAP_NAME"));
                attributeProps.put("RELATIONAL_TYPE",(Integer)row.get("RELATIONAL_TYPE"));
                attributeProps.put("SHOW_SEARCH", (String)row.get("SHOW_SEARCH"));
                attributeProps.put("IS_SORT", row.get("IS_SORT"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return attributeProps;
    }
    
    /* This method returns the attribute properties of the set of attribute ID's passed */
    public ArrayList<Properties> getAttributeProps(ArrayList<Integer> attribIdList){
        ArrayList<Properties> attributePropsList = new ArrayList<Properties>();
        try{
            Integer[] attribIdArr = attribIdList.toArray(new Integer[attribIdList.size()]);
            // All requested IDs are fetched in one query. The result follows the database row
            // order, not the order of the list, and IDs that are not found are simply left out.
            Criteria crit=new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),attribIdArr,8);
            DataObject dataObj=CommonUtil.getPersistence().get("ADSMAttributeDetails",crit);
            if(!dataObj.isEmpty()){
                Iterator iterator = dataObj.getRows("ADSMAttributeDetails");
                while(iterator.hasNext()){
                    Properties attributeProps = new Properties();
                    Row row = (Row)iterator.next();
                    attributeProps.put("ATTRIB_ID",(Integer)row.get("ATTRIB_ID"));
                    attributeProps.put("ATTRIB_COLUMN_NAME",(String)row.get("ATTRIB_COLUMN_NAME"));
                    attributeProps.put("ATTRIB_DISP_NAME",(String)row.get("ATTRIB_DISP_NAME"));
                    attributeProps.put("TABLE_NAME",(String)row.get("TABLE_NAME"));
                    attributeProps.put("ATTRIB_LDAP_NAME",(String)row.get("ATTRIB_LDAP_NAME"));
                    attributeProps.put("RELATIONAL_TYPE",(Integer)row.get("RELATIONAL_TYPE"));
                    attributeProps.put("SHOW_SEARCH", (String)row.get("SHOW_SEARCH"));
                    attributeProps.put("IS_SORT", row.get("IS_SORT"));
                    attributeProps.put("TRANSFORMER_CLASS", row.get("TRANSFORMER_CLASS"));
                    attributeProps.put("TRIM_SIZE", row.get("TRIM_SIZE"));
                    // HELP_TEXT defaults to an empty string because Properties cannot hold a null
                    // value.
                    attributeProps.put("HELP_TEXT", row.get("HELP_TEXT")!=null ? row.get("HELP_TEXT"):"");
                    attributePropsList.add(attributeProps);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return attributePropsList;
    }
    
    public ArrayList<Properties> getIndexFieldProps(ArrayList<Integer> attribIdList){
        ArrayList<Properties> attributePropsList = new ArrayList<Properties>();
        try{
            DataObject fieldDO = CommonUtil.getCachedPersistence().get("ESFieldDetails",(Criteria)null);
            DataObject fieldToAttributeDO = CommonUtil.getCachedPersistence().get("ESFieldToAttributes",(Criteria)null);
            DataObject dataObj=CommonUtil.getCachedPersistence().get("ADSMAttributeDetails",(Criteria)null);
            // Each ID is looked up in turn, so the output keeps the order of the input list.
            // Duplicate IDs produce duplicate entries.
            for (int i = 0; i < attribIdList.size(); i++) {
                Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),attribIdList.get(i),0);
                Iterator iterator = dataObj.getRows("ADSMAttributeDetails",crit);
                while(iterator.hasNext()){
                    Properties attributeProps = new Properties();
                    Row row = (Row)iterator.next();
                    attributeProps.put("ATTRIB_ID",(Integer)row.get("ATTRIB_ID"));
                    attributeProps.put("ATTRIB_COLUMN_NAME",(String)row.get("ATTRIB_COLUMN_NAME"));
                    attributeProps.put("ATTRIB_DISP_NAME",(String)row.get("ATTRIB_DISP_NAME"));
                    attributeProps.put("TABLE_NAME",(String)row.get("TABLE_NAME"));
                    attributeProps.put("ATTRIB_LDAP_NAME",(String)row.get("ATTRIB_LDAP_NAME"));
                    attributeProps.put("RELATIONAL_TYPE",(Integer)row.get("RELATIONAL_TYPE"));
                    attributeProps.put("SHOW_SEARCH", (String)row.get("SHOW_SEARCH"));
                    attributeProps.put("IS_SORT", row.get("IS_SORT"));
                    Iterator fieldToAttrsIt = fieldToAttributeDO.getRows("ESFieldToAttributes",new Criteria(Column.getColumn("ESFieldToAttributes","ATTRIB_ID"),(Integer)row.get("ATTRIB_ID"),0));
                    // Only the first field mapping for an attribute is used. Attributes with no
                    // mapping or no field row are still returned, only without FIELD_ID and
                    // FIELD_NAME.
                    if(fieldToAttrsIt.hasNext()){
                        Row fieldToAttrsRow = (Row)fieldToAttrsIt.next();
                        Long fieldId = (Long)fieldToAttrsRow.get("FIELD_ID");
                        Iterator fieldIt = fieldDO.getRows("ESFieldDetails",new Criteria(Column.getColumn("ESFieldDetails","FIELD_ID"),fieldId,0));
                        if(fieldIt.hasNext()){
                            Row fieldRow = (Row)fieldIt.next();
                            attributeProps.put("FIELD_ID", fieldId);
                            attributeProps.put("FIELD_NAME", fieldRow.get("FIELD_NAME"));
                        }
                    }
                    attributePropsList.add(attributeProps);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return attributePropsList;
    }
    

}
