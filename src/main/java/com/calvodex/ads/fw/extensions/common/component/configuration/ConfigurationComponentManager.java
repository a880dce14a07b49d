/*
 * Runs the configuration part of an extension's life cycle. It reads the component manifest's
 * "meta" array, where each entry names a module, a file location and a list of content items with
 * uuid, version and name. Per-module work goes to the ExtensionModuleManager found under that
 * module name in the shared static moduleVsClassMap. Install, update, uninstall and their reverts
 * build an ExtensionDataObject from the selected uuids and hand its document to
 * ExtensionUtil.compareAndUpdateDB, with the document slots swapped for each reverse action. The
 * pre and post hooks instead filter or tag manifest items and pass them to the matching manager
 * hook. Other methods list items for selection, derive module meta from a profile or an extension,
 * and copy module files and write a new manifest when building an extension from a profile.
 */
package com.calvodex.ads.fw.extensions.common.component.configuration;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.extensions.common.ExtensionConstants;
import com.calvodex.ads.fw.extensions.common.ExtensionPath;
import com.calvodex.ads.fw.extensions.common.Version;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponent;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponentManager;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponentObject;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;
import com.calvodex.ads.fw.extensions.common.install.ExtensionUtil;
import com.calvodex.ads.fw.extensions.common.modules.ExtensionModuleManager;
import com.calvodex.ads.fw.extensions.common.modules.ExtensionModuleMeta;
import com.calvodex.ads.fw.extensions.common.profile.ExtensionProfileConstant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class ConfigurationComponentManager extends ExtensionComponentManager
{
    private static final Logger LOGGER = Logger.getLogger(ConfigurationComponentManager.class.getName());
    /**
     * Registry of module name to manager, filled once when the class loads; every method looks
     * managers up here by the manifest's "module" string, so each module name used in a manifest
     * needs an entry before any hook runs.
     */
    public static Map<String, ExtensionModuleManager> moduleVsClassMap = ExtensionUtil.getExtensionModulesMap();

    /**
     * Builds the data object from the selected items and passes its document as the second
     * argument of compareAndUpdateDB with null as the third. revertInstall, unInstall and
     * revertUninstall reuse this shape with the two slots arranged to match. A null component does
     * nothing.
     */
    @Override
    public void install(ExtensionComponentObject componentObj, JSONObject selectedModuleItems)
    {
        try
        {
            if (componentObj != null)
            {
                ExtensionDataObject extensionDataObject = getExtensionDO(componentObj, selectedModuleItems);
                ExtensionUtil.compareAndUpdateDB(ExtensionUtil.getConfURL(componentObj.getExtensionId(), componentObj.getComponentName()), extensionDataObject.getDocument(), null);
            }
        }
        catch (DataAccessException datEx)
        {
            // Database failures become DATA_ACCESS_EXCEPTION and XML parse, transform and I/O
            // failures become I_O_EXCEPTION, so callers only see ExtensionException; the same
            // mapping is repeated in every method below that calls compareAndUpdateDB.
            throw new ExtensionException(ADSInternalError.DATA_ACCESS_EXCEPTION, datEx);
        }
        catch (IOException | SAXException | TransformerException xmlEx)
        {
            throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, xmlEx);
        }
    }

    /**
     * Mirror of install: same URL and same built document, but placed in the third argument with
     * null in the second, so the comparison runs in the opposite direction.
     */
    @Override
    public void revertInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems)
    {
        try
        {
            if (componentObj != null)
            {
                ExtensionDataObject extensionDataObject = getExtensionDO(componentObj, selectedModuleItems);
                ExtensionUtil.compareAndUpdateDB(ExtensionUtil.getConfURL(componentObj.getExtensionId(), componentObj.getComponentName()), null, extensionDataObject.getDocument());
            }
        }
        catch (DataAccessException datEx)
        {
            throw new ExtensionException(ADSInternalError.DATA_ACCESS_EXCEPTION, datEx);
        }
        catch (IOException | SAXException | TransformerException xmlEx)
        {
            throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, xmlEx);
        }
    }

    /**
     * For each manifest module, narrows its contents to the selected uuids and gives them to that
     * module's postInstall together with the extension UID.
     */
    @Override
    public void postInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems)
    {
        if (componentObj != null)
        {
            JSONArray manifestMeta = getConfigurationManifestMeta(componentObj);
            for (int i = 0; i < manifestMeta.length(); i++)
            {
                JSONObject moduleMeta = manifestMeta.getJSONObject(i);
                String moduleName = moduleMeta.getString("module");
                // getCustomizedModuleContents removes unselected items from moduleMeta's own
                // contents array, so the manifest object read above is changed in place.
                JSONArray moduleContents = getCustomizedModuleContents(moduleMeta, selectedModuleItems);

                ExtensionModuleManager moduleManager = moduleVsClassMap.get(moduleName);
                moduleManager.postInstall(componentObj.getExtensionUId(), moduleContents);
            }
        }
    }

    /**
     * Three cases, chosen by which side is present. With only the old component, the old document
     * goes in the third slot with null second, as unInstall does. With only the new one, the new
     * document goes second with null third, as install does. With both, new goes second and old
     * third, under the new component's id and name.
     */
    @Override
    public void update(ExtensionComponentObject newComponentObj, ExtensionComponentObject oldComponentObj, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems)
    {
        try
        {
            if (newComponentObj == null)
            {
                ExtensionDataObject extensionDataObject = getExtensionDO(oldComponentObj, oldSelectedModuleItems);
                ExtensionUtil.compareAndUpdateDB(ExtensionUtil.getConfURL(oldComponentObj.getExtensionId(), oldComponentObj.getComponentName()), null, extensionDataObject.getDocument());
            }
            else if (oldComponentObj == null)
            {
                ExtensionDataObject extensionDataObject = getExtensionDO(newComponentObj, newSelectedModuleItems);
                ExtensionUtil.compareAndUpdateDB(ExtensionUtil.getConfURL(newComponentObj.getExtensionId(), newComponentObj.getComponentName()), extensionDataObject.getDocument(), null);
            }
            else
            {
                // Both data objects are built before the database call, so if building either one
                // throws, compareAndUpdateDB is never reached.
                ExtensionDataObject extensionDataObject = getExtensionDO(newComponentObj, newSelectedModuleItems);
                ExtensionDataObject oldExtensionDataObject = getExtensionDO(oldComponentObj, oldSelectedModuleItems);
                ExtensionUtil.compareAndUpdateDB(ExtensionUtil.getConfURL(newComponentObj.getExtensionId(), newComponentObj.getComponentName()), extensionDataObject.getDocument(), oldExtensionDataObject.getDocument());
            }
        }
        catch (DataAccessException datEx)
        {
            throw new ExtensionException(ADSInternalError.DATA_ACCESS_EXCEPTION, datEx);
        }
        catch (IOException | SAXException | TransformerException xmlEx)
        {
            throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, xmlEx);
        }
    }

    /**
     * Reverse of update with each case's document slots swapped. A lone old document goes in the
     * second slot and a lone new document in the third; with both present, old goes second and new
     * third.
     */
    @Override
    public void revertUpdate(ExtensionComponentObject newComponentObj, ExtensionComponentObject oldComponentObj, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems)
    {
        try
        {
            if (newComponentObj == null)
            {
                ExtensionDataObject extensionDataObject = getExtensionDO(oldComponentObj, oldSelectedModuleItems);
                ExtensionUtil.compareAndUpdateDB(ExtensionUtil.getConfURL(oldComponentObj.getExtensionId(), oldComponentObj.getComponentName()), extensionDataObject.getDocument(), null);
            }
            else if (oldComponentObj == null)
            {
                ExtensionDataObject extensionDataObject = getExtensionDO(newComponentObj, newSelectedModuleItems);
                ExtensionUtil.compareAndUpdateDB(ExtensionUtil.getConfURL(newComponentObj.getExtensionId(), newComponentObj.getComponentName()), null, extensionDataObject.getDocument());
            }
            else
            {
                ExtensionDataObject extensionDataObject = getExtensionDO(newComponentObj, newSelectedModuleItems);
                ExtensionDataObject oldExtensionDataObject = getExtensionDO(oldComponentObj, oldSelectedModuleItems);
                ExtensionUtil.compareAndUpdateDB(ExtensionUtil.getConfURL(newComponentObj.getExtensionId(), newComponentObj.getComponentName()), oldExtensionDataObject.getDocument(), extensionDataObject.getDocument());
            }
        }
        catch (DataAccessException datEx)
        {
            throw new ExtensionException(ADSInternalError.DATA_ACCESS_EXCEPTION, datEx);
        }
        catch (IOException | SAXException | TransformerException xmlEx)
        {
            throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, xmlEx);
        }
    }

    /**
     * Only the old manifest is walked. For each old module that had a selection array, every old
     * item whose uuid is absent from the new selection is handed to the module's preUpdate,
     * whether or not that item was in the old selection. Example: old items a, b and c, old
     * selection [a] and new selection [b] leave a and c.
     */
    @Override
    public void preUpdate(ExtensionComponentObject newComponentObj,ExtensionComponentObject oldComponentObj, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems)
    {
        if (oldComponentObj != null)
        {
            JSONArray oldManifestMeta = getConfigurationManifestMeta(oldComponentObj);
            for (int i = 0; i < oldManifestMeta.length(); i++)
            {
                JSONObject moduleMeta = oldManifestMeta.getJSONObject(i);
                String moduleName = moduleMeta.getString("module");

                // optJSONArray yields null when the key is missing, so a module with no previous
                // selection is skipped and its manager's preUpdate is not called.
                JSONArray previousSelectedUuids = oldSelectedModuleItems.optJSONArray(moduleName);
                if (previousSelectedUuids != null)
                {
                    List<?> selectedUuids = JSONUtil.convertJSONArrayToList(newSelectedModuleItems.optJSONArray(moduleName));
                    JSONArray moduleContents = moduleMeta.getJSONArray("contents");
                    Iterator<Object> moduleIterator = moduleContents.iterator();
                    while (moduleIterator.hasNext())
                    {
                        JSONObject module = (JSONObject) moduleIterator.next();

                        if(selectedUuids.contains(module.getString("uuid")))
                        {
                            // Removing through the iterator edits the old manifest's contents
                            // array itself, and that array is what gets passed on below.
                            moduleIterator.remove();
                        }
                    }

                    ExtensionModuleManager moduleManager = moduleVsClassMap.get(moduleName);
                    // The remaining items go to the manager under the new component's extension
                    // UID, not the old one's.
                    moduleManager.preUpdate(newComponentObj.getExtensionUId(), moduleContents);
                }
            }
        }
    }

    /**
     * Classifies each item of the new manifest against the old manifest and both selections.
     * Unchanged and never-selected items are dropped, the rest get a numeric "status", and each
     * module's remaining contents go to its manager's postUpdate. Items that exist only in the old
     * manifest are never visited here.
     */
    @Override
    public void postUpdate(ExtensionComponentObject newComponentObj, ExtensionComponentObject oldComponentObj, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems)
    {
        if (newComponentObj != null)
        {
            JSONArray newManifestMeat = getConfigurationManifestMeta(newComponentObj);
            // Without an old component the map is empty, so oldModule is null for every item and a
            // selected item can only get status 1.
            Map<String, JSONObject> oldModulesMetaMap = oldComponentObj == null ? new HashMap<>() : getComponentModulesMap(getConfigurationManifestMeta(oldComponentObj));
            for (int i = 0; i < newManifestMeat.length(); i++)
            {
                JSONObject moduleMeta = newManifestMeat.getJSONObject(i);
                String moduleName = moduleMeta.getString("module");

                List<?> selectedUuidsList = JSONUtil.convertJSONArrayToList(newSelectedModuleItems.optJSONArray(moduleName));
                JSONArray moduleContents = moduleMeta.getJSONArray("contents");
                JSONObject oldModuleMeta = oldModulesMetaMap.get(moduleName);
                Iterator<Object> moduleIterator = moduleContents.iterator();
                List<?> previousSelectedUuidsList = JSONUtil.convertJSONArrayToList(oldSelectedModuleItems.optJSONArray(moduleName));
                while (moduleIterator.hasNext())
                {
                    JSONObject module = (JSONObject) moduleIterator.next();

                    String uuid = module.getString("uuid");
                    String version = module.getString("version");
                    JSONObject oldModule = oldModuleMeta != null ? oldModuleMeta.optJSONObject(uuid) : null;
                    // Selected before and now, present in the old manifest and with an equal
                    // version string: nothing changed, so the item is dropped from what the
                    // manager receives.
                    if (previousSelectedUuidsList.contains(uuid) && selectedUuidsList.contains(uuid) && oldModule !=null && version.equals(oldModule.getString("version")))
                    {
                        moduleIterator.remove();
                    }
                    else if(selectedUuidsList.contains(uuid))
                    {
                        // Reaching here with an old entry that was also previously selected means
                        // the versions differ, which gives 2; otherwise it gives 1. Example: uuid
                        // x selected in both, old version "1.0" and new "1.1" gives 2; x in the
                        // old manifest but not previously selected gives 1.
                        module.put("status", oldModule != null && previousSelectedUuidsList.contains(uuid) ?2:1);
                    }
                    else  if(previousSelectedUuidsList.contains(uuid))
                    {
                        // Was selected before but not now: status 4.
                        module.put("status", 4);
                    }
                    else
                    {
                        // Selected neither before nor now, so the item is removed and the manager
                        // never sees it.
                        moduleIterator.remove();
                    }
                }
                ExtensionModuleManager moduleManager = moduleVsClassMap.get(moduleName);
                moduleManager.postUpdate(newComponentObj.getExtensionUId(), moduleContents);
            }
        }
    }

    /**
     * Same document shape as revertInstall: null in the second slot and the built document in the
     * third.
     */
    @Override
    public void unInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems)
    {
        try
        {
            if (componentObj != null)
            {
                ExtensionDataObject extensionDataObject = getExtensionDO(componentObj, selectedModuleItems);
                ExtensionUtil.compareAndUpdateDB(ExtensionUtil.getConfURL(componentObj.getExtensionId(), componentObj.getComponentName()), null, extensionDataObject.getDocument());
            }
        }
        catch (DataAccessException datEx)
        {
            throw new ExtensionException(ADSInternalError.DATA_ACCESS_EXCEPTION, datEx);
        }
        catch (IOException | SAXException | TransformerException xmlEx)
        {
            throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, xmlEx);
        }
    }

    /**
     * Same shape as install: built document second, null third.
     */
    @Override
    public void revertUninstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems)
    {
        try
        {
            if (componentObj != null)
            {
                ExtensionDataObject extensionDataObject = getExtensionDO(componentObj, selectedModuleItems);
                ExtensionUtil.compareAndUpdateDB(ExtensionUtil.getConfURL(componentObj.getExtensionId(), componentObj.getComponentName()), extensionDataObject.getDocument(), null);
            }

        }
        catch (DataAccessException datEx)
        {
            throw new ExtensionException(ADSInternalError.DATA_ACCESS_EXCEPTION, datEx);
        }
        catch (IOException | SAXException | TransformerException xmlEx)
        {
            throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, xmlEx);
        }
    }

    /**
     * Same per-module filtering as postInstall, but calls each manager's preUnInstall.
     */
    @Override
    public void preUnInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems)
    {
        if (componentObj != null)
        {
            JSONArray manifestMeta = getConfigurationManifestMeta(componentObj);
            for (int i = 0; i < manifestMeta.length(); i++)
            {
                JSONObject moduleMeta = manifestMeta.getJSONObject(i);
                String moduleName = moduleMeta.getString("module");
                JSONArray moduleContents = getCustomizedModuleContents(moduleMeta, selectedModuleItems);

                ExtensionModuleManager moduleManager = moduleVsClassMap.get(moduleName);
                moduleManager.preUnInstall(componentObj.getExtensionUId(), moduleContents);
            }
        }
    }

    /**
     * Same filtering again, calling each manager's postUnInstall.
     */
    @Override
    public void postUnInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems)
    {
        if (componentObj != null)
        {
            JSONArray manifestMeta = getConfigurationManifestMeta(componentObj);
            for (int i = 0; i < manifestMeta.length(); i++)
            {
                JSONObject moduleMeta = manifestMeta.getJSONObject(i);
                String moduleName = moduleMeta.getString("module");
                JSONArray moduleContents = getCustomizedModuleContents(moduleMeta, selectedModuleItems);

                ExtensionModuleManager moduleManager = moduleVsClassMap.get(moduleName);
                moduleManager.postUnInstall(componentObj.getExtensionUId(), moduleContents);
            }
        }
    }

    /**
     * Prepares one manifest module entry for display and passes it to its manager's
     * updateExtensionModuleData. It drops "location", and "count" keeps the number of items before
     * hidden ones are filtered out. Items flagged hideInModification are left out and their uuids
     * are removed from moduleUuids, the caller's own list, which the caller then uses as the
     * selection. Example: three items with one hidden give count 3 and two contents.
     */
    private void setModuleData(JSONObject moduleData, ADSResourceBundle rb, int status, List<String> moduleUuids)
    {
        moduleData.remove("location");
        String moduleName = moduleData.getString("module");
        ExtensionModuleManager moduleManager = moduleVsClassMap.get(moduleName);
        moduleData.put("count", moduleData.getJSONArray("contents").length());

        JSONArray moduleContents = moduleData.getJSONArray("contents");
        JSONArray updatedModuleContents = new JSONArray();
        for (int k = 0; k < moduleContents.length(); k++)
        {
            JSONObject contentObject = moduleContents.getJSONObject(k);
            // parseBoolean accepts only the text true in any letter case, so an item without the
            // flag is kept.
            if(Boolean.parseBoolean(contentObject.optString("hideInModification"))){
                moduleUuids.remove(contentObject.getString("uuid"));
                continue;
            }

            // Shown items lose their version, and each name is replaced by its localized message
            // from the extension's resource bundle.
            contentObject.remove("version");
            String moduleContentName = contentObject.getString("name");
            contentObject.put("name", I18NUtil.getMessage(rb, moduleContentName));
            updatedModuleContents.put(contentObject);

            // A status of -1 leaves any existing status alone; any other value marks every shown
            // item with 1. Putting it after the item was added still shows in
            // updatedModuleContents because the same object is referenced.
            if (status != -1)
            {
                contentObject.put("status", 1);
            }
        }
        moduleData.put("contents", updatedModuleContents);
        moduleManager.updateExtensionModuleData(moduleData);
    }

    /**
     * Removes in place every item of moduleMeta's contents whose uuid is not in that module's
     * selection, and returns that same array.
     */
    private JSONArray getCustomizedModuleContents(JSONObject moduleMeta, JSONObject selectedModuleItems){
        String moduleName = moduleMeta.getString("module");
        List<?> selectedUuids = JSONUtil.convertJSONArrayToList(selectedModuleItems.optJSONArray(moduleName));
        JSONArray moduleContents = moduleMeta.getJSONArray("contents");
        Iterator<Object> moduleIterator = moduleContents.iterator();
        while (moduleIterator.hasNext())
        {
            JSONObject module = (JSONObject) moduleIterator.next();

            String uuid = module.getString("uuid");
            if(!selectedUuids.contains(uuid))
            {
                moduleIterator.remove();
            }
        }
        return moduleContents;
    }

    /**
     * The default listing passes -1, so setModuleData adds no status.
     */
    @Override
    public void getExtensionModuleItems(ExtensionComponentObject componentObject, JSONObject moduleItems, JSONObject selectedUuids)
    {
        getExtensionModuleItems(componentObject, moduleItems, selectedUuids, -1);
    }

    /**
     * Fills moduleItems with each manifest module that still has visible items. Where the
     * extension already has installed uuids for that module, it records them in selectedUuids.
     * Without an extension UID no manager is asked, and the selection list stays empty.
     */
    public void getExtensionModuleItems(ExtensionComponentObject componentObj, JSONObject moduleItems, JSONObject selectedUuids, int status)
    {
        if (componentObj != null)
        {
            JSONArray manifestMeta = getConfigurationManifestMeta(componentObj);
            ADSResourceBundle rb = ExtensionUtil.getCurrentExtensionResourceBundle(componentObj.getExtensionId(), componentObj.getExtensionVersion());

            for (int i = 0; i < manifestMeta.length(); i++)
            {
                JSONObject moduleData = manifestMeta.getJSONObject(i);
                String moduleName = moduleData.getString("module");
                Long extensionUid = componentObj.getExtensionUId();
                List<String> moduleUuids = new ArrayList<>();

                if (extensionUid != null)
                {
                    ExtensionModuleManager moduleManager = moduleVsClassMap.get(moduleName);
                    // The uuids the manager reports for this extension become the starting
                    // selection; setModuleData then removes hidden ones from this same list.
                    moduleUuids = JSONUtil.convertJSONArrayToList(moduleManager.getExtensionModuleUUIDs(extensionUid));
                }
                setModuleData(moduleData, rb, status, moduleUuids);

                JSONArray moduleContents = moduleData.getJSONArray("contents");
                // Modules with no items, or with only hidden ones, are left out of both output
                // objects.
                if (moduleContents.length() > 0)
                {
                    moduleItems.put(moduleName, moduleData);
                    if (!moduleUuids.isEmpty())
                    {
                        selectedUuids.put(moduleName, new JSONArray(moduleUuids));
                    }
                }
            }
        }
    }

    /**
     * For an update, tags each new-manifest item by comparing it with the old manifest: 1 when the
     * uuid is not in the old one, 2 when it is but the version string differs, 3 when the versions
     * match. With no old component, everything goes through the single-component listing with
     * status 1.
     */
    @Override
    public void getExtensionModuleItems(ExtensionComponentObject newComponentObj, ExtensionComponentObject oldComponentObj, JSONObject moduleItems, JSONObject selectedUuids)
    {
        if (newComponentObj != null)
        {
            if (oldComponentObj == null)
            {
                // Status 1 makes setModuleData mark every shown item with 1.
                getExtensionModuleItems(newComponentObj, moduleItems, null, 1);
            }
            else
            {
                JSONArray newManifestMeta = getConfigurationManifestMeta(newComponentObj);
                JSONArray oldManifestMeta = getConfigurationManifestMeta(oldComponentObj);
                Map<String, JSONObject> oldModuleMetaMap = getComponentModulesMap(oldManifestMeta);
                ADSResourceBundle rb = ExtensionUtil.getCurrentExtensionResourceBundle(newComponentObj.getExtensionId(), newComponentObj.getExtensionVersion());

                for (int i = 0; i < newManifestMeta.length(); i++)
                {
                    JSONObject moduleData = newManifestMeta.getJSONObject(i);
                    String moduleName = moduleData.getString("module");
                    JSONObject oldModuleData = oldModuleMetaMap.get(moduleName);
                    JSONArray moduleContents = moduleData.getJSONArray("contents");

                    for (int j = 0; j < moduleContents.length(); j++)
                    {
                        JSONObject moduleItem = moduleContents.getJSONObject(j);
                        String uuid = moduleItem.getString("uuid");
                        String version = moduleItem.getString("version");
                        JSONObject oldModule = oldModuleData != null ? oldModuleData.optJSONObject(uuid) : null;

                        // Example: a new item at version "2.0" against an old "1.0" gives 2, and
                        // against "2.0" gives 3. A uuid missing from the old module, or a module
                        // missing from the old manifest, gives 1.
                        int status = (oldModuleData != null && oldModule != null) ? version.equals(oldModule.getString("version")) ? 3 : 2 : 1;
                        moduleItem.put("status", status);
                    }

                    ExtensionModuleManager moduleManager = moduleVsClassMap.get(moduleName);
                    // The selection comes from the uuids installed under the new component's
                    // extension UID. setModuleData then runs with -1, so the statuses set above
                    // are kept.
                    List<String> moduleUuids = JSONUtil.convertJSONArrayToList(moduleManager.getExtensionModuleUUIDs(newComponentObj.getExtensionUId()));
                    setModuleData(moduleData, rb, -1, moduleUuids);

                    if (moduleData.getJSONArray("contents").length() > 0)
                    {
                        moduleItems.put(moduleName, moduleData);
                        if (!moduleUuids.isEmpty())
                        {
                            selectedUuids.put(moduleName, new JSONArray(moduleUuids));
                        }
                    }
                }
            }
        }
    }

    private ExtensionDataObject getExtensionDO(ExtensionComponentObject componentObj, JSONObject selectedModuleItems) throws ExtensionException
    {
        /*
         * Builds the extension DO by processing the manifest meta and the selected module items of each
         * module subfolder
         */
        Version builderVersion = componentObj.getPlatformVersion();
        JSONArray componentModules = getConfigurationManifestMeta(componentObj);
        ExtensionDataObject extensionDataObject = new ExtensionDataObject(componentObj.getExtensionId(), componentObj.getExtensionUId(), componentObj.getExtensionName());
        // processSelectedModuleItems changes the caller's selectedModuleItems. It adds an empty
        // array for any module that has items but no key, and appends the uuids of hidden items,
        // so the caller sees these additions after this method returns.
        processSelectedModuleItems(componentModules, selectedModuleItems);

        try
        {
            for (int i = 0; i < componentModules.length(); i++)
            {
                JSONObject moduleData = componentModules.getJSONObject(i);
                String moduleName = moduleData.getString("module");
                JSONArray selectedUuids = selectedModuleItems.optJSONArray(moduleName);
                // After that step, only modules with no manifest items and no existing key come
                // back null here and are skipped.
                if (selectedUuids != null)
                {
                    String moduleFileLocation = ExtensionUtil.getModuleFileLocation(moduleData.getString("location"));
                    ExtensionModuleManager moduleManager = moduleVsClassMap.get(moduleName);
                    ExtensionPath extensionPath = componentObj.getExtensionPath();

                    // The file suffix decides the reader, and the component's platform version
                    // goes to the manager with the data; a location ending in neither .xml nor
                    // .json is skipped with nothing processed.
                    if (moduleFileLocation.endsWith(".xml"))
                    {
                        moduleManager.processData(extensionPath.readAsXMLDocument(moduleFileLocation), selectedUuids, builderVersion, extensionDataObject);
                    }
                    else if (moduleFileLocation.endsWith(".json"))
                    {
                        moduleManager.processData(extensionPath.readAsJSONObject(moduleFileLocation), selectedUuids, builderVersion, extensionDataObject);
                    }
                }
            }
            return extensionDataObject;
        }
        catch (Exception ex)
        {
            // Any failure inside the loop is wrapped again as INTERNAL_ERROR, including an
            // ExtensionException thrown by a reader or a manager; the manifest read above the try
            // is not wrapped.
            throw new ExtensionException(ADSInternalError.INTERNAL_ERROR, ex);
        }
    }

    /**
     * Delegates to the manager registered for the module name in moduleVsClassMap.
     */
    private ExtensionModuleMeta generateMetaDataForComponent(String moduleName, Object moduleData)
    {
        return moduleVsClassMap.get(moduleName).generateMetaData(moduleData);
    }

    /**
     * Method for  get extension profile meta
     */
    @Override
    public Map<String, ExtensionModuleMeta> getModuleMetaForProfile(ExtensionPath profileRoot)
    {
        // The map starts empty and stays empty when the profile's config folder has no manifest.
        // Each meta entry's module file is read according to its "type" field and turned into meta
        // by that module's manager; a repeated module name keeps the last entry.
        Map<String, ExtensionModuleMeta> moduleMeta = new HashMap<>();
        ExtensionPath configFolder = profileRoot.getPath(ExtensionComponent.CONFIG.getFolderName());
        if (configFolder.isElementExists(ExtensionConstants.MANIFEST_FILE_NAME))
        {
            JSONObject configurationManifest = configFolder.readAsJSONObject(ExtensionConstants.MANIFEST_FILE_NAME);
            JSONArray confMetaArray = configurationManifest.getJSONArray("meta");

            for (int i = 0; i < confMetaArray.length(); i++)
            {
                JSONObject confMeta = confMetaArray.getJSONObject(i);
                String moduleName = confMeta.getString("module");
                String moduleLocationFromMeta = ExtensionUtil.getModuleFileLocation(confMeta.getString("location"));
                Object moduleData = getModuleDataFromDFS(configFolder, moduleLocationFromMeta, confMeta.getString("type"));
                ExtensionModuleMeta extensionModuleMeta = generateMetaDataForComponent(moduleName, moduleData);
                moduleMeta.put(moduleName, extensionModuleMeta);
            }
        }
        return moduleMeta;
    }

    /**
     * Upper-cases the type before mapping it to the enum, so "xml" and "Xml" both read as XML. A
     * name the enum lacks makes valueOf throw IllegalArgumentException before the switch runs; the
     * default branch covers any other enum constant.
     */
    private static Object getModuleDataFromDFS(ExtensionPath extensionPath, String elementName, String fileType)
    {
        switch (ExtensionProfileConstant.ExtensionProfileFileType.valueOf(fileType.toUpperCase()))
        {
            case XML -> {
                return extensionPath.readAsXMLDocument(elementName);
            }
            case JSON -> {
                return extensionPath.readAsJSONObject(elementName);
            }
            default -> throw new ExtensionException("Invalid file type for extension module: " + fileType);
        }
    }

    /**
     * get extension meta
     */
    @Override
    public Map<String, ExtensionModuleMeta> getExtensionModuleMeta(ExtensionPath extensionRoot)
    {
        // Unlike the profile variant, builds meta only from the manifest's own contents entries
        // (uuid, version, name) without opening module files; a missing manifest yields an empty
        // map.
        Map<String, ExtensionModuleMeta> moduleMeta = new HashMap<>();
        ExtensionPath extensionPath = extensionRoot.getPath(ExtensionComponent.CONFIG.getFolderName());
        if (extensionPath.isElementExists(ExtensionConstants.MANIFEST_FILE_NAME))
        {
            JSONObject configurationManifest = extensionPath.readAsJSONObject(ExtensionConstants.MANIFEST_FILE_NAME);
            JSONArray confMetaArray = configurationManifest.getJSONArray("meta");
            for (int i = 0; i < confMetaArray.length(); i++)
            {
                JSONObject confMeta = confMetaArray.getJSONObject(i);
                String moduleName = confMeta.getString("module");
                JSONArray moduleItems = confMeta.getJSONArray("contents");
                ExtensionModuleMeta extensionModuleMeta = new ExtensionModuleMeta();
                for (int j = 0; j < moduleItems.length(); j++)
                {
                    JSONObject moduleItem = moduleItems.getJSONObject(j);
                    extensionModuleMeta.addItem(moduleItem.getString("uuid"), moduleItem.getString("version"), moduleItem.getString("name"));
                }
                moduleMeta.put(moduleName, extensionModuleMeta);
            }
        }
        return moduleMeta;
    }


    /**
     * Reads the manifest at the root of the component's own path, not under a config subfolder as
     * the profile methods do, and returns its "meta" array; getJSONArray throws if that key is
     * absent.
     */
    private JSONArray getConfigurationManifestMeta(ExtensionComponentObject componentObj)
    {
        ExtensionPath extensionPath = componentObj.getExtensionPath();
        JSONObject configurationManifest = extensionPath.readAsJSONObject(ExtensionConstants.MANIFEST_FILE_NAME);
        return configurationManifest.getJSONArray("meta");
    }

    /**
     * Indexes a meta array as module name to a JSONObject keyed by uuid, whose values are the item
     * objects, so update logic can match old items by uuid. Modules with no contents get no entry,
     * entries that repeat a module name merge into one object, and a repeated uuid keeps the last
     * item.
     */
    private Map<String, JSONObject> getComponentModulesMap(JSONArray componentMeta)
    {
        Map<String, JSONObject> componentModuleMap = new HashMap<>();
        for (int i = 0; i < componentMeta.length(); i++)
        {
            JSONObject moduleMeta = componentMeta.getJSONObject(i);
            JSONArray moduleContents = moduleMeta.getJSONArray("contents");
            for (int j = 0; j < moduleContents.length(); j++)
            {
                JSONObject moduleContent = moduleContents.getJSONObject(j);
                String moduleName = moduleMeta.getString("module");
                JSONObject moduleData = componentModuleMap.getOrDefault(moduleName, new JSONObject());
                moduleData.put(moduleContent.getString("uuid"), moduleContent);
                componentModuleMap.put(moduleName, moduleData);
            }
        }
        return componentModuleMap;
    }

    /**
     * Copies each module file listed in the profile's config manifest to the same relative path
     * under extensionPath, and returns the profile's meta array for writeComponentManifest; the
     * manifest itself is not copied here.
     */
    @Override
    public JSONArray copyModuleFilesToExtensionPath(ExtensionPath profilePath, ExtensionPath extensionPath)
    {
        String componentManifestDFSPath = ExtensionComponent.CONFIG.getFolderName() + ExtensionPath.FILE_PATH_SEPARATOR + ExtensionConstants.MANIFEST_FILE_NAME;
        JSONObject componentManifest = profilePath.readAsJSONObject(componentManifestDFSPath);
        JSONArray componentMeta = componentManifest.getJSONArray("meta");
        for (int j = 0; j < componentMeta.length(); j++)
        {
            JSONObject moduleMeta = componentMeta.getJSONObject(j);
            // replace removes every "./", not only a leading one, so "./a/./b.xml" becomes
            // "a/b.xml".
            String moduleLocationFromMeta = moduleMeta.getString("location").replace("./", "");
            String relativePath = ExtensionComponent.CONFIG.getFolderName() + ExtensionPath.FILE_PATH_SEPARATOR + moduleLocationFromMeta;
            String moduleFileContent = profilePath.readAsString(relativePath);
            extensionPath.write(moduleFileContent, relativePath);
        }
        return componentMeta;
    }

    /**
     * Writes the configuration component manifest built from the profile meta and the generated module meta
     */
    @Override
    public void writeComponentManifest(Map<String, ExtensionModuleMeta> generatedModuleMeta, JSONArray profileMeta, ExtensionPath extensionPath)
    {
        // A null map returns before anything is written.
        if (generatedModuleMeta == null)
        {
            return;
        }
        JSONObject configurationManifest = new JSONObject();
        JSONArray configurationMeta = new JSONArray();

        // Output entries keep the profile's module order and carry only module, location and the
        // generated contents; other fields of a profile entry, such as type, are not copied.
        for (int i = 0; i < profileMeta.length(); i++)
        {
            JSONObject profileModuleItem = profileMeta.getJSONObject(i);
            String moduleName = profileModuleItem.getString("module");
            JSONObject configurationMetaItem = new JSONObject();
            configurationMetaItem.put("module", moduleName);
            configurationMetaItem.put("location", profileModuleItem.getString("location"));

            ExtensionModuleMeta moduleItems = generatedModuleMeta.get(moduleName);
            configurationMetaItem.put("contents", moduleItems.getItems());

            configurationMeta.put(configurationMetaItem);
        }
        configurationManifest.put("meta", configurationMeta);

        String configurationManifestRelativePath = ExtensionComponent.CONFIG.getFolderName() + ExtensionPath.FILE_PATH_SEPARATOR + ExtensionConstants.MANIFEST_FILE_NAME;
        extensionPath.write(configurationManifest.toString(), configurationManifestRelativePath);
    }

    @Override
    public void reviewCallback(String extensionId, String version, boolean isMarketPlacePublish){

    }

    /**
     * Normalizes a selection against a manifest by changing selectedModuleItems. Every module with
     * at least one item gets a key, an empty array if it was missing. The uuid of each item
     * flagged hideInModification is appended, so hidden items are always part of the selection.
     * Example: module m with items a (hidden) and b, and no key for m, ends with m set to ["a"].
     */
    public void processSelectedModuleItems(JSONArray manifestMeta, JSONObject selectedModuleItems)
    {
        for (int i = 0; i < manifestMeta.length(); i++)
        {
            JSONObject moduleMeta = manifestMeta.getJSONObject(i);
            JSONArray moduleContents = moduleMeta.getJSONArray("contents");
            for (int j = 0; j < moduleContents.length(); j++)
            {
                JSONObject contentObject = moduleContents.getJSONObject(j);
                String moduleName = moduleMeta.getString("module");
                JSONArray selectedUUIDs = new JSONArray();
                // Both branches leave selectedUUIDs as the array held in selectedModuleItems, so
                // the appends below land there directly.
                if(selectedModuleItems.has(moduleName))
                {
                    selectedUUIDs = selectedModuleItems.optJSONArray(moduleName);
                }
                else
                {
                    selectedModuleItems.put(moduleName, selectedUUIDs);
                }
                if(Boolean.parseBoolean(contentObject.optString("hideInModification")))
                {
                    selectedUUIDs.put(contentObject.getString("uuid"));
                }
            }
        }
    }
}
