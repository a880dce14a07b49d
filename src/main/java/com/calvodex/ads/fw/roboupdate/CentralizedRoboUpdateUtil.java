/*
 * Coordinates centralized product updates: one product queries its integrated child products over
 * REST for available patches, asks a chosen child to perform the update, and records it in the
 * ADSCentralizedRoboUpdateAudit table. The child side of the same exchanges is answered by
 * getChildPatchDetails, performRoboUpdate and the local branch of getUpgradeAudit. Three static
 * fields are shared by every caller: a non-empty patchDetailsCache makes getUpgradeStatus,
 * getChildPatchDetails and updateRunningStatus treat an update as busy, productvsTask holds one
 * abort timer per started child update, and isParentProductUpgrading blocks new starts. A started
 * update writes an audit row with STATUS_FLAG 4. A later status check rewrites that row to 0 or 2
 * by comparing builds, or the timer rewrites it to 8 once the delay passes.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class CentralizedRoboUpdateUtil {

  private static Logger logger = Logger.getLogger("ADSLogger");
  /**
   * Keyed by product id. Entries exist only while getUpgradeStatus or performRoboUpdate is
   * running, and both clear the whole map when they finish, not just their own key.
   */
  public static HashMap<Long, JSONObject> patchDetailsCache = new HashMap<Long, JSONObject>();
  /**
   * Pending abort task per product. It is removed either by changeStatus, which cancels it, or by
   * the task itself when it fires.
   */
  public static HashMap<Long,TimerTask> productvsTask = new HashMap<Long,TimerTask>();
  /**
   * While true, getUpgradeStatus answers 1024 and isUpgradeProcessAllowed returns false.
   */
  public static AtomicBoolean isParentProductUpgrading = new AtomicBoolean(false);



  /**
   * Builds one JSON entry per enabled child product, from the cache, from a live REST reply, or
   * from a fallback status built in the catch. Products whose lookup fails outright are logged and
   * left out.
   */
  public static JSONArray getIntegratedProductsPatchDetails(ADSResourceBundle rb)
  {
    JSONArray result = new JSONArray();
    JSONObject prodDetails = null;
    JSONObject featuredProducts = FeatureUtil.getFeatures("CENTRALIZED_ROBO_UPDATER");
    // The product's own id is removed, so only other products are iterated.
    featuredProducts.remove(String.valueOf(CommonUtil.getProductId()));
    Iterator keys = featuredProducts.keys();
    while (keys.hasNext())
    {
      try
      {
        // The iterator key is used to read PRODUCT_ID, and that id's string form is then used to
        // look the entry up again, so the key must equal the id string.
        Long productId = featuredProducts.getJSONObject(
            (String) keys.next()).getLong("PRODUCT_ID");
        if (!featuredProducts.getJSONObject(String.valueOf(productId)).optBoolean("IS_ENABLED"))
        {
          continue;
        }
        Criteria c = new Criteria(Column.getColumn(
            "ADSCentralizedRoboUpdateAudit", "PRODUCT_ID"), productId,
            0);
        // Picks this product's audit row only if its status is 4 (started) or 8 (aborted). A null
        // row leaves currentBuild and statusCode null.
        c = DBUtil.andCriteria(c, DBUtil.orCriteria(new Criteria(Column.getColumn(
            "ADSCentralizedRoboUpdateAudit", "STATUS_FLAG"), 4L,
            0), new Criteria(Column.getColumn(
            "ADSCentralizedRoboUpdateAudit", "STATUS_FLAG"), 8L,
            0)));
        Row r = DBUtil.getFirstRow("ADSCentralizedRoboUpdateAudit", c);
        Long currentBuild = null;
        Long statusCode = null;
        if (r != null)
        {
          currentBuild = (Long) r.get("CURRENT_BUILD_NO");
          statusCode = (Long) r.get("STATUS_FLAG");
        }
        try
        {
          JSONObject patchJSON = null;
          // A cached entry, put there by getUpgradeStatus during its call, is returned without
          // contacting the child.
          if (patchDetailsCache.containsKey(productId)) {
            patchJSON = patchDetailsCache.get(productId);
          }
          else {
            Properties params = new Properties();
            params.put("PRODUCT_ID", productId);
            RestAPI api = new RestAPI();
            api.execute(productId, "GET_CENTRALIZED_ROBOUPDATE_DETAILS", params);
            prodDetails = api.getResponseJSON();
            if(RestAPIUtil.isAuthorizationFailed(prodDetails))
            {
              throw new Exception("UNAUTHORIZED");
            }
            patchJSON = prodDetails.getJSONArray("AVAILABLE_PATCH_DETAILS").getJSONObject(0);
            // A child still reporting 16 is routed to the catch so the audit state decides the
            // reported flag.
            if (patchJSON.optLong("UPDATE_STATUS_FLAG") == 16L)
            {
              throw new Exception("DOWNLOAD_NOT_COMPLETED");
            }
            // Reconciles the audit row only when one exists. For example, a reported build 6500
            // against a recorded latest 6500 sets the status to 0, while 6400 sets it to 2.
            if(currentBuild!=null)
              changeStatus(productId,patchJSON.getLong("CURRENT_BUILD_NO"), (Long)r.get("LATEST_PPM_BUILD_NO"), c);
          }
          // An entry without the support flag counts as supported.
          if (patchJSON.optBoolean("CENTRALIZED_ROBO_UPDATE_SUPPORTED",true))
          {          
            getReleaseNoteLink(patchJSON, productId, rb);
            result.put(patchJSON);
          }
        }
        catch (Exception ex)
        {
          // Fallback entry. With an audit row in status 4, DOWNLOAD_NOT_COMPLETED gives 16 and any
          // other failure gives 32. A row in status 8 gives 128. With no row, UNAUTHORIZED gives
          // 1025, and anything else gives 512.
          prodDetails = new JSONObject();
          getReleaseNoteLink(prodDetails, productId, rb);
          prodDetails.put("PRODUCT_ID", productId);
          if (statusCode != null && statusCode.equals(4L))
          {
            long ppmStatusCode = ex.getMessage().equals("DOWNLOAD_NOT_COMPLETED") ? 16L : 32L;
            prodDetails.put("UPDATE_STATUS_FLAG", ppmStatusCode);
            prodDetails.put("CURRENT_BUILD_NO", currentBuild);
          }
          else if(statusCode != null && statusCode.equals(8L))
          {
            prodDetails.put("UPDATE_STATUS_FLAG", 128L);
            prodDetails.put("CURRENT_BUILD_NO", currentBuild);
          }
          else if (ex.getMessage().equals("UNAUTHORIZED"))
          {
            prodDetails.put("UPDATE_STATUS_FLAG", 1025L);
          }
          else
          {
            prodDetails.put("UPDATE_STATUS_FLAG", 512L);
          }
          result.put(prodDetails);
        }
      }
      catch (Exception ex)
      {
        logger.log(Level.INFO, "Exception occured while getting IntegratedProductsPatchDetails", ex);
      }
    }
    return result;
  }

  /**
   * Starts an update on the child named in PATCH_DETAILS, but only when no cache entry, no pending
   * timer and no parent upgrade exist; otherwise it returns flag 1024. It returns null if parsing
   * the query fails before a response is built.
   */
  public static JSONObject getUpgradeStatus(JSONObject queryParams) {
    JSONObject upgradeStatus = null;

    try {
      JSONObject patchDetails = new JSONObject(queryParams.getString("PATCH_DETAILS"));
      Long productId = (Long) patchDetails.getLong("PRODUCT_ID");
      if (patchDetailsCache.isEmpty() && productvsTask.isEmpty() && !isParentProductUpgrading.get()) {
        String currentBuilNo = patchDetails.optString("CURRENT_BUILD_NO",null);
        String ppmBuildNO = patchDetails.optString("BUILD_NO", null);
        boolean isPPMDownloaded = queryParams.optBoolean("IS_PPM_DOWNLOADED");
        // Marking 16 before caching lets concurrent listings report a pending download for this
        // product.
        if (!isPPMDownloaded) {
          patchDetails.put("UPDATE_STATUS_FLAG", 16L);
        }
        // This entry is what other calls see as the busy signal until the finally block clears it.
        patchDetailsCache.put(productId, patchDetails);
        try {
        Properties params = new Properties();
        params.put("IS_PPM_DOWNLOADED", isPPMDownloaded);
        try {
          RestAPI api = new RestAPI();
          api.execute(productId, "PERFORM_ROBOUPDATE", params);
          upgradeStatus = api.getResponseJSON();
        } catch (Exception e) {
          logger.log(Level.INFO, "Exception occured: ", e);
          upgradeStatus = new JSONObject();
          // A read timeout is taken as the child having started, so the audit row and abort timer
          // are still created with flag 64.
          if (e.getMessage().equals("Read timed out")) {
            upgradeStatus.put("PERFORM_RU_STATUS", true);
            upgradeStatus.put("UPDATE_STATUS_FLAG", 64L);
          } else {
            upgradeStatus.put("UPDATE_STATUS_FLAG", 512L);
          }
        }
        // A true RESTART_SERVER from the child is passed back as false.
        if (upgradeStatus.optBoolean("RESTART_SERVER")) {
          upgradeStatus.put("RESTART_SERVER", false);
        }
        // The audit row records the build before the update and the target PPM build, so
        // changeStatus can later compare against them.
        if (upgradeStatus.optBoolean("PERFORM_RU_STATUS")) {
          DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
          Row row = new Row("ADSCentralizedRoboUpdateAudit");
          row.set("PRODUCT_ID", productId);
          row.set("CURRENT_BUILD_NO", currentBuilNo); 
          row.set("LATEST_PPM_BUILD_NO", ppmBuildNO);
          row.set("STATUS_FLAG", 4L);
          dataObject.addRow(row);
          CommonUtil.getPersistence().add(dataObject);
          // The default is 600000 ms, or 10 minutes. It is used as both the first delay and the
          // period, but the task cancels itself on its first run.
          Long delayAndPeriod = Long.valueOf(CommonUtil.getProductParamValue("CENTRALIZED_RU_TIMER_DELAY", "600000"));
          Timer timer = new Timer();
          TimerTask upl = new UpdateStatusListner(productId);
          timer.schedule(upl, delayAndPeriod.longValue(), delayAndPeriod.longValue());
          productvsTask.put(productId, upl);
        }
        } finally {
          patchDetailsCache.clear();
        }
      }
      else {
        upgradeStatus = new JSONObject();
        upgradeStatus.put("UPDATE_STATUS_FLAG", 1024L);
      }
    } catch (Exception ex) {
      logger.log(Level.INFO, "Exception occured in getUpgradeStatus", ex);
    }


    return upgradeStatus;
  }


  /**
   * Delegates to the product data provider and reports false on any exception.
   */
  public static boolean isCentralizedRUSupported() {
    try {
      ProductDataProvider dataProvider = ADSObjectBuilder.getInstance()
          .getProductDataProviderImpl();
      return dataProvider.isCentralizedRUSupported();
    } catch (Exception ex) {
      logger.log(Level.INFO, "Exception occured in isCentralizedRUSupported", ex);
    } 

    return false;
  }

  /**
   * Returns a one-element array describing this product's patch state. Unsupported gives only the
   * support flag; a busy cache gives 16; otherwise it adds the build, HA, load-balancing, DB and
   * audit flags plus the requested PRODUCT_ID.
   */
  public static JSONArray getChildPatchDetails(HttpServletRequest request, JSONObject queryParams,ADSResourceBundle rb) throws Exception {
    boolean isCentralizedRUSupported = isCentralizedRUSupported();
    JSONArray result = new JSONArray();
    JSONObject prodDetails = new JSONObject();
    prodDetails.put("CENTRALIZED_ROBO_UPDATE_SUPPORTED", isCentralizedRUSupported);
    if (!isCentralizedRUSupported) {
      result.put(prodDetails);
    }
    else if(!patchDetailsCache.isEmpty()) {
      prodDetails.put("UPDATE_STATUS_FLAG", 16L);
      result.put(prodDetails);
    }
    else {
      Boolean isHAEnabled =HAHandler.isHAEnabled();
      Boolean isLBEnabled =FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP");	
      Boolean isDBSupported = BackupDBUtil.isDBSupported();
      String buildNumber = CommonUtil.getBuildNumber();
      // Patch status is fetched only when HA and load balancing are both off and the database is
      // supported. Otherwise only the build number is reported.
      if(!isHAEnabled && !isLBEnabled && isDBSupported){      
        try {
          prodDetails = RoboUpdateUtil.getPatchStatus(request);
        }
        catch (Exception ex) {
          // A failed status lookup is reported as 256 together with the current build.
          prodDetails.put("UPDATE_STATUS_FLAG", 256L);
          prodDetails.put("CURRENT_BUILD_NO", buildNumber);
        }        
      }
      else{
        prodDetails.put("CURRENT_BUILD_NO", buildNumber);
      }
      prodDetails.put("IS_UPDATE_AUDIT_AVAILABLE", RoboUpdateHandler.isRUMAuditAvailable());
      prodDetails.put("IS_HA_ENABLED", isHAEnabled);
      prodDetails.put("IS_LOAD_BALANCING_ENABLED", isLBEnabled);
      prodDetails.put("IS_DB_SUPPORTED", isDBSupported);
      prodDetails.put("PRODUCT_ID", queryParams.getLong("PRODUCT_ID"));
      result.put(prodDetails);
    }
    return result;
  }

  
  /**
   * Child-side update. If the PPM is already downloaded it just asks for a restart. Otherwise it
   * checks for a patch online, downloads it, and requests a restart only when IS_DOWNLOAD_DONE is
   * true. It returns null when no patch is available.
   */
  public static JSONObject performRoboUpdate(JSONObject queryParams) throws Exception
  {
    JSONObject upgradeStatus = null;
    try{
      if(queryParams.optBoolean("IS_PPM_DOWNLOADED")){
        upgradeStatus = new JSONObject();
        upgradeStatus.put("PERFORM_RU_STATUS", true);
        upgradeStatus.put("RESTART_SERVER", true);        
      }
      else {
        JSONObject proxySettings = ProxyHandler.getProxySettings();
        CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
        checkPatchVersion.setProxy(proxySettings);
        boolean patchAvailable = checkPatchVersion.isPatchAvailableForDownload(CommonUtil.getProductName());
        if (patchAvailable)
        {
          List<Properties> patchList = checkPatchVersion.getPatchList();
          // Caches this product with 16 for the duration of the download, so getChildPatchDetails
          // answers 16 to concurrent requests.
          patchDetailsCache.put(CommonUtil.getProductId(), new JSONObject().put("UPDATE_STATUS_FLAG", 16L));
          upgradeStatus = RoboUpdateUtil.downloadPPM(patchList);
          if(upgradeStatus.optBoolean("IS_DOWNLOAD_DONE")){
            upgradeStatus.put("RESTART_SERVER", true);
            upgradeStatus.put("PERFORM_RU_STATUS", true);
          }
          patchDetailsCache.clear();
        }
      }
    }
    catch(Exception ex)
    {
      // Any failure, including in the version check, is reported as IS_DOWNLOAD_DONE false.
      upgradeStatus = new JSONObject();
      upgradeStatus.put("IS_DOWNLOAD_DONE", false);      
      logger.log(Level.INFO, "Exception occured in performRoboUpdate:", ex);
    }
    return upgradeStatus;
  }

  /**
   * Cancels the product's pending abort timer first so it cannot later overwrite the result with
   * 8. It then sets every row matching c to 0 when the current build has reached the latest build,
   * or to 2 otherwise. A null build makes the comparison throw, and the rows are left untouched.
   */
  private static void changeStatus(Long productId,Long currentBuild,Long latestBuild,Criteria c) 
  {
    try
    {     
      if(productvsTask.containsKey(productId))
      {
        TimerTask upl = productvsTask.get(productId);
        upl.cancel();
        productvsTask.remove(productId);
      }      
      Long status= 2L;
      if(currentBuild.equals(latestBuild) || currentBuild>latestBuild)
      {
          status = 0L;
      }
      DBUtil.updateColumn("ADSCentralizedRoboUpdateAudit", c, "STATUS_FLAG", String.valueOf(status));
    }
    catch (Exception ex) {
      ex.printStackTrace();
    } 
  } 


  /**
   * Adds display fields to prodDetails in place. RELEASE_NOTE_LINK is treated as a resource bundle
   * key, and the tag name is lower-cased.
   */
  private static void getReleaseNoteLink(JSONObject prodDetails, Long productId, ADSResourceBundle rb) {
    JSONObject productInfo = CommonUtil.getProductInfo(productId);
    if (productInfo.has("RELEASE_NOTE_LINK")) {
      prodDetails.put("RELEASE_NOTE_LINK", rb.getString(productInfo.getString("RELEASE_NOTE_LINK")));
    }
    prodDetails.put("PRODUCT_NAME", CommonUtil.getProductDisplayName(productId));
    prodDetails.put("PRODUCT_TAG_NAME", CommonUtil.getProductTagName(productId).toLowerCase());
    prodDetails.put("PRODUCT_ICON_STYLE", CommonUtil.getProductIconStyle(productId));
  }

  
  /**
   * On a parent product it fetches the child's audit over REST and splits each UPDATE_TIME into
   * STARTED_DATE and STARTED_TIME. Otherwise it builds the local history using the DATE_FORMAT
   * passed in. Any failure leaves UPDATE_AUDIT absent.
   */
  public static JSONObject getUpgradeAudit(JSONObject queryParams) {
    JSONObject upgradeAudit = new JSONObject();

    if(CommonUtil.isParentProduct()) {
      try {
        // Without PRODUCT_ID the REST call is made with id 0.
        Long productId = queryParams.has("PRODUCT_ID") ? queryParams.getLong("PRODUCT_ID") : 0L;
        JSONObject settings = TimeUtil.getConfiguredSettings();
        String dateTimeFormat = settings.getString("DATE_TIME_FORMAT");
        JSONObject timeFormat = new JSONObject();
        timeFormat.put("TIME_FORMAT", dateTimeFormat);
        Properties params = new Properties();
        params.put("GET_UPGRADE_AUDIT", true);
        params.put("DATE_FORMAT", timeFormat);
        RestAPI api = new RestAPI();
        api.execute(productId, "GET_CENTRALIZED_ROBOUPDATE_DETAILS", params);
        JSONObject apiResponse = api.getResponseJSON();
        JSONArray history = apiResponse.getJSONArray("UPDATE_AUDIT");
        // The format is split at the first " hh", or else " HH". For "dd/MM/yyyy hh:mm a", pos is
        // 10, giving "dd/MM/yyyy" and "hh:mm a". A format with neither gives pos -1, and substring
        // throws into the catch.
        int pos = dateTimeFormat.contains(" hh") ? dateTimeFormat.indexOf(" hh") : dateTimeFormat.indexOf(" HH");
        String dateOnly = dateTimeFormat.substring(0, pos);
        String timeOnly = dateTimeFormat.substring(pos + 1);
        SimpleDateFormat  sdf = new SimpleDateFormat(dateTimeFormat);
        for(int i=0; i<history.length();i++) {
          Date updatedDateTime=  sdf.parse(history.getJSONObject(i).getString("UPDATE_TIME"));
          Calendar cal = Calendar.getInstance();
          cal.setTime(updatedDateTime);
          SimpleDateFormat dateFormatter = new SimpleDateFormat(dateOnly);
          // Every 'z' is stripped from the time pattern, so STARTED_TIME carries no time-zone
          // text.
          SimpleDateFormat timeFormatter = new SimpleDateFormat(timeOnly.replace("z", ""));
          history.getJSONObject(i).put("STARTED_DATE", dateFormatter.format(cal.getTime()));
          history.getJSONObject(i).put("STARTED_TIME", timeFormatter.format(cal.getTime()));
        }
        upgradeAudit.put("UPDATE_AUDIT", history);
      }
      catch(Exception ex)
      {
        logger.log(Level.INFO, "Exception occured in getUpgradeAudit", ex);
      } 
    }       
    else {
      try {
        JSONArray history = RoboUpdateHandler.getUpdateHistoryList(new JSONObject(queryParams.getString("DATE_FORMAT")));
        upgradeAudit.put("UPDATE_AUDIT", history);
      }
      catch(Exception ex) {
        logger.log(Level.INFO, "Exception occured in getUpgradeAudit", ex);
      }
    }

    return upgradeAudit;
  }
  /**
   * Without a product id, every audit row in status 4 is moved to 8.
   */
  public static void changeStatusToAbort()
  {
    changeStatusToAbort(null);
  }
  /**
   * Moves audit rows in status 4 to 8, limited to one product when productId is non-null. Failures
   * are logged only.
   */
  public static void changeStatusToAbort(Long productId)
  {
    Criteria c = new Criteria(Column.getColumn(
        "ADSCentralizedRoboUpdateAudit", "STATUS_FLAG"), 4L,
        0);
    if(productId!=null)
    {
      c = DBUtil.andCriteria(c, new Criteria(Column.getColumn(
          "ADSCentralizedRoboUpdateAudit", "PRODUCT_ID"), productId,
          0));
    }
    try
    {
      DBUtil.updateRow("ADSCentralizedRoboUpdateAudit", c, new JSONObject().put("STATUS_FLAG", 8L));                        
    }
    catch (Exception ex) {
      logger.log(Level.INFO, "Exception occured while changing status in UpdateStatusListner", ex);      
    } 
  } 

  /**
   * Only a parent product with the feature enabled asks its children for running status. Any
   * product is refused while isParentProductUpgrading is set.
   */
  public static boolean isUpgradeProcessAllowed()
  {
    boolean isAnyChildProductUpgrading = false;
    if(CommonUtil.isParentProduct() && isCentralizedRUFeatureEnabled(String.valueOf(CommonUtil.getProductId())))
    {
      JSONObject productStatus = new JSONObject();
      new CheckUpdateStatus().updateRunningStatus(productStatus);
      isAnyChildProductUpgrading = productStatus.optBoolean("IS_ANY_UPDATE_IN_PROGRESS");
    }
    return !isAnyChildProductUpgrading && !isParentProductUpgrading.get();
  }
  
  /**
   * True as soon as any entry has flag 32 or 16. The unbraced loop body is the try, so an
   * unreadable entry is logged and the next one checked.
   */
  public static boolean checkPatchDetails(JSONArray patchDetails)
  {
    JSONObject patch = null;
    for(int i =0 ; i<patchDetails.length(); i++)
    try
    {              
      patch = patchDetails.getJSONObject(i);
      if(patch.optLong("UPDATE_STATUS_FLAG")==32L || patch.optLong("UPDATE_STATUS_FLAG")==16L)
      {
        return true;
      }
    }
    catch (Exception ex)
    {
      logger.log(Level.INFO, "Exception occure while checking checkPatchDetails: ", ex);
    }
    return false;
  }
  
  
  /**
   * Deletes every audit row for the product regardless of status. Errors are logged only.
   */
  public static void removeCentralizedRoboUpdateAudits(Long productId)
  {
    try
    {
      Criteria c = new Criteria(Column.getColumn(
              "ADSCentralizedRoboUpdateAudit", "PRODUCT_ID"), productId,
              0);
      CommonUtil.getPersistence().delete(c);
    }
    catch (Exception ex)
    {
      logger.log(Level.INFO, "Exception Occured: ", ex);
    }
  }
  
  /**
   * Abort timer for one started child update. Its first run marks that product's status-4 rows as
   * 8, drops its productvsTask entry and cancels itself, so it fires at most once.
   */
  public static class UpdateStatusListner extends TimerTask
  {
    Long productId;
    public UpdateStatusListner(Long productId)
    {
      this.productId = productId;     
    }
    @Override
    public void run()
    {
      logger.log(Level.INFO,"Going to abort Child product update status");
      changeStatusToAbort(productId);      
      productvsTask.remove(productId);
      this.cancel();
    }
  }  
  
  /**
   * Thread that, for a parent product with the feature enabled, records whether an update is
   * running and whether any child supports centralized updates. Both flags stay false otherwise or
   * on failure.
   */
  public static class CheckUpdateStatus extends Thread {
    private boolean isAnyProcessRunning = false;
    private boolean isChildProductAvailable = false;
    private Logger logger = Logger.getLogger("ADSLogger");
    
    public boolean getUpdateRunningStatus() {
      return isAnyProcessRunning;
    }
    
    public boolean isChildProductAvailable() {
      return isChildProductAvailable;
    }
    
    public void setUpdateProcessStatus(boolean isAnyProcessRunning) {
      this.isAnyProcessRunning = isAnyProcessRunning;
    }
    
    public void setChildProductAvailableStatus(boolean isChildProductAvailable) {
      this.isChildProductAvailable = isChildProductAvailable;
    }
    
    @Override
    public void run() {
      if(CommonUtil.isParentProduct() && isCentralizedRUFeatureEnabled(String.valueOf(CommonUtil.getProductId()))) {
        try {
          JSONObject productStatus = new JSONObject();
          updateRunningStatus(productStatus);
          setUpdateProcessStatus(productStatus.optBoolean("IS_ANY_UPDATE_IN_PROGRESS"));
          setChildProductAvailableStatus(productStatus.optBoolean("IS_ANY_CHILD_SUPPORTS_CENTRALIZED_RU"));
        }
        catch (Exception e) {
          logger.log(Level.INFO, " ", e);
        }
      }
    }
    
    /**
     * Fills productStatus in place. A non-empty cache sets both flags true. With no status-4 audit
     * row, it returns after finding the first enabled child that reports support, leaving the
     * in-progress flag unset. With such a row, it asks that child and either flags progress on 16
     * or reconciles the row through changeStatus.
     */
    public void updateRunningStatus(JSONObject productStatus)
    {

      if(!patchDetailsCache.isEmpty())
      {
        productStatus.put("IS_ANY_UPDATE_IN_PROGRESS", true);
        productStatus.put("IS_ANY_CHILD_SUPPORTS_CENTRALIZED_RU", true);
      }
      else
      {
        try {
          Criteria c = new Criteria(Column.getColumn(
              "ADSCentralizedRoboUpdateAudit", "STATUS_FLAG"), 4L,
              0);
          Row r = DBUtil.getFirstRow("ADSCentralizedRoboUpdateAudit", c);
          Properties params = new Properties();
          params.put("GET_PRODUCT_RUNNING_STATUS", true);
          if (r == null) {
            JSONObject featuredProducts = FeatureUtil.getFeatures("CENTRALIZED_ROBO_UPDATER");
            featuredProducts.remove(String.valueOf(CommonUtil.getProductId()));
            Iterator keys = featuredProducts.keys();
            while (keys.hasNext()) {
              try
              {
                Long productId = featuredProducts.getJSONObject(
                    keys.next().toString()).getLong("PRODUCT_ID");
                if (!featuredProducts.getJSONObject(String.valueOf(productId)).optBoolean("IS_ENABLED"))
                {
                  continue;
                }
                RestAPI api = new RestAPI();
                api.execute(productId, "GET_CENTRALIZED_ROBOUPDATE_DETAILS", params);
                JSONObject responseDetails = api.getResponseJSON();
                if (responseDetails.optBoolean("CENTRALIZED_ROBO_UPDATE_SUPPORTED")) {
                  productStatus.put("IS_ANY_CHILD_SUPPORTS_CENTRALIZED_RU", true);
                  return;
                }
              }
              catch (Exception ex) {
                logger.log(Level.INFO, "Exception occured:", ex);
              }
            }
            return;
          }
          Long productId = (Long) r.get("PRODUCT_ID");
          try {
            RestAPI api = new RestAPI();
            api.execute(productId, "GET_CENTRALIZED_ROBOUPDATE_DETAILS", params);
            JSONObject responseDetails = api.getResponseJSON();
            if (responseDetails.optLong("UPDATE_STATUS_FLAG") == 16L) {
              productStatus.put("IS_ANY_UPDATE_IN_PROGRESS", true);
            }
            else {
              changeStatus(productId,responseDetails.getLong("CURRENT_BUILD_NO"), (Long)r.get("LATEST_PPM_BUILD_NO"), c);
            }
          }
          catch (Exception ex) {
            // A refused connection to the updating child counts as an update still in progress.
            if (ex.getMessage().contains("Connection refused")) {
              logger.log(Level.INFO, "Exception occure while checking process running status: ", ex);
              productStatus.put("IS_ANY_UPDATE_IN_PROGRESS", true);
            } else {
              // Only the message is carried over, and the outer catch logs it, so the support flag
              // below is not set.
              throw new Exception(ex.getMessage());
            }
          }
          productStatus.put("IS_ANY_CHILD_SUPPORTS_CENTRALIZED_RU", true);
        }
        catch (Exception ex) {
          logger.log(Level.INFO, "Exception occured: ", ex);
        }
      }
    }
  }
  
  /**
   * False when the product id is not a key of the feature settings, its IS_ENABLED is absent, or
   * reading the settings fails.
   */
  public static boolean isCentralizedRUFeatureEnabled(String productId)
  {
    boolean isEnabled = false;
    try
    {
      JSONObject featuredProducts = FeatureUtil.getFeatures("CENTRALIZED_ROBO_UPDATER");
      if(featuredProducts.has(productId))
        isEnabled = featuredProducts.getJSONObject(productId).optBoolean("IS_ENABLED");
    }
    catch (Exception ex)
    {
      logger.log(Level.INFO, "Exception occurred in isCentralizedRUFeatureEnabled:", ex.getMessage());
    }
    return isEnabled;
  }
  
}
