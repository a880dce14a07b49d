package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Collects error entries per key. Each key holds a list of tables, in insertion order, with
 * ERROR_SEVERITY, ERROR_MESSAGE, NATIVE_ERROR_MESSAGE and an optional ERROR_CODE.
 */
public class NativeError{
    private Hashtable errors = null;
    /**
     * List of required attributes.
     */
    private ArrayList attrList = null;
    
    /**
     * attributes and values hashtable.
     */
    private Properties attrVsValues = null;
    
    /**
     * To get the hashtable(error details as hashtable).
     * @return Hashtable
     */
    public Hashtable getErrors () {
        return errors;
    }
    
    /**
     * Used to set attributes
     * @param attribList ArrayList
     */
    public void setAttrList(ArrayList attribList) {
        attrList = attribList ;
    }
    
    /**
     * It will return the attribute list
     * @return ArrayList list of attributes passed by the user.
     */
    public ArrayList getAttrList(){
        return attrList ;
    }
    
    /**
     * It will be used to the hashtable
     * @param attribVsValues Properties
     */
    public void setAttrVals(Properties attribVsValues) {
        this.attrVsValues = attribVsValues ;
    }
    
    /**
     * It will return the hashtable(attribute and values).
     * @return Properties object
     */
    public Properties getAttrVals() {
        return attrVsValues ;
    }
    
    /**
     * to get the particular error(hashtable)
     * @param key Object
     * @return Hashtable
     */
    public Hashtable getError(Object key) {
        // Only the first entry recorded for the key is returned. Later entries are ignored here.
        if(errors != null) {
            ArrayList<Hashtable> errorList = (ArrayList)errors.get(key);
            if(errorList != null) {
                return errorList.get(0);
            }
            return null;
        }
        return null;
    }
    
    /**
     * To get the Severity level of the particular error
     * @param key Object
     * @return String severity Level.
     */
    public String getSeverityLevel(Object key) {
        String s = null;
        if(errors != null) {
            ArrayList<Hashtable> errorList = (ArrayList)errors.get(key);
            if(errorList != null && !errorList.isEmpty()) {
                Hashtable h = errorList.get(0);
                s = (String)h.get("ERROR_SEVERITY");
            }
        }
        return s;
    }
    
    /**
     * To get the whole error message
     * @param key Object
     * @param rb Resouirce Bundle
     * @return String error message.
     */
    public String getErrorMessage(Object key, AdventNetResourceBundle rb) {
        StringBuilder strBuilder = new StringBuilder();
        ArrayList nativeErrorList = getErrorMessage(key);
        if( ( nativeErrorList != null ) && ( !nativeErrorList.isEmpty() ) )
        {
            for (Object errorMsg : nativeErrorList)
            {
                strBuilder.append( rb.getString( errorMsg.toString() ) + " " );
            }
            return strBuilder.toString();
        }
        return null;
    }
    
    /**
     * To get the Hastable of a particular error.
     * @param key Object
     * @return Hashtable object.
     */
    public Hashtable getErrorDetails (Object key) {
        Hashtable errordetails = null;
        if(errors != null) {
            ArrayList<Hashtable> errorList = (ArrayList)errors.get(key);
            if(errorList != null && !errorList.isEmpty()) {
                errordetails = errorList.get(0);
            }
        }
        return errordetails;
    }
      
    /**
     * To get the arraylist of error messages.
     * @param key Object for which array list of error message is required.
     * @return ArrayList
     */
    public ArrayList getErrorMessage(Object key) {
        // Returns null if nothing has been recorded at all, and an empty list if the key is
        // unknown. Each entry contributes its message key, native text and an optional code
        // suffix.
        ArrayList nativeErrorList = null;
        if(errors != null) {
            ArrayList<Hashtable> errorList = (ArrayList)errors.get(key);
            nativeErrorList = new ArrayList();
            if(errorList != null && !errorList.isEmpty()) {
                ArrayList errorMessagesList = new ArrayList();
                for(Hashtable hashtable : errorList) {
                    // entries repeating an already listed native message are skipped
                    nativeErrorList.add(hashtable.get("ERROR_MESSAGE"));
                    String message = (String)hashtable.get("NATIVE_ERROR_MESSAGE");
                    // Empty native messages are never treated as duplicates, so every entry
                    // without one is listed.
                    if(!message.equals("")) {
                        if(errorMessagesList.contains(message)) {
                            nativeErrorList.remove(nativeErrorList.size() - 1);
                            continue;
                        } else {
                            errorMessagesList.add(message);
                        }
                    }
                    nativeErrorList.add(message);
                    // A code of "0" or an absent code adds no suffix. Otherwise the parts are, for
                    // example, " - ", the label key, " : ", "5", " ".
                    if( (hashtable.get("ERROR_CODE")!=null ) && (!(hashtable.get("ERROR_CODE").equals("0"))))
                    {
                        nativeErrorList.add(" - ");
                        nativeErrorList.add("admp.common.native.error_text.error_code");
                        nativeErrorList.add(" : ");
                        nativeErrorList.add((String)hashtable.get("ERROR_CODE"));
                        nativeErrorList.add(" ");
                    }
                }
            }
        }
        return nativeErrorList;
    }
    
    /**
     * Returns an arraylist of error messages given a key.
     * Can be used to get list of errors.
     * @param key Object key
     * @return ArrayList of error messages corresponding to a particualr key.
     */
    public ArrayList<Hashtable> getErrorList(Object key)
    {
       // The empty list is returned only while no error has been recorded. After that, the stored
       // list for the key is returned.
       ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
        
        if (errors != null)
        {
            errorList = (ArrayList) errors.get( key );
        }
        return errorList;
    }
    
    /**
     * To set the error list with error severity, error code, error message.
     * @param key Object
     * @param errorSeverity String
     * @param errorCode Object 
     * @param errorMessage Object
     * @param nativeErrorMessage Object
     */
    public void setErrorList(Object key, String errorSeverity, Object errorCode, Object errorMessage, Object nativeErrorMessage) {
        if(errors == null) {
            errors = new Hashtable();
        }
        ArrayList<Hashtable> errorList = (ArrayList)errors.get(key);
        if(errorList == null) {
            errorList = new ArrayList<Hashtable>();
        }
        Hashtable errorTable = new Hashtable();
        errorTable.put("ERROR_SEVERITY", errorSeverity);
        if(errorCode != null) {
            errorTable.put("ERROR_CODE", errorCode);
        }
        errorTable.put("ERROR_MESSAGE", errorMessage);
        if(nativeErrorMessage != null) {
            nativeErrorMessage =  ((String)nativeErrorMessage).trim();
            errorTable.put("NATIVE_ERROR_MESSAGE", (String)nativeErrorMessage);
        } else {
            errorTable.put("NATIVE_ERROR_MESSAGE", "");
        }
        errorList.add(errorTable);
        System.out.println("setting error lists : " +errorTable +" for the key : " +key);
        errors.put(key, errorList);
    }
	
	/**
     * To set the error list with error severity, error code, error message and alternate key.
     * @param key Object
     * @param errorSeverity String
     * @param errorCode Object 
     * @param errorMessage Object
     * @param nativeErrorMessage Object
	 * @param alternateKey alternate key for correctly identifying a native error entry
     */
    public void setErrorList(Object key, String errorSeverity, Object errorCode, Object errorMessage, Object nativeErrorMessage, String alternateKey) {
		if(errors == null) {
            errors = new Hashtable();
        }
        ArrayList<Hashtable> errorList = (ArrayList)errors.get(key);
        if(errorList == null) {
            errorList = new ArrayList<Hashtable>();
        }
        Hashtable errorTable = new Hashtable();
        errorTable.put("ERROR_SEVERITY", errorSeverity);
        if(errorCode != null) {
            errorTable.put("ERROR_CODE", errorCode);
        }
        errorTable.put("ERROR_MESSAGE", errorMessage);
        if(nativeErrorMessage != null) {
            nativeErrorMessage =  ((String)nativeErrorMessage).trim();
            errorTable.put("NATIVE_ERROR_MESSAGE", (String)nativeErrorMessage);
        } else {
            errorTable.put("NATIVE_ERROR_MESSAGE", "");
        }
        if(alternateKey!=null)
		{
			alternateKey=alternateKey.trim();
			errorTable.put("ALTERNATE_KEY",alternateKey);
		}
		else
		{
			errorTable.put("ALTERNATE_KEY","");
		}

        errorList.add(errorTable);
        System.out.println("setting error lists : " +errorTable +" for the key : " +key);
        errors.put(key, errorList);
    }
	
    
    public String toString() {
        StringBuilder builder = new StringBuilder();
        String key;
        if(errors != null) {
            for(Enumeration enumeration = errors.keys(); enumeration.hasMoreElements(); ) {
                // Keys are cast to String, so non-String keys passed to setErrorList fail here.
                key = (String)enumeration.nextElement();
                ArrayList<Hashtable> list = (ArrayList)errors.get(key);
                builder.append("key is "+key);
                builder.append("error values = ");
                if(list != null && !list.isEmpty()) {
                    for(Hashtable hashtable : list) {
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
    
    /**
     * Used to get the first error message only.
     * @param key Object for which the first error message is required.
     * @return ArrayList with the parts of the first error message.
     */
    public ArrayList getFirstErrorMessage(Object key) {
        ArrayList nativeErrorList = null;
        if(errors != null) {
            ArrayList<Hashtable> errorList = (ArrayList)errors.get(key);
            nativeErrorList = new ArrayList();
            if(errorList != null && !errorList.isEmpty()) {
                for(int i = 0; ((i < errorList.size()) && (i < 1)); i++) {
                    // As we are using only the first element
                    Hashtable hashtable = errorList.get(0);
                    nativeErrorList.add(hashtable.get("ERROR_MESSAGE"));
                    String message = (String)hashtable.get("NATIVE_ERROR_MESSAGE");
                    nativeErrorList.add(message);
                    if( (hashtable.get("ERROR_CODE")!=null ) && ( !(hashtable.get("ERROR_CODE").equals("0"))))
                    {
                        nativeErrorList.add(" - ");
                        nativeErrorList.add("admp.common.native.error_text.error_code");
                        nativeErrorList.add(" : ");
                        nativeErrorList.add((String)hashtable.get("ERROR_CODE"));
                        nativeErrorList.add(" ");
                    }
                }
            }
   
        }
        
        return nativeErrorList;
    }
    
}
