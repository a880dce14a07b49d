package com.calvodex.wsmfw.apf.mgmtfw.processmanagement;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwFlatXmlTableName;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.interfaces.MgmtFwInputDataProcessor;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.builder.MgmtFwProcessBuilder;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwUtil;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwXMLUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * The Management class represents a management task with attributes and methods for accessing management details from an XML document. 
 */

public class Management implements Serializable {
	
	/**
	 * Instances are cached as values of a HashMap, so the class and its fields must stay
	 * serializable.
	 */
	private static final long serialVersionUID = -1578465072742604105L;
	private final String managementId;
	private final String operationType;
	private final String name;
	private final String objectType;
	private final String resultantObjectType;
	private final String module;
	private int priority; 
	private final String dataProcessorClassName;
	private final String processBuilderClassName;
	private final boolean isBulkMgmt;
	private final boolean waitTillCompletion;
	private final HashSet<MgmtFwInputDataTable> dataTableDetailsSet;
	private final Boolean isAppSpecific;
	private final String callBackClass;
	private final String callBackType;
	/**
	 * The initializer is always overwritten by the constructor, which applies the same true
	 * default.
	 */
	private boolean isJobAdditionAllowed = true;

	/**
	 * Parses the management definitions file on every call, so getManagementObject only reaches
	 * here on a cache miss for the ID.
	 */
	private Management(String managementId) {
		this(managementId, MgmtFwXMLUtils.getParsedDocument(MgmtFwFlatXmlTableName.MANAGEMENT_FILE_NAME));
	}

	private Management(String managementId, Document doc) {
		// If no element matches managementId the attribute reads below fail, and
		// getManagementObject turns that into a ManagementTaskError.
		Element element = MgmtFwXMLUtils.getElementFromXml(doc, "MgmtFwManagement", "MANAGEMENT_ID", managementId);
		this.managementId = element.getAttribute("MANAGEMENT_ID");
		// Missing OPERATION_TYPE becomes an empty string, while the other optional strings become
		// null.
		this.operationType = element.hasAttribute("OPERATION_TYPE") ? element.getAttribute("OPERATION_TYPE") : "";
		// getAttribute returns "" rather than null for an absent attribute, so name, objectType
		// and the callback fields are never null.
		this.name = element.getAttribute("MANAGEMENT_NAME");
		this.objectType = element.getAttribute("OBJECT_TYPE");
		this.resultantObjectType = element.hasAttribute("RESULTANT_OBJECT_TYPE") ? element.getAttribute("RESULTANT_OBJECT_TYPE") : null;
		this.module = element.hasAttribute("MODULE") ? element.getAttribute("MODULE") : null;
		// A non-numeric PRIORITY throws NumberFormatException; absent means priority 1.
		this.priority = element.hasAttribute("PRIORITY") ? Integer.parseInt(element.getAttribute("PRIORITY")) : 1;
		this.dataProcessorClassName = element.hasAttribute("DATA_PROCESSOR") ? element.getAttribute("DATA_PROCESSOR") : null;
		// Defaults to the framework builder, so instantiateProcessBuilder always has a class name.
		this.processBuilderClassName = element.hasAttribute("PROCESS_BUILDER") ? element.getAttribute("PROCESS_BUILDER") : MgmtFwProcessBuilder.class.getName();
		// Boolean.parseBoolean treats anything other than case-insensitive "true" as false.
		this.isBulkMgmt = element.hasAttribute("IS_BULK_MGMT") ? Boolean.parseBoolean(element.getAttribute("IS_BULK_MGMT")) : false;
		this.waitTillCompletion = element.hasAttribute("WAIT_TILL_COMPLETION") ? Boolean.parseBoolean(element.getAttribute("WAIT_TILL_COMPLETION")) : false;
		this.dataTableDetailsSet = loadDataTableDetails(doc, this.managementId);
		// Absent means app-specific, unlike MgmtFwInputDataTable, where absent means not
		// app-specific.
		this.isAppSpecific = element.hasAttribute("IS_APP_SPECIFIC") ? Boolean.parseBoolean(element.getAttribute("IS_APP_SPECIFIC")) : true;
		this.callBackClass = element.getAttribute("CALL_BACK_CLASS");
		this.callBackType = element.getAttribute("CALL_BACK_TYPE");
		// Read from the ADD_TO_JOBS attribute; absent means job addition is allowed.
		this.isJobAdditionAllowed = element.hasAttribute("ADD_TO_JOBS") ? Boolean.parseBoolean(element.getAttribute("ADD_TO_JOBS")) : true;
	}

	/**
	 * Retrieves a management object with the given management ID.
	 *
	 * @param managementId The ID of the management object to be retrieved
	 * 
	 */
	public static Management getManagementObject(String managementId) {		
		// One cache entry holds the map of every loaded Management, keyed by ID.
		String CACHE_KEY = MgmtFwEnums.MgmtFwConstants.CACHE_KEY_PREFIX.name()+MgmtFwEnums.MgmtFwConstants.CACHE_KEY_DELIMITER.getValue()+MgmtFwEnums.MgmtFwConstants.MGMT_OBJECT_MAP.name();
		try {
			HashMap<String, Management> managementObjectMap;
			if(CacheHandler.containsKey(CACHE_KEY)) {
				// The cached map is updated in place below and written back whole; concurrent
				// callers can each put their own copy, and the last write wins.
				managementObjectMap = (HashMap<String, Management>) CacheHandler.get(CACHE_KEY);
				if(managementObjectMap.containsKey(managementId)) {
					return managementObjectMap.get(managementId);
				}
			}
			else {
				managementObjectMap = new HashMap<>();
			}
			// Built only on a miss; later calls with the same ID return this shared instance, so
			// setPriority changes are visible to all holders of that instance.
			Management managementObject = new Management(managementId);
			managementObjectMap.put(managementId, managementObject);
			CacheHandler.put(CACHE_KEY, managementObjectMap);
			return managementObject;
		}
		catch(Exception e) {
			throw new MgmtFwException.ManagementTaskError("Error fetching management object map.", MgmtFwException.ManagementTaskError.ErrorType.MANAGEMENT_INITIALIZATION_ERROR);
		}
	}

	/**
	 * Loads data table details for a specific management ID from an XML document.
	 *
	 * @param doc          The XML document containing data table details.
	 * @param managementId The ID of the management task
	 * @return A set of MgmtFwInputDataTable representing the data table details.
	 */
	private HashSet<MgmtFwInputDataTable> loadDataTableDetails(Document doc, String managementId) {
		// Collects every DataTableMap row for this ID and resolves each to its
		// MgmtFwInputDataTable element; rows whose table element is absent are skipped.
		HashSet<MgmtFwInputDataTable> dataTableDetailsSet = new HashSet<>();
		NodeList dataTableMapNodes = doc.getElementsByTagName("DataTableMap");
		for (int i = 0; i < dataTableMapNodes.getLength(); i++) {
			Element dataTableMapElement = (Element) dataTableMapNodes.item(i);
			if (dataTableMapElement.getAttribute("MANAGEMENT_ID").equals(managementId)) {
				// A non-numeric DATA_TABLE_ID throws NumberFormatException, which surfaces as a
				// ManagementTaskError from getManagementObject.
				Integer dataTableId = Integer.valueOf(dataTableMapElement.getAttribute("DATA_TABLE_ID"));
				Element dataTableDetailsElement = MgmtFwXMLUtils.getElementFromXml(doc, "MgmtFwInputDataTable", "DATA_TABLE_ID", String.valueOf(dataTableId));
				if (dataTableDetailsElement != null) {
					// MgmtFwInputDataTable does not override equals, so duplicate map rows add
					// duplicate entries.
					dataTableDetailsSet.add(new MgmtFwInputDataTable(dataTableDetailsElement));
				}
			}
		}
		return dataTableDetailsSet;
	}
	
    /**
     * Filters data tables based on the provided set of application names.
     *
     * @param appNames The set of application names to filter data tables.
     * @return A map containing application names as keys and corresponding Row objects representing data tables.
     */
	public HashMap<String, Row> filterDataTablesByApps(Set<String> appNames){
		HashMap<String,Row> appDataTableMap=new HashMap<>();
		// If several tables share an app name, the one visited last in HashSet order wins.
		dataTableDetailsSet.stream().filter(dt->appNames.contains(dt.getAppName())).forEach(dt->appDataTableMap.put(dt.getAppName(), new Row(dt.getDataTable())));
		return appDataTableMap;
	}
	
    /**
     * Retrieves the table name for a given application name.
     *
     * @param appName The application name for which the table name is to be retrieved.
     * @return The table name corresponding to the given application name, or null if not found
     */
	public String getTableNameForAppName(String appName) {
		// Throws NullPointerException for a null appName; with several matches the HashSet order
		// decides which table is returned.
		Optional<MgmtFwInputDataTable> dataTableOptional = dataTableDetailsSet.stream().filter(dt -> appName.equals(dt.getAppName())).findFirst();
		if(dataTableOptional.isPresent()) {
			return dataTableOptional.get().getDataTable();
		}
		return null;
	}
	
    /***
     * Retrieves the set of data table names associated with the management process
     *
     * @return A set containing the names of data tables associated with the management.
     */
	public HashSet<String> getDataTableNames(){
		// The cast relies on Collectors.toSet returning a HashSet, which that collector does not
		// guarantee.
		return (HashSet<String>) dataTableDetailsSet.stream()
			    .map(MgmtFwInputDataTable::getDataTable)
			    .collect(Collectors.toSet());
	}
	
    /**
     * Retrieves the name of the first data table associated with the management process.
     *
     * @return The name of the first data table, or null if no data tables are found.
     */
	public String getFirstDataTableName() {
		// "First" follows HashSet iteration order, not document order.
		return dataTableDetailsSet.stream()
				.map(MgmtFwInputDataTable::getDataTable)
				.findFirst().orElse(null);
	}

	/**
	 * Retrieves the operation type associated with this management.
	 *
	 * @return The operation type.
	 */
	public String getOperationType() {
		return operationType;
	}

	/**
	 * Retrieves the table name by object type for this management.
	 *
	 * @return The table name associated with the object type.
	 */
	public String getTableNameByObjectType() {
		return MgmtFwUtil.getTableNameByObjectType(this.objectType);
	}

	/**
	 * Retrieves the table name by object type for this management.
	 *
	 * @param isAAAUser Indicates whether the associated object is an AAA user.
	 * @return The table name associated with the object type.
	 */
	public String getTableNameByObjectType(Boolean isAAAUser) {
		return MgmtFwUtil.getTableNameByObjectType(isAAAUser,this.objectType);
	}

	/**
	 * Retrieves the table name by object type for this management.
	 *
	 * @param objectType The object type for which the table name is to be retrieved.
	 * @return The table name associated with the object type.
	 */
	public String getTableNameByObjectType(String objectType) {
		// Upper-cases the argument before lookup; a null objectType throws NullPointerException.
		return MgmtFwUtil.getTableNameByObjectType(objectType.toUpperCase());
	}

	/**
	 * Retrieves the table name by object type for this management.
	 *
	 * @param isAAAUser Indicates whether the associated object is an AAA user.
	 * @param objectType The object type for which the table name is to be retrieved.
	 * @return The table name associated with the object type.
	 */
	public String getTableNameByObjectType(Boolean isAAAUser,String objectType) {
		return MgmtFwUtil.getTableNameByObjectType(isAAAUser,objectType.toUpperCase());
	}

	/**
	 * Retrieves the table name by resultant object type for this management.
	 *
	 * @return The table name associated with the resultant object type.
	 */
	public String getTableNameByResultantObjectType() {
		// Falls back to objectType when no resultant type was configured.
		return MgmtFwUtil.getTableNameByObjectType(this.getResultantObjectType());
	}

	/**
	 * Retrieves the object type identifier for this management.
	 *
	 * @return The object type identifier.
	 */
	public String getObjectTypeIdentifier() {
		return MgmtFwUtil.getObjectTypeIdentifier(this.objectType);
	}

	/**
	 * Retrieves the object type identifier for a given object type.
	 *
	 * @param objectType The object type for which the identifier is to be retrieved.
	 * @return The object type identifier.
	 */
	public String getObjectTypeIdentifier(String objectType) {
		return MgmtFwUtil.getObjectTypeIdentifier(objectType.toUpperCase());
	}

	/**
	 * Retrieves the object type identifier for the resultant object type.
	 *
	 * @return The object type identifier for the resultant object type.
	 */
	public String getResultantObjectTypeIdentifier() {
		return MgmtFwUtil.getObjectTypeIdentifier(this.getResultantObjectType());
	}

	/**
	 * Retrieves the management ID associated with this management.
	 *
	 * @return The management ID.
	 */
	public String getManagementId() {
		return managementId;
	}

	/**
	 * Retrieves the name of the management.
	 *
	 * @return The name of the management.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Retrieves the object type associated with this management.
	 *
	 * @return The object type.
	 */
	public String getObjectType() {
		return objectType;
	}

	/**
	 * Retrieves the resultant object type associated with this management.
	 *
	 * @return The resultant object type, or the object type if resultant object type is not set.
	 */
	public String getResultantObjectType() {
		return Objects.isNull(this.resultantObjectType) ? this.getObjectType(): this.resultantObjectType;
	}

	/**
	 * Retrieves the module associated with this management.
	 *
	 * @return The module associated with management.
	 */
	public String getModule() {
		return module;
	}

	/**
	 * Retrieves the priority of the management task.
	 * @return The priority of the management task.
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * Sets the priority of the management task.
	 *
	 * @param priority The priority to set for the management task.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Instantiates the data processor for the management task.
	 *
	 * @return An Optional containing the data processor instance, or empty Optional if dataProcessorClassName is null or empty.
	 * @throws MgmtFwException.ManagementTaskError if an error occurs while instantiating a data processor.
	 */
	private Optional<MgmtFwInputDataProcessor> instantiateDataProcessor() {
		// A new processor instance is created on every call; none is cached.
		if(dataProcessorClassName==null || dataProcessorClassName.isEmpty()) {
			return Optional.empty();
		}
		try {
            Class<?> dataProcessorClass = Class.forName(dataProcessorClassName);
            // The class needs a public no-argument constructor and must implement
            // MgmtFwInputDataProcessor, otherwise ClassCastException escapes uncaught.
            MgmtFwInputDataProcessor dataProcessor = (MgmtFwInputDataProcessor) dataProcessorClass.getDeclaredConstructor().newInstance();
            return Optional.of(dataProcessor);
        }
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException | 
			   IllegalArgumentException | InvocationTargetException | 
			   NoSuchMethodException | SecurityException e ) {
			// Reflection failures are wrapped without keeping the original exception as the cause.
			throw new MgmtFwException.ManagementTaskError("Error while initializing data processor for management task.", MgmtFwException.ManagementTaskError.ErrorType.MANAGEMENT_INITIALIZATION_ERROR);
        }
	}

	/**
	 * Retrieves the data processor for the management task.
	 *
	 * @return An Optional containing the data processor instance, or empty Optional if dataProcessorClassName is null or empty.
	 * @throws MgmtFwException.ManagementTaskError if an error occurs while instantiating a data processor.
	 */
	public Optional<MgmtFwInputDataProcessor> getDataProcessor() {
		return instantiateDataProcessor();
	}

	/**
	 * Instantiates the process builder for the management task.
	 *
	 * @return An Optional containing the process builder instance.
	 * @throws MgmtFwException.ManagementTaskError if an error occurs while instantiating a process builder.
	 */
	private Optional<MgmtFwProcessBuilder> instantiateProcessBuilder() {
		// Never returns an empty Optional; failures throw instead.
		try {
			Class<?> processBuilderClass = Class.forName(this.processBuilderClassName);
			// A class that is not a MgmtFwProcessBuilder raises ClassCastException, which this
			// catch does not cover.
			MgmtFwProcessBuilder processBuilder = (MgmtFwProcessBuilder) processBuilderClass.getDeclaredConstructor().newInstance();
			return Optional.of(processBuilder);
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | 
			IllegalArgumentException | InvocationTargetException | 
			NoSuchMethodException | SecurityException e) {
			throw new MgmtFwException.ManagementTaskError("Error while initializing process builder for management task.", MgmtFwException.ManagementTaskError.ErrorType.MANAGEMENT_INITIALIZATION_ERROR);
		}
	}

	/**
	 * Retrieves the process builder for the management task.
	 *
	 * @return An Optional containing the process builder instance.
	 * @throws MgmtFwException.ManagementTaskError if an error occurs while instantiating a process builder.
	 */
	public Optional<MgmtFwProcessBuilder> getProcessBuilder() {
		return instantiateProcessBuilder();
	}

	/**
	 * Checks if the management task is a bulk management task.
	 *
	 * @return True if the management task is a bulk management task, false otherwise.
	 */
	public boolean isBulkMgmt() {
		return this.isBulkMgmt;
	}

	/**
	 * Checks if the management task should wait till the completion of the process.
	 *
	 * @return True if the management task should wait till completion, false otherwise.
	 */
	public boolean isWaitTillCompletion() {
		return waitTillCompletion;
	}

	/**
	 * Retrieves the set of data table details for the management task.
	 *
	 * @return The set of data table details.
	 */
	public HashSet<MgmtFwInputDataTable> getDataTableDetails() {
		// Returns the live set, so callers can change this cached instance's tables.
		return dataTableDetailsSet;
	}

	/**
	 * Checks if the management task is application-specific.
	 *
	 * @return True if the management task is application-specific, false otherwise.
	 */
	public Boolean isAppSpecific() {
		return this.isAppSpecific;
	}

	/**
	 * Retrieves the callback class associated with the management task.
	 *
	 * @return The callback class name.
	 */
	public String getCallBackClass() {
		return this.callBackClass;
	}

	/**
	 * Retrieves the callback type associated with the management task.
	 *
	 * @return The callback type.
	 */
	public String getCallBackType() {
		return this.callBackType;
	}

	/**
	 * Checks if the management task is allowed to add to scheduled jobs.
	 *
	 * @return True if the management task is allowed to be added to scheduled jobs, false otherwise.
	 */
	public boolean isJobAdditionAllowed() {
		return isJobAdditionAllowed;
	}
}
