/*
 * Builds a single-choice list of Office 365 domains for a layout field. Without JSON input, the
 * options come from O365InfoCache for the field's AD domain name, with the first domain
 * preselected; a stored VALUE row for the field then moves the selection to the domain with that
 * label. With JSON input, the options are read through the inherited init(JSONObject).
 * setAuthorizationDetails drops the domains that the caller's authorization marks as false.
 * setAttributesToAD writes the selected domain as the single attribute value, and
 * getRuleFieldListDisplayValue shows its label.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class FcO365DomainSelection extends FcMultipleSelection{
	
	/*
	 * init function 1
	 * 
	 */
	@Override
	public void init(FcLayoutField fcLayoutField) {
		init(fcLayoutField, new JSONObject());
	}
	
	/*
	 * init function 2
	 * 
	 */
	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField, fcComponentJsonObject);

		if (fcComponentJsonObject.length() == 0) {
			try {
				AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
				String adDomainName = fcLayoutField.getDomainName();
				initializeDomainList(rb, adDomainName);
			
				String selectedDomain = "";
				FcOption fcOption;
				Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
				// No data object is supplied on this path, so the stored selection is read from
				// persistence directly.
				DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);

				if( ! dataObject.isEmpty() ){
					// Only the first matching row is used; any other stored rows for the field are
					// ignored.
					Row r = dataObject.getRow(layoutDatatableName);
					selectedDomain = (String)r.get("VALUE");
					
					for( Iterator iterator = this.fcOptionList.iterator() ;iterator.hasNext();){
						fcOption = (FcOption)iterator.next();
						// The stored VALUE is matched against option labels, which equal the
						// values for cached domains. Only the first match is marked. An earlier
						// default selection, such as the first domain, is cleared first.
						if(fcOption.getLabel().equals(selectedDomain)){
							clearSelection();
							fcOption.setIsSelected(true);
							break;
						}
					}
				}
			}catch( Exception e) {
				e.printStackTrace();
			}
		}
		else {
			// Options come from the inherited init(JSONObject), which appends them to the list.
			this.init(fcComponentJsonObject);
		}
	}
	
	/**
	 * Unselects every option, so only the option selected next stays selected.
	 */
	private void clearSelection() {
		for( Iterator it = this.fcOptionList.iterator() ;it.hasNext();){
			((FcOption)it.next()).setIsSelected(false);
		}
	}

	/*
	 * init function 3
	 * 
	 */
	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		// Without a data object, the two-argument init is used instead; it loads the stored
		// selection from persistence.
		if( dataObject == null ) {
			this.init(fcLayoutField, fcComponentJsonObject);
			return;
		}
		
		super.init(fcLayoutField, fcComponentJsonObject);
		
		if( fcComponentJsonObject.length() == 0 ){
			
			AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
			String adDomainName = fcLayoutField.getDomainName();
			this.initializeDomainList(rb, adDomainName);
			
			String selectedDomain = "";
			FcOption fcOption;
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try {
				// Reads the row matching this field; when there is none, the first-domain default
				// selection stays.
				Row r = dataObject.getRow(layoutDatatableName,cri);
				if(r != null){
					selectedDomain = (String)r.get("VALUE");
					
					for( Iterator iterator = this.fcOptionList.iterator() ;iterator.hasNext();){
						fcOption = (FcOption)iterator.next();
						if(fcOption.getLabel().equals(selectedDomain)){
							clearSelection();
							fcOption.setIsSelected(true);
							break;
						}
					}
				}
			}catch( Exception ex) {
				ex.printStackTrace();
			}
		}
		else {
			this.init(fcComponentJsonObject);
		}
	}
	
	/*
	 * applyTemplate() applies the user's domain selection over the template value.
	 * 
	 */
	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		// Only a user field whose component id is 83 replaces the template options.
		if ( componentId.intValue() == 83 ) {
			FcO365DomainSelection userC = (FcO365DomainSelection) userDataField.getIComponent();
			ArrayList<FcOption> userValue = userC.getFcOptionList();
			logg.log(Level.INFO," User Value updated over the template value for o365 object");
			this.setFcOptionList(userValue);
		}
	}
	
	/*
	 *  setAttributesToAD() is customized for this class 
	 *  
	 */
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0); // o365 domain list has only one attribute
		String selectedDomain = null;

		// When creating with no options, the attribute is set to null. When modifying with no
		// option selected, selectedDomain stays null, and that null is written.
		if( !( isModification ) && hasEmptyValue()) {
			fcAttribute.setAttributeValue(null);
		}else {
			FcOption option ;
			// There is no break, so the last selected option wins. For example, if the options at
			// indexes 1 and 3 are both selected, the value at index 3 is used.
			for( int i = 0; i < this.fcOptionList.size(); i++ ) {
				option = this.fcOptionList.get(i);
				
				if(option.getIsSelected())
					selectedDomain = option.getValue();
			}
			fcAttribute.setAttributeValue(selectedDomain);
		}
	}
	
	
	/*
	 *  initializeDomainList() initializes the list of O365domains 
	 * 
	 */
	public void initializeDomainList(AdventNetResourceBundle rb, String adDomainName){
		
		ArrayList o365Domains = O365InfoCache.getInstance().getO365Domains(adDomainName);
		
		// A null or empty cache result adds nothing, leaving the list as it was.
		if( o365Domains == null || o365Domains.size() == 0 )
			return;
		
		FcOption optionObject = null;
		
		for(int i = 0; i < o365Domains.size(); i++){
			String domainName = (String)o365Domains.get(i);
			// Preselects index 0 so a choice exists even when no stored row is found. Value and
			// label are both the domain name, which is why the stored VALUE can be matched against
			// labels.
			boolean isSelected = (i == 0)?true:false;
			optionObject = new FcOption(domainName, domainName, isSelected);
			this.fcOptionList.add(optionObject);
		}
	}
	
	@Override
	public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails) {
		
		try{
			// A wrong type or missing entry in authorizationDetails or in the account details
			// throws; it is caught below and the list is left unfiltered.
			ADMPAuthObject authObject = (ADMPAuthObject)authorizationDetails.get("authObject");
			String adDomainName = (String)authorizationDetails.get("domainName");
			Hashtable iamAppAccountDetails = authObject.getAuthorizedIamAppAccountDetails(adDomainName ,3);
			Hashtable waadSelectedDomainsHash = (Hashtable)iamAppAccountDetails.get("WaadSelectedDomainsHash");
			
			// Only domains mapped to Boolean.FALSE are removed; a true or absent mapping keeps the
			// option.
			for(int i = 0; i < this.fcOptionList.size(); i++){
				FcOption fcOption = this.fcOptionList.get(i);
				// Decrementing i after a removal keeps the next element from being skipped. A
				// domain missing from the hash is kept and filtering goes on with the next one.
				if( Boolean.FALSE.equals(waadSelectedDomainsHash.get(fcOption.getValue()))){
					this.fcOptionList.remove(i);
					i--;
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
		// With no options, the default text is shown. With options but none selected, the method
		// returns "".
		if(this.fcOptionList.size() == 0){
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}
		
		String returnValue = "" ;
		FcOption fcOption;
		
		for(int i=0; i<this.fcOptionList.size(); i++){
			fcOption = this.fcOptionList.get(i);
			if( fcOption.getIsSelected()){
				returnValue = fcOption.getLabel();
				break;
			}
		}
		return returnValue;
	}
	
	@Override
	public void setValuesFromAD( FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue){
	}
	
	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		// Returns a new empty list on every call.
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		return admpInputList;
	}

	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt ) {
		String returnValue = rb.getString("admp.popup.common.no_objs_selected");
		// The help sentence is appended to the base message after ". ".
		if ( canAddHelpTxt ) {
			returnValue += ". " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_o365");
		}
		return returnValue;
	}

	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		// Returns false for any value and criteria id.
		return false;
	}
}
