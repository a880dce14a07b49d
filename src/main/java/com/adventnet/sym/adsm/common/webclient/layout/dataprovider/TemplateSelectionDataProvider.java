/*
 * Fills template selection component 103 with choices that depend on its template category id.
 * Below 100 the options are the templates returned for this login and domain, exactly 100 gives a
 * yes/no pair, and 200 gives four mailbox kinds; any other category gets an empty list. An
 * exception is printed and swallowed, and then no list is assigned. A different component id only
 * prints a message.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.component.TemplateSelection;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * <p>
 * Provides data to the component Template Selection
 */
public class TemplateSelectionDataProvider implements IDataProvider , FcLayoutRhsConstants {

    public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
        // component 103: template selection
        if (componentId == 103) {
        	TemplateSelection templateSelection = (TemplateSelection)iComponent;
            try {
                
                ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
                // A null category id makes compareTo throw NullPointerException, which the catch
                // below absorbs.
                if (templateSelection.getTemplateCategoryId().compareTo(Long.valueOf(100)) < 0){
                	ArrayList<Properties> templateList = FcLayoutViewHandler.getTemplateNames(loginId, templateSelection.getTemplateCategoryId(), domainName, -1, null);
                	// The mappings receive the whole fetched list, including entries the loop
                	// below skips.
                	templateSelection.setTemplateGroupMappings(templateList);                 
	                for(Properties prop : templateList) {
	                    Long templateId = (Long)prop.get("LAYOUT_ID");
	                    Boolean isDefaultTemplate = (Boolean)prop.get("IS_DEFAULT_LAYOUT");
	                    // A missing IS_DEFAULT_LAYOUT or DEFAULT_VALUE throws on unboxing and
	                    // abandons the whole list.
	                    int defaultValue = (Integer)prop.get("DEFAULT_VALUE");
	                    // For the ORCHESTRATION module, compared ignoring case, templates whose
	                    // DEFAULT_VALUE is 3 are left out of the options but stay in the mappings.
	                    if(templateSelection.getModuleName()!=null &&
	                       templateSelection.getModuleName().equalsIgnoreCase("ORCHESTRATION") &&
	                       defaultValue == 3) {//NO I18N
	                           continue;
	                    }
	                    // The value is the template id as text, and the label is LAYOUT_NAME used
	                    // as a bundle key. Each template flagged as default is selected, so more
	                    // than one option can be.
	                    FcOption optionObject = new FcOption(templateId.toString(), rb.getString(prop.get("LAYOUT_NAME").toString()), false);                   
	                    if(isDefaultTemplate){
	                        optionObject.setIsSelected(true);
	                    }
	                    fcOptionList.add(optionObject);
	                }
                }
                else if (templateSelection.getTemplateCategoryId().compareTo(Long.valueOf(100)) == 0){
                	// Values 1 and 0 stand for yes and no, with yes preselected.
                	FcOption optionObject1 = new FcOption("1", rb.getString("admp.mgmt.user_mgmt.common.input.yes"), true);
                	FcOption optionObject2 = new FcOption("0", rb.getString("admp.mgmt.user_mgmt.common.input.no"), false);
                	fcOptionList.add(optionObject1);
                	fcOptionList.add(optionObject2);
                }
                else if(templateSelection.getTemplateCategoryId().compareTo(Long.valueOf(200)) == 0){
                	
                	// Each mailbox option's value is fixed English text, and that same text is the
                	// bundle key for its label; regular mailbox, listed first, is preselected.
                	FcOption SmartMailBoxOption = new FcOption("Regular Mailbox", rb.getString("Regular Mailbox"), true);
                	FcOption RoomMailBoxOption = new FcOption("Room Mailbox", rb.getString("Room Mailbox"), false);
                	FcOption EquipmentMailBoxOption = new FcOption("Equipment Mailbox", rb.getString("Equipment Mailbox"), false);
                	FcOption SharedMailBoxOption = new FcOption("Shared Mailbox", rb.getString("Shared Mailbox"), false);
                	
                	fcOptionList.add(SmartMailBoxOption);
                	fcOptionList.add(RoomMailBoxOption);
                	fcOptionList.add(EquipmentMailBoxOption);
                	fcOptionList.add(SharedMailBoxOption);
                			
                	
                }
	            templateSelection.setFcOptionList(fcOptionList);
            }catch (Exception e) {
           e.printStackTrace();
        	}
        }else {
        	System.out.println("IF check flase ");
        }
    }
}
