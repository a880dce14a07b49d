/*
 * Collects errors per key, each key holding an ordered list of tables with ERROR_SEVERITY,
 * ERROR_CODE and ERROR_MESSAGE entries. setErrorList appends to a key's list, and the readers look
 * either at its first entry (getError, getSeverityLevel, checkForException) or at every entry
 * (getErrorMessage, toString). checkForException turns a SEVERE first entry into an
 * ADSADException. Keys are passed through StringUtil.maskExceptFirstAndLast before being logged.
 */
package com.calvodex.ads.fw.ldap.ad;

import com.calvodex.ads.fw.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSADErrorHandler
{
  /**
   * Created by the first setErrorList call; until then every reader returns null, an empty list or
   * the fixed toString text.
   */
  private Hashtable errors = null;

  private static Logger logger = Logger.getLogger("ADSLogger");

  public Hashtable getErrors()
  {
    return this.errors;
  }

  /**
   * Returns only the first error recorded for the key, or null; the log line also builds the full
   * message list through getErrorMessage.
   */
  public Hashtable getError(Object key)
  {
    logger.log(Level.INFO, ("The key on error is : " + StringUtil.maskExceptFirstAndLast(String.valueOf(key)))
      + " t error e" + 
      getErrorMessage(key));

    if (this.errors != null)
    {
      ArrayList errorList = (ArrayList)this.errors.get(key);
      if (errorList != null) {
        return (Hashtable)errorList.get(0);
      }
      return null;
    }

    return null;
  }

  public String getSeverityLevel(Object key)
  {
    String s = null;
    Hashtable h;
    if (this.errors != null)
    {
      ArrayList errorList = (ArrayList)this.errors.get(key);
      if ((errorList != null) && (!errorList.isEmpty()))
      {
        h = (Hashtable)errorList.get(0);
        s = (String)h.get("ERROR_SEVERITY");
      }
    }
    return s;
  }

  /**
   * Only the first entry decides, so a later SEVERE entry never throws; severity is compared
   * ignoring case, so "severe" throws as well.
   */
  public void checkForException(Object key) throws Exception
  {
    if (this.errors != null)
    {
      logger.log(Level.INFO, "ADS Error:" + StringUtil.maskExceptFirstAndLast(String.valueOf(key)));
      ArrayList errorList = (ArrayList)this.errors.get(key);
      if ((errorList != null) && (!errorList.isEmpty()))
      {
        Hashtable h = (Hashtable)errorList.get(0);
        String severity = (String)h.get("ERROR_SEVERITY");
        if ("SEVERE".equalsIgnoreCase(severity))
        {
          String code = (String)h.get("ERROR_CODE");
          String message = (String)h.get("ERROR_MESSAGE");
          logger.log(Level.INFO, "Throwing ADS Exception : " + message + "::::: For the Key :::" + StringUtil.maskExceptFirstAndLast(String.valueOf(key)));
          throw new ADSADException(severity, code, message, key);
        }
      }
    }
  }

  /**
   * Flattens every entry into tokens; for example an entry with message "Bind failed" and code
   * "49" gives ["Bind failed", " - ", "adssp.error.native.error_code", " : ", "49", "&&"], and a
   * native message, when present, follows the message.
   */
  public ArrayList getErrorMessage(Object key) {
    ArrayList throwList = new ArrayList();
    if (this.errors != null)
    {
      ArrayList errorList = (ArrayList)this.errors.get(key);
      new StringBuilder();
      if ((errorList != null) && (!errorList.isEmpty()))
      {
        
        Iterator i = errorList.iterator();
		
        while (i.hasNext()) {	
			Hashtable element = (Hashtable)i.next();
          throwList.add((String)element.get("ERROR_MESSAGE"));
          if (element.get("NATIVE_ERROR_MESSAGE")!=null) {
          throwList.add(((String)element.get("NATIVE_ERROR_MESSAGE")));
          }
          if (element.get("ERROR_CODE")!=null) {
        	throwList.add(" - ");
			throwList.add("adssp.error.native.error_code");
			throwList.add (" : ");
          throwList.add((String)element.get("ERROR_CODE"));
          throwList.add("&&");
          }		
        }
      }
    }	
		return throwList;
  }

  /**
   * Returns an empty list only when no error was ever set; for a key with no errors it returns
   * null.
   */
  public ArrayList<Hashtable> getErrorList(Object key)
  {
    ArrayList<Hashtable> errorList = new ArrayList<>();
    if (this.errors != null) {
      errorList = (ArrayList)this.errors.get(key);
    }
    return errorList;
  }

  /**
   * Hashtable rejects null values, so errorSeverity must be non-null and one of the two messages
   * must be given; the message takes priority over the native message, and errorCode must then be
   * a String or null because it is cast.
   */
  public void setErrorList (Object key, String errorSeverity, Object errorCode, Object errorMessage, Object nativeErrorMessage)
  {
    if (this.errors == null)
    {
      this.errors = new Hashtable();
    }
    // Appends to the key's existing list, so repeated calls keep earlier errors in order and the
    // first one remains the one checkForException tests.
    ArrayList errorList = (ArrayList)this.errors.get(key);
    String frerr = null;
    if (errorList == null)
    {
      errorList = new ArrayList();
    }
    Hashtable errorTable = new Hashtable();
    errorTable.put("ERROR_SEVERITY", errorSeverity);
    if (errorCode != null)
    {
      errorTable.put("ERROR_CODE", errorCode);
    }
	
	logger.log(Level.INFO,"setErrorList errorMessage : "+errorMessage);
	if (errorMessage !=  null)
	{
		frerr = findReasonableErrorMessage((String)errorCode, errorMessage);
		logger.log(Level.INFO," findReason Error Message "+errorMessage);
		errorTable.put("ERROR_MESSAGE",frerr );
	} else if(nativeErrorMessage !=  null) {
        frerr = findReasonableErrorMessage((String)errorCode, nativeErrorMessage);
		logger.log(Level.INFO," findReason Error Message(nativeErrorMessage) "+errorMessage);
		errorTable.put("ERROR_MESSAGE",frerr );	
	} else {
		errorTable.put("ERROR_MESSAGE", (String)errorMessage);
	}
    
    errorList.add(errorTable);
    logger.log(Level.INFO, "setting error lists : " + errorTable + " for the key : " + StringUtil.maskExceptFirstAndLast(String.valueOf(key)));
    this.errors.put(key, errorList);
  }

  	/**
  	 * Returns errorMessage cast to String, ignoring errorCode; a non-String message throws
  	 * ClassCastException.
  	 */
  	public String findReasonableErrorMessage(String errorCode,Object errorMessage)
  	{
		String reasonMsg = (String)errorMessage;
		return reasonMsg;
	}

  /**
   * Keys are cast to String, so every key must be a String here; each entry prints as a braced
   * group of severity, code and message after the masked key.
   */
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    if (this.errors != null)
    {
      Enumeration enumeration = this.errors.keys();
      while (enumeration.hasMoreElements())
      {
        String key = (String)enumeration.nextElement();
        ArrayList list = (ArrayList)this.errors.get(key);
        builder.append("key is " + StringUtil.maskExceptFirstAndLast(key + ""));
        builder.append("error values = ");
        if ((list != null) && (!list.isEmpty()))
        {
          Iterator i = list.iterator();
          while (i.hasNext())
          {
            Hashtable element = (Hashtable)i.next();

            builder.append("{");
            builder.append("ERROR_SEVERITY : " + element.get("ERROR_SEVERITY"));
            builder.append("ERROR_CODE : " + element.get("ERROR_CODE"));
            builder.append("ERROR_MESSAGE : " + element.get("ERROR_MESSAGE"));
            builder.append("}, ");
          }
        }
      }
      return builder.toString();
    }return "Error Object is  null";
  }
}
