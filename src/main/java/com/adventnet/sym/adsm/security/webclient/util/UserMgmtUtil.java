/*
 * Runs ADSMUserGeneralDetails queries that list a domain's users, optionally narrowed to a set of
 * OUs and, when searching, to a display-name pattern. Both methods build the same base criteria on
 * IS_DELETED and DOMAIN_NAME. They then select SID_STRING, DISPLAY_NAME and OU_NAME sorted by
 * DISPLAY_NAME, and convert the rows with CommonUtil.getList. A failure is printed and yields an
 * empty list.
 */
package com.adventnet.sym.adsm.security.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class UserMgmtUtil
{
    /**
     * These are the column names CommonUtil.getList reads from each row, matching the three
     * columns both queries select.
     */
    private static String[] userProp = { "SID_STRING", "DISPLAY_NAME", "OU_NAME" };


    /**
     * domainOUList is expected to map the key "domainOUList" to an ArrayList of String OU values
     * whenever the table is non-empty.
     */
    public static ArrayList getUserList(String domainName,Hashtable domainOUList){
        ArrayList userList= new ArrayList();
        try
        {
            String tableName = "ADSMUserGeneralDetails";
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);

			Column isDeletedCol = Column.getColumn(tableName, "IS_DELETED");
			Column ouColumn=Column.getColumn(tableName,"DISTINGUISHED_NAME");

			// IS_DELETED is compared with the Integer 1 under comparator 0, and DOMAIN_NAME must
			// equal domainName.
			Criteria criteria = new Criteria(isDeletedCol,Integer.valueOf(1),0);
			criteria=criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
			Criteria crit=null;
			// Each OU adds a comparator-11 test on DISTINGUISHED_NAME, and the tests are OR-ed so
			// a user in any listed OU matches. For example, two OUs give crit = ou1 OR ou2.
			if(domainOUList.size() >0){
				ArrayList domainOus=(ArrayList)domainOUList.get("domainOUList");
				String[] ous =new String[domainOus.size()];
				for(int i=0;i<domainOus.size();i++){
				ous[i] =  (String)domainOus.get(i);
				System.out.println("ous : : : :: "+ous[i]);
				if(crit != null)
					crit=crit.or(new Criteria(ouColumn, ous[i], 11));
				else
				crit=new Criteria(ouColumn, ous[i], 11);

					}
			}
			// The OU group is AND-ed onto the base criteria as one unit, so it narrows the domain
			// result rather than widening it.
			criteria=criteria.and(crit);

			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(tableName, "SID_STRING"));
			query.addSelectColumn(Column.getColumn(tableName, "DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "OU_NAME"));
			// The true flag on the sort column orders the users by DISPLAY_NAME.
			query.addSortColumn(new SortColumn(Column.getColumn(tableName, "DISPLAY_NAME"),true));

            DataObject dataObj = CommonUtil.getPersistence().get(query);
			System.out.println("The DO Size : "+ dataObj.size(tableName));

			userList =CommonUtil.getList(dataObj,userProp,tableName);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return userList;
    }

    /**
     * Matches getUserList except for one extra AND-ed condition on DISPLAY_NAME using
     * searchPattern.
     */
    public static ArrayList searchUserList(String domainName,String searchPattern,Hashtable domainOUList)
    {
        ArrayList userList = new ArrayList();
        try
        {
            String tableName = "ADSMUserGeneralDetails";
            Table table= Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);

			//Criteria on the IS_DELETED flag and the domain

			Column isDeletedCol = Column.getColumn(tableName, "IS_DELETED");
			Column ouColumn=Column.getColumn(tableName,"DISTINGUISHED_NAME");

			Criteria criteria = new Criteria(isDeletedCol,Integer.valueOf(1),0);
			criteria=criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));

			//Criteria for searching users
			Column displayName = Column.getColumn(tableName, "DISPLAY_NAME");			
			// DISPLAY_NAME is tested against searchPattern with comparator 2 and the flag false.
			// This is added before the OU group.
			criteria = criteria.and(displayName, searchPattern, 2, false);

			Criteria crit=null;
			if(domainOUList.size() >0){
				ArrayList domainOus=(ArrayList)domainOUList.get("domainOUList");
				String[] ous =new String[domainOus.size()];
				for(int i=0;i<domainOus.size();i++){
				ous[i] =  (String)domainOus.get(i);
					if(crit != null)
					crit=crit.or(new Criteria(ouColumn, ous[i], 11));
					else
					crit=new Criteria(ouColumn, ous[i], 11);
					}
				}

			// The same OU group as in getUserList is AND-ed last, after the name search.
			criteria=criteria.and(crit);

            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(tableName, "SID_STRING"));
            query.addSelectColumn(Column.getColumn(tableName, "DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "OU_NAME"));         
			query.addSortColumn(new SortColumn(Column.getColumn(tableName, "DISPLAY_NAME"),true));

			
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            System.out.println("The query in searc   : "+query);
            userList = CommonUtil.getList(dataObj,userProp,tableName);
			 System.out.println("The DO Size search: "+ dataObj.size(tableName));

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return userList;
    }
}
