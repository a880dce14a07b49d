/*
 * Collects errors per key and answers queries about them. setErrorList appends a table with
 * ERROR_SEVERITY, ERROR_MESSAGE and, when given, ERROR_CODE to that key's list, and creates the
 * outer table on first use. The lookups read this shared state: getError, getSeverityLevel and
 * checkForException look only at a key's first, oldest entry, while getErrorMessage walks every
 * entry. Before the first setErrorList call the outer table is null, so lookups return null or an
 * empty list, checkForException does nothing and toString returns a fixed placeholder.
 */
package com.calvodex.ads.fw.ldap.ad;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSADErrorHandler {

    /**
     * Maps each key to its list of error tables; stays null until setErrorList creates it.
     */
    private Hashtable errors = null;

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Returns the live table itself, so changes a caller makes show up in later lookups.
     */
    public Hashtable getErrors(){
        return errors;
    }

    public Hashtable getError(Object key){
        logger.log(Level.INFO,"The key on error is : "+key+" t error e"+errors);
        if(errors != null){
            ArrayList<Hashtable> errorList=(ArrayList<Hashtable>)errors.get(key);
            if(errorList != null){
                return  errorList.get(0);
            }
        }
        return null;
    }

    public String getSeverityLevel(Object key){
        String s=null;
        if(errors != null){
            ArrayList<Hashtable> errorList=(ArrayList)errors.get(key);
            if(errorList != null && !errorList.isEmpty()){
                Hashtable h= errorList.get(0);
                s=(String)h.get("ERROR_SEVERITY");
            }
        }
        return s;
    }

    /**
     * Throws ADSADException only when the key's first error has severity SEVERE, compared ignoring
     * case; any other first severity returns normally, even if a later entry for the same key is
     * SEVERE.
     */
    public void checkForException(Object key) throws Exception{
        if(errors != null){
            logger.log(Level.INFO,"ADS Error:"+key);
            ArrayList<Hashtable> errorList=(ArrayList)errors.get(key);
            if(errorList != null && !errorList.isEmpty()){
                Hashtable h= errorList.get(0);
                String severity=(String)h.get("ERROR_SEVERITY");
                if("SEVERE".equalsIgnoreCase(severity)) {
                    String code = (String) h.get("ERROR_CODE");
                    String message = (String) h.get("ERROR_MESSAGE");
                    logger.log(Level.INFO,"Throwing ADS Exception : "+message+"::::: For the Key :::"+key);
                    throw new ADSADException(severity,code,message,key);
                }
            }
        }
    }

    /**
     * Flattens every entry into one token list: the message, the native message if present and,
     * when a code exists, " - ", the resource key adssp.error.native.error_code, " : ", the code
     * and "&&". One entry with message M and code C gives [M, " - ", key, " : ", C, "&&"].
     */
    public ArrayList getErrorMessage(Object key){
        ArrayList throwList = new ArrayList();

        if(errors != null){

            ArrayList<Hashtable> errorList=(ArrayList<Hashtable>)errors.get(key);
            StringBuilder errorString = new StringBuilder();
            if(errorList != null && !errorList.isEmpty()){
                for (Hashtable hashtable : errorList) {
                    throwList.add((String)hashtable.get("ERROR_MESSAGE"));
                    // setErrorList in this class never stores a NATIVE_ERROR_MESSAGE entry.
                    if(hashtable.get("NATIVE_ERROR_MESSAGE") != null){
                        throwList.add((String) hashtable.get("NATIVE_ERROR_MESSAGE"));
                    }
                    if (hashtable.get("ERROR_CODE") != null)
                    {
                        throwList.add(" - ");
                        throwList.add("adssp.error.native.error_code");throwList.add(" : ");throwList.add((String) hashtable.get("ERROR_CODE"));
                        throwList.add("&&");
                    }
                }

            }
        }
        return throwList;
    }

    /**
     * Returns a new empty list when nothing has been recorded at all, but null when errors exist
     * only under other keys; otherwise it returns the stored list itself.
     */
    public ArrayList<Hashtable> getErrorList(Object key){
        ArrayList<Hashtable> errorList= new ArrayList<Hashtable>();

        if(errors != null){

            errorList=(ArrayList<Hashtable>)errors.get(key);

        }
        return errorList;
    }

    /**
     * key and errorSeverity must be non-null, because Hashtable rejects null keys and values. Each
     * call appends, so the first call for a key decides what the first-entry lookups report.
     */
    public void setErrorList(Object key,String errorSeverity,Object errorCode,Object errorMessage, Object nativeErrorMessage){

        if(errors == null){
            errors=new Hashtable();
        }
        ArrayList<Hashtable> errorList=(ArrayList<Hashtable>)errors.get(key);
        if(errorList == null){
        	errorList = new ArrayList();
        }

        Hashtable errorTable=new Hashtable();
        errorTable.put("ERROR_SEVERITY",errorSeverity);
        if(errorCode != null){
            errorTable.put("ERROR_CODE",errorCode);
        }
        logger.log(Level.INFO,"setErrorList errorMessage : "+errorMessage);
        String frerr = null;
        // The native message is used only when errorMessage is null, and either one passes through
        // findReasonableErrorMessage; errorCode is cast to String first, so on these paths a code
        // that is not a String throws ClassCastException.
        if(errorMessage != null) {
			frerr = findReasonableErrorMessage((String) errorCode, errorMessage);
			logger.log(Level.INFO," findReason Error Message "+errorMessage);
			errorTable.put("ERROR_MESSAGE", frerr);

		}
        else if(nativeErrorMessage != null){

			frerr = findReasonableErrorMessage((String) errorCode, nativeErrorMessage);
			logger.log(Level.INFO," findReason Error Message(nativeErrorMessage) "+errorMessage);
        	errorTable.put("ERROR_MESSAGE", frerr);
		}
		else{
            errorTable.put("ERROR_MESSAGE", (String) errorMessage);
        }

        errorList.add(errorTable);
        logger.log(Level.INFO,"setting error lists : "+errorTable+" for the key : "+key);
        errors.put(key,errorList);
    }

    /**
     * Returns the message cast to String and ignores the code; a subclass can override this to map
     * codes to other text.
     */
    public String findReasonableErrorMessage(String errorCode,Object errorMessage){
    	String reasonMsg=(String)errorMessage;
		return reasonMsg;
	}

    /**
     * Keys are cast to String, so a key that is not a String throws ClassCastException here; keys
     * come in the Hashtable's enumeration order, not in insertion order.
     */
    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();


        if(errors != null){
            String key;
            ArrayList<Hashtable> list;

            for (Enumeration enumeration = errors.keys() ; enumeration.hasMoreElements() ;) {

                key=(String)enumeration.nextElement();
                list = (ArrayList<Hashtable>)errors.get(key);

                builder.append("key is "+key);
                builder.append("error values = ");
                if(list != null && !list.isEmpty()){
                    for (Hashtable hashtable : list) {
                        builder.append("{");
                        builder.append("ERROR_SEVERITY : "+hashtable.get("ERROR_SEVERITY"));
                        builder.append("ERROR_CODE : "+hashtable.get("ERROR_CODE"));
                        builder.append("ERROR_MESSAGE : "+hashtable.get("ERROR_MESSAGE"));
                        builder.append("}, ");
                    }
                }
            }

            return builder.toString();

        }

        return "Error Object is  null";

    }
}
