/*
 * Keeps records of enrolled iOS devices and their users, and builds the device and user lists for
 * the mobile management pages. An enrollment command is matched through the shared
 * installation-to-user map to a domain user and a login row. It is then stored or refreshed as a
 * device row keyed by its token, and queued for app install and device info before a push is sent.
 * The listing methods build paged queries from the parameters that getSearchParams gathers, read
 * rows over a pooled connection, and publish counts and paging links as request attributes. Most
 * methods catch any exception, log its stack trace, and return an empty, null, zero or minus-one
 * result instead of throwing.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mobile.mobilemanager.enrollment.DeviceEnrollHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileInstallationHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is responsible for handling the addition and removal of devices from database.
 * This class also assigns specified applications to specified devices.
 *
 */
public class DeviceHandler {

    /**
     * One logger is shared by every static method here; most failures go to it at WARNING as the
     * stack-trace array text, not the exception message.
     */
    private static Logger out = Logger.getLogger(DeviceHandler.class.getName());

    /**
     * Counts the rows a query yields by walking the whole result set, or counts every row of
     * tableName when no query is given. It returns -1 on any failure, so callers cannot tell a
     * failure from a real count by sign alone unless they check for it.
     */
    public static int getRecordCount(SelectQuery sqUsers, String tableName) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            // With a null query the whole table is loaded through the persistence layer and its
            // rows counted in memory; the connection and data set stay null, so the finally block
            // has nothing to close.
            if (sqUsers == null) {
                DataObject deviceDObj = (DataObject) CommonUtil.getPersistence().get(tableName, (Criteria) null);
                return deviceDObj.size(tableName);
            }
            // This replaces whatever range the caller's query object carried, such as the page
            // range set by getSelectQueryForUsers, and the change stays on that object after the
            // call returns.
            sqUsers.setRange(new Range(1, 0));
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sqUsers, connection);
            // The count is taken by stepping through every row, so its cost grows with the size of
            // the result rather than being a single aggregate.
            int count = 0;
            while (dataSet.next()) {
                count++;
            }
            dataSet.close();
            return count;
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            return -1;
        } finally {
            try {
                if (dataSet != null && !dataSet.isClosed()) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            }
        }
    }

    /**
     * Records that each user in usrArr has been notified now. Users whose GUID already has a
     * notified row get a new NOTIFIED_TIME, and the rest get a fresh row. For example, if usrArr
     * holds GUIDs g1 and g2, usrGuids holds both, and only g1 has a row, then g1's time is
     * refreshed and one new row is added for g2.
     */
    public static void addNotifiedUsers(JSONArray usrArr, String domainName, String[] usrGuids) {
        try {
            // Only GUIDs passed in usrGuids are looked up, so a user in usrArr whose GUID is
            // missing from usrGuids is always treated as new and gets a second row if one already
            // exists.
            Criteria crit = new Criteria(Column.getColumn("ADSMPMNotifiedUsers", "OBJECT_GUID"), usrGuids, 8);
            DataObject dObj = (DataObject) CommonUtil.getPersistence().get("ADSMPMNotifiedUsers", crit);
            // One timestamp is taken up front so the updated rows and the added rows of one call
            // carry the same NOTIFIED_TIME.
            Long curTime = System.currentTimeMillis();
            Iterator notifiedItr = dObj.getRows("ADSMPMNotifiedUsers");
            ArrayList<String> usrGuidList = new ArrayList<String>();
            while (notifiedItr.hasNext()) {
                Row r = (Row) notifiedItr.next();
                r.set("NOTIFIED_TIME", curTime);
                usrGuidList.add((String) r.get("OBJECT_GUID"));
                dObj.updateRow(r);
            }
            // Existing rows are written first, then a fresh data object collects only the new
            // rows, so the add call never carries rows that already exist.
            CommonUtil.getPersistence().update(dObj);
            dObj = (DataObject) CommonUtil.getPersistence().constructDataObject();
            for (int i = 0; i < usrArr.length(); i++) {
                JSONObject usrObj = usrArr.getJSONObject(i);
                // GUIDs collected from the existing rows decide which users are new; duplicates
                // inside usrArr itself are not filtered and would each add a row.
                if (!usrGuidList.contains(usrObj.getString("OBJECT_GUID"))) {
                    Row r = new Row("ADSMPMNotifiedUsers");
                    r.set("USER_NAME", usrObj.getString("USER_NAME"));
                    r.set("DOMAIN_NAME", domainName);
                    r.set("OBJECT_GUID", usrObj.getString("OBJECT_GUID"));
                    r.set("NOTIFIED_TIME", curTime);
                    dObj.addRow(r);
                }
            }
            CommonUtil.getPersistence().add(dObj);
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }

    }

    /**
     * Reports whether the login with this name and domain has any enrolled device, using 0 for yes
     * and 1 for no. Note the inverted sense: callers must test for 0, not for a truthy value.
     */
    public static int isEnrolledDevice(String domainName, String userName) {
        try {
            SelectQuery sqUsers = new SelectQueryImpl(Table.getTable("AaaLogin"));
            sqUsers.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            sqUsers.addSelectColumn(Column.getColumn("ADSMPMEnrolledDevices", "*"));
            // This join pairs AaaLogin.LOGIN_ID with the devices' USER_ID, as other queries here do.
            sqUsers.addJoin(new Join("AaaLogin", "ADSMPMEnrolledDevices",
                    new String[]{"LOGIN_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0, false);
            crit = crit.and(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false);
            sqUsers.setCriteria(crit);
            DataObject usersDObj = (DataObject) CommonUtil.getPersistence().get(sqUsers);
            if (usersDObj.size("ADSMPMEnrolledDevices") > 0) {
                return 0; // a device is enrolled for the user
            } else {
                return 1; // no enrolled devices
            }
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            // A failed lookup is reported the same way as "no enrolled device", so an error never
            // reads as enrolled.
            return 1;
        }
    }

    /**
     * Delegates to the enrollment service's domain list for this login and falls back to an empty
     * array when that call throws.
     */
    public static JSONArray getDomainDetails(Long loginId) {
        JSONArray domainDetails = new JSONArray();
        try {
            return DeviceEnrollHandler.getMDSInstance().getDomainList(loginId);
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return domainDetails;
    }

    /**
     * Returns the enrollment service's default domain for the login, or null on failure;
     * getSearchParams relies on it when the request names no domain.
     */
    public static String getDefaultDomainName(Long loginId) {
        try {
            return DeviceEnrollHandler.getMDSInstance().getDefaultDomainName(loginId);
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return null;
    }

    /**
     * Stores the device from an enrollment command. The installation ID must already be in the
     * shared installation-to-user map with a value of the form user-@-domain. The user must exist
     * in that domain's users table by SAM_ACCOUNT_NAME and in AaaLogin by name and domain. When
     * both match, the device row is added or updated and the map entry is dropped. Then the device
     * is queued for info and install and pushed.
     */
    public static void addDeviceToDb(JSONObject command, String installationID) throws Exception {
        try {
            out.log(Level.INFO, "addDevicetoDB is being called");
            String token = command.getString("Token");
            String pushMagic = command.getString("PushMagic");
            // The map is a static object shared with the profile installation code, so every read
            // and removal here holds its monitor.
            JSONObject iIDUSERMAPING = IOSProfileInstallationHandler.iIDUSERMAPING;
            String userDomain;
            synchronized (iIDUSERMAPING) {
                // A missing installation ID makes getString throw, which the outer catch logs, so
                // nothing is stored for that command.
                userDomain = iIDUSERMAPING.getString(installationID);
            }
            // For a map value of "jdoe-@-corp.example", userName becomes "jdoe" and domainName
            // becomes "corp.example"; a value without the separator makes the second index throw
            // and the command is dropped.
            String[] userDomainName = userDomain.split("-@-");
            String userName = userDomainName[0];
            String domainName = userDomainName[1];
            Criteria c = null;
            // The domain users table name is the upper-cased domain with dots and hyphens turned
            // into underscores plus "_Users", e.g. "corp.example" becomes CORP_EXAMPLE_Users.
            String domainUserTable = getDomainUserTableName(domainName);
            c = new Criteria(Column.getColumn(domainUserTable, "SAM_ACCOUNT_NAME"), userName, 0);
            DataObject dObj1 = (DataObject) CommonUtil.getPersistence().get(domainUserTable, c);
            CommonUtil.getPersistence().get("AaaLogin", (Criteria) null);
            Iterator<?> it1 = dObj1.getRows(domainUserTable, c);
            // Without a matching domain user the method does nothing more, so no device row, no
            // queued apps and no push.
            if (it1.hasNext()) {
                Row r1 = (Row) it1.next();
                // The domain user's display name, or the login name when it is absent, is stored
                // as the device name; updateDeviceName can later replace it.
                String displayName = r1.get("DISPLAY_NAME") == null ? userName : r1.get("DISPLAY_NAME")
                        .toString();
                c = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0);
                c = c.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
                DataObject dObj2 = (DataObject) CommonUtil.getPersistence().get("AaaLogin", c);
                // Devices are matched by push token, so a device that enrolls again with the same
                // token keeps its existing row and DEVICE_ID instead of getting a new one.
                Criteria devCrit = new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "DEVICE_TOKEN"), token, 0);
                DataObject deviceDObj = (DataObject) CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", devCrit);
                Iterator<?> it2 = dObj2.getRows("AaaLogin", c);
                // The map entry is removed only after a login row is found. Without one, the entry
                // stays in the map and the later device lookup finds no row for this installation.
                if (it2.hasNext()) {
                    Row r3 = (Row) it2.next();
                    Row r2 = new Row("ADSMPMEnrolledDevices");
                    r2.set("USER_ID", r3.get("LOGIN_ID"));
                    r2.set("PUSH_MAGIC", pushMagic);
                    r2.set("DEVICE_NAME", displayName);
                    r2.set("DEVICE_TOKEN", token);
                    r2.set("INSTALLATION_ID", installationID);
                    // A new row is added when the token is unknown; otherwise the new row takes
                    // over the existing DEVICE_ID so the update replaces that record in place.
                    if (deviceDObj.isEmpty()) {
                        deviceDObj.addRow(r2);
                        CommonUtil.getPersistence().add(deviceDObj);
                    } else {
                        r2.set("DEVICE_ID", deviceDObj.getFirstRow("ADSMPMEnrolledDevices").get("DEVICE_ID"));
                        deviceDObj.updateRow(r2);
                        CommonUtil.getPersistence().update(deviceDObj);
                    }
                    synchronized (iIDUSERMAPING) {
                        iIDUSERMAPING.remove(installationID);
                    }
                }
                // The device is read back by installation ID to get its DEVICE_ID.
                // getDeviceDetails picks the DEVICE_ID column instead if the installation ID
                // parses as a number.
                String deviceID = getDeviceDetails(installationID).getString("DEVICE_ID");
                out.log(Level.INFO, "Installing ADSelfServicePlus app on device - " + deviceID);
                // Both tasks are queued before the push so the device finds them waiting when it
                // checks in after being woken.
                PushManager.addPendingApps("1", new String[]{deviceID},
                        "DEVICEINFO");
                PushManager.addPendingApps("1", new String[]{deviceID}, "install");
                pushApps(new String[]{deviceID});
            }
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Renames the device found by installation ID, changing only the first matching row; any
     * failure, including no match, is only logged.
     */
    public static void updateDeviceName(String installationID, String deviceName) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "INSTALLATION_ID"),
                    installationID, 0);
            DataObject dObj = (DataObject) CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", c);
            Row updateRow = dObj.getFirstRow("ADSMPMEnrolledDevices");
            updateRow.set("DEVICE_NAME", deviceName);
            dObj.updateRow(updateRow);
            CommonUtil.getPersistence().update(dObj);
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }

    }

    /**
     * Deletes every device row with this installation ID. The returned object is always empty,
     * whether or not a row existed or the delete failed, so callers get no status from it.
     */
    public static JSONObject removeDeviceFromDB(JSONObject command, String installationID) throws Exception {
        JSONObject jstatus = new JSONObject();
        try {
            String userid = "";
            Criteria c =
                    new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "INSTALLATION_ID"), installationID,
                            0);
            DataObject dObj = (DataObject) CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", c);
            Iterator<?> it = dObj.getRows("ADSMPMEnrolledDevices", c);
            if (it.hasNext()) {
                Row r = (Row) it.next();
                userid = r.get("USER_ID").toString();
            }
            // The delete runs with the same criteria used for the lookup, so it runs even when no
            // row was found.
            CommonUtil.getPersistence().delete(c);
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return jstatus;
    }

    /**
     * Collects the login names in the domain that have at least one enrolled device. The inner
     * join drops logins without devices, and an empty list is returned on failure.
     */
    private static ArrayList<String> getConfiguredUsers(String domainName) {
        ArrayList<String> jArr = new ArrayList<String>();
        try {
            SelectQuery sqLink = new SelectQueryImpl(Table.getTable("AaaLogin"));
            sqLink.setCriteria(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName,
                    0));
            sqLink.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            sqLink.addJoin(new Join("AaaLogin", "ADSMPMEnrolledDevices",
                    new String[]{"LOGIN_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            DataObject userDO = (DataObject) CommonUtil.getPersistence().get(sqLink);
            Iterator<Row> it = userDO.getRows("AaaLogin");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                jArr.add(r.get("NAME").toString());
            }
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return jArr;
    }

    /**
     * Queues install and device-info tasks for every enrolled device of the named users in one
     * domain, then pushes to those devices.
     */
    public static void pushAppsToDomain(String[] userNames, String domainName) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
            sq.addSelectColumn(Column.getColumn("ADSMPMEnrolledDevices", "*"));
            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), userNames,
                    8);
            crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName,
                    0));
            sq.setCriteria(crit);
            sq.addJoin(new Join("AaaLogin", "ADSMPMEnrolledDevices",
                    new String[]{"LOGIN_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            DataObject linkObj = (DataObject) CommonUtil.getPersistence().get(sq);
            Iterator it = linkObj.getRows("ADSMPMEnrolledDevices");
            ArrayList<String> arrList = new ArrayList<String>();
            while (it.hasNext()) {
                // DEVICE_ID is read as a Long and turned into its decimal text, the form
                // getDeviceDetails recognises as a device ID.
                arrList.add(((Long) ((Row) it.next()).get("DEVICE_ID")).toString());
            }
            String[] devArr = new String[arrList.size()];
            arrList.toArray(devArr);
            // An empty user match still reaches these calls with a zero-length array, and pushApps
            // then pushes an empty list.
            PushManager.addPendingApps("1", devArr, "install");
            PushManager.addPendingApps("1", devArr, "DEVICEINFO");
            pushApps(devArr);
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Pushes to the given devices. Each element may be a numeric DEVICE_ID or an installation ID,
     * since getDeviceDetails chooses the column from the text. The push magic, token and
     * installation ID of every device are gathered into one array for a single pushApplication
     * call, whose reply is returned.
     */
    public static JSONObject pushApps(String selectedUsersArray[]) throws Exception {
        JSONObject jSTATUS = new JSONObject();
        JSONArray mobdetails = new JSONArray();
        JSONObject mobapp = new JSONObject();
        Integer i = new Integer(0);
        try {
            while (i < selectedUsersArray.length) {
                mobapp = new JSONObject();
                // An unknown ID yields an empty object, so getString throws and the whole push is
                // skipped; the method then returns an empty status object.
                JSONObject appDetails = getDeviceDetails(selectedUsersArray[i]);
                mobapp.put("PUSH_MAGIC", appDetails.getString("PUSH_MAGIC"));
                mobapp.put("DEVICE_TOKEN", appDetails.getString("DEVICE_TOKEN"));
                mobapp.put("INSTALL_ID", appDetails.getString("INSTALLATION_ID"));
                mobdetails.put(mobapp);
                i++;
            }
            jSTATUS = PushManager.pushApplication(mobdetails);
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return jSTATUS;
    }

    /**
     * Writes one audit row with status "success" for a task on the device with this installation
     * ID, naming its user, domain and device. Nothing is written when the device or its login is
     * not found.
     */
    public static void addTaskAudit(String installationID, String platform, String task) {
        try {
            SelectQuery joinQuery = new SelectQueryImpl(Table.getTable("ADSMPMEnrolledDevices"));
            joinQuery.addSelectColumn(Column.getColumn("ADSMPMEnrolledDevices", "*"));
            joinQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            joinQuery.addJoin(new Join("ADSMPMEnrolledDevices", "AaaLogin",
                    new String[]{"USER_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            joinQuery.setCriteria(new Criteria(Column.getColumn("ADSMPMEnrolledDevices",
                    "INSTALLATION_ID"), installationID, 0, false));
            DataObject tempDObj = (DataObject) CommonUtil.getPersistence().get(joinQuery);
            Iterator<?> userIt = tempDObj.getRows("AaaLogin");
            Iterator<?> deviceIt = tempDObj.getRows("ADSMPMEnrolledDevices");
            // Only the first user row and the first device row are used, and they are paired by
            // position, not checked to belong together.
            if (userIt.hasNext() && deviceIt.hasNext()) {
                Row userRow = (Row) userIt.next();
                Row deviceRow = (Row) deviceIt.next();
                String userName = userRow.get("NAME").toString();
                String domainName = userRow.get("DOMAINNAME").toString();
                String deviceName = deviceRow.get("DEVICE_NAME").toString();
                // The audit table is read without criteria only to get a data object to add to;
                // the new row is saved through update on that object.
                DataObject auditObj =
                        (DataObject) CommonUtil.getPersistence().get("ADSMPMTaskAuditing", (Criteria) null);
                Row auditRecord = new Row("ADSMPMTaskAuditing");
                auditRecord.set("USER_NAME", userName);
                auditRecord.set("DOMAIN_NAME", domainName);
                auditRecord.set("DEVICE_NAME", deviceName);
                auditRecord.set("PLATFORM", platform);
                auditRecord.set("TASK", task);
                auditRecord.set("STATUS_MESSAGE", "success");
                auditObj.addRow(auditRecord);
                CommonUtil.getPersistence().update(auditObj);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Looks up one device by either key and returns its push magic, installation ID, token and
     * DEVICE_ID, or an empty object when nothing matches or the lookup fails.
     */
    public static JSONObject getDeviceDetails(String uniqueID) throws Exception {
        JSONObject jObj = new JSONObject();
        try {
            Criteria criteria;
            // The ID is treated as a DEVICE_ID when it parses as a long, else as an installation
            // ID. For example, "42" searches DEVICE_ID 42 and "a1-b2" searches INSTALLATION_ID
            // "a1-b2"; the parsed value itself is discarded.
            try {
                new Long(uniqueID);
                criteria =
                        new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "DEVICE_ID"), uniqueID,
                                0);
            } catch (NumberFormatException numE) {
                criteria =
                        new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "INSTALLATION_ID"), uniqueID,
                                0);
            }
            DataObject dObj = (DataObject) CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", criteria);
            Iterator<?> it = dObj.getRows("ADSMPMEnrolledDevices", criteria);
            if (it.hasNext()) {
                Row r = (Row) it.next();
                jObj.put("PUSH_MAGIC", (String) r.get("PUSH_MAGIC"));
                jObj.put("INSTALLATION_ID", (String) r.get("INSTALLATION_ID"));
                jObj.put("DEVICE_TOKEN", r.get("DEVICE_TOKEN"));
                jObj.put("DEVICE_ID", r.get("DEVICE_ID"));
            }
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return jObj;
    }

    /**
     * Builds one page of enrolled devices for the domain and search in searchProps, filtered by
     * the request's type parameter. The values are "all", "installed", "uninstalled" and
     * "notinstalled". Each device's first matching app link supplies app name, icon, status key
     * and times. The page is returned under DEVICE_DETAILS, and paging attributes are set on the
     * request.
     */
    public static JSONObject getConfiguredDevices(Hashtable<?, ?> searchProps, HttpServletRequest request)
            throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        JSONObject jObj = new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // All device-to-app links and all applications are loaded once into memory and then
            // filtered per device, instead of querying the database for each row.
            SelectQuery sqLink = new SelectQueryImpl(Table.getTable("ADSMPMDeviceVsApp"));
            sqLink.addSelectColumn(Column.getColumn("ADSMPMDeviceVsApp", "*"));
            // A null result here, from missing paging values, makes executeQuery fail; the catch
            // then leaves jObj empty and no request attributes are set.
            SelectQuery sqUsers = getSelectQueryForUsers(searchProps);
            sqLink.setCriteria((Criteria) null);
            DataObject deviceLinkDObj = (DataObject) CommonUtil.getPersistence().get(sqLink);
            DataObject appDObj = (DataObject) CommonUtil.getPersistence().get("ADSMPMApplications", (Criteria) null);
            String type = (String) request.getParameter("type");
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sqUsers, connection);
            JSONArray deviceDetails = new JSONArray();
            int numofRecords = 0;
            while (dataSet.next()) {
                String deviceName = (dataSet.getValue("DEVICE_NAME")).toString();
                String deviceid = (dataSet.getValue("DEVICE_ID")).toString();
                String userName = dataSet.getValue("NAME").toString();
                JSONObject oneRecord = new JSONObject();
                Criteria linkCriteria =
                        new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "DEVICE_ID"), deviceid,
                                0);
                // A null type parameter throws here and ends the listing; any type outside the
                // named ones applies no status filter.
                if (type.equals("installed")) {
                    linkCriteria =
                            linkCriteria.and(new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "STATUS"),
                                    new String[]{"Managed", "AppAlreadyInstalled", "PromptingForUpdate",
                                            "PromptingForManagement", "Updating"}, 8));
                } else if (type.equals("uninstalled")) {
                    linkCriteria =
                            linkCriteria.and(new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "STATUS"),
                                    "ManagedButUninstalled", 0));
                } else if (type.equals("notinstalled")) {
                    linkCriteria =
                            linkCriteria.and(new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "STATUS"),
                                    new String[]{"Managed", "ManagedButUninstalled", "AppAlreadyInstalled",
                                            "PromptingForUpdate", "Updating"}, 9));
                }
                // Only the first link that passes the filter is used, so a device linked to
                // several apps shows one of them.
                Iterator<?> deviceLinkIterator = deviceLinkDObj.getRows("ADSMPMDeviceVsApp", linkCriteria);
                if (deviceLinkIterator.hasNext()) {
                    oneRecord.put("USER_NAME", userName);
                    oneRecord.put("DEVICE_ID", deviceid);
                    oneRecord.put("PLATFORM", "iOS");
                    oneRecord.put("DEVICE_NAME", deviceName);

                    Row linkRows = (Row) deviceLinkIterator.next();
                    String appid = linkRows.get("APP_ID").toString();
                    Criteria appsCrit =
                            new Criteria(Column.getColumn("ADSMPMApplications", "APP_ID"), appid,
                                    0);
                    Iterator<?> appsIterator = appDObj.getRows("ADSMPMApplications", appsCrit);
                    if (appsIterator.hasNext()) {
                        Row appsRow = (Row) appsIterator.next();
                        oneRecord.put("APP_ICON_URL", appsRow.get("APP_ICON_URL").toString());
                        oneRecord.put("APP_NAME", "CalvoDex ADSelfServicePlus");
                    }
                    // The status key is built from the stored status in lower case. For example,
                    // "ManagedButUninstalled" gives
                    // "ads.configuration.mdm.devices.installation_status.managedbutuninstalled",
                    // which the page resolves later.
                    String i18nstr =
                            "ads.configuration.mdm.devices.installation_status."
                                    + linkRows.get("STATUS").toString().toLowerCase();
                    String lastSyncedTime = linkRows.get("LAST_MODIFIED_TIME").toString();
                    oneRecord.put("APP_STATUS", i18nstr);
                    // The synced text is the localized label, a space, and LAST_SYNCED_TIME in the
                    // user's format.
                    oneRecord.put("SYNCED_TIME", rb.getString("ads.configuration.mdm.devices.last_synced") + " " +
                            getTimeinCustomFormat(Long.valueOf(linkRows.get("LAST_SYNCED_TIME").toString()), request));
                    // INSTALLATION_TIME comes from LAST_MODIFIED_TIME (held in lastSyncedTime). A
                    // stored 0 is passed on as "0" instead of being formatted as a date.
                    oneRecord.put("INSTALLATION_TIME", lastSyncedTime.equals("0") ? "0" :
                            getTimeinCustomFormat(Long.valueOf(lastSyncedTime), request));
                    deviceDetails.put(oneRecord);
                    numofRecords++;
                } else {
                    // A device without a matching link is listed, without app fields, only for
                    // type "all"; the other types skip it.
                    if (type.equals("all")) {
                        oneRecord.put("DEVICE_ID", deviceid);
                        oneRecord.put("PLATFORM", "iOS");
                        oneRecord.put("DEVICE_NAME", deviceName);
                        oneRecord.put("USER_NAME", userName);
                        deviceDetails.put(oneRecord);
                        numofRecords++;
                    }
                }
            }
            jObj.put("DEVICE_DETAILS", deviceDetails);
            // The count runs after the rows are read because getRecordCount resets the range on
            // this same query object, which would change the page if done first.
            int totalRecords = getRecordCount(sqUsers, "ADSMPMEnrolledDevices");
            // numofRecords counts only the records shown, while totalRecords counts the domain and
            // search matches without the status filter; setRequestAttributes uses the first for
            // TO_INDEX and the second for the pages.
            setRequestAttributes(searchProps, request, numofRecords, totalRecords, loginId);
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                // dataSet or connection may still be null here, so each is closed only when set.
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            }
        }
        return jObj;
    }

    /**
     * Builds the paged device query for one domain from START_INDEX, NUM_OF_OBJECTS, DOMAIN_NAME
     * and the optional SEARCH_STRING, SORT_COLUMN and ASCENDING entries. Any missing required
     * entry makes it log and return null.
     */
    private static SelectQuery getSelectQueryForUsers(Hashtable<?, ?> searchCriteria) {
        try {
            int startIndex = Integer.parseInt(searchCriteria.get("START_INDEX").toString());
            int numOfObjects = Integer.parseInt(searchCriteria.get("NUM_OF_OBJECTS").toString());
            SelectQuery sqUsers = new SelectQueryImpl(Table.getTable("ADSMPMEnrolledDevices"));
            sqUsers.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            sqUsers.addSelectColumn(Column.getColumn("ADSMPMEnrolledDevices", "*"));
            // The left join brings in the login NAME for each device row, and the domain criteria
            // then filter on the login's DOMAINNAME.
            sqUsers.addJoin(new Join("ADSMPMEnrolledDevices", "AaaLogin",
                    new String[]{"USER_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            sqUsers.setCriteria(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),
                    searchCriteria.get("DOMAIN_NAME").toString(), 0, false));
            // The search text is wrapped in asterisks again here. A value "*abc*" from
            // getSearchParams becomes "**abc**" in the device name pattern.
            if (searchCriteria.containsKey("SEARCH_STRING")) {
                sqUsers.setCriteria(sqUsers.getCriteria().and(
                        new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "DEVICE_NAME"),
                                "*" + searchCriteria.get("SEARCH_STRING").toString() + "*",
                                2, false)));
            }
            // ASCENDING must be present whenever SORT_COLUMN is; the sort is ascending only when
            // its text is "true".
            if (searchCriteria.containsKey("SORT_COLUMN")) {
                sqUsers.addSortColumn(new SortColumn("ADSMPMEnrolledDevices",
                        searchCriteria.get("SORT_COLUMN").toString(), searchCriteria.get("ASCENDING")
                        .toString().equals("true")));
            }
            sqUsers.setRange(new Range(startIndex, numOfObjects));
            // DEVICE_ID is added after any requested sort, so it only breaks ties and keeps rows
            // in a fixed order from page to page.
            sqUsers.addSortColumn(new SortColumn("ADSMPMEnrolledDevices", "DEVICE_ID", true));
            return sqUsers;
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            return null;
        }
    }

    /**
     * Names a domain's groups table, e.g. "corp.example" gives CORP_EXAMPLE_Groups.
     */
    public static String getDomainGroupTableName(String domainName) {
        return getDomainTableName(domainName) + "_Groups";
    }

    /**
     * Turns a domain name into the base of its table names by upper-casing it and replacing each
     * hyphen or dot with an underscore. For example, "na-west.corp.example" becomes
     * NA_WEST_CORP_EXAMPLE. A null domain throws, since no check is made.
     */
    public static String getDomainTableName(String domainName) {
        String sidTableName = domainName.toUpperCase();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < sidTableName.length(); i++) {
            if (sidTableName.charAt(i) == '-' || sidTableName.charAt(i) == '.') {
                buf.append("_");
            } else {
                buf.append(sidTableName.charAt(i));
            }
        }
        return buf.toString();
    }

    /**
     * Names a domain's users table; addDeviceToDb and the user queries look users up by
     * SAM_ACCOUNT_NAME in it.
     */
    public static String getDomainUserTableName(String domainName) {
        return getDomainTableName(domainName) + "_Users";
    }

    /**
     * Publishes paging data for a list page: the forward URL, first, last, previous and next
     * links, page numbers, record counts and the selected domain. START_INDEX and NUM_OF_OBJECTS
     * in searchProps must be Integer objects. Any failure, such as a missing value or a range of
     * zero, is only logged, and attributes set before it stay on the request.
     */
    private static void setRequestAttributes(Hashtable searchProps, HttpServletRequest request,
                                             int actualCount, int totalRecords, long loginId) {
        try {
            String queryStr = request.getQueryString();
            int range = (Integer) searchProps.get("NUM_OF_OBJECTS");
            // The link base is the query string cut just before FROM_INDEX and the separator ahead
            // of it. For example, "DOMAIN_NAME=d&FROM_INDEX=11&RANGE=10" gives
            // "MDMAllUsers.do?DOMAIN_NAME=d". A query string without FROM_INDEX makes substring
            // throw.
            String forwardToURL =
                    "MDMAllUsers.do?"
                            + queryStr.substring(0, queryStr.indexOf("FROM_INDEX") - 1);
            // This is a ceiling division. With 25 records and a range of 10 it gives 2 + 1 = 3
            // pages, and the last link then starts at (3 - 1) * 10 + 1 = 21.
            int totalPages = (totalRecords / range) + ((totalRecords % range) == 0 ? 0 : 1);
            int startIndex = (Integer) searchProps.get("START_INDEX");
            String searchTxt = (String) searchProps.get("SEARCH_STRING");
            request.setAttribute("SEARCH_STRING", searchTxt);
            if (searchTxt != null) {
                // The stored search text loses its first and last characters, so "*abc*" is shown
                // as "abc" after URL encoding; the raw value is set first and then replaced.
                searchTxt = searchTxt.substring(1, searchTxt.length() - 1);
                request.setAttribute("SEARCH_STRING", URLEncoder.encode(searchTxt, "UTF-8"));
            }
            request.setAttribute("TOTAL_RECORDS", totalRecords);
            request.setAttribute("FORWARD_TO", forwardToURL);
            request.setAttribute("SELECTED_DOMAIN", (String) searchProps.get("DOMAIN_NAME"));
            request.setAttribute("DOMAIN_DETAILS", getDomainDetails(loginId));
            // Page numbers count from one. A start index of 11 with a range of 10 gives page 2, a
            // previous link from 1 and a next link from 21.
            request.setAttribute("PAGE_NUMBER", (startIndex / range) + 1);
            request.setAttribute("FIRST_LINK", forwardToURL + "&FROM_INDEX=1&RANGE=" + range);
            request.setAttribute("LAST_LINK", forwardToURL + "&FROM_INDEX="
                    + (((totalPages - 1) * range) + 1) + "&RANGE=" + range);
            request.setAttribute("PREVIOUS_LINK", forwardToURL + "&FROM_INDEX="
                    + (startIndex - range) + "&RANGE=" + range);
            request.setAttribute("NEXT_LINK", forwardToURL + "&FROM_INDEX=" + (startIndex + range)
                    + "&RANGE=" + range);
            request.setAttribute("OU_FILTERED", (searchProps.get("OU_LIST") != null || searchProps.get("GROUP_LIST") != null));
            request.setAttribute("TOTAL_PAGES", totalPages);
            request.setAttribute("RECORDS_PER_PAGE", searchProps.get("NUM_OF_OBJECTS"));
            request.setAttribute("FROM_INDEX", searchProps.get("START_INDEX"));
            // With start index 11 and 10 records actually shown, TO_INDEX is 11 - 1 + 10 = 20.
            request.setAttribute("TO_INDEX", (startIndex - 1 + actualCount));

        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Fills the request with users of the selected domain who have no enrolled device, by
     * notification state: "notified", "notnotified" or any other value for all. Users are stored
     * under USER_DETAILS as a map sorted by name, and paging attributes are set. The returned
     * object is always empty; the results reach the page only through the request.
     */
    public static JSONObject getAllUserDetails(Hashtable searchProps, HttpServletRequest request, String type) {
        JSONObject tobeReturned = new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // The list query is built before the count because getOuAndGroupsUsersCount sets
            // IS_COUNT_QUERY in the same searchProps, which would otherwise shape this query too.
            SelectQuery sq = getSQForMPMUsers(searchProps, type);
            if (sq != null) {
                // NOTIFIED_TIME is added after the columns getSQForUsers selects, and
                // populateUserDetails reads it as the fourth value, so this order must be kept.
                sq.addSelectColumn(Column.getColumn("ADSMPMNotifiedUsers", "NOTIFIED_TIME", "NOTIFIED_TIME"));
                dataSet = relAPI.executeQuery(sq, connection);
                TreeMap<String, JSONObject> usersMap = new TreeMap<String, JSONObject>();
                int userCount = populateUserDetails(usersMap, dataSet, (String) searchProps.get("DOMAIN_NAME"), request);
                int totalRecords = getOuAndGroupsUsersCount(searchProps, type);
                setRequestAttributes(searchProps, request, userCount, totalRecords, loginId);
                request.setAttribute("USER_DETAILS", usersMap);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tobeReturned;
    }

    /**
     * Extends the user query from getSQForUsers for one type. Users whose names belong to enrolled
     * logins are excluded. Notified users are joined on OBJECT_GUID: an inner join for "notified"
     * keeps only notified users, and "notnotified" keeps only users with no notified row.
     */
    private static SelectQuery getSQForMPMUsers(Hashtable searchProps, String type) {
        try {
            String domainName = (String) searchProps.get("DOMAIN_NAME");
            String domainUserTable = getDomainUserTableName(domainName);
            // The selected groups are copied under GROUP_GUID_LIST, the key passed on to
            // getSQForUsers; this also changes the caller's table.
            if (searchProps.get("GROUP_LIST") != null) {
                searchProps.put("GROUP_GUID_LIST", searchProps.get("GROUP_LIST"));
            }
            SelectQuery sq = getSQForUsers(searchProps);
            removeConfiguredDevices(domainName, sq);
            // Any type other than "notified" uses a left join, so users without a notified row are
            // kept, with a null time.
            int joinType = type.equals("notified") ? Join.INNER_JOIN : Join.LEFT_JOIN;
            Join join = new Join(Table.getTable(domainUserTable), Table.getTable("ADSMPMNotifiedUsers"), new String[]{"OBJECT_GUID"},
                    new String[]{"OBJECT_GUID"}, joinType);
            sq.addJoin(join);
            // After the left join, a null notified OBJECT_GUID marks a user with no notified row,
            // and this criteria keeps only those.
            if (type.equals("notnotified")) {
                Criteria objGUIDCrit = new Criteria(Column.getColumn("ADSMPMNotifiedUsers", "OBJECT_GUID"), null, 0);
                sq.setCriteria((sq.getCriteria() == null) ? objGUIDCrit : (sq.getCriteria().and(objGUIDCrit)));
            }
            return sq;
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return null;
    }

    /**
     * Formats a timestamp through the enrollment service for this request, or returns "--" when
     * that fails.
     */
    private static String getTimeinCustomFormat(Long time, HttpServletRequest request) {
        try {
            return DeviceEnrollHandler.getMDSInstance().getTimeinCustomFormat(time, request);
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return "--";
    }

    /**
     * Delegates to the enrollment service without a catch, so any exception reaches the caller.
     */
    private static ArrayList getParentOUs(ArrayList ouList) {
        return DeviceEnrollHandler.getMDSInstance().getParentOUs(ouList);
    }

    /**
     * Gets the base user query from the enrollment service and returns null when that throws.
     */
    private static SelectQuery getSQForUsers(Hashtable searchProps) {
        try {
            return DeviceEnrollHandler.getMDSInstance().getSQForUsers(searchProps);
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return null;
    }

    /**
     * Adds a condition to sq so that domain users whose SAM_ACCOUNT_NAME matches a login name with
     * an enrolled device are left out. The match works because addDeviceToDb uses the same name
     * for both the SAM_ACCOUNT_NAME lookup and the AaaLogin NAME.
     */
    public static void removeConfiguredDevices(String domainName, SelectQuery sq) {
        ArrayList<String> configuredUsers = getConfiguredUsers(domainName);
        // With no enrolled users the query is left as it is, rather than adding a condition over
        // an empty name list.
        if (configuredUsers.size() != 0) {
            String[] configuredUsersArr = new String[configuredUsers.size()];
            configuredUsers.toArray(configuredUsersArr);
            Criteria crit = new Criteria(Column.getColumn(getDomainUserTableName(domainName), "SAM_ACCOUNT_NAME"),
                    configuredUsersArr, 9);
            sq.setCriteria(sq.getCriteria() != null ? sq.getCriteria().and(crit) : crit);
        }
    }

    /**
     * Reads each row into a JSON entry keyed by account name and returns the number of distinct
     * names added. It reads value 1 as the account name, 2 as e-mail, 3 as GUID and 4 as notified
     * time. Repeated names are skipped, so two rows for "jdoe" count once and keep the first.
     */
    private static int populateUserDetails(TreeMap<String, JSONObject> usersMap, DataSet dataSet, String domainName, HttpServletRequest request) {
        int userCount = 0;
        try {
            while (dataSet.next()) {
                JSONObject returnJSON = new JSONObject();
                String samAccName = (String) dataSet.getValue(1);
                returnJSON.put("OBJECT_GUID", (String) dataSet.getValue(3));
                returnJSON.put("USER_NAME", samAccName);
                returnJSON.put("E_MAIL", (dataSet.getValue(2) == null) ? "--" : (String) dataSet.getValue(2));
                returnJSON.put("DOMAIN_NAME", domainName);
                // The time is handled in its own try so that a bad or missing value marks only
                // this user "--", instead of ending the loop.
                try {
                    if (dataSet.getValue(4) != null) {
                        returnJSON.put("STATUS", "ads.configuration.mdm.users.notified");
                        returnJSON.put("LAST_NOTIFIED", getTimeinCustomFormat(Long.valueOf(dataSet.getValue(4).toString()), request));
                    } else {
                        returnJSON.put("STATUS", "--");
                        returnJSON.put("LAST_NOTIFIED", "--");
                    }
                } catch (Exception e) {
                    returnJSON.put("STATUS", "--");
                    returnJSON.put("LAST_NOTIFIED", "--");
                }
                if (!usersMap.containsKey(samAccName)) {
                    usersMap.put(samAccName, returnJSON);
                    userCount++;
                }
            }
        } catch (Exception e) {
            // A failure ends the loop, and the count of users added so far is still returned.
            out.log(Level.INFO, "Exception occured while populating user details " + e.getMessage());
        }
        return userCount;
    }


    /**
     * Counts matching users by building the same query with IS_COUNT_QUERY set and reading the
     * first value of the last row. It returns 0 on failure. The flag stays set in searchProps
     * after the call.
     */
    private static int getOuAndGroupsUsersCount(Hashtable searchProps, String type) {
        int result = 0;
        Connection connection = null;
        DataSet dataSet = null;
        RelationalAPI relAPI = RelationalAPI.getInstance();
        try {
            connection = relAPI.getConnection();
            getDomainUserTableName((String) searchProps.get("DOMAIN_NAME"));
            searchProps.put("IS_COUNT_QUERY", true);
            SelectQuery sq = getSQForMPMUsers(searchProps, type);
            dataSet = relAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                result = (Integer.valueOf(dataSet.getValue(1).toString()));
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception occured at getOuandGroupUsersCount " + e.getLocalizedMessage());
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                out.log(Level.INFO, "SQLException occured at getOuandGroupUsersCount " + e.getLocalizedMessage());
            }
        }
        return result;
    }

    /**
     * Resolves an OU GUID to its distinguished name through the enrollment service, or returns
     * null when that fails.
     */
    private static String getOuDN(String guid, String domainName) {
        try {
            return DeviceEnrollHandler.getMDSInstance().getOuDN(guid, domainName);
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return null;
    }


    /**
     * Same as the form version, without a form, so no OU or group selection is read.
     */
    public static Hashtable<String, Object> getSearchParams(HttpServletRequest request) {
        return getSearchParams(request, null);
    }

    /**
     * Collects list parameters from the request and optional form. The domain comes from
     * DOMAIN_NAME or the login's default. The OU and group selections come from the storeSelElem
     * JSON. The remaining values are the wrapped search text, a false ASCENDING, and the paging
     * values. FROM_INDEX and RANGE are required: when either is missing or not a number, the
     * exception is logged and the table is returned without the paging values.
     */
    public static Hashtable<String, Object> getSearchParams(HttpServletRequest request, DynaValidatorForm bean) {
        Hashtable<String, Object> searchParams = new Hashtable<String, Object>();
        try {
            HttpSession session = request.getSession();
            String domainName = request.getParameter("DOMAIN_NAME");
            // An empty or missing domain parameter falls back to the default domain of the
            // session's login, which may itself be null.
            if (domainName == null || domainName.length() == 0) {
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                domainName = getDefaultDomainName(loginId);
            }
            searchParams.put("DOMAIN_NAME", domainName);
            if (bean != null && bean.get("storeSelElem") != null && !bean.get("storeSelElem").equals("")) {
                String decodedStr = bean.get("storeSelElem").toString();
                JSONObject storeSelElem = new JSONObject(decodedStr);
                JSONObject ouObj = storeSelElem.optJSONObject("ou");
                JSONObject grpObj = storeSelElem.optJSONObject("group");
                boolean wholeDomainSelected = false;
                // The keys of the "ou" object are URL-encoded GUIDs; each is decoded and resolved
                // to a DN, and GUIDs that do not resolve are dropped.
                if (ouObj != null) {
                    Iterator<String> ouIterator = ouObj.keys();
                    ArrayList<String> ouDNs = new ArrayList<String>();
                    while (ouIterator.hasNext()) {
                        String ouDN = getOuDN(URLDecoder.decode(ouIterator.next(), "UTF-8"), domainName);
                        if (ouDN != null) {
                            ouDNs.add(ouDN.replaceAll("\\\\", "\\\\\\\\")); // escape backslashes in the OU DN for use in the where condition
                        }
                    }
                    searchParams.put("OU_LIST", ouDNs);
                    // When OUs were given but none resolved to a DN, the group selection is
                    // skipped, and the OU list is stored empty.
                    wholeDomainSelected = ouObj.length() > 0 && ouDNs.size() == 0;
                }
                // The keys of the "group" object are stored URL-decoded, and getSQForMPMUsers
                // later copies them to GROUP_GUID_LIST.
                if (!wholeDomainSelected && grpObj != null) {
                    Iterator<String> grpIterator = grpObj.keys();
                    ArrayList<String> grpDNs = new ArrayList<String>();
                    while (grpIterator.hasNext()) {
                        String grpDN = grpIterator.next();
                        if (grpDN != null) {
                            grpDNs.add(URLDecoder.decode(grpDN, "UTF-8"));
                        }
                    }
                    searchParams.put("GROUP_LIST", grpDNs);
                }
            }
            // Wrapping in asterisks here is what setRequestAttributes strips again when it shows
            // the text.
            if (request.getParameter("SEARCH_STRING") != null) {
                searchParams.put("SEARCH_STRING", "*" + request.getParameter("SEARCH_STRING") + "*");
            }
            // ASCENDING is stored only when the request asks for false; true or absent leaves the
            // key out.
            if ((request.getParameter("ASCENDING") != null)
                    && !Boolean.parseBoolean(request.getParameter("ASCENDING"))) {
                searchParams.put("ASCENDING", false);
            }
            // Integer.parseInt throws on a missing parameter, so START_INDEX and NUM_OF_OBJECTS
            // are both absent or both present only if FROM_INDEX fails first.
            searchParams.put("START_INDEX", Integer.parseInt(request.getParameter("FROM_INDEX")));
            searchParams.put("NUM_OF_OBJECTS", Integer.parseInt(request.getParameter("RANGE")));
            // These fixed entries are passed on to the user query builder as the extra columns and
            // the distinct column.
            searchParams.put("SELECT_COLUMNS", new String[]{"E_MAIL", "OBJECT_GUID"});
            searchParams.put("DISTINCT_COLUMN", "SAM_ACCOUNT_NAME");
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return searchParams;
    }

}
