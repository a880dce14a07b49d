/*
 * For component id 3, fills a drop-down with five localized remote-control states. Disabled comes
 * first, followed by four enabled variants. The variants differ in whether user permission is
 * required and whether the session is interacted with or only viewed.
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

public class RFTerminalServiceRemoteControl implements IDataProvider, FcLayoutRhsConstants {
	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
		// Any other component id leaves the component unchanged. A non-FcDropDown component with
		// id 3 fails the cast.
		if(componentId == 3){
			FcDropDown fcDropDown = (FcDropDown)iComponent;
			ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();			
			FcOption fcOption = null;
			// Value and label are the same localized text, so a stored choice depends on the
			// language. "Disabled" is the only option built with true as its third argument, and
			// the rest follow in the order shown.
			fcOption = new FcOption(rb.getString("admp.reports.user.customized_column_values.Disabled"),rb.getString("admp.reports.user.customized_column_values.Disabled"),true);
			fcOptionList.add(fcOption);
			fcOption = new FcOption(rb.getString("admp.reports.ts_reports.shadowing.enabled_req_user_perm_interact_sesn"),rb.getString("admp.reports.ts_reports.shadowing.enabled_req_user_perm_interact_sesn"),false);
			fcOptionList.add(fcOption);
			fcOption = new FcOption(rb.getString("admp.reports.ts_reports.shadowing.enabled_not_req_user_perm_interact_sesn"),rb.getString("admp.reports.ts_reports.shadowing.enabled_not_req_user_perm_interact_sesn"),false);
			fcOptionList.add(fcOption);
			fcOption = new FcOption(rb.getString("admp.reports.ts_reports.shadowing.enabled_req_user_perm_view_sesn"),rb.getString("admp.reports.ts_reports.shadowing.enabled_req_user_perm_view_sesn"),false);
			fcOptionList.add(fcOption);
			fcOption = new FcOption(rb.getString("admp.reports.ts_reports.shadowing.enabled_not_req_user_perm_view_sesn"),rb.getString("admp.reports.ts_reports.shadowing.enabled_not_req_user_perm_view_sesn"),false);
			fcOptionList.add(fcOption);
			fcDropDown.setFcOptionList(fcOptionList);
		}		
	}
}
