/*
 * Holds the outcome of one action run for an app configuration and entity action: the returned
 * object, a numeric code, a status flag and two retry flags. One instance can be reused across
 * attempts through reset(), which clears the outcome but keeps the ids and the isRetried flag.
 */
package com.calvodex.wsmfw.apf.acf.bean.io;

import java.io.Serializable;

public class APFActionResult implements Serializable, Cloneable
{
     private static final long serialVersionUID = 2L;
     
     private Long                appConfigId        = null;
     /**
      * Set and read through setEntityActionId and getEntityActionId, whose names drop the "app"
      * prefix of the field.
      */
     private Long                appEntityActionId  = null;
     private Object              result             = null;
     private Integer             resultCode         = null;
     /**
      * Starts false, so getResultStatus() returns false until a caller sets it.
      */
     private boolean             resultStatus       = false;
     private boolean             isRetried          = false;
     private boolean             isRetryNeeded      = false;

     public APFActionResult(){}
     
     public APFActionResult(Long appConfigId, Long appEntityActionId)
     {
          this.appConfigId = appConfigId;
          this.appEntityActionId = appEntityActionId;
     }
     
     public APFActionResult(Long appEntityActionId)
     {
          this.appEntityActionId = appEntityActionId;
     }

     public void setAppConfigId(Long appConfigId)
     {
          this.appConfigId = appConfigId;
     }
     
     public void setEntityActionId(Long appEntityActionId)
     {
          this.appEntityActionId = appEntityActionId;
     }
     
     public void setIsRetried(boolean isRetried)
     {
          this.isRetried = isRetried;
     }
     
     public void setResult(Object result)
     {
          this.result = result;
     }
     
  
     public void setResultCode(Integer resultCode)
     {
          this.resultCode = resultCode;
     }     
     public void setResultStatus(boolean resultStatus)
     {
          this.resultStatus = resultStatus;
     }
     
     public void setRetryNeeded(boolean isRetryNeeded)
     {
          this.isRetryNeeded = isRetryNeeded;
     }
     
     public Long getAppConfigId()
     {
          return this.appConfigId;
     }
     
     public Long getEntityActionId()
     {
          return this.appEntityActionId;
     }
     
     public Object getResult()
     {
          return this.result;
     }
     public Integer getResultCode()
     {
          return this.resultCode;
     }
     
     public boolean getResultStatus()
     {
          return this.resultStatus;
     }
     
     public boolean getIsRetried()
     {
          return this.isRetried;
     }
     
     public boolean isRetryNeeded()
     {
          return this.isRetryNeeded;
     }
     
     /**
      * Returns result, code, status and isRetryNeeded to their starting values. It keeps
      * appConfigId, appEntityActionId and isRetried, so a retry marker survives the reset. Returns
      * this so the call can be chained.
      */
     public APFActionResult reset()
     {
          this.result        = null;
          this.resultCode    = null;
          this.resultStatus  = false;
          this.isRetryNeeded = false;
          
          return this;
     }
     
     /**
      * Copies the fields as they are, so both instances share the same result object and changes
      * made inside it show through either one.
      */
     @Override
     public APFActionResult clone() throws CloneNotSupportedException
     {
          APFActionResult cloneResult = null;
          cloneResult = (APFActionResult)super.clone();
          
          return cloneResult;
     }
}
