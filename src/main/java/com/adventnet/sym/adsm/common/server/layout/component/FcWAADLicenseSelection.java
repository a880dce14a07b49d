/*
 * Keeps an Office 365 license selection for one layout field as a JSON array of account SKUs. Each
 * SKU carries IS_SELECTED and IS_AUTHORIZED flags and a ServicePlans array whose entries carry the
 * same flags; alongside it sit an AdmpInput rule value and four boolean options. The array is
 * filled from stored component rows merged with the domain's cached SKU details, or from
 * serialized JSON, CSV cells, a bulk-management table, directory values or a management rule, and
 * it is written back as one table row per service plan. Most methods read and change that one
 * array in place, and the setter and applyTemplate keep the caller's array rather than a copy, so
 * two components can end up sharing the same JSON objects. Static helpers turn CSV license text
 * into rule input after checking it against the cached and permitted SKUs, and turn rule input
 * back into the same text for export.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;

import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcWAADLicenseSelection extends Component {

	/**
	 * Shape relied on throughout: each element is an object with ACCOUNT_SKU_ID and a ServicePlans
	 * array whose items have SERVICE_NAME. SKU and plan objects also carry display values, TYPE on
	 * plans (read by setValuesFromAD), and the IS_SELECTED and IS_AUTHORIZED flags. Several
	 * readers cast IS_SELECTED directly and need it present. The reference is replaced by init and
	 * the setters, while the selection methods change its objects in place.
	 */
	JSONArray accountSKUDetailsList = new JSONArray();
	JSONObject authorizedAccountSKUDetails = new JSONObject();

	/**
	 * Set only by init(JSONObject) and by isUserChangedValue, the latter when the client cleared a
	 * selection that had been sent. While it is true, hasEmptyValue reports false, so an
	 * all-cleared list is still written rather than treated as no value.
	 */
	private boolean defaultValueUserInput = false;
	/**
	 * True when any stored component row had LICENSE_LIMIT_CHECK set, or when the serialized JSON
	 * says so. It is copied onto every row that addRow writes and is exposed through
	 * licenseLimitCheckNeeded.
	 */
	private boolean licenseCheck =  false;
	/**
	 * Set by fillMgmtRuleValue when a rule option is labelled isRemoveAllO365License. It replaces
	 * the display text, and it makes removeValues clear every plan when this component is passed
	 * as the argument.
	 */
	private boolean removeAllLicences = false;
	/**
	 * Set by fillMgmtRuleValue from an option labelled appendValue whose value is "true". While it
	 * is set, the previously selected plans are merged into the new rule value instead of being
	 * replaced.
	 */
	private boolean appendValue = false;

	/**
	 * Rule value. It is serialized as a JSON string under the "value" key and rebuilt from the
	 * rule JSON in fillMgmtRuleValue.
	 */
	private AdmpInput admpInput = new AdmpInput();
	
	/**
	 * Always passes an empty JSON object, so only the base init runs, the message is logged and
	 * the list stays an empty array.
	 */
	@Override
	public void init(FcLayoutField fcLayoutField) {
		init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		// An empty object carries no saved state, so the fields keep their defaults.
		if(fcComponentJsonObject.length() == 0) {
			logg.log(Level.INFO, "Some error occurred with Office 365 License Selection.. ");
		}else {
			init(fcComponentJsonObject);
		}
	}
	
	/**
	 * With no DataObject the JSON path is used. Otherwise a non-empty JSON object wins over the
	 * stored rows. Only an empty one makes the method rebuild the list from this field's component
	 * rows and the SKU details cached for the field's domain.
	 */
	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		if(dataObject == null) {
			init(fcLayoutField, fcComponentJsonObject);
		}else {
			super.init(fcLayoutField);
			if(fcComponentJsonObject.length() == 0) {
				// Selects the component rows whose LAYOUT_FIELD_ID is this field's id.
				Criteria cri = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(),0);
				try{
					// Both maps are keyed by ACCOUNT_SKU_ID. The first collects plans whose row
					// has IS_SELECTED set; the second collects every plan that has a row at all,
					// because addRow writes a row for each plan, selected or not. For rows
					// (S1,P1,true) and (S1,P2,false) they become {S1:[P1]} and {S1:[P1,P2]}.
					Hashtable<String,ArrayList<String>> selectedLicenses = new Hashtable<String,ArrayList<String>>();
					Hashtable<String,ArrayList<String>> authorizedLicenses = new Hashtable<String,ArrayList<String>>();
					// With no rows at all, every SKU and plan below is marked authorized.
					boolean skipAuthorizationCheck = dataObject.isEmpty();
					Iterator it = dataObject.getRows(layoutDatatableName, cri);
					while (it.hasNext()) {
						Row r = (Row) it.next();
						String skuSelected = (String) r.get("ACCOUNT_SKU_ID");
						String servicePlan = (String) r.get("VALUE");
						// The flag and IS_SELECTED are unboxed directly, so a row with either
						// value null throws and the catch below ends the rebuild.
						if((Boolean)r.get("LICENSE_LIMIT_CHECK")){
						    licenseCheck = true;
						}
						// Rows with an empty SKU id or plan name are the placeholder that addRow
						// writes when the list had no plans; they carry no selection.
						if((skuSelected.equals("") != true) && (servicePlan.equals("") != true)) {
							if((Boolean) r.get("IS_SELECTED")) {
								ArrayList<String> servicePlans = new ArrayList<String>();
								if((selectedLicenses.get(skuSelected)) != null) {
									servicePlans = selectedLicenses.get(skuSelected);
								}
								servicePlans.add(servicePlan);
								selectedLicenses.put(skuSelected, servicePlans);
							}
							ArrayList<String> authorizedServicePlans = new ArrayList<String>();
							if((authorizedLicenses.get(skuSelected)) != null) {
								authorizedServicePlans = authorizedLicenses.get(skuSelected);
							}
							authorizedServicePlans.add(servicePlan);
							authorizedLicenses.put(skuSelected, authorizedServicePlans);
						}
					}
					// Holds only SKUs with at least one selected plan.
					Set<String> skuSet = selectedLicenses.keySet();
					// Properties.clone is shallow, so the SKU_DETAILS array inside is still the
					// cached one. The re-parse below makes a private copy before any put.
					Properties props = (Properties)DomainInfoCache.getInstance().getO356AccountProperties(fcLayoutField.getDomainName()).clone();
					// Without cached SKU_DETAILS the list stays the default empty array.
					if((props.isEmpty() != true) && props.containsKey("SKU_DETAILS")) {
						JSONArray accountSKUDetailsList1 = (JSONArray)props.get("SKU_DETAILS");
						String waadTenantId = (String)props.get("O365_TENANT");
						// Parsing the text form gives new JSON objects, so the flags and display
						// values added below do not alter the cached details.
						this.accountSKUDetailsList = new JSONArray(accountSKUDetailsList1.toString());
						AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
						for(int ind1=0;ind1<this.accountSKUDetailsList.length();ind1++) {
							JSONObject accountSKUDet = (JSONObject)this.accountSKUDetailsList.get(ind1);
							String skuId = (String)accountSKUDet.get("ACCOUNT_SKU_ID");
							// Null when no stored row names this SKU.
							ArrayList authorizedServices = authorizedLicenses.get(skuId);

							// Display texts come from the field's resource bundle, looked up with
							// keys that O365MgmtHandler derives from the SKU id and plan name.
							accountSKUDet.put("ACCOUNT_SKU_DISP_VAL", rb.getString(O365MgmtHandler.getDispNameForWAADAccountSKU(skuId)));
				            accountSKUDet.put("LICENSE_COUNT_TEXT", O365MgmtHandler.getLicenseAvailabilityText(skuId, rb, waadTenantId));

							// Only true is written here. Unselected SKUs and plans keep whatever
							// IS_SELECTED the cached details carried, if any.
							if(skuSet.contains(skuId)) {
								accountSKUDet.put("IS_SELECTED", true);
							}
							// A SKU counts as authorized when any of its plans had a stored row,
							// or when there were no rows at all.
							if(authorizedServices != null || skipAuthorizationCheck) {
				                accountSKUDet.put("IS_AUTHORIZED", true);
				            }
							JSONArray servPlanList = (JSONArray)accountSKUDet.get("ServicePlans");
							ArrayList<String> servicePlans = selectedLicenses.get(skuId);
							for(int ind2=0;ind2<servPlanList.length();ind2++) {
								JSONObject servPlanDet = (JSONObject)servPlanList.get(ind2);
								String servicePlan = (String)servPlanDet.get("SERVICE_NAME");
								servPlanDet.put("SERVICE_NAME_DISP_VAL",rb.getString(O365MgmtHandler.getDisplayNameForWAADServicePlan(servicePlan)));
								if(servicePlans != null && servicePlans.contains(servicePlan)) {
									servPlanDet.put("IS_SELECTED", true);
								}
								// A plan is authorized only if its own name was stored for this
								// SKU, or when the authorization check is skipped.
								if((authorizedServices != null && authorizedServices.contains(servicePlan)) || skipAuthorizationCheck) {
									servPlanDet.put("IS_AUTHORIZED", true);
								}
							}

						}
					}
				}catch(Exception ex){
					// Failures are only printed, so the list may be left partly annotated.
					ex.printStackTrace();
				}
			}else {
				init(fcComponentJsonObject);
			}
		}
	}
	
	/**
	 * Reads back what serializeToJSONObject writes. The accountSKUDetailsList key is required: if
	 * it is absent, the JSONException is printed and the option flags after it are not read. Each
	 * flag is optional and keeps its current value when missing.
	 */
	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
		    if(fcComponentJsonObject.has("value")) {
	            // The rule value is stored as a JSON string rather than a nested object, so it is
	            // parsed a second time here.
	            String admpInputStr = fcComponentJsonObject.getString("value");
	            JSONObject admpInputJSON = new JSONObject(admpInputStr);
	            admpInput = new AdmpInput(admpInputJSON);
	        }
		    // Re-parsing from text keeps the component from sharing the caller's array.
		    this.accountSKUDetailsList = new JSONArray(fcComponentJsonObject.get("accountSKUDetailsList").toString());
		    if(fcComponentJsonObject.has("defaultValueUserInput")) {
				this.defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
			if(fcComponentJsonObject.has("licenseCheck")) {
                this.licenseCheck = fcComponentJsonObject.getBoolean("licenseCheck");
            }
		    if(fcComponentJsonObject.has("removeAllLicences")) {
		        this.removeAllLicences = fcComponentJsonObject.getBoolean("removeAllLicences");
		    }
			if(fcComponentJsonObject.has("appendValue")) {
                this.appendValue = fcComponentJsonObject.getBoolean("appendValue");
            }
	    }
	    catch (JSONException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Writes the rule value as a string, the live SKU array (not a copy) and the four flags, under
	 * the keys that init(JSONObject) reads.
	 */
	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject fcSingleLineJsonObject = new JSONObject();
		try {
		    fcSingleLineJsonObject.put("value", admpInput.serializeToJsonObject().toString());
		    fcSingleLineJsonObject.put("accountSKUDetailsList", this.accountSKUDetailsList);
			fcSingleLineJsonObject.put("defaultValueUserInput", this.defaultValueUserInput);
            fcSingleLineJsonObject.put("licenseCheck", this.licenseCheck);
            fcSingleLineJsonObject.put("removeAllLicences", this.removeAllLicences);
            fcSingleLineJsonObject.put("appendValue", this.appendValue);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
		return fcSingleLineJsonObject;
	}

	/**
	 * Writes one row per service plan of every SKU, selected or not, recording the plan's
	 * IS_SELECTED and the licenseCheck flag. init with a DataObject later treats every stored plan
	 * as authorized and the flagged ones as selected. Each plan must carry IS_SELECTED, since the
	 * value is fetched with get; an error stops the loop and is only printed.
	 */
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		try {
			boolean isLicenseSelected = false;
			for(int ind1=0;ind1<accountSKUDetailsList.length();ind1++) {
				JSONObject accountSKUDet = (JSONObject)accountSKUDetailsList.get(ind1);
				String skuId = (String)accountSKUDet.get("ACCOUNT_SKU_ID");
				JSONArray servPlanList = (JSONArray)accountSKUDet.get("ServicePlans");
				for(int ind2=0;ind2<servPlanList.length();ind2++) {
					// Set for every plan seen, so it means that some plan row was written, not
					// that a plan is selected.
					isLicenseSelected = true;
					JSONObject servPlanDet = (JSONObject)servPlanList.get(ind2);
					String service = (String)servPlanDet.get("SERVICE_NAME");
					Row r = new Row(layoutDatatableName);
					r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
					r.set("ACCOUNT_SKU_ID", accountSKUDet.get("ACCOUNT_SKU_ID"));
					r.set("VALUE", service);
					r.set("IS_SELECTED", (Boolean)servPlanDet.get("IS_SELECTED"));
					r.set("LICENSE_LIMIT_CHECK",this.licenseCheck);
					dataObj.addRow(r);
				}
			}
			// When no SKU had plans, a placeholder row with empty SKU and value keeps the field
			// represented; init skips it when reading back.
			if(!isLicenseSelected) {
				Row r = new Row(layoutDatatableName);
				r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
				r.set("ACCOUNT_SKU_ID", "");
				r.set("VALUE", "");
				r.set("LICENSE_LIMIT_CHECK",this.licenseCheck);
				dataObj.addRow(r);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces this field's component rows. It finds the field row by FIELD_ID, keeps the
	 * LICENSE_LIMIT_CHECK value already stored, deletes the old rows and writes the same per-plan
	 * rows as addRow. If the field row is missing, a FIELD_UNAVAILABILITY entry is put into
	 * errorHandler under the field id. Returns false on every path.
	 */
	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long,JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields","FIELD_ID"),fcLayoutField.getFieldId(),0);
		try {
		    Row fieldsRow = dataObj.getRow("FcLayoutFields",cri);
		    // Local copy shadowing the field: the stored flag, not this component's, goes onto the
		    // new rows. It stays false when no component row exists.
		    boolean licenseCheck = false;
		    if(fieldsRow != null) {
                cri = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),((Long)fieldsRow.get("LAYOUT_FIELD_ID")),0);
                // Only one matching row is read, and its flag is applied to all the rows written
                // below.
                Row componentRow = dataObj.getRow(layoutDatatableName,cri);
                if(componentRow != null) {
                    licenseCheck = (Boolean)componentRow.get("LICENSE_LIMIT_CHECK");
                }
                // Deleting first means plans no longer in the list leave no rows behind.
                dataObj.deleteRows(layoutDatatableName, cri);

                boolean isLicenseSelected = false;
                for(int ind1=0;ind1<accountSKUDetailsList.length();ind1++) {
                    JSONObject accountSKUDet = (JSONObject)accountSKUDetailsList.get(ind1);
                    JSONArray servPlanList = (JSONArray)accountSKUDet.get("ServicePlans");
                    for(int ind2=0;ind2<servPlanList.length();ind2++) {
                        isLicenseSelected = true;
                        JSONObject servPlanDet = (JSONObject)servPlanList.get(ind2);
                        Row r = new Row(layoutDatatableName);
                        r.set("LAYOUT_FIELD_ID", fieldsRow.get("LAYOUT_FIELD_ID"));
                        r.set("ACCOUNT_SKU_ID", accountSKUDet.get("ACCOUNT_SKU_ID"));
                        r.set("VALUE", servPlanDet.get("SERVICE_NAME"));
                        r.set("LICENSE_LIMIT_CHECK",licenseCheck);
                        r.set("IS_SELECTED", (Boolean)servPlanDet.get("IS_SELECTED"));
                        dataObj.addRow(r);
                    }
                }
                if(!isLicenseSelected) {
                    Row r = new Row(layoutDatatableName);
                    r.set("LAYOUT_FIELD_ID", fieldsRow.get("LAYOUT_FIELD_ID"));
                    r.set("ACCOUNT_SKU_ID", "");
                    r.set("VALUE", "");
                    r.set("LICENSE_LIMIT_CHECK",licenseCheck);
                    dataObj.addRow(r);
                }
            }else {
	            JSONObject json = new JSONObject();
	            json.put("SEVERITY", "FIELD_UNAVAILABILITY");
	            json.put("MESSAGE", "FIELD_UNAVAILABILITY");
	            errorHandler.put(fcLayoutField.getFieldId(), json);
	        }
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Reports whether this client-side value differs from the value sent to the client, using the
	 * equals overload below. As a side effect, when the sent list had a selected SKU and this one
	 * has none, defaultValueUserInput is set. The cleared selection is then saved instead of being
	 * read as empty.
	 */
	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		FcWAADLicenseSelection toClientC = (FcWAADLicenseSelection)toClientField.getIComponent();
		JSONArray toClientValue = toClientC.getAccountSKUDetailsList();
		JSONArray fromClientValue = this.getAccountSKUDetailsList();
		returnValue = !this.equals(toClientC);
		if(!isSKUSelectionEmpty(toClientValue) && isSKUSelectionEmpty(fromClientValue)) {
			this.defaultValueUserInput = true;
		}
		return returnValue;
	}

	/**
	 * Overload, not Object.equals. It returns true when every SKU and plan in this list appears in
	 * o's list with the same IS_SELECTED value. Entries present only in o are not checked, so the
	 * test runs one way. SKU keys are the trimmed SKU id; plan keys are the SKU id followed
	 * directly by the plan name, so SKU_A and PLAN_X give SKU_APLAN_X. A missing IS_SELECTED makes
	 * getBoolean throw, and the method then returns false.
	 */
	public boolean equals(FcWAADLicenseSelection o) {
		try{
			JSONArray toClientValue = o.getAccountSKUDetailsList();
			JSONArray fromClientValue = this.getAccountSKUDetailsList();

			HashMap<String, Boolean> licSelectionMapping = new HashMap<String, Boolean>();
			for(int i=0;i<toClientValue.length();i++){
				JSONObject toClientValuei = toClientValue.getJSONObject(i);
				String licName =  toClientValuei.getString("ACCOUNT_SKU_ID").trim();
				licSelectionMapping.put(licName, toClientValuei.getBoolean("IS_SELECTED"));
				JSONArray toClientValueService = toClientValuei.getJSONArray("ServicePlans");
				for(int j=0;j<toClientValueService.length();j++){
					JSONObject toClientValueServicej = toClientValueService.getJSONObject(j);
					String serviceName = toClientValueServicej.getString("SERVICE_NAME").trim();
					licSelectionMapping.put(licName+serviceName, toClientValueServicej.getBoolean("IS_SELECTED"));
				}
			}
			for(int i=0;i<fromClientValue.length();i++){
				JSONObject fromClientValuei = fromClientValue.getJSONObject(i);
				String licName =  fromClientValuei.getString("ACCOUNT_SKU_ID").trim();
				Boolean toClientLicSelectionStatus = licSelectionMapping.get(licName);
				// A SKU missing from o, or one with a different flag, ends the comparison.
				if(toClientLicSelectionStatus == null || !toClientLicSelectionStatus.equals(fromClientValuei.getBoolean("IS_SELECTED"))){
					return false;
				}
				JSONArray fromClientValueService = fromClientValuei.getJSONArray("ServicePlans");
				for(int j=0;j<fromClientValueService.length();j++){
					JSONObject fromClientValueServicej = fromClientValueService.getJSONObject(j);
					String serviceName = fromClientValueServicej.getString("SERVICE_NAME").trim();
					Boolean toClientServiceSelectionStatus = licSelectionMapping.get(licName+serviceName);
					if(toClientServiceSelectionStatus == null || !toClientServiceSelectionStatus.equals(fromClientValueServicej.getBoolean("IS_SELECTED"))){
						return false;
					}
				}
			}
			return true;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds HTML for the rule list: each selected SKU as a bold display name followed by its
	 * selected plans' display names, with SKUs separated by <br>. For SKU A with P1 and P2
	 * selected the result is <b>SKU A : </b>P1, P2. Returns the fixed remove-all text when
	 * removeAllLicences is set, and the no-license text when nothing was added.
	 */
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
	    if(removeAllLicences) {
            return rb.getString("admp.mgmt.fc_layout.common.text_remove_o365_assign_licenses");
        }
	    String returnVal = "";
		try {
			for(int ind1=0;ind1<accountSKUDetailsList.length();ind1++) {
				JSONObject accountSKUDet = (JSONObject)accountSKUDetailsList.get(ind1);
				// IS_SELECTED is cast from get, so a SKU without the key throws; the catch keeps
				// the text built so far.
				if((Boolean)accountSKUDet.get("IS_SELECTED")) {
					JSONArray servPlanList = (JSONArray)accountSKUDet.get("ServicePlans");
					if(!returnVal.equals("")) {
						returnVal = returnVal+"<br>";
					}
					returnVal = returnVal+"<b>"+accountSKUDet.get("ACCOUNT_SKU_DISP_VAL")+" : </b>";
					for(int ind2=0;ind2<servPlanList.length();ind2++) {
						JSONObject servPlanDet = (JSONObject)servPlanList.get(ind2);
						if((Boolean)servPlanDet.get("IS_SELECTED")) {
							// Right after the bold header the text ends with >, so the first plan
							// gets no leading comma.
							if(!returnVal.endsWith(">")) {
								returnVal = returnVal+", ";
							}
							returnVal = returnVal+servPlanDet.get("SERVICE_NAME_DISP_VAL");
						}
					}
				}
			}

		}catch(Exception e) {
			e.printStackTrace();
		}
		return (returnVal.equals("") ? rb.getString("admp.mgmt.fc_layout.component_txt.no_license_selected") : returnVal);
	}
	
	/**
	 * Adds a line showing the appendValue flag, except when the base text is one of the two fixed
	 * messages. That case is detected by comparing the resolved strings.
	 */
	@Override
    public String getRuleFieldListDisplayValueWithAppend(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        String returnVal = this.getRuleFieldListDisplayValue(rb, canAddHelpTxt);
        boolean addAppendText = true;
        
        if(returnVal.equals(rb.getString("admp.mgmt.fc_layout.common.text_remove_o365_assign_licenses")) 
        		|| returnVal.equals(rb.getString("admp.mgmt.fc_layout.component_txt.no_license_selected"))) {
        	addAppendText = false;
        }
        if(addAppendText) {
        	returnVal = returnVal + "<br><strong>"+rb.getString("admp.mgmt.user_mgmt.csv_mod_users.append_values")+" : </strong>"+this.appendValue;
        }
        return returnVal;
    }
	
	/**
	 * Takes the user field's array itself, not a copy, so later in-place changes to either
	 * component's selection show in both. A null array leaves the current one in place.
	 */
	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		FcWAADLicenseSelection userC = (FcWAADLicenseSelection)userDataField.getIComponent();
		JSONArray userValue = userC.getAccountSKUDetailsList();
		logg.log(Level.INFO," APply Template User field update over the template value "+userValue);
		this.setAccountSKUDetailsList(userValue);
	}

	/**
	 * appendToAD becomes true only when configProps has overrideTemplateConfig true and
	 * appendValues true. Both values are unboxed directly, so a missing key throws and is printed.
	 */
	@Override
	public void mergeADValues(FcLayoutField adDataField, FcLayoutField userDataField, Properties configProps) {
		try {
			boolean appendToAD = false;
			if(configProps != null) {
				boolean overrideTemplateConfig = (Boolean)configProps.get("overrideTemplateConfig");
				if(overrideTemplateConfig) {
					appendToAD = (Boolean)configProps.get("appendValues");
				}
			}
			if(appendToAD) {
				FcWAADLicenseSelection iComponent = (FcWAADLicenseSelection)adDataField.getIComponent();

			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delegates with no configuration, so no CSV column filtering applies.
	 */
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		setAttributesToAD(fcLayoutField,isModification,null);
	}
	
	/**
	 * Writes only into the first attribute of the field. For a new object whose selection
	 * hasEmptyValue reports as empty, the attribute gets null; otherwise it gets the live SKU
	 * array. With configProps, an attribute whose LDAP name is a CSV column but not among the
	 * selected columns is passed to dontUpdateAttributeInAD; both lists are expected in
	 * configProps.
	 */
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		if(!isModification && hasEmptyValue()){
			fcAttribute.setAttributeValue(null);
		}
		else{
			fcAttribute.setAttributeValue(getAccountSKUDetailsList());
		}
		if(configProps != null){
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames =  (ArrayList)configProps.get("csvLdapNames");
			ArrayList selectedLdapNames =  (ArrayList)configProps.get("selectedLdapNames");
			if(csvLdapNames.contains(ldapName)) {
				if(!selectedLdapNames.contains(ldapName)) {
					dontUpdateAttributeInAD(fcAttribute);
				}
			}
		}
	}

	/**
	 * Fills the first attribute for bulk display. It uses the user field's first attribute value
	 * when that value is set, otherwise this selection as readable text.
	 */
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, FcLayoutField userLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcWAADLicenseAttrib = fcAttributesList.get(0);
		if(userLayoutField != null) {
			ArrayList<FcAttributes> userDataFcAttributesList = userLayoutField.getFcAttributeList();
			FcAttributes userDataFcAttribute = userDataFcAttributesList.get(0);
			if(userDataFcAttribute.getAttribValue() == null) {
				fcWAADLicenseAttrib.setAttributeValue(getSelectedLicenseAsReadableString());
			}else {
				fcWAADLicenseAttrib.setAttributeValue(userDataFcAttribute.getAttribValue());
			}
		}else {
			fcWAADLicenseAttrib.setAttributeValue(getSelectedLicenseAsReadableString());
		}
	}

	/**
	 * Sets the first attribute to null when hasEmptyValue reports an empty selection, otherwise to
	 * the readable text of the selected SKUs.
	 */
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcWAADLicenseAttrib = fcAttributesList.get(0);
		
		boolean showInUI = false;
		if(prop.get("csvLdapNames") != null){
			ArrayList csvLdapNames =  (ArrayList)prop.get("csvLdapNames");
			if(csvLdapNames.contains(fcWAADLicenseAttrib.getAttribLdapName())) {
				if(!(fcLayoutField.getIsHidden() || fcLayoutField.getIsReadOnly())){
					showInUI = true;
				}
			}
		}
		if(hasEmptyValue()){
			fcWAADLicenseAttrib.setAttributeValue(null);
		}else{
			fcWAADLicenseAttrib.setAttributeValue(getSelectedLicenseAsReadableString());
		}
	}

	/**
	 * Joins the display names of selected SKUs with commas. For a SKU where only some plans are
	 * selected, it appends the selected plan names in ArrayList's bracket form. A SKU with three
	 * plans, two selected, gives SKU A[Plan X, Plan Y]; with all three selected it gives SKU A.
	 * Returns null when no SKU is selected.
	 */
	private String getSelectedLicenseAsReadableString() {
	    String returnStr = "";
	    try {
	        for(int ind1=0;ind1<accountSKUDetailsList.length();ind1++) {
                JSONObject accountSKUDet = (JSONObject)accountSKUDetailsList.get(ind1);
                if(accountSKUDet.has("IS_SELECTED") && accountSKUDet.getBoolean("IS_SELECTED")) {
                    if(returnStr.length() > 0) {
                        returnStr = returnStr+", ";
                    }
                    returnStr = returnStr+accountSKUDet.getString("ACCOUNT_SKU_DISP_VAL");
                    JSONArray servicePlanDetails = (JSONArray) accountSKUDet.get("ServicePlans");

                    ArrayList selectedServPlanList = new ArrayList();
                    for(int ind2=0;ind2<servicePlanDetails.length();ind2++) {
                        JSONObject servPlanDet = (JSONObject)servicePlanDetails.get(ind2);
                        if(servPlanDet.has("IS_SELECTED") && servPlanDet.getBoolean("IS_SELECTED")) {
                            selectedServPlanList.add(servPlanDet.getString("SERVICE_NAME_DISP_VAL"));
                        }
                    }
                    if(selectedServPlanList.size() != servicePlanDetails.length()) {
                        returnStr = returnStr+selectedServPlanList.toString();
                    }
                }
            }
	    }catch(Exception ex) {
	        ex.printStackTrace();
	    }
	    return (returnStr.equals("") ? null : returnStr);
	}

	/**
	 * Handles the CSV column whose header matches the first attribute's LDAP name, ignoring case.
	 * It clears every selection, then selects the SKUs and plans named in the cell. An entry
	 * without a comma selects a SKU with all its plans; an entry with commas is a SKU followed by
	 * plan names, matched without case. Entries naming unknown SKUs are skipped silently. Returns
	 * true, and records the header, once a matching column is processed with a non-empty SKU list.
	 */
	@Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception{
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        String domainName = (String)prop.get("domainName");
        for(int i=0;i<headerVector.size();i++) {
            String headerLdapName = headerVector.get(i).toString();
            if(ldapName.equalsIgnoreCase(headerLdapName)) {
                // Resetting first means the cell replaces the template's selection instead of
                // adding to it.
                resetAccountSKUDetailsList();
                if(accountSKUDetailsList != null && accountSKUDetailsList.length() > 0) {
                	String tenantName = getTenentNameFromAccSKUDetailsList(accountSKUDetailsList);
                    String value = valueVector.get(i).toString();
                    String multiValuesArray[] = FcLayoutUtil.getMultiValuesFromCSV(value);
                    for(String licenseVal:multiValuesArray) {
                        boolean selectAll = false;
                        String selectedSkuId ="";
                        ArrayList selectedPlanList = new ArrayList();
                        licenseVal = licenseVal.trim();
                        if(licenseVal.length() == 0){
                            continue;
                        }
                        // Worked case with tenant t1: the entry SKU_A,PLAN_X,PLAN_Y keeps the text
                        // after the last colon, splits it into SKU_A plus plans, becomes t1:SKU_A
                        // and selects plan_x and plan_y.
                        int lastIndex = licenseVal.lastIndexOf(",");
                        if(lastIndex == -1) {
                        	selectedSkuId = getTenentAppendedselectedSkuId(licenseVal, tenantName);
                            selectAll = true;
                        }else {
                        	licenseVal = licenseVal.substring(licenseVal.lastIndexOf(":")+1, licenseVal.length());
                            String multiValuesArray1[] = licenseVal.split(",");
                            selectedSkuId = multiValuesArray1[0].trim();
                            // The tenant prefix is added only when the tenant text is longer than
                            // one character.
                            if(selectedSkuId.indexOf(":") == -1 && tenantName.length() > 1) {
                            	selectedSkuId = tenantName + ":" + selectedSkuId;
                            }
                            selectedPlanList = getSelectedPlanList(multiValuesArray1);
                        }
                        for(int ind1=0;ind1<accountSKUDetailsList.length();ind1++) {
                            JSONObject accountSKUDet = (JSONObject)accountSKUDetailsList.get(ind1);
                            String skuId = (String)accountSKUDet.get("ACCOUNT_SKU_ID");
                            if(skuId.equalsIgnoreCase(selectedSkuId.trim())) {
                                accountSKUDet.put("IS_SELECTED", true);
                                JSONArray servPlanList = (JSONArray)accountSKUDet.get("ServicePlans");
                                for (int ind2 = 0; ind2 < servPlanList.length(); ind2++) {
                                    JSONObject servPlanDet = (JSONObject) servPlanList.get(ind2);
                                    String servicePlan = (String) servPlanDet.get("SERVICE_NAME");
                                    // Plan names from the cell are already lower-cased by
                                    // getSelectedPlanList, so only the stored name is lowered
                                    // here.
                                    if(selectedPlanList.contains(servicePlan.toLowerCase())|| selectAll){	
                                    	servPlanDet.put("IS_SELECTED", true);
                                    }
                                }
                            }
                        }
                    }
                    filledheaders.add(headerLdapName);
                    isFilled = true;
                }
            }
        }
        return isFilled;
    }

      /**
       * Drops everything up to the last colon. Because the remainder never contains a colon, the
       * given tenant is prefixed whenever it is longer than one character. other:SKU_A with tenant
       * t1 gives t1:SKU_A; with an empty tenant it gives SKU_A.
       */
      public static String getTenentAppendedselectedSkuId(String licenseVal, String tenantName) {
    	String selectedSkuId = licenseVal;
    	selectedSkuId = selectedSkuId.substring(selectedSkuId.lastIndexOf(":")+1, selectedSkuId.length());
    	if(selectedSkuId.indexOf(":") == -1 && tenantName.length() > 1) {
    		selectedSkuId = tenantName + ":" + selectedSkuId;
        }
		return selectedSkuId;
	}

	/**
	 * Skips the first token, which is the SKU id. It drops null tokens and tokens of one character
	 * or less, measured before trimming; the rest are trimmed and lower-cased. For the tokens
	 * SKU_A, PLAN_X and x it returns [plan_x].
	 */
	public static ArrayList getSelectedPlanList(String[] multiValuesArray1) {
		ArrayList selectedPlanList = new ArrayList();
		for(int k=1; k<multiValuesArray1.length; k++) {
			String s = multiValuesArray1[k];
			if(s != null && s.length() > 1) {
				selectedPlanList.add(s.trim().toLowerCase());
			}
		}
		return selectedPlanList;
	}

	/**
	 * Returns the text before the last colon of the first element's ACCOUNT_SKU_ID, or an empty
	 * string when that id has no colon; t1:SKU_A gives t1. The array must be non-empty, since
	 * get(0) throws otherwise, and only the first element is consulted.
	 */
	public static String getTenentNameFromAccSKUDetailsList(JSONArray accountSKUDetailsList){
		JSONObject accountSKUDet1 = (JSONObject)accountSKUDetailsList.get(0);
        String skuId1 = (String)accountSKUDet1.get("ACCOUNT_SKU_ID");
        if(skuId1.indexOf(":") != -1) {
        	return skuId1.substring(0, skuId1.lastIndexOf(":"));
        }
		return "";
	}

	/**
	 * For non-custom fields, stores the whole SKU array as JSON text in the first attribute's
	 * column of the bulk layout table row for this object index. The row is created and added when
	 * none exists. The write happens for the userDataId index type, or else when some
	 * FcBulkUserSelectedIamAppVals row has IAMAPP_ID 3. An empty list still serializes as [] and
	 * is stored.
	 */
	@Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException{
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        if(!fcLayoutField.getIsCustomField()){
            String accountSKUDetJsonStr = (getAccountSKUDetailsList()).toString();
            // The iterator is only walked when the index type is not userDataId.
            Iterator objIndexIt = dataObj.getRows("FcBulkUserSelectedIamAppVals");
            Boolean fillData = false;
            if(objectIndexType == FcExecuteActionConstants.userDataId) {
            	fillData = true;
            }else {
	            while(objIndexIt.hasNext()){
	                Row objIndexRow = (Row)objIndexIt.next();
	                Integer iamAppId = (Integer)objIndexRow.get("IAMAPP_ID");
	                if(iamAppId == 3) {
	                	fillData = true;
	                }
	            }
            }
            if(accountSKUDetJsonStr != null  && !accountSKUDetJsonStr.equals("") && fillData){
                String bulkLayoutTableName = fcAttribute.getBulkLayoutTableName();
                if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
                    Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
                    if(row == null){
                        row = new Row(bulkLayoutTableName);
                        row.set("OBJECT_INDEX_ID", objectIndexId);
                        row.set("OBJECT_INDEX_TYPE", objectIndexType);
                        dataObj.addRow(row);
                    }
					row.set(fcAttribute.getAttribColumnName(), accountSKUDetJsonStr);
                    dataObj.updateRow(row);
                }
            }
        }
    }

	/**
	 * Reads the first row of the bulk layout table and replaces the list with the JSON array
	 * stored in the attribute's column, or with an empty array when the column is null. Returns
	 * true only when the column holds a value. If that text fails to parse, the error is printed,
	 * the list is unchanged and true is still returned.
	 */
	@Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException{
        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String bulkLayoutTableName = fcAttribute.getBulkLayoutTableName();
        if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty()
                && dataObj.containsTable(bulkLayoutTableName)){
            Row row = dataObj.getFirstRow(bulkLayoutTableName);
            if(row != null){
                if(row.get(fcAttribute.getAttribColumnName()) != null){
                    hasValue = true;
                }
                try{
					String accountSKUDetJsonStr = (String)row.get(fcAttribute.getAttribColumnName());
					if(accountSKUDetJsonStr == null){
						setAccountSKUDetailsList(new JSONArray());
					}else{
						setAccountSKUDetailsList(new JSONArray(accountSKUDetJsonStr));
					}
				}catch(JSONException ex){
					ex.printStackTrace();
				}
            }
        }
        return hasValue;
    }
	
	/**
	 * Reports an empty value only for a non-empty list with no SKU marked selected, and never
	 * after the user explicitly cleared the selection. An empty or null list counts as not empty.
	 */
	@Override
	public boolean hasEmptyValue() {
		if(accountSKUDetailsList != null && accountSKUDetailsList.length()>0 && !this.defaultValueUserInput){
			return isSKUSelectionEmpty(accountSKUDetailsList);
        }
        return false;
	}
	/**
	 * Checks SKU-level flags only: a SKU without IS_SELECTED counts as unselected, and plan flags
	 * are ignored. A read failure also yields true.
	 */
	private boolean isSKUSelectionEmpty(JSONArray accountSKUList) {
		try{
			for(int indx1=0; indx1<accountSKUList.length();indx1++){
				JSONObject accountSKUDet = (JSONObject)accountSKUList.get(indx1);
				if(accountSKUDet.has("IS_SELECTED") && accountSKUDet.getBoolean("IS_SELECTED")) {
				return false;
				}
			}
			return true;
		}catch(JSONException ex) {
			ex.printStackTrace();
		}
		return true;
	}

    /**
     * Returns the live array, not a copy.
     */
    @Override
    public Object getValueForValidation() {
        return this.accountSKUDetailsList;
    }
	
	/**
	 * Expects valuesList to map Licenses to a list of Properties, each mapping a SKU id to the
	 * plan names assigned in the directory. The directory value is built on a deep copy with all
	 * selections cleared and stored on a clone of the field in adDataContainer. When showADValue
	 * is set, the same marking is applied to another copy without clearing, so the component shows
	 * the union of its own selection and the directory's. With S1/P1 selected here and S2:[P3] in
	 * the directory, the stored field selects S2 only; the shown list selects both.
	 */
	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField,FcFormDataContainer adDataContainer, Properties valuesList,Properties prop, boolean showADValue) {
		try{
		    if(!valuesList.containsKey("Licenses")) {
		        return ;
		    }
		    ArrayList valueList = (ArrayList) valuesList.get("Licenses");
			// The deep copy keeps the reset below from clearing this component's own flags.
			JSONArray adLicenseDetailsList = this.clone(accountSKUDetailsList);
			adLicenseDetailsList = this.resetAccountSKUDetailsList(adLicenseDetailsList);
		    for(int ind3=0;ind3<valueList.size();ind3++) {
	            Properties nativeSkuIdDetails = (Properties)valueList.get(ind3);
	            Enumeration en = nativeSkuIdDetails.keys();
	            while(en.hasMoreElements()) {
	                String nativeKey = (String)en.nextElement();
	                ArrayList nativePlanList = (ArrayList)nativeSkuIdDetails.get(nativeKey);
	                if(adLicenseDetailsList != null && adLicenseDetailsList.length()>0){
	                    for(int ind1=0;ind1<adLicenseDetailsList.length();ind1++) {
	                        JSONObject adAccountSKUDet = (JSONObject)adLicenseDetailsList.get(ind1);
	                        String adSkuId = (String)adAccountSKUDet.get("ACCOUNT_SKU_ID");
	                        if(adSkuId.equalsIgnoreCase(nativeKey.trim())) {
	                            adAccountSKUDet.put("IS_SELECTED", true);
	                            JSONArray adServPlanList = (JSONArray)adAccountSKUDet.get("ServicePlans");
	                            for (int ind2 = 0; ind2 < adServPlanList.length(); ind2++) {
	                                JSONObject adServPlanDet = (JSONObject) adServPlanList.get(ind2);
	                                String servicePlan = (String) adServPlanDet.get("SERVICE_NAME");
	                                String planType = (String) adServPlanDet.get("TYPE");
	                                // Plans whose TYPE is anything other than User, ignoring case,
	                                // are selected along with any matched SKU, even when the
	                                // directory did not list them.
	                                if(nativePlanList.contains(servicePlan) || !(planType.equalsIgnoreCase("User"))){
	                                	adServPlanDet.put("IS_SELECTED", true);
				                    }
	                            }
	                        }
	                    }
	                }
	            }
            }
			
			// The directory list is set on the cloned field's component, and the field is stored
			// under its id.
			FcLayoutField adField = fcLayoutField.clone();
			((FcWAADLicenseSelection) adField.getIComponent()).setAccountSKUDetailsList(adLicenseDetailsList);
			adDataContainer.put(adField.getFieldId(),adField);
			if(showADValue){
                // A second copy, not the one just stored, so the two results stay independent.
                JSONArray adAndTemplateLicList = this.clone(accountSKUDetailsList);
                for(int ind3=0;ind3<valueList.size();ind3++) {
                    Properties nativeSkuIdDetails = (Properties)valueList.get(ind3);
                    Enumeration en = nativeSkuIdDetails.keys();
                    while(en.hasMoreElements()) {
                        String nativeKey = (String)en.nextElement();
                        ArrayList nativePlanList = (ArrayList)nativeSkuIdDetails.get(nativeKey);
                        if(adAndTemplateLicList != null && adAndTemplateLicList.length()>0){
                            for(int ind1=0;ind1<adAndTemplateLicList.length();ind1++) {
                                JSONObject adAndTemplateAccSKUDet = (JSONObject)adAndTemplateLicList.get(ind1);
                                String adAndTemplateSkuId = (String)adAndTemplateAccSKUDet.get("ACCOUNT_SKU_ID");
                                if(adAndTemplateSkuId.equalsIgnoreCase(nativeKey.trim())) {
                                    adAndTemplateAccSKUDet.put("IS_SELECTED", true);
                                    JSONArray adServPlanList = (JSONArray)adAndTemplateAccSKUDet.get("ServicePlans");
                                    for (int ind2 = 0; ind2 < adServPlanList.length(); ind2++) {
                                        JSONObject adAndTemplateServPlanDet = (JSONObject) adServPlanList.get(ind2);
                                        String servicePlan = (String) adAndTemplateServPlanDet.get("SERVICE_NAME");
                                        String planType = (String) adAndTemplateServPlanDet.get("TYPE");
                                        if(nativePlanList.contains(servicePlan) || !(planType.equalsIgnoreCase("User"))){
                                        	adAndTemplateServPlanDet.put("IS_SELECTED", true);
				                    	}
                                    }
                                }
                            }
                        }
                    }
                }
                this.setAccountSKUDetailsList(adAndTemplateLicList);
            }
		}
        catch(Exception e) {
			e.printStackTrace();
		}
	}

	 /**
	  * Applies a management rule value: fieldValues[0] becomes the new rule input, and the SKU
	  * array's flags are rewritten to match its options. Label isRemoveAllO365License sets
	  * removeAllLicences. Label appendValue with value true sets appendValue. Any other option
	  * adds its label as a plan under the SKU id after its last colon, and appendValue adds back
	  * the previous selection's options. Finally, a SKU is selected exactly when its
	  * ACCOUNT_SKU_ID is a key of the collected map, and a plan when it is listed under that key.
	  */
	 @Override
	    public void fillMgmtRuleValue(JSONObject valueObj){
	        try {
	            if(valueObj.has("fieldValues")){
	                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
	                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
	                AdmpInput existingValue = new AdmpInput();
	                // Both flags are cleared so that each rule value decides them afresh.
	                appendValue = false;
                    removeAllLicences = false;
	                // The previous selection is taken from the SKU array's selected plans when the
	                // array has entries, otherwise from the current rule input.
	                if(accountSKUDetailsList.length()>0) {
	                	for(int ind1=0;ind1<accountSKUDetailsList.length();ind1++) {
	                        JSONObject accountSKUDet = (JSONObject)accountSKUDetailsList.get(ind1);
	                        String skuId = (String)accountSKUDet.get("ACCOUNT_SKU_ID");
	                        
	                        JSONArray servPlanList = (JSONArray)accountSKUDet.get("ServicePlans");
	                        for(int ind2=0;ind2<servPlanList.length();ind2++) {
	                            JSONObject servPlanDet = (JSONObject)servPlanList.get(ind2);
	                            boolean isSPSelected = (Boolean)servPlanDet.get("IS_SELECTED");
	                            if(isSPSelected) {
			                        String servicePlan = (String)servPlanDet.get("SERVICE_NAME");                            
			                        FcOption fcOption = new FcOption(skuId, servicePlan, true);
	                                existingValue.getMultipleInput().add(fcOption);
	                            }
	                        }
	                    }
	                }else{
	                	existingValue = this.admpInput;
	                }
	                
	                this.admpInput = new AdmpInput(admpInputJsonObj);
	                Hashtable<String,ArrayList<String>> selectedLicenses = new Hashtable<String,ArrayList<String>>();
	                if(this.admpInput.getIsMultiple()){
	                    ArrayList<FcOption> optionList = this.admpInput.getMultipleInput();
	                    
	                    ArrayList<FcOption> existingOptionList = existingValue.getMultipleInput(); 
	                    for(int i=0;i<optionList.size();i++) {
	                        FcOption option = optionList.get(i);
	                        String skuSelected = option.getValue();
		                    String servicePlan = option.getLabel();
		                    // The break leaves options after a remove-all entry unread, including
		                    // any appendValue entry among them.
		                    if(servicePlan.equalsIgnoreCase("isRemoveAllO365License")){
                                removeAllLicences = true;
                                break;
                            }
                            if(servicePlan.equalsIgnoreCase("appendValue")){
                            	 if(skuSelected.equalsIgnoreCase("true")) {
                            		 appendValue = true;
                            	 }
                            }	
                            else{
					            ArrayList<String> servicePlans = null;
					            // Keeps only the text after the last colon, so t1:SKU_A is
					            // recorded as SKU_A.
					            if(skuSelected.contains(":")){
                                    skuSelected = skuSelected.substring(skuSelected.lastIndexOf(":")+1);
                                }
					            if(selectedLicenses.get(skuSelected) != null) {
					            	servicePlans =selectedLicenses.get(skuSelected);
							    }
							    else {
							    	servicePlans = new ArrayList<String>();
									selectedLicenses.put(skuSelected, servicePlans);
							    }
				                servicePlans.add(servicePlan);
		                    }
		                }
						// Runs after the loop, so an appendValue option anywhere before a
						// remove-all entry takes effect. Existing options are added to the new
						// rule input when FcOption's equals finds no match. Their plans are merged
						// without duplicates, keyed by their SKU value unchanged.
						if(appendValue) {
							for(int i=0; i<existingOptionList.size(); i++){
								FcOption option = existingOptionList.get(i);
								String skuSelected = option.getValue();
								String servicePlan = option.getLabel();
								if(servicePlan.equalsIgnoreCase("appendValue")) {
								}
								else {
									if(!admpInput.getMultipleInput().contains(option)) {
										this.admpInput.getMultipleInput().add(option);										
									}
									ArrayList<String> servicePlans = null;
									if(selectedLicenses.get(skuSelected) != null) {
								    	servicePlans = selectedLicenses.get(skuSelected);
									}
								    else {
								    	servicePlans = new ArrayList<String>();
										selectedLicenses.put(skuSelected, servicePlans);
								    }
									if(!servicePlans.contains(servicePlan)) {
										servicePlans.add(servicePlan);
									}									
								}
							}
						}
		            }
	                Set<String> skuSet = selectedLicenses.keySet();
	               
	                for(int ind1=0;ind1<accountSKUDetailsList.length();ind1++) {
	                    JSONObject accountSKUDet = (JSONObject)accountSKUDetailsList.get(ind1);
	                    String skuId = (String)accountSKUDet.get("ACCOUNT_SKU_ID");
	                    boolean isSkuSelected = skuSet.contains(skuId);
	                    // Every SKU and plan gets an explicit true or false here, replacing
	                    // earlier flags.
	                    accountSKUDet.put("IS_SELECTED", isSkuSelected);
	                    JSONArray servPlanList = (JSONArray)accountSKUDet.get("ServicePlans");
	                    ArrayList<String> selectedServicePlans = selectedLicenses.get(skuId);
	                    for(int ind2=0;ind2<servPlanList.length();ind2++) {
	                        JSONObject servPlanDet = (JSONObject)servPlanList.get(ind2);
	                        String servicePlan = (String)servPlanDet.get("SERVICE_NAME");
                            boolean isSPSelected = (selectedServicePlans != null && selectedServicePlans.contains(servicePlan));
                            
	                        servPlanDet.put("IS_SELECTED", (isSPSelected));
	                    }
	                }
	            }
	        }catch(Exception e) {
	        	e.printStackTrace();
	        }
	    }
	    public AdmpInput getAdmpInput(){
	        return this.admpInput;
	    }

	    /**
	     * Rebuilds a single rule input from the SKU array: one FcOption of SKU id and plan name
	     * for each plan flagged selected. isMultiple is set only when at least one such plan
	     * exists, and SKU-level flags play no part. The list holds that one input unless reading
	     * the array throws, in which case it is empty.
	     */
	    @Override
		public ArrayList<AdmpInput> getAdmpInputList() {
			ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
			try {
			    AdmpInput admpInput = new AdmpInput();
			    ArrayList<FcOption> multipleInputList = new ArrayList<FcOption>();
			    Hashtable<String,ArrayList<String>> selectedLicenses = new Hashtable<String,ArrayList<String>>();
			    for(int ind1=0;ind1<this.accountSKUDetailsList.length();ind1++) {
			        JSONObject accountSKUDet = (JSONObject)this.accountSKUDetailsList.get(ind1);
			        String skuId = (String) accountSKUDet.get("ACCOUNT_SKU_ID");
			        boolean licenceSelected =  accountSKUDet.has("IS_SELECTED") && accountSKUDet.getBoolean("IS_SELECTED");

			        JSONArray servPlanList = (JSONArray)accountSKUDet.get("ServicePlans");
			        ArrayList<String> selectedServicePlans = selectedLicenses.get(skuId);
			        for(int ind2=0;ind2<servPlanList.length();ind2++) {
			            JSONObject servPlanDet = (JSONObject)servPlanList.get(ind2);
			            String servicePlan = (String)servPlanDet.get("SERVICE_NAME");
			            boolean servicePlanSelected =  servPlanDet.has("IS_SELECTED") && servPlanDet.getBoolean("IS_SELECTED");
			            if(servPlanDet.has("IS_SELECTED") && servPlanDet.getBoolean("IS_SELECTED")) {
			                admpInput.setIsMultiple(true);
    			            FcOption fcOption = new FcOption(skuId, servicePlan, true);
			                multipleInputList.add(fcOption);
			            }
			        }
			    }
			    admpInput.setMultipleInput(multipleInputList);
			    admpInputList.add(admpInput);
			}catch(Exception e) {
			    e.printStackTrace();
			}
			return admpInputList;
		}

    /**
     * Keeps the given array by reference; null is ignored, so the current list stays.
     */
    public void setAccountSKUDetailsList(JSONArray userValue) {
		if(userValue != null) {
		    this.accountSKUDetailsList = userValue;
		}
	}

	public JSONArray getAccountSKUDetailsList() {
		return this.accountSKUDetailsList;
	}
	
	public boolean licenseLimitCheckNeeded()
    {
        return this.licenseCheck;
    }
	
	/**
	 * Clears every selection flag in place on the current array.
	 */
	public void resetAccountSKUDetailsList() {
		this.accountSKUDetailsList = this.resetAccountSKUDetailsList(this.accountSKUDetailsList);
	}

	/**
	 * Sets IS_SELECTED to false on every SKU and plan of the given array in place and returns the
	 * same array. IS_AUTHORIZED and other keys are untouched, and a null or empty array is
	 * returned as is.
	 */
	public JSONArray resetAccountSKUDetailsList(JSONArray accountSKUDetailsList) {
		try {
			if(accountSKUDetailsList != null && accountSKUDetailsList.length() > 0) {
				for(int ind1=0;ind1<accountSKUDetailsList.length();ind1++) {
					JSONObject accountSKUDet = (JSONObject)accountSKUDetailsList.get(ind1);
					String skuId = (String)accountSKUDet.get("ACCOUNT_SKU_ID");
					accountSKUDet.put("IS_SELECTED", false);
					JSONArray servPlanList = (JSONArray)accountSKUDet.get("ServicePlans");
					for(int ind2=0;ind2<servPlanList.length();ind2++) {
						JSONObject servPlanDet = (JSONObject)servPlanList.get(ind2);
						String servicePlan = (String)servPlanDet.get("SERVICE_NAME");
						servPlanDet.put("IS_SELECTED", false);
					}
				}

			}
		}catch(Exception e) {
        	e.printStackTrace();
        }
		return accountSKUDetailsList;
	}

	/**
	 * Recomputes IS_AUTHORIZED on every SKU and plan from the per-SKU plan lists that FcLayoutUtil
	 * returns for the domain and login, overwriting earlier values. A plan is authorized only when
	 * its SKU is a key and the plan is in that SKU's list. In workflow mode for a requester,
	 * everything is marked authorized. Falls back to the default resource bundle when the field
	 * has none.
	 */
	@Override
	public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails) {
		try {
			ADMPAuthObject authObject = (ADMPAuthObject)authorizationDetails.get("authObject");
			Long loginId = authObject.getLoginId();
			String domainName = (String)authorizationDetails.get("domainName");
			boolean skipAuthCheck = authorizationDetails.optBoolean("isWorkflowMode", false) && authObject.isRequester();
			AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
			rb = (rb != null ? rb : ResourceBundleMgr.getInstance().getBundle());
			HashMap<String, ArrayList> authorizedSKUDetails = FcLayoutUtil.getAuthorizedSKUDetails(domainName, rb, loginId);

			JSONArray skuDetails = this.getAccountSKUDetailsList();
			for(int i=0; i<skuDetails.length(); i++) {
				JSONObject accountSKUDet = (JSONObject)skuDetails.get(i);
				String licName = (String)accountSKUDet.get("ACCOUNT_SKU_ID");
				boolean isLicAuthorized = false;
				ArrayList<String> authorizedPlans = new ArrayList<String>();;
				if(authorizedSKUDetails.containsKey(licName)) {
					isLicAuthorized = true;
					authorizedPlans = authorizedSKUDetails.get(licName);
				}
				accountSKUDet.put("IS_AUTHORIZED", (isLicAuthorized || skipAuthCheck));
                JSONArray servPlanList = (JSONArray)accountSKUDet.get("ServicePlans");
				for(int j=0; j<servPlanList.length(); j++) {
					JSONObject servPlanDet = (JSONObject)servPlanList.get(j);
					String spName = (String)servPlanDet.get("SERVICE_NAME");
					if((isLicAuthorized && authorizedPlans.contains(spName))||skipAuthCheck) {
						servPlanDet.put("IS_AUTHORIZED", true);
					}
					else {
						servPlanDet.put("IS_AUTHORIZED", false);
					}
				}

			}
			this.setAccountSKUDetailsList(skuDetails);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Deep copy: nested objects and arrays are copied recursively, and other values are put as
	 * they are. Strings, numbers and booleans in the result are therefore independent, while any
	 * other object is shared.
	 */
	public static JSONArray clone(JSONArray source) throws Exception{
		JSONArray result = new JSONArray();
		for(int i=0;i<source.length();i++){
			Object value = source.get(i);
			if(value instanceof JSONObject){
				result.put(clone((JSONObject)value));
			}else if(value instanceof JSONArray){
				result.put(clone((JSONArray)value));
			}else{
				result.put(value);
			}
		}
		return result;
	}
	
	/**
	 * Same deep copy for an object, key by key.
	 */
	public static JSONObject clone(JSONObject source) throws Exception{
		JSONObject result = new JSONObject();
		
		Iterator itr =  source.keys();
		
		while(itr.hasNext()){
			String key = (String) itr.next();
			Object value =  source.get(key);
			if(value instanceof JSONObject){
				result.put(key,clone((JSONObject)value));
			}else if(value instanceof JSONArray){
				result.put(key,clone((JSONArray)value));
			}else{
				result.put(key,value);
			}
		}
		return result;
	}

    /**
     * Removes from this list the plans named by another license component's rule options, or every
     * plan when that component has removeAllLicences set. Options are grouped by their value as
     * the SKU id, compared exactly with ACCOUNT_SKU_ID, and appendValue options are skipped. A SKU
     * is deselected once all its plans are unselected: with P1 selected and P2 not, removing P1
     * gives 2 of 2 unselected and clears the SKU. A SKU with no plans is deselected too, since 0
     * equals 0.
     */
    @Override
    public void removeValues(IComponent removeFieldComponent) {
        try {
            Hashtable<String,ArrayList<String>> removeSelectedLicenses = new Hashtable<String,ArrayList<String>>();
            FcWAADLicenseSelection removeLicenseComponent = (FcWAADLicenseSelection) removeFieldComponent;
            boolean removeAllLicenseSelected = removeLicenseComponent.getIsRemoveAllLicenses();
            // Without multiple input the map stays empty, so nothing is cleared unless remove-all
            // is set.
            if(!removeAllLicenseSelected && removeLicenseComponent.admpInput.getIsMultiple()){
                ArrayList<FcOption> optionList = removeLicenseComponent.admpInput.getMultipleInput();
                for(int i=0;i<optionList.size();i++) {
                    FcOption option = optionList.get(i);
                    String skuSelected = option.getValue();
                    String servicePlan = option.getLabel();
                    if(servicePlan.equalsIgnoreCase("appendValue")) {
                    }
                    else {
	                    ArrayList<String> servicePlans = null;
	                    if(removeSelectedLicenses.get(skuSelected) != null) {
			            	servicePlans = removeSelectedLicenses.get(skuSelected);
					    }
					    else {
					    	servicePlans = new ArrayList<String>();
							removeSelectedLicenses.put(skuSelected, servicePlans);
					    }
		                servicePlans.add(servicePlan);
                    }
                }
            }

            for(int ind1=0;ind1<accountSKUDetailsList.length();ind1++) {
                JSONObject accountSKUDet = (JSONObject)accountSKUDetailsList.get(ind1);
                String skuId = (String)accountSKUDet.get("ACCOUNT_SKU_ID");
                JSONArray servPlanList = (JSONArray)accountSKUDet.get("ServicePlans");
                ArrayList<String> removeSelectedServicePlans = removeSelectedLicenses.get(skuId);
				int unSelectedSPCount = 0;
                for(int ind2=0;ind2<servPlanList.length();ind2++) {
                    JSONObject servPlanDet = (JSONObject)servPlanList.get(ind2);
                    String servicePlan = (String)servPlanDet.get("SERVICE_NAME");
                    boolean isSPSelectedForRemove = (removeSelectedServicePlans != null && removeSelectedServicePlans.contains(servicePlan));
                    if(isSPSelectedForRemove || removeAllLicenseSelected){
                        servPlanDet.put("IS_SELECTED", false);
					}
					// Every plan must carry IS_SELECTED. The count includes plans that were
					// already unselected.
					boolean isSPSelected = (Boolean)servPlanDet.get("IS_SELECTED");
					if(!isSPSelected) {
						unSelectedSPCount++;
					}	
                }
				if(unSelectedSPCount == servPlanList.length()) {
					accountSKUDet.put("IS_SELECTED", false);
				}
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
	public boolean getIsRemoveAllLicenses() {
		return this.removeAllLicences;
	}
	public boolean getIsAppendValue() {
		return this.appendValue;
	}	
	
	/**
	 * Turns one CSV cell into rule field values with multipleInput, an empty name and value, and
	 * isMultiple true. supportedProps supplies waadLicenses (the SKUs allowed here), appendValue,
	 * lineNo, rb and domainName. Entries are parsed as in fillValuesFromCSV and checked against
	 * the domain's cached SKU details, then against waadLicenses. Each chosen plan becomes an
	 * entry whose label is the plan name and whose value is the SKU id. Any failed check throws
	 * with a message from the resource bundle.
	 */
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception {
		JSONObject fieldValuesObj = new JSONObject();
		JSONArray waadLicenses = (JSONArray) supportedProps.get("waadLicenses");
		String appendValue = (String) supportedProps.get("appendValue");
		// lineNo is unboxed, so it must be present.
		int lineNo = (int)supportedProps.get("lineNo");
		AdventNetResourceBundle rb = (AdventNetResourceBundle) supportedProps.get("rb");
		JSONArray multipleInput = new JSONArray();
		ArrayList<String> selectedPlanList = new ArrayList<>();
		ArrayList inpVals = FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());
		// An appendValue entry carrying the supplied string leads the output in every case except
		// remove-all. A first value of true yields only the remove-all entry.
		if(inpVals.size() == 0) {
    		multipleInput.put(addAppendValue(appendValue));  
		}
		else if(((String)(inpVals.get(0))).equalsIgnoreCase("true")) {
			JSONObject selectedService = new JSONObject();
    		selectedService.put("isSelected", "true");
    		selectedService.put("label", "isRemoveAllO365License");
    		selectedService.put("value", "true");
    		multipleInput.put(selectedService);
		}
		else{
			multipleInput.put(addAppendValue(appendValue));  
			if(waadLicenses != null && waadLicenses.length() > 0) {
				// The tenant prefix comes from the first allowed SKU. When that SKU has none, it
				// comes from the first cached SKU id with a colon, lower-cased.
				String tenantName = getTenentNameFromAccSKUDetailsList(waadLicenses);
			    // Maps each cached SKU id, lower-cased and given the tenant prefix when it has no
			    // colon, to its lower-cased plan names, so the checks below ignore case. Without
			    // cached SKU_DETAILS the map is empty and every entry fails the first check.
			    Hashtable<String,ArrayList<String>> skuIdvsPlans = new Hashtable<String,ArrayList<String>>();
			    Properties props = DomainInfoCache.getInstance().getO356AccountProperties((String)supportedProps.get("domainName"));

			    if((props.isEmpty() != true) && props.containsKey("SKU_DETAILS")) {
			    	JSONArray accountSKUDetailsList = (JSONArray)props.get("SKU_DETAILS");
			    	for(int ind1=0;ind1<accountSKUDetailsList.length();ind1++) {
			    		JSONObject accountSKUDet = (JSONObject)accountSKUDetailsList.get(ind1);
			    		String skuId = ((String)accountSKUDet.get("ACCOUNT_SKU_ID")).toLowerCase();

			    		if(tenantName.isEmpty() && skuId.lastIndexOf(":") > -1)
		    			{
			    			tenantName = skuId.substring(0, skuId.lastIndexOf(":"));
			    		}
			    		if(skuId.lastIndexOf(":") == -1 && !tenantName.isEmpty()) {
			    			skuId = tenantName + ":" + skuId;
			    		}
			    		JSONArray servPlanList = (JSONArray)accountSKUDet.get("ServicePlans");
			    		ArrayList<String> planList = new ArrayList<String>(); 
			    		for(int ind2=0;ind2<servPlanList.length();ind2++) {
			    			JSONObject servPlanDet = (JSONObject)servPlanList.get(ind2);
			    			String servicePlan = (String)servPlanDet.get("SERVICE_NAME"); 
			    			planList.add(servicePlan.toLowerCase());
			    		}
			    		skuIdvsPlans.put(skuId, planList);
			    	}
			    }
				for(int ind=0;ind<inpVals.size();ind++) {
					Boolean allSelected = false;					
					String licenseVal = (String) inpVals.get(ind);
					String selectedSkuId ="";
					licenseVal = licenseVal.trim();
					if(licenseVal.length() == 0){
						continue;
					}
					int lastIndex = licenseVal.lastIndexOf(",");
					if(lastIndex == -1) {
						selectedSkuId = getTenentAppendedselectedSkuId(licenseVal, tenantName);
						allSelected = true;
					}else {
						licenseVal = licenseVal.substring(licenseVal.lastIndexOf(":")+1, licenseVal.length());
						String multiValuesArray1[] = licenseVal.split(",");
						selectedSkuId = multiValuesArray1[0].trim();
						if(selectedSkuId.indexOf(":") == -1 && tenantName.length() > 1) {
							selectedSkuId = tenantName + ":" + selectedSkuId;
						}
						selectedPlanList = getSelectedPlanList(multiValuesArray1);
					}

					// Worked case with tenant t1: SKU_A,PLAN_X looks up t1:sku_a and needs plan_x
					// in its list. A missing SKU or plan throws the not-supported message naming
					// it and the line number.
					if(skuIdvsPlans.get(selectedSkuId.toLowerCase()) == null){
						throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.not_supported_service_plan"),selectedSkuId,lineNo));
					}
					if(!allSelected){
						ArrayList<String> planList = skuIdvsPlans.get(selectedSkuId.toLowerCase());
						for(String planName :selectedPlanList) { 
							if(!planList.contains(planName.toLowerCase())){
								throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.not_supported_service_plan"),planName,lineNo));
							}
						}
					}
					// A SKU known to the cache but not in waadLicenses throws the not-authorized
					// message.
					JSONArray servicePlans = getServicePlanBySKUId(selectedSkuId, waadLicenses);
					if(servicePlans == null){
						throw new Exception(rb.getString("admp.mgmt.fc_layout_error.license_name_not_authroized"));
					}
					// The emitted id takes its casing from waadLicenses.
					selectedSkuId = getSKUIdfromCSVImport(selectedSkuId, waadLicenses);
					
					for(int ind2=0;ind2<servicePlans.length();ind2++) {
						JSONObject servPlanDet = (JSONObject)servicePlans.get(ind2);
						String servicePlan = (String)servPlanDet.get("SERVICE_NAME"); 
						if(selectedPlanList.contains(servicePlan.toLowerCase())|| allSelected){
							JSONObject selectedService = new JSONObject();
							selectedService.put("isSelected", "true");
							selectedService.put("label", servicePlan);
							selectedService.put("value", selectedSkuId);
							multipleInput.put(selectedService);
							// Matched names are removed, so names left afterwards are plans the
							// cache knows but waadLicenses does not list for this SKU; the check
							// below throws for them.
							selectedPlanList.remove(servicePlan.toLowerCase());
						}				
					}
					if(!allSelected && !selectedPlanList.isEmpty()) {
						throw new Exception(rb.getString("admp.mgmt.fc_layout_error.license_name_not_authroized"));
					}
				}
			}
		}
		fieldValuesObj.put("multipleInput", multipleInput);
		fieldValuesObj.put("name", "");
		fieldValuesObj.put("value", "");
		fieldValuesObj.put("isMultiple", true);
	    return fieldValuesObj;
	}

	/**
	 * Case-insensitive lookup that returns the ServicePlans of the first matching SKU, or null
	 * when none matches.
	 */
	public static JSONArray getServicePlanBySKUId(String selectedSkuId, JSONArray waadLicenses) {
		for(int ind=0; ind<waadLicenses.length();ind++) {
			if(waadLicenses.getJSONObject(ind).getString("ACCOUNT_SKU_ID").equalsIgnoreCase(selectedSkuId)) {
		    	return waadLicenses.getJSONObject(ind).getJSONArray("ServicePlans");
		    }
		}
		return null;
	}

	/**
	 * Returns the SKU id as spelled in waadLicenses for a case-insensitive match, otherwise the
	 * input unchanged.
	 */
	public static String getSKUIdfromCSVImport(String selectedSkuId, JSONArray waadLicenses) {
		for(int ind=0; ind<waadLicenses.length();ind++) {
			if(waadLicenses.getJSONObject(ind).getString("ACCOUNT_SKU_ID").equalsIgnoreCase(selectedSkuId)) {
		    	return waadLicenses.getJSONObject(ind).getString("ACCOUNT_SKU_ID");
			}
		}
		return selectedSkuId;
	}
	
	/**
	 * Entry carrying the append option: label appendValue, isSelected false, and the given string
	 * as value. getValueForExport treats the option as set only when that value reads true.
	 */
	public static JSONObject addAppendValue(String appendValue) {
		JSONObject selectedService = new JSONObject();
	    selectedService.put("isSelected", "false");
	    selectedService.put("label", "appendValue");
	    selectedService.put("value", appendValue);
	    return selectedService;
	}
	
    /**
     * Reverses fillRuleValuesFormCSV for export. A remove-all entry gives only value true, and an
     * appendValue entry reading true adds appendValue true. Then, in waadLicenses order, every SKU
     * with entries contributes its text, joined with semicolons. Entries for t1:SKU_A (PLAN_X, one
     * of three plans) and t1:SKU_B (all plans) give t1:SKU_A,PLAN_X;t1:SKU_B.
     */
    public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps){
	    String val = "";
	    Properties fieldProp = new Properties();
	    JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
        JSONArray multipleInput = (JSONArray) fieldValueJson.get("multipleInput"); 
        JSONArray waadLicenses = (JSONArray) supportedProps.get("waadLicenses");
	    Hashtable<String,JSONArray> selectedPlanWithLicenses = getSelectedLicencesfromMultipleInput(multipleInput);
	    if(selectedPlanWithLicenses.containsKey("isRemoveAllO365License")) {
	    	fieldProp.put("value", "true");
	    	return fieldProp;
		}
	    if(selectedPlanWithLicenses.containsKey("appendValue")) {
	    	fieldProp.put("appendValue", "true");
		}
	    for(Object eachPlan : waadLicenses) {
	   		JSONObject plan = (JSONObject) eachPlan;
	   		String planName = plan.getString("ACCOUNT_SKU_ID");
	   		// Keys are compared exactly, so only entries whose decoded value matches an
	   		// ACCOUNT_SKU_ID spelling are exported.
	   		if(selectedPlanWithLicenses.containsKey(planName)) {
	   			val = val + ";";
	   			val = val + getPlanValueForExport(selectedPlanWithLicenses.get(planName), getServicePlanBySKUId(planName, waadLicenses), planName);
	   		}
	    }
	    // Every SKU text is prefixed with a semicolon, so the first character is dropped; an empty
	    // result stays empty.
	    fieldProp.put("value", val.equals("")? val:val.substring(1,val.length()));
	    return fieldProp;
	}
    
	/**
	 * Groups rule entries by their URL-decoded value. Remove-all and append entries become marker
	 * keys only when their value reads true, ignoring case. With any other value they are grouped
	 * under that value like a SKU, so an appendValue entry of false lands under the key false.
	 */
	public static Hashtable<String,JSONArray> getSelectedLicencesfromMultipleInput(JSONArray multipleInput) {
		Hashtable<String,JSONArray> selectedPlanWithLicenses =  new Hashtable<String, JSONArray>(); 
		for(Object eachInput: multipleInput) {
			JSONObject inp = (JSONObject) eachInput;
		    if(inp.getString("label").equalsIgnoreCase("isRemoveAllO365License") && inp.getString("value").equalsIgnoreCase("true")) {
		    	selectedPlanWithLicenses.put("isRemoveAllO365License", new JSONArray());
		    }
		    else if(inp.getString("label").equalsIgnoreCase("appendValue") && inp.getString("value").equalsIgnoreCase("true")) {
		    	selectedPlanWithLicenses.put("appendValue", new JSONArray());
		    }
		   else {
		    	String planName = URLDecoder.decode(inp.getString("value"));
		    	if(selectedPlanWithLicenses.containsKey(planName)) {
		    		selectedPlanWithLicenses.get(planName).put(eachInput);
		    	}
		    	else {
		    		selectedPlanWithLicenses.put(planName, new JSONArray().put(eachInput));
		    	}
		    } 
		}
		return selectedPlanWithLicenses;
	}
	
	/**
	 * Returns only the SKU id when the number of selected entries equals the number of available
	 * plans, taken to mean all plans. Otherwise it returns the id followed by each entry's
	 * URL-decoded label, comma-separated. The counts are compared, not the names.
	 */
	public static String getPlanValueForExport(JSONArray selectedLicencesForPlan, JSONArray availableLicences, String planName) {
		String val = planName;
		if(selectedLicencesForPlan.length() == availableLicences.length())
			return val;
		for(Object license : selectedLicencesForPlan) {
			val = val + ",";
			val = val + (java.net.URLDecoder.decode(((JSONObject)license).getString("label")));
		}
		return val;
	}
}
