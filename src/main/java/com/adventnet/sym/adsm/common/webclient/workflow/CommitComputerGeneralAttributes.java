/*
 * Commits a workflow request that changes a computer's managedBy attribute in Active Directory and
 * audits the change. The domain, SID and DN come from fixed result keys, and the new value comes
 * from the request's first input. One attribute property set is built from that value and passed
 * to ADHandlerForMgmt.modifyUser. The returned message is localized success or failure text.
 * Failures from the directory call are caught and still audited, while a failure before it is only
 * printed and leaves the message empty.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class CommitComputerGeneralAttributes extends WorkFlowCommitListener{
    
	
    public CommitComputerGeneralAttributes()  {
     	reportId =  ReportsUtil.MODIFY_COMPUTERS_GENERAL_ATTRIBUTE_REPORT_ID.intValue();
    }

    @Override
    protected String commit (HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
        StringBuffer message=new StringBuffer();
        String guid="";
        String accountStatus="";
        Boolean accountDisableFlag = true;
        try{
            String sid = (String)result.get(3018);
	        String dn = (String)result.get(3020);
            domainName= (String)result.get(3016);
            guid = (String)result.get(3017);
            ArrayList<AdmpInput> inputList = (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
            // Only the first AdmpInput is read, and its options are scanned in order.
            ArrayList<FcOption> data = inputList.get( 0 ).getMultipleInput() ;
            Iterator itr = data.iterator();
            String attribValue="";
            while(itr.hasNext()){
		          FcOption fcOption = (FcOption)itr.next();
		       
		      // Options labelled addReportObjs or dataSourceType are skipped, and each other
		      // option overwrites attribValue, so the last remaining option wins. With none left,
		      // the value stays empty.
		      if(!(fcOption.getLabel().equalsIgnoreCase("addReportObjs"))&&!(fcOption.getLabel().equalsIgnoreCase("dataSourceType")) ) 
		      { 
		    	  attribValue=fcOption.getValue();
		      }
		    }
            Properties p = new Properties();
            ArrayList setAttributeList = new ArrayList();
		    // An empty value also carries DW_CONTROL_CODE 1 in the same property set.
		    if(attribValue.equals("")){
		    	p.put("DW_CONTROL_CODE",new Long(1L));
	   		 }
	   	    p.put("ATTRIB_VALUE_COUNT",new Long(1L));
		    p.put("ATTRIB_LDAP_NAME","managedBy");
	   	 	p.put("ATTRIB_VALUE",attribValue);
	   	 	p.put("DATA_HANDLER_TYPE",new Long(1L));
		    setAttributeList.add(p);

	   	 	// The new value is also stored under 'manager' in the result map passed in, so the
	   	 	// change is visible to code holding that map after commit returns.
	   	 	result.put("manager",attribValue);
	   	 	
			out.log(Level.INFO, "MODIFY Computer, DOMAIN :  "+domainName +" SID : "+sid + " ATTRIBUTELIST : "+setAttributeList);
	   	try{		
	   		if(setAttributeList.size() !=0){	   			
	   			   			
	   		ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, setAttributeList, new ArrayList(), attributeList, null);	   			
	   		if (message.length()==0){
                message.append(rb.getString("client.computermanagement.ModifyComputersGeneral.successfully_modified"));
                }
	   		else{
	   		    message.insert(0,rb.getString("client.computermanagement.ModifyComputersGeneral.successfully_modified_error"));	
	   		}
	   		}
	   		else{
	   			message.insert(0,rb.getString("client.computermanagement.ModifyComputersGeneral.unable_to_modify_the_computer_error"));
	   		}
	   			   		
	        }catch(LocalizedException le){
	            // Directory failures replace any message with the localized failure text followed
	            // by the exception's message, which is localized through rb for a
	            // LocalizedException.
	            message= new StringBuffer(rb.getString("client.computermanagement.ModifyComputersGeneral.unable_to_modify_the_computer") + " " + le.getMessage(rb));
	        }
	        catch(Exception e){
	            message= new StringBuffer(rb.getString("client.computermanagement.ModifyComputersGeneral.unable_to_modify_the_computer") + " " + e.getMessage());
	        }
	        
	        
	        		// Runs after both success and a caught directory failure, recording the
	        		// attribute list and final message against the object id taken from
	        		// audit_info.
	        		TechAuditAPI.getInstance().auditComputerModification(loginId, rb.getString("admp.mgmt.common.mgmtcategory.modify_gen_attribs"), getValue(result, 3001), domainName, setAttributeList, new ArrayList(), new ArrayList(), message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);
        }catch(Exception e){
        	            e.printStackTrace();
        	        }
             return message.toString();
    }

}
