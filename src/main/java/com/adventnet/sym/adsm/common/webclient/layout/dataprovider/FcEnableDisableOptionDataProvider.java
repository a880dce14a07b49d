/*
 * Builds a drop-down whose option values and label keys depend on the template category id in the
 * data-provider values. Each option is marked selected only if its value is "0".
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcDropDown;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcEnableDisableOptionDataProvider implements IDataProvider,FcLayoutRhsConstants{

	public void setDefaultValue( Hashtable dpValues , IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {

		FcDropDown fcDropDown =(FcDropDown)iComponent;
        // When no category id is supplied it stays 0, which falls through to the last branch.
        Long templateCategoryId = 0L;
        if(dpValues.get("templateCategoryId") != null){
        	templateCategoryId = (Long)dpValues.get("templateCategoryId");
        }                                                                    
        // The list is built only when it is empty, so existing options and selections are kept.
        if ( ( fcDropDown.getFcOptionList()).size() == 0 ){
        	ArrayList<FcOption> optionList = new ArrayList<FcOption>();
        	String[] values = null;
        	String[] labels = null;
        	// option values and labels depend on the template category
        	if( templateCategoryId.equals(116L) ||
        		templateCategoryId.equals(123L) ){
        		// The three-option sets start with "0", so the not-applicable option is the
        		// default there.
        		values = new String[] {"0","1","2"};
        		labels = new String[] {"admp.mgmt.user_mgmt.ts_env.input.na","usermanagement.terminal_environment.yes","usermanagement.terminal_environment.no"};
        	}else if(templateCategoryId.equals(122L)){
        		// The two-option sets have no "0", so no option is preselected; category 122, for
        		// example, yields "1" and "2", both unselected.
        		values = new String[] {"1","2"};
        		labels = new String[] {"usermanagement.terminal_profile_attributes.allow","usermanagement.terminal_profile_attributes.deny"};
        	}else if(templateCategoryId.equals(119L)
        		   || templateCategoryId.equals(301L)){
        		values = new String[] {"1","2"};
        		labels = new String[] {"usermanagement.terminal_environment.yes", "usermanagement.terminal_environment.no"};
        	}else{
        		values = new String[] {"0","1","2"};
        		labels = new String[] {"admp.mgmt.user_mgmt.ts_env.input.na","admp.mgmt.user_mgmt.ts_env.input.enable","admp.mgmt.user_mgmt.ts_env.input.disable"};
        	}
        	// values and labels are paired by index, so each pair of arrays must have equal
        	// length.
        	for(int k = 0; k < values.length; k++){
        		boolean isSelected = false;
        		if(values[k].equals("0")){
        			isSelected = true;
        		}
        		// Labels are resource-bundle keys resolved at build time.
        		FcOption fcOption = new FcOption(values[k],rb.getString(labels[k]),isSelected);
        		optionList.add(fcOption);
        	}
        	((FcDropDown)iComponent).setFcOptionList(optionList);
        }
	}
}
