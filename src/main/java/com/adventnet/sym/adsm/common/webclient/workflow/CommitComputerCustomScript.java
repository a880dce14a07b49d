/*
 * Runs the custom script commands of an approved workflow request against a computer object, then
 * audits and returns the script output. The request's result values, login id and resource bundle
 * are copied into one Hashtable and substituted into each non-empty command, which runs through
 * CustomScript and has its banner text trimmed. Only the last script run supplies the returned
 * text, and an exception replaces it with a localized failure message. The text is wrapped in a
 * localized result pattern and recorded through TechAuditAPI on both paths, and the inherited
 * isPostSyncNeeded flag is cleared.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.CustomScript;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

public class CommitComputerCustomScript extends WorkFlowCommitListener{
    
    
    public CommitComputerCustomScript()  {
     	// The inherited reportId is set once here to the computer reset report id, so every commit
     	// from this listener is tied to that report.
     	reportId =  ReportsUtil.RESET_COMPUTER_MGMT_REPORT_ID.intValue();
    }

    @Override
    protected String commit (HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
	    	domainName= (String)result.get(3016);
	        
	        // Default text, returned only when no input carries a non-empty command.
	        String scriptResult = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.successfully_executed_script");
	        isPostSyncNeeded=false;
	        try{
	         Hashtable resultHash=new Hashtable();
	         resultHash.putAll(result);
	         resultHash.put("loginId",loginId);
	         resultHash.put("rb", rb);
	         ArrayList<AdmpInput> inputsDetails =(ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
	         if(!inputsDetails.isEmpty()){
	             for(AdmpInput admpInput : inputsDetails){
	              String command = admpInput.getValue();
	              if(command!=null && !command.equals("")){
	                   command = FormatClientUtil.getFormatValueForCustomScript(command,resultHash, domainName,"computer");
	                   CustomScript customScript = new CustomScript(rb,5L,command,false,null,"admp.deleg.hdt_deleg.cre_role.action_name.custom_script", new JSONObject().put("OBJECT_NAME", getValue(result, 3001)));
	                   scriptResult = customScript.runThread();
	                   // Banner trimming: output that begins with the banner marker loses
	                   // everything up to and including 'All rights reserved.', so '<marker> Tool
	                   // ... All rights reserved.\nok' becomes '\nok'. Otherwise the text from the
	                   // marker onward is cut.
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
	         scriptResult= rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.exception_script_execution");
	         e.printStackTrace();
	        }
	        // Success, script output or failure text is placed into the localized pattern as
	        // argument {0} before auditing.
	        scriptResult = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.custom_script_result"),new Object[]{scriptResult});
	        TechAuditAPI.getInstance().auditDeleteObject(loginId, rb.getString("jsp.UserAdmin.computer_management"), rb.getString("admp.reports.report_actions.create_request.options.custom_script"), getValue(result, 3001), domainName, scriptResult, rb);
	        return scriptResult; 
                
        }
    
      private  void  addErrorMsgDetails(ArrayList<Hashtable> hndErrorMsgList,ArrayList natErrorMsgList){
              if(natErrorMsgList != null && !natErrorMsgList.isEmpty()){
                  for(int i=0;i < natErrorMsgList.size();i++){
                      hndErrorMsgList.add((Hashtable)natErrorMsgList.get(i));
                  }
              }
                
          }
	   

}
