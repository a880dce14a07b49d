package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class CommitCreateMailBox extends WorkFlowCommitListener{
    
	
    public CommitCreateMailBox()  {
     	reportId =  ReportsUtil.CREATE_MAIL_BOX_REPORT_ID.intValue();
    }

    @Override
    protected String commit (HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
        StringBuffer message=new StringBuffer();
        ArrayList setAttributeList= new  ArrayList();
        try{
	    Hashtable resultHash=new Hashtable();
            resultHash.putAll(result);
            ArrayList attributeList=null;
            attributeList = new ArrayList();
            attributeList.add("distinguishedName");
            attributeList.add("objectGUID");
            attributeList.add("objectSID");
            attributeList.add("mailNickname");
            attributeList.add("homeMDB");
	    attributeList.add("userPrincipalName");
	    attributeList.add("name");
	    attributeList.add("sAMAccountName");
	    attributeList.add("initials");
	    attributeList.add("sn");
	    attributeList.add("givenName");
            attributeList.add("msExchHomeServerName");

	    String sid= getValue(result, 1144);
	    String name=getValue(result,1001);
	    String userlogon= getValue(result, 1002);
	    String lastname=getValue(result,1003);
	    String logonName = getValue(result,1006);
	    String mailAliasFormat ="";
	    String mailServer = "";
	    String mailBox = "";
    	ArrayList<AdmpInput> inputsDetails =(ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
	    for(AdmpInput admpInput : inputsDetails){ 
	        if(admpInput.getIsMultiple())
	    	{
	        ArrayList<FcOption> inputsList = admpInput.getMultipleInput() ;
	        Iterator iterator = inputsList.iterator();
		     while(iterator.hasNext()){
		    	FcOption fcOption = (FcOption)iterator.next();
			    if(!(fcOption.getValue().equals("")))
			    {
			    if(fcOption.getLabel().equalsIgnoreCase("mailFormatValue"))
			    	mailAliasFormat = fcOption.getValue();
			    else if(fcOption.getLabel().equalsIgnoreCase("serverNameValue"))
			    	mailServer =fcOption.getValue();
		            else if(fcOption.getLabel().equalsIgnoreCase("mailBoxStoresValue"))
			    	mailBox = fcOption.getValue();
			    }
		   }
	    }
	    }
            resultHash.put(1101, mailServer);
	    resultHash.put(1082, mailBox);
	    String mailAlias="";
	    boolean validAlias = true;	    
    	if(!mailAliasFormat.equalsIgnoreCase("--")){
            Properties p                    = new Properties();
	        
	        domainName= (String)result.get(1143);
            mailAlias = FormatClientUtil.getFormatValue(new Long(mailAliasFormat), resultHash, domainName,"");
            if(!mailAlias.equals("")) {
                String query = "(&(objectCategory=person)(objectclass=user)(!(sAMAccountName="+escapeFilterValue(logonName)+"))(mailNickName=";                                          
                String splChars = "@()[]\\;:\",<> ";
                for(int i=0;i<mailAlias.length();i++){
                    if(splChars.indexOf(mailAlias.charAt(i)) != -1){
                        validAlias = false;
                    }
                }
                if(validAlias){
	                boolean isExists = ADHandler.checkObjectExist(domainName,loginId,query+mailAlias+"))",null);
                    if(isExists){
                        // numbered suffixes are tried starting from 2
                        int count = 1;
                        while(isExists){
                            count = count+1;
                            isExists = ADHandler.checkObjectExist(domainName,loginId,query+mailAlias+count+"))",null);
                        }
                        mailAlias = mailAlias+count;
                    }
	            }
    	            p.put("ATTRIB_VALUE_COUNT",new Long(1L));
	    	        p.put("ATTRIB_LDAP_NAME","mailNickName");
		        p.put("DATA_HANDLER_TYPE",new Long(3L));
		        p.put("ATTRIB_VALUE",mailAlias);
			    setAttributeList.add(p);
	        }
            }
			Properties p                    = null;
            
		        if(!mailBox.equals("0")){
	            		p = new Properties();
		            	p.put("ATTRIB_VALUE_COUNT",new Long(1L));
		            	p.put("ATTRIB_LDAP_NAME","homeMDB");
		            	p.put("DATA_HANDLER_TYPE",new Long(1L));
		            	p.put("ATTRIB_VALUE",mailBox);
                    	setAttributeList.add(p);
		        }
			p = new Properties();
			p.put("ATTRIB_VALUE_COUNT",new Long(1L));
		    	p.put("ATTRIB_LDAP_NAME","msExchHomeServerName");
			p.put("DATA_HANDLER_TYPE",new Long(1L));
			p.put("ATTRIB_VALUE",mailServer);
			setAttributeList.add(p);
			p = new Properties();
			p.put("ATTRIB_VALUE_COUNT",new Long(1L));
			p.put("DATA_HANDLER_TYPE",new Long(3L));
	        p.put("ATTRIB_LDAP_NAME","mdbusedefaults");
		    p.put("ATTRIB_VALUE","TRUE");
			setAttributeList.add(p);
	   		
		 	
	   		String statMessage="";
			String actionName="";
           	String objectGUID = (String)result.get("OBJECT_GUID");
            String objDistinguishedName = getValue(result,  1004);
            objectGUID    = objectGUID.substring(objectGUID.indexOf("{")+1,objectGUID.indexOf("}")); 
		    boolean usePowershell = false;
		    Properties exchangeServerDetails = new Properties();
		    String exchVersion = "2003";
		    Integer exchType = 2003;
            if(!mailBox.equals("0")){
        		mailServer = ExchangeUtil.getMailboxServer(mailBox,domainName);
        	}
            usePowershell = ExchangeUtil.checkExchange2007(mailServer);
            exchangeServerDetails=ExchangeUtil.getExchangeServerProperty(domainName,mailServer);
            exchVersion = exchangeServerDetails.getProperty("VERSION");
            exchType = ExchangeUtil.getExchType(exchVersion).intValue();
			try{
			    if(mailAlias == null || mailAlias.equalsIgnoreCase("")){
						throw new Exception(rb.getString("client.usermanagement.CreateMailBoxListener.empty_mail_nick_name_is_not_allowed"));
	 			}
		    	actionName = rb.getString("admp.mgmt.user_mgmt.cre_mailbox.mgmtname.create_mailbox");
		    	if(validAlias){
					if(usePowershell){
                         statMessage = ADHandler.createMailBox2007(domainName ,loginId.longValue(),objectGUID,mailAlias,mailBox,exchangeServerDetails,null,objDistinguishedName);
		                 message.append(rb.getString(statMessage));
			    		 if(statMessage.equals(""))
			    		 {
			    			 ADHandlerForMgmt.modifyUser(domainName, loginId, sid, objDistinguishedName, setAttributeList, new ArrayList(), attributeList, null);
			    		 }
					}
			    	if(!usePowershell){
						
						ADHandlerForMgmt.modifyUser(domainName, loginId, sid, objDistinguishedName, setAttributeList, new ArrayList(), null, null);
			    		ADHandler.createMailBox(domainName,loginId,sid, objDistinguishedName,mailBox);
					}
				if (message.length()==0){
		                	message.append(rb.getString("groupmanagement.messages.successfully_modified"));
	                }
		    	}else{
                	message.append(rb.getString("admp.management.usermanagement.create_mailbox.message.pls_enter_valid_alias_name"));
		    	}
				//If user is modified successfully
				if (message.length()==0){
	                message.append(rb.getString("groupmanagement.messages.successfully_modified"));
	            }
	        } catch(LocalizedException le){
                    message = new StringBuffer(rb.getString("groupmanagement.messages.successfully_modified_error")+le.getMessage(rb));
            } catch(Exception e){
                    message= new StringBuffer(e.getMessage());
                }
			 if(mailBox.equals("0")){
					p = new Properties();
						p.put("ATTRIB_VALUE",rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox"));
						p.put("ATTRIB_LDAP_NAME","homeMDB");
						setAttributeList.add(p);
				}
			
            TechAuditAPI.getInstance().auditUserModification(loginId, actionName, getValue(result, 1010), domainName, setAttributeList, new ArrayList(), new ArrayList(), message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);
            }catch(Exception e){
                 e.printStackTrace();
                 message = new StringBuffer(rb.getString("groupmanagement.messages.successfully_modified_error")+e.getMessage());
                 try{
                     TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.mgmt.user_mgmt.cre_mailbox.mgmtname.create_mailbox"), getValue(result, 1010), (String)result.get(1143), setAttributeList, new ArrayList(), new ArrayList(), message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);
                 }catch(Exception auditEx){
                     auditEx.printStackTrace();
                 }
            }
            return message.toString();
    }

    // Escapes the characters that have a meaning inside an LDAP search filter value
    private static String escapeFilterValue(String value){
        if(value == null){
            return value;
        }
        StringBuilder escaped = new StringBuilder();
        for(char c : value.toCharArray()){
            switch(c){
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\u0000': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

}
