/*
 * Serves the directory-sync screens: each handler reads servlet request parameters, delegates the
 * work to APFSyncUtil, APFPrimarySourceUtil or APFApplicationUtil, reshapes results with
 * APFSyncClientUtil, and writes one JSON string through CommonUtil.setResponseJSON. Paging, search
 * and sort values usually arrive packed inside a JSON-encoded parameter such as "request",
 * "pagination" or "data", while ids arrive as plain numeric parameters. The handlers cover sync
 * review, advanced settings and templates, primary-source rules and ordering, attribute priority,
 * linked user and group summaries, manual sync and polling, and sync history. Apart from the
 * logger and the singleton instance, no state is shared between calls. Most handlers catch
 * exceptions and still answer with a status object, but some parse input outside their try block
 * and a few write nothing when they fail.
 */
package com.calvodex.wsmfw.apf.sync.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeDTO;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributesUtil;
import com.calvodex.wsmfw.apf.applications.attributes.model.AccountLinking;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.applications.primarysource.APFPrimarySourceUtil;
import com.calvodex.wsmfw.apf.applications.primarysource.models.APFAppPriorityModel;
import com.calvodex.wsmfw.apf.applications.primarysource.models.APFPrimarySourceRuleMapping;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFErrorCode;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.model.TableDataModel;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.model.SyncSettings;
import com.calvodex.wsmfw.apf.sync.util.APFSyncClientUtil;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;
import com.calvodex.wsmfw.apf.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.util.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance fields, so the one shared instance from getInstance can serve every request. The
 * template, primary-source, approval-attribute and attribute-priority handlers are static and are
 * called without it.
 */
public class APFSyncAPI
{
    /**
     * One shared framework logger. Each handler logs its failures here at SEVERE, usually with the
     * exception attached.
     */
    private static Logger logger                     = Logger.getLogger("ADSLogger");
    /**
     * Created eagerly when the class loads, so getInstance never returns null and never builds a
     * second instance.
     */
    private static APFSyncAPI apfSyncSettingsApi = new APFSyncAPI();

    public static synchronized APFSyncAPI getInstance()
    {
        return apfSyncSettingsApi;
    }

    /**
     * To get the review settings data
     * 
     * @param request
     * @param response
     */
    public void getReviewSettings(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            // Only USER entities are fetched, so account linking and review counts are built for
            // users alone. The cast relies on getAppEntities returning an ArrayList.
            Long appConfigId = Long.valueOf(request.getParameter("appConfigId"));
            JSONObject reviewSettings = new JSONObject();
            ArrayList<APFAppEntity> appEntities = (ArrayList<APFAppEntity>) APFApplicationUtil.getAppEntities(appConfigId,Collections.singletonList(ApplicationConstants.APFEntityType.USER));
            
            // Account linking and review counts are computed separately from the same entity list.
            // getReviewItems then merges them into the rows the review screen shows.
            JSONObject accountLinking = APFSyncUtil.getAccountLinking( appConfigId, appEntities );
            
            JSONObject reviewCounts = APFSyncUtil.getReviewCounts( appConfigId, appEntities );
            
            JSONArray reviewItems = APFSyncClientUtil.getReviewItems( reviewCounts, accountLinking );

            reviewSettings.put("reviewItems",reviewItems);
            CommonUtil.setResponseJSON(response, reviewSettings.toString());
        } 
        catch (Exception e)
        {
            // On any failure, such as a missing or non-numeric appConfigId, the error is only
            // logged and nothing is written to the response.
            logger.log(Level.SEVERE, "Error While loading Review Details: "+e.getMessage(), e);
        }
    }

    /**
     * Get Sync Failed List
     * 
     * @param request
     * @param response
     */
    public void getSyncFailed(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            Long appConfigId = Long.valueOf(request.getParameter("appConfigId"));
            Long appEntityId = Long.valueOf(request.getParameter("appEntityId"));
            // The "request" parameter is itself a JSON object carrying paging, sorting and search
            // fields.
            JSONObject requestParams = new JSONObject(request.getParameter("request"));
            // The cast needs STARTFROM and LIMIT to be JSON integers. A quoted number or a missing
            // key throws, and the catch below only logs it.
            int startIndex = (Integer) requestParams.get("STARTFROM");
            int noOfObjects = (Integer) requestParams.get("LIMIT");
            JSONObject sortOptions = new JSONObject();
            String sortBy = requestParams.has("SORTBY") ? requestParams.getString("SORTBY") : "";
            // When no sort is supplied, sortBy is empty and sortType defaults to 1. Both are
            // forwarded together in sortOptions.
            int sortType = requestParams.has("SORTTYPE") ? requestParams.getInt("SORTTYPE") : 1;
            sortOptions.put("sortBy", sortBy);
            sortOptions.put("sortType", sortType);
            String searchValue = requestParams.has("SEARCH_VALUE") ? (String) requestParams.get("SEARCH_VALUE") : "";
            CommonUtil.setResponseJSON(response,
                    APFSyncUtil.getSyncFailedList(appConfigId, appEntityId, startIndex, noOfObjects, searchValue, sortOptions).toString());
        } 
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error While loading sync failed list: "+e.getMessage(), e);
        }
    }

    /**
     * Get Pending Review Entities
     * 
     * @param request
     * @param response
     */
    public void getPendingReviewEntities(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            // Uses the same paging, sort and search fields as getSyncFailed. It also needs an
            // actionToPerform parameter, which selects which pending action's list is returned.
            JSONObject requestParams = new JSONObject(request.getParameter("request"));
            Long appConfigId = Long.valueOf(request.getParameter("appConfigId"));
            Long appEntityId = Long.valueOf(request.getParameter("appEntityId"));
            int startIndex = (Integer) requestParams.get("STARTFROM");
            int noOfObjects = (Integer) requestParams.get("LIMIT");
            JSONObject sortOptions = new JSONObject();
            String sortBy = requestParams.has("SORTBY") ? requestParams.getString("SORTBY") : "";
            int sortType = requestParams.has("SORTTYPE") ? requestParams.getInt("SORTTYPE") : 1;
            sortOptions.put("sortBy", sortBy);
            sortOptions.put("sortType", sortType);
            String searchValue = requestParams.has("SEARCH_VALUE") ? (String) requestParams.get("SEARCH_VALUE") : "";
            // parseInt throws when actionToPerform is absent. The handler then logs the error and
            // writes no response.
            int actionToPerform =  Integer.parseInt(request.getParameter("actionToPerform"));
            CommonUtil.setResponseJSON(response,
                    APFSyncUtil.getPendingReviewList( appConfigId, appEntityId, actionToPerform, startIndex, noOfObjects, searchValue, sortOptions ).toString());    
        } 
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error While getting Pending Items for review: "+e.getMessage(), e);
        }
    }
    
    /**
     * Get Ignore Entities
     * 
     * @param request
     * @param response
     */
    public void getIgnoredEntities(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            Long appConfigId = Long.valueOf(request.getParameter("appConfigId"));
            Long appEntityId = Long.valueOf(request.getParameter("appEntityId"));
            // Parses the same way as getSyncFailed, but fetches entities that were marked as
            // ignored.
            JSONObject requestParams = new JSONObject(request.getParameter("request"));
            int startIndex = (Integer) requestParams.get("STARTFROM");
            int noOfObjects = (Integer) requestParams.get("LIMIT");
            JSONObject sortOptions = new JSONObject();
            String sortBy = requestParams.has("SORTBY") ? requestParams.getString("SORTBY") : "";
            int sortType = requestParams.has("SORTTYPE") ? requestParams.getInt("SORTTYPE") : 1;
            sortOptions.put("sortBy", sortBy);
            sortOptions.put("sortType", sortType);
            String searchValue = requestParams.has("SEARCH_VALUE") ? (String) requestParams.get("SEARCH_VALUE") : "";
            CommonUtil.setResponseJSON(response,
                    APFSyncUtil.getIgnoredList(appConfigId, appEntityId, startIndex, noOfObjects, searchValue, sortOptions).toString());
        }
        catch (Exception e)
        {
            // Only the exception message is passed, as a log parameter, so the stack trace is not
            // recorded.
            logger.log(Level.SEVERE, "Error retrieving ignored entities:", e.getMessage());
        }
    }

    /**
     * Used for searching in review items
     * 
     * @param request
     * @param response
     */
    public void searchApplication(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            Long appConfigId = Long.valueOf(request.getParameter("appConfigId"));
            Long appEntityId = Long.valueOf(request.getParameter("appEntityId"));
            String searchValue = request.getParameter("searchValue");
            // Unlike the other list handlers, paging comes from a separate "pagination" parameter
            // whose keys are startIndex and noOfObjects. The search text is a plain request
            // parameter.
            JSONObject paginateValues = new JSONObject(request.getParameter("pagination"));
            int startIndex = (Integer) paginateValues.get("startIndex");
            int noOfObjects = (int) paginateValues.get("noOfObjects");
            CommonUtil.setResponseJSON(response,
                    APFSyncUtil.searchApplication(appConfigId, appEntityId, startIndex, noOfObjects, searchValue).toString());
        }
        catch (Exception e)
        {
            // As in getIgnoredEntities, only the message is logged. No response is written on
            // failure.
            logger.log(Level.SEVERE, "Error searching the application: ",e.getMessage());
        }
    }

    /**
     * Get the attributes for the imported entities
     * 
     * @param request
     * @param response
     */
    public void getAttributes(HttpServletRequest request, HttpServletResponse response)
    {
        try {
            // The four id parameters are required and parsed with parseLong, so a missing one
            // fails the whole call. The JSON paging fields are optional.
            JSONObject requestParams = new JSONObject(request.getParameter("request"));
            Long appConfigId = Long.parseLong(request.getParameter("appConfigId"));
            Long appEntityId = Long.parseLong(request.getParameter("appEntityId"));
            Long actionToPerform = Long.parseLong(request.getParameter("actionToPerform"));
            Long uniqueId = Long.parseLong(request.getParameter("uniqueId"));
            // Paging falls back to starting at 1 with 30 rows per page when STARTFROM or LIMIT is
            // absent, and the search text falls back to empty.
            int startIndex = requestParams.has("STARTFROM") ? (Integer)requestParams.get("STARTFROM") : 1;
            int noOfObjects = requestParams.has("LIMIT") ? (Integer)requestParams.get("LIMIT") : 30;
            String searchValue = requestParams.has("SEARCH_VALUE") ? (String) requestParams.get("SEARCH_VALUE") : "";
            
            CommonUtil.setResponseJSON(response,APFSyncUtil.getAttributesList(appConfigId,appEntityId, actionToPerform, uniqueId,
                    startIndex ,noOfObjects ,searchValue).toString());
        } 
        catch (Exception e) {
            APFSyncAPI.logger.log(Level.SEVERE,"Exception occurred while getting attributes for the item", e);
        }
    }
    
    /**
     * Execute the approved actions for review items
     * 
     * @param request
     * @param response
     */
    public void executeReviewAction(HttpServletRequest request, HttpServletResponse response)
    {
        // Created before the try so that the catch block can fill in an error status. A response
        // is therefore written on every path.
        JSONObject executionStatus = new JSONObject();
        try 
        {
            // executeActionData holds the approved actions, and entityName tells the execution
            // which entity kind they apply to.
            JSONObject executeActionData = new JSONObject(request.getParameter("executeActionData"));
            String entityName = request.getParameter("entityName");
            JSONObject reviewActionResponse = APFSyncUtil.executeReviewAction(entityName, executeActionData);
            executionStatus.put("executionSummary", reviewActionResponse);
            
            // A FAILED key in the summary takes priority over an explicit error status and is
            // reported as a partial success. A summary with neither key is treated as full
            // success.
            if( reviewActionResponse.has( SyncConstants.APFSyncReviewResultsStatus.FAILED.name() ) )
            {
                executionStatus.put("status", "warning");
                executionStatus.put("message", "Execute action partially successful.");
                executionStatus.put("icon","icn-mini-status-alert-warning");
            } 
            else if( reviewActionResponse.has("status") && "error".equals(reviewActionResponse.get("status")) )
            {
                executionStatus.put("status", "error");
                executionStatus.put("message", reviewActionResponse.get("message"));
                executionStatus.put("icon","icn-mini-status-alert-incorrect");
            } 
            else
            {
                executionStatus.put("status", "success");
                executionStatus.put("message", "Successfully executed the actions.");
                executionStatus.put("icon","icn-mini-status-alert-correct");
            }
        } 
        catch (Exception e) 
        {
            logger.log(Level.SEVERE, "Exception while executing review action",e);
            executionStatus.put("status", "error");
            // The exception path returns a resource key as its message, while the other branches
            // return literal English text.
            executionStatus.put("message","appfw.universal_directory.review_settings.execute_action.failed");
            executionStatus.put("icon", "icn-mini-status-alert-incorrect");
        }
        CommonUtil.setResponseJSON(response, executionStatus.toString());
    }
    
    /**
     * Get Advanced Settings Details
     * 
     * @param request
     * @param response
     */
    public void getAdvancedSettings(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject responseObj = new JSONObject();
        // Parsed outside the try. A missing or non-numeric appConfigId throws out of the method
        // and writes no response, instead of returning the empty object.
        Long appConfigId = Long.parseLong(request.getParameter("appConfigId"));
        try
        {
        	
        	List<APFAppEntity> appEntities = APFSyncUtil.getAppEntities(appConfigId);
        	// The UD entities are the directory's own entities. They are paired with the
        	// application's entities to build the attribute lists for mapping.
        	List<APFAppEntity> udAppEntities = APFSyncUtil.getUDAppEntities();
        	// Applications with the IMPORT_SYNC capability are described by their saved
        	// SyncSettings. Other applications only get their account-linking configuration, with
        	// attributes limited to the linking choices.
        	if(APFApplicationUtil.hasCapability(appConfigId, ApplicationConstants.APFCapability.IMPORT_SYNC))
        	{
            SyncSettings syncSettings = APFSyncUtil.getSyncSettings(appConfigId);
            responseObj.put("configuration",APFSyncClientUtil.getFormattedAdvancedSettings(syncSettings, appEntities));
            responseObj.put("attributes",APFSyncClientUtil.getAttribListForAdvSettings(appEntities,udAppEntities,syncSettings));
        	}
        	else
        	{
        		// The cast relies on APFSyncUtil.getAppEntities returning an ArrayList.
        		List<AccountLinking> accountLinking = APFSyncUtil.getAccountLinkingForAdvConfig(appConfigId,(ArrayList<APFAppEntity>) appEntities);
        		responseObj.put("configuration",APFSyncClientUtil.getFormattedAccountLinking(accountLinking, appEntities));
        		responseObj.put("attributes",APFSyncClientUtil.getAttribListForAccountLinking(appEntities,udAppEntities));
        	}
        } 
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception occurred while getting Advanced Configuration for the AppConfigId = "+appConfigId, e);
        }
        // When anything fails, the response is an empty JSON object, or a partly filled one if the
        // failure came after a put.
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }
    
    /**
     * Get Additional Criteria For filter settings
     * 
     * @param request
     * @param response
     */
    public void getAdvancedSettingsCriteria(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        Long appConfigId = Long.parseLong(request.getParameter("appConfigId"));
        try
        {
            // reqData maps each app entity to its criteria. The util's result replaces responseObj
            // wholesale, so the pre-built empty object is only sent if parsing or lookup fails.
            JSONObject appEntityVsCriteria = new JSONObject(request.getParameter("reqData"));
            responseObj = APFSyncUtil.getSyncSettingsCriteria(appEntityVsCriteria);
        } 
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception occured while getting AdvancedSettingsCriteria for the appConfigId = "+appConfigId, e);
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Changes the directory sync settings configurations
     * 
     * @param request
     * @param response
     */
    public void saveAdvancedSettings(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject responseObj = new JSONObject();
        Long appConfigId = Long.parseLong(request.getParameter("appConfigId"));
        // Nothing here is inside a try. A malformed "data" value, or one with no "configuration"
        // object, throws to the caller and writes no response.
        JSONObject reqData = new JSONObject(request.getParameter("data"));
        JSONObject configuration = reqData.getJSONObject("configuration");
        // The boolean result decides the reply: status 1 with a saved message key, or status 0
        // with a retry message key. The message is a resource key for the client to localise.
        if(APFSyncUtil.updateAdvConfiguration(configuration, appConfigId))
        {
            responseObj.put("status", 1);
            responseObj.put("message", "apf.universal_directory.directory_sync_settings.configuration_saved");
        }
        else
        {
            responseObj.put("status", 0);
            responseObj.put("message", "apf.universal_directory.directory_sync_settings.configuration_not_saved_please_try_some_other_time");
        }
        CommonUtil.setResponseJSON(response,responseObj.toString());
    }

    /**
     * Gets the sync data for the linked apps
     * 
     * @param request
     * @param response
     */
    public static void getSyncTemplateDetails(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject responseObj = new JSONObject();
        Long appConfigId = Long.parseLong(request.getParameter("appConfigId"));
        try
        {
            // reqData is a JSON array of app entities. The templates returned for them become the
            // whole response body.
            JSONArray appEntities = new JSONArray(request.getParameter("reqData"));
            responseObj = APFSyncUtil.getSyncTemplates(appEntities);
        } 
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception occured while getting sync templates for the AppConfigId = "+appConfigId, e);
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Saves the sync data against the app config and app entity
     * 
     * @param request
     * @param response
     */
    public static void saveSyncTemplates(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject responseObj = new JSONObject();
        Long appConfigId = Long.parseLong(request.getParameter("appConfigId"));
        Long appEntityId = Long.parseLong(request.getParameter("appEntityId"));
        // "data" holds the sync template settings stored against this app config and app entity.
        // As with saveAdvancedSettings, parsing is not guarded.
        JSONObject syncSettings = new JSONObject(request.getParameter("data"));
        if(APFSyncUtil.updateSyncTemplates(appConfigId,appEntityId,syncSettings))
        {
            responseObj.put("status", 1);
            responseObj.put("message", "apf.universal_directory.directory_sync_settings.templates_assigned_successfully");
        }
        else
        {
            responseObj.put("status", 0);
            responseObj.put("message", "apf.universal_directory.directory_sync_settings.couldnt_assigned_templates_please_try_some_other_time");
        }
        CommonUtil.setResponseJSON(response,responseObj.toString());
    }

    /**
     * Gets the list of user attributes to be shown in the directory sync settings based on the attributes mapped for the selected app
     * 
     * @param request
     * @param response
     */
    public static void getApprovalAttribsList(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject responseObj = new JSONObject();
        Long appConfigId = Long.parseLong(request.getParameter("appConfigId"));
        Long appEntityId = Long.parseLong(request.getParameter("appEntityId"));
        try
        {
            JSONObject pagination = new JSONObject(request.getParameter("pagination"));
            // getInt throws if STARTFROM or LIMIT is missing, which yields an empty response. The
            // search text defaults to empty.
            Integer startsFrom = pagination.getInt("STARTFROM");
            Integer limit = pagination.getInt("LIMIT");
            String searchText = pagination.optString("SEARCH_VALUE", "");
            
            // Only attributes mapped in the external-app-to-UD direction for this entity are
            // eligible. The same set filters both the page of attributes and the total count.
            Set<Long> mappedAppAttrs = APFAttributesUtil.getMappedAppAttrsList(appEntityId, SyncConstants.APFSyncDirection.EXTERNAL_APP_TO_UD.getDirectionCode(), appConfigId);
            List<APFAttributeDTO> attrsList = APFSyncUtil.getUpdateApprovalAttributesList(mappedAppAttrs, searchText, limit, startsFrom);
            JSONArray attrsArr = APFSyncClientUtil.getFormattedAttrsList( attrsList );
            // Localize the display names of the attributes
            ADSResourceBundle translations = I18N.getInstance().getBundle(request);
            // Each displayName holds a resource-bundle key. It is replaced in place by its
            // translation in the caller's locale before the array is returned.
            for(short index=0; index<attrsArr.length();index++)
            {
                JSONObject attrJSON = attrsArr.getJSONObject(index);
                String displayName = attrJSON.getString("displayName");
                displayName = translations.getString(displayName);
                attrJSON.put("displayName", displayName);
                attrsArr.put(index, attrJSON);
            }
            responseObj.put("attrsList",attrsArr);
            // totalCount covers every matching attribute, not just this page. The client uses it
            // for paging.
            responseObj.put("totalCount",APFSyncUtil.getUpdateAttrsCount(mappedAppAttrs,searchText));
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception occured while getting Update Approval Attributes List for the AppConfigId = "+appConfigId, e);
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Gets the Primary Source Settings data
     * 
     * @param request
     * @param response
     */
    public static void getPrimarySourceSettings(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject responseObj = new JSONObject();
        try
        {
            List<APFAppPriorityModel> appConfigList = APFPrimarySourceUtil.getPrimarySourcesList();
            // The same priority list feeds both the sortable application list, ordered by
            // PRIMARY_SOURCE_PRIORITY, and the primary-source options.
            JSONArray applications = APFSyncClientUtil.getAsSortableComponentData(appConfigList,"PRIMARY_SOURCE_PRIORITY");
            

            List<APFPrimarySourceRuleMapping> primarySrcRulesList = APFPrimarySourceUtil.getPrimarySrcRulesList();
            JSONArray srcRules = JSONUtil.convertModelsToJSON(primarySrcRulesList);
            
            Set<Long> configuredAppIds = APFApplicationUtil.getConfiguredAppIds();
            JSONObject criteriaStructure = new JSONObject();
            // The null criteria id loads a blank saved-criteria structure. It is tagged with the
            // primary-source rules profile id and sent as a template for creating new rules.
            JSONObject savedCriteria = APFSyncUtil.getCriteriaService().getSavedCriteria((Long) null);
            savedCriteria.put("profileId", APFSyncUtil.getPrimarySrcRulesProfileId());
            criteriaStructure.put("savedCriteria", savedCriteria);
            
            responseObj.put("applications",applications);
            responseObj.put("configuredAppIds", configuredAppIds);
            responseObj.put("primarySrcOptions",APFSyncClientUtil.getPrimarySrcOptions(appConfigList));
            responseObj.put("srcRules",srcRules);
            // Criteria fields are offered only for applications that are configured, as returned
            // by getConfiguredAppIds.
            responseObj.put("fieldsList",APFPrimarySourceUtil.getPrimarySourceCriteriaFields(configuredAppIds));
            responseObj.put("emptyCriteria",criteriaStructure);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception occured while getting Primary Source Settings \n",e);
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Saves the Primary Source Settings data
     * 
     * @param request
     * @param response
     */
    public static void savePrimarySourceSettings(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject responseObj = new JSONObject();
        try
        {
            // The cache key acts as a flag for a pending primary-source update. While the key is
            // present, nothing is saved and status 0 is returned.
            if(!CacheHandler.containsKey("\u00cfS_PRIMARY_SOURCE_UPDATE_SCHEDULED"))
            {
                JSONObject reqData = new JSONObject(request.getParameter("data"));
                // The order is saved first, then the rules, and the background update is scheduled
                // last. If the order or the rules fail to save, nothing is scheduled and the catch
                // reports status 0.
                APFSyncUtil.savePrimarySourceOrder(reqData.getJSONArray("primarySrcOrder"));
                APFPrimarySourceUtil.savePrimarySourceRules(reqData.getJSONArray("primarySrcRules"));
                APFPrimarySourceUtil.schedulePrimarySourceUpdate();
                responseObj.put("status", 1);
                responseObj.put("message", "apf.universal_directory.primary_source_settings.primary_source_settings_saved.based_on_the_settings_primarty_source_will_be_update_shortly");
            }
            else
            {
                responseObj.put("status", 0);
                responseObj.put("message", "apf.universal_directory.primary_source_settings.primary_source_update_already_scheduled");
            }
        }
        catch(Exception e)
        {
            responseObj.put("status", 0);
            responseObj.put("message", "apf.universal_directory.primary_source_settings.primary_source_settings_not_saved_please_try_some_other_time");
            logger.log(Level.SEVERE,"Exception occured while saving Primary Source Settings \n",e);
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }
    
    /**
     * Gets the Attribute Prioritization data
     * 
     * @param request
     * @param response
     */
    public static void getAttributePrioritization(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject responseObj = new JSONObject();
        try
        {
            // Only provisioning-enabled applications can be ranked. They are shaped into a
            // sortable list keyed by ATTRIBUTE_PRIORITY.
            List<APFAppPriorityModel> provisioningEnabledApps = APFSyncUtil.getProvisioningEnabledAppsList();
            JSONArray applications = APFSyncClientUtil.getAsSortableComponentData(provisioningEnabledApps,"ATTRIBUTE_PRIORITY");
            responseObj.put("applications", applications);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception occured while getting Attribute Prioritization", e);
        }
        
        CommonUtil.setResponseJSON(response,responseObj.toString());
    }
    
    /**
     * Gets the Rule Criteria Details
     * 
     * @param request
     * @param response
     */
    public static void getRuleCriteriaDetails(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject responseObj = new JSONObject();
        // Both ids are read before the try, so a missing id throws without writing a response.
        // ruleId is used only in the log message.
        JSONObject data = new JSONObject(request.getParameter("data"));
        Long ruleId = data.getLong("ruleId");
        Long criteriaId = data.getLong("criteriaId");
        try
        {
            Set<Long> configuredAppIds = APFApplicationUtil.getConfiguredAppIds();
			// The criteria details are limited to configured applications through an IN filter on
			// APFApplications.APP_ID over the configured ids.
			Criteria configuredAppCriteria = new Criteria(Column.getColumn("APFApplications","APP_ID"),configuredAppIds.toArray(),QueryConstants.IN);
			JSONObject criteriaDetails = APFSyncUtil.getCriteriaService().getCriteriaDetails(criteriaId,"",configuredAppCriteria);
            responseObj.put("criteriaDetails", criteriaDetails);
            responseObj.put("status", 1);
        }
        catch(Exception e)
        {
            responseObj.put("status", 0);
            responseObj.put("message", "apf.universal_directory.primary_source_settings.internal_error_occured_please_try_some_other_time");
            logger.log(Level.SEVERE,"Exception occured while getting Primary Source Rule Criteria for the Rule Id = "+ruleId, e);
        }
        CommonUtil.setResponseJSON(response,responseObj.toString());
    }

    /**
     * Saves the primary source rule
     * 
     * @param request
     * @param response
     */
    public static void savePrimarySourceRule(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject responseObj = new JSONObject();
        JSONObject ruleInfo = new JSONObject(request.getParameter("data"));
        // Starts with the success message and status 1. The duplicate-name branch and the catch
        // overwrite both, and a single put at the end reports whichever values remain.
        String message = "apf.universal_directory.primary_source_settings.rule_changes_saved";
        byte status = 1;
        try
        {
            // optLong returns 0 when ruleId is absent or null, so a new rule's name is compared
            // against every existing rule. For an edit, the rule's own id is passed so that it is
            // not counted as a duplicate of itself.
            if(APFPrimarySourceUtil.isDuplicateRuleName(ruleInfo.getString("ruleName"),ruleInfo.optLong("ruleId")))
            {
                message = "apf.universal_directory.primary_source_settings.rule_name_already_exists";
                status = 0;
            }
            else
            {
                // A rule counts as new when ruleId is missing or is JSON null. saveRule returns
                // the stored rule, which replaces ruleInfo so the reply carries its new id.
                // modifyRule's result is not used, so an edit echoes the submitted data.
                if( (!ruleInfo.has("ruleId")) || (ruleInfo.has("ruleId") && ruleInfo.isNull("ruleId")) )
                {
                    ruleInfo = APFPrimarySourceUtil.saveRule(ruleInfo);
                }
                else
                {
                    APFPrimarySourceUtil.modifyRule(ruleInfo);
                }
                responseObj.put("ruleInfo", ruleInfo);
            }
        }
        catch(Exception e)
        {
        	status = 0;
            message = "apf.universal_directory.primary_source_settings.rule_not_saved_please_try_some_other_time";
            logger.log(Level.SEVERE,"Exception occured while saving Primary Source Rule",e);
        }
        responseObj.put("status", status);
        responseObj.put("message", message);
        CommonUtil.setResponseJSON(response,responseObj.toString());
    }

    /**
     * Delete Primary Source Rule
     * 
     * @param request
     * @param response
     */
    public static void deletePrimarySourceRule(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject responseObj = new JSONObject();
        JSONObject reqData = new JSONObject(request.getParameter("data"));
        // getLong throws before the try if ruleId or criteriaId is missing. The rule is deleted
        // together with its criteria.
        Long ruleId = reqData.getLong("ruleId");
        Long criteriaId = reqData.getLong("criteriaId");
        try
        {
            APFPrimarySourceUtil.deleteRule(ruleId,criteriaId);
            responseObj.put("status",1);
            responseObj.put("message", "apf.universal_directory.primary_source_settings.rule_deleted");
        }
        catch(Exception e)
        {
            responseObj.put("status",0);
            responseObj.put("message", "apf.universal_directory.primary_source_settings.rule_not_deleted_please_try_some_other_time");
            logger.log(Level.SEVERE,"Exception occured while deleting Primary Source Rule. Rule Id = "+ruleId,e);
        }
        CommonUtil.setResponseJSON(response,responseObj.toString());
    }

    /**
     * Saves the Attribute Prioritization Order
     * 
     * @param request
     * @param response
     */
    public static void saveAttributePrioritization(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject responseObj = new JSONObject();
        try
        {
            // "data" is a JSON array of the priority order. A parse or save failure ends in status
            // 0 with a retry message key.
            APFSyncUtil.saveAttributePrioritization(new JSONArray(request.getParameter("data")));
            responseObj.put("status", 1);
            responseObj.put("message", "apf.universal_directory.directory_sync_settings.attribute_prioritization.attribute_prioritization_saved");
        }
        catch(Exception e)
        {
            responseObj.put("status", 0);
            responseObj.put("message", "apf.universal_directory.directory_sync_settings.attribute_prioritization.attribute_prioritization_not_saved_please_try_some_othertime");
            logger.log(Level.SEVERE,"Exception occured while saving Attribute Prioritization \n",e);
        }
        CommonUtil.setResponseJSON(response,responseObj.toString());
    }

	/**
	 * Gets the directory sync summaries
	 * 
	 * @param request
	 * @param response
	 */
	public void getDirSyncSummary(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject requestParams = new JSONObject(request.getParameter("request"));
		// The int casts need JSON integer values. A missing key or a non-integer value throws
		// before the try, and no response is written.
		int startIndex = (int) requestParams.get("STARTFROM");
		int noOfObjects = (int) requestParams.get("LIMIT");
		String searchValue = requestParams.has("SEARCH_VALUE") ? (String) requestParams.get("SEARCH_VALUE") : "";

		JSONObject resultObj = new JSONObject();
		try {
			TableDataModel dirSyncSummary = APFSyncUtil.getDirSyncSummary(startIndex, noOfObjects, searchValue);

			// Raw summary rows are reformatted for the client. totalCount comes from the model, so
			// paging reflects every matching row.
			ArrayList<JSONObject> resultList = APFSyncClientUtil.getFormattedSyncSummary(dirSyncSummary.getResultList());

			resultObj.put("response", resultList);
			resultObj.put("totalCount", dirSyncSummary.getTotalRecordCount());

			resultObj.put("status", "success");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while fetching Directory sync summaries", e);
			resultObj.put("status", "failed");
		}

		CommonUtil.setResponseJSON(response, resultObj.toString());
	}

	/**
	 * To get the linked users summary
	 * 
	 * @param request
	 * @param response
	 */
	public void getLinkedUsersSummary(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject requestParams = new JSONObject(request.getParameter("request"));
		int startIndex = (int) requestParams.get("STARTFROM");
		int noOfObjects = (int) requestParams.get("LIMIT");
		long appConfigId = Long.parseLong(request.getParameter("appConfigId"));
		// isLinked is false unless the parameter is present. Boolean.parseBoolean treats any value
		// other than "true" (ignoring case) as false.
		boolean isLinked = (request.getParameterMap().containsKey("isLinked")) ? Boolean.parseBoolean( request.getParameter("isLinked") ): false;
		// SEARCH is a JSON object encoded as a string inside the request JSON. Without it, an
		// empty object means no search filters.
		JSONObject searchData = requestParams.has("SEARCH") ? new JSONObject(requestParams.getString("SEARCH")) : new JSONObject();
		
		JSONObject resultObj = new JSONObject();
		
		try
		{
			TableDataModel linkedUsersSummary = APFSyncUtil.getLinkedUsersSummary(appConfigId, isLinked, startIndex, noOfObjects, searchData);

			resultObj.put("response", linkedUsersSummary.getResultList());
			resultObj.put("totalCount", linkedUsersSummary.getTotalRecordCount());

			// The summary model carries the primary sources under the "primarySource" key. They
			// are turned into search options for the client's primary-source filter.
			List<APFAppPriorityModel> primarySourcesList = (List<APFAppPriorityModel>) linkedUsersSummary.getAdditionalParams().get("primarySource");
			JSONArray primarySrcOptions = APFSyncClientUtil.getPrimarySrcSearchOptions(primarySourcesList);
			resultObj.put("primarySrcOptions", primarySrcOptions);
			
			ArrayList<APFAppEntity> appEntities = (ArrayList<APFAppEntity>) APFSyncUtil.getAppEntities(appConfigId);
			// The "user" part of the account linking supplies the UD attribute used to link users.
			// It is reported so the client can label the linking column.
			JSONObject userAccountLinking = APFSyncUtil.getAccountLinking(appConfigId, appEntities).getJSONObject("user");
		    resultObj.put("linkingAttributeName", userAccountLinking.getString("udAttributeName"));
			
			resultObj.put("status", "success");
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception occured while fetching Linked users summaries", e);
			resultObj.put("status", "failed");
		}
		CommonUtil.setResponseJSON(response, resultObj.toString());
	}
	
	/**
	 * To get the linked groups summary
	 * 
	 * @param request
	 * @param response
	 */
	public void getLinkedGroupsSummary(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject requestParams = new JSONObject(request.getParameter("request"));
		int startIndex = (int) requestParams.get("STARTFROM");
		int noOfObjects = (int) requestParams.get("LIMIT");
		long appConfigId = Long.parseLong(request.getParameter("appConfigId"));
		JSONObject searchData = requestParams.has("SEARCH") ? new JSONObject(requestParams.getString("SEARCH")) : new JSONObject();
		
		JSONObject resultObj = new JSONObject();
		
		try
		{
			TableDataModel linkedGroupsSummary = APFSyncUtil.getLinkedGroupsSummary(appConfigId, startIndex, noOfObjects,searchData);
			resultObj.put("response", linkedGroupsSummary.getResultList());
			resultObj.put("totalCount", linkedGroupsSummary.getTotalRecordCount());
			// Unlike the user summary, the whole additional-params map is sent as is under
			// primarySourceList.
			resultObj.put("primarySourceList", linkedGroupsSummary.getAdditionalParams());
			ArrayList<APFAppEntity> appEntities = (ArrayList<APFAppEntity>) APFSyncUtil.getAppEntities(appConfigId);
			// Reads the "group" part of the account linking, the counterpart of the user summary's
			// linking attribute.
			JSONObject groupAccountLinking = APFSyncUtil.getAccountLinking(appConfigId, appEntities).getJSONObject("group");
		    resultObj.put("linkingAttributeName", groupAccountLinking.getString("udAttributeName"));
	
			resultObj.put("status", "success");
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception occured while fetching Linked groups summaries", e);
			resultObj.put("status", "failed");
		}
		CommonUtil.setResponseJSON(response, resultObj.toString());
	}
	
    /**
     * To unlink an entity 
     * 
     * @param request
     * @param response
     */
    public void unlinkEntity(HttpServletRequest request, HttpServletResponse response)
    {
    	String entityName = request.getParameter("entityName");
		// entityList and appConfigId are parsed before the try, so malformed input throws without
		// writing a response.
		JSONObject entities = new JSONObject(request.getParameter("entityList"));
		Long appConfigId = Long.parseLong(request.getParameter("appConfigId"));
		JSONObject resultObj = new JSONObject();
		try
		{
			// The util's status and message are passed through unchanged. Only an exception
			// replaces them with an error status and a fixed message.
			JSONObject unlinkResponse = APFSyncUtil.unlinkEntities(entityName,entities, appConfigId);
			resultObj.put("status",unlinkResponse.get("status"));
			resultObj.put("message",unlinkResponse.get("message"));
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while unlinking "+entityName,e);
			resultObj.put("status", "error");
			resultObj.put("message", "Error occurred while unlinking");
		}
		CommonUtil.setResponseJSON(response, resultObj.toString());
    }
    
    /**
     * To trigger sync manually from APF itself. Returns the sync history id of the current running sync
     * 
     * @param request
     * @param response
     */
    public void syncNow(HttpServletRequest request, HttpServletResponse response)
    {
    	JSONObject resultObj = new JSONObject();
    	
    	long appConfigId = Long.parseLong(request.getParameter("appConfigId"));
    	
    	try
    	{
    		// initiateSync returns the history id of the run. Its current status code is mapped to
    		// a running flag and a message so the client can start polling.
    		Long syncHistoryId = APFSyncController.initiateSync( appConfigId );
    		int syncStatusCode = APFSyncUtil.getSyncStatusCode( syncHistoryId );
    		JSONObject syncStatusObj = APFSyncClientUtil.getSyncStatusObj( syncStatusCode );
    		
    		resultObj.put("syncHistoryId", syncHistoryId);
    		// optBoolean and optString default to false and empty when the status object lacks the
    		// key.
    		resultObj.put("isSyncRunning", syncStatusObj.optBoolean( "isSyncRunning" ));
    		resultObj.put("syncRunningMessage",syncStatusObj.optString( "syncRunningMessage" ));
    		resultObj.put("status", "success");
    	}
    	catch(APFException apfException)
    	{
    		resultObj.put("status", "failed");
    		String customErrorMessage = apfException.getCustomErrorMessage();
    		APFErrorCode errorCode = apfException.getErrorCode();
    		// A custom message takes precedence over the error code's message. If both are null,
    		// the reply has status "failed" and no errorMessage.
    		if (customErrorMessage != null) {
    			resultObj.put("errorMessage", customErrorMessage);
    		}
    		else if (errorCode != null){
    			resultObj.put("errorMessage", errorCode.getMessage());
    		}
    		logger.log(Level.SEVERE, "APFException while triggering sync",apfException);
    	}
    	catch(Exception e)
    	{
    		resultObj.put("status", "failed");
    		logger.log(Level.SEVERE, "Exception while triggering sync",e);
    	}

		CommonUtil.setResponseJSON(response, resultObj.toString());
    }
    
    /**
     * To get the sync status for the appConfigIdList specified in the request 
     * 
     * @param request
     * @param response
     */
    public void getSyncStatus(HttpServletRequest request, HttpServletResponse response)
    {
    	JSONObject resultObj = new JSONObject();
    	// appConfigIdList is parsed outside the try, so a malformed list throws without writing a
    	// response.
    	List<Long> appConfigIdList = com.calvodex.ads.fw.common.util.JSONUtil.toLongList(new JSONArray(request.getParameter("appConfigIdList")));
    	
    	try
    	{
    		// The map holds only the requested ids whose sync is still running, each with its
    		// status message. An empty map means none of them is running.
    		Map<Long, String> syncStatusObj = APFSyncUtil.getStatusMessageForRunningSync( appConfigIdList );
    		
    		if( !syncStatusObj.isEmpty() )
    		{
    			// The requested ids are compared with the ids still running, and the ids left over
    			// by getUncommonElements are reported as completed.
    			List syncCompletedIds = APFCommonUtil.getUncommonElements( appConfigIdList, new ArrayList<>( syncStatusObj.keySet() ) );
    			// finished sync ids which are requested sync ids
    			
    			resultObj.put("syncCompletedAppConfigIds",syncCompletedIds);
    			resultObj.put("syncStatusObj", syncStatusObj );
    		}
    		// When every sync has finished, the reply carries only this flag and the status, with
    		// no completed list or status map.
    		resultObj.put("isAllSyncCompleted", syncStatusObj.isEmpty() );
    		resultObj.put("status", "success");
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.SEVERE, "Exception while polling for sync status", e);
    		resultObj.put("status", "failed");
    	}
    	
		CommonUtil.setResponseJSON(response, resultObj.toString());
    }
    
    /**
     * To get the profile id for the profile name
     * 
     * @param profileName
     * @return Long syncProfileId
     * @throws Exception
     */
    protected Long getSyncProfileIdFromSyncProfileName(String profileName) throws Exception 
    {
		// Looks the profile up by exact name match on APFDiscProfiles.PROFILE_NAME.
		Criteria criteria = new Criteria(Column.getColumn("APFDiscProfiles", "PROFILE_NAME"), profileName, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("APFDiscProfiles", criteria);
		// An unknown name throws instead of returning null. If several rows match, the id of the
		// first row is returned.
		if(dataObject.isEmpty()) {
			throw new Exception("Invalid syncProfileName");
		}
		return (Long) dataObject.getFirstRow("APFDiscProfiles").get("DISC_PROFILE_ID");
	}

	/**
     * To get the sync histories for the specified parameters
     * 
     * @param request
     * @param response
     */
	public void getSyncHistory(HttpServletRequest request, HttpServletResponse response) 
	{
		JSONObject requestParams = new JSONObject(request.getParameter("request"));
		long appConfigId =  Long.parseLong( request.getParameter( "appConfigId" ) );
		int startIndex =  requestParams.getInt( "STARTFROM" );
		int noOfObjects =  requestParams.getInt( "LIMIT" );
		// START_TIME and END_TIME are epoch values sent as JSON strings and parsed to long. A
		// missing key or a non-numeric string throws before the try.
		long startTime =  Long.parseLong( requestParams.getString( "START_TIME" ) );
		long endTime =  Long.parseLong( requestParams.getString( "END_TIME" ) );
		
		Properties filterData = null;
		
		try 
		{
			// filterData is a JSON object encoded as a string inside the request. If it is missing
			// or fails to parse, the error is only logged and null is passed on, so the history
			// query still runs.
			filterData = JSONUtil.convertJSONToProperties(new JSONObject((String)requestParams.get("filterData")));
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception while fetching filterData for appConfigId - "+appConfigId, e);
		}
		
		JSONObject resultObj = new JSONObject();
		try 
		{
			TableDataModel syncHistories = APFSyncUtil.getSyncHistories(appConfigId, startIndex, noOfObjects, startTime, endTime, filterData);
			resultObj.put("status", "success");
			resultObj.put("response", syncHistories.getResultList());
			resultObj.put("totalCount", syncHistories.getTotalRecordCount());
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception while fetching sync history for appConfigId - "+appConfigId, e);
			resultObj.put("status", "failed");
		}
		CommonUtil.setResponseJSON(response, resultObj.toString());
	}
	
	public void getSyncHistoryDetails(HttpServletRequest request, HttpServletResponse response) 
	{
		JSONObject requestParams = new JSONObject(request.getParameter("request"));
		Long syncHistoryId = Long.parseLong(request.getParameter("syncHistoryId"));
		Long appConfigId = Long.parseLong(request.getParameter("appConfigId"));
		// entityName is lowercased before it is mapped to an entity type and used to build the
		// report key. It must be present, because toLowerCase on a missing parameter throws.
		String entityName = request.getParameter("entityName").toLowerCase();
		int startIndex =  (int) requestParams.get("STARTFROM");
		int noOfObjects =  (int) requestParams.get("LIMIT");
		String searchValue =  requestParams.has("SEARCH_VALUE") ? (String) requestParams.get("SEARCH_VALUE") : "";
		
		Properties filterData = null;
		
		try 
		{
			// As in getSyncHistory, a missing or unparsable filterData is logged and left null,
			// and the detail query still runs.
			filterData = JSONUtil.convertJSONToProperties(new JSONObject((String)requestParams.get("filterData")));
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception while fetching filterData for appConfigId - "+appConfigId, e);
		}
		
		JSONObject resultObj = new JSONObject();
		try 
		{
			// The app entity matching the requested type drives the column definitions, the filter
			// columns, the detail rows and the operation counts below.
			APFAppEntity apfAppEntity = APFApplicationUtil.getAppEntity(appConfigId,ApplicationConstants.APFEntityType.getEntityType(entityName));
			
			ArrayList syncHistoryDetailsColumns = APFSyncUtil.getSyncHistoryDetailsColumns(apfAppEntity);
			ArrayList filterColumns = APFSyncUtil.getSyncHistoryDetailsFilterColumns(apfAppEntity);
			TableDataModel syncHistoryDetails = APFSyncUtil.getSyncHistoryDetails(syncHistoryId,apfAppEntity,startIndex, noOfObjects,searchValue,filterData);
			// Lists the display names of the application's USER and GROUP entities, which are
			// offered as the entity choices on the history screen.
			List<String> configuredEntityNames = APFApplicationUtil.getAppEntities(appConfigId).stream()
																  .filter(appEntity -> Arrays.asList(ApplicationConstants.APFEntityType.USER,ApplicationConstants.APFEntityType.GROUP).contains(appEntity.getEntityType()))
																  .map(APFAppEntity::getDisplayName)
																  .collect(Collectors.toList());
			
			resultObj.put("columnDefinition", syncHistoryDetailsColumns);
			resultObj.put("filterColumns",filterColumns);
			resultObj.put("response", syncHistoryDetails.getResultList());
			resultObj.put("totalCount", syncHistoryDetails.getTotalRecordCount());
			resultObj.put("entities", configuredEntityNames);
			
			// Counts are read per operation, and a missing operation reports 0. For example, a run
			// with only creations gives created N, modified 0 and deleted 0.
			JSONObject countsForSyncOperations  = APFSyncUtil.getCountsForSyncOperations(syncHistoryId,apfAppEntity.getAppEntityId());
			
			resultObj.put("totalCreatedEntities", countsForSyncOperations.optInt("created",0));
			resultObj.put("totalModifiedEntities", countsForSyncOperations.optInt("modified",0));
			resultObj.put("totalDeletedEntities", countsForSyncOperations.optInt("deleted",0));
			
			// The report id is looked up from the lowercased entity name plus
			// "-sync-history-details", so "User" becomes "user-sync-history-details".
			resultObj.put("reportId", ReportsUtil.getReportID(entityName + "-sync-history-details" ));
			resultObj.put("status", "success");
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception while fetching sync history details for syncHistoryId - "+syncHistoryId, e);
			resultObj.put("status", "failed");
		}
		CommonUtil.setResponseJSON(response, resultObj.toString());
	}
}
