/*
 * Carries what one app entity action run needs: the app, configuration and environment, the entity
 * and action names, credentials, the URL, header and parameter values, and the ids of the URL,
 * builder, executor and parser records. Callers fill it through a constructor and setters, then
 * call build(). build() resolves the entity action ids from the names and takes the environment
 * from the app configuration. setBuilderParserExecutorId() and buildQuickActionInput() fill the
 * builder, executor and parser ids from an APFActionExecutions row. clone() gives a copy whose
 * request maps can change without touching the original.
 */
package com.calvodex.wsmfw.apf.acf.bean.io;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionsUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppConfigurationHandler;

import java.io.Serializable;
import java.util.HashMap;

public class APFActionInput implements Serializable, Cloneable
{
     private static final long serialVersionUID = 5L;     
     
     /**
      * When no entity action id was given, build() fills appActionExecutionId, together with
      * appEntityActionId and appEntityId, from the entity action lookup.
      */
     private Long                      appId                       = null, appConfigId = null, environmentId = null, credentialId = null, appActionExecutionId = null;
     /**
      * requestId and refId are typed Object and are only stored and returned in this class.
      */
     private Object                    requestId                   = null;
     private String                    entityName                  = null, actionName=null; 
     private BaseCredential            baseCredential              = null;
     /**
      * clone() copies the URL, header and parameter maps but not properties, so a clone shares its
      * properties map with the original.
      */
     private HashMap <Object, Object>  urlValues = null, headerValues = null, paramValues = null, properties = null;
     private Long                      appEntityActionId           = null;
     private Long                      appEntityId                 = null;
     private Object                    refId                       = null; 
     private Long                      executableActionId          = null;
     
     /**
      * build() takes urlId from the entity action's API URL mapping; the other three ids come from
      * an APFActionExecutions row.
      */
     private Long                      urlId                       = null, parserId = null, executorId = null, builderId = null;
     private Long                      executableEventGroupId      = null;
     /**
      * These two fields are public, so callers can also write them directly. isRetryEnabled starts
      * true and stays on until setActionRetry(false) or a direct write turns it off.
      */
     public Long                       executableActionGroupId     = null;
     public boolean                    isRetryEnabled              = true;


     public APFActionInput(){}
     
     /**
      * Fills only the builder, executor and parser ids and does not store executionId itself. The
      * database lookup runs inside the constructor, so the constructor can throw.
      */
     public APFActionInput(Long executionId) throws Exception
     {
          this.setBuilderParserExecutorId(executionId);
     }

     /**
      * Gives names but no entity action id, so build() must run to resolve appEntityActionId,
      * appEntityId and appActionExecutionId from appId, entityName and actionName.
      */
     public APFActionInput(Long appId, Long appConfigId, String entityName, String actionName)
     {
          this.appId        = appId;
          this.appConfigId  = appConfigId;
          this.entityName   = entityName;
          this.actionName   = actionName;
     }
     
     /**
      * Takes the same parameter types as the previous constructor in a different order. Here the
      * trailing Long is the credential id and no configuration id is set.
      */
     public APFActionInput(Long appId, String entityName, String actionName, Long credentialId)
     {
          this.appId          = appId;
          this.entityName     = entityName;
          this.actionName     = actionName;
          this.credentialId   = credentialId;
     }
     
     /**
      * A non-null environmentId given here is kept by build() instead of the configuration's
      * ENVIRONMENT_ID.
      */
     public APFActionInput(Long appId, Long environmentId, String entityName, String actionName, BaseCredential baseCredential)
     {
          this.appId          = appId;
          this.environmentId  = environmentId;        
          this.entityName     = entityName;
          this.actionName     = actionName;
          this.baseCredential = baseCredential;
     }
     
     /**
      * Sets the entity action id up front, so build() skips the name lookup and goes straight to
      * the URL and environment steps.
      */
     public APFActionInput(Long appId, Long appEntityActionId, Long appEntityId, Long appActionExecutionId)
     {
          this.appId                = appId;
          this.appEntityActionId    = appEntityActionId;
          this.appEntityId          = appEntityId;
          this.appActionExecutionId = appActionExecutionId;
     }

     public APFActionInput(Long appId, Long appConfigId, String entityName, String actionName, HashMap <Object, Object> properties)
     {
          this.appId        = appId;
          this.appConfigId  = appConfigId;          
          this.entityName   = entityName;
          this.actionName   = actionName;
          this.properties   = properties;
     }
     
     /**
      * Each longer constructor adds one more request map, in the order URL values, header values,
      * parameter values, with properties always last.
      */
     public APFActionInput(Long appId, Long appConfigId, String entityName, String actionName, HashMap <Object, Object> urlValues, HashMap <Object, Object> properties)
     {
          this.appId        = appId;
          this.appConfigId  = appConfigId;          
          this.entityName   = entityName;
          this.actionName   = actionName;
          this.urlValues    = urlValues;
          this.properties   = properties;
     }
     
     public APFActionInput(Long appId, Long appConfigId, String entityName, String actionName, HashMap <Object, Object> urlValues, HashMap <Object, Object> headerValues, HashMap <Object, Object> properties)
     {
          this.appId        = appId;
          this.appConfigId  = appConfigId;          
          this.entityName   = entityName;
          this.actionName   = actionName;
          this.urlValues    = urlValues;
          this.headerValues = headerValues;
          this.properties   = properties;
     }
     
     public APFActionInput(Long appId, Long appConfigId, String entityName, String actionName, HashMap <Object, Object> urlValues, HashMap <Object, Object> headerValues, HashMap <Object, Object> paramValues, HashMap <Object, Object> properties)
     {
          this.appId        = appId;
          this.appConfigId  = appConfigId;          
          this.entityName   = entityName;
          this.actionName   = actionName;
          
          this.urlValues    = urlValues;
          this.headerValues = headerValues;
          this.paramValues  = paramValues;
          this.properties   = properties;
     }
     
     /**
      * Copies the execution, builder, executor and parser ids from an APFActionExecutions row the
      * caller already holds, so no lookup runs here. Returns this so the call can be chained.
      */
     public APFActionInput buildQuickActionInput(Row actionExecutionRow) throws Exception
     {
          this.appActionExecutionId = (Long)actionExecutionRow.get("ACTION_EXECUTION_ID");
          this.builderId            = (Long)actionExecutionRow.get("BUILDER_ID");
          this.executorId           = (Long)actionExecutionRow.get("EXECUTOR_ID");
          this.parserId             = (Long)actionExecutionRow.get("PARSER_ID");
          
          return this;
     }
     
     /**
      * Looks up the APFActionExecutions row by executionId and copies its builder, executor and
      * parser ids. Unlike buildQuickActionInput, it leaves appActionExecutionId as it was.
      */
     public void setBuilderParserExecutorId(Long executionId) throws Exception
     {
          Row         appEntityActionRow = (Row)DBUtil.getRowFromTable("APFActionExecutions", "ACTION_EXECUTION_ID", executionId);
          builderId   = (Long)appEntityActionRow.get("BUILDER_ID");
          executorId  = (Long)appEntityActionRow.get("EXECUTOR_ID");
          parserId    = (Long)appEntityActionRow.get("PARSER_ID");
     }

     /**
      * The steps run in order because the URL lookup is keyed by the entity action id that the
      * first step may fill.
      */
     public APFActionInput build() throws Exception
     {
          // The name lookup runs only when no entity action id was set. Otherwise appEntityId and
          // appActionExecutionId stay as the caller set them.
          if(appEntityActionId == null)
          {
               Row         appEntityActionRow = APFActionsUtil.getAppEntityActionRow(appId, entityName, actionName);
               appEntityActionId              = (Long)appEntityActionRow.get("APP_ENTITY_ACTION_ID");
               appEntityId                    = (Long)appEntityActionRow.get("APP_ENTITY_ID");
               appActionExecutionId           = (Long)appEntityActionRow.get("ACTION_EXECUTION_ID");
          }
          
          // When the entity action has no row in APFEntityActionsVsAPIURLs, urlId keeps its
          // previous value and build() goes on.
          Row         appEntityActionAPIRow = (Row)DBUtil.getRowFromTable("APFEntityActionsVsAPIURLs", "APP_ENTITY_ACTION_ID", appEntityActionId);
          if(appEntityActionAPIRow != null)
          {
               urlId          = (Long)appEntityActionAPIRow.get("URL_ID");
          }
          
          // The parameter is read on every call but fills environmentId only when none was set. It
          // must be a String that holds a number, for example "3" gives 3L; any other value makes
          // the cast or parseLong throw.
          Object appConfigEnvId = APFAppConfigurationHandler.getAppConfigParam(appConfigId, "ENVIRONMENT_ID");
          if(environmentId == null && appConfigEnvId != null)
          {
               environmentId = Long.parseLong((String)appConfigEnvId);
          }
          return this;
     }
     
     public void setAppId(Long appId)
     {
          this.appId = appId;
     }
     
     public void setAppConfigId(Long appConfigId)
     {
          this.appConfigId = appConfigId;
     }
     
     public void setEnvironmentId(Long environmentId)
     {
          this.environmentId = environmentId;
     }
 
     public void setActionName(String actionName)
     {
          this.actionName = actionName;
     }
     
     public void setEntityName(String entityName)
     {
          this.entityName = entityName;
     }
     
     public void setCredentialId(Long credentialId)
     {
          this.credentialId = credentialId;
     }
 
     
     public void setBaseCredential(BaseCredential baseCredential)
     {
          this.baseCredential = baseCredential;
     }
 
     public void setRequestId(Object requestId)
     {
          this.requestId = requestId;
     }
     
     public void setAppEntityActionId(Long appEntityActionId)
     {
          this.appEntityActionId = appEntityActionId;
     }
     
     public void setAppEntityId(Long appEntityId)
     {
          this.appEntityId = appEntityId;
     }
     
     public void setAppActionExecutionId(Long appActionExecutionId)
     {
          this.appActionExecutionId = appActionExecutionId;
     }
     
     public void setExecutableActionId(Long executableActionId)
     {
          this.executableActionId = executableActionId;
     }

     public void setURLValues(HashMap <Object, Object> urlValues)
     {
          this.urlValues = urlValues;
     }

     public void setParamValues(HashMap <Object, Object> paramValues)
     {
          this.paramValues = paramValues;
     }

     public void setHeaderValues(HashMap <Object, Object> headerValues)
     {
          this.headerValues = headerValues;
     }
     
     public void setProperties(HashMap <Object, Object> properties)
     {
          this.properties = properties;
     }

     public void setURLId(Long urlId)
     {
          this.urlId = urlId;
     }
     
     public void setBuilderId(Long builderId)
     {
          this.builderId = builderId;
     }

     public void setExecutorId(Long executorId)
     {
          this.executorId = executorId;
     }

     public void setParserId(Long parserId)
     {
          this.parserId = parserId;
     }
     
     /**
      * The name differs from the field: this sets isRetryEnabled, which isRetryEnabled() reads
      * back.
      */
     public void setActionRetry(boolean isRetryEnabled)
     {
          this.isRetryEnabled = isRetryEnabled;
     }
     public void setRefId(Object refId)
     {
          this.refId = refId;
     }

     public void setExecutableEventGroupId(Long executableEventGroupId)
     {
          this.executableEventGroupId = executableEventGroupId;
     }

     public void setExecutableActionGroupId(Long executableActionGroupId)
     {
          this.executableActionGroupId = executableActionGroupId;
     }
     
     public Long getAppId()
     {
          return this.appId;
     }
     
     public Long getAppConfigId()
     {
          return this.appConfigId;
     }
     
     public Long getEnvironmentId()
     {
          return this.environmentId;
     }

     public Long getCredentialId()
     {
          return this.credentialId;
     }
     
     public BaseCredential getBaseCredential()
     {
          return this.baseCredential;
     }
     
     public Object getRequestId()
     {
          return this.requestId;
     }

     public String getActionName()
     {
          return this.actionName;
     }
     
     public String getEntityName()
     {
          return this.entityName;
     }
     
     public Long getExecutableActionId()
     {
          return this.executableActionId;
     }

     public Long getAppEntityActionId()
     {
          return this.appEntityActionId;
     }

     public Long getAppEntityId()
     {
          return this.appEntityId;
     }
     
     public Long getAppActionExecutionId()
     {
          return this.appActionExecutionId;
     }

     public HashMap <Object, Object> getURLValues()
     {
          return this.urlValues;
     }

     public HashMap <Object, Object> getParamValues()
     {
          return this.paramValues;
     }

     public HashMap <Object, Object> getHeaderValues()
     {
          return this.headerValues;
     }
     
     public HashMap <Object, Object> getProperties()
     {
          return this.properties;
     }

     public Long getURLId()
     {
          return this.urlId;
     }
 
     public Long getBuilderId()
     {
          return this.builderId;
     }
     
     public Long getExecutorId()
     {
          return this.executorId;
     }

     public Long getParserId()
     {
          return this.parserId;
     }
     
     public Long getExecutableEventGroupId()
     {
          return this.executableEventGroupId;
     }
     
     public Object getRefId()
     {
          return this.refId;
     }
     
     public Long getExecutableActionGroupId()
     {
          return this.executableActionGroupId;
     }
     
     public boolean isRetryEnabled()
     {
          return this.isRetryEnabled;
     }
     
     /**
      * super.clone() copies every field by reference, then the three request maps are replaced
      * with HashMap copies. Entries added to or removed from the clone's maps therefore leave the
      * original alone. The copies are shallow: keys and values are shared, and properties and
      * baseCredential still point to the same objects.
      */
     @Override
     public APFActionInput clone() throws CloneNotSupportedException
     {
          APFActionInput cloneInput = null;
          cloneInput = (APFActionInput)super.clone();
          HashMap <Object, Object> urlValues = cloneInput.getURLValues();
          cloneInput.setURLValues(urlValues != null ? (HashMap <Object, Object>)urlValues.clone() : null);
          
          HashMap <Object, Object> headerValues = cloneInput.getHeaderValues();
          cloneInput.setHeaderValues(headerValues != null ? (HashMap <Object, Object>)headerValues.clone() : null);
          
          HashMap <Object, Object> paramValues = cloneInput.getParamValues();
          cloneInput.setParamValues(paramValues != null ? (HashMap <Object, Object>)paramValues.clone() : null);
          
          return cloneInput;
     }
}
