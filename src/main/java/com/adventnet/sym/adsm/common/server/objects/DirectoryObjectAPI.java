/*
 * Caches the directory object classes stored in the ADMPObjects table and resolves directory users
 * for login. The private constructor loads every matching ADMPObjects row into two maps, one keyed
 * by lower-cased class name and one by object ID, that hold the same ObjectClass instances. The
 * lookup, row-fetch and column-mapping methods read those maps, so the class must resolve before
 * any database query runs. Login resolution first queries ADSMUserGeneralDetails and, only when no
 * row matches, searches each configured Active Directory domain. updateDirectoryObject swaps in a
 * fresh singleton, rebuilding both maps from the database.
 */
package com.adventnet.sym.adsm.common.server.objects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.util.StrUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

public class DirectoryObjectAPI {

    /**
     * Single shared instance, created lazily by getInstance and replaced wholesale by
     * updateDirectoryObject.
     */
    private static DirectoryObjectAPI api=null;
    /**
     * Keys are class names lower-cased at load time, which makes lookup by name case-insensitive.
     */
    private Hashtable objectClasses=null;
    /**
     * Keys are the Integer OBJECT_ID of each ADMPObjects row, mapped to the same ObjectClass held
     * under the name key.
     */
    private Hashtable objectIdVsClasses=null;
    private static Logger logger = Logger.getLogger(DirectoryObjectAPI.class.getName());

    /**
     * The outer null check skips locking once the instance exists; the inner check under the class
     * lock stops two threads that both saw null from each building an instance.
     */
    public static DirectoryObjectAPI getInstance() {
         if(api == null) {
	     synchronized(DirectoryObjectAPI.class) {
                 if(api == null) {
	             api = new DirectoryObjectAPI();
		 }
	     }
	 }
	 return api;
    }

    /**
     * Builds both maps in one pass over ADMPObjects; each ObjectClass gets the whole DataObject so
     * it can read its own row.
     */
    private DirectoryObjectAPI() {
        try {
            objectClasses = new Hashtable();
            objectIdVsClasses = new Hashtable();
            ArrayList tablesList = new ArrayList();
            tablesList.add("ADMPObjects");
            DataObject obj = CommonUtil.getPersistence().get(tablesList, new Criteria(Column.getColumn("ADMPObjects", "OBJECT_CLASS"), "", 1 ));
            Iterator iterator = obj.getRows("ADMPObjects");
            while (iterator.hasNext()) {
                Row r1 = (Row)iterator.next();
                String objectClass = (String)r1.get("OBJECT_CLASS");
                Integer objectId  = (Integer)r1.get("OBJECT_ID");
                ObjectClass object = new ObjectClass(objectClass, obj);
		objectClasses.put(objectClass.toLowerCase(),object);
                objectIdVsClasses.put(objectId,object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null objClass throws NullPointerException from toLowerCase; an unknown name returns null.
     */
    public ObjectClass getObjectClass(String objClass) {
        return (ObjectClass)objectClasses.get(objClass.toLowerCase());
    }

    public ObjectClass getObjectClass(Integer objectId) {
        return (ObjectClass)objectIdVsClasses.get(objectId);
    }

    public ObjectClass getObjectClassFromBaseTableName(String baseTableName){
           return getObjectClassFromBaseTableName(baseTableName,null);
    }
    /**
     * Queries ADMPObjects for the row with the given base table, optionally narrowed by class
     * name, and then resolves the ID through the in-memory ID map rather than building a new
     * ObjectClass.
     */
    public ObjectClass getObjectClassFromBaseTableName(String baseTableName,String objectType){
        Integer objectId = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPObjects", "BASE_TABLE_NAME"), baseTableName, 0);
            if(objectType != null){
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPObjects", "OBJECT_CLASS"), objectType, 0));
            }

            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADMPObjects"));
            sq.addSelectColumn(Column.getColumn("ADMPObjects", "OBJECT_ID"));
            sq.addSelectColumn(Column.getColumn("ADMPObjects", "OBJECT_CLASS"));
            sq.addSelectColumn(Column.getColumn("ADMPObjects", "BASE_TABLE_NAME"));
            // Sorting on OBJECT_ID fixes which row getFirstRow picks when several classes share
            // one base table and no objectType narrows the match.
            sq.addSortColumn(new SortColumn(Column.getColumn("ADMPObjects", "OBJECT_ID"),false));
            sq.setCriteria(criteria);
            DataObject obj = CommonUtil.getCachedPersistence().get(sq);

            Row row = obj.getFirstRow("ADMPObjects");
            objectId = (Integer) row.get("OBJECT_ID");

        }catch(Exception e){
            e.printStackTrace();
        }
        // An ID found in the table but absent from the cached map, for example one added after the
        // singleton was built, also yields null.
        return objectId == null ? null : (ObjectClass)objectIdVsClasses.get(objectId);
   }

    public Row getUserObject(String guid) throws Exception {
        return getObject(guid,"user");
    }

    /**
     * Finds the class's base table, then fetches the row whose OBJECT_GUID equals guid; returns
     * null for an unknown class or no match.
     */
    public Row getObject(String guid,String objClassName) throws Exception {
        Row r=null;
        try {
            ObjectClass object = getObjectClass(objClassName);
            if(object != null) {
                String tableName  = object.getBaseTable();
                Criteria crit = new Criteria(Column.getColumn(tableName,"OBJECT_GUID"), guid, 0);
                DataObject dataObj = CommonUtil.getPersistence().get(tableName,crit);
                if(!dataObj.isEmpty()) {
                    r = dataObj.getRow(tableName);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Maps an LDAP attribute name to its database column for one object class, restricting
     * ATTRIB_ID by the class's start and end range values.
     */
    public String getColumnName(String objClassName,String ldapName) {
        String columnName=null;
        try {
            ObjectClass objClass = getObjectClass(objClassName);
            if(objClass != null) {
                Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"), ldapName, 0);
                crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), objClass.getStartRange(), 4));
                crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), objClass.getEndRange(), 6));
                // The whole ADSMAttributeDetails table is read from the cached persistence layer,
                // and crit is applied in memory by getRow rather than in the query.
                DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSMAttributeDetails",(Criteria)null);
                if(!dataObj.isEmpty()) {
                    Row r = dataObj.getRow("ADSMAttributeDetails",crit);
                    if(r != null) {
                        columnName = (String)r.get("ATTRIB_COLUMN_NAME");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return columnName;
                                                                                
    }

    /**
     * Delegates with isADAuthentication false, so the SAML mapping parameter is honoured.
     */
    public Properties getLoginUserDetails(String emailAddress) throws LoginException  {
        return getLoginUserDetails(emailAddress, Boolean.FALSE);
    }

        /**
	 * Looks up the user in the ADMP database by UPN, mail or sAMAccountName, as chosen by the MAP_PARAM_NAME
	 * config parameter of SAML SSO; falls back to a search in AD when nothing is found.
	 * When isADAuthentication is true, the mapping parameter is ignored and UPN or email is used.
         * @param emailAddress(which can be email,UPN or sAMAccountName),
	 * @param isADAuthentication(flag to tell whether called from basic auth or SAML SSO)
         * @return Properties
         * @throws javax.security.auth.login.LoginException
         */
      public Properties getLoginUserDetails(String emailAddress, Boolean isADAuthentication) throws LoginException  {
        // Resolution order: choose the criteria from the mapping parameter, add the IS_DELETED
        // condition, query once, and fall back to the AD search only on an empty result.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Properties properties = new Properties();
        String tableName = "ADSMUserGeneralDetails";
        try {
            Table baseTable = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(baseTable);
	    String ssoParamName = SAMLIDPAuthHandler.getAuthConfigParamValue("MAP_PARAM_NAME");
	    String ssoDomainName = SAMLIDPAuthHandler.getAuthConfigParamValue("MAP_PARAM_DOMAIN_NAME");
            Criteria criteria = null;
            // Only the three recognised mapping values take this branch; any other value, an empty
            // one, or AD authentication falls through to the LOGON_NAME-or-EMAIL_ADDRESS match
            // below.
            if(!isADAuthentication && ssoParamName != null && !ssoParamName.equals("") && (ssoParamName.equalsIgnoreCase("userPrincipalName") || ssoParamName.equalsIgnoreCase("mail")||ssoParamName.equalsIgnoreCase("sAMAccountName"))){
                if(ssoParamName.equalsIgnoreCase("userPrincipalName")){
                     criteria = new Criteria(Column.getColumn(tableName, "LOGON_NAME"), emailAddress, 0);
                } else if(ssoParamName.equalsIgnoreCase("mail")){
                     criteria = new Criteria(Column.getColumn(tableName, "EMAIL_ADDRESS"), emailAddress, 0);
                } else if(ssoParamName.equalsIgnoreCase("sAMAccountName")){
                     // sAMAccountName is unique only within one domain, so the configured domain
                     // name is added when present; without it several domains can match and
                     // trigger the duplicate error below.
                     criteria = new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), emailAddress, 0);
					if (ssoDomainName != null && !ssoDomainName.equals("")) {
						criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), ssoDomainName, 0));
                        
					} else {
						logger.log(Level.INFO, "SSO_DOMAIN_NAME param value is not available.May return multiple users");
					}
                } 
            } else {
                   // For example, with isADAuthentication true and input v, a row matches when
                   // LOGON_NAME equals v or EMAIL_ADDRESS equals v.
                   criteria = new Criteria(Column.getColumn(tableName, "LOGON_NAME"), emailAddress, 0);
                   criteria = criteria.or(new Criteria(Column.getColumn(tableName, "EMAIL_ADDRESS"), emailAddress, 0));
            }
            // Applied after every branch, so the IS_DELETED condition holds for all three mapping
            // modes and the fallback alike.
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, 0));
            query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"));
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(tableName, "DOMAIN_NAME"));
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            if(!obj.isEmpty()) {
                Row r = obj.getFirstRow(tableName);
                // The first row's values are stored before the size check, but a duplicate then
                // throws, so callers never receive them.
                properties.put("DOMAIN_NAME", (String)r.get("DOMAIN_NAME"));
                properties.put("SAM_ACCOUNT_NAME", (String)r.get("SAM_ACCOUNT_NAME"));
                // More than one matching row is treated as ambiguous and rejected rather than
                // choosing one.
                if(obj.size(tableName) > 1 ){
                    logger.log(Level.INFO,tableName + " contains more than one row for the following upn/email::"+ emailAddress + "\n DO::"+obj);
                    throw new LoginException(MessageFormat.format(rb.getString("admp.admin.delegation.sso.duplication_error"),emailAddress));
                }
            } else{
                // The AD result replaces the empty Properties; it is still empty if no domain
                // matched.
                properties = getLoginDetailsAD(emailAddress,isADAuthentication);
            } 
        } catch(LoginException ex) {
                // Login failures are rethrown with their message; every other exception is
                // printed, and the Properties built so far, possibly empty, are returned.
                throw new LoginException(ex.getMessage());
        }catch(Exception e) {
            e.printStackTrace();
        }
        return properties;
    }

    /**
     * Fetches domain and sam account name details by searching each configured domain in AD
     * based on the email address or UPN, or on the attribute named by the MAP_PARAM_NAME config parameter.
     *
     * @return Properties containing domain name and sam account name
     */
      public Properties getLoginDetailsAD(String emailAddress,Boolean isADAuthentication) {
        logger.log(Level.INFO, "Getting details from AD for::" + emailAddress);
        Properties properties = new Properties();
        try {
	    String ssoParamName = SAMLIDPAuthHandler.getAuthConfigParamValue("MAP_PARAM_NAME");
            String ssoDomainName = SAMLIDPAuthHandler.getAuthConfigParamValue("MAP_PARAM_DOMAIN_NAME");
            ArrayList<Properties> domainList = DomainUtil.getDomainList();
            for (Properties domain : domainList) {
                ArrayList attributeList = new ArrayList();
                attributeList.add("sAMAccountName");
                attributeList.add("objectGUID");
                attributeList.add("userPrincipalName");
                attributeList.add("distinguishedName");
                attributeList.add("objectSid");
                attributeList.add("mail");
                // Base filter limited to person user objects; the branch below appends the
                // matching clause and closes the outer AND.
                String searchString = "(&(objectClass=user)(objectCategory=person)";

                if(!isADAuthentication && ssoParamName != null && !ssoParamName.equals("")){
                   // Both attribute name and value are escaped, so for mapping parameter
                   // sAMAccountName and input v the filter becomes
                   // (&(objectClass=user)(objectCategory=person)(sAMAccountName=v)).
                   searchString += ("(" + StrUtil.ldapEscape(ssoParamName) + "=" + StrUtil.ldapEscape(emailAddress) + "))");
			// Only for sAMAccountName mapping with a configured domain name, domains whose
			// DOMAIN_NAME differs are skipped, so just the named domain is searched.
			if(ssoDomainName != null && !ssoDomainName.equals("") && !ssoDomainName.equalsIgnoreCase((String) domain.get("DOMAIN_NAME"))&& ssoParamName.equalsIgnoreCase("sAMAccountName")){
				logger.log(Level.INFO,"SSO_DOMAIN_NAME param value is :: " + ssoDomainName + " Domain to be skipped search :: " + (String)domain.get("DOMAIN_NAME"));
				continue;
			}
                }else{
                searchString += ("(|(userPrincipalName=" + StrUtil.ldapEscape(emailAddress) + ")(mail=" + StrUtil.ldapEscape(emailAddress) + ")))");
                }
                // Connection settings for each domain are read under the admin login ID, and the
                // search starts at that domain's default naming context.
                Properties domainDetails = HDTDomainHandler.getConfiguredValues((String) domain.get("DOMAIN_NAME"), CommonUtil.ADMIN_LOGIN_ID);
                ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
                if (list.size() > 0) {
                    Properties p = (Properties) list.get(0);
                    // DOMAIN_NAME comes from the domain list entry, not from the directory result.
                    properties.put("SAM_ACCOUNT_NAME", com.adventnet.sym.adsm.common.server.util.StrUtil.getString(p, "sAMAccountName"));
                    properties.put("DOMAIN_NAME", (String) domain.get("DOMAIN_NAME"));
                    return properties;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }

    /**
     * Returns the live map itself, so callers' changes affect every lookup by ID on this instance.
     */
    public Hashtable getObjectIdVsClasses() {
        return objectIdVsClasses;
    }

    /**
     * Rebuilds from the database under the same lock as getInstance; callers still holding the old
     * instance keep its old maps.
     */
    public void updateDirectoryObject() {
	synchronized(DirectoryObjectAPI.class) {
	    api = new DirectoryObjectAPI();
	}
    }

}
