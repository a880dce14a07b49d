package com.calvodex.ads.fw.onpremise.delegation.table;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import org.json.JSONArray;

/**
 * Handle table adapter actions in Technician table
 */
public interface CentralisedTechnicianTableAdapter {

    /**
     * isTechnicianRowDisabled will check a particular technician row in
     * CentralisedTechnicianTableModel can be checked or not
     *
     * @param aaaLoginRow
     * @return true if row is disabled
     */
    public boolean isTechnicianRowDisabled(Row aaaLoginRow);
    
    /**
     * isTechnicianEditActionAllowed will check a edit action should be allowed
     * for particular technician or not.
     *
     * @param aaaLoginRow
     * @return true if allowed
     */
    public boolean isTechnicianEditActionAllowed(Row aaaLoginRow);

    /**
     * getTooltipMessage will return the tooltip for a disabled action in Technician table
     *
     * @param aaaLoginRow
     * @param toolTipView
     * @param rb
     * @return tooltip message
     * @throws Exception
     */
    public String getTooltipMessage(Row aaaLoginRow, String toolTipView, ADSResourceBundle rb)throws Exception;
    
    /**
     * Decides if enable/disable action is allowed for a technician
     * @param aaaLoginRow 
     * @return boolean
     */
    public boolean isEnableDisableActonAllowed(Row aaaLoginRow);
    
    /**
     * Decides if the technician can be deleted or not.
     * @param aaaLoginRow
     * @param groupVsProductsCount
     * @return boolean
     */
    public boolean isDeleteActionAllowed(Row aaaLoginRow, int groupVsProductsCount);
    
    /**
     * Add any Custom options for the authentication filter in Manage Technician table.
     * 
     */
    public void addCustomAuthTypeFilterOptions(JSONArray authTypeList,ADSResourceBundle rb);

}
