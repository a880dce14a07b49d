package com.calvodex.ads.fw.criteriabuilder.service.storageservice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.criteriabuilder.constants.CriteriaType;
import com.calvodex.ads.fw.criteriabuilder.modal.ADSCriteria;
import com.calvodex.ads.fw.criteriabuilder.service.componentService.CriteriaComponentService;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.CriteriaFieldService;
import com.calvodex.ads.fw.criteriabuilder.service.profileservice.CriteriaProfileService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base for criteria storage: it builds the shared ADSCriteria queries and leaves saving, loading,
 * applying and deleting to subclasses. The three services are plain fields with no null checks, so
 * callers must pass usable instances before any query helper runs.
 */
public abstract class CriteriaStorageService {
	protected CriteriaFieldService criteriaFieldService;
	protected CriteriaComponentService criteriaComponentService;
	protected CriteriaProfileService criteriaProfileService;

	/**
	 * <p>
	 * CriteriaStorageService Constructor.
	 * </p>
	 *
	 * @param criteriaFieldService        Criteria Field Service Used for Handling Field
	 *                                    Related Actions.
	 * @param criteriaComponentService    criteria Component Service Used for
	 *                                    Handling Component and value Related
	 *                                    Actions.
	 * @param criteriaProfileService      criteria Profile Service Used for Handling
	 *                                    Profile related Actions
	 */
	public CriteriaStorageService(CriteriaFieldService criteriaFieldService,
			CriteriaComponentService criteriaComponentService, CriteriaProfileService criteriaProfileService) {
		// The services are stored as given; only the field service can be swapped later through
		// its setter.
		this.criteriaFieldService = criteriaFieldService;
		this.criteriaComponentService = criteriaComponentService;
		this.criteriaProfileService = criteriaProfileService;
	}

	/**
	 * <p>
	 * Retrieves the Current Criteria Field Service associated to this
	 * CriteriaStorageService Object.
	 * </p>
	 *
	 * @return criteriaFieldService
	 */
	public CriteriaFieldService getCriteriaFieldService() {
		return criteriaFieldService;
	}

	/**
	 * @param criteriaFieldService the criteriaFieldService to set
	 *
	 * <p>
	 * Adds a Criteria Field Service to this CriteriaStorageService Object.
	 * This will reset the Previous field Service if already exists.
	 * </p>
	 */
	public void setCriteriaFieldService(CriteriaFieldService criteriaFieldService) {
		this.criteriaFieldService = criteriaFieldService;
	}

	/**
	 * Generates a new Criteria Id for the given Profile, persists the
	 * ADSCriteria row and returns the generated Id.
	 *
	 * @param profileId Profile ID of the already Created Profile.
	 * @return the newly generated Criteria Id.
	 */

	public Long generateCriteriaId(Long profileId) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		Row row = new Row("ADSCriteria");
		row.set("PROFILE_ID", profileId);
		// Every criteria made here is of the CRITERIA_ROWS type, whatever the profile holds.
		row.set("CRITERIA_TYPE", CriteriaType.CRITERIA_ROWS.getCriteriaTypeId());
		dataObject.addRow(row);
		// Values must be generated before CRITERIA_ID is read; reading it first would give no id,
		// because the add below only writes the row that already holds the generated key.
		DataAccess.generateValues(row);
		Long criteriaId = (Long) row.get("CRITERIA_ID");
		// The id is taken before the add, so a failed add throws and the caller never gets an id
		// for a row that was not stored.
		CommonUtil.getPersistence().add(dataObject);
		return criteriaId;
	}

	/**
	 * Returns null when the profile has no criteria, one id when it has exactly one, and throws
	 * when it has more than one, so callers can rely on a single answer.
	 */
	public Long getCriteriaId(String profileName) throws Exception {
		Long criteriaId = null;
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSCriteriaProfiles"));
		// The join links a profile to its criteria by PROFILE_ID; a profile with no ADSCriteria
		// row yields no row here and so a null id.
		sq.addJoin(
				new Join("ADSCriteriaProfiles", "ADSCriteria", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 2));
		// The match is on PROFILE_NAME, so two profiles sharing a name would both feed rows into
		// the duplicate check below.
		sq.setCriteria(new Criteria(new Column("ADSCriteriaProfiles", "PROFILE_NAME"), profileName, 0));
		sq.addSelectColumn(Column.getColumn("ADSCriteria", "CRITERIA_ID"));
		DataObject dataObject = CommonUtil.getPersistence().get(sq);
		Iterator<Row> adsCriteriaRows = dataObject.getRows("ADSCriteria");
		if (adsCriteriaRows.hasNext()) {
			criteriaId = (Long) adsCriteriaRows.next().get("CRITERIA_ID");
			// Only the presence of a second row is checked, so the first id is never returned when
			// the profile holds two or more criteria.
			if (adsCriteriaRows.hasNext()) {
				throw new Exception(
						"The given profile has more than one criteria object which is not suitable for this method");
			}
		}
		return criteriaId;
	}

	/**
	 * 
	 * @param criteriaId  Criteria ID of the Criteria Which is to be Retrieved.
	 * 
	 * @param profileCriteria Where Criteria for the select Clause which helps in filtering data from table . It Can be
	 *                        <code>null</code>
	 * 
	 * @param properties  Properties which should be set in the resulting JSON Object.
	 *                     
	 * @return <b> JSONOBJECT - Retrievs the saved Criteria Details for the given Criteria Id 
	 */
	public abstract JSONObject getSavedCriteria(Long criteriaId, Criteria profileCriteria, JSONObject properties) throws Exception;

	/**
	 *  Retrieves saved Criteria Details for the given Criteria List
	 *  
	 * @param criteriaIds List Of Criteria IDs.
	 * 
	 * @param profileCriteria Where Criteria for the select Clause. It Can be <code>null</code>
	 *                     
	 * @param properties  Properties passed to the Storage Service apart from properties saved in Database.
	 * 
	 * @return <b>Map<<code>Long</code>, <code>JsonObject</code>> Criteria Id as Key and Criteria as Value.
	 */
	public abstract Map<Long, JSONObject> getSavedCriteria(List<Long> criteriaIds, Criteria profileCriteria, JSONObject properties)
			throws Exception;

	/**
	 *  Saves the Given Criteria JSON into the Database and returns the the Criteria Id of the Criteria.
	 * 
	 * @param criteriaJSON 			 JSONObject holding Criteria data.
	 * 
	 * @param transactionContext 	 The Transaction Context of the criteria.
	 * 
	 * @param metaData      	 MetaData for the Criteria which is about to be Saved.
	 * 
	 * @param properties      	 Properties passed to the Storage Service.
	 *                      
	 * @param isHashNeeded  	 <code>true</code> If hash for the Criteria Needs to be created. 
	 *                           <code>false</code> If no need of Hash which To Improve Performance if Hash Is not needed.
	 * 
	 * @param profileCriteria 	 Where Criteria for the profile. It Can be <code>null</code>
	 *                      
	 * @return <code>Long</code> Returns the Criteria Id if criteria is successfully saved or else returns <code>null</code>.
	 * 
	 * @throws Exception will occur if criteria Is not saved.
	 */
	public abstract Long saveCriteria(JSONObject criteriaJSON, JSONObject transactionContext, JSONObject metaData,
			JSONObject properties, boolean isHashNeeded, Criteria profileCriteria) throws Exception;

	/**
	 *  Retrieves Criteria Details from persistence
	 *  for the given Criteria Id ready to apply
	 *  
	 * @param criteriaId         Criteria ID of the Criteria Which is to be Retrieved.
	 * @param properties         Properties passed to the Storage Service apart from properties saved in Database.
	 * @param profileCriteria    Where Criteria for the profile. It Can be <code>null</code>
	 * 
	 * @return <code>ADSCriteria</code> Criteria Object from the Retrieved Details
	 * 
	 * @see #getCriteriaDetailsForApply(JSONObject, JSONObject, JSONObject, Criteria)
	 */
	public abstract ADSCriteria getCriteriaDetailsForApply(Long criteriaId, JSONObject properties,
			Criteria profileCriteria) throws Exception;

	/**
	 *  Parses the given JSON and makes
	 *   ADSCriteria object out of it.
	 * 
	 * @param critJSON           JSON which needs to be converted to ADSCriteria
	 * 
	 * @param transactionContext Transaction context used for solving dynamic and
	 *                           custom components
	 * 
	 * @param properties         custom properties passed by caller
	 * 
	 * @param profileCriteria    Where Criteria for the profile. It Can be <code>null</code>
	 * @return <code>ADSCriteria</code> Criteria Object from the Retrieved Details
	 * @throws Exception
	 * 
	 * @see #getCriteriaDetailsForApply(Long, JSONObject, Criteria)
	 */
	public abstract ADSCriteria getCriteriaDetailsForApply(JSONObject critJSON, JSONObject transactionContext, JSONObject properties,
			Criteria profileCriteria) throws Exception;

	/**
	 * Deletes the given Criteria.
	 * 
	 * @return Deletion Pass(True) or Fails(False).
	 */
	public abstract Boolean deleteCriteria(List<Long> criteriaIds) throws Exception;

	/**
	 * Builds the Select Query fetching the ADSCriteria row for the given Criteria Id.
	 */
	protected SelectQuery getSavedCriteriaQuery(Long criteriaId) throws Exception {
		// Selects every ADSCriteria column for a single CRITERIA_ID; subclasses add their joins on
		// top of this query.
		Table criteriaTable = Table.getTable("ADSCriteria");
		Criteria crit = new Criteria(new Column("ADSCriteria", "CRITERIA_ID"), criteriaId, 0);
		SelectQuery selectQuery = new SelectQueryImpl(criteriaTable);
		selectQuery.addSelectColumn(Column.getColumn("ADSCriteria", "*"));
		selectQuery.setCriteria(crit);
		return selectQuery;
	}

	/*
	 * Checks for a non-null "criteriaId" Key in the given JSON, which says that
	 * we need Update operation or else will do new insertion / creation
	 */
	protected boolean isUpdate(JSONObject savedCriteria) {
		// An explicit JSON null counts as a new criteria, so a client that sends "criteriaId":
		// null gets an insert rather than an update.
		return (savedCriteria.has("criteriaId") && savedCriteria.get("criteriaId") != null
				&& savedCriteria.get("criteriaId") != JSONObject.NULL) ? true : false;
	}

	/**
	 * Returns the IS_VALID flag of the given Criteria, or false if the Criteria does not exist.
	 */
	public boolean isValidCriteria(Long criteriaId) throws Exception {
		Criteria criteria = new Criteria(new Column("ADSCriteria", "CRITERIA_ID"), criteriaId, 0);
		DataObject dataObject = CommonUtil.getPersistence().get("ADSCriteria", criteria);
		// A missing criteria reports as not valid instead of throwing, so callers cannot tell
		// "absent" from "marked invalid".
		if (dataObject.isEmpty()) {
			return false;
		}
		Row row = dataObject.getRow("ADSCriteria");
		// The cast unboxes IS_VALID, so a row whose flag is null throws here rather than returning
		// false.
		return (boolean) row.get("IS_VALID");
	}

	/**
	 * Removes the Criteria which are no longer valid.
	 */
	public abstract void removeInvalidCriteria(JSONObject transactionContext, Map<Long, JSONObject> criteriaMap);
}
