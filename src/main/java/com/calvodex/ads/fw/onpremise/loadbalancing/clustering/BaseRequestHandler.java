/*
 * Answers requests that other cluster nodes send through JGroups. Each incoming buffer is
 * deserialized into a map, and its OPERATION entry picks a case. That case reads its own keys from
 * the same map and calls cache, wrapper, table-metadata, file or authentication helpers.
 * Operations not matched in the switch go to the ClusterMessageListener supplied by
 * ADSObjectBuilder. Whatever value a case produces is wrapped under RESPONSE_DATA in a new
 * serialized reply message. A few cases catch and log their own failures, while exceptions from
 * the others propagate out of handle.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing.clustering;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ads.fw.db.backup.BackupAPI;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLHandler;
import com.calvodex.ads.fw.iprestriction.IPRestrictionHandler;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterPreChecks;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.persistence.ADSClusterMetaDataListener;
import com.calvodex.ads.fw.sso.cookie.TicketHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.wrapper.WrapperHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Message;
import org.jgroups.blocks.RequestHandler;
import org.json.JSONObject;

/**
 * Holds no instance fields, so each call works only from the message it is given and from static
 * helpers.
 */
public class BaseRequestHandler implements RequestHandler {

    /**
     * Operation names: a sender puts one of these under OPERATION, and the string switch in handle
     * matches them by equals, so sender and receiver must use identical spelling.
     */
    public static final String UNDO_ADD_NODE                = "UNDO_ADD_NODE";
    public static final String UNDO_CREATE_CLUSTER          = "UNDO_CREATE_CLUSTER";
    public static final String UPDATE_SAML_CERTS            = "UPDATE_SAML_CERTS";
    public static final String REMOVE_CACHE                 = "REMOVE_CACHE";
    public static final String CLEAR_CACHE                  = "CLEAR_CACHE";
    public static final String REINIT_LOGFORWARDER          = "REINIT_LOGFORWARDER";
    public static final String CONFIGURE_SECONDARY          = "CONFIGURE_SECONDARY";
    public static final String RESTART                      = "RESTART";
    public static final String DB_SYNC_ADD_EVENT            = "DB_SYNC_ADD_EVENT";
    public static final String SHUTDOWN                     = "SHUTDOWN";
    public static final String IP_RESTRICT_CONFIG_UPDATE    = "IP_RESTRICT_CONFIG_UPDATE";
    public static final String RESET_PRODUCT_PARAMS         = "RESET_PRODUCT_PARAMS";
    public static final String RESET_PRODUCT_CENT_SETTINGS  = "RESET_PRODUCT_CENT_SETTINGS";
    public static final String UPDATE_ANY_PDT_INTEGRATED    = "UPDATE_ANY_PDT_INTEGRATED";
    public static final String RESET_PRODUCT_FEATURES       = "RESET_PRODUCT_FEATURES";
    public static final String BACKUP_DB_NOW                = "BACKUP_DB_NOW";
    public static final String COPY_BCP_FILES               = "COPY_BCP_FILES";
    public static final String SET_PRODUCT_DETAILS          = "SET_PRODUCT_DETAILS";
    public static final String UPDATE_FILES                 = "UPDATE_FILES";
    public static final String CLUSTER_PRE_CONDITIONS       = "CLUSTER_PRE_CONDITIONS";
    public static final String DELETE_FILES                 = "DELETE_FILES";
    /**
     * Not an operation but the key under which handle stores the result in every reply map.
     */
    public static final String RESPONSE_DATA                = "RESPONSE_DATA";
    public static final String REMOVE_CLUSTERING            = "REMOVE_CLUSTERING";
    public static final String ADD_TABLE_DEF                = "ADD_TABLE_DEF";
    public static final String ALTER_TABLE_DEF              = "ALTER_TABLE_DEF";
    public static final String REMOVE_TABLE_DEF              = "REMOVE_TABLE_DEF";
    public static final String ADD_TABLE_DEFS                = "ADD_TABLE_DEFS";
    public static final String REMOVE_TABLE_DEFS              = "REMOVE_TABLE_DEFS";
    public static final String STOP_SCHEDULER               = "STOP_SCHEDULER";
    public static final String VERIFY_HS_KEY                = "VERIFY_HS_KEY";

    private static Logger logger = Logger.getLogger("ADSLogger");

    @Override
    @SuppressWarnings("unchecked")
    public Object handle(Message message) throws Exception {
        // The buffer must hold a serialized Map; each case casts its entries to the type it
        // expects, so a wrongly typed entry fails with ClassCastException out of handle, and a
        // missing OPERATION makes the switch on a null String throw NullPointerException.
        Map<String, Object> data = SerializationUtil.deserailize(message.getBuffer());
        String operation = (String) data.get("OPERATION");
        // Stays null for operations that produce nothing, so their reply still carries
        // RESPONSE_DATA mapped to null.
        Object result = null;
        switch (operation) {
            case REMOVE_CACHE:
                Object obj = data.get("DATA");
                // A List value is cast so the call is compiled against the List argument type; any
                // other value, null included, is passed as a plain Object.
                if (obj instanceof List) {
                    List listObj = (List) obj;
                    ClusterHandler.getAdsCacheRepoImpl().removeCacheDataWOCluster(listObj);
                } else {
                    ClusterHandler.getAdsCacheRepoImpl().removeCacheDataWOCluster(obj);
                }
                break;
            case CLEAR_CACHE:
                // A non-null DATA names one database id to clear; null falls back to the
                // no-argument clear method.
                String dbId = (String) data.get("DATA");
                if (dbId != null) {
                    ClusterHandler.getAdsCacheRepoImpl().clearCachedDataWOCluster(dbId);
                } else {
                    ClusterHandler.getAdsCacheRepoImpl().clearCachedDataWOCLuster();
                }
                break;
            case REINIT_LOGFORWARDER:
                LogForwardHandler.getInstance().reInitConfig();
                break;
            case CONFIGURE_SECONDARY:
                // IS_EXTERNAL_DB arrives as a String rather than a Boolean, and whatever
                // configureSecondary returns is sent back to the caller.
                Properties dbProps = (Properties) data.get("ALL_DB_CONFIG_DATA");
                String dbType = (String) data.get("DB_TYPE");
                String isExternalDB = (String) data.get("IS_EXTERNAL_DB");
                result= ClusterHandler.configureSecondary (dbProps, dbType, isExternalDB);
                break;
            case RESTART:
                WrapperHandler.restartAndReturn();
                break;
            case DB_SYNC_ADD_EVENT:
                JSONObject event = (JSONObject) data.get("EVENT");
                Long eventTime = (Long) data.get("EVENT_TIME");
                // The reply here is always a JSONObject: Success when addEvent returns true, Error
                // otherwise, and Error with Invalid parameters when EVENT or EVENT_TIME is
                // missing; EVENT_TIME is only checked for presence and is not passed on.
                result = new JSONObject();
                if (event != null && eventTime != null) {
                    Boolean isSuccess = DBSyncLogHandler.addEvent(event);
                    if(isSuccess) {
                        ((JSONObject)result).put("Success", "Event added successfully");
                    } else {
                        ((JSONObject)result).put("Error", "Error while adding event to dbsync log");
                    }
                } else {
                    ((JSONObject)result).put("Error", "Invalid parameters");
                }
                break;
            case SHUTDOWN:
                WrapperHandler.stop();
                break;
            case IP_RESTRICT_CONFIG_UPDATE:
                // The timestamp travels under a key equal to the operation name itself.
                Long lastUpdateTimeStamp = (Long) data.get("IP_RESTRICT_CONFIG_UPDATE");
                IPRestrictionHandler.resetConfig(lastUpdateTimeStamp);
                break;
            case RESET_PRODUCT_PARAMS:
                CommonUtil.resetProductParams();
                break;
            case RESET_PRODUCT_CENT_SETTINGS:
                CommonUtil.resetProductCentralizedSettings();
                break;
            case UPDATE_ANY_PDT_INTEGRATED:
                CommonUtil.isAnyProductIntegrated();
                break;
            case RESET_PRODUCT_FEATURES:
                FeatureUtil.resetProductFeatures();
                break;
            case BACKUP_DB_NOW:
                JSONObject params = (JSONObject) data.get("PARAMS");
                BackupAPI.backupDB(params);
                break;
            case COPY_BCP_FILES:
                // Both streams start null so the finally block can close whichever ones were
                // opened; closeSilently is called on both either way.
                FileOutputStream fos = null;
                FileOutputStream fos1 = null;
                try {
                    File bcpExeFile = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "BCP.EXE");
                    File bcpRllFile = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "BCP.RLL");
                    // createNewFile returns false and does nothing when the file already exists,
                    // and FileOutputStream truncates on open, so an existing BCP file is
                    // overwritten with the sent bytes.
                    bcpExeFile.getAbsoluteFile().createNewFile();
                    bcpRllFile.getAbsoluteFile().createNewFile();
                    byte[] bcpExe = (byte[]) data.get("BCP_EXE");
                    byte[] bcpRll = (byte[]) data.get("BCP_RLL");
                    fos = new FileOutputStream(bcpExeFile);
                    fos.write(bcpExe);
                    fos1 = new FileOutputStream(bcpRllFile);
                    fos1.write(bcpRll);
                } catch (Exception e) {
                    // Any failure here, such as an absent byte array or an unwritable bin
                    // directory, is logged at INFO and the reply still carries a null result.
                    logger.log(Level.INFO, "Error in BaseRequestHandler - COPY_BCP_FILES", e);
                } finally {
                    CommonUtil.closeSilently(fos);
                    CommonUtil.closeSilently(fos1);
                }
                break;
            case SET_PRODUCT_DETAILS:
                // Errors from setProductDetails are logged at INFO and the reply carries null, the
                // same as on success.
                try {
                    String key = (String) data.get("KEY");
                    String value = (String) data.get("VALUE");
                    StartupUtil.setProductDetails(key, value);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Error in BaseRequestHandler - SET_PRODUCT_DETAILS", e);
                }
                break;
            case UPDATE_FILES:
                handleFileUpdate(data);
                break;
            case DELETE_FILES:
                handleFileDelete(data);
                break;
            case UPDATE_SAML_CERTS:
                // The generic cast is unchecked, so the values are only seen as byte arrays when
                // SSOSAMLHandler reads them.
                HashMap<String, byte[]> samlCerts = (HashMap<String,byte[]>)data.get("FILES");
                SSOSAMLHandler.updateSAMLCerts(samlCerts);
                break;
            case UNDO_ADD_NODE:
                ClusterHandler.undoAddNewNodeInSecondary();
                break;
            case UNDO_CREATE_CLUSTER:
                ClusterHandler.undoCreateClusterInSecondary();
                break;
            case CLUSTER_PRE_CONDITIONS:
                result = ClusterPreChecks.clusterStartupChecks();
                break;
            case REMOVE_CLUSTERING:
                ClusterHandler.removeClusterSecondary();
                break;
            case ADD_TABLE_DEF:
                // Each table-metadata case reads a different key (TABLE_DEF, ALTER_QUERY,
                // TABLE_NAME, TABLE_DEFS, TABLE_NAMES); a sender using the wrong key makes the
                // listener receive null.
                TableDefinition tblDef = (TableDefinition) data.get("TABLE_DEF");
                ADSClusterMetaDataListener.addTableDefinition(tblDef);
                break;
            case ALTER_TABLE_DEF:
                AlterTableQuery alterTblQuery = (AlterTableQuery) data.get("ALTER_QUERY");
                ADSClusterMetaDataListener.alterTableDef(alterTblQuery);
                break;
            case REMOVE_TABLE_DEF:
                String tabName = (String) data.get("TABLE_NAME");
                ADSClusterMetaDataListener.removeTableDef(tabName);
                break;
            case ADD_TABLE_DEFS:
                List<TableDefinition> tableDefs = (List<TableDefinition>) data.get("TABLE_DEFS");
                ADSClusterMetaDataListener.addTableDefs(tableDefs);
                break;
            case REMOVE_TABLE_DEFS:
                List<String> tableNames = (List<String>) data.get("TABLE_NAMES");
                ADSClusterMetaDataListener.removeTableDefs(tableNames);
                break;
            // Matched by a string literal rather than a constant, like VERIFY_SEC_DETAILS below;
            // the ticket cached for TICKET_ID becomes the reply.
            case "GET_SSO_TICKET":
                String ticketId = (String)data.get("TICKET_ID");
                result = TicketHandler.init().getTicketFrmCache(ticketId);
                break;
            case STOP_SCHEDULER:
                ClusterUtil.stopAndIgnoreScheduler();
                break;
            case VERIFY_HS_KEY:
                String hsKey = (String)data.get("HS_KEY");
                // The reply is a fixed SUCCESS or FAILED string, never the key itself; the
                // comparison ignores case, and a null HS_KEY gives FAILED because equalsIgnoreCase
                // returns false for null.
                result = RestAPIKey.getKey().equalsIgnoreCase(hsKey) ? "SUCCESS" : "FAILED" ;
                break;
            case "VERIFY_SEC_DETAILS" :
                JSONObject sec = (JSONObject)data.get("NODE_DETAILS");
                result = verifySecDetails(sec);
                break;
            default:
                // Any operation not handled above is passed, with the whole data map, to the
                // listener built by ADSObjectBuilder, and its return value becomes the reply.
                ClusterMessageListener listener = ADSObjectBuilder.getInstance().getClusterMessageListenerImpl();
                result = listener.onMessage(operation, data);
                break;
        }

        // Every path that does not throw ends here: the result, possibly null, is put under
        // RESPONSE_DATA and serialized into a fresh Message that JGroups sends back as the
        // response.
        Message retMessage = new Message();
        HashMap hashMap = new HashMap();
        hashMap.put(RESPONSE_DATA, result);
        retMessage.setBuffer(SerializationUtil.serialize(hashMap).toByteArray());
        return retMessage;
    }

    private JSONObject verifySecDetails(JSONObject sec) {
        JSONObject res = new JSONObject();
        try {
            JSONObject authStatus = ClusterUtil.authenticate(sec.optString("USERNAME"), sec.optString("PASSWORD"));
            if(!"success".equals(authStatus.optString("STATUS"))) {
                res = new JSONObject();
                res.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.error.auth_error"));
                return res;
            }
            // Absent values default to null; equalsIgnoreCase called on a null nodeIp throws, and
            // the catch then returns the empty res.
            String nodeIp = sec.optString("NODE_IP", null);
            String nodePort = sec.optString("NODE_PORT", null);
            Properties props = ClusterUtil.getIPPort();
            if(nodeIp.equalsIgnoreCase(props.getProperty("host")) && nodePort.equalsIgnoreCase(props.getProperty("port"))){
                res.put("sSTATUS","");
            }else{
                res.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.update_node_details.incorrect_node_details"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return res;
    }

    /**
     * Each FILES entry is appended directly to server.home with no separator added, and only files
     * that exist are deleted. An exception such as FILES being absent stops the loop and is
     * logged, leaving later entries untouched.
     */
    private void handleFileDelete(Map<String, Object> data) {
        try {
            List<String> files = (List<String>) data.get("FILES");
            for (int i = 0; i < files.size(); i++) {
                File file = new File(System.getProperty("server.home") + files.get(i));
                if(file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in handleFileDelete", e);
        }
    }

    /**
     * Writes each byte array in FILES to server.home plus its relative-path key, with no separator
     * added, so a key /conf/a.xml under /opt/app becomes /opt/app/conf/a.xml. The matching
     * LAST_MODIFIED value is passed to writeToFile, or null. A failure on one file ends the loop
     * and is logged, and files already written stay written. The method is protected, so a
     * subclass can replace it.
     */
    @SuppressWarnings("unchecked")
    protected void handleFileUpdate(Map<String, Object> data) {
        try {
            HashMap<String, byte[]> files = (HashMap<String, byte[]>) data.get("FILES");
            HashMap<String, Long> lastModAllFiles = (HashMap<String, Long>) data.get("LAST_MODIFIED");
            Set<String> keys = files.keySet();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String relativePath = iterator.next();
                byte[] bytes = files.get(relativePath);
                Long lastModified = null;
                // LAST_MODIFIED is optional, and a path missing from it also yields null.
                if(lastModAllFiles != null) {
                    lastModified = lastModAllFiles.get(relativePath);
                }
                ClusterUtil.writeToFile(System.getProperty("server.home") + relativePath, bytes, lastModified);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in handle file update", e);
        }
    }

}
