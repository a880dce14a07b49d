/*
 * Supplies the default technician-table rules: rows for default users and the logged-in user
 * cannot be checked, every technician can be edited, enable/disable and delete are withheld from
 * the logged-in user, and delete also requires a zero group-product count. getTooltipMessage
 * explains the disabled actions.
 */
package com.calvodex.ads.fw.onpremise.delegation.table;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.text.MessageFormat;

import org.json.JSONArray;

public class DefaultCentralisedTechnicianTableAdapterImpl implements CentralisedTechnicianTableAdapter {

    @Override
    public boolean isTechnicianRowDisabled(Row aaaLoginRow) {
       Long userId = (Long) aaaLoginRow.get("USER_ID");
       // Either a default user or the currently logged-in user makes the row disabled.
       return TechnicianUtil.isDefaultUser(userId) || userId.equals(UserHandler.getUserId()) ? true : false;
    }
    
    @Override
    public boolean isTechnicianEditActionAllowed(Row aaaLoginRow){
        // Every technician may be edited under these default rules.
        return Boolean.TRUE;
    }

    @Override
    public boolean isEnableDisableActonAllowed(Row aaaLoginRow) {
        Long userID = (Long) aaaLoginRow.get("USER_ID");
        return userID.equals(UserHandler.getUserId()) ? false:true ;
    }

    @Override
    public boolean isDeleteActionAllowed(Row aaaLoginRow, int groupVsProductCount) {
        Long userID = (Long) aaaLoginRow.get("USER_ID");
        // The conditional operator binds looser than &&, so the logged-in user gets false and
        // anyone else gets true only when the count is zero; a count of 2 gives false.
        return userID.equals(UserHandler.getUserId()) ? false:true && groupVsProductCount == 0 ;
    }

    @Override
    public String getTooltipMessage(Row aaaLoginRow, String action, ADSResourceBundle resourceBundle) throws Exception {
        Long userId = (Long) aaaLoginRow.get("USER_ID");
        String userName = (String) aaaLoginRow.get("NAME");
        String domainName = (String) aaaLoginRow.get("DOMAINNAME");

        boolean isCurrentUser = userId.equals(UserHandler.getUserId());
        // The default admin must match both the admin user name and the application domain.
        boolean isDefaultAdmin = userName.equals(TechnicianUtil.getAdminUserName()) && domainName.equals(CommonUtil.getApplicationDomainName());

        switch (action) {
            case "DISABLED_ENABLER_TOOLTIP":
                    return isCurrentUser 
                            ? resourceBundle.getString("ads.centralised_technician.cannot_modify_current_user") 
                            : resourceBundle.getString("ads.centralised_technician.cannot_modify_admin");
            case "DISABLED_DELETE_TOOLTIP":
                    // For delete, the logged-in-user message wins, then the default-admin message,
                    // and otherwise the parent-product message with the product display name
                    // filled in.
                    return isCurrentUser 
                            ? resourceBundle.getString("ads.centralised_technician.cannot_delete_current_user") 
                            : isDefaultAdmin ? resourceBundle.getString("ads.centralised_technician.cannot_delete_admin") 
                            : MessageFormat.format(resourceBundle.getString("ads.centralised_technician.cannot_delete_parent_pdt"), CommonUtil.getProductDisplayName());
        }
        // Any other action name yields an empty tooltip.
        return "";
    }

    @Override
    public void addCustomAuthTypeFilterOptions(JSONArray authTypeList, ADSResourceBundle rb) {
        // Do nothing
    }
    
}
