package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.component.FcConfigMemberOfWithPG;
import com.adventnet.sym.adsm.common.server.layout.component.FcMemberOfWithPG;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcMemberOfWithPGDataProvider implements IDataProvider,FcLayoutRhsConstants
{	
	
	/**
	 * Clearing runs first so the default group replaces, rather than joins, any old selection.
	 */
	public void setDefaultValue(Hashtable dpValues,IComponent iComponent,int componentId,String domainName,AdventNetResourceBundle rb,Long loginId)
	{	
		clearValue(iComponent,componentId);
		// A missing "isRulingField" counts as false; a present key must hold a Boolean, and a null
		// value would throw when unboxed.
		if( !dpValues.containsKey("isRulingField") || !(Boolean)dpValues.get("isRulingField")){
			addDefaultGroup(dpValues,loginId,iComponent,componentId,domainName);
		}
	}
	
	/**
	 * <p>
	 * Clear previous value of the component
	 * <p>
	 * @param iComponent the component
	 * @param componentId component Id
	 */
	public void clearValue(IComponent iComponent, int componentId){
		
		ArrayList<FcOption> fcOptionList=new ArrayList<FcOption>();
		
		if(componentId==42){
			((FcMemberOfWithPG)iComponent).setFcOptionList(fcOptionList);
		}else if(componentId==62){
			((FcConfigMemberOfWithPG)iComponent).setFcOptionList(fcOptionList);
		}
		
	}
	
	/**
	 * <p>
	 * Add default group options to FcMemberOfWithPG and FcConfigMemberOfWithPG components
	 * @param dpValues Holds values from Data Provider
	 * @param loginId Login ID
	 * @param iComponent {@link IComponent}
	 * @param componentId component Id
	 * @param domainName the domain name
	 */
	public void addDefaultGroup(Hashtable dpValues,Long loginId,IComponent iComponent,int componentId,String domainName){
		// A null category id skips the category check and the default group is still added.
		Long templateCategoryId=(Long)dpValues.get("templateCategoryId");
		// Modify-object categories get no default group, leaving the cleared empty list.
		if(templateCategoryId != null && FcLayoutUtil.isModifyObjectCategory(templateCategoryId)){
			return; 
		}
		// Only ids 42 and 62 take a default group; others keep what clearValue left.
		if(componentId == 42 || componentId == 62){
		// A missing "defaultGroupOption" throws NullPointerException on setIsSelected.
		FcOption defaultGroupOption=(FcOption)dpValues.get("defaultGroupOption");
		ArrayList<FcOption> fcOptionList=new ArrayList<FcOption>();
			// The shared option object from dpValues is itself marked selected, so the change is
			// visible to anything else holding it.
			defaultGroupOption.setIsSelected(true);
			fcOptionList.add(defaultGroupOption);
			if(componentId == 42){
				((FcMemberOfWithPG)iComponent).setFcOptionList(fcOptionList);
				}else{
				((FcConfigMemberOfWithPG)iComponent).setFcOptionList(fcOptionList);
			}
	}
	}
	
}
