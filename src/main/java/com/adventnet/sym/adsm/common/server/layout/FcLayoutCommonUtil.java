/*
 * Decides whether a saved layout differs from the system default layout for its template category.
 * It first compares tab counts. It then walks the layout's tabs, sub-tab groups, sub-tabs, field
 * groups and fields, returning true at the first hidden or altered element. Last, it counts field
 * groups and non-custom fields in the default tab tree and compares those totals with the layout's
 * totals.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.sym.adsm.common.server.layout.component.IComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class FcLayoutCommonUtil {
	/**
	 * Returns false on any exception, including a null layout, because the catch only prints the
	 * trace and control falls through to the final return.
	 */
	public static boolean isCustomizedLayout(FcLayout fcRhsLayout){
		try{
			ArrayList<FcLayoutTab> fcTabList = fcRhsLayout.getFcLayoutTabList();
			Long templateCategoryId = fcRhsLayout.getTemplateCategoryId();
			// The default tab list is built with the JVM default locale, not a per-user locale.
			Locale locale = Locale.getDefault();
			ArrayList<FcTab> tabListForSystemDefaultLayout = FcDefaultLayout.getInstance().getFcLhsTabList(templateCategoryId,locale);
			// A different tab count alone marks the layout as customized. For example, 4 layout
			// tabs against 5 default tabs returns true with no further checks.
			if(fcTabList.size()!=tabListForSystemDefaultLayout.size()){
				return true;
			}
			else
			{
				int fcrhsLayout_fieldGroupCount = 0;
				int systemDefaultLayout_fieldGroupCount = 0;
				
				int fcrhsLayout_fieldCount = 0;
				int systemDefaultLayout_fieldCount = 0;
				// Ids of the fields that are required by default for this category. A field marked
				// mandatory whose id is missing here counts as a customization.
				ArrayList<Long> mandatoryList=FcLayoutViewHandler.getMandatoryFieldsList(templateCategoryId);
				for(FcLayoutTab fcTab : fcTabList){
					ArrayList<FcLayoutSubTabGroup> fcSubTabGroupList = fcTab.getFcLayoutSubTabGroupList();	
					
					if(fcTab.getIsHidden()){
						return true;
					}
					else
					{	
						for (FcLayoutSubTabGroup fcLayoutSubTabGroup : fcSubTabGroupList) {
							ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
							for(FcLayoutSubTab fcLayoutSubTab : fcLayoutSubTabList)	{
								ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupsList = fcLayoutSubTab.getFcLayoutFieldGroupsList();
								// Counts every field group, including custom-attribute ones. The
								// default-side loop skips groups flagged as custom attributes.
								fcrhsLayout_fieldGroupCount = fcrhsLayout_fieldGroupCount+fcLayoutFieldGroupsList.size();
								for(FcLayoutFieldGroup fcLayoutFieldGroup : fcLayoutFieldGroupsList){
									ArrayList<FcLayoutField> fcLayoutFieldList = fcLayoutFieldGroup.getFcLayoutFieldsList();
									if(fcLayoutFieldGroup.getIsHidden()){
										return true;
									}else
										
									{
										for(FcLayoutField fcLayoutField : fcLayoutFieldList){
											// Custom fields are left out of the count, so adding
											// custom fields does not by itself change the totals
											// compared below.
											if(!fcLayoutField.getIsCustomField()){
												fcrhsLayout_fieldCount++;
											}
											// Checks run in this order: a newly mandatory field,
											// then hidden, read-only or non-empty help text, then
											// the component's own customization test. The first
											// hit returns true.
											if(fcLayoutField.getIsMandatory() && !mandatoryList.contains(fcLayoutField.getFieldId())){
												return true;
											}else if(fcLayoutField.getIsHidden() || fcLayoutField.getIsReadOnly() || 
													(fcLayoutField.getHelpText()!=null && !fcLayoutField.getHelpText().equals(""))){
												return true;
											}
											else
											{
												// A null component would throw here, which lands in
												// the catch and yields false.
												IComponent iComponent  = fcLayoutField.getIComponent();
												if(iComponent.isCustomizedField()){
													return true;
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// Reached only when no layout element tripped a per-element check. The default
				// tree's lists and flags are read as fields, not through getters.
				for(FcTab fcTab : tabListForSystemDefaultLayout){
					ArrayList<FcSubTabGroup> fcSubTabGroupList = fcTab.fcSubTabGroupList;
					for(FcSubTabGroup fcSubTabGroup : fcSubTabGroupList){
						ArrayList<FcSubTab> subTabList = fcSubTabGroup.fcSubTabList;	
						for(FcSubTab fcSubTab : subTabList){
							ArrayList<FcFieldGroups> fieldGroupList = fcSubTab.fcFieldGroupList;
							for(FcFieldGroups fcFieldGroups : fieldGroupList){
								ArrayList<FcFields> fieldList = fcFieldGroups.fcFieldsList;
								if(!fcFieldGroups.isCustomAttributesFieldGroup){
									systemDefaultLayout_fieldGroupCount++;
								}
								for(FcFields fcFields : fieldList){
									if(!fcFields.isCustomField){
										systemDefaultLayout_fieldCount++;
									}
								}
							}
						}	
					}	
				}
				// Example: a layout with 6 groups and 20 non-custom fields, against a default with
				// 6 groups and 21 fields, passes the group check and returns true on the field
				// check.
				if(fcrhsLayout_fieldGroupCount!=systemDefaultLayout_fieldGroupCount){
					return true;
				}else if(fcrhsLayout_fieldCount!=systemDefaultLayout_fieldCount){
					return true;
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return false; 
}	
}
