/*
 * Defines the pluggable manager behind the extension framework. One process-wide implementation is
 * looked up through ObjectFactory and cached, and it supplies the install, update, uninstall and
 * modify operations together with storage, configuration, marketplace and localization lookups.
 * The lifecycle hooks beside those operations default to doing nothing, so a subclass overrides
 * only the hooks it needs, while every abstract method must be implemented.
 */
package com.calvodex.ads.fw.extensions.common;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;
import com.calvodex.ads.fw.extensions.common.install.ExtensionObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public abstract class ExtensionManager
{
    /**
     * volatile makes a fully constructed instance visible to threads that read the field in the
     * unsynchronized first check below.
     */
    private static volatile ExtensionManager instance;

    public static ExtensionManager getManagerInstance()
    {
        // Double-checked locking: the outer null test keeps the common path free of locks, and the
        // repeat inside the lock stops two threads that both saw null from each creating an
        // instance.
        if (Objects.isNull(ExtensionManager.instance))
        {
            synchronized (ExtensionManager.class)
            {
                if (Objects.isNull(ExtensionManager.instance))
                {
                    try
                    {
                        // The cast requires the object registered under EXTENSION_MANAGER to be an
                        // ExtensionManager subclass; a failed lookup or a wrong type throws an
                        // exception that is caught below.
                        ExtensionManager.instance = (ExtensionManager)ObjectFactory.getInstance().getImpl(ExtensionConstants.EXTENSION_MANAGER);
                    }
                    catch (Exception exception)
                    {
                        // The field stays null on failure, so the next call tries the lookup again
                        // instead of caching the error.
                        throw new ExtensionException("Error while getting ExtensionManager instance", exception);
                    }
                }
            }
        }
        return ExtensionManager.instance;
    }

    public abstract Boolean isAuthorized(Long accountId, Long userId);

    public void preInstall(ExtensionObject resource)
    {
        // Do nothing. Can be overridden
    }

    public abstract void installExtension(ExtensionObject extensionObject, JSONObject updateJson);

    public void postInstall(ExtensionObject resource)
    {
        // Do nothing. Can be overridden
    }

    public void preUpdate (ExtensionObject exceptedResource, ExtensionObject existingResource)
    {
        // Do nothing. Can be overridden
    }

    public abstract void updateExtension (ExtensionObject exceptedExtension, ExtensionObject existingExtension, JSONObject updateExtensionJSON, JSONObject existingExtensionJSON);

    public void postUpdate (ExtensionObject exceptedResource, ExtensionObject existingResource)
    {
        // Do nothing. Can be overridden
    }

    public void preUnInstall (ExtensionObject existingResource)
    {
        // Do nothing. Can be overridden
    }

    public abstract void unInstallExtension (ExtensionObject existingExtension, JSONObject existingExtensionJSON);

    public void postUnInstall (ExtensionObject existingResource)
    {
        // Do nothing. Can be overridden
    }

    public abstract void modifyExtension(ExtensionObject preResource, ExtensionObject resource, JSONObject preppedJson, JSONObject json);

    public void postModify (ExtensionObject preResource, ExtensionObject resource)
    {
        // Do nothing. Can be overridden
    }

    public abstract void postError(String errorCode, ADSException adsException, ExtensionObject extensionObject);

    public abstract ExtensionPath getExtensionPath(Long accountId, String extensionId);

    public abstract JSONObject getServiceInfo();

    public abstract JSONObject getMarketplaceProperties();

    public abstract JSONObject getExtensionReviewPortalDetails();

    public abstract String getFilePathSeparator();

    public abstract JSONObject getDeactivatedPopupStatus();

    public abstract JSONObject setDeactivatedPopupStatus();

    public abstract Map<String, String> getAliasSchemaMap();

    /**
     * Declared to throw Exception, so callers must handle or rethrow checked failures from
     * implementations.
     */
    public abstract void checkForUpdates() throws Exception;

    public abstract void preProcessExtensionAction(String moduleId, Long accountId, Version version) throws Exception;

    public abstract String getActionName (ExtensionConstants.ExtensionInstallType operation);

    public abstract URL getConfURL (String extensionId, String fileName) throws MalformedURLException;

    public abstract ADSResourceBundle getExtensionResourceBundle(final String extensionId, final String language);
}
