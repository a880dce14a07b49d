/*
 * Reads the ADSMExtendedAttributeDetails table, either to list distinct attribute values or to
 * decide whether an operator's permitted action ids cover an attribute or a bitmask value written
 * to it. The request-based checks take the permitted ids for a domain from the ADMPAuthObject
 * stored in the session and compare them with the id column of matching table rows. The value
 * checks treat each row's ATTRIB_VALUE as a bit flag: a submitted value that sets every bit of a
 * row's flag needs that row's id to be permitted. Each query method opens its own connection and
 * closes it, along with its result set, before returning.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ExtendedAttributesUtil {

    /**
     * Returns the distinct values of columnName sorted case-insensitively; values that differ only
     * in case collapse into the first one read. On any error it returns the rows read so far
     * rather than throwing.
     */
    public static Set getDistinctMembersList(String columnName) {
        Set<String> set = new TreeSet(String.CASE_INSENSITIVE_ORDER);
        DataSet dataSet = null;
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            String ADSMExtendedAttributeDetails = "ADSMExtendedAttributeDetails";
            Table aDSMExtendedAttributeDetails = Table.getTable(ADSMExtendedAttributeDetails);
            SelectQuery query = new SelectQueryImpl(aDSMExtendedAttributeDetails);
            Column column = Column.getColumn(ADSMExtendedAttributeDetails, columnName);
            query.addSelectColumn(column);
            query.setDistinct(true);
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                set.add((dataSet.getValue(columnName).toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if(dataSet != null)
                dataSet.close();
            }catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if(connection != null)
                connection.close();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return set;
    }

    /**
     * Returns the resultColumns values of every row matched on columnName with ldapName, flattened
     * row by row, so two columns A and B over two rows give A1, B1, A2, B2. An error yields
     * whatever was read before it.
     */
    private static ArrayList getIdsList(String columnName, String ldapName, ArrayList resultColumns) {
        ArrayList list = new ArrayList();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            String ADSMExtendedAttributeDetails = "ADSMExtendedAttributeDetails";
            Table aDSMExtendedAttributeDetails = Table.getTable(ADSMExtendedAttributeDetails);
            SelectQuery query = new SelectQueryImpl(aDSMExtendedAttributeDetails);
            Criteria criteria = new Criteria(Column.getColumn(ADSMExtendedAttributeDetails, columnName), ldapName, 0);
            for (int i = 0; i < resultColumns.size(); i++) {
                query.addSelectColumn(Column.getColumn(ADSMExtendedAttributeDetails, resultColumns.get(i).toString()));
            }
            query.setCriteria(criteria);
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                for (int i = 0; i < resultColumns.size(); i++) {
                    list.add(dataSet.getValue(resultColumns.get(i).toString()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if(dataSet != null)
                dataSet.close();
            }catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if(connection != null)
                connection.close();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * True when any id stored for ldapName in columnName is among the operator's permitted ids for
     * the domain; no matching rows gives false.
     */
    public static boolean isAuthorized(HttpServletRequest request, String ldapName, String columnName, String domainName) {
        ArrayList resultColumns = new ArrayList();
        resultColumns.add(columnName);
        HttpSession session = request.getSession();
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        HashSet<Long> authorizedIdsList = authObject.getActionList(domainName);
        ArrayList idsList = getIdsList("ATTRIB_LDAP_NAME", ldapName, resultColumns);
        for (int i = 0; i < idsList.size(); i++) {
            if (authorizedIdsList.contains(idsList.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks value against every row whose ATTRIB_COLUMN_NAME matches columnValueName, and one
     * unauthorized flag makes the whole result false. No matching rows gives true, and any query
     * or parse error gives false.
     */
    public static boolean isAuthorizedValue (HashSet authorizedIdsList, String columnValueName, int value, String columnId) {
        DataSet dataSet = null;
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            String ADSMExtendedAttributeDetails = "ADSMExtendedAttributeDetails";
            Table aDSMExtendedAttributeDetails = Table.getTable(ADSMExtendedAttributeDetails);
            SelectQuery query = new SelectQueryImpl(aDSMExtendedAttributeDetails);
            Criteria criteria = new Criteria(Column.getColumn(ADSMExtendedAttributeDetails, "ATTRIB_COLUMN_NAME"), columnValueName, 0);
            query.addSelectColumn(Column.getColumn(ADSMExtendedAttributeDetails, "ATTRIB_VALUE"));
            query.addSelectColumn(Column.getColumn(ADSMExtendedAttributeDetails, columnId));
            query.setCriteria(criteria);
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Long id = Long.valueOf(dataSet.getValue(columnId).toString());
                int tValue = Integer.parseInt(dataSet.getValue("ATTRIB_VALUE").toString());
                if(!isAuthorizedValue(authorizedIdsList,tValue,value,id))
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            // Closes both in one call, whether the loop returned early, finished or failed.
            DBUtil.closeDataSetAndConnection(dataSet, connection);

        }

        return true;
    }
    /**
     * Refuses only when uValue contains every bit of tValue and id is not permitted. For example,
     * tValue 2 with uValue 514 gives 514 & 2 = 2, so the id must be permitted, while uValue 512
     * gives 0 and passes. A tValue of 0 matches every uValue, so its id is always required.
     */
    private static boolean isAuthorizedValue(HashSet<Long> authorizedIdsList, int tValue,int uValue, Long id) {
        if ((tValue & uValue) == tValue && !authorizedIdsList.contains(id)) {
            System.out.println("Unauthorized value - "+uValue+",while accessing the id : "+id );
            return false;
        }
        return true;
    }
    
    /**
     * Runs the same row-by-row flag check as the overload above, but selects rows by
     * ATTRIB_LDAP_NAME, reads the id from a caller-named column and takes the permitted ids from
     * the session.
     */
    public static boolean isAuthorizedValue(HttpServletRequest request, String ldapName, Object objValue, String columnName, String domainName) {
        
        HttpSession session = request.getSession();
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        HashSet<Long> authorizedIdsList = authObject.getActionList(domainName);
        DataSet dataSet = null;
        Connection connection = null;
        
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            String ADSMExtendedAttributeDetails = "ADSMExtendedAttributeDetails";
            Table aDSMExtendedAttributeDetails = Table.getTable(ADSMExtendedAttributeDetails);
            SelectQuery query = new SelectQueryImpl(aDSMExtendedAttributeDetails);
            Criteria criteria = new Criteria(Column.getColumn(ADSMExtendedAttributeDetails, "ATTRIB_LDAP_NAME"), ldapName, 0);
            query.addSelectColumn(Column.getColumn(ADSMExtendedAttributeDetails, columnName));
            query.addSelectColumn(Column.getColumn(ADSMExtendedAttributeDetails, "ATTRIB_VALUE"));
            query.setCriteria(criteria);
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                 Long id = Long.valueOf(dataSet.getValue(columnName).toString());
                 int tValue = Integer.parseInt(dataSet.getValue("ATTRIB_VALUE").toString());
                 
                 //Inorder to handle UserAccountControl values            
                 String[] UACSplit = objValue.toString().split(";", -1);
                 
                 // The -1 limit keeps trailing empty parts, so 512; splits into 512 and an empty
                 // string. Without it that value would give one part, parsing the whole text would
                 // throw and the check would return false. Empty parts are skipped, and only the
                 // first two parts are checked.
                 if(UACSplit.length > 1){
                     // A non-numeric part throws, and the catch below turns that into false.
                     if(!UACSplit[0].equals("")&& !isAuthorizedValue(authorizedIdsList,tValue,Integer.parseInt(UACSplit[0]),id))
                         return false;
                     if(!UACSplit[1].equals("") && !isAuthorizedValue(authorizedIdsList,tValue,Integer.parseInt(UACSplit[1]),id))
                         return false;
                 } else if(!objValue.toString().equals("") && !isAuthorizedValue(authorizedIdsList,tValue,Integer.parseInt(objValue.toString()),id))
                     return false;
                             
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
               DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
     return true;
    }    
}
