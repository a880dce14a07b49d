/*
 * Holds one access certification campaign and moves it between three forms: the request JSON from
 * the UI, the stored campaign rows, and the JSON sent back for editing. The JSON constructor
 * parses every section and may save SLA reminder details at once; createCampaign or updateCampaign
 * then writes the main row plus child rows for entitlements, custom objects and a named certifier.
 * The DataObject constructor rebuilds the fields from stored rows, runs further queries for
 * entitlements, custom objects and the certifier, and computes an expiry time. Write-path
 * exceptions are rethrown unchecked, while the read-path helpers print what they catch and keep
 * whatever fields were already set.
 */
package com.adventnet.sym.adsm.common.server.acc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.entitlement.ACCEntitlement;
import com.adventnet.sym.adsm.common.server.automation.AutoRequestInterface;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaToRule;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the Complete Campaign details for the respective Campaign. 
 */
public class ACCObject implements AutoRequestInterface {

	// Request details
	private Long campaignId = 0L;
	/**
	 * Written to the main row only on create; updateCampaign deletes the schedule report mapping
	 * rows that carry this id.
	 */
	private Long schedulerId = 0L;
	/**
	 * Stays 0 unless fillSLADetails saves reminder details and stores the returned id.
	 */
	private Long slaId = 0L;
	/**
	 * Set only by the stored-row constructor, to the time the object was built, so it is 0 on the
	 * request-JSON path.
	 */
	private Long startTime = 0L;
	/**
	 * subject is filled only on the stored-row path, with the same localized text as campaignName.
	 */
	private String campaignName = "",  subject = "";
	private Long createdBy = 0L;
	private String domainName = "";
	/**
	 * Read from the OBJECT_TYPE column on the stored-row path only; stays 0 when built from
	 * request JSON.
	 */
	private Integer subCategory = 0;
	private String description = "";
	private Integer priority = 0;
	private String timeSummary = "";
	private boolean customScheduler = false;
	/**
	 * Read from the ADSMRequestSubCategory row on the stored-row path only.
	 */
	private Integer category = 0;
	private Integer objectSelecionType = 0;
	private Integer objetctType = 0;

	//Certifier details
	private Integer certifierType = 0;
	/**
	 * Defaults to 1; the request-JSON constructor overwrites it only when the certifier type is
	 * not HDT_CERTIFIER, so an HDT campaign is saved with rule 1.
	 */
	private Long certificationRuleId = 1l;
	/**
	 * Login id of the named certifier, set from the request for HDT_CERTIFIER or loaded by
	 * setACCCertifier; 0 otherwise.
	 */
	private Long certifierId = 0l;

	//Schedule details
	private Long startDate = 0L, endDate = 0L;
	private boolean isNever = false;
	/**
	 * JSON text with a single entry whose key is a count and whose value is a unit, such as
	 * {"3":"Weeks"}.
	 */
	private  String  expiration;
	/**
	 * Absolute expiry in epoch milliseconds, computed by setExpirationTime on the stored-row path;
	 * 0 otherwise or when parsing fails.
	 */
	private Long expireTime = 0L;
	
	private Integer closingAction = 0;
	private boolean commentsOnCertify = false;
	private boolean commentsOnRevoke = false;
	private boolean allowReassignment = false;
	private boolean preventSelfCertification = false;
	private boolean allowBulkCertifications = false;
	
	/**
	 * Nothing here changes it, so getInitialTimeForRegenerateReport returns -1.
	 */
	private Long initialTimeForRegenerateReport = -1L;

	/**
	 * Filled from ACCUtil.getRequestActions on the stored-row path; empty on the request-JSON
	 * path.
	 */
	private ArrayList<Long> accActionIds = new ArrayList<Long>();
	/**
	 * One ACCEntitlementAction per stored mapping row, added by initACEntitlementDetails; the
	 * field is public and the getter hands out the same list.
	 */
	public ArrayList<ACCEntitlementAction> entitlementList = new ArrayList<>();
	/**
	 * Nothing in this class adds to these two lists, so the interface getters return them empty.
	 */
	private ArrayList containerList = new ArrayList();
	private ArrayList exclContainerList = new ArrayList();
	/**
	 * Each element is a Hashtable with keys report_id and unique_id, built by setReportDetails.
	 */
	private ArrayList reportIDS = new ArrayList();
	/**
	 * On the request path these are the GUIDs chosen in the UI; on the stored-row path only GUIDs
	 * that matched a directory user or group row are added.
	 */
	private ArrayList<String> selectedGuids=new ArrayList<String>();
	/**
	 * Ids that matched an O365 user or group row on the stored-row path.
	 */
	private ArrayList<String> selectedObjectIdList = new ArrayList<>();

	/**
	 * On the request path this is the request's entitlementSelection array itself; on the
	 * stored-row path it is rebuilt with one entry per defined entitlement action.
	 */
	private JSONArray entitlementDetailsList= new JSONArray();
	/**
	 * Maps each matched object id to its display name, from both the directory and the O365
	 * lookups.
	 */
	private JSONObject selectedCustomObj= new JSONObject();
	private ReportFilterConfig reportFilterConfig = null;
	/**
	 * Never assigned here, so getExcludeChildContainer returns false.
	 */
	private boolean isExclChildOU;
	/**
	 * Sticky flag: setObjAvailableToCreateRequest can raise it but never lower it.
	 */
	private boolean isObjAvailableToCreateRequest = false;
	/**
	 * Assigned only by the stored-row constructor; used to localize the campaign name, description
	 * and error texts.
	 */
	private AdventNetResourceBundle rb;
	/**
	 * Codes already handled by updateErrorMsg, so each code's text is appended at most once.
	 */
	private ArrayList<Integer> errorCodes = new ArrayList<>();
	
	/**
	 * Localized messages joined with no separator.
	 */
	private StringBuilder errorMsg = new StringBuilder();

	/**
	 * Builds a campaign from the UI request JSON. The get* calls of org.json throw on a missing
	 * key, so the sections objectSelection, certifierSelection, schedulerSelection,
	 * campaignSettings, entitlementSelection and slaDetails are required, while the settings flags
	 * use optBoolean and default to false when absent.
	 */
	public ACCObject(Long schedulerId, Long loginId, JSONObject camapignDetails, String rfConfig) {
		this.schedulerId = schedulerId;
		this.createdBy = loginId;
		this.campaignId = camapignDetails.getLong("campaignId");
		this.campaignName = camapignDetails.getString("campaignName");
		this.description = camapignDetails.getString("description");
		this.priority = camapignDetails.getInt("priority");
		this.domainName = camapignDetails.getString("selectedDomain");
		this.timeSummary = camapignDetails.getJSONObject("timeSummary").toString();
		JSONObject objectSelection= camapignDetails.getJSONObject("objectSelection");
		this.objetctType = objectSelection.getInt("objectType");
		this.objectSelecionType = objectSelection.getInt("objectSelectionType");
		// Report selection keeps a filter config parsed and initialized from rfConfig, custom
		// selection keeps the GUID list, and any other type keeps neither.
		if (ACCConstants.REPORT_SELECTION.equals(objectSelecionType)) {
			this.reportFilterConfig = new ReportFilterConfig(rfConfig);
			this.reportFilterConfig.init();
		} else if (ACCConstants.CUSTOM_SELECTION.equals(objectSelecionType)) {
			this.selectedGuids = FcJSONUtility.getJsonArrayAsList(objectSelection.getJSONArray("selectedGuids"));
		}

		JSONObject ceriferDetails = camapignDetails.getJSONObject("certifierSelection");
		this.certifierType = ceriferDetails.getInt("certifierType");
		// The same selectedUniqId key is read as the certifier login id for HDT_CERTIFIER and as
		// the certification rule id for every other type.
		if (ACCConstants.HDT_CERTIFIER.equals(certifierType)) {
			this.certifierId = ceriferDetails.getLong("selectedUniqId");
		} else {
			this.certificationRuleId = ceriferDetails.getLong("selectedUniqId");
		}

		JSONObject schedulerSelection = camapignDetails.getJSONObject("schedulerSelection");
		// True only when repSchedule equals "custom" ignoring case; a missing key reads as an
		// empty string and gives false.
		this.customScheduler = "custom".equalsIgnoreCase(schedulerSelection.getJSONObject("durationJson").optString("repSchedule", ""));
		this.startDate = DateTimeUtil.getTimeMills(schedulerSelection.getString("schStartDate"), false);
		// When schNever is true the end date is not read at all and is stored as 0, which the
		// stored-row path reads back as never ending.
		isNever = schedulerSelection.getBoolean("schNever");
		if(isNever) {
			this.endDate = 0L ; 
		}else {
			this.endDate = DateTimeUtil.getTimeMills(schedulerSelection.getString("schEndDate"), true);
		}

		JSONObject campaignSettings = camapignDetails.getJSONObject("campaignSettings");
		this.expiration =campaignSettings.getString("expiration");
		this.commentsOnCertify = campaignSettings.optBoolean("commentsOnCertify");
		this.commentsOnRevoke = campaignSettings.optBoolean("commentsOnRevoke");
		this.allowReassignment = campaignSettings.optBoolean("allowReassignment");
		this.preventSelfCertification = campaignSettings.optBoolean("preventSelfCertification");
		this.allowBulkCertifications = campaignSettings.optBoolean("allowBulkCertifications");
		this.closingAction = campaignSettings.getInt("closingAction");

		// Kept as the same array object and walked later by fillEntitlementDetails when rows are
		// written.
		this.entitlementDetailsList=camapignDetails.getJSONArray("entitlementSelection");

		// slaDetails is reparsed from its string form; because this runs inside the constructor,
		// reminder details may already be saved before createCampaign or updateCampaign is called.
		fillSLADetails(new JSONObject(camapignDetails.get("slaDetails").toString()));

	}

	/**
	 * This method is used for add campaign details to the DB.
	 */

	public void createCampaign()
	{
		try {
			DataObject dataObject  =CommonUtil.getPersistence().constructDataObject();
			Row accRow = new Row(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE);

			accRow.set("CAMPAIGN_NAME", this.campaignName);
			// SCHEDULE_ID and CREATED_BY are written only here; updateCampaign leaves the stored
			// values untouched.
			accRow.set("SCHEDULE_ID", this.schedulerId);
			accRow.set("SLA_ID", this.slaId);
			accRow.set("DESCRIPTION", this.description);
			accRow.set("DOMAIN_NAME", this.domainName);
			accRow.set("PRIORITY", this.priority);
			accRow.set("CREATED_BY", this.createdBy);
			accRow.set("OBJ_SELECTION_TYPE", this.objectSelecionType);
			accRow.set("OBJECT_TYPE", this.objetctType);
			accRow.set("CERTIFIER_TYPE", this.certifierType );
			accRow.set("CERTIFICATION_RULE", this.certificationRuleId);
			accRow.set("START_DATE",this.startDate );
			accRow.set("END_DATE", this.endDate);
			accRow.set("TIME_SUMMARY", this.timeSummary);
			accRow.set("CUSTOM_SCHEDULER", this.customScheduler);
			accRow.set("EXPIRATION", this.expiration);
			accRow.set("MODIFIED_TIME", System.currentTimeMillis());
			accRow.set("CLOSING_ACTION", this.closingAction);
			accRow.set("COMMENTS_ON_CERTIFY", this.commentsOnCertify);
			accRow.set("COMMENTS_ON_REVOKE", this.commentsOnRevoke);
			accRow.set("ALLOW_REASSIGNMENT",this.allowReassignment);
			accRow.set("PREVENT_SELF_CERTIFICATION", this.preventSelfCertification);
			accRow.set("ALLOW_BULK_CERTIFICATION", this.allowBulkCertifications);
			dataObject.addRow(accRow);
			CommonUtil.getPersistence().add(dataObject);
			// The read-back id is also kept on the object, so getCampaignId reports the new key
			// after creation.
			this.campaignId = (Long)accRow.get("CAMPAIGN_ID");

			// Child rows go into a fresh DataObject and a second add, after the parent row already
			// exists. Any exception is rethrown unchecked, so the caller reports the failure.
			dataObject  =CommonUtil.getPersistence().constructDataObject();
			fillEntitlementDetails(dataObject, accRow);
			// Object rows are added only for custom selection and the certifier row only for
			// HDT_CERTIFIER; other types add no rows at this point.
			if(ACCConstants.CUSTOM_SELECTION.equals(objectSelecionType)) {
				addCustomObjectSelection(dataObject, accRow);
			}
			if(ACCConstants.HDT_CERTIFIER.equals(certifierType)) {
				addCertifierDetails(dataObject, accRow);
			}
			CommonUtil.getPersistence().add(dataObject);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Saves reminder details only when isSendReminder is true: a nonzero SLA id inside the details
	 * means update, zero means add, and the returned id becomes slaId for the campaign row. With
	 * reminders off slaId keeps its current value. A missing isSendReminder key throws and is
	 * rethrown unchecked.
	 */
	public void fillSLADetails(JSONObject slaDetails) {
		try {
				if (slaDetails.getBoolean("isSendReminder")) {
					WFSlaToRule wfSlaToRule = new WFSlaToRule(slaDetails, rb);
					boolean isUpdate = !wfSlaToRule.getSlaID().equals(0l);
					this.slaId = WFSlaHandler.addOrUpdateSlaDetails(wfSlaToRule, this.createdBy, isUpdate);
				}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * This method is used to update the campaign details to the DB.
	 */

	public void updateCampaign(DataObject accDataobject)
	{
		try {

			Row accRow = accDataobject.getRow(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE);

			accRow.set("CAMPAIGN_NAME", this.campaignName);
			accRow.set("SLA_ID", this.slaId);
			accRow.set("DESCRIPTION", this.description);
			accRow.set("DOMAIN_NAME", this.domainName);
			accRow.set("PRIORITY", this.priority);
			accRow.set("OBJ_SELECTION_TYPE", this.objectSelecionType);
			accRow.set("OBJECT_TYPE", this.objetctType);
			accRow.set("CERTIFIER_TYPE", this.certifierType );
			accRow.set("CERTIFICATION_RULE", this.certificationRuleId);
			accRow.set("START_DATE",this.startDate );
			accRow.set("END_DATE", this.endDate);
			accRow.set("TIME_SUMMARY", this.timeSummary);
			accRow.set("CUSTOM_SCHEDULER", this.customScheduler);
			accRow.set("EXPIRATION", this.expiration);
			accRow.set("CLOSING_ACTION", this.closingAction);
			accRow.set("COMMENTS_ON_CERTIFY", this.commentsOnCertify);
			accRow.set("COMMENTS_ON_REVOKE", this.commentsOnRevoke);
			accRow.set("ALLOW_REASSIGNMENT",this.allowReassignment);
			accRow.set("PREVENT_SELF_CERTIFICATION", this.preventSelfCertification);
			accRow.set("ALLOW_BULK_CERTIFICATION", this.allowBulkCertifications);
			accRow.set("MODIFIED_TIME", System.currentTimeMillis());
			accDataobject.updateRow(accRow);

			// Deleting and re-adding replaces each child set wholesale, so entries dropped in the
			// UI disappear; these criteria use campaignId, which must equal the CAMPAIGN_ID of the
			// row just updated.
			accDataobject.deleteRows(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, "CAMPAIGN_ID"), this.campaignId, QueryConstants.EQUAL));
			accDataobject.deleteRows(ACCConstants.ADSM_ACC_OBJECT_DETAILS_TABLE, new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_OBJECT_DETAILS_TABLE, "CAMPAIGN_ID"), this.campaignId, QueryConstants.EQUAL));
			accDataobject.deleteRows(ACCConstants.ADSM_ACCESS_CERTIFIERS_TABLE, new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFIERS_TABLE, "CAMPAIGN_ID"), this.campaignId, QueryConstants.EQUAL));
			accDataobject.deleteRows("ADSMScheduleReportsMapping", new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), this.schedulerId, QueryConstants.EQUAL));
			// The re-added child rows take CAMPAIGN_ID from the updated main row, in the same
			// order as on create.
			fillEntitlementDetails(accDataobject, accRow);
			if(ACCConstants.CUSTOM_SELECTION.equals(objectSelecionType)) {
				addCustomObjectSelection(accDataobject, accRow);
			}
			if(ACCConstants.HDT_CERTIFIER.equals(certifierType)) {
				addCertifierDetails(accDataobject, accRow);
			}
			CommonUtil.getPersistence().update(accDataobject);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Need to add the Certifier details while creating ACC Object
	 * @param dataObject
	 * @param accRow
	 */
	private void addCertifierDetails(DataObject dataObject, Row accRow) {
		try {
			Row certifierRow = new Row(ACCConstants.ADSM_ACCESS_CERTIFIERS_TABLE);
			certifierRow.set("CAMPAIGN_ID", accRow.get("CAMPAIGN_ID"));
			certifierRow.set("LOGIN_ID", this.certifierId);
			dataObject.addRow(certifierRow);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Need to add the GuId details while creating ACC Object
	 * @param dataObject
	 * @param accRow
	 */
	private void addCustomObjectSelection(DataObject dataObject, Row accRow) {
		try {
			for (String guid : selectedGuids) {
				Row accObjectDetailsRow = new Row(ACCConstants.ADSM_ACC_OBJECT_DETAILS_TABLE);
				accObjectDetailsRow.set("CAMPAIGN_ID", accRow.get("CAMPAIGN_ID"));
				accObjectDetailsRow.set("OBJECT_UNIQUE_ID", guid);
				dataObject.addRow(accObjectDetailsRow);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * when created a campaign we need to fill the Entitlement details
	 * @param accRow 
	 * @param dataObject 
	 */

	private void fillEntitlementDetails(DataObject dataObject, Row accRow){ 
		try {
			// Each entry adds one mapping row and then lets that action's entitlement class add
			// its own input rows. The class name comes from ACCUtil for the action id. It is
			// instantiated reflectively, so it needs a public no-arg constructor and must
			// implement ACCEntitlement. An empty list adds no mapping rows. A failing entry stops
			// the loop, later entries are skipped, and the exception is rethrown unchecked.
			for (int entitlement = 0; entitlement < entitlementDetailsList.length(); entitlement++) {
				JSONObject entitlementDetails = entitlementDetailsList.getJSONObject(entitlement);
				Long entitlementId = entitlementDetails.getLong("entitlementActionId");

				// The mapping row is added before the entitlement class runs, so the class
				// receives it as the parent row for its own input rows.
				Row accToEntitlementRow = new Row(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE);

				accToEntitlementRow.set("CAMPAIGN_ID", accRow.get("CAMPAIGN_ID"));
				accToEntitlementRow.set("ENTITLEMENT_ACTION_ID", entitlementId);
				dataObject.addRow(accToEntitlementRow);

				Class clas = Class.forName(ACCUtil.getEntitlementClass(entitlementId));
				ACCEntitlement adEntitlement = (ACCEntitlement)clas.newInstance();
				adEntitlement.addEntitlementInputsDetails(dataObject, accToEntitlementRow, entitlementDetails);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/***
	 * Initializes the ACC Object from the stored campaign data object
	 * @param accDataobject
	 */
	public ACCObject(DataObject accDataobject, AdventNetResourceBundle rb){
		this.startTime  = System.currentTimeMillis();
		this.rb = rb;
		setCampaignSummary(accDataobject);
		if(objectSelecionType.equals(ACCConstants.REPORT_SELECTION)) {
			setReportDetails(accDataobject);
		}else if(objectSelecionType.equals(ACCConstants.CUSTOM_SELECTION)) {
			setCustomSelectionObjects(accDataobject);
		}
	}

	/**
	 * Initialize the campaign details
	 * @param accDataobject
	 */
	private void setCampaignSummary(DataObject accDataobject)
	{
		try {
			// Casts assume Long, Integer, String and Boolean columns as read; a null Boolean
			// column fails unboxing with a NullPointerException, which this method does not catch.
			Row accRow = accDataobject.getRow(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE);
			this.campaignId = (Long)accRow.get("CAMPAIGN_ID");
			this.schedulerId = (Long)accRow.get("SCHEDULE_ID");
			this.slaId = (Long)accRow.get("SLA_ID");
			// Stored name and description pass through rb.getString, so the stored text is treated
			// as a resource key.
			this.campaignName = rb.getString((String)accRow.get("CAMPAIGN_NAME"));
			this.description = rb.getString((String)accRow.get("DESCRIPTION"));
			this.domainName = (String)accRow.get("DOMAIN_NAME");
			this.priority = (Integer)accRow.get("PRIORITY");
			this.createdBy = (Long)accRow.get("CREATED_BY");
			this.objectSelecionType = (Integer)accRow.get("OBJ_SELECTION_TYPE");
			// subCategory and objetctType are both taken from the OBJECT_TYPE column.
			this.subCategory = (Integer)accRow.get("OBJECT_TYPE");
			//Certifier details
			this.certifierType = (Integer)accRow.get("CERTIFIER_TYPE");
			this.certificationRuleId = (Long)accRow.get("CERTIFICATION_RULE");
			//Schedule details
			this.startDate = (Long)accRow.get("START_DATE");
			this.endDate = (Long)accRow.get("END_DATE");
			if(endDate==0L) {
				this.isNever = true;
			}
			this.timeSummary = (String)accRow.get("TIME_SUMMARY");
			this.customScheduler = (Boolean)accRow.get("CUSTOM_SCHEDULER");
			this.subject = rb.getString((String)accRow.get("CAMPAIGN_NAME"));
			this.expiration = (String)accRow.get("EXPIRATION");
			this.objetctType = (Integer)accRow.get("OBJECT_TYPE");
			
			this.closingAction = (Integer)accRow.get("CLOSING_ACTION");
			this.commentsOnCertify = (Boolean)accRow.get("COMMENTS_ON_CERTIFY");
			this.commentsOnRevoke = (Boolean)accRow.get("COMMENTS_ON_REVOKE");
			this.allowReassignment = (Boolean)accRow.get("ALLOW_REASSIGNMENT");
			this.preventSelfCertification = (Boolean)accRow.get("PREVENT_SELF_CERTIFICATION");
			this.allowBulkCertifications = (Boolean)accRow.get("ALLOW_BULK_CERTIFICATION");

			// Expiry is measured from load time, so the same stored campaign yields a later
			// expireTime each time it is loaded.
			this.setExpirationTime(accRow.get("EXPIRATION").toString());

			Row categoryRow = accDataobject.getRow("ADSMRequestSubCategory");
			this.category = (Integer)categoryRow.get("CATEGORY");

			// The entitlement list is built from the passed DataObject, while
			// initACEntitlementDetails queries the database again; the certifier is looked up last
			// and only for HDT_CERTIFIER.
			setEntitlementDetailsList(accDataobject);
			this.accActionIds = ACCUtil.getRequestActions(campaignId);
			initACEntitlementDetails();
			if(certifierType.equals(ACCConstants.HDT_CERTIFIER)) {
				setACCCertifier();
			}

		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches this campaign's mapping rows straight from the database rather than from the passed
	 * DataObject and adds one ACCEntitlementAction per row; on failure the list keeps what was
	 * added so far.
	 */
	private void initACEntitlementDetails() {
		try{
			DataObject dataObject  =CommonUtil.getPersistenceNT().get(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, 
					new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, "CAMPAIGN_ID"),this.campaignId, QueryConstants.EQUAL));

			Iterator iterator = dataObject.getRows(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE);
			while(iterator.hasNext()){
				Row row = (Row) iterator.next();			
				Long entitlementMappingId = (Long) row.get("ENTITLEMENT_MAPPING_ID");
				Long entitilementActionId = (Long) row.get("ENTITLEMENT_ACTION_ID");
				ACCEntitlementAction admpEntitlement=new ACCEntitlementAction(entitilementActionId,entitlementMappingId);
				entitlementList.add(admpEntitlement);	
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Get the reports details 
	 * @param accDataobject
	 */
	private void setReportDetails(DataObject accDataobject)
	{
		try {
			Iterator it = accDataobject.getRows("ADSMScheduleReportsMapping");
			while(it.hasNext())
			{
				Hashtable inputs = new Hashtable();

				Row r = (Row)it.next();
				Integer report_id = (Integer)r.get("REPORT_ID");
				Long unique_id = (Long) r.get("SCHEDULER_VALUES_MAPPING");

				inputs.put("report_id", report_id);
				inputs.put("unique_id", unique_id);
				reportIDS.add(inputs);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Set the custom Object details
	 */
	private void setCustomSelectionObjects(DataObject accDataobject) {
		try {
			String generalDetailsTable = "ADSMUserGeneralDetails";
			String columnName = "FULL_NAME";
			// GROUP_OBJECT reads group names from the group table; every other object type reads
			// full names from the user table.
			if(objetctType.equals(ACCConstants.GROUP_OBJECT)) {
				generalDetailsTable = "ADSMGroupGeneralDetails";
				columnName = "GROUP_NAME";
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(generalDetailsTable));
			selectQuery.addJoin(new Join(generalDetailsTable, ACCConstants.ADSM_ACC_OBJECT_DETAILS_TABLE, new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_UNIQUE_ID" }, 2));
			selectQuery.addSelectColumn(Column.getColumn(generalDetailsTable, "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(generalDetailsTable, "OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn(generalDetailsTable, columnName));
			selectQuery.setCriteria(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_OBJECT_DETAILS_TABLE, "CAMPAIGN_ID"), this.campaignId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator iterator = dataObject.getRows(generalDetailsTable);
			while(iterator.hasNext()){
				Row row = (Row) iterator.next();
				selectedGuids.add((String)row.get("OBJECT_GUID"));
				selectedCustomObj.put((String)row.get("OBJECT_GUID"), (Object)row.get(columnName));
			}
			String o365DetailsTable = "O365Users";
			// O365 users and groups share the DISPLAY_NAME column but differ in the id column,
			// OBJECT_ID or GROUP_ID.
			columnName = "DISPLAY_NAME";
			String uniqId = "OBJECT_ID";
			if(objetctType.equals(ACCConstants.GROUP_OBJECT)) {
				o365DetailsTable = "O365Groups";
				uniqId = "GROUP_ID";
			}
			selectQuery = new SelectQueryImpl(Table.getTable(o365DetailsTable));
			selectQuery.addJoin(new Join(o365DetailsTable, ACCConstants.ADSM_ACC_OBJECT_DETAILS_TABLE, new String[] { uniqId }, new String[] { "OBJECT_UNIQUE_ID" }, 2));
			selectQuery.addSelectColumn(Column.getColumn(o365DetailsTable, uniqId));
			selectQuery.addSelectColumn(Column.getColumn(o365DetailsTable, columnName));
			selectQuery.setCriteria(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_OBJECT_DETAILS_TABLE, "CAMPAIGN_ID"), this.campaignId, QueryConstants.EQUAL));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			iterator = dataObject.getRows(o365DetailsTable);
			while(iterator.hasNext()){
				Row row = (Row) iterator.next();
				selectedObjectIdList.add((String)row.get(uniqId));
				// If an id matched in both passes, this put replaces the directory name with the
				// O365 name.
				selectedCustomObj.put((String)row.get(uniqId), (Object)row.get(columnName));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Need to set the AC Certifer
	 */
	private void setACCCertifier() {
		try {
			Criteria criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFIERS_TABLE, "CAMPAIGN_ID"), this.campaignId, QueryConstants.EQUAL);
			DataObject dataObject =CommonUtil.getPersistenceNT().get(ACCConstants.ADSM_ACCESS_CERTIFIERS_TABLE, criteria);

			this.certifierId = (Long) dataObject.getFirstRow(ACCConstants.ADSM_ACCESS_CERTIFIERS_TABLE).get("LOGIN_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Treats the first key as the count and its value as the unit and adds that to the current
	 * local time. Days and Weeks match ignoring case; any other unit counts as months. For
	 * {"3":"Weeks"} the result is the epoch milliseconds three weeks from now in the system time
	 * zone. A non-numeric key or an empty object is printed and leaves expireTime unchanged.
	 */
	private void setExpirationTime(String expiration) {
		try {
			JSONObject jsonObject  =new JSONObject(expiration);
			String expirationCount = jsonObject.keys().next();
			String expirationType = jsonObject.getString(expirationCount);
			LocalDateTime localDateTime= null;
			if(expirationType.equalsIgnoreCase("Days")) {
				localDateTime = LocalDateTime.now().plusDays(Integer.valueOf(expirationCount));
			}else if(expirationType.equalsIgnoreCase("Weeks")) {
				localDateTime = LocalDateTime.now().plusWeeks(Integer.valueOf(expirationCount));
			}else {
				localDateTime = LocalDateTime.now().plusMonths(Integer.valueOf(expirationCount));
			}
			this.expireTime = localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Builds one entry for every defined entitlement action, not only those mapped to this
	 * campaign. An unmapped action gets mapping id 0, and its entitlement class supplies the input
	 * details for that id. A failure stops the loop and keeps the entries built so far.
	 */
	private void setEntitlementDetailsList(DataObject accDataobject){
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE);
			while (iterator.hasNext()) {
				JSONObject entitlementDetails = new JSONObject();
				Row entitlementRow = iterator.next();
				Long entitlementActionId = (Long) entitlementRow.get("ENTITLEMENT_ACTION_ID");
				// The mapping row is looked up only inside the passed DataObject, so rows missing
				// from it read as unmapped.
				Row entitlementDetailRow = accDataobject.getRow(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, "ENTITLEMENT_ACTION_ID"), entitlementActionId, QueryConstants.EQUAL));
				Long entitlementMappingid =0L;
				if (entitlementDetailRow != null) {
					entitlementMappingid = (Long) entitlementDetailRow.get("ENTITLEMENT_MAPPING_ID");
				}
				String className = ACCUtil.getEntitlementClass(entitlementActionId);
				ACCEntitlement adEntitlement = (ACCEntitlement) Class.forName(className).newInstance();
				entitlementDetails.put("ENTITLEMENT_ACTION_ID", entitlementActionId);
				entitlementDetails.put("ENTITLEMENT_NAME", (Object)entitlementRow.get("ENTITLEMENT_ACTION_NAME"));
				entitlementDetails.put("COMPONENT", (Object) entitlementRow.get("UI_COMPONENT_NAME"));
				entitlementDetails.put("IAM_APP_ID", (Object) entitlementRow.get("IAM_APP_ID"));
				entitlementDetails.put("INPUT_DETAILS", adEntitlement.getEntitlementInputDetails(accDataobject, entitlementMappingid));
				entitlementDetailsList.put(entitlementDetails);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Produces the JSON for editing. Several keys differ from the request keys (desc,
	 * selectedPriority, entitlementDetails, objSelectionType), and dates are formatted yyyy/MM/dd
	 * in the default time zone. Unlike setExpirationTime, a missing, empty or malformed expiration
	 * throws here.
	 */
	public JSONObject serializeToJSONObject() {
		JSONObject campaignDetails = new JSONObject();
		campaignDetails.put("campaignName", this.campaignName);
		campaignDetails.put("desc", this.description);
		campaignDetails.put("selectedDomain", this.domainName);
		campaignDetails.put("selectedPriority", this.priority);
		campaignDetails.put("entitlementDetails", this.entitlementDetailsList);
		campaignDetails.put("schStartDate", new SimpleDateFormat("yyyy/MM/dd") .format(new Date(this.startDate)));
		campaignDetails.put("schNever", this.isNever);
		// A never-ending schedule sends an empty schEndDate instead of formatting the 0 stored as
		// its end date.
		if(isNever) {
			campaignDetails.put("schEndDate", "");
		}else {
			campaignDetails.put("schEndDate", new SimpleDateFormat("yyyy/MM/dd") .format(new Date(this.endDate)));
		}
		campaignDetails.put("campaignSettings", getCampaignSettingJSON());
		campaignDetails.put("certifierType", this.certifierType);
		JSONObject jsonObject  =new JSONObject(expiration);
		String expirationCount = jsonObject.keys().next();
		String expirationType = jsonObject.getString(expirationCount);
		// The whole expiration object is sent, with its unit repeated separately as
		// selectedExpireType.
		campaignDetails.put("expiration", jsonObject );
		campaignDetails.put("selectedExpireType", expirationType);
		campaignDetails.put("objectSelection", getObjectSelectionJSON());
		return campaignDetails;
	}

	/**
	 * These keys match the campaignSettings keys read by the request-JSON constructor, so the
	 * settings round-trip unchanged.
	 */
	private JSONObject getCampaignSettingJSON() {
		JSONObject campaignSettings = new JSONObject();
		campaignSettings.put("commentsOnCertify", commentsOnCertify);
		campaignSettings.put("commentsOnRevoke", commentsOnRevoke);
		campaignSettings.put("allowReassignment", allowReassignment);
		campaignSettings.put("preventSelfCertification", preventSelfCertification);
		campaignSettings.put("allowBulkCertifications", allowBulkCertifications);
		campaignSettings.put("closingAction", closingAction);
		return campaignSettings;
	}

	/**
	 * selectedObjs carries the id to name map from both lookups; it stays empty unless custom
	 * objects were resolved.
	 */
	private JSONObject getObjectSelectionJSON() {
		JSONObject objectSelection = new JSONObject();
		objectSelection.put("objectType", objetctType);
		objectSelection.put("objSelectionType", objectSelecionType);
		objectSelection.put("selectedObjs", selectedCustomObj);
		return objectSelection;
	}

	/**
	 * ORs the argument into the flag, so once true it stays true and passing false never clears
	 * it.
	 */
	public void setObjAvailableToCreateRequest(boolean objAvailableToCreateRequest) {
		this.isObjAvailableToCreateRequest |=  objAvailableToCreateRequest;
	}
	/**
	 * Appends the localized text for a known code once; a repeated code returns early, and an
	 * unknown code adds no text but is still recorded, so it also stays silent later. Calling it
	 * twice with EMPTY_ENTITLEMENT_TASK yields one message.
	 */
	public void updateErrorMsg(Integer errorCode) {
		if(errorCodes.contains(errorCode)) {
			return;
		}else if(errorCode.equals(ACCConstants.EXCLUDED_GROUP_SPECIFIED)) {
			errorMsg.append(rb.getString("admp.auto.acc.unauthorised_group_entitlement_selected"));
		}else if(errorCode.equals(ACCConstants.O365_DOMAIN_DETAILS_EMPTY)) {
			errorMsg.append(rb.getString("admp.mgmt.fc_layout.no_office365_credentials"));
		}else if(errorCode.equals(ACCConstants.EMPTY_ENTITLEMENT_TASK)) {
			errorMsg.append(rb.getString("admp.auto.acc.empty_entitlement_task_message"));
		}
		errorCodes.add(errorCode);
	}
	public String getErrorMsg() {
		return errorMsg.toString();
	}
	/**
	 * Appends rather than replaces: the argument is a resource key looked up through rb, and
	 * nothing is tracked, so repeated calls repeat the text.
	 */
	public void setErrorMsg(String message) {
		errorMsg.append(rb.getString(message));
	}
	public boolean getObjAvailableToCreateRequest() {
		return this.isObjAvailableToCreateRequest;
	}
	/**
	 * Holds the given list itself, with no copy, and addCustomObjectSelection walks it on the next
	 * create or update.
	 */
	public void setSelectedGuids(ArrayList<String> selectedGuids) {
		this.selectedGuids = selectedGuids;
	}

	public Long getCampaignId() {
		return this.campaignId;
	}

	public String getCampaignName() {
		return this.campaignName;
	}

	@Override
	public String getDomainName() {
		return this.domainName;
	}

	public Long getScheduleId() {
		return this.schedulerId;
	}

	public Long getSlaId() {
		return slaId;
	}

	public boolean getCustomScheduler() {
		return customScheduler;
	}
	@Override
	public Long getCreatedBy() {
		return this.createdBy;
	}

	/**
	 * Returns the internal list; each element is a Hashtable built by setReportDetails.
	 */
	@Override
	public ArrayList getReportIDS() {
		return this.reportIDS;
	}

	public Integer getObjectSelectionType() {
		return this.objectSelecionType;
	}

	public Long getCertificationRuleId() {
		return this.certificationRuleId;
	}
	public String getSubject() {
		return this.subject;
	}

	public String getDescription()
	{
		return this.description;
	}

	/**
	 * 0 unless the stored-row path computed an expiry.
	 */
	public Long getExpireTime() {
		return this.expireTime;
	}

	public String getTimeSummary()
	{
		return this.timeSummary;
	}

	/**
	 * Returns the live list, so changes by the caller affect later row writes.
	 */
	public ArrayList<String> getSelectedGuids() {
		return this.selectedGuids;
	}

	public Long getCertifierId() {
		return this.certifierId;
	}

	public Integer getCertifierType() {
		return this.certifierType;
	}

	@Override
	public Integer getCategory() {
		return this.category;
	}

	@Override
	public Integer getSubCategory(){
		return this.subCategory;
	}

	public ArrayList<ACCEntitlementAction> getEntitlementActions(){
		return this.entitlementList;
	}
	/**
	 * Empty on the request-JSON path, since only the stored-row path fills it.
	 */
	public ArrayList getActionDetailsList() {
		return accActionIds;
	}

	public Long getStartTime()
	{
		return this.startTime;
	}

	public Long getStartDate() {
		return this.startDate;
	}

	public Long getEndDate() {
		return this.endDate;
	}
	public boolean getIsNever() {
		return this.isNever;
	}
	@Override
	public ArrayList getContainerList() {
		return containerList;
	}
	@Override
	public Long getSchedulerId() {
		return this.schedulerId;
	}
	@Override
	public ArrayList getExcludedContainerList() {
		return exclContainerList;
	}
	@Override
	public Boolean getExcludeChildContainer() {
		// Autoboxes a field that is never assigned here, so the value is false.
		return isExclChildOU;
	}
	@Override
	public Long getInitialTimeForRegenerateReport() {
		return this.initialTimeForRegenerateReport;
	}
	public Integer getObjectType() {
		
		return objetctType;
	}
	public Integer getPriority() {
		return priority;
	}
	public boolean getCommentsOnCertify() {
		return commentsOnCertify;
	}
	public boolean getCommentsOnRevoke() {
		return commentsOnRevoke;
	}
	public boolean getAllowBulkCertification() {
		return allowBulkCertifications;
	}
	public boolean getPreventSelfCertification() {
		return preventSelfCertification;
	}
	public Integer getClosingAction() {
		return closingAction;
	}
	/**
	 * Null unless the object came from request JSON with report selection.
	 */
	public ReportFilterConfig getReportFilterConfig() {
		return reportFilterConfig;
	}
	
	public String getExpiration() {
		return this.expiration;
	}
	
	public ArrayList<String> getSelectedObjectIdList() {
		return selectedObjectIdList;
	}
	public void setSelectedObjectIdList(ArrayList<String> selectedObjectIdList) {
		// Holds the given list itself, with no copy.
		this.selectedObjectIdList = selectedObjectIdList;
	}

}
