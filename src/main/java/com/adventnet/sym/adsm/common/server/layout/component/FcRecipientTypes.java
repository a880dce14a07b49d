/*
 * Holds a recipient-types choice for a layout field as seven Integer flags and moves it between
 * the layout table row, a JSON form and a directory attribute. A flag of 2 counts as chosen in the
 * template and attribute logic and 1 as not chosen. A flag of 0 is left alone by templates and
 * reported by isCustomizedField. The init overloads fill the flags from a given DataObject, from
 * persistence or from JSON. addRow and updateRow write the flags back to the table named by
 * layoutDatatableName, and setAttributesToAD turns them into one comma-separated value.
 * applyTemplate merges another instance's choices and rolls the merge back when it leaves nothing
 * chosen.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FcRecipientTypes extends Component {
	
	/**
	 * Before any init, all types is chosen (2) and each specific flag is not chosen (1). The init
	 * overloads, addRow, updateRow, serializeToJSONObject, isUserChangedValue and the rollback in
	 * setTemplateData each handle all seven flags, so a new flag has to be added to each of them.
	 */
	private Integer allTypes = 2, specificTypes = 1, mailBoxUsers = 1, usersWithExternalMail = 1, resourceMailboxes = 1, contactsWithExternalMail = 1, mailEnabledGroups = 1;
	private boolean defaultValueUserInput = false;
	
	@Override
	public void init(FcLayoutField fcLayoutField) {
		// An empty JSON object makes the two-argument overload load the row from persistence
		// instead of parsing JSON.
		this.init(fcLayoutField, new JSONObject());
	}
	
	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		try {
			// When a DataObject is supplied, the row is looked up in it by LAYOUT_FIELD_ID rather
			// than fetched again. Otherwise control passes to the JSON overload. Any exception is
			// printed, and the flags keep whatever they held.
			if (dataObject != null) {
				super.init(fcLayoutField);
				Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
				// getRow may give null, which init(Row) treats as no data.
				this.init(dataObject.getRow(layoutDatatableName, cri), fcLayoutField);
			} else {
				this.init(fcLayoutField, fcComponentJsonObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		// An empty JSON object is the signal to read from the database. Only the first matching
		// row is used, and an empty result keeps the current flags.
		if (fcComponentJsonObject.length() == 0) {
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
			try {
				DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
				if (!dataObject.isEmpty()) {
					Row r = dataObject.getFirstRow(layoutDatatableName);
					init(r, fcLayoutField);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			this.init(fcComponentJsonObject);
		}
	}
	
	private void init(Row r, FcLayoutField fcLayoutField) {

		// A missing row leaves the defaults or earlier values in place.
		if (r == null) {
			return;
		}
		// Each column is cast to Integer, so the table must hold integer values here. A null
		// column value leaves the flag null.
		allTypes = (Integer) r.get("ALL_TYPES");
		specificTypes = (Integer) r.get("SPECIFIC_TYPES");
		mailBoxUsers = (Integer) r.get("MAILBOX_USERS");
		usersWithExternalMail = (Integer) r.get("USERS_WITH_EXTERNAL_EMAIL");
		resourceMailboxes =  (Integer) r.get("RESOURCE_MAILBOX");
		contactsWithExternalMail = (Integer) r.get("CONTACTS_WITH_EXTERNAL_EMAIL");
		mailEnabledGroups = (Integer) r.get("MAIL_ENABLED_GROUPS");
		logg.log(Level.INFO, "Recipient Types : allTypes-"+allTypes+", specificTypes-"+specificTypes+", mailBoxUsers-"+mailBoxUsers+", usersWithExternalMail-"+usersWithExternalMail+", resourceMailboxes-"+resourceMailboxes+", contactsWithExternalMail-"+contactsWithExternalMail+", mailEnabledGroups-"+mailEnabledGroups);
	}
	
	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// getInt throws on the first absent or non-numeric key. Flags read before it keep
			// their new values, and the rest keep their old ones.
			allTypes = fcComponentJsonObject.getInt("allTypes");
			specificTypes = fcComponentJsonObject.getInt("specificTypes");
			mailBoxUsers = fcComponentJsonObject.getInt("mailBoxUsers");
			usersWithExternalMail = fcComponentJsonObject.getInt("usersWithExternalMail");
			resourceMailboxes = fcComponentJsonObject.getInt("resourceMailboxes");
			contactsWithExternalMail = fcComponentJsonObject.getInt("contactsWithExternalMail");
			mailEnabledGroups = fcComponentJsonObject.getInt("mailEnabledGroups");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		// The new row is keyed by the field row's LAYOUT_FIELD_ID. It is only added to dataObj,
		// and the caller decides when it is persisted.
		Row r = new Row(this.layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("ALL_TYPES", allTypes);
		r.set("SPECIFIC_TYPES", specificTypes);
		r.set("MAILBOX_USERS", mailBoxUsers);
		r.set("USERS_WITH_EXTERNAL_EMAIL", usersWithExternalMail);
		r.set("RESOURCE_MAILBOX", resourceMailboxes);
		r.set("CONTACTS_WITH_EXTERNAL_EMAIL", contactsWithExternalMail);
		r.set("MAIL_ENABLED_GROUPS", mailEnabledGroups);
		
		dataObj.addRow(r);
	}
	
	@Override
	public boolean hasEmptyValue() {
	// No mandatory validation needed
		return false;
	}
	
	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
		// The field is found by FIELD_ID first because the layout table is keyed by
		// LAYOUT_FIELD_ID, which only the FcLayoutFields row carries.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), QueryConstants.EQUAL);
		Row fieldsRow;
		try {
			fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if (fieldsRow == null) {  // Field might have been deleted.
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				
				// The error entry is keyed by field id so the caller can report which field
				// failed.
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}
			cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long)fieldsRow.get("LAYOUT_FIELD_ID"), QueryConstants.EQUAL);
			Row r = dataObj.getRow(layoutDatatableName, cri);
			if (r == null) {	// Row might have been deleted.
				// Unlike a missing field row, a missing layout row returns false without adding an
				// error entry.
				return false;
			}
			r.set("ALL_TYPES", allTypes);
			r.set("SPECIFIC_TYPES", specificTypes);
			r.set("MAILBOX_USERS", mailBoxUsers);
			r.set("USERS_WITH_EXTERNAL_EMAIL", usersWithExternalMail);
			r.set("RESOURCE_MAILBOX", resourceMailboxes);
			r.set("CONTACTS_WITH_EXTERNAL_EMAIL", contactsWithExternalMail);
			r.set("MAIL_ENABLED_GROUPS", mailEnabledGroups);
			
			dataObj.updateRow(r);
			return true;
		} catch (Exception e) {
			// Any exception while reading or updating is printed, and the method reports failure
			// through the false below.
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();

		// Only a template field whose component id is 76 is merged. Any other id leaves the flags
		// unchanged.
		if(componentId == 76) {
			FcRecipientTypes templateC = ((FcRecipientTypes) userDataField.getIComponent());
			// The flags are saved before the merge so setTemplateData can restore them.
			JSONObject templateDataJsonBeforeApplying = this.serializeToJSONObject();
			// Flags holding 0 are skipped, and each other flag becomes 2 when the template has 2
			// and 1 otherwise. For example, own mailBoxUsers 1 with template 2 gives 2, while own
			// 0 with template 2 stays 0.
			if (allTypes != 0) {
				allTypes = (templateC.getAllTypes() == 2) ? 2 : 1;
			}

			if (specificTypes != 0) {
				specificTypes = (templateC.getSpecificTypes() == 2) ? 2 : 1;
			}

			if (mailBoxUsers != 0) {
				mailBoxUsers = (templateC.getMailBoxUsers() == 2) ? 2 : 1;
			}

			if (usersWithExternalMail != 0) {
				usersWithExternalMail = (templateC.getUsersWithExternalMail() == 2) ? 2 : 1;
			}

			if (resourceMailboxes != 0) {
				resourceMailboxes = (templateC.getResourceMailboxes() == 2) ? 2 : 1;
			}

			if (contactsWithExternalMail != 0) {
				contactsWithExternalMail = (templateC.getContactsWithExternalMail() == 2) ? 2 : 1;
			}

			if (mailEnabledGroups != 0) {
				mailEnabledGroups = (templateC.getMailEnabledGroups() == 2) ? 2 : 1;
			}
			
			setTemplateData(templateDataJsonBeforeApplying);
		}
	}
	
	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		FcRecipientTypes toClientC = (FcRecipientTypes) toClientField.getIComponent();
		
		Integer allTypes = toClientC.getAllTypes();
		Integer specificTypes = toClientC.getSpecificTypes();
		Integer mailBoxUsers = toClientC.getMailBoxUsers();
		Integer usersWithExternalMail = toClientC.getUsersWithExternalMail();
		Integer resourceMailboxes = toClientC.getResourceMailboxes();
		Integer contactsWithExternalMail = toClientC.getContactsWithExternalMail();
		Integer mailEnabledGroups = toClientC.getMailEnabledGroups();
		
		// Each pair is compared with compareTo, and a single difference among the seven makes the
		// result true.
		if (allTypes.compareTo(this.allTypes) != 0 || specificTypes.compareTo(this.specificTypes) != 0 || mailBoxUsers.compareTo(this.mailBoxUsers) != 0 || usersWithExternalMail.compareTo(this.usersWithExternalMail) != 0 || resourceMailboxes.compareTo(this.resourceMailboxes) != 0 || contactsWithExternalMail.compareTo(this.contactsWithExternalMail) != 0 || mailEnabledGroups.compareTo(this.mailEnabledGroups) != 0) {
			returnValue = true;
		}
		return returnValue;
	}
	
	@Override
	public boolean isCustomizedField() {
		boolean isCustomized = false;
		// Any single flag at 0 marks the field as customized. The defaults (2 and five 1s) give
		// false.
		if (allTypes == 0 || specificTypes == 0 || mailBoxUsers == 0 || usersWithExternalMail == 0 || resourceMailboxes == 0 || contactsWithExternalMail == 0 || mailEnabledGroups == 0) {
			isCustomized = true;
		}
		return isCustomized;
	}
	
	@Override
	public JSONObject serializeToJSONObject() {
		// The keys match those init(JSONObject) reads, so passing this object back through
		// init(JSONObject) restores all seven flags.
		JSONObject FcRecipientTypesJsonObject = new JSONObject();
		try {
			FcRecipientTypesJsonObject.put("allTypes", allTypes);
			FcRecipientTypesJsonObject.put("specificTypes", specificTypes);
			FcRecipientTypesJsonObject.put("mailBoxUsers", mailBoxUsers);
			FcRecipientTypesJsonObject.put("usersWithExternalMail", usersWithExternalMail);
			FcRecipientTypesJsonObject.put("resourceMailboxes", resourceMailboxes);
			FcRecipientTypesJsonObject.put("contactsWithExternalMail", contactsWithExternalMail);
			FcRecipientTypesJsonObject.put("mailEnabledGroups", mailEnabledGroups);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return FcRecipientTypesJsonObject;
	}
	
	@Override
	public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails) {
		try {
			// Authorization is read from the RECIPIENT_TYPES boolean. A missing or non-boolean
			// value is printed, and setIsAuthorized is not called.
			fcLayoutField.setIsAuthorized(authorizationDetails.getBoolean("RECIPIENT_TYPES"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// Only the first attribute of the field receives the value, so the list must not be empty.
		FcAttributes fcRecipientTypeAttribute = fcAttributesList.get(0);
		String attribValue = "";
		// Specific types are only applied when creating, not when modifying
		if (!isModification && specificTypes == 2) {
			// Names are appended in a fixed order, with a comma only between items. For example,
			// creating with allTypes 1, specificTypes 2, mailBoxUsers 2 and resourceMailboxes 2
			// gives MailboxUsers,Resources.
			if (mailBoxUsers == 2) {
					if (attribValue.equalsIgnoreCase("")) {
						attribValue = "MailboxUsers";
					} else {
						attribValue += ",MailboxUsers";
					}
			}
			if (usersWithExternalMail == 2) {
					if (attribValue.equalsIgnoreCase("")) {
						attribValue = "MailUsers";
					} else {
						attribValue += ",MailUsers";
					}
			}
			if (resourceMailboxes == 2) {
					if(attribValue.equalsIgnoreCase("")) {
						attribValue = "Resources";
					} else {
						attribValue += ",Resources";
					}
			}
			if(contactsWithExternalMail == 2) {
					if(attribValue.equalsIgnoreCase("")) {
						attribValue = "MailContacts";
					} else {
						attribValue += ",MailContacts";
					}
			}
			if(mailEnabledGroups == 2) {
					if(attribValue.equalsIgnoreCase("")) {
						attribValue = "MailGroups";
					} else {
						attribValue += ",MailGroups";
					}
			}
		}
		// Fall back to all recipients when all types is chosen or nothing specific was collected
		if ((!isModification && allTypes == 2) || attribValue.equalsIgnoreCase("")) {
			// On modification the value is still empty at this point, so it is always
			// AllRecipients. On creation, allTypes 2 replaces any specific list.
			attribValue = "AllRecipients";
		}
		fcRecipientTypeAttribute.setAttributeValue(attribValue);
		
	}
	
	/**
	 * The body is empty, so this component adds nothing to prop for audit display.
	 */
	@Override
	public void setValueForAuditDisplay(FcLayoutField fcLayoutField, Properties prop) {

	}
	
	/**
	 * The body is empty, so no flag is set from directory values.
	 */
	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {

	}
	
	public Integer getAllTypes() {
		return allTypes;
	}
	
	public Integer getMailBoxUsers() {
		return mailBoxUsers;
	}
	
	public Integer getUsersWithExternalMail() {
		return usersWithExternalMail;
	}
	
	public Integer getSpecificTypes() {
		return specificTypes;
	}
	
	public Integer getResourceMailboxes() {
		return resourceMailboxes;
	}
	
	public Integer getContactsWithExternalMail() {
		return contactsWithExternalMail;
	}
	
	public Integer getMailEnabledGroups() {
		return mailEnabledGroups;
	}
	
	public void setAllTypes(Integer userValue) {
		allTypes = userValue;
	}
	
	public void setMailBoxUsers(Integer userValue) {
		mailBoxUsers = userValue;
	}
	
	public void setUsersWithExternalMail(Integer userValue) {
		usersWithExternalMail = userValue;
	}
	
	public void setSpecificTypes(Integer userValue) {
		specificTypes = userValue;
	}
	
	public void setResourceMailboxes(Integer userValue) {
		resourceMailboxes = userValue;
	}
	
	/**
	 * The result counts as chosen when allTypes is 2, or when specificTypes is 2 and at least one
	 * of the five kinds is 2. Kinds at 2 are ignored while specificTypes is not 2. For example,
	 * allTypes 1 with specificTypes 2 and all five kinds at 1 is not chosen, so the saved flags
	 * come back.
	 */
	private void setTemplateData(JSONObject templateDataJsonBeforeApplying) {
		boolean selected = false;
		
		if (allTypes == 2) {
			selected = true;
		} else if (specificTypes == 2) {
			if (mailBoxUsers == 2) {
				selected = true;
			}
			if (usersWithExternalMail == 2) {
				selected = true;
			}
			if (resourceMailboxes == 2) {
				selected = true;
			}
			if (contactsWithExternalMail == 2) {
				selected = true;
			}
			if (mailEnabledGroups == 2) {
				selected = true;
			}
		}
		
		try { // If nothing is selected after applying the template, restore the values from before it.
			if(!selected) {
				// The saved object comes from serializeToJSONObject, so its keys are the same
				// seven names.
				allTypes = templateDataJsonBeforeApplying.getInt("allTypes");
				specificTypes = templateDataJsonBeforeApplying.getInt("specificTypes");
				mailBoxUsers = templateDataJsonBeforeApplying.getInt("mailBoxUsers");
				usersWithExternalMail = templateDataJsonBeforeApplying.getInt("usersWithExternalMail");
				resourceMailboxes = templateDataJsonBeforeApplying.getInt("resourceMailboxes");
				contactsWithExternalMail = templateDataJsonBeforeApplying.getInt("contactsWithExternalMail");
				mailEnabledGroups = templateDataJsonBeforeApplying.getInt("mailEnabledGroups");
			}			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
