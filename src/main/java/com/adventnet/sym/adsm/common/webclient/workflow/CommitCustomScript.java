/*
 * Runs custom script commands from an approved workflow request against a user object, records in
 * the result map whether the script succeeded, and audits the output. For each input, the command
 * comes from the option labelled CustomScript of a multi-value input, or else from the input's
 * single value. The command is expanded with the request's result values, login id and resource
 * bundle and run through CustomScript. The last script's trimmed output is wrapped in a localized
 * result pattern and audited through TechAuditAPI, even when an exception replaced it with the
 * failure text.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.CustomScript;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class CommitCustomScript extends WorkFlowCommitListener{
    
    /**
     * Constructor for this class. 
     */  
    public CommitCustomScript()  {
     	// Ties every commit of this listener to the password reset report id held in ReportsUtil.
     	reportId =  ReportsUtil.RESET_PASSWORD_USER_MGMT_REPORT_ID.intValue();
    }

    /**
     * Runs the request's custom script for the user and audits the result.
     */
    @Override
    protected String commit (HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
	       
    	// The domain comes from result key 1143. The object name used for the script context and
    	// the audit comes from key 1010.
    	domainName= (String)result.get(1143);
        
        String scriptResult = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.successfully_executed_script");
        String command=null;
        isPostSyncNeeded=false;
        try{
         Hashtable resultHash=new Hashtable();
         resultHash.putAll(result);
         resultHash.put("loginId",loginId);
         resultHash.put("rb", rb);
         ArrayList<AdmpInput> inputsDetails =(ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
         if(!inputsDetails.isEmpty()){
          for(AdmpInput admpInput : inputsDetails){
              command=null;
              if(admpInput.getIsMultiple())
		      {
		       ArrayList<FcOption> inputsList = admpInput.getMultipleInput() ;
		       Iterator iterator = inputsList.iterator();
		       while(iterator.hasNext()){
		        FcOption fcOption = (FcOption)iterator.next();
		        // The label match ignores case, and the first matching option ends the scan. A
		        // multi-value input with no such option leaves command null.
		        if(fcOption.getLabel().equalsIgnoreCase("CustomScript")){
		         command=fcOption.getValue();
		         break;
		        }
		       }
		      }else{
		       command=admpInput.getValue();
		      }
              // command is reset for each input, so an input that yields no command runs no script.
              if(command!=null && !command.equals("")){
            	   command = FormatClientUtil.getFormatValueForCustomScript(command,resultHash, domainName,"");
	               CustomScript customScript = new CustomScript(rb,5L,command,false,null,"admp.deleg.hdt_deleg.cre_role.action_name.custom_script", new JSONObject().put("OBJECT_NAME", getValue(result, 1010)));
	               scriptResult = customScript.runThread();
	               // Stored after each run, so with several inputs only the last script's flag
	               // remains in result.
	               result.put("isExecutionSuccess",customScript.executionSuccess);
	               // Example: '<marker> Tool ... All rights reserved.\r\nDone' begins with the
	               // banner marker and becomes '\r\nDone'. 'Done <marker> ... All rights
	               // reserved.' holds the marker later and is cut to 'Done '.
	               int posOfMsg1 = scriptResult.indexOf("All rights reserved.");
	               if(posOfMsg1!= -1){
	                   if(scriptResult.indexOf("Microsoft (R)") == 0){
	                    scriptResult = scriptResult.substring(posOfMsg1 + "All rights reserved.".length());
	                   }else{
	                    scriptResult = scriptResult.substring(0,scriptResult.indexOf("Microsoft (R)"));
	                   }
	               }
              }
          }  
         }
        }catch(Exception e){
         // Any exception, including one from a missing input list, discards earlier output for the
         // localized failure text. Any success flag already stored stays in result.
         scriptResult= rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.exception_script_execution");
         e.printStackTrace();
        }
        scriptResult = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.custom_script_result"),new Object[]{scriptResult});
        TechAuditAPI.getInstance().auditDeleteObject(loginId, rb.getString("jsp.UserAdmin.user_management"), rb.getString("admp.reports.report_actions.create_request.options.custom_script"), getValue(result, 1010), domainName, scriptResult, rb);
        return scriptResult;
    
   }
    /*
     * Copies the native error messages into the handler's error message list.
     */
    private void addErrorMsgDetails(ArrayList<Hashtable> hndErrorMsgList,ArrayList natErrorMsgList){
        if(natErrorMsgList != null && !natErrorMsgList.isEmpty()){
            for(int i=0;i < natErrorMsgList.size();i++){
                // Each element must be a Hashtable. Any other type throws ClassCastException
                // partway, leaving the earlier elements already added.
                hndErrorMsgList.add((Hashtable)natErrorMsgList.get(i));
            }
        }
          
    }

}
