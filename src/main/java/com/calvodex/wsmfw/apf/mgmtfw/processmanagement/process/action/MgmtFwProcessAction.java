/*
 * Holds one configured action, built from the MgmtFwAction element of the action XML file whose
 * ACTION_ID matches. It carries the object type, the class names of four pluggable handlers, retry
 * settings, data tables with their columns, parameters and an optional object selection.
 * getActionObject keeps built instances in one shared cache map keyed by action id, so the XML is
 * parsed only when an id is missing from the map. Each handler getter creates a fresh instance by
 * reflection and returns an empty Optional when its class name is null or empty.
 * MgmtFwActionManager uses the input data handler and the executor to run the action.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwFlatXmlTableName;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.executor.MgmtFwActionExecutor;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.MgmtFwInputDataHandler;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.param.MgmtFwActionParam;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.param.MgmtFwActionParamLoader;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.MgmtFwErrorDataHandler;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.MgmtFwResultDataHandler;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.selectionCriteria.MgmtFwObjectSelection;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwUtil;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwXMLUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MgmtFwProcessAction<D1, D2> implements Serializable {
    private static final long serialVersionUID = -4233605109097549645L;
    /**
     * Used when ALLOWED_RETRY_COUNT is absent. With a limit of 0,
     * MgmtFwActionManager.checkAndUpdateRetryCount refuses every retry, because any stored count
     * of 0 or more meets the limit.
     */
    private static final Integer DEFAULT_RETRY_COUNT = 0;
    private static final Long DEFAULT_DELAY_TIME = 0L;
    private String actionId;
    private String name;
    private final String objectType;
    /**
     * Fully qualified class names loaded with Class.forName. Each is null when its attribute is
     * absent.
     */
    private final String inputDataHandlerClassName;
    private final String actionExecutorClassName;
    private final String responseHandlerClassName;
    private final String errorHandlerClassName;
    private final int allowedRetryCount;
    private final Long delayTime;
    /**
     * Tables and their columns declared below the action element, kept in document order.
     */
    private final List<MgmtFwDataTable> dataTables;
    private final HashSet<MgmtFwActionParam> actionParams;
    private final MgmtFwObjectSelection objectSelection;
    private final Boolean isDataSyncRequired;
    private final Boolean isAAAEntity;

    /**
     * Parses the action XML file on every call. getActionObject avoids repeated parsing by caching
     * the built instances.
     */
    public MgmtFwProcessAction(String actionId) {
        this(actionId, MgmtFwXMLUtils.getParsedDocument(MgmtFwFlatXmlTableName.ACTION_FILE_NAME));
    }

    /**
     * Optional attributes fall back to null class names, zero retries, zero delay and false flags.
     * A non-numeric retry count or delay makes Integer.parseInt or Long.parseLong throw
     * NumberFormatException.
     */
    private MgmtFwProcessAction(String actionId, Document doc) {
        Element element = MgmtFwXMLUtils.getElementFromXml(doc,
                "MgmtFwAction", "ACTION_ID", actionId);

        this.actionId = element.getAttribute("ACTION_ID");
        this.name = element.getAttribute("ACTION_NAME");
        this.objectType = element.getAttribute("OBJECT_TYPE");
        this.inputDataHandlerClassName = element.hasAttribute("INPUT_DATA_HANDLER") ? element.getAttribute("INPUT_DATA_HANDLER") : null;
        this.actionExecutorClassName = element.hasAttribute("ACTION_EXECUTOR") ? element.getAttribute("ACTION_EXECUTOR") : null;
        this.responseHandlerClassName = element.hasAttribute("RESPONSE_HANDLER") ? element.getAttribute("RESPONSE_HANDLER") : null;
        this.errorHandlerClassName = element.hasAttribute("ERROR_HANDLER") ? element.getAttribute("ERROR_HANDLER") : null;
        this.allowedRetryCount = element.hasAttribute("ALLOWED_RETRY_COUNT") ? Integer.parseInt(element.getAttribute("ALLOWED_RETRY_COUNT")) : DEFAULT_RETRY_COUNT;
        this.delayTime = element.hasAttribute("DELAY_RETRY_TIME") ? Long.parseLong(element.getAttribute("DELAY_RETRY_TIME")) : DEFAULT_DELAY_TIME;
        // getElementsByTagName matches all descendants, so DataTable elements at any depth below
        // the action are collected.
        this.dataTables = initTables(element.getElementsByTagName("DataTable"));
        this.actionParams = initActionParams(element.getElementsByTagName("MgmtFwActionParams"));
        // The selection is built only when the action element carries an ObjectSelection
        // attribute, and it is then built from the first ObjectSelection descendant element.
        // Otherwise the field stays null and getObjectSelectionOptional returns empty.
        this.objectSelection = element.hasAttribute("ObjectSelection") ? initSelectionCriteria(element.getElementsByTagName("ObjectSelection").item(0)) : null;
        // Boolean.parseBoolean yields true only for a case-insensitive "true"; any other value
        // gives false.
        this.isDataSyncRequired = (element.hasAttribute("IS_DATA_SYNC_REQUIRED")) ? Boolean.parseBoolean(element.getAttribute("IS_DATA_SYNC_REQUIRED")) : false;
        this.isAAAEntity = (element.hasAttribute("IS_AAA_ENTITY")) ? Boolean.parseBoolean(element.getAttribute("IS_AAA_ENTITY")) : false;
    }

    private HashSet<MgmtFwActionParam> initActionParams(NodeList paramsElements) {
        return MgmtFwActionParamLoader.getActionParams(paramsElements);
    }

    /**
     * Reads the objectType field, so objectType must be assigned first. The constructor does this
     * by setting objectType before building the selection.
     */
    private MgmtFwObjectSelection initSelectionCriteria(Node objectSelection) {
        return new MgmtFwObjectSelection(objectType, (Element) objectSelection);
    }

    public Optional<SelectQuery> getObjectSelectionOptional(Long prevActionExecId) {
        return getObjectSelectionOptional(prevActionExecId, null);
    }

    /**
     * Returns empty when no selection is configured or when the built query is null. A null
     * criteria is passed on as an empty Optional.
     */
    public Optional<SelectQuery> getObjectSelectionOptional(Long prevActionExecId, Criteria criteria) {
        if (Objects.isNull(objectSelection))
            return Optional.empty();
        return Optional.ofNullable(objectSelection.buildSelectQuery(prevActionExecId, Optional.ofNullable(criteria)));
    }

    /**
     * Builds one MgmtFwDataTable for each DataTable node, pairing its TABLE_NAME with the
     * COLUMN_NAME values of its Column descendants in document order.
     */
    private List<MgmtFwDataTable> initTables(NodeList tableNodes) {
        List<MgmtFwDataTable> tables = new ArrayList<>();
        for (int i = 0; i < tableNodes.getLength(); i++) {
            Element tableElement = (Element) tableNodes.item(i);
            String tableName = tableElement.getAttribute("TABLE_NAME");
            List<String> columnNames = initColumns(tableElement.getElementsByTagName("Column"));
            MgmtFwDataTable table = new MgmtFwDataTable(tableName, columnNames);
            tables.add(table);
        }
        return tables;
    }

    private List<String> initColumns(NodeList columnNodes) {
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < columnNodes.getLength(); i++) {
            Element columnElement = (Element) columnNodes.item(i);
            String columnName = columnElement.getAttribute("COLUMN_NAME");
            columns.add(columnName);
        }
        return columns;
    }

    /**
     * Reads the shared action map from CacheHandler and returns the cached instance when it holds
     * actionId. Otherwise it builds the action, adds it to the existing map or to a new one, and
     * writes the map back under the same key. Any failure, including XML lookup errors, becomes an
     * ActionError of type UNKNOWN_ERROR.
     */
    public static MgmtFwProcessAction getActionObject(String actionId) {
        // The key joins the CACHE_KEY_PREFIX name, the delimiter value and the MGMT_ACTION_MAP
        // name. All actions share this single cache entry.
        String CACHE_KEY = MgmtFwEnums.MgmtFwConstants.CACHE_KEY_PREFIX.name() + MgmtFwEnums.MgmtFwConstants.CACHE_KEY_DELIMITER.getValue()
                + MgmtFwEnums.MgmtFwConstants.MGMT_ACTION_MAP.name();
        try {
            HashMap<String, MgmtFwProcessAction> actionObjMap;
            if (CacheHandler.containsKey(CACHE_KEY)) {
                actionObjMap = (HashMap<String, MgmtFwProcessAction>) CacheHandler.get(CACHE_KEY);
                if (actionObjMap.containsKey(actionId)) {
                    return actionObjMap.get(actionId);
                }
            } else
                actionObjMap = new HashMap<String, MgmtFwProcessAction>();
            MgmtFwProcessAction actionObj = new MgmtFwProcessAction(actionId);
            actionObjMap.put(actionId, actionObj);
            CacheHandler.put(CACHE_KEY, actionObjMap);
            return actionObj;
        } catch (Exception e) {
            throw new MgmtFwException.ActionError(
                    "Error fetching MgmtFwAction object map.", MgmtFwException.ActionError.ErrorType.UNKNOWN_ERROR, e);
        }
    }

    public String getActionId() {
        return actionId;
    }

    public String getName() {
        return name;
    }

    public String getObjectType() {
        return objectType;
    }

    public HashSet<MgmtFwActionParam> getActionParams() {
        return actionParams;
    }

    /**
     * Creates a new handler on every call, so no handler state carries over between calls. The
     * class needs a no-argument constructor that reflection can invoke. Any reflection failure
     * becomes a ManagementTaskError of type MANAGEMENT_INITIALIZATION_ERROR.
     */
    private Optional<MgmtFwInputDataHandler<D1, D2>> instantiateDataHandler() {
        if (inputDataHandlerClassName != null && !inputDataHandlerClassName.isEmpty()) {
            try {
                Class<?> inputDataHandlerClass = Class.forName(inputDataHandlerClassName);
                MgmtFwInputDataHandler<D1, D2> inputDataHandler = (MgmtFwInputDataHandler<D1, D2>) inputDataHandlerClass
                        .getDeclaredConstructor().newInstance();
                return Optional.of(inputDataHandler);
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException
                     | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                throw new MgmtFwException.ManagementTaskError("Error while initializing MgmtFw action input data handler.", MgmtFwException.ManagementTaskError.ErrorType.MANAGEMENT_INITIALIZATION_ERROR);
            }
        }
        return Optional.empty();
    }

    public Optional<MgmtFwInputDataHandler<D1, D2>> getInputDataHandler() {
        return instantiateDataHandler();
    }

    /**
     * Uses the same reflective pattern to create a new executor per call. The result is empty when
     * ACTION_EXECUTOR is absent or empty, and in that case MgmtFwActionManager.performAction
     * throws.
     */
    private Optional<MgmtFwActionExecutor> instantiateActionExecutor() {
        if (actionExecutorClassName != null && !actionExecutorClassName.isEmpty()) {
            try {
                Class<?> actionExecutorClass = Class.forName(actionExecutorClassName);
                MgmtFwActionExecutor actionExecutor = (MgmtFwActionExecutor) actionExecutorClass.getDeclaredConstructor().newInstance();
                return Optional.of(actionExecutor);
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException
                     | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                throw new MgmtFwException.ManagementTaskError("Error while initializing MgmtFw action executor.", MgmtFwException.ManagementTaskError.ErrorType.MANAGEMENT_INITIALIZATION_ERROR);
            }
        }
        return Optional.empty();
    }

    public Optional<MgmtFwActionExecutor> getActionExecutor() {
        return instantiateActionExecutor();
    }

    /**
     * Uses the same reflective pattern for the RESPONSE_HANDLER class and returns empty when that
     * class name is absent or empty.
     */
    private Optional<MgmtFwResultDataHandler> instantiateResponseHandler() {
        if (responseHandlerClassName != null && !responseHandlerClassName.isEmpty()) {
            try {
                Class<?> responseHandlerClass = Class.forName(responseHandlerClassName);
                MgmtFwResultDataHandler responseHandler = (MgmtFwResultDataHandler) responseHandlerClass
                        .getDeclaredConstructor().newInstance();
                return Optional.of(responseHandler);
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException
                     | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                throw new MgmtFwException.ManagementTaskError("Error while initializing MgmtFw action response handler.", MgmtFwException.ManagementTaskError.ErrorType.MANAGEMENT_INITIALIZATION_ERROR);
            }
        }
        return Optional.empty();
    }

    public Optional<MgmtFwResultDataHandler> getResponseHandler() {
        return instantiateResponseHandler();
    }

    /**
     * Uses the same reflective pattern for the ERROR_HANDLER class and returns empty when that
     * class name is absent or empty.
     */
    private Optional<MgmtFwErrorDataHandler> instantiateErrorHandler() {
        if (errorHandlerClassName != null && !errorHandlerClassName.isEmpty()) {
            try {
                Class<?> errorHandlerClass = Class.forName(errorHandlerClassName);
                MgmtFwErrorDataHandler errorHandler = (MgmtFwErrorDataHandler) errorHandlerClass
                        .getDeclaredConstructor().newInstance();
                return Optional.of(errorHandler);
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException
                     | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                throw new MgmtFwException.ManagementTaskError("Error while initializing MgmtFw action error handler.", MgmtFwException.ManagementTaskError.ErrorType.MANAGEMENT_INITIALIZATION_ERROR);
            }
        }
        return Optional.empty();
    }

    public Optional<MgmtFwErrorDataHandler> getErrorHandler() {
        return instantiateErrorHandler();
    }

    public int getAllowedRetryCount() {
        return allowedRetryCount;
    }

    public Long getDelayTime() {
        return delayTime;
    }

    public List<MgmtFwDataTable> getDataTables() {
        return dataTables;
    }

    /**
     * Returns table names in declaration order, with one entry per DataTable node, duplicates
     * included.
     */
    public List<String> getDataTableNames() {
        return dataTables.stream().map(MgmtFwDataTable::getTableName).collect(Collectors.toList());
    }

    /**
     * Returns the columns of the first table whose name matches exactly, or an immutable empty
     * list when no table matches.
     */
    public List<String> getColumnsForTable(String tableName) {
        for (MgmtFwDataTable table : dataTables) {
            if (table.getTableName().equals(tableName)) {
                return table.getColumns();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Passes the object type and retry flag to MgmtFwUtil and returns the first entry of the array
     * it produces.
     */
    public String getTableNameByObjectType(Boolean isRetry) {
        return MgmtFwUtil.getTableNameByObjectType(objectType, isRetry)[0];
    }

    /**
     * Takes the AAA flag from the caller instead of from the isAAAEntity field.
     */
    public String getTableNameByObjectType(Boolean isAAAEntity, Boolean isRetry) {
        return MgmtFwUtil.getTableNameByObjectType(isAAAEntity, objectType, isRetry);
    }

    public String getObjectTypeIdentifier() {
        return MgmtFwUtil.getObjectTypeIdentifier(objectType);
    }

    /**
     * Unboxes the field, which the constructor always sets to true or false.
     */
    public boolean isDataSyncRequired() {
        return isDataSyncRequired;
    }

    public Boolean isAAAEntities() {
        return isAAAEntity;
    }
}
