/*
 * Reads and writes the layout database tables behind dashboard widgets: modules, their components,
 * the containers that show them, and each container's durations, menus, types and quick links.
 * Every method is static and goes through CommonUtil.getPersistence(). Read methods build org.json
 * results from rows, and write methods change rows in place or add new ones. The logger is the
 * only shared state. Each method that touches the database catches every exception, logs it, and
 * returns whatever it built so far or a default value. Durations follow one convention throughout:
 * setDurations numbers valid entries from 1 and marks invalid ones -1, and getAvailableDurations
 * skips -1 and keys its result by that number.
 */
package com.calvodex.ads.fw.common.layout.customization;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.delegation.EndpointInterface;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.layout.ContainerOptions;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.LayoutBean;
import com.calvodex.ads.fw.common.layout.LayoutConstants;
import com.calvodex.ads.fw.common.layout.LayoutSubModules;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * class for reading and updating modules, widgets and their options in db
 */
public class WidgetOptions implements LayoutConstants
{

    /**
     * Every catch block in the class reports here. Callers only ever see empty, partial or default
     * results, so the log is the only place where failures show up.
     */
    private static final Logger LOGGER = Logger.getLogger(WidgetOptions.class.getName());

    /**
     * Set Durations of a container
     */
    public static void setDurations(JSONObject durations)
    {
        // Expects the "VALID" and "INVALID" entries to hold String arrays of
        // ADSContainerVsDuration UNIQUE_ID values. If either read fails, the overload below is
        // never called and no row changes. This message is logged without the exception.
        try
        {
            String[] compDurations = (String[]) durations.get("VALID");
            String[] invalidDurations = (String[]) durations.get("INVALID");
            setDurations(compDurations, invalidDurations);

        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error in setting durations method - setDurations");
        }
    }

    /**
     * Setting valid and invalid durations
     */
    public static void setDurations(String[] compDurations, String[] invalidDurations)
    {
        // Each id gets its own get, updateRow and update round trip. A failure partway through
        // leaves the earlier rows already changed, because the catch undoes nothing.
        try
        {
            // A duration's place in the array becomes its priority. For ids {"7","3","9"}, row 7
            // gets 1, row 3 gets 2 and row 9 gets 3. getAvailableDurations later uses these
            // numbers as the keys of its result.
            int compPriority = 1;
            for (int i = 0; i < compDurations.length; i++)
            {
                Criteria c = new Criteria(Column.getColumn("ADSContainerVsDuration", "UNIQUE_ID"), compDurations[i], QueryConstants.EQUAL);
                DataObject dataobject = CommonUtil.getPersistence().get("ADSContainerVsDuration", c);
                // Only the first row matching the UNIQUE_ID is updated, so the id is expected to
                // select a single row.
                Row r = (Row) dataobject.getFirstRow("ADSContainerVsDuration");
                r.set("PRIORITY_ID", compPriority);
                dataobject.updateRow(r);
                CommonUtil.getPersistence().update(dataobject);
                compPriority++;
            }
            // Invalid durations all get -1, which never matches a valid number and is left out of
            // the available durations.
            compPriority = -1;
            // compPriority is not incremented in this loop, so every invalid row shares the same
            // value.
            for (int i = 0; i < invalidDurations.length; i++)
            {
                Criteria c = new Criteria(Column.getColumn("ADSContainerVsDuration", "UNIQUE_ID"), invalidDurations[i], QueryConstants.EQUAL);
                DataObject dataobject = CommonUtil.getPersistence().get("ADSContainerVsDuration", c);
                Row r = (Row) dataobject.getFirstRow("ADSContainerVsDuration");
                r.set("PRIORITY_ID", compPriority);
                dataobject.updateRow(r);
                CommonUtil.getPersistence().update(dataobject);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error in setting durations method - setDurations");
        }
    }

    /**
     * Get Unused sub modules of a layout
     */
    public static JSONArray getUnusedSubModules(long moduleId, long layoutId, long placeHolder)
    {
        // The method works in five steps, each of which narrows a Criteria for the next. It
        // returns this array empty when nothing qualifies or when any step fails.
        JSONArray subModules = new JSONArray();
        try
        {
            // Step one collects the containers placed on this layout's tabs. It joins
            // ADSTabVsContainer with ADSLayoutTabs and filters on LAYOUT_ID.
            ArrayList<String> tablesList = new ArrayList<String>();
            tablesList.add("ADSTabVsContainer");
            tablesList.add("ADSLayoutTabs");
            // QueryConstructor.get takes one flag per listed table. Every flag is true in each
            // query built by this method.
            boolean isLeftJoins[] = new boolean[tablesList.size()];

            Arrays.fill(isLeftJoins, true);
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
            SelectQuery query = com.adventnet.persistence.QueryConstructor.get(tablesList, isLeftJoins, c);
            DataObject dataobject = CommonUtil.getPersistence().get(query);
            // The rows of the joined result are filtered again in memory with the same criteria.
            Iterator it = dataobject.getRows("ADSTabVsContainer", c);
            ArrayList<String> usedWidgets = new ArrayList<String>();
            while (it.hasNext())
            {
                Row s = (Row) it.next();
                long cId = (Long) s.get("CONTAINER_ID");
                usedWidgets.add(String.valueOf(cId));
            }
            // Step two adds the containers listed in ADSLayoutRHS for the same layout to the used
            // list.
            tablesList = new ArrayList<String>();
            tablesList.add("ADSLayoutContainers");
            tablesList.add("ADSLayoutRHS");
            isLeftJoins = new boolean[tablesList.size()];

            Arrays.fill(isLeftJoins, true);
            Criteria layoutCriteria = new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
            query = com.adventnet.persistence.QueryConstructor.get(tablesList, isLeftJoins, layoutCriteria);
            dataobject = CommonUtil.getPersistence().get(query);
            it = dataobject.getRows("ADSLayoutRHS", layoutCriteria);
            while (it.hasNext())
            {
                Row s = (Row) it.next();
                long cId = (Long) s.get("CONTAINER_ID");
                usedWidgets.add(String.valueOf(cId));
            }
            // Step three ANDs one NOT_EQUAL term per used container id. For used ids "11" and
            // "12", this gives CONTAINER_ID != 11 AND CONTAINER_ID != 12. With no used ids, c
            // stays null.
            c = null;
            for (int i = 0; i < usedWidgets.size(); i++)
            {
                if (c == null)
                {
                    c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), usedWidgets.get(i), QueryConstants.NOT_EQUAL);
                }
                else
                {
                    c = c.and(new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), usedWidgets.get(i), QueryConstants.NOT_EQUAL));
                }
            }
            tablesList = new ArrayList<String>();
            tablesList.add("ADSContainerVsComponent");
            tablesList.add("ADSLayoutContainers");
            isLeftJoins = new boolean[tablesList.size()];

            Arrays.fill(isLeftJoins, true);
            // When no container is in use, only the layout filter applies, so every container of
            // the layout counts as unused.
            if (c != null)
            {
                c = c.and(layoutCriteria);
            }
            else
            {
                c = layoutCriteria;
            }
            query = com.adventnet.persistence.QueryConstructor.get(tablesList, isLeftJoins, c);
            dataobject = CommonUtil.getPersistence().get(query);
            it = dataobject.getRows("ADSContainerVsComponent", c);
            // Step four reuses c to OR one EQUAL term for each component found in an unused
            // container.
            c = null;
            while (it.hasNext())
            {
                Row s = (Row) it.next();
                long compId = (Long) s.get("COMPONENT_ID");

                if (c == null)
                {
                    c = new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"), compId, QueryConstants.EQUAL);
                }
                else
                {
                    c = c.or(new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"), compId, QueryConstants.EQUAL));
                }
            }
            // No unused component leaves no criteria for the last query, so the empty array is
            // returned early.
            if (c == null)
                return subModules;
            tablesList = new ArrayList<String>();
            tablesList.add("ADSModuleVsComponent");
            tablesList.add("ADSContainerVsComponent");
            isLeftJoins = new boolean[tablesList.size()];
            Arrays.fill(isLeftJoins, true);
            // Step five reads the ADSModuleVsComponent rows of those components.
            query = com.adventnet.persistence.QueryConstructor.get(tablesList, isLeftJoins, c);
            dataobject = CommonUtil.getPersistence().get(query);
            it = dataobject.getRows("ADSModuleVsComponent");
            while (it.hasNext())
            {
                Row s = (Row) it.next();
                long mId = (Long) s.get("MODULE_ID");
                long layoutPlaceHolder = (Long) s.get("MODULE_PLACEHOLDER");
                // The module and placeholder are matched in memory rather than in the query. Rows
                // for other modules are fetched and then dropped.
                if (mId == moduleId && layoutPlaceHolder == placeHolder)
                {

                    JSONObject mod = new JSONObject();
                    // Both values are stored as strings through String.valueOf, so a null display
                    // name becomes "null".
                    mod.put("COMP_ID", String.valueOf(s.get("COMPONENT_ID")));
                    mod.put("COMP_DNAME", String.valueOf(s.get("COMPONENT_DISPLAY_NAME")));
                    subModules.put(mod);
                }
            }

        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error in getting unused sub-modules method - getUnusedSubModules ", e);
        }
        return subModules;
    }

    /**
     * Get the default components of a module
     * 
     * @param moduleId
     * @param tabId
     * @param module
     * @param rb
     */
    public static JSONArray getUnusedComponents(Long moduleId, Long tabId, LayoutSubModules module, ADSResourceBundle rb)
    {
        // Runs two queries. The first finds default components for this placeholder that already
        // sit in non-header containers on the tab. The second lists this module's default
        // components that are not among them.
        JSONArray unusedComponents = new JSONArray();
        try
        {

            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSTabVsContainer");
            tableList.add("ADSLayoutContainers");
            tableList.add("ADSContainerVsComponent");
            tableList.add("ADSModuleVsComponent");

            boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);

            // The tab, header flag, placeholder and default flag together limit the first query to
            // default components already shown in the tab body.
            Criteria criteria = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSTabVsContainer", "IS_HEADER"), false, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSModuleVsComponent", "MODULE_PLACEHOLDER"), module.getPlaceHolder(), QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSModuleVsComponent", "IS_DEFAULT"), true, QueryConstants.EQUAL));

            DataObject dataObject = CommonUtil.getPersistence().get(com.adventnet.persistence.QueryConstructor.get(tableList, isLeftJoins, criteria));

            List<Long> usedComponents = new ArrayList<Long>();

            // Component ids come from the ADSContainerVsComponent rows of the joined result.
            Iterator<?> adsConVsCompRows = dataObject.getRows("ADSContainerVsComponent");
            while (adsConVsCompRows.hasNext())
            {
                Row row = (Row) adsConVsCompRows.next();
                usedComponents.add(((Long) row.get("COMPONENT_ID")));
            }

            // The second query is narrowed by module id, the default flag and the components
            // already on the tab, plus anything the endpoint adds.
            criteria = new Criteria(Column.getColumn("ADSModuleVsComponent", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSModuleVsComponent", "IS_DEFAULT"), true, QueryConstants.EQUAL));
            // NOT_IN is added only for a non-empty list. With nothing in use, every default
            // component of the module qualifies.
            if (!usedComponents.isEmpty())
            {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), usedComponents.toArray(new Long[usedComponents.size()]), QueryConstants.NOT_IN));
            }

            tableList = new ArrayList<String>();
            tableList.add("ADSModuleVsComponent");
            // When an endpoint is configured, it receives the table list and the criteria. The
            // criteria it returns is the one used for the final query.
            EndpointInterface endPoint = ObjectFactory.getEndpoint();
            if (endPoint != null)
            {
                criteria = endPoint.getComponentCriteria(tableList, criteria);
            }
            // Unlike the first query, this QueryConstructor.get call takes no join flags.
            dataObject = CommonUtil.getPersistence().get(com.adventnet.persistence.QueryConstructor.get(tableList, criteria));
            Iterator<?> adsModuleComponents = dataObject.getRows("ADSModuleVsComponent");
            while (adsModuleComponents.hasNext())
            {
                Row adsModuleComponentRow = (Row) adsModuleComponents.next();

                JSONObject temp = new JSONObject();
                temp.put("COMP_ID", adsModuleComponentRow.get("COMPONENT_ID"));
                // The stored display name is a key, which the given resource bundle turns into
                // display text.
                temp.put("COMP_DNAME", rb.getString((String) adsModuleComponentRow.get("COMPONENT_DISPLAY_NAME")));
                // Every entry carries the moduleId argument rather than a value read from the row.
                temp.put("MODULE_ID", moduleId);

                unusedComponents.put(temp);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getting getUnusedComponents ", e);
        }
        return unusedComponents;
    }

    /**
     * Get all modules
     */
    public static JSONObject getModules()
    {
        // Maps each MODULE_ID, as a string, to its DISPLAY_NAME. The null criteria reads every row
        // of ADSLayoutModules.
        JSONObject modules = new JSONObject();
        try
        {
            DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutModules", (Criteria) null);
            Iterator<?> it = dataobject.getRows("ADSLayoutModules", (Criteria) null);
            while (it.hasNext())
            {
                Row s = (Row) it.next();
                modules.put(String.valueOf(s.get("MODULE_ID")), (String) s.get("DISPLAY_NAME"));
            }

        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error in getting modules method - getModules");
        }
        return modules;
    }

    /**
     * Get Id of a corresponding module
     */
    public static Long getModuleId(String moduleName)
    {
        // Looks the module up by exact NAME and uses the first matching row.
        try
        {
            DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutModules", new Criteria(Column.getColumn("ADSLayoutModules", "NAME"), moduleName, QueryConstants.EQUAL));
            Iterator<?> it = dataobject.getRows("ADSLayoutModules");
            if (it.hasNext())
            {
                Row s = (Row) it.next();
                return (Long) s.get("MODULE_ID");
            }

        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error in getting modules method - getModuleId");
        }
        // -1L is returned when no row matches or the lookup fails, so callers test for -1 rather
        // than null.
        return -1L;
    }

    /**
     * Get the List of Customizable Module.
     * @return - List of Module.
     */
    public static JSONArray getCustomizableModule()
    {
        JSONArray modules = new JSONArray();
        // Only rows with IS_CUSTOMIZABLE_MODULE true are read.
        Criteria criteria = new Criteria(Column.getColumn("ADSLayoutModules", "IS_CUSTOMIZABLE_MODULE"), true, QueryConstants.EQUAL);
        try
        {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSLayoutModules", criteria);
            Iterator<?> iter = dataObject.getRows("ADSLayoutModules");
            while (iter.hasNext())
            {
                Row row = (Row) iter.next();
                JSONObject module = new JSONObject();
                // Every column of the row is copied under its own name. org.json's put removes the
                // key for a null value, so null columns are absent from the object.
                for (Object column : row.getColumns())
                {
                    module.put((String) column, row.get((String) column));
                }
                // columnValue repeats NAME under a second key.
                module.put("columnValue", row.get("NAME"));
                modules.put(module);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getCustomizableModule", e);
        }
        return modules;
    }

    /**
     * Get all duration details of displayed containers
     */
    public static JSONObject getDurationDetails(long layoutId, boolean isComponent)
    {
        // One ContainerOptions instance serves every container of the layout.
        JSONObject durationDetails = new JSONObject();
        ContainerOptions cOpt = new ContainerOptions();
        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutContainers", c);
            Iterator<?> it = dataobject.getRows("ADSLayoutContainers", c);
            while (it.hasNext())
            {
                Row s = (Row) it.next();
                long cId = (Long) s.get("CONTAINER_ID");
                // Two data models are read for each container. DURATION_COUNT is the size of the
                // DURATION object from getDataModel, and the excluded count is the gap between the
                // two DURATION sizes.
                JSONObject optDataModel = cOpt.getDataModelWithHiddenOptions(cId);
                JSONObject constraintDataModel = cOpt.getDataModel(cId);
                optDataModel.put("DURATION_COUNT", constraintDataModel.getJSONObject("DURATION").length());
                // For example, 5 entries in the first DURATION object and 3 in the second give 2.
                // Taking the absolute value makes the order of subtraction irrelevant.
                int len = optDataModel.getJSONObject("DURATION").length() - constraintDataModel.getJSONObject("DURATION").length();
                if (len < 0)
                    len = -len;
                optDataModel.put("DURATION_COUNT_EXCLUDED", len);
                optDataModel.put("TYPE_COUNT", optDataModel.getJSONObject("TYPE").length());
                optDataModel.put("COMPONENT_DETAILS", WidgetsHandler.getComponentDetails(cId));
                String compId = WidgetsHandler.getComponentIdForConId(cId);
                // isComponent picks the key: the component id from WidgetsHandler, or the
                // container id as a string. A failure inside the loop ends it, keeping the entries
                // added so far.
                if (isComponent)
                {
                    durationDetails.put(compId, optDataModel);
                }
                else
                {
                    durationDetails.put(String.valueOf(cId), optDataModel);
                }
            }

        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error in getting durations details method - getDurationDetails");
        }
        return durationDetails;
    }

    /**
     * Get all duration details of displayed Containers
     */
    public static JSONObject getDurationDetailsForContainers(long layoutId)
    {
        // Returns the same details keyed by container id.
        return getDurationDetails(layoutId, false);
    }

    /**
     * Get all duration details of displayed Components
     */
    public static JSONObject getDurationDetails(long layoutId)
    {
        // Returns the same details keyed by component id.
        return getDurationDetails(layoutId, true);
    }

    /**
     * clone widget
     */
    public static DataObject cloneWidgets(long layoutId, DataObject definedDataObject, DataObject clonedDataobject, JSONObject containerDetails)
    {

        try
        {
            // Maps each source container id, as a string, to its cloned container id. Every
            // container is cloned before quick links are copied, because the quick links loop
            // reads this map.
            JSONObject newQLCons = new JSONObject();
            Iterator<?> it = definedDataObject.getRows("ADSLayoutContainers");
            while (it.hasNext())
            {

                Row r = (Row) it.next();
                long cId = (Long) r.get("CONTAINER_ID");
                // This sets LAYOUT_ID on the source row inside definedDataObject itself, before
                // the copy is made from it.
                r.set("LAYOUT_ID", layoutId);
                r = CustomizationHandler.copyRow(r, "ADSLayoutContainers", new String[] { "CONTAINER_ID" });
                clonedDataobject.addRow(r);
                // The container row is persisted at once and clonedDataobject is replaced with a
                // fresh object. The new CONTAINER_ID is then read back from the added row. Child
                // rows are gathered in the fresh object and are not persisted here.
                CommonUtil.getPersistence().add(clonedDataobject);
                clonedDataobject = CommonUtil.getPersistence().constructDataObject();
                long newConId = (Long) r.get("CONTAINER_ID");
                newQLCons.put(String.valueOf(cId), newConId);
                Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), cId, QueryConstants.EQUAL);
                // Only one ADSContainerVsComponent row is copied for each container.
                Row row = definedDataObject.getRow("ADSContainerVsComponent", c);
                row = CustomizationHandler.copyRow(row, "ADSContainerVsComponent", new String[] { "CONTAINER_ID" });
                row.set("CONTAINER_ID", newConId);
                clonedDataobject.addRow(row);

                c = new Criteria(Column.getColumn("ADSContainerVsMenu", "CONTAINER_ID"), cId, QueryConstants.EQUAL);
                Iterator<?> dataModel = definedDataObject.getRows("ADSContainerVsMenu", c);
                while (dataModel.hasNext())
                {
                    r = (Row) dataModel.next();
                    // Menu, type and duration copies are re-pointed at the new container before
                    // being added.
                    r = CustomizationHandler.copyRow(r, "ADSContainerVsMenu", new String[] { "CONTAINER_ID" });
                    r.set("CONTAINER_ID", newConId);
                    clonedDataobject.addRow(r);
                }
                c = new Criteria(Column.getColumn("ADSContainerVsType", "CONTAINER_ID"), cId, QueryConstants.EQUAL);
                dataModel = definedDataObject.getRows("ADSContainerVsType", c);
                while (dataModel.hasNext())
                {
                    r = (Row) dataModel.next();
                    r = CustomizationHandler.copyRow(r, "ADSContainerVsType", new String[] { "CONTAINER_ID", "UNIQUE_ID" });
                    r.set("CONTAINER_ID", newConId);
                    clonedDataobject.addRow(r);
                }
                c = new Criteria(Column.getColumn("ADSContainerVsDuration", "CONTAINER_ID"), cId, QueryConstants.EQUAL);
                dataModel = definedDataObject.getRows("ADSContainerVsDuration", c);
                while (dataModel.hasNext())
                {
                    r = (Row) dataModel.next();
                    r = CustomizationHandler.copyRow(r, "ADSContainerVsDuration", new String[] { "CONTAINER_ID", "UNIQUE_ID" });
                    r.set("CONTAINER_ID", newConId);
                    clonedDataobject.addRow(r);
                }
                c = new Criteria(Column.getColumn("ADSLayoutRHS", "CONTAINER_ID"), cId, QueryConstants.EQUAL);
                dataModel = definedDataObject.getRows("ADSLayoutRHS", c);
                while (dataModel.hasNext())
                {
                    r = (Row) dataModel.next();
                    // RHS rows are built anew from the target layout, the new container and the
                    // source PRIORITY_ID, rather than copied.
                    row = new Row("ADSLayoutRHS");
                    row.set("LAYOUT_ID", layoutId);
                    row.set("CONTAINER_ID", newConId);
                    row.set("PRIORITY_ID", r.get("PRIORITY_ID"));
                    clonedDataobject.addRow(row);
                }
                // containerDetails maps a source container id to a tab id. Matching tab placements
                // are updated in the database at once so they point to the clone; no copy is made.
                if (containerDetails.has(String.valueOf(cId)))
                {
                    c = new Criteria(Column.getColumn("ADSTabVsContainer", "CONTAINER_ID"), cId, QueryConstants.EQUAL);
                    c = c.and(new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), containerDetails.getLong(String.valueOf(cId)), QueryConstants.EQUAL));
                    DataObject newDO = CommonUtil.getPersistence().get("ADSTabVsContainer", c);
                    dataModel = newDO.getRows("ADSTabVsContainer", c);
                    while (dataModel.hasNext())
                    {
                        r = (Row) dataModel.next();
                        r.set("CONTAINER_ID", newConId);
                        newDO.updateRow(r);
                    }
                    CommonUtil.getPersistence().update(newDO);
                }
            }
            // A quick link whose container was not cloned finds no key in newQLCons. org.json's
            // get then throws, which sends the method to the catch.
            it = definedDataObject.getRows("ADSQuickLinks");
            while (it.hasNext())
            {
                Row r = (Row) it.next();
                Row row = CustomizationHandler.copyRow(r, "ADSQuickLinks", new String[] { "UNIQUE_ID", "CONTAINER_ID" });
                long oldConId = (Long) r.get("CONTAINER_ID");
                row.set("CONTAINER_ID", newQLCons.get(String.valueOf(oldConId)));
                clonedDataobject.addRow(row);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured at WidgetOptions : ", e);
        }
        // The caller receives the object holding the pending child rows and must persist it. With
        // no source containers, the passed-in object comes back unchanged.
        return clonedDataobject;
    }

    /**
     * 
     * @param dataModel
     *            having the container id and the first and second graph durations
     */
    public static void setDuration(JSONObject dataModel)
    {
        // Adds two duration rows for the container: the first graph's duration at priority 1 and
        // the second graph's at priority 2.
        try
        {
            Long containerId = dataModel.getLong("CONTAINER_ID");
            // The null criteria loads every existing duration row into dO. The update then writes
            // the two new rows along with them.
            DataObject dO = CommonUtil.getPersistence().get("ADSContainerVsDuration", (Criteria) null);
            Row row = new Row("ADSContainerVsDuration");
            row.set("CONTAINER_ID", containerId);
            // getLong throws when a duration key is missing, so no row is written. A missing
            // TOOL_TIP_TEXT or ONCLICK_FUNC gives null instead, and both rows share those values.
            row.set("DURATION", dataModel.getLong("FIRST_GRAPH_DURATION"));
            row.set("TOOL_TIP_TEXT", dataModel.optString("TOOL_TIP_TEXT", null));
            row.set("ONCLICK_FUNC", dataModel.optString("ONCLICK_FUNC", null));
            row.set("PRIORITY_ID", 1L);
            dO.addRow(row);
            Row rw = new Row("ADSContainerVsDuration");
            rw.set("CONTAINER_ID", containerId);
            rw.set("DURATION", dataModel.getLong("SECOND_GRAPH_DURATION"));
            rw.set("TOOL_TIP_TEXT", dataModel.optString("TOOL_TIP_TEXT", null));
            rw.set("ONCLICK_FUNC", dataModel.optString("ONCLICK_FUNC", null));
            rw.set("PRIORITY_ID", 2L);
            dO.addRow(rw);
            CommonUtil.getPersistence().update(dO);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured at WidgetOptions : ", e);
        }
    }

    /**
     * Maps every menu to the given container
     * 
     * @param dataModel
     *            - having the container id
     */
    public static void setMenu(JSONObject dataModel)
    {
        try
        {
            Long containerId = 0L;

            // Collects the MENU_ID of every row in ADSMenu. An empty table leaves the list empty,
            // and the update then adds nothing.
            DataObject dObj = CommonUtil.getPersistence().get("ADSMenu", (Criteria) null);
            JSONArray menuId = new JSONArray();

            if (!dObj.isEmpty())
            {
                Iterator<Row> it = dObj.getRows("ADSMenu");
                while (it.hasNext())
                {
                    Row conRow = it.next();

                    menuId.put(conRow.get("MENU_ID"));
                }
            }

            // CONTAINER_ID is read only after the menu query. A missing key throws before any row
            // is added.
            containerId = dataModel.getLong("CONTAINER_ID");
            DataObject dO = CommonUtil.getPersistence().get("ADSContainerVsMenu", (Criteria) null);
            for (int count = 0; count < menuId.length(); count++)
            {
                Row row = new Row("ADSContainerVsMenu");
                row.set("CONTAINER_ID", containerId);
                row.set("MENU_ID", menuId.get(count));
                // The menu id also serves as the priority, so menus are ordered by id. Menu ids 4
                // and 9 get priorities 4 and 9.
                row.set("PRIORITY_ID", menuId.get(count));
                dO.addRow(row);
            }

            CommonUtil.getPersistence().update(dO);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured at WidgetOptions : ", e);
        }
    }

    /**
     * 
     * @param params
     *            module place holder and used widgets list
     */
    public static JSONObject getUnusedWidgetDetails(JSONObject params, ADSResourceBundle rb)
    {
        JSONObject unUsedWidgets = new JSONObject();
        try
        {
            // USED_WIDGETS is a JSON array of container ids, and an absent key gives an empty
            // array. Each id becomes its component id through getComponentId, which yields 0 when
            // the lookup fails.
            JSONArray usedWidgets = new JSONArray(params.optString("USED_WIDGETS", new JSONArray().toString()));
            Long[] usedList = new Long[usedWidgets.length()];
            for (int i = 0; i < usedWidgets.length(); i++)
            {
                usedList[i] = getComponentId(usedWidgets.getLong(i));
            }
            LayoutBean layout = new LayoutBean();
            Long productId = CommonUtil.getProductId();
            // Selects this placeholder's components that are not behind a used widget.
            Criteria c = new Criteria(Column.getColumn("ADSModuleVsComponent", "MODULE_PLACEHOLDER"), params.getLong("MODULE_PLACEHOLDER"), QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), usedList, QueryConstants.NOT_IN));
            DataObject dO = CommonUtil.getPersistence().get("ADSModuleVsComponent", c);
            Iterator i = dO.getRows("ADSModuleVsComponent", c);
            while (i.hasNext())
            {
                // This inner try keeps one failing widget from dropping the rest. That widget is
                // logged and skipped.
                try
                {
                    Row r = (Row) i.next();
                    JSONObject widgetDetails = new JSONObject();
                    JSONObject componentDetails = new JSONObject();
                    componentDetails.put("COMPONENT_DISPLAY_NAME", rb.getString(String.valueOf(r.get("COMPONENT_DISPLAY_NAME"))));
                    long cmpId = (Long) r.get("COMPONENT_ID");
                    componentDetails.put("COMPONENT_ID", (Long) cmpId);
                    componentDetails.put("PRODUCT_ID", productId);
                    // getContainerId yields 0 on failure, so the container lookup then runs with
                    // id 0.
                    long containerId = getContainerId(cmpId);
                    Criteria cri = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
                    DataObject dataObj = CommonUtil.getPersistence().get("ADSLayoutContainers", cri);
                    Row row = dataObj.getFirstRow("ADSLayoutContainers");
                    JSONObject containerDetails = new JSONObject();
                    List<String> columns = row.getColumns();
                    for (String col : columns)
                    {
                        // CONTAINER_NAME is translated through the bundle, and every other column
                        // is copied as stored.
                        if (!col.equals("CONTAINER_NAME"))
                        {
                            containerDetails.put(col, row.get(col));
                        }
                        else
                        {
                            containerDetails.put(col, rb.getString((String) row.get(col)));
                        }
                    }
                    containerDetails.put("PRODUCT_ID", productId);
                    containerDetails.put("PRODUCT_NAME", CommonUtil.getProductName());
                    JSONObject conOptions = layout.getContainerOptions(containerId);
                    widgetDetails.put("COMPONENTDETAILS", componentDetails);
                    widgetDetails.put("CONTAINERDETAILS", containerDetails);
                    widgetDetails.put("CONTAINEROPTIONS", conOptions);
                    // Keyed by component id string, and each entry holds the component, container
                    // and container option details.
                    unUsedWidgets.put(String.valueOf(cmpId), widgetDetails);
                }
                catch (Exception exp)
                {
                    LOGGER.log(Level.SEVERE, "Exception occured at WidgetOptions : ", exp);
                }

            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured at WidgetOptions : ", e);
        }
        return unUsedWidgets;
    }

    /**
     * Returns the CONTAINER_ID of the first ADSContainerVsComponent row for the component, or 0
     * when there is none or the lookup fails.
     */
    public static long getContainerId(Long componentId)
    {
        long containerId = 0l;
        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSContainerVsComponent", c);
            Row r = dataObj.getFirstRow("ADSContainerVsComponent");
            containerId = (Long) r.get("CONTAINER_ID");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured at WidgetOptions : ", e);
        }
        return containerId;
    }

    /**
     * The reverse of getContainerId. It takes the first row for the container and returns 0 on any
     * failure.
     */
    public static long getComponentId(long containerId)
    {
        long componentId = 0L;
        try
        {
            Criteria crit = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSContainerVsComponent", crit);
            Row row = dataObj.getFirstRow("ADSContainerVsComponent");
            componentId = (Long) row.get("COMPONENT_ID");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getting component ID", e);
        }
        return componentId;
    }

    /**
     * Lists the generic components together with their module, optionally narrowed by
     * customizationCriteria. The result holds LHS_COMPONENTS only when the query finds rows, and
     * is an empty object otherwise.
     */
    public static JSONObject getWidgetsBasedOnCriteria(Criteria customizationCriteria, ADSResourceBundle resourceBundle)
    {
        JSONObject responseObject = new JSONObject();
        try
        {
            JSONObject componentList = new JSONObject();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayoutModules"));
            Criteria criteria = new Criteria(Column.getColumn("ADSModuleVsComponent", "IS_GENERIC"), true, QueryConstants.EQUAL);
            if (customizationCriteria != null)
            {
                // The caller's criteria is ANDed with the generic flag, so it can only narrow the
                // result.
                criteria = criteria.and(customizationCriteria);
            }
            selectQuery.setCriteria(criteria);

            Join join1 = new Join("ADSLayoutModules", "ADSModuleVsComponent", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, 1);
            selectQuery.addJoin(join1);
            selectQuery.addSelectColumn(Column.getColumn("ADSLayoutModules", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "*"));
            DataObject componentDataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!componentDataObject.isEmpty())
            {
                Iterator iterator = componentDataObject.getRows("ADSModuleVsComponent");
                while (iterator.hasNext())
                {
                    JSONObject component = new JSONObject();
                    Row componentRow = (Row) iterator.next();
                    Long componentID = (Long) componentRow.get("COMPONENT_ID");
                    Long moduleID = (Long) componentRow.get("MODULE_ID");
                    String componentName = (String) componentRow.get("COMPONENT_NAME");
                    component.put("COMP_NAME", componentName);
                    component.put("COMP_ID", componentID);
                    component.put("COMP_DISPLAY_NAME", resourceBundle.getString(String.valueOf(componentRow.get("COMPONENT_DISPLAY_NAME"))));
                    component.put("MODULE_ID", moduleID);
                    Criteria moduleIdCriteria = new Criteria(Column.getColumn("ADSLayoutModules", "MODULE_ID"), moduleID, QueryConstants.EQUAL);
                    // For each component, the module row is looked up in the same fetched result,
                    // with no further query.
                    component.put("IS_GRAPH_ALLOWED", componentDataObject.getRow("ADSLayoutModules", moduleIdCriteria).get("IS_GRAPH"));
                    component.put("MODULE_NAME", componentDataObject.getRow("ADSLayoutModules", moduleIdCriteria).get("NAME"));
                    componentList.put(String.valueOf(componentID), component);
                }
                responseObject.put("LHS_COMPONENTS", componentList);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getting components", e);
        }
        return responseObject;
    }

    /**
     * Returns MAPPING_KEY and PRODUCT_ID from the container's ADSDashboardCustomization row, or an
     * empty object if reading it fails.
     */
    public static JSONObject getComponentProductData(Long containerId)
    {
        JSONObject returnJson = new JSONObject();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ADSDashboardCustomization", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
            Row adsDashboardCustomizationRow = DBUtil.getRowFromTable("ADSDashboardCustomization", criteria);
            returnJson.put("MAPPING_KEY", adsDashboardCustomizationRow.get("POINT_PRODUCT_COMPONENT_KEY"));
            returnJson.put("PRODUCT_ID", adsDashboardCustomizationRow.get("POINT_PRODUCT_ID"));
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getting point product component details", e);
        }
        return returnJson;
    }

    public static JSONObject getWidgetOptionsForComponentProduct(Long containerID)
    {
        JSONObject containerObject = new JSONObject();
        try
        {
            // The three tables are fetched together under the container id. Each getRow below then
            // takes the first row of its table.
            DataObject dataObject = CommonUtil.getPersistence().get(Arrays.asList("ADSLayoutContainers", "ADSContainerVsType", "ADSDashboardCustomization"),
                    new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerID, QueryConstants.EQUAL));
            if (!dataObject.isEmpty())
            {
                Row adsContainerPointProductComponentRow = dataObject.getRow("ADSDashboardCustomization");
                Row containerTypeRow = dataObject.getRow("ADSContainerVsType");
                Row containerRow = dataObject.getRow("ADSLayoutContainers");

                String chartType = (String) containerTypeRow.get("TYPE");

                containerObject.put("CHART_COLOR", containerTypeRow.get("CHART_COLOR"));

                containerObject.put("GRAPH_TYPE", chartType);
                // The name is translated with the global I18N bundle rather than a bundle passed
                // by the caller.
                containerObject.put("CONTAINER_NAME", I18N.getInstance().getBundle().getString((String) containerRow.get("CONTAINER_NAME")));
                containerObject.put("POINT_PRODUCT_ID", adsContainerPointProductComponentRow.get("POINT_PRODUCT_ID"));
                containerObject.put("POINT_PRODUCT_COMPONENT_KEY", adsContainerPointProductComponentRow.get("POINT_PRODUCT_COMPONENT_KEY"));
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getting the widget options", e);
        }
        return containerObject;
    }

    public static JSONObject getAvailableDurations(Long containerId)
    {
        JSONObject durationDataModel = new JSONObject();
        try
        {
            // The dashboard flag is set when the product has any FW_DASHBOARD parameter value.
            boolean isFwDashboard = CommonUtil.getProductParamValue(CommonUtil.getProductId(), "FW_DASHBOARD") != null;

            Criteria criteria = new Criteria(Column.getColumn("ADSContainerVsDuration", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
            // Skips rows that setDurations marked invalid with priority -1.
            criteria = criteria.and(new Criteria(Column.getColumn("ADSContainerVsDuration", "PRIORITY_ID"), -1, QueryConstants.NOT_EQUAL));
            Iterator<Row> rowIterator = null;
            DataObject dataObject = CommonUtil.getPersistence().get("ADSContainerVsDuration", criteria);
            // The iterator stays null for an empty result, and the loop condition checks for that.
            if (!dataObject.isEmpty())
            {
                rowIterator = dataObject.getRows("ADSContainerVsDuration");
            }
            while (rowIterator != null && rowIterator.hasNext())
            {
                JSONObject duration = new JSONObject();
                Row durationRow = rowIterator.next();
                String toolTipText = (String) durationRow.get("TOOL_TIP_TEXT");
                List<String> columns = durationRow.getColumns();
                for (String col : columns)
                {
                    duration.put(col, durationRow.get(col));
                }
                // On that dashboard, a non-empty tooltip is replaced by the key of the
                // CalendarRangeOffset found for the DURATION value. The stored text is kept when
                // no offset is found.
                if (toolTipText != null && !toolTipText.isEmpty() && isFwDashboard)
                {

                    CalendarRangeOffset durationToolTipText = CalendarRangeOffset.getCalendarRangeOffset(duration.getLong("DURATION"));

                    duration.put("TOOL_TIP_TEXT", (durationToolTipText != null) ? durationToolTipText.getKey() : toolTipText);
                }
                // Results are keyed by priority, so priorities 1 and 2 give keys "1" and "2". Rows
                // sharing a priority overwrite each other.
                durationDataModel.put(String.valueOf(duration.getLong("PRIORITY_ID")), duration);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getting available durations", e);
        }
        return durationDataModel;
    }
}
