/*
 * Builds the option lists for the GPO drop-downs. getOptions maps an attribute id to an ordered
 * array of resource-bundle keys. setDefaultValue turns each key into an FcOption whose label comes
 * from the bundle, marks the first one selected, and stores the list on the drop-down. Unlike the
 * other providers, it does not filter on the id; it casts whatever component it gets.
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

public class FcGPODataProvider implements IDataProvider,  FcLayoutRhsConstants
{
	// Attribute ids of the GPO drop-downs handled by this provider
	public static final int GPO_PERMISSIONS = 6047;
	public static final int GPO_ACETYPE = 6048;
	public static final int GPO_TRUSTEETYPE = 6055;
	public static final int GPO_STATUS = 7506;
	public static final int GPO_LINK_STATUS = 7507;
	public static final int GPO_ENFORCE_STATUS = 7508;
	public static final int IS_INHERITED_LINK = 7509;
	public static final int GPO_INHERITANCE_STATUS = 7511;
	
	/**
	 * Returns resource keys, not display text, in the order they will appear. An unknown id falls
	 * through every branch and returns the empty array from the first line. GPO_INHERITANCE_STATUS
	 * and IS_INHERITED_LINK both return the same yes/no pair.
	 */
	public String[] getOptions(int attribId)
	{ 
		String[] options = new String[0];
 		if(attribId==GPO_PERMISSIONS)//for GPO Permissions.
		{
			options = new String[]{
				"admp.native.reports.security_reports.permissions.accessperm_read", 
				"admp.deleg.hdt_deleg.cre_role.action_name.apply_gpo", 
				"admp.mgmt.gpo_mgmt.edit_settings_modify", 
				"admp.mgmt.gpo_mgmt.edit_settings",
				"admp.deleg.hdt_deleg.cre_role.action_name.custom_per"
			};
		}
		else if(attribId== GPO_TRUSTEETYPE)//for gpo trustee type.
		{
			options = new String[]{
				"admp.admin.custom_settgs.ldap_attrbs.attribvalue_user",
				"admp.admin.custom_settgs.ldap_attrbs.attribvalue_groups",
				"admp.reports.gpo_delegation_report.well_known_Principal"
			};
		}
		else if(attribId== GPO_ACETYPE)//for GPO AceType.
		{
			options = new String[]{
				"admp.native.reports.ntfs_reports.permissions.accesstype_allow", 
				"admp.native.reports.ntfs_reports.permissions.accesstype_deny"
			};
		}
		else if(attribId== GPO_ENFORCE_STATUS)
		{
			options = new String[]{
				"admp.mgmt.gpo_mgmt_enforced",
				"admp.mgmt.gpo_mgmt_not_enforced"
			};
		}
		else if(attribId== GPO_INHERITANCE_STATUS)
		{
			options = new String[]{
				"ads.common.text.translation.yes", 
				"ads.common.text.translation.no"
			};
		}
		else if(attribId== GPO_STATUS)
		{
			// This list has five entries, the longest here, so the first of them becomes the
			// default when setDefaultValue runs.
			options = new String[]{
				"admp.mgmt.gpo_mgmt.fully_enabled",
				"admp.mgmt.gpo_mgmt.computer_settings_only_enabled",
				"admp.mgmt.gpo_mgmt.user_settings_only_enabled",
				"admp.mgmt.gpo_mgmt.fully_disabled",
				"admp.mgmt.gpo_mgmt_not_available"
			};
		}
		else if(attribId== GPO_LINK_STATUS)
		{
			options = new String[]{
				"admp.reports.user.customized_column_values.Enabled",
				"admp.reports.user.customized_column_values.Disabled"
			};
		}
		else if(attribId== IS_INHERITED_LINK)
		{
			options = new String[]{
				"ads.common.text.translation.yes", 
				"ads.common.text.translation.no"
			};
		}
		return options;
	}

	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int attribId, String domainName, AdventNetResourceBundle rb, Long loginId) 
	{
		// Any exception, such as a failed cast or a failing bundle lookup, is printed and
		// swallowed. Because setFcOptionList runs last, a failure leaves the drop-down's earlier
		// list in place.
		try
		{	
			FcDropDown fcDropDown=(FcDropDown) iComponent;
			ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
 			// For an unknown id the array is empty, so the loop does not run and an empty list
 			// with nothing selected is set.
 			String[] options = getOptions(attribId);
 			for(int i=0;i<options.length;i++)
			{
 				// Only index 0 is selected, so the first key in each getOptions array is the
 				// default. For GPO_ACETYPE that is the allow entry, and reordering an array
 				// changes the default.
 				boolean isSelected = ((i==0)?true:false);
 				// Each option keeps the key as its value and uses the bundle text as its label, so
 				// stored values stay the same whatever the locale.
 				FcOption optionObject = new FcOption(options[i], rb.getString(options[i]), isSelected);
 				fcOptionList.add(optionObject);
			}
			fcDropDown.setFcOptionList(fcOptionList);
		}
		catch(Exception ex)
		{
			ex.printStackTrace(); 
		}
		
	}
}
