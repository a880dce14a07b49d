/*
 * Builds the list of nineteen user account control flag choices for drop-down component 3 of a
 * user report, reading every label from the resource bundle. setDefaultValue is the single entry
 * point. For component 3 it casts the component to FcDropDown, adds the options in a fixed order
 * and assigns the list; for any other id it does nothing. Normal account is the one option
 * constructed as selected.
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

/**
 * <p>
 * Data Provider for Field Set - user account control flags
 * </p>
 */
public class RFUserAccountControlFlags implements IDataProvider,FcLayoutRhsConstants
{
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId)
   {
        // component 3: drop-down list
        if(componentId==3)
        {
            // If the component under id 3 is not an FcDropDown, this cast throws
            // ClassCastException before any bundle lookup.
            FcDropDown fcDropDown = (FcDropDown)iComponent;
            // The order of adds is the display order, and it does not put the selected default
            // first: normal account sits eighth.
            ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
            // One variable is reused for every option. Each FcOption is added to the list before
            // the name is pointed at the next, so the list ends up holding nineteen separate
            // objects. A new flag therefore needs both its construct line and its add line, placed
            // as a pair at the wanted position.
            FcOption fcOption = new FcOption(rb.getString("report.user.user_account_flag.script"),rb.getString("report.user.user_account_flag.script"), false);
            fcOptionList.add(fcOption);
            fcOption = new FcOption(rb.getString("report.user.user_account_flag.accountdisable"),rb.getString("report.user.user_account_flag.accountdisable"), false);
            fcOptionList.add(fcOption);
            fcOption = new FcOption(rb.getString("report.user.user_account_flag.homedir_required"),rb.getString("report.user.user_account_flag.homedir_required"), false);
            fcOptionList.add(fcOption);
            fcOption = new FcOption(rb.getString("report.user.user_account_flag.passwd_notreqd"),rb.getString("report.user.user_account_flag.passwd_notreqd"), false);
            fcOptionList.add(fcOption);
            fcOption = new FcOption(rb.getString("report.user.user_account_flag.passwd_cant_change"),rb.getString("report.user.user_account_flag.passwd_cant_change"), false);
            fcOptionList.add(fcOption);
            fcOption = new FcOption(rb.getString("report.user.user_account_flag.encrypted_text_pwd_allowed"),rb.getString("report.user.user_account_flag.encrypted_text_pwd_allowed"), false);
            fcOptionList.add(fcOption);
            fcOption = new FcOption(rb.getString("report.user.user_account_flag.temp_duplicate_account"),rb.getString("report.user.user_account_flag.temp_duplicate_account"), false);
            fcOptionList.add(fcOption);
            // Normal account is the only option passed true, which makes it the preselected flag;
            // every other call passes false. Setting another to true would give two options built
            // as selected.
            fcOption = new FcOption(rb.getString("report.user.user_account_flag.normal_account"),rb.getString("report.user.user_account_flag.normal_account"), true);
            fcOptionList.add(fcOption);
            fcOption = new FcOption(rb.getString("report.user.user_account_flag.interdomain_trust_account"),rb.getString("report.user.user_account_flag.interdomain_trust_account"), false);
            fcOptionList.add(fcOption);
            fcOption = new FcOption(rb.getString("report.user.user_account_flag.workstation_trust_account"),rb.getString("report.user.user_account_flag.workstation_trust_account"), false);
            fcOptionList.add(fcOption);
            fcOption = new FcOption(rb.getString("report.user.user_account_flag.server_trust_account"),rb.getString("report.user.user_account_flag.server_trust_account"), false);
            fcOptionList.add(fcOption);
            fcOption = new FcOption(rb.getString("report.user.user_account_flag.dont_expire_password"),rb.getString("report.user.user_account_flag.dont_expire_password"), false);
            fcOptionList.add(fcOption);
            fcOption = new FcOption(rb.getString("report.user.user_account_flag.mns_logon_account"),rb.getString("report.user.user_account_flag.mns_logon_account"), false);
            fcOptionList.add(fcOption);
            fcOption = new FcOption(rb.getString("report.user.user_account_flag.smartcard_required"),rb.getString("report.user.user_account_flag.smartcard_required"), false);
            fcOptionList.add(fcOption);
            fcOption = new FcOption(rb.getString("report.user.user_account_flag.trusted_for_delegation"),rb.getString("report.user.user_account_flag.trusted_for_delegation"), false);
            fcOptionList.add(fcOption);
            fcOption = new FcOption(rb.getString("report.user.user_account_flag.not_delegated"),rb.getString("report.user.user_account_flag.not_delegated"), false);
            fcOptionList.add(fcOption);
            fcOption = new FcOption(rb.getString("report.user.user_account_flag.use_des_key_only"),rb.getString("report.user.user_account_flag.use_des_key_only"), false);
            fcOptionList.add(fcOption);
            fcOption = new FcOption(rb.getString("report.user.user_account_flag.dont_req_preauth"),rb.getString("report.user.user_account_flag.dont_req_preauth"), false);
            fcOptionList.add(fcOption);
            fcOption = new FcOption(rb.getString("report.user.user_account_flag.trusted_to_auth_for_delegation"),rb.getString("report.user.user_account_flag.trusted_to_auth_for_delegation"), false);
            fcOptionList.add(fcOption);
            // The complete list is assigned only after the last add, so a lookup that throws
            // partway leaves the drop-down without a partial list from this method.
            fcDropDown.setFcOptionList(fcOptionList);
        }
    }	
}
