/*
 * Stores criteria as ordered rows, where each row links a field to a field operator and carries a
 * logic operator and a processing level. On save, saveCriteriaRows turns each JSON entry into an
 * ADSCriteriaRows row in a shared DataObject, numbering rows by their list position, and then
 * gives the list and the generated row ids to the component service. On read,
 * getCriteriaDetailsForApply runs one joined query sorted by processing order, builds a JSON
 * object per row, and getADSCriteria turns these into ADSCriteriaRow objects, runs any
 * PreProcessHook and sets a hash string. Both queries let the field and component services add
 * their own tables, and several methods branch on whether the component service is a
 * CriteriaComponentServiceImpl.
 */
package com.calvodex.ads.fw.criteriabuilder.service.storageservice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.criteriabuilder.constants.CriteriaValueType;
import com.calvodex.ads.fw.criteriabuilder.constants.LogicOperator;
import com.calvodex.ads.fw.criteriabuilder.constants.Operator;
import com.calvodex.ads.fw.criteriabuilder.modal.ADSCriteria;
import com.calvodex.ads.fw.criteriabuilder.modal.ADSCriteriaRow;
import com.calvodex.ads.fw.criteriabuilder.modal.hook.pre.PreProcessHook;
import com.calvodex.ads.fw.criteriabuilder.service.componentService.CriteriaComponentService;
import com.calvodex.ads.fw.criteriabuilder.service.componentService.CriteriaComponentServiceImpl;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.CriteriaFieldService;
import com.calvodex.ads.fw.criteriabuilder.service.profileservice.CriteriaProfileService;
import com.calvodex.ads.fw.criteriabuilder.util.CriteriaProcessorUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * implementation of Storage Service functionality which helps in saving and
 * updating the criteria.
 * </p>
 * 
 */

public abstract class CriteriaStorageServiceImpl extends CriteriaStorageService {

	/**
	 * Creates the CriteriaStorageServiceImpl Object which Helps in handling the
	 * CRUD operations for a given Profile for which criteria Is to be saved.
	 * 
	 * @param criteriaFieldService     CriteriaFieldService Object for the Criteria
	 * 
	 * @param criteriaComponentService CriteriaComponentService object for handling
	 *                                 component and values which needs to be set
	 *                                 in Criteria Row Object.
	 * 
	 * @param criteriaProfileService   Profile Service Object of the Current
	 *                                 Criteria
	 */
	public CriteriaStorageServiceImpl(CriteriaFieldService criteriaFieldService,
			CriteriaComponentService criteriaComponentService, CriteriaProfileService criteriaProfileService) {
		// Only hands the three services to the base class; this class keeps no state of its own.
		super(criteriaFieldService, criteriaComponentService, criteriaProfileService);
	}

	@Override
	public Boolean deleteCriteria(List<Long> criteriaIds) throws Exception {
		// A null or empty list returns false without touching persistence, while any other list
		// returns true, so a failed delete shows up as an exception rather than as false.
		if (criteriaIds == null || criteriaIds.isEmpty()) {
			return false;
		}
		// Component values are removed before the ADSCriteria rows they belong to.
		criteriaComponentService.deleteValues(criteriaIds);
		Criteria crit = new Criteria(new Column("ADSCriteria", "CRITERIA_ID"), criteriaIds.toArray(),
				8);
		CommonUtil.getPersistence().delete(crit);
		return true;
	}

	@Override
	public SelectQuery getSavedCriteriaQuery(Long criteriaId) throws Exception {
		// The base query already selects the ADSCriteria row and filters it by CRITERIA_ID; the
		// joins below add each criteria row's field and field operator to the same fetch.
		SelectQuery selectQuery = super.getSavedCriteriaQuery(criteriaId);
		Join join = new Join("ADSCriteria", "ADSCriteriaRows", new String[] { "CRITERIA_ID" },
				new String[] { "CRITERIA_ID" }, 1);
		selectQuery.addJoin(join);
		selectQuery.addJoin(new Join("ADSCriteriaRows", "ADSCriteriaFields", new String[] { "FIELD_ID" },
				new String[] { "FIELD_ID" }, 1));
		selectQuery.addJoin(new Join("ADSCriteriaRows", "ADSCriteriaFieldOperators",
				new String[] { "FIELD_OPERATOR_ID" }, new String[] { "FIELD_OPERATOR_ID" }, 1));
		// Ascending PROCESSING_ORDER matches the order that saveCriteriaRows gives the rows, which
		// is index + 1 in the saved list.
		selectQuery.addSortColumn(new SortColumn(new Column("ADSCriteriaRows", "PROCESSING_ORDER"), true));
		selectQuery.addSelectColumn(Column.getColumn("ADSCriteriaRows", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSCriteriaFields", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSCriteriaFieldOperators", "*"));
		// The field and component services add their own tables to this query, so one fetch holds
		// everything the row builders read.
		criteriaFieldService.addFieldEntriesQuery(selectQuery);
		criteriaComponentService.addSavedComponentQuery(selectQuery);
		return selectQuery;
	}

	/**
	 * <p>
	 * Retrieves Details of the Criteria in a ready To Apply Format.
	 * </p>
	 * 
	 * @param criteriaId Criteria Id for which Criteria Details Is Queried From
	 *                   Database
	 * 
	 * @return <code>ADSCriteria</code> Object, empty if the Criteria Id is <code>null</code>
	 * 
	 * @see #getCriteriaDetailsForApply(JSONObject, JSONObject, JSONObject, Criteria)
	 * @see #getSavedCriteria(Long, Criteria, JSONObject)
	 */
	@Override
	public ADSCriteria getCriteriaDetailsForApply(Long criteriaId, JSONObject properties, Criteria profileCriteria)
			throws Exception {
		// A null id returns an empty ADSCriteria and runs no query.
		if (criteriaId == null) {
			return new ADSCriteria();
		}
		DataObject dataObject = CommonUtil.getPersistence().get(getCriteriaDetailsQueryForApply(criteriaId));
		JSONArray criteriaRowsArray = new JSONArray();
		Iterator<Row> criteriaRows = dataObject.getRows("ADSCriteriaRows");

		while (criteriaRows.hasNext()) {
			Row criteriaRow = criteriaRows.next();
			JSONObject jsonObject = getCriteriaRowObjForApply(dataObject, criteriaRow, properties);
			criteriaRowsArray.put(jsonObject);
		}

		// Passing true makes getADSCriteria treat the rows as persisted and rebuild value objects
		// from the saved components.
		return getADSCriteria(criteriaRowsArray, properties, true);
	}

	/**
	 * Reads the field and field operator rows that belong to this criteria row from the
	 * DataObject, so it needs a DataObject fetched with the joins of
	 * getCriteriaDetailsQueryForApply.
	 */
	protected JSONObject getCriteriaRowObjForApply(DataObject dataObject, final Row criteriaRow, JSONObject properties)
			throws Exception {
		JSONObject jsonObject = new JSONObject();
		Row fieldRow = dataObject.getRow("ADSCriteriaFields", criteriaRow);
		Row fieldOperatorRow = dataObject.getRow("ADSCriteriaFieldOperators", criteriaRow);

		// The operator comes from the joined field operator row, not from the criteria row.
		Operator operator = Operator.getOperator((Integer) fieldOperatorRow.get("OPERATOR_ID"));
		jsonObject.put("processingOrder", criteriaRow.get("PROCESSING_ORDER"));
		jsonObject.put("processingLevel", criteriaRow.get("PROCESSING_LEVEL"));
		// The (int) cast unboxes the stored value, so a null LOGIC_OPERATOR_ID throws a
		// NullPointerException.
		jsonObject.put("logicOperator",
				LogicOperator.getLogicOperator((int) criteriaRow.get("LOGIC_OPERATOR_ID")));
		jsonObject.put("operator", operator);
		jsonObject.put("valueType",
				CriteriaValueType.getCriteriaValueType((int) fieldOperatorRow.get("VALUE_TYPE_ID")));
		jsonObject.put("componentDetails",
				criteriaComponentService.getSavedComponentDetails(dataObject, criteriaRow, properties));
		jsonObject.put("fieldId", fieldRow.get("FIELD_ID"));
		jsonObject.put("fieldTypeId", fieldRow.get("FIELD_TYPE_ID"));
		// The field service adds values that depend on the field type to the same JSON object,
		// keyed by FIELD_TYPE_ID.
		criteriaFieldService.setFieldValues(dataObject, fieldRow, jsonObject, (Integer) fieldRow.get("FIELD_TYPE_ID"),
				true);
		return jsonObject;
	}

	/**
	 * Unlike deleteCriteria, this keeps the ADSCriteria record and removes only its rows and their
	 * component values, in that order.
	 */
	protected void deleteCriteriaRows(List<Long> criteriaIds) throws Exception {
		if (criteriaIds == null || criteriaIds.isEmpty()) {
			return;
		}
		criteriaComponentService.deleteValues(criteriaIds);
		Criteria criteria = new Criteria(new Column("ADSCriteriaRows", "CRITERIA_ID"), criteriaIds.toArray(),
				8);
		CommonUtil.getPersistence().delete(criteria);
	}

	protected void saveCriteriaRows(Long criteriaId, JSONArray criteriaRowList, DataObject dataObject)
			throws Exception {
		List<Long> criteriaRowIds = new ArrayList<Long>();
		// An empty array returns before the component service is called; a null array would throw
		// here.
		if (criteriaRowList.isEmpty()) {
			return;
		}

		for (int itr = 0; itr < criteriaRowList.length(); itr++) {
			JSONObject criteriaRowObj = criteriaRowList.getJSONObject(itr);

			// Row ids are collected in the same order as the JSON entries, so saveValues can pair
			// entry i with id i.
			long criteriaRowId = setValueForCriteriaRow(criteriaId, itr, dataObject, criteriaRowObj);
			criteriaRowIds.add(criteriaRowId);
		}
		// Nothing in this method writes to the database; the new rows exist only in the given
		// DataObject.
		criteriaComponentService.saveValues(criteriaRowList, criteriaRowIds, dataObject);
	}

	protected Long setValueForCriteriaRow(Long criteriaId, int index, DataObject dataObject,
			JSONObject criteriaRowObj) throws Exception {
		Row critRow = new Row("ADSCriteriaRows");
		critRow.set("CRITERIA_ID", criteriaId);
		critRow.set("FIELD_ID", criteriaRowObj.getLong("key"));
		critRow.set("FIELD_OPERATOR_ID", getFieldOperatorId(criteriaRowObj));
		// PROCESSING_ORDER is 1-based, so the entry at index 2 is stored with order 3.
		critRow.set("PROCESSING_ORDER", index + 1);
		critRow.set("PROCESSING_LEVEL", criteriaRowObj.getInt("PROCESSING_LEVEL"));
		// The "logic" value is resolved through LogicOperator and then mapped back to its id
		// before it is stored.
		LogicOperator logicOperator = LogicOperator.getLogicOperator(criteriaRowObj.getInt("logic"));
		critRow.set("LOGIC_OPERATOR_ID", logicOperator.getLogicOperatorId());
		// Values are generated before the row is added so that CRITERIA_ROW_ID can be read and
		// returned below.
		DataAccess.generateValues(critRow);
		dataObject.addRow(critRow);
		return (Long) critRow.get("CRITERIA_ROW_ID");
	}

	protected long getFieldOperatorId(JSONObject criteriaRowObj) throws Exception {
		// With a CriteriaComponentServiceImpl, "condi" is an option value that is mapped to a
		// fieldOperatorId. For example, condi 3 with options [{value:1, fieldOperatorId:11},
		// {value:3, fieldOperatorId:17}] returns 17; the first match wins.
		long condition = criteriaRowObj.getLong("condi");
		if (criteriaComponentService instanceof CriteriaComponentServiceImpl) {
			JSONArray options = criteriaRowObj.getJSONObject("fieldOperatorList").getJSONArray("options");
			for (int itr = 0; itr < options.length(); itr++) {
				JSONObject opt = options.getJSONObject(itr);
				if (condition == opt.getLong("value")) {
					condition = opt.getLong("fieldOperatorId");
					return condition;
				}
			}
			// If no option matches, the row cannot be saved, so an exception is thrown instead of
			// storing the raw value.
			throw new Exception("Field Operator Not Found");

		}
		// For any other component service, "condi" is taken as the field operator id unchanged.
		return condition;

	}

	/**
	 * This is the read-side counterpart of the lookup above: with a CriteriaComponentServiceImpl
	 * it returns the joined row's OPERATOR_ID, and otherwise the criteria row's own
	 * FIELD_OPERATOR_ID.
	 */
	protected Object getFieldOperatorId(DataObject dataObject, Row criteriaRow) throws Exception {
		Object objectId = null;
		if (criteriaComponentService instanceof CriteriaComponentServiceImpl) {
			Row fieldOperatorRow = dataObject.getRow("ADSCriteriaFieldOperators", criteriaRow);
			objectId = fieldOperatorRow.get("OPERATOR_ID");
		} else {
			objectId = criteriaRow.get("FIELD_OPERATOR_ID");
		}
		return objectId;
	}

	/**
	 * Needs the DataObject to contain the joined ADSCriteriaFieldOperators row for this criteria
	 * row.
	 */
	protected Object getFieldOperatorTypeId(DataObject dataObject, Row criteriaRow) throws Exception {
		Row fieldOperatorRow = dataObject.getRow("ADSCriteriaFieldOperators", criteriaRow);
		return fieldOperatorRow.get("FIELD_OPERATOR_SET_ID");
	}

	protected SelectQuery getCriteriaDetailsQueryForApply(Long criteriaId) {
		Table criteriaTable = Table.getTable("ADSCriteria");
		Criteria crit = new Criteria(new Column("ADSCriteria", "CRITERIA_ID"), criteriaId, 0);
		SelectQuery selectQuery = new SelectQueryImpl(criteriaTable);
		selectQuery.addJoin(new Join("ADSCriteria", "ADSCriteriaRows", new String[] { "CRITERIA_ID" },
				new String[] { "CRITERIA_ID" }, 2));
		selectQuery.addJoin(new Join("ADSCriteriaRows", "ADSCriteriaFields", new String[] { "FIELD_ID" },
				new String[] { "FIELD_ID" }, 2));
		selectQuery.addJoin(new Join("ADSCriteriaRows", "ADSCriteriaFieldOperators",
				new String[] { "FIELD_OPERATOR_ID" }, new String[] { "FIELD_OPERATOR_ID" }, 2));
		selectQuery.addSelectColumn(Column.getColumn("ADSCriteria", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSCriteriaRows", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSCriteriaFields", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSCriteriaFieldOperators", "*"));
		selectQuery.setCriteria(crit);
		selectQuery.addSortColumn(new SortColumn(new Column("ADSCriteriaRows", "PROCESSING_ORDER"), true));
		// The results are reassigned because the field and component services return the query to
		// use.
		selectQuery = criteriaFieldService.addFieldEntriesQuery(selectQuery);
		selectQuery = criteriaComponentService.addSavedComponentQuery(selectQuery);
		return selectQuery;
	}

	protected ADSCriteria getADSCriteria(JSONArray criteriaRowsArray, JSONObject properties, boolean isPersisted)
			throws Exception {
		ADSCriteria adsCriteriaObj = new ADSCriteria();
		List<ADSCriteriaRow> criteriaRowList = new ArrayList<ADSCriteriaRow>();
		// Component values are filled into the JSON before the rows are built, so init reads
		// complete data; persisted rows take values from saved components, and unsaved rows take
		// values from component objects.
		if (isPersisted) {
			criteriaComponentService.setComponentValueObjects(criteriaRowsArray);
		} else {
			criteriaComponentService.setValueFromComponentObjects(criteriaRowsArray);
		}

		for (int i = 0; i < criteriaRowsArray.length(); i++) {
			JSONObject criteriaRowObj = criteriaRowsArray.getJSONObject(i);
			ADSCriteriaRow adsCriteriaRowObj = new ADSCriteriaRow();
			adsCriteriaRowObj.init(criteriaRowObj);
			criteriaRowList.add(adsCriteriaRowObj);
		}
		List<Integer> processingLevelList = new LinkedList<>();
		List<LogicOperator> logicOperatorList = new ArrayList<>();
		modifyCriteria(criteriaRowList, processingLevelList, logicOperatorList, properties);
		// The hash string is computed only from the processing levels and logic operators, listed
		// in row order.
		adsCriteriaObj.setHashString(CriteriaProcessorUtil.getHashString(processingLevelList, logicOperatorList)
				.toString());
		adsCriteriaObj.setAdsCriteriaRowList(criteriaRowList);

		return adsCriteriaObj;
	}

	/*
	 * Collects the processing levels and logic operators of the given rows and
	 * lets a row's PreProcessHook data processor, if any, update that row.
	 */
	protected void modifyCriteria(List<ADSCriteriaRow> criteriaRowList, List<Integer> processingLevelList,
			List<LogicOperator> logicOperatorList, JSONObject properties) throws Exception {
		// Level and logic operator are recorded before any hook runs, so the hash reflects the
		// values from before the hook.
		for (ADSCriteriaRow adsCriteriaRow : criteriaRowList) {
			processingLevelList.add(adsCriteriaRow.getProcessingLevel());
			logicOperatorList.add(adsCriteriaRow.getLogicOperator());
			// Only classes that are PreProcessHook types are run, and the class is loaded here
			// without initialization only for the type check before the handler loads it.
			if (adsCriteriaRow.hasDataProcessorClass() && PreProcessHook.class.isAssignableFrom(Class.forName(adsCriteriaRow.getDataProcessorClassName(), false, CriteriaStorageServiceImpl.class.getClassLoader()))) {
				// The class is loaded again through the handler, with PreProcessHook as the
				// required type.
				WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
				Class<?> classHandler = reflectionHandler.forName(adsCriteriaRow.getDataProcessorClassName(), (String) null, PreProcessHook.class.getName());
				PreProcessHook instance = (PreProcessHook)reflectionHandler.getConstructor(new Class[] {}).newInstance();	
				Method method = classHandler.getMethod("process", JSONObject.class, JSONObject.class);
				method.setAccessible(true);
				// The hook receives the row's own JSON and the caller's properties, and the row is
				// re-initialised from what process returns.
				JSONObject subCriteriaJSON = adsCriteriaRow.toJSONObject();
				JSONObject updatedObject = (JSONObject)method.invoke(instance, subCriteriaJSON, properties);
				adsCriteriaRow.init(updatedObject);
			}
		}
	}

}
