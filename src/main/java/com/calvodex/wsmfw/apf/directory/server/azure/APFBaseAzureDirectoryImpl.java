/*
 * Plugs Azure AD into the directory framework. It supplies icons and initial status attributes,
 * and when a directory is added it wires in default capabilities, modules and sync settings. After
 * the add it starts a sync, it decorates attributes with the mapped credential and a
 * consent-needed status, and it removes the credential on delete. getValidEntities requires that
 * the AAD app has consent and, without IS_EXO_SUPPORTED, narrows the entities to directory types.
 * Most methods log exceptions and swallow them rather than throwing.
 */
package com.calvodex.wsmfw.apf.directory.server.azure;

import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFErrorCode;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.directory.server.APFDirectory;
import com.calvodex.wsmfw.apf.directory.server.APFDirectoryHandler;
import com.calvodex.wsmfw.apf.integration.connection.handler.APFCredentialModuleHandler;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * User Directory Plugin 
 **/
public class APFBaseAzureDirectoryImpl implements APFDirectory
{
    private static Logger logger = Logger.getLogger(APFBaseAzureDirectoryImpl.class.getName());

    public static final String APP_NAME = "AZURE_DIRECTORY"; //NO I18N

    @Override
    public String getSmallIcon()
    {
        return "icn-azure-directory-md";
    }

    @Override
    public String getBigIcon()
    {
        return "icn-azure-directory-lg";
    }

    @Override    
    public JSONObject getInitialAppConfigParams()
    {
        // Builds the attributes in a separate object and copies them key by key, so the result
        // holds the same five entries; STATUS_TYPE 0 goes with the configured message, and
        // getAdditionalAttributes overrides it with 2.
        JSONObject directoryParams = new JSONObject();
        try
        {
            JSONObject attributes = new JSONObject();
            attributes.put("EDIT_DIRECTORY_DISABLED", false);
            attributes.put("DELETE_DIRECTORY_DISABLED",false);
            attributes.put("DIRECTORY_PROVIDER", "AzureActiveDirectory");
            attributes.put("STATUS_MESSAGE", "apf.universal_directory.status.configured");
            attributes.put("STATUS_TYPE", "0");

            Iterator<String> it = attributes.keys();
            while(it.hasNext())
            {
                String key = it.next();
                directoryParams.put(key , attributes.get(key));
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception :: ",e);
        }

        return directoryParams;
    }

    @Override
    public JSONObject addDirectory(JSONObject data)
    {
        // Read outside the try, so a missing key or a value that is not a Long escapes to the
        // caller instead of being logged.
        Long appConfigId = (Long) data.get("APP_CONFIG_ID");
        try
        {
            // The steps run in this order, and an exception in one skips the rest; the method
            // returns null whether or not they all succeed.
            APFDirectoryHandler.addDefaultDirectoryCapabilities(appConfigId , data);
            APFDirectoryHandler.addDefaultDirectoryModules(appConfigId, data);
            APFDirectoryHandler.getDirectoryImpl().setDefaultSyncSettings(appConfigId);
            APFProductImplHandler.handleDirectoryAddition(appConfigId);
        }
        catch (Exception exception)
        {
            logger.log(Level.SEVERE," Exception :: ",exception);
        }

        return null;
    }

    @Override
    public void postAdd(JSONObject data)
    {
        try
        {
            Long appConfigId = (Long) data.get("APP_CONFIG_ID");
            /**
             * Initiating sync
             */
            APFDirectoryHandler.getDirectoryImpl().initiateSync(appConfigId);

        }
        catch (Exception exception)
        {
            logger.log(Level.SEVERE," Exception :: ",exception);
        }
    }

    @Override
    public boolean hasPermissions(Long appId, Long credentialId)
    {
        // Returns true for every app and credential without any lookup.
        return true;
    }

    @Override
    public void getAdditionalAttributes(Long directoryID, JSONObject attributes)
    {
        try
        {
            // Reads APP_CONFIG_ID from the same attributes object, so callers must put it there
            // first; a failure here skips the other additions.
            attributes.put("AUTH_CREDENTIAL_ID", APFCredentialUtil.getAuthCredentialVsAppConfigMappingRow((Long) attributes.get("APP_CONFIG_ID")).get("AUTH_CREDENTIAL_ID"));
            attributes.put("APP_NAME", "office365");
            attributes.put("DISPLAY_NAME", "Azure Active Directory");
            // The comparison is case-sensitive, unlike the SUCCESS check in getValidEntities, and
            // any other status leaves STATUS_TYPE as it was set earlier.
            if (attributes.has("AZURE_AD_APP_STATUS") && attributes.get("AZURE_AD_APP_STATUS").equals("REQUIRE_CONSENT"))
            {
                attributes.put("STATUS_TYPE", "2");
                attributes.put("STATUS_MESSAGE", "apf.universal_directory.status.aad_no_consent");
            }
        }
        catch (Exception exception)
        {
            logger.log(Level.SEVERE, "Exception :: ",exception);
        }
    }

    @Override
    public JSONObject deleteDirectory(JSONObject data)
    {
        // getLong runs before the try, so a missing APP_CONFIG_ID throws to the caller, while a
        // failing credential removal is only logged.
        Long appConfigId = data.getLong("APP_CONFIG_ID");
        try
        {
            APFCredentialModuleHandler.destroyCredential(appConfigId);
        }
        catch (Exception exception)
        {
            logger.log(Level.SEVERE, "Could not delete Azure Connection mapped to appConfigId :: " + appConfigId + " Exception :: ", exception);
        }
        return null;
    }
    
    @Override
    public List<Long> getValidEntities(Long appConfigId, List<Long> appEntities) throws APFException
    {
        // Any status other than SUCCESS, ignoring case, rejects all entities with the consent
        // error; this includes a missing parameter.
        String azureADAppStatus = (String) APFDirectoryHandler.getAppConfigParam(appConfigId, "AZURE_AD_APP_STATUS");
        if (!"SUCCESS".equalsIgnoreCase(azureADAppStatus))
        {
            APFErrorCode errorCode = APFErrorCode.AAD_CONSENT_ERROR;
            throw new APFException(errorCode.getMessage(), errorCode);
        }

        // Boolean.parseBoolean gives false for null or any text other than true, so a missing
        // IS_EXO_SUPPORTED also filters the list.
        boolean isExoModuleSupported = Boolean.parseBoolean((String) APFDirectoryHandler.getAppConfigParam(appConfigId, "IS_EXO_SUPPORTED"));
        if(!isExoModuleSupported)
        {
            List<ApplicationConstants.APFEntityType> apfEntityTypes = new ArrayList<>();
            apfEntityTypes.add(ApplicationConstants.APFEntityType.USER);
            apfEntityTypes.add(ApplicationConstants.APFEntityType.GROUP);
            apfEntityTypes.add(ApplicationConstants.APFEntityType.MEMBER);
            apfEntityTypes.add(ApplicationConstants.APFEntityType.LICENSE);
            apfEntityTypes.add(ApplicationConstants.APFEntityType.DIRECTORY_ROLE);
            List<Long> filteredEntities = APFApplicationCommonUtil.getAppEntitiesIdList(appConfigId, apfEntityTypes);
            // retainAll edits the caller's list in place, and the same list is returned. For
            // example, entities 1, 2 and 3, where only 1 and 3 are user, group, member, license or
            // directory-role entities, leave [1, 3].
            appEntities.retainAll(filteredEntities);
        }

        return appEntities;
    }
}
