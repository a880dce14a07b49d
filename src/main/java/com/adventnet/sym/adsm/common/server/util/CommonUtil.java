package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryAuditUtil;
import com.adventnet.sym.adsm.common.server.dbsync.DBSyncHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.reports.DashboardReportUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.SingleObjectModificationUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.DESEnDecrypt;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.captcha.CaptchaUtil;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.Publisher;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.ssl.ADSTrustManager;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.rmp.ad.gpo.policies.PolicySettingUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.Policy;

public class CommonUtil {

    /**
     * Cached handle from the "Persistence" bean lookup. It stays null until the first successful
     * getPersistence call, and a failed lookup leaves it null so the next call tries again.
     */
    private static Persistence persistence = null;
    /**
     * Cached handle from the "PersistenceLite" lookup, filled by getPersistenceNT on its first
     * successful lookup and reused afterwards.
     */
    private static Persistence ntpersistence = null;
    /**
     * Cached "DBSyncPersistence" handle, filled only when getPersistence is called with a first
     * flag of true.
     */
    private static Persistence dbSyncPersistence = null;
    /**
     * Read-only handle from the "CachedPersistence" lookup, used by isOrgCaseSensitiveorNot and
     * getHighestVersionDC for their reads.
     */
    private static ReadOnlyPersistence cachedPersistence = null;
    /**
     * Raw demo.demo.isDemo text cached by isDemo. Null means the value has not been read yet or
     * the file or key was absent, and in that case the file is read again on the next call.
     */
    private static String isDemo = null;
    /**
     * Cached isBeta text. It is set to "false" when demo.conf exists without the key, so only a
     * missing file causes the file to be read again on each call.
     */
    private static String isBeta = null;

    /**
     * Characters that escapedTableName replaces with underscores, so that a domain name can become
     * part of a SID table name. The apostrophe is listed twice, which changes nothing because
     * replacement is by literal text.
     */
    private static String[] specialChars = {
        "~", "!", "@", "#", "$", "%", "^", "&", "*",
        "(", ")", "-", "+", "=",
        "{", "}", "|", "[", "]", "'", "\\",
        ":", "?",
        ">", "<",
        ",", ".", "/",
        "'", ";", "`"
    };
    /**
     * Characters that replaceInvalidCharsForXlsxSheetName replaces with underscores.
     */
    private static String[] xlsxSheetNameInvalidChars = {"\\", "/", "*", "[", "]", ":", "?"};
    /**
     * Characters that replaceInvalidCharsForFileName replaces with underscores.
     */
    private static String[] fileNameInvalidChars = {"\\", "/", ":", "*", "?", "\"", "<", ">", "|"};

    /**
     * Default select columns for searchSecurityPrincipals when the caller passes no column list.
     * They also become the keys of each returned Properties.
     */
    private static String[] sidListProp = {"SID_STRING", "DISPLAY_NAME", "TYPE_STRING", "DN_STRING", "OU_NAME", "IMAGE_ICON", "OBJECT_GUID"};
    /**
     * Login id of the built-in admin. The limited-feature update and revert add or remove this
     * login's rows and leave it out of the technician lists they build.
     */
    public static final Long ADMIN_LOGIN_ID = 1L;
    /**
     * Role id written back to role mappings when limited features are reverted, and also used as
     * the admin's requester role.
     */
    public static final Long SUPER_ADMIN_ROLE_ID = 1L;
    /**
     * isIncludeXLSExportOption returns true only when the stored base build number is below this
     * value.
     */
    private static Long XLS_BUILD_NUMBER = 6231L;
    public static final int IN_QUERY_CHUNK = 250;
    /**
     * Compiled once and reused by isValidLogonName. The whole text must be two non-empty parts
     * joined by a backslash, and neither part may contain a double quote, slash, colon, semicolon,
     * pipe, equals, comma, plus, asterisk, question mark or angle bracket.
     */
    private static final Pattern VALID_LOGON_NAME_PATTERN = Pattern.compile("^(?:[^\"/\\:;|=,+*?<>])+\\\\(?:[^\"/\\:;|=,+*?<>])+$");
    /**
     * Key LDAP attribute names.
     */
    public static String[] KEY_LDAP_NAMES = {
        "samAccountName",
        "userPrincipalName",
        "distinguishedName",
        "cn", "name",
        "givenName",
        "sn",
        "displayName",
        "canonicalName",
        "profilePath",
        "scriptPath",
        "employeeID",
        "employeeNumber",
        "mail",};

 /**
  * Logger used by isElasticSearchAvailable and installCertificateToKeyStore. Most other methods
  * print stack traces instead of logging.
  */
 private static  Logger logger = Logger.getLogger("ADMangLogger");
    /**
     * Method to get persistence
     *
     * @return persistence
     */
    public static Persistence getPersistence(boolean... flags) {
        // A first flag of true asks for the DB-sync handle. If that lookup throws, control falls
        // through and the ordinary handle is returned, so the caller cannot tell that the sync
        // handle was unavailable.
        if (flags.length > 0 && flags[0]) {
            if (dbSyncPersistence != null) {
                return dbSyncPersistence;
            }
            try {
                dbSyncPersistence = (Persistence) BeanUtil.lookup("DBSyncPersistence");
                return dbSyncPersistence;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Fast path once a lookup has succeeded; from then on the same handle is returned to every
        // caller.
        if (persistence != null) {
            return persistence;
        }
        try {
            persistence = (Persistence) BeanUtil.lookup("Persistence");
            return persistence;
        } catch (Exception me) {
            me.printStackTrace();
            // On lookup failure the caller receives null, and a caller that dereferences it
            // without a check will throw.
            return null;
        }
    }

    /**
     * Method to get cached persistence
     *
     * @return persistence
     */
    public static ReadOnlyPersistence getCachedPersistence() {
        // Same lazy pattern as getPersistence: the handle is cached after the first successful
        // lookup, and on failure null is returned and the lookup is retried on the next call.
        if (cachedPersistence != null) {
            return cachedPersistence;
        }
        try {
            cachedPersistence = (ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence");
            return cachedPersistence;
        } catch (Exception me) {
            me.printStackTrace();
            return null;
        }
    }

       public static boolean isElasticSearchAvailable() {
           try {
               // Looks for files matched by the "bat" argument under RmpPaths.ES_BIN. At least one
               // match means available.
               File[] esBatchFile = PolicySettingUtil.finder(RmpPaths.ES_BIN, "bat");
                   if(esBatchFile.length>0){
                       return true;
                   }
           } catch (Exception e) {
               // A missing folder or any other failure, including a null array from the finder, is
               // reported as not available.
               logger.log(Level.INFO,"Elastic search folder is missing");
               return false;
           }
      return false;
    }
    /**
     * Method to get non transactional persistence
     *
     * @return persistence
     */
    public static Persistence getPersistenceNT() {
        // Same lazy caching as getPersistence, for the non-transactional bean. Null is returned on
        // failure and the lookup is retried on the next call.
        if (ntpersistence != null) {
            return ntpersistence;
        }
        try {
            ntpersistence = (Persistence) BeanUtil.lookup("PersistenceLite");
            return ntpersistence;
        } catch (Exception me) {
            me.printStackTrace();
            return null;
        }
    }

    /**
     * Method to get a row object from hashtable and the list of selected
     * properties
     *
     * @param prop
     * @param propArray
     * @param tableName
     * @return row
     */
    public static Row getRowObject(Hashtable prop, String[] propArray, String tableName) {
        // Builds a fresh row of the given table and fills every column named in propArray.
        // updateRow writes the text "Not Set" for names that prop lacks.
        Row row = new Row(tableName);
        return updateRow(row, prop, propArray);
    }

    /**
     * Method to get the Object Count in adavnced search
     *
     * @return
     */
    public static int getObjectCount(
            final Long loginId,
            final String domainName,
            final String searchTxt,
            final String searchCol,
            final ArrayList ouList,
            final HashMap ouAndExcludeMap,
            final int[] objectTypes,
            final String modifyType) {
        // Adds the result of one count query per requested object type. An empty objectTypes array
        // gives 0.
        int count = 0;
        for (final int objectType : objectTypes) {
            SelectQuery sq = null;
            String tableName = "ADSMUserGeneralDetails";
            // Types 2, 3 and 4 select the group, computer and contact table; every other value,
            // including 1, keeps the user table. Example: objectTypes {1, 2} adds the matching
            // user count to the matching group count.
            switch (objectType) {
                case 2:
                    tableName = "ADSMGroupGeneralDetails";
                    break;
                case 3:
                    tableName = "ADSMComputerGeneralDetails";
                    break;
                case 4:
                    tableName = "ADSMContactGeneralDetails";
                    break;
                default:
                    break;
            }
            // The TRUE flag makes getObjectSelectQuery build a COUNT(*) query, so the empty column
            // array is never read.
            sq = getObjectSelectQuery(loginId, domainName, tableName, searchTxt, searchCol, new String[0], ouList, ouAndExcludeMap, Boolean.TRUE, modifyType);
            count += DBUtil.getCount(sq);
        }
        return count;
    }

    public static int getObjectCount(
            final Long loginId,
            final String domainName,
            final String searchTxt,
            final String searchCol,
            final ArrayList ouList,
            final HashMap ouAndExcludeMap,
            final int[] objectTypes) {
        // Same as the full overload with an empty modifyType, so OBJECT_NAME is matched on the
        // NAME column rather than ALLFULLNAME.
        return getObjectCount(loginId, domainName, searchTxt, searchCol, ouList, ouAndExcludeMap, objectTypes, "");
    }

    /**
     * Method to get the Objects in adavnced search
     *
     * @return objectList
     */
    public static ArrayList<Properties> getObjectProperties(
            final Long loginId,
            final String domainName,
            final String searchTxt,
            final String searchCol,
            final String[] columns,
            String sortCol,
            final int startIndex,
            final int range,
            final ArrayList ouList,
            final HashMap ouAndExcludeMap,
            final int[] objectTypes,
            final String modifyType) {
        // Builds one select per object type. It runs them either as a single paged union or as one
        // ranged query, then copies each row into a Properties keyed by the caller's column names,
        // leaving out null values.
        final ArrayList<Properties> objectList = new ArrayList<Properties>();
        Connection conn = null;
        DataSet ds = null;
        try {
            final ArrayList<SelectQuery> queryList = new ArrayList<SelectQuery>();
            for (final int objectType : objectTypes) {
                SelectQuery sq = null;
                String tableName = "ADSMUserGeneralDetails";
                // Same type-to-table mapping as getObjectCount: 2 groups, 3 computers, 4 contacts,
                // anything else users.
                switch (objectType) {
                    case 2:
                        tableName = "ADSMGroupGeneralDetails";
                        break;
                    case 3:
                        tableName = "ADSMComputerGeneralDetails";
                        break;
                    case 4:
                        tableName = "ADSMContactGeneralDetails";
                        break;
                    default:
                        break;
                }
                sq = getObjectSelectQuery(loginId, domainName, tableName, searchTxt, searchCol, columns, ouList, ouAndExcludeMap, Boolean.FALSE, modifyType);
                queryList.add(sq);
            }

            final RelationalAPI rapi = RelationalAPI.getInstance();
            conn = rapi.getConnection();
            // With several tables, paging and sorting happen on the union SQL built by the query
            // generator, and sortCol is passed unchanged. This works because every per-table
            // select lists the same columns under the same aliases and in the same order.
            if (queryList.size() > 1) {
                final QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                final ArrayList sqlList = new ArrayList();
                for (final SelectQuery sq : queryList) {
                    final String sql = rapi.getSelectSQL(sq);
                    sqlList.add(sql);
                }
                final String queryString = queryGen.getUnionQuery(startIndex, range, sortCol, true, sqlList);
                ds = rapi.executeQuery(queryString, conn);
            } else {
                // With one type this is its only query. An empty objectTypes array makes get(0)
                // throw, and the catch below turns that into an empty list.
                final SelectQuery sq = queryList.get(0);
                final String tableName = sq.getTableList().get(0).getTableName();
                // For one table the logical sort name is mapped to a physical column. OBJECT_NAME
                // becomes NAME, or ALLFULLNAME for setmailbox, and any other sort name becomes the
                // table's OBJECT_TYPE column.
                if (sortCol.equalsIgnoreCase("OBJECT_NAME")) {
                    if (modifyType.equalsIgnoreCase("setmailbox")) {
                        sortCol = LinkedAttributesUtil.getTableSpecificColumn(tableName, "ALLFULLNAME");
                    } else {
                        sortCol = LinkedAttributesUtil.getTableSpecificColumn(tableName, "NAME");
                    }
                } else {
                    sortCol = LinkedAttributesUtil.getTableSpecificColumn(tableName, "OBJECT_TYPE");
                }
                sq.addSortColumn(new SortColumn(tableName, sortCol, true));
                // startIndex and range go to Range as given. In the union case, paging is done
                // inside getUnionQuery instead.
                sq.setRange(new Range(startIndex, range));
                ds = rapi.executeQuery(sq, conn);
            }
            while (ds.next()) {
                final Properties prop = new Properties();
                // Reading by the caller's names works because OBJECT_NAME and OBJECT_TYPE were
                // selected under those aliases. UNIQUE_ID is always selected but is copied only if
                // the caller listed it.
                for (final String col : columns) {
                    final String value = ds.getAsString(col);
                    if (value != null) {
                        prop.put(col, value);
                    }
                }
                objectList.add(prop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, so the connection is released even when building
            // or running the query throws.
            DBUtil.closeDataSetAndConnection(ds, conn);
        }
        return objectList;
    }

    public static ArrayList<Properties> getObjectProperties(
            final Long loginId,
            final String domainName,
            final String searchTxt,
            final String searchCol,
            final String[] columns,
            final String sortCol,
            final int startIndex,
            final int range,
            final ArrayList ouList,
            final HashMap ouAndExcludeMap,
            final int[] objectTypes) {
        // Defaults modifyType to empty, so OBJECT_NAME maps to the NAME column for search, select
        // and sort.
        return getObjectProperties(loginId, domainName, searchTxt, searchCol, columns, sortCol, startIndex, range, ouList, ouAndExcludeMap, objectTypes, "");
    }

    public static SelectQuery getObjectSelectQuery(
            final Long loginId,
            final String domainName,
            final String tableName,
            final String searchTxt,
            final String searchCol,
            final String[] columns,
            final ArrayList ouList,
            final HashMap ouAndExcludeMap,
            final boolean isCountQuery,
            final String modifyType) {
        // Returns null if an exception happens before the query object is created, for example
        // with a null searchCol. A later failure returns the partly built query.
        SelectQuery sq = null;
        try {
            String searchDBCol = searchCol;
            // Maps the logical search column to a column of this table. OBJECT_NAME goes to NAME,
            // or ALLFULLNAME when modifyType is setmailbox; other names pass through
            // getMappedColumn first.
            if (searchCol.equalsIgnoreCase("OBJECT_NAME")) {
                if (modifyType.equalsIgnoreCase("setmailbox")) {
                    searchDBCol = LinkedAttributesUtil.getTableSpecificColumn(tableName, "ALLFULLNAME");
                } else {
                    searchDBCol = LinkedAttributesUtil.getTableSpecificColumn(tableName, "NAME");
                }
            } else {
                searchDBCol = LinkedAttributesUtil.getTableSpecificColumn(tableName, LinkedAttributesUtil.getMappedColumn(searchCol));
            }
            sq = new SelectQueryImpl(Table.getTable(tableName));
            // Every query is limited to the given domain and to IS_DELETED equal to 1 before any
            // search or OU filter is added.
            Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), Integer.valueOf(1), 0));
            // A null searchTxt adds no text filter; otherwise a criterion on the mapped column is
            // ANDed in.
            if (searchTxt != null) {
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, searchDBCol), searchTxt, 2, false));
            }
            Criteria ouCrit = null;
            // Groups take their OU filter from HelpdeskUtil, which receives the login id and may
            // return null for no restriction. The other tables use an OU filter only when ouList
            // is non-empty.
            if (tableName.equalsIgnoreCase("ADSMGroupGeneralDetails")) {
                final Criteria groupCriteria = HelpdeskUtil.getOUCriteria(loginId, domainName, tableName, "DISTINGUISHED_NAME", ouList, ouAndExcludeMap);
                if (groupCriteria != null) {
                    ouCrit = groupCriteria;
                }
            } else if (ouList != null && !ouList.isEmpty()) {
                // A non-empty exclusion map takes priority over the plain OU list. The ends-with
                // criterion is built only when there is no map; otherwise the exclusion criterion
                // is used.
                if (ouAndExcludeMap == null || ouAndExcludeMap.isEmpty()) {
                    ouCrit = OUUtil.getOUCriteriaWithEndsWITH(tableName, ouList);
                }
                if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
                    ouCrit = OUUtil.getOUCriteriaForExludedOus(tableName, ouAndExcludeMap);
                }
            }
            // ANDs the OU restriction, when there is one, onto the domain, deletion and search
            // filters.
            if (criteria != null && ouCrit != null) {
                criteria = criteria.and(ouCrit);
            } else if (ouCrit != null) {
                criteria = ouCrit;
            }
            if (criteria != null) {
                sq.setCriteria(criteria);
            }
            // Data queries select each requested column plus UNIQUE_ID. OBJECT_NAME and
            // OBJECT_TYPE are aliased so callers and union queries see the same names whatever the
            // table.
            if (!isCountQuery) {
                for (final String col : columns) {
                    if (col.equalsIgnoreCase("OBJECT_NAME")) {
                        String dbCol = "";
                        if (modifyType.equalsIgnoreCase("setmailbox")) {
                            dbCol = LinkedAttributesUtil.getTableSpecificColumn(tableName, "ALLFULLNAME");
                        } else {
                            dbCol = LinkedAttributesUtil.getTableSpecificColumn(tableName, "NAME");
                        }
                        sq.addSelectColumn(Column.getColumn(tableName, dbCol, "OBJECT_NAME"));
                    } else if (col.equalsIgnoreCase("OBJECT_TYPE")) {
                        final String dbCol = LinkedAttributesUtil.getTableSpecificColumn(tableName, "OBJECT_TYPE");
                        sq.addSelectColumn(Column.getColumn(tableName, dbCol, "OBJECT_TYPE"));
                    } else {
                        sq.addSelectColumn(Column.getColumn(tableName, col));
                    }
                }
                sq.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            } else {
                // Count queries select only COUNT(*), so columns may be empty here.
                sq.addSelectColumn(Column.getColumn(null, "*").count());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sq;
    }

    public static SelectQuery getObjectSelectQuery(
            final Long loginId,
            final String domainName,
            final String tableName,
            final String searchTxt,
            final String searchCol,
            final String[] columns,
            final ArrayList ouList,
            final HashMap ouAndExcludeMap,
            final boolean isCountQuery) {
        // Delegates with an empty modifyType.
        return getObjectSelectQuery(loginId, domainName, tableName, searchTxt, searchCol, columns, ouList, ouAndExcludeMap, isCountQuery, "");
    }

    /**
     * Method to update a row object with the updated hashtable props and the
     * list of selected props.
     *
     * @param row
     * @param prop
     * @param propArray
     * @return row
     */
    public static Row updateRow(final Row row, final Hashtable prop, final String[] propArray) {

        // Every name in propArray gets a value, and names missing from prop are written as the
        // text "Not Set". Example: propArray {"A", "B"} with prop {A=1} sets A to 1 and B to "Not
        // Set".
        for (int i = 0; i < propArray.length; i++) {
            if (prop.get(propArray[i]) != null) {
                row.set(propArray[i], prop.get(propArray[i]));
            } else {
                row.set(propArray[i], "Not Set");
            }
        }
        return row;
    }

    /**
     * Method to update a row object with all the hashtable props.
     *
     * @param row
     * @param prop
     * @return row
     */
    public static Row updateRow(final Row row, final Hashtable prop) {
        // Copies every key of prop into the row. Keys must be Strings or the cast throws
        // ClassCastException.
        final Enumeration e = prop.keys();
        while (e.hasMoreElements()) {
            final String key = (String) e.nextElement();
            row.set(key, prop.get(key));
        }
        return row;
    }

    public static Row updateRow(final Row row, final Properties prop) {
        // Properties is a Hashtable, so this reuses the all-keys overload. Only keys stored
        // directly in prop are enumerated, so defaults held in a Properties default chain are not
        // copied.
        return updateRow(row, (Hashtable) prop);
    }

    /**
     * Method to get an arraylist of propeties for a selected property fron
     * dataset
     *
     * @param dataset
     * @param propArray
     * @return list
     */
    public static ArrayList getList(DataSet dataset, String[] propArray) {
        final ArrayList list = new ArrayList();
        try {
            // A null propArray means every column, named from the dataset's metadata. Otherwise
            // propArray[i] is read from result column i+1, so its order must match the query's
            // select order.
            int columnCount = dataset.getColumnCount();
            if (propArray == null) {
                propArray = new String[columnCount];
                for (int j = 0; j < columnCount; j++) {
                    propArray[j] = dataset.getColumnName(j + 1);
                }
            } else {
                columnCount = propArray.length;
            }
            while (dataset.next()) {
                final Properties p = new Properties();
                Object val = null;
                for (int i = 0; i < columnCount; i++) {
                    // TYPE_STRING is read through the two-argument getValue with 1 as the second
                    // argument; every other column uses the one-argument form.
                    if (propArray[i].equalsIgnoreCase("TYPE_STRING")) {
                        val = dataset.getValue(i + 1, 1);
                    } else {
                        val = dataset.getValue(i + 1);
                    }
                    // Null values are skipped, so a row's Properties may lack keys. A row whose
                    // values are all null still adds an empty Properties.
                    if (val != null) {
                        p.put(propArray[i], val);
                    }
                }
                list.add(p);
            }
        } catch (Exception ex) {
            // An error stops reading and returns the rows gathered so far.
            ex.printStackTrace();
        }
        return list;
    }

    public static ArrayList getList(String query) {
        // Null column names mean every result column is copied under its own name.
        return getList(query, null);
    }

    /**
     * Method to get an arraylist of propeties for a selected property using
     * query.
     *
     * @param query
     * @param propArray
     * @return list
     */
    public static ArrayList getList(String query, String[] propArray) {
        final ArrayList list = new ArrayList();
        final RelationalAPI rapi = RelationalAPI.getInstance();
        Connection con = null;
        DataSet dataset = null;
        try {
            con = rapi.getConnection();
            // query is run exactly as given, so it must be complete SQL for the connected
            // database.
            dataset = rapi.executeQuery(query, con);
            // The inner getList catches its own errors, so a failure while reading still returns
            // the rows read before it.
            list.addAll(getList(dataset, propArray));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The dataset and connection are closed whether or not the query succeeded.
            DBUtil.closeDataSetAndConnection(dataset, con);
        }
        return list;
    }

    /**
     * Method to get an arraylist of propeties for a selected property using
     * query.
     *
     * @param query
     * @param propArray
     * @return list
     */
    public static ArrayList getList(SelectQuery query, String[] propArray) {
        final ArrayList list = new ArrayList();
        final RelationalAPI rapi = RelationalAPI.getInstance();
        Connection con = null;
        DataSet dataset = null;
        try {
            con = rapi.getConnection();
            // Same flow as the SQL string overload, but runs a SelectQuery object.
            dataset = rapi.executeQuery(query, con);
            list.addAll(getList(dataset, propArray));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataset, con);
        }
        return list;
    }

    /**
     * Method to get an ArrayList of Properties for a selected property
     *
     * @param obj
     * @param propArray
     * @param tableName
     * @return list
     */
    public static ArrayList getList(DataObject obj, String[] propArray, String tableName) {
        // Passing login id 0 turns off value formatting, and includeNullValues false drops null
        // columns, so raw non-null values are returned.
        return getList(obj, propArray, tableName, false, Long.valueOf(0), null);
    }

    /**
     * Method to get an ArrayList of Properties for a selected property
     *
     * @param obj
     * @param propArray
     * @param tableName
     * @return list
     */
    public static ArrayList getList(DataObject obj, String[] propArray, String tableName, boolean includeNullValues, Long loginId, AdventNetResourceBundle rb1) {
        final ArrayList list = new ArrayList();
        try {
            final Iterator it = obj.getRows(tableName);
            while (it.hasNext()) {
                final Row r = (Row) it.next();
                final Properties p = new Properties();
                for (int i = 0; i < propArray.length; i++) {
                    final String s = propArray[i];

                    // For a non-null value, a non-null, non-zero login id makes
                    // SingleObjectModificationUtil.getvalue format the value's string form with
                    // rb1. Otherwise the raw object is stored.
                    if (r.get(s) != null) {
                        if (loginId != null && loginId != 0) {
                            p.put(s, SingleObjectModificationUtil.getvalue(rb1, s, r.get(s).toString(), loginId));
                        } else {
                            p.put(s, r.get(s));
                        }
                    } else if (r.get(s) == null && includeNullValues) {
                        p.put(s, "-");
                    }
                }
                list.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Method to get an JSONArray of Properties for a selected property
     *
     * @param obj
     * @param propArray
     * @param tableName
     * @return list
     */
    public static JSONArray getJSONList(DataObject obj, String[] propArray, String tableName) {
        // JSON counterpart of getList with a column array. Null column values are left out of each
        // object.
        final JSONArray list = new JSONArray();
        try {
            final Iterator it = obj.getRows(tableName);
            while (it.hasNext()) {
                final Row r = (Row) it.next();
                final JSONObject p = new JSONObject();
                for (int i = 0; i < propArray.length; i++) {
                    final String s = propArray[i];
                    if (r.get(s) != null) {
                        p.put(s, r.get(s));
                    }
                }
                list.put(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Method to get an ArrayList of Properties for a selected property
     *
     * @param obj
     * @param propArray
     * @param tableName
     * @return list
     */
    public static ArrayList getCheckList(DataObject obj, String[] propArray, String tableName, Long loginId) {
        // Like getList with columns, except CREATION_TIME and MODIFIED_TIME are treated as Long
        // file times and turned into dates for the login. A non-Long value in those columns throws
        // and ends the list early.
        final ArrayList list = new ArrayList();
        try {
            final Iterator it = obj.getRows(tableName);
            while (it.hasNext()) {
                final Row r = (Row) it.next();
                final Properties p = new Properties();
                for (String s : propArray) {
                    if (r.get(s) != null) {
                        // Only these two exact column names are converted; any other time column
                        // is copied raw.
                        if (s.equals("CREATION_TIME") || s.equals("MODIFIED_TIME")) {
                            p.put(s, DateTimeUtil.getDateFromFileTime(((Long) r.get(s)), loginId));
                        } else {
                            p.put(s, r.get(s));
                        }
                    }
                }
                list.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Method to get ArrayList of all Properties
     *
     * @param obj
     * @param tableName
     * @return list
     */
    public static ArrayList getList(DataObject obj, String tableName) {
        // Copies every non-null column of each row of tableName, taking key names from the row's
        // own column list.
        final ArrayList list = new ArrayList();
        try {
            final Iterator it = obj.getRows(tableName);
            while (it.hasNext()) {
                final Row r = (Row) it.next();
                final Properties p = new Properties();
                final List columnNames = r.getColumns();
                for (int i = 0; i < columnNames.size(); i++) {
                    final String columnName = (String) columnNames.get(i);
                    if (r.get(columnName) != null) {
                        p.put(columnName, r.get(columnName));
                    }
                }
                list.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Method to get JSONArray of all Properties
     *
     * @param obj
     * @param tableName
     * @return list
     */
    public static JSONArray getJSONList(DataObject obj, String tableName) {
        // JSON counterpart of the all-columns getList; null values are left out of each object.
        final JSONArray list = new JSONArray();
        try {
            final Iterator it = obj.getRows(tableName);
            while (it.hasNext()) {
                final Row r = (Row) it.next();
                final JSONObject p = new JSONObject();
                final List columnNames = r.getColumns();
                for (int i = 0; i < columnNames.size(); i++) {
                    final String columnName = (String) columnNames.get(i);
                    if (r.get(columnName) != null) {
                        p.put(columnName, r.get(columnName));
                    }
                }
                list.put(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same as getList with a column array, but each row becomes a HashMap, with no login-based
     * formatting and no null placeholder.
     */
    public static ArrayList getListOfHash(DataObject obj, String[] propArray, String tableName) {
        final ArrayList list = new ArrayList();
        try {
            final Iterator it = obj.getRows(tableName);
            while (it.hasNext()) {
                final Row r = (Row) it.next();
                HashMap p = new HashMap();
                for (int i = 0; i < propArray.length; i++) {
                    final String s = propArray[i];
                    if (r.get(s) != null) {
                        p.put(s, r.get(s));
                    }
                }
                list.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;

    }

    /**
     * Method to get Properties of a DataObject row
     *
     * @param obj
     * @param tableName
     * @return properties
     */
    public static Properties getProperties(DataObject obj, String tableName) {
        // Reads only the first row of tableName. When there is none, the null row throws and an
        // empty Properties is returned.
        final Properties p = new Properties();
        try {
            final Row r = obj.getRow(tableName);
            final List columnNames = r.getColumns();
            for (int i = 0; i < columnNames.size(); i++) {
                final String columnName = (String) columnNames.get(i);
                if (r.get(columnName) != null) {
                    p.put(columnName, r.get(columnName));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * Method to compare the elements in two lists.
     *
     * @param list1
     * @param list2
     * @return boolean
     */
    public static boolean isDiffList(ArrayList list1, ArrayList list2) {
        // Works on clones so that retainAll below does not change the caller's lists.
        final ArrayList clone1 = (ArrayList) list1.clone();
        final ArrayList clone2 = (ArrayList) list2.clone();
        // Lists of different size always count as different.
        if (clone1.size() != clone2.size()) {
            return true;
        }
        // Lists of equal size are compared by membership: retainAll on either clone removes
        // anything absent from the other list. Example: [a, b] and [b, a] are the same; [a, a] and
        // [a, b] differ because retaining [a, a] drops b; [a, a, b] and [a, b, b] compare as the
        // same.
        if (clone1.retainAll(clone2) || clone2.retainAll(clone1)) {
            return true;
        }
        return false;
    }

    /**
     * Method to get bookmarks for the selected domain
     *
     * @param domainName
     * @return list
     */
    public static ArrayList getBookMarks(String domainName) {
        final ArrayList list = new ArrayList();
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMBookMarks"));
            // Returns every bookmark of exactly this domain name, each as a Properties.
            Criteria criteria = new Criteria(Column.getColumn("ADSMBookMarks", "BOOKMARK_DOMAIN"), domainName, 0);
            query.setCriteria(criteria);
            final ArrayList columnList = new ArrayList();
            columnList.add(Column.getColumn("ADSMBookMarks", "BOOKMARK_DOMAIN"));
            columnList.add(Column.getColumn("ADSMBookMarks", "BOOKMARK_NAME"));
            columnList.add(Column.getColumn("ADSMBookMarks", "BOOKMARK_LOCATION"));
            columnList.add(Column.getColumn("ADSMBookMarks", "BOOKMARK_DESCRIPTION"));
            columnList.add(Column.getColumn("ADSMBookMarks", "BOOKMARK_ID"));
            query.addSelectColumns(columnList);
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            final Iterator it = dataObj.getRows("ADSMBookMarks");
            while (it.hasNext()) {
                final Row r = (Row) it.next();
                final Properties p = new Properties();
                // setProperty rejects null, so a bookmark with a null name, location, description
                // or domain throws. The catch then returns only the bookmarks read before it.
                p.setProperty("BOOKMARK_NAME", (String) r.get("BOOKMARK_NAME"));
                p.setProperty("BOOKMARK_LOCATION", (String) r.get("BOOKMARK_LOCATION"));
                p.setProperty("BOOKMARK_DESCRIPTION", (String) r.get("BOOKMARK_DESCRIPTION"));
                p.setProperty("BOOKMARK_DOMAIN", (String) r.get("BOOKMARK_DOMAIN"));
                // The id is stored as a Long, so callers must read it with get; getProperty
                // returns null for non-String values.
                p.put("BOOKMARK_ID", (Long) r.get("BOOKMARK_ID"));
                list.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Method to delete a bookmark
     *
     * @param id
     * @return boolean
     */
    public static boolean deleteBookMarks(String id) throws Exception {
        try {
            // A non-numeric id throws NumberFormatException, which is printed and rethrown. The
            // method returns true only after the delete completes, and never returns false.
            final Criteria crit = new Criteria(Column.getColumn("ADSMBookMarks", "BOOKMARK_ID"), Long.valueOf(id), 0);
            CommonUtil.getPersistence().delete(crit);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Method to Form the Domain SID Table Name.
     *
     * @param domainName
     * @return String
     */
    public static String getSIDTableName(String domainName) {
        // Upper-cases the domain name, makes it a valid table name and appends _SIDS. Example:
        // corp.local gives CORP_LOCAL_SIDS, and 1corp-x.com gives _1CORP_X_COM_SIDS.
        String sidTableName = domainName.toUpperCase();
        sidTableName = getValidTableName(sidTableName) + "_SIDS";
        return sidTableName;
    }

    /**
     * Method to get a valid table name from the given name.
     *
     * @param tableName
     * @return
     */
    public static String getValidTableName(String tableName) {
        final StringBuffer buf = new StringBuffer();
        // A name starting with a digit gets a leading underscore. charAt(0) throws on an empty
        // name, so callers must pass at least one character.
        if (tableName.charAt(0) >= '0' && tableName.charAt(0) <= '9') {
            buf.append("_");
        }
        buf.append(tableName);
        // Each character listed in specialChars is then replaced with an underscore.
        return escapedTableName(buf.toString());
    }

    /**
     * Method to replace the Wild character based on search Text.
     *
     * @param searchText
     * @return String
     */
    public static String getSearchPattern(String searchText) {
        String searchPattern = null;
        final StringBuffer searchBuffer = new StringBuffer();
        boolean flag = false;
        // Any asterisk in the text switches from substring mode to wildcard mode.
        for (int i = 0; i < searchText.length(); i++) {
            if (searchText.charAt(i) == '*') {
                flag = true;
            }
        }
        // In wildcard mode each asterisk becomes .* and nothing is added around the text. Example:
        // jo*n gives jo.*n, which matches only names that start with jo and end with n.
        if (flag) {
            for (int i = 0; i < searchText.length(); i++) {
                if (searchText.charAt(i) == '*') {
                    searchBuffer.append(".*");
                } else {
                    searchBuffer.append(searchText.charAt(i));
                }
            }
            searchPattern = searchBuffer.toString();
        } else {
            // Without an asterisk the text is wrapped so it matches anywhere. Example: john gives
            // .*john.*. Other regex characters in the input are not escaped in either mode.
            searchPattern = ".*" + searchText + ".*";
        }
        return searchPattern;
    }

    /**
     * Method to check whether license exceeded or not
     *
     * @return
     */
    public static boolean isLicenseExceeded(String module) {
        // Delegates to the license manager for the given module name.
        return LicenseMgr.getInstance().isLicenseExceeded(module);
    }

    /**
     * To get the total user count in all the domains.
     *
     */
    public static Integer getTotalUserCount() {
        // Adds getUserCount, with no search pattern, for each configured domain. An error stops
        // the sum and returns the total reached so far.
        Integer count = 0;
        try {
            final ArrayList<String> domainNamesList = DomainUtil.getConfiguredDomainNamesList();
            for (final String domainName : domainNamesList) {
                count = count + getUserCount(null, domainName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Method to get the DistinguishedName for a sid in the current forest.
     *
     * @param domainName
     * @param sIDString
     * @return String
     */
    public static String getDNForestDomain(String domainName, String sIDString) {
        String distinguishedName = null;
        try {
            // The forest list is read before the first lookup, so failing to read it returns null
            // without trying even the object's own domain.
            ArrayList<String> forestDomains = DomainUtil.getForestDomains(domainName);
            // The object's own domain is searched first. Other forest domains are tried in list
            // order only when that finds nothing, and an empty DN counts as not found.
            distinguishedName = getDistinguishedName(domainName, sIDString);
            if (distinguishedName != null && !distinguishedName.equals("")) {
                return distinguishedName;
            }
            for (String forestDomain : forestDomains) {
                if (!forestDomain.equalsIgnoreCase(domainName)) {
                    distinguishedName = getDistinguishedName(forestDomain, sIDString);
                    if (distinguishedName != null && !distinguishedName.equals("")) {
                        return distinguishedName;
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return distinguishedName;
    }

    /**
     * Method to get distinguished name for a sid
     *
     * @param domainName
     * @param sid
     * @return
     */
    public static String getDistinguishedName(String domainName, String sid) {
        String distinguishedName = null;
        try {
            // Tables are searched in this order and the first one with a match wins, so a SID
            // present in several tables resolves from the user table first.
            String[] tables = {"ADSMUserGeneralDetails", "ADSMGroupGeneralDetails", "ADSMComputerGeneralDetails"};
            for (String table : tables) {
                SelectQuery query = new SelectQueryImpl(Table.getTable(table));
                Criteria criteria = new Criteria(Column.getColumn(table, "SID_STRING"), sid, 0);
                criteria = criteria.and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, 0));
                // Only rows with IS_DELETED equal to 1 are considered, the same filter used by the
                // other object lookups in this class.
                criteria = criteria.and(new Criteria(Column.getColumn(table, "IS_DELETED"), Integer.valueOf(1), 0));
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn(table, "DISTINGUISHED_NAME"));
                query.addSelectColumn(Column.getColumn(table, "UNIQUE_ID"));
                final DataObject dataObject = CommonUtil.getPersistence().get(query);
                // If several rows match, getRow returns a single row of the table and only its DN
                // is used.
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getRow(table);
                    distinguishedName = (String) r.get("DISTINGUISHED_NAME");
                    return distinguishedName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return distinguishedName;
    }

    /**
     * Method to get the SID Identifier Criteria.
     *
     * @param tableName
     * @param sidIdentifiers
     * @return Criteria
     */
    private static Criteria getSIDIdentifierCriteria(String tableName, String[] sidIdentifiers) {
        Criteria crit = null;
        // Given identifiers are parsed as integers and matched as one set, and a non-numeric entry
        // throws NumberFormatException to the caller. A null array restricts to SID_IDENTIFIER 1,
        // the same value that getUserList uses.
        if (sidIdentifiers != null) {
            final Integer[] ar = new Integer[sidIdentifiers.length];
            for (int i = 0; i < sidIdentifiers.length; i++) {
                ar[i] = Integer.valueOf(sidIdentifiers[i]);
            }
            crit = new Criteria(Column.getColumn(tableName, "SID_IDENTIFIER"), ar, 8);
        } else {
            crit = new Criteria(Column.getColumn(tableName, "SID_IDENTIFIER"), Integer.valueOf(1), 0);
        }
        return crit;
    }

    /**
     * To get total user count for searchpattern from a table.
     *
     * @param searchPattern
     * @param domainName
     * @return Integer
     */
    public static Integer getUserCount(String searchPattern, String domainName) {
        // No OU restriction.
        return getUserCount(searchPattern, domainName, null);
    }

    /**
     * To get total user count for searchpattern from a table.
     *
     * @param searchPattern
     * @param domainName
     * @return Integer
     */
    public static Integer getUserCount(String searchPattern, String domainName, ArrayList ouList) {
        // The objectClass value appears only in the message printed when the count is zero.
        final String[] objectClass = {"user"};
        return getUserCount(searchPattern, domainName, ouList, objectClass);
    }

    /**
     * To get total user count for searchpattern from a table.
     *
     * @param searchPattern
     * @param domainName
     * @return Integer
     */
    public static Integer getUserCount(String searchPattern, String domainName, ArrayList ouList, String[] objectClass) {
        String tableName = "ADSMUserGeneralDetails";
        // Starts from IS_DELETED equal to 1; callers of the next overload supply their own base
        // criterion instead.
        Criteria crit = new Criteria(Column.getColumn(tableName, "IS_DELETED"), Integer.valueOf(1), 0);
        return getUserCount(searchPattern, domainName, ouList, crit, objectClass);
    }

    /**
     * To get total user count for searchpattern from a table.
     *
     * @param searchPattern
     * @param domainName
     * @return Integer
     */
    public static Integer getUserCount(String searchPattern, String domainName, ArrayList ouList, Criteria crit, String[] objectClass) {
        // No exclusion map, and child OUs are included.
        return getUserCount(searchPattern, domainName, ouList, crit, objectClass, null, false);
    }

    /**
     * To get total user count for searchpattern from a table.
     *
     * @param searchPattern
     * @param domainName
     * @param ouList
     * @param crit
     * @param objectClass
     * @param ouAndExcludeMap
     * @param isExcludeChildOu
     * @return Integer
     */
    public static Integer getUserCount(String searchPattern, String domainName, ArrayList ouList, Criteria crit, String[] objectClass, HashMap ouAndExcludeMap, boolean isExcludeChildOu) {
        final String tableName = "ADSMUserGeneralDetails";
        Column column = Column.getColumn(tableName, "FULL_NAME");
        // crit must be non-null because it is combined here outside any try; a null base criterion
        // throws NullPointerException to the caller.
        Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
        crit = crit.and(criteria);
        // A non-null pattern adds a filter on FULL_NAME.
        if (searchPattern != null) {
            criteria = new Criteria(column, searchPattern, 2, false);
            crit = crit.and(criteria);
        }
        Criteria ouCrit = null;
        // OU filtering applies only with a non-empty ouList. Without an exclusion map,
        // isExcludeChildOu chooses an exact OU match over an ends-with match that also takes child
        // OUs; a non-empty exclusion map overrides both.
        if (ouList != null && !ouList.isEmpty()) {
            if (ouAndExcludeMap == null || ouAndExcludeMap.isEmpty()) {
                if (isExcludeChildOu) {
                    ouCrit = OUUtil.getOUCriteriaWithEquals(tableName, ouList);
                } else {
                    ouCrit = OUUtil.getOUCriteriaWithEndsWITH(tableName, ouList);
                }
            }
            if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
                ouCrit = OUUtil.getOUCriteriaForExludedOus(tableName, ouAndExcludeMap);
            }
            if (crit == null) {
                crit = ouCrit;
            } else {
                crit = crit.and(ouCrit);
            }
        }
        Integer ret = null;
        try {
            final Table table = Table.getTable(tableName);
            final SelectQuery sq = new SelectQueryImpl(table);
            final Column countColumn = Column.getColumn(null, "*");
            sq.addSelectColumn(countColumn.count());
            sq.setCriteria(crit);
            ret = DBUtil.getCount(sq);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed or missing count is reported as 0.
        if (ret == null) {
            ret = 0;
        }
        // The zero-count message goes to standard output and names the objectClass values and the
        // domain.
        if (ret == 0) {
            System.out.println("Count for objects " + Arrays.asList(objectClass) + " in domain " + domainName + " is zero");
        }
        return ret;
    }

    /**
     * To get Members For a Query
     *
     * @param query
     * @return ArrayList
     */
    public static ArrayList getMembers(String query) {
        // Reads only the fixed member columns.
        return getMembers(query, null);
    }

    /**
     * To get Members For a Query
     *
     * @param query
     * @param additionalColumn
     * @return ArrayList
     */
    public static ArrayList getMembers(String query, ArrayList<String> additionalColumn) {
        // Columns are read by position, so the query must select these five first and in this
        // order, followed by the additional columns in the given order. getList reads result
        // column i+1 as columnArray[i].
        String[] columnArray = {"SID_STRING", "DISPLAY_NAME", "OU_NAME", "DISTINGUISHED_NAME", "SID_IDENTIFIER"};
        if (additionalColumn != null && !additionalColumn.isEmpty()) {
            ArrayList<String> temp = new ArrayList<String>();
            temp = new ArrayList<String>(Arrays.asList(columnArray));
            for (String s : additionalColumn) {
                temp.add(s);
            }
            columnArray = temp.toArray(new String[temp.size()]);
        }
        return getList(query, columnArray);
    }

    /**
     * To get sid list for a search pattern from the domain SIDs table.
     *
     * @param searchPattern
     * @param sidIdentifiers
     * @param domainName
     * @param startIndex
     * @param numOfObjects
     * @return ArrayList
     */
    public static ArrayList getSIDList(String searchPattern, String[] sidIdentifiers, String domainName, int startIndex, int numOfObjects, ArrayList ouList, Long loginId) {
        // Both the table name and the identifier filter come from the domain. The criterion is
        // built on the SID table name so it matches the table of the search query.
        final String sidTableName = getSIDTableName(domainName);
        Criteria crit = getSIDIdentifierCriteria(sidTableName, sidIdentifiers);
        return searchSecurityPrincipals(searchPattern, domainName, startIndex, numOfObjects, crit, ouList, loginId);
    }

    /**
     * To get user list for a search pattern from user sids table.
     *
     * @param searchPattern
     * @param domainName
     * @param startIndex
     * @param numOfObjects
     * @return ArrayList
     */
    public static ArrayList getUserList(String searchPattern, String domainName, int startIndex, int numOfObjects, ArrayList ouList, Long loginId) {
        final String sidTableName = getSIDTableName(domainName);
        // Restricts results to SID_IDENTIFIER 1.
        Criteria crit = new Criteria(Column.getColumn(sidTableName, "SID_IDENTIFIER"), Integer.valueOf(1), 0);
        return searchSecurityPrincipals(searchPattern, domainName, startIndex, numOfObjects, crit, ouList, loginId);
    }

    /**
     * To get user list for a search pattern from user sids table.
     *
     * @param searchPattern
     * @param domainName
     * @param startIndex
     * @param numOfObjects
     * @param sortColumnName
     * @param ascending
     * @return ArrayList
     */
    public static ArrayList getUserList(String searchPattern, String domainName, int startIndex, int numOfObjects, String[] columns, String sortColumnName, String ascending, Long loginId) {
        // No OU restriction.
        return getUserList(searchPattern, domainName, startIndex, numOfObjects, columns, sortColumnName, ascending, null, loginId);
    }

    /**
     * To get user list for a search pattern from user sids table.
     *
     * @param searchPattern
     * @param domainName
     * @param startIndex
     * @param numOfObjects
     * @param sortColumnName
     * @param ascending
     * @return ArrayList
     */
    public static ArrayList getUserList(String searchPattern, String domainName, int startIndex, int numOfObjects, String[] columns, String sortColumnName, String ascending, ArrayList ouList, Long loginId) {
        final String sidTableName = getSIDTableName(domainName);
        // Same identifier filter as the shorter getUserList, with columns and sort chosen by the
        // caller.
        Criteria crit = new Criteria(Column.getColumn(sidTableName, "SID_IDENTIFIER"), Integer.valueOf(1), 0);
        return searchSecurityPrincipals(searchPattern, domainName, startIndex, numOfObjects, crit, columns, sortColumnName, ascending, ouList, loginId);
    }

    /**
     * To get security principals for a search pattern from the domain SIDs table.
     *
     * @param searchPattern
     * @param domainName
     * @return ArrayList
     */
    public static ArrayList searchSecurityPrincipals(String searchPattern, String domainName, Long loginId) {
        // startIndex -1 turns off paging, so every matching principal is returned.
        return searchSecurityPrincipals(searchPattern, domainName, -1, -1, null, null, loginId);
    }

    /**
     * To get security principals for a search pattern from the domain SIDs table.
     *
     * @param searchPattern
     * @param domainName
     * @param startIndex
     * @param numOfObjects
     * @param crit
     * @return ArrayList
     */
    public static ArrayList searchSecurityPrincipals(String searchPattern, String domainName, int startIndex, int numOfObjects, Criteria crit, Long loginId) {
        // Default columns and sort, and no OU filter.
        return searchSecurityPrincipals(searchPattern, domainName, startIndex, numOfObjects, crit, null, null, null, null, loginId);
    }

    /**
     * To get security principals for a search pattern from the domain SIDs table.
     *
     * @param searchPattern
     * @param domainName
     * @param startIndex
     * @param numOfObjects
     * @param crit
     * @return ArrayList
     */
    public static ArrayList searchSecurityPrincipals(String searchPattern, String domainName, int startIndex, int numOfObjects, Criteria crit, ArrayList ouList, Long loginId) {
        // Default columns and sort.
        return searchSecurityPrincipals(searchPattern, domainName, startIndex, numOfObjects, crit, null, null, null, ouList, loginId);
    }

    /**
     * To get security principals for a search pattern from the domain SIDs table.
     *
     * @param searchPattern
     * @param domainName
     * @param startIndex
     * @param numOfObjects
     * @param crit
     * @return ArrayList
     */
    public static ArrayList searchSecurityPrincipals(String searchPattern, String domainName, int startIndex, int numOfObjects, Criteria crit, String[] columns, String sortColumnName, String ascending, Long loginId) {
        // No OU filter.
        return searchSecurityPrincipals(searchPattern, domainName, startIndex, numOfObjects, crit, columns, sortColumnName, ascending, null, loginId);
    }

    /**
     * To get security principals for a search pattern from the domain SIDs table.
     *
     * @param searchPattern
     * @param domainName
     * @param startIndex
     * @param numOfObjects
     * @param crit
     * @return ArrayList
     */
    public static ArrayList searchSecurityPrincipals(String searchPattern, String domainName, int startIndex, int numOfObjects, Criteria crit, String[] columns, String sortColumnName, String ascending, ArrayList ouList, Long loginId) {
        // No exclusion map, and child OUs are included.
        return searchSecurityPrincipals(searchPattern, domainName, startIndex, numOfObjects, crit, columns, sortColumnName, ascending, ouList, loginId, null, false);
    }

    /**
     * To get security principals for a search pattern from the domain SIDs table.
     *
     * @param searchPattern
     * @param domainName
     * @param startIndex
     * @param numOfObjects
     * @param crit
     * @param columns
     * @param sortColumnName
     * @param ascending
     * @param ouList
     * @param loginId
     * @param ouAndExcludeMap
     * @param isExcludeChildOu
     * @return ArrayList
     */
    public static ArrayList searchSecurityPrincipals(String searchPattern, String domainName, int startIndex, int numOfObjects, Criteria crit, String[] columns, String sortColumnName, String ascending, ArrayList ouList, Long loginId, HashMap ouAndExcludeMap, boolean isExcludeChildOu) {
        // Builds one query on the domain's SID table from an optional display-name pattern, the
        // caller's criterion and an OU filter, then converts the rows with getCheckList. Any
        // failure returns an empty list.
        ArrayList list = new ArrayList();
        final String sidTableName = getSIDTableName(domainName);
        try {
            final Table table = Table.getTable(sidTableName);
            final SelectQuery query = new SelectQueryImpl(table);
            Column column = Column.getColumn(sidTableName, "DISPLAY_NAME");
            Criteria criteria = null;
            // A null pattern adds no name filter. When both the pattern and crit are null, the
            // query may have no criteria at all.
            if (searchPattern != null) {
                criteria = new Criteria(column, searchPattern, 2, false);
            }
            if (crit != null && criteria != null) {
                criteria = criteria.and(crit);
            } else if (crit != null) {
                criteria = crit;
            }
            Criteria ouCrit = null;

            // Same OU rules as getUserCount: exact or ends-with matching depending on
            // isExcludeChildOu, with a non-empty exclusion map taking over.
            if (ouList != null && !ouList.isEmpty()) {
                if (ouAndExcludeMap == null || ouAndExcludeMap.isEmpty()) {
                    if (isExcludeChildOu) {
                        ouCrit = OUUtil.getOUCriteriaWithEquals(sidTableName, ouList);
                    } else {
                        ouCrit = OUUtil.getOUCriteriaWithEndsWITH(sidTableName, ouList);
                    }
                }
                if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
                    ouCrit = OUUtil.getOUCriteriaForExludedOus(sidTableName, ouAndExcludeMap);
                }

                if (criteria == null) {
                    criteria = ouCrit;
                } else {
                    criteria = criteria.and(ouCrit);
                }
            }

            if (criteria != null) {
                query.setCriteria(criteria);
            }
            // The default sidListProp list also fixes the keys of each returned Properties.
            if (columns == null) {
                columns = sidListProp;
            }

            for (int i = 0; i < columns.length; i++) {
                query.addSelectColumn(Column.getColumn(sidTableName, columns[i]));
            }
            // The default order is SID_IDENTIFIER, then DISPLAY_NAME, both ascending. With a sort
            // column, only the exact text "true" sorts ascending and anything else sorts
            // descending; a null ascending throws, which gives an empty list.
            if (sortColumnName == null) {
                query.addSortColumn(new SortColumn(sidTableName, "SID_IDENTIFIER", true));
                query.addSortColumn(new SortColumn(sidTableName, "DISPLAY_NAME", true));
            } else {
                if (ascending.equals("true")) {
                    query.addSortColumn(new SortColumn(sidTableName, sortColumnName, true));
                } else {
                    query.addSortColumn(new SortColumn(sidTableName, sortColumnName, false));
                }
            }
            // -1 means unpaged; any other value goes to Range together with numOfObjects.
            if (startIndex != -1) {
                query.setRange(new Range(startIndex, numOfObjects));
            }
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                // getCheckList converts the file-time columns for this login. An empty result
                // keeps the empty list created above.
                list = getCheckList(dataObject, columns, sidTableName, loginId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * To get User count for a search pattern from SIDs table
     *
     * @param searchPattern
     * @param domainName
     * @return int
     */
    public static int getSearchSecurityPrincipalsCount(String searchPattern, String domainName, Criteria criteria, ArrayList ouList) {
        // A non-empty ouList becomes an OR of DN_STRING criteria, one per OU, which is then ANDed
        // with the caller's criterion or used alone.
        if (ouList != null && !ouList.isEmpty()) {
            Criteria ouCrit = null;
            String sidTableName = getSIDTableName(domainName);
            for (int i = 0; i < ouList.size(); i++) {
                String ouDN = (String) ouList.get(i);
                Criteria crite = new Criteria(Column.getColumn(sidTableName, "DN_STRING"), ouDN, 11);
                if (ouCrit == null) {
                    ouCrit = crite;
                } else {
                    ouCrit = ouCrit.or(crite);
                }
            }
            if (criteria != null) {
                criteria = criteria.and(ouCrit);
            } else {
                criteria = ouCrit;
            }
        }
        return getSearchSecurityPrincipalsCount(searchPattern, domainName, criteria);
    }

    /**
     * To get User count for a search pattern from SIDs table
     *
     * @param searchPattern
     * @param domainName
     * @return int
     */
    public static int getSearchSecurityPrincipalsCount(String searchPattern, String domainName, Criteria criteria) {
        int count = 0;
        try {
            final String sidTableName = getSIDTableName(domainName);
            final Table table = Table.getTable(sidTableName);
            final SelectQuery query = new SelectQueryImpl(table);
            final Column column = Column.getColumn(sidTableName, "DISPLAY_NAME");
            // The display-name pattern is ANDed with the caller's criterion when both exist, or
            // used alone otherwise.
            if (searchPattern != null) {
                if (criteria != null) {
                    criteria = criteria.and(new Criteria(column, searchPattern, 2, false));
                } else {
                    criteria = new Criteria(column, searchPattern, 2, false);
                }
            }
            final Column countColumn = Column.getColumn(null, "*");
            query.addSelectColumn(countColumn.count());
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            // A null count leaves the result at 0.
            Integer tempCount = DBUtil.getCount(query);
            if (tempCount != null) {
                count = tempCount;
            }
            System.out.println("count of sids : " + count);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    public static int getCSVImportObjectCount(AdventNetResourceBundle rb) {
        int count = 0;
        try {
            String tableName = "ADSMAUNamingAttributes";
            final SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            final Column col = Column.getColumn(tableName, "USER_INDEX");
            query.addSelectColumn(col.count());

            // The wildcard text is built from rb, so only rows whose CREATION_MESSAGE holds this
            // bundle's successfully-modified text are counted.
            String msg = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
            String critStr = "*" + msg + "*";
            Criteria crit = new Criteria(Column.getColumn(tableName, "CREATION_MESSAGE"), critStr, 2);
            query.setCriteria(crit);
            Integer tempCount = DBUtil.getCount(query);
            if (tempCount != null) {
                count = tempCount;
            }
            System.out.println("Count of successfully modified objects (used for license count) :: " + count);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Method to form the product home path
     *
     * @return String productHome
     */
    public static String getProductHome() {
        // Prefers the product.home system property and falls back to server.home; returns null
        // when neither is set.
        return Optional.ofNullable(System.getProperty("product.home")).orElse(System.getProperty("server.home"));
    }

    /**
     * Method to form the product logs path
     *
     * @return String logs path
     */
    public static String getProductLogsLocation() {
        // If both properties are unset, string concatenation yields the text null followed by the
        // separator and logs.
        return getProductHome() + File.separator + "logs";
    }

    /**
     * Method to getBuild Number from product.conf
     *
     * @return String buildNumber
     */
    public static String getBuildNumber() {
        String buildNumber = null;
        try {
            // Reads server.home/conf/product.conf. A missing file, a missing key or a read error
            // gives null.
            final String fileHome = System.getProperty("server.home") + File.separator + "conf";
            Properties installProp = new Properties();
            File installFile = new File(fileHome + File.separator + "product.conf");
            if (installFile.exists()) {
                installProp.load(new FileInputStream(installFile));
                buildNumber = installProp.getProperty("product.build_number");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return buildNumber;
    }

    /**
     * Method to getBuild Language from product.conf
     *
     * @return String buildLanguage
     */
    public static String getBuildLanguage() {
        // Defaults to en_US when the file is missing, the key is absent or reading fails.
        String buildLanguage = "en_US";
        try {
            final String fileHome = System.getProperty("server.home") + File.separator + "conf";
            Properties installProp = new Properties();
            File installFile = new File(fileHome + File.separator + "product.conf");
            if (installFile.exists()) {
                installProp.load(new FileInputStream(installFile));
                buildLanguage = installProp.getProperty("product.build_language");
                if (buildLanguage == null) {
                    buildLanguage = "en_US";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return buildLanguage;
    }

    /**
     * Method to getBuild Number from omp_product.conf
     *
     * @return String buildNumber
     */
    public static String getOMPBuildNumber() {
        // Same as getBuildNumber, but reads omp_product.conf.
        String buildNumber = null;
        try {
            final String fileHome = System.getProperty("server.home") + File.separator + "conf";
            Properties installProp = new Properties();
            File installFile = new File(fileHome + File.separator + "omp_product.conf");
            if (installFile.exists()) {
                installProp.load(new FileInputStream(installFile));
                buildNumber = installProp.getProperty("product.build_number");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return buildNumber;
    }

    /**
     * Method to get processor architecture from the product.conf
     *
     * @return String
     */
    public static String getBuildProcessorArchitecture() {
        // Returns null when product.conf is missing or cannot be read.
        String processorArchitecture = null;
        try {
            final String fileHome = System.getProperty("server.home") + File.separator + "conf";
            Properties installProp = new Properties();
            File installFile = new File(fileHome + File.separator + "product.conf");
            if (installFile.exists()) {
                installProp.load(new FileInputStream(installFile));
                processorArchitecture = installProp.getProperty("product.processor_architecture");
                // When the key is absent, 32 is written back to product.conf so later reads find
                // it. Properties.store rewrites the whole file, so the original comments and
                // layout are not kept.
                if (processorArchitecture == null) {
                    installProp.setProperty("product.processor_architecture", "32");
                    installProp.store(new FileOutputStream(installFile), null);
                    processorArchitecture = "32";
					System.out.println("Newly Added 'product.processor_architecture=32' property in 'product.conf' file.");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return processorArchitecture;
    }

    public static String getProductVersion() {
        // Reads product.version from product.conf; null when the file or key is missing.
        String version = null;
        try {
            final String fileHome = System.getProperty("server.home") + File.separator + "conf";
            Properties installProp = new Properties();
            File installFile = new File(fileHome + File.separator + "product.conf");
            if (installFile.exists()) {
                installProp.load(new FileInputStream(installFile));
                version = installProp.getProperty("product.version");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return version;
    }

    public static Properties getProductInfo() {
        // Returns an empty Properties when the file is missing. setProperty rejects null, so a
        // missing version leaves the result empty and a missing architecture leaves only the
        // version.
        Properties prop = new Properties();
        try {
            final String fileHome = System.getProperty("server.home") + File.separator + "conf";
            Properties installProp = new Properties();
            File installFile = new File(fileHome + File.separator + "product.conf");
            if (installFile.exists()) {
                installProp.load(new FileInputStream(installFile));
                String version = installProp.getProperty("product.version");
                String processor_architecture = installProp.getProperty("product.processor_architecture");
                prop.setProperty("version", version);
                prop.setProperty("processor_architecture", processor_architecture);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return prop;
    }

    /**
     * To check whether the product is demo or not.
     *
     * @return boolean value
     */
    public static boolean isDemo() {
        // The file is read only while the cached value is null. A demo.conf without the
        // demo.isDemo key leaves it null, so the file is read again on every call.
        if (isDemo == null) {
            try {
                final String fileHome = System.getProperty("server.home") + File.separator + "conf";
                Properties installProp = new Properties();
                File installFile = new File(fileHome + File.separator + "demo.conf");
                if (installFile.exists()) {
                    installProp.load(new FileInputStream(installFile));
                    isDemo = installProp.getProperty("demo.isDemo");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Only the exact text true counts as demo.
        if ("true".equals(isDemo)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * To check whether the product is beta or not.
     *
     * @return boolean value
     */
    public static boolean isBeta() {
        // Once demo.conf has been read, the result is cached, defaulting to false when the key is
        // absent.
        if (isBeta == null) {
            try {
                final String fileHome = System.getProperty("server.home") + File.separator + "conf";
                Properties installProp = new Properties();
                File installFile = new File(fileHome + File.separator + "demo.conf");
                if (installFile.exists()) {
                    installProp.load(new FileInputStream(installFile));
                    isBeta = installProp.getProperty("isBeta") == null ? "false" : installProp.getProperty("isBeta");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return "true".equals(isBeta);
    }

    /**
     * To Check whether the service pack is applied or not in the product.
     *
     * @return boolean value
     */
    public static boolean isServicePackApplied() {
        boolean servicePackApplied = false;
        try {
            // The presence of Patch/specs.xml under server.home is the only test; the file's
            // contents are not read.
            final String fileHome = System.getProperty("server.home") + File.separator + "Patch";
            new Properties();
            File installFile = new File(fileHome + File.separator + "specs.xml");
            if (installFile.exists()) {
                servicePackApplied = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return servicePackApplied;
    }

    /**
     * Method to add escape characters in string, which are received from
     * database
     *
     * @param String
     * @return returns the escaped string
     */
    public static String getFormattedString(String string) {
        // The text is walked character by character. Character 92 is the backslash. It
        // and the tab, newline, carriage return, form feed and backspace characters become
        // two-character escapes, so a tab between a and b comes back as a\tb.
        char[] bs = string.toCharArray();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bs.length; i++) {
            char b = bs[i];
            if (b == 92) {
                builder.append("\\\\");
            } else if (b == '\t') {
                builder.append("\\t");
            } else if (b == '\n') {
                builder.append("\\n");
            } else if (b == '\r') {
                builder.append("\\r");
            } else if (b == '\f') {
                builder.append("\\f");
            } else if (b == '\b') {
                builder.append("\\b");
            } else {
                builder.append(b);
            }
        }
        return builder.toString();
    }

    public static Criteria getActionCriteria(final String tableName, final Long[] actionIds) {
        // ORs together three tests on ACTION_ID: against the given ids, against null, and against
        // the fixed id 2005.
        Criteria crit = new Criteria(Column.getColumn(tableName, "ACTION_ID"), actionIds, 8);
        crit = crit.or(new Criteria(Column.getColumn(tableName, "ACTION_ID"), null, 0));
        crit = crit.or(new Criteria(Column.getColumn(tableName, "ACTION_ID"), Integer.valueOf(2005), 0));
        return crit;
    }

    /**
     * To Check whether CanonicalName is enabled or not to show in the OU Tree
     *
     * @return boolean value
     */
    public static boolean showCanonicalName() {
        // A null parameter value throws NullPointerException to the caller. Only true, ignoring
        // case, enables the option.
        return ADSMPersUtil.getSyMParameter("SHOW_CANONICAL_NAME_OF_OU_TREE_VIEW").equalsIgnoreCase("true");
    }

    /**
     * To Check whether Ou Tree Structure is enabled or not in the product.
     *
     * @return boolean value
     */
    public static Boolean showOUTreeStructure() {
        // Same rule as showCanonicalName, for the OU tree parameter.
        return ADSMPersUtil.getSyMParameter("SHOW_OU_TREE_STRUCTURE").equalsIgnoreCase("true");
    }

    /**
     * To Check whether access to the product is disabled.
     *
     * @return boolean value
     */
    public static Boolean isAccessToProductDisabled() {
        // Reads the logon parameter store, not the system parameter store used by the two methods
        // above. A null value throws.
        return ADSMPersUtil.getLogonParameter("ACCESS_TO_PRODUCT_DISABLED").equalsIgnoreCase("true");
    }

    /**
     * Escapes text for LDAP search filters by writing each special character as a backslash
     * followed by two hex digits.
     */
    public static String escapeSpecialCharacters(String string) {
        String escapedSpecialCharacterString = string;
        // The backslash must be replaced first; otherwise the backslashes added for the other
        // characters would be escaped again. Example: a*(b) gives a\2a\28b\29.
        escapedSpecialCharacterString = escapedSpecialCharacterString.replaceAll("\\\\", "\\\\5c");
        escapedSpecialCharacterString = escapedSpecialCharacterString.replaceAll("\\*", "\\\\2a");
        escapedSpecialCharacterString = escapedSpecialCharacterString.replaceAll("\\(", "\\\\28");
        escapedSpecialCharacterString = escapedSpecialCharacterString.replaceAll("\\)", "\\\\29");
        return escapedSpecialCharacterString;
    }

    /**
     * Escapes only parentheses, in the same hex form: (x) gives \28x\29.
     */
    public static String escapeParenthesisCharacters(String string) {
        String escapedSpecialCharacterString = string;
        escapedSpecialCharacterString = escapedSpecialCharacterString.replaceAll("\\(", "\\\\28");
        escapedSpecialCharacterString = escapedSpecialCharacterString.replaceAll("\\)", "\\\\29");
        return escapedSpecialCharacterString;
    }

    public static String escapeDN(String string) {
        // Null passes through unchanged; other text is escaped with the distinguished-name
        // character list.
        if (string == null) {
            return null;
        }
        return escapeString(string, UserMgmtUtil.DN_ESCAPE_CHARECTERS);
    }

    public static String replaceSAMAccountSplChars(String string) {
        // Each character from the sAMAccountName list is replaced with an underscore.
        return replaceString(string, UserMgmtUtil.SAMNAME_SPL_CHARECTERS);
    }

    public static String replaceFolderSplChars(String string) {
        // Example: a/b:c gives a_b_c.
        final String[] folderSpecialCharacters = {"\\", "/", ":", "*", "?", "\"", "<", ">", "|", "+", "["};
        return replaceString(string, folderSpecialCharacters);
    }

    /**
     * Puts a backslash before each listed character found in the text. Because replaceAll takes a
     * regex, the backslash is handled separately and the characters in toBeEscapedChars are
     * escaped in the pattern. Example: with a comma listed, a,b gives a\,b, and with a pipe
     * listed, a|b gives a\|b.
     */
    public static String escapeString(String string, String[] escapeChars) {
        String escapedString = string;
        String toBeEscapedChars = "|*?+[";
        for (String s : escapeChars) {
            // Characters that do not occur are skipped, so the regex work runs only when needed.
            if (escapedString.contains(s)) {
                if (s.equalsIgnoreCase("\\")) {
                    // Doubles every backslash: a\b gives a\\b. Steps run in list order, so a
                    // backslash listed after other characters also doubles the backslashes that
                    // earlier steps added.
                    escapedString = escapedString.replaceAll("\\\\", "\\\\\\\\");
                } else {
                    if (toBeEscapedChars.contains(s)) {
                        s = "\\" + s;
                    }
                    escapedString = escapedString.replaceAll(s, "\\\\" + s);
                }
            }
        }
        return escapedString;
    }

    public static String deEscapeCharsInString(String string, String[] escapeChars) {
        String deEscapedString = string;
        for (String s : escapeChars) {
            // Removes one backslash before each listed character by literal replacement, so no
            // regex escaping is needed. Example: with a comma listed, a\,b gives a,b.
            deEscapedString = deEscapedString.replace("\\" + s, s);
        }
        return deEscapedString;
    }

    /**
     * Same regex handling as escapeString, but each listed character is replaced with an
     * underscore. Example: with pipe and asterisk listed, a|b*c gives a_b_c.
     */
    public static String replaceString(String string, String[] splChars) {
        String escapedString = string;
        String toBeEscapedChars = "|*?+[";
        for (String s : splChars) {
            if (escapedString.contains(s)) {
                if (s.equalsIgnoreCase("\\")) {
                    escapedString = escapedString.replaceAll("\\\\", "_");
                } else {
                    if (toBeEscapedChars.contains(s)) {
                        s = "\\" + s;
                    }
                    escapedString = escapedString.replaceAll(s, "_");
                }
            }
        }
        return escapedString;
    }

    public static String deEscapeString(String string, String[] escapeChars) {
        String escapedString = string;
        // Once a backslash is found, replace removes every backslash in the text, and the loop
        // continues over the shorter string. Example: a\,b gives a,b.
        for (int i = 0; i < escapedString.length(); i++) {
            Character sp = escapedString.charAt(i);
            if (sp.equals('\\')) {
                escapedString = escapedString.replace("\\", "");
            }
        }
        return escapedString;
    }

    public static String escapedTableName(String string) {
        String escapedString = string;
        // Literal replacement, so regex characters in specialChars need no escaping. Example:
        // my-dom.com gives my_dom_com.
        for (String s : specialChars) {
            if (escapedString.contains(s)) {
                escapedString = escapedString.replace(s, "_");
            }
        }
        return escapedString;
    }

    public static String replaceInvalidCharsForXlsxSheetName(String string) {
        String retString = string;
        // Example: Q1/Q2 gives Q1_Q2.
        for (String s : xlsxSheetNameInvalidChars) {
            if (retString.contains(s)) {
                retString = retString.replace(s, "_");
            }
        }
        return retString;
    }

    public static String replaceInvalidCharsForFileName(String string) {
        String retString = string;
        // Example: a:b?.txt gives a_b_.txt.
        for (String s : fileNameInvalidChars) {
            if (retString.contains(s)) {
                retString = retString.replace(s, "_");
            }
        }
        return retString;
    }

    /**
     * Method to HTML Escape of a String.
     *
     * @param String
     * @return HTML Escaped string
     */
    public static String htmlEscape(String str) {
        if (str == null) {
            return null;
        }
        // The ampersand comes first so the ampersands of entities added later are not escaped
        // again. A carriage return becomes a br tag rather than an entity. Example: a<b gives
        // a&lt;b.
        final String[] chars = {"&", ">", "<", "\"", "\r", "'"};
        final String[] vals = {"&amp;", "&gt;", "&lt;", "&quot;", "<br/>", "&#39;"};
        for (int i = 0; i < chars.length; i++) {
            String s = chars[i];
            // None of these characters is a regex metacharacter, so replaceAll treats each one as
            // plain text.
            if (str != null && str.contains(s)) {
                str = str.replaceAll(s, vals[i]);
            }
        }
        return str;
    }

    // HTML escapes the string, then strips escaped bold tags, escaped line breaks and &apos; for audit report text.
    public static String htmlEscapeForAuditReport(String str) {
        if (str != null) {
            str = htmlEscape(str);
            // After escaping, bold tags arrive as &lt;b&gt; and &lt;/b&gt;, and only the text
            // between them is kept. Example: <b>Name</b> gives Name. Escaped br tags are then
            // removed.
            str = str.replaceAll("(&lt;[bB]&gt;)(.*?)(&lt;/[bB]&gt;)", "$2");
            str = str.replaceAll("&lt;[bB][rR]/&gt;", "");
            str = str.replaceAll("&apos;", "'");

        }
        return str;
    }

    /**
     * Method to HTML DeEscape of a String.
     *
     * @param String
     * @return same string without HTML Escape characters
     */
    public static String htmlDeEscape(String str) {
        if (str == null) {
            return null;
        }
        // These are the same pairs as in htmlEscape with the roles swapped. "<br/>" comes back as
        // a carriage return and "&#39;" as an apostrophe.
        final String[] vals = {"&", ">", "<", "\"", "\r", "'"};
        final String[] chars = {"&amp;", "&gt;", "&lt;", "&quot;", "<br/>", "&#39;"};
        for (int i = 0; i < chars.length; i++) {
            String s = chars[i];
            if (str != null && str.contains(s)) {
                str = str.replaceAll(s, vals[i]);
            }
        }
        return str;
    }

    /**
     * Method to get ReportId and Report Table Name.
     */
    public static ArrayList getInputParams() {
        ArrayList list = new ArrayList();
        try {
            // Lists each row selected by the REPORT_ID criterion as a Hashtable holding REPORT_ID
            // and TABLE_NAME.
            final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReportInputParams"));
            final Column col = Column.getColumn("ADSMReportInputParams", "REPORT_ID");
            final Criteria criteria = new Criteria(col, null, 1);
            query.setCriteria(criteria);
            final ArrayList columnList = new ArrayList();
            columnList.add(Column.getColumn("ADSMReportInputParams", "REPORT_ID"));
            columnList.add(Column.getColumn("ADSMReportInputParams", "TABLE_NAME"));
            query.addSelectColumns(columnList);
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            final Iterator it = dataObj.getRows("ADSMReportInputParams");
            while (it.hasNext()) {
                final Row r = (Row) it.next();
                // TABLE_NAME is stored under the key TABLE. Hashtable rejects null, so a row with
                // a null value ends the list early through the catch.
                final Hashtable props = new Hashtable();
                props.put("REPORT_ID", r.get("REPORT_ID"));
                props.put("TABLE", r.get("TABLE_NAME"));
                list.add(props);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Method to get domain functional level
     */
    public static String getDomainFunctionalLevel(String domainName, Long loginId) {
        String level = null;
        try {
            // Returns null when the domain's configured values cannot be read.
            final Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
            level = domainDetails.getProperty("DOMAIN_FUNCTIONAL_LEVEL");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return level;
    }

    /**
     * Method to execute a command with the given environment variables
     *
     * @throws IOException
     */
    public static Process executeCommand(List<String> commandList, Properties envVariables) throws IOException {
        // The process starts with the current environment plus envVariables, and a key already
        // present is overwritten. The caller owns the returned Process and its streams.
        final ProcessBuilder processBuilder = new ProcessBuilder(commandList);
        Map<String, String> environment = processBuilder.environment();
        if (envVariables != null) {
            final Enumeration<Object> keys = envVariables.keys();
            while (keys.hasMoreElements()) {
                final String key = (String) keys.nextElement();
                environment.put(key, envVariables.getProperty(key));
            }
        }
        return processBuilder.start();
    }

    public static int getSidListCount(String query) {
        // query is embedded verbatim as a derived table, so it must be a complete SELECT. The
        // count is read from the first column of the last row returned.
        final String countQuery = "select count(*) from (" + query + ") as count";
        Long count = 0l;
        Connection con = null;
        ResultSet rs = null;
        Statement stm = null;

        final RelationalAPI rapi = RelationalAPI.getInstance();
        try {
            con = rapi.getConnection();
            stm = con.createStatement();
            rs = stm.executeQuery(countQuery);
            while (rs.next()) {
                Object val = rs.getObject(1);
                // Parsing the text form accepts any numeric JDBC type. A NULL value throws, and
                // the catch leaves the count at 0.
                count = Long.valueOf(val.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            // The result set is closed on its own first, then the shared helper closes the
            // statement and connection.
            DBUtil.closeStmtAndConnection(stm, con);
        }
        return count.intValue();
    }

    /**
     * Check if Xls export would be disabled or not
     */
    public static boolean isIncludeXLSExportOption() {
        Long baseBuildNum = null;
        try {
            // A missing or non-numeric parameter throws NumberFormatException and leaves
            // baseBuildNum null.
            baseBuildNum = Long.parseLong(ADSMPersUtil.getSyMParameter("BASE_BUILD_NUMBER"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            // The finally supplies 6230 when parsing failed. That is below XLS_BUILD_NUMBER, so
            // the export option stays included. Example: 6230 gives true and 6231 gives false.
            if (baseBuildNum == null) {
                baseBuildNum = 6230l;
            }
        }
        return (baseBuildNum < XLS_BUILD_NUMBER);
    }

    /**
     * Check if it is a Cross forest member
     *
     * @param groupDomainName
     * @param memberDN
     * @return boolean for indicating cross forest member
     */
    public static boolean isCrossForestMember(String groupDomainName, String memberDN) {
        try {
            // An empty member domain, or one that belongs to the group's forest, is not
            // cross-forest. Any exception also gives false.
            String memberDomainName = DomainUtil.getDomainNamefromDN(memberDN);
            final ArrayList<String> forestDomains = DomainInfoCache.getInstance().getForestDomains(groupDomainName);
            if (memberDomainName.equals("") || forestDomains.contains(memberDomainName)) {
                return false;
            } else {
                System.out.println(memberDN + " is a crossforest object");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Get Properties from SID Check for Foreign Security Principals and so on
     *
     * @param distinguishedName
     * @param domainName
     * @return Properties
     */
    public static Properties getPropsforFSP(String distinguishedName, String domainName) {
        // Defaults to the DN's leaf name and the DN itself, which are returned when no other
        // domain knows the SID.
        Properties retProps = new Properties();
        retProps.put("NAME", StrUtil.getNameFromDN(distinguishedName));
        retProps.put("DISTINGUISHED_NAME", distinguishedName);
        try {
            final ArrayList<String> forestDomains = DomainInfoCache.getInstance().getForestDomains(domainName);
            final ArrayList<String> domainNamesList = DomainUtil.getConfiguredDomainNamesList();
            // The DN's leaf name is used as the SID to look up.
            final String sid = StrUtil.getNameFromDN(distinguishedName);
            for (int i = 0; i < domainNamesList.size(); i++) {
                // Only configured domains outside the group's forest are searched. The first one
                // whose lookup returns an OBJECT_NAME supplies the whole result.
                if (!forestDomains.contains(domainNamesList.get(i))) {
                    Properties objProps = UserMgmtUtil.getObjectPropertiesFromSID(domainNamesList.get(i), sid);
                    String name = (String) objProps.get("OBJECT_NAME");
                    if (name != null) {
                        return objProps;
                    }
                }
            }
            return retProps;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retProps;
    }

    /**
     * Method to get Object Guid from the user details table
     *
     * @return String
     */
    public static String getObjectGUId(String domainName, String parameter, String val) {
        // Returns OBJECT_GUID from the first user row whose given column equals val in the domain.
        // It returns null when there is no row, the GUID is null, or the query fails; the column
        // name parameter goes straight to Column.getColumn.
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
            Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", parameter), val, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
            query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
            query.setCriteria(criteria);
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            final Iterator it = dataObj.getRows("ADSMUserGeneralDetails");
            if (!it.hasNext()) {
                return null;
            } else {
                final Row r = (Row) it.next();
                if (((String) r.get("OBJECT_GUID")) == null) {
                    return null;
                } else {
                    return ((String) r.get("OBJECT_GUID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     *
     * @param tableName
     * @param domainName
     * @param parameter
     * @param val
     * @param colToGet
     * @return String of the value of colToGet
     */
    public static String getValueFromDB(String tableName, String domainName, String parameter, String val, String colToGet) {
        // General form of getObjectGUId for any table, match column and result column, with the
        // same null rules. colToGet must hold String values, or the cast throws and null is
        // returned.
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            Criteria criteria = new Criteria(Column.getColumn(tableName, parameter), val, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
            query.addSelectColumn(Column.getColumn(tableName, colToGet));
            query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            query.setCriteria(criteria);
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            final Row row = dataObj.getFirstRow(tableName);
            if (row != null && ((String) row.get(colToGet)) != null) {
                return ((String) row.get(colToGet));
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * To get Object Type from action ID
     */
    public static String getObjectTypeUsingActionId(Long actionId) {
        // Compares against the five single-object modify action ids. Any other id gives an empty
        // string, and a null id throws NullPointerException.
        String objectType = "";
        if (actionId.equals(DelegationUtil.MODIFY_SINGLE_USER_ACTION_ID)) {
            objectType = "USER";
        } else if (actionId.equals(DelegationUtil.MODIFY_COMPUTER_ACTION_ID)) {
            objectType = "COMPUTER";
        } else if (actionId.equals(DelegationUtil.MODIFY_SINGLE_GROUP_ACTION_ID)) {
            objectType = "GROUP";
        } else if (actionId.equals(DelegationUtil.MODIFY_SINGLE_CONTACT_ACTION_ID)) {
            objectType = "CONTACT";
        } else if (actionId.equals(DelegationUtil.MODIFY_SINGLE_OU_ACTION_ID)) {
            objectType = "OU";
        }
        return objectType;
    }

    public static String getLoadBalanceUrl() {
        String uRL = null;
        try {
            // Reads the loadBalanceURL system parameter; returns null when it is absent or on
            // error.
            final Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "loadBalanceURL",
                    0);
            if (criteria != null) {
                final DataObject datobject = getPersistence().get("SystemParams", criteria);
                final Iterator iterator = datobject.getRows("SystemParams");
                if (iterator.hasNext()) {
                    final Row r = (Row) iterator.next();
                    uRL = (String) r.get("PARAM_VALUE");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uRL;
    }

    public static String getVirtualHostName() {
        String uRL = null;
        try {
            // Takes VIRTUAL_HOST_NAME from the first row of the HA configuration table, which is
            // read without criteria.
            final DataObject datobject = getPersistence().get("ADSHAConfiguration", (Criteria) null);
            final Iterator iterator = datobject.getRows("ADSHAConfiguration");
            if (iterator.hasNext()) {
                final Row r = (Row) iterator.next();
                uRL = (String) r.get("VIRTUAL_HOST_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uRL;
    }

    /**
     * To get ids of request monitor tasks using a particular naming format
     * which have not succeeded.
     *
     * @param formatId
     * @return ArrayList
     */
    public static ArrayList<String> checkWorkflowNamingFormat(Long formatId) {
        boolean isdelete = true;
        ArrayList<String> requestIds = new ArrayList<String>();
        try {
            // Finds request-monitor tasks whose multi-input rows hold this format id as
            // SERVER_VALUE with CLIENT_VALUE mailFormatValue, reached through two joins.
            final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
            String formatValue = Long.toString(formatId);
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "SERVER_VALUE"), formatValue,
                    0);
            criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "CLIENT_VALUE"), "mailFormatValue", 0));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "RESULT_STATUS"));
            query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskInputDetails", new String[]{"REQ_MONITOR_TASK_ID"},
                    new String[]{"REQ_MONITOR_TASK_ID"}, 2));
            query.addJoin(new Join("ReqMonitorTaskInputDetails", "ReqMonitorTaskMultiInput", new String[]{"TASK_SINGLE_INPUT_ID"},
                    new String[]{"TASK_SINGLE_INPUT_ID"}, 2));
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                final Iterator it = dataObj.getRows("ADSMReqMonitorTask");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    // A task counts unless its status is success, ignoring case; a null status is
                    // included.
                    if (r.get("RESULT_STATUS") != null) {
                        String result = (String) r.get("RESULT_STATUS");
                        if (!result.equalsIgnoreCase("success")) {
                            requestIds.add(Long.toString((Long) r.get("REQ_MONITOR_TASK_ID")));
                        }
                    } else {
                        requestIds.add(Long.toString((Long) r.get("REQ_MONITOR_TASK_ID")));
                    }

                }
            }
        } catch (Exception e) {
        }
        // Any error is swallowed without output, and the ids gathered so far are returned.
        return requestIds;
    }

    /**
     * To getDomain name and Login name from loginid.
     */
    public static Properties getUserDetails(Long loginId) {
        // Returns an empty Properties when the login is missing. Because setProperty rejects null,
        // a null domain or name stops the filling at that key.
        Properties prop = new Properties();
        try {
            final Criteria crit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0);
            DataObject obj = CommonUtil.getPersistence().get("AaaLogin", crit);
            if (!obj.isEmpty()) {
                Row r = obj.getRow("AaaLogin");
                String domainName = (String) r.get("DOMAINNAME");
                String loginName = (String) r.get("NAME");
                Long userId = (Long) r.get("USER_ID");
                prop.setProperty("DOMAINNAME", domainName);
                prop.setProperty("NAME", loginName);
                prop.put("USER_ID", userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * To getDomain name,Login name,user id and login id from technician name.
     */
    public static Properties getUserDetails(String techName) {
        // Matches the login name in any domain.
        return getUserDetails(techName, null);
    }

    /**
     * To getDomain name,Login name,user id and login id from technician name.
     */
    public static Properties getUserDetails(String techName, String domainName) {
        Properties prop = new Properties();
        try {
            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), techName, 0);
            // A null domainName matches the name in every domain, and getRow then supplies one
            // row.
            if (domainName != null) {
                crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
            }
            DataObject obj = CommonUtil.getPersistence().get("AaaLogin", crit);
            if (!obj.isEmpty()) {
                Row r = obj.getRow("AaaLogin");
                // domainName is overwritten with the stored value, so the result always reflects
                // the row that was found.
                domainName = (String) r.get("DOMAINNAME");
                String loginName = (String) r.get("NAME");
                Long userId = (Long) r.get("USER_ID");
                Long loginId = (Long) r.get("LOGIN_ID");
                prop.setProperty("DOMAINNAME", domainName);
                prop.setProperty("NAME", loginName);
                prop.put("USER_ID", userId);
                prop.put("LOGIN_ID", loginId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * To get technician domain name.
     */
    public static String getTechnicianDomainName(long loginId) {
        // Null when no matching user-details row exists.
        return getTechnicianProperty(loginId).getProperty("DOMAIN_NAME");
    }

    /**
     * To get technician properties.
     */
    public static Properties getTechnicianProperty(long loginId) {
        Properties wftDetails = new Properties();
        final RelationalAPI rapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            // Joins login names to sAM account names. The same name may exist in several domains,
            // so each row's domain is checked against the login's DOMAINNAME below.
            query.addJoin(new Join("AaaLogin", AddUserHandler.USER_DETAILS_TABLE, new String[]{"NAME"}, new String[]{"SAM_ACCOUNT_NAME"}, 2));
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
            query.addSelectColumn(Column.getColumn(AddUserHandler.USER_DETAILS_TABLE, "UNIQUE_ID"));
            final String[] targetColumns = {"OBJECT_GUID", "FULL_NAME", "DOMAIN_NAME", "DISTINGUISHED_NAME", "SID_STRING"};
            for (String column : targetColumns) {
                query.addSelectColumn(Column.getColumn(AddUserHandler.USER_DETAILS_TABLE, column));
            }
            // Also requires IS_DELETED 1 on the details row.
            query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0)
                    .and(Column.getColumn(AddUserHandler.USER_DETAILS_TABLE, "IS_DELETED"), Integer.valueOf(1), 0));
            conn = rapi.getConnection();
            ds = rapi.executeQuery(query, conn);
            while (ds.next()) {
                String domainFlatName = ds.getAsString("DOMAINNAME");
                String domainName = ds.getAsString("DOMAIN_NAME");
                // A row is kept when its domain's flat name equals the login's DOMAINNAME. If
                // several rows pass, later ones overwrite earlier ones column by column. A null
                // column value makes setProperty throw, and the properties copied so far are
                // returned.
                if (DomainUtil.getDomainDetails(domainName).get("DOMAIN_FLAT_NAME").equals(domainFlatName)) {
                    for (String column : targetColumns) {
                        wftDetails.setProperty(column, ds.getAsString(column));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return wftDetails;
        } finally {
            DBUtil.closeDataSetAndConnection(ds, conn);
        }
        return wftDetails;
    }

    /**
     *
     * @param className
     * @return returns Object of the passed Class Name
     */
    public static Object createClassInstance(String className) {
        // Loads the class through the current thread's context class loader and calls its public
        // no-argument constructor. Any failure becomes a RuntimeException that names the class.
        Class klass = null;
        Object obj = null;
        try {
            final Thread currentThread = Thread.currentThread();
            final ClassLoader loader = currentThread.getContextClassLoader();
            klass = loader.loadClass(className);
            obj = klass.newInstance();
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error In Creating Class" + className);
        }
    }

    /**
     * To get UserId from loginid.
     */
    public static Long getUserId(Long loginId) {
        // 0 when the login has no row or on error.
        Long userId = 0l;
        try {
            final Criteria crit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0);
            DataObject obj = CommonUtil.getPersistence().get("AaaLogin", crit);
            if (!obj.isEmpty()) {
                Row r = obj.getRow("AaaLogin");
                userId = (Long) r.get("USER_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userId;
    }

    /**
     * To get LoginId from userid.
     */
    public static Long getLoginId(Long userId) {
        // 0 when no login row matches. If several match, getRow supplies one of them.
        Long loginId = 0l;
        try {
            final Criteria crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0);
            DataObject obj = CommonUtil.getPersistence().get("AaaLogin", crit);
            if (!obj.isEmpty()) {
                Row r = obj.getRow("AaaLogin");
                loginId = (Long) r.get("LOGIN_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginId;
    }

    /**
     * To get syslog Properties.
     */
    public static JSONObject getSyslogSettings() {
        String logForwardConfigTable = "ADSLogForwardConfig";
        JSONObject syslogJSON = null;
        try {
            // Returns null when no syslog-type row exists or on error. Otherwise it returns the
            // row's fields plus a PARAMS map that LogForwardHandler fills in place.
            final Criteria crit = new Criteria(Column.getColumn(logForwardConfigTable, "TYPE"), "syslog", 0);
            DataObject obj = CommonUtil.getPersistence().get(logForwardConfigTable, crit);
            if (obj.isEmpty()) {
                return null;
            }
            syslogJSON = new JSONObject();
            Row r = obj.getRow(logForwardConfigTable);
            Long configId = (Long) r.get("CONFIG_ID");
            String forwarderName = (String) r.get("FORWARDER_NAME");
            String host = (String) r.get("HOST");
            Long port = (Long) r.get("PORT");
            Boolean isEnabled = (Boolean) r.get("IS_ENABLED");
            Boolean isDefault = (Boolean) r.get("IS_DEFAULT");
            syslogJSON.put("CONFIG_ID", configId);
            syslogJSON.put("FORWARDER_NAME", forwarderName);
            syslogJSON.put("HOST", host);
            syslogJSON.put("PORT", port);
            syslogJSON.put("IS_ENABLED", isEnabled);
            syslogJSON.put("IS_DEFAULT", isDefault);
            HashMap params = new HashMap();
            LogForwardHandler.getInstance().getParams(configId, params);
            syslogJSON.put("PARAMS", params);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return syslogJSON;
    }

    /**
     * To add or update syslog Properties.
     */
    public static void addSyslogProfile(JSONObject syslogJSON) {
        // A null input is ignored.
        if (syslogJSON != null) {
            String logForwardConfigTable = "ADSLogForwardConfig";
            try {
                final String logFwdType = "syslog";
                // The config with the same TYPE supplies its CONFIG_ID, so the saved profile
                // carries the existing id. If several configs share the type, the last one wins.
                // The caller's JSON object is modified.
                JSONArray configArray = LogForwardHandler.getInstance().getAllConfigs();
                for (int i = 0; i < configArray.length(); i++) {
                    JSONObject configMap = configArray.getJSONObject(i);
                    if (logFwdType.equals(configMap.get("TYPE").toString())) {
                        syslogJSON.put("CONFIG_ID", Long.parseLong(configMap.get("CONFIG_ID").toString()));
                    }
                }
                LogForwardHandler.getInstance().setLogForwarderProfile(syslogJSON);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * To get powerbi Properties.
     */
    public static JSONObject getPowerBISettings() {
        String logForwardConfigTable = "ADSLogForwardConfig";
        JSONObject powerbiJSON = new JSONObject();
        try {
            // Unlike the other getters, returns an empty object rather than null when no row
            // exists, and leaves out PORT and PARAMS.
            final Criteria crit = new Criteria(Column.getColumn(logForwardConfigTable, "TYPE"), "powerbi", 0);
            DataObject obj = CommonUtil.getPersistence().get(logForwardConfigTable, crit);
            if (!obj.isEmpty()) {
                Row r = obj.getRow(logForwardConfigTable);
                Long configId = (Long) r.get("CONFIG_ID");
                String forwarderName = (String) r.get("FORWARDER_NAME");
                String host = (String) r.get("HOST");
                Long port = (Long) r.get("PORT");
                Boolean isEnabled = (Boolean) r.get("IS_ENABLED");
                Boolean isDefault = (Boolean) r.get("IS_DEFAULT");
                powerbiJSON.put("CONFIG_ID", configId);
                powerbiJSON.put("FORWARDER_NAME", forwarderName);
                powerbiJSON.put("HOST", host);
                powerbiJSON.put("IS_ENABLED", isEnabled);
                powerbiJSON.put("IS_DEFAULT", isDefault);
                // With privacy enabled, the host is masked in PREFIX mode and an empty host gives
                // an empty mask. A null host throws there, and the partly filled object is
                // returned.
                if (isGDPRComplianceEnabled()) {
                    powerbiJSON.put("HOST_MASK", host.isEmpty() ? "" : getMaskedValue(host, "PREFIX"));
                } else {
                    powerbiJSON.put("HOST_MASK", "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return powerbiJSON;
    }

    /**
     * To add or update powerbiforward Properties.
     */
    public static void addPowerBIProfile(JSONObject powerbiJSON) {
        if (powerbiJSON != null) {
            String logForwardConfigTable = "ADSLogForwardConfig";
            try {
                final String logFwdType = "powerbi";
                // Same flow as addSyslogProfile, reading TYPE and CONFIG_ID with typed getters.
                JSONArray configArray = LogForwardHandler.getInstance().getAllConfigs();
                for (int i = 0; i < configArray.length(); i++) {
                    JSONObject configJson = configArray.getJSONObject(i);
                    if (logFwdType.equals(configJson.getString("TYPE"))) {
                        powerbiJSON.put("CONFIG_ID", configJson.getLong("CONFIG_ID"));
                    }
                }
                LogForwardHandler.getInstance().setLogForwarderProfile(powerbiJSON);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * To get rapid7 Properties.
     */
    public static JSONObject getRapid7Settings() {
        String logForwardConfigTable = "ADSLogForwardConfig";
        JSONObject rapid7JSON = null;
        try {
            // Same shape and null rules as getSyslogSettings, for this method's forwarder type.
            final Criteria crit = new Criteria(Column.getColumn(logForwardConfigTable, "TYPE"), "rapid7", 0);
            DataObject obj = CommonUtil.getPersistence().get(logForwardConfigTable, crit);
            if (obj.isEmpty()) {
                return null;
            }
            rapid7JSON = new JSONObject();
            Row r = obj.getRow(logForwardConfigTable);
            Long configId = (Long) r.get("CONFIG_ID");
            String forwarderName = (String) r.get("FORWARDER_NAME");
            String host = (String) r.get("HOST");
            Long port = (Long) r.get("PORT");
            Boolean isEnabled = (Boolean) r.get("IS_ENABLED");
            Boolean isDefault = (Boolean) r.get("IS_DEFAULT");
            rapid7JSON.put("CONFIG_ID", configId);
            rapid7JSON.put("FORWARDER_NAME", forwarderName);
            rapid7JSON.put("HOST", host);
            rapid7JSON.put("PORT", port);
            rapid7JSON.put("IS_ENABLED", isEnabled);
            rapid7JSON.put("IS_DEFAULT", isDefault);
            HashMap params = new HashMap();
            LogForwardHandler.getInstance().getParams(configId, params);
            rapid7JSON.put("PARAMS", params);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return rapid7JSON;
    }

    /**
     * To add or update rapid7 Properties.
     */
    public static void addRapid7Profile(JSONObject rapid7JSON) {
        if (rapid7JSON != null) {
            String logForwardConfigTable = "ADSLogForwardConfig";
            try {
                final String logFwdType = "rapid7";
                // Same flow as addSyslogProfile, for this forwarder type.
                JSONArray configArray = LogForwardHandler.getInstance().getAllConfigs();
                for (int i = 0; i < configArray.length(); i++) {
                    JSONObject configJson = configArray.getJSONObject(i);
                    if (logFwdType.equals(configJson.getString("TYPE"))) {
                        rapid7JSON.put("CONFIG_ID", configJson.getLong("CONFIG_ID"));
                    }
                }
                LogForwardHandler.getInstance().setLogForwarderProfile(rapid7JSON);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * To add or update splunk Properties.
     */
    public static JSONObject addSplunkProfile(JSONObject splunkJSON, AdventNetResourceBundle rb) {
        String status = "";
        final JSONObject result = new JSONObject();
        // Status becomes true only after the profile is saved. A null input returns an empty
        // result with no status key.
        if (splunkJSON != null) {
            try {
                result.put("status", false);
                // The existing config is found by forwarder name, and its CONFIG_ID is copied into
                // the input, which is modified in place.
                HashMap configMap = LogForwardHandler.getInstance().getLogForwarderConfig("splunkForward");
                if (configMap != null) {
                    splunkJSON.put("CONFIG_ID", Long.parseLong(configMap.get("CONFIG_ID").toString()));
                }
                final JSONObject params = splunkJSON.getJSONObject("PARAMS");
                // The certificate path is removed from PARAMS, so it is used for the import but
                // not saved with the profile.
                String caCertPath = (String) params.remove("caCertPath");
                final String isSSLEnabled = params.get("SSLEnabled").toString();
                final Boolean isEnabled = splunkJSON.getBoolean("IS_ENABLED");
                // The CA certificate is imported only when the forwarder is enabled with SSL, and
                // earlier certificates with the same alias prefix are removed. On failure, the
                // import's message is returned and nothing is saved.
                if (isEnabled) {
                    if (isSSLEnabled.equalsIgnoreCase("true")) {
                        JSONObject importResult = importCACert(caCertPath, "splunk_", true, rb);
                        if (importResult.getBoolean("status") == false) {
                            String message = importResult.getString("statusMessage")!=null? importResult.getString("statusMessage")  : rb.getString("admp.admin.gen_settgs.error_import_cert");
                            result.put("statusMessage", message);
                            return result;
                        }
                    }
                }
                String postURL = "http";
                if (isSSLEnabled.equalsIgnoreCase("true")) {
                    postURL = "https";
                }
                postURL = postURL + "://" + splunkJSON.getString("HOST") + ":" + splunkJSON.getInt("PORT") + "/services/collector/event";
                params.put("postURL", postURL);
                LogForwardHandler.getInstance().setLogForwarderProfile(splunkJSON);
                result.put("status", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

        /**
         * Adds the certificate file to the trust store under the prefix followed by the current
         * time in milliseconds, so each import gets a new alias. The result holds status, a
         * localized statusMessage and importStatus.
         */
        public static JSONObject importCACert(String caCertPath, String aliasName, Boolean isRemoveAlreadyAdded, AdventNetResourceBundle rb) {
        JSONObject result = new JSONObject();
        String status = "";
        try {
            result.put("status", false);
            // A null or empty path, or a path to no existing file, returns status false with the
            // file-access message formatted with the path.
            if (caCertPath != null && !caCertPath.equals("")) {
                if (!new File(caCertPath).exists()) {
                    status = MessageFormat.format(rb.getString("admp.admin.gen_settgs.error_file_access"), caCertPath);
                    result.put("statusMessage", status);
                    return result;
                }
                Long cms = System.currentTimeMillis();
                final String randomAliasName = aliasName + String.valueOf(cms);
                try {
                    TrustStoreUtil.addCertificateToTrustedStore(new File(caCertPath), randomAliasName);
                    status = "Certificate was added to keystore";
                } catch (Exception e) {
                    status = "error";
                }
                // status holds the success text only when addCertificateToTrustedStore returned
                // normally.
                if (status.startsWith("Certificate was added to keystore")) {
                    result.put("status", true);
                    result.put("statusMessage", rb.getString("admp.admin.gen_settgs.import_success"));
                    result.put("importStatus", status);
                    // Every other alias that contains the prefix anywhere, not only at its start,
                    // is removed; the alias just added is kept.
                    if (isRemoveAlreadyAdded) {
                        final ArrayList<String> aliasNamesList = new ArrayList<String>();
                        final KeyStore ks = TrustStoreUtil.getKeyStore();
                        Enumeration e = ks.aliases();
                        while (e.hasMoreElements()) {
                            String alias = (String) e.nextElement();
                            if (alias.contains(aliasName)) {
                                aliasNamesList.add(alias);
                            }
                        }
                        //keep latest one and remove other added certs from keyStore
                        String alias = "";
                        for (int i = 0; i < aliasNamesList.size(); i++) {
                            alias = aliasNamesList.get(i);
                            if (!alias.equalsIgnoreCase(randomAliasName)) {
                                TrustStoreUtil.removeCertificateFromTrustedStore(alias);
                            }
                        }
                    }
                } else {
                    result.put("statusMessage", rb.getString("admp.admin.gen_settgs.error_import_cert"));
                    result.put("importStatus", status);
                }
            } else {
                status = MessageFormat.format(rb.getString("admp.admin.gen_settgs.error_file_access"), caCertPath);
                result.put("statusMessage", status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * To get Splunk Properties.
     */
    public static JSONObject getSplunkSettings() {
        String logForwardConfigTable = "ADSLogForwardConfig";
        JSONObject splunkJSON = null;
        try {
            // Same shape and null rules as getSyslogSettings, for this forwarder type.
            final Criteria crit = new Criteria(Column.getColumn(logForwardConfigTable, "TYPE"), "splunk", 0);
            DataObject obj = CommonUtil.getPersistence().get(logForwardConfigTable, crit);
            if (obj.isEmpty()) {
                return null;
            }
            splunkJSON = new JSONObject();
            Row r = obj.getRow(logForwardConfigTable);
            Long configId = (Long) r.get("CONFIG_ID");
            String forwarderName = (String) r.get("FORWARDER_NAME");
            String host = (String) r.get("HOST");
            Long port = (Long) r.get("PORT");
            Boolean isEnabled = (Boolean) r.get("IS_ENABLED");
            Boolean isDefault = (Boolean) r.get("IS_DEFAULT");
            splunkJSON.put("CONFIG_ID", configId);
            splunkJSON.put("FORWARDER_NAME", forwarderName);
            splunkJSON.put("HOST", host);
            splunkJSON.put("PORT", port);
            splunkJSON.put("IS_ENABLED", isEnabled);
            splunkJSON.put("IS_DEFAULT", isDefault);
            HashMap params = new HashMap();
            LogForwardHandler.getInstance().getParams(configId, params);
            splunkJSON.put("PARAMS", params);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return splunkJSON;
    }

    /**
     * To Add or Update MESIEM Forwarder Profile.
     */
    public static void addMESIEMForwarderSettings(JSONObject productSettings, String forwarderName) throws Exception {
        // Builds a syslog-style forwarder profile from productSettings and saves it, reusing the
        // CONFIG_ID of an existing config with the same forwarder name. productSettings must carry
        // a PARAMS object containing a CATEGORIES object, or a NullPointerException reaches the
        // caller.
        final JSONObject forwarderSettings = new JSONObject();
        forwarderSettings.put("FORWARDER_NAME", forwarderName);
        forwarderSettings.put("FORWARDER_CLASS", "com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SyslogForwarder");
        forwarderSettings.put("TYPE", "MESIEM");
        forwarderSettings.put("IS_ENABLED", true);
        forwarderSettings.put("PORT", productSettings.get("SYSLOG_PORT"));
        forwarderSettings.put("HOST", productSettings.get("HOST"));
        forwarderSettings.put("SAVE_AS_FILE", true);
        // optJSONObject returns the nested object itself, so the fixed format keys below are also
        // written into the caller's productSettings.
        final JSONObject params = productSettings.optJSONObject("PARAMS");
        params.put("PRODUCT_NAME", "ADMP");
        params.put("severity", "7");
        params.put("version", "5424");
        params.put("keyValueSeparator", ":");
        params.put("keyPrefix", " ");
        params.put("valueSuffix", ",");
        // The profile is the default one exactly when the USER_ACTIVITY_LOGS category is true; a
        // missing flag counts as false.
        forwarderSettings.put("IS_DEFAULT", params.optJSONObject("CATEGORIES").optBoolean("USER_ACTIVITY_LOGS"));
        forwarderSettings.put("PARAMS", params);
        HashMap configJson = LogForwardHandler.getInstance().getLogForwarderConfig(forwarderName);
        if (configJson != null) {
            forwarderSettings.put("CONFIG_ID", configJson.get("CONFIG_ID"));
        }
        LogForwardHandler.getInstance().setLogForwarderProfile(forwarderSettings);
    }

    public static boolean isOrgCaseSensitiveorNot() {
        boolean parmValue = false;
        try {
            final Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "ORG_CASE_SENSITIVE", 0);
            if (criteria != null) {
                // Read through the cached read-only persistence. Returns false when the parameter
                // is absent, not true ignoring case, or unreadable.
                final DataObject datobject = getCachedPersistence().get("SystemParams", criteria);
                if (!datobject.isEmpty()) {
                    Row row = datobject.getFirstRow("SystemParams");
                    parmValue = Boolean.parseBoolean((String) row.get("PARAM_VALUE"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parmValue;
    }

    public static String objNameFromDataObj(DataObject auditDataObj) {
        // Returns an empty string when there is no audit-object row or its name is null or empty.
        String objName = "";
        try {
            final Row objRow = auditDataObj.getFirstRow("ADSMAuditObjs");
            if (objRow != null) {
                final String val = (String) objRow.get("OBJECT_NAME");
                if (val != null && !val.equals("")) {
                    objName = val;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objName;
    }

    public static String getStatusMsgForO365Actions(String result, AdventNetResourceBundle rb) {
        String statusMsg = result;
        try {
            // throws when the result is not a JSON object
            new JSONObject(result);
            // Any result that parses as a JSON object is reported with the generic success text.
            statusMsg = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
        } catch (Exception ex1) {
            try {
                // Otherwise the result is tried as a resource key, and if that lookup throws, the
                // raw result is shown.
                statusMsg = rb.getString(result);
            } catch (Exception ex2) {
                statusMsg = result;
            }
        }
        return statusMsg;
    }

    public static String EscapeCSVInjection(final String str) {
        // Adds a leading single quote to text starting with =, +, - or @ when the
        // ENABLE_CSV_INJECTION parameter is true, but a lone - is left as is. Example: =SUM(A1)
        // gives '=SUM(A1), and -5 gives '-5. A null str throws when the parameter is enabled.
        final String paramValue = ADSMPersUtil.getSyMParameter("ENABLE_CSV_INJECTION");
        if (paramValue != null && paramValue.equalsIgnoreCase("true") && str.length() > 0) {
            if ((str.charAt(0) == '=' || str.charAt(0) == '+' || str.charAt(0) == '-' || str.charAt(0) == '@')) {
                if (str.length() != 1 || str.charAt(0) != '-') {
                    return "'" + str;
                }
            }
        }
        return str;
    }

    public static boolean contains(JSONArray array, String item) {
        boolean returnValue = false;
        try {
            // Exact, case-sensitive comparison of each element with item; an empty array gives
            // false.
            for (int i = 0; i < array.length(); i++) {
                if (array.getString(i).equals(item)) {
                    return returnValue = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnValue;
    }

    /**
     * To update the Limited Features.
     *
     */
    public static void updateLimitedFeatures() {
        try {
            System.out.println("Updating Limted Features");
            // Switches to limited mode in a fixed order. A failure in any step outside the inner
            // try stops the remaining steps and leaves ADMP_LIMITED_FEATURE_UPDATE unset, so the
            // next checkAndHandleLicenseChange call runs this again. This first step clears
            // board-member rows by the LOGIN_ID criterion; the next three remove the admin's
            // requester role, requester type and workflow technician rows.
            Criteria crit = new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "LOGIN_ID"), null, 1);
            CommonUtil.getPersistence().delete(crit);

            crit = new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "LOGIN_ID"), ADMIN_LOGIN_ID, 0);
            CommonUtil.getPersistence().delete(crit);

            crit = new Criteria(Column.getColumn("ADSMRequesterTypeMapping", "REQUESTER_ID"), ADMIN_LOGIN_ID, 0);
            CommonUtil.getPersistence().delete(crit);

            crit = new Criteria(Column.getColumn("ADSMWFTechnicians", "LOGIN_ID"), ADMIN_LOGIN_ID, 0);
            CommonUtil.getPersistence().delete(crit);

            // The admin's role mappings are moved to the limited admin role.
            crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), ADMIN_LOGIN_ID, 0);
            DataObject roleMappingDO = CommonUtil.getPersistence().get("ADMPUsersRoleMapping", crit);
            Iterator iter = roleMappingDO.getRows("ADMPUsersRoleMapping");

            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                row.set("ADMP_ROLE_ID", DelegationUtil.ADMIN_LIMITED_ROLE_ID);
                roleMappingDO.updateRow(row);
            }

            CommonUtil.getPersistence().update(roleMappingDO);
            ArrayList<String> loginIds = new ArrayList<String>();
            DataObject loginIdDO = CommonUtil.getPersistence().get("AaaLogin", (Criteria) null);
            Iterator loginIdDOIt = loginIdDO.getRows("AaaLogin");

            // Every login except the admin is collected as a string, and those logins' help-desk
            // technician access is then disabled.
            while (loginIdDOIt.hasNext()) {
                Row loginIdRow = (Row) loginIdDOIt.next();
                final Long loginId = (Long) loginIdRow.get("LOGIN_ID");
                if (!loginId.equals(ADMIN_LOGIN_ID)) {
                    loginIds.add(loginId.toString());
                }
            }
            HelpdeskUtil.disableHDT(loginIds.toArray(new String[0]), "false");
            // The limited role's action ids are gathered to filter the chart points removed below.
            ArrayList<Long> authorizedActions = new ArrayList<Long>();
            Criteria criteria = new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), DelegationUtil.ADMIN_LIMITED_ROLE_ID, 0);
            DataObject actionIds = CommonUtil.getPersistence().get("ADMPRolePermissions", criteria);
            Iterator actionIdsIt = actionIds.getRows("ADMPRolePermissions");

            while (actionIdsIt.hasNext()) {
                Row actionIdRow = (Row) actionIdsIt.next();
                final Long actionId = (Long) actionIdRow.get("ACTION_ID");
                authorizedActions.add(actionId);
            }

            // Removes chart points of the collected logins, filtered by the limited role's action
            // ids, then removes those logins from dashboard reports.
            final DeleteQuery query = new DeleteQueryImpl("ADMPChartPoints");
            criteria = new Criteria(Column.getColumn("ADMPChartPoints", "LOGIN_ID"), loginIds.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPChartPoints", "ACTION_ID"), authorizedActions.toArray(), 9));
            query.setCriteria(criteria);
            DataAccess.delete(query);
            DashboardReportUtil.removeLimitedTechnicians(loginIds);
            // Failures in this block are printed and do not stop the rest of the update.
            try {
                crit = new Criteria(Column.getColumn("ADSProducts", "TAG_NAME"), "ADMP", 0);
                DataObject products = CommonUtil.getPersistence().get("ADSProducts", crit);

                if (!products.isEmpty()) {
                    Long productId = (Long) products.getFirstRow("ADSProducts").get("PRODUCT_ID");
                    crit = new Criteria(Column.getColumn("ADSFeatures", "PRODUCT_ID"), productId, 0);
                    // updateBlindly writes the feature row for the product found by tag without
                    // reading it first, setting both enabled flags to false.
                    DataObject updateDO = CommonUtil.getPersistence().constructDataObject();
                    Row featureRow = new Row("ADSFeatures");
                    featureRow.set("PRODUCT_ID", productId);
                    featureRow.set("FEATURE_NAME", "CENTRALIZED_NTLM_SSO");
                    featureRow.set("IS_ENABLED", false);
                    featureRow.set("IS_DB_SYNC_ENABLED", false);
                    updateDO.updateBlindly(featureRow);

                    CommonUtil.getPersistence().update(updateDO);
                }

                // Deletes the right-hand layout rows of the named advertisement container in
                // layout 0.
                crit = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"), new String[]{"ADSSP_advertisement"}, 8);
                crit = crit.and(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), 0L, 0);
                DataObject containers = CommonUtil.getPersistence().get("ADSLayoutContainers", crit);
                Iterator contItr = containers.getRows("ADSLayoutContainers");

                while (contItr.hasNext()) {
                    Row contRow = (Row) contItr.next();
                    crit = new Criteria(Column.getColumn("ADSLayoutRHS", "CONTAINER_ID"), (Long) contRow.get("CONTAINER_ID"), 0);
                    CommonUtil.getPersistence().delete(crit);
                }

                // Calls disableHDT for login ids 2 and 3 with the flag true.
                HelpdeskUtil.disableHDT(new String[]{"2", "3"}, "true");

            } catch (Exception excep) {
                excep.printStackTrace();
            }

            // The flag is stored before enableorDisableCentralisedTechnicianFeature runs. Under
            // license type T, isLog360LimitedLicense reads this flag, so the order decides which
            // feature set is chosen.
            crit = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "ADMP_LIMITED_FEATURE_UPDATE", 0);
            DataObject updateDataObject = CommonUtil.getPersistence().get("SystemParams", crit);
            if (!updateDataObject.isEmpty()) {
                Row row = updateDataObject.getRow("SystemParams");
                row.set("PARAM_VALUE", "true");
                updateDataObject.updateRow(row);
                CommonUtil.getPersistence().update(updateDataObject);
            }
            // Pushes existing technician role data to the TechnicianRoleSync module.
            DBSyncModulesContainer.publishExistingData(new String[]{"TechnicianRoleSync"});
            enableorDisableCentralisedTechnicianFeature();
            System.out.println("successfully updated the limited features");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To publish a Technician Role row with the given operation.
     * @param operation
     * @param roleId
     * @param publisher
     */
    private static JSONObject publishTechnicianRole(int operation, Long roleId, Publisher publisher) {
        // Reads the role row, sets the row's private operationIndex field to the given operation
        // through reflection, adds the row to the publisher and returns the event to publish. Any
        // failure, including a missing role row, returns null.
        try{
            Row row = CommonUtil.getPersistence().get("ADMPRoles", new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"), roleId, 0)).getFirstRow("ADMPRoles");

            Field field = row.getClass().getDeclaredField("operationIndex");
            field.setAccessible(true);
            field.set(row, operation);
            publisher.addRow(row);
            return publisher.getEventToPublish();
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * To enable or disable Technician Feature
     *
     */
    public static void enableorDisableCentralisedTechnicianFeature() {
        // Three outcomes: a limited license turns the full feature off and the limited one on; a
        // free edition that is not limited turns both off; any other license turns the full
        // feature on and leaves the limited one as it is.
        try {
            boolean isLicenseChanged = false;
            if (CommonUtil.isLog360LimitedLicense() || LicenseMgr.getInstance().isFreeEdition()) {
                if (CommonUtil.isLog360LimitedLicense()) {
                    if (FeatureUtil.isFeatureEnabled("CENTRALISED_TECHNICIAN_MANAGEMENT")) {
                        FeatureUtil.disableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT");
                        isLicenseChanged = true;
                    }
                    if (!FeatureUtil.isFeatureEnabled("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED")) {
                        FeatureUtil.enableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED");
                        isLicenseChanged = true;
                    }
                } else {
                    if (FeatureUtil.isFeatureEnabled("CENTRALISED_TECHNICIAN_MANAGEMENT")) {
                        FeatureUtil.disableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT");
                        isLicenseChanged = true;
                    }
                    if (FeatureUtil.isFeatureEnabled("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED")) {
                        FeatureUtil.disableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED");
                        isLicenseChanged = true;
                    }
                }
            } else {
                if (!FeatureUtil.isFeatureEnabled("CENTRALISED_TECHNICIAN_MANAGEMENT")) {
                    FeatureUtil.enableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT");
                    isLicenseChanged = true;
                }
            }
            // Product features are reset and synced only when at least one switch actually
            // changed.
            if (isLicenseChanged) {
                FeatureUtil.resetProductFeatures();
                DBSyncHandler.synchronizeNow("Centralized Tech ADSFeatures Sync");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disable Captcha,SAML, TwoFactor and SmartCard
     *
     */
    public static void disableLogonSettings() {
        try {

            // Captcha is switched off only when its parameter exists. SAML, two-factor with its
            // secondary mode, and smart card are switched off only when currently enabled.
            if (CaptchaUtil.getCaptchaParam("SHOW_LOGIN_CAPTCHA") != null) {
                CaptchaUtil.setCaptchaParam("SHOW_LOGIN_CAPTCHA", "false");
            }
            if (SAMLIDPAuthHandler.isSAMLEnabled()) {
                SAMLIDPAuthHandler.setSAMLStatus(false);
            }
            if (ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
                ADSTwoFactorHandler.setTwoFactorConfigStatus(false);
                ADSTwoFactorHandler.disableTwoFactorSecondaryMode(false);
            }
            if (SmartCardHandler.isSmartCardEnabled()) {
                SmartCardHandler.enableDisableSmarCard(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To delete Admin Dashboard Layout
     *
     */
    public static void deleteAdminDashboardLayout() {
        try {
            // The layout id is read before the dashboard row is deleted, since that row is its
            // only source; the layout itself is deleted second.
            Criteria c = new Criteria(Column.getColumn("ADMPDashboard", "LOGIN_ID"), ADMIN_LOGIN_ID, 0);
            DataObject dataObj = getPersistence().get("ADMPDashboard", c);
            if (dataObj != null && !dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow("ADMPDashboard");
                Long layoutId = (Long) r.get("LAYOUT_ID");
                getPersistence().delete(c);
                c = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, 0);
                getPersistence().delete(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To revert the Limited Features.
     *
     */
    public static void revertLimitedFeatures() {
        try {
            // Undoes updateLimitedFeatures: it restores the admin's workflow rows, moves
            // limited-role mappings back to the super admin role, republishes affected logins,
            // re-enables the feature row and clears the flag. An error outside the inner try stops
            // the remaining steps.
            System.out.println("Reverting Limted Features");
            // The admin's workflow technician row, a requester role mapping for All Domains and
            // memberships in the four boards are added in one call.
            DataObject requesterObject = getPersistence().constructDataObject();
            Row row1 = new Row("ADSMWFTechnicians");
            row1.set("LOGIN_ID", ADMIN_LOGIN_ID);
            requesterObject.addRow(row1);

            Row row2 = new Row("ADMPRequesterRoleMapping");
            row2.set("LOGIN_ID", ADMIN_LOGIN_ID);
            row2.set("REQUESTER_ROLE_ID", SUPER_ADMIN_ROLE_ID);
            row2.set("DOMAIN_NAME", "All Domains");
            row2.set("USER_CREDENTIAL", "true");
            requesterObject.addRow(row2);
            Long[] boardIds = {WorkFlowUserHandler.REQUESTER_BOARD_ID, WorkFlowUserHandler.REVIEWER_BOARD_ID, WorkFlowUserHandler.APPROVER_BOARD_ID, WorkFlowUserHandler.EXECUTOR_BOARD_ID};

            for (Long boardId : boardIds) {
                Row boardRow = new Row(WorkFlowUserHandler.ADSM_BOARD_MEMBERS);
                boardRow.set("BOARD_ID", boardId);
                boardRow.set("LOGIN_ID", ADMIN_LOGIN_ID);
                requesterObject.addRow(boardRow);
            }
            getPersistence().add(requesterObject);

            // Every login on the limited admin role is moved back to SUPER_ADMIN_ROLE_ID.
            Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), DelegationUtil.ADMIN_LIMITED_ROLE_ID, 0);
            DataObject roleMappingDO = getPersistence().get("ADMPUsersRoleMapping", crit);
            Iterator iter = roleMappingDO.getRows("ADMPUsersRoleMapping");
            List<Long> loginIds = new ArrayList<Long>();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                row.set("ADMP_ROLE_ID", SUPER_ADMIN_ROLE_ID);
                roleMappingDO.updateRow(row);
                Long loginId = (Long) row.get("LOGIN_ID");
                // Distinct logins other than the admin are kept so their login rows can be
                // republished.
                if (!loginId.equals(DelegationUtil.ADMIN_LOGIN_ID) && !loginIds.contains(loginId)) {
                    loginIds.add(loginId);
                }
            }
            getPersistence().update(roleMappingDO);

            // Those login rows go through the DB-sync publisher and are recorded as one event.
            Publisher publisher = DBSyncModulesContainer.getPublisher();
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIds.toArray(new Long[loginIds.size()]), 8);
            Iterator loginRowIterator = getPersistence().get("AaaLogin", criteria).getRows("AaaLogin");
            while (loginRowIterator.hasNext()) {
                publisher.addRow((Row) loginRowIterator.next());
            }
            JSONObject event = publisher.getEventToPublish();
            DBSyncLogHandler.addEvent(event);

            // Failures in this block are printed and do not stop the revert.
            try {
                crit = new Criteria(Column.getColumn("ADSProducts", "TAG_NAME"), "ADMP", 0);
                DataObject products = CommonUtil.getPersistence().get("ADSProducts", crit);

                if (!products.isEmpty()) {
                    Long productId = (Long) products.getFirstRow("ADSProducts").get("PRODUCT_ID");
                    crit = new Criteria(Column.getColumn("ADSFeatures", "PRODUCT_ID"), productId, 0);
                    DataObject updateDO = getPersistence().constructDataObject();
                    Row featureRow = new Row("ADSFeatures");
                    featureRow.set("PRODUCT_ID", productId);
                    featureRow.set("FEATURE_NAME", "CENTRALIZED_NTLM_SSO");
                    featureRow.set("IS_ENABLED", "true");
                    featureRow.set("IS_DB_SYNC_ENABLED", "true");
                    updateDO.updateBlindly(featureRow);

                    getPersistence().update(updateDO);
                }
            } catch (Exception excep) {
                excep.printStackTrace();
            }

            // Clearing the flag before enableorDisableCentralisedTechnicianFeature matters,
            // because under license type T isLog360LimitedLicense reads it.
            crit = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "ADMP_LIMITED_FEATURE_UPDATE", 0);
            DataObject updateDataObject = CommonUtil.getPersistence().get("SystemParams", crit);
            if (!updateDataObject.isEmpty()) {
                Row row = updateDataObject.getRow("SystemParams");
                row.set("PARAM_VALUE", "false");
                updateDataObject.updateRow(row);
                getPersistence().update(updateDataObject);
            }
            // Publishes the limited role row with operation 3 through a freshly obtained
            // publisher.
            DBSyncLogHandler.addEvent(publishTechnicianRole(3, DelegationUtil.ADMIN_LIMITED_ROLE_ID, DBSyncModulesContainer.getPublisher()));
            enableorDisableCentralisedTechnicianFeature();
            System.out.println("successfully reverted the limited features");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To update did <did> to ADMP Promotion text
     *
     * @param did
     */
    public static void updateDidToADMPPromotion(String did) {
        try {
            // Replaces the <did> placeholder in the first HTML component of the advertisement
            // container. did is a regex replacement here, so a dollar sign or backslash in it is
            // read as a group reference or escape.
            DataObject contDO = CommonUtil.getPersistence().get("ADSLayoutContainers", new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"), new String[]{"ADMP_advertisement"}, 8));
            if (!contDO.isEmpty()) {
                Row cont = contDO.getFirstRow("ADSLayoutContainers");
                Long contId = (Long) cont.get("CONTAINER_ID");
                DataObject htmlDO = CommonUtil.getPersistence().get("ADMPHTMLComponent", new Criteria(Column.getColumn("ADMPHTMLComponent", "CONTAINER_ID"), contId, 0));
                // With no component row, html is null and the catch ends the method without an
                // update.
                Row html = htmlDO.getFirstRow("ADMPHTMLComponent");
                String data = (String) html.get("DATA");
                data = data.replaceAll("<did>", did);
                html.set("DATA", data);
                htmlDO.updateRow(html);
                getPersistence().update(htmlDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check if ADMP LIMITED FEATURES IS UPDATED
     *
     */
    public static boolean isADMPLimitedFeatureupdated() {
        // True only when ADMP_LIMITED_FEATURE_UPDATE is true, ignoring case. A missing row or null
        // value gives false.
        boolean isADMPFeatureupdated = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "ADMP_LIMITED_FEATURE_UPDATE", 0);
            DataObject datobject = getPersistence().get("SystemParams", criteria);
            Iterator iterator = datobject.getRows("SystemParams");
            if (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                String val = (String) r.get("PARAM_VALUE");
                if (val.equalsIgnoreCase("true")) {
                    isADMPFeatureupdated = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isADMPFeatureupdated;
    }

    /**
     * Get Did text from customerInfo.txt
     *
     * @return did
     *
     */
    public static String getDidTextFromCustomerInfo() {
        // Empty when the file is missing or holds no qualifying line.
        String did = "";
        try {
            String productHome = System.getProperty("product.home");
            if (productHome == null) {
                productHome = System.getProperty("server.home");
            }
            String fileName = productHome + File.separator + "blog" + File.separator + "customerInfo.txt";
            File file = new File(fileName);
            if (file.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String st;
                while ((st = br.readLine()) != null) {
                    // The last line that contains did and is longer than five characters wins, and
                    // its first four characters are dropped. Example: did=abc123 gives abc123.
                    if (st.contains("did") && st.length() > 5) {
                        did = st.substring(4, st.length());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return did;
    }

    /**
     * Limited when a did exists, unless it is a registered edition not licensed as Log360
     *
     * @return
     */
    public static boolean isLimited() {
        boolean isLimited = false;
        try {
            String did = CommonUtil.getDidTextFromCustomerInfo();
            if (did != null && !did.isEmpty()) {
                isLimited = true;
            }
            Boolean isRegisteredEdition = LicenseMgr.getInstance().isRegisteredEdition();
            String licProductName = LicenseMgr.getInstance().getLicenseProperty("LicenseDetails","LicensedProductName");
            // A registered edition stays limited only when its licensed product name is
            // "CalvoDex Log360", ignoring case. A missing product name is treated as another
            // product.
            if(isLimited && isRegisteredEdition && (licProductName == null || !licProductName.equalsIgnoreCase("CalvoDex Log360"))){
                isLimited = false;
            }    
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isLimited;
    }

    /**
     * Check License in log360 and erp.
     *
     */
    public static boolean isLog360LimitedLicense() {
    	// Under license type "T", the stored ADMP_LIMITED_FEATURE_UPDATE flag decides. Otherwise
    	// the licensed product name must equal "CalvoDex Log360" with exact case.
    	if(LicenseMgr.getLicenseType().equals("T")){
             return isADMPLimitedFeatureupdated();
            }
        return (LicenseMgr.getInstance().getLicenseProperty("LicenseDetails","LicensedProductName") != null && LicenseMgr.getInstance().getLicenseProperty("LicenseDetails","LicensedProductName").equals("CalvoDex Log360"));
    }

    /**
     * Check if limit has exceeded for log360 and erp with custom counts.
     *
     */
    public static boolean isLog360LimitedLicenseLimitExceeded() {
        // True only under a limited license when the help-desk user count exceeds the allowed
        // technician count.
        if (isLog360LimitedLicense()) {
            return (HelpdeskUtil.getADMPUsersCount() > getLog360LimitedLicenseTechniciansCount());
        }
        return false;
    }

    /**
     * get count of technician allowed in log360 and erp with custom counts.
     */
    public static int getLog360LimitedLicenseTechniciansCount() {
    	
        // The allowed count is at least 25. The component entry is parsed from its JSON string,
        // and a NumberOfUsers above 25 replaces the floor. Example: 40 gives 40 and 10 gives 25. A
        // non-numeric value throws to the caller.
        JSONObject componentDetails = LicenseManager.getComponentDetails();
        if (componentDetails.has("Log360")) {
            JSONObject licenseDetail = new JSONObject(componentDetails.getString("Log360"));
            if (licenseDetail.has("NumberOfUsers")) {
                int userCount = Integer.parseInt(licenseDetail.getString("NumberOfUsers"));
                if (userCount > 25) {
                    return userCount;
                }
            }
        }
        
        return 25;
    }
    
    /*
     Check if the product is integrated
     */
    public static boolean isAD360Integrated(){
        // When the first named product is integrated but its dashboard API URL cannot be resolved,
        // the answer is false. Otherwise the answer is whether the second named product is
        // integrated.
        if(com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated("CalvoDex ADAudit Plus")){
            try{
            RestAPIUtil.getAPIURL("CalvoDex ADAudit Plus","LOAD_DASHBOARD_CONTAINERS");
            }catch(Exception e){
                return false;
            }
        }
        return com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated("CalvoDex AD360");
    }

    /**
     * SDP add-on license check; always false.
     *
     */
    public static boolean isSDPAddOnLicense() {
        boolean isSDPAddOnLicense = false;
        return isSDPAddOnLicense;
    }

    /**
     * Check if ADMP Technician is available or not
     */
    public static boolean isAdmpTechAvailable() {
        boolean isAdmpTechAvailable = false;
        Long count = 0l;
        try {
            // When isSDPModuleLicensed is false, technicians are always available.
            boolean isSdpAddon = LicenseMgr.getInstance().isSDPModuleLicensed();
            if (isSdpAddon) {
                String noOfUsers = LicenseMgr.getInstance().getLicenseProperty("HelpDeskUsers", "NumberOfUsers");
                if (noOfUsers != null && !noOfUsers.equals("")) {
                    // With that module licensed, unlimited or a positive user count means
                    // available, and zero means available only when ADPrivileged is true. An
                    // empty, missing or negative value means not available, and a non-numeric
                    // value is caught and also gives false.
                    if (noOfUsers.equalsIgnoreCase("unlimited")) {
                        isAdmpTechAvailable = true;
                    } else {
                        count = Long.parseLong(noOfUsers);
                        if (count > 0) {
                            isAdmpTechAvailable = true;
                        } else if (count == 0) {
                            isAdmpTechAvailable = false;
                            String aDPrivileged = LicenseMgr.getInstance().getLicenseProperty("ServiceDeskUsers", "ADPrivileged");
                            if (aDPrivileged != null && aDPrivileged.equalsIgnoreCase("true")) {
                                isAdmpTechAvailable = true;
                            }
                        }
                    }
                }
            } else {
                isAdmpTechAvailable = true;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAdmpTechAvailable;
    }
    
    /**
     * Check if GDPR is Enabled or not
     */
    public static boolean isGDPRComplianceEnabled() {
        boolean isGDPRComplianceEnabled = false;
        try {
            // false if the privacy handler throws.
            isGDPRComplianceEnabled = PrivacyHandler.getInstance().isPrivacyEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isGDPRComplianceEnabled;
    }

    public static boolean isProxyConfigured() {
        boolean isProxyConfigured = false;
        // Any non-empty proxy settings object counts as configured.
        final JSONObject proxySettings = ProxyHandler.getProxySettings();
        isProxyConfigured = proxySettings.length() > 0;
        return isProxyConfigured;
    }

    /**
     * Check if anonymization is Enabled or not
     */
    public static boolean isAnonymizationEnabled() {
        boolean isAnonymizationEnabled = false;
        try {
            isAnonymizationEnabled = PrivacyHandler.getInstance().isAnonymizePIIEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAnonymizationEnabled;
    }
    
    public static String getMaskValue() {
        return CommonUtil.getMaskedValue("", "MASK");
    }
    
    public static String getMaskedValue(Object obj,String type) {
        return CommonUtil.getMaskedValue(obj, type, null);
    }
    
    public static String getMaskedValue(Object obj,String type,Integer offset){
        // A new handler is created on each call, and a null offset is passed through unchanged.
        CustomPiiValueHandler piiHandler = new CustomPiiValueHandler(); 
        return piiHandler.getMaskedValue(obj, type, offset);
    }

    /**
     * To Get the Attributes Modified Name and Values for UTC Auditing
     *
     * @param statusMap
     * @param auditDetails
     */
    public static void getAttributeModified(HashMap statusMap, ArrayList auditDetails, AdventNetResourceBundle rb) {
        // Turns each status entry into an ATTRIB_LDAP_NAME and ATTRIB_VALUE pair appended to
        // auditDetails. Three policy actions, recognized by their localized names, get friendly
        // names, and when the value contains the localized success text it becomes a localized
        // outcome. A null key or value throws.
        Iterator policyIterator = statusMap.entrySet().iterator();
        while (policyIterator.hasNext()) {
            Map.Entry mapElement = (Map.Entry) policyIterator.next();
            String attribName = mapElement.getKey().toString();
            String attribValue = mapElement.getValue().toString();
            Properties props = new Properties();
            if (attribName.contains(rb.getString("admp.admin.custom_settgs.dis_policy.disable_litigation_hold"))) {
                props.put("name", rb.getString("admp.common.text.litigation_hold"));
                if (attribValue.contains(rb.getString("admp.common.text.success"))) {
                    props.put("value", rb.getString("admp.mgmt.common.text.disabled"));
                }
            } else if (attribName.contains(rb.getString("admp.admin.custom_settgs.dis_policy.convert_O365_mailbox_to_shared_mailbox"))) {
                props.put("name", rb.getString("admp.admin.custom_settgs.dis_policy.o365_mailbox_type"));
                if (attribValue.contains(rb.getString("admp.common.text.success"))) {
                    props.put("value", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.o365_sharedmailboxes"));
                }
            } else if (attribName.contains(rb.getString("admp.admin.custom_settgs.dis_policy.remove_from_all_o365_groups"))) {
                props.put("name", rb.getString("admp.admin.custom_settgs.dis_policy.o365_group_membership"));
                if (attribValue.contains(rb.getString("admp.common.text.success"))) {
                    props.put("value", rb.getString("admp.admin.custom_settgs.dis_policy.removed_user_from_all_o365_groups"));
                }
            } else {
                props.put("name", attribName);
                props.put("value", attribValue);
            }
            // A value without the success text is kept raw, replacing any friendly outcome, so
            // failures show their original message.
            if (!attribValue.contains(rb.getString("admp.common.text.success"))) {
                props.put("value", attribValue);
            }
            Properties pNew = new Properties();
            pNew.put("ATTRIB_LDAP_NAME", props.get("name"));
            pNew.put("ATTRIB_VALUE", props.get("value"));
            auditDetails.add(pNew);
        }
    }

    /**
     *
     * @param anonyHash contains LoginId and the anonymous name to set
     */
    public static boolean anonymizeTechName(Hashtable<Long, String> anonyHash) {
        // An empty map returns true. For each login id, six audit tables are rewritten in separate
        // try blocks, so one failing table does not stop the others; any failure, including the
        // notification history call, makes the result false.
        boolean status = Boolean.TRUE;
        for (Long techId : anonyHash.keySet()) {
            String anonymousName = anonyHash.get(techId);
            try {
                // anonymize TECHNICIAN_NAME in ADSMAuditDetails
                Criteria criteria1 = new Criteria(Column.getColumn("ADSMAuditDetails", "LOGIN_ID"), techId, 0);
                DataObject dataObj1 = CommonUtil.getPersistence().get("ADSMAuditDetails", criteria1);
                Iterator itr1 = dataObj1.getRows("ADSMAuditDetails");
                while (itr1.hasNext()) {
                    Row r = (Row) itr1.next();
                    r.set("TECHNICIAN_NAME", anonymousName);
                    dataObj1.updateRow(r);
                }
                CommonUtil.getPersistence().update(dataObj1);
            } catch (Exception e) {
                e.printStackTrace();
                status = Boolean.FALSE;
            }
            try {
                // anonymize TECHNICIAN_NAME in ADSMAdminAuditDetails
                Criteria criteria2 = new Criteria(Column.getColumn("ADSMAdminAuditDetails", "TECHNICIAN_LOGIN_ID"), techId, 0);
                DataObject dataObj2 = CommonUtil.getPersistence().get("ADSMAdminAuditDetails", criteria2);
                Iterator itr2 = dataObj2.getRows("ADSMAdminAuditDetails");
                while (itr2.hasNext()) {
                    Row r = (Row) itr2.next();
                    r.set("TECHNICIAN_NAME", anonymousName);
                    dataObj2.updateRow(r);
                }
                CommonUtil.getPersistence().update(dataObj2);
            } catch (Exception e) {
                e.printStackTrace();
                status = Boolean.FALSE;
            }
            try {
                // anonymize OBJECT_NAME in ADSMAdminAuditDetails
                Criteria criteria3 = new Criteria(Column.getColumn("ADSMAdminAuditDetails", "OBJECT_ID"), techId, 0);
                criteria3 = criteria3.and(new Criteria(Column.getColumn("ADSMAdminAuditDetails", "CATEGORY_ID"), DelegationUtil.HELP_DESK_TECHNICIAN_CATEGORY_ID, 0));
                DataObject dataObj3 = CommonUtil.getPersistence().get("ADSMAdminAuditDetails", criteria3);
                Iterator itr3 = dataObj3.getRows("ADSMAdminAuditDetails");
                while (itr3.hasNext()) {
                    Row r = (Row) itr3.next();
                    r.set("OBJECT_NAME", anonymousName);
                    dataObj3.updateRow(r);
                }
                CommonUtil.getPersistence().update(dataObj3);
            } catch (Exception e) {
                e.printStackTrace();
                status = Boolean.FALSE;
            }
            try {
                // anonymize MODIFIER_NAME in ADSMREQUESTWORKFLOWDETAILS
                Criteria criteria4 = new Criteria(Column.getColumn("ADSMREQUESTWORKFLOWDETAILS", "MODIFIER"), techId, 0);
                DataObject dataObj4 = CommonUtil.getPersistence().get("ADSMREQUESTWORKFLOWDETAILS", criteria4);
                Iterator itr4 = dataObj4.getRows("ADSMREQUESTWORKFLOWDETAILS");
                while (itr4.hasNext()) {
                    Row r = (Row) itr4.next();
                    r.set("MODIFIER_NAME", anonymousName);
                    dataObj4.updateRow(r);
                }
                CommonUtil.getPersistence().update(dataObj4);
            } catch (Exception e) {
                e.printStackTrace();
                status = Boolean.FALSE;
            }
            try {
                // anonymize TECHNICIAN_NAME in ADSMImportExportAudit
                Criteria criteria5 = new Criteria(Column.getColumn("ADSMImportExportAudit", "LOGIN_ID"), techId, 0);
                DataObject dataObj5 = CommonUtil.getPersistence().get("ADSMImportExportAudit", criteria5);
                Iterator itr5 = dataObj5.getRows("ADSMImportExportAudit");
                while (itr5.hasNext()) {
                    Row r = (Row) itr5.next();
                    r.set("TECHNICIAN_NAME", anonymousName);
                    dataObj5.updateRow(r);
                }
                CommonUtil.getPersistence().update(dataObj5);
            } catch (Exception e) {
                e.printStackTrace();
                status = Boolean.FALSE;
            }
            try {
                // anonymize NAME in the workflow comment table
                Criteria criteria6 = new Criteria(Column.getColumn(WFRuleConstants.ADSMWorkFlowComment, "LOGIN_ID"), techId, 0);
                DataObject dataObj6 = CommonUtil.getPersistence().get(WFRuleConstants.ADSMWorkFlowComment, criteria6);
                Iterator itr6 = dataObj6.getRows(WFRuleConstants.ADSMWorkFlowComment);
                while (itr6.hasNext()) {
                    Row r = (Row) itr6.next();
                    r.set("NAME", anonymousName);
                    dataObj6.updateRow(r);
                }
                CommonUtil.getPersistence().update(dataObj6);
            } catch (Exception e) {
                e.printStackTrace();
                status = Boolean.FALSE;
            }
            // The notification history result is ANDed into the overall status.
            status &= NotificationHistoryAuditUtil.anonymizeTechName(techId, anonymousName);
        }
        return status;
    }

    /**
     * To create string values of a particular column in a DataObject joined
     * by the delimiter
     *
     * @param obj
     * @param tableName
     * @param columnName
     * @param delimiter
     * @return
     */
    public static String getValues(DataObject obj, String tableName, String columnName, String delimiter) {
        // Joins the non-empty string forms of one column across all rows. Example: values a, null,
        // empty and b with delimiter , give a,b.
        StringBuilder result = new StringBuilder();
        try {
            Iterator ite = obj.getRows(tableName);
            while (ite.hasNext()) {
                Row data = (Row) ite.next();
                Object rawValue = data.get(columnName);
                String value = rawValue != null ? rawValue.toString() : null;
                if (value != null && !value.equals("")) {
                    // The delimiter goes before every value except the first, so there is never a
                    // trailing delimiter.
                    if (result.length() > 0) {
                        result.append(delimiter);
                    }
                    result.append(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     *
     * @param host
     * @param port Installing Certificates into JRE
     * @throws Exception
     */
    public static void installCertificateToKeyStore(String host, int port) throws Exception {
        // With no alias, the host name becomes the alias prefix.
        installCertificateToKeyStore(host, port, null);
    }

    public static void installCertificateToKeyStore(String host, int port, String aliasName) throws Exception {
        // Existing entries under the same aliases are removed before the new ones are set.
        installCertificateToKeyStore(host, port, aliasName, true);
    }

    public static void installCertificateToKeyStore(String host, int port, String aliasName, boolean isRemoveAlreadyAdded) throws Exception {
        // No passphrase given, so the built-in default is used.
        installCertificateToKeyStore(host, port, aliasName, isRemoveAlreadyAdded, null);
    }

    /**
     * Connects to host:port, captures the certificate chain the server sends, and stores every
     * certificate of it in the JRE's jssecacerts under server.dir. Failures are printed and not
     * rethrown.
     */
    public static void installCertificateToKeyStore(String host, int port, String aliasName, boolean isRemoveAlreadyAdded, String keystorePass) throws Exception {
        try {
            if (keystorePass == null) {
                keystorePass = "changeit";
            }
            char[] passphrase = keystorePass.toCharArray();
            // jssecacerts is loaded when present, otherwise cacerts. The result is always written
            // to jssecacerts, so the first run copies the cacerts entries into a new jssecacerts.
            final File dir = new File(System.getProperty("server.dir") + File.separator + "jre\\lib\\security");
            File file = new File(dir, "jssecacerts");
            if (file.isFile() == false) {
                file = new File(dir, "cacerts");
            }
            logger.log(Level.INFO,"Loading KeyStore " + file.getPath() + "...");
            InputStream in = new FileInputStream(file);
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(in, passphrase);
            in.close();
            SSLContext context = SSLContext.getInstance("TLS");
            // The trust manager records the chain it is shown, which is how the chain is available
            // even when validation fails.
            ADSTrustManager adsTrustManager = TrustStoreUtil.getADSTrustManager(ks);
            context.init(null, new TrustManager[]{adsTrustManager}, null);
            SSLSocketFactory factory = context.getSocketFactory();
            logger.log(Level.INFO,"Opening connection to " + host + ":" + port + "...");
            SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
            // Reads on the socket wait at most 10000 milliseconds.
            socket.setSoTimeout(10000);
            try {
                logger.log(Level.INFO,"Starting SSL handshake...");
                socket.startHandshake();
                socket.close();
                logger.log(Level.INFO,"No errors, certificate is already trusted");
            } catch (SSLException e) {
                e.printStackTrace();
            }
            // Without a recorded chain nothing is written.
            X509Certificate[] chain = adsTrustManager.chain;
            if (chain == null) {
                logger.log(Level.INFO,"Could not obtain server certificate chain");
                return;
            }
            final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            logger.log(Level.INFO,"Server sent " + chain.length + " certificate(s):");
            if (aliasName == null) {
                aliasName = host;
            }
            for (int i = 0; i < chain.length; i++) {
                X509Certificate cert = chain[i];
                // Aliases are numbered from 1 along the chain. Example: alias ldap with two
                // certificates gives ldap-1 and ldap-2.
                String alias = aliasName + "-" + (i + 1);
                if (isRemoveAlreadyAdded && ks.containsAlias(alias)) {
                    ks.deleteEntry(alias);
                }
                ks.setCertificateEntry(alias, cert);
            }
            // Written to jssecacerts in the same folder with the same passphrase used for loading.
            OutputStream out = new FileOutputStream(dir + "\\jssecacerts");
            ks.store(out, passphrase);
            out.close();
            logger.log(Level.INFO,"Added " + chain.length + " certificate to keystore '" + file.getPath() + "' with alias '" + aliasName + "'");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * To Encrypt the String.
     *
     * @param plainText
     * @return String
     */
    public static String encrypt(String plainText) {
        // The AES256: prefix marks the format, so decrypt can tell these values apart from others.
        EnDecryptAES256Impl enDecrypt= new EnDecryptAES256Impl();
        return  "AES256:" + enDecrypt.encrypt(plainText);
    }

    /**
     * To Decrypt the String.
     *
     * @param cipherText
     * @return String
     */
    public static String decrypt(String cipherText) {
        // Prefixed text is AES-decrypted after its first prefix is removed; anything else goes to
        // the DES decryptor. A null input throws.
        if(cipherText.startsWith("AES256:")) {
            cipherText = cipherText.replaceFirst("AES256:", "");
            EnDecryptAES256Impl enDecrypt= new EnDecryptAES256Impl();
            return enDecrypt.decrypt(cipherText);
        } else {
            DESEnDecrypt desEnDecrypt= new DESEnDecrypt();
            return desEnDecrypt.decrypt(cipherText);
        }
    }

    /**
     * To get name for an ID.
     *
     * @param id
     * @param domainName
     * @param isSID
     * @return String
     */
    public static String getNameFromID(String id, String domainName, boolean isSID) {
        String name = "";
        try {
            // tables[i] pairs with columns[i], the column holding the name for that table.
            String[] tables = {"ADSMUserGeneralDetails", "ADSMGroupGeneralDetails", "ADSMComputerGeneralDetails", "ADSMContactGeneralDetails"};
            String[] columns = {"FULL_NAME", "GROUP_NAME", "COMPUTER_NAME", "FULL_NAME"};
            String columnName = "OBJECT_GUID";
            // The id is matched on OBJECT_GUID, or on SID_STRING when isSID is set.
            if (isSID) {
                columnName = "SID_STRING";
            }
            for (int i = 0; i < tables.length; i++) {
                Criteria crit = new Criteria(Column.getColumn(tables[i], columnName), id, 0);
                crit = crit.and(new Criteria(Column.getColumn(tables[i], "DOMAIN_NAME"), domainName, 0));
                crit = crit.and(new Criteria(Column.getColumn(tables[i], "IS_DELETED"), Integer.valueOf(1), 0));
                // Contacts are skipped in SID lookups. The first table with a match supplies the
                // name, and no match gives an empty string.
                if (!isSID || !tables[i].equalsIgnoreCase("ADSMContactGeneralDetails")) {
                    final DataObject dataObj = CommonUtil.getPersistence().get(tables[i], crit);
                    if (dataObj != null && !dataObj.isEmpty()) {
                        Row r = dataObj.getFirstRow(tables[i]);
                        name = (String) r.get(columns[i]);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Method to get List of SID from list of DN
     *
     * @param ArrayList dNList
     * @return ArrayList sIDList
     */
    public static ArrayList<String> getSIDListFromDNList(ArrayList<String> dNList) {
        ArrayList<String> sIDList = new ArrayList<String>();
        // DNs are grouped by the domain derived from each DN, so one query runs per domain SID
        // table instead of one per DN.
        HashMap<String, ArrayList<String>> domainsVsObject = new HashMap<String, ArrayList<String>>();
        if (dNList != null) {
            try {
                for (String dn : dNList) {
                    String domainName = DomainUtil.getDomainNamefromDN(dn);
                    // The first DN of a domain creates its list, and later DNs of that domain are
                    // appended.
                    if (!domainsVsObject.isEmpty() && domainsVsObject.get(domainName) != null) {
                        domainsVsObject.get(domainName).add(dn);
                    } else {
                        ArrayList<String> memberList = new ArrayList<String>();
                        memberList.add(dn);
                        domainsVsObject.put(domainName, memberList);
                    }
                }

                for (Map.Entry<String, ArrayList<String>> domain : domainsVsObject.entrySet()) {
                    String tableName = CommonUtil.getSIDTableName(domain.getKey());
                    // All DNs of a domain are matched against DN_STRING in one criterion. DNs with
                    // no row are absent from the result, and the result order follows map
                    // iteration, not the input.
                    Criteria criteria = new Criteria(Column.getColumn(tableName, "DN_STRING"), StrUtil.getStringArray(domain.getValue()), 8);
                    DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
                    if (!dataObject.isEmpty()) {
                        Iterator iterator = dataObject.getRows(tableName);
                        while (iterator.hasNext()) {
                            Row row = (Row) iterator.next();
                            sIDList.add((String) row.get("SID_STRING"));
                        }
                    }
                }
            } catch (Exception e) {
               e.printStackTrace();
            }
        }
        return sIDList;
    }

    public static Boolean isValidGuid(String guid) {
        Boolean isValidGuid = Boolean.FALSE;
        // Accepts 8-4-4-4-12 hex groups in either case, with an optional brace at each end, each
        // brace optional on its own. Example: {01234567-89ab-cdef-0123-456789abcdef} is valid with
        // or without braces. A null guid throws.
        String pattern = "^[{]?[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}[}]?$";
        if (Pattern.matches(pattern, guid)) {
            isValidGuid = Boolean.TRUE;
        }
        return isValidGuid;
    }

    public static boolean isUrlValid(String url) {
        try {
            final URL obj = new URL(url);
            obj.toURI();
        } catch (MalformedURLException e) {
            return Boolean.FALSE;
        } catch (URISyntaxException e1) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public static boolean isNumeric(String inputData) {
        // Optional sign, digits, and an optional fraction with at least one digit. Example: -12.5
        // and +7 match, while 1., .5 and 1e3 do not. A null input throws.
        return inputData.matches("[-+]?\\d+(\\.\\d+)?");
    }

    /**
     * check if file name is valid or not
     *
     * @param String name
     * @return boolean isValidName
     */
    public static boolean isValidFileName(String name) throws Exception {
        boolean isValidName = false;
        // Only letters, digits, dot, underscore, space and hyphen are allowed, and the name may
        // not be exactly two dots. A null name is caught and gives false.
        String customNamePattern = "^[a-zA-Z0-9._ -]+$";
        try {
            if (Pattern.matches(customNamePattern, name) && !name.equals("..")) {
                isValidName = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValidName;
    }

    /**
     * check if storage path is valid or not
     *
     * @param String storagePathName
     * @return boolean isValidName
     */
    public static boolean isValidStoragePath(String storagePathName) throws Exception {
        return isValidStoragePath(storagePathName, null);
    }

    /**
     * check if storage path is valid or not
     *
     * @param String storagePathName
     * @return boolean isValidName
     */
    public static boolean isValidStoragePath(String storagePathName, String reportName) throws Exception {
        boolean isValidPathName = false;
        // Accepts a drive letter with a colon, or a leading backslash, followed by
        // backslash-separated parts. No part may contain reserved or control characters, or start
        // or end with a dot or space. Example: C:\reports\daily is valid, reports\daily is not.
        String customNamePattern = "^(?:[A-Za-z]\\:|\\\\)(\\\\[^\"*\\/:|<>\\\\.\\x00-\\x20]([^\"*\\/:|<>\\\\\\x00-\\x1F]*?[^\"*\\/:|<>\\\\.\\x00-\\x20])??)*?[\\\\\\/]?$";
        try {
            // A path into a fixed web asset folder of the installation is refused when reportName
            // is null or assets.
            if (Pattern.matches(customNamePattern, storagePathName) && !((reportName == null || reportName.equals("assets")) && storagePathName.contains("ADManager Plus\\webapps\\adsm\\emberapp\\engines-dist"))) {
                isValidPathName = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValidPathName;
    }

    /**
     * To get powershell escaped string value for field values
     *
     * @param fieldValue
     * @return String - escaped input value
     */
    public static String getPowerShellEscapedValue(String fieldValue) {
        // The backtick, PowerShell's escape character, is doubled first so the backticks added
        // next are not doubled again. Each other listed character, including the typographic
        // quotes, then gets a backtick prefix. Example: a$b gives a`$b.
        return fieldValue.replace("`", "``").replace("\"", "`\"").replace("$", "`$")
                .replace("&", "`&").replace("'", "`'").replace(";", "`;")
                .replace("#", "`#").replace("|", "`|").replace("{", "`{")
                .replace("}", "`}").replace("“", "`“").replace("”", "`”").replace("„", "`„");
    }

    /**
     * To check if baseArrayList contains match. irrespective of string case
     *
     * @param baseArrayList
     * @param match
     * @return boolean
     */
    public static boolean containsIgnoreCaseArrayList(ArrayList<String> baseArrayList, String match) {
        // A null match returns false; a null element in the list throws.
        for (int i = 0; i < baseArrayList.size(); i++) {
            if (baseArrayList.get(i).equalsIgnoreCase(match)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares two JSONArray
     *
     * @param list1
     * @param list2
     * @return boolean value
     */
    public static boolean isDiffJSONArray(JSONArray list1, JSONArray list2) {
        try {
            // Returns false when either array cannot be converted.
            return isDiffList(FcJSONUtility.getJsonArrayAsList(list1), FcJSONUtility.getJsonArrayAsList(list2));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * To get 'automation name' having particular format from the automation
     * table.
     *
     * @param formatId
     * @return ArrayList
     */
    public static ArrayList<String> checkAutomationNamingFormat(Long formatId) {
        ArrayList<String> autoNames = new ArrayList<String>();
        try {
            // Finds automations whose action inputs hold this format id, joining through request
            // actions and their single-input and multi-input rows.
            final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
            String formatValue = Long.toString(formatId);
            Criteria criteria = new Criteria(Column.getColumn("AutoReqActionMultiInputDetails", "CLIENT_VALUE"), formatValue,
                    0);
            criteria = criteria.and(new Criteria(Column.getColumn("AutoReqActionMultiInputDetails", "SERVER_VALUE"), "mailFormatValue", 0));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATION_NAME"));
            query.addJoin(new Join("ADSMAutomation", "ADSMAutomationRequestActions", new String[]{"AUTOMATION_ID"},
                    new String[]{"AUTOMATION_ID"}, 2));
            query.addJoin(new Join("ADSMAutomationRequestActions", "AutoReqActionInputDetails", new String[]{"AUTO_REQACTION_DETAILS_ID"},
                    new String[]{"AUTO_REQACTION_DETAILS_ID"}, 2));
            query.addJoin(new Join("AutoReqActionInputDetails", "AutoReqActionMultiInputDetails", new String[]{"ACTION_SINGLE_INPUT_ID"},
                    new String[]{"ACTION_SINGLE_INPUT_ID"}, 2));
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                final Iterator it = dataObj.getRows("ADSMAutomation");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    // A null AUTOMATION_NAME throws, and the names found so far are returned.
                    autoNames.add(r.get("AUTOMATION_NAME").toString());
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return autoNames;
    }

    /**
     * Checks whether the field name is one of the photo attributes.
     *
     *
     */
    public static boolean isUserPhoto(String fieldName) {
        boolean result = false;
        try {
            // Case-insensitive check against five fixed attribute names; null gives false through
            // the catch.
            if (fieldName.equalsIgnoreCase("thumbnailPhoto") || fieldName.equalsIgnoreCase("thumbnailLogo")
                    || fieldName.equalsIgnoreCase("photo") || fieldName.equalsIgnoreCase("exchangePhoto") || fieldName.equalsIgnoreCase("jpegPhoto")) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Update product version
     */
    public static void updateProductVersion() {
        try {
            // Runs only while UPDATE_PRODUCT_VERSION is TRUE. The flag becomes FALSE only after
            // the registry write succeeds, so a failed write is tried again on the next call.
            if (canUpdateProductVersion()) {
                String productVersion = getProductVersion();
                if (productVersion != null && !productVersion.isEmpty()) {
                    NativeException ne = new NativeException();
                    // Writes DisplayVersion of a fixed uninstall registry key through PowerShell,
                    // with the product version inside double quotes.
                    String proxyCommand = "Set-ItemProperty -Path \"HKLM:\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{CC00BC3F-40AE-49A7-BA63-FE2F93D20585}\" -Name \"DisplayVersion\" -Value \"" + productVersion + "\"";
                    PSNativeHandler.execPSCommand(proxyCommand, ne);
                    // Errors reported by the native handler are raised as an exception, so the
                    // flag is not reset.
                    if (ne.getErrorMessage() != null) {
                        throw new Exception(ne.getErrorMessage().toString());
                    }
                    ADSMPersUtil.updateSyMParameter("UPDATE_PRODUCT_VERSION", "FALSE");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checking whether productVersion to be updated
     */
    private static boolean canUpdateProductVersion() {
        boolean result = false;
        try {
            String value = ADSMPersUtil.getSyMParameter("UPDATE_PRODUCT_VERSION");
            if (value != null && !value.isEmpty()) {
                result = value.equalsIgnoreCase("TRUE");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getKeyFromValue(Map hm, Object value) {
        // Returns the key of the first entry, in the map's iteration order, whose value equals
        // value, or null if none does. A null value stored in the map throws.
        for (Object o : hm.keySet()) {
            if (hm.get(o).equals(value)) {
                return o.toString();
            }
        }
        return null;
    }

    public static void updateRiskIntervalsForCategory(Integer interval) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSMRiskSubCategory");
            // No criteria are set, so every row gets the new interval.
            updateQuery.setUpdateColumn("SCHEDULE_INTERVAL", interval);
            getPersistence().update(updateQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static String getServername(String host) {
        // COMPUTERNAME is preferred, then HOSTNAME; the argument is returned only when neither is
        // set.
        Map<String, String> env = System.getenv();
        if (env.containsKey("COMPUTERNAME")) {
            host = env.get("COMPUTERNAME");
        } else if (env.containsKey("HOSTNAME")) {
            host = env.get("HOSTNAME");
        }
        return host;
    }

    /**
     * Method to get the DCs of a domain sorted by operating system, highest first
     * @param domainName
     * @return 
     */
    
    public static ArrayList<String> getHighestVersionDC(String domainName){
        try{
            // Returns an empty list when the domain has no controllers and null when the query
            // fails.
            ArrayList<String> highestVersionDCList = new ArrayList<String>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMDCConfiguration"));
            sq.addSelectColumn(Column.getColumn("ADSMDCConfiguration","DOMAIN_CONTROLLER_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMDCConfiguration","DOMAIN_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMDCConfiguration","DOMAIN_CONTROLLER_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMDCConfiguration","OPERATING_SYSTEM"));
            final Criteria crit = new Criteria(Column.getColumn("ADSMDCConfiguration", "DOMAIN_NAME"), domainName, 0);
            sq.setCriteria(crit);
            // OPERATING_SYSTEM is sorted descending as stored text, so the order follows string
            // comparison.
            sq.addSortColumn(new SortColumn(Column.getColumn("ADSMDCConfiguration","OPERATING_SYSTEM"),false));
            final DataObject domainControllersDataObj = CommonUtil.getCachedPersistence().get(sq);
            if (!domainControllersDataObj.isEmpty()) {
                final Iterator iterator = domainControllersDataObj.getRows("ADSMDCConfiguration");
                while (iterator.hasNext()) {
                    final Row row = (Row) iterator.next();
                    highestVersionDCList.add((String)row.get("DOMAIN_CONTROLLER_NAME"));
                }
            }
            return highestVersionDCList;
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Removes the trailing delimiter
     *
     * @param data given data
     * @param delimiter given delimiter
     * @return given data by removing the trailing delimiter
     */
    public static String removeTrailingDelimiter(String data, String delimiter) {
        // Removes at most one trailing delimiter. Example: a,b, gives a,b and a,, gives a,.
        if (data.endsWith(delimiter)) {
            data = data.substring(0, data.length() - delimiter.length());
        }
        return data;
    }
    /**
     * To add or remove share options
     * @param domain 
     * @param loginId
     * @param shareName
     * @param path
     * @param userName
     * @param shouldAddPermission
     * @return 
     */
    public static String addOrRemoveFolderShareWithPermissions(String domain, Long loginId, String shareName, String path, String userName, boolean shouldAddPermission) {
        String result = "";
        try {
            // Builds one PowerShell script, runs it remotely against the domain and returns its
            // output. A null output becomes a fixed error key, and an exception becomes its
            // message.
            String cmd = "[Threading.Thread]::CurrentThread.CurrentUICulture = 'en-US';";
            // single quotes are doubled to stay inside the single-quoted PowerShell literals
            cmd += "$path = '" + path.replace("'", "''") + "';";
            cmd += "$shareName = '" + shareName.replace("'", "''") + "';";
            // A null or empty userName grants or removes access for Everyone.
            if (userName != null && !userName.isEmpty()) {
                cmd += "$userName = '" + userName.replace("'", "''") + "';";
            } else {
                cmd += "$userName = 'Everyone';";
            }
            cmd += "$acl = Get-Acl $path;";
            // The same rule, full control inherited by child containers and objects, is used both
            // to grant and to remove access.
            cmd += "$accessrule = New-Object system.security.AccessControl.FileSystemAccessRule($userName, 'FullControl', 'ContainerInherit, ObjectInherit', 'None', 'Allow');";
            cmd += "try {";
            // Adding sets the folder ACL, creates the share and grants full share access. Removing
            // removes all matching access rules, applies the ACL and removes the share.
            if (shouldAddPermission) {
                cmd += "$acl.SetAccessRule($accessrule);";
                cmd += "Set-Acl -Path $path -AclObject $acl;";
                cmd += "New-SmbShare $shareName -Path $path;";
                cmd += "Grant-SmbShareAccess -Name $shareName -AccountName $userName -AccessRight Full -Confirm:$false;";
            } else {
                cmd += "$acl.RemoveAccessRuleAll($accessrule);";
                cmd += "Set-Acl -Path $path -AclObject $acl;";
                cmd += "Remove-SmbShare -Name $shareName -Confirm:$false;";
            }
            // The finally block removes the script variables whether or not the commands succeed.
            cmd += "} finally {Remove-Variable shareName; Remove-Variable userName; Remove-Variable path; Remove-Variable acl; Remove-Variable accessrule;};";
            result = ADHandlerGPO.executeRemotePowerShellCommands(domain, loginId, cmd);
            if (result == null) {
                result = "community.common.error_message";
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = e.getMessage();
        }
        return result;
    }

    /**
     * To get Site's GUID from Forest Sites table.
     *
     * @param filterGuids
     * @return ArrayList
     */
    public static ArrayList<String> getSiteGuidList(ArrayList<String> filterGuids) {
        // Returns those OBJECT_GUIDs from filterGuids that exist in the forest sites table. A null
        // filter is caught and gives an empty list.
        ArrayList<String> siteGuidList = new ArrayList<String>();
        try {
            final String tableName = "ADSMForestSites";
            final SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            final Criteria criteria = new Criteria(Column.getColumn("ADSMForestSites", "OBJECT_GUID"), filterGuids.toArray(), 8);
            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn(tableName,"SITE_DN"));
            sq.addSelectColumn(Column.getColumn(tableName,"FOREST_ID"));
            sq.addSelectColumn(Column.getColumn(tableName,"OBJECT_GUID"));
            final DataObject dataObj = CommonUtil.getPersistence().get(sq);
            final Iterator it = dataObj.getRows(tableName);
            while (it.hasNext()) {
                final Row r = (Row) it.next();
                String siteGuid = r.get("OBJECT_GUID").toString();
                siteGuidList.add(siteGuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return siteGuidList;
    }
    public static void updateWebHookId() {
        try {
            // Template names and orchestration block names are paired by index: the first
            // template's webhook id goes to the first block, and the second to the second.
            ArrayList<String> webhookTemplates = new ArrayList<String>(Arrays.asList("adsm.im.template.default.temaplate_name1", "adsm.im.template.default.temaplate_name2"));
            ArrayList<String> orchestrationBlocks = new ArrayList<String>(Arrays.asList("admp.orchestration.sample1.block1_name", "admp.orchestration.sample1.block6_name"));
            final Criteria ct = new Criteria(Column.getColumn("ADSMWebHooks", "WEBHOOK_NAME"), webhookTemplates.toArray(), 8);
            final DataObject dataObj1 = CommonUtil.getPersistence().get("ADSMWebHooks", ct);
            if (dataObj1 != null && !dataObj1.isEmpty()) {
                for (int i=0; i<webhookTemplates.size();i++){
                    // A template missing from the results gives a null row, and the catch stops
                    // the loop.
                    Row r = dataObj1.getRow("ADSMWebHooks", new Criteria(Column.getColumn("ADSMWebHooks", "WEBHOOK_NAME"), webhookTemplates.get(i), 0));
                    Long webhookId = (Long)r.get("WEBHOOK_ID");
                    updateOrchestration(webhookId, orchestrationBlocks.get(i));

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void updateOrchestration(Long webhookId, String orchestrationBlock){
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataBlock"));
            query.setCriteria(new Criteria(Column.getColumn("ADSIMDataBlock", "DATA_BLOCK_NAME"), orchestrationBlock, 0));
            query.addJoin(new Join("ADSIMDataBlock", "ADSIMDBlockInput", new String[]{"DATA_BLOCK_ID"}, new String[]{"DATA_BLOCK_ID"}, 2));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObj1 = CommonUtil.getPersistence().get(query);
            if (dataObj1 != null && !dataObj1.isEmpty()) {
               Row r = dataObj1.getFirstRow("ADSIMDBlockInput");
               // The id is stored as a one-element JSON array of strings. Example: 42 is written
               // as ["42"]. Only the first input row of the block changes.
               r.set("VALUE","[\""+String.valueOf(webhookId)+"\"]");
               dataObj1.updateRow(r);
            }
            CommonUtil.getPersistence().update(dataObj1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * To check whether Logon name is valid.
     * @param logonName
     * @return boolean
     */
    public static boolean isValidLogonName(final String logonName) {
        if (logonName == null) {
            return false;
        }
        return VALID_LOGON_NAME_PATTERN.matcher((CharSequence)logonName).matches();
    }
    
    public static void checkAndHandleLicenseChange(){
        // Applies limited features when the flag is unset and the license is limited; the stored
        // flag keeps this from running twice.
        if(!CommonUtil.isADMPLimitedFeatureupdated() && CommonUtil.isLog360LimitedLicense()) {
            updateLimitedFeatures();
            disableLogonSettings();
            deleteAdminDashboardLayout();
        }
       // check if ADMP features had updated and reverting ADMPfeatures 
        if(CommonUtil.isADMPLimitedFeatureupdated() && LicenseMgr.getInstance().isRegisteredEdition() && !CommonUtil.isLog360LimitedLicense()){
            // Under license type T, isLog360LimitedLicense returns this same flag, so the revert
            // can only happen under other license types.
            CommonUtil.revertLimitedFeatures();
            deleteAdminDashboardLayout();
        }
        // A free edition with either centralised technician feature still on is re-evaluated, and
        // so is a registered edition with both off.
        if (LicenseMgr.getInstance().isFreeEdition()) {
            if (FeatureUtil.isFeatureEnabled("CENTRALISED_TECHNICIAN_MANAGEMENT") || FeatureUtil.isFeatureEnabled("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED")) {
                enableorDisableCentralisedTechnicianFeature();
            }
        }
        if (LicenseMgr.getInstance().isRegisteredEdition()) {
            if (!FeatureUtil.isFeatureEnabled("CENTRALISED_TECHNICIAN_MANAGEMENT") && !FeatureUtil.isFeatureEnabled("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED")) {
                enableorDisableCentralisedTechnicianFeature();
            }
        }
    }

    /**
     * To Check and Sanitize HTML codes
     *
     * @param htmlCode - The content
     * @return String - The HTML Code after Sanitization
     */
    public static String checkAndSanitizeHTML(String htmlCode) {
        try {
            // Backslashes right after the web app context are turned into slashes, in both raw and
            // %5C form, before sanitizing. Example: with a context of /app/, /app/\img becomes
            // /app/img. A null htmlCode or any other failure returns null.
            String url = NotificationTemplateHandler.getInstance().getWebAppContext();
            htmlCode = htmlCode.replace(url + "\\", url.substring(0, url.length() - 1) + "/");
            if (htmlCode != null && !htmlCode.equalsIgnoreCase("") && htmlCode.contains(url + "%5C")) {
                htmlCode = htmlCode.replaceAll(url + "%5C", url + "/");
            }
            return sanitizeHTML(htmlCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * To Sanitize the HTML codes
     *
     * @param htmlCode - The content
     * @return String - The HTML Code after Sanitization
     */
    public static String sanitizeHTML(String htmlCode) {
        try {
            // The policy is loaded from /antisamy.xml on the classpath on every call. A missing
            // policy or a scan failure returns null.
            Policy policy = Policy.getInstance(Policy.class.getResourceAsStream("/antisamy.xml"));
            return new AntiSamy(policy).scan(htmlCode).getCleanHTML();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
