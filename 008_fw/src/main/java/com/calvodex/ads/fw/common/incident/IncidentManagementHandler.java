/*
 * Serves the incident tool operations from rows of the ADSIncidentManagementCenter table.
 * getAllToolsList reads every row. The other per-tool methods find a row by TOOL_NAME, resolve its
 * IMPL_CLASS through WhitelistedReflectionHandler with the ALLOWED_IMPL_CLASS list, create a new
 * instance and call one method on it by reflection. They then turn the result into a status code
 * on the ResponseBuilder. Each such method catches every exception, logs it at SEVERE and sets
 * status 7427, so callers get a filled builder and never an exception. No state is kept between
 * calls: each call makes its own implementation instance, and getTicketDetails builds and returns
 * its own ResponseBuilder.
 */
package com.calvodex.ads.fw.common.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.constants.IncidentConstants;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <code>IncidentManagementHandler</code> class contains the methods which are used to 
 * perform the incident management operations 
**/

public class IncidentManagementHandler implements IncidentManagementConstants
{  
  /**
   * <code>getAllToolsList</code> This method is used to fetch the list of all the different tools configured in our tool.
   *
   * @param ResponseBuilder for creating the response.
   * 
   * @return ResponseBuilder for creating the response.
  **/
  public static ResponseBuilder getAllToolsList(ResponseBuilder responseBuilder)
  {
    // Any failure, including a failed cast of a column value, ends in the catch below with status
    // 7427 and no tool list.
    try
    {
      JSONArray onPremToolsList = new JSONArray();
      JSONArray onDemandToolsList = new JSONArray();
      JSONObject tempObject = new JSONObject();
      JSONArray response = new JSONArray();

      // The query has no criteria, so every configured tool row is read, through the cached
      // persistence.
      SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));
      query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "*"));
      DataObject obj = CommonUtil.getCachedPersistence().get(query);
      Iterator<?> itr = null;

      if ((obj != null) && !obj.isEmpty())
      {
        itr = obj.getRows("ADSIncidentManagementCenter");
        while (itr.hasNext())
        {
          JSONObject temp = new JSONObject();
          Row r = (Row) itr.next();
          temp.put("TOOL_NAME", (String) r.get("TOOL_NAME"));
          // The display key is sent as stored; it is not resolved against a resource bundle here.
          temp.put("TOOL_DISPLAY_NAME", (String) r.get("TOOL_DISPLAY_KEY"));

          // The unboxing cast needs a non-null IS_ONDEMAND; a null value throws
          // NullPointerException and the whole call reports 7427.
          if ((Boolean) r.get("IS_ONDEMAND"))
          {
            onDemandToolsList.put(temp);
          }
          else
          {
            onPremToolsList.put(temp);
          }

        }
        // A section is added only when it has tools, with the cloud section first. For example,
        // two on-demand rows and no on-premise rows give a one-element array keyed CLOUD.
        if (onDemandToolsList.length() > 0)
        {
          tempObject.put("TITLE", "ember_cloud");
          tempObject.put("KEY", "CLOUD");
          tempObject.put("TOOL_LIST", onDemandToolsList);
          response.put(tempObject);
        }

        // A new object is needed because the cloud object is already held by the response array;
        // writing the on-premise keys into it would alter that entry.
        tempObject = new JSONObject();
        if (onPremToolsList.length() > 0)
        {
          tempObject.put("TITLE", "ember_onpremise");
          tempObject.put("KEY", "ONPREMISE");
          tempObject.put("TOOL_LIST", onPremToolsList);
          response.put(tempObject);
        }

      }
      // An empty table gives status 7427 rather than an empty list.
      if (response.length() > 0)
      {
        responseBuilder.addKeyPair("INCIDENT_TOOL_LIST", response);
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
      }
      else
      {
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
      }
      return responseBuilder;
    }

    catch (Exception e)
    {
      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
      IncidentManagementUtil.log(Level.SEVERE,"Error Occurred in IncidentManagementHandler.getAllToolsList method : ", e);
    }
    return responseBuilder;
  }
  
  /**
   * <code>getConfigDetails</code> This method is used to fetch the configurations details of a tool configured in our tool.
   *
   * @param toolName name of the tool.
   * @param ResponseBuilder for creating the response.
   * 
   * @return ResponseBuilder for creating the response.
  **/
  public static ResponseBuilder getConfigDetails(String toolName,ResponseBuilder responseBuilder)
  {
    JSONObject returnJson = new JSONObject();
    try
    {
      // Exact match on TOOL_NAME, so a missing or unknown SELECTED_TOOL lands in the empty branch
      // below.
      DataObject obj = CommonUtil.getCachedPersistence().get("ADSIncidentManagementCenter",
          new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), toolName, 0));

      if ((obj == null) || obj.isEmpty())
      {
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        return responseBuilder;
      }

      // Only the first row is used if several rows share the name.
      Row r = obj.getFirstRow("ADSIncidentManagementCenter");
      Class<?> implClass = new WhitelistedReflectionHandler().forName(null, IncidentConstants.IncidentSecurityConstants.ALLOWED_IMPL_CLASS, (String) r.get("IMPL_CLASS"));
      // newInstance needs an accessible no-argument constructor.
      Object instanceObject = implClass.newInstance();
      // getDeclaredMethod searches only the concrete class, so the method must be declared in
      // IMPL_CLASS itself, not just inherited.
      Method method = instanceObject.getClass().getDeclaredMethod("getConfigDetails");
      // A result that is not a JSONObject throws ClassCastException and ends as 7427.
      returnJson = (JSONObject) method.invoke(instanceObject);

      // An empty configuration object counts as failure.
      if (returnJson.length() > 0)
      {
        responseBuilder.addKeyPair("TOOL_CONFIGURATION", returnJson);
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
      }
      else
      {
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
      }
    }

    catch (Exception e)
    {
      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
      IncidentManagementUtil.log(Level.SEVERE,"Error Occurred in IncidentManagementHandler.getConfigDetails method : ", e);
    }
    return responseBuilder;
  }
  
  /**
   * <code>saveConfigurations</code> This method is used to save the configurations details of a tool 
   * configured in our tool.
   *
   * @param HttpServletRequest.
   * @param ADSResouceBundle used for Internationalizing the application.
   * @param ResponseBuilder for creating the response.
   * 
   * @return ResponseBuilder for creating the response.
  **/
  public static ResponseBuilder saveConfigurations(HttpServletRequest request, ADSResourceBundle rb, ResponseBuilder responseBuilder)
  {
    JSONObject returnJson = new JSONObject();
    try
    {
      String toolName = request.getParameter("SELECTED_TOOL");
      // The REQUEST parameter is HTML-unescaped before it is parsed, so malformed JSON throws here
      // and reports 7427 before any lookup.
      JSONObject requestJson = new JSONObject(IncidentManagementUtil.unescapeHTML(request.getParameter("REQUEST")));
      
      // This is read before decryption, so the check below tests whether the key was sent, not its
      // decrypted value.
      String clientSecretId = requestJson.optString("CLIENT_SECRET_ID",null);
      
      // All three secret fields are rewritten when encryption is on, whether or not each one was
      // present in the request.
      if(IncidentManagementUtil.isRequestEncrypted())
      {
        requestJson.put("PASSWORD", StringUtil.decryptString(requestJson.optString("PASSWORD",null)));
        requestJson.put("APIKEY", StringUtil.decryptString(requestJson.optString("APIKEY",null)));
        requestJson.put("CLIENT_SECRET_ID", StringUtil.decryptString(clientSecretId));
      }
      // REDIRECT_URI is added only for requests that carry a client secret. With org.json, putting
      // a null value removes the key, so a missing redirectURI leaves no REDIRECT_URI entry.
      if(clientSecretId != null)
      {
        IncidentManagementOperationInterface handler = IncidentManagementUtil.getIncidentManagementOperationObj();
        if(handler != null)
        {
          JSONObject customIncidentData = handler.getCommonIncidentData(request,rb);    
          requestJson.put("REDIRECT_URI",customIncidentData.optString("redirectURI",null));
        }
      }
      DataObject obj = CommonUtil.getCachedPersistence().get("ADSIncidentManagementCenter",
          new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), toolName, 0));

      if ((obj == null) || obj.isEmpty())
      {
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        return responseBuilder;
      }
      
      Row r = obj.getFirstRow("ADSIncidentManagementCenter");
      Class<?> implClass = new WhitelistedReflectionHandler().forName(null, IncidentConstants.IncidentSecurityConstants.ALLOWED_IMPL_CLASS, (String) r.get("IMPL_CLASS"));
      String toolDisplayKey = (String) r.get("TOOL_DISPLAY_KEY");
      Object instanceObject = implClass.newInstance();
      // The lookup uses the exact signature (JSONObject, ADSResourceBundle), matching
      // saveConfiguration in IncidentManagementInterface.
      Method method = instanceObject.getClass().getDeclaredMethod("saveConfiguration",
          new Class[] { JSONObject.class, ADSResourceBundle.class });
      returnJson = (JSONObject) method.invoke(instanceObject, requestJson, rb);
      String status = returnJson.optString("STATUS", null);
      String message = returnJson.optString("MESSAGE", null);
      // A product parameter can name a listener class. Without one, the default listener, which
      // does nothing, is used.
      String listenerClassName = CommonUtil.getProductParamValue("INCIDENT_MANAGEMENT_LISTENER_IMPL");
      // STATUS and MESSAGE are copied as returned, or as null when the implementation omits them.
      responseBuilder.addKeyPair("STATUS", status);
      responseBuilder.addKeyPair("MESSAGE", message);
      
      IncidentManagementListener listener = null;
      if (listenerClassName != null)
      {
        // This runs after saveConfiguration has returned. If the class cannot be loaded or is not
        // an IncidentManagementListener, the call reports 7427 although the save already ran.
        listener = (IncidentManagementListener)Class.forName(listenerClassName).newInstance();
      }
      else
      {
        listener = new IncidentManagementListenerImpl();
      }
      String toolDisplayName = rb.getString(toolDisplayKey);
      // The listener receives true only when STATUS is exactly "SUCCESS".
      listener.onSave(request, toolDisplayName, "SUCCESS".equals(status));
      // STATUS is compared ignoring case here. optString without a default returns an empty
      // string, so a missing STATUS gives 65535.
      if (returnJson.optString("STATUS").equalsIgnoreCase("SUCCESS"))
      {
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
      }
      else
    {
      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
    }

    }
    catch (Exception e)
    {
      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
      IncidentManagementUtil.log(Level.SEVERE,"Error Occurred in IncidentManagementHandler.saveConfigurations method : ", e);
    }
    return responseBuilder;
  }
  
  /**
   * <code>testConnection</code> This method is used to test the connection of a tool configured in our tool.
   *
   * @param toolName name of the tool.
   * @param rb ADSResouceBundle used for Internationalizing the application.
   * @param ResponseBuilder for creating the response.
   * 
   * @return ResponseBuilder for creating the response.
  **/
  public static ResponseBuilder testConnection(String toolName,ADSResourceBundle rb,ResponseBuilder responseBuilder)
  {
    try
    {
      // The connection test takes its input only from the stored row and the bundle; no request
      // body is read.
      DataObject obj = CommonUtil.getCachedPersistence().get("ADSIncidentManagementCenter",
          new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), toolName, 0));

      if ((obj == null) || obj.isEmpty())
      {
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        return responseBuilder;
      }

      Row r = obj.getFirstRow("ADSIncidentManagementCenter");
      Class<?> implClass = new WhitelistedReflectionHandler().forName(null, IncidentConstants.IncidentSecurityConstants.ALLOWED_IMPL_CLASS, (String) r.get("IMPL_CLASS"));
      Object instanceObject = implClass.newInstance();
      Method method = instanceObject.getClass().getDeclaredMethod("testConnection", new Class[] { ADSResourceBundle.class });
      // Unboxing a null result throws NullPointerException and reports 7427.
      boolean status = (boolean) method.invoke(instanceObject, rb);
      // STATUS is added for both outcomes, before the status code is chosen.
      responseBuilder.addKeyPair("STATUS", status);
      if (status)
      {
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
      }
      else
      {
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
      }
    }
    catch (Exception e)
    {
      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
      IncidentManagementUtil.log(Level.SEVERE,"Error Occurred in IncidentManagementHandler.testConnection method : ", e);
    }
    return responseBuilder;
  }
  
  /**
   * <code>testAuthentication</code> This method is used to test the authentication credentials of a tool configured in our tool.
   *
   * @param HttpServletRequest.
   * @param ResponseBuilder for creating the response.
   * 
   * @return ResponseBuilder for creating the response.
  **/
  public static ResponseBuilder testAuthentication(HttpServletRequest request,ResponseBuilder responseBuilder)
  {
    try
    {
      // The bundle comes from the request here, instead of being passed in by the caller.
      ADSResourceBundle rb = I18N.getInstance().getBundle(request);
      String toolName = request.getParameter("SELECTED_TOOL");
      JSONObject requestJson = new JSONObject(IncidentManagementUtil.unescapeHTML(request.getParameter("REQUEST")));
      
      if(IncidentManagementUtil.isRequestEncrypted())
      {
        requestJson.put("PASSWORD", StringUtil.decryptString(requestJson.optString("PASSWORD",null)));
        requestJson.put("APIKEY", StringUtil.decryptString(requestJson.optString("APIKEY",null)));
        requestJson.put("CLIENT_SECRET_ID", StringUtil.decryptString(requestJson.optString("CLIENT_SECRET_ID",null)));        
      }
      // REDIRECT_URI is added whenever an operation object exists, whether or not a client secret
      // was sent.
      IncidentManagementOperationInterface handler = IncidentManagementUtil.getIncidentManagementOperationObj();      
      if(handler != null)
      {
        JSONObject customIncidentData = handler.getCommonIncidentData(request,rb);      
        requestJson.put("REDIRECT_URI",customIncidentData.optString("redirectURI",null));
      }
      DataObject obj = CommonUtil.getCachedPersistence().get("ADSIncidentManagementCenter",
          new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), toolName, 0));

      if ((obj == null) || obj.isEmpty())
      {
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        return responseBuilder;
      }

      Row r = obj.getFirstRow("ADSIncidentManagementCenter");
      Class<?> implClass = new WhitelistedReflectionHandler().forName(null, IncidentConstants.IncidentSecurityConstants.ALLOWED_IMPL_CLASS, (String) r.get("IMPL_CLASS"));
      Object instanceObject = implClass.newInstance();
      // The implementation receives the decrypted request JSON, not the stored configuration.
      Method method = instanceObject.getClass().getDeclaredMethod("testAuthentication", new Class[] { JSONObject.class });
      boolean status = (boolean) method.invoke(instanceObject, requestJson);
      if (status)
      {
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
      }
      else
      {
        // A failed authentication uses code 9, which differs from the 65535 used by the other test
        // methods.
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(Long.valueOf(9L)));
      }
      responseBuilder.addKeyPair("STATUS", status);
    }
    catch (Exception e)
    {
      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
      IncidentManagementUtil.log(Level.SEVERE,"Error Occurred in IncidentManagementHandler.testAuthentication method : ", e);
    }
    return responseBuilder;
  }
  
  /**
   * <code>getTicketDetails</code> Returns the details of an Incident Ticket with the ticket details
   * present in the {@code requestBody}.
   * @param requestBody Details of the Ticket present in JSON format.
   * @return ResponseBuilder ResponseBuilder object.
   */
  public static ResponseBuilder getTicketDetails(JSONObject requestBody)
  {
    // The builder is created here, and the API caller replaces its own builder with this one.
    ResponseBuilder responseBuilder = new ResponseBuilder();
    try
    {
      JSONObject returnJson = IncidentManagementUtil.getTicketDetails(requestBody);
      responseBuilder.addKeyPair("STATUS", returnJson.optString("STATUS", null));
      // The whole result JSON becomes the response body, besides the STATUS key.
      responseBuilder.setResponse(returnJson);
      if(IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS == returnJson.opt("STATUS"))
      {
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
      }
      else
      {
        // integration_data and its error field are both JSON text and are parsed in turn. A
        // missing key throws and reports 7427, while a missing status_code gives 0 and so 65535.
        // For example, status_code 404 gives 5000 and 7425 gives 7432.
        int returnStatusCode = new JSONObject(new JSONObject(returnJson.getString("integration_data")).getString("error")).optInt("status_code");
        if(returnStatusCode == 7425)
        {
          responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
        }
        else if(returnStatusCode == 404)
        {
          responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(5000));
        }
        else
        {
          responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
        }
      }
    }
    catch(Exception e)
    {
      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
      IncidentManagementUtil.log(Level.SEVERE,"Error Occurred in IncidentManagementHandler.getTicketDetails method : ", e);
    }
    return responseBuilder;
  }
}
