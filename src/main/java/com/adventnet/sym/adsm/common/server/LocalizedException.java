/*
 * Carries an error as one of three payloads (a single message key, a list of keys or detail maps,
 * or one detail map) and turns it into display text later, once a resource bundle is supplied.
 * Each constructor fills just one payload. The text-building methods check the list or map first
 * and fall back to detailMessage, which stays an empty string unless the String constructor set
 * it.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class LocalizedException extends Exception {

    /**
     * Fallback for the text-building methods; it is empty text rather than null when the list or
     * map constructor was used.
     */
    private String detailMessage = "";
    /**
     * Entries may be plain message keys or Hashtable detail maps, and getMessage(rb) handles each
     * kind differently.
     */
    private ArrayList msgList;
    private Hashtable errorDetails;

    public LocalizedException (String message) {
        super(message);
        this.fillInStackTrace();
        detailMessage = message;
        
    }
    
    /**
     * super() gets no message here, so the inherited no-argument getMessage() returns null for
     * this form; use getMessage(rb) or getErrorMsgString instead.
     */
    public LocalizedException (ArrayList messageList) {
        this.fillInStackTrace();
        this.msgList = messageList;        
    }

    public LocalizedException (Hashtable errorDetails) {
        this.fillInStackTrace();
        this.errorDetails = errorDetails;        
    }

    /**
     * Builds text from the constructor's own detail map without passing its fields through the
     * bundle: ERROR_MESSAGE, then NATIVE_ERROR_MESSAGE, an error-code part when ERROR_CODE is set
     * and not "0", and NATIVE_ERROR_MESSAGE again; only a null or empty map makes it look up
     * detailMessage in rb.
     */
    public String getMsgFromDetails(AdventNetResourceBundle rb) {
    	StringBuilder strBuilder = new StringBuilder();
    	if(errorDetails != null && !errorDetails.isEmpty()){
    		String message = (String)errorDetails.get("NATIVE_ERROR_MESSAGE");
       		strBuilder.append(errorDetails.get("ERROR_MESSAGE"));
       		strBuilder.append(message);
			if(errorDetails.get("ERROR_CODE") != null && !(errorDetails.get("ERROR_CODE")).equals("0")){
				strBuilder.append(" - ");
				strBuilder.append("admp.common.native.error_text.error_code");
				strBuilder.append(" : ");
				strBuilder.append((String)errorDetails.get("ERROR_CODE"));
				strBuilder.append(" ");
			}
   			strBuilder.append(message);
   			return strBuilder.toString();
    	}
    	return rb.getString(detailMessage);
    }

    /**
     * To get the localized error message.
     * @param rb the resource bundle from where the error messages
     * 			can be picked from
     * @return the localized error message
     */
    public String getMessage(AdventNetResourceBundle rb) {
    	// Concatenates every entry with no separator: map entries go through getDecodedErrorMsg
    	// and any other entry is looked up by its toString() as a key; a non-empty list takes
    	// priority over detailMessage.
    	StringBuilder strBuilder = new StringBuilder();
        if(msgList != null && !msgList.isEmpty()){
        	for(Object errorMsg : msgList){
        		if(errorMsg instanceof Hashtable){
        			strBuilder.append(getDecodedErrorMsg((Hashtable)errorMsg, rb));
        		}else{
        			strBuilder.append(rb.getString(errorMsg.toString()));
        		}
        	}
        	return strBuilder.toString();
        }
        return rb.getString(detailMessage);
    }
    
 	public Hashtable getErrorDetails() {
		return errorDetails;
	}

	public ArrayList getErrorMsgList() {
		return msgList;
	}

	/**
	 * Joins the raw, unlocalized entries with commas and no trailing one, e.g. ["a.key", "b.key"]
	 * gives "a.key,b.key"; count tracks the position so the comma is skipped after the last entry.
	 */
	public String getErrorMsgString(){
		StringBuilder strBuilder = new StringBuilder();
		if( msgList != null && !(msgList.isEmpty()) ){
        	Iterator errorMsgs = msgList.iterator();
        	int count = 0;
			while(errorMsgs.hasNext()){
				strBuilder.append( ( (errorMsgs.next()) ));
				if(count!=(msgList.size()-1)){
					strBuilder.append(",");
				}
				count++;
        	}
        	return strBuilder.toString();
        }
        return detailMessage;
	}

	/**
	 * Same layout as getMsgFromDetails but for a map passed in, with each field and the error-code
	 * label looked up in rb; e.g. ERROR_CODE "5" adds " - ", the label, " : 5 ". A null or empty
	 * map returns detailMessage as is, without a bundle lookup.
	 */
	public String getDecodedErrorMsg( Hashtable errorDetails , AdventNetResourceBundle rb){
    	StringBuilder strBuilder = new StringBuilder();
        if(errorDetails != null && !errorDetails.isEmpty()){
        	String message = rb.getString((String)errorDetails.get("NATIVE_ERROR_MESSAGE"));
       		strBuilder.append(rb.getString((String)errorDetails.get("ERROR_MESSAGE")));
      		strBuilder.append(message);
    		if(errorDetails.get("ERROR_CODE") != null && !(errorDetails.get("ERROR_CODE")).equals("0")){
    			strBuilder.append(" - ");
    			strBuilder.append(rb.getString("admp.common.native.error_text.error_code"));
    			strBuilder.append(" : ");
    			strBuilder.append((String)errorDetails.get("ERROR_CODE"));
    			strBuilder.append(" ");
    		}
 			strBuilder.append(message);
 			return strBuilder.toString();
        }
        return detailMessage;
    }

    
}
