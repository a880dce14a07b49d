/*
 * Static helpers for advanced reports. They look up report generation records and their
 * per-session customization (CVC) data, check whether a generation produced result rows, group
 * container DNs by domain, and prepare attribute data for imports. The generation lookups join
 * ADSMObjectGenerationDetails to ADMPReportsCVCData on REPORT_GENERATION_ID = GENERATION_ID and
 * read the first returned row. The isResultAvailableForGenerationId overloads first resolve a
 * result table name and then count rows through DBUtil.getCount. Failures are caught and printed
 * rather than thrown, so callers get null, false or a partly built result instead of an exception.
 */
package com.adventnet.sym.adsm.common.webclient.reports.advanced;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.reports.ReportDomain;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvancedReportsUtil
{
    /**
     * LDAP names that selectCriteria compares case-insensitively against each entry to choose the
     * one marked checked; they are tested together with namingAttribs.
     */
    private static String[] uniqueAttribs = {"sAmAccountName","distinguishedName","name"};
    /**
     * Second set of preferred names for selectCriteria; it is tested on the same entry right after
     * uniqueAttribs, and the two sets share no name, so one entry matches at most one of them.
     */
    private static String[] namingAttribs = {"givenName","sn","mailNickname","displayName"};

    /**
     * Returns the generation-details row for a login whose joined CVC data row has the given
     * CVC_DATA_ID, or null when nothing matches or the query fails. The criterion on the joined
     * table drops generations with no CVC data row, even though the join is a left join. No sort
     * is set, so if several rows match, which one comes first is not fixed.
     */
    public static Row getGenerationProps(Long loginId,Long cvcDataId)
    {
        Row ret=null;
        try
        {
            Criteria crit = new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            crit=crit.and(new Criteria(Column.getColumn("ADMPReportsCVCData", "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL));
            final SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "*"));
            sq.addJoin(new Join("ADSMObjectGenerationDetails","ADMPReportsCVCData", new String[] { "REPORT_GENERATION_ID" }, new String[] { "GENERATION_ID" }, Join.LEFT_JOIN));
            DataObject  dataObj  = CommonUtil.getPersistence().get(sq);
            
            if(!dataObj.isEmpty())
            {
                ret=dataObj.getFirstRow("ADSMObjectGenerationDetails");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Groups container DNs into one ReportDomain per domain name, using the admin login's
     * dnDomainNameMap from HDTDomainHandler. Containers are added in input order. For example, two
     * OUs of one domain and one OU of another give a table with two entries, and the first entry
     * holds two containers. An exception stops the loop, and whatever was built up to that point
     * is still returned.
     */
    public static Hashtable getReportDomains(ArrayList domains)
    {
        Hashtable reportDomains = new Hashtable();
        try
        {
            Hashtable dnDomainNameMap = (Hashtable)HDTDomainHandler.getDomainsAndOUs(CommonUtil.ADMIN_LOGIN_ID).get("dnDomainNameMap");
            for(String container:(ArrayList<String>)domains)
            {
                String domName = (String) dnDomainNameMap.get(container);
                if(domName != null)
                {
                    // The first container of a domain creates and registers its ReportDomain;
                    // later containers of the same domain are appended to that existing object.
                    if(reportDomains.get(domName) == null)
                    {
                        ReportDomain domain = new ReportDomain();
                        domain.setDomainDetails(domName, CommonUtil.ADMIN_LOGIN_ID, 1);
                        domain.addContainer(container);
                        reportDomains.put(domName, domain);
                    }
                    else
                    {
                        ReportDomain domain = (ReportDomain)reportDomains.get(domName);
                        domain.addContainer(container); 
                    }
                }
                else
                {
                    // A DN missing from the map is only logged to standard output and is left out
                    // of the result.
                    System.out.println(" The - "+ container + " - might have been moved manually");
                }  
            }
        }
        catch (Exception ex)
        {
           ex.printStackTrace();
        }
        return reportDomains;
    }
    
    /**
     * Looks up generation details by REPORT_GENERATION_ID alone. Unlike the two-argument overload,
     * no criterion touches ADMPReportsCVCData, so a generation without a CVC data row is still
     * returned.
     */
    public static Row getGenerationProps(Long generationId)
    {
        Row ret=null;
        try
        {
            Criteria crit = new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
            final SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "*"));
            sq.addJoin(new Join("ADSMObjectGenerationDetails","ADMPReportsCVCData", new String[] { "REPORT_GENERATION_ID" }, new String[] { "GENERATION_ID" }, Join.LEFT_JOIN));
            DataObject  dataObj  = CommonUtil.getPersistence().get(sq);
            
            if(!dataObj.isEmpty())
            {
                ret=dataObj.getFirstRow("ADSMObjectGenerationDetails");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return ret;
        
    }
    
    /**
     * Returns the GENERATION_ID of the most recent CVC data row for this session and report, or
     * null when there is none.
     */
    public static Long getGenerationId(String sessionId,Integer reportId)
    {
        Long generationId = null;
        try
        {
            Criteria crit = new Criteria(Column.getColumn("ADMPReportsCVCData", "SESSION_ID"), sessionId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADMPReportsCVCData", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADMPReportsCVCData"));
            // The false flag sorts CREATED_TIME in descending order, so getFirstRow below yields
            // the newest row of the session.
            SortColumn sort = new SortColumn(Column.getColumn("ADMPReportsCVCData", "CREATED_TIME"), false);
            sq.addSortColumn(sort);
            sq.addSelectColumn(Column.getColumn("ADMPReportsCVCData", "*"));
            sq.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (!dataObj.isEmpty())
            {
                Row r = dataObj.getFirstRow("ADMPReportsCVCData");
                generationId = (Long)r.get("GENERATION_ID");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return generationId;
    }
    
    /**
     * Resolves which CVC data id a report run uses, through up to three lookups. Paid editions
     * first try the current session, then the newest successful run of any session. Every edition
     * ends with CVCUtil.getDefaultDataModelId when nothing was found. For example, in the free
     * edition the result is always the default id; in a paid edition with no rows for this session
     * but an earlier successful run, the result is that run's id.
     */
    public static Long getCVCDataId(Integer reportId, Long loginId,String sessionId)
    {
        Long cvcDataId = null;
        try
        {
            if(!LicenseMgr.getInstance().isFreeEdition())
            {
                //Get the CVCData Id for current session
                cvcDataId = getRecentCVCDataId(reportId, loginId, sessionId);
                if(cvcDataId==null)
                {
                    // A null sessionId makes getRecentCVCDataId filter on successful generation
                    // status instead of on session.
                    cvcDataId = getRecentCVCDataId(reportId, loginId, null);
                }
            }
            if(cvcDataId == null)
            {
                cvcDataId = CVCUtil.getDefaultDataModelId(reportId);
            }
        }
        catch (Exception e){e.printStackTrace();}
        return cvcDataId;
    }
    
    /**
     * Stores creationId in USER_CREATION_ID of the first cvcimportresultdata row that has this
     * CVC_DATA_ID. If no such row exists, nothing is written.
     */
    public static void updateCreationId(Long cvcDataId, Long creationId)
    {
        try
        {
            DataObject dataObject = CommonUtil.getPersistence().get("cvcimportresultdata", new Criteria(Column.getColumn("cvcimportresultdata", "CVC_DATA_ID"),
                    cvcDataId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty())
            {
                Row row = dataObject.getFirstRow("cvcimportresultdata");
                row.set("USER_CREATION_ID", creationId);
                // updateRow only marks the change inside the DataObject; the persistence update
                // that follows is what writes it to the table.
                dataObject.updateRow(row);
    
                CommonUtil.getPersistence().update(dataObject);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the CVC_DATA_ID of the newest CVC data row for this login and report, or null. The
     * sessionId argument decides the extra filter: a given session, or, when it is null, any
     * session whose generation finished successfully.
     */
    public static Long getRecentCVCDataId(Integer reportId, Long loginId,String sessionId)
    {
        DataObject dataObj =  null;
        Long ret=null;
        try
        {
            Criteria crit = new Criteria(Column.getColumn("ADMPReportsCVCData", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADMPReportsCVCData", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            
            if(sessionId != null)
            {
                crit = crit.and(new Criteria(Column.getColumn("ADMPReportsCVCData", "SESSION_ID"), sessionId, QueryConstants.EQUAL));
            }
            else
            {
                // This status belongs to the generation-details table, which is why the query
                // starts from that table and joins the CVC data to it.
                crit = crit.and(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "STATUS"), ReportClientUtil.REPORT_RUN_STATUS_SUCCESS, QueryConstants.EQUAL));    
            }
    
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("ADMPReportsCVCData", "CREATED_TIME"), false));
            sq.addSelectColumn(Column.getColumn("ADMPReportsCVCData", "*"));
            sq.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"));
            // Because the criteria use CVC data columns, generations without a matching CVC row
            // are filtered out despite the left join; sorting CREATED_TIME descending puts the
            // newest match first.
            sq.addJoin(new Join("ADSMObjectGenerationDetails", "ADMPReportsCVCData", new String[] { "REPORT_GENERATION_ID" }, new String[] { "GENERATION_ID" }, Join.LEFT_JOIN));
            dataObj = CommonUtil.getPersistence().get(sq);
            if (!dataObj.isEmpty())
            {
                Row row = dataObj.getFirstRow("ADMPReportsCVCData");
                ret=(Long)row.get("CVC_DATA_ID");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Chooses the result table from the report's RESULT_TABLE_NAME. When
     * ReportHandler.useTableName accepts that name, the generation's own recorded TABLENAME is
     * used instead, and a missing TABLENAME yields false. Either way, the three-argument overload
     * does the row count. A failure, such as missing report details, also yields false.
     */
    public static boolean isResultAvailableForGenerationId(Long generationId, Integer reportId, Long loginId) 
    {
        try
        {
            DataObject reportDO = ReportHandler.getReportDetails(reportId);
            Row reportRow = reportDO.getFirstRow("ADSMReports");
            String resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
            if (ReportHandler.useTableName(resultTableName)) {
                String tableName = getResultAvailableForGenerationId(generationId);
                if(tableName == null)
                {
                    return false;
                }
                return isResultAvailableForGenerationId(tableName,generationId,reportId);
            }
            else
            {
                return isResultAvailableForGenerationId(resultTableName,generationId,reportId);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * True only when a generation-details row exists with a non-null TABLENAME; result rows are
     * not counted here.
     */
    public static boolean isResultAvailableForGenerationId(Long generationId)
    {
        Boolean isResultAvail = Boolean.FALSE;
        try
        {
           String tablename = getResultAvailableForGenerationId(generationId);
           if(tablename != null)
           {
               isResultAvail = Boolean.TRUE;
           }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return isResultAvail;
    }
    
    /**
     * Returns the TABLENAME of the newest generation-details row with this REPORT_GENERATION_ID,
     * ordered by CREATION_TIME descending. It returns null when there is no row, the column is
     * null, or the query fails.
     */
    public static String getResultAvailableForGenerationId(Long generationId)
    {
        String tableName=null;
        try
        {
           SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
           query.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails","*"));
           SortColumn sort = new SortColumn(Column.getColumn("ADSMObjectGenerationDetails","CREATION_TIME"), false);
           query.addSortColumn(sort);
           query.setCriteria(new Criteria(Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
           DataObject dataObj = CommonUtil.getPersistence().get(query);
           if(!dataObj.isEmpty())
           {
               Row row = dataObj.getFirstRow("ADSMObjectGenerationDetails");
               tableName = (String)row.get("TABLENAME");
           }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return tableName;
    }
    
    /**
     * Reads one named column from the first generation-details row for this id and returns it
     * untyped. No sort is applied, so duplicates give whichever row comes first; no row or a
     * failure gives null.
     */
    public static Object getDataFromGenerationId(Long generationId,String columnName)
    {
        Object data=null;
        try
        {
           SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
           query.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails","*"));
           query.setCriteria(new Criteria(Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
           DataObject dataObj = CommonUtil.getPersistence().get(query);
           if(!dataObj.isEmpty())
           {
               Row row = dataObj.getFirstRow("ADSMObjectGenerationDetails");
               data = row.get(columnName);
           }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return data;
    }
    
    /**
     * The RESULT_TABLE_NAME read from the report is replaced at once by the generation's recorded
     * TABLENAME, so only that table is counted. The report lookup still runs, and if it fails the
     * method returns false.
     */
    public static boolean isResultAvailableForGenerationId(Long generationId, Integer reportId)
    {
        try
        {
            DataObject reportDO = ReportHandler.getReportDetails(reportId);
            Row reportRow = reportDO.getFirstRow("ADSMReports");
            String resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
            resultTableName = getResultAvailableForGenerationId(generationId);
            if(resultTableName==null)
            {
                return Boolean.FALSE;
            }
            return isResultAvailableForGenerationId(resultTableName,generationId,reportId);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Counts values in the whole table, with no filter on generationId. It uses OBJECT_GUID, or
     * UNIQUE_ID for tables whose names begin with "RDH_", and returns true when the count is above
     * zero. A null table name or a query failure gives false.
     */
    public static boolean isResultAvailableForGenerationId(String resultTableName,Long generationId)
    {
        boolean isResultAvail=false;
        try
        {
           String uniqueId = "OBJECT_GUID";
           if(resultTableName.startsWith("RDH_"))
           {
               uniqueId = "UNIQUE_ID";
           }
           Column countColumn = Column.getColumn(resultTableName, uniqueId);
           SelectQuery query = new SelectQueryImpl(Table.getTable(resultTableName));
           query.addSelectColumn(countColumn.count());
           Integer count = DBUtil.getCount(query);
           if(count >0)
           {
               isResultAvail=true;
           }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return isResultAvail;
    }
    
    /**
     * Counts result rows, narrowed to this generation when the table keeps one generation column.
     * For example, report 54 on an "RDH_" table and any non-risk report on another table both
     * count REPORT_GENERATION_ID rows where it equals generationId. A security-risk report, or
     * another report on an "RDH_" table, counts UNIQUE_ID over the whole table.
     */
    public static boolean isResultAvailableForGenerationId(String resultTableName,Long generationId,Integer reportId)
    {
        boolean isResultAvail = false;
        try
        {
            String uniqueId = "REPORT_GENERATION_ID";
            Criteria crit = null;
            // Reports listed in RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS always take the
            // unfiltered path; of the "RDH_" tables, only report 54 keeps the generation filter.
            if(!Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId) && (!resultTableName.startsWith("RDH_") || reportId.equals(54))){//No I18N
                crit = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"),generationId,QueryConstants.EQUAL);
            }
            else
            {
                uniqueId = "UNIQUE_ID";
            }
            Column countColumn = Column.getColumn(resultTableName, uniqueId);
            SelectQuery query = new SelectQueryImpl(Table.getTable(resultTableName));
            query.addSelectColumn(countColumn.count());
            if(crit != null)
            {
                query.setCriteria(crit);
            }
            Integer count = DBUtil.getCount(query);
            if(count >0)
            {
                isResultAvail=true;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return isResultAvail;
    }
    
    /**
     * Maps imported rows onto attribute columns. Each data Vector is read position by position
     * against headerVector, and a header equal (ignoring case) to an attribute's ATTRIB_LDAP_NAME
     * stores the cell under that attribute's ATTRIB_COLUMN_NAME. For example, headers
     * [sAMAccountName, mail] with only sAMAccountName defined as column C turn the row [u1, m1]
     * into {C=u1}. The method returns the distinct LDAP names that matched.
     */
    public static ArrayList fillObjectDetails(Vector headerVector,ArrayList<Vector> data, ArrayList<Hashtable> attributeList, ArrayList userDetailsList)
    {
        HashSet importAttribList = new HashSet();
        int j=1;
        for(Vector vector : data) 
        {
            try
            {
                // The counter j is one-based. Rows already present in userDetailsList are updated
                // in place; rows past its end start with a new table.
                Hashtable userDetails = userDetailsList.size() < j ? new Hashtable() : (Hashtable)userDetailsList.get(j-1);
                ArrayList tempAttrList = new ArrayList();
                for(int i = 0;i < vector.size();i++)
                {
                    Object object = vector.get(i);
                    String headerObject = (String)headerVector.get(i);
                    for(Hashtable hashtable : attributeList)
                    {
                            String ldapName=(String)hashtable.get("ATTRIB_LDAP_NAME");
                            Integer relationalType = (Integer)hashtable.get("RELATIONAL_TYPE");
                            // Attributes with RELATIONAL_TYPE 1 are never mapped. A null type
                            // throws on unboxing, and that row is abandoned by the catch below.
                            if(relationalType == 1) {
                                continue;
                            }
                            if(ldapName.equalsIgnoreCase(headerObject))
                            {
                                // Hashtable rejects null values, so a null cell throws here; the
                                // catch then abandons the rest of that row, including the step
                                // that advances j.
                                userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), object);
                                importAttribList.add(ldapName);
                            }
                    }    
                }
                // A new table is appended only when at least one column matched, so rows with no
                // match add nothing to userDetailsList.
                if(userDetails.size()>0 && userDetailsList.size() < j)
                {
                    userDetailsList.add(userDetails);
                }
                j++;
            }
            catch(Exception exception)
            {
                System.out.println("exception::"+exception);
                exception.printStackTrace();
            }
        }    
        // The names come from a HashSet, so each appears once and their order is not defined.
        return new ArrayList(importAttribList);
    }
    
    /**
     * Removes in place each LDAP name that has no ADSMAttributeDetails row with that
     * ATTRIB_LDAP_NAME and an ATTRIB_ID within the object class's start and end range, both ends
     * included.
     */
    public static void removeUnknownAttributes(Integer objectId, ArrayList ldapList)
    {
        try
        {
            ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
            Integer startRange  = objClass.getStartRange();
            Integer endRange = objClass.getEndRange();
            Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"),endRange,QueryConstants.LESS_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"),startRange,QueryConstants.GREATER_EQUAL));
            // The whole attribute table is fetched once through the cached persistence; each name
            // is then matched in memory with getRows instead of a query per name.
            DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSMAttributeDetails",(Criteria)null);
            for(int i = 0;i < ldapList.size();i++)
            {
                String ldapName = (String)ldapList.get(i);
                Criteria ldapCriteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"),ldapName,QueryConstants.EQUAL));
                Iterator it = dataObject.getRows("ADSMAttributeDetails",ldapCriteria);
                    if(!it.hasNext())
                    {
                        // Removing by value removes the entry at i, because any earlier equal name
                        // would have met the same test and already been removed. Decrementing i
                        // then makes the loop check the entry that shifted into position i.
                        ldapList.remove(ldapName);
                        i--;
                    }

            }
        }
        catch(Exception e)
        {
           e.printStackTrace();
        }
    }
    
    /**
     * Builds a JSON array with one {attribname} object per name, in list order. When selected is
     * false on entry, the first name found in uniqueAttribs or namingAttribs gets
     * "checked":"checked". For example, [mail, displayName, name] checks displayName, because list
     * order wins over the order of the preferred arrays. When selected is true on entry, no entry
     * is marked.
     */
    public static JSONArray selectCriteria(ArrayList ldapList,boolean selected)
    {
        JSONArray criteria = new JSONArray();
        try
        {
            for(int i = 0;i < ldapList.size();i++)
            {
                String ldap = (String)ldapList.get(i);
                JSONObject json = new JSONObject();
                json.put("attribname", ldap);
                criteria.put(json);
                // Once a preferred name has been marked, selected stays true, so later entries are
                // no longer compared.
                if(!selected)
                {
                    for(String attrib:uniqueAttribs)
                    {
                        if(attrib.equalsIgnoreCase(ldap))
                        {
                            // The object was already added to the array above; the array holds
                            // that same object, so this later put still shows in the result.
                            json.put("checked", "checked");
                            selected=true;
                        }
                    }

                    for (String attrib:namingAttribs)
                    {
                        if(attrib.equalsIgnoreCase(ldap))
                        {
                            json.put("checked", "checked");
                            selected=true;
                        }
                    }
                }
            }
            
            // Nothing preferred was found, so the first attribute is checked
            if(!selected)
            {
                // An empty ldapList has no entry 0; the JSONException is caught and the empty
                // array is returned.
                JSONObject json=criteria.getJSONObject(0);
                json.put("checked", "checked");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return criteria;
    }
}
