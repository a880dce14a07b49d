/*
 * Resolves Scheduler cell values mostly from inputValues rather than from the value itself. For
 * DOMAIN_NAME and DESCRIPTION, the value is a schedule id matched against the SCHEDULE_ID of each
 * Hashtable in "schedulerList". The report and message columns read the "folderMessage" table, and
 * the status column maps a status string to localized text. Any other column returns null.
 */
package com.adventnet.sym.adsm.common.webclient.transformers;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Transformer which is applied for Default Scheduler Module.</br>
 * All the cell value will be rendered using this class.
 */

public class SchedulerDefaultTransformer implements Transformers {

    /**
     * Default Transformer for rendering the cell value of the Scheduler Module.
     */
    @Override
    public Object renderCell(AdventNetResourceBundle rb, String columnName, Object value, HashMap attributeProperties, HashMap inputValues, boolean isExport){

        Object returnValue=null;
        if(columnName.equalsIgnoreCase("DOMAIN_NAME")){
            ArrayList schedulerList = (ArrayList) inputValues.get("schedulerList");
            ArrayList domainNames = new ArrayList();
            // The scan does not stop at a match, so if several entries share the id, the last one
            // wins.
            for(int i=0;i<schedulerList.size();i++){
                Hashtable SchedulerDetails = (Hashtable) schedulerList.get(i);
                if(SchedulerDetails.get("SCHEDULE_ID").equals(value)){
                    domainNames=(ArrayList)SchedulerDetails.get("DOMAIN_NAME");
                }
            }
            if(domainNames.size()== 0){
                // When the matched list is empty, the "all domains" label is added to that same
                // list object, which is then returned.
                domainNames.add(rb.getString("admp.reports.schedule_reports.scheduler.all_domains"));
            }
            returnValue=domainNames;
        }else if(columnName.equalsIgnoreCase("DESCRIPTION")){
            ArrayList schedulerList = (ArrayList) inputValues.get("schedulerList");
            String desc = "";
            for(int i=0;i<schedulerList.size();i++){
                Hashtable SchedulerDetails = (Hashtable) schedulerList.get(i);
                if(SchedulerDetails.get("SCHEDULE_ID").equals(value)){
                    // DESCRIPTION holds a resource key that is resolved through rb. If no schedule
                    // matches, an empty string is returned.
                    desc=rb.getString((String)SchedulerDetails.get("DESCRIPTION"));
                }
            }
            returnValue=desc;
        }
        else if(columnName.equalsIgnoreCase("REPORT_DETAILS")){
            Hashtable folderMessage = (Hashtable) inputValues.get("folderMessage");
            // An empty folderMessage yields an empty string instead of a lookup.
            if(!folderMessage.isEmpty()){
                returnValue = folderMessage.get("folderPath");
            }else{
                returnValue = "";
            }
        } else if(columnName.equalsIgnoreCase("MESSAGES")){
            Hashtable folderMessage = (Hashtable) inputValues.get("folderMessage");
            if(!folderMessage.isEmpty()){
                // The stored message is a resource key, not display text.
                returnValue = rb.getString((String)folderMessage.get("message"));
            }else{
                returnValue = "";
            }
        } else if(columnName.equalsIgnoreCase("TASK_EXECUTION_STATUS")){
            // The match ignores case. Any status other than success or processing, including
            // null-free unknown strings like "error", is shown as failure.
            if(((String)value).equalsIgnoreCase("success")){
                returnValue = rb.getString("client.util.SchedulerInputsUtil.success");
            }else if(((String)value).equalsIgnoreCase("processing")){
                returnValue = rb.getString("client.util.SchedulerInputsUtil.processing");
            }else{
                returnValue = rb.getString("client.util.SchedulerInputsUtil.failure");
            }
        }
        return returnValue;
    }
}
