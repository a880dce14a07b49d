/*
 * Reads help-desk technician, audit-object and audited-user data through the relational API and
 * shapes it into lists, maps and query criteria for the web client. getHelpDeskTechnicians runs
 * the query built by getHDTSelectQuery. getUserProps takes its attribute list from
 * getAttributeDetails and calls getMultipleValues for multi-valued attributes, and
 * getSearchCriteria turns request parameters or a saved search string into LIKE conditions over
 * such a list. Each method that opens a connection closes it with its data set in a finally block.
 * Every method except getSearchCriteria catches exceptions, prints them and returns what it had
 * built so far. In archive mode most table names get "_" plus the archive time appended, so time 5
 * reads "ADSMAuditObjs_5".
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.GroupModificationUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.DynaActionForm;

/**
 * Holds only static methods and no fields, so the methods share no state and can be called in any
 * order.
 */
public class AuditUtil
{
   /**
    * Returns one Properties per distinct NAME plus DOMAINNAME pair, in query row order, holding
    * LOGIN_ID, DOMAINNAME and FULL_NAME; an error stops the loop and the rows read so far are
    * returned.
    */
   public static ArrayList getHelpDeskTechnicians(Long loginId)
    {
        ArrayList techList = new ArrayList();
        Connection connection= null;
        DataSet dataSet= null;
        try{
            SelectQuery sq = getHDTSelectQuery(loginId);
            RelationalAPI relationalAPI= RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);

            Properties prop;
            // Seen keys are kept in a list, so each contains check scans every earlier key; a key
            // is the plain concatenation, e.g. NAME "jo" and DOMAINNAME "x.com" give "jox.com".
            ArrayList keys = new ArrayList();
            while(dataSet.next())
            {
                // skip technicians already listed for the same domain
                String key = dataSet.getValue("NAME").toString() + dataSet.getValue("DOMAINNAME").toString();
                if(keys.contains(key))
                {
                    continue;
                }
                keys.add(key);
                prop = new Properties();
                // Properties is a Hashtable, so a null value here throws, which ends the loop
                // through the catch below with a partial list.
                prop.put("LOGIN_ID",(Long) dataSet.getValue("LOGIN_ID"));
                prop.put("DOMAINNAME", (String ) dataSet.getValue("DOMAINNAME"));
                prop.put("FULL_NAME",(String)dataSet.getValue("FULL_NAME"));
                techList.add(prop);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally{
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return techList;
    }
   /**
    * Builds a HelpDeskTechnician personality query restricted to the role named "Administrator",
    * and may return null if building fails before the query exists.
    */
   public static SelectQuery getHDTSelectQuery(Long loginId)
    {
        SelectQuery sq = null;
        String[] authorizedDomains = null;
        try{
            Criteria crit = new Criteria(Column.getColumn("AaaRole", "NAME"), "Administrator", QueryConstants.EQUAL);
            sq = QueryConstructor.getForPersonality("HelpDeskTechnician",crit);
            // The domain IN condition is added only when a login id is given, its domain list is
            // non-null and lacks "All Domains", and the id is not 1; otherwise every domain is
            // included.
            if(loginId != null){
                ArrayList<String> authDomainsList = HDTDomainHandler.getDomainNamesList(loginId);
                if((authDomainsList != null) && (!authDomainsList.contains("All Domains")) && !(loginId.longValue()==1)){
                    authorizedDomains  = authDomainsList.toArray(new String[authDomainsList.size()]);
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), authorizedDomains, QueryConstants.IN));
                    }
                }
            sq.setCriteria(crit);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return sq;
    }
    /**
     * Returns a map from each stored property's LDAP name to a display string, plus "STATUS", for
     * one audited object; rows come sorted by PROP_ID ascending, so values joined below keep that
     * order.
     */
    public static HashMap getMgmtProps(Long objectId,AdventNetResourceBundle rb,Long loginId,boolean fetchArchiveData,Long archiveTime)
    {
        HashMap mgmtProps = new HashMap();
        Connection connection= null;
        DataSet dataSet= null;
        try
        {
            String objsTable = fetchArchiveData? "ADSMAuditObjs_"+archiveTime : "ADSMAuditObjs";
            String propsTable = fetchArchiveData? "ADSMAuditObjProps_"+archiveTime : "ADSMAuditObjProps";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(objsTable));
            sq.addSelectColumn(Column.getColumn(propsTable,"PROP_LDAP_NAME"));
            sq.addSelectColumn(Column.getColumn(propsTable,"PROP_VALUE"));
            sq.addSelectColumn(Column.getColumn(propsTable,"PROP_DISP_NAME"));
            sq.addSelectColumn(Column.getColumn(objsTable,"STATUS"));
            Criteria crit=null;
            
            // With a null objectId no criteria is set, so rows of every object are read into the
            // same map and later rows overwrite earlier keys.
            if(objectId != null){
                crit = new Criteria(Column.getColumn(objsTable, "OBJECT_ID"), objectId, QueryConstants.EQUAL);
            }
            
            // An inner join, so an object with no stored properties yields no rows and the map
            // stays empty, without even a STATUS entry.
            Join join = new Join(Table.getTable(objsTable), Table.getTable(propsTable),new String[] {"OBJECT_ID" },new String[] {"OBJECT_ID" }, Join.INNER_JOIN);
            sq.addJoin(join);
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn(propsTable,"PROP_ID"),true));

            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq,connection);
            String modifiedMemberValue = null;
            while (dataSet.next())
            {
				String status = (String)dataSet.getValue("STATUS");
				// Each row with a non-empty status overwrites the STATUS entry, so the last such
				// row wins.
				if(status != null && !status.isEmpty())
				{
					mgmtProps.put("STATUS", status);
				}
		
                String ldapName = (String)dataSet.getValue("PROP_LDAP_NAME");
                String propValue = (String)dataSet.getValue("PROP_VALUE");
                String propDispName = dataSet.getValue("PROP_DISP_NAME")!=null ? (String)dataSet.getValue("PROP_DISP_NAME") : null;

                // A null value is stored as "-" and skips every conversion below.
                if(propValue == null)
                {
                	mgmtProps.put(ldapName, "-");
                    continue;
                }
                 if (ldapName.equalsIgnoreCase("accountExpires"))
                {
                    // "0" and "-1" mean never expires; "-1" needs its own test because the digit
                    // pattern below does not match a minus sign. Other all-digit values are
                    // converted as a file time, and anything else passes through unchanged before
                    // localizing.
                    if (propValue.equals("0") || propValue.equals("-1"))
                    {
                        propValue = rb.getString("admp.reports.user.account_exp_date.never_expires");
                    }
                    else if(propValue.matches("\\d+"))
                    {
                       propValue = DateTimeUtil.getAccountExpiresDateFromFileTime(Long.parseLong(propValue), rb,loginId);
                    }
                    propValue = ClientUtil.getLocalizedString(rb,propValue);
                }
                else if(ldapName.equalsIgnoreCase("pwdLastSet"))
                {
                     propValue = DateTimeUtil.getDaysSincePasswordSetForAudi(propValue);
                     propValue = ClientUtil.getLocalizedString(rb,propValue);
                }
                 else if(ldapName.equalsIgnoreCase("userFlags"))
                {
                     propValue = DateTimeUtil.getCantChangePwdForAudit(propValue);
                     propValue = ClientUtil.getLocalizedString(rb,propValue);
                }
                 else if(ldapName.equalsIgnoreCase("memberOf") || ldapName.equalsIgnoreCase("members"))
                {
                     // Values from several rows are joined under one key, e.g. rows "A" then "B"
                     // give "A, B"; unlike the default branch they are not localized.
                     if(mgmtProps.containsKey(ldapName)){
                    	String val = (String)mgmtProps.get(ldapName);
                         propValue = val + ", "+propValue;
                    }
                 }

                else if(ldapName.equalsIgnoreCase("userWorkstations"))
                {
                     if(propValue.equalsIgnoreCase("") || propValue==null)
                    {
                         propValue = rb.getString("admp.mgmt.user_mgmt.user_workstats.input.allow_all_computers");
                     }
                 }
                 else if(ldapName.equalsIgnoreCase("password"))
                {
                     // The stored value is decrypted first and then replaced by the mask value
                     // when the hide-password setting is on.
                     propValue=CommonUtil.decrypt(propValue);
                     if(PasswordUtil.getHidePasswordValue()){
                         propValue = CommonUtil.getMaskValue();
                     }
                 }
                 else if(ldapName.equalsIgnoreCase("member") && propDispName == null)
                {
                    // Member rows without a display name are localized and concatenated with no
                    // separator, e.g. "x" then "y" give "xy"; member rows that have a display name
                    // fall through to the default branch instead.
                    if( modifiedMemberValue == null ){
                    	modifiedMemberValue = ClientUtil.getLocalizedString(rb,propValue);
                    }else{
                    	modifiedMemberValue = (modifiedMemberValue + ClientUtil.getLocalizedString(rb,propValue));
                    }
                 }
                 else if ("groupType".equalsIgnoreCase(ldapName))
                {
                 	// The raw value is split into scope and type keys that are resolved through
                 	// the bundle, and the entry is stored under that resource key rather than
                 	// "groupType".
                 	HashMap<String, String> groupScopeAndType =  GroupModificationUtil.getGroupScopeAndType(propValue);
                 	propValue = rb.getString(groupScopeAndType.get("groupType")) +", " + rb.getString(groupScopeAndType.get("groupScope"));
                 	ldapName = "admp.reports.group_reports.report_tab_links.groups_types_and_scopes";
                 }
                 else
                {
                	// Default handling: localize the value, then restore escaped newline
                	// characters.
                	propValue = ClientUtil.getLocalizedString(rb,propValue);
                    propValue=EscapeUtil.deEscapeNewLineChars(propValue);
                }
                // For member rows this still writes each raw value under "member"; the accumulated
                // value written after the loop replaces it.
                mgmtProps.put(ldapName,propValue);
            }
            // Done after the loop so the concatenated member text overrides the per-row entries
            // written above.
            if( modifiedMemberValue != null ){
                mgmtProps.put("member",modifiedMemberValue);
            }
        }
        catch(Exception ex)
        {
           ex.printStackTrace();
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return mgmtProps;

    }
    
    /**
     * Returns a map from localized attribute display name to value for one user under the given
     * audit. Single-valued attributes come from one joined query, multi-valued ones from
     * getMultipleValues, and custom attributes are merged in last.
     */
    public static HashMap getUserProps(Long userIndex,Long auditId,boolean fetchArchiveData,Long archiveTime,AdventNetResourceBundle rb)
    {
        HashMap userProperties = new HashMap();
        Connection connection= null;
        DataSet dataSet= null;
        SelectQuery sq =null;

        try{

            ArrayList attributeList =getAttributeDetails(auditId,fetchArchiveData,archiveTime);
            // With no attributes the method returns before opening a connection, so custom
            // attributes are not read either.
            if(attributeList.isEmpty()) {
                return userProperties;
            }

            ArrayList selectColumnList = new ArrayList();
            ArrayList tableNameList = new ArrayList();

            String baseTable = fetchArchiveData? "ADSMAUNamingAttributes_"+archiveTime : "ADSMAUNamingAttributes";
            sq = new SelectQueryImpl(Table.getTable(baseTable));

            Properties attributeProps;
            String tableName;
            String columnName;

            Column column;
            Join join;
            Integer relationalType;
            // The user is selected by USER_INDEX on the base naming table only; joined tables are
            // matched through USER_CREATION_ID below.
            Criteria crit = new Criteria(Column.getColumn(baseTable, "USER_INDEX"),userIndex,QueryConstants.EQUAL);

            for(int i=0; i<attributeList.size(); i++)
            {
                attributeProps=(Properties) attributeList.get(i);
                tableName = fetchArchiveData? attributeProps.getProperty("AU_TABLE_NAME")+"_"+archiveTime : attributeProps.getProperty("AU_TABLE_NAME");
                columnName = attributeProps.getProperty("ATTRIB_COLUMN_NAME");
                relationalType = (Integer) attributeProps.get("RELATIONAL_TYPE");

                // multi-valued attributes (relational type 1) are fetched separately
                if(!relationalType.equals(new Integer(1)))
                {
                    // Single-valued columns are added to the query on the base naming table.
                    column = Column.getColumn(tableName, columnName);
                    selectColumnList.add(column);
                    // Each table is recorded once, so it is joined at most once however many of
                    // its columns are selected.
                    if(!tableNameList.contains(tableName))
                        tableNameList.add(tableName);
                }
            }

            sq.addSelectColumns(selectColumnList);
            sq.setCriteria(crit);
            // Every other table is joined to the naming attributes table on USER_CREATION_ID.
            for( int j = 0; tableNameList!=null && j< tableNameList.size() ; j++)
            {
               String joinTable= (String)tableNameList.get(j);
               // The base table is not joined to itself; in archive mode both names carry the same
               // suffix, so the comparison still holds.
               if(tableNameList.contains(baseTable) && baseTable.equals(joinTable)) {
                   continue;
               }

                join = new Join(baseTable, joinTable, new String[]{"USER_CREATION_ID"}, new String[]{"USER_CREATION_ID"}, Join.INNER_JOIN );
                sq.addJoin(join);
            }

            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq,connection);
            String value;

            // If the query returns no row, no attribute is added, multi-valued ones included; with
            // several rows, later rows overwrite earlier values and multi-valued lookups are
            // repeated per row.
            while (dataSet.next())
            {
                for( int i=0; i<attributeList.size(); i++)
                {
                    Properties props = (Properties) attributeList.get(i);
                    String displayName = props.getProperty("ATTRIB_DISP_NAME");
                    columnName = props.getProperty("ATTRIB_COLUMN_NAME");
                    String mulTable = fetchArchiveData? props.getProperty("AU_TABLE_NAME")+"_"+archiveTime : props.getProperty("AU_TABLE_NAME");

                    // Map keys are the bundle text for the display name, not the raw key.
                    displayName = rb.getString(displayName);

                    Integer relType = (Integer) props.get("RELATIONAL_TYPE");
                    value = "";

                    // Multi-valued attributes use a separate query keyed by the user index;
                    // single-valued ones read the column by name, and String.valueOf turns a null
                    // column into the text "null".
                    if(relType.equals(new Integer(1))){
                        value = getMultipleValues(mulTable,columnName, userIndex);
                    }
                    else
                        value = String.valueOf(dataSet.getValue(columnName));

                    if(value!=null) {
                        userProperties.put(displayName,value);
                    }
                }
            }

            String customTable = fetchArchiveData ? "ADSMAUCustomAttributes_"+archiveTime : "ADSMAUCustomAttributes";
            crit = new Criteria(Column.getColumn(customTable, "USER_INDEX"),userIndex,QueryConstants.EQUAL);
            // Custom attribute rows are read by USER_INDEX from the matching live or archive
            // table.
            DataObject dataObj = CommonUtil.getPersistence().get(customTable,crit);
            if(!dataObj.isEmpty())
            {
                Iterator it = dataObj.getRows(customTable);
                while(it.hasNext())
                {
                    Row r=(Row) it.next();
                    String customAttribName = (String) r.get("CUSTOM_ATTRIB_NAME");
                    // A repeated name appends to the existing value, e.g. "a" then "b" give "a,
                    // b"; a name equal to an existing display name is appended to that entry too.
                    if(userProperties.get(customAttribName)==null) {
                        userProperties.put(customAttribName, (String) r.get("CUSTOM_ATTRIB_VALUE"));
                    }
                    else{
                        userProperties.put(customAttribName, userProperties.get(customAttribName)+ ", "+(String) r.get("CUSTOM_ATTRIB_VALUE"));
                    }
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally{
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return userProperties;
    }

    /**
     * Joins every value of the column for the user with ", " in the order rows are returned,
     * giving "" when there are no rows or the read fails.
     */
    public static String getMultipleValues(String tableName, String columnName, Long userIndex)
    {
        String addedValue = "";
        SelectQuery sq;
        DataObject dob;
        try
        {
            sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, columnName));
            sq.addSelectColumn(Column.getColumn(tableName, "USER_INDEX"));
            sq.setCriteria(new Criteria(Column.getColumn(tableName, "USER_INDEX"), userIndex, QueryConstants.EQUAL));
            dob = CommonUtil.getPersistence().get(sq);
            Iterator it = dob.getRows(tableName);
            Row row;

            while(it.hasNext()){
                row=(Row) it.next();
                String value = (String) row.get(columnName);

                // The separator test looks at the text built so far, so an empty first value is
                // followed by no separator, e.g. "" then "x" give "x".
                if(!addedValue.equalsIgnoreCase("")) {
                    addedValue += ", " + value;
                }
                else {
                    addedValue += value;
                }
            }
        }
        catch (Exception ex){ex.printStackTrace();}
        return addedValue;
    }

    /**
     * Returns, sorted by ATTRIB_ID, the attributes recorded for the audit as Properties with five
     * keys. Only the audit attributes table gets the archive suffix; the attribute details table
     * is always read live.
     */
    public static ArrayList getAttributeDetails(Long auditId,boolean isArchive,Long archiveTime)
    {
        ArrayList attributeList = new ArrayList();
        Connection connection= null;
        DataSet dataSet= null;

        try{

            SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("ADSMCustomFields"));
            subQuery.addSelectColumn(Column.getColumn("ADSMCustomFields", "LDAP_NAME"));
            // The subquery lists every LDAP_NAME in ADSMCustomFields and is used as the NOT IN
            // operand below.
            DerivedColumn column1 = new DerivedColumn("ADSMCustomFields",subQuery);

            SelectQuery sq = new SelectQueryImpl(new Table("ADSMAttributeDetails"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "AU_TABLE_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));
            sq.addSortColumn(new SortColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), true));

            String auditAttribsTable = isArchive? "ADSMAuditAttribs_"+archiveTime : "ADSMAuditAttribs";

            // exclude attributes that are configured as custom fields
            Criteria criteria = new Criteria(Column.getColumn(auditAttribsTable, "AUDIT_ID"), auditId, QueryConstants.EQUAL);
            criteria  = criteria.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"),column1,QueryConstants.NOT_IN);
            Table baseTable = Table.getTable("ADSMAttributeDetails");
            Table joinTable = Table.getTable(auditAttribsTable);
            // The inner join keeps only attributes that have a row for this audit in the audit
            // attributes table.
            sq.addJoin(new Join(baseTable, joinTable, new String []{"ATTRIB_ID"}, new String []{"ATTRIB_ID"}, Join.INNER_JOIN));
            sq.setCriteria(criteria);

            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq,connection);
            Properties prop;

            while(dataSet.next()){
                prop = new Properties();
                prop.put("ATTRIB_ID",dataSet.getValue("ATTRIB_ID"));
                prop.put("ATTRIB_DISP_NAME",dataSet.getValue("ATTRIB_DISP_NAME"));
                prop.put("ATTRIB_COLUMN_NAME",dataSet.getValue("ATTRIB_COLUMN_NAME"));
                prop.put("AU_TABLE_NAME",dataSet.getValue("AU_TABLE_NAME"));
                // A null column value makes this Hashtable put throw, so the list returned is cut
                // off at that row.
                prop.put("RELATIONAL_TYPE",dataSet.getValue("RELATIONAL_TYPE"));
                attributeList.add(prop);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally{
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return attributeList;
    }

    
    /**
     * Builds the report filter: per attribute an OR of alternative LIKE conditions, all attributes
     * ANDed together; returns null when no attribute has a search value. The bean's searchString
     * must be non-null when a "search" parameter is present.
     */
    public static Criteria getSearchCriteria(HttpServletRequest request,DynaActionForm bean,ArrayList attributeList,boolean isArchive,Long archiveTime,AdventNetResourceBundle rb)
    {
        Criteria crit=null;
        boolean search = false;
        String searchString = (String)bean.get("searchString");

        // A "search" parameter marks a freshly submitted search; without it, values come only from
        // the saved search string.
        if(request.getParameter("search") != null) {
            search = true;
        }

        for( int i=0; i<attributeList.size(); i++)
        {
             String val = null;
             String localizedPattern = null;
             Properties attributeProps= (Properties) attributeList.get(i);
             Integer attribId = (Integer) attributeProps.get("ATTRIB_ID");

            if(search)
            {
                // The per-attribute parameter is "search" plus the id, e.g. id 7 reads "search7";
                // an empty saved string becomes "search7=val", otherwise ReportResultUtil updates
                // it.
                if(request.getParameter("search"+attribId.toString())!=null){
                    val = request.getParameter("search"+attribId.toString());
                    String key = "search"+attribId;
                    if(!searchString.equalsIgnoreCase("")) {
                        searchString =  ReportResultUtil.setSearchString(searchString, attribId,val);
                    }
                    else {
                        searchString = key+"="+val;
                    }
                }
                else {
                    val = ReportResultUtil.getSearchString(searchString, attribId);
                }
            }
            else
            {
                System.out.println("not used");
                val = ReportResultUtil.getSearchString(searchString, attribId);
            }
            
            // Attributes with no search value add no condition.
            if(val == null || val.equalsIgnoreCase("")) {
                continue;
            }
            // The localized form of the value, wrapped in "*" for a LIKE match.
            localizedPattern = "*"+rb.getString(val)+"*";

            // The table comes from the attribute's TABLE_NAME property, suffixed with the archive
            // time in archive mode.
            String tableName = isArchive? attributeProps.getProperty("TABLE_NAME")+"_"+archiveTime : attributeProps.getProperty("TABLE_NAME");
            String columnName = attributeProps.getProperty("ATTRIB_COLUMN_NAME");

            Criteria c = null;

            // match the localized search text against every action name
            if(attribId.intValue() == 11145 )
            {
                // Reads every row of the table, compares localized patterns without regard to
                // case, and ORs a LIKE on the raw action name for each match; if none matches, c
                // stays null.
                try{
                    DataObject obj = CommonUtil.getPersistence().get(tableName, (Criteria) null);
                    Iterator itr = obj.getRows(tableName);
                    while(itr.hasNext())
                    {
                        Row row = (Row) itr.next();
                        String actionName = (String) row.get("ACTION_NAME");

                        String localizedActionPattern = "*"+rb.getString(actionName)+"*";
                        if(localizedPattern.equalsIgnoreCase(localizedActionPattern))
                        {
                            if(c == null){
                                c = new Criteria(Column.getColumn(tableName, columnName), actionName, QueryConstants.LIKE);
                            }
                            else{
                                c = c.or( new Criteria(Column.getColumn(tableName, columnName), actionName, QueryConstants.LIKE));
                            }
                        }
                    }
               }catch (Exception ex){ex.printStackTrace();}
            }

            else{
                // Adds wildcards on both ends, e.g. "ab" becomes "*ab*", "ab*" becomes "ab**",
                // "*ab" becomes "**ab" and "*ab*" becomes "**ab**".
                int len = val.length();
                if( val.charAt(0) == '*' && val.charAt(len-1) == '*'){
                    val = "*"+val+"*";
                }
                else if(val.charAt(len-1) == '*')
                {val = val+"*";}
                else if( val.charAt(0) == '*'){
                    val = "*"+val;
                }
                else{
                    val = "*"+val+"*";
                }
                // Escaping runs after the wildcards are added; the LIKE on the escaped raw value
                // is ORed with the localized pattern.
                val =EscapeUtil.getEscapedString(val);
                c = new Criteria(Column.getColumn(tableName, columnName), val,QueryConstants.LIKE);
                c=c.or( new Criteria(Column.getColumn(tableName, columnName), localizedPattern,QueryConstants.LIKE));
            }
             // Object names get one more alternative: FOLDER_INDEX not null and a LIKE on the
             // value with each backslash replaced by ":BACKSLASH:", e.g. "a\b" becomes
             // "a:BACKSLASH:b".
             if(columnName.equalsIgnoreCase("OBJECT_NAME"))
            {
                 Criteria criteria = new Criteria(Column.getColumn(tableName, "FOLDER_INDEX"),null,QueryConstants.NOT_EQUAL);

                 String value = val.replaceAll("\\\\",":BACKSLASH:");
                 criteria = criteria.and(new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.LIKE));

                 c = c.or(criteria);
            }
            // The first attribute with a value starts the filter; later ones are ANDed, so every
            // searched attribute must match.
            if(crit == null){
                crit = c;
            }
            else{
                crit=crit.and(c);
            }
        }
        if(search)
        {
            // Saves the updated search string back to the form and resets FROM_INDEX to "1" so
            // paging restarts with the new filter.
            bean.set("searchString",searchString);
            bean.set("FROM_INDEX", "1");
        }
        System.out.println("Criteria for Search :"+crit);
        return crit;
    }
   
}
